package edu.cmu.cs.stage3.alice.scenegraph;

import javax.vecmath.Point3d;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;

/** Stand-in for the 3D scene-graph library: a vertex with a position, a normal and texture coordinates. */
public class Vertex3d {
	public Point3d position = new Point3d();
	public Vector3d normal = new Vector3d();
	public TexCoord2f textureCoordinate0 = new TexCoord2f();

	public Vertex3d(int format) {
	}
}
