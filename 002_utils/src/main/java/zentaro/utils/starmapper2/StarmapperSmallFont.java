/*
 * Hands a plain 9-point sans-serif AWT font to StarmapperFont.
 */
package zentaro.utils.starmapper2;

import java.awt.Font;

/**
 * Mała czcionka nazw planet.
 */
class StarmapperSmallFont extends StarmapperFont {

    StarmapperSmallFont() {
        super(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
    }
}
