/*
 * A Swing form in which the user enters a customer's name and address, ticks the devices the
 * license allows, and saves a license file. The constructor builds the grid-bag form and the
 * device panel, then wires the buttons. Device check boxes exist only after
 * setAvailableDevicesList has been called. Pressing Generate turns the fields into an X.500 holder
 * name, collects the ticked device names, and asks for a .lic file. It then passes everything to
 * the shared LicenseGenerator and asks the parent window to show the new file.
 */
package pde.license.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

public class CustomerInfoPanel extends JPanel {
    private JLabel firstNameLabel = new JLabel("First Name : ");
    private JLabel lastNameLabel = new JLabel("Last Name : ");
    private JLabel cityLabel = new JLabel("City : ");
    private JLabel stateLabel = new JLabel("State : ");
    private JLabel countryLabel = new JLabel("Country Code : ");
    private JLabel departmentLabel = new JLabel("Department : ");
    private JLabel companyLabel = new JLabel("Organization : ");
    private JTextField firstNameField = new JTextField(30);
    private JTextField lastNameField = new JTextField(30);
    private JTextField cityField = new JTextField(30);
    private JTextField stateField = new JTextField(30);
    private JTextField countryField = new JTextField(30);
    private JTextField departmentField = new JTextField(30);
    private JTextField companyField = new JTextField(30);
    
    private JPanel selectDevicesPanel = new JPanel();
    private JPanel deviceListPanel = new JPanel();
    private JLabel devicesLabel = new JLabel("Allowed devices : ");
    private JButton selectAllButton = new JButton(" Select All");
    private JButton selectNoneButton = new JButton(" Clear All ");
    
    /**
     * Holds one check box per available device, in list order. Each box's label text is the device
     * name that is written into the license when the box is ticked.
     */
    private ArrayList<JCheckBox> deviceCheckBoxList = new ArrayList<JCheckBox>();
    /**
     * Keeps the list passed to setAvailableDevicesList as given; the getter returns that same
     * reference.
     */
    private ArrayList<String> availableDevicesList;

    /**
     * Overrides the insets to pad the form 2 pixels top and bottom and 5 pixels left and right.
     */
    private JPanel fieldsPanel =
        new JPanel() {
            public Insets getInsets() {
                return new Insets(2, 5, 2, 5);
            }
        };

    private JPanel buttonPanel = new JPanel();
    private JButton generateButton = new JButton("Generate License");

    private LicenseGeneratorUI parent;

    /**
     * initcomponents must run before the form panel is added, because it builds the grid and the
     * device panel that the panel shows.
     */
    public CustomerInfoPanel(LicenseGeneratorUI parent) {
        this.parent = parent;
        initcomponents();
        addActionListeners();
        setLayout(new BorderLayout());
        add(fieldsPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * The device grid has five columns and as many rows as needed. For example, 12 devices fill 3
     * rows holding 5, 5 and 2 boxes.
     */
    private void initDevicesPanel() {
        selectAllButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        selectNoneButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        selectDevicesPanel.setLayout(new BorderLayout());
        selectDevicesPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));

        deviceListPanel.setLayout(new GridLayout(0, 5));
        JPanel lblPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        lblPanel.add(devicesLabel);
        
        JPanel btnPanel = new JPanel();
        // Stacks the two buttons vertically with a fixed 5-pixel gap between them.
        btnPanel.setLayout(new BoxLayout(btnPanel, BoxLayout.PAGE_AXIS));
        btnPanel.add(selectAllButton);
        btnPanel.add(Box.createRigidArea(new Dimension(0,5)));
        btnPanel.add(selectNoneButton);

        selectDevicesPanel.add(lblPanel, BorderLayout.NORTH);
        selectDevicesPanel.add(deviceListPanel, BorderLayout.CENTER);
        selectDevicesPanel.add(btnPanel, BorderLayout.EAST);
    }
    
