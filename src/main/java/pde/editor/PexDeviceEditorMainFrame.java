/*
 * Builds the editor's main window: a toolbar on top, a progress form at the bottom and, in the
 * center, a MyDoggy tool window manager that holds two left-docked tool windows (the device
 * explorer and the offline device selector) plus a tabbed document area. Listeners on the content
 * manager keep the save, search, refresh and close actions in step with which document tab is
 * selected or removed, and let each form refuse to close. The constructor wires these parts, then
 * pdeInitialize creates the form manager singleton and opens a tree view for a generic remote
 * device. The tool window layout is loaded from workspace.xml when the window opens and saved
 * there when it closes, and closing the window calls the factory's exitApplication.
 */
package pde.editor;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.noos.xing.mydoggy.ContentManager;
import org.noos.xing.mydoggy.ContentManagerListener;
import org.noos.xing.mydoggy.ContentManagerUI;
import org.noos.xing.mydoggy.ContentManagerUIListener;
import org.noos.xing.mydoggy.DockedTypeDescriptor;
import org.noos.xing.mydoggy.FloatingTypeDescriptor;
import org.noos.xing.mydoggy.SlidingTypeDescriptor;
import org.noos.xing.mydoggy.TabbedContentManagerUI;
import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.ToolWindowAnchor;
import org.noos.xing.mydoggy.ToolWindowManager;
import org.noos.xing.mydoggy.ToolWindowType;
import org.noos.xing.mydoggy.event.ContentManagerEvent;
import org.noos.xing.mydoggy.event.ContentManagerUIEvent;
import org.noos.xing.mydoggy.plaf.MyDoggyToolWindowManager;

import pde.Constants;
import pde.UIConstants;
import pde.controls.PecActionManager;
import pde.controls.PecDeviceExplorer;
import pde.controls.PecDeviceSelector;
import pde.controls.PecFormManager;
import pde.controls.PecProgressForm;
import pde.controls.PecUserFormControl;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeLogHandler;

/**
 * Listens to its own component events so the frame never stays smaller than 800 by 600 pixels, and
 * passes itself as the parent to the explorer, the selector and the form manager.
 */
@SuppressWarnings("serial")
public class PexDeviceEditorMainFrame extends JFrame implements ComponentListener {
    /** Top level tool panel */
    private ToolBar toolsPanel = new ToolBar();

    /** Tool window manager */
    private ToolWindowManager toolWindowManager;

    /** The left side "Devices Found" tool window */
    private ToolWindow devicesFoundTool;

    /** The left side "Offline Mode" tool window */
    private ToolWindow offlineModeTool;

    /** Progress bar form */
    private PecProgressForm statusPanel;

    /** Device Selector Control */
    public static PecDeviceSelector deviceSelectorOffline;

    /** Device Explorer Control */
    public static PecDeviceExplorer deviceExplorer;

    /** Main content panel */
    private JPanel contentPanel =
    new JPanel() {
        // Adds 10 pixels above and 5 below the panel's normal insets, leaving the left and right
        // insets unchanged.
        public Insets getInsets() {
            return new Insets(super.getInsets().top + 10, super.getInsets().left + 0,
                              super.getInsets().bottom + 5, super.getInsets().right + 0);
        }
    };

