package ui;

/** The hub of the modeller: its models, its settings, and the commands the tools and buttons call. */
public class JaliceTeddy {
	static boolean wireframe = false;
	static boolean show_curvature = false;
	static boolean show_surfacelines = true;
	/** Show the curvature the fairing aims at rather than the surface's own. */
	public static boolean show_target_curvature = false;

	static boolean USE_WILLMORE = false;
	static boolean USE_EDGE_MVC = false;
	static int NUM_MVC_ITERS = 4;
	/** A tunnel keeps its middle ring as its curve, rather than the two loops. */
	public static boolean CENTER_LOOP = false;
	boolean AUTOMATIC_SMOOTHING = true;
}
