/*
 * Drives the device editor's GUI through three EEPROM jobs on the 8111 and checks each result
 * through the remote library, the device proxy or a shown table. Each test first puts known dwords
 * or a bin file in place, then opens a form and acts on it through GuiTestSupport. It then polls
 * with waitFor until the device or a table shows the expected value. The helpers open the EEPROM
 * editor from the device explorer, wait until it is bound to a remote proxy with a filled register
 * selector, and add a register by setting its Add cell on the event thread.
 */
package pde.controls;

import static org.junit.Assert.assertEquals;
import static pde.GuiTestSupport.answer;
import static pde.GuiTestSupport.button;
import static pde.GuiTestSupport.chooseFile;
import static pde.GuiTestSupport.click;
import static pde.GuiTestSupport.closeForm;
import static pde.GuiTestSupport.find;
import static pde.GuiTestSupport.onEdt;
import static pde.GuiTestSupport.operation;
import static pde.GuiTestSupport.press;
import static pde.GuiTestSupport.remoteLib;
import static pde.GuiTestSupport.showToolWindow;
import static pde.GuiTestSupport.waitFor;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pde.GuiTestSupport;
import pde.controls.model.PecEepromEditorTableModel;
import pde.controls.model.PecRegSelectorTableModel;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.editor.PexDeviceEditor;
import pde.manager.PdeMgrFactory;

/**
 * EEPROM jobs on the 8111 the editor finds on the device stand-in: the EEPROM editor, Tools >
 * Program Eeprom and the diff against the EEPROM.
 */
public class Eeprom8111Test {

	/**
	 * Gives each test a fresh directory for the bin files it writes, removed after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void blankEepromOpensEmptyAndAnEditedValueIsWrittenAndReadBack() throws Exception {
		PdeDeviceKey key = GuiTestSupport.selectFoundDevice(0x8111);
		writeEeprom(key, 0x0006005AL, 0x00000004L, 0x00000010L); // CSR 0x04 = 0x00100000
		closeForm(openEepromEditor());
		// an EEPROM without the 0x5A signature: the code opens it as an empty image to write
		writeEeprom(key, 0xFFFFFFFFL);

		PecVarAddrEepromEditor editor = openEepromEditor();
		// The blank image yields no register rows, so the register added next is the only row.
		assertEquals(0, eepromTable(editor).getRowCount());
		addRegister(editor, 0x04);
		PecEepromEditorTableModel rows = (PecEepromEditorTableModel) eepromTable(editor).getModel();
		// Adding goes through the table model asynchronously, so the test polls for the single row
		// before editing it.
		waitFor("register not added", 10, () -> rows.getRowCount() == 1);
		// Model edits run on the event thread, as Swing models expect; column VALUE_COLUMN holds
		// the value as eight hex digits.
		onEdt(() -> rows.setValueAt("00100006", 0, PecEepromEditorTableModel.VALUE_COLUMN));
		click(button(editor, "Write to EEPROM"));
		// The write is taken as done once dword 0 reads back as the same header the test wrote at
		// the start.
		waitFor("EEPROM not written", 20, () -> remoteLib().eepromRead(key.getDeviceHandle(), 0) == 0x0006005AL);
		closeForm(editor);

		PecVarAddrEepromEditor reopened = openEepromEditor();
		PecEepromEditorTableModel read = (PecEepromEditorTableModel) eepromTable(reopened).getModel();
		assertEquals(1, read.getRowCount());
		// Reading the chip again must give back the one register with its absolute address and
		// edited value, both as eight-digit hex strings.
		assertEquals("00000004 00100006", read.getRow(0).getAbsoluteAddress() + " " + read.getRow(0).getValue());
		closeForm(reopened);
	}

	@Test
	public void programEepromWritesABinImageThatReadsBackEqual() throws Exception {
		byte[] image = EepromFiles8111Test.image(0x00100009);
		File bin = folder.newFile("program.bin");
		Files.write(bin.toPath(), image);
		GuiTestSupport.findLocalDevices();

		click(button(PexDeviceEditor.mainFrame.getJMenuBar(), "Program Eeprom"));
		waitFor("EEPROM programmer not shown", 20, () -> find(PexDeviceEditor.mainFrame, PecProgramEeprom.class) != null);
		PecProgramEeprom form = find(PexDeviceEditor.mainFrame, PecProgramEeprom.class);
		PecRemoteDeviceList list = find(form, PecRemoteDeviceList.class);
		PdeDeviceKey key = null;
		// If the list holds more than one 8111, the last one wins.
		for (PdeDeviceKey k : list.getDeviceKeyList())
			if (k.getPciDeviceId() == 0x8111)
				key = k;
		list.selectItem(key);
		// key is reassigned in the loop, so the lambda needs this effectively final copy.
		final PdeDeviceKey selected = key;
		waitFor("8111 not selected", 10, () -> selected.equals(list.getSelectedDeviceKey()));
		click(button(form, "Browse..."));
		chooseFile(bin);
		click(button(form, "PROGRAM EEPROM"));
		// Confirms the programming prompt; without it nothing is written.
		answer("Yes");

		PdeDeviceProxy proxy = PdeMgrFactory.getInstance().getDeviceManager().getDevice(key, PdeDeviceAccessMode.REMOTE);
		waitFor("image not read back equal", 20, () -> {
			int[] read = proxy.readEepromImage();
			byte[] bytes = new byte[read.length];
			for (int i = 0; i < read.length; i++)
				bytes[i] = (byte) read[i];
			return Arrays.equals(image, bytes);
		});
		closeForm(form);
	}

	@Test
	public void diffFileToEepromShowsTheValueTheFileChanges() throws Exception {
		PdeDeviceKey key = GuiTestSupport.selectFoundDevice(0x8111);
		writeEeprom(key, 0x0006005AL, 0x00000004L, 0x00000010L); // CSR 0x04 = 0x00100000
		File bin = folder.newFile("changed.bin");
		Files.write(bin.toPath(), EepromFiles8111Test.image(0x00100007));

		GuiTestSupport.diffFileToEeprom(bin, 0x8111);

		waitFor("diff not shown", 20, () -> find(PexDeviceEditor.mainFrame, PecAltairEepromDiffForm.class) != null);
		PecAltairEepromDiffForm form = find(PexDeviceEditor.mainFrame, PecAltairEepromDiffForm.class);
		JTable table = find(form, JTable.class);
		// Row 2 of the diff is the CSR Data entry; column 1 shows the file's 0x00100007 and column
		// 2 the chip's 0x00100000. trim drops the padding around the shown bytes.
		assertEquals("CSR Data|00 10 00 07|00 10 00 00", table.getValueAt(2, 0) + "|"
				+ table.getValueAt(2, 1).toString().trim() + "|" + table.getValueAt(2, 2).toString().trim());
		closeForm(form);
	}

	/** Writes the dwords from the start of the device's EEPROM, as the image on the chip would be. */
	static void writeEeprom(PdeDeviceKey key, long... dwords) throws Exception {
		// Dword i goes to EEPROM index i, so the first argument becomes the header dword.
		for (int i = 0; i < dwords.length; i++)
			remoteLib().eepromWrite(key.getDeviceHandle(), i, dwords[i]);
	}

