package pde.manager;

/**
 * This class manages persisting user settings.
 */
public class PdeSettings
{
    /**
     * Both methods currently do nothing.
     */
    public PdeSettings()
    {
            
    }
    
    public void save()
    {
    }
}
