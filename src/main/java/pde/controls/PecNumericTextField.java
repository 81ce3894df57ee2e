package pde.controls;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.logging.Level;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import pde.UIConstants;
import pde.utilities.PdeLogHandler;

/**
 * This class represents a JTextField specialized for numerical entry from user.
 */
public class PecNumericTextField extends JTextField {
  private static final long serialVersionUID = 1666734506401183986L;

  // /////////////////////////////////////////////////////////////////////////////
  //
  // INNER CLASSES
  //
  // /////////////////////////////////////////////////////////////////////////////
  /**
   * This enum holds criteria for valid numbers for different number formats.
   */
  public enum NumberFormat {
    /**
     * Each pattern matches the characters that are not allowed, so insertString strips them out;
     * for example, "1a2" in DECIMAL becomes "12".
     */
    BINARY("[^01]"),
    OCTAL("[^0-7]"),
    DECIMAL("[^0-9]"),
    HEXADECIMAL("[^0-9A-Fa-f]");

    private String invalidCharPattern;

    NumberFormat(String validPattern) {
      invalidCharPattern = validPattern;
    }

    public String getInvalidPattern() {
      return invalidCharPattern;
    }
  }

  /**
   * This is a custom text document for registering as model for this text field. All special handling for this text
   * field is based on the document model of this class.
   */
  public class PecNumericTextDocument extends PlainDocument {
    /**
     * The default cap of 8 characters is kept when a length of zero or less is passed.
     */
    private int maxStringLength = 8;

    PecNumericTextDocument() {
    }

    public void setMaxStringLength(int len) {
      if (len > 0) {
        maxStringLength = len;
      }
    }

    @Override
    public void insertString(int offset, String text, AttributeSet attr) throws BadLocationException {
      if (text == null) {
        return;
      }

      // Invalid characters are removed before the length check, so only accepted characters count
      // toward the cap.
      text = text.replaceAll(currentFormat.getInvalidPattern(), "");

      // Throw away extra text if required.
      if ((getLength() + text.length()) > maxStringLength) {
        final int startIndex = 0;
        final int endIndex = maxStringLength - getLength();
        text = text.substring(startIndex, endIndex);
      }

      // Upper-casing happens after filtering, so hex letters are always stored in upper case.
      text = text.toUpperCase();

      super.insertString(offset, text, attr);
    }
  }

  // /////////////////////////////////////////////////////////////////////////////
  //
  // DATA MEMBERS AND OVERRIDDEN FUNCTIONS
  //
  // /////////////////////////////////////////////////////////////////////////////
  /**
   * Number format to be used for this field.
   */
  private NumberFormat currentFormat = NumberFormat.HEXADECIMAL;

  /**
   * Minimum value of the input range for this text field.
   */
  private long minValue = Long.MIN_VALUE;

  /**
   * Maximum value of the input range for this text field.
   */
  private long maxValue = Long.MAX_VALUE;

  /**
   * The name of the field represented by this text field. The name can be used in any error, warning or alert dialogs
   * related to user input.
   */
  private String fieldName = "";

  /**
   * Flag to indicate if this field is dirty.
   */
  private boolean isDirty = false;

  /**
   * Flag to indicate whether this text field should be marked dirty if isDirty flag is true.
   */
  private boolean renderAsDirty = true;

  /**
   * Focus listener for this UI handles focus requirements for this text field with respect to value range compliance.
   */
  private FocusListener focusListener = new FocusListener() {
    String oldValue = "";

    @Override
    public void focusLost(FocusEvent e) {
      final PecNumericTextField numericField = (PecNumericTextField) e.getComponent();

      // Both the range test and the parse use the current format. The value is also parsed as
      // signed, so text that overflows a long makes Long.parseLong throw NumberFormatException.
      if ((numericField.getLongValue() < minValue) || (numericField.getLongValue() > maxValue)) {
        displayRangeError();
        // The text is put back to what it held when focus was gained. The dirty check below then
        // compares against that same value, ignoring case.
        numericField.setText(oldValue);
      }

      if (!numericField.getText().equalsIgnoreCase(oldValue)) {
        numericField.setDirty(true);
      }
    }

    @Override
    public void focusGained(FocusEvent e) {
      oldValue = ((JTextField) (e.getComponent())).getText();
    }
  };

