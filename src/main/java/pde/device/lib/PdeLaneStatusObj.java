/*
 * Holds one port's lane status (port number, count of lanes up, count unused, port type and link
 * speed) as plain fields set and read through accessors, with no checks or derived values.
 */
package pde.device.lib;

public class PdeLaneStatusObj 
{ 

    private int portNum; 
    private int numLanesUp;
    private int numUnused;
    /**
     * Port type and link speed are free text; nothing here parses or limits their values.
     */
    private String portType;
    private String linkSpeed;
	
    
    public void setPortNum(int portNum)
    { 
        this.portNum = portNum; 
    }
   
    public int getPortNum()
    { 
        return portNum; 
    } 
  
  public void setNumLanesUp(int numLanesUp){
       this.numLanesUp = numLanesUp;
    } 
  
  public int getNumLanesUp(){
       return numLanesUp;
    }

  public void setNumUnused(int numUnused){
      this.numUnused = numUnused;
   } 
 
 public int getNumUnused(){
      return numUnused;
   }
 
 public void setPortType(String portType){
     this.portType = portType;
  } 

public String getPortType(){
     return portType;
  }

public void setLinkSpeed(String linkSpeed){
    this.linkSpeed = linkSpeed;
 } 

public String getLinkSpeed(){
    return linkSpeed;
 }


}
