/*
 * Drives the running editor's GUI against the Capella2 switch found on its local device server.
 * Each test selects a function behind the licence check through GuiTestSupport, opens an operation
 * from the device explorer, then checks the form's tables, views or the chip's registers. openOnB
 * and openEeprom select the upstream port (function B) and wait until the form has read its rows,
 * so callers get a loaded table. The error monitor test changes a chip register and restores it in
 * a finally block.
 */
package pde.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pde.GuiTestSupport.button;
import static pde.GuiTestSupport.chooseFile;
import static pde.GuiTestSupport.click;
import static pde.GuiTestSupport.closeForm;
import static pde.GuiTestSupport.find;
import static pde.GuiTestSupport.openOperation;
import static pde.GuiTestSupport.operation;
import static pde.GuiTestSupport.valueAt;
import static pde.GuiTestSupport.waitFor;
import static pde.GuiTestSupport.writeAndReadBack;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mxgraph.swing.mxGraphComponent;

import pde.GuiTestSupport;
import pde.controls.GlobalErrorMonitorThread.GlobalErrorData;
import pde.controls.fabric.AppContext;
import pde.controls.fabric.PdeFabricBuilder;
import pde.controls.fabric.gui.PecChipViewForm;
import pde.controls.fabric.gui.PecChipViewPanel;
import pde.controls.fabric.gui.PecFabricViewForm;
import pde.controls.fabric.gui.jgraph.SwitchCell;
import pde.controls.fabric.model.PcieFabric;
import pde.controls.fabric.model.PcieSwitch;
import pde.controls.model.PecEepromEditorTableModel;
import pde.controls.model.PecRegSelectorTableModel;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeNtPortType;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.editor.PexDeviceEditor;
import pde.manager.PdeMgrFactory;

/**
 * Jobs on the Capella2 switch (0x1009) the editor finds on its local device server, tried behind
 * the licence check: function B's register views and EEPROM editor, function A's chip view, the
 * fabric view and the error monitor.
 */
public class Capella2Test {

	/**
	 * The device ID as the chip reports it: config dword 0 reads "100910B5", device ID in the high
	 * half and vendor ID in the low half.
	 */
	private static final int CAPELLA2 = 0x1009;

	/**
	 * JUnit gives each test a fresh directory, removed afterwards; the fabric test saves its file
	 * there.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Selects the upstream port, opens the operation and waits up to 20 s for a table with rows,
	 * so the returned table is already filled.
	 */
	private static JTable openOnB(String operation) throws Exception {
		GuiTestSupport.selectBehindCheck(CAPELLA2, PdeNtPortType.PORT_UPSTREAM);
		PecUserFormControl form = openOperation(PecFormManager.getMgr().getDeviceExplorer(), operation);
		// find yields null until the form has built its table, so the null test must come before
		// getRowCount.
		waitFor(operation + " not read", 20, () -> find(form, JTable.class) != null && find(form, JTable.class).getRowCount() > 0);
		return find(form, JTable.class);
	}

	@Test
	public void configRegistersReadAndWriteFunctionB() throws Exception {
		JTable table = openOnB("PCI/PCIe Config-Registers");
		assertEquals("100910B5", valueAt(table, 0x00));
		writeAndReadBack(table, 0x3C, "000012AB");
		closeForm(PecFormManager.getMgr().getCurrentControl());
	}

	@Test
	public void memoryMappedRegistersReadAndWriteFunctionB() throws Exception {
		JTable table = openOnB("MemoryMapped-Registers");
		assertEquals("060400AA", valueAt(table, 0x08));
		writeAndReadBack(table, 0x4C, "FEE00000");
		closeForm(PecFormManager.getMgr().getCurrentControl());
	}

