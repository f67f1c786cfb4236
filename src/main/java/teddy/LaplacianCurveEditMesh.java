/*
 * Moves a stretch of a surface path after one of its vertices is dragged, while keeping the
 * stretch's shape as rigid as possible. compile must run first. It picks the vertices, edges,
 * fixed vertices and fixed edges around the handle, turns them into index arrays, and records each
 * edge's original vector. When the final adjust is on, it also prefactors a second system. update
 * then alternates twice between a linearized least-squares solve for vertex positions plus one
 * small rotation per edge (compute_A_and_B, solve) and a refresh of those per-edge rotations
 * (update_R). It finally writes new coordinates into the shared Vertex objects, either straight
 * from that solve or from a second solve that rotates each inner vertex's offset from its
 * neighbours' midpoint.
 */
package teddy;

import VisualNumerics.math.DoubleLU;
import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.DoubleSVD;

import java.util.ArrayList;
import java.util.HashMap;

import taucs.Taucs;

import ui.Debug;

public class LaplacianCurveEditMesh{

/**
 * One static solver serves every instance; matrices inside it are referred to by the integer ids
 * it returns.
 */
private static Taucs solver = new Taucs();
    
    static boolean SHOW_FRAMES = false;
    
    /**
     * Resetting the id to -1 makes a second call do nothing.
     */
    @Override
    public void finalize() {
        //release the prefactored matrix held by the solver
        if (final_laplacian_L1_adjust_id != -1) {
            solver.ReleaseMatrix(final_laplacian_L1_adjust_id); 
            final_laplacian_L1_adjust_id = -1;
        }
    }
        
    /**
     * Scales the nine rotation-smoothness rows of each edge triplet against the edge rows, whose
     * weight is 1.
     */
    static double W = 1.0;
    static boolean ENABLE_FINAL_L1_ADJUST  = true;
    static boolean ENABLE_ROTARION_ESTIMAION = true;
    
    int n_laplacians_P;
    int n_laplacians_R;
    Vertex[] P; //position of vertices
    Vertex[] original_P;
    Vector3[] original_laplacians_P; //laplacian vectors of the mesh
    int[] fixed_P; //indices of fixed vert
    boolean[] is_fixed;
    double [][][] R; //rotaion matrices
    int[][] edges; 
    int[][] edge_triplets; 
    int[] fixed_R; //indices of fixed rotations
    /**
     * Dense system matrix: its rows hold 3 per edge, then 9 per edge triplet, then 3 per fixed
     * vertex, then 3 per fixed edge. Its columns hold x,y,z per vertex, then three rotation
     * parameters per edge.
     */
    double[][] A;
    double[]   B;
    /**
     * Least-squares solution laid out like A's columns: vertex coordinates first, then per-edge
     * rotation increments from index P.length*3.
     */
    double[] vxyz_rxyz;
    /**
     * Multiplies both sides of every fixed-vertex and fixed-rotation row, so in the squared error
     * those rows count 10^8 times as much as a unit-weight row.
     */
    static int CONSTRAINT_WEIGHT = 10000;
    
    HashMap vertex_index_hashmap;
    HashMap edge_index_hashmap;
    
    Vector3[] original_laplacians_L1;
    int[][] vertex_triplets;
    /**
     * For each vertex triplet, the edge indices before and after its middle vertex, so their
     * rotations can be averaged.
     */
    int[][] vertex_triplet_index_to_R_index;    
    
