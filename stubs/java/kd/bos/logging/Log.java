/* Stand-in for the host platform: a log, on slf4j. */
package kd.bos.logging;

import org.slf4j.Logger;

/**
 * Writes through an slf4j logger; "{}" marks the arguments.
 */
public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }
}
