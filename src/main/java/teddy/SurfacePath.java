package teddy;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Vector;

/**
 * An ordered list of points on a mesh, each with the face, edge or mesh vertex it lies on. A
 * stroke drawn on the mesh becomes the walk from face to face across the edges it crosses; a
 * stroke that starts off the mesh becomes the closed loop where the surface it sweeps along the
 * view meets the mesh, back side included. Bound to a mesh and a camera, it also picks points.
 */
public class SurfacePath {
	/** Keeps a crossing away from the ends of its edge. */
	static final double EPSILON = 0.01;

	/**
	 * vertices and elements run in parallel: element i is the face, edge or mesh vertex that point
	 * i lies on.
	 */
	ArrayList vertices = new ArrayList();
	ArrayList elements = new ArrayList();
	/**
	 * When set, indices wrap; for example -1 means the last point.
	 */
	public boolean loop = false;
	Polyhedron h;
	CameraInterface camera;
	/** The mesh vertices on the screen, by index. */
	Vertex2D[] screen;

	public SurfacePath() {
	}

	public SurfacePath(Polyhedron h, CameraInterface camera) {
		this.h = h;
		this.camera = camera;
	}

	public SurfacePath(Polyhedron h, Vector stroke, CameraInterface camera, boolean loop) {
		this(h, camera);
		this.loop = loop;
		project();
		// a stroke on the mesh may begin just off it, where cleaning moved its first points
		int first = 0;
		// A stroke wholly off the mesh leaves first at stroke.size() and goes to cut().
		while (first < stroke.size() && front_face((Vertex2D) stroke.get(first)) == null)
			first++;
		// Walk when the stroke starts on the mesh, or starts just off it and still reaches it and
		// either is a loop or ends on it; otherwise it crosses the mesh.
		if (first == 0 || first < stroke.size() && (loop || front_face((Vertex2D) stroke.lastElement()) != null)) {
			Vector on = new Vector(stroke.subList(first, stroke.size()));
			walk(front_face((Vertex2D) on.get(0)), on);
		} else
			cut(stroke);
	}

	public int size() {
		return vertices.size();
	}

	public Vertex getVertex(int i) {
		return (Vertex) vertices.get(loop ? Util.mod(i, size()) : i);
	}

	Object element(int i) {
		return elements.get(loop ? Util.mod(i, size()) : i);
	}

	public boolean onEdge(int i) {
		return element(i) instanceof Edge;
	}

	public boolean onPolygon(int i) {
		return element(i) instanceof Face;
	}

	public boolean onVertex(int i) {
		return element(i) instanceof Vertex;
	}

	public Edge getEdge(int i) {
		return (Edge) element(i);
	}

	public Face getPolygon(int i) {
		return (Face) element(i);
	}

	public Vertex getParentVertex(int i) {
		return (Vertex) element(i);
	}

	/** Adds a point on element, a Face, an Edge or a mesh Vertex. */
	public void add(Vertex v, Object element) {
		vertices.add(v);
		elements.add(element);
	}

	public void remove_last_element() {
		vertices.remove(vertices.size() - 1);
		elements.remove(elements.size() - 1);
	}

	//-------------------------------------------------------------------------------------
	//  screen geometry
	//-------------------------------------------------------------------------------------

	void project() {
		// Indices come first, since screen(v) reads v.index.
		h.set_indices();
		screen = new Vertex2D[h.vertices.size()];
		for (int i = 0; i < screen.length; i++)
			screen[i] = camera.local_coords_to_screen_coords(h.vertices(i));
	}

	Vertex2D screen(Vertex v) {
		return screen[v.index];
	}

	/** The barycentric coordinates of q in face's picture, or null when q lies outside it. */
	double[] barycentric(Face face, Vector2 q) {
		double[] b = coordinates(face, q);
		// A point on the picture's border, with a zero coordinate, counts as inside.
		return b == null || b[0] < 0 || b[1] < 0 || b[2] < 0 ? null : b;
	}

	/** The barycentric coordinates of q in face's picture, inside or not; a flat picture gives its centre. */
	double[] barycentric_nearest(Face face, Vector2 q) {
		double[] b = coordinates(face, q);
		return b == null ? new double[] { 1 / 3.0, 1 / 3.0, 1 / 3.0 } : b;
	}

