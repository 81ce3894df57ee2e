package pde.utilities;

/**
 * Exception used when there is an illegal device key setting.
 */
public class PdeIllegalDeviceKeySettingException extends PdeException{
    /**
     * The header goes first, then the message on the next line.
     */
    public PdeIllegalDeviceKeySettingException(String msg){
        super("PDE: Illegal Device Key Setting.", msg);
    }
}
