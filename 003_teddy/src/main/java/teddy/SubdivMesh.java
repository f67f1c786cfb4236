package teddy;

import java.util.Vector;

/**
 * Holds the editable skin_mesh and a skeleton_mesh derived from it. Every editing operation below
 * rebuilds the skeleton afterwards.
 */
public class SubdivMesh
{
    private Polyhedron skeleton_mesh;
    public Polyhedron skin_mesh;

    public static final boolean SLOW_AND_ROBUST_ON = true;
    public static final boolean SLOW_AND_ROBUST_OFF = false;

    /**
     * skeleton_mesh stays null until one of the set methods runs.
     */
    public SubdivMesh( Polyhedron master )
    {
        skin_mesh = master;
    }

    /**
     * Copies only the skin, so the new instance has no skeleton_mesh.
     */
    public SubdivMesh copy()
    {
        return new SubdivMesh( skin_mesh.copy() );
    }

    public void refine( boolean taubin_fairing )
    {
        Skin.drift( skin_mesh, 5 );
        Skin.refine_mesh_connectivity( skin_mesh );
        Skin.drift( skin_mesh, 5 );
        Skin.refine_mesh_connectivity( skin_mesh );
        Skin.drift( skin_mesh, 5 );
        skin_mesh.set_normals();

        if( taubin_fairing ) TaubinFairing.smooth( skin_mesh, 3 );

        // The skeleton is rebuilt from the faired surface before the last two refinement rounds.
        set_skeleton_mesh( skin_mesh, false );
        Skin.refine_mesh_connectivity( skin_mesh );
        Skin.drift( skin_mesh, 5 );

        Skin.refine_mesh_connectivity( skin_mesh );
        Skin.drift( skin_mesh, 5 );

        skin_mesh.set_normals();
    }

    /**
     * skin_mesh becomes a copy of mesh, and then mesh itself, not the copy, is linked to the new
     * skeleton.
     */
    public void set_control_and_skeleton_mesh( Polyhedron mesh, boolean slow_and_robust )
    {
        skin_mesh = mesh.copy();
        skeleton_mesh = create_skeleton_mesh( skin_mesh, slow_and_robust );
        Skin.init_bodyPolygon_and_bodyVertex( mesh, skeleton_mesh );
    }
    
    public void set_skin_mesh_as_skeleton_mesh()
    {
        set_skeleton_mesh( skin_mesh, SLOW_AND_ROBUST_ON );
    }
    
    public void set_skeleton_mesh( Polyhedron mesh, boolean slow_and_robust )
    {
        skeleton_mesh = create_skeleton_mesh( mesh, slow_and_robust );
    }

    /**
     * Works on a copy, so the quadratic patch and edge-length data never touch mesh itself. The
     * linking step runs before fitting.
     */
    public static Polyhedron create_skeleton_mesh( Polyhedron mesh, boolean slow_and_robust )
    {
        Polyhedron skeleton_mesh = mesh.copy();
        Skin.init_bodyPolygon_and_bodyVertex( mesh, skeleton_mesh );
        LeastSquareFit.calculate_quadratic_patch( skeleton_mesh, slow_and_robust );
        LeastSquareFit.set_target_edge_length( skeleton_mesh );

        return skeleton_mesh;
    }

    public void _update_skeleton_mesh( Polyhedron mesh )
    {
        Skin.init_bodyPolygon_and_bodyVertex( mesh, skeleton_mesh );
        Skin.calculate_curvature( skeleton_mesh );
    }

    public SurfacePath cut( SurfacePath surfacePath, boolean smooth )
    {
        SurfacePath path = Cut.cut( skin_mesh, surfacePath, smooth );
        // Equivalent to set_skeleton_mesh with the fast setting.
        skeleton_mesh = create_skeleton_mesh( skin_mesh, SLOW_AND_ROBUST_OFF );
        return path;
    }

    public SurfacePath extrude( SurfacePath path, Vector stroke, CameraInterface camera )
    {
        SurfacePath surfacePath = Extrusion.extrude( skin_mesh, path, stroke, camera );
        set_skeleton_mesh( skin_mesh, SLOW_AND_ROBUST_ON );
        return surfacePath;
    }

    public void pop( SurfacePath path )
    {
        Smooth.smooth_region( skin_mesh, path );
        // Passing skin_mesh replaces it with a fresh copy of itself.
        set_control_and_skeleton_mesh( skin_mesh, SLOW_AND_ROBUST_OFF );
    }

    public void crease( SurfacePath path )
    {
        Crease.crease( skin_mesh, path );
        set_skeleton_mesh( skin_mesh, SLOW_AND_ROBUST_OFF );
    }

    public SurfacePath merge( Polyhedron child, boolean smooth )
    {
        SurfacePath path = Merge.merge( skin_mesh, child, smooth );
        set_skeleton_mesh( skin_mesh, SLOW_AND_ROBUST_OFF );
        return path;
    }

    public void fillet( SurfacePath path )
    {
        Fillet.fillet( skin_mesh, path );
        set_skeleton_mesh( skin_mesh, SLOW_AND_ROBUST_OFF );
    }

    //interpolation surface

    public Polyhedron get_subdivided_polyhedron( String type )
    {
        // Always works on a copy. An unknown type returns that copy unsubdivided, and the type
        // names are case-sensitive.
        Polyhedron polyhedron = skin_mesh.copy();

        if( type.equals( "Quadratic" ) )
        {
            QuadraticSubdivision.subdivide( polyhedron );
        }
        else if( type.equals( "PNTriangle" ) )
        {
            // PN triangles are built from vertex normals, so the normals are refreshed first.
            polyhedron.set_normals();
            PNsubdivision.subdivide( polyhedron );
        }
        else if( type.equals( "Butterfly" ) )
        {
            ButterflySubdivision.subdivide( polyhedron );
        }
        else if( type.equals( "Loop" ) )
        {
            LoopSubdivision.subdivide( polyhedron );
        }
        else if( type.equals( "RadialBasis" ) )
        {
            VariationalSubdivision.subdivide( polyhedron );
        }

        return polyhedron;
    }

    public void drift( int n )
    {
        Skin.drift( skin_mesh, n );
        skin_mesh.set_normals();
    }

    public void remesh()
    {
        Skin.refine_mesh_connectivity( skin_mesh );
        skin_mesh.set_normals();
    }

    public void smooth( SurfacePath path )
    {
        Smooth.smooth_region_test( skin_mesh, path );
    }

    public void taubin()
    {
        TaubinFairing.smooth( skin_mesh, 3 );
    }

    public void update_skeleton_mesh( boolean slow_and_robust )
    {
        set_skeleton_mesh( skin_mesh, slow_and_robust );
    }

    public void optimize_vertex()
    {
        HoppeOptimization.optimize_control_mesh( skin_mesh, skeleton_mesh );
    }
}
