/*
 * Swing form that edits the header part of a serial boot ROM image held by a PdeSbrRegisterWalker:
 * a hex hardware signature, a read-only hardware checksum, an SBR index table and one table per
 * PSW block type of the device family. The constructor builds the signature, checksum and index
 * widgets. The PSW tables are only created in initializeForm, because their block types depend on
 * the device family of the walker's device. After that, refreshForm copies walker data into the
 * widgets, and saveSbrData pushes widget values back, optionally recalculates the index and
 * recomputes checksums. All table models are bound to the same walker, so the form reads and
 * writes one SBR data set.
 */
package pde.controls.atlas;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;

import pde.UIConstants;
import pde.controls.PecNumericTextField;
import pde.controls.PecUserFormControl;
import pde.controls.editor.RegisterValueTableCellEditor;
import pde.controls.editor.SbrBlockStateTableCellEditor;
import pde.controls.model.atlas.PecAtlasSbrIndexTableModel;
import pde.controls.model.atlas.PecAtlasSbrPswTableModel;
import pde.controls.renderer.RegisterValueTableCellRenderer;
import pde.controls.renderer.SbrBlockStateTableCellRenderer;
import pde.device.lib.PdeDevRegisterWalker;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.atlas.PdeSbrRegisterWalker;
import pde.device.lib.atlas.SBR_BLOCK_TYPE;
import pde.device.lib.atlas.SbrBlock;

public class PecAtlasSbrHeaderEditor extends PecUserFormControl
{
    private static final long serialVersionUID = 7798062185723511605L;

    // PDE General GUI stuff
    private JPanel headerPanel = new JPanel();
    private JLabel hwSigLabel = new JLabel("HW Signature ");
    private PecNumericTextField hwSigField = new PecNumericTextField();
    private JLabel hwChecksumLabel = new JLabel("HW Settings Checksum");
    private PecNumericTextField hwChecksumField = new PecNumericTextField();
    private JButton updateHwCheckSumButton = new JButton("Update");
    private JPanel sbrIndexPanel = new JPanel();
    private PecAtlasSbrIndexTableModel sbrIndexTableModel;
    private JTable sbrIndexTable;
    private JPanel pswxPanels = new JPanel();
    /**
     * One model per PSW block type, filled by initPswPanels; refreshPsw and saveSbrData iterate
     * it, so it stays empty until initializeForm has run.
     */
    private ArrayList<PecAtlasSbrPswTableModel> pswTableModels = new ArrayList<PecAtlasSbrPswTableModel>();

    /**
     * Components must exist before listeners are attached and before layoutComponents adds the
     * panels; pswxPanels is still empty here and is filled later by initializeForm.
     */
    public PecAtlasSbrHeaderEditor()
    {
        super();
        initComponents();
        addActionListeners();
        layoutComponents();
    }

    private void initComponents()
    {
        initHeaderPanel();
        initSbrIdxPanel();
    }

    /**
     * Stacks the three panels vertically: gridwidth REMAINDER ends the row after each component,
     * and HORIZONTAL fill with weightx 1 stretches every panel to the full width. The stack sits
     * in a scroll pane, so a family with many PSW blocks can be scrolled.
     */
    private void layoutComponents()
    {
        JPanel panel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        panel.setLayout(gridbag);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.gridwidth = 1;
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		c.anchor = GridBagConstraints.NORTHWEST;

		gridbag.setConstraints(headerPanel, c);
		panel.add(headerPanel);
		gridbag.setConstraints(sbrIndexPanel, c);
		panel.add(sbrIndexPanel);
		gridbag.setConstraints(pswxPanels, c);
		panel.add(pswxPanels);

		JScrollPane scrlPane = new JScrollPane(panel);
		// Repaints the whole viewport on every scroll instead of copying areas that are already
		// drawn.
		scrlPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

		setLayout(new BorderLayout());
		add(scrlPane, BorderLayout.CENTER);
    }

