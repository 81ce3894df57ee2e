/*
 * Builds the list of capabilities a device reports in its configuration space, each tagged with
 * the offset of its header and, for PCIe extended ones, its version. getCapabilityList first reads
 * the capabilities pointer and follows the standard chain, one byte pointer per header. It then
 * follows the extended chain from 0x100. Each raw header is mapped to a constant in the CAPABILITY
 * table. Register reads go through the proxy, per port for supported PLX devices and directly
 * otherwise. Type and ID decoding is left to the common data manager, and toString renders each
 * entry as one text line.
 */
package pde.controls.systree;

import java.rmi.RemoteException;
import java.util.ArrayList;

import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeCommonDataMgr;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdeDeviceUtil;
import pde.device.lib.PdePciCapability;
import pde.device.lib.PdePciCapability.PciCapabilityType;
import pde.utilities.PdeIllegalDeviceKeySettingException;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;
import pde.utilities.PdePciCabalityException;
import pde.utilities.PdeRegisterAccessException;

public class PciCapability
{
	/**
	 * Known capability IDs, looked up by type plus ID because the standard and extended ranges
	 * reuse the same numbers, e.g. 0x01 is Power Management as Pci but Advanced Error Reporting as
	 * PcieExtended.
	 */
	public enum CAPABILITY
	{
		// standard PCI capabilities ID's
		PCI_CAP_NULL (PdePciCapability.PciCapabilityType.Pci, 0x00, "Empty capability"),
		PCI_CAP_PM (PdePciCapability.PciCapabilityType.Pci, 0x01, "Power Management"),
		PCI_CAP_AGP (PdePciCapability.PciCapabilityType.Pci, 0x02, "Accelerated Graphics Port"),
		PCI_CAP_VPD (PdePciCapability.PciCapabilityType.Pci, 0x03, "Vital Product Data"),
		PCI_CAP_SLOTID (PdePciCapability.PciCapabilityType.Pci, 0x04, "Slot Identification"),
		PCI_CAP_MSI (PdePciCapability.PciCapabilityType.Pci, 0x05, "Message Signaled Interrupts"),
		PCI_CAP_CHSWP (PdePciCapability.PciCapabilityType.Pci, 0x06, "CompactPCI HotSwap"),
		PCI_CAP_PCIX (PdePciCapability.PciCapabilityType.Pci, 0x07, "PCI-X"),
		PCI_CAP_HT (PdePciCapability.PciCapabilityType.Pci, 0x08, "HyperTransport"),
		PCI_CAP_VNDR (PdePciCapability.PciCapabilityType.Pci, 0x09, "Vendor specific"),
		PCI_CAP_DBG (PdePciCapability.PciCapabilityType.Pci, 0x0A, "Debug port"),
		PCI_CAP_CCRC (PdePciCapability.PciCapabilityType.Pci, 0x0B, "CompactPCI Central Resource Control"),
		PCI_CAP_HOTPLUG (PdePciCapability.PciCapabilityType.Pci, 0x0C, "PCI hot-plug"),
		PCI_CAP_SSVID (PdePciCapability.PciCapabilityType.Pci, 0x0D, "Bridge subsystem vendor/device ID"),
		PCI_CAP_AGP3 (PdePciCapability.PciCapabilityType.Pci, 0x0E, "AGP 8x"),
		PCI_CAP_SECURE (PdePciCapability.PciCapabilityType.Pci, 0x0F, "Secure device"),
		PCI_CAP_EXP (PdePciCapability.PciCapabilityType.Pci, 0x10, "PCI Express"),
		PCI_CAP_MSIX(PdePciCapability.PciCapabilityType.Pci, 0x11, "MSI-X"),
		PCI_CAP_SATA(PdePciCapability.PciCapabilityType.Pci, 0x12, "Serial-ATA HBA"),
		PCI_CAP_AF(PdePciCapability.PciCapabilityType.Pci, 0x13, "Advanced features of PCI devices integrated in PCIe root cplx"),
		PCI_CAP_EA(PdePciCapability.PciCapabilityType.Pci, 0x14, "Enhanced Allocation"),
		
