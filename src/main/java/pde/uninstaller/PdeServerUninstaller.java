package pde.uninstaller;

public class PdeServerUninstaller {
    
    public static void uninstall(){
                
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        PdeServerUninstaller.uninstall();
    }
}
