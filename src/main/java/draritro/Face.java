package draritro;

/**
 * A triangle of three edges in cyclic order. A new face records itself on its edges: as the
 * left face of an edge that the cycle walks from start to end, else as the right face.
 */
public class Face {
	public Edge[] edges;
	public int index;
	public boolean disposed=false;
	public double weight=1;

	public Face(Edge e0, Edge e1, Edge e2) {
		edges=new Edge[] {e0, e1, e2};
		for (int i=0; i<3; i++) {
			Edge e=edges[i];
			if (edges[(i+1)%3].contains(e.end))
				e.left_face=this;
			else
				e.right_face=this;
		}
	}

	/** Vertex i is the one shared by edges i-1 and i. */
	public Vertex get_vertex(int i) {
		return edges[(i+2)%3].get_common_vertex(edges[i]);
	}

	public boolean contains(Edge e) {
		return e!=null&&(edges[0]==e||edges[1]==e||edges[2]==e);
	}

	public Edge get_opposite_edge(Vertex v) {
		for (int i=0; i<3; i++)
			if (!edges[i].contains(v))
				return edges[i];
		return null;
	}

	public Vertex get_opposite_vertex(Edge e) {
		for (int i=0; i<3; i++) {
			Vertex v=get_vertex(i);
			if (!e.contains(v))
				return v;
		}
		return null;
	}

	public Edge get_shared_edge(Face f) {
		for (int i=0; i<3; i++)
			if (f.contains(edges[i]))
				return edges[i];
		return null;
	}

	/** Whether p lies inside the triangle or on its border. */
	public boolean contains(Vertex2D p) {
		double s0=side(get_vertex(0), get_vertex(1), p);
		double s1=side(get_vertex(1), get_vertex(2), p);
		double s2=side(get_vertex(2), get_vertex(0), p);
		return (s0>=0&&s1>=0&&s2>=0)||(s0<=0&&s1<=0&&s2<=0);
	}

	private static double side(Vertex2D a, Vertex2D b, Vertex2D p) {
		return (b.x-a.x)*(p.y-a.y)-(b.y-a.y)*(p.x-a.x);
	}

	public Vertex2D get_center() {
		Vertex2D c=new Vertex2D();
		for (int i=0; i<3; i++)
			c.add(get_vertex(i));
		c.multiply(1.0/3);
		return c;
	}
}
