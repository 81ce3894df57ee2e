/*
 * Defines the base type for factories that build a device's operation form, plus a static lookup
 * that picks the factory for a device key by its device family. Callers get a factory through
 * getFormFactory and then call createOperationControl on it. Each group of families maps to one
 * shared singleton instance, so the lookup never creates a new object.
 */
package pde.controls;

import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.manager.DeviceOperations;
import pde.utilities.PdeUnknownDeviceException;

/**
 * <b><code>PecFormFactory</code></b>
 * <p/>
 * <code>PecFormFactory</code> is an abstract base class used to describe 
 * deviceFactory methods that are designed for the creation of forms and panes 
 * in the PDE UI.
 * <p/>
 * 
 */

public abstract class PecFormFactory {

    /**
     * Protected so that only subclasses, such as the singleton factories returned below, can
     * create instances.
     */
    protected PecFormFactory() {
    }
    
    /**
     * Creates the form control for a device operation
     *
     * @exception Exception if the control cannot be created
     */
    public abstract PecUserFormControl createOperationControl(
                               PdeDeviceKey  deviceKey,
                               DeviceOperations deviceOperations,
                               PdeDevice.PdeDeviceAccessMode accessMode,
                               String deviceFullUserName,
                               Object param)
        throws Exception;
        
	public static PecFormFactory getFormFactory(
            PdeDeviceKey deviceKey) throws PdeUnknownDeviceException {
		PecFormFactory factory = null;
		// Several families share one factory, so a new family needs its own case here. A family
		// with no case falls to default and throws.
		PdeDevice.PdeDeviceFamily family = deviceKey.getDeviceFamily();
		switch (family) {
			case AltairDeviceFamily:
			case AltairXLDeviceFamily:
			case DenebDeviceFamily:
			case SiriusDeviceFamily:
			case CygnusDeviceFamily:
			case DracoDeviceFamily:
			case MiraDeviceFamily:
			case Draco2DeviceFamily:
			case CapellaDeviceFamily:
			case Capella2DeviceFamily:
				factory = AltairFormFactory.singletonInstance;
				break;
			case AtlasDeviceFamily:
			case Atlas2DeviceFamily:
			case Atlas2LLCDeviceFamily:
				factory = PexAtlasFormFactory.singletonInstance;
				break;
	        case GenericDeviceFamily:
                factory = PexGenericFormFactory.singletonInstance;
                break;
	        case VegaDeviceFamily:
	            factory = VegaFormFactory.singletonInstance;
	            break;
	        case VegaLiteDeviceFamily:
                factory = VegaLiteFormFactory.singletonInstance;
                break;
	        case PbridgeDeviceFamily:
                factory = PbridgeFormFactory.singletonInstance;
                break;
            case SlcBridgeDeviceFamily:
                factory = Pex8111FormFactory.singletonInstance;
                break;
	        case PciType0DeviceFamily:
	        case PciType1DeviceFamily:
	          factory = PciNonPlxFormFactory.singletonInstance;
	          break;
			default:
				// The message gives the PCI device id in lower-case hex without padding; for
				// example, 0xABC appears as 'abc'.
				throw new PdeUnknownDeviceException("Invalid device type: "
						+ Integer.toHexString(deviceKey.getPciDeviceId()));
		}
		
		return factory;
	}

}
