/*
 * Reads an EEPROM binary image into a list of register values. openDevice loads the whole file
 * into memImage as unsigned byte values. openDeviceFromMemImage then checks the layout with
 * determineBinParamaters and parses two lists: entries that carry their own CSR address and value,
 * and entries whose addresses are assigned in sequence. Each entry becomes a clone of the matching
 * device register, or of an illegal-register placeholder, holding the value and its EEPROM byte
 * offset, and also adds an address pair to the CSR-to-EEPROM map. openDeviceFromMemImage can also
 * run on an image set through setMemImage, provided the device is set.
 */
package pde.device.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Level;

import pde.Constants;
import pde.device.lib.IDeviceAccess.IDeviceReader;
import pde.device.lib.IDeviceAccess.PdeDeviceAccessStatus;

public class Pde8111EepromBinImageReader implements IDeviceReader {

    private PdeDevice device;
    private PdeDeviceKey key;
    private String binFile;
    private int binFileByteSize;
    private InputStream binReader;

    private ArrayList<PdeDevRegister> registerList;
    /**
     * Reader for a named file; its key is fixed, and device stays unset until openDevice is
     * called.
     */
    public Pde8111EepromBinImageReader(String binFileName) {
        binFile = binFileName;
        binReader = null;
        eepromHeader = null;
        cstToEepromAddrMap = null;
        memImage = null;
        key = new PdeDeviceKey(0x8111, 0x10);
    }

    /**
     * Sets only the device, so key and binFile stay null; openDevice then returns
     * DEVICE_NOT_FOUND, as new File(null) throws NullPointerException.
     */
    public Pde8111EepromBinImageReader(PdeDevice device) {

        this.device = device;
    }
    /**
     * Byte offsets and byte counts of the CSR and SHM lists inside memImage, set by
     * determineBinParamaters.
     */
    private int csrStart=0, csrCnt=0, shmStart=0, shmCnt=0;
    private int[] memImage;
    private int[] eepromHeader;
    private ArrayList<PdeCsrEepromAddrPair> cstToEepromAddrMap;

    public int[] getMemImage() {
        return memImage;
    }
    public void setMemImage(int[] image) {
        memImage = image;
    }
    public ArrayList<PdeDevRegister> getPdeDevRegisterList() {
        return registerList;
    }

    public int[] getEepromHeader() {
        return eepromHeader;
    }

    public ArrayList<PdeCsrEepromAddrPair> getCrsToEepromAddrMap() {
        return cstToEepromAddrMap;
    }

    public String getDeviceFileName() {
        return binFile;
    }

    public PdeDeviceKey getDeviceKey() {
        return key;
    }

   /**
    * Layout: two header bytes, a little-endian 2-byte CSR byte count, that many bytes of 6-byte
    * entries, then a 2-byte SHM byte count and that many bytes of 4-byte entries. Fails on an
    * image under 2 bytes, on a count that is not a multiple of its entry width, or on a list that
    * runs past the end.
    */
   private boolean determineBinParamaters() {
       boolean success = true;
       int index = 0;

       if(memImage.length <2)
           return !success;
       eepromHeader = new int[2];
       eepromHeader[0] = memImage[index];
       eepromHeader[1] = memImage[index+1];
       index +=2;

       // An image that ends before a count is accepted, leaving that count and start at their
       // current values, which are 0 on a new reader.
       if(memImage.length <index+2)
           return (success);
       // Example: bytes 0x0C, 0x00 give 12, which is two 6-byte entries starting at offset 4.
       csrCnt = (memImage[index+1]<<8)|memImage[index];
       
       index +=2;
       csrStart = index;
       if(((csrCnt%6 !=0)) || (memImage.length<index+csrCnt))
           return !success;
       index +=csrCnt;
       if(memImage.length <index+2)
           return (success);
       shmCnt = (memImage[index+1]<<8)|memImage[index];
       index +=2;
       if(((shmCnt%4 !=0)) || (memImage.length<index+shmCnt))
           return !success;

       shmStart = index;
       return success;
   }
    
