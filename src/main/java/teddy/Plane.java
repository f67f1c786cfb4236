package teddy;

/** A plane through base with a unit normal. */
public class Plane {
	public Vertex base;
	public Vector3 normal;

	public Plane(Vertex base, Vector3 normal) {
		this.base = base;
		this.normal = normal.get_normalized();
	}

	/** The plane through three points, with normal (v1-v0) x (v2-v1). */
	public Plane(Vertex v0, Vertex v1, Vertex v2) {
		// Swapping two points flips the normal.
		this(v0, Vector3.cross_product(new Vector3(v0, v1), new Vector3(v1, v2)));
	}

	/** The line where two planes meet. */
	public static Line cross_line(Plane a, Plane b) {
		Vector3 direction = Vector3.cross_product(a.normal, b.normal);
		// The point of the line nearest the origin: a combination of the two normals.
		double da = a.normal.dot_product(a.base), db = b.normal.dot_product(b.base);
		double nn = a.normal.dot_product(b.normal);
		// det is the squared sine of the angle between the unit normals. It is zero for parallel
		// planes, and ca and cb then divide by zero.
		double det = 1 - nn * nn;
		double ca = (da - db * nn) / det, cb = (db - da * nn) / det;
		Vertex point = new Vertex(ca * a.normal.x + cb * b.normal.x, ca * a.normal.y + cb * b.normal.y,
				ca * a.normal.z + cb * b.normal.z);
		return new Line(point, direction);
	}

	/** Where the line meets this plane. */
	public Vertex cross_point(Line l) {
		// Divides by zero when the line is parallel to the plane.
		double t = new Vector3(l.base, base).dot_product(normal) / l.direction.dot_product(normal);
		return Vertex.translate(l.base, Vector3.multiply(l.direction, t));
	}

	/** The orthogonal projection of v on this plane, as a new vertex. */
	public Vertex project(Vertex v) {
		// Signed distance from v to the plane, because normal has unit length.
		double d = new Vector3(base, v).dot_product(normal);
		return Vertex.translate(v, Vector3.multiply(normal, -d));
	}
}
