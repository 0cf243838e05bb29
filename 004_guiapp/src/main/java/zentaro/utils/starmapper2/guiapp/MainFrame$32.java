package zentaro.utils.starmapper2.guiapp;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import zentaro.utils.starmapper2.Starmapper;

    class MainFrame$32 extends AbstractAction {

        private final MainFrame mainFrame;

        MainFrame$32(MainFrame parent, String name) {
            super(name);
            this.mainFrame = parent;
        }

        public void actionPerformed(ActionEvent event) {
            // Each array element is shown as its own line; versions come from jar manifests and
            // show as null when not packaged.
            JOptionPane.showMessageDialog(mainFrame, new String[] {
                "StarmapperGUIApp",
                "\u00a9 2002-2003 by John Doe <jdoe@mail.example>",
                "http://project-home.example",
                " ",
                "StarmapperGUIApp version: " + GUIApp.class.getPackage().getImplementationVersion(),
                "StarmapperLib version: " + Starmapper.class.getPackage().getImplementationVersion()
            }, "About...", JOptionPane.INFORMATION_MESSAGE);
        }
    }
