// Stand-in for the reporting engine's API: the help topic of a plug-in, shown to users with the permissions.
package com.inet.plugin.help;

import com.inet.permissions.Permission;

public abstract class HelpProviderImpl {
    protected HelpProviderImpl( String id, int helpTopic, Permission[] permissions ) {
    }
}
