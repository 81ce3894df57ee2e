/*
 * Wraps a memory-map address with a register flag and an optional bit range, and orders and prints
 * instances by address.
 */
package pde.utilities;

public class MMapAddress implements Comparable<MMapAddress>{

    private long address;
    private int addressRangeLow;
    private int addressRangeHigh;
    private boolean isRegisterAddress;

    public MMapAddress(long addr, boolean isRegister){
        this.address = addr;
        this.isRegisterAddress = isRegister;
    }

    public MMapAddress(long addr, boolean isRegister, int rangeLow, int rangeHigh) {
        this(addr, isRegister);
        this.addressRangeLow = rangeLow;
        this.addressRangeHigh = rangeHigh;
    }

    /**
     * Addresses above 0xFFFFFF are returned unchanged; smaller ones are masked to their low 24
     * bits, which alters only negative values, e.g. -1 becomes 0xFFFFFF.
     */
    public long getAddress(){
        if(address > 0x00FFFFFF){
            return address;
        } else {
            return (address & 0xFFFFFF);
        }
    }

    public void setAddressRangeLow(int rangeLow){
        this.addressRangeLow = rangeLow;
    }

    public void setAddressRangeHigh(int rangeHigh){
        this.addressRangeHigh = rangeHigh;
    }

    /**
     * Zero-padded to at least eight hex digits, so 0x1000 prints as 00001000.
     */
    public String getMMapAddressString(){
        return String.format("%08X", getAddress()).toUpperCase();
    }

    /**
     * High comes before low, e.g. 7:0; both stay 0 unless set by the four-argument constructor or
     * the setters.
     */
    public String getAddressRangeString(){
        return addressRangeHigh + ":" + addressRangeLow;
    }

    public boolean isRegisterAddress(){
        return this.isRegisterAddress;
    }

    /**
     * Compares the stored address, not the masked value from getAddress.
     */
    @Override
    public int compareTo(MMapAddress o){
        if(this.address == o.address)
            return 0;
        else
            return Long.compare(this.address, o.address);
    }

    @Override
    public String toString(){
        return getMMapAddressString();
    }
}
