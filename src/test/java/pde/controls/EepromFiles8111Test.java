/*
 * Drives the 8111's file jobs through the Swing editor: each test builds or loads an image, saves
 * it with File > Save As into a per-test temporary folder, then reopens it with File > Open and
 * checks the rows that come back. image builds the expected 12-byte .bin of one CSR entry, shared
 * by the save check and the diff test. openOfflineDefaultEditor and waitForRegisters block until a
 * form of the wanted access mode shows, and helpers of Eeprom8111Test find the EEPROM table and
 * add registers.
 */
package pde.controls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pde.GuiTestSupport.button;
import static pde.GuiTestSupport.chooseFile;
import static pde.GuiTestSupport.click;
import static pde.GuiTestSupport.closeForm;
import static pde.GuiTestSupport.closeMessage;
import static pde.GuiTestSupport.find;
import static pde.GuiTestSupport.onEdt;
import static pde.GuiTestSupport.operation;
import static pde.GuiTestSupport.press;
import static pde.GuiTestSupport.selectTargetDevice;
import static pde.GuiTestSupport.showToolWindow;
import static pde.GuiTestSupport.waitFor;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JMenuBar;
import javax.swing.JTable;

import org.jdesktop.swingx.error.ErrorInfo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pde.GuiTestSupport;
import pde.controls.model.PecEepromEditorTableModel;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.editor.PexDeviceEditor;

/**
 * File jobs on the 8111: the offline EEPROM editor of its default image, File > Save As and File >
 * Open of .bin and .txt files, and the diff of two .bin files.
 */
public class EepromFiles8111Test {

	/** The .bin image of one CSR entry, register 0x04 with the value: header, CSR byte count 6, no shared memory. */
	static byte[] image(int value) {
		// The value is stored little-endian in bytes 6 to 9: image(0x00100006) puts 06 00 10 00
		// there, and the whole array is 12 bytes long.
		return new byte[] { 0x5A, 0, 6, 0, 0x04, 0, (byte) value, (byte) (value >> 8), (byte) (value >> 16),
				(byte) (value >> 24), 0, 0 };
	}

