/*
 * Exercises two status jobs on the 8111 that is reported by the local device server. The first
 * test refreshes the lane status panel, changes offset 0x70 of the device's config space and
 * refreshes again. The second test sets error bits at offset 0x04, runs the error monitor from the
 * menu, and checks the errors that the monitor thread keeps; it then clears them from the form and
 * reads the register back. Both tests change the device through a REMOTE proxy from device() and
 * write the original value back in a finally block. listed() and lanes() turn table models into
 * values that polling checks can compare.
 */
package pde.controls;

import static org.junit.Assert.assertEquals;
import static pde.GuiTestSupport.button;
import static pde.GuiTestSupport.click;
import static pde.GuiTestSupport.closeForm;
import static pde.GuiTestSupport.find;
import static pde.GuiTestSupport.showToolWindow;
import static pde.GuiTestSupport.waitFor;

import java.util.TreeMap;

import javax.swing.JTable;

import org.junit.Test;

import pde.GuiTestSupport;
import pde.controls.GlobalErrorMonitorThread.GlobalErrorData;
import pde.controls.model.ErrorMonitorTableModel;
import pde.controls.model.PecLaneStatusTableModel;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.editor.PexDeviceEditor;
import pde.manager.PdeMgrFactory;

/**
 * Status jobs on the 8111 found on the device stand-in: its lane status panel and the error
 * monitor.
 */
public class Status8111Test {

	@Test
	public void laneStatusRefreshShowsTheChangedLink() throws Exception {
		// The device list must be filled by this search before selectFoundDevice can pick the 8111
		// from it.
		PecDeviceExplorer explorer = GuiTestSupport.findLocalDevices();
		showToolWindow("Devices Found");
		// The proxy is used only for direct config writes, which change what the next refresh
		// reads.
		PdeDeviceProxy proxy = device(GuiTestSupport.selectFoundDevice(0x8111));
		PecLaneStatusForm form = find(explorer, PecLaneStatusForm.class);
		PecLaneStatusTableModel lanes = find(form, PecLaneStatusGrid.class).getTableModel();
		click(button(form, "Click to Refresh Lane Status"));
		// lanes() gives port, speed, active and inactive lanes for each row, so "0 GEN-1 1 0"
		// means port 0 at GEN-1 with one active lane and no inactive lane.
		waitFor("x1 link not shown", 10, () -> "0 GEN-1 1 0".equals(lanes(lanes)));

		proxy.writeCfgDirect(0, 0x70, 0x00010000L); // Link Status: 2.5 GT/s, no lane up
		try {
			click(button(form, "Click to Refresh Lane Status"));
			// After the write, the same row must show no active lane and one inactive lane.
			waitFor("link down not shown", 10, () -> "0 GEN-1 0 1".equals(lanes(lanes)));
		} finally {
			// This runs even when the wait fails, so the changed link state does not carry into
			// later tests.
			proxy.writeCfgDirect(0, 0x70, 0x00110000L);
		}
	}

	@Test
	public void errorMonitorReportsAndClearsTheErrorsOfThe8111() throws Exception {
		PdeDeviceKey key = GuiTestSupport.selectFoundDevice(0x8111);
		PdeDeviceProxy proxy = device(key);
		proxy.writeCfgDirect(0, 0x04, 0x81100007L); // Status: detected parity error (bit 31), master data parity error
		try {
			click(button(PexDeviceEditor.mainFrame.getJMenuBar(), "Run Error Monitor"));
			waitFor("error monitor not shown", 20, () -> find(PexDeviceEditor.mainFrame, PecGlobalErrorsForm.class) != null);
			PecGlobalErrorsForm form = find(PexDeviceEditor.mainFrame, PecGlobalErrorsForm.class);
			ErrorMonitorTableModel rows = (ErrorMonitorTableModel) find(form, JTable.class).getModel();
			// The monitor fills its table in the background, so the test waits until a row for
			// device id 0x8111 appears.
			waitFor("8111 not listed", 20, () -> listed(rows, 0x8111) != null);

			// The monitor's errors are grouped per device key and then keyed by register offset;
			// the single key 4 shows that only the register at 0x04 reported errors.
			TreeMap<Long, GlobalErrorData> errors = GlobalErrorMonitorThread.getInstance().getLatestPlxErrors()
					.get(listed(rows, 0x8111));
			assertEquals("[4]", errors.keySet().toString());
			assertEquals("Master data parity error, Detected parity error ", errors.get(0x04L).getErrorString());

			click(button(form, "Select All"));
			click(button(form, "Clear Error(s)"));
			// The read-back goes through the server monitor's remote library rather than the
			// proxy. 0x81100007 with bits 31 and 24 cleared is 0x00100007, so this value shows
			// that both set error bits were cleared.
			waitFor("errors not cleared", 10, () -> PdeMgrFactory.getInstance().getServerMonitor().getRemLibImpl(null)
					.configRead(key.getPlxKey().deviceHandle, 0x04) == 0x00100007L);
			closeForm(form);
		} finally {
			// The original value is restored even if the monitor or the clear fails.
			proxy.writeCfgDirect(0, 0x04, 0x00100007L);
		}
	}

	/** The key of the device row of the error monitor for the PCI device id, or null. */
	private static PdeDeviceKey listed(ErrorMonitorTableModel rows, int deviceId) {
		// Returns the key of the first row whose PCI device id matches. The null result tells the
		// polling check that the row is not listed yet.
		for (int r = 0; r < rows.getRowCount(); r++)
			if (rows.getRow(r).getRowDevKey().getPciDeviceId() == deviceId)
				return rows.getRow(r).getRowDevKey();
		return null;
	}

	private static PdeDeviceProxy device(PdeDeviceKey key) throws Exception {
		return PdeMgrFactory.getInstance().getDeviceManager().getDevice(key, PdeDeviceAccessMode.REMOTE);
	}

	/** Port, link speed, active and inactive lanes of the panel's rows. */
	private static String lanes(PecLaneStatusTableModel model) {
		StringBuilder s = new StringBuilder();
		// Rows are appended with no separator between them; the expected strings in the tests
		// describe a single row.
		for (int r = 0; r < model.getRowCount(); r++)
			s.append(model.getValueAt(r, PecLaneStatusTableModel.PORT_COLUMN)).append(' ')
					.append(model.getValueAt(r, PecLaneStatusTableModel.LINK_SPEED_COLUMN)).append(' ')
					.append(model.getValueAt(r, PecLaneStatusTableModel.ACTIVE_COLUMN)).append(' ')
					.append(model.getValueAt(r, PecLaneStatusTableModel.INACTIVE_COLUMN));
		return s.toString();
	}
}
