package com.inet.facturx.profiles;

/**
 * The Factur-X profiles, with the folder of their schema and Schematron files in the validator jar.
 */
public enum FacturLevel
{
    /**
     * The constructor takes the folder first, then the guideline id.
     */
    MINIMUM( "MINIMUM", "urn:factur-x.eu:1p0:minimum" ),
    BASIC_WL( "BASIC-WL", "urn:factur-x.eu:1p0:basicwl" ),
    BASIC( "BASIC", "urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic" ),
    EN16931( "EN16931", "urn:cen.eu:en16931:2017" ),
    EXTENDED( "EXTENDED", "urn:cen.eu:en16931:2017#conformant#urn:factur-x.eu:1p0:extended" );

    /** The guideline id (BT-24) of the profile. */
    public final String specIdentifier;
    final String folder;

    FacturLevel( String folder, String specIdentifier )
    {
        this.folder = folder;
        this.specIdentifier = specIdentifier;
    }

    String schema()
    {
        // e.g. BASIC_WL gives "schema/ZF_232/BASIC-WL/FACTUR-X_BASIC-WL.xsd".
        return "schema/ZF_232/" + folder + "/FACTUR-X_" + folder + ".xsd";
    }

    String schematron()
    {
        return "xslt/ZF_232/FACTUR-X_" + folder + ".xslt";
    }

    /**
     * @param profile a profile name such as "EN 16931", "basic-wl" or "BASIC_WL"
     * @return the level, or null if the name is none
     */
    static FacturLevel of( String profile )
    {
        // Keeps only letters and digits: "EN 16931" becomes "EN16931"; a null profile becomes
        // "null", which matches no level.
        String plain = String.valueOf( profile ).replaceAll( "[^A-Za-z0-9]", "" );
        for( FacturLevel level : values() ) {
            // Underscores are dropped from the constant name too, so "basic-wl" matches BASIC_WL.
            if( level.name().replace( "_", "" ).equalsIgnoreCase( plain ) ) {
                return level;
            }
        }
        return null;
    }
}
