package com.inet.facturx.error;

import com.inet.facturx.FacturXPlugin;
import com.inet.report.ErrorCode;

/**
 * The errors of the Factur-X plug-in; the messages are in the plug-in's bundle under the constant's name.
 */
public enum FacturErrorCode implements ErrorCode
{
    CanReadField, InvalidFacturXML, FacturError, NotAllowedValue, DoubleValue, MissingField, RequiredDecimalField,
    InvalidValueType, InvalidValueToken;

    @Override
    public int getErrorCodeNumber()
    {
        // Numbered from 1 in declaration order, so inserting or reordering constants changes the
        // numbers of those after it.
        return ordinal() + 1;
    }

    @Override
    public String getMessage( Object... args )
    {
        return FacturXPlugin.MSG.getMsg( name(), args );
    }
}
