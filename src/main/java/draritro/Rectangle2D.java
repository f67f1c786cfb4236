/*
 * Axis-aligned rectangle given by its minimum corner (x, y) and its width and height, with a point
 * containment test and an overlap test between two rectangles. Both tests count the border as
 * inside.
 */
package draritro;

import java.io.Serializable;

public class Rectangle2D implements Serializable {
	double x, y, width, height;

	public Rectangle2D(double x, double y, double width, double height) {
		this.x=x;
		this.y=y;
		this.width=width;
		this.height=height;
	}
	
	public Rectangle2D(Rectangle2D b) {
		this.x=b.x;
		this.y=b.y;
		this.width=b.width;
		this.height=b.height;
	}
	
	public String toString() { return x+" "+y+" "+width+" "+height; }

	public boolean contains(Vertex2D v) { 
		if (v.x>=x && v.x<=x+width && v.y>=y && v.y<=y+height) // inclusive on all borders
			return true;
		else
			return false;
	}

	/**
	 * Rejects only when one rectangle ends strictly before the other begins on some axis, so
	 * rectangles that merely touch count as overlapping. For example, (0,0,1,1) and (1,0,1,1) fail
	 * every test, since 0+1<1 is false, and return true.
	 */
	public boolean overlaps(Rectangle2D b1) {
		Rectangle2D b0=this;
		if (b0.x+b0.width<b1.x) 
			return false;
		if (b0.y+b0.height<b1.y)
			return false;
		if (b1.x+b1.width<b0.x)
			return false;
		if (b1.y+b1.height<b0.y)
			return false;
		return true;
	}	
	
	/**
	 * Same test as the instance method; swapping the arguments gives the same answer.
	 */
	public static boolean overlaps(Rectangle2D b0, Rectangle2D b1) {
		if (b0.x+b0.width<b1.x)
			return false;
		if (b0.y+b0.height<b1.y)
			return false;
		if (b1.x+b1.width<b0.x)
			return false;
		if (b1.y+b1.height<b0.y)
			return false;
		return true;
	}	
}
