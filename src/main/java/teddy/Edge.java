package teddy;

import java.io.Serializable;

/**
 * A mesh edge. A new edge adds itself to both vertices' edge lists. The left polygon is the face
 * whose edge cycle walks this edge from start to end. seam names the curve the edge lies on;
 * sharp marks a crease.
 */
public class Edge implements Serializable {
	public Vertex start, end;
	public Face left_polygon, right_polygon;
	public boolean sharp = false;
	public Seam seam;
	public int index;
	public Vertex mid_vertex;
	public transient Edge child;

	/**
	 * This lets copy build an edge without adding it to the old vertices' edge lists.
	 */
	private Edge() {
	}

	/**
	 * Every edge made this way stays in both vertices' edge lists, even if it is dropped later.
	 */
	public Edge(Vertex start, Vertex end) {
		this.start = start;
		this.end = end;
		start.edges.add(this);
		end.edges.add(this);
	}

	public Vertex start() {
		return start;
	}

	public Face left_polygon() {
		return left_polygon;
	}

	public Face right_polygon() {
		return right_polygon;
	}

	public void set_left_polygon(Face f) {
		left_polygon = f;
	}

	public void set_right_polygon(Face f) {
		right_polygon = f;
	}

	public boolean contain(Vertex v) {
		return start == v || end == v;
	}

	public boolean connected(Edge e) {
		return get_common_vertex(e) != null;
	}

	public Vertex get_common_vertex(Edge e) {
		if (e.contain(start))
			return start;
		if (e.contain(end))
			return end;
		return null;
	}

	public Vertex get_the_other_vertex(Vertex v) {
		// Any v other than start, even one not on the edge, gives start.
		return v == start ? end : start;
	}

	public Face get_another_polygon(Face f) {
		// An f that is neither polygon gives left_polygon.
		return f == left_polygon ? right_polygon : left_polygon;
	}

	public double length() {
		return Vertex.distance(start, end);
	}

	public Vector3 vector3() {
		return new Vector3(start, end);
	}

	/** The point of the segment nearest to v. */
	public Vertex project_as_a_segment(Vertex v) {
		Vector3 d = vector3();
		double l2 = Vector3.dot_product(d, d);
		// t is clamped to [0, 1], and a zero-length edge gives start. For start (0,0,0), end
		// (2,0,0) and v (3,1,0), t = 1.5 is clamped to 1, giving end.
		double t = l2 == 0 ? 0 : Vector3.dot_product(new Vector3(start, v), d) / l2;
		return Vertex.interporate(start, end, Math.max(0, Math.min(1, t)));
	}

	public boolean on_seam() {
		return seam != null;
	}

	/** A new vertex at the middle of this edge, kept as mid_vertex for subdivision. */
	public Vertex get_mid_vertex() {
		// Each call makes a new vertex and replaces mid_vertex.
		mid_vertex = mid_vertex();
		return mid_vertex;
	}

	public Vertex mid_vertex() {
		return Vertex.mid_point(start, end);
	}

	/** A copy with the same ends, flags and index, joined to nothing; renew_network moves it onto the copies. */
	public Edge copy() {
		Edge edge = new Edge();
		edge.start = start;
		edge.end = end;
		edge.left_polygon = left_polygon;
		edge.right_polygon = right_polygon;
		edge.sharp = sharp;
		edge.seam = seam;
		edge.index = index;
		// child lets the copies' renew_network find this copy. The copy still points at the old
		// vertices and faces until then.
		child = edge;
		return edge;
	}

	public void renew_network() {
		// Every end vertex needs its child set, and so does each non-null face.
		start = start.child;
		end = end.child;
		left_polygon = left_polygon == null ? null : left_polygon.child;
		right_polygon = right_polygon == null ? null : right_polygon.child;
	}
}
