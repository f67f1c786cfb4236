package ui;

import java.awt.Cursor;

/** The tools' cursors; the tree has no cursor images, so Java's own cursors serve. */
public class Cursors {
	static Cursor brushCursor, eraserCursor, changeCursor, fingerCursor, defaultCursor, pullCursor;

	static void init_cursors() {
		brushCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		eraserCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
		changeCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		fingerCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
		pullCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
	}
}