	/** The barycentric coordinates of q in face's picture, or null when the picture is flat. */
	double[] coordinates(Face face, Vector2 q) {
		Vector2 a = screen(face.get_vertex(0)), b = screen(face.get_vertex(1)), c = screen(face.get_vertex(2));
		// d is twice the picture's signed area; zero when the three corners lie on one line.
		double d = (b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y);
		if (d == 0)
			return null;
		// Cramer's rule; a = (0, 0), b = (1, 0), c = (0, 1) and q = (0.25, 0.5) give {0.25, 0.25,
		// 0.5}.
		double b1 = ((q.x - a.x) * (c.y - a.y) - (c.x - a.x) * (q.y - a.y)) / d;
		double b2 = ((b.x - a.x) * (q.y - a.y) - (q.x - a.x) * (b.y - a.y)) / d;
		return new double[] { 1 - b1 - b2, b1, b2 };
	}

	/** The point of face seen at q; with an orthographic camera the picture keeps the proportions. */
	static Vertex point(Face face, double[] b) {
		Vertex p = new Vertex();
		// The weighted sum of the corners; b should sum to 1 for the point to lie in the face.
		for (int k = 0; k < 3; k++)
			p.add_self(Vector3.multiply(face.get_vertex(k), b[k]));
		return p;
	}

	/** Where segment p0-p1 crosses segment q0-q1, as the parameters {s on p, t on q}, or null. */
	static double[] cross(Vector2 p0, Vector2 p1, Vector2 q0, Vector2 q1) {
		double dx = p1.x - p0.x, dy = p1.y - p0.y, ex = q1.x - q0.x, ey = q1.y - q0.y;
		double d = dx * ey - dy * ex;
		// Parallel segments, overlapping ones included, and zero-length ones count as not
		// crossing.
		if (d == 0)
			return null;
		double s = ((q0.x - p0.x) * ey - (q0.y - p0.y) * ex) / d;
		double t = ((q0.x - p0.x) * dy - (q0.y - p0.y) * dx) / d;
		// Ends are included, so a touch at an endpoint counts.
		if (s < 0 || s > 1 || t < 0 || t > 1)
			return null;
		return new double[] { s, t };
	}

	Face front_face(Vector2 q) {
		return pick_front_facing_polygon(new Vertex2D(q), camera, h, screen);
	}

	/** The nearest front-facing face under the screen point q, or null. */
	public static Face pick_front_facing_polygon(Vertex2D q, CameraInterface camera, Polyhedron h) {
		SurfacePath path = new SurfacePath(h, camera);
		path.project();
		return path.front_face(q);
	}

	static Face pick_front_facing_polygon(Vertex2D q, CameraInterface camera, Polyhedron h, Vertex2D[] screen) {
		SurfacePath path = new SurfacePath(h, camera);
		path.screen = screen;
		Vector3 lay = camera.get_camera_lay(q);
		Face nearest = null;
		double nearest_depth = Double.MAX_VALUE;
		for (int i = 0; i < h.faces.size(); i++) {
			Face face = h.faces(i);
			// Back faces are skipped, so a point seen only through them gives null.
			if (!camera.front_facing(face.get_vertex(0), face.normal))
				continue;
			double[] b = path.barycentric(face, q);
			if (b == null)
				continue;
			// The face whose point has the least dot product with the lay counts as nearest.
			double depth = Vector3.dot_product(point(face, b), lay);
			if (depth < nearest_depth) {
				nearest_depth = depth;
				nearest = face;
			}
		}
		return nearest;
	}

	//-------------------------------------------------------------------------------------
	//  a stroke on the mesh
	//-------------------------------------------------------------------------------------

