/*
 * Stand-in for the host program's image saving tool: writes an image to a PNG file.
 */
package beldetia.marvin.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Makes images to draw on and saves the first one to a PNG file.
 */
public class SaveImageTool {

    private File file;
    private double magnification = 1.0;
    private Color background = Color.white;

    public SaveImageTool(File file) {
        this.file = file;
    }

    /**
     * Makes count images of the given size times the magnification, filled with the background.
     */
    public Object[] createInitialImages(Dimension size, Color background, double magnification, int count) {
        this.background = background;
        this.magnification = magnification;
        Object[] images = new Object[count];
        for (int i = 0; i < count; ++i) {
            BufferedImage image = new BufferedImage(Math.max(1, (int)(size.width * magnification)), Math.max(1, (int)(size.height * magnification)), BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            g.setColor(background);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.dispose();
            images[i] = image;
        }
        return images;
    }

    public double getMagnification() {
        return magnification;
    }

    public Color getBackground() {
        return background;
    }

    /**
     * Writes the first image to the file as PNG.
     */
    public void exportImage(Object[] images) {
        try {
            ImageIO.write((BufferedImage)images[0], "png", file);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
