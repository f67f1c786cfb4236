/*
 * Performs one step of Loop subdivision on a triangle mesh held in a Polyhedron. Each face is
 * split into four, and both positions and per-vertex weight vectors are smoothed. subdivide first
 * computes every new position and weight from the unmodified mesh. It then moves the old vertices,
 * splits each edge at its midpoint vertex, rebuilds faces from the half edges and detaches the old
 * edges. Sharp edges select crease rules: their midpoints are plain averages, and vertices with
 * two or more sharp edges use a 6/8 and 1/8 stencil. The same stencils are applied to positions
 * through Vector3 and to weight arrays through ConjugateGradient.
 */
package teddy;

import java.util.Enumeration;
import java.util.Vector;

public class LoopSubdivision {

    public static void subdivide(Polyhedron polyhedron) {
        // The underscore lists collect the refined mesh while the old vertices, edges and faces
        // collections are still read below.
        polyhedron._vertices = new LinkedList();
        polyhedron._edges = new LinkedList();
        polyhedron._polygons = new LinkedList();

        Vector3[] new_positions = new Vector3[polyhedron.vertices.size()];
        double[][] new_weights = new double[polyhedron.vertices.size()][];

        // All new positions and weights are computed before any vertex moves, because each stencil
        // reads neighbour positions; warping inside this loop would mix already smoothed
        // neighbours into later results.
        for (int i = 0; i < polyhedron.vertices.size(); i++) {
            Vertex v = polyhedron.vertices(i);
            new_positions[i] = get_new_position(v);

            new_weights[i] = get_new_weights(v);

        }
        // new edge vertices
        Vector3[] new_edge_positions = new Vector3[polyhedron.edges.size()];
        double[][] new_weights_edge = new double[polyhedron.edges.size()][];
        // Edge points also read the old corner positions, so this loop must run before the warp
        // loop; index i of both arrays matches edges(i).
        for (int i = 0; i < polyhedron.edges.size(); i++) {
            Vertex mid_vertex = polyhedron.edges(i).get_mid_vertex();
            new_edge_positions[i] = get_new_position(mid_vertex, polyhedron.edges(i));
            new_weights_edge[i] = get_new_weights(polyhedron.edges(i));
        }

        // warp vertices
        for (int i = 0; i < polyhedron.vertices.size(); i++) {
            Vertex v = polyhedron.vertices(i);

            v.warp(new_positions[i]);
            v.weight_vector = new_weights[i];
            polyhedron._vertices.append(v);

        }
        // subdivide edges
        for (int i = 0; i < polyhedron.edges.size(); i++) {
            Edge edge = polyhedron.edges(i);

            Vertex mid_vertex = edge.get_mid_vertex();
            mid_vertex.warp(new_edge_positions[i]);
            mid_vertex.weight_vector = new_weights_edge[i];
            polyhedron._vertices.append(mid_vertex);
            // A midpoint is marked fixed only when both ends are fixed and the edge lies on a
            // seam.
            if (edge.start.fixed && edge.end.fixed && edge.on_seam()) {
                mid_vertex.fixed = true;
            }

            // The midpoint gets a prescribed normal only when both ends carry one: the normalised
            // sum, e.g. (1,0,0) and (0,1,0) give about (0.707,0.707,0).
            if (edge.start.prescribed_normal != null && edge.end.prescribed_normal != null) {
                mid_vertex.prescribed_normal = Vector3.add(edge.start.prescribed_normal, edge.end.prescribed_normal);
                mid_vertex.prescribed_normal.normalize_self();
            }
            // devide into 2 edges
            Edge edge0 = new Edge(edge.start, mid_vertex);
            Edge edge1 = new Edge(mid_vertex, edge.end);
            // Both halves inherit sharp and seam, so crease rules still apply to them in a further
            // subdivision step.
            edge0.sharp = edge1.sharp = edge.sharp;
            edge0.seam = edge1.seam = edge.seam;
            polyhedron._edges.append(edge0);
            polyhedron._edges.append(edge1);
        }

        // subdivide faces
        for (int i = 0; i < polyhedron.faces.size(); i++) {
            Face polygon = polyhedron.faces(i);
            // corners and edge midpoints of the old polygon
            Vertex v0 = polygon.get_vertex(0);
            // The order v0..v5 walks corner, midpoint, corner around the triangle, which assumes
            // edges[k] joins vertex k and vertex k+1; the get_shared_edge lookups below depend on
            // that pairing.
            Vertex v1 = polygon.edges[0].mid_vertex;
            Vertex v2 = polygon.get_vertex(1);
            Vertex v3 = polygon.edges[1].mid_vertex;
            Vertex v4 = polygon.get_vertex(2);
            Vertex v5 = polygon.edges[2].mid_vertex;

            // new edges
            Edge edge13 = new Edge(v1, v3);
            Edge edge35 = new Edge(v3, v5);
            Edge edge51 = new Edge(v5, v1);

            // halves of the old edges
            Edge edge01 = v0.get_shared_edge(v1);
            // These lookups find the halves appended in the edge loop, which is why edges are
            // split before faces are rebuilt.
            Edge edge12 = v1.get_shared_edge(v2);
            Edge edge23 = v2.get_shared_edge(v3);
            Edge edge34 = v3.get_shared_edge(v4);
            Edge edge45 = v4.get_shared_edge(v5);
            Edge edge50 = v5.get_shared_edge(v0);

            // A half edge is shared by the two faces of its parent, so it is written once per
            // adjacent face, each time with the same parent flags.
            edge01.seam = edge12.seam = polygon.edges(0).seam;
            edge23.seam = edge34.seam = polygon.edges(1).seam;
            edge45.seam = edge50.seam = polygon.edges(2).seam;

            edge01.sharp = edge12.sharp = polygon.edges(0).sharp;
            edge23.sharp = edge34.sharp = polygon.edges(1).sharp;
            edge45.sharp = edge50.sharp = polygon.edges(2).sharp;

            // One central face and three corner faces replace the old triangle, all in the
            // parent's patch. Only the three interior edges are appended here, because the halves
            // were already appended once in the edge loop.
            polyhedron._polygons.append(new Face(edge13, edge35, edge51, polygon.patch));
            polyhedron._polygons.append(new Face(edge01, edge51, edge50, polygon.patch));
            polyhedron._polygons.append(new Face(edge12, edge23, edge13, polygon.patch));
            polyhedron._polygons.append(new Face(edge34, edge45, edge35, polygon.patch));
            polyhedron._edges.append(edge13);
            polyhedron._edges.append(edge35);
            polyhedron._edges.append(edge51);
        }

        // detach old edges
        for (int i = 0; i < polyhedron.edges.size(); i++) {
            // Removing each old edge from its end vertices leaves them listing only the new half
            // and interior edges, which the valence counts of the next subdivision read.
            Edge edge = polyhedron.edges(i);
            edge.start.remove_edge(edge);
            edge.end.remove_edge(edge);
        }

        int c = 0;
        Enumeration e = polyhedron._edges.elements();
        while (e.hasMoreElements()) {
            Edge edge = (Edge) e.nextElement();
            if (edge.left_polygon() != null && edge.right_polygon() != null)
                continue;
            c = c + 1;
        }

        polyhedron.postprocess_list_to_array();
        polyhedron.set_parameters();
    }

