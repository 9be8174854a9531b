// Stand-in for the reporting engine's API: a named field of a report, with its value type.
package com.inet.report;

public class Field {
    private final String name;
    private final int valueType;

    public Field( String name, int valueType ) {
        this.name = name;
        this.valueType = valueType;
    }

    public String getName() {
        return name;
    }

    public int getValueType() {
        return valueType;
    }
}
