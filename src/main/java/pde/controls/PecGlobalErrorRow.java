package pde.controls;

import pde.Constants;
import pde.device.lib.PdeDeviceKey;

/**
 * <b><code>PecGlobalErrorRow</code></b>
 * <p/>
 * A row of the global error table, holding either device or error values.
 */
public class PecGlobalErrorRow {
	// Generic Row Properties
	private PecUserFormControl.RowExpansionState rowExpansionState =  PecUserFormControl.RowExpansionState.DO_NOTHING;
	/**
	 * Boxed so that null can mean "no check box", which createDeviceCells uses for non-PLX
	 * devices; true and false mean checked and unchecked.
	 */
	private Boolean isRowSelected = false;

	// Device Factor Column Values
	private String deviceId = null;
	private String revision = null;
	private String busId = null;
	private String slotId = null;
	private String funtionId = null;

	// Error Row Column Values
	private String description = null;
	private String errorRegAddr = null;
	private String errorRegValue = null;
	private String errorString = null;

	// Error Info
	private boolean isCriticalError = false;
	private boolean isNewCriticalError = false;
	
	// Generic Row Properties Accessors
	public void setRowExpansionState(PecUserFormControl.RowExpansionState expandRow) {
		// A null state falls back to DO_NOTHING, so the getter never returns null.
		if (expandRow != null) {
			rowExpansionState = expandRow;
		} else {
		    rowExpansionState = PecUserFormControl.RowExpansionState.DO_NOTHING;
		}
	}

	public PecUserFormControl.RowExpansionState getRowExpansionState() {
		return rowExpansionState;
	}

	public void setRowSelected(Boolean selected) {
		isRowSelected = selected;
	}

	public Boolean isRowSelected() {
		return isRowSelected;
	}

	// Device Factor Column Values Accessors
	public void setDeviceId(String devId) {
		deviceId = devId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public String getRevision() {
		return revision;
	}

	public void setBusId(String busId) {
		this.busId = busId;
	}

	public String getBusId() {
		return busId;
	}

	public void setSlotId(String slotId) {
		this.slotId = slotId;
	}

	public String getSlotId() {
		return slotId;
	}

	public void setFuntionId(String funtionId) {
		this.funtionId = funtionId;
	}

	public String getFuntionId() {
		return funtionId;
	}

	// Error Row Column Values Accessors
	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setErrorRegAddr(String errorRegAddr) {
		this.errorRegAddr = errorRegAddr;
	}

	public String getErrorRegAddr() {
		return errorRegAddr;
	}

	public void setErrorRegValue(String errorRegValue) {
		this.errorRegValue = errorRegValue;
	}

	public String getErrorRegValue() {
		return errorRegValue;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	public String getErrorString() {
		return errorString;
	}

	// Error Info Accessors
	public void setCriticalError(boolean isCriticalError) {
		this.isCriticalError = isCriticalError;
	}

	public boolean isCriticalError() {
		return isCriticalError;
	}
	
    public void setNewCriticalError(boolean isNewCriticalError) {
        this.isNewCriticalError = isNewCriticalError;
    }

    public boolean isNewCriticalError() {
        return isNewCriticalError;
    }

	// Row State Booleans
	private boolean isErrorRow = false;

	public boolean isErrorRow() {
		return isErrorRow;
	}

	private boolean isPlxDevice = false;

	public boolean isPlxDevice() {
		return isPlxDevice;
	}

	// Device Key
	PdeDeviceKey key;
	/**
	 * Filled in from outside; this class never computes it.
	 */
	int numSubRows;
	public PdeDeviceKey getRowDevKey() {
		return key;
	}

	public void setRowDevKey(PdeDeviceKey value) {
		key = value;
	}

	public int getNumSubRows() {
		return numSubRows;
	}

	public void setNumSubRows(int value) {
		numSubRows = value;
	}
	
	// Error offset parsed from the hex register address
	public long getErrorOffset() {
		// Throws NumberFormatException if the address is null or not hex; error rows store it as
		// four-digit upper-case hex.
		return Long.parseLong(getErrorRegAddr(), 16);
	}

	// Constructor
	public PecGlobalErrorRow(boolean isErrorRow, boolean isPlxDevice) {
		this.isErrorRow = isErrorRow;
		this.isPlxDevice = isPlxDevice;
	}

	// Create device properties
	public void createDeviceCells() {
		// Device rows start collapsed, while error rows use DO_NOTHING because they cannot expand.
		setRowExpansionState(PecUserFormControl.RowExpansionState.COLLAPSED);

		// The check box is disabled for non-PLX devices
		if (!isPlxDevice)
			setRowSelected(null);
		
		// Values are padded upper-case hex; for example a device ID of 0x8724 becomes "8724" and
		// bus 3 becomes "03".
		setDeviceId(String.format("%04X", key.getPciDeviceId()));
		setRevision(String.format("%02X", key.getPciRevision()));
		setBusId(String.format("%02X", key.getPciBus()));
		setSlotId(String.format("%02X", key.getPciSlot()));
		setFuntionId(String.format("%02X", key.getPciFunction()));
		
	}

	// Create error properties
	public void createErrorCells(GlobalErrorMonitorThread.GlobalErrorData errData, boolean select) {
		setRowExpansionState(PecUserFormControl.RowExpansionState.DO_NOTHING);

		setRowSelected(select);

		Constants.LOGGER.finer("REG ::  " + String.format("%04X", errData.getErrorRegister()) + "      VAL :: "
				+ String.format("%08X", errData.getErrorData())
				+ "     MAX=" + String.format("%08X", Integer.MAX_VALUE));
		
		setErrorRegAddr(String.format("%04X", errData.getErrorRegister()));
		if (getErrorRegAddr().contains("470")) {
			Constants.LOGGER.finer("........break.......");
			
		}
		// Keep only the low 32 bits of the error data
		setErrorRegValue(String.format("%08X", (int) errData.getErrorData()));
		Constants.LOGGER.finer("--??? " + getErrorRegValue());
		
		// The error string is stored as is, so a '%' in it is kept as plain text.
		setErrorString(errData.getErrorString());
		
		setCriticalError(errData.isCriticalError());
		
		setNewCriticalError(errData.isNewCriticalError());
	}

	// Override toString to print row content for debugging
	@Override
	public String toString() {
		// Device rows print their PCI fields and error rows print register, value and text,
		// matching the two kinds of row.
		if (!isErrorRow()) {
			return "<<PdeGlobalErrorRow :: " + deviceId + ":" + revision + ":" + busId + ":" + slotId + ":" + funtionId + ">>";
		} else {
			return "<<PdeGlobalErrorRow :: " + errorRegAddr + ":" + errorRegValue + ":" + errorString + ">>";
		}
	}
}
