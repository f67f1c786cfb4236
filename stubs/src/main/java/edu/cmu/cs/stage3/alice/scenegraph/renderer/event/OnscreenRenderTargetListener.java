package edu.cmu.cs.stage3.alice.scenegraph.renderer.event;

/**
 * Stand-in for the 3D scene-graph library's renderer: told when a frame's background is
 * cleared, when the scene is drawn (the overlay goes on now), and when the frame is shown.
 */
public interface OnscreenRenderTargetListener {
	void cleared(RenderTargetEvent e);

	void rendered(RenderTargetEvent e);

	void updated(OnscreenRenderTargetEvent e);
}
