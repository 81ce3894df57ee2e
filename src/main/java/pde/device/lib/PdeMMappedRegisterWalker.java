package pde.device.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.logging.Level;

import javax.swing.JOptionPane;

import pde.Constants;
import pde.utilities.PdeCommons;
import pde.utilities.PdeException;

/**
 * Walks the memory-mapped registers of the active ports in ascending port number, 4 bytes at a
 * time, and reads each port's block into buf when the walk enters that port.
 */
public class PdeMMappedRegisterWalker extends PdeDevRegisterWalker{
	
	ArrayList<PdeDevPort> activePorts = null;
	ArrayList<Integer> activePortNums = null;
	
	int currentPortIndex = 0;
	PdeDevPort currentPort;
	long portMemMapHigh = 0, portMemMapBase = 0;
	int portNumber = 0;
	int numRegistersRead = 0;
	int numTotalRegisters = 0;
	
	ArrayList<Integer> portTimeOutList = new ArrayList<Integer>();
	protected boolean walkOver;
	long[] buf;
	protected int percentDone;

	
	@Override
	public boolean moveNext() throws Exception
	{
		
		
		boolean ret = false;
		
		// regIndex starts 4 below the port base, so the first call lands on the base itself.
		regIndex += 4;
		
		//is regIndex within current port high index range? Then you are good, return true
		if(regIndex < portMemMapHigh)
		{
			ret = true;
			// Counted on both branches so getPercentDone reaches the full count once every
			// register has been visited.
			numRegistersRead++;
		}else
		{
			//Registers within current port finished. 
			numRegistersRead++;
			//case1: portMask is set, that means we just have to walk through the registers in the current port.
			if(this.portNumber == this.portMask)
			{
				this.walkOver = true;
				this.regIndex = portMemMapBase;
			}
			else if(currentPortIndex == activePorts.size()-1)
			{
				//case2: Last register in the last port was read, the walk is over.
				this.walkOver = true;
				// Rewinds to the first sorted port so a later walk starts at the beginning;
				// walkOver makes getCurrent return null from here on.
				currentPortIndex = 0;
				PdeDevPort p = activePorts.get(0);
				this.regIndex = p.getPortMemMapBase();
			}
			else
			{
				//ret=true,continue walking through the next port.
				this.currentPortIndex++;
				currentPort = activePorts.get(this.currentPortIndex);
				portNumber = currentPort.getNumber();
				portMemMapBase = currentPort.getPortMemMapBase();
				portMemMapHigh = currentPort.getPortMemMapHigh();
				ret = true;
				this.walkOver = false;
				this.regIndex = currentPort.getPortMemMapBase();


				// Cleared first so a failed read leaves buf null instead of holding the previous
				// port's values; getCurrentValue then returns 0.
				buf = null;

				try {
					buf = device.blockReadPortMmapRegisters(currentPort);
				}catch (Exception timeOutException) {
					// if continueWalkOnTimeOut -> flag is set, then there is no big deal
					// if not, rethrow the exception and the caller has to deal with it.
					Constants.LOGGER.log(Level.WARNING, "Timeout Exception", timeOutException);
						// Without continueWalkOnTimeOut the read failure goes to the caller and
						// the walk stops on this port.
						if (!continueWalkOnTimeOut)
							throw timeOutException;
						else {
							portTimeOutList.add(currentPort.getNumber());
						}
				}
				// portTimeOutList is a field and is cleared once the dialog is shown, so each
				// failed port is reported once.
				if (continueWalkOnTimeOut && portTimeOutList.size()>0) {
						String portList = "[ ";
						for (int i : portTimeOutList) {
							portList += Integer.toString(i) + " ";
						}
						portList += "]";
						String s= String.format("Memory Mapped access to following port(s) %s failed. %n" +
								"The data being displayed are the default values for the failed port(s), it wasn't read from the device." +
									"Check device to determine the cause of the failure.", portList);
						Constants.LOGGER.severe(s);
						JOptionPane.showMessageDialog(null, s, "Device Read Terminated", JOptionPane.ERROR_MESSAGE);
						portTimeOutList.clear();


					
				}

				
			}
		}
		return ret;
	}

	@Override
	protected void initialize() {
		
		activePorts = new ArrayList<PdeDevPort>();
		activePortNums = device.getActivePortNumbers();
		
		for(PdeDevPort port:device.getPorts())
	  		{
				// Port 65 is left out unless this device key's PCI function is the DMA function;
				// refreshRegisters applies the same rule.
				if(device.getKey().getPciFunction() != PdeCommons.PLX_FUNCTIONS.DMA.ordinal() && port.getNumber() == 65)
					continue;
				
				else if(activePortNums.contains(port.getNumber()))
				{
					activePorts.add(port);
					// Register count from the port's byte span, both ends included: low 0x000,
					// high 0xFFC gives 0xFFC/4+1 = 1024.
					this.numTotalRegisters += ((port.getPortAddressHigh() - port.getPortAddressLow())/4+1);
				}
	  		}
		
		
		
		// Sorted by port number so the walk and its wrap back to index 0 follow ascending port
		// order regardless of the order getPorts returns.
		Collections.sort(activePorts, new Comparator<PdeDevPort>() {

			@Override
			public int compare(PdeDevPort o1, PdeDevPort o2) {
				return o1.getNumber() - o2.getNumber();
			}
		});
		
		// Throws if no port is active, because activePorts is then empty.
		currentPort = activePorts.get(currentPortIndex);
		this.portMemMapHigh = currentPort.getPortMemMapHigh();
		this.portMemMapBase = currentPort.getPortMemMapBase();
		this.portNumber = currentPort.getNumber();
		this.regIndex = currentPort.getPortMemMapBase()-4;
	}

