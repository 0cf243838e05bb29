package zentaro.utils.starmapper2;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

/**
 * Czcionka rysująca tekst wprost w rastrze mapki (jeden bajt - indeks
 * palety - na piksel). Glify pochodzą z czcionki AWT rysowanej bez
 * wygładzania.
 */
abstract class StarmapperFont {

    private final Font font;
    private final FontMetrics metrics;

    StarmapperFont(Font font) {
        this.font = font;
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_BINARY).createGraphics();
        this.metrics = g.getFontMetrics(font);
        g.dispose();
    }

    /**
     * Zwraca wysokość jednego wiersza tekstu.
     */
    int getHeight() {
        return metrics.getHeight();
    }

    /**
     * Zwraca szerokość tekstu w pikselach.
     */
    int stringWidth(String text) {
        return metrics.stringWidth(text);
    }

    /**
     * Rysuje tekst kolorem color; (x, y) to lewy górny róg tekstu.
     */
    void drawString(String text, int x, int y, byte[] raster, int scanline, int clipWidth, byte color) {
        drawString(text, x, y, raster, scanline, clipWidth, null, color, color);
    }

    /**
     * Rysuje tekst kolorem color, a na jasnym tle (według cm) kolorem contrast.
     * Piksele poza rastrem, na lewo od kolumny 0 i od kolumny clipWidth w prawo
     * pozostają nietknięte.
     */
    void drawString(String text, int x, int y, byte[] raster, int scanline, int clipWidth,
            IndexColorModel cm, byte color, byte contrast) {
        int w = stringWidth(text);
        int h = getHeight();
        if(w <= 0 || h <= 0) {
            return;
        }
        BufferedImage glyphs = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = glyphs.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.white);
        g.drawString(text, 0, metrics.getAscent());
        g.dispose();

        int rows = raster.length / scanline;
        for(int j = 0; j < h; j++) {
            int ry = y + j;
            if(ry < 0 || ry >= rows) {
                continue;
            }
            for(int i = 0; i < w; i++) {
                int rx = x + i;
                if(rx < 0 || rx >= clipWidth || (glyphs.getRGB(i, j) & 0xFFFFFF) == 0) {
                    continue;
                }
                int pos = ry * scanline + rx;
                raster[pos] = cm != null && isLight(cm, raster[pos] & 0xFF) ? contrast : color;
            }
        }
    }

    /**
     * Jasny kolor to taki, którego luminancja przekracza połowę skali.
     */
    private static boolean isLight(IndexColorModel cm, int index) {
        return cm.getRed(index) * 299 + cm.getGreen(index) * 587 + cm.getBlue(index) * 114 > 127500;
    }
}
