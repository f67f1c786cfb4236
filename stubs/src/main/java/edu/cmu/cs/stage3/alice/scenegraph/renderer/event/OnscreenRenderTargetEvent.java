package edu.cmu.cs.stage3.alice.scenegraph.renderer.event;

/** Stand-in for the 3D scene-graph library's renderer: an event of an on-screen render target. */
public class OnscreenRenderTargetEvent extends RenderTargetEvent {
	public OnscreenRenderTargetEvent(Object source) {
		super(source);
	}
}
