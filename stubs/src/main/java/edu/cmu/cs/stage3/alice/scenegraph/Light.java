package edu.cmu.cs.stage3.alice.scenegraph;

/** Stand-in for the 3D scene-graph library: a light of some colour. */
public abstract class Light extends Element {
	Color color = Color.WHITE;

	public void setColor(Color color) {
		this.color = color;
		changed();
	}

	public Color getColor() {
		return color;
	}
}
