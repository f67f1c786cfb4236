package edu.cmu.cs.stage3.alice.scenegraph.renderer.directx7renderer;

/** Stand-in for the DirectX 7 renderer's info, which the modeller loads by name: it names the stand-in renderer. */
public class RendererInfo implements edu.cmu.cs.stage3.alice.scenegraph.renderer.RendererInfo {
	public Class getRendererClass() {
		return Renderer.class;
	}
}
