/*
 * Only the first camera added is drawn and picked, and window casts it to OrthographicCamera, so a
 * perspective camera, which the library's render targets do draw, throws a ClassCastException
 * here.
 */
package edu.cmu.cs.stage3.alice.scenegraph.renderer;

import edu.cmu.cs.stage3.alice.scenegraph.AmbientLight;
import edu.cmu.cs.stage3.alice.scenegraph.Appearance;
import edu.cmu.cs.stage3.alice.scenegraph.Camera;
import edu.cmu.cs.stage3.alice.scenegraph.Color;
import edu.cmu.cs.stage3.alice.scenegraph.Container;
import edu.cmu.cs.stage3.alice.scenegraph.DirectionalLight;
import edu.cmu.cs.stage3.alice.scenegraph.Element;
import edu.cmu.cs.stage3.alice.scenegraph.FillingStyle;
import edu.cmu.cs.stage3.alice.scenegraph.IndexedTriangleArray;
import edu.cmu.cs.stage3.alice.scenegraph.OrthographicCamera;
import edu.cmu.cs.stage3.alice.scenegraph.ReferenceFrame;
import edu.cmu.cs.stage3.alice.scenegraph.Scene;
import edu.cmu.cs.stage3.alice.scenegraph.ShadingStyle;
import edu.cmu.cs.stage3.alice.scenegraph.TextureMap;
import edu.cmu.cs.stage3.alice.scenegraph.Vertex3d;
import edu.cmu.cs.stage3.alice.scenegraph.Visual;
import edu.cmu.cs.stage3.alice.scenegraph.renderer.event.OnscreenRenderTargetEvent;
import edu.cmu.cs.stage3.alice.scenegraph.renderer.event.OnscreenRenderTargetListener;
import edu.cmu.cs.stage3.alice.scenegraph.renderer.event.RenderTargetEvent;
import edu.cmu.cs.stage3.math.Matrix44;
import edu.cmu.cs.stage3.math.Vector3;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the 3D scene-graph library's on-screen render target; the DirectX renderer is not
 * rebuilt. It draws the camera's scene with Java2D: orthographic, triangles sorted far to near,
 * each filled with its vertices' mean colour (diffuse colour times texture, lit by the ambient
 * and directional lights), or drawn as lines for a wireframe appearance.
 */
public class OnscreenRenderTarget extends RenderTarget {
	final Renderer renderer;
	final List<Camera> cameras = new CopyOnWriteArrayList<>();
	final List<OnscreenRenderTargetListener> listeners = new CopyOnWriteArrayList<>();
	volatile boolean dirty = true;
	BufferedImage back, shown;

	final Canvas canvas = new Canvas() {
		public void paint(Graphics g) {
			BufferedImage image = shown;
			if (image != null)
				g.drawImage(image, 0, 0, null);
			markDirty();
		}

		public void update(Graphics g) {
			paint(g);
		}
	};

	OnscreenRenderTarget(Renderer renderer) {
		this.renderer = renderer;
		canvas.setFocusable(true);
	}

	public Component getAWTComponent() {
		return canvas;
	}

	/**
	 * The device is ignored here; the picture always goes to the canvas returned by
	 * getAWTComponent.
	 */
	public void setDisplayDevice(DisplayDevice device) {
	}

	public void addCamera(Camera camera) {
		cameras.add(camera);
		markDirty();
	}

	public void addOnscreenRenderTargetListener(OnscreenRenderTargetListener listener) {
		listeners.add(listener);
	}

	public Renderer getRenderer() {
		return renderer;
	}

	public void markDirty() {
		dirty = true;
	}

	public Graphics getOffscreenGraphics() {
		return back.createGraphics();
	}

	/** minX, maxX, minY, maxY of the camera's window, the NaN bounds set from the viewport's shape. */
	double[] window(Camera camera) {
		OrthographicCamera c = (OrthographicCamera) camera;
		double aspect = (double) Math.max(canvas.getWidth(), 1) / Math.max(canvas.getHeight(), 1);
		double halfWidth = (c.maxY - c.minY) / 2 * aspect;
		double minX = Double.isNaN(c.minX) ? -halfWidth : c.minX, maxX = Double.isNaN(c.maxX) ? halfWidth : c.maxX;
		return new double[] { minX, maxX, c.minY, c.maxY };
	}

	/** Camera coordinates to pixels (y down) and a depth from 0 at near to 1 at far. */
	public Vector3 transformFromCameraToViewport(Vector3 p, Camera camera) {
		double[] w = window(camera);
		return new Vector3((p.x - w[0]) / (w[1] - w[0]) * canvas.getWidth(), (w[3] - p.y) / (w[3] - w[2]) * canvas.getHeight(),
				(p.z - camera.near) / (camera.far - camera.near));
	}