	/** Walks the stroke from face to face, crossing the edges its picture crosses. */
	void walk(Face face, Vector stroke) {
		Vertex2D a = (Vertex2D) stroke.get(0);
		// The stroke's first point lies in face, so barycentric() does not give null here; clamp()
		// moves the point strictly inside.
		add(point(face, clamp(barycentric(face, a))), face);
		Edge entry = null;
		int n = stroke.size();
		// A loop takes one more segment, from the last point back to the first, and adds no point
		// at its end.
		for (int i = 1; i < (loop ? n + 1 : n) && face != null; i++) {
			Vertex2D b = (Vertex2D) stroke.get(i % n);
			// the crossings of segment a-b, each past the previous one along the segment
			double t = -1;
			// At most one crossing per face per segment, so a cycle of edges cannot run on
			// forever.
			for (int steps = 0; steps < h.faces.size(); steps++) {
				Edge exit = null;
				double[] best = null;
				for (int k = 0; k < 3; k++) {
					Edge edge = face.edges[k];
					if (edge == entry)
						continue;
					double[] c = cross(screen(edge.start), screen(edge.end), a, b);
					if (c != null && c[1] > t && (best == null || c[1] < best[1])) {
						best = c;
						exit = edge;
					}
				}
				// Stop where the segment ends inside this face, or at an open border with no face
				// beyond.
				if (exit == null || exit.get_another_polygon(face) == null)
					break;
				t = best[1];
				// Keeps the crossing in [EPSILON, 1 - EPSILON] along the edge: 0.001 becomes 0.01,
				// so it never lands on a mesh vertex.
				double s = Math.max(EPSILON, Math.min(1 - EPSILON, best[0]));
				add(Vertex.interporate(exit.start, exit.end, s), exit);
				face = exit.get_another_polygon(face);
				entry = exit;
			}
			if (i < n) {
				// If the crossings stopped early, b lies outside this face; the nearest
				// coordinates, clamped, still give a point inside it.
				add(point(face, clamp(barycentric_nearest(face, b))), face);
				// From a point inside the face, any of its edges can be the next exit.
				entry = null;
			}
			a = b;
		}
		remove_dips();
	}

	/**
	 * Where the path crosses an edge and at once crosses it back, it only dips into the face
	 * beyond: the two crossings and the points between them go. A loop then starts on a face.
	 */
	void remove_dips() {
		boolean removed = true;
		// Paths of two points or fewer are left alone.
		while (removed && size() > 2) {
			removed = false;
			int n = size();
			for (int i = 0; i < (loop ? n : n - 1) && !removed; i++) {
				if (!onEdge(i))
					continue;
				int j = i + 1;
				// For a loop j may pass the end; element() wraps it.
				while (j < i + n && (loop || j < n) && onPolygon(j))
					j++;
				// j == i + n means the scan went all the way round without meeting another
				// crossing.
				if (j == i + n || (!loop && j >= n) || getEdge(j) != getEdge(i))
					continue;
				// drop elements i..j, cyclically
				ArrayList gone = new ArrayList();
				for (int k = i; k <= j; k++)
					gone.add(new Integer(Util.mod(k, n)));
				// Removing from the highest index down keeps the lower ones valid, also when i..j
				// wraps past the end.
				java.util.Collections.sort(gone, java.util.Collections.reverseOrder());
				for (int k = 0; k < gone.size(); k++) {
					int index = ((Integer) gone.get(k)).intValue();
					vertices.remove(index);
					elements.remove(index);
				}
				// Indices have shifted, so the scan starts over.
				removed = true;
			}
		}
		if (loop)
			start_on_polygon();
	}

	/** Turns a loop to start on a face, putting a point in one where it has none. */
	void start_on_polygon() {
		if (size() < 2)
			return;
		if (!has_polygon()) {
			// the middle of the first two crossings, in their face
			Edge e0 = getEdge(0), e1 = getEdge(1);
			vertices.add(1, Vertex.mid_point(getVertex(0), getVertex(1)));
			elements.add(1, e0.left_polygon != null && e0.left_polygon.contains(e1) ? e0.left_polygon : e0.right_polygon);
		}
		// Ends because a face point now exists somewhere in the loop.
		while (!onPolygon(0)) {
			vertices.add(vertices.remove(0));
			elements.add(elements.remove(0));
		}
	}

	/** Moves barycentric coordinates a little inside the face. */
	static double[] clamp(double[] b) {
		// Each coordinate is raised to EPSILON and all are scaled to sum 1: {-0.2, 0.6, 0.6}
		// becomes about {0.008, 0.496, 0.496}. Changes b itself.
		double total = 0;
		for (int k = 0; k < 3; k++) {
			b[k] = Math.max(EPSILON, b[k]);
			total += b[k];
		}
		for (int k = 0; k < 3; k++)
			b[k] /= total;
		return b;
	}

	//-------------------------------------------------------------------------------------
	//  a stroke across the mesh
	//-------------------------------------------------------------------------------------

