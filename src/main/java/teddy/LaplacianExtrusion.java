package teddy;

import java.util.ArrayList;
import java.util.Vector;

import ui.JaliceTeddy;

/**
 * Extrusion and tunnels: the region inside a loop drawn on the mesh is cut out and replaced by a
 * new part built of rings, which LaplacianRemesh.stitch joins one to the next.
 */
public class LaplacianExtrusion {
	/**
	 * Replaces the inside of the loop path by a part whose silhouette is the stroke, seen on the
	 * plane through the loop's centre that holds the loop's normal and faces the camera most.
	 * Each ring is the loop scaled to the silhouette's width at its height; the silhouette
	 * becomes a curve of fixed vertices. A stroke into the shape makes a hollow, the part built
	 * on the inner side; a stroke that gives no silhouette leaves the mesh as it was.
	 */
	public static void extrude(Polyhedron h, SurfacePath path, Vector stroke, CameraInterface camera) {
		// the loop's plane, taken from the path before the inside is removed
		Vector3 outward = new Vector3();
		for (int i = 0; i < path.size(); i++)
			if (path.onPolygon(i))
				outward.add_self(path.getPolygon(i).normal);
		Vertex c = center(path.vertices);
		Vector3 n = normal(path.vertices, c, outward);
		Vector3 view = camera.get_camera_lay(new Vertex2D(0, 0));
		Vector3 u = Vector3.cross_product(view, n);
		// When the view runs along n the cross product vanishes, so the x axis stands in for the
		// view to still give a u across n.
		if (u.length() < 1e-6)
			u = Vector3.cross_product(new Vector3(1, 0, 0), n);
		u.normalize_self();
		// u and n span the silhouette plane through c; m is that plane's normal.
		Vector3 m = Vector3.cross_product(n, u);

		// the stroke in the plane's coordinates: a along u, b along n
		ArrayList points = new ArrayList();
		for (int i = 0; i < stroke.size(); i++) {
			Vertex2D q = (Vertex2D) stroke.get(i);
			Vertex o = camera.screen_coords_to_local_coords(q);
			Vector3 lay = camera.get_camera_lay(q);
			// Intersects the ray o + t·lay with the plane (p - c)·m = 0, so t = (c - o)·m /
			// (lay·m). A ray nearly parallel to the plane is skipped.
			double d = lay.dot_product(m);
			if (Math.abs(d) < 1e-9)
				continue;
			Vertex p = Vertex.translate(o, Vector3.multiply(lay, new Vector3(o, c).dot_product(m) / d));
			Vector3 cp = new Vector3(c, p);
			points.add(new double[] { cp.dot_product(u), cp.dot_product(n) });
		}
		// The apex is the stroke point farthest from the loop's plane along n. On ties the
		// earliest point is kept.
		int apex = 0;
		for (int i = 0; i < points.size(); i++)
			if (Math.abs(((double[]) points.get(i))[1]) > Math.abs(((double[]) points.get(apex))[1]))
				apex = i;
		// This check runs before remesh_extrusion_remove_inside, so an unusable stroke returns
		// with the mesh untouched.
		if (points.size() < 2 || ((double[]) points.get(apex))[1] == 0)
			return;
		if (((double[]) points.get(apex))[1] < 0) {
			// into the shape: the part is built as an outward one with n turned inward
			n.multiple_self(-1);
			for (int i = 0; i < points.size(); i++)
				((double[]) points.get(i))[1] *= -1;
		}
		double height = ((double[]) points.get(apex))[1];
		ArrayList ring0 = LaplacianRemesh.remesh_extrusion_remove_inside(h, path);
		LaplacianRemesh.set_boudnary_seam(ring0);
		int k0 = ring0.size();
		double[][] local = new double[k0][];
		// min and max are the ring vertices with the smallest and largest u. They are the feet of
		// the silhouette, and the same indices in every ring trace its two sides.
		int min = 0, max = 0;
		for (int i = 0; i < k0; i++) {
			Vector3 cv = new Vector3(c, (Vertex) ring0.get(i));
			local[i] = new double[] { cv.dot_product(u), cv.dot_product(n), cv.dot_product(m) };
			if (local[i][0] < local[min][0])
				min = i;
			if (local[i][0] > local[max][0])
				max = i;
		}
		// the two sides of the silhouette, each from the loop up to the apex
		ArrayList first = new ArrayList(points.subList(0, apex + 1));
		ArrayList second = new ArrayList(points.subList(apex, points.size()));
		java.util.Collections.reverse(second);
		// The side that starts at the smaller a becomes first, so first pairs with local[min] and
		// second with local[max].
		if (((double[]) first.get(0))[0] > ((double[]) second.get(0))[0]) {
			ArrayList swap = first;
			first = second;
			second = swap;
		}
		first.add(0, new double[] { local[min][0], 0 });
		second.add(0, new double[] { local[max][0], 0 });
		// Centre and half width of the base along u: feet at a = -2 and a = 4 give a0 = 1 and w0 =
		// 3.
		double a0 = (local[min][0] + local[max][0]) / 2, w0 = (local[max][0] - local[min][0]) / 2;

		double spacing = CleanStroke3D.get_length(ring0) / k0;
		// One ring per spacing of height, less one for the tip: height 10 with spacing 2 gives 4
		// rings, at b = 2, 4, 6 and 8. At least one ring is always made.
		int levels = Math.max(1, (int) Math.round(height / spacing) - 1);
		ArrayList rim = ring0;
		ArrayList left = new ArrayList(), right = new ArrayList();
		left.add(ring0.get(min));
		right.add(ring0.get(max));
		for (int k = 1; k <= levels; k++) {
			double b = height * k / (levels + 1);
			double aL = side(first, b), aR = side(second, b);
			// Ratio of the silhouette's half width to the base's, floored at 5% so a ring never
			// collapses or flips where the sides meet. Sides at 0 and 3 with w0 = 3 give 0.5.
			double scale = Math.max((aR - aL) / 2, 0.05 * w0) / w0;
			ArrayList ring = new ArrayList();
			for (int i = 0; i < k0; i++) {
				// Each vertex keeps its scaled offset from the base centre around the silhouette's
				// centre at this height. Its n and m parts scale too, so the ring keeps the loop's
				// shape.
				double a = (aL + aR) / 2 + (local[i][0] - a0) * scale;
				Vertex v = Vertex.translate(c, Vector3.add(Vector3.add(Vector3.multiply(u, a), Vector3.multiply(n, b + local[i][1] * scale)),
						Vector3.multiply(m, local[i][2] * scale)));
				h.append(v);
				ring.add(v);
			}
			add_ring(ring, rim, h);
			left.add(ring.get(min));
			right.add(ring.get(max));
			rim = ring;
		}
		// the tip
		double[] top = (double[]) points.get(apex);
		Vertex tip = Vertex.translate(c, Vector3.add(Vector3.multiply(u, top[0]), Vector3.multiply(n, top[1])));
		h.append(tip);
		// Closes the top with a fan to the tip. The rim's edges come from add_ring, since at least
		// one ring always exists.
		for (int i = 0; i < rim.size(); i++) {
			Vertex a = (Vertex) rim.get(i), b = (Vertex) rim.get((i + 1) % rim.size());
			h.append(new Face(a.get_common_edge(b), LaplacianRemesh.get_edge(a, tip, h), LaplacianRemesh.get_edge(tip, b, h)));
		}
		// the silhouette: up one side, over the tip, down the other
		ArrayList silhouette = new ArrayList(left);
		silhouette.add(tip);
		java.util.Collections.reverse(right);
		silhouette.addAll(right);
		Seam seam = new Seam();
		for (int i = 0; i < silhouette.size(); i++) {
			Vertex v = (Vertex) silhouette.get(i);
			v.fixed = true;
			if (i > 0) {
				Edge edge = v.get_common_edge((Vertex) silhouette.get(i - 1));
				// Only an existing edge between neighbouring silhouette vertices takes the seam.
				if (edge != null)
					edge.seam = seam;
			}
		}
		h.patches = null;
		h.set_parameters();
	}

