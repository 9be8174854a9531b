package obvatia.util;

import obvatia.bl.ABSModules;

import java.io.File;
import java.io.PrintStream;

/**
 * Licence files. Their format and the keys that sign them are not part of this code, so no licence
 * can be verified here: every licence is refused.
 */
public final class LicenseUtils {
    /**
     * Static and shared by all callers: the last decodeLicense call sets it.
     */
    private static String licenseFileName;

    private LicenseUtils() {
    }

    /** @return the licence content, or null when the licence cannot be verified */
    public static String decodeLicense(String fileName, String publicKey, String customerCode, PrintStream errorLog) {
        // Resolved in the licence folder and kept for getLicenseFileName even when verification
        // fails.
        licenseFileName = fileName == null ? null
                : new File(ABSFolders.getInstance().getLicenseFolder(), fileName).getPath();
        // errorLog must not be null; each call writes one line to it.
        errorLog.println(ABSDateUtils.getDateTime() + " License "
                + (licenseFileName == null ? "file missing" : licenseFileName + " cannot be verified"));
        return null;
    }

    /** The file the last {@link #decodeLicense} looked at. */
    public static String getLicenseFileName() {
        return licenseFileName;
    }

    /** @return null when the module is licensed, else why not */
    public static String checkLicenseForModule(String licenseContent, String fileName, ABSModules module) {
        return "License " + fileName + " cannot be verified for module " + module;
    }
}
