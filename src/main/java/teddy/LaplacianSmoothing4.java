/*
 * Smooths each patch of a polyhedron with two least-squares solves. The first solve finds a target
 * curvature for every vertex: the uniform Laplacian of the curvature should be zero, and weighted
 * rows softly hold either the current curvature or the boundary-curve curvature. The second solve
 * gives each vertex a target Laplacian, its normal times its target curvature, and moves the free
 * vertices to match it while heavily weighted rows pin the fixed ones. The Laplacian matrices, the
 * factored solver handles and the target normals are cached per Polyhedron in static maps. The
 * face and vertex normal arrays are static and shared, so precompute_face_area_and_normals must
 * run before any curvature or target Laplacian is read.
 */
package teddy;

import VisualNumerics.math.DoubleLU;
import VisualNumerics.math.DoubleMatrix;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import taucs.Taucs;

import ui.JaliceTeddy;

/** Generate a smooth,fair surface from a polyhedron by modifying every vertices' location
 based on the Lapacian and curvature distribution input the old vertices.
*/
public class LaplacianSmoothing4 {
	/**
	 * When false, no solve runs: compute_target_curvatures returns its buffer unsolved and no
	 * vertex moves.
	 */
	static boolean SOLVE_ATA = true;
	/**
	 * Chooses the normals that target Laplacians use, and after smoothing replaces set_parameters
	 * with ComputeTargetNormals.
	 */
	static boolean USE_TARGET_NORMALS = false;
	
	/**
	 * One solver instance shared by all calls; every matrix it holds is addressed by the int
	 * handle CreateMatrix returns.
	 */
	static private Taucs taucs=new Taucs();

	/**
	 * Each patch mesh is smoothed on its own, then its positions are copied back to the parent
	 * before normals or parameters are recomputed.
	 */
	public static void smooth(Polyhedron h) {
	
		if (h.patches == null) {
			h.patches = Patch.init_patches(h);
		}
		
		// A changed vertex count means the cached matrices no longer fit, so every cache is
		// released for all meshes. The starting value of -1 makes the first call always clear.
		if (prev_polyhedron_vertex_count != h.vertices.size()) {
			clear_precomputed_matrices();
			prev_polyhedron_vertex_count = h.vertices.size();
		}
		
		for (int i = 0; i < h.patches.size(); i++) {
			Patch patch = (Patch) h.patches.get(i);
			smooth_main(patch.mesh);
			patch.update_parent_vertex_positions();
		}
		
		if (USE_TARGET_NORMALS) {
			ComputeTargetNormals.compute_target_normals(h);
		}
		else {
			h.set_parameters();
		}
		
	}
	
	public static int prev_polyhedron_vertex_count = -1;

	/**
	 * set_indices must come first because the matrix columns and the normal arrays are addressed
	 * by v.index. Normals must be computed before target curvatures because get_curvature reads
	 * vertex_normals.
	 */
	public static void smooth_main(Polyhedron h) {
		h.set_indices();
		double[][] L = get_precomputed_L(h);
		if (L == null) {
			L = compute_laplacian_matrix(h);
			set_precomputed_L(h, L);
		}
		precompute_face_area_and_normals(h);
		
		Vector3[] target_normals = get_precomputed_target_normals(h);
		if (USE_TARGET_NORMALS && target_normals == null) {
			target_normals = ComputeTargetNormals.compute_target_normals(h);
			set_precomputed_target_normals(h, target_normals);
		}
		
		if (CONSTRAIN_CURVATURES_AT_BOUNDARY_ONLY) {
			curve_curvatures = ComputeCurveCurvatures.compute_curve_curvatures(h);
		}
		
		double[] target_curvature = compute_target_curvatures(h, L);
		Vector3[] target_laplacian = get_target_laplacians(h, target_curvature, target_normals);
		move_vertices_to_satisfy_the_laplacians(h, L, target_laplacian);
	}
	
	
	/**
	 * Dense uniform Laplacian: row i has 1 on the diagonal and -1/k for each of its k neighbours,
	 * so every row sums to zero. For example, 4 neighbours give -0.25 each. Rows are taken by list
	 * position and columns by index, so the two must agree.
	 */
	static double[][] compute_laplacian_matrix(Polyhedron h) {
		double[][] L = new double[h.vertices.size()][h.vertices.size()];
		
		for (int i = 0; i < h.vertices.size(); i++) {
			Vertex v = (Vertex) h.vertices.get(i);
			ArrayList vs = v.get_surrounding_vertices();
			for (int j = 0; j < vs.size(); j++) {
				Vertex u = (Vertex) vs.get(j);
				L[i][u.index] = -1D / (double) vs.size();
			}
			L[i][v.index] = 1;

		}
		return L;
	}

