package pde.controls;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ImageIcon;

import pde.controls.action.AboutAction;
import pde.controls.action.ExitAction;
import pde.controls.action.FileCloseAction;
import pde.controls.action.FileOpenAction;
import pde.controls.action.FileSaveAction;
import pde.controls.action.FindRemoteDevicesAction;
import pde.controls.action.GlobalErrorMonitorAction;
import pde.controls.action.HelpAction;
import pde.controls.action.LaneMarginAction;
import pde.controls.action.ProgramEepromAction;
import pde.controls.action.RefreshAction;
import pde.controls.action.RunLicenseWizardAction;
import pde.controls.action.SetChipTypeAction;
import pde.controls.action.StartStopServerAction;
import pde.controls.action.TreeViewAction;

/* Action manager singleton class,
 * all the menu actions are handled here. */
public class PecActionManager
{

	/**
	 * Lazily created in getInstance with no synchronisation, so the first call should come from a
	 * single thread.
	 */
	private static PecActionManager actionManager = null; // Singleton instance.

	// Private actions of menus.
	private Action fileOpenAction = new FileOpenAction("Open File", new ImageIcon(ClassLoader
			.getSystemResource("IconList/FileMenu/openfolderHS.png")), "Open File (Ctrl+O)", KeyEvent.VK_O);

	private Action fileCloseAction = new FileCloseAction("Close", new ImageIcon(ClassLoader.getSystemResource("IconList/FileMenu/PdeClose.png")),
			"Close File (Ctrl+W)", KeyEvent.VK_C);

	private Action fileExitAction;

	private Action fileSaveAsAction = new FileSaveAction("Save As", new ImageIcon(ClassLoader.getSystemResource("IconList/FileMenu/saveHS.png")),
			"Save (Ctrl+S)", KeyEvent.VK_S);

	private Action refreshAction;
	private Action findRemoteDevicesAction;
	private Action startStopServerAction;
	private PecSearchTool searchTool;
	private Action programEepromAction;
	private Action globalErrorMonitorAction;
	private Action setChipTypeAction;
	private Action treeViewAction;
	private Action runLicenseWizardAction;
	private Action laneMarginAction;

	private Action helpAction;
	private Action aboutAction;

	/** This method creates singleton instance of the PecActionManager class. */
	public static PecActionManager getInstance()
	{
		if (actionManager == null)
			actionManager = new PecActionManager();

		return actionManager;
	}

