package pde.utilities;

/**
 * Exception used when a port configuration is not known for the device.
 */
public class PdeUnknownPortConfigException extends PdeException{
    public PdeUnknownPortConfigException(String msg){
        // Fixed title; msg names the device and configuration.
        super("PDE: Unknown Port Configuration.", msg);
    }
}
