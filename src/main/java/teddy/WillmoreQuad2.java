/*
 * Smooths a triangle mesh by lowering a discrete bending energy with implicit steps: each step
 * solves (I - h·H) dx = h·G, where H is a dense Hessian assembled from four-vertex hinge stencils
 * around each interior, non-sharp edge and G is the per-vertex nonlinear force from
 * getNonlinearForces. Fixed vertices are held still by keeping only free rows and columns in
 * vertex order, so get_free_forces, compute_J_taucs and move_free_vertices line up entry for
 * entry. The precompute solvers cache H, the factored Taucs matrix and, for the area-term solvers,
 * a Laplacian in static maps keyed by mesh. They accept a Newton step only if the energy of a
 * trial copy drops. All state is static, so calls on different meshes share the caches, the stored
 * vertex count and the recompute_energy gate.
 */
package teddy;

import VisualNumerics.math.DoubleMatrix;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import taucs.Taucs;

public class WillmoreQuad2
{
	
	/**
	 * Positions of every vertex taken when a Newton solve starts; addStateDiff measures each later
	 * step's displacement from this array, indexed by vertex position.
	 */
	private static Vector3[] last_mesh_state;
	/**
	 * Gate for the three precompute solvers: while false they print and return at once. Within
	 * this class only set_recompute_energy changes it.
	 */
	public static boolean recompute_energy = true;
	/**
	 * Holds the unsigned energy of the most recent trial copy; when every relaxation pass fails it
	 * is a rejected value, not the mesh's energy.
	 */
	private static double bending_energy; // set by the Newton step and updated by relaxation
	
	/**
	 * Sums (u·v)·H[i][j] over all vertex pairs, which is xᵀHx added over the x, y and z
	 * coordinates. Each local stiffness block is a negative multiple of an outer product, so H is
	 * negative semidefinite and the result is zero or negative up to rounding. H is rebuilt on
	 * every call, so the cost is quadratic in the vertex count.
	 */
	public static double compute_energy(Polyhedron mesh)
	{
		double[][] H = get_hessian(mesh);
		double e = 0.0;
		int n = mesh.vertices.size();
		for (int i = 0; i < n; i++)
		{
			Vertex u = mesh.vertices(i);
			for (int j = 0; j < n; j++)
			{
				Vertex v = mesh.vertices(j);
				e += Vector3.dot_product(u, v) * H[i][j];
			}
		}
		return e;
	}
	/**
	 * Since compute_energy is non-positive up to rounding, this is its negation, and smaller
	 * values mean less bending; the Newton loops compare these values.
	 */
	public static double compute_unsigned_energy(Polyhedron mesh)
	{
		return Math.abs(compute_energy(mesh));
	}
	public static double compute_unsigned_energy_including_area(Polyhedron mesh)
	{
		return Math.abs(compute_energy_including_area(mesh));
	}
	/**
	 * Adds the Laplacian from LaplacianSmoothing5, unweighted, to H and takes the same quadratic
	 * form; no sign is implied for the result. Both matrices are rebuilt on every call, so each
	 * trial in the area-term loops pays for a full assembly.
	 */
	public static double compute_energy_including_area(Polyhedron mesh)
	{
		double[][] H = get_hessian(mesh);
		double[][] L = LaplacianSmoothing5.compute_laplacian_matrix(mesh);
		H = add(H, L);
		
		double e = 0.0;
		int n = mesh.vertices.size();
		for (int i = 0; i < n; i++)
		{
			Vertex u = mesh.vertices(i);
			for (int j = 0; j < n; j++)
			{
				Vertex v = mesh.vertices(j);
				e += Vector3.dot_product(u, v) * H[i][j];
			}
		}
		return e;
	}
	
	public static void output_energy(Polyhedron mesh)
	{
		System.out.println("Eb = " + compute_energy(mesh));
	}
	public static void output_energy_including_area_term(Polyhedron mesh)
	{
		System.out.println("Eb+p = " + compute_energy_including_area(mesh));
	}
	
	private static int symb_factor = -1;
	
	/**
	 * Builds and factors J with h = 0.05 without caching, then runs 16 steps with no energy test.
	 * J stays fixed while forces are re-evaluated on the moving mesh, and each step moves free
	 * vertices by half the solved dx.
	 */
	public static void smooth_nonlinearRHS(Polyhedron mesh)
	{
		double h = 0.05;
		
		double[][] H = get_hessian(mesh);
		int J = compute_J_taucs(H, mesh, h);

		int numiters = 16;
		for (int i = 0; i < numiters; i++)
		{
			Vector3[] nlG = getNonlinearForces(mesh);
			
			Vector3[] fnlG = multiply(h, get_free_forces(nlG, mesh));
			Vector3[] dx = taucs_solve(J, fnlG);
			move_free_vertices(mesh, dx);
		}
		
		// This factorization is not in any cache, so it has to be released here; cached handles
		// are released only in clear_precomputed_matrices.
		Taucs.ReleaseMatrix(J);
	}

	// caching
	public static int prev_polyhedron_vertex_count = -1;
	
	// the fixed flags, by vertex index, at the last call that checked them
	static boolean[] prev_fixed = new boolean[0];

	/** Whether the fixed vertices differ from those of the last call; the flags are kept for the next. */
	static boolean fixed_vertices_changed(Polyhedron mesh)
	{
		boolean[] fixed = new boolean[mesh.vertices.size()];
		for (int i = 0; i < fixed.length; i++)
			fixed[i] = mesh.vertices(i).is_fixed();
		// Arrays.equals also compares lengths, so a changed vertex count counts as a change. The
		// initial empty array makes the first call on any non-empty mesh return true.
		boolean changed = !Arrays.equals(fixed, prev_fixed);
		prev_fixed = fixed;
		return changed;
	}

