// Stand-in for the reporting engine's API: a user permission.
package com.inet.permissions;

public enum Permission {
    CONFIGURATION
}
