/*
 * Deforms a run of vertices on a SurfacePath in place while keeping the shape of each stretch as
 * it turns, given the vertices that compile pins down: both ends of the run plus an optional
 * handle. compile must run before update. It picks the vertices, marks the pinned ones, stores the
 * starting edge (or neighbour-average) vectors, sets one identity rotation per vertex and, when
 * the final adjust is on, factors a smaller system in advance. Each update builds a sparse
 * least-squares system over positions and small rotation angles, solves it, folds the angles into
 * the rotations, and writes positions back into the shared Vertex objects. The Umfpack solver and
 * the id of the prepared factorization are static, so every instance shares them.
 */
package teddy;

import VisualNumerics.math.DoubleLU;
import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.DoubleSVD;

import java.util.ArrayList;

import ui.Debug;

import umfpack.Umfpack;

/**
 * Holds per-edit state between compile and repeated update calls; the Vertex objects in vs belong
 * to the path, so every update moves the path itself.
 */
public class LaplacianCurveEdit {
    /**
     * One sparse solver shared by all instances; matrices live inside it and are reached through
     * integer ids that must be released when no longer needed.
     */
    static private Umfpack solver = new Umfpack();

    /**
     * When true, shape terms compare edge vectors v[i+1] - v[i] (n_involved - 1 of them); when
     * false, each interior vertex is compared with the average of its two neighbours (n_involved -
     * 2 terms).
     */
    static boolean USE_L0 = true;

    /**
     * Chooses first differences (true) or neighbour-average second differences (false) for
     * smoothing the rotations along the run.
     */
    static boolean USE_L0_R = false;       

    /**
     * When set, update redraws one debug frame per involved vertex after each solve.
     */
    static boolean SHOW_FRAMES = false;

    /**
     * Computed once when the class loads, after USE_L0 is set, so with the values shown W is 1.0;
     * changing USE_L0 later leaves W as it was.
     */
    static double W = USE_L0? 1.0 : 0.1;

    // optimizing positions for L1 after rotation
    static boolean ENABLE_FINAL_L1_ADJUST = true;

    /**
     * Number of shape rows groups, three scalar rows each; set in compile from USE_L0.
     */
    int n_laplacians_P;
    /**
     * Number of rotation-smoothing groups, nine scalar rows each (one per entry of a 3x3 matrix).
     */
    int n_laplacians_R;

    /**
     * Count of vertices in vs, including the one extra on each side of the edited range when it
     * exists.
     */
    int n_involved;
    
    /**
     * Size of fixed_vertices; each entry adds three weighted position rows to the system.
     */
    int n_fixed;
    /**
     * Path index of vs[0]; every path index j maps to local index j - index_low_involved.
     */
    int index_low_involved;
    /**
     * Path index of the last entry of vs.
     */
    int index_high_involved;
    /**
     * Path indices (Integer) of the pinned vertices, in ascending order with no repeats, as built
     * in compile.
     */
    ArrayList fixed_vertices; // indeces

    /**
     * Local flags for pinned vertices; these are never overwritten when solved positions are
     * written back.
     */
    boolean[] fixed;
 
    /**
     * References to the path's own vertices for the involved range, not copies.
     */
    Vertex[] vs;
    /**
     * Independent copies of the starting vertices, used as frame origins and as the source of
     * starting normals.
     */
    Vertex[] original_vs;

    /**
     * Starting shape vectors, measured once in compile; each solve asks the current geometry to
     * match these after rotation.
     */
    Vector3[] original_laplacians;
    
    /**
     * Only its column count, 6 * n_involved, is read, to size the solution vector in solve.
     */
    double[][] A;
    /**
     * Right-hand side, laid out in the same row order as the sparse matrix: shape rows, smoothing
     * rows, position rows, then six end-rotation rows.
     */
    double[] B;
    /**
     * Solution of the last solve: positions x,y,z of every vertex in the first 3 * n_involved
     * slots, then rotation angles rx,ry,rz per vertex.
     */
    double[] vxyz_rxyz;

    /**
     * One 3x3 rotation per involved vertex, stored row by row; starts as identity and is updated
     * after each solve.
     */
    double[][][] R;    

    /**
     * Penalty weight that makes position and end-rotation rows dominate the least-squares fit;
     * with 10000, a pinned vertex off by 0.001 costs as much as a shape row off by 10.
     */
    static int CONSTRAINT_WEIGHT = 10000;

