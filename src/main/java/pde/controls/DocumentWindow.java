/*
 * Builds one tab in a docking content manager and sets the shared toolbar and menu action states
 * to suit it. show() adds the stored control as a tab under formKey, titled with operationText,
 * then sets the PecActionManager singleton's flags. Some flags are set as general defaults and
 * others are chosen by comparing the tab title with operation descriptions. activate() finds the
 * same tab again by formKey, selects it and reapplies only the save, search and refresh flags for
 * that title. show() must run first, because activate() assumes the tab already exists.
 */
package pde.controls;

import java.util.logging.Level;

import javax.swing.JComponent;

import org.noos.xing.mydoggy.Content;
import org.noos.xing.mydoggy.ContentManager;
import org.noos.xing.mydoggy.TabbedContentUI;

import pde.manager.DeviceOperations;
import pde.utilities.PdeLogHandler;

/**
 * Holds only what is needed to create or reselect the tab; the component adds no children of its
 * own.
 */
public class DocumentWindow extends JComponent {

	private static final long	serialVersionUID	= -5546878838953747580L;

	private ContentManager		contentManager;
	private String				operationText		= null;
	/**
	 * Used as the content id both when the tab is added in show() and when it is looked up in
	 * activate().
	 */
	private String				formKey				= null;
	private PecUserFormControl	operationControl	= null;

	/**
	 * Stores operationText exactly as given, while setOperationText upper-cases it, so the two
	 * routes can give different tab titles.
	 */
	public DocumentWindow(ContentManager dockMgr, String formKey, String operationText, PecUserFormControl operationControl)
	{
		this.contentManager = dockMgr;
		this.formKey = formKey;
		this.operationControl = operationControl;
		this.operationText = operationText;
	}

	public String getOperationText() {

		return operationText;
	}

	public void setOperationText(String operationText) {

		// A null argument throws NullPointerException here.
		this.operationText = operationText.toUpperCase();
	}

	public String getFormKey() {

		return formKey;
	}

	public void setFormKey(String formKey) {

		this.formKey = formKey;
	}

	public PecUserFormControl getOperationControl() {

		return operationControl;
	}

	public void setOperationControl(PecUserFormControl operationControl) {

		this.operationControl = operationControl;
	}

