package ui;

import java.util.ArrayList;

import teddy.Polyhedron;
import teddy.SurfacePath;
import teddy.Vertex;

/**
 * A curve on a model, as the tools grab it: its path of mesh vertices and the tube that shows
 * it. The tubes on show are kept here, as a model's list of curves is made anew on each update.
 */
public class ControlCurve {
	Model model;
	SurfacePath surfacePath;
	SurfaceLine surfaceLine;

	/** The curves whose tubes are on show. */
	static ArrayList shown = new ArrayList();

	ControlCurve(Model model, SurfacePath surfacePath) {
		this.model = model;
		this.surfacePath = surfacePath;
		surfaceLine = new SurfaceLine(model, surfacePath);
	}

	/** The same curve on a copy of its mesh, whose vertices have the same indices; not on show. */
	ControlCurve copy(Model model, Polyhedron polyhedron) {
		SurfacePath path = new SurfacePath();
		for (int i = 0; i < surfacePath.size(); i++) {
			Vertex v = polyhedron.vertices(surfacePath.getVertex(i).index);
			path.add(v, v);
		}
		path.loop = surfacePath.loop;
		return new ControlCurve(model, path);
	}

	/** Shows the model's curves in place of those it showed before. */
	static void set_control_curve_visuals(Model model) {
		for (int i = shown.size() - 1; i >= 0; i--) {
			ControlCurve curve = (ControlCurve) shown.get(i);
			if (curve.model == model) {
				curve.surfaceLine.delete();
				shown.remove(i);
			}
		}
		for (int i = 0; i < model.curves.size(); i++) {
			ControlCurve curve = (ControlCurve) model.curves.get(i);
			curve.surfaceLine.lineVisual.setParent(model.modelVehicle);
			shown.add(curve);
		}
	}

	static void delete_control_curve_visuals() {
		for (int i = 0; i < shown.size(); i++)
			((ControlCurve) shown.get(i)).surfaceLine.delete();
		shown.clear();
	}

	/** The model's tubes follow its moved vertices. */
	static void update_position_of_curve_visuals(Model model) {
		for (int i = 0; i < shown.size(); i++) {
			ControlCurve curve = (ControlCurve) shown.get(i);
			if (curve.model == model)
				curve.surfaceLine.update_geometry();
		}
	}

	/** The tubes take the colour of their edges again, after a curve became sharp or smooth. */
	static void update_appearance_of_curve_visuals() {
		for (int i = 0; i < shown.size(); i++) {
			ControlCurve curve = (ControlCurve) shown.get(i);
			curve.surfaceLine.delete();
			curve.surfaceLine = new SurfaceLine(curve.model, curve.surfacePath);
			curve.surfaceLine.lineVisual.setParent(curve.model.modelVehicle);
		}
	}
}
