/*
 * Shows a modal dialog where the user keeps a list of extra register offsets, typed as hex, for
 * one device in a parent global-errors form. The caller fills the list and sets the device name
 * through setDeviceProperties, then shows the dialog, which blocks until Done or Cancel disposes
 * it. Add checks each entry against the list and the parent's default offsets. Remove tells the
 * parent at once, and Done hands the whole list to the parent through saveOffsets.
 */
package pde.controls;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import pde.Constants;
import pde.UIConstants;
import pde.device.lib.DeviceProxyException;
import pde.editor.PexDeviceEditor;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;
import pde.utilities.PdeRegisterAccessException;

/**
 * <b><code>PecErrorMonAddRegisterForm</code></b>
 * <p/>
 * <code>PecErrorMonAddRegisterForm</code> provides a UI element to add
 * additional errors to the error monitor for PLX Devices.
 * <p/>
 * 
 */

public class PecErrorMonAddRegisterForm extends JDialog {

	/**
	 * The HTML markup lets the label wrap onto two lines; a plain JLabel text shows one line only.
	 */
	private JLabel messageLabel = new JLabel("<html>These registers will be checked for a non-zero <p>value only during error detection</html>");
	private JLabel offsetLabel = new JLabel("Error Offset");
	private JTextField offsetField = new JTextField();
	private JButton addButton = new JButton("Add");
	private JPanel listPanel = new JPanel();
	private JList<String> registerList = new JList<String>();
	private DefaultListModel<String> registerListModel = new DefaultListModel<String>();
	private JScrollPane listScrollPane = new JScrollPane();
	private JButton removeButton = new JButton("Remove");
	private JPanel buttonPanel = new JPanel();
	private JButton doneButton = new JButton("Done");
	private JButton cancelButton = new JButton("Cancel");
	// Default Error Monitor UI
	private PecGlobalErrorsForm parentForm;
	/**
	 * Stays null until setDeviceProperties runs; the Remove handler and saveOffsets both pass it
	 * to the parent form.
	 */
	private String deviceFullUserName;

	/**
	 * Add Error Offset Form
	 * 
	 */
	public PecErrorMonAddRegisterForm(PecGlobalErrorsForm parentForm) {
		// The owner is the editor's main frame, so this modal dialog blocks input to that frame
		// while shown.
		super(PexDeviceEditor.mainFrame);
		this.parentForm = parentForm;
		setTitle("Add Error Registers");
		setModal(true);

		// Initialize GUI and add listeners.
        initComponents();
		addListeners();

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// pack must follow initComponents so the size reflects the built panels, and
		// setLocationRelativeTo must follow pack so centring uses that final size.
		pack();
		setLocationRelativeTo(parentForm);
	}

	/**
	 * This method initializes this JDialog
	 * 
	 */
	private void initComponents() {

		// assign gui element font
		final Font font = UIConstants.TABLE_HEADER_FONT;
		messageLabel.setFont(font);
		offsetLabel.setFont(font);
		offsetField.setFont(font);
		addButton.setFont(font);
		registerList.setFont(font);
		listScrollPane.setFont(font);
		removeButton.setFont(font);
		doneButton.setFont(font);
		cancelButton.setFont(font);

		messageLabel.setForeground(UIConstants.DIM_GRAY);
		messageLabel.setOpaque(true);
		offsetField.setColumns(15);

		registerList.setModel(registerListModel);
		registerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		registerList.setFixedCellWidth(220);
		registerList.setFixedCellHeight(14);
		listScrollPane.setViewportView(registerList);

		/*
		 * Setup Panels
		 */
		JPanel addPanel = new JPanel();
		addPanel.add(offsetLabel);
		addPanel.add(offsetField);
		addPanel.add(addButton);

		listPanel.setBorder(BorderFactory
				.createTitledBorder("User Specified Registers"));
		listPanel.add(listScrollPane);
		listPanel.add(removeButton);

		buttonPanel.add(doneButton);
		buttonPanel.add(cancelButton);

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		setLayout(gridbag);
		// One constraints object serves every component: REMAINDER ends the row after each one,
		// stacking the four parts vertically, and NONE keeps each at its preferred size.
		// GridBagLayout copies constraints on setConstraints, so reusing the object leaves earlier
		// components unchanged.
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridwidth = GridBagConstraints.REMAINDER;

		gridbag.setConstraints(messageLabel, constraints);
		add(messageLabel);
		gridbag.setConstraints(addPanel, constraints);
		add(addPanel);
		gridbag.setConstraints(listPanel, constraints);
		add(listPanel);
		gridbag.setConstraints(buttonPanel, constraints);
		add(buttonPanel);
	}

