/*
 * Read-only result of VppQuery.getDiagram, filled on the native side; it repeats Diagram's values
 * except the preview id, and names its type getter getDiagramType.
 */
package com.vp.vppquery;

/**
 * Diagram detail information
 * Returned by getDiagram()
 */
public class DiagramDetail {
    private String id;
    private String name;
    private String diagramType;
    private String parentModelId;
    private Long pmCreateDateTime;
    private Long pmLastModified;
    private Shape[] shapes;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getDiagramType() { return diagramType; }
    public String getParentModelId() { return parentModelId; }
    public Long getPmCreateDateTime() { return pmCreateDateTime; }
    public Long getPmLastModified() { return pmLastModified; }
    /**
     * Returns the stored array itself, so changes by a caller show in this object.
     */
    public Shape[] getShapes() { return shapes; }
}
