package edu.cmu.cs.stage3.alice.scenegraph.renderer;

/** Stand-in for the 3D scene-graph library's renderer: names a renderer class. */
public interface RendererInfo {
	Class getRendererClass();
}
