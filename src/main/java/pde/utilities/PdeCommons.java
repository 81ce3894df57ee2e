/*
 * Holds shared settings and hardware constants for the device tool, plus helpers that turn a
 * memory-mapped register address into a port-style index and give the byte span of the window
 * behind that index. getportNumber divides an address into 4K windows and, for Capella2 and the
 * Atlas families, folds whole ranges onto base indices. Those base indices are the station, GEP
 * chip and DMA function constants declared here, and getPortWidth widens exactly those constants.
 * DEVICES_FAMILY converts a hardware family to its PdeDeviceFamily through getDeviceFamily. The
 * mode flags are public, mutable static state that starts false.
 */
package pde.utilities;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import pde.device.lib.PdeDevice.PdeDeviceFamily;

/** Class to house the common parameters, enums and other data 
 */
public class PdeCommons {

    /**
     * Like the flags below, this is public and not final, so any code can switch it at run time
     * and every reader sees the change; all of them start false.
     */
    public static boolean INTERNAL_MODE_ENABLED = false;
    public static boolean REMOTE_MODE_ENABLED = false;// Flag to indicate remote mode
    public static boolean EYE_MASK_ENABLED = false;
    public static boolean BER_ENABLED = false;
    public static boolean ENABLE_ATLAS_HACKS = false;// Enables Atlas-specific workarounds
    /** The LSI and PLX Vendor Ids*/
    public static final int PLX_VENDOR_ID = 0x10B5;
    public static final int LSI_VENDOR_ID = 0x1000;
    /**
     * Arrays.asList gives a fixed-size list in PLX-then-LSI order: set works, but add or remove
     * throws UnsupportedOperationException.
     */
    public static final List<Integer> BROADCOM_VENDOR_IDS = Arrays.asList(PLX_VENDOR_ID, LSI_VENDOR_ID);
    /**
     * The slash separator.
     */
    public static final char SLASH = File.separatorChar;
    /**
     * The new line.
     */
    public static final String NEWLINE = System.getProperty("line.separator");
    /**
     * The Exercisers name
     */
    public static final String EXERCISER = "PlxGenMon.exe";
    /** The icon images.*/
    public static final String IMAGEDIR = "Images";

    /***************************************************************************
     * Hardware\Software Specific entities start here.
     **************************************************************************/
    public enum DEVICES_FAMILY {
        /**
         * getDeviceFamily gives each constant its own case; MIRA and MIRALEGACY both map to
         * MiraDeviceFamily.
         */
        VEGA, VEGA_LITE, PBRIDGE, ALTAIR, ALTAIRXL, DENEB, SIRIUS, CYGNUS, DRACO, DRACO2, CAPELLA, CAPELLA2, ATLAS, ATLAS2, ATLAS2LLC, MIRA, MIRALEGACY, NONPLX, FAMILY_INVALID;

        /*********************************************************
         * 
         * @param family
         *            DEVICES_FAMILY
         * @return true if the family is one of the known values
         * 
         *********************************************************/
        public boolean IsValid(DEVICES_FAMILY family) {
            // The result does not depend on which constant the method is called on; only the
            // argument is checked.
            boolean isValid = false;
            // The loop runs over every constant without stopping early, so any non-null argument
            // ends with true.
            for (DEVICES_FAMILY f : DEVICES_FAMILY.values()) {
                // compareTo returns 0 only when both are the same constant; a null argument makes
                // compareTo throw NullPointerException rather than return false.
                if (f.compareTo(family) == 0) {
                    isValid = true;
                }
            }
            return isValid;
        }