	/**
	 * Newton iteration with cached H and factorized J. Caches are keyed by Polyhedron object and
	 * cleared when the vertex count or the fixed vertices change, or when they hold the area
	 * term's H.
	 */
	public static void smooth_nonlinearRHS_precompute(Polyhedron mesh)
	{
		if (recompute_energy == false)
		{
			System.out.println("aborting, already converged");
			return;
		}
		// fixed_vertices_changed is the first operand so it runs on every call and keeps
		// prev_fixed current; short-circuiting would skip it in any later position. A cached L
		// means the cached H includes the area term, so this bending-only solver drops it. The
		// vertex count is shared by all meshes, so alternating meshes of different sizes clears
		// everything.
		if (fixed_vertices_changed(mesh) || prev_polyhedron_vertex_count != mesh.vertices.size() || get_precomputed_L(mesh) != null)
		{
			clear_precomputed_matrices();
			prev_polyhedron_vertex_count = mesh.vertices.size();
		}

		double[][] H = get_precomputed_H(mesh);
		if (H == null)
		{
			H = get_hessian(mesh);
			set_precomputed_H(mesh, H);
		}
		double h = 0.1;
		int J = get_precomputed_J(mesh);
		if (J == -1)
		{
			J = compute_J_taucs(H, mesh, h);
			set_precomputed_J(mesh, J);
		}

		// The snapshot is taken once before the loop, so addStateDiff adds the total displacement
		// since entry, which is zero on the first step.
		set_last_mesh_state(mesh);
		// Starting at Double.MAX_VALUE lets the first full step pass unless its energy is NaN or
		// not below that bound.
		double prev_Eb = Double.MAX_VALUE;
		
		boolean converged = false;
		int newton_step = 1;
		
		// newton_step starts at 1 and only accepted steps raise it, so at most 99 steps are
		// accepted; any rejected full step ends the loop through the relaxation branch.
		while (converged == false && newton_step < 100)
		{
			Vector3[] G = getNonlinearForces(mesh);
			
			// h·G restricted to free vertices in vertex order, which matches the row order of J
			// from compute_J_taucs.
			Vector3[] fG = multiply(h, get_free_forces(G, mesh));
			addStateDiff(fG, mesh);
			
			Vector3[] dx = taucs_solve(J, fG);
			// The step is tried on a copy so the mesh moves only after the energy test passes.
			Polyhedron tmp = mesh.copy();
			move_free_vertices(tmp, dx);
			bending_energy = compute_unsigned_energy(tmp);
			
			if (bending_energy < prev_Eb)
			{
				move_free_vertices(mesh, dx);
				newton_step++;
				prev_Eb = bending_energy;
			}
			else
			{
				// try relaxation
				int r = 0;
				int num_relaxations = 16;
				// Each pass halves dx in place and move_free_vertices halves it once more, so the
				// first pass moves vertices by dx/4 and the sixteenth by dx/2^17. A pass is
				// accepted on an energy equal to prev_Eb, while a full step needs a strict
				// decrease.
				for (r = 0; r < num_relaxations; r++)
				{
					for (int v = 0; v < dx.length; v++)
					{
						dx[v].multiple_self(0.5);
					}
					tmp = mesh.copy();
					move_free_vertices(tmp, dx);
					bending_energy = compute_unsigned_energy(tmp);
					if (bending_energy <= prev_Eb)
					{
						move_free_vertices(mesh, dx);
						converged = true;
						break;
					}
				}
				// converged is set on both outcomes, so the Newton loop always ends after the
				// first rejected full step.
				if (converged == true)
				{
					System.out.println("converged in newton step " + newton_step + ", relaxation step " + (r+1));
				}
				else
				{
					System.out.println("didn't converge. newton steps " + newton_step + ", relaxation steps " + (r+1));
					converged = true;
				}
			}
		}
	}

