package pde.manager;

import java.io.File;
import java.io.Serializable;

import pde.controls.PecFormManager;

/**
 * Base class for the database managers 
 *
 */
public abstract class PdeDbMgrBase implements Serializable {

	protected String dataBaseFileName;

	
	/**
	 * Only null is rejected; an empty or missing file name is accepted here.
	 */
	public PdeDbMgrBase( String fileName ) throws IllegalArgumentException {
		if( fileName==null )
			throw new IllegalArgumentException( "DataBase File Name DNE "); // Error if null is passed
			
		// Store the data base file name
		dataBaseFileName = fileName;
		
	}

	/**
	 * Each derived class must implement this API to load its 
	 * database.
	 */
	public abstract void load();

	/**
	 * Does nothing by default; derived classes that need to persist
	 * data override this.
	 */
	public void store() {} 
	
	public abstract Object getObjectByKey(String key);

	/**
	 * Retrieves the data base file name   
	 * @return a String including path
	 */
	public String getDataBaseFileName() {
		return dataBaseFileName;
	}
	
	/**
	 * Retrives a database file instance.   The file object is deemed to 
	 * the FILE not the Directory. 
	 * 
	 * @return a File Object-Handle referring to the FILE of the Database
	 */
	public File getDataBaseFile() {
		return new File( dataBaseFileName );
	}
	
	
    /**
     * Helper method to display status message & percentage in gui.
     * @param state message/state to display
     * @param msg message/state to display
     * @param percent of completion (for simple progress bar)
     */
    protected void updateStatusMessage(String state, String msg, int percent) {
        // The message is shown before the percent is set.
        displayMessage(state, msg);	
        setPercent(percent);
    }
    
    // general helper methods 
    protected void displayMessage (String state, String msg) {

    	// The progress calls do nothing when no form manager exists, so loading can run without a
    	// GUI.
    	if (PecFormManager.getMgr() != null)
    		PecFormManager.getMgr().setProgressMessage(state,msg);
    }

    // general helper methods 
    protected void setPercent (int percent) {

    	if (PecFormManager.getMgr() != null)
    		PecFormManager.getMgr().setProgressPercent(percent);
    }
}