    public static Vector3 get_new_position(Vertex v) {
        if (is_crease_vertex(v))
            return get_new_position_crease(v);

        Vector3 sum = new Vector3();
        Enumeration e = v.edges.elements();
        while (e.hasMoreElements()) {
            Edge edge = (Edge) e.nextElement();
            Vertex w = edge.get_the_other_vertex(v);
            sum.add_self(w);
        }
        // This is Loop's vertex rule written as (alpha*v + sum)/(alpha + n), where a is the total
        // neighbour weight, so v keeps 1 - a and each neighbour gets a/n. For n = 6: k = 4, a =
        // 0.375, alpha = 10, so v gets 10/16 and each neighbour 1/16.
        int n = v.edges.size();
        double k = 3 + 2 * Math.cos(Math.PI * 2 / n);
        double a = 5.0 / 8.0 - k * k / 64.0;
        double alpha = n * (1 - a) / a;
        Vector3 original = v.copyVector3();
        original.multiple_self(alpha);
        sum.add_self(original);
        sum.multiple_self(1.0 / (alpha + n));
        return sum;
    }

    public static Vector3 get_new_position(Vertex v, Edge edge) {
        if (edge.sharp)
            return get_new_position_crease(edge);
        // The interior edge point takes 3/8 of each end plus 1/8 of the vertex opposite the edge
        // in each adjacent face, so a non-sharp edge needs polygons on both sides.
        Vector3 sum = new Vector3();
        sum.add_self(edge.start);
        sum.add_self(edge.end);
        sum.multiple_self(3);

        Vertex v0 = edge.left_polygon.get_opposite_vertex(edge);
        Vertex v1 = edge.right_polygon.get_opposite_vertex(edge);
        sum.add_self(v0);
        sum.add_self(v1);
        sum.multiple_self(1.0 / 8.0);
        return sum;
    }

