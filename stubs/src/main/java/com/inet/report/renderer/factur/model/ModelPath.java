// Stand-in for the reporting engine's API: the dotted path of a model node.
package com.inet.report.renderer.factur.model;

public interface ModelPath {
    /** @return the path without its "#n" index parts */
    String getNoHashName();
}
