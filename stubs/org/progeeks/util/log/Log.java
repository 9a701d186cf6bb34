// Stand-in for org.progeeks.util's log.Log: a small working replacement written for this
// project.
package org.progeeks.util.log;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * A named log handing its messages on to java.util.logging: debug is FINE, trace is FINEST and
 * warn is WARNING.
 */
public class Log {

    private static final StackWalker WALKER
            = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private static boolean initialized;

    private final Logger logger;

    private Log( String name ) {
        this.logger = Logger.getLogger(name);
    }

    /**
     * A log named after the class that calls this.
     */
    public static Log getLog() {
        return new Log(WALKER.getCallerClass().getName());
    }

    /**
     * Sets up logging once, with java.util.logging's default configuration.
     */
    public static synchronized void initialize() {
        if( initialized ) {
            return;
        }
        LogManager.getLogManager();
        initialized = true;
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public boolean isTraceEnabled() {
        return logger.isLoggable(Level.FINEST);
    }

    public void debug( String message ) {
        log(Level.FINE, message, null);
    }

    public void debug( String message, Throwable t ) {
        log(Level.FINE, message, t);
    }

    public void trace( String message ) {
        log(Level.FINEST, message, null);
    }

    public void warn( String message ) {
        log(Level.WARNING, message, null);
    }

    /**
     * Names the log as the source class, since java.util.logging would otherwise report Log.
     */
    private void log( Level level, String message, Throwable t ) {
        logger.logp(level, logger.getName(), null, message, t);
    }

}
