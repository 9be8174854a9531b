// Stand-in for the reporting engine's API: an XML namespace of a profile model.
package com.inet.report.renderer.factur.model;

public class Namespace {
    private final String prefix;
    private final String uri;

    public Namespace( String prefix, String uri ) {
        this.prefix = prefix;
        this.uri = uri;
    }

    /** @return the prefix, e.g. "ram" */
    public String getQualifiedName() {
        return prefix;
    }

    /** @return the namespace URI */
    public String getIdentifier() {
        return uri;
    }
}
