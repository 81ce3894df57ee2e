package pde.device.lib;

import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.logging.Level;

import pde.Constants;
import pde.remote.lib.PdeRemDefines;
import pde.remote.lib.PdeRemLib;
import pde.utilities.PdeAPIErrorReturnedException;
import pde.utilities.PdeDeviceEepromException;
import pde.utilities.PdeIllegalDeviceStructureException;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnknownDeviceException;

/**
 * The AltairRemDevice class extends RemDevice to add access and behavioral functionality for the
 * Altair based device families that is not provided by the RemDevice parent class. This class only overrides
 * methods where the behavior differs from the parent class.
 * <p>
 * @see PdeRemDevice
 *
 */

public class PdeAltairRemDevice extends PdeRemDevice
{
    /**
     * Constructs a new PdeAltairRemDevice with the handle parameter for the new device.
     * <p>
     *
     * @param handle the device handle used by the remote library to differentiate between multiple devices.
     * @param key the key identifying the device
     * @param rLib the parent remote library to interact with.
     * @throws java.net.UnknownHostException if no IP address for the host could be found
     * @throws java.rmi.RemoteException if an error occurs with the connection
     */
    public PdeAltairRemDevice(final int handle, PdeDeviceKey key, PdeRemLib rLib) throws UnknownHostException, RemoteException {
        super(handle, key, rLib);
    }

    /**
     * Creates a new proxy for the same device handle and key, and records it in the clone list.
     * <p>
     * @return The cloned device as a Pde Device Proxy.
     */
    @Override
    public PdeDeviceProxy cloneProxy() {
        PdeDeviceProxy Clone_Proxy;
        try {
            Clone_Proxy = new PdeAltairRemDevice(devHandle, deviceKey, remoteServer);
        } catch (final UnknownHostException e) {
            throw new UnsupportedOperationException("Unexpected error occured. This case is yet not supported." , e);
        } catch (final RemoteException e) {
            throw new UnsupportedOperationException("Unexpected error occured. This case is yet not supported." , e);
        }
        // Each clone is kept in cloneList, so repeated calls keep adding proxies to that list.
        cloneList.add(Clone_Proxy);
        return Clone_Proxy;
    }

    /**
     * Reads the NT status register and updates the NT port and NT P2P state from its NT enabled, NT port
     * and NT P2P fields. Altair, AltairXL and Mira families are skipped.
     * <p>
     *
     * @throws PdeRegisterAccessException if there is an error while attempting to access register information.
     * @throws DeviceProxyException if there is an error while attempting to perform the desired operation.
     */
    @Override
    public void checkNTStatus() throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        final int NT_ENABLED_MASK = 0x00040000;
        final int NT_P2P_MASK = 0x00000040;
        final int NT_ENABLED_SHIFT = 18;
        int NT_PORT_MASK = 0x03000000;
        final int NT_PORT_SHIFT = 24;
        final int NT_P2P_SHIFT = 6;
        long value = 0;

        final PdeDevice.PdeDeviceFamily family = deviceKey.getDeviceFamily();

        if ((family == PdeDevice.PdeDeviceFamily.AltairDeviceFamily) || (family == PdeDevice.PdeDeviceFamily.AltairXLDeviceFamily) ||
            (family == PdeDevice.PdeDeviceFamily.MiraDeviceFamily)) {
            return;
        } else if (family == PdeDevice.PdeDeviceFamily.SiriusDeviceFamily) {
            NT_PORT_MASK = 0x0F000000;
        }

        long regValue = 0;

