// Stand-in for the reporting engine's plug-in API: keeps the help providers the plug-ins add.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.List;

public class HelpProviderContainer {
    private final List<Object> providers = new ArrayList<>();

    public void add( Object provider, String... extra ) {
        providers.add( provider );
    }
}