	/** EEPROM-Editor of the selected found device; waits until its register selector is filled. */
	static PecVarAddrEepromEditor openEepromEditor() throws Exception {
		showToolWindow("Devices Found");
		press(operation(PecFormManager.getMgr().getDeviceExplorer(), "EEPROM-Editor"));
		return waitForEditor(PdeDeviceAccessMode.REMOTE);
	}

	/** The showing EEPROM editor of the access mode, once its register selector is filled. */
	static PecVarAddrEepromEditor waitForEditor(PdeDeviceAccessMode mode) throws Exception {
		waitFor("EEPROM editor not shown", 30, () -> {
			PecVarAddrEepromEditor e = find(PexDeviceEditor.mainFrame, PecVarAddrEepromEditor.class);
			// Matching the access mode and requiring selector rows keeps the wait going until the
			// editor is fully loaded, not merely shown.
			return e != null && e.getDeviceProxy() != null && e.getDeviceProxy().getAccessMode() == mode
					&& find(e.getRegSelectorList(), JTable.class).getRowCount() > 0;
		});
		// The editor is looked up again, since the lambda cannot hand back the instance it found.
		return find(PexDeviceEditor.mainFrame, PecVarAddrEepromEditor.class);
	}

	/** The editor's lower table: the registers in the EEPROM image. */
	static JTable eepromTable(PecVarAddrEepromEditor editor) {
		return find(find(editor, PecEepromEditorForm.class), JTable.class);
	}

	/** Presses Add on the register at the address in the editor's register selector. */
	static void addRegister(PecVarAddrEepromEditor editor, long address) throws Exception {
		PecRegSelectorTableModel model = (PecRegSelectorTableModel) find(editor.getRegSelectorList(), JTable.class).getModel();
		for (int i = 0; i < model.getRowCount(); i++)
			if (model.getRow(i).isRegisterRow() && model.getRow(i).getAbsoluteAddress() == address) {
				final int row = i;
				// Setting the Add column to ADD acts as a press of that row's Add button.
				onEdt(() -> model.setValueAt(PecUserFormControl.AddToEditor.ADD, row, PecRegSelectorTableModel.ADD_BUTTON_COLUMN));
				return;
			}
	}
}
