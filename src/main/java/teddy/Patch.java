package teddy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A group of faces joined across edges that are not sharp. mesh holds copies of the group's
 * vertices, edges and faces, so that a vertex on a crease has a copy, and a normal, in each
 * patch it touches.
 */
public class Patch implements Serializable {
	public Polyhedron mesh = new Polyhedron();
	/** The mesh's vertex i is a copy of parent_vertices[i]. */
	Vertex[] parent_vertices;

	public static ArrayList init_patches(Polyhedron h) {
		ArrayList patches = new ArrayList();
		// Holds every face already placed, so each face belongs to exactly one patch.
		HashSet reached = new HashSet();
		for (int i = 0; i < h.faces.size(); i++) {
			Face first = h.faces(i);
			if (!reached.add(first))
				continue;
			ArrayList group = new ArrayList();
			group.add(first);
			// group grows while it is walked: a flood across non-sharp edges. It stops at sharp
			// edges and at sides with no second face.
			for (int k = 0; k < group.size(); k++) {
				Face face = (Face) group.get(k);
				for (int j = 0; j < face.n_edges; j++) {
					Edge edge = face.edges[j];
					Face other = edge.get_another_polygon(face);
					if (!edge.sharp && other != null && reached.add(other))
						group.add(other);
				}
			}
			patches.add(new Patch(group));
		}
		return patches;
	}

	Patch(ArrayList faces) {
		HashMap copies = new HashMap();
		ArrayList parents = new ArrayList();
		for (int i = 0; i < faces.size(); i++) {
			Face face = (Face) faces.get(i);
			face.patch = this;
			// Faces are taken as triangles. Only three edges are copied.
			Edge[] edges = new Edge[3];
			for (int j = 0; j < 3; j++) {
				Edge edge = face.edges[j];
				// One map holds copies of both edges and vertices.
				Edge copy = (Edge) copies.get(edge);
				if (copy == null) {
					copy = new Edge(copy_of(edge.start, copies, parents), copy_of(edge.end, copies, parents));
					copy.sharp = edge.sharp;
					copy.seam = edge.seam;
					copies.put(edge, copy);
					mesh.append(copy);
				}
				edges[j] = copy;
			}
			mesh.append(new Face(edges[0], edges[1], edges[2], this));
		}
		// parents.add and mesh.append happen together in copy_of, so parent i matches mesh vertex
		// i.
		parent_vertices = (Vertex[]) parents.toArray(new Vertex[0]);
		mesh.set_parameters();
	}

	private Vertex copy_of(Vertex v, HashMap copies, ArrayList parents) {
		Vertex copy = (Vertex) copies.get(v);
		if (copy == null) {
			copy = new Vertex(v);
			copy.fixed = v.fixed;
			copy.prescribed_normal = v.prescribed_normal;
			copy.curvature = v.curvature;
			copies.put(v, copy);
			parents.add(v);
			mesh.append(copy);
		}
		return copy;
	}

	public void update_patch_vertex_positions() {
		for (int i = 0; i < parent_vertices.length; i++) {
			mesh.vertices(i).warp(parent_vertices[i]);
			// fixed is copied from the parent on every update, not only at construction.
			mesh.vertices(i).fixed = parent_vertices[i].fixed;
		}
	}

	public void update_parent_vertex_positions() {
		for (int i = 0; i < parent_vertices.length; i++)
			parent_vertices[i].warp(mesh.vertices(i));
	}
}
