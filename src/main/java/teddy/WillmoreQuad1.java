package teddy;

import VisualNumerics.math.DoubleMatrix;

import java.util.HashMap;
import java.util.Iterator;

import taucs.Taucs;

// Bending energy smoothing of a mesh, using a quadratic (Hessian) energy
// together with nonlinear per-edge force vectors.


public class WillmoreQuad1
{

    // the state x_k of the mesh on the previous newton iteration
    // (used to add the displacement between the current mesh and the previous state)
    private static Vector3[] last_mesh_state = null;

    // whether or not smoothing with the precomputed matrices should run
    public static boolean recompute_energy = true;
    // stores the last computed bending energy
    private static double bending_energy;

    /*
        Vector3 version
    */
    public static double compute_energy( Polyhedron mesh )
    {
        // The energy is the quadratic form sum over i, j of (x_i . x_j) H[i][j] over all vertices,
        // fixed ones included.
        double[][] H = get_hessian( mesh );
        double e = 0.0;
        int n = mesh.vertices.size();
        for( int i = 0; i < n; i++ )
        {
            Vertex u = mesh.vertices(i);
            for( int j = 0; j < n; j++ )
            {
                Vertex v = mesh.vertices(j);
                e += Vector3.dot_product( u, v ) * H[i][j];
            }
        }

        return e;
    }

    /*
        computes the energy but returns abs() so we're always trying
        to find minima
    */
    public static double compute_unsigned_energy( Polyhedron mesh )
    {
        // H is negative semidefinite, so compute_energy is never positive up to rounding; the
        // absolute value turns it into a quantity to minimize.
        return Math.abs( compute_energy( mesh ) );
    }

    public static double compute_unsigned_energy_including_area( Polyhedron mesh )
    {
        return Math.abs( compute_energy_including_area( mesh ) );
    }

    public static double compute_energy_including_area( Polyhedron mesh )
    {
        double[][] H = get_hessian( mesh );

        double[][] L = LaplacianSmoothing5.compute_laplacian_matrix( mesh );
        // Adding L makes this energy the sum of bending and the Laplacian term, matching
        // smooth_nonlinearRHS_precompute_addareaterm.
        H = add( H, L );

        double e = 0.0;
        int n = mesh.vertices.size();
        for( int i = 0; i < n; i++ )
        {
            Vertex u = mesh.vertices(i);
            for( int j = 0; j < n; j++ )
            {
                Vertex v = mesh.vertices(j);
                e += Vector3.dot_product( u, v ) * H[i][j];
            }
        }

        return e;
    }

    public static void output_energy( Polyhedron mesh )
    {
        System.out.println( "Eb = " + compute_energy( mesh ) );
    }

    public static void output_energy_including_area_term( Polyhedron mesh )
    {
        System.out.println( "Eb+p = " + compute_energy_including_area( mesh ) );
    }

    private static int symb_factor = -1;

    /*
        minimize the energy using nonlinear force vector RHS's
    */
    public static void smooth_nonlinearRHS( Polyhedron mesh )
    {
        double h = 0.05;
        double[][] H = get_hessian( mesh );
        // J is built and released in this call, so nothing is cached and each call factors again.
        int J = compute_J_taucs( H, mesh, h );
        // fixed iterations for now
        int numiters = 16;
        Vector3[] dx;
        Vector3[] nlG;
        Vector3[] fnlG;
        for( int i = 0; i < numiters; ++i )
        {
            // compute non-linear vector
            nlG = getNonlinearForces( mesh );
            fnlG = multiply( h, get_free_forces( nlG, mesh ) );
            dx = taucs_solve( J, fnlG );
            move_free_vertices( mesh, dx );
        }
        // J is released here because this method does not store it in the caches.
        Taucs.ReleaseMatrix( J );
    }//end smooth_nonlinearRHS

    public static int prev_polyhedron_vertex_count = -1;

    /*
        minimize the energy using nonlinear force vector RHS's

        doesn't add area term, optimizes only for bending energy.
    */
    public static void smooth_nonlinearRHS_precompute( Polyhedron mesh )
    {
        if( !recompute_energy )
        {
            System.out.println( "aborting, already converged" );
            return;
        }

        // The caches are keyed by mesh object and hold matrices sized for one vertex count; a
        // change in count drops all of them and releases their Taucs handles. A cached L marks
        // the area term's H and J, which are dropped too.
        if( prev_polyhedron_vertex_count != mesh.vertices.size() || get_precomputed_L( mesh ) != null )
        {
            clear_precomputed_matrices();
            prev_polyhedron_vertex_count = mesh.vertices.size();
        }

        // H and J come from the first call for this mesh and are reused unchanged, even though the
        // vertices move between calls.
        double[][] H = get_precomputed_H( mesh );
        if( H == null )
        {
            H = get_hessian( mesh );
            set_precomputed_H( mesh, H );
        }

        // h must not change between calls while J is cached, since J = I - h H was factored with
        // the h used on the first call.
        double h = 0.1;
        int J = get_precomputed_J( mesh );
        if( J == -1 )
        {
            J = compute_J_taucs( H, mesh, h );
            set_precomputed_J( mesh, J );
        }

        Vector3[] dx;
        Vector3[] G;
        Vector3[] fG;
        Polyhedron tmp = null;

        // save the current state of the mesh
        set_last_mesh_state( mesh );

        // store the previous energy (in case we need to relax, need to 
        // know that we have somewhere to go back to.)
        double prev_Eb = Double.MAX_VALUE;
        boolean converged = false;
        int newton_step = 1;
        // At most 99 full Newton steps are accepted before the loop ends without a relaxation.
        while( !converged && newton_step < 100 )
        {
            // compute non-linear vector
            G = getNonlinearForces( mesh );
            fG = multiply( h, get_free_forces( G, mesh ) );

            // add (x_k1-x_k) to fG
            addStateDiff( fG, mesh );

            dx = taucs_solve( J, fG );


            // create a temporary mesh we'll deform and use to compute
            // bending energy with.
            tmp = mesh.copy();

            // try moving with the dx
            move_free_vertices( tmp, dx );
            bending_energy = compute_unsigned_energy( tmp );
            // A step is accepted only if the energy strictly drops; the trial goes on a copy so
            // the mesh is untouched when it is rejected.
            if( bending_energy < prev_Eb )
            {
                move_free_vertices( mesh, dx );
                newton_step++;
                // moved successfully, remember the energy
                prev_Eb = bending_energy;
            }
            else
            {
                // relax
                int r = 0;
                int num_relaxations = 16;
                // Up to 16 halvings; since the move itself is also halved, the last try moves dx /
                // 2^17.
                for( r = 0; r < num_relaxations; r++ )
                {
                    // reduce dx by half
                    for( int v = 0; v < dx.length; v++ )
                    {
                        dx[v].multiple_self( 0.5 );
                    }
                    tmp = mesh.copy();
                    // try the reduced step
                    move_free_vertices( tmp, dx );
                    bending_energy = compute_unsigned_energy( tmp );
                    // A reduced step may keep the energy equal (<=), and then the loop ends, so
                    // equal energy counts as convergence.
                    if( bending_energy <= prev_Eb )
                    {
                        // we're good, move the mesh and we're outta here!
                        move_free_vertices( mesh, dx );
                        converged = true;
                        break;
                    }
                }
                // maybe didn't converge
                if( converged )
                {
                    System.out.println( "converged in newton step " + newton_step + ", relaxation step " + (r+1) );
                }
                else
                {
                    System.out.println( "didn't converge. newton steps " + newton_step + ", relaxation steps " + (r+1) );
                    
                    // The loop ends after a failed relaxation too; the mesh then keeps its last
                    // accepted state.
                    converged = true;
                }
            }//end if
        }//end while !converged

    }//end smooth_nonlinearRHS_precompute



