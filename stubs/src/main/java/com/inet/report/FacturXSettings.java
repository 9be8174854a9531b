// Stand-in for the reporting engine's API: a report's Factur-X settings (profile and field mapping).
package com.inet.report;

import java.util.Map;

public class FacturXSettings {
    private final String profile;
    private final Map<String, Field> fields;
    private final GroupField dataGroup;

    /**
     * @param profile the profile name, e.g. "MINIMUM" or "EN16931"
     * @param fields the mapped fields by model path as configured in the UI (may carry "#n")
     * @param dataGroup the group whose rows are the line items, or null
     */
    public FacturXSettings( String profile, Map<String, Field> fields, GroupField dataGroup ) {
        this.profile = profile;
        this.fields = fields;
        this.dataGroup = dataGroup;
    }

    public String getProfile() {
        return profile;
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    public GroupField getDataGroup() {
        return dataGroup;
    }
}
