/*
 * Walks a PCI configuration space one 32-bit register at a time, port after port, and exposes the
 * current register to the caller. moveNext steps linearly from -4 through the header registers
 * 0x00 to 0x3C. After that, getNextCsrAddress starts at the pointer held in 0x34, follows the
 * standard capability chain, continues into extended space at 0x100 and follows that chain,
 * stepping 4 bytes inside each capability. A returned address of 0 ends a port: in all-ports mode
 * the walk moves to the next entry of portNumberList, otherwise it stops. resetWalk, which the
 * proxy constructor calls, sets the start state and loads the port list.
 */
package pde.device.lib;

import java.rmi.RemoteException;
import java.util.ArrayList;

import pde.utilities.PdeDevAddressException;
import pde.utilities.PdeFrozenDeviceAccessException;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdePciCabalityException;
import pde.utilities.PdeRegisterAccessException;

public class PdePciConfigRegisterWalker extends PdeDevRegisterWalker
{
    /**
     * Active port numbers visited in all-ports mode, in list order; portIndex is the position of
     * currentPort in this list.
     */
    private ArrayList<Integer> portNumberList;
    private int portIndex;
    /**
     * Progress denominator set by resetWalk: 48 for each walked port.
     */
    private int numTotalRegisters;
    private int numRegistersRead;
    /**
     * Config-space offset of the current register; it is -4 before the first moveNext so that the
     * first step lands on 0.
     */
    private long csrAddr;
    /**
     * Offset of the capability being walked; the current register inside a capability is
     * nextCapReg + capOffset.
     */
    private long nextCapReg;
    /**
     * Byte offset inside the current capability, stepped by 4 while it stays below
     * currentCapability.getSize().
     */
    private long capOffset;
    private int currentPort;
    /**
     * Set once no register remains; moveNext then returns false and getCurrent returns null.
     */
    private boolean walkOver;
    private PdePciCapability currentCapability;

    public PdePciConfigRegisterWalker()
    {
        super();
        csrAddr = walkerStartAddr;
        nextCapReg = 0;
        currentCapability = null;
        numTotalRegisters = 0;
        numRegistersRead = 0;
    }

    /**
     * Unlike the no-argument constructor, this one calls resetWalk, which reads the port list
     * through device, so the walker is ready to move once it is built.
     */
    public PdePciConfigRegisterWalker(PdeDeviceProxy devProxy)
    {
        super(devProxy);
        csrAddr = walkerStartAddr;
        nextCapReg = 0;
        currentCapability = null;
        resetWalk();
    }

    @Override
    public PdeDevPort getCurrentPort() {
        // Looks up the port object for currentPort in the device's port map.
        return device.getDevice().getDevPortMap().get(currentPort);
    }

    /**
     * Stays Invalid until refreshRegisters runs, and getCapability passes it on unchanged.
     */
    private PdePciCapability.ConfigHeaderType headerType = PdePciCapability.ConfigHeaderType.Invalid;
    /**
     * Static, so it already holds -4 when the constructors read it, even though it is declared
     * below them.
     */
    private static long walkerStartAddr = -4L;

    /**
     * Only the PCI type-0 device family gets Type0; every other family is treated as Type1.
     */
    private void determineHeaderType()
    {
        if (device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.PciType0DeviceFamily)
        {
            headerType = PdePciCapability.ConfigHeaderType.Type0;
        }
        else 
        {
            headerType = PdePciCapability.ConfigHeaderType.Type1;
        }
    }
    
    /**
     * Works out the header type on the first call only; later calls leave it unchanged.
     */
    public void refreshRegisters()
    {
        if (headerType == PdePciCapability.ConfigHeaderType.Invalid)
            determineHeaderType();
    }

