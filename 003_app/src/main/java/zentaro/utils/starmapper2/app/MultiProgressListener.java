package zentaro.utils.starmapper2.app;

import zentaro.utils.starmapper2.event.ImageEvent;
import zentaro.utils.starmapper2.event.ImageProgressListener;
import zentaro.utils.starmapper2.event.ProgressListener;

/**
 * Listens for progress in all players' images.
 */
class MultiProgressListener implements ProgressListener, ImageProgressListener {
    // progress bar; the console is assumed to be wider than this
    private static final String DOTS = "......................................................................";

    private long startMillis;
    private int dots = 0;

    // used to notify everybody that we've finished their images
    private boolean hasFinished = false;

    /**
     * Signals start of processing the image.
     */
    @Override
	public synchronized void imageStarted(ImageEvent e) {
        // Resetting here lets one listener be reused image after image.
        this.startMillis = System.currentTimeMillis();
        this.dots = 0;
        this.hasFinished = false;
    }

    /**
     * Signals successfull end of processing the image.
     */
    @Override
	public synchronized void imageFinished(ImageEvent e) {
        // Prints the dots not yet shown, so the bar always ends at the full length of DOTS.
        System.out.print(DOTS.substring(0, DOTS.length() - this.dots));
        System.out.print(' ');
        System.out.print(System.currentTimeMillis() - this.startMillis);
        System.out.println(" ms");
        this.hasFinished = true;
        this.notifyAll();
    }

    /**
     * Signals error while processing the image.
     */
    @Override
	public synchronized void imageErrored(ImageEvent e) {
        System.err.println();
        System.err.println("Error while drawing image!");
        e.getException().printStackTrace(System.err);
        this.hasFinished = true;

        // wake up the waiting thread so that it doesn't block forever
        this.notifyAll();
    }

    /**
     * Signals current progress in processing the image.
     */
    @Override
	public synchronized void imageProgress(ImageEvent e) {
        // pixelsToProduce must be non-zero, and pixelsProduced must not go down between events, or
        // newDots - dots is negative and substring throws.
        final int newDots = DOTS.length() * e.getPixelsProduced() / e.getPixelsToProduce();
        System.out.print(DOTS.substring(0, newDots - this.dots));
        this.dots = newDots;
    }


    /**
     * Waits until the image that we're holding a lock on has finished processing.
     */
    synchronized void waitToFinish() {
        // hasFinished is set under the same lock, so a finish that comes before this call is not
        // waited for; an interrupt ends the wait early.
        if(!this.hasFinished)
            try {
                this.wait();
            } catch(InterruptedException ie) {}
    }
}