	public Vector3 transformFromViewportToCamera(Vector3 p, Camera camera) {
		double[] w = window(camera);
		return new Vector3(w[0] + p.x / canvas.getWidth() * (w[1] - w[0]), w[3] - p.y / canvas.getHeight() * (w[3] - w[2]),
				camera.near + p.z * (camera.far - camera.near));
	}

	/** A triangle on the screen: pixel corners, depths, and for each corner a colour and a position in its visual's frame. */
	static class Triangle {
		Visual visual;
		int index;
		double[] x = new double[3], y = new double[3], z = new double[3];
		Vector3[] local = new Vector3[3];
		java.awt.Color color;
		boolean wire;

		double depth() {
			return z[0] + z[1] + z[2];
		}
	}

	List<Triangle> triangles(Camera camera, boolean lit) {
		List<Triangle> result = new ArrayList<>();
		Scene scene = camera.getScene();
		if (scene == null || !(camera.getParent() instanceof ReferenceFrame))
			return result;
		Matrix44 worldToCamera = Matrix44.invert(((ReferenceFrame) camera.getParent()).getAbsoluteTransformation());
		List<Element> elements = new ArrayList<>();
		collect(scene, elements);
		double[] ambient = new double[3];
		List<double[]> suns = new ArrayList<>();
		for (Element e : elements) {
			if (e instanceof AmbientLight) {
				Color c = ((AmbientLight) e).getColor();
				ambient[0] += c.red;
				ambient[1] += c.green;
				ambient[2] += c.blue;
			}
			if (e instanceof DirectionalLight && e.getParent() instanceof ReferenceFrame) {
				Vector3 d = Vector3.normalizeV(((ReferenceFrame) e.getParent()).getAbsoluteTransformation().getRow(2));
				Color c = ((DirectionalLight) e).getColor();
				suns.add(new double[] { -d.x, -d.y, -d.z, c.red, c.green, c.blue });
			}
		}
		for (Element e : elements) {
			if (!(e instanceof Visual) || !(e.getParent() instanceof ReferenceFrame))
				continue;
			Visual visual = (Visual) e;
			Appearance appearance = visual.getFrontFacingAppearance();
			if (!(visual.getGeometry() instanceof IndexedTriangleArray) || appearance == null)
				continue;
			IndexedTriangleArray ita = (IndexedTriangleArray) visual.getGeometry();
			Vertex3d[] vertices = ita.getVertices();
			int[] indices = ita.getIndices();
			if (vertices == null || indices == null)
				continue;
			Matrix44 toWorld = ((ReferenceFrame) visual.getParent()).getAbsoluteTransformation();
			Matrix44 toCamera = Matrix44.multiply(toWorld, worldToCamera);
			Color diffuse = appearance.getDiffuseColor();
			TextureMap texture = appearance.getDiffuseColorMap();
			ShadingStyle shading = appearance.getShadingStyle();
			for (int t = 0; t + 2 < indices.length; t += 3) {
				Triangle tri = new Triangle();
				tri.visual = visual;
				tri.index = t / 3;
				tri.wire = appearance.getFillingStyle() == FillingStyle.WIREFRAME;
				Vector3[] world = new Vector3[3];
				double[] rgb = new double[3];
				boolean complete = true;
				for (int k = 0; k < 3; k++) {
					int i = indices[t + k];
					if (i < 0 || i >= vertices.length || vertices[i] == null) {
						complete = false;
						break;
					}
					Vertex3d v = vertices[i];
					tri.local[k] = new Vector3(v.position.x, v.position.y, v.position.z);
					world[k] = toWorld.transformPoint(tri.local[k]);
					Vector3 c = transformFromCameraToViewport(toCamera.transformPoint(tri.local[k]), camera);
					tri.x[k] = c.x;
					tri.y[k] = c.y;
					tri.z[k] = c.z;
				}
				if (!complete)
					continue;
				if (lit) {
					Vector3 faceNormal = Vector3.crossProduct(Vector3.subtract(world[1], world[0]), Vector3.subtract(world[2], world[1]));
					for (int k = 0; k < 3; k++) {
						Vertex3d v = vertices[indices[t + k]];
						double[] c = { diffuse.red, diffuse.green, diffuse.blue };
						if (texture != null) {
							int argb = texture.getRGB(v.textureCoordinate0.x, v.textureCoordinate0.y);
							c[0] *= (argb >> 16 & 255) / 255.0;
							c[1] *= (argb >> 8 & 255) / 255.0;
							c[2] *= (argb & 255) / 255.0;
						}
						if (shading != ShadingStyle.NONE) {
							Vector3 n = Vector3.normalizeV(shading == ShadingStyle.FLAT ? faceNormal
									: toWorld.transformDirection(new Vector3(v.normal.x, v.normal.y, v.normal.z)));
							double[] light = ambient.clone();
							for (double[] sun : suns) {
								double d = Math.max(0, n.x * sun[0] + n.y * sun[1] + n.z * sun[2]);
								for (int j = 0; j < 3; j++)
									light[j] += d * sun[3 + j];
							}
							for (int j = 0; j < 3; j++)
								c[j] *= light[j];
						}
						for (int j = 0; j < 3; j++)
							rgb[j] += c[j] / 3;
					}
					tri.color = new java.awt.Color((float) Math.min(1, rgb[0]), (float) Math.min(1, rgb[1]), (float) Math.min(1, rgb[2]));
				}
				result.add(tri);
			}
		}
		return result;
	}

