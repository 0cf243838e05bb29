/*
 * Command-line entry point that turns turn reports into one map image per year, or one image for a
 * chosen year. main scans the arguments for the signature and player numbers. It then builds
 * Settings through the default and command-line handlers, parses the map, registers players and
 * collects matching report files sorted by year. For each year it loads that year's reports, draws
 * the map, waits on the progress listener and passes the image to the encoder. The encoder is
 * closed and the listeners removed in a finally block whatever happens.
 */
package zentaro.utils.starmapper2.app;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import zentaro.utils.starmapper.encoders.EncoderException;
import zentaro.utils.starmapper.encoders.ImageEncoder;
import zentaro.utils.starmapper.encoders.RawImage;
import zentaro.utils.starmapper2.ImageParameters;
import zentaro.utils.starmapper2.Player;
import zentaro.utils.starmapper2.Starmapper;
import zentaro.utils.starmapper2.StarsMap;
import zentaro.utils.starmapper2.StarsPlaReader;
import zentaro.utils.starmapper2.encoders.DefaultEncoderManager;

public class StarmapperApp {

	/**
	 * Holds the working directory at class load; the encoder manager receives it as its base
	 * directory.
	 */
	private static final File APP_HOME = getAppHome();

	/**
	 * Lists the known switches with the number of values each takes. main's scan uses argc to step
	 * over those values while looking for the signature.
	 */
	static final CmdParam[] PARAMS = {
		new CmdParam("-outsize", 2),
		new CmdParam("-preserve", 0),
		new CmdParam("-names", 0),
		new CmdParam("-clip", 4),
		new CmdParam("-encoder", 1),
		new CmdParam("-encparam", 2),
		new CmdParam("-year", 1),
		new CmdParam("-noreuse", 0)
	};

	private static final String USAGE =
			"Usage:\n" +
			"<command to launch> [switches] <gamesig> <playernum-1> [<playernum-2>...]\n" +
			"\n" +
			"gamesig     -a signature of game (short abbreviation used to name files)\n" +
			"playernum-x -numbers of players whose reports to use\n" +
			"\n" +
			"Swithes:\n" +
			"-encoder <encoder_class>   -custom image encoder's class name\n" +
			"-encparam <param> <value>  -parameter passed to encoder (encoder-specific)\n" +
			"-outsize <width> <height>  -size of output image in pixels\n" +
			"                            (width must be at least 81); default is 640x480\n" +
			"-preserve                  -preserves planet information between years\n" +
			"-clip <x1> <y1> <x2> <y2>  -clip map to this rectagle (all numbers in ly)\n" +
			"                            value of -1 means default (map border)\n" +
			"-names                     -draw planet names (all names - for now)\n" +
			"-year <year>               -draw only map from this year (using all reports)\n" +
			"\n" +
			"Starmapper will read all report files named \"<gamesig> <gameyear>.p<playernum>\"\n" +
			"and generate maps for all the years found using player names and colors defined\n" +
			"in <gamesig>.ini. (see readme.html for details on INI format)";

	/**
	 * Orders reports by ascending year. Arrays.sort on objects is stable, so files from one year
	 * keep the order that listFiles gave them.
	 */
	private static final Comparator fileWrapperComparator = new Comparator() {
		public int compare(Object o1, Object o2) { return ((FileWrapper)o1).year - ((FileWrapper)o2).year; };
	};

	/**
	 * Reads Implementation-Version from the jar manifest. It is null when no version is recorded,
	 * and main then prints "null".
	 */
	private static final String appVersion =
		StarmapperApp.class.getPackage().getImplementationVersion();

	private StarmapperApp() {
	}

