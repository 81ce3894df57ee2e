/*
 * Models one row of a register selector: a register row with its address, port and display text,
 * or a bit-field child row under it. One of the createRegisterRow overloads turns a row into a
 * register row; they differ only in how the port and the shown address are worked out. When the
 * register has more than one bit field, the row is marked collapsed and createBitFieldRows builds
 * one child per field. Each child has its own copy of the parent's address with the field's bit
 * range, and a link back to the parent. Child rows get their port name from the parent, so
 * setPortName on the register row takes effect for its children whenever it is called.
 */
package pde.controls;

import java.util.ArrayList;

import pde.controls.PecUserFormControl.AddToEditor;
import pde.controls.PecUserFormControl.RowExpansionState;
import pde.device.lib.PdeAddressRange;
import pde.device.lib.PdeDevBitField;
import pde.device.lib.PdeDevObject;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevice;
import pde.utilities.BitAddressRange;
import pde.utilities.MMapAddress;
import pde.utilities.PdeCommons;

public class PecRegSelectorRow {

    protected PdeDevObject devObject;
    /**
     * Set only by createRegisterRow, so it stays 0 on bit-field child rows; the same holds for
     * port.
     */
    private long absoluteAddress;
    protected ArrayList<PecRegSelectorRow> bitFieldRowList;
    protected PecRegSelectorRow parentRegisterRow;
    private String portName;
    private int port;
    /**
     * When true, register and bit-field names are wrapped in underlined HTML to mark them as
     * documented.
     */
    private boolean isDocEnabled = false;

    public int getPort() {
        return port;
    }

    public void setPortName(String value) {
        this.portName = value;
    }
    private boolean isRegisterRow;
    private RowExpansionState rowExpansionState = RowExpansionState.DO_NOTHING;
    private AddToEditor addRow = AddToEditor.DO_NOTHING;
    private MMapAddress address = null;
    private String description = null;

    public void setRowExpansionState(RowExpansionState expandRow) {
        this.rowExpansionState = expandRow;
    }

    public RowExpansionState getRowExpansionState() {
        return this.rowExpansionState;
    }

    public void setAddRow(AddToEditor addRow) {
        this.addRow = addRow;
    }

