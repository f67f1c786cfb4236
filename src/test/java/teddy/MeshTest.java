package teddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;

/**
 * Helpers here are shared with SurfacePathTest and the ui tests, which call octahedron and
 * check_closed.
 */
public class MeshTest {
	/** An octahedron as ObjFile reads one, its equator a seam loop. */
	public static Polyhedron octahedron() {
		// Vertices 0 to 3 lie on the equator z = 0, vertex 4 is the top (z = 1) and vertex 5 the
		// bottom.
		Vector vertices = new Vector(), indices = new Vector(), seams = new Vector();
		double[][] p = { { 1, 0, 0 }, { 0, 1, 0 }, { -1, 0, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 } };
		for (double[] v : p)
			vertices.add(v);
		for (int i = 0; i < 4; i++) {
			// Taken from above, i then i + 1 runs counter-clockwise, so the top faces point
			// outward. The bottom faces swap the pair for the same reason.
			indices.add(new int[] { i, (i + 1) % 4, 4 });
			indices.add(new int[] { (i + 1) % 4, i, 5 });
			// The four equator edges, 0-1 to 3-0, make the one seam loop that the test expects
			// back.
			seams.add(new int[] { i, (i + 1) % 4 });
		}
		return new Polyhedron(vertices, indices, seams, new Vector());
	}

	/** Closed and consistently oriented, with outward normals, its indices its list positions. */
	public static void check_closed(Polyhedron h) {
		// The octahedron has 6 - 12 + 8 = 2, as any surface without handles does.
		check_closed(h, 2);
	}

	/** As check_closed, for a surface of Euler characteristic euler. */
	public static void check_closed(Polyhedron h, int euler) {
		// Every list position must equal the element's own index, so set_indices or loading must
		// renumber after any change.
		for (int i = 0; i < h.vertices.size(); i++)
			assertEquals(i, h.vertices(i).index);
		for (int i = 0; i < h.faces.size(); i++) {
			Face f = h.faces(i);
			assertEquals(i, f.index);
			for (int j = 0; j < 3; j++) {
				Edge e = f.edges[j];
				// the cycle walks e start to end exactly when the face is e's left polygon
				assertSame(f, f.get_vertex(j) == e.start ? e.left_polygon : e.right_polygon);
			}
		}
		for (int i = 0; i < h.edges.size(); i++) {
			Edge e = h.edges(i);
			assertEquals(i, e.index);
			assertNotNull(e.left_polygon);
			assertNotNull(e.right_polygon);
		}
		// After one subdivision this is 18 - 48 + 32 = 2: each of the 12 edges gives two and each
		// of the 8 faces gives three inner edges.
		assertEquals(euler, h.vertices.size() - h.edges.size() + h.faces.size());
		double volume = 0;
		for (int i = 0; i < h.faces.size(); i++) {
			Face f = h.faces(i);
			// Each term is the signed volume of the tetrahedron from the origin to the face. On a
			// closed surface the sum does not depend on the origin, and it is positive only when
			// the normals point out. For the octahedron it is 8 / 6 = 4/3.
			volume += Vector3.dot_product(f.get_vertex(0), Vector3.cross_product(f.get_vertex(1), f.get_vertex(2))) / 6;
		}
		assertTrue(volume > 0);
	}

	@Test
	public void a_loaded_mesh_stays_closed_through_subdivision_and_gives_back_its_seam_loop() {
		Polyhedron h = octahedron();
		check_closed(h);
		Seam seam = h.vertices(0).get_common_edge(h.vertices(1)).seam;
		assertNotNull(seam);
		// Opposite equator edges hold the very same Seam, so the loop is one seam and not four.
		assertSame(seam, h.vertices(2).get_common_edge(h.vertices(3)).seam);

		LoopSubdivision.subdivide(h);
		check_closed(h);
		// 6 corners plus one new vertex on each of the 12 edges; each face splits in four, 8 * 4 =
		// 32.
		assertEquals(18, h.vertices.size());
		assertEquals(32, h.faces.size());

		// the seam is now a loop of 8 edges: each of its vertices has two seam edges
		Vector seams = h.getSeams();
		// Each of the four seam edges splits in two.
		assertEquals(8, seams.size());
		HashMap degree = new HashMap();
		for (Object o : seams)
			for (int end : (int[]) o) {
				degree.merge(end, 1, (a, b) -> (Integer) a + (Integer) b);
				assertTrue(h.vertices(end).fixed);
				// The equator's corners and midpoints all start at z = 0, and a fixed seam vertex
				// must not move.
				assertEquals(0, h.vertices(end).z, 1e-12);
			}
		// 4 old corners and 4 midpoints. Degree 2 at each means the seam edges close up with no
		// loose end.
		assertEquals(8, degree.size());
		for (Object d : degree.values())
			assertEquals(2, d);

		// what getVertices and getIndices give back loads again as the same mesh
		Polyhedron again = new Polyhedron(h.getVertices(), h.getIndices(), seams, h.getSharps());
		check_closed(again);
		assertEquals(h.edges.size(), again.edges.size());
		assertEquals(8, again.getSeams().size());
	}

