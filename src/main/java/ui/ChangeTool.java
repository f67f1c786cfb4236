/*
 * Toggles the sharp flag on mesh edges along a dragged path. A press picks the snap-target vertex
 * nearest the pointer and pushes an undo state. Each drag traces vertices from the last reached
 * vertex to the pointer and flips every edge joining consecutive ones. On release the polyhedron
 * is smoothed, optionally Willmore-smoothed, and has its patches cleared before the model updates.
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
import teddy.LaplacianSmoothing5;
import teddy.Vertex;
import teddy.WillmoreQuad2;

public class ChangeTool extends Tool {
    ChangeTool(JaliceTeddy jaliceTeddy) {
        super(jaliceTeddy);
        cursor = Cursors.changeCursor;
    }

    public void paint(Graphics g) {
        if (DrawTool.PAINT_LABEL) {
            g.setColor(Color.red);
            g.setFont(new Font("Serif", Font.PLAIN, 50));
            g.drawString("Changing", 20, 50);
        }
    }

    boolean changing = false;
    Model model;
    Vertex prev_v;

    public void mousePressed(MouseEvent mouseEvent) {
        Point p = mouseEvent.getPoint();
        // Later drags and the release do nothing unless this press found a model and a snap
        // target.
        changing = start_changing(p);
    }

    public void mouseDragged(MouseEvent mouseEvent) {
        Point p = mouseEvent.getPoint();

        if (!changing)
            return;

        // This re-runs the press setup, which pushes another undo state, and skips changing for
        // this event.
        if (prev_v == null) {
            start_changing(p);
            return;
        }

        changing(p);
    }

    public void mouseReleased(MouseEvent mouseEvent) {
        if (!changing)
            return;

        // Edge-MVC smoothing runs NUM_MVC_ITERS passes; otherwise eight passes of
        // LaplacianSmoothing4 run.
        if (JaliceTeddy.USE_EDGE_MVC)
            for (int i = 0; i < JaliceTeddy.NUM_MVC_ITERS; i++)
                LaplacianSmoothing5.smooth(model.polyhedron);
        else
            for (int i = 0; i < 8; i++)
                LaplacianSmoothing4.smooth(model.polyhedron);

        if (JaliceTeddy.USE_WILLMORE) {
            WillmoreQuad2.set_recompute_energy(true);
            WillmoreQuad2.smooth_nonlinearRHS_precompute_addareaterm(model.polyhedron);
        }

        model.polyhedron.patches = null;
        model.update();
    }

    public void view_changed() {
    }

    boolean start_changing(Point p) {
        model = jaliceTeddy.get_model();
        if (model == null)
            return false;

        Pull.update_onscreen_snap_targets(model);
        SnapTarget prev_target = Pull.find_closest_snap_target(p, null);
        if (prev_target == null)
            return false;

        prev_v = prev_target.vertex;
        jaliceTeddy.pushUndo();

        return true;
    }

    void changing(Point p) {
        ArrayList vertices =
            CurveTrace.pick_vertices_along_the_path(p, prev_v, null, model.get_camera());
        // Stopping at size minus one pairs each vertex with its successor. An edge crossed twice
        // in one path is flipped back.
        for (int i = 0; i < vertices.size()-1; i++) {
            Vertex v0 = (Vertex)vertices.get(i);
            Vertex v1 = (Vertex)vertices.get(i+1);
            Edge edge = v0.get_common_edge(v1);
            if (edge == null)
                continue; // neighbouring path vertices share no edge
            change_edge(edge);
        }
        // Later drags continue from this vertex, so successive segments join into one path.
        prev_v = (Vertex)vertices.get(vertices.size()-1);

        ControlCurve.update_appearance_of_curve_visuals();
  
        Pull.update_onscreen_snap_targets(model);
  
        WillmoreQuad2.set_recompute_energy(true);
    }

    void change_edge(Edge edge) {
        // Because this toggles, changing the same edge again restores its previous state.
        edge.sharp = !edge.sharp;
    }
}
