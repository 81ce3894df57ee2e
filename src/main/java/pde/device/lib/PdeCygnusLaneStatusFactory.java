/*
 * Builds the lane status for each port of a device. For each port it reads the link status and
 * control register at portNum * 4096 plus a fixed offset, takes the negotiated width from bits
 * 20-25, and reports lanes up and lanes unused. In active-management-port or base mode, the
 * expected width comes from devPortWidthMap, which constructPortWidthMap must fill first from the
 * port configuration manager. Otherwise the expected width comes from the link capability register
 * of each active PCI port. Results are sorted by port number.
 */
package pde.device.lib;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeDeviceTypes;
import pde.device.lib.PdePortConfig.PecGenericPortConfig;
import pde.manager.PdeDeviceManager;
import pde.manager.PdeMgrFactory;
import pde.manager.PdePortConfigObj;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnknownPortConfigException;

public class PdeCygnusLaneStatusFactory extends PecQueryLaneStatusFactory {

	/**
	 * Maps a port number to its configured lane width. Nothing here clears it, so each
	 * constructPortWidthMap call adds new entries or overwrites existing ones.
	 */
	protected HashMap<Integer, Integer> devPortWidthMap;
	protected PdePortConfigObj[] portConfigArr;


	public PdeCygnusLaneStatusFactory() {
		devPortWidthMap = new HashMap<Integer, Integer>();
	}


	@Override
	public ArrayList<PdeLaneStatusObj> getLaneStatusFields(PdeDeviceKey key) throws DeviceProxyException,
	PdeRegisterAccessException,
	RemoteException {

		ArrayList<PdeLaneStatusObj> list = new ArrayList<PdeLaneStatusObj>();
		PdeDeviceManager devMgr = PdeMgrFactory.getInstance().getDeviceManager();
		PdeDeviceProxy dev = devMgr.getDevice(key, PdeDeviceAccessMode.REMOTE);

		// The proxy is cast to PdeCygnusRemDevice; a proxy of any other class throws
		// ClassCastException here.
		if (((PdeCygnusRemDevice)dev).isActiveMgmtPortEnabled() || 
				((PdeCygnusRemDevice)dev).isBaseMode())  {

			Iterator<Integer> portObjItr = devPortWidthMap.keySet().iterator();
			if (devPortWidthMap != null) {
				while (portObjItr.hasNext()) {
					int portNum = portObjItr.next();
					int width = 0;
					if (devPortWidthMap.containsKey(portNum)) {
						width = devPortWidthMap.get(portNum);
					}

					// Ports with zero width are skipped. For example, port 3 reads at 12288 +
					// LINK_STATUS_AND_CONTROL_REG_ADDR; a value of 0x00400000 gives 4 lanes up,
					// and with a configured width of 8 it gives 4 unused.
					if (width > 0) {
						int mappedAddr = portNum*4096;
						int linkStatusAndControlReg = mappedAddr+LINK_STATUS_AND_CONTROL_REG_ADDR;
						int nldWidth = (int)dev.readMmapRegisterDirect(linkStatusAndControlReg);
						nldWidth = (nldWidth & 0x03F00000) >> 20;

						int unused = width-nldWidth;
						int up = nldWidth;

						PdeLaneStatusObj f = new PdeLaneStatusObj();
						f.setPortNum(portNum);
						f.setNumLanesUp(up);
						f.setNumUnused(unused);
						list.add(f);
					}
				}
			}
			
		}
		else {

			ArrayList<Integer> portNumList = dev.getActivePortNumbersPci();
			for (int i = 0; i < portNumList.size(); i++) {

				int portNum = portNumList.get(i);
				int mappedAddr = portNum*4096;
				int linkStatusAndControlReg = mappedAddr+LINK_STATUS_AND_CONTROL_REG_ADDR;
				int nldWidth = (int)dev.readMmapRegisterDirect(linkStatusAndControlReg);
				nldWidth = (nldWidth & 0x03F00000) >> 20;

				// The maximum width comes from capability bits 4-9; for example, 0x81 gives (0x81
				// & 0x3F0) >> 4 = 8.
				int activeStateWidth = (int)dev.readMmapRegisterDirect(mappedAddr+LINK_CAPABILITY_REG_ADDR);
				activeStateWidth = (activeStateWidth & 0x3F0) >> 4;

				int unused = activeStateWidth-nldWidth;
				int up = nldWidth;

				PdeLaneStatusObj f = new PdeLaneStatusObj();
				f.setPortNum(portNum);
				f.setNumLanesUp(up);
				f.setNumUnused(unused);
				list.add(f);

			}

		}

		// Sorting matters for the map branch, because HashMap iteration does not follow port
		// order.
		Collections.sort(list, listComparator);

		return list;

	}


	public void constructPortWidthMap(PdeDeviceTypes type, PecGenericPortConfig portConfig, byte station)
			throws PdeUnknownPortConfigException {

		// The key joins the hex device id, the port config ordinal and the decimal station with
		// colons; for example, id 0x1234, ordinal 2 and station 1 give "1234:2:1".
		String keyValue = Integer.toHexString(type.getDeviceId())+ 
				":" +
				portConfig.ordinal() +
				":" +
				Byte.toString(station);
		this.portConfigArr = (PdePortConfigObj[])PdeMgrFactory.getInstance().getPortCfgMgr().getObjectByKey(keyValue);
		// A missing or empty configuration aborts the call before the map is changed.
		if (portConfigArr == null || portConfigArr.length == 0)
			throw new PdeUnknownPortConfigException("Unknown port config {"+portConfig.toString()+"} for station "+Byte.valueOf(station).toString());

		for (int i = 0; i < portConfigArr.length; i++) {
			devPortWidthMap.put(portConfigArr[i].getPortNum(), portConfigArr[i].getWidth());


		}
	}

	// List Comparator.
	private Comparator<PdeLaneStatusObj> listComparator = new Comparator<PdeLaneStatusObj>() {

		// Orders results by ascending port number.
		public int compare(PdeLaneStatusObj l1, PdeLaneStatusObj l2) {
			return (l1.getPortNum() - l2.getPortNum());
		}

	};

}
