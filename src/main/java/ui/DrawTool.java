package ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Vector;

import teddy.Graphics2;
import teddy.StrokeAnalyzer;
import teddy.SurfacePath;
import teddy.Vector2;
import teddy.Vertex2D;
import teddy.WillmoreQuad2;

/**
 * Stroke tool. A drag with fewer than 5 points counts as a click. A loop, cut line or merge leaves
 * an operation pending in ongoing_operation, and targetModel holds its model until the next stroke
 * or click ends it.
 */
public class DrawTool extends Tool {
  DrawTool(JaliceTeddy j) {
    super(j);
    cursor=Cursors.brushCursor;
  }
  // the radius for closing a loop.
  int R=20;

  // the label is "DRAW", "EXTRUSION", "CUT", or "FILLET".

  static boolean PAINT_LABEL=true;
  public void paint(Graphics g) {
    // do labeling
    if (PAINT_LABEL) {
	g.setColor(Color.red);
	Font font=new Font("Serif", Font.PLAIN, 50);
	g.setFont(font);
	g.drawString(get_label(), 20,50);
    }

    // paint the new stroke
    g.setColor(STROKE_COLOR);
    // Joins consecutive points. A stroke of zero or one point draws nothing.
    for (int i=0; i<new_stroke.size()-1; i++) {
      Point p=(Point)new_stroke.elementAt(i);
      Point pp=(Point)new_stroke.elementAt(i+1);
      Graphics2.drawWideLine(g, p.x, p.y, pp.x, pp.y, 8);
    }

    // paint a small trash box in the corner.
    if (new_stroke.size()>0 && pickedModel!=null && ongoing_operation==NONE)
	paint_trashbox(g);

    // paint the circle at the first point if making a new object.
    if (new_stroke.size()>2 && jaliceTeddy.models.size()>0) {
	Point p=(Point)new_stroke.elementAt(0);
	Point pp=(Point)new_stroke.elementAt(new_stroke.size()-1);
	// The closing circle appears only once the stroke is longer than 2*R (40 px with R=20), so a
	// short stroke never shows it.
	double length=StrokeAnalyzer.getLength_Points(new_stroke, false);
	if (length>2*R) {
	    // The disc is filled when the end is within R of the start, which is the distance at which
	    // a stroke counts as closed.
	    if (Vector2.distance(p, pp)<R) {
		g.fillOval(p.x-R, p.y-R, 2*R, 2*R);
	    } else {
		// Two nested outlines, one pixel apart, give a 2 px ring.
		g.drawOval(p.x-R, p.y-R, 2*R-1, 2*R-1);
		g.drawOval(p.x-R+1, p.y-R+1, 2*R-2, 2*R-2);
	    }
	}
    }
  }

  // trash box

  public int TRASH_SIZE=50;
  public Rectangle trashbox() {
    Dimension d=jaliceFrame.awtComponent.getSize();
    // Bottom-right corner, 1.2*TRASH_SIZE from each edge. In an 800x600 component this is
    // (740,540,50,50), which leaves a 10 px margin.
    return new Rectangle((int)(d.width-(double)TRASH_SIZE*1.2),
                         (int)(d.height-(double)TRASH_SIZE*1.2),
                         TRASH_SIZE,
                         TRASH_SIZE);
  }
  public void paint_trashbox(Graphics g) {
    g.setColor(Color.red);
    Graphics2.drawRect(g, trashbox());
  }

  // some state variables for the mouse stroke

  static int operation_status;

  /**
   * NONE is shared with ongoing_operation, but DRAWING and POP are both 1 and PULLING and CUT are
   * both 2. Compare each field only against its own constants.
   */
  final int NONE=0;
  final int DRAWING=1;
  final int PULLING=2;

  // mouse

  public void mousePressed(MouseEvent e) {
    Point p=e.getPoint();
    operation_status=DRAWING;
    clear_stroke();
    start_stroke(p);
  }

  public void mouseDragged(MouseEvent e) {
    Point p=e.getPoint();
    switch (operation_status) {
    case DRAWING: 
      add_point(p); 
      jaliceFrame.repaintOverlay(); 
      break;
    default:
    }
  }

  public void mouseReleased(MouseEvent e) {
    switch (operation_status) {
    case DRAWING:
      finishStroke(); break;
    default:
    }
    // Reset after every release, so get_label shows the mode label again.
    operation_status=NONE;
  }

  public void mouseMoved(MouseEvent e) {}
  public void view_changed() {}

  // operations

  public Color STROKE_COLOR=new Color(245, 35, 35);

  Model pickedModel;
  public Vector new_stroke=new Vector();

