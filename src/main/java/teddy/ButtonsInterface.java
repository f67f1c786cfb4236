package teddy;

/** What a row of Buttons works for: it names the buttons and hears which one is pressed. */
public interface ButtonsInterface {
	/**
	 * Called once from the Buttons constructor. Add buttons here with addButton.
	 */
	void initializeButtons(Buttons buttons);

	void buttonPressed(String label);
}
