package teddy;

import VisualNumerics.math.DoubleLU;
import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.DoubleSVD;

import java.util.ArrayList;

import ui.Debug;

import umfpack.Umfpack;

/**
 * to deal with surface curve edit
 */
public class LaplacianCurveEdit3 {

    /**
     * One native solver instance is shared by every LaplacianCurveEdit3, and the matrix handle A
     * is static too, so a second editor that compiles releases and replaces the first editor's
     * system.
     */
    private static Umfpack solver = new Umfpack();

    static boolean USE_L0 = true;
    static boolean USE_L0_R = false;
    static boolean SHOW_FRAMES = true;
    static double W = 0.1;

    /**
     * compile the system with fixed points
     * handle might not be between low and high, this is assumed that the handle
     * is in the surface path, but the best deformation direction is not parallel
     * to the surface path direction
     * the requirement is for the embedded coarse mesh, the whole loop
     * area will be remeshed, not only the region between (low,high)
     */
    public void compile(SurfacePath path, int index_low, int index_handle, int index_high) {

        // The involved range reaches one vertex past each end so that the neighbours outside [low,
        // high] are pinned and the edit blends into the rest of the path.
        index_low_involved = index_low - 1;
        index_high_involved = index_high + 1;
        // On an open path there is no vertex before 0 or after size-1, so the end is clamped and
        // then counts both as the bound and as the involved neighbour.
        if (!path.loop) {
            if (index_low == 0) {
                index_low_involved = index_low = 0;
            }
            if (index_high == path.size() - 1) {
                index_high_involved = index_high = path.size() - 1;
            }
        }

        n_involved = index_high_involved - index_low_involved + 1;
        // With L0 each of the n_involved-1 edges gives one Laplacian; the midpoint (L1) form needs
        // both neighbours, so it only gives n_involved-2.
        n_laplacians_P = USE_L0 ? (n_involved - 1) : (n_involved - 2);
        n_laplacians_R = USE_L0_R ? (n_involved - 1) : (n_involved - 2);

        //copy and down vertex pointers
        vs = new Vertex[n_involved];
        for (int i = index_low_involved; i <= index_high_involved; i++) {
            Vertex v = path.getVertex(i);
            vs[i - index_low_involved] = v;
        }

        fixed_vertices = new ArrayList();
        // Duplicates are avoided, so each fixed vertex adds exactly one row triple; the handle is
        // added only when it lies strictly inside (low, high).
        fixed_vertices.add(new Integer(index_low_involved));
        if (index_low != index_low_involved) {
            fixed_vertices.add(new Integer(index_low));
        }

        //handle
        if (index_handle > index_low && index_handle < index_high) {
            fixed_vertices.add(new Integer(index_handle));
        }

        if (index_high != index_high_involved) {
            fixed_vertices.add(new Integer(index_high));
        }
        fixed_vertices.add(new Integer(index_high_involved));
        n_fixed = fixed_vertices.size();

        fixed = new boolean[n_involved];
        // The fixed flags are set even for a handle outside the range, so that vertex keeps its
        // position in set_positions and the L1 adjust; its index must still lie within [low-1,
        // high+1].
        fixed[index_low_involved - index_low_involved] = true;
        fixed[index_low - index_low_involved] = true;
        fixed[index_high - index_low_involved] = true;
        fixed[index_handle - index_low_involved] = true;
        fixed[index_high_involved - index_low_involved] = true;


        //the original Laplacian
        original_laplacians = new Vector3[n_laplacians_P];
        for (int i = 0; i < n_laplacians_P; i++) {
            if (USE_L0) {
                original_laplacians[i] = new Vector3(vs[i], vs[i + 1]);
            } else {
                original_laplacians[i] = new Vector3(
                        Vertex.mid_point(vs[i], vs[i + 2]),
                        vs[i + 1]);
            }
        }

        // The L1 system is built from the rest positions and the fixed list, so it has to be
        // prepared here, before any update moves vs.
        if (USE_L0 && ENABLE_FINAL_L1_ADJUST) {
            prepare_for_laplacian_L1_adjust();
        }

        //initial R
        R = new double[n_involved][][];
        for (int i = 0; i < n_involved; i++) {
            R[i] = create_identity_matrix33();
        }

        // The rest copies are anchors when debug frames are drawn, and keep the rest normals that
        // the frames turn; the Laplacians above already hold the rest geometry.
        original_vs = new Vertex[n_involved];
        for (int i = 0; i < vs.length; i++) {
            original_vs[i] = new Vertex(vs[i]);
            original_vs[i].prescribed_normal = vs[i].prescribed_normal;
        }

        construct_A_and_B();
    }

