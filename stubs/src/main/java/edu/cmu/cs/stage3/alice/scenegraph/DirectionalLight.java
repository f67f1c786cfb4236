package edu.cmu.cs.stage3.alice.scenegraph;

/** Stand-in for the 3D scene-graph library: light shining along its parent frame's z axis. */
public class DirectionalLight extends Light {
}
