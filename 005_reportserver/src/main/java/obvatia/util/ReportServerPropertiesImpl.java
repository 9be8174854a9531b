/*
 * Lazy singleton whose properties are loaded once from the config folder of ABSFolders on the
 * first getProperties call and reused afterwards.
 */
package obvatia.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The Report Server's settings, read from the config folder's ReportServer.properties when first asked.
 */
public final class ReportServerPropertiesImpl {
    private static ReportServerPropertiesImpl instance;
    private Properties properties;

    private ReportServerPropertiesImpl() {
    }

    public static synchronized ReportServerPropertiesImpl getInstance() {
        if (instance == null) {
            instance = new ReportServerPropertiesImpl();
        }
        return instance;
    }

    /**
     * Synchronized so that concurrent first calls load the file only once; the folder in effect at
     * that moment is used, and later initFolderSettings calls do not reload it.
     */
    public synchronized Properties getProperties() {
        if (properties == null) {
            properties = new Properties();
            try (FileInputStream in = new FileInputStream(ABSFolders.getInstance().getConfigFolder() + "ReportServer.properties")) {
                properties.load(in);
            } catch (IOException e) {
                // A missing or unreadable file is logged and leaves an empty or partly loaded
                // object cached, so the file is never read again.
                ExceptionHandler.handleWithLogOnly(e, "Cannot read ReportServer.properties");
            }
        }
        return properties;
    }
}
