package pde.utilities;

/**
 * Exception used when the device type or family is unknown, or an operation is not supported for it.
 */
public class PdeUnknownDeviceException extends PdeException{
    public PdeUnknownDeviceException(String msg){
        // Fixed title; msg names the device or operation.
        super("PDE: Unknown Device.", msg);
    }
}
