/*
 * Keeps the program's settings in a dom4j XML document, with each setting at a fixed element path
 * under starmapper-init. Getters turn a path array into an absolute XPath and read the first
 * matching element's text. Setters create any missing ancestor elements, or delete the element
 * when given null, so an absent element means "unset". Player data sits under player[@number=N],
 * where N is the zero-based player index plus one. saveData rebuilds each AR player's starbase
 * mappings in sorted order and then writes the whole document to the source file.
 */
package zentaro.utils.starmapper2.guiapp;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

class XmlDataModel extends DataModel {
	
	/**
	 * Each entry is one XPath step, and steps are joined with "/" into an absolute path; a "?" in
	 * a player step is later replaced by the player number.
	 */
	private static final String [] PATH_MAP_FILE = new String [] { "starmapper-init", "game",
			"map-file" };
	private static final String [] PATH_PLA_DIR = new String [] { "starmapper-init", "game",
			"pla-directory" };
	private static final String [] PATH_OUT_DIR = new String [] { "starmapper-init", "game",
			"output-directory" };
	private static final String [] PATH_PLAYER_NAME = new String [] { "starmapper-init", "players",
			"player[@number=?]", "name" };
	private static final String [] PATH_PLAYER_COLOR = new String [] { "starmapper-init", "players",
			"player[@number=?]", "color" };
	private static final String [] PATH_PLAYER_AR = new String [] { "starmapper-init", "players",
			"player[@number=?]", "ar-starbases" };
	private static final String [] PATH_IMAGE_WIDTH = new String [] { "starmapper-init", "settings",
			"image-size", "image-width" };
	private static final String [] PATH_IMAGE_HEIGHT = new String [] { "starmapper-init",
			"settings", "image-size", "image-height" };
	private static final String [] PATH_CLIP_WEST = new String [] { "starmapper-init", "settings",
			"map-clip", "clip-west" };
	private static final String [] PATH_CLIP_SOUTH = new String [] { "starmapper-init", "settings",
			"map-clip", "clip-south" };
	private static final String [] PATH_CLIP_EAST = new String [] { "starmapper-init", "settings",
			"map-clip", "clip-east" };
	private static final String [] PATH_CLIP_NORTH = new String [] { "starmapper-init", "settings",
			"map-clip", "clip-north" };
	private static final String [] PATH_PRESERVE = new String [] { "starmapper-init", "settings",
			"preserve" };
	private static final String [] PATH_DRAW_NAMES = new String [] { "starmapper-init", "settings",
			"draw-names" };
	private static final String [] PATH_DRAW_UNINHABITED = new String [] { "starmapper-init",
			"settings", "draw-uninhabited" };
	private static final String [] PATH_DRAW_NAMES_UNINHABITED = new String [] { "starmapper-init",
			"settings", "draw-names-uninhabited" };
	private static final String [] PATH_DRAW_YEAR = new String [] { "starmapper-init", "settings",
			"draw-year" };
	
	/**
	 * Shared factory that makes every element and attribute appended to doc.
	 */
	private static final DocumentFactory factory = DocumentFactory.getInstance();
	
	/**
	 * Set only when the constructor finds an existing file or saveData(String) gets a path; while
	 * it is null, saveData() writes nothing.
	 */
	private String source = null;
	
	private Document doc;
	
	/**
	 * Starts with an empty document that has no root; createElements adds starmapper-init on the
	 * first set call.
	 */
	public XmlDataModel() {
		super();
		doc = DocumentFactory.getInstance().createDocument();
	}
	
	public XmlDataModel(final String source) throws DocumentException, MalformedURLException {
		super();
		// When the file does not exist, source stays null and an empty document is used, so a
		// later save needs saveData(String).
		File f = source == null ? null : new File(source);
		if (f != null && f.exists()) {
			this.source = source;
			SAXReader r = new SAXReader();
			doc = r.read(f.toURL());
		} else {
			doc = DocumentFactory.getInstance().createDocument();
		}
	}
	
