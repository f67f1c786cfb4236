package edu.cmu.cs.stage3.alice.scenegraph;

/** Stand-in for the 3D scene-graph library: a colour with components from 0 to 1. */
public class Color {
	public static final Color WHITE = new Color(1, 1, 1);
	public static final Color BLACK = new Color(0, 0, 0);
	public static final Color RED = new Color(1, 0, 0);
	public static final Color BLUE = new Color(0, 0, 1);

	public final double red, green, blue, alpha;

	public Color(double red, double green, double blue) {
		this(red, green, blue, 1);
	}

	public Color(double red, double green, double blue, double alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}
}
