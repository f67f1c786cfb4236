package edu.cmu.cs.stage3.alice.scenegraph;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the 3D scene-graph library: a node that holds others. */
public abstract class Container extends Element {
	final List<Element> children = new CopyOnWriteArrayList<>();

	public List<Element> getChildren() {
		return children;
	}
}
