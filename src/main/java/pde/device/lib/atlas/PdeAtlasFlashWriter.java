package pde.device.lib.atlas;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.SwingWorker;

import pde.device.lib.DeviceProxyException;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceProxy;
import pde.utilities.PdeAPIErrorReturnedException;
import pde.utilities.PdeException;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnknownDeviceException;

/**
 * A SwingWorker thread handling the non-blocking writing of flash images.
 *
 */
public class PdeAtlasFlashWriter extends SwingWorker<Void, Integer> implements IDeviceAccess.IDeviceWriter {
	/** Defines whether or not the flash writer verifies the contents of the written data */
	private boolean skipVerification = false;

	/** The chip select on which the flash is connected */
	private int chipSelect = 0;

	/** The starting offset from where the flash write begins */
	private long flashStartOffset = 0;

	/** Flash image byte array */
	private byte[] flashImage = null;

	/** Number of bytes to be erased before writing the flash */
	private int eraseSize = 0;

	/** Set to true if a CPU reset is not required after a fw write */
	private boolean noCpuReset = false;

	/**
	 * The PDE Device object, where the firmware writes to
	 */

	private PdeDeviceProxy deviceProxy;

	public PdeAtlasFlashWriter(PdeDeviceProxy deviceProxy) {
		this.deviceProxy = deviceProxy;
	}

