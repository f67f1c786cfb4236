/*
 * Static helpers for copying and comparing lists, wrapping indices, and measuring angles between
 * and rotating 3D vectors.
 */
package ui;

import edu.cmu.cs.stage3.math.Vector3;

import java.util.Vector;

/**
 *  utils
 */

public class Util{
	//////////////////////// Vector utils //////////////////////////////

	public static Vector reverseVector(Vector vector){
		Vector new_vector = new Vector();
		int size = vector.size();
		for (int i=0; i<size; i++){
			new_vector.addElement(vector.elementAt(size-i-1));
		}
		return new_vector;

	}

	/**
	 * Shallow copy: the list is new but its elements are shared.
	 */
	public static Vector duplicateVector(Vector vector){
		return ((Vector)vector.clone());
	}

	public static Vector connectVector(Vector vector0, Vector vector1){
		// duplicate
		Vector new_vector = duplicateVector(vector0);
		int size = vector1.size();
		for (int i=0; i<size; i++){
			new_vector.addElement(vector1.elementAt(i));
		}
		return new_vector;
	}

	/**
	 * Unlike connectVector, this changes and returns vector0.
	 */
	public static Vector appendVector(Vector vector0, Vector vector1){
		int size = vector1.size();
		for (int i=0; i<size; i++){
			vector0.addElement(vector1.elementAt(i));
		}
		return vector0;
	}

	// A is subset of B ?
	public static boolean isSubsetVector(Vector a, Vector b){
		for (int i=0; i<a.size(); i++){
			if (!b.contains(a.elementAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Wraps n into 0..m-1 for positive m by repeated adding or subtracting, so mod(-1,8) is 7 and
	 * mod(9,8) is 1.
	 */
	public static int mod(int n, int m){
		while (n < 0 || n >= m)
			{
				if (n >= m)
					n -= m;
				if (n < 0)
					n += m;
			}
		return n;
	}

	/**
	 * Compares as sets by membership only, so [a,a,b] and [a,b,b] count as equivalent.
	 */
	public static boolean equivalentVector(Vector v0, Vector v1){
		// same number?
		if (v0.size() != v1.size())
			return false;

		for (int i=0; i<v0.size(); i++){
			Object a= v0.elementAt(i);
			if (!v1.contains(a))
				return false;
		}
		return true;
	}

	public static void printVector(Vector vector){
		int size = vector.size();
		for (int i=0; i<size; i++){
			System.out.print("," + vector.elementAt(i));
		}
		System.out.println("");
	}

	/**
	 * Returns degrees in 0..180 from the normalized dot product, negated unless v0 cross v1 points
	 * along normal; a cross product perpendicular to normal therefore gives a negative angle.
	 */
	public static double signedAngle180(Vector3 v0, Vector3 v1, Vector3 normal){
		double cos = Vector3.dotProduct(v0, v1)/(v0.getLength() * v1.getLength());
		double angle = 180*Math.acos(cos)/Math.PI;
		Vector3 n = Vector3.crossProduct(v0,v1);
		if (Vector3.dotProduct(n,normal) > 0)
			return angle;
		else
			return -angle;
	}

	public static double angle180(Vector3 v0, Vector3 v1){
		double cos = Vector3.dotProduct(v0, v1)/(v0.getLength() * v1.getLength());
		double angle = 180*Math.acos(cos)/Math.PI;
		return angle;
	}

	/**
	 * Splits v into n0 across the normal and dz along it, turns n0 by angle degrees toward n1,
	 * then adds dz back; for v=(1,0,0), normal=(0,0,1) and 90 degrees the result is (0,1,0).
	 */
	public static Vector3 rotate(Vector3 v, double angle, Vector3 normal){
		normal = Vector3.normalizeV(normal);
		Vector3 n1 = Vector3.crossProduct(normal, v);
		Vector3 n0 = Vector3.crossProduct(n1, normal);
		Vector3 dz = Vector3.subtract(v, n0);
		Vector3 n = Vector3.add(Vector3.multiply(n0, Math.cos(Math.PI*angle/180.0)), Vector3.multiply(n1, Math.sin(Math.PI*angle/180.0)));
		return Vector3.add(n, dz);
	}
}
