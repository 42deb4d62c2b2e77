/*
 * Read-only holder for one diagram from VppQuery.listDiagrams; with no setters or constructors,
 * its fields are filled by the native side and only read through the getters.
 */
package com.vp.vppquery;

/**
 * Diagram information result
 * Returned by listDiagrams()
 */
public class Diagram {
    private String id;
    private String name;
    private String diagramType;
    private String parentModelId;
    private String diagramPreviewId;
    private Long pmCreateDateTime;
    private Long pmLastModified;
    private Shape[] shapes;

    public String getId() { return id; }
    public String getName() { return name; }
    /**
     * Exposes the diagramType field under the shorter name getType, unlike
     * DiagramDetail.getDiagramType.
     */
    public String getType() { return diagramType; }
    public String getParentModelId() { return parentModelId; }
    public String getDiagramPreviewId() { return diagramPreviewId; }
    public Long getPmCreateDateTime() { return pmCreateDateTime; }
    public Long getPmLastModified() { return pmLastModified; }
    public Shape[] getShapes() { return shapes; }
}
