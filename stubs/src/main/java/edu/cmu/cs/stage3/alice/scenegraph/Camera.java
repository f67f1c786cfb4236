package edu.cmu.cs.stage3.alice.scenegraph;

/** Stand-in for the 3D scene-graph library: a camera that looks along its parent frame's z axis, y up. */
public abstract class Camera extends Element {
	public double near = 0.1, far = 20;
}