  // for autodeleting sharp lines after a given condition.
  public Model targetModel;
  public int ongoing_operation;

  public void start_stroke(Point p) {
    clear_stroke();
    add_point(p);
    // The model under the press point is recorded. finishStroke picks again from the first point.
    pickedModel=jaliceTeddy.pickModel(p.x, p.y);
  }

  public void add_point(Point p) {
    new_stroke.addElement(p);
  }

  public void clear_stroke() {
    // A new Vector is assigned rather than emptying the old one, so finishStroke can keep the old
    // reference after clearing.
    new_stroke=new Vector();
  }

  public void cancel_ongoing_operation() {
    clear_stroke();
    ongoing_operation=NONE;
    targetModel=null;
  }

  public void finishStroke() {
    Vector stroke=new_stroke;
    clear_stroke();

    // no stroke movement: click
    if (stroke.size()<5) {
	// Only the first point is used. mousePressed always adds one, so index 0 exists.
	click((Point)stroke.elementAt(0));
    } 
    // extrude or handle
    else if (ongoing_operation==POP) {
	// While POP is pending, a stroke that ends within R of its start makes a tunnel. Any other
	// stroke extrudes.
	pickedModel=targetModel;
	if (Vertex2D.distance((Point)stroke.elementAt(0), (Point)stroke.elementAt(stroke.size()-1))<R)
	    tunnel(pickedModel, stroke);
	else
	    extrude(pickedModel, stroke);
    }
    else if (ongoing_operation==CUT) {
	// Only the stroke's first point goes to cut, and only when it lies on the pending model;
	// else the cut stays pending.
	if (pickedModel==targetModel)
	    cut(pickedModel, (Point)stroke.elementAt(0));
    }
    // stop fillet
    else if (ongoing_operation==FILLET) {
	// While FILLET is pending, any stroke just ends fillet mode and leaves the mesh untouched.
	pickedModel=targetModel;
	ongoing_operation=NONE;
	targetModel=null;
    }
    // a new stroke
    else if (stroke.size()>0) {
	Point p=(Point)stroke.elementAt(0);
	// With nothing pending, the start and end points decide between delete, surface line, mirror
	// and merge.
	pickedModel=jaliceTeddy.pickModel(p.x, p.y);
	// A. pick start point on a model.
	if (pickedModel!=null) {
	    Point pp=(Point)stroke.elementAt(stroke.size()-1);
	    // . drop into the trash box => delete
	    if (trashbox().contains(pp))
		delete();
	    else {
		Model picked2=jaliceTeddy.pickModel(pp.x, pp.y);
		// . pick both start and end points on the same model => draw sharpline
		if (pickedModel==picked2) {
		    // draw surface line
		    drawSurfaceLine(pickedModel, stroke);
		    
		    // An open surface line is committed right away. A looped one is left pending as POP by
		    // drawSurfaceLine.
		    if (pickedModel.surfacePath!=null && !pickedModel.surfacePath.loop) {
			// add an open curve
			jaliceTeddy.pushUndo();
			pickedModel.add_curve_open(pickedModel.surfacePath);
			// remove the shape line
			pickedModel.surfaceLine.delete();
			// auto smooth

			if (jaliceTeddy.AUTOMATIC_SMOOTHING) {
			    jaliceTeddy.laplacian_smooth3();
			    if (jaliceTeddy.USE_WILLMORE) {
				// The energy is flagged for recomputation before the precompute runs on the
				// changed mesh. The same order is used after every edit below.
				WillmoreQuad2.set_recompute_energy(true);
				jaliceTeddy.willmore_precomp();
			    }
			}
			ongoing_operation=NONE;
			targetModel=null;
		    }
		    // . end point off any model => mirror
		} else if (picked2==null) 
		    mirror();
		// . pick start and end points on two different models => merge
		else 
		    merge(pickedModel, picked2);
	    }
	} 
	// B. generate a new shape.
	else {
	    // The start missed every model, so the remaining points are scanned. If any point hits a
	    // model, the stroke is a cut line; otherwise it is a new shape. pickedModel ends as the
	    // first model hit, or null.
	    if (jaliceTeddy.models.size()>0) {
		// check the rest of the trace.
		for (int i=1; i<stroke.size(); i++) {
		    p=(Point)stroke.elementAt(i);
		    pickedModel=jaliceTeddy.pickModel(p.x, p.y);
		    if (pickedModel!=null)
			break;
		}
	    }

	    if (pickedModel!=null) {
		draw_cut_line(pickedModel, stroke);
	    } else
		generate(stroke);
	}
    }
  }