	public static void smooth_nonlinearRHS_precompute_addareaterm(Polyhedron mesh)
	{
		if (recompute_energy == false)
		{
			System.out.println("aborting, already converged");
			return;
		}
		// Opposite test to the bending-only solver: caches are dropped when no L is cached,
		// meaning they are empty or hold bending-only matrices.
		if (fixed_vertices_changed(mesh) || prev_polyhedron_vertex_count != mesh.vertices.size() || get_precomputed_L(mesh) == null)
		{
			clear_precomputed_matrices();
			prev_polyhedron_vertex_count = mesh.vertices.size();
		}
		
		// The weights scale both the matrix and the forces, but
		// compute_unsigned_energy_including_area uses unweighted H and L, so changing a weight
		// changes the step but not the energy that judges it.
		double areaweight = 1.0;
		double bendweight = 1.0;

		// A cached H without L is the bending-only one, dropped above with its J, so H and L are
		// made and cached together here.
		double[][] H = get_precomputed_H(mesh);
		double[][] L = get_precomputed_L(mesh);
		// After the check above, L is null only when the caches were just cleared, so H is null
		// too and both are rebuilt and stored together.
		if (L == null)
		{
			L = LaplacianSmoothing5.compute_laplacian_matrix(mesh);
		}
		if (H == null)
		{	
			H = get_hessian(mesh);
			H = add(multiply(bendweight, H), multiply(areaweight, L));
			set_precomputed_H(mesh, H);
			set_precomputed_L(mesh, L);
		}

		double h = 0.1;
		int J = get_precomputed_J(mesh);
		if (J == -1)
		{
			J = compute_J_taucs(H, mesh, h);
			set_precomputed_J(mesh, J);
		}

		set_last_mesh_state(mesh);
		double prev_Eb = Double.MAX_VALUE;
		
		boolean converged = false;
		int newton_step = 1;
		
		int maxsteps = 6;
		// maxsteps = 6 allows at most five accepted steps.
		while (converged == false && newton_step < maxsteps)
		{
			Vector3[] G = getNonlinearForces(mesh);
			G = multiply(bendweight, G);
			
			// x0 covers every vertex, fixed ones included, because L multiplies the full position
			// list; the free rows are picked out afterwards by get_free_forces.
			Vector3[] x0 = get_all_x(mesh);
			// Row i of the area force is Σ_j areaweight·L[i][j]·x_j, computed separately for each
			// coordinate.
			Vector3[] f = multiply(multiply(areaweight, L), x0);
			G = add(G, f);
			
			Vector3[] fG = multiply(h, get_free_forces(G, mesh));
			addStateDiff(fG, mesh);
			Vector3[] dx = taucs_solve(J, fG);
			Polyhedron tmp = mesh.copy();
			move_free_vertices(tmp, dx);
			bending_energy = compute_unsigned_energy_including_area(tmp);
			
			if (bending_energy < prev_Eb)
			{
				move_free_vertices(mesh, dx);
				newton_step++;
				prev_Eb = bending_energy;
			}
			else
			{
				// try relaxation
				int r = 0;
				int num_relaxations = 16;
				for (r = 0; r < num_relaxations; r++)
				{
					for (int v = 0; v < dx.length; v++)
					{
						dx[v].multiple_self(0.5);
					}
					tmp = mesh.copy();
					move_free_vertices(tmp, dx);
					bending_energy = compute_unsigned_energy_including_area(tmp);
					if (bending_energy <= prev_Eb)
					{
						move_free_vertices(mesh, dx);
						converged = true;
						break;
					}
				}
				if (converged == true)
				{
					System.out.println("converged in newton step " + newton_step + ", relaxation step " + (r+1));
				}
				else
				{
					System.out.println("didn't converge. newton steps " + newton_step + ", relaxation steps " + (r+1));
					converged = true;
				}
			}
		}
		
		// Prints the unweighted bending-plus-Laplacian energy of the mesh as left by the loop.
		output_energy_including_area_term(mesh);
	}

	
	/**
	 * No relaxation: the first step that does not lower the energy stops the loop without moving
	 * the mesh. The Laplacian force is added with a positive sign, as in the weighted variant.
	 */
	public static void smooth_nonlinearRHS_precompute_addareaterm_nostepscaling(Polyhedron mesh)
	{
		if (recompute_energy == false)
		{
			System.out.println("aborting, already converged");
			return;
		}
		if (fixed_vertices_changed(mesh) || prev_polyhedron_vertex_count != mesh.vertices.size() || get_precomputed_L(mesh) == null)
		{
			clear_precomputed_matrices();
			prev_polyhedron_vertex_count = mesh.vertices.size();
		}
		
		double[][] H = get_precomputed_H(mesh);
		double[][] L = get_precomputed_L(mesh);
		if (L == null)
		{
			L = LaplacianSmoothing5.compute_laplacian_matrix(mesh);
		}
		if (H == null)
		{	
			H = get_hessian(mesh);
			H = add(H, L);
			set_precomputed_H(mesh, H);
			set_precomputed_L(mesh, L);
		}

		// h = 0.02 is smaller than the 0.1 of the other precompute solvers; h enters only J, and
		// the right-hand side.
		double h = 0.02;
		int J = get_precomputed_J(mesh);
		if (J == -1)
		{
			J = compute_J_taucs(H, mesh, h);
			set_precomputed_J(mesh, J);
		}

		set_last_mesh_state(mesh);
		double prev_Eb = Double.MAX_VALUE;
		
		boolean converged = false;
		int newton_step = 1;
		
		int maxsteps = 100;
		while (converged == false && newton_step < maxsteps)
		{
			Vector3[] G = getNonlinearForces(mesh);
			
			Vector3[] x0 = get_all_x(mesh);
			Vector3[] f = multiply(L, x0);
			G = add(G, f);
			
			Vector3[] fG = multiply(h, get_free_forces(G, mesh));
			addStateDiff(fG, mesh);
	
			Vector3[] dx = taucs_solve(J, fG);
			Polyhedron tmp = mesh.copy();
			move_free_vertices(tmp, dx);
			bending_energy = compute_unsigned_energy_including_area(tmp);
			
			// Strict decrease required; the first non-decrease breaks out with the mesh left at
			// the last accepted state.
			if (bending_energy < prev_Eb)
			{
				move_free_vertices(mesh, dx);
				newton_step++;
				prev_Eb = bending_energy;
			}
			else
			{
				System.out.println("converged in newton step " + newton_step);
				break;
			}
		}
		
		// The break happens before any increment, so newton_step reaches maxsteps only after 99
		// accepted steps.
		if (newton_step >= maxsteps)
		{
			System.out.println("didn't converge");
		}
		
		output_energy_including_area_term(mesh);
	}

	
	
	
	public static void set_recompute_energy(boolean b)
	{
		recompute_energy = b;
	}
	
	/**
	 * Allocates a fresh array sized to the current vertex count; addStateDiff reads it by vertex
	 * position, so the count must not change between this call and those reads.
	 */
	static void set_last_mesh_state(Polyhedron mesh)
	{
		last_mesh_state = new Vector3[mesh.vertices.size()];
		for (int i = 0; i < mesh.vertices.size(); i++)
		{
			last_mesh_state[i] = new Vector3(mesh.vertices(i));
		}
	}
	
	
	
	/**
	 * res is compacted over free vertices; count walks them in vertex order, so entry k pairs with
	 * the k-th free vertex. res needs an entry per free vertex and each entry is changed in place.
	 */
	static void addStateDiff(Vector3[] res, Polyhedron mesh)
	{
		int count = 0;
		for (int i = 0; i < mesh.vertices.size(); i++)
		{
			if (!mesh.vertices(i).is_fixed())
			{
				Vector3 v_k1 = mesh.vertices(i);
				Vector3 v_k = last_mesh_state[i];
				Vector3 diff = Vector3.subtract(v_k1, v_k);
				res[count++].add_self(diff);
			}
		}
	}
	
	
	
	// precomputation data structures
	
	static HashMap precomputed_H = new HashMap();
	
	/**
	 * Null when nothing is cached for this mesh; callers take that as the signal to build H.
	 */
	static double[][] get_precomputed_H (Polyhedron h)
	{
		double[][] H = (double[][]) precomputed_H.get(h);
		return H;
	}

	static void set_precomputed_H (Polyhedron h, double[][] H)
	{
		precomputed_H.put(h, H);
	}
	
	static HashMap precomputed_J = new HashMap();

	/**
	 * -1 stands for no cached handle; the solvers test for it before building J.
	 */
	static int get_precomputed_J (Polyhedron h)
	{
		Integer integer = (Integer) precomputed_J.get(h);
		if (integer == null)
		{
			return -1;
		}
		return integer.intValue();
	}

