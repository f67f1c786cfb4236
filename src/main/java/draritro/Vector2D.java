package draritro;

public class Vector2D {
	public double x, y;

	public Vector2D(Vertex2D from, Vertex2D to) {
		x=to.x-from.x;
		y=to.y-from.y;
	}

	public static double cross_product(Vector2D a, Vector2D b) {
		return a.x*b.y-a.y*b.x;
	}

	/** The unsigned angle between a and b, in [0, PI]. */
	public static double get_angle_PI(Vector2D a, Vector2D b) {
		// atan2 of the cross and dot products is the signed angle, and abs drops the turning
		// direction.
		return Math.abs(Math.atan2(cross_product(a, b), a.x*b.x+a.y*b.y));
	}
}
