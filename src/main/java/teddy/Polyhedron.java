package teddy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

/**
 * A triangle mesh. Each vertex, edge and face has its position in its list as index. patches is
 * null when it must be built again.
 */
public class Polyhedron implements Serializable {
	/**
	 * Positions in these lists must match each element's index. Removals leave the indices stale
	 * until set_indices.
	 */
	public ArrayList vertices = new ArrayList(), edges = new ArrayList(), faces = new ArrayList();
	/** The lists a subdivision builds before they replace the mesh's own. */
	public LinkedList _vertices, _edges, _polygons;
	public ArrayList patches;

	public Polyhedron() {
	}

	/**
	 * A mesh as a file holds it: double[3] positions, int[3] triangles, and int[2] vertex pairs
	 * for the seam and sharp edges. The ends of seam edges are fixed.
	 */
	public Polyhedron(Vector vertices, Vector indices, Vector seams, Vector sharps) {
		for (int i = 0; i < vertices.size(); i++) {
			double[] p = (double[]) vertices.get(i);
			append(new Vertex(p[0], p[1], p[2]));
		}
		for (int i = 0; i < indices.size(); i++) {
			int[] t = (int[]) indices.get(i);
			// Neighbouring triangles share one edge, because edge() looks for an existing one
			// before it makes a new edge.
			append(new Face(edge(t[0], t[1], true), edge(t[1], t[2], true), edge(t[2], t[0], true)));
		}
		// Pairs that match no mesh edge are skipped.
		for (int i = 0; i < sharps.size(); i++) {
			int[] pair = (int[]) sharps.get(i);
			Edge edge = edge(pair[0], pair[1], false);
			if (edge != null)
				edge.sharp = true;
		}
		HashSet seam_edges = new HashSet();
		for (int i = 0; i < seams.size(); i++) {
			int[] pair = (int[]) seams.get(i);
			Edge edge = edge(pair[0], pair[1], false);
			if (edge != null)
				seam_edges.add(edge);
		}
		// One Seam for each chain of seam edges between vertices where curves meet or end.
		for (int i = 0; i < edges.size(); i++) {
			Edge first = edges(i);
			if (!seam_edges.contains(first) || first.seam != null)
				continue;
			Seam seam = new Seam();
			ArrayList stack = new ArrayList();
			first.seam = seam;
			stack.add(first);
			while (!stack.isEmpty()) {
				Edge edge = (Edge) stack.remove(stack.size() - 1);
				// Every seam edge fixes both of its ends.
				edge.start.fixed = edge.end.fixed = true;
				Vertex[] ends = { edge.start, edge.end };
				for (int k = 0; k < 2; k++) {
					ArrayList chain = new ArrayList();
					for (int j = 0; j < ends[k].edges.size(); j++)
						if (seam_edges.contains(ends[k].edges.get(j)))
							chain.add(ends[k].edges.get(j));
					// A chain goes on only through a vertex with exactly two seam edges. It stops
					// at a curve's end (one edge) or a junction (three or more).
					if (chain.size() != 2)
						continue;
					for (int j = 0; j < 2; j++) {
						Edge next = (Edge) chain.get(j);
						// Edges that already have a seam are not pushed again, which ends the
						// walk.
						if (next.seam == null) {
							next.seam = seam;
							stack.add(next);
						}
					}
				}
			}
		}
		set_parameters();
	}

	/** The edge joining vertices a and b, made when create is set and there is none. */
	private Edge edge(int a, int b, boolean create) {
		Edge edge = vertices(a).get_common_edge(vertices(b));
		if (edge == null && create) {
			edge = new Edge(vertices(a), vertices(b));
			append(edge);
		}
		return edge;
	}

	public Vertex vertices(int i) {
		return (Vertex) vertices.get(i);
	}

	public Edge edges(int i) {
		return (Edge) edges.get(i);
	}

	public Face faces(int i) {
		return (Face) faces.get(i);
	}

	public void append(Vertex v) {
		// The index is set before add, so it equals the element's position.
		v.index = vertices.size();
		vertices.add(v);
	}

	public void append(Edge e) {
		e.index = edges.size();
		edges.add(e);
	}

	public void append(Face f) {
		f.index = faces.size();
		f.polyhedron = this;
		faces.add(f);
	}

	/**
	 * Removing a face clears it from its edges; an edge left with no face is removed, and so is a
	 * vertex left with no edge. The indices go stale until set_indices.
	 */
	public void remove(Face f) {
		// Later faces shift down one place, so their indices go stale.
		faces.remove(f);
		for (int i = 0; i < f.n_edges; i++) {
			Edge e = f.edges[i];
			if (e.left_polygon == f)
				e.left_polygon = null;
			if (e.right_polygon == f)
				e.right_polygon = null;
			if (e.left_polygon == null && e.right_polygon == null)
				remove(e);
		}
	}

