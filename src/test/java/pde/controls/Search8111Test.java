/*
 * Checks the register search in the toolbar of the main frame against the offline 8111 EEPROM
 * editor that EepromFiles8111Test opens. Each test finds the register table inside the editor's
 * register selector, then drives the search through search(). search() sets the search type and
 * the text on the event thread and then presses Find Next. The test reads the result back through
 * selectedAddress(), which maps the table's selected view row to its register address. The search
 * finishes asynchronously, so results are polled with waitFor rather than asserted at once.
 */
package pde.controls;

import static org.junit.Assert.assertEquals;
import static pde.GuiTestSupport.button;
import static pde.GuiTestSupport.click;
import static pde.GuiTestSupport.closeForm;
import static pde.GuiTestSupport.closeMessage;
import static pde.GuiTestSupport.find;
import static pde.GuiTestSupport.onEdt;
import static pde.GuiTestSupport.waitFor;

import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.Test;

import pde.controls.model.PecRegSelectorTableModel;
import pde.editor.PexDeviceEditor;

/**
 * The toolbar's register search (Find Next) in the 8111 EEPROM editor.
 */
public class Search8111Test {

	@Test
	public void findNextFindsTheRegisterByAddressAndByDescription() throws Exception {
		PecVarAddrEepromEditor editor = EepromFiles8111Test.openOfflineDefaultEditor();
		// The JTable inside the register selector is the component whose selection Find Next
		// moves, so both tests read results from it.
		JTable registers = find(editor.getRegSelectorList(), JTable.class);

		search("Memory Mapped Address", "6C");
		// Find Next selects the row later, so the check is repeated until it holds or the limit of
		// 10 runs out.
		waitFor("0x6C not found", 10, () -> selectedAddress(registers) == 0x6C);
		search("Description", "Link Status");
		// The second search starts from whatever row the first one left selected and must land on
		// the register at 0x70.
		waitFor("Link Status not found", 10, () -> selectedAddress(registers) == 0x70);
		closeForm(editor);
	}

	@Test
	public void anEmptySearchStringFindsNothing() throws Exception {
		PecVarAddrEepromEditor editor = EepromFiles8111Test.openOfflineDefaultEditor();
		JTable registers = find(editor.getRegSelectorList(), JTable.class);

		search("Description", "");
		assertEquals("Enter a valid search string.", closeMessage().getBasicErrorMessage());
		// -1 means no row is selected, so the refused search also left the table's selection
		// untouched.
		assertEquals(-1, registers.getSelectedRow());
		closeForm(editor);
	}

	/** Picks the search type in the toolbar, enters the string and presses Find Next. */
	private static void search(String type, String text) throws Exception {
		PecSearchTool tool = find(PexDeviceEditor.mainFrame, PecSearchTool.class);
		JComboBox<?> typeCombo = find(tool, JComboBox.class);
		@SuppressWarnings("unchecked")
		JComboBox<String> textCombo = (JComboBox<String>) tool.getComponent(1);
		// Both combos are Swing components, so they are changed on the event thread; if no item's
		// text equals the type, the type combo keeps its current selection.
		onEdt(() -> {
			for (int i = 0; i < typeCombo.getItemCount(); i++)
				if (type.equals(typeCombo.getItemAt(i).toString()))
					typeCombo.setSelectedIndex(i);
			textCombo.setSelectedItem(text);
		});
		click(button(tool, "Find Next"));
	}

	/** The address of the register selected in the register selector, or -1. */
	private static long selectedAddress(JTable registers) {
		int row = registers.getSelectedRow();
		// The view row is converted to a model row before the lookup, because a sorted table's row
		// order can differ from the model's.
		return row < 0 ? -1
				: ((PecRegSelectorTableModel) registers.getModel()).getRow(registers.convertRowIndexToModel(row)).getAbsoluteAddress();
	}
}
