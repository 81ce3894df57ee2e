package pde.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pde.GuiTestSupport.answerDialog;
import static pde.GuiTestSupport.button;
import static pde.GuiTestSupport.chooseFile;
import static pde.GuiTestSupport.click;
import static pde.GuiTestSupport.closeSelectedDocument;
import static pde.GuiTestSupport.closeSelectedForm;
import static pde.GuiTestSupport.find;
import static pde.GuiTestSupport.onEdt;
import static pde.GuiTestSupport.openOperation;
import static pde.GuiTestSupport.rowAt;
import static pde.GuiTestSupport.showingDialog;
import static pde.GuiTestSupport.showingWindow;
import static pde.GuiTestSupport.valueAt;
import static pde.GuiTestSupport.waitFor;
import static pde.GuiTestSupport.writeAndReadBack;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pde.GuiTestSupport;
import pde.controls.model.PecDeviceEditorTableModel;
import pde.controls.model.PecLaneStatusTableModel;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdeEepromCrcCalculator;
import pde.device.lib.PdeLaneStatusObj;
import pde.device.lib.PecQueryLaneStatusFactory;
import pde.editor.PexDeviceEditor;
import pde.manager.PdeMgrFactory;
import pde.manager.ServerMonitor;
import pde.remote.lib.PdeRemLib;

/**
 * Jobs on the PEX 8114 (Pbridge family) the editor finds on its local device server: the
 * config, memory-mapped and EEPROM editors, the EEPROM CRC, Program Eeprom, the lane status and
 * the offline EEPROM image.
 */
public class Bridge8114Test {

	/** EEPROM dword index of the CRC of an 8114 image; a zero dword follows it */
	private static final int CRC_INDEX = 128;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void configRegistersReadAndWriteThe8114() throws Exception {
		JTable table = open8114("PCI/PCIe Config-Registers");
		assertEquals("811410B5", valueAt(table, 0x00));
		assertEquals("00710010", valueAt(table, 0x68));
		writeAndReadBack(table, 0x3C, "000012AB");
		closeSelectedForm();
	}

	@Test
	public void memoryMappedRegistersReadAndWriteThe8114() throws Exception {
		JTable table = open8114("MemoryMapped-Registers");
		assertEquals("060400AA", valueAt(table, 0x08));
		writeAndReadBack(table, 0x4C, "FEE00000");
		closeSelectedForm();
	}

	/** The Wr beside the value field writes nothing when the value is not hex, such as "0x12". */
	@Test
	public void configWriteOfANonHexValueKeepsTheRegister() throws Exception {
		JTable table = open8114("PCI/PCIe Config-Registers");
		writeAndReadBack(table, 0x3C, "000012AB");
		Container panel = label(PecFormManager.getMgr().getCurrentControl(), "Config Address").getParent();
		List<JTextField> fields = GuiTestSupport.all(panel, JTextField.class);
		onEdt(() -> {
			fields.get(0).setText("3C");
			fields.get(1).setText("0x12");
			button(panel, "Wr").doClick();
		});
		assertEquals(0x12ABL, device8114().readCfgRegisterDirect(0x3C) & 0xFFFFFFFFL);
		closeSelectedForm();
	}

	/** Save As onto an existing file asks first; closing that question keeps the file. */
	@Test
	public void saveAsOverAFileKeepsItWhenTheQuestionIsClosed() throws Exception {
		open8114("PCI/PCIe Config-Registers");
		File existing = folder.newFile("regs.txt");
		Files.writeString(existing.toPath(), "kept");
		click(button(PexDeviceEditor.mainFrame.getJMenuBar(), "Save As"));
		chooseFile(existing);
		closeQuestion("Save As"); // the save, had it gone on, is done by now
		assertEquals("kept", Files.readString(existing.toPath()));
		closeSelectedForm();
	}