    /**
     * Order matters: the tool window manager must exist before the tool windows are registered,
     * and both controls must exist before pdeInitialize hands them to the form manager; all
     * listeners are attached before setVisible shows the frame.
     */
    public PexDeviceEditorMainFrame() {
        super("Broadcom - PEX Device Editor");
        setIconImage(Constants.PDE_ICON);
        setJMenuBar(createMenuBar());
        add(this.toolsPanel, BorderLayout.NORTH);
        add(this.contentPanel, BorderLayout.CENTER);
        this.statusPanel = new PecProgressForm();
        add(this.statusPanel, BorderLayout.SOUTH);
        // TableLayout with zero-size outer rows and columns and a fill (-1.0) middle, so the
        // single cell "1,1" used below takes all the space inside the insets.
        contentPanel.setLayout(new TableLayout(new double[][] {{0.0, -1.0, 0.0}, {0.0, -1.0, 0.0}}));

        // Restore the workspace when the window opens and save it when it closes
        maintainWorkspace(true);

        // MyDoggy tool window manager
        this.toolWindowManager = new MyDoggyToolWindowManager();

        // Device Explorer (Devices Found) tool instantiation and addition
         this.deviceExplorer =  new PecDeviceExplorer(this);
        // The tool window is registered under the id "Devices Found" with an empty title and no
        // icon; getToolWindow looks it up by the same id, so the two strings must match.
        this.toolWindowManager.registerToolWindow("Devices Found", "", null,  this.deviceExplorer,
                                                  ToolWindowAnchor.LEFT);
        this.devicesFoundTool = this.toolWindowManager.getToolWindow("Devices Found");

        // Device Offline Mode tool instantiation and addition
        this.deviceSelectorOffline =  new PecDeviceSelector(this);
        // Registered with the same pattern as the explorer; the id "Offline Mode" must match the
        // lookup on the next lines.
        this.toolWindowManager.registerToolWindow("Offline Mode", "", null,  this.deviceSelectorOffline,
                                                  ToolWindowAnchor.LEFT);
        this.offlineModeTool = this.toolWindowManager.getToolWindow("Offline Mode");

        // --------------------------------------------------------------------------------------
        // Setting the tool window options
        setupTool(this.devicesFoundTool);
        // Both tool windows get identical docked, sliding and floating settings from setupTool.
        setupTool(this.offlineModeTool);

        // setAvailable puts both tool windows on the left anchor bar so the user can open them.
        this.devicesFoundTool.setAvailable(true);
        this.offlineModeTool.setAvailable(true);

        // Add main content content manager
        final ContentManager contentManager = this.toolWindowManager.getContentManager();

        contentManager.addContentManagerListener(new ContentManagerListener() {
                    public void contentAdded(ContentManagerEvent cme) {
                    }

                    /** A document tab in the Content Manager is removed. Notify the form manager that the document was closed.
                     *  @param cme Event containing removal info
                     */
                    public void contentRemoved(ContentManagerEvent cme) {
                        // Invoke document close action
                        String formKey = cme.getContent().getId();
                        // The content id serves as the form key, so the form manager can drop its
                        // record of the closed document.
                        PecFormManager.getMgr().notifyDocumentClose(formKey);

                        // Close stays enabled while the content manager still holds documents.
                        boolean setCloseEnabled = contentManager.getContentCount() > 0;

                        // If no forms are present in the content manager, disable save, close, and refresh.
                        if (PecFormManager.getMgr().getContentManager().getContentCount() == 0) {
                            // Save and refresh are turned off only once the form manager reports
                            // no documents left; close follows whether this listener's content
                            // manager still holds any content.
                            PecActionManager.getInstance().setRefreshEnabled(false);
                            PecActionManager.getInstance().setSaveEnabled(false);
                            PecActionManager.getInstance().setCloseEnabled(setCloseEnabled);
                        }
                    }

                    /** A document tab in the Content Manager is selected. Perform refresh, close, and status operations.
                     *  @param cme Event containing document selected info
                     */
                    public void contentSelected(ContentManagerEvent cme) {
                        // Every content added to this manager must have a PecUserFormControl as
                        // its component, otherwise this cast throws ClassCastException.
                        PecUserFormControl operationControl = (PecUserFormControl)cme.getContent().getComponent();

                        // Update the status line for the selected document
                        PecFormManager.getMgr().setProgressMessage("Ready", operationControl.getStatus());

                        // Based on the type of content selected, enable/disable save, search and refresh.
                        if (cme.getContent().getTitle().equals(DeviceOperations.TreeView.getOperationDescription()) ||
                            cme.getContent().getTitle().startsWith(DeviceOperations.ChipView.getOperationDescription()) ||
                            cme.getContent().getTitle().startsWith(DeviceOperations.FabricView.getOperationDescription()) ||
                            cme.getContent().getTitle().equals(DeviceOperations.GlobalErrorMon.getOperationDescription()) ||
                            cme.getContent().getTitle().equals(DeviceOperations.SearchRemoteDevices.getOperationDescription()) ||
                            cme.getContent().getTitle().equals(DeviceOperations.ProgramEeprom.getOperationDescription())) {

                            // Tree, global error monitor, remote search and EEPROM tabs are
                            // matched by whole title, chip and fabric tabs by title prefix; all of
                            // them get save and search turned off.
                            PecActionManager.getInstance().setSaveEnabled(false);
                            PecActionManager.getInstance().setSearchEnabled(false);
                        } else if(cme.getContent().getTitle().equals(DeviceOperations.SearchRemoteDevices.getOperationDescription()) ||
                                  cme.getContent().getTitle().equals(DeviceOperations.ProgramEeprom.getOperationDescription())) {
                            PecActionManager.getInstance().setSaveEnabled(false);
                            PecActionManager.getInstance().setRefreshEnabled(false);
                            PecActionManager.getInstance().setSearchEnabled(false);
                        } else {
                            // Any other tab turns search on, and save on as well unless the tab is
                            // the lane margin view.
                            if (cme.getContent().getTitle().equals(DeviceOperations.LaneMargin.getOperationDescription())) {
                                PecActionManager.getInstance().setSaveEnabled(false);
                            } else {
                                PecActionManager.getInstance().setSaveEnabled(true);
                            }
                            PecActionManager.getInstance().setSearchEnabled(true);
                        }
                        // Whatever branch ran, close and refresh end up enabled for the selected
                        // tab.
                        PecActionManager.getInstance().setCloseEnabled(true);
                        PecActionManager.getInstance().setRefreshEnabled(true);
                        // Refresh button toolbar
                        PexDeviceEditorMainFrame.this.toolsPanel.invalidate();
                        // invalidate followed by validate makes the toolbar lay out again so the
                        // changed button states show.
                        PexDeviceEditorMainFrame.this.toolsPanel.validate();
                    }
                });

        ContentManagerUI<?> contentManagerUI = contentManager.getContentManagerUI();

        // With setShowAlwaysTab the tab strip stays visible even when only one document is open.
        if (contentManagerUI instanceof TabbedContentManagerUI) {
            ((TabbedContentManagerUI)contentManagerUI).setShowAlwaysTab(true);
        }

        contentManagerUI.addContentManagerUIListener(new ContentManagerUIListener() {
                    // Returning the form's formClosingAction result lets the form refuse removal;
                    // false keeps the tab open.
                    public boolean contentUIRemoving(ContentManagerUIEvent event) {
                        PecUserFormControl control = (PecUserFormControl)event.getContentUI().getContent().getComponent();
                        return control.formClosingAction();
                    }

                    public void contentUIDetached(ContentManagerUIEvent uiEvent) {
                    }
                });

        // The MyDoggy manager is itself a Swing component, so it is cast and placed in the fill
        // cell "1,1".
        contentPanel.add((Component)this.toolWindowManager, "1,1,");

        // Activate the devices found tool
        this.devicesFoundTool.setActive(true);

        // The size from UIConstants is the normal size; MAXIMIZED_BOTH then opens the frame
        // maximized.
        setSize(UIConstants.screenDimension);
        setExtendedState(MAXIMIZED_BOTH);
        setResizable(true);
        // DO_NOTHING_ON_CLOSE leaves closing to the window listeners: the workspace one added by
        // maintainWorkspace and the one below that calls exitApplication.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
                        public void windowClosing(WindowEvent e) {
                            PdeMgrFactory.getInstance().exitApplication();
                        }
                    });

        // Runs after the tool window manager and both controls exist, because pdeInitialize hands
        // all of them to the form manager.
        pdeInitialize();

        // Registered before setVisible so the minimum-size check also covers resizes while the
        // frame is being shown.
        addComponentListener(this);

        setVisible(true);
    }

    /**
     * Creates the form manager singleton over the tool window manager's content manager, loads the
     * offline selector's properties, fills the explorer with remote device keys, and opens a tree
     * view for a generic PEX device key in remote mode. A failure while listing devices is only
     * logged, and the tree view is still opened.
     */
    private void pdeInitialize() {
        // create form manager
        PecFormManager.createSingleton(this, this.toolWindowManager.getContentManager(), this.toolWindowManager, "some.db",
                                       this.statusPanel, this.deviceSelectorOffline, this.deviceExplorer);

        this.deviceSelectorOffline.initControlPropertiesFromDb();

        try {
            // If reading the remote device keys fails, the error is logged and initialization goes
            // on to open the tree view.
            this.deviceExplorer.setDeviceKeyList(PdeMgrFactory.getInstance().getDeviceManager().getRemoteDeviceKeys());
        } catch (Exception e) {
            Constants.LOGGER.log(Level.SEVERE, "Error setting device list", e);
        }

        DeviceOperations deviceOperation = DeviceOperations.TreeView;
        // The key uses the PexGeneric ordinal and -1 as constructor arguments, then sets the
        // generic type and family and -1 as the PCI device id.
        PdeDeviceKey deviceKey = new PdeDeviceKey(PdeDevice.PdeDeviceTypes.PexGeneric.ordinal(), -1);
        deviceKey.setPdeDevType(PdeDevice.PdeDeviceTypes.PexGeneric);
        deviceKey.setDeviceFamily(PdeDevice.PdeDeviceFamily.GenericDeviceFamily);
        deviceKey.setPciDeviceId(-1);

        try {
            // The operation's own description is passed as the third argument; any exception is
            // reported through PdeLogHandler in BOTH mode instead of stopping construction.
            PecFormManager.getMgr().deviceOperationSelected(deviceKey, deviceOperation, deviceOperation.getOperationDescription(),
                                                            PdeDevice.PdeDeviceAccessMode.REMOTE, null);
        } catch (Exception ne) {
            PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "Error opening device file", ne);
        }
    }

    /**
     * Initialization of the tool window properties
     * @param toolWindow Input dockable tool window
     */
    private void setupTool(ToolWindow toolWindow) {
        // DOCKED
        DockedTypeDescriptor dockedTypeDescriptor = (DockedTypeDescriptor)toolWindow.getTypeDescriptor(ToolWindowType.DOCKED);
        // Docked width is 270 pixels; a preview shows after 1500 ms at a transparency ratio of
        // 0.4.
        dockedTypeDescriptor.setDockLength(270);
        dockedTypeDescriptor.setPopupMenuEnabled(true);
        // Set animation and preview for docked tool windows
        dockedTypeDescriptor.setAnimating(true);
        dockedTypeDescriptor.setPreviewEnabled(true);
        dockedTypeDescriptor.setPreviewDelay(1500);
        dockedTypeDescriptor.setPreviewTransparentRatio(0.4f);

        // Sliding
        SlidingTypeDescriptor slidingTypeDescriptor = (SlidingTypeDescriptor)toolWindow.getTypeDescriptor(ToolWindowType.SLIDING);
        // Sliding mode is disabled, so its transparency and animation settings take effect only if
        // it is enabled again.
        slidingTypeDescriptor.setEnabled(false);
        slidingTypeDescriptor.setTransparentMode(true);
        slidingTypeDescriptor.setTransparentRatio(0.8f);
        slidingTypeDescriptor.setTransparentDelay(0);
        slidingTypeDescriptor.setAnimating(true);

        // FLOATING
        FloatingTypeDescriptor floatingTypeDescriptor = (FloatingTypeDescriptor)toolWindow.getTypeDescriptor(ToolWindowType.FLOATING);
        // Floating windows open at (150, 200), 250 by 350 pixels, non-modal, with a 0.2
        // transparency ratio after a 1000 ms delay.
        floatingTypeDescriptor.setEnabled(true);
        floatingTypeDescriptor.setLocation(150, 200);
        floatingTypeDescriptor.setSize(250, 350);
        floatingTypeDescriptor.setModal(false);
        floatingTypeDescriptor.setTransparentMode(true);
        floatingTypeDescriptor.setTransparentRatio(0.2f);
        floatingTypeDescriptor.setTransparentDelay(1000);
        floatingTypeDescriptor.setAnimating(true);
    }

    /**
     * With false no listener is added, so the layout is neither restored nor saved; with true it
     * is restored on open and saved on every close attempt.
     */
    private void maintainWorkspace(boolean maintainWorkspaceStatus) {
        if (maintainWorkspaceStatus) {
            addWindowListener(new WindowAdapter() {
                        // windowOpened fires once, the first time the frame is shown, so the saved
                        // layout is applied only at startup.
                        public void windowOpened(WindowEvent e) {
                            restoreWorkspace();
                        }

                        public void windowClosing(WindowEvent e) {
                            saveWorkspace();
                        }
                    });
        }
    }

    /**
     * Reads workspace.xml from the working directory through the MyDoggy persistence delegate; a
     * missing file keeps the default layout and any error is only logged. It then activates the
     * Devices Found tool when the explorer holds at least one device key.
     */
    public void restoreWorkspace() {
        // Apply the saved tool window layout, if any.
        try {
            File workspaceFile = new File("workspace.xml");

            if (workspaceFile.exists()) {
                FileInputStream inputStream = new FileInputStream("workspace.xml");
                this.toolWindowManager.getPersistenceDelegate().apply(inputStream);
                inputStream.close();
            }
        } catch (Exception e1) {
            Constants.LOGGER.log(Level.SEVERE, "Error in restoring workspace configuration", e1);
        }

        // If any device is found in the system
        if (this.deviceExplorer.getDeviceKeyList().length > 0) {
            // Coming after apply, this activation takes effect over whatever active state the
            // restored layout set.
            this.devicesFoundTool.setActive(true);
        }
    }

    public void saveWorkspace() {
        try {
            // Overwrites workspace.xml in the working directory with the current tool window
            // layout; any error is logged and the close goes on.
            FileOutputStream output = new FileOutputStream("workspace.xml");
            this.toolWindowManager.getPersistenceDelegate().save(output);
            output.close();
        } catch (Exception e1) {
            Constants.LOGGER.log(Level.SEVERE, "Error in saving workspace configuration", e1);
        }
    }

    /**
     * @return The main menu bar
     */
    private JMenuBar createMenuBar() {
        // The menus appear in the order File, Tools, Help.
        JMenuBar menuBar = new JMenuBar();

        menuBar.add(createFileMenu());
        menuBar.add(createToolsMenu());
        menuBar.add(createHelpMenu());

        // Return the menu bar
        return menuBar;
    }

    /**
     * @return The File menu
     */
    private JMenu createFileMenu() {
        // Each item is built from a shared PecActionManager action, so enabling or disabling that
        // action also updates the matching toolbar button.
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);
        fileMenu.setFont(UIConstants.MENU_FONT);

        JMenuItem menuItem = new JMenuItem(PecActionManager.getInstance().getFileOpenAction());
        menuItem.setFont(UIConstants.MENU_FONT);
        fileMenu.add(menuItem);

        menuItem = new JMenuItem(PecActionManager.getInstance().getFileCloseAction());
        menuItem.setFont(UIConstants.MENU_FONT);
        fileMenu.add(menuItem);

        fileMenu.addSeparator();

        menuItem = new JMenuItem(PecActionManager.getInstance().getFileSaveAsAction());
        menuItem.setFont(UIConstants.MENU_FONT);
        fileMenu.add(menuItem);

        fileMenu.addSeparator();

        menuItem = new JMenuItem(PecActionManager.getInstance().getFileExitAction());
        menuItem.setFont(UIConstants.MENU_FONT);
        fileMenu.add(menuItem);

        return fileMenu;
    }

    /**
     * @return The Tools menu
     */
    private JMenu createToolsMenu() {
        // Alt+T opens this menu; its items use the same shared actions as the toolbar's find
        // button.
        JMenu toolsMenu = new JMenu("Tools");
        toolsMenu.setMnemonic(KeyEvent.VK_T);
        toolsMenu.setFont(UIConstants.MENU_FONT);

        JMenuItem menuItem = new JMenuItem(PecActionManager.getInstance().getFindRemoteDevicesAction());
        menuItem.setFont(UIConstants.MENU_FONT);
        toolsMenu.add(menuItem);

        menuItem = new JMenuItem(PecActionManager.getInstance().getProgramEepromAction());
        menuItem.setFont(UIConstants.MENU_FONT);
        toolsMenu.add(menuItem);

        menuItem = new JMenuItem(PecActionManager.getInstance().getLaneMarginAction());
        menuItem.setFont(UIConstants.MENU_FONT);
        toolsMenu.add(menuItem);

        menuItem = new JMenuItem(PecActionManager.getInstance().getGlobalErrorMonitorAction());
        menuItem.setFont(UIConstants.MENU_FONT);
        toolsMenu.add(menuItem);

        toolsMenu.addSeparator();

        menuItem = new JMenuItem(PecActionManager.getInstance().getLicenseWizardAction());
        menuItem.setFont(UIConstants.MENU_FONT);
        toolsMenu.add(menuItem);

        return toolsMenu;
    }

    /**
     * @return The Help menu
     */
    private JMenu createHelpMenu() {
        // Alt+H opens this menu with the help and about actions.
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);
        helpMenu.setFont(UIConstants.MENU_FONT);

        JMenuItem menuItem = new JMenuItem(PecActionManager.getInstance().getHelpAction());
        menuItem.setFont(UIConstants.MENU_FONT);
        helpMenu.add(menuItem);

        menuItem = new JMenuItem(PecActionManager.getInstance().getAboutAction());
        menuItem.setFont(UIConstants.MENU_FONT);
        helpMenu.add(menuItem);

        return helpMenu;
    }

    /**
     * @see java.awt.event.ComponentListener#componentShown(java.awt.event.ComponentEvent)
     */
    public void componentShown(ComponentEvent e) {
    }

    /**
     * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
     */
    public void componentResized(ComponentEvent e) {
        // Keeps the frame at least 800 by 600: e.g. a resize to 640 by 480 first sets 800 by 480,
        // then 800 by 600, and the resize event this triggers passes both checks.
        if (getWidth() < 800) {
            setSize(800, getHeight());
            invalidate();
        }

        if (getHeight() < 600) {
            setSize(getWidth(), 600);
            invalidate();
        }
    }

    /**
     * @see java.awt.event.ComponentListener#componentMoved(java.awt.event.ComponentEvent)
     */
    public void componentMoved(ComponentEvent e) {
    }

    /**
     * @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent)
     */
    public void componentHidden(ComponentEvent e) {
    }
}
