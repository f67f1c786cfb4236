package edu.cmu.cs.stage3.alice.scenegraph;

import edu.cmu.cs.stage3.math.Matrix44;
import edu.cmu.cs.stage3.math.Vector3;

/** Stand-in for the 3D scene-graph library: a node with a coordinate frame. */
public abstract class ReferenceFrame extends Container {
	/** The pose of this frame in the coordinates of its scene. */
	public abstract Matrix44 getAbsoluteTransformation();

	/** p, given in this frame, in the coordinates of target. */
	public Vector3 transformTo(Vector3 p, ReferenceFrame target) {
		Vector3 world = getAbsoluteTransformation().transformPoint(p);
		return Matrix44.invert(target.getAbsoluteTransformation()).transformPoint(world);
	}
}
