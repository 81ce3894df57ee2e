/*
 * Runs ParseRrm in its own process against a small exported manual that the test builds in a
 * temporary folder. The files sit under the fixed relative root that the parser reads from.
 * files.htm lists register titles with their page files. Each page comes from page() and carries a
 * breadcrumb naming the register type, an Offset cell and a bits table. The test checks the
 * RegNames.txt and RegFiles.txt that the parser writes into a TypeN folder for each type.
 */
package pde.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * ParseRrm run as a user runs it: its own process, in a folder holding the exported manual under
 * its fixed relative root.
 */
public class ParseRrmTest {

	/**
	 * The parser reads from this path relative to its working folder, so the test puts the tree
	 * under the temporary working folder.
	 */
	private static final String ROOT = "C:/Users/jdoe/Box Sync/workspace/project_docs/atlas/RRM/Atlas_RRM_21090611/Atlas RRM/";

	/**
	 * The breadcrumb text decides the TypeN output folder, the Offset cell gives the address, and
	 * each bits row gives a field's bits and name.
	 */
	private static String page(String crumb, String offset, String bits) {
		return "<html><body><div class=\"WebWorks_Breadcrumbs\"><a href=\"x.htm\">" + crumb + "</a></div>"
				+ "<table class=\"Invisible\"><tr><td>Offset:</td><td>" + offset + "</td></tr></table>"
				+ "<blockquote><table><tr><td>Bits</td><td>Name</td></tr>" + bits + "</table></blockquote></body></html>";
	}

	@Test
	public void writesRegisterNamesAndFilesPerType() throws Exception {
		File work = Files.createTempDirectory("rrm").toFile();
		File data = new File(work, ROOT + "wwhdata");
		data.mkdirs();
		// The third link points at t1.htm again, under a title that does not end in "Register";
		// the expected outputs hold no entry for it.
		Files.writeString(new File(data, "files.htm").toPath(), "<html><body>"
				+ "<a href=\"t1.htm\">Port Control Register</a>"
				+ "<a href=\"t0.htm\">Endpoint Status Register</a>"
				+ "<a href=\"t1.htm\">Overview</a></body></html>");
		Files.writeString(new File(data, "t1.htm").toPath(), page("Type 1 Port Register Configuration and Maps",
				"0x100 to 0x104", "<tr><td>3:0</td><td>Mode</td></tr><tr><td>31:4</td><td>Reserved</td></tr>"));
		Files.writeString(new File(data, "t0.htm").toPath(), page("Type 0 Global Endpoint Port-Specific Registers",
				"0x2_000", "<tr><td>0</td><td>Ready</td></tr>"));

		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), ParseRrm.class.getName())
				.directory(work).inheritIO().start();
		// Only the end of the process within 60 seconds is checked here; its exit code is not.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));

		File root = new File(work, ROOT);
		// Each RegNames.txt entry is a blank line, "Register> address=title" with a hex address
		// without 0x, then one "bits=name" line per field.
		assertEquals("\nRegister> 100=Port Control Register\n3:0=Mode\n31:4=Reserved\n"
				+ "\nRegister> 104=Port Control Register\n3:0=Mode\n31:4=Reserved\n",
				Files.readString(new File(root, "Type1/RegNames.txt").toPath()));
		// RegFiles.txt has one line per address with the 0x prefix, the page file and the title.
		assertEquals("0x100, t1.htm, Port Control Register\n0x104, t1.htm, Port Control Register\n",
				Files.readString(new File(root, "Type1/RegFiles.txt").toPath()));
		assertEquals("\nRegister> 2000=Endpoint Status Register\n0=Ready\n",
				Files.readString(new File(root, "Type0/RegNames.txt").toPath()));
		assertEquals("0x2000, t0.htm, Endpoint Status Register\n",
				Files.readString(new File(root, "Type0/RegFiles.txt").toPath()));
	}
}
