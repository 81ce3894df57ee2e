/*
 * Extends the library's license content with the list of supported device names that the generator
 * writes into each license and the validator reads back. The getter and setter pair makes the list
 * a bean property alongside the inherited fields.
 */
package pde.license;

import de.schlichtherle.license.LicenseContent;

public class PlxLicenseContent extends LicenseContent {
    private  String[] supportedDevices;
    
     public void setSupportedDevices(String[] supportedDevices) {
        this.supportedDevices = supportedDevices;
      }
      
      public String[] getSupportedDevices() {
        return supportedDevices;
      }
}
