/*
 * Loads a binary EEPROM image file in two passes. The constructor reads the first 256 bytes and
 * builds a device key from the PCI header fields and the port type. openDevice later reads the
 * whole file and copies each dword, up to the device's checksum address, into the matching
 * register of the given device. The device key and the register list gathered this way are
 * returned by the getters. Call openDevice only after construction succeeds, and call closeDevice
 * afterwards to release the stream that openDevice opened.
 */
package pde.device.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Level;

import pde.Constants;
import pde.device.lib.IDeviceAccess.IDeviceReader;
import pde.device.lib.IDeviceAccess.PdeDeviceAccessStatus;
import pde.device.lib.PdeDevice.DeviceDirection;
import pde.device.lib.PdeDevice.PortType;
import pde.utilities.PdeIllegalDeviceKeySettingException;
import pde.utilities.PdeUnknownDeviceException;

public class PdeEepromBinImageReader implements IDeviceReader
{
    /**
     * Size of the header read by readBinHeader: 64 dwords, or 256 bytes. The device id, vendor id,
     * revision and port type are all taken from within it.
     */
    private final int pciHeaderSize = 64 * 4;

    private String binFile;

    /**
     * Index of the last whole dword in the file, not the dword count: a 1024-byte file gives
     * 1024/4 - 1 = 255.
     */
    private int binFileDwordSize;
    private int binFileByteSize;
    private byte [] memImage;
    private InputStream binReader;
    private PdeDeviceKey deviceKey;
    private ArrayList<PdeDevRegister> registerList;
    /**
     * Starts empty and no method of this class fills it, so getEepromHeader returns a zero-length
     * array.
     */
    private int[] eepromHeader;

    /**
     * Call back to query the name of the device access source; File or Physical
     * device
     */
    @Override
    public String getDeviceFileName()
    {
        return binFile;
    }

    /**
     * Call back to query the collection PdeDevRegisters
     * 
     * @return List of PdeDevRegister
     */
    @Override
    public ArrayList<PdeDevRegister> getPdeDevRegisterList()
    {
        return registerList;
    }

    @Override
    public int[] getEepromHeader()
    {
        return eepromHeader;
    }

    @Override
    public ArrayList<PdeCsrEepromAddrPair> getCrsToEepromAddrMap()
    {
        // This reader produces no CSR-to-EEPROM address pairs, so callers receive null.
        return null;
    }

    /**
     * Call back to query the PdeDeviceKey of the device targeted for Access
     * operations
     * 
     * @return the device key read from the image header
     */
    @Override
    public PdeDeviceKey getDeviceKey()
    {
        return deviceKey;
    }

    public PdeEepromBinImageReader(String binFileName)
            throws PdeUnknownDeviceException, PdeIllegalDeviceKeySettingException,
            IOException
    {
        registerList = new ArrayList<PdeDevRegister>();
        eepromHeader = new int[0];

        binFile = binFileName;
        binReader = null;

        // Because the header is read here, a file that is missing, shorter than 256 bytes or of an
        // unknown port type makes construction throw.
        readBinHeader();
    }

