package teddy;

import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** A row of buttons whose target names them; a press hands the button's label to the target. */
public class Buttons extends Panel {
	ButtonsInterface target;

	public Buttons(ButtonsInterface target) {
		this.target = target;
		setLayout(new FlowLayout());
		setBackground(Color.lightGray);
		target.initializeButtons(this);
	}

	public void addButton(final String label) {
		Button button = new Button(label);
		button.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				target.buttonPressed(label);
			}
		});
		add(button);
	}
}