    /*
        minimize the energy using nonlinear force vector RHS's

        also adds area term into optimization.
    */
    public static void smooth_nonlinearRHS_precompute_addareaterm( Polyhedron mesh )
    {
        if( !recompute_energy )
        {
            System.out.println( "aborting, already converged" );
            return;
        }

        if( prev_polyhedron_vertex_count != mesh.vertices.size() || get_precomputed_L( mesh ) == null )
        {
            clear_precomputed_matrices();
            prev_polyhedron_vertex_count = mesh.vertices.size();
        }

        double[][] H = get_precomputed_H( mesh );
        double[][] L = get_precomputed_L( mesh );
        // A cached H without L is the bending-only one, dropped above with its J, so H and L are
        // made and cached together here.
        if( L == null )
        {
            L = LaplacianSmoothing5.compute_laplacian_matrix( mesh );
        }
        if( H == null )
        {
            H = get_hessian( mesh );
            // Here H also holds the Laplacian, so J is factored for bending plus area.
            H = add( H, L );
            set_precomputed_H( mesh, H );
            set_precomputed_L( mesh, L );
        }

        double h = 0.02;
        int J = get_precomputed_J( mesh );
        if( J == -1 )
        {
            J = compute_J_taucs( H, mesh, h );
            set_precomputed_J( mesh, J );
        }

        Vector3[] dx;
        Vector3[] x0;
        Vector3[] G;
        Vector3[] fG;
        Polyhedron tmp = null;

        // save the current state of the mesh
        set_last_mesh_state( mesh );

        // store the previous energy (in case we need to relax, need to 
        // know that we have somewhere to go back to.)
        double prev_Eb = Double.MAX_VALUE;
        boolean converged = false;
        int newton_step = 1;
        while( !converged && newton_step < 100 )
        {
            // compute non-linear vector (cots)
            G = getNonlinearForces( mesh );

            // add laplacian forces to the right hand side vector
            x0 = get_all_x( mesh );
            // L times all positions is added to the bending forces so the right-hand side matches
            // the H + L used in J.
            Vector3[] f = multiply( L,  x0 );
            G = add( G, f );

            fG = multiply( h, get_free_forces( G, mesh ) );

            // add (x_k1-x_k) to fG
            addStateDiff( fG, mesh );

            dx = taucs_solve( J, fG );


            // create a temporary mesh we'll deform and use to compute
            // bending energy with.
            tmp = mesh.copy();

            // try moving with the dx
            move_free_vertices( tmp, dx );
            // Trial steps are judged by the energy including the area term, which matches the
            // matrix being solved.
            bending_energy = compute_unsigned_energy_including_area( tmp );
            if( bending_energy < prev_Eb )
            {
                move_free_vertices( mesh, dx );
                newton_step++;
                // moved successfully, remember the energy
                prev_Eb = bending_energy;
            }
            else
            {
                // relax
                int r = 0;
                int num_relaxations = 16;
                for( r = 0; r < num_relaxations; r++ )
                {
                    // reduce dx by a half
                    for( int v = 0; v < dx.length; v++ )
                    {
                        dx[v].multiple_self( 0.5 );
                    }
                    tmp = mesh.copy();
                    // try the reduced step
                    move_free_vertices( tmp, dx );
                    bending_energy = compute_unsigned_energy_including_area( tmp );
                    if( bending_energy <= prev_Eb )
                    {
                        // we're good, move the mesh and we're outta here!
                        move_free_vertices( mesh, dx );
                        converged = true;
                        break;
                    }
                }
                // maybe didn't converge
                if( converged )
                {
                    System.out.println( "converged in newton step " + newton_step + ", relaxation step " + (r+1) );
                }
                else
                {
                    System.out.println( "didn't converge. newton steps " + newton_step + ", relaxation steps " + (r+1) );
                    
                    converged = true;
                 }
            }//end if
        }//end while !converged

        // output energy including area term
        output_energy_including_area_term( mesh );

    }//end smooth_nonlinearRHS_precompute_addareaterm


    public static void set_recompute_energy( boolean b )
    {
        recompute_energy = b;
    }

