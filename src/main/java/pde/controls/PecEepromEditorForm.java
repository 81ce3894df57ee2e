/*
 * Shows a device's EEPROM register entries in an editable Swing table and keeps them in step with
 * the device and the register walker. initializeForm must run first: it loads the device, stores
 * the walker and drops the columns that do not apply to the device family. refreshForm then
 * rebuilds the rows from the walker's registers or, for Atlas families, from the PSB or PSB Serdes
 * block of the SBR walker. Adding or removing rows sets the writeEeprom flag, which
 * formClosingAction checks before closing. writeEeprom, saveRegisterList and saveSbrData push the
 * table back into the walker list or the device. Find, read and description actions reach rows
 * through the shared table model, converting between view and model row indexes.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import pde.Constants;
import pde.UIConstants;
import pde.controls.PecFindException.ErrorCode;
import pde.controls.atlas.PecAtlasAxiView;
import pde.controls.atlas.PecAtlasPsbEditor;
import pde.controls.editor.ChangeTableRowButtonEditor;
import pde.controls.editor.ExpandButtonTableCellEditor;
import pde.controls.editor.PsbEntryByteMaskTableCellEditor;
import pde.controls.editor.ReadButtonTableCellEditor;
import pde.controls.editor.RegisterValueTableCellEditor;
import pde.controls.editor.RowIndexTableCellEditor;
import pde.controls.editor.URLTableCellEditor;
import pde.controls.model.PecEepromEditorTableModel;
import pde.controls.model.atlas.AXI_BCAST_TYPE;
import pde.controls.renderer.ChangeTableRowButtonRenderer;
import pde.controls.renderer.ExpandButtonTableCellRenderer;
import pde.controls.renderer.MMapAddressTableCellRenderer;
import pde.controls.renderer.PortNumberTableCellRenderer;
import pde.controls.renderer.PsbEntryByteMaskTableCellRenderer;
import pde.controls.renderer.RangeValueTableCellRenderer;
import pde.controls.renderer.ReadButtonTableCellRenderer;
import pde.controls.renderer.RegisterValueTableCellRenderer;
import pde.controls.renderer.RowIndexTableCellRenderer;
import pde.controls.renderer.TableHeaderRenderer;
import pde.controls.renderer.URLTableCellRenderer;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.IDeviceAccess.PdeEepromMode;
import pde.device.lib.PdeDenebMMapRegisterWalkerUnFiltered;
import pde.device.lib.PdeDevObject.PdeDevObjectType;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevRegisterWalker;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeDeviceFamily;
import pde.device.lib.PdeDevice.PdeRegisterAccessMode;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.atlas.PdeSbrRegisterWalker;
import pde.device.lib.atlas.SBR_BLOCK_TYPE;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeCommons;
import pde.utilities.PdeDevAddressException;
import pde.utilities.PdeFrozenDeviceAccessException;
import pde.utilities.PdeIllegalDeviceStructureException;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;
import pde.utilities.PdeUnknownDeviceException;

/**
 * Form control that owns one table model, the JTable showing it and the scroll pane around it; the
 * device proxy, walker, access modes and parent form it uses come from the superclass.
 */
public class PecEepromEditorForm extends PecUserFormControl {

	private static final long serialVersionUID = -42523187350255622L;

	private PecEepromEditorTableModel tableModel;
	private JTable editorTable;
	private JScrollPane scrollPane;

	/**
	 * Builds the model first, because the table and its renderer override both read rows from it.
	 */
	public PecEepromEditorForm() {
		tableModel = new PecEepromEditorTableModel();
		// The anonymous subclass only changes background colours; column 0 is never tinted.
		// Selected cells keep the selection colour.
		editorTable = new JTable(tableModel) {
			// Tints illegal and station register rows unless the cell is selected
			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				Component c = super.prepareRenderer(renderer, row, column);
				if (column != 0 && !editorTable.isCellSelected(row, column)) {
					// The view row is converted to a model row so the tint follows the right
					// register when the table is sorted or filtered.
					PecEepromEditorRow editorRow = ((PecEepromEditorTableModel) getModel())
							.getRow(convertRowIndexToModel(row));
					if (editorRow.isIllegalRegister()) {
						c.setBackground(UIConstants.TAN);
					}
					// Checked after the illegal test, so a row that is both illegal and a station
					// register ends up with the station colour.
					if (editorRow.isStationRegister())
						c.setBackground(UIConstants.LIGHT_GOLDENROD_YELLOW);
				}
				return c;
			}
		};
		scrollPane = new JScrollPane();

		// Must run after the table and scroll pane exist, since it puts the table into the
		// viewport and installs per-column renderers and editors.
		initComponents();

		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * Wires the model back to this form, sets per-column widths, renderers and editors, installs
	 * the select-all header and the remove-rows popup. The switch uses model column positions 0 to
	 * 13; columns 11 and 12 keep the table's default renderer and editor.
	 */
	private void initComponents() {
		// use the editor's selection highlight color.
		editorTable.setSelectionBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);

		scrollPane.getViewport().setBackground(UIConstants.WHITE);
		scrollPane.setViewportView(editorTable);

		// Lets the model call back into this form, for example for button clicks in cells.
		tableModel.setUserControl(this);

		editorTable.setRowHeight(22);

