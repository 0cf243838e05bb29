/*
 * Holds the settings that size and filter a rendered map image, layered on the generic keyed
 * store. The constructor registers a validator for each reserved key and then writes the defaults
 * through the same setters. calcWidth and calcHeight turn the stored width and height into pixel
 * sizes for a given map rectangle. Either size may be a fixed value or one of two flags, and both
 * methods account for a fixed strip of extra width. Clip narrows that rectangle before the sizes
 * are computed.
 */
package zentaro.utils.starmapper2;

import java.awt.Rectangle;
import java.io.Serializable;

/**
 * Parameters used to generate the image
 */
public class ImageParameters extends Parameters {
    /** Flag meaning that the size should be deteremined by the map's dimensions */
    public static final int MAP_SIZE = -1;
    /**
     * Flag for a side that is scaled from the other side to keep the map's aspect ratio.
     */
    public static final int PROPORTIONAL = -2;
    
    /**
     * Pixel columns added to the image width beyond the map area. calcWidth adds this strip and
     * calcHeight subtracts it before scaling.
     */
    public static final int OUT_IMG_DATABAR = 80;
    
    public ImageParameters() {
        // "width"
        reservedKeys.put("width", new ParamHandler() {
            public void checkParam(Object object) {
                int value = ((Integer)object).intValue();
                // A fixed width must be larger than the databar strip, so that some width is left
                // for the map itself.
                if (value <= OUT_IMG_DATABAR && value != MAP_SIZE && value != PROPORTIONAL) {
                    throw new IllegalArgumentException("Invalid image width");
                }
            }
        });
        
        // "height"
        reservedKeys.put("height", new ParamHandler() {
            public void checkParam(Object object) {
                int value = ((Integer)object).intValue();
                if (value <= 0 && value != MAP_SIZE && value != PROPORTIONAL) {
                    throw new IllegalArgumentException("Invalid image height");
                }
            }
        });
        // "draw.uninhabited"
        // "draw.names"
        // "draw.names.uninhabited"
        reservedKeys.put("draw.uninhabited", BOOLEAN_PARAM_HANDLER);
        reservedKeys.put("draw.names", BOOLEAN_PARAM_HANDLER);
        reservedKeys.put("draw.names.uninhabited", BOOLEAN_PARAM_HANDLER);
        
        // "clip"
        reservedKeys.put("clip", new ParamHandler() {
            public void checkParam(Object object) {
                // Null is accepted and is the default.
                if (object != null && !(object instanceof Clip)) {
                    throw new IllegalArgumentException("Clip must be of type Clip");
                }
            }
        });
        
        // "buffer.reuse"
        reservedKeys.put("buffer.reuse", BOOLEAN_PARAM_HANDLER);
        
        // Filling with default values
        setInt("width", 640);
        setInt("height", 480);
        setBoolean("draw.uninhabited", false);
        setBoolean("draw.names", false);
        setBoolean("draw.names.uninhabited", false);
        setObject("clip", null);
        setBoolean("buffer.reuse", false);
    }
    
    public int calcWidth(Rectangle r) {
        int width = getInt("width");
        int height = getInt("height");
        
        switch (width) {
            case PROPORTIONAL:
                switch (height) {
                    case PROPORTIONAL:
                    case MAP_SIZE:
                        return r.width + OUT_IMG_DATABAR;
                    default:
                        // Integer math truncates the result, and r.height must be nonzero. For a
                        // 200x100 map with height 300, the width is 200*300/100 + 80 = 680.
                        return (r.width * height / r.height) + OUT_IMG_DATABAR;
                }
            case MAP_SIZE:
                return r.width + OUT_IMG_DATABAR;
            default:
                return width;
        }
    }
    
    public int calcHeight(Rectangle r) {
        int width = getInt("width");
        int height = getInt("height");
        
        switch (height) {
            case PROPORTIONAL:
                switch (width) {
                    case PROPORTIONAL:
                    case MAP_SIZE:
                        return r.height;
                    default:
                        // Scales from the map part of the width only. For a 200x100 map with width
                        // 680, the height is 100*(680-80)/200 = 300, which matches the calcWidth
                        // example.
                        return r.height * (width - OUT_IMG_DATABAR) / r.width;
                }
            case MAP_SIZE:
                return r.height;
            default:
                return height;
        }
    }
    
    /**
     * This is set on the image as a parameter called "clip".
     * These coordinates should mark west-east below-north
     * limits and should be inclusive.
     */
    public static final class Clip
    implements Serializable
    {
        public static final int MAP_BORDER = -1;
        
        public final int west;
        public final int south;
        public final int east;
        public final int north;
        
        /**
         * A MAP_BORDER on either side of a pair skips the order check for that pair.
         */
        public Clip(int west, int south, int east, int north) {
            if ((west != MAP_BORDER && east != MAP_BORDER && west > east) || (south != MAP_BORDER && north != MAP_BORDER && south > north)) {
                throw new IllegalArgumentException("Invalid clip size");
            }
            this.west = west;
            this.east = east;
            this.north = north;
            this.south = south;
        }
        
        /**
         * Moves each given edge of rect to the clip value and keeps the opposite edge in place. A
         * MAP_BORDER side is left untouched. For rect (0,0,100,100) and clip west=10, south=20,
         * east=50, north=60, the result is x=10, y=20, width=40, height=40.
         */
        public void applyTo(Rectangle rect) {
            if (this.west != MAP_BORDER) {
                rect.width += rect.x - this.west;
                rect.x = this.west;
            }
            if (this.south != MAP_BORDER) {
                rect.height += rect.y - this.south;
                rect.y = this.south;
            }
            if (this.east != MAP_BORDER) {
                // The west edge is applied first, so this uses the already shifted x to set
                // x+width to east.
                rect.width += this.east - (rect.x + rect.width);
            }
            if (this.north != MAP_BORDER) {
                rect.height += this.north - (rect.y + rect.height);
            }
        }
        
    }
    
}
