/*
 * Runs the shape-changing operations on the unpinched shape that InflationTest.shape(0) inflates:
 * extrusion along a stroke, a tunnel between two loops, a cut along a line, and the collapse of
 * one edge. Loops and lines are drawn in screen pixels and laid on the mesh with
 * SurfacePathTest.path. After each operation MeshTest.check_closed confirms the mesh is closed and
 * oriented, and for the tunnel its Euler characteristic is 0.
 */
package teddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.util.Vector;

import org.junit.Test;

public class ExtrusionTest {
	static double max_x(Polyhedron h) {
		// A sign of −1 turns the minimum into a maximum: for x values 1 and 3, the negatives are
		// −1 and −3, the minimum is −3, and the result is 3.
		return extreme_x(h, -1);
	}

	/** The least x of the vertices for sign 1, the greatest for sign -1. */
	static double extreme_x(Polyhedron h, int sign) {
		// On a mesh with no vertices the result is sign × 1e9.
		double min = 1e9;
		for (int i = 0; i < h.vertices.size(); i++)
			min = Math.min(min, sign * h.vertices(i).x);
		return sign * min;
	}

	@Test
	public void a_loop_and_a_stroke_from_it_extrude_a_part_along_the_stroke() {
		Polyhedron h = InflationTest.shape(0);
		SurfacePath loop = SurfacePathTest.path(h, SurfacePathTest.circle(410, 300, 30), true);
		// as Model.laplacian_extrude: cleaned, its two end points dropped
		Vector points = new Vector();
		for (int i = 0; i <= 40; i++) {
			double t = Math.PI * i / 40;
			// A half ellipse from (410, 260) out to (560, 300) and back to (410, 340).
			points.add(new Point(410 + (int) Math.round(150 * Math.sin(t)), 300 - (int) Math.round(40 * Math.cos(t))));
		}
		Vector stroke = CleanStroke.clean(points, 30, 60, false);
		stroke.removeElementAt(0);
		stroke.removeElementAt(stroke.size() - 1);
		LaplacianExtrusion.extrude(h, loop, stroke, new SurfacePathTest.Camera());
		MeshTest.check_closed(h);
		assertEquals(2.5, max_x(h), 0.2);
		// the part's silhouette is a curve of fixed vertices reaching out to the stroke's end
		boolean reached = false;
		for (int i = 0; i < h.edges.size(); i++) {
			Edge e = h.edges(i);
			// At least one seam edge must lie beyond x 2.2, and every such edge must have both
			// ends fixed.
			if (e.on_seam() && e.start.x > 2.2) {
				reached = true;
				assertTrue(e.start.fixed && e.end.fixed);
			}
		}
		assertTrue(reached);
		LaplacianSmoothing4.smooth(h);
		MeshTest.check_closed(h);
	}

	@Test
	public void two_loops_make_a_tunnel() {
		// With false the tunnel keeps both loops, with true only its middle ring, so one fewer
		// path is expected.
		for (boolean center : new boolean[] { false, true }) {
			ui.JaliceTeddy.CENTER_LOOP = center;
			Polyhedron h = InflationTest.shape(0);
			SurfacePath a = SurfacePathTest.path(h, SurfacePathTest.circle(240, 300, 30), true);
			SurfacePath b = SurfacePathTest.path(h, SurfacePathTest.circle(360, 300, 30), true);
			LaplacianExtrusion.tunnel(h, a, b, new SurfacePathTest.Camera());
			MeshTest.check_closed(h, 0);
			assertEquals(center ? 2 : 3, UpdateSeamNetwork.get_surface_pathes(h).size());
		}
		// The static flag is put back so that later tests see its default.
		ui.JaliceTeddy.CENTER_LOOP = false;
	}

	@Test
	public void cut_drops_the_inside_of_a_loop_and_caps_the_hole() {
		Polyhedron h = InflationTest.shape(0);
		SurfacePath rim = Cut.cut(h, SurfacePathTest.path(h, SurfacePathTest.line(350, 100, 350, 500), false), false);
		assertNotNull(rim);
		MeshTest.check_closed(h);
		// Only one side of x = 0.5 may keep vertices, with a leeway of 0.02.
		assertTrue(max_x(h) < 0.52 || extreme_x(h, 1) > 0.48);
	}

	@Test
	public void collapsing_a_short_edge_keeps_the_mesh_closed() {
		Polyhedron h = InflationTest.shape(0);
		Edge e = null;
		// Takes the first edge with neither end fixed, so it lies off the silhouette.
		for (int i = 0; i < h.edges.size() && e == null; i++)
			if (!h.edges(i).start.fixed && !h.edges(i).end.fixed)
				e = h.edges(i);
		int v = h.vertices.size();
		Remesh.h = h;
		Remesh.remove_a_short_edge(e, e.start, e.end, new Vector());
		// set_parameters runs before check_closed, which demands that every index match its list
		// position.
		h.set_parameters();
		MeshTest.check_closed(h);
		// The collapse merges the edge's two ends into one vertex, so the count drops by exactly
		// one.
		assertEquals(v - 1, h.vertices.size());
	}
}