	/** Joins ring, whose vertices are new, to rim: the edges around ring, then the strip between. */
	static void add_ring(ArrayList ring, ArrayList rim, Polyhedron h) {
		for (int i = 0; i < ring.size(); i++)
			h.append(new Edge((Vertex) ring.get(i), (Vertex) ring.get((i + 1) % ring.size())));
		LaplacianRemesh.stitch(ring, rim, h);
	}

	/** Where a side of the silhouette, a list of {a, b} from b = 0 up, is at height b. */
	static double side(ArrayList points, double b) {
		for (int i = 0; i + 1 < points.size(); i++) {
			double[] p = (double[]) points.get(i), q = (double[]) points.get(i + 1);
			// p[1] != q[1] skips level segments and avoids dividing by zero. p = {0, 0} and q =
			// {2, 4} at b = 1 give 0.5. If no segment reaches b, the last point's a is used.
			if ((p[1] - b) * (q[1] - b) <= 0 && p[1] != q[1])
				return p[0] + (q[0] - p[0]) * (b - p[1]) / (q[1] - p[1]);
		}
		return ((double[]) points.get(points.size() - 1))[0];
	}

	static Vertex center(ArrayList ring) {
		Vertex c = new Vertex();
		for (int i = 0; i < ring.size(); i++)
			c.add_self((Vertex) ring.get(i));
		c.multiple_self(1.0 / ring.size());
		return c;
	}

