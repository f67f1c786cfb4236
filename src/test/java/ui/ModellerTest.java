/*
 * Drives the whole modeller with synthetic mouse events and checks the shapes, curves and views
 * that result. One JaliceTeddy and one JaliceFrame are made once for all tests. open waits for the
 * first model view, and init clears the models and picks tool 0 before each test, so every test
 * starts from an empty scene but shares static state. stroke sends a press, drags and a release
 * straight to the JaliceTeddy handlers and then runs process_mouseEvents, so each stroke's effect
 * is finished before the next line. Results are read from JaliceTeddy.models, each Model's curves
 * and polyhedron, and pickModel at pixel points.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Menu;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import teddy.MeshTest;
import teddy.Edge;
import teddy.Polyhedron;
import teddy.SurfacePath;
import teddy.Vertex;
import teddy.Vertex2D;

/** The modeller as Main joins it; mouse events fed to JaliceTeddy, results read off its models. */
public class ModellerTest {
	static JaliceTeddy teddy;
	static JaliceFrame frame;

	@BeforeClass
	public static void open() throws Exception {
		teddy = new JaliceTeddy();
		frame = new JaliceFrame(new edu.cmu.cs.stage3.alice.scenegraph.renderer.directx7renderer.RendererInfo(), teddy);
		// Polls every 100 ms, for up to about 10 s, until current is set, and fails if it never
		// is.
		for (int i = 0; i < 100 && teddy.current == null; i++)
			Thread.sleep(100);
		assertNotNull(teddy.current);
	}

	@Before
	public void init() {
		// Clearing first keeps one test's shapes out of the next, since teddy and frame are
		// shared.
		teddy.clear();
		teddy.switch_tool(0);
	}

