package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import teddy.MeshTest;
import teddy.Polyhedron;

/** The modeller as Main joins it; mouse events fed to JaliceTeddy, results read off its models. */
public class ModellerTest {
	static JaliceTeddy teddy;
	static JaliceFrame frame;

	@BeforeClass
	public static void open() throws Exception {
		teddy = new JaliceTeddy();
		frame = new JaliceFrame(new edu.cmu.cs.stage3.alice.scenegraph.renderer.directx7renderer.RendererInfo(), teddy);
		for (int i = 0; i < 100 && teddy.current == null; i++)
			Thread.sleep(100);
		assertNotNull(teddy.current);
	}

	@Before
	public void init() {
		teddy.clear();
		teddy.switch_tool(0);
	}

	static void event(int id, int x, int y) {
		Component c = frame.awtComponent;
		MouseEvent e = new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
				MouseEvent.BUTTON1);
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
		check_closed(m.polyhedron, 2);
		// the shape's outline is where the stroke was drawn
		assertNotNull(teddy.pickModel(300, 270));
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
}
