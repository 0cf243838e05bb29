package zentaro.utils.starmapper2.guiapp;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

    class MainFrame$31 extends AbstractAction {
        /**
         * Player slot captured when the menu was built; it is not rechecked against the model when
         * chosen.
         */
        private final int index;
        private final MainFrame$30 listener;

        MainFrame$31(MainFrame$30 listener, String name, int index) {
            super(name);
            this.listener = listener;
            this.index = index;
        }

        public void actionPerformed(ActionEvent event) {
            listener.app.manageStarbaseMappings(index);
        }
    }
