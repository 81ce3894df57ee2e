package pde.utilities;

/**
 * Exception used when a PCI capability violation occurs.
 */
public class PdePciCabalityException extends PdeException{
    public PdePciCabalityException(String msg){
        // The header line is followed by the given message.
        super("PDE: Illegal PCI Capability.", msg);
    }
}
