package teddy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import ui.Debug;

public class LaplacianRemesh {
    static boolean DEBUG = false;
    //whether the path is on polygon, for extrusion
    static boolean is_front_loop = true;
    /**
     * remesh reads is_front_loop and remove_inside_faces. They are static and shared, so every
     * entry point that calls remesh sets both first.
     */
    static boolean remove_inside_faces = true;

    public static ArrayList remesh_extrusion_remove_inside(Polyhedron h, SurfacePath path) {
        is_front_loop = true;
        remove_inside_faces = true;
        return remesh(h, path);
    }

    /**
     * Keeps and stitches both sides, then removes the faces reachable from dirty_face without
     * crossing the new loop. Finally it orders the loop so the missing faces lie to the right of
     * its direction.
     */
    public static ArrayList remesh_cut_remove_inside(Polyhedron h, SurfacePath path, Face dirty_face) {
        is_front_loop = false;
        remove_inside_faces = false;
        ArrayList boundary = remesh(h, path);
        remove_faces(h, boundary, dirty_face);
        boundary = adjust_orientation_for_cut(boundary);
        return boundary;
    }

    public static ArrayList remesh_extrusion(Polyhedron h, SurfacePath path) {
        is_front_loop = true;
        remove_inside_faces = false;
        ArrayList boundary_vertices = remesh(h, path);
        set_boudnary_seam(boundary_vertices);
        return boundary_vertices;
    }

    public static ArrayList remesh_cut(Polyhedron h, SurfacePath path) {
        is_front_loop = false;
        remove_inside_faces = false;
        ArrayList boundary_vertices = remesh(h, path);
        set_boudnary_seam(boundary_vertices);
        return boundary_vertices;
    }

    /**
     * The open-path variant reads neither static flag.
     */
    public static ArrayList remesh_open_path(Polyhedron h, SurfacePath path) {
        ArrayList boundary_vertices = remesh_open_path_main(h, path);
        set_boudnary_seam(boundary_vertices);
        return boundary_vertices;
    }

