/*
 * Identifies one PLX device port by wrapping a PLX_DEVICE_KEY and adding host-side details to it.
 * The PCI identity (bus, slot, function, IDs, revision, chip type, API type, handle) lives in the
 * wrapped key, and most accessors here read or write it directly. Device type, location, user
 * name, direction, DDB file, family, NT port type and PCI type are held in this class's own
 * fields. Keys come from the KeyFactory singleton or the constructors, and the copy constructor
 * duplicates the PCI part field by field. Ordering is delegated to the wrapped key, and several
 * methods format the PCI fields into display strings.
 */
package pde.device.lib;

import java.io.File;
import java.io.Serializable;

import pde.remote.lib.PLX_DEVICE_KEY;
import pde.remote.lib.PdeRemDefines;

/**
 * This class is used to uniquely locate a PLX device port. Refer to the
 * following comments on individual members. It is better to create new object
 * from the KeyFactory.
 */
public class PdeDeviceKey implements Serializable, Comparable<PdeDeviceKey> {
    /**
     * Fixed so that serialized keys stay readable while the class shape is unchanged.
     */
    private static final long serialVersionUID = -7641164599217044024L;

    protected PdeDevice.PdeDeviceTypes pdeDevType;

    /**
     * Set only by AddSubordinateKeys, which stores the given array itself, so changes the caller
     * later makes to that array are visible here.
     */
    protected PdeDeviceKey[] subordinateKeys;

    protected String deviceLocation;

    protected String userName;

    protected PdeDevice.DeviceDirection direction;

    protected String ddbFileName;

    protected PLX_DEVICE_KEY plxDeviceKey;

    protected int plxDeviceFamily;

    private PdeDevice.PdeNtPortType ntPortType;

    PdeDevice.PdeDeviceFamily family;

    private int deviceHandle;

    private PdeRemDefines.PCI_DEVICE_TYPE pciType;

    /**
     * Factory to create key objects. To set the other parameters use the
     * setter functions.
     */
    public static class KeyFactory {
        /**
         * Prevent instantiation of other classes.
         */
        protected KeyFactory() {

        }

        /**
         * To get the KeyFactory instance.
         * 
         * @return
         */
        public static KeyFactory getSingleton() {
            // Returns the one eagerly created instance; getFactory returns the same object.
            return singleton;
        }

        /**
         * The instance of the KeyFactory Class.
         */
        protected static KeyFactory singleton = new KeyFactory();

        /**
         * To create a Key instance.
         * 
         * @return An Key Instance
         */
        public PdeDeviceKey CreateKey() {
            return new PdeDeviceKey();
        }

        /**
         * Same as calling the copy constructor directly.
         */
        public PdeDeviceKey CreateKey(final PdeDeviceKey key) {
            return new PdeDeviceKey(key);
        }
    }

    /**
     * Get the singleton Factory Object to create the PdeDeviceKey objects.
     * 
     * @return factory object
     */
    public static KeyFactory getFactory() {

        return KeyFactory.singleton;

    }

    /**
     * Initialize the members
     */
    public PdeDeviceKey() {

        // The wrapped key is created first because every PCI accessor dereferences it.
        this.plxDeviceKey = new PLX_DEVICE_KEY();
        this.userName = "Default Device";
        this.direction = PdeDevice.DeviceDirection.Regular;

    }

    /**
     * clones the given key.
     */
    public PdeDeviceKey(final PdeDeviceKey key) {

        // InitPlxKeyFrom writes into this object, so it must exist before the copy; the copy
        // therefore never shares the source's PLX_DEVICE_KEY instance.
        this.plxDeviceKey = new PLX_DEVICE_KEY();

        this.InitPlxKeyFrom(key.getPlxKey());

        this.deviceHandle = key.getDeviceHandle();

        this.pdeDevType = key.getPdeDevType();

        // The location and DDB file name may be null and are then left unset. The user name is
        // copied without a check, because every constructor and setDeviceLocation give it a
        // non-null value.
        if (key.getDeviceLocation() != null)
            this.deviceLocation = key.getDeviceLocation().substring(0, key.getDeviceLocation().length());
        this.direction = key.getDirection();

        if (key.getDdbFileName() != null) {
            this.ddbFileName = key.getDdbFileName().substring(0, key.getDdbFileName().length());
        }

        this.userName = key.getUserName().substring(0, key.getUserName().length());

        this.family = key.getDeviceFamily();

    }

