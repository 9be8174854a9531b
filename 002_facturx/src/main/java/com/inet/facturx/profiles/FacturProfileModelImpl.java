package com.inet.facturx.profiles;

import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.Namespace;
import com.inet.report.renderer.factur.model.Validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The model of one Factur-X profile: its element tree, namespaces and validator.
 */
public class FacturProfileModelImpl
{
    private final FacturLevel level;
    private final ModelNodeImpl root;
    private final List<Namespace> namespaces;
    /**
     * Filled once in the constructor; copies made later by indexedChild are not in it.
     */
    private final Map<String, ModelNodeImpl> nodesByPath = new HashMap<>();
    private final FacturValidator validator;

    FacturProfileModelImpl( FacturLevel level, ModelNodeImpl root, List<Namespace> namespaces )
    {
        this.level = level;
        this.root = root;
        this.namespaces = namespaces;
        // Created with the model; it compiles the schema and rules only on first validation.
        this.validator = new FacturValidator( level );
        index( root );
    }

    private void index( ModelNodeImpl node )
    {
        // Keyed by the dotted path string, the same form getNode looks up; a repeated path keeps
        // the last node.
        nodesByPath.put( node.getPath().toString(), node );
        node.getChildren().forEach( this::index );
    }

    /**
     * @param path the dotted path from the root
     * @return the node, or null if the profile has none at that path
     */
    public FacturModelNode getNode( ModelPathImpl path )
    {
        return nodesByPath.get( path.toString() );
    }

    public FacturModelNode getRoot()
    {
        return root;
    }

    public FacturLevel getLevel()
    {
        return level;
    }

    public List<Namespace> getNamespaces()
    {
        return namespaces;
    }

    public Validator getValidator()
    {
        return validator;
    }
}
