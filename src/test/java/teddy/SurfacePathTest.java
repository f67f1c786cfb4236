/*
 * Checks that screen strokes become SurfacePath curves on a mesh, and that remeshing, extruding
 * and cutting along them leave the mesh closed. A fixed test camera maps local units to pixels, so
 * the pixel strokes built by line and circle have known positions on the shape. path() prepares
 * each stroke as the modeller does. the_other_curve sets the new curve apart from the silhouette
 * so its vertices can be checked against numbers traced from the stroke.
 */
package teddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Vector;

import org.junit.Test;

public class SurfacePathTest {
	/** The modeller's view: looking along +z, 100 pixels a unit, y up, the origin at pixel (300, 300). */
	static class Camera implements CameraInterface {
		public Vertex2D local_coords_to_screen_coords(Vertex v) {
			// Local (0.5, -0.2) lands on pixel (350, 320); screen y grows downward, hence the
			// minus.
			return new Vertex2D(300 + 100 * v.x, 300 - 100 * v.y);
		}

		public Vertex screen_coords_to_local_coords(Vertex2D p) {
			// Inverts the mapping above and puts the point on the plane z = -4 through the camera;
			// for example, pixel (400, 200) gives (1, 1, -4).
			return new Vertex((p.x - 300) / 100, (300 - p.y) / 100, -4);
		}

		public Vertex get_camera_position() {
			return new Vertex(0, 0, -4);
		}

		public Vector3 get_camera_lay(Vertex2D p) {
			return new Vector3(0, 0, 1);
		}

		public boolean front_facing(Vertex base, Vector3 normal) {
			// A face counts as front facing when its normal points back toward the camera at z =
			// -4.
			return normal.z < 0;
		}
	}

	/** A stroke on the screen as Model.getSurfacePath takes it: cleaned, a loop turned counter-clockwise. */
	static SurfacePath path(Polyhedron h, Vector points, boolean loop) {
		Vector stroke = CleanStroke.clean(points, 30, 60, loop);
		if (loop)
			stroke = Inflation.counter_clockwise(stroke);
		return new SurfacePath(h, stroke, new Camera(), loop);
	}

	static Vector line(int x0, int y0, int x1, int y1) {
		Vector points = new Vector();
		for (int i = 0; i <= 40; i++)
			points.add(new Point(x0 + (x1 - x0) * i / 40, y0 + (y1 - y0) * i / 40));
		return points;
	}

	static Vector circle(int cx, int cy, int r) {
		Vector points = new Vector();
		for (int i = 0; i < 80; i++)
			points.add(new Point(cx + (int) Math.round(r * Math.cos(2 * Math.PI * i / 80)), cy + (int) Math.round(r * Math.sin(2 * Math.PI * i / 80))));
		return points;
	}

	static SurfacePath the_other_curve(Polyhedron h, int expected) {
		ArrayList paths = UpdateSeamNetwork.get_surface_pathes(h);
		// Fails unless there are exactly the expected number of paths; returns the first path not
		// wholly at z = 0, or null if there is none.
		assertEquals(expected, paths.size());
		// the silhouette is the loop of the vertices at z = 0
		for (Object o : paths) {
			SurfacePath p = (SurfacePath) o;
			boolean silhouette = true;
			for (int i = 0; i < p.size(); i++)
				silhouette &= Math.abs(p.getVertex(i).z) < 1e-9;
			if (!silhouette)
				return p;
		}
		return null;
	}