    public static ArrayList __remesh(Polyhedron h, SurfacePath path) {
        //<1> compute dirty_vertices
        //dirty_vertices[i] increments when it is on the left
        //of the leadinggin edge (i.e. the inner side).
        //dirty_vertices[i] decrements when it is on the right
        //of the leadinggin edge (i.e. the outer side).
        int[] dirty_vertices = new int[h.vertices.size()];
        Face face = null;
        for (int i = 0; i < path.size(); i++) {
            if (path.onPolygon(i)) {
                face = path.getPolygon(i);
            } else {
                Edge edge = path.getEdge(i);
                if (edge.left_polygon == face) {
                    dirty_vertices[edge.start.index]++;
                    dirty_vertices[edge.end.index]--;
                } else {
                    dirty_vertices[edge.end.index]++;
                    dirty_vertices[edge.start.index]--;
                }
                face = edge.get_another_polygon(face);
            }
        }
        // Inner vertices are kept as objects here, since the counts use the vertex numbering from
        // before the path is inserted.
        ArrayList dirty_vertices_list = new ArrayList();
        //Collect all the inside vertices on the interior side
        for (int i = 0; i < h.vertices.size(); i++) {
            if (dirty_vertices[i] > 0) {
                dirty_vertices_list.add(h.vertices(i));
            }
        }

        //<2> insert the path
        //both the vertices and edges are added to the polyhedron

        //remove the duplicated last vertex
        if (path.getVertex(0).same_position(path.getVertex(path.size() - 1))) {
            // A closed path repeats its first vertex at the end; dropping it keeps each vertex
            // once in the ring.
            path.remove_last_element();
        }

        //add the path vertices first
        for (int i = 0; i < path.size(); i++) {
            // Path vertices are added before splitting, because split_edge builds edges to them.
            Vertex v = path.getVertex(i);
            v.fixed = true;
            h.append(v);
        }
        //collect the vertices on each edge
        HashMap vertices_on_edge = new HashMap(path.size());
        for (int i = 0; i < path.size(); i++) {
            if (path.onEdge(i)) {
                Vertex v = path.getVertex(i);
                Edge edge = path.getEdge(i);
                if (vertices_on_edge.get(edge) == null) {
                    vertices_on_edge.put(edge, new ArrayList());
                }
                ((ArrayList) vertices_on_edge.get(edge)).add(v);
            }
        }
        //split the crossing edge
        //the mapping from old edge to new split long edges are necessary since
        //it will be used to generate new triangle faces.
        HashMap edges_on_edge = new HashMap(path.size());
        Iterator edge_iter = vertices_on_edge.keySet().iterator();
        while (edge_iter.hasNext()) {
            Edge edge = (Edge) edge_iter.next();
            ArrayList vertices = (ArrayList) vertices_on_edge.get(edge);
            //splitting
            ArrayList new_edges = split_edge(edge, vertices, h);
            //mapping
            edges_on_edge.put(edge, new_edges);
        }

        //create a new edge for the path
        Seam boundary_seam = new Seam();
        //assign vertices to faces so that 2D Delaunay can be applied later
        //to triangulate indie region.
        //a mapping from face to inside edges.
        HashMap edges_on_face = new HashMap(path.size());
        Face current_face = path.getPolygon(0);
        // Starts from the last vertex so the first edge closes the loop.
        Vertex prev_v = path.getVertex(path.size() - 1);
        ArrayList path_vertices = new ArrayList();
        for (int k = 0; k < path.size(); k++) {
            Vertex v = path.getVertex(k);
            //add the leadinggin edge
            Edge edge = new Edge(prev_v, v);
            edge.seam = boundary_seam;
            //set boundary seam
            //add the inside edge to edges_on_face
            get_edges_on_face(edges_on_face, current_face).add(edge);
            //traverse to the next face
            if (path.onEdge(k)) {
                current_face = path.getEdge(k).get_another_polygon(current_face);
            } else if (path.onPolygon(k)) {
                current_face = path.getPolygon(k);
            }
            path_vertices.add(v);
            h.append(edge);
            prev_v = v;
        }

        //<3> triangulate faces sequentially
        Iterator face_iter = edges_on_face.keySet().iterator();
        while (face_iter.hasNext()) {
            Face face1 = (Face) face_iter.next();
            ArrayList inner_edges = (ArrayList) edges_on_face.get(face1);
            ArrayList boundary_edges = new ArrayList();
            // Each side of the face is replaced by its split chain where one exists, giving
            // Remesh2D the full outline.
            for (int j = 0; j < 3; j++) {
                Edge edge = face1.edges(j);
                ArrayList child_edges = (ArrayList) edges_on_edge.get(edge);
                if (child_edges == null) {
                    boundary_edges.add(edge); //unsplit
                } else {
                    boundary_edges.addAll(child_edges);
                }
            }
            triangulate(face1, inner_edges, boundary_edges, h);
        }

        //delete faces on edges
        for (int idx = 0; idx < path.size(); idx++) {
            if (path.onEdge(idx)) {
                Edge edge = path.getEdge(idx);
                if (edge.left_polygon != null) {
                    h.remove(edge.left_polygon);
                }
                if (edge.right_polygon != null) {
                    h.remove(edge.right_polygon);
                }
            }
        }

        // Reindexes after the removals, so face.index values match the dirty_face array sized
        // below.
        h.set_indices();

        //<4> edge collapse for smoothing out edge density
        //Compute average edge length of the crossing edges
        double average_edge_length = 0.0;
        int count = 0;
        for (int idx = 0; idx < path.size(); idx++) {
            if (path.onEdge(idx)) {
                average_edge_length += path.getEdge(idx).length();
                count++;
            }
        }
        average_edge_length /= count;
        //Collapse edges 
        for (int idx = 0; idx < path.size(); idx++) {
            //collapese copy vertices whose black edge is neighbor to the boundary seams
            //e0-->v<--e1
            if (path.onEdge(idx)) {
                // Points on edges that already carried a seam are never collapsed.
                if (path.getEdge(idx).seam != null) {
                    continue;
                }
                Vertex v = path.getVertex(idx);
                Edge[] neighboring_edges = get_neighboring_seam_edges(v, boundary_seam);
                if (neighboring_edges[0] == null || neighboring_edges[1] == null) {
                    Debug.vertices.add(v);
                    System.out.println("LaplacianRemesh failr " + v.index + " " + boundary_seam);
                    for (int j = 0; j < v.edges.size(); j++) {
                        System.out.println("" + ((Edge) v.edges.get(j)).seam);
                    }
                    continue;
                }
                double l0 = neighboring_edges[0].length();
                double l1 = neighboring_edges[1].length();
                // Collapses only when both seam edges together are short. With an average of 1.0,
                // lengths 0.5 and 0.6 sum to 1.1, which is within 1.2, so the vertex is merged
                // along the shorter edge.
                if (l0 + l1 > average_edge_length * 1.2) {
                    continue;
                }
                if (l0 < l1) {
                    Remesh.remove_vertex(v, neighboring_edges[0], h);
                } else {
                    Remesh.remove_vertex(v, neighboring_edges[1], h);
                }
                // Keeps the returned loop in step with the mesh.
                path_vertices.remove(v);
            }
        }

        // Indices are refreshed again before dirty_face is indexed by face.index.
        h.set_indices();

        //propagate the dirty faces
        if (remove_inside_faces) {
            boolean[] dirty_face = new boolean[h.faces.size()];
            for (int idx = 0; idx < dirty_vertices_list.size(); idx++) {
                Vertex v = (Vertex) dirty_vertices_list.get(idx);
                ArrayList faces = v.polygons();
                for (int j = 0; j < faces.size(); j++) {
                    Face face1 = (Face) faces.get(j);
                    if (dirty_face[face1.index] == false) {
                        dirty_face[face1.index] = true;
                        propagate_dirty_faces_bounded_by_seam(face1, dirty_face, boundary_seam);
                    }
                }
            }

            ArrayList dirty_faces = new ArrayList();
            for (int idx = 0; idx < h.faces.size(); idx++) {
                if (dirty_face[idx]) {
                    dirty_faces.add(h.faces(idx));
                }
            }
            for (int idx = 0; idx < dirty_faces.size(); idx++) {
                Face face1 = (Face) dirty_faces.get(idx);
                h.remove(face1);
            }
        }


        Debug.vertices = new ArrayList();
        h.patches = null;
        h.set_parameters();

        return path_vertices;
    }

    //board--------------o---------o-----------
    //      e  v  e
    static Edge[] get_neighboring_seam_edges(Vertex v, Seam boundary_seam) {
        // Holds the first two edges of v that lie on boundary_seam. A slot stays null when fewer
        // are found, and the caller checks for that.
        Edge[] seam_edges = new Edge[2];
        int index = 0;
        for (int i = 0; i < v.edges.size(); i++) {
            Edge edge = (Edge) v.edges.get(i);
            if (edge.seam == boundary_seam) {
                seam_edges[index++] = edge;
            }
        }
        return seam_edges;
    }


    /**
     * Same flood, but it never crosses an edge of boundary_seam; seams are matched by identity.
     */
    static void propagate_dirty_faces_bounded_by_seam(Face face, boolean[] dirty_face, Seam boundary_seam) {
        dirty_face[face.index] = true;
        for (int i = 0; i < 3; i++) {
            Edge edge = face.edges[i];
            if (edge.seam == boundary_seam) {
                continue;
            }
            Face next_face = face.edges[i].get_another_polygon(face);
            if (dirty_face[next_face.index] == false) {
                propagate_dirty_faces_bounded_by_seam(next_face, dirty_face, boundary_seam);
            }
        }
    }

    static ArrayList get_edges_on_face(HashMap edges_on_face, Face face) {
        ArrayList edges = (ArrayList) edges_on_face.get(face);
        if (edges == null) {
            edges = new ArrayList();
            edges_on_face.put(face, edges);
        }
        return edges;
    }

