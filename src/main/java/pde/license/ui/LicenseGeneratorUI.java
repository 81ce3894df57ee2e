/*
 * Builds and shows a Swing window that fills a customer panel with device names read from a text
 * file and offers a File menu for checking licence files. The constructor wires menus and
 * listeners, adds the panel, then packs and shows the frame, so all setup runs before the window
 * appears. Validating a file goes through showLicenseInfo, which reuses one static validator and
 * shows either an error or the holder name and enabled devices in a dialog. One static generator
 * is created on first request through getLicenseGenerator and shared by every caller.
 */
package pde.license.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import pde.controls.PdeFileChooser;
import pde.license.LicenseGenerator;
import pde.license.LicenseValidator;
import pde.license.PlxLicenseContent;

public class LicenseGeneratorUI extends JFrame 
{
	private JMenuBar menuBar = new JMenuBar();
	private JMenu fileMenu = new JMenu("File");
	private JMenuItem validateMenuItem = new JMenuItem("Validate License");
	private JMenuItem exitMenuItem = new JMenuItem("Exit");
	
	private CustomerInfoPanel customerPanel = new CustomerInfoPanel(this);
	/**
	 * Relative path, so it is resolved against the process working directory, not the location of
	 * the program.
	 */
	private static File deviceDataFile = new File("dev_list.txt");
	private static LicenseGenerator licGenerator;
	/**
	 * Made on first use: the validator may refuse in its constructor (the licence library checks
	 * its store password there), which at class load would stop the window from opening.
	 */
	private static LicenseValidator licValidator;
	
	/**
	 * The first call creates the generator; each later call returns that same instance.
	 */
	public static LicenseGenerator getLicenseGenerator()
	{
		if (licGenerator == null)
			licGenerator = new LicenseGenerator();
		return licGenerator;
	}

	public LicenseGeneratorUI() 
	{
		// Field initializers have already run here, so customerPanel exists and can receive the
		// device list before it is added to the frame.
		initComponents();
		
		addActionListeners();
		
		add(customerPanel);
		
		setTitle("PDE License Generator");
		pack();
		
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setVisible(true);
	}
	
	private void initComponents()
	{
		fileMenu.add(validateMenuItem);
		fileMenu.add(exitMenuItem);
		menuBar.add(fileMenu);
		setJMenuBar(menuBar);
		
		// Read the device list file; lines starting with '#' are skipped
		try (BufferedReader reader = new BufferedReader(new FileReader(deviceDataFile)))
		{
			String line;
			ArrayList<String> deviceList = new ArrayList<>();
			line = reader.readLine();
			while (line != null)
			{
				// Only a '#' in the very first column marks a comment; an indented '#' line is
				// kept, and so is a blank line, as an empty entry.
				if (line.startsWith("#"))
				{
					line = reader.readLine();
					continue;
				}
				// Entries are normalized, so " abc " is stored as "ABC".
				deviceList.add(line.trim().toUpperCase());
				line = reader.readLine();
			}
			
			// Reached only when the whole file was read; after either error below, the panel never
			// gets a list.
			customerPanel.setAvailableDevicesList(deviceList);
		}
		catch (FileNotFoundException ex)
		{
			ex.printStackTrace();
			JOptionPane.showMessageDialog(
					this, 
					"Could not find file " + deviceDataFile.getAbsolutePath(), 
					"Read error", 
					JOptionPane.ERROR_MESSAGE);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			JOptionPane.showMessageDialog(
					this, 
					"An error occured while trying to read the devices list.", 
					"Read error", 
					JOptionPane.ERROR_MESSAGE);
		}
	}

	private void addActionListeners() 
	{
		validateMenuItem.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				PdeFileChooser dlg = new PdeFileChooser();
				dlg.setAcceptAllFileFilterUsed(false);
				dlg.setDialogTitle("Select License file");
				dlg.addChoosableFileFilter(new FileNameExtensionFilter("License files (*.lic)", "lic"));
				
				if (dlg.showOpenDialog(LicenseGeneratorUI.this) == JFileChooser.APPROVE_OPTION )
				{
					File file = dlg.getSelectedFile();					
					showLicenseInfo(file);
				}
			}
		});
		
		exitMenuItem.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Ends the JVM directly, the same outcome as closing the frame under
				// EXIT_ON_CLOSE.
				System.exit(0);				
			}
		});
	}
	
	public void showLicenseInfo(File licenseFile)
	{
		try 
		{
			// The validator is kept across calls, so later validations only point it at a new
			// file.
			if (licValidator == null)
				licValidator = new LicenseValidator();
			licValidator.setLicenseFile(licenseFile);
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
			JOptionPane.showMessageDialog(
					this, 
					// The licence library gives its reason only as the localized message.
					"" + ex.getLocalizedMessage(),
					"Validation Error", 
					JOptionPane.ERROR_MESSAGE);
			
			return;
		}
		
		PlxLicenseContent licContent = licValidator.getLicenseContent();
		if (licContent == null)
		{
			JOptionPane.showMessageDialog(
					this, 
					"Invalid license file.",
					"Validation Error", 
					JOptionPane.ERROR_MESSAGE);
			
			return;
		}
		
		String x500 = licContent.getHolder().getName();
		// For example "CN=A, O=B" becomes "CN=A," and " O=B" on two lines.
		String name = x500.replaceAll(",", ",\n"); // Separate multiple entries with a new line
		String []devices = licContent.getSupportedDevices();
		StringBuffer devString = new StringBuffer();
		if (devices.length > 0)
		{
			devString.append(devices[0]);
			for (int i=1; i<devices.length; i++)
			{
				devString.append(", ");
				// The break follows the separator at every fifth index, so with seven devices the
				// first line holds devices 0 to 4 and the second holds 5 and 6.
				if (i % 5 == 0)
				{
					// 5 devices per line
					devString.append("\n");
				}
				devString.append(devices[i]);
			}
		}
		
		JOptionPane.showMessageDialog(
				this, 
				"License issued to : \n" + name + "\n\n\n" +
				"Enabled Devices : \n" + devString,
				"License Information",
				JOptionPane.INFORMATION_MESSAGE);
	}

	public static void main(String[] args) 
	{
		new LicenseGeneratorUI();
	}
}