        try {
            regValue = remoteServer.memRead(devHandle, 476L);
        } catch (PdeAPIErrorReturnedException e) {
            Constants.LOGGER.log(Level.SEVERE, "AltairRemDevice: Mmap read failed", e);
            throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), 476L, "Memory mapped read failed.");
        } catch (RemoteException e) {
            Constants.LOGGER.log(Level.SEVERE, "Remote Error", e);
        }

        // A read of all ones usually means the device did not respond, so the NT port is not
        // updated. Note that if memRead throws a RemoteException, regValue stays 0 and is still
        // decoded as if it were a real read.
        if (regValue != 0xFFFFFFFF) {
            // The enable mask covers only bit 18, so after the shift value can be only 0 or 1,
            // never 2.
            value = (regValue & NT_ENABLED_MASK) >>> NT_ENABLED_SHIFT;

            if ((value == 1) || (value == 2)) {
                final int ntport = (int) ((regValue & NT_PORT_MASK) >>> NT_PORT_SHIFT);

                setNTPort(ntport);
            }
        }

        // The P2P flag is checked even when the register read all ones. The flag is only ever set
        // here, never cleared.
        value = (regValue & NT_P2P_MASK) >>> NT_P2P_SHIFT;
        if (value == 1) {
            ntP2PEnabled = true;
        }
    }

    /**
     * Builds an EEPROM image from the device's EEPROM register list and writes it to the EEPROM.
     *
     *        ------------------------------
     * EEPROM | <Header.1> | <Header.2>    |
     *        ------------------------------
     *        | <CsrCnt.1> | <CsrCnt.2>    |
     *        ------------------------------
     *        | <CSR  #1.1> | <CSR  #1.2>  |
     *        ------------------------------
     *        | <DATA #1.1> ... <DATA #1.4> |
     *        ------------------------------
     *
     *         Shared memory values follow their own 2 byte count and have no address bytes.
     *
     * @throws Exception
     */
    @Override
    public void syncEepromFromDevice() throws Exception {
       
        if (accessMode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
            super.syncEepromFromDevice();
            return;
        }

        if (!validateDevice()) {
            return;
        }
        
        if (accessMode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
            super.syncDeviceFromEeprom();
            return;
        }
        PdeDeviceProxy.SyncCsrToEepromDataBean syncData =
            new PdeDeviceProxy.SyncCsrToEepromDataBean(
                0, 0L, 0);

        //refreshes the EEPROM register list
        syncEepromRegisterList();

        //fills syncData with the CSR and shared memory byte counts and the image size
        syncCsrAddrToEepromAddrMap(syncData);
        
        //builds the byte image to write to the EEPROM
        int[] memImage = buildEepromImage(syncData.getCsrByteCnt(), syncData.getShmByteCnt(), syncData.getEepromAddr());

        String devString = String.format("%04X-%04X [%02X:%02X:%02X]",
                this.getKey().getPciVendorId(),
                this.getKey().getPciDeviceId(),
                this.getKey().getPciBus(),
                this.getKey().getPciSlot(),
                this.getKey().getPciFunction());

        StringBuffer eepromString = new StringBuffer();
        //writes the image to the EEPROM one dword at a time
        for (int i = 0; i < memImage.length;) {
            // memImage[i] becomes the low byte. Each entry holds a value from 0 to 255, so the
            // shifts put each byte into its own slot in the dword.
            long value = memImage[i] & 0xFFFFFFFFL;
            value |= memImage[i + 1] << 8;
            value |= memImage[i + 2] << 16;
            value |= memImage[i + 3] << 24;

            try {
                // i/4 is the dword index. A failed write is logged and rethrown, so earlier dwords
                // stay written.
                remoteServer.eepromWrite(devHandle, i / 4, value);
                eepromString.append(String.format("%08X ", value));
                i += 4;
            } catch (Exception e) {
                Constants.LOGGER.log(Level.SEVERE, "Error", e);
                throw e;
            }
        }
        Constants.LOGGER.info("Writing to " + devString + " :: "
                + eepromString.toString());
    }

    /**
     * Reads the EEPROM image from the device and loads its registers, header and address map into the device.
     *
     * @throws java.lang.Exception
     */
    @Override
    public void syncDeviceFromEeprom() throws Exception {
        if (accessMode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
            super.syncDeviceFromEeprom();
            return;
        }

        if (!validateDevice()) {
            return;
        }
        
         if (accessMode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
            super.syncDeviceFromEeprom();
            return;
        }
                
        IDeviceAccess.IDeviceReader r = null;
        PdeDevice.PdeDeviceTypes devEnum = deviceKey.getPdeDevType();
        PdeDevice.PdeDeviceFamily family = deviceKey.getDeviceFamily();
  
        switch (family) {
            case AltairDeviceFamily:
            case AltairXLDeviceFamily:
            case DenebDeviceFamily:
            case SiriusDeviceFamily:
            case CygnusDeviceFamily:
            case DracoDeviceFamily:
            case Draco2DeviceFamily:
            case CapellaDeviceFamily:
            case Capella2DeviceFamily:
            case MiraDeviceFamily:
            case SlcBridgeDeviceFamily:
 
                PdeRemDefines.PDE_EEPROM_STATUS eepStatus = remoteServer.eepromPresent(devHandle);
                if ((eepStatus != PdeRemDefines.PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_NOT_PRESENT) &&
                    (eepStatus != PdeRemDefines.PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_INVALID)) {
                    // The map and the register list are reset and a default 0x5A header is set
                    // first, so a missing or failed image leaves a known empty state.
                    device.setCsrAddrToEepromAddrMap(new ArrayList<>());
                    device.setEeppromPdeDevRegisterList(new ArrayList<>());
                    device.setEepromHeader(new int[]{0x5A, 0});
                    try {
                        int memImage[] = readEepromImage();
                        if (memImage != null && memImage.length > 0) {
                            IDeviceAccess.PdeDeviceAccessStatus openStatus = IDeviceAccess.PdeDeviceAccessStatus.INVALID;
                            
                            switch (family) {
                                case AltairDeviceFamily:
                                case AltairXLDeviceFamily:
                                case CygnusDeviceFamily:
                                case DracoDeviceFamily:
                                case Draco2DeviceFamily:
                                case CapellaDeviceFamily:
                                case Capella2DeviceFamily:
                                    PdeAltairEepromBinImageReader reader = new PdeAltairEepromBinImageReader(device);
                                    reader.setMemImage(memImage);
                                    openStatus = reader.openDeviceFromMemImage(false);
                                    r = reader;
                                    break;

                                case DenebDeviceFamily:
                                case SiriusDeviceFamily:
                                    PdeAltairEepromBinImageReader readerWtPort = 
                                            new PdeAltairEepromBinImageReader(device, getNTPort());
                                    readerWtPort.setMemImage(memImage);
                                    openStatus = readerWtPort.openDeviceFromMemImage(false);
                                    r = readerWtPort;
                                    break;

                                case MiraDeviceFamily:
                                    PdeAltairEepromBinImageReader mReader = new PdeAltairEepromBinImageReader(device);
                                    mReader.setSpecialDevice(getSpecialDevice());
                                    mReader.setMemImage(memImage);
                                    openStatus = mReader.openDeviceFromMemImage(false);
                                    r = mReader;
                                    break;

                                case SlcBridgeDeviceFamily:
                                    Pde8111EepromBinImageReader reader8111 = new Pde8111EepromBinImageReader(device);
                                    reader8111.setMemImage(memImage);
                                    openStatus = reader8111.openDeviceFromMemImage(false);
                                    r = reader8111;
                                    break;

                                default:
                                    throw new PdeUnknownDeviceException("Device Type " + devEnum + "does not support variable EEPROM addressing.");
                            }
                            
                            // The register list, header and map are only replaced when the reader
                            // opened the image successfully. Otherwise the defaults set above
                            // remain.
                            if (openStatus == IDeviceAccess.PdeDeviceAccessStatus.SUCESS) {
                                device.setEeppromPdeDevRegisterList(r.getPdeDevRegisterList());
                                device.setEepromHeader(r.getEepromHeader());
                                device.setCsrAddrToEepromAddrMap(r.getCrsToEepromAddrMap());
                            }
                        }
                    } catch (Exception ee) {
                        Constants.LOGGER.log(Level.SEVERE, "Exception in RemAltairDevice:", ee);
                        device.setEeppromPdeDevRegisterList(null);
                        device.setEepromHeader(new int[]{0x5A, 0});
                        device.setCsrAddrToEepromAddrMap(new ArrayList<>());
                        throw ee;
                    }
                }
                break;
                
            default:
                throw new PdeUnknownDeviceException("Device Type " + devEnum.toString() +
                        "does not support variable EEPROM addressing.");
        }
    }

    @Override
    protected int[] buildEepromImage(int csrByteCnt, int shmByteCnt, long byteSize) 
            throws PdeUnknownDeviceException, PdeIllegalDeviceStructureException {
        boolean firstShm = true;
        int memIndex = 0;

        // The size is rounded up to a whole number of dwords, for example 38 becomes 40. The
        // padding bytes stay 0.
        if (byteSize % 4 != 0) {
            byteSize = ((byteSize / 4) + 1) * 4;
        }

        int[] memImage = new int[(int) byteSize];

        for (int i = 0; i < device.getEepromHeader().length; i++) {
            memImage[i] = (device.getEepromHeader()[i] & 0xFF);
            memIndex++;
        }
                
        // The CSR byte count is stored little-endian right after the header bytes.
        memImage[memIndex++] = (csrByteCnt) & 0xFF;
        memImage[memIndex++] = (csrByteCnt >>> 8) & 0xFF;

        for (PdeDevRegister reg: device.getEeppromPdeDevRegisterList()) {
            // Registers below the shared memory base are CSRs and each gets a 2-byte EEPROM dword
            // address. Shared memory registers get no address; only one shared memory count,
            // written before the first of them.
            if (reg.getAbsoluteAddress() < device.getSharedMemoryBase()) {
                final long dwordAddr =
                        PdeDeviceUtil.GetEepromAddressForCsrAddr(deviceKey.getDeviceFamily(), 
                                reg.getAbsoluteAddress(), this.getNTPort());
                memImage[memIndex++] = ((int) (dwordAddr)) & 0xFF;
                memImage[memIndex++] = ((int) (dwordAddr >>> 8)) & 0xFF;
            } else {
                // This assumes every CSR comes before every shared memory entry in the list.
                // Otherwise the count would land between CSR records.
                if (firstShm == true) {
                    memImage[memIndex++] = shmByteCnt & 0xFF;
                    memImage[memIndex++] = (shmByteCnt >>> 8) & 0xFF;
                    firstShm = false;
                }
            }
            final long value = reg.getValue();

            // Every register value is stored as 4 little-endian bytes.
            memImage[memIndex++] = (int) (value) & 0xFF;
            memImage[memIndex++] = (int) (value >>> 8) & 0xFF;
            memImage[memIndex++] = (int) (value >>> 16) & 0xFF;
            memImage[memIndex++] = (int) (value >>> 24) & 0xFF;
        }
        return memImage;
    }
    
    /**
     * Reads the EEPROM image from the device and places the resulting bytes in to an array that is
     * returned.  This array can be passed to the ReaderDevice to generate a proxy.
     * <p>
     * @return an integer array containing the data read from the PDE devices Eeprom
     * @throws PdeUnknownDeviceException if the Device is not a known PLX device
     * @throws PdeDeviceEepromException if there is an error while attempting to access the EEPROM.
     */
    @Override
    public int[] readEepromImage() throws PdeUnknownDeviceException, PdeDeviceEepromException, RemoteException {
        long eepromWord = 0;
        int[] memImage = new int[0];
        boolean isCrcSupported = false;
                
        final int eepromImageSize = determineEepromImageSize(deviceKey.getDeviceFamily());
        
        // Draco2, Capella and Capella2 images end in a CRC dword, so the loop below stops one
        // dword early and the CRC dword is filled in after it.
        if (getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Draco2DeviceFamily ||
            getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.CapellaDeviceFamily ||
            getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily) {
            isCrcSupported = true;
        }

        if (eepromImageSize > 0) {
            PdeRemDefines.RETURN_CODE rc = PdeRemDefines.RETURN_CODE.PLX_SUCCESS;
 
            // Allocate Memory Image size (round EEPROM size up to nearest DWORD)
            final int eepromSize = (eepromImageSize + (eepromImageSize % 4));
            memImage = new int[eepromSize];

            /* The EEPROM dword at offset 0 holds the Header and CSR length:
             *
             *    Byte:  3    2    1    0        Content
             *    ---------------------
             *           <CSR Cnt>   xx   Header
             */
            eepromWord = 0;
            try {
                // Dword 0 is read outside the loop, and a failure here throws. Failures on later
                // dwords only stop the loop, which leaves the rest of the image as zeros.
                eepromWord = remoteServer.eepromRead(devHandle, 0);
                memImage[0] = ((int) eepromWord) & 0xFF;
                memImage[1] = (((int) eepromWord) & 0xFF00) >>> 8;
                memImage[2] = (((int) eepromWord) & 0xFF0000) >>> 16;
                memImage[3] = (((int) eepromWord) & 0xFF000000) >>> 24;
            } catch (PdeAPIErrorReturnedException e) {
                throw new PdeDeviceEepromException("EepromRead Failed.  Try again or abort.");
            }
            
            // The loop starts at dword 1 because dword 0, which holds the header and CSR count,
            // has already been unpacked.
            int i = 1;
            int arrLength = (eepromSize / 4);
            
            if (isCrcSupported == true) {
                arrLength = ((eepromSize - 4) / 4);
            }
             
            // Read data (DWORD aligned) ---
            for (; i < arrLength; i++) {
                eepromWord = 0L;
                try {
                    eepromWord = remoteServer.eepromRead(devHandle, i);
                } catch (PdeAPIErrorReturnedException e) {
                    Constants.LOGGER.log(Level.SEVERE, "Eeprom read failed", e);
                    break;
                }
                // rc is never changed after it is set to PLX_SUCCESS, so this check always passes.
                if (rc == PdeRemDefines.RETURN_CODE.PLX_SUCCESS) {
                    memImage[(4 * i)] = ((int) eepromWord) & 0xFF;
                    memImage[(4 * i) + 1] = (((int) eepromWord) & 0xFF00) >>> 8;
                    memImage[(4 * i) + 2] = (((int) eepromWord) & 0xFF0000) >>> 16;
                    memImage[(4 * i) + 3] = (((int) eepromWord) & 0xFF000000) >>> 24;
                }
            }
            
            if (isCrcSupported == true) {
               long crcValue = 0;
                // After the loop, i is the index of the last dword, so the value returned by
                // eepromCrcUpdate fills the final 4 bytes of the image. If the loop ended early on
                // a read error, i points at the failed dword instead.
                crcValue = remoteServer.eepromCrcUpdate(devHandle, false);
                memImage[(4 * i) + 0] = ((int) crcValue) & 0xFF;
                memImage[(4 * i) + 1] = (((int) crcValue) & 0xFF00) >>> 8;
                memImage[(4 * i) + 2] = (((int) crcValue) & 0xFF0000) >>> 16;
                memImage[(4 * i) + 3] = (((int) crcValue) & 0xFF000000) >>> 24;
            }
            
            return memImage;
        }
        return memImage;
    }
    
    /**
     * Reads the EEPROM header (and, where present, the shared memory byte count) to determine
     * the number of bytes used by the image stored in the EEPROM.
     * <p>
     * @return the size in bytes of the used EEPROM image, or 0 if no valid header is found.
     * @throws PdeUnknownDeviceException if the Device is not a known PLX
     * device.
     * @throws PdeDeviceEepromException if the first EEPROM read fails.
     */
    private int determineEepromImageSize(PdeDevice.PdeDeviceFamily family) throws
            PdeUnknownDeviceException, PdeDeviceEepromException, RemoteException {
        long eepromWord = -1;
        long eepromOffset = 0;
        int eepromSize = 0;
        int byteIndex = 0;
        int csrSize = 0;
        int shmSize = 0;
        byte headerBtye = -1;
        boolean supportsEepromFormat = false;
        boolean shmPresent = false;

        switch (family) {
            case AltairDeviceFamily:
            case AltairXLDeviceFamily:
            case DenebDeviceFamily:
            case SiriusDeviceFamily:
            case CygnusDeviceFamily:
            case DracoDeviceFamily:
            case Draco2DeviceFamily:
            case CapellaDeviceFamily:
            case Capella2DeviceFamily:
            case MiraDeviceFamily:
                headerBtye = 0x5A;
                break;
            case SlcBridgeDeviceFamily:
                headerBtye = 0x5A;
                supportsEepromFormat = true;
                shmPresent = true;
                break;

            default:
                throw new PdeUnknownDeviceException("Device does not support variable EEPROM addressing.");
        }

        try {
            eepromWord = remoteServer.eepromRead(devHandle, eepromOffset);
        } catch (PdeAPIErrorReturnedException e) {
            throw new PdeDeviceEepromException("EepromRead Failed.  Try again or abort.");
        }

        // No EEPROM
        if ((eepromWord & 0xFFL) != headerBtye) {
            return eepromSize;
        }

        if (getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Draco2DeviceFamily || 
            getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.CapellaDeviceFamily ||
            getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily) {
            eepromSize += 4;
        }
        
        // Both branches add the same 2 header bytes, so supportsEepromFormat does not change the
        // size.
        if (supportsEepromFormat) {
            eepromSize += 2;
        } else {
            eepromSize += 2;
        }
            
        // The CSR byte count is the upper 16 bits of dword 0. The value 0xFFFF marks an empty or
        // erased count, and then only the header bytes are reported.
        csrSize = (int) (eepromWord >>> 16);
        
        if (csrSize == 0xFFFF) {
            return eepromSize;
        }
        
        // The extra 2 is the CSR count field itself. Header 2 + count 2 + 0x20 CSR bytes gives 36,
        // so a shared memory count starting at byte 36 lies in dword 9 at byte index 0.
        eepromSize += (csrSize + 2);
        eepromOffset = eepromSize;
        
        byteIndex = (int) (eepromOffset % 4);
        eepromOffset /= 4;
        
        // Only SlcBridge images carry a shared memory section, and its 2-byte count directly
        // follows the CSR data.
        if (shmPresent) {
            try {
                eepromWord = remoteServer.eepromRead(devHandle, eepromOffset);
            } catch (PdeAPIErrorReturnedException e) {
                Constants.LOGGER.log(Level.SEVERE, "AltairRemDevice: Eeprom read failed", e);
                return eepromSize;
            }

            int shift;
            int mask;
            int intWord = 0;
            
            // The little-endian 16-bit count is pulled out at byteIndex. This read only covers one
            // dword, so with byteIndex 3 the high byte would fall into the next dword and is not
            // read.
            shift = byteIndex * 8;
            mask = 0xFF << shift;
            shmSize = (int) (eepromWord & mask);
            shmSize = (shmSize >>> shift);

            shift = (byteIndex * 8) + 8;
            mask = 0xFF << shift;
            intWord = (int) (eepromWord & mask);
            intWord = (intWord >>> (shift - 8));
            shmSize |= intWord;

            // A shared memory count of 0xFFFF marks an unprogrammed section, so that section is
            // left out of the size.
            if (shmSize >= 0xFFFF) {
                return eepromSize;
            }
            
            eepromSize += 2;
            eepromSize += shmSize;
        }

        return eepromSize;
    }

    /**
     * Writes the value of the specified device register to its EEPROM address. A register that starts in the
     * middle of a dword is split across two dwords, each updated by read-modify-write.
     * <p>
     * @param reg The device register to write
     * @throws PdeRegisterAccessException if there is an error while attempting to access register information.
     * @throws DeviceProxyException if there is an error while attempting to perform the desired operation.
     */
    @Override
    public void writeEeprom(final PdeDevRegister reg) throws DeviceProxyException, 
        PdeRegisterAccessException, RemoteException {
        validateDevice();
        
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            final long eepromByteOffset = reg.getEepromAddress();
            final long eepromDwordOffset = (eepromByteOffset / 4);
            long value = 0;
            

            // An offset of 2 within a dword means the 32-bit value straddles two dwords. Its low
            // half goes into the upper 16 bits of this dword, and its high half into the lower 16
            // bits of the next dword. Each dword keeps its other half through a read-modify-write.
            if ((eepromByteOffset % 4) == 2) {
                try {
                    Constants.LOGGER.fine("\t ---->> PdeAltairRemDevice.writeEeprom() <<----");
                    //first read the dword from the eeprom that contains the word we are writing to.
                    value = remoteServer.eepromRead(devHandle, eepromDwordOffset);
                } catch (PdeAPIErrorReturnedException e) {
                    Constants.LOGGER.log(Level.SEVERE, "AltairRemDevice:writeEeprom failed.", e);
                    throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), eepromDwordOffset, "Eeprom read failed.");
                }
                
                //keep the low word
                value &= 0x0000FFFF;
                //put the low word of the register into the high word of the read value
                value |= (reg.getValue() & 0x0000FFFF) << 16;
                try {
                    //and now write it back
                    remoteServer.eepromWrite(devHandle, eepromDwordOffset, value);
                } catch (PdeAPIErrorReturnedException e) {
                    Constants.LOGGER.log(Level.SEVERE, "AltairRemDevice:writeEeprom failed.", e);
                    throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), eepromDwordOffset, "Eeprom write failed.");
                }
                
                try {
                    //read the next dword to prep to write the high word.
                    value = remoteServer.eepromRead(devHandle, eepromDwordOffset + 1);
                } catch (PdeAPIErrorReturnedException e) {
                    Constants.LOGGER.log(Level.SEVERE, "AltairRemDevice:writeEeprom failed.", e);
                     // The exception reports eepromDwordOffset even though the read that failed
                     // was at the next dword.
                     throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), eepromDwordOffset, "Eeprom read failed.");
                }
                
                //keep the upper word
                value &= 0xFFFF0000;
                //put the high word of the register into the low word
                value |= (reg.getValue() & 0xFFFF0000) >>> 16;
                try {
                    //write it back
                    remoteServer.eepromWrite(devHandle, eepromDwordOffset + 1, value);
                } catch (PdeAPIErrorReturnedException e) {
                    // A failed write of the second half is reported. The first half may already
                    // have been written, leaving the value partly updated.
                    Constants.LOGGER.log(Level.SEVERE, "AltairRemDevice:writeEeprom failed.", e);
                    throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), eepromDwordOffset + 1, "Eeprom write failed.");
                    
                }
            } else {
                // Any offset other than 2 is written as a whole dword at offset/4. The low two
                // bits of the offset are dropped.
                try {
                    //the register is not split across dwords, so it can be written directly
                    remoteServer.eepromWrite(devHandle, eepromDwordOffset, reg.getValue());
                } catch (PdeAPIErrorReturnedException e) {
                     Constants.LOGGER.log(Level.SEVERE, "AltairRemDevice:writeEeprom failed.", e);
                     throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), eepromDwordOffset, "Eeprom write failed.");
                }
            }
        }
    }     
}
