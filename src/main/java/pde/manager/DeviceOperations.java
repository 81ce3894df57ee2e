/*
 * Lists the operations a device may offer, each with a fixed label for display; None stands for no
 * valid operation and carries the label "Invalid Operation".
 */
package pde.manager;

public enum DeviceOperations 
{
	EepromConfiguration("EEPROM Config."),
	EepromEditor("EEPROM Editor"),
	EepromDiffOffline("EEPROM Diff Offline"),
	EepromDiff("EEPROM Diff"),
	SbrEditor("SBR Editor"),
	SbrHexEditor("Sbr Hex Editor"),
	FlashEditor("Flash Editor"),
	Documentation("Documentation"),
	RegistersPciConfiguration("PCI Config. Header"),
	RegistersMemoryMapped("M-Mapped Registers"),
	DeviceConsole("Device Console"),	
	SearchRemoteDevices("Remote Device Search"),
	ProgramEeprom("EEPROM Programmer"),
	ProgramFlash("Flash Programmer"),
	OpenBinFile("Open BIN"),
	SetChipType("Set Chip Type"),
	EepromHexDump("EEPROM Hex-Dump"),
	ConfigureProbeMode("Configure Probe Mode"),
	SerdesEyeWidth("SerDes Eye"),
	Exerciser("Exerciser"),
	TreeView("System Tree View"),
	GlobalErrorMon("Global Errors"),
	ProbeOutputTrace("Probe Trace Output"),
	AHBMemoryMappedInterface("AHB Access"),
	AxiMemoryMappedInterface("AXI Access"),
	EqStatus("Eq Status"),
	RunLicenseWizard("Run License Wizard"),
	ChipView("Chip View"),
	FabricView("Fabric View"),
	ArcticEyescope("Arctic Eyescope"),
	LaneMargin("Lane Margin"),
	None("Invalid Operation");
	
	/**
	 * Set once by the constructor from the literal beside each constant; getOperationDescription
	 * returns it unchanged, for example "EEPROM Config." for EepromConfiguration.
	 */
	private String operationDescription;
	DeviceOperations(String desc)
	{
		operationDescription= desc;
	}
	
	public String getOperationDescription()
	{
		return this.operationDescription;
	}
	
}
