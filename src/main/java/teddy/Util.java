package teddy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

public class Util {
	/** n wrapped into [0, m). */
	public static int mod(int n, int m) {
		return draritro.Util.mod(n, m);
	}

	/** A new vector holding the elements in random order. */
	public static Vector shuffleVector(Vector vector) {
		Vector shuffled = new Vector(vector);
		Collections.shuffle(shuffled);
		return shuffled;
	}

	public static ArrayList VectorToArrayList(Vector vector) {
		return new ArrayList(vector);
	}

	public static Vector ArrayListToVector(ArrayList list) {
		return new Vector(list);
	}

	/** A new list in reversed order. */
	public static ArrayList reverse(ArrayList list) {
		return draritro.Util.reverseVector(list);
	}

	public static void store(double[][] m, String filename) {
		draritro.Util.store(m, filename);
	}
}
