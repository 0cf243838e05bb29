package zentaro.utils.starmapper2;

import java.awt.Font;

/**
 * Duża czcionka legendy: pogrubiona, około dziesięciu znaków na szerokość legendy.
 */
class StarmapperBigFont extends StarmapperFont {

    StarmapperBigFont() {
        super(new Font(Font.SANS_SERIF, Font.BOLD, 11));
    }
}
