/* Stand-in for the host platform: gives a logger that writes to the standard error stream. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println(type.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message, Throwable error) {
                System.err.println(type.getSimpleName() + ": " + message + " " + error);
            }
        };
    }
}