	/** Private constructor for the PecActionManager class. */
	private PecActionManager()
	{
		// Built in the constructor, unlike the field-initialised actions, but before the disable
		// calls below.
		fileExitAction = new ExitAction("Exit", new ImageIcon(ClassLoader.getSystemResource("IconList/FileMenu/openfolderHS.png")),
				"Exit Application (Alt+F4)", KeyEvent.VK_X);
		refreshAction = new RefreshAction("Refresh", new ImageIcon(ClassLoader.getSystemResource("IconList/FileMenu/PdeRefresh.png")),
				"Refresh (F5)", KeyEvent.VK_R);
		findRemoteDevicesAction = new FindRemoteDevicesAction("Find Device(s)...", new ImageIcon(ClassLoader.getSystemResource("IconList/Actions/PdeFindDevice.png")),
				"Find Device(s) (Ctrl+Alt+F)", KeyEvent.VK_F);
		treeViewAction = new TreeViewAction("System Tree View", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeTree.png")),
				"System Tree View (Ctrl+T)", null);
		programEepromAction = new ProgramEepromAction("Program Eeprom", new ImageIcon(
				ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeProgramEeprom.png")), "Program Eeprom (Ctrl+P)", KeyEvent.VK_P);
		globalErrorMonitorAction = new GlobalErrorMonitorAction("Run Error Monitor", new ImageIcon(ClassLoader.getSystemResource("IconList/Actions/PdeErrorMon.png")),
				"Enable Global Error Monitoring (Ctrl+E)", KeyEvent.VK_E);
		setChipTypeAction = new SetChipTypeAction("Set Chip Type...",
				new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeSetChipType.png")), "Set Chip Type...", KeyEvent.VK_C);
		helpAction = new HelpAction("View User Manual", null, "View User Manual (F1)", KeyEvent.VK_M);
		aboutAction = new AboutAction("About", null, "About", KeyEvent.VK_A);
		runLicenseWizardAction = new RunLicenseWizardAction("Run License Wizard", new ImageIcon(
				ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeProperties.png")), "Run License Wizard", KeyEvent.VK_L);
		// Starts with an empty name because the toolbar button draws its own status label.
		startStopServerAction = new StartStopServerAction("", null, "Start/Stop Server (F11)", null);
		laneMarginAction = new LaneMarginAction("Lane Margin", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeSerdesEyeWidth.png")),
				"Lane Margin (Ctrl+M)", KeyEvent.VK_M);

		// Created before setSearchEnabled below, which would fail on a null search tool.
		searchTool = new PecSearchTool();

		// Initially these actions are disabled.
		setSaveEnabled(false);
		setCloseEnabled(false);
		setRefreshEnabled(false);
		setSearchEnabled(false);
		setChipTypeEnabled(false);
	}

	/** This method sets the computed boolean value for Save option.* */
	public void setSaveEnabled(boolean enabled)
	{
		fileSaveAsAction.setEnabled(enabled);
	}

	/** This method sets the computed boolean value for Close option.* */
	public void setCloseEnabled(boolean enabled)
	{
		fileCloseAction.setEnabled(enabled);
	}

	/** This method sets the computed boolean value for Refresh option.* */
	public void setRefreshEnabled(boolean enabled)
	{
		refreshAction.setEnabled(enabled);
	}

	/** This method sets the computed boolean value for Program Eeprom option.* */
	public void setProgramEepromEnabled(boolean enabled)
	{
		programEepromAction.setEnabled(enabled);
	}

	/** This method sets the computed boolean value for License Wizard option.* */
	public void setLicenseWizardEnabled(boolean enabled)
	{
		runLicenseWizardAction.setEnabled(enabled);
	}

	/** This method sets the computed boolean value for Global Error Monitor option.* */
	public void setGlobalErrorMonitorEnabled(boolean enabled)
	{
		globalErrorMonitorAction.setEnabled(enabled);
	}

	/** This method sets the computed boolean value for Chip Type option.* */
	public void setChipTypeEnabled(boolean enabled)
	{
		setChipTypeAction.setEnabled(enabled);
	}

	/** This method is used to enable the Start/Stop Server Action */
	public void setStartStopServerActionEnabled(boolean enabled)
	{
		startStopServerAction.setEnabled(enabled);
	}

	/** This method sets the computed boolean value for Search-tool.* */
	public void setSearchEnabled(boolean enabled)
	{
		if (enabled)
		{
			searchTool.setEnabled(true);
		}
		else
		{
			searchTool.setEnabled(false);
		}
	}

	/** This method returns the corresponding action for Open option.* */
	public Action getFileOpenAction()
	{
		return fileOpenAction;
	}

	/** This method returns the corresponding action for Close option.* */
	public Action getFileCloseAction()
	{
		return fileCloseAction;
	}

	/** This method returns the corresponding action for Exit option.* */
	public Action getFileExitAction()
	{
		return fileExitAction;
	}

	/** This method returns the corresponding action for Save As option.* */
	public Action getFileSaveAsAction()
	{
		return fileSaveAsAction;
	}

	/** This method returns the corresponding action for Refresh option.* */
	public Action getRefreshAction()
	{
		return refreshAction;
	}

	/** This method returns the corresponding action for Find Remote Devices option.* */
	public Action getFindRemoteDevicesAction()
	{
		return findRemoteDevicesAction;
	}

	/** This method returns the Search-Tool.* */
	public PecSearchTool getSearchTool()
	{
		return searchTool;
	}

	/** This method returns the corresponding action for Tree view option.* */
	public Action getTreeViewAction()
	{
		return treeViewAction;
	}

	/** This method returns the corresponding action for Program Eeprom option.* */
	public Action getProgramEepromAction()
	{
		return programEepromAction;
	}

	/** This method returns the corresponding action for Global Error Monitor option.* */
	public Action getGlobalErrorMonitorAction()
	{
		return globalErrorMonitorAction;
	}

	/** This method returns the corresponding action for License Wizard option.* */
	public Action getLicenseWizardAction()
	{
		return runLicenseWizardAction;
	}

	/** This method returns the corresponding action for Chip Type option.* */
	public Action getSetChipTypeAction()
	{
		return setChipTypeAction;
	}

	/** This method returns the corresponding action for Help option.* */
	public Action getHelpAction()
	{
		return helpAction;
	}

	/** This method returns the corresponding action for About option.* */
	public Action getAboutAction()
	{
		return aboutAction;
	}

	public Action getStartStopServerAction()
	{
		return startStopServerAction;
	}

	/**
	 * Swapping the action later does not update buttons already built from the old one, such as
	 * the connection toolbar button.
	 */
	public void setStartStopServerAction(Action startStopServerAction)
	{
		this.startStopServerAction = startStopServerAction;
	}

	public Action getLaneMarginAction()
	{
		return laneMarginAction;
	}

	/**
	 * Only affects callers that fetch the action after this call.
	 */
	public void setLaneMarginAction(Action laneMarginAction)
	{
		this.laneMarginAction = laneMarginAction;
	}
}
