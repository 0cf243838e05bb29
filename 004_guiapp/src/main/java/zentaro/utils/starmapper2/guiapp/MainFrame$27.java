package zentaro.utils.starmapper2.guiapp;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

    class MainFrame$27 extends AbstractAction {

        private final PlayersTableModel playersTableModel;
        private final GUIApp app;

        MainFrame$27(MainFrame parent, String name, PlayersTableModel model, GUIApp app) {
            super(name);
            this.playersTableModel = model;
            this.app = app;
        }

        public void actionPerformed(ActionEvent event) {
            // Same 16-slot mask as the draw-all action, read fresh on each click.
            boolean[] list = new boolean[16];
            for (int i = 0; i < list.length; i++)
                list[i] = playersTableModel.isToDraw(i);
            // Draws only one year, not every year.
            app.drawYear(list);
        }
    }