    /**
     * Requires index_low <= index_handle <= index_high on the path, since the handle is marked in
     * fixed at local index index_handle - index_low_involved and an index outside the involved
     * range would fail. Must run before update.
     */
    public void compile(SurfacePath path, 
                        int index_low, int index_handle, int index_high) {
        // Widen the range by one vertex each side, so that the edited range is bordered by
        // vertices that stay pinned.
        index_low_involved = index_low - 1;
        index_high_involved = index_high + 1;
        // Only open paths clamp; a loop keeps the widened indices as computed.
        if (! path.loop) {
            if (index_low == 0) {
                // At the start of an open path there is no vertex before index 0, so the range
                // begins at 0 and index_low equals index_low_involved.
                index_low_involved = index_low = 0;
            }
            if (index_high == path.size() - 1) {
                // Likewise at the end of an open path, so no index past size() - 1 is used.
                index_high_involved = index_high = path.size() - 1;
            }
        }
        // Example: index_low 3, index_high 7 on an open path of 10 vertices gives involved 2..8
        // and n_involved 7.
        this.n_involved = index_high_involved - index_low_involved + 1;
        // For that example, with USE_L0 this gives 6 edge vectors.
        this.n_laplacians_P = 
            USE_L0? 
              n_involved - 1
              : 
              n_involved - 2;
        // With USE_L0_R false this gives 5 smoothing groups for 7 vertices, each needing three
        // consecutive rotations.
        this.n_laplacians_R = 
            USE_L0_R? 
              n_involved - 1
              :
              n_involved - 2;

        this.vs = new Vertex[n_involved];
        // Copy references in path order so local index k is path index index_low_involved + k.
        for (int i = index_low_involved; i <= index_high_involved; i++) {
            Vertex v = path.getVertex(i);
            this.vs[i - index_low_involved] = v;
        }
        
        this.fixed_vertices = new ArrayList();
        // The outer ends are always pinned; the inner ends and the handle are added only if
        // distinct, so no index appears twice. For low 3, handle 5, high 7 the list is 2, 3, 5, 7,
        // 8.
        fixed_vertices.add(new Integer(index_low_involved));
        // When clamping made index_low equal index_low_involved, adding it again would duplicate a
        // constraint row.
        if (index_low != index_low_involved) {
            fixed_vertices.add(new Integer(index_low));
        }
        // A handle equal to index_low or index_high is already in the list through those entries
        // (or through the outer ends after clamping), so it is added only when strictly inside.
        if (index_handle > index_low
            && index_handle < index_high) {
            fixed_vertices.add(new Integer(index_handle));
        }
        if (index_high != index_high_involved) {
            fixed_vertices.add(new Integer(index_high));
        }        
        fixed_vertices.add(new Integer(index_high_involved));

        // Every later row count and right-hand side size depends on this value, so fixed_vertices
        // must not change after compile.
        this.n_fixed = fixed_vertices.size();

        this.fixed = new boolean[n_involved];
        // The same five indices as the list; repeats simply set the same flag twice. For the
        // example, local flags 0, 1, 3, 5 and 6 are set.
        fixed[index_low_involved - index_low_involved] = true;
        fixed[index_low - index_low_involved] = true;
        fixed[index_high - index_low_involved] = true;
        fixed[index_handle - index_low_involved] = true;
        fixed[index_high_involved - index_low_involved] = true;

        // Sized by n_laplacians_P so the vector count matches the shape rows built in
        // compute_A_and_B.
        this.original_laplacians = new Vector3[n_laplacians_P];
        for (int i = 0; i < n_laplacians_P; i++) {
            if (USE_L0) {
                // Edge form: equations later match this against v[i+1] - v[i].
                original_laplacians[i] = new Vector3(vs[i], vs[i + 1]);
            }
            else {
                // Neighbour form: equations later match this against v[i+1] minus the average of
                // v[i] and v[i+2].
                original_laplacians[i] = 
                    new Vector3(Vertex.mid_point(vs[i], vs[i + 2]), vs[i + 1]);
            }
        }

        // The second system depends only on the path layout and pinned set, so it is factored once
        // here and reused by every update.
        if (USE_L0 && ENABLE_FINAL_L1_ADJUST) {
            prepare_for_laplacian_L1_adjust();
        }

        // All rotations start at identity, so the first solve measures rotation relative to the
        // starting shape.
        this.R = new double[n_involved][][];
        for (int i = 0; i < n_involved; i++) {
            R[i] = create_identity_matrix33();
        }

        // Copies of the starting positions, frame origins when SHOW_FRAMES is set, with the
        // starting normals that the frames turn.
        original_vs = new Vertex[n_involved];
        // Copies are taken after compile's analysis, so they record the path as it is when compile
        // runs.
        for (int i = 0; i < vs.length; i++) {
            original_vs[i] = new Vertex(vs[i]);
            // The normal is carried over explicitly; update later rotates this stored value
            // instead of accumulating turns on the live normal.
            original_vs[i].prescribed_normal = vs[i].prescribed_normal;
        }
        
        // Rows: for the example, 6*3 + 5*9 + 5*3 + 6 = 84; columns: 7*3 positions plus 7*3 angles
        // = 42. The system is overdetermined and is solved in the least-squares sense.
        A = new double[n_laplacians_P * 3 
                       + n_laplacians_R * 9 
                       + n_fixed * 3 
                       + 6][n_involved * 3 + n_involved * 3];
        // Same row count as the sparse matrix built per update, so B and the matrix stay aligned.
        B = new double[n_laplacians_P * 3 
                       + n_laplacians_R * 9 
                       + n_fixed * 3 
                       + 6];
    }

    /**
     * One linearised step per call: build, solve, fold angles into R. With the final adjust on,
     * the solved positions are discarded and only the new rotations shape the result.
     */
    public void update() {
        // just 1 round
        for (int i = 0; i < 1; i++) {
            // A fresh sparse matrix is created each time because its coefficients depend on the
            // current R.
            int id = compute_A_and_B();
            // Fills vxyz_rxyz and frees the matrix id.
            solve(id);

            // Must follow solve: it reads the angle part of vxyz_rxyz.
            update_R();
        }

        if (USE_L0 && ENABLE_FINAL_L1_ADJUST) {
            // Positions come from the prefactored neighbour-average system, driven by the updated
            // rotations; normals are also rotated there.
            final_laplacian_L1_adjust();
        }
        else {
            // Positions come straight from the big solve; normals are left untouched on this path.
            set_positions();
        }

        if (SHOW_FRAMES) {
            // Frames are anchored at each vertex's starting position, not its moved one, and show
            // the current rotation.
            Debug.clear_frames();
            for (int i = 0; i < n_involved; i++) {
                // R[i] is passed as stored, not copied.
                Debug.add_frame(original_vs[i], R[i]);
            }
        }
    }

