/* Stand-in for the host platform: logs by class, on slf4j. */
package kd.bos.logging;

import org.slf4j.LoggerFactory;

/**
 * The log of a class.
 */
public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(LoggerFactory.getLogger(type));
    }
}
