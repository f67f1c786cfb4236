package edu.cmu.cs.stage3.alice.scenegraph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the 3D scene-graph library: triangles as a vertex array and a list of three
 * vertex indices per triangle. Both are null until set; setting either, even to the same array
 * refilled, counts as a change.
 */
public class IndexedTriangleArray extends Geometry {
	Vertex3d[] vertices;
	int[] indices;

	public void setVertices(Vertex3d[] vertices) {
		this.vertices = vertices;
		Element.changed();
	}

	public Vertex3d[] getVertices() {
		return vertices;
	}

	public void setIndices(int[] indices) {
		this.indices = indices;
		Element.changed();
	}

	public int[] getIndices() {
		return indices;
	}

	public void release() {
	}

	/** Reads vertices as storeVertices writes them: a count, then 8 numbers a vertex. */
	public void loadVertices(InputStream is) throws IOException {
		DataInputStream in = new DataInputStream(is);
		Vertex3d[] vs = new Vertex3d[in.readInt()];
		for (int i = 0; i < vs.length; i++) {
			vs[i] = new Vertex3d(19);
			vs[i].position.set(in.readDouble(), in.readDouble(), in.readDouble());
			vs[i].normal.set(in.readDouble(), in.readDouble(), in.readDouble());
			vs[i].textureCoordinate0.set(in.readFloat(), in.readFloat());
		}
		setVertices(vs);
	}

	public void storeVertices(OutputStream os) throws IOException {
		DataOutputStream out = new DataOutputStream(os);
		out.writeInt(vertices.length);
		for (Vertex3d v : vertices) {
			out.writeDouble(v.position.x);
			out.writeDouble(v.position.y);
			out.writeDouble(v.position.z);
			out.writeDouble(v.normal.x);
			out.writeDouble(v.normal.y);
			out.writeDouble(v.normal.z);
			out.writeFloat(v.textureCoordinate0.x);
			out.writeFloat(v.textureCoordinate0.y);
		}
		out.flush();
	}

	/** Reads indices as storeIndices writes them: a count, then the indices. */
	public void loadIndices(InputStream is) throws IOException {
		DataInputStream in = new DataInputStream(is);
		int[] is3 = new int[in.readInt()];
		for (int i = 0; i < is3.length; i++)
			is3[i] = in.readInt();
		setIndices(is3);
	}

	public void storeIndices(OutputStream os) throws IOException {
		DataOutputStream out = new DataOutputStream(os);
		out.writeInt(indices.length);
		for (int i : indices)
			out.writeInt(i);
		out.flush();
	}
}
