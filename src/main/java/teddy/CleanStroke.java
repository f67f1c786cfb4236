/*
 * Turns a raw 2D pen stroke into an evenly spaced chain of nodes that lie on the stroke's
 * polyline. clean fills the shared static lists: points holds the deduplicated and pruned
 * polyline, and each Node sits on one of its edges at parameter t. The nodes then drift toward the
 * midpoint of their neighbours, and remesh removes or inserts nodes according to MIN_EDGE_LENGTH,
 * MAX_EDGE_LENGTH and the local bend, before TaubinFairing2D.smooth runs. The helpers read this
 * static state, so clean must run first, and overlapping calls would overwrite each other's lists.
 */
package teddy;

import java.awt.Point;
import java.util.Vector;

public class CleanStroke {
	/**
	 * Vertex2D polyline that the nodes lie on; each vertex's index must equal its position here,
	 * since every traversal steps by index modulo size.
	 */
	static Vector points;
	/**
	 * Nodes in curve order; their index fields are kept in step by refresh_node_indices.
	 */
	static Vector nodes;
	static Vector corners;
	
	static int MIN_EDGE_LENGTH;
	static int MAX_EDGE_LENGTH;
	
	public static final boolean LOOP = true;
	/**
	 * Arc length walked each way from a corner candidate to measure its angle, and also the least
	 * spacing between two accepted corners.
	 */
	public static final int SHARP_CORNER_MERGIN = 20;

	public static Vector clean(Vector stroke, int min, int max){
		return clean(stroke, min, max, false);
	}
	/**
	 * Edges wrap from the last point to the first even for open strokes; loop false only pins the
	 * end points and end nodes so drifting and remeshing leave them in place.
	 */
	public static Vector clean(Vector stroke, int min, int max, boolean loop)
	{
		MIN_EDGE_LENGTH = min;
		MAX_EDGE_LENGTH = max;
		
		//copy the stroke into points
		points = new Vector();
		nodes  = new Vector();
		// prev_p starts at the origin, so a first point at (0,0) is also dropped as a duplicate.
		Point prev_p = new Point();
		int n = 0;
		for(int i=0; i<stroke.size(); i++){
			Point p = (Point)stroke.elementAt(i);
			
			//remove the same vertex
			if(Vertex2D.distance(p, prev_p) != 0){
				Vertex2D v = new Vertex2D(p);
				points.addElement(v);
				// The index counts kept vertices only, so it matches the vertex's position in
				// points.
				v.index = n++;
			}else{
				System.out.println("incidental vertex (CleanStroke)");
			}
			prev_p = p;
		}
		
		//detect corner vertices
		corners = find_local_minimums(points);
		for(int i=0; i<corners.size(); i++){
			Vertex2D p = (Vertex2D)corners.elementAt(i);
			// Fixed corners survive the pruning in remove_short_or_sharp_edges.
			p.fixed = true;
			
			System.out.println("local_minimum");
		}
		
		//remove the short edges around the local minimum vertices
		points = remove_short_or_sharp_edges(points);
		
		//bind points to edges
		for(int i=0; i<points.size(); i++){
			Vertex2D p0 = (Vertex2D)points.elementAt(i);
			Vertex2D p1 = (Vertex2D)points.elementAt(Util.mod(i+1, points.size()));

			// Every node starts at t = 0, exactly on its vertex.
			Node node = new Node(p0, p1, 0);
			node.index = i;
			nodes.addElement(node);
		}
		
		//fix both ends of an open stroke
		if(loop == false){
			((Vertex2D)points.elementAt(0)).fixed = true;
			((Vertex2D)points.elementAt(points.size()-1)).fixed = true;
			((Node)nodes.elementAt(0)).fixed = true;
			((Node)nodes.elementAt(nodes.size() - 1)).fixed = true;
		}

		// Drifting between remeshes lets spacing even out after each change in node count; the
		// last drift runs without a remesh.
		drift(5);
		remesh();
		
		drift(5);
		remesh();
				
		drift(5);
		
		TaubinFairing2D.smooth(nodes, 5);
		
		return nodes;
	}
	
