package pde.utilities;

/**
 * Exception used when a frozen device object is accessed.
 */
public class PdeFrozenDeviceAccessException extends PdeException{
    /**
     * The header goes first, then the message on the next line.
     */
    public PdeFrozenDeviceAccessException(String msg){
        super("PDE: Frozen Device Access Exception.", msg);
    }
}
