/*
 * Swing form that shows a device's serial boot ROM image in a hex table and lets the user jump
 * between and edit its blocks. The constructor builds one radio button per SBR block type of the
 * device family. The ROM data only arrives in initializeForm, which loads the device, reads its
 * registers through a PdeSbrRegisterWalker and fills the table via refreshForm. Selecting a block
 * scrolls the table to that block's start offset, and the checksum button or a pending save
 * rebuilds the image with a recalculated CRC. Closing consults the table's dirty state.
 */
package pde.controls.atlas;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;

import pde.UIConstants;
import pde.controls.PecUserFormControl;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.atlas.PdeSbrRegisterWalker;
import pde.device.lib.atlas.SBR_BLOCK_TYPE;
import pde.device.lib.atlas.SbrHexImage;
import pde.device.lib.atlas.SerialBootRom;
import pde.manager.PdeMgrFactory;

public class PecAtlasSbrHexView extends PecUserFormControl
{
    private static final long serialVersionUID = 1891560487884560515L;

    // PDE General GUI stuff
    private ButtonGroup sbrBtnGroup = new ButtonGroup();
    private ArrayList<JRadioButton> blockSelButtons = new ArrayList<JRadioButton>();
    private JLabel lblSelection = new JLabel("Select SBR Block");
    private JPanel pnlSbrBlockSelect = new JPanel();
    private JButton btnChecksum = new JButton("Update Checksum");
    /**
     * Set from the device key in the constructor; used to map button text back to block types and
     * to build the CRC image.
     */
    private PdeDevice.PdeDeviceFamily deviceFamily = PdeDevice.PdeDeviceFamily.InvalidDeviceFamily;
    private PecHexEditorTable hexTable = new PecHexEditorTable();
    private JScrollPane scrlPane = new JScrollPane();
    /**
     * Null until initializeForm runs, and changeBlockSelection ignores clicks until then.
     */
    private SerialBootRom bootRom = null;

    public PecAtlasSbrHexView(PdeDeviceKey deviceKey)
    {
        super();

        initComponents(deviceKey);
        addListeners();
        layoutComponents();
    }

    private void initComponents(PdeDeviceKey deviceKey)
    {
        deviceFamily = deviceKey.getDeviceFamily();

System.out.println("Device family: " + deviceFamily.toString());

        lblSelection.setHorizontalAlignment(JLabel.CENTER);
        lblSelection.setBorder(BorderFactory.createLineBorder(UIConstants.DIM_GRAY));

        List<SBR_BLOCK_TYPE> blockTypes = SBR_BLOCK_TYPE.getSbrBlockTypes(deviceFamily);
        for (int i = 0;  i < blockTypes.size(); i++)
        {
            SBR_BLOCK_TYPE type = blockTypes.get(i);
            JRadioButton btn = new JRadioButton(type.name());
            btn.setBackground(type.getColor());
            blockSelButtons.add(btn);
        }
        // Assumes the family has at least one block type, since an empty list makes get(0) throw
        // IndexOutOfBoundsException. The buttons only become mutually exclusive once
        // layoutComponents adds them to sbrBtnGroup.
        blockSelButtons.get(0).setSelected(true);

        scrlPane.setViewportView(hexTable);
        scrlPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
    }

    private void addListeners()
    {
        for (JRadioButton btn : blockSelButtons)
        {
            btn.addActionListener(new ActionListener()
            {

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // The button text is the enum constant name, so the block type is looked up
                    // again by that name within the current family.
                    JRadioButton btn = (JRadioButton)e.getSource();

                    PdeDevice.PdeDeviceFamily deviceFamily = PecAtlasSbrHexView.this.deviceFamily;
                    SBR_BLOCK_TYPE block = SBR_BLOCK_TYPE.getBlockType(deviceFamily, btn.getText());
                    changeBlockSelection(block);
                }
            });
        }

