/*
 * Walks a device's registers in EEPROM-address order, over the whole EEPROM or over one port's
 * range chosen by portMask. resetWalk must run first: it sets the position one below the first
 * address and fixes the inclusive last address. moveNext then advances one address at a time until
 * it passes that end. getCurrent maps the position to a register through the device's EEPROM
 * table, and getCurrentRemote rereads that register from the device. refreshRegisters pulls the
 * EEPROM contents in blocks up to the checksum address.
 */
package pde.device.lib;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.logging.Level;

import pde.Constants;

public class PdeEepromRegisterWalker extends PdeDevRegisterWalker {

    /**
     * Current EEPROM address; resetWalk sets it one below the first address so the first moveNext
     * lands on it.
     */
    private long eepromAddress;
    /**
     * Set once the walk passes lastEepromAddress; getCurrent then returns null until resetWalk
     * clears it.
     */
    private boolean walkOver;
    /**
     * Position at reset, used as the zero point for getPercentDone.
     */
    private long baseEepromAddress;
    /**
     * Inclusive end address of the walk.
     */
    private long lastEepromAddress;
    protected int percentDone;

    public PdeEepromRegisterWalker() {
        this.baseEepromAddress = 0;
        this.lastEepromAddress = 0;
    }

    public PdeEepromRegisterWalker(PdeDeviceProxy devProxy) {
        super(devProxy);
    }

    @Override
    public void refreshRegisters() throws Exception {
        // Reads the EEPROM up to the checksum address as eight equal blocks plus the remainder;
        // with a checksum address of 100 that is eight reads of 12 starting at 0, 12, ..., 84,
        // then a read of 4 at 96, and when the size divides by eight the last read has a count of
        // 0.
        int numBlocks = 8;
        int start = 0;
        int blockSize = (int) ((device.getAddressMap().getCheckSumAddress()) / numBlocks);
        int lastBlock = (int) ((device.getAddressMap().getCheckSumAddress()) % numBlocks);
        for (int i = 0; i < numBlocks; i++) {
            Constants.LOGGER.info("Num block = " + i);
            try {
                device.blockReadEepromRegisters(start, blockSize);
                start += blockSize;
            } catch (Exception ex) {
                Constants.LOGGER.log(Level.SEVERE, "Error ", ex);
                // A failed block is logged and rethrown, so later blocks and the remainder are not
                // read.
                throw ex;
            }
        }
        device.blockReadEepromRegisters(start, lastBlock);
    }

    @Override
    public boolean moveNext() {

        boolean ret = false;

        // Past the end, walkOver is set and the address drops to 0; getCurrent stays null until
        // resetWalk.
        eepromAddress++;

        if (eepromAddress <= lastEepromAddress) {
            ret = true;
        } else {
            walkOver = true;
            eepromAddress = 0;
        }

        return ret;
    }

    @Override
    public void resetWalk() {

        // A portMask of -1 means the whole EEPROM; any other value selects the port with that
        // number.
        if (portMask != -1) {
            Iterator<PdeDevPort> portItr = device.getPorts().iterator();
            PdeDevPort p = null;
            while (portItr.hasNext()) {
                p = portItr.next();
                if (p.getNumber() == portMask) {
                    break;
                }
            }

            PdeDevRegister reg = device.getDevice().getRegister(p.getPortMemMapBase());
            // Starts one below the EEPROM address of the register at the port's base, so the first
            // moveNext lands on it.
            eepromAddress = reg.getEepromAddress() - 1;

            // Step back from the port's end address until a register mapped into the eeprom is found.
            long portEndAddress = p.getPortMemMapBase() + p.getPortAddressHigh();
            reg = device.getDevice().getRegister(portEndAddress);
            lastEepromAddress = reg.getEepromAddress();
            while (lastEepromAddress == -1) {
                portEndAddress = portEndAddress - 4;
                reg = device.getDevice().getRegister(portEndAddress);
                lastEepromAddress = reg.getEepromAddress();
            }

        } else {
            // Whole walk: addresses 0 through the checksum address minus 1, for example 0 to 99
            // for a checksum address of 100.
            eepromAddress = -1;
            lastEepromAddress = (int) (device.getAddressMap().getCheckSumAddress() - 1);
        }

        percentDone = 0;
        baseEepromAddress = eepromAddress;
        walkOver = false;

    }

    @Override
    public PdeDevRegister getCurrent() {

        return walkOver ? null : device.getDevice().getRegisterAtEepromAddress(eepromAddress);
    }

    @Override
    public PdeDevRegister getCurrentRemote() throws DeviceProxyException, RemoteException {

        PdeDevRegister reg = null;

        // An EEPROM address with no mapped register reads as null, as getCurrent gives it.
        if (getCurrent() != null) {
            int regIndex = (int) (device.getDevice().getRegisterAtEepromAddress(eepromAddress).getIndex());
            reg = device.readEeprom(regIndex);
        }

        return reg;

    }
    
    

    @Override
    public int getPercentDone() {

        // With a reset position of -1 and a last address of 999, numDone equals the current
        // address and the divisor is 999 / 100 = 9, so percentDone rises by one on each call made
        // at a multiple of 9 and stops at 100.
        long numDone = eepromAddress - (baseEepromAddress + 1);
        // The span is divided by 100 as an integer, so a walk of fewer than 100 registers gives 0
        // here, which the modulo below treats as 1.
        long numInPercent = ((lastEepromAddress - (baseEepromAddress + 1)) / 100);        
        if (numDone % Math.max(1, numInPercent) == 0 && percentDone < 100) {
            percentDone++;
        }

        return percentDone;

    }
}
