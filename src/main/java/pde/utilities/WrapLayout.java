package pde.utilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A FlowLayout that wraps its components onto more rows and reports a preferred and minimum
 * size tall enough to show all of those rows. Plain FlowLayout also wraps, but it always asks for
 * a single row, so the rows beyond the first are cut off.
 */
public class WrapLayout extends FlowLayout {

	private static final long	serialVersionUID	= 1L;

	public WrapLayout(int align, int hgap, int vgap) {
		super(align, hgap, vgap);
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		Dimension minimum = layoutSize(target, false);
		// Lets the container shrink, so the layout gets a chance to wrap again.
		minimum.width -= (getHgap() + 1);
		return minimum;
	}

	/**
	 * Lays the visible components out in rows no wider than the target (or, before the target
	 * has a size, its parent) and returns the size of all rows together.
	 */
	private Dimension layoutSize(Container target, boolean preferred) {
		// Holds the AWT tree lock while reading component sizes, as layout managers do.
		synchronized (target.getTreeLock()) {
			Container container = target;
			// Before the first layout the target is 0 wide; the parent tells how much room there
			// is.
			while (container.getSize().width == 0 && container.getParent() != null) {
				container = container.getParent();
			}
			int targetWidth = container.getSize().width;
			if (targetWidth == 0) {
				// With no sized ancestor the width is unbounded, so every component goes on one
				// row.
				targetWidth = Integer.MAX_VALUE;
			}

			int hgap = getHgap();
			int vgap = getVgap();
			Insets insets = target.getInsets();
			int horizontalInsetsAndGap = insets.left + insets.right + (hgap * 2);
			// For example, width 400 with insets 2 and 2 and hgap 5 leaves 386 for the components.
			int maxWidth = targetWidth - horizontalInsetsAndGap;

			Dimension dim = new Dimension(0, 0);
			int rowWidth = 0;
			int rowHeight = 0;

			for (int i = 0; i < target.getComponentCount(); i++) {
				Component m = target.getComponent(i);
				if (!m.isVisible()) {
					continue;
				}
				Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();

				// Start a new row when this component does not fit any more.
				if (rowWidth + d.width > maxWidth) {
					addRow(dim, rowWidth, rowHeight);
					rowWidth = 0;
					rowHeight = 0;
				}
				if (rowWidth != 0) {
					rowWidth += hgap;
				}
				rowWidth += d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			// The last row is never closed inside the loop, so it is added here.
			addRow(dim, rowWidth, rowHeight);

			dim.width += horizontalInsetsAndGap;
			dim.height += insets.top + insets.bottom + vgap * 2;
			return dim;
		}
	}

	private void addRow(Dimension dim, int rowWidth, int rowHeight) {
		dim.width = Math.max(dim.width, rowWidth);
		// The vertical gap goes only between rows, never before the first.
		if (dim.height > 0) {
			dim.height += getVgap();
		}
		dim.height += rowHeight;
	}
}
