/*
 * Builds a form that compares the SBR memory images of two Atlas devices in two tables side by
 * side. The constructor stores both device keys and access modes, builds the components, and then
 * reads both images through the device manager, unless saved offline data was passed in. Both
 * models get the same row count, taken from the longer image. Each table's renderer compares every
 * cell with the same cell in the opposite model, and a count of the unequal cells sets the header
 * message. refreshForm reads both images again and recounts.
 */
package pde.controls.atlas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.logging.Level;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import pde.Constants;
import pde.UIConstants;
import pde.controls.PecGradientPanel;
import pde.controls.PecUserFormControl;
import pde.controls.model.atlas.PecAtlasSbrDiffViewTableModel;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeLogHandler;

/**
 * <p>Title: PecAtlasSbrDiffForm</p>
 *
 * <p>Description: shows the SBR images of two Atlas devices side by side, 16 bytes per row, with
 * the bytes that differ highlighted.</p>
 *
 * Written for this build: the original class was not part of the source.
 */
public class PecAtlasSbrDiffForm extends PecUserFormControl {

	private static final long serialVersionUID = -6127394860571129475L;

	private PecGradientPanel pecGradientPanel = new PecGradientPanel(UIConstants.WHITE, new Color(255, 255, 240));
	private JPanel diffMsgPanel = new JPanel();
	private JLabel diffMsgLabel = new JLabel("DIFFERENCES ARE MARKED IN YELLOW");
	private JLabel diffParamLabel = new JLabel();
	/**
	 * model0 backs the left table and model1 the right; each table's renderer is given the
	 * opposite model.
	 */
	private DiffModel model0;
	private DiffModel model1;
	private JTable table0 = new JTable();
	private JTable table1 = new JTable();

	protected PdeDeviceKey device0_Key;
	protected PdeDevice.PdeDeviceAccessMode device0_Mode;
	protected PdeDeviceKey device1_Key;
	protected PdeDevice.PdeDeviceAccessMode device1_Mode;
	/**
	 * False when offline data was passed, and then refreshForm does nothing.
	 */
	private boolean loadedFromDevices;

	public PecAtlasSbrDiffForm(PdeDeviceKey key0, PdeDevice.PdeDeviceAccessMode mode0, PdeDeviceKey key1,
			PdeDevice.PdeDeviceAccessMode mode1, Object offlineData) {
		super();
		device0_Key = key0;
		device0_Mode = mode0;
		device1_Key = key1;
		device1_Mode = mode1;
		// The models are built before initComponents because initTable hands them to the tables
		// and renderers.
		model0 = new DiffModel(key0);
		model1 = new DiffModel(key1);
		initComponents();

		// Only images read from the two devices can be compared; saved diff text holds no image.
		loadedFromDevices = (offlineData == null);
		if (loadedFromDevices) {
			createDiff();
		} else {
			Constants.LOGGER.warning("A saved diff cannot be shown as an SBR image diff.");
		}

		// Without images, both models have 0 rows, so the count is 0 and "NO DIFFERENCES FOUND."
		// is shown.
		updateDiffMessageLabel();
		// Only the second device's mode decides the title form: a REMOTE second device is shown by
		// its full name.
		setTitle(key0, key1, mode1);
	}

	private void initComponents() {
		diffMsgPanel.setBackground(UIConstants.DARK_GRAY);
		diffMsgPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		diffMsgPanel.add(diffMsgLabel);
		diffMsgLabel.setForeground(new Color(240, 230, 140)); // Khaki
		diffParamLabel.setForeground(new Color(105, 105, 105)); // DimGray
		pecGradientPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		pecGradientPanel.add(diffParamLabel);

		// One row of two equal cells with a 4-pixel gap, so both images get the same width.
		JPanel tablePanel = new JPanel(new GridLayout(1, 2, 4, 0));
		// Each table receives its own model plus the other one, which its renderer compares
		// against.
		JScrollPane scroll0 = initTable(table0, model0, model1);
		JScrollPane scroll1 = initTable(table1, model1, model0);
		// Both sides scroll together, so a row shows the same offset in both images.
		scroll1.getVerticalScrollBar().setModel(scroll0.getVerticalScrollBar().getModel());
		tablePanel.add(scroll0);
		tablePanel.add(scroll1);

		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(diffMsgPanel, BorderLayout.NORTH);
		contentPanel.add(tablePanel, BorderLayout.CENTER);

		setLayout(new BorderLayout());
		add(pecGradientPanel, BorderLayout.NORTH);
		add(contentPanel, BorderLayout.CENTER);
	}

	private JScrollPane initTable(JTable table, DiffModel model, DiffModel other) {
		table.setModel(model);
		table.setDefaultRenderer(Object.class, new DiffCellRenderer(other));
		table.setFont(UIConstants.TABLE_CLEAN_FONT);
		table.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
		table.getTableHeader().setReorderingAllowed(false);
		table.setCellSelectionEnabled(true);
		return new JScrollPane(table);
	}