	/**
	 * Joins only the first count steps, e.g. PATH_MAP_FILE with count 3 gives
	 * "/starmapper-init/game/map-file" and with count 2 gives "/starmapper-init/game".
	 */
	private String toXPath(final String [] path, final int count) {
		StringBuffer buf = new StringBuffer(path.length * 10);
		for (int i = 0; i < count; ++i) {
			buf.append("/");
			buf.append(path[i]);
		}
		return buf.toString();
	}
	
	private String toXPathParam(final String [] path, final int param, final int count) {
		String s = toXPath(path, count);
		int pos = s.indexOf('?');
		if (pos == -1) {
			return s;
		}
		return new StringBuffer().append(s.substring(0, pos)).append(param).append(
				s.substring(pos + 1)).toString();
	}
	
	private Element getElement(final String [] path) {
		return getElement(path, path.length);
	}
	
	private Element getElement(final String [] path, final int count) {
		// selectSingleNode returns the first match or null; the cast expects the path to name an
		// element.
		return (Element) doc.selectSingleNode(toXPath(path, count));
	}
	
	private Element getElementParam(final String [] path, final int param) {
		return getElementParam(path, param, path.length);
	}
	
	private Element getElementParam(final String [] path, final int param, final int count) {
		return (Element) doc.selectSingleNode(toXPathParam(path, param, count));
	}
	
	private Element createElements(final String [] path) {
		return createElements(path, path.length);
	}
	
	private Element createElements(final String [] path, final int count) {
		Element e = getElement(path, count);
		if (e == null) {
			if (count == 1) {
				doc.add(e = factory.createElement(path[0]));
			} else {
				e = createElements(path, count - 1);
				// The receiver e, the parent, is evaluated before the argument, so the new child
				// is added to the parent and e then refers to that child.
				e.add(e = factory.createElement(path[count - 1]));
			}
		}
		return e;
	}
	
	/**
	 * Removes only the first matching element and leaves its now possibly empty ancestors in
	 * place.
	 */
	private void deleteElement(final String [] path) {
		Element e = getElement(path);
		if (e != null) {
			Element parent = (Element) e.getParent();
			parent.remove(e);
		}
	}
	
	private String getStringValue(final String [] path) {
		Element e = getElement(path);
		// getStringValue concatenates the text of the element and all of its descendants.
		return e == null ? null : e.getStringValue();
	}
	
	private Integer getIntegerValue(final String [] path) {
		String v = getStringValue(path);
		// Text that is not an integer throws NumberFormatException, which is not caught here and
		// reaches the caller.
		return v == null ? null : new Integer(v);
	}
	
	private Boolean getBooleanValue(final String [] path) {
		String v = getStringValue(path);
		// Only the exact text "true" gives TRUE; anything else, such as "TRUE" or "yes", gives
		// FALSE.
		return v == null ? null : v.equals("true") ? Boolean.TRUE : Boolean.FALSE;
	}
	
	/**
	 * Non-null values are stored via toString, e.g. Boolean.TRUE becomes "true", which
	 * getBooleanValue reads back as TRUE.
	 */
	private void setValue(final String [] path, final Object value) {
		if (value == null) {
			deleteElement(path);
		} else {
			Element e = createElements(path);
			e.setText(value.toString());
		}
	}
	
	/**
	 * Adds the attribute only when it is missing; an existing value is kept even if it differs
	 * from attrValue.
	 */
	private void checkAttribute(final Element e, final String attrName, final String attrValue) {
		if (e.attribute(attrName) == null) {
			e.add(factory.createAttribute(e, attrName, attrValue));
		}
	}
	
	/**
	 * Linear search for the first mapping whose starbase-name child text equals starbaseName
	 * exactly; returns null if none matches.
	 */
	private Element find(final List l, final String starbaseName) {
		Iterator iter = l.iterator();
		while (iter.hasNext()) {
			Element e = (Element) iter.next();
			Element e2 = (Element) e.selectSingleNode("starbase-name");
			if (e2 != null && e2.getStringValue().equals(starbaseName)) {
				return e;
			}
		}
		return null;
	}
	
