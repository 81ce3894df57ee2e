/*
 * Builds and shows a borderless modal About dialog. Version strings are written into the table
 * data first. The splash image, an info table, a translucent panel, the disclaimer and an OK
 * button are then placed by absolute coordinates over the image. The dialog takes its size from
 * the loaded image and centres itself on the screen. The OK button disposes it. The PLX rows
 * depend on a remote version call, and they read -NA- when that call fails.
 */
package pde.controls;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.time.Year;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import pde.Constants;
import pde.UIConstants;
import pde.remote.lib.PDE_REVISION;
import pde.remote.lib.PdeRemCmnApi;
import pde.utilities.PdeAPIErrorReturnedException;
import pde.utilities.PdeLogHandler;

public class PecAboutBox extends JDialog
{

	private JPanel contentPanel = new JPanel();
	private JLabel headerLabel = new JLabel("About ");
	private JPanel aboutPanel = new JPanel();
	private JLabel imageLabel = new JLabel();
	private Image mainImage;
	private InputStream imageInput;
	private String[] columnNames = { "Type", "Values" };
	/**
	 * Label/value rows for the info table. The placeholders in column 1 are overwritten by
	 * SetDisplayVersionInformation, and the JTable built later is backed by this same array.
	 */
	private String[][] rowData = { { "   Pex Device Editor Version ", "x.xx" }, { "   Plx API Version ", "x.xx" }, { "   Plx Driver Version ", "x.xx" },
			{ "   Build Date ", "xx/xx/2010 - xx:xx:xx" }, { "   Java VM Name", "x.xx" }, { "   Java Version ", "x.xx" } };
	private JTable infoTable;
	private Year year = Year.now();
	private String disclaimerString = "   © " + year + " Exemplar. All Rights Reserved. The term \"Exemplar\" refers to Exemplar Inc., and/or its subsidiaries.";
	private JLabel disclaimerLabel = new JLabel(disclaimerString);
	private JButton okButton = new JButton("  OK  ");

	public PecAboutBox()
	{
		// This must run before initComponents so that the table is built over filled rows.
		// initComponents must also precede the layout code below, because infoTable and the image
		// icon are created there.
		SetDisplayVersionInformation();
		initComponents();
		addActionListeners();
		// With a null layout, every child is placed by the setBounds calls that follow, so moving
		// one means editing its coordinates by hand.
		contentPanel.setLayout(null);
		contentPanel.add(headerLabel);
		headerLabel.setBounds(67, 12, 524, 40);
		contentPanel.add(imageLabel);
		imageLabel.setBounds(2, -128, 524, 600);
		contentPanel.add(aboutPanel);
		aboutPanel.setBounds(2, 160, 524, 117);
		// In Swing, z-order 0 is painted on top, and each later call with 0 pushes the previous
		// top down. The final order from the top is OK button, disclaimer, table, header, about
		// panel, image.
		contentPanel.setComponentZOrder(aboutPanel, 1);
		contentPanel.add(infoTable);
		contentPanel.setComponentZOrder(infoTable, 0);
		infoTable.setBounds(60, 165, 450, 140);
		contentPanel.add(disclaimerLabel);
		contentPanel.setComponentZOrder(disclaimerLabel, 0);
		disclaimerLabel.setBounds(0, 243, 535, 50);
		contentPanel.add(okButton);
		contentPanel.setComponentZOrder(okButton, 0);
		okButton.setBounds(223, 290, 80, 25);
		setUndecorated(true);
		setModal(true);
		add(contentPanel);
		// The size follows the icon plus a small margin: a 520×310 image gives a 524×318 dialog.
		int width = imageLabel.getIcon().getIconWidth() + 4;
		int height = imageLabel.getIcon().getIconHeight() + 8;
		setSize(width, height);
		contentPanel.setBorder(BorderFactory.createLineBorder(UIConstants.WHITE));
		contentPanel.setBackground(UIConstants.CRIMSON);
		// Centred with UIConstants' screen size: with a screen width of 1920 and a dialog width of
		// 524, x = (1920 − 524) / 2 = 698.
		setLocation((UIConstants.SCREEN_WIDTH - width) / 2, (UIConstants.SCREEN_HEIGHT - height) / 2);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}

