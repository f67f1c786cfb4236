/*
 * Represents one polygon of an edge-based mesh as a cyclic array of Edge references, and each
 * constructor that is given edges registers the face as the left or right polygon of every edge,
 * depending on which way the face walks it. Vertices are not stored directly: the three corners
 * are derived lazily from pairs of consecutive edges and cached. The unit normal, centre,
 * circumcentre, area and closest-point queries are computed from those corners. To duplicate a
 * face inside a copied mesh, copy links the original to the new face through child, and
 * renew_network then swaps each edge for its own child. The edge_replace methods splice new edges
 * into the cycle, and the facing, concavity, point-in-polygon and line-intersection queries all
 * read the stored normal.
 */
package teddy;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class Face implements Serializable{
  /**
   * Holds exactly n_edges edges in cyclic order; consecutive entries, including the last and the
   * first, share a vertex.
   */
  public Edge edges[];
  public int n_edges;
  
  public LinkedList surface_lines;
  /**
   * Unit normal, recomputed only through set_normal; check_facing, is_concave, cross_point and
   * find_closest_point use whatever value is stored.
   */
  public Vector3 normal;
  /**
   * Set by check_facing: true when the normal points back toward the camera.
   */
  boolean front_facing;
  public Polyhedron  polyhedron;
  /**
   * Distance from the camera to the centroid, written by set_distance.
   */
  double distance;
  
  /**
   * The face that copy produced from this one; it is transient, so it is not serialized.
   */
  public transient Face child;

  public int part_index = 0;

  public double target_edge_length;
  public double quadratic_function[];
  
  public int  index;
  public Patch  patch;
  
  /**
   * Triangle corners, built by init_vertices; get_vertex and calc_normal build them only while
   * this is null.
   */
  Vertex vertices[];

  public double area;
  public ImplicitFunction iFunction;

  Face(){
    n_edges  = 3;
    edges = new Edge[3];
    front_facing = false;
    surface_lines = new LinkedList();
  }

  Face(Edge e0, Edge e1, Edge e2){
    n_edges  = 3;
    edges = new Edge[3];
    add_edge(0, e0, e1);
    add_edge(1, e1, e2);
    add_edge(2, e2, e0);

    set_normal();
    front_facing = false;
    surface_lines = new LinkedList();
  }

  Face(Edge e0, Edge e1, Edge e2, Edge e3){
    n_edges  = 4;
    edges = new Edge[4];
    add_edge(0, e0, e1);
    add_edge(1, e1, e2);
    add_edge(2, e2, e3);
    add_edge(3, e3, e0);

    set_normal();
    front_facing = false;
    surface_lines = new LinkedList();
  }

  Face(Vertex v0, Vertex v1, Vertex v2){
    n_edges  = 3;
    edges = new Edge[3];
    Edge e0 = find_shared_edge(v0,v1);
    Edge e1 = find_shared_edge(v1,v2);
    Edge e2 = find_shared_edge(v2,v0);
    add_edge(0, e0, e1);
    add_edge(1, e1, e2);
    add_edge(2, e2, e0);

    set_normal();
    front_facing = false;
    surface_lines = new LinkedList();
  }

  Face(Vertex v0, Vertex v1, Vertex v2, Vertex v3){
    n_edges  = 4;
    edges = new Edge[4];
    Edge e0 = find_shared_edge(v0,v1);
    Edge e1 = find_shared_edge(v1,v2);
    Edge e2 = find_shared_edge(v2,v3);
    Edge e3 = find_shared_edge(v3,v0);
    add_edge(0, e0, e1);
    add_edge(1, e1, e2);
    add_edge(2, e2, e3);
    add_edge(3, e3, e0);

    set_normal();
    front_facing = false;
    surface_lines = new LinkedList();
  }

  /**
   * Uses the first n entries of v, with the last entry paired back to v[0] to close the cycle.
   */
  Face(int n, Edge v[]){
    n_edges  = n;
    edges = new Edge[n_edges];
    for(int i=0;i<n_edges-1;i++){
      add_edge(i, v[i], v[i+1]);
    }
    add_edge(n-1, v[n-1], v[0]);
    set_normal();
    front_facing = false;
    surface_lines = new LinkedList();
  }

  /**
   * List order becomes the cycle order; the list must hold at least one edge.
   */
  Face(LinkedList l){
    n_edges  = l.size();
    edges = new Edge[n_edges];
    add_edges(l.elements());
  }
  Face(Vector l){
    n_edges  = l.size();
    edges = new Edge[n_edges];
    add_edges(l.elements());
  }
  /**
   * Reads exactly n_edges elements, pairing each edge with the next one and the last with the
   * first, then computes the normal from the finished cycle.
   */
  private void add_edges(Enumeration e){
    Edge current_edge;
    Edge next_edge;
    Edge first_edge;
    first_edge = current_edge = (Edge)e.nextElement();
    for(int i=0;i<n_edges-1;i++){
      next_edge = (Edge)e.nextElement();
      add_edge(i, current_edge, next_edge);
      current_edge = next_edge;
    }
    add_edge(n_edges-1, current_edge, first_edge);
    set_normal();
    front_facing = false;
    surface_lines = new LinkedList();
  }

  /**
   * If the following edge touches e.end, the face walks e from start to end and lies on its left;
   * otherwise it walks e backwards and takes the right side.
   */
  private void add_edge(int i, Edge e, Edge next_edge){
    edges[i] = e;
    if(next_edge.contain(e.end)){
      e.set_left_polygon(this);
    }
    else{
      e.set_right_polygon(this);
    }
  }
  // index wraps around the number of edges
  public Edge edges(int i){
    // With n_edges = 3, i = 7 becomes 7 - 2*3 = 1.
    if(i>=n_edges){
      i-=i/n_edges*n_edges;
    }
    // With n_edges = 3, i = -1 maps to -1 + (0+1)*3 = 2, the last edge.
    if(i<0){
      return edges[i+(-i/n_edges+1)*n_edges];
    }
    return edges[i];
  }
  public boolean contains(Edge edge){
    for(int i=0;i<n_edges;i++){
      if(edges[i]==edge){
 	return true;
      }
    }
    return false;
  }
  public boolean contains(Vertex vertex){
    for(int i=0;i<n_edges;i++){
      if(edges[i].contain(vertex))
	return true;
    }
    return false;
  }
  /**
   * Corner i is the vertex shared by edges i-1 and i, so corner 0 joins the last edge to the
   * first, and corner 1 joins edges 0 and 1. Only three corners are built.
   */
  public void init_vertices(){
    vertices = new Vertex[3];
    for(int i=0;i<3;i++){
      vertices[i] = edges(i-1).get_common_vertex(edges(i));
    }
  }


  public Vertex get_vertex(int i){
    if(vertices==null){
      init_vertices();
    }
    return vertices[Util.mod(i, 3)];
  }

  /**
   * Returns the first position whose corner is v, or -1 after printing a message.
   */
  public int get_vertex_index(Vertex v){
    for(int i=0;i<n_edges;i++){
      if(get_vertex(i)==v)
	return i;
    }
    System.out.println("Vertex not in Polygon (Face.get_vertex_index)");
    return -1;
  }

  public int get_edge_index(Edge e){
    for(int i=0;i<n_edges;i++){
      if(edges(i)==e)
	return i;
    }
    System.out.println("Edge not in Polygon (Face.get_edge_index)");
    return -1;
  }

  /**
   * Compares the two vertices' edge lists by identity and returns the first edge found in both. On
   * failure it prints both lists and returns null, which the calling constructor still passes to
   * add_edge.
   */
  private Edge find_shared_edge(Vertex v0, Vertex v1){
    Enumeration e0, e1;
    Edge edge;

    for(e0=v0.edges.elements();e0.hasMoreElements();){
      edge =(Edge) e0.nextElement();
      for(e1=v1.edges.elements();e1.hasMoreElements();){
	if( edge==((Edge)e1.nextElement()) ){
	  return edge;
	}
      }
    }
    System.out.println("error while searching shared edge (Face.java)");

    for(e0=v0.edges.elements();e0.hasMoreElements();){
      System.out.print(" "+e0.nextElement());
    }
    System.out.println("");
    for(e1=v1.edges.elements();e1.hasMoreElements();){
      System.out.print(" "+e1.nextElement());
    }
    System.out.println("");
    return null;
  }

  /**
   * Returns the corners before and after v as a pair. If v is absent, the loop ends with i =
   * n_edges, and the corners at n_edges-1 and n_edges+1 are returned.
   */
  public Objects get_the_other_edge(Vertex v){
    int i;
    for(i=0;i<n_edges;i++){
      if(get_vertex(i)==v){
	break;
      }
    }
    return new Objects(get_vertex(i-1), get_vertex(i+1));
  }

  public LinkedList get_edges(){
    LinkedList edge_list = new LinkedList();
    for(int i=0;i<n_edges;i++){
      edge_list.append(edges[i]);
    }
    return  edge_list;
  }

  public Vector get_vertices(){
    Vector vertex_list = new Vector();
    for(int i=0;i<n_edges;i++){
      vertex_list.addElement(get_vertex(i));
    }
    return  vertex_list;
  }

  /**
   * Shallow copy: the edge array is cloned but still refers to the original edges and to the same
   * normal object. Its vertices stay null, so the copy derives its corners afresh. renew_network
   * must be called on the copy once each original edge has a child, so that it points at the
   * copied edges.
   */
  public Face copy(){
    Face polygon = new Face();
    polygon.edges = edges.clone();
    polygon.n_edges = n_edges;
    polygon.surface_lines = new LinkedList();
    polygon.normal = normal;
    polygon.front_facing = front_facing;
    polygon.index = index;
    polygon.patch = patch;
    polygon.target_edge_length = target_edge_length;
    child = polygon;
    return polygon;
  }

  /**
   * A null child is reported, but it is still stored.
   */
  public void renew_network(){
    for(int i=0;i<n_edges;i++){
      edges[i] = edges[i].child;
      if(edges[i]==null){
	System.out.println("null in Face.renew_network");
      }
    }
  }

  public void set_normal(){
    normal = calc_normal();
  }
  /**
   * Takes the cross product of (v1 - v0) and (v2 - v1) and scales it to unit length. For corners
   * (0,0,0), (1,0,0), (1,1,0) this is (1,0,0)×(0,1,0) = (0,0,1). A missing corner gives the
   * fallback (1,0,0).
   */
  public Vector3 calc_normal(){

    if(vertices==null){
      init_vertices();
    }

    if(vertices[0]==null||vertices[1]==null||vertices[2] == null){
      System.out.println("error in Face.calc_normal ");
      return new Vector3(1, 0, 0);
    }

    double x0 = vertices[1].x - vertices[0].x;
    double y0 = vertices[1].y - vertices[0].y;
    double z0 = vertices[1].z - vertices[0].z;

    double x1 = vertices[2].x - vertices[1].x;
    double y1 = vertices[2].y - vertices[1].y;
    double z1 = vertices[2].z - vertices[1].z;

    double x = y0*z1 - y1*z0;
    double y = z0*x1 - z1*x0;
    double z = x0*y1 - x1*y0;

    // Collinear corners make l zero, and the divisions below then produce NaN components.
    double l = Math.sqrt( x*x + y*y + z*z );

    return new Vector3( x/l, y/l, z/l);
  }



  public Vector3 _calc_normal(){
    Vertex base;
    Vector3 prev_vector, next_vector, assumed_normal;
    double total_angle = 0;
    double angle, sin;
    double max_sin = 0;
    int vertex_index = 0;
    // Finds the corner with the largest sine between its two neighbour vectors, the sharpest turn,
    // so the cross product there is far from zero.
    for(int i=0;i<n_edges;i++){
      prev_vector = new Vector3(get_vertex(i), get_vertex(i+1));
      next_vector = new Vector3(get_vertex(i), get_vertex(i-1));
      sin = prev_vector.sin(next_vector);
      if(sin > max_sin){
	max_sin = sin;
	vertex_index = i;
      }
    }
    base = get_vertex(vertex_index);
    total_angle = 0;
    prev_vector = new Vector3(get_vertex(vertex_index-1), base);
    next_vector = new Vector3(base, get_vertex(vertex_index+1));
    assumed_normal = prev_vector.cross_product(next_vector);

    prev_vector = new Vector3(base, get_vertex(vertex_index+1));
    // Sums the signed fan angles from the base corner over the later corners. A negative total
    // means assumed_normal opposes the winding, so it is flipped.
    for(int i=vertex_index+2;i<n_edges+vertex_index;i++){
      next_vector = new Vector3(base, get_vertex(i));
      angle = prev_vector.get_relative_angle(next_vector);
      if(assumed_normal.dot_product(prev_vector.cross_product(next_vector) ) < 0){
	angle*=-1;
      }
      total_angle += angle;
      prev_vector = next_vector;
    }

    if(total_angle < 0){
      assumed_normal.multiple_self(-1);
    }

    return  assumed_normal.get_normalized();
  }
   /**
    * Each component is multiplied by 10 and truncated, so 0.57 prints as 5.
    */
   public void print_normal(){
     System.out.println("normal "
			+(int)(normal.x*10.0)+","+(int)(normal.y*10.0)+","+(int)(normal.z*10.0));
   }
  public Vector3 absolute_normal(){
    return normal;
  }

  /**
   * Returns the unnormalized cross product at the first corner whose neighbouring edge vectors are
   * not parallel, checking n_edges - 1 corners, or null if none qualifies.
   */
  public Vector3 get_normal_simple(){
    Vector3 vec0, vec1, temp_normal;
    for(int i=0;i<n_edges - 1;i++){
      vec0 = new Vector3(get_vertex(i-1), get_vertex(i));
      vec1 = new Vector3(get_vertex(i), get_vertex(i+1));
      temp_normal = vec0.cross_product(vec1);
      if( !vec0.parallel(vec1)){
	return temp_normal;
      }
    }
    return null;
  }

  /**
   * A negative dot product means the normal faces the camera, so the face is marked front facing.
   */
  public void check_facing(Vertex camera){
    Vector3 camera_to_polygon = new Vector3(camera, edges(0).start());
    Vector3 polygon_normal = absolute_normal();
    if(camera_to_polygon.dot_product(polygon_normal) < 0){
      front_facing = true;
    }
    else{
      front_facing = false;
    }
  }

  /**
   * Refreshes the normal before testing, then returns the first concave corner, or -1 if there is
   * none.
   */
  public int get_concave_vertex_index(){
    set_normal();
    for(int i=0;i<n_edges;i++){
      if(is_concave(i))
	return i;
    }
    return -1;
  }

  /**
   * A corner counts as concave when its turn does not agree with the face normal (dot <= 0, which
   * includes a zero cross product), or when the incoming and outgoing vectors are parallel and
   * point the same way.
   */
  public boolean is_concave(int vertex_index){
    Vertex base = get_vertex(vertex_index);
    double total_angle = 0;
    Vector3 prev_vector, next_vector, assumed_normal;
    prev_vector = new Vector3(get_vertex(vertex_index-1), base);
    next_vector = new Vector3(base, get_vertex(vertex_index+1));
    assumed_normal = prev_vector.cross_product(next_vector);

    if(prev_vector.parallel( next_vector) 
       && prev_vector.dot_product(next_vector) > 0){
      return  true;
    }

    if(normal.dot_product(assumed_normal) <= 0){
      return  true;
    }

    return false;
  }

  /**
   * Returns the average of the three corners.
   */
  public Vertex get_center(){
    Vertex center = new Vertex();
    for(int i=0;i<3;i++){
      Vertex v = get_vertex(i);
      center.add_self(v);
    }
    center.multiple_self( 1.0/3.0 );
    return  center;
  }
  /**
   * The two planes pass through the midpoints of edges v0v1 and v1v2, built with those edge
   * directions. They meet in a line, and that line crosses the triangle's plane at the
   * circumcentre.
   */
  public Vertex get_circum_center(){
    Vertex v0 = get_vertex(0);
    Vertex v1 = get_vertex(1);
    Vertex v2 = get_vertex(2);
    Plane plane0 = new Plane(Vertex.mid_point(v0,v1), new Vector3(v0,v1));
    Plane plane1 = new Plane(Vertex.mid_point(v1,v2), new Vector3(v1,v2));
    Line line = Plane.cross_line(plane0, plane1);
    return new Plane(v0,v1,v2).cross_point(line);
  }

  public void set_distance(Vertex camera){
    distance = Vertex.distance(camera, get_center());
  }



  /**
   * Intersects the infinite line q + t·p with the face plane through edges[0].start. For the plane
   * z = 0, q = (0,0,2) and p = (0,0,-4): t = (0-2)/(-4) = 0.5, giving (0,0,0). t may lie outside
   * 0..1, and p·n = 0 means the line is parallel to the plane.
   */
  public Vertex cross_point(Edge edge){

    Vertex v = edges[0].start();
    Vector3 n = absolute_normal();
    Vector3 p = edge.vector3();
    Vector3 q = edge.start();

    double t;
    t =  (v.dot_product(n) - q.dot_product(n))/p.dot_product(n);

    return new Vertex(q.x+p.x*t, q.y+p.y*t, q.z+p.z*t);
  }
  /**
   * Adds up the signed angles that each consecutive pair of corners subtends at v, wrapping back
   * to corner 0. The total is near 2π when v is inside and near 0 outside, so π separates the two
   * cases.
   */
  public boolean on_polygon(Vertex v){
    Vector3 next_vector, prev_vector;
    double angle;
    double total_angle = 0;
    set_normal();
    Vertex base = v;
    prev_vector = new Vector3(base, get_vertex(0));

    for(int i=1;i<n_edges+1;i++){
      next_vector = new Vector3(base, get_vertex(i));
      angle = prev_vector.get_relative_angle(next_vector);
      if(normal.dot_product( prev_vector.cross_product(next_vector)) < 0){
	angle*=-1;
      }
      total_angle += angle;
      prev_vector = next_vector;
    }

    if(total_angle > Math.PI){
      return true;
    }
    return false;
  }

  /**
   * Replaces original_edge with two edges in chain order and grows the cycle by one.
   */
  public void edge_replace(Edge original_edge, Edge edge0, Edge edge1){
    // add_edge writes into edges, so the new array takes its place first and the old one is read
    // with wrap-around.
    Edge[] old_edges = edges;
    edges = new Edge[n_edges+1];
    for(int i=0, n=0;i<n_edges;i++){
      if(old_edges[i] != original_edge){
	edges[n++] = old_edges[i];
      }
      else{
	// edge0 comes first when the previous edge touches it. Each new edge is checked against its
	// successor, the last one against old_edges[i+1], to pick its side. For example, [a,b,c] with
	// b replaced becomes [a,edge0,edge1,c].
	if(old_edges[Util.mod(i-1, n_edges)].connected(edge0)){
	  add_edge(n++, edge0, edge1);
	  add_edge(n++, edge1, old_edges[Util.mod(i+1, n_edges)]);
	}
	else{
	  add_edge(n++, edge1, edge0);
	  add_edge(n++, edge0, old_edges[Util.mod(i+1, n_edges)]);
	}
      }
    }
    // The count is raised only after the loop, because the loop indexes old_edges with the old
    // count.
    n_edges++;
  }

  /**
   * Same splice with three edges, ordered edge0, mid_edge, edge1 or reversed, depending on which
   * end touches the previous edge.
   */
  public void edge_replace(Edge original_edge, Edge edge0, Edge mid_edge, Edge edge1){
    // add_edge writes into edges, so the new array takes its place first and the old one is read
    // with wrap-around.
    Edge[] old_edges = edges;
    edges = new Edge[n_edges+2];
    for(int i=0, n=0;i<n_edges;i++){
      if(old_edges[i] != original_edge){
	edges[n++] = old_edges[i];
      }
      else{
	if(old_edges[Util.mod(i-1, n_edges)].connected(edge0)){
	  add_edge(n++, edge0, mid_edge);
	  add_edge(n++, mid_edge, edge1);
	  add_edge(n++, edge1, old_edges[Util.mod(i+1, n_edges)]);
	}
	else{
	  add_edge(n++, edge1, mid_edge);
	  add_edge(n++, mid_edge, edge0);
	  add_edge(n++, edge0, old_edges[Util.mod(i+1, n_edges)]);
	}
      }
    }
    n_edges+=2;
  }

  /**
   * Because the comparison is strict, the first of several equally long edges wins; with no edges
   * the result is null.
   */
  public Edge get_longest_edge(){
    double len;
    Edge longest_edge = null;
    double max = -1;
    for(int i=0;i<n_edges;i++){
      len = edges[i].length();
      if( max < len ){
	longest_edge = edges[i];
	max = len;
      }
    }
    return longest_edge;
  }
  /**
   * The first of several equally short edges wins.
   */
  public Edge get_shortest_edge(){
    double len;
    Edge shortest_edge = null;
    double min = Double.MAX_VALUE;
    for(int i=0;i<n_edges;i++){
      len = edges[i].length();
      if( min > len ){
	shortest_edge = edges[i];
	min = len;
      }
    }
    return shortest_edge;
  }
  
  /**
   * Returns the first edge that does not touch v; for a triangle that is the side opposite v. It
   * returns null only when every edge touches v.
   */
  public Edge get_opposite_edge(Vertex v){
    int i;
    for(i=0;i<n_edges;i++){
      if(edges[i].contain(v)){
	continue;
      }
      else{
	return edges[i];
      }
    }
    return null;
  }
  
  /**
   * Returns the first corner not on edge. If there is none, it prints the endpoint indices of the
   * first three edges and returns null.
   */
  public Vertex get_opposite_vertex(Edge edge){
    Vector vs = get_vertices();
    for(int i=0;i<vs.size();i++){
      Vertex v = (Vertex)vs.elementAt(i);
      if(edge.contain(v)){
	continue;
      }
      else{
	return v;
      }
    }
    System.out.println("error in Face.get_opposite_vertex ");
    for(int i=0;i<3;i++){
      System.out.println(edges[i]+" : "+
			 edges[i].start.index+" - "+edges[i].end.index);
    }

    return null;
  }
  
  Face(Edge e0, Edge e1, Edge e2, Patch patch){
    this(e0, e1, e2);
    this.patch = patch;
  }

  Face(LinkedList edges, Patch patch){
    this(edges);
    this.patch = patch;
  }

  /**
   * Copies patch and target_edge_length from parent, so faces built from it keep its settings.
   */
  Face(Edge e0, Edge e1, Edge e2, Face parent){
    this(e0, e1, e2);
    this.patch = parent.patch;
    this.target_edge_length = parent.target_edge_length;
  }
  Face(LinkedList edges, Face parent){
    this(edges);
    this.patch = parent.patch;
    this.target_edge_length = parent.target_edge_length;
  }


  public double distance_as_a_segment(Vertex v){
    Vertex u =   project_as_a_segment(v);
    return Vertex.distance(u,v);
  }

  public Vertex project_as_a_segment(Vertex v){
    Object result[] = find_closest_point(v);
    return (Vertex)result[0];
  }


  /**
   * Returns a pair: the closest point on the triangle to v, and the face, edge or corner it lies
   * on.
   */
  public Object[] find_closest_point(Vertex v){

    Plane plane = new Plane(get_vertex(0), normal );
    plane.project(v);
 
    Vertex v0 = get_vertex(0), v1 = get_vertex(1), v2 = get_vertex(2);


    Vector3 vec0 = new Vector3(v0,v);

    // Each flag is true when v lies on the inner side of one edge line, measured against the
    // normal, so the corner order must agree with the normal's direction.
    boolean b0 = Vector3.dot_product( Vector3.cross_product(new Vector3(v0,v1),new Vector3(v0,v)), normal )>=0;
    boolean b1 = Vector3.dot_product( Vector3.cross_product(new Vector3(v1,v2),new Vector3(v1,v)), normal )>=0;
    boolean b2 = Vector3.dot_product( Vector3.cross_product(new Vector3(v2,v0),new Vector3(v2,v)), normal )>=0;

    // Inside all three edge lines: the answer is the projection onto the plane.
    if(b0 && b1 && b2){
      Object result[] = {plane.project(v), this};
      return result;
    }
    else if(!b0 && b1 && b2){
      Object result[] = {edges(0).project_as_a_segment(v), edges(0)};
      return result;
    }
    else if(b0 && !b1 && b2){
      Object result[] = {edges(1).project_as_a_segment(v), edges(1)};
      return result;
    }
    else if(b0 && b1 && !b2){
      Object result[] = {edges(2).project_as_a_segment(v), edges(2)};
      return result;
    }
    else if(!b0 &&  !b1 && b2){
      Object result[] = {new Vertex(v1), v1};
      return result;
    }
    else if(!b0 && b1 && !b2){
      Object result[] = {new Vertex(v0), v0};
      return result;
    }
    else if(b0 && !b1 && !b2){
      Object result[] = {new Vertex(v2), v2};
      return result;
    }

    // Reached only when all three tests fail.
    System.out.println("error in Face.project_as_a_segment ("
		       +v.x+","+v.y+","+v.z+")"
		       +"("
		       +v0.x+","+v0.y+","+v0.z+")"
		       +"("
		       +v1.x+","+v1.y+","+v1.z+")"
		       +"("
		       +v2.x+","+v2.y+","+v2.z+")"
		       );
    return null;

  } 

  /**
   * Takes half the length of the cross product of the first two edge vectors. The sign of each
   * edge's direction cancels in the length. Edges (0,0,0)→(2,0,0) and (2,0,0)→(2,3,0) give a cross
   * product of length 6, so the area is 3.
   */
  public double area(){
    double x0 = edges[0].end.x-edges[0].start.x;
    double y0 = edges[0].end.y-edges[0].start.y;
    double z0 = edges[0].end.z-edges[0].start.z;

    double x1 = edges[1].end.x-edges[1].start.x;
    double y1 = edges[1].end.y-edges[1].start.y;
    double z1 = edges[1].end.z-edges[1].start.z;

    double x = y0*z1 - y1*z0;
    double y = z0*x1 - z1*x0;
    double z = x0*y1 - x1*y0;
    return Math.sqrt(x*x+y*y+z*z)/2;
  }

  public void set_area(){
    area = area();
  }

  /**
   * Checks only the first three edges and returns null when none of them is shared.
   */
  public Edge get_common_edge(Face polygon){
    for(int i=0;i<3;i++){
      Edge edge = edges[i];
      if(polygon.contains(edge)){
	return edge;
      }
    }
    return null;
  }
  /**
   * Swapping two of three entries reverses the cyclic order: a,b,c becomes b,a,c, which is a,c,b
   * read around.
   */
  public void reverse_edges(){
    Edge edge = edges[1];
    edges[1] = edges[0];
    edges[0] = edge;
  }
  /**
   * Returns the first of the three edges that is neither argument, or null if there is none.
   */
  public Edge get_remaining_edge(Edge edge0, Edge edge1){
    for(int i=0;i<3;i++){
      if(edges[i] != edge0 && edges[i] != edge1){
	return edges[i];
      }
    }
    return null;
  }
}
