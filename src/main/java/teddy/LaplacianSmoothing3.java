/*
 * Smooths a polyhedral mesh by solving least-squares systems built on a uniform Laplacian. Each
 * system is solved through its normal equations AᵀA x = Aᵀb, factored once with UMFPACK and then
 * solved for each right-hand side. The parameterless smooth first smooths a per-vertex curvature
 * field, turns it into target Laplacian vectors along the area-weighted normal, then moves
 * vertices to match those targets while fixed vertices stay pinned. The list-based smooth instead
 * drives chosen Laplacians to zero while heavily weighted rows hold boundary vertices in place.
 * The Laplacian and the two normal matrices of the first path live in static fields shared across
 * calls and are dropped only by clear(); every solve ends by warping vertices and calling
 * set_parameters.
 */
package teddy;

import VisualNumerics.math.DoubleLU;
import VisualNumerics.math.DoubleMatrix;

import draritro.SparseMatrix;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import umfpack.Umfpack;

public class LaplacianSmoothing3 {

   public static void smooth(Polyhedron h) {
      // The code below treats loop position i in h.vertices and v.index as the same row or column,
      // so it relies on the two agreeing after this call.
      h.set_indices();

      ArrayList internal_vertices = new ArrayList();
      ArrayList boundary_vertices = new ArrayList();

      for (int i = 0; i < h.vertices.size(); i++) {
         Vertex v = (Vertex) h.vertices.get(i);
         if (v.fixed)
            boundary_vertices.add(v);
         else
            internal_vertices.add(v);
      }

      // L is rebuilt only when it is missing or the vertex count has changed; clear() also drops
      // the cached normal matrices so they are rebuilt against the new L.
      if (L == null || L.length != h.vertices.size()) {
         LaplacianSmoothing3.clear();
         L = compute_laplacian_matrix(h);
      }

      double[] target_curvatures = compute_target_curvatures(h, L);

      Vector3[] target_laplacians =
         get_target_laplacians(h, L, target_curvatures);

      for (int i = 0; i < h.vertices.size(); i++) {
         Vertex v = h.vertices(i);
      }

      move_vertices_to_satisfy_the_laplacians(h, L, target_laplacians);

   }

   /**
    * Builds the dense n×n uniform Laplacian: row i has 1 on the diagonal and -1/deg on each
    * neighbour column, so a vertex with 4 neighbours gets four entries of -0.25, and L·x gives x_i
    * minus the neighbour centroid, the same vector get_laplacian returns.
    */
   static double[][] compute_laplacian_matrix(Polyhedron h) {
      double[][] L = new double[h.vertices.size()][h.vertices.size()];

      for (int i = 0; i < h.vertices.size(); i++) {
         Vertex v = h.vertices(i);
         ArrayList vs = v.get_surrounding_vertices();
         for (int j = 0; j < vs.size(); j++) {
            Vertex u = (Vertex) vs.get(j);
            L[i][u.index] = -1.0 / vs.size();
         }
         L[i][v.index] = 1;
      }

      return L;
   }

   static double compute_total_area(Vertex v) {
      ArrayList faces = v.polygons();
      double area = 0;

      for (int i = 0; i < faces.size(); i++) {
         area += ((Face) faces.get(i)).area();
      }

      return area;
   }

   /**
    * Returns v minus the centroid of its neighbours; e.g. neighbours (0,0,0), (2,0,0), (1,2,0)
    * give centroid (1,2/3,0), so v at (1,1,1) yields (0,1/3,1).
    */
   static Vector3 get_laplacian(Vertex v) {
      ArrayList vs = v.get_surrounding_vertices();
      Vector3 c = new Vector3();

      for (int j = 0; j < vs.size(); j++) {
         Vertex u = (Vertex) vs.get(j);
         c.add_self(u);
      }

      c.multiple_self(1.0 / vs.size());

      return Vector3.subtract(v, c);
   }

   /**
    * Scalar curvature estimate: the Laplacian's component along the unit area-weighted normal,
    * divided by the total area of the faces around v; get_target_laplacians inverts exactly this
    * formula.
    */
   static double get_curvature(Vertex v) {
      Vector3 normal = get_average_normal(v);
      Vector3 laplacian = get_laplacian(v);
      return Vector3.dot_product(laplacian, normal) / compute_total_area(v);
   }

