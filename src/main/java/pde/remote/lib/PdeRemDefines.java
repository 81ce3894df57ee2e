package pde.remote.lib;

public class PdeRemDefines {
	/**
	 * toString gives the short display label for each API type; UNKNOWN, and any constant added
	 * without its own case, falls to "N/A".
	 */
	public enum PDE_API_TYPE { PCI, I2C_AARDVARK, MDIO_SPLICE, SDB, UNKNOWN;
	@Override
	public String toString() {
		switch(this) {
		case PCI: return "PCI{e}";
		case I2C_AARDVARK: return "I2C";
		case MDIO_SPLICE: return "MDIO";
		case SDB: return "SDB";
		default: return "N/A";
		}
	}
	}
	
	public enum PCI_HEADER_TYPE {
		HEADER_TYPE0, HEADER_TYPE1, HEADER_TYPE_INVALID;
		/**
		 * The number is used as an ordinal, so the order of the constants is the mapping: 0 gives
		 * HEADER_TYPE0, 1 gives HEADER_TYPE1, and 2, negatives or anything larger give
		 * HEADER_TYPE_INVALID.
		 */
		public static PCI_HEADER_TYPE getType(int header) {
			PCI_HEADER_TYPE type = HEADER_TYPE_INVALID;
			try {
				type = values()[header];
			} catch (ArrayIndexOutOfBoundsException aiobe) {
				type = HEADER_TYPE_INVALID;
			}
			return type;
		}
	}
	
	public enum PCI_DEVICE_TYPE {
		PLX_PEX_DEVICE, PLX_PCI_DEVICE, NON_PLX_PCI_DEVICE, NON_PLX_PEX_DEVICE, DEVICE_TYPE_INVALID;
		/**
		 * Ordinal lookup again, so reordering the constants changes which number means which
		 * device type; 4 and every out-of-range number give DEVICE_TYPE_INVALID.
		 */
		public static PCI_DEVICE_TYPE getType(int id) {
			PCI_DEVICE_TYPE type = DEVICE_TYPE_INVALID;
			try {
				type = values()[id];
			} catch (ArrayIndexOutOfBoundsException aiobe) {
				type = DEVICE_TYPE_INVALID;
			}
			return type;
		}
	}
	
	public enum PDE_PCI_DEVICE_TYPE {
		PCI_SWITCH_DEVICE, PCI_BRIDGE_DEVICE, PCI_ENDPOINT_DEVICE, PCI_INVALID_DEVICE;
		/**
		 * Same ordinal rule: 0 to 2 select switch, bridge and endpoint, and any other number gives
		 * PCI_INVALID_DEVICE.
		 */
		public static PDE_PCI_DEVICE_TYPE getType(int id) {
			PDE_PCI_DEVICE_TYPE type = PCI_INVALID_DEVICE;
			try {
				type = values()[id];
			} catch (ArrayIndexOutOfBoundsException aiobe) {
				type = PCI_INVALID_DEVICE;
			}
			return type;
		}
	}
	
	/**
	 * The numbers are not unique: NT_PORT_NONE, NT_PORT_VIRTUAL and NT_PORT_LINK repeat 0, 1 and
	 * 2. value() alone cannot tell those pairs apart, so compare constants when the difference
	 * matters.
	 */
	public enum PDE_PLX_NT_PORT_TYPE {
		PLX_SPEC_PORT_UNKNOWN(0),
		PLX_SPEC_PORT_NT_VIRTUAL(1),
		PLX_SPEC_PORT_NT_LINK(2),
		PLX_SPEC_PORT_UPSTREAM(3),
		PLX_SPEC_PORT_DOWNSTREAM(4),
		PLX_SPEC_PORT_P2P_BRIDGE(5),
		PLX_SPEC_PORT_LEGACY_EP(6),
		PLX_SPEC_PORT_DMA(7),
		PLX_SPEC_PORT_HOST(8),
		PLX_SPEC_PORT_FABRIC(9),
		PLX_SPEC_PORT_GEP(10),
		PLX_SPEC_PORT_MPT(11),
		PLX_SPEC_PORT_MPT_NO_SES(12),
		PLX_SPEC_PORT_SYNTH_NIC(13),
		PLX_SPEC_PORT_SYNTH_TWC(14),
		PLX_SPEC_PORT_SYNTH_EN_EP(15),
		PLX_SPEC_PORT_SYNTH_NT(16),
		PLX_SPEC_PORT_SYNTH_MPT(17),
		PLX_SPEC_PORT_SYNTH_GDMA(18),
		PLX_SPEC_PORT_INVALID(-1),
		
		NT_PORT_NONE(0),
		NT_PORT_VIRTUAL(1),
		NT_PORT_LINK(2);
		
		private int value = 0;
		private PDE_PLX_NT_PORT_TYPE(int val) {
			value = val;
		}
		/**
		 * Returns the assigned number, not the ordinal; PLX_SPEC_PORT_INVALID returns -1.
		 */
		public int value() { return value; }
	}
	
