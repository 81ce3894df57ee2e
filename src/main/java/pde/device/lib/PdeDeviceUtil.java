/*
 * Classifies PLX devices and converts register addresses to and from the addresses used in their
 * configuration EEPROMs. determinePlxDeviceType turns a chip id into a device type, and
 * determineDeviceFamily turns that type into a family; the key overload also turns Draco into
 * Draco2 unless the revision byte is 0xAA. The family then drives most other decisions: device
 * class, which EEPROM features apply, the NT port number and address conversion. The two
 * GetEepromAddressForCsrAddr overloads dispatch on family to nested helpers. These pack a CSR
 * address, laid out as 4 KB per port block, into dword-offset, port and station bit fields, and
 * their GetCsrAddressForEeprom methods unpack it again.
 */
package pde.device.lib;

import java.util.Arrays;
import java.util.TreeMap;

import pde.Constants;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeDeviceFamily;
import pde.device.lib.PdeDevice.PdeDeviceTypes;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PdeRemDefines;
import pde.utilities.PdeCommons;
import pde.utilities.PdeIllegalDeviceKeySettingException;
import pde.utilities.PdeIllegalDeviceStructureException;
import pde.utilities.PdeUnknownDeviceException;

public class PdeDeviceUtil {
	
	/**
	 * Coarse category that DetermineDeviceClass sorts a device key into.
	 */
	public enum PdeDeviceClass {
		PlxPcieSwitchDevice,
		PlxPcieBridgeDevice,
		PlxPciBridgeDevice,
		NonPlxPciDevice,
		DeviceClassInvalid
	}
	/**
	 * Uses the family stored in the key, not its chip type. The twelve switch families listed give
	 * PlxPcieSwitchDevice and the two bridge families give PlxPcieBridgeDevice. Every other
	 * family, including the Atlas and PCI type families, falls to NonPlxPciDevice. A null family
	 * makes the enum switch throw NullPointerException.
	 */
	public static PdeDeviceClass DetermineDeviceClass(PdeDeviceKey deviceKey) {
		PdeDeviceClass deviceClass = PdeDeviceClass.DeviceClassInvalid;
		switch(deviceKey.getDeviceFamily() ) {
		case AltairDeviceFamily:
		case AltairXLDeviceFamily:
		case DenebDeviceFamily:
		case VegaDeviceFamily:
		case VegaLiteDeviceFamily:
		case SiriusDeviceFamily:
		case CygnusDeviceFamily:
		case DracoDeviceFamily:
		case Draco2DeviceFamily:
		case CapellaDeviceFamily:
		case Capella2DeviceFamily:
		case MiraDeviceFamily:
			deviceClass = PdeDeviceClass.PlxPcieSwitchDevice;
		break;
		case PbridgeDeviceFamily:
		case SlcBridgeDeviceFamily:
			deviceClass = PdeDeviceClass.PlxPcieBridgeDevice;
		break;
		
		default:
			deviceClass = PdeDeviceClass.NonPlxPciDevice;
		}
		return deviceClass;
	}
	
	/**
	 * Looks up the enum type for the chip's device id and keeps it only when it is one of the PLX
	 * parts listed below. Any other result, for example PexGeneric, is replaced by a plain PCI
	 * type chosen from the header type in the key's PLX key.
	 */
	public static PdeDeviceTypes determinePlxDeviceType(PdeDeviceKey deviceKey) {
		
		PdeDeviceTypes devType = PdeDeviceTypes.getDeviceType(deviceKey.getChipDeviceId());
		
		// Each type listed here also has a named family in determineDeviceFamily. A new chip type
		// must be added to both switches, or this method rewrites it to PexPciType0 or PexPciType1
		// before any family lookup sees it.
		switch (devType) {
		case Pex8114:
		case Pex8508:
		case Pex8517:
		case Pex8518:
		case Pex8512:
		case Pex8516:
		case Pex8524:
		case Pex8532:
		case Pex8533:
		case Pex8548:
		case Pex8547:
		case Pex8525:
		case Pex8505:
		case Pex8509:
		case Pex8111:
		case Pex8112:
		case Pex8612:
		case Pex8616:
		case Pex8624:
		case Pex8632:
		case Pex8647:
		case Pex8648:
		case Pex8604:
		case Pex8606:
		case Pex8608:
		case Pex8614:
		case Pex8618:
		case Pex8609:
		case Pex8619:
		case Pex8615:
		case Pex8617:
		case Pex8613:
		case Pex8696:
		case Pex8680:
		case Pex8664:
		case Pex8649:
		case Pex8636:
		case Pex8625:
		case Pex8700:
		case Pex8748:
		case Pex8747:
		case Pex8732:
		case Pex8723:
		case Pex8724:
		case Pex8716:
		case Pex8712:
		case Pex8408:
		case Pex8416:
		case Pex3382:
		case Pex3381:
		case Pex2380:
		case Pex3380:
		case Pex8605:
		case Pex8603:	
		case Pex8749:
		case Pex8733:
		case Pex8725:
		case Pex8717:
		case Pex8713:
		case Pex87D0:
		case Pex87B0:
		case Pex87B1:
		case Pex87A0:
		case Pex87A1:
		case Pex8796:
		case Pex8795:
		case Pex8780:
		case Pex8779:
		case Pex8764:
		case Pex8763:
		case Pex8750:
		case Pex8734:
		case Pex8730:
		case Pex8718:
		case Pex8715:
		case Pex8714:
		case Pex8711:
		case Pex9797:
		case Pex9781:
		case Pex9765:
		case Pex9749:
		case Pex9733:
		case Pex9717:
		case Pex9716:
		case Pex9712:
		case Pex1006:
		case Pex1007:
		case Pex1008:
		case Pex1009:
		case Pex100A:
		case PexC010:
		case PexC012:
		case PexA024:
		case PexA032:
		case PexA048:
		case PexA064:
		case PexA080:
		case PexA096:
		case PexC030:
		case PexC034:
			break;
		default:
			// otherwise set to pci type
			if (deviceKey.getPlxKey().headerType == PdeRemDefines.PCI_HEADER_TYPE.HEADER_TYPE0) {
				// Header type 0 gives PexPciType0; any other header type gives PexPciType1.
				devType = PdeDeviceTypes.PexPciType0;
			} else {
				devType = PdeDeviceTypes.PexPciType1;
			}
		}
		
		return devType;
	}
	
