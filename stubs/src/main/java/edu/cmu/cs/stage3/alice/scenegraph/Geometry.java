package edu.cmu.cs.stage3.alice.scenegraph;

/** Stand-in for the 3D scene-graph library: the shape a visual shows. */
public abstract class Geometry {
}