    public void compile(SurfacePath path, int index_low, int index_handle, int index_high) {
        boolean fix_low_end = true;
        // The editable range is widened by one vertex on each side, so each widened end
        // contributes a fixed neighbour and a fixed edge.
        index_low--;
        // Only open paths are clamped; on a loop the widened index goes to getVertex unchanged.
        if (!path.loop && index_low <= -1) {
            index_low = 0;
            fix_low_end = false;
        }
        boolean fix_high_end = true;
        index_high++;
        if (!path.loop && index_high >= path.size()) {
            index_high = path.size()-1;
            fix_high_end = false;
        }        
        
        ArrayList vertex_list = new ArrayList();
        for (int i = index_low; i <= index_high; i++) {
            vertex_list.add(path.getVertex(i));
        }

        // The range ends and the handle are always fixed. A widened end also fixes its inner
        // neighbour, so the end edge keeps its position and direction.
        ArrayList fixed_vertex_list = new ArrayList();
        fixed_vertex_list.add(path.getVertex(index_low));
        fixed_vertex_list.add(path.getVertex(index_handle));
        fixed_vertex_list.add(path.getVertex(index_high));
        if (fix_low_end) {
            fixed_vertex_list.add(path.getVertex(index_low+1));
        }
        if (fix_high_end) {
            fixed_vertex_list.add(path.getVertex(index_high-1));
        }
        
        ArrayList edge_list = new ArrayList();
        for (int i = index_low; i <= index_high-1; i ++) {
            edge_list.add(path.getVertex(i).get_common_edge(path.getVertex(i+1)));
        }
        ArrayList fixed_edge_list = new ArrayList();
        if (fix_low_end) {
            fixed_edge_list.add(edge_list.get(0));
        }
        if (fix_high_end) {
            fixed_edge_list.add(edge_list.get(edge_list.size()-1));
        }
        
        ArrayList edge_triplet_list = new ArrayList();
        // n edges give n-2 triplets; with fewer than three edges the loop body never runs.
        for (int i = 0; i < edge_list.size()-2; i++) {//each run of three consecutive edges
            Edge[] edge_triplet = {(Edge)edge_list.get(i), 
                                   (Edge)edge_list.get(i+1), 
                                   (Edge)edge_list.get(i+2)};
            edge_triplet_list.add(edge_triplet);
        }
        ArrayList vertex_triplet_list = new ArrayList();
        // Each inner vertex of the range yields one triplet; the range ends get none.
        for (int i = index_low+1; i <= index_high-1; i++) {//each inner vertex with its two neighbours
            Vertex[] vertex_triplet = {path.getVertex(i-1),
                                       path.getVertex(i),
                                       path.getVertex(i+1)};
            vertex_triplet_list.add(vertex_triplet);
        }        
        
        this.compile(vertex_list, fixed_vertex_list, 
                edge_list, fixed_edge_list, edge_triplet_list, vertex_triplet_list);
    }
            