	static void event(int id, int x, int y) {
		Component c = frame.awtComponent;
		// Moves carry no button mask; every other event has button 1 held, with a click count of
		// 1.
		MouseEvent e = new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
				MouseEvent.BUTTON1);
		// Events go straight to teddy's handlers on the test thread, not through the AWT event
		// queue.
		if (id == MouseEvent.MOUSE_PRESSED)
			teddy.mousePressed(e);
		else if (id == MouseEvent.MOUSE_DRAGGED)
			teddy.mouseDragged(e);
		else if (id == MouseEvent.MOUSE_RELEASED)
			teddy.mouseReleased(e);
		else
			teddy.mouseMoved(e);
	}

	/** A drag through the points {x0, y0, x1, y1, ...} in the picture's pixels. */
	static void stroke(int... xy) {
		// A lone pair, as click gives, is a press and a release at one point with no drag.
		event(MouseEvent.MOUSE_PRESSED, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2)
			event(MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1]);
		event(MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1]);
		teddy.process_mouseEvents();
	}

	static void click(int x, int y) {
		stroke(x, y);
	}

	static int[] ellipse(int cx, int cy, int rx, int ry) {
		// Makes 73 points for 72 steps; the last repeats the first, so the stroke comes back to
		// its start.
		int[] xy = new int[2 * 73];
		for (int i = 0; i <= 72; i++) {
			xy[2 * i] = (int) Math.round(cx + rx * Math.cos(2 * Math.PI * i / 72));
			xy[2 * i + 1] = (int) Math.round(cy + ry * Math.sin(2 * Math.PI * i / 72));
		}
		return xy;
	}

	static int[] line(int x0, int y0, int x1, int y1) {
		int[] xy = new int[2 * 41];
		for (int i = 0; i <= 40; i++) {
			xy[2 * i] = x0 + (x1 - x0) * i / 40;
			xy[2 * i + 1] = y0 + (y1 - y0) * i / 40;
		}
		return xy;
	}

	static Model model() {
		assertEquals(1, JaliceTeddy.models.size());
		return (Model) JaliceTeddy.models.get(0);
	}

	static void check_closed(Polyhedron h, int euler) {
		MeshTest.check_closed(h, euler);
	}

	@Test
	public void a_closed_stroke_makes_a_rounded_shape_under_the_pen() {
		stroke(ellipse(300, 270, 150, 110));
		Model m = model();
		// Euler characteristic 2 (V - E + F) is that of a sphere-like closed surface.
		check_closed(m.polyhedron, 2);
		// the shape's outline is where the stroke was drawn
		assertNotNull(teddy.pickModel(300, 270));
		// The ellipse spans x 150 to 450 and y 160 to 380, so (160, 270) is just inside it and
		// (300, 400) is below it.
		assertNotNull(teddy.pickModel(160, 270));
		assertEquals(null, teddy.pickModel(300, 400));
		assertEquals(1, m.curves.size());
	}

	@Test
	public void an_open_stroke_on_a_shape_adds_a_curve() {
		stroke(ellipse(300, 270, 150, 110));
		stroke(line(156, 275, 316, 235));
		check_closed(model().polyhedron, 2);
		assertEquals(2, model().curves.size());
	}

	@Test(timeout = 60000)
	public void an_open_stroke_whose_ends_come_close_leaves_the_shape_closed() {
		stroke(ellipse(300, 270, 150, 110));
		// a C whose ends are about 26 px apart: more than R, so an open curve
		int[] c = new int[2 * 31];
		// Angles run 0 to 300 degrees in 10-degree steps; with the casts truncating, the ends fall
		// at (260, 320) and (245, 300).
		for (int i = 0; i <= 30; i++) {
			c[2 * i] = (int) (230 + 30 * Math.cos(Math.toRadians(10 * i)));
			c[2 * i + 1] = (int) (320 + 22 * Math.sin(Math.toRadians(10 * i)));
		}
		stroke(c);
		check_closed(model().polyhedron, 2);
	}

	static int[] arc(int x, int y, int width, int height) {
		int[] xy = new int[2 * 41];
		for (int i = 0; i <= 40; i++) {
			// A half turn from angle 0 to pi: starts at (x, y - height), swings out to (x + width,
			// y) and ends at (x, y + height).
			xy[2 * i] = (int) Math.round(x + width * Math.sin(Math.PI * i / 40));
			xy[2 * i + 1] = (int) Math.round(y - height * Math.cos(Math.PI * i / 40));
		}
		return xy;
	}

	@Test
	public void the_window_has_its_menu_and_buttons() {
		Menu file = frame.getMenuBar().getMenu(0);
		String[] items = { "init", "open", "save", "save as", "exit" };
		for (int i = 0; i < items.length; i++)
			assertEquals(items[i], file.getItem(i).getLabel());
		int buttons = 0;
		for (Component c : ((java.awt.Container) frame.getComponent(1)).getComponents())
			if (c instanceof java.awt.Button)
				buttons++;
		assertEquals(8, buttons);
	}

	@Test
	public void a_looped_curve_and_a_click_make_a_closed_curve() {
		stroke(ellipse(300, 270, 150, 110));
		stroke(ellipse(250, 270, 40, 40));
		click(500, 500);
		check_closed(model().polyhedron, 2);
		assertEquals(2, model().curves.size());
	}

	@Test
	public void a_looped_curve_and_a_stroke_from_it_extrude_a_part() {
		stroke(ellipse(300, 270, 150, 110));
		assertNull(teddy.pickModel(540, 270));
		// The small loop spans x 375 to 435; the arc from (420, 230) reaches out to x = 560 and
		// back to (420, 310), past the shape's right edge at 450, hence the pick at 540.
		stroke(ellipse(405, 270, 30, 45));
		stroke(arc(420, 270, 140, 40));
		check_closed(model().polyhedron, 2);
		assertNotNull(teddy.pickModel(540, 270));
	}

	@Test
	public void a_stroke_from_a_looped_curve_into_the_shape_makes_a_hollow() {
		stroke(ellipse(280, 280, 130, 100));
		stroke(ellipse(360, 280, 28, 28));
		// Starts at the small loop's centre (360, 280) and heads left and slightly up into the
		// shape.
		stroke(360, 280, 330, 275, 300, 270, 270, 265, 240, 260, 220, 255, 200, 250);
		check_closed(model().polyhedron, 2);
		// the hollow's silhouette, an open curve, follows the stroke inward
		double reach = 1e9;
		for (Object o : model().curves) {
			SurfacePath p = ((ControlCurve) o).surfacePath;
			for (int i = 0; !p.loop && i < p.size(); i++)
				reach = Math.min(reach, model().get_camera().local_coords_to_screen_coords(p.getVertex(i)).x);
		}
		assertTrue(reach < 260);
	}

	@Test
	public void two_looped_curves_make_a_tunnel() {
		stroke(ellipse(300, 270, 150, 110));
		stroke(ellipse(235, 270, 40, 40));
		stroke(ellipse(365, 270, 40, 40));
		// Euler characteristic 0 is a closed surface with one hole through it.
		check_closed(model().polyhedron, 0);
	}

	@Test
	public void a_stroke_across_a_shape_and_one_on_a_side_cut_that_side_off() {
		stroke(ellipse(300, 270, 150, 110));
		// The line x = 380 from y 100 to 450 crosses the whole shape; the short stroke right of
		// it, at x 420 to 440, picks the side that goes.
		stroke(line(380, 100, 380, 450));
		stroke(line(420, 270, 440, 270));
		check_closed(model().polyhedron, 2);
		assertNotNull(teddy.pickModel(300, 270));
		assertNull(teddy.pickModel(420, 270));
	}

	@Test
	public void a_shape_dropped_in_the_trash_box_is_deleted() {
		stroke(ellipse(300, 270, 150, 110));
		java.awt.Rectangle trash = teddy.drawTool.trashbox();
		stroke(line(300, 270, trash.x + 20, trash.y + 20));
		assertEquals(0, JaliceTeddy.models.size());
	}

	/** The snap target of a curve nearest the point, as the pull tool shows them. */
	static SnapTarget target(int x, int y) {
		SnapTarget nearest = null;
		for (Object o : Pull.snap_targets) {
			SnapTarget t = (SnapTarget) o;
			if (nearest == null || Vertex2D.distance(t.p, new java.awt.Point(x, y)) < Vertex2D.distance(nearest.p, new java.awt.Point(x, y)))
				nearest = t;
		}
		return nearest;
	}

	@Test
	public void pull_drags_a_curve_and_the_surface_follows() {
		stroke(ellipse(300, 270, 150, 110));
		Polyhedron h = model().polyhedron;
		double[] before = new double[h.vertices.size()];
		for (int i = 0; i < before.length; i++)
			before[i] = h.vertices(i).y;
		teddy.switch_tool(4);
		// (300, 160) is the top of the ellipse, 110 px above its centre.
		SnapTarget top = target(300, 160);
		int x = (int) top.p.x, y = (int) top.p.y;
		event(MouseEvent.MOUSE_MOVED, x, y);
		stroke(x, y, x, y - 20, x, y - 40, x, y - 60);
		assertEquals(before.length, h.vertices.size());
		int moved_free = 0;
		for (int i = 0; i < before.length; i++)
			if (!h.vertices(i).fixed && h.vertices(i).y > before[i] + 0.01)
				moved_free++;
		assertTrue(top.vertex.y > 0.5);
		assertTrue(moved_free > 10);
		check_closed(h, 2);
	}

	@Test
	public void erase_removes_a_curve_and_change_makes_one_sharp() {
		stroke(ellipse(300, 270, 150, 110));
		stroke(line(200, 280, 400, 260));
		assertEquals(2, model().curves.size());
		teddy.switch_tool(2);
		// A little longer than the curve's stroke and along nearly the same line, so it runs over
		// that curve.
		stroke(line(190, 281, 410, 259));
		int sharp = 0;
		for (int i = 0; i < model().polyhedron.edges.size(); i++)
			if (model().polyhedron.edges(i).sharp)
				sharp++;
		assertTrue(sharp > 3);
		teddy.switch_tool(1);
		stroke(line(190, 281, 410, 259));
		assertEquals(1, model().curves.size());
		check_closed(model().polyhedron, 2);
	}

	/** How much a curve bends: the sum of |p(i-1) - 2 p(i) + p(i+1)| along it. */
	static double bend(SurfacePath path) {
		double sum = 0;
		for (int i = 1; i + 1 < path.size(); i++) {
			Vertex a = path.getVertex(i - 1), b = path.getVertex(i), c = path.getVertex(i + 1);
			sum += Math.sqrt(Math.pow(a.x - 2 * b.x + c.x, 2) + Math.pow(a.y - 2 * b.y + c.y, 2) + Math.pow(a.z - 2 * b.z + c.z, 2));
		}
		return sum;
	}

	/** The model's one curve that is not a loop. */
	static SurfacePath open_curve() {
		for (Object o : model().curves)
			if (!((ControlCurve) o).surfacePath.loop)
				return ((ControlCurve) o).surfacePath;
		return null;
	}

	@Test
	public void rub_smooths_a_curve() {
		stroke(ellipse(300, 270, 150, 110));
		// a curve with a kink in its middle
		int[] kinked = new int[2 * 41];
		for (int i = 0; i <= 40; i++) {
			// x runs 190 to 390 in 5 px steps; y is 285 at both ends and 255 at i = 20, a V
			// pointing up at (290, 255).
			kinked[2 * i] = 190 + 5 * i;
			kinked[2 * i + 1] = 285 - Math.abs(i - 20) * 30 / 20;
		}
		stroke(kinked);
		double before = bend(open_curve());
		teddy.switch_tool(3);
		for (int k = 0; k < 5; k++)
			stroke(line(180, 270, 420, 270));
		assertTrue(bend(open_curve()) < before);
	}

	@Test
	public void undo_goes_back_a_step_and_style_cycles_the_looks() {
		stroke(ellipse(300, 270, 150, 110));
		stroke(line(200, 280, 400, 260));
		teddy.undo();
		assertEquals(1, model().curves.size());
		// Three calls go to wireframe, then to curvature without wireframe, then to neither, back
		// to the start.
		teddy.change_style();
		assertTrue(JaliceTeddy.wireframe);
		teddy.change_style();
		assertTrue(JaliceTeddy.show_curvature && !JaliceTeddy.wireframe);
		teddy.change_style();
		assertFalse(JaliceTeddy.show_curvature || JaliceTeddy.wireframe);
	}

	@Test
	public void save_writes_a_file_that_open_reads_back_and_init_clears() throws Exception {
		stroke(ellipse(300, 270, 150, 110));
		stroke(line(200, 280, 400, 260));
		File file = File.createTempFile("shape", ".obj");
		teddy.save(file.getPath());
		int vertices = model().polyhedron.vertices.size();
		teddy.clear();
		assertEquals(0, JaliceTeddy.models.size());
		teddy.load(file.getPath());
		assertEquals(vertices, model().polyhedron.vertices.size());
		assertEquals(2, model().curves.size());
		assertNotNull(teddy.pickModel(300, 270));
		// opened again over the shape on show: the new shape shows its curves
		teddy.load(file.getPath());
		// Exactly two curves are on show, so the first load's curves are no longer shown; each
		// line hangs under the current model's vehicle.
		assertEquals(2, ControlCurve.shown.size());
		for (Object o : ControlCurve.shown)
			assertEquals(model().modelVehicle, ((ControlCurve) o).surfaceLine.lineVisual.getParent());
		file.delete();
	}

	/** A shape with a child beside it, as a file holds them, opened. */
	static Model[] parent_and_child() throws Exception {
		stroke(ellipse(250, 270, 100, 80));
		Model parent = model();
		// The child copies the parent's mesh and sits 0.8 units along x in the parent's frame;
		// saving the parent writes both, as the reload of two models shows.
		Model child = new Model(parent.polyhedron.copy(), parent);
		child.modelVehicle.setPosition(new edu.cmu.cs.stage3.math.Vector3(0.8, 0, 0), parent.modelVehicle);
		File file = File.createTempFile("tree", ".obj");
		ObjFile.save(parent, file.getPath());
		teddy.load(file.getPath());
		file.delete();
		assertEquals(2, JaliceTeddy.models.size());
		return new Model[] { (Model) JaliceTeddy.models.get(0), (Model) JaliceTeddy.models.get(1) };
	}

	@Test
	public void a_stroke_from_a_child_shape_off_it_mirrors_it() throws Exception {
		parent_and_child();
		// Starts at (540, 270), where the child is expected to show, and ends off both shapes.
		stroke(line(540, 270, 590, 100));
		assertEquals(3, JaliceTeddy.models.size());
	}

	@Test
	public void a_stroke_from_a_child_to_its_parent_merges_them() throws Exception {
		Model[] models = parent_and_child();
		int faces = models[0].polyhedron.faces.size() + models[1].polyhedron.faces.size();
		stroke(line(540, 270, 170, 270));
		assertEquals(1, JaliceTeddy.models.size());
		assertEquals(faces, model().polyhedron.faces.size());
		assertNotNull(teddy.pickModel(540, 270));
	}

	@Test
	public void undo_brings_back_every_model_as_it_was() {
		stroke(ellipse(170, 150, 100, 70));
		stroke(ellipse(420, 380, 100, 70));
		// Runs inside the first ellipse from x 100 to 240 without leaving it, adding a curve that
		// undo then removes.
		stroke(line(100, 150, 240, 150));
		teddy.undo();
		assertEquals(2, JaliceTeddy.models.size());
		// the scene holds the camera, the two lights and the models, none left over
		assertEquals(3 + 2, frame.scene.getChildren().size());
		for (Object o : JaliceTeddy.models)
			assertEquals(1, ((Model) o).curves.size());
		assertNotNull(teddy.pickModel(170, 150));
		assertNotNull(teddy.pickModel(420, 380));
	}

	/** The positions of the model's vertices. */
	static String positions() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < model().polyhedron.vertices.size(); i++)
			b.append(model().polyhedron.vertices(i)).append(' ');
		return b.toString();
	}

	@Test
	public void erase_and_rub_strokes_that_miss_every_curve_change_nothing() {
		stroke(ellipse(300, 270, 150, 110));
		stroke(line(200, 280, 400, 260));
		teddy.switch_tool(1);
		// Erases from (190, 281) to (300, 270), half way along the curve drawn before.
		stroke(line(190, 281, 300, 270));
		String erased = positions();
		int curves = model().curves.size();
		// a drag far from every curve, after one that erased
		stroke(line(20, 520, 60, 520));
		assertTrue(erased.equals(positions()));
		assertEquals(curves, model().curves.size());
		teddy.switch_tool(3);
		stroke(line(180, 270, 420, 270));
		String rubbed = positions();
		stroke(line(20, 520, 60, 520));
		assertTrue(rubbed.equals(positions()));
	}

	@Test
	public void a_pending_cut_is_made_only_by_a_stroke_from_its_own_shape() {
		stroke(ellipse(170, 270, 110, 90));
		stroke(ellipse(450, 270, 110, 90));
		// a curve on the right shape leaves it a path of its own
		stroke(line(370, 275, 530, 265));
		int faces = teddy.pickModel(450, 270).polyhedron.faces.size();
		// Crosses the left shape, which spans x 60 to 280 and y 180 to 360, from above it to below
		// it.
		stroke(line(200, 100, 200, 450));
		// strokes from the other shape and from off both change nothing and push no undo
		stroke(line(460, 300, 480, 300));
		stroke(line(300, 500, 320, 500));
		assertEquals(faces, teddy.pickModel(450, 270).polyhedron.faces.size());
		teddy.undo();
		// One undo is expected to take back the right shape's curve, not a step left by the three
		// strokes after it.
		assertEquals(1, teddy.pickModel(450, 270).curves.size());
		stroke(line(200, 100, 200, 450));
		// A stroke on the left part of the left shape, from its own shape, makes the cut: that
		// part goes, and the part at x = 250 stays.
		stroke(line(100, 270, 120, 270));
		assertNull(teddy.pickModel(110, 270));
		assertNotNull(teddy.pickModel(250, 270));
		check_closed(teddy.pickModel(250, 270).polyhedron, 2);
	}

	@Test
	public void open_reads_a_plain_obj_file_with_blank_lines() throws Exception {
		File file = File.createTempFile("plain", ".obj");
		java.io.PrintWriter out = new java.io.PrintWriter(file);
		out.println("# an octahedron\n");
		for (String v : new String[] { "1 0 0", "0 1 0", "-1 0 0", "0 -1 0", "0 0 1", "0 0 -1" })
			out.println("v " + v);
		out.println();
		for (int i = 1; i <= 4; i++)
			out.println("f " + i + " " + (i % 4 + 1) + " 5\nf " + (i % 4 + 1) + " " + i + " 6");
		out.close();
		teddy.load(file.getPath());
		file.delete();
		check_closed(model().polyhedron, 2);
	}
}
