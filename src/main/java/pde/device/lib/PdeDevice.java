package pde.device.lib;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import pde.Constants;
import pde.utilities.PdeCommons;
import pde.utilities.PdeDevAddressException;
import pde.utilities.PdeFrozenDeviceAccessException;
import pde.utilities.PdeIllegalDeviceStructureException;

public class PdeDevice extends PdeDevObject implements Serializable {

    private static final long serialVersionUID = 2625576182196275949L;
    private boolean performShadow;
    private boolean deviceStructureFrozen;
    private PdeDevRegister[] devRegisterList;
    private ArrayList<PdeDevRegister> pmRegisterList;
    private ArrayList<PdeDevRegister> shadowRegisterList;
    private ArrayList<PdeDevRegisterGroup> devRegisterGroupList;
    private HashMap<Integer, ArrayList<PdeDevRegisterGroup>> devRegisterGroupMap;
    private HashMap<Long, Long> registerAbsoluteOffsetIndexMap;
    private HashMap<Long, Long> pmRegisterEepromAddressToIndexMap;
    private HashMap<Long, Long> shadowRegisterEepromAddressToIndexMap;
    private HashMap<Long, Long> eepromAddressToIndexMap;
    private HashMap<Integer, PdeDevPort> devPortMap;
    private int numStations;
    private PdeDevPort dmaPort;

    /**
     * Numeric codes kept by each port type; convert() maps a raw code back to its constant.
     */
    public enum PortType {
        /// <summary>
        /// Valid Switch Port Types
        /// </summary>
        PortInvalid(-1),
        Endpoint(0),
        LegacyEndpoint(1),
        RootPort(4),
        Upstream(5),
        Downstream(6),
        PcieToPciBridge(7),
        PciToPcieBridge(8),
        RootEndpoint(9),
        RootEventCollector(10);
        private int portType;

        PortType(int PortType) {
            this.portType = PortType;
        }


        /**
         * Converts a value to a PortType enum object.
         *
         * @param value The integer representation of the PortType member
         */
        public static PortType convert(int value) {
            //List Search
            PortType type = PortInvalid;
            for (PortType current : PortType.values()) {
                if (current.portType == value) {
                    type = current;
                    break;
                }
            }
            return type;
        }


    }

    /**
     * Several constants share a code: NT_Port_None, NT_Port_Link and NT_Port_Virtual repeat 0, 2
     * and 1. getPortType(int) returns the first declared match, so code 0 gives PORT_UNKNOWN and
     * never NT_Port_None.
     */
    public enum PdeNtPortType {
        PORT_UNKNOWN(0, "Unknown"),
        PORT_NT_VIRTUAL(1, "NT Virtual"),
        PORT_NT_LINK(2, "NT Link"),
        PORT_UPSTREAM(3, "Upstream"),
        PORT_DOWNSTREAM(4, "Downstream"),
        PORT_P2P_BRIDGE(5, "P2P Bridge"),
        PORT_LEGACY_EP(6, "Legacy EP"),
        PORT_DMA(7, "DMA"),
        PORT_HOST(8, "Host"),
        PORT_FABRIC(9, "Fabric"),
        PORT_GEP(10, "GEP"),
        PORT_MPT(11, "MPT"),
        PORT_MPT_NO_SES(12, "MPT (No SES)"),
        PORT_SYNTH_NIC(13, "Synth NIC"),
        PORT_SYNTH_TWC(14, "Synth TWC"),
        PORT_SYNTH_EN_EP(15, "Enabler EP"),
        PORT_SYNTH_NT(16, "Synt NT"),
        PORT_SYNTH_MPT(17, "Synth MPT"),
        PORT_SYNTH_GDMA(18, "Synth GDMA"),

        NT_Port_None(0, "Unknown"),
        NT_Port_Virtual(1, "NT Virtual"),
        NT_Port_Link(2, "NT Link"),
        PORT_INVALID(-1, "INVALID");
        private int portType;
        private String portTypeString;

        PdeNtPortType(int porttype, String portTypeString) {
            setPortType(porttype);
            setPortTypeString(portTypeString);
        }

        public void setPortType(int portType) {
            this.portType = portType;
        }

        public int getPortType() {
            return this.portType;
        }

        public void setPortTypeString(String portTypeString) {
            this.portTypeString = portTypeString;
        }

        public String getPortTypeString() {
            return this.portTypeString;
        }

        public String toString() {
            return portTypeString;
        }

        /**
         * Linear search in declaration order. An undeclared code gives PORT_INVALID rather than
         * null.
         */
        public static PdeNtPortType getPortType(int PortType) {
            for (PdeNtPortType portType : PdeNtPortType.values()) {
                if (portType.portType == PortType) {
                    return portType;
                }
            }
            return PORT_INVALID;
        }
    }

    public enum DeviceDirection {
        // Bridge Orientation
        Regular,
        Forward,
        Reverse,
        Invalid
    }

    /**
     * Each constant carries its PCI device ID. The last four are placeholder IDs at the top of the
     * 16-bit range, kept apart from the real part numbers.
     */
    public enum PdeDeviceTypes {

        // PCI Device IDs
        Pex8532(0x8532),
        Pex8524(0x8524),
        Pex8516(0x8516),
        Pex8517(0x8517),
        Pex8518(0x8518),
        Pex8512(0x8512),
        Pex8508(0x8508),
        Pex8114(0x8114),
        Pex8111(0x8111),
        Pex8112(0x8112),
        Pex8548(0x8548),
        Pex8547(0x8547),
        Pex8533(0x8533),
        Pex8525(0x8525),
        Pex8509(0x8509),
        Pex8505(0x8505),

        // 0x86xx
        Pex8648(0x8648),
        Pex8647(0x8647),
        Pex8632(0x8632),
        Pex8624(0x8624),
        Pex8616(0x8616),
        Pex8612(0x8612),
        Pex8604(0x8604),
        Pex8606(0x8606),
        Pex8608(0x8608),
        Pex8609(0x8609),
        Pex8617(0x8617),
        Pex8613(0x8613),
        Pex8614(0x8614),
        Pex8618(0x8618),
        Pex8619(0x8619),
        Pex8615(0x8615),
        Pex8696(0x8696),
        Pex8680(0x8680),
        Pex8664(0x8664),
        Pex8649(0x8649),
        Pex8636(0x8636),
        Pex8625(0x8625),

        Pex8700(0x8700),
        Pex8408(0x8408),
        Pex8416(0x8416),
        Pex8712(0x8712),
        Pex8716(0x8716),
        Pex8723(0x8723),
        Pex8724(0x8724),
        Pex8732(0x8732),
        Pex8748(0x8748),
        Pex8747(0x8747),
        Pex3382(0x3382),
        Pex3381(0x3381),
        Pex8603(0x8603),
        Pex8605(0x8605),
        Pex3380(0x3380),
        Pex2380(0x2380),
        Pex8749(0x8749),
        Pex8733(0x8733),
        Pex8725(0x8725),
        Pex8717(0x8717),
        Pex8713(0x8713),
        Pex87D0(0x87D0),
        Pex87B0(0x87B0),
        Pex87B1(0x87B1),
        Pex87A0(0x87A0),
        Pex87A1(0x87A1),
        Pex8796(0x8796),
        Pex8795(0x8795),
        Pex8780(0x8780),
        Pex8779(0x8779),
        Pex8764(0x8764),
        Pex8763(0x8763),
        Pex8750(0x8750),
        Pex8734(0x8734),
        Pex8730(0x8730),
        Pex8718(0x8718),
        Pex8715(0x8715),
        Pex8714(0x8714),
        Pex8711(0x8711),

        // 0x97xx
        Pex9797(0x9797),
        Pex9781(0x9781),
        Pex9765(0x9765),
        Pex9749(0x9749),
        Pex9733(0x9733),
        Pex9717(0x9717),
        Pex9716(0x9716),
        Pex9712(0x9712),

        // 0x10xx
        Pex1006(0x1006),
        Pex1007(0x1007),
        Pex1008(0x1008),
        Pex1009(0x1009),
        Pex100A(0x100A),

        // 0xCxxx
        PexC010(0xC010),
        PexC012(0xC012),
        PexC030(0xC030),
        PexC034(0xC034),

        // 0xAxxx
        PexA024(0xA024),
        PexA032(0xA032),
        PexA048(0xA048),
        PexA064(0xA064),
        PexA080(0xA080),
        PexA096(0xA096),

        PexPciType0(0xFFFF),
        PexPciType1(0xFFFE),
        PexGeneric(0xFFFD),
        PexInvalid(0xFFFC);

        private int pciDeviceId;

        PdeDeviceTypes(int dtype) {
            setDeviceType(dtype);
        }

        /**
         * @param deviceType value to set the member variable to
         */
        public void setDeviceType(int deviceType) {
            this.pciDeviceId = deviceType;
        }

        public int getDeviceId() {
            return this.pciDeviceId;
        }


        /**
         * An ID not listed falls back to PexGeneric, not PexInvalid and not null.
         */
        public static PdeDeviceTypes getDeviceType(int pciID) {
            for (PdeDeviceTypes devType : PdeDeviceTypes.values()) {
                if (devType.getDeviceId() == pciID) {
                    return devType;
                }
            }

            return PexGeneric;
        }

    }

