package pde.remote.lib;

import java.io.Serializable;

/**
 * Fixed serialVersionUID keeps serialized copies compatible across rebuilds that leave the fields
 * unchanged.
 */
public class PDE_PLX_CHIP_TYPE implements Serializable {

	private static final long serialVersionUID = -5009968194808317835L;
	public int deviceId;
	public int vendorId;
	public byte revisionId;
	public PdeRemDefines.PCI_DEVICE_TYPE type;
	public PdeRemDefines.PDE_PCI_DEVICE_TYPE dev_type;
	
	
	/**
	 * A null type or dev_type is equal only to a null value; hashCode is not
	 * overridden to match.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof PDE_PLX_CHIP_TYPE) {
			PDE_PLX_CHIP_TYPE chipType = (PDE_PLX_CHIP_TYPE)obj;
			if(chipType.deviceId == deviceId &&
				chipType.vendorId == vendorId &&
				chipType.revisionId == revisionId &&
				(chipType.type == null ? type == null : chipType.type.equals(type)) &&
				(chipType.dev_type == null ? dev_type == null : chipType.dev_type.equals(dev_type)))
				return true;
		}
		return false;
	}
}
