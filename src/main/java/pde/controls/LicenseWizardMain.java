/*
 * Shows a modal, borderless licence dialog: the user picks a .lic file, can decode it to preview
 * the enabled devices, and on OK the decoded device list is saved to the application settings and
 * pushed into the running editor. The constructor builds every component, wires the listeners,
 * then places the panels by absolute bounds. The Choose File button is the only code that sets
 * licenseFile, and both Decode and OK go through decodeLicense, which validates that file and
 * returns its device list. OK refreshes device tables and databooks only when a device manager
 * exists, so the wizard also works when launched alone through main.
 */
package pde.controls;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import pde.Constants;
import pde.UIConstants;
import pde.editor.PexDeviceEditor;
import pde.editor.PexDeviceEditorMainFrame;
import pde.license.LicenseValidator;
import pde.manager.PdeApplicationSettingMgr;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeDatabookEncryptor;

/**
 * LicenseWizardMain provides the form view of the LicenseWizard
 *
 */
public class LicenseWizardMain extends JDialog {
	private Font titleFont;
	private JPanel titlePanel;
    private JPanel messagePanel;
    private JLabel titleLabel;
    private JLabel buttonPanelLabel;
    private JLabel messageLabel; 
    private JLabel licenseLabel;
    private JTextField licenseTextField;
  	private JButton chooseFileButton;
  	private JButton okButton;
  	private JButton cancelButton;
  	private JButton decodeButton;
  	
  	private JPanel fieldsPanel;
  	private JPanel contentPanel;
  	private JPanel buttonPanel;
  	private JPanel deviceListPanel;
  	
  	private JLabel titleBgLabel;
  	
  	/**
  	 * One image loaded once and shown twice, behind the title and in the button strip.
  	 */
  	private Image  buttonPanelImage;
   	/**
   	 * Used only inside initComponents to read that image, and closed there right after the read.
   	 */
   	private InputStream imageInput;
   	
   	private JTextArea deviceListBox;
  	private JScrollPane deviceListScrollPane;
  	/**
  	 * Set only by the Choose File handler, so typing a path into licenseTextField changes nothing;
  	 * it stays null until a file is chosen, which decodeLicense and the OK handler treat as
  	 * invalid input.
  	 */
  	private File licenseFile;
    
