package edu.cmu.cs.stage3.math;

/**
 * Stand-in for the 3D scene-graph library's vector, which no registry serves. The statics
 * return new vectors; normalize, add(Vector3) and multiply(double) change this one.
 */
public class Vector3 {
	public static final Vector3 X_AXIS = new Vector3(1, 0, 0);
	public static final Vector3 Y_AXIS = new Vector3(0, 1, 0);
	public static final Vector3 Z_AXIS = new Vector3(0, 0, 1);

	public double x, y, z;

	public Vector3() {
	}

	public Vector3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3(Vector3 v) {
		this(v.x, v.y, v.z);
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

	public static Vector3 crossProduct(Vector3 a, Vector3 b) {
		return new Vector3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}

	public static double dotProduct(Vector3 a, Vector3 b) {
		return a.x * b.x + a.y * b.y + a.z * b.z;
	}

	public static Vector3 normalizeV(Vector3 v) {
		Vector3 u = new Vector3(v);
		u.normalize();
		return u;
	}

	public double getLength() {
		return Math.sqrt(x * x + y * y + z * z);
	}

	public void normalize() {
		double l = getLength();
		if (l > 0)
			multiply(1 / l);
	}

	public void add(Vector3 v) {
		x += v.x;
		y += v.y;
		z += v.z;
	}

	public void multiply(double s) {
		x *= s;
		y *= s;
		z *= s;
	}

	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
