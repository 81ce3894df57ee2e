/*
 * Builds a binary EEPROM image in memory from a header, a list of device registers and an optional
 * CRC, then saves it to a file. openDevice must be called first: it opens the output stream, sizes
 * memImage and fills it through writeRegisterList or, when the header's mode byte selects fabric
 * mode, through writeCapella2RegisterList. The image bytes reach the file only in closeDevice,
 * which writes memImage and closes the stream. Both record writers read the device and crcValue
 * that openDevice stores on the instance.
 */
package pde.device.lib;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

import pde.Constants;
import pde.device.lib.IDeviceAccess.IDeviceWriter;
import pde.device.lib.IDeviceAccess.PdeDeviceAccessStatus;
import pde.device.lib.IDeviceAccess.PdeEepromMode;
import pde.device.lib.PdeDevObject.PdeDevObjectType;
import pde.device.lib.PdeDevice.PdeDeviceFamily;
import pde.utilities.PdeUnknownDeviceException;

public class PdeCygnusEepromBinImageWriter implements IDeviceWriter {

    private PdeDevice dev;
    private String binFile;
    private int binFileByteSize;
    private byte[] memImage;

    private FileOutputStream binWriter;
    private int NTPort;
    private boolean isP2PEnabled;
    /**
     * CRC read from data index 4, but only for the Draco2, Capella and Capella2 families; for
     * other families it keeps the long default of zero.
     */
    private long crcValue;

    /**
     * dFamily is ignored here; the family is taken later from the device passed to openDevice.
     */
    public PdeCygnusEepromBinImageWriter(String binFile,PdeDeviceFamily dFamily) {
        this.binFile = binFile;
        this.binWriter = null;
        this.binFileByteSize = 0;
        this.memImage = null;
    }

    /**
     * Bytes per normal-mode record: a 2-byte EEPROM address followed by a 4-byte value.
     */
    private final int EEPROM_RECORD_WIDTH = 6;
    /**
     * Fabric-mode sizing per register: room for its 6-byte record plus a 6-byte page record that
     * may come before it.
     */
    private final int CAPELLA2_EEPROM_RECORD_WIDTH = 12;
    
	/**
	 * data holds, in order, the header bytes, the register list, the NT port, the P2P flag and,
	 * for Draco2, Capella and Capella2, a Long CRC. Register encoding that fails returns
	 * DEVICE_ERROR, so no image is written.
	 */
	public PdeDeviceAccessStatus openDevice(PdeDevice dev, ArrayList<Object> data) {
		
		boolean isFabricModeEeprom = false;
		int eepromRecWidth = EEPROM_RECORD_WIDTH;

		byte[] eeprom = (byte[])data.get(0);
		this.dev = dev;
		// The mode byte is header index 1, so a one-byte header can never select fabric mode.
		if (eeprom.length > 1 && PdeEepromMode.getEepromMode(eeprom[1]) == PdeEepromMode.FABRIC_MODE) {
			isFabricModeEeprom = true;
			eepromRecWidth = CAPELLA2_EEPROM_RECORD_WIDTH;
		}

		PdeDeviceAccessStatus ret = PdeDeviceAccessStatus.INVALID;

		@SuppressWarnings("unchecked")
		ArrayList<PdeDevRegister> devRegList = (ArrayList<PdeDevRegister>)data.get(1);
		this.NTPort = (Integer)data.get(2);
		this.isP2PEnabled = (Boolean)data.get(3);
		// Creating the stream creates or truncates the file now, even though no bytes are written
		// until closeDevice.
		try {
			this.binWriter = 
			new FileOutputStream(this.binFile);
		} catch (IOException ioe) {
			Constants.LOGGER.log(Level.SEVERE, "Error opening file", ioe);
			ret = PdeDeviceAccessStatus.DEVICE_NOT_FOUND;
			return ret;
		}
		catch (Exception ex) {
			Constants.LOGGER.log(Level.SEVERE, "Exception", ex);
			ret = PdeDeviceAccessStatus.DEVICE_NOT_FOUND;
			return ret;
		}

		int eepromIdx = 0;
        ArrayList<PdeDevRegister> eepromRegList = new ArrayList<PdeDevRegister>();
        if (devRegList != null && 
            devRegList.size() != 0) {
            for (PdeDevRegister reg : devRegList) {
                eepromRegList.add(reg);
            }
        }
        
        // The fixed 4 bytes cover two header bytes and the 16-bit length field. Space is reserved
        // for every list entry, although the writers emit only Register and MiraSpecialRegister
        // entries. For example, two normal-mode registers on Capella give 4 + 12 + 4 = 20 bytes.
        this.binFileByteSize  = 4;
        if (eepromRegList.size() > 0)
            this.binFileByteSize += eepromRegList.size()*eepromRecWidth;

        PdeDeviceFamily dFamily = dev.getKey().getDeviceFamily();
        if (dFamily == PdeDeviceFamily.Draco2DeviceFamily ||
            dFamily == PdeDeviceFamily.CapellaDeviceFamily ||
            dFamily == PdeDeviceFamily.Capella2DeviceFamily) {
            
            // For these families data must hold a Long at index 4; for any other family index 4 is
            // never read.
            this.crcValue = (Long)data.get(4);
            this.binFileByteSize += 4;
        }
		this.memImage = new byte[this.binFileByteSize];

		for (int i = 0; i < eeprom.length; i++)
			this.memImage[eepromIdx++] = eeprom[i]; 
		// With a one-byte header, byte 1 is left zero so that the length field still starts at
		// index 2.
		if (eeprom.length == 1) eepromIdx++;

		// A PdeUnknownDeviceException raised during the EEPROM address lookup is turned into
		// DEVICE_ERROR.
		try {
			if (isFabricModeEeprom)
				writeCapella2RegisterList(eepromRegList);
			else				
				writeRegisterList(this.memImage, eepromIdx, eepromRegList);
		} catch (PdeUnknownDeviceException e) {
			Constants.LOGGER.log(Level.SEVERE, "Error writing file", e);
			ret = PdeDeviceAccessStatus.DEVICE_ERROR;
			return ret;
		}

		ret = PdeDeviceAccessStatus.SUCESS;
		return ret;
	}