    /**
     * Turns object lists into index arrays; every vertex and edge referenced by the later lists
     * must appear in vertex_list and edge_list.
     */
    public void compile(ArrayList vertex_list, ArrayList fixed_vertex_list, 
                ArrayList edge_list, ArrayList fixed_edge_list, 
                ArrayList edge_triplet_list, ArrayList vertex_triplet_list) {
        this.P = new Vertex[vertex_list.size()];        
        this.original_P = new Vertex[vertex_list.size()];
        vertex_index_hashmap = new HashMap(vertex_list.size());
        for (int i = 0; i < vertex_list.size(); i++) {
            P[i] = (Vertex)vertex_list.get(i);
            // Copy of the starting positions, read in update only to place debug frames.
            original_P[i] = new Vertex(P[i]);
            vertex_index_hashmap.put(P[i], new Integer(i));
        }
        
        this.fixed_P = new int[fixed_vertex_list.size()];
        this.is_fixed = new boolean[vertex_list.size()];
        for (int i = 0; i < fixed_vertex_list.size(); i++) {
            // If the handle coincides with a clamped end, the same index is stored twice and gives
            // repeated constraint rows, which only add weight.
            int index = get_vertex_index((Vertex)fixed_vertex_list.get(i));
            fixed_P[i] = index;
            is_fixed[index] = true;
        }

        this.R = new double[edge_list.size()][][];
        this.edges = new int[edge_list.size()][2];
        edge_index_hashmap = new HashMap(edge_list.size());
        for (int i = 0; i < edge_list.size(); i++) {
            Edge current_edge = (Edge)edge_list.get(i);
            int[] edge = {get_vertex_index(current_edge.start), 
                          get_vertex_index(current_edge.end)};
            edges[i] = edge;
            edge_index_hashmap.put(current_edge, new Integer(i));
        }
        this.fixed_R = new int[fixed_edge_list.size()];
        for (int i = 0; i < fixed_edge_list.size(); i++) {
            Edge edge = (Edge)fixed_edge_list.get(i);
            fixed_R[i] = get_edge_index(edge);
        }  

        
        // One rest vector per edge, built from its start and end vertices in that order; the edge
        // rows in compute_A_and_B use the same order.
        this.n_laplacians_P = edges.length;
        this.original_laplacians_P = new Vector3[n_laplacians_P];
        for (int i = 0; i < n_laplacians_P; i++) {
            int[] edge = edges[i];
            original_laplacians_P[i] = new Vector3(P[edge[0]], P[edge[1]]);
        }

        this.edge_triplets = new int[edge_triplet_list.size()][3];
        for (int i = 0; i < edge_triplet_list.size(); i++) {
            Edge[] triplet_edges = (Edge[]) edge_triplet_list.get(i);
            
            int[] edge_triplet = {this.get_edge_index(triplet_edges[0]), 
                                  this.get_edge_index(triplet_edges[1]), 
                                  this.get_edge_index(triplet_edges[2])};
            edge_triplets[i] = edge_triplet;
        }
        this.n_laplacians_R = edge_triplets.length;        
        // Example: an open path of 10 with low 2, handle 4, high 6 widens to vertices 1..7. That
        // gives 7 vertices, 5 fixed, 6 edges, 2 fixed edges and 4 triplets, so A has 18+36+15+6=75
        // rows and 21+18=39 columns.
        this.A = new double[n_laplacians_P*3+n_laplacians_R*9+ 
                            fixed_P.length*3 + 
                            fixed_R.length*3]
                            [P.length*3+R.length*3];
        this.B = new double[n_laplacians_P*3+n_laplacians_R*9+
                            fixed_P.length*3 + 
                            fixed_R.length*3];  
                            
        if (ENABLE_FINAL_L1_ADJUST) {
            this.vertex_triplets = new int[vertex_triplet_list.size()][3];
            for (int i = 0; i < vertex_triplet_list.size(); i++) {
                Vertex[] triplet_vertices = (Vertex[]) vertex_triplet_list.get(i);
                
                int[] vertex_triplet = {this.get_vertex_index(triplet_vertices[0]), 
                                        this.get_vertex_index(triplet_vertices[1]), 
                                        this.get_vertex_index(triplet_vertices[2])};
                vertex_triplets[i] = vertex_triplet;
            }
            
            // Needs vertex_triplets, fixed_P and the edge map filled above.
            prepare_for_laplacian_L1_adjust();
        }     
    } 
    
    int get_vertex_index(Vertex v) {
        // A vertex absent from the map makes the unboxing throw NullPointerException.
        return ((Integer) vertex_index_hashmap.get(v)).intValue();
    }
    
    int get_edge_index(Edge edge) {
        return ((Integer) edge_index_hashmap.get(edge)).intValue();
    }
         
    
    /**
     *Updates the vertex positions of the mesh to the best matching ARAP surface
     */ 
    public void update() {
        //construct R
        for(int i = 0; i < R.length; i++) {
            // Each update starts from identity rotations, so its result depends on the current
            // fixed positions, not on rotations left by earlier updates.
            R[i] = create_identity_matrix33();
        }
        
        if (ENABLE_ROTARION_ESTIMAION) {
            /* iterative optimization on R(rotations) and V(vertex positions) */
            for (int i = 0; i < 2; i++) {
                // Each pass relinearizes around the current R, solves, then folds the solved
                // increments into R.
                compute_A_and_B();
                solve();    
                update_R();          
            }
        }
        
        // With rotation estimation off, R stays identity and the adjust rebuilds the original
        // vertex offsets unrotated.
        if (ENABLE_FINAL_L1_ADJUST) {
            final_laplacian_L1_adjust();        
        }
        else {
            
            set_positions();
        }
        
        if (SHOW_FRAMES) {
            Debug.clear_frames();
            for (int i = 0; i < edges.length; i++) {
                // One frame per edge, drawn at the midpoint of its original endpoints.
                Vertex v = Vertex.mid_point(original_P[edges[i][0]], original_P[edges[i][1]]);
                Debug.add_frame(v, R[i]);
            }
        }        
    }

