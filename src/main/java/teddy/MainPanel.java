/*
 * Interactive AWT panel for testing CurvePrimo on a polyline of N vertices laid out along the x
 * axis, five of them fixed. reset builds and compiles the curve, the local and global buttons run
 * one update of each kind, and paint draws through paint_main into an off-screen image. A mouse
 * press picks either the draggable middle constraint or an edge midpoint, and dragging moves that
 * vertex or the matching edge prism. Releasing after a right-button press runs ten global and then
 * ten local updates.
 */
package teddy;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

@SuppressWarnings("serial")
class MainPanel extends Panel implements ButtonsInterface {
    MainPanel() {
	MouseDispatcher mouseDispatcher = new MouseDispatcher();
	addMouseListener(mouseDispatcher);
	addMouseMotionListener(mouseDispatcher);
	reset();
    }

    // buttons
    public void initializeButtons(Buttons buttons) {
	buttons.addButton("local");
	buttons.addButton("global");
	buttons.addButton("reset");
    }

    public void buttonPressed(String label) {
	if (label.equals("global")) {
	    solve_global();
	}
	if (label.equals("local")) {
	    solve_local();
	}
	if (label.equals("reset")) {
	    reset();
	}
    }

    // double buffering
    Image buffered_image = null;

    /**
     * Overriding update to call paint directly skips AWT's default background clear, so the
     * buffered frame replaces the old one without a blank flash.
     */
    public void update(Graphics g) {
	paint(g);
    }

    public void paint(Graphics g) {
	if (buffered_image == null || buffered_image.getWidth(this) != getSize().width || buffered_image.getHeight(this) != getSize().height) {
	    // The off-screen image is made at the panel's size, again whenever that size changes.
	    buffered_image = createImage(getSize().width, getSize().height);
	}
	Graphics bg = buffered_image.getGraphics();
	bg.setColor(Color.white);
	bg.fillRect(0, 0, getSize().width, getSize().height);
	paint_main(bg);
	bg.dispose();
	g.drawImage(buffered_image, 0, 0, this);
    }

    // main paint
    ArrayList vertices;
    ArrayList edges;

    int R = 5;

    void paint_main(Graphics g) {
	Graphics2D g2 = (Graphics2D) g;
	g2.setStroke(new BasicStroke(2));

	g.setColor(Color.black);

	g.drawString("red edge and red point indicate constraints", 10, 15);
	g.drawString(
		"you can drag vertices and edges with left-mouse-button",
		10, 30);
	g.drawString(
		"right-mouse-drag is to have automatic update (10 globa + 10 local)",
		10, 45);

	g.drawString(
		"press [global] to see global update. green and pink line shows gradient",
		10, 60);
	g.drawString("press [local] to see local update. ", 10, 75);
	g.drawString(
		"type 0 in the textfield and press reset to test no vertex constraint",
		10, 90);

	// curve
	ArrayList edges = curvePrimo.get_edges();

	for (int i = 0; i < edges.size(); i++) {

	    // The first and last edges join the fixed pairs (0,1) and (n-2,n-1), so they are drawn red
	    // as constraints.
	    if (i == 0 || i == edges.size() - 1)
		g.setColor(Color.red);
	    else
		g.setColor(Color.blue);

	    Edge edge = (Edge) edges.get(i);
	    Point p0 = world_coords_to_screen_coords(edge.start);
	    Point p1 = world_coords_to_screen_coords(edge.end);
	    g.drawLine(p0.x, p0.y, p1.x, p1.y);
	}
	g.setColor(Color.red);
	// Only the draggable vertex list is drawn as dots; the other fixed vertices show only through
	// the red edges.
	for (int i = 0; i < vertices.size(); i++) {
	    Vertex v = (Vertex) vertices.get(i);
	    Point p = world_coords_to_screen_coords(v);
	    g.fillOval(p.x - R, p.y - R, 2 * R, 2 * R);
	}
	g2.setStroke(new BasicStroke(2));
	show_vws(g);
    }

    // teddy method
    static java.awt.TextField textField = new TextField("100");
    int N = 20;
    CurvePrimo curvePrimo;

    void reset() {
	int n = N;

	Vertex[] v = new Vertex[n];
	for (int i = 0; i < n; i++) {
	    v[i] = new Vertex(i, 0, 0);
	}

	ArrayList vertices = new ArrayList();
	for (int i = 0; i < n; i++)
	    vertices.add(v[i]);

	// With N = 20 the fixed vertices are 0, 1, 10, 18 and 19.
	ArrayList fixed_vertices = new ArrayList();
	fixed_vertices.add(v[0]);
	fixed_vertices.add(v[1]);
	fixed_vertices.add(v[n / 2]);
	fixed_vertices.add(v[n - 2]);
	fixed_vertices.add(v[n - 1]);

	// only the middle constraint is draggable
	this.vertices = new ArrayList();
	this.vertices.add(fixed_vertices.get(2));

	ArrayList edges = new ArrayList();
	for (int i = 0; i < n - 1; i++) {
	    edges.add(new Edge(v[i], v[i + 1]));
	}

	curvePrimo = new CurvePrimo();

	// Text that is not a number makes the Double constructor throw NumberFormatException, and
	// reset stops before compiling.
	curvePrimo.WEIGHT_FOR_CONSTRAINTS = new Double(textField.getText());
	curvePrimo.compile(vertices, fixed_vertices, edges, null, null, null);

	// Clearing vws hides the gradient lines until the next global update.
	vws = null;
	repaint();
    }

    void solve_global() {
	// The result of update_global is kept for show_vws to draw.
	vws = this.curvePrimo.update_global();
	repaint();
    }

    void solve_local() {
	this.curvePrimo.update_local();
	vws = null;
	repaint();
    }

