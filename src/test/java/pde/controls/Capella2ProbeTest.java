package pde.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pde.GuiTestSupport.button;
import static pde.GuiTestSupport.chooseFile;
import static pde.GuiTestSupport.click;
import static pde.GuiTestSupport.closeForm;
import static pde.GuiTestSupport.find;
import static pde.GuiTestSupport.first;
import static pde.GuiTestSupport.onEdt;
import static pde.GuiTestSupport.openOperation;
import static pde.GuiTestSupport.operation;
import static pde.GuiTestSupport.waitFor;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pde.GuiTestSupport;
import pde.controls.model.PecProbeRamOutputTableModel;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeNtPortType;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.editor.PexDeviceEditor;
import pde.manager.PdeConfigSettingMgr;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeCommons;

/**
 * Probe-mode jobs on function B of the Capella2 switch (0x1009), behind the licence check:
 * Configure Probe Mode, which the explorer offers in internal mode only, its .prb files, the
 * probe RAM trace ("Sample#" file) and the lane error monitor.
 */
public class Capella2ProbeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set only by openProbeMode, so every test that reads or writes it must call openProbeMode
	 * first.
	 */
	private PdeDeviceProxy standIn;

	@Before
	public void editor() throws Exception {
		GuiTestSupport.startEditor();
	}

	@After
	public void configAsRead() {
		// PdeCommons flags are static and outlive this test instance; without this reset, later
		// tests would still see internal mode on. The flag is true only when the setting reads
		// "on" in any case.
		PdeCommons.INTERNAL_MODE_ENABLED = "on".equalsIgnoreCase(PdeConfigSettingMgr.getSettingMgr().getCfgSetting("pde_internal_mode"));
		PdeCommons.BER_ENABLED = false;
	}

	/**
	 * Sets the probe selects of station 0 on the stand-in (output A: station, PHY A, port 1,
	 * signal 0 = LTSSM; output B: VCORE B; trigger count 0x1F), turns internal mode on as the
	 * editor does for pde_internal_mode=on and opens Configure Probe Mode from the explorer.
	 */
	private PecProbeModeSettings openProbeMode() throws Exception {
		PdeCommons.INTERNAL_MODE_ENABLED = true;
		PdeDeviceKey b = GuiTestSupport.foundKey(0x1009, PdeNtPortType.PORT_UPSTREAM);
		standIn = PdeMgrFactory.getInstance().getDeviceManager().getDevice(b, PdeDeviceAccessMode.REMOTE);
		// The selects are written before the form opens because assertSettings checks the values
		// the form reads when it opens. This register gets 0x02010000.
		standIn.writeMmapRegister(0x478, (1 << 16) | (2 << 24));
		standIn.writeMmapRegister(0x474, 0);
		standIn.writeMmapRegister(0x4E0, 0);
		standIn.writeMmapRegister(0x4E8, 1);
		standIn.writeMmapRegister(0x5A4, 0x1F);
		// Internal mode is on now, so the explorer must show the operation that the first test
		// finds hidden.
		assertTrue(offered());
		PecProbeModeSettings form = (PecProbeModeSettings) openOperation(PecFormManager.getMgr().getDeviceExplorer(), "Configure Probe Mode");
		assertSettings(form);
		return form;
	}

	/** The form shows the selects set on the stand-in */
	private static void assertSettings(PecProbeModeSettings form) {
		// The four values are joined so that one failure message shows them all.
		assertEquals("Station A PHY A 1 VCORE B", selected(form, "outSelAComboBox") + " " + selected(form, "modSelAComboBox")
				+ " " + ((JSpinner) named(form, "portSelASpinner")).getValue() + " " + selected(form, "outSelBComboBox"));
		// The trigger count 0x1F written above shows as lowercase hex.
		assertEquals("1f", ((JTextField) named(form, "triggerCountTextField")).getText());
	}

	private static Component named(PecProbeModeSettings form, String name) {
		// Matches the component name set in the form, not any visible text.
		return first(form, c -> name.equals(c.getName()));
	}

	private static String selected(PecProbeModeSettings form, String combo) {
		// String.valueOf turns a null selection into "null" instead of throwing.
		return String.valueOf(((JComboBox<?>) named(form, combo)).getSelectedItem());
	}

	/** Whether the explorer shows Configure Probe Mode for function B. */
	private static boolean offered() throws Exception {
		GuiTestSupport.selectBehindCheck(0x1009, PdeNtPortType.PORT_UPSTREAM);
		// The operation stays in the explorer and is only shown or hidden, so visibility is what
		// tells whether it is offered.
		return operation(PecFormManager.getMgr().getDeviceExplorer(), "Configure Probe Mode").isVisible();
	}

	@Test
	public void configureProbeModeInInternalModeShowsAndAppliesTheSettings() throws Exception {
		// The config this test runs with must have internal mode off, so the operation starts
		// hidden; the visible config-register operation shows the device really is selected.
		assertEquals("off", PdeConfigSettingMgr.getSettingMgr().getCfgSetting("pde_internal_mode"));
		assertFalse(offered());
		assertTrue(operation(PecFormManager.getMgr().getDeviceExplorer(), "PCI/PCIe Config-Registers").isVisible());

		PecProbeModeSettings form = openProbeMode();
		JSpinner signal = (JSpinner) named(form, "signalSelASpinner");
		JSpinner port = (JSpinner) named(form, "portSelASpinner");
		onEdt(() -> {
			signal.setValue(3);
			port.setValue(2);
		});
		click(button(form, "Apply Tab Settings"));
		// openProbeMode set these registers to 0 and 1, so 3 and 2 can only come from the apply.
		waitFor("not written", 10, () -> standIn.readMmapRegisterDirect(0x4E0) == 3 && standIn.readMmapRegisterDirect(0x4E8) == 2);
		// The signal is reset in the form alone, so a read-back of 3 after Refresh must come from
		// the device.
		onEdt(() -> signal.setValue(0));
		click(button(form, "Refresh"));
		waitFor("not read back", 10, () -> Integer.valueOf(3).equals(signal.getValue()));
		closeForm(form);
	}

	@Test
	public void probeSettingsSavedAsPrbOpenAgainOffline() throws Exception {
		PecProbeModeSettings form = openProbeMode();
		File prb = new File(folder.getRoot(), "probe.prb");
		click(button(menuBar(), "Save As"));
		chooseFile(prb);
		// The wait is needed because the file may not be written by the time chooseFile returns; a
		// non-zero length shows the save has written it.
		waitFor("prb not saved", 10, () -> prb.length() > 0);
		closeForm(form);

		click(button(menuBar(), "Open File"));
		chooseFile(prb);
		waitFor("prb not opened", 30, () -> find(PexDeviceEditor.mainFrame, PecProbeModeSettings.class) != null);
		PecProbeModeSettings opened = find(PexDeviceEditor.mainFrame, PecProbeModeSettings.class);
		// A file opened from disk has no live device behind it, and assertSettings then proves the
		// .prb carried every select.
		assertEquals(PdeDeviceAccessMode.OFFLINE, opened.getDeviceAccessMode());
		assertSettings(opened);
		closeForm(opened);
	}

	@Test
	public void probeRamTraceSavedFromTheOutputTabOpensInRamOutput() throws Exception {
		PecProbeModeSettings form = openProbeMode();
		// The trace path is the form's label that ends in ".txt". The file is deleted first so the
		// read below sees only this run's output, and the finally block deletes it again.
		File trace = new File(((JLabel) first(form, c -> c instanceof JLabel && String.valueOf(((JLabel) c).getText()).endsWith(".txt"))).getText());
		try {
			trace.delete();
			click(button(form, "Read RAM"));
			// Reading the probe RAM can be slow, so the wait allows up to 120 seconds.
			waitFor("RAM not read", 120, () -> first(form, c -> c instanceof JLabel && "Run Complete!".equals(((JLabel) c).getText())) != null);
			closeForm(form);
			String text = new String(Files.readAllBytes(trace.toPath()));
			assertTrue(text.startsWith("***Probe Mode Trace***") && text.contains("Sample#"));

			click(button(menuBar(), "Open File"));
			chooseFile(trace);
			waitFor("trace not opened", 30, () -> find(PexDeviceEditor.mainFrame, PecProbeRamOutput.class) != null);
			PecProbeRamOutput output = find(PexDeviceEditor.mainFrame, PecProbeRamOutput.class);
			TableModel rows = find(output, JTable.class).getModel();
			// One row for each RAM sample; the rows checked below are sample indices.
			assertEquals(1024, rows.getRowCount());
			// port 1 trains later than port 0: detect at sample 2, L0 from sample 22
			assertEquals("DET_Quiet RX_Idle P1", rows.getValueAt(2, PecProbeRamOutputTableModel.PrbALTSSMState) + " "
					+ rows.getValueAt(2, PecProbeRamOutputTableModel.PrbARxState) + " " + rows.getValueAt(2, PecProbeRamOutputTableModel.PrbASerdesPwrState));
			assertEquals("L0_Active", rows.getValueAt(22, PecProbeRamOutputTableModel.PrbALTSSMState));
			closeForm(output);
		} finally {
			trace.delete();
		}
	}

	@Test
	public void laneErrorMonitorCountsTheLaneErrorsOfTheStandIn() throws Exception {
		PdeCommons.BER_ENABLED = true; // as the editor reads Lane_Error=on
		PecProbeModeSettings form = openProbeMode();
		// Only bit 3 is set, so only lane 3 should count errors.
		standIn.writeMmapRegister(0x258, 1 << 3); // lane 3 of station 0 in error
		try {
			JTabbedPane tabs = find(form, JTabbedPane.class);
			Component monitor = tabs.getComponentAt(tabs.indexOfTab("Lane Error Monitor"));
			onEdt(() -> tabs.setSelectedComponent(monitor));
			click(button((PecProbeBitErrorMonitorPanel) monitor, "   Run   "));
			TableModel counts = find((PecProbeBitErrorMonitorPanel) monitor, JTable.class).getModel();
			waitFor("no lane error counted", 60, () -> ((Long) counts.getValueAt(3, 1)) > 0);
			click(button((PecProbeBitErrorMonitorPanel) monitor, "   Stop  "));
			// After Stop, the other checked cells must still be zero, which shows only lane 3's
			// error was counted.
			assertEquals("0 0", counts.getValueAt(2, 1) + " " + counts.getValueAt(3, 2));
		} finally {
			standIn.writeMmapRegister(0x258, 0);
			closeForm(form);
		}
	}

	private static JMenuBar menuBar() {
		return PexDeviceEditor.mainFrame.getJMenuBar();
	}
}
