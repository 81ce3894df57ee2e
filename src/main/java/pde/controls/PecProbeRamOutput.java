/*
 * Shows probe RAM output rows in a single-selection table whose columns are held in an
 * XTableColumnModel, so columns can be hidden and shown by model index. A right-click on the table
 * opens a popup. Each of its check items toggles one probe A or probe B column. Its Default View
 * item shows every column when offline data was loaded, and otherwise falls back to
 * setDefaultTableView, which hides the Rx and power columns and shows or hides each LTSSM column
 * by the parent form's probe flags. The offline constructor fills the table from a two-dimensional
 * array after the normal setup has run.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Level;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import pde.Constants;
import pde.UIConstants;
import pde.controls.editor.PdeTableTextAreaEditor;
import pde.controls.model.PecProbeRamOutputTableModel;
import pde.controls.model.XTableColumnModel;
import pde.controls.renderer.JTableTextareaRenderer;
import pde.controls.renderer.StringCellRenderer;

/**
 * PRAM Output display component
 *
 */
public class PecProbeRamOutput extends PecUserFormControl {
	private JScrollPane					scrollPane				= new JScrollPane();
	PecProbeRamOutputTableModel			tableModel				= new PecProbeRamOutputTableModel();
	JTable								table					= new JTable(tableModel);
	/**
	 * Replaces the table's default column model in initComponents, and showColumn and the popup
	 * items act only through it.
	 */
	XTableColumnModel					columnModel				= new XTableColumnModel();
	private JPopupMenu					columnSelectionPopUp	= new JPopupMenu();
	private JMenu						showColumn				= new JMenu("Show Column");
	private JMenuItem					defaultViewItem			= new JMenuItem("Default View");
	private JCheckBoxMenuItem			prbARxStateMenuItem		= new JCheckBoxMenuItem("PrbA Rx State Name");
	private JCheckBoxMenuItem			prbAPwrStateMenuItem	= new JCheckBoxMenuItem("PrbA Serdes Pwr State Name");
	private JCheckBoxMenuItem			prbALTSSMStateNameMenuItem	= new JCheckBoxMenuItem("PrbA LTSSM State Name");

	private JCheckBoxMenuItem			prbBRxStateMenuItem		= new JCheckBoxMenuItem("PrbB Rx State Name");
	private JCheckBoxMenuItem			prbBPwrStateMenuItem	= new JCheckBoxMenuItem("PrbB Serdes Pwr State Name");
	private JCheckBoxMenuItem			prbBLTSSMStateNameMenuItem	= new JCheckBoxMenuItem("PrbB LTSSM State Name");

	private PecProbeOutputControl parentForm = null;

	/**
	 * The table and popup are built before listeners are attached, then the scroll pane fills the
	 * centre of this control.
	 */
	public PecProbeRamOutput(PecProbeOutputControl parentForm) {
		this.parentForm = parentForm;
		initComponents();
		addListeners();

		this.setLayout(new BorderLayout());
		this.add(scrollPane, BorderLayout.CENTER);

	}

	/**
	 * Stays null for the live constructor, and the Default View action treats non-null as offline
	 * mode.
	 */
	Object[][] data = null;

