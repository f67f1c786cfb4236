package VisualNumerics.math;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

/**
 * Stand-in for the singular value decomposition of the VisualNumerics library, which no
 * registry serves; JAMA does the work: A = U diag(s) V^T.
 */
public class DoubleSVD {
	SingularValueDecomposition svd;

	public DoubleSVD(double[][] a) {
		svd=new SingularValueDecomposition(new Matrix(a));
	}

	public double[][] U() {
		return svd.getU().getArray();
	}

	public double[][] V() {
		return svd.getV().getArray();
	}
}
