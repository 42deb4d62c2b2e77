package com.vp.vppquery;

/**
 * Model detail information (includes definition)
 * Returned by getModelsByIds() and getModelsByDiagram()
 */
public class ModelDetail extends ModelElement {
    /**
     * Only present on results of getModelsByIds and getModelsByDiagram; listModels returns plain
     * ModelElement without it.
     */
    private String definition;

    public String getDefinition() { return definition; }
}