	/**
	 * Offline data starts with every column visible and all six items checked, and this path never
	 * calls setDefaultTableView.
	 */
	public PecProbeRamOutput(PecProbeOutputControl parentForm, Object offlineData) {
		this(parentForm);
		data = (Object[][]) offlineData;
		columnModel.setAllColumnsVisible();
		prbAPwrStateMenuItem.setSelected(true);
		prbARxStateMenuItem.setSelected(true);
		prbBPwrStateMenuItem.setSelected(true);
		prbBRxStateMenuItem.setSelected(true);
		prbALTSSMStateNameMenuItem.setSelected(true);
		prbBLTSSMStateNameMenuItem.setSelected(true);
		int rowIndex = 0;
		try {
			// Rows 0 and 1 are not added, though row 0 still fixes the cell count below, and rows
			// whose first cell is null are skipped.
			for (int i = 2; i < data.length; i++) {
				if (data[i][0] == null) {
				} else {
					if ((rowIndex != 0) && (data[i][0].equals("0"))) {
						rowIndex++;
					}
					// Each row drops source columns 1 and 7, so with 12 source columns cells gets
					// 10 entries: source 0 goes to cell 0, and sources 2 to 6 and 8 to 11 fill
					// cells 1 to 9. A row shorter than row 0 or a non-string cell throws, and the
					// catch below logs it and ends the loop, so rows already added remain.
					String[] cells = new String[data[0].length - 2];
					for (int a = 0, j = 0; j < data[0].length; j++)	{
						if ((j != 1) && (j != 7))  // skip column 1, 7 
							cells[a++] = ((String) data[i][j]).trim();
					}
					tableModel.addRow(cells);
					rowIndex++;
				}
			}
		} catch (Exception ex) {
			Constants.LOGGER.log(Level.SEVERE, "Error", ex);
		}
		table.clearSelection();
	}

