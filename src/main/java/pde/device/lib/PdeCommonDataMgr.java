/*
 * Loads serialized PCI capability data from disk into one shared instance and answers register
 * lookups against it. create builds the instance and stores it in the static Mgr field; the
 * private constructor runs load, which reads the capabilities file named by the
 * PdePciCapabilitiesMgr setting, then the one named by PdePciCapabilitiesMgr2, then four fixed
 * register databases under the db folder. Lookups pick one of the four loaded PdeDevice objects by
 * extended flag and header type, then scan its register list for the register whose absolute
 * address equals the capability id. Everything is read once at creation, and the lookup methods
 * only read the loaded fields.
 */
package pde.device.lib;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.logging.Level;

import pde.Constants;
import pde.utilities.PdeCommons;

/**
 * Encapsulates independent managers that are used in different parts of the
 * code
 * 
 */
public class PdeCommonDataMgr {
    /**
     * Shared instance; it stays null until create succeeds, so code reaching through Mgr has to
     * run after create.
     */
    public static PdeCommonDataMgr Mgr = null;
    private PdePciCapabilitiesMgr pciCapabilitiesMgr;
    private PdePciCapabilitiesMgr2 pciCapabilitiesMgr2;
    /**
     * The four register databases, one for each pairing of plain or extended capability space with
     * a Type0 or Type1 header; determineDeviceObject chooses among them.
     */
    private PdeDevice pciType0DeviceObj;
    private PdeDevice pciType0ExtDeviceObj;
    private PdeDevice pciType1DeviceObj;
    private PdeDevice pciType1ExtDeviceObj;

    /**
     * Mgr is assigned only after the constructor returns, so when any file fails to load the
     * exception propagates and Mgr keeps whatever value it held before; calling create again
     * reloads everything into a new instance.
     */
    public static void create(String path,HashMap<String,String> settingMap) throws Exception {


        Mgr = new PdeCommonDataMgr(path,settingMap);
    }

    private PdeCommonDataMgr(String path,HashMap<String,String> settingMap) throws Exception {

        load(path,settingMap);
    }


    private void load(String path,HashMap<String,String> settingMap) throws Exception{
        // Setting values are appended straight to path, so path must already end with a separator;
        // a missing key yields a file name ending in the text null.
        String dbFile = path+settingMap.get("PdePciCapabilitiesMgr");
        // Files load in this order, and an exception from the first stops load before the second
        // file and the four register databases are read.
        loadPciCapabilities(dbFile);
        dbFile = path+settingMap.get("PdePciCapabilitiesMgr2");
        loadPciCapabilities2(path,dbFile);
    }

    /**
     * Reads the pci capabilities file
     */
    private void loadPciCapabilities(String dbFile) throws IOException,
            ClassNotFoundException {

        FileInputStream fs = null;
        ObjectInputStream objectInput = null;
        try {
            // Opening failures are logged twice, once as a message and once with the stack trace,
            // and then rethrown so create fails.
            fs = new FileInputStream(dbFile);
            objectInput = new ObjectInputStream(fs);
        } catch (IOException ioe) {
            Constants.LOGGER.severe("The Properties file could not be opened.");
            Constants.LOGGER.log(Level.SEVERE,
                    "The Properties file could not be opened.", ioe);
            throw ioe;
        }

        // The finally block closes both streams whether the read succeeds or not; a stream holding
        // another class fails the cast with ClassCastException, which is not caught here but still
        // passes through the finally.
        try {
            pciCapabilitiesMgr = (PdePciCapabilitiesMgr) objectInput
                    .readObject();
        } catch (IOException e) {
            Constants.LOGGER.log(Level.SEVERE, "IOException", e);
            throw e;
        } catch (ClassNotFoundException e) {
            Constants.LOGGER.log(Level.SEVERE, "Class not found exception", e);
            throw e;
        } finally {
            objectInput.close();
            fs.close();
        }
    }

