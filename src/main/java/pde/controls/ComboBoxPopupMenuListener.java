package pde.controls;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * Widens the popup list of a combo box to its widest item, so long file paths and search strings
 * can be read in full even though the combo itself sits narrow in a tool bar.
 */
public class ComboBoxPopupMenuListener implements PopupMenuListener {

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		final JComboBox<?> comboBox = (JComboBox<?>) e.getSource();
		// An empty list has nothing to measure, so the popup keeps its default width.
		if (comboBox.getItemCount() == 0) {
			return;
		}
		// Accessible child 0 is the popup under the Basic look and feel and its subclasses. Any
		// other child is left alone, not resized.
		Object child = comboBox.getAccessibleContext().getAccessibleChild(0);
		if (!(child instanceof BasicComboPopup)) {
			return;
		}
		final BasicComboPopup popup = (BasicComboPopup) child;
		// The popup sets its own size while it is being shown, so the width is changed after that.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Component scroller = popup.getComponent(0);
				if (!(scroller instanceof JScrollPane)) {
					return;
				}
				JScrollPane scrollPane = (JScrollPane) scroller;
				// Example: a 300-pixel list with a 17-pixel scroll bar gives 300 + 17 + 5 = 322.
				int width = popup.getList().getPreferredSize().width
						+ scrollPane.getVerticalScrollBar().getPreferredSize().width + 5;
				Dimension size = scrollPane.getPreferredSize();
				// The popup is only ever widened; one already wider than its items keeps its size.
				if (width > size.width) {
					size.width = width;
					scrollPane.setPreferredSize(size);
					scrollPane.setMaximumSize(size);
					// The popup's layout caches the old size until it is invalidated.
					popup.invalidate();
					popup.pack();
				}
			}
		});
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
	}
}
