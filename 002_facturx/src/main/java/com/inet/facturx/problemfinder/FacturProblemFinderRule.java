package com.inet.facturx.problemfinder;

import com.inet.facturx.profiles.FacturProfileLoader;
import com.inet.facturx.profiles.FacturProfileModelImpl;
import com.inet.facturx.profiles.ModelPathImpl;
import com.inet.problemfinder.ProblemFinderRule;
import com.inet.report.FacturXSettings;
import com.inet.report.ReportException;
import com.inet.report.renderer.factur.model.FacturModelNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Checks the field mapping of the Factur-X settings: every key names a node of the profile that takes a
 * value, and every mandatory value of the profile has a field.
 */
public class FacturProblemFinderRule implements ProblemFinderRule
{
    // always set by the writer
    private static final String GUIDELINE = "CrossIndustryInvoice.ExchangedDocumentContext.GuidelineSpecifiedDocumentContextParameter.ID";

    @Override
    public List<String> check( FacturXSettings settings, byte[] xml )
    {
        List<String> problems = new ArrayList<>();
        try {
            FacturProfileModelImpl model = new FacturProfileLoader().loadProfile( settings.getProfile() );
            Set<String> keys = settings.getFields().keySet();
            for( String key : keys ) {
                // Each key is matched by the getNoHashName form of its search path.
                FacturModelNode node = model.getNode( new ModelPathImpl( ModelPathImpl.createSearchPath( key ).getNoHashName() ) );
                if( node == null ) {
                    problems.add( "The field " + key + " names no node of the profile " + settings.getProfile() );
                } else if( node.getType() == null ) {
                    problems.add( "The node " + key + " takes no value" );
                }
            }
            // Runs even when some keys were bad, so all problems are reported together.
            checkMandatory( model.getRoot(), keys, problems );
        } catch( ReportException e ) {
            // An unknown profile or unreadable schema ends the check with its one message.
            problems.add( e.getMessage() );
        }
        return problems;
    }

    /**
     * Reports the nodes with a value type that are mandatory down from the root and have no field.
     */
    private static void checkMandatory( FacturModelNode node, Set<String> keys, List<String> problems )
    {
        String path = node.getPath().toString();
        if( node.getType() != null && !keys.contains( path ) && !path.equals( GUIDELINE ) ) {
            problems.add( "No field for the mandatory " + path + " (" + node.getDisplayName() + ")" );
        }
        for( FacturModelNode child : node.getChildren() ) {
            // Only mandatory children are followed, so a mandatory node under an optional parent
            // is not reported; the root is checked itself.
            if( child.getMinOccurrence() > 0 ) {
                checkMandatory( child, keys, problems );
            }
        }
    }
}