        /*********************************************************
         * 
         * @return Software Device Family
         * 
         *********************************************************/
        public PdeDeviceFamily getDeviceFamily() {
            PdeDeviceFamily softwareDeviceFamily;
            // Each constant is listed, so the switch picks the software family for this constant
            // directly.
            switch (this) {
            case VEGA:
                softwareDeviceFamily = PdeDeviceFamily.VegaDeviceFamily;
                break;

            case VEGA_LITE:
                softwareDeviceFamily = PdeDeviceFamily.VegaLiteDeviceFamily;
                break;

            case PBRIDGE:
                softwareDeviceFamily = PdeDeviceFamily.PbridgeDeviceFamily;
                break;

            case ALTAIR:
                softwareDeviceFamily = PdeDeviceFamily.AltairDeviceFamily;
                break;

            case ALTAIRXL:
                softwareDeviceFamily = PdeDeviceFamily.AltairXLDeviceFamily;
                break;

            case DENEB:
                softwareDeviceFamily = PdeDeviceFamily.DenebDeviceFamily;
                break;

            case SIRIUS:
                softwareDeviceFamily = PdeDeviceFamily.SiriusDeviceFamily;
                break;

            case CYGNUS:
                softwareDeviceFamily = PdeDeviceFamily.CygnusDeviceFamily;
                break;

            case DRACO:
                softwareDeviceFamily = PdeDeviceFamily.DracoDeviceFamily;
                break;

            case DRACO2:
                softwareDeviceFamily = PdeDeviceFamily.Draco2DeviceFamily;
                break;

            case CAPELLA:
                softwareDeviceFamily = PdeDeviceFamily.CapellaDeviceFamily;
                break;

            case CAPELLA2:
                softwareDeviceFamily = PdeDeviceFamily.Capella2DeviceFamily;
                break;

            case ATLAS:
                softwareDeviceFamily = PdeDeviceFamily.AtlasDeviceFamily;
                break;

            case ATLAS2:
                softwareDeviceFamily = PdeDeviceFamily.Atlas2DeviceFamily;
                break;

            case ATLAS2LLC:
                softwareDeviceFamily = PdeDeviceFamily.Atlas2LLCDeviceFamily;
                break;

            case MIRA:
                softwareDeviceFamily = PdeDeviceFamily.MiraDeviceFamily;
                break;

            // The legacy variant shares the Mira software family, so code keyed on PdeDeviceFamily
            // treats MIRA and MIRALEGACY alike.
            case MIRALEGACY:
                softwareDeviceFamily = PdeDeviceFamily.MiraDeviceFamily;
                break;

            // NONPLX maps to the generic family rather than the invalid one.
            case NONPLX:
                softwareDeviceFamily = PdeDeviceFamily.GenericDeviceFamily;
                break;

            case FAMILY_INVALID:
                softwareDeviceFamily = PdeDeviceFamily.InvalidDeviceFamily;
                break;

            // Returns InvalidDeviceFamily for any constant without its own case.
            default:
                softwareDeviceFamily = PdeDeviceFamily.InvalidDeviceFamily;
                break;
            }

            return softwareDeviceFamily;
        }

    }

    public enum DENEB_MODULES {
        PHY, DLL, TIC, RDR, SCH, SOPS, INVALID
    }

    public enum DENEB_VCORE_MODULES {
        RESET, EEPROM, CHIME, I2C, INVALID
    }

    public enum DENEB_PROBE_SELECT {
        SEL_A, SEL_B, INVALID
    }

    public enum PLX_FUNCTIONS {
        PCIEXPRESS, DMA, INVALID
    }

    /***************************************************************************
     * generic definitions
     **************************************************************************/
    public static final int PORT_WIDTH = 0x1000; // 4K port width
    public static final int SPI_MAX_BLOCK_SIZE = 512;// burst size is 512
    // Cygnus
    public static final int NT_VIRTUAL_PORT = 16;
    public static final int NT_LINK_PORT = 17;
    public static final int CYG_NT_VIRTUAL_PORT = 0x3E;
    public static final int CYG_NT_LINK_PORT = 0x3F;
    public static final int CYG_NT_VIRTUAL_PORT_1 = 0x3C;
    public static final int CYG_NT_LINK_PORT_1 = 0x3D;

