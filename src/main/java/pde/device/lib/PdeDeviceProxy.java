package pde.device.lib;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import pde.device.lib.atlas.SerialBootRom;
import pde.remote.lib.PdeRemDefines;
import pde.utilities.PdeDevAddressException;
import pde.utilities.PdeDeviceEepromException;
import pde.utilities.PdeException;
import pde.utilities.PdeFrozenDeviceAccessException;
import pde.utilities.PdeIllegalDeviceStructureException;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnknownDeviceException;
import pde.utilities.ShmDataBean;

/**
 * Provides device specific functionality that is independent of register
 * values and their behavior.<br>
 * The methods in this class are to be implemented by classes derived from
 * this class, with the exception of a few basic methods that would be common
 * to all devices for specific operations. The default implementations work
 * on the in-memory device model.
 */
public class PdeDeviceProxy extends PdeDevObject {

    /**
     * PdeDeviceProxy constructor.
     * Instantiates a PdeDeviceProxy with default values.
     *
     */
    public PdeDeviceProxy(PdeDevice dev) {
        // The map is replaced with an empty list on the device, so a proxy never starts from the
        // device's previous mapping.
        super(dev.getName(), dev.getId());
        device = dev;
        userName = "DefaultDevice";
        deviceKey = dev.getKey();
        setCsrAddrToEepromAddrMap(new ArrayList<>());
    }

    /**
     * PdeDeviceProxy constructor.
     * Instantiates a PdeDeviceProxy with default values.
     *
     */
    public PdeDeviceProxy(PdeDeviceKey key) {
        // This constructor leaves device null and does not reset the CSR-to-EEPROM map. Every
        // method that delegates to device needs setDevice to have been called first.
        super(Integer.toHexString(key.getPciDeviceId()), key.getDeviceHandle());
        userName = "DefaultDevice";
        deviceKey = key;
    }

    //
    // cloneProxy
    //-------------------------------
    /**
     *
     * @return a clone of this proxy
     * @throws CloneNotSupportedException
     * @throws RemoteException
     */
    public PdeDeviceProxy cloneProxy() throws CloneNotSupportedException, RemoteException {
        return (PdeDeviceProxy) clone();
    }

    protected PdeDevice specialDevice;
    protected PdeDevice device;

    public PdeDevice getSpecialDevice() {
        return specialDevice;
    }

    public void setSpecialDevice(PdeDevice value) {
        specialDevice = value;
    }

    /**
     * @return the device
     */
    public PdeDevice getDevice() {
        return device;
    }

    /**
     * @param value the device to set
     */
    public void setDevice(PdeDevice value) {
        this.device = value;
        // Switching the device also clears its CSR-to-EEPROM map. It must be rebuilt with
        // syncEepromFromDevice or getEepromImage before it is used.
        this.setCsrAddrToEepromAddrMap(new ArrayList());
    }
    protected TreeMap<Integer, PdePortInfo> portInfoMap;

    /**
     * @return the portInfoMap
     */
    public TreeMap<Integer, PdePortInfo> getPortInfoMap() {
        return portInfoMap;
    }
    protected HashMap<Integer, PdeDeviceKey> portDeviceKeyMap;

    /**
     * @return the portDeviceKeyMap
     */
    public HashMap<Integer, PdeDeviceKey> getPortDeviceKeyMap() {
        return portDeviceKeyMap;
    }
    protected PdeDevice.PdeDeviceAccessMode accessMode;

    public Collection<PdeDevPort> getPorts() {
        return device.getPorts();
    }

    public int getNumStations() {
        return device.getNumStations();
    }

    /**
     * @return the accessMode
     */
    public PdeDevice.PdeDeviceAccessMode getAccessMode() {
        return accessMode;
    }

    /**
     * @param value the accessMode to set
     */
    public void setAccessMode(PdeDevice.PdeDeviceAccessMode value) {
        this.accessMode = value;
    }

    ///////////////////////
    // NT
    //
    //--------------------------------------------------
    //
    public boolean isNTEnabled() {
        return this.ntEnabled;
    }
    protected boolean ntEnabled = false;

    //--------------------------------------------------
    //
    public int getNTPort() {
        return this.ntport;
    }

    //--------------------------------------------------
    //
    public void setNTPort(int value) {
        // The NT flag is only ever switched on here. Setting the port back to -1 leaves ntEnabled
        // true.
        this.ntport = value;
        if (this.ntport != -1) {
            this.ntEnabled = true;
        }
    }
    private int ntport = -1;

    public boolean isNTP2PEnabled() {
        return this.ntP2PEnabled;
    }
    protected boolean ntP2PEnabled = false;

    
    protected PdeDeviceKey deviceKey;

    /**
     * User defined name.
     */
    protected String userName;
    protected IDeviceAccess.PdeDeviceAccessType[] accessTypes;

    protected SerialBootRom defaultSbr;

    public void buildPortInfo( boolean asValid) throws RemoteException {

    }

    /**
     * Reads a memory mapped register. The default implementation looks the register up
     * in the device model.
     */

