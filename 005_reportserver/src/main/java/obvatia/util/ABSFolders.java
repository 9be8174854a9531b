/*
 * Resolves installation folders from a static install folder that is absolute and ends in the
 * separator; the config, log and license paths are formed by appending to it. The getters are
 * instance methods but all state is static, so a change made through initFolderSettings is seen by
 * every caller.
 */
package obvatia.util;

import java.io.File;

/**
 * The working folders of an installation: config, log and license below the install folder.
 * The settings are shared by every instance.
 */
public class ABSFolders {
    private static final ABSFolders INSTANCE = new ABSFolders();
    /**
     * Defaults to the working directory when the class loads, so paths work before
     * initFolderSettings runs.
     */
    private static String installDir = folder(System.getProperty("user.dir"));
    private static boolean installed;
    private static boolean reportServerInstance;

    public static ABSFolders getInstance() {
        return INSTANCE;
    }

    private static String folder(String path) {
        String abs = new File(path).getAbsolutePath();
        // Appends the separator when it is missing, e.g. /opt/rs becomes /opt/rs/, so folder names
        // can be concatenated directly.
        return abs.endsWith(File.separator) ? abs : abs + File.separator;
    }

    public void initFolderSettings() {
        installDir = folder(System.getProperty("user.dir"));
        installed = false;
    }

    public void initFolderSettings(String installFolder) {
        installDir = folder(installFolder);
        installed = true;
    }

    public boolean isInstalled() {
        return installed;
    }

    public String getInstallDir() {
        return installDir;
    }

    public String getParentInstallDir() {
        // Takes the parent of the install folder, e.g. /opt/rs/ gives /opt/; at a root getParent
        // returns null and new File(null) throws NullPointerException.
        return folder(new File(installDir).getParent());
    }

    public String getConfigFolder() {
        return installDir + "config" + File.separator;
    }

    public String getLogFolder() {
        return installDir + "log" + File.separator;
    }

    public String getLogFolderNEW() {
        return getLog4j2LogFolder();
    }

    public String getLicenseFolder() {
        return installDir + "license" + File.separator;
    }

    public String getLog4j2ConfigFolder() {
        return getConfigFolder();
    }

    public String getLog4j2LogFolder() {
        return getLogFolder();
    }

    public void setReportServerInstance(boolean reportServerInstance) {
        ABSFolders.reportServerInstance = reportServerInstance;
    }
}