    // Capella
    public static final int C2_x1_MGMT_REGISTERS = 24;
    public static final int C2_GEP_P2P_REGISTERS = 25;
    /**
     * 0x103E matches the literal getportNumber compares against for Capella2 addresses at or above
     * 0x100000. That is the window at address 0x103E000, and it is returned without the 0xF00
     * mask.
     */
    public static final int C2_GEP_REGISTERS = 0x103E;
    public static final int C2_NT_LINK_REGISTERS = 64;
    /**
     * Capella2 station indices sit 0x10 apart (0x80, 0x90, ...). They are what getportNumber
     * yields with the 0xF0 mask for addresses 0x80000 to 0xFFFFF.
     */
    public static final int C2_STATION_0_REGISTERS = 128;
    public static final int C2_STATION_1_REGISTERS = 144;
    public static final int C2_STATION_2_REGISTERS = 160;
    public static final int C2_STATION_3_REGISTERS = 176;
    public static final int C2_STATION_4_REGISTERS = 192;
    public static final int C2_STATION_5_REGISTERS = 208;
    public static final int C2_8051_REGISTERS = 224;
    public static final int C2_GEP_CHIP_REGISTERS = 240;
    /**
     * Capella2 DMA function indices are multiples of 0x100, matching what the 0xF00 mask in
     * getportNumber produces for addresses of 0x100000 and above.
     */
    public static final int C2_STATION_0_DMA_FUNCTION = 256;
    public static final int C2_STATION_1_DMA_FUNCTION = 512;
    public static final int C2_STATION_2_DMA_FUNCTION = 768;
    public static final int C2_STATION_3_DMA_FUNCTION = 1024;
    public static final int C2_STATION_4_DMA_FUNCTION = 1280;
    public static final int C2_STATION_5_DMA_FUNCTION = 1536;

    // Atlas
    public static final int ATLAS_x1_MGMT_STN_PORT_0 = 112;
    public static final int ATLAS_x1_MGMT_0_REGISTERS = 116; // x1 management
    // station port
    public static final int ATLAS_x1_MGMT_1_REGISTERS = 117; // x1 management
    // station port
    public static final int ATLAS_IDP0_REGISTERS = 224;
    public static final int ATLAS_IDP4_REGISTERS = 225;
    public static final int ATLAS_IDP8_REGISTERS = 226;
    public static final int ATLAS_IDP12_REGISTERS = 227;
    public static final int ATLAS_IDP16_REGISTERS = 228;
    public static final int ATLAS_IDP24_REGISTERS = 230;
    public static final int ATLAS_IUP0_REGISTERS = 232;
    public static final int ATLAS_IUP4_REGISTERS = 233;
    public static final int ATLAS_IUP8_REGISTERS = 234;
    public static final int ATLAS_IUP12_REGISTERS = 235;
    public static final int ATLAS_IUP16_REGISTERS = 236;
    public static final int ATLAS_IUP24_REGISTERS = 238;
    public static final int ATLAS_MPT_0_REGISTERS = 247;
    public static final int ATLAS_MPT_1_REGISTERS = 248;
    public static final int ATLAS_MPT_2_REGISTERS = 249;
    public static final int ATLAS_MPT_3_REGISTERS = 250;
    public static final int ATLAS_GEP_REGISTERS = 251;
    public static final int ATLAS_x1_MGMT_INTERNAL = 253;
    public static final int ATLAS_IDP28_REGISTERS = 255;

