/*
 * Passes the fixed label "PDE API Invocation Error" plus the caller's message to PdeException.
 */
package pde.utilities;

public class PdeAPIErrorReturnedException extends PdeException {
    public PdeAPIErrorReturnedException(String msg) {
        super("PDE API Invocation Error", msg);
    }
}
