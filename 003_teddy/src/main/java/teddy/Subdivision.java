package teddy;

public class Subdivision
{
    // splits every triangle into four by inserting a vertex at each edge midpoint
    public static void subdivide( Polyhedron h )
    {
        // One pass yields V+E vertices, 2E+3F edges and 4F faces; a single triangle gives 6, 9 and
        // 4. Original vertices are kept as the same objects.
        h._vertices = new LinkedList();
        h._edges = new LinkedList();
        h._polygons = new LinkedList();

        for( int i = 0; i < h.vertices.size(); ++i )
        {
            Vertex v = h.vertices( i );
            h._vertices.append( v );

        }
        // This loop runs before the face loop, which finds these half edges through
        // get_shared_edge.
        for( int i = 0; i < h.edges.size(); ++i )
        {
            Edge edge = h.edges( i );

            Vertex mid_vertex = edge.get_mid_vertex();
            // A midpoint is fixed only when both ends are fixed and the edge lies on a seam.
            if( edge.start.fixed && edge.end.fixed ) if( edge.on_seam() ) mid_vertex.fixed = true;
            if( edge.start.prescribed_normal != null && edge.end.prescribed_normal != null )
                    
            {
                // The midpoint normal is the normalized sum of the two end normals.
                mid_vertex.prescribed_normal = Vector3.add( edge.start.prescribed_normal, edge.end.prescribed_normal );
                mid_vertex.prescribed_normal.normalize_self();
            }

            h._vertices.append( mid_vertex );

            Edge edge0 = new Edge( edge.start, mid_vertex );
            Edge edge1 = new Edge( mid_vertex, edge.end );

            edge0.sharp = edge1.sharp = edge.sharp;
            edge0.seam = edge1.seam = edge.seam;

            h._edges.append( edge0 );
            h._edges.append( edge1 );

        }
        for( int i = 0; i < h.faces.size(); ++i )
        {
            Face polygon = h.faces( i );

            // Assumes edges[k] joins vertex k and vertex k+1, so its midpoint sits between them.
            Vertex v0 = polygon.get_vertex( 0 );
            Vertex v1 = polygon.edges[ 0 ].mid_vertex;
            Vertex v2 = polygon.get_vertex( 1 );
            Vertex v3 = polygon.edges[ 1 ].mid_vertex;
            Vertex v4 = polygon.get_vertex( 2 );
            Vertex v5 = polygon.edges[ 2 ].mid_vertex;

            Edge edge13 = new Edge( v1, v3 );
            Edge edge35 = new Edge( v3, v5 );
            Edge edge51 = new Edge( v5, v1 );
            Edge edge01 = v0.get_shared_edge( v1 );
            Edge edge12 = v1.get_shared_edge( v2 );
            Edge edge23 = v2.get_shared_edge( v3 );
            Edge edge34 = v3.get_shared_edge( v4 );
            Edge edge45 = v4.get_shared_edge( v5 );
            Edge edge50 = v5.get_shared_edge( v0 );

            edge01.seam = edge12.seam = polygon.edges( 0 ).seam;
            edge23.seam = edge34.seam = polygon.edges( 1 ).seam;
            edge45.seam = edge50.seam = polygon.edges( 2 ).seam;

            edge01.sharp = edge12.sharp = polygon.edges( 0 ).sharp;
            edge23.sharp = edge34.sharp = polygon.edges( 1 ).sharp;
            edge45.sharp = edge50.sharp = polygon.edges( 2 ).sharp;

            // The centre face comes first, then one corner face per original vertex, all keeping
            // the parent's patch.
            h._polygons.append( new Face( edge13, edge35, edge51, polygon.patch ) );
            h._polygons.append( new Face( edge01, edge51, edge50, polygon.patch ) );
            h._polygons.append( new Face( edge12, edge23, edge13, polygon.patch ) );
            h._polygons.append( new Face( edge34, edge45, edge35, polygon.patch ) );

            h._edges.append( edge13 );
            h._edges.append( edge35 );
            h._edges.append( edge51 );

        }

        // Old edges are unlinked from their end vertices only after all faces have been rebuilt.
        for( int i = 0; i < h.edges.size(); ++i )
        {
            Edge edge = h.edges( i );
            edge.start.remove_edge( edge );
            edge.end.remove_edge( edge );

        }
        h.postprocess_list_to_array();
        h.set_parameters();
        System.out.println( "count "+h.vertices.size() );
    }

    /**
     * Projects v from each end's body element; result[0] is the element and result[1] the point.
     * On equal distance the end's projection wins.
     */
    public static void update_body_vertex_and_body_element( Vertex v, Edge edge )
    {
        Object[] result0 = Skin.move_along_body_surface( edge.seam, edge.start.body_element, v );
        Object[] result1 = Skin.move_along_body_surface( edge.seam, edge.end.body_element, v );
        Vertex v0 = ( Vertex )result0[ 1 ];
        Vertex v1 = ( Vertex )result1[ 1 ];
        // keep whichever projection lies closer to v
        if( Vertex.distance( v, v0 ) < Vertex.distance( v, v1 ) )
        {
            v.body_vertex = v0;
            v.body_element = result0[ 0 ];
        }
        else
        {
            v.body_vertex = v1;
            v.body_element = result1[ 0 ];
        }
    }
}