	String getMapFile() {
		return getStringValue(PATH_MAP_FILE);
	}
	
	void setMapFile(final String mapFile) {
		setValue(PATH_MAP_FILE, mapFile);
	}
	
	String getPlaDirectory() {
		return getStringValue(PATH_PLA_DIR);
	}
	
	void setPlaDirectory(final String plaDirectory) {
		setValue(PATH_PLA_DIR, plaDirectory);
	}
	
	String getOutputDir() {
		return getStringValue(PATH_OUT_DIR);
	}
	
	void setOutputDir(final String outputDir) {
		setValue(PATH_OUT_DIR, outputDir);
	}
	
	String getPlayerName(final int playerNumber) {
		// playerNumber is zero-based, while the document numbers players from 1, so player 0 is
		// stored at player[@number=1].
		Element e = getElementParam(PATH_PLAYER_NAME, playerNumber + 1);
		return e == null ? null : e.getStringValue();
	}
	
	/**
	 * A null name removes only the name element and keeps the player element; a non-null name
	 * creates the player element, with its number attribute, when it is missing.
	 */
	void setPlayerName(final int playerNumber, final String playerName) {
		Element e = getElementParam(PATH_PLAYER_NAME, playerNumber + 1);
		if (e == null) {
			if (playerName == null) {
				return;
			} else {
				// A count of length - 1 stops at the player step, which selects the player element
				// itself.
				Element parent = getElementParam(PATH_PLAYER_NAME, playerNumber + 1,
						PATH_PLAYER_NAME.length - 1);
				if (parent == null) {
					Element players = createElements(PATH_PLAYER_NAME, PATH_PLAYER_NAME.length - 2);
					players.add(parent = factory.createElement("player"));
					parent.add(factory.createAttribute(parent, "number", String.valueOf(playerNumber + 1)));
				}
				parent.add(e = factory.createElement(PATH_PLAYER_NAME[PATH_PLAYER_NAME.length - 1]));
			}
		} else {
			if (playerName == null) {
				Element parent = (Element) e.getParent();
				parent.remove(e);
				return;
			}
		}
		e.setText(playerName);
	}
	
	/**
	 * Returns null unless space="rgb" and integer red, green and blue components are all present.
	 * Values outside 0–255 make the Color constructor throw IllegalArgumentException, which is not
	 * caught here.
	 */
	Color getPlayerColor(final int playerNumber) {
		Element e = getElementParam(PATH_PLAYER_COLOR, playerNumber + 1);
		if (e == null) {
			return null;
		} else {
			if (!"rgb".equals(e.attributeValue("space"))) {
				return null;
			}
			try {
				Element ce = (Element) e.selectSingleNode("component[@name='red']");
				if (ce == null) {
					return null;
				}
				int red = Integer.parseInt(ce.getStringValue());
				ce = (Element) e.selectSingleNode("component[@name='green']");
				if (ce == null) {
					return null;
				}
				int green = Integer.parseInt(ce.getStringValue());
				ce = (Element) e.selectSingleNode("component[@name='blue']");
				if (ce == null) {
					return null;
				}
				int blue = Integer.parseInt(ce.getStringValue());
				
				return new Color(red, green, blue);
				
			} catch (NumberFormatException nfe) {
				return null;
			}
		}
	}
	