    public static Vector3 get_edge_position_sub(Vertex v, Edge edge) {
        // K : fan の個数
        int K = v.edges.size();
        Vector3 sum = new Vector3();
        Vector edges = v.get_edges_clockwise(edge);
        if (edges.size() != K) {
            System.out.println("error in Subdivision");
        }
        double total = 0;// sum of weights
        // For K >= 3 the neighbour weights total 1/4, so v keeps 3/4: the cosine terms cancel over
        // a full turn, K = 3 gives 5/12 - 1/12 - 1/12, and K = 4 gives 3/8 - 1/8 with both side
        // neighbours at zero. For K below 3 no branch runs, total stays 0 and v's own position is
        // returned.
        if (K >= 5) {
            for (int i = 0; i < edges.size(); i++) {// clockwise
                Edge _edge = (Edge) edges.elementAt(i);
                Vertex u = _edge.get_the_other_vertex(v);
                double s = (0.25 + Math.cos(2 * Math.PI * i / K) + 0.5 * Math.cos(4 * Math.PI * i / K)) / K;
                total += s;
                sum.add_self(Vector3.multiply(u, s));
            }
        } else if (K == 3) {
            Vertex u0 = ((Edge) edges.elementAt(0)).get_the_other_vertex(v);
            double s0 = 5.0 / 12.0;
            Vertex u1 = ((Edge) edges.elementAt(1)).get_the_other_vertex(v);
            double s1 = -1.0 / 12.0;
            Vertex u2 = ((Edge) edges.elementAt(2)).get_the_other_vertex(v);
            double s2 = -1.0 / 12.0;
            sum.add_self(Vector3.multiply(u0, s0));
            sum.add_self(Vector3.multiply(u1, s1));
            sum.add_self(Vector3.multiply(u2, s2));
            total = s0 + s1 + s2;
        } else if (K == 4) {
            Vertex u0 = ((Edge) edges.elementAt(0)).get_the_other_vertex(v);
            double s0 = 3.0 / 8.0;
            Vertex u2 = ((Edge) edges.elementAt(2)).get_the_other_vertex(v);
            double s2 = -1.0 / 8.0;

            sum.add_self(Vector3.multiply(u0, s0));
            sum.add_self(Vector3.multiply(u2, s2));
            total = s0 + s2;
        }
        sum.add_self(Vector3.multiply(v, 1.0 - total));
        return sum;
    }

    public static double[] get_new_weights(Vertex v) {
        if (v.weight_vector == null)
            return null;
        if (is_crease_vertex(v))
            return get_new_weights_crease(v);
        // This is the same stencil as get_new_position(Vertex) applied to weight arrays; each
        // neighbour is expected to carry a weight_vector as long as v's.
        double[] sum = new double[v.weight_vector.length];
        Enumeration e = v.edges.elements();
        while (e.hasMoreElements()) {
            Edge edge = (Edge) e.nextElement();
            Vertex w = edge.get_the_other_vertex(v);
            sum = ConjugateGradient.add(sum, w.weight_vector);
        }
        int n = v.edges.size();
        double k = 3 + 2 * Math.cos(Math.PI * 2 / n);
        double a = 5.0 / 8.0 - k * k / 64.0;
        double alpha = n * (1 - a) / a;
        double[] w = ConjugateGradient.multiply(v.weight_vector, alpha);
        w = ConjugateGradient.add(w, sum);
        w = ConjugateGradient.multiply(w, 1.0 / (alpha + n));
        return w;
    }

