package pde.device.lib;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.logging.Level;

import pde.Constants;
import pde.controls.systree.PciCapability;
import pde.utilities.PdePciCabalityException;
import pde.utilities.PdeRegisterAccessException;

/**
 * Walks a non-PLX PCI device's configuration space as a flat register list: the 0x00-0x3C header
 * dwords first, then each standard capability, then each extended capability.
 */
public class PdeNonPlxPciConfigRegisterWalker extends PdeDevRegisterWalker {
	public PdeNonPlxPciConfigRegisterWalker() {
		capabilitiesListIndex = 0;
	}

	@Override
	public void setDevice(PdeDeviceProxy value) throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
		// The base device must be set first, because header type detection and the config reads
		// below both go through it.
		super.setDevice(value);

		// The header type must be known before building, since capability lookups are keyed on it.
		determineHeaderType();

		buildConfigRegisters();

		// Leaves the cursor before the first entry, so the first moveNext lands on index 0.
		resetWalk();
	}

	private ArrayList<PdeDevRegister> capabilitiesList = new ArrayList<PdeDevRegister>();
	/**
	 * The constructor sets this to 0, but setDevice resets it to -1 through resetWalk.
	 */
	int capabilitiesListIndex = -1;
	PdePciCapability.ConfigHeaderType headerType = PdePciCapability.ConfigHeaderType.Invalid;
	PdeDevice.PortType portType = PdeDevice.PortType.PortInvalid;
	protected int percentDone;

	/**
	 * This method determines the header type of the Hardware device.
	 * <p>
	 * Note: This sets the value of the {@link headerType}.
	 * <p>
	 */
	private void determineHeaderType() {
		if (device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.PciType0DeviceFamily)
			headerType = PdePciCapability.ConfigHeaderType.Type0;
		else
			headerType = PdePciCapability.ConfigHeaderType.Type1;
	}

	/**
	 * This method adds a standard set of PCI express capability registers to a
	 * register list. The values are pulled from the array of registers that
	 * represent the current capability.
	 * <p>
	 * 
	 * @param slotImplemented
	 *            Value reported in the capabilities register which states if a
	 *            slot has been implemented.
	 * @param index
	 *            The current index into the {@capRegList}.
	 * @param capRegList
	 *            array of registers that represent the current capability.
	 * @param list
	 *            The list to be added to.
	 * @return The current index into the {@capRegList}
	 */
	private int addPCIExpressCaps(int slotImplemented, int index, PdeDevRegister[] capRegList, ArrayList<PdeDevRegister> list) {
		// Both registers are always taken, whatever the port type; index moves one slot for each
		// register added or skipped.
		list.add(capRegList[index++]); /* Capabilities Register */
		list.add(capRegList[index++]); /* Device Capabilities */

		switch (portType) {
		case RootEventCollector:
			// A Root Event Collector skips the four device control, status and slot templates as
			// one block.
			index += 4;
			break;
		default:
			list.add(capRegList[index++]); /* default Device Control Register */
			list.add(capRegList[index++]); /* default Device Status Register */
			if (slotImplemented == 1) {
				switch (portType) {
				case RootPort:
				case Downstream:
					// Slot registers are added only for root and downstream ports. For other port
					// types with a slot, the index is not moved past the two slot templates.
					list.add(capRegList[index++]); /* default Slot Capabilities
													 * Register */
					list.add(capRegList[index++]); /* default Slot Status
													 * Register */
					break;
				default:
					break;
				}
			}
			else
				index += 2;
			break;
		}

		return (index);
	}

	/**
	 * This method builds a list of all valid registers implemented in a vendor
	 * specific capability.
	 * <p>
	 * 
	 * @param capability
	 *            The current capability being processed.
	 * @param basePointer
	 *            The base address of the capability being processed
	 * @param controlValue
	 *            The values of the control register for the capability
	 * @param capRegList
	 *            The list of register templates to fill in
	 * @return A list of valid registers for the current vendor capability
	 */
	@SuppressWarnings("null")
	private ArrayList<PdeDevRegister> buildVendorCapabilityList(PdePciCapability2 capability, long basePointer, long controlValue,
			PdeDevRegister[] capRegList) {
		ArrayList<PdeDevRegister> list = new ArrayList<PdeDevRegister>();
		list.add(capRegList[0]);

		// The length byte sits in bits 16-23 of the header dword. For example, 0x00140009 gives
		// 0x14 = 20 bytes, which is 5 dwords.
		long lengthInBytes = (controlValue & 0xFF0000L) >>> 16;
		long numDwords = lengthInBytes / 4;
		// Only a remainder of exactly 1 rounds the count up; remainders of 2 and 3 are dropped.
		if ((lengthInBytes % 4) == 1)
			++numDwords;

		// Dword 0 is the header already added. Every later dword reuses the template in slot 1,
		// renamed by its byte offset, so that template must exist.
		for (int i = 1; i < numDwords; ++i) {
			PdeDevRegister reg = (PdeDevRegister) capRegList[1].clone();
			int offset = i * 4;
			reg.setName(String.format("Vendor Specific Capability Ptr %02Xh ", offset));
			list.add(reg);
		}

		return list;
	}

	/**
	 * This method builds the list of all valid registers implemented in a
	 * vendor specific capability.
	 * <p>
	 * 
	 * @param capability
	 *            The current capability being processed.
	 * @param basePointer
	 *            The base address of the capability being processed
	 * @param controlValue
	 *            The values of the control register for the capability
	 * @param capRegList
	 *            The list of register templates to fill in
	 * @return The updated list of valid registers for the current vendor
	 *         capability
	 */
	@SuppressWarnings({ "null", "unused" })
	private ArrayList<PdeDevRegister> buildVendorCapabilityList_Ext(PdePciCapability2 capability, long basePointer,
			long controlValue, PdeDevRegister[] capRegList) {
		ArrayList<PdeDevRegister> list = new ArrayList<PdeDevRegister>();
		// Both header dwords of the extended vendor capability are always listed, even when the
		// length is shorter.
		list.add(capRegList[0]);
		list.add(capRegList[1]);

		// The length comes from bits 20-31 of the dword at base+4, which the dispatcher reads in
		// place of the capability header.
		long lengthInBytes = (controlValue & ~0xFFFFFL) >>> 20;
		long numDwords = lengthInBytes / 4;
		if ((lengthInBytes % 4) == 1)
			++numDwords;

		// Starts at dword 2 because dwords 0 and 1 were added above. Offsets are named as 08h,
		// 0Ch, and so on.
		for (int i = 2; i < numDwords; ++i) {
			PdeDevRegister reg = (PdeDevRegister) capRegList[1].clone();
			int offset = i * 4;
			reg.setName(String.format("Vendor Specific Capability Ptr %02Xh ", offset));
			list.add(reg);
		}

		return list;
	}

	/**
	 * Builds the list of valid registers for the PCI Express capability. The
	 * offset into the capability space is read from the device and determines
	 * if a group of registers are not valid.
	 * <p>
	 * Note: This routine reads from the physical device.
	 * <p>
	 * 
	 * @param capability
	 *            The current capability being processed.
	 * @param basePointer
	 *            The base address of the capability being processed
	 * @param controlValue
	 *            The values of the control register for the capability
	 * @param capRegList
	 *            The list of register templates to fill in
	 * @return The approved list of registers for the PCI Express capability.
	 * @throws DeviceProxyException
	 *             Thrown if there is an error accessing the device
	 * @throws RemoteException
	 *             Thrown if there is an error communicating with the device
	 * @throws PdeRegisterAccessException
	 *             Thrown if there is an error accessing a register in the
	 *             device.
	 */
	private ArrayList<PdeDevRegister> buildCapabilityList_10(PdePciCapability2 capability, long basePointer, long controlValue,
			PdeDevRegister[] capRegList) throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
		ArrayList<PdeDevRegister> list = new ArrayList<PdeDevRegister>();
		boolean isGen2 = false;

		// The port type in bits 20-23 is kept in the field, so the AER builder reads the value set
		// by the most recent PCI Express capability.
		portType = PdeDevice.PortType.convert((int) ((controlValue & 0xF00000L) >>> 20));
		// Bit 24 of the header dword is the slot implemented flag.
		int slotImplemented = (int) ((controlValue & 0x1000000L) >>> 24);

		int index = 0;
		list.add(capRegList[index++]);
		index = addPCIExpressCaps(slotImplemented, index, capRegList, list);
		if ((portType == PdeDevice.PortType.RootPort) || (portType == PdeDevice.PortType.RootEventCollector)) {
			list.add(capRegList[index++]); /* default Root Control Register */
			list.add(capRegList[index++]); /* default Root Capability Register */
		}
		else {
			// Keeps the index aligned past the two root register templates when they do not apply.
			index += 2;
		}

		if (portType != PdeDevice.PortType.RootEventCollector) {
			// Reads the dword at base+0x0C and checks its low four bits. A value of 2 or more turns
			// on the second block of templates. That register does not exist for Root Event Collectors.
			long linkSpeed = device.readCfgRegisterDirect(basePointer + 0x0C);
			linkSpeed &= 0xF;
			if (linkSpeed >= 2)
				isGen2 = true;
		}
		if (isGen2) {
			// The returned index is not needed, because nothing follows this second block.
			addPCIExpressCaps(slotImplemented, index, capRegList, list);
		}

		return list;
	}

	/**
	 * Builds the list of valid registers for the MSI capability. The control
	 * value determines if a group of registers are not valid.
	 * <p>
	 * 
	 * @param capability
	 *            The current capability being processed.
	 * @param basePointer
	 *            The base address of the capability being processed
	 * @param controlValue
	 *            The values of the control register for the capability
	 * @param capRegList
	 *            The list of register templates to fill in
	 * @return The approved list of registers for the MSI capability.
	 */
	private ArrayList<PdeDevRegister> buildCapabilityList_05(PdePciCapability2 capability, long basePointer, long controlValue,
			PdeDevRegister[] capRegList) {
		ArrayList<PdeDevRegister> list = new ArrayList<PdeDevRegister>();
		boolean is64bit = false;
		boolean isVectorMaskingCapable = false;

		// Bit 23 of the header dword is the 64-bit address flag; bit 24 is the per-vector masking
		// flag.
		if (((controlValue & 0x800000L) >>> 23) == 1)
			is64bit = true;
		else
			is64bit = false;
		if (((controlValue & 0x1000000L) >>> 24) == 1)
			isVectorMaskingCapable = true;
		else
			isVectorMaskingCapable = false;

		int i = 0;
		list.add(capRegList[i++]); /* Entry 0: Msg Control */
		list.add(capRegList[i++]); /* Entry 1: Msg Address */
		if (is64bit)
			list.add(capRegList[i++]); /* Entry 2: Msg Upper Address */
		else
			i++;
		list.add(capRegList[i++]); /*
		 * Entry 3: Data OR Upper Address
		 */
		if (isVectorMaskingCapable) {
			list.add(capRegList[i++]); /*
			 * Entry 4: Vector Mask OR Data
			 */
			list.add(capRegList[i++]); /*
			 * Entry 5: Pending Bits/Upper Data
			 */
		}
		return list;
	}

	/**
	 * Builds the list of valid registers for the Advanced Error Capability
	 * reporting (AER) extended capability.
	 * <p>
	 * 
	 * @param capability
	 *            The current capability being processed.
	 * @param basePointer
	 *            The base address of the capability being processed
	 * @param controlValue
	 *            The values of the control register for the capability
	 * @param capRegList
	 *            The list of register templates to fill in
	 * @return The approved list of registers for the AER capability.
	 */
	private ArrayList<PdeDevRegister> buildCapabilityListExt_01(PdePciCapability2 capability, long basePointer, long controlValue,
			PdeDevRegister[] capRegList) {
		ArrayList<PdeDevRegister> list = new ArrayList<PdeDevRegister>();
		for (int i = 0; i < capRegList.length; ++i) {
			// The first 11 templates are always included. Later ones are added only for root ports
			// and root event collectors; for any other port the loop stops at the first of them.
			if (i < 11) {
				list.add(capRegList[i]);
			}
			else if ((portType == PdeDevice.PortType.RootPort) || (portType == PdeDevice.PortType.RootEventCollector)) {
				list.add(capRegList[i]);
			}
			else {
				break;
			}
		}

		return list;
	}

	/**
	 * This method dispatches the custom register build operation based on the
	 * capability.
	 * <p>
	 * 
	 * @param capability
	 *            The current capability being processed.
	 * @param basePointer
	 *            The base address of the capability being processed
	 * @param controlValue
	 *            The values of the control register for the capability
	 * @param capRegList
	 *            The list of register templates to fill in
	 * @return The updated list of valid registers for the current capability
	 * @throws DeviceProxyException
	 *             Thrown if there is an error accessing the device
	 * @throws RemoteException
	 *             Thrown if there is an error communicating with the device
	 * @throws PdeRegisterAccessException
	 *             Thrown if there is an error accessing a register in the
	 *             device.
	 */
	private PdeDevRegister[] getUpdatedCapabilities(PdePciCapability2 capability, long basePointer, long controlValue,
			PdeDevRegister[] capRegList) throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
		ArrayList<PdeDevRegister> list = null;
		PdeDevRegister[] updatedCapRegList = new PdeDevRegister[0];
		String methodName = "";

		// Capabilities without a builder here keep their full template list unchanged.
		switch (PciCapability.CAPABILITY.getCapability(capability.getCapType(), capability.getId())) {
		case PCI_CAP_VNDR:
			methodName = "buildVendorCapabilityList";
			break;
		case PCI_CAP_EXP:
			methodName = "buildCapabilityList_10";
			break;
		case PCI_CAP_MSI:
			methodName = "buildCapabilityList_05";
			break;
		case PCIE_CAP_AER:
			methodName = "buildCapabilityListExt_01";
			break;
		case PCIE_CAP_VEND:
			methodName = "buildVendorCapabilityList_Ext";
			// The extended vendor builder needs the dword at base+4, not the capability header, so
			// controlValue is replaced before dispatch.
			controlValue = device.readCfgRegisterDirect(basePointer + 4);
			break;
		default:
			break;
		}

		if (methodName.equals("")) {
			updatedCapRegList = capRegList;
		}
		else {
			// Builders are found by name through reflection, so each case above must name a
			// private method with exactly this signature. The parameter types use the runtime
			// class of capability, so a subclass of PdePciCapability2 would not match.
			Class<?>[] parameterTypes = { capability.getClass(), long.class, long.class, capRegList.getClass() };
			Class<?> c = null;
			try {
				c = Class.forName(this.getClass().getName());
			}
			catch (ClassNotFoundException e) {
				Constants.LOGGER.log(Level.SEVERE, "Class not found", e);
			}
			Method m = null;
			try {
				m = c.getDeclaredMethod(methodName, parameterTypes);
			}
			catch (SecurityException e) {
				Constants.LOGGER.log(Level.SEVERE, "Security Exception", e);
			}
			catch (NoSuchMethodException e) {
				Constants.LOGGER.log(Level.SEVERE, "No such method", e);
			}
			Object[] o = { capability, basePointer, controlValue, capRegList };
			try {
				list = (ArrayList<PdeDevRegister>) m.invoke(this, o);
			}
			catch (IllegalArgumentException e) {
				Constants.LOGGER.log(Level.SEVERE, "Illegal Argument", e);
			}
			catch (IllegalAccessException e) {
				Constants.LOGGER.log(Level.SEVERE, "Illegal Access", e);
			}
			catch (InvocationTargetException e) {
				Constants.LOGGER.log(Level.SEVERE, "Invocation Target Exception", e);
				Throwable cause = e.getCause();
				if (cause instanceof PdeRegisterAccessException)
					throw (PdeRegisterAccessException) cause;
				if (cause instanceof DeviceProxyException)
					throw (DeviceProxyException) cause;
				if (cause instanceof RemoteException)
					throw (RemoteException) cause;
			}
			// When a lookup or invoke fails other than by a device error, only a log entry is
			// written. m or list then stays null, and dereferencing it throws NullPointerException.
			updatedCapRegList = list.toArray(new PdeDevRegister[0]);
		}

		return updatedCapRegList;
	}

	/**
	 * Builds a list of registers for each implemented capability
	 * <p>
	 * 
	 * @throws DeviceProxyException
	 *             Thrown if there is a device access error
	 * @throws PdeRegisterAccessException
	 *             Thrown if there is an error accessing a register in the
	 *             device.
	 */
	private void buildConfigRegisters() throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
		// Starts one dword below 0, so the first pass reads offset 0. The loop reads sixteen
		// dwords, 0x00 through 0x3C.
		long csrAddr = -4; /* Start with a pre walker pointer */

		/* Add the header registers to the list. This includes padding */
		while (csrAddr + 4 < 0x40) {
			csrAddr += 4;
			PdeDevRegister reg = device.readCfgRegister(csrAddr);
			capabilitiesList.add(reg);
		}

		// The dword at 0x34 holds the first capability pointer. Zero means there is no standard
		// capability list.
		long firstCapAddr = device.readCfgRegisterDirect(0x34);
		if (firstCapAddr != 0)
			traverseCapabilities(false, firstCapAddr);

		// The extended list is always tried at 0x100. traverseCapabilities stops at once on an
		// all-zero or all-ones header.
		traverseCapabilities(true, 0x100);

	}

	/**
	 * The primary worker method that performs the register builder processing.
	 * Capabilities are iterated across until a "0" pointer is found.
	 * 
	 * <p>
	 * 
	 * @param isExtendedPci
	 *            Indicates if the start point is PCI Express
	 * @param capStartPtr
	 *            The starting pointer into the capability register space
	 * @throws PdeRegisterAccessException
	 *             Thrown if there is an error accessing a register in the
	 *             device.
	 * @throws DeviceProxyException
	 *             Thrown if there is an error reading from the device
	 * @throws RemoteException
	 *             Thrown if there is an error communicating with the device
	 */
	private void traverseCapabilities(boolean isExtendedPci, long capStartPtr) throws PdeRegisterAccessException,
			DeviceProxyException, RemoteException {
		long currCapPtr;
		PdeDevRegister currCapReg = null;

		try {
			// A failed first read ends the walk quietly instead of throwing.
			currCapReg = device.readCfgRegister(capStartPtr);
			currCapPtr = capStartPtr;
			if (isExtendedPci)
				if ((currCapReg.getValue() == 0) || (currCapReg.getValue() == -1L)) {
					currCapPtr = 0;
				}
		}
		catch (Exception ex) {
			currCapPtr = 0;
		}

		while (currCapPtr != 0) {
			PdePciCapability2 currentCapability = null;
			if (currCapReg == null) {
				currCapPtr = 0;
				continue;
			}

			try {
				// An unknown capability type ends the walk. The capabilities found so far are
				// kept.
				currentCapability = PdeCommonDataMgr.Mgr.getPciCapabilitiesMgr2().getCapability(currCapReg, headerType);
			}
			catch (PdePciCabalityException ex) {
				currCapPtr = 0;
				continue;
			}

			/* Sanity check to guard against infinite looping */
			if ((currCapReg.getAbsoluteAddress() == capStartPtr)
					&& (currentCapability.getId() == 255)) {
				currCapPtr = 0;
				continue;
			}

			PdeDevRegister[] capRegList = PdeCommonDataMgr.Mgr.getCapabilityRegList(currentCapability.getId(), isExtendedPci, headerType);
			if ((capRegList == null) || (capRegList.length == 0)) {
				currCapPtr = 0;
				continue;
			}

			if (capRegList[0] != null) {
				// The header is cloned from its template so the shared template is not changed,
				// then the value and location read from the device are copied onto it.
				PdeDevRegister capReg = (PdeDevRegister) capRegList[0].clone();
				capReg.setValue(currCapReg.getValue());
				capReg.setAbsoluteAddress(currCapReg.getAbsoluteAddress());
				capReg.setDisableOnNonMgmtPort(currCapReg.isDisableOnNonMgmtPort());
				capReg.setEepromAddress(currCapReg.getEepromAddress());
				capReg.setPort(currCapReg.getPort());
				capReg.setIndex(currCapReg.getIndex());
				capabilitiesList.add(capReg);

				// Offset from the base address of the capability.
				long offset = 0;

				// Variable-size capabilities shrink the template list to the registers that are
				// actually present.
				if (currentCapability.getVariableSize())
					capRegList = getUpdatedCapabilities(currentCapability, currCapPtr, currCapReg.getValue(), capRegList);

				// Each following template is read at the capability base plus 4 times its position
				// in the list. Templates that were dropped therefore close up the offsets.
				for (int i = 1; i < capRegList.length; ++i) {
					offset += 4;
					PdeDevRegister cloneReg = (PdeDevRegister) capRegList[i].clone();
					capReg = device.readCfgRegister(currCapPtr + offset);
					cloneReg.setValue(capReg.getValue());
					cloneReg.setAbsoluteAddress(capReg.getAbsoluteAddress());
					cloneReg.setDisableOnNonMgmtPort(capReg.isDisableOnNonMgmtPort());
					cloneReg.setEepromAddress(capReg.getEepromAddress());
					cloneReg.setPort(capReg.getPort());
					cloneReg.setIndex(capReg.getIndex());
					capabilitiesList.add(cloneReg);
				}
			}
			else {
				Constants.LOGGER.log(Level.INFO,
						"Found Unknown capability Id in device " + device.getFullName()
								+ " at address " + Long.toHexString(currCapPtr) + "\n"
								+ currentCapability);
			}

			/* Check to see if we have found the next cap */
			if (currentCapability.getCapType() == PdePciCapability.PciCapabilityType.Pci) {
				// A standard capability keeps its next pointer in bits 8-15; for example, 0x5001
				// gives 0x50.
				currCapPtr = currCapReg.getValue() & 0xFF00;
				currCapPtr = currCapPtr >>> 8;
			}
			else {
				// An extended capability keeps its next pointer in bits 20-31; for example,
				// 0x14810001 gives 0x148.
				currCapPtr = currCapReg.getValue() & 0xFFF00000L;
				currCapPtr = (currCapPtr >>> 20) & 0xFFF;
			}

			/* seek to the new (if any) cap ptr */
			try {
				currCapReg = device.readCfgRegister(currCapPtr);
			}
			catch (Exception ex) {
				// A failed read of the next capability ends the walk, and the registers collected
				// so far are kept.
				currCapPtr = 0L;
			}
		}
	}

	/**
	 * Perform any initialization which needs to be done per screen refresh
	 */
	@Override
	public void refreshRegisters() {
		/* Determine header type */
		if (headerType == PdePciCapability.ConfigHeaderType.Invalid) {
			determineHeaderType();
		}
	}

	// Iterator based implementation
	@Override
	public boolean moveNext() {
		++capabilitiesListIndex;
		// Returns false once the cursor passes the last register. The index keeps growing on each
		// call.
		return capabilitiesListIndex < capabilitiesList.size();
	}

	@Override
	public void resetWalk() {
		percentDone = 0;
		capabilitiesListIndex = -1;
	}

	@Override
	public PdeDevRegister getCurrent() {
		// Valid only after moveNext has returned true; at -1 or past the end, get throws.
		return capabilitiesList.get(capabilitiesListIndex);
	}

	@Override
	public int getPercentDone() {
		// Integer division by 64, so the result is 0 for the first 64 entries and then climbs by
		// one every 64.
		percentDone = capabilitiesListIndex / 64;
		return percentDone;
	}
}