	/**
	 * Follows the same create-or-remove steps as setPlayerName, but for the color element.
	 */
	void setPlayerColor(final int playerNumber, final Color color) {
		Element e = getElementParam(PATH_PLAYER_COLOR, playerNumber + 1);
		if (e == null) {
			if (color == null) {
				return;
			} else {
				Element parent = getElementParam(PATH_PLAYER_COLOR, playerNumber + 1,
						PATH_PLAYER_COLOR.length - 1);
				if (parent == null) {
					Element players = createElements(PATH_PLAYER_COLOR, PATH_PLAYER_COLOR.length - 2);
					players.add(parent = factory.createElement("player"));
					parent.add(factory.createAttribute(parent, "number", String.valueOf(playerNumber + 1)));
				}
				parent.add(e = factory.createElement(PATH_PLAYER_COLOR[PATH_PLAYER_COLOR.length - 1]));
			}
		} else {
			if (color == null) {
				Element parent = (Element) e.getParent();
				parent.remove(e);
				return;
			}
		}
		
		checkAttribute(e, "space", "rgb");
		
		// Existing components are reused and only missing ones are created and named, so repeated
		// calls update text instead of adding duplicates.
		Element ce = (Element) e.selectSingleNode("component[@name='red']");
		if (ce == null) {
			e.add(ce = factory.createElement("component"));
		}
		checkAttribute(ce, "name", "red");
		
		Element ce2 = (Element) e.selectSingleNode("component[@name='green']");
		if (ce2 == null) {
			e.add(ce2 = factory.createElement("component"));
		}
		checkAttribute(ce2, "name", "green");
		
		Element ce3 = (Element) e.selectSingleNode("component[@name='blue']");
		if (ce3 == null) {
			e.add(ce3 = factory.createElement("component"));
		}
		checkAttribute(ce3, "name", "blue");
		
		ce.setText(String.valueOf(color.getRed()));
		ce2.setText(String.valueOf(color.getGreen()));
		ce3.setText(String.valueOf(color.getBlue()));
		
	}
	
	/**
	 * A player counts as AR when an ar-starbases element exists under its player entry, whatever
	 * that element contains.
	 */
	boolean isPlayerAR(final int playerNumber) {
		Element e = getElementParam(PATH_PLAYER_AR, playerNumber + 1);
		return e != null;
	}
	
	/**
	 * Turning AR on needs the player element to exist already, for example from an earlier name or
	 * color set; otherwise nothing happens. Turning it off removes the element only if it holds no
	 * starbase-mapping, so a player with mappings stays AR.
	 */
	void setPlayerAR(final int playerNumber, final boolean isAR) {
		Element e = getElementParam(PATH_PLAYER_AR, playerNumber + 1);
		if (e == null) {
			if (isAR == true) {
				e = getElementParam(PATH_PLAYER_AR, playerNumber + 1, PATH_PLAYER_AR.length - 1);
				if (e == null) {
					return;
				}
				// As in createElements, the child is added to the player element and e then holds
				// the new ar-starbases element.
				e.add(e = factory.createElement(PATH_PLAYER_AR[PATH_PLAYER_AR.length - 1]));
			}
		} else {
			if (isAR == false) {
				if (e.selectNodes("starbase-mapping").size() == 0) {
					Element parent = (Element) e.getParent();
					parent.remove(e);
					return;
				}
			}
		}
	}
	
	/**
	 * Population text that parses as an integer yields a population mapping, e.g. "120" gives pop
	 * 120; other text, e.g. "Alpha", yields a mapping to that name.
	 */
	DataModel.StarbaseMapping getStarbaseMapping(final int playerNumber, final String starbaseName) {
		Element e = getElementParam(PATH_PLAYER_AR, playerNumber + 1);
		if (e == null) {
			return null;
		} else {
			e = find(e.selectNodes("starbase-mapping"), starbaseName);
			if (e == null) {
				return null;
			} else {
				Element name = (Element) e.selectSingleNode("starbase-population");
				if (name != null) {
					try {
						int i = Integer.parseInt(name.getStringValue());
						return new StarbaseMapping(starbaseName, i);
					} catch (NumberFormatException nfe) {
						return new StarbaseMapping(starbaseName, name.getStringValue());
					}
				}
				// A mapping with no starbase-population child is reported as absent.
				return null;
			}
		}
	}
	
