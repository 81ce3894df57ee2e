package pde.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import pde.GuiTestSupport;

/**
 * The editor started the way PexDeviceEditor.main joins it: splash, managers, main frame with the
 * offline selector, and the licence wizard as no licence is stored (its Cancel closes it).
 */
public class EditorStartTest {

	@Test
	public void mainFrameShowsOfflineDevicesAndLicenceWizard() throws Exception {
		GuiTestSupport.startEditor();

		assertTrue(PexDeviceEditor.mainFrame.isShowing());
		assertTrue(GuiTestSupport.licenceWizardAtStart);
		String[] devices = PexDeviceEditorMainFrame.deviceSelectorOffline.getActiveDeviceList();
		assertEquals("[8111, 8112, 8114]", Arrays.toString(devices));
	}
}
