package pde.utilities;

/**
 * Exception used when there is an issue with the device address.
 */
public class PdeDevAddressException extends PdeException{
    public PdeDevAddressException(String msg){
        // The header goes on the first line of the message; getHeader does not return it.
        super("PDE: Device Address Error.", msg);
    }
}
