/*
 * A borderless modal dialog with a gradient title bar and a one-line message, centred on the
 * screen at a fixed 419×123 size. The title and message setters queue their change on the Swing
 * event thread and repaint the label at once, so callers off that thread can use them.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import pde.Constants;
import pde.UIConstants;

public class PecBusyMessagePanel extends JDialog
{
	private static final long serialVersionUID = -5177931877127423688L;
	private Color titleGradientStartColor = new Color(210, 210, 210);
	private Color titleGradientEndColor = new Color(135, 208, 250);
	private Font titleFont = UIConstants.BUSY_MSG_FONT;
	private PecGradientPanel titlePanel = new PecGradientPanel(titleGradientStartColor, titleGradientEndColor);
	private JLabel titleLabel = new JLabel("PDE Processing");
	private JLabel messageLabel = new JLabel();
	
	public PecBusyMessagePanel()
	{
		initComponents();
		setLayout(new BorderLayout());
		add(titlePanel, BorderLayout.NORTH);
		add(messageLabel, BorderLayout.CENTER);
		int width = 419;
		int height = 123;
		setSize(width, height);
		Toolkit toolKit = Toolkit.getDefaultToolkit();
		int screenWidth = toolKit.getScreenSize().width;
		int screenHeight = toolKit.getScreenSize().height;
		// On a 1920×1080 screen, x = 960 − 209 = 751 and y = 540 − 61 = 479.
		int x = (screenWidth / 2) - (width / 2);	
		int y = (screenHeight / 2) - (height / 2);
		setLocation(x, y);
		setUndecorated(true);
		// Because the dialog is modal, setVisible(true) does not return to its caller until the
		// dialog is hidden or disposed.
		setModal(true);
	}

	private void initComponents()
	{
		titleLabel.setFont(titleFont);
		titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		titlePanel.add(titleLabel);
		messageLabel.setBackground(UIConstants.WHITE_SMOKE);
		messageLabel.setVerticalTextPosition(SwingConstants.CENTER);
		messageLabel.setFont(UIConstants.MESSAGEBOX_STATUS_FONT);
	}

	@Override
	public void setTitle(final String title)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				titleLabel.setText(title);
				// paintImmediately redraws the label now instead of waiting for a queued repaint.
				titleLabel.paintImmediately(titleLabel.getVisibleRect());
			}
		});
	}

	public void setMessage(final String msg)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				Constants.LOGGER.log(Level.WARNING, "setMessage run " + msg);
				// The leading space pads the text away from the dialog's left edge.
				messageLabel.setText(" " + msg);
				messageLabel.paintImmediately(messageLabel.getVisibleRect());
				try
				{
					Constants.LOGGER.log(Level.WARNING, "setMessage: " + msg);
					// This sleep runs on the event thread, so each message stays drawn for at
					// least 200 ms. Later queued events, including the next message, wait behind
					// it.
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		});
	}
}
