package edu.cmu.cs.stage3.alice.scenegraph;

/** Stand-in for the 3D scene-graph library: light that reaches every surface alike. */
public class AmbientLight extends Light {
}
