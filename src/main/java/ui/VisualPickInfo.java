package ui;

import edu.cmu.cs.stage3.alice.scenegraph.Visual;
import edu.cmu.cs.stage3.math.Vector3;

/**
 *  a structure to keep information about the result of a pick
 */

public class VisualPickInfo{
	/**
	 * Hit visual, hit point in its local coordinates, and face index.
	 */
	public Visual visual;
	public Vector3 localPt;
	public int face_index;

	public VisualPickInfo(Visual visual, Vector3 localPt, int face_index){
		this.visual = visual;
		this.localPt = localPt;
		this.face_index = face_index;
	}
}
