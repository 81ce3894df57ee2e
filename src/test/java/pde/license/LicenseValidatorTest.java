package pde.license;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The licence check: no public certificate store or key ships, so every licence is refused.
 */
public class LicenseValidatorTest {

	@Test
	public void mainRefusesLicenceWithValidatorError() throws Exception {
		File lic = File.createTempFile("PDELicense", ".lic");
		// The file is removed when the JVM ends.
		lic.deleteOnExit();
		Files.write(lic.toPath(), new byte[] {0x50, 0x44, 0x45, 0x01, 0x02, 0x03});
		try {
			LicenseValidator.main(new String[] {lic.getAbsolutePath()});
			fail("a licence was accepted");
		} catch (Exception e) {
			// The whole cause chain goes into the failure message, one cause per line.
			String chain = "";
			for (Throwable t = e; t != null; t = t.getCause())
				chain += t + "\n";
			// the licence library refuses it before any device list is printed
			assertTrue(chain, chain.startsWith("de.schlichtherle.license."));
		}
	}
}
