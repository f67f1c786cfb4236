/*
 * Fills the hole left by a cut along a surface path. The removal step returns the boundary loop,
 * which is flattened onto a plane through its centroid, triangulated in 2D by DrariTro, and lifted
 * back into 3D as new vertices, edges and faces appended to the polyhedron. The loop stays in the
 * static boundary_vertices, so getSurfacePath_boundary must be called after cut and reads the loop
 * from the latest cut. Edges along the loop are marked sharp and share one Seam.
 */
package teddy;

import draritro.DrariTro;

import java.util.ArrayList;

public class LaplacianCut {

    static ArrayList boundary_vertices;

    public static void cut(Polyhedron h, SurfacePath path, Face dirty_face) {
        boundary_vertices = LaplacianRemesh.remesh_cut_remove_inside(h, path, dirty_face);

        //get center
        Vertex center = new Vertex();
        for (int i = 0; i < boundary_vertices.size(); i++) {
            Vertex v = (Vertex) boundary_vertices.get(i);
            center.add_self(v);
        }
        // The centroid is the plain mean of the loop vertices, used as the origin of the local
        // plane.
        center.multiple_self(1.0 / boundary_vertices.size());

        //get normal
        Vector3 normal = new Vector3();
        // Summing cross products of consecutive centroid-to-vertex vectors, wrapping at the end,
        // gives an area-weighted normal that tolerates a non-planar loop; taking vec1 x vec0 sets
        // its sign against the loop's winding.
        for (int i = 0; i < boundary_vertices.size(); i++) {
            Vertex v0 = (Vertex) boundary_vertices.get(i);
            Vertex v1 = (Vertex) boundary_vertices.get((i + 1) % boundary_vertices.size());

            Vector3 vec0 = new Vector3(center, v0);
            Vector3 vec1 = new Vector3(center, v1);
            Vector3 vec = Vector3.cross_product(vec1, vec0);
            normal.add_self(vec);
        }
        normal.normalize_self();

        //get local coordinate
        Vector3 x_vec = new Vector3(center, ((Vertex) boundary_vertices.get(0)));
        // x_vec points from the centroid to the first boundary vertex, taken into the fitted
        // plane, so that x_vec, y_vec and the normal are orthonormal.
        x_vec = Vector3.subtract(x_vec, Vector3.multiply(normal, Vector3.dot_product(x_vec, normal)));
        x_vec.normalize_self();
        Vector3 y_vec = Vector3.cross_product(normal, x_vec);

        //generate 2D boundary vertices
        ArrayList boundary_vertices_2d = new ArrayList();
        // Each 2D point is the centroid-relative vector projected onto x_vec and y_vec, so any
        // offset along the normal is dropped.
        for (int i = 0; i < boundary_vertices.size(); i++) {
            Vertex v = (Vertex) boundary_vertices.get(i);
            Vector3 vec = new Vector3(center, v);
            double u[] = {Vector3.dot_product(vec, x_vec), Vector3.dot_product(vec, y_vec)};
            boundary_vertices_2d.add(u);
        }

        //call grid mesh generation
        ArrayList mesh2D = DrariTro.create_mesh(boundary_vertices_2d);
        ArrayList vertices2D = (ArrayList) mesh2D.get(0);
        ArrayList edges2D = (ArrayList) mesh2D.get(1);
        ArrayList faces2D = (ArrayList) mesh2D.get(2);

        //generate 3D points and integrate in facets
        ArrayList vertices3D = new ArrayList();
        for (int i = 0; i < vertices2D.size(); i++) {
            //generate 3D vertex
            Vertex v = null;
            // The first vertices returned by DrariTro are taken to be the boundary input in order,
            // so they map back to the existing vertices; only interior points are created and
            // lifted back to 3D.
            if (i < boundary_vertices.size()) {
                v = (Vertex) boundary_vertices.get(i);
            } else {
                // Interior points start at the centroid and move along the plane axes, so they lie
                // flat in the fitted plane.
                double u[] = (double[]) vertices2D.get(i);
                v = new Vertex(center);
                v.add_self(Vector3.multiply(x_vec, u[0]));
                v.add_self(Vector3.multiply(y_vec, u[1]));

                h.append(v);
            }

            vertices3D.add(v);
        }

        ArrayList faces3D = new ArrayList();

        // get_edge reuses an existing edge between two vertices, so loop edges and edges shared by
        // two new triangles are not created twice.
        for (int i = 0; i < faces2D.size(); i++) {
            int[] f = (int[]) faces2D.get(i);
            Vertex v0 = (Vertex) vertices3D.get(f[0]);
            Vertex v1 = (Vertex) vertices3D.get(f[1]);
            Vertex v2 = (Vertex) vertices3D.get(f[2]);

            Face face = new Face(
                    get_edge(v0, v1, h),
                    get_edge(v1, v2, h),
                    get_edge(v2, v0, h)
            );
            h.append(face);
        }

        //set seam
        Seam seam = new Seam();
        // Each consecutive loop pair, wrapping from the last vertex to the first, gets its common
        // edge marked sharp and tagged with the same Seam.
        for (int i = 0; i < boundary_vertices.size(); i++) {
            Vertex v0 = (Vertex) boundary_vertices.get(i);
            Vertex v1 = (Vertex) boundary_vertices.get(
                    Util.mod(i + 1, boundary_vertices.size())
            );
            Edge edge = v0.get_common_edge(v1);
            edge.sharp = true;
            edge.seam = seam;
        }

        // patches is reset and set_parameters is called once the topology has changed.
        h.patches = null;
        h.set_parameters();
    }

    public static SurfacePath getSurfacePath_boundary() {
        SurfacePath path = new SurfacePath();
        for (int i = 0; i < boundary_vertices.size(); i++) {
            Vertex p = (Vertex) boundary_vertices.get(i);
            // Each boundary vertex is passed as both arguments; setting loop to true closes the
            // path.
            path.add(p, p);
        }
        path.loop = true;
        return path;
    }

    static Edge get_edge(Vertex v0, Vertex v1, Polyhedron h) {
        Edge edge = v0.get_common_edge(v1);
        if (edge == null) {
            edge = new Edge(v0, v1);
            h.append(edge);
        }
        return edge;
    }
}
