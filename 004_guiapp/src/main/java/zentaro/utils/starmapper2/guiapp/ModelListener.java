package zentaro.utils.starmapper2.guiapp;

import java.util.EventListener;

/**
 * listener for clients interested in all types of changes in model
 */
interface ModelListener extends EventListener {
    
    /**
     * called when there has been a major change in model and all
     * previous data has been replaced (i.e. on load)
     */
    void modelReplaced( DataModel newModel );
    
}
