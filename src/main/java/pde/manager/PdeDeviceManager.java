/*
 * Keeps a catalogue of supported devices read from a serialized database file and hands out device
 * proxies for two kinds of access: offline devices built from db files under ../db, and remote
 * devices found through a remote library. The constructor builds the valid device list, loads
 * deviceInfoMap, and then registers a key for each visible PLX revision in the offline key map.
 * Remote discovery fills a staging list and name map, and refreshRemoteDevicesFromDevicesFound
 * moves them into the active remote maps. Loading a device goes through getDevice, then
 * createDevice, then createPlxDevice or createNonPlxDevice, which read the serialized device, raw
 * image and per-family extras and take ids from per-mode counters.
 */
package pde.manager;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import pde.Constants;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeAltairEepromBinImageReader;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdeDeviceUtil;
import pde.device.lib.PdeIDeviceAccessFactory;
import pde.device.lib.PdeOfflineDevice;
import pde.device.lib.PdePortInfo;
import pde.device.lib.PdeRawDevice;
import pde.device.lib.PdeRemDevice;
import pde.device.lib.PdeRemDeviceFactory;
import pde.device.lib.atlas.SerialBootRom;
import pde.remote.lib.PDECAM_I2C_MODE_PROPS;
import pde.remote.lib.PDECAM_MDIO_MODE_PROPS;
import pde.remote.lib.PDECAM_SDB_MODE_PROPS;
import pde.remote.lib.PDE_I2C_VERSION;
import pde.remote.lib.PLX_DEVICE_KEY;
import pde.remote.lib.PLX_PORT_INFO;
import pde.remote.lib.PdeRemDefines;
import pde.remote.lib.PdeRemLib;
import pde.utilities.PdeAPIErrorReturnedException;
import pde.utilities.PdeAssertion;
import pde.utilities.PdeCommons;
import pde.utilities.PdeDevAddressException;
import pde.utilities.PdeFrozenDeviceAccessException;
import pde.utilities.PdeI2CVersionMismatchException;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeUnknownDeviceException;
import pde.utilities.PdeUnsupportedException;

/**
 * Extends PdeDbMgrBase: load() reads the inherited dataBaseFileName, and getObjectByKey is
 * overridden to look up deviceInfoMap.
 */
public class PdeDeviceManager extends PdeDbMgrBase {
    private static final long serialVersionUID = -3431648551102542948L;

    /**
     * Device catalogue keyed by the device number as Integer.toHexString renders it, so letters
     * are lowercase: device number 0x87A0 is stored under "87a0". load() replaces the whole map.
     */
    private HashMap<String, PdeDeviceInfo> deviceInfoMap;
    private Logger logger = Constants.LOGGER;

    /**
     * Full user name to offline device id. A name's presence here is what addOfflineDevice and
     * getOfflineDevice treat as "already loaded".
     */
    private HashMap<String, Integer> offlineDeviceIdMap;
    /**
     * Full user name to key. buildOfflineDeviceList fills it with the default db revisions, and
     * added or loaded offline devices are put here too. getDefaultDeviceKeyList reads it.
     */
    private HashMap<String, PdeDeviceKey> offlineDeviceKeyMap;

    /**
     * Offline device id to proxy. The ids come from offlineMaxDeviceId and match the values in
     * offlineDeviceIdMap.
     */
    private HashMap<Integer, PdeDeviceProxy> offlineDeviceList;
    /**
     * Next OFFLINE id. It is post-incremented, so the first offline device gets 0.
     */
    private int offlineMaxDeviceId;

    /**
     * Active remote devices keyed by device handle. Only refreshRemoteDevicesFromDevicesFound
     * fills it.
     */
    private HashMap<Integer, PdeRemDevice> remoteDeviceList;
    /**
     * Full user name to handle for the active remote devices. Used together with remoteDeviceList
     * for lookups.
     */
    private HashMap<String, Integer> remoteDeviceIdMap;

    /**
     * Staging list filled by the last findRemoteDevices. These devices become visible through
     * getRemoteDevice only after a refresh.
     */
    private ArrayList<PdeRemDevice> remoteDevicesFoundList;
    /**
     * Staging name-to-handle map, paired with remoteDevicesFoundList.
     */
    private HashMap<String, Integer> remoteDevicesFoundIdMap;

    /**
     * Counter for REMOTE ids. Each refresh sets it to queryMaxDeviceId.
     */
    private int remoteMaxDeviceId;
    /**
     * Counter for REMOTE_QUERY ids. It is reset to 0 whenever a discovery finds at least one
     * device.
     */
    private int queryMaxDeviceId;

    private ArrayList<String> validDevicesList = null;

    /**
     * The order matters: determineValidDevices runs first, then load() fills deviceInfoMap from
     * the db file, and only then can buildOfflineDeviceList walk the loaded catalogue. If load
     * cannot read the file, the empty map created here stays, and no offline keys are built.
     */
    public PdeDeviceManager(String fileName, String remConfigParams) {
        super(fileName);

        this.readConfigPramaters(remConfigParams);

        // offline mode initization
        deviceInfoMap = new HashMap<String, PdeDeviceInfo>();
        offlineDeviceIdMap = new HashMap<String, Integer>();
        offlineDeviceKeyMap = new HashMap<String, PdeDeviceKey>();
        offlineDeviceList = new HashMap<Integer, PdeDeviceProxy>();
        offlineMaxDeviceId = 0;

        // remote mode initialization
        remoteDeviceList = new HashMap<Integer, PdeRemDevice>();
        remoteDeviceIdMap = new HashMap<String, Integer>();
        remoteDevicesFoundList = new ArrayList<PdeRemDevice>();
        remoteDevicesFoundIdMap = new HashMap<String, Integer>();
        remoteMaxDeviceId = 0;

        validDevicesList = new ArrayList<String>();
        // A NullPointerException while working out valid devices ends the whole process with exit
        // status 3. Other exceptions propagate to the caller.
        try {
            this.determineValidDevices();
        } catch (NullPointerException npe) {
            Constants.LOGGER.log(Level.SEVERE ,"Error while creating PdeDeviceManager", npe);
            System.exit(3);
        }
        // loads the deviceinfo map from the db datafile.
        this.load();

        /* build the "offline" list first */
        buildOfflineDeviceList();
    }

    /**
     * Registers a new PdeDevice built from devProxy's device under key's full user name, and
     * returns whether the name was already present. If the name exists and mustNotExist is set, it
     * throws. If mustNotExist is off and replaceIfExists is on, it keeps the existing id and
     * overwrites only the offlineDeviceList entry; offlineDeviceIdMap and offlineDeviceKeyMap are
     * left as they were. If both flags are off, nothing changes.
     */
    public boolean addOfflineDevice(PdeDeviceKey key, PdeDeviceProxy devProxy, boolean mustNotExist,
                                    boolean replaceIfExists) throws Exception {
        boolean alreadExists = false;

        if (offlineDeviceIdMap.containsKey(key.getFullUserName())) {
            if (mustNotExist) {
                throw new Exception("Device already exists.");
            } else {
                alreadExists = true;
            }
        }

        if (!alreadExists) {
            PdeDevice device = new PdeDevice(devProxy.getDevice());
            PdeDevice specialDevice = null;
            if (devProxy.getSpecialDevice() != null) {
                specialDevice = new PdeDevice(devProxy.getSpecialDevice());
            }
            // A fresh offline id. The same id keys both offlineDeviceList and offlineDeviceIdMap,
            // so getOfflineDevice can follow name to id to proxy.
            device.setDeviceId(getNextAvailDeviceIdForKey(PdeDevice.PdeDeviceAccessMode.OFFLINE));

            PdeOfflineDevice deviceProxy = new PdeOfflineDevice(key);
            deviceProxy.setDevice(device);
            deviceProxy.setSpecialDevice(specialDevice);
            // The SBR object is passed across from devProxy as is, not rebuilt.
            deviceProxy.setSbr(devProxy.getSbr());

            offlineDeviceList.put(device.getDeviceId(), deviceProxy); // add to the map.
            /* add to the map to validate key presence. */
            offlineDeviceIdMap.put(key.getFullUserName(), device.getDeviceId());
            offlineDeviceKeyMap.put(key.getFullUserName(), key);
        } else {
            if (replaceIfExists) {
                PdeDevice device = new PdeDevice(devProxy.getDevice());
                PdeDevice specialDevice = null;
                if (devProxy.getSpecialDevice() != null) {
                    Constants.LOGGER.fine("--------------Adding offline device - special device is not null");
                    specialDevice = new PdeDevice(devProxy.getSpecialDevice());
                } else {
                    Constants.LOGGER.fine("--------------Adding offline device - special device is null");
                }
                // Reuses the id already mapped for this name, so the put below replaces the old
                // proxy instead of adding a second entry.
                device.setDeviceId(offlineDeviceIdMap.get(key.getFullUserName()));
                PdeOfflineDevice deviceProxy = new PdeOfflineDevice(key);
                deviceProxy.setDevice(device);
                deviceProxy.setSpecialDevice(specialDevice);
                deviceProxy.setSbr(devProxy.getSbr());

                offlineDeviceList.put(device.getDeviceId(), deviceProxy); // add to the map.
            }
        }
        return alreadExists;
    }

