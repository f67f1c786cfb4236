package teddy;

import java.util.Comparator;

/** Orders vertices by their distance from a base vertex, nearest first. */
public class VertexComparator implements Comparator {
	Vertex base;

	public VertexComparator(Vertex base) {
		this.base = base;
	}

	public int compare(Object a, Object b) {
		// Distances are computed afresh on each compare; equal distances give 0.
		return Double.compare(Vertex.distance(base, (Vertex) a), Vertex.distance(base, (Vertex) b));
	}
}
