package pde.controls;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.noos.xing.mydoggy.ToolWindowManager;

import pde.Constants;
import pde.UIConstants;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.editor.PexDeviceEditor;
import pde.manager.DeviceOperations;
import pde.utilities.PdeDevAddressException;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeUnsupportedException;

/**
 * The Class DiffTool describes a tool bar with controls for selecting and running diff operations.
 */
public class PecDiffTool extends JToolBar {
	/** Combo box to hold the diff types */
	private JComboBox<DiffType> diffTypeCombo	= new JComboBox<>(DiffType.values());
	/** Combo box to hold previously opened first diff target, if any */
	private JComboBox<File> firstTargetCombo	= new JComboBox<>();
	/** Button to select first diff target */
	private JButton firstTargetButton;
	/** Combo box to hold previously opened second diff target, if any */
	private JComboBox<Comparable<?>> secondTargetCombo	= new JComboBox<>();
	/** Button to select second diff target */
	private JButton secondTargetButton;
	/** Button to execute the selected diff */
	private JButton diffButton						= new JButton("Click to Diff");
	/** Key of the recently selected eeprom device */
	private PdeDeviceKey eepromDeviceKey			= null;

	/**
	 * The Constructor.
	 */
	public PecDiffTool() {
		// initialize components and add in the toolbar panel.
		initComponents();
		
		// Components are laid out left to right in the order they are added. The combo and button
		// pairs for each target must stay next to each other.
		setLayout(new FlowLayout(FlowLayout.LEFT));
		add(diffTypeCombo);
		// don't change the relative order of components 
		firstTargetCombo.setPreferredSize(new Dimension (120, 20));
		add(firstTargetCombo);
		add(firstTargetButton);
		secondTargetCombo.setPreferredSize(new Dimension (120, 20));
		add(secondTargetCombo);
		add(secondTargetButton);
		add (diffButton);
		
		// set renderers
		setRenderers();
		
		// add listeners
		addListeners();
		
		// Refresh the components
		diffTypeCombo.setSelectedIndex(1);
		// Selecting index 1 and then 0 fires item events on diffTypeCombo, so both browse buttons
		// get their text. Selecting 0 alone would fire nothing, because index 0 is already
		// selected, and the buttons would stay blank.
		diffTypeCombo.setSelectedIndex(0);
	}

	/* 
	 * Avoiding floatable palette
	 * 
	 * @see javax.swing.JToolBar#isFloatable()
	 */
	@Override
	public boolean isFloatable() {
		// The toolbar always stays docked in place.
		return false;	// now, toolbar can not be dragged and made floatable anymore. 
	}

	/**
	 * Inits the components.
	 */
	private void initComponents() {
		Color borderColor = UIConstants.BLACK;
		// The overridden insets give every button the same 2/5 padding inside its line border.
		firstTargetButton = new JButton("") {
			private static final long serialVersionUID = -8196166623739261338L;
			@Override
			public Insets getInsets() {
				return new Insets(2, 5, 2, 5);
			}
		};
		firstTargetButton.setBorder(BorderFactory.createLineBorder(borderColor));

		secondTargetButton = new JButton("") {
			private static final long serialVersionUID = 2434317692899574334L;
			@Override
			public Insets getInsets() {
				return new Insets(2, 5, 2, 5);
			}
		};
		secondTargetButton.setBorder(BorderFactory.createLineBorder(borderColor));

		// This replaces the instance created in the field initialiser, so the listeners added
		// later attach to this button.
		diffButton = new JButton("Click to Diff") {
			private static final long serialVersionUID = 7019754690656673194L;
			@Override
			public Insets getInsets() {
				return new Insets(2, 5, 2, 5);
			}
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
				if(enabled == true) {
					diffButton.setBorder(BorderFactory.createLineBorder(borderColor));
				}
				else {
					diffButton.setBorder(BorderFactory.createLineBorder(UIConstants.LIGHT_GRAY));
				}
			}
		};
		diffButton.setBorder(BorderFactory.createLineBorder(borderColor));

		// Set fonts
		diffButton.setFont(UIConstants.BUTTON_FONT);
		diffTypeCombo.setFont(UIConstants.LABEL_FONT);
		firstTargetButton.setFont(UIConstants.BUTTON_FONT);
		firstTargetCombo.setFont(UIConstants.LABEL_FONT);
		secondTargetButton.setFont(UIConstants.BUTTON_FONT);
		secondTargetCombo.setFont(UIConstants.LABEL_FONT);