	static void set_precomputed_J (Polyhedron h, int J)
	{
		precomputed_J.put(h, new Integer(J));
	}
	
	/**
	 * Factored matrices over all vertices from compute_J_unconstrained, kept apart from
	 * precomputed_J because the two sizes differ whenever any vertex is fixed.
	 */
	static HashMap unconstrained_J = new HashMap();

	static int get_unconstrained_J (Polyhedron h)
	{
		Integer integer = (Integer) unconstrained_J.get(h);
		if (integer == null)
		{
			return -1;
		}
		return integer.intValue();
	}

	static void set_unconstrained_J (Polyhedron h, int J)
	{
		unconstrained_J.put(h, new Integer(J));
	}
	
	/**
	 * Each factored handle in both J maps is released before the maps are emptied, since clearing
	 * a map drops its handles. H and L are just emptied; callers reset
	 * prev_polyhedron_vertex_count themselves.
	 */
	public static void clear_precomputed_matrices() 
	{
		System.out.println("WillmoreQuad2.clear_precomputed_matrices()");
		precomputed_H.clear();
		
		for (Iterator i = precomputed_J.values().iterator(); i.hasNext();)
		{
			int id = ((Integer) i.next()).intValue();
			Taucs.ReleaseMatrix(id);
		}
		precomputed_J.clear();

		for (Iterator i = unconstrained_J.values().iterator(); i.hasNext();)
		{
			int id = ((Integer) i.next()).intValue();
			Taucs.ReleaseMatrix(id);
		}
		unconstrained_J.clear();
		
		precomputed_L.clear();
	}

	public static void smooth_nonlinearRHS_unconstrained(Polyhedron mesh)
	{
		// Ignores the fixed flags: fixed_vertices_changed is not called, so prev_fixed keeps its
		// value. It shares precomputed_H with smooth_nonlinearRHS_precompute, which works because
		// get_hessian never reads the fixed flags.
		if (prev_polyhedron_vertex_count != mesh.vertices.size() || get_precomputed_L(mesh) != null)
		{
			clear_precomputed_matrices();
			prev_polyhedron_vertex_count = mesh.vertices.size();
		}

		double h = 0.05;

		double[][] H = get_precomputed_H(mesh);
		if (H == null)
		{
			H = get_hessian(mesh);
			set_precomputed_H(mesh, H);
		}
		int J = get_unconstrained_J(mesh);
		if (J == -1)
		{
			// J covers every vertex, and move_vertices below shifts all of them by half the solved
			// dx for 16 steps with no energy test.
			J = compute_J_unconstrained(H, mesh, h);
			set_unconstrained_J(mesh, J);
		}

		int numiters = 16;
		for (int i = 0; i < numiters; i++)
		{
			Vector3[] G = getNonlinearForces(mesh);
			
			Vector3[] fG = multiply(h, G);
			
			Vector3[] dx = taucs_solve(J, fG);
			move_vertices(mesh, dx);
		}
	}
	
	/**
	 * Compares the largest squared length, so the bound 0.00001 means every entry shorter than
	 * about 0.00316. Entries of length 0.003 give 0.000009 and return true; 0.004 gives 0.000016
	 * and returns false. An empty array returns true.
	 */
	public static boolean has_converged(Vector3[] s)
	{
		double max_dx = 0.0;
		for (int i = 0; i < s.length; i++)
		{
			double val = Vector3.dot_product(s[i], s[i]);
			if (val > max_dx) max_dx = val;
		}
		System.out.println("max_dx = " + max_dx);
		
		if (max_dx < 0.00001) 
		{
			return true;
		}
		return false;
	}
	
	
	/**
	 * One dense linear step with no nonlinear forces: G = h·(H00·x_free + H01·x_fixed), the free
	 * rows of h·H·x, is solved against I - h·H00 with DoubleMatrix. Free vertices then move by
	 * half the result; nothing is cached.
	 */
	public static void smooth(Polyhedron mesh)
	{
		double h = 0.1;
		
		double[][] H = get_hessian(mesh);
		double[][] H00 = get_hessian_00(H, mesh);
		double[][] H01 = get_hessian_01(H, mesh);
		double[][] J = add_I(multiply(-h, H00));
		
		Vector3[] x0 = get_free_x(mesh);
		Vector3[] c0 = get_fixed_x(mesh);
		Vector3[] G = multiply(h, add(multiply(H00, x0), multiply(H01, c0)));
		
		Vector3[] dx = solve(J, G);
		move_free_vertices(mesh, dx);
	}
	
	/**
	 * The result length follows a, so b needs at least as many entries.
	 */
	static Vector3[] add(Vector3[] a, Vector3[] b)
	{
		Vector3[] r = new Vector3[a.length];
		for (int i = 0; i < a.length; i++)
		{
			r[i] = Vector3.add(a[i], b[i]);
		}
		return r;
	}
	
	/**
	 * With four vertices and vertex 1 fixed, rows and columns come from indices 0, 2 and 3, so
	 * H00[1][2] = H[2][3].
	 */
	static double[][] get_hessian_00(double[][] H, Polyhedron mesh)
	{
		// assume vertex-index = matrix-index
		int count = 0;
		for (int i = 0; i < mesh.vertices.size(); i++)
		{
			if (!mesh.vertices(i).is_fixed()) count++;
		}
		
		double[][] H00 = new double[count][count];
		
		// assume row-major
		int row = 0;
		for (int i = 0; i < mesh.vertices.size(); i++)
		{
			if (!mesh.vertices(i).is_fixed())
			{
				int column = 0;
				for (int j = 0; j < mesh.vertices.size(); j++)
				{
					if (!mesh.vertices(j).is_fixed())
					{
						H00[row][column++] = H[i][j];
					}
				}
				row++;
			}
		}
		
		return H00;
	}
	
