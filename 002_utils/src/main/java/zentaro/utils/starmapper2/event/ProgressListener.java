/*
 * Callbacks for the start, finish and error stages of image production, each receiving an
 * ImageEvent.
 */
package zentaro.utils.starmapper2.event;

import java.util.EventListener;

public interface ProgressListener
extends EventListener {

    public void imageStarted(ImageEvent ev);

    public void imageFinished(ImageEvent ev);

    public void imageErrored(ImageEvent ev);

}
