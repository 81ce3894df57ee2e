/*
 * Builds a Swing panel that compares the EEPROM images of two devices row by row and counts and
 * marks the rows that differ. In the live path, createDeviceDiffTable loads both devices and reads
 * their images. constructPanelData then slices each image into a header row, alternating CSR
 * address and data rows, and optional SHM rows. padEepromData inserts "-" rows so equal CSR
 * addresses line up, and displayDiffData fills the shared table model. In the offline path, rows
 * are taken from an Object[][] table. dumpData turns the device parameters and the current table
 * into tab-separated text lines.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

import pde.Constants;
import pde.UIConstants;
import pde.controls.model.PecAltairEepromDiffTableModel;
import pde.controls.renderer.DiffStringCellRenderer;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeAssertion;
import pde.utilities.PdeException;
import pde.utilities.PdeLogHandler;
import pde.utilities.ShmDataBean;

/**
 * <p>Title: PecAltairEepromDiffForm</p>
 *
 * <p>Description: PecAltairEepromDiffForm defines the  table to display the diff between eeprom images of two PDE devices.
 */
public class PecAltairEepromDiffForm extends PecUserFormControl {

    private static final long serialVersionUID = -2680015317222038855L;

    /**
     * Byte widths used by constructPanelData to slice an image: a 4-byte header, then CSR entries
     * that alternate a 2-byte address with 4 bytes of data.
     */
    protected static int HEADER_SIZE = 4; //Bytes
    protected static int CSR_ADDR_SIZE = 2; //Bytes
    protected static int CSR_DATA_SIZE = 4; //Bytes
    
    /**
     * The image length is a little-endian 16-bit value at bytes 2 and 3. For example, 0x10 and
     * 0x00 give 16, which plus HEADER_SIZE ends the CSR area at byte 20.
     */
    protected static int CSR_LEN_OFFSET = 2; //Offset of the length field
    protected static int SHM_HEADER_SIZE = 2; //Bytes
    
    
    private PecGradientPanel pecGradientPanel = new PecGradientPanel(UIConstants.WHITE, new Color(255,255,240));
    private JPanel diffMsgPanel = new JPanel();
    private JLabel diffMsgLabel = new JLabel("DIFFERENCES ARE MARKED IN YELLOW");
    private JLabel diffParamLabel = new JLabel();
    /**
     * The one model that the live fill, the offline fill, the difference message and dumpData all
     * read or write.
     */
    private PecAltairEepromDiffTableModel  tableModel = new PecAltairEepromDiffTableModel();
    private JTable diffTable = new JTable(tableModel);
    private JScrollPane scrollPane = new JScrollPane();
    private Color lightSteelBlue = new Color(176, 196, 222);

    /**
     * Defines the types of rows shown in the diff table.
     */
    enum DiffRowType {
        /**
         * Ordinals index the array returned by getRowTypeStrings, so the order of these constants
         * fixes which label each row type gets.
         */
        Header,
        Address,
        Data,
        ShmHeader,
        ShmData,
        /**
         * Kept last, so its ordinal (5) is the label array size. Every type above it gets a slot,
         * and Invalid itself has no label.
         */
        Invalid
    }
    enum DiffTableCols {
        Type,
        File0,
        File1
    }

    private static String[] rowTypeStrings;  //Cache and reuse
    /**
     * Builds the shared label array on first call and returns the same array afterwards.
     */
    private static String[] getRowTypeStrings() {
        if (rowTypeStrings == null) {
            rowTypeStrings = new String[ DiffRowType.Invalid.ordinal()];
            rowTypeStrings[DiffRowType.Header.ordinal()] = "Eeprom Header";
            rowTypeStrings[DiffRowType.Address.ordinal()] = "CSR Address";
            rowTypeStrings[DiffRowType.Data.ordinal()] = "CSR Data";
            rowTypeStrings[DiffRowType.ShmData.ordinal()] = "SHM Data";
            rowTypeStrings[DiffRowType.ShmHeader.ordinal()] = "SHM Header";
        }

        return rowTypeStrings;
    }
    
    /**
     * Keys and modes come from the full constructor. The proxies are set only by
     * createDeviceDiffTable, and dumpData prefers them over the stored keys when they exist.
     */
    protected PdeDeviceProxy device0;
    protected PdeDeviceKey device0_Key;
    protected PdeDevice.PdeDeviceAccessMode device0_Mode;
    protected PdeDeviceProxy device1;    
    protected PdeDeviceKey device1_Key;
    protected PdeDevice.PdeDeviceAccessMode device1_Mode;
    
    private Color gradientStartColor;
    private Font diffFont;
    private Font dataFont;

    /**
     * SHM start and byte count for the first image. They seed the ShmDataBean and are read back
     * from it after the image is fetched, then passed to constructPanelData.
     */
    protected long shm_1_Start;
    protected long shmByteCntOut1;
    
