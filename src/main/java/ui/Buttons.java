/*
 * Provides a control panel whose buttons send their label text to buttonPressed, which maps each
 * label to an operation or tool switch on the JaliceTeddy target. The constructor adds only a
 * subset of the labels that buttonPressed understands. addScrollbars can later turn the panel into
 * a three-by-three grid of sliders whose drag events feed scrollbarAdjusted.
 */
package ui;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;

import teddy.LaplacianSmoothing;

public class Buttons extends Panel {
    public final static boolean RESEARCH_MODE = false;

    public static Applet applet;

    JaliceTeddy target;
    TextField filename;

    public static Font font = new Font("Helvetica", Font.PLAIN, 12);

    /**
     * The blank Label only serves as a gap between the action buttons and the tool buttons.
     */
    public Buttons(JaliceTeddy target) {
        this.target = target;
        setLayout(new FlowLayout());
        setBackground(Color.lightGray);

        add(new MyButton("init"));

        add(new MyButton("undo"));
        add(new MyButton("style"));

        add(new Label(" "));

        add(new MyButton("draw"));
        add(new MyButton("pull"));
        add(new MyButton("erase"));
        add(new MyButton("change"));
        add(new MyButton("rub"));
    }

    public void buttonPressed(String name) {
        // "init" is checked by its own if rather than the else-if chain, so a press of it also
        // walks the chain below without matching.
        if (name.equals("init"))
            target.clear();

        if (name.equals("undo"))
            target.undo();
        else if (name.equals("style"))
            target.change_style();
        else if (name.equals("laplacian cotangent"))
            target.laplacian_smooth2();
        else if (name.equals("MVC"))
            target.laplacian_smooth3();
        else if (name.equals("LSM"))
            target.laplacian_smooth();
        else if (name.equals("L2")) {
            // The static flag is set here and never reset in this panel, so later "LSM" presses
            // also run with use_L2 on.
            LaplacianSmoothing.use_L2 = true;
            target.laplacian_smooth();
        }


        else if (name.equals("w recomp"))
            target.willmore_recomp();
        else if (name.equals("w precomp"))
            target.willmore_precomp();
        else if (name.equals("w unconstr"))
            target.willmore_unconstrained();
        else if (name.equals("remesh"))
            target.remesh();
        else if (name.equals("subdiv"))
            target.subdivide();
        else if (name.equals("rotate"))
            JaliceTeddy.start_auto_rotation();


        else if (name.equals("draw"))
            target.switch_tool(0);
        else if (name.equals("pull"))
            target.switch_tool(4);
        else if (name.equals("erase"))
            target.switch_tool(1);
        else if (name.equals("change"))
            target.switch_tool(2);
        else if (name.equals("rub"))
            target.switch_tool(3);
        else if (name.equals("smooth"))
            target.laplacian_smooth3();
    }

    /**
     * Draws a sunken 3D border just inside the panel bounds.
     */
    public void paint(Graphics g) {
        Rectangle r = getBounds();
        g.setColor(Color.lightGray);
        g.draw3DRect(0, 0, r.width - 1, r.height - 1, false);
    }

    /**
     * Reacts on mouse press rather than on an action event, passing its own label as the command.
     */
    class MyButton extends Button {
        MyButton(String label) {
            setFont(font);
            setLabel(label);
            addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    buttonPressed(getLabel());
                }
            });
        }
    }

    class ToggleButton extends Button implements MouseListener {
        String label1;
        String label2;
        ToggleButton(String label1, String label2) {
            this.label1 = label1;
            this.label2 = label2;
            setFont(font);
            setLabel(label1);
            addMouseListener(this);
        }
        /**
         * The current label is dispatched before it is swapped, so the action matches the text
         * shown when the user pressed.
         */
        public void mousePressed(MouseEvent e) {
            buttonPressed(getLabel());
            if (getLabel() == label1)
                setLabel(label2);
            else
                setLabel(label1);
        }
        public void mouseReleased(MouseEvent e) {
        }
        public void mouseClicked(MouseEvent e) {
        }
        public void mouseEntered(MouseEvent e) {
        }
        public void mouseExited(MouseEvent e) {
        }
    }

    // default values for the nine scrollbars
    public int[] c =
    {
        254, 235, 221,
        208, 139, 97,
        253, 215, 196
    };

    /**
     * This stays null until addScrollbars runs, and scrollbarAdjusted relies on it.
     */
    MyScrollbar[] scrollbars;

    public void addScrollbars() {
        // Switching to a grid layout also rearranges any buttons already on the panel. The sliders
        // are labelled "0" to "8" and start from the matching entry of c.
        setLayout(new GridLayout(3, 3));
        scrollbars = new MyScrollbar[9];
        for (int i = 0; i < 9; i++) {
            scrollbars[i] = new MyScrollbar("" + i, c[i]);
            add(scrollbars[i]);
        }
    }

    class MyScrollbar extends Scrollbar {
        String label;
        MyScrollbar(String _label, int v) {
            // With a visible amount of 10 and a maximum of 265, AWT limits the reachable value to
            // 0 through 255.
            super(Scrollbar.HORIZONTAL, v, 10, 0, 265);
            label = _label;
            addMouseMotionListener(new MouseMotionAdapter() {
                // Only drags report a change, so clicks on the arrows or track do not reach
                // scrollbarAdjusted.
                public void mouseDragged(MouseEvent e) {
                    scrollbarAdjusted(label, getValue());
                }
            });
        }
    }

    public void scrollbarAdjusted(String label, int value) {
        int[] colors = new int[9];
        // Reads all nine slider values regardless of which slider moved.
        for (int i = 0; i < 9; i++) {
            colors[i] = scrollbars[i].getValue();
        }
    }
}
