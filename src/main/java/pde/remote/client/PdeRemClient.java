package pde.remote.client;

import java.rmi.Naming;
import java.time.Year;

import pde.Constants;
import pde.remote.lib.PDECAM_I2C_MODE_PROPS;
import pde.remote.lib.PdeRemCmnApi;
import pde.remote.lib.PdeRemLib;
import pde.utilities.PdeAPIErrorReturnedException;

public class PdeRemClient {

	/**
	 * One row of the help table: a placeholder for the option's value and its explanation. As a
	 * non-static inner class it can only be created through a PdeRemClient instance.
	 */
	public class HelpContext {
		public String argument;
		public String description;
	}

	/**
	 * Ordinals index both the help table and the argument-count array. INVALID comes last and its
	 * ordinal, 6, is the size of both, so a new option goes before it and needs entries in both
	 * tables and a case in printHelp.
	 */
	public static enum CMDLINE_OPTION {
		IP, PORT, TYPE,NAME,HELP,CONFIG,INVALID
	}

	/**
	 * Built once by getCmdHelpMenuList and null until then.
	 */
	private static HelpContext[] cmdHelpMenuList = null;
	/**
	 * Lengths of the longest argument and description strings, set by getCmdHelpMenuList. They
	 * stay 0 until it runs, and printHelp uses them as column widths.
	 */
	private static int maxArgWidth = 0;
	private static int maxDescWidth = 0;
	/**
	 * Built lazily by getArgCountList.
	 */
	private static int[] argCountList;

	/**
	 * Any lookup or remote failure other than PdeAPIErrorReturnedException leaves main through its
	 * throws clause.
	 */
	public static void main(String[] args) throws Exception {
		Constants.LOGGER.info("Starting Rem Server....");
		System.out.println("Current directory "+System.getProperty("user.dir"));

		System.setProperty("wrapper.config","./server/wrapper-pde.conf");
		System.out.println("4");
		
		 PdeRemLib stub = null;
	         // Lookup the registry of the specified host
	         System.out.println(
	             "@ Attempting to lookup registry at 127.0.0.1 on port 10025");
	         
	         // Naming.lookup throws if no registry answers at that address or nothing is bound
	         // under PdeRemServer. The result is cast to PdeRemLib.
	         stub = (PdeRemLib) Naming.lookup("rmi://127.0.0.1:10025/PdeRemServer");

			int num = stub.getNumberOfDevices();
			System.out.println("num devices = "+num);
			// getVersion is called statically on PdeRemCmnApi, not on the stub. A
			// PdeAPIErrorReturnedException here or from getI2cVersion is printed and the sequence
			// goes on.
			try{
				PdeRemCmnApi.getVersion();
			}catch(PdeAPIErrorReturnedException e1){
				e1.printStackTrace();
			}
			try{
				// Asks for the I2C version of port 0; the returned value is not kept.
				stub.getI2cVersion((short) 0);
			}catch(PdeAPIErrorReturnedException e2){
				e2.printStackTrace();
			}
			
			// The fields keep their defaults, so the scan is sent port 0, address 0 and clock rate
			// 0.
			PDECAM_I2C_MODE_PROPS i2cProps = new PDECAM_I2C_MODE_PROPS();
			
			stub.scanI2cSlaveDevice(i2cProps);
			
			// Read again after the scan so the two printed counts can be compared.
			num = stub.getNumberOfDevices();
			System.out.println("num devices = "+num);
	}

	static boolean parseCmdArgs(String[] args) {
		return false;
	}
	