	/** The loop's normal, pointing out of the surface. */
	static Vector3 normal(ArrayList ring, Vertex c) {
		Vector3 outward = new Vector3();
		for (int i = 0; i < ring.size(); i++)
			outward.add_self(((Vertex) ring.get(i)).normal);
		return normal(ring, c, outward);
	}

	/** The normal of the loop's plane on the side of outward. */
	static Vector3 normal(ArrayList ring, Vertex c, Vector3 outward) {
		Vector3 n = new Vector3();
		for (int i = 0; i < ring.size(); i++) {
			Vertex v0 = (Vertex) ring.get(i), v1 = (Vertex) ring.get((i + 1) % ring.size());
			n.add_self(Vector3.cross_product(new Vector3(c, v0), new Vector3(c, v1)));
		}
		if (n.dot_product(outward) < 0)
			n.multiple_self(-1);
		return n.normalize();
	}

	/**
	 * Opens both loops and joins them by a tube of rings that leaves each loop straight into the
	 * surface and bends between them, each ring the loops' shapes carried along and blended.
	 * With JaliceTeddy.CENTER_LOOP the tube's middle ring is the curve that stays; otherwise
	 * the two loops stay curves.
	 */
	public static void tunnel(Polyhedron h, SurfacePath pathA, SurfacePath pathB, CameraInterface camera) {
		ArrayList ringA = LaplacianRemesh.remesh_extrusion_remove_inside(h, pathA);
		ArrayList ringB = LaplacianRemesh.reverse(LaplacianRemesh.remesh_extrusion_remove_inside(h, pathB));
		Vertex cA = center(ringA), cB = center(ringB);
		// the tube's direction where it leaves A and where it reaches B
		Vector3 tA = normal(ringA, cA).multiple(-1), tB = normal(ringB, cB);
		// tA points into the surface at A and tB out of it at B, so the curve leaves A inward and
		// reaches B from inside.
		double d = Vertex.distance(cA, cB) / 2;
		// Control points of a cubic Bézier with handles half the centre distance long: centres 4
		// apart give handles of length 2.
		Vertex[] curve = { cA, Vertex.translate(cA, Vector3.multiply(tA, d)), Vertex.translate(cB, Vector3.multiply(tB, -d)), cB };
		int n = Math.max(ringA.size(), ringB.size());
		// Both rings are resampled to the larger count so their points pair one to one.
		Vertex[] a = resample(ringA, n), b = resample(ringB, n);
		Vector3[] offsetA = new Vector3[n], offsetB = new Vector3[n];
		for (int i = 0; i < n; i++) {
			// A's offsets are turned into B's frame so the two can be compared when choosing the
			// shift.
			offsetA[i] = rotate(new Vector3(cA, a[i]), tA, tB);
			offsetB[i] = new Vector3(cB, b[i]);
		}
		// turn b so that its points lie across from a's
		int shift = 0;
		double best = Double.MAX_VALUE;
		// Tries every shift at n distance sums each; on ties the smallest shift wins.
		for (int s = 0; s < n; s++) {
			double sum = 0;
			for (int i = 0; i < n; i++)
				sum += Vector3.subtract(offsetA[i], offsetB[(i + s) % n]).length();
			if (sum < best) {
				best = sum;
				shift = s;
			}
		}
		double spacing = CleanStroke3D.get_length(ringA) / ringA.size();
		// The ring count comes from the straight distance between the centres, not from the
		// curve's length.
		int levels = Math.max(1, (int) Math.round(2 * d / spacing) - 1);
		ArrayList rim = ringA, middle = null;
		for (int k = 1; k <= levels; k++) {
			double t = (double) k / (levels + 1);
			// The cubic's derivative up to a factor of 3, which normalizing removes.
			Vector3 tangent = Vector3.add(Vector3.add(Vector3.multiply(new Vector3(curve[0], curve[1]), (1 - t) * (1 - t)),
					Vector3.multiply(new Vector3(curve[1], curve[2]), 2 * t * (1 - t))), Vector3.multiply(new Vector3(curve[2], curve[3]), t * t));
			tangent.normalize_self();
			Vertex c = new Vertex();
			// Cubic Bernstein weights, summing to 1; at t = 0.5 they are 1/8, 3/8, 3/8 and 1/8.
			double[] bernstein = { (1 - t) * (1 - t) * (1 - t), 3 * t * (1 - t) * (1 - t), 3 * t * t * (1 - t), t * t * t };
			for (int j = 0; j < 4; j++)
				c.add_self(Vector3.multiply(curve[j], bernstein[j]));
			ArrayList ring = new ArrayList();
			for (int i = 0; i < n; i++) {
				// Blends A's shape and B's shifted shape, each turned to the local tangent, with
				// weights 1 - t and t.
				Vector3 offset = Vector3.add(Vector3.multiply(rotate(new Vector3(cA, a[i]), tA, tangent), 1 - t),
						Vector3.multiply(rotate(offsetB[(i + shift) % n], tB, tangent), t));
				Vertex v = Vertex.translate(c, offset);
				h.append(v);
				ring.add(v);
			}
			add_ring(ring, rim, h);
			// (levels + 1) / 2 lies between 1 and levels, so middle is always set.
			if (k == (levels + 1) / 2)
				middle = ring;
			rim = ring;
		}
		LaplacianRemesh.stitch(ringB, rim, h);
		if (JaliceTeddy.CENTER_LOOP) {
			for (int i = 0; i < ringA.size(); i++)
				((Vertex) ringA.get(i)).fixed = false;
			for (int i = 0; i < ringB.size(); i++)
				((Vertex) ringB.get(i)).fixed = false;
			for (int i = 0; i < middle.size(); i++)
				((Vertex) middle.get(i)).fixed = true;
			LaplacianRemesh.set_boudnary_seam(middle);
		} else {
			LaplacianRemesh.set_boudnary_seam(ringA);
			LaplacianRemesh.set_boudnary_seam(ringB);
		}
		h.patches = null;
		h.set_parameters();
	}

