/*
 * Estimates a curvature for each fixed Polyhedron vertex from its fixed neighbours: the offset
 * from their centroid, projected on the vertex normal, divided by 1, l or l squared per
 * CURVATURE_RELATIVE_TO_EDGE_LENGTH, with l their mean distance. Unfixed vertices, those with one
 * fixed neighbour, and negative results stay 0.
 */
package teddy;

import java.util.ArrayList;

public class ComputeCurveCurvatures {
	/** compute curve vertex curvatures */
	public static double[] compute_curve_curvatures(Polyhedron h){
		int n = h.vertices.size();
		double[] curvatures = new double[n];
		
		for(int i=0; i<n; i++){
			Vertex v = h.vertices(i);
			if(v.fixed == false) continue;
			
			ArrayList vs = v.get_surrounding_vertices();
			
			Vertex center = new Vertex();
			int count = 0;
			double l = 0;
			for(int j=0; j<vs.size(); j++){
				Vertex u = (Vertex)vs.get(j);
				if(u.fixed){
					center.add_self(u);
					count++;
					l += Vertex.distance(v, u);
				}
			}
			if(count == 1) continue;
			
			center.multiple_self(1.0/count);
			l /= count;
				
			Vector3 vec = new Vector3(center, v);
			double d = Vector3.dot_product(v.normal, vec);
			double w = 1f;
			if(LaplacianSmoothing5.CURVATURE_RELATIVE_TO_EDGE_LENGTH > 0){
				w *= l;
			}
			if(LaplacianSmoothing5.CURVATURE_RELATIVE_TO_EDGE_LENGTH > 1){
				w *= l;
			}
			curvatures[i] = d/w;

			if(d < 0) curvatures[i] = 0;
		}
		
		return curvatures;
	}

}
