/*
 * Keeps one undo snapshot. pushUndo copies the given models and relinks parent and child
 * references among the copies. popUndo deletes the live models, puts the copies back into the
 * scene and returns them. Each push replaces the previous snapshot.
 */
package ui;

import java.util.Hashtable;
import java.util.Vector;

/**
 *  Undo routine
 */
public class Undo{
	static Vector stored_models;

	public static void pushUndo(Vector models){
		stored_models = new Vector();

		//for dictionary

		Hashtable hash = new Hashtable();
		for (int i=0; i<models.size(); i++){
			Model model = ((Model)models.elementAt(i));
			Model stored_model = model.copy();
			hash.put(model, stored_model);
			stored_models.addElement(stored_model);
		}

		for (int i=0; i<stored_models.size(); i++){
			Model model = ((Model)stored_models.elementAt(i));
		
			// Copies still point at the original models, so the map swaps each link for its copy;
			// a model outside the pushed list becomes null.
			if (model.parentModel != null){
				model.parentModel = (Model)hash.get(model.parentModel);
			}
			Vector childrenModels = new Vector();
			for (int j=0; j<model.childrenModels.size(); j++){
				Model childModel = ((Model)model.childrenModels.elementAt(j));
				childrenModels.addElement(hash.get(childModel));
			}
			model.childrenModels = childrenModels;
		}
	}

	public static Vector popUndo(Vector models){
		if (stored_models == null)
			return null;

		for (int i=0; i<models.size(); i++){
			Model model = ((Model)models.elementAt(i));
			model.delete();
		}

		for (int i=0; i<stored_models.size(); i++){
			Model model = ((Model)stored_models.elementAt(i));
			// add all things to scene
			if (model.parentModel != null){
				model.modelVehicle.setParent(model.parentModel.modelVehicle);
			}else{
				model.modelVehicle.setParent(JaliceTeddy.jaliceFrame.scene);
			}
			
			model.polyhedron.patches = null;
			model.update();
		}
		Vector result = stored_models;
		// Clearing the snapshot makes a second pop without a new push return null.
		stored_models = null;
		return result;
	}
}