	/**
	 * The other openDevice forms are not supported by this writer; they change no state and report
	 * INVALID.
	 */
	public PdeDeviceAccessStatus openDevice(PdeDeviceFamily deviceFamily,
			ArrayList<PdeDevRegister> devRegList, byte[] eeprom, int NTPort) {
        return PdeDeviceAccessStatus.INVALID;
    }
	public PdeDeviceAccessStatus openDevice(PdeDevice dev, ArrayList<PdeDevRegister> devRegList, byte[] eeprom) {
        return PdeDeviceAccessStatus.INVALID;
    }

	/**
	 * Normal-mode writer. It writes the 16-bit record length at eepromIdx, then one 6-byte record
	 * per Register or MiraSpecialRegister entry, then the CRC for the families that reserved space
	 * for it.
	 */
	private void writeRegisterList(byte[] eeMemImage, int eepromIdx, ArrayList<PdeDevRegister> devRegList) throws PdeUnknownDeviceException {

		PdeDeviceFamily dFamily = dev.getKey().getDeviceFamily();

        // Capella2 in switch mode is treated as Capella; both families still take the CRC branch
        // below.
        if (dFamily == PdeDeviceFamily.Capella2DeviceFamily &&
            PdeEepromMode.getEepromMode(eeMemImage[1]) == PdeEepromMode.SWITCH_MODE) {
            dFamily = PdeDeviceFamily.CapellaDeviceFamily;
        }    

		int crsRegCount = 0;
		for (PdeDevRegister f : devRegList) {
			if (f.getDevType() == PdeDevObjectType.Register || f.getDevType() == PdeDevObjectType.MiraSpecialRegister) {
				crsRegCount ++;
			}
		}
		
		// Only Register and MiraSpecialRegister entries are counted. For example, three such
		// entries give 18, stored as 0x12 then 0x00.
		int recSize = crsRegCount*EEPROM_RECORD_WIDTH;
        
		eeMemImage[eepromIdx++] = (byte) (recSize & 0xFF);
		eeMemImage[eepromIdx++] = (byte) (recSize >>> 8); 


		long crsOffset;
		if (devRegList.size() > 0) {

			for (PdeDevRegister f : devRegList) {
				if (f.getDevType() == PdeDevObjectType.Register || f.getDevType() == PdeDevObjectType.MiraSpecialRegister) {

				    // MiraSpecialRegister entries always pass true as the station flag, while
				    // other entries use their own flag. The last argument is false here and true
				    // in the fabric-mode writer.
				    if (f.getDevType() == PdeDevObjectType.MiraSpecialRegister) {
                        crsOffset = PdeDeviceUtil.GetEepromAddressForCsrAddr(dev.getKey(),
                        									 f.getAbsoluteAddress(), true, false);


				    }else {
				        crsOffset = PdeDeviceUtil.GetEepromAddressForCsrAddr(dev.getKey(),
									 f.getAbsoluteAddress(), f.isStationRegister(), false);

				    }
				    // Each record holds the low and then the high byte of the 16-bit EEPROM
				    // address, followed by the low 32 bits of the value, least significant byte
				    // first.
				    eeMemImage[eepromIdx++] = (byte) (crsOffset & 0xFFL);
                    eeMemImage[eepromIdx++] = (byte) (crsOffset >>> 8);
					long val = f.getValue();
					eeMemImage[eepromIdx] = (byte) (val & 0xFF);
					eeMemImage[eepromIdx+1] = (byte) ((val & 0xFF00) >>> 8);
					eeMemImage[eepromIdx+2] = (byte) ((val & 0xFF0000) >>> 16);
					eeMemImage[eepromIdx+3] = (byte) ((val & 0xFF000000) >>> 24);
					eepromIdx += 4;
				}
			}

		}
		
		// The CRC goes in as 4 little-endian bytes right after the last record, filling the 4
		// bytes that openDevice reserved.
		if (dFamily == PdeDeviceFamily.Draco2DeviceFamily ||
		    dFamily == PdeDeviceFamily.CapellaDeviceFamily ||
            dFamily == PdeDeviceFamily.Capella2DeviceFamily) {
		    
		    eeMemImage[eepromIdx] = (byte) (this.crcValue & 0xFF);
	        eeMemImage[eepromIdx+1] = (byte) ((this.crcValue & 0xFF00) >>> 8);
	        eeMemImage[eepromIdx+2] = (byte) ((this.crcValue & 0xFF0000) >>> 16);
	        eeMemImage[eepromIdx+3] = (byte) ((this.crcValue & 0xFF000000) >>> 24);
	        eepromIdx += 4;
		    
		}

		return ;
	}

	
	/**
	 * Fabric-mode writer. It fills memImage from index 4 and inserts a 6-byte page record whenever
	 * a register's page differs from the previous one. It then backfills the length at bytes 2-3,
	 * appends the CRC and trims memImage to the bytes used.
	 */
	private void writeCapella2RegisterList(ArrayList<PdeDevRegister> devRegList) throws PdeUnknownDeviceException{
        
        long page;
        // 0XFFFFFFFF is the int -1 widened to a long, and page is at most 0x3F, so the first
        // register always emits a page record.
        long lastPage = 0XFFFFFFFF; //invalid start page
        int eepromIdx = 4;
        int size = 0;
        long crsOffset;
        long regOffset;
        
        if (devRegList.size() > 0) {

            for (PdeDevRegister f : devRegList) {
                if (f.getDevType() == PdeDevObjectType.Register || f.getDevType() == PdeDevObjectType.MiraSpecialRegister) {
                    
                    String outStr = new String("");
                    String outStr1 = new String ("");
                    
                    regOffset = f.getAbsoluteAddress();
                    
                    Constants.LOGGER.info("REG OFFSET = " + Long.toHexString(regOffset));
                    // The page is address bits 17-22; for example, address 0x260000 gives page
                    // 0x13.
                    page  = (regOffset & 0x7E0000)>>>17;
                    Constants.LOGGER.info("0x26C value = " + Long.toHexString(page));
                    // Only consecutive registers on the same page share one page record, so the
                    // list order decides how many page records are emitted.
                    if(page != lastPage) {
                        this.memImage[eepromIdx++] = (byte) (0x9B);
                        this.memImage[eepromIdx++] = (byte) (0x00);
                        this.memImage[eepromIdx++] = (byte) page;
                        this.memImage[eepromIdx++] = (byte) (0x06);
                        this.memImage[eepromIdx++] = (byte) (0x20);
                        this.memImage[eepromIdx++] = (byte) (0x00);
                        outStr = String.format("FIRST : %02X %02X - %02X %02X %02X %02X ",this.memImage[(eepromIdx-1) - 5],
                                                                        this.memImage[(eepromIdx-1) - 4],
                                                                        this.memImage[(eepromIdx-1) - 3],
                                                                        this.memImage[(eepromIdx-1) - 2],
                                                                        this.memImage[(eepromIdx-1) - 1],
                                                                        this.memImage[(eepromIdx-1) - 0]
                                                                        );
                        
                        Constants.LOGGER.info(outStr);
                        
                        lastPage = page;
                    }

                    
                    // Unlike in writeRegisterList, the last argument here is true.
                    crsOffset = PdeDeviceUtil.GetEepromAddressForCsrAddr(dev.getKey(),
                                                                         f.getAbsoluteAddress(), f.isStationRegister(), true);
                    this.memImage[eepromIdx++] = (byte) (crsOffset & 0xFFL);
                    this.memImage[eepromIdx++] = (byte) (crsOffset >>> 8);
                    long val = f.getValue();
                    this.memImage[eepromIdx] = (byte) (val & 0xFF);
                    this.memImage[eepromIdx+1] = (byte) ((val & 0xFF00) >>> 8);
                    this.memImage[eepromIdx+2] = (byte) ((val & 0xFF0000) >>> 16);
                    this.memImage[eepromIdx+3] = (byte) ((val & 0xFF000000) >>> 24);
                    eepromIdx += 4;
                    
                    outStr1 = String.format("NEXT  : %02X %02X - %02X %02X %02X %02X ",this.memImage[(eepromIdx-1) - 5],
                                                                                     this.memImage[(eepromIdx-1) - 4],
                                                                                     this.memImage[(eepromIdx-1) - 3],
                                                                                     this.memImage[(eepromIdx-1) - 2],
                                                                                     this.memImage[(eepromIdx-1) - 1],
                                                                                     this.memImage[(eepromIdx-1) - 0]
                                                                                     );
                    
                    Constants.LOGGER.info(outStr1);
                }
            }

        }
        
        // The length counts page records and register records but not the header or the CRC. For
        // example, two registers on one page give 6 + 12 = 18, stored as 0x12 then 0x00.
        size = eepromIdx - 4;
		
        this.memImage[2] = (byte) (size & 0xFF);
        this.memImage[3] = (byte) (size >>> 8); 
		
        
        // The CRC is written here for every family; crcValue is zero when openDevice did not read
        // one.
        this.memImage[eepromIdx] = (byte) (this.crcValue & 0xFF);
        this.memImage[eepromIdx+1] = (byte) ((this.crcValue & 0xFF00) >>> 8);
        this.memImage[eepromIdx+2] = (byte) ((this.crcValue & 0xFF0000) >>> 16);
        this.memImage[eepromIdx+3] = (byte) ((this.crcValue & 0xFF000000) >>> 24);
        
        eepromIdx += 4;
		

        // This trims the buffer, which was sized at 12 bytes per register. The example above uses
        // 4 + 18 + 4 = 26 of the 32 bytes allocated when the family adds the CRC.
        this.memImage = Arrays.copyOf(memImage, eepromIdx);
        return;
    }

	/**
	 * Writes the whole memImage in one call and then closes the stream. If openDevice returned
	 * before opening the file, binWriter is still null, and the resulting exception is reported as
	 * DEVICE_ERROR.
	 */
	public PdeDeviceAccessStatus closeDevice() {

		PdeDeviceAccessStatus ret = PdeDeviceAccessStatus.INVALID;
		try {
			this.binWriter.write(this.memImage);
			this.binWriter.close();
		} 
		catch (Exception s) {
			Constants.LOGGER.log(Level.SEVERE, "Exception", s);
			ret = PdeDeviceAccessStatus.DEVICE_ERROR;
			return ret;
		}

		ret = PdeDeviceAccessStatus.SUCESS;
		return ret;
	}

	/**
	 * Does nothing; the image is written by closeDevice.
	 */
	public void writeDevice() throws Exception {
		return ;
	}
}