    /**
     * 512 is 0x200, which the Atlas 0x3F0 mask can produce, yet getPortWidth has no case for it,
     * so it keeps the 4K width.
     */
    public static final int ATLAS_TWC_REGISTERS = 512;
    /**
     * Atlas station indices run 0x100 plus 0x10 per station, so the 0x3F0 mask maps addresses
     * 0x100000 to 0x18FFFF onto them.
     */
    public static final int ATLAS_STATION_0_REGISTERS = 256;
    public static final int ATLAS_STATION_1_REGISTERS = 272;
    public static final int ATLAS_STATION_2_REGISTERS = 288;
    public static final int ATLAS_STATION_3_REGISTERS = 304;
    public static final int ATLAS_STATION_4_REGISTERS = 320;
    public static final int ATLAS_STATION_5_REGISTERS = 336;
    public static final int ATLAS_STATION_6_REGISTERS = 352;
    public static final int ATLAS_STATION_7_REGISTERS = 368;
    public static final int ATLAS_STATION_8_REGISTERS = 384;
    public static final int ATLAS_GEP_CHIP_REGISTERS = 496;
    /**
     * Atlas DMA function indices step by 0x20 from 0x300. getportNumber moves odd 0x10 blocks down
     * by 0x10, so both halves of each 0x20 step land on one function; for example, 0x330 becomes
     * 0x320, which is 800.
     */
    public static final int ATLAS_STATION_0_DMA_FUNCTION = 768;
    public static final int ATLAS_STATION_1_DMA_FUNCTION = 800;
    public static final int ATLAS_STATION_2_DMA_FUNCTION = 832;
    public static final int ATLAS_STATION_3_DMA_FUNCTION = 864;
    public static final int ATLAS_STATION_4_DMA_FUNCTION = 896;
    public static final int ATLAS_STATION_5_DMA_FUNCTION = 928;
    /**
     * getportNumber compares against this before masking, because 0x7000 & 0x3F0 is 0 and the AXI
     * window would otherwise fold onto index 0.
     */
    public static final int ATLAS_AXI_REGISTERS = 0x7000; // AXI register
    /**
     * These share numbers with the Atlas list above (247 is also ATLAS_MPT_0_REGISTERS, 250 also
     * ATLAS_MPT_3_REGISTERS), so which name applies depends on the device family.
     */
    public static final int ATLAS2_MPT_0_REGISTERS = 240;
    public static final int ATLAS2_MPT_1_REGISTERS = 241;
    public static final int ATLAS2_MPT_2_REGISTERS = 242;
    public static final int ATLAS2_MPT_3_REGISTERS = 243;
    public static final int ATLAS2_MPT_4_REGISTERS = 244;
    public static final int ATLAS2_MPT_5_REGISTERS = 245;
    public static final int ATLAS2_MPT_6_REGISTERS = 246;
    public static final int ATLAS2_MPT_7_REGISTERS = 247;
    public static final int ATLAS2_DMA_REGISTERS = 250;

    public static final int ATLAS_AXI_REG = 0xFFC;
    /**
     * The literal is larger than Integer.MAX_VALUE, so the int holds a negative value, and
     * widening it to long sign-extends.
     */
    public static final int ATLAS_MODE_REG = 0xFFF000B0;

    // DMA definitions
    public static final int DMA_PORT = 65;
    /**
     * 64 is 0x40, the same index getportNumber gives every Capella2 address from 0x40000 to
     * 0x7FFFF.
     */
    public static final int NT_P2P_PORT = 64;
    public static final int DMA_FUNCTION0 = 33;
    public static final int DMA_FUNCTION1 = 34;
    public static final int DMA_FUNCTION2 = 35;
    public static final int DMA_FUNCTION3 = 36;
    public static final int DMA_DESCRIPTOR = 32;

    // AHB Access Control Register
    public static final int AHB_ACCESS_CONTROL_REG = 0xBFC;
    public static final int C2_x1_MGMT_AHB_ACCESS_REG = 0xD90;
    // Trained Coefficient Status Register
    public static final int TRAINED_COEEFICIENT_STATUS_REG = 0xBBC;
    public static final int C2_x1_TRAINED_COEEFICIENT_STATUS_REG = 0xD60;

    /** Cygnus Register to update Port Config.*/
    public static final long CYGNUS_PORT_CONFIG_REGISTER_ADDR = 0x0300L;
    // eeprom 3rd Address Byte Register Offset - 0x26C
    public static final long EEPROM_THIRD_ADDRESS_BYTE_REG = 0x26C;
    public static final long CAPELLA_THIRD_ADDR_BYTE_EEPROM_ADDR = 0x9B;
    public static final long STRAP_CONFIG_REGISTER_ADDR = 0x046C;

    /**
     * Masking a standard capability header dword and shifting by PciConfigHeaderNextShift gives
     * the next-capability pointer in byte 1; for example, 0x00A86005 gives 0x6000 and then 0x60.
     */
    public static final long PciConfigHeaderNextCapMask = 0x0000ff00;

    public static final long PciConfigHeaderNextShift = 8;

    /**
     * 0x40 is the size of the standard PCI configuration header, so capability structures sit at
     * or above it.
     */
    public static final int PciConfigHeaderLimit = 0x40;

    /**
     * For an extended capability header, the next offset is bits 31:20; for example, 0x14810001
     * masked and shifted by PcieConfigNextCapShift gives 0x148.
     */
    public static final long PcieConfigNextCapMask = 0xfff00000L;

    public static final long PcieConfigNextCapEndMask = 0x00000fff;

