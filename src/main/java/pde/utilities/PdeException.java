package pde.utilities;

/**
 * Custom exception object to target specific errors.
 */
public class PdeException extends Exception{
    
    /**The exception header.*/
	protected String exceptionHeader;
    
    public PdeException(){}
    
    public PdeException(String msg){
        super(msg);
    }
    
    public PdeException(String msg, Exception inner){
        super(msg, inner);
    }
    
    public PdeException(String header, String msg){
        // The header is folded into the message; exceptionHeader is never set by any constructor,
        // so getHeader returns null.
        super(header + PdeCommons.NEWLINE + msg);
    }
    
    /**
     * Returns the exception header.
     * @return Exception header as a string
     */
    public String getHeader(){
        return exceptionHeader;
    }
}