    /**
     * Computes the address after the current one and updates nextCapReg, capOffset and
     * currentCapability along the way; the result is nextCapReg + capOffset. At 0x3C the chain is
     * started from the pointer in 0x34. Below 0x100 the next pointer comes from bits 15:8 of each
     * standard capability header. From 0x100 upward it comes from bits 31:20 of each extended
     * header. A result of 0 means the port is finished.
     */
    private long getNextCsrAddress() throws Exception
    {
        long capRegValue, capPointer;
        capRegValue = capPointer = 0;
        boolean configSpaceEnd = false;

        if (csrAddr == 0x3C)
        {
            // Refresh capability register
            nextCapReg = device.readPortCfgRegisterDirect(device.getPortInfoMap().get(currentPort).getPortDeviceHandle(),0x34, currentPort);
            // 0 or all ones read at 0x34 means there is no capability list, so this port ends with
            // 0.
            if ((nextCapReg != 0) && (nextCapReg != 0xFFFFFFFF))
            {                    
                capRegValue = device.readPortCfgRegisterDirect(device.getPortInfoMap().get(currentPort).getPortDeviceHandle(), nextCapReg, currentPort);
                currentCapability = getCapability(nextCapReg, capRegValue, headerType);
            }
            else {
                nextCapReg = 0;
                configSpaceEnd = true;
                capOffset = 0;
            }

        }
        else if (this.nextCapReg < 0x100)
        {
            // Example: with capOffset 4 and a capability size of 12 the step gives offset 8; at
            // offset 8, 12 is not below 12, so the link to the next capability is followed
            // instead.
            if (this.capOffset + 4 < currentCapability.getSize())
            {
                this.capOffset += 4;
            }
            else
            {
                this.nextCapReg = device.readPortCfgRegisterDirect(device.getPortInfoMap().get(currentPort).getPortDeviceHandle(), this.nextCapReg, currentPort);
                // Bits 15:8 of the header hold the next pointer: a header value of 0x00005001
                // gives 0x5000 >>> 8 = 0x50.
                this.nextCapReg &= 0x0000FF00;
                this.nextCapReg = this.nextCapReg >>> 8;
                this.capOffset = 0;

                // Determine if standard caps are currently in use
                if (this.nextCapReg == 0)
                {
                    // The standard chain has ended, so the walk goes on at extended space 0x100.
                    // If that register reads as all ones, or cannot be read, the port ends.
                    this.nextCapReg = 0x100;
                    try 
                    {
                        long tValue = device.readPortCfgRegisterDirect(device.getPortInfoMap().get(currentPort).getPortDeviceHandle(), nextCapReg, currentPort);
                        if (tValue == 0xFFFFFFFF)
                        {
                            this.nextCapReg = 0;
                            this.capOffset = 0;

                            // reached end of config space
                            configSpaceEnd = true;
                        }
                    } catch (PdeRegisterAccessException ae)
                    {
                        String s = "Register access exception: " + ae.getMessage(); //$NON-NLS-1$
                        PdeLogHandler.logError(
                                PdeLogHandler.LoggerMode.BOTH, 
                                "PDE Error", 
                                s,
                                ae);
                        
                        this.nextCapReg = 0;
                        this.capOffset = 0;

                        // need to bail out
                        configSpaceEnd = true;
                    }
                }
                
                // Reached only with a nonzero pointer, so the new capability is looked up from its
                // own header register.
                if (!configSpaceEnd)
                {
                    capRegValue = device.readPortCfgRegisterDirect(device.getPortInfoMap().get(currentPort).getPortDeviceHandle(), this.nextCapReg, currentPort);
                    currentCapability = getCapability(nextCapReg, capRegValue, headerType);
                }
            }
        }
        else
        {
            // Advance to next adjacent register
            if ((this.capOffset + 4) < (currentCapability.getSize()))
            {
                this.capOffset += 4;
            }
            // Else follow links
            else
            {
                this.nextCapReg = device.readPortCfgRegisterDirect(device.getPortInfoMap().get(currentPort).getPortDeviceHandle(), this.nextCapReg, currentPort);
                // Bits 31:20 hold the next extended offset: 0x14810001 masks to 0x14800000, and
                // >>> 20 gives 0x148.
                this.nextCapReg &= 0xFFF00000;
                this.nextCapReg = (this.nextCapReg >>> 20) & 0x00000FFF;

                // An offset that is not a multiple of 4 is taken as the end of the chain.
                if (nextCapReg % 4 != 0)
                {
                    nextCapReg = 0;
                }
                
                if (this.nextCapReg != 0)
                {
                    
                        PdeDevRegister reg = device.readPortCfgRegister(device.getPortInfoMap().get(currentPort).getPortDeviceHandle(), nextCapReg, currentPort);
                        capRegValue = reg.getSharedRegister();
                        currentCapability = getCapability(nextCapReg, capRegValue, headerType);
                }
                // Reset even when the chain ends, so that capPointer below comes out as 0.
                this.capOffset = 0;
            }
        }

        capPointer = this.nextCapReg + this.capOffset;

        // A 0 address ends the port. In all-ports mode the next port starts again at address 0,
        // and its header is walked linearly. When no port remains, or in single-port mode,
        // walkOver is set and moveNext returns false.
        if (capPointer == 0)
        {
            // Advance to next port, based on port selector
            if (portMask == -1)
            {
                if (GoToNextPort())
                {
                    // Reset capability register
                    this.csrAddr = 0;
                    this.nextCapReg = 0;
                    this.capOffset = 0;
                }
            }
            else
            {
                this.walkOver = true;
            }
        }

        return capPointer;
    }
    
