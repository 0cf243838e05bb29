/*
 * Owner-less, undecorated startup window that shows a single label, framed by a raised bevel with
 * 10-pixel padding, and is centered through GUIApp.centerOnParent with no parent.
 */
package zentaro.utils.starmapper2.guiapp;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.border.CompoundBorder;

class Splash extends JWindow {

    Splash() {
        super((JFrame) null);
        JComponent text = new JLabel("Starting StarmapperApp...");
        getContentPane().add(text);

        text.setBorder(new CompoundBorder(
                BorderFactory.createRaisedBevelBorder(),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));

        // pack runs first so the window already has its final size when it is positioned.
        pack();
        GUIApp.centerOnParent(this, null);
    }

}
