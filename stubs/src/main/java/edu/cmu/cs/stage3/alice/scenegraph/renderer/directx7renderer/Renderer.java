package edu.cmu.cs.stage3.alice.scenegraph.renderer.directx7renderer;

/** Stand-in for the DirectX 7 renderer, which is not rebuilt: the Java2D stand-in renderer under its name. */
public class Renderer extends edu.cmu.cs.stage3.alice.scenegraph.renderer.Renderer {
}
