package teddy;

import draritro.DrariTro;

import java.util.ArrayList;
import java.util.Vector;

import taucs.Taucs;

/**
 * Inflates a closed stroke in the z = 0 plane into a rounded closed mesh: the region inside the
 * stroke is triangulated, given a height z = sqrt(4h) where h solves the Poisson equation with
 * h = 0 on the stroke (a disc becomes a sphere), and copied to both sides. The stroke is the
 * silhouette: one seam loop of fixed vertices.
 */
public class Inflation {
	/** The stroke, reversed when the sum of (y0+y1)(x1-x0) around it is negative. */
	public static Vector counter_clockwise(Vector stroke) {
		// This is twice the trapezoid sum between the stroke and the x axis, and only its sign is
		// used. An empty stroke throws at lastElement.
		double total_area = 0;
		Vector2 prev = (Vector2) stroke.lastElement();
		for (int i = 0; i < stroke.size(); i++) {
			Vector2 next = (Vector2) stroke.get(i);
			total_area += (prev.y + next.y) * (next.x - prev.x);
			prev = next;
		}
		if (total_area >= 0)
			return stroke;
		// A copy is reversed, so the caller's vector is left as it was.
		Vector reversed = new Vector(stroke);
		java.util.Collections.reverse(reversed);
		return reversed;
	}

	public static Polyhedron generate(Vector stroke) {
		return generate(stroke, 1, Double.MAX_VALUE);
	}

	/** The heights are scaled by thickness and held below max_height. */
	static Polyhedron generate(Vector stroke, double thickness, double max_height) {
		stroke = counter_clockwise(stroke);
		// the stroke's points and the midpoints between them: the triangles are as fine as the
		// stroke's steps
		ArrayList points = new ArrayList();
		for (int i = 0; i < stroke.size(); i++) {
			// The modulo pairs the last point with the first. For example, 5 stroke points give n
			// = 10.
			Vector2 p = (Vector2) stroke.get(i), q = (Vector2) stroke.get((i + 1) % stroke.size());
			points.add(new double[] { p.x, p.y });
			points.add(new double[] { (p.x + q.x) / 2, (p.y + q.y) / 2 });
		}
		// Vertices below n are taken to be these points in this order. They form the seam and get
		// h = 0.
		int n = points.size();
		ArrayList mesh = DrariTro.create_mesh(points);
		ArrayList vertices2D = (ArrayList) mesh.get(0);
		ArrayList edges2D = (ArrayList) mesh.get(1);
		ArrayList faces2D = (ArrayList) mesh.get(2);
		// This appends vertices, so m is read after it. edges2D is not updated, so s below uses
		// the edges from before the split.
		split_chords(n, vertices2D, faces2D);
		int m = vertices2D.size();

		// The umbrella Laplacian of a mesh of spacing s is about s^2/4 times the continuous one.
		double s = 0;
		for (int i = 0; i < edges2D.size(); i++) {
			int[] e = (int[]) edges2D.get(i);
			double[] a = (double[]) vertices2D.get(e[0]), b = (double[]) vertices2D.get(e[1]);
			s += Math.hypot(a[0] - b[0], a[1] - b[1]) / edges2D.size();
		}
		ArrayList[] neighbours = new ArrayList[m];
		for (int i = 0; i < m; i++)
			neighbours[i] = new ArrayList();
		for (int i = 0; i < faces2D.size(); i++) {
			int[] f = (int[]) faces2D.get(i);
			for (int k = 0; k < 3; k++)
				if (!neighbours[f[k]].contains(new Integer(f[(k + 1) % 3]))) {
					neighbours[f[k]].add(new Integer(f[(k + 1) % 3]));
					neighbours[f[(k + 1) % 3]].add(new Integer(f[k]));
				}
		}
		int A = Taucs.CreateMatrix(m, m);
		double[] b = new double[m];
		for (int i = 0; i < m; i++) {
			Taucs.SetMatrixEntry(A, i, i, 1);
			// Stroke rows keep only the diagonal 1 with b = 0, so h is 0 there.
			if (i < n)
				continue;
			// In an interior row, h minus the mean of its neighbours equals s^2/4. With s = 2 the
			// right side is 1.
			for (int k = 0; k < neighbours[i].size(); k++)
				Taucs.SetMatrixEntry(A, i, ((Integer) neighbours[i].get(k)).intValue(), -1.0 / neighbours[i].size());
			b[i] = s * s / 4;
		}
		Taucs.FactorATA(A);
		double[] h = new double[m];
		Taucs.SolveATA(A, b, h);
		Taucs.ReleaseMatrix(A);

		// vertices: the stroke, then the interior on the +z side, then on the -z side
		Vector vertices = new Vector(), indices = new Vector(), seams = new Vector();
		for (int side = 0; side < 2; side++)
			for (int i = side == 0 ? 0 : n; i < m; i++) {
				double[] p = (double[]) vertices2D.get(i);
				// Negative h is clamped before the root. For example, h = 0.25 with thickness 1
				// gives z = 1.
				double z = i < n ? 0 : Math.min(thickness * Math.sqrt(4 * Math.max(h[i], 0)), max_height);
				vertices.add(new double[] { p[0], p[1], side == 0 ? z : -z });
			}
		for (int i = 0; i < faces2D.size(); i++) {
			int[] f = (int[]) faces2D.get(i);
			int[] back = new int[3], front = new int[3];
			for (int k = 0; k < 3; k++) {
				back[k] = f[k];
				// Both sides share the stroke vertices. Interior index i maps to its -z copy i + m
				// - n, and the order is reversed to flip the face. With n 10 and m 25, 12 becomes
				// 27.
				front[2 - k] = f[k] < n ? f[k] : f[k] + m - n;
			}
			indices.add(back);
			indices.add(front);
		}
		for (int i = 0; i < n; i++)
			seams.add(new int[] { i, (i + 1) % n });
		return new Polyhedron(vertices, indices, seams, new Vector());
	}

	/**
	 * An inner edge between two stroke points would be shared by both sides of the mesh; such an
	 * edge is split at its middle, with the two triangles beside it.
	 */
	static void split_chords(int n, ArrayList vertices, ArrayList faces) {
		for (int i = 0; i < faces.size(); i++) {
			int[] f = (int[]) faces.get(i);
			for (int k = 0; k < 3; k++) {
				int a = f[k], b = f[(k + 1) % 3];
				if (a >= n || b >= n || (a + 1) % n == b || (b + 1) % n == a)
					continue;
				double[] pa = (double[]) vertices.get(a), pb = (double[]) vertices.get(b);
				int mid = vertices.size();
				vertices.add(new double[] { (pa[0] + pb[0]) / 2, (pa[1] + pb[1]) / 2 });
				for (int j = 0; j < faces.size(); j++) {
					int[] g = (int[]) faces.get(j);
					for (int l = 0; l < 3; l++)
						if (g[l] == b && g[(l + 1) % 3] == a || g[l] == a && g[(l + 1) % 3] == b) {
							int[] half = g.clone();
							half[l] = mid;
							g[(l + 1) % 3] = mid;
							faces.add(half);
							break;
						}
				}
				// Face i was split in place, so it is examined again. The new edges touch mid,
				// which is at least n, so they are never split and the loop ends.
				i--;
				break;
			}
		}
	}
}
