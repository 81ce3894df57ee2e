package pde.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pde.GuiTestSupport.answerDialog;
import static pde.GuiTestSupport.button;
import static pde.GuiTestSupport.chooseFile;
import static pde.GuiTestSupport.click;
import static pde.GuiTestSupport.closeForm;
import static pde.GuiTestSupport.dialogWith;
import static pde.GuiTestSupport.find;
import static pde.GuiTestSupport.first;
import static pde.GuiTestSupport.onEdt;
import static pde.GuiTestSupport.openOperation;
import static pde.GuiTestSupport.remoteLib;
import static pde.GuiTestSupport.waitFor;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXErrorPane;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import pde.GuiTestSupport;
import pde.controls.atlas.PecAtlasFlashInterface;
import pde.controls.atlas.PecAtlasSbrDiffForm;
import pde.controls.atlas.PecAtlasSbrHexView;
import pde.controls.atlas.PecHexEditorTable;
import pde.controls.atlas.PecSbrEditor;
import pde.controls.model.atlas.PecAtlasSbrIndexTableModel;
import pde.controls.model.atlas.PecAtlasSbrPswTableModel;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeNtPortType;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.atlas.PdeAtlasSbrBinImageReader;
import pde.device.lib.atlas.SBR_BLOCK_TYPE;
import pde.device.lib.atlas.SerialBootRom;
import pde.editor.PexDeviceEditor;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;

