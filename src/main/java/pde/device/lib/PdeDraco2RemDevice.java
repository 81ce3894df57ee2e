package pde.device.lib;

import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import pde.Constants;
import pde.remote.lib.PdeRemDefines;
import pde.remote.lib.PdeRemLib;
import pde.utilities.PdeAPIErrorReturnedException;
import pde.utilities.PdeCommons;
import pde.utilities.PdeRegisterAccessException;

public class PdeDraco2RemDevice extends PdeCygnusRemDevice {

    private long crcValue;

    /**
     * @return the crcValue
     */
    public long getCrcValue() {
        return crcValue;
    }

    /**
     * @param crcValue
     *            the crcValue to set
     */
    public void setCrcValue(long crcValue) {
        this.crcValue = crcValue;
    }

    public boolean IsNT1Enabled() {
        return nt1Enabled;
    }

    /**
     * Only setNTPort1 changes this flag, and only to true; setting the port back to -1 later does
     * not clear it.
     */
    private boolean nt1Enabled = false;

    public void setNTPort1(final int value) {
        ntport1 = value;
        // -1 means no NT1 port; any other value enables NT1.
        if (ntport1 != -1) {
            nt1Enabled = true;
        }
    }

    public int getNTPort1() {
        return ntport1;
    }

    private int ntport1 = -1;

    public PdeDraco2RemDevice(int handle, PdeDeviceKey key, PdeRemLib rServer)
            throws java.net.UnknownHostException, java.rmi.RemoteException {
        super(handle, key, rServer);
    }

    @Override
    public PdeDeviceProxy cloneProxy() {
        PdeDeviceProxy clone_Proxy;
        try {
            // The clone is a PdeDraco2RemDevice built from the same handle, key and server; NT1
            // and CRC state from this object are not carried into it.
            clone_Proxy = new PdeDraco2RemDevice(this.devHandle, this.deviceKey, this.remoteServer);
        } catch (UnknownHostException e) {
            Constants.LOGGER.log(Level.SEVERE, "Unknown Host", e);
            throw new UnsupportedOperationException("Unexpected error occured. This case is yet not supported.", e);
        } catch (RemoteException e) {
            Constants.LOGGER.log(Level.SEVERE, "Remote Error", e);
            throw new UnsupportedOperationException("Unexpected error occured. This case is yet not supported.", e);
        }
        // The clone is recorded in cloneList before it is returned.
        this.cloneList.add(clone_Proxy);
        return clone_Proxy;
    }

