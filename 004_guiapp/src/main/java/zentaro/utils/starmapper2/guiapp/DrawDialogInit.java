/*
 * Shows a small modal progress dialog with a status text until the first image arrives. It then
 * opens a DrawDialog sized to that image and passes on the image, progress and title updates.
 * Closing the draw dialog disposes this one too, and close disposes both.
 */
package zentaro.utils.starmapper2.guiapp;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import zentaro.utils.starmapper.encoders.RawImage;
import zentaro.utils.starmapper2.event.ImageEvent;

/**
 * The initial dialog used for converting event state into the draw dialog
 */
class DrawDialogInit extends JDialog {

    private final JFrame parent;
    private final JLabel label;
    private DrawDialog drawDialog = null;


    DrawDialogInit(JFrame parent, int year) {
        super(parent, "Drawing progress", true);
        this.parent = parent;
        getContentPane().add(
            label = new JLabel("Initializing...", JLabel.CENTER),
            BorderLayout.CENTER
        );
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        // Three quarters of the parent's width, with the height from pack.
        setSize(parent.getSize().width * 3 / 4, getSize().height);
        setResizable(false);
        GUIApp.centerOnParent(this, parent);
    }

    private void createMainDialog(RawImage image) {
        drawDialog = new DrawDialog(parent, image.getWidth(), image.getHeight());
        drawDialog.setTitle(label.getText());
        drawDialog.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                dispose();
            }
        });
        GUIApp.centerOnParent(drawDialog, null);
        final DrawDialog temp = drawDialog;
        // The draw dialog is modal, so setVisible(true) would block until it closes. Deferring the
        // call lets the caller pass in the image right after creation. temp fixes which dialog the
        // Runnable shows.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                temp.setVisible(true);
            }
        });
    }

    void setInfo(String s) {
        label.setText(s);
        if(drawDialog != null) {
            drawDialog.setTitle(s);
        }
    }

    void setImage(RawImage image) {
        if(drawDialog == null) {
            createMainDialog(image);
        }
        drawDialog.setImage(image);
    }

    void redrawImage(ImageEvent e) {
        if(drawDialog == null) {
            // A new DrawDialog has no image source yet, so this first event draws nothing until
            // setImage is called. e must not be null while no draw dialog exists.
            createMainDialog(e.getImage());
        }
        drawDialog.redrawImage(e);
    }

    boolean showError(Throwable t) {
        if(JOptionPane.showConfirmDialog(
            (drawDialog == null) ? this : drawDialog,
            new String[] { "Error occured while drawing:", t.toString(), "Continue?" },
            "Draw error",
            JOptionPane.YES_NO_OPTION
        ) == JOptionPane.NO_OPTION) {
            // Only an explicit No stops the drawing; Yes or closing the prompt returns true.
            close();
            return false;
        }
        return true;
    }

    void close() {
        if(drawDialog != null) {
            drawDialog.dispose();
        }
        dispose();
    }

}
