/*
 * Shows a list of PCI device keys as a single-selection Swing table and reports the chosen device
 * to registered DeviceKeySelectionListener objects. setDeviceKeyList sorts the keys and fills
 * PecDeviceKeyTableModel with one row per key, placing disabled PLX rows after all the others. The
 * table's selection listener, a mouse listener, selectItem and filterRowsByDeviceId all pass
 * through setSelectedRow, which stores the selectedRow field, mirrors it in the JTable and fires
 * the event. The shared ServerMonitor is observed for repaints. While no server is connected,
 * selection changes made in the table are ignored and setSelectedRow fires no events.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventListener;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.DefaultRowSorter;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import pde.Constants;
import pde.UIConstants;
import pde.controls.action.DeviceKeySelectionEvent;
import pde.controls.editor.ExpandButtonTableCellEditor;
import pde.controls.model.PecDeviceKeyTableModel;
import pde.controls.renderer.ExpandButtonTableCellRenderer;
import pde.controls.renderer.StringCellRenderer;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceUtil;
import pde.manager.PdeMgrFactory;
import pde.manager.ServerMonitor;
import pde.utilities.PdeIllegalDeviceKeySettingException;

/***
 * Presents the device table view for a list of devices.
 * 
 * Uses {@link #deviceKeyList} as the back end for the table.
 */
public class PecDeviceKeyTable extends PecUserFormControl implements Observer
{
	private static final long serialVersionUID = -7559611907077297125L;
	
	private JScrollPane scrollPane = new JScrollPane();
	private PecDeviceKeyTableModel tableModel = new PecDeviceKeyTableModel();
	/**
	 * The table and scroll pane are wired together in initComponents. View row indices differ from
	 * model indices only after filterRowsByDeviceId installs a row sorter, which is why the
	 * convert calls appear throughout.
	 */
	private JTable devicesTable = new JTable( tableModel );
	
	//---------------------------------------------------------------------------------------------
	// Update Listeners
	//---------------------------------------------------------------------------------------------
	
	protected EventListenerList tableListenerList = new EventListenerList();
	
	/**
	 * Listeners are stored under the DeviceKeySelectionListener class key; adding the same
	 * listener twice makes it receive each event twice, and each removal takes out one
	 * registration.
	 */
	public void addDeviceKeySelectionListener( DeviceKeySelectionListener listener )
	{
		this.tableListenerList.add( DeviceKeySelectionListener.class, listener );
	}
	
	public void removeDeviceKeySelectionListener( DeviceKeySelectionListener listener )
	{
		this.tableListenerList.remove( DeviceKeySelectionListener.class, listener );
	}

	void fireDeviceKeySelectionEvent( DeviceKeySelectionEvent event )
	{
		Object[] listeners = tableListenerList.getListenerList();
		// getListenerList returns class/listener pairs in one flat array, so the loop steps by
		// two, checks the class slot at i and then casts the listener at i + 1; listeners are
		// called in the order they were added.
		for (int i = 0; i < listeners.length; i += 2)
		{
			if (listeners[i] == DeviceKeySelectionListener.class)
			{
				((DeviceKeySelectionListener) listeners[i + 1]).deviceKeySelected( event );
			}
		}
	}
	
	public PecDeviceKeyTable()
	{
		// Components are configured before listeners are attached, and the control registers
		// itself with the shared ServerMonitor so that connection changes reach update().
		initComponents();
		addListeners();
		PdeMgrFactory.getInstance().getServerMonitor().addObserver( this );
		
		setLayout( new BorderLayout() );
		add( this.scrollPane, BorderLayout.CENTER );
	}

	//---------------------------------------------------------------------------------------------
	// Initialization Functions
	//---------------------------------------------------------------------------------------------
	
