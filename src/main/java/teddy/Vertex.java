package teddy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

/**
 * A mesh vertex. A new Edge adds itself to both of its vertices' edge lists. Equality is identity:
 * vertices are hash keys. index is the position in the owning Polyhedron's list.
 */
public class Vertex extends Vector3 {
	public LinkedList edges = new LinkedList();
	public int index;
	/** On a curve: a positional constraint that fairing never moves. */
	public boolean fixed = false;
	public Vector3 normal = new Vector3(0, 0, 1);
	public double curvature;
	public Vector3 prescribed_normal;
	public double[] weight_vector;
	/**
	 * Not serialized; null after reading back.
	 */
	public transient Vertex child;

	public Vertex() {
	}

	public Vertex(double x, double y, double z) {
		super(x, y, z);
	}

	/** A new vertex at v's position, joined to nothing. */
	public Vertex(Vertex v) {
		super(v);
	}

	public void warp(Vector3 p) {
		x = p.x;
		y = p.y;
		z = p.z;
	}

	public void warp(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public boolean is_fixed() {
		return fixed;
	}

	public Vector3 copyVector3() {
		return new Vector3(this);
	}

	public Edge get_common_edge(Vertex v) {
		for (int i = 0; i < edges.size(); i++) {
			Edge edge = (Edge) edges.get(i);
			// The first edge of this vertex that contains v, or null.
			if (edge.contain(v))
				return edge;
		}
		return null;
	}

	public Edge get_shared_edge(Vertex v) {
		return get_common_edge(v);
	}

	public LinkedList get_surrounding_vertices() {
		LinkedList vertices = new LinkedList();
		for (int i = 0; i < edges.size(); i++)
			vertices.add(((Edge) edges.get(i)).get_the_other_vertex(this));
		return vertices;
	}

	public ArrayList polygons() {
		ArrayList faces = new ArrayList();
		for (int i = 0; i < edges.size(); i++) {
			Edge edge = (Edge) edges.get(i);
			// Each face is listed once, though it meets this vertex through two of its edges.
			if (edge.left_polygon != null && !faces.contains(edge.left_polygon))
				faces.add(edge.left_polygon);
			if (edge.right_polygon != null && !faces.contains(edge.right_polygon))
				faces.add(edge.right_polygon);
		}
		return faces;
	}

	/** The edges around this vertex face by face from first, until first again or an open side. */
	public Vector get_edges_clockwise(Edge first) {
		Vector result = new Vector();
		Edge edge = first;
		do {
			result.add(edge);
			// The side taken depends on the edge's direction, so every step turns the same way
			// round this vertex; started at a border, it may cover only part of the ring.
			Face face = edge.start == this ? edge.right_polygon : edge.left_polygon;
			if (face == null)
				break;
			Edge next = null;
			for (int i = 0; i < face.n_edges; i++)
				if (face.edges[i] != edge && face.edges[i].contain(this))
					next = face.edges[i];
			edge = next;
		} while (edge != null && edge != first);
		return result;
	}

	public void remove_edge(Edge edge) {
		edges.remove(edge);
	}

	/**
	 * The normal seen from face f: the area-weighted mean of the normals of the faces around this
	 * vertex that f reaches without crossing a sharp edge.
	 */
	public Vector3 get_sharp_normal(Face f) {
		HashSet reached = new HashSet();
		ArrayList stack = new ArrayList();
		stack.add(f);
		// reached holds each face once, so no face's normal is added twice.
		reached.add(f);
		Vector3 sum = new Vector3();
		while (!stack.isEmpty()) {
			Face face = (Face) stack.remove(stack.size() - 1);
			sum.add_self(Vector3.multiply(face.normal, face.area()));
			for (int i = 0; i < face.n_edges; i++) {
				Edge edge = face.edges[i];
				// Sharp edges bound the region; edges not through this vertex lead away from it.
				if (edge.sharp || !edge.contain(this))
					continue;
				Face other = edge.get_another_polygon(face);
				if (other != null && reached.add(other))
					stack.add(other);
			}
		}
		// If the sum is zero, a zero vector comes back.
		return sum.normalize();
	}

	public boolean same_position(Vertex v) {
		// The tolerance is absolute, the same at any model scale.
		return distance(this, v) < 1e-9;
	}

	/**
	 * Returns a new Vector3, not a Vertex.
	 */
	public Vector3 add(Vector3 v) {
		return Vector3.add(this, v);
	}

	public Vertex reverse() {
		return new Vertex(-x, -y, -z);
	}

	public Vertex shift(Vector3 d) {
		return translate(this, d);
	}

	public static double distance(Vertex a, Vertex b) {
		return new Vector3(a, b).length();
	}

	public static Vertex mid_point(Vertex a, Vertex b) {
		return interporate(a, b, 0.5);
	}

	/** a + (b - a) t */
	public static Vertex interporate(Vertex a, Vertex b, double t) {
		return new Vertex(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
	}

	public static Vertex translate(Vertex v, Vector3 d) {
		return new Vertex(v.x + d.x, v.y + d.y, v.z + d.z);
	}
}
