package ui;

import edu.cmu.cs.stage3.math.Vector3;

import java.awt.Point;
import java.util.Vector;

import teddy.CleanStroke;
import teddy.Generate;
import teddy.Polyhedron;
import teddy.Vertex2D;

/**
 * Builds a separate model on a plane through the centre of the surface line. The plane is oriented
 * from the view and the line's normal.
 */
public class Extrusion {
  public static Model extrude(Model model, Vector stroke) {
    // extract axes

    Vector3 base_center=getCenter(model.surfaceLine);
    Vector3 base_normal=getNormal(model.surfaceLine);
    Vector3 camera=JaliceTeddy.jaliceFrame.cameraVehicle.getPosition(model.modelVehicle);

    // direction from the camera to the base center.
    Vector3 vp_normal=Vector3.subtract(base_center, camera);
    vp_normal.normalize();

    // project it onto the surface plane to find the line on the plane.
    Vector3 c=Vector3.crossProduct(vp_normal, base_normal);
    // Crossing twice with the normal keeps the part of the view direction that lies in the base
    // plane.
    Vector3 base_view_dir=Vector3.crossProduct(c, base_normal);
    base_view_dir.normalize();

    double base_thickness_ratio=0.85;

    Vector3 base_axis0;
    Vector3 base_axis1;
    // A value of -0.7 is about 134 degrees between the view and the normal. Below that the surface
    // is seen nearly head-on, so the normal and the reversed in-plane direction become the axes.
    if (Vector3.dotProduct(vp_normal, base_normal)>-0.7) {
	base_axis0=base_view_dir;
	base_axis1=base_normal;
    } else {
	base_axis0=base_normal;
	base_axis1=Vector3.multiply(base_view_dir, -1);
    }

    // plane
    
    Plane plane=new Plane(base_center,base_axis0,base_axis1,model.modelVehicle);
    
    // clean input strokes 
    
    int samplesize_threshold=20;
    int angle_threshold=100;
    stroke=CleanStroke.clean(stroke, samplesize_threshold, angle_threshold);
    
    // project 
    
    Vector stroke_plane0=new Vector();
    for (int i=0; i<stroke.size(); i++) {
	Vertex2D v2d=(Vertex2D)stroke.elementAt(i);
	Point p=v2d.point();
	// Points that fail to project are dropped, so stroke_plane0 can be shorter than stroke.
	Vector3 plv=plane.project_coords(p);
	// sometimes a projection fails when the view direction is parallel with the object plane.
	if (plv!=null)
	    stroke_plane0.addElement(new Vertex2D(plv.x, plv.y));
    }
    
    // then generate a mesh.
    
    // the max height may depend on the distance of the viewpoint to the handle plane. Hard to say.
    double max_height=1;
    Polyhedron newpoly=Generate.generate(stroke_plane0, base_thickness_ratio, max_height);
    
    // generate a model for this new shape.
    
    Model model2=new Model(newpoly, model);
    // Placed at the base centre in the parent model's frame.
    model2.modelVehicle.setPosition(base_center,model.modelVehicle);
    model2.modelVehicle.setOrientation(base_axis0, base_axis1, model.modelVehicle);
    
    model2.stroke=stroke_plane0;
    return model2;
  }

  static double get_thickness(SurfaceLine sl, Vector3 view_dir, Vector3 base_normal) {
      // return the ratio of the thickness along the view dir versus the range of the view-plane width

      Vector3 view_right=Vector3.crossProduct(base_normal, view_dir);

      double h1,h2,w1,w2;
      // ±10000 act as sentinels, so coordinates beyond that range set no bound. When w is 0, the
      // double division returns a non-finite value.
      h1=w1=10000;
      h2=w2=-10000;

      for (int i=0; i<sl.size; i++) {
	  Vector3 p=sl.getPosition(i);
	  double h=Vector3.dotProduct(view_dir, p);
	  double w=Vector3.dotProduct(view_right, p);
	  if (h<h1) h1=h;
	  if (h>h2) h2=h;
	  if (w<w1) w1=w;
	  if (w>w2) w2=w;
      }
      double h=h2-h1;
      double w=w2-w1;
      return h/w;
  }
  
  /**
   * Treats the line as closed, starting from the last point, and averages segment midpoints
   * weighted by length. For a square (0,0),(2,0),(2,2),(0,2) this gives (1,1). If all points
   * coincide, sum is 0 and the result is not finite.
   */
  public static Vector3 getCenter(SurfaceLine sl) {
    Vector3 ring_c=new Vector3();
    double sum=0;
    Vector3 prev=sl.getPosition(sl.size-1);
    for (int i=0; i<sl.size; i++) {
      Vector3 p=sl.getPosition(i);
      double l=Vector3.subtract(p,prev).getLength();
      Vector3 seg_c=Vector3.multiply(Vector3.add(p,prev),0.5);
      ring_c=Vector3.add(ring_c,Vector3.multiply(seg_c,l));
      sum=sum+l;
      prev=p;
    }
    ring_c=Vector3.multiply(ring_c,1/sum);
    return ring_c;
  }

  /**
   * Sums the cross products of consecutive spokes from the centre. Reversing the point order
   * reverses the normal.
   */
  public static Vector3 getNormal(SurfaceLine sl) {
    Vector3 c=getCenter(sl);
    Vector3 normal=new Vector3();
    Vector3 prev=sl.getPosition(sl.size-1);
    for (int i=0; i<sl.size; i++) {
      Vector3 p=sl.getPosition(i);
      Vector3 v0=Vector3.subtract(prev,c);
      Vector3 v1=Vector3.subtract(p,c);
      normal=Vector3.add(normal,Vector3.crossProduct(v1,v0));
      prev=p;
    }
    normal.normalize();
    return normal;
  }
}