/**
 * The SBR and flash jobs on function A of the Atlas chip (0xC010), tried behind the licence check:
 * the device explorer gets the chip's operations from loadProperties as it does past the check,
 * and a .bin opens in the SBR editor as File > Open does past the offline selector (which lists the
 * licensed chips only). The diff tool offers the chip as the target of its files.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AtlasSbrTest {

	/** Flash offset of the SBR image */
	private static final int SBR = 0x400;

	/** Byte offsets in the image of lane 0 of PSW0 and of PSW1 (ssc_default in bits 2:0) */
	private static final int PSW0 = 0x204;
	private static final int PSW1 = 0x214;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Selects function A in the device explorer and loads the chip's operations into it. */
	static PdeDeviceKey selectFunctionA(PecDeviceExplorer explorer) throws Exception {
		PdeDeviceKey key = GuiTestSupport.selectBehindCheck(0xC010, PdeNtPortType.PORT_UPSTREAM);
		for (String op : new String[] { "SBR Editor", "SBR HexEditor", "Flash Editor" })
			assertTrue(op, GuiTestSupport.operation(explorer, op).isVisible());
		return key;
	}

	static PecAtlasSbrPswTableModel pswTable(PecSbrEditor editor, SBR_BLOCK_TYPE type) {
		return (PecAtlasSbrPswTableModel) ((JTable) first(editor, c -> c instanceof JTable
				&& ((JTable) c).getModel() instanceof PecAtlasSbrPswTableModel
				&& ((PecAtlasSbrPswTableModel) ((JTable) c).getModel()).getModelName().equals(type.toString()))).getModel();
	}

	/** The table row and column of a byte offset in the hex views (16 bytes a row, a spacer after every 4) */
	static int[] cell(int offset) {
		int b = offset % 16;
		return new int[] { offset / 16, b + b / 4 + 1 };
	}

	@Test
	public void a_hexViewChecksumIsTheSbrChecksumAndTheFlashEditorProgramsIt() throws Exception {
		PecDeviceExplorer explorer = GuiTestSupport.findLocalDevices();
		selectFunctionA(explorer);
		PecAtlasSbrHexView hex = (PecAtlasSbrHexView) openOperation(explorer, "SBR HexEditor");
		assertNull(dialogWith(JXErrorPane.class));
		assertEquals(0x5A, hex.getMemImage()[0]);
		int[] at = cell(PSW1);
		onEdt(() -> find(hex, PecHexEditorTable.class).getModel().setValueAt("03", at[0], at[1]));
		// a byte cell cleared in its editor keeps its byte, and the editor closes
		PecHexEditorTable table = find(hex, PecHexEditorTable.class);
		onEdt(() -> {
			table.editCellAt(0, cell(0)[1]);
			((JTextField) table.getEditorComponent()).setText("");
			table.getCellEditor().stopCellEditing();
		});
		assertFalse(table.isEditing());
		assertEquals(0x5A, hex.getMemImage()[0]);
		click(button(hex, "Update Checksum"));

		// the checksum SerialBootRom defines for that image, read as File > Open reads a .bin
		SerialBootRom rom;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("../db/AtlasSBR.db"))) {
			rom = (SerialBootRom) in.readObject();
		}
		PdeAtlasSbrBinImageReader reader = new PdeAtlasSbrBinImageReader("");
		reader.setMemImage(Arrays.copyOf(hex.getMemImage(), SerialBootRom.MAX_SBR_SIZE_BYTES));
		reader.openDeviceFromMemImage();
		rom.updateSbr(reader.getPdeDevRegisterList());
		int checksum = rom.calculateHwChecksum() & 0xFF;
		int sumAt = (int) rom.getSbrBlockOffset(SBR_BLOCK_TYPE.HW_CHECKSUM);
		waitFor("checksum not updated", 10, () -> (hex.getMemImage()[sumAt] & 0xFF) == checksum);

		File bin = new File(folder.getRoot(), "sbrhex.bin");
		click(button(PexDeviceEditor.mainFrame.getJMenuBar(), "Save As"));
		chooseFile(bin);
		answerDialog("WARNING!", "Yes");
		waitFor("bin not saved", 10, () -> bin.length() == sumAt + 4);
		closeForm(hex);

		PecAtlasFlashInterface flash = (PecAtlasFlashInterface) openOperation(explorer, "Flash Editor");
		// the second number field: chip select, start offset, block size
		AtomicInteger n = new AtomicInteger();
		PecNumericTextField offset = (PecNumericTextField) first(flash,
				c -> c instanceof PecNumericTextField && n.getAndIncrement() == 1);
		onEdt(() -> offset.setText(Integer.toHexString(SBR)));
		PecHexEditorTable view = find(flash, PecHexEditorTable.class);
		click(button(flash, "Read Flash"));
		waitFor("flash not read", 10, () -> view.getRowCount() == 0x40 && view.getMemImage()[0] == 0x5A);

		click(button(flash, "Browse"));
		chooseFile(bin);
		click(button(flash, "<< Load "));
		answerDialog("Write Confirmation", "Yes");
		byte[] written = Files.readAllBytes(bin.toPath());
		waitFor("not read back", 20, () -> Arrays.equals(written, view.getMemImage()));
		assertEquals(checksum, view.getMemImage()[sumAt] & 0xFF);
		closeForm(flash);
	}

	@Test
	public void b_sbrEditorProgramsAPswSettingThatReadsBack() throws Exception {
		PecDeviceExplorer explorer = GuiTestSupport.findLocalDevices();
		int a = selectFunctionA(explorer).getPlxKey().deviceHandle;
		PecSbrEditor editor = (PecSbrEditor) openOperation(explorer, "SBR Editor");
		assertEquals("0x400", find(editor, JComboBox.class).getSelectedItem());
		PecAtlasSbrPswTableModel psw0 = pswTable(editor, SBR_BLOCK_TYPE.PSW0_HW);
		assertEquals("0", psw0.getValueAt(PecAtlasSbrPswTableModel.SSC_ROW, 1));

		onEdt(() -> psw0.setValueAt("2", PecAtlasSbrPswTableModel.SSC_ROW, 1));
		// an index size changed and set back, then an offset entered as it was: still unsaved
		PecAtlasSbrIndexTableModel index = (PecAtlasSbrIndexTableModel) ((JTable) first(editor, c -> c instanceof JTable
				&& ((JTable) c).getModel() instanceof PecAtlasSbrIndexTableModel)).getModel();
		String size = (String) index.getValueAt(0, PecAtlasSbrIndexTableModel.SIZE_COLUMN);
		String offset = (String) index.getValueAt(0, PecAtlasSbrIndexTableModel.OFFSET_COLUMN);
		onEdt(() -> {
			index.setValueAt("1" + size, 0, PecAtlasSbrIndexTableModel.SIZE_COLUMN);
			index.setValueAt(size, 0, PecAtlasSbrIndexTableModel.SIZE_COLUMN);
			index.setValueAt(offset, 0, PecAtlasSbrIndexTableModel.OFFSET_COLUMN);
		});
		assertTrue(index.isDirty());
		click(button(editor, "Write SBR"));
		answerDialog("WARNING!", "No");
		waitFor("not programmed", 20, () -> remoteLib().flashReadBlock(a, 0, SBR + PSW0, 4)[0] == 2);
		// Read SBR shows what the flash holds, also after it changed behind the editor
		remoteLib().flashWriteBlock(a, 0, SBR + PSW0, new byte[] { 4 }, true);
		click(button(editor, "Read SBR"));
		waitFor("not read back", 10, () -> "4".equals(psw0.getValueAt(PecAtlasSbrPswTableModel.SSC_ROW, 1)));
		assertNull(dialogWith(JXErrorPane.class));
		closeForm(editor);
	}

	@Test
	public void c_sbrSavedAsBinOpensInTheSbrEditor() throws Exception {
		PecDeviceExplorer explorer = GuiTestSupport.findLocalDevices();
		selectFunctionA(explorer);
		PecSbrEditor editor = (PecSbrEditor) openOperation(explorer, "SBR Editor");
		PecAtlasSbrPswTableModel psw1 = pswTable(editor, SBR_BLOCK_TYPE.PSW1_HW);
		onEdt(() -> psw1.setValueAt("1", PecAtlasSbrPswTableModel.SSC_ROW, 1));

		File bin = new File(folder.getRoot(), "sbr.bin");
		click(button(PexDeviceEditor.mainFrame.getJMenuBar(), "Save As"));
		chooseFile(bin);
		answerDialog("WARNING!", "No");
		waitFor("bin not saved", 10, () -> bin.length() > PSW1 && Files.readAllBytes(bin.toPath())[PSW1] == 1);
		closeForm(editor);

		// File > Open with the chip's offline key as the device dialog gives it
		PdeDeviceKey key = null;
		for (PdeDeviceKey k : PdeMgrFactory.getInstance().getDeviceManager().getDefaultDeviceKeys())
			if (k.getChipDeviceId() == 0xC010)
				key = k;
		key.setDdbFileName(bin.getName());
		key.setDeviceLocation(bin.getPath());
		PecFormManager.getMgr().openDevice(key);
		PecFormManager.getMgr().deviceOperationSelected(key, DeviceOperations.SbrEditor, "SBR Editor",
				PdeDeviceAccessMode.OFFLINE, null);
		PecSbrEditor opened = (PecSbrEditor) PecFormManager.getMgr().getCurrentControl();
		assertEquals(bin.getPath(), opened.getDeviceProxy().getKey().getDeviceLocation());
		assertEquals("1", pswTable(opened, SBR_BLOCK_TYPE.PSW1_HW).getValueAt(PecAtlasSbrPswTableModel.SSC_ROW, 1));
		closeForm(opened);
	}

	@Test
	public void d_sbrDiffShowsTheTwoValuesThatDiffer() throws Exception {
		GuiTestSupport.startEditor();
		// two images with the same byte sum, so with the same checksum
		byte[] image = Files.readAllBytes(new File("../db/AtlasSBR.bin").toPath());
		image[PSW0] = 3;
		File first = folder.newFile("sbr0.bin");
		Files.write(first.toPath(), image);
		image[PSW0] = 1;
		image[PSW1] = 2;
		File second = folder.newFile("sbr1.bin");
		Files.write(second.toPath(), image);

		GuiTestSupport.diffFiles(first, second, 0xC010);

		waitFor("diff not shown", 20, () -> find(PexDeviceEditor.mainFrame, PecAtlasSbrDiffForm.class) != null);
		PecAtlasSbrDiffForm diff = find(PexDeviceEditor.mainFrame, PecAtlasSbrDiffForm.class);
		assertEquals("2 DIFFERENCES FOUND. DIFFERENCES ARE MARKED IN YELLOW.",
				((JLabel) first(diff, c -> c instanceof JLabel && ((JLabel) c).getText().contains("DIFFERENCES"))).getText());
		JTable left = find(diff, JTable.class);
		JTable right = (JTable) first(diff, c -> c instanceof JTable && c != left);
		String shown = "";
		for (int offset : new int[] { PSW0, PSW1 }) {
			int[] at = cell(offset);
			shown += left.getValueAt(at[0], at[1]) + "/" + right.getValueAt(at[0], at[1]);
		}
		assertEquals("03 /01 00 /02 ", shown);
		closeForm(diff);
		// the diff tool brought the offline selector to the front
		GuiTestSupport.showToolWindow("Devices Found");
	}
}
