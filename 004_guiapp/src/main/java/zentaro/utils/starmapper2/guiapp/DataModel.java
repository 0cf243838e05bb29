package zentaro.utils.starmapper2.guiapp;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Data storage model. Abstract class that must be implemented for every
 * data source (file, database etc.).
 */
public abstract class DataModel
{
	/** Initial starbase mappings that are supplied by default, meaning,
	 *  you don't have to specify them, you can use them. */
	static final Map INITIAL_MAPPINGS = defaultStarbaseMap();
	/** Number of players to support */
	static final int NUMBER_OF_PLAYERS = 16;

	/**
	 * Allows to temporarily disable this model.
	 */
	private boolean disabled = false;

	/**
	 * Returns a signature of this model as a representation of the map file name
	 * but not the path. An exception to this is when the map file does not have
	 * an extension - then we return everything after the path. For example:
	 *
	 * "/home/user/star.map" -> "star"
	 * "/home/user/map" -> "map"
	 */
	String getSignature()
	{
		// Without a map file the signature is empty.
		final String mapFile = getMapFile();
		if (mapFile == null) return "";
		final String fileName = new File(mapFile).getName();

		int lastDot = fileName.lastIndexOf('.');
		// Only the last dot counts: "star.old.map" gives "star.old", and ".map" gives "".
		return lastDot == -1 ? fileName : fileName.substring(0, lastDot);
	}

	abstract String getMapFile();
	abstract void setMapFile(String mapFile);

	abstract String getPlaDirectory();
	abstract void setPlaDirectory(String plaDirectory);

	abstract String getOutputDir();
	abstract void setOutputDir(String outputDir);

	abstract String getPlayerName(int playerNum);
	abstract void setPlayerName(int playerNum, String name);

	abstract Color getPlayerColor(int playerNum);
	abstract void setPlayerColor(int playerNum, Color color);

	abstract boolean isPlayerAR(int playerNum);
	abstract void setPlayerAR(int playerNum, boolean ar);

	abstract StarbaseMapping getStarbaseMapping(int playerNum, String name);
	abstract void setStarbaseMapping(int playerNum, StarbaseMapping mapping);
	abstract void removeStarbaseMapping(int playerNum, StarbaseMapping mapping);
	abstract Map getStarbaseMappings(int playerNum);

	abstract Integer getImageWidth();
	abstract void setImageWidth(Integer width);

	abstract Integer getImageHeight();
	abstract void setImageHeight(Integer height);

	abstract Integer getClipWest();
	abstract void setClipWest(Integer clipWest);

	abstract Integer getClipSouth();
	abstract void setClipSouth(Integer clipSouth);

	abstract Integer getClipEast();
	abstract void setClipEast(Integer clipEast);

	abstract Integer getClipNorth();
	abstract void setClipNorth(Integer clipNorth);

	abstract Boolean isPreserve();
	abstract void setPreserve(Boolean preserve);

	abstract Boolean isDrawNames();
	abstract void setDrawNames(Boolean drawNames);

	abstract Boolean isDrawUninhabited();
	abstract void setDrawUninhabited(Boolean drawUninhabited);

	abstract Boolean isDrawNamesUninhabited();
	abstract void setDrawNamesUninhabited(Boolean drawNamesUninhabited);

	/**
	 * Can be overriden to provide own file name pattern. By default
	 * returns a DefaultFileNamePattern.
	 */
	FileNamePattern getFileNamePattern()
	{
		return new DefaultFileNamePattern();
	}

	/**
	 * Returns the source of this model, for example: file name
	 */
	abstract String getSource();

	/**
	 * Returns human-readable type of this model, for example: "File".
	 */
	abstract String getType();

	/**
	 * Returns true if this model is disabled.
	 */
	boolean isDisabled()
	{
		return disabled;
	}

	/**
	 * Sets the "disabled" status of this model.
	 */
	void setDisabled(boolean disabled)
	{
		this.disabled = disabled;
	}

	abstract void saveData() throws IOException;
	abstract void saveData(String mapPath) throws IOException;

	// ----------------------------------------------------------- UTILITY METHODS

