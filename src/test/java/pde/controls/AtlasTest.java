package pde.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static pde.GuiTestSupport.all;
import static pde.GuiTestSupport.button;
import static pde.GuiTestSupport.click;
import static pde.GuiTestSupport.closeForm;
import static pde.GuiTestSupport.find;
import static pde.GuiTestSupport.first;
import static pde.GuiTestSupport.onEdt;
import static pde.GuiTestSupport.waitFor;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXErrorPane;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pde.GuiTestSupport;
import pde.controls.atlas.PecAtlasAxiInterface;
import pde.controls.atlas.PecAtlasHwEyeScope;
import pde.controls.atlas.PecAtlasLaneMarginForm;
import pde.controls.model.PecVarAddrMmapEditorTableModel;
import pde.controls.systree.PecDevNodeLabel;
import pde.controls.systree.PecGen4LaneMarginForm;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDevice.PdeNtPortType;
import pde.device.lib.PdeDeviceKey;
import pde.editor.PexDeviceEditor;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;

/**
 * Jobs on the functions of the Atlas chip (0xC010) the editor finds on its local device server.
 * The family is licensed: its jobs begin behind the licence check, with a found key and what
 * the device explorer calls for it. Lane Margin and the error monitor have no licence check and
 * are run from the Tools menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AtlasTest {

	/** The found Atlas function of the port type (by chip id, never by handle). */
	private static PdeDeviceKey atlasKey(PdeNtPortType type) throws Exception {
		GuiTestSupport.findLocalDevices();
		for (PdeDeviceKey k : PdeMgrFactory.getInstance().getDeviceManager().getRemoteDeviceKeys())
			if (k.getChipDeviceId() == 0xC010 && k.getNTPortType() == type)
				return k;
		throw new AssertionError("no Atlas function " + type);
	}

	/** What the explorer's operation button calls once the device passed the check. */
	private static void select(PdeDeviceKey key, DeviceOperations op) {
		SwingUtilities.invokeLater(() -> {
			try {
				PecFormManager.getMgr().deviceOperationSelected(key, op, op.getOperationDescription(),
						PdeDevice.PdeDeviceAccessMode.REMOTE, null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Selects the operation and returns the form it opens. */
	private static PecUserFormControl open(PdeDeviceKey key, DeviceOperations op) throws Exception {
		PecUserFormControl before = PecFormManager.getMgr().getCurrentControl();
		select(key, op);
		waitFor(op + " not opened", 30, () -> PecFormManager.getMgr().getCurrentControl() != before);
		return PecFormManager.getMgr().getCurrentControl();
	}

	/** The register view's row of the address. */
	private static int row(TableModel model, long address) {
		for (int r = 0; r < model.getRowCount(); r++)
			if (String.format("%08X", address).equals(String.valueOf(model.getValueAt(r, PecVarAddrMmapEditorTableModel.ABSOLUTE_ADDRESS_COLUMN))))
				return r;
		throw new AssertionError("no row at " + Long.toHexString(address));
	}

	@Test
	public void a_configAndMemoryMappedRegistersOfTheUpstreamPort() throws Exception {
		PdeDeviceKey a = atlasKey(PdeNtPortType.PORT_UPSTREAM);
		for (DeviceOperations op : new DeviceOperations[] { DeviceOperations.RegistersPciConfiguration,
				DeviceOperations.RegistersMemoryMapped }) {
			PecUserFormControl form = open(a, op);
			assertEquals(PecVarAddrMmapEditorForm.class, form.getClass());
			TableModel m = find(form, JTable.class).getModel();
			waitFor(op + " not read", 20, () -> m.getRowCount() > 0x68 / 4);
			assertEquals("00520010", String.valueOf(m.getValueAt(row(m, 0x68), PecVarAddrMmapEditorTableModel.VALUE_COLUMN)));
			// typed into the value cell, the row's Wr, then 0 and Rd: the row shows what the device holds
			int line = row(m, 0x3C);
			String value = op == DeviceOperations.RegistersPciConfiguration ? "000001A5" : "000001A6";
			onEdt(() -> {
				m.setValueAt(value, line, PecVarAddrMmapEditorTableModel.VALUE_COLUMN);
				m.setValueAt("Wr", line, PecVarAddrMmapEditorTableModel.WRITE_BUTTON_COLUMN);
			});
			onEdt(() -> {
				m.setValueAt("0", line, PecVarAddrMmapEditorTableModel.VALUE_COLUMN);
				m.setValueAt("Rd", line, PecVarAddrMmapEditorTableModel.READ_BUTTON_COLUMN);
			});
			waitFor(op + " value not read back", 10, () -> value.equals(String.valueOf(m.getValueAt(line, PecVarAddrMmapEditorTableModel.VALUE_COLUMN))));
			assertEquals(Long.parseLong(value, 16), GuiTestSupport.remoteLib().configRead(a.getDeviceHandle(), 0x3C));
			closeForm(form);
		}
	}

	@Test
	public void b_axiInterfaceOfTheMptEndpointWritesAndReadsBack() throws Exception {
		PecUserFormControl form = open(atlasKey(PdeNtPortType.PORT_MPT), DeviceOperations.AxiMemoryMappedInterface);
		assertEquals(PecAtlasAxiInterface.class, form.getClass());
		List<PecNumericTextField> fields = all(form, PecNumericTextField.class); // offset, block size, data
		AbstractButton run = (AbstractButton) first(form, c -> c instanceof JButton && "Read".equals(((JButton) c).getText()));
		JTextArea output = find(form, JTextArea.class);

		click(button(form, "Write")); // the radio button
		waitFor("write not chosen", 10, () -> "Write".equals(run.getText()));
		onEdt(() -> {
			fields.get(0).setText("20001000");
			fields.get(2).setText("CAFE0123");
		});
		click(run);
		waitFor("not written", 10, () -> output.getText().contains("WR:  20001000 = CAFE0123"));
		click(button(form, "Read"));
		waitFor("read not chosen", 10, () -> "Read".equals(run.getText()));
		click(run);
		waitFor("not read back", 10, () -> output.getText().contains("RD:  20001000 = CAFE0123"));
		closeForm(form);
	}

	@Test
	public void c_serdesEyeWidthOfALaneFromTheHardwareEye() throws Exception {
		PecUserFormControl form = open(atlasKey(PdeNtPortType.PORT_MPT), DeviceOperations.SerdesEyeWidth);
		assertEquals(PecAtlasHwEyeScope.class, form.getClass());
		@SuppressWarnings("unchecked")
		JComboBox<Object> lanes = all(form, JComboBox.class).get(1); // station, lane
		assertEquals(16, lanes.getItemCount());
		onEdt(() -> lanes.setSelectedIndex(2));
		click(button(form, "Run HW Eye Test"));
		TableModel m = find(form, JTable.class).getModel();
		waitFor("eye not measured", 30, () -> m.getRowCount() == 1);
		// the stand-in's eye of lane 2: left edge 42 and right edge 22 of 64 steps, upper 18 and lower 82 (3.52 mV each)
		assertEquals("0 2 PASS", m.getValueAt(0, 0) + " " + m.getValueAt(0, 1) + " " + m.getValueAt(0, 6));
		assertEquals(68.75, Double.parseDouble((String) m.getValueAt(0, 2)), 1e-9);
		assertEquals(68.75, Double.parseDouble((String) m.getValueAt(0, 3)), 1e-9);
		assertEquals(63.36, Double.parseDouble((String) m.getValueAt(0, 4)), 1e-9);
		assertEquals(63.36, Double.parseDouble((String) m.getValueAt(0, 5)), 1e-9);
		closeForm(form);
	}

	@Test
	public void d_arcticEyescopeRunsOnlyOnWindows() throws Exception {
		select(atlasKey(PdeNtPortType.PORT_MPT), DeviceOperations.ArcticEyescope);
		assertEquals("ARCTIC is currently supported only on Windows.", GuiTestSupport.closeMessage().getBasicErrorMessage());
	}

	@Test
	public void e_laneMarginOfTheGen4LinkFollowsItsMarginEdge() throws Exception {
		GuiTestSupport.findLocalDevices();
		PecUserFormControl before = PecFormManager.getMgr().getCurrentControl();
		click(button(PexDeviceEditor.mainFrame.getJMenuBar(), "Lane Margin"));
		waitFor("lane margin not opened", 20, () -> PecFormManager.getMgr().getCurrentControl() != before);
		PecUserFormControl form = PecFormManager.getMgr().getCurrentControl();
		assertEquals(PecGen4LaneMarginForm.class, form.getClass());
		// the tree marks the two ends of the link (B' and C) for margining
		waitFor("link not marked", 30, () -> first(form, c -> c instanceof PecDevNodeLabel
				&& ((PecDevNodeLabel) c).getText().contains("Lane Margin")) != null);
		Component end = first(form, c -> c instanceof PecDevNodeLabel && ((PecDevNodeLabel) c).getText().contains("Lane Margin"));
		onEdt(() -> end.dispatchEvent(new MouseEvent(end, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1,
				true, MouseEvent.BUTTON3)));
		waitFor("context menu not shown", 10, () -> button(PexDeviceEditor.mainFrame, "Lane Margining") != null);
		click(button(PexDeviceEditor.mainFrame, "Lane Margining"));
		onEdt(() -> MenuSelectionManager.defaultManager().clearSelectedPath()); // the menu closes as on a real click

		waitFor("margin view not shown", 10, () -> find(form, PecAtlasLaneMarginForm.class) != null
				&& button(find(form, PecAtlasLaneMarginForm.class), "Start").isEnabled());
		PecAtlasLaneMarginForm view = find(form, PecAtlasLaneMarginForm.class);
		@SuppressWarnings("unchecked")
		JComboBox<Object> lanes = all(view, JComboBox.class).get(0); // lane, receiver
		assertEquals(4, lanes.getItemCount()); // the x4 link
		onEdt(() -> {
			lanes.setSelectedIndex(2);
			all(view, PecNumericTextField.class).get(3).setLongValue(0); // dwell time
		});
		click(button(view, "Start"));
		waitFor("lane not margined", 60, () -> GuiTestSupport.dialogWith(JXErrorPane.class) != null);
		assertEquals("Margining completed... RxA, lane 2", GuiTestSupport.closeMessage().getBasicErrorMessage());
		TableModel m = find(view, JTable.class).getModel();
		waitFor("margining not over", 10, () -> m.getRowCount() == 1 && button(view, "Start").isEnabled());
		// RxA (the downstream port B') on lane 2: no errors up to timing step 4 right and 3 left
		// (1.25 ps each) and voltage step 14 up and 13 down (10 mV each), errors from the next on
		assertEquals("RxA 2", m.getValueAt(0, 0) + " " + m.getValueAt(0, 1));
		assertEquals(3.75, (Double) m.getValueAt(0, 6), 1e-9);
		assertEquals(5.0, (Double) m.getValueAt(0, 7), 1e-9);
		assertEquals(8.75, (Double) m.getValueAt(0, 8), 1e-9);
		assertEquals(140.0, (Double) m.getValueAt(0, 9), 1e-9);
		assertEquals(130.0, (Double) m.getValueAt(0, 10), 1e-9);
		assertEquals(270.0, (Double) m.getValueAt(0, 11), 1e-9);

		// Cancel during a run of all lanes: Start comes back only once the run has stopped
		onEdt(() -> find(view, JCheckBox.class).setSelected(true));
		click(button(view, "Start"));
		waitFor("run not started", 10, () -> button(view, "Cancel").isEnabled());
		Thread.sleep(500);
		click(button(view, "Cancel"));
		waitFor("run not interrupted", 20, () -> GuiTestSupport.dialogWith(JXErrorPane.class) != null);
		assertFalse(button(view, "Start").isEnabled());
		assertEquals("Margining operation interrupted by user...", GuiTestSupport.closeMessage().getBasicErrorMessage());
		waitFor("Start not enabled", 20, () -> button(view, "Start").isEnabled());
		closeForm(form);
	}

	@Test
	public void f_errorMonitorReportsAnErrorFromTheAtlasList() throws Exception {
		PdeDeviceKey a = atlasKey(PdeNtPortType.PORT_UPSTREAM);
		// a non-fatal error in the upstream port's Device Status (0x70, bit 17)
		GuiTestSupport.remoteLib().configWrite(a.getDeviceHandle(), 0x70, 0x00022000);
		PecUserFormControl before = PecFormManager.getMgr().getCurrentControl();
		click(button(PexDeviceEditor.mainFrame.getJMenuBar(), "Run Error Monitor"));
		waitFor("error monitor not opened", 30, () -> PecFormManager.getMgr().getCurrentControl() != before);
		PecUserFormControl form = PecFormManager.getMgr().getCurrentControl();
		assertEquals(PecGlobalErrorsForm.class, form.getClass());
		waitFor("no errors of the upstream port", 30, () -> GlobalErrorMonitorThread.getInstance().getLatestPlxErrors().containsKey(a));
		GlobalErrorMonitorThread.GlobalErrorData error = GlobalErrorMonitorThread.getInstance().getLatestPlxErrors().get(a).get(0x70L);
		assertEquals("Device Status", error.getErrorString()); // the list's description of 0x70
		assertEquals(0x00022000, error.getErrorData());
		GuiTestSupport.remoteLib().configWrite(a.getDeviceHandle(), 0x70, 0x00002000);
		closeForm(form);
	}
}
