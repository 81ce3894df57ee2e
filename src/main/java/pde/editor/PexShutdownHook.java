package pde.editor;

import pde.Constants;
import pde.manager.PdeMgrFactory;

/**
 * Releases the managers when the JVM shuts down; this only happens if the thread is registered as
 * a shutdown hook.
 */
public class PexShutdownHook extends Thread {
    /**
     * Prints a tracer message and destroys the managers when the JVM shuts down.
     */
    public void run() {
       System.out.println("Shutting down");
       // Runs while the JVM is shutting down, so it should finish quickly and not wait on the
       // event thread.
       PdeMgrFactory.getInstance().destroyMangers();
       Constants.LOGGER.fine( "----- Managers destroyed -----");
    }
}
