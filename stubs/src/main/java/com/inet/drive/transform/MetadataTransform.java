// Stand-in for the drive plug-in's transform API: reads the metadata a drive shows for a document.
package com.inet.drive.transform;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface MetadataTransform {
    /** @return the document's metadata by name; dates as epoch millis */
    Map<String, String> getMetadata( InputStream document ) throws IOException;
}
