/*
 * Walks a PCI configuration space one 32-bit register at a time for each selected port, reading
 * every register through the legacy read call. moveNext steps from -4 through the header up to
 * 0x3C. getNextCsrAddress then starts at the pointer held in 0x34, follows the standard capability
 * chain, moves into extended space at 0x100 and follows that chain, stepping 4 bytes inside each
 * capability. Each capability is looked up from its header register alone. A 0 address ends a
 * port; resetWalk, which the proxy constructor calls, loads the port list and the start state.
 */
package pde.device.lib;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.logging.Level;

import pde.Constants;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdePciCabalityException;
import pde.utilities.PdeRegisterAccessException;

public class PdePciConfigRegisterWalker_Legacy extends PdeDevRegisterWalker
{
    private ArrayList<Integer> portNumberList;
    private int portIndex;
    private int numTotalRegisters;
    private int numRegistersRead;
    /**
     * Starts at -4 so that the first moveNext lands on 0; the static start value is already set
     * when this initializer runs.
     */
    private long csrAddr = PdePciConfigRegisterWalker_Legacy.walkerStartAddr; 
    private long nextCapReg = 0;
    /**
     * Byte offset inside the current capability, stepped by 4 while it stays below its size;
     * nextCapReg + capOffset is the current register.
     */
    private long capOffset;
    private int currentPort;
    /**
     * Set when no register remains; moveNext then returns false and getCurrent returns null.
     */
    private boolean walkOver;
    private PdePciCapability currentCapability = null;
    
    public PdePciConfigRegisterWalker_Legacy()
    {
        super();
        numTotalRegisters = 0;
        numRegistersRead = 0;
    }

    public PdePciConfigRegisterWalker_Legacy(PdeDeviceProxy devProxy)
    {
        super(devProxy);
        resetWalk();
    }

    private static long walkerStartAddr = -4L;

    /**
     * Does nothing, because this walker keeps no header type to work out.
     */
    public void refreshRegisters()
    {}