	private void addListeners()
	{
		devicesTable.getSelectionModel().addListSelectionListener( new ListSelectionListener()
		{
			@Override
			public void valueChanged( ListSelectionEvent e )
			{
				// Intermediate events fired while the user is still dragging are skipped, so only
				// the final selection is handled.
				if ( e.getValueIsAdjusting() )
					return;
				
				// Do not allow changes to the table unless a server is connected
				if ( !PdeMgrFactory.getInstance().getServerMonitor().isConnectedToServer() )
				{
					return;
				}
					
				ListSelectionModel rowSM = (ListSelectionModel)e.getSource();
				// getMinSelectionIndex returns -1 when nothing is selected; that -1 is passed to
				// getRow unconverted, and setSelectedRow runs only if the model returns a row for
				// it.
				int selectedIndex = rowSM.getMinSelectionIndex();
				
				if ( selectedIndex >= 0 )
				{
					// Selection indices are view positions; with a filter active, view row 0 can
					// be any model row, so the index must be converted before the model is asked.
					selectedIndex = devicesTable.convertRowIndexToModel( selectedIndex );
				}
				
				PecDeviceKeyTableRow selectedRow = tableModel.getRow( selectedIndex );
				if ( selectedRow != null )
				{
					// Reselecting the same row here leaves the selection unchanged, so this
					// listener is not re-entered in a loop. For a disabled device, setSelectedRow
					// clears the visible selection instead, while the field still refers to the
					// row.
					setSelectedRow( selectedRow );
				}
			}
		} );
		
		devicesTable.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mousePressed( MouseEvent e ) {
              JTable table =(JTable) e.getSource();
              Point p = e.getPoint();
              int row = table.rowAtPoint(p);
              table.columnAtPoint(p);
              
              // Unlike the selection listener, this runs whether or not a server is connected;
              // rowAtPoint gives a view index, which is converted before the model lookup.
              int selectedIndex = devicesTable.convertRowIndexToModel( row );
              PecDeviceKeyTableRow selectedRow = tableModel.getRow( selectedIndex );
				if ( selectedRow != null )
				{
					setSelectedRow( selectedRow );
				}
				
				// This event carries the MouseEvent and is fired even when setSelectedRow has
				// already fired one, so while connected a listener can receive two events for one
				// press.
				fireDeviceKeySelectionEvent( new DeviceKeySelectionEvent( e.getSource(), e ) );
			}
		});
		
		tableModel.addTableModelListener( new TableModelListener()
		{
			@Override
			public void tableChanged( TableModelEvent event )
			{
				// This reads the outer selectedRow field. The JTable resets its own selection on a
				// full data change such as fireTableDataChanged, so when the current row is still
				// in the model it is selected again on a later event-queue turn, after that reset.
				int index = tableModel.getRowIndex( selectedRow );
				if ( ( 0 <= index ) && ( index < tableModel.getRowCount() ) )
				{
					SwingUtilities.invokeLater( new Runnable()
					{
						@Override
						public void run()
						{
							setSelectedRow( selectedRow );
						}
					} );
				}
			}
		} );
	}

	public void initComponents()
	{
		devicesTable.setSelectionBackground( UIConstants.DEVICE_KEY_TABLE_SELECTION_BACKGROUND );

		scrollPane.getViewport().setBackground( UIConstants.WHITE );
		scrollPane.setViewportView( devicesTable );

		devicesTable.setRowSelectionAllowed( true );
		devicesTable.getTableHeader().setReorderingAllowed( false );
		// Single selection makes addRowSelectionInterval in setSelectedRow replace the selection
		// rather than extend it.
		devicesTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		devicesTable.setRowHeight( 22 );
		
		TableColumn column = null;
		// Relies on view column col being model column col, which holds until hideColumn removes a
		// column.
		for ( int col = 0; col < tableModel.getColumnCount(); col++ )
		{
			column = devicesTable.getColumnModel().getColumn( col );
			column.setPreferredWidth( tableModel.getPreferredWidth( col ) );

			switch ( col )
			{
				// Column 0 holds the expand/collapse button; its renderer and editor take the
				// header background so the button matches the header.
				case 0:
					// Create the expansion button column cell renderer and editor.
					Color headerBgColor = devicesTable.getTableHeader().getBackground();
					
					column.setCellRenderer( new ExpandButtonTableCellRenderer( headerBgColor ) );
					column.setCellEditor( new ExpandButtonTableCellEditor( headerBgColor ) );
					break;

				default:
					column.setCellRenderer( new StringCellRenderer() );
					break;
			}
		}

		// Set the table header and cell fonts.
		devicesTable.getTableHeader().setFont( UIConstants.TABLE_HEADER_FONT );
		
		devicesTable.setFont( UIConstants.TABLE_CLEAN_FONT );
		devicesTable.setForeground( UIConstants.TABLE_CLEAN_FOREGROUND );
	}

	//---------------------------------------------------------------------------------------------
	// Variables and Methods
	//---------------------------------------------------------------------------------------------

	private PecDeviceKeyTableRow selectedRow = null;
	/**
	 * Starts null; deviceKeyMatchesSelectedType switches on it, and a switch on a null enum throws
	 * NullPointerException, so setDeviceType must be called first.
	 */
	private PecRemoteDeviceList.SelectedPciDeviceType deviceType;
	
	/** 
	 * Gets/Sets what type of devices to display.
	 */
	public PecRemoteDeviceList.SelectedPciDeviceType getDeviceType()
	{
		return deviceType;
	}
	public void setDeviceType( PecRemoteDeviceList.SelectedPciDeviceType value )
	{
		deviceType = value;
	}
	
	/**
	 * Determines if device key type meets {@link #deviceType}
	 * @param key - device key to check
	 * @return - whether the key is valid or not
	 * @throws PdeIllegalDeviceKeySettingException
	 * @see pde.utilities.PdeIllegalDeviceKeySettingException
	 */
	public boolean deviceKeyMatchesSelectedType( PdeDeviceKey key ) throws PdeIllegalDeviceKeySettingException
	{
		boolean match = false;
		
		// Each single-bus PLX category needs IsSupportedPlxDevice with true plus the matching bus
		// type. AllPlxDevices accepts either flag and NonPlxDevices neither, so those two split
		// every key between them exactly. A value with no case leaves match false.
		switch ( deviceType )
		{
			case NonPlxDevices:
				match = !PdeDeviceUtil.IsSupportedPlxDevice( key, false ) && 
						   !PdeDeviceUtil.IsSupportedPlxDevice( key, true );
				break;
				
			case PlxI2cDevices:
				match = PdeDeviceUtil.IsSupportedPlxDevice( key, true ) && key.isI2cDevice();
				break;
				
			case PlxMdioDevices:
				match = PdeDeviceUtil.IsSupportedPlxDevice( key, true ) && key.isMdioDevice();
				break;
				
			case PlxSdbDevices:
				match = PdeDeviceUtil.IsSupportedPlxDevice( key, true ) && key.isSdbDevice();
				break;
				
			case AllPlxDevices:
				match = PdeDeviceUtil.IsSupportedPlxDevice( key, true ) || 
						  PdeDeviceUtil.IsSupportedPlxDevice( key, false );
				break;
				
			case AllPciDevices:
				match = true;
				break;
				
			default:
				break;
		}
		
		return match;
	}
	
	/**
	 * Gets the list of devices used to populate this control.
	 */
	public PdeDeviceKey[] getDeviceKeyList() {
		// Returns the stored array itself, reordered by createDeviceKeyTable if it was set through
		// setDeviceKeyList.
		return deviceKeyList;
	}

	/** 
	 * Sets the list of devices to load this control with.
	 */
	public void setDeviceKeyList( PdeDeviceKey[] value ) throws Exception {
		// The caller's array is stored without copying and sorted in place by
		// createDeviceKeyTable, so the caller sees it reordered; the rebuild also selects the
		// first row.
		this.deviceKeyList = value;
		createDeviceKeyTable();
	}
	
	protected PdeDeviceKey[] deviceKeyList = null;
	
	/**
	 * Get the device key associated with the currently selected table row.
	 *
	 * @return Currently selected device key.
	 */
	public PdeDeviceKey getSelectedDevice()
	{
		if ( getSelectedRow() != null )
		{
			// Returns the top row's key, so choosing a subordinate row reports the parent device
			// it was built under.
			return getSelectedRow().getTopRow().getDeviceKey();
		}
		
		return null;
	}

	/**
	 * Determines whether the selected row has been disabled.
	 *
	 * @return true if the current device is disabled; otherwise false.
	 */
	public boolean getSelectedDeviceDisabled()
	{
		// Device is considered enabled unless a server is connected
		if ( !PdeMgrFactory.getInstance().getServerMonitor().isConnectedToServer() )
			return false;
		
		if ( getSelectedRow() == null )
			return false;
		
		// A subordinate row's topRow is its parent row, so it reports the parent's disabled flag.
		return getSelectedRow().getTopRow().isDisabled(); // Whether the device support is disabled
	}
	
	//---------------------------------------------------------------------------------------------
	// Table Utilities
	//---------------------------------------------------------------------------------------------

	protected void createDeviceKeyTable() throws Exception
	{
		// Rows from the previous list are dropped first; with a null list the table stays empty
		// and the selection field is cleared.
		tableModel.clearRows();

		// If there is no device list, return
		if ( deviceKeyList == null )
		{
			selectedRow = null;
			return;
		}

		// Sort the device list by PCI Device ID
		Arrays.sort( deviceKeyList, new Comparator<PdeDeviceKey>()
		{
			// Subtraction orders by descending PCI device ID, e.g. 0x8796 comes before 0x8724;
			// equal IDs keep their input order because Arrays.sort on objects is stable.
			public int compare( PdeDeviceKey o1, PdeDeviceKey o2 )
			{
				// Sort high-to-low
				return o2.getPciDeviceId() - o1.getPciDeviceId();
			}
		} );

		// Get the list of valid devices
		ArrayList<String> validDevices = PdeMgrFactory.getInstance().getDeviceManager().getValidDevicesList();
		// Disabled PLX keys are held back and appended after all other rows, keeping their sorted
		// order among themselves.
		ArrayList<PdeDeviceKey> disabledDevices = new ArrayList<PdeDeviceKey>();

		// Fill the device key table
		for ( PdeDeviceKey key : deviceKeyList )
		{
			// If device is not a PLX device, then just add it to the table
			if ( !PdeDeviceUtil.IsSupportedPlxDevice( key, false ) && 
					!PdeDeviceUtil.IsSupportedPlxDevice( key, true ) )
			{
				// Non-PLX keys skip the valid-device check and always become enabled rows.
				PecDeviceKeyTableRow row = new PecDeviceKeyTableRow( key, false );
				tableModel.addRow( row );
				continue;
			}

			// Determine if the device support is currently enabled
			boolean isEnabled = false;
			
			// The chip device ID is matched as uppercase hex without leading zeros, e.g. 0x8724
			// becomes "8724" and 0x0A becomes "A", so validDevices entries must use that form.
			isEnabled = validDevices.contains( Integer.toHexString( key.getChipDeviceId() ).toUpperCase() );

			// Add the device to the table or the disabled device list, based on whether it's enabled
			if ( isEnabled )
			{
                PecDeviceKeyTableRow row = new PecDeviceKeyTableRow( key, false );
				tableModel.addRow( row );
			}
			else
			{
				disabledDevices.add( key );
			}
		}
		
		// Add disabled devices to the table
		for ( int i = 0; i < disabledDevices.size(); i++ )
		{
			PecDeviceKeyTableRow row = new PecDeviceKeyTableRow( disabledDevices.get( i ), true );
			tableModel.addRow( row );
		}
		
		// The first call passes the model's result for index -1 and, when connected, fires a
		// selection event. The second selects row 0, which is the highest-ID enabled or non-PLX
		// key when there is one.
		setSelectedRow( tableModel.getRow( -1 ) );
		setSelectedRow( tableModel.getRow( 0 ) );
		// This resets the JTable's selection; the model listener then reselects selectedRow on a
		// later event-queue turn.
		tableModel.fireTableDataChanged();
	}
	
	private Vector<TableColumn> hiddenColumns = new Vector<TableColumn>();
	/**
	 * Removes a column from the view only; the model keeps its data and the TableColumn is kept in
	 * hiddenColumns. col is a current view index, so hiding column 1 twice removes the original
	 * columns 1 and 2.
	 */
	public void hideColumn( int col )
	{
		TableColumnModel colModel = devicesTable.getColumnModel();
		TableColumn column = devicesTable.getColumnModel().getColumn( col );
		
		hiddenColumns.add( column );
		colModel.removeColumn( column );
	}
	
	public void setSelectedRow( PecDeviceKeyTableRow selectedRow )
	{
		// The field is set before any check, so a row that is filtered out or absent from the
		// model is still returned by getSelectedRow and getSelectedDevice.
		this.selectedRow = selectedRow;
		
		int rowIndex = tableModel.getRowIndex( selectedRow );

		// Convert a valid model index to the view index
		if ( rowIndex >= 0 )
		{
			rowIndex = devicesTable.convertRowIndexToView( rowIndex );
		}

		if ( ( 0 <= rowIndex ) && ( rowIndex < devicesTable.getRowCount() ) )
		{
			// A disabled device clears the visible selection instead of highlighting it, while the
			// field keeps the row.
			if ( selectedRow.getTopRow().isDisabled() )
			{
				devicesTable.clearSelection();
			}
			else
			{
				devicesTable.addRowSelectionInterval( rowIndex, rowIndex );
			}
		}
		
		// Fired whenever a server is connected, including when the row is not visible or is null.
		if ( PdeMgrFactory.getInstance().getServerMonitor().isConnectedToServer() )
			fireDeviceKeySelectionEvent( new DeviceKeySelectionEvent( this ) );
	}
	
	public PecDeviceKeyTableRow getSelectedRow()
	{
		return selectedRow;
	}
	
	public void selectItem( PdeDeviceKey key )
	{
		PecDeviceKeyTableRow row = null;
		Rectangle selectionRectangle = null;
		Insets insets = null;
		
		// Attempt to select the target device
		for ( int i = 0; i < tableModel.getRowCount(); i++ )
		{
			row = tableModel.getRow( i );
			PdeDeviceKey rowKey = tableModel.getRow( i ).getDeviceKey();
			
			// Rows match on PCI bus, slot and function only; vendor and device IDs are not
			// compared.
			if ( ( key.getPciBus() != rowKey.getPciBus() ) || 
				  ( key.getPciSlot() != rowKey.getPciSlot() ) || 
				  ( key.getPciFunction() != rowKey.getPciFunction() ) )
			{
	        	
	            if(rowKey.getSubordinateKeys() != null && rowKey.getSubordinateKeys().length > 0)
	            {
	                // Every non-matching row with subordinate keys that is reached before the
	                // target gets expanded, whether or not the target is among its subordinates.
	                tableModel.expandRow(row); // Insures that the row is always expanded
	                
					for ( int j = 0; j < rowKey.getSubordinateKeys().length; j++ )
					{
	                    PdeDeviceKey subordinateKey = rowKey.getSubordinateKeys()[j];
						if ( ( key.getPciBus() == subordinateKey.getPciBus() ) &&
							  ( key.getPciSlot() == subordinateKey.getPciSlot() ) &&
							  ( key.getPciFunction() == subordinateKey.getPciFunction() ) )
						{
						    // Assumes expandRow places the subordinate rows directly after row i,
						    // in subordinate-key order, so subordinate j sits at model index i + j
						    // + 1.
						    selectedRow = tableModel.getRow( i + j + 1 );
						    
							selectionRectangle = devicesTable.getCellRect( i + j + 1, -1, true );
							insets = devicesTable.getInsets();
							// The rectangle from column -1 is widened to the table's full inner
							// width, so scrollRectToVisible brings the whole row into view rather
							// than one cell.
							selectionRectangle.x        = insets.left;
							selectionRectangle.width    = devicesTable.getWidth() - insets.left - insets.right;
							devicesTable.setRowSelectionInterval( i, i );
							devicesTable.scrollRectToVisible( selectionRectangle );
							break;
						}
					}
				}
				// After a subordinate match the outer loop still goes on to the later rows.
				continue;
			}
			
			// A direct match ends the search.
			selectedRow = row;
		    
			selectionRectangle = devicesTable.getCellRect( i, -1, true );
			insets = devicesTable.getInsets();
			selectionRectangle.x        = insets.left;
			selectionRectangle.width    = devicesTable.getWidth() - insets.left - insets.right;
			devicesTable.setRowSelectionInterval( i, i );
			devicesTable.scrollRectToVisible( selectionRectangle );
			
		    break;
		}
        
		int index = tableModel.getRowIndex( selectedRow );
		if ( ( 0 <= index ) && ( index < tableModel.getRowCount() ) )
		{
			// The Runnable reads selectedRow when it runs, not when it is queued. It waits 50 ms
			// on the event thread and then applies the row through setSelectedRow, which also
			// fires the selection event.
			SwingUtilities.invokeLater( new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Thread.sleep( 50 );
					}
					catch ( InterruptedException e )
					{
						Constants.LOGGER.log( Level.WARNING, "Error", e );
					}
					setSelectedRow( selectedRow );
				}
			} );
		}
	}
	
	public int getRowCount()
	{
		// Counts model rows, including those hidden by a filter.
		return this.tableModel.getRowCount();
	}
	
	//---------------------------------------------------------------------------------------------
	// Event Response methods
	//---------------------------------------------------------------------------------------------

	@Override
	public void update(Observable o, Object arg)
	{
		// A connection change re-renders every row and, through the model listener, reselects the
		// current row; other observables are ignored.
		if ( o instanceof ServerMonitor )
		{
			tableModel.fireTableDataChanged();
		}
	}

	public void filterRowsByDeviceId( String filterText )
	{
		// The selection is cleared first, so the previous row is dropped even if it still passes
		// the new filter.
		devicesTable.getSelectionModel().clearSelection();
		setSelectedRow( null );
		
		if ( devicesTable.getRowSorter() == null )
		{
			// A sorter is installed only on first use; from then on, view and model row indices
			// can differ.
			devicesTable.setRowSorter( new TableRowSorter<PecDeviceKeyTableModel>( tableModel ) );
		}
		
		// An empty filter text removes any row filter applied earlier, so all rows are shown
		// again. A null filterText throws an exception here.
		if ( filterText.equals( "" ) )
        {
            ((DefaultRowSorter) devicesTable.getRowSorter()).setRowFilter( null );
            return;
        }
		
        // Uppercasing lets lowercase input match the uppercase hex text. regexFilter searches
        // model column 1 for the text anywhere in the cell, so "87" matches "8724". Regex
        // characters keep their meaning, and an invalid pattern throws PatternSyntaxException.
        filterText = filterText.toUpperCase();
        @SuppressWarnings( { "unchecked", "rawtypes" } )
        RowFilter<?,?> rowFilter = RowFilter.regexFilter( filterText, 1 );
        ((DefaultRowSorter) devicesTable.getRowSorter()).setRowFilter( rowFilter );
        
        // After filtering, the first visible row becomes the selection.
        if ( devicesTable.getRowCount() > 0 )
        {
        	int selectedIndex = devicesTable.convertRowIndexToModel( 0 );
        	PecDeviceKeyTableRow selectedRow = tableModel.getRow( selectedIndex );
			if ( selectedRow != null )
			{
				setSelectedRow( selectedRow );
			}
        }
	}
	
	//---------------------------------------------------------------------------------------------
	// Supporting Structures
	//---------------------------------------------------------------------------------------------

	public interface DeviceKeySelectionListener extends EventListener
	{
	    /**
	     * Called once per registration for each event; the event source is either this control or
	     * the JTable for a mouse press.
	     */
	    public void deviceKeySelected( DeviceKeySelectionEvent evt );
	}
}
