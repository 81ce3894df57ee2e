/*
 * Checked exception carrying only a message, with a nested enum naming one exception kind.
 */
package pde.device.lib;

public class DeviceProxyException extends Exception {

    public static enum DevExceptionType {

        InvalidDeviceProxy
    };

    public DeviceProxyException(String msg) {
        super(msg);
    }
}