	/**
	 * Reads cmdHelpMenuList and both width fields as they stand, so getCmdHelpMenuList must have
	 * run first. The width adds 30 columns to the two widest strings: with the current strings
	 * those are 18 and 67, giving 115.
	 */
	public static void printHelp() throws Exception {
		HelpContext[] hc = cmdHelpMenuList;
		int width = maxArgWidth+maxDescWidth+16+14;
		Year year = Year.now();
		// Each insert puts its character at index 0, so the line is built right to left as '+',
		// width-2 dashes, '+', which is width characters in total.
		StringBuffer delimLine = new StringBuffer(width);
		delimLine.insert(0,  "+");
		for(int i = 0; i < width-2; i++) {
			delimLine.insert(0,  '-');
		}
		
		delimLine.insert(0,  "+");
		// Same shape as delimLine, but framed with '|'.
		StringBuffer blankLine = new StringBuffer(width);
		blankLine.insert(0,  "|");
		for(int i = 0; i < width-2; i++) {
			blankLine.insert(0,  '-');
		}
		
		blankLine.insert(0,  "|");
		System.out.println(delimLine);
		System.out.println(blankLine);
		System.out.println("|"+String.format("%1$-"+width+"s", " pde_device_cmd.exe")+"|");
		// The year is format argument 2 and is used twice.
		System.out.println("|"+String.format(" © %2$s %1$-"+width+"s  %2$s", "Acme Devices.  All Rights Reserved. The term “Acme Devices” refers to Acme Devices Inc. and/or its subsidiaries.", year)+"|");
		System.out.println(blankLine);
		System.out.println(delimLine);
		System.out.println("|"+String.format("%1$-"+width+"s", " usage:  pde_device_cmd  --opt1=val1 --opt2=val2 ... --optN=valN")+"|");
		System.out.println(delimLine);
		System.out.println("|"+String.format("%1$-16s","Option")+"|");
		System.out.println(delimLine);
		// Row i is labelled with the constant whose ordinal is i, matching how getCmdHelpMenuList
		// filled the array. The array holds INVALID.ordinal() entries, so INVALID is never
		// reached, and the default case throws only if a constant added before INVALID has no case
		// here.
		for(int i = 0; i < hc.length; i++) {
			CMDLINE_OPTION opt = CMDLINE_OPTION.values()[i];
			switch(opt) {
			case PORT:
			case HELP:
			case TYPE:
			case NAME:
			case IP:
			case CONFIG:
				// Option names are padded to 16 columns and the other two cells to the measured
				// maxima, so all rows line up.
				System.out.println("|"+String.format("%1$-16s", opt.toString())+"|"+
							String.format("%1$-"+maxArgWidth+"s",hc[i].argument)+"|"+
						   String.format("%1$-"+maxDescWidth+"s",hc[i].description)+"|");
				break;
			default:
				String msg = "Unknown command line option: "+opt+", PrintHelp(...)";
				throw new Exception(msg);
			}
		}
		
		StringBuffer bufferLine = new StringBuffer();
		bufferLine.insert(0, "+");
		for(int i = 0; i < width; i++) {
			bufferLine.insert(0, "-");
		}
		bufferLine.insert(0, "+");
	}

	public static HelpContext[] getCmdHelpMenuList() {
		if(cmdHelpMenuList == null) {
			// One entry for each option before INVALID, indexed by ordinal.
			cmdHelpMenuList = new HelpContext[CMDLINE_OPTION.INVALID.ordinal()];
			// HelpContext is an inner class, so its entries need an enclosing instance
			PdeRemClient client = new PdeRemClient();
			for(int i = 0; i < cmdHelpMenuList.length; i++) {
				cmdHelpMenuList[i] = client.new HelpContext();
			}
			cmdHelpMenuList[CMDLINE_OPTION.IP.ordinal()].argument = "<IP Addr>";
			cmdHelpMenuList[CMDLINE_OPTION.IP.ordinal()].description = "specifies remote machine, i.e. --ip=127.0.0.1";
			cmdHelpMenuList[CMDLINE_OPTION.PORT.ordinal()].argument = "<Http Port number>";
			cmdHelpMenuList[CMDLINE_OPTION.PORT.ordinal()].description = "specifies port number for remote object, i.e. --port=10020";
			cmdHelpMenuList[CMDLINE_OPTION.TYPE.ordinal()].argument = "<remote object>";
			cmdHelpMenuList[CMDLINE_OPTION.TYPE.ordinal()].description = "name of remote object, i.e. --rem_type=PdeRemPam";
			cmdHelpMenuList[CMDLINE_OPTION.NAME.ordinal()].argument = "<remote object>";
			cmdHelpMenuList[CMDLINE_OPTION.NAME.ordinal()].description = "name of remote object, i.e. --rem_type=PdePamObject";
			cmdHelpMenuList[CMDLINE_OPTION.CONFIG.ordinal()].argument = "<xml config file>";
			cmdHelpMenuList[CMDLINE_OPTION.CONFIG.ordinal()].description = "static xml configuration file, i.e. --config=Xml/pde_rem_client.xml";
			cmdHelpMenuList[CMDLINE_OPTION.HELP.ordinal()].argument = "<none>";
			cmdHelpMenuList[CMDLINE_OPTION.HELP.ordinal()].description = "print help menu, i.e. --help";
			
			// Widths are measured only on this first call; later calls return the cached array
			// without touching them.
			for(HelpContext hc : cmdHelpMenuList) {
				if(hc.description.length() > maxDescWidth) {
					maxDescWidth = hc.description.length();
				}

				if(hc.argument.length() > maxArgWidth) {
					maxArgWidth = hc.argument.length();
				}
			}

		}
		return cmdHelpMenuList;
	}

	/**
	 * Number of values each option takes, indexed by ordinal: 1 for every option except HELP,
	 * which takes 0. Built on the first call and cached.
	 */
	public static int[] getArgCountList() {
		if(argCountList == null) {
			argCountList = new int[CMDLINE_OPTION.INVALID.ordinal()];
			argCountList[CMDLINE_OPTION.IP.ordinal()] = 1;
			argCountList[CMDLINE_OPTION.PORT.ordinal()] = 1;
			argCountList[CMDLINE_OPTION.TYPE.ordinal()] = 1;
			argCountList[CMDLINE_OPTION.NAME.ordinal()] = 1;
			argCountList[CMDLINE_OPTION.CONFIG.ordinal()] = 1;
			argCountList[CMDLINE_OPTION.HELP.ordinal()] = 0;
		}
		return argCountList;
	}


}
