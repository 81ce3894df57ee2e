/*
 * Chooses the EEPROM image reader or writer class for a device from the family in its key.
 * getBinDeviceReader builds a reader for a binary image file, and getEepromBinDeviceWriter builds
 * a writer bound to a device proxy. Both switch on key.family and throw PdeUnknownDeviceException,
 * naming the PCI device ID in hex, for any family without a case. Each call returns a new object.
 */
package pde.device.lib;

import java.io.IOException;

import pde.device.lib.atlas.PdeAtlasFlashWriter;
import pde.device.lib.atlas.PdeAtlasSbrBinImageReader;
import pde.utilities.PdeIllegalDeviceKeySettingException;
import pde.utilities.PdeUnknownDeviceException;

public class PdeIDeviceAccessFactory {


    /**
     * ntPort is passed on only for the Deneb and Sirius families; every other case ignores it.
     */
    public static IDeviceAccess.IDeviceReader getBinDeviceReader(String fileName, PdeDeviceKey key, int ntPort) throws PdeUnknownDeviceException, PdeIllegalDeviceKeySettingException, IOException {


        IDeviceAccess.IDeviceReader reader = null;

        switch (key.family) {
            
            // Altair through Mira all share the one-argument PdeAltairEepromBinImageReader.
            case AltairDeviceFamily:

                reader = new PdeAltairEepromBinImageReader(fileName);
                break;

            case AltairXLDeviceFamily:

            	reader = new PdeAltairEepromBinImageReader(fileName);
                break;

            case CygnusDeviceFamily:

            	reader = new PdeAltairEepromBinImageReader(fileName);
                break;
                
            case DracoDeviceFamily:

            	reader = new PdeAltairEepromBinImageReader(fileName);
                break;
                
            case Draco2DeviceFamily: 

                reader = new PdeAltairEepromBinImageReader(fileName);
                break;
           
                case CapellaDeviceFamily: 

                reader = new PdeAltairEepromBinImageReader(fileName);
                break;
                case Capella2DeviceFamily: 

                reader = new PdeAltairEepromBinImageReader(fileName);
                break;         		
                
                case MiraDeviceFamily: 

                reader = new PdeAltairEepromBinImageReader(fileName);
                break;		  
                case DenebDeviceFamily: 

                reader = new PdeAltairEepromBinImageReader(fileName,ntPort);
                break;		  
      
                case SiriusDeviceFamily: 

                reader = new PdeAltairEepromBinImageReader(fileName,ntPort);
                break;		                  
              
             // SlcBridge uses Pde8111EepromBinImageReader, while Vega, VegaLite and Pbridge share
             // PdeEepromBinImageReader.
             case SlcBridgeDeviceFamily:
                reader = new Pde8111EepromBinImageReader(fileName);
                break;	
             case VegaDeviceFamily:             	
             case VegaLiteDeviceFamily:
             case PbridgeDeviceFamily:
            	reader = new PdeEepromBinImageReader(fileName);                 
                break;	
        // The three Atlas families use PdeAtlasSbrBinImageReader.
        case AtlasDeviceFamily:
        case Atlas2DeviceFamily:
            case Atlas2LLCDeviceFamily:

                reader = new PdeAtlasSbrBinImageReader(fileName);
                break;
                
            default:
            
            	// Only the families listed above are accepted; a new family needs a case here and
            	// in the writer switch, or it gets this exception.
            	throw (new PdeUnknownDeviceException("Device Type " + Integer.toHexString(key.getPciDeviceId())+    "does not support variable EEPROM addressing."));   
            
    }

    
    return reader;
    
    
    }
 
    /**
     * Families from Altair through SlcBridge get a Pde8111EepromWriter, Vega, VegaLite and Pbridge
     * get PdeEepromWriter, and the Atlas families get PdeAtlasFlashWriter.
     */
    public static IDeviceAccess.IDeviceWriter getEepromBinDeviceWriter(PdeDeviceProxy devProxy) throws PdeUnknownDeviceException {


    	IDeviceAccess.IDeviceWriter writer = null;

        switch (devProxy.getKey().family) {
            case AltairDeviceFamily:

            	writer = new Pde8111EepromWriter(devProxy);
                break;

            case AltairXLDeviceFamily:

            	writer = new Pde8111EepromWriter(devProxy);
                break;

            case CygnusDeviceFamily:

            	writer = new Pde8111EepromWriter(devProxy);
                break;
            case DracoDeviceFamily:

            	writer = new Pde8111EepromWriter(devProxy);
                break;


            case Draco2DeviceFamily: 

            	writer = new Pde8111EepromWriter(devProxy);
                break;
            case CapellaDeviceFamily: 

            	writer = new Pde8111EepromWriter(devProxy);
                break;
            case Capella2DeviceFamily: 

            	writer = new Pde8111EepromWriter(devProxy);
                break;            
            case MiraDeviceFamily: 

            	writer = new Pde8111EepromWriter(devProxy);
                break;
            // Deneb and Sirius have no break, so control falls through to the SlcBridge case; each
            // assignment builds a new writer, and the one made in the SlcBridge case is the one
            // returned, so any other writer set in these two cases would be replaced.
            case DenebDeviceFamily:
            	writer = new Pde8111EepromWriter(devProxy);
            case SiriusDeviceFamily:
            	writer = new Pde8111EepromWriter(devProxy);      
                case SlcBridgeDeviceFamily:
                 	writer = new Pde8111EepromWriter(devProxy);
            		
                break;               
            case VegaDeviceFamily: 
            case VegaLiteDeviceFamily: 
            case PbridgeDeviceFamily: 

            	writer = new PdeEepromWriter(devProxy);
                break;
        case AtlasDeviceFamily:
        case Atlas2DeviceFamily:
        case Atlas2LLCDeviceFamily:
        	
        	writer = new PdeAtlasFlashWriter(devProxy);
        	break;
        	
            default:

            	throw (new PdeUnknownDeviceException("Device Type " + Integer.toHexString(devProxy.getKey().getPciDeviceId())+    "does not support variable EEPROM addressing.")); 


    }

    	return writer;
    }
}