    /**
     * Every entry it writes lands at the same position on each call, so A needs no clearing
     * between iterations. For edge i with u = R_i·l0, its three rows encode p1 − p0 − r × u = u,
     * the first-order form of p1 − p0 = (I + [r]×)·R_i·l0.
     */
    void compute_A_and_B() {
        for (int i = 0; i < n_laplacians_P; i++) {
            double [][] r = R[i];
            Vector3 l0 = original_laplacians_P[i];
            int[] edge = edges[i];
            int v0 = edge[0];
            int v1 = edge[1];

            //laplacian chain
            A[i*3+0][v0*3+0] = -1; //x value of v0
            A[i*3+0][v1*3+0] =  1  ; //.....v1
            A[i*3+0][P.length*3+(i+0)*3+0] = 0  ; //drv_x(Rx) of rotation matrix i
            A[i*3+0][P.length*3+(i+0)*3+1] = -dot_product(r[2], l0); //drv_y(Rx)   
            A[i*3+0][P.length*3+(i+0)*3+2] =  dot_product(r[1], l0); //drv_z(Rx)
            // Right side is the rotated rest vector's x component; y and z follow the same
            // pattern.
            B[i*3+0] = dot_product(r[0], l0);

            A[i*3+1][v0*3+1] = -1;
            A[i*3+1][v1*3+1] =  1;
            A[i*3+1][P.length*3+(i+0)*3+0] =  dot_product(r[2], l0);
            A[i*3+1][P.length*3+(i+0)*3+1] = 0;
            A[i*3+1][P.length*3+(i+0)*3+2] = -dot_product(r[0], l0);
            B[i*3+1] =  dot_product(r[1], l0);
            
            A[i*3+2][v0*3+2] = -1;
            A[i*3+2][v1*3+2] =  1;
            A[i*3+2][P.length*3+(i+0)*3+0] = -dot_product(r[1], l0);
            A[i*3+2][P.length*3+(i+0)*3+1] =  dot_product(r[0], l0);
            A[i*3+2][P.length*3+(i+0)*3+2] = 0;                       
            B[i*3+2] = dot_product(r[2], l0);                
        }
        //laplacian chain continuation
        for (int i = 0; i < n_laplacians_R; i++) {
            //weights: Ri-1 -0.5, Ri 1, Ri+1 -0.5
            int e0 = edge_triplets[i][0]; //Ri-1
            // Nine rows per triplet ask the linearized frame of the middle edge to equal the mean
            // of its two neighbours. The rows are grouped by the rotated x, y and z basis rows,
            // three components each.
            int e1 = edge_triplets[i][1]; //Ri
            int e2 = edge_triplets[i][2]; //Ri+1
            for (int j = 0; j < 3; j ++) {
                //terms for Ri-1 
                A[n_laplacians_P*3+i*9+j][P.length*3+e0*3+ 0] = W*-0.5*0;//0.5*[0,rz,-ry].r1 
                A[n_laplacians_P*3+i*9+j][P.length*3+e0*3+ 1] = W*-0.5*R[e0][2][j];//0.5*[0,rz,-ry].r2
                A[n_laplacians_P*3+i*9+j][P.length*3+e0*3+ 2] = W*-0.5*-R[e0][1][j];//0.5*[0,rz,-ry].r3
                //terms for Ri
                A[n_laplacians_P*3+i*9+j][P.length*3+e1*3+ 0] = W*1*0;//[0,rz,-ry].r1 
                A[n_laplacians_P*3+i*9+j][P.length*3+e1*3+ 1] = W*1   *R[e1][2][j];//[0,rz,-ry].r2
                A[n_laplacians_P*3+i*9+j][P.length*3+e1*3+ 2] = W*1   *-R[e1][1][j];//[0,rz,-ry].r3
                //terms for Ri+1
                A[n_laplacians_P*3+i*9+j][P.length*3+e2*3+ 0] = W*-0.5*0;//0.5*[0,rz,-ry].r1 
                A[n_laplacians_P*3+i*9+j][P.length*3+e2*3+ 1] = W*-0.5*R[e2][2][j];//0.5*[0,rz,-ry].r2
                A[n_laplacians_P*3+i*9+j][P.length*3+e2*3+ 2] = W*-0.5*-R[e2][1][j];//0.5*[0,rz,-ry].r3

                // With all three rotations equal, 0.5R − R + 0.5R gives 0, so identical frames put
                // nothing on the right side.
                B[n_laplacians_P*3+i*9+ j] = W*(0.5*R[e0][0][j] - 1*R[e1][0][j] + 0.5*R[e2][0][j]);

                
                //terms for Ri-1
                A[n_laplacians_P*3+i*9+3+j][P.length*3+e0*3+ 0] = W*-0.5*-R[e0][2][j];//0.5*[-rz,0,rx].r1 
                A[n_laplacians_P*3+i*9+3+j][P.length*3+e0*3+ 1] = W*-0.5*0;//0.5*[-rz,0,.rx].r2
                A[n_laplacians_P*3+i*9+3+j][P.length*3+e0*3+ 2] = W*-0.5*R[e0][0][j];//0.5*[-rz,0,.rx].r3
                //terms for Ri
                A[n_laplacians_P*3+i*9+3+j][P.length*3+e1*3+ 0] = W*1   *-R[e1][2][j];//[-rz,0, rx].r1 
                A[n_laplacians_P*3+i*9+3+j][P.length*3+e1*3+ 1] = W*1   *0;//[-rz,0, rx].r2
                A[n_laplacians_P*3+i*9+3+j][P.length*3+e1*3+ 2] = W*1   *R[e1][0][j];//[-rz,0, rx].r3
                //terms for Ri+1
                A[n_laplacians_P*3+i*9+3+j][P.length*3+e2*3+ 0] = W*-0.5  *-R[e2][2][j];//0.5.[-rz,0,rx].r1 
                A[n_laplacians_P*3+i*9+3+j][P.length*3+e2*3+ 1] = W*-0.5  *0;//0.5.[-rz,0,rx].r2
                A[n_laplacians_P*3+i*9+3+j][P.length*3+e2*3+ 2] = W*-0.5  *R[e2][0][j];//0.5.[-rz,0,rx].r3

                B[n_laplacians_P*3+i*9+3+j] = W*(0.5*R[e0][1][j] - 1*R[e1][1][j] + 0.5*R[e2][1][j]);
                
                
                //terms for Ri-1
                A[n_laplacians_P*3+i*9+6+j][P.length*3+e0*3+ 0] = W*-0.5  *R[e0][1][j];//0.5.[ry,-rx,0].r1 
                A[n_laplacians_P*3+i*9+6+j][P.length*3+e0*3+ 1] = W*-0.5  *-R[e0][0][j];//0.5.[ry,-rx,0].r2
                A[n_laplacians_P*3+i*9+6+j][P.length*3+e0*3+ 2] = W*-0.5  *0;//0.5.[ry,-rx,0].r3
                //terms for Ri
                A[n_laplacians_P*3+i*9+6+j][P.length*3+e1*3+ 0] = W*1   *R[e1][1][j];//[ry,-rx,0].r1 
                A[n_laplacians_P*3+i*9+6+j][P.length*3+e1*3+ 1] = W*1   *-R[e1][0][j];//[ry,-rx,0].r2
                A[n_laplacians_P*3+i*9+6+j][P.length*3+e1*3+ 2] = W*1   *0;//[ry,-rx,0].r3
                //terms for Ri+1
                A[n_laplacians_P*3+i*9+6+j][P.length*3+e2*3+ 0] = W*-0.5  *R[e2][1][j];//0.5.[ry,-rx,0].r1 
                A[n_laplacians_P*3+i*9+6+j][P.length*3+e2*3+ 1] = W*-0.5  *-R[e2][0][j];//0.5.[ry,-rx,0].r2
                A[n_laplacians_P*3+i*9+6+j][P.length*3+e2*3+ 2] = W*-0.5  *0;//0.5.[ry,-rx,0].r3

                B[n_laplacians_P*3+i*9+6+j] = W*(0.5*R[e0][2][j] - 1*R[e1][2][j] + 0.5*R[e2][2][j]);
            }
        }
        //positional constraints
        for (int i = 0; i < fixed_P.length; i++) {
            int index = fixed_P[i];
            // Weighted rows pin each fixed vertex to its current coordinates, which for the handle
            // is where it was dragged.
            A[n_laplacians_P*3+ n_laplacians_R*9+ 3*i + 0][index*3 +0] = CONSTRAINT_WEIGHT;
            A[n_laplacians_P*3+ n_laplacians_R*9+ 3*i + 1][index*3 +1] = CONSTRAINT_WEIGHT;
            A[n_laplacians_P*3+ n_laplacians_R*9+ 3*i + 2][index*3 +2] = CONSTRAINT_WEIGHT;
            B[n_laplacians_P*3+ n_laplacians_R*9+ 3*i + 0] = CONSTRAINT_WEIGHT*(P[index].x);
            B[n_laplacians_P*3+ n_laplacians_R*9+ 3*i + 1] = CONSTRAINT_WEIGHT*(P[index].y);
            B[n_laplacians_P*3+ n_laplacians_R*9+ 3*i + 2] = CONSTRAINT_WEIGHT*(P[index].z);
        }
        //rotational constraints
        for (int i = 0; i < fixed_R.length; i++) {
            int index = fixed_R[i]; 
            // Weighted rows drive the fixed edge's rotation increment toward zero, so that edge
            // keeps its current frame.
            A[n_laplacians_P*3+n_laplacians_R*9+       fixed_P.length*3+ i*3+0] [P.length*3+index*3+0] = CONSTRAINT_WEIGHT;
            A[n_laplacians_P*3+n_laplacians_R*9+       fixed_P.length*3+ i*3+1] [P.length*3+index*3+1] = CONSTRAINT_WEIGHT;
            A[n_laplacians_P*3+n_laplacians_R*9+       fixed_P.length*3+ i*3+2] [P.length*3+index*3+2] = CONSTRAINT_WEIGHT;
            B[n_laplacians_P*3+n_laplacians_R*9+       fixed_P.length*3+ i*3+0] = 0;
            B[n_laplacians_P*3+n_laplacians_R*9+       fixed_P.length*3+ i*3+1] = 0;
            B[n_laplacians_P*3+n_laplacians_R*9+       fixed_P.length*3+ i*3+2] = 0;
        }
    }
    
