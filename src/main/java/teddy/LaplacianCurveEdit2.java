/*
 * Deforms a run of curve vertices with a Laplacian edit that solves for vertex positions and
 * per-vertex rotations together. compile must run first: it picks the affected range, records
 * which vertices are pinned, stores the original Laplacians and allocates the dense system. update
 * builds the system in A and B and solves it with the shared Umfpack solver. It then projects each
 * solved 3x3 block onto an orthonormal matrix and rewrites the free vertices, by default through a
 * second, prefactored system that rotates midpoint Laplacians. Pinned vertices stay among the
 * unknowns and are held by rows scaled by CONSTRAINT_WEIGHT.
 */
package teddy;

import java.util.ArrayList;

import ui.Debug;

import umfpack.Umfpack;

public class LaplacianCurveEdit2
{

    /**
     * Shared by every instance; matrices are created, factored and released through integer ids.
     */
    private static Umfpack solver = new Umfpack();

    /**
     * When true, position Laplacians come from neighbouring pairs (n_involved - 1 of them); when
     * false, from the midpoint of two neighbours to the middle vertex (n_involved - 2).
     */
    static boolean USE_L0 = true;
    static boolean USE_L0_R = true;
    static boolean SHOW_FRAMES = true;
    static double W = 1;
    /**
     * With USE_L0, this replaces set_positions with the midpoint-Laplacian solve in
     * final_laplacian_L1_adjust.
     */
    static boolean ENABLE_FINAL_L1_ADJUST = true;

    int n_laplacians_P;
    int n_laplacians_R;
    int n_involved;
    int n_fixed;
    int index_low_involved, index_high_involved;
    ArrayList fixed_vertices;
    boolean fixed[];
    Vertex vs[];
    Vertex original_vs[];
    Vector3 original_laplacians[];
    double A[][], B[], vxyz_rxyz[];
    double R[][][];
    /**
     * Pin rows use this weight in both systems, so the least-squares solution keeps pinned values
     * nearly exact against the unit-weight rows.
     */
    static int CONSTRAINT_WEIGHT = 10000;


    public void compile(SurfacePath loop, int index_low,
	int index_handle, int index_high)
    {
	// get the range of vertices we will operate on and allocate arrays
	index_low_involved = index_low - 1;
	index_high_involved = index_high + 1;
	// An open curve cannot extend past its ends, so an end index serves as its own extra vertex,
	// and the separate control point is then skipped below.
	if (loop.loop == false)
	{
	    if (index_low == 0)
		index_low_involved = index_low = 0; // corner case
	    if (index_high == loop.size() - 1)
		index_high_involved = index_high = loop.size() - 1;
	}
	// Example: index_low 5, index_handle 8 and index_high 10 on a loop give local vertices 4..11,
	// so n_involved is 8 and, with USE_L0, there are 7 position Laplacians.
	n_involved = index_high_involved - index_low_involved + 1;
	n_laplacians_P = USE_L0 ? n_involved - 1 : n_involved - 2;
	n_laplacians_R = USE_L0_R ? n_involved - 1 : n_involved - 2;

	// create vs[] array and copy points
	vs = new Vertex[n_involved];
	for (int i = index_low_involved; i <= index_high_involved; i++)
	{
	    Vertex v = loop.getVertex(i);
	    vs[i - index_low_involved] = v;
	}

	// create fixed vertex array list
	fixed_vertices = new ArrayList();
	// These are absolute curve indices, and every use subtracts index_low_involved. In the example
	// above the list is 4, 5, 8, 10, 11, so n_fixed is 5.
	fixed_vertices.add(new Integer(index_low_involved)); // two virtual points
	if (index_low != index_low_involved) // control points
	    fixed_vertices.add(new Integer(index_low));
	// The handle is added only when strictly inside the range, because the ends are already in the
	// list.
	if (index_handle > index_low && index_handle < index_high) // handle point if any
	    fixed_vertices.add(new Integer(index_handle));
	if (index_high != index_high_involved)
	    fixed_vertices.add(new Integer(index_high));
	fixed_vertices.add(new Integer(index_high_involved));
	n_fixed = fixed_vertices.size();
	fixed = new boolean[n_involved];
	// These are the same vertices in local indices, so the position updates skip them.
	fixed[index_low_involved - index_low_involved] = true;
	fixed[index_low - index_low_involved] = true;
	fixed[index_high - index_low_involved] = true;
	fixed[index_handle - index_low_involved] = true;
	fixed[index_high_involved - index_low_involved] = true;

	// compute Laplacians
	original_laplacians = new Vector3[n_laplacians_P];
	// Laplacians come from the positions at compile time and stay unchanged across updates.
	for (int i = 0; i < n_laplacians_P; i++)
	    if (USE_L0)
		original_laplacians[i] = new Vector3(vs[i], vs[i + 1]);
	    else
		original_laplacians[i] = new Vector3(
		    Vertex.mid_point(vs[i], vs[i + 2]), vs[i + 1]);
	if (USE_L0 && ENABLE_FINAL_L1_ADJUST)
	    prepare_for_laplacian_L1_adjust();

	// matrices and vectors
	R = new double[n_involved][][];

	// create identity matrices
	for (int i = 0; i < n_involved; i++)
	    R[i] = create_identity_matrix33();

	// save the original vertex positions
	original_vs = new Vertex[n_involved];
	// These are copies, used only as origins for the debug frames.
	for (int i = 0; i < vs.length; i++)
	    original_vs[i] = new Vertex(vs[i]);

	// allocate resources
	A = new double[n_laplacians_P * 3 + n_laplacians_R * 9 + n_fixed * 3
	    + 18][n_involved * 3 + n_involved * 9];
	// Rows: 3 per position Laplacian, 9 per rotation smoothness pair, 3 per fixed vertex, and 18
	// pinning the first and last rotation. Columns: 3 coordinates per vertex, then 9 row-major
	// rotation entries per vertex. In the example: 21 + 63 + 15 + 18 = 117 rows and 24 + 72 = 96
	// columns.
	B = new double[n_laplacians_P * 3 + n_laplacians_R * 9 + n_fixed * 3
	    + 18];
    }

