package pde.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pde.GuiTestSupport.button;
import static pde.GuiTestSupport.click;
import static pde.GuiTestSupport.dialogWith;
import static pde.GuiTestSupport.find;
import static pde.GuiTestSupport.onEdt;
import static pde.GuiTestSupport.operation;
import static pde.GuiTestSupport.press;
import static pde.GuiTestSupport.showingWindow;
import static pde.GuiTestSupport.waitFor;

import java.awt.Component;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.RemoteException;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pde.GuiTestSupport;
import pde.controls.systree.PecSysTreeViewForm;
import pde.device.lib.PdeDeviceKey;
import pde.editor.PexDeviceEditor;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PdeRemLib;

/**
 * Jobs on the devices the editor finds on its local device server (the device stand-in).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FoundDevicesTest {

	/**
	 * Column of the register value; the column after it holds the row's Wr button.
	 */
	private static final int VALUE = 6;

	private static TableModel openRegisters(String operation) throws Exception {
		PecDeviceExplorer explorer = GuiTestSupport.findLocalDevices();
		GuiTestSupport.selectFoundDevice(0x8111);
		press(operation(explorer, operation));
		waitFor(operation + " not shown", 20, () -> find(PexDeviceEditor.mainFrame, PecDeviceEditorForm.class) != null);
		JTable table = find(find(PexDeviceEditor.mainFrame, PecDeviceEditorForm.class), JTable.class);
		// The expected value in row 0's value column marks the read as done.
		waitFor(operation + " not read", 20, () -> table.getRowCount() > 0 && "811110B5".equals(table.getModel().getValueAt(0, VALUE)));
		return table.getModel();
	}

	/**
	 * Matches column 1, the address column, as eight-digit hex text such as 0000003C; returns -1
	 * when no row matches.
	 */
	private static int row(TableModel model, String address) {
		for (int r = 0; r < model.getRowCount(); r++)
			if (address.equals(String.valueOf(model.getValueAt(r, 1))))
				return r;
		return -1;
	}

	@Test
	public void a_findDevicesListsThe8111AndItsConfigRegistersWrite() throws Exception {
		PdeDeviceKey key = GuiTestSupport.selectFoundDevice(0x8111);
		// The found 8111 must sit at bus 1, slot 0, function 0 with revision AA; the 0xFF mask
		// keeps only the low byte, so a sign-extended revision still prints as two digits.
		assertEquals("1/0/0 AA", key.getPciBus() + "/" + key.getPciSlot() + "/" + key.getPciFunction() + " "
				+ Integer.toHexString(key.getChipRevisionId() & 0xFF).toUpperCase());

		TableModel model = openRegisters("PCI/PCIe Config-Registers");
		// 0x3C is looked up by its address text, not by a fixed row index.
		int line = row(model, "0000003C");
		assertEquals("000000FF", model.getValueAt(line, VALUE));
		// typed into the value cell, then the row's Wr button
		SwingUtilities.invokeAndWait(() -> model.setValueAt("000000AB", line, VALUE));
		SwingUtilities.invokeAndWait(() -> model.setValueAt("Wr", line, VALUE + 1));
		// Gives the write time to reach the device before Refresh reads the registers back.
		Thread.sleep(500);
		click(button(PexDeviceEditor.mainFrame, PecActionManager.getInstance().getRefreshAction()));
		waitFor("written value not read back", 10, () -> "000000AB".equals(model.getValueAt(line, VALUE)));
		// on the device itself
		assertEquals(0xAB, PdeMgrFactory.getInstance().getServerMonitor().getRemLibImpl(null)
				.configRead(GuiTestSupport.selectFoundDevice(0x8111).getPlxKey().deviceHandle, 0x3C) & 0xFF);
	}

	@Test
	public void b_memoryMappedRegistersShowTheDevice() throws Exception {
		TableModel model = openRegisters("MemoryMapped-Registers");
		assertEquals("00710010", model.getValueAt(row(model, "00000060"), VALUE));

		// File > Save As with "All Files" chosen: the name's extension names the format
		File saved = new File(System.getProperty("java.io.tmpdir"), "pde-mmap-8111.txt");
		// Deleted first so the length wait below only passes for a file this Save As wrote.
		saved.delete();
		click(button(PexDeviceEditor.mainFrame.getJMenuBar(), "Save As"));
		waitFor("file chooser not shown", 10, () -> dialogWith(JFileChooser.class) != null);
		JFileChooser chooser = find(dialogWith(JFileChooser.class), JFileChooser.class);
		onEdt(() -> {
			// With the accept-all filter no filter format applies; upper-casing the content lets
			// the check pass whatever hex case the file uses.
			chooser.setFileFilter(chooser.getAcceptAllFileFilter());
			chooser.setSelectedFile(saved);
			chooser.approveSelection();
		});
		waitFor("registers not saved", 10, () -> saved.length() > 0);
		assertTrue(new String(Files.readAllBytes(saved.toPath())).toUpperCase().contains("00710010"));
		saved.delete();
	}

	@Test
	public void bb_configRegistersSaveAsWithThePreselectedFilterWritesText() throws Exception {
		openRegisters("PCI/PCIe Config-Registers");
		File saved = new File(System.getProperty("java.io.tmpdir"), "pde-config-8111");
		// With the preselected filter kept, the file is expected at the chosen name plus .txt.
		File written = new File(saved.getPath() + ".txt");
		written.delete();
		click(button(PexDeviceEditor.mainFrame.getJMenuBar(), "Save As"));
		// a name without an extension: the filter the dialog preselects stays
		GuiTestSupport.chooseFile(saved);
		waitFor("registers not saved as text", 10, () -> written.length() > 0);
		assertTrue(new String(Files.readAllBytes(written.toPath())).toUpperCase().contains("811110B5"));
		written.delete();
	}

	@Test
	public void c_systemTreeShowsThe8111AndItsPcieCapability() throws Exception {
		GuiTestSupport.findLocalDevices();
		click(button(PexDeviceEditor.mainFrame, PecActionManager.getInstance().getTreeViewAction()));
		waitFor("tree view not shown", 10, () -> find(PexDeviceEditor.mainFrame, PecSysTreeViewForm.class) != null);
		JTabbedPane tabs = find(find(PexDeviceEditor.mainFrame, PecSysTreeViewForm.class), JTabbedPane.class);
		// Tab 1 must be the PCIe capability view before it is selected.
		assertEquals("PCIe Capabilities", tabs.getTitleAt(1));
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(1));
		waitFor("8111 and its PCI Express capability not shown", 20, () -> {
			// Each top-level entry of the tab is searched with the text of all its labels joined,
			// since the device name and the capability line can sit in different labels of one
			// entry.
			for (Component c : ((java.awt.Container) tabs.getComponentAt(1)).getComponents())
				if (labelText(c).contains("8111-10B5") && labelText(c).contains("[addr 0060] :   [id 10] PCI Express"))
					return true;
			return false;
		});
	}

	/**
	 * Depth-first join of every JLabel's text under c with no separator; a null label text becomes
	 * "null" through String.valueOf.
	 */
	private static String labelText(Component c) {
		if (c instanceof JLabel)
			return String.valueOf(((JLabel) c).getText());
		String text = "";
		if (c instanceof java.awt.Container)
			for (Component k : ((java.awt.Container) c).getComponents())
				text += labelText(k);
		return text;
	}

	@Test
	public void d_serverButtonStopsAndRestartsTheLocalServer() throws Exception {
		GuiTestSupport.findLocalDevices();
		// The stub of the running server is kept so that, after the restart, the test can show
		// this old server no longer answers.
		PdeRemLib stopped = GuiTestSupport.remoteLib();
		click(button(PexDeviceEditor.mainFrame, PecActionManager.getInstance().getStartStopServerAction()));
		waitFor("server not stopped", 20, () -> !PdeMgrFactory.getInstance().getServerMonitor().isConnectedToServer());

		// started again as soon as the status shows it stopped
		click(button(PexDeviceEditor.mainFrame, PecActionManager.getInstance().getStartStopServerAction()));
		// Clicking while stopped starts the server and the editor asks whether to rescan; the
		// device list is taken before Yes so a new array can be told apart by identity.
		waitFor("rescan not asked", 20, () -> showingWindow(JDialog.class) != null);
		PdeDeviceKey[] before = PecFormManager.getMgr().getRemoteDeviceList();
		click(button(showingWindow(JDialog.class), "Yes"));
		// Being connected is not enough: the device list must be a different, non-empty array,
		// which shows the rescan has run.
		waitFor("server not restarted", 40, () -> PdeMgrFactory.getInstance().getServerMonitor().isConnectedToServer()
				&& PecFormManager.getMgr().getRemoteDeviceList() != before && PecFormManager.getMgr().getRemoteDeviceList().length > 0);
		// the stopped server has ended, and one server answers in its place
		waitFor("stopped server still running", 10, () -> {
			// A RemoteException from the old stub means its server has ended; a normal return
			// keeps the wait polling.
			try {
				stopped.isAlive();
				return false;
			} catch (RemoteException e) {
				return true;
			}
		});
		assertTrue(GuiTestSupport.remoteLib().isAlive());
	}

	@Test
	public void e_findWithNoServerReportsNoDevices() throws Exception {
		GuiTestSupport.findLocalDevices();
		click(button(PexDeviceEditor.mainFrame, PecActionManager.getInstance().getStartStopServerAction()));
		// Waits for port 10025 to close, not only for the monitor to disconnect, so the search
		// below meets no server.
		waitFor("server not stopped", 20, () -> !listening());

		click(button(PexDeviceEditor.mainFrame.getJMenuBar(), "Find Device(s)..."));
		waitFor("search form not shown", 10, () -> find(PexDeviceEditor.mainFrame, PecRemoteSearchForm.class) != null);
		PecRemoteSearchForm form = find(PexDeviceEditor.mainFrame, PecRemoteSearchForm.class);
		if (button(form, "Use localhost").isSelected())
			click(button(form, "Use localhost"));
		// this machine, not the loopback address for which the form starts the local server
		SwingUtilities.invokeAndWait(() -> find(form, IPAddressField.class).setIpAddressString("0.0.0.0"));
		click(button(form, "Find Device(s)"));
		// With no server at the given address, the search ends in a message dialog whose text must
		// start with No devices found.
		waitFor("no-devices message not shown", 30, () -> showingWindow(JDialog.class) != null);
		String message = GuiTestSupport.message(showingWindow(JDialog.class));
		assertTrue(message, message.startsWith("No devices found"));
		GuiTestSupport.close(showingWindow(JDialog.class));
		// Both buttons must be usable again before localhost is chosen.
		waitFor("form not enabled again", 10, () -> button(form, "Find Device(s)").isEnabled() && button(form, "Use localhost").isEnabled());

		// localhost again: the form starts the local server
		click(button(form, "Use localhost"));
		waitFor("localhost not chosen", 10, () -> button(form, "Use localhost").isSelected());
		click(button(form, "Find Device(s)"));
		waitFor("devices not found again", 40, () -> PdeMgrFactory.getInstance().getServerMonitor().isConnectedToServer()
				&& PecFormManager.getMgr().getDeviceExplorer().getDeviceKeyList().length > 0);
	}

	private static boolean listening() {
		// Any failure to connect counts as not listening; a successful socket is closed at once by
		// try-with-resources.
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 10025)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
