/*
 * Callback that receives an ImageEvent reporting image production progress.
 */
package zentaro.utils.starmapper2.event;

import java.util.EventListener;

public interface ImageProgressListener
extends EventListener {

    public void imageProgress(ImageEvent ev);

}
