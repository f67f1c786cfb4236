package teddy;

import java.util.Vector;

/**
 * Taubin's smoothing of a closed ring of points: a shrinking step toward the neighbours'
 * midpoint, then an inflating one, so that the ring loses its noise but not its size. Fixed
 * points stay.
 */
public class TaubinFairing2D {
	/**
	 * MU is negative and a little larger in size than LAMBDA, so the second step pushes out
	 * slightly more than the first pulls in.
	 */
	static final double LAMBDA = 0.5, MU = -0.53;

	public static void smooth(Vector points, int n) {
		for (int i = 0; i < n; i++) {
			step(points, LAMBDA);
			step(points, MU);
		}
	}

	static void step(Vector points, double factor) {
		int n = points.size();
		// All moves come from the old positions before any point moves.
		double[][] moves = new double[n][2];
		for (int i = 0; i < n; i++) {
			// The ring is closed: the first and last points are neighbours.
			Vertex2D prev = (Vertex2D) points.get(Util.mod(i - 1, n));
			Vertex2D p = (Vertex2D) points.get(i);
			Vertex2D next = (Vertex2D) points.get(Util.mod(i + 1, n));
			moves[i][0] = factor * ((prev.x + next.x) / 2 - p.x);
			moves[i][1] = factor * ((prev.y + next.y) / 2 - p.y);
		}
		for (int i = 0; i < n; i++) {
			Vertex2D p = (Vertex2D) points.get(i);
			if (!p.fixed) {
				p.x += moves[i][0];
				p.y += moves[i][1];
			}
		}
	}
}