	/**
	 * Maps a mesh to its dense Laplacian; emptied only by clear_precomputed_matrices.
	 */
	static HashMap precomputed_L = new HashMap();
	
	static double[][] get_precomputed_L(Polyhedron h) {
		double[][] L = (double[][]) precomputed_L.get(h);
		return L;
	}

	static void set_precomputed_L(Polyhedron h, double[][] L) {
		precomputed_L.put(h, L);
	}

	/**
	 * Sums the areas of all faces around v.
	 */
	static double compute_total_area(Vertex v) {
		ArrayList faces = v.polygons();
		double area = 0;
		for (int i = 0; i < faces.size(); i++) {
			area += ((Face) faces.get(i)).area();
		}
		return area;
	}

	/**
	 * Scratch arrays refilled on each smooth_main; indexed by face.index or vertex.index.
	 */
	static double[] areas;
	static Vector3[] face_normals;
	static Vector3[] vertex_normals;
	static double[] curvatures;

	/**
	 * Umbrella vector: v minus the centroid of its neighbours. Neighbours (0,0,0) and (2,0,0) with
	 * v at (1,1,0) give a centroid of (1,0,0) and a Laplacian of (0,1,0).
	 */
	static Vector3 get_laplacian(Vertex v) {
		ArrayList vs = v.get_surrounding_vertices();
		Vector3 c = new Vector3();
		for (int j = 0; j < vs.size(); j++) {
			Vertex u = (Vertex) vs.get(j);
			c.add_self(u);
		}
		c.multiple_self(1D / (double) vs.size());
		return Vector3.subtract(v, c);
	}

	/**
	 * Signed curvature is the umbrella vector projected on the area-weighted vertex normal; it is
	 * positive when v lies on the normal side of its neighbours' centroid.
	 */
	static double get_curvature(Vertex v) {
		Vector3 normal = vertex_normals[v.index];
		Vector3 laplacian = get_laplacian(v);
		average_edge_length(v);
		return Vector3.dot_product(laplacian, normal);
	}

	/**
	 * Mean length of v's edges; a vertex with no edges yields 0/0, which is NaN.
	 */
	static double average_edge_length(Vertex v) {
		double total = 0;
		for (int i = 0; i < v.edges.size(); i++) {
			total += ((Edge) v.edges.get(i)).length();
		}
		return total / v.edges.size();
	}

	/**
	 * Each target Laplacian points along a normal and has the target curvature as its length; a
	 * clamped curvature of 0 asks for a flat neighbourhood.
	 */
	static Vector3[] get_target_laplacians(Polyhedron h, double[] target_curvatures, Vector3[] target_normals) {
		Vector3[] target_laplacians = new Vector3[h.vertices.size()];
		for (int i = 0; i < h.vertices.size(); i++) {
			Vertex v = (Vertex) h.vertices.get(i);
			Vector3 vec = USE_TARGET_NORMALS ? target_normals[v.index]: vertex_normals[v.index];
			average_edge_length(v);
			target_laplacians[i] = Vector3.multiply(vec, target_curvatures[i]);
		}
		return target_laplacians;
	}

	/**
	 * Vertex normals are the area-weighted sum of the adjacent face normals, scaled to unit
	 * length, so larger faces pull the normal more.
	 */
	static void precompute_face_area_and_normals(Polyhedron h) {
		areas = new double[h.faces.size()];
		face_normals = new Vector3[h.faces.size()];
		vertex_normals = new Vector3[h.vertices.size()];

		for (int i = 0; i < h.faces.size(); i++) {
			areas[i] = h.faces(i).area();
			face_normals[i] = h.faces(i).calc_normal();
		}
		for (int i = 0; i < h.vertices.size(); i++) {
			ArrayList faces = h.vertices(i).polygons();
			Vector3 total = new Vector3();
			for (int j = 0; j < faces.size(); j++) {
				Face face = (Face) faces.get(j);
				total.add_self(Vector3.multiply(face_normals[face.index], areas[face.index]));
			}
			vertex_normals[i] = Vector3.multiply(total, 1D / total.length());
		}
	}

