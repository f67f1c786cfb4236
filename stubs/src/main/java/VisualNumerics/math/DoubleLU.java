package VisualNumerics.math;

import Jama.LUDecomposition;
import Jama.Matrix;

/**
 * Stand-in for the LU factorisation of the VisualNumerics library, which no registry serves;
 * JAMA factors with partial pivoting. A singular matrix throws.
 */
public class DoubleLU {
	LUDecomposition lu;

	public DoubleLU(double[][] a) {
		lu=new LUDecomposition(new Matrix(a));
		if (!lu.isNonsingular())
			throw new ArithmeticException("DoubleLU: the matrix is singular");
	}

	public double[] solve(double[] b) {
		return lu.solve(new Matrix(b, b.length)).getColumnPackedCopy();
	}
}