	// starbaseMapping.starbaseName always matters
	void setStarbaseMapping(final int playerNumber, final DataModel.StarbaseMapping starbaseMapping) {
		// Does nothing for players that are not AR, so setPlayerAR(n, true) must come first.
		Element e = getElementParam(PATH_PLAYER_AR, playerNumber + 1);
		if (e == null) {
			return;
		}
		
		Element e2 = find(e.selectNodes("starbase-mapping"), starbaseMapping.getName());
		if (e2 == null) {
			e.add(e2 = factory.createElement("starbase-mapping"));
			Element e3 = factory.createElement("starbase-name");
			e3.setText(starbaseMapping.getName());
			e2.add(e3);
		}
		
		// The population element is reused when present, so updating a mapping replaces its text
		// and does not add a second value.
		Element e3 = (Element) e2.selectSingleNode("starbase-population");
		if (e3 == null) {
			e2.add(e3 = factory.createElement("starbase-population"));
		}
		if (starbaseMapping.isMappedToPop() == true) {
			e3.setText(String.valueOf(starbaseMapping.getPop()));
		} else {
			e3.setText(starbaseMapping.getMappedName());
		}
	}
	
	/**
	 * Removes only the first mapping with that name; does nothing if the player is not AR.
	 */
	void removeStarbaseMapping(final int playerNumber, final DataModel.StarbaseMapping mapping) {
		Element e = getElementParam(PATH_PLAYER_AR, playerNumber + 1);
		if (e == null) {
			return;
		}
		
		Element e2 = find(e.selectNodes("starbase-mapping"), mapping.getName());
		if (e2 != null) {
			e.remove(e2);
		}
		
	}
	
	@SuppressWarnings("unchecked")
	Map getStarbaseMappings(final int playerNumber) {
		Map m = new HashMap();
		Element e = getElementParam(PATH_PLAYER_AR, playerNumber + 1);
		if (e == null) {
			return m;
		}
		
		Iterator iter = e.elementIterator("starbase-mapping");
		while (iter.hasNext()) {
			Element e2 = (Element) iter.next();
			Element mn = (Element) e2.selectSingleNode("starbase-name");
			Element mp = (Element) e2.selectSingleNode("starbase-population");
			if ((mn != null) && (mp != null)) {
				String mns = mn.getStringValue();
				try {
					int i = Integer.parseInt(mp.getStringValue());
					m.put(mns, new StarbaseMapping(mns, i));
				} catch (NumberFormatException nfe) {
					m.put(mns, new StarbaseMapping(mns, mp.getStringValue()));
				}
			}
		}
		return m;
	}
	
	Integer getImageWidth() {
		return getIntegerValue(PATH_IMAGE_WIDTH);
	}
	
	/**
	 * Passing null removes image-width but leaves image-size in place, even when it becomes empty.
	 */
	void setImageWidth(final Integer imageWidth) {
		setValue(PATH_IMAGE_WIDTH, imageWidth);
	}
	
	Integer getImageHeight() {
		return getIntegerValue(PATH_IMAGE_HEIGHT);
	}
	
	void setImageHeight(final Integer imageHeight) {
		setValue(PATH_IMAGE_HEIGHT, imageHeight);
	}
	
	Integer getClipWest() {
		return getIntegerValue(PATH_CLIP_WEST);
	}
	
	void setClipWest(final Integer clipWest) {
		setValue(PATH_CLIP_WEST, clipWest);
	}
	
	Integer getClipSouth() {
		return getIntegerValue(PATH_CLIP_SOUTH);
	}
	
	void setClipSouth(final Integer clipSouth) {
		setValue(PATH_CLIP_SOUTH, clipSouth);
	}
	
	Integer getClipEast() {
		return getIntegerValue(PATH_CLIP_EAST);
	}
	
	void setClipEast(final Integer clipEast) {
		setValue(PATH_CLIP_EAST, clipEast);
	}
	