    int n_laplacians_P;
    int n_laplacians_R;

    int n_involved;
    int n_fixed;

    int index_low_involved;
    int index_high_involved;
    ArrayList fixed_vertices;
    boolean[] fixed;

    /**
     * the input control points
     */
    Vertex[] vs;
    Vertex[] original_vs;

    /**
     * the original Euclidian Laplacians, P0_i-P1_i
     */
    Vector3[] original_laplacians;

    static int A = -1;

    /**
     * solve vxyz_rxyz represents [px0,py0,pz0,px1,py1,pz1,...,
     *  rx0,ry0,rz0,rx1,ry1,rz1,...]
     * there are four groups of equations
     * 1. laplacian
     * 2. rotation smoothness
     * 3. fixed points
     * 4. the first and last vertices rotation angles
     */
    double[] B;
    double[] vxyz_rxyz;

    /**
     * the rotation matrix
     */
    double R[][][];

    /**
     * Soft constraints: a weight of 10000 on a least-squares row makes that row dominate, so fixed
     * vertices and end rotations move only by about 1e-4 of the residual.
     */
    static int CONSTRAINT_WEIGHT = 10000;

    /**
     * update is called once everytime user drags the surface
     */
    public void update() {
        //initialize
        for (int i = 0; i < n_involved; i++) {
            // R starts from identity on every drag, so results do not build up across drags; every
            // pass linearises around the current R.
            set_identity_matrix33(R[i]);
        }
        // B follows the identity R and the handle as the caller has just moved it.
        update_B();
        //iterate a few times
        for (int i = 0; i < 4; i++) {
            //solve A*x=B
            solve();

            //update R
            update_R();

            update_B();
        }

        //now update the position
        if (USE_L0 && ENABLE_FINAL_L1_ADJUST) {
            // Only the rotations from the loop are used here; the L1 pass recomputes every free
            // position from the rotated L1 Laplacians.
            final_laplacian_L1_adjust();
        } else {
            set_positions();
        }

        if (SHOW_FRAMES) {
            Debug.clear_frames();
            for (int i = 0; i < n_involved; i++) {
                Debug.add_frame(original_vs[i], R[i]);
            }
        }

    }

