package edu.cmu.cs.stage3.alice.scenegraph;

/**
 * Stand-in for the 3D scene-graph library, which no registry serves: a node of the scene tree.
 * Every change to the tree marks the picture to be drawn again.
 */
public abstract class Element {
	/** Set by any change to any scene; the renderer clears it when it draws. */
	public static volatile boolean changed = true;

	Container parent;

	public static void changed() {
		changed = true;
	}

	public void setParent(Container parent) {
		if (this.parent != null)
			this.parent.children.remove(this);
		this.parent = parent;
		if (parent != null)
			parent.children.add(this);
		changed();
	}

	public Container getParent() {
		return parent;
	}

	/** The scene this node hangs in, or null. */
	public Scene getScene() {
		Element e = this;
		while (e.parent != null)
			e = e.parent;
		return e instanceof Scene ? (Scene) e : null;
	}
}
