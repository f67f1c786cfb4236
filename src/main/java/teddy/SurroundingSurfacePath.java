package teddy;

/**
 * The mesh vertices nearest a path, in its order: for each of its points, the nearest corner
 * of the face, edge or vertex it lies on, each vertex once.
 */
public class SurroundingSurfacePath extends SurfacePath {
	/**
	 * Every point's element is the mesh vertex itself.
	 */
	public SurroundingSurfacePath(Polyhedron h, SurfacePath path) {
		this.h = h;
		loop = path.loop;
		for (int i = 0; i < path.size(); i++) {
			Vertex p = path.getVertex(i);
			Vertex[] corners;
			if (path.onPolygon(i))
				corners = new Vertex[] { path.getPolygon(i).get_vertex(0), path.getPolygon(i).get_vertex(1), path.getPolygon(i).get_vertex(2) };
			else if (path.onEdge(i))
				corners = new Vertex[] { path.getEdge(i).start, path.getEdge(i).end };
			else
				corners = new Vertex[] { path.getParentVertex(i) };
			// Nearest in space; on a tie the earlier corner stays.
			Vertex nearest = corners[0];
			for (int k = 1; k < corners.length; k++)
				if (Vertex.distance(p, corners[k]) < Vertex.distance(p, nearest))
					nearest = corners[k];
			// A vertex already on the path keeps its first place.
			if (!vertices.contains(nearest))
				add(nearest, nearest);
		}
	}
}
