package pde.utilities;

/**
 * Class that defines the exception used when there is an issue with the device EEPROM.
 */
public class PdeDeviceEepromException extends PdeException{
    /**
     * The header goes first, then the message on the next line.
     */
    public PdeDeviceEepromException(String msg){
        super("PDE: EEPROM Exception.", msg);
    }
}
