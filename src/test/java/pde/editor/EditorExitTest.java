/*
 * Checks File > Exit end to end in a separate JVM. The test first writes a settings database that
 * holds only a loopback address list and sets its modification time to 0. It also deletes
 * workspace.xml. It then starts a child JVM whose main class is this class. The child's main
 * starts the editor the usual way and clicks Exit. Exit must end that process with code 0 before
 * the child's own fallback exit with code 3 runs. The test then checks that the settings file was
 * rewritten and that the workspace file exists.
 */
package pde.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pde.GuiTestSupport.button;
import static pde.GuiTestSupport.click;
import static pde.GuiTestSupport.waitFor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import pde.manager.PdeApplicationSettingMgr.ApplicationSettingType;

/**
 * File > Exit stores the settings and the workspace and ends the editor's process.
 */
public class EditorExitTest {

	/** Runs in the editor's own process: starts it as main does, then picks File > Exit. */
	public static void main(String[] args) throws Exception {
		// main() only runs inside the child JVM that the test starts, never under JUnit itself.
		PexDeviceEditor.main(args);
		waitFor("main frame not shown", 60, () -> PexDeviceEditor.mainFrame != null && PexDeviceEditor.mainFrame.isShowing());
		click(button(PexDeviceEditor.mainFrame.getJMenuBar(), "Exit"));
		// If Exit does not end the process, this sleep runs out and the child exits with code 3,
		// which fails the exit-code assertion.
		Thread.sleep(60000);
		System.exit(3);
	}

	@Test
	public void exitStoresSettingsAndEndsTheProcess() throws Exception {
		File settings = new File("../db/pde_app_settings.db");
		File workspace = new File("workspace.xml");
		workspace.delete();
		Hashtable<ApplicationSettingType, Object> stored = new Hashtable<ApplicationSettingType, Object>();
		ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();
		addresses.add(InetAddress.getLoopbackAddress());
		stored.put(ApplicationSettingType.IPAddressList, addresses);
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(settings))) {
			oos.writeObject(stored);
		}
		// With the time set to 0, any write by the editor leaves a later time, which the check
		// after exit relies on.
		settings.setLastModified(0);
		try {
			// The module flags let the child load the patched java.desktop classes from the patch
			// folder and reach sun.awt.
			Process editor = new ProcessBuilder("java", "--patch-module", "java.desktop=patch",
					"--add-exports", "java.desktop/sun.awt=ALL-UNNAMED", "-Djava.library.path=.", "-cp", System.getProperty("java.class.path"),
					EditorExitTest.class.getName()).inheritIO().start();
			// The 90-second limit covers editor startup plus the child's 60-second fallback.
			assertTrue("editor did not end", editor.waitFor(90, TimeUnit.SECONDS));
			assertEquals(0, editor.exitValue());
			assertTrue("settings not stored", settings.lastModified() > 0);
			assertTrue("workspace not saved", workspace.exists());
		} finally {
			// Only the settings file is removed here; workspace.xml stays until the next run
			// deletes it.
			settings.delete();
		}
	}
}
