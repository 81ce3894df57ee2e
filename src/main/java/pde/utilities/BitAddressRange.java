/*
 * Serializable pair of byte bounds, Low and High, for a bit range.
 */
package pde.utilities;

import java.io.Serializable;

public class BitAddressRange implements Serializable{
    public byte Low;
    public byte High;
}
