package teddy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import taucs.Taucs;

/**
 * A curve deformed as a chain of rigid pieces, one prism per edge. Where two prisms meet, the
 * end faces they had at the start should still coincide; fixed vertices pull the prism ends at
 * them with WEIGHT_FOR_CONSTRAINTS; a prism whose two vertices are fixed follows them. A global
 * step moves every free prism rigidly by the least-squares step that best meets all of this; a
 * local step sets each free vertex to the mean of the prism ends at it and fits the prisms to
 * their vertices again.
 */
public class CurvePrimo {
	public double WEIGHT_FOR_CONSTRAINTS = 100;
	static final double DAMPING = 0.01;

	/** A rigid piece over one edge: its own end vertices move with it. */
	public class EdgePrism extends Edge {
		Edge edge;
		Vertex center;
		/** Its rotation since compile, as rows. */
		double[][] R = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
		/** The ends and the joint samples, relative to the centre at compile. */
		Vector3 rest_start, rest_end;
		boolean fixed;

		EdgePrism(Edge edge) {
			// The prism gets its own end Vertex objects, so moving it leaves the curve's vertices
			// in place until update_local warps them.
			super(new Vertex(edge.start), new Vertex(edge.end));
			this.edge = edge;
			center = Vertex.mid_point(edge.start, edge.end);
			// The offsets are taken while R is the identity, so world(rest_start) starts out at
			// edge.start.
			rest_start = new Vector3(center, edge.start);
			rest_end = new Vector3(center, edge.end);
		}

		/** Where the point q, given relative to the centre at compile, is now. */
		Vertex world(Vector3 q) {
			// Row i of R is where the i-th axis has turned to, so the point is the centre plus q's
			// components along those rows.
			return new Vertex(center.x + R[0][0] * q.x + R[1][0] * q.y + R[2][0] * q.z,
					center.y + R[0][1] * q.x + R[1][1] * q.y + R[2][1] * q.z,
					center.z + R[0][2] * q.x + R[1][2] * q.y + R[2][2] * q.z);
		}

		void update_ends() {
			start.warp(world(rest_start));
			end.warp(world(rest_end));
		}

		public void translate(Vector3 d) {
			center.add_self(d);
			update_ends();
		}

		/** Moves the prism by t + p x w at each of its points p: its centre so, and it turns by -w. */
		void move(Vector3 t, Vector3 w) {
			// p x w equals (-w) x p, which is the first-order motion of a turn by -w, so the
			// centre shifts and R turns by -w.
			center.add_self(Vector3.add(t, Vector3.cross_product(center, w)));
			turn(Vector3.multiply(w, -1));
			update_ends();
		}

		/** Turns the prism about its centre by the angle |a| about the axis a. */
		void turn(Vector3 a) {
			// A zero vector leaves R as it is.
			double angle = a.length();
			if (angle == 0)
				return;
			Vector3 axis = a.get_normalized();
			for (int i = 0; i < 3; i++) {
				Vector3 r = new Vector3(R[i][0], R[i][1], R[i][2]);
				// This is Rodrigues' rotation applied to each row; turning every row turns the
				// whole prism about its centre.
				r = Vector3.add(Vector3.add(Vector3.multiply(r, Math.cos(angle)), Vector3.multiply(Vector3.cross_product(axis, r), Math.sin(angle))),
						Vector3.multiply(axis, axis.dot_product(r) * (1 - Math.cos(angle))));
				R[i] = new double[] { r.x, r.y, r.z };
			}
		}

