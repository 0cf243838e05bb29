/*
 * Reads an XML config file, whose path is the signature argument, into Settings. It first derives
 * a default map file from that path. It then reads fixed element paths under starmapper-init:
 * players with name, RGB colour and starbase mappings, game files, image and drawing options, and
 * the encoder class and parameters. Only elements that are present change a value, and relative
 * paths resolve against the config file's directory. dom4j parse errors are rethrown as
 * ParseException.
 */
package zentaro.utils.starmapper2.app;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import zentaro.utils.starmapper2.ImageParameters;
import zentaro.utils.starmapper2.Player;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XMLSettingsHandler implements SettingsHandler {

	public void applySettings(Settings settings, String sig) throws IOException, ParseException {
		// The last four characters of sig are treated as the extension, so "games/alpha.xml" gives
		// the default map file "games/alpha.MAP". A map-file element replaces it later.
		File configFile = new File(sig);
		File configDir = configFile.getParentFile();

		// domyślne nazwy plików
		settings.setObject("map.file", new File(sig.substring(0, sig.length()-4) + ".MAP"));

		// parsujemy plik XML
		SAXReader reader = new SAXReader(false);
		try {
			// Turns off loading of external entities. A parser without these features throws
			// SAXException, which is ignored, and parsing continues with the parser's defaults.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// parser nie obsługuje tych opcji
		}
		try {
			Node document = reader.read(configFile);
			System.out.println("Processing " + configFile.getName() + "...");

			// czytamy graczy
			List players = document.selectNodes("/starmapper-init/players/player");
			for (Iterator i = players.iterator(); i.hasNext(); ) {
				Element playerNode = (Element)i.next();
				// A missing or non-numeric number attribute throws NumberFormatException. Numbers
				// outside 1 to 16 throw IllegalArgumentException, which stops the whole file.
				int pid = Integer.parseInt(playerNode.attributeValue("number"));
				// sprawdzamy validność
				if (pid < 1 || pid > Settings.NUMBER_OF_PLAYERS)
					throw new IllegalArgumentException("XML: Invalid player number: " + pid);

				// tworzymy obiekt
				String name = ((Element)playerNode.selectSingleNode("name")).getStringValue();
				Player player = new Player(name);
				settings.setObject("player." + pid, player);

				// kolor gracza
				Element colorNode = (Element)playerNode.selectSingleNode("color");
				// Colour is read only when space is exactly "rgb"; otherwise setColor is not
				// called. java.awt.Color rejects components outside 0 to 255 with
				// IllegalArgumentException.
				if (colorNode != null && "rgb".equals(colorNode.attributeValue("space"))) {
					int r = Integer.parseInt(((Element)colorNode.selectSingleNode("component[@name='red']")).getStringValue());
					int g = Integer.parseInt(((Element)colorNode.selectSingleNode("component[@name='green']")).getStringValue());
					int b = Integer.parseInt(((Element)colorNode.selectSingleNode("component[@name='blue']")).getStringValue());
					player.setColor(new Color(r, g, b));
				}

				// starbases
				Element arNode = (Element)playerNode.selectSingleNode("ar-starbases");
				// An ar-starbases element marks the player as AR even when it holds no mappings.
				if (arNode != null) {
					player.setAR(true);
					for (Iterator j = arNode.selectNodes("starbase-mapping").iterator(); j.hasNext(); ) {
						Element mapNode = (Element)j.next();
						String starbaseName = ((Element)mapNode.selectSingleNode("starbase-name")).getStringValue();
						String starbasePop = ((Element)mapNode.selectSingleNode("starbase-population")).getStringValue();

						// Numeric population text, such as "25000", uses the int form. Text that
						// does not parse, such as "full", is kept as a string.
						try {
							player.addStarbaseMapping(starbaseName, Integer.parseInt(starbasePop));
						} catch (NumberFormatException e) {
							player.addStarbaseMapping(starbaseName, starbasePop);
						}
					}
				}

				// wypisz
				System.out.print("Player");
				// Prints, for example, "Player3: Name (AR); color: r=255, g=0, b=0".
				System.out.print(pid);
				System.out.print(": ");
				System.out.print(player.name);
				if (player.isAR()) System.out.print(" (AR)");
				System.out.print("; color: ");
				Color clr = player.getColor();
				if (clr == null)
					System.out.println("default");
				else
					System.out.println("r=" + clr.getRed() + ", g=" + clr.getGreen() + ", b=" + clr.getBlue());
			}

			// game
			Element gameNode = (Element)document.selectSingleNode("/starmapper-init/game/map-file");
			// configDir is null for a bare file name, and File(null, child) then resolves against
			// the working directory.
			if (gameNode != null)
				settings.setObject("map.file", new File(configDir, gameNode.getStringValue()));
			gameNode = (Element)document.selectSingleNode("/starmapper-init/game/pla-directory");
			if (gameNode != null)
				settings.setObject("pla.dir", new File(configDir, gameNode.getStringValue()));

			// The options below write into the ImageParameters object stored under
			// image.parameters. The year and preserve options go to Settings itself.
			ImageParameters params = (ImageParameters)settings.getObject("image.parameters");
			// settings
			Element settingsNode = (Element)document.selectSingleNode("/starmapper-init/settings/image-size");
			if (settingsNode != null) {
				params.setInt("width", Integer.parseInt(((Element)settingsNode.selectSingleNode("image-width")).getStringValue()));
				params.setInt("height", Integer.parseInt(((Element)settingsNode.selectSingleNode("image-height")).getStringValue()));
			}
			settingsNode = (Element) document.selectSingleNode("/starmapper-init/settings/map-clip");
			if (settingsNode != null) {
				// The children west, south, east and north map, in that order, to the four
				// arguments of the Clip constructor.
				params.setObject("clip", new ImageParameters.Clip(
					Integer.parseInt(((Element)settingsNode.selectSingleNode("clip-west")).getStringValue()),
					Integer.parseInt(((Element)settingsNode.selectSingleNode("clip-south")).getStringValue()),
					Integer.parseInt(((Element)settingsNode.selectSingleNode("clip-east")).getStringValue()),
					Integer.parseInt(((Element)settingsNode.selectSingleNode("clip-north")).getStringValue())
				));
			}
			settingsNode = (Element) document.selectSingleNode("/starmapper-init/settings/draw-year");
			if (settingsNode != null)
				settings.setInt("draw.year", Integer.parseInt(settingsNode.getStringValue()));
			settingsNode = (Element) document.selectSingleNode("/starmapper-init/settings/draw-names");
			// Boolean options are true only when the text equals "true" exactly; "TRUE" or padded
			// text gives false.
			if (settingsNode != null)
				params.setBoolean("draw.names", settingsNode.getStringValue().equals("true"));
			settingsNode = (Element) document.selectSingleNode("/starmapper-init/settings/draw-uninhabited");
			if (settingsNode != null)
				params.setBoolean("draw.uninhabited", settingsNode.getStringValue().equals("true"));
			settingsNode = (Element) document.selectSingleNode("/starmapper-init/settings/draw-names-uninhabited");
			if (settingsNode != null)
				params.setBoolean("draw.names.uninhabited", settingsNode.getStringValue().equals("true"));
			settingsNode = (Element) document.selectSingleNode("/starmapper-init/settings/preserve");
			if (settingsNode != null)
				settings.setBoolean("preserve", settingsNode.getStringValue().equals("true"));
			settingsNode = (Element) document.selectSingleNode("/starmapper-init/settings/reuse-buffer");
			if (settingsNode != null)
				params.setBoolean("buffer.reuse", settingsNode.getStringValue().equals("true"));

			Element encoderNode = (Element) document.selectSingleNode("/starmapper-init/settings/encoder");
			if (encoderNode != null) {
				settings.setString("encoder.class", ((Element)encoderNode.selectSingleNode("encoder-class")).getStringValue());

				// Puts each encoder-parameter's name attribute and text into the Properties object
				// returned for encoder.properties. setProperty replaces any earlier value stored
				// under the same name.
				for (Iterator i = encoderNode.selectNodes("encoder-parameter").iterator(); i.hasNext(); ) {
					Element encoderParamNode = (Element)i.next();

					Properties encoderProperties = ((Properties)(settings.getObject("encoder.properties")));
					encoderProperties.setProperty(
						encoderParamNode.attributeValue("name"),
						encoderParamNode.getStringValue()
					);
				}
			}
		} catch (DocumentException e) {
			// The parse position is lost, because -1 is passed as the error offset.
			throw new ParseException(e.getMessage(), -1);
		}
	}

}