	/**
	 * Fills I - h·H00; adding 1.0 where i == j in full indexing lands on the compacted diagonal
	 * because rows and columns skip the same fixed vertices. H00 is a principal submatrix of a
	 * negative semidefinite H, so I - h·H00 is positive definite for h > 0, matching SetSPD.
	 * Example: H[i][i] = -2 and h = 0.1 put 1.2 on the diagonal. The handle is returned even when
	 * factoring fails, and the caller owns it.
	 */
	static int compute_J_taucs(double[][] H, Polyhedron mesh, double h)
	{
		int count = 0;
		for (int i = 0; i < mesh.vertices.size(); i++)
		{
			if (!mesh.vertices(i).is_fixed()) count++;
		}
		
		int H00 = Taucs.CreateMatrix(count, count);
		
		// assume row-major
		int row = 0;
		for (int i = 0; i < mesh.vertices.size(); i++)
		{
			if (!mesh.vertices(i).is_fixed())
			{
				int column = 0;
				for (int j = 0; j < mesh.vertices.size(); j++)
				{
					if (!mesh.vertices(j).is_fixed())
					{
						double entry = H[i][j] * -h;
						if (i == j) entry += 1.0;
						Taucs.SetMatrixEntry(H00, row, column, entry);
						column++;
					}
				}
				row++;
			}
		}

		Taucs.SetSPD(H00, true);
		
		boolean res = Taucs.FactorA(H00);
		if (!res)
		{
			System.out.println("compute_J: factorization failed");
		}
		return H00;
	}
	
	/**
	 * Same construction over every vertex, so the matrix is n×n and its indices coincide with
	 * vertex positions.
	 */
	static int compute_J_unconstrained(double[][] H, Polyhedron mesh, double h)
	{
		int count = mesh.vertices.size();
		
		int H00 = Taucs.CreateMatrix(count, count);
		
		// assume row-major
		int row = 0;
		for (int i = 0; i < mesh.vertices.size(); i++)
		{
				int column = 0;
				for (int j = 0; j < mesh.vertices.size(); j++)
				{
						double entry = H[i][j] * -h;
						if (i == j) entry += 1.0;
						Taucs.SetMatrixEntry(H00, row, column, entry);
						column++;
				}
				row++;
		}

		Taucs.SetSPD(H00, true);
		
		boolean res = Taucs.FactorA(H00);
		if (!res)
		{
			System.out.println("compute_J_unconstrained: factorization failed");
		}
		return H00;
	}

	/**
	 * Rows are free vertices and columns fixed vertices, each in vertex order, so H00·x_free +
	 * H01·x_fixed gives the free rows of H·x.
	 */
	static double[][] get_hessian_01(double[][] H, Polyhedron mesh)
	{
		// assume vertex-index = matrix-index
		int fixed = 0;
		int free = 0;
		for (int i = 0; i < mesh.vertices.size(); i++)
		{
			if (mesh.vertices(i).is_fixed())
			{	
				fixed++;
			}
			else
			{
				free++;
			}
		}
		double[][] H01 = new double[free][fixed];
		
		// assume row-major
		int row = 0;
		for (int i = 0; i < mesh.vertices.size(); i++)
		{
			if (!mesh.vertices(i).is_fixed())
			{
				int column = 0;
				for (int j = 0; j < mesh.vertices.size(); j++)
				{
					if (mesh.vertices(j).is_fixed())
					{
						H01[row][column++] = H[i][j];
					}
				}
				row++;
			}
		}
		
		return H01;
	}

	/**
	 * The array holds whatever mesh.vertices(i) returns, in vertex order, without allocating new
	 * vectors.
	 */
	static Vector3[] get_free_x(Polyhedron mesh)
	{
		int count = 0;
		for (int i = 0; i < mesh.vertices.size(); i++)
		{
			if (!mesh.vertices(i).is_fixed()) count++;
		}
		
		Vector3[] x = new Vector3[count];
		count = 0;
		for (int i = 0; i < mesh.vertices.size(); i++)
		{
			if (!mesh.vertices(i).is_fixed()) x[count++] = mesh.vertices(i);
		}
		return x;
	}
	static Vector3[] get_fixed_x(Polyhedron mesh)
	{
		int count = 0;
		for (int i = 0; i < mesh.vertices.size(); i++)
		{
			if (mesh.vertices(i).is_fixed()) count++;
		}
		
		Vector3[] x = new Vector3[count];
		count = 0;
		for (int i = 0; i < mesh.vertices.size(); i++)
		{
			if (mesh.vertices(i).is_fixed()) x[count++] = mesh.vertices(i);
		}
		return x;
	}
	static Vector3[] get_all_x(Polyhedron mesh)
	{
		Vector3[] x = new Vector3[mesh.vertices.size()];
		int count = 0;
		for (int i = 0; i < mesh.vertices.size(); i++)
		{
			x[count++] = mesh.vertices(i);
		}
		return x;
	}
	
	/**
	 * Same result as get_all_x.
	 */
	static Vector3[] get_x(Polyhedron mesh)
	{
		Vector3[] x = new Vector3[mesh.vertices.size()];
		for (int i = 0; i < mesh.vertices.size(); i++)
		{
			x[i] = mesh.vertices(i);
		}
		return x;
	}
	
	/**
	 * Moves each vertex only half way, to the midpoint of its position and x[i]; x needs an entry
	 * per vertex.
	 */
	static void set_x(Polyhedron mesh, Vertex[] x)
	{
		for (int i = 0; i < mesh.vertices.size(); i++)
		{
			mesh.vertices(i).warp(Vertex.mid_point(mesh.vertices(i), x[i]));
		}
	}
	/**
	 * Same half-way move for free vertices only, with x in compacted free order.
	 */
	static void set_free_x(Polyhedron mesh, Vertex[] x)
	{
		int index = 0;
		for (int i = 0; i < mesh.vertices.size(); i++)
		{
			if (!mesh.vertices(i).is_fixed())
			{
				mesh.vertices(i).warp(Vertex.mid_point(mesh.vertices(i), x[index++]));
			}
		}
	}

	/**
	 * Returns H0·x over every vertex, so H0 needs a column per vertex.
	 */
	static Vector3[] get_delta_Eb(Polyhedron mesh, double[][] H0)
	{
		Vector3[] x0 = new Vector3[mesh.vertices.size()];
		
		for (int i = 0; i < mesh.vertices.size(); i++)
		{
			x0[i] = mesh.vertices(i);
		}
		
		return multiply(H0, x0);
	}
	