	/**
	 * A fresh folder per test, removed after it, so saved files never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void offlineEditorSavesABinThatFileOpenOpensAgain() throws Exception {
		PecVarAddrEepromEditor editor = openOfflineDefaultEditor();
		// The default image starts with no CSR entries, so the register added next becomes row 0.
		assertEquals(0, Eeprom8111Test.eepromTable(editor).getRowCount());
		Eeprom8111Test.addRegister(editor, 0x04);
		PecEepromEditorTableModel rows = (PecEepromEditorTableModel) Eeprom8111Test.eepromTable(editor).getModel();
		waitFor("register not added", 10, () -> rows.getRowCount() == 1);
		// The edit runs on the event thread like a typed cell edit; the hex text becomes the dword
		// 0x00100006 that Save As writes.
		onEdt(() -> rows.setValueAt("00100006", 0, PecEepromEditorTableModel.VALUE_COLUMN));

		File bin = new File(folder.getRoot(), "saved.bin");
		click(button(menuBar(), "Save As"));
		chooseFile(bin);
		// Waiting for the exact length of one entry, not for existence, lets the byte comparison
		// run only once the whole image is written.
		waitFor("bin not saved", 10, () -> bin.length() == 12);
		assertArrayEquals(image(0x00100006), Files.readAllBytes(bin.toPath()));
		closeForm(editor);

		click(button(menuBar(), "Open File"));
		chooseFile(bin);
		// The open asks for the target device, and choosing the 8111 lets the 12-byte image be
		// read as one of its CSR entries.
		selectTargetDevice(0x8111);
		PecVarAddrEepromEditor opened = Eeprom8111Test.waitForEditor(PdeDeviceAccessMode.OFFLINE);
		PecEepromEditorTableModel read = (PecEepromEditorTableModel) Eeprom8111Test.eepromTable(opened).getModel();
		// The device location of the reopened editor is the file path, which shows it came from
		// the saved file and not from the default image.
		assertEquals(bin.getPath(), opened.getDeviceProxy().getKey().getDeviceLocation());
		assertEquals(1, read.getRowCount());
		assertEquals("00000004 00100006", read.getRow(0).getAbsoluteAddress() + " " + read.getRow(0).getValue());
		closeForm(opened);
	}

	@Test
	public void configRegistersSavedAsTxtFileOpenOpensAgain() throws Exception {
		PecDeviceExplorer explorer = GuiTestSupport.findLocalDevices();
		showToolWindow("Devices Found");
		GuiTestSupport.selectFoundDevice(0x8111);
		press(operation(explorer, "PCI/PCIe Config-Registers"));
		PecDeviceEditorForm form = waitForRegisters(PdeDeviceAccessMode.REMOTE);

		File txt = new File(folder.getRoot(), "config.txt");
		click(button(menuBar(), "Save As"));
		chooseFile(txt);
		waitFor("txt not saved", 10, () -> txt.exists() && new String(Files.readAllBytes(txt.toPath())).contains("811110B5"));
		closeForm(form);

		click(button(menuBar(), "Open File"));
		chooseFile(txt);
		PecDeviceEditorForm opened = waitForRegisters(PdeDeviceAccessMode.OFFLINE);
		JTable table = find(opened, JTable.class);
		// Row 1's value column must hold the value saved from the device, so the text round trip
		// kept more than the first row.
		assertEquals("00100007", table.getModel().getValueAt(1, 6));
		closeForm(opened);
	}

	@Test
	public void openingABinOfTheWrongSizeOrDeviceIsRefused() throws Exception {
		GuiTestSupport.startEditor();
		File cut = folder.newFile("cut.bin");
		// Header, the CSR count 6 and address 0x04, but only two bytes of the value and no
		// trailing count: 8 bytes where one entry needs 12.
		Files.write(cut.toPath(), new byte[] { 0x5A, 0, 6, 0, 0x04, 0, 0x06, 0 });
		// an 8114 image: 130 dwords from its device and vendor ID on
		File other = folder.newFile("other.bin");
		byte[] bytes = new byte[130 * 4];
		bytes[0] = (byte) 0x81;
		bytes[1] = 0x14;
		bytes[2] = 0x10;
		bytes[3] = (byte) 0xB5;
		Files.write(other.toPath(), bytes);

		// Both files must fail the same way, each through the error dialog that closeMessage
		// dismisses and returns.
		for (File bin : new File[] { cut, other }) {
			click(button(menuBar(), "Open File"));
			chooseFile(bin);
			selectTargetDevice(0x8111);
			ErrorInfo message = closeMessage();
			assertEquals("Error in opening file", message.getBasicErrorMessage());
			// Only the prefix is checked, so the message may go on with details of the mismatch.
			assertTrue(message.getErrorException().getMessage().startsWith("File format does not match device"));
		}
	}

	@Test
	public void diffFileToFileShowsTheDifferingValue() throws Exception {
		GuiTestSupport.startEditor();
		File first = folder.newFile("first.bin");
		// The two images differ only in the low byte of the value, 0x00 against 0x07.
		Files.write(first.toPath(), image(0x00100000));
		File second = folder.newFile("second.bin");
		Files.write(second.toPath(), image(0x00100007));

		GuiTestSupport.diffFiles(first, second, 0x8111);

		waitFor("diff not shown", 20, () -> find(PexDeviceEditor.mainFrame, PecAltairEepromDiffForm.class) != null);
		PecAltairEepromDiffForm form = find(PexDeviceEditor.mainFrame, PecAltairEepromDiffForm.class);
		JTable table = find(form, JTable.class);
		// Row 2 of the diff is the CSR data entry; its cells show the dword most-significant byte
		// first, 00 10 00 07, though the file holds it little-endian.
		assertEquals("CSR Data|00 10 00 00|00 10 00 07", table.getValueAt(2, 0) + "|"
				+ table.getValueAt(2, 1).toString().trim() + "|" + table.getValueAt(2, 2).toString().trim());
		closeForm(form);
	}

	/** Offline Mode > EEPROM Editor of the 8111 default image (db/pex_device_8111.db). */
	static PecVarAddrEepromEditor openOfflineDefaultEditor() throws Exception {
		GuiTestSupport.startEditor();
		showToolWindow("Offline Mode");
		PecDeviceSelector selector = PecFormManager.getMgr().getDeviceSelectorOffline();
		onEdt(() -> selector.setSelectedFileName("Default"));
		press(operation(selector, "EEPROM Editor"));
		PecVarAddrEepromEditor editor = Eeprom8111Test.waitForEditor(PdeDeviceAccessMode.OFFLINE);
		// Confirms that the offline selector's Default entry is the 8111 image, so the row checks
		// of callers concern that device.
		assertEquals(0x8111, editor.getDeviceProxy().getKey().getPciDeviceId());
		return editor;
	}

	/** The showing register editor of the access mode, once its first register is read. */
	static PecDeviceEditorForm waitForRegisters(PdeDeviceAccessMode mode) throws Exception {
		// Polls until the form exists, is in the wanted mode and shows the expected first value;
		// the mode check keeps a REMOTE form from being taken for the OFFLINE one just opened.
		waitFor("registers not shown", 30, () -> {
			PecDeviceEditorForm f = find(PexDeviceEditor.mainFrame, PecDeviceEditorForm.class);
			return f != null && f.getDeviceAccessMode() == mode && find(f, JTable.class).getRowCount() > 0
					&& "811110B5".equals(find(f, JTable.class).getModel().getValueAt(0, 6));
		});
		return find(PexDeviceEditor.mainFrame, PecDeviceEditorForm.class);
	}

	static JMenuBar menuBar() {
		return PexDeviceEditor.mainFrame.getJMenuBar();
	}
}