	@Override
	public void refreshRegisters() throws Exception{
		
		// A local list, unlike the field that moveNext uses, so this dialog lists only the current
		// port.
		ArrayList<Integer> portTimeOutList = new ArrayList<Integer>();
		//first check whether currentPort is among the activePortnums, if not, we skip and return
		if(!activePortNums.contains(currentPort.getNumber()) || 
				(currentPort.getNumber() == 65 && device.getKey().getPciFunction() != PdeCommons.PLX_FUNCTIONS.DMA.ordinal()))
			return;
		
		//no port mask: read all registers in currentPort
		try {
			if(!currentPort.isHidden())
			{
				if (this.portMask == -1) 
				{
					buf = null;
					// Port 65 is read through dmaProxy instead of the device.
					if(currentPort.getNumber() == 65)
						buf = dmaProxy.blockReadPortMmapRegisters(currentPort);
					else
						buf = device.blockReadPortMmapRegisters(currentPort);
				} 
				// port mask set: read only when currentPort is the masked port
				else if (currentPort.getNumber() == this.portMask) 
				{
					if(currentPort.getNumber() == 65)
						buf = dmaProxy.blockReadPortMmapRegisters(currentPort);
					else				
						buf = device.blockReadPortMmapRegisters(currentPort);
				}

			}
		} catch (PdeException invalidAccessException) {
			String msg = "Read of one or more registers failed. " +
					"Make sure the device is okay or check logs for info on failed registers.";
			Constants.LOGGER.severe(msg);
			JOptionPane.showMessageDialog(null, msg, "Read Error", JOptionPane.ERROR_MESSAGE);


		}catch (Exception timeOutException) {
			// if continueWalkOnTimeOut -> flag is set, then there is no big deal
			// if not, rethrow the exception and the caller has to deal with it.
				if (!continueWalkOnTimeOut)
					throw timeOutException;
				else {
					portTimeOutList.add(currentPort.getNumber());
				}
		}
		if (continueWalkOnTimeOut && portTimeOutList.size()>0) {
				String portList = "[ ";
				for (int i : portTimeOutList) {
					portList += Integer.toString(i) + " ";
				}
				portList += "]";
				String s= String.format("Memory Mapped access to following port(s) %s failed. %n" +
						"The data being displayed are the default values for the failed port(s), it wasn't read from the device." +
							"%nCheck device to determine the cause of the failure.", portList);
				Constants.LOGGER.severe(s);
				JOptionPane.showMessageDialog(null, s, "Device Read Terminated", JOptionPane.ERROR_MESSAGE);


			
		}
		
	}

	@Override
	public void resetWalk() {
		this.numRegistersRead = 0;
		// With a mask set, a mask that names no active port leaves the walk position unchanged.
		if(this.portMask != -1)
		{
			boolean found = false;
			int i;
			for(i=0;i<activePorts.size();i++)
			{
				if(activePorts.get(i).getNumber() == this.portMask)
				{
					found = true;
					break;
				}
			}
			if(found)
			{
				this.currentPort = activePorts.get(i);
				// Starts 4 below the base because moveNext adds 4 before it checks the position.
				this.regIndex = this.currentPort.getPortMemMapBase()-4;
				this.portNumber = (currentPort.getNumber());
				this.portMemMapHigh = (currentPort.getPortMemMapHigh());
				this.portMemMapBase = (currentPort.getPortMemMapBase());
			}
		}else
		{
			//portMask is not set, reset the whole walk pointer to the first register of the first port
			//pointed to by the activePorts
			if(activePorts!=null)
			{	
				this.currentPort = activePorts.get(0);
				this.regIndex = currentPort.getPortMemMapBase()-4;
				this.portNumber = (currentPort.getNumber());
				this.portMemMapHigh = (currentPort.getPortMemMapHigh());
				this.portMemMapBase = (currentPort.getPortMemMapBase());
				this.currentPortIndex = 0;
			}
		}
		this.percentDone = 0;
		this.walkOver = false;
	}

	@Override
	public PdeDevRegister getCurrent() {
		ArrayList<Integer> portNumberList = device.getActivePortNumbersPci();
		// The register is looked up with the first PCI active port number, not portNumber, and
		// that local hides the field.
		int portNumber = portNumberList.get(0);

		return (this.walkOver)?null:device.getDevice().getRegister(this.regIndex, portNumber);
	}
	@Override
	public long getCurrentValue(){
		try{
			if(this.walkOver)
				return -1;
			else
				return this.buf[(int)((this.regIndex%4096)/4)];
		}
		catch(Exception e){
			return 0;
		}
	}
	
	@Override
	public long getCurrentIndex(){
		try{
			if(this.walkOver)
				return 0;
			else
				return (this.regIndex%4096)/4;
		}
		catch(Exception ex){
			Constants.LOGGER.severe(ex.getMessage());
			return 0;
		}
	}
		
	
	@Override
	public PdeDevPort getCurrentPort(){
		return this.currentPort;
	}
	
	@Override
	public int getPercentDone()
	{
		// Integer percentage: 512 of 2048 registers read gives 25. Throws ArithmeticException when
		// no registers were counted.
		this.percentDone = this.numRegistersRead * 100/this.numTotalRegisters;
		return this.percentDone;
	}
}