	public void activate() {
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "#### ACTIVATE DOC WINDOW....... " + formKey);
		// The lookup result is dereferenced without a null check, so show() must already have
		// added a tab under this key.
		Content content = contentManager.getContent(formKey);
		content.setSelected(true);
		// Titles are matched the same way as in show(), with prefixes and case-insensitive checks,
		// so each tab gets the same save, search and refresh state it had when shown.
		if (content.getTitle().equalsIgnoreCase(DeviceOperations.TreeView.getOperationDescription())
				|| content.getTitle().startsWith(DeviceOperations.ChipView.getOperationDescription())
				|| content.getTitle().startsWith(DeviceOperations.FabricView.getOperationDescription())
				|| content.getTitle().startsWith(DeviceOperations.GlobalErrorMon.getOperationDescription())) {
			PecActionManager.getInstance().setSaveEnabled(false);
			PecActionManager.getInstance().setSearchEnabled(false);
			PecActionManager.getInstance().setRefreshEnabled(true);
		}
		else if (content.getTitle().equalsIgnoreCase(DeviceOperations.SearchRemoteDevices.getOperationDescription())
				|| content.getTitle().startsWith(DeviceOperations.ProgramEeprom.getOperationDescription())) {
			// Refresh is switched off for these tabs; the other branches switch it back on where
			// the tab supports it.
			PecActionManager.getInstance().setSaveEnabled(false);
			PecActionManager.getInstance().setSearchEnabled(false);
			PecActionManager.getInstance().setRefreshEnabled(false);
		}
		else if (content.getTitle().startsWith(DeviceOperations.SerdesEyeWidth.getOperationDescription())) {
			PecActionManager.getInstance().setSaveEnabled(true);
			PecActionManager.getInstance().setSearchEnabled(true);
			PecActionManager.getInstance().setRefreshEnabled(false);
		}
		else if (content.getTitle().equals(DeviceOperations.LaneMargin.getOperationDescription())) {
			PecActionManager.getInstance().setSaveEnabled(false);
			PecActionManager.getInstance().setSearchEnabled(true);
			PecActionManager.getInstance().setRefreshEnabled(true);
		}
		else {
			PecActionManager.getInstance().setSaveEnabled(true);
			PecActionManager.getInstance().setSearchEnabled(true);
			PecActionManager.getInstance().setRefreshEnabled(true);
		}

	}

	@Override
	public void show() {
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "#### SHOW DOC WINDOW....... " + formKey);

		// The id is formKey, the title is operationText and there is no icon. Every title
		// comparison below therefore depends on operationText.
		Content content = contentManager.addContent(formKey, operationText, null, operationControl);
		// The cast assumes the manager gives this content a tabbed UI.
		TabbedContentUI contentUI = (TabbedContentUI) content.getContentUI();
		contentUI.setCloseable(true);
		contentUI.setDetachable(false);
		contentUI.setMinimizable(false);
		content.setSelected(true);

		// Application-wide actions are set first, and save, refresh and search are all switched on
		// as defaults. Each branch below only switches off what its tab does not support.
		PecActionManager.getInstance().setChipTypeEnabled(false);
		PecActionManager.getInstance().setCloseEnabled(true);
		PecActionManager.getInstance().setGlobalErrorMonitorEnabled(true);
		PecActionManager.getInstance().setProgramEepromEnabled(true);
		PecActionManager.getInstance().setLicenseWizardEnabled(true);
		PecActionManager.getInstance().setRefreshEnabled(true);
		PecActionManager.getInstance().setSaveEnabled(true);
		PecActionManager.getInstance().setSearchEnabled(true);

		// Branches are tested in order, so a title that would match more than one takes the first.
		if (content.getTitle().equalsIgnoreCase(DeviceOperations.TreeView.getOperationDescription())
				|| content.getTitle().startsWith(DeviceOperations.ChipView.getOperationDescription())
				|| content.getTitle().startsWith(DeviceOperations.FabricView.getOperationDescription())) {
			PecActionManager.getInstance().setSaveEnabled(false);
			PecActionManager.getInstance().setSearchEnabled(false);
		}
		else if (content.getTitle().equalsIgnoreCase(DeviceOperations.SearchRemoteDevices.getOperationDescription())
				|| content.getTitle().startsWith(DeviceOperations.ProgramEeprom.getOperationDescription())) {
			PecActionManager.getInstance().setSaveEnabled(false);
			PecActionManager.getInstance().setRefreshEnabled(false);
			PecActionManager.getInstance().setSearchEnabled(false);
		}
		else if (content.getTitle().startsWith(DeviceOperations.SerdesEyeWidth.getOperationDescription())) {
			// Save and search keep the defaults set above; only refresh is switched off.
			PecActionManager.getInstance().setRefreshEnabled(false);
		}
		else if (content.getTitle().startsWith(DeviceOperations.GlobalErrorMon.getOperationDescription())) {
			PecActionManager.getInstance().setSaveEnabled(false);
			PecActionManager.getInstance().setSearchEnabled(false);
		}
		else if (content.getTitle().equals(DeviceOperations.LaneMargin.getOperationDescription())) {
			PecActionManager.getInstance().setSaveEnabled(false);
		}

		else {
			// These repeat the defaults already set above, so an unmatched title leaves all three
			// enabled.
			PecActionManager.getInstance().setSaveEnabled(true);
			PecActionManager.getInstance().setRefreshEnabled(true);
			PecActionManager.getInstance().setSearchEnabled(true);
		}
	}

}
