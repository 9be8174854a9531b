// Stand-in for the reporting engine's API: a field the engine fills itself (print date, page number, ...).
package com.inet.report;

public class SpecialField extends Field {
    private final int specialType;

    public SpecialField( String name, int specialType ) {
        super( name, 11 );
        this.specialType = specialType;
    }

    public int getSpecialType() {
        return specialType;
    }
}
