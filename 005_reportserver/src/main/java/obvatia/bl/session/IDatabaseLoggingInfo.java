/*
 * Receiver for the logging flags read from the database settings.
 */
package obvatia.bl.session;

public interface IDatabaseLoggingInfo {

    void setDatabaseSettingsLoggingInfo(DatabaseSettingsLoggingInfo databaseSettingsLoggingInfo);
}