    /**
     * Dot product of a matrix row with a vector; rotate is built from three of these.
     */
    static double dot_product(double[] a, Vector3 b) {
        return a[0]*b.x + a[1]*b.y + a[2]*b.z;
    }
    
    void solve() {
        // The matrix is rebuilt on each solve because the rotation-dependent entries change; only
        // nonzero entries are copied in.
        int id = solver.CreateMatrix(A.length, A[0].length);
        for (int i = 0; i < A.length; i++) {
            for (int j = 0; j < A[i].length; j ++) {
                if (A[i][j] != 0) {
                    solver.SetMatrixEntry(id, i, j, A[i][j]);                    
                }
            }
        }
        // Factoring AᵀA and solving with B gives the least-squares solution of the overdetermined
        // system.
        solver.FactorATA(id);
        vxyz_rxyz = new double[A[0].length];
        solver.SolveATA(id, B, vxyz_rxyz);
        // Released right away, unlike the prefactored L1 matrix, which is kept.
        solver.ReleaseMatrix(id);
    }
    
    void update_R() {
        
        for (int i = 0; i < R.length; i++) {
            // Rotation parameters for edge i start after all vertex coordinates.
            double rx = vxyz_rxyz[P.length*3+i*3+0];
            double ry = vxyz_rxyz[P.length*3+i*3+1];
            double rz = vxyz_rxyz[P.length*3+i*3+2];

            // Applies the increment to the current frame; the product is generally not orthogonal,
            // hence the projection after it.
            R[i] = cross_multiply(rx, ry, rz, R[i]);

            //project back onto the rotation matrix manifold
            R[i] = get_closest_orthonormal(R[i]);
        }
    }
    