	/**
	 * Maps a device type to its family through a plain lookup table; for example, Pex8749 gives
	 * Draco2DeviceFamily and PexC030 gives Atlas2DeviceFamily. A type that no case lists keeps
	 * InvalidDeviceFamily. This overload never looks at the chip revision, so it can report Draco
	 * where the key overload reports Draco2.
	 */
	public static PdeDeviceFamily determineDeviceFamily(PdeDeviceTypes devType) {
		
		PdeDeviceFamily devFamily = PdeDeviceFamily.InvalidDeviceFamily;
		
		// Needed because switching on a null enum throws NullPointerException; null gets
		// InvalidDeviceFamily instead.
		if (null == devType) {
			return PdeDeviceFamily.InvalidDeviceFamily;
		}
		
		switch(devType) {
		case Pex8114:
			devFamily = PdeDeviceFamily.PbridgeDeviceFamily;
		break;
		case Pex8508:
		case Pex8517:
		case Pex8518:
		case Pex8512:
			devFamily = PdeDeviceFamily.VegaLiteDeviceFamily;
		break;
		case Pex8516:
		case Pex8524:
		case Pex8532:
			devFamily = PdeDeviceFamily.VegaDeviceFamily;
		break;
		case Pex8533:
		case Pex8548:
		case Pex8547:
		case Pex8525:
			devFamily = PdeDeviceFamily.AltairDeviceFamily;
		break;
		case Pex8505:
		case Pex8509:
			devFamily = PdeDeviceFamily.AltairXLDeviceFamily;
		break;
		case Pex8111:
		case Pex8112:
			devFamily = PdeDeviceFamily.SlcBridgeDeviceFamily;
		break;
		case Pex8612:
		case Pex8616:
		case Pex8624:
		case Pex8632:
		case Pex8647:
		case Pex8648:
			devFamily = PdeDeviceFamily.DenebDeviceFamily;
		break;
		case Pex8604:
		case Pex8606:
		case Pex8608:
		case Pex8614:
		case Pex8618:
		case Pex8609:
		case Pex8619:
		case Pex8615:
		case Pex8617:
		case Pex8613:
			devFamily = PdeDeviceFamily.SiriusDeviceFamily;
		break;
		case Pex8696:
		case Pex8680:
		case Pex8664:
		case Pex8649:
		case Pex8636:
		case Pex8625:
			devFamily = PdeDeviceFamily.CygnusDeviceFamily;
		break;
		case Pex8700:
		case Pex8748:
		case Pex8747:
		case Pex8732:
		case Pex8723:
		case Pex8724:
		case Pex8716:
		case Pex8712:
		case Pex8408:
		case Pex8416:
			devFamily = PdeDeviceFamily.DracoDeviceFamily;
		break;
		case Pex3382:
		case Pex3381:
		case Pex2380:
		case Pex3380:
		case Pex8605:
		case Pex8603:
			devFamily = PdeDeviceFamily.MiraDeviceFamily;
		break;
		case Pex8749:
		case Pex8733:
		case Pex8725:
		case Pex8717:
		case Pex8713:
		case Pex87D0:
		case Pex87B0:
		case Pex87B1:
		case Pex87A0:
		case Pex87A1:
			devFamily = PdeDeviceFamily.Draco2DeviceFamily;
		break;
		case Pex8796:
		case Pex8795:
		case Pex8780:
		case Pex8779:
		case Pex8764:
		case Pex8763:
		case Pex8750:
		case Pex8734:
		case Pex8730:
		case Pex8718:
		case Pex8715:
		case Pex8714:
		case Pex8711:
			devFamily = PdeDeviceFamily.CapellaDeviceFamily;
		break;
		case Pex9797:
		case Pex9781:
		case Pex9765:
		case Pex9749:
		case Pex9733:
		case Pex9717:
		case Pex9716:
		case Pex9712:
		case Pex1006:
		case Pex1007:
		case Pex1008:	
		case Pex1009:
		case Pex100A:
			devFamily = PdeDeviceFamily.Capella2DeviceFamily;
		break;
		case PexC010:
		case PexC012:
		case PexA024:
		case PexA032:
		case PexA048:
		case PexA064:
		case PexA080:
		case PexA096:
			devFamily = PdeDeviceFamily.AtlasDeviceFamily;
			break;
		case PexC030:
			devFamily = PdeDeviceFamily.Atlas2DeviceFamily;
			break;
		case PexC034:
			devFamily = PdeDeviceFamily.Atlas2LLCDeviceFamily;
			break;
		case PexPciType0:
			devFamily = PdeDeviceFamily.PciType0DeviceFamily;
		break;
		case PexPciType1:
			devFamily = PdeDeviceFamily.PciType1DeviceFamily;
		break;
		case PexGeneric:
			devFamily = PdeDeviceFamily.GenericDeviceFamily;
		break;
		}
		
		return devFamily;
	}
	
	/**
	 * Preferred when a key is at hand, because the EEPROM checks below treat Draco and Draco2
	 * differently; only Draco2 has a byte-format header.
	 */
	public static PdeDeviceFamily determineDeviceFamily(PdeDeviceKey devKey) {
		PdeDeviceFamily family = determineDeviceFamily(devKey.getPdeDevType());
		
		// upgrade Draco to Draco2 if revision is not 0xAA
		if (PdeDeviceFamily.DracoDeviceFamily == family && 
			((byte) 0xAA != devKey.getChipRevisionId()))
		{
			// (byte) 0xAA equals -86, so a Draco chip keeps its family only when the revision
			// compares equal to that signed byte value.
			family = PdeDeviceFamily.Draco2DeviceFamily;
		}
		
		return family;
	}
	
	/**
	 * CRC support is true only for Vega, VegaLite and Pbridge, the same three families that have
	 * no EEPROM header. It is false for the other listed PLX families. Atlas, PCI type, Generic
	 * and Invalid families reach the default and throw.
	 */
	public static boolean DeviceEepromSupportsCrc(PdeDeviceFamily family) throws PdeUnknownDeviceException {
		
		boolean supportsCrc = false;
		
		switch (family) {
		case AltairDeviceFamily:
		case AltairXLDeviceFamily:
		case DenebDeviceFamily:
		case SiriusDeviceFamily:
		case CygnusDeviceFamily:
		case DracoDeviceFamily:
		case Draco2DeviceFamily:
		case CapellaDeviceFamily:
		case Capella2DeviceFamily:
		case MiraDeviceFamily:
		case SlcBridgeDeviceFamily:
			supportsCrc = false;
			break;
		case VegaDeviceFamily:
		case VegaLiteDeviceFamily:
		case PbridgeDeviceFamily:
			supportsCrc = true;
			break;
		
		default:
			throw new PdeUnknownDeviceException("Invalid device type ");
		}
		
		return supportsCrc;
	}
	
	/**
	 * Sorts types into three groups by how they may be reached. The older parts in the first group
	 * count as supported only for in-band checks. The large middle group needs a PCI key in band
	 * and an I2C key out of band. Atlas parts also accept MDIO or SDB keys out of band. PCI type
	 * and unlisted types are never supported.
	 */
	public static boolean IsSupportedPlxDevice(PdeDeviceKey key, boolean checkOutOfBand) 
		throws PdeIllegalDeviceKeySettingException {
		
		boolean supportdPlxDevice = false;
		
		switch (key.getPdeDevType()) {
		case Pex8114:
		case Pex8517:
		case Pex8516:
		case Pex8524:
		case Pex8532:
		case Pex8111:
		case Pex8112:
			// For these parts the in-band answer is true whatever interface the key names. An
			// out-of-band check returns false when the key is PCI and throws otherwise.
			supportdPlxDevice = !checkOutOfBand;
			if (checkOutOfBand && !key.isPciDevice()) {
				// The message carries the type's ordinal number, not its name.
				throw new PdeIllegalDeviceKeySettingException(
					Integer.toString(key.getPdeDevType().ordinal()) + ": is specifed as I2C device in PLX_KEY.");
			}
			break;
		case Pex8508:
		case Pex8518:
		case Pex8512:
		case Pex8533:
		case Pex8548:
		case Pex8547:
		case Pex8525:
		case Pex8505:
		case Pex8509:
		case Pex8612:
		case Pex8616:
		case Pex8624:
		case Pex8632:
		case Pex8647:
		case Pex8648:
		case Pex8604:
		case Pex8606:
		case Pex8608:
		case Pex8614:
		case Pex8618:
		case Pex8609:
		case Pex8619:
		case Pex8615:
		case Pex8617:
		case Pex8613:
		case Pex8696:
		case Pex8680:
		case Pex8664:
		case Pex8649:
		case Pex8636:
		case Pex8625:
		case Pex8700:
		case Pex8748:
		case Pex8747:
		case Pex8732:
		case Pex8723:
		case Pex8724:
		case Pex8716:
		case Pex8712:
		case Pex8408:
		case Pex8416:
		case Pex3382:
		case Pex3381:
		case Pex2380:
		case Pex3380:
		case Pex8605:
		case Pex8603:
		case Pex8749:
		case Pex8733:
		case Pex8725:
		case Pex8717:
		case Pex8713:
		case Pex87D0:
		case Pex87B0:
		case Pex87B1:
		case Pex87A0:
		case Pex87A1:
		case Pex8796:
		case Pex8795:
		case Pex8780:
		case Pex8779:
		case Pex8764:
		case Pex8763:
		case Pex8750:
		case Pex8734:
		case Pex8730:
		case Pex8718:
		case Pex8715:
		case Pex8714:
		case Pex8711:
		case Pex9797:
		case Pex9781:
		case Pex9765:
		case Pex9749:
		case Pex9733:
		case Pex9717:
		case Pex9716:
		case Pex9712:
		case Pex1006:
		case Pex1007:
		case Pex1008:
		case Pex1009:
		case Pex100A:	
			if (checkOutOfBand) {
				supportdPlxDevice = key.isI2cDevice();
			} else {
				supportdPlxDevice = key.isPciDevice();
			}
			break;
		case PexC010:
		case PexC012:
		case PexA024:
		case PexA032:
		case PexA048:
		case PexA064:
		case PexA080:
		case PexA096:
		case PexC030:
		case PexC034:
			if (checkOutOfBand) {
				supportdPlxDevice = key.isI2cDevice() || 
					key.isMdioDevice() || key.isSdbDevice();
			} else {
				supportdPlxDevice = key.isPciDevice();
			}
			break;
		case PexPciType0:
		case PexPciType1:
			supportdPlxDevice = false;
			break;
		default:
			supportdPlxDevice = false;
		}
		
		return supportdPlxDevice;
	}

