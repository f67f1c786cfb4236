package teddy;

/** A point of a cleaned stroke, at parameter t along the input segment p0-p1. */
public class Node extends Vertex2D {
	public Vertex2D p0, p1;
	public double t;

	public Node(Vertex2D p0, Vertex2D p1, double t) {
		// The node's position is interpolate(p0, p1, t), taken before the fields are set.
		super(interpolate(p0, p1, t));
		this.p0 = p0;
		this.p1 = p1;
		this.t = t;
	}
}