	/**
	 * The EEPROM editor adds a register with the value read from the switch, writes it to the
	 * EEPROM with another value, and reads that back when opened again.
	 */
	@Test
	public void eepromEditorWritesARegisterEntryOfFunctionB() throws Exception {
		// The EEPROM editor form holds two tables: the register selector, which find returns
		// first, and the EEPROM entry table picked out by openEeprom.
		TableModel eeprom = openEeprom();
		TableModel selector = find(PecFormManager.getMgr().getCurrentControl(), JTable.class).getModel();
		int line = row(selector, PecRegSelectorTableModel.M_MAP_ADDRESS_COLUMN, "00000024");
		// Setting the Add column stands for pressing that row's Add button; the wait below
		// confirms that exactly one entry reached the EEPROM table.
		GuiTestSupport.onEdt(() -> selector.setValueAt(null, line, PecRegSelectorTableModel.ADD_BUTTON_COLUMN));
		waitFor("register not added", 10, () -> eeprom.getRowCount() == 1);
		GuiTestSupport.onEdt(() -> eeprom.setValueAt("0000ABC0", 0, PecEepromEditorTableModel.VALUE_COLUMN));
		click(button(PecFormManager.getMgr().getCurrentControl(), "Write to EEPROM"));
		// The handle lets the check read the EEPROM directly through the remote library, not
		// through the form being tested.
		int handle = GuiTestSupport.foundKey(CAPELLA2, PdeNtPortType.PORT_UPSTREAM).getPlxKey().deviceHandle;
		// header 0x5A, then the byte count of the one address/value entry
		waitFor("EEPROM not written", 10, () -> GuiTestSupport.remoteLib().eepromRead(handle, 0) == 0x0006005AL);
		closeForm(PecFormManager.getMgr().getCurrentControl());

		// A second editor reads the EEPROM afresh, so its single row proves the entry was stored,
		// not merely kept by the first form.
		TableModel again = openEeprom();
		waitFor("entry not read back", 10, () -> again.getRowCount() == 1);
		assertEquals("00000024 0000ABC0", again.getValueAt(0, PecEepromEditorTableModel.M_MAP_ADDRESS_COLUMN) + " "
				+ again.getValueAt(0, PecEepromEditorTableModel.VALUE_COLUMN));
		closeForm(PecFormManager.getMgr().getCurrentControl());
	}

	/**
	 * Picks the table by its model type, because the form's first JTable is the selector.
	 */
	private static TableModel openEeprom() throws Exception {
		openOnB("EEPROM-Editor");
		PecUserFormControl form = PecFormManager.getMgr().getCurrentControl();
		return ((JTable) GuiTestSupport.first(form, c -> c instanceof JTable && ((JTable) c).getModel() instanceof PecEepromEditorTableModel)).getModel();
	}

	/**
	 * Cells are compared through String.valueOf, so a null cell becomes "null" and never matches a
	 * hex address; a missing row fails the test.
	 */
	private static int row(TableModel model, int column, String text) {
		for (int r = 0; r < model.getRowCount(); r++)
			if (text.equals(String.valueOf(model.getValueAt(r, column))))
				return r;
		throw new AssertionError("no row " + text);
	}

	/** The GEP function shows both views; its chip view draws the switch read from the chip's registers. */
	@Test
	public void chipViewOfFunctionADrawsTheSwitch() throws Exception {
		// The GEP port is function A; selecting it must make both Fabric view and Chip view
		// visible.
		PdeDeviceKey keyA = GuiTestSupport.selectBehindCheck(CAPELLA2, PdeNtPortType.PORT_GEP);
		PecDeviceExplorer explorer = PecFormManager.getMgr().getDeviceExplorer();
		assertTrue(operation(explorer, "Fabric view").isVisible());
		PecUserFormControl form = openOperation(explorer, "Chip view");
		assertTrue(form instanceof PecChipViewForm);

		// The chip view builds the fabric; switch 1 of domain 0 must wrap the very key just
		// selected, hence the identity check.
		PcieSwitch sw = PdeFabricBuilder.getInstance().getFabric().getDomain(0).getSwitch(1);
		assertTrue(keyA == sw.getDeviceProxy().getKey());
		String ports = "";
		for (int p : new int[] { 0, 1, 4, 8, 20 })
			ports += sw.getSwitchPort(p) + "|";
		// Port 4 is the fabric port and names its peer, port 4 of switch 2 in domain 0; port 20
		// reports no lanes.
		assertEquals("Port 00 x4 - HOST : |Port 01 x4 - DOWN : |Port 04 x4 - FABRIC : D00_S02_P04|Port 08 x4 - MGMT : |"
				+ "Port 20 x0 - DOWN : |", ports);
		PecChipViewPanel panel = find(form, PecChipViewPanel.class);
		// Paints into an off-screen 800x600 image on the EDT, so the drawing code runs without a
		// visible window and passes if it throws nothing.
		GuiTestSupport.onEdt(() -> panel.paint(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).getGraphics()));
		closeForm(PecFormManager.getMgr().getCurrentControl());

