/*
 * Walks the memory-mapped registers of a device one port at a time, four bytes per step, reading
 * each port's register block into a buffer and serving values from it. initialize gathers the
 * active ports in ascending port-number order and positions the walk just before the first port's
 * base. refreshRegisters fills the buffer for the current port, and moveNext advances, switching
 * ports and reloading the buffer once a port's range is passed. getCurrent, getCurrentValue and
 * getCurrentIndex read the position moveNext left, and each change to the read counter fires a
 * progress event that getPercentDone turns into a percentage. A portMask other than -1 confines
 * resetWalk and the end of the walk to the port with that number.
 */
package pde.device.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import pde.Constants;
import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;

/**
 * A register walker for handling Cygnus memory mapped registers
 * 
 *
 */
public class PdeCygMMappedRegisterWalker extends PdeDevRegisterWalker {

    /**
     * Active ports sorted by port number; currentPortIndex indexes this list.
     */
    ArrayList<PdeDevPort> activePorts = null;

    ArrayList<Integer> activePortNums = null;

    int currentPortIndex = 0;

    PdeDevPort currentPort;

    /**
     * Bounds of the current port's memory map: the walk steps from portMemMapBase up to, but not
     * including, portMemMapHigh.
     */
    long portMemMapHigh = 0;

    long portMemMapBase = 0;

    int portNumber = 0; // Object, but since we want to compare it all the time

    // int, so not creating new object all the time.

    private int numRegistersRead = 0;

    /**
     * Estimated register count over all active ports, summed in initialize and used as the divisor
     * in getPercentDone.
     */
    int numTotalRegisters = 0;

    /**
     * Numbers of ports whose block read failed while continueWalkOnTimeOut was set; emptied after
     * each report.
     */
    ArrayList<Integer> portTimeOutList = new ArrayList<Integer>();
    
    /**
     * Set once the walk passes the last port or the masked port; getCurrent then returns null and
     * getCurrentValue returns -1.
     */
    protected boolean walkOver = false;

    /**
     * Register values for the current port, filled by blockReadPortMmapRegisters; it stays null
     * after a failed read that the walk continues past.
     */
    long buf[] = null;

    protected int percentDone;

    @Override
    public PdeDevPort getCurrentPort() {
        return currentPort;
    }

    @Override
    protected void initialize() {
        activePorts = new ArrayList<PdeDevPort>();
        activePortNums = device.getActivePortNumbers();

        for (PdeDevPort port : device.getPorts()) {
            if (activePortNums.contains(port.getNumber())) {
                // Each active port adds (high - low) / 4 + 1 to the total; a port spanning 0x0 to
                // 0xFFC adds 1023 + 1 = 1024.
                activePorts.add(port);
                // This is not accurate number of registers if the memory mapped
                // register space is not contiguous. Should get this information
                // from HTML chip
                numTotalRegisters += ((port.getPortAddressHigh() - port
                        .getPortAddressLow()) / 4) + 1;
            }
        }
        // Sorting by port number makes moveNext visit ports in ascending order, whatever order
        // getPorts returns.
        Collections.sort(activePorts, new Comparator<PdeDevPort>() {
            @Override
            public int compare(PdeDevPort o1, PdeDevPort o2) {
                return o1.getNumber() - o2.getNumber();
            }
        });
        // Starts at the first sorted port; get(0) throws when no port is active.
        currentPort = activePorts.get(currentPortIndex);

        portMemMapHigh = currentPort.getPortMemMapHigh();
        portMemMapBase = currentPort.getPortMemMapBase();
        portNumber = currentPort.getNumber();
        // Set one step below the base so that the first moveNext, which adds 4 before checking,
        // lands on the base register.
        regIndex = currentPort.getPortMemMapBase() - 4;

    }