    /**
     * Returns the next config address and updates nextCapReg, capOffset and currentCapability. At
     * 0x3C the chain starts from the pointer in 0x34. Below 0x100 the next pointer is taken from
     * bits 15:8 of each header, and from 0x100 upward from bits 31:20. A result of 0 ends the
     * port.
     */
    private long getNextCsrAddress() throws PdeRegisterAccessException, PdePciCabalityException, DeviceProxyException, RemoteException
    {
        long capPointer;
        boolean configSpaceEnd = false;
        
        PdeDevRegister reg = null;
        PdeDevRegister capReg = null;

        if (csrAddr == 0x3C)
        {
            // Refresh capability register
            reg = device.readPortCfgRegister_legacy(device.getPortInfoMap().get(currentPort).getPortDeviceHandle(),0x34, currentPort);
            this.nextCapReg = reg.getValue();

            // 0 or all ones at 0x34 means there is no capability list, and 0 is returned.
            if ((nextCapReg != 0) && (nextCapReg != 0XFFFFFFFF))
            {                    
                capReg = device.readPortCfgRegister_legacy(device.getPortInfoMap().get(currentPort).getPortDeviceHandle(), nextCapReg, currentPort);

                // If the first capability cannot be looked up, the error is logged and the port
                // ends instead of the exception being thrown; lookups further down in this method
                // are not caught.
                try
                {
                    // Determine the first capability
                    currentCapability = PdeCommonDataMgr.Mgr.getPciCapabilitiesMgr().getCapability(capReg);
                } catch (PdePciCabalityException e)
                {
                   Constants.LOGGER.log(Level.SEVERE,"Error",e); //$NON-NLS-1$
                   this.nextCapReg = 0;
                   this.capOffset = 0;
                   configSpaceEnd = true;
                }
            }
            else {
                this.nextCapReg = 0;
                configSpaceEnd = true;
                this.capOffset = 0;
            }

        }
        else if (this.nextCapReg < 0x100)
        {
            // Example: a capability of size 8 gives offsets 0 and 4; at offset 4, 8 is not below
            // 8, so the link to the next capability is followed.
            if (this.capOffset + 4 < currentCapability.getSize())
            {
                this.capOffset += 4;
            }
            else
            {
                reg = device.readPortCfgRegister_legacy(device.getPortInfoMap().get(currentPort).getPortDeviceHandle(), this.nextCapReg, currentPort);
                this.nextCapReg = reg.getValue();
                // A header of 0x00006001 gives 0x6000 >>> 8 = 0x60 as the next standard
                // capability.
                this.nextCapReg &= 0x0000FF00;
                this.nextCapReg = this.nextCapReg >>> 8;

                this.capOffset = 0;

                // Determine if standard caps are currently in use
                if (this.nextCapReg == 0)
                {
                    // The standard chain has ended, so the walk tries extended space at 0x100; all
                    // ones there, or a failed read, ends the port.
                    this.nextCapReg = 0x100;


                    try 
                    {
                        PdeDevRegister nextReg = device.readPortCfgRegister_legacy(
                                device.getPortInfoMap().get(currentPort).getPortDeviceHandle(), 
                                nextCapReg, 
                                currentPort);
                        if (nextReg.getValue() == 0xFFFFFFFF)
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
                
                if (!configSpaceEnd)
                {
                    capReg = device.readPortCfgRegister_legacy(device.getPortInfoMap().get(currentPort).getPortDeviceHandle(), this.nextCapReg, currentPort);
                    currentCapability = PdeCommonDataMgr.Mgr.getPciCapabilitiesMgr().getCapability(capReg);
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
                reg = device.readPortCfgRegister_legacy(device.getPortInfoMap().get(currentPort).getPortDeviceHandle(), this.nextCapReg, currentPort);
                this.nextCapReg = reg.getValue();
                // Bits 31:20 hold the next offset: 0x16010002 masks to 0x16000000, and >>> 20
                // gives 0x160.
                this.nextCapReg &= 0xFFF00000;
                this.nextCapReg = (this.nextCapReg >>> 20) & 0x00000FFF;

                if (this.nextCapReg != 0)
                {
                    capReg = device.readPortCfgRegister_legacy(device.getPortInfoMap().get(currentPort).getPortDeviceHandle(), nextCapReg, currentPort);
                    currentCapability = PdeCommonDataMgr.Mgr.getPciCapabilitiesMgr().getCapability(capReg);
                }
                // Reset even when the chain ends, so that capPointer comes out as 0.
                this.capOffset = 0;
            }
        }

        capPointer = this.nextCapReg + this.capOffset;

        // A 0 address ends the port. With all ports selected, the next port starts at 0. Past the
        // last port, or with a single port selected, walkOver is set.
        if (capPointer == 0)
        {
            // Advance to next port, based on port selector
            if (portMask == -1)
            {
                if (goToNextPort())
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
     * Moves to the next entry of portNumberList; past the end it sets walkOver and returns false.
     * In single-port mode it returns false without changing anything.
     */
    private boolean goToNextPort()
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
     * True while the walker stands on a register, and each true return counts one register.
     * Sixteen calls from -4 cover 0x00 to 0x3C, and after that getNextCsrAddress takes over.
     */
    public boolean moveNext() throws PdePciCabalityException, PdeRegisterAccessException, DeviceProxyException, RemoteException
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
        // Resets the walk and reloads the active ports. Only the last list entry is compared,
        // first with the NT virtual port and then with the NT link port, so each is dropped only
        // if it is last at that point.
        csrAddr = PdePciConfigRegisterWalker_Legacy.walkerStartAddr;
        nextCapReg = 0;
        walkOver = false;
        currentCapability = null;
        percentDone = 0;
        // load list of active ports
        portNumberList = device.getActivePortNumbersPci();
        
        // remove ntlink and ntvirtual port from port list for register walker only
        // user can still access the register if they really want to
        
        if (portNumberList.get(portNumberList.size()-1) == device.device.getNTVirtualPort())
        {
            portNumberList.remove(portNumberList.size()-1);
        }  
        if (portNumberList.get(portNumberList.size()-1) == device.device.getNTLinkPort())
        {
            portNumberList.remove(portNumberList.size()-1);
        }
        
        
        numRegistersRead = 0;
        if (portMask == -1) // all ports
        {
            portIndex = -1; // so it will get 0 port after call to goToNextPort
                            // if not it will skip port 0
            goToNextPort();
            
            // total number of registers = 48 * number of ports
            numTotalRegisters = portNumberList.size() * 48; 
        }
        else
        {
            // portMask is used as the port number itself, and 48 registers are expected for it.
            currentPort = portMask;
            numTotalRegisters = 48;
        }

    }

    public PdeDevRegister getCurrent() throws PdeRegisterAccessException, DeviceProxyException, RemoteException
    {
        // null once the walk is over, otherwise the register at csrAddr on currentPort.
        return walkOver ? null : device.readPortCfgRegister_legacy(
                device.getPortInfoMap().get(currentPort).getPortDeviceHandle(), 
                csrAddr, 
                currentPort);
    }

    protected int percentDone;

    public int getPercentDone()
    {
        if (csrAddr == walkerStartAddr)
        {
            percentDone = 0;
        }
        else
        {
            // Integer division: 12 of 48 registers gives 25. While csrAddr is still -4, 0 is
            // reported.
            percentDone = numRegistersRead * 100 / numTotalRegisters;
        }
        return percentDone;
    }
}
