package pde.controls;

import pde.utilities.PdeException;

/**
 * 
 * PecFindException class defines a PDE <code>Find</code> specific exception 
 * to be thrown by PEX Controls 
 */
 
public class PecFindException extends PdeException {

	private static final long serialVersionUID = -752612403131131833L;
	
    /**
     * Lets callers tell the end of a search apart from an address that was not found.
     */
    public static enum ErrorCode {
        END_OF_FIND,
        ADDRESS_NOT_FOUND,
        UNKNOWN_ERROR,
    }
    /**
     * The one-argument constructor leaves the code at UNKNOWN_ERROR.
     */
    private ErrorCode error = ErrorCode.UNKNOWN_ERROR;
    
    public ErrorCode getFindErrorCode() {
    	return this.error;
    }

	public PecFindException(String msg, ErrorCode errorcode) {
		super(msg);
		this.error = errorcode;
	}
	public PecFindException(String msg) {
		super(msg);
	}

}
