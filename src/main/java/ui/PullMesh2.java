/*
 * Pulls a vertex on a control-curve seam and drags nearby seam geometry with it in three steps.
 * start_pulling records the grabbed vertex and the drag origin, pulling runs on each drag, and
 * finish_pulling ends the pull. On each drag the scaled pull length sets a scope of seam vertices
 * within that length of the grabbed one. adjust_scope rebuilds that scope only when the length
 * passes its earlier maximum, first resetting vertices to their saved positions. The scope is
 * split into PulledCurve pieces, each solved by its own CurvePrimo or LaplacianCurveEditMesh,
 * while the grabbed vertex is moved directly. All state is static and shared between calls, so
 * start_pulling must run before pulling and finish_pulling.
 */
package ui;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import teddy.CameraInterface;
import teddy.CurvePrimo;
import teddy.Edge;
import teddy.Face;
import teddy.LaplacianCurveEditMesh;
import teddy.LaplacianSmoothing4;
import teddy.LaplacianSmoothing5;
import teddy.Patch;
import teddy.Seam;
import teddy.SurfacePath;
import teddy.Vector3;
import teddy.Vertex;
import teddy.Vertex2D;
import teddy.WillmoreQuad2;

public class PullMesh2 extends Pull
{
    /**
     * Drag origin in local coordinates, unprojected from the press point; every drag vector is
     * measured from here.
     */
    static Vertex start_v;
    
    static Vertex grabbed_vertex;
    /**
     * Maps each vertex of the current scope to a copy of its position taken when that scope was
     * built; adjust_scope warps vertices back to these copies, and the grabbed vertex is always
     * translated from its entry.
     */
    static Hashtable original_positions;
    /**
     * Current scope: the grabbed vertex plus the seam vertices reached within the scaled pull
     * length, sorted by remaining length after each rebuild.
     */
    static ArrayList vertices;
    static boolean start_pulling(Point p)
    {
        if (grabbed_snap_target == null)
            return false;
        
        CameraInterface camera = model.get_camera();
        // The grabbed vertex is projected to the screen and the front-facing face there is picked;
        // if the face hit does not contain the vertex, the vertex is hidden and the pull is
        // refused.
        Vertex2D q = camera.local_coords_to_screen_coords(grabbed_snap_target.vertex);
        Face picked_face = SurfacePath.pick_front_facing_polygon(q, camera, model.polyhedron);
        if (picked_face != null && !picked_face.contains(grabbed_snap_target.vertex))
            return false;
            
        grabbed_vertex = grabbed_snap_target.vertex;
        grabbed_curve = grabbed_snap_target.curve;
        index = grabbed_snap_target.index;
        original_positions = new Hashtable();
        original_positions.put(grabbed_vertex, new Vertex(grabbed_vertex));
        
        start_v = camera.screen_coords_to_local_coords(new Vertex2D(p));
        // -1 lies below any scaled length, so the first adjust_scope call always rebuilds, even
        // for a zero-length drag, and then returns true because the scope of at least one vertex
        // differs from the empty prev_vertices.
        max_pull_length = -1;
        // A new pull starts with no scope, so its first one is always built anew.
        prev_vertices = new ArrayList();
        return true;
    }
    static void pulling(Point p)
    {
        // Unprojected the same way as start_v, so vec is the drag in local coordinates.
        Vertex current_v = camera.screen_coords_to_local_coords(new Vertex2D(p));
        Vector3 vec = new Vector3(start_v, current_v);
        boolean scope_adjusted = adjust_scope(vec.length());
        // A scope of one vertex means no seam neighbour is within reach, so only the grabbed
        // vertex moves.
        if (vertices.size() > 1) {
            if (scope_adjusted) {
                // After a rebuild the vertices sit at their saved positions, so this snapshot
                // becomes the new base and every curve gets a fresh solver compiled from its
                // vertices, edges, fixed parts and triplets.
                original_positions = new Hashtable();
                for (int i = 0; i < vertices.size(); i++) {
                    Vertex v = (Vertex) vertices.get(i);
                    Vertex original_position = new Vertex(v);
                    original_positions.put(v, original_position);
                }
                for (int i = 0; i < curves.size(); i++) {
                    PulledCurve curve = (PulledCurve) curves.get(i);
                    if (USE_PRIMO)
                        curve.curvePrimo = new CurvePrimo();
                    else
                        curve.laplacianCurveEdit = new LaplacianCurveEditMesh();
                    if (USE_PRIMO)
                        curve.curvePrimo.compile(curve.vertices, curve.fixed_vertices, curve.edges, curve.fixed_edges, curve.edge_triplets, curve.vertex_triplets);
                    else
                        curve.laplacianCurveEdit.compile(curve.vertices, curve.fixed_vertices, curve.edges, curve.fixed_edges, curve.edge_triplets, curve.vertex_triplets);
                }
            }
            // The grabbed vertex goes to its saved position plus the whole drag, and then each
            // curve's solver is updated.
            Vertex target_position = Vertex.translate((Vertex) original_positions.get(grabbed_vertex), vec);
            grabbed_vertex.warp(target_position);
            for (int i = 0; i < curves.size(); i++) {
                PulledCurve curve = (PulledCurve) curves.get(i);
                if (USE_PRIMO)
                    curve.curvePrimo.update();
                else
                    curve.laplacianCurveEdit.update();
            }
        }
        else {
            // pulling a point only
            Vertex target_position = Vertex.translate((Vertex) original_positions.get(grabbed_vertex), vec);
            grabbed_vertex.warp(target_position);
        }
        update_geomtery();
    }
    static void finish_pulling()
    {
        // A pull that ends on the first or last vertex of the grabbed curve's surface path merges
        // that terminal, smooths the whole mesh, optionally runs the Willmore step and clears
        // patches before model.update; any other pull only refreshes geometry.
        if (index == 0 || index == grabbed_curve.surfacePath.size()-1) {
            MergeTerminal.merge(grabbed_curve.surfacePath.getVertex(index), grabbed_curve.surfacePath, model.polyhedron, snap_targets, model.get_camera());
            
            if (JaliceTeddy.USE_EDGE_MVC) {
                for (int i=0;i<JaliceTeddy.NUM_MVC_ITERS;i++)
                    LaplacianSmoothing5.smooth(model.polyhedron);
            } else
                LaplacianSmoothing4.smooth(model.polyhedron);
                
            if (JaliceTeddy.USE_WILLMORE) {
                WillmoreQuad2.set_recompute_energy(true);
                WillmoreQuad2.smooth_nonlinearRHS_precompute_addareaterm(model.polyhedron);
            }
            
            model.polyhedron.patches = null;
            model.update();
        }
        else
            update_geomtery();
        // Snap targets are recomputed so that hover picking matches the moved curves.
        update_onscreen_snap_targets(model);
    }
    static void update_geomtery()
    {
        // Patch vertex positions are refreshed before the mesh is smoothed, NUM_MVC_ITERS times
        // with LaplacianSmoothing5 or once with LaplacianSmoothing4.
        if (model.polyhedron.patches != null) {
            for (int i = 0; i < model.polyhedron.patches.size(); i++) {
                Patch patch = (Patch) model.polyhedron.patches.get(i);
                patch.update_patch_vertex_positions();
            }
        }
        
        if (JaliceTeddy.USE_EDGE_MVC) {
            for (int i=0;i<JaliceTeddy.NUM_MVC_ITERS;i++)
                LaplacianSmoothing5.smooth(model.polyhedron);
        } else
            LaplacianSmoothing4.smooth(model.polyhedron);
            
        model.updateControlCurves_position_only = true;
        model.update();
    }
    
    
    