    /**
     * Sets up the layout only, with the parameter label on top and the message above the scrolling
     * table. initDisplayParams runs here, so the image holders exist before any diff is built.
     */
    public PecAltairEepromDiffForm() {
        super();
        initComponents();
        initDisplayParams();    
        pecGradientPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        pecGradientPanel.add(diffParamLabel);
        diffMsgPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        diffMsgPanel.add(diffMsgLabel);        
                
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(diffMsgPanel, BorderLayout.NORTH);
        scrollPane.setViewportView(diffTable);
        contentPanel.add(scrollPane, BorderLayout.CENTER);
        
        this.setLayout(new BorderLayout());
        this.add(pecGradientPanel, BorderLayout.NORTH);
        this.add(contentPanel, BorderLayout.CENTER);
       
    }

    /**
     * Stores both keys and modes before filling the table, because the live path reads them. An
     * error in the live path is logged, not thrown, so the form still opens with whatever rows
     * were added.
     */
    public PecAltairEepromDiffForm(PdeDeviceKey key0, PdeDevice.PdeDeviceAccessMode mode0, PdeDeviceKey key1,
            PdeDevice.PdeDeviceAccessMode mode1, Object offlineData) {
        this();    
        device0_Key = key0;
        device0_Mode = mode0;
        device1_Key = key1;
        device1_Mode = mode1;
        // A null offlineData means both images are read from the devices. Otherwise it must be the
        // Object[][] layout that displayDiffData(Object) expects.
        if (offlineData == null) {
            try {
                createDeviceDiffTable();
            } catch (Exception e) {
                PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Diff Error", "Error creating diff table", e);
            }
        } else {
            createDeviceDiffTable(offlineData);
        }
        
        // The message is set after either fill path, because it depends on the difference count
        // the model holds by then.
        updateDiffMessageLabel();
        setTitle(key0, key1, mode1);
    }

    /**
     * Styles the labels and table and puts DiffStringCellRenderer on the type and both value
     * columns.
     */
    public void initComponents() {
    	
    	diffMsgPanel.setBackground(UIConstants.DARK_GRAY);
    	diffMsgLabel.setFont(UIConstants.ALTAIR_EEPROM_DIFF_MSG_FONT);
    	diffMsgLabel.setForeground( new Color(240, 230, 140));  // Khaki
    	
    	diffParamLabel.setFont(UIConstants.ALTAIR_EEPROM_DIFF_PARAM_FONT);
    	diffParamLabel.setForeground(new Color(105, 105, 105));  // DimGray
    	
    	diffTable.setRowHeight(22);
        TableColumn column = null;
        // Only model columns 0 to 2 get the renderer. Any other column keeps the table's default
        // renderer.
        for (int col = 0; col < tableModel.getColumnCount(); col++) {           
                column = diffTable.getColumnModel().getColumn(col);
                // apply renderer to the type and both value columns
                switch (col) {
                    case (0):
                    case (1):
                    case (2):
                        {
                            column.setCellRenderer(new DiffStringCellRenderer());
                            break;
                        }
                    default:

                }
        }

        // With reordering off, the view column order stays the model order that dumpData prints.
        diffTable.getTableHeader().setReorderingAllowed(false);
        diffTable.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
        diffTable.getTableHeader().setBackground(lightSteelBlue);

        diffTable.setFont(UIConstants.TABLE_CLEAN_FONT);
        diffTable.setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
        diffTable.setRowSelectionAllowed(true);

    }
    
  
    @Override
    public String getStatus() {           
        return "Diff : " + device0_Key.getFullUserName() + " vs. " + device1_Key.getFullUserName();
    }
    
    /**
     * Reads the count from the model, so it must run after the rows are added. Zero turns the
     * label green, and any positive count turns it khaki.
     */
    public void updateDiffMessageLabel() {
    	int count = tableModel.getDiffCount();
    	if(count > 0) {
    		diffMsgLabel.setText(count + " DIFFERENCES FOUND. DIFFERENCES ARE MARKED IN YELLOW.");
    		diffMsgLabel.setForeground(new Color(240, 230, 140)); // Khaki
    	} else {
    		diffMsgLabel.setText("NO DIFFERENCES FOUND.");
    		diffMsgLabel.setForeground(UIConstants.LIGHT_GREEN);
    	}
    	
    } 

    @Override
    public void refreshForm() {
        // Returns without rebuilding when the inherited deviceProxy is null. Otherwise it rereads
        // both devices through the stored keys and modes.
        if (deviceProxy == null) {
            return;
        }

        	try {
                createDeviceDiffTable();
            } catch (Exception e) {
            	PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Diff Error", "Error creating diff table", e);
            }
        
        updateDiffMessageLabel();
    }

    
    public Color getGradientStartColor() {
        return gradientStartColor;
    }