    void construct_A_and_B() {
        if (A != -1) {
            solver.ReleaseMatrix(A);
        }
        // The row count has to match every block filled below: 3 per P Laplacian, 3 per R
        // smoothness term, 3 per fixed vertex, and 6 for the two end rotations. Columns hold 3
        // positions, then 3 rotation angles, for each vertex.
        A = solver.CreateMatrix(
                n_laplacians_P * 3 + n_laplacians_R * 3 + n_fixed * 3 + 6, //how many equations
                n_involved * 3 + n_involved * 3 //how many unknown
        );
        B = new double[n_laplacians_P * 3 + n_laplacians_R * 3 + n_fixed * 3 + 6];
        if (USE_L0) {
            for (int i = 0; i < n_laplacians_P; i++) {
                Vector3 l0 = this.original_laplacians[i];

                // This linearises pj - pi = R*l0 with R close to I + [r]x, so pj - pi - r x l0 =
                // l0. The skew terms (-l0.z, l0.y, ...) are the entries of -[l0]x that act on r.
                solver.SetMatrixEntry(A, i * 3 + 0, (i + 0) * 3 + 0, -1); //dpx
                solver.SetMatrixEntry(A, i * 3 + 0, (i + 1) * 3 + 0, 1); //dpx
                solver.SetMatrixEntry(A, i * 3 + 0, n_involved * 3 + (i + 0) * 3 + 0, 0); //drx
                solver.SetMatrixEntry(A, i * 3 + 0, n_involved * 3 + (i + 0) * 3 + 1, -l0.z); //dry
                solver.SetMatrixEntry(A, i * 3 + 0, n_involved * 3 + (i + 0) * 3 + 2, l0.y); //drz
                B[i * 3 + 0] = l0.x;

                solver.SetMatrixEntry(A, i * 3 + 1, (i + 0) * 3 + 1, -1); //dpy
                solver.SetMatrixEntry(A, i * 3 + 1, (i + 1) * 3 + 1, 1); //dpy
                solver.SetMatrixEntry(A, i * 3 + 1, n_involved * 3 + (i + 0) * 3 + 0, l0.z); //drx
                solver.SetMatrixEntry(A, i * 3 + 1, n_involved * 3 + (i + 0) * 3 + 1, 0); //dry
                solver.SetMatrixEntry(A, i * 3 + 1, n_involved * 3 + (i + 0) * 3 + 2, -l0.x); //drz
                B[i * 3 + 1] = l0.y;

                solver.SetMatrixEntry(A, i * 3 + 2, (i + 0) * 3 + 2, -1); //dpz
                solver.SetMatrixEntry(A, i * 3 + 2, (i + 1) * 3 + 2, 1); //dpz
                solver.SetMatrixEntry(A, i * 3 + 2, n_involved * 3 + (i + 0) * 3 + 0, -l0.y); //drx
                solver.SetMatrixEntry(A, i * 3 + 2, n_involved * 3 + (i + 0) * 3 + 1, l0.x); //dry
                solver.SetMatrixEntry(A, i * 3 + 2, n_involved * 3 + (i + 0) * 3 + 2, 0); //drz
                B[i * 3 + 2] = l0.z;
            }
        }
        //weight [-1/2, 1, -1/2]
        if (!USE_L0_R) {
            for (int i = 0; i < n_laplacians_R; i++) {
                solver.SetMatrixEntry(A, n_laplacians_P * 3 + i * 3 + 0, n_involved * 3 + (i + 0) * 3 + 0, W * -0.5); //drx
                solver.SetMatrixEntry(A, n_laplacians_P * 3 + i * 3 + 0, n_involved * 3 + (i + 1) * 3 + 0, W * 1); //drx
                solver.SetMatrixEntry(A, n_laplacians_P * 3 + i * 3 + 0, n_involved * 3 + (i + 2) * 3 + 0, W * -0.5); //drx
                B[n_laplacians_P * 3 + i * 3 + 0] = 0;

                solver.SetMatrixEntry(A, n_laplacians_P * 3 + i * 3 + 1, n_involved * 3 + (i + 0) * 3 + 1, W * -0.5); //dry
                solver.SetMatrixEntry(A, n_laplacians_P * 3 + i * 3 + 1, n_involved * 3 + (i + 1) * 3 + 1, W * 1); //dry
                solver.SetMatrixEntry(A, n_laplacians_P * 3 + i * 3 + 1, n_involved * 3 + (i + 2) * 3 + 1, W * -0.5); //dry
                B[n_laplacians_P * 3 + i * 3 + 1] = 0;

                solver.SetMatrixEntry(A, n_laplacians_P * 3 + i * 3 + 2, n_involved * 3 + (i + 0) * 3 + 2, W * -0.5); //drz
                solver.SetMatrixEntry(A, n_laplacians_P * 3 + i * 3 + 2, n_involved * 3 + (i + 1) * 3 + 2, W * 1); //drz
                solver.SetMatrixEntry(A, n_laplacians_P * 3 + i * 3 + 2, n_involved * 3 + (i + 2) * 3 + 2, W * -0.5); //drz
                B[n_laplacians_P * 3 + i * 3 + 2] = 0;
            }
        }

        for (int i = 0; i < fixed_vertices.size(); i++) {
            int j = ((Integer) fixed_vertices.get(i)).intValue();
            // Both the row and B are scaled by the same weight, so the row asks that p equal its
            // current value vs[j], which is the handle position the caller set before update.
            solver.SetMatrixEntry(A, n_laplacians_P * 3 + n_laplacians_R * 3 + 3 * i + 0, (j - index_low_involved) * 3 + 0, CONSTRAINT_WEIGHT); //dpx
            solver.SetMatrixEntry(A, n_laplacians_P * 3 + n_laplacians_R * 3 + 3 * i + 1, (j - index_low_involved) * 3 + 1, CONSTRAINT_WEIGHT); //dpy
            solver.SetMatrixEntry(A, n_laplacians_P * 3 + n_laplacians_R * 3 + 3 * i + 2, (j - index_low_involved) * 3 + 2, CONSTRAINT_WEIGHT); //dpz
            B[n_laplacians_P * 3 + n_laplacians_R * 3 + 3 * i + 0] = CONSTRAINT_WEIGHT * vs[j - index_low_involved].x;
            B[n_laplacians_P * 3 + n_laplacians_R * 3 + 3 * i + 1] = CONSTRAINT_WEIGHT * vs[j - index_low_involved].y;
            B[n_laplacians_P * 3 + n_laplacians_R * 3 + 3 * i + 2] = CONSTRAINT_WEIGHT * vs[j - index_low_involved].z;
        }

        //freeze the rotation of the first vertex
        solver.SetMatrixEntry(A, n_laplacians_P * 3 + n_laplacians_R * 3 + n_fixed * 3 + 0, n_involved * 3 + 0, CONSTRAINT_WEIGHT); //drx
        solver.SetMatrixEntry(A, n_laplacians_P * 3 + n_laplacians_R * 3 + n_fixed * 3 + 1, n_involved * 3 + 1, CONSTRAINT_WEIGHT); //dry
        solver.SetMatrixEntry(A, n_laplacians_P * 3 + n_laplacians_R * 3 + n_fixed * 3 + 2, n_involved * 3 + 2, CONSTRAINT_WEIGHT); //drz
        B[n_laplacians_P * 3 + n_laplacians_R * 3 + n_fixed * 3 + 0] = 0;
        B[n_laplacians_P * 3 + n_laplacians_R * 3 + n_fixed * 3 + 1] = 0;
        B[n_laplacians_P * 3 + n_laplacians_R * 3 + n_fixed * 3 + 2] = 0;

        //freeze the rotation of the last vertex
        solver.SetMatrixEntry(A, n_laplacians_P * 3 + n_laplacians_R * 3 + n_fixed * 3 + 3, n_involved * 3 + (n_involved - 1) * 3 + 0, CONSTRAINT_WEIGHT); //drx
        solver.SetMatrixEntry(A, n_laplacians_P * 3 + n_laplacians_R * 3 + n_fixed * 3 + 4, n_involved * 3 + (n_involved - 1) * 3 + 1, CONSTRAINT_WEIGHT); //dry
        solver.SetMatrixEntry(A, n_laplacians_P * 3 + n_laplacians_R * 3 + n_fixed * 3 + 5, n_involved * 3 + (n_involved - 1) * 3 + 2, CONSTRAINT_WEIGHT); //drz
        B[n_laplacians_P * 3 + n_laplacians_R * 3 + n_fixed * 3 + 3] = 0;
        B[n_laplacians_P * 3 + n_laplacians_R * 3 + n_fixed * 3 + 4] = 0;
        B[n_laplacians_P * 3 + n_laplacians_R * 3 + n_fixed * 3 + 5] = 0;

        //factorize A
        solver.FactorATA(A);
    }

