/*
 * Holds four logging flags, all false until their setters run. toString reports them in
 * app-server/report-server pairs, for example "DB session logging app/report server: true/false,
 * stack traces app/report server: false/false".
 */
package obvatia.bl.session;

/**
 * The logging flags of the DATABASESETTINGS row.
 */
public class DatabaseSettingsLoggingInfo {
    private boolean logDBSessionAppServer;
    private boolean logDBSessionRepServer;
    private boolean logStackTraceAppServer;
    private boolean logStackTraceRepServer;

    public void setLogDBSessionAppServer(boolean value) {
        logDBSessionAppServer = value;
    }

    public void setLogDBSessionRepServer(boolean value) {
        logDBSessionRepServer = value;
    }

    public void setLogStackTraceAppServer(boolean value) {
        logStackTraceAppServer = value;
    }

    public void setLogStackTraceRepServer(boolean value) {
        logStackTraceRepServer = value;
    }

    @Override
    public String toString() {
        return "DB session logging app/report server: " + logDBSessionAppServer + "/" + logDBSessionRepServer
                + ", stack traces app/report server: " + logStackTraceAppServer + "/" + logStackTraceRepServer;
    }
}