   /**
    * Each target is unit normal × target curvature × one-ring area, so get_curvature applied along
    * that normal gives back the target curvature; e.g. curvature 0.5 and area 2 give a length-1
    * vector along the normal, with no tangential part.
    */
   static Vector3[] get_target_laplacians(
      Polyhedron h,
      double[][] L,
      double[] target_curvatures) {
      Vector3[] target_laplacians = new Vector3[h.vertices.size()];

      for (int i = 0; i < h.vertices.size(); i++) {
         Vertex v = h.vertices(i);

         Vector3 vec = get_average_normal(v);
         target_laplacians[i] = Vector3.multiply(vec, target_curvatures[i] * compute_total_area(v));
      }

      return target_laplacians;
   }

   /**
    * Sums face normals weighted by face area, then rescales to unit length, so larger faces pull
    * the result toward their own direction.
    */
   static Vector3 get_average_normal(Vertex v) {
      ArrayList faces = v.polygons();
      Vector3 total = new Vector3();

      for (int i = 0; i < faces.size(); i++) {
         Face face = (Face) faces.get(i);
         double area = face.area();
         total.add_self(Vector3.multiply(face.calc_normal(), area));
      }

      return Vector3.multiply(total, 1 / total.length());
   }

   /**
    * Smooths the curvature field by least squares: the first n rows ask L·c = 0 and the next n
    * rows softly pin each c_i to its current value with weight w_i, so the solve minimises |L c|²
    * + Σ w_i²(c_i − c0_i)².
    */
   static double[] compute_target_curvatures(Polyhedron h, double[][] L) {

      int n = h.vertices.size();
      // n_fixed equals n and fixed_index is the identity, so every vertex gets exactly one soft
      // constraint row.
      int n_fixed = n;

      double[] original_curvatures = new double[n];
      for (int i = 0; i < n; i++) {
         original_curvatures[i] = get_curvature(h.vertices(i));
      }

      double CONSTRAINT_WEIGHT = 0.1;

      int[] fixed_index = new int[n];
      for (int i = 0; i < n; i++)
         fixed_index[i] = i;

      double[] laplacian_weights = new double[n];
      double[] constraint_weights = new double[n];

      for (int i = 0; i < n; i++) {
         laplacian_weights[i] = 1;
         constraint_weights[i] = CONSTRAINT_WEIGHT;

         // Vertices on a sharp or open edge get weight 0.1 × 1e-5 = 1e-6, leaving their curvature
         // almost entirely set by the Laplacian rows.
         if (on_border(h.vertices(i))) {
            constraint_weights[i] = CONSTRAINT_WEIGHT * 1e-5;
         }
      }

      SparseMatrix cA = new SparseMatrix(n + n_fixed, n);
      for (int i = 0; i < n; i++) {
         for (int j = 0; j < n; j++)
            cA.add(i, j, L[i][j] * laplacian_weights[i]);
      }

      for (int i = 0; i < n_fixed; i++)
         cA.add(n + i, fixed_index[i], constraint_weights[fixed_index[i]]);

      double[] CB = new double[n + n_fixed];
      // The Laplacian rows' right-hand side is zero, which the new array already holds; this loop
      // changes nothing.
      for (int i = 0; i < n; i++)
         CB[i] += 0;
      for (int i = 0; i < n_fixed; i++)
         CB[n + i] =
            original_curvatures[fixed_index[i]] * constraint_weights[fixed_index[i]];

      SparseMatrix AT = SparseMatrix.transpose(cA);
      // ATA is built only on the first call after clear() and then reused, so it reflects L and
      // the border weights at that build, while AT and the right-hand side are rebuilt every call.
      if (ATA == null) ATA = SparseMatrix.tranpose_and_multiply(cA);

      double[] curvatures = new double[h.vertices.size()];
      Umfpack umfpack = new Umfpack();

      // The handle from factorize serves the solve and is then released.
      int id = SparseMatrix.factorize(umfpack, ATA);
      umfpack.solve(id, SparseMatrix.multiply(AT, CB), curvatures);
      umfpack.release(id);

      return curvatures;
   }

   /**
    * True when any incident edge is marked sharp or lacks a polygon on one side; a vertex with no
    * edges returns false.
    */
   static boolean on_border(Vertex v) {
      for (int i = 0; i < v.edges.size(); i++) {
         Edge edge = (Edge) v.edges.get(i);
         if (edge.sharp ||
            edge.left_polygon == null ||
            edge.right_polygon == null)
            return true;
      }
      return false;
   }