	public static void main(String[] args) throws IOException, ParseException, EncoderException {
		boolean ok = true;
		String sig = null;
		int[] plaIndices = {};

		System.out.print("\nStarmapper - Stars! mapping utility by Jan Kowalski (author@mail.example)\nVersion ");
		System.out.print(appVersion);
		System.out.println(", September 2001-March 2003\n");

		if (args.length < 2) {
			ok = false;
		} else {
			// szukamy parametrów i przeskakujemy je
			scan:
			for (int i = 0; i < args.length; i++) {
				// Example: in "-outsize 800 600 game.xml 1 3", -outsize matches at 0 and i jumps
				// to 2. The loop increment then lands on game.xml at 3. Arguments that start with
				// "-" but match no switch fall through and are skipped.
				for (int j = 0; j < PARAMS.length; j++)
					if (args[i].equals(PARAMS[j].name)) {
						// A switch whose values would run past the end, such as a trailing -year
						// with no number, sets ok to false. The scan then stops and the usage text
						// is printed.
						if (i + PARAMS[j].argc >= args.length) {
							ok = false;
							break;
						}
						i += PARAMS[j].argc;
						continue scan;
					}
				if (!ok) {
					break;
				}

				// sprawdzamy czy to nie parametr
				if (!args[i].startsWith("-")) {
					// tutaj aktualnie znajdujemy się na sygnaturze; at least one player number must follow
					if (i >= args.length - 1) {
						ok = false;
						break;
					}

					// ustawiamy sygnaturę
					sig = args[i++];

					// przerabiamy argumenty na numery playerów
					plaIndices = new int[args.length - i];
					// Every argument after the signature is a player number: "game.xml 1 3" gives
					// indices 0 and 2. Numbers outside 1 to 16, or non-numeric text, throw
					// IllegalArgumentException out of main instead of printing the usage.
					for (int j = 0; i < args.length; i++, j++) {
						try {
							plaIndices[j] = Integer.parseInt(args[i])-1;
							if (plaIndices[j] < 0 || plaIndices[j] > Settings.NUMBER_OF_PLAYERS - 1)
								throw new IllegalArgumentException("CMD: Invalid player number: " + args[i]);
						} catch (NumberFormatException e) {
							throw new IllegalArgumentException("CMD: Invalid player number: " + args[i]);
						}
					}

					// tutaj wyskakujemy z pętli
					break;
				}
			}
		}

		if (!ok) {
			System.out.println(USAGE);
			return;
		}

		Starmapper starmapper = null;
		ImageEncoder encoder = null;

		MultiProgressListener mainListener = new MultiProgressListener();
		try {
			Settings settings = new Settings();

			// Defaults are applied first and the command line second, so the switches can change
			// what the first handler set.
			new DefaultSettingsHandler().applySettings(settings, sig);
			new CommandLineSettingsHandler(args).applySettings(settings, sig);

			// tworzymy nazwę gamesig
			String gameSig = new File(sig).getName();
			// Strips the directory and the last extension, so "games/alpha.xml" becomes "alpha".
			// This name is used to match report files and is given to the encoder.
			int dot = gameSig.lastIndexOf('.');
			if (dot != -1) gameSig = gameSig.substring(0, dot);

			StarsMap starsMap = Starmapper.parseMap((File)settings.getObject("map.file"), gameSig);
			// dodajemy graczy
			for (int i = 1; i <= Settings.NUMBER_OF_PLAYERS; i++) {
				Player player = (Player)settings.getObject("player." + i);
				if (player != null) {
					starsMap.addPlayer(player, i);
				}
			}

			starmapper = new Starmapper(starsMap);
			// wersja biblioteki
			String version = starmapper.getClass().getPackage().getImplementationVersion();
			System.out.print("Using StarmapperLib version ");
			System.out.println(version);

			// rejestrujemy listenera postępu
			starmapper.addProgressListener(mainListener);
			starmapper.addImageProgressListener(mainListener);

			// gromadzimy i przygotowujemy pliki
			FileWrapper[] f = collectFiles(plaIndices, gameSig, (File)settings.getObject("pla.dir"), (FileNamePattern)settings.getObject("pla.name.pattern"));

			// inicjalizujemy encoder
			encoder = new DefaultEncoderManager(APP_HOME).getEncoder(settings.getString("encoder.class"));
			encoder.initialise(gameSig, (Properties)settings.getObject("encoder.properties"));

			int year;

			ImageParameters params = (ImageParameters)settings.getObject("image.parameters");
			int drawYear = settings.getInt("draw.year");
			boolean preserve = settings.getBoolean("preserve");

			// przygotowujemy generowanie map, przy okazji wreszczie czytamy pliki
			for (int fileId = 0; fileId < f.length; ) {
				// reset chyba, że zachowujemy dane
				if (!preserve && drawYear == -1)
					starmapper.reset();

				// dla danego roku
				year = f[fileId].year;
				// Consumes the run of files that share one year; in single-year mode it also stops
				// at the first year past drawYear. State is reset before each year only when every
				// year is drawn without preserve. Single-year mode therefore builds up every
				// report up to drawYear.
				for (boolean firstPlayer = true; fileId < f.length && year == f[fileId].year && (drawYear == -1 || drawYear >= year); fileId++) {
					if (firstPlayer) {
						System.out.print("Loading reports from year " + year + ": ");
						System.out.flush();
						firstPlayer = false;
					} else {
						System.out.print(", ");
					}
					// Report player numbers are 1-based, like the player.N keys. An unset slot
					// prints "(player N)" and passes a null player to addPla.
					Player player = (Player)settings.getObject("player." + f[fileId].player);
					System.out.print(player == null ? "(player " + f[fileId].player + ")" : player.name);
					System.out.flush();
					StarsPlaReader reader = null;
					// reader is assigned inside the argument so that the finally block can close
					// it even if addPla throws.
					try {
						// wczytujemy pliki
						starmapper.addPla(reader = starsMap.new DefaultStarsPlaReader(new FileReader(f[fileId].file), true), year, player);
					} finally {
						if (reader != null) reader.close();
					}
				}

				// fileId is still 0 only when nothing was read, meaning drawYear is earlier than
				// the earliest report. For example, drawYear 2401 with the first file from 2403
				// draws no image.
				if (fileId == 0) break;
				System.out.println();

				// przy rysowaniu jednego roku czytamy dalej, dopóki są raporty nie późniejsze od żądanego roku
				if (drawYear != -1 && fileId < f.length && drawYear >= f[fileId].year)
					continue;

				// generujemy obrazek
				RawImage image = starmapper.drawMap(drawYear == -1 ? year : drawYear, params);
				// czekamy aż zostanie narysowany
				mainListener.waitToFinish();
				// przetwarzamy
				System.out.println("Sending image to encoder");
				// Single-year mode labels the image with drawYear, not with the year of the last
				// reports read. Reports from 2401 and 2403 with drawYear 2405 give one image
				// labelled 2405.
				encoder.addImage(image, drawYear == -1 ? year : drawYear);
				// wychodzimy jeżeli rysowaliśmy pojedynczy rok
				if (drawYear != -1) break;
			}

			System.out.println("Done!");
		} catch (Throwable t) {
			System.err.println("\nError occured in StarmapperApp:");
			t.printStackTrace(System.err);
		} finally {
			// Runs after success and after any error printed above, so an encoder that was created
			// always gets closed.
			if (encoder != null)
				encoder.close();
			if (starmapper != null) {
				starmapper.removeProgressListener(mainListener);
				starmapper.removeImageProgressListener(mainListener);
			}
		}

		System.exit(0);
	}