	public static void drift(int n){
		for(int i=0; i<n; i++)
			drift();
	}
	
	public static void drift(){
		// Results go into a fresh list, so each node's neighbours are read at their positions from
		// before this pass.
		Vector new_nodes = new Vector();
		
		for(int i=0; i<nodes.size(); i++){
			Node node = (Node)nodes.elementAt(Util.mod(i, nodes.size()));
			if(node.fixed == false){
				Node pre  = (Node)nodes.elementAt(Util.mod(i-1, nodes.size()));
				Node next = (Node)nodes.elementAt(Util.mod(i+1, nodes.size()));
				node = drift_sub(node, pre, next);
					
				new_nodes.addElement(node);
			}else{
				new_nodes.addElement(node);
			}
		}
		
		nodes = new_nodes;
	}
	
	public static Node drift_sub(Node node, Node pre, Node next){
		double pre_to_next = node_distance(pre, next);
		double pre_to_node = node_distance(pre, node);
		
		// Moves the node 20% of the way toward the arc midpoint of its neighbours: with
		// pre_to_next 10 and pre_to_node 2, t = 5 + (2 - 5) * 0.8 = 2.6, measured from pre.
		double t = pre_to_next/2 + (pre_to_node - pre_to_next/2)*0.8;
		node = node_traverse(pre, t);
		
		return node;
	}
	
	/** if p0 and p1 in same edge, return the distance. */
	public static double node_distance(Node prev, Node next){
		if(prev.p1 == next.p1){
			return Vertex2D.distance(prev.p0, prev.p1)*(next.t - prev.t);
		}
	
		// Otherwise sums the rest of prev's edge, every whole edge after it, and next's edge up to
		// next.t, walking forward by vertex index with wraparound.
		double total = Vertex2D.distance(prev.p0, prev.p1)*(1 - prev.t);

		Vertex2D p1 = prev.p1;
		while(true){
			Vertex2D next_p1 = (Vertex2D)points.elementAt(Util.mod(p1.index+1, points.size()));
			if(next_p1 == next.p1){
				total += Vertex2D.distance(next.p0, next.p1)*next.t;
				break;
			}
			
			total += Vertex2D.distance(p1, next_p1);
			
			p1 = next_p1;
		}
	
		return total;
	}
	
	/**
	 * Returns a new node lying distance further along the polyline than prev. On an edge 10 long
	 * with prev.t 0.5, distance 3 stays on that edge at t 0.8; distance 8 uses up the 5 left and
	 * lands 3 into a following edge 4 long, at t 0.75.
	 */
	public static Node node_traverse(Node prev, double distance){
		double d = Vertex2D.distance(prev.p0, prev.p1)*(1 - prev.t);
		
		if(distance < d)
			return new Node(prev.p0, prev.p1, prev.t + (distance/Vertex2D.distance(prev.p0, prev.p1)));

		double total = Vertex2D.distance(prev.p0, prev.p1)*(1 - prev.t);

		Vertex2D p1 = prev.p1;
		while(true){
			Vertex2D next_p1 = (Vertex2D)points.elementAt(Util.mod(p1.index+1, points.size()));
			
			double l = Vertex2D.distance(p1, next_p1);
			if(l > distance - total)
				return new Node(p1, next_p1, (distance - total)/l);
	
			total += l;
			p1 = next_p1;
		}
	}
	
    /**
     * Removing first lets insertion refill any gap that removal opened within the same pass.
     */
    public static void remesh(){
    	remove_nodes();
    	insert_nodes();
    }
    
	public static void remove_nodes(){
		refresh_node_indices();
		// Nodes are visited in shuffled order so removals don't cluster at the list start;
		// neighbours come from the live list through the refreshed index.
		Vector node_list = Util.shuffleVector(nodes);
		for(int i=0; i<node_list.size(); i++){
			Node node = (Node)node_list.elementAt(i);
			
			if(node.fixed == false){
			Node prev = (Node)nodes.elementAt(Util.mod(node.index - 1, nodes.size()));
			Node next = (Node)nodes.elementAt(Util.mod(node.index + 1, nodes.size()));

			if(remove_middle(prev, next)){
				nodes.removeElement(node);
				refresh_node_indices();
			}
			}
		}
	}
	