    static ArrayList split_edge(Edge edge, ArrayList vertices, Polyhedron h) {
        //order the vertices from the start of the edge
        Vertex[] vs = new Vertex[vertices.size()];
        for (int i = 0; i < vertices.size(); i++) {
            vs[i] = (Vertex) vertices.get(i);
        }
        Arrays.sort(vs, new VertexComparator(edge.start));
        ArrayList new_edges = new ArrayList();
        // k points give k + 1 edges: start to the first point, between neighbours, and the last
        // point to end. vertices must not be empty.
        new_edges.add(add_edge(edge.start, vs[0], h));
        for (int i = 0; i < vs.length - 1; i++) {
            new_edges.add(add_edge(vs[i], vs[i + 1], h));
        }
        new_edges.add(add_edge(vs[vs.length - 1], edge.end, h));
        //the seam (boundary and crease) is inherited from the parent
        for (int i = 0; i < new_edges.size(); i++) {
            Edge new_edge = (Edge) new_edges.get(i);
            // Flags are copied only when the parent has a seam; a sharp flag alone is not passed
            // on.
            if (edge.seam != null) {
                new_edge.seam = edge.seam;
                new_edge.sharp = edge.sharp;
            }
        }
        return new_edges;
    }

    static Edge add_edge(Vertex v0, Vertex v1, Polyhedron h) {
        Edge edge = new Edge(v0, v1);
        h.append(edge);
        return edge;
    }

    //it convers the face to a set of new faces.
    //its vertices are orderd and its edges are partitioned 
    static void triangulate(Face base_face, ArrayList inner_edges, ArrayList boundary_edges, Polyhedron h) {
        // Remesh2D returns index triples into h.vertices, so vertex indices must match h's list. A
        // triangle whose normal points against base_face is built with two edges swapped, flipping
        // its winding.
        ArrayList new_faces = Remesh2D.triangulate(base_face, inner_edges, boundary_edges);
        for (int i = 0; i < new_faces.size(); i++) {
            int[] f = (int[]) new_faces.get(i);
            Vertex v0 = h.vertices(f[0]);
            Vertex v1 = h.vertices(f[1]);
            Vertex v2 = h.vertices(f[2]);
            Edge edge0 = get_edge(v0, v1, h);
            Edge edge1 = get_edge(v1, v2, h);
            Edge edge2 = get_edge(v2, v0, h);
            Vector3 normal = Vector3.cross_product(new Vector3(v0, v1), new Vector3(v1, v2));
            if (Vector3.dot_product(base_face.normal, normal) > 0) {
                Face new_face = new Face(edge0, edge1, edge2);
                h.append(new_face);
            } else {
                if (DEBUG) {
                    System.out.println("reverse");
                }
                Face new_face = new Face(edge0, edge2, edge1);
                h.append(new_face);
            }
        }
    }

    static Edge get_edge(Vertex v0, Vertex v1, Polyhedron h) {
        // Reusing an existing edge lets neighbouring new triangles share it.
        Edge edge = v0.get_common_edge(v1);
        if (edge == null) {
            //we assume that this does not have to be the same face normal since it should be 
            //intersect at the exterior vertices
            edge = new Edge(v0, v1);
            h.append(edge);
        }
        return edge;
    }

