package pde.device.lib.atlas;

import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.logging.Level;

import pde.Constants;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeCapella2RemDevice;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.remote.lib.PEX_SPI_OBJ;
import pde.remote.lib.PdeRemLib;
import pde.utilities.PdeAPIErrorReturnedException;
import pde.utilities.PdeCommons;
import pde.utilities.PdeDeviceEepromException;
import pde.utilities.PdeException;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnknownDeviceException;

/**
 * ATLAS device remote proxy
 * This class represents a PDE ATLAS remote device, delegating all actual operations to
 * a PDE Remote Server Library object.
 *
 * @see PdeAtlasSbrBinImageReader
 */

public class PdeAtlasRemDevice extends PdeCapella2RemDevice {
	private static final long serialVersionUID = -3578086499282603412L;

	/** Chip select to be used on the flash chip */
	private int chipSelect = 0;

	/** The size of the flash image read during programmer mode */
	private int binImageSize = 128*1024;

	/** Byte offset from which the active SBR bin image is read */
	private long activeSbrOffset = 0x400;

	public PdeAtlasRemDevice(int handle, PdeDeviceKey key, PdeRemLib rServer)
			throws UnknownHostException, RemoteException {
		super(handle, key, rServer);
	}

	/**
	 * Refreshes the SBR model from the device's EEPROM register list; an empty or null list leaves
	 * the model unchanged, and PDE errors are only logged.
	 */
	public void syncSbr(){
		try{
			ArrayList<PdeDevRegister> regList = device.getEeppromPdeDevRegisterList();
			if(regList!=null && regList.size()>0){
				getSbr().updateSbr(regList);
			}
		} catch (PdeException pe) {
			Constants.LOGGER.log(Level.INFO, "Something bad happened when updating SBR image from device...", pe);
		}
	}

	@Override
	public void syncEepromFromDevice() throws Exception{
		super.syncEepromFromDevice();
	}

	/**
	 * Overriding to read the FLASH contents instead
	 */

	@Override
	public void syncDeviceFromEeprom() throws Exception {
		// Offline devices have no flash to read, so they keep the base EEPROM behaviour.
		if (accessMode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
			super.syncDeviceFromEeprom();
			return;
		}

		if (! validateDevice()) {
			return;
		}

		// Device not in offline mode, read Flash Image as opposed to Eeprom Image
		ArrayList<PdeDevRegister> flashRegList = readSbrImage(activeSbrOffset);
		// The model is only replaced when at least one register came back, so a failed flash read
		// leaves the previous values in place.
		if((flashRegList != null) && (flashRegList.size()>0)) {
			getSbr().updateSbr(flashRegList);
		}
	}

	/**
	 * Sets the starting Flash Offset from where to start reading the SBR image
	 *
	 * @param offset the offset of the SBR image in the flash
	 */
	public void setActiveSbrOffset(long offset) {
		this.activeSbrOffset = offset;
	}

	/**
	 * Read the SBR image from the flash, starting at the supplied flash offset.
	 *
	 * @param sbrStartOffset the flash offset where the SBR image starts
	 * @return a list of <code>PdeDevRegister</code> objects representing all available registers in the device.
	 * @throws PdeUnknownDeviceException to indicate that the supplied device's action is not implemented
	 * @throws PdeDeviceEepromException if an error occurred during device access and the operation cannot continue
	 * @throws RemoteException if there was an error during remote invocation
	 * @throws DeviceProxyException if this device is in remote mode but the <code>PdeDeviceProxy</code> not built properly
	 */
	public ArrayList<PdeDevRegister> readSbrImage(long sbrStartOffset) throws PdeUnknownDeviceException, PdeDeviceEepromException, RemoteException, DeviceProxyException {
		ArrayList<PdeDevRegister> regList = new ArrayList<>();
		byte[] outBuffer = null;
		int rxBytes = 0;
		int blockOffset = 0;	// Start from the beginning of the SBR image

		try {
			// Read the whole sbr image in multiple 512 byte chunks
			for(; blockOffset < binImageSize; blockOffset += rxBytes) {
				// The image is read in 512-byte chunks; 128 KB divides evenly into 256 of them.
				rxBytes = Math.min(512, binImageSize-blockOffset);
				long flashOffset = sbrStartOffset + blockOffset;

				outBuffer = readFlashRaw(chipSelect, flashOffset, rxBytes);

				PdeDevRegister reg = null;
				// Each register is built from 4 little-endian bytes
				for(int byteIndex=0; byteIndex<outBuffer.length; ) {
					int regAddr = blockOffset + byteIndex;
					reg = new PdeDevRegister("",regAddr,regAddr);
					reg.setAbsoluteAddress(regAddr);
					long regValue = 0;

					// Little-endian assembly: bytes 78 56 34 12 give 0x12345678. Masking with 0xff
					// stops sign extension of negative bytes.
					regValue |= (long)(outBuffer[byteIndex++] & 0xff);
					regValue |= ((long)(outBuffer[byteIndex++] & 0xff) << 8);
					regValue |= ((long)(outBuffer[byteIndex++] & 0xff) << 16);
					regValue |= ((long)(outBuffer[byteIndex++] & 0xff) << 24);

					reg.setValue(regValue);
					regList.add(reg);
				}
			}
		} catch (PdeRegisterAccessException e) {
			// A register access error ends the read but returns the registers gathered so far.
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH,"PDE : Flash Error",e);
		}