    static boolean adjust_scope(double pull_length)
    {
        // Example: a drag of 2 becomes 3 with SCOPE_SCALE 1.5; if 3.5 was reached earlier, nothing
        // is rebuilt, so the scope never shrinks during a pull.
        pull_length *= SCOPE_SCALE;
        
        if (pull_length <= max_pull_length)
            return false;
            
        max_pull_length = pull_length;
        
        // reset to original position
        Enumeration e = original_positions.keys();
        while (e.hasMoreElements()) {
            Vertex v = (Vertex) e.nextElement();
            Vertex original_position = (Vertex) original_positions.get(v);
            v.warp(original_position);
        }
        
        vertices = collect_vertices_within_pull_length(pull_length);
        // Scopes only grow as the length rises, so an equal count is taken as the same set, and
        // the existing curves and solvers are kept.
        if (vertices.size() == prev_vertices.size())
            return false; // unchanged
        prev_vertices = vertices;
        // Curves are started from vertices with the most remaining length first, so the grabbed
        // vertex starts the first ones.
        vertices = sort_vertices_by_distance(vertices);
        curves = new ArrayList();
        // edge_consumed gives each seam edge to at most one curve; fixed marks, by vertex index,
        // vertices already placed in an earlier curve.
        boolean[] edge_consumed = new boolean[model.polyhedron.edges.size()];

        boolean[] fixed = new boolean[model.polyhedron.vertices.size()];
        int i = 0;
        while (i < vertices.size()) {
            Vertex v = (Vertex) vertices.get(i);
            // Keeps starting curves at v until no unconsumed seam edge from v leads into the
            // scope, so a vertex on several seam branches can start several curves.
            while (true) {
                PulledCurve curve = create_pulled_curve_by_propagation(v, edge_consumed);
                if (curve == null) {
                    i++;
                    break;
                }
                curves.add(curve);
                for (int j=0; j<curve.vertices.size(); j++) {
                    Vertex vertex = (Vertex) curve.vertices.get(j);
                    // A vertex already used by an earlier curve is fixed in each later curve that
                    // contains it.
                    if (fixed[vertex.index] && !curve.fixed_vertices.contains(vertex))
                        curve.fixed_vertices.add(vertex);
                    fixed[vertex.index] = true;
                }
            }
        }
        return true;
    }
    /**
     * Scope from the last rebuild, kept only to compare sizes.
     */
    static ArrayList prev_vertices = new ArrayList();
    