		// PCIe capabilities ID's
		PCIE_CAP_NULL (PdePciCapability.PciCapabilityType.PcieExtended, 0x0000, "Empty capability"),
		PCIE_CAP_AER (PdePciCapability.PciCapabilityType.PcieExtended, 0x0001, "Advanced Error Reporting"),
		PCIE_CAP_VC (PdePciCapability.PciCapabilityType.PcieExtended, 0x0002, "Virtual Channel"),
		PCIE_CAP_DSN (PdePciCapability.PciCapabilityType.PcieExtended, 0x0003, "Device Serial Number"),
		PCIE_CAP_PB (PdePciCapability.PciCapabilityType.PcieExtended, 0x0004, "Power Budgeting"),
		PCIE_CAP_RCLINK (PdePciCapability.PciCapabilityType.PcieExtended, 0x0005, "Root Complex Link Declaration"),
		PCIE_CAP_RCILINK (PdePciCapability.PciCapabilityType.PcieExtended, 0x0006, "Root Complex Internal Link Declaration"),
		PCIE_CAP_RCECOLL (PdePciCapability.PciCapabilityType.PcieExtended, 0x0007, "Root Complex Event Collector"),
		PCIE_CAP_MFVC (PdePciCapability.PciCapabilityType.PcieExtended, 0x0008, "Multi-Function Virtual Channel"),
		PCIE_CAP_VC2 (PdePciCapability.PciCapabilityType.PcieExtended, 0x0009, "Virtual Channel = 2nd ID)"),
		PCIE_CAP_RBCB (PdePciCapability.PciCapabilityType.PcieExtended, 0x000A, "Root Bridge Control Block"),
		PCIE_CAP_VNDR (PdePciCapability.PciCapabilityType.PcieExtended, 0x000B, "Vendor specific"),
		PCIE_CAP_CAC (PdePciCapability.PciCapabilityType.PcieExtended, 0x000C, "Configuration Access Correlation"),
		PCIE_CAP_ACS (PdePciCapability.PciCapabilityType.PcieExtended, 0x000D, "Access Controls Services"),
		PCIE_CAP_ARI (PdePciCapability.PciCapabilityType.PcieExtended, 0x000E, "Alternative Routing-ID Interpretation"),
		PCIE_CAP_ATS (PdePciCapability.PciCapabilityType.PcieExtended, 0x000F, "Address Translation Service"),
		PCIE_CAP_SRIOV (PdePciCapability.PciCapabilityType.PcieExtended, 0x0010, "Single Root I/O Virtualization"),
		PCIE_CAP_MRIOV (PdePciCapability.PciCapabilityType.PcieExtended, 0x0011, "Multi-Root I/O Virtualization"),
		PCIE_CAP_MCAST (PdePciCapability.PciCapabilityType.PcieExtended, 0x0012, "Multicast"),
		PCIE_CAP_PRI (PdePciCapability.PciCapabilityType.PcieExtended, 0x0013, "Page Request Interface"),
		PCIE_CAP_AMD (PdePciCapability.PciCapabilityType.PcieExtended, 0x0014, "Reserved for AMD"),
		PCIE_CAP_RESIZEBAR(PdePciCapability.PciCapabilityType.PcieExtended, 0x0015, "Resizeable BAR"),
		PCIE_CAP_DPA(PdePciCapability.PciCapabilityType.PcieExtended, 0x0016, "Dynamic Power Allocation"),
		PCIE_CAP_TPH(PdePciCapability.PciCapabilityType.PcieExtended, 0x0017, "Transaction processing hints"),
		PCIE_CAP_LTR(PdePciCapability.PciCapabilityType.PcieExtended, 0x0018, "Latency Tolerance Reporting"),
		PCIE_CAP_SEC_PCIE(PdePciCapability.PciCapabilityType.PcieExtended, 0x0019, "Secondary PCI Express"),
		PCIE_CAP_PMUX(PdePciCapability.PciCapabilityType.PcieExtended, 0x001A, "Protocol Multiplexing"),
		PCIE_CAP_PASID(PdePciCapability.PciCapabilityType.PcieExtended, 0x001B, "Process Address Space ID"),
		PCIE_CAP_LNR(PdePciCapability.PciCapabilityType.PcieExtended, 0x001C, "Lightweight Notification Requester"),
		PCIE_CAP_DPC(PdePciCapability.PciCapabilityType.PcieExtended, 0x001D, "Downstream Port Containment"),
		PCIE_CAP_L1PM(PdePciCapability.PciCapabilityType.PcieExtended, 0x001E, "L1 PM Substates"),
		PCIE_CAP_PTM(PdePciCapability.PciCapabilityType.PcieExtended, 0x001F, "Precision Time Measurement"),
		PCIE_CAP_MPCIE(PdePciCapability.PciCapabilityType.PcieExtended, 0x0020, "PCIe over M-PHY"),
		PCIE_CAP_FRSQ(PdePciCapability.PciCapabilityType.PcieExtended, 0x0021, "FRS Queueing"),
		PCIE_CAP_RTR(PdePciCapability.PciCapabilityType.PcieExtended, 0x0022, "Readiness Time Reproting"),
		PCIE_CAP_VEND(PdePciCapability.PciCapabilityType.PcieExtended, 0x0023, "Designated Vendor-specific"),
		PCIE_CAP_VF_RESIZABLE_BAR(PdePciCapability.PciCapabilityType.PcieExtended, 0x0024, "VF resizable BAR"),
		PCIE_CAP_DATA_LINK_FEATURE(PdePciCapability.PciCapabilityType.PcieExtended, 0x0025, "Data Link Feature"),
		PCIE_CAP_PHYS_LAYER_16GT(PdePciCapability.PciCapabilityType.PcieExtended, 0x0026, "Physical Layer 16 GT/s"),
		PCIE_CAP_HYS_LAYER_16GT_MARGINING(PdePciCapability.PciCapabilityType.PcieExtended, 0x0027, "Physical Layer 16 GT/s Margining"),
		PCIE_CAP_HIERARCHY_ID(PdePciCapability.PciCapabilityType.PcieExtended, 0x0028, "Hierarchy ID"),
		PCIE_CAP_NATIVE_PCIE_ENCL_MGMT(PdePciCapability.PciCapabilityType.PcieExtended, 0x0029, "Native PCIe Enclosure Management (NPEM)"),
		PCIE_CAP_PHYS_LAYER_32GT(PdePciCapability.PciCapabilityType.PcieExtended, 0x002A, "Physical Layer 32 GT/s"),
		PCIE_CAP_ALTERNATE_PROTOCOL(PdePciCapability.PciCapabilityType.PcieExtended, 0x002B, "Alternate Protocol"),
		PCIE_CAP_SYS_FW_INTERMEDIARY(PdePciCapability.PciCapabilityType.PcieExtended, 0x002C, "System Firmware Intermediary (SFI)");

		
		/**
		 * The Pci initializer is always replaced by the constructor; the type decides which walk
		 * can find a constant and how toString formats it.
		 */
		private PciCapabilityType capType = PciCapabilityType.Pci;
		private int capId;
		private String description;
		
