// Stand-in for the reporting engine's API: a section of a report with its elements.
package com.inet.report;

import java.util.Vector;

public class Section {
    private final Vector<Element> elements;

    Section( Vector<Element> elements ) {
        this.elements = elements;
    }

    public Vector<Element> getElementsV() {
        return elements;
    }
}
