/*
 * Renders one node of the system tree as an opaque, centered HTML label and wires its mouse
 * handling. The constructor picks name, background and border from the node type, and the name
 * then serves as the key into the owning tree control's lblnameDevNodeMap for later lookups.
 * Hovering opens a device-details popup stored in the parent's devInfoPopup, and leaving hides it.
 * Pressing or releasing selects the mapped device through the parent and, on a popup trigger, sets
 * the parent's context menu items for that device before showing the menu; both stop early when
 * the server monitor reports no connection.
 */
package pde.controls.systree;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.PopupFactory;

import pde.UIConstants;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceUtil;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeIllegalDeviceKeySettingException;
import pde.utilities.PdeLogHandler;

public class PecDevNodeLabel extends JLabel {

   private static final long serialVersionUID = -3956368435366988044L;

   public static Color COLOR_NON_PLX_DEV = UIConstants.LEMON_CHIFFON;
   public static Color COLOR_PLX_DEV = UIConstants.LIGHT_SKY_BLUE;

   /**
    * Remembered per label so highlight(false) can restore the node's own color, including the
    * darker PLX port shade.
    */
   private Color bgColor = COLOR_NON_PLX_DEV;
   /**
    * Owning tree control; its map, context menu, menu items and popup field are read and written
    * directly.
    */
   private PecSysTreeViewControl parent;
   /**
    * Shown only while the label is highlighted.
    */
   private ImageIcon icon = null;

   /**
    * Constructor
    * 
    * @param parentForm
    *            PecSysTreeViewControl that owns this label.
    */
   public PecDevNodeLabel(PecSysTreeViewControl parentForm, Node node, Font font, ImageIcon icon) {
      parent = parentForm;
      this.icon = icon;
      setFont(font); 

      // The name doubles as the map key used by the mouse actions, so device labels take the
      // node's unique id.
      String labelName = "";
      switch (node.getType()) {
         case Root:
            labelName = "Root";
            setBackground(UIConstants.LIGHT_GRAY);
            setBorder(BorderFactory.createLineBorder(UIConstants.BLACK));
            break;
         case Bus:
            labelName = "Bus " + ((Bus) node).getBusNumber();
            setBackground(UIConstants.WHITE_SMOKE);
            break;
         case Device:
            DeviceNode devNode = (DeviceNode) node;
            labelName = devNode.getUniqueId();
            if (devNode.isPlxDevice()) {
               // Non-PLX devices keep the default lemon chiffon background.
               bgColor = COLOR_PLX_DEV;

               // Ports 0xE0-0xEC and 0xFF are drawn in a darker color.
               if (((devNode.getPortNum() >= 224) && (devNode.getPortNum() <= 236))
                     || (devNode.getPortNum() == 255)) {
                  bgColor = bgColor.darker();
               }
            }

            // Applied before highlight runs, so an unhighlighted device gets the same color set
            // again from bgColor.
            setBackground(bgColor);
            setBorder(BorderFactory.createLineBorder(UIConstants.BLACK));

            // Highlight the selected device.
            highlight(((DeviceNode) node).isHighlight());
            break;
         default:
            labelName = "Invalid-" + node.hashCode();
            break;
      }

      setName(labelName);
      // Calls the private HTML builder below, not JLabel's setText.
      setText(node.getTitle(), node.getInfo());
      setOpaque(true);
      setHorizontalAlignment(JLabel.CENTER);
      setMinimumSize(new Dimension(40, 15));
      addActionListeners();

   }