    /**
     * create full key
     */
    public PdeDeviceKey(final int name, final int function, final int rev) {

        // The int parameter called name is stored as the PCI device ID. This full key also sets
        // the function, which the two-argument base key leaves at the PLX_DEVICE_KEY default.
        this.deviceHandle = -1;

        this.plxDeviceKey = new PLX_DEVICE_KEY();
        this.setPciDeviceId(name);
        this.setPciRevision(rev);
        this.setPciFunction(function);

        this.direction = PdeDevice.DeviceDirection.Regular;
        this.userName = "Default Device";

    }

    /**
     * create base key
     */
    public PdeDeviceKey(final int name, final int rev) {

        this.deviceHandle = -1;
        this.plxDeviceKey = new PLX_DEVICE_KEY();
        this.setPciDeviceId(name);
        this.setPciRevision(rev);

        this.direction = PdeDevice.DeviceDirection.Regular;
        this.userName = "Default Device";

    }

    public void AddSubordinateKeys(final PdeDeviceKey[] sKeys) {
        this.subordinateKeys = sKeys;
    }

    /**
     * Copies every listed field of src, including the nested chipType values and the device
     * handle, into this key's existing PLX_DEVICE_KEY, so that object and its chipType must
     * already be created.
     */
    protected void InitPlxKeyFrom(final PLX_DEVICE_KEY src) {

        this.plxDeviceKey.bus = src.bus;
        this.plxDeviceKey.slot = src.slot;
        this.plxDeviceKey.function = src.function;
        this.plxDeviceKey.setVendorId(src.getVendorId());
        this.plxDeviceKey.DeviceId = src.DeviceId;
        this.plxDeviceKey.SubVendorId = src.SubVendorId;
        this.plxDeviceKey.SubDeviceId = src.SubDeviceId;
        this.plxDeviceKey.Revision = src.Revision;
        this.plxDeviceKey.DeviceNumber = src.DeviceNumber;

        this.plxDeviceKey.address = src.address;
        this.plxDeviceKey.ntPortNum = src.ntPortNum;
        this.plxDeviceKey.plxFamily = src.plxFamily;
        this.plxDeviceKey.plxPort = src.plxPort;
        this.plxDeviceKey.chipType.dev_type = src.chipType.dev_type;
        this.plxDeviceKey.chipType.deviceId = src.chipType.deviceId;
        this.plxDeviceKey.chipType.revisionId = src.chipType.revisionId;
        this.plxDeviceKey.chipType.type = src.chipType.type;
        this.plxDeviceKey.chipType.vendorId = src.chipType.vendorId;
        this.plxDeviceKey.setChipMode(src.getChipMode());
        this.plxDeviceKey.deviceHandle = src.deviceHandle;

    }

    public int getPciDeviceId() {
        return plxDeviceKey.DeviceId;
    }

    public void setPciDeviceId(final int value) {
        this.plxDeviceKey.DeviceId = value;
    }

    public int getPciVendorId() {
        return plxDeviceKey.getVendorId();
    }

    public void setPciVendorId(final int value) {

        this.plxDeviceKey.setVendorId(value);

    }

    public int getPciRevision() {
        return plxDeviceKey.Revision;
    }

    public void setPciRevision(final int value) {

        this.plxDeviceKey.Revision = value;

    }

