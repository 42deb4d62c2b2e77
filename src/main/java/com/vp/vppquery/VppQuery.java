package com.vp.vppquery;

/**
 * VPP Query
 */
public class VppQuery {
    static {
        // Runs once when the class loads; if the library is missing, class initialization fails
        // and no method can be used.
        System.loadLibrary("vpp_query_jni");
    }

    /**
     * Native handle to the open file; zero means closed or never opened, and every native call
     * receives it as is.
     */
    private long ptr;

    /**
     * Open VPP file
     * @param vppFilePath Path to VPP file
     * @throws RuntimeException if file cannot be opened
     */
    public VppQuery(String vppFilePath) {
        this.ptr = open(vppFilePath);
        // The native open signals failure by returning zero, so getLastError can give the reason.
        if (this.ptr == 0) {
            throw new RuntimeException("Failed to open VPP file");
        }
    }

    /**
     * Wraps an existing handle without the zero check.
     */
    private VppQuery(long ptr) {
        this.ptr = ptr;
    }

    /** Close the VPP file and release resources */
    public void close() {
        // The zero check makes close idempotent, so an explicit close followed by finalize
        // releases the handle only once.
        if (ptr != 0) {
            close(ptr);
            // Cleared after release so later calls pass zero rather than a freed handle.
            ptr = 0;
        }
    }

    /**
     * Fallback only; finalization timing is not guaranteed, so callers should call close
     * themselves.
     */
    @Override
    protected void finalize() throws Throwable {
        close();
    }

    // ===== Diagram APIs =====

    /**
     * List all diagrams
     * @return Array of diagrams
     */
    public Diagram[] listDiagrams() {
        // Null filters mean no filtering, returning every diagram.
        return listDiagrams(ptr, null, null);
    }

    /**
     * List diagrams with filters
     * @param namePattern Pattern for name filter
     * @param typePattern Pattern for type filter
     * @return Array of diagrams
     */
    public Diagram[] listDiagrams(String namePattern, String typePattern) {
        return listDiagrams(ptr, namePattern, typePattern);
    }

    /**
     * Get a specific diagram with optional shapes
     * @param diagramId Diagram UUID
     * @param withShapes Whether to include shapes
     * @return Diagram detail or null
     */
    public DiagramDetail getDiagram(String diagramId, boolean withShapes) {
        // The native side takes the flag as a byte, 1 for true and 0 for false.
        return getDiagram(ptr, diagramId, (byte) (withShapes ? 1 : 0));
    }

    // ===== Model APIs =====

    /**
     * List all models
     * @return Array of model elements (no definition included)
     */
    public ModelElement[] listModels() {
        // All three filters null lists every model.
        return listModels(ptr, null, null, null);
    }

    /**
     * List models with filters
     * @param namePattern Pattern for name filter
     * @param typePattern Pattern for type filter
     * @return Array of model elements
     */
    public ModelElement[] listModels(String namePattern, String typePattern) {
        return listModels(ptr, namePattern, typePattern, null);
    }

    /**
     * List models with filters (namePattern, typePattern, parentId)
     * @param namePattern Pattern for name filter
     * @param typePattern Pattern for type filter
     * @param parentId Parent model UUID filter, or null
     * @return Array of model elements
     */
    public ModelElement[] listModels(String namePattern, String typePattern, String parentId) {
        return listModels(ptr, namePattern, typePattern, parentId);
    }

    /**
     * Get models by IDs
     * @param modelIds Array of model UUIDs
     * @return Array of model details with definition
     */
    public ModelDetail[] getModelsByIds(String[] modelIds) {
        // Results include definition, unlike listModels.
        return getModelsByIds(ptr, modelIds);
    }

    /**
     * Get models used in a diagram
     * @param diagramId Diagram UUID
     * @return Array of model details
     */
    public ModelDetail[] getModelsByDiagram(String diagramId) {
        return getModelsByDiagram(ptr, diagramId);
    }

    /**
     * Get models used in a diagram as JSON
     * @param diagramId Diagram UUID
     * @return JSON of model details
     */
    public String getModelsByDiagramJson(String diagramId) {
        return getModelsByDiagramJson(ptr, diagramId);
    }

    // ===== Other APIs =====

    /**
     * Get project information
     * @return Project metadata
     */
    public ProjectInfo getProjectInfo() {
        return getProjectInfo(ptr);
    }

    /**
     * Get PNG preview image for a diagram
     * @param diagramId Diagram UUID
     * @return PNG byte data or null
     */
    public byte[] getDiagramPreview(String diagramId) {
        return getDiagramPreview(ptr, diagramId);
    }

    /**
     * Get SVG version of diagram preview
     * @param diagramId Diagram UUID
     * @return SVG string or null
     */
    public String getDiagramPreviewSvg(String diagramId) {
        return getDiagramPreviewSvg(ptr, diagramId);
    }

    /**
     * Get last error message
     * @return Error message or null
     */
    public static String getLastError() {
        // Static and not tied to a handle, so it also reports why the constructor failed to open a
        // file.
        return getLastErrorNative();
    }

    /**
     * Enable or disable debug logging
     * @param enabled true to enable, false to disable
     */
    public static void enableDebug(boolean enabled) {
        // Static, so the setting applies to all instances rather than one file.
        setDebug(enabled);
    }

    // ===== Native methods =====

    private static native long open(String vppFilePath);
    /**
     * Callers must pass only a non-zero handle that has not already been closed; the public close
     * enforces this.
     */
    private static native void close(long ptr);
    private static native Diagram[] listDiagrams(long ptr, String namePattern, String typePattern);
    private static native DiagramDetail getDiagram(long ptr, String diagramId, byte withShapes);
    private static native ModelElement[] listModels(long ptr, String namePattern, String typePattern, String parentId);
    private static native ModelDetail[] getModelsByIds(long ptr, String[] modelIds);
    private static native ModelDetail[] getModelsByDiagram(long ptr, String diagramId);
    private static native String getModelsByDiagramJson(long ptr, String diagramId);
    private static native ProjectInfo getProjectInfo(long ptr);
    private static native byte[] getDiagramPreview(long ptr, String diagramId);
    private static native String getDiagramPreviewSvg(long ptr, String diagramId);
    private static native void setDebug(boolean enabled);
    private static native String getLastErrorNative();
}
