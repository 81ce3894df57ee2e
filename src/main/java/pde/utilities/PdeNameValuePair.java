package pde.utilities;

import java.io.Serializable;

/** Class to encapsulate a Name-Value pair used within the
 * configuration table and module value mapping table.
 */
public class PdeNameValuePair implements Serializable {
	
	/** Name identifying the pair.*/
	private String name;
	/** Value associated with the name field above.*/
	private Object objvalue;
	/**
	 * Set by the constructor and getPair; getValue and setValue use objvalue instead, which the
	 * constructor also fills.
	 */
	private Object nvpValue;
    
    public PdeNameValuePair(){}
	
    /**
     * Fills both nvpValue and objvalue, so getValue returns the given value.
     */
    public PdeNameValuePair(String name, Object value){
        this.name = name;
        this.nvpValue = value;
        this.objvalue = value;
    }
    
    /**
     * Returns the name associated with the configuration.
     * @return Configuration name.
     */
    public String getName(){
        return name;
    }
    
    /**
     * Sets the configuration name.
     * @param value New configuration name.
     */
    public void setName(String value){
        name = value;
    }
    
    /**
     * Returns the object associated with the configuration.
     * @return Configuration object.
     */
    public Object getValue(){
        return objvalue;
    }
    
    /**
     * Sets the object associated with the configuration.
     * @param value New configuration object.
     */
    public void setValue(Object value){
        objvalue = value;
    }
   
    /**
     * Returns the Configuration Pair object.
     * @return Configuration object.
     */
    public Object getPair(){
        return nvpValue;
    }
    
    /**
     * Sets the Configuration Pair object.
     * @param value New configuration object.
     */
    public void setPair(Object value){
        nvpValue = value;
    }
    
    /**
     * Returns the string representation of this class.
     * @return String representation
     */
    @Override
    public String toString(){
        // May return null when built with the no-argument constructor.
        return name;
    }
}
