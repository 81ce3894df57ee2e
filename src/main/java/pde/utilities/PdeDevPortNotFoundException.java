package pde.utilities;

/**
 * Exception used when a port associated with the specified device id is not found.
 */
public class PdeDevPortNotFoundException extends PdeException{
    public PdeDevPortNotFoundException(int devId, int portNum){
        // The device id prints as 4-digit hex and the port as 2-digit decimal.
        super("PDE: Device Port Not Found.", String.format("Device Id: %04X, Port Num: %02d", devId, portNum));
    }
}