    public static final long PcieConfigNextCapShift = 20;

    /**
     * 0x100 is the end of legacy PCI configuration space, where PCI Express extended capabilities
     * begin.
     */
    public static final int PciConfigSpaceLimit = 0x100;

    /**
     * 0x34 is the standard offset of the capabilities list pointer in the PCI header.
     */
    public static final int PciCapabilitiesPointer = 0x34;

    /** Port types.*/
    public static String[] PortTypeArr = {"Endpoint", "Legacy Endpt", "", "", "Root port", "Upstream", "Dnstream",
            "Pcie-Pci Brdg", "Pci-Pcie Brdg", "Root Endpoint", "Root event coll"};

    /***************************************************************
     * Returns the port number based on the port's memory-mapped address
     **************************************************************/
    public static int getportNumber(PdeDeviceFamily family, long memMapAddr) {
        // Long division then an int cast gives the 4K window index; for example, 0x85123 / 0x1000
        // = 0x85. Families not handled below keep this raw index.
        int portNumber = (int) (memMapAddr / PORT_WIDTH); // 'port' is PLX-style,
        // not real port
        switch (family) {
        // Capella2
        case Capella2DeviceFamily:

            // For Capella2, addresses below 0x40000 keep their raw index, 0 to 0x3F.
            if (memMapAddr < 0x40000)
                break; // -- no changes
            else if (memMapAddr < 0x80000) {
                // Every window from 0x40000 to 0x7FFFF collapses to the single index 0x40.
                portNumber = 0x40; // change NT gep-p2p
            } else if (memMapAddr < 0x100000) {
                // For example, 0x85123 gives 0x85, which becomes 0x80, the C2_STATION_0_REGISTERS
                // index.
                portNumber = portNumber & 0xF0; // change C2 GEP master control reg
            } else if (portNumber == 0x103E)
                break; // GEP registers
            else {
                // For example, 0x2A0000 gives 0x2A0, which becomes 0x200, the
                // C2_STATION_1_DMA_FUNCTION index.
                portNumber = portNumber & 0xF00; // change C2 DMA/P2P
            }
            break;

        // Atlas
        case AtlasDeviceFamily:
        case Atlas2DeviceFamily:
        case Atlas2LLCDeviceFamily:

            // For the Atlas families, addresses below 0x100000 keep their raw index, 0 to 0xFF,
            // which covers the IDP, IUP, MPT and GEP indices.
            if (memMapAddr < 0x100000)
                break; // -- no changes
            if (portNumber == ATLAS_AXI_REGISTERS)
                break; // AXI registers
            // Keeps only bits 4 to 9, so any index becomes a multiple of 0x10 between 0 and 0x3F0;
            // for example, 0x185 becomes 0x180, station 8.
            portNumber = portNumber & 0x3F0;
            // Only indices above 0x300 are adjusted, and 0x300 itself is already even, so station
            // indices below it are untouched.
            if (portNumber > 0x300) { // DMA function range
                if ((portNumber / 0x10) % 2 != 0)
                    portNumber = portNumber - 0x10; // odd 0x10 block maps to the even one below
            }
            break;

        // PLX
        default:
            break;
        }
        return portNumber;
    }