	/**
	 * The loop where the surface swept by the stroke along the view meets the mesh: every edge
	 * whose picture the stroke crosses, chained through the faces between them, and the stroke's
	 * own points where they lie on a front face.
	 */
	void cut(Vector stroke) {
		loop = true;
		// crossing of each crossed edge: {s along the edge, position along the stroke}
		java.util.HashMap crossings = new java.util.HashMap();
		// Each edge keeps only its first crossing along the stroke.
		for (int i = 0; i < h.edges.size(); i++) {
			Edge edge = h.edges(i);
			for (int j = 0; j + 1 < stroke.size(); j++) {
				double[] c = cross(screen(edge.start), screen(edge.end), (Vector2) stroke.get(j), (Vector2) stroke.get(j + 1));
				if (c != null) {
					// Position is segment index plus fraction: halfway along segment 3 is 3.5.
					crossings.put(edge, new double[] { c[0], j + c[1] });
					break;
				}
			}
		}
		if (crossings.isEmpty())
			return;
		// The loop starts at whichever edge the map yields first; remove_dips() then turns it to
		// start on a face.
		Edge first = (Edge) crossings.keySet().iterator().next();
		Edge edge = first;
		Face face = first.left_polygon;
		do {
			double[] c = (double[]) crossings.get(edge);
			add(Vertex.interporate(edge.start, edge.end, Math.max(EPSILON, Math.min(1 - EPSILON, c[0]))), edge);
			// An open border ends the path at this crossing.
			if (face == null)
				return;
			Edge next = null;
			for (int k = 0; k < 3; k++)
				if (face.edges[k] != edge && crossings.containsKey(face.edges[k]))
					next = face.edges[k];
			if (next == null)
				return;
			add_stroke_points(face, stroke, c[1], ((double[]) crossings.get(next))[1]);
			edge = next;
			face = next.get_another_polygon(face);
		} while (edge != first && size() < 4 * h.edges.size());
		remove_dips();
	}

	boolean has_polygon() {
		for (int i = 0; i < size(); i++)
			if (onPolygon(i))
				return true;
		return false;
	}

	/** The stroke's points between positions from and to along it that lie on face, when it faces the camera. */
	void add_stroke_points(Face face, Vector stroke, double from, double to) {
		// A back face gets only its crossings, no stroke points.
		if (!camera.front_facing(face.get_vertex(0), face.normal))
			return;
		ArrayList points = new ArrayList();
		// Stroke points strictly between the two positions: 2.3 to 5.7 gives points 3, 4 and 5,
		// and 5.7 to 2.3 gives them as 5, 4, 3.
		for (int j = (int) Math.floor(Math.min(from, to)) + 1; j < Math.max(from, to); j++)
			points.add(stroke.get(j));
		if (from > to)
			java.util.Collections.reverse(points);
		for (int j = 0; j < points.size(); j++) {
			double[] b = barycentric(face, (Vector2) points.get(j));
			if (b != null)
				add(point(face, clamp(b)), face);
		}
	}

	//-------------------------------------------------------------------------------------
	//  picking
	//-------------------------------------------------------------------------------------

	/** The point of the mesh seen at p and its face, or null. */
	public Object[] pick(Point p) {
		// Projects once; later moves of the mesh or camera are not seen.
		if (screen == null)
			project();
		Vertex2D q = new Vertex2D(p);
		Face face = front_face(q);
		if (face == null)
			return null;
		// front_face() found face through barycentric(), so the coordinates are not null.
		return new Object[] { point(face, barycentric(face, q)), face };
	}

	/** As pick(p): the previous point and face do not change what is seen at p. */
	public Object[] pick(Point p, Point prev_p, Face prev_face) {
		return pick(p);
	}

	public Vertex pick_nearest_vertex(Point p) {
		Object[] hit = pick(p);
		if (hit == null)
			return null;
		Face face = (Face) hit[1];
		Vertex nearest = face.get_vertex(0);
		// Nearest on the screen, not in space.
		for (int k = 1; k < 3; k++)
			if (Vertex2D.distance(screen(face.get_vertex(k)), p) < Vertex2D.distance(screen(nearest), p))
				nearest = face.get_vertex(k);
		return nearest;
	}

	/** The vertices of the face seen at p. */
	public Vector pick_nearby_vertices(Point p) {
		Vector result = new Vector();
		Object[] hit = pick(p);
		if (hit != null)
			result.addAll(((Face) hit[1]).get_vertices());
		return result;
	}

	/** The corners of the face seen at p. */
	public Vertex[] pick_quadratic_patch(Point p) {
		Object[] hit = pick(p);
		if (hit == null)
			return new Vertex[0];
		Face face = (Face) hit[1];
		return new Vertex[] { face.get_vertex(0), face.get_vertex(1), face.get_vertex(2) };
	}
}
