/*
 * Smooths the mesh by least squares: n rows of the Laplacian (squared when use_L2 is set) ask
 * every vertex for a zero Laplacian, one extra row per fixed vertex asks that vertex to stay put,
 * and the normal equations are factored once and then solved for x, y and z in turn.
 */
package teddy;

import taucs.Taucs;

/**
 * Least-squares Laplacian smoothing: the free vertices take the positions that make the
 * Laplacian (with use_L2, the squared Laplacian) smallest, the fixed vertices held in place.
 */
public class LaplacianSmoothing {
	public static boolean use_L2 = false;
	static final double CONSTRAINT_WEIGHT = 10000;

	public static void smooth(Polyhedron h) {
		h.set_indices();
		int n = h.vertices.size();
		double[][] L = LaplacianSmoothing4.compute_laplacian_matrix(h);
		if (use_L2)
			L = LaplacianSmoothing4.multiply(L, L);
		int n_fixed = 0;
		for (int i = 0; i < n; i++)
			if (h.vertices(i).fixed)
				n_fixed++;
		int A = Taucs.CreateMatrix(n + n_fixed, n);
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				if (L[i][j] != 0)
					Taucs.SetMatrixEntry(A, i, j, L[i][j]);
		double[][] B = new double[3][n + n_fixed];
		for (int i = 0, k = n; i < n; i++) {
			Vertex v = h.vertices(i);
			if (!v.fixed)
				continue;
			// Row k pins vertex i; the weight 10000 on both sides makes this row outweigh the
			// Laplacian rows.
			Taucs.SetMatrixEntry(A, k, i, CONSTRAINT_WEIGHT);
			B[0][k] = v.x * CONSTRAINT_WEIGHT;
			B[1][k] = v.y * CONSTRAINT_WEIGHT;
			B[2][k++] = v.z * CONSTRAINT_WEIGHT;
		}
		Taucs.FactorATA(A);
		double[][] x = new double[3][n];
		for (int c = 0; c < 3; c++)
			Taucs.SolveATA(A, B[c], x[c]);
		Taucs.ReleaseMatrix(A);
		for (int i = 0; i < n; i++)
			if (!h.vertices(i).fixed)
				h.vertices(i).warp(x[0][i], x[1][i], x[2][i]);
		// Positions changed, so patches is cleared to be built again.
		h.patches = null;
		h.set_parameters();
	}
}
