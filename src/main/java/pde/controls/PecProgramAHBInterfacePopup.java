/*
 * Wraps a PecAHBProgramInterface panel in a dialog owned by the editor's main frame, set up in
 * EepromEditor mode for the given device proxy. Its saveAHBRegisters forwards offset and value
 * pairs to the owning PecRegSelectorList, and cancelForm disposes the dialog.
 */
package pde.controls;

import java.util.ArrayList;

import javax.swing.JDialog;

import pde.device.lib.PdeDeviceProxy;
import pde.editor.PexDeviceEditor;
import pde.manager.DeviceOperations;
import pde.utilities.PdeNameValuePair;

public class PecProgramAHBInterfacePopup extends JDialog {

	private static final long serialVersionUID = -3221871609750770567L;
	private PecAHBProgramInterface pecAHBProgramInterface = new PecAHBProgramInterface();

	private PecRegSelectorList parent;

	public PecProgramAHBInterfacePopup(PecRegSelectorList parent,
			PdeDeviceProxy proxy) {
		super(PexDeviceEditor.mainFrame);

		initializeComponent();
		initializeForm(proxy);
		// parent is assigned only after initializeForm returns, so saveAHBRegisters relies on
		// being called later.
		this.parent = parent;
	}

	private void initializeComponent() {
		// Replaces the panel made by the field initializer, so only this instance is shown and
		// initialized.
		pecAHBProgramInterface = new PecAHBProgramInterface();
		add(pecAHBProgramInterface);
		pack();
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	public void initializeForm(PdeDeviceProxy proxy) {

		pecAHBProgramInterface.initializeForm(this,
				DeviceOperations.EepromEditor, proxy);
	}

	public void saveAHBRegisters(ArrayList<PdeNameValuePair> offsetDataList)
			throws Exception {
		parent.saveAhBRegisters(offsetDataList);
	}

	public void cancelForm() {
		dispose();
	}

}