    public Font getDiffFont() {
        return diffFont;
    }

    public Font getDataFont() {
        return dataFont;
    }

    /**
     * Creates the two image holders that constructPanelData fills and padEepromData aligns. The
     * value gradientStartColor keeps is UIConstants.BLUE, set by the last assignment.
     */
    protected void initDisplayParams() {
    	eeprom1Data = new PecAltairImageData();
    	eeprom2Data = new PecAltairImageData();
        gradientStartColor = new Color(220, 220, 220); 
        dataFont = UIConstants.ALTAIR_EEPROM_DIFF_DATA_FONT;
        diffFont = UIConstants.ALTAIR_EEPROM_DIFF_FONT;
        gradientStartColor = UIConstants.BLUE;
    }

    /**
     * For a REMOTE second device the full name is shown, and for other modes the user name.
     */
    private void setTitle(PdeDeviceKey key0, PdeDeviceKey key1, PdeDevice.PdeDeviceAccessMode mode1) {
    	String diffText = key0.getUserName()+"  VS  ";
    	if(mode1 == PdeDevice.PdeDeviceAccessMode.REMOTE) {
    		diffText +=key1.getFullName();
    	}else {
    		diffText += key1.getUserName();
    	}
    	
        diffParamLabel.setText(diffText);
    }

    /**
     *
     * @see ShmDataBean
     */
    protected void createDeviceDiffTable() throws Exception {

        // Loads both devices through the device manager and syncs each from its EEPROM before
        // taking the image. Any failure propagates to the caller, which logs it.
        device0 = PdeMgrFactory.getInstance().getDeviceManager().loadDeviceObject(device0_Key, device0_Mode);
        device1 = PdeMgrFactory.getInstance().getDeviceManager().loadDeviceObject(device1_Key, device1_Mode);
        
        // Load eeprom content with actual eeprom data
        device0.syncDeviceFromEeprom();
        device1.syncDeviceFromEeprom();
       
//        This is to get the shared memory offsets, used & available
        ShmDataBean shm_1_data = new ShmDataBean(shm_1_Start, shmByteCntOut1);
        // Each bean starts with the SHM values from the previous read, which are zero on the first
        // call.
        ShmDataBean shm_2_data = new ShmDataBean(shm_2_Start, shmByteCntOut2);
        
        this.eeprom_1_Data  = device0.getEepromImage(shm_1_data);
        this.eeprom_2_Data = device1.getEepromImage(shm_2_data);
        
        // Copies the bean fields back after getEepromImage, so any start and count set there reach
        // constructPanelData through displayDiffData.
        this.shm_1_Start =  shm_1_data.shmStart;
        this.shmByteCntOut1 = shm_1_data.shmByteCntOut;
        this.shm_2_Start = shm_2_data.shmStart;
        this.shmByteCntOut2 = shm_2_data.shmByteCntOut;

        // The images are now in eeprom_1_Data and eeprom_2_Data, which displayDiffData reads.
        displayDiffData();

    }

    /**
     * Offline path: no device is loaded, and the rows come directly from the given table.
     */
    protected void createDeviceDiffTable(Object offlineData) {

        displayDiffData(offlineData);

    }
   

    public int[] getEeprom_1_Data() {
			return eeprom_1_Data;
	}
	public void setEeprom_1_Data(int[] eeprom_1_Data) {
			this.eeprom_1_Data = eeprom_1_Data;
	}


	/** Sample image used until a device image is loaded.
	*/ protected int eeprom_1_Data[] = {0x5A, 0x00, 0x4E, 0x00, 0x00, 0x00, 0xB5, 0x10, 0x47, 0x85, 0x01, 0x00, 0x00, 0x00, 0x10, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00,0x00, 0xB5, 0x10, 0x47, 0x85, 0x01, 0x00, 0x00, 0x00, 0x10, 0x00, 0x5A, 0x00, 0x4E, 0x00, 0x00, 0x00, 0xB5, 0x10, 0x47, 0x85, 0x01, 0x00, 0x00, 0x00, 0x10, 0x00, 0x5A, 0x00, 0x4E, 0x00, 0x00, 0x00, 0xB5, 0x10, 0x47, 0x85, 0x01, 0x00, 0x00, 0x00, 0x10, 0x00, 0x5A, 0x00, 0x4E, 0x00, 0x00, 0x00, 0xB5, 0x10, 0x47, 0x85, 0x01, 0x00, 0x00, 0x00, 0x10, 0x00, 0x12, 0x13};
    /**
     * SHM start and byte count for the second image. They are handled the same way as shm_1_Start
     * and shmByteCntOut1.
     */
    protected long shm_2_Start;
    protected long shmByteCntOut2;