    public static ArrayList remesh(Polyhedron h, SurfacePath path) {

        //<1> compute dirty faces and dirty vertices
        boolean[] dirty_face = new boolean[h.faces.size()];
        //dirty_vertices[i] increments when it is on the left
        //of the leadinggin edge (i.e. the inner side).
        //dirty_vertices[i] decrements when it is on the right
        //of the leadinggin edge (i.e. the outer side).
        int[] dirty_vertices = new int[h.vertices.size()];
        // Tracks the face the path currently lies in. On-polygon elements set it, and every
        // crossing moves it to the face on the other side.
        Face face = null;
        for (int i = 0; i < path.size(); i++) {
            if (path.onPolygon(i)) {
                face = path.getPolygon(i);
            } else {
                Edge edge = path.getEdge(i);
                // The vertex on the left of the crossed edge, seen from the current face, gets +1
                // and the other gets -1. The sums over all crossings decide each vertex's side; a
                // sum of zero puts it on neither side.
                if (edge.left_polygon == face) {
                    dirty_vertices[edge.start.index]++;
                    dirty_vertices[edge.end.index]--;
                } else {
                    dirty_vertices[edge.end.index]++;
                    dirty_vertices[edge.start.index]--;
                }
                face = edge.get_another_polygon(face);
            }
        }

        //organizse the vertices on both sides.
        //inner pocket side faces will be removed and the vertices will be used for resampling.
        //outer side faces will be kept and the vertics will be used to generating ring vertices
        //by ordering.
        ArrayList outer_boundary_vertices = new ArrayList();
        ArrayList inner_boundary_vertices = new ArrayList();
        for (int i = 0; i < h.vertices.size(); i++) {
            if (dirty_vertices[i] > 0) {
                Vertex v = h.vertices(i);
                inner_boundary_vertices.add(h.vertices(i));
            } else if (dirty_vertices[i] < 0) {
                outer_boundary_vertices.add(h.vertices(i));
            }
        }

        //mark the faces on the crossign edges dirty
        for (int i = 0; i < path.size(); i++) {
            if (path.onEdge(i)) {
                Edge edge = path.getEdge(i);
                // Both faces of every crossing edge are removed whatever remove_inside_faces says.
                // They also form the ring that the flood below cannot pass, since it stops at
                // faces already marked.
                dirty_face[edge.left_polygon.index] = true;
                dirty_face[edge.right_polygon.index] = true;
            }
        }

        //propagate the dirty faces
        if (remove_inside_faces) {
            for (int i = 0; i < h.vertices.size(); i++) {
                if (dirty_vertices[i] > 0) {
                    Vertex v = h.vertices(i);
                    ArrayList faces = v.polygons();
                    for (int j = 0; j < faces.size(); j++) {
                        Face face1 = (Face) faces.get(j);
                        if (dirty_face[face1.index] == false) {
                            propagate_dirty_faces(face1, dirty_face);
                        }
                    }
                }
            }
        }

        // Faces are collected first and removed afterwards, so the scan reads h.faces at the
        // indices it had before any removal.
        ArrayList dirty_faces = new ArrayList();
        for (int i = 0; i < h.faces.size(); i++) {
            if (dirty_face[i]) {
                dirty_faces.add(h.faces(i));
            }
        }

        for (int i = 0; i < dirty_faces.size(); i++) {
            Face face1 = (Face) dirty_faces.get(i);
            h.remove(face1);
        }

        // Must run after the removal: the walk follows rim edges that have lost the face on one
        // side.
        outer_boundary_vertices = sort_boundary_vertices(path.getVertex(0), outer_boundary_vertices);
        // The inner rim is ordered only when the inner side is kept and stitched as well.
        if (remove_inside_faces == false) {
            inner_boundary_vertices = sort_boundary_vertices(path.getVertex(0), inner_boundary_vertices);
        }

        //<2> resample the loop
        ArrayList path_vertices = new ArrayList();
        ArrayList deleted_seam_or_sharp_edges = new ArrayList();
        //collect the path vertices and crossing sharp and boundary. 
        for (int i = 0; i < path.size(); i++) {
            Vertex v = path.getVertex(i);
            path_vertices.add(v);
            // Points on sharp or seam edges are fixed so resampling keeps them. Each is stored
            // with its crossed edge so the edge's flags can be passed on after stitching.
            if (path.onEdge(i) && (path.getEdge(i).sharp || path.getEdge(i).on_seam())) {
                v.fixed = true; //for computing the length-preserving vertex positions.
                Object[] vertex_edge = {v, path.getEdge(i)};
                deleted_seam_or_sharp_edges.add(vertex_edge);
            } else {
                v.fixed = false;
            }
        }
        //ensure closed loop since the crossing curve may be closed.
        //compute average segment length
        double unit_length = is_front_loop ? compute_average_distance_between_onPolygon_vertices(path) : compute_average_length_of_crossing_edges(path);
        // Resampling needs the loop closed explicitly. The first vertex is appended unless the
        // path already ends where it started.
        if (path.getVertex(0).same_position(path.getVertex(path.size() - 1)) == false) {
            path_vertices.add(path.getVertex(0));
        }
        //keep at least 12 segments along the loop
        if (CleanStroke3D.get_length(path_vertices) / unit_length < 12) {
            unit_length = CleanStroke3D.get_length(path_vertices) / 12;
        }
        path_vertices = CleanStroke3D.resample_by_length_with_fixes(path_vertices, unit_length);
        //remove the ending vertex
        path_vertices.remove(path_vertices.get(path_vertices.size() - 1));
        for (int i = 0; i < path_vertices.size(); i++) {
            Vertex v = (Vertex) path_vertices.get(i);
            v.fixed = true;
            h.append(v);
        }

        //add the loop edges 
        for (int i = 0; i < path_vertices.size(); i++) {
            Vertex v0 = (Vertex) path_vertices.get(i);
            Vertex v1 = (Vertex) path_vertices.get(Util.mod(i + 1, path_vertices.size()));
            Edge edge = new Edge(v0, v1);
            h.append(edge);
        }


        //<3> stitch two rings
        stitch(path_vertices, outer_boundary_vertices, h);
        if (remove_inside_faces == false) {
            // The inner rim is stitched to the loop run backwards, which still starts at the same
            // vertex (see reverse).
            stitch(reverse(path_vertices), inner_boundary_vertices, h);
        }


        //pass the sharp and seam flags of the crossed edges on to the new edges
        for (int i = 0; i < deleted_seam_or_sharp_edges.size(); i++) {
            Object[] vertex_edge = (Object[]) deleted_seam_or_sharp_edges.get(i);
            Vertex vertex = (Vertex) vertex_edge[0];
            Edge edge = (Edge) vertex_edge[1];

            // After stitching, the vertex that stood on a crossed sharp or seam edge may share an
            // edge with each end of that edge; those edges take over the sharp and seam flags.
            // Either may be missing, depending on how stitch joined the rings.
            Edge edge0 = vertex.get_common_edge(edge.start);

            if (edge0 != null) {
                edge0.sharp = edge.sharp;
                edge0.seam = edge.seam;
            }
            Edge edge1 = vertex.get_common_edge(edge.end);
            if (edge1 != null) {
                edge1.sharp = edge.sharp;
                edge1.seam = edge.seam;
            }
        }

        h.patches = null;
        h.set_parameters();

        return path_vertices;
    }

