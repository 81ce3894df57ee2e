/*
 * Finds the device with ID 0x10D3 among the server's keys, selects it in the explorer and checks
 * its config view: header values, the description shown at each capability along the chain from
 * offset 0x34, and a write and read-back at 0x3C, before closing the form.
 */
package pde.controls;

import static org.junit.Assert.assertEquals;
import static pde.GuiTestSupport.closeSelectedForm;
import static pde.GuiTestSupport.find;
import static pde.GuiTestSupport.openOperation;
import static pde.GuiTestSupport.rowAt;
import static pde.GuiTestSupport.valueAt;
import static pde.GuiTestSupport.waitFor;
import static pde.GuiTestSupport.writeAndReadBack;

import javax.swing.JTable;

import org.junit.Test;

import pde.GuiTestSupport;
import pde.controls.model.PecDeviceEditorTableModel;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.manager.PdeMgrFactory;

/**
 * The PCI config view of a non-PLX PCI device (a type 0 endpoint of another vendor) the editor
 * finds on its local device server; no licence is stored.
 */
public class NonPlxDeviceTest {

	@Test
	public void pciConfigViewListsTheHeaderAndCapabilitiesAndWrites() throws Exception {
		PecDeviceExplorer explorer = GuiTestSupport.findLocalDevices();
		// key stays null if no device has ID 0x10D3, and the type assertion below then fails with
		// a NullPointerException.
		PdeDeviceKey key = null;
		for (PdeDeviceKey k : PdeMgrFactory.getInstance().getDeviceManager().getRemoteDeviceKeys())
			if (k.getPciDeviceId() == 0x10D3)
				key = k;
		assertEquals(PdeDevice.PdeDeviceTypes.PexPciType0, key.getPdeDevType());
		explorer.getRemoteDeviceList().selectItem(key);
		// A final copy is needed because key is reassigned in the loop and a lambda captures only
		// effectively final variables.
		final PdeDeviceKey selected = key;
		waitFor("device not selected", 10, () -> selected.equals(explorer.getRemoteDeviceList().getSelectedDeviceKey()));

		JTable table = find(openOperation(explorer, "PCI/PCIe Config-Registers"), JTable.class);
		waitFor("config registers not read", 20, () -> table.getRowCount() > 0);
		assertEquals("10D38086", valueAt(table, 0x00));
		assertEquals("000000C8", valueAt(table, 0x34));
		// The capability chain: PM 0xC8 -> MSI 0xD0 -> PCI Express 0xE0, then AER at 0x100
		assertEquals("Power Management Capabilities", description(table, 0xC8));
		assertEquals("MSI Message Control", description(table, 0xD0));
		assertEquals("PCI Express Capabilities", description(table, 0xE0));
		assertEquals("AER Extended Capability Header", description(table, 0x100));
		assertEquals("00010001", valueAt(table, 0x100));

		writeAndReadBack(table, 0x3C, "0000010A");
		closeSelectedForm();
	}

	/**
	 * Finds the row by address through rowAt and returns its description column, cast to String.
	 */
	private static String description(JTable table, long address) {
		return (String) table.getModel().getValueAt(rowAt(table, address), PecDeviceEditorTableModel.DESCRIPTION_COLUMN);
	}
}