    /**
     * The Laplacian rows follow R and the fixed-vertex rows the current positions; the rotation
     * rows stay zero. The rotation columns still linearise around the rest l0, not around the
     * current R.
     */
    void update_B() {
        for (int i = 0; i < fixed_vertices.size(); i++) {
            int j = ((Integer) fixed_vertices.get(i)).intValue();
            B[n_laplacians_P * 3 + n_laplacians_R * 3 + 3 * i + 0] = CONSTRAINT_WEIGHT * vs[j - index_low_involved].x;
            B[n_laplacians_P * 3 + n_laplacians_R * 3 + 3 * i + 1] = CONSTRAINT_WEIGHT * vs[j - index_low_involved].y;
            B[n_laplacians_P * 3 + n_laplacians_R * 3 + 3 * i + 2] = CONSTRAINT_WEIGHT * vs[j - index_low_involved].z;
        }

        if (USE_L0) {
            for (int i = 0; i < this.n_laplacians_P; i++) {
                final double r[][] = R[i];
                final Vector3 l0 = this.original_laplacians[i];

                //sign is positive, since dpi_pj=pj-pi, but original is in pj-pi
                B[i * 3 + 0] = dot_product(r[0], l0); //drx
                B[i * 3 + 1] = dot_product(r[1], l0); //dry
                B[i * 3 + 2] = dot_product(r[2], l0); //drz
            }
        }
    }

    static double dot_product(double a[], Vector3 b) {
        return a[0] * b.x + a[1] * b.y + a[2] * b.z;
    }

    /**
     * all unknowns stored with x,y,z,x,y,z,x,y,z triplets, positions first,
     * then rotations
     */
    void solve() {
        // After solve, the first n_involved*3 entries are positions and the rest are incremental
        // angles for each vertex.
        vxyz_rxyz = new double[n_involved * 3 + n_involved * 3];
        solver.SolveATA(A, B, vxyz_rxyz);
    }