    /**
     * Every call starts from identity rotations, so a result does not depend on earlier updates.
     */
    public void update()
    {
	// warm up and update the rotations
	for (int i = 0; i < n_involved; i++)
	    R[i] = create_identity_matrix33();
	int K =
	    (!ENABLE_FINAL_L1_ADJUST) ? 1
		: 1;
	for (int k = 0; k < K; k++)
	{
	    // Each pass rebuilds the system, solves positions and rotations together, then
	    // orthonormalises the rotations.
	    compute_A_and_B();
	    solve();
	    update_R();
	}

	// recompute the position from R
	if (USE_L0 && ENABLE_FINAL_L1_ADJUST)
	    final_laplacian_L1_adjust();
	else
	    set_positions();

	// debug
	if (SHOW_FRAMES)
	{
	    Debug.clear_frames();
	    for (int i = 0; i < n_involved; i++)
		Debug.add_frame(original_vs[i], R[i]);
	}
    }

    /**
     * Laplacian and smoothness rows of B are never written, so they stay at the zeros they were
     * allocated with.
     */
    void compute_A_and_B()
    {
	// laplacian equations
	for (int i = 0; i < n_laplacians_P; i++)
	{
	    Vector3 l0 = original_laplacians[i];
	    // Row triple i encodes p_{i+1} - p_i - R_i l0 = 0. Row r of R_i sits at columns
	    // n_involved*3 + i*9 + 3r onward and is dotted with the stored Laplacian.
	    A[i * 3 + 0][(i + 0) * 3 + 0] = -1; // p_i.x
	    A[i * 3 + 0][(i + 1) * 3 + 0] = 1; // p_{i+1}.x
	    A[i * 3 + 0][n_involved * 3 + (i + 0) * 9 + 0] = -l0.x; // r_i.xx
	    A[i * 3 + 0][n_involved * 3 + (i + 0) * 9 + 1] = -l0.y; // r_i.xy
	    A[i * 3 + 0][n_involved * 3 + (i + 0) * 9 + 2] = -l0.z; // r_i.xz

	    A[i * 3 + 1][(i + 0) * 3 + 1] = -1; // p_i.y
	    A[i * 3 + 1][(i + 1) * 3 + 1] = 1; // p_{i+1}.y
	    A[i * 3 + 1][n_involved * 3 + (i + 0) * 9 + 3] = -l0.x; // r_i.yx
	    A[i * 3 + 1][n_involved * 3 + (i + 0) * 9 + 4] = -l0.y; // r_i.yy
	    A[i * 3 + 1][n_involved * 3 + (i + 0) * 9 + 5] = -l0.z; // r_i.yz

	    A[i * 3 + 2][(i + 0) * 3 + 2] = -1; // p_i.z
	    A[i * 3 + 2][(i + 1) * 3 + 2] = 1; // p_{i+1}.z
	    A[i * 3 + 2][n_involved * 3 + (i + 0) * 9 + 6] = -l0.x; // r_i.zx
	    A[i * 3 + 2][n_involved * 3 + (i + 0) * 9 + 7] = -l0.y; // r_i.zy
	    A[i * 3 + 2][n_involved * 3 + (i + 0) * 9 + 8] = -l0.z; // r_i.zz
	}

	// rotation smoothness equations
	for (int i = 0; i < n_laplacians_R; i++)
	    for (int j = 0; j < 9; j++)
	    {
		// Each entry of R_i minus the same entry of R_{i+1}, scaled by W, asks neighbouring
		// rotations to agree.
		A[n_laplacians_P * 3 + i * 9 + j][n_involved * 3 + (i + 0)
		    * 9 + j] = W * 1;
		A[n_laplacians_P * 3 + i * 9 + j][n_involved * 3 + (i + 1)
		    * 9 + j] = W * -1;
	    }

	// fixed vertices equations
	for (int i = 0; i < fixed_vertices.size(); i++)
	{
	    // Each pin row says CONSTRAINT_WEIGHT times a coordinate equals CONSTRAINT_WEIGHT times
	    // the current value in vs, so pinned vertices keep their present positions.
	    int j = ((Integer)fixed_vertices.get(i)).intValue();
	    A[n_laplacians_P * 3 + n_laplacians_R * 9 + 3 * i + 0][(j
		- index_low_involved) * 3 + 0] = CONSTRAINT_WEIGHT;
	    A[n_laplacians_P * 3 + n_laplacians_R * 9 + 3 * i + 1][(j
		- index_low_involved) * 3 + 1] = CONSTRAINT_WEIGHT;
	    A[n_laplacians_P * 3 + n_laplacians_R * 9 + 3 * i + 2][(j
		- index_low_involved) * 3 + 2] = CONSTRAINT_WEIGHT;
	    B[n_laplacians_P * 3 + n_laplacians_R * 9 + 3 * i + 0] =
		CONSTRAINT_WEIGHT
		* vs[j - index_low_involved].x;
	    B[n_laplacians_P * 3 + n_laplacians_R * 9 + 3 * i + 1] =
		CONSTRAINT_WEIGHT
		* vs[j - index_low_involved].y;
	    B[n_laplacians_P * 3 + n_laplacians_R * 9 + 3 * i + 2] =
		CONSTRAINT_WEIGHT
		* vs[j - index_low_involved].z;
	}

	// first and last R
	for (int j = 0; j < 9; j++)
	{
	    // The first and last rotation are pinned to identity: B holds CONSTRAINT_WEIGHT at block
	    // entries 0, 4 and 8, the diagonal in row-major order, and 0 elsewhere.
	    A[n_laplacians_P * 3 + n_laplacians_R * 9 + n_fixed * 3 + j][n_involved
		* 3 + j] = CONSTRAINT_WEIGHT;
	    B[n_laplacians_P * 3 + n_laplacians_R * 9 + n_fixed * 3 + j] =
		(j == 0 || j == 4 || j == 8) ? CONSTRAINT_WEIGHT : 0;

	    A[n_laplacians_P * 3 + n_laplacians_R * 9 + n_fixed * 3 + 9 + j][n_involved
		* 3 + (n_involved - 1) * 9 + j] = CONSTRAINT_WEIGHT;
	    B[n_laplacians_P * 3 + n_laplacians_R * 9 + n_fixed * 3 + 9 + j] =
		(j == 0 || j == 4 || j == 8) ? CONSTRAINT_WEIGHT : 0;
	}

	Util.store(A, "curve.txt");
    }