	Integer getClipNorth() {
		return getIntegerValue(PATH_CLIP_NORTH);
	}
	
	void setClipNorth(final Integer clipNorth) {
		setValue(PATH_CLIP_NORTH, clipNorth);
	}
	
	/**
	 * These Boolean getters return null when the element is absent, so "unset" stays distinct from
	 * false.
	 */
	Boolean isPreserve() {
		return getBooleanValue(PATH_PRESERVE);
	}
	
	void setPreserve(final Boolean preserve) {
		setValue(PATH_PRESERVE, preserve);
	}
	
	Boolean isDrawNames() {
		return getBooleanValue(PATH_DRAW_NAMES);
	}
	
	void setDrawNames(final Boolean drawNames) {
		setValue(PATH_DRAW_NAMES, drawNames);
	}
	
	Boolean isDrawUninhabited() {
		return getBooleanValue(PATH_DRAW_UNINHABITED);
	}
	
	void setDrawUninhabited(final Boolean drawUninhabited) {
		setValue(PATH_DRAW_UNINHABITED, drawUninhabited);
	}
	
	Boolean isDrawNamesUninhabited() {
		return getBooleanValue(PATH_DRAW_NAMES_UNINHABITED);
	}
	
	void setDrawNamesUninhabited(final Boolean drawNamesUninhabited) {
		setValue(PATH_DRAW_NAMES_UNINHABITED, drawNamesUninhabited);
	}
	
	/**
	 * Stays null until an existing file is loaded or saveData(String) is called.
	 */
	String getSource() {
		return source;
	}
	
	String getType() {
		return "xml";
	}
	
	/**
	 * The mappings are reordered only when source is set, because everything, including the write,
	 * sits inside that check.
	 */
	@SuppressWarnings("unchecked")
	void saveData() throws IOException {
		if (source != null) {
			
			// rewrite each AR player's starbase mappings in sorted order
			for (int i = 0; i < NUMBER_OF_PLAYERS; ++i) {
				if (isPlayerAR(i)) {
					Map m = getStarbaseMappings(i);
					// The sorter gets both the map copy and the list; the list is what gets
					// written back, so its order after sort decides the element order.
					Map m2 = new HashMap(DataModel.INITIAL_MAPPINGS);
					m2.putAll(m);
					List l = new ArrayList(m.size());
					l.addAll(m.values());
					
					StarbaseMappingSorter.sort(m2, l);
					
					// deleting old list of starbase mappings (if any)
					Element e = getElementParam(PATH_PLAYER_AR, i + 1);
					// clearContent drops every child of ar-starbases, including mappings that
					// getStarbaseMappings skipped and any duplicates sharing a name, so saving
					// removes those.
					e.clearContent();
					
					// adding them again in the new order
					for (Iterator ai = l.iterator(); ai.hasNext();) {
						StarbaseMapping m3 = (StarbaseMapping) ai.next();
						Element e2, e3;
						e2 = factory.createElement("starbase-mapping");
						e3 = factory.createElement("starbase-name");
						Element e4 = factory.createElement("starbase-population");
						e3.setText(m3.getName());
						// Writes the population as decimal text or the mapped name, in the same
						// form that getStarbaseMapping parses back.
						e4.setText(m3.isMappedToPop() ? String.valueOf(m3.getPop()) : m3
								.getMappedName());
						e2.add(e3);
						e2.add(e4);
						e.add(e2);
					}
				}
			}
			
			Writer w = null;
			try {
				// The finally block closes the writer even when doc.write fails; the IOException
				// still reaches the caller.
				w = new BufferedWriter(new FileWriter(source));
				doc.write(w);
			} finally {
				if (w != null) {
					w.close();
				}
			}
		}
	}
	
	/**
	 * Stores the new path before saving, so later saveData() calls and getSource use it; a null
	 * path is ignored and nothing is written.
	 */
	void saveData(final String source2) throws IOException {
		if (source2 != null) {
			source = source2;
			saveData();
		}
	}
	
}
