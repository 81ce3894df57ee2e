/*
 * Runs the licence wizard with a licence file the validator refuses. makeLicence writes that file
 * into a fresh temporary folder and records the validator's refusal text, and both tests expect
 * that exact text in the wizard's messages. One test drives the wizard inside the running editor
 * and checks both valid-device lists afterwards; the other runs its main in a separate JVM through
 * LicenceToolDriver and matches the lines the driver prints.
 */
package pde.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pde.GuiTestSupport;
import pde.editor.PexDeviceEditor;
import pde.editor.PexDeviceEditorMainFrame;
import pde.license.LicenceToolDriver;
import pde.license.LicenseValidator;
import pde.manager.PdeMgrFactory;

/**
 * The licence wizard, from the editor's Tools menu and run on its own: the validator refuses every
 * licence, so no device is enabled beyond the licence-free ones.
 */
public class LicenseWizardMainTest {

	private Path dir;
	private File lic;
	private String refusal;

	@Before
	public void makeLicence() throws Exception {
		// toRealPath gives the folder's canonical path, so lic and the folders built from dir
		// carry no symbolic-link parts.
		dir = Files.createTempDirectory("pde-wizard").toRealPath();
		lic = dir.resolve("PDELicense.lic").toFile();
		Files.write(lic.toPath(), new byte[] {0x50, 0x44, 0x45, 0x01, 0x02, 0x03});
		// Building a validator must throw for this file; its message is kept so the wizard's
		// errors can be compared word for word.
		try {
			new LicenseValidator(lic);
			fail("a licence was accepted");
		} catch (Exception e) {
			refusal = e.getLocalizedMessage();
		}
		assertNotNull(refusal);
	}

	@After
	public void deleteFolder() throws Exception {
		try (Stream<Path> files = Files.walk(dir)) {
			// Reverse order deletes entries before their folders, as a folder only deletes once
			// empty; the walk stream is closed by try-with-resources.
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	@Test
	public void toolsWizardShowsRefusalAndKeepsLicenceFreeDevices() throws Exception {
		GuiTestSupport.startEditor();
		GuiTestSupport.click(GuiTestSupport.button(PexDeviceEditor.mainFrame.getJMenuBar(), "Run License Wizard"));
		GuiTestSupport.waitFor("wizard not shown", 10, () -> GuiTestSupport.showingWindow(LicenseWizardMain.class) != null);
		LicenseWizardMain wizard = GuiTestSupport.showingWindow(LicenseWizardMain.class);

		GuiTestSupport.click(GuiTestSupport.button(wizard, "Choose File..."));
		GuiTestSupport.waitFor("file chooser not shown", 10, () -> LicenceToolDriver.dialogHolding(JFileChooser.class) != null);
		JFileChooser chooser = (JFileChooser) LicenceToolDriver.dialogHolding(JFileChooser.class).getContentPane().getComponent(0);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(lic);
			chooser.approveSelection();
		});
		GuiTestSupport.click(GuiTestSupport.button(wizard, "Decode License"));
		assertEquals("License Validation Error: " + refusal, LicenceToolDriver.closeMessage());
		JTextArea enabledDevices = LicenceToolDriver.find(JTextArea.class, wizard);
		assertEquals("", enabledDevices.getText());

		// OK decodes once more, stores the empty device list and closes the wizard
		GuiTestSupport.click(GuiTestSupport.button(wizard, "OK"));
		assertEquals("License Validation Error: " + refusal, LicenceToolDriver.closeMessage());
		GuiTestSupport.waitFor("wizard still open", 10, () -> !wizard.isShowing());
		assertEquals("", enabledDevices.getText());
		// After the refused licence the device manager and the offline selector both list just
		// 8111, 8112 and 8114.
		assertEquals("[8111, 8112, 8114]", PdeMgrFactory.getInstance().getDeviceManager().getValidDevicesList().toString());
		assertEquals("[8111, 8112, 8114]", Arrays.toString(PexDeviceEditorMainFrame.deviceSelectorOffline.getActiveDeviceList()));
	}

	/** main in a JVM of its own, working in bin/ of an install folder whose db/ receives the settings. */
	@Test
	public void mainAsksForFileThenShowsRefusalAndStoresNoDevice() throws Exception {
		File bin = dir.resolve("bin").toFile();
		// The driver works in bin/ and the settings go to its sibling db/, so both must be
		// created; mkdir returns false if either already exists.
		assertTrue(bin.mkdir() && dir.resolve("db").toFile().mkdir());

		String out = LicenceToolDriver.run(bin, null, "wizard", lic.getPath());
		// Every expected line ends with a newline, so a prefix of a longer output line cannot
		// match.
		assertTrue(out, out.contains("DRIVER size: 525x420\n"));
		assertTrue(out, out.contains("DRIVER ok without file: Message: The file specified is invalid, please select the right file.\n"));
		assertTrue(out, out.contains("DRIVER still open: true\n"));
		assertTrue(out, out.contains("DRIVER decode: License Validation Error: " + refusal + "\n"));
		assertTrue(out, out.contains("DRIVER ok: License Validation Error: " + refusal + "\n"));
		assertTrue(out, out.contains("DRIVER enabled devices: \"\"\n"));
		assertTrue(out, out.contains("DRIVER stored licence: \"\"\n"));
	}
}
