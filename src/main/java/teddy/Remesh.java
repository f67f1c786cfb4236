package teddy;

import java.util.Vector;

/** Edge collapses on the mesh h. */
public class Remesh {
	/**
	 * Set by each entry point. Every helper works on this mesh.
	 */
	public static Polyhedron h;

	/** Collapses edges much shorter than the mesh's mean edge, those with a free end. */
	public static void remesh(Polyhedron mesh) {
		h = mesh;
		double mean = 0;
		for (int i = 0; i < h.edges.size(); i++)
			mean += h.edges(i).length() / h.edges.size();
		// Collapses remove edges from this list during the loop, so the edge after a removed one
		// moves into its slot and is not visited in this pass.
		for (int i = 0; i < h.edges.size(); i++) {
			Edge e = h.edges(i);
			// With a mean of 1.0, only edges of length 0.4 or less collapse. Boundary edges are
			// never collapsed.
			if (e.length() > 0.4 * mean || e.left_polygon == null || e.right_polygon == null)
				continue;
			// The end that is not fixed moves. An edge with both ends fixed stays.
			if (!e.start.fixed)
				remove_a_short_edge(e, e.start, e.end, new Vector());
			else if (!e.end.fixed)
				remove_a_short_edge(e, e.end, e.start, new Vector());
		}
		h.patches = null;
		h.set_parameters();
	}

	/** Merges v into the other end of e. */
	public static void remove_vertex(Vertex v, Edge e, Polyhedron mesh) {
		h = mesh;
		remove_a_short_edge(e, v, e.get_the_other_vertex(v), new Vector());
	}

	/**
	 * Collapses edge e by merging v0 into v1: the faces on e go, each one's side at v0 merges
	 * into its side at v1 (keeping a seam or a crease of either), and v0's other edges move to
	 * v1. The edges that change go into affected.
	 */
	public static void remove_a_short_edge(Edge e, Vertex v0, Vertex v1, Vector affected) {
		if (e == null)
			return;
		Face[] faces = { e.left_polygon, e.right_polygon };
		for (int k = 0; k < 2; k++) {
			Face f = faces[k];
			if (f == null)
				continue;
			Edge gone = null, kept = null;
			// gone is the face's side at v0, kept is its side at v1.
			for (int j = 0; j < 3; j++) {
				if (f.edges[j] == e)
					continue;
				if (f.edges[j].contain(v0))
					gone = f.edges[j];
				else
					kept = f.edges[j];
			}
			h.faces.remove(f);
			// The face across gone now borders kept instead.
			Face other = gone.get_another_polygon(f);
			if (kept.left_polygon == f)
				kept.left_polygon = other;
			else
				kept.right_polygon = other;
			if (other != null)
				for (int j = 0; j < other.n_edges; j++)
					if (other.edges[j] == gone)
						other.edges[j] = kept;
			if (kept.seam == null)
				kept.seam = gone.seam;
			kept.sharp |= gone.sharp;
			detach(gone);
			affected.add(kept);
		}
		detach(e);
		// The edge e is detached before this loop, so it is not moved to v1.
		for (int i = 0; i < v0.edges.size(); i++) {
			Edge edge = (Edge) v0.edges.get(i);
			if (edge.start == v0)
				edge.start = v1;
			else
				edge.end = v1;
			v1.edges.add(edge);
			affected.add(edge);
		}
		v0.edges.clear();
		h.vertices.remove(v0);
		// The vertex list has shrunk, so the indices are set again.
		h.set_indices();
		// Faces around v1 refresh their corners after the merge.
		for (int i = 0; i < v1.edges.size(); i++) {
			Edge edge = (Edge) v1.edges.get(i);
			if (edge.left_polygon != null)
				edge.left_polygon.init_vertices();
			if (edge.right_polygon != null)
				edge.right_polygon.init_vertices();
		}
	}

	static void detach(Edge e) {
		h.edges.remove(e);
		e.start.edges.remove(e);
		e.end.edges.remove(e);
	}
}