    public int getPciBus() {
        return plxDeviceKey.bus;
    }

    public void setPciBus(final int value) {

        this.plxDeviceKey.bus = value;

    }

    public int getPciDeviceNumber() {
        return plxDeviceKey.DeviceNumber;
    }

    public void setPciDeviceNumber(final int value) {

        this.plxDeviceKey.DeviceNumber = value;

    }

    public int getPciSlot() {
        return this.plxDeviceKey.slot;
    }

    public void setPciSlot(final int value) {
        this.plxDeviceKey.slot = value;
    }

    public int getPciFunction() {
        return this.plxDeviceKey.function;
    }

    public void setPciFunction(final int value) {
        this.plxDeviceKey.function = value;
    }

    public int getChipDeviceId() {
        return plxDeviceKey.chipType.deviceId;
    }

    public void setChipDeviceId(final long value) {
        // The cast keeps only the low 32 bits of the long argument.
        this.plxDeviceKey.chipType.deviceId = (int) value;
    }

    public int getChipVendorId() {
        return plxDeviceKey.chipType.vendorId;
    }

    public void setChipVendorId(final int value) {

        this.plxDeviceKey.chipType.vendorId = value;

    }

    public byte getChipRevisionId() {
        return plxDeviceKey.chipType.revisionId;
    }

    public void setChipRevisionId(final byte value) {

        this.plxDeviceKey.chipType.revisionId = value;

    }

    public String getPlxChipType() {
        // Pads the chip ID to 4 and the revision to 2 hex digits. For example, ID 0x8664 with
        // revision 0x11 gives "8664:11", and a negative byte such as 0xAA prints as "AA".
        return String.format("%04X", getChipDeviceId()) + ":" + String.format("%02X", getChipRevisionId());
    }

    public PdeDevice.PdeDeviceTypes getPdeDevType() {
        return pdeDevType;
    }

    public void setPdeDevType(final PdeDevice.PdeDeviceTypes value) {
        this.pdeDevType = value;
    }

    public PdeDevice.PdeNtPortType getNTPortType() {
        return this.ntPortType;
    }

    public void setNTPortType(final PdeDevice.PdeNtPortType value) {
        this.ntPortType = value;
    }

    // Ex: 8664 11
    public String getFullName() {
        // Neither part is padded or separated, so revision 0xB with ID 0x8664 gives "8664B".
        return String.format("%X", getChipDeviceId()) + String.format("%X", getPciRevision());
    }

    public String getFullUserName() {
        // %S upper-cases its argument, and a null location prints as "NULL". Bus 0x1A, slot 0 and
        // function 3 give "[B:1A,S:00,F:03]", and the result is prefixed by getFullName.
        String partialName = String.format("[B:%02X,S:%02X,F:%02X]:[Num:%X]:[%S]:[%S]:[%S]:[plxPort:%02X]",
                this.plxDeviceKey.bus, this.plxDeviceKey.slot, this.plxDeviceKey.function,
                this.plxDeviceKey.DeviceNumber, deviceLocation, direction, getApiModeDesc(), this.plxDeviceKey.plxPort);

        return getFullName() + partialName;
    }

    public String getApiModeDesc() {

        String modeString = "";
        // I2C keys add the device number and address in lower-case hex, for example "I2C{1:38}".
        // Any API type not listed yields the empty string.
        switch (plxDeviceKey.getApiType()) {

        case PCI:
            modeString = "PCI{e}";
            break;
        case I2C_AARDVARK:
            modeString = "I2C{" + Integer.toHexString(this.plxDeviceKey.DeviceNumber) + ":"
                    + Integer.toHexString(this.plxDeviceKey.address) + "}";
            break;
        case MDIO_SPLICE:
            modeString = "MDIO";
            break;
        case SDB:
            modeString = "SDB";
            break;
        case UNKNOWN:
            modeString = "N/A";
        default:
            break;
        }
        return modeString;

    }

