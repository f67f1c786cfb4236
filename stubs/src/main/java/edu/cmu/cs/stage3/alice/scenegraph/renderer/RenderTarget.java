package edu.cmu.cs.stage3.alice.scenegraph.renderer;

import java.awt.Graphics;

/** Stand-in for the 3D scene-graph library's renderer: where a picture is drawn. */
public abstract class RenderTarget {
	/** A new Graphics for the picture being made, in pixels. */
	public abstract Graphics getOffscreenGraphics();

	public abstract void markDirty();
}
