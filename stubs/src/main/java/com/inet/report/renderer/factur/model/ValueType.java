// Stand-in for the reporting engine's API: the value type of a model node.
package com.inet.report.renderer.factur.model;

import java.util.Set;

public interface ValueType {
    /** @return the XML Schema built-in type name, e.g. "decimal", "token", "string", "boolean" */
    String getName();

    /** @return the allowed values, or null if any value is allowed */
    Set<String> getValidValues();
}
