package edu.cmu.cs.stage3.alice.scenegraph;

/** Stand-in for the 3D scene-graph library: whether triangles are filled or drawn as lines. */
public enum FillingStyle {
	SOLID, WIREFRAME
}