    @Override
    public boolean moveNext() throws Exception {
        boolean ret = false;
        // Steps to the next 4-byte register; the range check treats portMemMapHigh as exclusive.
        regIndex += 4;
        if (regIndex < portMemMapHigh) {

            // Buffer bound check; no action is taken here.
            if (buf != null && (regIndex - currentPort.getPortMemMapBase()) >= buf.length) {
                
            }

            ret = true;
            this.setNumRegistersRead(this.getNumRegistersRead() + 1);
        } else {
            // The counter also rises on the step that leaves a port, so each port adds one count
            // beyond its in-range steps.
            this.setNumRegistersRead(this.getNumRegistersRead() + 1);
            // With a port mask, the walk ends after the masked port's range, regIndex returns to
            // that port's base and moveNext returns false.
            if (portNumber == portMask) {
                walkOver = true;
                regIndex = portMemMapBase;
                
            } else {
                // Past the last active port the walk ends, the index wraps to the first port's
                // base, and false is returned.
                if (currentPortIndex == activePorts.size() - 1) {
                    walkOver = true;
                    currentPortIndex = 0;
                    regIndex = activePorts.get(0).getPortMemMapBase();
                    
                } else {
                    // Moving to the next port returns true with regIndex on the new base rather
                    // than base - 4, so its first register is current at once and the buffer is
                    // reloaded for it.
                    currentPortIndex++;
                    currentPort = this.activePorts.get(currentPortIndex);
                    portNumber = currentPort.getNumber();
                    portMemMapBase = currentPort.getPortMemMapBase();
                    portMemMapHigh = currentPort.getPortMemMapHigh();
                    ret = true;
                    walkOver = false;
                    regIndex = currentPort.getPortMemMapBase();

                    // Refresh the buf with new port registers.
                    buf = null;
                    try {
                        buf = device.blockReadPortMmapRegisters(this.currentPort);
                    } catch (Exception timeOutException) {
                        // Without continueWalkOnTimeOut the read failure ends the walk with the
                        // exception; with it, the port number is recorded and buf stays null, so
                        // getCurrentValue returns 0 for that port.
                        if (continueWalkOnTimeOut == false) {
                            throw timeOutException;
                        }
                        portTimeOutList.add(this.currentPort.getNumber());                       
                    }
                    // The list is cleared once the message is shown, so each failed port is
                    // reported once.
                    if (continueWalkOnTimeOut == true && portTimeOutList.size() > 0) {
                        String portList = "[ ";
                        for (int i : portTimeOutList)
                            portList = portList + Integer.toString(i) + " ";
                        portList = portList + "]";
                        String s = String
                                .format(
                                        "Memory Mapped access to following port(s) %s failed. %nThe data being displayed are the default values for the failed port(s), it wasn't read from the device.%nCheck device to determine the cause of the failure.",
                                        portList);
                        PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH,
                                "PDE : Device Read Terminated", s);
                        portTimeOutList.clear();
                    }

                }

            }
        }
        return ret;
    }
    
    
    @Override
    public void refreshRegisters() throws Exception {
        // This local list hides the field, so only a failure of this single read is reported and
        // nothing carries over into moveNext's list.
        ArrayList<Integer> portTimeOutList = new ArrayList<Integer>();
        this.device.getPorts().size();
        boolean validheader = true;
        validheader = this.device.checkValidHeader();
        
        // An invalid header is only logged; the block read below still runs.
        if(!validheader){
                String s = "This device has invalid header. Please make sure the device is okay.";
                PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH,
                        "PDE : Device Read Terminated", s);
        }

        buf = null;
        try {
            // Reads only the current port; the other ports are read as moveNext reaches them.
            buf = device.blockReadPortMmapRegisters(currentPort);
        } catch (Exception timeOutException) {
            if (continueWalkOnTimeOut == false) {
                throw timeOutException;
            }
            portTimeOutList.add(this.currentPort.getNumber());                       
        }
        if (continueWalkOnTimeOut == true && portTimeOutList.size() > 0) {
            String portList = "[ ";
            for (int i : portTimeOutList)
                portList = portList + Integer.toString(i) + " ";
            portList = portList + "]";
            String s = String
                    .format(
                            "Memory Mapped access to following port(s) %s failed. %nThe data being displayed are the default values for the failed port(s), it wasn't read from the device.%nCheck device to determine the cause of the failure.",
                            portList);
            PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH,
                    "PDE : Device Read Terminated", s);
        }
    }

    @Override
    public void resetWalk() {
        this.setNumRegistersRead(0);
        // With a mask, the walk is placed just before the base of the active port with that
        // number; when none matches, the position stays as it was.
        if (portMask != -1) {
            int i = 0;
            boolean found = false;
            for (; i < activePorts.size(); i++) {
                if (activePorts.get(i).getNumber() == portMask) {
                    found = true;
                    break;
                }
            }
            if (found) {
                currentPort = activePorts.get(i);
                regIndex = currentPort.getPortMemMapBase() - 4;
                portNumber = currentPort.getNumber();
                portMemMapHigh = currentPort.getPortMemMapHigh();
                portMemMapBase = currentPort.getPortMemMapBase();
            }
        } else if (activePorts != null) {
            currentPort = activePorts.get(0);
            regIndex = currentPort.getPortMemMapBase() - 4;
            portNumber = currentPort.getNumber();
            portMemMapHigh = currentPort.getPortMemMapHigh();
            portMemMapBase = currentPort.getPortMemMapBase();
            currentPortIndex = 0;
        }
        percentDone = 0;
        walkOver = false;
    }

    @Override
    public PdeDevRegister getCurrent() {
        return walkOver ? null : device.getDevice().getRegister(regIndex);
    }

    @Override
    public long getCurrentValue() {
        try {
            if (!walkOver) {
                PdeDevice.PdeDeviceFamily family = device.getDevice().getKey()
                        .getDeviceFamily();
                // Port number and width are derived from the absolute address, and the buffer
                // offset is the address within the port divided by 4; with a width of 4096 and
                // regIndex 0x2008 the value is buf[2].
                int portNumber = PdeCommons.getportNumber(family, regIndex);
                int portWidth = PdeCommons.getPortWidth(family, portNumber);
                return buf[((int) (regIndex % portWidth) / 4)];
            } else {
                return -1;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the register index of the current memory mapped register within
     * its 4 KB page.
     */
    @Override
    public long getCurrentIndex() {
        try {
            // An address of 0x1010 gives 16 / 4 = 4; once the walk is over the result is 0.
            return walkOver ? 0 : (int) (regIndex) % 4096 / 4;
        } catch (Exception ex) {
            Constants.LOGGER.severe(ex.getMessage());
        }
        return 0;
    }

    @Override
    public int getPercentDone() {
        // Recomputed on each call with integer arithmetic from the read counter and the estimated
        // total; 512 of 1024 gives 50.
        percentDone = ((this.getNumRegistersRead() * 100) / this.numTotalRegisters);
        return percentDone;

    }

    /**
     * Every update, including resetWalk's reset to 0, notifies progress listeners, so each
     * moveNext step fires one event.
     */
    public void setNumRegistersRead(int numRegistersRead) {
        this.numRegistersRead = numRegistersRead;
        fireProgressChangeEvent(new RegWalkerProgressEvent(this));
    }

    public int getNumRegistersRead() {
        return numRegistersRead;
    }
}
