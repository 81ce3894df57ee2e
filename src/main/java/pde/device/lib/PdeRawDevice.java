/*
 * Serializable snapshot of a device's register values: saveDevice copies each register's shared
 * value in list order, and loadDevice hands that array back to the device, or an empty array if
 * nothing was saved.
 */
package pde.device.lib;

import java.io.Serializable;

public class PdeRawDevice implements Serializable
{
	public PdeRawDevice()
	{
	}
		
	public void saveDevice(PdeDevice device)
	{
		PdeDevRegister[] devRegisterList = device.getDevRegisterList();
		registerValues = new long[devRegisterList.length];
		for(int i=0;i<devRegisterList.length;i++)
		{
			registerValues[i] = devRegisterList[i].getSharedRegister();
		}
	}
	
	public void loadDevice(PdeDevice device)
	throws Exception
	{
		device.setRegisterListValues(registerValues);
	}
	
	long registerValues[] = new long[0];
}