	// przygotowuje konieczne pliki (bierze tylko potrzebne)
	private static FileWrapper[] collectFiles(int[] plaIds, String gameSig, File plaDir, FileNamePattern pattern) {
		// flagi wybranych graczy
		boolean[] players = new boolean[Settings.NUMBER_OF_PLAYERS];
		// ustawiamy flagi graczy
		for (int i = 0; i < plaIds.length; i++)
			players[plaIds[i]] = true;

		// pobieramy pliki
		File[] filesArr = plaDir.listFiles();
		List files = new ArrayList(filesArr.length);
		// Each directory entry goes through the pattern, which returns null for names that do not
		// match. Matches for players who were not selected are dropped; fw.player is 1-based while
		// the flags are 0-based.
		for (int i = 0; i < filesArr.length; i++) {
			// sprawdzamy czy plik pasuje
			FileWrapper fw = pattern.parseFileName(plaDir, filesArr[i], gameSig);
			// jezeli pasuje to dołączamy
			if (fw != null && players[fw.player-1]) {
				files.add(fw);
			}
		}

		FileWrapper[] f = (FileWrapper[])files.toArray(new FileWrapper[files.size()]);
		Arrays.sort(f, fileWrapperComparator);
		return f;
	}

	private static File getAppHome() {
		return new File(System.getProperty("user.dir"));
	}

}