    public enum PdeDeviceFamily {
        // Valid Device Families
        VegaDeviceFamily,
        VegaLiteDeviceFamily,
        PbridgeDeviceFamily,
        SlcBridgeDeviceFamily,
        AltairDeviceFamily,
        AltairXLDeviceFamily,
        DenebDeviceFamily,
        SiriusDeviceFamily,
        CygnusDeviceFamily,
        DracoDeviceFamily,
        Draco2DeviceFamily,
        MiraDeviceFamily,
        CapellaDeviceFamily,
        Capella2DeviceFamily,
        AtlasDeviceFamily,
        Atlas2DeviceFamily,
        Atlas2LLCDeviceFamily,
        GenericDeviceFamily,
        PciType0DeviceFamily,
        PciType1DeviceFamily,
        InvalidDeviceFamily,;

        /**
         * @return The station base addresses of the device family.
         */
        public long[] getStationBaseAddresses() {
            long[] baseAddresses = {0, 0x8000, 0x10000};

            switch (this) {
                case CapellaDeviceFamily:
                case Capella2DeviceFamily: {
                    long[] capellaStationAddresses = {0, 0x4000, 0x8000, 0xC000, 0x10000, 0x14000};
                    baseAddresses = capellaStationAddresses;
                    break;
                }
            }

            return baseAddresses;
        }
    }

    public enum PdeDeviceAccessMode {
        OFFLINE,
        REMOTE,
        REMOTE_QUERY,
        REMOTE_I2C_QUERY,
        REMOTE_MDIO_QUERY,
        REMOTE_SDB_QUERY,
        EEPROM,
        INVALID
    }

    public enum PdeRegisterAccessMode {
        MEMORY_MAP,
        CONFIGURATION,
        EEPROM,
        INVALID
    }

    /**
     * Starts unfrozen with empty lookup maps and a register array sized to numReg. Every index
     * later passed to addRegister must be below numReg.
     */
    public PdeDevice(String Name, String Function, String Rev, int Identifier, int numReg) {
        super(Name, Identifier);        // See PdeDeviceObject Parent)
        this.deviceRev = Rev;
        this.function = Function;
        this.numRegisters = numReg;
        this.devRegisterList = new PdeDevRegister[numRegisters];
        this.pmRegisterList = new ArrayList<PdeDevRegister>();
        this.shadowRegisterList = new ArrayList<PdeDevRegister>();
        this.devRegisterGroupList = new ArrayList<PdeDevRegisterGroup>();
        this.devRegisterGroupMap = new HashMap<Integer, ArrayList<PdeDevRegisterGroup>>();
        this.devPortMap = new HashMap<Integer, PdeDevPort>();
        this.registerAbsoluteOffsetIndexMap = new HashMap<Long, Long>();
        this.pmRegisterEepromAddressToIndexMap = new HashMap<Long, Long>();
        this.shadowRegisterEepromAddressToIndexMap = new HashMap<Long, Long>();
        this.eepromAddressToIndexMap = new HashMap<Long, Long>();
        this.eepromHasVariableAddressing = false;
        // -1 marks the base as unset; getSharedMemoryBase reports it masked to 32 bits.
        this.sharedMemoryBase = -1;
        this.csrAddrToEepromAddrMap = null;
        this.deviceStructureFrozen = false;
        this.deviceObjectType = PdeDevObjectType.Device;           // See PdeDeviceObject Parent)
        this.key = null;
        performShadow = false;
    }


    /// <summary>
    /// Copy Constructor
    /// </summary>
    /// <param name="Copy Device"></param>
    public PdeDevice(PdeDevice dev)
            throws PdeDevAddressException,
            PdeFrozenDeviceAccessException,
            Exception {
        super(dev);
        this.ObjId = (-1);
        this.deviceRev = dev.getRevision();
        this.function = dev.getFunction();
        this.numRegisters = dev.getNumRegisters();
        this.devRegisterList = new PdeDevRegister[numRegisters];
        this.pmRegisterList = new ArrayList<PdeDevRegister>();
        this.shadowRegisterList = new ArrayList<PdeDevRegister>();
        this.registerAbsoluteOffsetIndexMap = new HashMap<Long, Long>();
        this.pmRegisterEepromAddressToIndexMap = new HashMap<Long, Long>();
        this.shadowRegisterEepromAddressToIndexMap = new HashMap<Long, Long>();

        int i;
        // Registers are copied while deviceStructureFrozen is still false. addRegister,
        // addRegisterGroup and addDevPort all throw on a frozen device, so the freeze must stay
        // the last step.
        for (i = 0; i < numRegisters; i++)
            addRegister(new PdeDevRegister(dev.devRegisterList[i]));

        this.devRegisterGroupList = new ArrayList<PdeDevRegisterGroup>();
        this.devRegisterGroupMap = new HashMap<Integer, ArrayList<PdeDevRegisterGroup>>();
        ArrayList<PdeDevRegisterGroup> list;
        PdeDevRegisterGroup regGroup;
        // Groups keep their port key. Each copied group is bound to this device rather than to the
        // source.
        Iterator<Integer> groupKeys = dev.devRegisterGroupMap.keySet().iterator();
        while (groupKeys.hasNext()) {
            int key = groupKeys.next();
            list = dev.devRegisterGroupMap.get(key);
            for (Object obj : list) {
                regGroup = (PdeDevRegisterGroup) obj;
                addRegisterGroup(new PdeDevRegisterGroup(regGroup, this), key);
            }
        }
        this.devPortMap = new HashMap<Integer, PdeDevPort>();
        PdeDevPort DevPort;
        Iterator<PdeDevPort> portItr = dev.devPortMap.values().iterator();
        while (portItr.hasNext()) {
            DevPort = portItr.next();
            addDevPort(new PdeDevPort(DevPort, this));
        }
        // The address mapper is shared with the source device; only the reference is assigned.
        this.devAddressMap = dev.getAddressMap();
        this.eepromAddressToIndexMap = new HashMap<Long, Long>();
        Iterator<Long> eepItr = dev.eepromAddressToIndexMap.keySet().iterator();
        while (eepItr.hasNext()) {
            long key = eepItr.next();
            eepromAddressToIndexMap.put(key, dev.eepromAddressToIndexMap.get(key));
        }
        if (dev.getEeppromPdeDevRegisterList() != null) {
            // The list is new, but it holds the same register objects as the source list.
            this.eeppromPdeDevRegisterList = new ArrayList<PdeDevRegister>();
            for (PdeDevRegister reg : dev.getEeppromPdeDevRegisterList()) {
                eeppromPdeDevRegisterList.add(reg);
            }
        }
        int tmpHeader[] = dev.getEepromHeader();
        if (tmpHeader != null) {
            this.eepromHeader = new int[tmpHeader.length];
            for (i = 0; i < eepromHeader.length; i++) {
                eepromHeader[i] = tmpHeader[i];
            }
        }
        this.deviceDbFile = dev.getDdbFile();
        // Requires the source to have a CRC register, since the copy is built from it.
        this.crcRegister = new PdeDevRegister(dev.getCrcRegister());
        this.eepromHasVariableAddressing = dev.eepromHasVariableAddressing;
        this.sharedMemoryBase = dev.sharedMemoryBase;
        this.csrAddrToEepromAddrMap = null;
        // Copies made with this constructor cannot be edited afterwards; setDeviceFrozen also
        // refuses to clear the flag once it is set.
        this.deviceStructureFrozen = true;
        this.deviceObjectType = PdeDevObjectType.Device;           // See PdeDeviceObject Parent)
        this.key = new PdeDeviceKey(dev.getKey());
        this.performShadow = dev.getPerformShadow();
        this.ntLinkPort = dev.getNTLinkPort();
        this.ntVirtualPort = dev.getNTVirtualPort();
    }


    /// <summary>
    /// Copy Constructor
    /// </summary>
    /// <param name="Copy Device"></param>
    public PdeDevice(PdeDevice dev, boolean freeze)
            throws PdeDevAddressException,
            Exception {
        super(dev);
        this.ObjId = (-1);
        this.deviceRev = dev.getRevision();
        this.function = dev.getFunction();
        this.numRegisters = dev.getNumRegisters();
        this.devRegisterList = new PdeDevRegister[numRegisters];
        this.pmRegisterList = new ArrayList<PdeDevRegister>();
        this.shadowRegisterList = new ArrayList<PdeDevRegister>();
        this.registerAbsoluteOffsetIndexMap = new HashMap<Long, Long>();
        this.pmRegisterEepromAddressToIndexMap = new HashMap<Long, Long>();
        this.shadowRegisterEepromAddressToIndexMap = new HashMap<Long, Long>();
        int i;
        for (i = 0; i < numRegisters; i++)
            addRegister(new PdeDevRegister(dev.devRegisterList[i]));

        this.devRegisterGroupList = new ArrayList<PdeDevRegisterGroup>();
        this.devRegisterGroupMap = new HashMap<Integer, ArrayList<PdeDevRegisterGroup>>();
        Iterator<Integer> groupItr = dev.devRegisterGroupMap.keySet().iterator();
        while (groupItr.hasNext()) {
            int key = groupItr.next();
            ArrayList<PdeDevRegisterGroup> list = dev.devRegisterGroupMap.get(key);
            for (PdeDevRegisterGroup regGroup : list) {
                addRegisterGroup(new PdeDevRegisterGroup(regGroup, this), key);
            }
        }
        this.devPortMap = new HashMap<Integer, PdeDevPort>();
        Iterator<PdeDevPort> portItr = dev.devPortMap.values().iterator();
        while (portItr.hasNext()) {
            PdeDevPort DevPort = portItr.next();
            addDevPort(new PdeDevPort(DevPort, this));
        }
        this.devAddressMap = dev.getAddressMap();
        this.eepromAddressToIndexMap = new HashMap<Long, Long>();
        Iterator<Long> eepItr = dev.eepromAddressToIndexMap.keySet().iterator();
        while (eepItr.hasNext()) {
            long key = eepItr.next();
            eepromAddressToIndexMap.put(key, dev.eepromAddressToIndexMap.get(key));
        }
        if (dev.getEeppromPdeDevRegisterList() != null) {
            this.eeppromPdeDevRegisterList = new ArrayList<PdeDevRegister>();
            for (PdeDevRegister reg : dev.getEeppromPdeDevRegisterList()) {
                eeppromPdeDevRegisterList.add(reg);
            }
        }
        int tmpHeader[] = dev.getEepromHeader();
        if (tmpHeader != null) {
            this.eepromHeader = new int[tmpHeader.length];
            for (i = 0; i < eepromHeader.length; i++) {
                eepromHeader[i] = ((tmpHeader[i]) & 0xFF);
            }
        }
        this.deviceDbFile = dev.getDdbFile();
        this.crcRegister = new PdeDevRegister(dev.getCrcRegister());
        this.eepromHasVariableAddressing = dev.eepromHasVariableAddressing;
        this.sharedMemoryBase = dev.sharedMemoryBase;
        this.csrAddrToEepromAddrMap = null;
        this.deviceStructureFrozen = freeze;
        this.deviceObjectType = PdeDevObjectType.Device;           // See PdeDeviceObject Parent)
        this.key = new PdeDeviceKey(dev.getKey());
        this.performShadow = dev.getPerformShadow();
        this.ntLinkPort = dev.getNTLinkPort();
        this.ntVirtualPort = dev.getNTVirtualPort();
    }

