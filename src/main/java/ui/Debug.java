package ui;

import java.util.ArrayList;

/** What the geometry code records for a look while it works: vertices, and frames at vertices. */
public class Debug {
	public static ArrayList vertices = new ArrayList();
	public static ArrayList frames = new ArrayList();

	public static void clear_frames() {
		frames = new ArrayList();
	}

	/** A 3x3 rotation R at vertex v. */
	public static void add_frame(teddy.Vertex v, double[][] R) {
		frames.add(new Object[] { v, R });
	}
}
