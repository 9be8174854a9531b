/*
 * Each constant ties a module number, by which Version.fillVersion groups entries, to a jar name,
 * a class whose location reveals the jar, and the manifest section holding the version. SERVER_API
 * and SERVER_COMMON share module 0, so asking for module 0 yields two versions.
 */
package obvatia.bl;

/**
 * The program's libraries: module number, jar name, a class that proves the jar is present and the
 * manifest section that holds the version.
 */
public enum VersionEnum {
    /**
     * Section names are package paths ending in "/", the form per-package manifest sections take.
     */
    REPORTSERVER(6, "005_reportserver", "obvatia.reportserver.Main", "obvatia/reportserver/"),
    SNMP_AGENT(13, "004_obvatia", "obvatia.snmp.agent.ABSSnmpAgent", "obvatia/snmp/agent/"),
    SERVER_API(0, "004_obvatia", "obvatia.exceptions.ServerArchipelException", "obvatia/exceptions/"),
    SERVER_COMMON(0, "004_obvatia", "obvatia.util.ExceptionHandler", "obvatia/util/");

    private final int module;
    private final String libraryName;
    private final String classToInstantiate;
    private final String manifestEntry;

    VersionEnum(int module, String libraryName, String classToInstantiate, String manifestEntry) {
        this.module = module;
        this.libraryName = libraryName;
        this.classToInstantiate = classToInstantiate;
        this.manifestEntry = manifestEntry;
    }

    public int getModule() {
        return module;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public String getClassToInstantiate() {
        return classToInstantiate;
    }

    public String getManifestEntry() {
        return manifestEntry;
    }
}
