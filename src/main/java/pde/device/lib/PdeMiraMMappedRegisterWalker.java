package pde.device.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import pde.Constants;
import pde.remote.lib.PdeRemDefines;
import pde.utilities.PdeException;
import pde.utilities.PdeLogHandler;

/**
 * Walks the memory-mapped registers of each active port in ascending port order; special devices
 * and the legacy-port path instead step through a flat address range from specialAddresses up to
 * MAX_SPECIAL_ADDR.
 */
public class PdeMiraMMappedRegisterWalker extends PdeDevRegisterWalker{
	List<PdeDevPort> activePorts = null;
	List<Integer> activePortNums = null;
	
	int currentPortIndex = 0;
	PdeDevPort currentPort;
	
	long portMemMapHigh = 0;
	long portMemMapBase = 0;
	int portNumber = 0;
	int numRegistersRead = 0;
	int numTotalRegisters = 0;
	ArrayList<Integer> portTimeOutList = new ArrayList<Integer>();
	
	int specialPortsIndex = -1; // this clock increments as we read and write special addresses from memory mapped register
	long specialAddresses = 0x0; 
	long MAX_SPECIAL_ADDR = 0x2000;
	PdeDevice miraSpecialDevice;
	
	protected boolean walkOver;
	
	boolean isSpecialDevice = false;
	boolean isI2c;

	long[] buf;
	protected int percentDone;

	public PdeMiraMMappedRegisterWalker(){
		super();
		
	}
	
	/**
	 * Constructor 
	 * 
	 * @param isI2c
	 * 		true if device is I2C device
	 */
	public PdeMiraMMappedRegisterWalker(boolean isI2c){
		super();
		this.isI2c = isI2c;
		
		// if i2c device, reset special address registers
		if(isI2c) {
			// For I2C the special range runs from 0x3000 to 0x5000, so getCurrent maps it onto
			// legacy offsets 0x1000..0x1FFF and 0x0000..0x0FFF.
			specialAddresses = 0x3000;
			MAX_SPECIAL_ADDR = 0x5000;
		}
	}
	/**
	 * Sets PdeDevice parameter miraSpecialDevice to provided value
	 * which is of object type PdeDevice created by PdeDeviceManager.
	 * 
	 * @param value
	 * 			object of type PdeDevice created by PdeDeviceManager
	 */
	public void setMiraSpecialDevice(PdeDevice value){
		miraSpecialDevice = value;
	}

	@Override
	public boolean moveNext() throws Exception {
		boolean ret = false;
		regIndex += 4;
		// Every step advances by one 4-byte register; the port-walk branch is taken unless the
		// device is special or, on a device other than 0x8605, port 3 or mask 3 is selected.
		if(!isSpecialDevice && (device.getKey().getPciDeviceId()==0x8605 || ((currentPort.getNumber()!=3) && portMask!=3))){
			if(regIndex < portMemMapHigh){
				ret = true;
				numRegistersRead++;
			}
			else{
				numRegistersRead++;
				//increment port number to get the next port
				if(portNumber == portMask){
					//Case where only Single port has to be read
					walkOver = true;
					// With a single-port mask the walk ends here without advancing to another
					// port.
					regIndex = portMemMapBase; // because we want Current Register to be the first register of last port
				}
				else if(currentPortIndex == activePorts.size()-1){
					//Last port reached
					walkOver = true;
					currentPortIndex = 0;
					regIndex = activePorts.get(0).getPortMemMapBase(); // first register of the first port
				}else{
					currentPortIndex++;
					currentPort = activePorts.get(currentPortIndex);
					portNumber = currentPort.getNumber();
					portMemMapBase = currentPort.getPortMemMapBase();
					portMemMapHigh = currentPort.getPortMemMapHigh();
					
					ret = true;
					walkOver = false;
					regIndex = currentPort.getPortMemMapBase();
					buf=null;
					
					try{
						// Each new port needs a fresh block read because getCurrentValue indexes
						// buf by the offset within the current port.
						buf = device.blockReadPortMmapRegisters(currentPort);
					}
					catch(Exception timeOutException){
						Constants.LOGGER.log(Level.SEVERE,"Block read error",timeOutException);
						// With continueWalkOnTimeOut the failed port stays in the walk and keeps
						// the values from the failed read, and its number is listed in the error
						// message.
						if(!continueWalkOnTimeOut) throw timeOutException;
						portTimeOutList.add(currentPort.getNumber());
					}		
					// portTimeOutList is cleared once the message is shown, so each failed port is
					// reported once.
					if(continueWalkOnTimeOut && portTimeOutList.size()>0){
						reportPortTimeOuts(portTimeOutList);
						portTimeOutList.clear();
					}
				}
			}
		}else{
			//If the device is a special device or the port is the Legacy Port
			if(specialAddresses < MAX_SPECIAL_ADDR){
				ret = true;
				walkOver = false;
				specialPortsIndex++;
				// specialAddresses runs one register ahead, so getCurrent and getCurrentAddress
				// subtract 4; for example 0x2000 addresses 0x1FFC.
				specialAddresses = specialAddresses+4;
				Constants.LOGGER.info("is special device");
			}
			else{
				ret = false;
				walkOver = true;
			}
		}
		return ret;
	}

