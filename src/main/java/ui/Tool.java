package ui;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

/** A tool of the modeller: it draws over the picture, takes the mouse, and has its cursor. */
public abstract class Tool {
	JaliceTeddy jaliceTeddy;
	JaliceFrame jaliceFrame;
	Cursor cursor;

	Tool(JaliceTeddy jaliceTeddy) {
		this.jaliceTeddy = jaliceTeddy;
		// jaliceFrame is copied from the static field when the tool is made and is not read again.
		this.jaliceFrame = JaliceTeddy.jaliceFrame;
	}

	public abstract void paint(Graphics g);

	public abstract void mousePressed(MouseEvent e);

	public abstract void mouseDragged(MouseEvent e);

	public abstract void mouseReleased(MouseEvent e);

	public void mouseMoved(MouseEvent e) {
	}

	/** The view or the models' places on the screen changed. */
	public abstract void view_changed();
}
