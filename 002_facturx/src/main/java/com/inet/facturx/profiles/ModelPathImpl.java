package com.inet.facturx.profiles;

import com.inet.report.renderer.factur.model.ModelPath;

/**
 * A dotted path of XML local names from the root, e.g. "CrossIndustryInvoice.ExchangedDocument.ID". A
 * key from the UI may carry "#n" after a name for the n-th copy of a repeatable group.
 */
public class ModelPathImpl implements ModelPath
{
    private final String path;

    public ModelPathImpl( String path )
    {
        this.path = path;
    }

    /**
     * @param key a field key as configured in the UI; blanks and namespace prefixes are ignored
     * @return the path to look the key up with
     */
    public static ModelPathImpl createSearchPath( String key )
    {
        // Any word followed by ':' is dropped anywhere in the key, e.g. "
        // rsm:CrossIndustryInvoice.ram:ExchangedDocument " gives
        // "CrossIndustryInvoice.ExchangedDocument".
        return new ModelPathImpl( key.trim().replaceAll( "\\w+:", "" ) );
    }

    ModelPathImpl child( String name )
    {
        return new ModelPathImpl( path + '.' + name );
    }

    @Override
    public String getNoHashName()
    {
        // Drops '#' and the digits after it, e.g. "A.Note#2.Content" gives "A.Note.Content". A
        // bare '#' is dropped too.
        return path.replaceAll( "#\\d*", "" );
    }

    @Override
    public String toString()
    {
        return path;
    }
}
