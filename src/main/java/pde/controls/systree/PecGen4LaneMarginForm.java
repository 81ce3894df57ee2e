/*
 * Hosts a two-tab lane margin tool: a system tree in lane margin mode for picking a device, and a
 * margin view for it. The form registers itself with the tree view as its parent form, and
 * showMarginView loads a device key, access mode and form data into the margin view, then switches
 * to that tab. refreshForm refreshes whichever tab is currently selected.
 */
package pde.controls.systree;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.JTabbedPane;

import pde.controls.PecUserFormControl;
import pde.controls.atlas.PecAtlasLaneMarginForm;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.utilities.PdeIllegalDeviceKeySettingException;
import pde.utilities.PdeLogHandler;

public class PecGen4LaneMarginForm extends PecUserFormControl {

   private static final long serialVersionUID = 803149035114269036L;

   private JTabbedPane tabPane;
   private PecSysTreeViewControl treeView;
   private PecAtlasLaneMarginForm marginView;

   public PecGen4LaneMarginForm() {
      tabPane = new JTabbedPane();
      treeView = new PecSysTreeViewControl(TreeMode.LANE_MARGIN);
      marginView = new PecAtlasLaneMarginForm();
      treeView.setParentUserForm(this);

      tabPane.add("Select Device", treeView);
      tabPane.add("Margin View", marginView);

      setLayout(new BorderLayout());

      add(tabPane, BorderLayout.CENTER);

      // At construction the first-added tab, the tree view, is selected, so this refreshes it.
      refreshForm();
   }

   protected void showMarginView(PdeDevice.PdeDeviceAccessMode devMode, PdeDeviceKey key,
         ArrayList<Object> formData) {
      try {
         marginView.initializeForm(key, devMode, formData);
      }
      catch (PdeIllegalDeviceKeySettingException | DeviceProxyException e) {
         // Failures are logged at severe level and the tab still switches to the margin view.
         PdeLogHandler.log(Level.SEVERE, PdeLogHandler.LoggerMode.BOTH, e);
      }
      tabPane.setSelectedComponent(marginView);
   }

   /**
    * Casts the selected tab, so any tab added here must be a PecUserFormControl.
    */
   @Override
   public void refreshForm() {
      // Force refresh the currently loaded form.
      ((PecUserFormControl) tabPane.getSelectedComponent()).refreshForm();
   }
}
