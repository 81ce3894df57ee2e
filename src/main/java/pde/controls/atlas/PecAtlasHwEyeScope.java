package pde.controls.atlas;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import pde.Constants;
import pde.UIConstants;
import pde.controls.PecFormManager;
import pde.controls.PecUserFormControl;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeDeviceFamily;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.atlas.PdeAtlasRemDevice;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;
import pde.utilities.PdeRegisterAccessException;

/**
 * Form controller for HW eye measurements utility.
 */
public class PecAtlasHwEyeScope extends PecUserFormControl
{
    /**
     * SERDES override bits that are backed up before the eye test and restored afterwards.
     * The index is the position in the backup array.
     */
    public enum Serdes_regs
    {
    	FOM_EQFRZ_BYP(0), 				EF_EQFRZ_BYP(1), 			RX_DISABLE_CONTINUAL_DFE_MODE(2), 	QSKEW_WALK_DONE_BYP(3),
    	PINFO_RX_MARGIN_ERR_CNT_RST(4), PINFO_RX_MARGIN_ERR_CNT_RSTO(5), PINFO_RX_MARGIN_SAMP_CNT_RST(6), PINFO_RX_MARGIN_SAMP_CNT_RSTO(7),
    	PINFO_RX_MARGIN_CNT_SNAP(8), 	PINFO_RX_MARGIN_CNT_SNAPO(9), 	PINFO_RX_MARGIN_START(10), 	 PINFO_RX_MARGIN_STARTO(11),
    	PINFO_FOM_START(12), 			PINFO_FOM_STARTO(13), 			DP_EF_BCA_FOM_ENA(14), 	 RX_DFE_FRZ_REG(15), 	
    	RX_DFE_FRZ_OV(16);

    	/**
    	 * This index is the constant's slot in Serdes_regs_bkp and must stay unique and below that
    	 * array's length.
    	 */
    	int serdesRegIndex=0;
    
    	private Serdes_regs(int index)
    	{
    		serdesRegIndex = index;
    	}
    	
    	int showIndex()
    	{
    		return serdesRegIndex;
    	}
    };

    /**
     * Station mask, in encoded form
     */
    public enum AtlasStationMask
    {
    	/**
    	 * Each entry gives the station count, a station bit mask (bit n means station n is
    	 * present) and one 16-bit lane mask per station. Bit m of a lane mask means lane m is
    	 * present.
    	 */
    	ATLAS2LLC_48(3, 0b111, new int[]{0xFFFF, 0xFFFF, 0xFFFF}),
    	ATLAS2LLC_32(2, 0b011, new int[]{0xFFFF, 0xFFFF, 0x0000}),
    	ATLAS2LLC_24(2, 0b011, new int[]{0xFFFF, 0xFFFF, 0x00FF}),
    	ATLAS2LLC_16(1, 0b01, new int[]{0xFFFF, 0x0000, 0x0000}),
    	ATLAS2_144(9, 0x1FF, new int[]{0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF}), /* 144 */
        ATLAS2_136(9, 0x1FF, new int[]{0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0x00FF}), /* 136 */
        ATLAS2_104(7, 0x1E7, new int[]{0xFFFF, 0xFFFF, 0xFFFF, 0x0000, 0x0000, 0xFFFF, 0xFFFF, 0xFFFF, 0x00FF}), /* 104 */
        ATLAS2_88( 6, 0x167, new int[]{0xFFFF, 0xFFFF, 0xFFFF, 0x0000, 0x0000, 0xFFFF, 0xFFFF, 0x0000, 0x00FF}), /* 88 */
        ATLAS2_72( 5, 0x163, new int[]{0xFFFF, 0xFFFF, 0x0000, 0x0000, 0x0000, 0xFFFF, 0xFFFF, 0x0000, 0x00FF}), /* 72 */
        ATLAS_96(   6, 0x3F, new int[]{0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0x0000, 0x0000, 0x0000}), /* 96 */
        ATLAS_80(   5, 0x1F, new int[]{0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0x0000, 0x0000, 0x0000, 0x0000}), /* 80 */
        ATLAS_64(   4, 0x1B, new int[]{0xFFFF, 0xFFFF, 0x0000, 0xFFFF, 0xFFFF, 0x0000, 0x0000, 0x0000, 0x0000}), /* 64 */
        ATLAS_48(   3, 0x7,  new int[]{0xFFFF, 0xFFFF, 0xFFFF, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000}), /* 48 */
        ATLAS_32(   2, 0x3,  new int[]{0xFFFF, 0xFFFF, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000}), /* 32 */
        ATLAS_24(   2, 0x3,  new int[]{0xFFFF, 0xFFFF, 0x00FF, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000}); /* 24 */

        private int stnCnt;
        private int stnMask;
        private int[] laneMask = new int[9];

        AtlasStationMask (int stnCnt, int stnMask, int[] laneMask)
        {
            this.stnCnt = stnCnt;
            this.stnMask = stnMask;
            this.laneMask = laneMask;
        }

        int getStnCnt()
        {
            return this.stnCnt;
        }

        int getStnMask()
        {
            return this.stnMask;
        }
        int getLaneMask(int index)
        {
        	// Indexes from the array length up to 8 are not guarded. The Atlas2LLC entries hold
        	// only 3 masks.
        	if (index >= 9)
            {
                return 0x0000;
            }
            return this.laneMask[index];
        }
    }

    /**
     * There is one slot per Serdes_regs constant, indexed by serdesRegIndex (0 to 16). Adding a
     * constant requires enlarging this array.
     */
    int[] Serdes_regs_bkp = new int [17];
    boolean serdesBkpDone = false; 

    boolean testCancelled = false;
    
    /** The input panel. */
    private JPanel inputPanel = new JPanel();
    /** The input panel station label. */
    private JLabel stnLabel = new JLabel("Select Station");
    /** The input panel station combo box. */
    private JComboBox<Comparable<?>> stnComboBox = new JComboBox<Comparable<?>>();
    
    /** The input panel lane label. */
    private JLabel laneLabel = new JLabel("Select Lane");
    /** The input panel lane combo box. */
    private JComboBox<Comparable<?>> laneComboBox = new JComboBox<Comparable<?>>();
    /** The input panel select all lane checkbox. */
    private JCheckBox runAllLanesCheckBox = new JCheckBox("Measure eye on all lanes");
    /** The input panel select all stations checkbox. */
    private JCheckBox runAllStationsCheckBox = new JCheckBox("Measure eye on all stations");

    /** The input panel run button. */
    private JButton runBtn = new JButton("Run HW Eye Test");
    /** The input panel cancel button. */
    private JButton cancelBtn = new JButton("Cancel");
    private JButton launchEyescopeBtn = new JButton("Launch g4XEyescope");

    /** The output panel. */
    private JPanel outPanel = new JPanel();
    /** The output panel table and chart container.*/
    private JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    
    /** The output component chart panel. */
    private ChartPanel chartPanel;
    /** The output component chart. */
    private JFreeChart serdesChart;
    /** The output component table panel. */
    private JScrollPane tableScrlPane = new JScrollPane();
    /** The output component table. */
    private DefaultTableModel tableModel = new DefaultTableModel()
    {
        @Override
        public boolean isCellEditable(int row, int column)
        {
            // Result rows are written only by the measurement code, so the table is read-only.
            return false;  //Disallow the editing of any cell
        }
    };
    private JTable outputTable = new JTable(tableModel);
    /** The standardized font for graph annotation text. */
    private Font annotationFont = UIConstants.SERDES_EYE_PLOT_ANNOTATION_FONT;
    /** Table header height. */
    private int HEADER_HEIGHT = 40;

    /** The SERDES block base address. */
    private long[] serdesStnBaseAddresses = {
    	0x70000000, 0x70100000, 0x70200000,
        0x70300000, 0x70400000, 0x70500000, 0x70F00000};
    
    /** The SERDES block base address. */
    private long[] serdesAtlas2StnBaseAddresses = {
        	0x70002000, 0x70102000, 0x70202000,
            0x70302000, 0x70402000, 0x70502000, 0x70602000, 0x70702000, 0x70802000
    };

    /** The SERDES block base address. */
    private long[] serdesAtlas2LLCStnBaseAddresses = {
            	0x70002000, 0x70102000, 0x70202000
        };
    
    /**
     * We run this in the background to prevent blocking the GUI thread,
     * and thereby locking up the interface and allowing multiple processes to happen simultaneously/
     * This must be handled with extremely high paranoia and and frightful caution.
     * NOTE: A SwingWorker can not be executed again after its first execution completes. A new instance
     * must be created.
     */
    private SwingWorker<Void, Void> eyeWorker = null;
    private SwingWorker<Void, Void> autoCalibrateWorker = null;
    private boolean autoCalibrate = false;
    private boolean testOver = false;

    private XYSeriesCollection dataset = new XYSeriesCollection();
    private XYSeries dataList = new XYSeries("data list", false);

    private final int STN_COL = 0;
    private final int LANE_COL = 1;
    private final int LEFT_COL = 2;
    private final int RIGHT_COL = 3;
    private final int UP_COL = 4;
    private final int LOW_COL = 5;
    private final int STATUS_COL = 6;

    private AtlasStationMask atlasStnMask = AtlasStationMask.ATLAS2_144;
    