	@Override
	protected void initialize() {
		activePorts = new ArrayList<PdeDevPort>();
		activePortNums = device.getActivePortNumbers();

		Constants.LOGGER.info("INITIALIZE ---device.getKey().getPlxKey().getDeviceMode() "+device.getKey().getPlxKey().getChipMode());
		if(device.getKey().getPlxKey().getChipMode() == PdeRemDefines.PLX_CHIP_MODE.PLX_CHIP_MODE_LEGACY_ADAPTER) {
			isSpecialDevice = true;
		}
		Constants.LOGGER.info("INITIALIZE ---Is special device "+isSpecialDevice);
		// iterate through ports
		for(PdeDevPort currentPort : device.getPorts()){
			// check if the current port is active
			if(activePortNums.contains(currentPort.getNumber())){
				activePorts.add(currentPort);
				// Counts inclusive dwords: a port spanning 0x000..0xFFC gives 0xFFC/4 + 1 = 1024
				// registers.
				numTotalRegisters += (currentPort.getPortAddressHigh()-currentPort.getPortAddressLow())/4 +1;
			}
		}
		
		// Sort the active ports in ascending order
		Collections.sort(activePorts, new Comparator<PdeDevPort>(){
			public int compare(PdeDevPort o1, PdeDevPort o2){
				return o1.getNumber()-o2.getNumber();
			}
		});
		
		// Throws if no port is active, since activePorts would be empty.
		currentPort = activePorts.get(currentPortIndex);
		portMemMapHigh = currentPort.getPortMemMapHigh();
		portMemMapBase = currentPort.getPortMemMapBase();
		portNumber = currentPort.getNumber();
		// Starts one register before the base because moveNext adds 4 before the first read.
		regIndex = currentPort.getPortMemMapBase() - 4;
	}

	@Override
	public void refreshRegisters() throws Exception {
		// A local list, unlike the field that moveNext uses, so the message below names only the
		// current port.
		ArrayList<Integer> portTimeOutList = new ArrayList<Integer>();
		
		specialPortsIndex = -1; // reset because we want to read every time we do refreshRegisters from first
		specialAddresses = 0x00;
		
		if(isSpecialDevice || 
				((device.getKey().getPciDeviceId()!=0x8605) && (currentPort.getNumber()==0x3 || portMask == 0x3)) ){
			if(isI2c) {
				specialAddresses = 0x3000;
				MAX_SPECIAL_ADDR = 0x5000;
			}
			else {
				specialAddresses = 0x00;
				MAX_SPECIAL_ADDR = 0x2000; // reset to only what the reg base can grab from
			}
		}
		
		// Inactive ports are not read and buf keeps its previous contents.
		if(!activePortNums.contains(currentPort.getNumber())) return;
		try{
			if(!currentPort.isHidden()){
				if(portMask == -1){
					buf = device.blockReadPortMmapRegisters(currentPort);
				}else{
					if(currentPort.getNumber() == portMask){
						buf = device.blockReadPortMmapRegisters(currentPort);
					}
				}
			}
		}
		catch(PdeException invalidAccessException){
			String msg = "Read of one or more registers failed. Make sure the device is okay or check logs for info on failed registers.";
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Read Error", msg);
		}
		catch(Exception timeOutException){
			if(!continueWalkOnTimeOut) throw timeOutException;
			portTimeOutList.add(currentPort.getNumber());
		}
		if(continueWalkOnTimeOut && portTimeOutList.size()>0){
			reportPortTimeOuts(portTimeOutList);
		}
	}

