/*
 * Turns a closed 2D stroke into a triangle mesh on an equilateral triangular lattice whose spacing
 * is the stroke's average segment length. The static entry points convert the stroke, run
 * construct_mesh or construct_mesh_old on a new instance kept in a static field for painting, and
 * flatten the result into coordinate and index arrays. Inside an instance, the stroke is snapped
 * to lattice points, out-and-back spikes are dropped, and long jumps get extra "skip" lattice
 * points. The enclosed lattice triangles are then filled row by row, and the boundary is either
 * joined to the stroke or patched before the mesh goes to MeshBeautify.beautify. The fields w, h,
 * x0 to y1 and the grid arrays are shared state, so generate_mesh must run before any method that
 * reads them.
 */
package draritro;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class DrariTro {
    /**
     * When set, both entry points export no faces and both builders skip the MeshBeautify step.
     */
    public static boolean DEBUG = false;
    /**
     * Each stroke entry is a double[] read by the Vertex2D constructor, and the stroke is treated
     * as closed. The result is a three-element list: vertex coordinates as double[]{x, y}, edges
     * as int[] index pairs and faces as int[] index triples, using the index fields that
     * mesh.set_indices refreshes at the end of construct_mesh.
     */
    public static ArrayList create_mesh( ArrayList stroke ){
	ArrayList converted_stroke = new ArrayList();
	for ( int i = 0; i < stroke.size(); i++ ) {
	    double v[] = (double[])stroke.get(i);
	    converted_stroke.add( new Vertex2D( v ) );
	}

	// check_orientation only prints a warning; the stroke is not reversed.
	check_orientation(converted_stroke);
	
	// The builder is kept in a static field so paint_draritro can draw it later; each call
	// replaces the previous one.
	draritro_2 = new DrariTro();
	Mesh mesh  = draritro_2.construct_mesh( converted_stroke );

	ArrayList verts = new ArrayList();
	ArrayList edges = new ArrayList();
	ArrayList faces = new ArrayList();
	    
	for ( int i = 0; i < mesh.vertices.size(); i++ ) {
	    Vertex v = mesh.vertices(i);
	    double _v[] = { v.x, v.y };
	    verts.add( _v );
	}
	for ( int i = 0; i < mesh.edges.size(); i++ ) {
	    Edge edge = mesh.edges(i);
	    int _edge[] = { edge.start.index, edge.end.index };
	    edges.add( _edge );
	}
	if ( !DEBUG ) {
	    for ( int i = 0; i < mesh.faces.size(); i++ ) {
		Face face = mesh.faces(i);
		int _face[] = { face.get_vertex(0).index, face.get_vertex(1).index, face.get_vertex(2).index };
		faces.add( _face );
	    }
	}
	ArrayList result = new ArrayList( );
	result.add( verts );
	result.add( edges );
	result.add( faces );
	return result;
    }
    /**
     * Same export as create_mesh, but with the older builder, which does not resample, so the
     * lattice spacing is computed here.
     */
    public static ArrayList create_mesh2( ArrayList stroke ){
	ArrayList converted_stroke = new ArrayList();
	for ( int i = 0; i < stroke.size(); i++ ) {
	    double v[] = (double[])stroke.get(i);
	    converted_stroke.add( new Vertex2D( v ) );
	}

	check_orientation(converted_stroke);	
	
	// The sum includes the closing segment from the last point back to the first through Util.mod.
	// Example: a square of side 10 given by its four corners sums to 40, so unit_length is 10.
	double total_length = 0;
	for ( int i = 0; i < converted_stroke.size(); i++ ) {
	    Vertex2D v0 = (Vertex2D)converted_stroke.get(i);
	    Vertex2D v1 = (Vertex2D)converted_stroke.get( Util.mod(i + 1, converted_stroke.size()) );
	    total_length += Vertex2D.distance( v0, v1 );
	}
	double unit_length = total_length / converted_stroke.size();
	
	draritro2 = new DrariTro();
	Mesh mesh  = draritro2.construct_mesh_old( converted_stroke, unit_length );

	ArrayList verts = new ArrayList();
	ArrayList edges = new ArrayList();
	ArrayList faces = new ArrayList();
	    
	for ( int i = 0; i < mesh.vertices.size(); i++ ) {
	    Vertex v = mesh.vertices(i);
	    double _v[] = { v.x, v.y };
	    verts.add( _v );
	}
	for ( int i = 0; i < mesh.edges.size(); i++ ) {
	    Edge edge = mesh.edges(i);
	    int _edge[] = { edge.start.index, edge.end.index };
	    edges.add( _edge );
	}
	if ( !DEBUG ) {
	    for ( int i = 0; i < mesh.faces.size(); i++ ) {
		Face face = mesh.faces(i);
		int _face[] = { face.get_vertex(0).index, face.get_vertex(1).index, face.get_vertex(2).index };
		faces.add( _face );
	    }
	}
	ArrayList result = new ArrayList( );
	result.add( verts );
	result.add( edges );
	result.add( faces );
	return result;
    }

    /**
     * Horizontal pixel shift added by every paint method except paint_grid. It is static and
     * shared by both builders, so it is set right before each one paints.
     */
    static int offset = 0;    
    public static DrariTro draritro_2;
    public static DrariTro draritro2;
    /**
     * Draws the create_mesh builder at x offset 0 and the create_mesh2 builder at offset 300, side
     * by side.
     */
    public static void paint_draritro( Graphics g ){	
	if ( draritro_2 != null ) {
	    offset = 0;
	    draritro_2.paint( g );
	}
	if ( draritro2 != null ) {
	    offset = 300;
	    draritro2.paint( g );
	}
    }

    DrariTro() { 
    }

    /**
     * Works on a resampled copy of the stroke. After meshing, each resampled point is warped with
     * the original point at the same index, and those points are the list passed to
     * MeshBeautify.beautify.
     */
    Mesh construct_mesh( ArrayList points ) {
	ArrayList original_points = points;
	points = Resample.resample( original_points );	
	// input_stroke holds the resampled points; paint_input_stroke draws them, and paint_mesh uses
	// their count as the number of stroke vertices.
	input_stroke = new ArrayList();
	input_stroke.addAll( points );
	
	double total_length = 0;
	for ( int i = 0; i < points.size(); i++ ) {
	    Vertex2D v0 = (Vertex2D)points.get(i);
	    Vertex2D v1 = (Vertex2D)points.get( Util.mod(i + 1, points.size()) );
	    total_length += Vertex2D.distance( v0, v1 );
	}
	double unit_length = total_length / points.size();
	w = unit_length;
	// h is the height of an equilateral triangle with side w, so lattice rows are h apart and
	// neighbouring lattice points are exactly w apart. Example: w = 10 gives h ≈ 8.66.
	h = w * Math.sqrt(3) / 2;
	
	// collect points on grid
	ArrayList grid_points = collect_nearest_grid_points( points );
	// remove collapsed edge
	grid_points = remove_collapsed( grid_points );
	// insert skip points on long boundary edges
	ArrayList grid_points_with_skip_points = insert_skip_points( grid_points );
	// temporarily show boundary
	boundary_points = grid_points;
	// construct mesh (with skip points)
	generate_mesh( grid_points_with_skip_points );
	// stitch skip path with outline in between
	stitch( mesh, grid_points_with_skip_points, points );	
	// remove remaining valence 4 vertices near boundary
	remove_valence_4_vertices_near_boundary( mesh );

	// construct constraints
	for ( int i = 0; i < points.size(); i++ ) {
	    ((Vertex2D)points.get(i)).warp( (Vertex2D)original_points.get(i) );
	}
	if ( !DEBUG ){
	    MeshBeautify.beautify( mesh, points );
	}
	// Indices are refreshed after every structural edit, so the arrays built in create_mesh match
	// list positions.
	mesh.set_indices();
	return mesh;
    }


    /**
     * Uses the stroke as given, with unit_length setting the lattice spacing. Skip points are
     * taken back out instead of stitched, lattice vertices carrying several input points are
     * split, and stroke vertices are moved to the front of the vertex list. The constraints are
     * the first associated input point of each fixed vertex.
     */
    Mesh construct_mesh_old( ArrayList points, double unit_length ) {
	input_stroke = new ArrayList();
	input_stroke.addAll( points );
	
	w = unit_length;
	h = w * Math.sqrt(3) / 2;
	
	// collect points on grid
	ArrayList grid_points = collect_nearest_grid_points( points );
	// remove collapsed edge
	grid_points = remove_collapsed( grid_points );
	// insert skip points on long boundary edges
	ArrayList grid_points_with_skip_points = insert_skip_points( grid_points );
	// temporarily show boundary
	boundary_points = grid_points;
	// construct mesh (with skip points)
	generate_mesh( grid_points_with_skip_points );
	// remove skip points from mesh
	remove_skip_points( mesh, grid_points );

	// handle when path passes through the same boundary point twice
	handle_double_visits( mesh );
	// reorder vertices (make the first n vertices corresponding to the input stroke)
	reorder_vertices();
	// construct constraints
	ArrayList constraints = get_constraints( mesh );
	if ( !DEBUG ){
	    MeshBeautify.beautify( mesh, constraints );
	}
	
	mesh.set_indices();
	return mesh;
    }

    /**
     * w is the lattice spacing (20 until a builder sets it), h is the row height, and ratio is
     * 1/√3, so h·ratio equals w/2, the leftward shift of each successive lattice row.
     */
    double w = 20;
    double h = w * Math.sqrt(3) / 2;
    double ratio = Math.sqrt(3)/3;

    /**
     * Overlays are drawn after the mesh, and the stroke and Debug markers are drawn last so they
     * stay on top.
     */
    void paint( Graphics g ) {
	if ( SHOW_MESH ) { paint_mesh( g ); }
	if ( SHOW_GRID ) { paint_grid( g ); }
	if ( SHOW_BOUNDARY ) { paint_boundary( g ); }	
	paint_input_stroke( g );
	Debug.paint( g );
    }
    public static boolean SHOW_GRID = false;
    public static boolean SHOW_BOUNDARY = false;
    public static boolean SHOW_MESH = true;
    
    public ArrayList input_stroke;

    public Mesh mesh;	    
    
    /**
     * Draws the lattice over a fixed 600×600 area, without offset: horizontal lines every h, plus
     * two families of lines leaning either way, each shifting screen_h·ratio horizontally over the
     * height. The first family starts at a negative x so the left side is covered.
     */
    void paint_grid( Graphics g ) {
	int screen_h = 600;
	int screen_w = 600;
	g.setColor( Color.gray );
	for ( int y = 0; y < screen_h / h; y++ ) {
	    g.drawLine(0, (int)(y * h), screen_w, (int)(y * h));
	}

	for ( int x = (int)(-screen_w/w/2.0); x < (int)(screen_w/w); x++ ) {
	    g.drawLine((int)(x * w), 0, (int)(x * w + screen_h * ratio), screen_h);
	}

	for ( int x = 0; x < (int)(screen_w/w + screen_w/w/2.0); x++ ) {
	    g.drawLine((int)(x * w), 0, (int)(x * w - screen_h * ratio), screen_h);
	}	
    }

    /**
     * Draws the stroke as an open polyline. Because the loop stops at size − 1, the closing
     * segment and the dot on the last point are not drawn.
     */
    void paint_input_stroke( Graphics g ) {
	g.setColor( Color.blue );	
	for ( int i = 0; i < input_stroke.size() - 1; i++ ) {
	    Vertex2D p = (Vertex2D)input_stroke.get(i);
	    Vertex2D q = (Vertex2D)input_stroke.get(i + 1);
	    g.drawLine(offset + (int)p.x, (int)p.y, offset + (int)q.x, (int)q.y);
	    g.fillOval( offset + (int)p.x-2, (int)p.y-2, 5, 5 );
	}
    }

    /**
     * Faces are filled, then edges are drawn over them, then large dots mark the first
     * input_stroke.size() mesh vertices. Those are stroke vertices only where the builder has
     * placed them first, through reorder_vertices or stitch.
     */
    void paint_mesh( Graphics g ) {
	if ( mesh == null ) { return; }
	for ( int i = 0; i < mesh.faces.size(); i++ ) {
	    Face face = (Face)mesh.faces.get(i);
	    Vertex2D p0 = face.get_vertex(0);
	    Vertex2D p1 = face.get_vertex(1);
	    Vertex2D p2 = face.get_vertex(2);
	    Polygon polygon = new Polygon();
	    polygon.addPoint( offset + (int)p0.x, (int)p0.y );
	    polygon.addPoint( offset + (int)p1.x, (int)p1.y );
	    polygon.addPoint( offset + (int)p2.x, (int)p2.y );
	    g.setColor( Color.gray );
	    // A negative cross product of p0→p1 and p0→p2 marks a face whose vertex order winds the
	    // opposite way; it is filled yellow instead of gray.
	    if ( Vector2D.cross_product( new Vector2D( p0, p1 ), new Vector2D( p0, p2 ) ) < 0 ) {
		g.setColor( Color.yellow );
	    }
	    g.fillPolygon( polygon );
	}
	for ( int i = 0; i < mesh.edges.size(); i++ ) {
	    Edge edge = mesh.edges(i);
	    Vertex2D p = edge.start;
	    Vertex2D q = edge.end;
	    g.setColor( Color.black );
	    g.drawLine(offset + (int)p.x, (int)p.y, offset + (int)q.x, (int)q.y);
	}
	g.setColor( Color.black );
	for ( int i = 0; i < input_stroke.size(); i++ ) {
	    Vertex p = mesh.vertices(i);
	    g.fillOval( offset + (int)p.x-5, (int)p.y-5, 10, 10 );
	}	
    }
    
    /**
     * Lattice boundary without skip points, kept only for paint_boundary.
     */
    ArrayList boundary_points = new ArrayList();

    /**
     * Maps the mesh Vertex of each fixed boundary lattice point to its GridVertex. It is rebuilt
     * by generate_mesh and extended by split_vertex; get_constraints, handle_double_visits,
     * find_associated_vertex and beautify look up fixed vertices in it.
     */
    HashMap mesh_vertex_to_grid_vertex;
    
    /**
     * Index bounding box of the boundary lattice points; every grid array is indexed as [ix −
     * x0][iy − y0].
     */
    int x0, x1, y0, y1;
    /**
     * Slot (ix, iy) holds: in v_edges, the edge (ix,iy)–(ix,iy+1); in h_edges, the edge
     * (ix,iy)–(ix+1,iy); in c_edges, the edge (ix,iy)–(ix+1,iy+1); in l_faces, the triangle
     * (ix,iy),(ix+1,iy+1),(ix,iy+1); in r_faces, the triangle (ix,iy),(ix+1,iy),(ix+1,iy+1).
     */
    GridVertex[][] vertices;
    GridEdge[][] v_edges;
    GridEdge[][] h_edges;
    GridEdge[][] c_edges;
    GridFace[][] l_faces;
    GridFace[][] r_faces;
    
    /**
     * Draws the lattice boundary in red as an open polyline, black links from each lattice point
     * to its associated input points, and red circles at the skip points. Each entry is cast to
     * GridVertex.
     */
    void paint_boundary( Graphics g ) {
	ArrayList grid_points = boundary_points;
	g.setColor( Color.red );
	for ( int i = 0; i < grid_points.size() - 1; i++ ) {
	    Vertex2D p = (Vertex2D)grid_points.get(i);
	    Vertex2D q = (Vertex2D)grid_points.get(i + 1);
	    g.drawLine(offset + (int)p.x, (int)p.y, offset + (int)q.x, (int)q.y);
	}
	g.setColor( Color.black );
	for ( int i = 0; i < grid_points.size(); i++ ) {
	    GridVertex v = (GridVertex)grid_points.get(i);
	    for ( int j = 0; j < v.associated_vertices.size(); j++ ) {
		Vertex2D u = (Vertex2D)v.associated_vertices.get(j);
		g.drawLine(offset + (int)v.x, (int)v.y, offset + (int)u.x, (int)u.y);
	    }
	}
	g.setColor( Color.red );
	for ( Iterator i = skip_points.iterator(); i.hasNext(); ) {
	    GridVertex v = (GridVertex)i.next();
	    g.drawOval( offset + (int)(v.x-2), (int)(v.y-2), 5, 5 );	    
	}
    }

    /**
     * Distinct lattice points are at least w apart, so the w/2 test merges only consecutive
     * repeats of the same lattice point. Every input point is appended to the associations of the
     * lattice point kept for it, so each kept point has at least one. find_nearest_grid_point
     * returns new objects, so a later revisit of the same position becomes a separate entry. The
     * input must be non-empty for the closing check.
     */
    ArrayList collect_nearest_grid_points( ArrayList input_points ) {
	ArrayList points = new ArrayList();
	
	GridVertex prev_u = null;
	for ( int i = 0; i < input_points.size(); i++ ) {
	    Vertex2D v = (Vertex2D)input_points.get(i);
	    GridVertex u = find_nearest_grid_point( v );
	    if ( prev_u == null || Vertex2D.distance( prev_u, u ) > w/2 ) { // prevent duplications
	    	points.add( u );
	    	prev_u = u;
	    }	    
	    // prev_u cannot be null here, because on the first pass the branch above always sets it.
	    prev_u.associated_vertices.add( v );
	}
	// close boundary
	if ( Vertex2D.distance( (GridVertex)points.get(0), (GridVertex)points.get(points.size() - 1) ) < w/2 ) {
	    // remove duplicate
	    GridVertex last = (GridVertex)points.remove(points.size() - 1);
	    ((GridVertex)points.get(0)).associated_vertices.addAll( last.associated_vertices );
	}
	// If the stroke ended on its starting lattice point, that last entry has been dropped and its
	// input points merged into the first, so the loop does not repeat its start.
	return points;
    }

    /**
     * Returns twice as many points: each point followed by the midpoint to the next one, wrapping
     * from the last point to the first.
     */
    ArrayList add_mid_points( ArrayList points ) {
	// add multiple points
	ArrayList new_points = new ArrayList();
	for ( int i = 0; i < points.size(); i++ ) {
	    Vertex2D v0 = (Vertex2D)points.get(i);
	    Vertex2D v1 = (Vertex2D)points.get( Util.mod(i + 1, points.size()) );
	    new_points.add( v0 );
	    new_points.add( Vertex2D.mid_point( v0, v1 ) );
	}
	return new_points;
    }

    /**
     * The lattice is sheared back to integer cells: iy comes from y/h, and ix from (x +
     * y·ratio)/w, the inverse of GridVertex's x. Then the nearest of the cell's four corners is
     * chosen. Example with w = 10: v = (12, 5) gives cell (1, 0); the corners lie at distances
     * 5.39, 9.43, 7.9 and 4.73, so (2, 1) at (15, 8.66) wins.
     */
    GridVertex find_nearest_grid_point( Vertex2D v ) {
	int y = (int)Math.floor( v.y / h );
	int x = (int)Math.floor( (v.x + v.y * ratio) / w );
	GridVertex vs[] = new GridVertex[4];
	vs[0] = new GridVertex(x, y);
	vs[1] = new GridVertex(x+1, y);
	vs[2] = new GridVertex(x, y+1);
	vs[3] = new GridVertex(x+1, y+1);
	GridVertex u = null;
	double min = Double.MAX_VALUE;
	for ( int i = 0; i < 4; i++ ) {
	    double d = Vertex2D.distance( v, vs[i] );
	    if ( d < min ) {
		min = d;
		u = vs[i];
	    }
	}
	return u;
    }

    /**
     * Needs at least two points. A new point v that lies within 1.1w of the point two back makes
     * the middle point a candidate for removal. If all of the middle point's input points lie
     * within h of the segment between its neighbours, it is dropped and its input points are
     * shared out. The check then repeats further back until it fails or one point remains.
     */
    ArrayList remove_zigzag( ArrayList points ) {
	ArrayList new_points = new ArrayList();
	new_points.add( points.get(0) );
	new_points.add( points.get(1) );
	for ( int i = 2; i < points.size(); i++ ) {
	    GridVertex v = (GridVertex)points.get(i);
	    while ( true ) {
		GridVertex prev_prev_v = (GridVertex)new_points.get( new_points.size() - 2 );
		GridVertex prev_v = (GridVertex)new_points.get( new_points.size() - 1 );
		// is v near pre_pre_v to closed?
		if ( Vertex2D.distance( v, prev_prev_v ) < w * 1.1 ) {
		    if ( fold_distance( prev_v, new Edge2D( prev_prev_v, v ) ) < h ) {
			new_points.remove( prev_v );
			update_associations( prev_v, prev_prev_v, v );
			if ( new_points.size() == 1 ) { break; }
			continue;
		    }
		}
		break;
	    }
	    new_points.add( v );
	}
	return new_points;
    }

    /**
     * Returns the largest edge.distance over the associated points. Starting from
     * Double.MIN_VALUE, the smallest positive double, means a point with no associations gives
     * that tiny value rather than zero.
     */
    double fold_distance( GridVertex v, Edge2D edge ) {
	double max = Double.MIN_VALUE;
	for ( int i = 0; i < v.associated_vertices.size(); i++ ) {
	    Vertex2D u = (Vertex2D)v.associated_vertices.get(i);
	    max = Math.max( max, edge.distance( u ) );
	}
	return max;
    }
    
    /**
     * Each point goes to the nearer of v0 and v1, with ties going to v1. Passing the same vertex
     * twice moves everything to it.
     */
    void update_associations( GridVertex v, GridVertex v0, GridVertex v1 ) {
	// reassociate points associated to v into v0 and v1.
	for ( int i = 0; i < v.associated_vertices.size(); i++ ) {
	    Vertex2D u = (Vertex2D)v.associated_vertices.get(i);				
	    if ( Vertex2D.distance( u, v0 ) < Vertex2D.distance( u, v1 ) ) {
		v0.associated_vertices.add( u );
	    } else {
		v1.associated_vertices.add( u );
	    }
	}
    }

    ArrayList remove_collapsed( ArrayList points ) {
	ArrayList new_points = new ArrayList();
	new_points.addAll( points );
	points = new_points;
	// After the copy, points and new_points are the same list, so the neighbours are read from the
	// shrinking list. Example: in …, A, B, A′, … where A and A′ are the same lattice position, B
	// and A′ are removed and A takes their input points.
	for ( int i = 0; i < points.size(); i++ ) {
	    GridVertex v = (GridVertex)points.get(i);
	    GridVertex prev = (GridVertex)new_points.get( Util.mod(i - 1, points.size()));
	    GridVertex next = (GridVertex)new_points.get( Util.mod(i + 1, points.size()));
	    // Vertex i is dropped together with one neighbour when its two neighbours coincide, which
	    // removes a spike that goes out and straight back. The input points of both go to the
	    // neighbour that stays. The index is moved back so the new neighbours around the gap are
	    // rechecked.
	    if ( Vertex2D.distance( prev, next ) < w / 2 ) {
		if ( i == 0 ) {
		    // Here prev is the last element. Removing it first keeps index 0 valid, and i = −1
		    // makes the next pass recheck the new first element.
		    points.remove( points.size() - 1 );
		    points.remove( 0 );
		    update_associations( v, next, next );
		    next.associated_vertices.addAll( prev.associated_vertices );
		    i--;
		} else if ( i == points.size() - 1 ) {
		    points.remove( points.size() - 1 );
		    points.remove( 0 );
		    update_associations( v, prev, prev );
		    prev.associated_vertices.addAll( next.associated_vertices );
		    // Two elements are gone, so i = size − 2 makes the increment land on the new last
		    // element.
		    i = points.size() - 2;
		} else {
		    points.remove( i );
		    points.remove( i );
		    update_associations( v, prev, prev );
		    prev.associated_vertices.addAll( next.associated_vertices );
		    // Both removals at index i take v and then next; i −= 2 makes the next pass recheck
		    // prev, which now has a new neighbour.
		    i -= 2;
		}
	    }
	}
	return points;
    }

    /**
     * Each array gets one slot more than the index extent in both directions, so lookups at ix + 1
     * and iy + 1 on the upper bound stay in range.
     */
    void generate_mesh( ArrayList points ) {
	mesh = new Mesh();
	x0 = Integer.MAX_VALUE;
	y0 = Integer.MAX_VALUE;
	x1 = Integer.MIN_VALUE;
	y1 = Integer.MIN_VALUE;	
	for ( int i = 0; i < points.size(); i++ ) {
	    GridVertex v = (GridVertex)points.get(i);
	    x0 = Math.min( x0, v.ix );
	    y0 = Math.min( y0, v.iy );
	    x1 = Math.max( x1, v.ix );
	    y1 = Math.max( y1, v.iy );
	}
	vertices =  new GridVertex[x1-x0+2][y1-y0+2];
	v_edges =  new GridEdge[x1-x0+2][y1-y0+2];
	h_edges =  new GridEdge[x1-x0+2][y1-y0+2];
	c_edges =  new GridEdge[x1-x0+2][y1-y0+2];
	l_faces =  new GridFace[x1-x0+2][y1-y0+2];
	r_faces =  new GridFace[x1-x0+2][y1-y0+2];
	mesh_vertex_to_grid_vertex = new HashMap();
	
	for ( int i = 0; i < points.size(); i++ ) {
	    GridVertex v = (GridVertex)points.get(i);
	    vertices[v.ix-x0][v.iy-y0] = v;
	    mesh.vertices.add( v.vertex );
	    // fixed ones
	    if ( !skip_points.contains(v) ) {
		v.vertex.fixed = true;
		mesh_vertex_to_grid_vertex.put( v.vertex, v );
	    }
	}

	// boundary edges
	for ( int i = 0; i < points.size(); i++ ) {
	    GridVertex v0 = (GridVertex)points.get(i);
	    GridVertex v1 = (GridVertex)points.get( Util.mod(i + 1, points.size()) );
	    GridEdge edge = new GridEdge( v0, v1 );
	    // Boundary steps are filed by direction: equal ix is a v edge, equal iy is an h edge, and
	    // anything else is stored as the c diagonal at the smaller indices.
	    if ( v0.ix == v1.ix ) {
		v_edges[v0.ix-x0][Math.min( v0.iy, v1.iy )-y0] = edge;
	    } else if ( v0.iy == v1.iy ) {
		h_edges[Math.min( v0.ix, v1.ix )-x0][v0.iy-y0] = edge;
	    } else {
		c_edges[Math.min( v0.ix, v1.ix )-x0][Math.min( v0.iy, v1.iy )-y0] = edge;
	    }
	}

	// create straight faces
	for ( int iy = y0; iy <= y1; iy++ ) {
	    boolean outside = true;
	    for ( int ix = x0; ix <= x1; ix++ ) {
		// if cross the boundary
		if ( outside ) {
		    if ( v_edges[ix-x0][iy-y0] != null ) {
			outside = false;
		    }
		} else {
		    // cross the boundary
		    if ( v_edges[ix-x0][iy-y0] != null ) {
			outside = true;
		    }
		    add_r_face( ix-1, iy );
		}
		if ( outside ) {
		    // also need to check if this edge is outside, but forget about it...
		    if ( c_edges[ix-x0][iy-y0] != null ) {
			outside = false;
		    }
		    
		} else {
		    // also need to check if this face is outside, but forget about it...
		    if ( c_edges[ix-x0][iy-y0] != null ) {
			outside = true;
		    }
		    add_l_face( ix, iy );
		}
	    }
	}	

	// collect all contents
	for ( int iy = y0; iy <= y1; iy++ ) {
	    for ( int ix = x0; ix <= x1; ix++ ) {
		if ( h_edges[ix-x0][iy-y0] != null ) { mesh.add( h_edges[ix-x0][iy-y0].edge ); }
		if ( v_edges[ix-x0][iy-y0] != null ) { mesh.add( v_edges[ix-x0][iy-y0].edge ); }
		if ( c_edges[ix-x0][iy-y0] != null ) { mesh.add( c_edges[ix-x0][iy-y0].edge ); }		
		if ( l_faces[ix-x0][iy-y0] != null ) { mesh.add( l_faces[ix-x0][iy-y0].face ); }
		if ( r_faces[ix-x0][iy-y0] != null ) { mesh.add( r_faces[ix-x0][iy-y0].face ); }		
	    }
	}
	mesh.set_indices();
    }


    /**
     * Triangle (ix,iy),(ix+1,iy),(ix+1,iy+1), using the h edge below it, the v edge on its right
     * and the c diagonal.
     */
    void add_r_face( int ix, int iy ) {
	GridEdge h_edge = get_h_edge( ix, iy );
	GridEdge v_edge = get_v_edge( ix+1, iy );
	GridEdge c_edge = get_c_edge( ix, iy );	
	r_faces[ix-x0][iy-y0] = new GridFace( h_edge, v_edge, c_edge );
    }

    /**
     * Triangle (ix,iy),(ix+1,iy+1),(ix,iy+1), using the c diagonal, the h edge above it and the v
     * edge on its left.
     */
    void add_l_face( int ix, int iy ) {
	GridEdge h_edge = get_h_edge( ix, iy+1 );
	GridEdge v_edge = get_v_edge( ix, iy );
	GridEdge c_edge = get_c_edge( ix, iy );
	l_faces[ix-x0][iy-y0] = new GridFace( c_edge, h_edge, v_edge );	
    }

    GridEdge get_h_edge( int ix, int iy ) {
	// Lazy creation builds each lattice edge once, so the two faces that share it get the same
	// Edge object.
	if ( h_edges[ix-x0][iy-y0] == null ) {
	    h_edges[ix-x0][iy-y0] = new GridEdge( get_vertex(ix, iy), get_vertex(ix+1, iy) );
	}
	return h_edges[ix-x0][iy-y0];
    }	

    GridEdge get_v_edge( int ix, int iy ) {
	if ( v_edges[ix-x0][iy-y0] == null ) {
	    v_edges[ix-x0][iy-y0] = new GridEdge( get_vertex(ix, iy), get_vertex(ix, iy+1) );
	}
	return v_edges[ix-x0][iy-y0];
    }

    GridEdge get_c_edge( int ix, int iy ) {
	if ( c_edges[ix-x0][iy-y0] == null ) {
	    c_edges[ix-x0][iy-y0] = new GridEdge( get_vertex(ix, iy), get_vertex(ix+1, iy+1) );
	}
	return c_edges[ix-x0][iy-y0];
    }
    
    GridVertex get_vertex( int ix, int iy ) {
	// Interior lattice vertices are created here and appended to mesh.vertices, and they are not
	// fixed.
	if ( vertices[ix-x0][iy-y0] == null ) {
	    GridVertex v = new GridVertex( ix, iy );
	    vertices[ix-x0][iy-y0] = v;
	    mesh.vertices.add( v.vertex );
	}
	return vertices[ix-x0][iy-y0];
    }

    /**
     * Pairs two lattice endpoints with the mesh Edge built from their vertex fields.
     */
    class GridEdge {
	GridVertex start, end;
	Edge edge;
	GridEdge( GridVertex _start, GridVertex _end ) {
	    start = _start;
	    end = _end;
	    edge = new Edge(start.vertex, end.vertex);
	}
    }
    
    /**
     * Keeps the three lattice edges of a triangle together with the mesh Face built from their
     * Edge objects.
     */
    class GridFace {
	GridEdge[] edges = new GridEdge[3];
	Face face;
	GridFace( GridEdge edge0, GridEdge edge1, GridEdge edge2 ) {
	    edges[0] = edge0;
	    edges[1] = edge1;
	    edges[2] = edge2;
	    face = new Face( edge0.edge, edge1.edge, edge2.edge );
	}
    }    

    public HashSet skip_points = new HashSet();

    // return new vertices
    public ArrayList insert_skip_points( ArrayList grid_points ) {
	// Lattice neighbours are exactly w apart, so a gap over 1.2w is a jump. One lattice point
	// nearest its midpoint is inserted and associated with the first input point of each end,
	// which lets remove_skip_points find those ends again. Example: a gap of 2w along a row gets
	// the lattice point between the two ends. Only one point is added per gap.
	skip_points = new HashSet();
	ArrayList grid_points2 = new ArrayList();
	for ( int i = 0; i < grid_points.size(); i++ ) {
	    GridVertex v0 = (GridVertex)grid_points.get(i);
	    GridVertex v1 = (GridVertex)grid_points.get( Util.mod(i + 1, grid_points.size()) );
	    grid_points2.add( v0 );
	    if ( Vertex2D.distance( v0, v1 ) > w * 1.2 ) {
		GridVertex m = find_nearest_grid_point( Vertex2D.mid_point( v0, v1 ) );
		grid_points2.add( m );
		skip_points.add( m );
		m.associated_vertices.add( v0.associated_vertices.get(0) );
		m.associated_vertices.add( v1.associated_vertices.get(0) );
	    }
	}
	return grid_points2;
    }
    
    // used to remove skip points from mesh
    public void remove_skip_points( Mesh mesh, ArrayList grid_points ) {
	// Each skip point's two ends are found through its associations, and the faces around it set
	// the patch. With three or more faces, the notch is closed by a new edge v0–v1 and triangle
	// v0, v1, v. With two faces, both boundary faces are replaced by one triangle from v0, v1 and
	// the skip point's other neighbour. With one face, that face is removed.
	for ( Iterator i = skip_points.iterator(); i.hasNext(); ) {
	    GridVertex v = (GridVertex)i.next();
	    GridVertex v0 = get_grid_vertex_associated_to( (Vertex2D)v.associated_vertices.get(0), grid_points );
	    GridVertex v1 = get_grid_vertex_associated_to( (Vertex2D)v.associated_vertices.get(1), grid_points );	    
	    ArrayList faces = v.vertex.get_faces();
	    if ( faces.size() >= 3 ) { 	    
		mesh.add( new Edge( v0.vertex, v1.vertex ) );
		mesh.add( new Face( Vertex.get_common_edge( v1.vertex, v.vertex ), Vertex.get_common_edge( v0.vertex, v1.vertex ), Vertex.get_common_edge( v.vertex, v0.vertex ) ) );
	    } else if ( faces.size() == 2 ) {
		Vertex vertex = get_opposite_vertex( v.vertex, v0.vertex, v1.vertex );
		mesh.remove( Vertex.get_common_edge( v.vertex, v0.vertex ).get_boundary_face() );
		mesh.remove( Vertex.get_common_edge( v.vertex, v1.vertex ).get_boundary_face() );
		mesh.add( new Edge( v0.vertex, v1.vertex ) );
		mesh.add( new Face( Vertex.get_common_edge( v0.vertex, v1.vertex ), Vertex.get_common_edge( vertex, v0.vertex ), Vertex.get_common_edge( v1.vertex, vertex ) ) );
	    } else if ( faces.size() == 1 ) {
		mesh.remove( (Face)faces.get(0) );
	    }
	}
    }

    /**
     * Linear search using contains; returns the first lattice point listing u, or null.
     */
    GridVertex get_grid_vertex_associated_to( Vertex2D u, ArrayList grid_points ) {
	for ( int i = 0; i < grid_points.size(); i++ ) {
	    GridVertex v = (GridVertex)grid_points.get(i);
	    if ( v.associated_vertices.contains( u ) ) {
		return v;
	    }
	}
	return null;
    }

    /**
     * True when the cross product of v0→v1 and v0→v is negative.
     */
    boolean on_the_left( Vertex2D v0, Vertex2D v1, Vertex2D v ) {
	Vector2D vec = new Vector2D( v0, v1 );
	Vector2D vec1 = new Vector2D( v0, v );
	if ( Vector2D.cross_product( vec, vec1 ) < 0 ) {
	    return true;
	} else {
	    return false;
	}
    }
    
    /**
     * Returns the first neighbour of v other than v0 and v1, or null.
     */
    Vertex get_opposite_vertex( Vertex v, Vertex v0, Vertex v1 ) {
	ArrayList vs = v.get_surrounding_vertices();
	for ( int i = 0; i < vs.size(); i++ ) {
	    Vertex u = (Vertex)vs.get(i);
	    if ( u != v0 && u != v1 ) {
		return u;
	    }
	}
	return null;
    }
    
    // stich boundary of mesh with original boundary
    void stitch( Mesh mesh, ArrayList mesh_boundary, ArrayList original_boundary ) {
	// copy boundary
	ArrayList boundary = new ArrayList();
	// The stroke is copied into new Vertex objects joined by a closed ring of edges, so only these
	// copies become the fixed boundary.
	for ( int i = 0; i < original_boundary.size(); i++ ) {
	    Vertex2D v = (Vertex2D)original_boundary.get(i);
	    boundary.add( new Vertex(v) );
	}
	for ( int i = 0; i < boundary.size(); i++ ) {
	    Vertex v0 = (Vertex)boundary.get(i);
	    Vertex v1 = (Vertex)boundary.get( Util.mod(i + 1, boundary.size()) );
	    mesh.add( new Edge( v0, v1 ) );
	}
	
	// iterate vertices in both boundaries
	// find closer one starting at the origin, and add that one part
	int index0 = 0;
	// Zips the two loops together. Each step adds one triangle from the current rung v0–v1 and one
	// step along either the lattice boundary or the stroke, taking the side whose next vertex is
	// nearer the other side's current vertex. The edges along both loops must already exist for
	// get_common_edge. The loop runs exactly mesh_boundary.size() + boundary.size() steps, and the
	// wrap-around through Util.mod brings the last triangles back to the first rung.
	int index1 = 0;
	GridVertex v0 = (GridVertex)mesh_boundary.get( index0 );
	Vertex v1 = (Vertex)boundary.get( index1 );
	Edge prev_edge = new Edge( v0.vertex, v1 );
	mesh.add( prev_edge );
	while ( true ) {
	    if ( index0 >= mesh_boundary.size() && index1 >= boundary.size() ) {
		break;
	    }
	    GridVertex next_v0 = (GridVertex)mesh_boundary.get( Util.mod(index0+1, mesh_boundary.size()) );
	    Vertex next_v1 = (Vertex)boundary.get( Util.mod(index1+1, boundary.size()) );
	    // The index tests keep the loop advancing one side once the other is used up; the loop
	    // only ends when both indices are past the end.
	    if ( ( Vertex2D.distance( next_v0, v1 ) < Vertex2D.distance( next_v1, v0 ) && index0 < mesh_boundary.size() ) ||
		 index1 == boundary.size() ) {
		// connect v1 and next_v0
		Edge next_edge = Vertex.get_common_edge( next_v0.vertex, v1 );
		if ( next_edge == null ) {
		    next_edge = new Edge( next_v0.vertex, v1 );
		    mesh.add( next_edge );
		}
		
		Face face = new Face( Vertex.get_common_edge( v0.vertex, v1 ), Vertex.get_common_edge( next_v0.vertex, v0.vertex ), Vertex.get_common_edge( v1, next_v0.vertex ) );		
		mesh.add( face );
		index0++;
		v0 = next_v0;
	    } else {
		// connect v0 and next_v1
		Edge next_edge = Vertex.get_common_edge( v0.vertex, next_v1 );
		if ( next_edge == null ) {
		    next_edge = new Edge( v0.vertex, next_v1 );
		    mesh.add( next_edge );
		}
		
		Face face = new Face( Vertex.get_common_edge( v0.vertex, v1 ), Vertex.get_common_edge( next_v1, v0.vertex ), Vertex.get_common_edge( v1, next_v1 ) );		
		mesh.add( face );
		index1++;			    
		v1 = next_v1;
	    }
	}
	// update fixed flags for all
        for ( int i = 0; i < mesh.vertices.size(); i++ ) {
	    ((Vertex)mesh.vertices.get(i)).fixed = false;
	}
	for ( int i = 0; i < boundary.size(); i++ ) {
	    ((Vertex)boundary.get(i)).fixed = true;
	}
	
	
	// now examine...
	Debug.vertices = new ArrayList();
	// A stroke vertex with five edges has two ring edges and three rungs. Walking its fan from the
	// edge to the previous stroke vertex gives edge0 to edge3 in turn.
	for ( int i = 0; i < boundary.size(); i++ ) {
	    Vertex v = (Vertex)boundary.get(i);
	    if ( v.edges.size() == 5 ) {
		Vertex prev_v = (Vertex)boundary.get( Util.mod(i - 1, boundary.size()) );
		Edge edge0 = Vertex.get_common_edge( v, prev_v );
		Edge edge1 = get_next_edge( v, null, edge0 );
		Edge edge2 = get_next_edge( v, edge0, edge1 );
		Edge edge3 = get_next_edge( v, edge1, edge2 );
		get_next_edge( v, edge2, edge3 );
		
		// if edge1 and edge3 is connected, look at that
		Edge edge13 = Vertex.get_common_edge( edge1.get_opposite_vertex(v), edge3.get_opposite_vertex(v) );
		// If the far ends of edge1 and edge3 are already joined, the three triangles around
		// edge2's far end are replaced by one triangle on edge1, edge13 and edge3. That far vertex
		// is recorded in Debug.vertices for painting.
		if ( edge13 != null ) {
		    System.out.println( "remove useless triangle" );
		    Edge edge12 = Vertex.get_common_edge( edge1.get_opposite_vertex(v), edge2.get_opposite_vertex(v) );
		    Edge edge23 = Vertex.get_common_edge( edge2.get_opposite_vertex(v), edge3.get_opposite_vertex(v) );
		    Face face12 = Edge.get_common_face( edge1, edge2 );
		    Face face23 = Edge.get_common_face( edge2, edge3 );
		    Face face13 = Edge.get_common_face( edge12, edge23 );
		    mesh.remove( face12 );
		    mesh.remove( face23 );
		    mesh.remove( face13 );
		    mesh.add( new Face( edge1, edge13, edge3 ) );
		    
		    Debug.vertices.add( edge2.get_opposite_vertex(v) );
		}
		
	    }
	}


	
	// update fixed flags for all
        for ( int i = 0; i < mesh.vertices.size(); i++ ) {
	    ((Vertex)mesh.vertices.get(i)).fixed = false;
	}
	// The stroke copies are passed to Util.connectVector first, and fixed is set again on them
	// after the reset.
	mesh.vertices = Util.connectVector( boundary, mesh.vertices );
	for ( int i = 0; i < boundary.size(); i++ ) {
	    ((Vertex)boundary.get(i)).fixed = true;
	}
	mesh.set_indices();
    }

    /**
     * Needs each fixed vertex with five edges to have two boundary edges. Its four faces minus the
     * two boundary faces leave two inner faces, whose shared edge leads to inner_vertex. If
     * inner_vertex has four edges, its four faces are replaced by two faces across a diagonal of
     * its neighbour ring.
     */
    void remove_valence_4_vertices_near_boundary( Mesh mesh ) {
	for ( int i = 0; i < mesh.vertices.size(); i++ ) {
	    Vertex v = mesh.vertices(i);
	    if ( v.fixed ) {
		// those connected to fixed vertices within skip triangle
		if ( v.edges.size() == 5 ) {
		    ArrayList boundary_faces = new ArrayList();
		    for ( int j = 0; j < v.edges.size(); j++ ) {
			Edge edge = (Edge)v.edges.get(j);
			if ( edge.on_boundary() ) {
			    boundary_faces.add( edge.get_remaining_face() );
			}
		    }
		    ArrayList inner_faces = v.get_faces();
		    inner_faces.remove( boundary_faces.get(0) );
		    inner_faces.remove( boundary_faces.get(1) );
		    Face face0 = (Face)inner_faces.get(0);
		    Face face1 = (Face)inner_faces.get(1);
		    Edge inner_edge = face0.get_shared_edge( face1 );
		    Vertex inner_vertex = inner_edge.get_opposite_vertex(v);
		    // v, vs, and faces around vs
		    if ( inner_vertex.edges.size() == 4 ) {
			ArrayList vs = inner_vertex.get_surrounding_vertices_clockwise();
			ArrayList faces = inner_vertex.get_faces();
			for ( int j = 0; j < 4; j++ ) {
			    mesh.remove( (Face)faces.get(j) );
			}
			Vertex v0 = (Vertex)vs.get(0);
			Vertex v1 = (Vertex)vs.get(1);
			Vertex v2 = (Vertex)vs.get(2);
			Vertex v3 = (Vertex)vs.get(3);
			// need to triangulate...
			if ( v1 != v && v3 != v ) {
			    Edge edge = new Edge( v1, v3 );
			    mesh.add( edge );
			    mesh.add( new Face( v0.get_common_edge( v1 ), v3.get_common_edge( v0 ), edge ) );
			    mesh.add( new Face( v2.get_common_edge( v3 ), v1.get_common_edge( v2 ), edge ) );
			} else {
			    Edge edge = new Edge( v0, v2 );
			    mesh.add( edge );
			    mesh.add( new Face( v1.get_common_edge( v2 ), v0.get_common_edge( v1 ), edge ) );
			    mesh.add( new Face( v3.get_common_edge( v0 ), v2.get_common_edge( v3 ), edge ) );
			}
		    }
		}
	    }
	}
    }

    /**
     * Rotates around v. Of prev_edge's faces, the one not containing prev_prev_edge is taken (the
     * left one when it exists and qualifies), and the edge from v to that face's third vertex is
     * returned. With a null prev_prev_edge, the left face is used when present.
     */
    Edge get_next_edge( Vertex v, Edge prev_prev_edge, Edge prev_edge ) {
	Face face = null;
	if ( prev_edge.left_face != null && !prev_edge.left_face.contains( prev_prev_edge ) ) {
	    face = prev_edge.left_face;
	} else {
	    face = prev_edge.right_face;
	}
	Vertex w = face.get_opposite_vertex( prev_edge );
	return Vertex.get_common_edge( v, w );
    }

    /**
     * One constraint per fixed vertex, in vertex-list order: the first associated input point.
     * "ouch" is printed when more than two input points map to one vertex.
     */
    ArrayList get_constraints( Mesh mesh ) {
	ArrayList constraints = new ArrayList();
	for ( int i = 0; i < mesh.vertices.size(); i++ ) {
	    Vertex vertex = (Vertex)mesh.vertices.get(i);
	    if ( vertex.fixed ) {
		GridVertex v = (GridVertex)mesh_vertex_to_grid_vertex.get( vertex );
		Vertex2D u = (Vertex2D)v.associated_vertices.get(0);
		constraints.add( u );
		if ( v.associated_vertices.size() > 2 ) {
		    System.out.println( "ouch" );
		}
	    }
	}
	return constraints;
    }
    
    /**
     * Splitting removes one association per call, so the loop ends once each fixed lattice vertex
     * keeps a single input point; split_vertex enters every new vertex in the map.
     */
    void handle_double_visits( Mesh mesh ) {
	for ( int i = 0; i < mesh.vertices.size(); i++ ) {
	    Vertex vertex = (Vertex)mesh.vertices.get(i);
	    if ( vertex.fixed ) {
		GridVertex v = (GridVertex)mesh_vertex_to_grid_vertex.get( vertex );
		while ( v.associated_vertices.size() >= 2 ) {
		    split_vertex( v );
		}
	    }
	}
    }

    void split_vertex( GridVertex v ) {
	// The farther of the first two associated points is moved, with ties moving the second.
	// Example: points at distances 2 and 5 from the lattice point move the one at 5. The nearest
	// boundary edge of the vertex is split, and the new vertex becomes a fixed lattice entry at
	// the same indices holding that point.
	Vertex2D v0 = (Vertex2D)v.associated_vertices.get(0);
	Vertex2D v1 = (Vertex2D)v.associated_vertices.get(1);
	if ( Vertex2D.distance( v, v1 ) < Vertex2D.distance( v, v0 ) ) {
	    v1 = v0;
	}
	Edge edge = get_nearest_boundary_edge( v.vertex.edges, v1 );
	Vertex new_vertex = split_edge( edge );
	v.associated_vertices.remove(v1);

	GridVertex new_v = new GridVertex( v.ix, v.iy );
	new_v.vertex = new_vertex;
	new_v.associated_vertices.add(v1);	
	new_vertex.fixed = true;
	mesh_vertex_to_grid_vertex.put( new_vertex, new_v);
    }

    /**
     * Only edges missing a face are considered; returns null if none are.
     */
    Edge get_nearest_boundary_edge( ArrayList edges, Vertex2D v ) {
	Edge nearest_edge = null;
	double min = Double.MAX_VALUE;
	for ( int i = 0; i < edges.size(); i++ ) {
	    Edge edge = (Edge)edges.get(i);
	    if ( edge.left_face == null || edge.right_face == null ) {
		double d = new Edge2D( edge.start, edge.end ).distance(v);
		if ( d < min ) {
		    nearest_edge = edge;
		    min = d;
		}
	    }
	}
	return nearest_edge;
    }

    // split a boundary edge into two and move mid_vertex.
    Vertex split_edge( Edge edge ) {
	// remove the face on the edge
	Vertex pivot = null;
	// The one face on the edge is removed together with the edge. The edge.mid_vertex() vertex is
	// then joined to both old endpoints and to the face's opposite vertex (the pivot), which forms
	// two triangles that fill the same area.
	if ( edge.left_face != null ) {
	    pivot = edge.left_face.get_opposite_vertex( edge );
	    mesh.remove( edge.left_face );
	} else {
	    pivot = edge.right_face.get_opposite_vertex( edge );
	    mesh.remove( edge.right_face );
	}
	mesh.remove( edge );

	// create two faces starting from pivot
	Vertex v = edge.mid_vertex();
	Edge edge0 = new Edge( edge.start, v );
	Edge edge1 = new Edge( edge.end, v );
	Edge center_edge = new Edge( pivot, v );
	Face face0 = new Face( Vertex.get_common_edge( pivot, edge.start ), center_edge, edge0 );
	Face face1 = new Face( Vertex.get_common_edge( pivot, edge.end ), edge1, center_edge );
	mesh.add( v );
	mesh.add( edge0 );
	mesh.add( edge1 );
	mesh.add( center_edge );
	mesh.add( face0 );
	mesh.add( face1 );
	return v;
    }    

    /**
     * Visits every interior edge through each vertex's edge list and flips those that
     * should_be_swapped accepts.
     */
    void swap( Mesh mesh ) {
	for ( int i = 0; i < mesh.vertices.size(); i++ ) {
	    Vertex vertex = (Vertex)mesh.vertices.get(i);
	    for ( int j = 0; j < vertex.edges.size(); j++ ) {
		Edge edge = (Edge)vertex.edges.get(j);
		if ( edge.left_face != null && edge.right_face != null ) {
		    if ( should_be_swapped( edge ) ) {
			swap_edge( edge );
		    }
		}
	    }
	}
    }

    /**
     * Refuses boundary edges, and refuses edges whose opposite vertices are already joined, since
     * a flip would duplicate that edge.
     */
    boolean should_be_swapped( Edge edge ) {
	if ( edge.left_face == null || edge.right_face == null )  { return false; }
	Vertex v0 = edge.left_face.get_opposite_vertex( edge );
	Vertex v1 = edge.right_face.get_opposite_vertex( edge );	
	if ( v0.get_common_edge(v1) != null ) {
	    return false;
	}
	// Any base angle at 90° or more refuses the flip, so the new diagonal v0–v1 must cross the old
	// edge.
	if ( get_angle( v0, edge.start, edge.end ) >= Math.PI / 2 ||
	     get_angle( v0, edge.end, edge.start ) >= Math.PI / 2 ||
	     get_angle( v1, edge.start, edge.end ) >= Math.PI / 2 ||
	     get_angle( v1, edge.end, edge.start ) >= Math.PI / 2 ) {
	    return false;
	}
	double current_min_angle = min( get_angle( v0, edge.start, edge.end ),
					get_angle( v0, edge.end, edge.start ),
					get_angle( v1, edge.start, edge.end ),
					get_angle( v1, edge.end, edge.start ) );
	// The flip is accepted only if it raises the smallest of these four angles next to the
	// diagonal.
	double target_min_angle = min( get_angle( v0, v1, edge.end ),
				       get_angle( v0, v1, edge.start ),
				       get_angle( v1, v0, edge.end ),
				       get_angle( v1, v0, edge.start ) );
	if ( target_min_angle > current_min_angle ) {
	    return true;
	} else {
	    return false;
	}
    }

    private double min( double a, double b, double c, double d ) {
	return Math.min(Math.min(a,b),Math.min(c,d));
    }

    /**
     * Angle at v1 between the rays to v0 and v2.
     */
    private double get_angle( Vertex v0, Vertex v1, Vertex v2 ) {
	Vector2D vec0 = new Vector2D( v1, v0 );
	Vector2D vec1 = new Vector2D( v1, v2 );
	return Vector2D.get_angle_PI( vec0, vec1 );
    }

    /**
     * start_v0 is the left face's edge opposite edge.end, i.e. v0–start, and the other three are
     * found the same way. The new faces are start, v1, v0 and end, v0, v1.
     */
    private void swap_edge( Edge edge ) {
	Vertex v0 = edge.left_face.get_opposite_vertex( edge );
	Vertex v1 = edge.right_face.get_opposite_vertex( edge );
	Edge start_v0 = edge.left_face.get_opposite_edge( edge.end );
	Edge end_v0 = edge.left_face.get_opposite_edge( edge.start );
	Edge start_v1 = edge.right_face.get_opposite_edge( edge.end );
	Edge end_v1 = edge.right_face.get_opposite_edge( edge.start );
	Face left_face = edge.left_face;
	Face right_face = edge.right_face;	

	// generate a new edge
	Edge new_edge = new Edge( v0, v1 );
	Face new_face0 = new Face(start_v1, new_edge, start_v0 );
	Face new_face1 = new Face(end_v0, new_edge, end_v1 );

	// replace edge and faces
	mesh.remove( left_face );
	mesh.remove( right_face );
	mesh.add( new_edge );
	mesh.add( new_face0 );
	mesh.add( new_face1 );
    }

    /**
     * The fixed vertices matching stroke points come first, in stroke order, with stroke points
     * that match none skipped. Every other vertex follows in its earlier order, which is what
     * paint_mesh's stroke dots rely on.
     */
    void reorder_vertices() {
	ArrayList reordered_vertices = new ArrayList();
	for ( int i = 0; i < input_stroke.size(); i++ ) {
	    Vertex2D vertex = (Vertex2D)input_stroke.get(i);
	    Vertex v = find_associated_vertex( vertex );
	    if ( v != null ) {
		reordered_vertices.add( v );
	    }
	}
	for ( int i = 0; i < mesh.vertices.size(); i++ ) {
	    Vertex vertex = (Vertex)mesh.vertices.get(i);
	    if ( !reordered_vertices.contains( vertex ) ) {
		reordered_vertices.add( vertex );
	    }
	}
	mesh.vertices = reordered_vertices;
    }

    /**
     * Compares by reference, so only the exact input point stored as a vertex's first association
     * matches. Each call scans all vertices, which makes reorder_vertices quadratic.
     */
    Vertex find_associated_vertex( Vertex2D v ) {
	for ( int i = 0; i < mesh.vertices.size(); i++ ) {
	    Vertex vertex = (Vertex)mesh.vertices.get(i);
	    if ( vertex.fixed ) {
		GridVertex grid_vertex = (GridVertex)mesh_vertex_to_grid_vertex.get( vertex );		
		Vertex2D u = (Vertex2D)grid_vertex.associated_vertices.get(0);
		if ( v == u ) {
		    return vertex;
		}
	    }
	}
	return null;
    }

    void beautify() {
	beautify( mesh );
    }
    
    /**
     * Uses, for each fixed vertex, the associated input point nearest its lattice position as the
     * constraint.
     */
    void beautify( Mesh mesh ) {
	mesh.set_indices();
	
	ArrayList constraints = new ArrayList();
	for ( int i = 0; i < mesh.vertices.size(); i++ ) {
	    Vertex vertex = (Vertex)mesh.vertices.get(i);
	    if ( vertex.fixed ) {
		GridVertex v = (GridVertex)mesh_vertex_to_grid_vertex.get( vertex );
		constraints.add( v.get_nearest_associated_vertex() );
	    }
	}
	MeshBeautify.beautify( mesh, constraints );
    }

    /**
     * A lattice point with its indices, the input points snapped to it, and its own mesh Vertex.
     */
    class GridVertex extends Vertex2D {
	ArrayList associated_vertices = new ArrayList();
	int ix, iy;
	GridVertex prev, next;
	Vertex vertex;
	GridVertex(int _ix, int _iy ) {
	    ix = _ix;
	    iy = _iy;
	    // Since h·ratio = w/2, x = (ix − iy/2)·w. Example with w = 10: (3, 2) lies at (20, 17.32).
	    x = ix * w - iy * h * ratio;
	    y = iy * h;
	    vertex = new Vertex( x, y );
	}
	/**
	 * The copy constructor leaves ix and iy at 0 and vertex null.
	 */
	GridVertex( Vertex2D v ) {
	    super(v);
	}
	Vertex2D get_average_of_associated_vertex() {
	    Vertex2D center = new Vertex2D();
	    for ( int i = 0; i < associated_vertices.size(); i++ ) {
		Vertex2D u = (Vertex2D)associated_vertices.get(i);
		center.add( u );
	    }
	    center.multiply( 1.0 / associated_vertices.size() );
	    return center;
	}
	/**
	 * Returns null when nothing is associated.
	 */
	Vertex2D get_nearest_associated_vertex() {
	    Vertex2D closest = null;
	    double min = Double.MAX_VALUE;
	    for ( int i = 0; i < associated_vertices.size(); i++ ) {
		Vertex2D u = (Vertex2D)associated_vertices.get(i);
		double d = Vertex2D.distance( this, u );
		if ( d < min ) {
		    min = d;
		    closest = u;
		}
	    }
	    return closest;
	}
    }

    /**
     * The sum of (prev.y + next.y)(next.x − prev.x) is minus twice the shoelace signed area.
     * Example: the square (0,0),(1,0),(1,1),(0,1) sums to −2, so it prints. It throws on an empty
     * list.
     */
    public static void check_orientation( ArrayList points ) {
	// check orientation
	double total_area = 0;
	Vertex2D prev = (Vertex2D)points.get(points.size() - 1);
	for ( int i = 0; i < points.size(); i++ ) {
	    Vertex2D next = (Vertex2D)points.get(i);
	    total_area += (prev.y + next.y) * (next.x - prev.x);
	    prev = next;
	}
	if ( total_area < 0 ) {
	    System.out.println( "wrong orientation! in mesh.DrariTro" );
	}
    }
    
}