    /**
     * For every non-hidden catalogue entry, builds one key per entry of its revisions array and
     * gives each key a db file location, a direction and chip ids. Only PLX entries are kept in
     * offlineDeviceKeyMap. No device is read here; these keys are what getDefaultDeviceKeyList
     * later offers.
     */
    private void buildOfflineDeviceList() {
        PdeMgrFactory.getInstance().setStatusMessage("Finding known offline devices...");
        for (PdeDeviceInfo devInfo : deviceInfoMap.values()) {
            if (!devInfo.isHidden()) {
                // Walks the db file array in step with the revisions array, so both must have at
                // least as many entries as there are revisions.
                int i = 0; // db file index
                // Revisions are laid out in consecutive blocks, one block per direction. For
                // example, 2 directions and 4 revisions give revPerMode 2, so entries 0 and 1 take
                // direction[0] and entries 2 and 3 take direction[1]. The direction array must not
                // be empty, or this division fails.
                int revPerMode = devInfo.getRevisions().length / devInfo.getDeviceDirection().length;
                int modeIndex = 0;
                for (int rev : devInfo.getRevisions()) {
                    PdeMgrFactory.getInstance().setStatusMessage(".");
                    PdeDeviceKey pdeDeviceKey = new PdeDeviceKey(devInfo.getNumber(), rev);
                    // This PLX_DEVICE_KEY, with bus, slot and function set to zero, only supplies
                    // the chip id, revision and vendor values copied below. It is never attached
                    // to the PdeDeviceKey.
                    PLX_DEVICE_KEY plxKey = new PLX_DEVICE_KEY();
                    plxKey.bus = 0;
                    plxKey.slot = 0;
                    plxKey.function = 0;
                    plxKey.setVendorId(PdeCommons.PLX_VENDOR_ID); // PLX vendor id 0x10B5
                    plxKey.DeviceId = devInfo.getNumber();
                    plxKey.SubVendorId = 0;
                    plxKey.SubDeviceId = 0;
                    plxKey.Revision = rev;
                    plxKey.DeviceNumber = 0;
                    // The path is relative to the working directory. The same "../db/" prefix is
                    // used by createPlxDevice, which loads these files later.
                    pdeDeviceKey.setDeviceLocation("../db/" + devInfo.getDbDeviceFile()[i++]);
                    File dbFile = new File(pdeDeviceKey.getDeviceLocation());
                    pdeDeviceKey.setDdbFileName(dbFile.getName());
                    pdeDeviceKey.setDirection(devInfo.getDeviceDirection()[modeIndex / revPerMode]);
                    pdeDeviceKey.setChipDeviceId(plxKey.DeviceId);
                    pdeDeviceKey.setChipRevisionId((byte) plxKey.Revision);
                    pdeDeviceKey.setChipVendorId((short) plxKey.getVendorId());
                    // First guess at the type from the PCI device id. For PLX entries it is
                    // overwritten just below by determinePlxDeviceType.
                    pdeDeviceKey.setPdeDevType(PdeDevice.PdeDeviceTypes.getDeviceType(pdeDeviceKey.getPciDeviceId()));
                    /* For every revision , assign the range of directions */
                    modeIndex++;

                    if (devInfo.isPlxDevice()) {
                        pdeDeviceKey.setPdeDevType(PdeDeviceUtil.determinePlxDeviceType(pdeDeviceKey));
                        pdeDeviceKey.setDeviceFamily(PdeDeviceUtil.determineDeviceFamily(pdeDeviceKey));
                    }

                    /* Update the map of valid device keys for offline mode
                     * (offlineDeviceKeyMap).
                     */
                    if (devInfo.isPlxDevice()) {
                        // Keys built for non-PLX entries are discarded here, so only PLX revisions
                        // become default offline keys.
                        offlineDeviceKeyMap.put(pdeDeviceKey.getFullUserName(), pdeDeviceKey);
                    }
                }
            }
        }
        PdeMgrFactory.getInstance().setStatusMessage("[Done.]\n");
    }

