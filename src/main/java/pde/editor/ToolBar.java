package pde.editor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JToolBar;

import pde.controls.PecActionManager;
import pde.controls.PecConnectionStatusTool;
import pde.controls.PecDiffTool;
import pde.controls.PecSearchTool;
import pde.utilities.WrapLayout;

/**
 * MainToolBar
 */
public class ToolBar extends JToolBar {
    /** Default serial version ID UID */
    private static final long serialVersionUID = 1737159590966771395L;

    /** Button bar.  */
    private JToolBar mainToolBar = new JToolBar();

    /** Open, refresh, save, find and tree view buttons */
    private JToolBar toolBar = createToolBar();

    /** Main connection status tool */
    private PecConnectionStatusTool connectionStatusTool = new PecConnectionStatusTool();

    /** Tool bar search tool */
    private PecSearchTool searchTool ;

    /** Tool bar Difference View option tool */
    private PecDiffTool diffTool = new PecDiffTool();

    /**
     * Main toolbar setup
     */
    public ToolBar() {
        // The search tool belongs to the action manager, so it has to exist before this toolbar is
        // built.
        this.searchTool = PecActionManager.getInstance().getSearchTool();
        
        // Set the layout manager to BorderLayout
        setLayout(new BorderLayout());
        // WrapLayout lets the button groups move onto more rows when the frame gets narrow;
        // the gaps are 1 pixel.
        this.mainToolBar.setLayout(new WrapLayout(FlowLayout.LEFT, 1, 1));
        this.mainToolBar.add(this.toolBar);
        this.mainToolBar.addSeparator();
        this.mainToolBar.add(this.searchTool);
        this.mainToolBar.addSeparator();
        this.mainToolBar.add(this.diffTool);
        add(this.mainToolBar, BorderLayout.CENTER);
        // The connection status stays pinned to the east edge no matter how the CENTER buttons
        // wrap.
        add(this.connectionStatusTool, BorderLayout.EAST);
        this.mainToolBar.setFloatable(false);
        setFloatable(false);
    }

    /**
     * @return A new tool bar
     */
    private JToolBar createToolBar() {
        // Initialize file I/O panel
        JToolBar toolBar = new JToolBar() {
            /** Default serial version ID UID */
            private static final long serialVersionUID = 24352472977015600L;

            /**
             * @see javax.swing.JComponent#getInsets()
             */
            public Insets getInsets() {
                // Fixed insets with 10 pixels on the right keep a gap between the buttons and the
                // separator that follows.
                return new Insets(2, 2, 2, 10);
            }
        };

        ToolBarButton openButton = new ToolBarButton(PecActionManager.getInstance().getFileOpenAction());
        toolBar.add(openButton);

        ToolBarButton refreshButton = new ToolBarButton(PecActionManager.getInstance().getRefreshAction());
        toolBar.add(refreshButton);

        // This button uses the Save As action, the same one as the File menu, so enabling save
        // turns on both.
        ToolBarButton saveButton = new ToolBarButton(PecActionManager.getInstance().getFileSaveAsAction());
        toolBar.add(saveButton);

        toolBar.addSeparator();

        ToolBarButton findButton = new ToolBarButton(PecActionManager.getInstance().getFindRemoteDevicesAction());
        toolBar.add(findButton);

        toolBar.addSeparator();

        ToolBarButton treeButton = new ToolBarButton(PecActionManager.getInstance().getTreeViewAction());
        toolBar.add(treeButton);

        toolBar.setFloatable(false);
        toolBar.setRollover(true);
        return toolBar;
    }
}
