package pde.controls;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.TableColumn;

import pde.UIConstants;
import pde.controls.model.PecProbeBitErrorMonitorTableModel;
import pde.controls.model.XTableColumnModel;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.PdeProbeBaseObj;

public class PecProbeBitErrorMonitorPanel extends PecUserFormControl
{
	private JPanel 								topPanel = new JPanel();
	private JButton 							runButton = new JButton("   Run   ");
	private JButton 							cancelButton = new JButton("   Stop  ");
	private JPanel 								bottomPanel = new JPanel();
	private XTableColumnModel 					columnModel = new XTableColumnModel();
	private PecProbeBitErrorMonitorTableModel 	tableModel = new PecProbeBitErrorMonitorTableModel();
	private JTable 								table = new JTable(tableModel);
	private JScrollPane 						scrollPane = new JScrollPane(table);
	private HashMap<String, PdeProbeBaseObj>	probeSetupMap;
	private PdeDeviceProxy						device;
	private int 								numStations = 6;
	private BitwiseErrorMonitorThread[] 		errorMonitors = null;
	private SwingWorker<Void, Void> 			backgroundWorker;
	private boolean								running = false;
	private boolean								operationCancelled = false;

	public PecProbeBitErrorMonitorPanel(PecProbeModeSettings parent)
	{
		super();
		
		this.initComponents();
		this.layoutComponents();
		this.addListeners();
	}
	
	public void initializeForm(HashMap<String, PdeProbeBaseObj> setupMap,
							   PdeDeviceProxy device,
							   boolean enabled)
	{
    	// When disabled, setup and device are left untouched, so a later Run uses whatever was set
    	// before, or null on first use.
    	if (!enabled)
    	{
    		this.setEnabled(enabled);
    		return;
    	}
		
		this.probeSetupMap = setupMap;
		this.device = device;
		// Sizes both the table and the monitor thread array below.
		this.numStations = device.getNumStations();
		TableColumn column = null;

		// Reduce the table if the number of stations is not 6
		for (int col = 1; col < tableModel.getColumnCount(); col++)
		{
			if (col > numStations)
			{
				column = columnModel.getColumnByModelIndex(col);
				columnModel.removeColumn(column);
			}
		}
		
		// Tells the table the column set changed after the removals above.
		tableModel.fireTableStructureChanged();
	}
	