    static void set_last_mesh_state( Polyhedron mesh )
    {
        last_mesh_state = new Vector3[mesh.vertices.size()];
        for( int i = 0; i < mesh.vertices.size(); i++ )
        {
            // Copies are stored so that later moves of the mesh vertices do not change the saved
            // state.
            last_mesh_state[i] = new Vector3( mesh.vertices(i) );
        }
    }

    static void addStateDiff( Vector3[] res, Polyhedron mesh )
    {
        // addStateDiff adds the displacement from the last mesh state
        // to the entries in res, for the free vertices only.
        // in other words, res[i] += (mesh_state[i] - last_mesh_state[i])
        Vector3 v_k1;
        Vector3 v_k;
        Vector3 diff;
        int count = 0;
        for( int i = 0; i < mesh.vertices.size(); i++ )
            if( !mesh.vertices(i).is_fixed() )
            {
                v_k1 = mesh.vertices(i);
                // last_mesh_state is indexed by the full vertex position while res is indexed by
                // free vertex order, so set_last_mesh_state must have run on a mesh with the same
                // vertex count.
                v_k  = last_mesh_state[i];
                diff = Vector3.subtract( v_k1, v_k );
                // Right after set_last_mesh_state the difference is zero; it grows by the steps
                // taken in earlier Newton iterations of the same call.
                res[count++].add_self( diff );
            }
    }


    // hashtable of mesh objects and their precomputed values of H,
    // so we don't have to recompute it. 
    static HashMap precomputed_H = new HashMap();
    static double[][] get_precomputed_H( Polyhedron mesh )
    {
        double[][] H = (double[][]) precomputed_H.get( mesh );
        // might be null. have to check
       return H;
    }
    static void set_precomputed_H( Polyhedron mesh, double[][] H )
    {
        precomputed_H.put( mesh, H );
    }

    // hashtable of mesh objects and their precomputed (factored) taucs J matrices,
    // so we don't have to recompute it.
    static HashMap precomputed_J = new HashMap();
    // get precomputed J corresponding to the current polyhedron.
    // matrices are keyed by the mesh object itself, so a copy of a mesh
    // will not find the matrix of its original.
    static int get_precomputed_J( Polyhedron mesh )
    {
        // A value of -1 means no factored matrix; valid handles are taken to never be -1.
        Integer integer = (Integer) precomputed_J.get( mesh );
        if( integer == null )
        {
            // doesnt exist in hashmap
            return -1;
        }
        return integer.intValue();
    }
    static void set_precomputed_J( Polyhedron mesh, int J )
    {
        precomputed_J.put( mesh, new Integer( J ) );
    }

    // precomputing J for unconstrained case.
    static HashMap unconstrained_J = new HashMap();
    static int get_unconstrained_J( Polyhedron mesh )
    {
        Integer integer = (Integer) unconstrained_J.get( mesh );
        if( integer == null )
        {
            return -1;
        }
        return integer.intValue();
    }
    static void set_unconstrained_J( Polyhedron mesh, int J )
    {
        unconstrained_J.put( mesh, new Integer( J ) );
    }

    // precomputed L (laplacian matrix).
    static HashMap precomputed_L = new HashMap();
    static double[][] get_precomputed_L( Polyhedron mesh )
    {
        double[][] L = (double[][]) precomputed_L.get( mesh );
        // might be null. have to check
        return L;
    }
    static void set_precomputed_L( Polyhedron mesh, double[][] L )
    {
        // set it
        precomputed_L.put( mesh, L );
    }

    public static void clear_precomputed_matrices()
    {
        // Every cached Taucs handle is released before its map is cleared; clearing first would
        // leak the native matrices.
        System.out.println( "WillmoreQuad.clear_precomputed_matrices()" );
        // clear out precomputed H
        precomputed_H.clear();
        // clear out precomputed J and release their corresponding taucs objects
        Iterator i = precomputed_J.values().iterator();
        int id;
        while( i.hasNext() )
        {
            id = ((Integer)i.next()).intValue();
            Taucs.ReleaseMatrix( id );
        }
        precomputed_J.clear();
        // and for unconstrained
        i = unconstrained_J.values().iterator();
        while( i.hasNext() )
        {
            id = ((Integer)i.next()).intValue();
            Taucs.ReleaseMatrix( id );
        }
        unconstrained_J.clear();
        // and precomputed L (for laplacian)
        precomputed_L.clear();
    }//end clear_precomputed_matrices




    /*
        minimize the energy using nonlinear force vector RHS's

        also allow vertices to move freely.
    */
    public static void smooth_nonlinearRHS_unconstrained( Polyhedron mesh )
    {

        if( prev_polyhedron_vertex_count != mesh.vertices.size() || get_precomputed_L( mesh ) != null )
        {
            clear_precomputed_matrices();
            prev_polyhedron_vertex_count = mesh.vertices.size();
        }

        double h = 0.05;
        double[][] H = get_precomputed_H( mesh );
        if( H == null )
        {
            H = get_hessian( mesh );
            set_precomputed_H( mesh, H );
        }
        // The unconstrained J has its own cache, since it is sized for all vertices and the
        // constrained one only for free vertices.
        int J = get_unconstrained_J( mesh );
        if( J == -1 )
        {
            J = compute_J_unconstrained( H, mesh, h );
            set_unconstrained_J( mesh, J );
        }
        // fixed iterations for now
        int numiters = 16;
        Vector3[] dx;
        Vector3[] G;
        Vector3[] fG;
        for( int i = 0; i < numiters; ++i )
        {
            // compute non-linear vector
            G = getNonlinearForces( mesh );
            // All vertices move here, so G is not reduced to the free vertices and J must be the
            // unconstrained one.
            fG = multiply( h, G );
            dx = taucs_solve( J, fG );
            move_vertices( mesh, dx );
        }
        // no need to release the J matrix - we want to keep them
        // around using hashtables
    }//end smooth_nonlinearRHS_unconstrained


