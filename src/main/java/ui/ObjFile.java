/*
 * Reads and writes models in an OBJ-like text format. save numbers the model tree with setIDs,
 * then save_part writes each model in preorder as a block: the header lines for id, children, the
 * 16 transform entries, and the vertex and triangle counts, then v and f lines, one #seam line and
 * one #sharp line. _load reads that layout back through load_sub, which depends on the fixed line
 * order and on children following their parent. load instead reads a plain .obj file through
 * load_old_sub into a single model. Both the writer and the reader carry a running 1-based vertex
 * offset through the tree, so face indices are global in the file and local in each model.
 */
package ui;

import edu.cmu.cs.stage3.math.Matrix44;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

/*
ObjFile:
Teddy independent model file format (Alice independent?)
*/

public class ObjFile {
    /**
     * Writes the model tree in preorder. Ids come from setIDs in the same order, so the children
     * lines name ids of later blocks. A failure is printed, as the loaders print theirs.
     */
    public static void save( Model vehicleModel, String filename ) {
	try{
	    FileOutputStream fis = new FileOutputStream( filename );
	    BufferedOutputStream bos = new BufferedOutputStream( fis );
	    PrintWriter outStream=new PrintWriter( bos );

	    System.out.println("save");	    
	    setIDs(vehicleModel, 0); // numbering
			    
	    // OBJ face indices start at 1, so the first model's vertex 0 is written as 1.
	    int vertex_count = 1;

	    save_part( vehicleModel, outStream, vertex_count );

	    outStream.flush();
	    outStream.close();
	    // PrintWriter keeps its write errors to itself; checkError reports them
	    if (outStream.checkError())
		throw new IOException("could not write " + filename);
	} catch(Exception e) {
	    System.out.println("Error in ObjFile.save(): " + e);
	}
    }


    /**
     * Returns the offset after this model and all its descendants, so siblings continue where the
     * previous subtree ended. For example, a root with 10 vertices and one child with 5 start at 1
     * and 11, and 16 is returned.
     */
    public static int save_part( Model model, PrintWriter outStream, int vertex_count ) {
	vertex_count = save_part_main( model, outStream, vertex_count );

	for( int i=0; i<model.childrenModels.size(); i++ ) {
	    vertex_count = save_part(
				     ( Model )model.childrenModels.elementAt( i ),
				     outStream,
				     vertex_count );
	}
	return vertex_count;
    }

    /**
     * Numbers in preorder. The model takes count, then each child subtree takes the following ids,
     * and the next free id is returned. For example, a root with two leaf children gets 0, the
     * children get 1 and 2, and 3 is returned.
     */
    public static int setIDs(Model model, int count) {
	model.id = count++;
	for(int i=0; i<model.childrenModels.size(); i++) {
	    count = setIDs((Model)(model.childrenModels.elementAt(i)), count);
	}

	return count;
    }

    public static int save_part_main( Model model, PrintWriter outStream, int vertex_count ) {
		
	outStream.println( "# id " + model.id );

	//children
	String children = "";
	for( int i=0; i<model.childrenModels.size(); i++ ) {
	    // load_sub reads only how many ids there are, because child blocks follow in order, so the
	    // values themselves do not steer loading.
	    children = children + " " + ((Model)model.childrenModels.elementAt(i)).id;
	}
	outStream.println( "# children" + children );

       	Matrix44 m = model.modelVehicle.getTransformation(null);
	String mstr = "";

       	// Written row by row, i outer and j inner, which is the same order load_sub reads them
       	// back.
       	for( int i=0; i<4; i++ ) {
	    for( int j=0; j<4; j++ ) {
		double a = m.getItem( i, j );
		mstr = mstr + " " + a;
	    }
	}
       	outStream.println( "# transformable" + mstr );
		
	outStream.println( "# vertices " + model.getVertexCount() );
	outStream.println( "# triangles " + model.getTriangleCount() );
    
	Vector v = model.getVertices();
	for( int i=0; i<v.size(); i++ ) {
	    double vec[] = (double[])v.elementAt( i );
	    outStream.println( "v " + vec[0] + " " + vec[1] + " " + vec[2] );
	}

	Vector t = model.getIndices();

	for( int i=0; i<t.size(); i++ ) {
	    int tri[] = (int[])t.elementAt( i );
	    // Local indices plus the running offset: with vertex_count 11, the local triangle (0,1,2)
	    // is written as f 11 12 13.
	    outStream.println( "f " + ( tri[0] + vertex_count  ) + " " + 
			       ( tri[1] + vertex_count ) + " " + 
			       ( tri[2] + vertex_count ) );
	}
	
	//# seams	
	Vector seams = model.getSeams();
	// The tag has no space after # so that it is a single token, which load_old_sub matches
	// exactly. Seam pairs are written without the vertex offset, and both loaders read them back
	// unchanged.
	String seamString = "#seam";
	for(int i=0; i<seams.size(); i++) {
	    int seam[] = (int[])seams.elementAt(i);
	    seamString = seamString
		+ " " + seam[0]
		+ " " + seam[1];
	}
	outStream.println(seamString);

	//# sharps
	Vector sharps = model.getSharps();
	String sharpString = "#sharp";
	for(int i=0; i<sharps.size(); i++) {
	    int sharp[] = (int[])sharps.elementAt(i);
	    sharpString = sharpString
		+ " " + sharp[0]
		+ " " + sharp[1];
	}
	outStream.println(sharpString);

	// The next model's first index is this offset advanced by this model's vertex count.
	return vertex_count + v.size();
    }