    static ArrayList curves;
    
    static ArrayList collect_vertices_within_pull_length(double pull_length)
    {
        // Both arrays are indexed by Vertex.index and rebuilt on each call; distance keeps the
        // largest remaining length reaching each vertex and is read later by the sort.
        visited = new boolean[model.polyhedron.vertices.size()];
        distance = new double[model.polyhedron.vertices.size()];
        
        visited[grabbed_vertex.index] = true;
        distance[grabbed_vertex.index] = pull_length;
        
        ArrayList vertices = new ArrayList();
        vertices.add(grabbed_vertex);
        propagate(null, grabbed_vertex, pull_length, vertices);
        return vertices;
    }
    static double[] distance;
    /**
     * Depth-first walk along seam edges. distance holds the remaining length, not the distance
     * travelled. Example: pull_length 3 with edges of length 1 gives 2 and then 1, and the next
     * vertex, at 0, is excluded. A vertex keeps the largest value of the paths that reach it.
     */
    static void propagate(Edge prev_edge, Vertex v, double remaining_length, ArrayList vertices)
    {
        for (int i = 0; i < v.edges.size(); i++) {
            Edge edge = (Edge) v.edges.get(i);
            // Skips non-seam edges and any edge that would use up the remaining length, so the
            // scope limit is exclusive.
            if (!edge.on_seam() || remaining_length - edge.length() <= 0)
                continue;
            Vertex next_v = edge.get_the_other_vertex(v);
            // A vertex is walked again only when this path leaves more length than before, which
            // stops cycles and lets a shorter path raise an earlier value.
            if (visited[next_v.index] && distance[next_v.index] >= remaining_length - edge.length())
                continue;
            // Added only on first visit, so the list holds no duplicates; the grabbed vertex is
            // marked visited beforehand and never re-added.
            if (!visited[next_v.index])
                vertices.add(next_v);
            visited[next_v.index] = true;
            distance[next_v.index] = (remaining_length - edge.length());
            propagate(edge, next_v, remaining_length-edge.length(), vertices);
        }
    }
    static ArrayList sort_vertices_by_distance(ArrayList vertices)
    {
        Vertex[] vs = new Vertex[vertices.size()];
        for (int i = 0; i < vertices.size(); i++)
            vs[i] = (Vertex) vertices.get(i);
        Arrays.sort(vs, new Comparator() {
            // larger remaining length (closer to the grabbed vertex) first
            public int compare(Object first, Object second) {
                // Comparing second before first gives descending order; distance must still hold
                // the values from the last collect.
                return Double.compare(distance[((Vertex) second).index], distance[((Vertex) first).index]);
            }
        });
        vertices = new ArrayList();
        for (int i = 0; i < vs.length; i++) {
            vertices.add(vs[i]);
        }
        return vertices;
    }
    
    static boolean[] visited;
    static PulledCurve create_pulled_curve_by_propagation(Vertex v, boolean[] edge_consumed)
    {
        PulledCurve curve = new PulledCurve();
        
        curve.vertices.add(v);
        // The start vertex opens the curve and is always one of its fixed vertices.
        curve.fixed_vertices.add(v);

        Seam seam = null;
        // Looks for a seam edge at v that is unconsumed and leads to an in-scope vertex; if
        // several qualify, the last one's seam is used and the rest stay for later calls.
        for (int i = 0; i < v.edges.size(); i++) {
            Edge edge = (Edge) v.edges.get(i);
            if (!edge.on_seam())
                continue;
            if (edge_consumed[edge.index])
                continue;
            if (!visited[edge.get_the_other_vertex(v).index])
                continue;
            seam = edge.seam;
        }
        if (seam == null)
            return null;

        // Both directions of the seam from the start vertex can join one curve, so curve.vertices
        // is not in path order, and the triplets below are found by adjacency instead.
        propagate(curve, null, v, seam, edge_consumed);
        // Only edges with a curve neighbour at both ends get an edge triplet, so end edges get
        // none.
        for (int i = 0; i < curve.edges.size(); i++) {
            Edge edge = (Edge) curve.edges.get(i);
            Edge prev_edge = get_adjacent_seam_edge(edge.start, edge, curve.edges);
            Edge next_edge = get_adjacent_seam_edge(edge.end, edge, curve.edges);
            if (prev_edge != null && next_edge != null) {
                Edge[] edge_triplet = {prev_edge, edge, next_edge};
                curve.edge_triplets.add(edge_triplet);
            }
        }
        // Each interior vertex, which has two curve edges, gets a triplet of previous, itself and
        // next; end vertices get none.
        for (int i=0; i<curve.vertices.size(); i++) {
            Vertex vertex = (Vertex) curve.vertices.get(i);
            Vertex[] adjacent_vertices = get_adjacent_seam_vertices(vertex, curve);
            if (adjacent_vertices != null) {
                Vertex[] vertex_triplet = {adjacent_vertices[0], vertex, adjacent_vertices[1]};
                curve.vertex_triplets.add(vertex_triplet);
            }
        }
        return curve;
    }
    
