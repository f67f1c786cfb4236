package teddy;

import java.util.ArrayList;
import java.util.HashSet;

/** The curves drawn on a mesh, as paths of its vertices along the seam edges. */
public class UpdateSeamNetwork {
	/**
	 * One path for each chain of seam edges; a chain ends where a vertex has other than two seam
	 * edges or the Seam changes. A closed chain is a loop and does not repeat its first vertex.
	 */
	public static ArrayList get_surface_pathes(Polyhedron h) {
		ArrayList paths = new ArrayList();
		HashSet visited = new HashSet();
		// open chains first, from their ends; what is left are loops
		for (int pass = 0; pass < 2; pass++)
			for (int i = 0; i < h.edges.size(); i++) {
				Edge edge = h.edges(i);
				if (!edge.on_seam() || visited.contains(edge))
					continue;
				// In pass 0 an edge with both ends inside its chain gives null and waits.
				Vertex start = pass == 1 || next(edge.start, edge) == null ? edge.start
						: next(edge.end, edge) == null ? edge.end : null;
				if (start != null)
					paths.add(trace(start, edge, visited));
			}
		return paths;
	}

	/** The seam edge that carries edge's curve on through v, or null where the curve ends. */
	static Edge next(Vertex v, Edge edge) {
		ArrayList seam_edges = new ArrayList();
		for (int i = 0; i < v.edges.size(); i++)
			if (((Edge) v.edges.get(i)).on_seam())
				seam_edges.add(v.edges.get(i));
		if (seam_edges.size() != 2)
			return null;
		Edge other = (Edge) seam_edges.get(seam_edges.get(0) == edge ? 1 : 0);
		// A change of Seam ends the curve even where a vertex has exactly two seam edges.
		return other.seam == edge.seam ? other : null;
	}

	static SurfacePath trace(Vertex start, Edge edge, HashSet visited) {
		SurfacePath path = new SurfacePath();
		Vertex v = start;
		// Stops when it meets a visited edge, so a closed chain goes round once.
		while (edge != null && visited.add(edge)) {
			path.add(v, v);
			v = edge.get_the_other_vertex(v);
			edge = next(v, edge);
		}
		// Back at the start, a loop does not add its first vertex again.
		if (v == start && edge != null)
			path.loop = true;
		else
			path.add(v, v);
		return path;
	}
}