		CAPABILITY(PciCapabilityType capType, int capId, String description)
		{
			this.capType = capType;
			this.capId = capId;
			this.description = description;
		}
		
		/**
		 * Linear search over all constants matching both type and ID. Returns null for an unlisted
		 * ID. The standard walk in getCapabilityList ends there; the extended walk skips the entry.
		 */
		public static CAPABILITY getCapability(PciCapabilityType capType, int capId)
		{
			// values() builds a new array on each call, so every lookup copies and scans the whole
			// table.
			CAPABILITY[] allCaps = CAPABILITY.values();

			for (CAPABILITY cap : allCaps)
			{
				// Both fields must match, so PCI_CAP_NULL and PCIE_CAP_NULL, which share ID 0, are
				// told apart by type.
				if ((cap.capType == capType) &&
					(cap.capId == capId))
				{
					return cap;
				}
			}
			return null;
		}
		
		public boolean isExtended()
		{
			return capType == PciCapabilityType.PcieExtended;
		}
		
		public int getId()
		{
			return capId;
		}
		
		public String getDescription()
		{
			return description;
		}
	}
	
	
	/**
	 * May be null when built from an unlisted ID; getCapabilityList checks for that before keeping
	 * the object.
	 */
	private CAPABILITY capability;
	/**
	 * Stays -1 until the walk sets the header offset.
	 */
	private long capOffset;
	/**
	 * Stays -1 for standard capabilities, since only the extended walk calls setVersion.
	 */
	private int capVersion;		// applicable to PCI express cpabilities only
	
