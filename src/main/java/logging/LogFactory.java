package logging;

import org.apache.log4j.Logger;

/**
 * Hands out log4j loggers by name.
 */
public class LogFactory {

    public static Logger getLogger(String name) {
        // The same name always returns the same log4j logger instance.
        return Logger.getLogger(name);
    }
}