	static void collect(Element e, List<Element> elements) {
		elements.add(e);
		if (e instanceof Container)
			for (Element child : ((Container) e).getChildren())
				collect(child, elements);
	}

	void renderIfDirty() {
		if (!dirty && !Element.changed)
			return;
		dirty = false;
		Element.changed = false;
		int w = canvas.getWidth(), h = canvas.getHeight();
		if (w <= 0 || h <= 0 || cameras.isEmpty())
			return;
		if (back == null || back.getWidth() != w || back.getHeight() != h)
			back = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Camera camera = cameras.get(0);
		Graphics2D g = back.createGraphics();
		Scene scene = camera.getScene();
		Color background = scene != null && scene.getBackground() != null ? scene.getBackground().getColor() : Color.BLACK;
		g.setColor(new java.awt.Color((float) background.red, (float) background.green, (float) background.blue));
		g.fillRect(0, 0, w, h);
		for (OnscreenRenderTargetListener listener : listeners)
			fire(() -> listener.cleared(new RenderTargetEvent(this)));
		List<Triangle> triangles = triangles(camera, true);
		triangles.sort((a, b) -> Double.compare(b.depth(), a.depth()));
		for (Triangle t : triangles) {
			int[] xs = new int[3], ys = new int[3];
			for (int k = 0; k < 3; k++) {
				xs[k] = (int) Math.round(t.x[k]);
				ys[k] = (int) Math.round(t.y[k]);
			}
			g.setColor(t.color);
			if (t.wire)
				g.drawPolygon(xs, ys, 3);
			else {
				g.fillPolygon(xs, ys, 3);
				g.drawPolygon(xs, ys, 3);
			}
		}
		g.dispose();
		for (OnscreenRenderTargetListener listener : listeners)
			fire(() -> listener.rendered(new RenderTargetEvent(this)));
		shown = back;
		back = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics screen = canvas.getGraphics();
		if (screen != null) {
			screen.drawImage(shown, 0, 0, null);
			screen.dispose();
		}
		for (OnscreenRenderTargetListener listener : listeners)
			fire(() -> listener.updated(new OnscreenRenderTargetEvent(this)));
	}

	static void fire(Runnable call) {
		try {
			call.run();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/** Everything under pixel (x, y), nearest first. */
	public PickInfo pick(int x, int y, boolean subElements, boolean positions) {
		// Both flags are ignored here: every hit always gets its triangle index and its point in
		// the visual's frame, whatever the caller asked for.
		List<Triangle> hits = new ArrayList<>();
		List<double[]> weights = new ArrayList<>();
		if (!cameras.isEmpty())
			for (Triangle t : triangles(cameras.get(0), false)) {
				double d = (t.x[1] - t.x[0]) * (t.y[2] - t.y[0]) - (t.x[2] - t.x[0]) * (t.y[1] - t.y[0]);
				if (d == 0)
					continue;
				double b1 = ((x - t.x[0]) * (t.y[2] - t.y[0]) - (t.x[2] - t.x[0]) * (y - t.y[0])) / d;
				double b2 = ((t.x[1] - t.x[0]) * (y - t.y[0]) - (x - t.x[0]) * (t.y[1] - t.y[0])) / d;
				if (b1 < 0 || b2 < 0 || b1 + b2 > 1)
					continue;
				double[] b = { 1 - b1 - b2, b1, b2 };
				t.z[0] = b[0] * t.z[0] + b[1] * t.z[1] + b[2] * t.z[2];
				hits.add(t);
				weights.add(b);
			}
		Integer[] order = new Integer[hits.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		java.util.Arrays.sort(order, (a, b) -> Double.compare(hits.get(a).z[0], hits.get(b).z[0]));
		Visual[] visuals = new Visual[order.length];
		int[] elements = new int[order.length];
		Vector3[] locals = new Vector3[order.length];
		for (int i = 0; i < order.length; i++) {
			Triangle t = hits.get(order[i]);
			double[] b = weights.get(order[i]);
			visuals[i] = t.visual;
			elements[i] = t.index;
			locals[i] = new Vector3();
			for (int k = 0; k < 3; k++)
				locals[i].add(Vector3.multiply(t.local[k], b[k]));
		}
		return new PickInfo(visuals, elements, locals);
	}
}