	public int[] getEeprom_2_Data() {
			return eeprom_2_Data;
	}
	public void setEeprom_2_Data(int[] eeprom_2_Data) {
			this.eeprom_2_Data = eeprom_2_Data;
	}

	
    /** Sample image used until a device image is loaded.
     */
    protected int eeprom_2_Data[] = {
    90, 0, 78, 0, 1, 0, 181, 16, 71, 133, 1, 0, 0, 0, 16, 0, 0, 0, 2, 0, 2, 0, 181, 16, 71, 133, 1, 0, 0, 0, 16, 0, 90, 0, 78, 
            0, 3, 0, 181, 16, 71, 133, 1, 0, 0, 0, 16, 0, 90, 0, 78, 0, 4, 0, 181, 16, 71, 133, 1, 0, 0, 0, 16, 0, 90, 0, 78, 0, 
            5, 0, 181, 16, 71, 133, 1, 0, 0, 0, 16, 0, 18, 19};

    /**
     * Parsed form of eeprom_1_Data. It is reused on every rebuild, and constructPanelData clears
     * its lists first.
     */
    private PecAltairImageData eeprom1Data;
    
    private PecAltairImageData eeprom2Data;
    	
	
	
	/**
	 * Parses both images, aligns their CSR rows, then adds one table row per index. The longer
	 * list supplies the row type, and a missing side shows "-". CSR rows come first, then SHM
	 * rows.
	 */
	protected void displayDiffData() throws PdeException{

	    int len1 = 0;
	    int len2 = 0;
        
        // A null or empty image is not parsed, so its holder keeps the lists it already had.
        if(eeprom_1_Data != null && eeprom_1_Data.length != 0) {
        	constructPanelData(eeprom1Data, eeprom_1_Data, shm_1_Start,shmByteCntOut1);
        	len1 = eeprom1Data.EepromList.size(); 
        }
        
        if(eeprom_2_Data != null && eeprom_2_Data.length != 0) {
        	constructPanelData(eeprom2Data, eeprom_2_Data, shm_2_Start,shmByteCntOut2);
        	len2 = eeprom2Data.EepromList.size(); 
        }
   
        
        
     // Adjust so the data matches for the diff
        padEepromData(eeprom1Data, eeprom2Data);
        
        //Update length after padding
        len1 = eeprom1Data.EepromList.size(); 
        len2 = eeprom2Data.EepromList.size();
        PecAltairImageData displayObj;
        // The longer list supplies the types. For example, with len1 5 and len2 7, the types come
        // from eeprom2Data, and rows 5 and 6 get "-" for the first device.
        if(len1 < len2) {
        	displayObj = eeprom2Data;
        } else {
        	displayObj = eeprom1Data;
        }
        
        // Old rows are removed, so a refresh replaces the table rather than extending it.
        tableModel.clearRows();
        int i=0;
        boolean isDifferent = false;
        // A row is different when both strings exist but are not equal, or when only one side has
        // the index. A padded "-" against a real value also differs, because the strings differ.
        for( i=0; i < displayObj.EepromList.size(); i++){
        	if((i < eeprom1Data.EepromList.size() && i < eeprom2Data.EepromList.size())) {
            	if(!eeprom1Data.EepromList.get(i).equals(eeprom2Data.EepromList.get(i))) {
            		isDifferent= true;
            	}
            }else {
            	isDifferent= true;
            }
        		PecAltairDiffRow row = new PecAltairDiffRow();
        		row.isDifferent= isDifferent;
        		row.type = displayObj.TypeList.get(i);
            	// Index beyond the first list: that side shows "-".
            	if(i >= eeprom1Data.EepromList.size()) {
            		row.value0 = "-";
            	} else {
            		row.value0 = eeprom1Data.EepromList.get(i);
            	}
            	
            	if(i >= eeprom2Data.EepromList.size()) {
            		row.value1 = "-";
            	} else {
            		row.value1 = eeprom2Data.EepromList.get(i);
            	}
            	tableModel.addRow(row);
            	// Reset so the next index starts as matching.
            	isDifferent = false;
        }
        
        // The SHM rows are compared the same way, but against ShmList and ShmType, which
        // padEepromData does not align.
        if(eeprom1Data.ShmList.size() < eeprom2Data.ShmList.size()) {
        	displayObj = eeprom2Data;
        } else {
        	displayObj = eeprom1Data;
        }
        // Each SHM index adds one table row, with its value and type taken the same way as the CSR
        // rows.
        for( i=0; i < displayObj.ShmList.size(); i++){

        	 if((i < eeprom1Data.ShmList.size() && i < eeprom2Data.ShmList.size())) {
             	if(!eeprom1Data.ShmList.get(i).equals(eeprom2Data.ShmList.get(i))) {
             		isDifferent= true;
             	}
             }else {
             	isDifferent= true;
             }
        		PecAltairDiffRow row = new PecAltairDiffRow();
        		row.type=displayObj.ShmType.get(i);
            	if(i >= eeprom1Data.ShmList.size()) {
            		row.value0 = "-";
            	} else {
            		row.value0 = eeprom1Data.ShmList.get(i);
            	}
            	if(i >= eeprom2Data.ShmList.size()) {
            		row.value1 = "-";
            	} else {
            		row.value1 = eeprom2Data.ShmList.get(i);
            	}
            	
            	row = new PecAltairDiffRow();
            	row.isDifferent= isDifferent;
        		row.type=displayObj.ShmType.get(i);
            	if(i >= eeprom1Data.ShmList.size()) {
            		row.value0 = "-";
            	} else {
            		row.value0 = eeprom1Data.ShmList.get(i);
            	}
            	if(i >= eeprom2Data.ShmList.size()) {
            		row.value1 = "-";
            	} else {
            		row.value1 = eeprom2Data.ShmList.get(i);
            	}
            	tableModel.addRow(row);
            	isDifferent = false;
            }
       
        
   
        
    }
	
