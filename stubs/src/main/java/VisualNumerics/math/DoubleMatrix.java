package VisualNumerics.math;

import Jama.Matrix;

/**
 * Stand-in for the dense matrix statics of the VisualNumerics library, which no registry serves;
 * JAMA does the work. Arguments are never changed; results are new arrays.
 */
public class DoubleMatrix {
	public static double[][] multiply(double[][] a, double[][] b) {
		return new Matrix(a).times(new Matrix(b)).getArray();
	}

	public static double[] multiply(double[][] a, double[] x) {
		return new Matrix(a).times(new Matrix(x, x.length)).getColumnPackedCopy();
	}

	public static double[][] transpose(double[][] a) {
		return new Matrix(a).transpose().getArray();
	}

	public static double[][] add(double[][] a, double[][] b) {
		return new Matrix(a).plus(new Matrix(b)).getArray();
	}

	public static double[][] inverse(double[][] a) {
		return new DoubleLU(a).lu.solve(Matrix.identity(a.length, a.length)).getArray();
	}

	public static double[] solve(double[][] a, double[] b) {
		return new DoubleLU(a).solve(b);
	}
}
