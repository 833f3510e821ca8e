/* Stand-in for the host platform: gives loggers that write to java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * info logs at FINE, which java.util.logging's default INFO threshold hides; error logs at
 * WARNING.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                String text = message;
                for (Object arg : args) {
                    text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                logger.fine(text);
            }

            @Override
            public void error(String message) {
                logger.warning(message);
            }

            @Override
            public void error(String message, Throwable e) {
                logger.log(Level.WARNING, message, e);
            }
        };
    }
}