    public boolean getPerformShadow() {
        return this.performShadow;
    }


    public void setPerformShadow(boolean value) {
        this.performShadow = value;
    }


    public HashMap<Integer, PdeDevPort> getDevPortMap() {
        return this.devPortMap;
    }

    public java.util.Collection<PdeDevPort> getPorts() {
        return this.devPortMap.values();
    }

    public int getNumStations() {
        return this.numStations;
    }

    public PdeDevPort getDMAPort() {
        return this.dmaPort;
    }


    /**
     * Setting a DMA port also marks the device as a DMA device. Nothing here clears that mark
     * again.
     */
    public void setDMAPort(PdeDevPort value) {
        isDmaDevice = true;
        this.dmaPort = value;
    }

    private boolean isDmaDevice = false;

    private long sharedMemoryBase;

    /// <summary>
    /// Used to inform application that eeprom like registers have variable addressing
    /// </summary>
    private boolean eepromHasVariableAddressing;
    /// <summary>
    /// Used to map csrs to Eeprom Address
    /// </summary>
    protected ArrayList<PdeCsrEepromAddrPair> csrAddrToEepromAddrMap;

    public boolean isDmaDevice() {
        return this.isDmaDevice;
    }

    public String getObjectDescCoverDepth() {
        return getObjectDescCoverFlat();
    }


    /// <summary>
    /// Map between EEPROM Address to Device register Index
    /// </summary>
    public HashMap<Long, Long> getEepromAddressToIndexMap() throws PdeFrozenDeviceAccessException {
        // Handed out only while unfrozen, because the caller receives the live map and may change
        // it.
        if (deviceStructureFrozen)
            throw new PdeFrozenDeviceAccessException("Can't change EEPROM-Address-To-Index Map.");
        return eepromAddressToIndexMap;
    }

    /// <summary>
    /// Property used as a section offset for accessing registers
    /// </summary>
    public long getSharedMemoryBase() {
        // Only the low 32 bits are reported, so the unset value -1 reads back as 0xFFFFFFFF.
        return sharedMemoryBase & 0xffffffffl;
    }


    public void setSharedMemoryBase(long value) throws PdeFrozenDeviceAccessException {
        if (deviceStructureFrozen)
            throw new PdeFrozenDeviceAccessException("Can't change SharedMemoryBase.");
        this.sharedMemoryBase = value;
    }

    /// <summary>
    /// Property used to inform application that eeprom like registers have variable addressing
    /// </summary>
    public boolean isEepromHasVariableAddressing() {
        return this.eepromHasVariableAddressing;
    }


    public void setEepromHasVariableAddressing(boolean value) throws PdeFrozenDeviceAccessException {
        if (deviceStructureFrozen)
            throw new PdeFrozenDeviceAccessException("Can't change Varible Address flag.");
        this.eepromHasVariableAddressing = value;
    }


    /// <summary>
    /// Used to to map device csr addresses to Eeprom Address
    /// </summary>
    public ArrayList<PdeCsrEepromAddrPair> getCsrAddrToEepromAddrMap() {
        return this.csrAddrToEepromAddrMap;
    }


    public void setCsrAddrToEepromAddrMap(ArrayList<PdeCsrEepromAddrPair> value) {
        this.csrAddrToEepromAddrMap = value;
    }


    public PdeDevRegister[] getDevRegisterList() {
        return this.devRegisterList;
    }

    /// <summary>
    /// NT Link Port number.
    /// </summary>
    protected int ntLinkPort = 0;

    public int getNTLinkPort() {
        return this.ntLinkPort;
    }


    public void setNTLinkPort(int value) {
        this.ntLinkPort = value;
    }

    /// <summary>
    /// NT Virtual Port number.
    /// </summary>
    protected int ntVirtualPort = -1;
    private PdeDevAddressMapper devAddressMap;
    private String deviceDbFile;
    private PdeDevRegister crcRegister;
    private int numRegisters;

    public int getNTVirtualPort() {
        return this.ntVirtualPort;
    }


    public void setNTVirtualPort(int value) {
        this.ntVirtualPort = value;
    }


    /// <summary>
    /// Address Mapper for Bus Numbers
    /// </summary>
    public PdeDevAddressMapper getAddressMap() {
        return this.devAddressMap;
    }

    /// <summary>
    /// The name of the db file used to create the device.
    /// </summary>
    public String getDdbFile() {
        return this.deviceDbFile;
    }


    public void setDdbFile(String value) {
        this.deviceDbFile = value;
    }

    /// <summary>
    /// Device ID, same as the object ID
    /// </summary>
    public int getDeviceId() {
        return this.getId();
    }


    /**
     * The ID can be set only once, while ObjId is -1. A second call throws even when the value is
     * the same.
     */
    public void setDeviceId(int value) throws Exception {
        if (this.ObjId == -1)
            this.ObjId = value;
        else
            throw new Exception(String.format("Error: Trying to change a valid Device ID for {%s}, {%s}", super.getName(), this.getName()));
    }


    public PdeDevRegister getCrcRegister() {
        return this.crcRegister;
    }


    public void setCrcRegister(PdeDevRegister value) {
        this.crcRegister = value;
    }

    /// <summary>
    /// Mark structure object as frozen.
    /// </summary>
    public boolean getDeviceFrozen() {
        return this.deviceStructureFrozen;
    }


    /**
     * Freezing is one-way: once true, any call throws, including one that passes true again.
     */
    public void setDeviceFrozen(boolean value) throws PdeFrozenDeviceAccessException {
        if (deviceStructureFrozen)
            throw new PdeFrozenDeviceAccessException("Can't change Frozen flag.");
        this.deviceStructureFrozen = value;
    }

    /// <summary>
    /// Number of Registers that the device has
    /// </summary>
    public int getNumRegisters() {
        return numRegisters;
    }


    public void setNumRegisters(int value) {
        numRegisters = value;
    }

    /// <summary>
    /// List of eepprom Register List
    /// </summary>
    public ArrayList<PdeDevRegister> getEeppromPdeDevRegisterList() {
        return this.eeppromPdeDevRegisterList;
    }


    public void setEeppromPdeDevRegisterList(ArrayList<PdeDevRegister> value) {
        this.eeppromPdeDevRegisterList = value;
    }

    /// <summary>
    /// List of eepprom Register List
    /// </summary>
    private ArrayList<PdeDevRegister> eeppromPdeDevRegisterList = new ArrayList<PdeDevRegister>(0);
    /// <summary>
    /// Arbritary stream of bytes from the begginning of eeprom
    /// </summary>
    private int[] eepromHeader;
    /// <summary>
    /// HEX Revision of device
    /// </summary>
    private String deviceRev;
    private String function;
    /// <summary>
    /// Device Key associated with this device that contains
    /// needed info for uniquely identifying device,  ie, Device Number, Function and Revision.
    /// </summary>
    private PdeDeviceKey key;

    public int[] getEepromHeader() {
        return eepromHeader;
    }

    public void setEepromHeader(int[] eepromHeader) {
        this.eepromHeader = eepromHeader;
    }

    public String getRevision() {
        return deviceRev;
    }

    public String getFunction() {
        return function;
    }

    /**
     * The key is built lazily and then cached. Name, revision and function are parsed as
     * hexadecimal: a name "8796" gives device number 0x8796. A non-hex string throws
     * NumberFormatException from Integer.parseInt.
     */
    public PdeDeviceKey getKey() {
        if (key == null) {
            int devNumber = Integer.parseInt(getName(), 16);
            int devRev = Integer.parseInt(this.deviceRev, 16);
            int intfunction = Integer.parseInt(this.function, 16);
            key = new PdeDeviceKey(devNumber, intfunction, devRev);
        }
        return key;
    }


    public void setKey(PdeDeviceKey value) {
        this.key = value;
    }

    public String getFullName() {
        return super.getName() + this.getRevision();
    }

