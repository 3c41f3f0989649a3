// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the platform's logging (not the platform's code): logs through java.util.logging,
 * filling each {} with the next argument.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void debug(String message, Object... args) {
                log(Level.FINE, message, args);
            }

            @Override
            public void info(String message, Object... args) {
                log(Level.INFO, message, args);
            }

            private void log(Level level, String message, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                StringBuilder text = new StringBuilder();
                int arg = 0;
                int start = 0;
                int at;
                while ((at = message.indexOf("{}", start)) >= 0) {
                    text.append(message, start, at).append(arg < args.length ? args[arg++] : "{}");
                    start = at + 2;
                }
                logger.log(level, text.append(message.substring(start)).toString());
            }
        };
    }
}
