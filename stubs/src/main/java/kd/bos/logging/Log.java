/* Stand-in for the platform: a logger, writing through java.util.logging. */
package kd.bos.logging;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String msg, Object... args) {
        // Unlike the platform, info goes out at FINE, below java.util.logging's default threshold,
        // so it stays hidden by default.
        logger.log(Level.FINE, () -> format(msg, args));
    }

    public void error(String msg, Object... args) {
        logger.log(Level.WARNING, () -> format(msg, args));
    }

    private static String format(String msg, Object... args) {
        if (args.length == 0) {
            return msg;
        }
        // each "{}" takes the next argument
        StringBuilder sb = new StringBuilder(msg);
        for (int i = 0, at = sb.indexOf("{}"); at >= 0; i++, at = sb.indexOf("{}", at)) {
            sb.replace(at, at + 2, "{" + i + "}");
        }
        return MessageFormat.format(sb.toString(), args);
    }

    public void debug(String msg, Object... args) {
        logger.log(Level.FINEST, () -> format(msg, args));
    }

    public void error(Throwable e) {
        logger.log(Level.WARNING, String.valueOf(e), e);
    }

    public void warn(String msg, Throwable e) {
        logger.log(Level.WARNING, msg, e);
    }
}