        btnChecksum.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                updateCrc();
            }
        });
    }

    protected void changeBlockSelection(SBR_BLOCK_TYPE selectedBlock)
    {
System.out.println("selectedBlock.toString(): " + selectedBlock.toString());
        if (bootRom != null)
        {
            long offset = bootRom.getSbrBlockOffset(selectedBlock);
            hexTable.clearSelection();
            // Maps a byte offset to a table cell with 16 bytes per row. The in-row column is then
            // shifted by one, plus one for each full group of four bytes before it. E.g. offset
            // 0x25 (37) gives row 2 and col 5; colOffset is 1, so the cell column is 5 + 1 + 1 =
            // 7.
            int row = (int)(offset / 16);
            int col = (int)(offset % 16);
            int colOffset = col / 4;
            col = col + colOffset + 1;
            hexTable.setRowSelectionInterval(row, row);
            hexTable.setColumnSelectionInterval(col, col);

            Rectangle selRect = hexTable.getCellRect(row, col, true);

            // place the selected cell at the top-left of the viewport
            JViewport viewPort = scrlPane.getViewport();
            viewPort.setViewPosition(new Point(selRect.x, selRect.y));
        }
    }

    private void layoutComponents()
    {
        pnlSbrBlockSelect.setLayout(new GridLayout(0, 1));
        pnlSbrBlockSelect.add(lblSelection);

        pnlSbrBlockSelect.setBorder(BorderFactory.createLineBorder(UIConstants.LIGHT_GRAY));

        for (int i = 0; i < blockSelButtons.size(); i++)
        {
            JRadioButton btn = blockSelButtons.get(i);
            pnlSbrBlockSelect.add(btn);
            sbrBtnGroup.add(btn);
        }

        pnlSbrBlockSelect.add(btnChecksum);

        // fill in some space
        for (int i = 0; i < 4; i++)
            pnlSbrBlockSelect.add(new JPanel());

        setBackground(UIConstants.BISQUE);
        scrlPane.setBackground(UIConstants.DARK_SLATE_GRAY);

        JPanel northPanel = new JPanel();
        northPanel.add(new Box.Filler(new Dimension(5,  0), new Dimension(10,  2), new Dimension(15,  5)));

        setLayout(new BorderLayout());
        add(northPanel, BorderLayout.NORTH);
        add(pnlSbrBlockSelect, BorderLayout.WEST);
        add(scrlPane, BorderLayout.CENTER);
    }

    /**
     * Loads the device object with syncing enabled, creates a walker for it and refreshes
     * registers before reading the SBR, so bootRom reflects current register contents. Must
     * complete before refreshForm, which dereferences bootRom.
     */
    public void initializeForm(PdeDeviceKey devKey, PdeDevice.PdeDeviceAccessMode devMode, PdeDevice.PdeRegisterAccessMode regMode)
        throws Exception
   {
        regAccessMode = regMode;
        deviceMode = devMode;

        boolean isSyncNeeded = true;
        deviceProxy = PdeMgrFactory.getInstance().getDeviceManager().loadDeviceObject(devKey, devMode, isSyncNeeded);
        regWalker = new PdeSbrRegisterWalker(deviceProxy);
        regWalker.setDevice(deviceProxy);
        regWalker.refreshRegisters();

        // get the SBR object
        bootRom = ((PdeSbrRegisterWalker)regWalker).getSbr();

        refreshForm();
    }

    @Override
    public void refreshForm()
    {
        hexTable.setColorMap(bootRom.getColorMap());
        hexTable.setData(bootRom.getMemImage());
        Dimension d = hexTable.getPreferredSize();

        // The scroll pane's preferred size is the table's preferred size plus 20 px of width and 1
        // px of height.
        scrlPane.setPreferredSize(new Dimension(d.width + 20, d.height + 1));
    }

    @Override
    public void applyPendingOperations()
    {
        // ask the user if they'd like to recalculate the checksum
        if (hexTable.isDirty())
        {
            // Asked only when the table holds edits; on No the image is saved with the CRC bytes
            // it currently has.
            int option =
                JOptionPane.showConfirmDialog(this, "Would you like to update CRC before saving?", "WARNING!",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (option == JOptionPane.YES_OPTION)
            {
                updateCrc();
            }
        }
    }

    private void updateCrc()
    {
        // Builds an SbrHexImage from the bytes now in the table and puts that image, with its
        // recomputed CRC, back into the table.
        byte[] memImage = getMemImage();
        PdeDevice.PdeDeviceFamily deviceFamily = this.deviceFamily;
        SbrHexImage sbrImg = new SbrHexImage(deviceFamily, memImage);

        // get the updated memImage with the new CRC
        memImage = sbrImg.getMemImage();
        hexTable.setData(memImage);
    }

    @Override
    public boolean formClosingAction()
    {
        // Allows closing with no prompt when nothing is edited; otherwise closing goes ahead only
        // if the user answers Yes to discarding the edits.
        if (hexTable.isDirty())
        {
            int option =
                JOptionPane.showConfirmDialog(this, "There is unsaved data in the editor. Would you like to quit without saving?", "WARNING!",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (option == JOptionPane.YES_OPTION)
            {
                return true;
            }
            return false;
        }

        return true;
    }

    public byte[] getMemImage()
    {
        return hexTable.getMemImage();
    }

    /**
     * Only clears the table's flagged offsets and always reports success; the bytes themselves are
     * read separately through getMemImage.
     */
    public boolean saveRegisterList()
    {
        hexTable.clearFlaggedOffsets();
        return true;
    }
}
