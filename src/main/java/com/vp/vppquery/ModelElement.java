/*
 * Read-only view of one model element, its id, name, model type and parent id, exposed only
 * through getters with no setters.
 */
package com.vp.vppquery;

/**
 * Model element information
 * Returned by listModels()
 */
public class ModelElement {
    private String id;
    private String name;
    private String modelType;
    private String parentId;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getModelType() { return modelType; }
    public String getParentId() { return parentId; }
}
