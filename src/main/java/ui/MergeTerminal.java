package ui;

import java.util.ArrayList;
import java.util.Vector;

import teddy.CameraInterface;
import teddy.Edge;
import teddy.Polyhedron;
import teddy.Remesh;
import teddy.SurfacePath;
import teddy.Vertex;
import teddy.Vertex2D;

public class MergeTerminal {
        
    /**
     * Snaps v onto the nearest snap target and merges them by collapsing every edge on a path from
     * v to that target.
     */
    public static void merge(Vertex v, SurfacePath surfacepath, Polyhedron mesh, ArrayList snap_targets,
			     CameraInterface camera) {
		
	Vertex2D p=camera.local_coords_to_screen_coords(v);

	// Targets must lie within half the mean length of v's edges in 3D. For example, edges of 2 and
	// 4 give a threshold of 1.5. If v has no edges this is 0/0 = NaN, no comparison passes, and
	// nothing is merged.
	double threshold=get_average_edge_length(v)/2;

	Vertex closest=null;
	// Starting value for the screen-distance minimum: only targets less than 10 screen units from
	// v can be chosen.
	double min=10; // bigger than 1

	for (int i=0; i<snap_targets.size(); i++) {
	    SnapTarget snap_target=(SnapTarget)(snap_targets.get(i));
	    if (snap_target.vertex!=v) {		
		double d=Vertex2D.distance(snap_target.p,p);
		if (d<min && Vertex.distance(v, snap_target.vertex)<threshold) {
		    min=d;
		    closest=snap_target.vertex;
		}
	    }
	}

	if(closest==null) return;

	ArrayList path=get_shortest_path(v, closest);

	// Each step collapses path[i] into path[i+1], so the chain ends on the target vertex.
	for (int i=0; i<path.size()-1; i++) {
	    Vertex v0=(Vertex)(path.get(i));
	    Vertex v1=(Vertex)(path.get(i+1));
	    edge_collapse(v0, v1, mesh);
	}

	// Mesh parameters are recomputed once, after all collapses.
	mesh.set_parameters();

	System.out.println("merge!!! "+path.size());
    }

    
    static void edge_collapse(Vertex v0, Vertex v1, Polyhedron mesh) {
	// collapse v0 into v1

	Remesh.h=mesh;
	// Remesh.h is static shared state, so it is pointed at this mesh before every collapse.
	Remesh.remove_a_short_edge(v0.get_common_edge(v1), v0, v1, new Vector());
    }
    
    /**
     * Greedy walk, not a true shortest path. Each step moves to the unvisited neighbour that is
     * nearest the goal in a straight line; from a vertex with none it steps back. The path holds v
     * first and goal last.
     */
    static ArrayList get_shortest_path(Vertex v, Vertex goal) {
	ArrayList path=new ArrayList();
	ArrayList visited=new ArrayList();

	path.add(v);
	visited.add(v);

	for (;;) {
	    Vertex next_v=get_shortest_path_sub(v, goal, visited);
	    if (next_v==null) {
		path.remove(path.size()-1);
		v=(Vertex)path.get(path.size()-1);
		continue;
	    }
	    v=next_v;
	    path.add(v);
	    visited.add(v);
	    if (v==goal) break;
	}
	
	return path;
    }

    /**
     * Skips vertices already visited. Returns null when every neighbour has been.
     */
    static Vertex get_shortest_path_sub(Vertex v, Vertex goal, ArrayList path){
	Vertex next_v=null;
	double min=Double.MAX_VALUE;	

	ArrayList vs=v.get_surrounding_vertices();
	for (int i=0; i<vs.size(); i++) {
	    Vertex u=(Vertex)(vs.get(i));
	    if (Vertex.distance(u, goal)<min && !path.contains(u)) {
		min=Vertex.distance(u, goal);
		next_v=u;
	    }
	}
	
	return next_v;
    }

    static double get_average_edge_length(Vertex v) {
	double l=0;
	for (int i=0; i<v.edges.size(); i++)
	    l+=((Edge)(v.edges.get(i))).length();

	return l/v.edges.size();
    }
}
