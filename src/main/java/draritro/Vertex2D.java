package draritro;

/**
 * A point in the plane. Equality is identity: vertices are kept in hash sets and maps.
 */
public class Vertex2D {
	public double x, y;

	public Vertex2D() {
	}
	public Vertex2D(double x, double y) {
		this.x=x;
		this.y=y;
	}
	/**
	 * Reads only v[0] and v[1]; further entries are ignored.
	 */
	public Vertex2D(double[] v) {
		this(v[0], v[1]);
	}
	public Vertex2D(Vertex2D v) {
		this(v.x, v.y);
	}

	public static double distance(Vertex2D a, Vertex2D b) {
		return Math.sqrt((a.x-b.x)*(a.x-b.x)+(a.y-b.y)*(a.y-b.y));
	}

	public static Vertex2D mid_point(Vertex2D a, Vertex2D b) {
		return new Vertex2D((a.x+b.x)/2, (a.y+b.y)/2);
	}

	/**
	 * Moves this point in place, so every holder of the object sees the new position.
	 */
	public void warp(Vertex2D v) {
		x=v.x;
		y=v.y;
	}

	public void add(Vertex2D v) {
		x+=v.x;
		y+=v.y;
	}

	public void multiply(double s) {
		x*=s;
		y*=s;
	}
}
