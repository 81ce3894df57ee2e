/*
 * Walks a device's EEPROM register list one entry at a time, optionally keeping only the registers
 * that match the port mask. Callers reset the walk, then call moveNext before each getCurrent.
 * Once moveNext returns false the walk is over, and getCurrent returns null. The device field must
 * be set before setPdeDevRegisterList or refreshRegisters is called, because both hand the list to
 * the device and restart the walk.
 */
package pde.device.lib;

import java.util.ArrayList;

public class PdeEepromRegisterListWalker extends PdeDevRegisterWalker {
	
	private ArrayList<PdeDevRegister> registerList = new ArrayList<PdeDevRegister> ();
	private int index;
	private boolean walkOver;
	private int lastIndex;
	protected int percentDone;

	public PdeEepromRegisterListWalker(){
		device = null;
		resetWalk();
	}

	@Override
	public ArrayList<PdeDevRegister> getPdeDevRegisterList(){
		return registerList;
	}

	@Override
	public void setPdeDevRegisterList(ArrayList<PdeDevRegister> value){
	    device.getDevice().setEeppromPdeDevRegisterList(value);
		registerList = value;		
		resetWalk();
	}
	@Override
	public void refreshRegisters() throws Exception {
	    device.syncDeviceFromEeprom();
	    setPdeDevRegisterList(device.getDevice().getEeppromPdeDevRegisterList());
	}
	/*
	 * Advances to the next register, skipping registers that do not belong to the port mask.
	 */
	@Override
	public boolean moveNext(){		
		boolean ret = false;
		index++;	    		
		if (index < lastIndex){				
			// A mask of 0xFFFFFFFF means no filter. Otherwise a register matches on its own port,
			// or when it sits on the NT port and the mask is the NT virtual port.
			if (getPortMask() != 0xFFFFFFFF){
				int pMask = getPortMask();					
				while(true){
					PdeDevRegister r = registerList.get(index);
					if (r.getPort()==pMask || (r.getPort()==device.getNTPort() && pMask == device.getDevice().getNTVirtualPort()))
					{						
						ret = true;
						break;
					}
					else{
						index++;
						if (index < lastIndex){
							continue;
						}
						else{
							ret = false;
							walkOver = true;
							// Running off the end marks the walk over. index returns to 0, but
							// getCurrent returns null until resetWalk is called.
							index = 0;
							break;
						}
					}
				}					
			}
			else
				ret = true;				
		}
		else{
			walkOver = true;
			index=0;
		}	    		

		return ret;
	}

	@Override
	public void resetWalk(){
		index = -1;
		lastIndex = (registerList != null)?registerList.size():0;
		percentDone = 0;
		walkOver = false;
	}

	@Override
	public PdeDevRegister getCurrent(){
		PdeDevRegister reg = null;

		if (walkOver == false){
			reg = registerList.get(index);
			// For families ordered before Cygnus, a register on the NT port is swapped for the
			// register at virtual port * 4096 + port address, so port 8 and address 0x100 give
			// 0x8100. The EEPROM address and the value are copied onto the swapped register.
			if (device.getKey().getDeviceFamily().ordinal() < PdeDevice.PdeDeviceFamily.CygnusDeviceFamily.ordinal()){
				if (reg.getPort()==device.getNTPort()){
					PdeDevRegister regNew = device.getDevice().getRegister(device.getDevice().getNTVirtualPort() * 4096 +
							reg.getPortAddress());
					regNew.setEepromAddress(reg.getEepromAddress());
					regNew.setValue(reg.getValue());
					reg = regNew;
				}
			}
		}
		return reg;
	}    	

	@Override
	public int getPercentDone(){	   		
		// With index 49 of 200 registers, the result is 50*100/200 = 25.
		percentDone = ((index+1)*100/(registerList.size()));
		return percentDone;
	}

}