		// Create renderers for columns. This concept is called creating cell
		// renderers.
		TableColumn column = null;
		for (int col = 0; col < tableModel.getColumnCount(); col++) {
			column = editorTable.getColumnModel().getColumn(col);
			column.setPreferredWidth(tableModel.getPreferredWidth(col));
			switch (col) {

			case 0: {
				column.setCellRenderer(new ExpandButtonTableCellRenderer());
				column.setCellEditor(new ExpandButtonTableCellEditor());
				break;
			}

			case 1: {
				column.setHeaderRenderer(new TableHeaderRenderer());
				break;
			}

			case 2: {
				// Column 2 holds the row index and is edited through a plain text field.
				column.setCellEditor(new RowIndexTableCellEditor(new JTextField()));
				column.setCellRenderer(new RowIndexTableCellRenderer());
				break;
			}

			case 3: {
				// Columns 3 and 4 share the same button editor; the boolean given to the renderer
				// is the only difference between them.
				column.setCellRenderer(new ChangeTableRowButtonRenderer(true));
				column.setCellEditor(new ChangeTableRowButtonEditor());
				break;
			}

			case 4: {
				column.setCellRenderer(new ChangeTableRowButtonRenderer(false));
				column.setCellEditor(new ChangeTableRowButtonEditor());
				break;
			}

			case 5: {
				column.setCellRenderer(new MMapAddressTableCellRenderer());
				break;
			}

			case 6: {
				column.setCellRenderer(new PortNumberTableCellRenderer());
				break;
			}

			case 7: {
				column.setCellRenderer(new RangeValueTableCellRenderer());
				break;
			}

			case 8: {
				column.setCellEditor(new RegisterValueTableCellEditor(new PecNumericTextField()));
				column.setCellRenderer(new RegisterValueTableCellRenderer());
				break;
			}

			case 9: {
				column.setCellRenderer(new ReadButtonTableCellRenderer());
				column.setCellEditor(new ReadButtonTableCellEditor());
				break;
			}

			case 10: {
				PecNumericTextField maskField = new PecNumericTextField();
				// The byte mask is entered in binary, and four characters is enough for a 4-bit
				// mask such as 1010.
				maskField.setMaxStringLength(4);
				maskField.setNumberFormat(pde.controls.PecNumericTextField.NumberFormat.BINARY);
				column.setCellEditor(new PsbEntryByteMaskTableCellEditor(maskField));
				column.setCellRenderer(new PsbEntryByteMaskTableCellRenderer());
				break;
			}

			case 13: {
				column.setCellRenderer(new URLTableCellRenderer());
				column.setCellEditor(new URLTableCellEditor());
				break;
			}
			}
		}

		// Makes an open cell editor stop when the table loses focus, so a half-typed value does
		// not stay pending when the user clicks elsewhere.
		editorTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		// set the custom header for the table so that clicking the selection
		// column header toggles the selection of all rows.
		editorTable.setTableHeader(new JTableHeader(editorTable.getColumnModel()) {

			private static final long serialVersionUID = -2596469508985287471L;

			@Override
			protected void processMouseEvent(MouseEvent me) {
				super.processMouseEvent(me);
				JTable tableView = getTable();
				// The click's x position gives a view column, which is converted to a model column
				// so the check below still finds column 1 if view positions differ from model
				// ones.
				int viewColumn = columnModel.getColumnIndexAtX(me.getX());
				int columnIndex = tableView.convertColumnIndexToModel(viewColumn);
				switch (me.getID()) {
				case MouseEvent.MOUSE_CLICKED: {
					if (columnIndex == 1) {
						// Toggling is skipped on an empty table. Otherwise, if every row is
						// selected, all get deselected; if any is not, all get selected.
						if (tableModel.getRowCount() > 0) {
							tableModel.selectAllRows(!tableModel.areAllRowsSelected());
						}
					}
					break;
				}
				}
			}
		});

		// Fixed column order keeps the view positions used in initializeForm (getColumn(10) and so
		// on) pointing at the intended columns.
		editorTable.getTableHeader().setReorderingAllowed(false);

