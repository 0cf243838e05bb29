package zentaro.utils.starmapper2.guiapp;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

    class MainFrame$26 extends AbstractAction {

        private final PlayersTableModel playersTableModel;
        private final GUIApp app;

        MainFrame$26(MainFrame parent, String name, PlayersTableModel model, GUIApp app) {
            super(name);
            this.playersTableModel = model;
            this.app = app;
        }

        public void actionPerformed(ActionEvent event) {
            // Snapshots the 16 player-slot checkboxes; index i of the mask stands for player slot
            // i.
            boolean[] list = new boolean[16];
            for (int i = 0; i < list.length; i++)
                list[i] = playersTableModel.isToDraw(i);
            // Draws every year, limited to the players ticked in the mask.
            app.drawAllYears(list);
        }
    }
