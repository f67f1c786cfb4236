/*
 * Erases sharp edges and seams on the current model along a mouse drag, then smooths the mesh when
 * the drag ends. A press snaps to the nearest on-screen vertex and pushes undo. Each drag traces
 * vertices from the previous vertex to the cursor and clears the edges between them. The field
 * prev_v links these steps: it stays null when no vertex snapped, so a drag retries the press and
 * a release does nothing.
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

public class EraseTool extends Tool {
  EraseTool(JaliceTeddy j) {
    super(j);
    cursor=Cursors.eraserCursor;
  }

  Model model;
  Vertex prev_v;

  public void paint(Graphics g) {
    // do labeling
    if (DrawTool.PAINT_LABEL) {
	g.setColor(Color.red);
	Font font=new Font("Serif", Font.PLAIN, 50);
	g.setFont(font);
	g.drawString("Erasing", 20,50);
    }
  }

  public void mousePressed(MouseEvent e) {
      Point p=e.getPoint();
      start_erasing(p);
  }

  public void mouseDragged(MouseEvent e) {
      Point p=e.getPoint();
      if (prev_v==null)
	  start_erasing(p);
      else
	  erasing(p);
  }
  public void mouseReleased(MouseEvent e) {
      finish_erasing();
  }
  public void view_changed() {
  }

  // operation

  void start_erasing(Point p) {
      // Reset first, so a missing model or failed snap leaves the stroke unstarted.
      prev_v=null;
      model=jaliceTeddy.get_model();
      if (model==null) return;

      Pull.update_onscreen_snap_targets(model);
      SnapTarget st=Pull.find_closest_snap_target(p, null);
      if (st==null) return;
      prev_v=st.vertex;

      // Undo is pushed once per stroke, and only after a vertex snapped.
      jaliceTeddy.pushUndo();
  }
  void finish_erasing() {
      // Nothing is smoothed unless a vertex snapped and the undo was pushed.
      if (model==null || prev_v==null) return;
      if (jaliceTeddy.USE_EDGE_MVC) {
	  for (int i=0; i<jaliceTeddy.NUM_MVC_ITERS; i++)
	      LaplacianSmoothing5.smooth(model.polyhedron);
      } else {
	  for (int i=0; i<8; i++)
	      LaplacianSmoothing4.smooth(model.polyhedron);
      }
      if (jaliceTeddy.USE_WILLMORE) {
	  WillmoreQuad2.set_recompute_energy(true);
	  WillmoreQuad2.smooth_nonlinearRHS_precompute_addareaterm(model.polyhedron);
      }
      model.polyhedron.patches=null;
      model.update();
  }
  void erasing(Point p) {
      // trace from the previous position to the current position and erase edges along the path.
      ArrayList path=CurveTrace.pick_vertices_along_the_path(p, prev_v, null, model.get_camera());

      // Neighbouring path vertices that share no edge are skipped.
      for (int i=0; i<path.size()-1; i++) {
	  Vertex v0=(Vertex)path.get(i);
	  Vertex v1=(Vertex)path.get(i+1);
	  Edge e=v0.get_common_edge(v1);
	  if (e!=null)
	      erase_edge(e);
      }
      // The next drag traces from here, so successive events join into one continuous path.
      prev_v=(Vertex)path.get(path.size()-1);

      ControlCurve.update_appearance_of_curve_visuals();
      Pull.update_onscreen_snap_targets(model);
  }

  void erase_edge(Edge e) {
      e.sharp=false;
      e.seam=null;

      // An endpoint is released only when none of its edges is still on a seam, so vertices shared
      // with other seams stay fixed.
      if (no_remaining_seam(e.start)) 
	  e.start.fixed=false;
      if (no_remaining_seam(e.end)) 
	  e.end.fixed=false;
  }

  /**
   * A vertex with no edges counts as having no seam.
   */
  static boolean no_remaining_seam(Vertex v) {
      for (int i=0; i<v.edges.size(); i++) {
	  Edge e=(Edge)v.edges.get(i);
	  if (e.on_seam())
	      return false;
      }
      return true;
  }
}