	/**
	 * Tells the user which ports' memory-mapped reads failed and that their rows show defaults.
	 */
	private void reportPortTimeOuts(ArrayList<Integer> portTimeOutList) {
		String portList = "[ ";
		for(int i : portTimeOutList){
			portList += Integer.toString(i)+" ";
		}
		portList += "]";
		String s = String.format("Memory Mapped access to following port(s) %s failed. %n"
					 +"The data being displayed are the default values for the failed port(s), it wasn't read from the device."
					 +"Check device to determine the cause of the failure.",portList);
		PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Device Read Terminated", s);
	}

	@Override
	public void resetWalk() {
		numRegistersRead =0;
		if(portMask!=-1){
			int i=0;
			boolean found = false;
			for(i=0;i<activePorts.size();i++){
				// If no active port matches the mask, the walker keeps its previous position.
				if(activePorts.get(i).getNumber() == portMask){
					found = true;
						break;
				}
			}
			if(found){
				currentPort = activePorts.get(i);
				regIndex = currentPort.getPortMemMapBase() - 4;
				portNumber = currentPort.getNumber();
				portMemMapHigh = currentPort.getPortMemMapHigh();
				portMemMapBase = currentPort.getPortMemMapBase();
			}
			
			
		}else{
			
			if(activePorts!=null){		
				currentPort = activePorts.get(0);
				regIndex = currentPort.getPortMemMapBase() - 4;
				portNumber = currentPort.getNumber();
				portMemMapHigh = currentPort.getPortMemMapHigh();
				portMemMapBase = currentPort.getPortMemMapBase();
				currentPortIndex = 0; // reset so that the walk starts again from the first port
			}
		}
		percentDone = 0;
		walkOver=false;
	}

	@Override
	public PdeDevRegister getCurrent() {
		if(walkOver) return null;
		if(isSpecialDevice || 
				((device.getKey().getPciDeviceId()!=0x8605) && (currentPort.getNumber()==0x3 || portMask == 0x3)) ){
			long offset = 0;
			if(isI2c) {
				if((specialAddresses - 4) / (0x1000) == 3) {
					// The first I2C page, 0x3000..0x3FFF, maps to legacy offsets 0x1000..0x1FFF;
					// for example 0x3008 gives offset 0x1004.
					offset = ((specialAddresses - 4)%0x1000) + 0x1000;
				}
				else if((specialAddresses - 4) / (0x1000) == 4) {
					// The second page, 0x4000..0x4FFF, maps to legacy offsets 0x000..0xFFF.
					offset = ((specialAddresses - 4)%0x1000);
				}
			}
			else {
				offset = specialAddresses - 4;
			}
			return  miraSpecialDevice.getRegister_Legacy(offset);
		}
		return device.getDevice().getRegister(regIndex);
	}

	@Override
	public long getCurrentValue() {
		try{
			// 0xffffffff is an int literal equal to -1, so the returned long is -1 rather than
			// 0xFFFFFFFF.
			if(walkOver) return 0xffffffff;
			if(isSpecialDevice || 
					((device.getKey().getPciDeviceId()!=0x8605) && (portMask == 0x3 || currentPort.getNumber()==0x3))){
				return buf[specialPortsIndex];
			}
			else{
				// A port's registers are assumed to fit in one 4 KB window; for example regIndex
				// 0x2010 gives index 4.
				return buf[(int)((regIndex % (0x1000)) / 4)];
			}
		}
		catch(Exception e){		
			// Any failure, including an out-of-range index or a null buf, reads as 0.
			return 0;
		}
	}

	@Override
	public long getCurrentIndex() {
		try{
			if(walkOver) return 0;
			if(isSpecialDevice || 
					((device.getKey().getPciDeviceId()!=0x8605) && (portMask == 0x3 || currentPort.getNumber()==0x3)))
				return specialPortsIndex;
			else
				return ((int)regIndex % (0x1000)) / 4;
		}catch(Exception ex){
			Constants.LOGGER.severe(ex.getMessage());
			return 0;
		}
	}

	@Override
	public PdeDevPort getCurrentPort() {
		return currentPort;
	}

	@Override
	public long getCurrentAddress() {
		if(isSpecialDevice || 
				((device.getKey().getPciDeviceId()!=0x8605) && (currentPort.getNumber()==0x3 || portMask == 0x3)) ){
			return specialAddresses-4;
		}
		return regIndex;
	}

	@Override
	public int getPercentDone() {
		// Throws ArithmeticException when numTotalRegisters is 0, and can exceed 100 because
		// numRegistersRead also counts end-of-port steps.
		percentDone = numRegistersRead * 100/numTotalRegisters;
		return percentDone;
	}

}
