/*
 * Carries a stroke point as a double vector with an index and two flags, and converts between it
 * and integer AWT Points; the statics build new points and measure distances without changing
 * their arguments.
 */
package teddy;

import java.awt.Point;

/** A point on the screen or in a plane, with the flags a stroke's points carry. */
public class Vertex2D extends Vector2 {
	public int index;
	public boolean fixed = false;
	public boolean corner = false;

	public Vertex2D(double x, double y) {
		super(x, y);
	}

	public Vertex2D(Point p) {
		super(p.x, p.y);
	}

	public Vertex2D(Vector2 v) {
		super(v.x, v.y);
	}

	/**
	 * Rounds each coordinate to the nearest pixel: (2.5, -2.5) becomes (3, -2), as Math.round
	 * rounds halves upward.
	 */
	public Point point() {
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public void add_self(Vector2 v) {
		x += v.x;
		y += v.y;
	}

	public static double distance(Vector2 a, Vector2 b) {
		return new Vector2(a, b).length();
	}

	public static double distance(Vector2 a, Point p) {
		return distance(a, new Vector2(p.x, p.y));
	}

	/** a + (b - a) t */
	public static Vertex2D interpolate(Vector2 a, Vector2 b, double t) {
		return new Vertex2D(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
	}

	public static Vertex2D interporate(Vector2 a, Vector2 b, double t) {
		return interpolate(a, b, t);
	}

	public static Vertex2D mid_point(Vector2 a, Vector2 b) {
		return interpolate(a, b, 0.5);
	}
}
