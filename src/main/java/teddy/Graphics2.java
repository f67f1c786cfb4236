/*
 * Draws lines of a chosen width with round caps and joins, and outlines rectangles, on AWT
 * graphics.
 */
package teddy;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/** Wide lines and boxes on AWT graphics. */
public class Graphics2 {
	public static void drawWideLine(Graphics g, int x0, int y0, int x1, int y1, int width) {
		Graphics2D g2 = (Graphics2D) g;
		java.awt.Stroke stroke = g2.getStroke();
		g2.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.drawLine(x0, y0, x1, y1);
		// Puts back the caller's stroke so that later drawing keeps its own width.
		g2.setStroke(stroke);
	}

	public static void drawRect(Graphics g, Rectangle r) {
		g.drawRect(r.x, r.y, r.width, r.height);
	}
}
