package zentaro.utils.starmapper2.guiapp;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

    class MainFrame$29 extends AbstractAction {

        private final PlayersTableModel playersTableModel;

        MainFrame$29(MainFrame parent, String name, PlayersTableModel model) {
            super(name);
            this.playersTableModel = model;
        }

        public void actionPerformed(ActionEvent event) {
            // Clears all 16 slots; the event below makes the table repaint them.
            for (int i = 0; i < 16; i++)
                playersTableModel.setToDraw(i, false);
            playersTableModel.fireTableDataChanged();
        }
    }