   // Adds mouse action listeners.
   private void addActionListeners() {

      // Press and release both route to mouseClickAction because which event reports
      // isPopupTrigger differs by platform; one click therefore calls selectDevice twice.
      addMouseListener(new MouseAdapter() {

         public void mouseReleased(MouseEvent e) {
            mouseClickAction(e);
         }

         public void mousePressed(MouseEvent e) {
            mouseClickAction(e);
         }

         // Hides popup dev node information panel.
         public void mouseExited(MouseEvent e) {
            hidePopup(PecDevNodeLabel.this);
         }

         // Shows popup device handle & node information panel.
         public void mouseEntered(MouseEvent e) {

            // Skip the node info popup while the context menu is open.
            if (!parent.contextMenu.isVisible()) {
               showPopup(PecDevNodeLabel.this);
            }
         }

         private void mouseClickAction(MouseEvent e) {
            // avoid device selection, if connection to the remote server fails.
            if (!PdeMgrFactory.getInstance().getServerMonitor().isConnectedToServer()) {
               // Logged in UI mode, then the return skips both selection and the context menu.
               PdeLogHandler.logError(
                     PdeLogHandler.LoggerMode.UI,
                     "<html>Please check if the remote server is "
                           + "still running. <br>"
                           + "Try restarting the application to fix the issue.</html>");
               return;
            }
            // Labels whose name has no map entry are not selected, but still reach the
            // popup-trigger check.
            if (parent.lblnameDevNodeMap.containsKey(PecDevNodeLabel.this.getName())) {

               DeviceNode node = parent.lblnameDevNodeMap.get(PecDevNodeLabel.this.getName());
               PdeDeviceKey key = node.getDeviceKey();

               parent.selectDevice(key);
            }
            if (e.isPopupTrigger()) {
               showPopupMenu(e);
            }
         }

         // Leaves the looked-up node in parent.currentDeviceNode, or null if absent, in which case
         // no menu is shown.
         private void showPopupMenu(MouseEvent e) {

            // Look up the device node for this label.
            parent.currentDeviceNode = parent.lblnameDevNodeMap.get(PecDevNodeLabel.this.getName());
            if (parent.currentDeviceNode == null) {
               return;
            }
            PdeDeviceKey key = parent.currentDeviceNode.getDeviceKey();

            // Licensed when the chip id, written as upper-case hex without leading zeros, is in
            // the valid device list; for example 0xab12 is looked up as "AB12".
            boolean isLicensed;

            // Supported devices get full access only when licensed.
            isLicensed =
                  PdeMgrFactory.getInstance().getDeviceManager().getValidDevicesList()
                        .contains(Integer.toHexString(key.getChipDeviceId()).toUpperCase());

            try {
               // Unsupported devices get the config item enabled and the memory map item disabled;
               // supported ones get each only when licensed.
               if (!PdeDeviceUtil.IsSupportedPlxDevice(key, false)) {
                  parent.configMenuItem.setEnabled(true);
                  parent.mMapMenuItem.setEnabled(false);
               }
               else {
                  parent.configMenuItem.setEnabled(true & isLicensed);
                  parent.mMapMenuItem.setEnabled(true & isLicensed);
               }
            }
            catch (PdeIllegalDeviceKeySettingException e1) {
               // If the key check throws, only the memory map item is disabled and the config item
               // keeps its previous state.
               parent.mMapMenuItem.setEnabled(false);
            }

            // AHB manual access menu item.
            boolean supportAhb =
                  ((key.getDeviceFamily() == PdeDevice.PdeDeviceFamily.DracoDeviceFamily)
                        || (key.getDeviceFamily() == PdeDevice.PdeDeviceFamily.Draco2DeviceFamily)
                        || (key.getDeviceFamily() == PdeDevice.PdeDeviceFamily.CapellaDeviceFamily) || (key.getDeviceFamily() == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily));

            // AHB access needs one of the four Draco or Capella families and a license.
            parent.ahbMemoryMappedInterfaceMenuItem.setEnabled(supportAhb && isLicensed);

            // Show popup dev-node toolbox.
            parent.contextMenu.show(e.getComponent(), e.getX(), e.getY());
         }

      });

   }