	/**
	 * Each result row is a row of H0 dotted with x0 coordinate by coordinate; the result length
	 * follows H0, not x0.
	 */
	static Vector3[] multiply(double[][] H0, Vector3[] x0)
	{
		int n = H0.length;
		Vector3[] r = new Vector3[n];
		for (int i = 0; i < n; i++)
		{
			r[i] = multiply(H0[i], x0);
		}
		return r;
	}
	
	static Vector3 multiply(double[] H, Vector3[] x0)
	{
		Vector3 v = new Vector3();
		for (int i = 0; i < H.length; i++)
		{
			v.x += H[i] * x0[i].x;
			v.y += H[i] * x0[i].y;
			v.z += H[i] * x0[i].z;
		}
		return v;
	}
	
	static Vector3[] multiply(double a, Vector3[] b)
	{
		Vector3[] r = new Vector3[b.length];
		for (int i = 0; i < b.length; i++)
		{
			r[i] = Vector3.multiply(b[i], a);
		}
		return r;
	}
	
	/**
	 * Solves the three coordinate systems separately with the same matrix. If DoubleMatrix.solve
	 * throws, the message is printed and any coordinate not yet solved keeps its all-zero array,
	 * so those offsets come back as zeros.
	 */
	static Vertex[] solve(double[][] A, Vector3[] B)
	{
		int n = B.length;

		// 1xn matrices
		double[] Bx = new double[n];
		double[] By = new double[n];
		double[] Bz = new double[n];		
		double[] x = new double[n];
		double[] y = new double[n];
		double[] z = new double[n];
		for (int i = 0; i < n; i++)
		{
			Bx[i] = B[i].x;
			By[i] = B[i].y;
			Bz[i] = B[i].z;
		}
		
		try
		{
			x = DoubleMatrix.solve(A, Bx);
			y = DoubleMatrix.solve(A, By);
			z = DoubleMatrix.solve(A, Bz);	
		} 
		catch (Exception e) 
		{
			System.out.println("" + e);
		}

		Vertex[] v = new Vertex[n];
		for (int i = 0; i < n; i++)
		{
			v[i] = new Vertex(x[i], y[i], z[i]);
		}
		return v;
	}

	/**
	 * Three solves share one factored handle, whose size must equal B.length; the per-coordinate
	 * results are recombined into vertices.
	 */
	static Vertex[] taucs_solve(int J, Vector3[] B)
	{
		int n = B.length;
		
		// 1xn matrices
		double[] Bx = new double[n];
		double[] By = new double[n];
		double[] Bz = new double[n];		
		double[] x = new double[n];
		double[] y = new double[n];
		double[] z = new double[n];
		for (int i = 0; i < n; i++)
		{
			Bx[i] = B[i].x;
			By[i] = B[i].y;
			Bz[i] = B[i].z;
		}
		
		Taucs.SolveA(J, Bx, x);
		Taucs.SolveA(J, By, y);
		Taucs.SolveA(J, Bz, z);
		
		Vertex[] v = new Vertex[n];
		for (int i = 0; i < n; i++)
		{
			v[i] = new Vertex(x[i], y[i], z[i]);
		}
		return v;
	}
	
	static double[][] add(double[][] a, double[][] b)
	{
		return DoubleMatrix.add(a, b);
	}
	
	/**
	 * b needs at least one row, since the width is read from b[0].
	 */
	static double[][] multiply(double a, double[][] b)
	{
		double[][] r = new double[b.length][b[0].length];
		for (int i = 0; i < b.length; i++)
		{
			for (int j = 0; j < b[i].length; j++)
			{
				r[i][j] = a * b[i][j];
			}
		}
		return r;
	}
	
	/**
	 * Returns a new matrix equal to b plus 1.0 on the diagonal; b itself is left unchanged.
	 */
	static double[][] add_I(double[][] b)
	{
		double[][] r = new double[b.length][b[0].length];
		for (int i = 0; i < b.length; i++)
		{
			for (int j = 0; j < b[i].length; j++)
			{
				r[i][j] = b[i][j];
				if (i == j) r[i][j] += 1.0;
			}
		}
		return r;
	}
	
	/**
	 * Adds half of each dx entry, with dx compacted over free vertices in vertex order. Every
	 * solver here moves through this or move_vertices, so a solved step is only half taken.
	 */
	static void move_free_vertices(Polyhedron mesh, Vector3[] dx)
	{
		int index = 0;
		for (int i = 0; i < mesh.vertices.size(); i++)
		{
			Vertex v = mesh.vertices(i);
			if (!v.is_fixed())
			{
				v.add_self(Vector3.multiply(dx[index++], 0.5));
			}
		}
	}
	/**
	 * Same half step for every vertex, with dx indexed by vertex position.
	 */
	static void move_vertices(Polyhedron mesh, Vector3[] dx)
	{
		for (int i = 0; i < mesh.vertices.size(); i++)
		{
			Vertex v = mesh.vertices(i);
			v.add_self(Vector3.multiply(dx[i], 0.5));
		}
	}
	
	static double[][] get_hessian(Polyhedron mesh)
	{
		// create symmetric matrix representing the hessian of the bending energy
		double[][] globalQ = new double [mesh.vertices.size()][mesh.vertices.size()];
		
		// Only edges with two neighbouring polygons and not marked sharp contribute. Rows are
		// indexed by each vertex's index field, which must match its position in mesh.vertices for
		// compute_energy and the submatrix extractors. Storage is dense: 1000 vertices take a
		// million doubles, about 8 MB.
		for (int k = 0; k < mesh.edges.size(); k++)
		{
			Edge edge = mesh.edges(k);
			if (edge.sharp == false && edge.left_polygon != null && edge.right_polygon != null)
			{
				// get stencil indices (needed to map to global matrix indices)
				int[] idx = new int[4];
				idx[0] = edge.start.index;
				idx[1] = edge.end.index;
				idx[2] = edge.left_polygon.get_opposite_vertex(edge).index;
				idx[3] = edge.right_polygon.get_opposite_vertex(edge).index;

				// compute the 4x4 local hessian
				double[][] localQ = ComputeLocalStiffness(mesh.vertices(idx[0]), mesh.vertices(idx[1]), mesh.vertices(idx[2]), mesh.vertices(idx[3]));
				
				// "scatter" local hessian to global
				for (int i = 0; i < 4; i++)
				{
					for (int j = 0; j < 4; j++)
					{
						globalQ[idx[i]][idx[j]] += localQ[i][j];
					}
				}
			}
		}
		return globalQ;
	}
	
