/*
 * Builds and writes signed license files for the application, taking its settings from a
 * properties file in the working directory. The constructor first loads those settings into
 * fields. It then wraps them in anonymous KeyStoreParam, CipherParam and LicenseParam objects and
 * hands the LicenseParam to a LicenseManager. These objects read the fields only when the library
 * calls them, so the values loaded at construction are the ones used when storing.
 * createLicenseFile fills a PlxLicenseContent with the holder, the issuer, a 50-year validity
 * window and the device list, and has the manager store it to the chosen file.
 */
package pde.license;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

public class LicenseGenerator {
    private static final String PROPERTIES_FILENAME = "PDELicenseServer.properties";
    private String appName;
    private String appVersion;
    private String dataFileExtension;
    private String licenseFileExtension;
    /**
     * The keystore and cipher settings are static, so every instance shares them, and they hold
     * whatever the most recent constructor loaded.
     */
    private static String keystoreFilename;
    private static String keystorePassword;
    private static String keyPassword;
    private static String alias;
    private static String cipherParamPassword;

    private final KeyStoreParam privateKeyStoreParam;
    private final CipherParam cipherParam;

    /**
     * Issuer name stamped into every license. LicenseValidator compares a license's issuer with
     * equals against a principal built from the same text, so the two strings must stay in step.
     */
    private X500Principal issuer = new X500Principal(
                "CN=vendor.example, " +
                "L=Springfield, " +
                "ST=XX,  " +
                "OU=Engineering, " +
                "O=Example Devices, " +
                "C=US");

    private LicenseParam licenseParam;
    private LicenseManager licenseManager;

    /**
     * Resolves the properties file against the working directory. A key missing from the file sets
     * its field to null. A read failure is only printed, so construction goes on with the fields
     * as they were before the call.
     */
    private void loadPropertiesFile() {
        File f = new File(PROPERTIES_FILENAME);
        System.out.println("Using properties file : " + f.getAbsolutePath());
        Properties properties = new Properties();
        try {
            FileInputStream in = new FileInputStream(PROPERTIES_FILENAME);
            properties.load(in);
            in.close();
            appName = properties.getProperty("app_name");
            appVersion = properties.getProperty("app_version");
            dataFileExtension = properties.getProperty("data_file_extension");
            licenseFileExtension = properties.getProperty("license_file_extension");
            
            keystoreFilename = properties.getProperty("keystore_filename");
            keystorePassword = properties.getProperty("keystore_password");
            alias = properties.getProperty("alias");
            keyPassword = properties.getProperty("key_password");
            
            cipherParamPassword = properties.getProperty("cipher_param_password");
            
        } catch (IOException e) {
            System.out.println("Cannot read properties file.");
            e.printStackTrace();
        }
    }

    public LicenseGenerator() {
        loadPropertiesFile();

        // The private keystore comes from the classpath, not the file system. keystore_filename is
        // prefixed with '/', so it names a resource at the classpath root. A missing resource
        // raises FileNotFoundException when the manager opens the stream.
        this.privateKeyStoreParam = new KeyStoreParam() {
            public InputStream getStream() throws IOException {
                String resourceName = keystoreFilename;
                InputStream in = getClass().getResourceAsStream("/"
                        + resourceName);
                if (in == null) {
                    System.err.println("Could not load file: "
                            + resourceName);
                    throw new FileNotFoundException(resourceName);
                }
                return in;
            }

            public String getAlias() {
                return alias;
            }

            public String getStorePwd() {
                return keystorePassword;
            }

            public String getKeyPwd() {
                return keyPassword;
            }
        };
        // Supplies the password the manager uses to encrypt the stored license file. It must equal
        // the cipher password LicenseValidator returns, or the file cannot be read back.
        this.cipherParam = new CipherParam() {
                public String getKeyPwd() {
                    return cipherParamPassword;
                }
            };

        // The subject is appName. The Preferences node is the user node for the pde.license
        // package, which is the same node LicenseValidator asks for because both classes live in
        // that package.
        this.licenseParam = new LicenseParam() {
                public String getSubject() {
                    return appName;
                }

                public java.util.prefs.Preferences getPreferences() {
                    return java.util.prefs.Preferences.userNodeForPackage(LicenseGenerator.class);
                }

                public KeyStoreParam getKeyStoreParam() {
                    return privateKeyStoreParam;
                }

                public CipherParam getCipherParam() {
                    return cipherParam;
                }
            };

        // Built last, after all three params exist, because the manager takes licenseParam and
        // reaches the other two through it.
        this.licenseManager = new LicenseManager(licenseParam);
    }

    /**
     * The holder is checked after the content object is created, so a null holder throws before
     * any field is set. Issued and notBefore share one instant, and the same Calendar is then
     * moved forward. For example, a license made at a given time in year Y expires at that same
     * day and time in year Y+50.
     */
    private LicenseContent createLicenseContent(X500Principal holder, String[] supportedDevices) throws Exception {
        PlxLicenseContent result = new PlxLicenseContent();
        if (holder == null) {
            throw new Exception("License holder information not set");
        }
        result.setHolder(holder);
        result.setIssuer(issuer);
        // Each license is for a single consumer of type "User".
        result.setConsumerAmount(1);
        result.setConsumerType("User");
        result.setInfo("License key for the " + appName + " application.");
        Calendar now = Calendar.getInstance();
        result.setIssued(now.getTime());
        result.setNotBefore(now.getTime());
        now.add(Calendar.YEAR, 50);
        result.setNotAfter(now.getTime());
        result.setSupportedDevices(supportedDevices);
        // The subject is taken from licenseParam, so it equals appName, matching what the manager
        // itself reports.
        result.setSubject(licenseParam.getSubject());
        return result;
    }

    
    /**
     * The manager signs the content with the private key described by privateKeyStoreParam and
     * writes it to licFile; the dates are then printed. Any exception, including the one for a
     * null holder, is printed and not rethrown, so this call gives the caller no sign of whether
     * the file was written.
     */
    public void createLicenseFile(X500Principal holder, String[] supportedDevices, File licFile) {        
        try {
            LicenseContent lic = createLicenseContent(holder, supportedDevices);
            licenseManager.store(lic, licFile);        
            System.out.println("Created License file " + licFile);
            System.out.println("Issued on  : " + lic.getIssued());
            System.out.println("Valid from : " + lic.getNotBefore());
            System.out.println("Expires on : " + lic.getNotAfter());
            System.out.println("\n\n");
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
