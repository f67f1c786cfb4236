package edu.cmu.cs.stage3.alice.scenegraph.renderer.event;

import java.util.EventObject;

/** Stand-in for the 3D scene-graph library's renderer: an event whose source is the renderer. */
public class RendererEvent extends EventObject {
	public RendererEvent(Object source) {
		super(source);
	}
}