    double[][] cross_multiply(double rx, double ry, double rz, double[][] A) {
        double[][] R = {{1, -rz/2, ry/2}, {rz/2, 1, -rx/2}, {-ry/2, rx/2, 1}}; 
        return DoubleMatrix.multiply(R, A);
    }
    
    double[][] get_closest_orthonormal(double[][] R) {
        DoubleSVD svd = new DoubleSVD(R);
        // U·Vᵀ from the SVD is the orthogonal matrix nearest to R in the Frobenius norm.
        return DoubleMatrix.multiply(svd.U(), DoubleMatrix.transpose(svd.V()));
        
    }
    
    /**
     * update positions of the free vertices.
     */
    void set_positions() {
        // Only the first P.length*3 entries of the solution are copied; fixed vertices keep the
        // positions they were pinned to.
        double max = 0;
        for (int i = 0; i < P.length; i++) {
            if (!is_fixed[i]) {
                double d = sq(P[i].x - vxyz_rxyz[i+3+ 0])+
                      sq(P[i].y - vxyz_rxyz[i+3+ 1])+
                      sq(P[i].z - vxyz_rxyz[i+3+ 2]);
                if (d > max) {
                    max = d;
                }                 
                // Vertex i's coordinates sit at i*3, i*3+1 and i*3+2.
                P[i].x = vxyz_rxyz[i*3+ 0];
                P[i].y = vxyz_rxyz[i*3+ 1];
                P[i].z = vxyz_rxyz[i*3+ 2];
            }

        }
    }
    