    void update_R() {
        for (int i = 0; i < n_involved; i++) {
            final double rx = vxyz_rxyz[n_involved * 3 + i * 3 + 0];
            final double ry = vxyz_rxyz[n_involved * 3 + i * 3 + 1];
            final double rz = vxyz_rxyz[n_involved * 3 + i * 3 + 2];
            // (I + [r]x/2) is only a first-order rotation, so the product drifts away from
            // orthonormal; the SVD step moves it back onto a rotation.
            R[i] = cross_multiply(rx, ry, rz, R[i]);
            R[i] = get_closest_orthonormal(R[i]);
        }
    }

    /**
     * multiply with the rotation matrix, given the delta angles in X, Y, Z
     */
    double[][] cross_multiply(double rx, double ry, double rz, double[][] A) {
        double[][] R = {
            {1, -rz / 2, ry / 2},
            {rz / 2, 1, -rx / 2},
            {-ry / 2, rx / 2, 1}
        };

        return DoubleMatrix.multiply(R, A);
    }

    /**
     * we need to reorthonormal the R matrix after every small update
     */
    double[][] get_closest_orthonormal(double[][] R) {
        // For R = U S V^T the nearest orthogonal matrix in the Frobenius norm is U V^T, found by
        // dropping the singular values.
        DoubleSVD svd = new DoubleSVD(R);
        double[][] U = svd.U();
        double[][] V = svd.V();
        return DoubleMatrix.multiply(U, DoubleMatrix.transpose(V));
    }

    void set_positions() {
        double max = 0;
        for (int i = 0; i < n_involved; i++) {
            if (!fixed[i]) {
                // d and max are only computed and never read; the position is written directly
                // from the solution.
                double d = sq(vs[i].x - vxyz_rxyz[i + 3 + 0]) + sq(vs[i].y - vxyz_rxyz[i + 3 + 1]) + sq(vs[i].z - vxyz_rxyz[i + 3 + 2]);
                if (d > max) {
                    max = d;
                }

                vs[i].x = vxyz_rxyz[i * 3 + 0];
                vs[i].y = vxyz_rxyz[i * 3 + 1];
                vs[i].z = vxyz_rxyz[i * 3 + 2];
            }
        }
    }

    static double sq(double a) {
        return a * a;
    }

    void print_error() {
        double max = 0;
        for (int i = 0; i < n_laplacians_P; i++) {
            // This is the residual of the L0 equation pj - pi = R_i l0 for each edge, a diagnostic
            // only.
            double rx = -vs[i].x + vs[i + 1].x - dot_product(R[i][0], this.original_laplacians[i]);
            double ry = -vs[i].y + vs[i + 1].y - dot_product(R[i][1], this.original_laplacians[i]);
            double rz = -vs[i].z + vs[i + 1].z - dot_product(R[i][2], this.original_laplacians[i]);
            double d = Math.sqrt(rx * rx + ry * ry + rz * rz);
            if (d > max) {
                max = d;
            }
        }
        System.out.println("max " + max);
    }

    /**
     * this is the adjustment using L1 laplacian, after the previous L0 laplacian
     * iteration
     * the purpose is to make the most resulting surface curve visually fair
     */
    static boolean ENABLE_FINAL_L1_ADJUST = true;

    Vector3[] original_laplacians_L1;
    int n_laplacians;

    void prepare_for_laplacian_L1_adjust() {
        // One L1 Laplacian for every interior vertex, vs[i+1] set against the midpoint of its
        // neighbours.
        n_laplacians = n_involved - 2;

        original_laplacians_L1 = new Vector3[n_laplacians];

        for (int i = 0; i < n_laplacians; i++) {
            original_laplacians_L1[i] = new Vector3(
                    Vertex.mid_point(vs[i], vs[i + 2]),
                    vs[i + 1]);
        }

        // The id is static, like A, so it is released before rebuilding to avoid leaking native
        // matrices on a recompile.
        if (final_laplacian_L1_adjust_id != -1) {
            solver.ReleaseMatrix(final_laplacian_L1_adjust_id);
            final_laplacian_L1_adjust_id = -1;
        }
        int id = solver.CreateMatrix(
                n_laplacians + fixed_vertices.size(), n_involved
        );

        for (int i = 0; i < n_laplacians; i++) {
            // Row i is vs[i+1] - (vs[i]+vs[i+2])/2, the same form as original_laplacians_L1[i].
            solver.SetMatrixEntry(id, i, i, -0.5);
            solver.SetMatrixEntry(id, i, i + 1, 1);
            solver.SetMatrixEntry(id, i, i + 2, -0.5);
        }

        for (int i = 0; i < fixed_vertices.size(); i++) {
            int j = ((Integer) fixed_vertices.get(i)).intValue();
            solver.SetMatrixEntry(id, n_laplacians + i, j - index_low_involved, CONSTRAINT_WEIGHT);
        }

        solver.FactorATA(id);
        this.final_laplacian_L1_adjust_id = id;
    }