  public void delete() {
    if (pickedModel!=null) pickedModel.delete();
    pickedModel=null;
    jaliceFrame.repaint();
  }

  public void generate(Vector stroke) {
    pickedModel=new Model(stroke, jaliceFrame.scene);
    clear_stroke();
    jaliceTeddy.models.addElement(pickedModel);
    jaliceTeddy.pickedModel=pickedModel;

    if (jaliceTeddy.AUTOMATIC_SMOOTHING) {
	jaliceTeddy.laplacian_smooth3(); 
	if (jaliceTeddy.USE_WILLMORE) {
	    WillmoreQuad2.set_recompute_energy(true);
	    jaliceTeddy.willmore_precomp();
	}
    }

    targetModel=null;
    ongoing_operation=NONE;
  }

  public void merge(Model m1, Model m2) {
    Model parent=null;
    Model child=null;

    // Only a parent and its direct child merge. Any other pair returns before an undo is pushed.
    if (m2==m1.parentModel) {
	child=m1;
	parent=m2;
    } else if (m1==m2.parentModel) {
	child=m2;
	parent=m1;
    } else
	return;

    jaliceTeddy.pushUndo();    
    parent.merge(child);
    targetModel=parent;

    pickedModel=parent;

    // Fillet mode stays until the next stroke or click ends it.
    ongoing_operation=FILLET;
  }

  public void drawSurfaceLine(Model pickedModel, Vector stroke) {
      // check for loop
      boolean loop=false;
      double d=Vertex2D.distance((Point)stroke.elementAt(0), (Point)stroke.elementAt(stroke.size()-1));

      if (d<R) { // looped curve
	  // Only looped strokes get their direction adjusted.
	  stroke=Model.adjust_stroke_direction(stroke);
	  loop=true;
      }

      // draw the surface line

      SurfacePath sharpPath;

      // If the path cannot be built, the error is logged and surfacePath is cleared.
      try {
	  sharpPath=pickedModel.getSurfacePath(stroke, loop); 
      } catch(Exception e) {
	  e.printStackTrace();
	  pickedModel.surfacePath=null;
	  return;
      }

      pickedModel.surfacePath=sharpPath;
      pickedModel.addSurfaceLine(sharpPath, SurfaceLine.SMOOTH); 

      // mark looped curves

      if (pickedModel.surfacePath.loop) {
	  // A loop waits for the next action: a click makes an extrusion, a closed stroke a tunnel, an
	  // open stroke an extrusion.
	  ongoing_operation=POP;
	  targetModel=pickedModel;
      }

      jaliceFrame.renderTarget.markDirty();
  }

  public void draw_cut_line(Model pickedModel, Vector stroke) {
    // check for loop
    boolean loop=false;

    SurfacePath sharp;
    try {
	// The path is built open and marked looped only afterwards.
	sharp=pickedModel.getSurfacePath(stroke, loop);
    } catch(Exception e) {
	e.printStackTrace();
	return;
    }

    // the cutline treated as a closed loop.
    sharp.loop=true;
    pickedModel.surfacePath=sharp;
    pickedModel.addSurfaceLine(sharp, SurfaceLine.SHARP);

    // The cut waits: the next click adds a cut curve, and the next stroke cuts at that stroke's
    // first point.
    ongoing_operation=CUT;
    targetModel=pickedModel;
    jaliceFrame.repaint();
  }

  public void cut(Model pickedModel, Point p) {
    // push undo
    jaliceTeddy.pushUndo();    
    // remove active shape line
    pickedModel.surfaceLine.delete();

    // cut

    pickedModel.laplacian_cut(pickedModel.surfacePath, p);    
    clear_stroke();

    if (jaliceTeddy.AUTOMATIC_SMOOTHING) {
	jaliceTeddy.laplacian_smooth3(); 
	if (jaliceTeddy.USE_WILLMORE) {
	    WillmoreQuad2.set_recompute_energy(true);
	    jaliceTeddy.willmore_precomp();
	}
    }

    ongoing_operation=NONE;
    targetModel=null;
  }

  public final int POP=1;
  public final int CUT=2;
  public final int FILLET=3;

  public String get_label() {

      // No label is shown while a drag is in progress.
      if (operation_status!=NONE)
	  return "";

      switch (ongoing_operation) {

      case NONE: return "DRAW";
      case POP: return "EXTRUSION";
      case CUT: return "CUT";
      case FILLET: return "FILLET";
      default: return "";
      }
  }

