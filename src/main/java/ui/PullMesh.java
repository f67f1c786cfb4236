/*
 * Pulls a grabbed curve point while spreading the deformation along the mesh's seam edges instead
 * of along one surface path. adjust_scope rebuilds a selection by walking seam edges outward from
 * the grabbed vertex up to a length budget, fixing the outer ends and collecting edge triplets.
 * pulling compiles a LaplacianCurveEditMesh on that selection and updates it as the pointer moves.
 * grabbed_snap_target, grabbed_curve, index, model and camera are shared with Pull, while fields
 * and methods declared here with the same names hide Pull's.
 */
package ui;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import teddy.Edge;
import teddy.LaplacianCurveEditMesh;
import teddy.LaplacianSmoothing4;
import teddy.LaplacianSmoothing5;
import teddy.Patch;
import teddy.Vector3;
import teddy.Vertex;
import teddy.Vertex2D;

public class PullMesh extends Pull{
	static Vertex start_v;
	static Vertex grabbed_vertex;

	
	static LaplacianCurveEditMesh curveEdit;
	
	/**
	 * Holds only the grabbed vertex at first and is refilled with every selected vertex on each
	 * recompile; adjust_scope moves each key back to its stored position.
	 */
	static Hashtable original_positions;
	
	static ArrayList vertices;
	static ArrayList fixed_vertices;
	static ArrayList edges;
	static ArrayList fixed_edges;
	static ArrayList edge_triplets;
	static ArrayList vertex_triplets;

	
	/**
	 * Resetting max_pull_length to -1 makes the first pulling call build the selection, since the
	 * selection lists are built only in adjust_scope.
	 */
	static boolean start_pulling(Point p){
		if (grabbed_snap_target == null)
			return false;
		
		grabbed_vertex = grabbed_snap_target.vertex;
		grabbed_curve = grabbed_snap_target.curve;		
		index = grabbed_snap_target.index;
		original_positions = new Hashtable();
		original_positions.put(grabbed_vertex, new Vertex(grabbed_vertex));
		
		start_v = camera.screen_coords_to_local_coords(new Vertex2D(p));
		
		max_pull_length = -1;
		return true;
	}

	static void pulling(Point p){		
		Vertex current_v = camera.screen_coords_to_local_coords(new Vertex2D(p));
		Vector3 vec = new Vector3(start_v, current_v);
		boolean scope_adjusted = adjust_scope(vec.length());
		// The grabbed vertex is in both lists and the ends of each branch are fixed. So a
		// selection with no free vertex, such as a single reached neighbour, gives zero or less
		// here, and only the grabbed vertex moves.
		if (vertices.size() - fixed_vertices.size() <= 0){
			// PHASE I
			Vertex target_position = Vertex.translate((Vertex)original_positions.get(grabbed_vertex), vec);
			grabbed_vertex.warp(target_position);
		} else {			
			// adjust_scope has just restored the stored positions, so these snapshots are the
			// undeformed shape the new editor is compiled on.
			if (scope_adjusted){
				original_positions = new Hashtable();
				for (int i=0; i<vertices.size(); i++){
					Vertex v = (Vertex) vertices.get(i);
					Vertex original_position = new Vertex(v);
					original_positions.put(v, original_position);
				}
				
				curveEdit = new LaplacianCurveEditMesh();
				curveEdit.compile(vertices, fixed_vertices, edges, fixed_edges,
						edge_triplets, vertex_triplets);
			}
			
			// PHASE II
			Vertex target_position = Vertex.translate((Vertex)original_positions.get(grabbed_vertex), vec);
			grabbed_vertex.warp(target_position); 
			
			curveEdit.update();		
		}
		
		update_geomtery();
		
	}
	
	static void finish_pulling(){
		// index and grabbed_curve, Pull's fields, are set by start_pulling to the grabbed point.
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
	
	
	public static double SCOPE_SCALE = 1.5;
	static double max_pull_length;
	static double original_curve_length;

	/**
	 * Unlike Pull's version, this returns true whenever the reach grows. It first restores every
	 * stored vertex, so the new selection is measured on the undeformed mesh.
	 */
	static boolean adjust_scope(double pull_length){
		
		pull_length *= SCOPE_SCALE;
				
		if (pull_length <= max_pull_length)
			return false;
		max_pull_length = pull_length;
		
		{
			Enumeration e = original_positions.keys();
			while(e.hasMoreElements()){
				Vertex v = (Vertex) e.nextElement();
				Vertex original_position = (Vertex) original_positions.get(v);
				v.warp(original_position);
			}
		}
		
		
		// find a mesh selection
		vertices = new ArrayList();
		fixed_vertices = new ArrayList();

		edges = new ArrayList();
		fixed_edges = new ArrayList();

		edge_triplets = new ArrayList();
		vertex_triplets = new ArrayList();
		
		vertices.add(grabbed_vertex);
		fixed_vertices.add(grabbed_vertex);
		
		// The array is indexed by vertex.index, so every polyhedron vertex needs an index below
		// the vertex count.
		visited = new boolean[model.polyhedron.vertices.size()];
		visited[grabbed_vertex.index] = true;
		propagate(null, grabbed_vertex, pull_length);
		
		
		// collect triplets
		for (int i=0; i<edges.size(); i++){
			Edge edge = (Edge) edges.get(i);
			Edge prev_edge = get_adjacent_seam_edge(edge.start, edge);
			Edge next_edge = get_adjacent_seam_edge(edge.end, edge);
			if (prev_edge != null && next_edge != null){
				Edge[] edge_triplet = {prev_edge, edge, next_edge};
				edge_triplets.add(edge_triplet);
			}
		}
		
		return true;
	}
	
	/**
	 * Returns the first match in v's edge order, so at a junction of three or more same-seam edges
	 * only one neighbour is used.
	 */
	static Edge get_adjacent_seam_edge(Vertex v, Edge edge){
		for (int i=0; i<v.edges.size(); i++){
			Edge edge2 = (Edge) v.edges.get(i);
			if (edge2 != edge && edge2.seam == edge.seam && edges.contains(edge2))
				return edge2;
		}
		return null;
	}
	
	static boolean[] visited;
	/**
	 * Depth-first walk along seam edges that follows an edge only when its length is strictly
	 * below the remaining budget. A vertex that extends nowhere is terminal, and it, its incoming
	 * edge and the vertex before it are fixed. With budget 3 along unit edges g-a-b-c, c is not
	 * reached and b is terminal, so a, b and edge a-b are fixed.
	 */
	static void propagate(Edge prev_edge, Vertex v, double remaining_length){
		boolean is_terminal = true;
		for (int i=0; i<v.edges.size(); i++){
			Edge edge = (Edge) v.edges.get(i);

			// propagate along seam	
			if (!edge.on_seam())
				continue;
			if (remaining_length - edge.length() <= 0)
				continue; 
			
			Vertex next_v = edge.get_the_other_vertex(v);
			if (visited[next_v.index])
				continue;
			
			visited[next_v.index] = true;
			edges.add(edge);
			
			vertices.add(next_v);
			propagate(edge, next_v, remaining_length - edge.length());
			is_terminal = false;
		}
		
		if (is_terminal){
			fixed_vertices.add(v);
			if (prev_edge != null){
				fixed_edges.add(prev_edge);
				Vertex prev_v = prev_edge.get_the_other_vertex(v);
				if (!fixed_vertices.contains(prev_v))
					fixed_vertices.add(prev_v);
			}
		}
	}
	
	
}
