package pde.controls.fabric;

import java.io.File;

import pde.controls.fabric.gui.PecFabricViewForm;
import pde.controls.fabric.model.PcieFabric;

/* 
 * Global context of the following:
 * [1] PCIe Fabric
 * [2] Generated routes and script
 */
public class AppContext {

    /**
     * The fabric starts as an empty model named "Fabric" rather than null, so readers can use it
     * before any build has run.
     */
    public static PcieFabric fabric = new PcieFabric("Fabric");
    public static String generatedRoutes = null;
    public static String generatedScript = null;
    public static PecFabricViewForm gui = null;
    public static File selectedFile = null;
}
