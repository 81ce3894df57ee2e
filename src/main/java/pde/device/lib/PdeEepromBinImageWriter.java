/*
 * Builds an EEPROM image in memory from a device's registers and writes it to a file. openDevice
 * creates the output file and encodes each dword, from address 0 up to but not including the
 * checksum address, with the most significant byte first. It feeds the same values to a
 * PdeEepromCrcCalculator and stores the resulting CRC at the checksum position. closeDevice then
 * writes the whole buffer and closes the stream, so it must follow a successful openDevice. The
 * other openDevice overloads and writeDevice do no work.
 */
package pde.device.lib;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

import pde.Constants;
import pde.device.lib.IDeviceAccess.IDeviceWriter;
import pde.device.lib.IDeviceAccess.PdeDeviceAccessStatus;
import pde.device.lib.PdeDevice.PdeDeviceFamily;

public class PdeEepromBinImageWriter implements IDeviceWriter
{
    private String binFile;
    private int binFileDwordSize;
    private int binFileByteSize;
    private byte[] memImage;

    private FileOutputStream binWriter;

    private PdeDevice device;

    public PdeEepromBinImageWriter(String binFileName)
    {
        binFile = binFileName;
        device = null;
        binWriter = null;
        binFileDwordSize = 0;
        binFileByteSize = 0;
        memImage = null;
    }

    @Override
    public PdeDeviceAccessStatus openDevice(PdeDevice dev,
            ArrayList<PdeDevRegister> registerList, byte[] header) throws Exception
    {
        PdeDeviceAccessStatus status = PdeDeviceAccessStatus.INVALID;

        device = dev;

        if (device == null)
        {
            status = PdeDeviceAccessStatus.DEVICE_ERROR;
            return status;
        }

        try
        {
            // Creating the stream creates or truncates the file, so a later failure in this method
            // leaves the file empty. Nothing is written until closeDevice.
            binWriter = new FileOutputStream(binFile);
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

        // The checksum address doubles as the count of register dwords, so the CRC lands at the
        // dword whose index equals that address.
        binFileDwordSize = (int) device.getAddressMap().getCheckSumAddress();

        // With a checksum address of 100, most chips get a 404-byte image with the CRC in bytes
        // 400-403. Chip id 0x8114 gets 408 bytes, with the CRC in the same bytes 400-403 and a
        // zero dword in bytes 404-407.
        if (dev.getKey().getChipDeviceId() == 0x8114)
        {
            binFileByteSize = (binFileDwordSize + 2) * 4;
        }
        else
        {
            binFileByteSize = (binFileDwordSize + 1) * 4;
        }
        memImage = new byte[binFileByteSize];

        PdeEepromCrcCalculator crcCalculator = new PdeEepromCrcCalculator();

        long value = 0;

        for (int i = 0; i < binFileDwordSize; i++)
        {
            long absoluteAddress = device.getAddressMap().GetCsrAddress(i);
            PdeDevRegister devReg = null;
            // EEPROM-only locations are looked up by EEPROM address, and all other locations by
            // CSR address.
            if (device.getAddressMap().EepromOnly((int) absoluteAddress, i) == false)
            {
                devReg = device.getRegister(absoluteAddress);
            }
            else
            {
                devReg = device.getRegisterAtEepromAddress(i);
            }

            // A missing register ends the method with an exception before any CRC is stored.
            if (devReg == null)
            {
                String msg = String.format(
                        "Unable to find register at EEPROM Address: %08X, Device: %X",
                        i, device.getFullName());
                throw new Exception(msg);
            }
            else
            {
                value = devReg.getValue();

                // Values are fed to the CRC in the same address order as the image, so the stored
                // CRC matches a dword-by-dword walk from address 0.
                crcCalculator.AddToCalculation(value);

                // Byte 4*i holds the most significant byte, which is the order the reader decodes:
                // 0x12345678 is stored as 12 34 56 78.
                memImage[i * 4 + 3] = (byte) (value & 0xFF);
                memImage[i * 4 + 2] = (byte) ((value & 0xFF00) >>> 8);
                memImage[i * 4 + 1] = (byte) ((value & 0xFF0000) >>> 16);
                memImage[i * 4] = (byte) ((value & 0xFF000000) >>> 24);
            }
        }

        value = crcCalculator.getCrcValue();

        if (dev.getKey().getChipDeviceId() == 0x8114)
        {
            memImage[binFileByteSize - 5] = (byte) (value & 0xFF);
            memImage[binFileByteSize - 6] = (byte) ((value & 0xFF00) >>> 8);
            memImage[binFileByteSize - 7] = (byte) ((value & 0xFF0000) >>> 16);
            memImage[binFileByteSize - 8] = (byte) ((value & 0xFF000000) >>> 24);

            memImage[binFileByteSize - 1] = 0;
            memImage[binFileByteSize - 2] = 0;
            memImage[binFileByteSize - 3] = 0;
            memImage[binFileByteSize - 4] = 0;
        }
        else
        {
            memImage[binFileByteSize - 1] = (byte) (value & 0xFF);
            memImage[binFileByteSize - 2] = (byte) ((value & 0xFF00) >>> 8);
            memImage[binFileByteSize - 3] = (byte) ((value & 0xFF0000) >>> 16);
            memImage[binFileByteSize - 4] = (byte) ((value & 0xFF000000) >>> 24);

        }

        return PdeDeviceAccessStatus.SUCESS;
    }

    /* (non-Javadoc)
     * @see pde.device.lib.IDeviceAccess.IDeviceWriter#openDevice(pde.device.lib.PdeDevice, java.util.ArrayList)
     */
    @Override
    public PdeDeviceAccessStatus openDevice(PdeDevice dev,
            ArrayList<Object> data)
    {
        // This overload does no work and reports INVALID.
        return PdeDeviceAccessStatus.INVALID;
    }

    /* (non-Javadoc)
     * @see pde.device.lib.IDeviceAccess.IDeviceWriter#openDevice(pde.device.lib.PdeDevice.PdeDeviceFamily, java.util.ArrayList, byte[], int)
     */
    @Override
    public PdeDeviceAccessStatus openDevice(PdeDeviceFamily deviceFamily,
            ArrayList<PdeDevRegister> registerList, byte[] header, int NTPort)
    {
        return PdeDeviceAccessStatus.INVALID;
    }

    public PdeDeviceAccessStatus openDevice(
            ArrayList<Object> data, byte[] header)
    {
        return PdeDeviceAccessStatus.INVALID;
    }

    @Override
    public PdeDeviceAccessStatus closeDevice()
    {
        PdeDeviceAccessStatus status = PdeDeviceAccessStatus.INVALID;

        try
        {
            // Writes the buffer built by openDevice. If openDevice was not called, binWriter is
            // null; the NullPointerException is caught and DEVICE_ERROR is returned.
            binWriter.write(memImage);
            binWriter.close();
        }
        catch (Exception e)
        {
            Constants.LOGGER.log(Level.SEVERE, "Exception", e); //$NON-NLS-1$
            status = PdeDeviceAccessStatus.DEVICE_ERROR;
            return status;
        }

        // A successful write reports SUCESS, so callers can detect success from this method.
        status = PdeDeviceAccessStatus.SUCESS;
        return status;
    }

    /**
     * Does nothing, because the image is written by closeDevice.
     */
    @Override
    public void writeDevice() throws Exception {
    }

}
