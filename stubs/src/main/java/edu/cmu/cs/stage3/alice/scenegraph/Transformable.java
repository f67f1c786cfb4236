package edu.cmu.cs.stage3.alice.scenegraph;

import edu.cmu.cs.stage3.math.Matrix33;
import edu.cmu.cs.stage3.math.Matrix44;
import edu.cmu.cs.stage3.math.Vector3;

/**
 * Stand-in for the 3D scene-graph library: a frame placed by a pose relative to its parent. A
 * null frame argument means the parent; a node without a parent frame is placed in the world.
 */
public class Transformable extends ReferenceFrame {
	Matrix44 local = new Matrix44();

	public Matrix44 getAbsoluteTransformation() {
		return Matrix44.multiply(local, parentTransformation());
	}

	Matrix44 parentTransformation() {
		return parent instanceof ReferenceFrame ? ((ReferenceFrame) parent).getAbsoluteTransformation() : new Matrix44();
	}

	Matrix44 frameTransformation(ReferenceFrame frame) {
		return frame == null ? parentTransformation() : frame.getAbsoluteTransformation();
	}

	public Matrix44 getTransformation(ReferenceFrame frame) {
		return Matrix44.multiply(getAbsoluteTransformation(), Matrix44.invert(frameTransformation(frame)));
	}

	public void setTransformation(Matrix44 m, ReferenceFrame frame) {
		local = Matrix44.multiply(Matrix44.multiply(m, frameTransformation(frame)), Matrix44.invert(parentTransformation()));
		changed();
	}

	public void setLocalTransformation(Matrix44 m) {
		local = new Matrix44(m);
		changed();
	}

	public Vector3 getPosition(ReferenceFrame frame) {
		return getTransformation(frame).getRow(3);
	}

	public void setPosition(Vector3 p, ReferenceFrame frame) {
		Vector3 world = frameTransformation(frame).transformPoint(p);
		Vector3 t = Matrix44.invert(parentTransformation()).transformPoint(world);
		local.setItem(3, 0, t.x);
		local.setItem(3, 1, t.y);
		local.setItem(3, 2, t.z);
		changed();
	}

	public Matrix33 getAxes(ReferenceFrame frame) {
		Matrix44 m = getTransformation(frame);
		return new Matrix33(m.getRow(0), m.getRow(1), m.getRow(2));
	}

	/** z along forward, y toward up, both given in frame. */
	public void setOrientation(Vector3 forward, Vector3 up, ReferenceFrame frame) {
		Matrix44 toParent = Matrix44.multiply(frameTransformation(frame), Matrix44.invert(parentTransformation()));
		setLocalAxes(toParent.transformDirection(forward), toParent.transformDirection(up));
	}

	void setLocalAxes(Vector3 forward, Vector3 up) {
		Vector3 z = Vector3.normalizeV(forward);
		Vector3 x = Vector3.normalizeV(Vector3.crossProduct(up, z));
		Vector3 y = Vector3.crossProduct(z, x);
		local = new Matrix44(x, y, z, local.getRow(3));
		changed();
	}

	/** Turns z toward the point offset of target, y toward up given in upFrame. */
	public void pointAt(ReferenceFrame target, Vector3 offset, Vector3 up, ReferenceFrame upFrame) {
		Matrix44 toParent = Matrix44.invert(parentTransformation());
		Vector3 aim = toParent.transformPoint(target.getAbsoluteTransformation().transformPoint(offset));
		Vector3 upInParent = Matrix44.multiply(frameTransformation(upFrame), toParent).transformDirection(up);
		setLocalAxes(Vector3.subtract(aim, local.getRow(3)), upInParent);
	}

	/** Turns this frame about its origin by angle radians about axis, given in frame. */
	public void rotate(Vector3 axis, double angle, ReferenceFrame frame) {
		Matrix44 toParent = Matrix44.multiply(frameTransformation(frame), Matrix44.invert(parentTransformation()));
		Vector3 a = Vector3.normalizeV(toParent.transformDirection(axis));
		double c = Math.cos(angle), s = Math.sin(angle);
		Vector3[] axes = new Vector3[3];
		for (int i = 0; i < 3; i++) {
			Vector3 v = local.getRow(i);
			// Rodrigues: v cos + (a x v) sin + a (a.v)(1 - cos)
			axes[i] = Vector3.add(Vector3.add(Vector3.multiply(v, c), Vector3.multiply(Vector3.crossProduct(a, v), s)),
					Vector3.multiply(a, Vector3.dotProduct(a, v) * (1 - c)));
		}
		local = new Matrix44(axes[0], axes[1], axes[2], local.getRow(3));
		changed();
	}
}
