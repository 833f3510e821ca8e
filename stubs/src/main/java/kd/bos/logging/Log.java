/* Stand-in for the host platform: a logger. */
package kd.bos.logging;

public interface Log {

    /** Logs a message whose "{}" marks take the arguments in order. */
    void info(String message, Object... args);

    void error(String message, Throwable e);

    void error(String message);
}