	private void addActionListeners()
	{
		okButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				// Disposing ends the modal wait of the code that made the dialog visible.
				dispose();
			}
		});
	}

	private void initComponents()
	{

		infoTable = new JTable(rowData, columnNames);
		headerLabel.setFont(UIConstants.ABOUT_HEADER_FONT);
		imageInput = ClassLoader.getSystemResourceAsStream("images/splash.jpg");

		try
		{
			mainImage = ImageIO.read(imageInput);
		}
		catch (IOException e)
		{
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : About", "Error in reading image file.", e);
		}

		try
		{
			imageInput.close();
		}
		catch (IOException e)
		{
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : About", "Error occured while reading image file.", e);

		}

		imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		imageLabel.setVerticalAlignment(SwingConstants.CENTER);
		imageLabel.setIcon(new ImageIcon(mainImage));
		final Color MSG_COLOR = UIConstants.BLACK;
		// Setting min and max both to 160 pins the label column, and the value column takes the
		// rest of the 450-pixel table.
		infoTable.getColumnModel().getColumn(0).setMinWidth(Math.round(160f));
		infoTable.getColumnModel().getColumn(0).setMaxWidth(Math.round(160f));
		// Disabling the table stops selection and editing, so it acts as a read-only label grid.
		infoTable.setEnabled(false);
		infoTable.setShowGrid(false);
		infoTable.setFont(UIConstants.ABOUT_MSG_FONT);
		infoTable.setForeground(MSG_COLOR);
		// The table and its default renderer are both non-opaque, so the translucent panel and the
		// image show through the cells.
		infoTable.setOpaque(false);
		((DefaultTableCellRenderer) infoTable.getDefaultRenderer(Object.class)).setOpaque(false);
		disclaimerLabel.setFont(UIConstants.SPLASH_FONT);
		disclaimerLabel.setForeground(MSG_COLOR);
		disclaimerLabel.setOpaque(false);
		// The fourth argument is alpha, so the panel is mostly opaque and lets the image tint
		// through.
		Color aboutPnlColor = new Color(227, 227, 229, 224);
		aboutPanel.setBackground(aboutPnlColor);
	}

	/**
	 * Fills column 1 of rowData. The editor version is a fixed string, the API and driver versions
	 * come from one remote getVersion call, the build date comes from Constants, and the VM
	 * details come from system properties.
	 */
	protected void SetDisplayVersionInformation()
	{
		rowData[0][1] = "9.8.1";

		// Get the PLX API version information.
		PDE_REVISION rev = null;
		// A failed call is only logged, so rev stays null and both PLX rows fall back to -NA-.
		try
		{
			rev = PdeRemCmnApi.getVersion();
		}
		catch (PdeAPIErrorReturnedException e)
		{
			Constants.LOGGER.log(Level.WARNING, "Error", e);
		}

		// Major and minor are joined with a dot, but the revision is appended with none: major 7,
		// minor 2, rev 0 gives 7.20.
		String info = (rev == null) ? "-NA-" : String.format("%s.%s%s", Byte.toString(rev.api.major), Byte.toString(rev.api.minor), Byte.toString(rev.api.rev));
		rowData[1][1] = info;

		// Get PLX driver revision information.
		if (rev == null || rev.driver.major == 0)
			info = "-NA-";
		else
			info = String.format("%s.%s%s", Byte.toString(rev.driver.major), Byte.toString(rev.driver.minor), Byte.toString(rev.driver.rev));

		// The driver row also reads -NA- when the driver major number is 0, even if the call
		// succeeded.
		rowData[2][1] = info;

		//Date And Time Of Every PDE Build Stored In Constants 
		rowData[3][1] = Constants.BUILD_DATE;

		//Get VM Information
		rowData[4][1] = System.getProperty("java.vm.name");
		rowData[5][1] = System.getProperty("java.version");

	}

}
