/* Stand-in for the host platform: gives a logger writing to the standard error stream. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println(type.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message, Throwable e) {
                System.err.println(type.getSimpleName() + ": " + message + " " + e);
            }
        };
    }
}