    static double sq(double a) {
        return a*a;
    }
    
    /**
     * Prints the largest distance between an edge's current vector and its rest vector rotated by
     * that edge's R.
     */
    void print_error() {
        double max = 0;
        for (int i = 0; i < n_laplacians_P; i++) {
            double [][] r = R[i];
            Vector3 l0 = original_laplacians_P[i];
            int[] edge = edges[i];
            int v0 = edge[0];
            int v1 = edge[1];
            double rx = P[v1].x-P[v0].x - dot_product(r[0], l0);
            double ry = P[v1].y-P[v0].y - dot_product(r[1], l0);
            double rz = P[v1].z-P[v0].z - dot_product(r[2], l0);
            double d = Math.sqrt(rx*rx+ry*ry+rz*rz);
            if (d > max) {
                max = d;
            }
        }
        System.out.println("max " + max);
    }

    /**
     * The matrix built here depends only on the triplets and fixed indices, so it is factored once
     * per compile and reused by every update; only the right sides change.
     */
    void prepare_for_laplacian_L1_adjust() {
        this.original_laplacians_L1 = new Vector3[vertex_triplets.length];
        vertex_triplet_index_to_R_index = new int[vertex_triplets.length][2];
        for (int i = 0; i < vertex_triplets.length; i++) {
            Vertex v0 = P[vertex_triplets[i][0]];
            Vertex v1 = P[vertex_triplets[i][1]];
            Vertex v2 = P[vertex_triplets[i][2]];
            
            // Rest offset of the middle vertex from the midpoint of its two neighbours.
            original_laplacians_L1[i] = new Vector3(Vertex.mid_point(v0, v2), v1);
            vertex_triplet_index_to_R_index[i][0] = get_edge_index(v0.get_common_edge(v1));
            vertex_triplet_index_to_R_index[i][1] = get_edge_index(v1.get_common_edge(v2));
        }
        // A recompile first releases the previous factorization so the solver does not keep it.
        if (final_laplacian_L1_adjust_id != -1) {
            solver.ReleaseMatrix(final_laplacian_L1_adjust_id);
            final_laplacian_L1_adjust_id = -1;
        }
        
        // One row per triplet (−0.5, 1, −0.5) and one weighted row per fixed vertex, over one
        // column per vertex; x, y and z share this matrix.
        int id = solver.CreateMatrix(vertex_triplets.length+ fixed_P.length, P.length);
        for (int i = 0; i < vertex_triplets.length; i++) {
            solver.SetMatrixEntry(id, i, vertex_triplets[i][0], -0.5);
            solver.SetMatrixEntry(id, i, vertex_triplets[i][1], 1);
            solver.SetMatrixEntry(id, i, vertex_triplets[i][2], -0.5);
        }
        for (int i = 0; i < fixed_P.length; i++) {
            int index = fixed_P[i];
            solver.SetMatrixEntry(id, vertex_triplets.length+i, index, CONSTRAINT_WEIGHT);
        }
        solver.FactorATA(id);
        final_laplacian_L1_adjust_id = id;
    }
    
