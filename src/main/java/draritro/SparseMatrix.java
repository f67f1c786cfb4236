/*
 * Sparse matrix stored as an array of lists, one list per entry of columns, each holding Cell
 * objects with an index and a value in increasing index order. add, transpose and
 * tranpose_and_multiply all preserve that ordering, which the merge-style dot product of two lists
 * depends on. factorize flattens the lists into compressed sparse column arrays for UMFPACK and
 * returns the handle that later solve and release calls use.
 */
package draritro;

import java.util.ArrayList;
import java.util.Vector;

import umfpack.Umfpack;

public class SparseMatrix {
	ArrayList[] columns;
	int n_columns, n_rows;
	
	/**
	 * The first argument sizes the columns array; each list then holds cells indexed by the second
	 * dimension.
	 */
	public SparseMatrix(int n_columns, int n_rows) {
		this.n_columns=n_columns;
		this.n_rows=n_rows;
		columns=new ArrayList[n_columns];
		for (int i=0; i<n_columns; i++)
			columns[i]=new ArrayList();
	}
	
	/**
	 * Walks the sorted list: a cell with the same index accumulates the value, otherwise a new
	 * cell goes before the first larger index or at the end, so repeated adds to one position sum.
	 */
	public void add(int column_number, int row_number, double value) {
		ArrayList column=columns[column_number];
		for (int i=0; i<column.size(); i++) {
			Cell cell=(Cell)column.get(i);
			if (cell.index==row_number) {
				cell.value+=value;
				return;
			}
			if (cell.index>row_number) {
				cell=new Cell(row_number, value);
				column.add(i, cell);
				return;
			}
		}
		Cell cell=new Cell(row_number, value);
		column.add(cell);
	}
	
	/**
	 * Source lists are visited in increasing i, so each target list receives indices in increasing
	 * order and stays sorted without searching.
	 */
	public static SparseMatrix transpose(SparseMatrix matrix) {
		SparseMatrix new_matrix=new SparseMatrix(matrix.n_rows, matrix.n_columns);
		for (int i=0; i<matrix.n_columns; i++) {
			ArrayList column=matrix.columns[i];
			for (int j=0; j<column.size(); j++) {
				Cell cell=(Cell)column.get(j);
				Cell new_cell=new Cell(i, cell.value);
				new_matrix.columns[cell.index].add(new_cell);
			}
		}
		return new_matrix;
	}
	
	/**
	 * result[i] is the dot product of list i with the vector, using each cell's index to pick the
	 * vector entry, so the vector must cover every stored index.
	 */
	public static double[] multiply(SparseMatrix matrix, double[] vector) {
		double[] result=new double[matrix.n_columns];
		for (int i=0; i<matrix.n_columns; i++) {
			ArrayList column=matrix.columns[i];
			for (int j=0; j<column.size(); j++) {
				Cell cell=(Cell)column.get(j);
				result[i]+=cell.value*vector[cell.index];
			}
		}
		return result;
	}
	
	/**
	 * Entry (i, j) is the dot product of lists i and j of the transposed matrix. Every pair is
	 * computed, so the cost grows with the square of the list count, and zero products are not
	 * stored.
	 */
	public static SparseMatrix tranpose_and_multiply(SparseMatrix matrix) {
		matrix=transpose(matrix);
		SparseMatrix new_matrix=new SparseMatrix(matrix.n_columns, matrix.n_columns);
		for (int i=0; i<new_matrix.n_columns; i++) {
			new_matrix.columns[i]=new ArrayList();
			for (int j=0; j<new_matrix.n_columns; j++) {
				double value=multiply(matrix.columns[i], matrix.columns[j], matrix.n_rows);
				if (value!=0)
					new_matrix.columns[i].add(new Cell(j, value));
			}
		}
		return new_matrix;
	}
	
	/**
	 * Working state for the list dot product is kept in static fields that every call shares and
	 * resets at its start.
	 */
	static double value;
	static int index0, index1, n0, n1;
	static Cell cell0, cell1;
	
	// dot product of two columns whose cells are sorted by index
	public static double multiply(ArrayList column0, ArrayList column1, int n) {
		value=0;
		// Both cursors start at 1 because element 0 of each list is loaded before the loop.
		index0=index1=1;
		cell0=(Cell)column0.get(0);
		cell1=(Cell)column1.get(0);
		n0=column0.size();
		n1=column1.size();
		for (;;) {
			if (cell0.index<cell1.index) {
				if (index0==n0) break;
				cell0=(Cell)column0.get(index0++);
			}
			else {
				while (cell1.index<cell0.index) {
					if (index1==n1) return value;
					cell1=(Cell)column1.get(index1++);
				}
				if (cell0.index==cell1.index) {
					value+=(cell0.value)*(cell1.value);
					if (index0==n0) break;
					cell0=(Cell)column0.get(index0++);
					if (index1==n1) break;
					cell1=(Cell)column1.get(index1++);
				}
			}
		}
		return value;
	}
	
	public static int factorize(Umfpack umfpack, SparseMatrix A) {
		int n=A.n_columns;
		// Ap[j] is where list j starts in Ai and Ax, and Ap[n] is the total count; lists of 2, 1
		// and 3 cells give Ap = {0, 2, 3, 6}. For the symmetric AᵀA, reading lists as columns
		// gives the same matrix.
		int[] Ap=new int[n+1];
		Vector _Ai=new Vector(), _Ax=new Vector();
		for (int j=0; j<n; j++) {
			Ap[j]=_Ai.size();
			for (int i=0; i<A.columns[j].size(); i++) {
				Cell cell=(Cell)A.columns[j].get(i);
				_Ai.addElement(new Integer(cell.index));
				_Ax.addElement(new Double(cell.value));
			}
		}
		Ap[n]=_Ai.size();
		int[] Ai=new int[_Ai.size()];
		for (int i=0; i<_Ai.size(); i++)
			Ai[i]=((Integer)_Ai.elementAt(i)).intValue();
		double[] Ax=new double[_Ax.size()];
		for (int i=0; i<_Ax.size(); i++)
			Ax[i]=((Double)_Ax.elementAt(i)).doubleValue();
		return umfpack.factorize(n, Ap, Ai, Ax);
	}
}