    /// <summary>
    /// Set the value of each register in the device register list.  The order of the registers MUST
    /// MATCH the order they are sorted within the device register array
    /// </summary>
    /// <param name="RegisterValues"></param>
    public void setRegisterListValues(long RegisterValues[]) throws Exception {
        if (devRegisterList.length != RegisterValues.length)
            throw new Exception("Mismatch in sizes");

        for (int i = 0; i < RegisterValues.length; i++)
            devRegisterList[i].setValue(RegisterValues[i]);
    }

    public Object clone() {
        PdeDevice dev = (PdeDevice) super.clone();
        dev.deviceStructureFrozen = false;
        return dev;
    }

    public String getObjectDescCoverFlat() {
        String Desc = super.getObjectDescCoverFlat();      // See PdeDeviceObject Parent)
        // Register count comes from numRegisters, the array size, not from the number of slots
        // actually filled.
        Desc += String.format("\tRevision\t:%s\n\tNumbRegisters\t:%d\n\tNumPorts\t:%d\n\tNumRegGroups\t:%d|",
                this.deviceRev,
                this.numRegisters,
                this.devPortMap.size(),
                this.devRegisterGroupList.size());
        return Desc;
    }

    /// <summary>
    /// Register an address mapper to the device
    /// </summary>
    /// <param name="AddrMap">The device address mapper to register.</param>
    public void addAddressMap(PdeDevAddressMapper AddrMap) throws PdeFrozenDeviceAccessException {
        if (deviceStructureFrozen)
            throw new PdeFrozenDeviceAccessException("Can't change Address Map.");
        devAddressMap = AddrMap;
    }

    /// <summary>
    /// Used to resize the register list
    /// </summary>
    /// <param name="numRegs"></param>
    public void resizeRegisterList(long numRegs) throws PdeFrozenDeviceAccessException {
        if (deviceStructureFrozen)
            throw new PdeFrozenDeviceAccessException("Can't Re-size register list.");

        this.numRegisters = (int) numRegs;
        this.devRegisterList = new PdeDevRegister[numRegisters];
        this.pmRegisterList = new ArrayList<PdeDevRegister>();
        this.shadowRegisterList = new ArrayList<PdeDevRegister>();
        this.registerAbsoluteOffsetIndexMap = new HashMap<Long, Long>();
        this.pmRegisterEepromAddressToIndexMap = new HashMap<Long, Long>();
        this.shadowRegisterEepromAddressToIndexMap = new HashMap<Long, Long>();
    }

    /// <summary>
    /// Build the Hash Table the maps the eepromAddress to the index of the array that holds the DevRegister
    /// </summary>
    public void buildEepromAddrToIndexMap() throws PdeIllegalDeviceStructureException, PdeFrozenDeviceAccessException {
        if (deviceStructureFrozen)
            throw new PdeFrozenDeviceAccessException("Can't build EEPROM-To-Index Map.");

        eepromAddressToIndexMap = new HashMap<Long, Long>();
        PdeDevRegister reg = null;
        PdeDevAddressMapper addressMap = getAddressMap();

        // Map eeprom CRS (Control and Status Registers) up to eepromPmRegBaseAddress or eepromShadowRegBaseAddress
        long numCrsRegister = addressMap.getEepromPmRegBaseAddr() == -1 ? addressMap.getEepromShadowRegBaseAddr() : addressMap.getEepromPmRegBaseAddr();
        for (long i = 0; i < numCrsRegister; i++) {
            // Device IDs below 0x8600 use the legacy lookup
            reg = (getId() < 0x8600 ? getRegister_Legacy((int) addressMap.GetCsrAddress(i)) : getRegister((int) addressMap.GetCsrAddress(i)));
            if (reg == null)
                eepromAddressToIndexMap.put(i, (long) -1);
            else {
                eepromAddressToIndexMap.put(i, reg.getIndex());
                reg.setEepromAddress(i);
                if (reg.isReserved()
                        && (reg.getEepromAddress() == -1)) {
                }
            }
        }
        // Now Map Registers that are referenced by eepromPmRegBaseAddress
        if (addressMap.getEepromPmRegBaseAddr() != -1) {
            // PM registers are consumed in the order they were added. Each must match the CSR
            // address at the same EEPROM slot. Too few registers, or any mismatch, aborts with
            // PdeIllegalDeviceStructureException.
            Iterator<PdeDevRegister> regEnu = pmRegisterList.iterator();
            boolean registerExists = (regEnu.hasNext() == true);
            long addr;

            for (long i = addressMap.getEepromPmRegBaseAddr(); i < addressMap.getCheckSumAddress(); i++) {
                if (!registerExists)
                    throw new PdeIllegalDeviceStructureException("pm register doesn't exsist to map into eeprom map.");
                reg = regEnu.next();
                addr = addressMap.GetCsrAddress(i);
                if (reg.getAbsoluteAddress() != addr)
                    throw new PdeIllegalDeviceStructureException("pm register doesn't match eeprom map.");
                eepromAddressToIndexMap.put(i, reg.getIndex());
                reg.setEepromAddress(i);
                registerExists = (regEnu.hasNext() == true);
                // Keyed by EEPROM address, which getPmRegister relies on.
                pmRegisterEepromAddressToIndexMap.put(i, reg.getIndex());
            }
        }

        if (shadowRegisterList.size() != 0) {
            // Now Map shadow Registers
            int eepromAddress = eepromAddressToIndexMap.size();
            for (PdeDevRegister r : shadowRegisterList) {
                r.setEepromAddress(eepromAddress++);
                eepromAddressToIndexMap.put(r.getEepromAddress(), r.getIndex());
                // Keyed by EEPROM address, like the PM map.
                shadowRegisterEepromAddressToIndexMap.put(r.getEepromAddress(), r.getIndex());
            }
        }


    }

    /// <summary>
    /// Add a register to be associated with the device object
    /// </summary>
    /// <param name="DevRegister">The device register to add</param>
    public void addRegister(PdeDevRegister DevRegister) throws Exception {
        if (deviceStructureFrozen)
            throw new Exception("Device Structure is frozen, can't add new Register.");

        if (this.devRegisterList[(int) DevRegister.getIndex()] == null) {
            this.devRegisterList[(int) DevRegister.getIndex()] = DevRegister;

            // Seperate out pm registers.  Need to bet set seperately
            if (DevRegister.isPowerManagementRegister())
                pmRegisterList.add(DevRegister);
            else if (DevRegister.isShadowRegister())
                shadowRegisterList.add(DevRegister);
            else
                registerAbsoluteOffsetIndexMap.put(DevRegister.getAbsoluteAddress(), DevRegister.getIndex());
        } else {
            String Msg = String.format("Adding to register to index that already exists, Index: %d", DevRegister.getIndex());
            throw new Exception(Msg);
        }
    }

    /// <summary>
    /// Add a register group to be associated with the device object
    /// </summary>
    /// <param name="DevRegGroup">Device register group to add</param>
    private void addRegisterGroup(PdeDevRegisterGroup DevRegGroup) throws PdeFrozenDeviceAccessException {
        if (deviceStructureFrozen)
            throw new PdeFrozenDeviceAccessException("Can't add new Register Group.");
        this.devRegisterGroupList.add(DevRegGroup);
    }

    /// <summary>
    /// add a Register group to associate with the port
    /// </summary>
    /// <param name="Port">The port to add the register group to.</param>
    public void addRegisterGroup(PdeDevRegisterGroup DevRegGroup, int Port) throws PdeFrozenDeviceAccessException {
        if (deviceStructureFrozen)
            throw new PdeFrozenDeviceAccessException("Can't add new Register Group.");

        ArrayList<PdeDevRegisterGroup> GroupList = null;
        // The first group for a port creates that port's list.
        if (this.devRegisterGroupMap.containsKey(Port))
            GroupList = this.devRegisterGroupMap.get(Port);
        else {
            GroupList = new ArrayList<PdeDevRegisterGroup>();
            this.devRegisterGroupMap.put(Port, GroupList);
        }

        GroupList.add(DevRegGroup);

        // Add group to regular list
        addRegisterGroup(DevRegGroup);
    }

    /// <summary>
    /// Add a port to be associated with the device object
    /// </summary>
    /// <param name="DevPort">The port to add to the device.</param>
    public void addDevPort(PdeDevPort DevPort) throws PdeFrozenDeviceAccessException {
        // A port whose name contains "DMA" becomes the DMA port. A port with an existing number
        // replaces the earlier one in the map.
        if (deviceStructureFrozen)
            throw new PdeFrozenDeviceAccessException("Can't add new Ports.");
        if (DevPort.getName().contains("DMA"))
            setDMAPort(DevPort);
        this.devPortMap.put(DevPort.getNumber(), DevPort);
    }

    /**
     * Adds a new {@code PdeDevPort} to the device's {@link #devPortMap}.
     * The newly created port's name is "Port: " + portNumber. It's number and
     * memory mapping are set accordingly.
     *
     * @param portNumber Number of the port to create.
     */
    public void addDevPort(int portNumber) {
        String portName = "Port: " + Integer.toString(portNumber);
        addDevPort(this.getKey().family, portNumber, portName);
    }

