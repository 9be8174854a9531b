package obvatia.bl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads the version for a start outside the jars (from an IDE): the first non-blank line of a file.
 */
public class VersionEclipseLaunchRetrieval {

    public VersionDto getVersionFromFile(String path) throws IOException {
        // Lines are trimmed and blank ones skipped; an empty or all-blank file throws rather than
        // giving a null version.
        String version = Files.readAllLines(Path.of(path)).stream().map(String::trim)
                .filter(line -> !line.isEmpty()).findFirst()
                .orElseThrow(() -> new IOException("No version in " + path));
        return new VersionDto(version, null);
    }
}
