package teddy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/** Triangulates a face that a path has split, in the face's plane. */
public class Remesh2D {
	/**
	 * The triangles, as index triples into the mesh's vertices, that fill the regions into which
	 * the inner edges cut the outline; each region is a polygon of the outline's and the inner
	 * edges' vertices.
	 */
	public static ArrayList triangulate(Face base_face, ArrayList inner_edges, ArrayList boundary_edges) {
		// u runs along the first side and w = normal x u, so (u, w) span the face's plane and
		// turning from u to w is counter-clockwise seen from the side the normal points to.
		Vertex origin = base_face.get_vertex(0);
		Vector3 u = new Vector3(origin, base_face.get_vertex(1)).get_normalized();
		Vector3 w = Vector3.cross_product(base_face.normal, u);
		// Each vertex maps to the vertices it shares an edge with, each listed once.
		HashMap neighbours = new HashMap();
		ArrayList edges = new ArrayList(boundary_edges);
		edges.addAll(inner_edges);
		for (int i = 0; i < edges.size(); i++) {
			Edge e = (Edge) edges.get(i);
			link(neighbours, e.start, e.end);
			link(neighbours, e.end, e.start);
		}
		ArrayList triangles = new ArrayList();
		HashSet used = new HashSet();
		for (int i = 0; i < edges.size(); i++)
			for (int d = 0; d < 2; d++) {
				Edge e = (Edge) edges.get(i);
				// Every edge is walked both ways; used holds each directed edge once, so each
				// region is walked once.
				Vertex a = d == 0 ? e.start : e.end, b = d == 0 ? e.end : e.start;
				if (used.contains(Arrays.asList(a, b)))
					continue;
				// walk the region on the left of a-b: at each vertex, the sharpest turn to the left
				ArrayList region = new ArrayList();
				// The walk ends when a directed edge comes round again, that is when the region
				// closes.
				while (used.add(Arrays.asList(a, b))) {
					region.add(a);
					Vertex next = a;
					// Turns lie in (0, 2 pi], so any c other than a beats -1; when a is b's only
					// neighbour, next stays a and the walk turns back along the edge.
					double best = -1;
					ArrayList ns = (ArrayList) neighbours.get(b);
					for (int k = 0; k < ns.size(); k++) {
						Vertex c = (Vertex) ns.get(k);
						double turn = angle(b, a, c, u, w);
						if (c != a && turn > best) {
							best = turn;
							next = c;
						}
					}
					a = b;
					b = next;
				}
				// A region walked clockwise, such as the one round the outside of the outline, has
				// area <= 0 and gets no triangles.
				if (area(region, u, w) > 0)
					clip_ears(region, u, w, triangles);
			}
		return triangles;
	}

	static void link(HashMap neighbours, Vertex a, Vertex b) {
		ArrayList ns = (ArrayList) neighbours.get(a);
		if (ns == null)
			neighbours.put(a, ns = new ArrayList());
		if (!ns.contains(b))
			ns.add(b);
	}

	/** The angle from b-a to b-c, counter-clockwise in the plane, in (0, 2 pi]. */
	static double angle(Vertex b, Vertex a, Vertex c, Vector3 u, Vector3 w) {
		// Example: b-a along u and b-c along w give pi/2 - 0 = pi/2; the same direction gives 2
		// pi, not 0.
		Vector3 ba = new Vector3(b, a), bc = new Vector3(b, c);
		double angle = Math.atan2(bc.dot_product(w), bc.dot_product(u)) - Math.atan2(ba.dot_product(w), ba.dot_product(u));
		while (angle <= 0)
			angle += 2 * Math.PI;
		return angle;
	}

	/**
	 * The plane's cross product of a-o and b-o, positive when o, a, b turn counter-clockwise.
	 */
	static double cross(Vertex o, Vertex a, Vertex b, Vector3 u, Vector3 w) {
		Vector3 oa = new Vector3(o, a), ob = new Vector3(o, b);
		return oa.dot_product(u) * ob.dot_product(w) - oa.dot_product(w) * ob.dot_product(u);
	}

	static double area(ArrayList polygon, Vector3 u, Vector3 w) {
		double area = 0;
		// Shoelace sum over a fan from the first vertex; a unit square gives (1 + 1) / 2 = 1, and
		// fewer than three vertices give 0.
		for (int i = 1; i + 1 < polygon.size(); i++)
			area += cross((Vertex) polygon.get(0), (Vertex) polygon.get(i), (Vertex) polygon.get(i + 1), u, w);
		return area / 2;
	}

	/** Cuts a counter-clockwise polygon into triangles, one convex corner with no other vertex inside at a time. */
	static void clip_ears(ArrayList polygon, Vector3 u, Vector3 w, ArrayList triangles) {
		// Works on a copy, so the caller's list keeps its vertices.
		polygon = new ArrayList(polygon);
		// Bounds the passes at n squared; if no ear turns up, the loop stops and the polygon,
		// still larger than a triangle, adds nothing more.
		int guard = polygon.size() * polygon.size();
		for (int i = 0; polygon.size() > 3 && guard-- > 0; i++) {
			int n = polygon.size();
			Vertex a = (Vertex) polygon.get(Util.mod(i - 1, n)), b = (Vertex) polygon.get(Util.mod(i, n)), c = (Vertex) polygon.get(Util.mod(i + 1, n));
			// Reflex and straight corners are not ears.
			if (cross(a, b, c, u, w) <= 0)
				continue;
			boolean ear = true;
			for (int k = 0; k < n && ear; k++) {
				Vertex p = (Vertex) polygon.get(k);
				// A vertex on the triangle's border counts as inside and spoils the ear.
				if (p != a && p != b && p != c && cross(a, b, p, u, w) >= 0 && cross(b, c, p, u, w) >= 0 && cross(c, a, p, u, w) >= 0)
					ear = false;
			}
			if (!ear)
				continue;
			triangles.add(new int[] { a.index, b.index, c.index });
			// i keeps counting up, so the next check starts at the following corner.
			polygon.remove(Util.mod(i, n));
		}
		if (polygon.size() == 3)
			triangles.add(new int[] { ((Vertex) polygon.get(0)).index, ((Vertex) polygon.get(1)).index, ((Vertex) polygon.get(2)).index });
	}
}