    /**
     * Throws IOException if fewer bytes can be read than the file's reported length; a failure to
     * open becomes DEVICE_NOT_FOUND, and a read error becomes OPEN_ERROR.
     */
    public PdeDeviceAccessStatus openDevice(PdeDevice dev) throws IOException {
        PdeDeviceAccessStatus status = PdeDeviceAccessStatus.INVALID;
        int numRead=0;
        device = dev;
        File f = null;
        try {
            f = new File(binFile);
            binReader = new FileInputStream(f);
        } catch (IOException ex) {
            Constants.LOGGER.log(java.util.logging.Level.SEVERE, "Error opening file", ex);
            //TODO: we have much more Status possibilities
            status = PdeDeviceAccessStatus.DEVICE_NOT_FOUND;
            return status;
        } catch (Exception ex) {
            Constants.LOGGER.log(java.util.logging.Level.SEVERE, "Exception", ex);
            //TODO: we have much more Status possibilities
            status = PdeDeviceAccessStatus.DEVICE_NOT_FOUND;
            return status;
        }

        binFileByteSize = (int)f.length();
        byte[] tmpMemImage = new byte[binFileByteSize];
        memImage = new int[binFileByteSize];
        int offset = 0;
        try {
            // read may return fewer bytes than asked for, so the loop runs until the buffer is
            // full or the stream ends (-1).
            while ((offset < tmpMemImage.length)
                    && ((numRead = binReader.read(tmpMemImage, offset, tmpMemImage.length - offset)) >=0)) {
                offset += numRead;
            }
            // Masking turns signed bytes into 0..255, so the shifts in later parsing give unsigned
            // values.
            for(int i=0; i<tmpMemImage.length; i++)
                memImage[i] = (tmpMemImage[i]&0xFF);
        } catch (IOException ioe) {
            status = PdeDeviceAccessStatus.OPEN_ERROR;
            Constants.LOGGER.log(Level.SEVERE,"Exception",ioe);
            return status;
        }
         // Ensure all the bytes have been read in
        if (offset < memImage.length) {            
            throw new IOException("Could not completely read file "+f.getName());
        }

        status = openDeviceFromMemImage(true);
        dev.setEeppromPdeDevRegisterList(registerList);
        return status;

    }

    /**
     * Builds a fresh registerList and address map from memImage, passing fillDevice on to
     * readRegisterList.
     */
    public PdeDeviceAccessStatus openDeviceFromMemImage(boolean fillDevice) {

    if(determineBinParamaters()) {
        registerList = new ArrayList<PdeDevRegister>();
        cstToEepromAddrMap = new ArrayList<PdeCsrEepromAddrPair>();

        readRegisterList(csrStart, csrCnt, 6, true, fillDevice);
        readRegisterList(shmStart, shmCnt, 4, false, fillDevice);
    }
    else {
       return PdeDeviceAccessStatus.OPEN_ERROR;
    }
    return PdeDeviceAccessStatus.SUCESS;
    }

    /**
     * A CSR entry is a 2-byte little-endian address followed by a 4-byte value; an SHM entry is
     * only a 4-byte value, whose address starts at 0x8000 and rises by 4 per entry. Example: value
     * bytes 78 56 34 12 give 0x12345678.
     */
    private void readRegisterList(int startAddr, int byteCnt, int entryWidth, boolean csrList, boolean fillDevice) {
        int byteIndex;
        long value;
        long registerAddr = 0x8000;
        int registerOffset=0;

        for(registerOffset = startAddr; registerOffset < startAddr+byteCnt; registerOffset+=entryWidth) {
              value = 0;
              if(csrList) {
                  registerAddr = (memImage[registerOffset+1]<<8) | memImage[registerOffset];
                  byteIndex = registerOffset+2;
                }
                else {
                    byteIndex = registerOffset;
                }

              value |= memImage[byteIndex];
              value |= memImage[byteIndex+1] <<8;
              value |= memImage[byteIndex+2] <<16;
              // The top byte is widened to long first so that bit 31 does not make the value
              // negative.
              value |= ((long)memImage[byteIndex+3])<<24;
    
              PdeCsrEepromAddrPair addrPair = new PdeCsrEepromAddrPair();
              addrPair.csrAddr = registerAddr;
              addrPair.eepromAddr = byteIndex;
              cstToEepromAddrMap.add(addrPair);
              
              PdeDevRegister reg = device.getRegister(registerAddr);
              // Addresses the device does not know still get an entry, as a PdeDevIllegalRegister.
              if(reg == null) {
                  reg = new PdeDevIllegalRegister(registerAddr);
                  
              }
              PdeDevRegister cloneReg = (PdeDevRegister)reg.clone();
              cloneReg.setValue(value);
              cloneReg.setIsInEeprom(true);
              cloneReg.setEepromAddress(byteIndex);
              // Only matters for SHM entries; a CSR entry reads its address from the image.
              registerAddr+=4;
              registerList.add(cloneReg);

       }
    }
  
        /**
         * Returns SUCESS even if closing fails; the error is only logged.
         */
        public PdeDeviceAccessStatus closeDevice() {
        try {
            // No stream is open if openDevice was never called or failed before opening it.
            if (binReader != null)
                binReader.close();
        } catch (IOException ex) {
            Constants.LOGGER.log(java.util.logging.Level.SEVERE, "Exception", ex);
        }
        return PdeDeviceAccessStatus.SUCESS;
    }

 }