    public PLX_DEVICE_KEY getPlxKey() {
        return plxDeviceKey;
    }

    public void setPlxKey(final PLX_DEVICE_KEY value) {
        // Stores the given object itself, so later changes made through either reference affect
        // this key.
        plxDeviceKey = value;
    }

    public PdeDeviceKey[] getSubordinateKeys() {
        return subordinateKeys;
    }

    public String getDeviceLocation() {
        return deviceLocation;
    }

    public void setDeviceLocation(final String value) {
        this.deviceLocation = value;
        // Overwrites the user name with the last path element, so "/dev/plx/card0" becomes
        // "card0". A null value makes the File constructor throw NullPointerException.
        File f = new File(deviceLocation);
        this.userName = f.getName();
    }

    public String getUserName() {
        return this.userName;
    }

    public PdeDevice.DeviceDirection getDirection() {
        return direction;
    }

    public void setDirection(final PdeDevice.DeviceDirection value) {
        this.direction = value;
    }

    public String getDdbFileName() {
        return ddbFileName;
    }

    public void setDdbFileName(final String value) {
        this.ddbFileName = value;
    }

    public PdeRemDefines.PDE_API_TYPE getApiMode() {

        return this.plxDeviceKey.getApiType();

    }

    public boolean isI2cDevice() {

        // Reads the key's own I2C flag rather than comparing the API type, unlike the MDIO, SDB
        // and PCI checks below.
        return this.plxDeviceKey.isI2cDevice;
    }

    public boolean isMdioDevice() {

        return (this.getApiMode() == PdeRemDefines.PDE_API_TYPE.MDIO_SPLICE);

    }

    public boolean isSdbDevice() {
        return (this.getApiMode() == PdeRemDefines.PDE_API_TYPE.SDB);
    }

    public boolean isPciDevice() {

        return (this.getApiMode() == PdeRemDefines.PDE_API_TYPE.PCI);

    }

    public PdeDevice.PdeDeviceFamily getDeviceFamily() {
        return family;
    }

    public void setDeviceFamily(final PdeDevice.PdeDeviceFamily value) {
        this.family = value;
    }

    public int getDeviceHandle() {
        // Reads the handle from the wrapped PLX_DEVICE_KEY, not the deviceHandle field that the
        // numeric constructors set to -1.
        return this.plxDeviceKey.deviceHandle;
    }

    public PdeRemDefines.PCI_DEVICE_TYPE getPciType() {
        return pciType;
    }

    public void setPciType(final PdeRemDefines.PCI_DEVICE_TYPE value) {
        pciType = value;
    }

    @Override
    public int compareTo(PdeDeviceKey o) {
        // Two keys compare equal exactly when their wrapped PLX_DEVICE_KEY objects do, so fields
        // held only in this class do not affect the order.
        return this.getPlxKey().compareTo(o.getPlxKey());
    }

    public int getDeviceNumber() {
        return this.plxDeviceKey.DeviceNumber;
    }

    public int getAddress() {
        return this.plxDeviceKey.address;
    }

    public String getBSFString() {

        // Values are unpadded upper-case hex, so bus 0x1A, slot 0 and function 3 give " B:S:F [
        // 1A:0:3 ]".
        return (" B:S:F [ " + Integer.toHexString(plxDeviceKey.bus).toUpperCase() + ":"
                + Integer.toHexString(plxDeviceKey.slot).toUpperCase() + ":"
                + Integer.toHexString(plxDeviceKey.function).toUpperCase() + " ]");
    }

    public String getDeviceAndVendorIdString() {

        // Both IDs are upper-case hex without padding, so vendor 0x10B5 prints as "10B5".
        return (" Device Id: " + Integer.toHexString(plxDeviceKey.DeviceId).toUpperCase() + " Vendor Id: "
                + Integer.toHexString(plxDeviceKey.getVendorId()).toUpperCase());
    }

}