   /**
    * Builds HTML with the title centered, a rule only when info has entries, and each info line
    * left aligned and followed by a break; null info yields just the title in the centered block.
    */
   private void setText(String title, ArrayList<String> info) {

      // Build device node information.
      StringBuffer buf = new StringBuffer("<html>" + "<div style='text-align: center;'>");

      buf.append(title);
      if (info != null) {
         if (info.size() > 0) {
            buf.append("<hr>");
         }

         buf.append("</div><div style='text-align: left;'>");

         for (String s : info) {
            buf.append(s).append("<br>");
         }
      }

      buf.append("</div></html>");

      // The one-argument overload is JLabel's own setText.
      this.setText(buf.toString());
   }

   /**
    * Shows popup panel that depicts device handle and node information
    *
    * @param label
    *           JLabel value that is used to look for in the map datastructure
    *           for popping up details.
    **/
   private void showPopup(JLabel label) {

      // Change the cursor icon.
      label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

      PdeTreePopup popupPanel = null;
      // No popup is built for labels missing from the map, though the hand cursor is still set.
      if (parent.lblnameDevNodeMap.containsKey(label.getName())) {

         DeviceNode node = parent.lblnameDevNodeMap.get(label.getName());
         // Device and vendor ids print as four upper-case hex digits, bus and slot as two,
         // revision and function unpadded.
         String title = String.format("%04X-%04X %X [B:%02X S:%02X F:%X]",
               node.getDeviceId(), node.getVendorId(), node.getRevision(), node.getDeviceKey().getPciBus(),
               node.getDeviceKey().getPciSlot(), node.getDeviceKey().getPciFunction());

         popupPanel = new PdeTreePopup(title, node);

         Point labelLocation = label.getLocationOnScreen();
         int controlX = labelLocation.x;
         // Starts one pixel below the label, using the node's height rather than the label's.
         int controlY = labelLocation.y + node.getNodeHeight() + 1;

         // Adjust the popup location if it is going off the screen.
         if ((controlX + popupPanel.getPreferredSize().width) > UIConstants.SCREEN_WIDTH) {
            // Shifts left by the overflow, e.g. x 1800 with a 300-wide popup on a 1920 screen
            // moves to 1620.
            int diff = (controlX + popupPanel.getPreferredSize().width) - UIConstants.SCREEN_WIDTH;
            controlX -= diff;
         }
         if ((controlY + popupPanel.getPreferredSize().height) > UIConstants.SCREEN_HEIGHT) {
            // On bottom overflow the popup is placed above the label instead, with the vertical
            // spacer as the gap.
            controlY =
                  labelLocation.y - popupPanel.getPreferredSize().height
                        - PecSysTreeViewControl.verticalSpacer;
         }

         PopupFactory factory = PopupFactory.getSharedInstance();

         // Kept on the parent so hidePopup can reach it on mouse exit.
         parent.devInfoPopup = factory.getPopup(parent, popupPanel, controlX, controlY);

         parent.devInfoPopup.show();
      }
   }

   /**
    * Hides popup panel that depicts device handle and node information
    *
    * @param label
    *           JLabel whose cursor is reset.
    **/
   private void hidePopup(JLabel label) {
      // Change the cursor icon.
      label.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

      // Hides whatever popup the parent last stored, which may have been opened by another label.
      if (parent.devInfoPopup != null) {
         parent.devInfoPopup.hide();
      }
   }

   /**
    * Highlighted labels show the icon with the text leading it and aligned to the bottom, with
    * black border and text; otherwise border and text use a brightened dim gray and the stored
    * background is reapplied.
    */
   public void highlight(boolean highlight) {
      if (highlight) {
         setIcon(icon);
         setBorder(BorderFactory.createLineBorder(UIConstants.BLACK));
         setForeground(UIConstants.BLACK);
         setVerticalTextPosition(JLabel.BOTTOM);
         setHorizontalTextPosition(JLabel.LEADING);
      }
      else {
         setBorder(BorderFactory.createLineBorder(UIConstants.DIM_GRAY.brighter()));
         setForeground(UIConstants.DIM_GRAY.brighter());
         setBackground(bgColor);
      }
   }

}
