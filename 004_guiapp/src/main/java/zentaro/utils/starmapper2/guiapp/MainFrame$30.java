package zentaro.utils.starmapper2.guiapp;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

    class MainFrame$30 implements MenuListener {

        private final JMenu arMenu;
        /**
         * Not private because each MainFrame$31 entry reaches the app through this listener.
         */
        final GUIApp app;

        MainFrame$30(MainFrame parent, JMenu arMenu, GUIApp app) {
            this.arMenu = arMenu;
            this.app = app;
        }

        // Rebuilds the menu from the current AR players each time it opens
        public void menuSelected(MenuEvent event) {
            // Clearing first stops entries from piling up across openings; if no player is AR, the
            // menu stays empty.
            arMenu.removeAll();
            DataModel dm = app.getModel();
            for (int i = 0; i < 16; i++)
                if (dm.isPlayerAR(i))
                    arMenu.add(new MainFrame$31(this, dm.getPlayerName(i), i));
        }

        public void menuDeselected(MenuEvent event) { }

        public void menuCanceled(MenuEvent event) { }
    }
