/*
 * Writes a device's register image into its EEPROM through a remote proxy, as a SwingWorker task
 * whose doInBackground runs writeDevice. Every openDevice variant and closeDevice return INVALID
 * without doing anything, so writeDevice is the only working path. It writes each register mapped
 * at an EEPROM address below the checksum address and feeds each written value into a CRC. It then
 * stores the CRC in the device's CRC register, writes that register too, and reports progress in
 * steps of ten through setProgress.
 */
package pde.device.lib;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.SwingWorker;

import pde.Constants;
import pde.remote.lib.PdeRemDefines;
import pde.utilities.PdeRegisterAccessException;

public class PdeEepromWriter extends SwingWorker<Void, Integer> implements IDeviceAccess.IDeviceWriter {

    private PdeDeviceProxy deviceProxy;

    public PdeEepromWriter(PdeDeviceProxy deviceProxy) {
        this.deviceProxy = deviceProxy;
    }

    @Override
    public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice dev, ArrayList<PdeDevRegister> registerList, byte[] header) {
        return IDeviceAccess.PdeDeviceAccessStatus.INVALID;
    }

    @Override
    public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice.PdeDeviceFamily deviceFamily, ArrayList<PdeDevRegister> registerList, byte[] header, int NTPort) {
        return IDeviceAccess.PdeDeviceAccessStatus.INVALID;
    }
   
    public IDeviceAccess.PdeDeviceAccessStatus openDevice (ArrayList<Object> data, byte[] header){
        return IDeviceAccess.PdeDeviceAccessStatus.INVALID;
    }
    
    @Override
    public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice dev, ArrayList<Object> data) {
        return IDeviceAccess.PdeDeviceAccessStatus.INVALID;
    }

    @Override
    public IDeviceAccess.PdeDeviceAccessStatus closeDevice() {
        return IDeviceAccess.PdeDeviceAccessStatus.INVALID;
    }

    @Override
    public void writeDevice() throws DeviceProxyException, PdeRegisterAccessException, RemoteException {

        Constants.LOGGER.info("Preparing to write eeprom......");

        PdeDevice device = deviceProxy.getDevice();

        // The proxy must be a PdeRemDevice; any other proxy fails this cast with
        // ClassCastException before anything is written.
        PdeRemDevice remDevice = (PdeRemDevice) deviceProxy;

        // The EEPROM status is only logged; the write goes ahead whatever it reports.
        PdeRemDefines.PDE_EEPROM_STATUS eempromStatus = remDevice.isEepromPresent();

        Constants.LOGGER.info("Eeprom status = " + eempromStatus);

        //print out device details in name format   
        String devString = String.format("%04X-%04X [%02X:%02X:%02X]",
                deviceProxy.getKey().getPciVendorId(),
                deviceProxy.getKey().getPciDeviceId(),
                deviceProxy.getKey().getPciBus(),
                deviceProxy.getKey().getPciSlot(),
                deviceProxy.getKey().getPciFunction());

        StringBuffer eepromString = new StringBuffer();

        long value = 0;

        // The checksum address serves as the image size in dwords; addresses 0 up to one below it
        // are written.
        int binFileDwordSize = (int) device.getAddressMap().getCheckSumAddress();

        //Setup the crc calculator
        PdeEepromCrcCalculator crcCalculator = new PdeEepromCrcCalculator();

        //Write every register to the eeprom.
        int progressIndex = 1;
        int progressNotificationUnit = 10;
        // The first progress step fires once i passes a tenth of the size: for 100 dwords,
        // progress becomes 10 at i = 11, 20 at i = 21 and so on to 90 at i = 91, and the next
        // threshold of 100 is never passed, so the loop never reports 100.
        int progressIncrement = (binFileDwordSize / progressNotificationUnit);

        for (int i = 0; i < binFileDwordSize; i++) {

            PdeDevRegister r = device.getRegisterAtEepromAddress(i);
            // EEPROM addresses with no mapped register are skipped and add nothing to the CRC or
            // to the logged image.
            if (r != null) {
                value = r.getValue();
                crcCalculator.AddToCalculation(value);
                ((PdeRemDevice) deviceProxy).writeEeprom(r);
                eepromString.append(String.format("%08X ", value));
            
            }

            if (i > progressIncrement) {
                setProgress(progressNotificationUnit * progressIndex);
                progressIndex++;
                progressIncrement = (binFileDwordSize / progressNotificationUnit) * progressIndex;
            }

        }

        Constants.LOGGER.info("Writing to " + devString + " :: " + eepromString.toString());

        //Write the CRC.
        try {
            Constants.LOGGER.fine("Writer Sleeping....");
            // Waits two seconds before the CRC write; an interrupt is only logged, and the CRC is
            // still written.
            Thread.sleep(2 * 1000);
        } catch (InterruptedException e) {
            Constants.LOGGER.log(Level.WARNING, "Sleep Interrupted", e);
        }

        value = crcCalculator.getCrcValue();

        // The CRC covers only the values written in the loop, in address order, and is written
        // after all of them.
        device.getCrcRegister().setValue(value);

        ((PdeRemDevice) deviceProxy).writeEeprom(device.getCrcRegister());
        
        // Clear the eeprom word following the CRC on this chip.
        if (deviceProxy.getDevice().getKey().getChipDeviceId() == 0x8114 ) {
            ((PdeRemDevice) deviceProxy).writeEepromRaw(device.getCrcRegister().getEepromAddress() + 0x1, 0);

        }
        
        // Update CRC 
          if(deviceProxy.getKey().getApiMode() == PdeRemDefines.PDE_API_TYPE.PCI) { 
      deviceProxy.eepromCrcUpdate(true);
   }

    }

    @Override
    protected Void doInBackground() throws Exception {

        // Runs on the SwingWorker background thread; an exception from writeDevice ends the task
        // and SwingWorker keeps it for get() to report.
        writeDevice();

        return null;
    }

}
