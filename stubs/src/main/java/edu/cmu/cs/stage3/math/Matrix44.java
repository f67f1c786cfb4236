package edu.cmu.cs.stage3.math;

import Jama.Matrix;

/**
 * Stand-in for the 3D scene-graph library's 4x4 matrix, which no registry serves. A pose is
 * [[R, 0], [t, 1]]: rows 0-2 are the frame's axes, row 3 its origin, and a point p maps to
 * [p 1] M.
 */
public class Matrix44 {
	public static final Matrix44 IDENTITY = new Matrix44();

	final double[][] m = new double[4][4];

	public Matrix44() {
		for (int i = 0; i < 4; i++)
			m[i][i] = 1;
	}

	public Matrix44(Matrix44 a) {
		for (int i = 0; i < 4; i++)
			m[i] = a.m[i].clone();
	}

	/** The pose with the given axes as rows and origin t. */
	public Matrix44(Vector3 x, Vector3 y, Vector3 z, Vector3 t) {
		Vector3[] rows = { x, y, z, t };
		for (int i = 0; i < 4; i++)
			m[i] = new double[] { rows[i].x, rows[i].y, rows[i].z, i == 3 ? 1 : 0 };
	}

	public double getItem(int row, int col) {
		return m[row][col];
	}

	public void setItem(int row, int col, double v) {
		m[row][col] = v;
	}

	public Vector3 getRow(int i) {
		return new Vector3(m[i][0], m[i][1], m[i][2]);
	}

	/** a then b: [p 1] a b. */
	public static Matrix44 multiply(Matrix44 a, Matrix44 b) {
		Matrix44 c = new Matrix44();
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++) {
				double s = 0;
				for (int k = 0; k < 4; k++)
					s += a.m[i][k] * b.m[k][j];
				c.m[i][j] = s;
			}
		return c;
	}

	public static Matrix44 invert(Matrix44 a) {
		Matrix44 c = new Matrix44();
		double[][] inverse = new Matrix(a.m).inverse().getArray();
		for (int i = 0; i < 4; i++)
			c.m[i] = inverse[i];
		return c;
	}

	/** The point p carried by this pose. */
	public Vector3 transformPoint(Vector3 p) {
		return new Vector3(p.x * m[0][0] + p.y * m[1][0] + p.z * m[2][0] + m[3][0],
				p.x * m[0][1] + p.y * m[1][1] + p.z * m[2][1] + m[3][1],
				p.x * m[0][2] + p.y * m[1][2] + p.z * m[2][2] + m[3][2]);
	}

	/** The direction d turned by this pose. */
	public Vector3 transformDirection(Vector3 d) {
		return new Vector3(d.x * m[0][0] + d.y * m[1][0] + d.z * m[2][0],
				d.x * m[0][1] + d.y * m[1][1] + d.z * m[2][1],
				d.x * m[0][2] + d.y * m[1][2] + d.z * m[2][2]);
	}
}