	@Test
	public void copy_moves_apart_from_the_original() {
		Polyhedron h = octahedron();
		Polyhedron c = h.copy();
		check_closed(c);
		c.vertices(4).warp(0, 0, 3);
		// The copy has its own vertices: moving one leaves the original top at z = 1.
		assertEquals(1, h.vertices(4).z, 0);
		assertSame(c.vertices(4), c.faces(0).get_vertex(2));
		// Seam objects are shared by copy, not duplicated.
		assertSame(h.edges(0).seam, c.edges(0).seam);
	}

	@Test
	public void removing_a_face_drops_the_edges_and_vertices_left_alone() {
		Polyhedron h = octahedron();
		// Each pass removes whichever face the top vertex still has first, so four passes take all
		// four top faces.
		for (int i = 0; i < 4; i++)
			h.remove((Face) h.vertices(4).polygons().get(0));
		// Removal leaves stale indices. This renumbers so that vertices(i) and edges(i) are
		// positions again.
		h.set_indices();
		// The top vertex and its 4 edges go with its last face: 6 - 1 = 5 vertices and 12 - 4 = 8
		// edges.
		assertEquals(5, h.vertices.size());
		assertEquals(8, h.edges.size());
		assertEquals(4, h.faces.size());
		// The equator is now the open rim, each edge keeping only its bottom face.
		for (int i = 0; i < 4; i++)
			assertTrue(h.vertices(i).get_common_edge(h.vertices((i + 1) % 4)).left_polygon == null);
	}

	@Test
	public void a_face_takes_two_or_three_edges_in_place_of_one_at_any_index() {
		Vertex a = new Vertex(0, 0, 0), b = new Vertex(2, 0, 0), c = new Vertex(0, 2, 0);
		Vertex m = new Vertex(1, 0, 0), p = new Vertex(1.5, 0.5, 0), q = new Vertex(0.5, 1.5, 0);
		Edge ab = new Edge(a, b), bc = new Edge(b, c), ca = new Edge(c, a);
		Face f = new Face(ab, bc, ca);
		// the first edge, a to b, by a to m to b; then the middle one, b to c, by b to p to q to c
		Edge[] cycle = { new Edge(a, m), new Edge(m, b), new Edge(b, p), new Edge(p, q), new Edge(q, c), ca };
		f.edge_replace(ab, cycle[0], cycle[1]);
		// The first replacement moved bc from slot 1 to slot 2, so edge_replace must find it by
		// identity, not by a fixed slot.
		f.edge_replace(bc, cycle[2], cycle[3], cycle[4]);
		assertEquals(6, f.n_edges);
		for (int i = 0; i < 6; i++) {
			assertSame(cycle[i], f.edges[i]);
			// Each new edge runs with the cycle, so f becomes its left polygon.
			assertSame(f, cycle[i].left_polygon);
		}
	}

	/** Stitches the path through x on the x axis, walked there and back, to the rim p; gives the ring. */
	static ArrayList stitch_open_path(double[] x, double[][] p) {
		// The ring goes 0, 1, 2, 1 and then back to 0: the path walked there and back as a closed
		// ring.
		ArrayList ring = new ArrayList(), rim = new ArrayList();
		for (double xi : x)
			ring.add(new Vertex(xi, 0, 0));
		for (double[] xy : p)
			rim.add(new Vertex(xy[0], xy[1], 0));
		for (int i = 0; i < p.length; i++)
			new Edge((Vertex) rim.get(i), (Vertex) rim.get((i + 1) % p.length));
		// The path's edges exist before stitching, as on a mesh.
		new Edge((Vertex) ring.get(0), (Vertex) ring.get(1));
		new Edge((Vertex) ring.get(1), (Vertex) ring.get(2));
		// The same Vertex object again, not a copy, so the return walk reuses the path's own
		// vertices.
		ring.add(ring.get(1));
		LaplacianRemesh.stitch(ring, rim, new Polyhedron());
		return ring;
	}

