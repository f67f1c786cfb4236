/*
 * Turns a synthetic mouse stroke into a shape the way Model does, by cleaning, scaling to model
 * units and inflating, and checks the shape. The checks are that the mesh is closed, that its
 * silhouette is one seam of fixed vertices at z = 0, and that it is as thick as expected. It then
 * runs LaplacianSmoothing4, LaplacianSmoothing5 and the Willmore fairing in turn. Each pass must
 * leave the mesh closed; the Laplacian passes must also move some free vertex and no fixed one.
 * ExtrusionTest builds its meshes with shape as well.
 */
package teddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.util.Vector;

import org.junit.Test;

public class InflationTest {
	/** A closed stroke as the mouse gives it: screen pixels, about 4 apart. */
	static Vector stroke(double bean) {
		Vector stroke = new Vector();
		for (int i = 0; i < 240; i++) {
			double t = 2 * Math.PI * i / 240;
			double r = 120 * (1 - bean * Math.cos(2 * t));
			// Centred on (300, 250) with half-axes 1.4r and r. At i = 0 and bean 0 the point is
			// (468, 250); with bean 0.3 it is (418, 250).
			stroke.add(new Point(300 + (int) Math.round(1.4 * r * Math.cos(t)), 250 + (int) Math.round(r * Math.sin(t))));
		}
		return stroke;
	}

	/** A stroke made a shape as Model does it: cleaned, in model units, inflated. */
	static Polyhedron shape(double bean) {
		Vector nodes = CleanStroke.clean(stroke(bean), 30, 60, true);
		for (Object o : nodes) {
			Vertex2D p = (Vertex2D) o;
			// One unit is 100 pixels and y is flipped because screen y grows downward, so (468,
			// 250) becomes (1.68, 0).
			p.x = (p.x - 300) / 100;
			p.y = (250 - p.y) / 100;
		}
		return Inflation.generate(nodes);
	}

	static void check_silhouette(Polyhedron h) {
		int seam_edges = 0;
		Seam seam = null;
		for (int i = 0; i < h.edges.size(); i++) {
			Edge e = h.edges(i);
			if (!e.on_seam())
				continue;
			seam_edges++;
			// Every seam edge must belong to the same single seam.
			assertTrue(seam == null || seam == e.seam);
			seam = e.seam;
			assertFalse(e.sharp);
			assertTrue(e.start.fixed && e.end.fixed);
			assertEquals(0, e.start.z, 1e-9);
		}
		int fixed = 0;
		for (int i = 0; i < h.vertices.size(); i++)
			if (h.vertices(i).fixed)
				fixed++;
		// A single closed loop has as many vertices as edges, so equal counts also mean no fixed
		// vertex lies off the silhouette.
		assertEquals(fixed, seam_edges);
		assertTrue(seam_edges > 10);
	}

	@Test
	public void a_closed_stroke_becomes_a_rounded_shape_and_stays_one_after_fairing() {
		for (double bean : new double[] { 0, 0.3 }) {
			Polyhedron h = shape(bean);
			MeshTest.check_closed(h);
			check_silhouette(h);
			// rounded: as thick as a sphere over the stroke's width; the ellipse of half-axes 1.68
			// and 1.2 rises to sqrt(2 / (1/a^2 + 1/b^2)), as a disc rises to a sphere
			double top = 0;
			for (int i = 0; i < h.vertices.size(); i++)
				top = Math.max(top, h.vertices(i).z);
			if (bean == 0)
				assertEquals(Math.sqrt(2 / (1 / (1.68 * 1.68) + 1 / (1.2 * 1.2))), top, 0.1);
			else
				assertTrue(top > 0.5 * 1.2 * (1 - bean));

			// Fresh snapshots come before each pass, so every pass is judged only on what it moved
			// itself.
			double[][] before = positions(h);
			LaplacianSmoothing4.smooth(h);
			check_moved_free_only(h, before);
			MeshTest.check_closed(h);
			before = positions(h);
			LaplacianSmoothing5.smooth(h);
			check_moved_free_only(h, before);
			MeshTest.check_closed(h);
			check_silhouette(h);
			WillmoreQuad2.smooth_nonlinearRHS_precompute_addareaterm(h);
			MeshTest.check_closed(h);
		}
	}

	static double[][] positions(Polyhedron h) {
		double[][] p = new double[h.vertices.size()][];
		for (int i = 0; i < p.length; i++)
			p[i] = new double[] { h.vertices(i).x, h.vertices(i).y, h.vertices(i).z };
		return p;
	}

	static void check_moved_free_only(Polyhedron h, double[][] before) {
		boolean moved = false;
		// This relies on the fairing leaving the vertex list as it was, so that entry i still
		// matches the same vertex.
		for (int i = 0; i < before.length; i++) {
			Vertex v = h.vertices(i);
			double d = Math.abs(v.x - before[i][0]) + Math.abs(v.y - before[i][1]) + Math.abs(v.z - before[i][2]);
			if (v.fixed)
				assertEquals(0, d, 0);
			moved |= d > 1e-6;
		}
		// At least one vertex must have moved by more than 1e-6, measured as the sum of its x, y
		// and z shifts.
		assertTrue(moved);
	}
}
