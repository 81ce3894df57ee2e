package pde.controls;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.time.Year;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

import pde.Constants;
import pde.UIConstants;

public class PecSplashWindow extends JWindow
{
    private static final long serialVersionUID = 1824283092594208755L;
    private Image splashImage;
    private Year year = Year.now();
    /**
     * The year is taken when the window object is created.
     */
    private String message = "© "+year+" Example Corp. All Rights Reserved. The term “Example Corp” refers to Example Corp and/or its subsidiaries.";
    private JLabel messageLabel = new JLabel(message);
    private InputStream imageInput;
    Logger logger = Constants.LOGGER;

    // Create and Show Splash Form
    public PecSplashWindow()
    {
        JLabel imageLabel = new JLabel();
        // Load the image
        imageInput = ClassLoader.getSystemResourceAsStream("images/splash.jpg");
        try
        {
            splashImage = ImageIO.read(imageInput);
        }
        catch (IOException e)
        {
            logger.log(Level.INFO, "ERROR :: initializing SplashWindow", e);
        }
        try
        {
            // Closed in its own try so the stream is released even after a failed read.
            imageInput.close();
        }
        catch (IOException e)
        {
            logger.log(Level.INFO, "ERROR :: initializing SplashWindow", e);
        }
        this.setAlwaysOnTop(false);
        this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        imageLabel.setIcon(new ImageIcon(splashImage));
        messageLabel.setFont(UIConstants.SPLASH_FONT);
        messageLabel.setForeground(UIConstants.BLACK);
        // Display the splash screen at the middle of the screen
        int width = splashImage.getWidth(imageLabel);
        int height = splashImage.getHeight(imageLabel);
        // Half the image size is subtracted to centre it; a 1920-wide screen and a 600-wide image
        // give x = 660.
        int x = (UIConstants.SCREEN_WIDTH / 2) - (width / 2);
        int y = (UIConstants.SCREEN_HEIGHT / 2) - (height / 2);
        this.setBounds(x, y, width, height);

        // Add the image to the JWindow
        Container c = this.getContentPane();
        // The null layout lets both labels be placed with absolute bounds.
        c.setLayout(null);
        c.add(imageLabel);
        imageLabel.setBounds(0, 0, width, height);
        c.add(messageLabel);
        // The text sits 35 pixels above the bottom edge of the image.
        messageLabel.setBounds(7, height - 35, 514, 20);
        // Z-order 0 draws the label in front of the image that shares its area.
        c.setComponentZOrder(messageLabel, 0);
        // Display the window
        this.setBackground(UIConstants.BLACK);
        this.setVisible(true);
    }

    /**
     * Override the Jwindow setVisible(boolean) API.
     * @param b whether to make the window visible or invisible.
     */
    @Override
    public void setVisible(boolean b)
    {
        if ( b )
        {
            super.setVisible( true );
        }
        else
        {
            super.setVisible( false );
        }
    }
}
