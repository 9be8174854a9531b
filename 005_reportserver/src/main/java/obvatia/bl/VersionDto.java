package obvatia.bl;

/**
 * A library's version ("major.minor..."), and the build hash when the manifest has one.
 */
public class VersionDto {
    private final String version;
    private final String hash;

    public VersionDto(String version, String hash) {
        this.version = version;
        this.hash = hash;
    }

    public String getFullAbsVersion() {
        return version;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Same major and minor number. A version that cannot be read (classes not run from a jar)
     * gives nothing to compare and counts as compatible.
     */
    public boolean isVersionCompatibleTo(VersionDto other) {
        if (other == null || version == null || other.version == null) {
            return true;
        }
        return majorMinor(version).equals(majorMinor(other.version));
    }

    private static String majorMinor(String v) {
        // Splits on dots and hyphens: "3.12-SNAPSHOT" gives 3.12 and "4" gives 4.0, so "4" and
        // "4.0.7" are compatible.
        String[] parts = v.split("[.-]");
        return parts[0] + "." + (parts.length > 1 ? parts[1] : "0");
    }

    @Override
    public String toString() {
        // A null version prints as "null".
        return version + (hash == null ? "" : " (" + hash + ")");
    }
}
