/*
 * Draws a SurfacePath as a thin solid tube. update_geometry turns each path vertex into a
 * scene-space point through the model and repeats the first point when the path loops.
 * set_line_geometry then sweeps a ring of DIV vertices along the points and joins neighbouring
 * rings with triangles. The tube is one IndexedTriangleArray on one Visual, and each update
 * rebuilds it in place. The colour is chosen once, from the path's first edge.
 */
package ui;

import edu.cmu.cs.stage3.alice.scenegraph.Appearance;
import edu.cmu.cs.stage3.alice.scenegraph.Color;
import edu.cmu.cs.stage3.alice.scenegraph.FillingStyle;
import edu.cmu.cs.stage3.alice.scenegraph.IndexedTriangleArray;
import edu.cmu.cs.stage3.alice.scenegraph.ShadingStyle;
import edu.cmu.cs.stage3.alice.scenegraph.Vertex3d;
import edu.cmu.cs.stage3.alice.scenegraph.Visual;
import edu.cmu.cs.stage3.math.Vector3;

import java.util.Vector;

import teddy.Edge;
import teddy.SurfacePath;

/**
 *  This actually draws surfacepaths
 */

public class SurfaceLine{
	Model model;
	SurfacePath surfacePath;
	
	/**
	 * One scene-space point per path vertex, rebuilt on every update_geometry.
	 */
	Vector positions;
	Color color = Color.RED;

	public static final Color SHARP = Color.RED;
	public static final Color SMOOTH = Color.BLUE;


	IndexedTriangleArray lineArray;
	Visual lineVisual;
	int size;

	/**
	 * Releases the triangle array on garbage collection; delete only detaches it.
	 */
	@Override
	public void finalize(){
		lineArray.release();
	}
	
	public SurfaceLine(Model model, SurfacePath p){
		this.model = model;
		this.surfacePath = p;
		// Blue marks a non-sharp seam edge, and red marks anything else.
		this.color = is_smooth_seam() ? SMOOTH : SHARP;

		lineVisual = new Visual();
		lineArray = new IndexedTriangleArray();
		lineVisual.setGeometry(lineArray);
		
		Appearance lineAppearance = new Appearance();
		lineVisual.setFrontFacingAppearance(lineAppearance);
		lineAppearance.setDiffuseColor(color);
		lineAppearance.setShadingStyle(ShadingStyle.SMOOTH);
		lineAppearance.setFillingStyle(FillingStyle.SOLID);
		
		// add points
		update_geometry();
	}
	
	public void delete(){
		this.lineVisual.setParent(null);
		this.lineVisual.setGeometry(null);
	}
	
	public void update_geometry(){
		positions = new Vector();
		for(int i = 0; i< surfacePath.size();i++){
			Vector3 pos = model.teddyVertex_to_jaliceVector3(surfacePath.getVertex(i));
			addPoint(pos);
		}
		// Repeating the first vertex closes the tube, so a loop of n vertices gives n+1 points and
		// n segments.
		if (surfacePath.loop){
			Vector3 pos = model.teddyVertex_to_jaliceVector3(surfacePath.getVertex(0));
			addPoint(pos);
		}


		set_line_geometry();
	}

	//check whether this curve lies on a smooth (non-sharp) seam
	boolean is_smooth_seam(){
		// Needs at least two path vertices, and the edge between the first two alone decides the
		// colour of the whole line.
		Edge edge = surfacePath.getVertex(0).get_common_edge(surfacePath.getVertex(1));
		if (edge != null && !edge.sharp && edge.on_seam())
			return true;
		else
			return false;
	}
	public void addPoint(Vector3 pos){
		positions.addElement(pos);
	}
	public Vector3 getPosition(int i){
		return ((Vector3)(positions.elementAt(i)));
	}

	/**
	 * Vertices per ring, so each segment becomes 2*DIV triangles.
	 */
	public final int DIV = 8;
	public final double RADIUS = .008;


