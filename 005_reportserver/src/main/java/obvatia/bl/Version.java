/*
 * Holds the one Version instance, which reads library versions from jar manifests. fillVersion
 * walks VersionEnum for the entries of a module number. It finds each entry's marker class as a
 * class-loader resource, opens the jar that holds it and reads Specification-Version from the
 * entry's section, falling back to the main section, with Implementation-Build as the hash. A
 * manually set VersionDto is only stored and returned. None of the reading methods consult it.
 * getVersionPackage and getVersionFromJarFile read versions from package metadata and from
 * class-path jars instead.
 */
package obvatia.bl;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The libraries' versions, read from their jars' manifests (Specification-Version of the package's
 * section, else of the main section), or set by hand with -ABSVERSION:&lt;file&gt;.
 */
public final class Version {
    private static final Version INSTANCE = new Version();
    /**
     * Null until setManualVersionArgument is called.
     */
    private VersionDto manualVersion;

    private Version() {
    }

    public static Version getInstance() {
        return INSTANCE;
    }

    public VersionDto getVersionManualArgument() {
        return manualVersion;
    }

    public void setManualVersionArgument(VersionDto manualVersion) {
        this.manualVersion = manualVersion;
    }

    /** The version of a module by its number; the list holds null when the module is absent. */
    public List<VersionDto> fillVersion(PrintStream errorLog, int module) {
        // For module 0 this yields two entries (SERVER_API, SERVER_COMMON), for 6 one, and for an
        // unknown number the single-element list [null]; any entry may itself be null when its
        // class is not found.
        List<VersionDto> list = new ArrayList<>();
        for (VersionEnum e : VersionEnum.values()) {
            if (e.getModule() == module) {
                list.add(readClass(errorLog, e.getClassToInstantiate(), e.getManifestEntry()));
            }
        }
        if (list.isEmpty()) {
            list.add(null);
        }
        return list;
    }

    public List<VersionDto> fillServerVersion(PrintStream errorLog, VersionEnum library) {
        List<VersionDto> list = new ArrayList<>();
        list.add(readClass(errorLog, library.getClassToInstantiate(), library.getManifestEntry()));
        return list;
    }

    /** The version of the library that holds the resource bundles. */
    public VersionDto fillResourcesVersion(PrintStream errorLog) {
        // No section is given, so only the main manifest attributes are read.
        return read(errorLog, "FrameReportServer_Res.properties", null);
    }

    private VersionDto readClass(PrintStream errorLog, String className, String section) {
        // "obvatia.reportserver.Main" becomes the resource "obvatia/reportserver/Main.class".
        return read(errorLog, className.replace('.', '/') + ".class", section);
    }

    private VersionDto read(PrintStream errorLog, String resource, String section) {
        URL url = Version.class.getClassLoader().getResource(resource);
        // A resource not found on the class path gives null, which differs from the
        // VersionDto(null, null) below.
        if (url == null) {
            errorLog.println("Version: " + resource + " not found");
            return null;
        }
        Manifest manifest = manifestOf(url);
        if (manifest == null) {
            // When classes come from a directory rather than a jar, or the jar cannot be opened,
            // the result is a DTO with no version, which isCompatibleTo treats as compatible.
            return new VersionDto(null, null);
        }
        Attributes main = manifest.getMainAttributes();
        Attributes sec = section == null ? null : manifest.getAttributes(section);
        // The section's value wins only when the section exists and has the attribute; otherwise
        // the main section's value is used, which may also be null.
        String version = sec != null && sec.getValue(Attributes.Name.SPECIFICATION_VERSION) != null
                ? sec.getValue(Attributes.Name.SPECIFICATION_VERSION)
                : main.getValue(Attributes.Name.SPECIFICATION_VERSION);
        return new VersionDto(version, main.getValue("Implementation-Build"));
    }

    private static Manifest manifestOf(URL url) {
        String s = url.toString();
        if (!s.startsWith("jar:file:")) {
            return null;
        }
        // For "jar:file:/lib/a.jar!/obvatia/util/X.class", substring(4, ...) drops "jar:" and cuts
        // at "!/", leaving "file:/lib/a.jar". Any failure to open or read it gives null.
        try (JarFile jar = new JarFile(new File(new URL(s.substring(4, s.indexOf("!/"))).toURI()))) {
            return jar.getManifest();
        } catch (Exception e) {
            return null;
        }
    }

    /** The Specification-Version (or Implementation-Version) of a loaded package. */
    public String getVersionPackage(String packageName, boolean specification) {
        // Finds only a package this class loader has already defined; otherwise the result is
        // null.
        Package p = Version.class.getClassLoader().getDefinedPackage(packageName);
        if (p == null) {
            return null;
        }
        return specification ? p.getSpecificationVersion() : p.getImplementationVersion();
    }

    /** The version in the section of a jar on the class path whose name starts with libraryName. */
    public String getVersionFromJarFile(String libraryName, String section) throws IOException {
        // Directories on the class path are skipped. The first jar whose name starts with
        // libraryName decides the result, even when its manifest is missing and null is returned.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File file = new File(entry);
            if (file.isFile() && file.getName().startsWith(libraryName)) {
                try (JarFile jar = new JarFile(file)) {
                    Manifest mf = jar.getManifest();
                    if (mf == null) {
                        return null;
                    }
                    Attributes sec = mf.getAttributes(section);
                    String v = sec == null ? null : sec.getValue(Attributes.Name.SPECIFICATION_VERSION);
                    return v != null ? v : mf.getMainAttributes().getValue(Attributes.Name.SPECIFICATION_VERSION);
                }
            }
        }
        return null;
    }
}
