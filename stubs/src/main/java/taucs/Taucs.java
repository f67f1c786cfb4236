package taucs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.ejml.data.DMatrixRMaj;
import org.ejml.data.DMatrixSparseCSC;
import org.ejml.data.DMatrixSparseTriplet;
import org.ejml.interfaces.linsol.LinearSolverSparse;
import org.ejml.ops.DConvertMatrixStruct;
import org.ejml.sparse.FillReducing;
import org.ejml.sparse.csc.CommonOps_DSCC;
import org.ejml.sparse.csc.factory.LinearSolverFactory_DSCC;

/**
 * Stand-in for the TAUCS sparse solver, which no registry serves. Sparse matrices live behind
 * integer handles; the factoring is done by EJML's sparse Cholesky (LU where Cholesky fails),
 * after a reverse Cuthill-McKee ordering of the unknowns to limit fill-in.
 */
public class Taucs {
	static class Matrix {
		int rows, cols;
		boolean spd;
		HashMap<Long, Double> entries=new HashMap<>();
		DMatrixSparseCSC A;
		Factor factor;
	}

	/** A factored square matrix M, stored as M reordered by order. */
	public static class Factor {
		int[] order;
		LinearSolverSparse<DMatrixSparseCSC, DMatrixRMaj> solver;

		public void solve(double[] b, double[] x) {
			int n=order.length;
			DMatrixRMaj pb=new DMatrixRMaj(n, 1), px=new DMatrixRMaj(n, 1);
			for (int i=0; i<n; i++)
				pb.data[i]=b[order[i]];
			solver.solve(pb, px);
			for (int i=0; i<n; i++)
				x[order[i]]=px.data[i];
		}
	}

	static final Map<Integer, Matrix> matrices=new HashMap<>();
	static int next_handle=0;

	static Matrix get(int h) {
		synchronized (matrices) {
			Matrix m=matrices.get(h);
			if (m==null)
				throw new RuntimeException("Taucs: no matrix with handle "+h);
			return m;
		}
	}

	public static int CreateMatrix(int rows, int cols) {
		Matrix m=new Matrix();
		m.rows=rows;
		m.cols=cols;
		synchronized (matrices) {
			matrices.put(next_handle, m);
			return next_handle++;
		}
	}

	public static void SetMatrixEntry(int h, int row, int col, double value) {
		Matrix m=get(h);
		long key=(long)row*m.cols+col;
		if (value==0)
			m.entries.remove(key);
		else
			m.entries.put(key, value);
		m.A=null;
	}

	public static void SetSPD(int h, boolean spd) {
		get(h).spd=spd;
	}

	static DMatrixSparseCSC matrix(Matrix m) {
		if (m.A==null) {
			DMatrixSparseTriplet t=new DMatrixSparseTriplet(m.rows, m.cols, m.entries.size());
			for (Map.Entry<Long, Double> e : m.entries.entrySet())
				t.addItem((int)(e.getKey()/m.cols), (int)(e.getKey()%m.cols), e.getValue());
			m.A=DConvertMatrixStruct.convert(t, (DMatrixSparseCSC)null);
		}
		return m.A;
	}

	/** Factors A^T A, for the least-squares solutions of SolveATA. */
	public static boolean FactorATA(int h) {
		Matrix m=get(h);
		DMatrixSparseCSC A=matrix(m);
		DMatrixSparseCSC AT=CommonOps_DSCC.transpose(A, null, null);
		m.factor=factor(CommonOps_DSCC.mult(AT, A, null), true);
		return m.factor!=null;
	}

	/** x = argmin |A x - b|; b has a value per row of A, x gets one per column. */
	public static void SolveATA(int h, double[] b, double[] x) {
		Matrix m=get(h);
		DMatrixRMaj B=new DMatrixRMaj(m.rows, 1);
		System.arraycopy(b, 0, B.data, 0, m.rows);
		DMatrixRMaj ATb=CommonOps_DSCC.multTransA(matrix(m), B, null, null);
		m.factor.solve(ATb.data, x);
	}

	public static boolean FactorA(int h) {
		Matrix m=get(h);
		m.factor=factor(matrix(m), m.spd);
		return m.factor!=null;
	}

	public static void SolveA(int h, double[] b, double[] x) {
		get(h).factor.solve(b, x);
	}

	public static void ReleaseMatrix(int h) {
		synchronized (matrices) {
			matrices.remove(h);
		}
	}

	/**
	 * Factors the square matrix M: Cholesky when it is symmetric positive definite, else LU; null
	 * when M is singular.
	 */
	public static Factor factor(DMatrixSparseCSC M, boolean spd) {
		Factor f=new Factor();
		f.order=reverse_cuthill_mckee(M);
		int n=M.numCols;
		int[] position=new int[n];
		for (int i=0; i<n; i++)
			position[f.order[i]]=i;
		DMatrixSparseTriplet t=new DMatrixSparseTriplet(n, n, M.nz_length);
		for (int col=0; col<n; col++)
			for (int k=M.col_idx[col]; k<M.col_idx[col+1]; k++)
				t.addItem(position[M.nz_rows[k]], position[col], M.nz_values[k]);
		DMatrixSparseCSC P=DConvertMatrixStruct.convert(t, (DMatrixSparseCSC)null);
		if (spd&&set(f, LinearSolverFactory_DSCC.cholesky(FillReducing.NONE), P))
			return f;
		if (set(f, LinearSolverFactory_DSCC.lu(FillReducing.NONE), P))
			return f;
		return null;
	}

	static boolean set(Factor f, LinearSolverSparse<DMatrixSparseCSC, DMatrixRMaj> solver, DMatrixSparseCSC P) {
		if (!solver.setA(P.copy()))
			return false;
		DMatrixRMaj one=new DMatrixRMaj(P.numCols, 1), x=new DMatrixRMaj(P.numCols, 1);
		Arrays.fill(one.data, 1);
		solver.solve(one, x);
		for (double v : x.data)
			if (Double.isNaN(v)||Double.isInfinite(v))
				return false;
		f.solver=solver;
		return true;
	}

	/** An order of the unknowns that keeps the nonzeros of the symmetric M near its diagonal. */
	static int[] reverse_cuthill_mckee(DMatrixSparseCSC M) {
		int n=M.numCols;
		int[] degree=new int[n];
		for (int col=0; col<n; col++)
			degree[col]=M.col_idx[col+1]-M.col_idx[col];
		Integer[] by_degree=new Integer[n];
		for (int i=0; i<n; i++)
			by_degree[i]=i;
		Arrays.sort(by_degree, (a, b) -> degree[a]-degree[b]);
		boolean[] visited=new boolean[n];
		int[] order=new int[n];
		int count=0;
		for (int start : by_degree) {
			if (visited[start])
				continue;
			visited[start]=true;
			order[count++]=start;
			for (int head=count-1; head<count; head++) {
				int v=order[head];
				ArrayList<Integer> neighbours=new ArrayList<>();
				for (int k=M.col_idx[v]; k<M.col_idx[v+1]; k++)
					if (!visited[M.nz_rows[k]]) {
						visited[M.nz_rows[k]]=true;
						neighbours.add(M.nz_rows[k]);
					}
				neighbours.sort((a, b) -> degree[a]-degree[b]);
				for (int w : neighbours)
					order[count++]=w;
			}
		}
		for (int i=0; i<n/2; i++) {
			int swap=order[i];
			order[i]=order[n-1-i];
			order[n-1-i]=swap;
		}
		return order;
	}
}