    public static boolean has_converged( Vector3[] s )
    {
        double val;
        double max_dx = 0.0;
        for( int i = 0; i < s.length; ++i )
        {
            val = Vector3.dot_product( s[i], s[i] );
            if( val > max_dx )
            {
                max_dx = val;
            }
        }
        System.out.println( "max_dx = " + max_dx );
        // The test uses squared lengths, so 0.00001 allows a largest move of about 0.00316.
        if( max_dx < 0.00001 )
        {
            return true;
        }
        return false;
    }//end has_converged

    /*
        compute displacement vector dx for the mesh
        and move the free vertices with it.
    */
    public static void smooth( Polyhedron mesh )
    {
        double h = 0.1;

        // compute the hessian of the mesh
        double[][] H = get_hessian( mesh );

        // get hessian submatrix that corresponds only to free vertices
        double[][] H00 = get_hessian_00( H, mesh );

        // get hessian submatrix that corresponds only to the fixed vertices
        double[][] H01 = get_hessian_01( H, mesh );

        // compute I - h H00
        double[][] J = add_I( multiply( -h, H00 ) );

        // get the sub vector x0 which only holds the free x's
        Vector3[] x0 = get_free_x( mesh );

        // get the sub vector c0 which holds the fixed x's
        Vector3[] c0 = get_fixed_x( mesh );

        // get the bending energy derivitive Eb' (dEb/dXo) from the hessian and the current vector
        Vector3[] G = multiply( h, add( multiply( H00, x0 ), multiply( H01, c0 ) ) );

        // solve for dx
        Vector3[] dx = solve( J, G );

        // we now have dx (dilation of free vertices)
        move_free_vertices( mesh, dx );
    }//end smooth


    static Vector3[] add( Vector3[] a, Vector3[] b )
    {
        int i;
        Vector3[] r = new Vector3[a.length];
        for( i = 0; i < a.length; ++i )
        {
            r[i] = Vector3.add( a[i], b[i] );
        }
        return r;
    }

    /*
        returns portion of the hessian corresponding to
        the free vertices
    */
    static double[][] get_hessian_00( double[][] H, Polyhedron mesh )
    {
        // count the number of free vertices to find
        // the size of the expected hessian submatrix
        int i;
        int count = 0;
        for( i = 0; i < mesh.vertices.size(); i++ )
        {
            if( !mesh.vertices(i).is_fixed() )
            {
                count++;
            }
        }

        // create the matrix
        double[][] H00 = new double[count][count];

        // copy the values over from the hessian
        int row = 0;
        int column = 0;
        int j;
        for( i = 0; i < mesh.vertices.size(); i++ )
        {
            if( !mesh.vertices(i).is_fixed() )
            {
                column = 0;
                for( j = 0; j < mesh.vertices.size(); j++ )
                {
                    if( !mesh.vertices(j).is_fixed() )
                    {
                        // The free/fixed test must give the same answer here as in get_free_x and
                        // move_free_vertices, so that rows of H00 line up with entries of dx.
                        H00[row][column++] = H[i][j];
                    }
                }
                row++;
            }
        }

        return H00;

    }//end get_hessian_00

    /*
        computes and factors the taucs matrix
        J = I - h H00
        over the free vertices.
    */
    static int compute_J_taucs( double[][] H, Polyhedron mesh, double h )
    {
        int i;
        int j;

        // count the number of free vertices to find
        // the size of the expected hessian submatrix
        int count = 0;
        for( i = 0; i < mesh.vertices.size(); i++ )
        {
            if( !mesh.vertices(i).is_fixed() )
            {
                count++;
            }
        }

        // create the matrix
        // create a sparse one, a dense one would be way too big...
        int H00 = Taucs.CreateMatrix( count, count );

        // copy over the values from the Hessian, scale by -h
        int row = 0;
        int column = 0;
        double entry;
        for( i = 0; i < mesh.vertices.size(); i++ )
        {
            if( !mesh.vertices(i).is_fixed() )
            {
                column = 0;
                for( j = 0; j < mesh.vertices.size(); j++ )
                {
                    if( !mesh.vertices(j).is_fixed() )
                    {
                        // get the value
                        entry = H[i][j] * -h;
                        // add ones for the identity matrix
                        if( i == j )
                        {
                            entry += 1.0;
                        }
                        Taucs.SetMatrixEntry( H00, row, column, entry );
                        column++;
                    }
                }
                row++;
            }
        }

        // mark it as symmetric positive definite
        Taucs.SetSPD( H00, true );

        // On a failed factorization only a message is printed and the handle is still returned and
        // cached, so later solves use it regardless.
        boolean res = Taucs.FactorA( H00 );
        if( !res )
        {
            System.out.println( "compute_J: factorization failed" );
        }

        // The returned int is a Taucs handle; whoever keeps it must release it with
        // Taucs.ReleaseMatrix.
        return H00;
    }

    /*
        computes and factors the taucs matrix
        J = I - h H

        includes all vertices in the matrix (not just the free ones)
    */
    static int compute_J_unconstrained( double[][] H, Polyhedron mesh, double h )
    {
        int i;
        int j;

        // size of this one is the total number of vertices
        int count = mesh.vertices.size();

        // create the matrix
        // create a sparse one, a dense one would be way too big...
        int H00 = Taucs.CreateMatrix( count, count );

        // copy over the values from the Hessian, scale by -h
        int row = 0;
        int column = 0;
        double entry;
        for( i = 0; i < mesh.vertices.size(); i++ )
        {
            column = 0;
            for( j = 0; j < mesh.vertices.size(); j++ )
            {
                // get the value
                entry = H[i][j] * -h;
                // add ones for the identity matrix
                if( i == j )
                {
                    entry += 1.0;
                }
                Taucs.SetMatrixEntry( H00, row, column, entry );
                column++;
            }
            row++;
        }

        // mark it as symmetric positive definite
        Taucs.SetSPD( H00, true );

        boolean res = Taucs.FactorA( H00 );
        if( !res )
        {
            System.out.println( "compute_J_unconstrained: factorization failed" );
        }

        return H00;
    }//end compute_J_unconstrained


