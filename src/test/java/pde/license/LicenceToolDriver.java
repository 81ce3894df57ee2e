/*
 * Runs a licence tool inside a separate JVM and reports what it shows. run() is called from a test
 * and starts a child JVM with this class as main. It collects the child's output into a temporary
 * log and fails the caller unless the child ends with code 0. Inside the child, main() picks
 * wizard() or generator(). Each of these starts the tool's own main on another thread, then waits
 * for windows, clicks buttons and picks files through chooseFile(). Each message is read and
 * dismissed through closeMessage(), and every observation is printed by report() as one "DRIVER
 * step: text" line for the calling test to search.
 */
package pde.license;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import pde.GuiTestSupport;
import pde.controls.LicenseWizardMain;
import pde.license.ui.CustomerInfoPanel;
import pde.license.ui.LicenseGeneratorUI;
import pde.manager.PdeApplicationSettingMgr;

/**
 * Runs a licence tool by its own main in a JVM of its own (child of the test's JVM, which holds the
 * editor), uses it as its user does and prints what it shows as "DRIVER step: text" lines:
 *   wizard file.lic              LicenseWizardMain: OK with no file, then choose file, Decode, OK
 *   generator-missing            LicenseGeneratorUI opened without dev_list.txt
 *   generator file.lic           LicenseGeneratorUI: Generate License into the file, then File > Validate License
 */
public class LicenceToolDriver {

