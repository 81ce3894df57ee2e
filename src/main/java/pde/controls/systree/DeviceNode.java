/*
 * A tree node for a PCI device that holds two device keys. The primary key supplies device ID,
 * vendor ID and revision, and the device key supplies bus, slot, function and the unique ID.
 * Capabilities are sorted into standard and extended lists as they are added. The title starts as
 * a short ID pair, which setHtmlDesc can replace with a multi-line HTML description built from the
 * hover info.
 */
package pde.controls.systree;

import java.util.ArrayList;

import pde.device.lib.PdeDeviceKey;
import pde.utilities.PdeException;
import pde.utilities.PdeNameValuePair;

class DeviceNode extends Node {
	private PdeDeviceKey deviceKey;
	private boolean highlightNode = false;
	private PdeNameValuePair[] hoverInfo;
	private boolean isPlxDevice;
	/**
	 * Both capability lists are returned by reference from their getters, so callers that change
	 * them change the node.
	 */
	private ArrayList<PciCapability> pciCap = new ArrayList<PciCapability>();
	private ArrayList<PciCapability> pciExtCap = new ArrayList<PciCapability>();
	private PdeDeviceKey pKey;
	/**
	 * Stays -1 until setSecondaryBus is called.
	 */
	private int secondaryBus = -1;
	private long slot;
	private int portNum;
	private boolean isMarginable=false;
	private PdeDeviceKey marginableDevKey=null;
	private boolean isUpstreamComponent = false;
	
	public DeviceNode(final Node.Type type, final PdeDeviceKey pKey, final PdeDeviceKey key) {
		super(type);
		this.pKey = pKey;
		this.deviceKey = key;
		setNodeDesc();
	}

	/**
	 * Both keys stay null with this constructor, and every key-based getter dereferences them.
	 */
	public DeviceNode(Type type, String text) {
		super(type, text);
	}

	public void addPciCap(final PciCapability cap) {
		if (cap != null) {
			// Null capabilities are ignored; extended ones go to the extended list and the rest to
			// the standard list.
			if (cap.getCapability().isExtended()) {
				pciExtCap.add(cap);
			} 
			else {
				pciCap.add(cap);
			}
		}
	}

	public int getDeviceId() {
		return pKey.getPciDeviceId();
	}

	public PdeDeviceKey getDeviceKey() {
		return deviceKey;
	}

	public PdeDeviceKey getPrimaryKey() {
		return pKey;
	}

	public long getFunction() {
		return deviceKey.getPciFunction();
	}

	public PdeNameValuePair[] getHoverInfo() {
		return hoverInfo;
	}

	public ArrayList<PciCapability> getPciCap() {
		return pciCap;
	}

	public ArrayList<PciCapability> getPciExtCap() {
		return pciExtCap;
	}
	
	public int getPrimaryBus() {
		return deviceKey.getPciBus();
	}

	public int getRevision() {
		return pKey.getPciRevision();
	}

	public int getSecondaryBus() {
		return secondaryBus;
	}

	public long getSlot() {
		return deviceKey.getPciSlot();
	}

	public String getUniqueId() {
		return deviceKey.getFullUserName();
	}

	public long getVendorId() {
		return pKey.getPciVendorId();
	}

	public boolean isHighlight() {
		return highlightNode;
	}

	public boolean isPlxDevice() {
		return isPlxDevice;
	}

	public void setHighlight( final boolean highlight) {
		this.highlightNode = highlight;
	}

	public void setHoverInfo( final PdeNameValuePair[] value) {
		this.hoverInfo = value;
	}

	public void setHtmlDesc() {
		StringBuffer buf = new StringBuffer("<html>");
		// E.g. device 0x1234, vendor 0xABCD, revision 2, bus 3, slot 0, function 1 gives
		// "1234-ABCD 02 [B:03 S:00 F:1]".
		String devId = String.format("%04X-%04X %02X [B:%02X S:%02X F:%X]", this.getDeviceId(), this.getVendorId(),
				this.getRevision(), this.getDeviceKey().getPciBus(), this.getDeviceKey().getPciSlot(), this.getDeviceKey().getPciFunction()); //$NON-NLS-1$
		buf.append(devId);
		buf.append("<br>");
		// setHoverInfo must have supplied a non-null array before this call; each pair adds a
		// "name : value" line.
		for (PdeNameValuePair pair : this.getHoverInfo()) {
			buf.append(pair.getName()).append(" : ").append(pair.getValue()); //$NON-NLS-1$
			buf.append("<br>");
		}
		buf.append("</html>");

		this.setTitle(buf.toString());
	}

	public void setIsPlxDevice( final boolean value) {
		isPlxDevice = value;
	}

	public void setNodeDesc() {
		// Short title of device ID then vendor ID, four hex digits each, e.g. "1234-ABCD".
		this.setTitle(String.format("%04X-%04X", pKey.getPciDeviceId(), pKey.getPciVendorId())); //$NON-NLS-1$
	}

	public void setSecondaryBus( final int value) {
		this.secondaryBus = value;
	}

	public void setSlot( final long value) {
		this.slot = value;
	}

	/**
	 * @return the portNum
	 */
	public int getPortNum() {
		return portNum;
	}

	/**
	 * @param portNum the portNum to set
	 */
	public void setPortNum(int portNum) {
		this.portNum = portNum;
	}

	/**
	 * @return the isMarginable
	 */
	public boolean isMarginable() {
		return isMarginable;
	}

	/**
	 * @param isMarginable the isMarginable to set
	 */
	public void setMarginable(boolean isMarginable) {
		this.isMarginable = isMarginable;
	}

	/**
	 * @return the marginableDevKey
	 */
	public PdeDeviceKey getMarginableDevKey() {
		return marginableDevKey;
	}

	/**
	 * @param marginableDevKey the marginableDevKey to set
	 */
	public void setMarginableDevKey(PdeDeviceKey marginableDevKey) {
		if(marginableDevKey == null)
		{
			try {
				// A null key is reported only by printing this exception's stack trace. The
				// exception is caught right here, and the null is still stored.
				throw new PdeException("Marginable deviceKey cannot be null...");
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.marginableDevKey = marginableDevKey;
	}


	/**
	 * @return the isUpstreamComponent
	 */
	public boolean isUpstreamComponent() {
		return isUpstreamComponent;
	}


	/**
	 * @param isUpstreamComponent the isUpstreamComponent to set
	 */
	public void setUpstreamComponent(boolean isUpstreamComponent) {
		this.isUpstreamComponent = isUpstreamComponent;
	}

}