    /**
     * Tries the first capabilities manager with the address and header value, then the second with
     * the header type as well; the result is null if neither finds a match.
     */
    private PdePciCapability getCapability(long capAddr, long capRegValue, PdePciCapability.ConfigHeaderType hType) throws PdePciCabalityException
    {
        PdePciCapability capability = PdeCommonDataMgr.Mgr.getPciCapabilitiesMgr().getCapabilityRev(capAddr, capRegValue);
        if (capability == null)
            capability = PdeCommonDataMgr.Mgr.getPciCapabilitiesMgr2().getCapabilityRev(capAddr, capRegValue, hType);
        
        return capability;
    }
  
    /**
     * Advances portIndex and sets currentPort from it; past the last entry it sets walkOver and
     * returns false. In single-port mode it changes nothing and returns false.
     */
    private boolean GoToNextPort()
    {

        if (portMask == -1) // all ports
        {
            portIndex++; // go to next active port
            if (portIndex < portNumberList.size())
            {
                currentPort = portNumberList.get(portIndex);
                return true;
            }
            else
            {
                walkOver = true;
                return false;
            }
            
        } 
        else
        {
            return false;
        }
    }

    /**
     * Returns true when the walker now stands on a register, and each true return counts one
     * register for getPercentDone. Example: starting from -4, sixteen calls visit 0x00 to 0x3C,
     * and the seventeenth hands over to getNextCsrAddress.
     */
    public boolean moveNext() throws Exception
    {
        boolean ret = false;

        // Header registers are walked linearly, capabilities follow their links
        if (csrAddr < 0x3C
                || (csrAddr == walkerStartAddr))
        {
            csrAddr += 0x4;
            numRegistersRead++;
            ret = true;
        } else
        {
            csrAddr = getNextCsrAddress();
            if (walkOver == false)
            {
                numRegistersRead++;
                ret = true;
            }
        }
        return ret;

    }

    /**
     * An -4 is put in csrAddr so that it starts at 0 
     */
    public void resetWalk()
    {
        // Restores the start state and reloads the active ports on every call. Only the last list
        // entry is compared, first with the NT virtual port and then, after any removal, with the
        // NT link port, so each is dropped only if it is last at that point.
        csrAddr = PdePciConfigRegisterWalker.walkerStartAddr;
        nextCapReg = 0;
        walkOver = false;
        currentCapability = null;
        percentDone = 0;
        // load list of active ports
        portNumberList = device.getActivePortNumbersPci();
        
        // remove ntlink and ntvirtual port from port list for register walker only
        // user can still access the register if they really want to
        
        if (portNumberList.get(portNumberList.size()-1) == device.getDevice().getNTVirtualPort())
        {
            portNumberList.remove(portNumberList.size()-1);
        }  
        if (portNumberList.get(portNumberList.size()-1) == device.getDevice().getNTLinkPort())
        {
            portNumberList.remove(portNumberList.size()-1);
        }
        
        
        numRegistersRead = 0;
        if (portMask == -1) // all ports
        {
            portIndex = -1; // so it will get 0 port after call to goToNextPort
                            // if not it will skip port 0
            GoToNextPort();
            
            // total number of registers = 48 * number of ports
            numTotalRegisters = portNumberList.size() * 48; 
        }
        else
        {
            // Single-port mode: portMask is used directly as the port number, and portNumberList
            // is not walked.
            currentPort = portMask;
            numTotalRegisters = 48;
        }

    }

    public PdeDevRegister getCurrent() throws RemoteException, PdeRegisterAccessException, PdeDevAddressException, PdeFrozenDeviceAccessException, DeviceProxyException
    {
        // Reads through readPortCfgRegister and returns null once the walk is over;
        // getCurrentValue below reads directly and does not check walkOver.
        return walkOver ? null : device.readPortCfgRegister(
                device.getPortInfoMap().get(currentPort).getPortDeviceHandle(), 
                csrAddr, 
                currentPort);
    }

    @Override
    public long getCurrentValue() throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        return device.readPortCfgRegisterDirect(device.getPortInfoMap().get(currentPort).getPortDeviceHandle(), csrAddr, currentPort);
    }

    @Override
    public long getCurrentIndex()
    {
        return csrAddr;
    }

    @Override
    public long getCurrentAddress()
    {
        // Each port gets a 0x1000 window: port 2 at offset 0x44 gives 0x2044.
        return currentPort * 0x1000 + csrAddr;
    }

    protected int percentDone;

    @Override
    public int getPercentDone()
    {
        if (csrAddr == walkerStartAddr)
        {
            percentDone = 0;
        }
        else
        {
            // Integer division: 24 registers read out of 48 gives 50. Before the first moveNext,
            // csrAddr is -4 and 0 is reported.
            percentDone = numRegistersRead * 100 / numTotalRegisters;
        }
        return percentDone;
    }
}