	@Test
	public void an_open_path_stitched_to_its_rim_leaves_no_fin_at_its_first_vertex() {
		// a path from (0,0) to (2,0), walked there and back, in a rim that starts beside its first vertex
		ArrayList ring = stitch_open_path(new double[] { 0, 1, 2 },
				new double[][] { { -0.3, 0.2 }, { 1.2, 0.6 }, { 2.3, 0.1 }, { 2.1, -0.4 }, { 1.6, -0.6 }, { -0.6, -0.1 } });
		// the faces on the two sides of the first edge have different third corners
		assertTrue(((Vertex) ring.get(0)).edges.size() > 2);
	}

	@Test
	public void an_open_path_stitched_to_its_rim_leaves_no_fin_at_its_last_vertex() {
		// a path from (0,0) to (1.1,0), walked there and back, in a rim that turns back before its
		// far end: going round, the rim points against the path's last edge
		ArrayList ring = stitch_open_path(new double[] { 0, 1, 1.1 },
				new double[][] { { -0.3, 0.2 }, { 0.6, 0.3 }, { 1.3, 0.2 }, { 1.2, -0.3 }, { 0.4, -0.3 } });
		// the faces on the two sides of the last edge have different third corners
		assertTrue(((Vertex) ring.get(2)).edges.size() > 2);
	}

	@Test
	public void where_several_sharp_edges_meet_subdivision_keeps_the_vertex_on_the_surface() {
		Polyhedron h = octahedron();
		// After the shift the top is at z = 11 and its equator neighbours are at z = 10.
		for (int i = 0; i < h.vertices.size(); i++)
			h.vertices(i).z += 10;
		Vertex top = h.vertices(4);
		for (int i = 0; i < 4; i++)
			top.get_common_edge(h.vertices(i)).sharp = true;
		LoopSubdivision.subdivide(h);
		// 6/8 of itself and 2/8 of its neighbours' mean, as with two sharp edges
		assertEquals((6 * 11 + 2 * 10) / 8.0, top.z, 1e-9);
	}

	static ArrayList square() {
		return new ArrayList(Arrays.asList(new Vertex(0, 0, 0), new Vertex(1, 0, 0), new Vertex(1, 1, 0), new Vertex(0, 1, 0)));
	}

	/** Whether a point of the list lies inside the square's closing side, from (0,1) to (0,0). */
	static boolean on_closing_side(ArrayList points) {
		// The 0.01 margins leave out the corners, so only a point strictly between them counts.
		for (Object o : points)
			if (((Vertex) o).x == 0 && ((Vertex) o).y > 0.01 && ((Vertex) o).y < 0.99)
				return true;
		return false;
	}

	@Test
	public void a_resampled_loop_runs_through_its_closing_side_and_the_given_list_stays() {
		ArrayList stroke = square();
		// The perimeter is 4, so 8 samples fall about 0.5 apart; at least one must land on the
		// side from (0,1) back to (0,0).
		ArrayList resampled = CleanStroke3D.resample_loop(stroke, 8);
		assertEquals(8, resampled.size());
		assertTrue(on_closing_side(resampled));
		assertTrue(on_closing_side(CleanStroke3D.resample_by_length_loop(stroke, 0.5)));
		// with a fixed point the loop starts there
		((Vertex) stroke.get(2)).fixed = true;
		resampled = CleanStroke3D.resample_by_length_with_fixes_loop(stroke, 0.5);
		assertTrue(on_closing_side(resampled));
		assertSame(stroke.get(2), resampled.get(0));
		// The given list prints as a fresh square does, so resampling did not reorder or move it.
		assertEquals(square().toString(), stroke.toString());
	}

	@Test
	public void fairing_follows_the_vertices_that_are_fixed_at_the_time() {
		Polyhedron h = octahedron();
		LoopSubdivision.subdivide(h);
		// Energy is recomputed on each call, so the second fairing of h cannot rely on data from
		// the first.
		WillmoreQuad2.set_recompute_energy(true);
		WillmoreQuad2.smooth_nonlinearRHS_precompute_addareaterm(h);
		// a seam vertex let go, the vertex count as it was: the same as fairing a copy anew
		h.vertices(0).fixed = false;
		Polyhedron fresh = h.copy();
		WillmoreQuad2.smooth_nonlinearRHS_precompute_addareaterm(h);
		WillmoreQuad2.smooth_nonlinearRHS_precompute_addareaterm(fresh);
		// Positions must agree within 1e-9 with fairing a fresh copy.
		for (int i = 0; i < h.vertices.size(); i++)
			assertEquals(0, Vector3.subtract(h.vertices(i), fresh.vertices(i)).length(), 1e-9);
	}
}
