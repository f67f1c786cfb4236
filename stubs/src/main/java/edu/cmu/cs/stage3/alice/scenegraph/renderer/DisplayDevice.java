package edu.cmu.cs.stage3.alice.scenegraph.renderer;

/** Stand-in for the 3D scene-graph library's renderer: a display the picture may go to. */
public class DisplayDevice {
}