    @Override
    public void checkNTStatus() throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        // 1<<21 is the enable bit
        // mask out the enable bit with if statement for if NT is enabled.
        // [20:16] or 0x1F0000 = ntport
        // 1<<5 or [5] or 0x20 is set if mgmt port is enabled
        // [4:0] or 0x1F - port number of the management port
        final int NT0_ENABLED_MASK = (1 << 13);
        final int NT0_ENABLED_SHIFT = 13;
        final int NT0_PORT_MASK = (0x1F << 8);
        final int NT0_PORT_SHIFT = 8;
        final int NT1_ENABLED_MASK = (1 << 21);
        final int NT1_ENABLED_SHIFT = 21;
        final int NT1_PORT_MASK = (0x1F << 16);
        final int NT1_PORT_SHIFT = 16;
        final int MGMT_PORT_MASK = (1 << 5);
        final int MGMT_PORT_NUM_MASK = 0x1F;
        final int MGMT_PORT_SHIFT = 5;
        long regValue = 0;
        try {
            // A RemoteException is only logged, so regValue stays 0; both enable bits then read as
            // clear and no NT port is set.
            regValue = remoteServer.memRead(devHandle, 0x360L);
        } catch (PdeAPIErrorReturnedException e) {
            Constants.LOGGER.log(Level.SEVERE, "AltairRemDevice:writeEeprom failed.", e);
            throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), 0x360L, "Memory mapped read failed.");
        } catch (RemoteException e) {
            Constants.LOGGER.log(Level.SEVERE, "Remote Error", e);
        }
        // -1 from memRead is treated as a failed read and leaves both NT settings as they were.
        if (regValue != -1) {
            long value = (regValue & NT0_ENABLED_MASK) >>> NT0_ENABLED_SHIFT;
            if (value == 1)// lowest bit
            {
                final int ntport = (int) (regValue & NT0_PORT_MASK) >> NT0_PORT_SHIFT;
                setNTPort(ntport);
            }
            value = (regValue & NT1_ENABLED_MASK) >>> NT1_ENABLED_SHIFT;
            if (value == 1)// lowest bit
            {
                final int ntport = (int) (regValue & NT1_PORT_MASK) >> NT1_PORT_SHIFT;
                setNTPort1(ntport);
            }
        }

        // NT peer-to-peer is marked as enabled whatever the register held.
        ntP2PEnabled = true;
        // Functions above 0 never use a management port and are put into base mode.
        if (this.deviceKey.getPciFunction() > 0)// non-included ports
        {
            // we do not want to use a mgmt port if this is a function greater
            // than the base function
            this.activeMgmtPortEnabled = false;
            this.baseMode = true;
        } else {
            checkActiveMgmtPortStatus();
        }

        // Both collections are replaced on every call, so virtual port data from earlier calls is
        // dropped.
        this.nonVSPortConfigMap = new HashMap<>();
        nonMgmtPortNumbers = new ArrayList<Integer>();
        if (this.activeMgmtPortEnabled && !this.ntEnabled)
            getNonMgmtPortProperties();
    }// end fn

    /**
     *
     * @return The list of active port numbers available.
     */
    @Override
    public ArrayList<Integer> getActivePortNumbers() {
        final ArrayList<Integer> activePortNumberList = new ArrayList<Integer>();
        boolean mgmtPortPresent = false;
        // Without a device object, the link port is assumed to be the virtual port plus one.
        final int NTVirtualPort = device == null ? PdeDeviceUtil.GetNTPort(deviceKey.getDeviceFamily()) : device
                .getNTVirtualPort();
        final int NTLinkPort = device == null ? NTVirtualPort + 1 : device.getNTLinkPort();
        // Port 61 is the fixed NT1 link port. It is skipped in the loop and added at the end only
        // when NT1 is enabled.
        final int NTLinkPort1 = 61;

        for (final PdePortInfo portInfo : portInfoMap.values()) {

            final int portNumber = portInfo.getPortNumber();

            // Set the port name list.
            if (portNumber != NTLinkPort && portNumber != NTLinkPort1) {

                if (activeMgmtPortEnabled && (portNumber == activeMgmtPort)) {
                    mgmtPortPresent = true;
                    // will be added in later if a virtual port is enabled
                }

                if (portInfo.getPortType() == PdeRemDefines.PORT_TYPE.PLX_NON_TRANS) {
                    if (!ntEnabled && !nt1Enabled) {
                        PdeDeviceKey key = device == null ? deviceKey : device.getKey();
                        // DMA and later functions report port 0 instead of the port's own number.
                        if (key.getPciFunction() >= PdeCommons.PLX_FUNCTIONS.DMA.ordinal()) {
                            activePortNumberList.add(0);
                        } else {
                            activePortNumberList.add(portInfo.getPortNumber());
                        }
                    } else {

                        // If NT is enabled then the port type will be a
                        // PLX_NON_TRANS, so we need
                        // something to distinguish between the legacy port and
                        // the NT Virtual
                        if (ntEnabled) {
                            // 62 stands for NT-Virtual0 and 60 for NT-Virtual1; with NT enabled
                            // these replace the real number of a non-transparent port. The name
                            // list uses the same order.
                            activePortNumberList.add(62);
                        }
                        if (nt1Enabled) {
                            activePortNumberList.add(60);
                        }
                    }
                } else {
                    activePortNumberList.add(portInfo.getPortNumber());
                }
            }
        }

        if (ntEnabled) {
            activePortNumberList.add(NTLinkPort);
        }

        if (nt1Enabled) {
            activePortNumberList.add(NTLinkPort1);
        }

        // Virtual port numbers are added only if the management port was found in the map, and
        // numbers already in the list are not added again.
        if (this.activeMgmtPortEnabled && mgmtPortPresent) {
            int port;
            // add any virtual port configs to the list
            for (int i = 0; i < nonMgmtPortNumbers.size(); i++) {
                port = nonMgmtPortNumbers.get(i);
                if (!activePortNumberList.contains(port)) {
                    activePortNumberList.add(port);
                }
            }
        }

        return activePortNumberList;
    }

    /**
     *
     * @return The list of active port names available.
     */
    @Override
    public ArrayList<String> getActivePortNames() {
        final ArrayList<String> activePortNameList = new ArrayList<String>();
        boolean mgmtPortPresent = false;
        final int NTVirtualPort = device == null ? PdeDeviceUtil.GetNTPort(deviceKey.getDeviceFamily()) : device
                .getNTVirtualPort();
        final int NTLinkPort = device == null ? NTVirtualPort + 1 : device.getNTLinkPort();
        final int NTLinkPort1 = 61;

        // This loop follows the same rules and order as getActivePortNumbers, so the name at each
        // index matches the number at the same index.
        for (final PdePortInfo portInfo : portInfoMap.values()) {

            final int portNumber = portInfo.getPortNumber();

            // Set the port name list.
            if (portNumber != NTLinkPort && portNumber != NTLinkPort1) {

                if (activeMgmtPortEnabled && (portNumber == activeMgmtPort)) {
                    mgmtPortPresent = true;
                    // will be added in later if a virtual port is enabled

                }

                if (portInfo.getPortType() == PdeRemDefines.PORT_TYPE.PLX_NON_TRANS) {
                    if (!ntEnabled && !nt1Enabled) {
                        activePortNameList.add("Port: " + portNumber);
                    } else {

                        // If NT is enabled then the port type will be a
                        // PLX_NON_TRANS, so we need
                        // something to distinguish between the legacy port and
                        // the NT Virtual
                        if (ntEnabled) {
                            activePortNameList.add("Port: NT-Virtual0");
                        }
                        if (nt1Enabled) {
                            activePortNameList.add("Port: NT-Virtual1");
                        }
                    }
                } else {
                    activePortNameList.add("Port: " + portNumber);
                }
            }
        }

        if (ntEnabled) {
            activePortNameList.add("Port: Link0");
        }

        if (nt1Enabled) {
            activePortNameList.add("Port: Link1");
        }

        if (this.activeMgmtPortEnabled && mgmtPortPresent) {
            String portname;
            // add any virtual port configs to the list
            for (int i = 0; i < nonMgmtPortNumbers.size(); i++) {
                portname = "Port: " + this.nonMgmtPortNumbers.get(i);
                // The duplicate check compares the full "Port: n" strings.
                if (!activePortNameList.contains(portname)) {
                    activePortNameList.add(portname);
                }
            }
        }

        return activePortNameList;
    }
}