  	public LicenseWizardMain() {
  		titleFont = UIConstants.BUSY_MSG_FONT;
  		titlePanel = new JPanel();
  		messagePanel = new JPanel();
  	    titleLabel = new JLabel("Pex Device Editor License Wizard");
  	    buttonPanelLabel = new JLabel("");
  	    messageLabel = new JLabel("Please select your license file. Hit 'Cancel' if you have no license.");
  	    licenseLabel = new JLabel(" Select your license file");
  	    licenseTextField = new JTextField(150);
  		chooseFileButton = new JButton("Choose File...");
  		okButton = new JButton("OK");
  		cancelButton = new JButton("CANCEL");
  		decodeButton = new JButton("Decode License");
  	  	fieldsPanel = new JPanel();
  	  	contentPanel = new JPanel();
  	  	buttonPanel = new JPanel();
  	  	deviceListPanel = new JPanel();
  	  	
  	  	titleBgLabel = new JLabel("");
  	  	
  	  	deviceListBox = new JTextArea();
  	   	deviceListScrollPane = new JScrollPane();
  	   	
  	   	
  		
  		// Components get their fonts, layouts and listeners before they are placed, so the code
  		// below only has to position them.
  		initComponents();
  	    addListeners();
  	    
        // With no layout manager each child is drawn only at the bounds set below; a child added
        // without setBounds would have zero size.
        contentPanel.setLayout(null);
  	    contentPanel.setBackground(UIConstants.WHITE);
  	    
        contentPanel.add(titlePanel);
  	    titlePanel.setBounds(0,0,524,30);
  	    
  	    contentPanel.add(titleLabel);
  	    titleLabel.setBounds(10,2,524,30);
  	    
  	    // A lower z-order index paints on top, so index 0 puts the title text over titlePanel's
  	    // background image.
  	    contentPanel.setComponentZOrder(titlePanel,1);
  	    contentPanel.setComponentZOrder(titleLabel,0);
  	    
  	    contentPanel.add(messageLabel);
  	    messageLabel.setBounds(10,40,524,60);
  	    
  	    contentPanel.add(fieldsPanel);
  	    // Each new child is moved to index 0, above everything added before it; this keeps the
  	    // three buttons at y=310 visible over buttonPanel, whose band runs from y=290 to y=350.
  	    contentPanel.setComponentZOrder(fieldsPanel,0);
  	    fieldsPanel.setBounds(0,80,524,80);
 	    
  	    contentPanel.add(deviceListPanel);
  	    contentPanel.setComponentZOrder(deviceListPanel,0);
  	    deviceListPanel.setBounds(0,180,524,100);
  	    
  	    contentPanel.add(buttonPanel);
  	    contentPanel.setComponentZOrder(buttonPanel,0);
  	    buttonPanel.setBounds(0,290,524,60);
  	  
  	    contentPanel.add(decodeButton);
  	    contentPanel.setComponentZOrder(decodeButton,0);
  	    decodeButton.setBounds(10,310,120,25);
  	  	  	    
  	    contentPanel.add(okButton);
  	    contentPanel.setComponentZOrder(okButton,0);
  	    okButton.setBounds(330,310,80,25);
  	    
  	    contentPanel.add(cancelButton);
  	    contentPanel.setComponentZOrder(cancelButton,0);
  	    cancelButton.setBounds(420,310,80,25);
  	    
  	    
  	    
  	    // setUndecorated must be called while the dialog is not yet displayable, which holds here
  	    // because it has not been shown.
  	    setUndecorated(true);
  	    // Modal, so a caller's setVisible(true) blocks until one of the buttons disposes the
  	    // dialog.
  	    setModal(true);
  	    add(contentPanel);
  	    
  	    int width = 525;
  	    int height = 420;
  	    
  	    setSize(width,height);
  	    // Centres the dialog using integer division; on a 1280x1024 screen the origin is
  	    // ((1280-525)/2, (1024-420)/2) = (377, 302).
  	    setLocation((UIConstants.SCREEN_WIDTH - width)/2, (UIConstants.SCREEN_HEIGHT - height)/2); 
  	   	setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  	} 
  	
 
  	
