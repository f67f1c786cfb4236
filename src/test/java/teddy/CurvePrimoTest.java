package teddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.util.ArrayList;

import org.junit.Test;

public class CurvePrimoTest {
	/** The demo's curve after its middle constraint is dragged 2 units down and the solver has run. */
	static ArrayList drag_middle(String weight) {
		MainPanel.textField.setText(weight);
		MainPanel panel = new MainPanel();
		Vertex middle = (Vertex) panel.vertices.get(0);
		Point p = panel.world_coords_to_screen_coords(middle);
		assertTrue(panel.start_dragging(p));
		// 100 pixels down moves the middle 2 units, as the assertions after it check.
		panel.dragging(new Point(p.x, p.y + 100));
		assertEquals(2, middle.y, 1e-9);
		panel.finish_dragging();
		assertEquals(2, middle.y, 1e-9);
		// the curve's vertices, in order: each edge's start, then the last edge's end
		CurvePrimo.EdgePrism[] prisms = panel.curvePrimo.edgePrisms;
		ArrayList vertices = new ArrayList();
		for (int i = 0; i < prisms.length; i++)
			vertices.add(prisms[i].edge.start);
		vertices.add(prisms[prisms.length - 1].edge.end);
		return vertices;
	}

	@Test
	public void the_curve_follows_its_dragged_constraint_and_its_ends_stay() {
		ArrayList v = drag_middle("100");
		// Indices 0, 1, 18 and 19 are the two ends and their neighbours; the dragged middle is
		// index 10.
		for (int i : new int[] { 0, 1, 18, 19 })
			assertEquals(0, ((Vertex) v.get(i)).y, 1e-6);
		// the pieces next to the middle come to it; the rest bends smoothly toward the ends
		assertEquals(2, ((Vertex) v.get(9)).y, 0.3);
		assertEquals(2, ((Vertex) v.get(11)).y, 0.3);
		// From index 1 to 9 the height never drops, allowing 1e-6.
		for (int i = 2; i < 10; i++)
			assertTrue(((Vertex) v.get(i)).y > ((Vertex) v.get(i - 1)).y - 1e-6);
	}

	@Test
	public void with_weight_zero_the_constraint_does_not_pull() {
		ArrayList v = drag_middle("0");
		for (int i = 0; i < v.size(); i++)
			if (i != 10)
				assertEquals(0, ((Vertex) v.get(i)).y, 1e-9);
	}

	@Test
	public void a_curve_pulled_out_of_its_plane_bends_toward_the_handle_and_no_further() {
		// an arc in the xy plane, its ends and middle fixed, the middle pulled 3 along z
		ArrayList vertices = new ArrayList(), fixed = new ArrayList(), edges = new ArrayList();
		ArrayList edge_triplets = new ArrayList(), vertex_triplets = new ArrayList();
		Vertex[] v = new Vertex[9];
		Edge[] e = new Edge[8];
		// The arc is y = 0.2 (i - 4)^2, which is 3.2 at both ends and 0 at the middle vertex 4.
		for (int i = 0; i < 9; i++)
			vertices.add(v[i] = new Vertex(i, 0.2 * (i - 4) * (i - 4), 0));
		for (int i = 0; i < 8; i++)
			edges.add(e[i] = new Edge(v[i], v[i + 1]));
		for (int i = 1; i < 7; i++)
			edge_triplets.add(new Edge[] { e[i - 1], e[i], e[i + 1] });
		for (int i = 1; i < 8; i++)
			vertex_triplets.add(new Vertex[] { v[i - 1], v[i], v[i + 1] });
		fixed.add(v[0]);
		fixed.add(v[4]);
		fixed.add(v[8]);
		// the positions as the rotations solve them, without the final adjustment
		LaplacianCurveEditMesh.ENABLE_FINAL_L1_ADJUST = false;
		// The flag is static, so it is restored in finally even when the solve throws.
		try {
			LaplacianCurveEditMesh edit = new LaplacianCurveEditMesh();
			edit.compile(vertices, fixed, edges, new ArrayList(), edge_triplets, vertex_triplets);
			// The handle moves after compile, so update alone must carry the change to the free
			// vertices.
			v[4].z = 3;
			edit.update();
		} finally {
			LaplacianCurveEditMesh.ENABLE_FINAL_L1_ADJUST = true;
		}
		for (int i = 1; i < 8; i++)
			assertTrue(v[i].z > 0.5 && v[i].z < 3 + 1e-6);
	}
}
