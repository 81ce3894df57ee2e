/*
 * Groups the device access types: status codes, access kinds with a file-extension lookup,
 * decoding of the EEPROM mode from a format byte, and the reader and writer interfaces that back
 * ends such as Pde8111EepromBinImageReader implement.
 */
package pde.device.lib;

import java.io.IOException;
import java.util.ArrayList;

import pde.utilities.PdeIllegalDeviceStructureException;
import pde.utilities.PdeUnknownDeviceException;

public class IDeviceAccess {
    public static enum PdeDeviceAccessStatus { SUCESS, ADDRESS_ERROR, DEVICE_ERROR, DEVICE_NOT_FOUND, OPEN_ERROR, INVALID_LENGTH, INVALID};
    
   public static enum PdeDeviceAccessType {TXT, BIN, DB, EEPROM, CFG_PROBE_MODE, EYE_DIAGRAM, INVALID;
        /**
         * Case-insensitive match on an extension given without its dot; anything unmatched gives
         * INVALID, and EEPROM is never returned here.
         */
        public static PdeDeviceAccessType getTypeByFileExtension(String ext) {
            PdeDeviceAccessType rc;
            if(ext.equalsIgnoreCase("bin"))
                rc = BIN;
            else if(ext.equalsIgnoreCase("db"))
                rc = DB;        
            else if(ext.equalsIgnoreCase("prb"))
                rc = CFG_PROBE_MODE;                
            else if(ext.equalsIgnoreCase("eye"))
                rc = EYE_DIAGRAM;                
            else if(ext.equalsIgnoreCase("txt"))
                rc = TXT;            
            else
                rc = INVALID;
            return rc;
        }
    }
   public static enum PdeEepromMode {SWITCH_MODE, FABRIC_MODE;
       public static PdeEepromMode getEepromMode(int eepromFormatByte) {
            PdeEepromMode rc;
            // Bit 3 of the format byte selects the mode, e.g. 0x08 gives 1, FABRIC_MODE, and 0x07
            // gives 0, SWITCH_MODE.
            int mode = (eepromFormatByte & 0x8)>>3;
            switch(mode) {
                case 1:
                    rc = FABRIC_MODE;
                    break;
                default:
                    rc = SWITCH_MODE;
            }
            return rc;
       }
   }

    
    
    /**
     * Writer side: offers openDevice variants taking a device family with a switch or fabric
     * index, a device with a register list and file content, or a device with a parameter list,
     * plus writeDevice and closeDevice.
     */
    public interface IDeviceWriter {
        public abstract PdeDeviceAccessStatus openDevice(PdeDevice.PdeDeviceFamily devFamily, ArrayList<PdeDevRegister> registerList, byte[] fileContent, int fabricOrSwitchIndex) throws PdeUnknownDeviceException, PdeIllegalDeviceStructureException;
        public abstract PdeDeviceAccessStatus openDevice(PdeDevice dev, ArrayList<PdeDevRegister> registerList, byte[] fileContent) throws Exception;
        public abstract void writeDevice() throws Exception;
        public abstract PdeDeviceAccessStatus closeDevice();
        public abstract PdeDeviceAccessStatus openDevice(PdeDevice dev, ArrayList<Object> paramList);
    };

    
    /**
     * Reader side: after openDevice, the getters expose the parsed registers, the EEPROM header
     * and the CSR-to-EEPROM address pairs; in the reader shown, those three return null before a
     * successful open.
     */
    public interface IDeviceReader {
        public abstract PdeDeviceAccessStatus openDevice(PdeDevice dev) throws PdeIllegalDeviceStructureException, IOException;
        public abstract PdeDeviceAccessStatus closeDevice();
        public abstract PdeDeviceKey getDeviceKey();
        public abstract String getDeviceFileName();
        public abstract ArrayList<PdeDevRegister> getPdeDevRegisterList();
        public abstract int[] getEepromHeader();
        public abstract ArrayList<PdeCsrEepromAddrPair> getCrsToEepromAddrMap();
        };
    
 
}
