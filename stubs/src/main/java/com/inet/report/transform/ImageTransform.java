// Stand-in for the reporting plug-in's transform API: turns a document into images a report can show.
package com.inet.report.transform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface ImageTransform {
    /** @return one image per page of the document */
    List<BufferedImage> toImages( InputStream document ) throws IOException;
}
