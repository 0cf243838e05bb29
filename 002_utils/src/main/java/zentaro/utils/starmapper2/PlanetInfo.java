package zentaro.utils.starmapper2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Data from report about planet
 */
public class PlanetInfo implements Serializable {
    public static final int MAX_POPULATION = 1320000;
    public static final int MIN_VALUE = 50;
    public static final int MAX_VALUE = 350;
    public static final int DEFAULT_AR_VALUE = 175;
    public static final int MAX_AR_POPULATION = 3000000;
    static final int MAX_INFLUENCE = 462;
    
    final public Planet planet;
    final public Player owner;
    final public String sbase;
    final public int reportAge;
    final public int population;
    
    /**
     * -1 means "not computed yet". The field is transient and reset on deserialization, so the
     * cache is rebuilt.
     */
    private transient int value = -1;
    
    /** Initialises a copy of PlanetInfo with no age delay (copy constructor) */
    PlanetInfo(PlanetInfo src) {
        this(src.planet, src.owner, src.sbase, src.reportAge, src.population);
    }
    
    /** Initialises a copy of PlanetInfo with age delay */
    PlanetInfo(PlanetInfo src, int fromTurn, int toTurn) {
        // The age grows by the turns elapsed, e.g. age 2 copied from turn 10 to turn 13 becomes 5.
        this(src.planet, src.owner, src.sbase, src.reportAge + (toTurn - fromTurn), src.population);
    }
    
    /**
     * Creates a new instance of planet info based on data from report.
     *
     * @param planet Target planet
     * @param owner Player who owns planet or null if planet is unclaimed
     * @param sbase Starbase, null if no base is present
     * @param reportAge Age of these data
     * @param population Population at the time of report generation
     */
    public PlanetInfo(Planet planet, Player owner, String sbase, int reportAge, int population) {
        if (planet == null) {
            throw new IllegalArgumentException("Target planet for PlanetInfo can't be null");
        }
        if (population < 0) {
            throw new IllegalArgumentException("Negative population [" + planet.name + "]");
        }
        if (reportAge < 0) {
            throw new IllegalArgumentException("Negative report age [" + planet.name + "]");
        }
        
        this.planet = planet;
        this.owner = owner;
        // An empty starbase name is stored as null, so later code only needs to test for null.
        this.sbase = (sbase == null || sbase.equals("")) ? null : sbase;
        this.reportAge = reportAge;
        this.population = population;
    }
    
    /**
     * Returns standard planet value for planet info based
     * on its population and starbase.
     *
     *<pre>
     * AR populations are scaled by MAX_POPULATION / MAX_AR_POPULATION
     *
     * val = MIN_VALUE + (MAX_VALUE - MIN_VALUE) * ((pop > MAX_POPULATION) ? MAX_POPULATION : pop) / 1e6 * (sbase == null ? .75 : 1)
     *
     * Unowned planets have value 0.
     *</pre>
     */
    public int getValue() {
        int pop;
        
        if (this.value != -1) {
            return this.value;
        }
        if (this.owner == null) {
            return (this.value = 0);
        }
        
        pop = this.population;
        if (pop == 0 && this.owner.isAR()) {
            if (this.sbase == null) {
                return DEFAULT_AR_VALUE;
            }
            else {
                long sbaseMap = this.owner.getStarbaseMapping(this.sbase);
                if (sbaseMap == -1L) {
                    return DEFAULT_AR_VALUE;
                }
                // Scales the starbase population to the standard range, e.g. 750000 * 1320000 /
                // 3000000 = 330000. This is done in long arithmetic.
                pop = (int)(sbaseMap * MAX_POPULATION / MAX_AR_POPULATION);
            }
        }
        else if (this.owner.isAR()) {
            // The long cast matters: pop * 1320000 overflows int once pop exceeds about 1626.
            pop = (int)(pop * (long)MAX_POPULATION / MAX_AR_POPULATION);
        }
        
        // E.g. pop 1000000 with a starbase: 1000000*300/1e6 + 50 = 350; without one, 300*0.75 + 50
        // = 275.
        return (this.value = (int)((pop > MAX_POPULATION ? MAX_POPULATION : pop) * (MAX_VALUE - MIN_VALUE) /* influence strength */ / 1e6 * (this.sbase != null ? 1 : .75)) + MIN_VALUE);
    }
    
    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
    {
    	in.defaultReadObject();
		this.value = -1; // force instant-refresh
    }
    
}