    private void initHeaderPanel()
    {
        Border outsideBorder = BorderFactory.createEmptyBorder(5,5,5,5);
        Border insideBorder = BorderFactory.createTitledBorder(
				 BorderFactory.createLineBorder(UIConstants.GRAY), "Header",
				 TitledBorder.LEFT , TitledBorder.DEFAULT_POSITION, UIConstants.LABEL_FONT, UIConstants.BLUE);
		headerPanel.setBorder(BorderFactory.createCompoundBorder(outsideBorder, insideBorder));
		headerPanel.setBackground(UIConstants.WHITE);

        // Both fields accept at most eight hex digits, which is one 32-bit value.
        hwSigField.setColumns(8);
        hwSigField.setMaxStringLength(8);
        hwSigField.setNumberFormat(PecNumericTextField.NumberFormat.HEXADECIMAL);
        hwChecksumField.setColumns(8);
        hwChecksumField.setMaxStringLength(8);
        hwChecksumField.setNumberFormat(PecNumericTextField.NumberFormat.HEXADECIMAL);

        hwSigField.setText("C0072CB4");
        hwChecksumField.setText("C0072CB4");

        // ensure checksum field is always non-editable
        hwChecksumField.setEditable(false);

        GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		headerPanel.setLayout(gridbag);

		// HW signature label and field
		c.fill = GridBagConstraints.NONE;		//reset to default
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 0.0;								//reset to default
		c.insets = new Insets( 5, 1, 5, 5);		//top, left, bottom, right
		gridbag.setConstraints(hwSigLabel, c);
		headerPanel.add(hwSigLabel);
		c.insets = new Insets( 5, 1, 5, 2);		//top, left, bottom, right
		gridbag.setConstraints(hwSigField, c);
		headerPanel.add(hwSigField);
		// The spacer is the only header cell with weightx 1 and BOTH fill, so it takes all spare
		// width and pushes the checksum group to the right edge.
		c.weightx = 1.0;
		c.fill = GridBagConstraints.BOTH;
		// spacer
		JPanel dummy1 = new JPanel();
		dummy1.setBackground(UIConstants.WHITE);
		gridbag.setConstraints(dummy1, c);
		headerPanel.add(dummy1);

		// checksum label, field and update button
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		c.insets = new Insets(5, 1, 5, 5);
		gridbag.setConstraints(hwChecksumLabel, c);
		headerPanel.add(hwChecksumLabel);
		c.insets = new Insets(5, 5, 5, 2);
		gridbag.setConstraints(hwChecksumField, c);
		headerPanel.add(hwChecksumField);
		c.insets = new Insets(5, 2, 5, 2);
		gridbag.setConstraints(updateHwCheckSumButton, c);
		headerPanel.add(updateHwCheckSumButton);
    }

    private void initSbrIdxPanel()
    {
        sbrIndexTableModel = new PecAtlasSbrIndexTableModel();
        sbrIndexTable = new JTable(sbrIndexTableModel)
			{
	            @Override
	            public Dimension getPreferredScrollableViewportSize()
	            {
	                // Preferred viewport height is row height times row count, e.g. 4 rows at 22
	                // px give 88 px, so the whole table is requested rather than a fixed scrolling
	                // area.
	                return new Dimension(200, getRowHeight() * getRowCount());
	            }
	        };

	    Border outsideBorder = BorderFactory.createEmptyBorder(5,5,5,5);
        Border insideBorder = BorderFactory.createTitledBorder(
				 BorderFactory.createLineBorder(UIConstants.GRAY), "SBR Index",
				 TitledBorder.LEFT , TitledBorder.DEFAULT_POSITION, UIConstants.LABEL_FONT, UIConstants.BLUE);
		sbrIndexPanel.setBorder(BorderFactory.createCompoundBorder(outsideBorder, insideBorder));
		sbrIndexPanel.setBackground(UIConstants.WHITE);

        sbrIndexPanel.setBackground(UIConstants.WHITE);
		sbrIndexPanel.setLayout(new BorderLayout());
        // A JTable installs its header automatically only inside a JScrollPane, so here the header
        // is added to the panel by hand above the table.
        sbrIndexPanel.add(sbrIndexTable.getTableHeader(), BorderLayout.NORTH);
        sbrIndexPanel.add(sbrIndexTable, BorderLayout.CENTER);
        sbrIndexPanel.setMinimumSize(new Dimension(500, 110));

		// specify column data-type and editing behavior
        sbrIndexTable.setRowHeight(22);
        // Stops cell editing when the table loses focus, so a value typed into a cell reaches the
        // model before a button or a save reads it.
        sbrIndexTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        TableColumn column = null;
        for (int col = 0; col < sbrIndexTableModel.getColumnCount(); col++)
        {
            column = sbrIndexTable.getColumnModel().getColumn(col);

            // Column 0 and any column past 3 keep the default editor and renderer; column 1 takes
            // up to 8 hex digits, column 2 up to 10, and column 3 uses the SBR block-state editor
            // and renderer.
            switch (col)
            {
                default:
                case 0:
                    break;
                case 1:
                    PecNumericTextField offsetField = new PecNumericTextField();
                    offsetField.setNumberFormat(PecNumericTextField.NumberFormat.HEXADECIMAL);
                    offsetField.setMaxStringLength(8);
                    column.setCellEditor(new RegisterValueTableCellEditor(offsetField));
                    column.setCellRenderer(new RegisterValueTableCellRenderer());
                    break;
                case 2:
                    PecNumericTextField sizeField = new PecNumericTextField();
                    sizeField.setNumberFormat(PecNumericTextField.NumberFormat.HEXADECIMAL);
                    sizeField.setMaxStringLength(10);
                    column.setCellEditor(new RegisterValueTableCellEditor(sizeField));
                    column.setCellRenderer(new RegisterValueTableCellRenderer());
                    break;
                case 3:
                    column.setCellEditor(new SbrBlockStateTableCellEditor());
                    column.setCellRenderer(new SbrBlockStateTableCellRenderer());
                    break;
            }
        }
    }

