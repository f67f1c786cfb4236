package edu.cmu.cs.stage3.alice.scenegraph;

/** Stand-in for the 3D scene-graph library: a geometry shown with an appearance, in its parent's frame. */
public class Visual extends Element {
	Geometry geometry;
	Appearance frontFacingAppearance;

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
		changed();
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public void setFrontFacingAppearance(Appearance appearance) {
		frontFacingAppearance = appearance;
		changed();
	}

	public Appearance getFrontFacingAppearance() {
		return frontFacingAppearance;
	}
}