  public void extrude(Model model, Vector stroke) {
    // push undo
    jaliceTeddy.pushUndo();
    
    // remove active shape line
    pickedModel.surfaceLine.delete();
    
    // extrude
    
    targetModel.laplacian_extrude(pickedModel.surfacePath, stroke);    
    
    if (jaliceTeddy.AUTOMATIC_SMOOTHING) {
	jaliceTeddy.laplacian_smooth3();
	if (jaliceTeddy.USE_WILLMORE) {
	    WillmoreQuad2.set_recompute_energy(true);
	    jaliceTeddy.willmore_precomp();
	}
    }
    clear_stroke();
    
    ongoing_operation=NONE;
    targetModel=null;
  }

  public void tunnel(Model model, Vector stroke) {
      // the other end of the tunnel, as a looped path; if it can't be built, the loop stays
      // pending as it was
      SurfacePath pvs2;
      try {
	  // The second end of the tunnel is the new stroke, always treated as a loop.
	  pvs2=pickedModel.getSurfacePath(stroke, true); 
      } catch(Exception e) {
	  e.printStackTrace();
	  return;
      }
      
      // push undo
      jaliceTeddy.pushUndo();
      
      // remove active shape line
      pickedModel.surfaceLine.delete();
      
      targetModel.laplacian_tunnel(pickedModel.surfacePath, pvs2);    
      
      if (jaliceTeddy.AUTOMATIC_SMOOTHING) {
	  jaliceTeddy.laplacian_smooth3();
	  if (jaliceTeddy.USE_WILLMORE) {
	      WillmoreQuad2.set_recompute_energy(true);
	      jaliceTeddy.willmore_precomp();
	  }
      }
      clear_stroke();
      
      ongoing_operation=NONE;
      targetModel=null;
  }

  public void extrude_separate(Model pickedModel, Vector stroke) {
    // separate extrusion
    pickedModel=this.targetModel;
    pickedModel.surfaceLine.delete();

    Model m=Extrusion.extrude(pickedModel, stroke);
    this.pickedModel=m;
    clear_stroke();
    
    pickedModel.surfaceLine.delete();
    jaliceTeddy.models.addElement(m);
    ongoing_operation=NONE;
    targetModel=null;
  }

  public void click(Point p) {
      // A click acts only while an operation is pending.
      if (targetModel!=null) {
	  pickedModel=targetModel;
	  if (ongoing_operation==POP) {
	      if (pickedModel.surfacePath.loop) {
		  jaliceTeddy.pushUndo();
		  pickedModel.surfaceLine.delete();
		  pickedModel.add_curve_extrusion(pickedModel.surfacePath);
		  if (jaliceTeddy.AUTOMATIC_SMOOTHING) {
		      jaliceTeddy.laplacian_smooth3(); 
		      if (jaliceTeddy.USE_WILLMORE) {
			  WillmoreQuad2.set_recompute_energy(true);
			  jaliceTeddy.willmore_precomp();
		      }
		  }
	      } else {
		  jaliceTeddy.pushUndo();
		  pickedModel.crease(pickedModel.surfacePath);
		  pickedModel.surfaceLine.delete();
	      }
	      ongoing_operation=NONE;
	      targetModel=null;
	  }
	  else if (ongoing_operation==CUT) {
	      // push undo
	      jaliceTeddy.pushUndo();
	      
	      // remove active shape line
	      pickedModel.surfaceLine.delete();
	      
	      // draw the sharp curve
	      
	      pickedModel.add_curve_cut(pickedModel.surfacePath);
	      
	      // auto smooth
	      if (jaliceTeddy.AUTOMATIC_SMOOTHING) {
		  jaliceTeddy.laplacian_smooth3();
		  if (jaliceTeddy.USE_WILLMORE) {
		      WillmoreQuad2.set_recompute_energy(true);
		      jaliceTeddy.willmore_precomp();
		  }
	      }
	      
	      ongoing_operation=NONE;
	      targetModel=null;
	  }
	  // stop fillet
	  else if (ongoing_operation==FILLET) {
	      pickedModel.surfaceLine.delete();
	      ongoing_operation=NONE;
	      targetModel=null;
	  }
	  
      }
  }

  public void mirror() {
    mirror(pickedModel);
  }

  public void mirror(Model model) {
    // check if it has a symmetry plane
    Vector models=Mirror.mirror(model);
    if (models!=null) {
	for (int i=0; i<models.size(); i++) {
	    Model m2=(Model)models.elementAt(i);
	    jaliceTeddy.models.addElement(m2);
	}
    }
    // This runs even when Mirror.mirror returns null, so pickedModel always becomes the parent.
    pickedModel=model.parentModel;
  }

}