		/** Sets the prism on the points a and b, turning it the least way to their direction. */
		void fit(Vector3 a, Vector3 b) {
			Vector3 now = new Vector3(start, end), wanted = new Vector3(a, b);
			// The cross product's length is the sine and the dot product the cosine of the angle
			// between them, times both lengths, so atan2 gives an angle in [0, PI]. For parallel
			// directions, either way, the cross product is zero and R stays.
			Vector3 axis = Vector3.cross_product(now, wanted);
			if (axis.length() > 0)
				turn(Vector3.multiply(axis.get_normalized(), Math.atan2(axis.length(), now.dot_product(wanted))));
			// The ends are placed at their compile-time offsets from this midpoint, so the prism
			// keeps its length whatever the distance from a to b.
			center = new Vertex((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
			update_ends();
		}
	}

	public EdgePrism[] edgePrisms;
	ArrayList fixed_vertices;
	/** Each joint: {prism a, prism b, samples relative to a's centre, samples relative to b's}. */
	ArrayList joints = new ArrayList();
	/** Each soft constraint: {prism, its end at the vertex relative to its centre, the fixed vertex}. */
	ArrayList constraints = new ArrayList();
	int[] unknown;
	int n_free;

	/**
	 * The curve: its vertices, the fixed ones, its edges and the edges not to move. The last
	 * three may be null; prisms meet where their edges share a vertex.
	 */
	public void compile(ArrayList vertices, ArrayList fixed_vertices, ArrayList edges, ArrayList fixed_edges, ArrayList edge_triplets,
			ArrayList vertex_triplets) {
		// fixed_vertices must not be null, because contains is called on it below and in
		// update_local.
		this.fixed_vertices = fixed_vertices;
		edgePrisms = new EdgePrism[edges.size()];
		// unknown maps an edge index to its column block: -1 for a fixed prism, otherwise 0 to
		// n_free-1 in edge order.
		unknown = new int[edges.size()];
		n_free = 0;
		// This groups the prisms by the curve vertices they touch, so joints are only made where
		// edges share a vertex.
		HashMap at_vertex = new HashMap();
		for (int i = 0; i < edges.size(); i++) {
			Edge edge = (Edge) edges.get(i);
			EdgePrism prism = edgePrisms[i] = new EdgePrism(edge);
			prism.index = i;
			// A prism is fixed when both its ends are fixed vertices or when its edge is in
			// fixed_edges.
			prism.fixed = fixed_vertices.contains(edge.start) && fixed_vertices.contains(edge.end)
					|| fixed_edges != null && fixed_edges.contains(edge);
			unknown[i] = prism.fixed ? -1 : n_free++;
			Vertex[] ends = { edge.start, edge.end };
			for (int k = 0; k < 2; k++) {
				Vertex v = ends[k];
				if (!at_vertex.containsKey(v))
					at_vertex.put(v, new ArrayList());
				((ArrayList) at_vertex.get(v)).add(prism);
			}
		}
		Iterator it = at_vertex.keySet().iterator();
		while (it.hasNext()) {
			Vertex v = (Vertex) it.next();
			ArrayList prisms = (ArrayList) at_vertex.get(v);
			for (int a = 0; a < prisms.size(); a++) {
				EdgePrism pa = (EdgePrism) prisms.get(a);
				// Each free prism gets one soft constraint per end at a fixed vertex. The offset
				// is stored so that world() can give the end's current place.
				if (fixed_vertices.contains(v) && !pa.fixed)
					constraints.add(new Object[] { pa, new Vector3(pa.center, v), v });
				// Every unordered pair at a vertex forms one joint, so three prisms at a vertex
				// give three joints.
				for (int b = a + 1; b < prisms.size(); b++) {
					EdgePrism pb = (EdgePrism) prisms.get(b);
					// the joint face: the vertex and four points around it, across the mean direction
					Vector3 d = Vector3.add(pa.edge.vector3().get_normalized(), pb.edge.vector3().get_normalized());
					// When the two unit directions cancel, pa's own direction is used as the face
					// normal.
					if (d.length() < 1e-6)
						d = pa.edge.vector3();
					// The helper axis is z unless d lies within about 26 degrees of it, where the
					// cross product would be small; then x is used.
					Vector3 e1 = Vector3.cross_product(d, Math.abs(d.get_normalized().z) < 0.9 ? new Vector3(0, 0, 1) : new Vector3(1, 0, 0)).get_normalized();
					Vector3 e2 = Vector3.cross_product(d, e1).get_normalized();
					// r is a quarter of the mean edge length, so edges of 2 and 4 give r = 0.75.
					double r = 0.25 * (pa.edge.length() + pb.edge.length()) / 2;
					Vector3[] offsets = { new Vector3(), Vector3.multiply(e1, r), Vector3.multiply(e1, -r), Vector3.multiply(e2, r), Vector3.multiply(e2, -r) };
					Vector3[] qa = new Vector3[5], qb = new Vector3[5];
					for (int k = 0; k < 5; k++) {
						Vertex p = Vertex.translate(v, offsets[k]);
						// The same five points are stored relative to each centre. They coincide
						// at compile, so every joint gap starts at zero.
						qa[k] = new Vector3(pa.center, p);
						qb[k] = new Vector3(pb.center, p);
					}
					joints.add(new Object[] { pa, pb, qa, qb });
				}
			}
		}
	}

	public ArrayList get_edges() {
		ArrayList prisms = new ArrayList();
		for (int i = 0; i < edgePrisms.length; i++)
			prisms.add(edgePrisms[i]);
		return prisms;
	}

	/** Adds to row the coefficients of the motion t + p x w of prism's point p, times s. */
	void set_motion(int row, int coordinate, EdgePrism prism, Vertex p, double s, HashMap entries) {
		// A fixed prism has no columns, so its motion drops out of the row.
		int u = unknown[prism.index];
		if (u < 0)
			return;
		double[] w = new double[3];
		// These are the coefficients of component c of p x w; for x this is p.y·w.z - p.z·w.y.
		if (coordinate == 0) {
			w[1] = -p.z;
			w[2] = p.y;
		} else if (coordinate == 1) {
			w[0] = p.z;
			w[2] = -p.x;
		} else {
			w[0] = -p.y;
			w[1] = p.x;
		}
		// Columns 6u to 6u+2 hold t and 6u+3 to 6u+5 hold w.
		add(entries, row, 6 * u + coordinate, s);
		for (int k = 0; k < 3; k++)
			add(entries, row, 6 * u + 3 + k, s * w[k]);
	}

	/**
	 * List equality compares elements, so a fresh key finds the same cell and repeated additions
	 * sum.
	 */
	static void add(HashMap entries, int row, int column, double value) {
		java.util.List key = java.util.Arrays.asList(new Integer[] { new Integer(row), new Integer(column) });
		Double old = (Double) entries.get(key);
		entries.put(key, new Double((old == null ? 0 : old.doubleValue()) + value));
	}

	/** One global step; the translation and rotation {t, w} of each free prism, in edge order. */
	public double[] update_global() {
		// Fixed prisms are refit to their edge's current ends first, so the joints read where they
		// are now.
		for (int i = 0; i < edgePrisms.length; i++)
			if (edgePrisms[i].fixed)
				edgePrisms[i].fit(edgePrisms[i].edge.start, edgePrisms[i].edge.end);
		int columns = 6 * n_free;
		double[] result = new double[columns];
		// With no free prisms the result is empty and nothing is solved.
		if (columns == 0)
			return result;
		HashMap entries = new HashMap();
		ArrayList rhs = new ArrayList();
		int row = 0;
		for (int i = 0; i < joints.size(); i++) {
			Object[] joint = (Object[]) joints.get(i);
			EdgePrism pa = (EdgePrism) joint[0], pb = (EdgePrism) joint[1];
			Vector3[] qa = (Vector3[]) joint[2], qb = (Vector3[]) joint[3];
			for (int k = 0; k < qa.length; k++) {
				Vertex a = pa.world(qa[k]), b = pb.world(qb[k]);
				// The rows ask that motion(a) - motion(b) = b - a, so the two samples meet after
				// the step.
				double[] gap = { b.x - a.x, b.y - a.y, b.z - a.z };
				for (int c = 0; c < 3; c++, row++) {
					set_motion(row, c, pa, a, 1, entries);
					set_motion(row, c, pb, b, -1, entries);
					rhs.add(new Double(gap[c]));
				}
			}
		}
		for (int i = 0; i < constraints.size(); i++) {
			Object[] constraint = (Object[]) constraints.get(i);
			EdgePrism prism = (EdgePrism) constraint[0];
			Vertex p = prism.world((Vector3) constraint[1]), target = (Vertex) constraint[2];
			double[] gap = { target.x - p.x, target.y - p.y, target.z - p.z };
			for (int c = 0; c < 3; c++, row++) {
				// The weight multiplies both sides, so a gap of 0.02 becomes a right side of 2.
				set_motion(row, c, prism, p, WEIGHT_FOR_CONSTRAINTS, entries);
				rhs.add(new Double(gap[c] * WEIGHT_FOR_CONSTRAINTS));
			}
		}
		// Each unknown gets a row 0.01·x = 0. This keeps AᵀA invertible where the other rows leave
		// a motion undetermined, and it keeps steps small.
		for (int j = 0; j < columns; j++, row++) {
			add(entries, row, j, DAMPING);
			rhs.add(new Double(0));
		}
		int A = Taucs.CreateMatrix(row, columns);
		Iterator it = entries.keySet().iterator();
		while (it.hasNext()) {
			java.util.List cell = (java.util.List) it.next();
			Taucs.SetMatrixEntry(A, ((Integer) cell.get(0)).intValue(), ((Integer) cell.get(1)).intValue(), ((Double) entries.get(cell)).doubleValue());
		}
		double[] b = new double[row];
		for (int i = 0; i < row; i++)
			b[i] = ((Double) rhs.get(i)).doubleValue();
		// This factors and solves the normal equations AᵀA x = Aᵀb, which is the least-squares
		// step.
		Taucs.FactorATA(A);
		Taucs.SolveATA(A, b, result);
		Taucs.ReleaseMatrix(A);
		for (int i = 0; i < edgePrisms.length; i++) {
			int u = unknown[i];
			// The step is first-order, so move applies t and w to the current centre and R.
			if (u >= 0)
				edgePrisms[i].move(new Vector3(result[6 * u], result[6 * u + 1], result[6 * u + 2]),
						new Vector3(result[6 * u + 3], result[6 * u + 4], result[6 * u + 5]));
		}
		return result;
	}

	/**
	 * Each free vertex to the mean of the prism ends at it; then each free prism fits to the
	 * means at its ends, so that a fixed vertex acts only through the global step's weight.
	 */
	public void update_local() {
		HashMap means = new HashMap(), counts = new HashMap();
		for (int i = 0; i < edgePrisms.length; i++) {
			EdgePrism prism = edgePrisms[i];
			// Each pair holds the curve vertex and this prism's own copy of that end.
			Vertex[][] ends = { { prism.edge.start, prism.start }, { prism.edge.end, prism.end } };
			for (int k = 0; k < 2; k++) {
				Vertex[] end = ends[k];
				if (!means.containsKey(end[0])) {
					means.put(end[0], new Vector3());
					counts.put(end[0], new Integer(0));
				}
				((Vector3) means.get(end[0])).add_self(end[1]);
				counts.put(end[0], new Integer(((Integer) counts.get(end[0])).intValue() + 1));
			}
		}
		// Fixed vertices keep their place, but their means are still used to fit the prisms.
		HashSet fixed = new HashSet(fixed_vertices);
		Iterator it = means.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			Vector3 mean = (Vector3) means.get(key);
			// Every key was added with at least one end, so the count is never zero.
			mean.multiple_self(1.0 / ((Integer) counts.get(key)).intValue());
			if (!fixed.contains(key))
				((Vertex) key).warp(mean);
		}
		for (int i = 0; i < edgePrisms.length; i++) {
			// Fixed prisms are refit only at the start of the next global step.
			EdgePrism prism = edgePrisms[i];
			if (!prism.fixed)
				prism.fit((Vector3) means.get(prism.edge.start), (Vector3) means.get(prism.edge.end));
		}
	}

	/** Rounds of global and local steps, leaving the new shape in the curve's free vertices. */
	public void update() {
		// The number of rounds is fixed at ten, and no convergence test is made.
		for (int i = 0; i < 10; i++) {
			update_global();
			update_local();
		}
	}
}
