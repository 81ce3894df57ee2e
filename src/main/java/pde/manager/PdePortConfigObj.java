package pde.manager;

import java.io.Serializable;

/**
 * One port of a station's port configuration: port number, link width and the lanes it spans,
 * as "base" or "first-last" (e.g. "4-7"). Arrays of it are held by PdePortConfigMgr.
 *
 * Written for this build: the original class was not part of the source.
 */
public class PdePortConfigObj implements Serializable
{
    /**
     * Database files hold serialized instances, so changing this id makes the existing files fail
     * to load.
     */
    private static final long serialVersionUID = 2148815095498612365L;

    private int portNum;
    private int width;
    private String lanes;

    public PdePortConfigObj (int portNum, int width, String lanes)
    {
        this.portNum = portNum;
        this.width = width;
        this.lanes = lanes;
    }

    public int getPortNum()
    {
        return this.portNum;
    }

    public int getWidth()
    {
        return this.width;
    }

    /**
     * @return the lane span, "base" or "first-last", e.g. "4-7"
     */
    public String getLanes()
    {
        return this.lanes;
    }
}