    public static double[] get_new_weights_crease(Vertex v) {
        // A fixed vertex returns its own weight array object unchanged rather than a smoothed
        // copy.
        if (v.fixed)
            return v.weight_vector;
        double[] sum = new double[v.weight_vector.length];
        int n = 0;
        Enumeration e = v.edges.elements();
        while (e.hasMoreElements()) {
            Edge edge = (Edge) e.nextElement();
            if (edge.sharp) {
                Vertex w = edge.get_the_other_vertex(v);
                sum = ConjugateGradient.add(sum, w.weight_vector);
                n = n + 1;
            }
        }
        // Neighbours along sharp edges share 2/8 in total: with two, each gets 1/8; with three,
        // the sum is scaled by 2/3 so each gets 1/12. When reached from get_new_weights, n is at
        // least 2, since is_crease_vertex counts the same sharp edges.
        if (n != 2) {// meet crease
            sum = ConjugateGradient.multiply(sum, 2.0 / n);
        }
        double[] w = ConjugateGradient.multiply(v.weight_vector, 6);
        w = ConjugateGradient.add(w, sum);
        w = ConjugateGradient.multiply(w, 1.0 / 8.0);
        return w;
    }

    public static double[] get_new_weights(Edge edge) {
        if (edge.start.weight_vector == null)
            return null;
        if (edge.sharp)
            return get_new_weights_crease(edge);

        // This is the same 3/8, 3/8, 1/8, 1/8 edge stencil as the position rule, so a non-sharp
        // edge needs faces on both sides.
        double[] sum = ConjugateGradient.add(edge.start.weight_vector, edge.end.weight_vector);
        sum = ConjugateGradient.multiply(sum, 3.0);

        Vertex v0 = edge.left_polygon.get_opposite_vertex(edge);
        Vertex v1 = edge.right_polygon.get_opposite_vertex(edge);
        sum = ConjugateGradient.add(sum, v0.weight_vector);
        sum = ConjugateGradient.add(sum, v1.weight_vector);

        sum = ConjugateGradient.multiply(sum, 1.0 / 8.0);
        return sum;
    }

    public static double[] get_new_weights_crease(Edge edge) {
        double[] sum = ConjugateGradient.add(edge.start.weight_vector, edge.end.weight_vector);
        sum = ConjugateGradient.multiply(sum, 1.0 / 2);
        return sum;
    }

    public static boolean is_crease_vertex(Vertex v) {
        int crease_count = 0;
        Enumeration e = v.edges.elements();
        while (e.hasMoreElements()) {
            Edge edge = (Edge) e.nextElement();
            if (edge.sharp)
                crease_count += 1;
        }
        // A single sharp edge ending at v leaves it on the smooth rule; two or more make it a
        // crease vertex.
        if (crease_count >= 2)
            return true;
        return false;
    }

    /**
     * Crease rule: 6/8 for v and 1/8 for each neighbour along a sharp edge. With more than two
     * sharp edges the neighbours share 2/8, as in get_new_weights_crease.
     */
    public static Vector3 get_new_position_crease(Vertex v) {
        Vector3 sum = new Vector3();
        int n = 0;
        Enumeration e = v.edges.elements();
        while (e.hasMoreElements()) {
            Edge edge = (Edge) e.nextElement();
            if (edge.sharp) {
                Vertex w = edge.get_the_other_vertex(v);
                sum.add_self(w);
                n = n + 1;
            }
        }
        if (n != 2)
            sum.multiple_self(2.0 / n);
        Vector3 original = v.copyVector3();
        original.multiple_self(6.0);
        sum.add_self(original);
        sum.multiple_self(1.0 / 8.0);
        return sum;
    }

    public static Vector3 get_new_position_crease(Edge edge) {
        Vector3 sum = new Vector3();
        sum.add_self(edge.start);
        sum.add_self(edge.end);
        sum.multiple_self(1.0 / 2.0);
        return sum;
    }
}
