/*
 * Reports lane usage for a single-port device by reading two configuration registers over the
 * remote proxy. The maximum link width comes from the capability register and the negotiated width
 * from the link status register. It returns one entry for port 0, with lanes up and unused lanes
 * derived from those two widths.
 */
package pde.device.lib;

import java.rmi.RemoteException;
import java.util.ArrayList;

import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.manager.PdeDeviceManager;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnsupportedException;

public class Pde8111LaneStatusFactory extends PecQueryLaneStatusFactory {

    ArrayList<PdeLaneStatusObj> statusList;

    // config space offsets of the link capability and link status registers
 	private int LINK_CAPABILITY_REG_ADDR_8111 = 0x6c;   
	private int LINK_STATUS_REG_ADDR_8111 = 0x70;
	
	public Pde8111LaneStatusFactory(){
		this.statusList = new ArrayList<PdeLaneStatusObj>();
	}

	@Override
	public ArrayList<PdeLaneStatusObj> getLaneStatusFields(
			PdeDeviceKey deviceKey) throws PdeRegisterAccessException,
			DeviceProxyException, PdeUnsupportedException, RemoteException {
        // The same list object is cleared and refilled on every call, so a list returned earlier
        // is emptied by the next call.
        if ( statusList != null ){
            statusList.clear();
        }

        PdeDeviceManager devMgr = PdeMgrFactory.getInstance().getDeviceManager();
        PdeDeviceProxy deviceProxy = devMgr.getDevice(deviceKey, PdeDeviceAccessMode.REMOTE);
        int maxLinkWidth       = (int) deviceProxy.readCfgRegisterDirect(LINK_CAPABILITY_REG_ADDR_8111);
        int negotiatedWidth = (int)deviceProxy.readCfgRegisterDirect(LINK_STATUS_REG_ADDR_8111);
        // Keeps the 6-bit width field at bits 4-9, so a capability value of 0x41 gives 4.
        maxLinkWidth       = (maxLinkWidth & (0x03f<<4))>>4;
        // The negotiated width sits at bits 20-25, so 0x00100000 gives 1; with a maximum of 4,
        // port 0 then reports 1 lane up and 3 unused.
        negotiatedWidth = (negotiatedWidth & (0x03f<<20))>>20;
        PdeLaneStatusObj f = new PdeLaneStatusObj();
        f.setPortNum(0);
        f.setNumLanesUp(negotiatedWidth);
        f.setNumUnused(maxLinkWidth - negotiatedWidth);
        statusList.add(f);
        return statusList;
	}

}