    /**
     * Maps each backed-up override bit to its register offset and bit position within the SERDES
     * lane block. It then backs the bit up or restores it, depending on serdesBkpDone. An offset
     * or bit position of 0 means "skip".
     */
    private void iterate_BkpSerdesRegisters(int stn, int laneInStn, Serdes_regs s)	
    {	
    	int regOffset;	
    	int regBitField;	

       switch (s) 
       {
            case FOM_EQFRZ_BYP:
            {
                    regOffset = 0x094;	
                    regBitField = 0x011;	
                    break;	
            }
            case EF_EQFRZ_BYP:
            {
                regOffset = 0x098;
                regBitField = 0x006;
                break;
            }
            case RX_DISABLE_CONTINUAL_DFE_MODE:
            {
                regOffset = 0x078;	
                regBitField = 0x018;
                break;
            }
            case QSKEW_WALK_DONE_BYP:
            {	
                regOffset = 0x094;	
                regBitField = 0x014;	
                break;	
            }
            case PINFO_RX_MARGIN_ERR_CNT_RST:
            {	
                regOffset = 0x514;	
                regBitField = 0x014;	
                break;	
            }	
            case PINFO_RX_MARGIN_ERR_CNT_RSTO:
            {	
                regOffset = 0x58C;	
                regBitField = 0x01B;	
                break;	
            }	
            case PINFO_RX_MARGIN_SAMP_CNT_RST:
            {	
                regOffset = 0x514;	
                regBitField = 0x015;	
                break;	
            }	
            case PINFO_RX_MARGIN_SAMP_CNT_RSTO:
            {	
                regOffset = 0x58C;	
                regBitField = 0x01C;	
                break;	
            }	
            case PINFO_RX_MARGIN_CNT_SNAP:
            {	
                regOffset = 0x514;	
                regBitField = 0x013;	
                break;	
            }	
            case PINFO_RX_MARGIN_CNT_SNAPO:
            {	
                regOffset = 0x58C;	
                regBitField = 0x01A;	
                break;	
            }	
            case PINFO_RX_MARGIN_START:
            {	
                regOffset = 0x514;	
                regBitField = 0x010;	
                break;	
            }	
            case PINFO_RX_MARGIN_STARTO:
            {	
                regOffset = 0x58C;	
                regBitField = 0x018;	
                break;	
            }	
            case PINFO_FOM_START:
            {	
                regOffset = 0x508;	
                regBitField = 0x015;	
                break;	
            }	
            case PINFO_FOM_STARTO:
            {	
                regOffset = 0x588;	
                regBitField = 0x015;	
                break;	
            }	
            case DP_EF_BCA_FOM_ENA:
            {	
                regOffset = 0x718;	
                regBitField = 0x010;	
                break;	
            }	
            case RX_DFE_FRZ_REG:
            {	
                regOffset = 0x100;	
                regBitField = 0x01A;	
                break;	
            }	
            case RX_DFE_FRZ_OV:
            {	
                regOffset = 0x100;	
                regBitField = 0x01B;	
                break;	
            }	
            default:
            {	
            	regOffset = 0x000;
            	regBitField = 0x000;
            }	
        }	
    	// Every listed case has a nonzero offset and bit, so only the default branch is skipped.
    	if(regOffset !=0x000 && regBitField != 0x000)
    	{	
            int serdes_regs_bkpIndex = s.showIndex();    	
            backupSerdesOverrideRegs(regOffset,regBitField,stn,laneInStn,serdes_regs_bkpIndex);
    	}
    }	

    /**
     * Called with serdesBkpDone false, this saves a single bit (0 or 1) into Serdes_regs_bkp at
     * the enum's index. Called with it true, it writes that saved bit back into the live register.
     * Callers must set the flag between the backup pass and the restore pass.
     */
    private void backupSerdesOverrideRegs(int regOffset, int regBitField, int stn, int laneInStn, int serdes_regs_bkpIndex)
    {    
        long serdesRegValue=0;
        long serdesRegisterOffset=0; 
        if(serdesBkpDone == false)
        {
            serdesRegisterOffset = (int) getAxiOffsetForLane(stn, laneInStn,regOffset);
            try {
                    serdesRegValue = readAxiRegister(serdesRegisterOffset);
            } 
            catch (RemoteException | PdeRegisterAccessException | DeviceProxyException e) 
            {
                    // If the read fails, serdesRegValue stays 0, so a 0 is stored as the backup.
                    // The restore pass will then clear that bit.
                    PdeLogHandler.logError(LoggerMode.BOTH, "Error while attempting to identify number of stations.", e);
            }
            // Example: regBitField 0x14 (bit 20) with register value 0x00100000 stores 1.
            serdesRegValue = ((serdesRegValue >> regBitField) & 0b1);
            Serdes_regs_bkp[serdes_regs_bkpIndex] = (int)serdesRegValue;  
        }
        else
        {
            serdesRegisterOffset = (int) getAxiOffsetForLane(stn, laneInStn,regOffset);
            try {
                    serdesRegValue = readAxiRegister(serdesRegisterOffset);
                    // A saved 1 sets the bit. Anything else clears it, so the bit ends up equal to
                    // its backup whatever its current state is.
                    if(Serdes_regs_bkp[serdes_regs_bkpIndex]==1)
                    {
                            serdesRegValue = serdesRegValue | (Serdes_regs_bkp[serdes_regs_bkpIndex] << regBitField); 
                    }
                    else
                    {
                            serdesRegValue = serdesRegValue & ~(1 << regBitField); 
                    }
                    writeAxiRegister(serdesRegisterOffset,serdesRegValue);
            } 
            catch (RemoteException | PdeRegisterAccessException | DeviceProxyException e) 
            {
                    PdeLogHandler.logError(LoggerMode.BOTH, "Error while attempting to identify number of stations.", e);
            }
        }
    }    

    /**
     * Constructor with no arguments.
     */
    public PecAtlasHwEyeScope()
    {
        // Set up the form elements.
        initComponents();
        // Set up the form layout.
        layoutComponents();
        // Add component event listeners.
        addActionListeners();
    }

    /**
     * Device-independent constructor.
     *
     * @param key the device key
     * @param devMode the device access mode
     *
     * @throws DeviceProxyException the device proxy exception
     */
    public PecAtlasHwEyeScope(PdeDeviceKey key, PdeDeviceAccessMode devMode) throws DeviceProxyException
    {
        this();

        deviceMode = devMode;
        // The device is always fetched in REMOTE mode; devMode is stored only in deviceMode.
        deviceProxy = PdeMgrFactory.getInstance().getDeviceManager().getDevice(key, PdeDeviceAccessMode.REMOTE);
    }

