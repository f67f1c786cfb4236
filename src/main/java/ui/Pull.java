/*
 * Lets the user drag a point on a control curve drawn over the mesh, deforming the curve and then
 * the surface. update_onscreen_snap_targets collects the front-facing curve points with their
 * screen positions, grab_snap_target picks one under the cursor, and start_pulling, pulling and
 * finish_pulling then run as one drag. Each drag method hands off to PullMesh or PullMesh2 when
 * their flag is set, and otherwise edits the grabbed surface path itself. All state is static and
 * shared, so update_onscreen_snap_targets must set model and camera before a drag, and the drag
 * methods must run in start, pulling, finish order.
 */
package ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;

import teddy.CameraInterface;
import teddy.Edge;
import teddy.Face;
import teddy.LaplacianCurveEdit;
import teddy.LaplacianCurveEdit2;
import teddy.LaplacianCurveEdit3;
import teddy.LaplacianSmoothing4;
import teddy.LaplacianSmoothing5;
import teddy.Patch;
import teddy.SurfacePath;
import teddy.Vector3;
import teddy.Vertex;
import teddy.Vertex2D;

public class Pull {
	
	public static boolean USE_PRIMO = false;
	 
	static boolean USE_PULL_NET = false;
	static boolean USE_PULL_NET2 = true;
	static boolean USE_CURVE_EDIT2 = false;
	static boolean USE_CURVE_EDIT3 = false;
	static ArrayList snap_targets = new ArrayList();
	
	static Model model;
	static CameraInterface camera;
	static SnapTarget grabbed_snap_target;
	static ControlCurve grabbed_curve;
	
	
	/**
	 * Only points whose edge, polygon or parent vertex faces the camera become targets. Screen
	 * positions are computed once here, so the list must be rebuilt whenever the camera or the
	 * curves move. A null model only clears the list and leaves model and camera unchanged.
	 */
	static void update_onscreen_snap_targets(Model _model){
		if (_model == null){
			snap_targets.clear();
			return;
		}
		model = _model;
		camera = model.get_camera();
		
		snap_targets = new ArrayList();
		for (int i=0; i<model.curves.size(); i++){
			ControlCurve curve = (ControlCurve) model.curves.get(i);
			
			for (int j=0; j<curve.surfacePath.size(); j++){
				if (curve.surfacePath.onEdge(j)){
					if (front_facing(curve.surfacePath.getEdge(j)))
						snap_targets.add(new SnapTarget(curve, j, curve.surfacePath.getVertex(j),
								camera.local_coords_to_screen_coords(curve.surfacePath.getVertex(j))));
				} else if (curve.surfacePath.onPolygon(j)){
					if (front_facing(curve.surfacePath.getPolygon(j)))
						snap_targets.add(new SnapTarget(curve, j, curve.surfacePath.getVertex(j),
								camera.local_coords_to_screen_coords(curve.surfacePath.getVertex(j))));
				} else if (curve.surfacePath.onVertex(j)){
					if (front_facing(curve.surfacePath.getParentVertex(j)))
						snap_targets.add(new SnapTarget(curve, j, curve.surfacePath.getVertex(j),
								camera.local_coords_to_screen_coords(curve.surfacePath.getVertex(j))));
				}
			}
		}
		
	}
	
	/**
	 * A vertex counts as visible when any adjacent polygon faces the camera, so a vertex with no
	 * polygons never does.
	 */
	static boolean front_facing(Vertex vertex){
		ArrayList faces = vertex.polygons();
		for (int i=0; i<faces.size(); i++){
			Face face = (Face) faces.get(i);
			if (front_facing(face))
				return true;
		}
		return false;
	}
	
	static boolean front_facing(Edge edge){
		if (edge.left_polygon != null && front_facing(edge.left_polygon))
			return true;
		if (edge.right_polygon != null && front_facing(edge.right_polygon))
			return true;
		return false;
	}
	
	
	static boolean front_facing(Face face){
		return camera.front_facing(face.get_vertex(0), face.normal);
	}
	
	
	static void paint_snap_targets(Graphics g){
		g.setColor(Color.red);
		for (int i=0; i<snap_targets.size(); i++){
			SnapTarget target = (SnapTarget) snap_targets.get(i);
			g.fillOval((int)target.p.x - 5, (int)target.p.y -5, 10, 10);
		}
	}
	