	/**
	 * Needs at least two points, and three if the last segment has zero length; size is the
	 * segment count. For 4 points, size is 3, giving 32 vertices and 144 indices.
	 */
	public void set_line_geometry(){
		size = positions.size()-1;

		Vector total_vertices = new Vector();
		Vector total_indices = new Vector();

		Vector3 p0, p1, p2;
		Vector3 vec0, vec1;
		Vector3 cross0, cross1;

		p0 = getPosition(0);
		p1 = getPosition(1);
		vec0 = Vector3.subtract(p1, p0);
		// X is tried as the reference axis first, and Y is used when X is parallel to the first
		// segment.
		Vector3 up = Vector3.X_AXIS;
		if (Vector3.crossProduct(vec0, up).getLength() == 0)
			up = Vector3.Y_AXIS;
		cross0 = Vector3.crossProduct(vec0, up);
		cross0.normalize();
		cross1 = Vector3.crossProduct(vec0, cross0);
		cross1.normalize();

		add_ring(p0, cross0, cross1, total_vertices);

		for (int i=1; i<size; i++){
			p0 = getPosition(i-1);
			p1 = getPosition(i);
			p2 = getPosition(i+1);

			vec0 = Vector3.subtract(p1, p0);
			vec1 = Vector3.subtract(p2, p1);

			// Each interior frame comes from both neighbouring segments and the previous cross0,
			// so the ring bisects the bend and stays aligned with the ring before it.
			cross1 = Vector3.add(Vector3.crossProduct(vec0, cross0), Vector3.crossProduct(vec1, cross0));
			cross1.normalize();	
			cross0 = Vector3.add(Vector3.crossProduct(cross1, vec0), Vector3.crossProduct(cross1, vec1));
			cross0.normalize();

			add_ring(p1, cross0, cross1, total_vertices);
		}
		p1 = getPosition(size-1);
		p2 = getPosition(size);
		vec1 = Vector3.subtract(p2, p1);
		// A zero-length last segment would give a zero cross product, so the direction is taken
		// from the second-to-last point instead.
		if (vec1.x == 0 && vec1.y == 0 && vec1.z == 0){
			System.out.println("isNaN in SurfaceLine " + p1 + " " + p2);
			vec1 = Vector3.subtract(p2, getPosition(size-2));
		}
		cross1 = Vector3.crossProduct(vec1, cross0);
		cross1.normalize();
		cross0 = Vector3.crossProduct(cross1, vec1);
		cross0.normalize();

		add_ring(p2, cross0, cross1, total_vertices);

		for (int i=0; i<size; i++){
			for (int j=0; j<DIV; j++){
				// Two triangles per ring step join ring i to ring i+1, and mod wraps the step: for
				// i=0 and j=7 they are (7,0,15) and (0,8,15).
				total_indices.addElement(new Integer(i*DIV+Util.mod(j+0,DIV)));
				total_indices.addElement(new Integer(i*DIV+Util.mod(j+1,DIV)));
				total_indices.addElement(new Integer((i+1)*DIV+Util.mod(j+0,DIV)));
				
				total_indices.addElement(new Integer(i*DIV+Util.mod(j+1,DIV)));
				total_indices.addElement(new Integer((i+1)*DIV+Util.mod(j+1,DIV)));
				total_indices.addElement(new Integer((i+1)*DIV+Util.mod(j+0,DIV)));
			}
		}

		Vertex3d[] lineVertices = lineArray.getVertices();
		int[] lineIndices = lineArray.getIndices();
		// After the first build, the arrays the geometry already holds are refilled; only the
		// first call allocates them at the new size.
		if (lineArray.getVertices() == null){//first time
			lineVertices = new Vertex3d[total_vertices.size()];
			lineIndices = new int[total_indices.size()];
		}
		for (int i=0; i<total_vertices.size(); i++){
			lineVertices[i] = ((Vertex3d)total_vertices.elementAt(i));
		}
		for (int i=0; i<total_indices.size(); i++){
			lineIndices[i] = ((Integer)total_indices.elementAt(i)).intValue();
		}
		lineArray.setVertices(lineVertices);
		lineArray.setIndices(lineIndices);


	}

	/**
	 * Puts DIV points at 45-degree steps on a circle of RADIUS around p, in the plane of cross0
	 * and cross1; each point's unit radial direction is also its normal.
	 */
	public void add_ring(Vector3 p, Vector3 cross0, Vector3 cross1, Vector vertices){
		for(int j=0; j<DIV; j++){
			double angle = 2*Math.PI*j/DIV;
			double x = Math.cos(angle);
			double y = Math.sin(angle);
			
			Vector3 normal = Vector3.add(Vector3.multiply(cross0,x),
																	 Vector3.multiply(cross1,y));
			Vector3 v0 = Vector3.add(p, Vector3.multiply(normal, RADIUS));
			
			vertices.addElement(createVertex(v0, normal));
		}
	}
	public Vertex3d createVertex(Vector3 v, Vector3 normal){
		Vertex3d vertex = new Vertex3d(19);
		vertex.position.set(v.x, v.y, v.z);
		vertex.normal.set(normal.x, normal.y, normal.z);

		return vertex;
	}

