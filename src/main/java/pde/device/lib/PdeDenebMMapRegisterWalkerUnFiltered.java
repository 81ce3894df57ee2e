package pde.device.lib;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pde.utilities.PdeLogHandler;

/**
 * This register walker class is used for walking over registers for a device. Device registers are walked over by using the
 * memory-mapped method, either over all ports or, when a port mask is set, over that single port only.
 * 
 */

public class PdeDenebMMapRegisterWalkerUnFiltered extends PdeDevRegisterWalker
{
    
    int currentPortIndex;
    int numRegistersRead;
    int numTotalRegisters;
    PdeDevPort currentPort;
    PdeDevPort ntPort;
    List<PdeDevPort> ports;
    Iterator<PdeDevPort> portItr;
    protected int percentDone;
    private boolean walkOver;
    BufferedWriter debugWriter;

    public PdeDenebMMapRegisterWalkerUnFiltered(PdeDeviceProxy devProxy)
    {
        super();
        currentPortIndex = 0;
        numRegistersRead = 0;
        numTotalRegisters = 0;
        debugWriter = null;
        // dmaProxy is only used in refreshRegisters, so the no-argument constructor leaves it
        // unset.
        dmaProxy = devProxy;
    }

    public PdeDenebMMapRegisterWalkerUnFiltered()
    {
        super();
        currentPortIndex = 0;
        numRegistersRead = 0;
        numTotalRegisters = 0;
        debugWriter = null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDevRegisterWalker#moveNext()
     */
    @Override
    public boolean moveNext() {
        boolean ret = false;
        long portMemMap = 0;

        // Registers are 4 bytes apart. resetWalk starts regIndex 4 below the base, so the first
        // call here lands on the base address.
        regIndex += 4;

        if (regIndex < currentPort.getPortMemMapHigh())
        {
            ret = true;
            numRegistersRead++;
        }
        else
        {
            numRegistersRead++;
            // In single-port mode the walk ends after this port. regIndex is rewound to the port
            // base, and walkOver makes getCurrent return null.
            if (currentPort.getNumber() == portMask)
            {
                walkOver = true;
                if (ntPort != null && currentPort.getNumber() == device.getNTPort())
                {
                    portMemMap = ntPort.getPortMemMapBase();
                    regIndex = portMemMap;
                    currentPort = ntPort;
                }
                else
                {
                    portMemMap = currentPort.getPortMemMapBase();
                    regIndex = portMemMap;
                }
            }
            else
            {
                // After the last port, the walk is marked over and the iterator and index wrap
                // back to the first port, but currentPort is not reset.
                if (currentPortIndex == (device.getPorts().size() - 1))
                {
                    // we've read the last register, go back to the first one
                    walkOver = true;
                    currentPortIndex = 0;
                    portItr = device.getPorts().iterator();
                    PdeDevPort p = portItr.next();
                    portMemMap = p.getPortMemMapBase();
                    regIndex = portMemMap;
                }
                else
                {
                    // increment to the next port
                    ret = true;
                    walkOver = false;
                    currentPortIndex++;

                    currentPort = portItr.next();
                    // The NT port in the device list is replaced by ntPort, so its registers come
                    // from ntPort's memory-map range.
                    if (currentPort.getNumber() == device.getNTPort() && ntPort != null)
                    {
                        currentPort = ntPort;
                        portMemMap = ntPort.getPortMemMapBase();
                        regIndex = portMemMap;
                    }
                    else
                    {
                        portMemMap = currentPort.getPortMemMapBase();
                        regIndex = portMemMap;
                    }
                }
            }
        }

        return ret;
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDevRegisterWalker#initialize()
     */
    @Override
    protected void initialize()
    {
        //get the ports
        for (PdeDevPort port : device.getPorts())
        {
            // The NT port is kept in ntPort and is not counted in numTotalRegisters; every other
            // port is counted.
            if (port.getNumber() == device.getNTPort())
            {
                ntPort = port;
            }
            else
            {
                // The count is inclusive of both ends. For example low 0 and high 0xFFC gives
                // (4092 / 4) + 1 = 1024 registers.
                numTotalRegisters += ((port.getPortAddressHigh() - port.getPortAddressLow()) / 4) + 1;
            }
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDevRegisterWalker#refreshRegisters()
     */
    @Override
    public void refreshRegisters() throws Exception
    {
        ArrayList <Integer>portTimeOutList = new ArrayList<>();
        boolean readSuccess = true;
        for (PdeDevPort port : device.getPorts())
        {
            try
            {
                if(!port.isHidden()){
                    // When portMask is -1 port 65 is read through dmaProxy, port 64 is skipped, and
                    // every other visible port goes through
                    // device.blockReadPortMmapRegisters_legacy.
                    if (portMask == -1){
                        // do complete device spectrum
                        if(port.getNumber() == 65){ 
                            // then it is the dma port.
                            readSuccess = dmaProxy.blockReadPortMmapRegisters_legacy(
                                device.getDevice().getDMAPort(), true);
                        }else if(port.getNumber() != 64){
                            readSuccess = device.blockReadPortMmapRegisters_legacy(port, true);
                        }
                        
                    }
                    else // do single port only
                    {
                        if (port.getNumber() == portMask)
                        {
                            if(portMask == 65){ 
                                // then it is the dma port.
                                readSuccess = dmaProxy.blockReadPortMmapRegisters_legacy(
                                    device.getDevice().getDMAPort(), true);
                            }else if(portMask != 64){
                                // read single port; port mask 64 is not read
                                readSuccess = device.blockReadPortMmapRegisters_legacy(port, true);
                            }

                        }
                    }
                    // readSuccess is never reset to true, so after one failed read this message is
                    // logged again for every later visible port.
                    if(!readSuccess){
                        /*
                         * Read Failure dialog message.
                         */
                        String msg="Read of one or more registers failed. Make sure the device is okay or check logs"
                                + " for info on failed registers.";

                        PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH,"PDE : Read Error",msg);
                    }
                }
            }
            catch (Exception timeOutException)
            {
                // device time out, but we know we're continuing the walk, so record the port number.
                if (continueWalkOnTimeOut)
                {
                    // When continueWalkOnTimeOut is set, any exception from a port is recorded
                    // here and the loop goes on to the next port. Otherwise the first exception
                    // stops the refresh.
                    portTimeOutList.add(port.getNumber());
                }
                else
                {
                    // we are NOT continuing walk even with read time out. re-throw the caught exception.
                    throw timeOutException;
                }
            }
        }
        if (continueWalkOnTimeOut && portTimeOutList.size() > 0)
        {
            // time out did occur and the walk was continued; collect the ports whose access failed
            String portList = "[ ";
            for (int i : portTimeOutList)
            {
                portList += Integer.toString(i) + " ";
            }
            portList += "]";

            // list what port failed.
            String s = String
                .format(
                    "Memory Mapped access to following port(s) %s failed. %nThe data being displayed are the default values for the failed port(s), it wasn't read from the device.%nCheck device to determine the cause of the failure.",
                    portList);
            
            // This is logged only once, after all ports have been tried, and lists every port that
            // failed.
            PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH,"PDE : Device Read Terminated",s);

        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDevRegisterWalker#resetWalk()
     */
    @Override
    public void resetWalk()
    {
        numRegistersRead = 0;
        portItr = device.getPorts().iterator();
        // Throws if the device has no ports. In single-port mode, if no port matches portMask,
        // currentPort and regIndex keep their old values.
        PdeDevPort p = portItr.next();
        if (portMask != -1)
        {
            boolean found = false;
            // walk just the specific port
            for (PdeDevPort port : device.getPorts())
            {
                if (port.getNumber() == portMask)
                {
                    currentPort = port;
                    found = true;
                    break;
                }
            }
            if (found)
            {
                if (ntPort != null && currentPort.getNumber() == device.getNTPort())
                {
                    long portMemMap = ntPort.getPortMemMapBase();
                    // Starts one register before the base, because moveNext adds 4 before the
                    // first read.
                    regIndex = portMemMap - 4;
                    currentPort = ntPort;
                }
                else
                {
                    long portMemMap = currentPort.getPortMemMapBase();
                    regIndex = portMemMap - 4;
                }
            }
        }
        else
        {
            if (p.getNumber() == device.getNTPort() && ntPort != null)
            {
                long portMemMap = ntPort.getPortMemMapBase();
                regIndex = portMemMap - 4;
                currentPort = ntPort;
            }
            else
            {
                long portMemMap = p.getPortMemMapBase();
                regIndex = portMemMap - 4;
                currentPort = p;
            }
            currentPortIndex = 0;
        }
        percentDone = 0;
        walkOver = false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDevRegisterWalker#getCurrent()
     */
    @Override
    public PdeDevRegister getCurrent()
    {
        return walkOver ? null : device.getDevice().getRegister(regIndex);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDevRegisterWalker#getPercentDone()
     */
    @Override
    public int getPercentDone()
    {
        // This divides by zero if initialize found no registers. With 512 of 1024 registers read
        // it returns 50.
        percentDone = (numRegistersRead * 100) / numTotalRegisters;
        return percentDone;
    }

}
