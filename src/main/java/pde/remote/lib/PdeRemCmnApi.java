/*
 * Exposes native device-access routines as a remote RMI object and adds an inactivity timeout that
 * ends the service. Each wrapper calls one native method, which fills an out-parameter: a
 * one-element array, a StringBuffer holding decimal text, or a holder object. The int it returns
 * is compared with the PLX_SUCCESS ordinal, and on mismatch the wrapper throws, logs, or returns a
 * fallback value. The static block loads the native library before any instance exists, so every
 * native method is linked before use. Callers keep the service alive through keepAlive, which
 * cancels and reschedules a single stop task on a one-thread scheduler, and they register client
 * IDs so that the last shutdown(clientID) stops the server.
 */
package pde.remote.lib;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import pde.ServerConstants;
import pde.remote.lib.PdeRemDefines.PDE_EEPROM_STATUS;
import pde.remote.lib.PdeRemDefines.RETURN_CODE;
import pde.utilities.PdeAPIErrorReturnedException;
import pde.utilities.PdeUnsupportedException;

public class PdeRemCmnApi extends UnicastRemoteObject implements PdeRemLib {
	
	private static final long serialVersionUID = 3850361358461845237L;
	/**
	 * Plain value kept only for the getter and setter below; it is null until setChannelName is
	 * called.
	 */
	private String channelName;
	
	
	/**
	 * Constructor
	 * @throws RemoteException
	 */
	public PdeRemCmnApi() throws RemoteException {		
		// Field initializers have already run here, so the scheduler exists. TIMEOUT_IN_SECONDS is
		// still 0, so this call records the ping time but schedules no stop task: a new server
		// stays up until setServerTimeoutInSeconds gives a positive value.
		this.keepAlive();
		try {
			// A failed version check is only logged as a warning, and construction continues; the
			// device count below is also only logged, never checked.
			this.getVersion();
		} catch (PdeAPIErrorReturnedException e1) {
			ServerConstants.SERVER_LOGGER.log(Level.WARNING, "API Version Check", e1);
		}
		final int num = this.getNumberOfDevices();
		ServerConstants.SERVER_LOGGER.info("num devices found = " + num);
	}
	
	
	/**
	 * Get API Version 
	 * @return devVersion
	 * @throws PdeAPIErrorReturnedException
	 */
	public static PDE_REVISION getVersion() throws PdeAPIErrorReturnedException {
		
		// The native call fills rev in place. Its int result is treated as a RETURN_CODE ordinal
		// and indexed into values() for the message, so it must be within the enum's range.
		final PDE_REVISION rev = new PDE_REVISION();
		final int rc = pdecam_get_revision_info(rev);
		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			throw new PdeAPIErrorReturnedException("The method configRead returned error."+ RETURN_CODE.values()[rc]);
		}
		ServerConstants.SERVER_LOGGER.info("\t ## API Major = " + rev.api.major + "\n\t ## API Minor = " + rev.api.minor +  "\n\t ## API Major = " + rev.api.rev);
		ServerConstants.SERVER_LOGGER.info("\t ## Driver Major = " + rev.driver.major +"\n\t ## Driver Minor = " + rev.driver.minor +"\n\t ## Driver Major = " + rev.driver.rev);
		return rev;
	}
	
	/**
	 * Static native, so getVersion can call it without an instance; it is linked by the library
	 * that the static block loads.
	 */
	public native static int pdecam_get_revision_info(PDE_REVISION revision);
	
	/**
	 * Scan I2C slave device
	 * @param props
	 */
	@Override
	public void scanI2cSlaveDevice(final PDECAM_I2C_MODE_PROPS props)  {
		
		int rc = RETURN_CODE.PLX_UNSUPPORTED.ordinal();
		
		ServerConstants.SERVER_LOGGER.info("i2c slave scan :: slave addr = " + props.slaveAddr );
        // Only addresses 0x00 to 0x7F, the range of a 7-bit I2C address, reach the native scan;
        // any larger address does nothing. The scan result is only logged, so callers get no
        // return value or exception either way.
        if (props.slaveAddr <  0x80) {
            ServerConstants.SERVER_LOGGER.info("slave addr < 0x80");
    		rc = pdecam_i2c_scan_for_device(props);
    		ServerConstants.SERVER_LOGGER.info("I2C scan result = " + rc);
        }

	}
	
	public native int pdecam_i2c_scan_for_device(final PDECAM_I2C_MODE_PROPS props);

	/**
	 * Scan MDIO slave device
	 * @param props
	 */
	@Override
	public void scanMdioSlaveDevice(final PDECAM_MDIO_MODE_PROPS props) throws RemoteException {
		
		int rc = RETURN_CODE.PLX_UNSUPPORTED.ordinal();
		// As with the I2C scan, the result is only logged, and no address filter is applied before
		// the native call.
		rc = pdecam_mdio_scan_for_device(props);
		ServerConstants.SERVER_LOGGER.info("MDIO scan result = " + rc);
	}
	
	public native int pdecam_mdio_scan_for_device(final PDECAM_MDIO_MODE_PROPS props);
	
	/**
	 * Scan SDB slave device
	 * @param props
	 */
	@Override
	public void scanSdbSlaveDevice(final PDECAM_SDB_MODE_PROPS props) throws RemoteException {
		
		int rc = RETURN_CODE.PLX_UNSUPPORTED.ordinal();
		// Same pattern as the MDIO scan: the native result is logged and never reaches the caller.
		rc = pdecam_sdb_scan_for_device(props);
		ServerConstants.SERVER_LOGGER.info("SDB scan result = " + rc);
	}
	
	public native int pdecam_sdb_scan_for_device(final PDECAM_SDB_MODE_PROPS props);
	
	
	/**
	 * get number of devices present in the system
	 * @return Number of devices present
	 */
	@Override
	public int getNumberOfDevices() {
		
	    // Pass-through with no return-code check; whatever count the native side reports is
	    // returned as is.
	    return pdecam_get_num_devices();
	}

	public native int pdecam_get_num_devices();
	
	
	/**
	 * get Device Info
	 * @param devHandle
	 * @return PLX_DEVICE_KEY
	 * @throws PdeAPIErrorReturnedException 
	 */
	@Override
	public PLX_DEVICE_KEY getDeviceInfo(final int deviceHandle) throws PdeAPIErrorReturnedException {
		
		final PLX_DEVICE_KEY deviceKey = new PLX_DEVICE_KEY();
		
		ServerConstants.SERVER_LOGGER.info("\t ## NATIVE CALL :: pdecam_get_device_key(" + deviceHandle + "," + deviceKey + ")");
		// The native call fills the fields of deviceKey in place; the handle selects the device.
		int rc = pdecam_get_device_key(deviceHandle, deviceKey);
		// These logs run before the return code is checked, so a failed call still logs whatever
		// the key holds at that point before the method throws.
		ServerConstants.SERVER_LOGGER.info("\t ## Device =" + Integer.toHexString(deviceKey.DeviceId) +" Revision = " + Integer.toHexString(deviceKey.Revision));
		ServerConstants.SERVER_LOGGER.info("\t ## B:F:S =" + deviceKey.bus +":"+ deviceKey.function + ":" + deviceKey.slot);
		
		ServerConstants.SERVER_LOGGER.info("Is subordinate? = " + deviceKey.isSubordinate+ " API mode =" + deviceKey.getApiType());
		ServerConstants.SERVER_LOGGER.info("Chip type device Id =" + Long.toHexString(deviceKey.chipType.deviceId) + " revision id =" + Integer.toHexString(deviceKey.chipType.revisionId) + " vendor id=" + Integer.toHexString(deviceKey.chipType.vendorId) + " device type = " + deviceKey.chipType.dev_type + " type = " + deviceKey.chipType.type);
		ServerConstants.SERVER_LOGGER.info("Header type " + deviceKey.headerType);
		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			throw new PdeAPIErrorReturnedException("The method configRead returned error."+ RETURN_CODE.values()[rc]);
		}
		return deviceKey;
	}


	public native int pdecam_get_device_key(int fd, PLX_DEVICE_KEY deviceKey);
	
	
	/**
	 * PCI Configuration registers access
	 * @param devHandle : device handle
	 * @param offset : register offset number
	 * @return Register Value 
	 * @throws PdeAPIErrorReturnedException 
	 */
	@Override
	public long configRead(final int deviceHandle, final long offset) throws PdeAPIErrorReturnedException {
		
		long reg = 0;
		final int [] value = new int[1];
		
		// value is a one-element array used as an out-parameter; the native side writes the 32-bit
		// register into value[0].
		final int rc = pdecam_pci_register_read(deviceHandle, offset, value);
		// Masking turns the signed int into an unsigned 32-bit value. For example, bits 0xFFFFFFFF
		// arrive as -1 and become 4294967295, instead of sign-extending to 0xFFFFFFFFFFFFFFFF. The
		// value is logged before rc is checked.
		reg = value[0] & 0xFFFFFFFFL;
		ServerConstants.SERVER_LOGGER.info("\t ## devHandle " + deviceHandle + "         PCI register read " + Long.toHexString(reg));
		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			throw new PdeAPIErrorReturnedException("The method configRead returned error."+ RETURN_CODE.values()[rc]);
		}
		return reg;

	}

	/*
	 * JNI Layer
	 */
	
	public native int pdecam_pci_register_read(final int fd,final long offset,final int [] value);
	

	/**
	 * Writes PDE PCI Configuration Register
	 * @param devHandle : device handle
	 * @param offset : register offset number
	 * @param value : data
	 * @throws PdeAPIErrorReturnedException
	 */
	@Override
	public void configWrite(final int deviceHandle,final long offset,final long reg) throws PdeAPIErrorReturnedException {
				
		// reg is passed to the native side as a full long; no narrowing to 32 bits is done in
		// Java.
		final int rc = pdecam_pci_register_write(deviceHandle, offset, reg);
		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			throw new PdeAPIErrorReturnedException("The method configWrite returned error for offset " + offset + RETURN_CODE.values()[rc]);
		}

	}
	
	public native int pdecam_pci_register_write(final int fd,final long offset,final long value);
	
	
	/**
	 * Port Configuration Register Reads
	 * @param devHandle : device handle
	 * @param offset : register offset number
	 * @return reg : Register Value 
	 * @throws PdeAPIErrorReturnedException
	 */
	@Override
	public long portConfigRead(final int deviceHandle, final long offset)  throws PdeAPIErrorReturnedException {
		
		long reg = 0;
		final int [] value = new int[1];
		// Same out-parameter and masking pattern as configRead, but for the port configuration
		// registers, and without logging.
		final int rc = pdecam_port_config_read(deviceHandle,offset,value);
		reg = value[0] & 0xFFFFFFFFL;
		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			throw new PdeAPIErrorReturnedException("The method portConfigRead returned error."+ RETURN_CODE.values()[rc]);
		}
		return reg;
	}

	public native int pdecam_port_config_read(final int fd,final long offset,final int [] data);
	
	
	/**
	 *  Writes Port Configuration register 
	 * @param devHandle: device handle 
	 * @param offset : register offset number
	 * @param value : register value
	 * @throws PdeAPIErrorReturnedException
	 */
	@Override
	public void portConfigWrite(final int deviceHandle, final long offset,final  long reg) throws PdeAPIErrorReturnedException {
		
		final int rc = pdecam_port_config_write(deviceHandle, offset, reg);
		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			throw new PdeAPIErrorReturnedException("The method memWrite returned error for offset " + offset + RETURN_CODE.values()[rc]);
		}	
	}
	

	public native int pdecam_port_config_write(final int fd,final long offset,final long value);
	
	
	/**
	 *  Performs Memory Read
	 * @param devHandle : device handle
	 * @param offset    : register offset number
	 * @return value : register value
	 * @throws PdeAPIErrorReturnedException
	 */
	@Override
	public long memRead(final int deviceHandle,final long offset) throws PdeAPIErrorReturnedException {
				
		long reg = 0;
		final int [] value = new int[1];
		// Same one-element out-parameter as configRead; the 32-bit result is masked to an unsigned
		// long before the check.
		final int rc = pdecam_mmap_register_read(deviceHandle, offset, value);
		reg = value[0] & 0xFFFFFFFFL;
		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			throw new PdeAPIErrorReturnedException("The method memRead returned error for offset" + offset + RETURN_CODE.values()[rc]);
		}	
		return reg;
	}

	public native int pdecam_mmap_register_read(final int fd,final long offset,final int [] value);

	

	/**
	 *  Performs Multiple Memory Reads
	 * @param devHandle : device handle 
	 * @param offset : register offset number
	 * @param num    : number of reads
	 * @return Register values
	 * @throws PdeAPIErrorReturnedException
	 */
	@Override
	public long[] memBlockRead(final int deviceHandle,final long offset,final int num) throws PdeAPIErrorReturnedException {
		
		int rc = RETURN_CODE.PLX_INVALID_REGISTER.ordinal();
		// num sizes the result. A negative num throws NegativeArraySizeException before any read,
		// and num 0 returns an empty array without calling the native side.
		final long [] buf = new long[num];
		boolean failedRead = false;
		final int [] value = new int[1];

		for(int index=0; index<num; index++) {
			// Words are read 4 bytes apart: offset 0x100 with num 3 reads 0x100, 0x104 and 0x108.
			rc = pdecam_mmap_register_read (deviceHandle, offset+index*4, value);
			if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
				// A failure does not stop the loop, so every remaining offset is still read. The
				// throw after the loop then means no buffer reaches the caller if any single read
				// failed.
				failedRead = true;
			}
			buf[index] = value[0] & 0xFFFFFFFFL;
		}
		
		ServerConstants.SERVER_LOGGER.info("=====> Read failed ?? " + failedRead + "    Buf Length = " + buf.length);
		if(failedRead) {
			throw new PdeAPIErrorReturnedException("The method memBlockRead returned error for offset " + offset);
		}
		return buf;
	}
	
	/**
	 * Performs Memory Write
	 * @param devHandle :device handle 
	 * @param offset 	: register offset number
	 * @param value		: register value
	 * @throws PdeAPIErrorReturnedException 
	 */
	@Override
	public void memWrite(final int deviceHandle, final long offset, final long reg) throws PdeAPIErrorReturnedException {
							
		// Single write with no logging; reg is passed through as a long.
		final int rc = pdecam_mmap_register_write(deviceHandle,offset,reg);
		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			throw new PdeAPIErrorReturnedException("The method memWrite returned error for offset " + offset + RETURN_CODE.values()[rc]);
		}	
	}
	

	public native int pdecam_mmap_register_write(final int fd,final long offset,final long value);
	
	
	@Override
	public void ioRead(final int deviceHandle, final long offset, final long reg) {
	}

	

	@Override
	public void ioWrite(final int deviceHandle, final long offset, final long reg)  {
	} 
	
		
	
	/**
	 *  Probe EEPROM presence 
	 * @param deviceHandle	: device handle	
	 * @return : PDE_EEPROM_STATUS.PDE_EEPROM_BAD_HEADER       : Bad or no EEPROM header
	 *                           PDE_EEPROM_STATUS.PDE_EEPROM_BLANK            : EEPROM is blank (erased)
	 *                           PDE_EEPROM_STATUS.PDE_EEPROM_VALID            : Good EEPROM header and CRC
         *                           PDE_EEPROM_STATUS.PDE_EEPROM_UNKNOWN          : Unknown contents or failure
	 */
	@Override
	public PDE_EEPROM_STATUS eepromPresent( final int deviceHandle ) {
		
		int rc = RETURN_CODE.PLX_EEPROM_NOT_PRESENT.ordinal();
		int eepromStatus = PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_INVALID.ordinal();
		// The native result is itself a PDE_EEPROM_STATUS ordinal and is used directly as an index
		// into values(), so it must be in range. rc is an int passed by value as an input, and
		// failure comes back only as a status constant, never as an exception.
		eepromStatus = pdecam_eeprom_present(deviceHandle, rc);
		ServerConstants.SERVER_LOGGER.info("\t ## eeprom status = " + PDE_EEPROM_STATUS.values()[eepromStatus]);
		return PDE_EEPROM_STATUS.values()[eepromStatus];
	}

	public native int pdecam_eeprom_present(int fd, int rc);

	
	
	/**
	 *  Probe EEPROM presence
	 * @param deviceHandle	: device handle	
	 * @return BOOLEAN  	: true/false
	 */
	@Override
	public boolean probeEepromPresence( final int deviceHandle ) {
		
		int rc = RETURN_CODE.PLX_EEPROM_NOT_PRESENT.ordinal();
		boolean eepromStatus = false;
		// The native boolean is returned as is; rc is only an input here.
		eepromStatus = pdecam_eeprom_probe(deviceHandle, rc);
		ServerConstants.SERVER_LOGGER.info("\t ## eepromStatus  = " + eepromStatus);

		return eepromStatus;
	}

	public native boolean pdecam_eeprom_probe(int fd, int rc);
	
	
	/**
	 * EEPROM register read 
	 * @param devHandle	: device handle	
	 * @param offset	: register offset
	 * @return long value
	 * @throws PdeAPIErrorReturnedException
	 */
	@Override
	public long eepromRead(final int deviceHandle,final long offset) throws PdeAPIErrorReturnedException {
		
		long value = 0L;
		final int [] buf = new int[1];
		// Unlike memRead, the mask is applied only after the success check, and the value is
		// logged only on success.
		final int rc = pdecam_eeprom_read(deviceHandle, offset, buf);
		
		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			throw new PdeAPIErrorReturnedException("The method eepromRead returned error for offset " + offset);
		}	
		value = buf[0] & 0xFFFFFFFFL;
		ServerConstants.SERVER_LOGGER.info("EEPROM READ.......\thandle=" + deviceHandle + "\toffset=" + offset + "\tvalue=" + Long.toHexString(value));
		return value;
	}

	public native int pdecam_eeprom_read(int fd, long offset, int []buf);
	
	
	/**
	 * EEPROM register write
	 * @param devHandle : device handle
	 * @param offset	: register offset
	 * @param value		: register value
	 * @throws PdeAPIErrorReturnedException 
	 */
	@Override
	public void eepromWrite(final int deviceHandle,  final long offset, final long value) throws PdeAPIErrorReturnedException {
		
		// Logged before the write, so the attempt appears in the log even when the native call
		// then fails.
		ServerConstants.SERVER_LOGGER.info("EEPROM WRITE.......\thandle=" + deviceHandle + "\toffset=" + offset + "\tvalue=" + Long.toHexString(value));
		final int rc = pdecam_eeprom_write(deviceHandle,offset,value);
		ServerConstants.SERVER_LOGGER.info("RC = " + rc);

		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			throw new PdeAPIErrorReturnedException("The method eepromWrite returned error for offset " + offset + RETURN_CODE.values()[rc]);
		}	

	}
	
	public native  int pdecam_eeprom_write(int fd, long offset, long value);

	
	/**
	 * CRC Update
	 * @param deviceHandle	: device handle	
	 * @param bUpdateEeprom	: boolean
	 * @return long value
	 */
	@Override
	public long eepromCrcUpdate(final int deviceHandle, final boolean bUpdateEeprom) {
		
		long crc = 0;
		final StringBuffer strCrc = new StringBuffer("");
		// Java strings are immutable, so a StringBuffer is the out-parameter: the native side
		// appends the CRC as decimal text. bUpdateEeprom is forwarded unchanged.
		final int rc = pde_cam_eeprom_crc_udpdate(deviceHandle, strCrc , bUpdateEeprom);
		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			// Failure here throws the unchecked IllegalStateException rather than
			// PdeAPIErrorReturnedException, so the method declares no checked exception.
			throw new IllegalStateException("The method eepromCrcUpdate returned error."+ RETURN_CODE.values()[rc]);
		}
		// The text is parsed as decimal: "305419896" becomes 0x12345678, which is logged as
		// 12345678. Text that is not a decimal number makes Long.parseLong throw
		// NumberFormatException.
		crc = Long.parseLong(strCrc.toString());
		ServerConstants.SERVER_LOGGER.info("\t ## CRC = " + Long.toHexString(crc));
		return crc;
	}

	public native int pde_cam_eeprom_crc_udpdate(final int fd, final StringBuffer crcBuf, final boolean updateEeprom);
	
	
	
	/**
	 * CRC Get
	 * @param device_handle
	 * @return CRC value
	 */
	@Override
	public long getEepromCrc(final int device_handle) {
		
		long crc = 0L;
		final StringBuffer strCrc = new StringBuffer("");
		// Same StringBuffer out-parameter and decimal parse as eepromCrcUpdate; the option
		// argument is passed as 0.
		final int rc = pde_cam_eeprom_crc_get(device_handle, strCrc , 0);
		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			throw new IllegalStateException("The method getEepromCrc returned error."+ RETURN_CODE.values()[rc]);
		}
		crc = Long.parseLong(strCrc.toString());
		ServerConstants.SERVER_LOGGER.info("\t ## CRC = " + Long.toHexString(crc));
		return crc;
	}

	public native int pde_cam_eeprom_crc_get(final int fd, final StringBuffer crcBuf, final int option);
	
	
	/**
	 *   Performs Block Read of EEPROM register contents 
	 *   @param deviceHandle	: device handle	
	 *   @param offset			: register offset	
	 *   @param num 			: number of registers to be read
	 *   @return long value
	 * @throws PdeAPIErrorReturnedException 
	 */
	@Override
	public long[] eepromBlockRead(final int deviceHandle, final long offset,final int num) throws PdeAPIErrorReturnedException {
		
		// Negative num throws NegativeArraySizeException here; num 0 returns an empty array
		// without any native call.
		final long [] buf = new long[num];
		int rc = RETURN_CODE.PLX_INVALID_REGISTER.ordinal();
		final int []values = new int[1];
		
		for(int index=0; index<num; index++) {
			// Unlike memBlockRead, offsets step by 1, not 4: offset 0x10 with num 3 reads 0x10,
			// 0x11 and 0x12.
			rc = pdecam_eeprom_read(deviceHandle, offset+ index, values);
			if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
				// The first failing read throws at once and discards values already read. The end
				// address in the message is offset+num, one past the last offset read: for 0x10
				// and 3 it shows 13.
				throw new PdeAPIErrorReturnedException("Block Read Failed: Start Addr: " + Long.toHexString(offset) + " End Addr: %2." + Long.toHexString((offset+num)) + RETURN_CODE.values()[rc]);
			}
			buf[index] = values[0] & 0xFFFFFFFFL;
		}
		
		return buf;
	}


	@Override
	public byte flashReadOffset(final int deviceHandle, final int chipSel, final long offset) throws PdeAPIErrorReturnedException {
		
		byte value = 0;
		final byte [] buffer = new byte[1];
		// A single byte is read through the block-read native call, using a one-byte buffer and
		// buffer.length as the size.
		final int rc = pdecam_flash_read_buffer(deviceHandle, chipSel, offset, buffer, buffer.length);
		
		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			throw new PdeAPIErrorReturnedException("The method flashRead returned error for offset " + offset);
		}	
		value = buffer[0];
		// Long.toHexString widens the signed byte with sign extension, so byte 0x7F logs as 7f but
		// 0xFF logs as ffffffffffffffff. The returned byte is also signed, so a caller wanting 0
		// to 255 must mask it with 0xFF.
		ServerConstants.SERVER_LOGGER.info("EEPROM READ.......\thandle=" + deviceHandle + "\toffset=" + offset + "\tvalue=" + Long.toHexString(value));
		return value;
	}
	
	
	@Override
	public void flashWriteOffset(final int deviceHandle, final int chipSel, final long offset, final byte value, final boolean noCpuReset) throws PdeAPIErrorReturnedException {
		
		ServerConstants.SERVER_LOGGER.info("EEPROM WRITE.......\thandle=" + deviceHandle + "\toffset=" + offset + "\tvalue=" + Long.toHexString(value));
		// Wraps the single byte in an array so the block-write native call can be reused;
		// noCpuReset is forwarded unchanged.
		final byte [] buffer = { value };
		final int rc = pdecam_flash_write_buffer(deviceHandle, chipSel, offset, buffer, buffer.length, noCpuReset);
		ServerConstants.SERVER_LOGGER.info("RC = " + rc);

		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			throw new PdeAPIErrorReturnedException("The method flashWrite returned error for offset " +
					offset + RETURN_CODE.values()[rc]);
		}	

	}


	@Override
	public byte[] flashReadBlock(final int deviceHandle, final int chipSel, final long offset, final int size) throws PdeAPIErrorReturnedException, RemoteException {
		
		// size sets both the buffer length and the byte count passed to the native side; a
		// negative size throws NegativeArraySizeException before the call.
		final byte [] byteBuf = new byte[size];
		final int rc = pdecam_flash_read_buffer(deviceHandle, chipSel, offset, byteBuf, size);
		
		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			throw new PdeAPIErrorReturnedException("The method flashRead returned error for offset " + offset);
		}

		return byteBuf;
		
	}

	public native int pdecam_flash_read_buffer(final int fd, final int chipSel, final long offset, final byte[] buffer, final int size);
	
	
	
	@Override
	public void flashWriteBlock(final int deviceHandle, final int chipSel, final long offset, final byte[]  buffer, final boolean noCpuReset) throws PdeAPIErrorReturnedException, RemoteException {
				
		// The whole buffer is written, since its length is the size; a null buffer throws
		// NullPointerException here.
		final int size = buffer.length;
		
		final int rc = pdecam_flash_write_buffer(deviceHandle, chipSel, offset, buffer, size, noCpuReset);
		ServerConstants.SERVER_LOGGER.info("RC = " + rc);

		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			throw new PdeAPIErrorReturnedException("The method flashWrite returned error for offset " + offset + RETURN_CODE.values()[rc]);
		}	

	}
	
	public native int pdecam_flash_write_buffer(final int fd, final int chipSel, final long offset, final byte[] buffer, int size, final boolean noCpuReset);


	@Override
	public void flashErase(final int deviceHandle, final int chipSel, final long offset, final int size, final boolean noCpuReset) throws PdeAPIErrorReturnedException {
		
		// offset and size go to the native erase unchanged; no range or alignment check is done in
		// Java.
		final int rc = pdecam_flash_erase(deviceHandle, chipSel, offset, size, noCpuReset);
		ServerConstants.SERVER_LOGGER.info("RC = " + rc);

		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			throw new PdeAPIErrorReturnedException("The method flashWrite returned error for offset " + offset + RETURN_CODE.values()[rc]);
		}	

	
	}
	
	public native int pdecam_flash_erase(final int fd, final int chipSel, final long offset, final int size, final boolean noCpuReset);

	
	@Override
	public PEX_SPI_OBJ getFlashProperties(final int deviceHandle, final int chipSel)  throws PdeAPIErrorReturnedException, RemoteException {
		
		final PEX_SPI_OBJ spiObj = new PEX_SPI_OBJ();
		
		// The native call fills the fields of spiObj in place; spiObj is returned only when the
		// call succeeds.
		final int rc = pdecam_get_flash_properties(deviceHandle, chipSel, spiObj);
		ServerConstants.SERVER_LOGGER.info("RC = " + rc);

		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			throw new PdeAPIErrorReturnedException("The method getFlashProperties returned error  " + RETURN_CODE.values()[rc]);
		}	

		return spiObj;
	}

	public native int pdecam_get_flash_properties(final int fd, final int chipSel, final PEX_SPI_OBJ props);
	
	

	@Override
	public boolean isFlashOperationInProgress(final int deviceHandle,final PEX_SPI_OBJ spiObj)  throws PdeAPIErrorReturnedException, RemoteException {
		
		// Any non-success code is reported as true, including errors, so a failed status query
		// looks the same as an operation still in progress. spiObj has the type that
		// getFlashProperties returns.
		final int rc = pdecam_get_flash_status(deviceHandle, spiObj);
		ServerConstants.SERVER_LOGGER.info("RC = " + rc);
		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			return true;
		}

		return false;
	}

	public native int pdecam_get_flash_status(final int fd, final PEX_SPI_OBJ spiObj);
	
	
	/**
	 * Port Info
	 * @param devHandle:  device handle	
	 * @param refresh	: boolean
	 * @return PLX_PORT_INFO	: Port Information Structure
	 */
	@Override
	public PLX_PORT_INFO getPortInfo(final int deviceHandle, final boolean refresh) {
		
		final PLX_PORT_INFO portInfo = new PLX_PORT_INFO();
		// The native call fills portInfo in place, and refresh is forwarded unchanged.
		final int rc = pdecam_get_port_info(deviceHandle, refresh, portInfo);
		if(rc == RETURN_CODE.PLX_SUCCESS.ordinal()) {
		}
		
		return portInfo;
	}

	public native int pdecam_get_port_info(final int fd,final boolean refresh, final PLX_PORT_INFO portInfo);
	
	
	/**
	 * Get BAR Properties
	 * @param devHandle	: device handle	
	 * @param barIndex	: BAR Index
	 * @return	PLX_BAR_PROPERTIES	:	BAR Properties 	
	 * @throws PdeAPIErrorReturnedException 
	 */
	@Override
	public PLX_BAR_PROPERTIES getBarProperties(final int deviceHandle,final int barIndex) throws PdeAPIErrorReturnedException {
		
		final PLX_BAR_PROPERTIES barProperties = new PLX_BAR_PROPERTIES();
		// barProperties is filled in place by the native call and returned only on success.
		final int rc = pdecam_get_bar_properties(deviceHandle,  barIndex,  barProperties);
		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			throw new PdeAPIErrorReturnedException("The method getBarProperties returned error."+ RETURN_CODE.values()[rc]);
		}
		return barProperties;
	}
	
	public native int pdecam_get_bar_properties(final int fd, final int barIndex, final PLX_BAR_PROPERTIES barProperties);
	
	
	/**
	 * Performs PCI BAR Mapping
	 * @param devHandle	: device handle	
	 * @param barIndex 	: BAR Index
	 * @return Bar Address
	 */
	@Override
	public long pciBarMap(final int deviceHandle,final int barIndex) {
		// Stays 0 when the native call fails; no exception is thrown, so 0 is what a caller sees
		// on failure.
		long barVa = 0;
		final int [] value = new int[1];
		final int rc = pdecam_pci_bar_map(deviceHandle, barIndex, value);
		if(rc  == RETURN_CODE.PLX_SUCCESS.ordinal()) {
			// The int is widened with sign extension and without the 0xFFFFFFFF mask used by the
			// register reads: bits 0x80000000 become -2147483648, not 2147483648.
			barVa = (long)value[0];
		} 
		ServerConstants.SERVER_LOGGER.info("\t ## Bar VA " + Long.toHexString(barVa));
		return barVa;
	}

	public native int pdecam_pci_bar_map(final int fd, final int index, final int [] buf);
	
	
	/**
	 * Performs PCI BAR UnMapping
	 * @param devHandle	: device handle	
	 * @param barVa 	: BAR Virtual Address
	 * @throws PdeAPIErrorReturnedException
	 */
	@Override
	public void pciBarUnMap(final int deviceHandle,final long barVa) throws PdeAPIErrorReturnedException {
		
		// barVa is the long address the caller supplies, such as one returned by pciBarMap; it is
		// passed through unchanged.
		final int rc 	   = pdecam_pci_bar_unmap (deviceHandle, barVa);
		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			throw new PdeAPIErrorReturnedException("The method getBarProperties returned error."+ RETURN_CODE.values()[rc]);
		}
	}
	
	public native int pdecam_pci_bar_unmap(final int fd, final long barVa );
	
	
	/**
	 * Get Requester ID
	 * @param deviceHandle 	  :   	device handle	
	 * @param bRead           : 	(NTV(true)/TV(false)
	 * @return requester ID, or 255 on failure
	 */
	@Override
	public int fetchRID(final int deviceHandle, final boolean bRead ) {
		
		final StringBuffer strReqId = new StringBuffer("");
		int reqId = 0;
		// bRead is forwarded as the native flag, and the ID comes back as decimal text in
		// strReqId. The buffer is logged before rc is checked.
		final int rc = pdecam_fetch_rid(deviceHandle, bRead, strReqId);
		ServerConstants.SERVER_LOGGER.info("\t ## Requester ID = " +  strReqId);
		if(rc == RETURN_CODE.PLX_SUCCESS.ordinal()) {
			// Decimal text is parsed, so "10" gives 10; text that is not a decimal number makes
			// Integer.parseInt throw NumberFormatException.
			reqId = Integer.parseInt(strReqId.toString());
		} else {
			reqId = 255;
		}
		return reqId;
	}
	
	public native int pdecam_fetch_rid(final int fd,final boolean bUseNTV, final StringBuffer buf);

	
	/**
	 * Set Device Information
	 * @param deviceHandle : device handle
	 * @param deviceKey : device key whose chip type is set
	 * @return PLX_DEVICE_KEY: device key
	 */
	@Override
	public PLX_DEVICE_KEY setDeviceType(final int deviceHandle, final PLX_DEVICE_KEY deviceKey) throws PdeAPIErrorReturnedException {
		
		// The native call updates deviceKey in place, and on success the same object passed in is
		// returned.
		final int rc = pdecam_set_device_type(deviceHandle, deviceKey );
		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			throw new PdeAPIErrorReturnedException("The method setDeviceType returned error."+ RETURN_CODE.values()[rc]);
		}	
		return deviceKey;
	}

	public native int pdecam_set_device_type(final int fd, final PLX_DEVICE_KEY deviceKey );
	
	
	/**
	 * getI2cVersion
	 * Get I2C Version 
	 * @param i2cPort : I2C port
	 * @return PDE_I2C_VERSION
	 * @throws PdeAPIErrorReturnedException , PdeUnsupportedException
	 */
	@Override
	public PDE_I2C_VERSION getI2cVersion(final short i2cPort) throws PdeAPIErrorReturnedException, PdeUnsupportedException {
		
		ServerConstants.SERVER_LOGGER.info("%%% get i2c version....");
		final PDE_I2C_VERSION i2cVersion = new PDE_I2C_VERSION();
		ServerConstants.SERVER_LOGGER.info("getI2CVersion() Before --->");
		// The version fields are logged right after the call, before the return code is checked,
		// so a failed call still logs whatever they hold.
		final int rc = pdecam_get_i2c_version(i2cPort, i2cVersion);
		ServerConstants.SERVER_LOGGER.info("getI2CVersion() After --> RC = " + rc);
		ServerConstants.SERVER_LOGGER.info("Api Library= " + i2cVersion.ApiLibrary);
		ServerConstants.SERVER_LOGGER.info("Software= " + i2cVersion.Software);
		ServerConstants.SERVER_LOGGER.info("Firmware= " + i2cVersion.Firmware);
		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			String message = "";
			// Three failure outcomes: a missing driver and any other code each throw
			// PdeAPIErrorReturnedException with its own message, while PLX_UNSUPPORTED throws
			// PdeUnsupportedException instead.
			if(rc == RETURN_CODE.PLX_NO_ACTIVE_DRIVER.ordinal()) {
				message = "The Aardvark USB driver does not exist or is not installed.";
			} else if(rc == RETURN_CODE.PLX_UNSUPPORTED.ordinal()) {
				throw new PdeUnsupportedException("Unsupported");
			} else {
				message = "Failed to retrieve I2C version information. Please ensure that you have setup correctly.";
			}
			throw new PdeAPIErrorReturnedException(message);
		}
		return i2cVersion;
	}

	public native int pdecam_get_i2c_version(short i2cPort, final PDE_I2C_VERSION i2cVersion);
	

	/**
	 * getSubordianteKeys
	 * Get Subordinate Device keys
	 * @param devHandle: device handle
	 * @return PLX _DEVICE_KEY
	 * @throws PdeAPIErrorReturnedException
	 */
	@Override
	public PLX_DEVICE_KEY[] getSubordianteDeviceKeys(final int deviceHandle) throws PdeAPIErrorReturnedException {
		
		ServerConstants.SERVER_LOGGER.info("\t ## GET SUBORDINATE DEVICE KEYS ::  devHandle=" + deviceHandle);
		int rc = RETURN_CODE.PLX_UNSUPPORTED.ordinal();
		// MaxSubordianteKeys sets the capacity of keysBuf. The native side fills keysBuf and
		// writes the number of keys it stored into numKeys[0].
		int num = MaxSubordianteKeys;
		final PLX_DEVICE_KEY [] keysBuf = new PLX_DEVICE_KEY[num];
		final int [] numKeys = new int[1];
		rc = pdecam_get_subordinate_device_keys(deviceHandle, keysBuf, numKeys);
		// RETURN_CODE.values()[rc] is evaluated in this log line before the success check, so an
		// rc outside the enum's range throws ArrayIndexOutOfBoundsException here.
		ServerConstants.SERVER_LOGGER.info("\t Return code for pdecam_get_subordinate_device_keys = " + rc + " = " + RETURN_CODE.values()[rc]);
		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
			throw new PdeAPIErrorReturnedException("The method getSubordinateDeviceKeys returned error."+ RETURN_CODE.values()[rc]);
		} 
		num = numKeys[0];
		// Zero keys gives a new empty array, never null.
		if (num == 0) {
			return new PLX_DEVICE_KEY[0];
		}
		
	    // The result is trimmed to exactly num entries. num must not exceed keysBuf.length, or the
	    // copy throws ArrayIndexOutOfBoundsException.
	    final PLX_DEVICE_KEY [] skeys = new PLX_DEVICE_KEY[num];
		
		for (int i=0; i < num; i++){
			skeys[i] = keysBuf[i];
	    }
	    System.arraycopy (keysBuf,0,skeys,0,num);
		return skeys;
	}

	public native int pdecam_get_subordinate_device_keys(int fd, final PLX_DEVICE_KEY []  keysBuf, final int []  numKeys);
	
	
	/**
	 * Get the Port Number
	 * @param deviceId	: device Id
	 * @return int :  Port Numbers
	 * @throws PdeAPIErrorReturnedException
	 * @throws RemoteException
	 */
	@Override
	public int[] getPorts(int deviceId) throws PdeAPIErrorReturnedException, RemoteException {
		
		int rc = RETURN_CODE.PLX_UNSUPPORTED.ordinal();
		int numPorts = MAX_PORTS;
		int [] ports = new int[numPorts];
		StringBuffer numPortsBuf = new StringBuffer();
		
		// getNumberOfDevices is called before the port query, and its result is discarded.
		this.getNumberOfDevices();
		// The native side fills ports, which has MAX_PORTS slots, and appends the port count as
		// decimal text to numPortsBuf.
		rc = pdecam_get_ports(deviceId, ports, numPortsBuf);
		
		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal() || numPorts == 0) {
			throw new PdeAPIErrorReturnedException("The method getPorts returned error."+ RETURN_CODE.values()[rc]);
		}
		// The reported count is capped at the array length. If the buffer says "5", five entries
		// are kept; a count larger than ports.length keeps only ports.length. Text that is not a
		// decimal number makes Integer.parseInt throw NumberFormatException.
		numPorts = Math.min(Integer.parseInt(numPortsBuf.toString()), ports.length);
		int [] updatedPorts =  new int[numPorts];
		System.arraycopy(ports,0,updatedPorts,0,numPorts);
		
		String portNums  =  "Ports = ";
		// Builds a log line such as "Ports = 1, 2, ", which keeps the trailing separator.
		for (int i=0; i < numPorts; i++) {
			portNums += updatedPorts[i] + ", ";
		}
		ServerConstants.SERVER_LOGGER.info(portNums);
		return updatedPorts;
	}

	/**
	 * JNI method 
	 * @param fd
	 * @param ports
	 * @param numPortsBuf
	 */
	public native int pdecam_get_ports(int fd, int[] ports, StringBuffer numPortsBuf);
	
	
	/**
	 *  Performs Station Read
	 * @param deviceId	: device Id
	 * @return int :	Number of Stations
	 * @throws PdeAPIErrorReturnedException
	 * @throws RemoteException
	 */
	@Override
	public int getNumStations( final int deviceId ) throws PdeAPIErrorReturnedException, RemoteException {
		
		int rc = RETURN_CODE.PLX_UNSUPPORTED.ordinal();
		int numStations = 0;
		final StringBuffer numStationBuf = new StringBuffer();
		
		// The station count comes back as decimal text in numStationBuf, and is parsed only after
		// the success check.
		rc = pdecam_get_num_stations(deviceId, numStationBuf);
		
		if(rc != RETURN_CODE.PLX_SUCCESS.ordinal()) {
		
			throw new PdeAPIErrorReturnedException("The method getNumStations returned error."+ RETURN_CODE.values()[rc]);
		}
		
		// Text that is not a decimal number makes Integer.parseInt throw NumberFormatException.
		numStations = Integer.parseInt(numStationBuf.toString());

		return numStations;
	}


	/**
	 * JNI call 
	 * @param fd
	 * @param numStationBuf
	 * @return return code
	 */
	public native int pdecam_get_num_stations(int fd, StringBuffer numStationBuf);
	
	
	/**
	 * Get the Host IP Address
	 * @return InetAddress
	 * @throws UnknownHostException
	 */
	@Override
	public InetAddress getHostIpAddress() throws UnknownHostException {
		// Resolves the local host name on the server side, so remote callers learn the server's
		// address; InetAddress.getLocalHost throws UnknownHostException when the name cannot be
		// resolved.
		return InetAddress.getLocalHost();
	}

	
	/**
	 * Get CHannel Name
	 * @return channel name
	 */
	@Override
	public String  getChannelName() {
		return channelName;
	}


	/** 
	 * Set channel name
	 * @param value
	 */
	@Override
	public void setChannelName(final String value) {
		channelName = value;
	}



	/**
	 * Reported by isAlive(). Only StopServiceTask clears it. After that the scheduler is shut down
	 * and keepAlive returns early, so once false it stays false.
	 */
	private  boolean 				isAlive = true;
	/**
	 * Holds the distinct registered client IDs. TreeSet ignores duplicates, so a client
	 * registering twice counts once, and adding null throws NullPointerException.
	 */
	private TreeSet<String> 		clientIDSet = new TreeSet<String>();
	/**
	 * One thread runs the stop task. Once shut down it accepts no new tasks, which both keepAlive
	 * and disableAfterTimeout test for.
	 */
	private final ScheduledExecutorService 	scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * Handle of the most recently scheduled stop task; keepAlive cancels it before scheduling a
	 * new one, so at most one is pending.
	 */
	private ScheduledFuture<?> 		future;
	/**
	 * Seconds of inactivity before the service stops; 0 or less means no stop task is scheduled. A
	 * direct assignment takes effect only at the next keepAlive.
	 */
	public  long  TIMEOUT_IN_SECONDS = 0;
	/**
	 * Set by shutdown() so that later timeout changes no longer restart the countdown.
	 */
	private  boolean 			    isShuttingDown = false;
	
	/**
	 *  Task which stops the service after the configured timeout of inactivity
	 *
	 */
	private final class StopServiceTask implements Runnable {
		@Override
		public void run() {
			// Logs the milliseconds since the last ping; for example, with a 30-second timeout
			// this is about 30000.
			ServerConstants.SERVER_LOGGER.info("Stopping service...."+(System.currentTimeMillis() - lastPingTime));	
			isAlive = false;
			// Shutting the scheduler down makes the stop final: every later keepAlive returns
			// early and no new stop task can be scheduled.
			scheduler.shutdown();
		}
	}
	/**
	 * Disable the Server after Timeout
	 */
	public void disableAfterTimeout() {
		
		ServerConstants.SERVER_LOGGER.info("TIMEOUT_IN_SECONDS = " + TIMEOUT_IN_SECONDS);
		// A timeout of 0 or less returns before scheduling anything. With 30, the stop task runs
		// 30 seconds after this call, unless a keepAlive cancels it first and schedules a new one.
		if(TIMEOUT_IN_SECONDS <= 0) {
			return;
		}
		ServerConstants.SERVER_LOGGER.info("Create StopServiceTask....");
		final Runnable stopRemServer = new StopServiceTask();
		// Scheduling on a shut-down executor would throw RejectedExecutionException, so the check
		// skips scheduling once the stop task has run.
		if (!scheduler.isShutdown()) {
			future = scheduler.schedule(stopRemServer, TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
		}
	}
	
	/**
	 * Interrogate to see if the server is alive.
	 */
	@Override
	public boolean isAlive() throws RemoteException {
		return isAlive;
	}
	
	/**
	 * Reset the timeout 
	 * @throws RemoteException
	 */
	@Override
	public void keepAlive() throws RemoteException {
		// Once the stop task has run the service is ending: a late ping must not revive it.
		if (scheduler.isShutdown()) {
			return;
		}
		//Cancel any existing future.
		if (future != null) {
			ServerConstants.SERVER_LOGGER.info("Cancel the future....");
			// cancel(true) interrupts the task if it is already running; a task that has not
			// started never runs. Cancelling before rescheduling keeps only one stop task pending.
			future.cancel(true);
		}
		isAlive = true;
		// Milliseconds since the epoch; read only by StopServiceTask for its log line.
		lastPingTime = System.currentTimeMillis();
		disableAfterTimeout();

	}
	
	/**
	 * Reset the timeout and register the client ID
	 * @throws RemoteException
	 */
	@Override
	public void keepAlive(String clientID) throws RemoteException {
		//Cancel any existing future.
		keepAlive();
		// Added after keepAlive() returns, so the ID is registered even when the scheduler is
		// already shut down and keepAlive did nothing.
		clientIDSet.add(clientID);
	}
	
	
	
	/**
	 * Set the server to timeout after specified number of seconds
	 */
	@Override
	public void setServerTimeoutInSeconds(final long  seconds) throws RemoteException {
		// keepAlive below restarts the countdown with the new value. For example, changing 30 to
		// 60 cancels the pending task and schedules one 60 seconds out.
		TIMEOUT_IN_SECONDS = seconds;
		// After shutdown() has set the flag, the call is skipped, so the pending one-second stop
		// task is not pushed back.
		if (isShuttingDown == false) {
			keepAlive();
		}
	}
	
	/**
	 *  Stop the server
	 */
	@Override
	public void shutdown() throws RemoteException {
		ServerConstants.SERVER_LOGGER.info(".......Set timeout to 1 sec.............");
		// Order matters: isShuttingDown is still false here, so this call runs keepAlive and
		// schedules a stop in one second. Setting the flag first would skip the keepAlive, and no
		// stop task would be scheduled.
		setServerTimeoutInSeconds(1);
		isShuttingDown = true;
	}
	
	/**
	 * Unregister the client ID and stop the server when no clients remain
	 * @throws RemoteException
	 */
	@Override
	public void shutdown(String clientID) throws RemoteException {
		ServerConstants.SERVER_LOGGER.info(clientIDSet.size() + " <<<<<< " + clientID);
		// Removing an ID that was never registered changes nothing.
		clientIDSet.remove(clientID);
		ServerConstants.SERVER_LOGGER.info(clientIDSet.size() + " <<<<<<--- " + clientID);
		// An empty set stops the server, even when the caller was never registered or the set was
		// already empty.
		if(clientIDSet.size() == 0)
		shutdown();
	}
	/**
	 * Time the client last pinged the server
	 */
	private long	 	lastPingTime = 0L;
	
	
	@Override
	public int getClientCount() throws RemoteException {
		// Counts the distinct IDs added by keepAlive(String) and not yet removed by
		// shutdown(String).
		return clientIDSet.size();
	}

	
	
	static {
		 // Runs once, at class initialization, before any constructor or native call, so every
		 // native method binds to whichever library loads here.
		 String arch = System.getProperty("os.arch");
		 // System.loadLibrary searches java.library.path, so the logged path shows where the
		 // library is looked for.
		 ServerConstants.SERVER_LOGGER.info("java.library.path = " + System.getProperty("java.library.path"));
		 ServerConstants.SERVER_LOGGER.info("Loading CAM dll....  arch : " + arch);
		 // Any architecture string containing "64", such as amd64, tries the x64 library first.
		 if (arch.contains("64")) {
			 try {
				 System.loadLibrary("pde_cmn_api_mgr_x64");
			 } catch (UnsatisfiedLinkError usle) {
				 ServerConstants.SERVER_LOGGER.info("Attempting to load 32-bit DLL, since 64-bit DLL failed to load...");
				 // If this fallback also fails, the UnsatisfiedLinkError leaves the static
				 // initializer, class initialization fails, and the class cannot be used.
				 System.loadLibrary("pde_cmn_api_mgr");
			 }
		 } else {
			 System.loadLibrary("pde_cmn_api_mgr");
		 }
		 ServerConstants.SERVER_LOGGER.info("Loading dll....Done");

	}
}
