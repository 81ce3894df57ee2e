package pde.device.lib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import pde.Constants;
import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;

/**
 * Walks the memory mapped registers of a Mira device port by port,
 * or its special registers when the port mask is 0xFF.
 */
public class PdeMiraMMapRegisterWalkerUnFiltered extends PdeDevRegisterWalker
{	
	
	int currentPortIndex = 0;
	PdeDevPort currentPort;
	int numRegistersRead = 0;
	int numTotalRegisters = 0;
	private boolean walkOver;
	int specialPortsIndex=0;
	long specialAddresses = 0;
	/**
	 * The special-register walk covers 8192 bytes in 4-byte steps, that is 2048 registers.
	 */
	long MAX_SPECIAL_ADDR = 8192;
	List <PdeDevPort> ports;
	Iterator <PdeDevPort> portItr;
	PdeDevice miraSpecialDevice;
	protected int percentDone;
	public void setMiraSpecialDevice(PdeDevice value){
		miraSpecialDevice=value;
	}
	@Override
	public boolean moveNext()
	{
		boolean ret = false;
		
		this.regIndex+=4;
		// Mask 0xFF walks the special registers; these moves do not count toward numRegistersRead.
		if(portMask== 0xFF){
			if(specialAddresses<MAX_SPECIAL_ADDR){
				ret=true;
				walkOver=false;
				// specialAddresses runs one step ahead of the current register, so readers
				// subtract 4.
				specialPortsIndex++;
				specialAddresses+=4;
			}
			else{
				ret=false;
				walkOver=true;
			}
		}
		else{
			if(regIndex<currentPort.getPortMemMapHigh())
			{
				ret = true;
				numRegistersRead++;	
			}else
			{
				//Registers within current port finished. 
				numRegistersRead++;
				//case1: portMask is set, that means we just have to walk through the registers in the current port.
				if(currentPort.getNumber() == portMask)
				{
				
					walkOver = true;
					regIndex = currentPort.getPortMemMapBase();
				}
				else if(currentPortIndex == device.getPorts().size()-1)
				{
					//case2: Last register in the last port was read, the walk is over.
					walkOver = true;
					currentPortIndex = 0;
					// A fresh iterator is needed because the old one is used up at the last port.
					portItr=device.getPorts().iterator();
					PdeDevPort p = portItr.next();
					regIndex= p.getPortMemMapBase();
				}
				else
				{
					//ret=true,continue walking through the next port.
					ret = true;
					walkOver = false;
					currentPortIndex++;
					currentPort = portItr.next();
					regIndex = currentPort.getPortMemMapBase();
				}

			}
		}

		return ret;
	}

	
	@Override
	protected void initialize()
	{
		for(PdeDevPort port:device.getPorts())
	  		{
				// Same inclusive count: span 0xFFC gives 1024 registers.
				this.numTotalRegisters += (int)(port.getPortAddressHigh() - port.getPortAddressLow())/4+1;
			}
	}

	@Override
	public void refreshRegisters() throws Exception  {
		
		
		ArrayList<Integer> portTimeOutList = new ArrayList<Integer>();
		boolean readSuccess = true;

		// Every port is read in one pass and timeouts are collected, so one message covers all
		// failed ports.
		for(PdeDevPort port:device.getPorts()){
			
			try {
				if(!port.isHidden())
				{
					//no port mask: read the registers of every port
					if(this.portMask == -1){
						readSuccess = device.blockReadPortMmapRegisters_legacy(port, true);
					}
					//port mask set: read only the masked port
					else if(port.getNumber() == this.portMask) {
						readSuccess = device.blockReadPortMmapRegisters_legacy(port, true);
					}
					
					if(!readSuccess)
					{
						Constants.LOGGER.log(Level.SEVERE, "Read Error",
								"Read of one or more registers failed. Make sure the device is okay or check logs for info on failed registers.");
					}
				}
			}
			catch (Exception timeOutException) {
				// if continueWalkOnTimeOut -> flag is set, then there is no big deal
				// if not, rethrow the exception and the caller has to deal with it.
					if (!continueWalkOnTimeOut)
						throw timeOutException;
					else {
						portTimeOutList.add(port.getNumber());
					}
			}
		}
		
		if (continueWalkOnTimeOut && portTimeOutList.size()>0) {
			//displaying only once!
				String portList = "[ ";
				for (int i : portTimeOutList) {
					portList += Integer.toString(i) + " ";
				}
				portList += "]";
				String s= String.format("Memory Mapped access to following port(s) %s failed. " + PdeCommons.NEWLINE +
						"The data being displayed are the default values for the failed port(s), it wasn't read from the device." +
							PdeCommons.NEWLINE + "Check device to determine the cause of the failure.", portList);
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Device Read Terminated", s);			
		}
	}
	
	/*
	 * Resets the walk by rewinding the memory mapped registers
	 * to their 1st memory mapped register
	 */
	@Override
	public void resetWalk() 
	{
		
		this.numRegistersRead = 0;
		// Throws NoSuchElementException when the device has no ports.
		this.portItr=device.getPorts().iterator();
		PdeDevPort p = this.portItr.next();
		//no port mask: walk all ports from the first one
		if(this.portMask == -1)
		{
			
			this.regIndex = p.getPortMemMapBase()-4;
			this.currentPort = p;
			this.specialPortsIndex = 0;
			this.specialAddresses=0;
			this.currentPortIndex = 0;
			
		}
		//walk only the masked port
		else if(this.portMask != 0xFF)
		{
			boolean found = false;
			for(PdeDevPort port:device.getPorts())
			{	
				if(port.getNumber()==this.portMask)
				{
					this.currentPort = port;
					found = true;
					break;
				}
					
			}

			// If no port matches the mask, currentPort and regIndex keep their earlier values.
			if(found)
				this.regIndex = this.currentPort.getPortMemMapBase()-4;
		}
		//port mask 0xFF: walk the special registers
		else if(this.portMask==0xFF)
		{
			
			this.specialPortsIndex = 0;
			this.specialAddresses=0;
		}
		this.percentDone = 0;
		this.walkOver = false;
	}
	
	/**
	 * Retrieves the current location register
	 */
	
	@Override
	public PdeDevRegister getCurrent()
	{
		if(this.walkOver)
			return null;
		else if(portMask==0xFF)
		{
			
			// Subtracts 4 because specialAddresses was already moved past the current register;
			// the first move gives address 0.
			return this.miraSpecialDevice.getRegister_Legacy(this.specialAddresses-4);
		}
		else 
			return device.getDevice().getRegister(regIndex);
	}
	@Override
	public int getPercentDone()
	{
		this.percentDone = this.numRegistersRead * 100/this.numTotalRegisters;
		return this.percentDone;
	}
	
	@Override
	public long getCurrentAddress()
	{
		if(portMask==0xFF)
		{
			return this.specialAddresses-4;
		}
		else
			return this.regIndex;
	}	
}
