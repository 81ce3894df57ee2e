/*
 * Holds a serializable pair of integer bounds printed as [High:Low], whose range is High minus
 * Low, so [7:0] gives 7.
 */
package pde.device.lib;

import java.io.Serializable;

public class PdeAddressRange implements Serializable 
{
	public int High;
	public int Low;
	
	public int getRange(){
		return (High-Low);
	}
	
	@Override
	public String toString() {
		return String.format("[%d:%d]",High,Low);
	}
	
	
}