    /*
        returns portion of the hessian corresponding to
        the free vertices and the fixed vertices
    */
    static double[][] get_hessian_01( double[][] H, Polyhedron mesh )
    {
        // count the number of free and fixed vertices to find
        // the size of the expected hessian submatrix
        int i;
        int fixed = 0;
        int free = 0;
        for( i = 0; i < mesh.vertices.size(); i++ )
        {
            if( mesh.vertices(i).is_fixed() )
            {
                fixed++;
            }
            else
            {
                free++;
            }
        }

        // create the matrix
        double[][] H01 = new double[free][fixed];

        // copy the values over from the hessian
        int row = 0;
        int column = 0;
        int j;
        for( i = 0; i < mesh.vertices.size(); i++ )
        {
            if( !mesh.vertices(i).is_fixed() )
            {
                column = 0;
                for( j = 0; j < mesh.vertices.size(); j++ )
                {
                    if( mesh.vertices(j).is_fixed() )
                    {
                        // Rows follow free vertices and columns follow fixed vertices, both in
                        // mesh order, matching get_free_x and get_fixed_x.
                        H01[row][column++] = H[i][j];
                    }
                }
                row++;
            }
        }

        return H01;

    }//end get_hessian_01

    /*
        returns vector containing free x's
    */
    static Vector3[] get_free_x( Polyhedron mesh )
    {
        // count the number of free vertices
        int count = 0;
        for( int i = 0; i < mesh.vertices.size(); i++ )
            if( !mesh.vertices(i).is_fixed() )
            {
                count++;
            }

        // add free x's to new vector
        Vector3[] x = new Vector3[count];
        count = 0;
        for( int i = 0; i < mesh.vertices.size(); i++ )
            if( !mesh.vertices(i).is_fixed() )
            {
                // The returned array holds the mesh's own vertex objects, so changing an entry
                // changes the mesh.
                x[count++] = mesh.vertices(i);
            }

        return x;
    }

    /*
        returns vector containing fixed x's
    */
    static Vector3[] get_fixed_x( Polyhedron mesh )
    {
        // count the number of fixed vertices
        int count = 0;
        for( int i = 0; i < mesh.vertices.size(); i++ )
            if( mesh.vertices(i).is_fixed() )
            {
                count++;
            }

        // add fixed x's to new vector
        Vector3[] x = new Vector3[count];
        count = 0;
        for( int i = 0; i < mesh.vertices.size(); i++ )
            if( mesh.vertices(i).is_fixed() )
            {
                x[count++] = mesh.vertices(i);
            }

        return x;
    }


    /*
        returns vector containing all x's
    */
    static Vector3[] get_all_x( Polyhedron mesh )
    {
        // add all x's to new vector
        Vector3[] x = new Vector3[ mesh.vertices.size() ];
        int count = 0;
        for( int i = 0; i < mesh.vertices.size(); i++ )
        {
            x[count++] = mesh.vertices(i);
        }

        return x;
    }//end get_all_x

    /*
        returns vector containing all vertices x's in mesh order
    */
    static Vector3[] get_x( Polyhedron mesh )
    {
        Vector3[] x = new Vector3[mesh.vertices.size()];
        for(int i = 0; i < mesh.vertices.size(); i++)
            x[i] = mesh.vertices(i);

        return x;
    }

    /*
        set all vertices to given positions, use mid_point warping
    */
    static void set_x( Polyhedron mesh, Vertex[] x )
    {
        // each vertex moves to the mid point between itself and x[i]
        for( int i = 0; i < mesh.vertices.size(); i++ )
            mesh.vertices(i).warp( Vertex.mid_point( mesh.vertices(i), x[i] ) );
    }


    /*
        set free positions to given positions, use mid_point warping
    */
    static void set_free_x( Polyhedron mesh, Vertex[] x )
    {
        // each free vertex moves to the mid point between itself and the next x
        int index = 0;
        for( int i = 0; i < mesh.vertices.size(); i++ )
            if( !mesh.vertices(i).is_fixed() )
            {
                // mid_point and warp move each free vertex only halfway towards the given
                // position, not onto it; x must list the free vertices in mesh order.
                mesh.vertices(i).warp( Vertex.mid_point( mesh.vertices(i), x[index++] ) );
            }
    }

    /*
        return H0 * X for the bending energy,
        which is used as the RHS vector when solving Ax=B
        (where B is this)
    */
    static Vector3[] get_delta_Eb( Polyhedron mesh, double[][] H0 )
    {
        // get vector of vertices
        Vector3[] x0 = new Vector3[mesh.vertices.size()];
        for( int i = 0; i < mesh.vertices.size(); i++ )
        {
            x0[i] = mesh.vertices(i);
        }

        return multiply( H0, x0 );
    }

    static Vector3[] multiply( double[][] H0, Vector3[] x0 )
    {
        int n = H0.length;
        Vector3[] r = new Vector3[n];
        for( int i = 0; i < n; i++ )
        {
            // multiply ith row by all columns (ie. by the vector)
            r[i] = multiply( H0[i], x0 );
        }
        return r;
    }

    static Vector3 multiply( double[] H, Vector3[] x0 )
    {
        // Row i of the matrix is dotted with the vertex list one coordinate at a time; the row
        // length must not exceed x0.length.
        Vector3 v = new Vector3();
        for( int i = 0; i < H.length; i++ )
        {
            v.x += H[i] * x0[i].x;
            v.y += H[i] * x0[i].y;
            v.z += H[i] * x0[i].z;
        }
        return v;
    }

    // multiply a scalar times a vector
    static Vector3[] multiply( double a, Vector3[] b )
    {
        Vector3[] r = new Vector3[b.length];
        for( int i = 0; i < b.length; i++ )
        {
            r[i] = Vector3.multiply( b[i], a );
        }
        return r;
    }