	/**
	 * Takes the first target in list order within 10 pixels, not the nearest one, and keeps it in
	 * grabbed_snap_target for start_pulling.
	 */
	static boolean grab_snap_target(Point p){
		grabbed_snap_target = null;
		for (int i=0; i<snap_targets.size(); i++){
			SnapTarget target = (SnapTarget) snap_targets.get(i);
			if (Vertex2D.distance(target.p, p) < 10){
				grabbed_snap_target = target;
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * start_v is the pointer's start position in local coordinates, index is the grabbed path
	 * point, and index0..index1 is the current edit scope; on loop paths these bounds are not
	 * wrapped and can fall outside the path's index range.
	 */
	static Vertex start_v;
	static int index; 
	static int index0, index1;
	/**
	 * Snapshot taken at drag start, because warp moves the path vertices in place; pulled
	 * positions and scope lengths are measured on these copies.
	 */
	static Vertex[] original_positions;

	
	static LaplacianCurveEdit curveEdit;
	static LaplacianCurveEdit2 curveEdit2;
	static LaplacianCurveEdit3 curveEdit3;

	
	static boolean start_pulling(Point p){
		if (USE_PULL_NET)
			return PullMesh.start_pulling(p);
		else if (USE_PULL_NET2)
			return PullMesh2.start_pulling(p);
		
		if (grabbed_snap_target == null)
			return false;
		
		grabbed_curve = grabbed_snap_target.curve;		
		original_positions = new Vertex[grabbed_curve.surfacePath.size()];
		
		for (int i=0; i<grabbed_curve.surfacePath.size(); i++){
			Vertex v = grabbed_curve.surfacePath.getVertex(i);
			original_positions[i] = new Vertex(v.x, v.y, v.z);
		}
		
		// compute original curve length
		original_curve_length = 0;
		// Util.mod wraps the sum, so it includes the segment from the last point back to the
		// first; adjust_scope reads this length only for loop paths.
		for (int i=0; i<original_positions.length; i++){
			original_curve_length +=
				Vertex.distance(original_positions[i], original_positions[Util.mod(i+1, original_positions.length)]);
		}
		
		
		index = grabbed_snap_target.index;
		index1 = index0 = index;
		start_v = camera.screen_coords_to_local_coords(new Vertex2D(p));
		
		// Setting -1 lets the first adjust_scope call accept any pull length, even zero, so the
		// first pulling call sets a scope.
		max_pull_length = -1;
		return true;
	}

	static void pulling(Point p){
		if (USE_PULL_NET){
			PullMesh.pulling(p);
			return;
		} else if (USE_PULL_NET2){
			PullMesh2.pulling(p);
			return;
		}
		
		
		Vertex v = camera.screen_coords_to_local_coords(new Vertex2D(p));
		Vector3 vec = new Vector3(start_v, v);
		boolean scope_adjusted = adjust_scope(Vertex.distance(start_v, v)); 
		
		// While the scope spans two steps or fewer, only the grabbed point moves; a wider scope
		// uses the Laplacian curve edit.
		if (Math.abs(index0 - index1) <= 2){
			// PHASE I
			Vertex target_position = Vertex.translate(original_positions[index], vec);
			grabbed_curve.surfacePath.getVertex(index).warp(target_position);
		} else {			
			// A grown scope resets every point to the snapshot before recompiling, so the new
			// editor starts from the undeformed curve rather than one already bent. The first
			// frame with a wide scope always lands here, because the bounds change only when
			// adjust_scope returns true; so update below always has a compiled editor.
			if (scope_adjusted){
				for (int i=0; i<grabbed_curve.surfacePath.size(); i++)
					grabbed_curve.surfacePath.getVertex(i).warp(original_positions[i]);
				
				if (USE_CURVE_EDIT2){
					curveEdit2 = new LaplacianCurveEdit2();
					curveEdit2.compile(grabbed_curve.surfacePath, index0, index, index1);
				} else if (USE_CURVE_EDIT3){
					curveEdit3 = new LaplacianCurveEdit3();
					curveEdit3.compile(grabbed_curve.surfacePath, index0, index, index1);
				} else {					
					curveEdit = new LaplacianCurveEdit();
					curveEdit.compile(grabbed_curve.surfacePath, index0, index, index1);
				}
			}
			
			// PHASE II
			Vertex target_position = Vertex.translate(original_positions[index], vec);
			grabbed_curve.surfacePath.getVertex(index).warp(target_position);
			
			if (USE_CURVE_EDIT2)
				curveEdit2.update();
			else if (USE_CURVE_EDIT3)
				curveEdit3.update();
			else
				curveEdit.update();		
		}
		
		update_geomtery();
		
	}
	
	static void finish_pulling(){
		if (USE_PULL_NET){
			PullMesh.finish_pulling();
			return;
		} else if (USE_PULL_NET2){
			PullMesh2.finish_pulling();
			return;
		}
		
		// A grabbed end point is merged into the mesh through MergeTerminal, which is followed by
		// clearing patches, smoothing and a full model.update; interior points get only the
		// lighter refresh.
		if (index == 0 || index == grabbed_curve.surfacePath.size() - 1){
			MergeTerminal.merge(grabbed_curve.surfacePath.getVertex(index),
					grabbed_curve.surfacePath, model.polyhedron, snap_targets,
					model.get_camera()); 
			model.polyhedron.patches = null;
			
			if (JaliceTeddy.USE_EDGE_MVC)
				for (int i=0; i<JaliceTeddy.NUM_MVC_ITERS; i++)
					LaplacianSmoothing5.smooth(model.polyhedron);
			else
				LaplacianSmoothing4.smooth(model.polyhedron);
			
			model.update();
		} else {
			update_geomtery();
		}
		
		update_onscreen_snap_targets(model);
		
	}
	
	/**
	 * Patch vertices are moved first, then the whole polyhedron is smoothed, and the flag asks
	 * model.update to refresh only control curve positions.
	 */
	static void update_geomtery(){
		
		if (model.polyhedron.patches != null)
			for (int i=0; i<model.polyhedron.patches.size(); i++){
				Patch patch = (Patch) model.polyhedron.patches.get(i);
				patch.update_patch_vertex_positions();
			}
		
		// smooth local geometry so that it is less messy
		if (JaliceTeddy.USE_EDGE_MVC)
			for (int i=0; i<JaliceTeddy.NUM_MVC_ITERS; i++)
				LaplacianSmoothing5.smooth(model.polyhedron);
		else
			LaplacianSmoothing4.smooth(model.polyhedron);
		
		model.updateControlCurves_position_only = true;
		model.update();
	}
	
	
	/**
	 * Scope reach along the curve is SCOPE_SCALE times the pointer's pull distance, so a pull of
	 * 1.5 reaches 3.0 each way.
	 */
	public static double SCOPE_SCALE = 2.0;
	static double max_pull_length;
	static double original_curve_length;

	/**
	 * The scope only grows during a drag: any reach no longer than the largest so far returns
	 * false. On a loop of length 20 the reach is capped at 9, so the two sides together stay under
	 * the loop's length. Returns true only when a bound moves, which tells pulling to recompile.
	 */
	static boolean adjust_scope(double pull_length){
		
		pull_length *= SCOPE_SCALE;
		
		// Don't let the scope overlap -- a unique propertiy of loop curve!
		if (grabbed_curve.surfacePath.loop && pull_length >= 0.9 * original_curve_length / 2){
			pull_length = 0.9 * original_curve_length / 2;
		}
				
		if (pull_length <= max_pull_length)
			return false;
		max_pull_length = pull_length;
		
		
		int new_index0 = adjust_scope_sub(pull_length, -1);
		int new_index1 = adjust_scope_sub(pull_length, +1);
		
		if (new_index0 == index0 && new_index1 == index1)
			return false;
				
		index0 = new_index0;
		index1 = new_index1;
		return true;
	}
	
	/**
	 * Walks from index in direction step, summing snapshot segment lengths, and returns the last
	 * point whose running total stays within pull_length. With unit spacing, index 5 and
	 * pull_length 2.5, step -1 sums 1, 2, then 3 at index 2 and returns 3; step +1 returns 7. Open
	 * paths stop at 0 or the last index.
	 */
	static int adjust_scope_sub(double pull_length, int step){
		double total = 0;
		int i = index;
		Vertex prev_v = original_positions[i];
		i +=step;
		// loop curves wrap around; open curves stop at either end
		while (grabbed_curve.surfacePath.loop || (i >= 0 && i <= original_positions.length - 1)){
			Vertex v = original_positions[Util.mod(i, original_positions.length)];
			total += Vertex.distance(prev_v, v);
			if (total > pull_length){
				return i - step;
			}
			i += step;
			prev_v = v;
		}
		return i - step;
	}
	
	/**
	 * Returns the nearest visible target within 20 pixels of p, or null. A null target_vertices
	 * admits every target; otherwise only targets whose vertex is in that list count.
	 */
	static SnapTarget find_closest_snap_target(Point p, ArrayList target_vertices){
		SnapTarget closest = null;
		double min = 20;
		for (int i=0; i<snap_targets.size(); i++){
			SnapTarget snaptarget = (SnapTarget) snap_targets.get(i);
			if (target_vertices == null || target_vertices.contains(snaptarget.vertex)){
				double d = Vertex2D.distance(snaptarget.p, p);
				if (d < min && not_occluded(snaptarget)){
					min = d;
					closest = snaptarget;
				}
			}
		}
		return closest;
	}

	/**
	 * The front-facing polygon picked at the target's reprojected screen point must contain the
	 * target's vertex; an empty pick also counts as visible.
	 */
	static boolean not_occluded(SnapTarget snaptarget){
		CameraInterface camera = model.get_camera();
		Vertex2D q = camera.local_coords_to_screen_coords(snaptarget.vertex);
		Face picked_face = SurfacePath.pick_front_facing_polygon(q, camera, model.polyhedron);
		if (picked_face == null || picked_face.contains(snaptarget.vertex))
			return true;
		return false;
	}
	
}
