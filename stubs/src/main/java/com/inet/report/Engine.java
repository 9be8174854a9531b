// Stand-in for the reporting engine: runs one report definition of the stand-in's own.
package com.inet.report;

import java.util.Locale;

public class Engine {
    private Locale locale = Locale.getDefault();

    public Engine( String exportFormat ) {
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale( Locale locale ) {
        this.locale = locale;
    }
}
