package ui;

import java.util.ArrayList;

import teddy.CurvePrimo;
import teddy.LaplacianCurveEditMesh;

/**
 * One seam curve deformed by a pull. Only one of the two solvers is set, chosen by USE_PRIMO.
 */
class PulledCurve {
    ArrayList vertices = new ArrayList();
    // boundary vertex of the patch that will not be modified
    ArrayList fixed_vertices = new ArrayList();
    ArrayList edges = new ArrayList();
    // edges will not be modified during laplacian edit
    ArrayList fixed_edges = new ArrayList();
    /**
     * Arrays of {previous, edge, next} edges along the same seam.
     */
    ArrayList edge_triplets = new ArrayList();
    /**
     * Arrays of {neighbour, vertex, neighbour}, for vertices with two curve edges only.
     */
    ArrayList vertex_triplets = new ArrayList();
    LaplacianCurveEditMesh laplacianCurveEdit;
    CurvePrimo curvePrimo;
}