    private static ArrayList remesh_open_path_main(Polyhedron h, SurfacePath path) {

        //<1> compute dirty faces and dirty vertices
        boolean[] dirty_face = new boolean[h.faces.size()];
        //dirty_vertices[i] increments for both ends of every crossing edge
        int[] dirty_vertices = new int[h.vertices.size()];
        Face face = null;
        for (int i = 0; i < path.size(); i++) {
            if (path.onPolygon(i)) {
                face = path.getPolygon(i);
            } else {
                Edge edge = path.getEdge(i);
                // Both ends are counted whichever side they lie on, so every vertex of every
                // crossing edge joins the one boundary.
                if (edge.left_polygon == face) {
                    dirty_vertices[edge.start.index]++;
                    dirty_vertices[edge.end.index]++;
                } else {
                    dirty_vertices[edge.end.index]++;
                    dirty_vertices[edge.start.index]++;
                }
                face = edge.get_another_polygon(face);
            }
        }
        //collect the vertices around the path
        ArrayList outer_boundary_vertices = new ArrayList();
        for (int i = 0; i < h.vertices.size(); i++) {
            if (dirty_vertices[i] > 0) {
                Vertex v = h.vertices(i);
                outer_boundary_vertices.add(h.vertices(i));
            }
        }
        //mark the faces on the crossign edges dirty
        for (int i = 0; i < path.size(); i++) {
            if (path.onEdge(i)) {
                Edge edge = path.getEdge(i);
                dirty_face[edge.left_polygon.index] = true;
                dirty_face[edge.right_polygon.index] = true;
            }
        }

        ArrayList dirty_faces = new ArrayList();
        for (int i = 0; i < h.faces.size(); i++) {
            if (dirty_face[i]) {
                dirty_faces.add(h.faces(i));
            }
        }
        //the dirty faces must make a strip whose corners all lie on one rim loop: a triangulated
        //disc with no inner corner has two faces fewer than corners. Those of a path whose ends
        //come close may close around a vertex or other faces; such a path changes nothing.
        boolean[] corner = new boolean[h.vertices.size()];
        int corners = 0;
        for (int i = 0; i < dirty_faces.size(); i++) {
            for (int j = 0; j < 3; j++) {
                Vertex v = ((Face) dirty_faces.get(i)).get_vertex(j);
                if (!corner[v.index]) {
                    corner[v.index] = true;
                    corners++;
                }
            }
        }
        if (dirty_faces.size() != corners - 2) {
            return new ArrayList();
        }
        for (int i = 0; i < dirty_faces.size(); i++) {
            Face face1 = (Face) dirty_faces.get(i);
            h.remove(face1);
        }

        outer_boundary_vertices = sort_boundary_vertices(path.getVertex(0), outer_boundary_vertices);

        //<2> resample the path
        ArrayList path_vertices = new ArrayList();
        ArrayList deleted_seam_or_sharp_edges = new ArrayList();
        //collect the path vertices and crossing sharp and boundary. 
        for (int i = 0; i < path.size(); i++) {
            Vertex v = path.getVertex(i);
            path_vertices.add(v);
            if (path.onEdge(i) && (path.getEdge(i).sharp || path.getEdge(i).on_seam())) {
                v.fixed = true; //for computing the length-preserving vertex positions.
                Object[] vertex_edge = {v, path.getEdge(i)};
                deleted_seam_or_sharp_edges.add(vertex_edge);
            } else {
                v.fixed = false;
            }
        }
        //compute average segment length
        double unit_length = compute_average_distance_between_onPolygon_vertices(path);

        path_vertices = CleanStroke3D.resample_by_length_with_fixes(path_vertices, unit_length);

        for (int i = 0; i < path_vertices.size(); i++) {
            Vertex v = (Vertex) path_vertices.get(i);
            v.fixed = true;
            h.append(v);
        }

        //add the path edges 
        for (int i = 0; i < path_vertices.size() - 1; i++) {
            Vertex v0 = (Vertex) path_vertices.get(i);
            Vertex v1 = (Vertex) path_vertices.get(Util.mod(i + 1, path_vertices.size()));
            Edge edge = new Edge(v0, v1);
            h.append(edge);
        }


        //walk back along the path so that it forms a closed ring
        for (int i = path_vertices.size() - 2; i > 0; i--) {
            Vertex v = (Vertex) path_vertices.get(i);

            path_vertices.add(v);
        }



        //<3> stitch the path to the boundary
        stitch(path_vertices, outer_boundary_vertices, h);

        //pass the sharp and seam flags of the crossed edges on to the new edges
        for (int i = 0; i < deleted_seam_or_sharp_edges.size(); i++) {
            Object[] vertex_edge = (Object[]) deleted_seam_or_sharp_edges.get(i);
            Vertex vertex = (Vertex) vertex_edge[0];
            Edge edge = (Edge) vertex_edge[1];

            Edge edge0 = vertex.get_common_edge(edge.start);

            if (edge0 != null) {
                edge0.sharp = edge.sharp;
                edge0.seam = edge.seam;
            }
            Edge edge1 = vertex.get_common_edge(edge.end);
            if (edge1 != null) {
                edge1.sharp = edge.sharp;
                edge1.seam = edge.seam;
            }
        }

        h.patches = null;
        h.set_parameters();

        return path_vertices;
    }

    public static void adjust_length_along_old_curve(Vertex terminal) {
        ArrayList vs = new ArrayList();
        for (int i = 0; i < terminal.edges.size(); i++) {
            Edge edge = (Edge) terminal.edges.get(i);
            if (edge.sharp || edge.on_seam()) {
                vs.add(edge.get_the_other_vertex(terminal));
            }
        }
        // Averages the neighbours reached through sharp or seam edges and passes that point to
        // warp. For example, neighbours at x = 0 and x = 2 give x = 1.
        Vertex average = new Vertex();
        for (int i = 0; i < vs.size(); i++) {
            Vertex v = (Vertex) vs.get(i);
            average.add_self(v);
        }
        average.multiple_self(1.0 / vs.size());
        //adjust curent vertex postion
        terminal.warp(average);
    }

    //#1-boundary_seam--------------o---------o----
    //border *edge *v------start|

    public static ArrayList sort_boundary_vertices(Vertex base, ArrayList boundary_vertices) {
        // Orders rim vertices by walking open edges from the vertex nearest base. An edge is taken
        // only when its missing face lies to the right of the walk, which gives the ring a
        // consistent direction. boundary_vertices only supplies the start vertex; the walk itself
        // decides the members, and the rim must lead back to that start.
        ArrayList sorted_boundary_vertices = new ArrayList();
        //<4> collect outside vertices and order them
        //find the closest vertex from start_v
        Vertex start_v = find_closest(boundary_vertices, base);
        //find the right edge 
        Vertex v = start_v;
        do {
            sorted_boundary_vertices.add(v);
            for (int i = 0; i < v.edges.size(); i++) {
                Edge edge = (Edge) v.edges.get(i);
                if ((edge.start == v && edge.right_polygon == null)
                        || (edge.end == v && edge.left_polygon == null)) {
                    v = edge.get_the_other_vertex(v);
                    break;
                }
            }
        } while (v != start_v);
        return sorted_boundary_vertices;
    }

