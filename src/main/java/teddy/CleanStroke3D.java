package teddy;

import java.util.ArrayList;
import java.util.List;

public class CleanStroke3D {
	/**
	 * n = size - 1 segments keeps the point count, now evenly spaced by length.
	 */
	public static ArrayList resample(ArrayList stroke){
		int n = stroke.size()-1;
		stroke = resample_by_number(stroke, n);
	
		return stroke;
	}
	
	public static ArrayList resample_loop(ArrayList stroke, int n){
		// The caller's list is closed with its first point for the call and restored before
		// return. The last resampled point, the first one again, is dropped.
		stroke.add(stroke.get(0));
		ArrayList resampled = resample_by_number(stroke, n);
		
		resampled.remove(resampled.size() - 1);
		stroke.remove(stroke.size()-1);
		
		return resampled;
	}
	
	public static ArrayList resample_by_length_loop(ArrayList stroke, double unit_length){
		stroke.add(stroke.get(0));
		double length = CleanStroke3D.get_length(stroke);
		int n = 1 + (int)(length/unit_length);
		ArrayList resampled = resample_by_number(stroke, n);
		
		resampled.remove(resampled.size() - 1);
		stroke.remove(stroke.size()-1);

		return resampled;
	}
	
	public static ArrayList resample_by_length_with_fixes_loop(ArrayList stroke, double unit_length){
		stroke.add(stroke.get(0));
		ArrayList resampled = resample_by_length_with_fixes(stroke, unit_length);
		
		resampled.remove(resampled.size() - 1);
		stroke.remove(stroke.size()-1);
		
		return resampled;
	}
	
	public static ArrayList resample_by_length_with_fixes(ArrayList stroke, double unit_length){
		// Zero or one point returns the same list unchanged.
		if(stroke.size() <= 1) return stroke;

		//reorder the stroke if it's closed and fixed points are included
		if(((Vertex)stroke.get(0)).same_position((Vertex)stroke.get(stroke.size()-1))){
			for(int i=0; i<stroke.size(); i++){
				if(((Vertex)stroke.get(i)).fixed){
					// The caller's list is left as it is; the loop without its closing point is
					// read from index i on.
					int n = stroke.size() - 1;
					
					ArrayList reordered = new ArrayList();
					for(int j=0; j<n; j++){
						reordered.add(stroke.get((i+j)%n));
					}
					reordered.add(reordered.get(0));
					
					stroke = reordered;
					
					System.out.println("reorder");
					break;
				}
			}
		}
		
		ArrayList resampled = new ArrayList();
		resampled.add((Vertex)stroke.get(0));
		
		int i0 = 0;
		int i1;
		while(true){
			// Working span by span keeps every fixed vertex exactly. Each span omits its start
			// point, which is already added.
			i1 = find_next_fixed_vertex(stroke, i0);
			resampled.addAll(resample_by_length_sub(stroke, i0, i1, unit_length));

			if(i1 == stroke.size()-1) break;
			i0 = i1;
		}
		
		return resampled;
	}
	
	private static int find_next_fixed_vertex(ArrayList stroke, int si){
		for(int i=si+1; i<stroke.size(); i++){
			if(((Vertex)stroke.get(i)).fixed){
				System.out.println(" "+i+" "+stroke.size());
				return i;
			}
		}

		return stroke.size()-1;
	}
	
	/**
	 * Returns the points after start_index up to end_index, excluding the start. Length 10 with
	 * unit 3 gives n = 3: points at 3 and 6, then v1 at 10, so the last gap is from half a unit to
	 * a unit and a half long; length 12 gives n = 4: points at 3, 6 and 9, then v1 at 12.
	 */
	public static ArrayList resample_by_length_sub(ArrayList stroke, int start_index, int end_index, double unit_length){
		double length = CleanStroke3D.get_length(stroke, start_index, end_index);
		int n = Math.max(1, (int)Math.round(length/unit_length));

		Vertex v0 = (Vertex)stroke.get(start_index);
		Vertex v1 = (Vertex)stroke.get(end_index);
				
		//resampling stroke based on line segments
		ArrayList resampled = new ArrayList();
		if(n == 1){
			resampled.add(v1);
			return resampled;
		}

		double total = 0;
		double prev_total = 0;
		Vertex prev = v0;
		double next_spot = unit_length;
		int index = start_index+1;
		int count = 0;
		
		while(true){
			Vertex next = (Vertex)stroke.get(index);			
			
			total +=  Vertex.distance(prev, next);
			while(total >= next_spot){
				Vertex new_vertex = Vertex.interporate(prev, next, (next_spot-prev_total)/(total-prev_total));
				resampled.add(new_vertex);
				next_spot += unit_length;
				
				count++;
				if(count == n - 1) break;
			}
			
			if(count == n - 1) break;
			prev = next;
			prev_total = total;

			index += 1;
			if(index > end_index) break;
		}
		resampled.add(v1);
	
		return resampled;		
	}
	
	/**
	 * Returns n+1 points: both ends plus n-1 points spaced length/n apart. Length 12 with n = 4
	 * puts points at 3, 6 and 9.
	 */
	public static ArrayList resample_by_number(ArrayList stroke, int n){
		if(stroke.size() <= 1) return stroke;
		
		double length = CleanStroke3D.get_length(stroke);
		double unit = length/n;
		
		Vertex v0 = (Vertex)stroke.get(0);
		Vertex v1 = (Vertex)stroke.get(stroke.size()-1);
				
		//resampling stroke based on line segments
		ArrayList resampled = new ArrayList();
		resampled.add(v0);

		double total = 0;
		double prev_total = 0;
		Vertex prev = v0;
		double next_spot = unit;
		int index = 1;
		int count = 0;
		while(index != stroke.size()){
			Vertex next = (Vertex)stroke.get(index);			
			
			total += Vertex.distance(prev, next);
			while(count < n - 1 && total >= next_spot){
				Vertex new_vertex = Vertex.interporate(prev, next, (next_spot-prev_total)/(total-prev_total));
				resampled.add(new_vertex);
				next_spot += unit;
				
				count++;
				// Capping at n-1 keeps rounding in next_spot from adding a point on top of v1.
				if(count == n - 1) break;
			}
			
			if(count == n - 1) break;
			
			prev = next;
			prev_total = total;

			index += 1;
		}
		resampled.add(v1);
	
		return resampled;		
	}

	public static double get_length(List stroke){
		return get_length(stroke, 0, stroke.size() - 1);	
	}
	
	/**
	 * Returns 0 when end_index <= start_index, which includes an empty list.
	 */
	public static double get_length(List stroke, int start_index, int end_index){
		double length = 0;
		for(int i=start_index; i<end_index; i++){
			Vertex p = (Vertex)stroke.get(i);
			Vertex q = (Vertex)stroke.get(i+1);
			length += Vertex.distance(p, q);
		}
		return length;
	}
}
