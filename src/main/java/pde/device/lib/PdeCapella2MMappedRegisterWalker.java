/*
 * Picks the register address from the current port for a memory-mapped walk, and reads the current
 * value and index from the walker's buffer. Once walkOver is set, the getters return null, -1 or
 * 0.
 */
package pde.device.lib;

import pde.Constants;
import pde.utilities.PdeCommons;

public class PdeCapella2MMappedRegisterWalker extends PdeCygMMappedRegisterWalker {

    @Override
    public PdeDevRegister getCurrent() {

        PdeDevRegister reg = null;
        
        // Ports 256 and up take a 4096-byte window per port plus regIndex modulo 16384; e.g. port
        // 256 with regIndex 0x5004 gives 1048576 + 0x1004.
        if (currentPort.getNumber() >= 256)
        {
            int portOffset = currentPort.getNumber() * 4096;
            reg = walkOver ? null : device.getDevice().getRegister(portOffset + (regIndex % 16384L));
        }
        else if (currentPort.getNumber() == 64)
        {
            int portOffset = currentPort.getNumber() * 4096;
            reg = walkOver ? null : device.getDevice().getRegister(portOffset + (regIndex % 4096L));
        }
        else
        {
            reg = walkOver ? null : device.getDevice().getRegister(regIndex);
        }
        
        return reg;
    }
    
    @Override
    public long getCurrentValue() {
        try {
            if (walkOver)
                return -1L;
            
            PdeDevice.PdeDeviceFamily family = device.getDevice().getKey().getDeviceFamily();
            int portNumber = PdeCommons.getportNumber(family, regIndex);
            int portWidth = PdeCommons.getPortWidth(family, portNumber);
            // The buffer slot is the byte offset within the port width divided by 4; any failure
            // in these lookups returns 0.
            return buf[(int)((regIndex % portWidth) / 4)];
        } catch (Exception e) {
            return 0;
        }
    }
    
    @Override
    public long getCurrentIndex()
    {
        try {
            // The cast binds to regIndex before the modulo; e.g. regIndex 0x1010 gives 16 / 4 = 4.
            return walkOver ? 0 : ((int) regIndex % 4096) / 4;
        } catch (Exception ex) {
            Constants.LOGGER.severe(ex.getMessage());
        }
        return 0;
    }
}
