package pde.device.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import pde.utilities.PdeLogHandler;

/**
 * Same port-by-port walk as PdeMMappedRegisterWalker, but values are read for all ports at once in
 * refreshRegisters instead of one port per move.
 */
public class PdeMMappedRegisterWalker_Legacy extends PdeDevRegisterWalker{
	
	ArrayList<PdeDevPort> activePorts = null;
	ArrayList<Integer> activePortNums = null;
	
	int currentPortIndex = 0;
	PdeDevPort currentPort;
	long portMemMapHigh = 0, portMemMapBase = 0;
	int portNumber = 0;
	int numRegistersRead = 0;
	int numTotalRegisters = 0;
	protected boolean walkOver;
	protected int percentDone;
	
	@Override
	public boolean moveNext()
	{
		boolean ret = false;
		
		// regIndex starts 4 below the port base, so the first call lands on the base itself.
		this.regIndex += 4;
		
		//is regIndex within current port high index range? Then you are good, return true
		if(this.regIndex < this.portMemMapHigh)
		{
			ret = true;
			numRegistersRead++;
		}else
		{
			//Registers within current port finished. 
			numRegistersRead++;
			//case1: portMask is set, that means we just have to walk through the registers in the current port.
			if(this.portNumber == this.portMask)
			{
				this.walkOver = true;
				this.regIndex = this.portMemMapBase;
			}
			else if(currentPortIndex == activePorts.size()-1)
			{
				//case2: Last register in the last port was read, the walk is over.
				this.walkOver = true;
				// Rewinds to the first sorted port; walkOver makes getCurrent return null until
				// resetWalk runs.
				currentPortIndex = 0;
				PdeDevPort p = activePorts.get(0);
				this.regIndex = p.getPortMemMapBase();
			}
			else
			{
				//ret=true,continue walking through the next port.
				this.currentPortIndex++;
				currentPort = activePorts.get(this.currentPortIndex);
				this.portNumber = currentPort.getNumber();
				this.portMemMapBase = currentPort.getPortMemMapBase();
				this.portMemMapHigh = currentPort.getPortMemMapHigh();
				ret = true;
				this.walkOver = false;
				this.regIndex = currentPort.getPortMemMapBase();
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
			// Unlike the non-legacy walker, port 65 is not left out here.
			if(activePortNums.contains(port.getNumber()))
			{
				activePorts.add(port);
				// Register count from the port's byte span, both ends included: low 0x000, high
				// 0xFFC gives 1024.
				this.numTotalRegisters += ((port.getPortAddressHigh() - port.getPortAddressLow())/4+1);
				
			}
	  		}
		
		
		
		// Ascending port order fixes the walk order and the wrap target activePorts.get(0).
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
		
		ArrayList<Integer> portTimeOutList = new ArrayList<Integer>();
		

		// Stays true for a visible port that the mask skips, so no error is logged for it.
		boolean readSuccess = true;
		
		
		// Goes through every device port, not only the active ones, and collects timeouts so they
		// are reported once after the loop.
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
								String msg = "Read of one or more registers failed. Make sure the device is okay or check logs for info on failed registers.";
								PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Read Error", msg);
							}	
						}							
					}catch (Exception timeOutException) {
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
				String s= String.format("Memory Mapped access to following port(s) %s failed. %n" +
						"The data being displayed are the default values for the failed port(s), it wasn't read from the device." +
							"%nCheck device to determine the cause of the failure.", portList);
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Device Read Terminated", s);			
		}
	}

	@Override
	public void resetWalk() {
		this.numRegistersRead = 0;
		// A mask that names no active port leaves the walk position unchanged.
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
		return (this.walkOver)?null:device.getDevice().getRegister_Legacy(this.regIndex);
	}
	
	
	
	@Override
	public int getPercentDone()
	{
		// Integer percentage; throws ArithmeticException when numTotalRegisters is 0.
		this.percentDone = this.numRegistersRead * 100/this.numTotalRegisters;
		return this.percentDone;
	}

}