    /**
     * Returns the solver id of the newly created matrix; the caller owns it and must release it,
     * which solve does.
     */
    int compute_A_and_B() {
        // Row and column counts match the arrays sized in compile.
        int id = solver.CreateMatrix(n_laplacians_P * 3 
                                     + n_laplacians_R * 9 
                                     + n_fixed * 3
                                     + 6,
                                     n_involved * 3 
                                     + n_involved * 3);

        // laplacians
        if (USE_L0) {
            // Row group i uses rotation R[i] and angles of vertex i for edge i. Taking q = R[i]
            // applied to the stored edge, the three rows read v[i+1] - v[i] - r x q = q, a
            // linearised form of v[i+1] - v[i] = (I + [r]x) q, where [r]x is the cross-product
            // matrix of the angle vector r.
            for (int i = 0; i < n_laplacians_P; i++) {
                // Rows of R are dotted with the stored vector, so dot_product(r[k], l0) is
                // component k of R applied to l0.
                double[][] r = R[i];
                // Held fixed through the whole edit; only R changes from update to update.
                Vector3 l0 = original_laplacians[i];

                // x
                solver.SetMatrixEntry(id, 
                                      i * 3 + 0,
                                      (i + 0) * 3 + 0,
                                      -1.0);
                // Together with the -1 entry this is the x component of v[i+1] - v[i].
                solver.SetMatrixEntry(id, 
                                      i * 3 + 0,
                                      (i + 1) * 3 + 0,
                                      1.0);
                // The x row of r x q has no rx term; the explicit zero keeps the pattern of
                // entries the same for every row.
                solver.SetMatrixEntry(id, 
                                      i * 3 + 0,
                                      n_involved * 3 + (i + 0) * 3 + 0,
                                      0.0);
                // Coefficient of ry in the x row: -(q_z), because (r x q)_x = ry q_z - rz q_y,
                // moved to the left side.
                solver.SetMatrixEntry(id, 
                                      i * 3 + 0,
                                      n_involved * 3 + (i + 0) * 3 + 1,
                                      -dot_product(r[2], l0));
                // Coefficient of rz in the x row: q_y, the other half of the cross product.
                solver.SetMatrixEntry(id, 
                                      i * 3 + 0,
                                      n_involved * 3 + (i + 0) * 3 + 2,
                                      dot_product(r[1], l0));
                // Target is the rotated stored edge's x component.
                B[i * 3 + 0] = dot_product(r[0], l0);
                
                // y
                solver.SetMatrixEntry(id, 
                                      i * 3 + 1,
                                      (i + 0) * 3 + 1,
                                      -1.0);
                // y row: position part v[i+1].y - v[i].y.
                solver.SetMatrixEntry(id, 
                                      i * 3 + 1,
                                      (i + 1) * 3 + 1,
                                      1.0);
                // (r x q)_y = rz q_x - rx q_z, so rx gets q_z and rz gets -q_x on the left side.
                solver.SetMatrixEntry(id, 
                                      i * 3 + 1,
                                      n_involved * 3 + (i + 0) * 3 + 0,
                                      dot_product(r[2], l0));
                solver.SetMatrixEntry(id, 
                                      i * 3 + 1,
                                      n_involved * 3 + (i + 0) * 3 + 1,
                                      0.0);
                solver.SetMatrixEntry(id, 
                                      i * 3 + 1,
                                      n_involved * 3 + (i + 0) * 3 + 2,
                                      -dot_product(r[0], l0));
                // Target is the rotated stored edge's y component.
                B[i * 3 + 1] = dot_product(r[1], l0);

                // Z
                solver.SetMatrixEntry(id, 
                                      i * 3 + 2,
                                      (i + 0) * 3 + 2,
                                      -1.0);
                // z row: position part v[i+1].z - v[i].z.
                solver.SetMatrixEntry(id, 
                                      i * 3 + 2,
                                      (i + 1) * 3 + 2,
                                      1.0);
                // (r x q)_z = rx q_y - ry q_x, so rx gets -q_y and ry gets q_x.
                solver.SetMatrixEntry(id, 
                                      i * 3 + 2,
                                      n_involved * 3 + (i + 0) * 3 + 0,
                                      -dot_product(r[1], l0));
                solver.SetMatrixEntry(id, 
                                      i * 3 + 2,
                                      n_involved * 3 + (i + 0) * 3 + 1,
                                      dot_product(r[0], l0));
                solver.SetMatrixEntry(id, 
                                      i * 3 + 2,
                                      n_involved * 3 + (i + 0) * 3 + 2,
                                      0.0);
                // Target is the rotated stored edge's z component.
                B[i * 3 + 2] = dot_product(r[2], l0);
            }
        }
        else {
            // Neighbour form: row group i belongs to middle vertex i + 1, so it uses R[i + 1] and
            // that vertex's angles.
            for (int i = 0; i < n_laplacians_P; i++) {
                // Offset by one because the stored vector i belongs to vertex i + 1.
                double[][] r = R[i + 1];
                Vector3 l0 = original_laplacians[i];

                // x
                solver.SetMatrixEntry(id, 
                                      i * 3 + 0,
                                      i * 3 + 0,
                                      -0.5);
                // Middle vertex has weight 1, each neighbour -0.5: v[i+1] - (v[i] + v[i+2]) / 2.
                solver.SetMatrixEntry(id, 
                                      i * 3 + 0,
                                      (i + 1) * 3 + 0,
                                      1.0);
                solver.SetMatrixEntry(id, 
                                      i * 3 + 0,
                                      (i + 2) * 3 + 0,
                                      -0.5);
                solver.SetMatrixEntry(id, 
                                      i * 3 + 0,
                                      n_involved * 3 + (i + 1) * 3 + 0,
                                      0.0);
                // Same cross-product pattern as the edge form, applied to the middle vertex's
                // angle columns.
                solver.SetMatrixEntry(id, 
                                      i * 3 + 0,
                                      n_involved * 3 + (i + 1) * 3 + 1,
                                      -dot_product(r[2], l0));
                solver.SetMatrixEntry(id, 
                                      i * 3 + 0,
                                      n_involved * 3 + (i + 1) * 3 + 2,
                                      dot_product(r[1], l0));
                // Target is the rotated stored vector's x component.
                B[i * 3 + 0] = dot_product(r[0], l0);
                
                // y
                solver.SetMatrixEntry(id, 
                                      i * 3 + 1,
                                      i * 3 + 1,
                                      -0.5);
                solver.SetMatrixEntry(id, 
                                      i * 3 + 1,
                                      (i + 1) * 3 + 1,
                                      1.0);
                solver.SetMatrixEntry(id, 
                                      i * 3 + 1,
                                      (i + 2) * 3 + 1,
                                      -0.5);
                // Same y-row cross-product pattern as the edge form, on the middle vertex's angle
                // columns.
                solver.SetMatrixEntry(id, 
                                      i * 3 + 1,
                                      n_involved * 3 + (i + 1) * 3 + 0,
                                      dot_product(r[2], l0));
                solver.SetMatrixEntry(id, 
                                      i * 3 + 1,
                                      n_involved * 3 + (i + 1) * 3 + 1,
                                      0.0);
                solver.SetMatrixEntry(id, 
                                      i * 3 + 1,
                                      n_involved * 3 + (i + 1) * 3 + 2,
                                      -dot_product(r[0], l0));
                // Target is the rotated stored vector's y component.
                B[i * 3 + 1] = dot_product(r[1], l0);

                // Z
                solver.SetMatrixEntry(id, 
                                      i * 3 + 2,
                                      i * 3 + 2,
                                      -0.5);
                solver.SetMatrixEntry(id, 
                                      i * 3 + 2,
                                      (i + 1) * 3 + 2,
                                      1.0);
                solver.SetMatrixEntry(id, 
                                      i * 3 + 2,
                                      (i + 2) * 3 + 2,
                                      -0.5);
                // Same z-row cross-product pattern as the edge form, on the middle vertex's angle
                // columns.
                solver.SetMatrixEntry(id, 
                                      i * 3 + 2,
                                      n_involved * 3 + (i + 1) * 3 + 0,
                                      -dot_product(r[1], l0));
                solver.SetMatrixEntry(id, 
                                      i * 3 + 2,
                                      n_involved * 3 + (i + 1) * 3 + 1,
                                      dot_product(r[0], l0));
                solver.SetMatrixEntry(id, 
                                      i * 3 + 2,
                                      n_involved * 3 + (i + 1) * 3 + 2,
                                      0.0);
                // Target is the rotated stored vector's z component.
                B[i * 3 + 2] = dot_product(r[2], l0);
            }
        }

        // R-smooth
        if (USE_L0_R) {
            // Smoothing by first differences: each group asks (I + [r_i]x) R[i] minus (I +
            // [r_{i+1}]x) R[i+1] to vanish, entry by entry, so neighbouring frames turn together.
            for (int i = 0; i < n_laplacians_R; i++) {
                // j is the matrix column; the three blocks below handle matrix rows 0, 1 and 2,
                // giving row index nP*3 + i*9 + 3*row + j.
                for (int j = 0; j < 3; j++) { // row of c array
                    // Entry (0, j) of [r]x R is ry * R[2][j] - rz * R[1][j], so rx never appears
                    // in this row.
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3 
                                          + i * 9 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 0) * 3
                                          + 0, 
                                          W * 1.0 * 0.0);   
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3
                                          + i * 9 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 0) * 3
                                          + 1, 
                                          W * 1.0 * R[i][2][j]);
                     solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3
                                          + i * 9 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 0) * 3
                                          + 2, 
                                          W * 1.0 * -R[i][1][j]);
 
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3 
                                          + i * 9 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 1) * 3
                                          + 0, 
                                          W * -1.0 * 0.0);   
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3
                                          + i * 9 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 1) * 3
                                          + 1, 
                                          W * -1.0 * R[i + 1][2][j]);
                     solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3
                                          + i * 9 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 1) * 3
                                          + 2, 
                                          W * -1.0 * -R[i + 1][1][j]);
                    // Right side is the current difference R[i+1] - R[i] in entry (0, j); with
                    // angles zero the row is satisfied only if neighbouring frames already agree.
                    B[n_laplacians_P * 3
                      + i * 9          
                      + j] 
                          = W * (-1.0 * R[i][0][j]
                                   +1.0 * R[i + 1][0][j]);

                    // next row
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3 
                                          + i * 9 
                                          + 3 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 0) * 3
                                          + 0, 
                                          W * 1.0 * -R[i][2][j]);
                        // Entry (1, j) of [r]x R is rz * R[0][j] - rx * R[2][j], so ry is zero
                        // here.
                        solver.SetMatrixEntry(id, 
                                              n_laplacians_P * 3
                                              + i * 9 
                                              + 3 
                                              + j, // rows of c array 
                                              n_involved * 3
                                              + (i + 0) * 3
                                              + 1, 
                                              W * 1.0 * 0.0);
                        solver.SetMatrixEntry(id, 
                                              n_laplacians_P * 3
                                              + i * 9 
                                              + 3 
                                              + j, // rows of c array 
                                              n_involved * 3
                                              + (i + 0) * 3
                                              + 2, 
                                              W * 1.0 * R[i][0][j]);
 
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3 
                                          + i * 9 
                                          + 3 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 1) * 3
                                          + 0, 
                                          W * -1.0 * -R[i + 1][2][j]);
                        solver.SetMatrixEntry(id, 
                                              n_laplacians_P * 3
                                              + i * 9 
                                              + 3 
                                              + j, // rows of c array 
                                              n_involved * 3
                                              + (i + 1) * 3
                                              + 1, 
                                              W * -1.0 * 0.0);
                        solver.SetMatrixEntry(id, 
                                              n_laplacians_P * 3
                                              + i * 9 
                                              + 3 
                                              + j, // rows of c array 
                                              n_involved * 3
                                              + (i + 1) * 3
                                              + 2, 
                                              W * -1.0 * R[i + 1][0][j]);
                    // Current difference in entry (1, j).
                    B[n_laplacians_P * 3
                      + i * 9 
                      + 3 
                      + j] 
                          = W * (-1.0 * R[i][1][j] 
                                   + 1.0 * R[i + 1][1][j]);


                    // next row
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3 
                                          + i * 9 
                                          + 6 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 0) * 3
                                          + 0, 
                                          W * 1.0 * R[i][1][j]);
                        // Entry (2, j) of [r]x R is rx * R[1][j] - ry * R[0][j], so rz is zero
                        // here.
                        solver.SetMatrixEntry(id, 
                                              n_laplacians_P * 3
                                              + i * 9 
                                              + 6 
                                              + j, // rows of c array 
                                              n_involved * 3
                                              + (i + 0) * 3
                                              + 1, 
                                              W * 1.0 * -R[i][0][j]);
                        solver.SetMatrixEntry(id, 
                                              n_laplacians_P * 3
                                              + i * 9 
                                              + 6 
                                              + j, // rows of c array 
                                              n_involved * 3
                                              + (i + 0) * 3
                                              + 2, 
                                              W * 1.0 * 0.0);
 
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3 
                                          + i * 9 
                                          + 6 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 1) * 3
                                          + 0, 
                                          W * -1.0 * R[i + 1][1][j]);
                        solver.SetMatrixEntry(id, 
                                              n_laplacians_P * 3
                                              + i * 9 
                                              + 6 
                                              + j, // rows of c array 
                                              n_involved * 3
                                              + (i + 1) * 3
                                              + 1, 
                                              W * -1.0 * -R[i + 1][0][j]);
                        solver.SetMatrixEntry(id, 
                                              n_laplacians_P * 3
                                              + i * 9 
                                              + 6 
                                              + j, // rows of c array 
                                              n_involved * 3
                                              + (i + 1) * 3
                                              + 2, 
                                              W * -1.0 * 0.0);
                    // Current difference in entry (2, j).
                    B[n_laplacians_P * 3 
                      + i * 9 
                      + 6 
                      + j] 
                          = W * (-1.0 * R[i][2][j] 
                                   + 1.0 * R[i + 1][2][j]);
                }
            }
        }
        else {
            // Smoothing by second differences: weights -0.5, 1, -0.5 on vertices i, i+1, i+2 ask
            // each updated frame to equal the average of its two neighbours, entry by entry.
            for (int i = 0; i < n_laplacians_R; i++) {
                // j is the matrix column; blocks for matrix rows 0, 1, 2 follow, at row offsets 0,
                // 3 and 6 within the group of nine.
                for (int j = 0; j < 3; j++) { // row of c array
                    // Matrix row 0 uses only ry and rz, as in the first-difference case, now
                    // scaled by -0.5 for the first neighbour.
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3 
                                          + i * 9 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 0) * 3
                                          + 0, 
                                          W * -0.5 * 0.0);   
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3
                                          + i * 9 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 0) * 3
                                          + 1, 
                                          W * -0.5 * R[i][2][j]);
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3
                                          + i * 9 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 0) * 3
                                          + 2, 
                                          W * -0.5 * -R[i][1][j]);

                    // Middle vertex, weight 1.
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3 
                                          + i * 9 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 1) * 3
                                          + 0, 
                                          W * 1.0 * 0.0);   
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3
                                          + i * 9 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 1) * 3
                                          + 1, 
                                          W * 1.0 * R[i + 1][2][j]);
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3
                                          + i * 9 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 1) * 3
                                          + 2, 
                                          W * 1.0 * -R[i + 1][1][j]);

                    // Second neighbour, weight -0.5.
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3 
                                          + i * 9 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 2) * 3
                                          + 0, 
                                          W * -0.5 * 0.0);   
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3
                                          + i * 9 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 2) * 3
                                          + 1, 
                                          W * -0.5 * R[i + 2][2][j]);
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3
                                          + i * 9 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 2) * 3
                                          + 2, 
                                          W * -0.5 * -R[i + 2][1][j]);

                    // Right side is minus the weighted sum of current entries: 0.5 R[i] - R[i+1] +
                    // 0.5 R[i+2]. Example: with all three frames identity and j = 0, this is 0.5 -
                    // 1 + 0.5 = 0.
                    B[n_laplacians_P * 3
                      + i * 9        
                      + j] 
                        = W*(0.5 * R[i][0][j] 
                               - 1.0 * R[i + 1][0][j]
                               + 0.5 * R[i + 2][0][j]);
                    
                    // next row
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3 
                                          + i * 9 
                                          + 3 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 0) * 3
                                          + 0, 
                                          W * -0.5 * -R[i][2][j]);
                        // Matrix row 1 uses rx and rz only.
                        solver.SetMatrixEntry(id, 
                                              n_laplacians_P * 3
                                              + i * 9 
                                              + 3 
                                              + j, // rows of c array 
                                              n_involved * 3
                                              + (i + 0) * 3
                                              + 1, 
                                              W * -0.5 * 0.0);
                        solver.SetMatrixEntry(id, 
                                              n_laplacians_P * 3
                                              + i * 9 
                                              + 3 
                                              + j, // rows of c array 
                                              n_involved * 3
                                              + (i + 0) * 3
                                              + 2, 
                                              W * -0.5 * R[i][0][j]);
 
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3 
                                          + i * 9 
                                          + 3 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 1) * 3
                                          + 0, 
                                          W * 1.0 * -R[i + 1][2][j]);
                        solver.SetMatrixEntry(id, 
                                              n_laplacians_P * 3
                                              + i * 9 
                                              + 3 
                                              + j, // rows of c array 
                                              n_involved * 3
                                              + (i + 1) * 3
                                              + 1, 
                                              W * 1.0 * 0.0);
                        solver.SetMatrixEntry(id, 
                                              n_laplacians_P * 3
                                              + i * 9 
                                              + 3 
                                              + j, // rows of c array 
                                              n_involved * 3
                                              + (i + 1) * 3
                                              + 2, 
                                              W * 1.0 * R[i + 1][0][j]);
 
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3 
                                          + i * 9 
                                          + 3 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 2) * 3
                                          + 0, 
                                          W * -0.5 * -R[i + 2][2][j]);
                        solver.SetMatrixEntry(id, 
                                              n_laplacians_P * 3
                                              + i * 9 
                                              + 3 
                                              + j, // rows of c array 
                                              n_involved * 3
                                              + (i + 2) * 3
                                              + 1, 
                                              W * -0.5 * 0.0);
                        solver.SetMatrixEntry(id, 
                                              n_laplacians_P * 3
                                              + i * 9 
                                              + 3 
                                              + j, // rows of c array 
                                              n_involved * 3
                                              + (i + 2) * 3
                                              + 2, 
                                              W * -0.5 * R[i + 2][0][j]);

                    // Same weighted difference for matrix row 1.
                    B[n_laplacians_P * 3
                      + i * 9 
                      + 3 
                      + j] 
                        = W*(0.5 * R[i][1][j] 
                               - 1.0 * R[i + 1][1][j]
                               + 0.5 * R[i + 2][1][j]);                    

                    // next row
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3 
                                          + i * 9 
                                          + 6 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 0) * 3
                                          + 0, 
                                          W * -0.5 * R[i][1][j]);
                        // Matrix row 2 uses rx and ry only.
                        solver.SetMatrixEntry(id, 
                                              n_laplacians_P * 3
                                              + i * 9 
                                              + 6 
                                              + j, // rows of c array 
                                              n_involved * 3
                                              + (i + 0) * 3
                                              + 1, 
                                              W * -0.5 * -R[i][0][j]);
                        solver.SetMatrixEntry(id, 
                                              n_laplacians_P * 3
                                              + i * 9 
                                              + 6 
                                              + j, // rows of c array 
                                              n_involved * 3
                                              + (i + 0) * 3
                                              + 2, 
                                              W * -0.5 * 0.0);
 
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3 
                                          + i * 9 
                                          + 6 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 1) * 3
                                          + 0, 
                                          W * 1.0 * R[i + 1][1][j]);
                        solver.SetMatrixEntry(id, 
                                              n_laplacians_P * 3
                                              + i * 9 
                                              + 6 
                                              + j, // rows of c array 
                                              n_involved * 3
                                              + (i + 1) * 3
                                              + 1, 
                                              W * 1.0 * -R[i + 1][0][j]);
                        solver.SetMatrixEntry(id, 
                                              n_laplacians_P * 3
                                              + i * 9 
                                              + 6 
                                              + j, // rows of c array 
                                              n_involved * 3
                                              + (i + 1) * 3
                                              + 2, 
                                              W * 1.0 * 0.0);
 
                    solver.SetMatrixEntry(id, 
                                          n_laplacians_P * 3 
                                          + i * 9 
                                          + 6 
                                          + j, // rows of c array 
                                          n_involved * 3
                                          + (i + 2) * 3
                                          + 0, 
                                          W * -0.5 * R[i + 2][1][j]);
                        solver.SetMatrixEntry(id, 
                                              n_laplacians_P * 3
                                              + i * 9 
                                              + 6 
                                              + j, // rows of c array 
                                              n_involved * 3
                                              + (i + 2) * 3
                                              + 1, 
                                              W * -0.5 * -R[i + 2][0][j]);
                        solver.SetMatrixEntry(id, 
                                              n_laplacians_P * 3
                                              + i * 9 
                                              + 6 
                                              + j, // rows of c array 
                                              n_involved * 3
                                              + (i + 2) * 3
                                              + 2, 
                                              W * -0.5 * 0.0);
 
                    // Same weighted difference for matrix row 2.
                    B[n_laplacians_P * 3 
                      + i * 9 
                      + 6 
                      + j] 
                        = W*(0.5 * R[i][2][j] 
                               - 1.0 * R[i + 1][2][j]
                               + 0.5 * R[i + 2][2][j]);
                }
            }
        }

        // positional constraints
        for (int i = 0; i < fixed_vertices.size(); i++) {
            // Path index of the pinned vertex; its local column block starts at (j -
            // index_low_involved) * 3.
            int j = ((Integer)fixed_vertices.get(i)).intValue();

            // x
            solver.SetMatrixEntry(id, 
                                  n_laplacians_P * 3 
                                  + n_laplacians_R * 9 
                                  + 3 * i + 0, 
                                  (j - index_low_involved) * 3 + 0, 
                                  CONSTRAINT_WEIGHT);
            // y
            solver.SetMatrixEntry(id, 
                                  n_laplacians_P * 3 
                                  + n_laplacians_R * 9
                                  + 3 * i + 1, 
                                  (j - index_low_involved) * 3 + 1, 
                                  CONSTRAINT_WEIGHT);
            // z
            solver.SetMatrixEntry(id, 
                                  n_laplacians_P * 3 
                                  + n_laplacians_R * 9
                                  + 3 * i + 2, 
                                  (j - index_low_involved) * 3 + 2, 
                                  CONSTRAINT_WEIGHT);

            // The target is the vertex's current coordinates, so a pinned vertex moved before
            // update is held at its new place. With weight 10000 on both sides the row reads x =
            // current x while outweighing the shape rows.
            B[n_laplacians_P * 3 
              + n_laplacians_R * 9
              + 3 * i + 0] = CONSTRAINT_WEIGHT * vs[j - index_low_involved].x;
            B[n_laplacians_P * 3 
              + n_laplacians_R * 9
              + 3 * i + 1] = CONSTRAINT_WEIGHT * vs[j - index_low_involved].y;
            B[n_laplacians_P * 3 
              + n_laplacians_R * 9
              + 3 * i + 2] = CONSTRAINT_WEIGHT * vs[j - index_low_involved].z;
        }

        // boundary rotational DOF's
        solver.SetMatrixEntry(id, 
                              n_laplacians_P * 3 
                              + n_laplacians_R * 9
                              + n_fixed * 3
                              + 0, 
                              n_involved * 3 + 0, 
                              CONSTRAINT_WEIGHT);
        // Together these three rows pull vertex 0's angle increments towards zero, so the first
        // frame barely turns in this step; without them rotation has no anchor and the fit could
        // spin all frames freely.
        solver.SetMatrixEntry(id, 
                              n_laplacians_P * 3 
                              + n_laplacians_R * 9
                              + n_fixed * 3
                              + 1, 
                              n_involved * 3 + 1, 
                              CONSTRAINT_WEIGHT);
        solver.SetMatrixEntry(id, 
                              n_laplacians_P * 3 
                              + n_laplacians_R * 9
                              + n_fixed * 3
                              + 2, 
                              n_involved * 3 + 2, 
                              CONSTRAINT_WEIGHT);
        // Target angle zero.
        B[n_laplacians_P * 3 
          + n_laplacians_R * 9
          + n_fixed * 3
          + 0] = 0.0;
        B[n_laplacians_P * 3 
          + n_laplacians_R * 9
          + n_fixed * 3
          + 1] = 0.0;
        B[n_laplacians_P * 3 
          + n_laplacians_R * 9
          + n_fixed * 3
          + 2] = 0.0;

        // Same for the last involved vertex, whose angle block starts at n_involved * 3 +
        // (n_involved - 1) * 3.
        solver.SetMatrixEntry(id, 
                              n_laplacians_P * 3 
                              + n_laplacians_R * 9
                              + n_fixed * 3
                              + 3, 
                              n_involved * 3 + (n_involved - 1) * 3 + 0, 
                              CONSTRAINT_WEIGHT);
        solver.SetMatrixEntry(id, 
                              n_laplacians_P * 3 
                              + n_laplacians_R * 9
                              + n_fixed * 3
                              + 4, 
                              n_involved * 3 + (n_involved - 1) * 3 + 1, 
                              CONSTRAINT_WEIGHT);
        solver.SetMatrixEntry(id, 
                              n_laplacians_P * 3 
                              + n_laplacians_R * 9
                              + n_fixed * 3
                              + 5, 
                              n_involved * 3 + (n_involved - 1) * 3 + 2, 
                              CONSTRAINT_WEIGHT);
        // Target angle zero.
        B[n_laplacians_P * 3 
          + n_laplacians_R * 9
          + n_fixed * 3
          + 3] = 0.0;
        B[n_laplacians_P * 3 
          + n_laplacians_R * 9
          + n_fixed * 3
          + 4] = 0.0;
        B[n_laplacians_P * 3 
          + n_laplacians_R * 9
          + n_fixed * 3
          + 5] = 0.0;

        return id;
    }

    /**
     * Dot of a three-element array with a vector; given a row of R it yields one component of R
     * times the vector.
     */
    static double dot_product(double[] a, Vector3 b) {
        return a[0] * b.x + a[1] * b.y + a[2] * b.z;
    }

    /**
     * Factors, solves into a newly allocated vector of length 6 * n_involved, then releases the
     * matrix so each update starts from a new one.
     */
    void solve(int id) {
        solver.FactorATA(id);
        // Allocated fresh on every solve, so earlier arrays handed out are not changed.
        vxyz_rxyz = new double[A[0].length];
        // B must be filled for the same id before this call; compute_A_and_B does both.
        solver.SolveATA(id, B, vxyz_rxyz);
        solver.ReleaseMatrix(id);
    }  

    static int id = -1;

    int symbolicFactorId = -1;

    /**
     * Neighbour-average vectors of the starting shape, one per interior vertex; targets for the
     * final adjust after rotation.
     */
    Vector3[] original_laplacians_L1; 
    /**
     * Interior vertex count, n_involved - 2, set in prepare_for_laplacian_L1_adjust.
     */
    int n_laplacians;

    // reassemble angle-vectors into R matrices
    void update_R() {
        // Angles sit after the 3 * n_involved position unknowns.
        for (int i = 0; i < n_involved; i++) {
            double rx = vxyz_rxyz[n_involved * 3 + i * 3 + 0];
            double ry = vxyz_rxyz[n_involved * 3 + i * 3 + 1];
            double rz = vxyz_rxyz[n_involved * 3 + i * 3 + 2];
 
            // Left-multiplies the current frame by a near-identity step, so the new turn is
            // applied on top of the old one.
            R[i] = cross_multiply(rx, ry, rz, R[i]);
            // The step matrix is not exactly a rotation; projecting keeps R orthonormal so later
            // solves and normals use a true rotation.
            R[i] = get_closest_orthonormal(R[i]); 
        }
    }

    /**
     * Builds I + 0.5 [r]x. Example: rx = ry = 0, rz = 0.2 gives rows (1, -0.1, 0), (0.1, 1, 0),
     * (0, 0, 1), which scales lengths by sqrt(1.01) and so needs the orthonormal projection
     * afterwards.
     */
    double[][] cross_multiply(double rx, double ry, double rz, double[][] A) {
        double[][] R
            = {{1.0, -0.5 * rz, 0.5 * ry},
               {0.5 * rz, 1.0, -0.5 * rx},
               {-0.5 * ry, 0.5 * rx, 1.0}};
        // Result is step times A, a new matrix; A itself is not changed.
        return DoubleMatrix.multiply(R, A);
    }

    /**
     * Drops the singular values of R = U S V^T and keeps U V^T. For the rz = 0.2 example above,
     * the top-left block is sqrt(1.01) times a turn by atan(0.1) about z, so the result is that
     * turn, about 5.7 degrees.
     */
    double[][] get_closest_orthonormal(double[][] R) {
        DoubleSVD svd = new DoubleSVD(R);
        return DoubleMatrix.multiply(svd.U(), DoubleMatrix.transpose(svd.V()));
    } 

    /**
     * Writes solved positions into unpinned vertices only; pinned ones keep their exact
     * coordinates, since the penalty rows leave them only close to their targets.
     */
    void set_positions() {
        double max = 0.0;
        
        // vs holds the path's own vertices, so the path changes immediately.
        for (int i = 0; i < n_involved; i++) {
            if (! fixed[i]) {
                // Squared move of this vertex, kept as the largest seen in max.
                double d = sq(vs[i].x - vxyz_rxyz[i * 3 + 0]) 
                    + sq(vs[i].y - vxyz_rxyz[i * 3 + 1])
                    + sq(vs[i].z - vxyz_rxyz[i * 3 + 2]);
                if (d > max) {
                    max = d;
                }
                
                vs[i].x = vxyz_rxyz[i * 3 + 0];
                vs[i].y = vxyz_rxyz[i * 3 + 1];
                vs[i].z = vxyz_rxyz[i * 3 + 2];
            }
        }
    }

    /**
     * Square of a value.
     */
    static double sq(double a) {
        return a * a;
    }

    /**
     * Prints the largest residual length of the edge equations with the current positions and
     * rotations; indexing follows the edge form, using R[i] and vs[i+1].
     */
    void print_error() {
        double max = 0.0;

        for (int i = 0; i < n_laplacians_P; i++) {
            // Residual x: v[i+1].x - v[i].x minus the rotated stored edge's x component.
            double rx = -vs[i].x + vs[i + 1].x - dot_product(R[i][0], original_laplacians[i]);
            double ry = -vs[i].y + vs[i + 1].y - dot_product(R[i][1], original_laplacians[i]);
            double rz = -vs[i].z + vs[i + 1].z - dot_product(R[i][2], original_laplacians[i]);

            double d = Math.sqrt(rx * rx + ry * ry + rz * rz);
            if (d > max) {
                max = d;
            }
        }
        // Output goes to standard output only; nothing is returned.
        System.out.println("max " + max);
    }
    
    /**
     * Builds and factors a per-coordinate system: n_involved - 2 neighbour-average rows plus one
     * weighted row per pinned vertex, with one column per vertex. The same factorization then
     * serves x, y and z.
     */
    void prepare_for_laplacian_L1_adjust() {
        // For the example with 7 involved vertices this is 5 rows of shape terms.
        n_laplacians = n_involved - 2;
        original_laplacians_L1 = new Vector3[n_laplacians];
        for (int i = 0; i < n_laplacians; i++) {
            // Measured from the starting shape, as compile calls this before any update.
            original_laplacians_L1[i] 
                = new Vector3(Vertex.mid_point(vs[i], vs[i + 2]), vs[i + 1]);
        }
 
        // The stored id is static, so this releases a factorization left by any earlier compile,
        // including one from another instance; afterwards only the most recently compiled edit has
        // a valid system.
        if (final_laplacian_L1_adjust_id != -1) {
            solver.ReleaseMatrix(final_laplacian_L1_adjust_id);
            final_laplacian_L1_adjust_id = -1;
        }
        
        // laplacians
        int id = solver.CreateMatrix(n_laplacians + fixed_vertices.size()
                                   ,n_involved);
        // Row i: -0.5 v[i] + v[i+1] - 0.5 v[i+2], the same neighbour-average form used elsewhere.
        for (int i = 0; i < n_laplacians; i++) {
            solver.SetMatrixEntry(id, 
                                  i, i, -0.5);
            solver.SetMatrixEntry(id, 
                                  i, i + 1, 1.0);
            solver.SetMatrixEntry(id, 
                                  i, i+2, -0.5);
        }

        // positional constraints
        for (int i = 0; i < fixed_vertices.size(); i++) {
            // Path index of the pinned vertex, turned into a column by subtracting
            // index_low_involved.
            int j = ((Integer)fixed_vertices.get(i)).intValue();
            
            // One row per pinned vertex with weight 10000; the matching right side in
            // final_laplacian_L1_adjust holds 10000 times the current coordinate.
            solver.SetMatrixEntry(id, n_laplacians + i,
                            j - index_low_involved,
                            CONSTRAINT_WEIGHT);
        }
        // Factored once here; each update only solves against it with new right-hand sides.
        solver.FactorATA(id);
        // Stored only after factoring, so the field always names a factored matrix or -1.
        final_laplacian_L1_adjust_id = id;
    }

    /**
     * Shared by all instances and released only by the next prepare call.
     */
    static int final_laplacian_L1_adjust_id = -1;

    /**
     * Fits positions whose neighbour-average vectors equal the starting ones turned by the current
     * rotations, while pinned vertices stay put; then rotates stored normals. Relies on
     * prepare_for_laplacian_L1_adjust having run for this instance most recently.
     */
    void final_laplacian_L1_adjust() {
        int id = final_laplacian_L1_adjust_id;

        // Length matches the prepared matrix's rows, since n_fixed equals fixed_vertices.size().
        double[] Bx = new double[n_laplacians + n_fixed];
        double[] By = new double[n_laplacians + n_fixed];
        double[] Bz = new double[n_laplacians + n_fixed];

        for (int i = 0; 
             i < n_laplacians; 
             i++) {

            // Vector i belongs to vertex i + 1, so its frame R[i + 1] turns it.
            Vector3 rotated_laplacian = rotate(R[i + 1], original_laplacians_L1[i]);

            Bx[i] = rotated_laplacian.x;
            By[i] = rotated_laplacian.y;
            Bz[i] = rotated_laplacian.z;
        }

        for (int i = 0; 
             i < fixed_vertices.size(); 
             i++) {
            // Path index of the pinned vertex.
            int j = ((Integer)fixed_vertices.get(i)).intValue();

            // Weighted the same as the matrix entry, so the row reads x = current x.
            Bx[n_laplacians + i] 
                = vs[j - index_low_involved].x * CONSTRAINT_WEIGHT;
            By[n_laplacians + i] 
                = vs[j - index_low_involved].y * CONSTRAINT_WEIGHT;
            Bz[n_laplacians + i] 
                = vs[j - index_low_involved].z * CONSTRAINT_WEIGHT;
        }

        double[] x = new double[n_involved];
        double[] y = new double[n_involved];
        double[] z = new double[n_involved];
        
        // Three solves against the same factored matrix, one per coordinate.
        solver.SolveATA(id, Bx, x);
        solver.SolveATA(id, By, y);
        solver.SolveATA(id, Bz, z);
    
        // Pinned vertices keep their exact coordinates rather than the penalised approximation.
        for (int i = 0; i < n_involved; i++) {
            if (! fixed[i]) {
                vs[i].x = x[i];
                vs[i].y = y[i];
                vs[i].z = z[i];
            }
        }        

        // update the normals
        for (int i = 0; i < n_involved; i++) {
            // Only moved vertices that carry a normal are updated.
            if ((! fixed[i])
                && vs[i].prescribed_normal != null) {
                // Rotates the starting normal, not the current one, so repeated updates do not
                // compound earlier turns.
                vs[i].prescribed_normal = rotate(R[i], original_vs[i].prescribed_normal);
            }
        }
    }

    /**
     * Returns R times vec as a new Vector3, each component a row of R dotted with vec.
     */
    static Vector3 rotate(double[][] R, Vector3 vec) {
        return new Vector3(dot_product(R[0], vec), 
                           dot_product(R[1], vec), 
                           dot_product(R[2], vec));
    }

    /**
     * A new 3x3 identity; Java zero-fills the other entries.
     */
    double[][] create_identity_matrix33() {
        double[][] I = new double[3][3];
        I[0][0] = 1.0;
        I[1][1] = 1.0;
        I[2][2] = 1.0;
        return I;
    }

    /**
     * Overwrites all nine entries of an existing 3x3 array with the identity, so stale values
     * cannot remain.
     */
    void set_identity_matrix33(double[][] I) {
        I[0][0] = 1.0;
        I[0][1] = 0.0;
        I[0][2] = 0.0;

        I[1][0] = 0.0;
        I[1][1] = 1.0;
        I[1][2] = 0.0;

        I[2][0] = 0.0;
        I[2][1] = 0.0;
        I[2][2] = 1.0;        
    }

    /**
     * Matrix times vector through DoubleMatrix.
     */
    public double[] multiply(double[][] A, double[] x) {
        return DoubleMatrix.multiply(A, x);
    }

    /**
     * Returns an LU decomposition of A, or null after printing a message if construction throws,
     * so callers must check for null.
     */
    public DoubleLU construct_doubleLU(double[][] A) {
        DoubleLU doubleLU = null;
        try {
            doubleLU = new DoubleLU(A);
        }
        catch (Exception e) {
            // The exception is only printed; nothing is rethrown.
            System.out.println("Solve failed! " + e);
        }
        return doubleLU;
    }
}
