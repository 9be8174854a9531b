// Stand-in for the reporting engine's API: an element of a report section.
package com.inet.report;

public abstract class Element {
}