    /**
     * createDevice method, creates a PexDevice and its corresponding device
     * proxies based on the type of PlxDevice
     *
     * @param deviceKey
     * @param accessMode
     * @param proxy
     * @return the proxy holding the created device
     * @throws Exception
     */
    protected PdeDeviceProxy createDevice(PdeDeviceKey deviceKey, PdeDevice.PdeDeviceAccessMode accessMode,
            PdeDeviceProxy proxy)
            throws Exception {
        // Both branches first call determinePciDeviceType, which throws for PexGeneric and
        // PexInvalid keys.
        PdeDeviceProxy dev = null;

        // In the remote and query modes, non-PLX devices are built from generic PCI Type0 or Type1
        // db entries, and any other result throws.
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE
                || accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE_QUERY
                || accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE_I2C_QUERY
                || accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE_MDIO_QUERY
                || accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE_SDB_QUERY) {
            switch (determinePciDeviceType(deviceKey)) {
                case PLX_PEX_DEVICE:
                case PLX_PCI_DEVICE:
                    dev = createPlxDevice(deviceKey, accessMode, proxy);
                    break;

                case NON_PLX_PEX_DEVICE:
                case NON_PLX_PCI_DEVICE:
                    dev = createNonPlxDevice(deviceKey, accessMode, proxy);
                    break;

                default:
                    throw new Exception("unsupported device type.");
            }
        } else { /* default will be offline */

            // For OFFLINE and any other non-remote mode, only PLX types are built. A NON_PLX
            // result leaves dev null, and that null is returned to loadDeviceObject.
            switch (determinePciDeviceType(deviceKey)) {
                case PLX_PEX_DEVICE:
                case PLX_PCI_DEVICE:
                    dev = createPlxDevice(deviceKey, accessMode, proxy);
                    break;
            }
        }
        return dev;
    }

    /**
     * Builds a device for non-PLX hardware from the catalogue entry of a generic PCI Type0 or
     * Type1 type. It reads only the first db file and no raw image. The key must carry a PLX key,
     * because the header type is read from it. The finished device is put into the supplied proxy,
     * which is returned; nothing is registered in the offline or remote maps.
     */
    protected PdeDeviceProxy createNonPlxDevice(PdeDeviceKey deviceKey, PdeDevice.PdeDeviceAccessMode accessMode,
            PdeDeviceProxy proxy) throws Exception {
        // devices that have only a db file and no raw file
        PdeDevice.PdeDeviceTypes type = PdeDevice.PdeDeviceTypes.PexInvalid;
        PdeDevice.PdeDeviceFamily family = PdeDevice.PdeDeviceFamily.GenericDeviceFamily;

        // Header type 0 selects the Type0 type and family. Every other header type is treated as
        // Type1.
        if (deviceKey.getPlxKey().headerType == PdeRemDefines.PCI_HEADER_TYPE.HEADER_TYPE0) {
            type = PdeDevice.PdeDeviceTypes.PexPciType0;
            family = PdeDevice.PdeDeviceFamily.PciType0DeviceFamily;
        } else {
            type = PdeDevice.PdeDeviceTypes.PexPciType1;
            family = PdeDevice.PdeDeviceFamily.PciType1DeviceFamily;
        }

        // The catalogue is looked up by the generic type's device id, not the chip's own id, so
        // every non-PLX chip with the same header type shares one db entry.
        if (!deviceInfoMap.containsKey(Integer.toHexString(type.getDeviceId()))) {
            String msg = String.format("Device %1$s is not supported by PexDeviceEditor.", deviceKey.getFullName());
            throw new DeviceNotSupportedException(msg);
        }

        PdeDeviceInfo devInfo = deviceInfoMap.get(Integer.toHexString(type.getDeviceId()));
        // The id is taken before the file checks, so the counter has already advanced if a later
        // step throws.
        int deviceId = getNextAvailDeviceIdForKey(accessMode);

        ObjectInputStream ois = null;
        // Concatenating with a null entry would give "../db/null", so the check below tests the
        // raw array entry, not this string.
        String ddbFileName = "../db/" + devInfo.getDbDeviceFile()[0];

        if (devInfo.getDbDeviceFile()[0] == null) {
            throw new DeviceNotSupportedException(
                    String.format("DDB file for DeviceKey \"%1$s\" not found.", deviceKey.getFullName()));
        }

        try {
            ois = new ObjectInputStream(new FileInputStream(ddbFileName));
        } catch (Exception e) {
            logger.info("The device db file could not be opened." + Constants.NEWLINE + "File Name:   " + ddbFileName
                    + Constants.NEWLINE + "Device Key:  " + deviceKey.getFullName());
            logger.info(e.getMessage());
            throw e;
        }

        // The stream must hold a serialized PdeDevice. Anything else fails the cast with
        // ClassCastException.
        PdeDevice device = (PdeDevice) ois.readObject();
        device.setDeviceId(deviceId);
        device.setDdbFile(ddbFileName);
        device.setKey(deviceKey);
        device.getKey().setPdeDevType(type);
        device.getKey().setDeviceFamily(family);

        ois.close();
        // The device's key now carries the generic type and family, which determinePciDeviceType
        // will map to NON_PLX_PCI_DEVICE on later calls.
        proxy.setDevice(device);

        return proxy;
    }

    /**
     * Builds a PLX device in the supplied proxy. It picks the db and raw files matching the key's
     * revision and direction, and reads the device, plus the Mira extension db or an Atlas default
     * SBR where the family needs one. It then attaches ports, with offline devices also registered
     * in the offline maps. Finally it stamps the id, file and key on the device, loads the raw
     * image into it, and applies PdeDeviceOverwrites. Returns null for hidden catalogue entries.
     */
    protected PdeDeviceProxy createPlxDevice(PdeDeviceKey deviceKey, PdeDevice.PdeDeviceAccessMode accessMode,
            PdeDeviceProxy proxy) throws Exception {
        // The catalogue key comes from the key's PdeDevType device id, as lowercase hex.
        String key = Integer.toHexString(deviceKey.getPdeDevType().getDeviceId());
        if (!deviceInfoMap.containsKey(key)) {
            String msg = String.format("Device %1$s is not supported by PexDeviceEditor.", deviceKey.getFullName());
            throw new DeviceNotSupportedException(msg);
        }
        PdeDeviceInfo devInfo = deviceInfoMap.get(key);

        // Hidden entries return before an id is taken, so they don't advance the counter.
        if (devInfo.isHidden()) {
            return null;
        }
        int deviceId = getNextAvailDeviceIdForKey(accessMode);

        ObjectInputStream ois = null;
        ObjectInputStream oisRaw = null;
        PdeDevice miraSpecialDevice = null;

        String ddbFileName = null;
        String rawddbFileName = null;

        // These track the last entry seen and are used as the fallback. With an empty revisions
        // array they stay empty strings, which pass the null check below and then fail when the
        // file is opened.
        String lastRevDbFile = "";
        String lastRevRawDbFile = "";
        boolean revisionFound = false;

        // find DdbFile and RawddbFile from properties of this device.
        // If no file matches the revision and direction, the last rev file
        // is used.
        for (int index = 0; index < devInfo.getRevisions().length; index++) {
            lastRevDbFile = "../db/" + devInfo.getDbDeviceFile()[index];
            lastRevRawDbFile = "../db/" + devInfo.getRawDbDeviceFile()[index];
            // A match needs both the same chip revision and the direction of the entry's mode
            // block. For example, with 3 revisions per mode, index 4 belongs to direction[1].
            if (devInfo.getRevisions()[index] == deviceKey.getChipRevisionId()
                    && devInfo.getDeviceDirection()[index / devInfo.getRevisionsPerMode()] == deviceKey
                            .getDirection()) {
                revisionFound = true;
                ddbFileName = "../db/" + devInfo.getDbDeviceFile()[index];
                rawddbFileName = "../db/" + devInfo.getRawDbDeviceFile()[index];
                break;
            }
        }

        // Without an exact match, the last array entry is used, which is the last revision of the
        // last direction.
        if (!revisionFound) {
            ddbFileName = lastRevDbFile;
            rawddbFileName = lastRevRawDbFile;
        }

        if (ddbFileName == null || rawddbFileName == null) {
            throw new DeviceNotSupportedException(
                    String.format("DDB file for DeviceKey \"%1$s\" not found.", deviceKey.getFullName()));
        }

        try {
            logger.info("The device db file is " + ddbFileName);
            ois = new ObjectInputStream(new FileInputStream(ddbFileName));

            // The device read here becomes the proxy's device in both branches below. Its id, file
            // and key are only set after the try block.
            PdeDevice device = (PdeDevice) ois.readObject();
            // Mira devices other than 0x8603 and 0x8605 also load the extended db.
            if ((proxy.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.MiraDeviceFamily)
                    && (proxy.getKey().getPciDeviceId() != 34307) && (proxy.getKey().getPciDeviceId() != 34309)) {
                String filename = "../db/pex_device_miraext.db";
                try {
                    ois = new ObjectInputStream(new FileInputStream(filename));
                } catch (Exception e) {
                    logger.info("The device db file could not be opened." + Constants.NEWLINE + "File Name:   "
                            + ddbFileName + Constants.NEWLINE + "Device Key:  " + deviceKey.getFullName());
                    logger.info(e.getMessage());
                    throw e;
                }
                miraSpecialDevice = (PdeDevice) ois.readObject();
                PdeDeviceOverwrites specialoverwrites = new PdeDeviceOverwrites(proxy.getKey().getPciDeviceId(),
                        proxy.getKey().getPciRevision(), proxy.getKey().getDeviceFamily(), true);
                specialoverwrites.OverwriteData(miraSpecialDevice);

            }

            // For the three Atlas families, a default serial boot ROM is read from a per-family
            // file. Its hardware checksum is recalculated, and it is set on the proxy, replacing
            // any SBR already there. Other families keep whatever SBR the proxy had.
            if (proxy.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.AtlasDeviceFamily) {
                File file = new File("../db/AtlasSBR.db");

                ObjectInputStream oisSbr = new ObjectInputStream(new FileInputStream(file));
                SerialBootRom defaultSbr = (SerialBootRom) oisSbr.readObject();
                oisSbr.close();
                defaultSbr.calculateHwChecksum();
                proxy.setSbr(defaultSbr);
                logger.info("Default SBR is AtlasSBR.db");
            } else if (proxy.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Atlas2DeviceFamily) {
                File file = new File("../db/Atlas2SBR.db");

                ObjectInputStream oisSbr = new ObjectInputStream(new FileInputStream(file));
                SerialBootRom defaultSbr = (SerialBootRom) oisSbr.readObject();
                oisSbr.close();
                defaultSbr.calculateHwChecksum();
                proxy.setSbr(defaultSbr);
                logger.info("Default SBR is Atlas2SBR.db");
            } else if (proxy.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Atlas2LLCDeviceFamily) {
                File file = new File("../db/Atlas2llcSBR.db");

                ObjectInputStream oisSbr = new ObjectInputStream(new FileInputStream(file));
                SerialBootRom defaultSbr = (SerialBootRom) oisSbr.readObject();
                oisSbr.close();
                defaultSbr.calculateHwChecksum();
                proxy.setSbr(defaultSbr);
                logger.info("Default SBR is Atlas2llcSBR.db");
            }

            // Offline: the freshly read device first acts as a template. If the key's user name
            // differs from its db file name, the key points at a saved image, so loadOfflineDevice
            // reads that image over a copy of the template. The proxy is then registered in all
            // three offline maps under the new id.
            if (accessMode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
                proxy.setDevice(device);
                // Keys whose user name equals the db file name are the ones
                // getDefaultDeviceKeyList reports as defaults. They keep the plain db contents.
                if (!deviceKey.getUserName().equals(deviceKey.getDdbFileName())) {
                    device = loadOfflineDevice(deviceKey, proxy, -1);
                    proxy.setDevice(device);
                }
                proxy.setSpecialDevice(miraSpecialDevice);
                PdeAssertion.Assert(deviceKey.getDeviceLocation() != null, "key.DeviceLoacation != null");
                offlineDeviceList.put(deviceId, proxy); // add to the map.
                /* add to the map to validate key presence. */
                offlineDeviceIdMap.put(deviceKey.getFullUserName(), deviceId);
                offlineDeviceKeyMap.put(deviceKey.getFullUserName(), deviceKey);


                /*
                 * Since PLX_PORT_INFO structure is not present for offline
                 * devices, the ports of the device are obtained from the
                 * remote lib implementation using the device id.
                 */
                int[] ports = new int[0];

                PdeRemLib remoteLib = PdeMgrFactory.getInstance().getServerMonitor().getRemLibImpl(accessMode);

                // The remote library chosen for OFFLINE mode supplies the port numbers by PCI
                // device id. Zero entries are skipped, so port 0 is never added from this list.
                ports = remoteLib.getPorts(deviceKey.getPciDeviceId());
                for (int i = 0; i < ports.length; i++) {
                    if (ports[i] != 0) {
                        proxy.getDevice().addDevPort(proxy.getKey().getDeviceFamily(), ports[i],
                                proxy.getPortName(ports[i]));
                    }
                }

            } else {
                // If Remote Device Mode //
                proxy.setDevice(device);
                // Remote: ports come from the proxy's own port list, with zero entries skipped as
                // in the offline branch.
                proxy.setSpecialDevice(miraSpecialDevice);
                /*
                 * For remote devices the port information is taken from the
                 * proxy's port list and port info map.
                 */

                ArrayList<Integer> ports = proxy.getPortList();
                for (int i = 0; i < ports.size(); i++) {
                    if (ports.get(i) != 0) {
                        proxy.getDevice().addDevPort(proxy.getKey().getDeviceFamily(), ports.get(i),
                                proxy.getPortName(ports.get(i)));
                    }
                }


                // The port info map is reconciled only when its size differs from the device's
                // port count. Only port numbers missing from the device's port map are added, so
                // existing ports are not duplicated.
                if ((proxy.getPortInfoMap() != null) && (device.getPorts() != null)
                        && (proxy.getPortInfoMap().size() != proxy.getDevice().getPorts().size())) {
                    // Add ports from the port info map that are missing in
                    // the device's port map.
                    for (int port : proxy.getPortInfoMap().keySet()) {
                        PdePortInfo p = proxy.getPortInfoMap().get(port);
                        if (!proxy.getDevice().getDevPortMap().containsKey(p.getPortNumber())) {
                            proxy.getDevice().addDevPort(proxy.getKey().getDeviceFamily(), p.getPortNumber(),
                                    proxy.getPortName(p.getPortNumber()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the block above is logged with the chosen db path and rethrown. The
            // finally block closes ois.
            logger.info("The device db file could not be opened." + Constants.NEWLINE + "File Name:   " + ddbFileName
                    + Constants.NEWLINE + "Device Key:  " + deviceKey.getFullName());
            logger.info(e.getMessage());
            throw e;
        } finally {
            if (ois != null) {
                ois.close();
            }
        }

        // These run after either branch and override whatever the offline image loader set. The id
        // is the one taken at the start of this method.
        proxy.getDevice().setDeviceId(deviceId);
        proxy.getDevice().setDdbFile(ddbFileName);
        proxy.getDevice().setKey(deviceKey);

        proxy.getDevice().getKey().setPdeDevType(deviceKey.getPdeDevType());
        proxy.getDevice().getKey().setDeviceFamily(deviceKey.getDeviceFamily());

        // Only the file name part of the path is kept, for example "../db/x.db" becomes "x.db". It
        // is copied to both the device's key and the proxy's key.
        File dbFile = new File(proxy.getDevice().getDdbFile());
        proxy.getDevice().getKey().setDdbFileName(dbFile.getName());
        proxy.getKey().setDdbFileName(proxy.getDevice().getKey().getDdbFileName());

        try {
            // The raw image is loaded into the device after its key and file are set. A failure is
            // logged and rethrown, with the stream closed in finally.
            oisRaw = new ObjectInputStream(new FileInputStream(rawddbFileName));
            PdeRawDevice rawDevice = (PdeRawDevice) oisRaw.readObject();
            rawDevice.loadDevice(proxy.getDevice());
        } catch (Exception e) {
            logger.info(e.getMessage());
            throw e;
        } finally {
            if (oisRaw != null) {
                oisRaw.close();
            }
        }
        // Overwrites are applied last, so their values win over both the db file and the raw
        // image.
        PdeDeviceOverwrites overwrites = new PdeDeviceOverwrites(deviceKey.getPciDeviceId(),
                deviceKey.getPciRevision(), deviceKey.getDeviceFamily());
        overwrites.OverwriteData(proxy.getDevice());
        return proxy;
    }

    /**
     * determinePciDeviceType method, provides the PCI_DEVICE_TYPE for the
     * supplied Device Enumeration value
     * 
     * @param deviceKey
     * @return PCI_DEVICE_TYPE
     * @throws PdeUnknownDeviceException
     */
    protected PdeRemDefines.PCI_DEVICE_TYPE determinePciDeviceType(PdeDeviceKey deviceKey)
            throws PdeUnknownDeviceException {
        // Only three outcomes exist: Type0 and Type1 give NON_PLX_PCI_DEVICE; PexGeneric and
        // PexInvalid throw; every other type gives PLX_PEX_DEVICE. The initial DEVICE_TYPE_INVALID
        // value is never returned.
        PdeRemDefines.PCI_DEVICE_TYPE pciType = PdeRemDefines.PCI_DEVICE_TYPE.DEVICE_TYPE_INVALID;
        switch (deviceKey.getPdeDevType()) {
            case PexPciType0:
            case PexPciType1:
                pciType = PdeRemDefines.PCI_DEVICE_TYPE.NON_PLX_PCI_DEVICE;
                break;
            case PexGeneric:
            case PexInvalid:
                throw new PdeUnknownDeviceException("unknown device type.");
            default:
                pciType = PdeRemDefines.PCI_DEVICE_TYPE.PLX_PEX_DEVICE;
                break;
        }

        return pciType;
    }

    /**
     * Discovers devices at address and stages them, without changing the active remote maps. It
     * points the server monitor at the address, gets a remote library, and runs the I2C, MDIO and
     * SDB scans for whichever props are non-null. It then turns each non-subordinate handle into a
     * key and a PdeRemDevice. Returns the keys found, or null when none are found or the library
     * is unavailable.
     */
    public PdeDeviceKey[] findRemoteDevices(InetAddress address, PDECAM_I2C_MODE_PROPS i2cProps,
            PDECAM_MDIO_MODE_PROPS mdioProps, PDECAM_SDB_MODE_PROPS sdbProps) throws Exception {
        Constants.LOGGER.info("Finding remote devices... ");

        // A null address returns before the staging maps are cleared, so earlier search results
        // stay staged.
        if (address == null) {
            return null;
        }

        // Staging is cleared before the library is reached. A search that fails or finds nothing
        // therefore leaves it empty, and a refresh after that would empty the active remote maps.
        remoteDevicesFoundList.clear();
        remoteDevicesFoundIdMap.clear();

        updateStatusMessage("Processing", "Finding remote devices...", 0);

        ArrayList<PdeDeviceKey> keyList = new ArrayList<PdeDeviceKey>();
        PdeDeviceKey[] devicesFound = null;
        // Get the server monitor to obtain a remoteLib instance //
        ServerMonitor serverMonitor = PdeMgrFactory.getInstance().getServerMonitor();

        serverMonitor.setRemoteLibAddress(address);

        try {
            Constants.LOGGER.info("Getting remotelib at " + address.getHostAddress());

            // If no library is available, every step below is skipped and null is returned.
            PdeRemLib remoteLib = serverMonitor.getRemoteLibAt(address);
            if (remoteLib != null) {
                int numberOfDevicesFound = remoteLib.getNumberOfDevices();
                Constants.LOGGER.info("No of devices found (in-band) = " + remoteLib.getNumberOfDevices());

                if (i2cProps != null) {
                    Constants.LOGGER.info("Search for I2C devices... ");

                    // A version mismatch exception is logged and rethrown, which ends the whole
                    // search through the outer catch. Unsupported I2C and any other error are only
                    // logged, and the scan below still runs.
                    try {
                        PDE_I2C_VERSION version = remoteLib.getI2cVersion((short) 0);
                        Constants.LOGGER.finer("Version = " + version);
                        validateI2cVersion(version);
                    } catch (PdeI2CVersionMismatchException ve) {
                        PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ve);
                        throw ve;
                    } catch (PdeUnsupportedException e) {
                        Constants.LOGGER.log(Level.SEVERE, "No I2C Devices", e);
                    } catch (Exception e) {
                        Constants.LOGGER.log(Level.SEVERE, "Error invoking getI2cVersion", e);
                    }

                    // Scan failures, including Errors, are caught as Throwable and logged, so a
                    // broken scan doesn't stop the later scans or the device listing.
                    try {
                        remoteLib.scanI2cSlaveDevice(i2cProps);
                    } catch (Throwable t) {
                        Constants.LOGGER.log(Level.SEVERE, "Error while searching for I2C devices", t);
                    }
                    Constants.LOGGER.finer("scanning I2C devices done...");
                }
                // The count is reread after each scan. Only the value after the SDB step decides
                // how many handles are walked.
                numberOfDevicesFound = remoteLib.getNumberOfDevices();
                Constants.LOGGER.info("No of devices found (after I2C scan) = " + remoteLib.getNumberOfDevices());
                if (mdioProps != null) {
                    // Searching for MDIO slave devices
                    Constants.LOGGER.info("Search for MDIO devices... ");
                     
                     try{
                         remoteLib.scanMdioSlaveDevice(mdioProps);
                     }catch(Throwable t){
                         Constants.LOGGER.log(Level.SEVERE, "Error while searching for MDIO devices", t);
                     }
                     Constants.LOGGER.finer("scanning MDIO devices done...");
                    }
                    
                    numberOfDevicesFound = remoteLib.getNumberOfDevices();
                    Constants.LOGGER.info("No of devices found (after MDIO scan) = "+remoteLib.getNumberOfDevices());
                
                if (sdbProps != null) {
                    Constants.LOGGER.info("Search for SDB devices... ");
                    try {
                        remoteLib.scanSdbSlaveDevice(sdbProps);
                    } catch (Throwable t) {
                        Constants.LOGGER.log(Level.SEVERE, "Error while searching for SDB devices", t);
                    }
                    Constants.LOGGER.finer("scanning SDB devices done...");
                }
                numberOfDevicesFound = remoteLib.getNumberOfDevices();
                Constants.LOGGER.info("No of devices found (after SDB scan) = " + remoteLib.getNumberOfDevices());

                // The query id counter is reset only when devices exist, so a search that finds
                // nothing leaves it unchanged.
                if (numberOfDevicesFound > 0) {
                    resetNewQueryIdForRemoteDevice();
                    // Integer division: 3 devices give 33 percent each, and more than 100 devices
                    // give 0, so the progress value then stays at 0.
                    int percentPerAddr = 100 / numberOfDevicesFound;
                    updateStatusMessage("Processing", "Devices found at : " + remoteLib.getChannelName(), 0);

                    Constants.LOGGER.finer("\n\n\n\n********** inside PdeDeviceManager.findRemoteDevices  **********");

                    // Create a new key with all the device's information //
                    for (int devHandle = 0; devHandle < numberOfDevicesFound; devHandle++) {
                        try {
                            PLX_DEVICE_KEY plxKey = new PLX_DEVICE_KEY();
                            plxKey = remoteLib.getDeviceInfo(devHandle);
                            StringBuilder sb = new StringBuilder("\t ## ACME KEY :: ");
                            sb.append(plxKey.deviceHandle);
                            sb.append(", ");
                            sb.append(Integer.toHexString(plxKey.DeviceId));
                            sb.append(", ");
                            sb.append(Integer.toHexString(plxKey.DeviceNumber));
                            sb.append(", ");
                            sb.append(Integer.toHexString(plxKey.getVendorId()));
                            sb.append(", ");
                            sb.append(Integer.toHexString(plxKey.plxFamily));
                            sb.append(", ");
                            sb.append(Integer.toHexString(plxKey.Revision));
                            sb.append(", ");
                            sb.append(Integer.toHexString(plxKey.address));
                            sb.append(", ");
                            sb.append(Integer.toHexString(plxKey.bus));
                            sb.append(", ");
                            sb.append(Integer.toHexString(plxKey.function));
                            sb.append(", " + Integer.toHexString(plxKey.slot));
                            Constants.LOGGER.finer(sb.toString());

                            // Subordinate handles are skipped here. getRemoteDeviceKey attaches
                            // their keys to the parent key instead.
                            if (plxKey.isSubordinate == false) {
                                // The direction is set once inside getRemoteDeviceKey and set
                                // again here, from the same handle and library.
                                PdeDeviceKey pdeDevKey = getRemoteDeviceKey(plxKey.deviceHandle, remoteLib, plxKey);
                                pdeDevKey = remoteDeviceSetDetermineDirection(pdeDevKey.getDeviceHandle(), remoteLib,
                                        pdeDevKey);
                                PdeRemDefines.PCI_DEVICE_TYPE pciType = this.determinePciDeviceType(pdeDevKey);

                                // Progress is the handle times the per-device share. For example,
                                // handle 2 with a 33 percent share reports 66.
                                updateStatusMessage("Loading Device", pdeDevKey.getFullUserName(),
                                        plxKey.deviceHandle * percentPerAddr);
                                PdeMgrFactory.getInstance().setStatusMessage(".");

                                PdeRemDevice remDevice = PdeRemDeviceFactory.Singleton.CreateDevice(
                                        pdeDevKey.getDeviceHandle(), remoteLib, pdeDevKey);

                                // The NT status is checked only for the PLX vendor id. A failure
                                // is logged, and the device is still staged.
                                if (pdeDevKey.getPciVendorId() == PdeCommons.PLX_VENDOR_ID) {
                                    try {
                                        remDevice.checkNTStatus();
                                    } catch (Exception e) {
                                         Constants.LOGGER.log(Level.SEVERE, "Failed to set NT Status",e);
                                       
                                    }
                                }

                                try {
                                    remDevice.setPciType(pciType);
                                } catch (Exception e) {
                                    Constants.LOGGER.severe("Failed to setPciType");
                                    Constants.LOGGER.log(Level.SEVERE, "Failed to setPciType",e);
                                }

                                // Staged under its handle. getRemoteDevice and the other lookups
                                // cannot see it until refreshRemoteDevicesFromDevicesFound runs.
                                remoteDevicesFoundList.add(remDevice);
                                remoteDevicesFoundIdMap.put(pdeDevKey.getFullUserName(), pdeDevKey.getDeviceHandle());
                                keyList.add(pdeDevKey);
                            }

                        } catch (Exception e) {
                            PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
                        }
                    }
                }
            }

            // With no keys collected, devicesFound stays null, so callers get null rather than an
            // empty array.
            if (keyList.size() > 0) {
                devicesFound = new PdeDeviceKey[keyList.size()];

                for (int i = 0; i < keyList.size(); i++) {
                    devicesFound[i] = keyList.get(i);
                }
            }
        }
        catch (Exception e) {
            // Any escaping exception is logged and rethrown, so the final "Done" status is only
            // posted on success.
            Constants.LOGGER.log(Level.SEVERE, "Find Devices Error" ,e);
            throw e;
        }
        updateStatusMessage("Processing", "Done", 0);
        return devicesFound;
    };

    /**
     * Offline lookups never return null, because unknown keys get a new empty PdeOfflineDevice.
     * Remote lookups return null for names missing from the active map. Every other mode throws.
     */
    public PdeDeviceProxy getDevice(PdeDeviceKey deviceKey, PdeDevice.PdeDeviceAccessMode mode)
            throws DeviceProxyException {
        PdeDeviceProxy Device_Proxy = null;
        switch (mode) {
            case OFFLINE:
                Device_Proxy = getOfflineDevice(deviceKey);
                break;
            case REMOTE:
                Device_Proxy = getRemoteDevice(deviceKey.getFullUserName());
                break;
            default:
                throw new DeviceProxyException("Unknown device mode.");
        }
        return Device_Proxy;
    }

    /**
     * Searches the active remote devices for a supported DMA type with the same bus and slot as
     * deviceKey and the DMA function number. The first match in map iteration order wins; null
     * means none.
     */
    public PdeDeviceProxy getDmaDevice(PdeDeviceKey deviceKey) {
        PdeDeviceProxy deviceProxy = null;

        for (Iterator<PdeRemDevice> it = remoteDeviceList.values().iterator(); it.hasNext();) {
            PdeRemDevice dev = it.next();
            PdeDeviceKey key = dev.getKey();
            if (PdeDeviceUtil.IsSupportedDmaDevice(key.getPdeDevType())) {
                if (key.getPciBus() == deviceKey.getPciBus() && key.getPciSlot() == deviceKey.getPciSlot()
                        && key.getPciFunction() == PdeCommons.PLX_FUNCTIONS.DMA.ordinal()) {
                    deviceProxy = dev;
                    break;
                }

            }
        }
        return deviceProxy;
    }

    /**
     * Ids are handed out per access mode. OFFLINE, REMOTE and REMOTE_QUERY post-increment their
     * own counters. The I2C, MDIO and SDB query modes return the current active remote count
     * without advancing anything, so with 3 active devices each call returns 3.
     */
    protected int getNextAvailDeviceIdForKey(PdeDevice.PdeDeviceAccessMode accessMode) throws Exception {
        int id = -1;

        switch (accessMode) {
            case OFFLINE:
                id = offlineMaxDeviceId++;
                break;

            case REMOTE:
                id = remoteMaxDeviceId++;
                break;

            case REMOTE_I2C_QUERY:
            case REMOTE_MDIO_QUERY:
            case REMOTE_SDB_QUERY:
                id = remoteDeviceList.size();
                break;

            case REMOTE_QUERY:
                id = queryMaxDeviceId++;
                break;

            default:
                throw new Exception("unknown device access mode.");
        }

        return id;
    };

    /**
     * Called at the start of each discovery that finds devices, so REMOTE_QUERY ids restart at 0
     * for every search.
     */
    protected void resetNewQueryIdForRemoteDevice() {
        this.queryMaxDeviceId = 0;
    }

    @Override
    public Object getObjectByKey(String key) {
        PdeDeviceInfo devInfo = null;
        if (deviceInfoMap.containsKey(key)) {
            devInfo = deviceInfoMap.get(key);
        }
        return devInfo;
    };

    /**
     * A known name returns the registered proxy. An unknown name gets a new proxy that is not
     * stored and holds no device yet, which loadDeviceObject treats as "still to be built".
     */
    public PdeDeviceProxy getOfflineDevice(PdeDeviceKey key) {
        int DeviceId;
        PdeDeviceProxy deviceProxy = null;

        if (offlineDeviceIdMap.containsKey(key.getFullUserName())) {
            DeviceId = offlineDeviceIdMap.get(key.getFullUserName());
            deviceProxy = offlineDeviceList.get(DeviceId);
        } else {
            deviceProxy = new PdeOfflineDevice(key);
        }

        return deviceProxy;
    };

    /**
     * Only devices moved in by a refresh can be found. Staged devices and unknown names give null.
     */
    public PdeDeviceProxy getRemoteDevice(String fullusername) {
        PdeRemDevice deviceProxy = null;
        int deviceId = -1;

        if (remoteDeviceIdMap.containsKey(fullusername)) {
            deviceId = remoteDeviceIdMap.get(fullusername);
            deviceProxy = remoteDeviceList.get(deviceId);
        }

        return deviceProxy;
    };

    /**
     * Builds a PdeDeviceKey from the library's PLX key. It updates the revision, records the host
     * address as the location, and works out type, family, NT port type and direction. Each
     * subordinate handle reported by the library becomes a child key that inherits location, type,
     * direction and family from this key.
     */
    protected PdeDeviceKey getRemoteDeviceKey(int deviceHandle, PdeRemLib remServer, PLX_DEVICE_KEY plxKey)
            throws PdeAPIErrorReturnedException, PdeUnknownDeviceException, UnknownHostException, RemoteException {

        plxKey = PLX_DEVICE_KEY.updateRevision(plxKey); // Update revision
                                                        // number

        PdeDeviceKey pdeDevKey = new PdeDeviceKey(plxKey.DeviceId, plxKey.Revision);
        pdeDevKey.setPlxKey(plxKey);
        pdeDevKey.setDeviceLocation(remServer.getHostIpAddress().toString());

        pdeDevKey.setPdeDevType(PdeDeviceUtil.determinePlxDeviceType(pdeDevKey));
        pdeDevKey.setDeviceFamily(PdeDeviceUtil.determineDeviceFamily(pdeDevKey));
        pdeDevKey.setNTPortType(PdeDevice.PdeNtPortType.getPortType(plxKey.ntPortType.value()));

        pdeDevKey = remoteDeviceSetDetermineDirection(deviceHandle, remServer, pdeDevKey);

        PLX_DEVICE_KEY[] plxKeys = null;

        // The library must return a non-null array. An empty array attaches no subordinate keys.
        plxKeys = remServer.getSubordianteDeviceKeys(deviceHandle);

        PdeDeviceKey[] deviceKeys = new PdeDeviceKey[plxKeys.length];
        for (int index = 0; index < plxKeys.length; index++) {
            deviceKeys[index] = new PdeDeviceKey();
            deviceKeys[index].setPlxKey(plxKeys[index]);
            deviceKeys[index].setDeviceLocation(pdeDevKey.getDeviceLocation());
            deviceKeys[index].setPdeDevType(pdeDevKey.getPdeDevType());
            deviceKeys[index].setDirection(pdeDevKey.getDirection());
            deviceKeys[index].setDeviceFamily(pdeDevKey.getDeviceFamily());
            // Subordinates look up their NT port type by ordinal position in values(), while the
            // parent uses getPortType. The reported value must therefore be a valid ordinal, or
            // this index is out of bounds.
            deviceKeys[index].setNTPortType(PdeDevice.PdeNtPortType.values()[plxKeys[index].ntPortType.value()]);
        }

        pdeDevKey.AddSubordinateKeys(deviceKeys);

        return pdeDevKey;
    };

    /**
     * Builds validDevicesList from the Constants list. It renames six device numbers (for example
     * "8797" becomes "9797"), then collects extra numbers in a sorted, de-duplicated TreeSet: the
     * 8111, 8112 and 8114 entries always, the 85xx group when "85XX" is listed, and extra
     * per-family numbers for other entries. The set is appended at the end, and "85XX" is removed.
     */
    public void determineValidDevices() {
        TreeSet<String> deviceExceptions = new TreeSet<String>();
        deviceExceptions.add("8111");
        deviceExceptions.add("8112");
        deviceExceptions.add("8114");

        // This is a new list built from the Constants list, so the renames and additions below
        // only change the manager's own list.
        this.validDevicesList = new ArrayList<String>(Constants.getValidDevicesList());
        // remove(Object) drops the first matching entry only, and the replacement is appended at
        // the end, so list order is not kept.
        if (this.validDevicesList.remove("8797")) {
            this.validDevicesList.add("9797");
        }
        if (this.validDevicesList.remove("8781")) {
            this.validDevicesList.add("9781");
        }
        if (this.validDevicesList.remove("8765")) {
            this.validDevicesList.add("9765");
        }
        if (this.validDevicesList.remove("8751")) {
            this.validDevicesList.add("9749");
        }
        if (this.validDevicesList.remove("8735")) {
            this.validDevicesList.add("9733");
        }
        if (this.validDevicesList.remove("8719")) {
            this.validDevicesList.add("9716");
        }
        PdeDevice.PdeDeviceFamily family;
        for (int i = 0; i < this.validDevicesList.size(); i++) {
            PdeDevice.PdeDeviceTypes deviceType = null;
            try {
                if (this.validDevicesList.get(i).equalsIgnoreCase("85XX")) {
                    deviceExceptions.add("8508");
                    deviceExceptions.add("8516");
                    deviceExceptions.add("8517");
                    deviceExceptions.add("8518");
                    deviceExceptions.add("8512");
                    deviceExceptions.add("8524");
                    deviceExceptions.add("8532");
                    deviceExceptions.add("8525");
                    deviceExceptions.add("8533");
                    deviceExceptions.add("8547");
                    deviceExceptions.add("8509");
                    deviceExceptions.add("8505");
                    continue;
                } else {
                    // A name with no matching "Pex" enum constant throws IllegalArgumentException,
                    // which is logged at INFO, and deviceType stays null. If the family worked out
                    // below is then null, the switch throws a NullPointerException, which reaches
                    // the constructor's exit-status-3 handler.
                    deviceType = Enum.valueOf(PdeDevice.PdeDeviceTypes.class, "Pex" + this.validDevicesList.get(i));
                }
            } catch (IllegalArgumentException iae) {
                logger.log(Level.INFO, "", iae);
            }
            family = PdeDeviceUtil.determineDeviceFamily(deviceType);
            // Families not listed here add no extra device numbers.
            switch (family) {
                case DracoDeviceFamily:
                    String[] dracoExceptions = { "87D0", "87A0", "87B0" };
                    deviceExceptions.addAll(Arrays.asList(dracoExceptions));
                    break;
                case Draco2DeviceFamily: {
                    String[] draco2Exceptions = { "87D0", "87A0", "87B0", "87A1", "87B1" };
                    deviceExceptions.addAll(Arrays.asList(draco2Exceptions));
                    break;
                }
                case CapellaDeviceFamily: {
                    String[] capellaExceptions = { "87A0", "87A1", "87B0", "87B1" };
                    deviceExceptions.addAll(Arrays.asList(capellaExceptions));
                    break;
                }
                case Capella2DeviceFamily: {
                    String[] capella2Exceptions = { "1006", "1007", "1008", "1009", "100A", "87A0", "87A1", "87B0",
                            "87B1" };
                    deviceExceptions.addAll(Arrays.asList(capella2Exceptions));
                    break;
                }
                case AtlasDeviceFamily:
                case Atlas2DeviceFamily:
                case Atlas2LLCDeviceFamily: {
                    String[] atlasExceptions = { "A024", "A032", "A048", "A064", "A080", "A096" };
                    deviceExceptions.addAll(Arrays.asList(atlasExceptions));
                    break;
                }
            }
        }
        // TreeSet order makes the appended numbers sorted, and each appears once even if several
        // families add it.
        Collections.addAll(this.validDevicesList, deviceExceptions.toArray(new String[0]));
        if (this.validDevicesList.contains("85XX")) {
            this.validDevicesList.remove("85XX");
        }
    }

    /**
     * Returns the manager's own list, not a copy, so callers that change it change the manager's
     * state.
     */
    public ArrayList<String> getValidDevicesList() {
        return this.validDevicesList;
    }

    @Override
    public void load() {
        PdeMgrFactory.getInstance().setStatusMessage("Loading device info...");

        // Read the deviceInfoMap from the db file.
        ObjectInputStream ois = null;
        File dbFile = new File(dataBaseFileName);
        try {
            ois = new ObjectInputStream(new FileInputStream(dbFile));
            this.deviceInfoMap = (HashMap) ois.readObject();
            ois.close();
        } catch (InvalidClassException ice) {
            logger.log(Level.SEVERE, "Error while reading db file " + dbFile, ice);
        } catch (IOException e) {
            logger.info("The Properties file \"" + dbFile.getAbsolutePath() + "\" could not be opened." + "\n" + e);
        } catch (ClassNotFoundException e) {
            logger.log(Level.SEVERE, "Error while reading db file " + dbFile, e);
        }

        PdeMgrFactory.getInstance().setStatusMessage("[Done.]\n");
    };

    /**
     * Returns the proxy unchanged if it already holds a device; otherwise it builds one through
     * createDevice. For REMOTE, the key must already be in the active map, or the proxy is null
     * and dereferencing it fails. DeviceNotSupportedException is logged and the proxy is returned
     * without a device, while other exceptions propagate. createDevice may return null for hidden
     * or offline non-PLX entries.
     */
    public PdeDeviceProxy loadDeviceObject(PdeDeviceKey key, PdeDevice.PdeDeviceAccessMode mode) throws Exception {
        PdeDeviceProxy proxy = this.getDevice(key, mode);

        if (proxy.getDevice() != null) {
            return proxy; // The device already been loaded.
        }
        try {
            proxy = createDevice(key, mode, proxy);
        } catch (DeviceNotSupportedException dne) {
            logger.log(Level.SEVERE, "Error while loading device object for "+Integer.toHexString(key.getChipDeviceId()), dne);
        }

        if (proxy != null && proxy.getDevice() != null) {
            // Overrides the "../db" path set during creation with the key's own location, which
            // for saved offline images is the user's file.
            proxy.getDevice().setDdbFile(key.getDeviceLocation());
        }

        return proxy;

    };

    /**
     * The EEPROM sync runs only when requested and only outside OFFLINE mode.
     */
    public PdeDeviceProxy loadDeviceObject(PdeDeviceKey key, PdeDevice.PdeDeviceAccessMode mode, boolean syncFlag)
            throws Exception {
        PdeDeviceProxy proxy = this.loadDeviceObject(key, mode);

        if (syncFlag && mode != PdeDevice.PdeDeviceAccessMode.OFFLINE) {
            proxy.syncDeviceFromEeprom();
        }
        return proxy;
    };

    /**
     * Reads a binary image from the key's location into a new PdeDevice built from the proxy's
     * device. It then copies the EEPROM header, register list, CRC and address map from the
     * reader. The proxy must already hold a device. createPlxDevice passes -1 for ntPort.
     */
    public PdeDevice loadOfflineDevice(PdeDeviceKey key, PdeDeviceProxy deviceProxy, int ntPort)
            throws PdeDevAddressException, PdeFrozenDeviceAccessException, Exception {
        PdeDevice dev = new PdeDevice(deviceProxy.getDevice());

        dev.setKey(key);
        IDeviceAccess.IDeviceReader iReader = null;
        iReader = PdeIDeviceAccessFactory.getBinDeviceReader(key.getDeviceLocation(), key, ntPort);

        // For the Mira family, the reader must be a PdeAltairEepromBinImageReader, and it receives
        // the proxy's special device before opening.
        if (key.getDeviceFamily() == PdeDevice.PdeDeviceFamily.MiraDeviceFamily) {
            ((PdeAltairEepromBinImageReader) iReader).setSpecialDevice(deviceProxy.getSpecialDevice());
        }

        IDeviceAccess.PdeDeviceAccessStatus accessStatus = iReader.openDevice(dev);

        // INVALID_LENGTH is accepted like SUCESS. Any other status rejects the file as not
        // matching the device.
        if ((accessStatus != IDeviceAccess.PdeDeviceAccessStatus.SUCESS)
                && (accessStatus != IDeviceAccess.PdeDeviceAccessStatus.INVALID_LENGTH)) {
            throw new Exception(
                    "File format does not match device: " + key.getFullUserName() + System.getProperty("line.separator"));
        }
        // The header, register list, CRC and address map are read from the reader after
        // closeDevice.
        iReader.closeDevice();
        dev.setEepromHeader(iReader.getEepromHeader());
        dev.setEeppromPdeDevRegisterList(iReader.getPdeDevRegisterList());

        // Only these three families take a CRC value from the reader, which must then be a
        // PdeAltairEepromBinImageReader. The value is stored in a new register named "Crc
        // Register" with address and value 0 before setting.
        if (key.getDeviceFamily() == PdeDevice.PdeDeviceFamily.Draco2DeviceFamily
                || key.getDeviceFamily() == PdeDevice.PdeDeviceFamily.CapellaDeviceFamily
                || key.getDeviceFamily() == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily) {

            PdeDevRegister crcRegister = new PdeDevRegister("Crc Register", 0, 0L);
            crcRegister.setValue(((PdeAltairEepromBinImageReader) iReader).getCrcValue());

            dev.setCrcRegister(crcRegister);
        }
        if (dev.isEepromHasVariableAddressing()) {
            dev.setCsrAddrToEepromAddrMap(iReader.getCrsToEepromAddrMap());
        }

        return dev;
    };

    private void readConfigPramaters(String remConfigParams) {
    };

    /**
     * Makes the last search's results active. It invalidates every currently active device,
     * replaces the active list and name map with the staged ones keyed by handle, clears staging,
     * and moves the REMOTE id counter to the query counter. If two staged devices share a handle,
     * the later one replaces the earlier. A second call without a new search empties the active
     * maps.
     */
    public void refreshRemoteDevicesFromDevicesFound() {
        /* Invalidate existing devices */
        for (PdeRemDevice dev : remoteDeviceList.values()) {
            dev.invalidateDevice();
        }

        remoteDeviceList.clear();

        for (Iterator<PdeRemDevice> it = this.remoteDevicesFoundList.iterator(); it.hasNext();) {
            PdeRemDevice dev = it.next();
            remoteDeviceList.put(dev.getKey().getDeviceHandle(), dev);
        }

        this.remoteDevicesFoundList.clear();

        Iterator<String> itr = this.remoteDevicesFoundIdMap.keySet().iterator();
        this.remoteDeviceIdMap.clear();
        while (itr.hasNext()) {
            String key = itr.next();
            int id = this.remoteDevicesFoundIdMap.get(key);
            this.remoteDeviceIdMap.put(key, id);
        }

        this.remoteDevicesFoundIdMap.clear();
        this.remoteMaxDeviceId = queryMaxDeviceId;

    }

    /**
     * Marks every active remote device invalid but keeps it in the maps, so lookups still return
     * the invalidated proxies.
     */
    public void invalidateRemoteDeviceList() {
        for (PdeRemDevice dev : remoteDeviceList.values()) {
            dev.invalidateDevice();
        }
    }

    /**
     * Package-private alias for getRemoteDevice by the key's full user name.
     */
    PdeDeviceProxy remDevice_ValidateProxy(PdeDeviceKey deviceKey) {
        return getRemoteDevice(deviceKey.getFullUserName());
    }

    /**
     * Sets the key's direction from its chip type and returns the same key. The port info is
     * fetched from the library before the switch for every type, but only the 8111, 8112 and 8114
     * cases use it. Types not listed in either group leave the direction unchanged.
     */
    public PdeDeviceKey remoteDeviceSetDetermineDirection(int device_handle, PdeRemLib remLib, PdeDeviceKey key)
            throws PdeAPIErrorReturnedException, PdeUnknownDeviceException, RemoteException {
        PdeDevice.PdeDeviceTypes devEnum = PdeDevice.PdeDeviceTypes.getDeviceType(key.getChipDeviceId());

        PLX_PORT_INFO info = remLib.getPortInfo(device_handle, false);

        switch (devEnum) {
            case Pex8516:
            case Pex8532:
            case Pex8524:
            case Pex8508:
            case Pex8517:
            case Pex8518:
            case Pex8512:
            case Pex8533:
            case Pex8548:
            case Pex8547:
            case Pex8525:
            case Pex8505:
            case Pex8509:
            case Pex8612:
            case Pex8616:
            case Pex8624:
            case Pex8632:
            case Pex8647:
            case Pex8648:
            case Pex8604:
            case Pex8606:
            case Pex8608:
            case Pex8614:
            case Pex8618:
            case Pex8619:
            case Pex8615:
            case Pex8609:
            case Pex8617:
            case Pex8613:
            case Pex8696:
            case Pex8680:
            case Pex8664:
            case Pex8649:
            case Pex8636:
            case Pex8625:
            case Pex8700:
            case Pex8748:
            case Pex8747:
            case Pex8732:
            case Pex8723:
            case Pex8724:
            case Pex8716:
            case Pex8712:
            case Pex8408:
            case Pex8416:
            case Pex8605:
            case Pex8603:
            case Pex3382:
            case Pex3381:
            case Pex2380:
            case Pex3380:
            case Pex8713:
            case Pex8717:
            case Pex8725:
            case Pex8733:
            case Pex8749:
            case Pex87D0:
            case Pex8796:
            case Pex8795:
            case Pex8780:
            case Pex8779:
            case Pex8764:
            case Pex8763:
            case Pex8750:
            case Pex8734:
            case Pex8730:
            case Pex8718:
            case Pex8715:
            case Pex8714:
            case Pex8711:
            case Pex9797:
            case Pex9781:
            case Pex9765:
            case Pex9749:
            case Pex9733:
            case Pex9717:
            case Pex9716:
            case Pex9712:
            case Pex1006:
            case Pex1007:
            case Pex1008:
            case Pex1009:
            case Pex100A:
            case PexC010:
            case PexC012:
            case PexC030:
            case PexC034:
            case PexA024:
            case PexA032:
            case PexA048:
            case PexA064:
            case PexA080:
            case PexA096:
            case Pex87B0:
            case Pex87B1:
            case Pex87A0:
            case Pex87A1:
                // Every listed type uses the Regular direction, whatever its port type.
                key.setDirection(PdeDevice.DeviceDirection.Regular);
                break;

            // 8111/8112/8114 take the direction from the port type.
            case Pex8111:
            case Pex8112:
            case Pex8114:
                // An endpoint or PCIe-to-PCI bridge port means Forward, and a PCI-to-PCIe bridge
                // means Reverse. Any other port type throws.
                if (info.PortType == PdeRemDefines.PORT_TYPE.PLX_ENDPOINT.getPortType()) {
                    key.setDirection(PdeDevice.DeviceDirection.Forward);
                } else if (info.PortType == PdeRemDefines.PORT_TYPE.PLX_PCIE_TO_PCI_BRIDGE.getPortType()) {
                    key.setDirection(PdeDevice.DeviceDirection.Forward);
                } else if (info.PortType == PdeRemDefines.PORT_TYPE.PLX_PCI_TO_PCIE_BRIDGE.getPortType()) {
                    key.setDirection(PdeDevice.DeviceDirection.Reverse);
                } else {
                    throw new PdeUnknownDeviceException("8114 device type invalid.");
                }
                break;

        }

        return key;
    }

    /**
     * Compares the firmware and API library versions with the versions the software requires. For
     * example, firmware 5 against a required 6 sets the firmware message. If both fall short, the
     * two messages are joined by a newline. On any mismatch the combined message is logged as a
     * warning and the method returns normally.
     */
    private void validateI2cVersion(PDE_I2C_VERSION version) throws PdeI2CVersionMismatchException {
        String message = "";
        boolean versionMismatch = false;

        if (version.Firmware < version.FwReqBySw) {
            versionMismatch = true;
            message = "I2C firmware requires an updated version. Please download the latest aardvark firmware.";
        }
        if (version.ApiLibrary < version.ApiReqBySw) {
            if (versionMismatch) {
                message += "\n";
            } else {
                versionMismatch = true;
            }
            message += "I2C API version is incompatible. Please contact Acme to get an updated version.";
        }

        if (versionMismatch) {
            logger.warning(message);
        }
    }

    /**
     * getDeviceRevisionString is used to return a list of strings of device
     * revisions that a device can support, one per revision of a single
     * device mode.
     * 
     * @param devNumber
     * @return the revision strings of the device
     * @throws Exception if the device is not known
     */
    public String[] getDeviceRevisionStrings(int devNumber) throws Exception {
        // The lookup uses the lowercase hex key, while the error message shows the number in
        // uppercase.
        if (!deviceInfoMap.containsKey(Integer.toHexString(devNumber))) {
            throw new Exception("Device Manager: Device DNE. --> " + Integer.toHexString(devNumber).toUpperCase());
        }
        PdeDeviceInfo deviceInfo = deviceInfoMap.get(Integer.toHexString(devNumber));
        int numRevisions = deviceInfo.getRevisionStrings().length;
        int numModes = deviceInfo.getDeviceDirection().length;

        // Revision strings are laid out in one block per mode, so only the first block is
        // returned. For example, 6 strings and 2 modes give the first 3. An empty mode array makes
        // this division fail.
        numRevisions = numRevisions / numModes;
        String[] revisions = new String[numRevisions];
        for (int i = 0; i < numRevisions; i++) {
            revisions[i] = deviceInfo.getRevisionStrings()[i];
        }

        return revisions;
    }

    /**
     * Applies the stored control properties for targetObject's component name by calling its
     * public setters through reflection. It throws if the device number or the component name has
     * no entry.
     */
    public void loadProperties(int devNumber, Component targetObject) throws Exception {
        if (!deviceInfoMap.containsKey(Integer.toHexString(devNumber))) {
            throw new Exception("Device Manager: Device DNE.");
        }

        PdeDeviceInfo deviceInfo = deviceInfoMap.get(Integer.toHexString(devNumber));

        if (deviceInfo.getControlPropertiesMap().containsKey(targetObject.getName())) {
            PdeProperties p = deviceInfo.getControlPropertiesMap().get(targetObject.getName());

            // In name order, so that the explorer's SupportedDeviceOperationsTypes, whose setter
            // refreshes the buttons, comes after the names and icons it is matched with.
            for (String prop : new TreeSet<String>(p.getPropertyMap().keySet())) {
                Method targetSetterMethod = null;
                // A setter is matched by name only: the first public method called "set" plus the
                // property name, whatever its parameters. A mismatched parameter list makes invoke
                // throw IllegalArgumentException.
                for (Method m : targetObject.getClass().getMethods()) { // search
                                                                        // for
                                                                        // setter
                                                                        // method
                    if (m.getName().equals("set" + prop)) {
                        targetSetterMethod = m;
                        break;
                    }
                }
                // Properties with no matching setter are skipped without error. Exceptions thrown
                // by a setter come back wrapped in InvocationTargetException.
                if (targetSetterMethod != null) { // setter method found
                    targetSetterMethod.invoke(targetObject, p.getPropertyMap().get(prop));
                }
            }
        } else {
            throw new Exception("Properties for object not found." + targetObject.getClass());
        }
    }

    /**
     * deviceModes is used to return the list of DeviceDirections available
     * for a device.
     * 
     * @param devNumber
     * @return the device directions
     * @throws Exception if the device is not known
     */
    public PdeDevice.DeviceDirection[] deviceModes(int devNumber) throws Exception {
        if (!deviceInfoMap.containsKey(Integer.toHexString(devNumber))) {
            throw new Exception("Device Manager: Device DNE.");
        }

        PdeDeviceInfo deviceInfo = deviceInfoMap.get(Integer.toHexString(devNumber));

        // Returns the catalogue entry's own array, not a copy.
        return deviceInfo.getDeviceDirection();
    }

    /**
     * Returns new copies of the offline keys whose db file name equals their user name, which are
     * the unchanged catalogue revisions. The order follows the HashMap and is not fixed.
     */
    public ArrayList<PdeDeviceKey> getDefaultDeviceKeyList() {
        ArrayList<PdeDeviceKey> keyList = new ArrayList<PdeDeviceKey>();

        for (PdeDeviceKey key : this.offlineDeviceKeyMap.values()) {
            if (key.getDdbFileName().equals(key.getUserName())) {
                keyList.add(new PdeDeviceKey(key));
            }
        }

        return keyList;
    }

    public PdeDeviceKey[] getDefaultDeviceKeys() {
        ArrayList<PdeDeviceKey> keys = this.getDefaultDeviceKeyList();
        return keys.toArray(new PdeDeviceKey[keys.size()]);
    }

    /**
     * Lists the keys of all active remote devices, including invalidated ones, in map iteration
     * order.
     */
    public PdeDeviceKey[] getRemoteDeviceKeys() {
        PdeDeviceKey[] devList = new PdeDeviceKey[remoteDeviceList.size()];
        int index = 0;
        for (PdeRemDevice dev : remoteDeviceList.values()) {
            devList[index++] = dev.getKey();
        }

        return (devList);
    }

    public PdeRemDefines.PDE_EEPROM_STATUS checkEepromPresent(PdeDeviceKey deviceKey) throws DeviceProxyException,
            RemoteException {
        // A name not in the active remote map reports NOT_PRESENT without asking any device.
        PdeRemDefines.PDE_EEPROM_STATUS eepromPresent = PdeRemDefines.PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_NOT_PRESENT;
        if (remoteDeviceIdMap.containsKey(deviceKey.getFullUserName())) {
            int deviceId = remoteDeviceIdMap.get(deviceKey.getFullUserName());
            PdeDeviceProxy deviceProxy = remoteDeviceList.get(deviceId);
            eepromPresent = deviceProxy.isEepromPresent();
        }

        return eepromPresent;
    }

    public boolean probeEepromPresence(PdeDeviceKey deviceKey) throws DeviceProxyException, RemoteException {
        // A name not in the active remote map gives false without probing.
        boolean eepromPresent = false;
        if (remoteDeviceIdMap.containsKey(deviceKey.getFullUserName())) {
            int deviceId = remoteDeviceIdMap.get(deviceKey.getFullUserName());
            PdeDeviceProxy deviceProxy = remoteDeviceList.get(deviceId);
            eepromPresent = deviceProxy.isProbePresence();
        }

        return eepromPresent;
    }

    /**
     * Returns the lane status properties of the device.
     * 
     * @param devNumber
     * @return the lane status properties
     * @throws PdeUnknownDeviceException if the device is not known
     */
    public PdeLaneStatusProperties getLaneStatusProperties(int devNumber) throws PdeUnknownDeviceException {
        // Unlike the other catalogue lookups, an unknown device here throws
        // PdeUnknownDeviceException rather than a plain Exception.
        if (!deviceInfoMap.containsKey(Integer.toHexString(devNumber))) {
            throw new PdeUnknownDeviceException("Device Manager: Device does not exist.");
        }

        PdeDeviceInfo deviceInfo = deviceInfoMap.get(Integer.toHexString(devNumber));

        return deviceInfo.getLaneStatusProperties();
    }
};