    public PdeDevRegister readMmapRegister(long absoluteMemoryMappedOffset)
            throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        return device.getRegister(absoluteMemoryMappedOffset);
    }

    //--------------------------------
    // readMmapRegisterDirect 
    //-------------------------------
    /**
     * Reads a memory mapped register and returns its value.
     * @param absoluteMemoryMappedOffset
     * @return the register value, or -1 if no register was found
     * @throws PdeRegisterAccessException
     * @throws DeviceProxyException
     * @throws RemoteException
     */
    public long readMmapRegisterDirect(long absoluteMemoryMappedOffset)
            throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        // A missing register yields -1. This cannot be told apart from a register whose value is
        // -1.
        long val = -1;
        PdeDevRegister reg = readMmapRegister(absoluteMemoryMappedOffset);
        if (reg != null) {
            val = reg.getValue();
        }
        return val;
    }

    //--------------------------
    // ahbReadMmapRegister
    //--------------------------
    /**
     * Read AHB memory mapped register.
     * @param quad
     * @param mod
     * @param register
     * @param stationBaseAddr
     * @param ahbOffset
     * @return the register value, or -1 if no register was found
     * @throws PdeRegisterAccessException
     * @throws DeviceProxyException
     * @throws RemoteException
     */
    public long ahbReadMmapRegister(int quad, int mod, long register, long stationBaseAddr,
            long ahbOffset) throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        long ret = -1;
        // Only stationBaseAddr + ahbOffset selects the register. quad, mod and register do not
        // affect the lookup.
        PdeDevRegister reg = readMmapRegister(stationBaseAddr + ahbOffset);
        if (reg != null) {
            ret = reg.getValue();
        }
        return ret;
    }

    //-------------------------------
    // blockReadMmapRegisters
    //-------------------------------
    /**
     * Updates an mmap register block for a proxy. The default implementation does nothing.
     * @param offset the offset of this block
     * @param relativeOffset the relative offset of this block
     * @param num the number of registers to read
     * @param registerMap the register map to read the registers into, where the key
     *        is the absolute address cast to an int and the value is the value.
     * @return true
     */
    public boolean blockReadMmapRegisters(long offset, long relativeOffset, int num,
            HashMap<Integer, Integer> registerMap) {
        boolean ret = true;

        return ret;
    }

    public boolean blockReadMmapRegisters_legacy(long offset, long relativeOffset, int num)
            throws DeviceProxyException, RemoteException {
        boolean ret = true;

        return ret;
    }

    /**
     * Reads the block of mmap registers for a port. The default implementation does nothing.
     * @param port - the port to read the register block of.
     * @param checkValidHeader
     * @return ret - true
     */
    public boolean blockReadPortMmapRegisters_legacy(PdeDevPort port,
            boolean checkValidHeader) throws PdeIllegalDeviceStructureException, DeviceProxyException, RemoteException {
        boolean ret = true;

        return ret;
    }

    /**
     * Reads the mmap registers of a port. The default implementation returns null.
     * @param port
     * @return null
     * @throws DeviceProxyException
     * @throws PdeException
     * @throws RemoteException
     */
    public long[] blockReadPortMmapRegisters(PdeDevPort port)
            throws DeviceProxyException, PdeException, RemoteException {
        return null;
    }

    /**
     * @throws DeviceProxyException
     * @throws RemoteException 
     */
    public boolean checkValidHeader() throws DeviceProxyException, RemoteException {
        boolean ret = true;
        return ret;
    }

    /**
     *
     * @param regAddr
     * @return
     * @throws PdeRegisterAccessException
     * @throws DeviceProxyException
     * @throws RemoteException
     */
    public PdeDevRegister readCfgRegister(long regAddr)
            throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        return device.getRegister(regAddr);
    }

    public PdeDevRegister readPortCfgRegister_legacy(int deviceHandle, long regAddr, int port)
            throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        return device.getRegister(regAddr);
    }

    public PdeDevRegister readPortCfgRegister(int deviceHandle, long regAddr, int port)
            throws DeviceProxyException, RemoteException, PdeRegisterAccessException, PdeDevAddressException, PdeFrozenDeviceAccessException {
        return device.getRegister(regAddr);
    }

    /**
     *
     * @param regAddr
     * @return
     * @throws PdeRegisterAccessException
     * @throws DeviceProxyException
     * @throws RemoteException
     */
    public long readPortCfgRegisterDirect(int portDeviceHandle, long regAddr, int port)
            throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        // A missing register yields -1, as in readCfgRegisterDirect.
        PdeDevRegister register = device.getRegister(regAddr);
        return register == null ? -1 : register.getValue();
    }

    /**
     *
     * @param regAddr
     * @return
     * @throws PdeRegisterAccessException
     * @throws DeviceProxyException
     * @throws RemoteException
     */
    public long readCfgRegisterDirect(long regAddr)
            throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        long val = -1;
        PdeDevRegister reg = readCfgRegister(regAddr);
        if (reg != null) {
            val = reg.getValue();
        }
        return val;
    }

    /**
     * Reads the register at the specified index.
     *
     * @param regIndex - index of register to read
     * @return device register
     * @throws PdeRegisterAccessException
     * @throws DeviceProxyException
     * @throws RemoteException
     */
    public PdeDevRegister readRegisterAtIndex(long regIndex)
            throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        return device.getRegisterAtIndex(regIndex);
    }

    /**
     *
     * @param reg - register to write
     * @throws DeviceProxyException
     * @throws RemoteException
     */
    public void writeMmapRegister(PdeDevRegister reg)
            throws DeviceProxyException, RemoteException {

    }

    /**
     *
     * @param address - address of register to write
     * @param value
     * @throws DeviceProxyException
     * @throws RemoteException
     */
    public void writeMmapRegister(long address, long value)
            throws DeviceProxyException, RemoteException {
        PdeDevRegister reg = device.getRegister(address);
        if (reg != null) {
            reg.setValue(value);
        }
    }

    public void ahbWriteMmapRegister(int quad, int module, long stationBaseAddr,
            long address, long value) throws DeviceProxyException, RemoteException {
        // The register written is always at stationBaseAddr + 0xBFC. The address argument does not
        // select it.
        PdeDevRegister reg = device.getRegister(stationBaseAddr + 0xBfcL);
        if (reg != null) {
            reg.setValue(value);
        }
    }

    /**
     *
     * @param reg - register to write
     * @throws DeviceProxyException
     * @throws RemoteException
     */
    public void writeCfgRegister(PdeDevRegister reg)
            throws DeviceProxyException, RemoteException {

    }

    public void writePortCfgRegister(PdeDevRegister reg)
            throws PdeRegisterAccessException, DeviceProxyException, RemoteException {

    }

    public long writePortCfgRegister(int portDevHandle, long portAddress, long value)
            throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        return -1;
    }

    /**
     *
     * @param port
     * @param address
     * @param value
     * @throws DeviceProxyException
     * @throws RemoteException
     */
    public void writeCfgDirect(int port, long address, long value)
            throws DeviceProxyException, RemoteException {
        PdeDevRegister reg = device.getRegister(address);
        if (reg != null) {
            reg.setValue(value);
        }
    }

    public boolean setChipType(PdeDevice.PdeDeviceTypes devType, PdeDeviceKey setTo)
            throws DeviceProxyException, RemoteException {
        return false;
    }

    public PdeRemDefines.PDE_EEPROM_STATUS isEepromPresent()
            throws DeviceProxyException, RemoteException {
        return PdeRemDefines.PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_NOT_PRESENT;
    }

    /**
     *
     * @return
     * @throws DeviceProxyException
     * @throws RemoteException
     */
    public boolean isProbePresence() throws DeviceProxyException, RemoteException {
        return false;
    }

    public int[] getEepromHeader() throws DeviceProxyException, RemoteException {
        return getDevice().getEepromHeader();
    }

    public void setEepromHeader(int[] value) throws DeviceProxyException, RemoteException {
        getDevice().setEepromHeader(value);
    }

    public void blockReadEepromRegisters(long offset, int num)
            throws PdeRegisterAccessException, PdeIllegalDeviceStructureException, DeviceProxyException, RemoteException {

    }

    /**
     * Moves the register at the family specific CSR offset to the front of the eeprom register list.
     */
    protected void orderEepromRegisterList() {
        // The matching register is moved to index 0 so that it is the first register in the EEPROM
        // layout. Families other than the ones checked below are left unchanged.
        ArrayList<PdeDevRegister> devList = device.getEeppromPdeDevRegisterList();
        PdeDevice.PdeDeviceFamily family = device.getKey().getDeviceFamily();
        long firstOffset;
        if (family == PdeDevice.PdeDeviceFamily.DenebDeviceFamily
                || family == PdeDevice.PdeDeviceFamily.SiriusDeviceFamily
                || family == PdeDevice.PdeDeviceFamily.MiraDeviceFamily) {
            firstOffset = 0x1DC;
        } else if (family == PdeDevice.PdeDeviceFamily.CygnusDeviceFamily) {
            firstOffset = 0x350;
        } else {
            return;
        }
        for (int i = 0; i < device.getEeppromPdeDevRegisterList().size(); i++) {
            // Only the low 12 bits of the address are compared, so a register at this offset
            // matches in any block.
            long offset = devList.get(i).getAbsoluteAddress() & 0xFFF;
            if (offset == firstOffset) {
                PdeDevRegister item = devList.get(i);
                // The list shrinks and regrows inside the loop while i keeps advancing.
                devList.remove(i);
                devList.add(0, item);
            }
        }
    }

    // --------------------------------
    // readEepromImage
    // --------------------------------
    /**
     * Builds the eeprom image from the device registers and appends the CRC.
     * @return
     * @throws pde.utilities.PdeIllegalDeviceStructureException
     * @throws pde.utilities.PdeUnknownDeviceException
     * @throws pde.utilities.PdeDeviceEepromException
     * @throws RemoteException 
     */
    public int[] readEepromImage()
            throws PdeIllegalDeviceStructureException, PdeUnknownDeviceException, PdeDeviceEepromException, RemoteException {
        long value;
        PdeDevRegister devReg;

        /* This is the address of the eeprom check sum */
        long binFileDwordSize = device.getAddressMap().getCheckSumAddress();

        /* calculate the byte size of the checksum data for the bin file */
        final int binFileByteSize = (int) ((binFileDwordSize + 1) * 4); // (+1 for the CRC)
        /* Allocate the contiguous memory block */
        int[] memImage = new int[binFileByteSize];
        /* Declare the class object */
        PdeEepromCrcCalculator crcCalculator = new PdeEepromCrcCalculator();

        /* Fill memory image */
        for (int i = 0; i < binFileDwordSize; i++) {
            // get CsrAddress for EepromAddress
            int absoluteAddress = (int) device.getAddressMap().GetCsrAddress(i);
            // EepromOnly means did not get a csr address it is not a CSR
            if (device.getAddressMap().EepromOnly(absoluteAddress, i)) {
                devReg = device.getRegisterAtEepromAddress(i);
            } else {
                // Get the register
                devReg = device.getRegister(absoluteAddress);
            }
            // Every dword below the checksum address must resolve to a register. A gap aborts the
            // whole image rather than leaving zero bytes in it.
            if (devReg == null) {
                String msg = String.format("Unable to find register at EEPROM Address: %8X, Device: %s",
                        i, device.getFullName());
                throw new PdeIllegalDeviceStructureException(msg);
            }
            value = devReg.getValue();
            // The CRC is fed the dwords in EEPROM address order, so changing the loop order or
            // skipping a dword changes the checksum written below.
            crcCalculator.AddToCalculation(value);
            // !!!!!!!!!! Data MUST be submitted in Big Endian Format !!!!!!!!!!!!!
            memImage[(i * 4) + 3] = (int) (value & 0x00FF);
            memImage[(i * 4) + 2] = (int) ((value >>> 8) & 0x00FF);
            memImage[(i * 4) + 1] = (int) ((value >>> 16) & 0x00FF);
            memImage[(i * 4)] = (int) ((value & 0xFF000000) >>> 24);
        }
        // Get and update the CRC
        device.getCrcRegister().setValue(crcCalculator.getCrcValue());
        /* Read back the CRC */
        value = device.getCrcRegister().getValue();
        // Store the CRC in the last dword of the image
        memImage[binFileByteSize - 1] = (int) (value & 0x00FF);
        memImage[binFileByteSize - 2] = (int) ((value >>> 8) & 0x00FF);
        memImage[binFileByteSize - 3] = (int) ((value >>> 16) & 0x00FF);
        memImage[binFileByteSize - 4] = (int) ((value & 0xFF000000) >>> 24);
        // Return the image
        return memImage;
    }

    /**
     * Removes registers flagged for removal from the eeprom register list
     * and marks the remaining ones as being in the eeprom
     */
    protected void syncEepromRegisterList() {
        // Removals are collected first and applied after the loop, because removing from the list
        // while iterating it would throw ConcurrentModificationException.
        ArrayList<PdeDevRegister> removeFromArrayList = new ArrayList<>();
        for (PdeDevRegister reg : device.getEeppromPdeDevRegisterList()) {
            if (reg.removeFromEeprom)
                removeFromArrayList.add(reg);
            // Every register in the list is marked as in EEPROM, including the ones about to be
            // removed.
            if (reg.isInEeprom == false)
                reg.isInEeprom = true;
        }
        for (PdeDevRegister reg : removeFromArrayList) {
            device.getEeppromPdeDevRegisterList().remove(reg);
        }
    }

    /**
     * This helper method builds the eeprom image object
     * based on the object being passed to it
     * @return
     */
    protected int[] buildEepromImage(int csrByteCnt, int shmByteCnt, long eepromAddr)
            throws PdeUnknownDeviceException, PdeIllegalDeviceStructureException {
        boolean firstShm = true;
        long value;
        int memIndex = 0;
        PdeDevice Device = getDevice();
        // check for dword word evenly dividible for CRC loop - if not make it so
        if (eepromAddr % 4 != 0) {
            eepromAddr = (eepromAddr / 4 + 1) * 4;
        }
        // get byte length for int array
        int[] memImage = new int[(int) eepromAddr];

        /* store header */
        int[] header = Device.getEepromHeader();
        for (int i = 0; i < header.length; i++) {
            // The (byte) cast sign-extends, so a header byte of 0x80 or above is stored here as a
            // negative int, not as 0 to 255.
            memImage[i] = (byte) (header[i] & 0xFF);
            memIndex++;
        }
        /* store 2-byte CSR byte count */
        memImage[memIndex++] = (csrByteCnt) & 0xFF;
        memImage[memIndex++] = (csrByteCnt >>> 8) & 0xFF;
        for (PdeDevRegister reg : Device.getEeppromPdeDevRegisterList()) {
            // registers below the shared memory base are CSRs and get their eeprom address stored
            if (reg.getAbsoluteAddress() < Device.getSharedMemoryBase()) {
                //  memImage one dword at a time
                long dwordAddr = 0;
                // Families from Cygnus onward in enum order use the key-based overload, which also
                // takes the station flag. Earlier families use the family-only overload with a 0
                // argument.
                if (device.getKey().getDeviceFamily().ordinal() >= PdeDevice.PdeDeviceFamily.CygnusDeviceFamily.ordinal()) {
                    dwordAddr = PdeDeviceUtil.GetEepromAddressForCsrAddr(device.getKey(), reg.getAbsoluteAddress(), reg.isStationRegister(), false);
                } else {
                    dwordAddr = PdeDeviceUtil.GetEepromAddressForCsrAddr(device.getKey().getDeviceFamily(), reg.getAbsoluteAddress(), 0);
                }

                memImage[memIndex++] = (int) (dwordAddr & 0xFF);
                memImage[memIndex++] = (int) ((dwordAddr >>> 8) & 0xFF);

            } else {
                // do the shm bytes
                if (firstShm) {
                    memImage[memIndex++] = (shmByteCnt) & 0xFF;
                    memImage[memIndex++] = (shmByteCnt >>> 8) & 0xFF;
                    firstShm = false;
                }
            }

            // fill dword
            value = reg.getValue();

            // Add the value in Little Endian Format
            memImage[memIndex++] = (int) (value & 0xFF);
            memImage[memIndex++] = (int) ((value >>> 8) & 0xFF);
            memImage[memIndex++] = (int) ((value >>> 16) & 0xFF);
            memImage[memIndex++] = (int) ((value >>> 24) & 0xFF);
        }
        return memImage;
    }

    /**
     * Carries the running CSR byte count, EEPROM byte address and shm byte count out of
     * syncCsrAddrToEepromAddrMap, for use by buildEepromImage and getEepromImage.
     */
    public class SyncCsrToEepromDataBean {

        /**
         * @param csrByteCnt the csrByteCnt to set
         */
        public void setCsrByteCnt(int csrByteCnt) {
            this.csrByteCnt = csrByteCnt;
        }

        /**
         * @param eepromAddr the eepromAddr to set
         */
        public void setEepromAddr(long eepromAddr) {
            this.eepromAddr = eepromAddr;
        }

        /**
         * @param shmByteCnt the shmByteCnt to set
         */
        public void setShmByteCnt(int shmByteCnt) {
            this.shmByteCnt = shmByteCnt;
        }
        int csrByteCnt;
        long eepromAddr;
        int shmByteCnt;

        SyncCsrToEepromDataBean(int csrByteCnt, long eepromAddr, int shmByteCnt) {
            this.csrByteCnt = csrByteCnt;
            this.eepromAddr = eepromAddr;
            this.shmByteCnt = shmByteCnt;
        }

        /**
         * @return the csrByteCnt
         */
        public int getCsrByteCnt() {
            return csrByteCnt;
        }

        /**
         * @return the eepromAddr
         */
        public long getEepromAddr() {
            return eepromAddr;
        }

        /**
         * @return the shmByteCnt
         */
        public int getShmByteCnt() {
            return shmByteCnt;
        }
    };

    /**
     * This method syncs the CSR to eeprom mapping in the device structure.
     * <pre>
     * 
     * It goes through the list of registers that are supposed to be eeprom
     * based registers and creates an eeprom address based on where they end
     * up in eeprom space based on the amount of CSR based registers and Shm
     * based registers that have been processed so far.
     * </pre>
     * @param data
     */
    protected void syncCsrAddrToEepromAddrMap(SyncCsrToEepromDataBean data) {
        int shmIndex = 0;
        PdeDevice Device = getDevice();

        // rebuild the map from scratch
        Device.getCsrAddrToEepromAddrMap().clear();

        // CSR registers go in front of the shm registers
        ArrayList<PdeDevRegister> orderedRegs = new ArrayList<>();
        for (PdeDevRegister reg : Device.getEeppromPdeDevRegisterList()) {
            PdeCsrEepromAddrPair pair = new PdeCsrEepromAddrPair();
            pair.csrAddr = reg.getAbsoluteAddress();
            pair.eepromAddr = -1;

            if (reg.getAbsoluteAddress() < Device.getSharedMemoryBase()) {
                // csr
                Device.getCsrAddrToEepromAddrMap().add(shmIndex, pair);
                orderedRegs.add(shmIndex, reg);
                shmIndex++;
            } else {
                // shm
                Device.getCsrAddrToEepromAddrMap().add(pair);
                orderedRegs.add(reg);
            }
        }
        Device.getEeppromPdeDevRegisterList().clear();
        Device.getEeppromPdeDevRegisterList().addAll(orderedRegs);

        data.setCsrByteCnt(0);

        // eeprom addresses start after the header
        data.setEepromAddr(6);

        data.setShmByteCnt(0);

        /* calculate eeprom addresses */
        long lastPage = -1;
        long pageFileChangeCntr = 0;
        long eepromAddr = 0;
        // Each CSR entry takes 6 bytes (a 2-byte address and a 4-byte value). Each shm entry takes
        // 4 bytes. For example, with two CSRs followed by one shm register, the addresses are 6,
        // 12 and 18. The counters end at csrByteCnt 12, shmByteCnt 4 and eepromAddr 22.
        for (int i = 0; i < Device.getCsrAddrToEepromAddrMap().size(); i++) {
            // this page stuff is for capella 2 only
            PdeCsrEepromAddrPair pair = Device.getCsrAddrToEepromAddrMap().get(i);
            // Only in Capella2 fabric mode, every change of the page bits (csrAddr & 0x7E0000)
            // pushes this and all later addresses 6 bytes further. The first entry already counts
            // as a change, so it starts at 6 + 6 = 12.
            if (deviceKey.getDeviceFamily() == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily) {
                if (IDeviceAccess.PdeEepromMode.getEepromMode(device.getEepromHeader()[1]) == IDeviceAccess.PdeEepromMode.FABRIC_MODE) {
                    long page = (pair.csrAddr & 0x7E0000);
                    if (page != lastPage) {
                        lastPage = page;
                        pageFileChangeCntr++;
                    }
                }
            }
            // The page shift is added on top of the running address and is not folded back into
            // data. This means the byte counts passed on to buildEepromImage do not include it.
            eepromAddr = (data.getEepromAddr() + (pageFileChangeCntr * 6));
            pair.eepromAddr = eepromAddr;
            Device.getCsrAddrToEepromAddrMap().set(i, pair);
            (Device.getEeppromPdeDevRegisterList().get(i)).setEepromAddress(eepromAddr);
            if (pair.csrAddr < Device.getSharedMemoryBase()) {
                data.setCsrByteCnt(data.getCsrByteCnt() + 6); // 2 address bytes and 4 data bytes
                data.setEepromAddr(data.getEepromAddr() + 6);
            } else {
                data.setEepromAddr(data.getEepromAddr() + 4);
                data.setShmByteCnt(data.getShmByteCnt() + 4);
            }

        }

    }

    protected void fixShmOffset() {
        long NextShmOffset = 0;
        String MemoryLocation = "Memory Location ";

        PdeDevice.PdeDeviceFamily family = device.getKey().getDeviceFamily();
        // Only SLC bridge devices are renumbered. Their shared-memory registers are packed at the
        // base in list order, 4 bytes apart. The n-th shm register becomes base + 4n and is named
        // "Memory Location n".
        if (family == PdeDevice.PdeDeviceFamily.SlcBridgeDeviceFamily) {
            for (int i = 0; i < device.getEeppromPdeDevRegisterList().size(); i++) {
                // Shm registers only
                PdeDevRegister reg = device.getEeppromPdeDevRegisterList().get(i);
                if (reg.getAbsoluteAddress() >= device.getSharedMemoryBase()) {
                    //update CsrAddress
                    reg.setAbsoluteAddress(device.getSharedMemoryBase() + NextShmOffset);
                    reg.setAddress(device.getSharedMemoryBase() + NextShmOffset);
                    reg.setName(MemoryLocation + Integer.toString((int) (NextShmOffset / 4)));
                    // go to next block from base
                    NextShmOffset += 4;
                }
            }
        }
    }

    /**
     * This function syncs the eeprom register list and the CSR to eeprom address map
     * @throws pde.utilities.DeviceProxyException
     * @throws pde.utilities.PdeUnknownDeviceException 
     * @throws pde.utilities.PdeIllegalDeviceStructureException 
     * @throws java.lang.Exception 
     */
    public void syncEepromFromDevice()
            throws DeviceProxyException, PdeUnknownDeviceException, PdeIllegalDeviceStructureException, Exception {
        /* Ensure eeprom list is in sync */
        syncEepromRegisterList();
        /* Recompute the CSR to eeprom address map */
        // These need to be set to 0 here. they cannot be used across invocations of the function
        int csrByteCnt = 0;
        int eepromAddr = 0;
        int shmByteCnt = 0;
        syncCsrAddrToEepromAddrMap(new SyncCsrToEepromDataBean(csrByteCnt, eepromAddr, shmByteCnt));
    }

    /**
     * This function updates the device 
     * based on the eeprom register list
     * @throws java.lang.Exception 
     */
    public void syncDeviceFromEeprom()
            throws Exception {
        /* Ensure eeprom list is in sync */
        syncEepromRegisterList();

        /* Renumber the shared memory registers */
        fixShmOffset();
    }

    public PdeDevRegister readEeprom(int regIndex)
            throws DeviceProxyException, RemoteException {
        return device.getRegisterAtIndex(regIndex);
    }

    public PdeDevRegister readEeprom(PdeDevRegister register)
            throws DeviceProxyException, RemoteException {
        PdeDevRegister ret;
        // With variable addressing, the passed register is returned unchanged. Otherwise the model
        // register at the same index is returned.
        if (device.isEepromHasVariableAddressing()) {
            ret = register;
        } else {
            ret = device.getRegisterAtIndex(register.getIndex());
        }
        return ret;

    }

    public void writeEeprom(PdeDevRegister reg)
            throws DeviceProxyException, PdeRegisterAccessException, RemoteException {
    }

    public void writeEepromRaw(long addr, long value)
            throws DeviceProxyException, PdeRegisterAccessException, RemoteException {
    }

    public long eepromCrcUpdate(boolean bUpdateEeprom)
            throws DeviceProxyException, RemoteException {
        // returns whatever the crc register is currently set to
        return getCrcRegister().getValue();
    }

    /**
     * This function gets the crc register value
     *
     */
    public long getEepromCrc()
            throws DeviceProxyException, RemoteException {
        return getCrcRegister().getValue();
    }

    /**
     * This function gets the port info for the device. The default implementation returns null.
     * @param asValid
     * @return null
     */
    public PdePortInfo getPortInfo(boolean asValid)
            throws RemoteException {
        PdePortInfo info = null;
        return info;
    }

    /**
     * This function gets the port info for the given port. The default implementation returns null.
     * @param port
     * @param asValid
     * @return null
     * @throws RemoteException
     */
    public PdePortInfo getPortInfo(int port, boolean asValid)
            throws RemoteException {
        PdePortInfo info = null;
        return info;
    }

    /**
     * This function returns a list of port numbers for the device. The default implementation returns null.
     * @return null
     */
    public ArrayList<Integer> getPortList()
            throws RemoteException {
        ArrayList<Integer> activePortNumberArrayList = null;
        return activePortNumberArrayList;
    }

    /**
     *
     * @param portDevHandle
     * @param barIndex
     * @return
     * @throws RemoteException
     */
    public PdeBarProperties getBarProperties(int portDevHandle, int barIndex)
            throws RemoteException {
        PdeBarProperties info = null;
        return info;
    }

    /**
     *
     * @param barIndex
     * @return
     * @throws RemoteException
     */
    public PdeBarProperties getBarProperties(int barIndex)
            throws RemoteException {
        PdeBarProperties info = null;
        return info;
    }

    /**
     * Maps a bar to a virtual address. The default implementation returns 0.
     * @param portDevHandle
     * @param barIndex
     * @return 0
     */
    public long pciBarMap(int portDevHandle, int barIndex) {
        return 0;
    }

    public void pciBarUnMap(long barVa)
            throws RemoteException {
    }

    /**
     * Fetch the RID for the specified device handle. The default implementation returns 0.
     * @param   portDevHandle In  - object handle on which to do the operation
     * @param   bRead
     * @return 0
     * @throws RemoteException
     */
    public int fetchRID(int portDevHandle, boolean bRead)
            throws RemoteException {
        final int writeValue = 0;
        return writeValue;
    }

    /**
     * This function gives the active port numbers for the chip proxy device
     *
     * @return list of the numbers of the ports that are not hidden
     */
    public ArrayList<Integer> getActivePortNumbers() {
        Iterator<PdeDevPort> portItr = getDevice().getPorts().iterator();
        ArrayList<Integer> activePortNumberArrayList = new ArrayList<>();
        PdeDevPort p;
        while (portItr.hasNext()) {
            p = portItr.next();
            // Hidden ports are left out here. getActivePortNames below lists every port, including
            // hidden ones.
            if (!p.isHidden()) {
                activePortNumberArrayList.add(p.getNumber());
            }
        }
        return activePortNumberArrayList;
    }

    public ArrayList<String> getActivePortNames() {
        Iterator<PdeDevPort> portItr = getDevice().getPorts().iterator();
        ArrayList<String> activePortNameArrayList = new ArrayList<>();
        while (portItr.hasNext()) {
            activePortNameArrayList.add(portItr.next().getName());
        }
        return activePortNameArrayList;

    }

    // --------------------------------
    // getActivePortNumbersPci
    // --------------------------------
    /**
     * This function gives the active port numbers for the chip proxy device
     *
     * @return The collection of active device ports.
     */
    public ArrayList<Integer> getActivePortNumbersPci() {
        Iterator<PdeDevPort> portItr = getDevice().getPorts().iterator();
        ArrayList<Integer> activePortNumberArrayList = new ArrayList<>();
        PdeDevPort p;
        while (portItr.hasNext()) {
            p = portItr.next();
            if (!p.isHidden()) {
                activePortNumberArrayList.add(p.getNumber());
            }
        }
        return activePortNumberArrayList;
    }

    /**
     * This function gives the port names for the chip proxy device
     *
     * @return The collection of device port names.
     */
    public ArrayList<String> getActivePortNamesPci() {
        Iterator<PdeDevPort> portItr = getDevice().getPorts().iterator();
        ArrayList<String> activePortNameArrayList = new ArrayList<>();
        while (portItr.hasNext()) {
            activePortNameArrayList.add(portItr.next().getName());
        }
        return activePortNameArrayList;
    }

    public void invalidateDevice() {
    }

    public boolean validateDevice() throws DeviceProxyException, RemoteException {
        boolean retVal = true;
        return retVal;
    }

    protected boolean raiseInvalidDeviceException(String msg) {
        boolean ret = false;

        return ret;
    }

    protected PdeDeviceProxy revalidateProxy(PdeDeviceKey deviceKey)
    {
        PdeDeviceProxy devProxy = null;

        return devProxy;
    }

    /**
     * This function gets the Object Description
     *
     * @return Object Description
     */
    @Override
    public String getObjectDescCoverDepth() {
        // Both description methods return the device's flat description.
        return device.getObjectDescCoverFlat();
    }

    /**
     * This function gets the Object Description
     *
     * @return Object Description
     */
    @Override
    public String getObjectDescCoverFlat() {
        return device.getObjectDescCoverFlat();
    }

    public PdeDevAddressMapper getAddressMap() {
        return device.getAddressMap();
    }

    /**
     * This function gets the DDB file.
     *
     * @return the DDB file name
     */
    public String getDdbFile() {
        return device.getDdbFile();
    }

    /**
     * This function sets the DDB file.
     * @param value the DDB file name
     */
    public void setDdbFile(String value) {
        device.setDdbFile(value);
    }

    /**
     * This function gets the device ID.
     *
     * @return the device ID
     */
    public int getDeviceId() {
        return device.getDeviceId();
    }

    /**
     * Checks to see if the device is frozen.
     *
     * @return True if the device is frozen; false otherwise.
     */
    public boolean isDeviceFrozen() {
        return device.getDeviceFrozen();
    }

    /**
     * @return the numRegisters
     */
    public int getNumRegisters() {
        return device.getNumRegisters();
    }

    /**
     * @return the revision
     */
    public String getRevision() {
        return device.getRevision();
    }

    /**
     * @return the deviceKey
     */
    public PdeDeviceKey getKey() {
        return deviceKey;
    }

    /**
     * @return the full Device Name
     */
    public String getFullName() {
        return device.getFullName();
    }

    /**
     *
     * @return the user name
     */
    public String getUserName() {
        return userName;
    }

    public PdeDevRegister getCrcRegister() {
        return device.getCrcRegister();
    }

    public void setCrcRegister(PdeDevRegister value) {
        device.setCrcRegister(value);
    }

    // --------------------------------
    // getAccessTypes
    // --------------------------------
    /**
     * @return the supported access types, or null if none are set
     */
    public IDeviceAccess.PdeDeviceAccessType[] getAccessTypes() {
        return this.accessTypes;
    }

    //
    // A table to map CSR address to EEpromAddress.
    //
    /**
     * @return the csrAddrToEepromAddrMap
     */
    public ArrayList<PdeCsrEepromAddrPair> getCsrAddrToEepromAddrMap() {
        return getDevice().getCsrAddrToEepromAddrMap();
    }

    /**
     * @param value the csrAddrToEepromAddrMap to set
     */
    public void setCsrAddrToEepromAddrMap(ArrayList<PdeCsrEepromAddrPair> value) {
        getDevice().setCsrAddrToEepromAddrMap(value);
    }

    /**
     * Gets the pci type.
     * @return
     */
    public PdeRemDefines.PCI_DEVICE_TYPE getPciType() {
        return getKey().getPciType();
    }

    /**
     * Sets the pci type.
     * @param value
     */
    public void setPciType(PdeRemDefines.PCI_DEVICE_TYPE value) {
        getKey().setPciType(value);
    }

    // --------------------------------
    // getEepromImage
    // --------------------------------
    /**
     * Builds the eeprom image for devices with variable eeprom addressing
     * @return the image, or null if the device has no variable eeprom addressing
     * @throws PdeUnknownDeviceException
     * @throws PdeIllegalDeviceStructureException
     */
    public int[] getEepromImage(ShmDataBean shmData)
            throws PdeUnknownDeviceException, PdeIllegalDeviceStructureException {
        PdeDevice Device = getDevice();
        int[] image = null;
        // Returns null without touching shmData when the device has no variable EEPROM addressing.
        if (Device.isEepromHasVariableAddressing()) {
            // The order below matters. The removals must be applied before the list is reordered,
            // and the map and EEPROM addresses must exist before the image is built from the byte
            // counts.
            SyncCsrToEepromDataBean syncData = new SyncCsrToEepromDataBean(0, 0, 0);

            // Sync the eeprom register list
            syncEepromRegisterList();

            // Order the eeproms list for the eeprom index based on device if we have to
            orderEepromRegisterList();

            // update the CSR to eeprom address map
            syncCsrAddrToEepromAddrMap(syncData);

            // build the image for the CSR eeprom
            image = buildEepromImage(syncData.getCsrByteCnt(), syncData.getShmByteCnt(), syncData.getEepromAddr());

            // process the Shm update
            if ((syncData.getShmByteCnt() != 0)) {
                // With shared memory present, shmStart is the header length twice plus the CSR
                // byte count. For example, a 4-byte header and a CSR count of 12 give 4 + 12 + 4 =
                // 20. Without shared memory, it is the image length.
                shmData.shmStart = Device.getEepromHeader().length;
                shmData.shmStart += syncData.getCsrByteCnt() + Device.getEepromHeader().length;
            } else {
                shmData.shmStart = image.length;
            }

            shmData.shmByteCntOut = syncData.getShmByteCnt();

        }
        return image;
    }

    /**
     * This function checks the NT status if this proxy has NT on it
     *
     */
    public void checkNTStatus()
            throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
    }

    /**
     * Returns the base address of the desired extended capability. The default implementation returns 0.
     *
     */
    public long getExtendedCapabilityOffset(long baseOffset, int capabilityId)
            throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        return 0;
    }

    //-----------------------------------
    // getPortName
    //-----------------------------------
    /**
     * Return the port name string for the port number passed in
     * @param portNum
     * @return String
     */
    public String getPortName(int portNum) {
        String portName = null;
        // The Atlas families use their own port number table. Every other family falls through to
        // the second table. A number not in the table is returned as its decimal string.
        if (getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.AtlasDeviceFamily
                || getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Atlas2DeviceFamily
                || getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Atlas2LLCDeviceFamily) {
            switch (portNum) {
                case 116:
                    // Port 116 and port 117 get a name only on the first Atlas family. The other
                    // Atlas families show the number.
                    if (getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.AtlasDeviceFamily) {
                        portName = "x1 Mgmt0";
                    } else {
                        portName = String.valueOf(portNum);
                    }
                    break;
                case 117:
                    if (getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.AtlasDeviceFamily) {
                        portName = "x1 Mgmt1";
                    } else {
                        portName = String.valueOf(portNum);
                    }
                    break;
                case 224:
                    portName = "IDP0";
                    break;
                case 225:
                    portName = "IDP4";
                    break;
                case 226:
                    portName = "IDP8";
                    break;
                case 227:
                    portName = "IDP12";
                    break;
                case 228:
                    portName = "IDP16";
                    break;
                case 230:
                    portName = "IDP24";
                    break;
                case 232:
                    portName = "IUP0";
                    break;
                case 233:
                    portName = "IUP4";
                    break;
                case 234:
                    portName = "IUP8";
                    break;
                case 235:
                    portName = "IUP12";
                    break;
                case 236:
                    portName = "IUP16";
                    break;
                case 238:
                    portName = "IUP24";
                    break;
                case 240:
                    portName = "MPT0";
                    break;
                case 241:
                    portName = "MPT1";
                    break;
                case 242:
                    portName = "MPT2";
                    break;
                case 243:
                    portName = "MPT3";
                    break;
                case 244:
                    portName = "MPT4";
                    break;
                case 245:
                    portName = "MPT5";
                    break;
                case 246:
                    portName = "MPT6";
                    break;
                case 247:
                    // Port 247 is named MPT7 only on Atlas2 and MPT0 on the other Atlas families.
                    if (getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Atlas2DeviceFamily) {
                        portName = "MPT7";
                    } else {
                        portName = "MPT0";
                    }
                    break;
                case 248:
                    portName = "MPT1";
                    break;
                case 249:
                    portName = "MPT2";
                    break;
                case 250:
                    portName = "MPT3";
                    break;
                case 251:
                    portName = "GEP";
                    break;
                case 253:
                    portName = "iMCPU";
                    break;
                case 255:
                    portName = "IDP28";
                    break;
                case 256:
                    portName = "Stn 0";
                    break;
                case 272:
                    portName = "Stn 1";
                    break;
                case 288:
                    portName = "Stn 2";
                    break;
                case 304:
                    portName = "Stn 3";
                    break;
                case 320:
                    portName = "Stn 4";
                    break;
                case 336:
                    portName = "Stn 5";
                    break;
                case 352:
                    portName = "Stn 6";
                    break;
                case 368:
                    portName = "Stn 7";
                    break;
                case 384:
                    portName = "Stn 8";
                    break;
                case 496:
                    portName = "Global Chip";
                    break;
                case 512:
                    portName = "NT";
                    break;
                case 768:
                    portName = "DMA 0";
                    break;
                case 800:
                    portName = "DMA 1";
                    break;
                case 832:
                    portName = "DMA 2";
                    break;
                case 864:
                    portName = "DMA 3";
                    break;
                case 896:
                    portName = "DMA 4";
                    break;
                case 928:
                    portName = "DMA 5";
                    break;
                default:
                    portName = Integer.toString(portNum);
            }
        } else {
            switch (portNum) {
                case 65:
                    portName = "DMA";
                    break;
                case 128: // STN 0
                    portName = "Stn 0";
                    break;
                case 144: // STN 1
                    portName = "Stn 1";
                    break;
                case 160: // STN 2
                    portName = "Stn 2";
                    break;
                case 176: // STN 3
                    portName = "Stn 3";
                    break;
                case 192: // STN 4
                    portName = "Stn 4";
                    break;
                case 208: // STN 5
                    portName = "Stn 5";
                    break;
                case 240: // GLOBAL_CHIP
                    portName = "GLOBAL_CHIP";
                    break;
                case 256:
                    portName = "DMA 0";
                    break;
                case 512:
                    portName = "DMA 1";
                    break;
                case 768:
                    portName = "DMA 2";
                    break;
                case 1024:
                    portName = "DMA 3";
                    break;
                case 1280:
                    portName = "DMA 4";
                    break;
                case 1536:
                    portName = "DMA 5";
                    break;
                case 24: // MGMT
                    if (getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily) {
                        portName = "x1 Mgmt";
                    } else {
                        portName = Integer.toString(portNum);
                    }
                    break;
                case 16:
                case 62:
                    // Ports 16 and 62 are named NT-Virtual only when they equal the device's NT
                    // virtual port. Otherwise they show their number.
                    boolean isNtVirtualPort = (portNum == this.getDevice().getNTVirtualPort());
                    if (isNtVirtualPort) {
                        portName = "NT-Virtual";
                    } else {
                        portName = Integer.toString(portNum);
                    }
                    break;
                case 17:
                    // Port 17 is named Link only when it is the device's NT link port.
                    boolean isNtLinkPort = (portNum == this.getDevice().getNTLinkPort());
                    if (isNtLinkPort) {
                        portName = "Link";
                    } else {
                        portName = Integer.toString(portNum);
                    }
                    break;
                case 60:
                    portName = "NT-Virtual1";
                    break;
                case 61:
                    portName = "Link1";
                    break;
                case 63:
                    portName = "Link";
                    break;
                case 33:
                    portName = "DMA0";
                    break;
                case 34:
                    portName = "DMA1";
                    break;
                case 35:
                    portName = "DMA2";
                    break;
                case 36:
                    portName = "DMA3";
                    break;
                case 64: // NTP2P
                    // Port 64 is named TWC on Capella2 and NTP2P on other families.
                    if (getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily) {
                        portName = "TWC";
                    } else {
                        portName = "NTP2P";
                    }
                    break;
                case 25: // GEP P2P
                    if (getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily) {
                        portName = "GEP P2P";
                    } else {
                        portName = Integer.toString(portNum);
                    }
                    break;
                case 4158: // GEP
                    portName = "GEP";
                    break;
                default:
                    portName = Integer.toString(portNum);
            }
        }
        return portName;
    }

    public SerialBootRom getSbr() {
        return defaultSbr;
    }

    public void setSbr(SerialBootRom sbr) {
        defaultSbr = sbr;
    }

}