    /**
     * Returns null if opening or reading throws IOException, and the reader is closed either way.
     */
    public static Model _load(String filename) {
	Model model = null;
	
	try{
	    FileInputStream fis = new FileInputStream(filename);
	    BufferedReader r = new BufferedReader( new InputStreamReader( fis ) );
	    
	    // A one-element array so that the recursive load_sub calls share and advance the same
	    // offset.
	    int vertex_count[] = {1};

	    try {
		model = load_sub(r, null, vertex_count );
	    } finally {
		r.close();
	    }
	} catch(IOException e) {
	    System.out.println("Error in ObjFile.load()");
	}
	return model;
    }


    /**
     * Consumes one model block in exactly the order save_part_main writes it, then recursively the
     * blocks of its children. On each header line the leading tokens are skipped labels. A missing
     * line or a malformed token throws an unchecked exception (NullPointerException,
     * NoSuchElementException or NumberFormatException) past the IOException handler to the caller.
     */
    public static Model load_sub(BufferedReader r, Model parent, int vertex_count[]) {
	try{
	    
	    //ID
	    StringTokenizer st = new StringTokenizer(r.readLine());
	    String comment = st.nextToken();
	    String sID = st.nextToken();
	    int ID = new Integer(st.nextToken()).intValue();
	  
	    //children
	    st = new StringTokenizer(r.readLine());
	    comment = st.nextToken();
	    String children = st.nextToken();
	    Vector c = new Vector();
	    // Only the count of child ids matters: that many child blocks are read right after this
	    // model's lines.
	    while(st.hasMoreTokens()) {
		c.addElement(new Integer(st.nextToken()));
	    }
	    

	    //transformable
	    st = new StringTokenizer(r.readLine());
	    comment = st.nextToken();
	    // The line splits into "#" and "transformable", and the sixteen entries follow.
	    String mstr = st.nextToken();
	    Matrix44 m = new Matrix44();
	    for( int i=0; i<4; i++ ) {
		for( int j=0; j<4; j++ ) {
		    double mItem = new Double( st.nextToken() ).doubleValue();
		    m.setItem( i, j, new Double( mItem ) );
		}
	    }	    
	    
	    // #vertices
	    st = new StringTokenizer(r.readLine());
	    comment = st.nextToken();
	    String nVertices = st.nextToken();
	    int n_vertices = new Integer( st.nextToken() ).intValue();
	    
	    // #triangles
	    st = new StringTokenizer(r.readLine());
	    comment = st.nextToken();
	    String nTriangles = st.nextToken();
	    int n_triangles = new Integer( st.nextToken() ).intValue();

	    // vertices
	    Vector v = new Vector();
	    for( int i=0; i<n_vertices; i++ ) {
		st = new StringTokenizer( r.readLine() );
		String vChar = st.nextToken();
		double x = new Double( st.nextToken() ).doubleValue();
		double y = new Double( st.nextToken() ).doubleValue();
		double z = new Double( st.nextToken() ).doubleValue();
		double[] vec = {x,y,z};
		v.addElement(vec);
	    }

	    // triangles
	    Vector t = new Vector();
	    for( int i=0; i<n_triangles; i++ ) {
		st = new StringTokenizer( r.readLine() );
		String fChar = st.nextToken();
		// Turns the file's global 1-based index back into this model's 0-based index: with offset
		// 11, f 11 12 13 gives (0,1,2).
		int index1 = new Integer( st.nextToken() ).intValue() 
			    - vertex_count[0];
		int index2 = new Integer( st.nextToken() ).intValue() 
			    - vertex_count[0];
		int index3 = new Integer( st.nextToken() ).intValue() 
			    - vertex_count[0];
		int[] tri={ index1, index2, index3 };
		t.addElement(tri);
	    }

	    //seams
	    Vector seams = new Vector();
	    st = new StringTokenizer(r.readLine());
	    String cSeam = st.nextToken();	    
	    // Tokens after the tag are taken in pairs, so an odd count throws NoSuchElementException.
	    while(st.hasMoreTokens()) {
		int i1 = new Integer(st.nextToken()).intValue();
		int i2 = new Integer(st.nextToken()).intValue();		
		int[] seam={i1,i2};
		seams.addElement(seam);
	    }
	    
	    
	    //sharps
	    Vector sharps = new Vector();
	    st = new StringTokenizer(r.readLine());
	    String cSharp = st.nextToken();	    
	    while(st.hasMoreTokens()) {
		int i1 = new Integer(st.nextToken()).intValue();
		int i2 = new Integer(st.nextToken()).intValue();		
		int[] sharp={i1,i2};
		sharps.addElement(sharp);
	    }

	 
	    // model constract
	    Model vehicleModel = new Model( m, v, t, seams, sharps, parent );
	    // Advanced after this model's vertices and before its children are read, the same order
	    // save_part uses, so the children's faces map back correctly.
	    vertex_count[0] += n_vertices;
		
	    // read childrens
	    for( int i=0; i<c.size(); i++ ) {
		vehicleModel.childrenModels.addElement(
						       load_sub(
								r,
								vehicleModel,
								vertex_count ) );
	    }
	    
	    return vehicleModel;
	} catch(IOException e) {
	    System.out.println("Error in ObjFile.load()");
	    return null;
	}
    }
    

