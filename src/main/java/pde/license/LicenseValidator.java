/*
 * Reads a license file, checks it against the public certificate on the classpath, and exposes its
 * content and device list. setLicenseFile installs the file in the manager and keeps the verified
 * PlxLicenseContent. validate and getSupportedDeviceList read that stored content, so they need a
 * successful setLicenseFile first, either directly or through the File constructor. main runs
 * these steps in order on a given path, or on PDELicense.lic in the working directory.
 */
package pde.license;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public class LicenseValidator {

    /**
     * Must match the issuer text in LicenseGenerator, because validate compares the two with
     * equals.
     */
    private X500Principal issuer = new X500Principal("CN=vendor.example, " +
                    "L=Springfield, " + "ST=XX,  " + "OU=Engineering, " +
                    "O=Example Devices, " + "C=US");

    /**
     * The public keystore holds only the certificate under alias pdepubliccert and is read from
     * the classpath root. Its key password is null because verifying needs no private key.
     */
    private static final KeyStoreParam publicKeyStoreParam =
        new KeyStoreParam() {
                public InputStream getStream() throws IOException {
                    String resourceName = "/pdePublicCerts.store";
                    InputStream in =
                        getClass().getResourceAsStream("/pdePublicCerts.store");
                    if (in == null) {
                        throw new FileNotFoundException("/pdePublicCerts.store");
                    }
                    return in;
                }

                public String getAlias() {
                    return "pdepubliccert";
                }

                public String getStorePwd() {
                    return "<STORE_PASSWORD>";
                }

                public String getKeyPwd() {
                    return null;
                }
            };

    /**
     * Must equal the generator's cipher_param_password, since that password encrypted the license
     * file.
     */
    private static final CipherParam cipherParam =
        new CipherParam() {
            public String getKeyPwd() {
                return "<CIPHER_PASSWORD>";
            }
        };

    /**
     * Static and shared by every instance. The subject is a fixed string, unlike the generator's,
     * which comes from the app_name property. The Preferences node is the pde.license package
     * node, which LicenseGenerator also uses.
     */
    public static final LicenseParam licenseParam =
        new LicenseParam() {
                public String getSubject() {
                    return "Pex Device Editor";
                }

                public java.util.prefs.Preferences getPreferences() {
                    return java.util.prefs.Preferences.userNodeForPackage(LicenseValidator.class);
                }


                public KeyStoreParam getKeyStoreParam() {
                    return publicKeyStoreParam;
                }

                public CipherParam getCipherParam() {
                    return cipherParam;
                }
            };
    
    private PlxLicenseContent plxLicenseContent;
    /**
     * Each instance builds its own manager, but all of them use the shared static params.
     */
    private LicenseManager licenseManager = new LicenseManager(licenseParam);

    public LicenseValidator() {}
    
    public LicenseValidator(File licenseFile) throws Exception {
        this();
        setLicenseFile(licenseFile);
    }
    
    /**
     * Existence is checked first, so a missing file yields a message with its absolute path.
     * install reads the file and verify returns the license content. The cast requires the license
     * to have been stored as a PlxLicenseContent; anything else raises ClassCastException.
     */
    public void setLicenseFile(File licenseFile) throws Exception {
        if (!licenseFile.exists()) {
            throw new Exception("File " + licenseFile.getAbsolutePath() + " does not exist.");
        }
        
        licenseManager.install(licenseFile);
        LicenseContent lc = licenseManager.verify(); 
        plxLicenseContent = (PlxLicenseContent) lc;
    }
    
    public PlxLicenseContent getLicenseContent() {
        return plxLicenseContent;
    }
    
    /**
     * Checks the issuer first, then expiry; a license whose notAfter instant has passed throws.
     * Only these two conditions are tested here.
     */
    public void validate() throws Exception {
        if (!plxLicenseContent.getIssuer().equals(issuer)) {
            System.out.println("Expected issuer is : " + issuer);
            System.out.println("Actual issuer is   : " + plxLicenseContent.getIssuer());
            throw new Exception("License not issued by Example Devices.");
        } else if (plxLicenseContent.getNotAfter().before(new Date())) {
            throw new Exception("License has expired on " + plxLicenseContent.getNotAfter() + ".");
        }
    }
    
    /**
     * Puts a '|' after every device name. For example, {"A","B"} gives "A|B|", and an empty array
     * gives an empty string.
     */
    public String getSupportedDeviceList() {
        String[] devices = plxLicenseContent.getSupportedDevices();
        StringBuffer devString = new StringBuffer();
        for (String s : devices) {
            devString.append(s).append("|");
        }
        return devString.toString();
    }

    public static void main(String[] args) throws Exception {
        File licenseFile = null;
        if (args.length < 1) {
            licenseFile = new File("PDELicense.lic");
        } else {
            licenseFile = new File(args[0]);
        }
        LicenseValidator validator = new LicenseValidator(licenseFile);
        validator.validate();
        System.out.println(validator.getSupportedDeviceList());
    }

}