    public AddToEditor getAddRow() {
        return this.addRow;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public void setMMapAddress(MMapAddress mMapAddr) {
        address = mMapAddr;
    }

    public MMapAddress getMMapAddress() {
        return address;
    }
    private boolean isStationRegister = false;

    public PecRegSelectorRow(PdeDevObject devObj, boolean isDocEnabled) {
        parentRegisterRow = null;
        this.devObject = devObj;
        this.bitFieldRowList = null;
        this.isDocEnabled = isDocEnabled;

    }

    /**
     * The null check makes this run once per row, so repeated calls never duplicate the children.
     * It casts devObject to PdeDevRegister and reads this row's MMapAddress, so it must run after
     * the address is set, as createRegisterRow does. With one bit field or none, the list is
     * created but left empty.
     */
    public void createBitFieldRows() {

        if (null == bitFieldRowList) {
            PdeDevRegister devRegister = (PdeDevRegister) this.devObject;
            bitFieldRowList = new ArrayList<PecRegSelectorRow>(devRegister.getBitFieldList().size());

            MMapAddress mMapAddr;
            BitAddressRange addressRange;
            if (devRegister.getBitFieldList().size() > 1) {
                PecRegSelectorRow bfRow;
                for (PdeDevBitField bitField : devRegister.getBitFieldList()) {
                    bfRow = new PecRegSelectorRow(bitField, isDocEnabled);
                    bfRow.isRegisterRow = false;
                    bfRow.setRowExpansionState(RowExpansionState.DO_NOTHING);
                    bfRow.isStationRegister = false;
                    bfRow.setAddRow(AddToEditor.DO_NOTHING);

                    // Each child gets its own MMapAddress, so the bit ranges set next do not
                    // change the parent's range.
                    mMapAddr = new MMapAddress(this.getMMapAddress().getAddress(), false);
                    bfRow.setMMapAddress(mMapAddr);
                    addressRange = (BitAddressRange) bitField.getAddress();
                    bfRow.getMMapAddress().setAddressRangeHigh(addressRange.High);
                    bfRow.getMMapAddress().setAddressRangeLow(addressRange.Low);

                    if (isDocEnabled) {
                        // When the doc is activated, mark the parent register that is documented!
                        bfRow.setDescription("<html><u>" + bitField.getName() + "</u></html>");
                    } else {
                        bfRow.setDescription(bitField.getName());
                    }

                    bfRow.portName = this.getPortName();
                    bfRow.parentRegisterRow = this;

                    bitFieldRowList.add(bfRow);
                }
            }
        }
    }

    public void createRegisterRow(long absoluteAddr) {
        isRegisterRow = true;
        absoluteAddress = absoluteAddr;
        // The port is the address divided by 0x1000. For example, 0x41234 gives port 0x41 and
        // 0x5234 gives port 5.
        port = (int) (absoluteAddr / 0x1000);

        PdeDevRegister devRegister = (PdeDevRegister) this.devObject;

        this.isStationRegister = false;

        this.setAddRow(AddToEditor.ADD);

        // check to see if we are dealing with an address space that is xxxromPort or a port...
        // if it is, get rid of the 0x---- and simply keep the least 3 significant digits
        if (port == 0x41 || port == 0x21 || port == 0x22 || port == 0x23 || port == 0x24 || port == 0x40) {
            // For ports in this list only the low 12 bits are kept, so 0x41234 is shown as 0x234
            // while absoluteAddress keeps the full value.
            this.setMMapAddress(new MMapAddress((absoluteAddr & 0xFFF), true));
        } else {
            this.setMMapAddress(new MMapAddress(absoluteAddr, true));
        }

        PdeAddressRange range = devRegister.getAddressRange();
        this.getMMapAddress().setAddressRangeHigh(range.High);
        this.getMMapAddress().setAddressRangeLow(range.Low);

        // Special registers of the Mira type keep a plain name even when documentation is enabled.
        if (isDocEnabled && (devRegister.getDevType() != PdeDevObject.PdeDevObjectType.MiraSpecialRegister)) {

            if (devRegister.isInEeprom() == true) {
                // The register is an EEPROM Register that was handled the EEPROM parser!
                this.setDescription("<html><u><h3>EEPROM REG :: </h3>" + devRegister.getName() + "</u></html>");
            } else {
                this.setDescription("<html><u>" + devRegister.getName() + "</u></html>");
            }

            // When the doc is activated, mark the parent register that is documented!
        } else {
            this.setDescription(devRegister.getName());
        }

        // Exactly one bit field means there is nothing to expand. Any other count, zero included,
        // marks the row collapsed and builds the child list.
        if (devRegister.getBitFieldList().size() == 1) {
            this.setRowExpansionState(RowExpansionState.DO_NOTHING);
        } else {
            this.setRowExpansionState(RowExpansionState.COLLAPSED);
            createBitFieldRows();
        }
    }

    public long getAbsoluteAddress() {
        return absoluteAddress;
    }

    public PdeDevBitField getBitField() {
        return (PdeDevBitField) this.devObject;
    }

    public ArrayList<PecRegSelectorRow> getBitFieldRowList() {
        return bitFieldRowList;
    }

    public PecRegSelectorRow getParentRegisterRow() {
        return parentRegisterRow;
    }

    public String getPortName() {
        // A child row delegates to its parent. A row that is neither a register row nor given a
        // parent throws a NullPointerException here.
        if (isRegisterRow == true) {
            return portName;
        }
        return getParentRegisterRow().getPortName();
    }

    public PdeDevRegister getRowRegister() {
        return (PdeDevRegister) this.devObject;
    }

    public boolean isRegisterRow() {
        return isRegisterRow;
    }

    public boolean isStationRegister() {
        return isStationRegister;
    }

    public void setParentRegisterRow(PecRegSelectorRow value) {
        this.parentRegisterRow = value;
    }

    public void setStationRegister(boolean value) {
        this.isStationRegister = value;
    }

    public void createRegisterRow(PdeDevice.PdeDeviceFamily family, long absoluteAddr) {
        isRegisterRow = true;
        absoluteAddress = absoluteAddr;
        // Unlike the address-only overload, the port comes from the device family, and the full
        // address is always stored with no 12-bit trimming.
        port = PdeCommons.getportNumber(family, absoluteAddr);

        PdeDevRegister devRegister = (PdeDevRegister) this.devObject;

        this.isStationRegister = false;

        this.setAddRow(AddToEditor.ADD);
        this.setMMapAddress(new MMapAddress(absoluteAddr, true));
        PdeAddressRange range = devRegister.getAddressRange();
        this.getMMapAddress().setAddressRangeHigh(range.High);
        this.getMMapAddress().setAddressRangeLow(range.Low);

        if (isDocEnabled && (devRegister.getDevType() != PdeDevObject.PdeDevObjectType.MiraSpecialRegister)) {

            if (devRegister.isInEeprom() == true) {
                // The register is an EEPROM Register that was handled the EEPROM parser!
                this.setDescription("<html><u><h3>EEPROM REG :: </h3>" + devRegister.getName() + "</u></html>");
            } else {
                this.setDescription("<html><u>" + devRegister.getName() + "</u></html>");
            }

            // When the doc is activated, mark the parent register that is documented!
        } else {
            this.setDescription(devRegister.getName());
        }

        if (devRegister.getBitFieldList().size() == 1) {
            this.setRowExpansionState(RowExpansionState.DO_NOTHING);
        } else {
            this.setRowExpansionState(RowExpansionState.COLLAPSED);
            createBitFieldRows();
        }
    }
}
