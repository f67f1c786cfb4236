/*
 * Builds closed strokes as lists of x, y pairs and passes them to DrariTro.create_mesh, which
 * returns a list of vertices, edges and faces. check_disc requires four things of that result: the
 * stroke's points come first and unchanged, V − E + F is 1 as for a disc, every face turns
 * counterclockwise, and every vertex lies in some face. The last test paints the mesh onto an
 * offscreen image, takes the mesh held in DrariTro.draritro_2, and swaps an edge on its boundary.
 */
package draritro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.Test;

public class DrariTroTest {
	/** A closed stroke in the orientation check_orientation accepts: clockwise with y up. */
	static ArrayList stroke(int n, double bean) {
		ArrayList stroke=new ArrayList();
		for (int i=0; i<n; i++) {
			// With n = 4 and bean 0 the points are (130, 0), (0, −100), (−130, 0), (0, 100).
			double t=-2*Math.PI*i/n;
			// bean pinches the waist: at bean 0.35 the radius is 65 on the x axis and 135 on the y
			// axis.
			double r=100*(1-bean*Math.cos(2*t));
			stroke.add(new double[] {r*Math.cos(t)*1.3, r*Math.sin(t)});
		}
		return stroke;
	}

	static void check_disc(ArrayList stroke) {
		ArrayList mesh=DrariTro.create_mesh(stroke);
		ArrayList vertices=(ArrayList)mesh.get(0), edges=(ArrayList)mesh.get(1), faces=(ArrayList)mesh.get(2);
		for (int i=0; i<stroke.size(); i++)
			assertArrayEquals((double[])stroke.get(i), (double[])vertices.get(i), 1e-3);
		// V − E + F = 1 holds for a triangulated disc, so there are no holes or extra pieces.
		assertEquals(1, vertices.size()-edges.size()+faces.size());
		HashSet used=new HashSet();
		for (Object o : faces) {
			int[] f=(int[])o;
			double[] a=(double[])vertices.get(f[0]), b=(double[])vertices.get(f[1]), c=(double[])vertices.get(f[2]);
			// A positive cross product means a, b, c turn counterclockwise, even though the stroke
			// was given clockwise.
			assertTrue((b[0]-a[0])*(c[1]-a[1])-(b[1]-a[1])*(c[0]-a[0])>0);
			for (int k=0; k<3; k++)
				used.add(f[k]);
		}
		assertEquals(vertices.size(), used.size());
	}

	@Test
	public void round_stroke_makes_an_oriented_disc() {
		check_disc(stroke(40, 0));
	}

	@Test
	public void non_convex_stroke_makes_an_oriented_disc() {
		check_disc(stroke(60, 0.35));
	}

	@Test
	public void the_made_mesh_paints_and_keeps_its_boundary_through_a_swap() {
		DrariTro.create_mesh(stroke(40, 0));
		DrariTro.paint_draritro(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
		Mesh mesh=DrariTro.draritro_2.mesh;
		Edge boundary=null;
		// Scans until an edge lacks a face on one side, which means it lies on the outline.
		for (int i=0; boundary==null; i++)
			if (mesh.edges(i).right_face==null || mesh.edges(i).left_face==null)
				boundary=mesh.edges(i);
		int faces=mesh.faces.size();
		mesh.swap_edge(boundary);
		// The swap of a boundary edge must leave the face count and the edge itself unchanged.
		assertEquals(faces, mesh.faces.size());
		assertTrue(mesh.edges.contains(boundary));
	}
}