    //stitch two ordered set of vertices
    //path_vertices is loop vertices
    public static void stitch(ArrayList path_vertices, ArrayList boundary_vertices, Polyhedron h) {
        // Joins two ordered rings with a strip of triangles. Each step adds one face and moves
        // along either the path ring or the boundary ring, and the loop ends only when both
        // indices reach their ring size, so the strip has exactly path size plus boundary size
        // faces. Consecutive vertices in each ring must already share an edge, because every face
        // reuses that edge as its third side.
        int path_index = 0;
        int outer_index = 0;
        //start the boundary ring at the vertex closest to the first path vertex
        boundary_vertices = reorder(boundary_vertices, (Vertex) path_vertices.get(0));
        Vertex start_path_vertex = (Vertex) path_vertices.get(0);
        Vertex start_outer_vertex = (Vertex) boundary_vertices.get(0);
        //a ring that turns back at its first vertex turns again halfway round, at the path's far end
        boolean turns_back = path_vertices.get(1) == path_vertices.get(path_vertices.size() - 1);
        int turn_index = path_vertices.size() / 2;
        Vertex turn_outer_vertex = find_closest(new ArrayList(boundary_vertices.subList(1, boundary_vertices.size())),
                (Vertex) path_vertices.get(turn_index));

        Vertex path_vertex = start_path_vertex;
        Vertex outer_vertex = start_outer_vertex;
        Edge start_edge = new Edge(path_vertex, outer_vertex);
        Edge prev_edge = start_edge;
        h.append(prev_edge);
        do {
            Vertex next_path_vertex = (Vertex) path_vertices.get(Util.mod(path_index + 1, path_vertices.size()));
            Vertex next_outer_vertex = (Vertex) boundary_vertices.get(Util.mod(outer_index + 1, boundary_vertices.size()));
            //evaluate dot and distance
            boolean proceed_outer_vertex = true;
            // Once one ring is used up only the other may advance; these two tests come before any
            // geometric test.
            if (outer_index == boundary_vertices.size()) {
                proceed_outer_vertex = false;
            } else if (path_index == path_vertices.size()) {
                proceed_outer_vertex = true;
            } else if (path_index == 0 && outer_index == 0 && turns_back) {
                // A ring that turns back at its first vertex, an open path walked there and back,
                // takes its first step on the boundary ring. Else the faces on the two sides of
                // its first edge may share their third vertex and leave the first vertex a fin.
                proceed_outer_vertex = true;
            } else if (turns_back && outer_vertex == turn_outer_vertex && path_index <= turn_index) {
                // On such a ring the boundary ring waits at its vertex nearest the far end, past its
                // start, until the path gets there, and then takes the first step. Else it may go
                // round the far end and use itself up before the path turns, leaving there a fin.
                proceed_outer_vertex = path_index == turn_index;
            } else if (Vector3.dot_product(new Vector3(path_vertex, next_path_vertex),
                    new Vector3(outer_vertex, next_outer_vertex)) < 0) {
                // When the next segments of the two rings point against each other, the boundary
                // ring advances whatever the distances say.
                proceed_outer_vertex = true;
            } else if (Vertex.distance(path_vertex, next_outer_vertex) <
                    Vertex.distance(outer_vertex, next_path_vertex)) {
                // Otherwise the shorter diagonal wins: advancing the boundary ring uses the
                // diagonal from path_vertex to next_outer_vertex.
                proceed_outer_vertex = true;
            } else {
                proceed_outer_vertex = false;
            }
            if (proceed_outer_vertex) {
                //final path face
                Edge next_edge = null;
                // The final step lands back on the two start vertices; reusing start_edge closes
                // the strip instead of adding a second edge between them.
                if (path_vertex == start_path_vertex && next_outer_vertex == start_outer_vertex) {
                    next_edge = start_edge;
                } else {
                    next_edge = new Edge(path_vertex, next_outer_vertex);
                    h.append(next_edge);
                }
                Edge mid_edge = outer_vertex.get_common_edge(next_outer_vertex);
                Face face = new Face(prev_edge, next_edge, mid_edge);
                h.append(face);
                //update pointers
                outer_vertex = next_outer_vertex;
                prev_edge = next_edge;
                outer_index++;
            } else {
                Edge next_edge = null;
                if (next_path_vertex == start_path_vertex && outer_vertex == start_outer_vertex) {
                    next_edge = start_edge;
                } else {
                    next_edge = new Edge(next_path_vertex, outer_vertex);
                    h.append(next_edge);
                }
                Edge mid_edge = path_vertex.get_common_edge(next_path_vertex);
                Face face = new Face(prev_edge, mid_edge, next_edge);
                h.append(face);
                //update pointers
                path_vertex = next_path_vertex;
                prev_edge = next_edge;
                path_index++;
            }
        } while (path_index != path_vertices.size() || outer_index != boundary_vertices.size());
    }



    /**
     * Reverses the ring but keeps the first vertex first: a, b, c, d becomes a, d, c, b.
     */
    static ArrayList reverse(ArrayList path_vertices) {
        ArrayList reversed = Util.reverse(path_vertices);
        Vertex v = (Vertex) reversed.get(reversed.size() - 1);
        reversed.remove(reversed.size() - 1);
        reversed.add(0, v);
        return reversed;
    }

    //keep the same orientation ring boundary vertices
    static ArrayList reorder(ArrayList boundary_vertices, Vertex start_v) {
        // Rotates the ring to start at the vertex nearest start_v without changing direction: a,
        // b, c, d with c nearest gives c, d, a, b. On ties the earliest index wins.
        int index = 0;
        double min = Double.MAX_VALUE;
        for (int i = 0; i < boundary_vertices.size(); i++) {
            Vertex v = (Vertex) boundary_vertices.get(i);
            double d = Vertex.distance(v, start_v);
            if (d < min) {
                min = d;
                index = i;
            }
        }
        ArrayList reordered = new ArrayList();
        for (int i = 0; i < boundary_vertices.size(); i++) {
            Vertex v = (Vertex) boundary_vertices.get((i + index) % boundary_vertices.size());
            reordered.add(v);
        }
        return reordered;
    }