	public enum PLX_CHIP_MODE {  
		PLX_CHIP_MODE_UNKNOWN,					/**< Unknown chip mode */
		PLX_CHIP_MODE_STANDARD,					/**< Standard mode (non-transparent ports converted to legacy endpoints) */
		PLX_CHIP_MODE_STD_LEGACY_NT,			/**< Standard mode (non-transparent ports active only for legacy NT functionality) */
		PLX_CHIP_MODE_STD_NT_DS_P2P,			/**< Standard mode (selected non-transparent port active for downstream P2P) */
		PLX_CHIP_MODE_VIRT_SW,					/**< Virtual Switch mode */
		PLX_CHIP_MODE_FABRIC,					/**< Fabric mode */
		PLX_CHIP_MODE_ROOT_COMPLEX,				/**< Root Complex mode */
		PLX_CHIP_MODE_LEGACY_ADAPTER;  			/**< Legacy Adapter mode */
		
		/**
		 * Index 0 and any out-of-range index both give PLX_CHIP_MODE_UNKNOWN.
		 */
		public static PLX_CHIP_MODE getChipMode(int index) {
			try {
				return values()[index];
			} catch (ArrayIndexOutOfBoundsException aiobe) {
				return PLX_CHIP_MODE_UNKNOWN;
			}
		}
	}
	
	/**
	 * PLX_ENDPOINT and PLX_NON_TRANS share 0, and the numbers 2, 3 and anything above 10 have no
	 * constant.
	 */
	public enum PORT_TYPE {
		PLX_PORT_UNKNOWN(-1),
		PLX_ENDPOINT(0),
		PLX_NON_TRANS( 0),
		PLX_LEGACY_ENDPOINT(1),
		PLX_ROOT_PORT(4),
		PLX_UPSTREAM(5),
		PLX_DOWNSTREAM(6),
		PLX_PCIE_TO_PCI_BRIDGE(7),
		PLX_PCI_TO_PCIE_BRIDGE(8),
		PLX_ROOT_ENDPOINT(9),
		PLX_ROOT_EVENT_COLL(10);
		
		int portType = 0;
		PORT_TYPE(int value) {
			portType = value;
		}
		public int getPortType() {
			return portType;
		}
		/**
		 * The loop does not stop at the first match, so the last constant with the number wins: 0
		 * yields PLX_NON_TRANS, never PLX_ENDPOINT. Unmatched numbers yield PLX_PORT_UNKNOWN.
		 */
		public static PORT_TYPE getPortType(int portTypeValue) {
			PORT_TYPE current = PLX_PORT_UNKNOWN;
			for (PORT_TYPE tmp : PORT_TYPE.values()) {
				if (tmp.getPortType() == portTypeValue) {
					current = tmp;
				}
			}
			return current;
		}
	}

	public enum PDE_EEPROM_STATUS {
		PDE_EEPROM_STATUS_NOT_PRESENT, PDE_EEPROM_STATUS_PRESENT_VALID,  PDE_EEPROM_STATUS_PRESENT_INVALID_DATA, PDE_EEPROM_STATUS_PATCHED, PDE_EEPROM_STATUS_INVALID;
	}
	
	/*
	 *  API return codes
	 */
	public enum RETURN_CODE {
		PLX_SUCCESS,                      /**< API operation was successful */
		PLX_DEVICE_NOT_FOUND,             /**< Specified PLX device was not found in the system */
		PLX_BAD_PARAMETER,                /**< Invalid parameter/value specified */
		
		PLX_UNABLE_TO_OPEN_DRIVER,        /**< Unable to access the PLX driver. Ensure driver is running. */
		PLX_DRIVER_COMM_ERROR,            /**< Unable to communicate with the PLX driver */
		PLX_CRC_ERROR,                    /**< A CRC error occurred */
		PLX_EEPROM_NOT_PRESENT,           /**< EEPROM access request when EEPROM not present */
		PLX_UNSUPPORTED,                  /**< Unsupported feature/function/command */
		
		PLX_CONFIG_ACCESS_FAIL,           /**< PCI configuration space access failed */
		PLX_INVALID_DEVICE_INFO,          /**< Invalid device information detected */
		PLX_INVALID_POWER_STATE,          /**< Invalid PLX device power state */
		PLX_POWER_DOWN,                   /**< PLX device is in power down state */
		
		PLX_DRIVER_INTERNAL_FAIL,         /**< PLX device driver internal error (or driver not running) */
		PLX_INVALID_REGISTER,             /**< Invalid/unknown register encountered */
		PLX_INVALID_SIZE,                 /**< Invalid size */
		PLX_NULL_POINTER,                 /**< Invalid null pointer used */
		
		PLX_ADDRESS_MAPPING_FAIL,         /**< Failure to map CSR/BAR/Resource */
		PLX_ADDRESS_UNMAPPING_FAIL,       /**< Failure to unmap CSR/BAR/Resource */
		PLX_NO_SUCH_PORT,                 /**< Specified port does not exist */
		PLX_EEPROM_ERROR,                 /**< EEPROM inconsistency error */
		
		PLX_INSUFFICIENT_RESOURCES,       /**< Not enough free resources to perform operation */
		PLX_INVALID_ADDRESS,              /**< Invalid address specified */
		PLX_BAR_SETUP_FAIL,               /**< Failed to setup base address register (BAR) */
		PLX_BAR_NOT_ASSIGNED,             /**< Base Address Register (BAR) value not assigned */
		PLX_EEPROM_INVALID_DATA,          /**< EEPROM Invalid Data */
		PLX_NO_ACTIVE_DRIVER;             /**< No active driver available */
	}
}