	/**
	 * Only Pex8609, Pex8619 and Pex8615 report DMA support; every other type, including PCI types,
	 * gives false.
	 */
	public static boolean IsSupportedDmaDevice(PdeDeviceTypes pdeDevType) {
		
		boolean supportdDmaDevice = false;
		
		switch (pdeDevType) {
		case Pex8609:
		case Pex8619:
		case Pex8615:
			supportdDmaDevice = true;
			break;
		default:
			supportdDmaDevice = false;
		}
		
		return supportdDmaDevice;
	}
	
	/**
	 * Returns 62 for Cygnus, Draco, Draco2, Capella and Capella2, and 16 for every other family.
	 * These match the CSR port blocks the address helpers treat specially: 0x3E (62) in the
	 * Cygnus, Draco and Capella helpers, and block 0x10 (16) in the Deneb and Sirius helpers.
	 */
	public static int GetNTPort(PdeDeviceFamily family) {
		
		int NTPort = 0;
		
		switch (family) {
		case CygnusDeviceFamily:
		case DracoDeviceFamily:
		case Draco2DeviceFamily:
		case CapellaDeviceFamily:	
		case Capella2DeviceFamily:
			NTPort = 62;
			break;
		default:
			NTPort = 16;		
		}
		
		return NTPort;
	}

	/**
	 * Atlas families carry a header, as the other EEPROM checks for them assume.
	 */
	public static boolean EepromContainsHeaderForDevice(PdeDeviceFamily family) throws PdeUnknownDeviceException {
		
		// The result is true for all listed switch, SlcBridge and Atlas families and false for
		// Vega, VegaLite and Pbridge. Any other family throws, as in the CRC check.
		boolean hasHeader = false;
		
		switch (family) {
		case AltairDeviceFamily:
		case AltairXLDeviceFamily:
		case DenebDeviceFamily:
		case SiriusDeviceFamily:
		case CygnusDeviceFamily:
		case DracoDeviceFamily:
		case Draco2DeviceFamily:
		case CapellaDeviceFamily:
		case Capella2DeviceFamily:	
		case MiraDeviceFamily:
		case SlcBridgeDeviceFamily:
		case AtlasDeviceFamily:
		case Atlas2DeviceFamily:
		case Atlas2LLCDeviceFamily:
			hasHeader = true;
			break;
		case VegaDeviceFamily:
		case VegaLiteDeviceFamily:
		case PbridgeDeviceFamily:
			hasHeader = false;
			break;
		default:
			throw new PdeUnknownDeviceException( "Invalid device type");
		}
		
		return hasHeader;
	}
	
	/**
	 * Splits the header families: Draco2, Capella, Capella2, SlcBridge and the Atlas families use
	 * the byte format, while Draco and the older families do not. This is why the revision test in
	 * determineDeviceFamily(PdeDeviceKey) changes EEPROM handling. Unlisted families throw.
	 */
	public static boolean EepromHeaderContainsByteFormatForDevice(PdeDeviceFamily family) throws PdeUnknownDeviceException {
		
		boolean hasByteFormat = false;
		
		switch (family) {
		case AltairDeviceFamily:
		case AltairXLDeviceFamily:
		case DenebDeviceFamily:
		case VegaDeviceFamily:
		case VegaLiteDeviceFamily:
		case SiriusDeviceFamily:
		case CygnusDeviceFamily:
		case DracoDeviceFamily:
		case MiraDeviceFamily:
		case PbridgeDeviceFamily:
			hasByteFormat = false;
			break;
		case Draco2DeviceFamily:		
		case CapellaDeviceFamily:
		case Capella2DeviceFamily:
		case SlcBridgeDeviceFamily:
		case AtlasDeviceFamily:
		case Atlas2DeviceFamily:
		case Atlas2LLCDeviceFamily:
			hasByteFormat = true;
			break;
		default:
			throw new PdeUnknownDeviceException("Invalid device type.");
		}
		
		return hasByteFormat;
	}

	/**
	 * Uses the same family split as EepromContainsHeaderForDevice: header families have a
	 * variable-size EEPROM and Vega, VegaLite and Pbridge do not. The exception message shows the
	 * key's PCI device id in hex, so 0x8749 appears as "8749".
	 */
	public static boolean EepromForTargetHasVariableSize(PdeDeviceKey targetDevKey) throws PdeUnknownDeviceException {
		
		boolean vSize = false;
		
		switch (targetDevKey.getDeviceFamily()) {
		case AltairDeviceFamily:
		case AltairXLDeviceFamily:
		case DenebDeviceFamily:
		case SiriusDeviceFamily:
		case CygnusDeviceFamily:
		case DracoDeviceFamily:
		case Draco2DeviceFamily:
		case CapellaDeviceFamily:
		case Capella2DeviceFamily:
		case MiraDeviceFamily:
		case SlcBridgeDeviceFamily:
		case AtlasDeviceFamily:
		case Atlas2DeviceFamily:
		case Atlas2LLCDeviceFamily:
			vSize = true;
			break;
		case VegaDeviceFamily:
		case VegaLiteDeviceFamily:
		case PbridgeDeviceFamily:
			vSize = false;
			break;
		default:
			throw new PdeUnknownDeviceException(
				"Invalid device type: " + Integer.toHexString(targetDevKey.getPciDeviceId()));
		}
		
		return vSize;
	}
	