    // solve the system Ax = B
    // returns vector x
    static Vertex[] solve( double[][] A, Vector3[] B )
    {
        // solve x, y, and z independently
        int n = B.length;
        double[] Bx = new double[n];
        double[] By = new double[n];
        double[] Bz = new double[n];
        double[] x = new double[n];
        double[] y = new double[n];
        double[] z = new double[n];
        for( int i = 0; i < n; ++i )
        {
            Bx[i] = B[i].x;
            By[i] = B[i].y;
            Bz[i] = B[i].z;
        }
        try
        {
            // A is solved three times, once per coordinate, because the matrix is the same for x,
            // y and z.
            x = DoubleMatrix.solve( A, Bx );
            y = DoubleMatrix.solve( A, By );
            z = DoubleMatrix.solve( A, Bz );
        }
        catch( Exception e )
        {
            // On failure only the exception is printed; x, y and z keep their zero-filled arrays,
            // so the returned displacement is all zeros and the mesh does not move.
            System.out.println( "" + e );
        }
        Vertex[] v = new Vertex[n];
        for( int i = 0; i < n; ++i )
        {
            v[i] = new Vertex( x[i], y[i], z[i] );
        }
        return v;
    }

    // solve the system A*x = B , A is a pre-factored taucs matrix.
    // returns vector x
    static Vertex[] taucs_solve( int J, Vector3[] B )
    {
        // solve x, y, and z independently
        int n = B.length;
        double[] Bx = new double[n];
        double[] By = new double[n];
        double[] Bz = new double[n];
        double[] x = new double[n];
        double[] y = new double[n];
        double[] z = new double[n];
        for( int i = 0; i < n; ++i )
        {
            Bx[i] = B[i].x;
            By[i] = B[i].y;
            Bz[i] = B[i].z;
        }
        // J must be a handle already factored by Taucs.FactorA; the three coordinates share that
        // factorization and are solved one after another.
        Taucs.SolveA( J, Bx, x );
        Taucs.SolveA( J, By, y );
        Taucs.SolveA( J, Bz, z );

        Vertex[] v = new Vertex[n];
        for( int i = 0; i < n; ++i )
        {
            v[i] = new Vertex( x[i], y[i], z[i] );
        }

        return v;
    }


    static double[][] add( double[][] a, double[][] b )
    {
        // a and b must have the same shape for the sum.
        return DoubleMatrix.add( a, b );
    }

    static double[][] multiply( double a, double[][] b )
    {
        int i;
        int j;
        // The result takes its row and column count from b and b[0], so b must have at least one
        // row; an empty matrix throws here rather than returning an empty result.
        double[][] r = new double[b.length][b[0].length];
        for( i = 0; i < b.length; i++ )
        {
            for( j = 0; j < b[i].length; j++ )
            {
                r[i][j] = a * b[i][j];
            }
        }
        return r;
    }

    static double[][] add_I( double[][] b )
    {
        int i;
        int j;
        // Only square b gets a full identity added; a non-square b gets ones only where i == j
        // falls inside its bounds.
        double[][] r = new double[b.length][b[0].length];
        for( i = 0; i < b.length; i++ )
        {
            for( j = 0; j < b[i].length; j++ )
            {
                r[i][j] = b[i][j];
                if( i == j )
                {
                    r[i][j] += 1.0;
                }
            }
        }
        return r;
    }

    // move free vertices by half of dx
    static void move_free_vertices( Polyhedron mesh, Vector3[] dx )
    {
        int index = 0;
        for( int i = 0; i < mesh.vertices.size(); i++ )
        {
            Vertex v = mesh.vertices(i);
            // dx holds one entry per free vertex in mesh order, so it must have been built with
            // the same free/fixed split as the mesh being moved.
            if( !v.is_fixed() )
            {
                // Every step moves by half of dx, so callers that halve dx during relaxation move
                // a quarter, an eighth and so on of the solved displacement.
                v.add_self( Vector3.multiply( dx[index++], 0.5 ) );
            }
        }
    }

    // move all vertices by half of dx
    static void move_vertices( Polyhedron mesh, Vector3[] dx )
    {
        // vector containing entries for all vertices
        for( int i = 0; i < mesh.vertices.size(); i++ )
        {
            Vertex v = mesh.vertices(i);
            // dx here needs one entry per vertex of the mesh, free or fixed.
            v.add_self( Vector3.multiply( dx[i], 0.5 ) );
        }
    }

    /*
        compute Hessian by building up global Hessian using
        local ones of each interior edge.
    */
    static double[][] get_hessian( Polyhedron mesh )
    {
        // allocate Global Q and clear to zeroes
        double[][] globalQ = new double[mesh.vertices.size()][mesh.vertices.size()];

        // loop through all the edges in the mesh to 
        // compute and add local Q for each interior edge
        int[] idx;
        double[][] localQ;
        for( int k = 0; k < mesh.edges.size(); k++ )
        {
            Edge edge = mesh.edges(k);
            // dont include sharp edges or boundary edges
            // (edges with only one polygon coming off of it)
            // in hessian matrix
            if( !edge.sharp )
            if( edge.left_polygon != null && edge.right_polygon != null )
            {
                // indices of local Q matrix
                idx = new int[4];
                idx[0] = edge.start.index;
                idx[1] = edge.end.index;
                // idx[2] and idx[3] are the vertices opposite the edge in its two polygons, so the
                // triangles are (x0, x1, x2) and (x0, x1, x3) in the local stiffness.
                idx[2] = edge.left_polygon.get_opposite_vertex( edge ).index;
                idx[3] = edge.right_polygon.get_opposite_vertex( edge ).index;
                localQ = ComputeLocalStiffness(
                mesh.vertices(idx[0]), mesh.vertices(idx[1]), mesh.vertices(idx[2]), mesh.vertices(idx[3]) );
                // add local Q to global Q
                for( int i = 0; i < 4; i++ )
                {
                    for( int j = 0; j < 4; j++ )
                    {
                        // Entries are added rather than set because one vertex takes part in
                        // several edges; globalQ starts at zero as a new Java array.
                        globalQ[idx[i]][idx[j]] += localQ[i][j];
                    }
                }
            }
        }
        return globalQ;
    }//end get_hessian

    // cotangent of the angle between v and w
    static double cotTheta( Vector3 v, Vector3 w )
    {
        double cosTheta = Vector3.dot_product( v, w );
        double sinTheta = Vector3.cross_product( v, w ).length();
        // When v and w are parallel the sine is 0 and the division gives an infinite or NaN
        // cotangent; no guard is applied.
        return cosTheta / sinTheta;
    }