   /**
    * ATA caches the curvature system's normal matrix, ATA2 the position system's, and L the dense
    * Laplacian; all three are static and shared by every polyhedron passed to smooth.
    */
   private static SparseMatrix ATA = null;
   private static SparseMatrix ATA2 = null;
   private static double[][] L;

   /**
    * Vertex roles for the list-based smooth; NONE is 0, so a new int array marks every vertex as
    * unassigned.
    */
   static final int NONE = 0;
   static final int INTERNAL = 1;
   static final int BOUNDARY = 2;
   static final int OUTER_BOUNDARY = 3;

   /**
    * smooth rebuilds these caches itself only on a vertex-count change, so this must be called
    * when connectivity, sharp flags or fixed vertices change while the count stays the same.
    */
   public static void clear() {
      ATA = null;
      ATA2 = null;
      L = null;
   }

   /**
    * Row i asks L_i·x to equal target Laplacian i, and one extra row per fixed vertex pins it to
    * its current position with weight 1e4. When neighbours are distinct each Laplacian row sums to
    * zero, so shifting all vertices equally leaves L·x unchanged; the pin rows are what anchor the
    * result.
    */
   static void move_vertices_to_satisfy_the_laplacians(
      Polyhedron h,
      double[][] L,
      Vector3[] laplacians) {
      ArrayList constrained_vertices = new ArrayList();
      ArrayList vertices = new ArrayList();
      for (int i = 0; i < h.vertices.size(); i++) {
         Vertex v = (Vertex) h.vertices.get(i);
         if (v.fixed) constrained_vertices.add(v);
         vertices.add(v);
      }

      double CONSTRAINT_WEIGHT = 1e4;

      double[] laplacian_weights = new double[h.vertices.size()];
      double[] constraint_weights = new double[h.vertices.size()];

      for (int i = 0; i < h.vertices.size(); i++) {
         laplacian_weights[i] = 1;
         constraint_weights[i] = CONSTRAINT_WEIGHT;

         // Border rows are scaled by 1e-5 on both sides below, so their target Laplacians barely
         // influence the solution.
         if (on_border(h.vertices(i))) {
            laplacian_weights[i] = 1e-5;
         }
      }

      SparseMatrix A =
         new SparseMatrix(
            laplacians.length + constrained_vertices.size(),
            vertices.size());
      // Rows and columns both follow h.vertices order, which also orders xm, ym and zm for the
      // warp loop.
      for (int i = 0; i < laplacians.length; i++) {
         for (int j = 0; j < h.vertices.size(); j++) {
            A.add(i, j, L[i][j] * laplacian_weights[i]);
         }
      }
      for (int i = 0; i < constrained_vertices.size(); i++) {
         Vertex v = (Vertex) constrained_vertices.get(i);
         A.add(laplacians.length + i, v.index, constraint_weights[v.index]);
      }

      double[] Bx = new double[laplacians.length + constrained_vertices.size()];
      double[] By = new double[laplacians.length + constrained_vertices.size()];
      double[] Bz = new double[laplacians.length + constrained_vertices.size()];
      for (int i = 0; i < laplacians.length; i++) {
         Bx[i] = laplacians[i].x * laplacian_weights[i];
         By[i] = laplacians[i].y * laplacian_weights[i];
         Bz[i] = laplacians[i].z * laplacian_weights[i];
      }
      for (int i = 0; i < constrained_vertices.size(); i++) {
         Vertex v = (Vertex) constrained_vertices.get(i);
         Bx[laplacians.length + i] = (v.x) * constraint_weights[v.index];
         By[laplacians.length + i] = (v.y) * constraint_weights[v.index];
         Bz[laplacians.length + i] = (v.z) * constraint_weights[v.index];
      }

      // solve the problem
      SparseMatrix AT = SparseMatrix.transpose(A);

      // AᵀA depends only on L, the border weights and which vertices are fixed, not on the
      // targets, so one factorisation serves all three coordinate solves; it is cached until
      // clear().
      if (ATA2 == null) ATA2 = SparseMatrix.tranpose_and_multiply(A);

      double[] xm = new double[vertices.size()];
      double[] ym = new double[vertices.size()];
      double[] zm = new double[vertices.size()];
      Umfpack umfpack = new Umfpack();
      int id = SparseMatrix.factorize(umfpack, ATA2);
      umfpack.solve(id, SparseMatrix.multiply(AT, Bx), xm);
      umfpack.solve(id, SparseMatrix.multiply(AT, By), ym);
      umfpack.solve(id, SparseMatrix.multiply(AT, Bz), zm);
      umfpack.release(id);

      for (int i = 0; i < vertices.size(); i++) {
         Vertex v = (Vertex) vertices.get(i);
         v.warp(xm[i], ym[i], zm[i]);
      }

      h.set_parameters();
   }