	/** A written EEPROM dword marks the CRC bad; UPDATE CRC stores the CRC of the image. */
	@Test
	public void eepromEditorWritesTheEepromAndUpdatesItsCrc() throws Exception {
		JTable table = open8114("EEPROM-Editor");
		PecDeviceEditorForm form = (PecDeviceEditorForm) PecFormManager.getMgr().getCurrentControl();
		assertEquals("811410B5", valueAt(table, 0x00));
		writeAndReadBack(table, 0x54, "0000C0DE");
		assertEquals("BAD", find(form, PecGradientLabel.class).getText());

		click(button(form, "UPDATE CRC"));
		waitFor("CRC not updated", 10, () -> "GOOD".equals(find(form, PecGradientLabel.class).getText()));
		PdeEepromCrcCalculator crc = new PdeEepromCrcCalculator();
		for (int i = 0; i < CRC_INDEX; i++)
			crc.AddToCalculation(Long.parseLong((String) table.getModel().getValueAt(i, PecDeviceEditorTableModel.VALUE_COLUMN), 16));
		assertEquals(Long.toHexString(crc.getCrcValue() & 0xFFFFFFFFL).toUpperCase(), crcField(form).getText());
		closeSelectedForm();
	}

	/**
	 * An EEPROM whose stored CRC does not match its image: the editor shows it BAD with the stored
	 * value, and closing the editor offers to update it.
	 */
	@Test
	public void eepromWithAWrongCrcIsReportedBad() throws Exception {
		PdeDeviceProxy proxy = device8114();
		long wrongCrc = ~proxy.eepromCrcUpdate(false) & 0xFFFFFFFFL;
		proxy.writeEepromRaw(CRC_INDEX, wrongCrc);

		open8114("EEPROM-Editor");
		PecDeviceEditorForm form = (PecDeviceEditorForm) PecFormManager.getMgr().getCurrentControl();
		assertEquals("BAD", find(form, PecGradientLabel.class).getText());
		assertEquals(Long.toHexString(wrongCrc).toUpperCase(), crcField(form).getText());

		closeSelectedDocument();
		answerDialog("Incorrect CRC", "Yes");
		waitFor("editor not closed", 10, () -> PecFormManager.getMgr().getCurrentControl() != form);
		assertEquals(proxy.eepromCrcUpdate(false), proxy.getEepromCrc());
	}

	/** Tools > Program Eeprom writes a .bin image to the 8114, then the image's CRC. */
	@Test
	public void programEepromWritesTheImageWithItsCrc() throws Exception {
		PdeDeviceKey key = GuiTestSupport.selectFoundDevice(0x8114);
		PdeDeviceProxy proxy = device8114();
		long[] image = configImage(proxy);
		image[0x54 / 4] = System.nanoTime() & 0xFFFF; // MSI Message Data
		PecProgramEeprom form = programEeprom(key, writeImage("program8114.bin", image));
		answerDialog("Write Confirmation", "Yes");
		waitFor("EEPROM not programmed", 30, () -> label(form, "Writing to EEPROM - DONE") != null);

		assertEquals(image[0x54 / 4], proxy.readEeprom(0x54 / 4).getValue());
		assertEquals(crc(image), proxy.getEepromCrc());
		assertEquals(crc(image), proxy.eepromCrcUpdate(false));
		waitFor("form not reset", 10, () -> !button(form, "PROGRAM EEPROM").isEnabled());
		closeSelectedForm();
	}

	/** Closing Program Eeprom's write confirmation leaves the EEPROM as it was. */
	@Test
	public void programEepromWritesNothingWhenTheConfirmationIsClosed() throws Exception {
		PdeDeviceKey key = GuiTestSupport.selectFoundDevice(0x8114);
		PdeDeviceProxy proxy = device8114();
		long[] image = configImage(proxy);
		long kept = proxy.readEeprom(0x54 / 4).getValue();
		image[0x54 / 4] = ~kept & 0xFFFFL;
		PecProgramEeprom form = programEeprom(key, writeImage("closed8114.bin", image));
		closeQuestion("Write Confirmation"); // the write, had it gone on, has started by now
		Thread.sleep(1000);
		assertEquals(kept, proxy.readEeprom(0x54 / 4).getValue());
		closeSelectedForm();
	}