    /**
     * Adds a new {@code PdeDevPort} to the device's {@link #devPortMap}.
     * The newly created port's name is set to the {@code portName} parameter,
     * and it's number and memory mapping are set according to the the
     * {@code portNumber} parameter.
     *
     * @param family     Family of the device to which the port will be added.
     * @param portNumber Number of the port to create.
     * @param portName   Name of the port to create.
     */
    public void addDevPort(PdeDeviceFamily family, int portNumber, String portName) {
        PdeDevPort devPort = new PdeDevPort(portName, -1, this);
        devPort.setNumber(portNumber);

        // Address is always set according to a 4096-byte (0x1000) granularity
        devPort.setPortAddressLow(this.getDevPortMap().get(0).getPortAddressLow() + portNumber * 0x1000);
        devPort.setPortAddressHigh(this.getDevPortMap().get(0).getPortAddressHigh() + portNumber * 0x1000);

        // Make the High address point to the last register in the port
        devPort.setPortAddressHigh(devPort.getPortAddressLow() + PdeCommons.getPortWidth(family, portNumber) - 4);

        // Memory mapping as well
        devPort.setPortMemMapBase(portNumber * 0x1000);
        if (family == PdeDeviceFamily.AtlasDeviceFamily) {
            devPort.setPortMemMapHigh((portNumber + getConstantforAtlas(portNumber)) * 0x1000L - 1);
        } else if (family == PdeDeviceFamily.Atlas2DeviceFamily) {
            devPort.setPortMemMapHigh((portNumber + getConstantforAtlas2(portNumber)) * 0x1000L - 1);
        } else if (family == PdeDeviceFamily.Atlas2LLCDeviceFamily) {
            devPort.setPortMemMapHigh((portNumber + getConstantforAtlas2LLC(portNumber)) * 0x1000L - 1);
        } else {
            devPort.setPortMemMapHigh((portNumber + getConstantforCapella2(portNumber)) * 0x1000L - 1);
        }

        this.devPortMap.put(portNumber, devPort);
    }

    /**
     * Used to set port memory map ranges.
     * For Atlas devices only.
     *
     * @param portNum Number of the port.
     * @return Port width parameters based on the port number
     */
    private static long getConstantforAtlas(int portNum) {
        long portConstant = 1;
        switch (portNum) {
            case 0x100:
            case 0x110:
            case 0x120:
            case 0x130:
            case 0x140:
            case 0x150:
            case 0x160:
            case 0x170:
            case 0x1F0:
                portConstant = 0x10;
                break;
            case 0x200:
                portConstant = 0x80;
                break;
            case 0x300:
            case 0x320:
            case 0x340:
            case 0x360:
            case 0x380:
            case 0x3A0:
                portConstant = 0x20;
                break;
            default:
                portConstant = 1;
                break;
        }
        return portConstant;
    }

    //
    // Constants (for calculating memory mapped address range by port width) for Atlas2 products
    private static long getConstantforAtlas2(int portNum) {
        long PortConstant = 1;
        switch (portNum) {
            // port number from 0 to 256 not included in the below case because defalut case
            // leads to PortConstant = 1 and for calculation we are mainly important this
            // cases i.e portwidth>4K
            case 0x100:
            case 0x110:
            case 0x120:
            case 0x130:
            case 0x140:
            case 0x150:
            case 0x160:
            case 0x170:
            case 0x180:
            case 0x1F0:
                PortConstant = 0x10;
                break;
            case 0x200:
                PortConstant = 0x80;
                break;
            case 0x300:
            case 0x320:
            case 0x340:
                PortConstant = 0x20;
                break;
            default:
                PortConstant = 1;
                break;
        }
        return PortConstant;
    }

    /**
     * The Atlas2LLC table is a subset of the Atlas2 table: 0x130 through 0x180 fall to the default
     * of one page.
     */
    private static long getConstantforAtlas2LLC(int portNum) {
        long PortConstant = 1;
        switch (portNum) {
            // port number from 0 to 256 not included in the below case because defalut case
            // leads to PortConstant = 1 and for calculation we are mainly important this
            // cases i.e portwidth>4K
            case 0x100:
            case 0x110:
            case 0x120:
            case 0x1F0:
                PortConstant = 0x10;
                break;
            case 0x200:
                PortConstant = 0x80;
                break;
            case 0x300:
            case 0x320:
            case 0x340:
                PortConstant = 0x20;
                break;
            default:
                PortConstant = 1;
                break;
        }
        return PortConstant;
    }


    /// <summary>
    /// Used to set port memory map ranges.
    /// For Capella2 devices only.
    /// </summary>
    /// <param name="portNum">Number of the port.</param>
    public static long getConstantforCapella2(int portNum) {
        long portConstant = 1;
        switch (portNum) {
            case 128:
            case 144:
            case 160:
            case 176:
            case 192:
            case 208:
            case 240:
                portConstant = 16;
                break;
            case 256:
            case 512:
            case 768:
            case 1024:
            case 1280:
            case 1536:
                portConstant = 256;
                break;
            default:
                portConstant = 1;
                break;
        }

        return portConstant;
    }


    /// <summary>
    /// Get the Register object at the specified register index
    /// </summary>
    /// <param name="RegIndex">The index of the register to retrieve.</param>
    public PdeDevRegister getRegisterAtIndex(long RegIndex) {
        // Returns null both for an index out of range and for an empty slot inside the array.
        if ((RegIndex > -1) && (RegIndex < devRegisterList.length))
            return devRegisterList[(int) RegIndex];
        else
            return null;
    }

    /// <summary>
    /// Get the Register object at the specified EEPROM address
    /// </summary>
    /// <param name="addr">The EEPROM address of the register to retrieve.</param>
    public PdeDevRegister getRegisterAtEepromAddress(long addr) {
        PdeDevRegister reg = null;

        // An address mapped to -1 by buildEepromAddrToIndexMap falls out of range in
        // getRegisterAtIndex, so the result is null.
        if (eepromAddressToIndexMap.containsKey(addr))
            reg = getRegisterAtIndex(eepromAddressToIndexMap.get(addr));
        return reg;
    }

    /**
     * Get the Register object at the specified offset from a port address.
     *
     * @param portAddr Offset within the port.
     * @param portNum  Number of the port.
     * @return The PDE device register found at the port address
     */
    public PdeDevRegister getRegisterAtPort(long portAddr, int portNum) {
        // Looks up the port by its number field rather than by map key, then adds the offset to
        // the port's memory-map base. The legacy lookup applies no port-width masking.
        PdeDevRegister DevRegister = null;


        // Find port Number
        Iterator<PdeDevPort> portItr = devPortMap.values().iterator();
        boolean found = false;
        PdeDevPort currentPort = null;
        while ((found == false) && portItr.hasNext()) {
            currentPort = portItr.next();
            found = (currentPort.getNumber() == portNum);
        }

        if (found) {
            long memMapAddr = currentPort.getPortMemMapBase() + portAddr;
            DevRegister = getRegister_Legacy(memMapAddr);
        }

        return DevRegister;
    }

    /**
     * Retrieves the Register object at the specified absolute memory-mapped address.
     * Does not perform port width masking.
     *
     * @param absoluteMemoryMappedOffset Absolute memory-mapped address.
     * @return The device register at the specified memory-mapped address.
     */
    public PdeDevRegister getRegister_Legacy(long absoluteMemoryMappedOffset) {

        long RegisterIndex = 0;
        PdeDevRegister DevRegister = null;

        if (registerAbsoluteOffsetIndexMap.containsKey(absoluteMemoryMappedOffset)) {
            RegisterIndex = registerAbsoluteOffsetIndexMap.get(absoluteMemoryMappedOffset);
            DevRegister = devRegisterList[(int) RegisterIndex];
        }

        return DevRegister;

    }