    /***************************************************************
     * Returns the port width based on a port's address
     **************************************************************/
    public static int getPortWidth(PdeDeviceFamily family, int portNumber) {
        // Starts from 4K, the width any index keeps unless a family case below widens it.
        int portWidth = PORT_WIDTH;

        if (family == PdeDeviceFamily.Capella2DeviceFamily) {
            switch (portNumber) {
            // C2 x1 Stations
            case C2_STATION_0_REGISTERS:
            case C2_STATION_1_REGISTERS:
            case C2_STATION_2_REGISTERS:
            case C2_STATION_3_REGISTERS:
            case C2_STATION_4_REGISTERS:
            case C2_STATION_5_REGISTERS:
                // C2 GEP Chip Registers
            case C2_GEP_CHIP_REGISTERS:
                // 16 windows of 4K (0x10000 bytes) cover the full 0x10-port step between
                // consecutive Capella2 station indices.
                portWidth = PORT_WIDTH * 16;
                break;
            // C2 DMA functions
            case C2_STATION_0_DMA_FUNCTION:
            case C2_STATION_1_DMA_FUNCTION:
            case C2_STATION_2_DMA_FUNCTION:
            case C2_STATION_3_DMA_FUNCTION:
            case C2_STATION_4_DMA_FUNCTION:
            case C2_STATION_5_DMA_FUNCTION:
                // 0x100 windows of 4K (1 MB) match the 0x100-port spacing of the Capella2 DMA
                // function indices.
                portWidth = PORT_WIDTH * 0x100;
                break;
            default:
                break; // keep PORT_WIDTH on default
            }
        } else if ((family == PdeDeviceFamily.AtlasDeviceFamily)
                || (family == PdeDeviceFamily.Atlas2DeviceFamily)
                || family == PdeDeviceFamily.Atlas2LLCDeviceFamily) {
            switch (portNumber) {
            // ATLAS registers
            case ATLAS_STATION_0_REGISTERS:
            case ATLAS_STATION_1_REGISTERS:
            case ATLAS_STATION_2_REGISTERS:
            case ATLAS_STATION_3_REGISTERS:
            case ATLAS_STATION_4_REGISTERS:
            case ATLAS_STATION_5_REGISTERS:
            case ATLAS_STATION_6_REGISTERS:
            case ATLAS_STATION_7_REGISTERS:
            case ATLAS_GEP_CHIP_REGISTERS:
                // Atlas stations and the GEP chip index get 0x10000 bytes, 16 windows of 4K.
                portWidth = PORT_WIDTH * 0x10;
                break;
            // ATLAS DMA functions
            case ATLAS_STATION_0_DMA_FUNCTION:
            case ATLAS_STATION_1_DMA_FUNCTION:
            case ATLAS_STATION_2_DMA_FUNCTION:
            case ATLAS_STATION_3_DMA_FUNCTION:
            case ATLAS_STATION_4_DMA_FUNCTION:
            case ATLAS_STATION_5_DMA_FUNCTION:
                // Atlas DMA functions get 0x4000 bytes, 4 windows of 4K, although their indices
                // are 0x20 apart.
                portWidth = PORT_WIDTH * 0x4;
                break;
            default:
                break; // keep PORT_WIDTH on default
            }
        } else
            portWidth = PORT_WIDTH;
        // Families other than Capella2 and Atlas, and any index not listed, return the 4K default.
        return portWidth;
    }

    /***************************************************************
     * List of Atlas Internal Ports (by corresponding register index)
     **************************************************************/
    public static int[] ATLAS_INTERNAL_PORTS = {ATLAS_IDP0_REGISTERS, ATLAS_IDP4_REGISTERS, ATLAS_IDP8_REGISTERS,
            ATLAS_IDP12_REGISTERS, ATLAS_IDP24_REGISTERS, ATLAS_IUP0_REGISTERS, ATLAS_IUP4_REGISTERS,
            ATLAS_IUP8_REGISTERS, ATLAS_IUP12_REGISTERS, ATLAS_IUP24_REGISTERS, ATLAS_MPT_0_REGISTERS,
            ATLAS_MPT_1_REGISTERS, ATLAS_MPT_2_REGISTERS, ATLAS_MPT_3_REGISTERS, ATLAS_GEP_REGISTERS,
            ATLAS_IDP28_REGISTERS, ATLAS_TWC_REGISTERS, ATLAS_STATION_0_REGISTERS, ATLAS_STATION_1_REGISTERS,
            ATLAS_STATION_2_REGISTERS, ATLAS_STATION_3_REGISTERS, ATLAS_STATION_4_REGISTERS,
            ATLAS_STATION_5_REGISTERS, ATLAS_STATION_6_REGISTERS, ATLAS_STATION_7_REGISTERS,
            ATLAS_GEP_CHIP_REGISTERS, ATLAS_STATION_0_DMA_FUNCTION, ATLAS_STATION_1_DMA_FUNCTION,
            ATLAS_STATION_2_DMA_FUNCTION, ATLAS_STATION_3_DMA_FUNCTION, ATLAS_STATION_4_DMA_FUNCTION,
            ATLAS_STATION_5_DMA_FUNCTION, ATLAS_AXI_REGISTERS};
}
