package edu.cmu.cs.stage3.alice.scenegraph;

import java.awt.Image;
import java.awt.image.BufferedImage;

/** Stand-in for the 3D scene-graph library: an image laid on a surface by texture coordinates. */
public class TextureMap {
	Image image;
	BufferedImage pixels;

	public void setImage(Image image) {
		this.image = image;
		pixels = null;
		Element.changed();
	}

	/** The colour at texture coordinates (u, v), v choosing the row v * height. */
	public int getRGB(double u, double v) {
		if (pixels == null) {
			int w = image.getWidth(null), h = image.getHeight(null);
			if (w <= 0 || h <= 0)
				return 0xffffff;
			pixels = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			pixels.getGraphics().drawImage(image, 0, 0, null);
		}
		int x = (int) Math.max(0, Math.min(pixels.getWidth() - 1, u * pixels.getWidth()));
		int y = (int) Math.max(0, Math.min(pixels.getHeight() - 1, v * pixels.getHeight()));
		return pixels.getRGB(x, y);
	}
}