	/**
	 * Expects an Object[][] whose rows 0 to 11 carry no column headings. Row 12 holds the
	 * headings, and the table rows start at row 13 with type, first value and second value in
	 * columns 0 to 2.
	 */
	protected void displayDiffData(Object offlineData){
		
		// The cast throws ClassCastException if offlineData is not an Object[][].
		Object[][] data = (Object[][])offlineData;
		//first 12 rows dont have column headings
		
		String[] cols = new String[data[0].length];
		
        // The heading count is the width of row 0, and each heading is read from row 12.
        for (int i = 0; i < cols.length; i++) {
            
            cols[i] = (String)data[12][i];
        }

                        
            int numRows = data.length;
            if( numRows > 0) {

            	// Table rows start after the heading row.
            	for ( int i = 13; i < numRows; i++) {
            		// Rows with no type cell are skipped.
            		if(data[i][0] == null){
            			continue;
            		}
            		// A row is marked different when columns 1 and 2 differ after trimming, so
            		// surrounding spaces alone do not count as a difference.
            		PecAltairDiffRow row = new PecAltairDiffRow();
            		
            		
//            		check if diff values match or not
            		if(!((String)data[i][1]).trim().equals(((String)data[i][2]).trim())) {
            			row.isDifferent = true;
            		}
            		
            		// columns are type, file0 value and file1 value
            		for (int j = 0; j < data[0].length; j++) {      
            			// Columns past index 2 are ignored.
            			switch (j) {
            				case 0:
            					row.type = (String)data[i][j];
            					break;
            				case 1:
            					row.value0 = (String)data[i][j];
            					break;
            				case 2:
            					row.value1 = (String)data[i][j];
            					break;
            				default:
            					break;
            			}

            		}
            		
            		  tableModel.addRow(row);
                    }
            }

    }