    /**
     * Needs deviceProxy, because the PSW block types come from its device family, which is why
     * initializeForm calls it. Each type gets its own titled panel and table, stacked one per row
     * with the same constraints layoutComponents uses for the outer panels.
     */
    private void initPswPanels()
    {
        GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pswxPanels.setLayout(gridbag);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.gridwidth = 1;
		c.gridwidth = GridBagConstraints.REMAINDER; //end row
		c.anchor = GridBagConstraints.NORTHWEST;

		for (SBR_BLOCK_TYPE pswType : SBR_BLOCK_TYPE.getPswTypes(deviceProxy.getKey().getDeviceFamily()))
		{
			Border outsideBorder = BorderFactory.createEmptyBorder(5,5,5,5);
	        Border insideBorder = BorderFactory.createTitledBorder(
					 BorderFactory.createLineBorder(UIConstants.GRAY), pswType.getDescription(),
					 TitledBorder.LEFT , TitledBorder.DEFAULT_POSITION, UIConstants.LABEL_FONT, UIConstants.BLUE);
			JPanel pswPanel = new JPanel();
			pswPanel.setBorder(BorderFactory.createCompoundBorder(outsideBorder, insideBorder));
			pswPanel.setBackground(UIConstants.WHITE);

			PecAtlasSbrPswTableModel pswTableModel = new PecAtlasSbrPswTableModel(pswType);
	        JTable pswTable = new JTable(pswTableModel)
				{
					@Override
		            public Dimension getPreferredScrollableViewportSize()
		            {
		                return new Dimension(200, getRowHeight() * getRowCount());
		            }
		        };
		    // Registered so that walker binding, refresh and save all reach this table's model.
		    pswTableModels.add(pswTableModel);
	        // specify column data-type and editing behavior
	        pswTable.setRowHeight(22);
	        pswTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

	        TableColumn column = null;
	        // Starting at 1 leaves column 0 with the default editor and renderer; every other
	        // column is a hex value of up to eight digits.
	        for (int col = 1; col < pswTableModel.getColumnCount(); col++)
	        {
	            column = pswTable.getColumnModel().getColumn(col);
	            PecNumericTextField offsetField = new PecNumericTextField();
	            offsetField.setNumberFormat(PecNumericTextField.NumberFormat.HEXADECIMAL);
	            offsetField.setMaxStringLength(8);
	            column.setCellEditor(new RegisterValueTableCellEditor(offsetField));
	            column.setCellRenderer(new RegisterValueTableCellRenderer());
	        }

	        pswPanel.setLayout(new BorderLayout());
		    pswPanel.add(pswTable.getTableHeader(), BorderLayout.NORTH);
		    pswPanel.add(pswTable, BorderLayout.CENTER);

			gridbag.setConstraints(pswPanel, c);
			pswxPanels.add(pswPanel);
		}
    }

