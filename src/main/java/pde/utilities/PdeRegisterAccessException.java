package pde.utilities;

/**
 * Exception used when a register, EEPROM or flash access of a device fails.
 */
public class PdeRegisterAccessException extends PdeException{
    public PdeRegisterAccessException(int deviceId, long address, String msg){
        // The device id is printed as at least four hex digits, e.g. 0x12 as "0012".
        super("PDE: Register Access Error.", String.format("Device Id: %04X, Address: 0x%X. %s", deviceId, address, msg));
    }
}
