/*
 * A fixed toolbar holding one button that fires the start/stop-server action. The button carries a
 * label showing the server address, green when connected and red otherwise. The toolbar registers
 * as an observer of the ServerMonitor and refreshes the label on each notification, and each
 * refresh also invalidates the remote device list.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import pde.UIConstants;
import pde.editor.ToolBarButton;
import pde.manager.PdeMgrFactory;
import pde.manager.ServerMonitor;
import pde.utilities.PdeLogHandler;

public class PecConnectionStatusTool extends JToolBar implements Observer
{
	private static final long serialVersionUID = -4244382059129322495L;
	private JLabel connectionLabel;
	private ToolBarButton connectButton;
	/**
	 * Static, so every instance shares one monitor, and each constructor reassigns it from the
	 * factory.
	 */
	private static ServerMonitor serverMonitor;

	public PecConnectionStatusTool()
	{
		// This must be set before initComponents, whose final updateConnectionStatus call reads
		// it.
		serverMonitor = PdeMgrFactory.getInstance().getServerMonitor();
	
		initComponents();
		setLayout(new FlowLayout(FlowLayout.LEFT));
		add(connectButton);
		serverMonitor.addObserver(this);
	}

	@Override
	public boolean isFloatable()
	{
		return false;
	}

	private void initComponents()
	{
		connectionLabel = new JLabel();
		connectionLabel.setHorizontalAlignment(SwingConstants.CENTER);
		connectionLabel.setFont(UIConstants.TABLE_HEADER_FONT);
		connectionLabel.setOpaque(true);
		connectionLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		final Dimension DEFAULT_SIZE = new Dimension(185, 24);
		connectButton = new ToolBarButton( PecActionManager.getInstance().getStartStopServerAction());
		connectButton.setPreferredSize(DEFAULT_SIZE);
		connectButton.setMaximumSize(DEFAULT_SIZE);
		connectButton.setMinimumSize(DEFAULT_SIZE);
		connectButton.setLayout(new BorderLayout());
		// The label fills the button, so its background colour is what shows the connection state.
		connectButton.add(connectionLabel, BorderLayout.CENTER);
		connectButton.setName("connectButton");
		connectButton.setFont(UIConstants.BUTTON_FONT);

		updateConnectionStatus();
	}

	@Override
	public Insets getInsets()
	{
		// Negative top and bottom insets let the button use the toolbar's full height.
		return new Insets(-1, 2, -1, 10);
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		// Only the button is enabled or disabled; the toolbar's own enabled state is left as it
		// is.
		connectButton.setEnabled(enabled);
	}
	
	@Override
	public void update(Observable o, Object arg)
	{
		// Notifications from any other Observable are ignored.
		if (o instanceof ServerMonitor)
		{
			updateConnectionStatus();
			PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "Server = " + ((ServerMonitor)o).getRemoteLibAddress() + "    isConnected = " + ((ServerMonitor)o).isConnectedToServer());
		}
	}
	
	private void updateConnectionStatus()
	{
		connectionLabel.setBackground(serverMonitor.isConnectedToServer() ? UIConstants.GREEN : UIConstants.RED);
		// getHostAddress makes the label show the numeric form of the remote address.
		connectionLabel.setText("Server : " + serverMonitor.getRemoteLibAddress().getHostAddress());
		PdeMgrFactory.getInstance().getDeviceManager().invalidateRemoteDeviceList();
	}


}
