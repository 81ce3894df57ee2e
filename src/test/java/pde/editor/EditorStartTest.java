package pde.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pde.GuiTestSupport.button;
import static pde.GuiTestSupport.click;
import static pde.GuiTestSupport.showingWindow;
import static pde.GuiTestSupport.waitFor;

import java.util.Arrays;

import org.junit.Test;

import pde.controls.LicenseWizardMain;

/**
 * The editor started the way PexDeviceEditor.main joins it: splash, managers, main frame with the
 * offline selector, and the licence wizard as no licence is stored.
 */
public class EditorStartTest {

	@Test
	public void mainFrameShowsOfflineDevicesAndLicenceWizard() throws Exception {
		PexDeviceEditor.main(new String[0]);

		waitFor("main frame not shown", 60, () -> PexDeviceEditor.mainFrame != null && PexDeviceEditor.mainFrame.isShowing());
		String[] devices = PexDeviceEditorMainFrame.deviceSelectorOffline.getActiveDeviceList();
		assertEquals("[8111, 8112, 8114]", Arrays.toString(devices));

		waitFor("licence wizard not shown", 30, () -> showingWindow(LicenseWizardMain.class) != null);
		click(button(showingWindow(LicenseWizardMain.class), "CANCEL"));
		waitFor("licence wizard still open", 10, () -> showingWindow(LicenseWizardMain.class) == null);
		assertTrue(PexDeviceEditor.mainFrame.isShowing());
	}
}
