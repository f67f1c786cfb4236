/*
 * Smooths mesh vertex positions by solving a linear least-squares problem. Each vertex contributes
 * a row asking it to sit at the mean of its neighbours, and each fixed vertex adds a row pinning
 * it to a target point from the constraints list. The normal equations AᵀA x = Aᵀb are built once
 * and solved separately for x and y, and the results are written back into the vertices.
 * beautify_main uses SparseMatrix with an UMFPACK factorization, while _beautify_main builds the
 * same system densely and solves it through the DoubleMatrix and DoubleLU wrappers.
 */
package draritro;

import VisualNumerics.math.DoubleLU;
import VisualNumerics.math.DoubleMatrix;

import java.util.ArrayList;

import umfpack.Umfpack;

public class MeshBeautify {
	static void beautify(Mesh mesh, ArrayList constraints) {
		MeshBeautify mb=new MeshBeautify();
		mb.beautify_main(mesh, constraints);
	}

	// least-squares smoothing: Laplacian rows per vertex plus one positional row per fixed vertex
	void beautify_main(Mesh mesh, ArrayList constraints) {
		// Renumbering is needed so that each vertex's index equals its matrix row and column.
		mesh.set_indices();
		int nx=mesh.vertices.size();
		int nc=constraints.size();
		// Equations 0 to nx-1 are smoothing rows and nx to nx+nc-1 are positional rows; the first
		// argument of add is the equation and the second is the unknown.
		SparseMatrix A=new SparseMatrix(nx+nc, nx);
		for (int i=0; i<mesh.vertices.size(); i++) {
			Vertex v=(Vertex)mesh.vertices.get(i);
			ArrayList vs=v.get_surrounding_vertices();
			// Smoothing rows of fixed vertices are scaled to 0.001, so their positional rows
			// dominate.
			double weight=v.fixed?0.001:1;
			for (int j=0; j<vs.size(); j++) {
				Vertex u=(Vertex)vs.get(j);
				// For each neighbour, the diagonal gains the weight and the neighbour's entry
				// loses it. With three neighbours at weight 1, the row is 3 on the diagonal and -1
				// for each neighbour, so a zero residual puts v at their centroid.
				A.add(v.index, u.index, -weight);
				A.add(v.index, v.index, weight);
			}
		}
		// The k-th fixed vertex in list order is paired with constraints.get(k). The constraints
		// must follow that order, and there must be at least as many of them as fixed vertices for
		// the rows to exist.
		int index=0;
		for (int i=0; i<mesh.vertices.size(); i++) {
			Vertex v=(Vertex)mesh.vertices.get(i);
			if (v.fixed) {
				A.add(nx+index++, v.index, 1);
			}
		}
		// Smoothing rows keep the zero right-hand side that Java arrays start with; only the
		// positional rows carry targets.
		double[] Bx=new double[nx+nc];
		double[] By=new double[nx+nc];
		for (int i=0; i<nc; i++) {
			Vertex2D u=(Vertex2D)constraints.get(i);
			Bx[nx+i]=u.x;
			By[nx+i]=u.y;
		}
		
		SparseMatrix AT=SparseMatrix.transpose(A);
		// AᵀA is symmetric and has nx rows and nx columns.
		SparseMatrix ATA=SparseMatrix.tranpose_and_multiply(A);
		double[] xm=new double[mesh.vertices.size()];
		double[] ym=new double[mesh.vertices.size()];
		Umfpack umfpack=new Umfpack();
		// One factorization serves both the x and y solves, and release frees it afterwards under
		// the returned id.
		int id=SparseMatrix.factorize(umfpack, ATA);
		umfpack.solve(id, SparseMatrix.multiply(AT, Bx), xm);
		umfpack.solve(id, SparseMatrix.multiply(AT, By), ym);
		umfpack.release(id);

		for (int i=0; i<mesh.vertices.size(); i++) {
			Vertex v=(Vertex)mesh.vertices.get(i);
			v.x=xm[i];
			v.y=ym[i];
		}
	}

	void _beautify_main(Mesh mesh, ArrayList constraints) {
		mesh.set_indices();
		int nx=mesh.vertices.size();
		int nc=constraints.size();
		// Same row layout as the sparse version, but the storage holds (nx+nc)·nx doubles.
		double[][] A=new double[nx+nc][nx];
		for (int i=0; i<mesh.vertices.size(); i++) {
			Vertex v=(Vertex)mesh.vertices.get(i);
			ArrayList vs=v.get_surrounding_vertices();
			double weight=v.fixed?0.001:1;
			for (int j=0; j<vs.size(); j++) {
				Vertex u=(Vertex)vs.get(j);
				A[v.index][u.index]-=weight;
				A[v.index][v.index]+=weight;
			}
		}
		int index=0;
		for (int i=0; i<mesh.vertices.size(); i++) {
			Vertex v=(Vertex)mesh.vertices.get(i);
			if (v.fixed)
				A[nx+index++][v.index]=1;
		}
		double[] Bx=new double[nx+nc];
		double[] By=new double[nx+nc];
		for (int i=0; i<nc; i++) {
			Vertex2D u=(Vertex2D)constraints.get(i);
			Bx[nx+i]=u.x;
			By[nx+i]=u.y;
		}
		
		double[][] AT=transpose(A);
		double[][] ATA=multiply(AT, A);
		DoubleLU doubleLU=construct_doubleLU(ATA);
		double[] xm=doubleLU.solve(multiply(AT, Bx));
		double[] ym=doubleLU.solve(multiply(AT, By));

		for (int i=0; i<mesh.vertices.size(); i++) {
			Vertex v=(Vertex)mesh.vertices.get(i);
			v.x=xm[i];
			v.y=ym[i];
		}
	}

	static double[][] multiply(double[][] A, double[][] B) {
		return DoubleMatrix.multiply(A, B);
	}
	
	static double[][] transpose(double[][] A) {
		return DoubleMatrix.transpose(A);
	}
	
	/**
	 * On failure this prints the exception and returns null.
	 */
	public static double[][] inverse(double[][] A) {
		double[][] _A=null;
		try {
			_A=DoubleMatrix.inverse(A);
		}
		catch (Exception e) {
			System.out.println("Solve failed! " + e);
		}
		return _A;
	}

	public static double[] multiply(double[][] A, double[] x) {
		return DoubleMatrix.multiply(A, x);
	}
	
	/**
	 * On failure this prints the exception and returns null instead of a decomposition.
	 */
	public static DoubleLU construct_doubleLU(double[][] A) {
		DoubleLU doubleLU=null;
		try {
			doubleLU = new DoubleLU(A);
		}
		catch (Exception e) {
			System.out.println("Solve failed! " + e);
		}
		return doubleLU;
	}
}
