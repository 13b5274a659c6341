// Stand-in for the host framework that loads the plug-in: its logging category, handed on to slf4j.
package com.belvenix.log;

public class Logger {

    private final org.slf4j.Logger log;

    public Logger(String category) {
        log = org.slf4j.LoggerFactory.getLogger(category);
    }

    public boolean isInfoEnabled() { return log.isInfoEnabled(); }

    public void debug(String message) { log.debug(message); }

    public void info(String message) { log.info(message); }

    public void warn(String message) { log.warn(message); }

    public void warn(Object message) { log.warn(String.valueOf(message)); }

    public void warn(String message, Throwable t) { log.warn(message, t); }

    public void warning(String message) { log.warn(message); }

    public void error(String message) { log.error(message); }
}
