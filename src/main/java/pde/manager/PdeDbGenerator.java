// Writes the plainest working data files the editor reads at start: the device info db, the device
// images (db and raw db) of the licence-free devices, of the Capella2 switch and the Atlas chip the
// device stand-in simulates and of non-PLX PCI devices, the PCI capability databases, the port
// configurations, the error-register lists, the probe-mode setup of the Capella2 family and the
// Atlas serial boot ROM with its flash image. The build runs it against the same compiled classes,
// because several of the serialized classes declare no serialVersionUID, so files written by
// another build of them would not load. Register names and offsets are those of the PCI and PCI
// Express specifications and the offsets the code itself reads; nothing chip-specific beyond that.
package pde.manager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import pde.controls.systree.PciCapability;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDbImageWriter;
import pde.device.lib.PdeDevAddressMapper;
import pde.device.lib.PdeDevBitField;
import pde.device.lib.PdeDevPort;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeEepromCrcCalculator;
import pde.device.lib.PdePciCapabilitiesMgr;
import pde.device.lib.PdePciCapabilitiesMgr2;
import pde.device.lib.PdePciCapability;
import pde.device.lib.PdePciCapability.ConfigHeaderType;
import pde.device.lib.PdePciCapability.PciCapabilityType;
import pde.device.lib.PdePciCapability2;
import pde.device.lib.PdePortAttributes;
import pde.device.lib.PdeRawDevice;
import pde.device.lib.atlas.PdeAtlasSbrBinImageWriter;
import pde.device.lib.atlas.SBR_BLOCK_TYPE;
import pde.device.lib.atlas.SbrBlock;
import pde.device.lib.atlas.SbrImageInfo;
import pde.device.lib.atlas.SerialBootRom;
import pde.utilities.BitAddressRange;
import pde.utilities.PdeCommons;
import pde.utilities.PdeNameValuePair;

/**
 * Builds the data files into the folder given as args[0] (the build passes
 * ${project.basedir}/db). The editor opens them from bin/ as ../db/..., and
 * PdeCommonDataMgr.create("../", ...) opens the capability files as ../db/....
 */
public class PdeDbGenerator {

	/** Config space dwords named in every device image: the whole 4 KB of port 0 */
	private static final int CONFIG_DWORDS = 0x400;

	/**
	 * EEPROM dwords mirrored from config space, dword i holding the config dword at 4*i
	 * (0x000-0x1FC); the CRC dword follows them. PdeEepromRegisterWalker needs more than 100 of
	 * them, and the 8114 image reader takes the port type from byte 105 (config 0x69).
	 */
	private static final int EEPROM_DWORDS = 0x80;

	/**
	 * Written into the low 16 bits of dword 0 of the PLX_DEVICES and CAPELLA2 images, under the
	 * device ID.
	 */
	private static final int PLX_VENDOR_ID = PdeCommons.PLX_VENDOR_ID;

	/** absolute address the capability databases give to every register but the first of a capability */
	private static final long NO_ADDRESS = 65535L;

	// Register names of the capability structures, one per dword in the order of the specifications

	private static final String[] PM_REGS = { "Power Management Capabilities",
			"Power Management Control/Status" };

	private static final String[] VPD_REGS = { "VPD Address", "VPD Data" };

	private static final String[] SLOTID_REGS = { "Slot Identification" };

	/** 64-bit address with per-vector masking: the full template list the MSI builder selects from */
	private static final String[] MSI_REGS = { "MSI Message Control", "MSI Message Address",
			"MSI Message Upper Address", "MSI Message Data", "MSI Mask Bits", "MSI Pending Bits" };

	private static final String[] PCIX_TYPE0_REGS = { "PCI-X Command", "PCI-X Status" };

	private static final String[] PCIX_TYPE1_REGS = { "PCI-X Secondary Status", "PCI-X Bridge Status",
			"PCI-X Upstream Split Transaction Control", "PCI-X Downstream Split Transaction Control" };

	private static final String[] VNDR_REGS = { "Vendor Specific Capability", "Vendor Specific Data" };

	private static final String[] SSVID_REGS = { "Subsystem ID Capability", "Subsystem Vendor ID / Subsystem ID" };

	private static final String[] PCIE_REGS = { "PCI Express Capabilities", "Device Capabilities",
			"Device Control / Device Status", "Link Capabilities", "Link Control / Link Status",
			"Slot Capabilities", "Slot Control / Slot Status", "Root Control / Root Capabilities", "Root Status",
			"Device Capabilities 2", "Device Control 2 / Device Status 2", "Link Capabilities 2",
			"Link Control 2 / Link Status 2", "Slot Capabilities 2", "Slot Control 2 / Slot Status 2" };

	private static final String[] MSIX_REGS = { "MSI-X Message Control", "MSI-X Table Offset / Table BIR",
			"MSI-X PBA Offset / PBA BIR" };

	private static final String[] AER_REGS = { "AER Extended Capability Header", "Uncorrectable Error Status",
			"Uncorrectable Error Mask", "Uncorrectable Error Severity", "Correctable Error Status",
			"Correctable Error Mask", "Advanced Error Capabilities and Control", "Header Log 1", "Header Log 2",
			"Header Log 3", "Header Log 4", "Root Error Command", "Root Error Status",
			"Error Source Identification" };

	private static final String[] VC_REGS = { "VC Extended Capability Header", "Port VC Capability 1",
			"Port VC Capability 2", "Port VC Control / Port VC Status", "VC Resource Capability (0)",
			"VC Resource Control (0)", "VC Resource Status (0)" };

	private static final String[] DSN_REGS = { "DSN Extended Capability Header", "Serial Number Low",
			"Serial Number High" };

	private static final String[] PB_REGS = { "Power Budgeting Extended Capability Header", "Data Select",
			"Data", "Power Budget Capability" };

	private static final String[] VSEC_REGS = { "Vendor-Specific Extended Capability Header",
			"Vendor-Specific Header" };

	private static final String[] ACS_REGS = { "ACS Extended Capability Header", "ACS Capability / ACS Control" };

	private static final String[] ARI_REGS = { "ARI Extended Capability Header", "ARI Capability / ARI Control" };

	private static final String[] SRIOV_REGS = { "SR-IOV Extended Capability Header", "SR-IOV Capabilities",
			"SR-IOV Control / SR-IOV Status", "InitialVFs / TotalVFs", "NumVFs / Function Dependency Link",
			"First VF Offset / VF Stride", "VF Device ID", "Supported Page Sizes", "System Page Size", "VF BAR0",
			"VF BAR1", "VF BAR2", "VF BAR3", "VF BAR4", "VF BAR5", "VF Migration State Array Offset" };

	private static final String[] LTR_REGS = { "LTR Extended Capability Header",
			"Max Snoop Latency / Max No-Snoop Latency" };

	private static final String[] L1PM_REGS = { "L1 PM Substates Extended Capability Header",
			"L1 PM Substates Capabilities", "L1 PM Substates Control 1", "L1 PM Substates Control 2" };

	private static final String[] DVSEC_REGS = { "DVSEC Extended Capability Header",
			"Designated Vendor-Specific Header 1" };

	/** fallback entry (ID 0xFF) the capability managers return for an ID they do not know */
	private static final String[] UNKNOWN_REGS = { "Unknown Capability" };

	/**
	 * One capability of the databases: kind, ID, header type it applies to (Invalid for both),
	 * register names and whether a walker builder trims it to the registers present.
	 */
	private static class CapDef {
		PciCapabilityType type;
		int id;
		ConfigHeaderType headerType;
		String[] regs;
		boolean variable;

		CapDef(PciCapabilityType type, int id, ConfigHeaderType headerType, String[] regs, boolean variable) {
			this.type = type;
			this.id = id;
			this.headerType = headerType;
			this.regs = regs;
			this.variable = variable;
		}

		String getName() {
			PciCapability.CAPABILITY cap = PciCapability.CAPABILITY.getCapability(type, id);
			return (cap != null) ? cap.getDescription() : regs[0];
		}
	}