    static double dot_product(double a[], Vector3 b)
    {
	return a[0] * b.x + a[1] * b.y + a[2] * b.z;
    }

    /**
     * Only nonzero entries of the dense A are copied into a fresh solver matrix. After the solve
     * the matrix is released, so nothing persists between calls.
     */
    void solve()
    {
	// create and factor
	int id = solver.CreateMatrix(A.length, A[0].length);
	for (int i = 0; i < A.length; i++)
	    for (int j = 0; j < A[i].length; j++)
		if (A[i][j] != 0)
		    solver.SetMatrixEntry(id, i, j, A[i][j]);

	// factor and solve
	solver.FactorATA(id);
	// The result follows A's column layout: positions first, then rotation entries.
	vxyz_rxyz = new double[A[0].length];
	solver.SolveATA(id, B, vxyz_rxyz);

	// release
	solver.ReleaseMatrix(id);
    }

    void update_R()
    {
	for (int i = 0; i < n_involved; i++)
	{
	    // Reads back the 9 entries of each vertex in the same row-major order used by
	    // compute_A_and_B.
	    R[i][0][0] = vxyz_rxyz[n_involved * 3 + i * 9 + 0];
	    R[i][0][1] = vxyz_rxyz[n_involved * 3 + i * 9 + 1];
	    R[i][0][2] = vxyz_rxyz[n_involved * 3 + i * 9 + 2];
	    R[i][1][0] = vxyz_rxyz[n_involved * 3 + i * 9 + 3];
	    R[i][1][1] = vxyz_rxyz[n_involved * 3 + i * 9 + 4];
	    R[i][1][2] = vxyz_rxyz[n_involved * 3 + i * 9 + 5];
	    R[i][2][0] = vxyz_rxyz[n_involved * 3 + i * 9 + 6];
	    R[i][2][1] = vxyz_rxyz[n_involved * 3 + i * 9 + 7];
	    R[i][2][2] = vxyz_rxyz[n_involved * 3 + i * 9 + 8];

	    // The least-squares blocks need not be rotations, so each one is replaced by an
	    // orthonormal matrix.
	    R[i] = get_closest_orthonormal(R[i]);
	}
    }

