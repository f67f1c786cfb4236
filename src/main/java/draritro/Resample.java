/*
 * Smooths a closed stroke by repeated neighbour averaging and returns a new list with the same
 * number of points.
 */
package draritro;

import java.util.ArrayList;

public class Resample {
	public static ArrayList resample(ArrayList stroke) {
		Vertex2D[] positions=new Vertex2D[stroke.size()];
		Vertex2D[] new_positions=new Vertex2D[stroke.size()];
		for (int i=0; i<stroke.size(); i++) {
			// Each point goes into a new Vertex2D object, so the averaging never writes into the
			// stroke's own points.
			positions[i]=new Vertex2D((Vertex2D)stroke.get(i));
			new_positions[i]=new Vertex2D();
		}
		// The number of iterations grows with stroke length: 10 points give 5 and 40 give 10. Each
		// iteration runs two passes that swap buffers, so the result ends back in positions.
		int iteration=Math.max(5, stroke.size()/4);
		for (int i=0; i<iteration; i++) {
			move_to_middle(positions, new_positions);
			move_to_middle(new_positions, positions);
		}
		ArrayList resampled=new ArrayList();
		for (int i=0; i<stroke.size(); i++)
			resampled.add(positions[i]);
		return resampled;
	}
	
	/**
	 * Weights each point by 2/4 and each neighbour by 1/4, wrapping through Util.mod so the first
	 * and last points are neighbours. For example, x values 0, 4, 0 around the middle point give
	 * (8+0+0)/4 = 2. An empty array is left unchanged.
	 */
	private static void move_to_middle(Vertex2D[] positions, Vertex2D[] new_positions) {
		int n=positions.length;
		for (int i=0; i<n; i++) {
			Vertex2D prev=positions[Util.mod(i-1, n)];
			Vertex2D v=positions[Util.mod(i, n)];
			Vertex2D next=positions[Util.mod(i+1, n)];
			new_positions[i].x=(v.x*2+prev.x+next.x)/4;
			new_positions[i].y=(v.y*2+prev.y+next.y)/4;
		}
	}
}