    int final_laplacian_L1_adjust_id = -1;
    
    /**
     *Solves the final vertex positions from the rotated L1 laplacians
     */
    void final_laplacian_L1_adjust() {
        // Uses the factorization prepared by compile, so compile with ENABLE_FINAL_L1_ADJUST on
        // must have run first.
        int id = final_laplacian_L1_adjust_id;
        double[] Bx = new double[vertex_triplets.length+ fixed_P.length];
        double[] By = new double[vertex_triplets.length+ fixed_P.length];
        double[] Bz = new double[vertex_triplets.length+ fixed_P.length];
        for (int i = 0; i < vertex_triplets.length; i++) {
            double[][] r0 = R[vertex_triplet_index_to_R_index[i][0]];
            double[][] r1 = R[vertex_triplet_index_to_R_index[i][1]];
            
            // The middle vertex's frame is taken between the frames of its two edges.
            double[][] r = average_rotation(r0, r1);
            Vector3 rotated_laplacian = rotate(r, original_laplacians_L1[i]);           
            
            Bx[i] =  rotated_laplacian.x;
            By[i] =  rotated_laplacian.y;
            Bz[i] =  rotated_laplacian.z;
            
        }
        for (int i = 0; i < fixed_P.length; i++) {
            int index = fixed_P[i];
            // Weighted current coordinates match the CONSTRAINT_WEIGHT entries in the prepared
            // matrix.
            Bx[vertex_triplets.length+i] = P[index].x*CONSTRAINT_WEIGHT;
            By[vertex_triplets.length+i] = P[index].y*CONSTRAINT_WEIGHT;
            Bz[vertex_triplets.length+i] = P[index].z*CONSTRAINT_WEIGHT;           
        }
        double[] x = new double[P.length]; 
        double[] y = new double[P.length]; 
        double[] z = new double[P.length]; 
        // Three right sides are solved against one factorization.
        solver.SolveATA(id, Bx, x);
        solver.SolveATA(id, By, y);
        solver.SolveATA(id, Bz, z);       
        for (int i = 0; i < P.length; i++) {
            // Fixed vertices are skipped, so their stored positions stay exactly as set.
            if (!is_fixed[i]) {
                P[i].x = x[i];
                P[i].y = y[i];
                P[i].z = z[i];
            }
        }
    }
    
    /**
     * Averages entrywise, then scales each row to unit length; rows are not reorthogonalized.
     * Example: identity and a 90° turn about z give first row (0.5,−0.5,0), which scales to
     * (0.707,−0.707,0).
     */
    static double[][] average_rotation(double[][] r0, double[][] r1) {
        double[][] r = new double[3][3];
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                r[x][y] = (r0[x][y] + r1[x][y])/2;
            }
            // Opposite rows average to zero length, and the division then yields NaN.
            double length = Math.sqrt(r[x][0]*r[x][0] + 
                                      r[x][1]*r[x][1] + 
                                      r[x][2]*r[x][2]);
            for (int y = 0; y < 3; y++) {
                r[x][y] /= length;
            }
            
        }
        return r;
    }
    static Vector3 rotate(double[][] R, Vector3 vec) {
        // Matrix times vector, one row at a time.
        return new Vector3(dot_product(R[0], vec), 
                           dot_product(R[1], vec), 
                           dot_product(R[2], vec));
    }
    
    /**
     * Fresh array per call, so each R[i] owns its own matrix.
     */
    double[][] create_identity_matrix33() {
        double[][] I = new double[3][3];
        I[0][0] = 1;
        I[1][1] = 1;
        I[2][2] = 1;
        return I;                
    }
    
    public double[] multiply(double [][]A, double []x)
    { //VisualNumerics
       // Plain matrix-vector product through the library.
       return DoubleMatrix.multiply(A, x);
    }
    

    public DoubleLU construct_doubleLU(double [][]A)
    { //VisualNumerics
       // Returns null when factoring throws, after printing the exception.
       DoubleLU doubleLU = null;
       try
       { // --- Compute the LU factorization.    
          doubleLU = new DoubleLU(A);
       }
       catch (Exception e)
       {
          System.out.println("Solve failed! " + e);
       }
       return doubleLU;
    }
    
    
}
