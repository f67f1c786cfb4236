/*
 * Routes mouse events to Pull's static pulling methods: hovering grabs a snap target and shows the
 * pull cursor, pressing starts a pull, dragging continues it and releasing ends it.
 * operation_status is PULLING only from an accepted start until release, so drags without one do
 * nothing. The undo state is pushed only once start_pulling accepts the target.
 */
package ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class PullTool extends Tool
{
    PullTool(JaliceTeddy jaliceTeddy)
    {
        super(jaliceTeddy);
        cursor = Cursors.defaultCursor;
    }
    public void paint(Graphics g)
    {
        if (DrawTool.PAINT_LABEL) {
            g.setColor(Color.red);
            g.setFont(new Font("Serif", Font.PLAIN, 50));
            g.drawString("Pulling", 20, 50);
        }
    }
    final int NONE = 0;
    final int PULLING = 2;
    static int operation_status;
    Model pickedModel;
    
    public void mousePressed(MouseEvent mouseEvent)
    {
        Point p = mouseEvent.getPoint();
        if (Pull.grabbed_snap_target != null) {
            if (Pull.start_pulling(p)) {
                operation_status = PULLING;
                jaliceTeddy.pushUndo();
            }
        }
    }
    public void mouseDragged(MouseEvent mouseEvent)
    {
        Point p = mouseEvent.getPoint();
        switch (operation_status) {
            case (PULLING):
                Pull.pulling(p);
                break;
        }
    }
    public void mouseReleased(MouseEvent mouseEvent)
    {
        switch (operation_status) {
            case (PULLING):
                Pull.finish_pulling();
                break;
        }
        operation_status = NONE;
    }
    public void mouseMoved(MouseEvent mouseEvent)
    {
        if (Pull.grab_snap_target(mouseEvent.getPoint()))
            jaliceFrame.setCursor(Cursors.pullCursor);
        else
            jaliceFrame.setCursor(cursor);
    }
    public void view_changed()
    {
        // Snap target screen positions depend on the view, so they are refreshed after each view
        // change.
        if (JaliceTeddy.pickedModel != null)
            Pull.update_onscreen_snap_targets(JaliceTeddy.pickedModel);
    }
}
