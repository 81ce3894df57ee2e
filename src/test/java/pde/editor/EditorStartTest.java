package pde.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import pde.GuiTestSupport;
import pde.controls.PecAboutBox;

/**
 * The editor started the way PexDeviceEditor.main joins it: splash, managers, main frame with the
 * offline selector, and the licence wizard as no licence is stored (its Cancel closes it); Help >
 * About.
 */
public class EditorStartTest {

	@Test
	public void mainFrameShowsOfflineDevicesAndLicenceWizard() throws Exception {
		GuiTestSupport.startEditor();

		assertTrue(PexDeviceEditor.mainFrame.isShowing());
		// Set when the wizard appeared at start; no licence is stored.
		assertTrue(GuiTestSupport.licenceWizardAtStart);
		String[] devices = PexDeviceEditorMainFrame.deviceSelectorOffline.getActiveDeviceList();
		// Without a licence only these devices are offered offline.
		assertEquals("[8111, 8112, 8114]", Arrays.toString(devices));
	}

	@Test
	public void helpAboutOpens() throws Exception {
		GuiTestSupport.startEditor();
		GuiTestSupport.click(GuiTestSupport.button(PexDeviceEditor.mainFrame.getJMenuBar(), "About"));
		GuiTestSupport.waitFor("about box not shown", 10, () -> GuiTestSupport.showingWindow(PecAboutBox.class) != null);
		GuiTestSupport.close(GuiTestSupport.showingWindow(PecAboutBox.class));
	}
}
