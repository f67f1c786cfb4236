package edu.cmu.cs.stage3.alice.scenegraph;

/** Stand-in for the 3D scene-graph library: the colour behind a scene. */
public class Background {
	Color color = Color.BLACK;

	public void setColor(Color color) {
		this.color = color;
		Element.changed();
	}

	public Color getColor() {
		return color;
	}
}