	public void remove(Edge e) {
		edges.remove(e);
		e.start.remove_edge(e);
		// A vertex is removed once its last edge is gone.
		if (e.start.edges.size() == 0)
			remove(e.start);
		e.end.remove_edge(e);
		if (e.end.edges.size() == 0)
			remove(e.end);
	}

	public void remove(Vertex v) {
		vertices.remove(v);
	}

	public void set_indices() {
		for (int i = 0; i < vertices.size(); i++)
			vertices(i).index = i;
		for (int i = 0; i < edges.size(); i++)
			edges(i).index = i;
		for (int i = 0; i < faces.size(); i++)
			faces(i).index = i;
	}

	/** Face normals, then each vertex normal as the area-weighted mean of its faces' normals. */
	public void set_normals() {
		// Indexed by vertex.index, so the indices must be current. set_parameters calls
		// set_indices first.
		Vector3[] sums = new Vector3[vertices.size()];
		for (int i = 0; i < sums.length; i++)
			sums[i] = new Vector3();
		for (int i = 0; i < faces.size(); i++) {
			Face face = faces(i);
			face.set_normal();
			Vector3 weighted = Vector3.multiply(face.normal, face.area());
			for (int j = 0; j < 3; j++)
				sums[face.get_vertex(j).index].add_self(weighted);
		}
		for (int i = 0; i < sums.length; i++)
			if (sums[i].length() > 0)
				vertices(i).normal = sums[i].normalize();
	}

	/** Indices, the faces' corners and areas, and the normals, after the mesh has changed. */
	public void set_parameters() {
		set_indices();
		for (int i = 0; i < faces.size(); i++) {
			faces(i).init_vertices();
			faces(i).set_area();
		}
		set_normals();
	}

	public void postprocess_list_to_array() {
		vertices = new ArrayList(_vertices);
		edges = new ArrayList(_edges);
		faces = new ArrayList(_polygons);
		for (int i = 0; i < faces.size(); i++)
			faces(i).polyhedron = this;
		_vertices = _edges = _polygons = null;
		// The lists were replaced, so any patches built earlier are discarded.
		patches = null;
	}

	/** A deep copy that keeps the order and the indices of every element. */
	public Polyhedron copy() {
		Polyhedron h = new Polyhedron();
		for (int i = 0; i < vertices.size(); i++) {
			Vertex v = vertices(i);
			Vertex u = new Vertex(v);
			u.fixed = v.fixed;
			u.normal = new Vector3(v.normal);
			u.curvature = v.curvature;
			u.prescribed_normal = v.prescribed_normal;
			u.weight_vector = v.weight_vector;
			// child links each original vertex to its copy.
			v.child = u;
			h.append(u);
		}
		for (int i = 0; i < edges.size(); i++)
			h.append(edges(i).copy());
		for (int i = 0; i < faces.size(); i++)
			h.append(faces(i).copy());
		// Each vertex's edge list is filled from the child of each original edge, so the edge
		// copies above must already exist.
		for (int i = 0; i < vertices.size(); i++)
			for (int j = 0; j < vertices(i).edges.size(); j++)
				h.vertices(i).edges.add(((Edge) vertices(i).edges.get(j)).child);
		for (int i = 0; i < edges.size(); i++)
			h.edges(i).renew_network();
		for (int i = 0; i < faces.size(); i++)
			h.faces(i).renew_network();
		h.set_parameters();
		return h;
	}

	public Vector getVertices() {
		Vector result = new Vector();
		for (int i = 0; i < vertices.size(); i++) {
			Vertex v = vertices(i);
			result.add(new double[] { v.x, v.y, v.z });
		}
		return result;
	}

	public Vector getIndices() {
		Vector result = new Vector();
		for (int i = 0; i < faces.size(); i++) {
			Face f = faces(i);
			// Uses vertex indices, which must be current. The four get methods give the arguments
			// the file constructor takes.
			result.add(new int[] { f.get_vertex(0).index, f.get_vertex(1).index, f.get_vertex(2).index });
		}
		return result;
	}

	public Vector getSeams() {
		Vector result = new Vector();
		for (int i = 0; i < edges.size(); i++)
			if (edges(i).on_seam())
				result.add(new int[] { edges(i).start.index, edges(i).end.index });
		return result;
	}

	public Vector getSharps() {
		Vector result = new Vector();
		for (int i = 0; i < edges.size(); i++)
			if (edges(i).sharp)
				result.add(new int[] { edges(i).start.index, edges(i).end.index });
		return result;
	}
}