	/**
	 * Copies the data of one DataModel to another. Does not copy the output
	 * directory or the file name pattern.
	 * <br>
	 * Starbase mappings are only added, so the target model should be cleared
	 * before call to this method to delete old data.
	 */
	static void convert(final DataModel source, final DataModel target)
	{
		target.setMapFile(source.getMapFile());
		target.setPlaDirectory(source.getPlaDirectory());

		// Player numbers run from 0 to NUMBER_OF_PLAYERS-1.
		for (int i=0; i<NUMBER_OF_PLAYERS; i++) {
			target.setPlayerName(i, source.getPlayerName(i));
			target.setPlayerColor(i, source.getPlayerColor(i));
			target.setPlayerAR(i,    source.isPlayerAR(i));
			// Mappings are copied only for players where isPlayerAR is true; for the rest the
			// target keeps whatever mappings it had.
			if (source.isPlayerAR(i)) {
				final Map mappings = source.getStarbaseMappings(i);
				final Iterator names = mappings.values().iterator();
				while (names.hasNext()) {
					final DataModel.StarbaseMapping mapping = (DataModel.StarbaseMapping) names.next();
					target.setStarbaseMapping(i, mapping);
				}
			}
		}

		target.setImageWidth(source.getImageWidth());
		target.setImageHeight(source.getImageHeight());
		target.setClipWest(source.getClipWest());
		target.setClipSouth(source.getClipSouth());
		target.setClipEast(source.getClipEast());
		target.setClipNorth(source.getClipNorth());
		target.setPreserve(source.isPreserve());
		target.setDrawNames(source.isDrawNames());
		target.setDrawUninhabited(source.isDrawUninhabited());
		target.setDrawNamesUninhabited(source.isDrawNamesUninhabited());
	}

	/**
	 * Returns a default initial starbase mapping.
	 */
    private static Map defaultStarbaseMap()
    {
        // The result is unmodifiable, so callers copy it into their own maps before adding
        // entries.
        HashMap map = new HashMap();
        // Each default is a population mapping. The first four double (187500, 375000, 750000,
        // 1500000), and the last is 1.5 times the one before it.
        putToMap(map, "Orbital Fort", 187500);
        putToMap(map, "Space Dock", 375000);
        putToMap(map, "Space Station", 750000);
        putToMap(map, "Ultra Station", 1500000);
        putToMap(map, "Death Star", 2250000);
        return Collections.unmodifiableMap(map);
    }

    /**
     * Puts a new mapping to map.
     */
    private static void putToMap(Map map, String name, int pop)
    {
        map.put(name, new StarbaseMapping(name, pop));
    }

	// ----------------------------------------------------------- STARBASE MAPPING

	/**
	 * Starbase mapping structure.
	 */
	static class StarbaseMapping
	{
		/**
		 * Immutable, so changing a mapping means building a new one. A null mappedTo marks a
		 * population mapping.
		 */
		private final String sbaseName;
		private final String mappedTo;
		private final int pop;

		/** Creates a "populuation" mapping */
		StarbaseMapping(final String sbaseName, final int pop)
		{
			this.sbaseName = sbaseName;
			this.mappedTo = null;
			this.pop = pop;
		}

		/** Creates a non-pop mapping. */
		StarbaseMapping(final String sbaseName, final String mappedTo)
		{
			// A name mapping always carries pop 0, and a null mappedTo yields a population mapping
			// of 0.
			this.sbaseName = sbaseName;
			this.mappedTo = mappedTo;
			this.pop = 0;
		}

		/** Returns true if this starbase is mapped to a population value. */
		boolean isMappedToPop()
		{
			return mappedTo == null;
		}

		/** Returns the starbase's name. */
		String getName()
		{
			return sbaseName;
		}

		/**
		 * Returns the population value if this is a population mapping.
		 * @throws IllegalArgumentException If this mapping is not one of population.
		 */
		int getPop()
		{
			if (!isMappedToPop()) throw new IllegalArgumentException();
			return pop;
		}

		/**
		 * Returns the name of the mapping starbase
		 * @throws IllegalArgumentException If this mapping is a population one.
		 */
		String getMappedName()
		{
			if (isMappedToPop()) throw new IllegalArgumentException();
			return mappedTo;
		}

		/**
		 * Checks whether or not this mapping is equal to the given one.
		 */
		public boolean equals(final Object in)
		{
			// Compares targets only, not starbase names, so A->pop(5) equals B->pop(5). Callers
			// must match by name first.
			if (!(in instanceof StarbaseMapping)) return false;
			final StarbaseMapping sbm = (StarbaseMapping)in;
			// The short-circuit makes sure sbm.mappedTo is non-null before equals is called on it.
			return isMappedToPop() ?
				sbm.isMappedToPop() && sbm.pop == pop :
				!sbm.isMappedToPop() && sbm.mappedTo.equals(mappedTo);
		}

		public String toString()
		{
			final StringBuffer s = new StringBuffer(sbaseName.length()*3);
			s.append(sbaseName).append("->");
			if (isMappedToPop()) {
				s.append("pop(").append(pop).append(")");
			} else {
				s.append(mappedTo);
			}
			return s.toString();
		}
	}
}
