package teddy;

import java.io.Serializable;

/**
 * A 3D vector. Methods named ..._self, normalize() and multiply(double) change this vector; the
 * statics and the other methods return new vectors.
 */
public class Vector3 implements Serializable {
	public double x, y, z;

	public Vector3() {
	}

	public Vector3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** The vector from from to to. */
	public Vector3(Vector3 from, Vector3 to) {
		this(to.x - from.x, to.y - from.y, to.z - from.z);
	}

	public Vector3(Vector3 v) {
		this(v.x, v.y, v.z);
	}

	public double length() {
		return Math.sqrt(x * x + y * y + z * z);
	}

	public void add_self(Vector3 v) {
		x += v.x;
		y += v.y;
		z += v.z;
	}

	public void multiple_self(double s) {
		x *= s;
		y *= s;
		z *= s;
	}

	public void normalize_self() {
		double l = length();
		// A zero vector stays as it is.
		if (l > 0)
			multiple_self(1 / l);
	}

	public Vector3 normalize() {
		// Changes this vector, unlike get_normalized(), which works on a copy.
		normalize_self();
		return this;
	}

	/**
	 * Changes this vector; multiple() returns a new one.
	 */
	public Vector3 multiply(double s) {
		multiple_self(s);
		return this;
	}

	public Vector3 multiple(double s) {
		return multiply(this, s);
	}

	public Vector3 get_normalized() {
		return new Vector3(this).normalize();
	}

	public double dot_product(Vector3 v) {
		return dot_product(this, v);
	}

	public Vector3 cross_product(Vector3 v) {
		return cross_product(this, v);
	}

	/** |a x b| / (|a| |b|), the sine of the angle between the two. */
	public double sin(Vector3 v) {
		// NaN when either vector has zero length.
		return cross_product(v).length() / (length() * v.length());
	}

	/** The unsigned angle to v, in radians. */
	public double get_relative_angle(Vector3 v) {
		// atan2 gives [0, pi] and stays accurate near 0 and pi, where acos of a cosine does not.
		return Math.atan2(cross_product(v).length(), dot_product(v));
	}

	public boolean parallel(Vector3 v) {
		// The tolerance scales with both lengths; a zero vector counts as parallel to any vector.
		return cross_product(v).length() <= 1e-10 * length() * v.length();
	}

	public static Vector3 add(Vector3 a, Vector3 b) {
		return new Vector3(a.x + b.x, a.y + b.y, a.z + b.z);
	}

	public static Vector3 subtract(Vector3 a, Vector3 b) {
		return new Vector3(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	public static Vector3 multiply(Vector3 a, double s) {
		return new Vector3(a.x * s, a.y * s, a.z * s);
	}

	public static double dot_product(Vector3 a, Vector3 b) {
		return a.x * b.x + a.y * b.y + a.z * b.z;
	}

	public static Vector3 cross_product(Vector3 a, Vector3 b) {
		return new Vector3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}

	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