	/**
	 * Runs the same sweep, plus a ring at each segment's midpoint, and fills only the
	 * point-to-midpoint bands, so each segment shows as a dash over its first half. This gives
	 * 2*size+1 rings in freshly allocated arrays.
	 */
	public void set_line_geometry_dotted(){
		size = (positions.size()-1) ;
		Vector total_vertices = new Vector();
		Vector total_indices = new Vector();


		Vector3 p0, p1, p2;
		Vector3 vec0, vec1;
		Vector3 cross0, cross1;

		p0 = getPosition(0);
		p1 = getPosition(1);
		vec0 = Vector3.subtract(p1, p0);
		Vector3 up = Vector3.X_AXIS;
		if (Vector3.crossProduct(vec0, up).getLength() == 0)
			up = Vector3.Y_AXIS;
		cross0 = Vector3.crossProduct(vec0, up);
		cross0.normalize();
		cross1 = Vector3.crossProduct(vec0, cross0);
		cross1.normalize();

		add_ring(p0, cross0, cross1, total_vertices);
		add_ring(Vector3.multiply(Vector3.add(p0, p1), 0.5), cross0, cross1, total_vertices);

		for (int i=1; i<size; i++){
			p0 = getPosition(i-1);
			p1 = getPosition(i);
			p2 = getPosition(i+1);

			vec0 = Vector3.subtract(p1, p0);
			vec1 = Vector3.subtract(p2, p1);
			
			cross1 = Vector3.add(Vector3.crossProduct(vec0, cross0), Vector3.crossProduct(vec1, cross0));
			cross1.normalize();	
			cross0 = Vector3.add(Vector3.crossProduct(cross1, vec0), Vector3.crossProduct(cross1, vec1));
			cross0.normalize();

			add_ring(p1, cross0, cross1, total_vertices);
			add_ring(Vector3.multiply(Vector3.add(p1, p2), 0.5), cross0, cross1, total_vertices);
			
		}
		p1 = getPosition(size-1);
		p2 = getPosition(size);
		vec1 = Vector3.subtract(p2, p1);
			if (vec1.x == 0 && vec1.y == 0 && vec1.z == 0){
				System.out.println("isNaN in SurfaceLine ");
				vec1 = Vector3.subtract(p2, getPosition(size-2));
			}
		cross1 = Vector3.crossProduct(vec1, cross0);
		cross1.normalize();
		cross0 = Vector3.crossProduct(cross1, vec1);
		cross0.normalize();
		add_ring(p2, cross0, cross1, total_vertices);

		// Even rings lie on points and odd ones on midpoints, so stepping by 2 skips each
		// midpoint-to-point band.
		for (int i=0; i<size*2; i+=2){
			for (int j=0; j<DIV; j++){
				total_indices.addElement(new Integer(i*DIV+Util.mod(j+0,DIV)));
				total_indices.addElement(new Integer(i*DIV+Util.mod(j+1,DIV)));
				total_indices.addElement(new Integer((i+1)*DIV+Util.mod(j+0,DIV)));
				
				total_indices.addElement(new Integer(i*DIV+Util.mod(j+1,DIV)));
				total_indices.addElement(new Integer((i+1)*DIV+Util.mod(j+1,DIV)));
				total_indices.addElement(new Integer((i+1)*DIV+Util.mod(j+0,DIV)));
			}
		}

		Vertex3d[] lineVertices = new Vertex3d[total_vertices.size()];
		int[] lineIndices = new int[total_indices.size()];
		for (int i=0; i<total_vertices.size(); i++){
			lineVertices[i] = ((Vertex3d)total_vertices.elementAt(i));
		}
		for (int i=0; i<total_indices.size(); i++){
			lineIndices[i] = ((Integer)total_indices.elementAt(i)).intValue();
		}

		lineArray.setVertices(lineVertices);
		lineArray.setIndices(lineIndices);
	}

	public final double WIDTH = 0.01;
}
