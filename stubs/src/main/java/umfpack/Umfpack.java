package umfpack;

import java.util.HashMap;
import java.util.Map;

import org.ejml.data.DMatrixSparseCSC;

import taucs.Taucs;

/**
 * Stand-in for the UMFPACK sparse solver, which no registry serves. It offers the handle-based
 * least squares of Taucs and factors a square matrix given in compressed-column form.
 */
public class Umfpack extends Taucs {
	static final Map<Integer, Factor> factors=new HashMap<>();
	static int next_id=0;

	/** Factors the n x n matrix whose column j holds rows Ai[k] with values Ax[k], Ap[j] <= k < Ap[j+1]. */
	public int factorize(int n, int[] Ap, int[] Ai, double[] Ax) {
		DMatrixSparseCSC M=new DMatrixSparseCSC(n, n, Ap[n]);
		System.arraycopy(Ap, 0, M.col_idx, 0, n+1);
		System.arraycopy(Ai, 0, M.nz_rows, 0, Ap[n]);
		System.arraycopy(Ax, 0, M.nz_values, 0, Ap[n]);
		M.nz_length=Ap[n];
		M.indicesSorted=true;
		Factor f=factor(M, false);
		synchronized (factors) {
			factors.put(next_id, f);
			return next_id++;
		}
	}

	public void solve(int id, double[] b, double[] x) {
		Factor f;
		synchronized (factors) {
			f=factors.get(id);
		}
		if (f==null)
			throw new RuntimeException("Umfpack: no factored matrix "+id);
		f.solve(b, x);
	}

	public void release(int id) {
		synchronized (factors) {
			factors.remove(id);
		}
	}
}
