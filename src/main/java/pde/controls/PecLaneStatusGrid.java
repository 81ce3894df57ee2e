/*
 * Wraps a JTable built on a PecLaneStatusTableModel in a borderless scroll pane and sets up each
 * column's width and renderers. PecLaneStatusForm fills the table by adding rows to the model it
 * gets from getTableModel.
 */
package pde.controls;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

import pde.UIConstants;
import pde.controls.model.PecLaneStatusTableModel;
import pde.controls.renderer.LaneStatusGridCellRenderer;
import pde.controls.renderer.LaneStatusTableHeaderRenderer;

/**
 * Grid to display the lane status
 */
public class PecLaneStatusGrid extends JPanel {

  // SERIAL ID
  private static final long serialVersionUID = -5979335814390904192L;

  private JScrollPane scrollPane = new JScrollPane();
  private PecLaneStatusTableModel tableModel = new PecLaneStatusTableModel();
  /**
   * The table is built directly on the model, so rows added to tableModel are the rows this table
   * draws.
   */
  private JTable laneStatusTable = new JTable(tableModel);

  /**
   * Constructor
   */
  public PecLaneStatusGrid() {
    initComponents();
    scrollPane.setViewportView(laneStatusTable);
    setLayout(new BorderLayout());
    add(scrollPane, BorderLayout.CENTER);
  }

  /**
   * Initialize grid components.
   */
  private void initComponents() {
    scrollPane.getViewport().setBackground(UIConstants.WHITE);
    scrollPane.setViewportView(laneStatusTable);

    laneStatusTable.setRowSelectionAllowed(true);

    laneStatusTable.getTableHeader().setReorderingAllowed(false);

    laneStatusTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    laneStatusTable.setRowHeight(22);

    TableColumn column = null;
    // Every column gets the header renderer; the switch then gives columns 0 to 4 the same setup,
    // taking the preferred width from the model, so any column past 4 keeps default width and cell
    // rendering.
    for (int col = 0; col < tableModel.getColumnCount(); col++) {
      column = laneStatusTable.getColumnModel().getColumn(col);

      column.setHeaderRenderer(new LaneStatusTableHeaderRenderer());

      switch (col) {

        case 0: // Port #
          column.setPreferredWidth(tableModel.getPreferredWidth(col));
          column.setCellRenderer(new LaneStatusGridCellRenderer());
          break;

        case 1: // Port Type
          column.setPreferredWidth(tableModel.getPreferredWidth(col));
          column.setCellRenderer(new LaneStatusGridCellRenderer());
          break;

        case 2: // Link Speed
          column.setPreferredWidth(tableModel.getPreferredWidth(col));
          column.setCellRenderer(new LaneStatusGridCellRenderer());
          break;

        case 3: // ACTIVE
          column.setPreferredWidth(tableModel.getPreferredWidth(col));
          column.setCellRenderer(new LaneStatusGridCellRenderer());
          break;
        case 4: // INACTIVE
          column.setPreferredWidth(tableModel.getPreferredWidth(col));
          column.setCellRenderer(new LaneStatusGridCellRenderer());
          break;
      }
    }

    // Header clicks sort the view only, so a view row index can differ from its model row index
    // once sorted.
    laneStatusTable.setAutoCreateRowSorter(true);
    laneStatusTable.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
    laneStatusTable.setFont(UIConstants.TABLE_CLEAN_FONT);
    laneStatusTable.setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
    laneStatusTable.setGridColor(UIConstants.LANE_STATUS_GRID_COLOR);

    scrollPane.setBorder(null);

  }

  /**
   * @return the tableModel
   */
  public PecLaneStatusTableModel getTableModel() {
    // Returns the live model this table draws, not a copy.
    return tableModel;
  }

}
