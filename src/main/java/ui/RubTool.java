/*
 * Smooths a control-curve seam by rubbing along it: a press snaps to the nearest curve vertex and
 * records its seam, each drag smooths the seam vertices traced from the previous target toward the
 * pointer, and release runs eight Laplacian passes. prev_target and seam carry the stroke between
 * events; after a missed press, each drag retries the snap. Each vertex moves halfway toward a
 * position built from two neighbours on each side.
 */
package ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import teddy.Edge;
import teddy.LaplacianSmoothing4;
import teddy.Seam;
import teddy.Vector3;
import teddy.Vertex;

public class RubTool extends Tool
{
    Model model;

    RubTool(JaliceTeddy jaliceTeddy)
    {
        super(jaliceTeddy);
        cursor = Cursors.fingerCursor;
    }

    public void paint(Graphics g)
    {
        if (DrawTool.PAINT_LABEL) {
            g.setColor(Color.red);
            g.setFont(new Font("Serif", Font.PLAIN, 50));
            g.drawString("Rubbing", 20, 50);
        }
    }
    public void mousePressed(MouseEvent mouseEvent)
    {
        Point p = mouseEvent.getPoint();
        start_rubbing(p);
    }
    public void mouseDragged(MouseEvent mouseEvent)
    {
        Point p = mouseEvent.getPoint();
        if (prev_target == null) {
            start_rubbing(p);
            return;
        }
        rubbing(p);
    }
    public void mouseReleased(MouseEvent mouseEvent)
    {
        // Nothing is smoothed unless a target snapped and the undo was pushed.
        if (model == null || prev_target == null)
            return;
        // Patches are cleared before the passes.
        model.polyhedron.patches = null;
        for (int i=0; i<8; i++)
            LaplacianSmoothing4.smooth(model.polyhedron);
        model.update();
    }
    public void view_changed() { }

    void start_rubbing(Point p)
    {
        // Cleared first so a press with no model or target leaves the tool idle.
        prev_target = null;
        model = jaliceTeddy.get_model();
        if (model == null)
            return;
        Pull.update_onscreen_snap_targets(model);
        SnapTarget snap_target = Pull.find_closest_snap_target(p, null);
        if (snap_target == null)
            return;

        prev_target = snap_target.vertex;
        // The seam comes from the edge joining the first two vertices of the snapped curve's
        // surface path.
        seam = snap_target.curve.surfacePath.getVertex(0).get_common_edge(snap_target.curve.surfacePath.getVertex(1)).seam;
        jaliceTeddy.pushUndo();

    }

    Vertex prev_target = null;
    Seam seam = null;

    void rubbing(Point p)
    {
        ArrayList rubbed_vertices = CurveTrace.pick_vertices_along_the_path(p, prev_target, seam, model.get_camera());
        // A single vertex means the pointer has not moved along the seam yet.
        if (rubbed_vertices.size() == 1)
            return;

        // The last traced vertex is not smoothed but becomes the next starting point.
        for (int i=0; i<rubbed_vertices.size()-1; i++) {
            Vertex v = (Vertex) rubbed_vertices.get(i);
            Vertex next_v = (Vertex) rubbed_vertices.get(i+1);
            Edge edge = v.get_common_edge(next_v);
            if (on_seam_intersection(v, edge))
                continue;
            smooth(v, edge);
        }

        prev_target = (Vertex) rubbed_vertices.get(rubbed_vertices.size()-1);

        model.updateControlCurves_position_only = true;
        model.update();
    }

    /**
     * True when a seam edge of another seam meets v.
     */
    boolean on_seam_intersection(Vertex v, Edge edge0)
    {
        for (int i=0; i<v.edges.size(); i++) {
            Edge edge = (Edge) v.edges.get(i);
            if (edge == edge0)
                continue;
            if (!edge.on_seam())
                continue;
            if (edge.seam != edge0.seam)
                return true;
        }
        return false;
    }

    void smooth(Vertex v, Edge edge)
    {
        // Gathers five consecutive seam vertices, with after1 in the rubbing direction; any
        // missing one, as near a seam end, cancels the move.
        Vertex current = v;
        Vertex after1 = edge.get_the_other_vertex(v);
        Vertex after2 = get_next_vertex(current, after1);
        Vertex before1 = get_next_vertex(after1, current);
        Vertex before2 = get_next_vertex(current, before1);
        if (before2 == null || before1 == null || current == null || after1 == null || after2 == null)
            return;
        current.warp(get_target_position(before2, before1, current, after1, after2));
    }

    Vertex get_next_vertex(Vertex v0, Vertex v1)
    {
        // Steps past v1 along the seam of the edge v0–v1, taking the first matching edge at v1;
        // null if v0 and v1 share no edge or the seam ends at v1.
        if (v0 == null || v1 == null)
            return null;
        Edge common_edge = v0.get_common_edge(v1);
        if (common_edge == null)
            return null;

        Edge next_edge = null;
        for (int i=0; i<v1.edges.size(); i++) {
            Edge edge = (Edge) v1.edges.get(i);
            if (edge == common_edge)
                continue;
            if (edge.seam != common_edge.seam)
                continue;

            next_edge = edge;
            break;
        }
        if (next_edge == null)
            return null;
        Vertex next_v = next_edge.get_the_other_vertex(v1);
        return next_v;
    }

    Vertex get_target_position(Vertex before2, Vertex before1, Vertex current, Vertex after1, Vertex after2)
    {
        // Each neighbour's offset from the midpoint of its own neighbours is averaged and added to
        // the midpoint of before1 and after1. Example: before2 (0,0), before1 (1,0), current
        // (2,1), after1 (3,0), after2 (4,0) give offsets (0,-0.5), target (2,-0.5) and result
        // (2,0.25).
        Vector3 before_vec = new Vector3(Vertex.mid_point(before2, current), before1);
        Vector3 after_vec = new Vector3(Vertex.mid_point(current, after2), after1);
        Vector3 vec = Vector3.multiply(Vector3.add(before_vec, after_vec), 0.5);
        vec.normalize_self();
        vec.multiple_self((before_vec.length() + after_vec.length()) * 0.5);

        Vertex target = Vertex.translate(Vertex.mid_point(before1, after1), vec);

        return Vertex.mid_point(current, target);
    }
}