    /**
     * Get the register object that exists at the specified offset within the given port.
     *
     * @param memMapAddr Offset within the port.
     * @param portNum    Number of the port.
     * @return The device register found at the memory-mapped address.
     */
    public PdeDevRegister getRegister(long memMapAddr, int portNum) {
        long RegisterIndex = 0;
        PdeDevRegister DevRegister = null;
        long AbsoluteMemoryMappedOffset = 0;
        PdeDeviceKey key = getKey();

        if (
                (key.getNTPortType() == PdeNtPortType.PORT_SYNTH_NT)
                        || (key.getNTPortType() == PdeNtPortType.PORT_SYNTH_EN_EP)
                        || (key.getNTPortType() == PdeNtPortType.PORT_SYNTH_GDMA)) {
            // Synthetic NT, enabler endpoint and GDMA parts always address through port 512,
            // whatever port was requested.
            portNum = 512;
        }
        // Offset 0x10 on port 3 becomes 0x3010.
        memMapAddr += (portNum * 0x1000);                // Add to memMapAddress the number of 0x1000 pages of the port number.


        // The port number and width come from the combined address, not from the portNum argument.
        int portNumber = PdeCommons.getportNumber(key.getDeviceFamily(), memMapAddr);
        // Get the port width used to mask off bits to determine port BaseAddress
        int port_width = PdeCommons.getPortWidth(key.getDeviceFamily(), portNumber);


        // Check for DMA if idn is Atlas etc and add info
        if (key.getDeviceFamily() == PdeDeviceFamily.AtlasDeviceFamily) {
            // Determine if we have a DMA or Virtual Port
            if ((portNumber == 251) || (portNumber == 512)) {
                // Ports 251 and 512 keep the full address as their key.
                AbsoluteMemoryMappedOffset = memMapAddr;
            } else if ((portNumber >= 247) && (portNumber <= 251)) {
                // DMA port
                if (portNumber == 247) {
                    // The first port of each group (247 for DMA, 256 for D link, 768 for B link)
                    // keeps the full address. The other ports in the group fold onto that first
                    // port's page.
                    AbsoluteMemoryMappedOffset = memMapAddr;
                } else {
                    // Remove portNum from memMapAddr
                    AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                    AbsoluteMemoryMappedOffset += (0xf7 * 0x1000);
                }
            } else if ((portNumber >= 256) && (portNumber < 496)) {
                // D Link
                if (portNumber == 256) {
                    AbsoluteMemoryMappedOffset = memMapAddr;
                } else {
                    // Remove portNum from memMapAddr
                    AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                    AbsoluteMemoryMappedOffset += (0x100 * 0x1000);

                }
            } else if ((portNumber >= 496) && (portNumber < 512)) {
                // GDMA Port
                AbsoluteMemoryMappedOffset = memMapAddr;
            } else if (((portNumber >= 768) && (portNumber <= 928)) || key.getPciFunction() >= 1) {
                // B Link
                if (portNumber == 768) {
                    AbsoluteMemoryMappedOffset = memMapAddr;
                } else {
                    // Remove portNum from memMapAddr
                    AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                    AbsoluteMemoryMappedOffset += (0x300 * 0x1000);
                }
            } else {
                // "Normal" Ports
                AbsoluteMemoryMappedOffset = memMapAddr % port_width;
            }
        }
        //
        // check if Device family is Atlas2 then calculate offset based on ports.
        //
        else if ((key.getDeviceFamily() == PdeDeviceFamily.Atlas2DeviceFamily) || (key.getDeviceFamily() == PdeDeviceFamily.Atlas2LLCDeviceFamily)) {

            // Determine if we have a DMA or Virtual Port
            if ((portNumber == 251) || (portNumber == 512)) {
                AbsoluteMemoryMappedOffset = memMapAddr;
            } else if ((portNumber >= 240) && (portNumber <= 251)) {
                // DMA port
                if (portNumber == 240) {
                    AbsoluteMemoryMappedOffset = memMapAddr;
                } else {
                    // Remove portNum from memMapAddr
                    AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                    AbsoluteMemoryMappedOffset += (0xf0 * 0x1000);
                }
            } else if ((portNumber >= 256) && (portNumber < 496)) {
                // D Link
                if (portNumber == 256) {
                    AbsoluteMemoryMappedOffset = memMapAddr;
                } else {
                    // Remove portNum from memMapAddr
                    AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                    AbsoluteMemoryMappedOffset += (0x100 * 0x1000);

                }
            } else if ((portNumber >= 496) && (portNumber < 512)) {
                // GDMA Port
                AbsoluteMemoryMappedOffset = memMapAddr;
            } else if (((portNumber >= 768) && (portNumber <= 928)) || key.getPciFunction() >= 1) {
                // B Link
                if (portNumber == 768) {
                    AbsoluteMemoryMappedOffset = memMapAddr;
                } else {
                    // Remove portNum from memMapAddr
                    AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                    AbsoluteMemoryMappedOffset += (0x300 * 0x1000);
                }
            } else {
                // "Normal" Ports
                AbsoluteMemoryMappedOffset = memMapAddr % port_width;
            }
        }
        else if (key.getDeviceFamily() == PdeDeviceFamily.Capella2DeviceFamily) {
            // Determine if we have a DMA or Virtual Port

            if ((portNumber >= 24) && (portNumber < 60)) {
                // Downstream Ports
                if (portNumber == 0x18) {
                    // Don't modify address
                    AbsoluteMemoryMappedOffset = memMapAddr;
                } else {
                    // Remove portNum from memMapAddr
                    AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                    long portWidth = (0x18 * port_width);
                    AbsoluteMemoryMappedOffset += portWidth;
                }
            } else if ((portNumber >= 60) && (portNumber < 64)) {
                // GDMA Ports
                if (portNumber == 0x3C) {
                    // Map the 1st GDMA Port (0x3c)to 0x3e and the 2nd (0x3d) to 0x3f.
                    portNumber = 0x3e;
                } else if (portNumber == 0x3D) {
                    portNumber = 0x3f;
                }

                // Remove portNum from memMapAddr
                AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                long portWidth = (portNumber * port_width);
                AbsoluteMemoryMappedOffset += portWidth;
            } else if ((portNumber == 0x40) || ((portNumber >= 240) && (portNumber < 256))) {
                // DMA Ports
                AbsoluteMemoryMappedOffset = memMapAddr;
            } else if ((portNumber >= 128) && (portNumber < 240)) {
                // Upstream Ports
                if (portNumber == 128) {
                    // Don't modify address
                    AbsoluteMemoryMappedOffset = memMapAddr;
                } else {
                    // Remove portNum from memMapAddr
                    AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                    // Upstream ports 129 to 239 fold onto a fixed 0x80000, the base of port 128 at
                    // 0x1000 per port.
                    long portWidth = (0x80 * 0x1000);
                    AbsoluteMemoryMappedOffset += portWidth;
                }
            } else if (((portNumber >= 256) && (portNumber <= 0x600)) || key.getPciFunction() >= 1) {
                // B Link
                if (portNumber == 0x100) {
                    // Don't modify address
                    AbsoluteMemoryMappedOffset = memMapAddr;
                } else {
                    // Remove portNum from memMapAddr
                    AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                    // B-link ports fold onto 0x100000, the base of port 256.
                    long portWidth = (0x100 * 0x1000);
                    AbsoluteMemoryMappedOffset += portWidth;
                }
            } else {
                // Default Ports
                AbsoluteMemoryMappedOffset = memMapAddr % port_width;
            }
        } else if (key.getDeviceFamily() == PdeDeviceFamily.Draco2DeviceFamily) {
            // Determine if we have a DMA or Virtual Port

            if (portNumber >= 0x3C) {
                // GDMA Ports
                if (portNumber == 0x3C) {
                    // Map the 1st GDMA Port (0x3c)to 0x3e and the 2nd (0x3d) to 0x3f.
                    portNumber = 0x3e;
                } else if (portNumber == 0x3D) {
                    portNumber = 0x3f;
                }

                // Remove portNum from memMapAddr
                AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                long portWidth = (portNumber * port_width);
                AbsoluteMemoryMappedOffset += portWidth;
            } else if ((portNumber < 0x21) && (key.getPciFunction() < 1)) {
                // "Normal" Ports
                // Remove portNum from memMapAddrs
                AbsoluteMemoryMappedOffset = memMapAddr % port_width;
            } else if (portNumber == 0x21) {
                // Upstream Port
                AbsoluteMemoryMappedOffset = memMapAddr;
            } else {
                // Downstream Ports
                // Remove portNum from memMapAddr
                AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                // Downstream ports fold onto port 0x21's page. Port 0x21 itself keeps its full
                // address.
                long portWidth = (0x21 * port_width);
                AbsoluteMemoryMappedOffset += portWidth;
            }
        } else {
            // Determine if we have a Virtual Port
            if ((memMapAddr / port_width) >= getNTVirtualPort()) {
                // Don't strip off port number
                AbsoluteMemoryMappedOffset = memMapAddr;
            } else {
                // "Normal" Ports
                // Remove portNum from memMapAddr
                AbsoluteMemoryMappedOffset = memMapAddr % port_width;
            }
        }


        // See if the offset is in the Hash Table
        if (registerAbsoluteOffsetIndexMap.containsKey(AbsoluteMemoryMappedOffset)) {
            RegisterIndex = registerAbsoluteOffsetIndexMap.get(AbsoluteMemoryMappedOffset);
            DevRegister = devRegisterList[(int) RegisterIndex];
        }
        return DevRegister;
    }

