package edu.cmu.cs.stage3.alice.scenegraph;

/** Stand-in for the 3D scene-graph library: unlit, lit per face, or lit by the vertex normals. */
public enum ShadingStyle {
	NONE, FLAT, SMOOTH
}
