package pde.device.lib;

import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.logging.Level;

import pde.Constants;
import pde.remote.lib.PdeRemDefines;
import pde.remote.lib.PdeRemLib;
import pde.utilities.PdeIllegalDeviceStructureException;
import pde.utilities.PdeUnknownDeviceException;

public class PdeMiraRemDevice extends PdeAltairRemDevice {

	public PdeMiraRemDevice(int handle, PdeDeviceKey key, PdeRemLib rServer) 	throws UnknownHostException, RemoteException {
		super(handle, key, rServer); 
	}

	@Override
	public PdeDeviceProxy cloneProxy() {
		PdeDeviceProxy clone_Proxy ;
		try {
			// The clone is made as this type, so it keeps this class's port-list
			// overrides.
			clone_Proxy = new PdeMiraRemDevice(devHandle, deviceKey, remoteServer);
		} catch (UnknownHostException e) {
			Constants.LOGGER.log(Level.SEVERE,"Unknown Host",e);
			throw new UnsupportedOperationException("Unexpected error occured. This case is yet not supported.",e);
		} catch (RemoteException e) {
			Constants.LOGGER.log(Level.SEVERE,"Remote Error",e);
			throw new UnsupportedOperationException("Unexpected error occured. This case is yet not supported.",e);
		}
		cloneList.add(clone_Proxy);
		return clone_Proxy;
	}

	@Override
	public ArrayList<Integer> getActivePortNumbers() {
		ArrayList<Integer>activePortNumberList = new ArrayList<Integer>();
		boolean isEndPoint=false;
		// Every known port is reported, and the device also counts as a legacy endpoint when one
		// port shares its bus, slot and function.
		for (PdePortInfo portInfo : portInfoMap.values()) {
			activePortNumberList.add(portInfo.getPortNumber());

			if(	getKey().getPciBus()==portInfo.getBus()&&
				getKey().getPciFunction()==portInfo.getFunction()&&
				getKey().getPciSlot()==portInfo.getSlot()&&
				portInfo.getPortType()==PdeRemDefines.PORT_TYPE.PLX_LEGACY_ENDPOINT){
				isEndPoint=true;

			}

		}
		// Device 0x3380 always reports port 2 unless it is itself a legacy endpoint; the contains
		// check prevents a duplicate entry.
		if (getKey().getPciDeviceId()==0x3380 && (!isEndPoint)){
			if (!activePortNumberList.contains(2)){
				activePortNumberList.add(0x02);
			}
		}
		return activePortNumberList;
	}

	@Override
	public ArrayList<String> getActivePortNames() {
		ArrayList<String>activePortNameList = new ArrayList<String>();
		boolean isEndPoint=false;
		for (PdePortInfo portInfo : portInfoMap.values()) {
			activePortNameList.add("Port: "+portInfo.portNumber);

			if(	getKey().getPciBus()==portInfo.getBus()&&
				getKey().getPciFunction()==portInfo.getFunction()&&
				getKey().getPciSlot()==portInfo.getSlot()&&
				portInfo.getPortType()==PdeRemDefines.PORT_TYPE.PLX_LEGACY_ENDPOINT){
				isEndPoint=true;

			}

		}
		// Must follow the same rule as getActivePortNumbers so that the port names match the port
		// numbers.
		if (getKey().getPciDeviceId()==0x3380 && (!isEndPoint)){
			if (!activePortNameList.contains("Port: 2")){
				activePortNameList.add("Port: 2");
			}
		}
		return activePortNameList;
	}

	/**
	 * @see pde.device.lib.PdeAltairRemDevice
	 */
	@Override
	protected int[] buildEepromImage(int csrByteCnt, int shmByteCnt, long byteSize) throws PdeUnknownDeviceException, PdeIllegalDeviceStructureException
	{
		boolean firstShm = true;
		int memIndex = 0;
		// Rounds the image size up to a whole dword; for example 13 bytes becomes 16.
		if ((byteSize % 0x4) != 0) byteSize = ((byteSize / 0x4) + 1) * 0x4;
		int memImage[] = new int[(int)byteSize];
		//copy the header to the Image array
		for(int i=0; i<device.getEepromHeader().length; i++){
			// Each entry of memImage holds one byte value (0..255) in int form.
			memImage[i] = (device.getEepromHeader()[i] & 0xFF);
			memIndex++;
		}
		//write the byte count
		memImage[memIndex++] = ((csrByteCnt >> 0) & 0xFF);
		memImage[memIndex++] = ((csrByteCnt >> 8) & 0xFF);
		//write the eeprom data
		for(PdeDevRegister reg : device.getEeppromPdeDevRegisterList())
		{
			boolean isSpecialReg=false;
			if (reg.getDevType()==PdeDevObject.PdeDevObjectType.MiraSpecialRegister) isSpecialReg=true;

			// Registers below the shared-memory base are written as address plus value;
			// shared-memory ones are written as value only. The list is assumed to hold all CSR
			// registers before any shared-memory ones.
			if(reg.getAbsoluteAddress()<device.getSharedMemoryBase())
			{
				//get the PdeEEPROMAddress for the PCI address
				long dwordAddr = PdeDeviceUtil.GetEepromAddressForCsrAddr(deviceKey, reg.getAbsoluteAddress(), isSpecialReg, false);
				memImage[memIndex++] = (int) ((dwordAddr >> 0) & 0xFF);       //lower 8 Bits of the index
				memImage[memIndex++] = (int) ((dwordAddr >> 8) & 0xFF);       //upper 8 Bits of the index
			}
			else if(firstShm)  // if out of CSR/PLX-Registers and first write of ShmRegisters write size of SHM
			{
				//write the shm byte count
				memImage[memIndex++] = ((shmByteCnt >> 0) & 0xFF);
				memImage[memIndex++] = ((shmByteCnt >> 8) & 0xFF);
				firstShm = false;
			}

			//write value into memImage array
			long value = reg.getValue();
			memImage[memIndex++] = (int) ((value >> 0)  & 0xFF);       //lower 8 Bits of the value
			memImage[memIndex++] = (int) ((value >> 8)  & 0xFF);       //2nd lower 8 Bits of the value
			memImage[memIndex++] = (int) ((value >> 16) & 0xFF);       //3rd lower 8 Bits of the value
			memImage[memIndex++] = (int) ((value >> 24) & 0xFF);       //upper 8 Bits of the value
		}
		return memImage;
	}
}
