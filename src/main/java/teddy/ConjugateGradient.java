package teddy;

/** Element-wise vector arithmetic on double arrays; results are new arrays. */
public class ConjugateGradient {
	/**
	 * b must be at least as long as a; the result has a's length.
	 */
	public static double[] add(double[] a, double[] b) {
		double[] c = new double[a.length];
		for (int i = 0; i < a.length; i++)
			c[i] = a[i] + b[i];
		return c;
	}

	public static double[] multiply(double[] a, double s) {
		double[] c = new double[a.length];
		for (int i = 0; i < a.length; i++)
			c[i] = a[i] * s;
		return c;
	}
}