		// Initialize tool tip text;
		diffTypeCombo.setToolTipText(diffTypeCombo.getSelectedItem().toString());
		firstTargetCombo.setToolTipText("First diff target");
		firstTargetButton.setToolTipText(firstTargetButton.getText());
		secondTargetCombo.setToolTipText("Second diff target");
		secondTargetButton.setToolTipText(secondTargetButton.getText());
		diffButton.setToolTipText(diffButton.getText());
		
		// True for editable combo boxes
		firstTargetCombo.setEditable(true);
		// Both target combos are editable, so a path can also be typed directly.
		secondTargetCombo.setEditable(true);

		// Set enable as false
		diffButton.setEnabled(false);
	}

	/**
	 * Add an insets to the toolbar.
	 *
	 * @return insets
	 */
	@Override
	public Insets getInsets() {
		// The negative top and bottom insets draw the toolbar content tighter than its border
		// would normally allow.
		return new Insets (-1, 2, -1, 10);
	}

	/**
	 * The Enum DiffType defines the type of the diff operation. 
	 */
	private enum DiffType {
		/** Diff between two files. */
		FILE_TO_FILE ("DIFF FILE-TO-FILE"),
		/** Diff between a file and an EEPROM device. */
		FILE_TO_EEPROM ("DIFF FILE-TO-EEPROM"),
		/** Diff between two text files */
		TXT_FILE_TO_FILE ("DIFF TXT FILE-TO-FILE") ;
		
		/** Describe the type of the diff operation. */
		private String desc;
		
		/**
		 * Instantiates a new diff type.
		 *
		 * @param msg used to describe the type of the diff operation
		 */
		private DiffType(final String msg) {
			this.desc = msg;
		}
		
		
		/**
		 * Gets the diff type description.
		 *
		 * @return the description
		 */
		String getDiffTypeDescription() {
			return this.desc;
		}
	};
	
	/**
	 * Sets the renderers.
	 */
	private void setRenderers() {		
		//Set renderer for diffTypeCombo to have different background and foreground color for the selected item 
		diffTypeCombo.setRenderer(new DefaultListCellRenderer(){
			private static final long serialVersionUID = -3264058284315651479L;
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// Cells show the enum description rather than the constant name.
				this.setText(((DiffType) value).getDiffTypeDescription());
				// The popup highlights the row whose index equals the combo's selected index. The
				// closed combo renders its own cell with index -1, so it is drawn with a white
				// background.
				if(index == diffTypeCombo.getSelectedIndex()) {
					this.setBackground(new Color(2845637));
					this.setForeground(UIConstants.WHITE);
				}
				else {
					this.setBackground(UIConstants.WHITE);
					this.setForeground(UIConstants.BLACK);
				}
				return this; 
			}
		});		
	}	
	
	/**
	 * Adds the listeners.
	 */
	private void addListeners() {
		
		//Add item listener for diffTypeCombo
		diffTypeCombo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent arg0) {
				firstTargetButton.setText(getFirstTargetButtonMessage((DiffType) diffTypeCombo.getSelectedItem()));
				secondTargetButton.setText(getSecondTargetButtonMessage((DiffType) diffTypeCombo.getSelectedItem()));
				// The second target is a file or an EEPROM device name, as the diff type says, so
				// the targets chosen for another type are dropped.
				secondTargetCombo.removeAllItems();
			}
		});

		// Add item listener to enable the diff button only when both targets are selected
		firstTargetCombo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent arg0) {
				// Both target combos are editable, so text that was typed and not picked from the
				// list leaves the selected index at -1. The diff button is enabled only while both
				// combos hold a list selection.
				if(firstTargetCombo.getSelectedIndex() == - 1 || secondTargetCombo.getSelectedIndex() == -1) {
					diffButton.setEnabled(false);
				}
				else {
					diffButton.setEnabled(true);
				}
			}
		});
		
		// Add item listener to enable the diff button only when both targets are selected
		secondTargetCombo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent arg0) {
				// This is the same rule as for the first combo. Each combo checks both combos, so
				// a change to either one updates the button.
				if(firstTargetCombo.getSelectedIndex() == - 1 || secondTargetCombo.getSelectedIndex() == -1) {
					diffButton.setEnabled(false);
				}
				else {
					diffButton.setEnabled(true);
				}
			}
		});
		
		// Add action listener for firstTargetButton
		firstTargetButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				DiffType type = (DiffType) diffTypeCombo.getSelectedItem(); 
				File file1 = getFile(PexDeviceEditor.mainFrame, type);
				if(file1 != null) {
					firstTargetCombo.addItem(file1);
				}
				// This runs even when the chooser was cancelled and file1 is null. Selecting null
				// clears the selection, so the item listener then disables the diff button.
				firstTargetCombo.setSelectedItem(file1);
			}
		});
		
		// Add action listener for secondTargetButton
		secondTargetButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {				
				DiffType type = (DiffType) diffTypeCombo.getSelectedItem(); 

				switch (type) {
					case FILE_TO_FILE : 
					case TXT_FILE_TO_FILE : {
						// choose file to diff
						File file2 = getFile(PexDeviceEditor.mainFrame, type);
						if(file2 != null) {
							secondTargetCombo.addItem(file2);
						}
						secondTargetCombo.setSelectedItem(file2);
					} break;
					
					case FILE_TO_EEPROM : {
						// choose eeprom
						// open Eeprom browse dialog
						PecEepromBrowseDialog browseDialog = new PecEepromBrowseDialog();
						browseDialog.setHideEepromsWithVariableAddressing (false);
						
						try {
							PecEepromBrowseDialog.DialogResult res = browseDialog.showEepromDailog();
							if(res == PecEepromBrowseDialog.DialogResult.OK) {
								// The key is kept here for diffFileToEeprom. The secondTargetCombo
								// only holds the device's display name, so the diff cannot get the
								// key from it; it holds the name of this key alone.
								eepromDeviceKey = browseDialog.getSelectedDevice();
								final String deviceName = browseDialog.getSelectedDevice().getFullUserName();
								secondTargetCombo.removeAllItems();
								secondTargetCombo.addItem(deviceName);
								secondTargetCombo.setSelectedItem(deviceName);
							}
						} catch (Exception e) {
							Constants.LOGGER.log(Level.WARNING, "Error", e);
						}
					} break;
					
					default : break;
				}
			}
		});
		
		// Add action listener for diffButton
		diffButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {				
				// Only FILE_TO_FILE and TXT_FILE_TO_FILE cast the second selection to File. In
				// FILE_TO_EEPROM the second combo holds a device name string and is not read here;
				// changing the diff type empties the second combo.
				if(DiffType.FILE_TO_FILE == (DiffType) diffTypeCombo.getSelectedItem()) {
					// if selected operation is file to file		
					File firstFile	= (File) firstTargetCombo.getSelectedItem();
					File secondFile	= (File) secondTargetCombo.getSelectedItem();
					if(validateFile(firstFile) && validateFile(secondFile)) {
						//Actual diff utility starts here
						diffFileToFile(firstFile, secondFile);
					}
				}
				else if(DiffType.FILE_TO_EEPROM == (DiffType) diffTypeCombo.getSelectedItem()) {
					// if selected operation is file to eeprom
					File firstFile	= (File) firstTargetCombo.getSelectedItem();
					if(validateFile(firstFile)) {
						//Actual diff utility starts here
						diffFileToEeprom(firstFile);
					}
				}
				else if(DiffType.TXT_FILE_TO_FILE == (DiffType) diffTypeCombo.getSelectedItem()) {
					// if selected operation is text file to file		
					File firstFile	= (File) firstTargetCombo.getSelectedItem();
					File secondFile	= (File) secondTargetCombo.getSelectedItem();
					if(validateFile(firstFile) && validateFile(secondFile)) {
						//Actual diff utility starts here
						diffTxtFileToFile(firstFile, secondFile);
					}
				}
			}
		});
		
		// Add popup menu listener for each combo
		firstTargetCombo.addPopupMenuListener(new ComboBoxPopupMenuListener());
		secondTargetCombo.addPopupMenuListener(new ComboBoxPopupMenuListener());
	}	

	/**
	 * To get the first target button text/message.
	 *
	 * @param diffType the current operation
	 * @return the string
	 */
	private String getFirstTargetButtonMessage(DiffType diffType) {
		switch (diffType) {
			case FILE_TO_FILE : 
			case TXT_FILE_TO_FILE : {
				return "Browse File0...";
			} 
			case FILE_TO_EEPROM : {
				return "Browse File...";
			} 
			// Every DiffType constant returns text above, so null is returned only for a constant
			// added without a matching case.
			default : return null;
		}
	}
	
	
	/**
	 * To get the second target button text/message.
	 *
	 * @param diffType the current operation
	 * @return the string
	 */
	private String getSecondTargetButtonMessage(DiffType diffType) {
		switch (diffType) {
			case FILE_TO_FILE : 
			case TXT_FILE_TO_FILE : {
				return "Browse File1...";
			} 
			case FILE_TO_EEPROM : {
				return "Browse EEPROM...";
			} 
			// Every DiffType constant returns text above, so null is returned only for a constant
			// added without a matching case.
			default : return null;
		}
	}
	
	/**
	 * Called while executing diff between two files
	 * @param   firstFile       
	 * @param   secondFile   
	 */
	private void diffFileToFile(File firstFile, File secondFile) {
		// Mark offline mode active while opening device from file
		ToolWindowManager toolMgr = PecFormManager.getMgr().getToolWindowManager();
		toolMgr.getToolWindow("Offline Mode").setActive(true);

		// if both files exists
		if(firstFile != null && firstFile.exists()) {
			if(secondFile != null && secondFile.exists()) {
				// if first and second files are same
				if(firstFile.equals(secondFile)) {
					// File.equals compares the path strings, not the resolved files. For example,
					// "a.bin" and "./a.bin" count as different, and both get opened.
					final String msg = "<html>Same file is selected twice. <br>" + secondFile.getAbsolutePath() + ".<br> Please specify different files to do a diff.</html>";
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Diff Error", msg);
					return;
				} else {			
					PdeDeviceKey key0;
					PdeDeviceKey key1;
					
					IDeviceAccess.PdeDeviceAccessType firstFileAccess = getAccesTypeFromName(firstFile.getName());
					IDeviceAccess.PdeDeviceAccessType secondFileAccess = getAccesTypeFromName(secondFile.getName());
					
					try {
						PecFormManager.getMgr().setStateMessage("Opening Device...");
						PecFormManager.getMgr().setStatusMessage(firstFile.getAbsolutePath());
						
						// The keys are reset inside the try so that each open attempt starts from
						// null.
						key0 = null;
						key1 = null;
						
						try {
		        			key0 = PecFormManager.getMgr().openDevice(firstFile.getAbsolutePath(), firstFileAccess);
						} catch (PdeDevAddressException ex) {
							final String msg = "Failed to open device "+firstFile.getAbsolutePath()+". Please verify the target device type you selected.";
							PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Diff Error", msg);
		        			
		        			return;
		        		}
									
						// This pauses the calling thread for half a second between opening the
						// first and the second device.
						Thread.sleep(500);
						PecFormManager.getMgr().setStatusMessage(secondFile.getAbsolutePath());
						
		        		try {
		        			key1 = PecFormManager.getMgr().openDevice(secondFile.getAbsolutePath(), secondFileAccess);
		        		} catch (PdeDevAddressException ex) {
							final String msg = "Failed to open device "+secondFile.getAbsolutePath()+". Please verify the target device type you selected.";
		        			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Diff Error", msg);
		        			
		        			return;
		        		}
						
						// Both sides are opened from files, so both use OFFLINE access mode.
						PecFormManager.getMgr().createDeviceDiffDocument(key0, PdeDevice.PdeDeviceAccessMode.OFFLINE, key1, 
							PdeDevice.PdeDeviceAccessMode.OFFLINE, "Diff File-To-File", DeviceOperations.EepromDiff, null);
					} catch(PdeUnsupportedException pue) {
						PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Diff Error", pue.getMessage());
						return;
					} catch (Exception ne) {
						PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Diff Error", "Error opening device file.", ne);
						return;
					} finally {
						// This runs on every exit path, including the early returns after a failed
						// open, so progress is always reset.
						PecFormManager.getMgr().resetProgress();
					}	
				}
			} 
			else { // second file not found
				final String msg = "Cannot find file " + secondFile.getName() + ". Please specify the complete path to the file.";
				PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Diff Error", msg);
			}
		}
		else { // first file not found
			final String msg = "Cannot find file " + firstFile.getName() + ". Please specify the complete path to the file.";
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Diff Error", msg);
		}
	}
	
	
	/**
	 * This method is executed when diff operation is done on text files
	 * @param   firstFile       
	 * @param   secondFile   
	 */
	private void diffTxtFileToFile(File firstFile, File secondFile) {
		// Mark offline mode active while opening device from file
		ToolWindowManager toolMgr = PecFormManager.getMgr().getToolWindowManager();
		toolMgr.getToolWindow("Offline Mode").setActive(true);

		// if both files exists
		if(firstFile != null && firstFile.exists()) {
			if(secondFile != null && secondFile.exists()) {
				
				String exeName = "";
				
				// The OS name is checked for both capitalisations of its first letter.
				if(Constants.OS_NAME.contains("Windows")	
					||	Constants.OS_NAME.contains("windows")) {
					
					exeName = Constants.PDE_PATH + "ExamDiff.exe";
				}
				else {
					exeName = "xxdiff";
				}
				
				DefaultExecutor executor = new DefaultExecutor();
				// Each path is added as its own argument, so the executor handles spaces in paths.
				CommandLine c = new CommandLine(exeName);
				if(Constants.OS_NAME.contains("Linux")
					||	Constants.OS_NAME.contains("linux")) {
					// On Linux the executor accepts only exit value 1 as success. Any other exit
					// code, including 0, is raised as an IOException and ends up in the catch
					// below.
					executor.setExitValue(1);
				}
				 
				// The external diff runs in its own thread, so the editor stays usable while its
				// window is open.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							c.addArgument(firstFile.getAbsolutePath());
							c.addArgument(secondFile.getAbsolutePath());
					
							executor.execute(c);
						} catch (IOException e) {
							// On Linux every failure is reported as the diff tool possibly not being
							// installed, whatever the actual cause.
							if(Constants.OS_NAME.contains("Linux") ||	Constants.OS_NAME.contains("linux")) {
								PdeLogHandler.log(Level.INFO,  PdeLogHandler.LoggerMode.UI, "<html>PDE uses an external application called <b>XXDIFF</b> to compare two txt files. Please ensure that xxdiff is installed on your system.<br> You may use the following command to install: <br>        <b>yum install xxdiff</b>");
							}
							else if(!e.getMessage().toLowerCase().contains("exit value")) {
								PdeLogHandler.log(Level.INFO,  PdeLogHandler.LoggerMode.UI, e);
							}					
					
							Constants.LOGGER.log(Level.SEVERE, "Error", e);
						}
					}
				}).start();
			} 
			else { // second file not found
				final String msg = "Cannot find file " + secondFile.getName() + ". Please specify the complete path to the file.";
				PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Diff Error", msg);
			}
		}
		else { // first file not found
			final String msg = "Cannot find file " + firstFile.getName() + ". Please specify the complete path to the file.";
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Diff Error", msg);
		}
	}
	
	
	/**
	 * Called while executing diff between a file and an eeprom device
	 * @param firstFile
	 */
	private void diffFileToEeprom(File firstFile) {
		// Mark eeprom browse mode active while opening devices from it.
		ToolWindowManager toolMgr = PecFormManager.getMgr().getToolWindowManager();
		// The EEPROM window is looked up by index, while the file diffs look up "Offline Mode" by
		// name.
		toolMgr.getToolWindow(1).setActive(true);

		PdeDeviceKey key0;
		PdeDeviceKey key1;
		IDeviceAccess.PdeDeviceAccessType firstFileAccess = getAccesTypeFromName(firstFile.getName());

		try {
			PecFormManager.getMgr().setStateMessage("Opening Device...");
			PecFormManager.getMgr().setStatusMessage(firstFile.getAbsolutePath());
			
			key0 = null;
			key1 = null;
			
    		try {
    			key0 = PecFormManager.getMgr().openDevice(firstFile.getAbsolutePath(), firstFileAccess);
    		} catch (PdeDevAddressException ex) {
				final String msg = "Failed to open device "+firstFile.getAbsolutePath()+". Please verify the target device type you selected.";
    			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Diff Error", msg);
    			
    			return;
    		}
			
			// A null key is turned into an exception so that the shared catch below reports it and
			// the finally block resets progress.
			if (key0 == null)
			{
				String msg = String.format ("Device Not Found for file. %s", firstFile.getAbsolutePath()) ; 
				throw new Exception (msg);
			}
			
			key1 = eepromDeviceKey;
			
			// key1 is the device chosen in the EEPROM dialog, the only name the second combo holds.
			PecFormManager.getMgr().setStatusMessage(key1.getFullUserName());
			
			// The file side is OFFLINE and the EEPROM side is REMOTE.
			PecFormManager.getMgr().createDeviceDiffDocument(key0, PdeDevice.PdeDeviceAccessMode.OFFLINE, key1, 
					PdeDevice.PdeDeviceAccessMode.REMOTE, "Diff File-To-Eeprom", DeviceOperations.EepromDiff, null);
		}  
		catch (Exception ne) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Diff Error", "Error opening device file", ne);
			return;
		} finally {
			PecFormManager.getMgr().resetProgress();
		}		
	}

	/**
	 * This method returns the PdeDeviceAccessType associated with the given file name.
	 * @param name file name
	 */
	protected IDeviceAccess.PdeDeviceAccessType getAccesTypeFromName(String name) {
		// The extension is whatever follows the last dot. For example, "dump.v2.eeprom" gives
		// "EEPROM". A name with no dot, or one ending in a dot (trailing empty parts are dropped
		// by split), leaves one part and falls back to BIN.
		String fileNameParts[] = name.split("\\.");
		boolean badExtension = false;

		// BIN is the default return when there is no extension.
		IDeviceAccess.PdeDeviceAccessType accessType = IDeviceAccess.PdeDeviceAccessType.BIN;

		if (fileNameParts.length == 1) {
			badExtension = true;
		} else {
			// The extension is uppercased before lookup, so ".bin" and ".BIN" map to the same
			// type.
			String extension = fileNameParts[fileNameParts.length - 1].toUpperCase();
			accessType = IDeviceAccess.PdeDeviceAccessType.getTypeByFileExtension(extension);

			// Only these four types are accepted. Any other type returned by the lookup is kept,
			// but the warning is still logged.
			switch (accessType) {
				case BIN:
				case DB:
				case EEPROM:
				case TXT:
					break;
				default:
					badExtension = true;
			}
		}
		
		if (badExtension) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Diff Error", "File " + name + " has an unknown extension; it will be treated as a .BIN file.");							
		}

		return accessType;
	}
	
	/**
	 * Creates the file chooser dailog to select file
	 * @param parentComponent
	 * @param type of diff operation
	 * @return file
	 */
	public static File getFile(Component parentComponent, DiffType type)
	{
		File file = null;
		FileFilter binFileFilter = new FileNameExtensionFilter("Bin file (*.bin)", "bin");
		FileFilter txtFileFilter = new FileNameExtensionFilter("Txt file (*.txt)", "txt");
		
		PdeFileChooser fileChooser = new PdeFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		
		// set choosable filters and default filter
		switch (type) {
			// Text diffs default to the .txt filter. Both binary diff types default to the .bin
			// filter.
			case TXT_FILE_TO_FILE : {
				fileChooser.addChoosableFileFilter(txtFileFilter);
				fileChooser.setFileFilter(txtFileFilter);
			} break;
			
			case FILE_TO_FILE : 
			case FILE_TO_EEPROM : {
				fileChooser.addChoosableFileFilter(binFileFilter);
				fileChooser.setFileFilter(binFileFilter);
			} break;
			
			default : break;
		}
		
		// The all-files filter stays available, so files with other extensions can be chosen.
		// Their access type is then decided by getAccesTypeFromName.
		fileChooser.setAcceptAllFileFilterUsed(true);

		int returnValue = fileChooser.showOpenDialog(parentComponent);
		// A cancelled or failed dialog returns null.
		if (returnValue == JFileChooser.APPROVE_OPTION)
		{
			file = fileChooser.getSelectedFile();
		}
		
		return file;
	}
	
	/**
	 * To validate selected
	 * @param file
	 * @return boolean
	 */
	public boolean validateFile(File file) {
		// A null file or a path that does not exist returns false after logging an error.
		if(file != null && file.exists()) { // checks whether file exist or not
			return true;
		}
		else {
			// if file doesn't exist throws an message to user
			final String msg = "Cannot find file " + file.getName() + ". Please specify the complete path to the file.";
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Diff Error", msg);
			return false;
		}
	}
}