	/**
	 * Only the target key's family is consulted. For header families the answer is always true
	 * without comparing ids. Only Vega, VegaLite and Pbridge compare the PCI device id stored in
	 * the EEPROM key with the target's.
	 */
	public static boolean CheckEepromMatchesTargetDeviceId(PdeDeviceKey eepromDevKey, PdeDeviceKey targetDevKey) 
		throws PdeUnknownDeviceException {
		
		boolean match = false;
		
		switch (targetDevKey.getDeviceFamily()) {
		case AltairDeviceFamily:
		case AltairXLDeviceFamily:
		case DenebDeviceFamily:
		case SiriusDeviceFamily:
		case CygnusDeviceFamily:
		case DracoDeviceFamily:
		case Draco2DeviceFamily:
		case CapellaDeviceFamily:
		case Capella2DeviceFamily:
		case MiraDeviceFamily:	
		case SlcBridgeDeviceFamily:
		case AtlasDeviceFamily:
		case Atlas2DeviceFamily:
		case Atlas2LLCDeviceFamily:
			match = true;
			break;
		case VegaDeviceFamily:
		case VegaLiteDeviceFamily:
		case PbridgeDeviceFamily:
			match = (eepromDevKey.getPciDeviceId() == targetDevKey.getPciDeviceId());
			break;
		default:
			throw new PdeUnknownDeviceException(
				"Invalid device type: " + Integer.toHexString(targetDevKey.getPciDeviceId()));
		}
		
		return match;
	}
	
	/**
	 * Same decision as CheckEepromMatchesTargetDeviceId, but Vega, VegaLite and Pbridge compare
	 * PCI revisions instead of device ids.
	 */
	public static boolean CheckEepromMatchesTargetRevision(PdeDeviceKey eepromDevKey, PdeDeviceKey targetDevKey) 
		throws PdeUnknownDeviceException {
		
		boolean match = false;
		
		switch (targetDevKey.getDeviceFamily()) {
		case AltairDeviceFamily:
		case AltairXLDeviceFamily:
		case DenebDeviceFamily:
		case SiriusDeviceFamily:
		case CygnusDeviceFamily:
		case DracoDeviceFamily:
		case Draco2DeviceFamily:
		case CapellaDeviceFamily:
		case Capella2DeviceFamily:
		case MiraDeviceFamily:
		case SlcBridgeDeviceFamily:
		case AtlasDeviceFamily:
		case Atlas2DeviceFamily:
		case Atlas2LLCDeviceFamily:
			match = true;
			break;
		case VegaDeviceFamily:
		case VegaLiteDeviceFamily:
		case PbridgeDeviceFamily:
			match = (eepromDevKey.getPciRevision() == targetDevKey.getPciRevision());
			break;
		default:
			throw new PdeUnknownDeviceException(
				"Invalid device type: " + Integer.toHexString(targetDevKey.getPciDeviceId()));
		}
		
		return match;
	}
		
	/**
	 * Converts a CSR address for families that need no device key. Altair, Deneb and Sirius
	 * delegate to their helpers with validation off, so unknown ports are encoded instead of
	 * rejected. Vega, VegaLite and Pbridge use the dword index: 0x1F8 gives 0x7E. SlcBridge keeps
	 * the address unchanged. Cygnus, Draco, Capella, Mira and other families throw here and must
	 * use the key overload.
	 */
	public static long GetEepromAddressForCsrAddr(PdeDeviceFamily family, long csrAddr, int ntport) 
		throws PdeUnknownDeviceException, PdeIllegalDeviceStructureException {
		
		long eepromAddr = 0;	
		
		switch (family) {
		case AltairDeviceFamily:
		case AltairXLDeviceFamily:
			eepromAddr = PdeAltairUtil.GetEepromAddressForCsrAddr(csrAddr, false);
			break;
		case DenebDeviceFamily:
			eepromAddr = PdeDenebUtil.GetEepromAddressForCsrAddr(csrAddr, false, ntport);
			break;
		case VegaDeviceFamily:
		case VegaLiteDeviceFamily:
		case PbridgeDeviceFamily:
			eepromAddr = csrAddr >>> 2;
			break;
		case SiriusDeviceFamily:
			
			// internal DMA register block (0x41) is mapped by its offset only
			boolean isDmaReg = false;
			// Worked case: 0x41010 gives block 0x41, so isDmaReg is set and only offset 0x010 is
			// passed on.
			if (0x41 == (csrAddr/0x1000)) {
				isDmaReg = true;
				csrAddr &= 0xFFF;
			}
			// internal NT peer-to-peer register block (0x40) is mapped by its offset only
			boolean isNtP2P = false;
			// The first test has already cut csrAddr below 0x1000 when it matched, so this test
			// can only match when the first did not; at most one flag is ever set.
			if (0x40 == (csrAddr/0x1000)) {
				isNtP2P = true;
				csrAddr &= 0xFFF;
			}
			// The helper checks these flags before the port number derived from the masked
			// address, so for DMA and NT peer-to-peer blocks it encodes station 0x0C, not port 0.
			eepromAddr = PdeSiriusUtil.GetEepromAddressForCsrAddr(csrAddr, 
						false, ntport, isDmaReg, isNtP2P);
		break;
		case SlcBridgeDeviceFamily:
			eepromAddr = csrAddr;
			break;
		default:
			throw new PdeUnknownDeviceException("Invalid device type.");
		}
		
		return eepromAddr;
	}
	
	/**
	 * Handles the families whose mapping needs station-register information or the key itself.
	 * Validation is always off. Mira's helper takes its flags in the other order, so
	 * isStationRegister is passed as its special-register flag. Any family not listed, including
	 * Altair, Deneb, Sirius and the bridges, throws.
	 */
	public static long GetEepromAddressForCsrAddr(PdeDeviceKey key, long csrAddr, boolean isStationRegister, boolean isFabricMode)
		throws PdeUnknownDeviceException
	{	
		long eepromAddr = 0;	
		
		switch (key.getDeviceFamily()) {
		case CygnusDeviceFamily:
			eepromAddr = PdeCygnusUtil.GetEepromAddressForCsrAddr(csrAddr, false, isStationRegister);
			break;
		case DracoDeviceFamily:
			eepromAddr = PdeDracoUtil.GetEepromAddressForCsrAddr(csrAddr, false, isStationRegister);
			break;
		case Draco2DeviceFamily:
			eepromAddr = PdeDraco2Util.GetEepromAddressForCsrAddr(csrAddr, false, isStationRegister);
			break;
		case CapellaDeviceFamily:
			eepromAddr = PdeCapella1Util.GetEepromAddressForCsrAddr(csrAddr, false, isStationRegister, key);
			break;
		case Capella2DeviceFamily:
			eepromAddr = PdeCapella2Util.GetEepromAddressForCsrAddr(csrAddr, false, isStationRegister, isFabricMode, key);
			break;
		case MiraDeviceFamily:
			eepromAddr = PdeMiraUtil.GetEepromAddressForCsrAddr(csrAddr, isStationRegister, false);
			break;
			
		default:
			throw new PdeUnknownDeviceException("Invalid device type.");
		}
		
		return eepromAddr;
	}	
	
	/**
	 * Linear search that returns the first key whose PCI bus, function and slot all equal the
	 * port's. It returns null when nothing matches or the array is empty.
	 */
	public static PdeDeviceKey determineSubKey(PdePortInfo info, PdeDeviceKey[] subKeys) {
		PdeDeviceKey matchedKey = null;
		for (int i = 0; i < subKeys.length; i++)
		{
			PdeDeviceKey key = subKeys[i];
			if(info.getBus() == key.getPciBus() && info.getFunction() == key.getPciFunction() 
					&& info.getSlot() == key.getPciSlot())
			{
				matchedKey = key;
				break;
			}
		}
		return matchedKey;
	}
	
	public static class PdeAltairUtil {
		/**
		 * Layout shared by the helpers below, except Sirius, Mira and Capella2 fabric mode. Bits
		 * 0-9 hold the dword offset within a port's 4 KB block, bits 10-12 the port within its
		 * station, and bits 13 and up the station.
		 */
		private static int ADDRESS_MASK = 0x3ff;
		private static int ADDRESS_SHIFT = 2;
		private static int PORT_MASK = 0x07;
		private static int PORT_SHIFT = 10;
		private static int STATION_SHIFT = 13;
		
