/*
 * Mutable row holder filled through setters; of its three values only the licence file name can be
 * read back. The id stays 0 and the other strings stay null until set.
 */
package obvatia.bl.applicationaccess;

/**
 * The latest activated licence row.
 */
public class LicenseInfo {
    private long id;
    private String compressedLicense;
    private String licenseFilename;

    public void setID(long id) {
        this.id = id;
    }

    public void setCompressedLicense(String compressedLicense) {
        this.compressedLicense = compressedLicense;
    }

    public void setLicenseFilename(String licenseFilename) {
        this.licenseFilename = licenseFilename;
    }

    public String getLicenseFilename() {
        return licenseFilename;
    }
}
