/*
 * Each instance owns one JBoss logger, named by a class or a string, and its methods hand off to
 * the matching level call. The array overloads go through infof, tracef or logf formatting.
 * Supplier overloads build the text only when that level is enabled. Message objects are sent to a
 * level by their type, and INFO and WARN wrap text in a banner of stars.
 */
package ru.ip.server.logging;

import java.util.function.Supplier;

import org.jboss.logging.Logger;

import ru.ip.server.logic.message.Message;
import ru.ip.server.logic.message.MessageType;

/**
 * Логгер проекта, являющийся оберткой для логгера jboss.
 */
public class Log {

    private static final String HEADER_PREFIX_SUFFIX = " ***************************** ";

    private final Logger logger;

    /**
     * Each call makes a new wrapper; this class keeps no cache.
     */
    public static Log getLogger(Class<?> clazz) {
        return new Log(clazz);
    }

    public static Log getLogger(String name) {
        return new Log(name);
    }

    private Log(Class<?> clazz) {
        logger = Logger.getLogger(clazz);
    }

    private Log(String name) {
        logger = Logger.getLogger(name);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void info(Object message, Throwable t) {
        logger.info(message, t);
    }

    /**
     * The params fill placeholders in format through the JBoss infof call.
     */
    public void info(String format, Object[] params) {
        logger.infof(format, params);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void warn(Object message, Throwable t) {
        logger.warn(message, t);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void error(Object message, Throwable t) {
        logger.error(message, t);
    }

    public void trace(String message) {
        logger.trace(message);
    }

    public void trace(Object message, Throwable t) {
        logger.trace(message, t);
    }

    public void trace(String message, Object[] params) {
        logger.tracef(message, params);
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void debug(Object message, Throwable t) {
        logger.debug(message, t);
    }

    public void fatal(String message) {
        logger.fatal(message);
    }

    /**
     * Returns the boxed result of the JBoss level check that all the is...Enabled methods share.
     */
    private Boolean isLevelEnabled(Logger.Level level) {
        return logger.isEnabled(level);
    }

    public Boolean isTraceEnabled() {
        return isLevelEnabled(Logger.Level.TRACE);
    }

    public Boolean isInfoEnabled() {
        return isLevelEnabled(Logger.Level.INFO);
    }

    public Boolean isDebugEnabled() {
        return isLevelEnabled(Logger.Level.DEBUG);
    }

    public Boolean isWarnEnabled() {
        return isLevelEnabled(Logger.Level.WARN);
    }

    public void log(Message message) {
        MessageType mType = message.getType();
        // WARNING goes to warn and ERROR to error. Any other type, null included, is logged at
        // info.
        if (mType == MessageType.WARNING) {
            warn(message.getMessage());
        } else if (mType == MessageType.ERROR) {
            error(message.getMessage());
        } else {
            info(message.getMessage());
        }
    }

    public void log(Logger.Level level, Object message) {
        logger.log(level, message);
    }

    public void log(Logger.Level level, String format, Object[] param1) {
        logger.logf(level, format, param1);
    }

    /**
     * A single Object argument picks this overload rather than the array one, and it fills the
     * first placeholder of format.
     */
    public void log(Logger.Level level, String format, Object partHeader) {
        logger.logf(level, format, partHeader);
    }

    /**
     * The supplier is called only if TRACE is enabled, so a costly message is never built when it
     * would be thrown away.
     */
    public void trace(Supplier<String> msg) {
        if (this.isTraceEnabled()) {
            this.trace(msg.get());
        }
    }

    public void debug(Supplier<String> msg) {
        if (this.isDebugEnabled()) {
            this.debug(msg.get());
        }
    }

    public void info(Supplier<String> msg) {
        if (this.isInfoEnabled()) {
            this.info(msg.get());
        }
    }

    /**
     * For example INFO("Start") logs the star banner, then "Start", then the same banner, all at
     * info level.
     */
    public void INFO(String infoText) {
        this.info(HEADER_PREFIX_SUFFIX + infoText + HEADER_PREFIX_SUFFIX);
    }

    public void WARN(String infoText) {
        this.warn(HEADER_PREFIX_SUFFIX + infoText + HEADER_PREFIX_SUFFIX);
    }
}
