package draritro;

/** A segment between two points. */
public class Edge2D {
	Vertex2D a, b;

	public Edge2D(Vertex2D a, Vertex2D b) {
		this.a=a;
		this.b=b;
	}

	/** The distance from p to the nearest point of the segment. */
	public double distance(Vertex2D p) {
		double dx=b.x-a.x, dy=b.y-a.y;
		double length2=dx*dx+dy*dy;
		// A zero-length segment takes t = 0 and measures the distance to a.
		double t=length2==0 ? 0 : ((p.x-a.x)*dx+(p.y-a.y)*dy)/length2;
		t=Math.max(0, Math.min(1, t));
		return Vertex2D.distance(p, new Vertex2D(a.x+t*dx, a.y+t*dy));
	}
}
