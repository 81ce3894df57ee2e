/*
 * Walks a device's registers in memory-map index order, over all registers or over one port's
 * range chosen by portMask. resetWalk sets the index one below the first register and fixes the
 * inclusive last index. moveNext advances that index, and getCurrent looks the register up by it.
 * refreshRegisters reads the memory-mapped registers of the visible ports from the device.
 * Depending on continueWalkOnTimeOut, it either stops at the first port whose read throws or goes
 * on and reports all such ports at the end.
 */
package pde.device.lib;

import java.util.ArrayList;
import java.util.Iterator;

import pde.utilities.PdeLogHandler;

public class PdeMMapRegisterWalkerUnFiltered extends PdeDevRegisterWalker {
    
    /**
     * Current register index; one below the first index right after resetWalk.
     */
    private int index;
    private int baseIndex;
    private int lastIndex;   
    /**
     * Set when moveNext passes lastIndex; getCurrent then returns null until resetWalk.
     */
    private boolean walkOver;
    protected int percentDone;
    
    public PdeMMapRegisterWalkerUnFiltered(PdeDeviceProxy devProxy) {
        super (devProxy);
        this.index = 0;
        this.lastIndex = 0;
    }

    public PdeMMapRegisterWalkerUnFiltered() {
        
    }

    @Override
    public boolean moveNext() {
        boolean ret = false;

        index++;

        if (index <= lastIndex) {
            ret = true;
        } else {
            walkOver = true;
            index = 0;
        }

        return ret;
    }

    @Override
    public void refreshRegisters() throws Exception {
        
        ArrayList<Integer> portTimeOutList = new ArrayList<>();
        boolean readSuccess = true;
        for(PdeDevPort port : device.getPorts()) {
            try{
                // Hidden ports are never read; with portMask set, only the port of that number is
                // read.
                if (!port.isHidden()) {
                    if (portMask == -1) {
                        readSuccess = device.blockReadPortMmapRegisters_legacy(port,true);
                    } else {
                        if(port.getNumber() == portMask) {
                            readSuccess = device.blockReadPortMmapRegisters_legacy(port,true);
                        }             
                    }
                    // A false result only logs an error; the loop continues with the next port.
                    if(!readSuccess){
                    String msg = "Read of one or more registers failed. Make sure the device is okay or check logs for info on failed registers.";
                    PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Read Error", msg);
                }
                }
            }catch(Exception timeOutException){
                    if(continueWalkOnTimeOut){
                        portTimeOutList.add(port.getNumber());
                    }
                    else {
                        throw timeOutException;
                    }
            }
        }
        // One combined message lists every failed port, for example "[ 2 5 ]" for ports 2 and 5,
        // and notes that their registers show default values.
        if(continueWalkOnTimeOut && portTimeOutList.size()>0){
            String portList = "[ ";
            for (int i : portTimeOutList){
                portList += Integer.toString(i)+" ";
            }
            portList += "]";
            String s = String.format("Memory Mapped access to following port(s) %s failed. %nThe data being displayed are the default values for the failed port(s), it wasn't read from the device.%nCheck device to determine the cause of the failure.",portList);
            PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Device Read Terminated", s);
        }
    }
	

    @Override
    public void resetWalk() {

        if (portMask != -1) {
            Iterator<PdeDevPort> portItr = device.getPorts().iterator();
            PdeDevPort p = null;
            while (portItr.hasNext()) {
                p = portItr.next();
                if (p.getNumber() == portMask) {
                    break;
                }
            }
            PdeDevRegister reg = device.getDevice().getRegister(p.getPortMemMapBase());
            // The range runs from the register at the port's base address to the one at base plus
            // the port's high address; the register at that end address is used directly, so it
            // must exist.
            index = (int) reg.getIndex() - 1;
            reg = device.getDevice().getRegister(p.getPortMemMapBase() + p.getPortAddressHigh());
            lastIndex = (int) reg.getIndex();
        } else {
            index = -1;
            // Whole walk: indexes 0 through the register count minus 1.
            lastIndex = device.getNumRegisters() - 1;
        }

        percentDone = 0;
        baseIndex = index;
        walkOver = false;

    }

    @Override
    public PdeDevRegister getCurrent() {

        return walkOver ? null : device.getDevice().getRegisterAtIndex(index);

    }

    @Override
    public int getPercentDone() {

        // With a reset index of -1 and a last index of 499, numDone equals the current index and
        // the divisor is 499 / 100 = 4, so percentDone rises on each call at an index divisible by
        // 4 and stops at 100.
        int numDone = index - (baseIndex + 1);
        // Under 100 registers this is held at 1, so the modulo below always has a divisor.
        int numInPercent = Math.max(1, ((lastIndex - (baseIndex + 1)) / 100));        
        if (numDone % numInPercent == 0 && percentDone < 100) {
            percentDone++;
        }

        return percentDone;
    }


    
}