	/**
	 * Reads the SBR image of both devices and shows them.
	 */
	private void createDiff() {
		try {
			// If the first read throws, the second is not tried and the models keep their previous
			// images; the row count below is still recomputed.
			model0.setImage(readSbrImage(device0_Key, device0_Mode));
			model1.setImage(readSbrImage(device1_Key, device1_Mode));
		} catch (Exception e) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Diff Error", "Error creating SBR diff", e);
		}
		// Each side also needs the other's length for its row count.
		int rows = Math.max(model0.getImageRows(), model1.getImageRows());
		model0.setRows(rows);
		model1.setRows(rows);
	}

	private byte[] readSbrImage(PdeDeviceKey key, PdeDevice.PdeDeviceAccessMode mode) throws Exception {
		PdeDeviceProxy proxy = PdeMgrFactory.getInstance().getDeviceManager().loadDeviceObject(key, mode, true);
		return proxy.getSbr().getMemImage();
	}

	private void setTitle(PdeDeviceKey key0, PdeDeviceKey key1, PdeDevice.PdeDeviceAccessMode mode1) {
		String diffText = key0.getUserName() + "  VS  ";
		if (mode1 == PdeDevice.PdeDeviceAccessMode.REMOTE) {
			diffText += key1.getFullName();
		} else {
			diffText += key1.getUserName();
		}
		diffParamLabel.setText(diffText);
	}

	private void updateDiffMessageLabel() {
		int count = 0;
		// Both models have the same row count, set in createDiff, and the column count of model0
		// is used for both. A blank cell past the end of the shorter image never equals a byte, so
		// each extra byte counts as one difference.
		for (int row = 0; row < model0.getRowCount(); row++)
			for (int col = 0; col < model0.getColumnCount(); col++)
				if (!model0.getValueAt(row, col).equals(model1.getValueAt(row, col)))
					count++;

		if (count > 0) {
			diffMsgLabel.setText(count + " DIFFERENCES FOUND. DIFFERENCES ARE MARKED IN YELLOW.");
			diffMsgLabel.setForeground(new Color(240, 230, 140)); // Khaki
		} else {
			diffMsgLabel.setText("NO DIFFERENCES FOUND.");
			diffMsgLabel.setForeground(UIConstants.LIGHT_GREEN);
		}
	}

	@Override
	public String getStatus() {
		// Uses the full user names of both devices, unlike the title, which may show only user
		// names.
		return "Diff : " + device0_Key.getFullUserName() + " vs. " + device1_Key.getFullUserName();
	}

	@Override
	public void refreshForm() {
		if (!loadedFromDevices)
			return;
		// setRows inside createDiff fires a data change, so both tables redraw with the new
		// images.
		createDiff();
		updateDiffMessageLabel();
	}

	/**
	 * Read-only view of one image. The base model counts rows only when it holds two images, so
	 * the row count is set here; bytes past the end of a shorter image show blank.
	 */
	private static class DiffModel extends PecAtlasSbrDiffViewTableModel {
		private static final long serialVersionUID = 3412780934561203847L;
		/**
		 * 0 until setImage is called, which makes every cell blank.
		 */
		private int imageLength = 0;
		private int rows = 0;

		DiffModel(PdeDeviceKey key) {
			super(key);
		}

		void setImage(byte[] image) {
			setData(image);
			// Set after setData, so getValueAt only uses the new length once the base model holds
			// the new bytes.
			imageLength = image.length;
		}

		int getImageRows() {
			// Rounds up to whole 16-byte rows: 17 bytes give 2 rows, 16 give 1, and 0 give 0.
			return (imageLength + 15) / 16;
		}

		void setRows(int rows) {
			this.rows = rows;
			// Fires a data change so the table asks for the row count again.
			fireTableDataChanged();
		}

		@Override
		public int getRowCount() {
			return rows;
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			return false;
		}

		@Override
		public Object getValueAt(int row, int col) {
			// Maps the cell to a byte offset through the base model, and then checks that offset
			// against this image's length.
			int offset = getMemOffset(row, col);
			// A cell past the end of this image returns "", so the shorter side shows blanks that
			// compare unequal to the other side's bytes.
			if (offset >= imageLength)
				return "";
			return super.getValueAt(row, col);
		}
	}

	/**
	 * Marks the bytes that differ from the same cell of the other image.
	 */
	private static class DiffCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = -2230938409135776420L;
		/**
		 * The model of the opposite table, read for the same row and column.
		 */
		private final DiffModel other;

		DiffCellRenderer(DiffModel other) {
			this.other = other;
			setHorizontalAlignment(CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The base renderer sets the text and the selection colours; the background is
			// replaced only for unselected cells, so a selected cell keeps its highlight.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (!isSelected) {
				// Column 0 is always light grey and is never marked as a difference.
				if (column == 0)
					setBackground(UIConstants.LIGHT_GRAY);
				else if (!value.equals(other.getValueAt(row, column)))
					setBackground(UIConstants.LIGHT_GOLDENROD_YELLOW);
				else
					setBackground(UIConstants.WHITE_SMOKE);
			}
			// One renderer component is reused for every cell, which is why each unselected branch
			// above sets a background, so no colour carries over from the previous cell.
			return this;
		}
	}
}