    /**
     * Initializes form to appropriate default values.
     */
    public void initializeForm()
    {
        int value = 0;

        if (deviceProxy != null)
        {

            int stnMask = 0x1ff;
            int laneMask = 0xffff;

            value = 0;
            try {
                /**
                 * The registers are different on Atlas 1 and Atlas 2
                 */
                if (deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2DeviceFamily)
                {
                    // Atlas2 and Atlas2LLC read the lane-enable code from 0xFFF001A0, and other
                    // families read it from 0xFFF00170. Only the low 3 bits are used.
                    value = (int) (readAxiRegister(0xFFF001A0) & 0x7);
                    switch (value)
                    {
                        case 0:
                            atlasStnMask = AtlasStationMask.ATLAS2_144;
                            break;
                        case 1:
                            atlasStnMask = AtlasStationMask.ATLAS2_136;
                            break;
                        case 2:
                            atlasStnMask = AtlasStationMask.ATLAS2_104;
                            break;
                        case 3:
                            atlasStnMask = AtlasStationMask.ATLAS2_88;
                            break;
                        case 4:
                            atlasStnMask = AtlasStationMask.ATLAS2_72;
                            break;
                        default:
                            PdeLogHandler.log(Level.WARNING, LoggerMode.BOTH,
                                    "Invalid lane enable value (" + value + ") found, attempting to identify device. " +
                                            "Defaulting to 9 stations.");
                            atlasStnMask = AtlasStationMask.ATLAS2_144;
                            break;
                    }
                }
                else if(deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2LLCDeviceFamily)
                {
                    value = (int) (readAxiRegister(0xFFF001A0) & 0x7);
                    switch (value)
                    {
                        case 0:
                            atlasStnMask = AtlasStationMask.ATLAS2LLC_48;
                            break;
                        // Code 1 is not listed for Atlas2LLC, so it falls to the default of
                        // ATLAS2LLC_48.
                        case 2:
                            atlasStnMask = AtlasStationMask.ATLAS2LLC_32;
                            break;
                        case 3:
                            atlasStnMask = AtlasStationMask.ATLAS2LLC_24;
                            break;
                        case 4:
                            atlasStnMask = AtlasStationMask.ATLAS2LLC_16;
                            break;
                        default:
                            PdeLogHandler.log(Level.WARNING, LoggerMode.BOTH,
                                    "Invalid lane enable value (" + value + ") found, attempting to identify device. " +
                                            "Defaulting to 3 stations.");
                            atlasStnMask = AtlasStationMask.ATLAS2LLC_48;
                            break;
                    }
                }
                else
                {
                    value = (int) (readAxiRegister(0xFFF00170) & 0x7);
                    switch (value)
                    {
                        case 0:
                            atlasStnMask = AtlasStationMask.ATLAS_96;
                            break;
                        case 1:
                            atlasStnMask = AtlasStationMask.ATLAS_80;
                            break;
                        case 2:
                            atlasStnMask = AtlasStationMask.ATLAS_64;
                            break;
                        case 4:
                            atlasStnMask = AtlasStationMask.ATLAS_48;
                            break;
                        case 5:
                            atlasStnMask = AtlasStationMask.ATLAS_32;
                            break;
                        case 6:
                            atlasStnMask = AtlasStationMask.ATLAS_24;
                            break;
                        default:
                            PdeLogHandler.log(Level.WARNING, LoggerMode.BOTH,
                                    "Invalid lane enable value (" + value + ") found, attempting to identify device. " +
                                            "Defaulting to 6 stations.");
                            atlasStnMask = AtlasStationMask.ATLAS_96;
                            break;
                    }
                }
            } catch (RemoteException | PdeRegisterAccessException | DeviceProxyException e) {
                PdeLogHandler.logError(LoggerMode.BOTH, "Error while attempting to identify number of stations.", e);
            }

            stnMask = atlasStnMask.getStnMask();

            // Each set bit of the station mask adds its bit position as a station. Example: 0x163
            // adds stations 0, 1, 5, 6 and 8.
            value = 0;
            while (stnMask != 0) {
                if ((stnMask & 0x1) == 0x1) {
                    stnComboBox.addItem(value);
                }
                value++;
                stnMask = stnMask >> 1;
            }

            /** ACHTUNG!!!! Assuming all stations have the same lane count **/
            value = 0;
            // The initial lane list comes from station 0. Selecting a station replaces it with
            // that station's mask, so 0x00FF gives lanes 0 to 7.
            laneMask = atlasStnMask.getLaneMask(0);
            while (laneMask != 0x0) {
                if ((laneMask & 0x1) == 0x1) {
                    laneComboBox.addItem(value);
                }
                value++;
                laneMask = laneMask >> 1;
            }
        }

        // A second call to initializeForm adds the items again and registers a second listener.
        stnComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateLaneComboBox();
            }
        });
        cancelBtn.setEnabled(false);
    }

    private void updateLaneComboBox() {
        int value = 0;
        int laneMask = 0xffff;
        // This throws a NullPointerException if no station is selected. Listeners added through
        // initializeForm run when items are added or removed, so initializeForm must add the
        // station items before it registers this listener.
        int stn = Integer.parseInt(stnComboBox.getSelectedItem().toString());

        laneComboBox.removeAllItems();

        // Indexes 9 and above give an empty mask, which leaves the lane list empty.
        laneMask = atlasStnMask.getLaneMask(stn);
        while (laneMask != 0x0) {
            if ((laneMask & 0x1) == 0x1) {
                laneComboBox.addItem(value);
            }
            value++;
            laneMask = laneMask >> 1;
        }
    }

    /**
     * Initializes GUI components for this form.
     */
    private void initComponents()
    {
        /** Container panel border settings. */
        Border outsideBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        Border insideBorderTopPanel = BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(UIConstants.GRAY), "Select lanes to measure eye",
                TitledBorder.LEFT, TitledBorder.DEFAULT_JUSTIFICATION,
                UIConstants.AHB_TITLE_FONT, UIConstants.BLUE);
        inputPanel.setBorder(BorderFactory.createCompoundBorder(
                outsideBorder, insideBorderTopPanel));

        Border insideBorderOutPanel = BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(UIConstants.GRAY), "HW Eye Measurements",
                TitledBorder.LEFT, TitledBorder.DEFAULT_JUSTIFICATION,
                UIConstants.AHB_TITLE_FONT, UIConstants.BLUE);
        outPanel.setBorder(BorderFactory.createCompoundBorder(
                outsideBorder, insideBorderOutPanel));

        inputPanel.setBackground(UIConstants.WHITE);
        outPanel.setBackground(UIConstants.WHITE);

        stnComboBox.setPrototypeDisplayValue("xxxxxx");
        laneComboBox.setPrototypeDisplayValue("xxxxxx");

        runAllStationsCheckBox.setBackground(UIConstants.WHITE);
        runAllLanesCheckBox.setBackground(UIConstants.WHITE);

        /**
         *  Set up table.
         */
        tableModel.addColumn("Station");
        tableModel.addColumn("<html><center> Lane <br>(in Stn)</center></html>");
        tableModel.addColumn("<html><center>Left Eye <br> (% of UI)</center></html>");
        tableModel.addColumn("<html><center>Right Eye <br> (% of UI)</center></html>");
        tableModel.addColumn("<html><center>Upper Eye <br> (mV)</center></html>");
        tableModel.addColumn("<html><center>Lower Eye <br> (mV)</center></html>");
        tableModel.addColumn("Status");
        /**
         * Center align the cell columns. Set column header size and font.
         */
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        centerRenderer.setFont(UIConstants.TABLE_CLEAN_FONT);
        outputTable.setDefaultRenderer(Object.class, centerRenderer);
        /** Default rendering for table header was over-ridden by L&F, as UI text font is larger than TABLE_HEADER_FONT.
         * Thus, increase height of header pane/row to compensate over-ridden font and improve readability.
         */
        outputTable.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
        outputTable.getTableHeader().setPreferredSize(new Dimension(0, HEADER_HEIGHT));
        outputTable.setBackground(UIConstants.WHITE);
        tableScrlPane.setBackground(UIConstants.WHITE);
        tableScrlPane.getViewport().setBackground(UIConstants.WHITE);
        tableScrlPane.setViewportView(outputTable);

        /**
         *  Initialize graph component.
         */
        initializeGraph();
        chartPanel = new ChartPanel(serdesChart);

        /**
         *  Initialize component.
         */
        splitPane.setDividerSize(2);
        splitPane.setDividerLocation(600);
        splitPane.setBackground(UIConstants.WHITE_SMOKE);
        Border border = BorderFactory.createLineBorder(UIConstants.GRAY);
        splitPane.setBorder(BorderFactory.createTitledBorder(
                border, "Run Result",
                TitledBorder.LEFT, TitledBorder.DEFAULT_JUSTIFICATION,
                UIConstants.TABLE_HEADER_FONT));
    }

    /**
     * Main chart properties including formats, fonts, etc.
     */
    public void initializeGraph()
    {
        serdesChart = ChartFactory.createXYLineChart("SerDes Eye Width", " % of UI ", "mV",
                dataset, PlotOrientation.VERTICAL,
                true, false, false);
        TextTitle plotTitle = new TextTitle("SerDes Eye Width", UIConstants.GRAPH_TITLE_FONT);
        plotTitle.setPaint(UIConstants.BLUE);
        serdesChart.setTitle(plotTitle);

        Font axisLabelFont = UIConstants.SERDES_EYE_PLOT_AXIS_LABEL_FONT;

        /* Set y-axis format */
        ValueAxis rangeAxis = serdesChart.getXYPlot().getRangeAxis();
        rangeAxis.setLabelFont(axisLabelFont);
        rangeAxis.setLabelPaint(UIConstants.RED);

        /* Set x-axis format */
        ValueAxis domainAxis = serdesChart.getXYPlot().getDomainAxis();
        domainAxis.setLabelFont(axisLabelFont);
        domainAxis.setLabelPaint(UIConstants.RED);

        /* Set Plot formatting */
        XYPlot plot = serdesChart.getXYPlot();
        plot.setDomainZeroBaselinePaint(UIConstants.BLACK);
        plot.setDomainZeroBaselineVisible(true);
        plot.setRangeZeroBaselinePaint(UIConstants.BLACK);
        plot.setRangeZeroBaselineVisible(true);
        plot.setDomainGridlinePaint(UIConstants.DIM_GRAY);
        plot.setRangeGridlinePaint(UIConstants.DIM_GRAY);
        plot.setBackgroundPaint(UIConstants.WHITE);
    }


    /**
     * Sets up layout of components of this form.
     */
    private void layoutComponents()
    {
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        /** Input panel - Label, values & button.
         *	     col:0            col:1               col:2		col:3  col:4  col:5
         * row:0 stnLabel			stnComboBox
         * row:1 laneLabel			laneComboBox		    runBtn, cancelBtn
         */

        // Use the constraints set above for individual layouts.
        inputPanel.setLayout(gridbag);
        // Set individual layout constraints.
        gbc.anchor = GridBagConstraints.CENTER;

        // Set the row and column spans.
        gbc.gridwidth   = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;

        // Fill in x-axis buffer space.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx   = 0;
        // Fill in y-axis buffer space.
        gbc.weighty   = 1;	// Higher weight will lower elements vertically.

        // Set up placement and size of components.
        gbc.insets = new Insets(2, 10, 5, 5);

        // Panel Row 0: stnLabel
        gridbag.setConstraints(stnLabel, gbc);
        inputPanel.add(stnLabel);
        gbc.gridx = 1;
        gridbag.setConstraints(stnComboBox, gbc);
        inputPanel.add(stnComboBox);
        gbc.gridx = 2;
        gridbag.setConstraints(runAllStationsCheckBox, gbc);
        inputPanel.add(runAllStationsCheckBox);
        // Panel Row 1: laneLabel
        gbc.gridy = 1;
        gbc.gridx = 0;
        gridbag.setConstraints(laneLabel, gbc);
        inputPanel.add(laneLabel);
        gbc.gridx = 1;
        gridbag.setConstraints(laneComboBox, gbc);
        inputPanel.add(laneComboBox);
        gbc.gridx = 2;
        gridbag.setConstraints(runAllLanesCheckBox, gbc);
        inputPanel.add(runAllLanesCheckBox);
        // Panel Row 1: runBtn
        gbc.gridx = 3;
        gridbag.setConstraints(runBtn, gbc);
        inputPanel.add(runBtn);
        gbc.gridx = 4;
        gridbag.setConstraints(cancelBtn, gbc);
        inputPanel.add(cancelBtn);
        // Place dummy panel to take up space to right.
        gbc.gridx = 5;
        gbc.weightx   = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        JPanel dummyPanel = new JPanel();
        dummyPanel.setOpaque(false);
        gridbag.setConstraints(dummyPanel, gbc);
        inputPanel.add(dummyPanel);

        // Add the two container to the GUI.
        outPanel.setLayout(new BorderLayout());
        outPanel.add(splitPane);
        splitPane.setLeftComponent(tableScrlPane);
        splitPane.setRightComponent(chartPanel);
        this.setLayout(new BorderLayout());
        this.add(inputPanel, BorderLayout.NORTH);
        this.add(outPanel, BorderLayout.CENTER);
    }

    /**
     * Adds action listeners to the GUI components.
     */
    private void addActionListeners()
    {
        //////////////////////////////////////////////////////////////
        //////////////  GUI COMPONENT LISTENERS
        //////////////////////////////////////////////////////////////
        runAllStationsCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean testAllStns = (e.getStateChange() == ItemEvent.SELECTED);
                stnComboBox.setEnabled(!testAllStns);
                laneComboBox.setEnabled(!testAllStns);
                runAllLanesCheckBox.setEnabled(!testAllStns);
                runAllLanesCheckBox.setSelected(testAllStns);
            }
        });

        runAllLanesCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean testAllLanes = (e.getStateChange() == ItemEvent.SELECTED);
                laneComboBox.setEnabled(!testAllLanes);
            }
        });

        runBtn.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                tableModel.setRowCount(0);
                resetGraph();
                setTestOver(false); // Always start with cancel enabled.
                boolean testAllStations = runAllStationsCheckBox.isSelected();
                boolean testAllLanes = runAllLanesCheckBox.isSelected();

                if (testAllStations || testAllLanes)
                {
                    autoCalibrate(testAllStations, testAllLanes);
                }
                else
                {
                    if((deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2DeviceFamily) 
                            || (deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2LLCDeviceFamily))
                    {
                        drawEyeAtlas2();
                    }
                    else
                    {
                        drawEye();
                    }
                }
            }
        });

        launchEyescopeBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                JOptionPane.showMessageDialog(PecAtlasHwEyeScope.this, "This functionality is yet to be implemented!!!",
                        "Launch g4Xeyescope",
                        JOptionPane.ERROR_MESSAGE);
            }
        });

        cancelBtn.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                String msg;

                msg = "HW Eye test : Operation stopped by the user!";
                showStatus(msg, 2000);
                // The API mode is compared with == against the literal, so the branch depends on
                // reference identity of the string.
                if(deviceProxy.getKey().getApiMode().toString() == "SDB")
                {
                    System.out.println("\n CANCEL BUTTON PRESSED !!!!");
                    boolean testAllStations = runAllStationsCheckBox.isSelected();
                    boolean testAllLanes = runAllLanesCheckBox.isSelected();	 

                    if (testAllStations || testAllLanes)
                    {
                        // Setting testOver makes runOnAllStations and runOnAllLanes stop before
                        // their next lane.
                        testOver = true;
                    }
                    // Cancel the running measurement without an interrupt, so that its polling
                    // loops end and its cleanup starts now without showing a dialog while this
                    // thread waits.
                    boolean running = false;
                    if (eyeWorker != null && !eyeWorker.isDone())
                    {
                        running = eyeWorker.getState() == SwingWorker.StateValue.STARTED;
                        eyeWorker.cancel(false);
                    }
                    // Wait for the background test to finish its cleanup. Only the Atlas2 test sets the flag.
                    while(testCancelled != true && running
                            && ((deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2DeviceFamily)
                            || (deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2LLCDeviceFamily)))
                    {	
                        try {	
                            Thread.sleep(500);	
                        } catch (InterruptedException e) {	
                            System.out.println("Interrupt Exception baclground thread execution completed !!");	
                        }	
                    }	 
                }
                setTestOver(true);
            }
        });

        //Listen for when the selection changes.
        ListSelectionModel lsm = outputTable.getSelectionModel();
        lsm.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) {
                    return;
                }

                ListSelectionModel rowSM = (ListSelectionModel) e.getSource();
                int selectedIndex = rowSM.getMinSelectionIndex();

                // If the table was not cleared ...
                if (selectedIndex >= 0) {
                    // The selectedIndex is the view index. Convert it to model index.
                    selectedIndex = outputTable.convertRowIndexToModel(selectedIndex);
                    resetGraph();
                    setSelectedRow(selectedIndex); // Highlight selected row.
                    // Only rows whose status contains "pass" are parsed. Failed rows hold " -- ",
                    // which would make Double.parseDouble throw.
                    boolean drawEye = tableModel.getValueAt(selectedIndex, STATUS_COL).toString().toLowerCase().contains("pass") ? true : false;
                    boolean drawEyeAtlas2 = tableModel.getValueAt(selectedIndex, STATUS_COL).toString().toLowerCase().contains("pass") ? true : false;
                    if (drawEye || drawEyeAtlas2)
                    {
                        // Draw the graph.
                        String stn = tableModel.getValueAt(selectedIndex, STN_COL).toString();
                        String lane = tableModel.getValueAt(selectedIndex, LANE_COL).toString();
                        double leftEye = Double.parseDouble(tableModel.getValueAt(selectedIndex, LEFT_COL).toString());
                        double rightEye = Double.parseDouble(tableModel.getValueAt(selectedIndex, RIGHT_COL).toString());
                        double upperEye = Double.parseDouble(tableModel.getValueAt(selectedIndex, UP_COL).toString());
                        double lowerEye = Double.parseDouble(tableModel.getValueAt(selectedIndex, LOW_COL).toString());
                        double eyeWidth = rightEye + leftEye;

                        /* Put data in the series */
                        XYSeries dataList = PecAtlasHwEyeScope.this.dataList;
                        dataList.clear();
                        // The five points trace a diamond: left, top, right, bottom and back to
                        // left, which closes the outline.
                        dataList.add(-leftEye, 0);
                        dataList.add(0, upperEye);
                        dataList.add(rightEye, 0);
                        dataList.add(0, -lowerEye);
                        dataList.add(-leftEye, 0); // Connect the data points.
                        drawGraph(dataList, String.format("Stn %s, Lane %s, eyewidth = %.3f", stn, lane, eyeWidth));
                    }
                }
            }
        });
    }

    /**
     * Method for when the test is over, the cancel button will be disabled, and the run button will be enabled.
     *
     * @param isCancelled the is test cancelled  or not
     */
    private void setTestOver(boolean isCancelled)
    {
        // A parameter of true means the test is over. That enables Run, disables Cancel, hides the
        // progress bar and cancels any still-running worker. A parameter of false starts a test
        // with Cancel enabled.
        testOver = isCancelled;

        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // The worker is cancelled with interruption, so a sleeping poll ends through the
                // InterruptedException path, which still runs the finally cleanup.
                if (autoCalibrateWorker != null && !autoCalibrateWorker.isDone() && isCancelled)
                {
                    autoCalibrateWorker.cancel(true);
                }

                if (eyeWorker != null && !eyeWorker.isDone() && isCancelled)
                {
                    eyeWorker.cancel(true);
                }

                runBtn.setEnabled(testOver);
                cancelBtn.setEnabled(!testOver);
                // The box is shown and then hidden immediately, which clears any status message
                // still on screen.
                PecFormManager.getMgr().showStatusMessageBox(true);
                PecFormManager.getMgr().showStatusMessageBox(false);
                PecFormManager.getMgr().setProgressVisible(!testOver);
            }
        });
    }

    /**
     * This performs calibration of all the stations and lanes and displays the result in the table.
     *
     * @param testAllStations the test all stns selected or not
     * @param testAllLanes the test all lanes selected or not
     */
    private void autoCalibrate(final boolean testAllStations, final boolean testAllLanes)
    {

        autoCalibrateWorker = new SwingWorker<Void, Void>()
        {
            @Override
            protected Void doInBackground() throws Exception
            {

                autoCalibrate = true;
                if (testAllStations)
                {
                    runOnAllStations(testAllLanes);
                }
                else if (testAllLanes)
                {
                    runOnAllLanes();
                }

                return null;
            }

            @Override
            protected void done()
            {
                super.done();
                autoCalibrate = false;
                setTestOver(true);
            }
        };

        autoCalibrateWorker.execute();
    }

    private void runOnAllStations(boolean testAllLanes)
    {
        for (int p = 0; p < stnComboBox.getItemCount(); p++)
        {
            if (testOver)
            {
                return;
            }
            // Selecting a station fires stnComboBox's action listener, which rebuilds the lane
            // list from that station's lane mask before runOnAllLanes reads it.
            stnComboBox.setSelectedIndex(p);
            if (testAllLanes)
            {
                runOnAllLanes();
            }
        }
    }

    private void runOnAllLanes()
    {
        for (int l = 0; l < laneComboBox.getItemCount(); l++)
        {
            if (testOver)
            {
                return;
            }
            laneComboBox.setSelectedIndex(l);
            if((deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2DeviceFamily)
                    || (deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2LLCDeviceFamily))
            {
                drawEyeAtlas2();
            }
            else
            {
                drawEye();
            }
            // This spins without sleeping until the current lane's worker finishes. It keeps one
            // measurement per lane in order, since each lane replaces eyeWorker with a new
            // instance.
            while (!eyeWorker.isDone())
            {
                // Our SwingWorker has not finished so do not do anything, just wait.
                // This wait is needed as we are not using the done() method of our worker to call again
                // because we already are inside a for loop. So without waiting we would simply call run()
                // multiple times without any results ever getting returned.
            }
        }
    }

    /**
     * Runs the HW eye measurement on the selected station and lane.
     */
    private void drawEye()
    {
        eyeWorker = new SwingWorker<Void, Void>()
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                int progressPercent = 0;

                /**
                 * Need HostDiagnosticsAccess to read and write AXI register.
                 */
                if (!((PdeAtlasRemDevice) deviceProxy).hasHostDiagnosticAccess() &&
                        !((PdeAtlasRemDevice) deviceProxy).enableHostDiagnosticAccess())
                {
                    PdeLogHandler.logError(LoggerMode.BOTH, "Error: HW eye test",
                            "Unable to run eye test. Cannot access AXI registers, over host diagnostics window.");
                    // This early return happens before the try block, so no cleanup runs and no
                    // row is added.
                    setTestOver(true);
                    return null;
                }
                /**
                 * Get the station and lane numbers to run on.
                 */
                int stn = Integer.parseInt(stnComboBox.getSelectedItem().toString());
                int laneInStn = Integer.parseInt(laneComboBox.getSelectedItem().toString());
                String msg = String.format("HW Eye test : Running test on station %d, lane %d...", stn, laneInStn);
                showStatus(msg, 2000);

                /**
                 * Check if we have lock, if we do not, exit without performing calibration.
                 */
                long axiOffset = 0;
                // Indexed by the *_COL constants, so the array length must match the 7 table
                // columns.
                String[] tableRowData = new String[7];

                try
                {
                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x0B44);
                    long value = readAxiRegister(axiOffset);
                    // Bit 1 of 0x0B44 set means there is no CDR lock. In that case the lane gets a
                    // "No CDR lock" row and the finally cleanup still runs.
                    if ((value & 0x2) == 0x2)
                    {
                        msg = String.format("HW Eye test : No CDR lock on stn %d, lane %d", stn, laneInStn);
                        showStatus(msg, 2000);

                        tableRowData[STN_COL] = "" + stn;
                        tableRowData[LANE_COL] = "" + laneInStn;
                        tableRowData[LEFT_COL] = " -- ";
                        tableRowData[RIGHT_COL] = " -- ";
                        tableRowData[UP_COL] = " -- ";
                        tableRowData[LOW_COL] = " -- ";
                        tableRowData[STATUS_COL] = "No CDR lock";
                        tableModel.addRow(tableRowData);
                        return null;
                    }

                    progressPercent = 10;
                    showProgress(progressPercent);

                    // HW Eye measurement start.

                    /**
                     * Make modification of register to have HW eye scope to have the arbiter to grant control of
                     * HW to the hw eye scope circuit.
                     */
                    //clear bit 0, not waiting for the counter state idle.
                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x0E74);
                    // The register writes from here to the hw_req write below form one sequence,
                    // and bit 2 of 0xE00 must be set last.
                    modifyRegister(axiOffset, 0xFFFFFFFE, 0x00);
                    // clear bit 0 to make the Eye scope to wait for the arbitre to release,
                    // The FSM will not go ahead for the Req/gnt until for the Dfe Disable.
                    // wait for arbiter to release.
                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x0E00);
                    modifyRegister(axiOffset, 0xFFFFFFFE, 0x00);

                    /**
                     * Set the PGA gain to minimal level.
                     */
                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0xE00);
                    modifyRegister(axiOffset, 0xFFFFFFFF, 0x01);
                    /**
                     * Set the DFE to minimal level.
                     */
                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0xE00);
                    modifyRegister(axiOffset, 0xFFFFFFFF, 0x08);
                    /**
                     * Put the AFE into normal mode.
                     */
                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0xE00);
                    modifyRegister(axiOffset, 0xFFFFFEFF, 0x00);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0xE04);
                    modifyRegister(axiOffset, 0xFFFFFF70, 0x60);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0xE10);
                    modifyRegister(axiOffset, 0xFFFFFFE0, 0x00);

                    /**
                     * Usally when step size changed, the eye look good.
                     */
                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0xE1C);
                    writeAxiRegister(axiOffset, 0xE100);
                    PdeLogHandler.log(Level.INFO, LoggerMode.FILE, String.format("HW EYE op : Set Register %08X = %08X", axiOffset, readAxiRegister(axiOffset)));


                    /**
                     * Make eye measurement more constructive, so start at minimum center of the eye
                     * (or 11 is a good start point) instead of eye center.
                     * Since by starting at the center of the eye, most of the time the DFE convergence
                     * along with the braking of the eye will creates the wrong measurement results.
                     */
                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0xE20);
                    writeAxiRegister(axiOffset, 0x05F5);
                    PdeLogHandler.log(Level.INFO, LoggerMode.FILE, String.format("HW EYE op : Set Register %08X = %08X", axiOffset, readAxiRegister(axiOffset)));

					// the following adjustment is for performing a more accurate eye measurement. 
                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0xE10);
                    modifyRegister(axiOffset, 0xFFFFFFFF, 0xFE80);

					//now issue a request from eyescope control logic. 
                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0xE00);
                    // Setting bit 2 (hw_req) starts the measurement, so every setup write must be
                    // done before this line.
                    modifyRegister(axiOffset, 0xFFFFFFFF, 0x04); // bit 2 (hw_req) is set to 1.

                    progressPercent += 25;
                    showProgress(progressPercent);

                    /** Loop for data to be ready. */
                    boolean success = false;
                    int count = 0;       // 30 loop count is the worst case that can happen in !success case
                    boolean fail = true; // loop count 25 is sufficient to count 257 UI in full rate (the slowest case)
                    boolean grant = false; //flag for gnt, use to monitor whether hw_gnt is assert/changed.
                    boolean done = false; //flag for done, use to monitor whether done is assert/changed.
                    long status = 0x0000;
                    // Read HW CNT0 (reg 0xEBC)
                    PdeLogHandler.log(Level.INFO, LoggerMode.FILE, "Start Eye Scope and Wait until HW eye scope is done");
                    // Each pass sleeps 500 ms, so 60 passes give at most 30 seconds before the
                    // test is marked failed.
                    while (count < 60)   // 60 loops to allow for serdes operating in low speed.
                    {
                        /**
                         * Show cancel option. Run the following code in background process. Also prevent blocking the gui.
                         */
                        if (eyeWorker.isCancelled())
                        {
                            return null;
                        }

                        // sleep instead of polling HW constantly.
                        Thread.sleep(500);

                        axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x0EBC);
                        status = readAxiRegister(axiOffset);
                        PdeLogHandler.log(Level.INFO, LoggerMode.FILE, String.format("HW EYE op : loop %02d. Set Register %08X = %08X", count, axiOffset, status));
                        // Bit 4 of 0x0EBC means data is ready. Bit 2 is the grant and bit 3 is
                        // done; those are only logged, once each.
                        success = ((status >> 4) & 0x1) == 1;

                        /** Monitor for hw_gnt assert/de-assert.
                         * only enter this section once, be false until there is a changed on the flag.
                         * this section will not enter more than once, if it has enter once. */
                        if (grant == false && ((status >> 2) & 0x01) == 1)
                        {
                            grant = true;
                            PdeLogHandler.log(Level.INFO, LoggerMode.FILE, "HW Eye Scope logic is Granted");
                        }
                        /** Monitor for done assert/de-assert.
                         * only enter this section once, be false until there is a changed on the flag.
                         * this section will not enter more than once, if it has enter once. */
                        if (done == false && ((status >> 3) & 0x01) == 1)
                        {
                            done = true;
                            PdeLogHandler.log(Level.INFO, LoggerMode.FILE, "HW Eye Scope Measurement is Done");
                        }
                        // Check for data ready.
                        if (success)
                        {
                            // Forcing count to 60 ends the loop. Because 60 % 10 == 0, this also
                            // triggers one last progress step.
                            count = 60;
                            fail = false;
                            // HW Eye measurement done.
                            axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x0EBC);
                            PdeLogHandler.log(Level.INFO, LoggerMode.FILE, String.format("register 0xebc = %08X", readAxiRegister(axiOffset)));
                        }
                        else
                        {
                            count++;
                        }

                        // Update progress bar every 10 cycles.
                        if ((count % 10) == 0)
                        {
                            progressPercent += 10;
                            showProgress(progressPercent);
                        }
                    } // End timeout check.

                    // Check always cause error or exit when count exceed.
                    if (fail)
                    {
                        PdeLogHandler.log(Level.INFO,LoggerMode.FILE,"HW Eye Scope fails");
                        tableRowData[STN_COL] = "" + stn;
                        tableRowData[LANE_COL] = "" + laneInStn;
                        tableRowData[LEFT_COL] = " -- ";
                        tableRowData[RIGHT_COL] = " -- ";
                        tableRowData[UP_COL] = " -- ";
                        tableRowData[LOW_COL] = " -- ";
                        tableRowData[STATUS_COL] = "Test Failed";
                        tableModel.addRow(tableRowData);
                    }
                    else
                    {
                        axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x0E88);
                        long valE88 = readAxiRegister(axiOffset);
                        axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x0E8C);
                        long valE8C = readAxiRegister(axiOffset);
                        PdeLogHandler.log(Level.INFO, LoggerMode.FILE, String.format("Register 0xE88 = %08X", valE88));
                        PdeLogHandler.log(Level.INFO, LoggerMode.FILE, String.format("Register 0xE8C = %08X", valE8C));

                        long eye_left = (valE88 & 0x3F);            //bit[5:0]
                        long eye_right = (valE88 >> 8) & 0x3F;      //bit[13:8]
                        //changed to calculate percentage, based on 64 steps input.
                        double leftWidth = (100 * (64 - eye_left)) / 32.0;
                        double rightWidth = (100 * eye_right) / 32.0;
                        PdeLogHandler.log(Level.INFO, LoggerMode.FILE, String.format("Eye Width Left = %8.2f", leftWidth));
                        PdeLogHandler.log(Level.INFO, LoggerMode.FILE, String.format("Eye Width Right = %8.2f", rightWidth));

                        long eye_upper = (valE8C & 0x7F);           //bit[6:0]
                        long eye_lower = (valE8C >> 8) & 0x7F;      //bit[14:8]
                        // Each vertical step is 3.52 mV. The lower code is offset by 64. Example:
                        // eye_upper 20 gives 70.4 mV, and eye_lower 70 gives 6 * 3.52 = 21.12 mV.
                        double upperHeight = eye_upper * 3.52;
                        double lowerHeight = (eye_lower - 64) * 3.52;
                        PdeLogHandler.log(Level.INFO, LoggerMode.FILE, String.format("Eye Upper Height = %8.2f", upperHeight));
                        PdeLogHandler.log(Level.INFO, LoggerMode.FILE, String.format("Eye Lower Height = %8.2f", lowerHeight));

                        tableRowData[STN_COL] = "" + stn;
                        tableRowData[LANE_COL] = "" + laneInStn;
                        tableRowData[LEFT_COL] = leftWidth + "";
                        tableRowData[RIGHT_COL] = rightWidth + "";
                        tableRowData[UP_COL] = upperHeight + "";
                        tableRowData[LOW_COL] = lowerHeight + "";
                        tableRowData[STATUS_COL] = "PASS";
                        tableModel.addRow(tableRowData);
                    }

                } // End of try.
                catch (RemoteException | PdeRegisterAccessException | DeviceProxyException e)
                {
                    PdeLogHandler.logError(LoggerMode.BOTH, "Error: HW eye test", e.getMessage(), e);
                }
                catch (InterruptedException e)
                {
                    PdeLogHandler.logError(LoggerMode.BOTH, "Error: HW eye test", "Test cancelled.", e);
                }
                finally
                {
                    msg = String.format("HW Eye test : Running cleanup on station %d, lane %d!", stn, laneInStn);
                    showStatus(msg, -1);
                    // Try to get the serdes back up and running if possible.
                    try
                    {
                        // Re-set dfe_off, pga_off back to 0.
                        axiOffset = getAxiOffsetForLane(stn, laneInStn, 0xE00);
                        // Clearing hw_req and setting bit 0 of 0xE74 undo the two bits cleared at
                        // the start. This runs even after cancellation or an exception.
                        modifyRegister(axiOffset, 0xFFFFFFF2, 0x00); // pga_off = 0, hardware_request = 0, dfe_off = 0
                        // Remove the bypass.  Might not be correct.
                        axiOffset = getAxiOffsetForLane(stn, laneInStn, 0xE74);
                        modifyRegister(axiOffset, 0xFFFFFFFF, 0x01);
                    }
                    catch (RemoteException |PdeRegisterAccessException |DeviceProxyException e)
                    {
                        PdeLogHandler.logError(LoggerMode.BOTH, "Error: HW eye test",
                                "Cleanup failed. Hardware may not work correctly.\n" + e.getMessage(), e);
                    }
                    progressPercent = 100;
                    showProgress(progressPercent);
                    PecFormManager.getMgr().showStatusMessageBox(false);
                    // During an all-lanes or all-stations run, the autoCalibrate worker's done()
                    // re-enables the buttons once at the end instead of after every lane.
                    if (!autoCalibrate)
                    {
                        setTestOver(true);
                    }
                }//end of finally

                //Select last run row and make it visible.
                setSelectedRow(tableModel.getRowCount() - 1);
                return null;	//end of eyeworker (inside doInBackground section)
            }
        };

        eyeWorker.execute();
    }
    

    private void drawEyeAtlas2()
    {

        eyeWorker = new SwingWorker<Void, Void>()
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                int progressPercent = 0;
                int i;
                // The cancel handler in SDB mode polls this flag until the finally block below
                // sets it, so it has to start false for each run.
                testCancelled = false;

                /**
                 * Need HostDiagnosticsAccess to read and write AXI register.
                 */
                if (!((PdeAtlasRemDevice) deviceProxy).hasHostDiagnosticAccess() &&
                        !((PdeAtlasRemDevice) deviceProxy).enableHostDiagnosticAccess())
                {
                    PdeLogHandler.logError(LoggerMode.BOTH, "Error: HW eye test",
                            "Unable to run eye test. Cannot access AXI registers, over host diagnostics window.");
                    setTestOver(true);
                    return null;
                }
                /**
                 * Get the station and lane numbers to run on.
                 */
                int stn = Integer.parseInt(stnComboBox.getSelectedItem().toString());
                int laneInStn = Integer.parseInt(laneComboBox.getSelectedItem().toString());
                String msg = String.format("HW Eye test : Running test on station %d, lane %d...", stn, laneInStn);
                showStatus(msg, 2000);

                /**
                 * Check if we have lock, if we do not, exit without performing calibration.
                 */
                long axiOffset = 0;
                String[] tableRowData = new String[7];

                try
                {
                    // The backup must finish before the override writes below, because those
                    // writes change the same bits. The backup reads happen with serdesBkpDone
                    // still false.
                    for(Serdes_regs s : Serdes_regs.values() )	
                    {              	
                        System.out.println(s);
                        iterate_BkpSerdesRegisters(stn,laneInStn,s);        
                    }
                    // From here on, calls to iterate_BkpSerdesRegisters restore bits instead of
                    // saving them. The finally block relies on this flag being true.
                    serdesBkpDone=true;
                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x508);
                    long value = readAxiRegister(axiOffset);
                    // Bit 17 of 0x508 set means there is no CDR lock.
                    value = (value >> 17) & 0b1;
                    if (value == 1)
                    {
                        msg = String.format("HW Eye test : No CDR lock on stn %d, lane %d", stn, laneInStn);
                        showStatus(msg, 2000);

                        tableRowData[STN_COL] = "" + stn;
                        tableRowData[LANE_COL] = "" + laneInStn;
                        tableRowData[LEFT_COL] = " -- ";
                        tableRowData[RIGHT_COL] = " -- ";
                        tableRowData[UP_COL] = " -- ";
                        tableRowData[LOW_COL] = " -- ";
                        tableRowData[STATUS_COL] = "No CDR lock";
                        tableModel.addRow(tableRowData);
                        return null;
                    }

                    // HW Eye measurement start.

                    /**
                     * Make modification of register to have HW eye scope to have the arbiter to grant control of
                     * HW to the hw eye scope circuit.
                     */

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x94);
                    modifyRegister(axiOffset, 0xFFFDFFFF, 0x20000);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x98);
                    modifyRegister(axiOffset, 0xFFFFFFBF, 0x40);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x78);
                    modifyRegister(axiOffset, 0xFEFFFFFF, 0x1000000);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x94);
                    modifyRegister(axiOffset, 0xFFEFFFFF, 0x100000);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x514);
                    modifyRegister(axiOffset, 0xFFEFFFFF, 0x000);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x58C);
                    modifyRegister(axiOffset, 0xF7FFFFFF, 0x8000000);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x514);
                    modifyRegister(axiOffset, 0xFFDFFFFF, 0x000);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x58C);
                    modifyRegister(axiOffset, 0xEFFFFFFF, 0x10000000);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x514);
                    modifyRegister(axiOffset, 0xFFF7FFFF, 0x000);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x58C);
                    modifyRegister(axiOffset, 0xFBFFFFFF, 0x4000000);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x514);
                    modifyRegister(axiOffset, 0xFFFEFFFF, 0x000);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x58C);
                    modifyRegister(axiOffset, 0xFEFFFFFF, 0x1000000);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x508);
                    modifyRegister(axiOffset, 0xFFDFFFFF, 0x000);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x588);
                    modifyRegister(axiOffset, 0xFFDFFFFF, 0x200000);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x718);
                    modifyRegister(axiOffset, 0xFFFEFFFF, 0x00);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x100);
                    modifyRegister(axiOffset, 0xFBFFFFFF, 0x4000000);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x100);
                    modifyRegister(axiOffset, 0xF7FFFFFF, 0x8000000);                

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x700);
                    modifyRegister(axiOffset, 0xFFFFFFFB, 0x00);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x700);
                    modifyRegister(axiOffset, 0xFFFFFFFD, 0x00);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x700);
                    modifyRegister(axiOffset, 0xFFFFFFFE, 0x00);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x700);
                    // Bit 0 of 0x700 is first cleared and then set by a separate write, so the
                    // register sees a 0-to-1 transition.
                    modifyRegister(axiOffset, 0xFFFFFFFE, 0x01);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x700);
                    modifyRegister(axiOffset, 0xFFFFFFF7, 0x08);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x700);
                    modifyRegister(axiOffset, 0xFFFFFEFF, 0x100);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x700);
                    modifyRegister(axiOffset, 0xFF1FFFFF, 0x600000);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x700);
                    modifyRegister(axiOffset, 0xFFFF1FFF, 0x0);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x704);
                    modifyRegister(axiOffset, 0xFFFFFE00, 0x20);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x704);
                    modifyRegister(axiOffset, 0xFFC0FFFF, 0x30000);
                    // The second modify on 0x704 keeps bits 21:0 and replaces bits 31:22 with 0x3
                    // (0xC00000 >> 22).
                    modifyRegister(axiOffset, 0x003FFFFF, 0xC00000);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x71C);
                    modifyRegister(axiOffset, 0xFFFFFFE0, 0x00);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x70C);
                    modifyRegister(axiOffset, 0xFFFF0000, 0xE100);

                    PdeLogHandler.log(Level.INFO, LoggerMode.FILE, String.format("HW EYE op : Set Register %08X = %08X", 
                                     axiOffset, readAxiRegister(axiOffset)));

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x70C);
                    // This replaces the upper half of 0x70C with 0x5F5, leaving the 0xE100 written
                    // into the lower half just above.
                    modifyRegister(axiOffset, 0x0000FFFF, 0x5F50000);

                    PdeLogHandler.log(Level.INFO, LoggerMode.FILE, String.format("HW EYE op : Set Register %08X = %08X", 
                                      axiOffset, readAxiRegister(axiOffset)));

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x710);
                    modifyRegister(axiOffset, 0xFFFFFFC0, 0x28);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x710);
                    modifyRegister(axiOffset, 0xFFFF803F, 0x7FC0);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x73C);
                    modifyRegister(axiOffset, 0xFFFFFFFD, 0x02);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x73C);
                    modifyRegister(axiOffset, 0xFFFFFFFE, 0x01);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x73C);
                    modifyRegister(axiOffset, 0xFFFFFFFB, 0x04);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x73C);
                    modifyRegister(axiOffset, 0xFFFFFFF7, 0x08);

                    axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x700);
                    // Setting bit 2 of 0x700 issues the request. It must stay after all the setup
                    // writes above.
                    modifyRegister(axiOffset, 0xFFFFFFFB, 0x04);

                    progressPercent += 25;
                    showProgress(progressPercent);

                    /** Loop for data to be ready. */
                    int count = 0;
                    long hw_req = 0; //flag for hw_req, use to monitor whether hw_req is detected
                    long search_gnt = 0; //flag for gnt, use to monitor whether hw_gnt is assert/changed.
                    long search_abort = 0; //flag for abort, use to monitor whether abort is detected
                    long search_done = 0; //flag for done, use to monitor whether done is assert/changed.
                    PdeLogHandler.log(Level.INFO, LoggerMode.FILE,"Start Eye Scope and Wait until HW eye scope is done");

                    // There are three waits in sequence: request seen (0x76C bit 0), grant (bit
                    // 2), then done (bit 3) or abort (0x73C bit 0). Each wait allows up to 60
                    // polls of 500 ms, and each one checks for cancellation.
                    while(hw_req==0 && count<60)    // 60 loops to allow for serdes operating in low speed.
                    {

                        if (eyeWorker.isCancelled())
                        {
                            return null;
                        }

                        Thread.sleep(500);
                        count++;
                        axiOffset = getAxiOffsetForLane(stn, laneInStn,0x76C);
                        hw_req = readAxiRegister(axiOffset);
                        hw_req = hw_req & 0x01;
                    }
                    // When the request is never seen, search_gnt stays 0, so the check below
                    // records "Test Failed".
                    if(hw_req==0)
                    {
                        System.out.println("\n request not acknowledged, will not get grant.  Check if serdes is in reset");
                    }
                    else  // if request recieved then in should be able to get a grant after a few milliseconds.	
                    {
                        count=0;
                        axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x76C);
                        search_gnt= readAxiRegister(axiOffset);
                        search_gnt = (search_gnt >> 2) & 0x01;

                        while((search_gnt==0)&&(count<60))
                        {
                            if (eyeWorker.isCancelled())
                            {
                                return null;
                            }

                            Thread.sleep(500);
                            count++;
                            axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x76C);
                            search_gnt = readAxiRegister(axiOffset);
                            search_gnt = (search_gnt >> 2) & 0x01;
                        }

                        axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x73C);	 // Check if ABORT was asserted when granted
                        search_abort= readAxiRegister(axiOffset);
                        search_abort = (search_abort >> 0) & 0x01;

                        axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x76C);
                        search_done = readAxiRegister(axiOffset);
                        search_done = search_done >> 3 & 0x01;

                        if (search_gnt == 1)
                        {
                            count = 0;
                            while ((search_done == 0)&&(search_abort == 0)&&(count < 60))
                            {
                                if (eyeWorker.isCancelled())
                                {
                                    return null;
                                }

                                Thread.sleep(500);
                                axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x73C);
                                search_abort= readAxiRegister(axiOffset);
                                search_abort = (search_abort >> 0) & 0x01;

                                axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x76C);
                                search_done = readAxiRegister(axiOffset);
                                search_done = (search_done >> 3) & 0x01;
                                count++;
                            }
                            // Eye data is read only when done is set and abort is clear. Every
                            // other outcome falls through to the failure row below.
                            if((search_done==1)&&(search_abort==0)) //Only get eye data if done = 1 and no error has occured with ABORT = 1
                            {
                                axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x700);
                                modifyRegister(axiOffset, 0xFFFFFEFF, 0x00);
                                axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x748);
                                long merged_top = readAxiRegister(axiOffset);
                                // The fields come from one 0x748 word: top is bits 15:6, bottom is
                                // bits 31:22 less 512, right is bits 21:16, and left is bits 10:5.
                                merged_top = ((merged_top >> 6)& 0x3ff);
                                axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x748);
                                long merged_bottom = (readAxiRegister(axiOffset));
                                // Example: a raw bottom of 600 gives 88, which is 79.2 mV.
                                merged_bottom = (((merged_bottom >> 22)& 0x3ff)-512);
                                axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x748);
                                long merged_right = (readAxiRegister(axiOffset));
                                merged_right = (merged_right >> 16)& 0x3f;
                                axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x748);
                                long merged_left = (readAxiRegister(axiOffset));
                                merged_left = (merged_left >> 5)& 0x3f;
                                // A left code of 0 stays 0. Any other code is mirrored, so 48
                                // becomes 16, which is a width of 0.25.
                                if (merged_left != 0)
                                {
                                    merged_left = 64 - merged_left;
                                }

                                double upperHeight = merged_top*0.9;       // Each step is 0.9mV 
                                double lowerHeight = merged_bottom*0.9;
                                // Atlas2 widths are fractions of 64 steps (32 gives 0.5), unlike
                                // the percentages produced by drawEye.
                                double leftWidth = ((double)merged_left/64);
                                double rightWidth = ((double)merged_right/64);

                                tableRowData[STN_COL] = "" + stn;
                                tableRowData[LANE_COL] = "" + laneInStn;
                                tableRowData[LEFT_COL] = leftWidth + "";
                                tableRowData[RIGHT_COL] = rightWidth + "";
                                tableRowData[UP_COL] = upperHeight + "";
                                tableRowData[LOW_COL] = lowerHeight + "";
                                tableRowData[STATUS_COL] = "PASS";
                                tableModel.addRow(tableRowData);

                            }
                        }	
                    }

                    // A success row is added only inside the done-and-no-abort branch, so exactly
                    // one row is added per run.
                    if ((search_gnt != 1) || (search_abort == 1) || (search_done != 1)) // When test fails	
                    {	
                        PdeLogHandler.log(Level.INFO,LoggerMode.FILE,"HW Eye Scope fails");
                        tableRowData[STN_COL] = "" + stn;
                        tableRowData[LANE_COL] = "" + laneInStn;
                        tableRowData[LEFT_COL] = " -- ";
                        tableRowData[RIGHT_COL] = " -- ";
                        tableRowData[UP_COL] = " -- ";
                        tableRowData[LOW_COL] = " -- ";
                        tableRowData[STATUS_COL] = "Test Failed";
                        tableModel.addRow(tableRowData);		   
                    }	

                } // End of try.
                catch (RemoteException | PdeRegisterAccessException | DeviceProxyException e)
                {
                    PdeLogHandler.logError(LoggerMode.BOTH, "Error: HW eye test", e.getMessage(), e);
                }
                catch (InterruptedException e)
                {
                    PdeLogHandler.logError(LoggerMode.BOTH, "Error: HW eye test", "Test cancelled.", e);
                }
                finally
                {
                    msg = String.format("HW Eye test : Running cleanup on station %d, lane %d!", stn, laneInStn);
                    showStatus(msg, -1);
                    // Try to get the serdes back up and running if possible.
                    try
                    {
                        // Restore the backed-up override bits in reverse order.
                        for(i = Serdes_regs.values().length-1;i>=0 ; i--)
                        {
                                Serdes_regs e = Serdes_regs.values()[i];
                                iterate_BkpSerdesRegisters(stn,laneInStn,e);        
                        }
                        // Resetting the flag lets the next run take a fresh backup rather than
                        // reuse this one.
                        serdesBkpDone=false;

                        axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x700);
                        modifyRegister(axiOffset, 0xFFFFFFFB, 0x00);
                        axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x73C);
                        modifyRegister(axiOffset, 0xFFFFFFFE, 0x01);
                        axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x78);
                        // These two clears are not part of the backup list, so they are not
                        // restored to earlier values.
                        modifyRegister(axiOffset, 0xFDFFFFFF, 0x00); // rx_enable_cdr_adapt = 0
                        axiOffset = getAxiOffsetForLane(stn, laneInStn, 0x588);
                        modifyRegister(axiOffset, 0xFFFBFFFF, 0x00); // rx_enable_adapt_clk = 0               

                    }
                    catch (RemoteException |PdeRegisterAccessException |DeviceProxyException e)
                    {
                        PdeLogHandler.logError(LoggerMode.BOTH, "Error: HW eye test",
                                "Cleanup failed. Hardware may not work correctly.\n" + e.getMessage(), e);
                    }
                    progressPercent = 100;
                    showProgress(progressPercent);
                    PecFormManager.getMgr().showStatusMessageBox(false);
                    if (!autoCalibrate)
                    {
                        setTestOver(true);
                    }
                    if(deviceProxy.getKey().getApiMode().toString() == "SDB")
                    {	
                    	// This releases the SDB-mode wait loop in the cancel handler. It is set
                    	// only here and only in SDB mode.
                    	testCancelled = true;
                    }
                }//end of finally

                //Select last run row and make it visible.
                setSelectedRow(tableModel.getRowCount() - 1);
                return null;	//end of eyeworker (inside doInBackground section)
            }
        };

        eyeWorker.execute();
    }

    /**
     * Draw graph.
     *
     * @param data the data for the graph
     * @param displayMsg the display message
     */
    public void drawGraph(XYSeries data, String displayMsg)
    {
        // Remove all data from dataset.
        dataset.removeAllSeries();
        // Draw annotation.
        double eyewidth = data.getDataItem(2).getXValue();
        serdesChart.getXYPlot().clearAnnotations();
        XYTextAnnotation text;
        if (eyewidth != 0.0)
        {
            text = new XYTextAnnotation(displayMsg, 0.5, 0.6);
        }
        else
        {
            text = new XYTextAnnotation(displayMsg, 0.25, 0.4);
        }

        // Set up annotation text properties.
        text.setFont(annotationFont);
        text.setPaint(UIConstants.BLUE);
        text.setBackgroundPaint(serdesChart.getXYPlot().getBackgroundPaint());

        // Add annotation to the graph.
        serdesChart.getXYPlot().addAnnotation(text);

        // Add datasource data (only the eye) to the graph
        if (eyewidth != 0.0)
        {
            dataset.addSeries(data);
        }

        Constants.LOGGER.fine("--> drawing graph....");
        // Set up features how the lines will paint.
        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) serdesChart.getXYPlot().getRenderer();
        renderer.setSeriesPaint(0, UIConstants.RED);
        if (serdesChart.getXYPlot().getSeriesCount() > 1)
        {
            renderer.setSeriesPaint(1, UIConstants.DARK_KHAKI);
        }
        // Pass count is used as the series-index bound here.
        for (int i = 0; i < renderer.getPassCount(); i++)
        {
            // Show unfilled shapes at the data points.
            renderer.setSeriesShapesFilled(i, false);
            renderer.setSeriesShapesVisible(i, true);
        }
        // Setup custom draw legend for the chart. Only plot and show one corresponding legend each time.
        LegendItemCollection lic = serdesChart.getXYPlot().getLegendItems();
        LegendItemCollection flic = new LegendItemCollection();
        // Only the second legend entry is kept. With one or no series, the legend is left empty.
        if (lic.getItemCount() > 1)
        {
            flic.add(lic.get(1));
        }
        serdesChart.getXYPlot().setFixedLegendItems(flic);

        serdesChart.fireChartChanged();
        Constants.LOGGER.fine("--> drawing graph done....");
    }

    /**
     * Remove annotation and reset graph.
     */
    public void resetGraph()
    {
        // Handle edge cases.
        if (serdesChart == null || serdesChart.getXYPlot() == null || serdesChart.getXYPlot().getAnnotations() == null)
        {
            return;
        }

        // Remove annotation.
        serdesChart.getXYPlot().clearAnnotations();
        if (dataset != null)
        {
            dataset.removeAllSeries();
        }

        // Update graph.
        serdesChart.fireChartChanged();
    }


    /**
     * Highlight selected row in table.
     *
     * @param selectedRow the selected lane (ie. rowIndex)
     */
    public void setSelectedRow(int selectedRow)
    {
        // Handle edge cases.
        if (selectedRow < 0 || tableModel.getRowCount() <= 0)
        {
            return;
        }

        // Highlight selected row.
        outputTable.changeSelection(selectedRow, 0, false, false);
        outputTable.addRowSelectionInterval(selectedRow, selectedRow);
    }

    /**
     * Read, modify and write the AXI register using AXI register offset. Allows
     * for setting/clearing individual bits.
     */
    private void modifyRegister(long axiOffset, long andMask, long orMask)
            throws RemoteException, DeviceProxyException, PdeRegisterAccessException
    {
        // This is a read-modify-write: result = (old & andMask) | orMask. Example: andMask
        // 0xFFC0FFFF clears bits 21:16, and orMask 0x30000 then sets bits 17:16. An andMask of
        // 0xFFFFFFFF only sets bits.
        long value = readAxiRegister(axiOffset);
        value = (value & andMask) | orMask;
        writeAxiRegister(axiOffset, value);
        // The value read back here is not returned or checked.
        value = readAxiRegister(axiOffset);
    }

    /**
     * Get the physical AXI offset from the Serdes block base address and the lane in that station.
     */
    private long getAxiOffsetForLane(int stn, int lane, int serdesOffset)
    {
        long axiOffset;

        if(deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2DeviceFamily)
        {
            // The station index selects the base table for the device family. An index past the
            // end of the chosen table throws ArrayIndexOutOfBoundsException. The Atlas2LLC table
            // has 3 entries and the Atlas2 table has 9.
            axiOffset = this.serdesAtlas2StnBaseAddresses[stn];
        }
        else if(deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2LLCDeviceFamily)
        {
            axiOffset = this.serdesAtlas2LLCStnBaseAddresses[stn];
        }
        else
        {
            axiOffset = this.serdesStnBaseAddresses[stn];
        }

        // The base is OR-combined with the station and lane fields rather than added, so bits
        // already set in the base stay set. Example for Atlas2, station 2, lane 3, offset 0x514:
        // 0x70202000 | 0x200000 | 0xC000 | 0x514 = 0x7020E514. The table entries already carry
        // their station number in bits 20 and up, so the station term changes nothing for them.
        axiOffset = axiOffset | (stn << 20);
        axiOffset = axiOffset |  (lane << 14);
        axiOffset = axiOffset | serdesOffset;

        return axiOffset;
    }

    private long readAxiRegister(long axiOffset) throws RemoteException, DeviceProxyException, PdeRegisterAccessException
    {
        long value = 0;

        /**
         * Need HostDiagnosticsAccess to read and write AXI register.
         */
        if (!((PdeAtlasRemDevice) deviceProxy).hasHostDiagnosticAccess() &&
                !((PdeAtlasRemDevice) deviceProxy).enableHostDiagnosticAccess())
        {
            // Without host diagnostic access this returns 0 and throws nothing. Callers see a zero
            // register, not an error.
            return 0;
        }

        /**
         * Though we are writing to the register named MM_START_ADDR1, this sets
         * up the AXI address on the AXI bus from where the data will be fetched.
         * Setup to read from AXI register.
         */
        deviceProxy.writeMmapRegister(0x14, axiOffset);

        /**
         * Setup for reading value off AXI bus.
         */
        deviceProxy.writeMmapRegister(0x18, 0);

        /**
         * Get the value from the AXI bus.
         */
        value = deviceProxy.readMmapRegisterDirect(0x10);
        // This keeps the low 32 bits so the register value is treated as unsigned. A negative long
        // from the proxy becomes 0..0xFFFFFFFF.
        value = value & 0xFFFFFFFFL;

        return value;
    }

    private void writeAxiRegister(long axiOffset, long value) throws RemoteException, DeviceProxyException
    {
        /**
         * Need HostDiagnosticsAccess to read and write AXI register.
         */
        if (!((PdeAtlasRemDevice) deviceProxy).hasHostDiagnosticAccess() &&
                !((PdeAtlasRemDevice) deviceProxy).enableHostDiagnosticAccess())
        {
            System.out.println("\n Unable to provide HostDiagnosticAccess");
            // If access cannot be obtained, the write is dropped silently apart from a console
            // line.
            return;
        }
        /**
         * Though we are writing to the register named MM_START_ADDR1, this sets
         * up the AXI address on the AXI bus to which the data will be written.
         */
        deviceProxy.writeMmapRegister(0x14, axiOffset);

        /**
         * Setup for writing value onto AXI bus.
         */
        deviceProxy.writeMmapRegister(0x18, 0);

        /**
         * Write the value onto the AXI bus.
         */
        deviceProxy.writeMmapRegister(0x10, value);

        return;
    }

    private void showStatus(String msg, long duration)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                PdeLogHandler.log(Level.INFO, LoggerMode.FILE, msg);
                PecFormManager.getMgr().setStatusMessageBoxMessage(msg);
                // The duration argument is ignored; every message is shown for 2000 ms.
                PecFormManager.getMgr().showStatusMessageBox(true, 2000);
            }
        });
    }

    private void showProgress(int percent)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                PecFormManager.getMgr().setProgressPercent(percent);
            }
        });
    }

    /* (non-Javadoc)
     * @see pde.controls.PecUserFormControl#formClosingAction()
     */
    @Override
    public boolean formClosingAction()
    {
        /* No special handling needed when closing form; default action OK. */
        return true;
    }
}