    double[] vws;

    void show_vws(Graphics g) {
	if (vws == null)
	    return;

	ArrayList edges = curvePrimo.get_edges();

	// vws holds six values per edge, excluding the first and last edges: entries 6i..6i+2 are t
	// and 6i+3..6i+5 are w for edge i+1. The cyan line from midpoint m shows t + m × w, and the
	// magenta line from the end shows (end - m) × w.
	for (int i = 0; i < edges.size() - 2; i++) {
	    Edge edge = (Edge) edges.get(i + 1);
	    Vector3 t = new Vector3(vws[i * 6 + 0], vws[i * 6 + 1], vws[i * 6
		    + 2]);
	    Vector3 w = new Vector3(vws[i * 6 + 3], vws[i * 6 + 4], vws[i * 6
		    + 5]);

	    Vertex m = edge.get_mid_vertex();

	    t = Vector3.add(t, Vector3.cross_product(m, w));
	    Point p = world_coords_to_screen_coords(m);
	    Point q = world_coords_to_screen_coords(Vertex.translate(m, t));
	    g.setColor(Color.cyan);
	    g.drawLine(p.x, p.y, q.x, q.y);

	    Vector3 m_to_end = new Vector3(m, edge.end);
	    Vector3 vec = Vector3.cross_product(m_to_end, w);

	    p = world_coords_to_screen_coords(edge.end);
	    q = world_coords_to_screen_coords(Vertex.translate(edge.end, vec));
	    g.setColor(Color.magenta);
	    g.drawLine(p.x, p.y, q.x, q.y);

	}

    }

    // mouse drag
    Vertex grabbed_vertex;
    Vertex prev_p;
    int grabbed_edge_index;

    boolean start_dragging(Point p) {
	grabbed_vertex = null;
	for (int i = 0; i < vertices.size(); i++) {
	    Vertex v = (Vertex) vertices.get(i);
	    Point q = world_coords_to_screen_coords(v);
	    // A hit is a press within 2R = 10 pixels, compared on squared distances; the first match
	    // wins.
	    if ((p.x - q.x) * (p.x - q.x) + (p.y - q.y) * (p.y - q.y) < 4 * R
		    * R) {
		grabbed_vertex = v;
		prev_p = screen_coords_to_world_coords(p);
		return true;
	    }
	}
	return false;
    }

    void dragging(Point _p) {
	if (grabbed_vertex == null)
	    return;
	Vertex p = screen_coords_to_world_coords(_p);
	// The vertex moves by the world-space difference between this and the previous mouse position.
	grabbed_vertex.add_self(new Vector3(prev_p, p));
	prev_p = p;
	repaint();
    }

    Vertex screen_coords_to_world_coords(Point p) {
	// This inverts world_coords_to_screen_coords: with N = 20, one world unit is 25 pixels in x
	// and 50 in y, with the origin at screen (100, 400), so screen x 350 maps to world x 10.
	return new Vertex((p.x - 100) / (500.0 / N), (p.y - 400) / 50.0, 0);
    }

    Point world_coords_to_screen_coords(Vertex v) {
	return new Point((int) (100 + v.x * (500.0 / N)),
		(int) (400 + v.y * 50.0));
    }

    // mouse drag edge
    boolean start_dragging_edge(Point p) {
	// curvePrimo.edgesをみていく
	ArrayList edges = curvePrimo.get_edges();
	for (int i = 0; i < edges.size(); i++) {
	    Edge edge = (Edge) edges.get(i);
	    Point q = world_coords_to_screen_coords(edge.mid_vertex());
	    if ((p.x - q.x) * (p.x - q.x) + (p.y - q.y) * (p.y - q.y) < 4 * R
		    * R) {
		grabbed_edge_index = i;
		prev_p = screen_coords_to_world_coords(p);
		return true;
	    }
	}
	return false;
    }

    void dragging_edge(Point _p) {
	Vertex p = screen_coords_to_world_coords(_p);

	// grabbed_edge_index is a position in get_edges used directly on edgePrisms, which assumes
	// both share one order.
	curvePrimo.edgePrisms[grabbed_edge_index]
		.translate(new Vector3(prev_p, p));

	prev_p = p;
	repaint();
    }

    void finish_dragging() {
	// Each solve call repaints; the final repaint shows the curve after all twenty updates.
	for (int i = 0; i < 10; i++)
	    solve_global();
	for (int i = 0; i < 10; i++)
	    solve_local();
	repaint();
    }

    // mouse
    public int operation_status;
    public static final int NONE = 0;
    public static final int DRAG_VERTEX = 1;
    public static final int DRAG_EDGE = 2;

    public class MouseDispatcher extends MouseAdapter implements
	    MouseMotionListener {

	boolean right_button;

	public void mouseMoved(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	    Point p = e.getPoint();

	    // The button is recorded at press time because mouseReleased reads it to decide on the
	    // automatic update.
	    right_button = ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0);

	    // A vertex hit takes priority over an edge midpoint when both are in range.
	    if (start_dragging(p)) {
		operation_status = DRAG_VERTEX;
	    } else if (start_dragging_edge(p)) {
		operation_status = DRAG_EDGE;
	    } else {
		operation_status = NONE;
	    }
	}

	public void mouseDragged(MouseEvent e) {
	    Point p = e.getPoint();

	    switch (operation_status) {
	    case DRAG_VERTEX:
		dragging(p);
		break;
	    case DRAG_EDGE:
		dragging_edge(p);
		break;
	    }
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	    Point p = e.getPoint();
	    // The automatic update runs after any right-button release, even when nothing was grabbed.
	    if (right_button) {
		finish_dragging();
	    }
	}
    }
}
