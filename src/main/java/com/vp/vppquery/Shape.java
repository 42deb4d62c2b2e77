/*
 * Read-only description of one shape as listed inside Diagram or DiagramDetail, filled on the
 * native side; every field is a String, so any value left unset reads as null.
 */
package com.vp.vppquery;

/**
 * Shape information
 * Returned within Diagram or DiagramDetail
 */
public class Shape {
    private String shapeType;
    private String modelElementId;
    private String modelElementName;
    /**
     * The from and to fields form matching pairs: model id, shape name and shape type for each
     * side.
     */
    private String fromModelId;
    private String toModelId;
    private String fromShapeName;
    private String toShapeName;
    private String fromShapeType;
    private String toShapeType;

    public String getShapeType() { return shapeType; }
    public String getModelElementId() { return modelElementId; }
    public String getModelElementName() { return modelElementName; }
    public String getFromModelId() { return fromModelId; }
    public String getToModelId() { return toModelId; }
    public String getFromShapeName() { return fromShapeName; }
    public String getToShapeName() { return toShapeName; }
    public String getFromShapeType() { return fromShapeType; }
    public String getToShapeType() { return toShapeType; }
}