	public static void insert_nodes(){
		refresh_node_indices();
		Vector node_list = Util.shuffleVector(nodes);
		for(int i=0; i<node_list.size(); i++){
			Node node = (Node)node_list.elementAt(i);
			
			if(node.fixed == false){
			Node prev = (Node)nodes.elementAt(Util.mod(node.index - 1, nodes.size()));
			Node next = (Node)nodes.elementAt(Util.mod(node.index + 1, nodes.size()));

			if(insert_middle(prev, node)){
				// Inserting at node's own index places the new node between prev and node; indices
				// are refreshed so later lookups see the shift.
				nodes.insertElementAt(insertNode(prev, node), node.index);
				refresh_node_indices();
			}else if(insert_middle(node, next)){
				nodes.insertElementAt(insertNode(node, next), node.index + 1);
				refresh_node_indices();
			}
			}
		}
	}
	
	public static void refresh_node_indices(){
		for(int i=0; i<nodes.size(); i++){
			Node node = (Node)nodes.elementAt(Util.mod(i, nodes.size()));
			node.index = i;
		}
	}

	/**
	 * True when the node between prev and next may go: always when their arc distance is under
	 * MIN_EDGE_LENGTH, never when over MAX_EDGE_LENGTH, otherwise only if every vertex between
	 * them turns with cosine at least 0.95.
	 */
	public static boolean remove_middle(Node prev, Node next){
		double d = node_distance(prev, next);
		
		if(d > MAX_EDGE_LENGTH)
			return false;
		if(d < MIN_EDGE_LENGTH)
			return true;

		Vertex2D p = prev.p1;
		while(true){
			if(p == next.p1)
				break;

			Vector2 vec0 = new Vector2(prev, p);
			Vector2 vec1 = new Vector2(p, next);
			
			if(Vector2.cos(vec0, vec1) < .95)
				return false;
			
			p = (Vertex2D)points.elementAt(Util.mod(p.index+1, points.size()));
		}
		
		return true;
	}	
	
	public static boolean insert_middle(Node prev, Node next){
		// With d at least twice MIN_EDGE_LENGTH, each half of a split is at least MIN_EDGE_LENGTH
		// long.
		double d = node_distance(prev, next);
		
		if(d < MIN_EDGE_LENGTH*2)
			return false;
		if(d > MAX_EDGE_LENGTH){
			return true;
		}

		Vertex2D p = prev.p1;
		while(true){
			if(p == next.p1)
				break;
				
			Vector2 vec0 = new Vector2(prev, p);
			Vector2 vec1 = new Vector2(p, next);
			// A cosine below 0.8 at any vertex splits the span; bends between this and
			// remove_middle's 0.95 are left as they are.
			if(Vector2.cos(vec0, vec1) < .8)
				return true;
			
			p = (Vertex2D)points.elementAt(Util.mod(p.index+1, points.size()));
		}

		return false;
	}
	
	/** insert a node between prev and next. */
	public static Node insertNode(Node prev, Node next){
		// Places the new node at the arc midpoint between prev and next.
		double pre_to_next = node_distance(prev, next);
		return node_traverse(prev, pre_to_next/2);
	}

	

	/**
	 * Rebuilds points from the nodes, one vertex per node, and rests each node at t = 0 on its new
	 * edge, so later traversal follows the node chain.
	 */
	public static void set_node_as_points(){
		points = new Vector();
		for(int i=0; i<nodes.size(); i++){
			Node node = (Node)nodes.elementAt(i);
			Vertex2D p = new Vertex2D(node);
			p.index = i;
			points.addElement(p);
		}
		
		for(int i=0; i<nodes.size(); i++){
			Node node = (Node)nodes.elementAt(i);
			node.p0 = (Vertex2D)points.elementAt(i);
			node.p1 = (Vertex2D)points.elementAt(Util.mod(i+1, points.size()));
			node.t = 0;
		}
	}
	
