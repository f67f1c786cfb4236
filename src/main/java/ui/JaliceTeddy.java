package ui;

import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import edu.cmu.cs.stage3.math.Vector3;

import teddy.LaplacianSmoothing;
import teddy.LaplacianSmoothing3;
import teddy.LaplacianSmoothing4;
import teddy.LaplacianSmoothing5;
import teddy.LoopSubdivision;
import teddy.Remesh;
import teddy.WillmoreQuad2;

/**
 * The hub of the modeller: its models, its settings, its tools, and the commands the buttons,
 * the menu and the tools call. Mouse events are queued and handed to the current tool on the
 * renderer's thread; commands and that hand-over take turns.
 */
public class JaliceTeddy implements MouseListener, MouseMotionListener, KeyListener {
	/**
	 * Static, so all instances share one frame, one model list and one pick.
	 */
	static JaliceFrame jaliceFrame;
	static Vector models = new Vector();
	static Model pickedModel;

	static boolean wireframe = false;
	static boolean show_curvature = false;
	static boolean show_surfacelines = true;
	/** Show the curvature the fairing aims at rather than the surface's own. */
	public static boolean show_target_curvature = false;

	static boolean USE_WILLMORE = false;
	static boolean USE_EDGE_MVC = false;
	static int NUM_MVC_ITERS = 4;
	/** A tunnel keeps its middle ring as its curve, rather than the two loops. */
	public static boolean CENTER_LOOP = false;
	boolean AUTOMATIC_SMOOTHING = true;

	static boolean auto_rotation = false;

	Tool[] tools;
	Tool current;
	DrawTool drawTool;
	/**
	 * The AWT thread fills this through queue, and process_mouseEvents empties it on the
	 * renderer's idle thread. It is guarded by its own lock.
	 */
	final List mouseEvents = new ArrayList();
	String filename;

	public JaliceTeddy() {
	}

	/** Makes the tools, in the order the buttons name them: draw, erase, change, rub, pull. */
	public void init() {
		drawTool = new DrawTool(this);
		tools = new Tool[] { drawTool, new EraseTool(this), new ChangeTool(this), new RubTool(this), new PullTool(this) };
		current = drawTool;
		jaliceFrame.setCursor(current.cursor);
	}

	//-------------------------------------------------------------------------------------
	//  mouse and keys
	//-------------------------------------------------------------------------------------

	void queue(MouseEvent e) {
		// Locks the list, not this, so an AWT event is queued at once even while a command holds
		// this.
		synchronized (mouseEvents) {
			mouseEvents.add(e);
		}
	}

	public void mousePressed(MouseEvent e) {
		queue(e);
	}

	public void mouseDragged(MouseEvent e) {
		queue(e);
	}

	public void mouseReleased(MouseEvent e) {
		queue(e);
	}