    /**
     * Reads the new pci(pcie) capabilities files
     */
    private void loadPciCapabilities2(String path,String dbFile) throws Exception {


        // Five files are read in turn, each through its own stream pair that is closed before the
        // next file opens; the last four have fixed names under path, then db, then
        // PdeCommons.SLASH.
        FileInputStream fs = null;
        ObjectInputStream objectInput = null;
        try {
            fs = new FileInputStream(dbFile);
            objectInput = new ObjectInputStream(fs);
        } catch (Exception e) {
            Constants.LOGGER.severe("The Properties file could not be opened.");
            Constants.LOGGER.log(Level.SEVERE,
                    "The Properties file could not be opened.", e);
            throw e;
        }

        // Read PciCapabilities2 to know about registers.

        try {
            pciCapabilitiesMgr2 = (PdePciCapabilitiesMgr2) objectInput
                    .readObject();
        } catch (ClassNotFoundException cnf) {
            // A ClassNotFoundException here is only logged, so pciCapabilitiesMgr2 stays null and
            // loading continues to the register databases; an IOException from the read leaves
            // through the throws clause.
            Constants.LOGGER.log(Level.SEVERE, "Class not found exception", cnf);
        }

        objectInput.close();
        fs.close();

        // Read type0 PCI Capability Registers to know About Bit Fields.
        try {
            // Unlike the first file, a ClassNotFoundException from any of the four register
            // databases is not caught and leaves through the method's throws clause.
            fs = new FileInputStream(path + "db" + PdeCommons.SLASH
                    + "pci_capability_registers_type0.db");
            objectInput = new ObjectInputStream(fs);
        } catch (Exception e) {
            Constants.LOGGER.severe("The Properties file could not be opened.");
            Constants.LOGGER.log(Level.SEVERE,
                    "The Properties file could not be opened.", e);
            throw e;
        }

        // all the pics fields will be in here
        pciType0DeviceObj = (PdeDevice) objectInput.readObject();

        objectInput.close();
        fs.close();

        // Read type1 PciCapability Registers to know About Bit Fields.
        try {

            fs = new FileInputStream(path + "db" + PdeCommons.SLASH
                    + "pci_capability_registers_type1.db");
            objectInput = new ObjectInputStream(fs);

        } catch (Exception e) {
            Constants.LOGGER.severe("The Properties file could not be opened.");
            Constants.LOGGER.log(Level.SEVERE,
                    "The Properties file could not be opened.", e);
            throw e;
        }

        // all the pics fields will be in here
        pciType1DeviceObj = (PdeDevice) objectInput.readObject();

        objectInput.close();
        fs.close();

        // Read type0 PciExt Registers to know About Bit Fields.
        try {
            fs = new FileInputStream(path + "db" + PdeCommons.SLASH
                    + "pcie_ext_cap_registers_type0.db");
            objectInput = new ObjectInputStream(fs);
        } catch (Exception e) {
            Constants.LOGGER.severe("The Properties file could not be opened.");
            Constants.LOGGER.log(Level.SEVERE,
                    "The Properties file could not be opened.", e);
            throw e;
        }

        // all the pics fields will be in here
        pciType0ExtDeviceObj = (PdeDevice) objectInput.readObject();

        objectInput.close();
        fs.close();

        // Read type1 PciExt Registers to know About Bit Fields.
        try {
            fs = new FileInputStream(path + "db" + PdeCommons.SLASH
                    + "pcie_ext_cap_registers_type1.db");
            objectInput = new ObjectInputStream(fs);
        } catch (Exception e) {
            Constants.LOGGER.severe("The Properties file could not be opened.");
            Constants.LOGGER.log(Level.SEVERE,
                    "The Properties file could not be opened.", e);
            throw e;
        }

        // all the pics fields will be in here
        pciType1ExtDeviceObj = (PdeDevice) objectInput.readObject();

        objectInput.close();
        fs.close();
    }

