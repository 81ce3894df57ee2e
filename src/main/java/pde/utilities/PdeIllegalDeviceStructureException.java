package pde.utilities;

/**
 * Exception used when there is an issue with the device structure.
 */
public class PdeIllegalDeviceStructureException extends PdeException{
    /**
     * The header goes first, then the message on the next line.
     */
    public PdeIllegalDeviceStructureException(String msg){
        super("PDE: Illegal Device Structure Exception.", msg);
    }
}