	public void mouseMoved(MouseEvent e) {
		queue(e);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	/** Hands the queued mouse events to the current tool. */
	public synchronized void process_mouseEvents() {
		List events;
		synchronized (mouseEvents) {
			// Copied and cleared under the lock. The events then run outside it, so new ones can
			// be queued in the meantime.
			events = new ArrayList(mouseEvents);
			mouseEvents.clear();
		}
		// Events taken while there is no current tool are dropped, not kept for later.
		if (current == null || events.isEmpty())
			return;
		for (int i = 0; i < events.size(); i++) {
			MouseEvent e = (MouseEvent) events.get(i);
			try {
				switch (e.getID()) {
				case MouseEvent.MOUSE_PRESSED:
					current.mousePressed(e);
					break;
				case MouseEvent.MOUSE_DRAGGED:
					current.mouseDragged(e);
					break;
				case MouseEvent.MOUSE_RELEASED:
					current.mouseReleased(e);
					break;
				case MouseEvent.MOUSE_MOVED:
					current.mouseMoved(e);
					break;
				}
			} catch (Throwable t) {
				// A failing handler is printed and the rest of the batch still runs; the repaint
				// follows regardless.
				t.printStackTrace();
			}
		}
		jaliceFrame.repaint();
	}

	/** Turns the models a little when they are set turning. */
	public synchronized void tick() {
		if (!auto_rotation || current == null)
			return;
		for (int i = 0; i < models.size(); i++) {
			Model m = (Model) models.get(i);
			if (m.parentModel == null)
				m.modelVehicle.rotate(Vector3.Y_AXIS, 0.02, jaliceFrame.scene);
		}
		view_changed();
	}

	public static void start_auto_rotation() {
		auto_rotation = !auto_rotation;
	}

	public void paintOverlay(Graphics g) {
		if (current != null)
			current.paint(g);
	}

	void view_changed() {
		if (current != null)
			current.view_changed();
		jaliceFrame.repaint();
	}

	//-------------------------------------------------------------------------------------
	//  models
	//-------------------------------------------------------------------------------------

	/** The front-most model seen at (x, y), or null; it becomes the picked model. */
	public Model pickModel(int x, int y) {
		Model nearest = null;
		double nearest_depth = Double.MAX_VALUE;
		for (int i = 0; i < models.size(); i++) {
			Model m = (Model) models.get(i);
			Vector3[] hit = m.pick_localPt(new Point(x, y));
			if (hit == null)
				continue;
			// Depth is the hit's z in the camera frame. The smallest wins, and on a tie the
			// earlier model stays.
			double depth = jaliceFrame.change_coords(hit[0], m.modelVehicle, jaliceFrame.cameraVehicle).z;
			if (depth < nearest_depth) {
				nearest_depth = depth;
				nearest = m;
			}
		}
		// A miss returns null and keeps the previous pick.
		if (nearest != null)
			pickedModel = nearest;
		return nearest;
	}

	/** The model to work on: the picked one while it lives, else the newest, else null. */
	public Model get_model() {
		// The contains test drops a pick that an undo or a load has replaced.
		if (pickedModel != null && models.contains(pickedModel))
			return pickedModel;
		return models.isEmpty() ? null : (Model) models.lastElement();
	}

	public synchronized void clear() {
		// Deletes from a copy, so the loop walks the models as they were before any change delete
		// may make.
		Vector all = Util.duplicateVector(models);
		for (int i = 0; i < all.size(); i++)
			((Model) all.get(i)).delete();
		models.clear();
		pickedModel = null;
		drawTool.cancel_ongoing_operation();
		Pull.update_onscreen_snap_targets(null);
		Ball.delete_balls();
		view_changed();
	}

	public void pushUndo() {
		Undo.pushUndo(models);
	}

	public synchronized void undo() {
		// The pick is kept by position: the restored model at the same index becomes picked,
		// otherwise get_model chooses. A null from popUndo leaves the models as they are.
		int picked = models.indexOf(pickedModel);
		Vector restored = Undo.popUndo(Util.duplicateVector(models));
		if (restored != null) {
			models = restored;
			pickedModel = picked >= 0 && picked < models.size() ? (Model) models.get(picked) : get_model();
		}
		drawTool.cancel_ongoing_operation();
		view_changed();
	}

	/** Shaded, then wireframe, then shaded in curvature colours, then shaded again. */
	public synchronized void change_style() {
		if (wireframe) {
			wireframe = false;
			show_curvature = true;
		} else if (show_curvature)
			show_curvature = false;
		else
			wireframe = true;
		for (int i = 0; i < models.size(); i++)
			((Model) models.get(i)).setStyle();
		jaliceFrame.repaint();
	}

	public synchronized void switch_tool(int i) {
		// Any stroke under way is cancelled, so it isn't left to the next tool.
		drawTool.cancel_ongoing_operation();
		current = tools[i];
		jaliceFrame.setCursor(current.cursor);
		view_changed();
	}

	/** Shows the model anew after its mesh changed, its patches made again. */
	void mesh_changed(Model m) {
		m.polyhedron.patches = null;
		m.update();
		view_changed();
	}

	//-------------------------------------------------------------------------------------
	//  fairing
	//-------------------------------------------------------------------------------------

	public synchronized void laplacian_smooth3() {
		// Runs the same passes as EraseTool.finish_erasing, without its Willmore step.
		Model m = get_model();
		if (m == null)
			return;
		if (USE_EDGE_MVC) {
			for (int i = 0; i < NUM_MVC_ITERS; i++)
				LaplacianSmoothing5.smooth(m.polyhedron);
		} else {
			for (int i = 0; i < 8; i++)
				LaplacianSmoothing4.smooth(m.polyhedron);
		}
		mesh_changed(m);
	}

	public synchronized void laplacian_smooth() {
		Model m = get_model();
		if (m == null)
			return;
		LaplacianSmoothing.smooth(m.polyhedron);
		mesh_changed(m);
	}

	/** The cotangent-named smoothing: LaplacianSmoothing3 over the whole mesh. */
	public synchronized void laplacian_smooth2() {
		Model m = get_model();
		if (m == null)
			return;
		LaplacianSmoothing3.smooth(m.polyhedron);
		mesh_changed(m);
	}

	public synchronized void willmore_precomp() {
		Model m = get_model();
		if (m == null)
			return;
		WillmoreQuad2.smooth_nonlinearRHS_precompute_addareaterm(m.polyhedron);
		mesh_changed(m);
	}

	public synchronized void willmore_recomp() {
		Model m = get_model();
		if (m == null)
			return;
		WillmoreQuad2.smooth_nonlinearRHS(m.polyhedron);
		mesh_changed(m);
	}

	public synchronized void willmore_unconstrained() {
		Model m = get_model();
		if (m == null)
			return;
		WillmoreQuad2.smooth_nonlinearRHS_unconstrained(m.polyhedron);
		mesh_changed(m);
	}

	public synchronized void subdivide() {
		// Undo is pushed before the mesh changes, even when there is no model.
		pushUndo();
		Model m = get_model();
		if (m == null)
			return;
		LoopSubdivision.subdivide(m.polyhedron);
		mesh_changed(m);
	}

	public synchronized void remesh() {
		pushUndo();
		Model m = get_model();
		if (m == null)
			return;
		Remesh.remesh(m.polyhedron);
		mesh_changed(m);
	}

	//-------------------------------------------------------------------------------------
	//  files
	//-------------------------------------------------------------------------------------

	/** Reads a model saved by this program, or a plain .obj file, in place of the models shown. */
	public void load() {
		FileDialog dialog = new FileDialog(jaliceFrame, "open", FileDialog.LOAD);
		dialog.setVisible(true);
		if (dialog.getFile() != null)
			load(new File(dialog.getDirectory(), dialog.getFile()).getPath());
	}

	synchronized void load(String path) {
		Model root;
		try {
			try {
				// The program's own format is tried first. Any RuntimeException falls back to the
				// plain .obj reader, and a second failure leaves the shown models in place.
				root = ObjFile._load(path);
			} catch (RuntimeException e) {
				root = ObjFile.load(path);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			return;
		}
		if (root == null)
			return;
		// Cleared only after a successful read, so a failed open keeps the current models.
		clear();
		root.modelVehicle.setParent(jaliceFrame.scene);
		// Child models of root join models too.
		models.addAll(root.get_descendent_models());
		// clear() took every curve off show, the opened models' too
		for (int i = 0; i < models.size(); i++)
			((Model) models.get(i)).updateControlCurves();
		// Set after clear, because clear resets the pick.
		pickedModel = root;
		filename = path;
		view_changed();
	}

	public void save() {
		if (filename == null)
			saveas();
		else
			save(filename);
	}

	synchronized void save(String path) {
		Model m = get_model();
		// Writes the tree that holds the picked or newest model; other root models are not saved.
		if (m != null)
			ObjFile.save(m.getRootModel(), path);
	}

	public void saveas() {
		FileDialog dialog = new FileDialog(jaliceFrame, "save as", FileDialog.SAVE);
		dialog.setVisible(true);
		if (dialog.getFile() == null)
			return;
		filename = new File(dialog.getDirectory(), dialog.getFile()).getPath();
		// A name without the extension gets it, so "shape" is saved and remembered as "shape.obj".
		if (!filename.endsWith(".obj"))
			filename += ".obj";
		save(filename);
	}

	/**
	 * Writes each model's triangles, as drawn, into a folder of its own under the one chosen:
	 * vertices.bin and indices.bin, as JaliceFrame.loadIndexedTriangleArray reads them.
	 */
	public void exportToAlice() {
		FileDialog dialog = new FileDialog(jaliceFrame, "export to alice...", FileDialog.SAVE);
		dialog.setVisible(true);
		if (dialog.getFile() == null)
			return;
		File folder = new File(dialog.getDirectory(), dialog.getFile());
		try {
			for (int i = 0; i < models.size(); i++) {
				// Folders are named by list index (model0, model1 and so on), child models
				// included.
				File dir = new File(folder, "model" + i);
				dir.mkdirs();
				Model m = (Model) models.get(i);
				OutputStream os = new FileOutputStream(new File(dir, "vertices.bin"));
				m.modelITA.storeVertices(os);
				os.close();
				os = new FileOutputStream(new File(dir, "indices.bin"));
				m.modelITA.storeIndices(os);
				os.close();
			}
		} catch (IOException e) {
			// The first error stops the export; folders already written stay.
			e.printStackTrace();
		}
	}
}