    /**
     * Does the rim ordering and the stitching inline; its stitch picks only the shorter diagonal
     * and has no direction test.
     */
    public static ArrayList _remesh(Polyhedron h, SurfacePath path) {
        //<1> compute dirty faces and dirty vertices
        boolean[] dirty_face = new boolean[h.faces.size()];
        //dirty_vertices[i] increments when it is on the left
        //of the leadinggin edge (i.e. the inner side).
        //dirty_vertices[i] decrements when it is on the right
        //of the leadinggin edge (i.e. the outer side).
        int[] dirty_vertices = new int[h.vertices.size()];
        Face face = null;
        for (int i = 0; i < path.size(); i++) {
            if (path.onPolygon(i)) {
                face = path.getPolygon(i);
            } else {
                Edge edge = path.getEdge(i);
                if (edge.left_polygon == face) {
                    dirty_vertices[edge.start.index]++;
                    dirty_vertices[edge.end.index]--;
                } else {
                    dirty_vertices[edge.end.index]++;
                    dirty_vertices[edge.start.index]--;
                }
                face = edge.get_another_polygon(face);
            }
        }
        //mark the faces on the crossign edges dirty
        for (int i = 0; i < path.size(); i++) {
            if (path.onEdge(i)) {
                Edge edge = path.getEdge(i);
                dirty_face[edge.left_polygon.index] = true;
                dirty_face[edge.right_polygon.index] = true;
            }
        }

        //propagate the dirty faces
        //collect the vertices on outer side 
        ArrayList boundary_vertices = new ArrayList();
        for (int i = 0; i < h.vertices.size(); i++) {
            if (dirty_vertices[i] > 0) {
                Vertex v = h.vertices(i);
                ArrayList faces = v.polygons();
                for (int j = 0; j < faces.size(); j++) {
                    Face face1 = (Face) faces.get(j);
                    if (dirty_face[face1.index] == false) {
                        propagate_dirty_faces(face1, dirty_face);
                    }
                }
            } else if (dirty_vertices[i] < 0) {
                boundary_vertices.add(h.vertices(i));
            }
        }

        ArrayList dirty_faces = new ArrayList();
        for (int i = 0; i < h.faces.size(); i++) {
            if (dirty_face[i]) {
                dirty_faces.add(h.faces(i));
            }
        }
        for (int i = 0; i < dirty_faces.size(); i++) {
            Face face1 = (Face) dirty_faces.get(i);
            h.remove(face1);
        }
        //collect outside vertices and order them
        ArrayList sorted_boundary_vertices = new ArrayList();
        //find the closest vertex from start_v
        Vertex start_v = find_closest(boundary_vertices, path.getVertex(0));
        //find the right edge 
        Vertex v = start_v;
        do {
            sorted_boundary_vertices.add(v);
            for (int i = 0; i < v.edges.size(); i++) {
                Edge edge = (Edge) v.edges.get(i);
                if ((edge.start == v && edge.right_polygon == null)
                        || (edge.end == v && edge.left_polygon == null)) {
                    v = edge.get_the_other_vertex(v);
                    break;
                }
            }
        } while (v != start_v);
        boundary_vertices = sorted_boundary_vertices;
        //-------------------------v
        //               leadinggin edge 
        //---------------^
        ArrayList inner_vertices = new ArrayList();
        if (is_front_loop) {
            //<2> copy the front vertices to keep the shape
            for (int i = 0; i < path.size() - 1; i++) {
                if (path.onPolygon(i)) {
                    Vertex v1 = path.getVertex(i);
                    v1.fixed = true;
                    inner_vertices.add(v1);
                    h.append(v1);
                }
            }
        } else {
            for (int i = 0; i < path.size(); i++) {
                Vertex v1 = path.getVertex(i);
                inner_vertices.add(v1);
            }
            double unit_length = compute_average_length_of_crossing_edges(path);

            // A cut resamples the loop to the mean crossed-edge length.
            inner_vertices = CleanStroke3D.resample_by_length_loop(inner_vertices, unit_length);
            for (int i = 0; i < inner_vertices.size(); i++) {
                Vertex v1 = (Vertex) inner_vertices.get(i);
                v1.fixed = true;
                h.append(v1);
            }
        }
        //add the inneer edges 
        for (int i = 0; i < inner_vertices.size(); i++) {
            Vertex v0 = (Vertex) inner_vertices.get(i);
            Vertex v1 = (Vertex) inner_vertices.get(Util.mod(i + 1, inner_vertices.size()));
            Edge edge = new Edge(v0, v1);
            h.append(edge);
        }

        //per inner loop
        //per outer loop 
        int inner_index = 0;
        int outer_index = 0;
        Vertex start_inner_vertex = (Vertex) inner_vertices.get(0);
        Vertex start_outer_vertex = (Vertex) boundary_vertices.get(0);
        Vertex inner_vertex = start_inner_vertex;
        Vertex outer_vertex = start_outer_vertex;
        Edge start_edge = new Edge(inner_vertex, outer_vertex);
        Edge prev_edge = start_edge;
        h.append(prev_edge);
        do {
            Vertex next_inner_vertex = (Vertex) inner_vertices.get(Util.mod(inner_index + 1, inner_vertices.size()));
            Vertex next_outer_vertex = (Vertex) boundary_vertices.get(Util.mod(outer_index + 1, boundary_vertices.size()));
            if (Vertex.distance(inner_vertex, next_outer_vertex) < Vertex.distance(outer_vertex, next_inner_vertex)) {
                //final path face
                Edge next_edge = null;
                if (inner_vertex == start_inner_vertex && next_outer_vertex == start_outer_vertex) {
                    next_edge = start_edge;
                } else {
                    next_edge = new Edge(inner_vertex, next_outer_vertex);
                    h.append(next_edge);
                }
                Edge mid_edge = outer_vertex.get_common_edge(next_outer_vertex);
                Face face1 = new Face(prev_edge, next_edge, mid_edge);
                h.append(face1);
                //update pointers
                outer_vertex = next_outer_vertex;
                prev_edge = next_edge;
                //incrtement outer loop
                outer_index++;
            } else {/*
            ----o  o-----
            outer inner 
            ---------
            = 
            |       |
            -========--
             */
                Edge next_edge = null;
                if (next_inner_vertex == start_inner_vertex && outer_vertex == start_outer_vertex) {
                    next_edge = start_edge;
                } else {
                    next_edge = new Edge(next_inner_vertex, outer_vertex);
                    h.append(next_edge);
                }
                Edge mid_edge = inner_vertex.get_common_edge(next_inner_vertex);
                Face face1 = new Face(prev_edge, mid_edge, next_edge);
                h.append(face1);
                //update pointers
                inner_vertex = next_inner_vertex;
                prev_edge = next_edge;
                //increments inner loop index
                inner_index++;
            }


        } while (inner_index != inner_vertices.size() || outer_index != boundary_vertices.size());

        h.set_parameters();
        return inner_vertices;
    }

    static double compute_average_length_of_crossing_edges(SurfacePath path) {
        // Mean length of the crossed mesh edges: lengths 1, 2 and 3 give 2.
        double total = 0;
        int count = 0;
        for (int i = 0; i < path.size(); i++) {
            if (path.onEdge(i)) {
                total += path.getEdge(i).length();
                count++;
            }
        }
        return total / count;
    }

