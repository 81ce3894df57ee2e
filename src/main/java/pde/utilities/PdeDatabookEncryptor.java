package pde.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import pde.Constants;

/**
 * Installs the per-device HTML databooks into the doc folders.
 *
 * Written for this build: the original class was not part of the source. The databooks are the
 * product's own protected resources; none is shipped or decoded here and no decoder is written,
 * so no databook is ever installed and the document views stay off (see
 * PdeDocManager.isDocEnabled). Only a plain .zip doc folder can be unpacked.
 */
public class PdeDatabookEncryptor {

	/**
	 * Would install the databooks of the licensed devices; logs that none is installed.
	 * 
	 * @param validDevices upper-case device names from the license
	 */
	public static void installDatabooks(ArrayList<String> validDevices) {
		// Only logs. A null list is printed as "null".
		Constants.LOGGER.info("No databook is installed (devices: " + validDevices + ")");
	}

	/**
	 * No databook is ever installed, so there are no databook files.
	 * 
	 * @param device upper-case device name
	 * @return always false
	 */
	public static boolean databookFilesExist(String device) {
		return false;
	}

	/**
	 * Would unpack the databook of one device; logs that none is installed.
	 * 
	 * @param device upper-case device name
	 */
	public static void extractDatabook(String device) {
		Constants.LOGGER.info("No databook is installed for " + device);
	}

	/**
	 * Unzips a .zip file into the target folder, creating the folder. Errors are logged.
	 */
	public static void extractFile(File zipFile, File targetDir) {
		try (ZipFile zip = new ZipFile(zipFile)) {
			// The trailing separator matters: without it, a sibling folder whose name starts with
			// the target's name (e.g. doc and doc2) would pass the check.
			String targetPath = targetDir.getCanonicalPath() + File.separator;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File outFile = new File(targetDir, entry.getName());
				// Entries may not point outside the target folder (e.g. "../x").
				if (!outFile.getCanonicalPath().startsWith(targetPath)) {
					// The first such entry ends the whole extraction. Files written before it stay
					// on disk.
					throw new IOException("Zip entry outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					outFile.mkdirs();
					continue;
				}
				// A zip may list files without separate directory entries, so the parent folder is
				// created for every file.
				outFile.getParentFile().mkdirs();
				// FileOutputStream overwrites an existing file of the same name.
				try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(outFile)) {
					in.transferTo(out);
				}
			}
		} catch (IOException e) {
			// Errors are only logged, so the caller cannot tell a partial extraction from a
			// complete one.
			Constants.LOGGER.log(Level.WARNING, "Could not extract " + zipFile.getPath() + " to " + targetDir.getPath(), e);
		}
	}
}
