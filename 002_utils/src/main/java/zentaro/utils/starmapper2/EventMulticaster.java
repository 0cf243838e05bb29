/*
 * Combines listeners into a binary tree so one field can hold any number of them. Each node stores
 * two children, and each child is either a single listener or another node. Each event method
 * forwards the event to the first child and then the second, and nested nodes repeat this down to
 * the leaves. The static add and remove methods build and trim the tree. Neither changes an
 * existing node: each returns the new head, and the caller must store it in place of the old one.
 */
package zentaro.utils.starmapper2;

import java.util.EventListener;

import zentaro.utils.starmapper2.event.ImageEvent;
import zentaro.utils.starmapper2.event.ImageProgressListener;
import zentaro.utils.starmapper2.event.ProgressListener;

/**
 * 99% same as java.awt.AWTEventMulticaster
 */
class EventMulticaster implements ImageProgressListener, ProgressListener {
    
    /**
     * One half of the pair, either a plain listener or a nested multicaster. Each event method
     * casts both halves to the interface it calls.
     */
    private EventListener first;
    private EventListener second;
    
    private EventMulticaster(EventListener first, EventListener second) {
        this.first = first;
        this.second = second;
    }
    
    public void imageProgress(ImageEvent event) {
        ((ImageProgressListener)first).imageProgress(event);
        ((ImageProgressListener)second).imageProgress(event);
    }
    
    public void imageStarted(ImageEvent event) {
        ((ProgressListener)first).imageStarted(event);
        ((ProgressListener)second).imageStarted(event);
    }
    
    public void imageFinished(ImageEvent event) {
        ((ProgressListener)first).imageFinished(event);
        ((ProgressListener)second).imageFinished(event);
    }
    
    public void imageErrored(ImageEvent event) {
        ((ProgressListener)first).imageErrored(event);
        ((ProgressListener)second).imageErrored(event);
    }
    
    /**
     * A null side gives back the other side unchanged. Otherwise the result is a new node. For
     * example, add(null, a) gives a, add(a, b) gives node(a, b), and adding c to that gives
     * node(node(a, b), c).
     */
    private static EventListener addInternal(EventListener listener1, EventListener listener2) {
        if (listener1 == null) {
            return listener2;
        }
        else if (listener2 == null) {
            return listener1;
        }
        else {
            return new EventMulticaster(listener1, listener2);
        }
    }
    
    /**
     * Removes listener2 from the tree rooted at listener1. Removing the head itself, or removing
     * from an empty tree, gives null.
     */
    private static EventListener removeInternal(EventListener listener1, EventListener listener2) {
        if (listener1 == listener2 || listener1 == null) {
            return null;
        }
        if (listener1 instanceof EventMulticaster) {
            EventMulticaster em1 = (EventMulticaster) listener1;
            
            // A direct child match returns its sibling without searching the sibling. A listener
            // added twice is therefore removed only once per call.
            if (listener2 == em1.first) {
                return em1.second;
            }
            else if (listener2 == em1.second) {
                return em1.first;
            }
            else {
                EventListener first = removeInternal(em1.first, listener2);
                EventListener second = removeInternal(em1.second, listener2);
                
                if (listener1 == first && listener1 == second) {
                    return listener1;
                }
                
                // Rebuilds the node from the two trimmed halves. addInternal drops a half that
                // became null.
                return addInternal(first, second);
            }
        }
        
        // A plain listener that is not the target is kept.
        return listener1;
    }
    
    static ProgressListener add(ProgressListener l1, ProgressListener l2) {
        return (ProgressListener)addInternal(l1, l2);
    }
    
    static ProgressListener remove(ProgressListener l1, ProgressListener l2) {
        return (ProgressListener)removeInternal(l1, l2);
    }
    
    static ImageProgressListener add(ImageProgressListener l1, ImageProgressListener l2) {
        return (ImageProgressListener)addInternal(l1, l2);
    }
    
    static ImageProgressListener remove(ImageProgressListener l1, ImageProgressListener l2) {
        return (ImageProgressListener)removeInternal(l1, l2);
    }
    
}
