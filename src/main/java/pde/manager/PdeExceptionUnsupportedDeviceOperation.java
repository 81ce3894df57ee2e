package pde.manager;

/**
 * This class which is derived from the Exception class can be used to indicate that an
 * unsupported operation is attempted while using the devices.
 */
public class PdeExceptionUnsupportedDeviceOperation extends Exception {

	/**
	 * Exception to denote an unsupported operation
	 * @param op
	 */
	public PdeExceptionUnsupportedDeviceOperation(DeviceOperations op) {
		// The message names the operation through its toString(); a null op throws
		// NullPointerException.
		super("Device Operation : " + op.toString() + " not supported");
	}
}
