/*
 * Builds a mirrored copy of a model and its whole subtree, reflected in the parent's coordinate
 * system. mirror passes the parent as both the reflection frame and the new parent. mirror_sub
 * copies the node and flips its position and axes. It then recurses so that each child copy hangs
 * under the new copy while still reflecting in the same frame, and it gathers all copies in
 * preorder.
 */
package ui;

import edu.cmu.cs.stage3.math.Matrix33;
import edu.cmu.cs.stage3.math.Vector3;

import java.util.Vector;

public class Mirror {
    /*
    mirror an object about its parent's coordinate system.
    */
    public static Vector mirror( Model vehicleModel ) {
	Model vP = vehicleModel.getParentModel();
	
	if( vP == null ) {
	    // A model without a parent has no frame to mirror about, so nothing is built.
	    return null;
	} else {
	    return mirror_sub( vehicleModel, vP, vP );
	}
    }

    public static Vector mirror_sub( Model vehicleModel, Model coordinate, Model parent ) {
	Model newModel = new Model( vehicleModel, parent );
	
	
	// 1. 座標系に関して反対側に象限を移動させる。
	Vector3 pos = vehicleModel.modelVehicle.getPosition( coordinate.modelVehicle );
	// Symmetric frames reflect across x and all others across z, and the axes below follow the
	// same choice.
	if( coordinate.symmetric ) {
	    pos.x = -pos.x;
	} else {
	    pos.z = -pos.z;
	}
	newModel.modelVehicle.setPosition( pos, coordinate.modelVehicle );

	Matrix33 orientation = vehicleModel.modelVehicle.getAxes( coordinate.modelVehicle );
	Vector3 forward = orientation.getRow( 2 );
	Vector3 up = orientation.getRow( 1 );
	
	// 2, 座標系に関して鏡像。
	if( coordinate.symmetric ) {
	    forward.x = -forward.x;
	    up.x = -up.x;
	} else {
	    forward.z = -forward.z;
	    up.z = -up.z;
	}

	// 3, 裏返す
	forward.multiply( -1 );

	newModel.modelVehicle.setOrientation( forward, up, coordinate.modelVehicle );

	Vector models = new Vector();
	models.addElement( newModel );
	for( int i=0; i<vehicleModel.childrenModels.size(); i++ ) {
	    models = Util.connectVector( 
				  models, 
				  mirror_sub( 
					     (Model)vehicleModel.childrenModels.elementAt(i), 
					     coordinate, 
					     newModel ) );
	}

	return models;
    }
    
}
