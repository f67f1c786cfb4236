package teddy;

import java.util.Vector;

/** A shape from a closed stroke in its own plane, as Inflation makes it, thinned and capped. */
public class Generate {
	/**
	 * Delegates to Inflation.generate. thickness_ratio scales the heights and max_height caps
	 * them.
	 */
	public static Polyhedron generate(Vector stroke, double thickness_ratio, double max_height) {
		return Inflation.generate(stroke, thickness_ratio, max_height);
	}
}
