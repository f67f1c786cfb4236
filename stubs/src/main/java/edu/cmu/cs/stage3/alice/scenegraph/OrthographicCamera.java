package edu.cmu.cs.stage3.alice.scenegraph;

/**
 * Stand-in for the 3D scene-graph library: a camera without perspective that shows the window
 * [minX, maxX] x [minY, maxY] of its frame's x-y plane; a NaN bound follows from the others
 * and the viewport's shape.
 */
public class OrthographicCamera extends Camera {
	public double minX = Double.NaN, minY = -1, maxX = Double.NaN, maxY = 1;

	public void setPlane(double minX, double minY, double maxX, double maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		changed();
	}
}
