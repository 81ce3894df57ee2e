package pde.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pde.GuiTestSupport.find;
import static pde.GuiTestSupport.operation;
import static pde.GuiTestSupport.press;
import static pde.GuiTestSupport.waitFor;

import javax.swing.JTable;

import org.junit.Test;

import pde.GuiTestSupport;
import pde.device.lib.PdeDeviceKey;
import pde.editor.PexDeviceEditor;

/**
 * Jobs on the devices the editor finds on its local device server (the device stand-in).
 */
public class FoundDevicesTest {

	@Test
	public void findDevicesListsThe8111AndItsConfigRegisters() throws Exception {
		PecDeviceExplorer explorer = GuiTestSupport.findLocalDevices();
		PdeDeviceKey key = GuiTestSupport.selectFoundDevice(0x8111);
		assertEquals("1/0/0 AA", key.getPciBus() + "/" + key.getPciSlot() + "/" + key.getPciFunction() + " "
				+ Integer.toHexString(key.getChipRevisionId() & 0xFF).toUpperCase());

		press(operation(explorer, "PCI/PCIe Config-Registers"));
		waitFor("config registers not shown", 20, () -> find(PexDeviceEditor.mainFrame, PecDeviceEditorForm.class) != null);
		JTable table = find(find(PexDeviceEditor.mainFrame, PecDeviceEditorForm.class), JTable.class);
		waitFor("config registers not read", 20, () -> table.getRowCount() > 0 && "811110B5".equals(table.getModel().getValueAt(0, 6)));
		assertTrue(table.getRowCount() > 0);
	}
}