	/**
	 * This method initializes the GUI components that will make
	 * up the panel
	 */
	private void initComponents()
	{
		this.topPanel.setBackground(UIConstants.WHITE);
		this.bottomPanel.setBackground(UIConstants.WHITE);
		this.scrollPane.setBackground(UIConstants.WHITE);
		// The custom column model must be set before columns are built from the model, so that the
		// removals in initializeForm act on the columns shown.
		this.table.setColumnModel(columnModel);
		this.table.createDefaultColumnsFromModel();
		// The columns stay as built here, so a structure change keeps the removed stations out.
		this.table.setAutoCreateColumnsFromModel(false);
		this.table.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, UIConstants.LIGHT_SKY_BLUE));
		this.table.setGridColor(UIConstants.LIGHT_SKY_BLUE);
		this.table.setRowHeight(22);
		this.table.setFont(UIConstants.TABLE_HEADER_FONT);
		this.table.setForeground(UIConstants.DIM_GRAY);
		// Stop starts disabled and is only enabled once Run launches the monitors.
		this.cancelButton.setEnabled(false);
	}
	
	/**
	 * Add the GUI components to the panel...
	 */
	private void layoutComponents()
	{
		topPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 10));
		topPanel.add(runButton);
		topPanel.add(cancelButton);
		this.setLayout(new BorderLayout());
		this.add(topPanel, BorderLayout.NORTH);
		this.add(scrollPane, BorderLayout.CENTER);
	}
	
	/**
	 * Attach the event listeners to the various GUI components...
	 */
	private void addListeners()
	{
		this.runButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				cancelButton.setEnabled(true);
				runButton.setEnabled(false);
				// One monitor thread per station, indexed 0 to numStations-1; updateTable and the
				// Stop handler both rely on this array length matching numStations.
				errorMonitors = new BitwiseErrorMonitorThread[numStations];
				for (int stn=0; stn < numStations; stn++)
				{
					errorMonitors[stn] = new BitwiseErrorMonitorThread(device, stn, probeSetupMap);
					errorMonitors[stn].start();
				}
				
				monitorErrors();
			}
		});
		
		this.cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Only set here and never reset, so after one Stop this flag stays true for later
				// runs.
				operationCancelled = true;
				if (errorMonitors != null)
				{
					// Loops to numStations rather than the array length, so numStations must not
					// change between Run and Stop.
					for (int stn=0; stn < numStations; stn++)
						errorMonitors[stn].stopRun(true);
				}
				
				if (backgroundWorker != null)
					backgroundWorker.cancel(true);
				
				runButton.setEnabled(true);
				cancelButton.setEnabled(false);
			}
		});
		
		this.cancelButton.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e)
			{
				setCursor(Cursor.getDefaultCursor());
			}
			public void mouseExited(MouseEvent e)
			{
				// The wait cursor is restored only while a run is active, so Stop stays
				// clickable-looking when hovered.
				if (running)
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
		});
	}
	
	/**
	 * Enable the specified components of the panel
	 */
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		this.cancelButton.setEnabled(enabled);
		this.runButton.setEnabled(enabled);
	}
	
	/**
	 * Monitor the error counts on all stations until stopped by the user or all 
	 * error monitor threads have finished.
	 */
	private void monitorErrors()
	{
		// Start the status message for this operation and launch it into
		// the background
		backgroundWorker = new SwingWorker<Void, Void>()
		{
			@Override
			protected Void doInBackground() throws Exception 
			{
				updateTable();
				return null;
			}

			protected void done()
			{
				String message = "";
				if (this.isCancelled())
					message = "Operation stopped by the user!";
				else
					message = "Run Complete!";
				
				PecFormManager.getMgr().setStatusMessageBoxMessage(message);
				PecFormManager.getMgr().showStatusMessageBox(true, 1000);
				
				cleanup();
			}
		};
		
		backgroundWorker.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				if (evt.getPropertyName().equalsIgnoreCase("state"))
				{
					// cleanup also runs from done(), so it is reached twice per run; it only
					// clears a flag and sets the buttons, so repeating it does no harm.
					if (evt.getNewValue() == SwingWorker.StateValue.DONE)
					{
						PecFormManager.getMgr().resetProgress();
						cleanup();
						
						if (operationCancelled)
							;
					}
				}
			}
		});
		
		running = true;
		backgroundWorker.execute();
	}
	
	/**
	 * Perform cleanup after this operation has completed: a new run can be started
	 */
	private void cleanup()
	{
		running = false;
		runButton.setEnabled(true);
		cancelButton.setEnabled(false);
	}
	
	/**
	 * Update the contents of the result table with the counts of errors encountered on each 
	 * channel of each station
	 */
	private void updateTable() throws Exception
	{
		boolean exit = false;
		boolean isAlive[] = new boolean[numStations];
		
		// Busy-polls with no sleep, so this background thread spins until every monitor thread has
		// ended; the loop ends after errorMonitors is non-null and all threads report not alive,
		// or when Stop interrupts it.
		while (!exit)
		{
			// Make sure the error monitor threads are being run
			if (errorMonitors != null)
			{
				// Obtain the current error counts for each station...
				for (int stn=0; stn < numStations; stn++)
				{
					// Liveness is sampled once per pass into isAlive, and the exit test below uses
					// these samples. The counts are read after the sample, also from a thread that
					// has ended, so the errors it recorded before ending reach the table.
					isAlive[stn] = errorMonitors[stn].isAlive();
					final int station = stn;
					final long iters = errorMonitors[stn].getNumIterations();
					final long[] errorCounts = new long[16];
					// Each station reports exactly 16 lanes; the model is given a fresh array
					// per poll, never a shared buffer.
					for (int lane=0; lane < 16; lane++)
						errorCounts[lane] = errorMonitors[stn].getNumErrors(lane);
					
					// The model is updated on the event dispatch thread, once per station on
					// every pass; Stop interrupts the wait and so ends the polling.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run()
						{
							tableModel.setNumIterations(station, iters);
							tableModel.setErrorCount(station, errorCounts);
							tableModel.fireTableDataChanged();
						}
					});
				}
				
				// Determine if all the threads have died
				exit = true;
				for (int stn=0; stn < numStations; stn++)
					exit = (exit && !isAlive[stn]);
			}
		}
	}
}
