package pde.controls;

import javax.swing.JPanel;

import pde.UIConstants;
import pde.device.lib.PdeDeviceProxy;

/**
 * Base panel for the form controls; both device sync hooks do nothing until a subclass overrides
 * them.
 */
public abstract class PecUserControlBase extends JPanel
{
    private static final long serialVersionUID = -7877054868650891012L;

    // The parent form.
    protected PecUserFormControl parentUserForm;

    public PecUserControlBase()
    {
        // Paint the whole background white.
        setBackground( UIConstants.WHITE );
    }

    public PecUserFormControl getParentUserForm()
    {
        return parentUserForm;
    }

    public void setParentUserForm( PecUserFormControl value )
    {
        parentUserForm = value;
    }

    /**
     * Update the User Controls with new values from the device.
     */
     public void reflectDevice( PdeDeviceProxy dev )
    {
    }

     /**
      * Update the device with values from the User Controls.
      */
    public void applyDevice( PdeDeviceProxy dev )
    {
    }
}
