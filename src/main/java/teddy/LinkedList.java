/*
 * Adds append, an Enumeration and a Vector copy to ArrayList, each in insertion order.
 */
package teddy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/** A list kept in insertion order. */
public class LinkedList extends ArrayList {
	public void append(Object o) {
		add(o);
	}

	public Enumeration elements() {
		return Collections.enumeration(this);
	}

	public Vector vector() {
		return new Vector(this);
	}
}
