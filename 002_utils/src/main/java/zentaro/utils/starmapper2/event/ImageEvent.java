/*
 * Describes a stage of image production by a Starmapper as an AWT event that carries the RawImage,
 * the pixels produced so far out of the total, and, for errors only, the exception. One
 * constructor covers the start, in-progress and finish stages, and the other covers the error
 * stage. Both reject a null image or inconsistent pixel counts. Because the class implements
 * ActiveEvent, the AWT event queue calls dispatch, which hands the event back to its Starmapper
 * source.
 */
package zentaro.utils.starmapper2.event;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

import zentaro.utils.starmapper.encoders.RawImage;
import zentaro.utils.starmapper2.Starmapper;

public class ImageEvent
extends AWTEvent
implements ActiveEvent {

    /**
     * Ids sit above AWTEvent.RESERVED_ID_MAX so they cannot clash with AWT's own event ids.
     */
    public static final int  IMAGE_IN_PROGRESS = AWTEvent.RESERVED_ID_MAX + 1;

    public static final int  IMAGE_START       = AWTEvent.RESERVED_ID_MAX + 2;

    public static final int  IMAGE_FINISH      = AWTEvent.RESERVED_ID_MAX + 3;

    public static final int  IMAGE_ERROR       = AWTEvent.RESERVED_ID_MAX + 4;

    @SuppressWarnings("hiding")

    private final RawImage image;

    /**
     * Always equals the id given to super, so it matches getID().
     */
    private final int eventCode;

    /**
     * Kept within 0 <= pixelsProduced <= pixelsToProduce with pixelsToProduce >= 1, so the ratio
     * is a fraction from 0 to 1; for example, 50 of 200 gives 0.25.
     */
    private final int pixelsProduced, pixelsToProduce;

    private final Exception ex;


    public ImageEvent(Starmapper src, RawImage image, int id,
            int pixelsProduced, int pixelsToProduce) {

        super(src, id);

        if (image == null) {
            throw new IllegalArgumentException("Null image in ImageEvent");
        }
        if (pixelsToProduce <= 0 || pixelsProduced < 0 || pixelsProduced > pixelsToProduce) {
            throw new IllegalArgumentException("Invalid pixels settings in ImageEvent");
        }
        // IMAGE_ERROR is refused here, so an error event can only come from the constructor that
        // requires an exception.
        if (id != IMAGE_IN_PROGRESS && id != IMAGE_START && id != IMAGE_FINISH) {
            throw new IllegalArgumentException("Invalid event code in ImageEvent");
        }

        this.image = image;
        this.eventCode = id;
        this.pixelsProduced = pixelsProduced;
        this.pixelsToProduce = pixelsToProduce;
        this.ex = null;
    }


    public ImageEvent(Starmapper src, RawImage image, int id,
            int pixelsProduced, int pixelsToProduce, Exception ex) {

        super(src, id);

        if (ex == null) {
            throw new IllegalArgumentException("Null exception in ImageEvent");
        }
        if (image == null) {
            throw new IllegalArgumentException("Null image in ImageEvent");
        }
        if (pixelsToProduce <= 0 || pixelsProduced < 0 || pixelsProduced > pixelsToProduce) {
            throw new IllegalArgumentException("Invalid pixels settings in ImageEvent");
        }
        if (id != IMAGE_ERROR) {
            throw new IllegalArgumentException("Invalid event code in ImageEvent");
        }

        this.image = image;
        this.eventCode = id;
        this.pixelsProduced = pixelsProduced;
        this.pixelsToProduce = pixelsToProduce;
        this.ex = ex;
    }


    public RawImage getImage() {
        return image;
    }


    public int getPixelsProduced() {
        return pixelsProduced;
    }


    public int getPixelsToProduce() {
        return pixelsToProduce;
    }


    /**
     * Null unless the event was built with the IMAGE_ERROR constructor.
     */
    public Exception getException() {
        return ex;
    }


    /**
     * The cast holds because both constructors take only a Starmapper as the source.
     */
    public void dispatch() {
        ((Starmapper)source).dispatchEvent(this);
    }

}
