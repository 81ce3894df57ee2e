/*
 * Writes a serial boot ROM memory image to a binary file through the device-writer interface. The
 * openDevice overload taking a device and a data list is the working entry point. It keeps the
 * byte image and opens the output stream. closeDevice later builds the padded image, writes it and
 * closes the stream, so a successful open must come first. The other openDevice overloads return
 * INVALID, and writeDevice does nothing.
 */
package pde.device.lib.atlas;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

import javax.swing.JOptionPane;

import pde.Constants;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevice;
import pde.utilities.PdeCommons;

public class PdeAtlasSbrBinImageWriter implements IDeviceAccess.IDeviceWriter {

    private String         binFile;
    private static final int binFileByteSize = 0x20000;
    private byte[]         memImage;
    private FileOutputStream   binWriter;
    private PdeDevice      device;
    
    /**
     * Only records the output path; no file is touched until openDevice.
     */
    public PdeAtlasSbrBinImageWriter(String binFileName) {
        this.binFile = binFileName;
        this.device = null;
        this.binWriter = null;
        this.memImage = null;
    }

    @Override
    public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice dev, ArrayList<PdeDevRegister> registerList, byte[] header)
            throws Exception {
    	return IDeviceAccess.PdeDeviceAccessStatus.INVALID;
    }

    @Override
    public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice.PdeDeviceFamily deviceFamily,
                                            ArrayList<PdeDevRegister> registerList, byte[] header, int NTPort) {
    	return IDeviceAccess.PdeDeviceAccessStatus.INVALID;
    }

    public IDeviceAccess.PdeDeviceAccessStatus openDevice(ArrayList<Object> data, byte[] header){
		return IDeviceAccess.PdeDeviceAccessStatus.INVALID;

	}



	@Override
	public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice dev, ArrayList<Object> data) {
		
		IDeviceAccess.PdeDeviceAccessStatus status = IDeviceAccess.PdeDeviceAccessStatus.INVALID;
		
        this.device = dev;
        // The image is read before the null-device check, so element 0 must be a byte array even
        // when the call then returns DEVICE_ERROR.
        this.memImage = (byte[])data.get(0);
        
        if(device == null) {
        	status =  IDeviceAccess.PdeDeviceAccessStatus.DEVICE_ERROR;
        	return status;
        }
        
        try {
			// Opening the stream creates or truncates the file here, well before closeDevice
			// writes any bytes to it.
			binWriter = new FileOutputStream(this.binFile);
		}catch (IOException e) {
			Constants.LOGGER.log(Level.SEVERE, "Error opening file", e);
			status =  IDeviceAccess.PdeDeviceAccessStatus.DEVICE_NOT_FOUND;
        	return status;
		}catch(Exception e) {
        	Constants.LOGGER.log(Level.SEVERE, "Exception", e);
        	status =  IDeviceAccess.PdeDeviceAccessStatus.DEVICE_NOT_FOUND;
        	return status;
            }       
        return IDeviceAccess.PdeDeviceAccessStatus.SUCESS;
	}
	

	@Override
	public IDeviceAccess.PdeDeviceAccessStatus closeDevice() {
		
		IDeviceAccess.PdeDeviceAccessStatus status = IDeviceAccess.PdeDeviceAccessStatus.INVALID;
		int start = 0;
		
		if (PdeCommons.ENABLE_ATLAS_HACKS) {
			// The dialog is prefilled with "400", which is parsed as hex, so accepting the default
			// gives a start offset of 1024.
			String startVal = JOptionPane.showInputDialog("Start offset in hex : ", 400);
			start = Integer.parseInt(startVal, 16);
		}
		
		// Every byte before start stays 0xFF; for example, start 0x400 and a 256-byte image give a
		// 1280-byte array with the image at 1024..1279.
		byte targetImage[] = new byte[start + memImage.length];
		Arrays.fill(targetImage, (byte)0xff);
		System.arraycopy(memImage, 0, targetImage, start, memImage.length);
		
		if (PdeCommons.ENABLE_ATLAS_HACKS) {
			// The debug dump holds each image byte as two hex digits on its own line, between
			// start and end markers.
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(Constants.LOGS_DIR_PATH + "/sbr_dbg.txt")))) {

				writer.write("----- Start of SBR -----");
				for (int i = 0; i < memImage.length; i++)
					writer.write(String.format("%02x\n", memImage[i]));
				writer.write("----- End of SBR -----");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
		try {
			// The stream is closed only after the whole padded image has been written.
			binWriter.write(targetImage);
			binWriter.close();
		}catch(Exception e) {
			Constants.LOGGER.log(Level.SEVERE, "Exception", e);
			status =  IDeviceAccess.PdeDeviceAccessStatus.DEVICE_ERROR;
        	return status;
		}	
		return status;
	}
	
	@Override
    public void writeDevice() throws Exception { }
}
