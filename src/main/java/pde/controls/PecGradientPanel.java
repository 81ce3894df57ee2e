package pde.controls;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

import pde.UIConstants;

/**
 * <b><code>PecGradientPanel</code></b>
 * <p/>
 * <code>PecGradientPanel</code> is a panel with a vertical gradient background
 * color, used for title bars. It is <code>PecGradientLabel</code> without the
 * built-in label; callers add their own components.
 * <p/>
 */
public class PecGradientPanel extends JPanel {

	private Color gradientStartColor = UIConstants.BLACK;
	private Color gradientEndColor = UIConstants.WHITE;

	/**
	 * This is the only constructor, so the BLACK and WHITE field defaults are always replaced.
	 * Neither colour may be null, since GradientPaint throws NullPointerException on a null colour
	 * when the panel paints.
	 */
	public PecGradientPanel(Color startColor, Color endColor) {
		gradientStartColor = startColor;
		gradientEndColor = endColor;
	}

    @Override
	protected void paintComponent(Graphics g) {
        // The gradient is painted after the normal background, so it covers it; the children are
        // painted on top afterwards.
        super.paintComponent(g);
        int panelHeight = getHeight();
        int panelWidth = getWidth();

        // A vertical gradient from the top edge (start colour) to the bottom edge (end colour).
        GradientPaint gradientPaint = new GradientPaint(0, 0,
                getGradientStartColor(), 0, panelHeight,
                getGradientEndColor());
        // Without a Graphics2D only the plain background from super.paintComponent shows.
        if (g instanceof Graphics2D) {
            Graphics2D graphics2D = (Graphics2D)g;
            graphics2D.setPaint(gradientPaint);
            graphics2D.fillRect(0, 0, panelWidth, panelHeight);
        }
    }

	/**
	 * No repaint is requested; a new colour shows at the next paint. The same holds for
	 * setGradientEndColor.
	 */
	public void setGradientStartColor(Color gradientStartColor) {
		this.gradientStartColor = gradientStartColor;
	}

	public Color getGradientStartColor() {
		return gradientStartColor;
	}

	public void setGradientEndColor(Color gradientEndColor) {
		this.gradientEndColor = gradientEndColor;
	}

	public Color getGradientEndColor() {
		return gradientEndColor;
	}
}
