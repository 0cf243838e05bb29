/*
 * Shows a drawing in progress in a modal dialog, scaled to fit the screen. setImage wraps the raw
 * image bytes in an animated MemoryImageSource and hands the resulting Image to a fixed-size icon.
 * Each later progress event through redrawImage sends on only the rows finished since the previous
 * event and repaints the matching strip of the label. redrawImage does nothing until setImage has
 * been called.
 */
package zentaro.utils.starmapper2.guiapp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

import zentaro.utils.starmapper.encoders.RawImage;
import zentaro.utils.starmapper2.ImageParameters;
import zentaro.utils.starmapper2.event.ImageEvent;

/**
 * The draw dialog itself :D
 */
class DrawDialog extends JDialog {

    private JLabel label;
    private StarmapperIcon icon;

    /**
     * Progress reported by the previous event; it marks the top of the next strip to refresh.
     */
    private int lastPixelsProduced = 0;
    private MemoryImageSource lastImage = null;

    DrawDialog(JFrame parent, int width, int height) {
        super(parent, "", true);
        getContentPane().add(
            label = new JLabel(icon = new StarmapperIcon(trimSize(width, height))),
            BorderLayout.CENTER
        );
        getContentPane().setBackground(Color.black);
        label.setDoubleBuffered(false);

        pack();
        setResizable(false);

        GUIApp.centerOnParent(this, null);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    private Dimension trimSize(int width, int height) {
        final Dimension ssize = Toolkit.getDefaultToolkit().getScreenSize();
        // Packing first gives the dialog its frame, so getInsets returns the real border sizes.
        pack();
        final Insets insets = getInsets();
        final int hospace = insets.left + insets.right;
        final int vospace = insets.top + insets.bottom;

        // With a 2000x1000 image, a 1600-pixel-wide screen and 10 pixels of side borders, height
        // becomes 1600 * 1000 / 2000 = 800 and width becomes 1590, which keeps the aspect ratio
        // roughly the same.
        if(width + hospace > ssize.width) {
            height = ssize.width * height / width;
            width = ssize.width - hospace;
        }
        if(height + vospace > ssize.height) {
            width = ssize.height * width / height;
            height = ssize.height - vospace;
        }
        return new Dimension(width, height);
    }

    void setImage(RawImage image) {
        final byte[] raw = image.getData();
        final int width = image.getWidth();
        final int height = image.getHeight();
        // The scanline length equals the width, so rows follow each other in raw with no padding.
        lastImage = new MemoryImageSource(
            width, height,
            image.getColorModel(),
            raw, 0, width
        );
        // Animated mode lets later newPixels calls send the array's current contents to the Image
        // again, instead of producing it only once.
        lastImage.setAnimated(true);
        icon.setImage(createImage(lastImage));
    }

    void redrawImage(ImageEvent e) {
        if(lastImage == null)
            return;

        // A null event refreshes the whole image.
        if(e == null) {
            lastImage.newPixels();
            label.repaint();
        } else {
            final RawImage image = e.getImage();
            final int pixelsProduced = e.getPixelsProduced();
            final int pixelsToProduce = e.getPixelsToProduce();
            final int width = image.getWidth();
            final int height = image.getHeight();
            final int lblWidth = icon.getIconWidth();
            final int lblHeight = icon.getIconHeight();

            // Progress lower than last time means a new pass has begun, so the strip starts again
            // at row 0.
            final int yStart = lastPixelsProduced > e.getPixelsProduced() ? 0 :
                    (int) ((long) height * lastPixelsProduced / pixelsToProduce);
            // long arithmetic keeps height * pixels from overflowing. With height 600, 1,200,000
            // pixels to produce, 300,000 done before and 600,000 now, the strip covers rows 150 to
            // 300.
            final int yEnd = (int) ((long) height * pixelsProduced / pixelsToProduce);

            // The rightmost OUT_IMG_DATABAR columns are left out, and false sends no
            // frame-complete notice.
            lastImage.newPixels(0, yStart, width - ImageParameters.OUT_IMG_DATABAR, yEnd - yStart, false);

            // Converts the strip from image to icon coordinates; the + 2 and + 1 cover pixels lost
            // to integer division.
            label.repaint(0, lblHeight * yStart / height,
                lblWidth * (width - ImageParameters.OUT_IMG_DATABAR) / width + 2, lblHeight * (yEnd - yStart) / height + 1);

            lastPixelsProduced = pixelsProduced;
        }
    }

    private static final class StarmapperIcon implements Icon {

        private final int w, h;
        private Image img = null;

        StarmapperIcon(Dimension size) {
            this(size.width, size.height);
        }

        StarmapperIcon(int width, int height) {
            w = width;
            h = height;
        }

        void setImage(Image img) {
            this.img = img;
        }

        /* (non-Javadoc)
         * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
         */
        public void paintIcon(Component c, Graphics g, int x, int y) {
            if(img != null) {
                // Scales the image to the trimmed size; until setImage is called nothing is drawn.
                g.drawImage(img, x, y, w, h, null);
            }
        }

        /* (non-Javadoc)
         * @see javax.swing.Icon#getIconWidth()
         */
        public int getIconWidth() {
            return w;
        }

        /* (non-Javadoc)
         * @see javax.swing.Icon#getIconHeight()
         */
        public int getIconHeight() {
            return h;
        }

    }

}
