package pde.utilities;

/**
 * Exception used when there is an I2C version mismatch.
 */
public class PdeI2CVersionMismatchException extends PdeException{
    /**
     * The header goes first, then the message on the next line.
     */
    public PdeI2CVersionMismatchException(String msg){
        super("PDE: I2C Version Mismatch.", msg);
    }
}
