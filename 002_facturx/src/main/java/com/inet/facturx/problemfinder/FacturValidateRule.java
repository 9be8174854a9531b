/*
 * Turns the validator's findings for a report's XML into message lines. A null XML gives no
 * problems, and a failure to load the profile gives its message. Each validation error becomes one
 * line built by getMessageAndCode.
 */
package com.inet.facturx.problemfinder;

import com.inet.facturx.profiles.FacturProfileLoader;
import com.inet.facturx.profiles.FacturProfileModelImpl;
import com.inet.facturx.profiles.ModelPathImpl;
import com.inet.problemfinder.ProblemFinderRule;
import com.inet.report.FacturXSettings;
import com.inet.report.ReportException;
import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.Validator;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports where the Factur-X XML of a report breaks its profile's schema or Schematron rules.
 */
public class FacturValidateRule implements ProblemFinderRule
{
    @Override
    public List<String> check( FacturXSettings settings, byte[] xml )
    {
        List<String> problems = new ArrayList<>();
        if( xml != null ) {
            try {
                FacturProfileModelImpl model = new FacturProfileLoader().loadProfile( settings.getProfile() );
                for( Validator.ValidationError error : model.getValidator().validateXML( xml ) ) {
                    problems.add( getMessageAndCode( model, error ) );
                }
            } catch( ReportException e ) {
                problems.add( e.getMessage() );
            }
        }
        return problems;
    }

    /**
     * @return the rule id and text of the error, and the business terms and description of the node it is about
     */
    public static String getMessageAndCode( FacturProfileModelImpl profileModel, Validator.ValidationError validationError )
    {
        String msg = "[" + validationError.getId() + "] " + validationError.getText();
        String location = validationError.getLocation();
        // Only XPath locations from Schematron start with a slash; schema errors carry "line n"
        // and exception errors carry none, so those keep just the id and text.
        if( location != null && location.startsWith( "/" ) ) {
            // e.g. /*:CrossIndustryInvoice[namespace-uri()='...'][1]/*:ExchangedDocument[...][1]/*:TypeCode[...][1]
            String path = location.replaceAll( "\\[[^\\]]*\\]|\\*:|@", "" ).substring( 1 ).replace( '/', '.' );
            // Removing predicates, "*:" prefixes and "@", and turning slashes into dots, gives
            // CrossIndustryInvoice.ExchangedDocument.TypeCode for the example, the same dotted
            // form the model indexes its nodes by.
            FacturModelNode node = profileModel.getNode( new ModelPathImpl( path ) );
            msg += " at " + path;
            // The display name is added only for nodes that carry business terms; a path the
            // profile does not know still shows in the message.
            if( node != null && !node.getBusinessTerms().isEmpty() ) {
                msg += " (" + node.getDisplayName() + ")";
            }
        }
        return msg;
    }
}