	/**
	 * Standard and extended capabilities of the databases. MSI, PCI Express, vendor specific (0x09),
	 * AER and DVSEC are variable: PdeNonPlxPciConfigRegisterWalker trims them with its builders.
	 */
	private static final CapDef[] CAPS = {
			new CapDef(PciCapabilityType.Pci, 0x01, ConfigHeaderType.Invalid, PM_REGS, false),
			new CapDef(PciCapabilityType.Pci, 0x03, ConfigHeaderType.Invalid, VPD_REGS, false),
			new CapDef(PciCapabilityType.Pci, 0x04, ConfigHeaderType.Invalid, SLOTID_REGS, false),
			new CapDef(PciCapabilityType.Pci, 0x05, ConfigHeaderType.Invalid, MSI_REGS, true),
			new CapDef(PciCapabilityType.Pci, 0x07, ConfigHeaderType.Type0, PCIX_TYPE0_REGS, false),
			new CapDef(PciCapabilityType.Pci, 0x07, ConfigHeaderType.Type1, PCIX_TYPE1_REGS, false),
			new CapDef(PciCapabilityType.Pci, 0x09, ConfigHeaderType.Invalid, VNDR_REGS, true),
			new CapDef(PciCapabilityType.Pci, 0x0D, ConfigHeaderType.Invalid, SSVID_REGS, false),
			new CapDef(PciCapabilityType.Pci, 0x10, ConfigHeaderType.Invalid, PCIE_REGS, true),
			new CapDef(PciCapabilityType.Pci, 0x11, ConfigHeaderType.Invalid, MSIX_REGS, false),
			new CapDef(PciCapabilityType.Pci, 0xFF, ConfigHeaderType.Invalid, UNKNOWN_REGS, false),
			new CapDef(PciCapabilityType.PcieExtended, 0x0001, ConfigHeaderType.Invalid, AER_REGS, true),
			new CapDef(PciCapabilityType.PcieExtended, 0x0002, ConfigHeaderType.Invalid, VC_REGS, false),
			new CapDef(PciCapabilityType.PcieExtended, 0x0003, ConfigHeaderType.Invalid, DSN_REGS, false),
			new CapDef(PciCapabilityType.PcieExtended, 0x0004, ConfigHeaderType.Invalid, PB_REGS, false),
			new CapDef(PciCapabilityType.PcieExtended, 0x000B, ConfigHeaderType.Invalid, VSEC_REGS, false),
			new CapDef(PciCapabilityType.PcieExtended, 0x000D, ConfigHeaderType.Invalid, ACS_REGS, false),
			new CapDef(PciCapabilityType.PcieExtended, 0x000E, ConfigHeaderType.Invalid, ARI_REGS, false),
			new CapDef(PciCapabilityType.PcieExtended, 0x0010, ConfigHeaderType.Invalid, SRIOV_REGS, false),
			new CapDef(PciCapabilityType.PcieExtended, 0x0018, ConfigHeaderType.Invalid, LTR_REGS, false),
			new CapDef(PciCapabilityType.PcieExtended, 0x001E, ConfigHeaderType.Invalid, L1PM_REGS, false),
			new CapDef(PciCapabilityType.PcieExtended, 0x0023, ConfigHeaderType.Invalid, DVSEC_REGS, true),
			new CapDef(PciCapabilityType.PcieExtended, 0xFF, ConfigHeaderType.Invalid, UNKNOWN_REGS, false) };

	/** Type 1 (bridge) configuration header, dwords 0x00-0x3C */
	private static final String[] TYPE1_HEADER = { "Vendor ID / Device ID", "Command / Status",
			"Revision ID / Class Code", "Cache Line Size / Primary Latency Timer / Header Type / BIST",
			"Base Address 0", "Base Address 1",
			"Primary Bus Number / Secondary Bus Number / Subordinate Bus Number / Secondary Latency Timer",
			"I/O Base / I/O Limit / Secondary Status", "Memory Base / Memory Limit",
			"Prefetchable Memory Base / Prefetchable Memory Limit", "Prefetchable Base Upper 32 Bits",
			"Prefetchable Limit Upper 32 Bits", "I/O Base Upper 16 Bits / I/O Limit Upper 16 Bits",
			"Capabilities Pointer", "Expansion ROM Base Address", "Interrupt Line / Interrupt Pin / Bridge Control" };

	/** Type 0 (endpoint) configuration header, dwords 0x00-0x3C */
	private static final String[] TYPE0_HEADER = { "Vendor ID / Device ID", "Command / Status",
			"Revision ID / Class Code", "Cache Line Size / Latency Timer / Header Type / BIST", "Base Address 0",
			"Base Address 1", "Base Address 2", "Base Address 3", "Base Address 4", "Base Address 5",
			"Cardbus CIS Pointer", "Subsystem Vendor ID / Subsystem ID", "Expansion ROM Base Address",
			"Capabilities Pointer", "Reserved", "Interrupt Line / Interrupt Pin / Min_Gnt / Max_Lat" };

	/**
	 * The licence-free PLX devices: device ID, chip revision (PdeDeviceInfo revisions), PCI
	 * Revision ID register value, as the device stand-in (stubs/pde_cmn_api_mgr.c) reports them.
	 */
	private static final int[][] PLX_DEVICES = {
			{ 0x8111, 0xAA, 0x10 },
			{ 0x8112, 0xAA, 0x10 },
			{ 0x8114, 0xAA, 0xAA } };

	/** The Capella2 switch of the device stand-in (functions A and B): device ID, chip revision, PCI Revision ID */
	private static final int[] CAPELLA2 = { 0x1009, 0xAA, 0xAA };
	/** Its stations, and the 3-bit port configuration of each in register 0x300 (4 = x4x4x4x4) */
	private static final int CAPELLA2_STATIONS = 6;
	/**
	 * Only the key of pde_port_config.db uses this, in hex: station 0 gets "1009:4:0".
	 */
	private static final int CAPELLA2_PORT_CFG = 4;

	/** PCI Express capability of 8111/8112: Pde8111LaneStatusFactory reads Link Capabilities at 0x6C */
	private static final int SLC_PCIE_CAP = 0x60;
	/** PCI Express capability of the 8114: Pde8114LaneStatusFactory reads Link Capabilities at 0x74 */
	private static final int PBRIDGE_PCIE_CAP = 0x68;
	/** Virtual Channel capability of the 8114; bit 17 of 0x118 is VC Negotiation Pending, its lane status bit */
	private static final int VC_CAP = 0x100;

	/** The Atlas chip (licensed family) as the device stand-in reports it: chip id and chip revision */
	private static final int ATLAS_ID = 0xC010;
	/**
	 * Used both as the chip revision and as the Revision ID byte: 0x06040000 | 0xAA = 0x060400AA.
	 */
	private static final int ATLAS_REV = 0xAA;
	/** PCI Express capability of the Atlas functions; the error monitor reads Device Status at 0x70 */
	private static final int ATLAS_PCIE_CAP = 0x68;
	/** Advanced error reporting capability of the Atlas ports */
	private static final int ATLAS_AER_CAP = 0x100;

