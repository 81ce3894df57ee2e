package pde;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;
import org.noos.xing.mydoggy.Content;

import pde.controls.LicenseWizardMain;
import pde.controls.PecDeviceExplorer;
import pde.controls.PecDiffTool;
import pde.controls.PecEepromBrowseDialog;
import pde.controls.PecFormManager;
import pde.controls.PecNumericTextField;
import pde.controls.PecUserFormControl;
import pde.controls.model.PecDeviceEditorTableModel;
import pde.controls.model.PecVarAddrMmapEditorTableModel;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.editor.PexDeviceEditor;
import pde.manager.PdeMgrFactory;
import pde.manager.ServerMonitor;
import pde.remote.lib.PdeRemLib;

/**
 * Finds the program's own windows and controls, the way a user would see them.
 */
public final class GuiTestSupport {

	private GuiTestSupport() {}

	/** Whether the licence wizard opened when the editor of this test run started. */
	public static boolean licenceWizardAtStart;

	/**
	 * Starts the editor once per test run as PexDeviceEditor.main does (it starts its local device
	 * server too) and closes the licence wizard it opens. At the end of the run the editor leaves
	 * the server, which then stops.
	 */
	public static synchronized void startEditor() throws Exception {
		if (PexDeviceEditor.mainFrame != null)
			return;
		PexDeviceEditor.main(new String[0]);
		waitFor("main frame not shown", 60, () -> PexDeviceEditor.mainFrame != null && PexDeviceEditor.mainFrame.isShowing());
		waitFor("licence wizard not shown", 30, () -> showingWindow(LicenseWizardMain.class) != null);
		licenceWizardAtStart = true;
		click(button(showingWindow(LicenseWizardMain.class), "CANCEL"));
		waitFor("licence wizard still open", 10, () -> showingWindow(LicenseWizardMain.class) == null);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				ServerMonitor monitor = PdeMgrFactory.getInstance().getServerMonitor();
				monitor.getRemoteLibAt(monitor.getRemoteLibAddress()).shutdown(PdeMgrFactory.getInstance().getClientId());
			} catch (Exception e) {
				// no server was running
			}
		}));
	}

	/** Waits up to the given seconds for the condition, failing with the message. */
	public static void waitFor(String message, int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (Boolean.TRUE.equals(condition.call()))
				return;
			Thread.sleep(200);
		}
		fail(message);
	}

	/** The first showing window of the type, or null. */
	public static <T extends Window> T showingWindow(Class<T> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return type.cast(w);
		return null;
	}

	/** The first component under the root (menus included) that passes the test, or null. */
	public static Component first(Container root, Predicate<Component> test) {
		for (Component c : root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents()) {
			if (test.test(c))
				return c;
			if (c instanceof Container) {
				Component found = first((Container) c, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The components of the type under the root, in the order of the component tree. */
	public static <T> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		first(root, c -> {
			if (type.isInstance(c))
				found.add(type.cast(c));
			return false;
		});
		return found;
	}

	/** The first button or menu item whose text is the given text, menus included. */
	public static AbstractButton button(Container root, String text) {
		return (AbstractButton) first(root, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
	}

	/** The message that a dialog of the program shows (option pane or error pane), or null. */
	public static String message(Window dialog) {
		JOptionPane pane = find(dialog, JOptionPane.class);
		if (pane != null)
			return String.valueOf(pane.getMessage());
		JXErrorPane errorPane = find(dialog, JXErrorPane.class);
		return errorPane == null ? null : errorPane.getErrorInfo().getBasicErrorMessage();
	}

	/** Closes the window on the event thread. */
	public static void close(Window window) throws Exception {
		SwingUtilities.invokeAndWait(window::dispose);
	}

	/** The first button under the root that carries the action (toolbar buttons show no text). */
	public static AbstractButton button(Container root, Action action) {
		return (AbstractButton) first(root, c -> c instanceof AbstractButton && ((AbstractButton) c).getAction() == action);
	}

	/** The first showing component of the type under the root, or null. */
	public static <T> T find(Container root, Class<T> type) {
		return type.cast(first(root, c -> type.isInstance(c) && c.isShowing()));
	}

	/** The device explorer's operation button whose label has the text, or null. */
	public static Component operation(Container root, String text) {
		Component label = first(root, c -> c instanceof JLabel && text.equals(((JLabel) c).getText())
				&& c.getParent() instanceof AbstractButton);
		return label == null ? null : label.getParent();
	}

	/** Presses the mouse on the component, as the device explorer's operation buttons expect. */
	public static void press(Component c) {
		SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
	}

	/**
	 * Tools > Find Device(s) on localhost, once per test run; returns the device explorer with the
	 * found devices.
	 */
	public static synchronized PecDeviceExplorer findLocalDevices() throws Exception {
		startEditor();
		PecDeviceExplorer explorer = PecFormManager.getMgr().getDeviceExplorer();
		if (explorer.getDeviceKeyList() != null && explorer.getDeviceKeyList().length > 0)
			return explorer;
		if (!PdeMgrFactory.getInstance().getServerMonitor().isConnectedToServer())
			PdeMgrFactory.getInstance().startLocalServer();
		waitFor("not connected to the device server", 30, () -> PdeMgrFactory.getInstance().getServerMonitor().isConnectedToServer());
		click(button(PexDeviceEditor.mainFrame.getJMenuBar(), "Find Device(s)..."));
		waitFor("search form not shown", 10, () -> button(PexDeviceEditor.mainFrame, "Use localhost") != null);
		AbstractButton localhost = button(PexDeviceEditor.mainFrame, "Use localhost");
		if (!localhost.isSelected())
			click(localhost);
		click(button(PexDeviceEditor.mainFrame, "Find Device(s)"));
		waitFor("no device found", 30, () -> explorer.getDeviceKeyList() != null && explorer.getDeviceKeyList().length > 0);
		return explorer;
	}

	/** Selects the found device with the PCI device id in the device explorer. */
	public static PdeDeviceKey selectFoundDevice(int deviceId) throws Exception {
		PecDeviceExplorer explorer = findLocalDevices();
		PdeDeviceKey key = null;
		for (PdeDeviceKey k : PecFormManager.getMgr().getRemoteDeviceList())
			if (k.getPciDeviceId() == deviceId)
				key = k;
		explorer.getRemoteDeviceList().selectItem(key);
		final PdeDeviceKey selected = key;
		waitFor("device not selected", 10, () -> selected.equals(explorer.getRemoteDeviceList().getSelectedDeviceKey()));
		return key;
	}

	/** The key of the found device with the PCI device id and NT port type, as the device manager holds it. */
	public static PdeDeviceKey foundKey(int deviceId, PdeDevice.PdeNtPortType type) throws Exception {
		findLocalDevices();
		for (PdeDeviceKey k : PdeMgrFactory.getInstance().getDeviceManager().getRemoteDeviceKeys())
			if (k.getPciDeviceId() == deviceId && k.getNTPortType() == type)
				return k;
		throw new AssertionError("no device " + Integer.toHexString(deviceId) + " " + type);
	}

	/**
	 * Selects the found device of a licensed family in the device explorer and, behind the licence
	 * check, loads its operations as the explorer does for a licensed device
	 * (PdeDeviceManager.loadProperties), which shows its operation buttons. The explorer's own
	 * handling of the selection, queued on the event thread by selectItem, hides the buttons and may
	 * come after the first load, so the properties are loaded twice, as a user selecting it again.
	 */
	public static PdeDeviceKey selectBehindCheck(int deviceId, PdeDevice.PdeNtPortType type) throws Exception {
		PecDeviceExplorer explorer = findLocalDevices();
		PdeDeviceKey key = foundKey(deviceId, type);
		explorer.getRemoteDeviceList().selectItem(key);
		waitFor("device not selected", 10, () -> key.equals(explorer.getRemoteDeviceList().getSelectedDeviceKey()));
		for (int i = 0; i < 2; i++)
			onEdt(() -> {
				try {
					PdeMgrFactory.getInstance().getDeviceManager().loadProperties(deviceId, explorer);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
		return key;
	}

	/** Clicks the button on the event thread, without waiting for what it starts. */
	public static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	/**
	 * Presses the device explorer's operation button with the text and returns the form it opens
	 * (the selected document), once it differs from the one selected before.
	 */
	public static PecUserFormControl openOperation(PecDeviceExplorer explorer, String text) throws Exception {
		PecUserFormControl before = PecFormManager.getMgr().getCurrentControl();
		press(operation(explorer, text));
		waitFor(text + " not opened", 30, () -> PecFormManager.getMgr().getCurrentControl() != null
				&& PecFormManager.getMgr().getCurrentControl() != before);
		return PecFormManager.getMgr().getCurrentControl();
	}

	/** File > Close on the selected document, waiting until it is closed. */
	public static void closeSelectedForm() throws Exception {
		PecUserFormControl form = PecFormManager.getMgr().getCurrentControl();
		closeSelectedDocument();
		waitFor("form not closed", 10, () -> PecFormManager.getMgr().getCurrentControl() != form);
	}

	/** File > Close on the selected document, without waiting for what it asks. */
	public static void closeSelectedDocument() {
		SwingUtilities.invokeLater(() -> PecFormManager.getMgr().closeActiveDocument());
	}

	/** Waits for the showing dialog with the title and clicks its button with the text. */
	public static void answerDialog(String title, String buttonText) throws Exception {
		waitFor("no dialog " + title, 20, () -> showingDialog(title) != null);
		click(button(showingDialog(title), buttonText));
		waitFor("dialog " + title + " still open", 10, () -> showingDialog(title) == null);
	}

	/** The showing dialog with the title, or null. */
	public static JDialog showingDialog(String title) {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
				return (JDialog) w;
		return null;
	}

	/** The model row of the device editor table whose memory-mapped address is the address. */
	public static int rowAt(JTable table, long address) {
		String text = String.format("%08X", address);
		for (int r = 0; r < table.getModel().getRowCount(); r++)
			if (text.equals(String.valueOf(table.getModel().getValueAt(r, PecDeviceEditorTableModel.MMAP_ADDRESS_COLUMN))))
				return r;
		throw new AssertionError("no row at " + text);
	}

	/** The value shown in the device editor table for the address. */
	public static String valueAt(JTable table, long address) {
		return (String) table.getModel().getValueAt(rowAt(table, address), valueColumn(table));
	}

	/**
	 * The value column of the register table: the device editor's, or the one of the editors of the
	 * switch families (PecVarAddrMmapEditorTableModel; its Wr and Rd follow it as in the other).
	 */
	private static int valueColumn(JTable table) {
		return table.getModel() instanceof PecVarAddrMmapEditorTableModel ? PecVarAddrMmapEditorTableModel.VALUE_COLUMN
				: PecDeviceEditorTableModel.VALUE_COLUMN;
	}

	/**
	 * Enters the value in the row of the address and clicks its Wr, then enters 0 and clicks Rd:
	 * the row then shows what the device holds.
	 */
	public static void writeAndReadBack(JTable table, long address, String value) throws Exception {
		TableModel model = table.getModel();
		int row = rowAt(table, address);
		int col = valueColumn(table);
		SwingUtilities.invokeAndWait(() -> {
			model.setValueAt(value, row, col);
			model.setValueAt("Wr", row, col + 1);
		});
		SwingUtilities.invokeAndWait(() -> {
			model.setValueAt("0", row, col);
			model.setValueAt("Rd", row, col + 2);
		});
		waitFor("value not read back", 10, () -> value.equals(model.getValueAt(row, col)));
	}

	/** Runs the code on the event thread and waits for it. */
	public static void onEdt(Runnable code) throws Exception {
		SwingUtilities.invokeAndWait(code);
	}

	/** The first showing dialog that holds a showing component of the type, or null. */
	public static JDialog dialogWith(Class<?> type) {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && find((JDialog) w, type) != null)
				return (JDialog) w;
		return null;
	}

	/**
	 * In the file chooser the program shows, takes the filter of the file's extension (the program
	 * goes by the filter), selects the file and approves it.
	 */
	public static void chooseFile(File file) throws Exception {
		waitFor("file chooser not shown", 10, () -> dialogWith(JFileChooser.class) != null);
		JFileChooser chooser = find(dialogWith(JFileChooser.class), JFileChooser.class);
		onEdt(() -> {
			for (FileFilter filter : chooser.getChoosableFileFilters())
				if (filter instanceof FileNameExtensionFilter
						&& file.getName().endsWith("." + ((FileNameExtensionFilter) filter).getExtensions()[0]))
					chooser.setFileFilter(filter);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/**
	 * In the program's device dialog (PecEepromBrowseDialog) types the PCI device id into its
	 * filter, which selects the device, and presses Select Device.
	 */
	public static void selectTargetDevice(int deviceId) throws Exception {
		waitFor("device dialog not shown", 20, () -> showingWindow(PecEepromBrowseDialog.class) != null);
		PecEepromBrowseDialog dialog = showingWindow(PecEepromBrowseDialog.class);
		onEdt(() -> find(dialog, PecNumericTextField.class).setText(Integer.toHexString(deviceId)));
		waitFor("device not selected", 10,
				() -> dialog.getSelectedDevice() != null && dialog.getSelectedDevice().getPciDeviceId() == deviceId);
		click(button(dialog, "Select Device"));
		waitFor("device dialog still open", 10, () -> !dialog.isShowing());
	}

	/**
	 * In the toolbar's diff tool, FILE-TO-FILE: browses to the two files, clicks Click to Diff and
	 * answers the device dialog for each file with the device.
	 */
	public static void diffFiles(File first, File second, int deviceId) throws Exception {
		PecDiffTool diff = find(PexDeviceEditor.mainFrame, PecDiffTool.class);
		JComboBox<?> type = find(diff, JComboBox.class);
		onEdt(() -> type.setSelectedIndex(0));
		click(button(diff, "Browse File0..."));
		chooseFile(first);
		click(button(diff, "Browse File1..."));
		chooseFile(second);
		click(button(diff, "Click to Diff"));
		selectTargetDevice(deviceId);
		selectTargetDevice(deviceId);
	}

	/**
	 * In the toolbar's diff tool, FILE-TO-EEPROM: browses to the file and to the device's EEPROM,
	 * clicks Click to Diff and answers the device dialog for the file with the device.
	 */
	public static void diffFileToEeprom(File file, int deviceId) throws Exception {
		PecDiffTool diff = find(PexDeviceEditor.mainFrame, PecDiffTool.class);
		JComboBox<?> type = find(diff, JComboBox.class);
		onEdt(() -> type.setSelectedIndex(1));
		click(button(diff, "Browse File..."));
		chooseFile(file);
		click(button(diff, "Browse EEPROM..."));
		selectTargetDevice(deviceId);
		click(button(diff, "Click to Diff"));
		selectTargetDevice(deviceId);
	}

	/** Clicks the button with the text in the program's question dialog (JOptionPane). */
	public static void answer(String buttonText) throws Exception {
		waitFor("question not shown", 20, () -> dialogWith(JOptionPane.class) != null);
		JDialog dialog = dialogWith(JOptionPane.class);
		click(button(dialog, buttonText));
		waitFor("question still open", 10, () -> !dialog.isShowing());
	}

	/** Waits for the program's message dialog (a JXErrorPane), closes it and returns what it said. */
	public static ErrorInfo closeMessage() throws Exception {
		waitFor("message not shown", 20, () -> dialogWith(JXErrorPane.class) != null);
		JDialog dialog = dialogWith(JXErrorPane.class);
		ErrorInfo info = find(dialog, JXErrorPane.class).getErrorInfo();
		onEdt(dialog::dispose);
		return info;
	}

	/** Closes the form's document the way File > Close does. */
	public static void closeForm(Component form) throws Exception {
		onEdt(() -> {
			Content content = PecFormManager.getMgr().getContentManager().getContentByComponent(form);
			if (content != null) {
				content.setSelected(true);
				PecFormManager.getMgr().closeActiveDocument();
			}
		});
	}

	/** Brings the left side tool window ("Devices Found" or "Offline Mode") to the front. */
	public static void showToolWindow(String name) throws Exception {
		onEdt(() -> PecFormManager.getMgr().getToolWindowManager().getToolWindow(name).setActive(true));
	}

	/** The device layer the editor is connected to (the device stand-in behind the local server). */
	public static PdeRemLib remoteLib() throws Exception {
		ServerMonitor monitor = PdeMgrFactory.getInstance().getServerMonitor();
		return monitor.getRemoteLibAt(monitor.getRemoteLibAddress());
	}
}
