/*
 * Keeps a triangle mesh as three lists of vertices, edges and faces, and edits it in place. A
 * point in the plane picks a face that contains it, the nearest edge, or the nearest face center,
 * and the mesh is then split at that face or has that edge flipped. Removal cascades downward: a
 * removed face detaches from its edges, an edge left with no faces is removed, and a vertex left
 * with no edges is dropped. After each split or flip, set_parameters renumbers every element so
 * its index again equals its position in its list.
 */
package draritro;

import java.util.ArrayList;

public class Mesh {
	/**
	 * Raw lists holding Vertex, Edge and Face objects; the same-named accessors below cast an
	 * element at a position back to its type.
	 */
	public ArrayList vertices=new ArrayList(), edges=new ArrayList(), faces=new ArrayList();
	
	public Vertex vertices(int i) { return (Vertex)vertices.get(i); }
	public Edge edges(int i) { return (Edge)edges.get(i); }
	public Face faces(int i) { return (Face)faces.get(i); }
	
	/**
	 * The index is set to the list size after the append, which is one past the element's position
	 * (the first vertex gets 1); set_indices renumbers from 0.
	 */
	public void add(Vertex v) {
		vertices.add(v);
		v.index=vertices.size();
	}

	public void add(Edge e) {
		edges.add(e);
		e.index=edges.size();
	}
	
	public void add(Face f) {
		faces.add(f);
		f.index=faces.size();
	}
	
	public void remove(Vertex v) {
		vertices.remove(v);
	}
	
	public void remove(Edge e) {
		edges.remove(e);
		e.disposed=true;
		// Each endpoint is detached and then checked; a vertex whose edge list is now empty is
		// removed from the mesh.
		e.start.remove_edge(e);
		if (e.start.edges.size()==0)
			remove(e.start);
		e.end.remove_edge(e);
		if (e.end.edges.size()==0)
			remove(e.end);
	}
	
	public void remove(Face f) {
		faces.remove(f);
		f.disposed=true;
		// Each edge loses its link to this face; an edge with neither a left nor a right face is
		// then removed, which can in turn drop its endpoints.
		for (int i=0; i<f.edges.length; i++) {
			Edge e=f.edges[i];
			e.remove_face(f);
			if (e.left_face==null&&e.right_face==null)
				remove(e);
		}
	}

	public void set_parameters() {
		set_indices();
	}
	
	public void set_indices() {
		for (int i=0; i<vertices.size(); i++) {
			Vertex v=(Vertex)vertices.get(i);
			v.index=i;
		}
		for (int i=0; i<edges.size(); i++) {
			Edge e=(Edge)edges.get(i);
			e.index=i;
		}
		for (int i=0; i<faces.size(); i++) {
			Face f=(Face)faces.get(i);
			f.index=i;
		}
	}
	
	/**
	 * Reports only and changes nothing; it prints one line for each edge that lacks a face on
	 * either side.
	 */
	public void check_edges() {
		for (int i=0; i<edges.size(); i++) {
			Edge e=(Edge)edges.get(i);
			if (e.left_face==null||e.right_face==null)
				System.out.println("edge does not have two faces");
		}
	}
	
	public void insert_vertex(Vertex2D v) {
		// Only the first face in list order whose contains test passes is split; if no face
		// contains the point, the mesh is unchanged.
		for (int i=0; i<faces.size(); i++) {
			Face f=(Face)faces.get(i);
			if (f.contains(v)) {
				insert_vertex(f);
				return;
			}
		}
	}
	
