package pde.utilities;

/**
 * Class that defines the exception used to indicate a
 * mismatch between eeprom types.
 */
public class PdeEepromTypeMismatchException extends PdeException{
    public PdeEepromTypeMismatchException(String dev0, String dev1, String msg){
        // The device names form a header that ends in a newline, and the base constructor adds
        // another line separator.
        super(String.format("PDE: EEPROM mismatch for Device: {%s} and Device: {%s}\n", dev0, dev1), msg);
    }
}