    @Override
    public PdeDeviceAccessStatus openDevice(PdeDevice dev) throws IOException
    {
        PdeDeviceAccessStatus status = PdeDeviceAccessStatus.INVALID;
        File file = null;

        try
        {
            // Load the file to memory
            file = new File(binFile);
            // Opens a fresh stream from the start of the file; the stream used for the header was
            // already closed by readBinHeader.
            binReader = new FileInputStream(file);
        }
        catch (IOException e)
        {
            Constants.LOGGER.log(Level.SEVERE, "Error opening file", e); //$NON-NLS-1$
            status = PdeDeviceAccessStatus.DEVICE_NOT_FOUND;
            return status;
        }
        catch (Exception e)
        {
            Constants.LOGGER.log(Level.SEVERE, "Exception", e); //$NON-NLS-1$
            status = PdeDeviceAccessStatus.DEVICE_NOT_FOUND;
            return status;
        }

        // The file length is cast to int, and the dword index below is derived from it before any
        // byte is read.
        binFileByteSize = (int) file.length();
        binFileDwordSize = (binFileByteSize / 4) - 1;

        memImage = new byte[binFileByteSize];

        // read in the file;
        int offset = 0;
        int numRead = 0;
        try {
            // One read may return fewer bytes than requested, so reading repeats until the buffer
            // is full or read returns -1 at end of stream.
            while (offset < memImage.length
                    && (numRead = binReader.read(memImage, offset, memImage.length - offset)) >= 0) {
                offset += numRead;
            }
        } catch (IOException e) {
            status = PdeDeviceAccessStatus.OPEN_ERROR;
            Constants.LOGGER.log(Level.SEVERE, "Exception", e); //$NON-NLS-1$
            return status;
        }

        // Unlike the open failures above, which return a status, a short read is thrown as an
        // IOException.
        if (offset < memImage.length) {
            throw new IOException("Could not completely read file; file may be corrupted " + file.getName());
        }

        PdeDevAddressMapper map = dev.getAddressMap();
        // If the check sum address is out of bounds for the number of
        // dwords in the file, the file is not a valid EEPROM image
        if ((binFileDwordSize < map.getCheckSumAddress()))
        {
            // With dwords 0 to 255 available, a checksum address of 300 stops here. Passing this
            // check means the loop below never indexes past the buffer.
            closeDevice();
            return PdeDeviceAccessStatus.ADDRESS_ERROR;
        }

        // Now convert the file bytes into values by walking each.....
        long value = 0;

        // Dwords 0 through the checksum address, inclusive, are decoded with byte 4*i as the most
        // significant byte: the bytes 12 34 56 78 give 0x12345678.
        for (int i = 0; i <= map.getCheckSumAddress(); i++)
        {
            value = memImage[i * 4 + 3];
            value = (int) (value & 0xFFFF00ff) | (memImage[i * 4 + 2]) << 8;
            value = (int) (value & 0xFF00ffff) | (memImage[i * 4 + 1]) << 16;
            value = (int) (value & 0x00ffffff) | (memImage[i * 4]) << 24;

            PdeDevRegister reg = null;
            long csrAddr = map.GetCsrAddress(i);

            // A CSR address of -1 marks an EEPROM location with no CSR mapping. At the checksum
            // address the value goes to the CRC register and no register is kept; at any other
            // address the register is looked up by its EEPROM address.
            if (csrAddr == -1)
            {
                if (i == map.getCheckSumAddress())
                {
                    dev.getCrcRegister().setValue(value);
                }
                else
                {
                    // non-CSR Address , EEPROM only location
                    reg = dev.getRegisterAtEepromAddress(i);
                }
            }
            else if (map.EepromOnly((int) csrAddr, i))
                reg = dev.getRegisterAtEepromAddress(i);
            else
                reg = dev.getRegister(csrAddr);

            if (reg != null)
            {
                reg.setValue(value);

                // Brute force calculation of port name for registers read from
                // bin
                if (reg.getPort() == 0x11)
                {
                    reg.setPortName("Port:Link");
                }
                else if (reg.getPort() == 0x10)
                {
                    reg.setPortName("Port:NT-Virtual");
                }
                else
                {
                    reg.setPortName("Port:" + reg.getPort());
                }
            }
            else
            {
                // For the CRC, it is OK to not have a register for the address
                if (i != map.getCheckSumAddress()) {
                    // Any non-checksum address without a register ends the load with
                    // ADDRESS_ERROR. Registers already set and entries already appended stay in
                    // place.
                    closeDevice();
                    return PdeDeviceAccessStatus.ADDRESS_ERROR;
                }
            }
            // Entries are appended and the list is never cleared, so a second openDevice adds a
            // second set. At the checksum address reg may be null, and a null entry is then
            // stored.
            registerList.add(reg);
        }

        status = PdeDeviceAccessStatus.SUCESS;

        return status;
    }

    @Override
    public PdeDeviceAccessStatus closeDevice()
    {
        try
        {
            if (binReader != null)
                binReader.close();
        }
        catch (IOException e)
        {
            Constants.LOGGER.log(Level.SEVERE, "Failed to close", e);
        }

        return PdeDeviceAccessStatus.SUCESS;
    }