	/**
	 * Per-axis solution buffers, grown to twice the vertex count and reused; only the first n
	 * entries matter.
	 */
	static double[] xm;
	static double[] ym;	
	static double[] zm;

	/**
	 * When true, only fixed vertices get curvature rows, with values from the boundary curves.
	 * Otherwise every vertex is held near its current curvature.
	 */
	static boolean CONSTRAIN_CURVATURES_AT_BOUNDARY_ONLY = false;
	static double[] curve_curvatures;

	/**
	 * Builds B with n zero rows, asking for a smooth curvature field, followed by n_fixed weighted
	 * target rows. It then solves and clamps negative results to zero.
	 */
	static double[] compute_target_curvatures(Polyhedron h, double[][] L) {

		int n = h.vertices.size();
		/* vertices whose curvature is constrained: only the fixed ones in boundary-only mode, otherwise all */
		ArrayList fixed = new ArrayList();
		for (int i = 0; i < h.vertices.size(); i++) {
			Vertex v = (Vertex) h.vertices.get(i);
			if (CONSTRAIN_CURVATURES_AT_BOUNDARY_ONLY) {
				if (v.fixed) {
					fixed.add(v);
				}
			}
			else {
				fixed.add(v);
			}
			
		}
		int n_fixed = fixed.size();
		int[] fixed_index = new int[n_fixed];
		for (int i = 0; i < n_fixed; i++) {
			fixed_index[i] = ((Vertex) fixed.get(i)).index;
		}

		// Weak pull toward the targets against the Laplacian weight of 1; border vertices get 0.1
		// × 0.00001 = 1e-6, so their curvature is left almost free.
		final double CONSTRAINT_WEIGHT = 0.1;
		
		double[] laplacian_weights = new double[n];
		double[] constraint_weights = new double[n];
		
		for ( int i = 0 ; i < n ; i++ ) {
			laplacian_weights[i] = 1;
			constraint_weights[i] = CONSTRAINT_WEIGHT;
			
			if (on_border(h.vertices(i) )) {
				constraint_weights[i] =  CONSTRAINT_WEIGHT * 0.00001;
			}
		
		}
		
		// The current curvature is also stored on the vertex for display.
		double[] current_curvature = new double[h.vertices.size()];
		for (int i = 0; i < h.vertices.size(); i++) {
			Vertex v = (Vertex) h.vertices.get(i);
			current_curvature[i] = get_curvature(v);
			v.curvature = current_curvature[i];
		}

		double[] B = new double[n + n_fixed];
		for (int i = 0; i < n; i++) {
			B[i] += 0;
		}
		for (int i = 0; i < n_fixed; i++) {
			if (CONSTRAIN_CURVATURES_AT_BOUNDARY_ONLY) {
				B[n+i] = curve_curvatures[fixed_index[i]]*constraint_weights[fixed_index[i]];
				// Negative boundary-curve curvatures are not used as targets and become 0.
				if ( B[n+i] < 0 ) {
					B[n+i] = 0;
				}
			}
			else {
				// Scaled by 0.98 so each pass eases curvature toward zero; a current value of 0.5
				// with weight 0.1 gives 0.049.
				B[n + i] = current_curvature[fixed_index[i]]*constraint_weights[fixed_index[i]] * 0.98;
			}
		}

		// The factored matrix depends only on L, the fixed set and the weights, so it is reused
		// while cached and only B changes. New fixed flags or border status take effect after
		// clear_precomputed_matrices.
		int A = get_precompute_matrix_for_curvatures( h );
		if ( A == -1 ) {
			A = compute_matrix_for_curvatures(L, n, n_fixed, fixed_index, laplacian_weights, constraint_weights);
			set_precompute_matrix_for_curvatures( h, A );
		}

		// Allocated at twice the vertex count so small growth needs no new array.
		if ( curvatures == null || curvatures.length < h.vertices.size() ) {
			curvatures = new double[h.vertices.size() * 2];
		}

		if ( SOLVE_ATA ) {
			taucs.SolveATA(A, B, curvatures);
		}
		for (int i = 0; i < h.vertices.size(); i++ ) {
			if ( curvatures[i] < 0 ) {
				curvatures[i] = 0;
			}
			// With the display flag set, the vertex shows its target curvature instead of its
			// current one.
			if ( JaliceTeddy.show_target_curvature ) {
				h.vertices(i).curvature = curvatures[i];
			}

		}
		return curvatures;
	}