	/** Runs the driver in the working folder, with the extra folder (or null) on its classpath; gives its output. */
	public static String run(File workDir, File extraClasspath, String... args) throws Exception {
		// The extra folder is appended after the test's classpath, so a class found on both paths
		// is loaded from the test's copy.
		String cp = System.getProperty("java.class.path") + (extraClasspath == null ? "" : File.pathSeparator + extraClasspath);
		// The java launcher under java.home runs the child on the same JDK as the test.
		String[] command = Stream.concat(Stream.of(System.getProperty("java.home") + "/bin/java", "-cp", cp,
				LicenceToolDriver.class.getName()), Stream.of(args)).toArray(String[]::new);
		File log = File.createTempFile("licence-tool", ".log");
		try {
			// Output goes to a file rather than a pipe, so a child that prints a lot cannot block
			// on a full pipe; stderr is merged into the same log.
			Process p = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).redirectOutput(log).start();
			boolean ended = p.waitFor(120, TimeUnit.SECONDS);
			// A child that hangs is killed, and the test waits for it to end so the log is
			// complete before it is read.
			if (!ended)
				p.destroyForcibly().waitFor();
			String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
			// The whole log is the assertion message, so a failure shows every line the child
			// printed.
			assertTrue(out, ended && p.exitValue() == 0);
			return out;
		} finally {
			log.delete();
		}
	}

	public static void main(String[] args) throws Exception {
		// Any first argument other than "wizard" runs the generator; with "generator-missing"
		// there is no second argument, so lic is null.
		if (args[0].equals("wizard"))
			wizard(new File(args[1]).getAbsoluteFile());
		else
			generator(args.length > 1 ? new File(args[1]).getAbsoluteFile() : null);
		// The tools' windows keep AWT threads alive, so the child would not end without an
		// explicit exit.
		System.exit(0);
	}

	private static void wizard(File lic) throws Exception {
		// The tool's main runs on its own thread, so any modal dialog it opens does not block the
		// driver.
		new Thread(() -> LicenseWizardMain.main(new String[0])).start();
		GuiTestSupport.waitFor("wizard not shown", 20, () -> GuiTestSupport.showingWindow(LicenseWizardMain.class) != null);
		LicenseWizardMain wizard = GuiTestSupport.showingWindow(LicenseWizardMain.class);
		report("size", wizard.getWidth() + "x" + wizard.getHeight());
		GuiTestSupport.click(GuiTestSupport.button(wizard, "OK"));
		// Pressing OK before a file is chosen must bring up a message, and the wizard is then
		// expected to stay open.
		report("ok without file", closeMessage());
		report("still open", String.valueOf(wizard.isShowing()));

		GuiTestSupport.click(GuiTestSupport.button(wizard, "Choose File..."));
		chooseFile(lic);
		GuiTestSupport.click(GuiTestSupport.button(wizard, "Decode License"));
		report("decode", closeMessage());
		GuiTestSupport.click(GuiTestSupport.button(wizard, "OK"));
		report("ok", closeMessage());
		GuiTestSupport.waitFor("wizard still open", 20, () -> !wizard.isShowing());
		// The text is quoted, so an empty device list still shows as "".
		report("enabled devices", "\"" + find(JTextArea.class, wizard).getText() + "\"");
		// what the editor reads at its start
		Object stored = new PdeApplicationSettingMgr("../db/pde_app_settings.db").getObjectByKey("PDELicense");
		// The stored object is quoted, so a null or empty licence can be told apart in the output.
		report("stored licence", "\"" + stored + "\"");
	}

	private static void generator(File lic) throws Exception {
		new Thread(() -> LicenseGeneratorUI.main(new String[0])).start();
		// With no file, the generator is started in a folder without dev_list.txt. Its error
		// message is dismissed before the test waits for the window.
		if (lic == null)
			report("start", closeMessage());
		// The test waits for the customer panel as well as the window, because the window can show
		// before the panel is added.
		GuiTestSupport.waitFor("generator window not shown", 20, () -> GuiTestSupport.showingWindow(LicenseGeneratorUI.class) != null
				&& find(CustomerInfoPanel.class, GuiTestSupport.showingWindow(LicenseGeneratorUI.class)) != null);
		LicenseGeneratorUI ui = GuiTestSupport.showingWindow(LicenseGeneratorUI.class);
		CustomerInfoPanel customer = find(CustomerInfoPanel.class, ui);
		// String.valueOf prints null when the generator had no device list to read.
		report("devices", String.valueOf(customer.getAvailableDevicesList()));
		if (lic == null)
			return;

		// The first seven text fields, in component-tree order, get the values; a panel with fewer
		// fields would throw IndexOutOfBoundsException.
		SwingUtilities.invokeAndWait(() -> {
			String[] values = {"Test", "User", "Springfield", "XX", "US", "Lab", "Example"};
			ArrayList<JTextField> fields = new ArrayList<>();
			collect(customer, fields);
			for (int i = 0; i < values.length; i++)
				fields.get(i).setText(values[i]);
		});
		GuiTestSupport.click(GuiTestSupport.button(customer, " Select All"));
		GuiTestSupport.click(GuiTestSupport.button(customer, "Generate License"));
		// Generate License opens a file chooser, so the file must be picked before the result
		// message appears.
		chooseFile(lic);
		report("generate", closeMessage());
		report("written", lic.length() + " bytes");

		GuiTestSupport.click(GuiTestSupport.button(ui.getJMenuBar(), "Validate License"));
		chooseFile(lic);
		report("validate", closeMessage());
	}

	private static void report(String step, String text) {
		// Newlines are escaped so each report stays on one line, since the tests match whole lines
		// ending in a newline.
		System.out.println("DRIVER " + step + ": " + text.replace("\n", "\\n"));
	}

	private static void chooseFile(File file) throws Exception {
		GuiTestSupport.waitFor("file chooser not shown", 20, () -> dialogHolding(JFileChooser.class) != null);
		// dialogHolding has already checked that the content pane's first child is a JFileChooser,
		// so this cast holds.
		JFileChooser chooser = (JFileChooser) dialogHolding(JFileChooser.class).getContentPane().getComponent(0);
		// approveSelection closes the chooser as if the user had approved the file; both calls run
		// on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** Waits for the message dialog, closes it with OK and gives "title: message". */
	public static String closeMessage() throws Exception {
		GuiTestSupport.waitFor("no message shown", 20, () -> dialogHolding(JOptionPane.class) != null);
		JDialog dialog = dialogHolding(JOptionPane.class);
		// The message is read before OK is clicked, while the dialog is still open.
		String text = dialog.getTitle() + ": " + ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage();
		GuiTestSupport.click(GuiTestSupport.button(dialog, "OK"));
		// The wait ensures that the next closeMessage cannot find this same dialog again.
		GuiTestSupport.waitFor("message still shown", 10, () -> !dialog.isShowing());
		return text;
	}

	/** The showing dialog whose content is the given option pane or file chooser, or null. */
	public static JDialog dialogHolding(Class<? extends Component> type) {
		// Only the first child of each showing dialog's content pane is checked, and the first
		// dialog that matches is returned.
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
					&& type.isInstance(((JDialog) w).getContentPane().getComponent(0)))
				return (JDialog) w;
		return null;
	}

	public static <T extends Component> T find(Class<T> type, Container root) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			// The search is depth-first and returns the first match; a subtree that holds a match
			// is searched once to test it and again to return the result.
			if (c instanceof Container && find(type, (Container) c) != null)
				return find(type, (Container) c);
		}
		return null;
	}

	private static void collect(Container root, ArrayList<JTextField> fields) {
		// Text fields are collected in depth-first component order, and the search does not
		// descend into a text field.
		for (Component c : root.getComponents()) {
			if (c instanceof JTextField)
				fields.add((JTextField) c);
			else if (c instanceof Container)
				collect((Container) c, fields);
		}
	}
}