	/**
	 * The diff tool's FILE-TO-EEPROM diff of an 8114 image with the 8114 shows the differing
	 * dword first; the diff written as text opens again with the same rows. Then a switch to
	 * FILE-TO-FILE drops the EEPROM from the second target.
	 */
	@Test
	public void diffWithTheEepromSavedAsTextOpensAgain() throws Exception {
		PdeDeviceProxy proxy = device8114();
		long[] image = new long[CRC_INDEX];
		for (int i = 0; i < CRC_INDEX; i++)
			image[i] = proxy.readEeprom(i).getValue();
		image[0x54 / 4] ^= 0x1234;
		File bin = writeImage("diff8114.bin", image);
		File text = new File(folder.getRoot(), "diff8114.txt");

		GuiTestSupport.diffFileToEeprom(bin, 0x8114);
		waitFor("diff not shown", 20, () -> find(PexDeviceEditor.mainFrame, PecDeviceDiffForm.class) != null);
		PecDeviceDiffForm form = find(PexDeviceEditor.mainFrame, PecDeviceDiffForm.class);
		onEdt(() -> { }); // the walk's status messages, each shown for 200 ms, are over
		String rows = rows(find(form, JTable.class));
		assertTrue(rows, rows.startsWith("00000015 00000054 " + String.format("%08X", image[0x54 / 4])));
		// written as Save As writes a text file (its chooser offers a diff no Text filter)
		onEdt(() -> {
			try {
				PecFormManager.getMgr().writeDevice(text.getPath(), IDeviceAccess.PdeDeviceAccessType.TXT);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		GuiTestSupport.closeForm(form);

		click(button(PexDeviceEditor.mainFrame.getJMenuBar(), "Open File"));
		chooseFile(text);
		waitFor("saved diff not opened", 20, () -> find(PexDeviceEditor.mainFrame, PecDeviceDiffForm.class) != null);
		PecDeviceDiffForm opened = find(PexDeviceEditor.mainFrame, PecDeviceDiffForm.class);
		assertEquals(rows, rows(find(opened, JTable.class)));
		assertNull(label(opened, "No differences found"));
		GuiTestSupport.closeForm(opened);

		PecDiffTool diff = find(PexDeviceEditor.mainFrame, PecDiffTool.class);
		onEdt(() -> find(diff, JComboBox.class).setSelectedIndex(0));
		assertFalse(button(diff, "Click to Diff").isEnabled());
	}

	/** The lane status panel shows the 8114's link from its port; a refresh shows a changed link. */
	@Test
	public void laneStatusShowsTheLinkOfThe8114() throws Exception {
		PecDeviceExplorer explorer = GuiTestSupport.findLocalDevices();
		PdeDeviceKey key = GuiTestSupport.selectFoundDevice(0x8114);
		PecLaneStatusForm lane = find(explorer, PecLaneStatusForm.class);
		TableModel grid = find(lane, JTable.class).getModel();
		waitFor("lane status not shown", 10, () -> grid.getRowCount() == 1 && "4".equals(lanes(grid)));
		assertEquals("GEN-1", grid.getValueAt(0, PecLaneStatusTableModel.LINK_SPEED_COLUMN).toString());

		PdeDeviceProxy proxy = device8114();
		proxy.writeMmapRegister(0x78, 0x00210000L); // Link Status: x2
		try {
			click(button(lane, "Click to Refresh Lane Status"));
			waitFor("lane status not refreshed", 10, () -> "2".equals(lanes(grid)));
			assertEquals("2", grid.getValueAt(0, PecLaneStatusTableModel.INACTIVE_COLUMN).toString());
			// The 8114's register-based lane-status factory reads the same link (no form reaches it:
			// nothing calls PecQueryLaneStatusFactory.getFactory)
			PdeLaneStatusObj status = PecQueryLaneStatusFactory.getFactory(key).getLaneStatusFields(key).get(0);
			assertEquals(2, status.getNumLanesUp());
			assertEquals(2, status.getNumUnused());
		} finally {
			proxy.writeMmapRegister(0x78, 0x00410000L);
			click(button(lane, "Click to Refresh Lane Status"));
			waitFor("lane status not restored", 10, () -> "4".equals(lanes(grid)));
		}
	}

	/**
	 * The 8114's direction follows the port type its port reports: Forward as a PCI Express to PCI
	 * bridge (7), Reverse as a PCI to PCI Express bridge (8).
	 */
	@Test
	public void directionFollowsThePortType() throws Exception {
		PdeDeviceKey key = GuiTestSupport.selectFoundDevice(0x8114);
		assertEquals(PdeDevice.DeviceDirection.Forward, key.getDirection());
		PdeDeviceProxy proxy = device8114();
		ServerMonitor monitor = PdeMgrFactory.getInstance().getServerMonitor();
		PdeRemLib lib = monitor.getRemoteLibAt(monitor.getRemoteLibAddress());
		proxy.writeMmapRegister(0x68, 0x00810010L); // PCI Express capability, port type 8
		try {
			PdeDeviceKey found = PdeMgrFactory.getInstance().getDeviceManager()
					.remoteDeviceSetDetermineDirection(key.getDeviceHandle(), lib, new PdeDeviceKey(key));
			assertEquals(PdeDevice.DeviceDirection.Reverse, found.getDirection());
		} finally {
			proxy.writeMmapRegister(0x68, 0x00710010L);
		}
	}

	/** File > Open of an 8114 .bin, an edit, File > Save As and File > Open of the saved image. */
	@Test
	public void offlineImageOpensSavesAndReopens() throws Exception {
		GuiTestSupport.findLocalDevices(); // loading an offline PLX device asks the server for its ports
		long[] image = new long[CRC_INDEX];
		image[0] = 0x811410B5L;
		image[2] = 0x060400AAL;
		image[0x68 / 4] = 0x00710010L;
		image[0x54 / 4] = 0x00005A5AL;
		File saved = new File(folder.getRoot(), "saved8114.bin");

		JTable table = openImage(writeImage("offline8114.bin", image));
		assertEquals("00005A5A", valueAt(table, 0x54));
		int row = rowAt(table, 0x54);
		SwingUtilities.invokeAndWait(() -> table.getModel().setValueAt("0000A5A5", row, PecDeviceEditorTableModel.VALUE_COLUMN));
		click(button(PexDeviceEditor.mainFrame.getJMenuBar(), "Save As"));
		chooseFile(saved);
		waitFor("image not saved", 10, () -> saved.length() == (CRC_INDEX + 2) * 4);
		closeSelectedForm();

		image[0x54 / 4] = 0x0000A5A5L;
		long[] written = readImage(saved);
		for (int i = 0; i < CRC_INDEX; i++)
			assertEquals("dword " + i, image[i], written[i]);
		assertEquals(crc(image), written[CRC_INDEX]);
		assertEquals(0, written[CRC_INDEX + 1]);

		JTable reopened = openImage(saved);
		assertEquals("0000A5A5", valueAt(reopened, 0x54));
		closeSelectedForm();
	}

	// ---- helpers ----

	private static JTable open8114(String operation) throws Exception {
		PecDeviceExplorer explorer = GuiTestSupport.findLocalDevices();
		GuiTestSupport.selectFoundDevice(0x8114);
		PecUserFormControl form = openOperation(explorer, operation);
		JTable table = find(form, JTable.class);
		waitFor(operation + " not read", 20, () -> table.getRowCount() > 0);
		return table;
	}

	/** File > Open of the .bin as the offline 8114, in the EEPROM editor it opens. */
	private static JTable openImage(File bin) throws Exception {
		PecUserFormControl before = PecFormManager.getMgr().getCurrentControl();
		click(button(PexDeviceEditor.mainFrame.getJMenuBar(), "Open File"));
		chooseFile(bin);
		waitFor("target device not asked", 20, () -> showingWindow(PecEepromBrowseDialog.class) != null);
		PecEepromBrowseDialog dialog = showingWindow(PecEepromBrowseDialog.class);
		PecRemoteDeviceList devices = find(dialog, PecRemoteDeviceList.class);
		// The offline devices all sit at 0/0/0, so the list is filtered by the device ID first
		SwingUtilities.invokeAndWait(() -> find(dialog, PecNumericTextField.class).setText("8114"));
		PdeDeviceKey target = null;
		for (PdeDeviceKey k : PdeMgrFactory.getInstance().getDeviceManager().getDefaultDeviceKeys())
			if (k.getPciDeviceId() == 0x8114)
				target = k;
		devices.selectItem(target);
		waitFor("offline 8114 not selected", 10, () -> devices.getSelectedDeviceKey() != null
				&& devices.getSelectedDeviceKey().getPciDeviceId() == 0x8114);
		click(button(dialog, "Select Device"));
		waitFor("image not opened", 30, () -> PecFormManager.getMgr().getCurrentControl() instanceof PecDeviceEditorForm
				&& PecFormManager.getMgr().getCurrentControl() != before);
		JTable table = find(PecFormManager.getMgr().getCurrentControl(), JTable.class);
		waitFor("image not shown", 20, () -> table.getRowCount() > 0);
		return table;
	}

	/** Closes the question of the title with its window's close button, as a user may. */
	private static void closeQuestion(String title) throws Exception {
		waitFor("no question " + title, 20, () -> showingDialog(title) != null);
		JDialog question = showingDialog(title);
		onEdt(() -> question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING)));
		onEdt(() -> { }); // the action that asked has gone on by now
	}

	/** The EEPROM image of the 8114's config registers as they are */
	private static long[] configImage(PdeDeviceProxy proxy) throws Exception {
		long[] image = new long[CRC_INDEX];
		for (int i = 0; i < CRC_INDEX; i++)
			image[i] = proxy.readCfgRegisterDirect(4 * i) & 0xFFFFFFFFL;
		return image;
	}

	/** Tools > Program Eeprom with the 8114 and the .bin chosen, PROGRAM EEPROM clicked. */
	private static PecProgramEeprom programEeprom(PdeDeviceKey key, File bin) throws Exception {
		click(button(PexDeviceEditor.mainFrame.getJMenuBar(), "Program Eeprom"));
		waitFor("Program Eeprom not opened", 20, () -> PecFormManager.getMgr().getCurrentControl() instanceof PecProgramEeprom);
		PecProgramEeprom form = (PecProgramEeprom) PecFormManager.getMgr().getCurrentControl();
		PecRemoteDeviceList devices = find(form, PecRemoteDeviceList.class);
		waitFor("device list empty", 10, () -> devices.getDeviceKeyList() != null);
		devices.selectItem(key);
		waitFor("8114 not selected", 10, () -> key.equals(devices.getSelectedDeviceKey()));
		click(button(form, "Browse..."));
		chooseFile(bin);
		waitFor("PROGRAM EEPROM not enabled", 10, () -> button(form, "PROGRAM EEPROM").isEnabled());
		click(button(form, "PROGRAM EEPROM"));
		return form;
	}

	/** The EEPROM address, memory map address, both values and both descriptions of each row */
	private static String rows(JTable table) {
		String rows = "";
		for (int r = 0; r < table.getRowCount(); r++) {
			for (int c : new int[] { 1, 2, 5, 6, 7, 8 })
				rows += Objects.toString(table.getModel().getValueAt(r, c), "-") + " ";
			rows += "| ";
		}
		return rows;
	}

	private static PdeDeviceProxy device8114() throws Exception {
		PdeDeviceKey key = GuiTestSupport.selectFoundDevice(0x8114);
		return PdeMgrFactory.getInstance().getDeviceManager().loadDeviceObject(key, PdeDevice.PdeDeviceAccessMode.REMOTE);
	}

	/** The CRC text field beside the "EEPROM CRC" label */
	private static JTextField crcField(Container form) {
		return find(label(form, "EEPROM CRC").getParent(), JTextField.class);
	}

	/** The showing label whose text starts with the text, or null */
	private static JLabel label(Container root, String text) {
		return (JLabel) GuiTestSupport.first(root, c -> c instanceof JLabel && c.isShowing()
				&& ((JLabel) c).getText() != null && ((JLabel) c).getText().startsWith(text));
	}

	/** The active lanes of the first row, or null while a refresh has emptied the table */
	private static String lanes(TableModel grid) {
		try {
			return String.valueOf(grid.getValueAt(0, PecLaneStatusTableModel.ACTIVE_COLUMN));
		} catch (IndexOutOfBoundsException emptiedByRefresh) {
			return null;
		}
	}

	/** The low 32 bits of the CRC of the dwords, as the EEPROM holds it */
	private static long crc(long[] dwords) {
		PdeEepromCrcCalculator crc = new PdeEepromCrcCalculator();
		for (long d : dwords)
			crc.AddToCalculation(d);
		return crc.getCrcValue() & 0xFFFFFFFFL;
	}

	/** An 8114 EEPROM image: the dwords big-endian, their CRC, then a zero dword */
	private File writeImage(String name, long[] dwords) throws Exception {
		File file = new File(folder.getRoot(), name);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			for (long d : dwords)
				out.writeInt((int) d);
			out.writeInt((int) crc(dwords));
			out.writeInt(0);
		}
		return file;
	}

	private static long[] readImage(File file) throws Exception {
		long[] dwords = new long[(int) (file.length() / 4)];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			for (int i = 0; i < dwords.length; i++)
				dwords[i] = in.readInt() & 0xFFFFFFFFL;
		}
		return dwords;
	}
}