		public static long GetEepromAddressForCsrAddr(long csrAddr, boolean validateAddress) 
			throws PdeIllegalDeviceStructureException {
			
			byte station = 0;
			long eepromAddr = 0;
			// Each port owns one 4 KB CSR block, so the block number is the port number.
			int  portNum = (int)(csrAddr / 0x1000);
			
			switch (portNum) {
				case (0x00):
				case (0x01):
				case (0x02):
					station = 0;
					break;
				
				case (0x08):
				case (0x09):
				case (0x0A):
					station = 1;
					portNum -= 8;
					break;
					
				case (0x0C):
				case (0x0D):
				case (0x0E):
					station = 2;
					portNum -= 12;
					break;
					
				// With validation off, an unknown port keeps its number in station 0 and only its
				// low three bits survive the mask. Port 5, for example, encodes as station 0 port
				// 5 and decodes back to 5.
				default:
					if (validateAddress) {
						throw new PdeIllegalDeviceStructureException("Unknown port: " + Integer.toString(portNum));
					}
			}
			
			// Worked case: 0x9048 lies in block 9, giving station 1 and port 1. The offset is
			// (0x9048 >>> 2) & 0x3FF = 0x012, then 1 << 10 adds 0x400 and 1 << 13 adds 0x2000, for
			// 0x2412.
			eepromAddr = ( (csrAddr >>> ADDRESS_SHIFT) & ADDRESS_MASK);
			eepromAddr |= (((portNum & PORT_MASK) << PORT_SHIFT));
			eepromAddr |= (((station) << STATION_SHIFT));
			
			return eepromAddr;
		}
		
		/**
		 * Reverses the Altair packing. Station 1 adds 8 and station 2 adds 12, so 0x2412 gives
		 * port 9 and CSR 0x9048.
		 */
		public static long GetCsrAddressForEeprom(long eepromAddr, boolean validateAddress) 
			throws PdeIllegalDeviceStructureException {

			long csrAddr = ((eepromAddr & ADDRESS_MASK) << ADDRESS_SHIFT);
			
			int portNum = (int)(eepromAddr >>> PORT_SHIFT) & PORT_MASK;
			int station =  (int)(eepromAddr >>> STATION_SHIFT) & PORT_MASK;
			
			switch (station) {
			case (0):
				// Do nothing
				break;
			case (1):
				portNum += 8;
				break;
			case (2):
				portNum += 12;
				break;
			// Stations 3 to 7 are not Altair stations; the port is offset by 15 and, when
			// validation is on, reported before being thrown.
			default:
				portNum += 15;
				if (validateAddress) {
					throw new PdeIllegalDeviceStructureException("Unknown port: " + Integer.toString(portNum));
				}
				break;
			}
			
			csrAddr += (portNum * 0x1000);
			
			return csrAddr;
		}
		
	}
	
	/**
	 * Deneb has four ports per station in blocks 0-11. NT block 0x10 is stored as port ntport of
	 * station 0, and block 0x11 as station 7, port 0.
	 */
	public static class PdeDenebUtil {
		private static int ADDRESS_MASK = 0x3ff;
		private static int ADDRESS_SHIFT = 2;
		private static int PORT_MASK = 0x07;
		private static int PORT_SHIFT = 10;
		private static int STATION_SHIFT = 13;
		
		public static long GetEepromAddressForCsrAddr(long csrAddr, boolean validateAddress, int ntport) 
			throws PdeIllegalDeviceStructureException {
		
			byte station = 0;
			long eepromAddr = 0;
			int  portNum = (int)(csrAddr / 0x1000);
			
			// Worked case: 0x6100 lies in block 6, giving station 1 and port 2. With offset 0x040
			// this packs to 0x040 | 0x800 | 0x2000 = 0x2840.
			switch (portNum) {
				case (0x00):
				case (0x01):
				case (0x02):
				case (0x03):
					station = 0;
					break;
				
				case (0x04):
				case (0x05):
				case (0x06):
				case (0x07):				
					station = 1;
					portNum -= 4;
					break;
					
				case (0x08):
				case (0x09):
				case (0x0A):
				case (0x0B):				
					station = 2;
					portNum -= 8;
					break;
					
				case (0x10):
					station = 0;
					// Only the low three bits of ntport survive the port mask further down.
					portNum = ntport;
					break;
					
				case (0x11):
					station = 7;
					portNum = 0;
					break;
					
				default:
					if (validateAddress) {
						throw new PdeIllegalDeviceStructureException("Unknown port: " + Integer.toString(portNum));
					}
					break;
			}
			
			eepromAddr = ( (csrAddr >>> ADDRESS_SHIFT) & ADDRESS_MASK);
			eepromAddr |= (((portNum & PORT_MASK) << PORT_SHIFT));
			eepromAddr |= (((station) << STATION_SHIFT));
			
			return eepromAddr;
		}	
		
		/**
		 * A station-0 port equal to ntPort always decodes to NT block 0x10, and station 7 always
		 * decodes to block 0x11 whatever its port field holds.
		 */
		public static long GetCsrAddressForEeprom(long eepromAddr, int ntPort, boolean validateAddress) 
			throws PdeIllegalDeviceStructureException {

			long csrAddr = ((eepromAddr & ADDRESS_MASK) << ADDRESS_SHIFT);
			
			int portNum = (int)(eepromAddr >>> PORT_SHIFT) & PORT_MASK;
			int station =  (int)(eepromAddr >>> STATION_SHIFT) & PORT_MASK;
			
			Constants.LOGGER.fine("CygnusUtil::GetCsrAddressForEeprom Port = " + portNum + " station= " + station + " ntPort = " + ntPort);
			
			switch (station) {
			case (0x00):
				if (portNum == ntPort) {
					portNum = 0x10;
				}
				break;
			case (0x01):
				portNum += 4;
				break;
			case (0x02):
				portNum += 8;
				break;
			case (0x07):
				portNum = 0x11;
				break;
			default:
				portNum += 15;
				if (validateAddress) {
					throw new PdeIllegalDeviceStructureException("Unknown port: " + Integer.toString(portNum));
				}
				break;
			}
			
			csrAddr += (portNum * 0x1000);
						
			Constants.LOGGER.fine("CygnusUtil::GetCsrAddressForEeprom EepromAddr= " + Long.toHexString(eepromAddr) + " Csr Addr= " + Long.toHexString(csrAddr));
			return csrAddr;
		}		
		
	}	
	
	/**
	 * Sirius packs a two-bit port at bit 10 and the station from bit 12, with four ports per
	 * station. Station 0x0C is reserved for the station register (port 0), NT peer-to-peer (port
	 * 1) and DMA (port 2).
	 */
	public static class PdeSiriusUtil {
		private static int ADDRESS_MASK = 0x3ff;
		private static int ADDRESS_SHIFT = 2;
		private static int PORT_MASK = 0x3;
		private static int PORT_SHIFT = 10;
		private static int STATION_SHIFT = 12;
		
