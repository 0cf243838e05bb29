/*
 * Orders starbase mappings by level, the number of hops along the mapped-name chain to an entry
 * mapped to pop, with ties broken by name. Collections.sort drives a comparator that looks up
 * chain targets in the given map. A missing target or a loop raises IllegalArgumentException,
 * which sort catches and returns as its message. Entries mapped to pop therefore come first, then
 * those pointing at them, and so on.
 */
package zentaro.utils.starmapper2.guiapp;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import zentaro.utils.starmapper2.guiapp.DataModel.StarbaseMapping;

class StarbaseMappingSorter {

    private StarbaseMappingSorter() {}

    /**
     * Returns null on success, otherwise "Incomplete mappings" or "Circular mappings".
     */
    static String sort(Map mappings, List list) {
        try {
            Collections.sort(list, new MappingComparator(mappings));
            return null;
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    private static class MappingComparator implements Comparator {

        private final Map mappings;

        private MappingComparator(Map mappings) {
            this.mappings = mappings;
        }

        /**
         * Levels are recomputed on every comparison by walking each chain. Example: A to pop, B to
         * A, C to B gives levels 0, 1 and 2, so the order is A, B, C.
         */
        public int compare(Object o1, Object o2) {
            StarbaseMapping m1 = (StarbaseMapping) o1;
            StarbaseMapping m2 = (StarbaseMapping) o2;

            int m1Level = getLevel(m1, m1, 0);
            int m2Level = getLevel(m2, m2, 0);

            return m1Level != m2Level ? m1Level - m2Level : m1.getName().compareTo(m2.getName());
        }

        /**
         * Counts hops to a pop-mapped entry. Every target must exist in mappings, and a chain that
         * returns to base, or runs into a loop elsewhere (more hops than mappings), throws.
         */
        private int getLevel(StarbaseMapping m, StarbaseMapping base, int hops) {
            if (m.isMappedToPop()) {
                return 0;
            } else {
                StarbaseMapping mapped = (StarbaseMapping) mappings.get(m.getMappedName());
                if (mapped == null) {
                    throw new IllegalArgumentException("Incomplete mappings");
                }
                // The base check catches a self-mapping such as A to A, and loops through the
                // start such as A to B to A. The hop limit catches loops not containing the start:
                // with C to A, A to B, B to A (size 3), the walk from C throws once hops reaches
                // 4.
                if (mapped.getName().equals(base.getName()) || hops > mappings.size()) {
                    throw new IllegalArgumentException("Circular mappings");
                }
                return getLevel(mapped, base, hops + 1) + 1;
            }
        }

    }

}
