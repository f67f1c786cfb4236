package teddy;

import java.util.HashMap;
import java.util.Iterator;

import taucs.Taucs;

/**
 * The "edge constrained" fairing: as LaplacianSmoothing4, but the curvature is constrained only
 * at the curve (fixed) vertices, where the curves' own bend sets it; the rest of the surface gets
 * the smoothest curvature field between them. The position solve is LaplacianSmoothing4's.
 */
public class LaplacianSmoothing5 {
	/** The curve curvature is divided by the curve's edge length to this power: 0, 1 or 2. */
	public static int CURVATURE_RELATIVE_TO_EDGE_LENGTH = 0;

	/**
	 * Maps each patch mesh to the Taucs handle of its factored curvature matrix. Only
	 * clear_precomputed_matrices releases these handles.
	 */
	static HashMap precomputed_matrix_for_curvatures = new HashMap();

	public static void smooth(Polyhedron h) {
		if (h.patches == null) {
			h.patches = Patch.init_patches(h);
		}
		// The cached L and curvature matrices are only valid for the vertex count they were built
		// with. Both caches are cleared before the count is updated, so no stale handle survives a
		// change.
		if (LaplacianSmoothing4.prev_polyhedron_vertex_count != h.vertices.size()) {
			LaplacianSmoothing4.clear_precomputed_matrices();
			clear_precomputed_matrices();
			LaplacianSmoothing4.prev_polyhedron_vertex_count = h.vertices.size();
		}
		for (int i = 0; i < h.patches.size(); i++) {
			Patch patch = (Patch) h.patches.get(i);
			smooth_main(patch.mesh);
			patch.update_parent_vertex_positions();
		}
		h.set_parameters();
	}

	static void smooth_main(Polyhedron h) {
		h.set_indices();
		h.set_normals();
		double[][] L = LaplacianSmoothing4.get_precomputed_L(h);
		if (L == null) {
			L = LaplacianSmoothing4.compute_laplacian_matrix(h);
			LaplacianSmoothing4.set_precomputed_L(h, L);
		}
		LaplacianSmoothing4.precompute_face_area_and_normals(h);
		double[] curve_curvatures = ComputeCurveCurvatures.compute_curve_curvatures(h);

		int n = h.vertices.size();
		// This weight is far weaker than the position solve's 10000. A smaller weight lets the fit
		// stray further from the curve values for the sake of smoothness.
		final double CONSTRAINT_WEIGHT = 0.1;
		// The factored matrix depends only on L and on which vertices are fixed. Only B changes
		// between calls, so the factorisation is reused.
		Integer A = (Integer) precomputed_matrix_for_curvatures.get(h);
		int n_fixed = 0;
		for (int i = 0; i < n; i++)
			if (h.vertices(i).fixed)
				n_fixed++;
		if (A == null) {
			A = Taucs.CreateMatrix(n + n_fixed, n);
			for (int i = 0; i < n; i++)
				for (int j = 0; j < n; j++)
					if (L[i][j] != 0)
						Taucs.SetMatrixEntry(A, i, j, L[i][j]);
			// One constraint row per fixed vertex, taken in index order. The B loop below must
			// walk the vertices in the same order so that row k matches.
			for (int i = 0, k = n; i < n; i++)
				if (h.vertices(i).fixed)
					Taucs.SetMatrixEntry(A, k++, i, CONSTRAINT_WEIGHT);
			Taucs.FactorATA(A);
			precomputed_matrix_for_curvatures.put(h, A);
		}
		double[] B = new double[n + n_fixed];
		for (int i = 0, k = n; i < n; i++)
			if (h.vertices(i).fixed)
				B[k++] = Math.max(curve_curvatures[i], 0) * CONSTRAINT_WEIGHT;
		double[] curvatures = new double[n];
		Taucs.SolveATA(A, B, curvatures);

		Vector3[] target_laplacians = new Vector3[n];
		for (int i = 0; i < n; i++) {
			Vertex v = h.vertices(i);
			// The solved curvature is clamped as well, so each target Laplacian points along the
			// normal or is zero.
			double c = Math.max(curvatures[i], 0);
			for (int k = 0; k < CURVATURE_RELATIVE_TO_EDGE_LENGTH; k++)
				c *= LaplacianSmoothing4.average_edge_length(v);
			// This only sets what is shown; the solve below uses c either way.
			v.curvature = ui.JaliceTeddy.show_target_curvature ? c : LaplacianSmoothing4.get_curvature(v);
			// vertex_normals is filled by precompute_face_area_and_normals above, which must run
			// first.
			target_laplacians[i] = Vector3.multiply(LaplacianSmoothing4.vertex_normals[i], c);
		}
		LaplacianSmoothing4.move_vertices_to_satisfy_the_laplacians(h, L, target_laplacians);
	}

	public static void clear_precomputed_matrices() {
		for (Iterator it = precomputed_matrix_for_curvatures.values().iterator(); it.hasNext();)
			Taucs.ReleaseMatrix((Integer) it.next());
		precomputed_matrix_for_curvatures.clear();
	}

	/**
	 * The cotangent Laplacian, n x n by vertex index: L[i][j] = (cot a + cot b)/2 over the two
	 * angles facing edge ij (held at 0 or above), L[i][i] = -(sum of row i). It is symmetric and
	 * negative semidefinite, and L x is the gradient of the surface area.
	 */
	public static double[][] compute_laplacian_matrix(Polyhedron h) {
		// Rows and columns are vertex indices, so the indices must be current before
		// edge.start.index is read.
		h.set_indices();
		int n = h.vertices.size();
		double[][] L = new double[n][n];
		for (int i = 0; i < h.edges.size(); i++) {
			Edge edge = h.edges(i);
			double w = 0;
			Face[] faces = { edge.left_polygon, edge.right_polygon };
			for (int k = 0; k < 2; k++) {
				if (faces[k] == null)
					continue;
				Vertex o = faces[k].get_opposite_vertex(edge);
				Vector3 a = new Vector3(o, edge.start), b = new Vector3(o, edge.end);
				// dot/|cross| is the cotangent of the angle at o. A 45-degree angle adds 0.5 and a
				// right angle adds 0. A boundary edge gets only one term.
				w += 0.5 * a.dot_product(b) / a.cross_product(b).length();
			}
			// Obtuse opposite angles can make w negative; clamping keeps every off-diagonal entry
			// 0 or above.
			w = Math.max(w, 0);
			int s = edge.start.index, e = edge.end.index;
			L[s][e] += w;
			L[e][s] += w;
			// The diagonal takes minus the off-diagonal sum, so every row sums to zero.
			L[s][s] -= w;
			L[e][e] -= w;
		}
		return L;
	}
}