		public static long GetEepromAddressForCsrAddr(long csrAddr, boolean validateAddress, int ntport,
					boolean isDmaReg, boolean isntP2P) {
			
			int station = 0;
			long eepromAddr = 0;
			int  portNum = (int)(csrAddr / 0x1000);
			
			// Block 0x11 is tested before the flags, and the flags before the normal split. A
			// caller passing a flag should already have reduced the address to its offset.
			if (portNum == 0x11) {
				// Station Register
				portNum = 0x00;
				station = 0x0C;
			} else if (isntP2P) {
				// NT Peer to  Peer
				portNum = 0x01;
				station = 0x0C;
			} else if (isDmaReg) {
				// DMA register
				portNum = 0x02;
				station = 0x0C;
			} else {
				if (portNum == 0x10) {
					portNum  = ntport;
				}
				// Worked case: 0x7020 lies in block 7, giving station 1 and port 3. Offset 0x008 |
				// 0xC00 | 0x1000 packs to 0x1C08.
				station = portNum / 4;
				portNum -= (station * 4);
			}
			
			eepromAddr = ( (csrAddr >>> ADDRESS_SHIFT) & ADDRESS_MASK);
			eepromAddr |= (((portNum & PORT_MASK) << PORT_SHIFT));
			eepromAddr |= (((station) << STATION_SHIFT));
			
			return eepromAddr;
		}	
		
		public static long GetCsrAddressForEeprom(long eepromAddr, int ntPort, boolean validateAddress) 
			throws PdeIllegalDeviceStructureException {

			long csrAddr = ((eepromAddr & ADDRESS_MASK) << ADDRESS_SHIFT);
			
			int portNum = (int)(eepromAddr >>> PORT_SHIFT) & PORT_MASK;
			// The station uses a four-bit mask here, not PORT_MASK, so station 0x0C can be read
			// back.
			int station =  (int)(eepromAddr >>> STATION_SHIFT) & 0x0F;
			
			switch (station) {
			case (0x00):
			case (0x01):
			case (0x02):
			case (0x03):
				portNum += (station * 4);
				if (portNum == ntPort) {
					portNum = 0x10;
				}
				break;
			// Worked case: 0xC804 has station 0x0C and port 2, so it decodes to block 0x41 with
			// offset 0x10, giving 0x41010. Port field 3 also decodes to block 0x41.
			case (0x0C):
				if (portNum == 0) {
					// this is station register
					portNum = 0x11;
				} else if (portNum == 1) {
					portNum = 0x40;
				} else {
					portNum = 0x41;
				}
				break;
			default:
				
				portNum += 15;
				if (validateAddress) {
					throw new PdeIllegalDeviceStructureException("Unknown port: " + Integer.toString(portNum));
				}
				break;
			}
			
			csrAddr += (portNum * 0x1000);
			
			return csrAddr;
		}		
	}	
	
	/**
	 * Cygnus uses four ports per station for ordinary blocks. Port field 7 marks a station
	 * register of the station holding that block. Block 0x3F is stored as station 7 and block 0x3E
	 * as station 6, both with port 0.
	 */
	public static class PdeCygnusUtil {
		private static int ADDRESS_MASK = 0x3ff;
		private static int ADDRESS_SHIFT = 2;
		private static int PORT_MASK = 0x07;
		private static int PORT_SHIFT = 10;
		private static int STATION_SHIFT = 13;
		
		public static long GetEepromAddressForCsrAddr(long csrAddr, boolean validateAddress, boolean isStationReg) {
			
			int station = 0;
			long eepromAddr = 0;
			int  portNum = (int)(csrAddr / 0x1000);
			
			if (isStationReg) {
				// Worked case: a station register at 0x8100 lies in block 8, giving station 2 and
				// port field 7. This packs to 0x040 | 0x1C00 | 0x4000 = 0x5C40.
				station = portNum / 4;
				portNum = 7;
			} else if (portNum == 0x3F) {
				portNum  = 0;
				station = 7;
			} else if (portNum == 0x3E) {
				portNum  = 0;
				station = 6;
			} else {
				station = portNum / 4;
				portNum -= (station * 4);
			}
			
			eepromAddr = ( (csrAddr >>> ADDRESS_SHIFT) & ADDRESS_MASK);
			eepromAddr |= (((portNum & PORT_MASK) << PORT_SHIFT));
			eepromAddr |= (((station) << STATION_SHIFT));
			
			return eepromAddr;
		}	

		public static long GetCsrAddressForEeprom(long eepromAddr, boolean validateAddress) 
			throws PdeIllegalDeviceStructureException {

			long csrAddr = ((eepromAddr & ADDRESS_MASK) << ADDRESS_SHIFT);
			
			int portNum = (int)(eepromAddr >>> PORT_SHIFT) & PORT_MASK;
			int station =  (int)(eepromAddr >>> STATION_SHIFT) & PORT_MASK;
			
			// A station register decodes to the first port of its station, so 0x5C40 gives block 8
			// and CSR 0x8100.
			if (portNum == 0x07 ) {
				portNum = station * 4; 
			} else {
				switch (station) {
				case (0x00):
				case (0x01):
				case (0x02):
				case (0x03):
				case (0x04):
				case (0x05):
					portNum += (station * 4);
					break;
				case (0x06):
					portNum = 62;
					break;
				case (0x07):
					portNum = 63;
					break;
				default:
					if (validateAddress) {
						throw new PdeIllegalDeviceStructureException("Unknown port: " + Integer.toString(portNum));
					}
				}
			}
			
			
			csrAddr += (portNum * 0x1000);
			
			return csrAddr;
		}	
		
		/**
		 * Uses only the port field, the same marker GetCsrAddressForEeprom tests.
		 */
		public static boolean isStationRegister(long eepromAddr) {
			
			int portNum = (int)(eepromAddr >>> PORT_SHIFT) & PORT_MASK;
			boolean isStationReg;
			if (portNum == 0x07) {
				isStationReg = true;
			} else {
				isStationReg = false;
			}
			return isStationReg;
		}		
	}	
	
	/**
	 * Draco uses eight ports per station. Station registers go to station 6 with the block divided
	 * by 8 as their port field. Blocks 0x3F and 0x3E go to station 7 as ports 0 and 1.
	 */
	public static class PdeDracoUtil {
		private static int ADDRESS_MASK = 0x3ff;
		private static int ADDRESS_SHIFT = 2;
		private static int PORT_MASK = 0x07;
		private static int PORT_SHIFT = 10;
		private static int STATION_SHIFT = 13;
		
		public static long GetEepromAddressForCsrAddr(long csrAddr, boolean validateAddress, boolean isStationReg) {
			
			int station = 0;
			long eepromAddr = 0;
			int  portNum = (int)(csrAddr / 0x1000);
			
			if (isStationReg) {
				station = 6;
				// Worked case: a station register in block 16 gives port field 2 in station 6.
				// Decoding multiplies by 8, so only block numbers that are multiples of 8 come
				// back unchanged.
				portNum = portNum/8;		
			} else if (portNum == 0x3F) {
				portNum  = 0;
				station = 7;
			} else if (portNum == 0x3E) {
				portNum  = 1;
				station = 7;
			} else {
				// Worked case: 0xA004 lies in block 10, giving station 1 and port 2. This packs to
				// 0x001 | 0x800 | 0x2000 = 0x2801.
				station = portNum / 8;
				portNum -= (station * 8);
			}
				
			eepromAddr = ( (csrAddr >>> ADDRESS_SHIFT) & ADDRESS_MASK);
			eepromAddr |= (((portNum & PORT_MASK) << PORT_SHIFT));
			eepromAddr |= (((station) << STATION_SHIFT));
			
			return eepromAddr;
		}	

		public static long GetCsrAddressForEeprom(long eepromAddr, boolean validateAddress) 
			throws PdeIllegalDeviceStructureException {

			long csrAddr = ((eepromAddr & ADDRESS_MASK) << ADDRESS_SHIFT);
			
			int portNum = (int)(eepromAddr >>> PORT_SHIFT) & PORT_MASK;
			int station =  (int)(eepromAddr >>> STATION_SHIFT) & PORT_MASK;
			
			switch (station) {
			case (0x00):
			case (0x01):
			case (0x02):
				portNum += (station * 8);
				break;
			case (0x06):
				portNum *= 8;
				break;
			case (0x07):
				// Any station-7 port field other than 0 decodes to block 62.
				portNum = (portNum == 0) ? 63 : 62;
				break;
			default:
				if (validateAddress) {
					throw new PdeIllegalDeviceStructureException("Unknown port: " + portNum);
					}
			}
			
			csrAddr += (portNum * 0x1000);
			
			return csrAddr;
		}	
		