    /**
     * Determine which capabilities register data base to use.
     */
    private PdeDevice determineDeviceObject(boolean isExtended,
            PdePciCapability.ConfigHeaderType headerType) {
        // Returns null when headerType matches neither Type0 nor Type1.
        PdeDevice dev = null;
        if (isExtended) {
            if (headerType == PdePciCapability.ConfigHeaderType.Type0) {
                dev = pciType0ExtDeviceObj;
            } else if (headerType == PdePciCapability.ConfigHeaderType.Type1) {
                dev = pciType1ExtDeviceObj;
            }
        } else {
            if (headerType == PdePciCapability.ConfigHeaderType.Type0) {
                dev = pciType0DeviceObj;
            } else if (headerType == PdePciCapability.ConfigHeaderType.Type1) {
                dev = pciType1DeviceObj;
            }
        }
        return dev;
    }

    /**
     * Linear scan of the chosen database that returns the first register whose absolute address
     * equals id, or null when none matches; since the 65535 marker is skipped, an id of 65535
     * never matches.
     */
    public PdeDevRegister getRegisterForCapabilty(int id, boolean isExtended,
            PdePciCapability.ConfigHeaderType headerType) {
        PdeDevRegister capRegister = null;
        PdeDevice dev = determineDeviceObject(isExtended, headerType);

        final PdeDevRegister[] devRegisterList = dev.getDevRegisterList();
        for (int i = 0; i < devRegisterList.length; i++) {
            PdeDevRegister reg = devRegisterList[i];
            // 65535 marks a register without a real address
            if (reg.getAbsoluteAddress() != 65535L) {
                if (reg.getAbsoluteAddress() == id) {
                    capRegister = reg;
                    break;
                }
            }
        }
        return capRegister;
    }

    /**
     * When using this REGISTER list, a caller can still access the rest of the
     * data by index
     * */
    public PdeDevRegister[] getCapabilityRegList(int id, boolean isExtended,
            PdePciCapability.ConfigHeaderType headerType) {

        // Builds the capability's register block from its start register plus the registers that
        // follow it in list order, which relies on the database storing a capability's registers
        // consecutively.
        int numRegisters = 0;

        PdeDevice dev = determineDeviceObject(isExtended, headerType);
        PdePciCapability2 capability;
        // The capability size comes from PdePciCapabilitiesMgr2, looked up as PcieExtended or Pci
        // according to isExtended, so that manager must have loaded.
        if (isExtended) {

            capability = getPciCapabilitiesMgr2().getCapability(id,
                    PdePciCapability.PciCapabilityType.PcieExtended, headerType);
        } else {
            capability = getPciCapabilitiesMgr2().getCapability(id,
                    PdePciCapability.PciCapabilityType.Pci, headerType);
        }

        // Size is in bytes and each register covers four, so a size of 12 gives 3 slots and a size
        // of 10 gives 2, because integer division drops the remainder.
        numRegisters = capability.getSize() / 4;
        PdeDevRegister[] registers = new PdeDevRegister[numRegisters];
        int index = 0;

        int i = 0;
        final PdeDevRegister[]  devRegisterList = dev.getDevRegisterList();
        for (; i < devRegisterList.length; i++) {
            PdeDevRegister reg = devRegisterList[i];
            if (reg.getAbsoluteAddress() != 65535L) {
                if (reg.getAbsoluteAddress() == id) {
                    // The matching register takes slot 0, and the break leaves i at its position
                    // for the copy loop below.
                    registers[0] = reg;
                    break;
                }
            }
        }
        // Copies the entries right after the match; with 3 slots and a match at position 7, slots
        // 1 and 2 receive positions 8 and 9.
        for (index = 1; index < numRegisters; index++) {
            registers[index] = devRegisterList[++i];
        }
        return registers;
    }

    public PdePciCapabilitiesMgr getPciCapabilitiesMgr() {
        return pciCapabilitiesMgr;
    }

    public PdePciCapabilitiesMgr2 getPciCapabilitiesMgr2() {
        return pciCapabilitiesMgr2;
    }

    public PdeDevice getPciType0DeviceObj() {
        return pciType0DeviceObj;
    }

    public PdeDevice getPciType0ExtDeviceObj() {
        return pciType0ExtDeviceObj;
    }

    public PdeDevice getPciType1DeviceObj() {
        return pciType1DeviceObj;
    }

    public PdeDevice getPciType1ExtDeviceObj() {
        return pciType1ExtDeviceObj;
    }
}
