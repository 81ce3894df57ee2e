/*
 * Maps a device key's family to the remote device class that wraps it, and builds that object from
 * the device handle, the key and the remote library handle. Callers go through the shared
 * Singleton instance. They get a family-specific subclass, the base PdeRemDevice for the generic
 * PCI and bridge families, or a PdeUnknownDeviceException for any family not listed.
 */
package pde.device.lib;

import java.net.UnknownHostException;
import java.rmi.RemoteException;

import pde.device.lib.atlas.PdeAtlasRemDevice;
import pde.remote.lib.PdeRemLib;
import pde.utilities.PdeUnknownDeviceException;

public class PdeRemDeviceFactory
{
	
	
	/**
	 * Shared instance; because the constructor is protected, code outside this package and its
	 * subclasses can reach the factory only through this field.
	 */
	public static PdeRemDeviceFactory Singleton = new PdeRemDeviceFactory();
	
	/**
	 * make constructor protected here.
	 */
	protected PdeRemDeviceFactory()
	{
		
	}
	
	/**
	 * This method returns the appropriate remote device class instance.
	 * @param devHandle : handle of the device.
	 * @param remServer : handle to the remote client of PDE.
	 * @param key : the device key which identifies the device.
	 * @return : remote device instance.
	 * @throws PdeUnknownDeviceException 
	 */
	public PdeRemDevice CreateDevice(int devHandle, PdeRemLib remServer, PdeDeviceKey key) throws PdeUnknownDeviceException,
	                                                                                               UnknownHostException,
	                                                                                               RemoteException
	{
		PdeRemDevice remDevice = null;
		
		// Several families share one class: Atlas, Atlas2 and Atlas2LLC all give
		// PdeAtlasRemDevice, and Draco and Cygnus both give PdeCygnusRemDevice, so supporting a
		// new family means adding a case label here.
		switch(key.getDeviceFamily())
		{
		    case VegaLiteDeviceFamily:
		    case VegaDeviceFamily:
		    case PbridgeDeviceFamily:
		    case PciType0DeviceFamily:
		    case PciType1DeviceFamily:
			    remDevice = new PdeRemDevice(devHandle, key, remServer);
			    break;
			    
			    
			case AtlasDeviceFamily:
			case Atlas2DeviceFamily:
			case Atlas2LLCDeviceFamily:
				remDevice = new PdeAtlasRemDevice(devHandle, key, remServer);
				
				break;
				
			case Draco2DeviceFamily:
				remDevice = new PdeDraco2RemDevice(devHandle, key, remServer);
				break;
				
			// Capella builds the same PdeDraco2RemDevice as Draco2, while Capella2 has its own
			// class.
			case CapellaDeviceFamily:
				remDevice = new PdeDraco2RemDevice(devHandle, key, remServer);
				break;
				
			case Capella2DeviceFamily:
				remDevice = new PdeCapella2RemDevice(devHandle, key, remServer);
				break;
				
			case MiraDeviceFamily:
				remDevice = new PdeMiraRemDevice(devHandle, key, remServer);
				break;
			
			case CygnusDeviceFamily:
			case DracoDeviceFamily:
				remDevice = new PdeCygnusRemDevice(devHandle, key, remServer);
				break;
				
		    case AltairDeviceFamily:
		    case AltairXLDeviceFamily:
		    case DenebDeviceFamily:
		    case SiriusDeviceFamily:
		    	remDevice = new PdeAltairRemDevice(devHandle, key, remServer);
		    	break;
		    	
		    case SlcBridgeDeviceFamily:
		    	remDevice = new Pde8111RemDevice(devHandle, key, remServer);
		    	break;
		    
		    
		    // Any family without a case ends here, so the method never returns null.
		    default:
		    	throw new PdeUnknownDeviceException("Device has variable EEPROMS: " + key.getUserName());
		}
		
		return remDevice;
	}
}