	/**
	 * The dot product and the cross length both carry |v|·|w|, which cancel, so no normalization
	 * is needed. Parallel vectors give a zero sine and an infinite or NaN result.
	 */
	static double cotTheta(Vector3 v, Vector3 w)
	{
		double cosTheta = Vector3.dot_product(v, w);
		double sinTheta = Vector3.cross_product(v, w).length();
		return cosTheta / sinTheta;
	}

	// returns the full symmetric 4x4 matrix
	static double[][] ComputeLocalStiffness(Vertex x0, Vertex x1, Vertex x2, Vertex x3)
	{
	    // edge vectors
		Vector3 e0 = Vector3.subtract(x1, x0);
		Vector3 e1 = Vector3.subtract(x2, x0);
		Vector3 e2 = Vector3.subtract(x3, x0);
		Vector3 e3 = Vector3.subtract(x2, x1);
		Vector3 e4 = Vector3.subtract(x3, x1);
	
		// dihedral angle gradient w.r.t. the stencil vertices
		double c01 = cotTheta(e0, e1);
		double c02 = cotTheta(e0, e2);
		double c03 = cotTheta(Vector3.multiply(e0, -1.0), e3);
		double c04 = cotTheta(Vector3.multiply(e0, -1.0), e4);	
		// x0 and x1 are the edge ends, x2 and x3 the opposite vertices. The K0 entries sum to
		// zero, so moving all four vertices by one vector leaves the quadratic form unchanged and
		// every row of Q sums to zero.
		double[] K0 = {c03 + c04, c01 + c02, -c01 - c03, -c02 - c04};

		// A0 is the area of triangle x0, x1, x2 and A1 that of x0, x1, x3; if both are zero, coef
		// is infinite.
		double A0 = 0.5 * Vector3.cross_product(e0, e1).length();
		double A1 = 0.5 * Vector3.cross_product(e0, e2).length();
		
		// scale by -3 / 2*(sum of triangle areas)
	    double coef = -3.0 / (2.0 * (A0 + A1));
		// Q = coef·K0·K0ᵀ with a negative coef, so Q is negative semidefinite, and so is H as a
		// sum of scattered Q blocks.
		double[][] Q = new double[4][4];
		for (int i = 0; i < 4; i++)
		{
			for (int j = 0; j < i; j++)
			{
				Q[i][j] = Q[j][i] = coef * K0[i] * K0[j];
			}
			Q[i][i] = coef * K0[i] * K0[i];
		}
		
		return Q;
	}
	