    double[][] get_closest_orthonormal(double R[][])
    {
	// With R = U S V^T, the product U V^T is the orthogonal matrix nearest R in the Frobenius
	// norm.
	VisualNumerics.math.DoubleSVD svd = new VisualNumerics.math.DoubleSVD(
	    R);
	return VisualNumerics.math.DoubleMatrix.multiply(svd.U(),
	    VisualNumerics.math.DoubleMatrix.transpose(svd.V()));
    }

    /**
     * Only non-fixed vertices are overwritten, writing into the Vertex objects held in vs.
     */
    void set_positions()
    {
	// fix each point p_i
	double max = 0;
	for (int i = 0; i < n_involved; i++)
	{
	    // update the positions for non-control points
	    if (!fixed[i])
	    {
		double d = sq(vs[i].x - vxyz_rxyz[i + 3 + 0])
		    + sq(vs[i].y - vxyz_rxyz[i + 3 + 1])
		    + sq(vs[i].z - vxyz_rxyz[i + 3 + 2]);
		if (d > max)
		    max = d;

		vs[i].x = vxyz_rxyz[i * 3 + 0];
		vs[i].y = vxyz_rxyz[i * 3 + 1];
		vs[i].z = vxyz_rxyz[i * 3 + 2];
	    }
	}
    }

    static double sq(double a)
    {
	return a * a;
    }

    int n_laplacians;
    Vector3 original_laplacians_L1[];