	/**
	 * Splits a face with three edges into three triangles that meet at the face's center.
	 */
	public void insert_vertex(Face face) {
		Vertex center=new Vertex(face.get_center());
		vertices.add(center);
		Edge edge0=face.edges[0], edge1=face.edges[1], edge2=face.edges[2];
		// Consecutive edges share a corner, so these three calls yield the face's three corners.
		Vertex v01=edge0.get_common_vertex(edge1);
		Vertex v12=edge1.get_common_vertex(edge2);
		Vertex v20=edge2.get_common_vertex(edge0);
		Edge e01=new Edge(center, v01);
		Edge e12=new Edge(center, v12);
		Edge e20=new Edge(center, v20);
		edges.add(e01);
		edges.add(e12);
		edges.add(e20);
		// Each new face pairs one old side with the two spokes that reach its ends; for example,
		// f0 takes edge0 with the spokes to v20 and v01, the corners where edge0 meets edge2 and
		// edge1.
		Face f0=new Face(e20, edge0, e01);
		Face f1=new Face(e01, edge1, e12);
		Face f2=new Face(e12, edge2, e20);
		faces.remove(face);
		faces.add(f0);
		faces.add(f1);
		faces.add(f2);
		set_parameters();
	}
	
	/**
	 * Picks the edge nearest the point by Edge2D distance, with the first edge found winning a
	 * tie.
	 */
	public void swap_edge(Vertex2D v) {
		double min=Double.MAX_VALUE;
		Edge closest=null;
		for (int i=0; i<edges.size(); i++) {
			Edge e=(Edge)edges.get(i);
			Edge2D e2=new Edge2D(e.start, e.end);
			double d=e2.distance(v);
			if (d<min) {
				min=d;
				closest=e;
			}
		}
		swap_edge(closest);
	}
		
	/**
	 * Edges and face centers compete for one minimum, and a candidate replaces the best only when
	 * its distance is strictly smaller, so an edge wins a tie with a face center. For example, an
	 * edge at 0.5 and a center at 0.4 give a split, while an edge at 0.4 and a center at 0.4 give
	 * a flip.
	 */
	public void swap_or_split(Vertex2D v) {
		double min=Double.MAX_VALUE;
		Object closest=null;
		for (int i=0; i<edges.size(); i++) {
			Edge e=(Edge)edges.get(i);
			Edge2D e2=new Edge2D(e.start, e.end);
			double d=e2.distance(v);
			if (d<min) {
				min=d;
				closest=e;
			}
		}
		for (int i=0; i<faces.size(); i++) {
			Face f=(Face)faces.get(i);
			double d=Vertex.distance(f.get_center(), v);
			if (d<min) {
				min=d;
				closest=f;
			}
		}
		if (closest instanceof Edge)
			swap_edge((Edge)closest);
		else
			insert_vertex((Face)closest);
	}
	
	/**
	 * Needs faces on both sides; an edge on the boundary is left as it is. The old faces stay
	 * readable after removal because their references are still held here.
	 */
	public void swap_edge(Edge edge) {
		if (edge.left_face==null || edge.right_face==null)
			return;
		faces.remove(edge.left_face);
		faces.remove(edge.right_face);
		edges.remove(edge);
		// The corners of the two triangles that lie opposite the shared edge become the ends of
		// the flipped edge.
		Vertex left_v=edge.left_face.get_opposite_vertex(edge);
		Vertex right_v=edge.right_face.get_opposite_vertex(edge);
		Edge new_edge=new Edge(left_v, right_v);
		edges.add(new_edge);
		// start_face is bounded by the new edge and the sides that join each opposite vertex to
		// edge.start; end_face uses the sides to edge.end. Together they keep the four outer sides
		// of the quad.
		Face start_face=new Face(new_edge, left_v.get_common_edge(edge.start), right_v.get_common_edge(edge.start));
		Face end_face=new Face(new_edge, right_v.get_common_edge(edge.end), left_v.get_common_edge(edge.end));
		faces.add(start_face);
		faces.add(end_face);
		set_parameters();
	}
	
	/**
	 * Every face that contains the point gets weight 10000 and has its index printed, not only the
	 * first such face.
	 */
	public void set_weight(Vertex2D v) {
		for (int i=0; i<faces.size(); i++) {
			Face f=(Face)faces.get(i);
			if (f.contains(v)) {
				f.weight=10000;
				System.out.println("set weight "+f.index);
			}
		}
	}
}