    /**
     * Retrieves the register at the specified memory-mapped address.
     *
     * @param memMapAddr Memory-mapped address.
     * @return The device register found at the memory-mapped address.
     */
    public PdeDevRegister getRegister(long memMapAddr) {
        long RegisterIndex = 0;
        PdeDevRegister DevRegister = null;
        long AbsoluteMemoryMappedOffset = 0;
        PdeDeviceKey key = getKey();

        int portNumber = PdeCommons.getportNumber(key.getDeviceFamily(), memMapAddr);


        // Get the port width used to mask off bits to determine port BaseAddress
        int port_width = PdeCommons.getPortWidth(key.getDeviceFamily(), portNumber);


        // Check for DMA if idn is Atlas etc and add info
        if (key.getDeviceFamily() == PdeDeviceFamily.AtlasDeviceFamily) {
            // Determine if we have a DMA or Virtual Port

            if ((portNumber == 251) || (portNumber == 512)) {
                AbsoluteMemoryMappedOffset = memMapAddr;
            } else if ((portNumber >= 247) && (portNumber <= 251)) {
                // DMA port
                if (portNumber == 247) {
                    AbsoluteMemoryMappedOffset = memMapAddr;
                } else {
                    // Remove portNum from memMapAddr
                    AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                    AbsoluteMemoryMappedOffset += (0xf7 * 0x1000);
                }
            } else if ((portNumber >= 256) && (portNumber < 496)) {
                // D Link
                if (portNumber == 256) {
                    AbsoluteMemoryMappedOffset = memMapAddr;
                } else {
                    // Remove portNum from memMapAddr
                    AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                    AbsoluteMemoryMappedOffset += (0x100 * 0x1000);

                }
            } else if ((portNumber >= 496) && (portNumber < 512)) {
                // GDMA Port
                AbsoluteMemoryMappedOffset = memMapAddr;
            } else if (((portNumber >= 768) && (portNumber <= 928)) || key.getPciFunction() >= 1) {
                // B Link
                if (portNumber == 768) {
                    AbsoluteMemoryMappedOffset = memMapAddr;
                } else {
                    // Remove portNum from memMapAddr
                    AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                    AbsoluteMemoryMappedOffset += (0x300 * 0x1000);
                }
            } else {
                // "Normal" Ports
                // Remove portNum from memMapAddr
                AbsoluteMemoryMappedOffset = memMapAddr % port_width;
            }
        }
        // check if Device family is Atlas2 then calculate offset based on ports.
        else if ((key.getDeviceFamily() == PdeDeviceFamily.Atlas2DeviceFamily) || (key.getDeviceFamily() == PdeDeviceFamily.Atlas2LLCDeviceFamily)) {

            // Determine if we have a DMA or Virtual Port

            if ((portNumber == 251) || (portNumber == 512)) {
                AbsoluteMemoryMappedOffset = memMapAddr;
            } else if ((portNumber >= 240) && (portNumber <= 251)) {
                // DMA port
                if (portNumber == 240) {
                    AbsoluteMemoryMappedOffset = memMapAddr;
                } else {
                    // Remove portNum from memMapAddr
                    AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                    AbsoluteMemoryMappedOffset += (0xf0 * 0x1000);
                }
            } else if ((portNumber >= 256) && (portNumber < 496)) {
                // D Link
                if (portNumber == 256) {
                    AbsoluteMemoryMappedOffset = memMapAddr;
                } else {
                    // Remove portNum from memMapAddr
                    AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                    AbsoluteMemoryMappedOffset += (0x100 * 0x1000);
                }
            } else if ((portNumber >= 496) && (portNumber < 512)) {
                // GDMA Port
                AbsoluteMemoryMappedOffset = memMapAddr;
            } else if (((portNumber >= 768) && (portNumber <= 928)) || key.getPciFunction() >= 1) {
                // B Link
                if (portNumber == 768) {
                    AbsoluteMemoryMappedOffset = memMapAddr;
                } else {
                    // Remove portNum from memMapAddr
                    AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                    AbsoluteMemoryMappedOffset += (0x300 * 0x1000);
                }
            } else {
                // "Normal" Ports
                // Remove portNum from memMapAddr
                AbsoluteMemoryMappedOffset = memMapAddr % port_width;
            }
        } else if (key.getDeviceFamily() == PdeDeviceFamily.Capella2DeviceFamily) {
            // Determine if we have a DMA or Virtual Port

            if ((portNumber >= 24) && (portNumber < 60)) {
                // Downstream Ports
                if (portNumber == 0x18) {
                    // Don't modify address
                    AbsoluteMemoryMappedOffset = memMapAddr;
                } else {
                    // Remove portNum from memMapAddr
                    AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                    // Here the page arithmetic is done in int, while the two-argument overload
                    // uses long.
                    int portWidth = (0x18 * port_width);
                    AbsoluteMemoryMappedOffset += portWidth;
                }
            } else if ((portNumber >= 60) && (portNumber < 64)) {
                // GDMA Ports
                if (portNumber == 0x3c) {
                    // Map the 1st GDMA Port (0x3c)to 0x3e and the 2nd (0x3d) to 0x3f.
                    portNumber = 0x3e;
                } else if (portNumber == 0x3d) {
                    portNumber = 0x3f;
                }

                // Remove portNum from memMapAddr
                AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                int portWidth = (portNumber * port_width);
                AbsoluteMemoryMappedOffset += portWidth;
            } else if ((portNumber == 0x40) || ((portNumber >= 240) && (portNumber < 256))) {
                // DMA Ports
                AbsoluteMemoryMappedOffset = memMapAddr;
            } else if ((portNumber >= 128) && (portNumber < 240)) {
                // Upstream Ports
                if (portNumber == 128) {
                    // Don't modify address
                    AbsoluteMemoryMappedOffset = memMapAddr;
                } else {
                    // Remove portNum from memMapAddr
                    AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                    int portWidth = (0x80 * 0x1000);
                    AbsoluteMemoryMappedOffset += portWidth;
                }
            } else if (((portNumber >= 256) && (portNumber <= 0x600)) || key.getPciFunction() >= 1) {
                // B Link
                if (portNumber == 0x100) {
                    // Don't modify address
                    AbsoluteMemoryMappedOffset = memMapAddr;
                } else {
                    // Remove portNum from memMapAddr
                    AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                    int portWidth = (0x100 * 0x1000);
                    AbsoluteMemoryMappedOffset += portWidth;
                }
            } else {
                // Default Ports
                AbsoluteMemoryMappedOffset = memMapAddr % port_width;
            }
        } else if (key.getDeviceFamily() == PdeDeviceFamily.Draco2DeviceFamily) {
            // Determine if we have a DMA or Virtual Port

            if (portNumber >= 0x3c) {
                // GDMA Ports
                if (portNumber == 0x3c) {
                    // Map the 1st GDMA Port (0x3c)to 0x3e and the 2nd (0x3d) to 0x3f.
                    portNumber = 0x3e;
                } else if (portNumber == 0x3d) {
                    portNumber = 0x3f;
                }

                // Remove portNum from memMapAddr
                AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                int portWidth = (portNumber * port_width);
                AbsoluteMemoryMappedOffset += portWidth;
            } else if ((portNumber < 0x21) && (key.getPciFunction() < 1)) {
                // "Normal" Ports
                // Remove portNum from memMapAddrs
                AbsoluteMemoryMappedOffset = memMapAddr % port_width;
            } else if (portNumber == 0x21) {
                // Upstream Port
                AbsoluteMemoryMappedOffset = memMapAddr;
            } else {
                // Downstream Ports
                // Remove portNum from memMapAddr
                AbsoluteMemoryMappedOffset = memMapAddr % port_width;
                int portWidth = (0x21 * port_width);
                AbsoluteMemoryMappedOffset += portWidth;
            }

        } else {
            // With ntVirtualPort left at -1, every address is looked up unstripped.
            if ((memMapAddr / port_width) >= getNTVirtualPort()) {
                // Don't strip off port number
                AbsoluteMemoryMappedOffset = memMapAddr;
            } else {
                // Remove portNum from memMapAddrs
                AbsoluteMemoryMappedOffset = memMapAddr % port_width;
            }
        }


        // See if the offset is in the Hash Table
        if (registerAbsoluteOffsetIndexMap.containsKey(AbsoluteMemoryMappedOffset)) {
            RegisterIndex = registerAbsoluteOffsetIndexMap.get(AbsoluteMemoryMappedOffset);
            DevRegister = devRegisterList[(int) RegisterIndex];
        }

        return DevRegister;
    }


    /**
     * Retrieves the current port width masking value (in bytes) for the specified device family, given the specified memory-mapped address
     *
     * @param mmapAddr Memory-mapped address.
     * @param family   Device family.
     * @return Current port width masking value (in bytes). Only Capella-2 returns values other than 0x1000.
     */
    public static long getPortWidth(long mmapAddr, PdeDevice.PdeDeviceFamily family) {
        long portWidth = 0x1000;

        // A Capella2 address below 0x80000 keeps the initial 0x1000 and logs nothing.
        switch (family) {
            case Capella2DeviceFamily:
                if (mmapAddr >= 0x80000 && mmapAddr < 0x100000) {
                    portWidth = 0x10000;
                    Constants.LOGGER.info("PortWidth: " + Long.toHexString(portWidth));
                } else if (mmapAddr >= 0x100000) {
                    portWidth = 0x100000;
                    Constants.LOGGER.info("PortWidth: " + Long.toHexString(portWidth));
                }
                break;
            default:
                portWidth = 0x1000;
                Constants.LOGGER.info("PortWidth: " + Long.toHexString(portWidth));
        }

        return portWidth;
    }

    /// <summary>
    /// Gets the register that exists in the PM register space at the specified EEPROM address.
    /// </summary>
    /// <param name="eepromAddress">The eeprom address to look up.</param>
    public PdeDevRegister getPmRegister(long eepromAddress) {
        long RegisterIndex = 0;
        PdeDevRegister DevRegister = null;

        // Keyed by EEPROM address, as filled in buildEepromAddrToIndexMap.
        if (pmRegisterEepromAddressToIndexMap.containsKey(eepromAddress)) {
            RegisterIndex = pmRegisterEepromAddressToIndexMap.get(eepromAddress);
            DevRegister = devRegisterList[(int) RegisterIndex];
        }

        return DevRegister;
    }

    /// <summary>
    /// Gets the register that exists in the Shadow register space at the specified EEPROM address.
    /// </summary>
    /// <param name="eepromAddress">The eeprom address to look up.</param>
    public PdeDevRegister getShadowRegister(long eepromAddress) {
        long RegisterIndex = 0;
        PdeDevRegister DevRegister = null;

        // Keyed by EEPROM address, as filled in buildEepromAddrToIndexMap.
        if (shadowRegisterEepromAddressToIndexMap.containsKey(eepromAddress)) {
            RegisterIndex = shadowRegisterEepromAddressToIndexMap.get(eepromAddress);
            DevRegister = devRegisterList[(int) RegisterIndex];
        }

        return DevRegister;
    }

    /// <summary>
    /// Gets the Memory Mapped Address for the port number
    /// </summary>
    /// <param name="portNum">The port number used to retrieve the base address.</param>
    public long getPortBaseMemMapAddress(int portNum) {
        // An unknown port number makes get return null, and the call that follows throws
        // NullPointerException.
        PdeDevPort port = devPortMap.get(portNum);
        return port.getPortMemMapBase();
    }

