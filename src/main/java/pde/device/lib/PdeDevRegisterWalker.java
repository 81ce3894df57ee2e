/*
 * Defines the base for stepping through a device's registers through a PdeDeviceProxy and
 * notifying listeners of progress. Subclasses must supply moveNext, resetWalk and
 * refreshRegisters. Most other accessors here return null, 0 or -1 unless a subclass overrides
 * them. setDevice stores the proxy and then calls initialize before resetWalk.
 */
package pde.device.lib;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.event.EventListenerList;

import pde.utilities.PdeRegisterAccessException;

public abstract class PdeDevRegisterWalker
{

	public interface RegWalkerProgressListener extends EventListener
	{
		public void percentageChanged(RegWalkerProgressEvent event);

	}

	public class RegWalkerProgressEvent extends EventObject
	{

		public RegWalkerProgressEvent(Object source)
		{
			super(source);
		}

		public int getPercentageChange()
		{
			// Reads the walker's getPercentDone at the time of the call, not a value captured when
			// the event was created; the base walker returns 0.
			return getPercentDone();
		}

	}

	// ~ Instance fields ------------------------------------------------------

	protected EventListenerList percentageChangeList = new EventListenerList();

	protected PdeDeviceProxy device;
	protected PdeDeviceProxy dmaProxy;
	protected long regIndex;

	protected int portMask; // used to control what port you access. (default is
							// all ports (-1)).

	protected boolean continueWalkOnTimeOut; // determines whether the walk
												// continues after timeouts

	public void addDeviceKeySelectionListener(
			RegWalkerProgressListener listener)
	{
		this.percentageChangeList.add(RegWalkerProgressListener.class,
				listener);
	}

	public void removeDeviceKeySelectionListener(
			RegWalkerProgressListener listener)
	{
		this.percentageChangeList.remove(RegWalkerProgressListener.class,
				listener);
	}

	void fireProgressChangeEvent(RegWalkerProgressEvent event)
	{
		Object[] listeners = percentageChangeList.getListenerList();
		// EventListenerList stores class and listener in adjacent pairs, so the loop steps by two
		// and only notifies entries registered under RegWalkerProgressListener.
		for (int i = 0; i < listeners.length; i += 2)
		{
			if (listeners[i] == RegWalkerProgressListener.class)
			{
				((RegWalkerProgressListener) listeners[i + 1])
						.percentageChanged(event);
			}
		}
	}

	// ~ Methods --------------------------------------------------------------

	/**
	 * Creates a walker for the given device proxy.
	 * 
	 * @param devProxy
	 *            the device proxy to walk.
	 */
	public PdeDevRegisterWalker(PdeDeviceProxy devProxy)
	{
		device = devProxy;
		this.portMask = -1; // sets to all ports
	}

	/**
	 * Leaves device and dmaProxy null until their setters are called.
	 */
	public PdeDevRegisterWalker()
	{
		this.portMask = -1;
	}

	public PdeDeviceProxy getDevice()
	{
		return device;
	}

	public void setDevice(PdeDeviceProxy value)
			throws PdeRegisterAccessException, DeviceProxyException,
			RemoteException
	{
		device = value;
		// initialize runs before resetWalk, so a subclass's reset can rely on whatever initialize
		// prepared for the new proxy; both are skipped if the assignment is all that is wanted.
		initialize();
		resetWalk();
	}

	public PdeDeviceProxy getDMAProxy()
	{
		return dmaProxy;
	}

	public void setDMAProxy(PdeDeviceProxy value)
	{
		dmaProxy = value;
	}

	public long[] getRegisterList()
	{
		return null;
	}

	public ArrayList<PdeDevRegister> getPdeDevRegisterList()
	{
		return null;
	}

	/**
	 * Does nothing in the base class; the list is neither stored nor read here.
	 */
	public void setPdeDevRegisterList(ArrayList<PdeDevRegister> value)
	{
	}

	public abstract boolean moveNext() throws Exception;

	public abstract void resetWalk();

	public abstract void refreshRegisters() throws Exception;

	public PdeDevRegister getCurrent() throws Exception
	{
		return null;
	}

	public long getCurrentIndex()
	{
		return 0;
	}

	public long getCurrentValue() throws PdeRegisterAccessException,
			DeviceProxyException, RemoteException
	{
		return -1;
	}


	public PdeDevPort getCurrentPort()
	{
		return null;
	}

	public PdeDevRegister getCurrentRemote() throws DeviceProxyException,
			RemoteException
	{
		return null;
	}


	/**
	 * Returns regIndex, which this class never changes from its default of 0; subclasses set it as
	 * they walk.
	 */
	public long getCurrentAddress()
	{
		return regIndex;
	}

	public int getPercentDone()
	{
		return 0;
	}
	
	public int getPortMask()
	{
		return portMask;
	}

	public void setPortMask(int portMask)
	{
		this.portMask = portMask;
	}

	public boolean getContinueWalkOnTimeOut ()
	{
		return continueWalkOnTimeOut;
	}

	public void setContinueWalkOnTimeOut (boolean value)
	{
		continueWalkOnTimeOut = value;
	}

	/**
	 * Empty hook called by setDevice before resetWalk.
	 */
	protected void initialize()
	{
	}
}
