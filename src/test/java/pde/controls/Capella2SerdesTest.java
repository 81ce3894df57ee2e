package pde.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static pde.GuiTestSupport.all;
import static pde.GuiTestSupport.button;
import static pde.GuiTestSupport.chooseFile;
import static pde.GuiTestSupport.click;
import static pde.GuiTestSupport.closeForm;
import static pde.GuiTestSupport.find;
import static pde.GuiTestSupport.onEdt;
import static pde.GuiTestSupport.openOperation;
import static pde.GuiTestSupport.waitFor;

import java.awt.Container;
import java.io.File;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pde.GuiTestSupport;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeNtPortType;
import pde.device.lib.PdeDeviceProxy;
import pde.editor.PexDeviceEditor;
import pde.manager.PdeMgrFactory;

/**
 * Serdes jobs on function B of the Capella2 switch, behind the licence check: the AHB window, the
 * Eq status, the eye width (which follows the lane's simulated opening) and its .eye file.
 */
public class Capella2SerdesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static PecUserFormControl openOnB(String operation) throws Exception {
		GuiTestSupport.selectBehindCheck(0x1009, PdeNtPortType.PORT_UPSTREAM);
		return openOperation(PecFormManager.getMgr().getDeviceExplorer(), operation);
	}

	/** Write a byte at station 1, quad 2, LANE1 register 0x1A; Read gives it back; the 0xD90 window keeps its own. */
	@Test
	public void ahbInterfaceWritesAndReadsBytesInBothWindows() throws Exception {
		PecUserFormControl form = openOnB("AHB MemoryMapped-Interface");
		List<PecNumericTextField> fields = all(form, PecNumericTextField.class); // offset, data
		List<JComboBox> combos = all(form, JComboBox.class); // station, bank
		onEdt(() -> {
			// Index 1 selects station 1.
			combos.get(0).setSelectedIndex(1);
			combos.get(1).setSelectedItem(PecScoutSerdesEyeForm.AHB_BANKS.LANE1);
			find(form, JSpinner.class).setValue(2);
			fields.get(0).setText("1A");
		});
		assertEquals("5C", writeThenRead(form, fields.get(1), "5C"));
		// Switches to the other window, where a different byte is written at the same address.
		click(button(form, "x1 Mgmt AHB Access"));
		assertEquals("A7", writeThenRead(form, fields.get(1), "A7"));
		click(button(form, "x1 Mgmt AHB Access"));
		// Clearing the field makes the wait below see a value actually read back.
		onEdt(() -> fields.get(1).setText(""));
		click(button(form, "Read"));
		// After switching back, the first window must still hold 5C, untouched by the write in the
		// other window.
		waitFor("0xBFC byte not read", 10, () -> "5C".equals(fields.get(1).getText()));
		closeForm(form);
	}

	private static String writeThenRead(PecUserFormControl form, PecNumericTextField data, String value) throws Exception {
		onEdt(() -> data.setText(value));
		click(button(form, "Write"));
		// Write empties the data field when it is done, and Read fills it again.
		waitFor("not written", 10, () -> data.getText().isEmpty());
		click(button(form, "Read"));
		waitFor("not read", 10, () -> !data.getText().isEmpty());
		return data.getText();
	}

	/** The Rx and Tx tables show values per lane, read from the stand-in's serdes state. */
	@Test
	public void eqStatusShowsPerLaneValues() throws Exception {
		PecUserFormControl form = openOnB("Eq Status");
		JTabbedPane tabs = find(form, JTabbedPane.class);
		PecRxEqStatusForm rx = (PecRxEqStatusForm) tabs.getComponentAt(0);
		onEdt(() -> {
			// doClick toggles the box, so it is clicked only when not yet selected.
			if (!button(rx, "Read all lanes").isSelected())
				button(rx, "Read all lanes").doClick();
		});
		click(button(rx, "   Read   "));
		TableModel rows = find(rx, JTable.class).getModel();
		// per lane a title row and BOOST, ATT, DFE1..DFE5
		waitFor("lanes not read", 30, () -> rows.getRowCount() >= 4 * 8);
		assertEquals("Port: 0 Lane: 1", String.valueOf(rows.getValueAt(8, 0)).trim());
		String lane0 = "", lane1 = "";
		for (int r = 1; r < 8; r++) {
			lane0 += rows.getValueAt(r, 1) + " ";
			lane1 += rows.getValueAt(r + 8, 1) + " ";
		}
		// Different values for two lanes show the table is read per lane rather than repeated.
		assertNotEquals(lane0, lane1);

		onEdt(() -> tabs.setSelectedIndex(1));
		PecTxEqDataForm tx = (PecTxEqDataForm) tabs.getComponentAt(1);
		click(button(tx, "    Read    "));
		TableModel txRows = find(tx, JTable.class).getModel();
		waitFor("tx not read", 30, () -> txRows.getRowCount() > 0);
		// lane 0 of station 0, half opening 12 x 40: pre 4 + (32 - 12) / 4, main 40 - 10 + 2, post 6 + 6
		assertEquals("Port: 0 Lane: 0 9 32 12", txRows.getValueAt(0, 0) + " " + txRows.getValueAt(0, 2) + " "
				+ txRows.getValueAt(0, 3) + " " + txRows.getValueAt(0, 4));
		closeForm(form);
	}

	/**
	 * The eye scan of a lane measures the opening the stand-in holds for it (half width W in its
	 * LANE register 0x1F0): (2W - 2) of the 64 delay steps between the crossings, of a 125 ps unit
	 * interval. Two lanes with different openings give different widths. File > Save As writes
	 * the eye as .eye and File > Open shows the same eye offline.
	 */
	@Test
	public void eyeWidthFollowsTheLanesOpeningAndItsEyeFileOpensAgain() throws Exception {
		PecScoutSerdesEyeForm form = (PecScoutSerdesEyeForm) openOnB("Serdes Eye Width");
		PdeDeviceProxy proxy = PdeMgrFactory.getInstance().getDeviceManager()
				.getDevice(GuiTestSupport.foundKey(0x1009, PdeNtPortType.PORT_UPSTREAM), PdeDeviceAccessMode.REMOTE);
		List<JSpinner> spinners = all(form, JSpinner.class); // serdes (lane), voltage increment
		onEdt(() -> spinners.get(1).setValue(16));
		String[] widths = new String[2];
		for (int lane = 0; lane < 2; lane++) {
			final int l = lane;
			onEdt(() -> spinners.get(0).setValue(l));
			click(button(form, "Click to Draw Eye"));
			waitFor("eye not drawn", 180, () -> label(form, "Serdes test complete.") != null);
			long w = proxy.ahbReadMmapRegister(0, 1 + lane, 0x1F0, 0, 0xBFC);
			// For W = 17: (34 - 2) / 64 * 125 = 62.5, so the label must read exactly "62.5ps ",
			// trailing space included.
			widths[lane] = String.format("%.1fps ", (2 * w - 2) / 64.0 * 125.0);
			waitFor("width " + widths[lane] + " not shown", 10, () -> label(form, widths[l]) != null);
			// Clearing the completion label makes the next lane's wait see a fresh "Serdes test
			// complete.".
			if (lane == 0)
				onEdt(() -> label(form, "Serdes test complete.").setText(""));
		}
		assertNotEquals(widths[0], widths[1]);
		// The point count is kept to compare with the eye opened from file.
		int points = form.dataList.size();

		File eye = new File(folder.getRoot(), "lane1.eye");
		click(button(PexDeviceEditor.mainFrame.getJMenuBar(), "Save As"));
		chooseFile(eye);
		waitFor("eye not saved", 10, () -> eye.length() > 0);
		closeForm(form);

		click(button(PexDeviceEditor.mainFrame.getJMenuBar(), "Open File"));
		chooseFile(eye);
		waitFor("eye not opened", 20, () -> PecFormManager.getMgr().getCurrentControl() instanceof PecScoutSerdesEyeForm
				&& PecFormManager.getMgr().getCurrentControl() != form);
		PecScoutSerdesEyeForm opened = (PecScoutSerdesEyeForm) PecFormManager.getMgr().getCurrentControl();
		// The saved eye is the last one drawn, lane 1, so its width is expected.
		waitFor("offline width not shown", 10, () -> label(opened, widths[1]) != null);
		assertEquals(points, opened.dataList.size());
		closeForm(opened);
	}

	private static JLabel label(Container root, String text) {
		return (JLabel) GuiTestSupport.first(root, c -> c instanceof JLabel && text.equals(((JLabel) c).getText()));
	}
}
