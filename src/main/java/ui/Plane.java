/*
 * A plane given by a base point and a normal in a reference frame, used to find where the view ray
 * through a screen point meets it. project picks the ray by camera kind. For a perspective camera
 * the ray runs from the camera position through the screen point; for an orthographic camera it
 * runs along the view direction from the screen point. The four-argument constructor also sets
 * in-plane axes so that project_coords can give the hit point as 2D coordinates.
 */
package ui;

import edu.cmu.cs.stage3.alice.scenegraph.OrthographicCamera;
import edu.cmu.cs.stage3.alice.scenegraph.ReferenceFrame;
import edu.cmu.cs.stage3.math.Vector3;

import java.awt.Point;

public class Plane {
    /* 
       plane
    */
    Vector3 base;
    Vector3 normal;
    ReferenceFrame reference;

    /* 
       2D
    */
    Vector3 x_axis;
    Vector3 y_axis;
    
    Plane(Vector3 base,
	  Vector3 normal) {
	this.base=base;
	this.normal=normal;
	reference=null;
    }

    Plane(Vector3 base,
	  Vector3 normal,
	  ReferenceFrame reference) {
	this.base=base;
	this.normal=normal;
	this.reference=reference;
    }

    public Vector3 project(Point p) {
	if( JaliceTeddy.jaliceFrame.camera instanceof OrthographicCamera ) {
	    return project_parallel(p);
	} else {
	    Vector3 cameraPoint = JaliceTeddy.jaliceFrame.cameraVehicle.getPosition( reference );
	    Vector3 screenPoint = JaliceTeddy.jaliceFrame.screen_coords_to_local_coords(
			 p, 
			 reference );
	    Vector3 cameraBase = Vector3.subtract( base, cameraPoint );
	    Vector3 cameraScreen = Vector3.subtract( screenPoint, cameraPoint );
	    // Solves for the ray parameter d with (camera + d·dir − base)·normal = 0. A ray parallel
	    // to the plane makes the denominator zero and gives a non-finite point.
	    double d = Vector3.dotProduct( cameraBase, normal ) / Vector3.dotProduct( cameraScreen, normal );
	    Vector3 projected = Vector3.add( cameraPoint, Vector3.multiply( cameraScreen, d ) );
	    return projected;
	}
    }
    
    public Vector3 project_parallel(Point p) {
	Vector3 cameraDirection = JaliceTeddy.jaliceFrame.getCameraDirection( reference );
	Vector3 screenPoint = JaliceTeddy.jaliceFrame.screen_coords_to_local_coords( 
			p, 
			reference );
	Vector3 screenBase = Vector3.subtract( base, screenPoint );
	// Same solve as the perspective case, but the ray starts at the screen point and runs along
	// the fixed camera direction.
	double d = Vector3.dotProduct( screenBase, normal ) / Vector3.dotProduct( cameraDirection, normal );
	Vector3 projected = Vector3.add( screenPoint, Vector3.multiply( cameraDirection, d ) );
	return projected;	
    }


    /* 
       2D
    */
  
    Plane(Vector3 base,
	  Vector3 normal,
	  Vector3 up_vec,
	  ReferenceFrame reference) {
	this.base=base;
	this.normal=normal;
	this.reference=reference;

	// up_vec is used unchanged as the y axis, so the 2D coordinates are true distances only when
	// up_vec and normal are unit length and perpendicular.
	x_axis=Vector3.crossProduct(up_vec, normal);
	y_axis=up_vec;
    }

    public Vector3 project_coords(Point p) {
	Vector3 pos=project(p);
	pos=Vector3.subtract(pos, base);
	double x=Vector3.dotProduct(x_axis,pos);
	double y=Vector3.dotProduct(y_axis,pos);
	return new Vector3(x,y,0);
    }
}