    static Vertex[] get_adjacent_seam_vertices(Vertex v, PulledCurve curve)
    {
        // Returns the far ends of the first two incident curve edges, or null when v has fewer
        // than two.
        Vertex[] adacent_vertices = new Vertex[2];
        int count = 0;
        for (int i = 0; i < v.edges.size(); i++) {
            Edge edge = (Edge) v.edges.get(i);
            if (curve.edges.contains(edge)) {
                adacent_vertices[count++] = edge.get_the_other_vertex(v);
                if (count == 2)
                    return adacent_vertices;
            }
        }
        return null;
    }
    /**
     * Depth-first walk along one seam through unconsumed edges to in-scope vertices, consuming
     * each edge taken. A vertex with no edge to continue is a terminal: it is fixed, and one more
     * seam edge past it is added as a fixed edge whose far vertex is fixed too, anchoring the
     * curve outside the scope.
     */
    static void propagate(PulledCurve curve, Edge prev_edge, Vertex v, Seam seam, boolean[] edge_consumed)
    {
        boolean is_terminal = true;
        for (int i = 0; i < v.edges.size(); i++) {
            Edge edge = (Edge) v.edges.get(i);
            if (edge == prev_edge)
                continue;
            if (edge.seam != seam)
                continue;
            if (edge_consumed[edge.index])
                continue;
            Vertex next_v = edge.get_the_other_vertex(v);
            if (!visited[next_v.index])
                continue;
            
            curve.edges.add(edge);
            edge_consumed[edge.index] = true;
            
            // Reaching a vertex already in the curve means the seam closed into a loop, so this
            // walk stops without a terminal.
            if (curve.vertices.contains(next_v))
                return; // reached to the end
            else
                curve.vertices.add(next_v);
            
            propagate(curve, edge, next_v, seam, edge_consumed);
            is_terminal = false;
        }
        if (is_terminal) {
            curve.fixed_vertices.add(v);
            
            // Without an incoming edge there is no direction to extend past the terminal.
            if (prev_edge == null)
                return;
                
            Edge next_edge = get_next_edge(v, prev_edge, seam);
            if (next_edge == null)
                return;
            
            // The anchor edge may already belong to another curve; it is then left out of edges
            // but still recorded as fixed.
            if (!edge_consumed[next_edge.index]) {
                curve.edges.add(next_edge);
                edge_consumed[next_edge.index] = true;
            }
            if (!curve.fixed_edges.contains(next_edge))
                curve.fixed_edges.add(next_edge);
                
            Vertex next_v = next_edge.get_the_other_vertex(v);
            if (!curve.vertices.contains(next_v))
                curve.vertices.add(next_v);
            if (!curve.fixed_vertices.contains(next_v))
                curve.fixed_vertices.add(next_v);
        }
    }
    /**
     * Returns the first edge at v other than prev_edge on prev_edge's seam, checking neither scope
     * nor consumption, or null where the seam ends at v.
     */
    static Edge get_next_edge(Vertex v, Edge prev_edge, Seam seam)
    {
        for (int i=0; i<v.edges.size(); i++) {
            Edge edge = (Edge) v.edges.get(i);
            if (edge == prev_edge)
                continue;
            if (edge.seam != prev_edge.seam)
                continue;
            return edge;
        }
        return null;
    }
    
    /**
     * Returns an edge at v on the same seam as edge that is also in the given list, or null.
     */
    static Edge get_adjacent_seam_edge(Vertex v, Edge edge, ArrayList edges)
    {
        for (int i=0; i<v.edges.size(); i++) {
            Edge edge2 = (Edge) v.edges.get(i);
            if (edge2 == edge)
                continue;
            if (edge2.seam != edge.seam)
                continue;
            if (edges.contains(edge2))
                return edge2;
        }
        return null;
    }
    
    /**
     * Largest scaled pull length in the current pull; adjust_scope rebuilds only above it.
     */
    static double max_pull_length;
    /**
     * Factor from drag length to scope length along seams.
     */
    public static double SCOPE_SCALE = 1.5;
    static double original_curve_length;
}