    //
    // load .obj
    //
    public static Model load(String filename) {

	Model model = null;
	
	try{
	    FileInputStream fis = new FileInputStream(filename);
	    BufferedReader r = new BufferedReader( new InputStreamReader( fis ) );
	    
	    int vertex_count[] = {1};

	    try {
		model = load_old_sub(r, null, vertex_count );
	    } finally {
		r.close();
	    }
	} catch(IOException e) {
	    System.out.println("Error in ObjFile.load()");
	}
	return model;
    }


    /**
     * Loads a plain .obj as one model with an identity transform. Blank lines are skipped.
     */
    public static Model load_old_sub(BufferedReader r, Model parent, int vertex_count[]) {
	try{
	    Vector v = new Vector();
	    Vector t = new Vector();
	    String str;	    

	    Vector seams = new Vector();
	    Vector sharps = new Vector();

	    // Any line whose first token is not v, f, #seam or #sharp is ignored, including other
	    // comments and the header lines of the tree format.
	    while( ( str = r.readLine() ) != null ) {
		StringTokenizer st = new StringTokenizer( str );
		// a blank line
		if ( !st.hasMoreTokens() ) continue;
		
		String type = st.nextToken();
		

		// v: add vertex
	      	if( type.equals( "v" ) ) {
		    double x = new Double( st.nextToken() ).doubleValue();
		    double y = new Double( st.nextToken() ).doubleValue();
		    double z = new Double( st.nextToken() ).doubleValue();
		    double[] vec={x,y,z};
		    v.addElement(vec);
		    
		    // f: add triangle
		} else if( type.equals( "f" ) ) {
		    
		    int[] tri=new int[3];

		    for(int j=0; j<3; j++) {
			String vert=st.nextToken();
			// An entry such as 7/3/2 keeps only the vertex index before the first slash, so
			// texture and normal indices are dropped.
			int index=vert.indexOf("/");
			if (index!=-1) {
			    vert=vert.substring(0,index);
			}
			// Converts the 1-based index to 0-based. Only the first three entries of a face line
			// are read, so a polygon with more vertices keeps just its first triangle.
			tri[j] = new Integer( vert ).intValue() - 1;
		    }		    
			
		    t.addElement(tri);

		    // seam
		} else if(type.equals("#seam")) {
		    while(st.hasMoreTokens()) {
			int i1 = new Integer(st.nextToken()).intValue();
			int i2 = new Integer(st.nextToken()).intValue();
			int[] seam={i1,i2};
			seams.addElement(seam);
		    }
		    // sharp
		} else if(type.equals("#sharp")) {
		    while(st.hasMoreTokens()) {
			int i1 = new Integer(st.nextToken()).intValue();
			int i2 = new Integer(st.nextToken()).intValue();
			int[] sharp={i1,i2};
			sharps.addElement(sharp);
		    }
		}
	    }

	    // A plain file carries no transform, so identity is used, and no children are ever
	    // created.
	    Model vehicleModel = new Model( Matrix44.IDENTITY, v, t, seams, sharps, parent );
	    
	    return vehicleModel;
	} catch(IOException e) {
	    System.out.println("Error in ObjFile.load()");
	    return null;
	}
    }

}