    // compute local Hessian of an interior edge (x0,x1) and the two bordering
    // triangles with opposite vertices x2 and x3.
    static double[][] ComputeLocalStiffness( Vertex x0, Vertex x1, Vertex x2, Vertex x3 )
    {
        // compute edge vectors
        Vector3 e0 = Vector3.subtract( x1, x0 );
        Vector3 e1 = Vector3.subtract( x2, x0 );
        Vector3 e2 = Vector3.subtract( x3, x0 );
        Vector3 e3 = Vector3.subtract( x2, x1 );
        Vector3 e4 = Vector3.subtract( x3, x1 );

        // compute cotangents
        double c01 = cotTheta( e0, e1 );
        double c02 = cotTheta( e0, e2 );
        double c03 = cotTheta( Vector3.multiply( e0, -1 ), e3 );
        double c04 = cotTheta( Vector3.multiply( e0, -1 ), e4 );

        // compute localK0
        double[] K0 = new double[4];
        // Each entry of K0 is the weight of one of x0..x3; the four weights sum to zero, so a
        // translation of all four vertices adds no energy.
        K0[0] = c03 + c04;
        K0[1] = c01 + c02;
        K0[2] = -c01 - c03;
        K0[3] = -c02 - c04;

        // compute "area" factor (sum of face areas)
        double A0 = 0.5 * Vector3.cross_product( e0, e1 ).length();
        double A1 = 0.5 * Vector3.cross_product( e0, e2 ).length();
        // The negative coefficient makes every local Q a non-positive rank-one matrix coef * K0
        // K0^T, so the assembled H is negative semidefinite and I - h H has a diagonal of at least
        // 1.
        double coef = -3.0 / (2.0 * (A0 + A1));

        double[][] Q = new double[4][4];
        for( int i = 0; i < 4; i++ )
        {
            // Only j < i is computed and mirrored, then the diagonal is set on its own, so each
            // pair of entries is written once.
            for( int j = 0; j < i; j++ )
            {
                // local Q is symmetric
                Q[i][j] = Q[j][i] = coef * K0[i] * K0[j];
            }
            Q[i][i] = coef * K0[i] * K0[i];
        }
        return Q;
    }//end ComputeLocalStiffness