		return regList;
	}


	/**
	 * Checks whether the device is operating in Smart Switch Mode.
	 * If host diagnostic access is not yet enabled, it is enabled, the SMART vector configuration
	 * registers are written and the command status register is read.
	 *
	 * @return true if host diagnostic access was not enabled beforehand and the command status register holds the value 1
	 */

	public boolean isSmartSwitchMode() throws PdeRegisterAccessException, RemoteException, DeviceProxyException {

		// Smart Switch Mode can only be reported on the call that first enables diagnostic access.
		// If access is already on, the result is always false.
		if(! hasHostDiagnosticAccess()) {
			enableHostDiagnosticAccess();

			writeMmapRegister(20L, (long)PdeCommons.ATLAS_MODE_REG);

			writeMmapRegister(24L, 0L);

			// Only the exact value 1 counts; any other status value is treated as not Smart Switch
			// Mode.
			long value = readMmapRegisterDirect(16L);
			if(value == 1){
				return true;
			}
		}
		return false;
	}

	public boolean hasHostDiagnosticAccess() {
		long value = 0L;
		try{
			// If the read fails, value stays 0 and access is reported as absent.
			value = readMmapRegisterDirect(8L);
		}
		catch(Exception e) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "Host Diagnostics Access Error",e.getMessage(),e);
		}
		// Bit 7 of the host configuration register indicates host diagnostic access
		if((value & 0x80) == 0x80) {
			return true;
		}
		return false;
	}

	public boolean enableHostDiagnosticAccess() {
		try {
			// Command code sequence enabling host diagnostic access
			writeMmapRegister(4L, (long)0x04);

			writeMmapRegister(4L, (long)0x0B);

			writeMmapRegister(4L, (long)0x02);

			writeMmapRegister(4L, (long)0x07);

			writeMmapRegister(4L, (long)0x0D);

			// Set bit 4 of the host configuration register
			long hostCfgValue = readMmapRegisterDirect(8L);
			hostCfgValue |= 0x00000010;
			writeMmapRegister(8L, hostCfgValue);

			// Success is confirmed by reading the register back, not assumed from the writes
			// completing.
			if(!hasHostDiagnosticAccess()){
				PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "Host Diagnostics Access Error","Failed to enable Host diagnostic access");
				return false;
			}
			return true;
		}
		catch (Exception e) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "Host Diagnostics Access Error",e.getMessage(),e);
			return false;
		}
	}

	/*****************************************************
	 * Flash Access APIs
	*****************************************************/
	/**
	 * Writes given buffer to Flash from the supplied flash offset.
	 *
	 * @param chipSel chip select of the flash, SPI0 is 0 and SPI1 is 1
	 * @param flashOffset offset to write into
	 * @param buffer buffer of bytes to be written
	 * @param noCpuReset true if the Cpu is not to be reset after the write
	 * @throws RemoteException if there was an error during remote invocation
	 * @throws DeviceProxyException if this device is in remote mode but the <code>PdeDeviceProxy</code> not built properly
	 * @throws PdeRegisterAccessException to indicate an error when accessing a register in the device
	 */
	public void writeFlashRaw(int chipSel, long flashOffset, byte[] buffer, boolean noCpuReset) throws RemoteException, PdeRegisterAccessException, DeviceProxyException{
		// Outside remote mode these flash calls do nothing. Writes and erases then return
		// silently, and reads and property queries return null.
		validateDevice();
		if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
			try {
				remoteServer.flashWriteBlock(devHandle, chipSel, flashOffset, buffer, noCpuReset);

			} catch (PdeAPIErrorReturnedException e) {
				throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), flashOffset, "Write flash failed with API error : "+e.getMessage());
			} catch (Throwable t) {
				t.printStackTrace();
				throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), flashOffset, "Write flash failed : "+t.getMessage());
			}
		}
	}

	/**
	 * Reads as many bytes as requested from the flash image specified, from the specified offset.
	 *
	 * @param chipSel chip select of the flash, SPI0 is 0 and SPI1 is 1
	 * @param flashOffset flash offset to read from
	 * @param bufferSize the number of bytes to read
	 * @return buffer of bytes read from flash, or null if the device is not in remote mode
	 * @throws RemoteException if there was an error during remote invocation
	 * @throws DeviceProxyException if this device is in remote mode but the <code>PdeDeviceProxy</code> not built properly
	 * @throws PdeRegisterAccessException to indicate an error when accessing a register in the device
	 *
	*/
	public byte[] readFlashRaw(int chipSel, long flashOffset, int bufferSize) throws RemoteException, DeviceProxyException, PdeRegisterAccessException{
		validateDevice();
		if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
			try {
				return remoteServer.flashReadBlock(devHandle, chipSel, flashOffset, bufferSize);
			} catch (PdeAPIErrorReturnedException e) {
				throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), flashOffset,"Read flash failed with API error : "+e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Erases the supplied number of bytes from the supplied offset
	 *
	 * @param chipSel chip select of the flash, SPI0 is 0 and SPI1 is 1
	 * @param flashOffset flash offset to begin the erase from
	 * @param blockSize number of bytes to erase from the offset
	 * @param noCpuReset true if the Cpu is not to be reset after the erase
	 * @throws RemoteException if there was an error during remote invocation
	 * @throws PdeException if a PDE error occurred while erasing the flash
	 * @throws DeviceProxyException if this device is in remote mode but the <code>PdeDeviceProxy</code> not built properly
	 *
	 */
	public void eraseFlash(int chipSel, long flashOffset, int blockSize, boolean noCpuReset) throws RemoteException,  PdeException, DeviceProxyException{
		validateDevice();
		if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
			try {
				remoteServer.flashErase(devHandle, chipSel, flashOffset, blockSize, noCpuReset);

			} catch (PdeAPIErrorReturnedException e) {
				throw new PdeException(deviceKey.getPciDeviceId()+" "+"Error while erasing Flash : "+e.getMessage());
			} catch (Throwable t) {
				t.printStackTrace();
				throw new PdeException(deviceKey.getPciDeviceId()+" "+"Error while erasing Flash : "+t.getMessage());
			}
		}
	}
	/**
	 * Returns the SPI Object corresponding to the supplied chip select.
	 * The object will have Flash Properties such as Vendor, Chip Size etc.
	 *
	 * @param chipSel
	 * @return PEX_SPI_OBJ, or null if the device is not in remote mode
	 * @throws RemoteException is there was an error during remote invocation
	 * @throws DeviceProxyException if this device is in remote mode but the <code>PdeDeviceProxy</code> not built properly
	 * @throws PdeException if a PDE error occurred while accessing flash properties
	 */

	public PEX_SPI_OBJ getFlashProperties(int chipSel) throws RemoteException, DeviceProxyException, PdeException{
		validateDevice();
		if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
			try {
				return remoteServer.getFlashProperties(devHandle, chipSel);
			} catch (PdeAPIErrorReturnedException e) {
				throw new PdeException(deviceKey.getPciDeviceId()+" "+"Error reading Flash Prop : "+e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Checks whether a flash operation is in progress on the flash described by the supplied SPI Object.
	 *
	 * @param spiObj the SPI Object of the flash
	 * @return true if a flash operation is in progress, false otherwise or if the device is not in remote mode
	 * @throws RemoteException is there was an error during remote invocation
	 * @throws DeviceProxyException
	 * @throws PdeException if a PDE error occurred while reading the flash status
	 */
	public boolean isFlashOperationInProgress(PEX_SPI_OBJ spiObj) throws RemoteException, DeviceProxyException,  PdeException{
		validateDevice();
		if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
			try {
				return remoteServer.isFlashOperationInProgress(devHandle, spiObj);
			} catch (PdeAPIErrorReturnedException e) {
				throw new PdeException(deviceKey.getPciDeviceId()+" "+"Error reading Flash Status : "+e.getMessage());
			}
		}
		return false;
	}
}
