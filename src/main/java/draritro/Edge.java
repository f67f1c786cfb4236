package draritro;

/**
 * An edge between two mesh vertices. A new edge joins both vertices' edge lists. The left face
 * is the one whose edge cycle runs from start to end.
 */
public class Edge {
	public Vertex start, end;
	public Face left_face, right_face;
	public int index;
	public boolean disposed=false;

	public Edge(Vertex start, Vertex end) {
		this.start=start;
		this.end=end;
		start.edges.add(this);
		end.edges.add(this);
	}

	public boolean contains(Vertex v) {
		return start==v||end==v;
	}

	/**
	 * Any vertex other than start gives start, even one that is not on this edge.
	 */
	public Vertex get_opposite_vertex(Vertex v) {
		return v==start ? end : start;
	}

	/**
	 * Start is tried first, so two edges joining the same pair give start. Null when no endpoint
	 * is shared.
	 */
	public Vertex get_common_vertex(Edge e) {
		if (e.contains(start))
			return start;
		if (e.contains(end))
			return end;
		return null;
	}

	public void remove_face(Face f) {
		if (left_face==f)
			left_face=null;
		if (right_face==f)
			right_face=null;
	}

	/**
	 * True only when exactly one side has a face. An edge with no faces is not a boundary edge.
	 */
	public boolean on_boundary() {
		return (left_face==null)!=(right_face==null);
	}

	public Face get_remaining_face() {
		return left_face!=null ? left_face : right_face;
	}

	public Face get_boundary_face() {
		return get_remaining_face();
	}

	public static Face get_common_face(Edge a, Edge b) {
		if (a.left_face!=null&&(a.left_face==b.left_face||a.left_face==b.right_face))
			return a.left_face;
		if (a.right_face!=null&&(a.right_face==b.left_face||a.right_face==b.right_face))
			return a.right_face;
		return null;
	}

	/** A new vertex at the middle of this edge, not yet joined to anything. */
	public Vertex mid_vertex() {
		return new Vertex(Vertex2D.mid_point(start, end));
	}
}