    private void addActionListeners()
    {
        // The walker can only compute checksums from data it already holds, so the tables are
        // first written back through the parent SBR editor, then checksums are updated, then the
        // field is reloaded from the walker. parentUserForm must be a PecSbrEditor, or the cast
        // throws ClassCastException.
        updateHwCheckSumButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
	            {
					// since this is not a table field and won't be committed on focus lost;
					// explicitly save the table models back to SBR data structures
		            PecSbrEditor sbrEditor = (PecSbrEditor)parentUserForm;
		            sbrEditor.saveRegisterList();

		            ((PdeSbrRegisterWalker)regWalker).updateHwChecksums();
		            refreshHwChecksum();
	            }
	        });
    }

	/**
	 * Must run before refreshForm or saveSbrData: it sets regWalker and deviceProxy, builds the
	 * PSW tables and binds every table model to the walker. The walker must be a
	 * PdeSbrRegisterWalker, or the cast throws ClassCastException; devKey, devMode and regMode are
	 * not read here.
	 */
	public void initializeForm(PdeDeviceKey devKey, PdeDevice.PdeDeviceAccessMode devMode, PdeDevice.PdeRegisterAccessMode regMode, PdeDevRegisterWalker walker) throws Exception
    {
		this.regWalker = (PdeSbrRegisterWalker)walker;
		this.deviceProxy = regWalker.getDevice();

		// need access to deviceProxy;
		// so defer initialization of psw panels until now
		initPswPanels();

		sbrIndexTableModel.setRegWalker((PdeSbrRegisterWalker)regWalker);
		for (PecAtlasSbrPswTableModel model : pswTableModels)
		{
			model.setRegWalker((PdeSbrRegisterWalker)regWalker);
		}
	}

	@Override
	public String getStatus()
	{
		String formStatus = super.getStatus();
		// Device details are appended only when the proxy has a key: the inherited status, then
		// the access mode, the device and vendor ID string, a space and the BSF string.
		if (getDeviceProxy().getKey() != null)
		{
			PdeDeviceKey deviceKey = getDeviceProxy().getKey();
			formStatus += (deviceMode.toString() + deviceKey.getDeviceAndVendorIdString()+" "+deviceKey.getBSFString());
		}
		return formStatus;
	}

	@Override
	public void refreshForm()
	{
        // Pulls every displayed value from the walker, so regWalker must already be set by
        // initializeForm.
        refreshHwSig();
        refreshHwChecksum();
        refreshSbrIndex();
        refreshPsw();
        refreshSpicoCode();
	}

	private void refreshHwSig()
	{
		Long sign = ((PdeSbrRegisterWalker)regWalker).getHwSignature();
		hwSigField.setText(String.format("%08X", sign));
	}

	private void refreshHwChecksum()
	{
		Long chksum = ((PdeSbrRegisterWalker)regWalker).getHwChecksum();
		// Only the low byte of the checksum is shown, padded to eight hex digits; e.g. 0x12345678
		// displays as 00000078.
		hwChecksumField.setText(String.format("%08X", chksum & 0xFF));
	}

	private void refreshSbrIndex()
	{
	    sbrIndexTableModel.updateGuiFromSbr();
	}

	private void refreshPsw()
	{
	    for (PecAtlasSbrPswTableModel model : pswTableModels)
	    {
	        model.updateGuiFromSbr();
	    }
	}

	private void refreshSpicoCode()
	{
	}

	public void refreshForm(boolean reloadDevice)
	{
		// not supported
	}

	/**
	 * Writes back in a fixed order. The signature comes first. Next comes the optional index
	 * recalculation, so the index table holds the new values before it is copied to the SBR. The
	 * PSW tables follow, and the checksum update comes last so it covers all earlier writes.
	 * Always returns true.
	 */
	public boolean saveSbrData()
	{
	    boolean success = true;
	    // save changes to data structures
	    ((PdeSbrRegisterWalker)regWalker).setHwSignature(hwSigField.getLongValue());

	    // update SBR index automatically
	    updateSbrIndex();

	    sbrIndexTableModel.updateSbrFromGui();
	    for (PecAtlasSbrPswTableModel model : pswTableModels)
	    {
	        model.updateSbrFromGui();
	    }

	    // force a checksum recalculation
	    ((PdeSbrRegisterWalker)regWalker).updateHwChecksums();
	    clearDirtyFlag();
	    return success;
	}

	/**
	 * Modal yes/no prompt: only an explicit Yes recalculates, while No or closing the dialog keeps
	 * the index values as entered.
	 */
	private void updateSbrIndex()
	{
	    // use dialog to ask user if index should be recalculated
	    int option = JOptionPane.NO_OPTION;
	    option = JOptionPane.showConfirmDialog(this, "Would you like to automatically recalculate SBR index values?",
	        "WARNING!", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
	    if (option == JOptionPane.YES_OPTION)
	    {
	        sbrIndexTableModel.recalculateSbrIndex();
	    }
	}

	public SbrBlock getSbrBlock(SBR_BLOCK_TYPE type)
	{
	    switch (type)
	    {
	        default:
	        {
	            ((PdeSbrRegisterWalker)regWalker).getSbrBlock(type);
	            return null;
	        }
	    }
	}

    @Override
	public void applyPendingOperations()
	{
	    super.applyPendingOperations();
	}

	/**
	 * Resets the dirty state of the two header fields and the index model, which are the states
	 * formClosingAction checks.
	 */
	public void clearDirtyFlag()
	{
	    hwSigField.setDirty(false);
	    hwChecksumField.setDirty(false);
	    sbrIndexTableModel.setDirty(false);
	}

	/**
	 * Returns false, without asking the user, when either header field or the index table holds
	 * unsaved edits.
	 */
	@Override
	public boolean formClosingAction()
	{
	    // check if there's any unsaved data; e.g. spreadsheet columns
	    boolean allowClose = true;
	    allowClose &= !hwSigField.isDirty();
        allowClose &= !hwChecksumField.isDirty();
        allowClose &= !sbrIndexTableModel.isDirty();

        return allowClose;
	}
}
