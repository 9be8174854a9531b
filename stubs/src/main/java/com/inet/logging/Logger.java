// Stand-in for the reporting engine's logging: writes to standard error through java.util.logging.
package com.inet.logging;

import java.util.logging.Level;

public class Logger {
    private final java.util.logging.Logger log;

    Logger( String name ) {
        log = java.util.logging.Logger.getLogger( name );
    }

    public boolean isDebug() {
        return log.isLoggable( Level.FINE );
    }

    public void debug( String msg ) {
        log.fine( msg );
    }

    public void debug( Throwable th ) {
        log.log( Level.FINE, String.valueOf( th ), th );
    }

    public void debug( String msg, Throwable th ) {
        log.log( Level.FINE, msg, th );
    }

    public void error( String msg ) {
        log.severe( msg );
    }
}
