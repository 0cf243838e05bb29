package zentaro.utils.starmapper2;

import java.io.Serializable;

/**
 * Small class to distinguish plaents from other map elements (stars)
 */
public final class Planet
implements Serializable
{
    
    final public String name;
    final public int x;
    final public int y;
    
    /**
     * Creates a new instance of planet with name
     * and coordinates.
     */
    public Planet(String name, int x, int y) {
        if (name == null || name.equals("")) {
            throw new IllegalArgumentException("Planet can't have null name");
        }
        this.name = name;
        this.x = x;
        this.y = y;
    }
    
    /**
     * Name and both coordinates must match, the same fields hashCode uses, so a Planet can serve
     * as a map key.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof Planet) {
            Planet p = (Planet)o;
            return (this.x == p.x && this.y == p.y && this.name.equals(p.name));
        }
        return false;
    }
    
    public int hashCode() {
        // Shifts bind tighter than ^, so this is (x << 16) ^ (y << 8) ^ name hash.
        return this.x << 16 ^ this.y << 8 ^ this.name.hashCode();
    }
    
}
