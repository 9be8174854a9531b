/*
 * Holds one element or attribute of a profile's schema tree, with its parent, its children, its
 * occurrence bounds, its value type and a dotted path that is fixed when the node is built. Nodes
 * are built top down, because each child's path is derived from its parent's path. create returns
 * the indexed subclass for a node that may repeat. copy clones a whole subtree under a new parent.
 * getDescription and getDisplayName build readable labels from the description and the business
 * terms, falling back to the name.
 */
package com.inet.facturx.profiles;

import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.Namespace;
import com.inet.report.renderer.factur.model.ValueType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * An element or attribute of a profile's schema.
 */
class ModelNodeImpl implements FacturModelNode
{
    /** The value type: the XML Schema built-in type that the node's content derives from. */
    record XsdType( String name ) implements ValueType
    {
        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public Set<String> getValidValues()
        {
            return null; // code lists are checked by the Schematron rules
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    private final String name;
    private final ModelNodeImpl parent;
    private final Namespace namespace;
    private final int minOccurrence;
    private final int maxOccurrence;
    private final boolean attribute;
    private final ValueType type;
    private final int nodeNumber;
    private final ModelPathImpl path;
    /**
     * This list is package-visible and mutable, and it is filled by whoever builds the tree.
     * getChildren hands out this same list, so callers see and can change the live children.
     */
    final List<ModelNodeImpl> children = new ArrayList<>();
    /**
     * Starts as an empty immutable list, so getDisplayName works before any terms are assigned. To
     * set terms, replace the list rather than adding to it.
     */
    List<String> businessTerms = List.of();
    /**
     * Null means no description; getDescription then returns the name.
     */
    String description;

    ModelNodeImpl( String name, ModelNodeImpl parent, Namespace namespace, int minOccurrence, int maxOccurrence,
                   boolean attribute, ValueType type, int nodeNumber )
    {
        this.name = name;
        this.parent = parent;
        this.namespace = namespace;
        this.minOccurrence = minOccurrence;
        this.maxOccurrence = maxOccurrence;
        this.attribute = attribute;
        this.type = type;
        this.nodeNumber = nodeNumber;
        // The path is computed once here. A root gets just its name, and a child appends "." and
        // its name, so a root "CrossIndustryInvoice" with a child "ExchangedDocument" gives
        // "CrossIndustryInvoice.ExchangedDocument". The parent must already exist, and its path
        // cannot change later.
        this.path = parent == null ? new ModelPathImpl( name ) : parent.path.child( name );
    }

    /**
     * Makes a node for a node of the schema: a repeatable one can be indexed.
     */
    static ModelNodeImpl create( String name, ModelNodeImpl parent, Namespace namespace, int min, int max, boolean attribute,
                                 ValueType type, int nodeNumber )
    {
        // Only a maximum above one selects the indexed node: max 1 gives a plain node, and max 2
        // gives a FacturIndexedModelNode.
        return max > 1 ? new FacturIndexedModelNode( name, parent, namespace, min, max, attribute, type, nodeNumber )
                        : new ModelNodeImpl( name, parent, namespace, min, max, attribute, type, nodeNumber );
    }

    /**
     * @return a deep copy of this node under the given parent, whose nodes carry the given node number
     */
    ModelNodeImpl copy( ModelNodeImpl newParent, int number )
    {
        ModelNodeImpl copy = create( name, newParent, namespace, minOccurrence, maxOccurrence, attribute, type, number );
        // The list reference is assigned, not copied, so the copy shares its business-terms list
        // with the source.
        copy.businessTerms = businessTerms;
        copy.description = description;
        for( ModelNodeImpl child : children ) {
            // Each child is copied recursively with the new copy as its parent, so the copied
            // paths follow the new parent. The same number is passed to every node in the subtree.
            copy.children.add( child.copy( copy, number ) );
        }
        return copy;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ModelNodeImpl getParent()
    {
        return parent;
    }

    @Override
    public List<ModelNodeImpl> getChildren()
    {
        return children;
    }

    @Override
    public List<String> getBusinessTerms()
    {
        return businessTerms;
    }

    @Override
    public int getMinOccurrence()
    {
        return minOccurrence;
    }

    @Override
    public int getMaxOccurrence()
    {
        return maxOccurrence;
    }

    @Override
    public boolean isAttribute()
    {
        return attribute;
    }

    @Override
    public boolean isRequired()
    {
        // A node is required when its minimum occurrence is at least one.
        return minOccurrence > 0;
    }

    @Override
    public int getNodeNumber()
    {
        return nodeNumber;
    }

    @Override
    public ValueType getType()
    {
        return type;
    }

    @Override
    public Namespace getNamespace()
    {
        return namespace;
    }

    @Override
    public ModelPathImpl getPath()
    {
        return path;
    }

    @Override
    public String getDescription()
    {
        return description != null ? description : name;
    }

    @Override
    public String getDisplayName()
    {
        // For terms ["BT-1", "BT-2"] and description "Invoice number" this gives "BT-1,BT-2
        // Invoice number". With no terms it gives only the description.
        return businessTerms.isEmpty() ? getDescription() : String.join( ",", businessTerms ) + " " + getDescription();
    }

    @Override
    public String toString()
    {
        return path.toString();
    }
}
