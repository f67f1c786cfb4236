/*
 * A 3D line through a base vertex with a unit direction, used to find the foot of a point on the
 * line and the point's distance from it.
 */
package teddy;

class Line {
	public Vertex base;

	public Vector3 direction;

	Line() {
		base = new Vertex();
		direction = new Vector3();
	}

	Line(Vertex _base, Vector3 _direction) {
		base = _base;
		direction = _direction;
		direction.normalize();
	}

	public Vertex get_foot(Vertex v) {
		double t = v.add(base.reverse()).dot_product(direction);
		return (base.shift(direction.multiple(t)));
	}

	public double distance(Vertex v) {
		return Vector3.cross_product(direction, new Vector3(base, v)).length();
	}
}