		// On the upstream function the chip view is hidden again.
		GuiTestSupport.selectBehindCheck(CAPELLA2, PdeNtPortType.PORT_UPSTREAM);
		assertFalse(operation(explorer, "Chip view").isVisible());
	}

	/**
	 * The fabric view draws the simulated switch and the switch its fabric port leads to; its
	 * buttons zoom the view, and the fabric saved to a file loads again.
	 */
	@Test
	public void fabricViewDrawsBothSwitchesAndTheirLink() throws Exception {
		GuiTestSupport.selectBehindCheck(CAPELLA2, PdeNtPortType.PORT_GEP);
		PecUserFormControl form = openOperation(PecFormManager.getMgr().getDeviceExplorer(), "Fabric view");
		assertTrue(form instanceof PecFabricViewForm);
		mxGraphComponent graph = find(form, mxGraphComponent.class);
		ArrayList<Integer> switches = new ArrayList<Integer>();
		// Collects switch IDs from the top-level vertices; the fabric link is the single edge
		// between switches 1 and 2.
		for (Object cell : graph.getGraph().getChildVertices(graph.getGraph().getDefaultParent()))
			if (cell instanceof SwitchCell)
				switches.add(((SwitchCell) cell).getPcieSwitch().getSwitchId());
		assertEquals("[1, 2]", switches.toString());
		assertEquals(1, graph.getGraph().getChildEdges(graph.getGraph().getDefaultParent()).length);

		// the zoom buttons scale the view, and zooming out stays above zero
		click(button(form, "+"));
		// One "+" click must lift the scale above 1.
		waitFor("not zoomed in", 10, () -> graph.getGraph().getView().getScale() > 1);
		// Twenty "-" clicks must bring the scale below 0.1 while it stays above zero.
		for (int i = 0; i < 20; i++)
			click(button(form, "-"));
		waitFor("not zoomed out", 10, () -> graph.getGraph().getView().getScale() < 0.1);
		assertTrue(graph.getGraph().getView().getScale() > 0);

		// the fabric saved to a file loads again
		File saved = new File(folder.getRoot(), "switches.fabric");
		click(button(form, " SAVE "));
		chooseFile(saved);
		waitFor("fabric not saved", 10, () -> saved.length() > 0);
		// Keeps the shown fabric's reference; loading replaces AppContext.fabric, so the wait
		// compares identity, then name and domain count.
		PcieFabric shown = AppContext.fabric;
		click(button(form, " LOAD "));
		chooseFile(saved);
		waitFor("fabric not loaded", 10, () -> AppContext.fabric != shown);
		assertEquals(shown.getName() + " " + shown.getDomains().size(), AppContext.fabric.getName() + " " + AppContext.fabric.getDomains().size());
		closeForm(PecFormManager.getMgr().getCurrentControl());
	}

	/** Tools > Run Error Monitor reads the Capella2 error list: a TLP error count set on the chip shows. */
	@Test
	public void errorMonitorReportsATlpErrorOfTheSwitch() throws Exception {
		PdeDeviceKey key = GuiTestSupport.foundKey(CAPELLA2, PdeNtPortType.PORT_UPSTREAM);
		PdeDeviceProxy proxy = PdeMgrFactory.getInstance().getDeviceManager().getDevice(key, PdeDeviceAccessMode.REMOTE);
		// A count of 5 at memory-mapped offset 0xFAC is what the monitor must report as TLP
		// errors.
		proxy.writeMmapRegister(0xFAC, 5);
		try {
			click(button(PexDeviceEditor.mainFrame.getJMenuBar(), "Run Error Monitor"));
			waitFor("error monitor not shown", 20, () -> find(PexDeviceEditor.mainFrame, PecGlobalErrorsForm.class) != null);
			PecGlobalErrorsForm form = find(PexDeviceEditor.mainFrame, PecGlobalErrorsForm.class);
			// The monitor thread fills its map asynchronously, keyed by device key; each inner map
			// is keyed by register offset.
			waitFor("switch not listed", 20, () -> GlobalErrorMonitorThread.getInstance().getLatestPlxErrors().containsKey(key));
			TreeMap<Long, GlobalErrorData> errors = GlobalErrorMonitorThread.getInstance().getLatestPlxErrors().get(key);
			// The key is written as the long 0xFACL, because the TreeMap's keys are Long and an
			// Integer key would not compare with them.
			assertEquals("TLP errors", errors.get(0xFACL).getErrorString());
			assertEquals(5, errors.get(0xFACL).getErrorData());
			closeForm(form);
		} finally {
			// Clears the count even on failure, so later tests find the chip without this error.
			proxy.writeMmapRegister(0xFAC, 0);
		}
	}
}