	/**
	 * Row i weights each neighbour by inverse edge length over the total. Edges of length 1 and 2
	 * give weights 1 and 0.5, a total of 1.5, and entries -0.667 and -0.333.
	 */
	static int compute_matrix_for_curvatures_with_weights(Polyhedron h, int n, int n_fixed, int[] fixed_index,
			double[] laplacian_weights, double[] constraint_weights) {
		int A = taucs.CreateMatrix(n + n_fixed, n);
		for (int i = 0; i < h.vertices.size(); i++) {
			Vertex v = (Vertex) h.vertices.get(i);
			double[] w = new double[v.edges.size()];
			double total = 0;
			for (int j = 0; j < v.edges.size(); j++) {
				w[j] = 1D / ((Edge) v.edges.get(j)).length();
				total += w[j];
			}
			taucs.SetMatrixEntry(A, i, i, 1 * laplacian_weights[i]);
			for (int j = 0; j < v.edges.size(); j++) {
				Vertex u = ((Edge) v.edges.get(j)).get_the_other_vertex(v);
				taucs.SetMatrixEntry(A, i, u.index, -w[j] / total * laplacian_weights[i]);
			}
		}
		for (int i = 0; i < n_fixed; i++) {
			taucs.SetMatrixEntry(A, n + i, fixed_index[i], constraint_weights[fixed_index[i]]);
		}
		taucs.FactorATA(A);
		return A;
	}

