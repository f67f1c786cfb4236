/*
 * Holds a surface's looks; every setter also raises the shared Element.changed flag.
 */
package edu.cmu.cs.stage3.alice.scenegraph;

/** Stand-in for the 3D scene-graph library: how a visual's surface looks. */
public class Appearance {
	Color diffuseColor = Color.WHITE;
	TextureMap diffuseColorMap;
	FillingStyle fillingStyle = FillingStyle.SOLID;
	ShadingStyle shadingStyle = ShadingStyle.SMOOTH;

	public void setDiffuseColor(Color c) {
		diffuseColor = c;
		Element.changed();
	}

	public Color getDiffuseColor() {
		return diffuseColor;
	}

	public void setDiffuseColorMap(TextureMap map) {
		diffuseColorMap = map;
		Element.changed();
	}

	public TextureMap getDiffuseColorMap() {
		return diffuseColorMap;
	}

	public void setFillingStyle(FillingStyle style) {
		fillingStyle = style;
		Element.changed();
	}

	public FillingStyle getFillingStyle() {
		return fillingStyle;
	}

	public void setShadingStyle(ShadingStyle style) {
		shadingStyle = style;
		Element.changed();
	}

	public ShadingStyle getShadingStyle() {
		return shadingStyle;
	}
}
