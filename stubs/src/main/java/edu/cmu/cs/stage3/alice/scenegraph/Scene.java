package edu.cmu.cs.stage3.alice.scenegraph;

import edu.cmu.cs.stage3.math.Matrix44;

/** Stand-in for the 3D scene-graph library: the root of a scene, whose frame is the world's. */
public class Scene extends ReferenceFrame {
	Background background;

	public void setBackground(Background background) {
		this.background = background;
		changed();
	}

	public Background getBackground() {
		return background;
	}

	public Matrix44 getAbsoluteTransformation() {
		return new Matrix44();
	}
}
