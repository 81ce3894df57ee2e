/*
 * Builds an EEPROM binary image of device registers in memory and writes it to a file when the
 * writer is closed. openDevice with a device family opens the output file and splits the registers
 * into two groups: CSR registers (address below 0x8000) and shared-memory registers. It lays both
 * groups out after a two-byte header. closeDevice then writes the buffer and closes the stream, so
 * the two must be called in that order. The other openDevice overloads return INVALID without
 * opening anything, and writeDevice does nothing.
 */
package pde.device.lib;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pde.Constants;
import pde.device.lib.IDeviceAccess.IDeviceWriter;
import pde.device.lib.IDeviceAccess.PdeDeviceAccessStatus;
import pde.device.lib.PdeDevObject.PdeDevObjectType;
import pde.device.lib.PdeDevice.PdeDeviceFamily;

public class Pde8111EepromBinImageWriter implements IDeviceWriter {
	
		/**
		 * Output path passed to FileOutputStream; the file is created or truncated when openDevice
		 * succeeds.
		 */
		private String binFile;
		private FileOutputStream binWriter;
		private int binFileByteSize;
		/**
		 * Image filled by openDevice; stays null when there are no registers or the header is not
		 * exactly two bytes, in which case closeDevice leaves an empty file.
		 */
		private byte[] memImage;
		
		public Pde8111EepromBinImageWriter(String binFileName){
			binFile = binFileName;
			binWriter = null;
			binFileByteSize = 0;
			memImage = null;
		}
		
		public PdeDeviceAccessStatus openDevice(PdeDevice dev, ArrayList<PdeDevRegister> registerList, byte[] header){
			return PdeDeviceAccessStatus.INVALID;
		}
		public PdeDeviceAccessStatus openDevice(PdeDevice dev, ArrayList<Object> data){
			return PdeDeviceAccessStatus.INVALID;
		}
		public PdeDeviceAccessStatus openDevice(ArrayList<Object> data, byte[] header){
			return PdeDeviceAccessStatus.INVALID;
		}
		public PdeDeviceAccessStatus openDevice(PdeDeviceFamily deviceFamily,
				ArrayList<PdeDevRegister> registerList, byte[] header, int NTPort) {
			PdeDeviceAccessStatus status = PdeDeviceAccessStatus.INVALID;
			try {
				binWriter = new FileOutputStream(binFile);
			} catch (IOException ioExcept){
				// A failure to create the file is reported as DEVICE_NOT_FOUND; on a fresh writer
				// binWriter stays null, so a later closeDevice returns DEVICE_ERROR.
				Constants.LOGGER.log(Level.SEVERE,"Error opening file",ioExcept);
				status = PdeDeviceAccessStatus.DEVICE_NOT_FOUND;
				return status;
			} catch (Exception e){
				Constants.LOGGER.log(Level.SEVERE,"Exception",e);
				status = PdeDeviceAccessStatus.DEVICE_NOT_FOUND;
				return status;
			}

			if (registerList == null || registerList.size()==0){
				return PdeDeviceAccessStatus.SUCESS;
			}
			
			// Any header other than exactly two bytes skips building the image and still returns
			// SUCESS.
			if (header != null && header.length == 2){
				List<PdeDevRegister> csrList = new ArrayList<PdeDevRegister>();
				List<PdeDevRegister> shmList = new ArrayList<PdeDevRegister>();
				for (PdeDevRegister reg : registerList){
					// Registers below 0x8000 are later written with their address, those at or
					// above it as a bare value.
					if (reg.getAbsoluteAddress() < 0x8000L){
						csrList.add(reg);
					} else {
						shmList.add(reg);
					}
				}
				
				
	               // header bytes plus a two-byte entry count for each register list
	               binFileByteSize = header.length * 3;
	               // CSR entries carry a 16-bit address and a 32-bit value, shared memory entries only the value
	               if (csrList.size() > 0){
	               binFileByteSize += csrList.size() * 6;
	               }
	               
	               if (shmList.size() > 0){
						binFileByteSize += shmList.size() * 4;	               
	               }
	               
	               // With one header, two CSR registers and one shared register, the size is 6 + 2
	               // * 6 + 1 * 4 = 22 bytes.
	               memImage = new byte[binFileByteSize];
					int byteIndex = 0;
					memImage[byteIndex++] = header[0];
					memImage[byteIndex++] = header[1];
					
					// The CSR block must come before the shared-memory block, and each block
					// starts with its own length field.
					byteIndex = writeRegisterList(memImage,byteIndex,csrList,true);
					
					byteIndex = writeRegisterList(memImage,byteIndex,shmList,false);
					return PdeDeviceAccessStatus.SUCESS;
			} else {
				return PdeDeviceAccessStatus.SUCESS;
			}
		}
		