	@Test
	public void an_open_stroke_on_a_shape_becomes_a_curve() {
		Polyhedron h = InflationTest.shape(0);
		// Pixels 220 to 380 and 310 to 290 are local x from -0.8 to 0.8 and y from -0.1 to 0.1,
		// which gives the line y = 0.1 x / 0.8 and the length 1.6 checked below.
		SurfacePath path = path(h, line(220, 310, 380, 290), false);
		assertTrue(path.onPolygon(0));
		assertTrue(path.onPolygon(path.size() - 1));
		LaplacianRemesh.remesh_open_path(h, path);
		MeshTest.check_closed(h);
		SurfacePath curve = the_other_curve(h, 2);
		assertFalse(curve.loop);
		for (int i = 0; i < curve.size(); i++) {
			Vertex v = curve.getVertex(i);
			assertTrue(v.fixed);
			assertTrue(v.z < 0);
			assertEquals(0.1 * v.x / 0.8, v.y, 0.05);
		}
		assertEquals(1.6, Vertex.distance(curve.getVertex(0), curve.getVertex(curve.size() - 1)), 0.2);
	}

	@Test
	public void a_stroke_that_crosses_an_edge_and_at_once_back_keeps_to_its_face() {
		// the octahedron's front faces meet along the screen's lines x = 300 and y = 300
		Vector stroke = new Vector();
		stroke.add(new Vertex2D(330, 340));
		stroke.add(new Vertex2D(340, 290));
		stroke.add(new Vertex2D(350, 340));
		SurfacePath path = new SurfacePath(MeshTest.octahedron(), stroke, new Camera(), false);
		// Local y goes -0.4, 0.1, -0.4, so the stroke crosses y = 0 twice; only its two end points
		// are expected to remain.
		assertEquals(2, path.size());
		assertTrue(path.onPolygon(0) && path.onPolygon(1));
	}

	@Test
	public void a_looped_stroke_becomes_a_closed_curve_with_its_inside_on_the_right() {
		Polyhedron h = InflationTest.shape(0);
		// A 50-pixel radius is 0.5 local units, the radius checked on the new curve.
		LaplacianRemesh.remesh_extrusion(h, path(h, circle(300, 300, 50), true));
		MeshTest.check_closed(h);
		SurfacePath curve = the_other_curve(h, 2);
		assertTrue(curve.loop);
		for (int i = 0; i < curve.size(); i++)
			assertEquals(0.5, Math.hypot(curve.getVertex(i).x, curve.getVertex(i).y), 0.05);

		// what remesh treats as inside is the region within the loop: that is what goes
		h = InflationTest.shape(0);
		int before = h.vertices.size();
		ArrayList rim = LaplacianRemesh.remesh_extrusion_remove_inside(h, path(h, circle(300, 300, 50), true));
		for (int i = 0; i < h.vertices.size(); i++) {
			Vertex v = h.vertices(i);
			assertTrue(v.z > 0 || Math.hypot(v.x, v.y) > 0.45);
		}
		assertTrue(h.vertices.size() > before / 2);
		int open_edges = 0;
		for (int i = 0; i < h.edges.size(); i++)
			if (h.edges(i).left_polygon == null || h.edges(i).right_polygon == null)
				open_edges++;
		// Each entry of the returned list is matched by one edge that lacks a polygon on one side.
		assertEquals(rim.size(), open_edges);
	}

	@Test
	public void a_stroke_across_a_shape_cuts_it_round_the_back() {
		Polyhedron h = InflationTest.shape(0);
		// Pixel y 100 to 500 is local y 2 to -2 at x = 0.5, so the stroke overshoots the shape and
		// the path closes round its back.
		SurfacePath path = path(h, line(350, 100, 350, 500), false);
		assertTrue(path.loop);
		assertTrue(path.onPolygon(0));
		boolean back = false;
		for (int i = 0; i < path.size(); i++) {
			assertEquals(0.5, path.getVertex(i).x, 0.02);
			back |= path.getVertex(i).z > 0;
		}
		assertTrue(back);
		// as Model.laplacian_cut: the part under the click goes, a capped rim stays
		Face dirty = SurfacePath.pick_front_facing_polygon(new Vertex2D(400, 300), new Camera(), h);
		LaplacianCut.cut(h, path, dirty);
		MeshTest.check_closed(h);
		for (int i = 0; i < h.vertices.size(); i++)
			assertTrue(h.vertices(i).x < 0.52);
	}
}
