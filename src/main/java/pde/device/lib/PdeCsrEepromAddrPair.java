/*
 * Holds a CSR address paired with an EEPROM address as two public longs.
 */
package pde.device.lib;

public class PdeCsrEepromAddrPair {

    // ---------------------------------------------
    // Members
    // ---------------------------------------------    
    public long csrAddr;

    public long eepromAddr;

}