	/**
	 * Add Listeners
	 * 
	 */
	private void addListeners() {
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Blank or whitespace-only input is ignored silently, leaving the field as it is.
				if (offsetField.getText() == null
						|| offsetField.getText().trim().equals("")) {
					return;
				}
				// Entries are trimmed and upper-cased, so ' 1f0 ' is stored as '1F0', and the
				// duplicate check below compares that form.
				String erroroffset = offsetField.getText().trim()
						.toUpperCase();

				// Offset already exists check
				if (registerListModel.contains(erroroffset)) {
					PdeLogHandler.logError(LoggerMode.BOTH, "PDE : Add Offset Error",
							"This offset already exists in the user specified register list.");
					return;
				}

				// Default Offset list check
				try {
					// Parsing in base 16 both validates the text and gives the number: '1F0'
					// becomes 496, which is looked up in the parent's default list. '0x1F0' throws
					// and reaches the catch below.
					if (parentForm.DEFAULT_ERROR_OFFSETS_LIST
							.contains(Long.parseLong(erroroffset, 16))) {
						PdeLogHandler.logError(LoggerMode.BOTH, "PDE : Add Offset Error",
								"This register is already being checked for errors by the program.");
						return;
					}
				}
				// Handle invalid hex input case
				catch (NumberFormatException nfe) {
					PdeLogHandler.log(Level.WARNING, LoggerMode.UI,
							"Please enter a valid hex value for the offset.");
					offsetField.setText("");
					return;
				}

				registerListModel.addElement(erroroffset);
				offsetField.setText("");
			}
		});

		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (registerList.getSelectedIndex() == -1) {
					return;
				}
				// The offset is parsed before the entry is removed, because after removal the
				// selection no longer holds this value.
				long offset = Long.parseLong(registerList.getSelectedValue()
						.toString(), 16);
				registerListModel.remove(registerList.getSelectedIndex());
				// Reselecting the first remaining entry lets Remove be pressed again without a
				// click. With an empty list nothing is selected and the next Remove returns early.
				if (registerListModel.getSize() > 0)
					registerList.setSelectedIndex(0);
				
				// Remove the register from the key of user specific errors if present
				parentForm.removeUserSpecifiedRegister(deviceFullUserName, offset);
			}
		});

		/* Done button */
		doneButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Every failure is logged and the dialog is disposed anyway, so Done always closes
				// even when the parent could not apply the list.
				try {
					// Save this list of offsets
					saveOffsets();
				} catch (PdeRegisterAccessException prae) {
					PdeLogHandler.logError(LoggerMode.BOTH, prae);
				} catch (RemoteException re) {
					PdeLogHandler.logError(LoggerMode.BOTH, "PDE Server Error", re);
				} catch (DeviceProxyException dpe) {
					PdeLogHandler.logError(LoggerMode.BOTH, dpe);
				} catch (Exception ex) {
					Constants.LOGGER.log(Level.SEVERE, "Error", ex);
				}
				dispose();
			}
		});

		/* Cancel button */
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
	}

	/**
	 * Set User Specified Offsets to update with
	 * 
	 * @param errorOffsets
	 */
	public void setDeviceProperties(String deviceFullUserName,
			Long[] errorOffsets) {
		// errorOffsets must not be null, because its length is read after the list has already
		// been cleared.
		this.deviceFullUserName = deviceFullUserName;
		// Clear offset list
		registerListModel.removeAllElements();

		// Copy new offset list to registerList
		for (int i = 0; i < errorOffsets.length; i++) {
			// Offsets are shown as lower-case hex without padding; for example, 496 becomes '1f0'.
			registerListModel.addElement(Long.toHexString(errorOffsets[i]));
		}

		if (errorOffsets.length > 0) {
			registerList.setSelectedIndex(0);
		}
	}

	/**
	 * Save offsets info
	 * 
	 * @throws DeviceProxyException
	 * @throws RemoteException
	 * @throws PdeRegisterAccessException
	 * 
	 */
	private void saveOffsets() throws PdeRegisterAccessException,
			RemoteException, DeviceProxyException {

		// An empty list returns without calling the parent. If every entry is removed and Done is
		// pressed, the parent keeps the state the separate Remove calls left.
		if (registerListModel == null || registerListModel.size() == 0)
			return;

		// Get the saved list of registers
		Object[] array = new Object[registerListModel.size()];
		registerListModel.copyInto(array);
		// The parent receives the entries as strings in list order.
		parentForm.handleUserSpecifiedErrors(deviceFullUserName, array);
	}

}
