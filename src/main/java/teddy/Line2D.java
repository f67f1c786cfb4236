/*
 * A 2D line stored as a base point and a direction; two lines are intersected by inverting a 2×2
 * system.
 */
package teddy;

class Line2D {

	Vertex2D base;

	Vector2 direction;

	Line2D(Vertex2D _base, Vector2 _direction) {
		base = _base;
		direction = _direction;
	}

	public static Vertex2D cross_point(Line2D v, Line2D u) {
		Vector2 v0 = v.base;
		Vector2 v1 = v.direction;
		Vector2 u0 = u.base;
		Vector2 u1 = u.direction;

		double a = v1.x;
		double b = -u1.x;
		double c = v1.y;
		double d = -u1.y;
		double e = u0.x - v0.x;
		double f = u0.y - v0.y;

		// fill the inverse matrix
		double det = a * d - b * c;
		// Parallel directions give a zero determinant, so there is no single crossing point and
		// null is returned.
		if (det == 0)
			return null;
		
		double _a = d / det;
		double _b = -b / det;
		double _c = -c / det;
		double _d = a / det;
		double t = _a * e + _b * f;
		double s = _c * e + _d * f;

		double x = v0.x + v1.x * t;
		double y = v0.y + v1.y * t;

		return new Vertex2D(x, y);
	}

}