    private void addActionListeners() {
        generateButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {

                    // Field values are escaped so that commas or '=' cannot add attributes to the name
                    X500Principal holder = new X500Principal("CN=" + Rdn.escapeValue(firstNameField.getText() +
                                                             " " + lastNameField.getText()) + ", " +
                                                             "L=" + Rdn.escapeValue(cityField.getText()) + ", " +
                                                             "ST=" + Rdn.escapeValue(stateField.getText()) + ", " +
                                                             "C=" + Rdn.escapeValue(countryField.getText()) + ", " +
                                                             "OU=" + Rdn.escapeValue(departmentField.getText()) + ", " +
                                                             "O=" + Rdn.escapeValue(companyField.getText()) + ", " +
                                                             "C=" + Rdn.escapeValue(countryField.getText()));
                    
                    // Gathers the labels of ticked boxes in their list order; if none are ticked,
                    // the license gets an empty device array.
                    ArrayList<String> selectedDeviceList = new ArrayList<String>();
                    for (JCheckBox c : deviceCheckBoxList) {
                        if (c.isSelected()) {
                            selectedDeviceList.add(c.getText());
                        }
                    }

                    JFileChooser dlg = new JFileChooser();
                    // Turns off the all-files choice, so only the .lic filter is offered.
                    dlg.setAcceptAllFileFilterUsed(false);
                    dlg.setDialogTitle("Save file");
                    dlg.addChoosableFileFilter(new FileNameExtensionFilter("License files (*.lic)", "lic"));
                    int rval = dlg.showSaveDialog(CustomerInfoPanel.this);
                    if (rval == JFileChooser.APPROVE_OPTION) {
                        File file = dlg.getSelectedFile();
                        // Only an explicit No stops the save. Closing the dialog returns
                        // CLOSED_OPTION, which is not NO_OPTION, so the save goes ahead.
                        if (file.exists()) {
                            int overwrite = JOptionPane.showConfirmDialog(CustomerInfoPanel.this,
                                                   "File " + file.getAbsolutePath() + " already exists.\n" +
                                                   "Do you wish to replace it?", "Save As", JOptionPane.YES_NO_OPTION,
                                                                          JOptionPane.WARNING_MESSAGE);
                            if (overwrite == JOptionPane.NO_OPTION) {
                                JOptionPane.showMessageDialog(CustomerInfoPanel.this,
                                                              "License was not saved. \n" +
                                                              "Create a new file or say yes when prompted to " +
                                                              "overwrite.", "Warning!", JOptionPane.WARNING_MESSAGE);
                                return;
                            }
                        }
                        try {
                            // ".lic" is appended only when the path does not already end in "lic".
                            // For example, "acme" becomes "acme.lic", while "acme.lic" is left as
                            // it is.
                            if (!file.getPath().endsWith("lic")) {
                                file = new File(file.getPath() + ".lic");
                            }
                            
                            // createLicenseFile prints its own failures instead of throwing them,
                            // so showLicenseInfo runs after it either way. This catch handles only
                            // exceptions raised elsewhere in the block.
                            LicenseGeneratorUI.getLicenseGenerator().createLicenseFile(holder,
                                    selectedDeviceList.toArray(new String[0]), file);
                            parent.showLicenseInfo(file);
                        } catch (Exception ne) {
                            JOptionPane.showMessageDialog(CustomerInfoPanel.this,
                                                          "Unable to Save file\n" + "Caught exception :: " +
                                                          ne.getMessage());
                            return;
                        }
                    }
                }
            });
            
           // Select All and Clear All act on the check boxes that exist at the time of the click,
           // that is, those from the last setAvailableDevicesList call.
           selectAllButton.addActionListener(new ActionListener() {
   
                   public void actionPerformed(ActionEvent e) {
                       for (JCheckBox c : deviceCheckBoxList) {
                           c.setSelected(true);
                       }
                   }
               });

           selectNoneButton.addActionListener(new ActionListener() {
   
                   public void actionPerformed(ActionEvent e) {
                       for (JCheckBox c : deviceCheckBoxList) {
                           c.setSelected(false);    
                       }
                   }
               });
    }

    /**
     * The device panel is built first so that it is complete when it is placed in the grid below.
     */
    private void initcomponents() {
        initDevicesPanel();
        firstNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        lastNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        cityLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        stateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        countryLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        departmentLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        companyLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        devicesLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();


        
        fieldsPanel.setLayout(gridbag);

        // A single constraints object is reused for every cell. Only gridy, weightx and gridwidth
        // are changed between additions, and setConstraints takes a copy of the constraints each
        // time.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 0.0;
        c.insets = new Insets(1,2,1,2);

        // gridy is still RELATIVE for the first row, and gridx stays RELATIVE throughout, so each
        // field lands to the right of its label on the same row.
        gridbag.setConstraints(firstNameLabel, c);
        fieldsPanel.add(firstNameLabel);

        // Fields get weight 1 and labels weight 0, so any extra width goes to the text fields.
        c.weightx = 1.0;
        gridbag.setConstraints(firstNameField, c);
        fieldsPanel.add(firstNameField);

        c.gridy = 1;
        c.weightx = 0.0;
        gridbag.setConstraints(lastNameLabel, c);
        fieldsPanel.add(lastNameLabel);



        c.weightx = 1.0;
        gridbag.setConstraints(lastNameField, c);
        fieldsPanel.add(lastNameField);

        c.gridy = 2;
        c.weightx = 0.0;
        gridbag.setConstraints(cityLabel, c);
        fieldsPanel.add(cityLabel);



        c.weightx = 1.0;
        gridbag.setConstraints(cityField, c);
        fieldsPanel.add(cityField);

        c.gridy = 3;
        c.weightx = 0.0;
        gridbag.setConstraints(stateLabel, c);
        fieldsPanel.add(stateLabel);



        c.weightx = 1.0;
        gridbag.setConstraints(stateField, c);
        fieldsPanel.add(stateField);

        c.gridy = 4;
        c.weightx = 0.0;
        gridbag.setConstraints(countryLabel, c);
        fieldsPanel.add(countryLabel);



        c.weightx = 1.0;
        gridbag.setConstraints(countryField, c);
        fieldsPanel.add(countryField);

        c.gridy = 5;
        c.weightx = 0.0;
        gridbag.setConstraints(departmentLabel, c);
        fieldsPanel.add(departmentLabel);



        c.weightx = 1.0;
        gridbag.setConstraints(departmentField, c);
        fieldsPanel.add(departmentField);

        c.gridy = 6;
        c.weightx = 0.0;
        gridbag.setConstraints(companyLabel, c);
        fieldsPanel.add(companyLabel);



        c.weightx = 1.0;
        gridbag.setConstraints(companyField, c);
        fieldsPanel.add(companyField);

        c.gridy = 7;
        // gridwidth 2 makes the device panel span both the label column and the field column.
        c.gridwidth = 2;
        gridbag.setConstraints(selectDevicesPanel, c);
        fieldsPanel.add(selectDevicesPanel);
        c.gridy = 8;
        // The generate button sits in its own panel, which the constructor puts at the south of
        // this panel, outside the grid.
        buttonPanel.add(generateButton);
    }
    
    /**
     * Rebuilds the check boxes from scratch, so any earlier ticks are lost. The list is stored by
     * reference, not copied.
     */
    public void setAvailableDevicesList(ArrayList<String> availableDevicesList) {
        this.availableDevicesList = availableDevicesList;
        deviceCheckBoxList.clear();
        deviceListPanel.removeAll();
        for (String s : availableDevicesList) {
            JCheckBox c = new JCheckBox(s);
            deviceCheckBoxList.add(c); 
            deviceListPanel.add(c);
        }
    }
    
    public ArrayList<String> getAvailableDevicesList() {
        return availableDevicesList;
    }
}
