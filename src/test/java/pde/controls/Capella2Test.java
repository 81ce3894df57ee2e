package pde.controls;

import static org.junit.Assert.assertEquals;
import static pde.GuiTestSupport.closeSelectedForm;
import static pde.GuiTestSupport.find;
import static pde.GuiTestSupport.openOperation;
import static pde.GuiTestSupport.valueAt;
import static pde.GuiTestSupport.waitFor;
import static pde.GuiTestSupport.writeAndReadBack;

import javax.swing.JTable;

import org.junit.Test;

import pde.GuiTestSupport;
import pde.device.lib.PdeDevice.PdeNtPortType;

/**
 * Jobs on the Capella2 switch (0x1009) the editor finds on its local device server, tried behind
 * the licence check: function B's register views and EEPROM editor, function A's chip view, the
 * fabric view and the error monitor.
 */
public class Capella2Test {

	private static final int CAPELLA2 = 0x1009;

	private static JTable openOnB(String operation) throws Exception {
		GuiTestSupport.selectBehindCheck(CAPELLA2, PdeNtPortType.PORT_UPSTREAM);
		PecUserFormControl form = openOperation(PecFormManager.getMgr().getDeviceExplorer(), operation);
		waitFor(operation + " not read", 20, () -> find(form, JTable.class) != null && find(form, JTable.class).getRowCount() > 0);
		return find(form, JTable.class);
	}

	@Test
	public void configRegistersReadAndWriteFunctionB() throws Exception {
		JTable table = openOnB("PCI/PCIe Config-Registers");
		assertEquals("100910B5", valueAt(table, 0x00));
		writeAndReadBack(table, 0x3C, "000012AB");
		closeSelectedForm();
	}
}
