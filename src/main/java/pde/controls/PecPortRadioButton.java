package pde.controls;

import javax.swing.JRadioButton;

/**
 * Radio button of the port select tool bars that remembers the port it stands for: -1 for
 * "All Ports", 0xFF for "Special Ports", otherwise the port (or NT virtual port) number.
 */
public class PecPortRadioButton extends JRadioButton {

	private static final long	serialVersionUID	= 1L;

	private int					number;

	public PecPortRadioButton(int portNumber, String text) {
		super(text);
		this.number = portNumber;
	}

	/**
	 * The values -1 and 0xFF are markers, not ports. Check for them before using the number as a
	 * port index.
	 */
	public int getNumber() {
		return number;
	}
}