	/**
	 * Copies the weighted dense L into the solver handle, skipping entries of magnitude at most
	 * 1e-6. Row n+i holds the constraint weight in the fixed vertex's column. FactorATA runs once
	 * so that later SolveATA calls reuse it.
	 */
	static int compute_matrix_for_curvatures(double[][] L, int n, int n_fixed, int[] fixed_index, double[] laplacian_weights, double[] constraint_weights) {
		int A = taucs.CreateMatrix(n + n_fixed, n);
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				if (Math.abs(L[i][j] * laplacian_weights[i]) > 0.000001) {
					taucs.SetMatrixEntry(A, i, j, L[i][j] * laplacian_weights[i]);
				}
			}
		}
		for (int i = 0; i < n_fixed; i++) {			
			taucs.SetMatrixEntry(A, n + i, fixed_index[i], constraint_weights[fixed_index[i]]);
		}
		taucs.FactorATA(A);
		return A;
	}

	/**
	 * Holds Integer solver handles per mesh; the getter returns -1 when none is cached.
	 */
	static HashMap precompute_matrix_for_curvatures = new HashMap();
	
	static int get_precompute_matrix_for_curvatures(Polyhedron h) {
		Integer integer = (Integer) precompute_matrix_for_curvatures.get(h);
		if (integer == null)
			return -1;
		else
			return integer.intValue();
	}

	static void set_precompute_matrix_for_curvatures(Polyhedron h, int A) {
		precompute_matrix_for_curvatures.put(h, new Integer(A));
	}

	static HashMap precomputed_target_normals = new HashMap();
	
	static Vector3[] get_precomputed_target_normals(Polyhedron h) {
		return (Vector3[]) precomputed_target_normals.get(h);
	}

	static void set_precomputed_target_normals(Polyhedron h, Vector3[] target_normals) {
		precomputed_target_normals.put(h, target_normals);
	}

	/**
	 * Releases every solver handle before clearing the maps, so no handle is left without a map
	 * entry.
	 */
	public static void clear_precomputed_matrices() {
		System.out.println("clear precomputed_matrices");
		precomputed_L.clear();

		Iterator it = precompute_matrix_for_curvatures.values().iterator();
		
		while (it.hasNext()) {
			int id = ((Integer) it.next()).intValue();
			taucs.ReleaseMatrix(id);
		}
		precompute_matrix_for_curvatures.clear();
		
		it = precompute_matrix_for_positions.values().iterator();
		while (it.hasNext()) {
			int id = ((Integer) it.next()).intValue();
			taucs.ReleaseMatrix(id);
		}
		precompute_matrix_for_positions.clear();
		
		precomputed_target_normals.clear();

	}

	/**
	 * A vertex counts as border if any edge is sharp, if any edge lacks a face on one side, or if
	 * it is a tip.
	 */
	static boolean on_border(Vertex v) {
		for (int i = 0; i < v.edges.size(); i++) {
			Edge edge = (Edge) v.edges.get(i);
			if ( edge.sharp ) {
				return true;
			}
			
			if (edge.left_polygon == null || edge.right_polygon == null ) {
				return true;
			}
		}
		
		if ( on_tip(v) ) {
			return true;
		}
		
		return false;
	}

	/**
	 * A tip has exactly two seam neighbours that form an acute angle (dot > 0), and their summed
	 * direction points against v's normal. Neighbour directions (1,0,0) and (0,1,0) give a dot of
	 * 0, so that vertex is not a tip.
	 */
	static boolean on_tip(Vertex v) {
		ArrayList vs = new ArrayList();
		for ( int i=0 ; i<v.edges.size() ; i++ ) {
			Edge edge = (Edge)v.edges.get(i);
			if ( edge.on_seam() ) {
				vs.add(edge.get_the_other_vertex(v));
			}
		}
		
		if ( vs.size() != 2 ) {
			return false;
		}
		Vector3 vec0 = new Vector3(v, (Vertex)vs.get(0));
		Vector3 vec1 = new Vector3(v, (Vertex)vs.get(1));
		if ( Vector3.dot_product(vec0,vec1) > 0 && Vector3.dot_product(v.normal, Vector3.add(vec0, vec1)) < 0 ) {
			return true;
		}
		 
		return false;
		
	}

	/**
	 * Solves for positions whose Laplacians match the targets, while the fixed rows hold current
	 * coordinates. All three axes reuse one factorization.
	 */
	static void move_vertices_to_satisfy_the_laplacians(Polyhedron h, double[][] L, Vector3[] laplacians) {

		ArrayList constrained_vertices = new ArrayList();
		ArrayList vertices = new ArrayList();
		for (int i = 0; i < h.vertices.size(); i++) {
			Vertex v = (Vertex) h.vertices.get(i);
			if (v.fixed)
				constrained_vertices.add(v);
			vertices.add(v);
		}

		
		// A weight of 10000 makes the fixed rows dominate. A fixed x of 2 gives a right-hand side
		// of 20000, and border Laplacian rows at 0.00001 barely count.
		final double CONSTRAINT_WEIGHT = 10000;

		
		double[] laplacian_weights = new double[h.vertices.size()];
		double[] constraint_weights = new double[h.vertices.size()];
		
		for ( int i=0 ; i< h.vertices.size() ; i++ ) {
			laplacian_weights[i] = 1;
			constraint_weights[i] = CONSTRAINT_WEIGHT;
			
			if ( on_border((Vertex)  h.vertices.get(i)) ) {
				laplacian_weights[i] = 0.00001;
			}

		}
		
		int A = get_precompute_matrix_for_positions( h );
		
		if ( A == -1 ) {
			A = compute_matrix_for_positions(L, laplacians, vertices, constrained_vertices, laplacian_weights, constraint_weights);
			set_precompute_matrix_for_positions( h, A );
		}

		// The layout matches the matrix rows: the Laplacian rows come first, then one row per
		// fixed vertex in list order.
		double[] Bx = new double[laplacians.length + constrained_vertices.size()];
		double[] By = new double[laplacians.length + constrained_vertices.size()];
		double[] Bz = new double[laplacians.length + constrained_vertices.size()];

		for (int i = 0; i < laplacians.length; i++) {
			Bx[i] = laplacians[i].x * laplacian_weights[i];
			By[i] = laplacians[i].y * laplacian_weights[i];
			Bz[i] = laplacians[i].z * laplacian_weights[i];
		}

		for (int i = 0; i < constrained_vertices.size(); i++) {
			Vertex v = (Vertex) constrained_vertices.get(i);
			Bx[laplacians.length + i] = v.x * constraint_weights[v.index];
			By[laplacians.length + i] = v.y * constraint_weights[v.index];
			Bz[laplacians.length + i] = v.z * constraint_weights[v.index];
		}

		if ( xm == null || xm.length < vertices.size() ) {
			xm = new double[vertices.size() * 2];
			ym = new double[vertices.size() * 2];
			zm = new double[vertices.size() * 2];
		}

		if ( SOLVE_ATA ) {
			taucs.SolveATA(A, Bx, xm);
			taucs.SolveATA(A, By, ym);
			taucs.SolveATA(A, Bz, zm);
			for (int i = 0; i < vertices.size(); i++) {
				Vertex v = (Vertex) vertices.get(i);
				// Fixed vertices are solved but left unmoved, so they stay exactly in place.
				if ( !v.fixed ) {
					v.warp(xm[i], ym[i], zm[i]);
				}
			}
		}

	}

	/**
	 * The laplacians argument supplies only the row count; the positions matrix has the same
	 * structure as the curvature matrix.
	 */
	static int compute_matrix_for_positions(double[][] L, Vector3[] laplacians, ArrayList vertices, ArrayList constrained_vertices, double[] laplacian_weights, double[] constrained_weights) {
		int A = taucs.CreateMatrix(laplacians.length + constrained_vertices.size(), vertices.size());
		for (int i = 0; i < laplacians.length; i++) {
			for (int j = 0; j < vertices.size(); j++) {
				if (Math.abs(L[i][j] * laplacian_weights[i]) > 0.000001) {
					taucs.SetMatrixEntry(A, i, j, L[i][j] * laplacian_weights[i]);
				}
			}
		}
		for (int i = 0; i < constrained_vertices.size(); i++) {
			Vertex v = (Vertex) constrained_vertices.get(i);
			taucs.SetMatrixEntry(A, laplacians.length + i, v.index, constrained_weights[v.index]);
		}
		taucs.FactorATA(A);
		return A;
	}

	static HashMap precompute_matrix_for_positions = new HashMap();
	/**
	 * Vertex type labels stored in the vertex_type array that get_outer_boundary_vertices reads
	 * and updates.
	 */
	final static int NONE = 0;
	final static int INTERNAL = 1;
	final static int BOUNDARY = 2;
	final static int OUTER_BOUNDARY = 3;
	static int get_precompute_matrix_for_positions(Polyhedron h) {
		Integer integer = (Integer) precompute_matrix_for_positions.get(h);
		if (integer == null)
			return -1;
		else
			return integer.intValue();
	}

	static void set_precompute_matrix_for_positions(Polyhedron h, int A) {
		precompute_matrix_for_positions.put(h, new Integer(A));
	}

	/**
	 * Collects neighbours of boundary vertices that are still NONE and marks them OUTER_BOUNDARY,
	 * so each is added once; vertex_type is changed in place.
	 */
	static ArrayList get_outer_boundary_vertices(List boundary_vertices, int[] vertex_type) {
		ArrayList outer_boundary_vertices = new ArrayList();
		for (int i = 0; i < boundary_vertices.size(); i++) {
			Vertex v = (Vertex) boundary_vertices.get(i);
			Vector vs = v.get_surrounding_vertices().vector();
			for (int j = 0; j < vs.size(); j++) {
				Vertex u = (Vertex) vs.get(j);
				if (vertex_type[u.index] == NONE) {
					outer_boundary_vertices.add(u);
					vertex_type[u.index] = OUTER_BOUNDARY;
				}
			}
		}
		return outer_boundary_vertices;
	}

	static double[][] multiply(double[][] A , double[][] B ) {
		return DoubleMatrix.multiply(A,B);
	}

	static double[][] transpose(double A[][]) {
		return DoubleMatrix.transpose(A);
	}
	
	/**
	 * Prints the error and returns null if inversion throws.
	 */
	public static double[][] inverse(double[][] A) {

		double[][] _A = null;
		
		try {
			_A = DoubleMatrix.inverse(A);
		}
		catch ( Exception e ) {System.out.println("Solve failed! " + e);}
		
		return _A;
	}

	public static double[] multiply(double[][] A, double[] x ) {
		return DoubleMatrix.multiply(A, x);
	}
	
	/**
	 * Prints the error and returns null if LU construction throws.
	 */
	public static DoubleLU construct_doubleLU(double[][] A) {
		DoubleLU d = null;
		try {
			d = new DoubleLU(A);
		}
		catch (Exception e) {System.out.println("Solve failed! " + e);}

			
		return d;
	}

	/**
	 * Writes one matrix row per line with values prefixed by spaces; IO errors are printed, not
	 * thrown.
	 */
	static void store(double[][] m, String filename) {
		try {
			BufferedWriter out = new BufferedWriter( new FileWriter(filename) );
			for ( int i = 0 ; i < m.length ; i++ ) {
				for ( int j = 0 ; j < m[i].length ; j++ ) {
					out.write( " " + m[i][j] );
				}
				out.newLine();
			}
			out.flush();
			out.close();
		}
		catch (IOException e) {
			System.out.print("IO Error " + e );

		}		
	}

}
