import com.vp.vppquery.*;

/** Prints the project, diagrams and models of the .vpp file named by the argument. */
public class Example {
    public static void main(String[] args) {
        // Throws if no argument is given; the one argument is the path of the .vpp file.
        VppQuery vpp = new VppQuery(args[0]);
        ProjectInfo info = vpp.getProjectInfo();
        System.out.println(info.getName() + " " + info.getVersion() + " " + info.getDiagramCounts() + " " + info.getModelCounts());
        for (Diagram d : vpp.listDiagrams()) {
            // Diagrams from listDiagrams() carry their shapes, so the length is read without a
            // null check.
            System.out.println(d.getName() + " (" + d.getType() + "), " + d.getShapes().length + " shapes: "
                + vpp.getModelsByDiagramJson(d.getId()));
        }
        vpp.close();
    }
}
