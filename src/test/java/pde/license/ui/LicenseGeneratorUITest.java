package pde.license.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pde.license.LicenceToolDriver;
import pde.license.LicenseValidator;

/**
 * The licence generator run the way its user runs it: in a folder holding dev_list.txt and
 * PDELicenseServer.properties, with the private keystore that the properties name on its
 * classpath. The keystore is a throwaway one made here with keytool in a temp folder, which only
 * the generator's own JVM (a child of this one) has on its classpath; the folder is deleted after.
 */
public class LicenseGeneratorUITest {

	private Path dir;

	@Before
	public void makeFolder() throws Exception {
		dir = Files.createTempDirectory("pde-generator").toRealPath();
	}

	@After
	public void deleteFolder() throws Exception {
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	@Test
	public void generateSignsWithSuppliedKeystoreAndValidateReportsRefusal() throws Exception {
		// Fresh random passwords on each run; they live only in this temp folder.
		String storePwd = "s" + UUID.randomUUID().toString().replace("-", "");
		String keyPwd = "k" + UUID.randomUUID().toString().replace("-", "");
		// The running JDK's keytool makes a DSA key pair, valid for one day, in a JKS store inside
		// the temp folder.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", "throwaway-private.keystore", "-storetype", "JKS", "-storepass", storePwd, "-keypass", keyPwd,
				"-alias", "throwaway", "-keyalg", "DSA", "-keysize", "1024", "-validity", "1", "-dname", "CN=throwaway")
				.directory(dir.toFile()).inheritIO().start();
		// waitFor blocks until keytool ends; a nonzero exit fails here, before the generator runs.
		assertTrue(keytool.waitFor() == 0);
		// The properties name the keystore, alias and both passwords just made.
		Files.write(dir.resolve("PDELicenseServer.properties"), List.of("app_name=Pex Device Editor", "app_version=1",
				"data_file_extension=dat", "license_file_extension=lic", "keystore_filename=throwaway-private.keystore",
				"keystore_password=" + storePwd, "alias=throwaway", "key_password=" + keyPwd,
				"cipher_param_password=c" + UUID.randomUUID().toString().replace("-", "")));
		// A comment line, then device ids; only the ids appear in the generator's list.
		Files.write(dir.resolve("dev_list.txt"), List.of("# devices", "8717", "8796"));

		// The temp folder is both the working folder and the extra classpath entry, so the
		// generator finds the properties and the keystore.
		String out = LicenceToolDriver.run(dir.toFile(), dir.toFile(), "generator", "customer.lic");
		File lic = dir.resolve("customer.lic").toFile();
		String refusal = null;
		try {
			// The expected refusal comes from the validator in this JVM, checking the file the
			// generator wrote.
			new LicenseValidator(lic);
			fail("the licence was accepted");
		} catch (Exception e) {
			refusal = e.getLocalizedMessage();
		}
		assertNotNull(refusal);
		assertTrue(out, out.contains("DRIVER devices: [8717, 8796]\n"));
		assertTrue(out, out.contains("Created License file " + lic + "\n"));
		assertTrue(out, out.contains("DRIVER written: " + lic.length() + " bytes\n") && lic.length() > 0);
		// the generator shows the result through the validator, then File > Validate License does
		assertTrue(out, out.contains("DRIVER generate: Validation Error: " + refusal + "\n"));
		assertTrue(out, out.contains("DRIVER validate: Validation Error: " + refusal + "\n"));
	}

	@Test
	public void missingDeviceListShowsErrorAndWindowOpens() throws Exception {
		// The folder is still empty here, so dev_list.txt is missing.
		String out = LicenceToolDriver.run(dir.toFile(), null, "generator-missing");
		assertTrue(out, out.contains("DRIVER start: Read error: Could not find file " + dir.resolve("dev_list.txt") + "\n"));
		// With the file missing, the device list stays null.
		assertTrue(out, out.contains("DRIVER devices: null\n"));
	}
}
