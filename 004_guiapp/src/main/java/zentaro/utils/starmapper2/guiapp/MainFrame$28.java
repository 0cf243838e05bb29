package zentaro.utils.starmapper2.guiapp;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

    class MainFrame$28 extends AbstractAction {

        private final GUIApp app;
        private final PlayersTableModel playersTableModel;

        MainFrame$28(MainFrame parent, String name, GUIApp app, PlayersTableModel model) {
            super(name);
            this.app = app;
            this.playersTableModel = model;
        }

        public void actionPerformed(ActionEvent event) {
            DataModel dm = app.getModel();
            // Ticks exactly the slots whose player has a name; unnamed slots are cleared, not left
            // as they were.
            for (int i = 0; i < 16; i++)
                playersTableModel.setToDraw(i, dm.getPlayerName(i) != null);
            // Without this the table keeps showing the old checkbox states.
            playersTableModel.fireTableDataChanged();
        }
    }