	/**
	 * Ends up holding the given constant, which may be null, with offset and version left at -1.
	 */
	private PciCapability(CAPABILITY capId)
	{
		capability = CAPABILITY.PCI_CAP_NULL;
		capOffset = -1;
		capVersion = -1;
		
		capability = capId;
	}
	
	public CAPABILITY getCapability()
	{
		return capability;
	}
	
	public String getDescription()
	{
		return capability.description;
	}
	
	public long getOffset()
	{
		return capOffset;
	}

	public int getVersion()
	{
		return capVersion;
	}

	public void setOffset(long offset)
	{
		capOffset = offset;
	}
	
	public void setVersion(int ver)
	{
		capVersion = ver;
	}

	@Override
	public String toString()
	{
		// Standard entries print offset and two-digit ID; any other type adds a star and the
		// version, e.g. offset 0x100 with AER version 1 gives "[addr 0100] : * [id 01] Advanced
		// Error Reporting (v1)".
		switch (capability.capType)
		{
			case Pci:
				return String.format("[addr %04X] :   [id %02X] %s", capOffset, capability.capId, getDescription());

			default:
				return String.format("[addr %04X] : * [id %02X] %s (v%d)", capOffset, capability.capId, getDescription(), capVersion);
		}
	}

	/**
	 * get capabilites list
	 * 
	 * @return not null
	 * @throws PdeIllegalDeviceKeySettingException 
	 */
	public static ArrayList<PciCapability> getCapabilityList(PdeDeviceProxy proxy, PdeDeviceKey pdeKey, int port, boolean out_of_band) throws PdeIllegalDeviceKeySettingException
	{
		// Returned even when nothing is found, so callers get an empty list rather than null.
		ArrayList<PciCapability> capabilityList = new ArrayList<PciCapability>();

		long nextCapOffset = 0;
		PciCapability pciCap = null;
		PciCapability pcieCap = null;
		int capId = 0;
		long capVer = 0;
		long value = 0;
		PciCapabilityType capType;
		boolean isPlxDevice;
		
		

		// read the capabilities pointer stored at offset 0x34 (dword 13)
		// of PCI configuration space 
		nextCapOffset = 0x34;
		// Supported PLX devices are read per port through the device handle; other devices use the
		// direct read, and every read below follows this choice.
		isPlxDevice = PdeDeviceUtil.IsSupportedPlxDevice(pdeKey, out_of_band);
		
		try
		{
			value = -1;
			if (isPlxDevice)
			{
				value = proxy.readPortCfgRegisterDirect(pdeKey.getDeviceHandle(), (int)nextCapOffset, port);
			}
			else
			{
				value = proxy.readCfgRegisterDirect((int)nextCapOffset);
			}
		}
		catch (RemoteException | PdeRegisterAccessException e)
		{
			PdeLogHandler.logError(LoggerMode.FILE, e);
		} catch (DeviceProxyException e)
		{
			PdeLogHandler.logError(LoggerMode.FILE, e);
		}
		
		// Only the low byte holds the pointer, e.g. a dword of 0x00000040 starts the walk at 0x40,
		// and a zero pointer skips the standard walk.
		nextCapOffset = value & 0xFF;

		// first part of this loop is dedicated for standard PCI capabilities
		while (nextCapOffset != 0)
		{
			// check capability type must be PCI
			capType = PdeCommonDataMgr.Mgr.getPciCapabilitiesMgr2().getCapType(nextCapOffset);
			// The walk stops as soon as the manager no longer classifies the offset as Pci.
			if (capType != PciCapabilityType.Pci)
			{
				break;	// done with this group
			}

			try
			{
				value = -1;
				if (isPlxDevice)
				{
					value = proxy.readPortCfgRegisterDirect (pdeKey.getDeviceHandle(), (int)nextCapOffset, port);
				}
				else
				{
					value = proxy.readCfgRegisterDirect((int)nextCapOffset);
				}
				// A read result of -1 is taken as an error and ends this group.
				if (value == -1)
					break;	// error occured
				
				// The manager extracts the ID from the header dword according to the capability
				// type.
				capId = PdeCommonDataMgr.Mgr.getPciCapabilitiesMgr2().getCapabilityId((int)value, capType);
							
				pciCap = new PciCapability(PciCapability.CAPABILITY.getCapability(PciCapabilityType.Pci, capId));  
				// An unlisted ID ends the standard walk, so no later entry in that chain is
				// listed.
				if (pciCap.capability == null)
					break;	// done with this group

				// mark offset and add this capability to list
				pciCap.setOffset(nextCapOffset);
				capabilityList.add(pciCap);

				// calculate next capability offset (NextPtr is the second byte)
				nextCapOffset = (value & 0xFF00);
				// Shifts the masked NextPtr down, e.g. header 0x00005001 gives 0x5000 >> 8 = 0x50
				// as the next offset; a zero NextPtr ends the loop.
				nextCapOffset >>= 8;			
			}
			catch (RemoteException | PdeRegisterAccessException | DeviceProxyException | PdePciCabalityException e)
			{
				// Any failure is logged and stops the standard walk; entries already collected
				// stay in the list.
				PdeLogHandler.logError(LoggerMode.FILE, e);
				break;
			}
		}
				
	    // second part of this loop is dedicated for PCI express capabilities
		nextCapOffset = 0x100; 

		// Extended headers start at the fixed offset 0x100; the do-while checks the first header
		// before any next pointer exists to test.
		do
		{
			// check capability type must be PCI Express
			capType = PdeCommonDataMgr.Mgr.getPciCapabilitiesMgr2().getCapType(nextCapOffset);
			// The walk stops as soon as the manager no longer classifies the offset as
			// PcieExtended.
			if (capType != PciCapabilityType.PcieExtended)
			{
				break;	// done with this group
			}

		    try
			{
			    value = -1;
				if (isPlxDevice)
				{
					value = proxy.readPortCfgRegisterDirect(pdeKey.getDeviceHandle(), (int)nextCapOffset, port);
				}
				else
				{
					value = proxy.readCfgRegisterDirect((int)nextCapOffset);
				}
				if (value == -1)
					break;	// error occured
				
				// Same decoding as the standard walk, but with the extended type so the manager
				// reads the wider ID field.
				capId = PdeCommonDataMgr.Mgr.getPciCapabilitiesMgr2().getCapabilityId((int)value, capType);
		
				// version
				capVer = (value & 0x000F0000);
				// The version sits in bits 19:16, e.g. 0x14010001 masked gives 0x00010000 >> 16 =
				// 1.
				capVer = capVer >> 16;
				
				pcieCap = new PciCapability(PciCapability.CAPABILITY.getCapability(PciCapabilityType.PcieExtended, capId));  
				// An unlisted extended ID is skipped, and the walk goes on to the next header.
				if (pcieCap.capability != null)
				{
					// mark offset and add this capability to list
					pcieCap.setOffset(nextCapOffset);
					pcieCap.setVersion((int)capVer);
					capabilityList.add(pcieCap);
				}
				
				// calculate next capability offset
				nextCapOffset = (value & 0xfff00000L);
				// The next offset sits in bits 31:20. The long mask avoids the sign extension that
				// an int literal 0xfff00000 would get when widened. E.g. 0x14010001 gives
				// 0x14000000 >>> 20 = 0x140, and zero ends the loop.
				nextCapOffset >>>= 20;			
			} catch (RemoteException  | DeviceProxyException | PdePciCabalityException | PdeRegisterAccessException e)
			{
				// Failures here print the stack trace instead of logging and stop the extended
				// walk; earlier entries are kept.
				e.printStackTrace();
				break;
			}
		}
		while (nextCapOffset != 0);
		
		// Standard entries come first in chain order, followed by extended ones in chain order.
		return capabilityList;
	}
}