	public void initComponents() {
		table.setSelectionBackground(UIConstants.DEVICE_KEY_TABLE_SELECTION_BACKGROUND);
		scrollPane.getViewport().setBackground(UIConstants.WHITE);
		scrollPane.setViewportView(table);
		table.setRowSelectionAllowed(true);
		table.getTableHeader().setReorderingAllowed(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setRowHeight(22);
		// The custom column model must be installed before createDefaultColumnsFromModel, so the
		// generated columns are held by it and can later be found by model index.
		table.setColumnModel(columnModel);
		table.createDefaultColumnsFromModel();
		table.setRowHeight(22);
		TableColumn column = null;
		// One header renderer and one editor instance are shared by every column, while each
		// column gets its own StringCellRenderer.
		JTableTextareaRenderer textareaRenderer = new JTableTextareaRenderer();
		PdeTableTextAreaEditor cellEditor = new PdeTableTextAreaEditor();
		for (int col = 0; col < tableModel.getColumnCount(); col++) {
			column = table.getColumnModel().getColumn(col);
			column.setPreferredWidth(tableModel.getPreferredWidth(col));
			column.setPreferredWidth(tableModel.getPreferredWidth(col));
			column.setCellRenderer(new StringCellRenderer());
			column.setHeaderRenderer(textareaRenderer);
			column.setCellEditor(cellEditor);
		}
		table.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
		table.setFont(UIConstants.TABLE_CLEAN_FONT);
		table.setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
		table.setGridColor(UIConstants.LIGHT_SKY_BLUE);
		showColumn.add(prbALTSSMStateNameMenuItem);
		showColumn.add(prbAPwrStateMenuItem);
		showColumn.add(prbARxStateMenuItem);
		showColumn.add(prbBLTSSMStateNameMenuItem);
		showColumn.add(prbBPwrStateMenuItem);
		showColumn.add(prbBRxStateMenuItem);
		columnSelectionPopUp.add(showColumn);
		columnSelectionPopUp.addSeparator();
		columnSelectionPopUp.add(defaultViewItem);
		columnSelectionPopUp.setPreferredSize(new Dimension(150,50));
	}

	private void addListeners() {
		// Offline data shows every column and rechecks all six items, while live mode applies the
		// probe-dependent defaults.
		defaultViewItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (data != null) { //  offline/file mode
					prbAPwrStateMenuItem.setSelected(true);
					prbARxStateMenuItem.setSelected(true);
					prbALTSSMStateNameMenuItem.setSelected(true);
					prbBPwrStateMenuItem.setSelected(true);
					prbBRxStateMenuItem.setSelected(true);
					prbBLTSSMStateNameMenuItem.setSelected(true);
					columnModel.setAllColumnsVisible();
				}else {
					setDefaultTableView();
				}
			}
		});
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					columnSelectionPopUp.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
		// Each item maps to one model column: PrbA LTSSM 2, Rx 3 and power 4, and PrbB LTSSM 7, Rx
		// 8 and power 9. The selection state is read after Swing has toggled it, so a checked item
		// shows its column.
		prbARxStateMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton aButton = (AbstractButton) e.getSource();
				boolean show = aButton.getModel().isSelected();
				showColumn(3, show);
			}
		});
		prbAPwrStateMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton aButton = (AbstractButton) e.getSource();
				boolean show = aButton.getModel().isSelected();
				showColumn(4, show);
			}
		});
		prbALTSSMStateNameMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton aButton = (AbstractButton) e.getSource();
				boolean show = aButton.getModel().isSelected();
				showColumn(2, show);
			}
		});
		prbBRxStateMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton aButton = (AbstractButton) e.getSource();
				boolean show = aButton.getModel().isSelected();
				showColumn(8, show);
			}
		});
		prbBPwrStateMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton aButton = (AbstractButton) e.getSource();
				boolean show = aButton.getModel().isSelected();
				showColumn(9, show);
			}
		});
		prbBLTSSMStateNameMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton aButton = (AbstractButton) e.getSource();
				boolean show = aButton.getModel().isSelected();
				showColumn(7, show);
			}
		});
	}

	/**
	 * True makes the column visible and false hides it, matching the menu item's selected state.
	 */
	void showColumn(int columnNo, boolean show) {
		// Lookup is by model index, so after column 3 is hidden, index 4 still names the same
		// column even though the view positions of later columns have moved left.
		TableColumn column = columnModel.getColumnByModelIndex(columnNo);
		columnModel.setColumnVisible(column, show);
	}

	protected void setDefaultTableView() {
		// The Rx and power columns of both probes start hidden and unchecked whether or not
		// parentForm is set.
		showColumn(3, false);
		showColumn(4, false);
		showColumn(8, false);
		showColumn(9, false);
		prbAPwrStateMenuItem.setSelected(false);
		prbARxStateMenuItem.setSelected(false);
		prbBPwrStateMenuItem.setSelected(false);
		prbBRxStateMenuItem.setSelected(false);

		// A probe whose flag is false loses its LTSSM column and has all three of its menu items
		// disabled. When the flag is true, its LTSSM column is shown and its items are re-enabled,
		// but its Rx and power columns stay hidden until checked.
		if (parentForm != null) {
			if (parentForm.prbAPhyAEnabled == false) {
				showColumn(2, false);
				prbALTSSMStateNameMenuItem.setSelected(false);
				prbALTSSMStateNameMenuItem.setEnabled(false);
				prbAPwrStateMenuItem.setEnabled(false);
				prbARxStateMenuItem.setEnabled(false);
			} else {
				showColumn(2, true);
				prbALTSSMStateNameMenuItem.setSelected(true);
				prbALTSSMStateNameMenuItem.setEnabled(true);
				prbAPwrStateMenuItem.setEnabled(true);
				prbARxStateMenuItem.setEnabled(true);
			}
			if (parentForm.prbBPhyAEnabled == false) {
				showColumn(7, false);
				prbBLTSSMStateNameMenuItem.setSelected(false);
				prbBLTSSMStateNameMenuItem.setEnabled(false);
				prbBPwrStateMenuItem.setEnabled(false);
				prbBRxStateMenuItem.setEnabled(false);
			} else {
				showColumn(7, true);
				prbBLTSSMStateNameMenuItem.setSelected(true);
				prbBLTSSMStateNameMenuItem.setEnabled(true);
				prbBPwrStateMenuItem.setEnabled(true);
				prbBRxStateMenuItem.setEnabled(true);
			}
			if (parentForm.prbAPhyAEnabled == false && parentForm.prbBPhyAEnabled == false) {
				columnSelectionPopUp.setEnabled(false);
			} else {
				columnSelectionPopUp.setEnabled(true);
			}

			columnSelectionPopUp.setEnabled(true);
		}
	}

}