  	/**
  	 * Sets fonts, colours and borders, loads the background image and builds the GridBag layouts
  	 * of the file-path row and the device list; the constructor calls it before placing the
  	 * panels.
  	 */
  	private void initComponents() {
  		// Initialize component properties.
  		getContentPane().setBackground(UIConstants.WHITE);
  		
  		titleLabel.setFont(titleFont);
	    titlePanel.setBackground(UIConstants.WHITE);
	    
		// Create the stream that will allow us to load the image inside the constructor
		try {
			// Looked up on the classpath through the system class loader; when the resource is
			// absent the stream is null and the read below fails into the log.
			imageInput = ClassLoader.getSystemResourceAsStream("images/HelpBackGround.JPG");
		} catch (Exception e) {
			Constants.LOGGER.log(Level.INFO, "ERROR :: initializing SplashWindow", e );
		}  // try-catch
		try {
			buttonPanelImage = ImageIO.read(imageInput);
		} catch (Exception e) {
			Constants.LOGGER.log(Level.INFO, "ERROR :: initializing SplashWindow", e );
		}  // try-catch
		try {
			// The null check covers a resource that was not found.
			if (imageInput != null) imageInput.close();
		} catch (Exception e) {
			Constants.LOGGER.log(Level.INFO, "ERROR :: initializing SplashWindow", e );
		}  // try-catch

		titleBgLabel.setHorizontalAlignment(SwingConstants.LEFT);
		titleBgLabel.setIcon(new ImageIcon(buttonPanelImage));
		titlePanel.add(titleBgLabel);
		
		messageLabel.setBackground(UIConstants.WHITE);
		messageLabel.setFont(UIConstants.MESSAGEBOX_STATUS_FONT);
		messagePanel.setLayout(new FlowLayout(FlowLayout.LEFT,10,10));
	    messagePanel.add(messageLabel);
	    
	    fieldsPanel.setBackground(UIConstants.WHITE);
	    fieldsPanel.setBorder(BorderFactory.createCompoundBorder((BorderFactory.createLineBorder(UIConstants.WHITE,4)), BorderFactory.createLineBorder(UIConstants.LIGHT_GRAY))); 
	    
	    messagePanel.setBackground(UIConstants.WHITE);
	    
	    licenseLabel.setFont(UIConstants.MESSAGEBOX_STATUS_FONT);
        licenseTextField.setFont(UIConstants.MESSAGEBOX_STATUS_FONT);
        licenseLabel.setHorizontalAlignment(SwingConstants.LEFT);
        	    
  	    // In the file row the text field gets weightx 1.0 and the button 0.1, so about ten parts
  	    // in eleven of any extra width go to the path field.
  	    GridBagLayout gridbag = new GridBagLayout();
  	    GridBagConstraints c = new GridBagConstraints();
  	    fieldsPanel.setLayout(gridbag); 
  	   
	    c.anchor = GridBagConstraints.FIRST_LINE_START;
  	    c.gridx = 0;
        c.weightx = 1.0D;
  	    c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(5,10,5,10);

  	    gridbag.setConstraints(licenseTextField, c);
  	    fieldsPanel.add(licenseTextField);
  	    
  	    c.gridx = 1;
        c.weightx = 0.1D;
  	    gridbag.setConstraints(chooseFileButton, c);
  	    fieldsPanel.add(chooseFileButton);
  	       	
  	    
  	    // Initialize button panel.
  	    buttonPanel.setBackground(UIConstants.WHITE);
  	    buttonPanelLabel.setHorizontalAlignment(SwingConstants.LEFT);
        buttonPanelLabel.setIcon(new ImageIcon(buttonPanelImage));
  	    buttonPanel.add(buttonPanelLabel);
  	    
  	    // Init the device list panel.    
  	    Border loweredetched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
  	    deviceListPanel.setBorder(
  	    		BorderFactory.createCompoundBorder(
  	  		    		       BorderFactory.createTitledBorder(loweredetched,"Enabled Devices"),
  	                                             BorderFactory.createLineBorder(UIConstants.WHITE)));
        gridbag = new GridBagLayout();
  	    c = new GridBagConstraints();
  	    deviceListPanel.setLayout(gridbag);
  	    deviceListPanel.setBackground(UIConstants.WHITE);
  	    deviceListScrollPane.setViewportView(deviceListBox);
  	    deviceListScrollPane.setVerticalScrollBarPolicy(
  	    		JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
  	    deviceListScrollPane.setAutoscrolls(true);
  	    // Minimum equals preferred, so GridBagLayout keeps at least 300x60 for the list even when
  	    // it falls back to minimum sizes.
  	    deviceListScrollPane.setPreferredSize(new Dimension(300,60));
  	    deviceListScrollPane.setMinimumSize(new Dimension(300,60));
  	    c.anchor = GridBagConstraints.FIRST_LINE_START;
        c.weightx = 1.0D;
        c.weighty = 1.0D;
  	    c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(5,10,5,10);
  	    gridbag.setConstraints(deviceListScrollPane, c);
  	    deviceListPanel.add(deviceListScrollPane);
  	    // Long lists wrap at word boundaries inside the area instead of scrolling sideways.
  	    deviceListBox.setWrapStyleWord(true);
  	    deviceListBox.setLineWrap(true);
  	}

  	
    /**
     * Wires the four buttons: Choose File records licenseFile, Decode previews it, OK applies it
     * and closes, Cancel closes without storing anything.
     */
    private void addListeners(){
        chooseFileButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
              // PdeFileChooser opens in the last directory kept in the settings when a settings
              // manager exists.
              PdeFileChooser dlg = 
                 new PdeFileChooser();
              FileNameExtensionFilter filter = new FileNameExtensionFilter("License files (*.lic)", "lic");
              dlg.setFileFilter(filter);
              dlg.setDialogTitle("Select License File");
              // Only an approved choice updates licenseFile and the displayed path; cancelling
              // leaves both as they were.
              if (dlg.showOpenDialog(PexDeviceEditor.mainFrame) == JFileChooser.APPROVE_OPTION) {
                licenseFile = dlg.getSelectedFile();
                licenseTextField.setText(licenseFile.getAbsolutePath());
              }
            }
          });
        
        okButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
              // Store the license, refresh the device lists and close the dialog
              if (licenseFile != null && licenseFile.exists()){
            	// Returns the device list, or an empty string after showing its own error when
            	// validation throws.
            	String decodedList = decodeLicense();
            	PdeMgrFactory.getInstance().getAppSettingManager().insertObjectAtKey(PdeApplicationSettingMgr.ApplicationSettingType.PDELicense, decodedList);
            	// Appends rather than replaces, so text left by an earlier Decode stays; each '|'
            	// becomes a space, e.g. "X|Y" shows as "X Y".
            	deviceListBox.append(decodedList.replace("|", " "));
            	Constants.setPdeLicense(decodedList);
            	// Writes the settings to storage once both the setting and Constants hold the same
            	// raw string.
            	PdeMgrFactory.getInstance().getAppSettingManager().store();
            	// Run on its own (main) there are no device lists to rebuild.
            	if (PdeMgrFactory.getInstance().getDeviceManager() == null) {
            		dispose();
            		return;
            	}
            	try{
            	// Valid devices are recomputed before the remote key table and the offline
            	// selector are rebuilt; a failure in any of these three steps is logged and the
            	// handler carries on.
            	PdeMgrFactory.getInstance().getDeviceManager().determineValidDevices();
          	  	PexDeviceEditorMainFrame.deviceExplorer.getRemoteDeviceList().getDeviceKeyTable().createDeviceKeyTable();
          	  	// Update Offline device selct list.
          		PexDeviceEditorMainFrame.deviceSelectorOffline.initControlPropertiesFromDb();
            	} catch (Exception ex) {
            	  Constants.LOGGER.log(Level.SEVERE, "LicenseWizardMain: Error creating device key ", ex);
            	}
            	// Runs after the try even when a rebuild step failed, using whatever valid-device
            	// list the manager now holds.
            	PdeDatabookEncryptor.installDatabooks(PdeMgrFactory.getInstance().getDeviceManager().getValidDevicesList());
                dispose();
              } else
                  JOptionPane.showMessageDialog( null,"The file specified is invalid, please select the right file.");
            }
          });

        cancelButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
              // Close the dialog
              dispose();
            }
          });

        decodeButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
            	// Decode the license file and show the device list it enables.
                String decodedList = decodeLicense();
   				// Replaces the area's text, unlike OK which appends, and stores nothing.
   				deviceListBox.setText(decodedList.replace("|", " "));
            }
          });

    }
    /**
     * Decode and give a list of enabled devices for this installation.
     */
    private String decodeLicense(){
    	// Stays empty unless validation succeeds, so every failure path returns an empty string.
    	String supportedDevices = "";
        if (licenseFile != null && licenseFile.exists()){
        	// A file whose name trims to nothing is swapped for PDELicense.lic, resolved against
        	// the working directory.
        	if (licenseFile.getName().trim().equals("")){
        		licenseFile = new File("PDELicense.lic"); 
        	}
        	LicenseValidator validator = null;
        	try{
        		// validate() runs before the device list is read, and an exception from the
        		// constructor or either call lands in the catch.
        		validator = new LicenseValidator(licenseFile);
        		validator.validate();
        		supportedDevices = validator.getSupportedDeviceList();
        	} catch (Exception ie){
        		Constants.LOGGER.log(Level.SEVERE, "License validation error", ie);
      		  	// The licence library gives its reason only as the localized message.
      		  	JOptionPane.showMessageDialog(this,ie.getLocalizedMessage(),"License Validation Error",JOptionPane.ERROR_MESSAGE);
        	}
        	
        } else {
        	// With no owner the message is centred on the screen rather than over the wizard.
        	JOptionPane.showMessageDialog( null,"The file specified is invalid, please select the right file.");
        }
        return supportedDevices;
    }
    
   	/**
   	 * Starts the wizard on its own; settings are loaded first because the file chooser and the OK
   	 * handler both use the settings manager.
   	 */
   	public static void main(String[] args) {
	  	// On its own the wizard stores the licence in the editor's settings, read at the editor's start.
	  	if (PdeMgrFactory.getInstance().getAppSettingManager() == null)
	  		PdeMgrFactory.getInstance().loadAppSettings();
	  	LicenseWizardMain l = new LicenseWizardMain();
	    // No pack(): the content panel places its children absolutely and has no preferred size,
	    // so pack() shrank the dialog to nothing; the constructor's 525x420 stays.
	    l.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	    // Blocks here until the dialog is disposed, since it is modal.
	    l.setVisible(true);
   	}
}