  // /////////////////////////////////////////////////////////////////////////////
  //
  // METHODS
  //
  // /////////////////////////////////////////////////////////////////////////////
  /**
   * This function reports a warning with an appropriate error message when the user enters values not within the
   * accepted range for this text field.
   */
  private void displayRangeError() {
    String formatString = "%d";

    switch (currentFormat) {
      case HEXADECIMAL:
        formatString = "%X";
        break;
      case OCTAL:
        formatString = "%o";
        break;
      default:
        formatString = "%d";
    }

    // An empty field name gives the message "Value should be in the range ...".
    String name = ((fieldName.length() == 0) ? "Value " : (fieldName + " "));

    // The limits are shown in the field's own radix, uppercase hex or octal, and in decimal for
    // binary or decimal fields. Negative limits print as two's complement in %X or %o.
    final String msg = String.format(name + "should be in the range [" + formatString + " - " + formatString + "]", minValue, maxValue);

    PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.UI, msg);

    // Asks for focus back on this field after the warning is logged.
    requestFocusInWindow();
  }

  /**
   * The constructor creates a text document for this field and sets a focus listener for this field.
   */
  public PecNumericTextField() {
    setDocument(new PecNumericTextDocument());
    addFocusListener(focusListener);
  }

  public PecNumericTextField(NumberFormat format) {
    this();
    setNumberFormat(format);
  }

  /**
   * Returns the long equivalent of the string shown in the text field. If the string is empty, the returned value is 0.
   * 
   * @return the long equivalent of the string in this text field.
   */
  public long getLongValue() {
    long value = 0;

    final String text = getText();

    // Empty text reads as 0; any other text must be valid in the current radix or parsing throws.
    if (!text.equals("")) {

      switch (currentFormat) {
        case HEXADECIMAL:
          value = Long.parseLong(getText(), 16);
          break;

        case OCTAL:
          value = Long.parseLong(getText(), 8);
          break;

        case BINARY:
          value = Long.parseLong(getText(), 2);
          break;

        case DECIMAL:
          value = Long.parseLong(getText(), 10);
          break;

        default:
      }
    }

    return value;
  }

  /**
   * Sets the string to be displayed in the text field as string equivalent of the specified long value formatted
   * according to current format for this field.
   * 
   * @param value
   *          the long value to be displayed in the string field.
   */
  public void setLongValue(long value) {
    switch (currentFormat) {
      case HEXADECIMAL:
        setText(Long.toString(value, 16).toUpperCase());
        break;

      case OCTAL:
        setText(Long.toString(value, 8).toUpperCase());
        break;

      case BINARY:
        setText(Long.toString(value, 2).toUpperCase());
        break;

      case DECIMAL:
        setText(Long.toString(value, 10).toUpperCase());
        break;

      default:
        ;
    }
  }

  /**
   * Changes the format for this text field to the specified format. Any existing number in this field is retained in
   * new format.
   * 
   * @param format
   *          number format to be used with this text field.
   */
  public void setNumberFormat(NumberFormat format) {
    // The number is read using the old format before the format is switched, then written back in
    // the new radix. For example, hex "1F" becomes decimal "31". An empty field stays empty.
    final String text = getText();
    long value = 0;

    if (!text.equals("")) {
      value = getLongValue();
    }

    currentFormat = format;

    if (!text.equals("")) {
      setLongValue(value);
    }
  }

  /**
   * Sets the maximum length of string allowed for this field.
   * 
   * @param len
   *          the maximum length allowed for text in this field.
   */
  public void setMaxStringLength(int len) {
    ((PecNumericTextDocument) getDocument()).setMaxStringLength(len);
  }

  /**
   * Sets the minimum and maximum value for the input to be accepted for this text field.
   * 
   * @param min
   *          the minimum value allowed.
   * @param max
   *          the maximum value allowed.
   */
  public void setInputRange(long min, long max) {
    this.minValue = min;
    this.maxValue = max;
  }

  /**
   * Sets the field name of this text field. This name is used in error messages.
   * 
   * @param name
   *          the name of the field represented by this text field.
   */
  public void setFieldName(String name) {
    fieldName = name;
  }

  /**
   * Returns dirty flag for this field. The field is said to be 'dirty' if it has been edited by user and yet to be
   * saved or reset.
   * 
   * @return the value of dirty flag for this text field.
   */
  public boolean isDirty() {
    return isDirty;
  }

  /**
   * Sets dirty flag for this field to specified value. This flag can be used to retrieve current state of the field
   * anytime. It can also be used to set the flag to false when the field content is reset.
   * 
   * @param dirty
   *          the new value of dirty flag.
   */
  public void setDirty(boolean dirty) {
    isDirty = dirty;

    // With renderAsDirty false the text is always black, whatever the flag says.
    if (renderAsDirty) {
      if (isDirty()) {
        setForeground(UIConstants.RED);
      } else {
        setForeground(UIConstants.BLACK);
      }
    } else {
      setForeground(UIConstants.BLACK);
    }
  }
}
