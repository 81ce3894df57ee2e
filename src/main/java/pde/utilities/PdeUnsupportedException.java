package pde.utilities;

/**
 * Exception used when an operation is not supported; it crosses RMI from the device server.
 */
public class PdeUnsupportedException extends PdeException{
    /**
     * Fixed id, so the exception serializes the same way on both ends of RMI.
     */
    private static final long serialVersionUID = 1L;

    public PdeUnsupportedException(String msg){
        super("PDE: Unsupported Operation.", msg);
    }
}
