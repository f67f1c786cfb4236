package edu.cmu.cs.stage3.alice.scenegraph.renderer;

import edu.cmu.cs.stage3.alice.scenegraph.Visual;
import edu.cmu.cs.stage3.math.Vector3;

/**
 * Stand-in for the 3D scene-graph library's renderer: what lies under a pixel, nearest first;
 * for each hit, its visual, its triangle and the point in the visual's frame.
 */
public class PickInfo {
	Visual[] visuals;
	int[] subElements;
	Vector3[] localPositions;

	PickInfo(Visual[] visuals, int[] subElements, Vector3[] localPositions) {
		this.visuals = visuals;
		this.subElements = subElements;
		this.localPositions = localPositions;
	}

	public Visual[] getVisuals() {
		return visuals;
	}

	public int[] getSubElements() {
		return subElements;
	}

	public Vector3 getLocalPosition(int i) {
		return localPositions[i];
	}
}
