/*
 * Builds one sample database with the sqlite3 command before any test runs, then checks each query
 * call against the known rows of that sample. All tests share one open VppQuery, and failure cases
 * read the static last-error message after the call that failed. Most assertions join several
 * fields into one string, so a single comparison checks them all in order.
 */
package com.vp.vppquery;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Runs each call on a .vpp made by the sqlite3 command from the schema and sample.sql. */
class VppQueryTest {
    /**
     * Static, so JUnit makes one temporary directory that all tests share.
     */
    @TempDir static Path dir;
    static VppQuery vpp;

    @BeforeAll
    static void open() throws Exception {
        String file = dir.resolve("sample.vpp").toString();
        // The .read paths are relative to the working directory, so the tests must run from the
        // project root.
        new ProcessBuilder("sqlite3", file, ".read src/main/resources/vpp_schema.sql", ".read src/test/resources/sample.sql")
            .inheritIO().start().waitFor();
        vpp = new VppQuery(file);
    }

    /**
     * Concatenates ids with no separator, so order counts: diagrams d1 then d2 give "d1d2". Any
     * item that is not a Diagram is cast to ModelElement.
     */
    static String ids(Object[] items) {
        String ids = "";
        for (Object i : items) ids += i instanceof Diagram ? ((Diagram) i).getId() : ((ModelElement) i).getId();
        return ids;
    }

    @Test
    void projectInfo() {
        ProjectInfo p = vpp.getProjectInfo();
        assertEquals("Shop 17.2 3 20261201", p.getName() + " " + p.getVersion() + " " + p.getPatch() + " " + p.getBuild());
        // Counts come back as string values keyed by type name.
        assertEquals(Map.of("ClassDiagram", "1", "UseCaseDiagram", "1"), p.getDiagramCounts());
        assertEquals(Map.of("Package", "1", "Class", "2", "Association", "1", "UseCase", "1"), p.getModelCounts());
    }

    @Test
    void openFailsWithReason() throws Exception {
        String empty = Files.createFile(dir.resolve("empty.vpp")).toString();
        // Each pair is a path and the reason expected for it: a missing file, a zero-byte file,
        // and an existing file that is not a database.
        for (String[] c : new String[][] {{"missing.vpp", "unable to open"}, {empty, "tables are missing"}, {"pom.xml", "not a database"}}) {
            assertThrows(RuntimeException.class, () -> new VppQuery(c[0]));
            // The last error is static, so it still holds the message after the constructor has
            // thrown; the pattern needs the path before the reason.
            assertTrue(VppQuery.getLastError().matches(".*" + c[0] + ".*" + c[1] + ".*"), VppQuery.getLastError());
        }
    }

    @Test
    void closeTwice() {
        VppQuery other = new VppQuery(dir.resolve("sample.vpp").toString());
        other.close();
        // A second close on the same instance must not throw.
        other.close();
    }

    @Test
    void listDiagrams() {
        Diagram[] all = vpp.listDiagrams();
        Diagram d = all[0];
        assertEquals("d1d2", ids(all));
        assertEquals("Domain ClassDiagram m1 p1 1765000000000 1765000600000 3", d.getName() + " " + d.getType() + " "
            + d.getParentModelId() + " " + d.getDiagramPreviewId() + " " + d.getPmCreateDateTime() + " "
            + d.getPmLastModified() + " " + d.getShapes().length);
        // Either filter may be null, and % acts as a wildcard.
        assertEquals("d2", ids(vpp.listDiagrams("use%", null)));
        assertEquals("d1", ids(vpp.listDiagrams(null, "Class%")));
    }

    @Test
    void getDiagramAndConnector() {
        DiagramDetail d = vpp.getDiagram("d1", true);
        // The third shape is the connector; the first shape has no target, so its target name is
        // null.
        Shape c = d.getShapes()[2];
        assertEquals("Domain places m3 m2 Customer Order Class Class", d.getName() + " " + c.getModelElementName() + " "
            + c.getFromModelId() + " " + c.getToModelId() + " " + c.getFromShapeName() + " " + c.getToShapeName() + " "
            + c.getFromShapeType() + " " + c.getToShapeType());
        assertNull(d.getShapes()[0].getToShapeName());
        // Passing false leaves the shapes null, not an empty array.
        assertNull(vpp.getDiagram("d1", false).getShapes());
        assertNull(vpp.getDiagram("nope", true));
        // The unknown id is named in the recorded error.
        assertTrue(VppQuery.getLastError().contains("nope"));
    }

    @Test
    void previewAndSvg() {
        byte[] png = vpp.getDiagramPreview("d1");
        String svg = vpp.getDiagramPreviewSvg("d1");
        assertEquals(73, png.length);
        // The 3 by 2 size of the sample image is set on both the svg and its image.
        assertTrue(svg.matches("<svg .*width=\"3\" height=\"2\"><image width=\"3\" height=\"2\" href=.*"), svg);
        // Strips everything up to "base64," and from the closing quote on, so the payload must
        // decode to the exact PNG bytes.
        assertArrayEquals(png, Base64.getDecoder().decode(svg.replaceAll(".*base64,|\".*", "")));
        assertNull(vpp.getDiagramPreviewSvg("d2"));
        assertTrue(VppQuery.getLastError().contains("d2 has no preview"));
    }

    @Test
    void listModels() {
        // Expected in returned order, not id order.
        assertEquals("m5m3m2m1m4", ids(vpp.listModels()));
        assertEquals("m2", ids(vpp.listModels("ord%", null)));
        assertEquals("m3m2", ids(vpp.listModels(null, "Class")));
        // The third argument selects children of parent m1.
        assertEquals("m3m2m4", ids(vpp.listModels(null, null, "m1")));
    }

    @Test
    void modelsByIdsAndDiagram() {
        // Unknown ids drop out, leaving only m5.
        ModelDetail[] byIds = vpp.getModelsByIds(new String[] {"none", "m5"});
        assertEquals("m5 Pays", ids(byIds) + " " + byIds[0].getDefinition());
        assertEquals("m2m3m4", ids(vpp.getModelsByDiagram("d1")));
        // An unknown diagram gives an empty array, not null.
        assertEquals(0, vpp.getModelsByDiagram("none").length);
    }

    @Test
    void modelsByDiagramJson() {
        // A null parent id is written as JSON null.
        assertEquals("[{\"id\":\"m5\",\"name\":\"Checkout\",\"modelType\":\"UseCase\",\"parentId\":null,\"definition\":\"Pays\"}]",
            vpp.getModelsByDiagramJson("d2"));
        // Quotes inside a definition are escaped with backslashes.
        assertTrue(vpp.getModelsByDiagramJson("d1").contains("\"An order of \\\"goods\\\"\""));
        // No models give an empty JSON array.
        assertEquals("[]", vpp.getModelsByDiagramJson("none"));
    }
}
