package zentaro.utils.starmapper2;

import java.awt.Color;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a generic player. Besides generic properties,
 * useful for mapping, this class also has per-map parameters for
 * given data importer (eg. strtgmap data importer has mapping of
 * starbase populations (as center border tiles are not present)).
 */
public class Player implements Serializable {
    
    public final String name;
    
    private boolean isAR;
    private Color color;
    /**
     * Null means defaults, built on first use. Values are either an Integer population or the
     * String name of another starbase, resolved on lookup.
     */
    private Map sbaseMap = null;
    
    
    private static Map getDefaultStarbaseMap() {
        // Builds a new map on each call, so players never share mapping state.
        Map map = new HashMap(32);
        map.put("Orbital Fort", new Integer(187500));
        map.put("Space Dock", new Integer(375000));
        map.put("Space Station", new Integer(750000));
        map.put("Ultra Station", new Integer(1500000));
        map.put("Death Star", new Integer(2250000));
        return map;
    }
    
    /** Creates a new instance of player with specified <code>name</code> (should not be <code>null</code>). */
    public Player(String name) {
        this(name, false);
    }
    
    /** Creates a new instance of player with specified <code>name</code> and <code>Color</code> (should not be <code>null</code>). */
    public Player(String name, Color color) {
        this(name, false, color);
    }
    
    /** Creates a new instance of player with specified <code>name</code> and parameter of race (should not be <code>null</code>). */
    public Player(String name, boolean ar) {
        this(name, ar, null);
    }
    
    /** Creates a new instance of player with specified <code>name</code>, race and <code>Color</code> (both should not be <code>null</code>). */
    public Player(String name, boolean ar, Color color) {
        // Empty names are rejected as well as null.
        if (name == null || name.equals("")) {
            throw new IllegalArgumentException("Player can't have null name");
        }
        this.name = name;
        
        setColor(color);
        setAR(ar);
    }
    
    
    /** Returns whether this player has race=AR */
    public boolean isAR() {
        return this.isAR;
    }
    
    /** Sets parameter of this player's race */
    public void setAR(boolean ar) {
        this.isAR = ar;
    }
    
    /** Returns the colour assigned to this player */
    public Color getColor() {
        return this.color;
    }
    
    /** Sets the colour assigned to this player. */
    public void setColor(Color col) {
        this.color = col;
    }
    
    /**
     * Sets map of starbase in terms of fixed population
     */
    public void addStarbaseMapping(String sbase, int pop) {
        if (sbase == null) {
            throw new IllegalArgumentException("Starbase name can't be null");
        }
        if (pop < 0) {
            throw new IllegalArgumentException("Starbase population can't be negative");
        }
        if (this.sbaseMap == null) {
            // The first custom entry is added to a fresh copy of the defaults, so defaults stay
            // unless overwritten.
            this.sbaseMap = Player.getDefaultStarbaseMap();
        }
        this.sbaseMap.put(sbase, new Integer(pop));
    }
    
    /**
     * Sets map of starbase in terms of other starbase. which
     * population does this starbase's population correspond to
     */
    public void addStarbaseMapping(String sbase, String other) {
        if (sbase == null) {
            throw new IllegalArgumentException("Starbase name can't be null");
        }
        if (other == null) {
            throw new IllegalArgumentException("Cannot map starbase to null");
        }
        
        if (this.sbaseMap == null) {
            this.sbaseMap = Player.getDefaultStarbaseMap();
        }
        // The target must already exist, as a default or an earlier entry. It is stored by name,
        // so a later change to the target is picked up on lookup.
        if (!this.sbaseMap.containsKey(other)) {
            throw new IllegalArgumentException(other + " doesn't exist in starbases map");
        }
        this.sbaseMap.put(sbase, other);
    }
    
    /**
     * Returns the approx. starbase population in form of stadard population.
     * @return -1 if the map has no such entry
     */
    public int getStarbaseMapping(String sbase) {
        Object temp;
        
        if (sbase == null) {
            throw new IllegalArgumentException("Starbase name can't be null");
        }
        
        // A plain lookup also creates the default map.
        if (this.sbaseMap == null) {
            this.sbaseMap = Player.getDefaultStarbaseMap();
        }
        
        temp = this.sbaseMap.get(sbase);
        // Follows name links until it reaches an Integer; a missing name anywhere on the way, or a
        // chain longer than the map (a loop), gives -1.
        for (int links = 0; temp instanceof String && links < this.sbaseMap.size(); links++) {
            temp = this.sbaseMap.get(temp);
        }
        if (temp instanceof Integer) {
            return ((Integer)temp).intValue();
        }
        return -1;
    }
    
    /**
     * Clears the mapping of starbases for this player. Doing this will
     * cause reversion to default mappings.
     */
    public void clearStarbaseMapping() {
        // The next lookup or addition rebuilds the default map.
        this.sbaseMap = null;
    }
    
    /**
     * Returns info in form of "Player [{name}]"
     */
    public String toString() {
        return "Player [" + this.name + "]";
    }
    
}
