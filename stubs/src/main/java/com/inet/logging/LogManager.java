// Stand-in for the reporting engine's logging: one logger per name.
package com.inet.logging;

public class LogManager {
    public static Logger getLogger( String name ) {
        return new Logger( name );
    }

    public static Logger getConfigLogger() {
        return getLogger( "Configuration" );
    }
}
