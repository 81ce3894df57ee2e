/*
 * Checked exception that carries only a caller-supplied message.
 */
package pde.manager;

public class DeviceNotSupportedException extends Exception 
{
	public DeviceNotSupportedException(String msg) 
	{
		super(msg);
	}
}