	@Override
	public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice dev, ArrayList<PdeDevRegister> registerList, byte[] header) {
		return IDeviceAccess.PdeDeviceAccessStatus.INVALID;
	}

	@Override
	public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice.PdeDeviceFamily deviceFamily, ArrayList<PdeDevRegister> registerList,
			byte[] header, int NTPort) {
		return IDeviceAccess.PdeDeviceAccessStatus.INVALID;
	}

	@Override
	public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice dev, ArrayList<Object> data) {
		return IDeviceAccess.PdeDeviceAccessStatus.INVALID;
	}

	public IDeviceAccess.PdeDeviceAccessStatus openDevice(ArrayList<Object> data,byte[] header) {
		return IDeviceAccess.PdeDeviceAccessStatus.INVALID;
	}

	@Override
	public IDeviceAccess.PdeDeviceAccessStatus closeDevice() {
		return IDeviceAccess.PdeDeviceAccessStatus.INVALID;
	}

	/**
	 * Defines whether or not the flash writer verifies the contents of the written data
	 *
	 * @param skipVerification true to skip flash verification, false otherwise
	 */
	public void setSkipVerification(boolean skipVerification) {
		this.skipVerification = skipVerification;
	}

	/**
	 * Sets the flash chip select
	 *
	 * @param chipSel the chip select on which the flash is connected to
	 */
	public void setChipSelect(int chipSel) {
		this.chipSelect = chipSel;
	}

	/**
	 * Sets the starting offset from which the flash write begins
	 *
	 * @param offset the flash start offset
	 */
	public void setFlashStartOffset(long offset) {
		this.flashStartOffset = offset;
	}

	/**
	 * Sets the flash image
	 *
	 * @param image the flash image
	 */
	public void setFlashImage(byte[] image) {
		// Setting an image resets eraseSize to the image length; call setEraseSize after this, not
		// before, to erase a different span.
		this.flashImage = image;
		if(flashImage != null)
			eraseSize = flashImage.length;
	}

	public int getEraseSize() {
		return eraseSize;
	}

	public void setEraseSize(int eraseSize) {
		this.eraseSize = eraseSize;
	}

	public boolean isNoCpuReset() {
		return noCpuReset;
	}

	/**
	 * Sets the flag indicating whether the CPU needs to be reset or not, after a flash write
	 *
	 * @param noCpuReset false for CPU reset to occur, true otherwise
	 */
	public void setNoCpuReset(boolean noCpuReset) {
		this.noCpuReset = noCpuReset;
	}

	@Override
	protected Void doInBackground() throws Exception {
		// The erase runs even when no image is set, so with only setEraseSize called this worker
		// acts as a pure erase of eraseSize bytes from flashStartOffset.
		eraseFlash(flashStartOffset, eraseSize);

		if(flashImage!=null){
			writeDevice();
		}

		return null;
	}

	@Override
	protected void done() {
		super.done();
	}

	@Override
	public void writeDevice() throws Exception{
		// Only the Atlas remote proxy exposes the raw flash calls, so any other proxy is rejected
		// before anything is touched.
		if(!(deviceProxy instanceof PdeAtlasRemDevice)) {
			throw new PdeUnknownDeviceException("Flash operations not supported for "+deviceProxy.getName());
		}

		PdeAtlasRemDevice remDevice = (PdeAtlasRemDevice) deviceProxy;

		if(flashImage == null) {
			return;
		}

		// Flash properties are queried before the first block, as is also done before the erase.
		remDevice.getFlashProperties(chipSelect);

		int blockSize = 0;
		byte[] inBuffer = null, outBuffer = null;
		int fileOffset = 0;	// Start from the beginning of image file
		int binFileByteSize = flashImage.length;

		try {
			// Write flash buffer in blocks of at most 512 bytes
			for(; fileOffset < binFileByteSize; fileOffset += blockSize) {
				// Update progress
				setProgress(Math.round((float)fileOffset/(float)binFileByteSize * 100));

				// Blocks are 512 bytes except the last. For a 1300-byte image: offsets 0, 512 and
				// 1024 with sizes 512, 512 and 276.
				blockSize = Math.min(512, binFileByteSize-fileOffset);
				long flashOffset = flashStartOffset + fileOffset;

				inBuffer = Arrays.copyOfRange(flashImage, fileOffset, fileOffset+blockSize);

				// Write to flash
				remDevice.writeFlashRaw(chipSelect, flashOffset, inBuffer, noCpuReset);

				if(!skipVerification) {
					// Read back from flash
					outBuffer = remDevice.readFlashRaw(chipSelect, flashOffset, blockSize);

					// When verification is enabled, each block is read back right after it is
					// written, so a mismatch stops the write at the first bad block.
					if(!Arrays.equals(inBuffer, outBuffer)) {
						// Block verification failed
						int minLen = Math.min(inBuffer.length, outBuffer.length);
						int i=0;
						for(i=0; i<minLen; ++i) {
							if(inBuffer[i] != outBuffer[i]) { break;}
						}
						// The loop leaves i at the first differing byte. If the shorter buffer is
						// a prefix of the longer one, i equals minLen and indexing at i throws
						// ArrayIndexOutOfBoundsException instead of this message.
						throw new PdeException("Flash block verfication failed at offset "+"0x"+Long.toHexString(flashOffset+i)+" expected 0x"+Long.toHexString(inBuffer[i])+" found 0x"+Long.toHexString(outBuffer[i]));
					}
				}
			}
		} catch (PdeRegisterAccessException prae) {
			// Register and API errors are logged and the worker is cancelled rather than rethrown.
			// A verification mismatch is not caught here and propagates out of doInBackground.
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Flash Error", prae.getMessage());
			this.cancel(true);
		} catch (PdeAPIErrorReturnedException paere) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Flash Error",paere.getMessage());
			this.cancel(true);
		}
	}

	/**
	 * Erases the supplied no of bytes from the flash memory
	 * @throws DeviceProxyException
	 *
	 * @throws RemoteException
	 * @throws PdeException
	 */
	private void eraseFlash(long flashStartOffset, int blockSize) throws RemoteException, DeviceProxyException, PdeException, InterruptedException{
		if(!(deviceProxy instanceof PdeAtlasRemDevice)) {
			throw new PdeUnknownDeviceException("Flash operations not supported for "+deviceProxy.getName());
		}

		PdeAtlasRemDevice remDevice = (PdeAtlasRemDevice) deviceProxy;

		remDevice.getFlashProperties(chipSelect);

		// The whole span is erased in a single call; its size is not split into blocks.
		remDevice.eraseFlash(chipSelect, flashStartOffset, blockSize, noCpuReset);
	}
}
