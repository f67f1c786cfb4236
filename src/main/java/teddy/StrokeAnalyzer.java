/*
 * Static helpers for 2D strokes: polyline length, conversion from java.awt Points to Vertex2D,
 * resampling to even spacing, smoothing, a cross-product area sum, nearest-vertex distance, corner
 * detection and removal of near-duplicate points. The resamplers share one walk: they add up arc
 * length segment by segment and interpolate a new vertex each time the running total passes the
 * next multiple of the spacing, keeping the input's first and last vertex objects at the ends. The
 * corner-aware variants call get_corner_indices, cut the stroke at those indices, resample each
 * piece by length and flag the last vertex of each piece as a corner. No state is kept between
 * calls, but some methods append to or flag objects in the list they are given.
 */
package teddy;

import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class StrokeAnalyzer
{
    /**
     * Adds the distance between each pair of consecutive Points, plus the closing segment back to
     * the first point when bLoop is set. A single point gives 0, and an empty Vector throws at
     * elementAt(0).
     */
    public static double getLength_Points( Vector stroke, boolean bLoop )
    {
        double length = 0;
        Point prev = ( Point )stroke.elementAt( 0 );

        for( int i=1; i<stroke.size(); i++ )
        {
            Point next = ( Point )stroke.elementAt( i );
            length += Vertex2D.distance( prev, next );
            prev = next;
        }

        if( bLoop )
        {
            Point next = ( Point )stroke.elementAt( 0 );
            length += Vertex2D.distance( prev, next );
        }

        return length;
    }

    /**
     * Builds a new Vector holding one Vertex2D per Point, in the same order.
     */
    public static Vector convert_Points_to_Vertex2Ds( Vector stroke )
    {
        Vector _stroke = new Vector();

        for( int i=0; i<stroke.size(); i++ )
        {
            Point p = ( Point )stroke.elementAt( i );
            _stroke.add( new Vertex2D( p ) );
        }
        return _stroke;
    }

    /**
     * Appending the first element makes resample_by_length measure and resample the closing edge.
     * The last vertex of the result is that re-added start vertex, so removing it leaves an open
     * ring. The appended element stays in the caller's Vector, because the resampled result is a
     * new Vector.
     */
    public static Vector resample_by_length_loop( Vector stroke, double UNIT_LENGTH )
    {
        // close the loop temporarily so the last segment is resampled too
        stroke.add( stroke.get( 0 ) );
        stroke = resample_by_length( stroke, UNIT_LENGTH );
        stroke.remove( stroke.size()-1 );

        return stroke;
    }
    
    public static Vector resample_by_length( Vector stroke, double UNIT_LENGTH )
    {
        if( stroke.size()<=1 ) return stroke;

        double length = get_length( stroke );
        // The piece count is length/UNIT_LENGTH rounded to the nearest integer and raised to at
        // least 2. For example, length 25 with unit 10 gives (int)(2.5+0.5)=3, and length 4 gives
        // 0, which becomes 2.
        int n = ( int )( ( length / UNIT_LENGTH ) + 0.5 );

        if( n<2 ) n=2;

        return resample_by_number( stroke, n );
    }

    /**
     * total is the arc length up to next, and prev_total is the arc length up to prev. Each spot
     * is placed at fraction (next_spot-prev_total)/(total-prev_total) along the current segment.
     * For example, length 30 with n=3 gives unit 10 and inserts points at 10 and 20 before the
     * last vertex.
     */
    public static Vector resample_by_number( Vector stroke, double n )
    {
        if( stroke.size()<=1 ) return stroke;

        double length = get_length( stroke );
        double unit = length/n;
        Vertex2D v0 = ( Vertex2D )stroke.get( 0 );
        Vertex2D v1 = ( Vertex2D )stroke.get( stroke.size()-1 );

        Vector resampled = new Vector();
        resampled.add( v0 );

        double total = 0;
        double prev_total = 0;
        Vertex2D prev = v0;
        double next_spot = unit;
        int count = 0;

        for( int index=1; index!=stroke.size(); index++ )
        {
            Vertex2D next = ( Vertex2D )stroke.get( index );

            total = total + Vertex2D.distance( prev, next );

            while( total>=next_spot )
            {
                Vertex2D new_vertex = Vertex2D.interpolate( prev, next, ( next_spot-prev_total )/( total-prev_total ) );
                resampled.add( new_vertex );
                next_spot += unit;

                count++;
                // Capping at n-1 inserted points stops rounding in next_spot from adding a point
                // at the very end that would repeat the appended last vertex.
                if( count == n-1 ) break;
            }
            // The inner break only leaves the while loop, so the outer loop needs this check too.
            if( count == n-1 ) break;
            prev = next;
            prev_total = total;
        }
        resampled.add( v1 );

        return resampled;
    }

    /**
     * Each consecutive pair is drawn as a line with its coordinates truncated to int. Fewer than
     * two points draw nothing.
     */
    public static void paint_stroke( ArrayList points, Graphics g )
    {
        for( int i=0; i<points.size()-1; i++ )
        {
            Vertex2D p = ( Vertex2D )points.get( i );
            Vertex2D q = ( Vertex2D )points.get( i+1 );
            g.drawLine( (int)p.x, (int)p.y, (int)q.x, (int)q.y );
        }
    }
    
    /**
     * Only vertices are measured, not the segments between them. -1 serves as the unset marker
     * because real distances are never negative, so an empty list returns -1.
     */
    public static double distance( ArrayList stroke, Vertex2D p )
    {
        double min = -1;
        for( int i=0; i<stroke.size(); i++ )
        {
            Vertex2D v = ( Vertex2D )stroke.get( i );
            double d = Vertex2D.distance( v, p );
            if( min==-1 || min>d ) min = d;
        }

        return min;
    }

    /**
     * Starting p at the last vertex adds the pair (last, first), so the cross products cover the
     * closed polygon. An empty list throws.
     */
    public static double calculate_area( ArrayList stroke )
    {
        Vertex2D p = ( Vertex2D )stroke.get( stroke.size()-1 );
        double area = 0;

        for( int i=0; i<stroke.size(); i++ )
        {
            Vertex2D q = ( Vertex2D )stroke.get( i );
            area += Vector2.cross_product( p, q );
            p = q;
        }
        return area;
    }

    /**
     * Same as the Vector overload, with the same rounding and minimum of 2 pieces.
     */
    public static ArrayList resample_by_length( ArrayList stroke, double UNIT_LENGTH )
    {
        if( stroke.size()<=1 ) return stroke;

        double length = get_length( stroke );
        int n = ( int )( ( length / UNIT_LENGTH ) + 0.5 );

        if( n<2 ) n=2;

        return resample_by_number( stroke, n );
    }

    /**
     * Same walk as the Vector overload, with the same n-1 cap and the original end vertices at
     * both ends.
     */
    public static ArrayList resample_by_number( ArrayList stroke, double n )
    {
        if( stroke.size()<=1 ) return stroke;

        double length = get_length( stroke );
        double unit = length/n;
        Vertex2D v0 = ( Vertex2D )stroke.get( 0 );
        Vertex2D v1 = ( Vertex2D )stroke.get( stroke.size()-1 );

        ArrayList resampled = new ArrayList();
        resampled.add( v0 );

        double total = 0;
        double prev_total = 0;
        Vertex2D prev = v0;
        double next_spot = unit;
        int count = 0;

        for( int index=1; index!=stroke.size(); index++ )
        {
            Vertex2D next = ( Vertex2D )stroke.get( index );

            total = total + Vertex2D.distance( prev, next );

            while( total>=next_spot )
            {
                Vertex2D new_vertex = Vertex2D.interpolate( prev, next, ( next_spot-prev_total )/( total-prev_total ) );
                resampled.add( new_vertex );
                next_spot += unit;

                count++;
                if( count == n-1 ) break;
            }
            if( count == n-1 ) break;
            prev = next;
            prev_total = total;
        }
        resampled.add( v1 );

        return resampled;
    }

    /**
     * The length is of the open polyline, with no closing segment, and 0 for zero or one vertex.
     * Both the Vector and ArrayList overloads use it through List.
     */
    public static double get_length( List stroke )
    {
        double length = 0;
        for( int i=0; i<stroke.size()-1; i++ )
        {
            Vertex2D p = ( Vertex2D )stroke.get( i );
            Vertex2D q = ( Vertex2D )stroke.get( i+1 );
            length += Vertex2D.distance( p, q );
        }
        return length;
    }

    /**
     * Each interior vertex is moved using the midpoint of its original neighbours, for example
     * (1,0) for neighbours (0,0) and (2,0). Earlier results are never fed back, so the outcome
     * does not depend on loop order. Both endpoints are kept as the same objects.
     */
    public static ArrayList smooth( ArrayList points )
    {
        ArrayList new_points = new ArrayList();
        for( int i=0; i<points.size(); i++ )
        {
            Vector2 v = ( Vector2 )( ( Vertex2D )points.get( i ) );
            if( i>0 && i<points.size()-1 )
            {
                Vertex2D prev = ( Vertex2D )points.get( i-1 );
                Vertex2D next = ( Vertex2D )points.get( i+1 );
                
                Vector2 mid = Vector2.multiply( Vector2.add( prev, next ), 0.5 );
                v = Vertex2D.mid_point( v, mid );
            }

            new_points.add( v );
        }
        return new_points;
    }

    /**
     * Neighbours two steps away are compared. A vertex is smoothed only when the raw dot_product
     * of prev→v and v→next is at least 0.5, so turns below that stay put. The first two and last
     * two vertices are copied unchanged.
     */
    public static ArrayList smooth_preserve_sharp( ArrayList points )
    {
        ArrayList new_points = new ArrayList();
        for( int i=0; i<points.size(); i++ )
        {
            Vector2 v = ( Vector2 )( ( Vertex2D )points.get( i ) );
            if( i>1 && i<points.size()-2 )
            {
                Vertex2D prev = ( Vertex2D )points.get( i-2 );
                Vertex2D next = ( Vertex2D )points.get( i+2 );

                Vector2 vec0 = new Vector2( prev, v );
                Vector2 vec1 = new Vector2( v, next );

                if( Vector2.dot_product( vec0, vec1 ) >= 0.5 )
                {
                    Vector2 mid = Vector2.multiply( Vector2.add( prev, next ), 0.5 );
                    v = Vertex2D.mid_point( v, mid );
                }

                new_points.add( v );
            }
            else
            {
                new_points.add( v );
            }
        }
        return new_points;
    }

    /**
     * Unlike resample_by_length, the spacing is exactly unit and is not stretched to fit, so the
     * final gap before v1 is at most unit. Using the strict > means a spot falling exactly on the
     * end is skipped, so v1 is not doubled. For example, length 20 with unit 10 yields the points
     * at 0, 10 and 20.
     */
    public static ArrayList resample_by_length_stable( ArrayList stroke, double unit )
    {
        if( stroke.size()<=2 ) return stroke;

        Vertex2D v0 = ( Vertex2D )stroke.get( 0 );
        Vertex2D v1 = ( Vertex2D )stroke.get( stroke.size()-1 );

        ArrayList resampled = new ArrayList();
        resampled.add( v0 );

        double total = 0;
        double prev_total = 0;
        Vertex2D prev = v0;
        double next_spot = unit;
        int count = 0;

        for( int index=1; index!=stroke.size(); index++ )
        {
            Vertex2D next = ( Vertex2D )stroke.get( index );
            total = total + Vertex2D.distance( prev, next );
            while( total>next_spot )
            {
                Vertex2D new_vertex = Vertex2D.interpolate( prev, next, ( next_spot-prev_total )/( total-prev_total ) );
                resampled.add( new_vertex );
                next_spot += unit;
                count++;
            }
            prev = next;
            prev_total = total;
        }
        resampled.add( v1 );

        return resampled;
    }

    /**
     * Converts to an ArrayList, runs the ArrayList version, then converts the result back through
     * Util.
     */
    public static Vector resample_by_length_loop_with_corners( Vector points, double unit )
    {
        return Util.ArrayListToVector( resample_by_length_loop_with_corners( Util.VectorToArrayList( points ), unit ) );
    }

    /**
     * The first point is appended to the caller's list so the closing edge is part of corner
     * detection and resampling, and the result ends on that start point. Pieces share their
     * boundary vertex, which is why j starts at 1. Flagging corner writes to vertex objects that
     * may be the input's own, since the resampler keeps the original end vertex of each piece.
     */
    public static ArrayList resample_by_length_loop_with_corners( ArrayList points, double unit )
    {
        if( points.size()<=2 ) return points;

        points.add( points.get( 0 ) );

        int[] corners = get_corner_indices( points );
        ArrayList new_points = new ArrayList();
        new_points.add( points.get( 0 ) );

        // resample each segment between consecutive corners separately
        for( int i=0; i<corners.length-1; i++ )
        {
            ArrayList partial_points = new ArrayList();
            for( int j=corners[ i ]; j<=corners[ i+1 ]; j++ )
            {
                partial_points.add( points.get( j ) );
            }
            
            partial_points = resample_by_length( partial_points, unit );
            for( int j=1; j<partial_points.size(); j++ )
            {
                new_points.add( partial_points.get( j ) );
            }

            ( ( Vertex2D )new_points.get( new_points.size()-1 ) ).corner = true;
        }

        return new_points;
    }

    /**
     * Same piecewise scheme as the loop version, but for an open stroke, with no closing point
     * appended.
     */
    public static ArrayList resample_by_length_unstable_with_corners( ArrayList points, double unit )
    {
        if( points.size()<=2 ) return points;

        int[] corners = get_corner_indices( points );
        ArrayList new_points = new ArrayList();
        new_points.add( points.get( 0 ) );

        for( int i=0; i<corners.length-1; i++ )
        {
            ArrayList partial_points = new ArrayList();
            for( int j=corners[ i ]; j<=corners[ i+1 ]; j++ )
            {
                partial_points.add( points.get( j ) );
            }

            partial_points = resample_by_length( partial_points, unit );
            for( int j=1; j<partial_points.size(); j++ )
            {
                new_points.add( partial_points.get( j ) );
            }

            ( ( Vertex2D )new_points.get( new_points.size()-1 ) ).corner = true;
        }

        return new_points;
    }

    /**
     * A last piece of two or fewer points is returned unchanged by resample_by_length_stable.
     */
    public static ArrayList resample_by_length_stable_with_corners( ArrayList points, double unit )
    {
        if( points.size()<=2 ) return points;

        int[] corners = get_corner_indices( points );
        ArrayList new_points = new ArrayList();
        new_points.add( points.get( 0 ) );

        for( int i=0; i<corners.length-1; i++ )
        {
            ArrayList partial_points = new ArrayList();
            for( int j=corners[ i ]; j<=corners[ i+1 ]; j++ )
            {
                partial_points.add( points.get( j ) );
            }

            // only the last segment keeps its trailing part unstretched
            if( i==corners.length-2 )
            {
                partial_points = resample_by_length_stable( partial_points, unit );
            }
            else
            {
                partial_points = resample_by_length( partial_points, unit );
            }
            for( int j=1; j<partial_points.size(); j++ )
            {
                new_points.add( partial_points.get( j ) );
            }

            ( ( Vertex2D )new_points.get( new_points.size()-1 ) ).corner = true;
        }

        return new_points;
    }

    /**
     * The cosine at each i from 2 to size-3 is measured between the vectors from point i to the
     * points two steps back and two steps ahead. A corner is an index from 3 to size-4 whose
     * cosine is at least -0.5, strictly above its left neighbour and not below its right one, so a
     * flat run of equal values yields only its first index. Every neighbour read falls in the
     * computed range.
     */
    public static int[] get_corner_indices( ArrayList points )
    {
        ArrayList corners = new ArrayList();

        double[] cosines = new double[ points.size() ];

        for( int i=2; i<points.size()-2; i++ )
        {
            Vertex2D p0 = ( Vertex2D )points.get( i-2 );
            Vertex2D p1 = ( Vertex2D )points.get( i );
            Vertex2D p2 = ( Vertex2D )points.get( i+2 );

            Vector2 vec0 = new Vector2( p1, p0 );
            Vector2 vec1 = new Vector2( p1, p2 );
            cosines[ i ] = Vector2.cos( vec0, vec1 );
        }

        Vertex2D p0 = ( Vertex2D )points.get( 0 );

        // a corner is a local maximum of the cosine that is sharp enough
        for( int i=3; i<points.size() - 3; i++ )
        {
            if( 
                cosines[ i ] >= -0.5 &&
                cosines[ i ] > cosines[ i-1 ] &&
                cosines[ i ] >= cosines[ i+1 ]
                )
            {
                corners.add( new Integer( i ) );
            }
        }

        // The result always starts at 0 and ends at size-1, with the corners in between. For
        // example, 10 points with a corner at 5 give {0,5,9}, and no corners give {0,9}.
        int[] indices = new int[ corners.size() + 2 ];
        indices[ 0 ] = 0;

        for( int i=0; i<corners.size(); i++ )
        {
            indices[ i+1 ] = ( ( Integer )corners.get( i ) ).intValue();
        }
        indices[ corners.size()+1 ] = points.size()-1;

        return indices;
    }

    /**
     * A point is kept only when it is at least 1 from the last kept point, not from its direct
     * predecessor. For example, x values 0, 0.4, 0.8, 1.2 keep 0 and 1.2. An empty list throws.
     */
    public static ArrayList remove_duplicated_points( ArrayList points )
    {
        ArrayList resampled = new ArrayList();
        Vertex2D prev_v = ( Vertex2D )points.get( 0 );
        resampled.add( prev_v );

        for( int i=1; i<points.size(); i++ )
        {
            Vertex2D v = ( Vertex2D )points.get( i );
            if( Vertex2D.distance( prev_v, v ) >= 1 )
            {
                resampled.add( v );
                prev_v = v;
            }
        }

        return resampled;
    }
}
