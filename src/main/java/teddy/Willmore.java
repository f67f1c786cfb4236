/*
 * Moves every vertex of a Polyhedron by one implicit smoothing step. It builds a dense n-by-n
 * matrix that starts as the identity, then adds dt-scaled terms for each edge from the four
 * vertices of the two faces sharing that edge. It solves that matrix against the current x, y and
 * z coordinates and writes the results back into the vertices. The instance fields carry the
 * matrix and right-hand sides from construct_matrix to solve, so smooth creates a fresh Willmore
 * for each call.
 */
package teddy;

import VisualNumerics.math.DoubleLU;

import taucs.Taucs;

public class Willmore {
	Polyhedron h;
	public static void smooth(Polyhedron h_in)
	{
		(new Willmore()).smooth_main(h_in);
	}
	private static Taucs solver = new Taucs();
	double[][] matrixA;
	double[] Bx;
	double[] By;
	double[] Bz;
	void smooth_main(Polyhedron h_in)
	{
		h = h_in;
		int matrix_id = construct_matrix();
		solve(matrix_id);
	}
	
	int construct_matrix()
	{
		//preparing the matrix A
		//  -- LU decomposition
		
		int n = h.vertices.size();
		int id = Taucs.CreateMatrix(n,n);
		
		// Rows and columns use Vertex.index, while B is filled by list position, so each vertex's
		// index must equal its place in h.vertices.
		matrixA = new double[n][n];

		int i;
		
		for(i=0;i<n;i++)
		{
			Taucs.SetMatrixEntry(id,i,i,1);
			matrixA[i][i] = 1;
		}


		// The added terms are scaled by dt against the identity's 1, so a small dt means small
		// vertex moves.
		double dt = 1e-4;
		for(i=0;i<h.edges.size();i++)
		{
			Edge edge = h.edges(i);
			Vertex vi = edge.start, vj=edge.end;
			// Both adjacent polygons must exist for every edge, as on a closed mesh.
			Vertex vl=edge.right_polygon().get_opposite_vertex(edge);
			Vertex vk=edge.left_polygon().get_opposite_vertex(edge);

			// These four rotations of the quad give each of its vertices one turn as the row
			// vertex k.
			set_matrix_entry_sub(id,vk,vj,vl,vi,dt);
			set_matrix_entry_sub(id,vj,vl,vi,vk,dt);
			set_matrix_entry_sub(id,vl,vi,vk,vj,dt);
			set_matrix_entry_sub(id,vi,vk,vj,vl,dt);
		}

		//calculate the B
		Bx = new double[n];
		By = new double[n];
		Bz = new double[n];
		for( i=0; i<h.vertices.size(); i++)
		{
			Vertex v = (Vertex)h.vertices.get(i);
			Bx[i] = v.x;
			By[i] = v.y;
			Bz[i] = v.z;
		}

		return id;
	}

	void set_matrix_entry_sub(int id, Vertex vk, Vertex vj, Vertex vl, Vertex vi,double dt)
	{
		int i = vi.index, j=vj.index, k=vk.index, l=vl.index;
		Vector3 a = new Vector3(vk,vj); 
		Vector3 b = new Vector3(vj,vl); 
		Vector3 c = new Vector3(vl,vi); 
		Vector3 d = new Vector3(vi,vk); 
		
		double _a = a.length();
		double _b = b.length();
		double _c = c.length();
		double _d = d.length();

		Vector3 A = Vector3.multiply(a,1/_a);
		Vector3 B = Vector3.multiply(b,1/_b);
		Vector3 C = Vector3.multiply(c,1/_c);
		Vector3 D = Vector3.multiply(d,1/_d);

		//the cosine of the angle computed from the unit edge vectors of the quad vk,vj,vl,vi
		double cos_beta = Vector3.dot_product(A,C)*Vector3.dot_product(B,D)
			-Vector3.dot_product(A,B)*Vector3.dot_product(C,D)
			-Vector3.dot_product(B,C)*Vector3.dot_product(D,A);

		// Clamping at zero keeps rounding from taking the square root of a negative number when
		// |cos_beta| is slightly above 1.
		double sin_beta = Math.sqrt(Math.max(0, 1-cos_beta*cos_beta));

		// The coefficients divide by sin_beta, so near-degenerate quads add nothing.
		if(Math.abs(sin_beta)<1e-6) return;

		double coefficient_a = (cos_beta/(_a*_a)-Vector3.dot_product(B,C)/(_a*_d))/(-sin_beta);
		double coefficient_b = (Vector3.dot_product(A,C)/(_b*_d)-Vector3.dot_product(C,D)/(_b*_a))/(-sin_beta);
		double coefficient_c = (-Vector3.dot_product(A,B)/(_c*_d)-Vector3.dot_product(B,D)/(_c*_a))/(-sin_beta);
		double coefficient_d = (-cos_beta/(_d*_d)+Vector3.dot_product(B,C)/(_a*_d))/(-sin_beta);

		// Each coefficient is added to one entry in row k and subtracted from another, so the
		// row's additions sum to zero. A uniform translation of all vertices is therefore left
		// unchanged.
		matrixA[k][j] += coefficient_a*dt;
		matrixA[k][k] += -coefficient_a*dt;

		matrixA[k][l] += coefficient_b*dt;
		matrixA[k][j] += -coefficient_b*dt;

		matrixA[k][i] += coefficient_c*dt;
		matrixA[k][l] += -coefficient_c*dt;

		matrixA[k][k] += coefficient_d*dt;
		matrixA[k][i] += -coefficient_d*dt;
	}

	void solve(int id)
	{
		double x[] = new double[h.vertices.size()], 
			y[] = new double[h.vertices.size()], 
			z[] = new double[h.vertices.size()];
		int i;

		try
		{
			// One factorization serves all three coordinate solves.
			DoubleLU doubleLU = new DoubleLU(matrixA);
			x = doubleLU.solve(Bx);
			y = doubleLU.solve(By);
			z = doubleLU.solve(Bz);
		}
		catch (Exception e) 
		{
			// The vertices keep their places when the system can't be solved.
			System.out.println(""+e);
			Taucs.ReleaseMatrix(id);
			return;
		}

		for(i=0;i<h.vertices.size();i++)
		{
			Vertex v = h.vertices(i);
			v.x = x[i];
			v.y = y[i];
			v.z = z[i];
		}

		Taucs.ReleaseMatrix(id);
	}
}
