package ui;

import java.awt.Point;
import java.util.ArrayList;

import teddy.CameraInterface;
import teddy.Edge;
import teddy.Seam;
import teddy.Vertex;
import teddy.Vertex2D;

/** Follows a curve on a mesh toward the mouse. */
public class CurveTrace {
	/**
	 * The mesh vertices from start along the curve edges (those of seam, or any seam edge when it
	 * is null), each step to the neighbour nearest p on the screen, while the steps bring it
	 * nearer. The list holds start at least.
	 */
	public static ArrayList pick_vertices_along_the_path(Point p, Vertex start, Seam seam, CameraInterface camera) {
		ArrayList path = new ArrayList();
		path.add(start);
		Vertex v = start;
		double distance = Vertex2D.distance(camera.local_coords_to_screen_coords(v), p);
		while (true) {
			Vertex nearest = null;
			for (int i = 0; i < v.edges.size(); i++) {
				Edge edge = (Edge) v.edges.get(i);
				if (seam == null ? !edge.on_seam() : edge.seam != seam)
					continue;
				Vertex u = edge.get_the_other_vertex(v);
				double d = Vertex2D.distance(camera.local_coords_to_screen_coords(u), p);
				if (d < distance && !path.contains(u)) {
					distance = d;
					nearest = u;
				}
			}
			if (nearest == null)
				return path;
			path.add(nearest);
			v = nearest;
		}
	}
}
