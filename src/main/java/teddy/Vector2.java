/*
 * Plane vector arithmetic for points and directions, which Vertex2D extends with stroke flags;
 * coordinates are doubles, so screen Points are converted on the way in.
 */
package teddy;

import java.awt.Point;
import java.io.Serializable;

/** A 2D vector. normalize_self changes this vector; the statics return new values. */
public class Vector2 implements Serializable {
	public double x, y;

	public Vector2(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/** The vector from from to to. */
	public Vector2(Vector2 from, Vector2 to) {
		this(to.x - from.x, to.y - from.y);
	}

	public double length() {
		return Math.sqrt(x * x + y * y);
	}

	/**
	 * A zero vector stays zero instead of being divided by zero.
	 */
	public void normalize_self() {
		double l = length();
		if (l > 0) {
			x /= l;
			y /= l;
		}
	}

	public static double cos(Vector2 a, Vector2 b) {
		return dot_product(a, b) / (a.length() * b.length());
	}

	public static double dot_product(Vector2 a, Vector2 b) {
		return a.x * b.x + a.y * b.y;
	}

	/**
	 * The z of the 3D cross product: (1,0) with (0,1) gives 1, the reverse order gives -1.
	 */
	public static double cross_product(Vector2 a, Vector2 b) {
		return a.x * b.y - a.y * b.x;
	}

	public static Vector2 add(Vector2 a, Vector2 b) {
		return new Vector2(a.x + b.x, a.y + b.y);
	}

	public static Vector2 multiply(Vector2 a, double s) {
		return new Vector2(a.x * s, a.y * s);
	}

	public static double distance(Point a, Point b) {
		return a.distance(b);
	}
}
