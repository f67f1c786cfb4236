package edu.cmu.cs.stage3.alice.scenegraph.renderer;

/** Stand-in for the 3D scene-graph library's renderer: a driver with its displays. */
public class DisplayDriver {
	public DisplayDevice getFirstDevice(boolean software) {
		return new DisplayDevice();
	}
}
