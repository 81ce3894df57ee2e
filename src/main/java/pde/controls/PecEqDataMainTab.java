package pde.controls;

import java.awt.BorderLayout;
import java.rmi.RemoteException;
import java.util.logging.Level;

import javax.swing.JTabbedPane;

import pde.Constants;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeCommons;
import pde.utilities.PdeRegisterAccessException;

/***
 * The "Eq Status" tab's graphical user interface. It holds two tab panels,
 * one for the Rx Eq status and one for the Tx Eq status.
 */
public class PecEqDataMainTab extends PecUserFormControl {

	private JTabbedPane tabbedPane = new JTabbedPane();
	
	PecRxEqStatusForm pecRxEqStatusForm;
	PecTxEqDataForm pecTxEqDataForm;

	public PecEqDataMainTab(PdeDeviceKey deviceKey) throws RemoteException, PdeRegisterAccessException, DeviceProxyException{
		initializeComponent();
		
		try{
			boolean isSyncNeeded  = false ;
			// Load the device, synced if the Eq status operation needs it
			isSyncNeeded = PecFormManager.getMgr().checkIfSyncNeeded(DeviceOperations.EqStatus);
			// If loading fails, the error is only logged and the form is still initialized with
			// whatever device is set.
			setDevice(PdeMgrFactory.getInstance().getDeviceManager().loadDeviceObject(deviceKey, getDeviceAccessMode(), isSyncNeeded));
		}catch( Exception e){
			Constants.LOGGER.log(Level.SEVERE, "RXEqForm Error", e);
		}

		//Initialize the GUI form
		initializeForm();
	}

	private void initializeComponent(){
		//Initialize the RX and TX tab panel
		pecRxEqStatusForm = new PecRxEqStatusForm();
		tabbedPane.addTab("Rx Eq Status", pecRxEqStatusForm);
		
		pecTxEqDataForm = new PecTxEqDataForm();
		tabbedPane.addTab("Tx Eq Status", pecTxEqDataForm);
		
		//Set the layout for the Eq status main tab panel
		setLayout(new BorderLayout());
		add(tabbedPane, BorderLayout.CENTER);
	}

	public void initializeForm() throws RemoteException, DeviceProxyException,
	PdeRegisterAccessException {
		pecRxEqStatusForm.initializeForm(deviceProxy);
		pecTxEqDataForm.initializeForm(deviceProxy);
	}
	
	public static void  initializeRegisters(PdeDeviceProxy deviceProxy){
		int numStns = deviceProxy.getNumStations();
		long[] stationBaseAddresses = deviceProxy.getKey().getDeviceFamily()
				.getStationBaseAddresses();
		// A count of zero falls back to the number of known station base addresses.
		if(numStns == 0){
			numStns = stationBaseAddresses.length;
		}
		for(int i=0;i< numStns;i++){
			// Four quads per station; quadSel goes into bits 21 and 22.
			for(int j=0;j<4;j++){
				// clear CMU0 register 0xB of each quad
				aHBWrite(deviceProxy,j,PecScoutSerdesEyeForm.AHB_BANKS.CMU0,stationBaseAddresses[i], 0xB, 0x00);
			}
		}
		//Set bit 8 of register 0x350
		try {
			long wr = deviceProxy.readMmapRegisterDirect(0x350);
			// Read, modify and write keeps the other bits of 0x350.
			wr |= (1<<8);
			deviceProxy.writeMmapRegister(0x350, wr);
		} catch (PdeRegisterAccessException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (DeviceProxyException e) {
			e.printStackTrace();
		}
	}
	
	
	
	public static void aHBWrite(PdeDeviceProxy deviceProxy,int quadSel,PecScoutSerdesEyeForm.AHB_BANKS mod, long stationBaseAddr, long addr, long wrData) {
		// Layout: bit 23 is set always, quad at bits 21 to 22, bank ordinal from bit 17, the
		// address masked to 9 bits at bits 8 to 16, and the data byte at bits 0 to 7. Example:
		// quad 1, bank ordinal 0, address 0xB, data 0 gives 0xA00B00.
		long eomcmux = 0;
		eomcmux |= (1 << 23);
		eomcmux |= quadSel << 21;
		eomcmux |= (long) mod.ordinal() << 17;
		eomcmux |= (addr & 0x1FF) << 8;
		eomcmux |= (wrData & 0xFF);
		try {
			deviceProxy.writeMmapRegister(stationBaseAddr + PdeCommons.AHB_ACCESS_CONTROL_REG, eomcmux);
			if(deviceProxy.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily){
				//Capella2 also takes the value at a second address
				deviceProxy.writeMmapRegister(stationBaseAddr + PdeCommons.C2_x1_MGMT_AHB_ACCESS_REG, eomcmux);
			}
		} catch (RemoteException e) {
			Constants.LOGGER.log(Level.SEVERE, "Remote Exception", e);
		} catch (DeviceProxyException e) {
			Constants.LOGGER.log(Level.SEVERE, "Device Proxy Exception", e);
		}
	}
	
	@Override
	public String getStatus() {
		String status = "Eq Status";
		// deviceProxy must be set, or this throws; a null key keeps the plain title.
		PdeDeviceKey deviceKey = deviceProxy.getDevice().getKey();
		if(deviceKey != null){
			String busType = "[" + deviceKey.getApiMode() + "]";
			status = deviceMode.toString() + ": " + deviceKey.getDeviceLocation()
					+ ", " + busType + deviceKey.getDeviceAndVendorIdString() + " " +
					deviceKey.getBSFString();
		}
		return status;
	}
}
