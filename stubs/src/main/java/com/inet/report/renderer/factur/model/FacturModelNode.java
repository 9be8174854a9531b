// Stand-in for the reporting engine's API: a node (element or attribute) of a Factur-X profile model.
package com.inet.report.renderer.factur.model;

import java.util.List;

public interface FacturModelNode {
    String getName();

    FacturModelNode getParent();

    List<? extends FacturModelNode> getChildren();

    /** @return the EN 16931 business terms, e.g. "BT-1", or an empty list */
    List<String> getBusinessTerms();

    int getMinOccurrence();

    int getMaxOccurrence();

    boolean isAttribute();

    boolean isRequired();

    /** @return 0, or the n of the n-th indexed copy of a repeatable group this node belongs to */
    int getNodeNumber();

    /** @return the value type, or null if the node takes no value */
    ValueType getType();

    Namespace getNamespace();

    ModelPath getPath();

    String getDescription();

    String getDisplayName();
}