   /**
    * Drives the Laplacians of internal vertices to zero while boundary vertices are pinned with
    * weight 1e7. With normal_constraints_at_boundry the ring of vertices just outside the boundary
    * is also pinned, and boundary vertices join the zero-Laplacian rows, so their neighbours
    * outside the patch also enter the fit.
    */
   public static void smooth(
      Polyhedron h,
      List internal_vertices,
      List boundary_vertices,
      boolean normal_constraints_at_boundry) {
      h.set_indices();

      // vertex_type records each vertex's role by global index; a vertex in both lists ends up
      // BOUNDARY because that loop runs second.
      int vertex_type[] = new int[h.vertices.size()];
      for (int i = 0; i < internal_vertices.size(); i++) {
         Vertex v = (Vertex) internal_vertices.get(i);
         vertex_type[v.index] = INTERNAL;
      }
      for (int i = 0; i < boundary_vertices.size(); i++) {
         Vertex v = (Vertex) boundary_vertices.get(i);
         vertex_type[v.index] = BOUNDARY;
      }

      // everybody gets a new position
      ArrayList vertices = new ArrayList();
      // Unknowns are ordered internal, then boundary, then outer vertices; map_index below maps a
      // global index to that column.
      vertices.addAll(internal_vertices);
      vertices.addAll(boundary_vertices);

      // outer boundary
      ArrayList outer_boundary_vertices = null;
      if (normal_constraints_at_boundry) {
         outer_boundary_vertices =
            get_outer_boundary_vertices(boundary_vertices, vertex_type);
         vertices.addAll(outer_boundary_vertices);
      }

      // constrained vertices
      ArrayList constrained_vertices = new ArrayList();
      // always constrained
      constrained_vertices.addAll(boundary_vertices);
      if (normal_constraints_at_boundry)
         constrained_vertices.addAll(outer_boundary_vertices);

      // vertices whose laplacians are moved to be zero
      ArrayList laplacians = new ArrayList();
      // always has zero laplacian
      laplacians.addAll(internal_vertices);
      if (normal_constraints_at_boundry)
         laplacians.addAll(boundary_vertices);

      // to create index for matrix
      int map_index[] = new int[h.vertices.size()];
      // Precondition: every neighbour of a vertex in laplacians must be in vertices, since
      // map_index holds 0 for any other vertex and its weight would land on column 0.
      for (int i = 0; i < vertices.size(); i++) {
         Vertex v = (Vertex) vertices.get(i);
         map_index[v.index] = i;
      }

      // Ax = b

      // laplacian constraints
      SparseMatrix A =
         new SparseMatrix(
            laplacians.size() + constrained_vertices.size(),
            vertices.size());
      for (int i = 0; i < laplacians.size(); i++) {
         Vertex v = (Vertex) laplacians.get(i);
         ArrayList vs = v.get_surrounding_vertices();
         for (int j = 0; j < vs.size(); j++) {
            Vertex u = (Vertex) vs.get(j);
            A.add(i, map_index[u.index], -1.0 / vs.size());
         }
         A.add(i, map_index[v.index], 1);
      }

      // A weight of 1e7 makes each pin row dominate the squared error, so constrained vertices
      // stay essentially at their current positions.
      double WEIGHT = 10000000;

      // constrained points
      for (int i = 0; i < constrained_vertices.size(); i++) {
         Vertex v = (Vertex) constrained_vertices.get(i);
         A.add(laplacians.size() + i, map_index[v.index], WEIGHT);
      }

      // B
      double[] Bx = new double[laplacians.size() + constrained_vertices.size()];
      double[] By = new double[laplacians.size() + constrained_vertices.size()];
      double[] Bz = new double[laplacians.size() + constrained_vertices.size()];

      // The zero target Laplacians are already present in the new arrays; these additions leave
      // them unchanged.
      for (int i = 0; i < laplacians.size(); i++) {
         Bx[i] += 0;
         By[i] += 0;
         Bz[i] += 0;
      }
      for (int i = 0; i < constrained_vertices.size(); i++) {
         Vertex v = (Vertex) constrained_vertices.get(i);
         Bx[laplacians.size() + i] = (v.x) * WEIGHT;
         By[laplacians.size() + i] = (v.y) * WEIGHT;
         Bz[laplacians.size() + i] = (v.z) * WEIGHT;
      }

      // solve the problem
      SparseMatrix AT = SparseMatrix.transpose(A);

      // A local matrix, not the static cache, since the vertex sets can differ per call; it is
      // factored once and solved for x, y and z.
      SparseMatrix ATA = SparseMatrix.tranpose_and_multiply(A);
      double[] xm = new double[vertices.size()];
      double[] ym = new double[vertices.size()];
      double[] zm = new double[vertices.size()];
      Umfpack umfpack = new Umfpack();
      int id = SparseMatrix.factorize(umfpack, ATA);
      umfpack.solve(id, SparseMatrix.multiply(AT, Bx), xm);
      umfpack.solve(id, SparseMatrix.multiply(AT, By), ym);
      umfpack.solve(id, SparseMatrix.multiply(AT, Bz), zm);
      umfpack.release(id);

      for (int i = 0; i < vertices.size(); i++) {
         Vertex v = (Vertex) vertices.get(i);
         v.warp(xm[i], ym[i], zm[i]);
      }

      h.set_parameters();
   }

