package edu.cmu.cs.stage3.math;

/** Stand-in for the 3D scene-graph library's 3x3 matrix: rows hold a frame's x, y and z axes. */
public class Matrix33 {
	final double[][] m = new double[3][3];

	public Matrix33(Vector3 row0, Vector3 row1, Vector3 row2) {
		Vector3[] rows = { row0, row1, row2 };
		for (int i = 0; i < 3; i++)
			m[i] = new double[] { rows[i].x, rows[i].y, rows[i].z };
	}

	/** A new vector holding row i. */
	public Vector3 getRow(int i) {
		return new Vector3(m[i][0], m[i][1], m[i][2]);
	}
}
