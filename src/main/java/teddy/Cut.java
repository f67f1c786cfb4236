package teddy;

import java.util.HashSet;

/**
 * Cuts a mesh along a closed path: the side that LaplacianRemesh takes for the inside goes,
 * and the hole is capped as LaplacianCut caps it.
 */
public class Cut {
	/** The rim of the cap, or null when no face of the inside lies off the path. */
	public static SurfacePath cut(Polyhedron h, SurfacePath path, boolean smooth) {
		h.set_indices();
		HashSet crossed = new HashSet();
		// The faces on both sides of every crossed edge are barred as seeds.
		for (int i = 0; i < path.size(); i++)
			if (path.onEdge(i)) {
				crossed.add(path.getEdge(i).left_polygon);
				crossed.add(path.getEdge(i).right_polygon);
			}
		// a face of an inside vertex that the path leaves alone, to flood the inside from
		Face face = null, seed = null;
		// face trails the path's last face point, and at an edge point it steps across that edge.
		for (int i = 0; i < path.size() && seed == null; i++) {
			if (path.onPolygon(i)) {
				face = path.getPolygon(i);
				continue;
			}
			Edge edge = path.getEdge(i);
			// Which end is taken depends on whether the face just left is the edge's left polygon.
			Vertex inside = edge.left_polygon == face ? edge.start : edge.end;
			for (int j = 0; j < inside.polygons().size() && seed == null; j++)
				if (!crossed.contains(inside.polygons().get(j)))
					seed = (Face) inside.polygons().get(j);
			face = edge.get_another_polygon(face);
		}
		// This happens when every face around the chosen vertices touches the path.
		if (seed == null)
			return null;
		LaplacianCut.cut(h, path, seed);
		// The rim is read back from LaplacianCut after it has cut.
		return LaplacianCut.getSurfacePath_boundary();
	}
}
