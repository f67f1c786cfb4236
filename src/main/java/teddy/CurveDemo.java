package teddy;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Starts the curve demo: the buttons and the weight field above MainPanel, in a window. */
public class CurveDemo {
	public static void main(String[] args) {
		Frame frame = new Frame("CurvePrimo");
		MainPanel panel = new MainPanel();
		Buttons buttons = new Buttons(panel);
		// textField is a static member of MainPanel and is placed in the button bar, above the
		// panel.
		buttons.add(MainPanel.textField);
		frame.add(buttons, BorderLayout.NORTH);
		frame.add(panel, BorderLayout.CENTER);
		frame.setSize(700, 600);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the window ends the whole program.
				System.exit(0);
			}
		});
		frame.setVisible(true);
	}
}