    static double compute_minimum_distance_between_onPolygon_vertices(SurfacePath path) {
        ArrayList vs = new ArrayList();
        for (int i = 0; i < path.size(); i++) {
            if (path.onPolygon(i)) {
                vs.add(path.getVertex(i));
            }
        }
        // Stays Double.MAX_VALUE when there are fewer than two on-polygon points.
        double min = Double.MAX_VALUE;
        for (int i = 0; i < vs.size() - 1; i++) {
            Vertex v0 = (Vertex) vs.get(i);
            Vertex v1 = (Vertex) vs.get(i + 1);
            double d = Vertex.distance(v0, v1);
            if (d < min) {
                min = d;
            }
        }
        return min;
    }

    static double compute_average_distance_between_onPolygon_vertices(SurfacePath path) {
        ArrayList vs = new ArrayList();
        for (int i = 0; i < path.size(); i++) {
            if (path.onPolygon(i)) {
                vs.add(path.getVertex(i));
            }
        }
        double total = 0;
        // Consecutive on-polygon points only, with no wrap: 4 points give 3 gaps, and the total is
        // divided by 3.
        for (int i = 0; i < vs.size() - 1; i++) {
            Vertex v0 = (Vertex) vs.get(i);
            Vertex v1 = (Vertex) vs.get(i + 1);
            total += Vertex.distance(v0, v1);
        }
        return total / (vs.size() - 1);
    }

    //find the closest vertex to base
    static Vertex find_closest(ArrayList vertices, Vertex base) {
        // vertices must not be empty; on ties the earliest vertex wins.
        Vertex closest = (Vertex) vertices.get(0);
        double min = Vertex.distance(closest, base);
        for (int i = 1; i < vertices.size(); i++) {
            Vertex v = (Vertex) vertices.get(i);
            double d = Vertex.distance(v, base);
            if (d < min) {
                min = d;
                closest = v;
            }
        }
        return closest;
    }

    /**
     * Recursive flood fill across all three edges. It stops only at faces already marked, so the
     * marked faces must enclose the region, and every edge it reaches needs a face on its other
     * side.
     */
    static void propagate_dirty_faces(Face face, boolean[] dirty_face) {
        dirty_face[face.index] = true;
        for (int i = 0; i < 3; i++) {
            Face next_face = face.edges[i].get_another_polygon(face);
            if (dirty_face[next_face.index] == false) {
                propagate_dirty_faces(next_face, dirty_face);
            }
        }
    }

    //resample the path vertices
    static ArrayList resample(SurfacePath path, int n) {
        // Places n points evenly by arc length around the closed polygon of on-polygon vertices. A
        // perimeter of 12 with n = 4 gives the first vertex plus points at lengths 3, 6 and 9.
        ArrayList vs = new ArrayList();
        for (int i = 0; i < path.size(); i++) {
            if (path.onPolygon(i)) {
                vs.add(path.getVertex(i));
            }
        }
        double length = 0;
        for (int i = 0; i < vs.size(); i++) {
            length += Vertex.distance((Vertex) vs.get(i), (Vertex) vs.get(Util.mod(i + 1, vs.size())));
        }
        ArrayList resampled = new ArrayList();
        Vertex v = (Vertex) vs.get(0);
        resampled.add(v);
        int index = 1;
        double sum = 0;
        for (int i = 1; i < n;) {
            loop:
            while (true) {
                //the loop is closed, so the last segment wraps to the first vertex
                Vertex next_v = (Vertex) vs.get(Util.mod(index, vs.size()));
                double d = Vertex.distance(v, next_v);
                if (sum + d > length * i / n) {
                    //[sum] [sd]  [d]
                    double sd = length * i / n - sum;
                    Vertex p = Vertex.interporate(v, next_v, sd / d);
                    resampled.add(p);
                    i++;
                    break loop;
                }
                index++;
                v = next_v;
                //move to next edge
                sum += d;
            }
        }
        return resampled;
    }

    public static SurfacePath getSurfacePath(ArrayList boundary_vertices) {
        SurfacePath path = new SurfacePath();
        for (int i = 0; i < boundary_vertices.size(); i++) {
            Vertex p = (Vertex) boundary_vertices.get(i);
            path.add(p, p);
        }
        path.loop = true;
        return path;
    }

    public static Seam set_boudnary_seam(ArrayList boundary_vertices) {
        // Makes a fresh Seam on each call. Seams are matched by identity, so this loop's edges are
        // told apart from any other. Each consecutive pair, including last to first, must share an
        // edge.
        Seam seam = new Seam();
        for (int i = 0; i < boundary_vertices.size(); i++) {
            Vertex v0 = (Vertex) boundary_vertices.get(i);
            Vertex v1 = (Vertex) boundary_vertices.get(Util.mod(i + 1, boundary_vertices.size()));
            Edge edge = v0.get_common_edge(v1);
            edge.seam = seam;
        }
        return seam;
    }

    //remove faces whose vertices connected to the base face
    static void remove_faces(Polyhedron h, ArrayList boundary, Face seed_face) {
        // Tags the loop with a new seam and floods from seed_face up to it. Face indices must be
        // current, since they index dirty_face.
        Seam boundary_seam = set_boudnary_seam(boundary);
        //wave-ripple expansion but bounded by boubndary-seam
        boolean[] dirty_face = new boolean[h.faces.size()];
        dirty_face[seed_face.index] = true;
        propagate_dirty_faces_bounded_by_seam(seed_face, dirty_face, boundary_seam);
        ArrayList dirty_faces = new ArrayList();
        for (int i = 0; i < h.faces.size(); i++) {
            if (dirty_face[i]) {
                dirty_faces.add(h.faces(i));
            }
        }
        for (int i = 0; i < dirty_faces.size(); i++) {
            Face face = (Face) dirty_faces.get(i);
            h.remove(face);
        }
    }

    static ArrayList adjust_orientation_for_cut(ArrayList boundary) {
        Vertex v0 = (Vertex) boundary.get(0);
        Vertex v1 = (Vertex) boundary.get(1);
        Edge edge = v0.get_common_edge(v1);
        // Walking v0 to v1 along the edge, the missing face is on the left, so the order is
        // reversed. The result always has the missing face on the right of the walk, as
        // sort_boundary_vertices produces.
        if (edge.start == v0 && edge.left_polygon == null) {
            return Util.reverse(boundary);
        }
        // Here v0 is the edge's end, so the edge's right side is on the walk's left.
        if (edge.end == v0 && edge.right_polygon == null) {
            return Util.reverse(boundary);
        }
        return boundary;
    }
}
