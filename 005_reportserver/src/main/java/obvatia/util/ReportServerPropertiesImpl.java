package obvatia.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The Report Server's settings as read once from the config folder's ReportServer.properties.
 */
public final class ReportServerPropertiesImpl {
    private static ReportServerPropertiesImpl instance;
    private final Properties properties = new Properties();

    private ReportServerPropertiesImpl() {
        try (FileInputStream in = new FileInputStream(ABSFolders.getInstance().getConfigFolder() + "ReportServer.properties")) {
            properties.load(in);
        } catch (IOException e) {
            ExceptionHandler.handleWithLogOnly(e, "Cannot read ReportServer.properties");
        }
    }

    public static synchronized ReportServerPropertiesImpl getInstance() {
        if (instance == null) {
            instance = new ReportServerPropertiesImpl();
        }
        return instance;
    }

    public Properties getProperties() {
        return properties;
    }
}