		public static boolean isStationRegister(long eepromAddr) {
			
			// No mask is applied, so the result is true only for addresses from 0xC000 through
			// 0xDFFF, where eepromAddr >>> 13 is exactly 6.
			int station = (int)(eepromAddr >>> STATION_SHIFT);
			return (station == 6) ? true : false;
		}		
	}	
	
	/**
	 * Same layout as Draco, with station 5 added for blocks 0x20-0x24 and station 7 extended to
	 * blocks 0x3C and 0x3D. Decoding in GetCsrAddressForEeprom mirrors each special pair.
	 */
	public static class PdeDraco2Util {
		private static int ADDRESS_MASK = 0x3ff;
		private static int ADDRESS_SHIFT = 2;
		private static int PORT_MASK = 0x07;
		private static int PORT_SHIFT = 10;
		private static int STATION_SHIFT = 13;
		
		public static long GetEepromAddressForCsrAddr(long csrAddr, boolean validateAddress, boolean isStationReg) {
			
			int station = 0;
			long eepromAddr = 0;
			int  portNum = (int)(csrAddr / 0x1000);
			
			if (isStationReg) {
				station = 6;
				portNum = portNum/8;		
			} else if (portNum == 0x3F) {
				portNum  = 0;
				station = 7;
			} else if (portNum == 0x3E) {
				portNum  = 1;
				station = 7;
			} else if (portNum == 0x20) {
				portNum  = 4;
				station = 5;
			} else if (portNum == 0x3C) {
				portNum  = 3;
				station = 7;
			} else if (portNum == 0x3D) {
				portNum  = 2;
				station = 7;
			} else if (portNum == 0x21) {
				portNum  = 0;
				station = 5;
			} else if (portNum == 0x22) {
				portNum  = 1;
				station = 5;
			} else if (portNum == 0x23) {
				portNum  = 2;
				station = 5;
			} else if (portNum == 0x24) {
				portNum  = 3;
				station = 5;
			} else {
				station = portNum / 8;
				portNum -= (station * 8);
			}
				
			// Worked case: 0x22010 is block 0x22, which becomes station 5 port 1. This packs to
			// 0x004 | 0x400 | 0xA000 = 0xA404, and decoding gives 0x22010 again.
			eepromAddr = ( (csrAddr >>> ADDRESS_SHIFT) & ADDRESS_MASK);
			eepromAddr |= (((portNum & PORT_MASK) << PORT_SHIFT));
			eepromAddr |= (((station) << STATION_SHIFT));
			
			return eepromAddr;
		}	

		public static long GetCsrAddressForEeprom(long eepromAddr, boolean validateAddress) 
			throws PdeIllegalDeviceStructureException {

			long csrAddr = ((eepromAddr & ADDRESS_MASK) << ADDRESS_SHIFT);
			
			int portNum = (int)(eepromAddr >>> PORT_SHIFT) & PORT_MASK;
			int station =  (int)(eepromAddr >>> STATION_SHIFT) & PORT_MASK;
			
			switch (station) {
			case (0x00):
			case (0x01):
			case (0x02):
				portNum += (station * 8);
				break;
			case (0x05):
				// A station-5 port field of 5 to 7 matches no case and is used unchanged as the
				// block number.
				switch (portNum) {
				case (0):
					portNum = 0x21;
					break;
				case (1):
					portNum = 0x22;
					break;
				case (2):
					portNum = 0x23;
					break;
				case (3):
					portNum = 0x24;
					break;
				case (4):
					portNum = 0x20;
					break;
				}
				break;
			case (0x06):
				portNum *= 8;
				break;
			case (0x07):
				// A station-7 port field of 4 to 7 matches no case and is likewise left unchanged.
				switch (portNum) {
				case (0):
					portNum = 63;
					break;
				case (1):
					portNum = 62;
					break;
				case (2):
					portNum = 61;
					break;
				case (3):
					portNum = 60;
					break;
				}
				break;
			default:
				if (validateAddress) {
					throw new PdeIllegalDeviceStructureException("Unknown port: " + portNum);
				}
			}
			
			csrAddr += (portNum * 0x1000);
			
			return csrAddr;
		}
		
		public static boolean isStationRegister(long eepromAddr) {
			
			int station = (int)(eepromAddr >>> STATION_SHIFT);
			return (station == 6) ? true : false;
		}		
	}	

	/**
	 * Mira has no station field. All bits from 10 up hold the port, unmasked, and special
	 * registers use the reserved port values 3 and 4.
	 */
	public static class PdeMiraUtil{
		private static int ADDRESS_MASK = 0x3ff;
		private static int ADDRESS_SHIFT = 2;
		
		private static int PORT_SHIFT = 10;
		
		public static long GetEepromAddressForCsrAddr(long csrAddr, boolean isSpecialRegister, boolean validateAddress) {
			
			long eepromAddr = 0;
			int  portNum = (int)(csrAddr / 0x1000);
			
			// A special register below 0x1000 is stored under port 4 and any other special
			// register under port 3. Worked case: special 0x11F0 gives 0x07C | 0xC00 = 0xC7C.
			if ((isSpecialRegister==true) && (csrAddr < 0x1000)) {
				portNum = 0x4;
			}
			else if ((isSpecialRegister==true) && (csrAddr >= 0x1000)) {
				portNum = 0x3;
			}
			else {
				portNum = (int)(csrAddr / 0x1000);
			}
				
			eepromAddr = ( (csrAddr >> ADDRESS_SHIFT) & ADDRESS_MASK);
			eepromAddr |= (((portNum) << PORT_SHIFT));
			
			return eepromAddr;
		}	

		public static long GetCsrAddressForEeprom(long eepromAddr, boolean isSpecialRegister, boolean validateAddress) {

			long csrAddr = ((eepromAddr & ADDRESS_MASK) << ADDRESS_SHIFT);
			
			long portNum = (int)(eepromAddr >> PORT_SHIFT);
			
			// Port 4 adds no block, so it decodes into block 0. Port 3 with the special flag
			// always decodes into block 1: 0xC7C gives 0x11F0, and a special register from block 2
			// or higher also comes back in block 1.
			if (portNum != 0x4 )
			{
				if (portNum == 0x3 && (isSpecialRegister==true)) {
					csrAddr += (0x1000);
				}
				else
				{
					csrAddr += (portNum * 0x1000);
				}
			}
			
			return csrAddr;
		}	
		
		public static boolean isSpecialRegister(long eepromAddr) {
			
			// Any address whose bits above 9 equal 3 or 4 reports true, including one encoded from
			// an ordinary register in port 3 or 4.
			int portNum = (int)(eepromAddr >>> PORT_SHIFT);
			if (portNum == 0x3 || portNum == 0x4) {
				return true;
			} else {
				return false;
			}
		}		
	}	
	
	/**
	 * Capella keeps station registers in station 6, with the block divided by 4 as their port
	 * field. Blocks 0x3C-0x3F go to station 7 as ports 3 down to 0. Ordinary blocks are split five
	 * ports per station for the one-station parts named in isOneStationSwitch, and four for other
	 * parts.
	 */
	public static class PdeCapella1Util {
		private static int ADDRESS_MASK = 0x3ff;
		private static int ADDRESS_SHIFT = 2;
		private static int PORT_MASK = 0x07;
		private static int PORT_SHIFT = 10;
		private static int STATION_SHIFT = 13;
		
