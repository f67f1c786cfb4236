/*
 * AWT menu bar whose File entries send the target window its init, open, save and save-as actions,
 * or exit the program. Each item is a MyMenuItem that registers this bar as its listener.
 * actionPerformed then chooses the action by the item's label, so a label must match its branch
 * string exactly. Further branches set static option flags in other classes, or call subdivide and
 * change_style, for items with those labels, but only the five File items are added here.
 */
package ui;

import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class MyMenuBar extends MenuBar implements ActionListener {
    JaliceTeddy target;

    MyMenuBar myMenuBar;
    MyMenuBar(JaliceTeddy target) {
	this.target=target;
	// Must be set before any MyMenuItem is built, because each item's constructor registers
	// myMenuBar as its listener and would otherwise register null.
	myMenuBar=this;
	Menu menu=new Menu("File");
	add(menu);
	menu.add(new MyMenuItem("init"));
	menu.add(new MyMenuItem("open"));
	menu.add(new MyMenuItem("save"));
	menu.add(new MyMenuItem("save as"));
	menu.add(new MyMenuItem("exit"));	
    }
    
    MenuItem openMenuItem = new MenuItem();
    MenuItem exitMenuItem = new MenuItem();
    
    /**
     * An inner class, so its constructor can reach the enclosing bar's myMenuBar field.
     */
    class MyMenuItem extends MenuItem {
	MyMenuItem(String label) {
	    setLabel(label);
	    addActionListener(myMenuBar);
	}
    }
    
    public void actionPerformed(ActionEvent e) {
	// Events from other sources are ignored, and the label alone picks the branch, so two items
	// with the same label do the same thing.
	if (e.getSource() instanceof MyMenuItem) {
	    String label=((MyMenuItem)(e.getSource())).getLabel();
	    if (label.equals("init")) {
		target.clear();
	    } else
	    if (label.equals("open")) {
		target.load();
	    } else
	    if (label.equals("save")) {
		target.save();
	    } else
	    if (label.equals("save as")) {	     
		target.saveas();
	    } else 
	    if( label.equals( "export to alice..." ) ) {
		target.exportToAlice();
	    } else
	    if (label.equals("exit")) {
		System.exit(0);
	    } else
			 
	// options

	    if (label.equals("CurvePrimo")) {
		Pull.USE_PRIMO=true;
	    } else
	    if (label.equals("LaplacianCurveEdit")) {
		Pull.USE_PRIMO=false;
	    } else
	    if (label.equals("CurvatureSmoothOnly")) {
		System.out.println("CurvatureSmoothOnly");
		JaliceTeddy.USE_WILLMORE=false;
	    } else
	    if (label.equals("WillmoreAfterwards")) {
		System.out.println("WillmoreAfterwards");
		JaliceTeddy.USE_WILLMORE=true;
	    } else	

	    // show/hide labels
	    
	    if (label.equals("Show Labels")) {
		DrawTool.PAINT_LABEL=true;
	    } else
	    if (label.equals("Hide Labels")) {
		DrawTool.PAINT_LABEL=false;
	    } else

	    // tunnel with original loops/center loop

	    if( label.equals("TunnelWithOriginalLoops") ) {
		JaliceTeddy.CENTER_LOOP = false;
	    } else
	    if( label.equals("TunnelWithCenterLoop") ) {
		JaliceTeddy.CENTER_LOOP = true;
	    } else

	    // edge constrained mvc

	    if( label.equals( "normal MVC" ) ) {
		System.out.println("normal MVC");
		JaliceTeddy.USE_EDGE_MVC = false;
	    } else
	    if( label.equals( "edge constrained MVC" ) ) {
		System.out.println("edge constrained MVC");
		JaliceTeddy.USE_EDGE_MVC = true;
	    } else

	    if( label.equals( "2" ) ) {
		System.out.println("2 edge constrained MVC iterations");
		JaliceTeddy.NUM_MVC_ITERS = 2;
	    } else
	    if( label.equals( "4" ) ) {
		System.out.println("4 edge constrained MVC iterations");
		JaliceTeddy.NUM_MVC_ITERS = 4;
	    } else
	    if( label.equals( "8" ) ) {
		System.out.println("8 edge constrained MVC iterations");
		JaliceTeddy.NUM_MVC_ITERS = 8;
	    } else
	    if( label.equals( "16" ) ) {
		System.out.println("16 edge constrained MVC iterations");
		JaliceTeddy.NUM_MVC_ITERS = 16;
	    } else
	    if( label.equals( "32" ) ) {
		System.out.println("32 edge constrained MVC iterations");
		JaliceTeddy.NUM_MVC_ITERS = 32;
	    } else
	    
	// other


	    if (label.equals("subdiv")) {
		target.subdivide();
	    } else
	    if (label.equals("style")) {
		target.change_style();
	    }
	}
    }
}