	/**
	 * Returns text lines: one diff summary line and 11 device parameter lines, each pairing the
	 * two devices. Then a dashed line, the tab-separated headings, a dashed line, and one
	 * tab-separated line per table row.
	 */
	@Override
	public ArrayList<Object> dumpData() {
		 
        String prefix0 = "File0 ";
        String prefix1 = "";
        // Uses the loaded proxies' key and mode when present, as after a live read. In the offline
        // path it falls back to the keys and mode given to the constructor.
        PdeDeviceKey key0 = this.device0 != null ? this.device0.getKey() : this.device0_Key;
        PdeDeviceKey key1 = this.device1 != null ? this.device1.getKey() : this.device1_Key;
        PdeDevice.PdeDeviceAccessMode mode1 = this.device1 != null ? this.device1.getAccessMode() : this.device1_Mode;
        
		 String diffString = "Diffing- " + key0.getDeviceLocation().toString()+" with ";
		// The second device's prefix and description depend on its mode: OFFLINE gives "File1 "
		// and its location, REMOTE gives "EEPROM " and its full user name, and other modes get
		// neither.
		if(mode1 == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
			prefix1 = "File1 ";
			diffString += key1.getDeviceLocation();
		}else if(mode1 == PdeDevice.PdeDeviceAccessMode.REMOTE) {
			prefix1 = "EEPROM ";
			diffString += key1.getFullUserName();
		}
		
		ArrayList<Object> screenData = new ArrayList<Object>();
		screenData.add(diffString);
		screenData.add(prefix0 + "DeviceId-" + Integer.toHexString(key0.getPciDeviceId()) + "," + prefix1 + "DeviceId-" + Integer.toHexString(key1.getPciDeviceId()));
		// Only the second revision is left-justified to 20 characters.
		screenData.add(prefix0 + "RevisionId-" + Integer.toHexString(key0.getPciRevision()) + "," + prefix1 + "RevisionId-" + String.format("%1$-20s" , Integer.toHexString(key1.getPciRevision())));
		screenData.add(prefix0 + "VendorId-" + Integer.toHexString(key0.getChipVendorId()) + "," + prefix1 + "VendorId-" + Integer.toHexString(key1.getChipVendorId()));
		screenData.add(prefix0 + "DeviceType-" + key0.getPdeDevType() + "," + prefix1 + "DeviceType-" + key1.getPdeDevType());
		screenData.add(prefix0 + "DeviceNumber-" + Integer.toHexString(key0.getPciDeviceNumber()) + "," + prefix1 + "DeviceNumber-" + Integer.toHexString(key1.getPciDeviceNumber()));
		screenData.add(prefix0 + "Bus-" + key0.getPciBus() + "," + prefix1 + "Bus-" + key1.getPciBus());
		screenData.add(prefix0 + "Function-" + key0.getPciFunction() + "," + prefix1 + "Function-" + key1.getPciFunction());
		screenData.add(prefix0 + "Slot-" + key0.getPciSlot() + "," + prefix1 + "Slot-" + key1.getPciSlot());
		screenData.add(prefix0 + "DeviceLocation-" + key0.getDeviceLocation() + "," + prefix1 + "DeviceLocation-" + key1.getDeviceLocation());
		screenData.add(prefix0 + "Direction-" + key0.getDirection() + "," + prefix1 + "Direction-" + key1.getDirection());
		screenData.add(prefix0 + "ApiMode-" + key0.getApiMode() + "," + prefix1 + "ApiMode-" + key1.getApiMode());
		
		
		
	     //Print the Diff table
		Enumeration<TableColumn> cols = diffTable.getColumnModel().getColumns();
		Vector<TableColumn> columnVector = new Vector<TableColumn>();
        String text = "";
		// Collects the columns in view order, so headings and cells are printed in the same order.
		while(cols.hasMoreElements()) {
			TableColumn nextCol = cols.nextElement();
			text += nextCol.getHeaderValue() + "\t";
			columnVector.add(nextCol);
		}
		screenData.add("--------------------------------------------------------------------------------------------");
		screenData.add(text);
		screenData.add("--------------------------------------------------------------------------------------------");

		// The model index maps each view column back to the model, so the cell text matches its
		// heading.
		for (int i = 0; i < tableModel.getRowCount(); i++) {
			text = "";
			for (TableColumn nextCol : columnVector) {
				int j =  nextCol.getModelIndex();
				// Tags are removed with a non-greedy match. For example, "<html><b>12</b>" becomes
				// "12", and a cell left blank prints as "-".
				String value = tableModel.getValueAt(i, j).toString();
				
				//Remove html tags
				value = value.replaceAll("\\<.*?>","");
				if (value.trim().equals("")) {
					text += "-\t";
				} else {
					text +=  (value + "\t");
				}
			}
			
			screenData.add(text);
		}
		return screenData;
	}

/**
 * Parsed lines of one image. EepromList, TypeList and OffsetList grow together for the header and
 * CSR rows, with index 0 the header, odd indexes the CSR addresses and even indexes the data after
 * them. ShmList and ShmType hold the SHM rows. OffsetList also gets the SHM data offsets appended.
 */
public class PecAltairImageData{
			
