package draritro;

/** One entry of a SparseMatrix line: its position in the line and its value. */
public class Cell {
	/**
	 * Package-private fields, so only classes in draritro can read them directly.
	 */
	int index;
	double value;

	public Cell(int index, double value) {
		this.index=index;
		this.value=value;
	}
}
