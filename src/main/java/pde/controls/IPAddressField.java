/*
 * Shows one dotted IPv4 address as four three-column text fields separated by dot labels. Each
 * field's document rejects edits that would leave more than three characters or anything other
 * than a number from 0 to 255. One shared key listener moves focus between fields: after three
 * digits, on '.' or Tab, and on arrow keys or backspace at a field's edge. It finds each neighbour
 * by the component name set in initComponents. The getters and setters convert between the four
 * fields and a dotted string or an InetAddress.
 */
package pde.controls;

import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class IPAddressField extends JPanel {

	/**
	 * addr3 holds the leftmost octet and addr0 the rightmost, the order used for layout,
	 * navigation and formatting.
	 */
	JTextField						addr3		= new JTextField();
	JTextField						addr2		= new JTextField();
	JTextField						addr1		= new JTextField();
	JTextField						addr0		= new JTextField();
	JLabel							sep2		= new JLabel(".");
	JLabel							sep1		= new JLabel(".");
	JLabel							sep0		= new JLabel(".");

	public IPAddressField() {

		initComponents();
		addListeners();
		FlowLayout layout = new FlowLayout(FlowLayout.LEFT);
		layout.setHgap(0);
		layout.setVgap(0);
		this.setLayout(layout);
		this.add(addr3);
		this.add(sep2);
		this.add(addr2);
		this.add(sep1);
		this.add(addr1);
		this.add(sep0);
		this.add(addr0);
	}

	private void addListeners() {

		addr3.addKeyListener(ipFieldKeyListener);
		addr2.addKeyListener(ipFieldKeyListener);
		addr1.addKeyListener(ipFieldKeyListener);
		addr0.addKeyListener(ipFieldKeyListener);
	}

	private KeyListener	ipFieldKeyListener	= new KeyAdapter() {

												@Override
												public void keyTyped(KeyEvent e) {

													super.keyTyped(e);
													JTextField currentField = null;
													if (e.getSource() instanceof JTextField) {
														currentField = (JTextField) e.getSource();
													}
													String selectedText = (currentField.getSelectedText() != null) ? currentField.getSelectedText()
															: "";
													// Counts the characters left after a typed key
													// replaces any selection. For example, with "192"
													// and nothing selected, typing 1 moves focus on and
													// sets the next field to "1". The current field's
													// document rejects a fourth character.
													if ((currentField.getText().length() - selectedText.length()) == 3) {
														JTextField nextField = getNextField(currentField.getName());
														if (nextField != null) {
															nextField.requestFocus();
															if (Character.isDigit(e.getKeyChar())) {
																nextField.setText("" + e.getKeyChar());
															}
														}
													}
													// The '.' itself is never inserted, because the
													// document rejects text that does not parse as a
													// number.
													if ((e.getKeyChar() == '.') || (e.getKeyCode() == KeyEvent.VK_TAB)) {
														JTextField nextField = getNextField(currentField.getName());
														if (nextField != null) {
															nextField.requestFocus();
															nextField.setCaretPosition(0);
														}
													}
												}

												@Override
												public void keyPressed(KeyEvent e) {

													super.keyTyped(e);
													JTextField currentField = null;
													if (e.getSource() instanceof JTextField) {
														currentField = (JTextField) e.getSource();
													}

													// Backspace or Left at caret 0 jumps to the end of
													// the previous field.
													if ((e.getKeyCode() == KeyEvent.VK_BACK_SPACE) || e.getKeyCode() == KeyEvent.VK_LEFT) {
														if (currentField.getCaretPosition() == 0) {
															JTextField previousField = getPreviousField(currentField.getName());
															if (previousField != null) {
																previousField.requestFocus();
																previousField.setCaretPosition(previousField.getText().length());
															}
														}
													}
													else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
														// Right at the end of the text jumps to the next
														// field.
														if (currentField.getCaretPosition() == currentField.getText().length()) {
															JTextField nextField = getNextField(currentField.getName());
															if (nextField != null) {
																nextField.requestFocus();
															}
														}
													}

												}

											};

	private JTextField getPreviousField(String currentFieldName) {

		JTextField previousField = null;

		// Relies on the names set in initComponents; addr3 and any unknown name give null.
		if (currentFieldName.equals("addr3")) {
			previousField = null;
		}
		else if (currentFieldName.equals("addr2")) {
			previousField = addr3;
		}
		else if (currentFieldName.equals("addr1")) {
			previousField = addr2;
		}
		else if (currentFieldName.equals("addr0")) {
			previousField = addr1;
		}

		return previousField;
	}

	private JTextField getNextField(String currentFieldName) {

		JTextField nextField = null;
		// addr0 and any unknown name give null, so focus stays in place.
		if (currentFieldName.equals("addr3")) {
			nextField = addr2;
		}
		else if (currentFieldName.equals("addr2")) {
			nextField = addr1;
		}
		if (currentFieldName.equals("addr1")) {
			nextField = addr0;
		}
		if (currentFieldName.equals("addr0")) {
			nextField = null;
		}
		return nextField;
	}

	private void initComponents() {

		// Copies addr3's default border and background before that border is replaced, so the
		// whole panel looks like one text field.
		this.setBorder(addr3.getBorder());
		this.setBackground(addr3.getBackground());
		addr3.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		addr2.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		addr1.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		addr0.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		sep2.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
		sep1.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
		sep0.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
		addr3.setColumns(3);
		addr2.setColumns(3);
		addr1.setColumns(3);
		addr0.setColumns(3);
		addr3.setHorizontalAlignment(JTextField.CENTER);
		addr2.setHorizontalAlignment(JTextField.CENTER);
		addr1.setHorizontalAlignment(JTextField.CENTER);
		addr0.setHorizontalAlignment(JTextField.CENTER);
		addr3.setName("addr3");
		addr2.setName("addr2");
		addr1.setName("addr1");
		addr0.setName("addr0");
		// Each field gets its own document instance, so each field's length and range checks apply
		// to its own text only.
		addr3.setDocument(new IPAddressDocument());
		addr2.setDocument(new IPAddressDocument());
		addr1.setDocument(new IPAddressDocument());
		addr0.setDocument(new IPAddressDocument());
	}

	public String getIpAddressString() {

		// Does no checking; empty fields give text such as "10..0.1".
		return String.format("%s.%s.%s.%s", addr3.getText(), addr2.getText(), addr1.getText(), addr0.getText());
	}

	public void setIpAddressString(String ipAddr) {

		String[] addrSegment = ipAddr.split("\\.");
		int addrVal3 = 0;
		int addrVal2 = 0;
		int addrVal1 = 0;
		int addrVal0 = 0;
		try {
			addrVal3 = Integer.parseInt(addrSegment[0]);
			addrVal2 = Integer.parseInt(addrSegment[1]);
			addrVal1 = Integer.parseInt(addrSegment[2]);
			addrVal0 = Integer.parseInt(addrSegment[3]);
		}
		catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("Input string is not a valid IP address");
		}
		if ((addrVal3 >= 0) && (addrVal3 <= 255) && (addrVal2 >= 0) && (addrVal2 <= 255) && (addrVal1 >= 0) && (addrVal1 <= 255)
				&& (addrVal0 >= 0) && (addrVal0 <= 255)) {
			addr3.setText("" + addrVal3);
			addr2.setText("" + addrVal2);
			addr1.setText("" + addrVal1);
			addr0.setText("" + addrVal0);
		}
		else {
			throw new IllegalArgumentException("Input string is not a valid IP address");
		}
	}

	public InetAddress getInetAddress() throws UnknownHostException {

		return InetAddress.getByName(getIpAddressString());
	}

	public void setInetAddress(InetAddress addr) {

		// IPv6 host text has no dots, so its first part fails to parse and
		// IllegalArgumentException is thrown.
		setIpAddressString(addr.getHostAddress());
	}

	class IPAddressDocument extends PlainDocument {

		@Override
		public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {

			if (str == null) {
				return;
			}

			// Kept so the field can be restored when the new text is rejected.
			String originalString = getText(0, getLength());
			int intVal = 0;
			// An insert that would exceed three characters is dropped without any change.
			if ((getLength() + str.length()) <= 3) {
				try {
					super.insertString(offset, str, attr);
					intVal = Integer.parseInt(getText(0, getLength()));
				}
				catch (NumberFormatException nfe) {
					super.remove(0, getLength());
					super.insertString(0, originalString, attr);
					return;
				}
				// For example, typing 6 after "25" gives 256, which is out of range, so the text
				// returns to "25"; a leading minus also fails here.
				if ((intVal < 0) || (intVal > 255)) {
					super.remove(0, getLength());
					super.insertString(0, originalString, attr);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.JComponent#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {

		addr0.setEditable(enabled);
		addr1.setEditable(enabled);
		addr2.setEditable(enabled);
		addr3.setEditable(enabled);
		addr0.setEnabled(enabled);
		addr1.setEnabled(enabled);
		addr2.setEnabled(enabled);
		addr3.setEnabled(enabled);
		// Copies a field's background, which follows its enabled state, so the panel matches the
		// fields.
		this.setBackground(addr0.getBackground());
	}

}