    /**
     * Builds and factors the system for one coordinate. Each interior vertex gets one row of -0.5,
     * 1, -0.5 (the vertex minus its neighbours' midpoint), and each fixed vertex gets one weighted
     * row.
     */
    void prepare_for_laplacian_L1_adjust()
    {
	n_laplacians = n_involved - 2;

	original_laplacians_L1 = new Vector3[n_laplacians];
	for (int i = 0; i < n_laplacians; i++)
	    original_laplacians_L1[i] = new Vector3(Vertex.mid_point(vs[i],
		vs[i + 2]), vs[i + 1]);

	// The id is static, so a later compile by any instance releases the previous factorization.
	if (final_laplacian_L1_adjust_id != -1)
	{
	    solver.ReleaseMatrix(final_laplacian_L1_adjust_id);
	    final_laplacian_L1_adjust_id = -1;
	}

	// create equations
	int id = solver.CreateMatrix(n_laplacians + fixed_vertices.size(),
	    n_involved);
	for (int i = 0; i < n_laplacians; i++)
	{
	    solver.SetMatrixEntry(id, i, i, -0.5);
	    solver.SetMatrixEntry(id, i, i + 1, 1);
	    solver.SetMatrixEntry(id, i, i + 2, -0.5);
	}
	for (int i = 0; i < fixed_vertices.size(); i++)
	{
	    int j = ((Integer)fixed_vertices.get(i)).intValue();
	    solver.SetMatrixEntry(id, n_laplacians + i, j - index_low_involved,
		CONSTRAINT_WEIGHT);
	}
	// Only the factorization is kept, and each update reuses it for three right-hand sides.
	solver.FactorATA(id);

	final_laplacian_L1_adjust_id = id;
    }

    static int final_laplacian_L1_adjust_id = -1;

    /**
     * Needs the factorization and sizes from the latest prepare_for_laplacian_L1_adjust.
     */
    void final_laplacian_L1_adjust()
    {
	int id = final_laplacian_L1_adjust_id;
	double bx[] = new double[n_laplacians + n_fixed]
	    , by[] = new double[n_laplacians + n_fixed]
	    , bz[] = new double[n_laplacians + n_fixed];
	// Laplacian i is centred on local vertex i + 1, so it is rotated by R[i + 1]. The first and
	// last vertices have no Laplacian row.
	for (int i = 0; i < n_laplacians; i++)
	{
	    // rotate original laplacian by updated R
	    Vector3 rotated_laplacian = rotate(R[i + 1],
		original_laplacians_L1[i]);
	    bx[i] = rotated_laplacian.x;
	    by[i] = rotated_laplacian.y;
	    bz[i] = rotated_laplacian.z;
	}
	// Pin right-hand sides match the weighted rows, so pinned vertices stay at their current vs
	// positions.
	for (int i = 0; i < fixed_vertices.size(); i++)
	{
	    int j = ((Integer)fixed_vertices.get(i)).intValue();
	    bx[n_laplacians + i] = vs[j - index_low_involved].x
		* CONSTRAINT_WEIGHT;
	    by[n_laplacians + i] = vs[j - index_low_involved].y
		* CONSTRAINT_WEIGHT;
	    bz[n_laplacians + i] = vs[j - index_low_involved].z
		* CONSTRAINT_WEIGHT;
	}
	double x[] = new double[n_involved]
	    , y[] = new double[n_involved]
	    , z[] = new double[n_involved];
	// Each coordinate is solved separately against the same factored matrix.
	solver.SolveATA(id, bx, x);
	solver.SolveATA(id, by, y);
	solver.SolveATA(id, bz, z);

	// update positions
	for (int i = 0; i < n_involved; i++)
	    if (!fixed[i])
	    {
		vs[i].x = x[i];
		vs[i].y = y[i];
		vs[i].z = z[i];
	    }

    }

    /**
     * Multiplies R by vec, one row dot product per component.
     */
    static Vector3 rotate(double R[][], Vector3 vec)
    {
	return new Vector3(dot_product(R[0], vec), dot_product(R[1], vec),
	    dot_product(R[2], vec));
    }

    /**
     * A fresh matrix is returned on each call, so entries of R never share storage.
     */
    double[][] create_identity_matrix33()
    {
	double I[][] = new double[3][3];
	I[0][0] = 1;
	I[1][1] = 1;
	I[2][2] = 1;
	return I;
    }

    public double[] multiply(double A[][], double x[])
    {
	return VisualNumerics.math.DoubleMatrix.multiply(A, x);
    }

    /**
     * If the constructor throws, this prints the exception and returns null, so callers must check
     * for null.
     */
    public VisualNumerics.math.DoubleLU construct_doubleLU(double A[][])
    {
	VisualNumerics.math.DoubleLU doubleLU = null;
	try
	{
	    doubleLU = new VisualNumerics.math.DoubleLU(A);
	}
	catch (Exception e)
	{
	    System.out.println("Solve failed! " + e);
	}
	return doubleLU;
    }

}
