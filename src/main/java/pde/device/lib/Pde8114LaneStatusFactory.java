/*
 * Reports lane usage for a single-port device from memory-mapped registers. It reads a
 * chip-specific lane status register, located through the device manager's lane status properties,
 * plus the link capability and link status registers. Lanes count as up only when bit 17 of the
 * status value is clear; otherwise every lane of the maximum width is reported unused.
 */
package pde.device.lib;

import java.rmi.RemoteException;
import java.util.ArrayList;

import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.manager.PdeDeviceManager;
import pde.manager.PdeLaneStatusProperties;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnknownDeviceException;
import pde.utilities.PdeUnsupportedException;

public class Pde8114LaneStatusFactory extends PecQueryLaneStatusFactory {

    ArrayList<PdeLaneStatusObj> statusList = new ArrayList<PdeLaneStatusObj>();
	
	@Override
	public ArrayList<PdeLaneStatusObj> getLaneStatusFields(
			PdeDeviceKey deviceKey) throws PdeUnsupportedException,
			PdeUnknownDeviceException, PdeRegisterAccessException,
			DeviceProxyException, RemoteException {
        // Clears and reuses one list, so a previously returned list is emptied by the next call.
        if ( statusList != null ){
            statusList.clear();
        }
        PdeDeviceManager devMgr = PdeMgrFactory.getInstance().getDeviceManager();
        PdeDeviceProxy deviceProxy = devMgr.getDevice(deviceKey, PdeDeviceAccessMode.REMOTE);
        PdeLaneStatusProperties laneStatusProps = devMgr.getLaneStatusProperties(deviceKey.getChipDeviceId());
        int status = (int)deviceProxy.readMmapRegisterDirect(laneStatusProps.getRegisterAddress());
        int maxLinkWidth = (int)deviceProxy.readMmapRegisterDirect(LINK_CAPABILITY_REG_ADDR);
        int negotiatedWidth = (int)deviceProxy.readMmapRegisterDirect(LINK_STATUS_AND_CONTROL_REG_ADDR);
        maxLinkWidth = (maxLinkWidth & (0x03f<<4))>>4;
        negotiatedWidth = (negotiatedWidth & (0x03f<<20))>>20;
        // The shift binds before the &, so this tests status & (1 << 17) and yields 0 or 1.
        int vcNegotiationPending = (status & 0x00000001<<17) >> 17;  // Bit 17
        int numUnUsed = maxLinkWidth;
        int numUp = 0;
        // With a maximum width of 4 and a negotiated width of 2, a clear bit gives 2 up and 2
        // unused, while a set bit gives 0 up and 4 unused.
        if ( vcNegotiationPending == 0 ){  // zero means 'done'
            numUp = negotiatedWidth;
            numUnUsed -= negotiatedWidth;
        }
        PdeLaneStatusObj f = new PdeLaneStatusObj();
        f.setPortNum(0);
        f.setNumLanesUp(numUp);
        f.setNumUnused(numUnUsed);
        statusList.add(f);
        return statusList;
	}

}
