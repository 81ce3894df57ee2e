package pde.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pde.Constants;
import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;

/**
 * Singleton holding the configuration settings, read either from the
 * builder xml file or from pde.properties.
 */

public class PdeConfigSettingMgr {
	
	// Retrieve Singleton configuration manager  
	public static PdeConfigSettingMgr getSettingMgr() {
		return mgr;
	}

	// Create and Store the Singleton Object for use by PDE Calling Applications
	public static void create(String absolutePath) {
		// The absolutePath argument is ignored; the settings file paths are fixed and relative to
		// the working directory. Each call replaces the previous instance.
		mgr = new PdeConfigSettingMgr();   
	}

	/**
	 * Stays null until create() runs, so getSettingMgr() returns null before then.
	 */
	private static PdeConfigSettingMgr mgr = null;
	
	// Settings here
	private String settingFile = "../xml/pde/builder/pde_builder_cfg.xml";
	private HashMap<String, String> settingFileMap; 
	private Properties properties;

	// Create Single Instance of SettingManager 
	private PdeConfigSettingMgr() {
		// Only one source is read: when the builder xml exists, pde.properties is never loaded and
		// the mode flags below keep their defaults.
		boolean builderCfgExists = new File( settingFile ).exists();
		if( builderCfgExists ) {
			readSettings();
		} else {
			readProperties();			
		}
	}
	
	/**
	 * Retrieves a setting from xml or pde.properties file
	 * @param cfgKey Key to search for
	 * @return Setting value from map, otherwise null 
	 */
	public String getCfgSetting( String cfgKey ) {
		String settingValue = null;
		if( settingFileMap!=null && settingFileMap.containsKey( cfgKey ) ) {
			settingValue = settingFileMap.get( cfgKey );
		} 
		// A key present in the xml with a null value still falls through to the properties; any
		// non-null xml value, even empty, wins.
		if( settingValue==null && properties!=null ) {   // not found in xml, therefore check in pde.properties
			settingValue = properties.getProperty( cfgKey );
		}
		return settingValue;
	}
	
	private void readProperties()
	{
		properties = new Properties();
		try {
			properties.load( new FileInputStream( "../conf/pde.properties" ) );
		} catch (IOException e) {
			Constants.LOGGER.log( Level.SEVERE, "Cannot read pde.properties file", e );
			// On a read failure, properties stays an empty object, so lookups return null instead
			// of failing.
			return;
		}
		
		// read internal mode flag
		String str = properties.getProperty("Internal_Mode_Enabled");
		if(str != null)
			PdeCommons.INTERNAL_MODE_ENABLED = !str.equalsIgnoreCase("off");

		/************ EYE MASK ON/OFF **************/
		str = properties.getProperty("Eye_Mask");
		if(str != null)
			PdeCommons.EYE_MASK_ENABLED = str.equalsIgnoreCase("on");
		
		/************ LANE ERROR ON/OFF **************/
		str = properties.getProperty("Lane_Error");
		if(str != null)
			PdeCommons.BER_ENABLED = str.equalsIgnoreCase("on");
	}
	
	/**
	 * Helper method to read settings
	 * @return true if settings loaded up w/o error, false otherwise.
	 */
	private boolean readSettings() {
		// read settings from XML
		Document settingsReader = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			DocumentBuilder builder = factory.newDocumentBuilder();
			// These two setters run after the builder is created, so that builder does not use
			// them.
			factory.setValidating( false );
			factory.setNamespaceAware(false);
			settingsReader = builder.parse( settingFile );
		} catch( FileNotFoundException fe ) {
			PdeLogHandler.logError( PdeLogHandler.LoggerMode.FILE, fe );
			return false;
		} catch( Exception e ) {
			PdeLogHandler.logError( PdeLogHandler.LoggerMode.FILE, "PDE Error", "Error in parsing settings file " + settingFile, e );
			return false;
		}

		settingFileMap = new HashMap<String, String>();  // Initialize map
		// The root element is taken, so a comment or processing instruction before it is skipped.
		Node rootElement = settingsReader.getDocumentElement();
		NodeList childNodes = rootElement.getChildNodes();
		String Key, Value;
		// Index 0 is always skipped, so a first child element with no whitespace before it is
		// never stored. Only element children are kept, and a repeated tag name keeps its last
		// value.
		for( int i=1; i<childNodes.getLength(); i++ ) {  //NOTE START i=1
			Node n = childNodes.item( i );
			int nodeType = n.getNodeType();
			switch( nodeType ) {
			case Node.ELEMENT_NODE:
				Key = n.getNodeName();
				Value = n.getTextContent();
				settingFileMap.put(Key, Value);
			}
		}
		return true;
	}
}