   /**
    * Adds each neighbour of a boundary vertex whose role is still NONE and marks it OUTER_BOUNDARY
    * in the caller's array, so a vertex shared by several boundary vertices is added only once.
    */
   static ArrayList get_outer_boundary_vertices(
      List boundary_vertices,
      int[] vertex_type) {
      ArrayList outer_boundary_vertices = new ArrayList();
      for (int i = 0; i < boundary_vertices.size(); i++) {
         Vertex v = (Vertex) boundary_vertices.get(i);
         Vector vs = v.get_surrounding_vertices().vector();
         for (int j = 0; j < vs.size(); j++) {
            Vertex u = (Vertex) vs.get(j);
            if (vertex_type[u.index] == NONE) {
               outer_boundary_vertices.add(u);
               vertex_type[u.index] = OUTER_BOUNDARY;
            }
         }
      }
      return outer_boundary_vertices;
   }

   /**
    * Delegates to the VisualNumerics DoubleMatrix routine, as the transpose and vector multiply
    * below do.
    */
   static double[][] multiply(double[][] A, double[][] B) {
      return DoubleMatrix.multiply(A, B);
   }

   static double[][] transpose(double[][] A) {
      return DoubleMatrix.transpose(A);
   }

   /**
    * Prints the exception and returns null when DoubleMatrix cannot invert A, so callers must
    * check for null.
    */
   public static double[][] inverse(double[][] A) {
      double[][] result = null;
      try {
         result = DoubleMatrix.inverse(A);
      } catch (Exception e) {
         System.out.println("Solve failed! " + e);
      }
      return result;
   }

   public static double[] multiply(double[][] A, double[] x) {
      return DoubleMatrix.multiply(A, x);
   }

   /**
    * Same handling as inverse: prints and returns null if constructing the LU decomposition
    * throws.
    */
   public static DoubleLU construct_doubleLU(double[][] A) {
      DoubleLU doubleLU = null;
      try {
         doubleLU = new DoubleLU(A);
      } catch (Exception e) {
         System.out.println("Solve failed! " + e);
      }

      return doubleLU;
   }

   /**
    * Writes m as text, one row per line with a space before each value; an IOException is printed
    * and not rethrown.
    */
   static void store(double[][] m, String filename) {
      try {
         BufferedWriter out = new BufferedWriter(new FileWriter(filename));
         for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < m[i].length; j++) {
               out.write(" " + m[i][j]);
            }
            out.newLine();
         }
         out.flush();
         out.close();
      } catch (IOException e) {
         System.out.print("IO Error " + e);
      }
   }
}
