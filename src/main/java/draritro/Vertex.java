/*
 * A mesh vertex extending a 2D point, carrying its incident edges, an index, a fixed flag and
 * texture coordinates. Adjacency queries all start from the edges list: neighbours come from each
 * edge's opposite end, faces from each edge's left and right faces, and the surrounding ring from
 * the edge opposite this vertex in each face.
 */
package draritro;

import java.util.ArrayList;

public class Vertex extends Vertex2D{
	
	
	public ArrayList edges = new ArrayList(); 
	
	
	
	
	public int index;
	
	boolean fixed = false;
	
	public float[] textureCoords = new float[2]; 
	
	public Vertex() {
		super();
	}
	public Vertex(double x, double y) {
		super(x,y);
	}
	
	
	
	public Vertex(Vertex2D v) {
		super(v.x,v.y);
	}
	public Vertex(Vertex v) {
		super(v.x,v.y);
	}

	public String toString() {
		// Casting to int truncates toward zero to two decimals, so 1.239 prints as 1.23 and -1.239
		// as -1.23.
		return   "(" + (int)(100*this.x)/100.0+ ", " + (int)(100*this.y)/100.0
			 + ")";
	}
	
	// The copy shares the edge list and texture coordinates with this vertex.
	public Vertex get_duplicated() {
		Vertex new_vertex = new Vertex(this);
		new_vertex.index = this.index;
		new_vertex.fixed =  this.fixed;
		new_vertex.textureCoords = this.textureCoords;
		new_vertex.edges = this.edges;
		return new_vertex;		
	}
	
	public ArrayList get_surrounding_edges() {
		ArrayList surrounding_edges = new ArrayList(); 
		ArrayList faces = this.get_faces();
		
		for(int i = 0; i < faces.size(); i++) {
			Face face = (Face) faces.get(i);
			surrounding_edges.add(face.get_opposite_edge(this));
		}
		return surrounding_edges;
	}
	
	public ArrayList get_surrounding_vertices() {
		ArrayList vertices = new ArrayList();
		for(int i=0;i<this.edges.size();i++) {
			Edge edge = (Edge)this.edges.get(i);
			vertices.add(edge.get_opposite_vertex(this));
		}
		return vertices;
	}
	
	// Walks around this vertex face by face, starting from its first edge.
	public ArrayList get_surrounding_vertices_clockwise() {
		ArrayList vertices = new ArrayList();
		// Needs at least one edge, and a face on the chosen side at every step of the walk.
		Edge first_edge = (Edge)this.edges.get(0);
		Vertex v;
		Face face;
		Edge edge = first_edge;
		
		do {
			// Taking the right face when leaving from start and the left face when arriving at end
			// keeps the walk turning one way.
			if(edge.start == this) {
				v = edge.end;
				face = edge.right_face;
			}
			else {
				v = edge.start;
				face = edge.left_face;
			}
			vertices.add(v);
			
			edge = face.get_opposite_edge(v);
		}while(edge != first_edge);
		return vertices;
	}
	
	public void remove_edge(Edge edge) {
		this.edges.remove(edge);		
	}
	
	public Edge get_common_edge(Vertex v) {
		for(int i = 0; i < this.edges.size();i++) {
			Edge edge = (Edge) this.edges.get(i);
			// Returns the first matching edge in list order, or null when none touches v.
			if(edge.contains(v)) return edge;
		}
		return null;
	}
	
	
	
	public static Edge get_common_edge(Vertex v0, Vertex v1) {
		return v0.get_common_edge(v1);		
	}
	
	public ArrayList get_faces() {
		ArrayList faces = new ArrayList();
		
		for(int i=0; i<this.edges.size(); i++) {
			Edge edge = (Edge)this.edges.get(i);

			if(edge.left_face!=null) {
				// Each face usually borders two of this vertex's edges, so the check stops it
				// being listed twice.
				if (!faces.contains(edge.left_face))	
					faces.add(edge.left_face);
			}
			if(edge.right_face!=null) {
				if (!faces.contains(edge.right_face))	
					faces.add(edge.right_face);
			}
			
		}
		return faces;
	}



	public void move_relative(Vector2D vec) {
		this.x += vec.x;
		this.y += vec.y;
	}
	

}
