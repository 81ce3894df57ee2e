/*
 * Loads one device family's error register database into two sorted maps that share the same keys,
 * the register offsets. One map holds a bit mask parsed from bit-range text, and the other holds a
 * description. Each data line is comma-separated: a hex offset, a bit spec and an optional
 * description. Lines starting with // and blank lines are skipped. All parsing happens once, in
 * the constructor, and the getters return the filled maps.
 */
package pde.controls;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.TreeMap;
import java.util.logging.Level;

import pde.Constants;
import pde.device.lib.PdeDevice;

public class GlobalErrorRegisterList {

	/**
	 * Maps each offset to a bit mask; a later line with the same offset replaces the earlier entry
	 * in both maps.
	 */
	private TreeMap<Long, Integer>	errorBitsMap	= new TreeMap<Long, Integer>();
	private TreeMap<Long, String>	errorDescMap	= new TreeMap<Long, String>();

	public GlobalErrorRegisterList(PdeDevice.PdeDeviceFamily family) {

		// A missing or unreadable file raises an IOException that is only logged, leaving the maps
		// empty or partly filled.
		try (BufferedReader reader = new BufferedReader(new FileReader(new File(getErrorDbName(family))));) {
			String line = reader.readLine();
			while (line != null) {
				line = line.trim();
				if (line.startsWith("//") || (line.length() == 0) || line.matches("\\s+")) {
					// skip comments and blank lines
					line = reader.readLine();
					continue;
				}
				Long currentOffset = null;
				Integer currentBitMask = null;
				String description = "BRCM Error";
				String[] info = line.split(",");
				// Only a lowercase 0x prefix is accepted, so a line starting with 0X is ignored.
				if (info[0].startsWith("0x") && (info.length > 1)) {
					try {
						currentOffset = Long.decode(info[0].trim());
						// An offset that is not a multiple of 4 is logged but still stored.
						if ((currentOffset % 4) != 0) {
							Constants.LOGGER.log(Level.WARNING, "INVALID OFFSET : " + Long.toHexString(currentOffset));
						}
						// A line with an offset but no second field is skipped by the check above.
						currentBitMask = getBitMask(info[1].trim());
						if (info.length > 2) {
							description = info[2].trim();
						}
						else {
							description = "BRCM Error";
						}
					}
					catch (NumberFormatException nfe) {
						// If the offset parsed but the bit spec did not, the offset is still
						// stored below with a null mask and the default description.
						nfe.printStackTrace();
					}
				}
				// TreeMap rejects null keys, so lines without a valid offset are skipped
				if (currentOffset != null) {
					errorBitsMap.put(currentOffset, currentBitMask);
					errorDescMap.put(currentOffset, description);
				}
				line = reader.readLine();
			}
		}
		catch (IOException ioe) {
			Constants.LOGGER.log(Level.INFO, "Error in parsing capella2 error db...", ioe);
		}
	}

	private String getErrorDbName(PdeDevice.PdeDeviceFamily family) {

		// For example, a family printing as FooDeviceFamily gives the name foo and the path
		// PDE_PATH + "../db/pex_device_foo_error.db".
		String name = family.toString();
		name = name.replaceAll("DeviceFamily", "").toLowerCase();
		return Constants.PDE_PATH + "../db/pex_device_" + name + "_error.db";
	}

	/**
	 * Assuming that following formats can be received: 1 [2:1][0] 31 : 24 8 :2
	 **/
	private static Integer getBitMask(String str) {

		Integer bitMask = 0;
		str = str.trim();
		str = str.replace(" ", "");
		str = str.replace("\t", "");
		str = str.replace("][", ",");
		str = str.replaceAll("\\[", "");
		str = str.replaceAll("\\]", "");
		String[] fields = str.split(",");

		// Each field is a high:low range or a single bit. For example, "[2:1][0]" becomes "2:1,0",
		// setting bits 2 and 1, then bit 0, for a mask of 7. "31 : 24" sets bits 24 to 31, which
		// makes the Integer negative. If the low number is written first, the loop sets nothing
		// for that field.
		for (String field : fields) {
			String[] bitFields = field.split(":");
			int start = 0;
			// Integer.decode also accepts hex such as 0x1F; text that fails to parse throws
			// NumberFormatException to the caller.
			int end = Integer.decode(bitFields[0]);
			if (bitFields.length > 1) {
				start = Integer.decode(bitFields[1]);
			}
			else {
				start = end;
			}
			for (int i = start; i <= end; i++) {
				bitMask |= (1 << i);
			}
		}
		return bitMask;
	}

	/**
	 * Returns the internal map itself, so a caller's changes affect this object.
	 */
	public TreeMap<Long, Integer> getErrorRegisters() {

		return errorBitsMap;
	}

	public TreeMap<Long, String> getErrorRegDesc() {

		return errorDescMap;
	}

}