	/**
	 * Edits and returns the given vector; the first and last vertices are never removed. An
	 * unfixed vertex goes when the angle at it is under about 101.5 degrees (cos > -0.2) or it
	 * lies less than 10 from its predecessor.
	 */
	public static Vector remove_short_or_sharp_edges(Vector stroke){
		for(int i=1; i<stroke.size() - 1; i++){
			Vertex2D p0 = (Vertex2D)stroke.elementAt(i-1);
			Vertex2D p1 = (Vertex2D)stroke.elementAt(i);
			Vertex2D p2 = (Vertex2D)stroke.elementAt(i+1);
			
			if(!p1.fixed){
			
			Vector2 v10 = new Vector2(p1, p0);
			Vector2 v12 = new Vector2(p1, p2);
			v10.normalize_self();
			v12.normalize_self();
			
			if(Vector2.cos(v10, v12) > -0.2 || Vertex2D.distance(p0, p1) < 10){
				stroke.removeElementAt(i);
				// Steps back so the predecessor, whose next neighbour changed, is checked again:
				// removing at i = 5 sets i to 3, and the increment resumes at 4.
				i = Math.max(1, i-2);
			}
			}
		}
		
		//set the vertex indices
		for(int i=0; i<stroke.size(); i++)
			((Vertex2D)stroke.elementAt(i)).index = i;
		
		return stroke;
	}
	
	/** return Vector of Vertex2D */
	public static Vector find_local_minimums(Vector points){
		// A vertex is a candidate when the edge ending at it is no longer than the edges on either
		// side; it is kept only if the directions from 20 back to it and from it to 20 ahead turn
		// by more than 90 degrees. The window wraps, and candidates within 20 of the last accepted
		// corner are skipped.
		Vector minimums = new Vector();
		
		Vertex2D prev_minimum = null;
		
		for(int i=0; i<points.size(); i++){
			Vertex2D v0 = (Vertex2D)points.elementAt(Util.mod(i-2, points.size()));
			Vertex2D v1 = (Vertex2D)points.elementAt(Util.mod(i-1, points.size()));
			Vertex2D v2 = (Vertex2D)points.elementAt(Util.mod(i, points.size()));
			Vertex2D v3 = (Vertex2D)points.elementAt(Util.mod(i+1, points.size()));
			Vertex2D v4 = (Vertex2D)points.elementAt(Util.mod(i+2, points.size()));
			
			double d0 = Vertex2D.distance(v0, v1);
			double d1 = Vertex2D.distance(v1, v2);
			double d2 = Vertex2D.distance(v2, v3);
			double d3 = Vertex2D.distance(v3, v4);
			
			if(d1 <= d0 && d1 <= d2){
				//v2 is local minimum
				
				Vertex2D u0 = vertex_traverse(v2, -1*SHARP_CORNER_MERGIN, points);
				Vertex2D u1 = vertex_traverse(v2, SHARP_CORNER_MERGIN, points);
				
				Vector2 vec0 = new Vector2(u0, v2);
				Vector2 vec1 = new Vector2(v2, u1);
				
				if(Vector2.cos(vec0, vec1) < 0){
					//v2 is sharp
					
					if(prev_minimum != null && Vertex2D.distance(prev_minimum, v2) <= SHARP_CORNER_MERGIN)
						continue;
					
					prev_minimum = v2;
					minimums.addElement(v2);
				}
			}
		}
		
		return minimums;
	}
	
	/** If you want to traverse reversely, set d a negative number. */
	public static Vertex2D vertex_traverse(Vertex2D base, double d, Vector points){
		// Walks from base by vertex index, forward or backward with wraparound, and interpolates
		// inside the edge where the remaining distance runs out; base.index must match its
		// position in points.
		int step = 1;
		if(d < 0){
			d *= -1;
			step = -1;
		}
		
		Vertex2D p = base;
		while(true){
			Vertex2D next_p = (Vertex2D)points.elementAt(Util.mod(p.index+step, points.size()));
			double l = Vertex2D.distance(p, next_p);
			if(l > d)
				return Vertex2D.interporate(p, next_p, d/l);
			else
				d -= l;
			p = next_p;
		}
	}
}
