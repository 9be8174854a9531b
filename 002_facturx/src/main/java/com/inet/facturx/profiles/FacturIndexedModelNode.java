package com.inet.facturx.profiles;

import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.Namespace;
import com.inet.report.renderer.factur.model.ValueType;

import java.util.HashMap;
import java.util.Map;

/**
 * A repeatable node, whose further occurrences are addressed as copies "#n".
 */
public class FacturIndexedModelNode extends ModelNodeImpl
{
    /**
     * Copies are made on demand and kept for the life of this node; guarded by the synchronized
     * indexedChild.
     */
    private final Map<Integer, ModelNodeImpl> copies = new HashMap<>();

    FacturIndexedModelNode( String name, ModelNodeImpl parent, Namespace namespace, int min, int max, boolean attribute,
                            ValueType type, int nodeNumber )
    {
        super( name, parent, namespace, min, max, attribute, type, nodeNumber );
    }

    /**
     * @param n the index from the key "#n"
     * @return this node for n of 0 or less, else the n-th copy of it, the same one on each call; its
     *         nodes carry the node number n and its parent is this node's parent
     */
    public synchronized FacturModelNode indexedChild( int n )
    {
        if( n <= 0 ) {
            return this;
        }
        // computeIfAbsent under the lock keeps one copy per index, also for concurrent callers.
        return copies.computeIfAbsent( n, number -> copy( getParent(), number ) );
    }
}