	/** v turned by the smallest rotation that takes the unit vector from to the unit vector to. */
	static Vector3 rotate(Vector3 v, Vector3 from, Vector3 to) {
		Vector3 axis = Vector3.cross_product(from, to);
		// from and to are unit vectors, so the cross product's length and the dot product are the
		// angle's sine and cosine. The return is Rodrigues' rotation.
		double sin = axis.length(), cos = from.dot_product(to);
		// For opposite vectors an axis across from is picked, avoiding the x axis when from lies
		// nearly along it. With sin 0 and cos -1 the formula gives a half turn.
		if (sin < 1e-9) {
			if (cos > 0)
				return new Vector3(v);
			// half a turn, about any axis across from
			axis = Vector3.cross_product(from, Math.abs(from.x) < 0.9 ? new Vector3(1, 0, 0) : new Vector3(0, 1, 0));
			sin = 0;
		}
		axis.normalize_self();
		return Vector3.add(Vector3.add(Vector3.multiply(v, cos), Vector3.multiply(Vector3.cross_product(axis, v), sin)),
				Vector3.multiply(axis, axis.dot_product(v) * (1 - cos)));
	}

	/** n points spaced evenly along the closed ring, from its first vertex on. */
	static Vertex[] resample(ArrayList ring, int n) {
		ArrayList closed = new ArrayList(ring);
		closed.add(ring.get(0));
		double length = CleanStroke3D.get_length(closed);
		Vertex[] samples = new Vertex[n];
		int j = 0;
		double walked = 0;
		for (int i = 0; i < n; i++) {
			double target = length * i / n;
			// j + 2 < size keeps q on the last segment, and the fraction is clamped to 1 against
			// rounding. A perimeter of 12 with n = 4 samples at lengths 0, 3, 6 and 9.
			while (j + 2 < closed.size() && walked + Vertex.distance((Vertex) closed.get(j), (Vertex) closed.get(j + 1)) < target) {
				walked += Vertex.distance((Vertex) closed.get(j), (Vertex) closed.get(j + 1));
				j++;
			}
			Vertex p = (Vertex) closed.get(j), q = (Vertex) closed.get(j + 1);
			double l = Vertex.distance(p, q);
			samples[i] = Vertex.interporate(p, q, l == 0 ? 0 : Math.min(1, (target - walked) / l));
		}
		return samples;
	}
}