    /*
        compute nonlinear bending force vector for all vertices
    */
    static Vector3[] getNonlinearForces( Polyhedron mesh )
    {
        // allocate vector and zero out
        int n = mesh.vertices.size();
        Vector3[] r = new Vector3[n];
        for( int i = 0; i < n; i++ )
        {
            r[i] = new Vector3( 0, 0, 0 );
        }

        // accumulate the forces of each interior, non-sharp edge
        for( int k = 0; k < mesh.edges.size(); k++ )
        {
            Edge edge = mesh.edges(k);
            if( !edge.sharp )
            if( edge.left_polygon != null && edge.right_polygon != null )
            {
                // edge (x0,x1) and the vertices opposite to it
                Vertex x0 = edge.start;
                Vertex x1 = edge.end;
                Vertex x2 = edge.left_polygon.get_opposite_vertex( edge );
                Vertex x3 = edge.right_polygon.get_opposite_vertex( edge );

                // compute edge vectors
                Vector3 e0 = Vector3.subtract( x1, x0 );
                Vector3 e1 = Vector3.subtract( x2, x0 );
                Vector3 e2 = Vector3.subtract( x3, x0 );
                Vector3 e3 = Vector3.subtract( x2, x1 );
                Vector3 e4 = Vector3.subtract( x3, x1 );

                // compute normal direction of each of the triangles
                Vector3 n0 = Vector3.cross_product( e0, e1 );
                // normalize on a zero cross product (collinear e0 and e1) cannot give a unit
                // normal, so degenerate triangles spoil n0 and every force that uses it.
                n0.normalize();

                Vector3 n1 = Vector3.cross_product( e2, e0 );
                n1.normalize();

                // compute angle orientation dependent on the cross products
                Vector3 t_00 = Vector3.cross_product( e0, n0 );
                Vector3 t_01 = Vector3.cross_product( n1, e0 );
                Vector3 t_1 = Vector3.cross_product( n0, e1 );
                Vector3 t_2 = Vector3.cross_product( e2, n1 );
                Vector3 t_3 = Vector3.cross_product( e3, n0 );
                Vector3 t_4 = Vector3.cross_product( n1, e4 );

                // cosine and sine of the dihedral angle
                double cos_phi = -Vector3.dot_product( n0, n1 );
                double sin_phi = Vector3.cross_product( n0, n1 ).length();

                // sign of the fold, from the triple product n0 . (n1 x e0)
                double sign = n0.x * (n1.y * e0.z - n1.z * e0.y) - n0.y * (n1.x * e0.z - n1.z * e0.x) + n0.z * (n1.x * e0.y - n1.y * e0.x);
                // signum maps a zero triple product to 0, so a flat or degenerate fold gives
                // sin_phi = 0 and drops the dihedral term for this edge.
                sign = Math.signum( sign );
                sin_phi *= sign;

                // compute face areas
                double A_T0 = 0.5 * Vector3.cross_product( e0, e1 ).length();
                double A_T1 = 0.5 * Vector3.cross_product( e2, e0 ).length();
                double A_0 = A_T0 + A_T1;

                double e0_length = e0.length();
                double fip_const = -3.0 * (1.0 + cos_phi);
                // The area A_0 is the sum of both triangle areas, so a pair of degenerate
                // triangles gives A_0 = 0 and a division by zero here and in ge1 and ge2.
                double fib_const = +3.0 * (e0_length*e0_length) * sin_phi / A_0;

                // compute cotangents
                double cot_a01 = cotTheta( e0, e1 );
                double cot_a02 = cotTheta( e2, e0 );
                double cot_a03 = cotTheta( e3, Vector3.multiply( e0, -1 ) );
                double cot_a04 = cotTheta( Vector3.multiply( e0, -1 ), e4 );

                // gradients of the dihedral angle
                Vector3 gradphi_x0 = Vector3.add(
                Vector3.multiply( n0, cot_a03 ),
                Vector3.multiply( n1, cot_a04 ) );
                gradphi_x0.multiply( -1.0 / e0_length );

                Vector3 gradphi_x1 = Vector3.add(
                Vector3.multiply( n0, cot_a01 ),
                Vector3.multiply( n1, cot_a02 ) );
                gradphi_x1.multiply( -1.0 / e0_length );

                Vector3 gradphi_x2 = Vector3.multiply( n0, cot_a01 + cot_a03 );
                gradphi_x2.multiply( 1.0 / e0_length );

                Vector3 gradphi_x3 = Vector3.multiply( n1, cot_a02 + cot_a04 );
                gradphi_x3.multiply( 1.0 / e0_length );

                // gradients of the squared edge length over the area
                Vector3 ge1 = Vector3.multiply( e0, 2.0 / A_0 );

                Vector3 ge1_neg = Vector3.multiply( ge1, -1 );

                // ge2 is |e0|^2 / (2 A_0^2); for |e0| = 1 and A_0 = 0.5 this gives 1 / (2 * 0.25)
                // = 2.
                double ge2 = e0_length * e0_length / (2 * A_0 * A_0);

                Vector3 gradedge_x0 = Vector3.add( ge1_neg, Vector3.multiply( Vector3.add( t_3, t_4 ), ge2 ) );

                Vector3 gradedge_x1 = Vector3.add( ge1, Vector3.multiply( Vector3.add( t_1, t_2 ), ge2 ) );

                Vector3 gradedge_x2 = Vector3.multiply( t_00, ge2 );

                Vector3 gradedge_x3 = Vector3.multiply( t_01, ge2 );


                // place the forces into a single vector list, one for each vertex
                Vector3 x0_term = Vector3.add(
                Vector3.multiply( gradphi_x0, fib_const ),
                Vector3.multiply( gradedge_x0, fip_const ) );
                // Forces accumulate through the vertex's index field, so vertex.index must equal
                // its position in mesh.vertices for r to line up with the other per-vertex arrays.
                r[x0.index].add_self( x0_term );

                Vector3 x1_term = Vector3.add(
                Vector3.multiply( gradphi_x1, fib_const ),
                Vector3.multiply( gradedge_x1, fip_const ) );
                r[x1.index].add_self( x1_term );

                Vector3 x2_term = Vector3.add(
                Vector3.multiply( gradphi_x2, fib_const ),
                Vector3.multiply( gradedge_x2, fip_const ) );
                r[x2.index].add_self( x2_term );

                Vector3 x3_term = Vector3.add(
                Vector3.multiply( gradphi_x3, fib_const ),
                Vector3.multiply( gradedge_x3, fip_const ) );
                r[x3.index].add_self( x3_term );


                // directions of forces on x0, x1, x2, x3
                Vector3 nf;
                // closest points of forces on x0, x1, x2, x3 projected onto edge (x0,x1)
                Vector3 u_p;

                // This block only prints diagnostics and never changes r; with the flag false it
                // is skipped entirely.
                boolean sanity_checks = false;
                if( sanity_checks )
                {
                    // make sure the forces sum to 0
                    Vector3 sum0 = Vector3.add( x0_term, x1_term );
                    Vector3 sum1 = Vector3.add( x2_term, x3_term );

                    Vector3 sum = Vector3.add( sum0, sum1 );

                    double mag = sum.length();
                    // For a rigid motion the four forces of one edge should cancel, so a sum above
                    // 0.01 is printed as an error.
                    if( mag > 0.01 ) System.out.println( "force sum error: " + mag );

                    // check the torque the forces make about the middle of the edge
                    Vector3 x01 = Vector3.add( Vector3.multiply( x0, 0.5 ), Vector3.multiply( x1, 0.5 ) );

                    Vector3 vi_x01;
                    Vector3 h;
                    double lambda;

                    Vector3 torque_vi;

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

                    Vector3 torque = new Vector3( 0, 0, 0 );
                    for( int i = 0; i < 4; i++ )
                    {
                        // get vector from vertex to middle of edge
                        vi_x01 = Vector3.subtract( x01, verts[i] );

                        // the normalized force_i vector
                        nf = terms[i].get_normalized();

                        // compute dot product of these two to get lambda
                        lambda = Vector3.dot_product( nf, vi_x01 );

                        // point on the force line closest to the middle of the edge
                        u_p = Vector3.add( verts[i], Vector3.multiply( nf, lambda ) );

                        // the lever arm from the force line to the middle of the edge
                        h = Vector3.subtract( x01, u_p );

                        // the torque vector
                        torque_vi = Vector3.cross_product( h, terms[i] );

                        torque.add_self( torque_vi );
                    }

                    double tlen = torque.length();
                    // The four forces should also have no net torque about the edge midpoint; a
                    // torque above 0.01 is printed.
                    if( tlen > 0.01 ) System.out.println( "torque error: " + tlen );

                }//end if
            }
        }

        return r;
    }//end getNonlinearForces


    static void add_area_forces( Vector3[] G )
    {
    }


    /*
        get just the free forces from a vector of forces
    */
    static Vector3[] get_free_forces( Vector3[] forces, Polyhedron mesh )
    {
        // count the number of free vertices
        int count = 0;
        for( int i = 0; i < mesh.vertices.size(); i++ )
            if( !mesh.vertices(i).is_fixed() )
            {
                count++;
            }

        // add free forces to new vector
        Vector3[] x = new Vector3[count];
        count = 0;
        for( int i = 0; i < mesh.vertices.size(); i++ )
            if( !mesh.vertices(i).is_fixed() )
            {
                // forces must be indexed by mesh vertex position; the result keeps the free
                // vertices in mesh order so it matches the rows of the free-vertex J.
                x[count++] = forces[i];
            }

        return x;
    }

}//end class WillmoreQuad1
