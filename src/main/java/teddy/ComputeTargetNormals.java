package teddy;

import java.util.ArrayList;

import taucs.Taucs;

/**
 * A smooth field of unit normals: per component, the least-squares solution of L N = 0 with the
 * fixed vertices held to their prescribed normal (or their own normal where none is given).
 */
public class ComputeTargetNormals {
	static final double CONSTRAINT_WEIGHT = 100;

	/** The target normals, indexed by vertex index. */
	public static Vector3[] compute_target_normals(Polyhedron h) {
		// Matrix columns are taken from each vertex's index, so the indices are set before any row
		// is filled.
		h.set_indices();
		int n = h.vertices.size();
		ArrayList fixed = new ArrayList();
		for (int i = 0; i < n; i++)
			if (h.vertices(i).fixed)
				fixed.add(h.vertices(i));
		// There is one smoothing row per vertex, then one constraint row per fixed vertex, over n
		// columns.
		int A = Taucs.CreateMatrix(n + fixed.size(), n);
		for (int i = 0; i < n; i++) {
			ArrayList vs = h.vertices(i).get_surrounding_vertices();
			// Each row says a vertex's normal equals the mean of its neighbours' normals.
			Taucs.SetMatrixEntry(A, i, i, 1);
			for (int j = 0; j < vs.size(); j++)
				Taucs.SetMatrixEntry(A, i, ((Vertex) vs.get(j)).index, -1.0 / vs.size());
		}
		double[][] B = new double[3][n + fixed.size()];
		for (int k = 0; k < fixed.size(); k++) {
			Vertex v = (Vertex) fixed.get(k);
			Vector3 target = v.prescribed_normal != null ? v.prescribed_normal : v.normal;
			// The weight scales both sides, so a target x of 0.6 becomes 100·N = 60, and this row
			// outweighs the smoothing rows.
			Taucs.SetMatrixEntry(A, n + k, v.index, CONSTRAINT_WEIGHT);
			B[0][n + k] = target.x * CONSTRAINT_WEIGHT;
			B[1][n + k] = target.y * CONSTRAINT_WEIGHT;
			B[2][n + k] = target.z * CONSTRAINT_WEIGHT;
		}
		// The matrix is factored once and reused for all three coordinate solves.
		Taucs.FactorATA(A);
		double[][] N = new double[3][n];
		for (int c = 0; c < 3; c++)
			Taucs.SolveATA(A, B[c], N[c]);
		Taucs.ReleaseMatrix(A);
		Vector3[] normals = new Vector3[n];
		// Least squares does not keep unit length, so each result is normalized.
		for (int i = 0; i < n; i++)
			normals[i] = new Vector3(N[0][i], N[1][i], N[2][i]).normalize();
		return normals;
	}
}