	/**
	 * @param args args[0] the db folder to write into
	 */
	public static void main(String[] args) throws Exception {
		// Without a folder argument nothing is written, and the exit status is 1.
		if (args.length < 1) {
			System.err.println("usage: PdeDbGenerator <db folder>");
			System.exit(1);
		}
		File dbDir = new File(args[0]);
		// An existing folder is reused. The files written here are overwritten, and other files
		// are left in place.
		if (!dbDir.isDirectory() && !dbDir.mkdirs()) {
			throw new IOException("Cannot create " + dbDir);
		}

		// PdeDevAddressMapper.BuildMapsFromPortInfo logs its map into buildlog/ of the working
		// directory; a folder made here only for that is removed again at the end.
		File buildLog = new File("buildlog");
		// True only when this run created the folder, so an existing buildlog and its contents are
		// never deleted.
		boolean madeBuildLog = !buildLog.exists() && buildLog.mkdir();
		try {
			// Keyed by lower-case hex device IDs without a prefix, such as "8111", "1009" and
			// "c010".
			HashMap<String, PdeDeviceInfo> infoMap = new HashMap<String, PdeDeviceInfo>();

			// d is {device ID, chip revision, PCI Revision ID}. files[0] is the register db and
			// files[1] is the raw db.
			for (int[] d : PLX_DEVICES) {
				String[] files = writePlxDevice(dbDir, d[0], buildPlxDevice(d[0], d[1], d[2]));
				infoMap.put(Integer.toHexString(d[0]), buildPlxDeviceInfo(d[0], d[1], files[0], files[1]));
			}

			String[] c2Files = writePlxDevice(dbDir, CAPELLA2[0], buildPlxDevice(CAPELLA2[0], CAPELLA2[1], CAPELLA2[2]));
			infoMap.put(Integer.toHexString(CAPELLA2[0]), buildCapella2DeviceInfo(c2Files[0], c2Files[1]));
			writePortConfigs(dbDir);

			String[] atlasFiles = writePlxDevice(dbDir, ATLAS_ID, buildAtlasDevice());
			infoMap.put(Integer.toHexString(ATLAS_ID), buildAtlasDeviceInfo(atlasFiles[0], atlasFiles[1]));

			// createNonPlxDevice reads only the db file of the entry of PexPciType0 / PexPciType1
			PdeDevice.PdeDeviceTypes[] nonPlxTypes = { PdeDevice.PdeDeviceTypes.PexPciType0,
					PdeDevice.PdeDeviceTypes.PexPciType1 };
			// The two types differ only in the header template and the file name, and no raw db is
			// written for them.
			for (PdeDevice.PdeDeviceTypes type : nonPlxTypes) {
				boolean type1 = (type == PdeDevice.PdeDeviceTypes.PexPciType1);
				String dbFile = type1 ? "pex_device_pci_type1.db" : "pex_device_pci_type0.db";
				writeDevice(buildNonPlxDevice(type.getDeviceId(), type1), new File(dbDir, dbFile));
				infoMap.put(Integer.toHexString(type.getDeviceId()), buildNonPlxDeviceInfo(type, dbFile));
			}
			// Written once, after every device entry has been added to the one serialized map.
			writeObject(infoMap, new File(dbDir, "pex_device_info.db"));

			writeCapabilityFiles(dbDir);
			writeErrorLists(dbDir);
			writeProbeSetup(dbDir);
			writeAtlasSbr(dbDir);
		} finally {
			if (madeBuildLog) {
				File[] logs = buildLog.listFiles();
				if (logs != null) {
					for (File f : logs) {
						// Only files directly in the folder are removed. File.delete fails on a
						// non-empty folder, so a nested folder would keep buildLog in place.
						f.delete();
					}
				}
				buildLog.delete();
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// Device images
	// ------------------------------------------------------------------------------------------

	/**
	 * Config space of a licence-free bridge, the capability chain as the device stand-in has it:
	 * type 1 header, 0x34 -> Power Management (0x40) -> MSI -> PCI Express. 8111/8112: MSI 32-bit at
	 * 0x50, PCI Express at 0x60 (port type 7, PCI Express to PCI bridge). 8114 and the Capella2 port
	 * 0: MSI 64-bit at 0x48, PCI Express at 0x68 (port type 7; Capella2 5, upstream x4 8 GT/s), then the
	 * Virtual Channel capability at 0x100 that holds the lane status bit. All other dwords are
	 * reserved; values are the reset values the offline device starts with.
	 */
	private static PdeDevice buildPlxDevice(int id, int chipRev, int pciRev) throws Exception {
		// One entry per config dword: byte offset o is index o / 4, so 0x68 is index 26.
		String[] names = new String[CONFIG_DWORDS];
		long[] values = new long[CONFIG_DWORDS];
		boolean[] reserved = new boolean[CONFIG_DWORDS];
		// Every dword starts as a reserved "Reserved" with value 0; place clears the flag only for
		// the named registers.
		fillReserved(names, reserved, "Reserved");

		place(names, reserved, 0x00, TYPE1_HEADER);
		// The cast comes before the shift. In int, 0x8111 << 16 is 0x81110000, a negative value
		// that would sign-extend into the long.
		values[0x00 / 4] = ((long) id << 16) | PLX_VENDOR_ID;
		values[0x04 / 4] = 0x00100000L; // Status: capabilities list
		// The low byte is pciRev: 0x06040000 | 0x10 = 0x06040010 for 8111 and 8112.
		values[0x08 / 4] = 0x06040000L | pciRev; // class 06 (bridge), 04 (PCI-to-PCI)
		values[0x0C / 4] = 0x00010000L; // header type 1
		values[0x34 / 4] = 0x40;
		place(names, reserved, 0x40, PM_REGS);

		int pcieCap;
		if (isSlcBridge(id)) {
			pcieCap = SLC_PCIE_CAP;
			values[0x40 / 4] = 0x00035001L; // ID 01, next 0x50, PM version 3
			// 32-bit MSI has no upper address, so three dwords fill 0x50 to 0x58, ahead of PCI
			// Express at 0x60.
			place(names, reserved, 0x50, new String[] { MSI_REGS[0], MSI_REGS[1], MSI_REGS[3] });
			values[0x50 / 4] = 0x00006005L; // ID 05, next 0x60, 32-bit
			// The next-pointer byte, bits 15:8, is 0, so the standard chain ends here.
			values[pcieCap / 4] = 0x00710010L; // ID 10, next 0, version 1, port type 7
			values[(pcieCap + 0x0C) / 4] = 0x00000411L; // Link Capabilities: x1, 2.5 GT/s, L0s
			// Bits 25:20 of 0x00110000 give width 1, the field the lane-status range reads.
			values[(pcieCap + 0x10) / 4] = 0x00110000L; // Link Status: x1, 2.5 GT/s
		}
		else {
			pcieCap = PBRIDGE_PCIE_CAP;
			values[0x40 / 4] = 0x00034801L; // ID 01, next 0x48, PM version 3
			// 64-bit MSI without masking takes four dwords, 0x48 to 0x54, and leaves 0x58 to 0x64
			// reserved before 0x68.
			place(names, reserved, 0x48, new String[] { MSI_REGS[0], MSI_REGS[1], MSI_REGS[2], MSI_REGS[3] });
			values[0x48 / 4] = 0x00806805L; // ID 05, next 0x68, 64-bit
			// CAPELLA2 takes this branch because isSlcBridge is false for 0x1009.
			if (id == CAPELLA2[0]) {
				values[pcieCap / 4] = 0x00520010L; // ID 10, next 0, version 2, port type 5 (upstream switch port)
				values[(pcieCap + 0x0C) / 4] = 0x00000443L; // Link Capabilities: x4, 8 GT/s, L0s
				// Bits 25:20 of 0x00430000 give width 4.
				values[(pcieCap + 0x10) / 4] = 0x00430000L; // Link Status: x4, 8 GT/s
			}
			else {
				values[pcieCap / 4] = 0x00710010L; // ID 10, next 0, version 1, port type 7
				values[(pcieCap + 0x0C) / 4] = 0x00000441L; // Link Capabilities: x4, 2.5 GT/s, L0s
				// Bits 25:20 of 0x00410000 give width 4.
				values[(pcieCap + 0x10) / 4] = 0x00410000L; // Link Status: x4, 2.5 GT/s
			}
			// VC sits in extended space, so the PCI Express next pointer stays 0. VC Resource
			// Status (0) is its dword 6, at 0x118.
			place(names, reserved, VC_CAP, VC_REGS);
			values[VC_CAP / 4] = 0x00010002L; // ID 0002, version 1, next 0
		}
		// PCIE_REGS names 15 dwords: 0x60 to 0x98, or 0x68 to 0xA0.
		place(names, reserved, pcieCap, PCIE_REGS);

		// The revision is upper-case hex, so 0xAA becomes "AA".
		String rev = Integer.toHexString(chipRev).toUpperCase();
		PdeDevice device = buildDevice(Integer.toHexString(id), rev, names, values, reserved,
				new PdeDeviceKey(id, chipRev));

		if (isSlcBridge(id)) {
			// Variable EEPROM addressing: a header ({0x5A, 0} as PdeAltairRemDevice sets it), then
			// CSR entries, then shared memory entries from 0x8000 (Pde8111EepromBinImageReader)
			device.setEepromHasVariableAddressing(true);
			device.setSharedMemoryBase(0x8000);
			device.setEepromHeader(new int[] { 0x5A, 0 });
			device.setCsrAddrToEepromAddrMap(new ArrayList<>());
		}
		else if (id == CAPELLA2[0]) {
			// Variable EEPROM addressing too: a header {0x5A, format 0 = switch mode, no CRC check}
			// (PecEepromHeader), then address/value entries (PdeCapella2RemDevice)
			device.setEepromHasVariableAddressing(true);
			device.setEepromHeader(new int[] { 0x5A, 0 });
			device.setCsrAddrToEepromAddrMap(new ArrayList<>());
		}
		return device;
	}

	/**
	 * Port 0 of the Atlas chip (its upstream port) as the device stand-in has it: type 1 header,
	 * 0x34 -> Power Management (0x40) -> MSI 64-bit (0x48) -> PCI Express (0x68, upstream port,
	 * 16 GT/s x16), then AER at 0x100. The Atlas paths read further registers by offset only.
	 */
	private static PdeDevice buildAtlasDevice() throws Exception {
		String[] names = new String[CONFIG_DWORDS];
		long[] values = new long[CONFIG_DWORDS];
		boolean[] reserved = new boolean[CONFIG_DWORDS];
		fillReserved(names, reserved, "Reserved");

		place(names, reserved, 0x00, TYPE1_HEADER);
		// (0xC010 << 16) | 0x1000 = 0xC0101000. The cast keeps the shifted ID from turning
		// negative as an int.
		values[0x00 / 4] = ((long) ATLAS_ID << 16) | 0x1000;
		values[0x04 / 4] = 0x00100000L; // Status: capabilities list
		values[0x08 / 4] = 0x06040000L | ATLAS_REV; // class 06 (bridge), 04 (PCI-to-PCI)
		values[0x0C / 4] = 0x00010000L; // header type 1
		values[0x34 / 4] = 0x40;
		place(names, reserved, 0x40, PM_REGS);
		values[0x40 / 4] = 0x00034801L; // ID 01, next 0x48, PM version 3
		place(names, reserved, 0x48, new String[] { MSI_REGS[0], MSI_REGS[1], MSI_REGS[2], MSI_REGS[3] });
		values[0x48 / 4] = 0x00806805L; // ID 05, next 0x68, 64-bit
		place(names, reserved, ATLAS_PCIE_CAP, PCIE_REGS);
		values[ATLAS_PCIE_CAP / 4] = 0x00520010L; // ID 10, next 0, version 2, port type 5 (upstream)
		values[(ATLAS_PCIE_CAP + 0x0C) / 4] = 0x00100104L; // Link Capabilities: x16, 16 GT/s
		// Bits 25:20 of 0x21040000 give 0x10, width 16, for the lane-status range.
		values[(ATLAS_PCIE_CAP + 0x10) / 4] = 0x21040000L; // Link Status: x16, 16 GT/s, DLL active
		place(names, reserved, ATLAS_AER_CAP, AER_REGS);
		// AER is the only extended capability; a next pointer of 0 ends the extended chain.
		values[ATLAS_AER_CAP / 4] = 0x00010001L; // ID 0001, version 1, next 0

		return buildDevice(Integer.toHexString(ATLAS_ID), Integer.toHexString(ATLAS_REV).toUpperCase(), names,
				values, reserved, new PdeDeviceKey(ATLAS_ID, ATLAS_REV));
	}

	/** Non-PLX PCI device of either header type: the header, then device-specific and extended space */
	private static PdeDevice buildNonPlxDevice(int typeId, boolean type1) throws Exception {
		String[] names = new String[CONFIG_DWORDS];
		long[] values = new long[CONFIG_DWORDS];
		boolean[] reserved = new boolean[CONFIG_DWORDS];
		// No null name survives: place names 0x00 to 0x3C and the loop names the rest.
		fillReserved(names, reserved, null);
		// Dwords 0x40 to 0xFC are named device-specific and 0x100 to 0xFFC extended; all stay
		// reserved with value 0.
		for (int i = 0x40 / 4; i < CONFIG_DWORDS; i++) {
			names[i] = (i < 0x100 / 4) ? "Device-Specific Register" : "Extended Configuration Register";
		}
		place(names, reserved, 0x00, type1 ? TYPE1_HEADER : TYPE0_HEADER);
		// The name is upper-case hex and the revision is "0", matching the key and the info
		// entry's revision 0.
		return buildDevice(Integer.toHexString(typeId).toUpperCase(), "0", names, values, reserved,
				new PdeDeviceKey(typeId, 0));
	}

	/**
	 * Marks every dword reserved under one name; callers then name the real registers with place.
	 */
	private static void fillReserved(String[] names, boolean[] reserved, String name) {
		for (int i = 0; i < names.length; i++) {
			names[i] = name;
			reserved[i] = true;
		}
	}

	/**
	 * Names regs.length consecutive dwords from a dword-aligned byte offset. For example, 0x68
	 * with 15 names fills indexes 26 to 40. Values are not touched.
	 */
	private static void place(String[] names, boolean[] reserved, int offset, String[] regs) {
		for (int i = 0; i < regs.length; i++) {
			names[offset / 4 + i] = regs[i];
			reserved[offset / 4 + i] = false;
		}
	}

	/**
	 * The device image as DATA.md asks: identifier -1, port 0 in the port map, one 31:0 bit field
	 * per register (its default is the reset value), a CRC register, an address mapper whose EEPROM
	 * mirrors config dwords 0..EEPROM_DWORDS-1 with the checksum after them, and the EEPROM address
	 * map built.
	 */
	private static PdeDevice buildDevice(String name, String rev, String[] names, long[] values,
			boolean[] reserved, PdeDeviceKey mapKey) throws Exception {
		PdeDevice device = new PdeDevice(name, "0", rev, -1, CONFIG_DWORDS);

		for (int i = 0; i < CONFIG_DWORDS; i++) {
			// Register i gets ID i, byte address 4 * i, and one 31:0 bit field whose default is
			// values[i]. Index 0x1A is address 0x68.
			PdeDevRegister reg = newRegister(names[i], i, i * 4L, values[i]);
			reg.setIndex(i);
			reg.setAbsoluteAddress(i * 4L);
			reg.setPortAddress(i * 4L);
			reg.setPort(0);
			reg.setReserved(reserved[i]);
			device.addRegister(reg);
		}

		PdeDevPort port = new PdeDevPort("Port: 0", 0, device);
		port.setNumber(0);
		port.setPortAddressLow(0);
		// Port 0 ends at 0x3FF * 4 = 0xFFC, the last config dword.
		port.setPortAddressHigh((CONFIG_DWORDS - 1) * 4L);
		port.setPortMemMapBase(0);
		port.setPortMemMapHigh(PdeCommons.PORT_WIDTH - 1);
		device.addDevPort(port);

		// The NT ports must not be port 0, or the PCI register walkers drop port 0 from their list
		device.setNTVirtualPort(PdeCommons.NT_VIRTUAL_PORT);
		device.setNTLinkPort(PdeCommons.NT_LINK_PORT);

		PdeDevAddressMapper map = new PdeDevAddressMapper(mapKey);
		PdePortAttributes attr = new PdePortAttributes();
		attr.Name = port.getName();
		attr.Number = 0;
		attr.Width = PdeCommons.PORT_WIDTH;
		attr.Offset = 0;
		// The last EEPROM dword is 0x7F and the last CSR byte is (0x80 - 1) * 4 = 0x1FC, so EEPROM
		// dword i pairs with config byte 4 * i.
		map.AddEepormInfo(attr, EEPROM_DWORDS - 1, 0);
		map.AddCsrInfo(attr, (EEPROM_DWORDS - 1) * 4, 0);
		// The checksum and the shadow base both sit at dword 0x80, right after the mirrored
		// dwords.
		map.setCheckSumAddress(EEPROM_DWORDS);
		map.setEepromShadowRegBaseAddr(EEPROM_DWORDS);
		map.BuildMapsFromPortInfo();
		device.addAddressMap(map);

		PdeEepromCrcCalculator crc = new PdeEepromCrcCalculator();
		// The CRC covers only the reset values of dwords 0 to 0x7F, so changing one of those
		// values changes the CRC.
		for (int i = 0; i < EEPROM_DWORDS; i++) {
			crc.AddToCalculation(values[i]);
		}
		// The mask keeps the CRC as an unsigned 32-bit value. ID 0x400 is one past the last config
		// register, and this register is not added with addRegister.
		PdeDevRegister crcRegister = newRegister("Crc Register", CONFIG_DWORDS, 0L, crc.getCrcValue() & 0xFFFFFFFFL);
		crcRegister.setEepromAddress(EEPROM_DWORDS);
		device.setCrcRegister(crcRegister);

		device.buildEepromAddrToIndexMap();
		return device;
	}

	/**
	 * One register with a single 31:0 bit field of the same name, whose default is value.
	 */
	private static PdeDevRegister newRegister(String name, int id, long address, long value) throws Exception {
		PdeDevRegister reg = new PdeDevRegister(name, id, address);
		reg.AddBitFeild(new PdeDevBitField(name, id, 31, 0, value, reg));
		return reg;
	}

	private static void writeDevice(PdeDevice device, File file) throws Exception {
		PdeDbImageWriter writer = new PdeDbImageWriter(file.getPath());
		// Anything other than SUCESS from open or close aborts the run with an IOException.
		if ((writer.openDevice(device, null, null) != IDeviceAccess.PdeDeviceAccessStatus.SUCESS)
				|| (writer.closeDevice() != IDeviceAccess.PdeDeviceAccessStatus.SUCESS)) {
			throw new IOException("Cannot write " + file);
		}
	}

	private static void writeObject(Object o, File file) throws IOException {
		// One Java-serialized object per file; try-with-resources closes the stream on failure
		// too.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(o);
		}
	}

	/** 8111 and 8112 are the SlcBridge family (variable EEPROM addressing), 8114 is Pbridge */
	private static boolean isSlcBridge(int id) {
		return (id == 0x8111) || (id == 0x8112);
	}

	/**
	 * Writes the register db and the raw db of a PLX device, pex_device_<id>.db and
	 * pex_device_<id>_raw.db, and returns their names.
	 */
	private static String[] writePlxDevice(File dbDir, int id, PdeDevice device) throws Exception {
		String hexId = Integer.toHexString(id);
		// Lower-case hex in the names: 0x8114 gives pex_device_8114.db, and 0xC010 gives
		// pex_device_c010.db.
		String[] files = { "pex_device_" + hexId + ".db", "pex_device_" + hexId + "_raw.db" };
		writeDevice(device, new File(dbDir, files[0]));
		PdeRawDevice raw = new PdeRawDevice();
		// The raw db is a PdeRawDevice filled from the same device and serialized directly, not
		// through PdeDbImageWriter.
		raw.saveDevice(device);
		writeObject(raw, new File(dbDir, files[1]));
		return files;
	}

	// ------------------------------------------------------------------------------------------
	// Device info
	// ------------------------------------------------------------------------------------------

	/**
	 * One revision in the Forward direction (PCI Express to PCI bridge); the operations these
	 * families offer: PCI config registers, memory-mapped registers and the EEPROM editor, which
	 * is also the one operation of the offline selector. The lane status panel uses the lane-status
	 * properties (read by Pde8114LaneStatusFactory: bit 17 of the VC Resource Status dword).
	 */
	private static PdeDeviceInfo buildPlxDeviceInfo(int id, int chipRev, String dbFile, String rawFile) {
		// The three arrays run in parallel: entry i of each describes one explorer operation, so
		// their lengths and orders must match.
		PdeProperties explorer = explorerProperties(
				new String[] { "PCI/PCIe Config-Registers", "MemoryMapped-Registers", "EEPROM-Editor" },
				new String[] { "IconList/DeviceExplorer/PdePciCfg.png", "IconList/DeviceExplorer/PdeMemMap.png",
						"IconList/DeviceExplorer/PdeEepromEdit.png" },
				new DeviceOperations[] { DeviceOperations.RegistersPciConfiguration,
						DeviceOperations.RegistersMemoryMapped, DeviceOperations.EepromEditor });
		PdeDeviceInfo info = plxDeviceInfo(id, chipRev, "PCI Express to PCI Bridge", PdeDevice.DeviceDirection.Forward,
				dbFile, rawFile, new DeviceOperations[] { DeviceOperations.EepromEditor }, explorer);
		if (isSlcBridge(id)) {
			// 0x60 + 0x10 = 0x70.
			setLaneStatus(info, SLC_PCIE_CAP + 0x10, "25:20"); // Link Status, negotiated width
		}
		else {
			// 0x100 + 0x18 = 0x118, the VC Resource Status (0) dword of the image.
			setLaneStatus(info, VC_CAP + 0x18, "17:17"); // VC Resource Status (0), VC Negotiation Pending
		}
		return info;
	}

	/**
	 * The Atlas chip: one revision in the Regular direction (remoteDeviceSetDetermineDirection sets
	 * it for the chip), the operations its explorer offers (the explorer shows each one for the
	 * functions it applies to), the SBR editors offline (its EEPROM is the serial boot ROM) and
	 * the negotiated link width as lane status.
	 */
	private static PdeDeviceInfo buildAtlasDeviceInfo(String dbFile, String rawFile) {
		String eeprom = "IconList/DeviceExplorer/PdeEepromEdit.png";
		String eye = "IconList/DeviceExplorer/PdeSerdesEyeWidth.png";
		// Eight entries in each parallel array, in the same order.
		PdeProperties explorer = explorerProperties(
				new String[] { "PCI/PCIe Config-Registers", "MemoryMapped-Registers", "SBR Editor", "SBR HexEditor",
						"Flash Editor", "Serdes Eye Width", "ARCTIC Eyescope", "AXI MemoryMapped-Interface" },
				new String[] { "IconList/DeviceExplorer/PdePciCfg.png", "IconList/DeviceExplorer/PdeMemMap.png",
						eeprom, eeprom, eeprom, eye, eye, "IconList/DeviceExplorer/PdeProbeMode.png" },
				new DeviceOperations[] { DeviceOperations.RegistersPciConfiguration,
						DeviceOperations.RegistersMemoryMapped, DeviceOperations.SbrEditor,
						DeviceOperations.SbrHexEditor, DeviceOperations.FlashEditor, DeviceOperations.SerdesEyeWidth,
						DeviceOperations.ArcticEyescope, DeviceOperations.AxiMemoryMappedInterface });
		PdeDeviceInfo info = plxDeviceInfo(ATLAS_ID, ATLAS_REV, "PCI Express Switch", PdeDevice.DeviceDirection.Regular,
				dbFile, rawFile, new DeviceOperations[] { DeviceOperations.SbrEditor, DeviceOperations.SbrHexEditor },
				explorer);
		// 0x68 + 0x10 = 0x78.
		setLaneStatus(info, ATLAS_PCIE_CAP + 0x10, "25:20"); // Link Status, negotiated width
		return info;
	}

	/**
	 * What every PLX device entry holds: one revision in one direction, its register db files, the
	 * operations of the offline selector and the device explorer's properties.
	 */
	private static PdeDeviceInfo plxDeviceInfo(int id, int chipRev, String function,
			PdeDevice.DeviceDirection direction, String dbFile, String rawFile, DeviceOperations[] offline,
			PdeProperties explorer) {
		PdeDeviceInfo info = new PdeDeviceInfo();
		info.setNumber(id);
		// The name is upper-case hex ("C010"), while the map key and the db names are lower-case.
		info.setName(Integer.toHexString(id).toUpperCase());
		info.setFunction(function);
		info.setPlxDevice(true);
		info.setHidden(false);
		// Revisions, directions and db files are parallel one-element arrays for the one revision.
		info.setRevisions(new int[] { chipRev });
		info.setDeviceDirectionStrings(new String[] { direction.toString() });
		info.setDbDeviceFile(new String[] { dbFile });
		info.setRawDbDeviceFile(new String[] { rawFile });

		HashMap<String, PdeProperties> controls = new HashMap<String, PdeProperties>();
		PdeProperties selector = new PdeProperties();
		selector.setName("deviceSelectorOffline");
		selector.setClassName("pde.controls.PecDeviceSelector");
		selector.associateSetting("CurrentOperations", offline);
		controls.put(selector.getName(), selector);
		// Stored under "deviceExplorer", the name explorerProperties gives the properties.
		controls.put("deviceExplorer", explorer);
		info.setControlPorpertiesMap(controls);
		return info;
	}

	/** The lane status panel reads the bit range of the register at the address. */
	private static void setLaneStatus(PdeDeviceInfo info, int address, String bitRange) {
		PdeLaneStatusProperties lane = new PdeLaneStatusProperties();
		lane.setRegisterAddress(address);
		lane.setBitRange(new String[] { bitRange });
		info.setLaneStatusProperties(lane);
	}

	/** Non-PLX PCI devices offer the PCI config registers only (PciNonPlxFormFactory) */
	private static PdeDeviceInfo buildNonPlxDeviceInfo(PdeDevice.PdeDeviceTypes type, String dbFile) {
		PdeDeviceInfo info = new PdeDeviceInfo();
		info.setNumber(type.getDeviceId());
		info.setName(type.toString());
		info.setFunction("PCI Device");
		info.setPlxDevice(false);
		info.setHidden(false);
		// Revision 0 matches the PdeDeviceKey(typeId, 0) of the image.
		info.setRevisions(new int[] { 0 });
		info.setDeviceDirectionStrings(new String[] { PdeDevice.DeviceDirection.Regular.toString() });
		// No raw db file is set; these entries have only the register db.
		info.setDbDeviceFile(new String[] { dbFile });

		HashMap<String, PdeProperties> controls = new HashMap<String, PdeProperties>();
		controls.put("deviceExplorer", explorerProperties(new String[] { "PCI/PCIe Config-Registers" },
				new String[] { "IconList/DeviceExplorer/PdePciCfg.png" },
				new DeviceOperations[] { DeviceOperations.RegistersPciConfiguration }));
		info.setControlPorpertiesMap(controls);
		return info;
	}

	/**
	 * The Capella2 switch (one entry for both functions; the key gives direction Regular). The
	 * explorer operations of the family; Chip view and Fabric view are shown for the GEP function
	 * only (PecDeviceExplorer). Lane status: negotiated width in the Link Status of port 0.
	 */
	private static PdeDeviceInfo buildCapella2DeviceInfo(String dbFile, String rawFile) {
		String eye = "IconList/DeviceExplorer/PdeSerdesEyeWidth.png";
		String probe = "IconList/DeviceExplorer/PdeProbeMode.png";
		String view = "IconList/DeviceExplorer/PdeViewMenu.png";
		String mmap = "IconList/DeviceExplorer/PdeMemMap.png";
		// Ten entries in each parallel array, in the same order.
		PdeProperties explorer = explorerProperties(
				new String[] { "PCI/PCIe Config-Registers", "MemoryMapped-Registers", "EEPROM-Editor",
						"Serdes Eye Width", "AHB MemoryMapped-Interface", "Eq Status", "Configure Probe Mode",
						"Exerciser", "Chip view", "Fabric view" },
				new String[] { "IconList/DeviceExplorer/PdePciCfg.png", mmap,
						"IconList/DeviceExplorer/PdeEepromEdit.png", eye, probe, mmap, probe, probe, view, view },
				new DeviceOperations[] { DeviceOperations.RegistersPciConfiguration,
						DeviceOperations.RegistersMemoryMapped, DeviceOperations.EepromEditor,
						DeviceOperations.SerdesEyeWidth, DeviceOperations.AHBMemoryMappedInterface,
						DeviceOperations.EqStatus, DeviceOperations.ConfigureProbeMode, DeviceOperations.Exerciser,
						DeviceOperations.ChipView, DeviceOperations.FabricView });
		PdeDeviceInfo info = plxDeviceInfo(CAPELLA2[0], CAPELLA2[1], "PCI Express Switch",
				PdeDevice.DeviceDirection.Regular, dbFile, rawFile, new DeviceOperations[] {
						DeviceOperations.SerdesEyeWidth, DeviceOperations.ConfigureProbeMode, DeviceOperations.EepromEditor },
				explorer);
		// Port 0 of CAPELLA2 has the PBRIDGE layout: 0x68 + 0x10 = 0x78.
		setLaneStatus(info, PBRIDGE_PCIE_CAP + 0x10, "25:20"); // Link Status, negotiated width
		return info;
	}

	// ------------------------------------------------------------------------------------------
	// Port configurations (PdePortConfigMgr)
	// ------------------------------------------------------------------------------------------

	/**
	 * pde_port_config.db: the ports of each Capella2 station under the configuration the stand-in
	 * holds in 0x300, keyed "1009:&lt;cfg&gt;:&lt;station&gt;" as the eye and Eq forms build the key.
	 * Station s has ports 4s..4s+3 of width 4, on its lanes 0-3, 4-7, 8-11 and 12-15.
	 */
	private static void writePortConfigs(File dbDir) throws IOException {
		HashMap<String, PdePortConfigObj[]> map = new HashMap<String, PdePortConfigObj[]>();
		for (int stn = 0; stn < CAPELLA2_STATIONS; stn++) {
			PdePortConfigObj[] ports = new PdePortConfigObj[4];
			for (int i = 0; i < ports.length; i++) {
				// Port 4 * stn + i, width 4. Station 2 gives ports 8 to 11 on lanes 0-3, 4-7, 8-11
				// and 12-15.
				ports[i] = new PdePortConfigObj(4 * stn + i, 4, (4 * i) + "-" + (4 * i + 3));
			}
			// Keys run from "1009:4:0" to "1009:4:5".
			map.put(Integer.toHexString(CAPELLA2[0]) + ":" + Integer.toHexString(CAPELLA2_PORT_CFG) + ":" + stn, ports);
		}
		writeObject(map, new File(dbDir, "pde_port_config.db"));
	}

	/**
	 * The three setting names are the keys the explorer reads; the arrays must be of equal length.
	 */
	private static PdeProperties explorerProperties(String[] names, String[] icons, DeviceOperations[] types) {
		PdeProperties explorer = new PdeProperties();
		explorer.setName("deviceExplorer");
		explorer.setClassName("pde.controls.PecDeviceExplorer");
		explorer.associateSetting("SupportedDeviceOperations", names);
		explorer.associateSetting("SupportedDeviceOperationsIcons", icons);
		explorer.associateSetting("SupportedDeviceOperationsTypes", types);
		return explorer;
	}

	// ------------------------------------------------------------------------------------------
	// PCI capability databases (PdeCommonDataMgr)
	// ------------------------------------------------------------------------------------------

	/**
	 * pci_capabilities.db (PdePciCapabilitiesMgr), pci_capabilities2.db (PdePciCapabilitiesMgr2)
	 * and the four register databases. In those the first register of a capability has the
	 * capability ID as absolute address and the others follow it with no address (65535), as
	 * PdeCommonDataMgr.getCapabilityRegList reads them.
	 */
	private static void writeCapabilityFiles(File dbDir) throws Exception {
		PdePciCapabilitiesMgr mgr = new PdePciCapabilitiesMgr();
		PdePciCapabilitiesMgr2 mgr2 = new PdePciCapabilitiesMgr2();
		for (CapDef def : CAPS) {
			// The first manager does not know header types; PLX ports are bridges, so type 1
			if (def.headerType != ConfigHeaderType.Type0) {
				PdePciCapability cap = fillCapability(new PdePciCapability(), def);
				// Compared by identity: only the CAPS entry built on MSI_REGS matches.
				if (def.regs == MSI_REGS) {
					// The PLX walkers step through a capability by this size: a 64-bit message
					// without masking, which the chains of the devices above leave room for
					cap.setSize(4 * PdeDevRegister.REG_SIZE_IN_BYTES);
				}
				mgr.addObject(cap);
			}
			// The cast needs PdePciCapability2 to extend PdePciCapability; fillCapability returns
			// the object it was given.
			PdePciCapability2 cap2 = (PdePciCapability2) fillCapability(new PdePciCapability2(), def);
			// Both PCI-X entries go here, one for each header type. Invalid means the entry
			// applies to both types.
			cap2.setHeaderType(def.headerType);
			mgr2.addObject(cap2);
		}
		writeObject(mgr, new File(dbDir, "pci_capabilities.db"));
		writeObject(mgr2, new File(dbDir, "pci_capabilities2.db"));

		// ID bases 0x10000 and 0x20000 keep the two kinds apart and above the device register IDs,
		// which are 0x400 at most.
		writeDevice(buildCapabilityRegisters("pci_capability_registers_type0", PciCapabilityType.Pci,
				ConfigHeaderType.Type0, 0x10000), new File(dbDir, "pci_capability_registers_type0.db"));
		writeDevice(buildCapabilityRegisters("pci_capability_registers_type1", PciCapabilityType.Pci,
				ConfigHeaderType.Type1, 0x10000), new File(dbDir, "pci_capability_registers_type1.db"));
		writeDevice(buildCapabilityRegisters("pcie_ext_cap_registers_type0", PciCapabilityType.PcieExtended,
				ConfigHeaderType.Type0, 0x20000), new File(dbDir, "pcie_ext_cap_registers_type0.db"));
		writeDevice(buildCapabilityRegisters("pcie_ext_cap_registers_type1", PciCapabilityType.PcieExtended,
				ConfigHeaderType.Type1, 0x20000), new File(dbDir, "pcie_ext_cap_registers_type1.db"));
	}

	private static PdePciCapability fillCapability(PdePciCapability cap, CapDef def) {
		cap.setId(def.id);
		cap.setName(def.getName());
		cap.setCapType(def.type);
		// The size follows the template: PCIE_REGS gives 15 * REG_SIZE_IN_BYTES.
		cap.setSize(def.regs.length * PdeDevRegister.REG_SIZE_IN_BYTES);
		cap.setVariableSize(def.variable);
		// Where a capability of the kind may sit in config space
		if (def.type == PciCapabilityType.Pci) {
			// Standard capabilities sit after the 64-byte header, up to 0xFF; extended ones from
			// 0x100 to the end of the 4 KB space.
			cap.setRangeLow(0x40);
			cap.setRangeHigh(0xFF);
		}
		else {
			cap.setRangeLow(0x100);
			cap.setRangeHigh(0xFFF);
		}
		return cap;
	}

	/**
	 * The register templates of one kind and header type, capability after capability. Their IDs
	 * start at idBase so that they differ from the device registers they are shown with.
	 */
	private static PdeDevice buildCapabilityRegisters(String name, PciCapabilityType type,
			ConfigHeaderType headerType, int idBase) throws Exception {
		ArrayList<PdeDevRegister> regs = new ArrayList<PdeDevRegister>();
		for (CapDef def : CAPS) {
			// Entries of the other kind, and entries tied to the other header type, are skipped;
			// Invalid entries go into both files.
			if ((def.type != type) || ((def.headerType != ConfigHeaderType.Invalid) && (def.headerType != headerType))) {
				continue;
			}
			for (int i = 0; i < def.regs.length; i++) {
				// index counts over the whole file, so IDs run without gaps from idBase, while the
				// address restarts at 0 for each capability.
				int index = regs.size();
				PdeDevRegister reg = newRegister(def.regs[i], idBase + index, i * 4L, 0);
				reg.setIndex(index);
				// The first register carries the capability ID, such as 0x10 for PCI Express, and
				// so marks where each capability starts.
				reg.setAbsoluteAddress((i == 0) ? def.id : NO_ADDRESS);
				regs.add(reg);
			}
		}
		PdeDevice device = new PdeDevice(name, "0", "0", -1, regs.size());
		for (PdeDevRegister reg : regs) {
			device.addRegister(reg);
		}
		return device;
	}

	// ------------------------------------------------------------------------------------------
	// Atlas serial boot ROM (AtlasSBR.db) and its flash image (AtlasSBR.bin)
	// ------------------------------------------------------------------------------------------

	/** Flash offset of the one SBR image: the SBR editor's read/program offset list */
	private static final long ATLAS_SBR_FLASH_OFFSET = 0x400;

	/** Value of the HW signature dword */
	private static final long ATLAS_SBR_SIGNATURE = 0x5A;

	/** The one PSB entry: the value, then the address word (register 0x004 >> 2, byte mask 0xF in 27:24) */
	private static final long[] ATLAS_PSB = { 0x00100007L, 0x0F000001L };

	/**
	 * The one serdes PSB (AXI) entry: the AXI address, then the value; a SerDes register of lane 0
	 * of station 0 (0x7s000000 | station << 20 | lane << 14 | offset) set to 0
	 */
	private static final long[] ATLAS_PSB_SERDES = { 0x70000E00L, 0 };

	/** Bit fields of each PSW byte, in the order PdeSbrRegisterWalker indexes them, as {name, high, low} */
	private static final Object[][] PSW_FIELDS = { { "ssc_default", 2, 0 }, { "protocol_default", 4, 3 },
			{ "rsvd", 6, 5 }, { "soft_ctrl", 7, 7 } };

	/**
	 * AtlasSBR.db, the serialized SerialBootRom that PdeDeviceManager gives every Atlas device,
	 * and AtlasSBR.bin, its memory image written by the project's SBR bin writer: the device
	 * stand-in loads that file into the flash of the Atlas upstream function at
	 * ATLAS_SBR_FLASH_OFFSET, so the flash holds the same image.
	 */
	private static void writeAtlasSbr(File dbDir) throws Exception {
		SerialBootRom sbr = buildAtlasSbr();
		writeObject(sbr, new File(dbDir, "AtlasSBR.db"));

		ArrayList<Object> data = new ArrayList<Object>();
		// The bin writer takes a list whose first element is the memory image.
		data.add(sbr.getMemImage());
		File bin = new File(dbDir, "AtlasSBR.bin");
		PdeAtlasSbrBinImageWriter writer = new PdeAtlasSbrBinImageWriter(bin.getPath());
		// The writer wants a device only to know there is one; closeDevice reports INVALID when done
		PdeDevice device = new PdeDevice("C010", "0", "AA", -1, 0);
		if ((writer.openDevice(device, data) != IDeviceAccess.PdeDeviceAccessStatus.SUCESS)
				|| (writer.closeDevice() == IDeviceAccess.PdeDeviceAccessStatus.DEVICE_ERROR)) {
			throw new IOException("Cannot write " + bin);
		}
	}

	/**
	 * The Atlas layout: HW signature at 0, the 22-dword index at 0x004, the 104 SoC dwords (all 0)
	 * at 0x05C, then the blocks the index places as the SBR editor's index recalculation does, one
	 * after another from the end of the SoC block: PSB (one entry), PSW0-PSW5 (16 lanes, 4
	 * dwords each, all settings 0), RSVD0 ignored (0, 1), PSWX2 (one dword); the serdes PSB at
	 * its default offset, where PdeSbrRegisterWalker.setAxiRegisters puts it; RSVD1 ends the index
	 * (0, 0) and the checksum follows the serdes PSB. Every register's absolute address is its
	 * byte offset in the image.
	 */
	private static SerialBootRom buildAtlasSbr() throws Exception {
		PdeDevice.PdeDeviceFamily family = PdeDevice.PdeDeviceFamily.AtlasDeviceFamily;
		SerialBootRom sbr = new SerialBootRom(family);

		// One long per index dword.
		long[] index = new long[SBR_BLOCK_TYPE.SBR_INDEX.getMaxSize() / 4];
		// The first block placed by the index starts right after the SoC block. With 104 dwords at
		// 0x05C, that is 0x05C + 0x1A0 = 0x1FC.
		long offset = SBR_BLOCK_TYPE.SOC_HW.getDefaultOffset(family) + SBR_BLOCK_TYPE.SOC_HW.getMaxSize();
		for (SBR_BLOCK_TYPE type : SBR_BLOCK_TYPE.getSbrIndexEntries(family)) {
			// pos is the dword holding the entry's offset; its size follows at pos + 1.
			int pos = SBR_BLOCK_TYPE.getSbrIndexOffsetPosition(family, type);
			long size = type.getMaxSize();
			if (type == SBR_BLOCK_TYPE.RSVD0) {
				// RSVD0 gets offset 0 and size 1 and takes no room, so offset does not advance.
				index[pos + 1] = 1;
				continue;
			}
			if (type == SBR_BLOCK_TYPE.RSVD1) {
				// RSVD1 stays 0, 0.
				continue;
			}
			if (type == SBR_BLOCK_TYPE.PSB_HW) {
				// Only the two dwords of ATLAS_PSB: 8 bytes.
				size = ATLAS_PSB.length * 4;
			}
			else if (type == SBR_BLOCK_TYPE.PSB_SERDES) {
				// The serdes PSB jumps to its default offset instead of following the previous
				// block.
				offset = type.getDefaultOffset(family);
				size = ATLAS_PSB_SERDES.length * 4;
			}
			index[pos] = offset;
			index[pos + 1] = size;
			// The next block starts where this one ends.
			offset += size;
		}

		// The signature is the one dword at byte 0.
		addSbrRegisters(sbr.getBlock(SBR_BLOCK_TYPE.HW_SIGNATURE), 0, new long[] { ATLAS_SBR_SIGNATURE });
		addSbrRegisters(sbr.getBlock(SBR_BLOCK_TYPE.SBR_INDEX), SBR_BLOCK_TYPE.SBR_INDEX.getDefaultOffset(family),
				index);
		addSbrRegisters(sbr.getBlock(SBR_BLOCK_TYPE.SOC_HW), SBR_BLOCK_TYPE.SOC_HW.getDefaultOffset(family),
				new long[SBR_BLOCK_TYPE.SOC_HW.getMaxSize() / 4]);
		// From here on, each block's offset is taken from sbr, after the index registers have been
		// added.
		addSbrRegisters(sbr.getBlock(SBR_BLOCK_TYPE.PSB_HW), sbr.getSbrBlockOffset(SBR_BLOCK_TYPE.PSB_HW), ATLAS_PSB);
		for (SBR_BLOCK_TYPE type : SBR_BLOCK_TYPE.getPswTypes(family)) {
			SbrBlock block = sbr.getBlock(type);
			for (int i = 0; i < type.getMaxSize() / 4; i++) {
				long address = sbr.getSbrBlockOffset(type) + i * 4;
				// The register ID is the byte address cast to int.
				PdeDevRegister reg = new PdeDevRegister(type.getDescription(), (int) address, address);
				reg.setAbsoluteAddress(address);
				for (int b = 0; b < 4; b++) {
					for (Object[] f : PSW_FIELDS) {
						// Byte b shifts each field up by 8 * b, so protocol_default 4:3 in byte 2
						// becomes 20:19. Field indexes run 0 to 15 over the dword.
						reg.AddBitFeild(new PdeDevBitField((String) f[0], reg.getBitFieldList().size(),
								8 * b + (Integer) f[1], 8 * b + (Integer) f[2], 0, reg));
					}
				}
				block.addRegister(reg);
			}
		}
		addSbrRegisters(sbr.getBlock(SBR_BLOCK_TYPE.PSB_SERDES), sbr.getSbrBlockOffset(SBR_BLOCK_TYPE.PSB_SERDES),
				ATLAS_PSB_SERDES);
		addSbrRegisters(sbr.getBlock(SBR_BLOCK_TYPE.HW_CHECKSUM), sbr.getSbrBlockOffset(SBR_BLOCK_TYPE.HW_CHECKSUM),
				new long[1]);
		// Runs after every block, the zero checksum dword included, has its registers.
		sbr.calculateHwChecksum();

		ArrayList<SbrImageInfo> images = new ArrayList<SbrImageInfo>();
		// One image, at flash byte 0x400.
		images.add(new SbrImageInfo(ATLAS_SBR_FLASH_OFFSET));
		sbr.setImageInfo(images);
		return sbr;
	}

	/** One register with a 31:0 bit field per value, from the byte offset on */
	private static void addSbrRegisters(SbrBlock block, long offset, long[] values) throws Exception {
		for (int i = 0; i < values.length; i++) {
			// Register i sits at offset + 4 * i, and its ID is that address as an int.
			long address = offset + i * 4;
			PdeDevRegister reg = newRegister(block.getBlockType().getDescription(), (int) address, address, values[i]);
			reg.setAbsoluteAddress(address);
			// The value is both the bit-field default and the register's current value.
			reg.setValue(values[i]);
			block.addRegister(reg);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Error-register lists (GlobalErrorRegisterList)
	// ------------------------------------------------------------------------------------------

	/**
	 * pex_device_slcbridge_error.db, pex_device_pbridge_error.db and pex_device_atlas_error.db: the
	 * PCI status and the PCI Express Device Status error bits of the layouts above, as
	 * "0xOFF,bits,description"; pex_device_capella2_error.db: the Capella2 error counters.
	 */
	private static void writeErrorLists(File dbDir) throws IOException {
		// Device Status is the upper half of the dword at PCI Express cap + 8: 0x60 + 8 = 0x68
		// here, and 0x68 + 8 = 0x70 for the other two.
		writeStatusErrorList(new File(dbDir, "pex_device_slcbridge_error.db"), 0x68);
		writeStatusErrorList(new File(dbDir, "pex_device_pbridge_error.db"), 0x70);
		// GlobalErrorRegisterList: the family name without "DeviceFamily", lower case
		writeStatusErrorList(new File(dbDir, "pex_device_atlas_error.db"), 0x70);
		// Capella2: the TLP and DLLP error counters, read from the memory-mapped space
		try (PrintWriter w = new PrintWriter(new File(dbDir, "pex_device_capella2_error.db"))) {
			w.println("// offset,bits,description (error counters of the switch)");
			w.println("0xFAC,[31:0],TLP errors");
			w.println("0xFB0,[31:0],DLLP errors");
		}
	}

	/** The PCI status, secondary status and the Device Status at the offset, as an error list. */
	private static void writeStatusErrorList(File file, int deviceStatus) throws IOException {
		try (PrintWriter w = new PrintWriter(file)) {
			w.println("// offset,bits,description (PCI status and PCI Express error bits)");
			// Bits 31:27 and 24 are Status bits 15:11 and 8 in the upper half; 0x1C holds
			// Secondary Status in a type 1 header.
			w.println("0x04,[31:27][24],Status");
			w.println("0x1C,[31:27][24],Secondary Status");
			// Two hex digits: 0x68 prints as "0x68".
			w.println(String.format("0x%02X,[19:16],Device Status", deviceStatus));
		}
	}

	// ------------------------------------------------------------------------------------------
	// Probe-mode setup (PdeProbeModeCfgMgr)
	// ------------------------------------------------------------------------------------------

	/** Debug control register of the Cygnus..Capella2 families (absolute; bit 8 is the debug enable) */
	private static final int PROBE_DEBUG_CTRL = 0x350;
	/** Trigger control: bit 0 multiple transitions, 3:1 transition, bit 4 storage mask enable */
	private static final int PROBE_TRIGGER_CTRL = 0x470;
	/** Module select of the station entries: output A 3:0, output B 7:4 */
	private static final int PROBE_STATION_SEL = 0x474;
	/** Output select (BitwiseErrorMonitorThread sets A to 1): output A 20:16, output B 28:24 */
	private static final int PROBE_OUTPUT_SEL = 0x478;
	/** Signal select of the VCORE entries: output A 3:0, output B 7:4 */
	private static final int PROBE_VCORE_SEL = 0x47C;
	/** State 0 compare A (BitwiseErrorMonitorThread); each state has compare A, mask A, compare B, mask B */
	private static final int PROBE_STATE_CMP = 0x480;
	/** Output A and B probe storage masks */
	private static final int PROBE_STORAGE_MASK = 0x4C0;
	/** PHY A / PHY B signal select (BitwiseErrorMonitorThread: PHY A at 0x4E0) */
	private static final int PROBE_PHY_SIGNAL_SEL = 0x4E0;
	/** PHY A / PHY B port select (BitwiseErrorMonitorThread: PHY A at 0x4E8) */
	private static final int PROBE_PHY_PORT_SEL = 0x4E8;
	/** Update copies: PHY selects, station select, output select, VCORE select */
	private static final int PROBE_UPDATE_PHY = 0x4F0;
	private static final int PROBE_UPDATE_STATION = 0x4F4;
	private static final int PROBE_UPDATE_OUTPUT = 0x4F8;
	private static final int PROBE_UPDATE_VCORE = 0x4FC;
	/** Internal output probe control (PecProbeOutputControl and BitwiseErrorMonitorThread: 0x5A0) */
	private static final int PROBE_INTERNAL_CTRL = 0x5A0;
	/** External trigger count */
	private static final int PROBE_TRIGGER_COUNT = 0x5A4;

	/**
	 * probe_Capella2DeviceFamily.db: the trigger and internal-probe controls keyed by component
	 * name, then the output, station and module selects keyed by name, as PdeProbeModeCfgMgr reads
	 * them. Addresses are station-relative (station 0 at 0) except the two enables, which the
	 * global tab reads at their absolute address. The probe RAM registers 0x3F0-0x3FC are fixed in
	 * the code. The device stand-in holds all of them.
	 */
	private static void writeProbeSetup(File dbDir) throws IOException {
		HashMap<String, PdeProbeModeCfgControlObj> setup = new HashMap<String, PdeProbeModeCfgControlObj>();
		// Trigger Setup (PecTriggerSetup)
		setup.put("stateChangeCheckBox", probeControl(PROBE_TRIGGER_CTRL, 0, 0));
		for (int i = 0; i <= 6; i++) {
			// Seven radio buttons, 0 to 6, each writing its number in hex into bits 3:1.
			setup.put("stateRadioButton" + i, probeControl(PROBE_TRIGGER_CTRL, 3, 1, Integer.toHexString(i)));
		}
		setup.put("storageMaskCheckBox", probeControl(PROBE_TRIGGER_CTRL, 4, 4));
		for (int st = 0; st < 4; st++) {
			// States are 0x10 apart: state 3 starts at 0x4B0, and its mask B is at 0x4BC.
			int base = PROBE_STATE_CMP + 0x10 * st;
			// The compare value is in bits 30:0 and its enable in bit 31.
			setup.put("st" + st + "CmpATextField", probeControl(base, 30, 0));
			setup.put("st" + st + "CmpACheckBox", probeControl(base, 31, 31));
			setup.put("st" + st + "MaskATextField", probeControl(base + 4, 31, 0));
			setup.put("st" + st + "CmpBTextField", probeControl(base + 8, 30, 0));
			setup.put("st" + st + "CmpBCheckBox", probeControl(base + 8, 31, 31));
			setup.put("st" + st + "MaskBTextField", probeControl(base + 0xC, 31, 0));
		}
		setup.put("outASMTextField", probeControl(PROBE_STORAGE_MASK, 31, 0));
		setup.put("outBSMTextField", probeControl(PROBE_STORAGE_MASK + 4, 31, 0));
		// Internal Probe Config (PecInternalProbeConfigScreen); bit 5 is the update-register
		// enable PecGlobalDebugSettingsControl tests, bit 9 the internal probe-out mode
		// PecProbeOutputControl sets
		setup.put("latchDataCheckBox", probeControl(PROBE_INTERNAL_CTRL, 0, 0));
		setup.put("countTriggerscheckBox", probeControl(PROBE_INTERNAL_CTRL, 1, 1));
		// Both buttons of a pair share one bit, and neither passes values.
		setup.put("latchWaitRadioButton0", probeControl(PROBE_INTERNAL_CTRL, 2, 2));
		setup.put("latchWaitRadioButton1", probeControl(PROBE_INTERNAL_CTRL, 2, 2));
		setup.put("countTypeRadioButton0", probeControl(PROBE_INTERNAL_CTRL, 3, 3));
		setup.put("countTypeRadioButton1", probeControl(PROBE_INTERNAL_CTRL, 3, 3));
		setup.put("interrupEnableCheckBox", probeControl(PROBE_INTERNAL_CTRL, 4, 4));
		setup.put("stationRegUpdateCheckBox", probeControl(PROBE_INTERNAL_CTRL, 5, 5));
		setup.put("externalProbeTriggerInCheckBox", probeControl(PROBE_INTERNAL_CTRL, 6, 6));
		setup.put("triggerLatchResetCheckBox", probeControl(PROBE_INTERNAL_CTRL, 7, 7));
		setup.put("internalOutputProbeModeCheckBox", probeControl(PROBE_INTERNAL_CTRL, 9, 9));
		setup.put("waitCycleTextField", probeControl(PROBE_INTERNAL_CTRL, 31, 13));
		setup.put("triggerCountTextField", probeControl(PROBE_TRIGGER_COUNT, 31, 0));

		// Output Selects (PecGlobalDebugSettingsControl): output -> station or VCORE -> module
		HashMap<String, PdeProbeBaseObj> outSetup = new HashMap<String, PdeProbeBaseObj>();
		// The two enables use absolute addresses and update address 0.
		outSetup.put("Enable Probe Mode", probeOutput("Enable Probe Mode", PROBE_DEBUG_CTRL, 0, 9, 9));
		outSetup.put("Enable External Probe", probeOutput("Enable External Probe", PROBE_DEBUG_CTRL, 0, 10, 10));
		String[] outputs = { "A", "B" };
		for (int o = 0; o < 2; o++) {
			String x = outputs[o];
			PdeProbeOutputObj output = probeOutput("Output " + x + " Select", PROBE_OUTPUT_SEL, PROBE_UPDATE_OUTPUT,
					20 + 8 * o, 16 + 8 * o);
			output.setValues(new PdeNameValuePair[] { probeValue("Off " + x, 0), probeValue("Station " + x, 1),
					probeValue("VCORE " + x, 2) });
			outSetup.put(output.getName(), output);

			PdeProbeStationObj station = new PdeProbeStationObj();
			station.setName("Station " + x);
			station.setAddress(PROBE_STATION_SEL);
			station.setUpdateRegAddress(PROBE_UPDATE_STATION);
			// Output A uses 3:0 and output B uses 7:4.
			station.setBitRange(bitRange(3 + 4 * o, 4 * o));
			station.setUpdateBitRange(bitRange(3 + 4 * o, 4 * o));
			station.setValues(new PdeNameValuePair[] { probeValue("PHY A", 0), probeValue("PHY B", 1) });
			outSetup.put(station.getName(), station);

			PdeProbeModuleObj vcore = new PdeProbeModuleObj();
			vcore.setName("VCORE " + x);
			vcore.setSignalSelAddress(PROBE_VCORE_SEL);
			vcore.setSignalSelBitRange(bitRange(3 + 4 * o, 4 * o));
			vcore.setUpdateSignalSelAddress(PROBE_UPDATE_VCORE);
			vcore.setUpdateSignalSelBitRange(bitRange(3 + 4 * o, 4 * o));
			outSetup.put(vcore.getName(), vcore);
		}
		// The PHY A and PHY B modules both stations select (BitwiseErrorMonitorThread uses PHY A)
		for (int o = 0; o < 2; o++) {
			PdeProbeModuleObj phy = new PdeProbeModuleObj();
			phy.setName("PHY " + outputs[o]);
			phy.setSignalSelAddress(PROBE_PHY_SIGNAL_SEL + 4 * o);
			phy.setSignalSelBitRange(bitRange(3, 0));
			phy.setPortSelAddress(PROBE_PHY_PORT_SEL + 4 * o);
			phy.setPortSelBitRange(bitRange(2, 0));
			phy.setUpdateSignalSelAddress(PROBE_UPDATE_PHY);
			// One byte per PHY in 0x4F0: A signal 3:0 and port 6:4, B signal 11:8 and port 14:12.
			phy.setUpdateSignalSelBitRange(bitRange(3 + 8 * o, 8 * o));
			phy.setUpdatePortSelAddress(PROBE_UPDATE_PHY);
			phy.setUpdatePortSelBitRange(bitRange(6 + 8 * o, 4 + 8 * o));
			outSetup.put(phy.getName(), phy);
		}

		// Two objects in one file, the control map and then the select map, so a reader must take
		// them in this order.
		try (ObjectOutputStream out = new ObjectOutputStream(
				new FileOutputStream(new File(dbDir, "probe_" + PdeDevice.PdeDeviceFamily.Capella2DeviceFamily + ".db")))) {
			out.writeObject(setup);
			out.writeObject(outSetup);
		}
	}

	private static BitAddressRange bitRange(int high, int low) {
		BitAddressRange range = new BitAddressRange();
		// Bit numbers 0 to 31 fit in the byte fields.
		range.High = (byte) high;
		range.Low = (byte) low;
		return range;
	}

	/** A control's field; values (hex) only for the radio buttons that write one */
	private static PdeProbeModeCfgControlObj probeControl(int address, int high, int low, String... values) {
		// The address is upper-case hex without a prefix, so 0x470 becomes "470". A control
		// without values passes null, not an empty array.
		return new PdeProbeModeCfgControlObj(Integer.toHexString(address).toUpperCase(), bitRange(high, low),
				values.length == 0 ? null : values);
	}

	private static PdeProbeOutputObj probeOutput(String name, int address, int updateAddress, int high, int low) {
		PdeProbeOutputObj output = new PdeProbeOutputObj();
		output.setName(name);
		output.setAddress(address);
		output.setUpdateRegAddress(updateAddress);
		output.setBitRange(bitRange(high, low));
		return output;
	}

	/** A select entry: the name shown and the field value that selects it */
	private static PdeNameValuePair probeValue(String name, int value) {
		PdeNameValuePair pair = new PdeNameValuePair();
		pair.setName(name);
		pair.setValue(new PdeProbeValueObj(value, 0));
		return pair;
	}
}