	public ArrayList<String> OffsetList = new ArrayList<String>();
	public ArrayList<String> TypeList = new ArrayList<String>();
	public ArrayList<String> EepromList = new ArrayList<String>();
	public ArrayList<String> ShmList = new ArrayList<String>();
	public ArrayList<String> ShmType = new ArrayList<String>();
}

/**
 * Pads eepromdata with blank rows or "-" so that both diff sets match
 * @param ed1
 * @param ed2
 */
protected void padEepromData(PecAltairImageData ed1, PecAltairImageData ed2) {
	
		// Walks both lists over the odd indexes (the CSR addresses) like a merge of two ascending
		// address runs. The side with the larger address gets a "-" address and data pair
		// inserted, which shifts its own entry two places to meet the other side's next address.
		boolean doCompare;
    	int index2 = 1;
		int i_v1 = 0;
    	int i_v2 = 0;
    	// Continues while either list still has an address. The two counters advance together, and
    	// each insertion moves the lists so they stay in step.
    	for(int i = 1; i < ed1.EepromList.size() || index2 < ed2.EepromList.size(); i+=2,index2+=2) {
    		
    		// A comparison is made only while both lists still have an address at this position.
    		doCompare = i < ed1.EepromList.size() & index2 < ed2.EepromList.size();
    		if(doCompare) {
    			//Parsing fails if the data is "-"
    			try {
    				// Spaces are removed before the hex parse, so "12 34 " reads as 0x1234. A
    				// failed parse leaves the value from the earlier pair in place.
    				i_v1 = Integer.parseInt(ed1.EepromList.get(i).replace(" ", ""),16);
    				} catch (Exception e) {
    					Constants.LOGGER.log(Level.FINE, "Exception parsing eepromData1!", e);
    				}
    			try {
    				i_v2 = Integer.parseInt(ed2.EepromList.get(index2).replace(" ", ""),16);
    				} catch (Exception e) {
    					Constants.LOGGER.log(Level.FINE, "Exception parsing eepromData2!", e);
					}
    		}
    		
    		// Example: the first list has addresses 0x0010 and 0x0020, the second has only 0x0020.
    		// At index 1, 0x0010 < 0x0020, so the second list gets "-" at indexes 1 and 2. At
    		// index 3, both read 0x0020 and nothing is inserted.
    		if(doCompare & i_v1 > i_v2) {
	    		ed1.EepromList.add(i,"-");
	    		ed1.TypeList.add(i,ed2.TypeList.get(index2));
	    		ed1.OffsetList.add(i,ed2.OffsetList.get(index2));
	    		ed1.EepromList.add(i+1,"-");
	    		ed1.TypeList.add(i+1,ed2.TypeList.get(index2+1));
	    		ed1.OffsetList.add(i+1,ed2.OffsetList.get(index2+1));
	    	} else if(doCompare & i_v1 < i_v2) {
				// The placeholders copy the other side's type and offset, so the row labels still
				// line up.
				ed2.EepromList.add(index2, "-");
	    		ed2.TypeList.add(index2, ed1.TypeList.get(i));
	    		ed2.OffsetList.add(index2, ed1.OffsetList.get(i));
	    		ed2.EepromList.add(index2+1, "-");
	    		ed2.TypeList.add(index2+1, ed1.TypeList.get(i+1));
	    		ed2.OffsetList.add(index2+1, ed1.OffsetList.get(i+1));
	    	} else if(i >= ed1.EepromList.size()) {
	    		// The first list has run out, so placeholders carrying the second list's types and
	    		// offsets are appended at its end.
	    		ed1.EepromList.add("-");
	    		ed1.TypeList.add(ed2.TypeList.get(index2));
	    		ed1.OffsetList.add(ed2.OffsetList.get(index2));
	    		if (index2+1 < eeprom2Data.EepromList.size()) {
	    			ed1.EepromList.add("-");
	    			ed1.TypeList.add(ed2.TypeList.get(index2+1));
	    			ed1.OffsetList.add(ed2.OffsetList.get(index2+1));
	    			
	    		}
	    	} else if(index2 >= ed2.EepromList.size()) {
				// The second list has run out, so a "-" address and data pair is appended, copying
				// the first list's labels.
				ed2.EepromList.add("-");
	    		ed2.TypeList.add( ed1.TypeList.get(i));
	    		ed2.OffsetList.add(ed1.OffsetList.get(i));
				ed2.EepromList.add("-");
	    		ed2.TypeList.add(ed1.TypeList.get(i+1));
	    		ed2.OffsetList.add(ed1.OffsetList.get(i+1));
	    	}
				

	}
    
}
    

	
	/**
	 * Turns one byte image into display strings in two-digit hex. The header bytes are listed in
	 * order, and each CSR address, CSR data and SHM data group is reversed so its last byte comes
	 * first. The CSR area stops adding rows at lengthField, and the SHM area is parsed only when
	 * shmByteCntOut is non-zero.
	 */
	protected void constructPanelData(PecAltairImageData altairDiff, int[] data, long shmStart, long shmByteCntOut) throws PdeException{

		DiffRowType rowType = DiffRowType.Header;
		int i = 0;
		int offset = 0;
		int cnt = 0;
		StringBuffer hexData = new StringBuffer();
	    String offsetData = "";
	    int lengthField = 0;
	    // The image must reach at least shmStart, where the CSR loop stops.
	    PdeAssertion.Assert(data.length >= shmStart, "data.Length >= shmStart");
	    // Example: with data[2] 0x10 and data[3] 0x00, lengthField is 16 + 4 = 20.
	    lengthField = (data[CSR_LEN_OFFSET] | data[CSR_LEN_OFFSET + 1] << 8) + HEADER_SIZE;
	    
	    // The holder is reused, so earlier rows are removed before parsing.
	    altairDiff.OffsetList.clear();
	    altairDiff.TypeList.clear();
	    altairDiff.EepromList.clear();
	    altairDiff.ShmList.clear();
	    altairDiff.ShmType.clear();
	    	    
	    // An image shorter than the header gives a shorter header row, and an empty image gives
	    // none.
	    for (i = 0; i < HEADER_SIZE && i < data.length ; i++) {

                hexData.append(String.format("%02X", (Object) (data[i] & 0xFF)) + " ");

        }
        if (hexData.length() != 0) {
        	
	        altairDiff.EepromList.add(hexData.toString());
        
	        // Offsets are shown as eight hex digits with an "h" suffix. The header starts at
	        // 00000000h.
	        offsetData = String.format("%08X", (Object) offset) + "h";
	        altairDiff.OffsetList.add(offsetData);
	        offset += HEADER_SIZE;    
	        altairDiff.TypeList.add(getRowTypeStrings()[rowType.ordinal()]);
        }
        
        
        // The first CSR entry is an address. The switch below alternates address and data.
        rowType = DiffRowType.Address;
        cnt = CSR_ADDR_SIZE;
        
        // Bytes before shmStart are read in groups. Groups at or past lengthField produce an empty
        // string and no row, but i and the offset still advance.
        while(i < shmStart) {
            hexData = new StringBuffer();
            for (int j = 0; j < cnt && i + j < lengthField; j++) {

				// Inserting each byte at the front reverses the group. For example, bytes 0x34
				// 0x12 give "12 34 ", and 0x78 0x56 0x34 0x12 give "12 34 56 78 ".
				hexData = hexData.insert(0, String.format("%02X", data[i + j]) + " ");

            }

            if (hexData.length() != 0) {
            	altairDiff.EepromList.add(hexData.toString());

                offsetData = String.format("%08X", (Object) offset) + "h";
                altairDiff.OffsetList.add(offsetData);
                offsetData += rowType.ordinal();
                altairDiff.TypeList.add(getRowTypeStrings()[rowType.ordinal()]);
            }

            // The index and offset move by a full group even when the group was cut short, so the
            // next group starts at the planned position.
            i += cnt;
            offset += cnt;

            // Any row type other than Address or Data here means the alternation was broken, and a
            // PdeException is thrown.
            switch (rowType) {
                case Address:
                    rowType = DiffRowType.Data;
                    cnt = CSR_DATA_SIZE;
                    break;
                case Data:
                    rowType = DiffRowType.Address;
                    cnt = CSR_ADDR_SIZE;
                    break;
                default:
                    throw new PdeException("Invalid state.");
            
        }
        }
        
     // Process SHM
        if (shmByteCntOut != 0L) {
            // The SHM header is read from where the CSR loop stopped, up to lengthField +
            // SHM_HEADER_SIZE, with its bytes listed in order.
            hexData = new StringBuffer("");
            rowType = DiffRowType.ShmHeader;
            cnt = SHM_HEADER_SIZE; 
            
            // The bound on data.length keeps the header read inside the image.
            for (; i < SHM_HEADER_SIZE + lengthField && i < data.length; i++) {
            	hexData.append(String.format("%02X", data[i]) + " ");
            }
            if (hexData.length() != 0) {
            	altairDiff.ShmList.add(hexData.toString());
            	offset += SHM_HEADER_SIZE;
            	altairDiff.ShmType.add(getRowTypeStrings()[rowType.ordinal()]);
            }
            

            // After the header, SHM data is read in 4-byte groups up to lengthField +
            // shmByteCntOut + SHM_HEADER_SIZE. The last group may be shorter.
            rowType = DiffRowType.ShmData;
            cnt = CSR_DATA_SIZE;

            // Shared data follows the SHM header
            while (i < lengthField + shmByteCntOut + SHM_HEADER_SIZE) {
                hexData = new StringBuffer();

                //Limit bytes per row
                for (int j = 0; j < cnt && i + j < lengthField + shmByteCntOut + SHM_HEADER_SIZE; j++) {

                	// Each SHM group is reversed like the CSR groups.
                	hexData = hexData.insert(0, String.format("%02X", data[i + j]) + " ");

                }

                // Only non-empty groups add a value, a type and an offset. Here the offset is
                // appended to the shared OffsetList.
                if (hexData.length() != 0) {

                	altairDiff.ShmList.add(hexData.toString());

                    offsetData = String.format("%08X", (Object) offset) + "h";
                    altairDiff.OffsetList.add(offsetData);
                    
                    altairDiff.ShmType.add(rowTypeStrings[rowType.ordinal()]);
                }

                i += cnt;
                offset += cnt;

                // SHM data is the only valid state in this loop, and any other state throws.
                switch (rowType) {
                    case ShmData:
                        break;
                    default:
                        throw new PdeException("Invalid state.");
                }
            }

        }

       
	}

/**
 * One table row: the row type, the first device's value, the second device's value, and whether
 * they differ. A missing side holds "-".
 */
public class PecAltairDiffRow {
	public String type;
	public String value0;
	public String value1;
	public boolean isDifferent;
	
    /**
     * Joins every field, isDifferent included, for logging and debugging.
     */
    @Override
    public String toString(){
            return "AltairDiffRow :: " + type + " | " + value0 + " | " + value1 + " | " + isDifferent;
    }

}

}