    static int final_laplacian_L1_adjust_id = -1;

    /**
     * use the cached solver to solve
     */
    void final_laplacian_L1_adjust() {
        int id = final_laplacian_L1_adjust_id;

        // x, y and z separate because the L1 system has no rotation unknowns, so one factorised
        // matrix serves three right-hand sides.
        double[] Bx = new double[n_laplacians + n_fixed];
        double[] By = new double[n_laplacians + n_fixed];
        double[] Bz = new double[n_laplacians + n_fixed];

        for (int i = 0; i < n_laplacians; i++) {
            // L1 Laplacian i belongs to the middle vertex i+1, so it is rotated by that vertex's
            // frame.
            Vector3 rotated_laplacian = rotate(this.R[i + 1], original_laplacians_L1[i]);

            Bx[i] = rotated_laplacian.x;
            By[i] = rotated_laplacian.y;
            Bz[i] = rotated_laplacian.z;
        }

        for (int i = 0; i < fixed_vertices.size(); i++) {
            int j = ((Integer) fixed_vertices.get(i)).intValue();
            Bx[n_laplacians + i] = vs[j - index_low_involved].x * CONSTRAINT_WEIGHT;
            By[n_laplacians + i] = vs[j - index_low_involved].y * CONSTRAINT_WEIGHT;
            Bz[n_laplacians + i] = vs[j - index_low_involved].z * CONSTRAINT_WEIGHT;
        }

        double[] x = new double[n_involved];
        double[] y = new double[n_involved];
        double[] z = new double[n_involved];

        solver.SolveATA(id, Bx, x);
        solver.SolveATA(id, By, y);
        solver.SolveATA(id, Bz, z);

        for (int i = 0; i < n_involved; i++) {
            if (!fixed[i]) {
                vs[i].x = x[i];
                vs[i].y = y[i];
                vs[i].z = z[i];
            }
        }

        //adjust the direction
        for (int i = 0; i < n_involved; i++) {
            if (!fixed[i]) {
                // A stored normal on a free vertex is its rest normal turned by its frame, so it
                // stays consistent with the bent curve.
                if (vs[i].prescribed_normal != null) {
                    vs[i].prescribed_normal = rotate(R[i], original_vs[i].prescribed_normal);
                }
            }
        }
    }

    /**
     * rotate a vector 
     */
    static Vector3 rotate(double R[][], Vector3 vec) {
        return new Vector3(
                dot_product(R[0], vec),
                dot_product(R[1], vec),
                dot_product(R[2], vec));
    }

    //////////////////////matrix auxiliary functions

    /**
     * create a identity matrix
     */
    double[][] create_identity_matrix33() {
        double I[][] = new double[3][3];
        I[0][0] = 1;
        I[1][1] = 1;
        I[2][2] = 1;
        return I;
    }

    void set_identity_matrix33(double I[][]) {
        I[0][0] = 1;
        I[0][1] = 0;
        I[0][2] = 0;
        I[1][0] = 0;
        I[1][1] = 1;
        I[1][2] = 0;
        I[2][0] = 0;
        I[2][1] = 0;
        I[2][2] = 1;
    }

    /**
     * A*x
     */
    public double[] multiply(double[][] A, double[] x) {
        return DoubleMatrix.multiply(A, x);
    }

    /**
     * Returns null if the factorisation throws, so callers must check for null.
     */
    public DoubleLU construct_doubleLU(double[][] A) {
        DoubleLU doubleLU = null;
        try {
            doubleLU = new DoubleLU(A);
        } catch (Exception e) {
            System.out.println("Solve failed! " + e);
        }
        return (doubleLU);
    }
}
