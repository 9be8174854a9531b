/*
 * Turns report field values into a Factur-X invoice XML. The constructor loads the profile model,
 * resolves each configured field key to a model node and marks nodes under
 * IncludedSupplyChainTradeLineItem as line-item nodes. The caller then calls nextRow once per data
 * row, which snapshots the line-item values, and build once at the end. build collects the
 * document-level values, writes them and one line item per recorded row through FacturXmlWriter,
 * then validates the bytes. All read and validation errors are gathered into one exception unless
 * errorDeactivate is set.
 */
package com.inet.facturx;

import static com.inet.facturx.FacturXPlugin.LOGGER;

import com.inet.facturx.error.FacturErrorCode;
import com.inet.facturx.problemfinder.FacturValidateRule;
import com.inet.facturx.profiles.FacturIndexedModelNode;
import com.inet.facturx.profiles.FacturProfileLoader;
import com.inet.facturx.profiles.FacturProfileModelImpl;
import com.inet.facturx.profiles.ModelPathImpl;
import com.inet.report.FacturXSettings;
import com.inet.report.Field;
import com.inet.report.GroupField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.renderer.factur.FacturWriter;
import com.inet.report.renderer.factur.FieldManager;
import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public class FacturXWriter implements FacturWriter
{
    // the source Fields and the corresponding nodes in the model
    // <name as configured in the UI, field in the report>
    private final Map<String, Field> sourceFields;
    /**
     * Model node to report field. It is filled in the constructor and read by both nextRow and
     * build; a node resolved from two keys keeps the field of the later key.
     */
    private final Map<FacturModelNode, Field> nodeFieldMap;
    /**
     * The subset of mapped nodes that sit at or below a line-item element; their values are
     * written per row instead of once.
     */
    private final LinkedHashSet<FacturModelNode> lineItemNodes;
    // one map for each line, the key is the node, the value the value to create
    private final ArrayList<Map<FacturModelNode, Object>> rowValues = new ArrayList<>();
    // the value of all the nodes that will be used for the document like the id, the date etc.
    private final Map<FacturModelNode, Object> nodeValues = new HashMap<>();
    private FieldManager fieldManager;
    private FacturProfileModelImpl profileModel;
    private boolean errorDeactivate;
    /**
     * 0 when no data group is set, otherwise the group field's index plus one, so a group at index
     * 2 yields 3.
     */
    private final int dataGroupIndex;

    /**
     * Creates a new instance of the class.
     *
     * @param settings         the Factur-X settings with the profile and the mapped fields.
     * @param fieldManager     provides the values of the report fields
     * @param errorDeactivate  if true, an invalid XML is returned instead of throwing an error
     */
    public FacturXWriter( @Nonnull FacturXSettings settings, FieldManager fieldManager,
                          boolean errorDeactivate ) throws ReportException
    {
        sourceFields = settings.getFields();
        nodeFieldMap = new HashMap<>( );
        lineItemNodes = new LinkedHashSet<>( );
        this.errorDeactivate = errorDeactivate;
        this.fieldManager = fieldManager;
        profileModel = new FacturProfileLoader( ).loadProfile(settings.getProfile());
        for ( String fieldKey : sourceFields.keySet() )
        {
            // A direct path lookup is tried first; only keys that fail it and contain '#' take the
            // indexed fallback below.
            FacturModelNode node = profileModel.getNode(ModelPathImpl.createSearchPath(fieldKey));
            if (node == null && fieldKey.contains("#")) {
                int indexOf = fieldKey.indexOf('#');
                String fieldName = fieldKey.substring(0, indexOf);
                int number = 0;
                try {
                   // A non-numeric suffix is logged and the index stays 0, so the first indexed
                   // child is used.
                   number = Integer.parseInt( fieldKey.substring(indexOf + 1) );
                } catch (NumberFormatException ne) {
                    // should be a number, but not
                    LOGGER.error("Node number is not a number " + fieldKey);
                }
                FacturModelNode groupNode = profileModel.getNode(ModelPathImpl.createSearchPath( fieldName ));
                // The lookup uses the name without the '#' suffix; a missing node or one without
                // business terms skips the fallback and leaves node null.
                List<String> dataTerms = groupNode == null ? null : groupNode.getBusinessTerms();
                if (dataTerms != null && dataTerms.size() > 0) {
                    // walk up to the repeating group which contains the field
                    while (dataTerms == null || dataTerms.isEmpty() || !dataTerms.get( 0 ).startsWith( "BG" )) {
                        groupNode = groupNode.getParent();
                        if (groupNode == null) {
                           break;
                        }
                        dataTerms = groupNode.getBusinessTerms();
                        if (dataTerms != null && dataTerms.size() > 0 && dataTerms.get( 0 ).startsWith( "BG" ) && groupNode.getMaxOccurrence() > 1) {
                            // we found a group
                            node = findNode(((FacturIndexedModelNode)groupNode).indexedChild( number ), fieldName);
                            break;
                        }
                    }
                }
            }
            if ( node == null )
            {
                // Unresolved keys are skipped, so their fields are never read or written.
                LOGGER.error("Node with the id, could't be found " + fieldKey);
                continue;
            }
            Field field = sourceFields.get( fieldKey );
            nodeFieldMap.put( node, field );
            if ( isLineItemNode( node ) )
            {
                lineItemNodes.add( node );
            }
        }
        // The guideline ID is preset from the profile level, so build always writes it whatever
        // fields are mapped.
        FacturModelNode id = profileModel.getNode( new ModelPathImpl( "CrossIndustryInvoice.ExchangedDocumentContext.GuidelineSpecifiedDocumentContextParameter.ID"));
        nodeValues.put( id, profileModel.getLevel().specIdentifier );
        GroupField dataGroup = settings.getDataGroup();
        dataGroupIndex = dataGroup == null ? 0 : fieldManager.getFieldIndex( dataGroup ) + 1;
    }

    /**
     * have to find the node with one with the same name since we lose the suffix using the search
     * @param node - parent node
     * @param fieldName - the name to find
     *
     * @return the located node or null if it does not exist
     */
    private FacturModelNode findNode( FacturModelNode node, String fieldName ) {
        // The search path drops the '#' suffix, so the match is made on the node's path name
        // without it.
        String nodeName = node.getPath().getNoHashName();
        int index = fieldName.lastIndexOf(".");
        String  fixFieldName = fieldName;
        // A trailing numeric segment is stripped before comparing; "A.B.C.2" becomes "A.B.C". With
        // no dot, index is -1 and the first character is tested.
        if (Character.isDigit(fieldName.charAt(index +1 ))) {
            fixFieldName = fieldName.substring(0, index);
        }
        if (nodeName.equals(fixFieldName)) {
            return node;
        }
        // Depth-first search in child order; the first match wins.
        for (FacturModelNode child : node.getChildren()) {
            node = findNode(child, fieldName);
            if (node != null) return node;
        }

        return null;
    }

    @Override
    public int dataGroup()
    {
        return dataGroupIndex;
    }

    @Override
    public void nextRow() throws ReportException
    {
        // fill all the values for the necessary lines
        HashMap<FacturModelNode, Object> row = new HashMap<>( );
        // The row is appended before it is filled, so every call adds one line item in build, even
        // one holding no values.
        rowValues.add( row );
        for ( FacturModelNode node : nodeFieldMap.keySet() )
        {
            boolean errorThrown = true;
            // Every mapped field is read on each row, but only non-null line-item values are kept;
            // null values open no groups and write nothing.
            Object value = fieldManager.getFieldValueByField( errorThrown, nodeFieldMap.get( node ) );
            if ( lineItemNodes.contains( node ) && null != value )
            {
                row.put( node, value );
            }
        }
    }

    private boolean isLineItemNode(FacturModelNode node) {
        if (node == null) {
            return false;
        }
        // A node is a line-item node if it or any ancestor carries this name; the walk ends with
        // false past the root.
        if (node.getName().equals("IncludedSupplyChainTradeLineItem")) {
            return true;
        }
        return isLineItemNode(node.getParent());
    }

    @Nonnull
    @Override
    public byte[] build( ) throws ReportException
    {
        try
        {
            // fill the values for the general settings
            FacturModelNode lineItemNode = findNodeByName( profileModel.getRoot(), "IncludedSupplyChainTradeLineItem" );
            FacturXmlWriter xmlBuilder = new FacturXmlWriter(profileModel);
            for ( FacturModelNode key : nodeFieldMap.keySet() )
            {
                boolean errorThrown = true;
                Object value = fieldManager.getFieldValueByField(errorThrown, nodeFieldMap.get(key));
                // A non-line-item node is kept if it has a value, or if it is mandatory and its
                // parent is the root or also mandatory. A mandatory node with a null value is
                // therefore kept and reported as unreadable below, while an optional null node is
                // dropped.
                if (!lineItemNodes.contains(key)
                        && (key.getMinOccurrence() != 0 && (key.getParent() == null || key.getParent().getMinOccurrence() != 0)
                        || null != value)) {
                    nodeValues.put(key, value);
                }
            }

            List<ReportException> fieldLoadErrors = new ArrayList<>();
            for (FacturModelNode nodeKey : nodeValues.keySet()) {
                Object newValue = nodeValues.get(nodeKey);
                // A null value becomes a CanReadField error naming the node and its business
                // terms; the loop goes on, so all such errors are reported together.
                if (newValue == null) {
                    fieldLoadErrors.add(
                     ReportExceptionFactory.createReportException(FacturErrorCode.CanReadField,
                            new Object[] { nodeKey.getName() + " (" + (nodeKey.getBusinessTerms()) + ")"}));
                } else {
                    xmlBuilder.addValue(nodeKey, newValue);
                }
            }

            // adding the values for line items, one set for each row
            for(Map<FacturModelNode, Object> map : rowValues)
            {
                // The set is new for each row, so each row opens its own line item and its own
                // repeating groups.
                Set<FacturModelNode> nodes = new HashSet<>( );
                if (lineItemNode != null) {
                    // start a new line item
                    nodes.add(lineItemNode);
                    xmlBuilder.addValue(lineItemNode, null);
                }
                // start each repeating group of the row only once
                for(FacturModelNode nodeKey : map.keySet())
                {
                    // The nearest node at or above the key with a max occurrence above 1. Values
                    // of the same group in one row therefore share one group instance.
                    FacturModelNode itemNode = findRepeatingNode( nodeKey );
                    if (!nodes.contains( itemNode )) {
                        nodes.add( itemNode );
                        xmlBuilder.addValue(itemNode, null);
                    }
                    xmlBuilder.addValue( nodeKey, map.get( nodeKey) );
                }
            }

            // Errors recorded by the XML writer are only complete after buildXml, which is why
            // they are appended afterwards.
            byte[] utf8Bytes = xmlBuilder.buildXml();

            fieldLoadErrors.addAll( xmlBuilder.getErrors() );
            // check the model to be valid
            List<Validator.ValidationError> errors = profileModel.getValidator().validateXML( utf8Bytes );
            // With errorDeactivate set, the bytes are returned even when field reads or validation
            // failed.
            if ((fieldLoadErrors.isEmpty() && errors.isEmpty()) || errorDeactivate ) {
                return utf8Bytes;
            }
            StringBuilder stringBuilder = new StringBuilder( );
            if ( LOGGER.isDebug() )
            {
                // The full invalid XML is logged only at debug level.
                LOGGER.debug( "Error FacturX XML = " + new String( utf8Bytes ) );
            }
            for ( ReportException reportException : fieldLoadErrors )
            {
                stringBuilder.append( "- " ).append( reportException.getMessage() ).append( '\n' );
                LOGGER.error( reportException.getErrorCode() + "\t" + reportException.getMessage() );
            }

            // Validator messages are turned into text with their codes by the rule class, so they
            // read the same as in problem-finder output.
            for ( Validator.ValidationError valerror : errors )
            {
                String msg = FacturValidateRule.getMessageAndCode( profileModel, valerror );
                stringBuilder.append( "- " ).append( msg ).append( '\n' );
                LOGGER.error( "More FacturX checks " + msg );
            }
            // One exception carries every collected message, each as a "- " line.
            throw ReportExceptionFactory.createReportException( FacturErrorCode.InvalidFacturXML,
                    new Object[] { stringBuilder.toString() } );
        } catch (Exception e) {
           // This also catches the InvalidFacturXML exception thrown above, so callers always
           // receive a FacturError with the specific exception as its cause.
           throw ReportExceptionFactory.createReportExceptionWithCause(e, FacturErrorCode.FacturError, new Object[0]);

        }
    }

    private FacturModelNode findRepeatingNode(FacturModelNode node) {
        if (node == null) {
            return null;
        }
        // Returns the node itself when it repeats, otherwise the nearest repeating ancestor, or
        // null if none repeats.
        if (node.getMaxOccurrence() > 1) {
            return node;
        } else {
            return findRepeatingNode(node.getParent());
        }
    }

    private FacturModelNode findNodeByName(FacturModelNode node, String name) {
        // Pre-order depth-first search that returns the first node whose simple name matches.
        if (node.getName().equals(name)) {
            return node;
        }
        for (FacturModelNode child : node.getChildren()) {
            node = findNodeByName(child, name);
            if (node != null) return node;
        }
        return null;
    }
}
