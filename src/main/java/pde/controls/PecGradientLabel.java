/*
 * Provides a panel that paints a top-to-bottom colour gradient behind a single padded label. It
 * forwards text, font and foreground calls to that label.
 */
package pde.controls;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import pde.UIConstants;

/**
 * <b><code>PecGradientLabel</code></b>
 * <p/>
 * <code>PecGradientLabel</code> is an UI element that has a gradient background
 * color.
 * <p/>
 * 
 */

public class PecGradientLabel extends JPanel {
	
	private Color gradientStartColor = UIConstants.BLACK;
	private Color gradientEndColor = UIConstants.WHITE;
	private JLabel label = new JLabel();

	public PecGradientLabel(String text, Color startColor, Color endColor) {
		gradientStartColor = startColor;
		gradientEndColor = endColor;
		label.setText(text);
		// The empty border adds 20 pixels on the left and right of the text, which widens the
		// panel's preferred size.
		label.setBorder(BorderFactory.createEmptyBorder(0,20,0,20));
		add(label);
	}

    @Override
	protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int labelHeight = getHeight();
        int labelWidth = getWidth();

        // Both points have x 0, so the colour changes only with height: the top row gets the start
        // colour and the bottom row the end colour.
        GradientPaint gradientPaint = new GradientPaint(0, 0,
                getGradientStartColor(), 0, labelHeight,
                getGradientEndColor());
        // Without Graphics2D the gradient is skipped, and only the background painted by super
        // shows.
        if (g instanceof Graphics2D) {
            Graphics2D graphics2D = (Graphics2D)g;
            graphics2D.setPaint(gradientPaint);
            graphics2D.fillRect(0, 0, labelWidth, labelHeight);
        }
    }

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

	public void setText(String text) {
		if (label != null) {
			label.setText(text);
		}
	}

	public String getText() {
		if (label != null) {
			return label.getText();
		}
		return "";
	}

	@Override
    public void setFont(Font font) {
		// label can be null here because the JPanel constructor sets the font and colours through
		// these overridden methods before the field initialisers run.
		if (label != null) {
			label.setFont(font);
		}
	}

	@Override
    public void setForeground(Color fg) {
		if (label != null) {
			label.setForeground(fg);
		}
	}
}
