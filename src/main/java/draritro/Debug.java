package draritro;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;

/** Vertices recorded while a mesh is built, drawn over the debug view. */
public class Debug {
	public static ArrayList vertices=new ArrayList();

	public static void paint(Graphics g) {
		g.setColor(Color.red);
		for (int i=0; i<vertices.size(); i++) {
			Vertex2D v=(Vertex2D)vertices.get(i);
			// Only x gets DrariTro.offset, so the dots follow whichever mesh is being painted.
			g.fillOval((int)v.x+DrariTro.offset-3, (int)v.y-3, 6, 6);
		}
	}
}
