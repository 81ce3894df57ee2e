package pde.controls;

import java.awt.geom.Point2D;
import java.io.Serializable;

/**
 * Data structure used to store a point for the SerDes Eye test. It contains the
 * x and y values of the point as well as the error rate associated with it.
 */
public class SerdesPointPair extends Point2D.Double implements Serializable{
    
    /**
     * The error rate associated with this point.
     */
    public long error;
    
    /**
     * Constructs a new SerDesPointPair using the designated values.
     * @param ix the x value of the point
     * @param iy the y value of the point
     * @param err the error rate associated with the point
     */
    public SerdesPointPair(long ix, long iy, long err) {
        // The long coordinates are widened to double by Point2D.Double; values above 2^53 lose
        // precision.
        super(ix, iy);        
        // The error value is kept separately from the coordinates, so equality and hashing from
        // Point2D ignore it.
        this.error = err;
    }
}
