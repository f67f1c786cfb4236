package edu.cmu.cs.stage3.alice.scenegraph.renderer.event;

/** Stand-in for the 3D scene-graph library's renderer: called again and again on the renderer's thread. */
public interface RendererListener {
	void idle(RendererEvent e);
}