		/**
		 * Writes a length field, then entries only for Register and MiraSpecialRegister types, and
		 * returns the index just past the last byte written.
		 */
		private int writeRegisterList(byte[] memImage, int byteIndex, List<PdeDevRegister> regList, boolean wrAddr){
		  	int entrySize = (wrAddr ? 6 : 4);
		  	int validRegisterCount = 0;
		  	for (PdeDevRegister validReg : regList){
		  		if (validReg.getDevType() == PdeDevObjectType.Register || validReg.getDevType()==PdeDevObjectType.MiraSpecialRegister){
		  			validRegisterCount++;
		  		}
		  	}
		  	// The length field counts bytes, not entries: three CSR registers give 3 * 6 = 18,
		  	// stored little-endian as 0x12, 0x00.
		  	int count = validRegisterCount * entrySize;
		  	memImage[byteIndex++] = (byte)(count & 0xff);
		  	memImage[byteIndex++] = (byte)(count >> 8);
		  	if (regList.size() > 0){
		  		for (PdeDevRegister reg : regList){
		  			
		  			if (reg.getDevType() == PdeDevObjectType.Register || reg.getDevType()==PdeDevObjectType.MiraSpecialRegister){
		  				
		  				if (wrAddr){
		  					long crsOffset = reg.getAbsoluteAddress();
		  					// The address is stored low byte first, and the cast keeps bits 8-15
		  					// for the second byte.
		  					memImage[byteIndex++] = (byte)(crsOffset & 0xff);
		  					memImage[byteIndex++] = (byte)(crsOffset >>> 8);
		  				}
		  				long value = reg.getValue();
		  				// The value is stored little-endian in four bytes, so 0x12345678 becomes
		  				// 78 56 34 12.
		  				memImage[byteIndex + 0] = (byte)(value & 0xff);
		  				memImage[byteIndex + 1] = (byte)((value & 0xff00) >>> 8);
		  				memImage[byteIndex + 2] = (byte)((value & 0xff0000) >>> 16);
		  				memImage[byteIndex + 3] = (byte)((value & 0xff000000) >>> 24);
		  				byteIndex += 4;
		  			}
		  		}
		  	}
		  	return byteIndex;
				  	
		}

		@Override
		public void writeDevice() throws Exception {
			
		}

		@Override
		public PdeDeviceAccessStatus closeDevice() {
			PdeDeviceAccessStatus status = PdeDeviceAccessStatus.INVALID;
			try {
				if (memImage != null){
					// Writes the whole buffer in one call; when memImage is null only the close
					// runs.
					binWriter.write(memImage);
				}
				binWriter.close();
				// Returns SUCESS when the write and close succeed.
				status = PdeDeviceAccessStatus.SUCESS;
				return status;
			} catch (Exception e){
				// Any failure is logged and mapped to DEVICE_ERROR, including a null binWriter
				// when openDevice never opened the file.
				Constants.LOGGER.log(Level.SEVERE,"Exception",e);
				status = PdeDeviceAccessStatus.DEVICE_ERROR;
				return status;
			}
		}
}