    /**
     * Writes a fixed-width text report: header, ports, register groups, registers, registers with
     * bit fields, then the lookup maps. Names are cut to 50 characters.
     */
    public void Dump(BufferedWriter w) throws IOException {
        int Width = 140;
        String DelimLine = "-";
        String DelimSpace = " ";
        String OutputStr = "", OutputLine = "";

        w.write(String.format("+%-" + Width + "s+%n", DelimLine));
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        OutputStr = String.format(" Device : %s %s", this.getName(), deviceRev);
        OutputLine = String.format("+%-" + Width + "s+%n", OutputStr);
        w.write(OutputLine);
        OutputStr = String.format(" Number of Ports : %d", this.devPortMap.size());
        OutputLine = String.format("+%-" + Width + "s+%n", OutputStr);
        w.write(OutputLine);
        OutputStr = String.format(" Number of Registers : %d", numRegisters);
        OutputLine = String.format("+%-" + Width + "s+%n", OutputStr);
        w.write(OutputLine);
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        w.write(String.format("+%-" + Width + "s+%n", DelimLine));

        // Print out data on ports
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        OutputStr = String.format("        Ports");
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        OutputLine = String.format("+%-" + Width + "s+%n", OutputStr);
        w.write(OutputLine);

        //Draw table header
        OutputStr = String.format(" %-8s  %-16s  %-16s  %s", "Id", "Port Range", "Mem Map Range", "Group Name");
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        OutputLine = String.format("+%-" + Width + "s+%n", OutputStr);
        w.write(OutputLine);
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));

        //Print information for all Ports
        for (PdeDevPort DevPort : devPortMap.values()) {
            //Display Port information
            OutputStr = String.format(" %08x  [%08x:%08x]  [%08x:%08x]  %s",
                    DevPort.getId(),
                    DevPort.getPortAddressHigh(), DevPort.getPortAddressLow(),
                    DevPort.getPortMemMapHigh(), DevPort.getPortMemMapBase(),
                    DevPort.getName());
            OutputLine = String.format("+%-" + Width + "s+", OutputStr);
            w.write(OutputLine);
        }

        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        w.write(String.format("+%-" + Width + "s+%n", DelimLine));

        // Print out data on register groups
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        OutputStr = String.format("        Register Groups");
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        OutputLine = String.format("+%-" + Width + "s+%n", OutputStr);
        w.write(OutputLine);

        //Draw register group table header
        OutputStr = String.format(" %-8s  %-8s  %-11s  %s", "Id", "Port", "Range", "Group Name");
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        OutputLine = String.format("+%-" + Width + "s+%n", OutputStr);
        w.write(OutputLine);
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));

        //Print Register Groups
        int PortIndex = 0;
        Iterator<Integer> itr = devRegisterGroupMap.keySet().iterator();
        while (itr.hasNext()) {
            PortIndex = itr.next();
            ArrayList<PdeDevRegisterGroup> list = devRegisterGroupMap.get(PortIndex);

            for (PdeDevRegisterGroup RegGroup : list) {
                //Display RegisterGroup information
                OutputStr = String.format(" %08X  %08X  [%04X:%04X]  %s",
                        RegGroup.getId(),
                        PortIndex,
                        RegGroup.getGroupAddressHigh(),
                        RegGroup.getGroupAddressLow(),
                        RegGroup.getName());
                OutputLine = String.format("+%-" + Width + "s+%n", OutputStr);
                w.write(OutputLine);
            }
            PortIndex++;
        }

        // Print Registers
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        w.write(String.format("+%-" + Width + "s+%n", DelimLine));

        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        OutputStr = String.format("        Registers");
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        OutputLine = String.format("+%-" + Width + "s+%n", OutputStr);
        w.write(OutputLine);

        int Index = 0;
        OutputStr = String.format(" %-8s  %-8s  %-8s  %-8s  %-8s  %-8s  %-8s %-8s  %-8s",
                "Index", "Id", "Port",
                "PortAddr", "MM Addr", "EE Addr",
                "Range", "Value", "Name");
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        OutputLine = String.format("+%-" + Width + "s+%n", OutputStr);
        w.write(OutputLine);
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));

        // Empty slots in the register array are printed as "null" so the index column stays
        // continuous.
        for (PdeDevRegister Reg : devRegisterList) {
            if (Reg != null) {
                // A leading "*" marks power-management registers.
                String PmReg = (Reg.isPowerManagementRegister()) ? "*" : " ";
                long PortAddr = (Long) Reg.getAddress();
                int TrimLen = (Reg.getName().length() > 50) ? 50 : Reg.getName().length();

                PdeAddressRange Range = Reg.getAddressRange();
                String RangeStr = "[" + Integer.toString(Range.High) + ":" + Integer.toString(Range.Low) + "]";

                OutputStr = String.format("%s%08X  %08X  %08X  %08X  %08X  %08X  %-8s  %08X  %s",
                        PmReg,
                        Index,
                        Reg.getId(),
                        Reg.getPort(),
                        PortAddr,
                        Reg.getAbsoluteAddress(),
                        Reg.getEepromAddress(),
                        RangeStr,
                        Reg.getValue(),
                        Reg.getName().substring(0, TrimLen));
            } else {
                OutputStr = String.format(" %08d  null", Index);
            }
            OutputLine = String.format("+%-" + Width + "s+%n", OutputStr);
            w.write(OutputLine);
            Index++;
        }

        // Print Registers with Bitfields
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        w.write(String.format("+%-" + Width + "s+%n", DelimLine));
        w.write(String.format("+%-" + Width + "s+%n", DelimLine));

        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        OutputStr = String.format("        Registers Expanded");
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        OutputLine = String.format("+%-" + Width + "s+%n", OutputStr);
        w.write(OutputLine);

        Index = 0;
        OutputStr = String.format(" %-8s  %-8s  %-8s  %-8s  %-8s  %-8s  %-8s %-8s  %-8s",
                "Index", "Id", "Port",
                "PortAddr", "MM Addr", "EE Addr",
                "Range", "Value", "Name");
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        OutputLine = String.format("+%-" + Width + "s+%n", OutputStr);
        w.write(OutputLine);
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));

        for (PdeDevRegister Reg : devRegisterList) {
            if (Reg != null) {
                String PmReg = (Reg.isPowerManagementRegister()) ? "*" : " ";
                long PortAddr = (Long) Reg.getAddress();
                int TrimLen = (Reg.getName().length() > 50) ? 50 : Reg.getName().length();

                PdeAddressRange Range = Reg.getAddressRange();
                String RangeStr = "[" + Integer.toString(Range.High) + ":" + Integer.toString(Range.Low) + "]";

                OutputStr = String.format("%s%08X  %08X  %08X  %08X  %08X  %08X  %-8s  %08X  %s",
                        PmReg,
                        Index,
                        Reg.getId(),
                        Reg.getPort(),
                        PortAddr,
                        Reg.getAbsoluteAddress(),
                        Reg.getEepromAddress(),
                        RangeStr,
                        Reg.getValue(),
                        Reg.getName().substring(0, TrimLen));
            } else {
                OutputStr = String.format(" %08d  null", Index);
            }
            OutputLine = String.format("+%-" + Width + "s+%n", OutputStr);
            w.write(OutputLine);
            Index++;

            // Check for bit-fields
            if (Reg != null) {
                for (PdeDevBitField Bf : Reg.getBitFieldList()) {
                    PdeAddressRange Range = Bf.getAddressRange();
                    String RangeStr = "[" + Integer.toString(Range.High) + ":" + Integer.toString(Range.Low) + "]";
                    int TrimLen = (Bf.getName().length() > 50) ? 50 : Bf.getName().length();

                    OutputStr = String.format("%s%-8s%08X  %8s  %8s  %8s  %8s  %-8s  %08X  %s",
                            " ",
                            ">",
                            Bf.getId(),
                            " ",
                            " ",
                            " ",
                            " ",
                            RangeStr,
                            Bf.getValue(),
                            Bf.getName().substring(0, TrimLen));
                    OutputLine = String.format("+%-" + Width + "s+%n", OutputStr);
                    w.write(OutputLine);
                }
            }

        }

        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        w.write(String.format("+%-" + Width + "s+%n", DelimSpace));
        w.write(String.format("+%-" + Width + "s+%n", DelimLine));

        // Print Memory Map Data
        DumpMap(this.registerAbsoluteOffsetIndexMap, "Register M-Map to Index", "Memory Mapped Address", "Register Index", w);
        DumpMap(this.pmRegisterEepromAddressToIndexMap, "Register M-Map to Index (PM Registers)", "Memory Mapped Address", "Register Index", w);
        DumpMap(this.eepromAddressToIndexMap, "Eeprom Address to Index", "Eeprom Address", "Register Index", w);
    }

    /**
     * Key and value are printed in hexadecimal, in HashMap iteration order, which is not sorted.
     */
    private void DumpMap(HashMap<Long, Long> map, String mapName, String key, String value, BufferedWriter w) throws IOException {
        int width = 64;
        String output = String.format("+%1$-" + width + "s+", "-");
        w.write(output);
        output = String.format("+%1$-" + width + "s+", mapName);
        w.write(output);
        output = String.format("+%1$-" + width + "s+", "-");
        w.write(output);
        output = String.format("+%1$-" + width + "s+", "-");
        w.write(output);
        output = String.format("+%-20s  |  %-16s  |  %-18s+", key, " ", value);
        w.write(output);

        Iterator<Long> mapItr = map.keySet().iterator();
        while (mapItr.hasNext()) {
            Long key1 = mapItr.next();
            output = String.format("+%-20X  |  %-16s  |  %-18X+", key1, "  --->  ", map.get(key1));
            w.write(output);
        }

    }

}
