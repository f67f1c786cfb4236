/*
 * Static helpers for raw ArrayList values, integer modulo with a non-negative result, sorting into
 * a new list, and writing matrices or lines of text to a file. Most helpers return a new list, but
 * appendVector and appendVectorWithoutDuplication add into and return their first argument.
 * Membership tests go through contains and so through equals.
 */
package draritro;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class Util {
	public static ArrayList reverseVector(ArrayList vector) {
		ArrayList new_vector=new ArrayList();
		int size=vector.size();
		for (int i=0; i<size; i++)
			new_vector.add(vector.get(size-i-1));
		return new_vector;
	}
	
	public static ArrayList duplicateVector(ArrayList vector) {
		// ArrayList.clone is shallow, so both lists share the same element objects.
		ArrayList new_vector=(ArrayList)vector.clone();
		return new_vector;
	}

	/**
	 * Keeps vector0's order, and each membership check scans all of vector1.
	 */
	public static ArrayList subtractVector(ArrayList vector0, ArrayList vector1) {
		ArrayList vector=new ArrayList();
		for (int i=0; i<vector0.size(); i++) {
			Object element=vector0.get(i);
			if (!vector1.contains(element))
				vector.add(element);
		}
		return vector;
	}
	
	/**
	 * Interleaves element by element and then continues with the longer list's tail; [a, b, c] and
	 * [x] give a, x, b, c.
	 */
	public static ArrayList stitchVector(ArrayList vector0, ArrayList vector1) {
		ArrayList new_vector=new ArrayList();
		for (int i=0; i<Math.max(vector0.size(), vector1.size()); i++) {
			if (i<vector0.size())
				new_vector.add(vector0.get(i));
			if (i<vector1.size())
				new_vector.add(vector1.get(i));
		}
		return new_vector;
	}	
	
	public static ArrayList connectVector(ArrayList vector0, ArrayList vector1) {
		ArrayList new_vector=duplicateVector(vector0);
		int size=vector1.size();
		for (int i=0; i<size; i++)
			new_vector.add(vector1.get(i));
		return new_vector;
	}
	
	/**
	 * Modifies vector0 in place and returns that same list.
	 */
	public static ArrayList appendVector(ArrayList vector0, ArrayList vector1) {
		int size=vector1.size();
		for (int i=0; i<size; i++)
			vector0.add(vector1.get(i));
		return vector0;
	}
	
	/**
	 * An empty first list is a subset of anything.
	 */
	public static boolean isSubsetVector(ArrayList a, ArrayList b) {
		for (int i=0; i<a.size(); i++) {
			if (!b.contains(a.get(i)))
				return false;
		}
		return true;
	}
	
	/**
	 * Each check sees elements added earlier in this loop, so a value repeated within vector1 is
	 * added only once.
	 */
	public static ArrayList appendVectorWithoutDuplication(ArrayList vector0, ArrayList vector1) {
		int size=vector1.size();
		for (int i=0; i<size; i++)
			if (!vector0.contains(vector1.get(i)))
				vector0.add(vector1.get(i));
		return vector0;
	}

	/**
	 * Steps n by m until it lies in [0, m); mod(-1, 5) gives 4 and mod(7, 5) gives 2. m must be
	 * positive, and the loop takes about |n|/m steps.
	 */
	public static int mod(int n, int m) {
		while (n<0 || n>=m) {
			if (n>=m)
				n-=m;
			if (n<0)
				n+=m;
		}
		return n;
	}
	
	/**
	 * Sizes must match and every element of v0 must occur in v1; repeat counts are not compared,
	 * so [a, a] and [a, b] pass.
	 */
	public static boolean equivalentVector(ArrayList v0, ArrayList v1) {
		if (v0.size()!=v1.size())
			return false;
		for (int i=0; i<v0.size(); i++) {
			Object a=v0.get(i);
			if (!v1.contains(a))
				return false;
		}
		return true;
	}
	
	public static void printVector(ArrayList vector) {
		int size=vector.size();
		for (int i=0; i<size; i++)
			System.out.print(","+vector.get(i));
		System.out.println("");
	}
	
	/**
	 * Arrays.sort on an Object array is stable, and the input list is left unchanged.
	 */
	public static ArrayList sort(ArrayList vector, Comparator comparator) {
		Object[] a=new Object[vector.size()];
		for (int i=0; i<vector.size(); i++)
			a[i]=vector.get(i);
		Arrays.sort(a, comparator);
		ArrayList result=new ArrayList();
		for (int i=0; i<a.length; i++)
			result.add(a[i]);
		return result;
	}
	
	/**
	 * Writes one line per row with each value preceded by a space. An IOException is printed and
	 * the method returns without rethrowing.
	 */
	public static void store(double[][] m, String filename) {
		try {
			BufferedWriter out=new BufferedWriter(new FileWriter(filename));
			for (int i=0; i<m.length; i++) {
				for (int j=0; j<m[i].length; j++)
					out.write(" "+(m[i][j]));
				out.newLine();
			}
			out.flush();
			out.close();
		}
		catch(IOException e ) {
			System.out.print( "IO Error " + e );
			return;
		}
	}

	static void store(ArrayList lines, String filename) {
		try {
			BufferedWriter out=new BufferedWriter(new FileWriter(filename));
			for (int i=0; i<lines.size(); i++) {
				// Every element must be a String, or the cast fails.
				out.write((String)lines.get(i));
				out.newLine();
			}
			out.flush();
			out.close();
		}
		catch(IOException e ) {
			System.out.print( "IO Error " + e );
			return;
		}
	}
}