	// computes the nonlinear bending forces per vertex
	static Vector3[] getNonlinearForces(Polyhedron mesh)
	{
		// Forces are summed by each vertex's index field over the same hinges get_hessian uses; a
		// vertex on no such hinge keeps a zero force.
		int n = mesh.vertices.size();
		Vector3[] r = new Vector3[n];
		for (int i = 0; i < n; i++)
		{
			r[i] = new Vector3 (0.0, 0.0, 0.0);
		}
		
		for (int k = 0; k < mesh.edges.size(); k++)
		{
			Edge edge = mesh.edges(k);
			
			// must have both triangles to add contribution
			if (edge.sharp == false && edge.left_polygon != null && edge.right_polygon != null)
			{
				Vertex x0 = edge.start;
				Vertex x1 = edge.end;
				Vertex x2 = edge.left_polygon.get_opposite_vertex(edge);
				Vertex x3 = edge.right_polygon.get_opposite_vertex(edge);
				Vector3 e0 = Vector3.subtract(x1, x0);
				Vector3 e1 = Vector3.subtract(x2, x0);
				Vector3 e2 = Vector3.subtract(x3, x0);
				Vector3 e3 = Vector3.subtract(x2, x1);
				Vector3 e4 = Vector3.subtract(x3, x1);
			
				// n0 and n1 are unit normals of the two triangles, ordered so that for a flat
				// hinge they point the same way.
				Vector3 n0 = Vector3.cross_product(e0, e1);
				n0.normalize();

				Vector3 n1 = Vector3.cross_product(e2, e0);
				n1.normalize();
				
				Vector3 t_00 = Vector3.cross_product(e0, n0);
				Vector3 t_01 = Vector3.cross_product(n1, e0);
				
				Vector3 t_1 = Vector3.cross_product(n0, e1);
				Vector3 t_2 = Vector3.cross_product(e2, n1);
				Vector3 t_3 = Vector3.cross_product(e3, n0);
				Vector3 t_4 = Vector3.cross_product(n1, e4);
				
				// For a flat hinge n0 = n1, so cos_phi = -1 and sin_phi = 0; fip_const and
				// fib_const are then both zero and the hinge adds no force.
				double cos_phi = -Vector3.dot_product(n0, n1);
				double sin_phi = Vector3.cross_product(n0, n1).length();
		        // need to get the sign of sin_phi for handling concave dihedral angles
		        // sign of det [n0 n1 e0]
		        double sign = n0.x * (n1.y * e0.z - n1.z * e0.y) - n0.y * (n1.x * e0.z - n1.z * e0.x) + n0.z * (n1.x * e0.y - n1.y * e0.x);
				// Math.signum gives 0 when the determinant is zero, which also zeroes sin_phi.
				sign = Math.signum(sign);
				sin_phi *= sign; // carry the sign *inside* the sin_phi term
				
				// dihedral force
				double A_T0 = 0.5 * Vector3.cross_product(e0, e1).length();
				double A_T1 = 0.5 * Vector3.cross_product(e2, e0).length();
				// A_0 is the summed area of both triangles, the same sum ComputeLocalStiffness
				// uses in its coefficient.
				double A_0 = A_T0 + A_T1;
				double e0_length = e0.length();
				double fip_const = -3.0 * (1.0 + cos_phi);
				double fib_const = 3.0 * (e0_length*e0_length) * sin_phi / A_0;
				double cot_a01 = cotTheta(e0, e1);
				double cot_a02 = cotTheta(e2, e0);
				double cot_a03 = cotTheta(e3, Vector3.multiply(e0, -1.0));
				double cot_a04 = cotTheta(Vector3.multiply(e0, -1.0), e4);
				
				Vector3 gradphi_x0 = Vector3.add(Vector3.multiply(n0, cot_a03), Vector3.multiply(n1, cot_a04));
				gradphi_x0.multiply(-1.0 / e0_length);
				
	            Vector3 gradphi_x1 = Vector3.add(Vector3.multiply(n0, cot_a01), Vector3.multiply(n1, cot_a02));
	            gradphi_x1.multiply(-1.0 / e0_length);
	            
	            Vector3 gradphi_x2 = Vector3.multiply(n0, cot_a01 + cot_a03);
	            gradphi_x2.multiply(1.0 / e0_length);
	            
	            Vector3 gradphi_x3 = Vector3.multiply(n1, cot_a02 + cot_a04);
	            gradphi_x3.multiply(1.0 / e0_length);
	            
				Vector3 ge1 = Vector3.multiply(e0, 2.0 / A_0);
				Vector3 ge1_neg = Vector3.multiply(ge1, -1.0);
				
				double ge2 = (e0_length*e0_length) / (2.0 * A_0 * A_0);
				
				Vector3 gradedge_x0 = Vector3.add(ge1_neg, Vector3.multiply(Vector3.add(t_3, t_4), ge2));
				Vector3 gradedge_x1 = Vector3.add(ge1, Vector3.multiply(Vector3.add(t_1, t_2), ge2));
				Vector3 gradedge_x2 = Vector3.multiply(t_00, ge2);
				Vector3 gradedge_x3 = Vector3.multiply(t_01, ge2);
				
				// accumulate the per-vertex forces
				Vector3 x0_term = Vector3.add(Vector3.multiply(gradphi_x0, fib_const), Vector3.multiply(gradedge_x0, fip_const));
				r[x0.index].add_self(x0_term);
				
				Vector3 x1_term = Vector3.add(Vector3.multiply(gradphi_x1, fib_const), Vector3.multiply(gradedge_x1, fip_const));
				r[x1.index].add_self(x1_term);
				
				Vector3 x2_term = Vector3.add(Vector3.multiply(gradphi_x2, fib_const), Vector3.multiply(gradedge_x2, fip_const));
				r[x2.index].add_self(x2_term);
				
				Vector3 x3_term = Vector3.add(Vector3.multiply(gradphi_x3, fib_const), Vector3.multiply(gradedge_x3, fip_const));
				r[x3.index].add_self(x3_term);
				
				// Off through a constant; when on, it prints if a hinge's four forces sum to more
				// than 0.01 in length or their torque about the edge midpoint exceeds 0.01.
				boolean sanity_checks = false;
				if (sanity_checks)
				{
					// force sanity check:
					Vector3 sum0 = Vector3.add(x0_term, x1_term);
					Vector3 sum1 = Vector3.add(x2_term, x3_term);
					Vector3 sum = Vector3.add(sum0, sum1);
					double len = sum.length();
					if (len > 0.01)
					{
						System.out.println("force sum error: " + len);
					}
					
					// torque sanity check:
					Vector3 x01 = Vector3.add(Vector3.multiply(x0, 0.5), Vector3.multiply(x1, 0.5));
					Vector3[] verts = new Vector3[4];
					verts[0] = x0;
					verts[1] = x1;
					verts[2] = x2;
					verts[3] = x3;
					Vector3[] terms = new Vector3[4];
					terms[0] = x0_term;
					terms[1] = x1_term;
					terms[2] = x2_term;
					terms[3] = x3_term;
					Vector3 torque = new Vector3(0.0, 0.0, 0.0);
					for (int i = 0; i < 4; i++)
					{
						Vector3 vi_x01 = Vector3.subtract(x01, verts[i]);
						Vector3 nf = terms[i].get_normalized();
						double lambda = Vector3.dot_product(nf, vi_x01);
						Vector3 u_p = Vector3.add(verts[i], Vector3.multiply(nf, lambda));
						Vector3 h = Vector3.subtract(x01, u_p);
						Vector3 torque_vi = Vector3.cross_product(h, terms[i]);
						torque.add_self(torque_vi);
					}
					double tlen = torque.length();
					if (tlen > 0.01)
					{
						System.out.println("torque error: " + tlen);
					}
				}
			}
		}	
		
		return r;
	}

	static void add_area_forces(Vector3[] G)
	{
	}
	
	/**
	 * Compacts forces to free vertices in vertex order, the order compute_J_taucs uses for rows
	 * and move_free_vertices for dx; forces needs an entry per vertex position.
	 */
	static Vector3[] get_free_forces(Vector3[] forces, Polyhedron mesh)
	{
		int count = 0;
		for (int i = 0; i < mesh.vertices.size(); i++)
		{
			if (!mesh.vertices(i).is_fixed()) count++;
		}
		
		Vector3[] x = new Vector3[count];
		count = 0;
		for (int i = 0; i < mesh.vertices.size(); i++)
		{
			if (!mesh.vertices(i).is_fixed()) x[count++] = forces[i];
		}
		return x;
	}

	/**
	 * Besides holding the Laplacian, an entry here marks that the cached H for that mesh includes
	 * the area term; the solvers test for it to decide whether to clear.
	 */
	static HashMap precomputed_L = new HashMap();
	
	static double[][] get_precomputed_L (Polyhedron h)
	{
		double[][] L = (double[][]) precomputed_L.get(h);
		return L;
	}

	static void set_precomputed_L (Polyhedron h, double[][] L)
	{
		precomputed_L.put(h, L);
	}
}