    /**
     * Builds deviceKey from the header and closes the header stream. The direction is set only for
     * devices that IsSupportedPlxDevice accepts.
     */
    public void readBinHeader() throws IOException, PdeUnknownDeviceException,
            PdeIllegalDeviceKeySettingException
    {
        File file = null;

        try
        {
            // Load the file to memory
            file = new File(binFile);
            binReader = new FileInputStream(file);
        }
        catch (FileNotFoundException e)
        {
            Constants.LOGGER.log(Level.SEVERE, "Error opening file", e); //$NON-NLS-1$
            throw e;
        }

        int readCount = 0;
        int byteCount = 0;
        byte[] devBuffer = new byte[pciHeaderSize];

        int deviceId = 0;
        int vendorId = 0;

        // A single read call is made. An empty file makes read return -1, so readCount becomes -1
        // and the check below throws; a read that returns fewer than 256 bytes throws as well.
        readCount += binReader.read(devBuffer, byteCount, pciHeaderSize);
        byteCount += readCount;

        if (readCount < pciHeaderSize)
        {
            binReader.close();
            throw new PdeUnknownDeviceException("Unable to determine device"
                    + " from EEPROM Context.");
        }

        // Ids are stored high byte first, so bytes 0x12 0x34 give 0x1234. Byte 11 holds the
        // revision.
        deviceId = (devBuffer[1] & 0xFF) | ((devBuffer[0] & 0xFF) << 8);
        vendorId = (devBuffer[3] & 0xFF) | ((devBuffer[2] & 0xFF) << 8);
        int revision = devBuffer[11] & 0xFF;

        deviceKey = new PdeDeviceKey(deviceId, revision);
        deviceKey.setPciVendorId(vendorId);
        // The chip ids are copied from the PCI ids just stored in the key.
        deviceKey.setChipDeviceId((short) deviceKey.getPciDeviceId());
        deviceKey.setChipVendorId((short) deviceKey.getPciVendorId());
        deviceKey.setChipRevisionId((byte) deviceKey.getPciRevision());

        deviceKey.setPdeDevType(PdeDeviceUtil.determinePlxDeviceType(deviceKey));

        binReader.close();

        // An unsupported device returns with the key filled in but the direction left unset, and
        // its port type is never examined.
        if (PdeDeviceUtil.IsSupportedPlxDevice(deviceKey, false)== false)
        {
            return;
        }

        // The port type is taken from the upper nibble of byte 105; the byte is masked to its
        // unsigned value before shifting.
        int portType = (devBuffer[105] & 0xFF) >>> 4;

        // The port type chooses the direction. The six regular types give Regular, a PCIe-to-PCI
        // bridge gives Forward and a PCI-to-PCIe bridge gives Reverse. An Endpoint depends on the
        // device type, and any other port type throws.
        switch (PortType.convert(portType))
        {
            case Upstream:
            case RootPort:
            case Downstream:
            case LegacyEndpoint:
            case RootEndpoint:
            case RootEventCollector:
                deviceKey.direction = DeviceDirection.Regular;
                break;

            case Endpoint:
                switch (deviceKey.getPdeDevType())
                {
                    // For these seven device types an Endpoint keeps whatever direction the key
                    // already holds. Only Pex8114 is set to Forward, and any other type throws.
                    case Pex8532:
                    case Pex8508:
                    case Pex8516:
                    case Pex8517:
                    case Pex8518:
                    case Pex8512:
                    case Pex8524:
                        break;

                    case Pex8114:
                        deviceKey.direction = DeviceDirection.Forward;
                        break;

                    default:
                        throw new PdeUnknownDeviceException("Unknown Device Id: "
                                + Integer.toHexString(deviceId));
                }

                break;

            case PcieToPciBridge:
                deviceKey.direction = DeviceDirection.Forward;
                break;

            case PciToPcieBridge:
                deviceKey.direction = DeviceDirection.Reverse;
                break;

            default:
                throw new PdeUnknownDeviceException("Unknown Device/Port Type.");
        }

    }
}
