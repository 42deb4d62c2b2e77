/*
 * Read-only project metadata from VppQuery.getProjectInfo, filled on the native side and read
 * through getters.
 */
package com.vp.vppquery;

import java.util.Map;

/**
 * Project metadata information
 * Returned by getProjectInfo()
 */
public class ProjectInfo {
    private String name;
    private String version;
    /**
     * A primitive long, so an unset patch reads as 0, not null like the Long timestamps in
     * Diagram.
     */
    private long patch;
    private String build;
    private Map<String, String> diagramCounts;
    private Map<String, String> modelCounts;

    public String getName() { return name; }
    public String getVersion() { return version; }
    public long getPatch() { return patch; }
    public String getBuild() { return build; }
    public Map<String, String> getDiagramCounts() { return diagramCounts; }
    public Map<String, String> getModelCounts() { return modelCounts; }
}