		editorTable.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
		editorTable.setFont(UIConstants.TABLE_CLEAN_FONT);
		editorTable.setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);

		editorTable.setRowSelectionAllowed(true);

		// Any model change repaints the header so the select-all header cell can redraw for the
		// new selection state.
		tableModel.addTableModelListener(new TableModelListener() {

			@Override
			public void tableChanged(TableModelEvent e) {
				editorTable.getTableHeader().repaint();
			}
		});

		// create the popup menu once up front
		createPopUpMenu();
	}

	/**
	 * The pop up menu is created to display on a right mouse click on a
	 * selected row in the table. There is only one menu item:
	 * "Remove Selected Rows".
	 */
	private JPopupMenu regSelectorPopUp = new JPopupMenu();
	/**
	 * Filters for power-management and shadow registers. initializeForm sets both to false, so by
	 * default only hidden registers are left out of the table.
	 */
	private boolean disablePmRegisters;
	private boolean disableShadowRegisters;

	/**
	 * Builds the single-item popup and the mouse listener that opens it.
	 */
	private void createPopUpMenu() {
		JMenuItem addSelectedItem = new JMenuItem("Remove Selected Rows");
		regSelectorPopUp.add(addSelectedItem);
		addSelectedItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The selection flag of each highlighted row is set so the model's
				// removeSelectedRows acts on them. Rows that were already flagged stay flagged.
				int[] selectedRowIndexs = editorTable.getSelectedRows();
				PecEepromEditorRow editorRow;
				for (int row : selectedRowIndexs) {
					// Selected indexes are view indexes, so they are converted before asking the
					// model for the row.
					editorRow = tableModel.getRow(editorTable.convertRowIndexToModel(row));
					editorRow.setRowSelected(true);
				}
				removeSelectedRows();
			}
		});

		editorTable.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				// Both press and release are checked because the platform decides which of the two
				// is the popup trigger.
				showPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}

			private void showPopup(MouseEvent e) {
				// The popup appears only when at least one row is highlighted, so its action
				// always has rows to act on.
				if (e.isPopupTrigger() && editorTable.getSelectedRowCount() > 0) {
					regSelectorPopUp.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
	}

	// returns the port filter of the register walker, or -1 without a walker
	@Override
	public int getPortMask() {
		// -1 is returned when no walker is set yet, that is, before initializeForm.
		int mask = -1;
		if (regWalker != null)
			mask = regWalker.getPortMask();
		return mask;
	}

	// sets the port filter of the register walker and reloads the table
	@Override
	public void setPortMask(int value) {
		// Without a walker the call does nothing; with one, the new mask takes effect by
		// rebuilding the whole table.
		if (regWalker != null) {
			regWalker.setPortMask(value);
			refreshForm();
		}

	}

	/**
	 * Unsaved-changes flag: set when rows are added or removed and cleared after a completed
	 * writeEeprom. formClosingAction reads it to decide whether to prompt.
	 */
	private boolean writeEeprom = false;
	/**
	 * Set once the Atlas entry limit is hit. While true, addRegister and addAxiRegister return at
	 * once; removeSelectedRows clears it.
	 */
	private boolean isFull = false;

	/**
	 * Must be called before refreshForm or any add, since those read deviceProxy and regWalker set
	 * here. It also decides which optional columns stay visible.
	 */
	public void initializeForm(PdeDeviceKey key, PdeDeviceAccessMode devMode, PdeRegisterAccessMode regMode,
			PdeDevRegisterWalker walker) throws Exception {
		super.enableStatusMessaging(true);
		super.enableProgressMessaging(true);
		super.regWalker_StatusChanged("Loading device information");

		boolean isSyncNeeded = false;
		// The device manager is told whether to sync when loading; the parent form's device
		// operation decides this.
		isSyncNeeded = PecFormManager.getMgr().checkIfSyncNeeded(this.parentUserForm.deviceOp);
		setDevice(PdeMgrFactory.getInstance().getDeviceManager().loadDeviceObject(key, devMode, isSyncNeeded));
		this.regAccessMode = regMode;
		this.deviceMode = devMode;
		this.regWalker = walker;
		// The walker reads registers through the same proxy the form uses.
		this.regWalker.setDevice(deviceProxy);

		// TableColumn objects are fetched before any removal. Removing by position one after
		// another would shift later positions and drop the wrong column.
		TableColumn expandBtnColumn = editorTable.getColumnModel().getColumn(0);
		TableColumn byteMaskColumn = editorTable.getColumnModel().getColumn(10);
		TableColumn bcastColumn = editorTable.getColumnModel().getColumn(11);
		TableColumn axiBcastColumn = editorTable.getColumnModel().getColumn(12);

		// Non-Atlas families lose all three Atlas-only columns (byte mask and both broadcast
		// kinds).
		if ((deviceProxy.getKey().getDeviceFamily() != PdeDeviceFamily.AtlasDeviceFamily)
				&& (deviceProxy.getKey().getDeviceFamily() != PdeDeviceFamily.Atlas2DeviceFamily)
				&& (deviceProxy.getKey().getDeviceFamily() != PdeDeviceFamily.Atlas2LLCDeviceFamily)) {
			editorTable.getColumnModel().removeColumn(byteMaskColumn);
			editorTable.getColumnModel().removeColumn(bcastColumn);
			editorTable.getColumnModel().removeColumn(axiBcastColumn);
		} else if (this.parentUserForm instanceof PecAtlasAxiView) {
			editorTable.getColumnModel().removeColumn(expandBtnColumn);
			editorTable.getColumnModel().removeColumn(byteMaskColumn);
			editorTable.getColumnModel().removeColumn(bcastColumn);
		} else {
			// Other Atlas forms, such as the PSB editor, keep the byte mask and broadcast columns
			// and hide only the AXI one.
			editorTable.getColumnModel().removeColumn(axiBcastColumn);
		}

		disablePmRegisters = false;
		disableShadowRegisters = false;
	}

	/**
	 * Rebuilds the table from the walker's start. Errors from the build are logged, not thrown, so
	 * the table may stay partly filled.
	 */
	@Override
	public void refreshForm() {
		// The walk is reset before the rows are cleared so createTableGrid starts from the first
		// register.
		regWalker.resetWalk();
		tableModel.clearRows();
		try {
			createTableGrid();
		} catch (Exception e) {
			Constants.LOGGER.warning(e.getMessage());
		}
	}

	/**
	 * Same as refreshForm(), but can first reload the offline device image into the proxy and
	 * register it with the device manager again.
	 */
	public void refreshForm(boolean reloadDevice) {
		if (reloadDevice) {
			try {
				this.deviceProxy.setDevice(PdeMgrFactory.getInstance().getDeviceManager().loadOfflineDevice(
						this.deviceProxy.getKey(), this.deviceProxy, this.deviceProxy.getNTPort()));
				PdeMgrFactory.getInstance().getDeviceManager().addOfflineDevice(this.deviceProxy.getKey(),
						this.deviceProxy, false, true);
			} catch (PdeDevAddressException e) {
				// A failed reload is only logged and the table is still rebuilt from whatever the
				// proxy holds.
				PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
			} catch (PdeFrozenDeviceAccessException e) {
				PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
			} catch (Exception e) {
				PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
			}
		}
		regWalker.resetWalk();
		tableModel.clearRows();
		try {
			createTableGrid();
		} catch (Exception e) {
			Constants.LOGGER.warning(e.getMessage());
		}
	}

	/**
	 * Fills the table with one row per shown register. Row numbers start at 1 and grow only for
	 * shown rows, so filtered registers leave no gaps.
	 */
	protected void createTableGrid() throws Exception {
		boolean showIllegalMessage = true;
		PdeDevRegister reg;
		PecEepromEditorRow row;
		int rIndex = 1;
		int illegalRegisterDetected = 0;

		// Progress and status messaging are switched off in the finally block, so a later call
		// shows no progress unless messaging is turned on again.
		PecFormManager.getMgr().setStatusMessageBoxTitle("PDE Processing.");
		PecFormManager.getMgr().setStateMessage("Processing");
		try {
			// do not get registers when atlas.
			if ((deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.AtlasDeviceFamily)
					|| (deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2DeviceFamily)
					|| (deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2LLCDeviceFamily)) {
				// Atlas families never walk the register list; their rows come from SBR blocks
				// instead.
				createTableGridForAtlasSbr();
			} else {
				String displayText = "Reading registers.";
				regWalker_StatusChanged(displayText);
				// Registers are refreshed from the device before the walk, so the rows show
				// current values.
				regWalker.refreshRegisters();

				while (regWalker.moveNext()) {
					reg = regWalker.getCurrent();

					// Null positions in the walk are skipped without using a row number.
					if (reg == null)
						continue;

					// Progress is reported once every 256 row numbers, for example at 256, 512 and
					// 768.
					if ((rIndex % 256) == 0) {
						this.regWalker_PercentChanged(this.regWalker.getPercentDone());
					}

					// Every 4096 row numbers another dot is added to the status text, as in
					// "Reading registers.." after the first 4096.
					if ((rIndex % 4096) == 0) {
						displayText = displayText + ".";
						regWalker_StatusChanged(displayText);
					}

					String portName = "Port:";

					// regular registers use the device's port name
					if (reg.getDevType() != PdeDevObjectType.MiraSpecialRegister) {
						reg.setAbsoluteAddress(reg.getAbsoluteAddress());
						reg.setPort(reg.getPort());
						portName += deviceProxy.getPortName(reg.getPort());
					}
					// special registers map to port 3 or 4 depending on their
					// address
					else {
						// Worked cases: address 0x3004 gives 0x3004/0x1000 = 3, so Port:3; 0x2010
						// gives 2, so Port:4; 0x0800 is below 0x1000, so Port:3.
						if ((reg.getAbsoluteAddress() >= 0x1000) && ((reg.getAbsoluteAddress() / 0x1000) != 0x3)) {
							portName += "4";
						} else {
							portName += "3";
						}
					}
					reg.setPortName(portName);

					// A register is shown only if it is not hidden, and power-management or shadow
					// registers only while their disable flag is false.
					boolean showRegister = (!reg.isPowerManagementRegister() || !this.disablePmRegisters)
							&& !reg.isHidden() && (!reg.isShadowRegister() || !this.disableShadowRegisters);

					// add rows which have passed the filtering
					if (showRegister) {
						row = new PecEepromEditorRow(reg, rIndex++, getDocRetriever().isDocEnabled());
						tableModel.addRow(row);
						tableModel.getNumRegisters();
						if (reg.getDevType() == PdeDevObjectType.IllegalRegister) {
							illegalRegisterDetected++;
						}
					}
				}

				// At most one warning is logged per build, however many illegal rows were counted;
				// an open status box is closed first so the warning is visible.
				if (illegalRegisterDetected > 0 && showIllegalMessage) {
					if (PecFormManager.getMgr().isStatusMessageBoxVisible()) {
						PecFormManager.getMgr().showStatusMessageBox(false);
					}
					String message = String.format(
							"One or more registers were found to be illegal.  Please ensure illegal registers"
									+ Constants.NEWLINE + "are removed.");

					PdeLogHandler.log(Level.WARNING, LoggerMode.UI, "PDE : Illegal Register Detected", message);
					showIllegalMessage = false;
				}
			}
		} catch (DeviceProxyException dpe) {
			// Device proxy errors pass through unchanged; any other error is wrapped with its
			// message, which refreshForm then logs.
			throw dpe;
		} catch (Exception se) {
			throw new Exception("Operation failed due to an unexpected error: " + se.getMessage());
		} finally {
			this.enableProgressMessaging(false);
			this.enableStatusMessaging(false);

			// "Ready" is posted whether the build succeeded or failed.
			PecFormManager.getMgr().setProgressMessage("Ready ", getStatus());
		}
	}

	/**
	 * Builds rows from SBR blocks; it does nothing unless the walker is an SBR walker and the
	 * parent is the PSB editor or the AXI view.
	 */
	private void createTableGridForAtlasSbr() throws Exception {
		PecEepromEditorRow row;
		int rIndex = 1;
		if (regWalker instanceof PdeSbrRegisterWalker) {
			// Fill up the table for psb entries
			if (parentUserForm instanceof PecAtlasPsbEditor) {
				regWalker_StatusChanged("Reading PSB registers");
				// The PSB list holds pairs, value register first and address register second, so
				// each loop pass takes two entries.
				ArrayList<PdeDevRegister> psbRegList = ((PdeSbrRegisterWalker) regWalker)
						.getSbrBlock(SBR_BLOCK_TYPE.PSB_HW).getRegList();
				// An unfiltered memory-map walker with mask -1 covers every port, so any PSB
				// address can be matched to a register definition.
				PdeDevRegisterWalker mmapWalker = new PdeDenebMMapRegisterWalkerUnFiltered();
				mmapWalker.setDevice(regWalker.getDevice());
				mmapWalker.setPortMask(-1);
				mmapWalker.resetWalk();

				int idx = 0;
				while (idx < psbRegList.size()) {
					PdeDevRegister valReg = psbRegList.get(idx++);
					PdeDevRegister addrReg = psbRegList.get(idx++);
					// Worked example for value 0x1F000040: low 20 bits 0x40 shifted left 2 give
					// address 0x100; bits 24 to 27 give byte enable 0xF; bit 28 is set, so it is a
					// broadcast entry.
					long addr = (addrReg.getValue() & 0xFFFFF) << 2;
					long byteEnable = (addrReg.getValue() & 0xF000000) >> 24;
					boolean isBroadcast = (addrReg.getValue() & 0x10000000) == 0x10000000;

					// The walk restarts for each entry because the search below is a linear scan
					// from the first register.
					mmapWalker.resetWalk();
					while (mmapWalker.moveNext()) {
						PdeDevRegister reg = mmapWalker.getCurrent();
						if (reg != null) {
							if (mmapWalker.getCurrentAddress() == addr) {
								// The definition is cloned so setting address, port and value does
								// not alter the register the walker owns.
								PdeDevRegister mmapReg = (PdeDevRegister) reg.clone();
								mmapReg.setAbsoluteAddress(addr);
								// The port is worked out from the address and device family, and
								// its display name comes from the proxy.
								mmapReg.setPort(PdeCommons.getportNumber(regWalker.getDevice().getKey().getDeviceFamily(), addr));
								mmapReg.setPortName(deviceProxy.getPortName(mmapReg.getPort()));
								mmapReg.setValue(valReg.getValue());

								row = new PecEepromEditorRow(mmapReg, rIndex++, getDocRetriever().isDocEnabled(), true);
								row.setByteMask((int) byteEnable);
								row.setBroadcast(isBroadcast);
								tableModel.addRow(row);
								tableModel.getNumRegisters();

								// Stops at the first matching address. A PSB entry whose address
								// matches nothing in the map adds no row.
								mmapWalker.resetWalk();
								break;
							}
						}
					}
				}

				// Fill up the table for psb serdes entries
			} else if (parentUserForm instanceof PecAtlasAxiView) {
				regWalker_StatusChanged("Reading PSB Serdes registers");
				ArrayList<PdeDevRegister> psbRegList = ((PdeSbrRegisterWalker) regWalker)
						.getSbrBlock(SBR_BLOCK_TYPE.PSB_SERDES).getRegList();

				int idx = 0;
				while (idx < psbRegList.size()) {
					// Serdes pairs are in the opposite order: address register first, then value.
					PdeDevRegister addrReg = psbRegList.get(idx++);
					PdeDevRegister valReg = psbRegList.get(idx++);
					long offset = addrReg.getValue();
					AXI_BCAST_TYPE bcastType = AXI_BCAST_TYPE.NONE;
					// Only when bits 28 to 30 are all set are bits 24 and 25 read as a broadcast
					// type; for 0x72000010 the index is 2. Otherwise the type stays NONE.
					if ((offset & 0x70000000) == 0x70000000)
						bcastType = AXI_BCAST_TYPE.values()[(int) ((addrReg.getValue() & 0x03000000) >> 24)];

					// The whole address value, flag bits included, is passed as the offset.
					addAxiRegister(offset, valReg.getValue(), bcastType);
				}
			}
		}
	}

	/**
	 * Method which is called to update the list of registers based on what the
	 * user had in the table
	 */
	public boolean saveRegisterList() {

		// When online and the table differs from the walker's register list,
		// ask whether to write to EEPROM before saving to the file.
		if (deviceMode != PdeDeviceAccessMode.OFFLINE && regWalker.getPdeDevRegisterList() != null) {
			if (regWalker.getPdeDevRegisterList().size() != tableModel.getEepromRecordCount()) {
				int option = JOptionPane.showConfirmDialog(this,
						"There is unsaved data in your form. Would you like to update the EEPROM before writing to the file?",
						"WARNING!", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (option == JOptionPane.YES_OPTION) {
					writeEeprom();
					writeEeprom = false;
				}
			}
		}

		// The walker list is replaced with the register rows in table order, and each register is
		// marked as not in EEPROM.
		SwingWorker<Boolean, Void> saveWorker = new SwingWorker<Boolean, Void>() {
			@Override
			protected Boolean doInBackground() throws Exception {
				regWalker.setPdeDevRegisterList(new ArrayList<PdeDevRegister>());
				for (int i = 0; i < tableModel.getRowCount(); i++) {
					PecEepromEditorRow row = tableModel.getDisplayRows().get(i);
					if (row.isRegisterRow()) {
						PdeDevRegister register = row.getRegister();
						register.setIsInEeprom(false);
						regWalker.getPdeDevRegisterList().add(register);
					}
				}
				return true;
			}
		};
		saveWorker.execute();

		try {
			// get() waits for the worker; an interrupt or a failure inside the worker is logged
			// and reported as false.
			return saveWorker.get();
		} catch (InterruptedException e) {
			PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
			return false;
		} catch (ExecutionException e) {
			PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
			return false;
		}
	}

	/**
	 * Returns false only when the prompt is dismissed without an answer, which the caller can
	 * treat as cancelling the close.
	 */
	@Override
	public boolean formClosingAction() {

		// Offline forms never prompt, since the EEPROM cannot be written then.
		if (deviceMode == PdeDeviceAccessMode.OFFLINE) {
			// Do not prompt for this operation because the EEPROM cannot be
			// written to when offline.
			writeEeprom = false;
		}

		if (writeEeprom) {
			int option = JOptionPane.showConfirmDialog(this,
					"There is unsaved data in your form. Would you like to update EEPROM before you quit?", "WARNING!",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			// A negative result means the dialog was closed without choosing Yes or No.
			if (option < 0) {
				return false;
			} else if (option == JOptionPane.YES_OPTION) {
				writeEeprom();
				writeEeprom = false;
			}
		}

		// Answering No closes without writing and leaves the flag set.
		return true;
	}

	/**
	 * @return - number of registers in this table model
	 */
	public int getNumRegisters() {
		return tableModel.getNumRegisters();
	}

	/**
	 * Method which handles adding a register to the table with data populated
	 * 
	 * @param reg
	 *            = the register to add
	 */
	public void addRegister(PdeDevRegister reg) throws Exception {
		if (isFull) {
			return;
		}

		boolean isImmutableAddress = false;

		if (deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.AtlasDeviceFamily
				|| deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2DeviceFamily
				|| deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2LLCDeviceFamily) {
			// For Atlas forms the limit is the block's byte size over 8; for example a max size of
			// 512 allows 64 entries. Any other Atlas parent keeps 0, so every add is refused and
			// the form is marked full.
			int maxCount = 0;
			if (this.parentUserForm instanceof PecAtlasPsbEditor) {
				maxCount = SBR_BLOCK_TYPE.PSB_HW.getMaxSize() / 8;
			} else if (this.parentUserForm instanceof PecAtlasAxiView) {
				maxCount = SBR_BLOCK_TYPE.PSB_SERDES.getMaxSize() / 8;
			}

			if (tableModel.getNumRegisters() >= maxCount) {
				isFull = true;
				PdeLogHandler.log(Level.WARNING, LoggerMode.UI, "Cannot add more than " + maxCount + " entries.");
				return;
			}

			// Atlas rows are created with a fixed address.
			isImmutableAddress = true;
		}

		// The form counts as changed even if the filter below keeps the register from being shown.
		writeEeprom = true;

		boolean isIllegalRegister = false;

		boolean showRegister = (!reg.isPowerManagementRegister() || !this.disablePmRegisters) && !reg.isHidden()
				&& (!reg.isShadowRegister() || !this.disableShadowRegisters);

		// add rows which have passed the filtering
		if (showRegister) {
			// The new row's number is one past the current register count, and its model index is
			// converted to a view index before selecting it.
			PecEepromEditorRow row = new PecEepromEditorRow(reg, tableModel.getNumRegisters() + 1,
					getDocRetriever().isDocEnabled(), isImmutableAddress);
			tableModel.addRow(row);
			selectRow(editorTable.convertRowIndexToView(tableModel.getRowIndex(row)));

			if (reg.getDevType() == PdeDevObjectType.IllegalRegister) {
				isIllegalRegister = true;
			}

			if (isIllegalRegister) {
				if (PecFormManager.getMgr().isStatusMessageBoxVisible()) {
					PecFormManager.getMgr().showStatusMessageBox(false);
				}
				String message = String.format(
						"One or more registers were found to be illegal.  Please ensure illegal registers"
								+ Constants.NEWLINE + "are removed.");
				PdeLogHandler.log(Level.WARNING, LoggerMode.UI, message);
			}
		}
	}

	/**
	 * Adds one AXI entry for Atlas families, built from the register the device holds at 0xFFC.
	 * Any other family gets an UnsupportedOperationException.
	 */
	public void addAxiRegister(long offset, long value, AXI_BCAST_TYPE bcast) throws Exception {
		if (isFull) {
			return;
		}

		if (!(deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.AtlasDeviceFamily
				|| deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2DeviceFamily
				|| deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2LLCDeviceFamily)) {
			throw new UnsupportedOperationException("Only Atlas devices support this operation.");
		}

		// Uses the PSB Serdes limit, the block's byte size over 8, whatever the parent form is.
		int maxCount = SBR_BLOCK_TYPE.PSB_SERDES.getMaxSize() / 8;
		if (tableModel.getNumRegisters() >= maxCount) {
			isFull = true;
			PdeLogHandler.log(Level.WARNING, LoggerMode.UI, "Cannot add more than " + maxCount + " entries.");
			return;
		}

		// The template is cloned so setting offset, value and port does not change the device's
		// own register.
		PdeDevRegister register = (PdeDevRegister) deviceProxy.getDevice().getRegister(0xFFCL).clone();
		register.setAbsoluteAddress(offset);
		register.setValue(value);
		register.setPort(0xFFC);
		register.setPortName("AXI");

		// AXI rows have documentation off and a fixed address.
		PecEepromEditorRow row = new PecEepromEditorRow(register, tableModel.getNumRegisters() + 1, false, true);
		row.setAxiBcast(bcast);

		tableModel.addRow(row);
		selectRow(editorTable.convertRowIndexToView(tableModel.getRowIndex(row)));
	}

	/**
	 * Method to update the order of the rows in the table model.
	 */
	public void updateTable() {
		// Only the model's row order is updated; values and the walker list are untouched.
		tableModel.updateRowOrder();
	}

	/**
	 * Method which can be called to write to EEPROM
	 */
	public void writeEeprom() {
		regWalker.setPdeDevRegisterList(new ArrayList<PdeDevRegister>());
		int[] header = deviceProxy.getDevice().getEepromHeader();
		// The second header word selects the EEPROM mode.
		PdeEepromMode mode = PdeEepromMode.getEepromMode(header[1]);
		ArrayList<PdeDevRegister> fabricRegisterList = new ArrayList<>();
		for (int i = 0; i < tableModel.getRowCount(); i++) {
			PecEepromEditorRow row = tableModel.getRow(i);
			if (row.isRegisterRow()) {
				PdeDevRegister register = row.getRegister();
				register.setIsInEeprom(false);
				// Only Capella2 registers on port 24 or above count as fabric entries.
				if (deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Capella2DeviceFamily && register.getPort() >= 24) {
					fabricRegisterList.add(register);
				}
				regWalker.getPdeDevRegisterList().add(register);
			}
		}
		try {
			// In switch mode with fabric entries the user must confirm; answering No leaves the
			// collected walker list in place and writes nothing.
			if (mode == PdeEepromMode.SWITCH_MODE && !fabricRegisterList.isEmpty()) {
				String msg1 = "The EEPROM contains fabric mode entries. Do you want to continue? ";
				int result = JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(),
						msg1.toString(), "EEPROM Format Error", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (result == JOptionPane.NO_OPTION) {
					return;
				} else {
					StringBuffer fabricRegisterOffsets = new StringBuffer();
					for (PdeDevRegister reg : fabricRegisterList) {
						// The offsets are logged in uppercase hex, for example "1A0, 2FC, ".
						fabricRegisterOffsets = fabricRegisterOffsets.append(Long.toHexString(reg.getAbsoluteAddress()).toUpperCase() + ", ");
					}
					Constants.LOGGER.info("FABRIC MODE ENTRIES : " + fabricRegisterOffsets);
				}
			}

			// Failures are logged and the write stops, so the register list is not copied back
			// and the form keeps its unsaved state.
			deviceProxy.syncEepromFromDevice();
		} catch (PdeUnknownDeviceException e) {
			PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
			return;
		} catch (PdeIllegalDeviceStructureException e) {
			PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
			return;
		} catch (DeviceProxyException e) {
			PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
			return;
		} catch (Exception e) {
			PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
			return;
		}

		// Device EEPROM registers are put back into rows by position, so the table order must
		// match the device's list.
		for (int i = 0; i < deviceProxy.getDevice().getEeppromPdeDevRegisterList().size(); i++) {
			tableModel.getRow(i)
					.setRegister(deviceProxy.getDevice().getEeppromPdeDevRegisterList().get(i));
		}

		PecFormManager.getMgr().setStatusMessageBoxMessage("Write to EEPROM Complete");

		try {
			// The completion message is held for two seconds, then the status box is shown for a
			// second and hidden.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		PecFormManager.getMgr().showStatusMessageBox(true, 1000);
		PecFormManager.getMgr().showStatusMessageBox(false);
		// Only reached when the sync succeeded, so a failed write keeps the form marked as
		// unsaved.
		writeEeprom = false;
	}

	/**
	 * Method which handles removing a select rows from the table
	 * 
	 * @param editorRow
	 *            = the editor row that was clicked by the user
	 */
	public void handleRemoveButtonClick(PecEepromEditorRow editorRow) {

		int result = JOptionPane.showConfirmDialog(this,
				"You are about to remove register entries from the table. Do you wish to continue?", "WARNING!",
				JOptionPane.YES_NO_OPTION);
		if (result == JOptionPane.YES_OPTION) {
			boolean validDevice = false;
			try {
				validDevice = validateDeviceHandle();
			} catch (RemoteException re) {
				PdeLogHandler.logError(LoggerMode.BOTH, re);
				return;
			}

			if (!validDevice)
				return;

			tableModel.removeRow(editorRow);
			writeEeprom = true;
		}
	}

	/**
	 * Method to handle the read button being clicked on reading a single row
	 * value from EEPROM
	 * 
	 * @param row
	 *            = the parent row which was clicked
	 */
	public void handleReadButtonClicked(PecEepromEditorRow row) {

		// A register not in EEPROM cannot be read; only its modified flag is cleared and the value
		// is kept.
		if (!row.getRegister().isInEeprom()) {
			// The register is not in Eeprom, so do not readEEprom
			String msg = "Cannot read register " + row.getRegister().getName() + ". It is not present in EEPROM.";
			PdeLogHandler.log(Level.INFO, LoggerMode.BOTH, msg);
			row.setModified(false);
			return;
		}

		// The flags are cleared before the read, so they stay cleared even if the read fails and
		// the old value remains.
		row.setDirty(false);
		row.setModified(false);

		try {
			PdeDevRegister reg = deviceProxy.readEeprom(row.getRegister());
			// The row takes its value from the shared register of the register read back.
			row.getRegister().setValue(reg.getSharedRegister());
			row.refresh();
		} catch (DeviceProxyException e) {
			Constants.LOGGER.log(Level.INFO, "Error occured while reading from Eeprom\n" + e);
		} catch (RemoteException re) {
			PdeLogHandler.logError(LoggerMode.BOTH,
					"<html>Unable to connect to the remote server. <br>Please try restarting the application to fix the issue.</html>");
		}

		// Bit-field rows are refreshed after the read, whether it worked or not, so they redraw
		// from the parent register.
		if (row.getBitFieldRowList() != null) {
			for (PecEepromEditorRow bfRow : row.getBitFieldRowList()) {
				bfRow.setDirty(false);
				bfRow.setModified(false);
				bfRow.refresh();
			}
		}
	}

	/**
	 * Method which handles the description link being clicked for a particular
	 * row
	 * 
	 * @param row
	 *            = the row whose description was clicked
	 */
	public void handleDescription(PecEepromEditorRow row) {
		PdeDevRegister register = null;
		if (row.isRegisterRow()) {
			register = row.getRegister();
		} else {
			register = row.getParentRegisterRow().getRegister();
		}

		// Only the low 12 bits are shown in the title; address 0x12345 gives "Register 345h".
		long relAddr = register.getAbsoluteAddress() & 0xFFF;
		String url = getDocRetriever().getURL(register.getAbsoluteAddress());
		PecBrowserForm.displayDoc("Register " + Long.toHexString(relAddr) + "h", url);
	}

	/**
	 * Row found by the last successful find; a repeated search for the same key continues after
	 * it.
	 */
	private PecEepromEditorRow previousSearchRow = null;

	@Override
	public void selectRegisterInGrid(long address, long column) throws PecFindException {
		// Addresses are matched as 8-digit uppercase hex, so 0x1A4 is searched as "000001A4".
		String searchString = String.format("%08X", address).toUpperCase();

		PecEepromEditorRow referenceRow;
		int[] selectedRowIndices;
		boolean rowFound = false;
		boolean findNext;
		int findIndex = -1;

		// nothing can be searched for in an empty table
		if (tableModel.getRowCount() == 0)
			return;

		// start the find at the beginning of the table
		referenceRow = tableModel.getRow(0);

		// check if we are finding next (find the same string but after a
		// previous find that has been stored)
		if (previousSearchKey.equals(searchString)) {
			selectedRowIndices = editorTable.getSelectedRows();
			if (previousSearchRow != null) {
				referenceRow = previousSearchRow;
			} else if (selectedRowIndices.length > 0) {
				referenceRow = tableModel.getRow(selectedRowIndices[selectedRowIndices.length - 1]);
			}
			findNext = true;
		} else {
			editorTable.clearSelection();
			// A new search checks row 0 first, because the loop below only looks at rows after the
			// reference row.
			if (referenceRow.getAbsoluteAddress().equals(searchString)) {
				findIndex = tableModel.getRowIndex(referenceRow);
				rowFound = true;
			}
			findNext = false;
		}

		// store the search string for the next find
		previousSearchKey = searchString;

		// Only register rows after the reference row are compared. The loop walks model indexes.
		for (int i = 0; !rowFound && i < tableModel.getRowCount(); i++) {
			PecEepromEditorRow row = tableModel.getRow(i);
			// we only search after the current reference row
			if ((i > tableModel.getRowIndex(referenceRow)) && row.isRegisterRow()) {
				if (row.getAbsoluteAddress().equals(searchString)) {
					findIndex = tableModel.getRowIndex(row);
					rowFound = true;
				}
			}
		}

		if (!rowFound) {
			if (findNext) {
				// The key is cleared at the end, so searching again for the same address starts
				// from the top.
				previousSearchKey = "";
				throw new PecFindException("Reached end of find.", ErrorCode.END_OF_FIND);
			} else {
				throw new PecFindException("Cannot find the address you are searching for.",
						ErrorCode.ADDRESS_NOT_FOUND);
			}
		}

		editorTable.clearSelection();
		previousSearchRow = selectRow(editorTable.convertRowIndexToView(findIndex));
	}

	/**
	 * Takes a view index, selects that row, scrolls it into view and returns its model row.
	 */
	public PecEepromEditorRow selectRow(int index) {
		Rectangle selectionRectangle = null;
		Insets insets = null;
		if ((index - 10) <= 0) {
			// A column of -1 gives the row's rectangle, which is then widened to the table's full
			// inner width so scrolling shows the whole row.
			selectionRectangle = editorTable.getCellRect(index, -1, true);
			insets = editorTable.getInsets();
			selectionRectangle.x = insets.left;
			selectionRectangle.width = editorTable.getWidth() - insets.left - insets.right;
			editorTable.setRowSelectionInterval(index, index);
			editorTable.scrollRectToVisible(selectionRectangle);
		} else {
			selectionRectangle = editorTable.getCellRect(index, -1, true);
			insets = editorTable.getInsets();
			selectionRectangle.x = insets.left;
			selectionRectangle.width = editorTable.getWidth() - insets.left - insets.right;
			editorTable.setRowSelectionInterval(index, index);
			editorTable.scrollRectToVisible(selectionRectangle);
		}
		// The index is converted back to a model index before reading from the model.
		index = editorTable.convertRowIndexToModel(index);
		return tableModel.getRow(index);
	}

	@Override
	public void selectRegisterInGrid(String description) throws PecFindException {
		int findIndex = -1; // the index of the found row.

		PecEepromEditorRow referenceRow; // the starting reference row to do the
											// find from.
		int[] selectedRowIndices;
		PecEepromEditorRow[] rows, sr;

		boolean findNext; // multi or single find
		boolean rowFound = false; // determines when to stop searching

		// Both sides are uppercased, so "ctrl" matches a description containing "Control".
		description = description.toUpperCase();
		referenceRow = tableModel.getRow(0);

		// check if we are finding next (find the same string but after a
		// previous find that has been stored)
		if (previousSearchKey.equalsIgnoreCase(description)) {
			selectedRowIndices = editorTable.getSelectedRows();
			sr = new PecEepromEditorRow[selectedRowIndices.length];
			for (int i = 0; i < selectedRowIndices.length; i++) {
				sr[i] = tableModel.getRow(selectedRowIndices[i]);
			}

			if (previousSearchRow != null) {
				referenceRow = previousSearchRow;
				previousSearchRow = referenceRow;
			} else if (sr.length > 0) {
				referenceRow = sr[sr.length - 1];
				previousSearchRow = referenceRow;
			}
			findNext = true;
		} else {
			editorTable.clearSelection();
			if (referenceRow != null) {
				String desc = referenceRow.getDescription().trim().toUpperCase();
				// A new search checks row 0 on its own, since the loop below starts after the
				// reference row.
				if (desc.contains(description)) {
					findIndex = tableModel.getRowIndex(referenceRow);
					rowFound = true;
				}
			}
			previousSearchKey = description;
			findNext = false;
		}

		if (!rowFound) {
			rows = tableModel.getRows();
			for (int i = 0; !rowFound && i < rows.length; i++) {
				PecEepromEditorRow row = rows[i];
				// we only search after the current reference row
				if (row.isRegisterRow() && tableModel.getRowIndex(row) > tableModel.getRowIndex(referenceRow)) {
					String desc = row.getDescription().trim().toUpperCase();
					if (desc != null && desc.contains(description)) {
						findIndex = tableModel.getRowIndex(row);
						rowFound = true;
					}
				}
			}
		}

		if (rowFound) {
			editorTable.clearSelection();
			previousSearchRow = selectRow(editorTable.convertRowIndexToView(findIndex));
		} else if (findNext) {
			// Unlike the address search, an end of find keeps the stored key, so calling again for
			// the same text goes on from the last found row.
			throw new PecFindException("Reached end of find.");
		} else {
			throw new PecFindException("Cannot find the string you are searching for.");
		}
	}

	/**
	 * Method which handles the description link being clicked for a particular
	 * row
	 * 
	 * @param currentRow
	 *            = the row whose description was clicked
	 */
	public void handleDescriptionClick(PecEepromEditorRow currentRow) {
		PdeDevRegister register = null;
		if (currentRow.isRegisterRow()) {
			if (currentRow.getDescription().contains("Reserved")) {
				long relAddr = currentRow.getRegister().getAbsoluteAddress() & 0xFFF;
				PdeLogHandler.log(Level.INFO, LoggerMode.UI, "PDE : 0x" + Long.toHexString(relAddr),
						"Databook information for this register is unavailable.");
				return;
			}
			register = currentRow.getRegister();
		} else {
			register = currentRow.getParentRegisterRow().getRegister();
		}

		long relAddr = register.getAbsoluteAddress() & 0xFFF;
		String url = getDocRetriever().getURL(register.getAbsoluteAddress());
		PecBrowserForm.displayDoc("Register " + Long.toHexString(relAddr) + "h", url);
	}

	/**
	 * Asks for confirmation and removes the selected rows from the table.
	 */
	public void removeSelectedRows() {
		int result = JOptionPane.showConfirmDialog(this,
				"You are about to remove register entries from the table. Do you wish to continue?", "WARNING!",
				JOptionPane.YES_NO_OPTION);
		if (result == JOptionPane.YES_OPTION) {
			boolean validDevice = false;
			try {
				validDevice = validateDeviceHandle();
			} catch (RemoteException re) {
				PdeLogHandler.logError(LoggerMode.BOTH, re);
				return;
			}

			if (!validDevice)
				return;

			tableModel.removeSelectedRows();
			writeEeprom = true;
			if (isFull)
				isFull = false;
			// The header is repainted so the select-all header cell matches the new row set.
			editorTable.getTableHeader().repaint();
		}
	}

	/**
	 * Copies the register rows into the SBR walker's PSB or Serdes block, depending on the parent
	 * form; false when the walker is not an SBR walker or the worker fails.
	 */
	public boolean saveSbrData() {
		SwingWorker<Boolean, Void> saveWorker = new SwingWorker<Boolean, Void>() {
			@Override
			protected Boolean doInBackground() throws Exception {
				if (regWalker instanceof PdeSbrRegisterWalker) {
					ArrayList<PdeDevRegister> registerList = new ArrayList<PdeDevRegister>();
					if (parentUserForm instanceof PecAtlasPsbEditor) {
						((PdeSbrRegisterWalker) regWalker).setCurrentBlock(SBR_BLOCK_TYPE.PSB_HW);
						for (int i = 0; i < tableModel.getRowCount(); i++) {
							PecEepromEditorRow row = tableModel.getDisplayRows().get(i);
							if (row.isRegisterRow()) {
								PdeDevRegister register = row.getRegister();
								// Broadcast flag and byte mask are copied from the row onto the
								// register, since the block stores them with each entry.
								register.setBrodcastReg(row.isBroadcast());
								register.setByteMask(row.getByteMask());
								registerList.add(register);
							}
						}
						((PdeSbrRegisterWalker) regWalker).setPsbRegisters(registerList);
					} else if (parentUserForm instanceof PecAtlasAxiView) {
						((PdeSbrRegisterWalker) regWalker).setCurrentBlock(SBR_BLOCK_TYPE.PSB_SERDES);
						for (int i = 0; i < tableModel.getRowCount(); i++) {
							PecEepromEditorRow row = tableModel.getDisplayRows().get(i);
							if (row.isRegisterRow()) {
								PdeDevRegister register = row.getRegister();
								// For Serdes entries only the AXI broadcast type is copied from
								// the row.
								register.setAxiBcastType(row.getAxiBcast());
								registerList.add(register);
							}
						}
						((PdeSbrRegisterWalker) regWalker).setAxiRegisters(registerList);
					}
					// Also true for an SBR walker under any other parent form, even though no
					// block was updated.
					return true;
				}
				return false;
			}
		};
		saveWorker.execute();

		try {
			// get() waits for the worker, so the result reflects the finished copy; interrupts and
			// failures are logged and give false.
			return saveWorker.get();
		} catch (InterruptedException e) {
			PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
			return false;
		} catch (ExecutionException e) {
			PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
			return false;
		}
	}
}