		public static long GetEepromAddressForCsrAddr(long csrAddr, boolean validateAddress, boolean isStationReg, PdeDeviceKey key) {
			int station = 0;
			long eepromAddr = 0;
			int  portNum = (int)(csrAddr / 0x1000);
			
			if (isStationReg) {
				// Station Register
				station = 6;
				portNum /= 0x4;
			} 
			else
			{
				switch(portNum) {
					case (0x3C): { portNum = 3; station = 7; break; }
					case (0x3D): { portNum = 2; station = 7; break; }
					case (0x3E): { portNum = 1; station = 7; break; }
					case (0x3F): { portNum = 0; station = 7; break; }
					// Worked case: block 4 of a Pex8718 stays station 0 port 4, while on a part
					// with several stations it becomes station 1 port 0.
					default: { int portsPerStation = PdeDeviceUtil.isOneStationSwitch(key.getPdeDevType()) ? 0x5 : 0x4;
								station = portNum / portsPerStation;
								portNum -= (station * portsPerStation); break; 
							 }
				}
				
				
			}
			// Worked case: a station register at 0x8100 lies in block 8, giving port field 2 in
			// station 6. This packs to 0x040 | 0x800 | 0xC000 = 0xC840.
			eepromAddr = ((csrAddr >>> ADDRESS_SHIFT) & ADDRESS_MASK);
			eepromAddr |= (((portNum & PORT_MASK) << PORT_SHIFT));
			eepromAddr |= ((station) << STATION_SHIFT);
			return eepromAddr;
		}	
		
		public static long GetCsrAddressForEeprom(long eepromAddr, boolean validateAddress) 
			throws PdeIllegalDeviceStructureException {

			long csrAddr = ((eepromAddr & ADDRESS_MASK) << ADDRESS_SHIFT);
			int portNum = (int)(eepromAddr >>> PORT_SHIFT) & PORT_MASK;
			int station =  (int)(eepromAddr >>> STATION_SHIFT) & PORT_MASK;

			switch (station) {
		
			case (0x00):
			case (0x01):
			case (0x02):
			case (0x03):
			case (0x04):
				portNum += (station * 4);
				break;
			case (0x05):
				// In station 5, port fields 4 to 7 are left as the raw block number.
				if (portNum < 4){
					portNum += (station * 4);
				}
				break;
			case (0x06):
				portNum *= 4;
				station = portNum / 4;
				break;
			case (0x07):
				switch (portNum) {
				case (0): portNum = 63; break;
				case (1): portNum = 62; break;
				case (2): portNum = 61; break;
				case (3): portNum = 60; break;
				}
				break;
			default:
				if (validateAddress) {
					throw new PdeIllegalDeviceStructureException("Unknown port: " + portNum);
					}
			}
			
			csrAddr += (portNum * 0x1000);
			return csrAddr;
		}		
		
		public static boolean isStationRegister(long eepromAddr) {
			
			int station = (int)(eepromAddr >>> STATION_SHIFT);
			return (station == 6) ? true : false;
		}		
	}	

	/**
	 * Without fabric mode, Capella2 uses the Capella1 mapping. In fabric mode the CSR dword index
	 * is stored directly, with bit 15 set as a marker.
	 */
	public static class PdeCapella2Util {
		private static int STATION_SHIFT = 13;
		
		public static long GetEepromAddressForCsrAddr(long csrAddr, boolean validateAddress, boolean isStationReg,boolean isFabricMode, PdeDeviceKey key) {			
			
			if(!isFabricMode)
				return PdeCapella1Util.GetEepromAddressForCsrAddr(csrAddr, validateAddress, isStationReg, key);
			
			long eepromAddr = 0;					
			
			// Only bits 2-16 of the CSR address are kept. Worked case: 0x12344 gives 0x48D1, and
			// with bit 15 set the result is 0xC8D1.
			eepromAddr |= ((csrAddr & 0x1FFFC) >>> 2);
			eepromAddr |= 0x8000; //  16bit Address			
			return eepromAddr;
		}	
		
		public static long GetCsrAddressForEeprom(long eepromAddr, boolean validateAddress, boolean isFabricMode) 
			throws PdeIllegalDeviceStructureException {

			if(!isFabricMode)
				return PdeCapella1Util.GetCsrAddressForEeprom(eepromAddr, validateAddress);
			
			// Clears the bit-15 marker and restores the byte address, so 0xC8D1 gives 0x12344.
			return (eepromAddr & 0x7FFF) << 2;
		}
		
		// 15th bit must be on for 2 byte addressing mode
		// otherwise we assume it's 1 byte addressing mode
		public boolean isFullAddressAccess(int eepromAddr)
		{
			// The result is true only for values 0x8000 through 0xFFFF; larger values and negative
			// ints give a shift result other than 1.
			if((eepromAddr >> 15) == 1){
				return true;
			}
			return false;
		}
		
		public static boolean isStationRegister(long eepromAddr) {
			// Reports false for any address, unlike the Capella1 check used for non-fabric
			// addresses.
			return false;
		}
						
	}

	/**
	 * These parts have a single station holding five ports, which changes how the Capella1 encoder
	 * splits a port block.
	 */
	private static boolean isOneStationSwitch(PdeDeviceTypes devTypes)
	{
		switch (devTypes)
		{
		case Pex8718:
		case Pex8715:
		case Pex8714:
		case Pex8711:
		case Pex9717:
		case Pex9716:
		case Pex9712:
			return true;
			
		default: 
			return false;
		}
		
	}
	
	/**
	 * Walks the map in ascending key order and returns the port number of the first entry matching
	 * the key's bus, function and slot. With no match it returns 0, which looks the same as port
	 * 0.
	 */
	public static int getPortFromKey(PdeDeviceKey key, TreeMap<Integer, PdePortInfo> portInfoMap) {
		int port = 0;
		for(Integer i : portInfoMap.keySet())
		{
			PdePortInfo info = portInfoMap.get(i);
			if(info.getBus() == key.getPciBus() && info.getFunction() == key.getPciFunction() 
					&& info.getSlot() == key.getPciSlot())
			{
				port = info.getPortNumber();
				break;
			}
		}
		return port;
	}

	/**
	 * Gets the remote proxy for the key and supports lane margining only when the port's
	 * link-speed value is 4. A port missing from the map gives false. Atlas, Atlas2 and Atlas2LLC
	 * ports listed in ATLAS_INTERNAL_PORTS are always reported as unsupported.
	 */
	public static boolean supportsLaneMargining(PdeDeviceKey key, int port) {
		boolean isSupported = false;
		try {
			PdeDeviceProxy deviceProxy = PdeMgrFactory.getInstance().getDeviceManager().getDevice(key, PdeDeviceAccessMode.REMOTE);
			TreeMap<Integer, PdePortInfo> portInfoMap = deviceProxy.getPortInfoMap();
			PdePortInfo portInfo = portInfoMap.get(port);
			if(portInfo != null)
			{
				isSupported = (portInfo.getLinkSpeed() == 4) ? true : false;
			}
			if(deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.AtlasDeviceFamily 
					|| deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2DeviceFamily
					|| deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2LLCDeviceFamily) {
				// The lambda may read port because the parameter is never reassigned, which keeps
				// it effectively final.
				if(Arrays.stream(PdeCommons.ATLAS_INTERNAL_PORTS).anyMatch(n -> n == port))
					isSupported = false;
			}
		} catch (DeviceProxyException e) {
			// The trace is printed and the method returns the value set before the exception. That
			// value is false unless the link-speed check had already run.
			e.printStackTrace();
		}
		return isSupported;
	}
}
