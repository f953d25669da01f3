/*
 * Loads one map from the engine's shared reader in a fixed order: a header (name, tileset names,
 * three animated-tile tables, mode, size, triggers, start position, music file), then one flag
 * byte per cell and three 24-pixel TiledLayers, then a byte-coded opcode stream that builds map
 * events, pages and commands. The static methods drive one background-music Player and one
 * sound-effect Player shared by every map. loadEvent parses the same opcode language from a
 * separate resource into a single standalone EventPage. The constructor consumes and closes the
 * reader, so it must already be positioned at this map's record.
 */
package unnamed;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class TileMap {
	/**
	 * Map size in cells; loadTileLayers multiplies these by the 24-pixel tile size to get
	 * pixelWidth and pixelHeight.
	 */
	public int width;
	public int height;
	public int pixelWidth;
	public int pixelHeight;
	public String name;
	private String[] tilesetNames;
	public Vector entities;
	/**
	 * Both are indexed [row][column]. tileFlags gets one byte per cell from the stream. blockFlags
	 * is allocated in the same shape and left at zero here.
	 */
	public byte[][] tileFlags;
	public byte[][] blockFlags;
	/**
	 * One table per layer. Each row has room for 7 shorts, but the constructor reads only the
	 * first 5. Element 0 of each row is the static tile passed to createAnimatedTile.
	 */
	public short[][] animTiles1;
	public short[][] animTiles2;
	public short[][] animTiles3;
	/**
	 * Filled by addObject according to each character's spawnIndex of 1, 2 or 3.
	 */
	public Vector typeOneObjects;
	public Vector typeTwoObjects;
	public Vector typeThreeObjects;
	/**
	 * Parallel arrays: entry k holds the x, y and id of trigger k. They stay null when the trigger
	 * count is 0.
	 */
	int[] triggerX;
	int[] triggerY;
	int[] triggerIds;
	/**
	 * Read only when at least one trigger exists; otherwise both stay 0.
	 */
	int startX;
	int startY;
	/**
	 * Shared by every map. While it is non-null, playMusic resumes this player instead of opening
	 * a new file.
	 */
	public static Player bgmPlayer;
	/**
	 * Holds at most one effect at a time. playSound does nothing while it is set, and stopSound
	 * clears it.
	 */
	private static Player sfxPlayer;
	/**
	 * Name of the last file playMusic tried to open. fadeOutMusic resets it to "".
	 */
	static String currentBgm;
	private String bgmFile;
	int mapIndex;
	byte mode;
	byte[] buffer;
	TiledLayer groundLayer;
	TiledLayer decorLayer;
	TiledLayer overlayLayer;
	private Image groundImage;
	private Image decorImage;
	private Image overlayImage;
	/**
	 * Set on every playMusic call, including calls that only resume the existing player.
	 */
	public static String currentMusicPath;
	/**
	 * Parser cursor for readCommands. Opcodes act on whichever event, page or command was built
	 * most recently.
	 */
	private MapEvent currentBlock;
	private EventPage currentPage;
	private BaseScreen currentCommand;
	/**
	 * List opened by opcode -4 and filled by -8. It is handed to type-1 pages and to ScriptCall.
	 */
	private Vector eventsList;
	/**
	 * Each array holds ten command lists, indexed by a slot number read from the stream, so slot
	 * numbers must be 0 to 9. Lists 1 to 3 feed battle and condition branches, and lists 4 to 9
	 * feed choice-menu branches 1 to 6.
	 */
	private Vector[] slots1;
	private Vector[] slots2;
	private Vector[] slots3;
	private Vector[] slots4;
	private Vector[] slots5;
	private Vector[] slots6;
	private Vector[] slots7;
	private Vector[] slots8;
	private Vector[] slots9;
	/**
	 * Shop stock list, opened by opcode -9, filled by -17 and -16, and passed to ShopCommand.
	 */
	private Vector items;

	/**
	 * If reading the header fails, the exception is only printed, and tile and command parsing
	 * still run on whatever remains in the stream.
	 */
	public TileMap(int index) {
		this.entities = new Vector();
		this.typeOneObjects = new Vector();
		this.typeTwoObjects = new Vector();
		this.typeThreeObjects = new Vector();
		// PNG signature and IEND chunk bytes, not used here
		byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
		byte[] pngEnd = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
		this.slots1 = new Vector[10];
		this.slots2 = new Vector[10];
		this.slots3 = new Vector[10];
		this.slots4 = new Vector[10];
		this.slots5 = new Vector[10];
		this.slots6 = new Vector[10];
		this.slots7 = new Vector[10];
		this.slots8 = new Vector[10];
		this.slots9 = new Vector[10];
		this.items = null;
		// Engine-owned stream; it is closed at the end of this constructor.
		DataInputStream stream = GameEngine.instance.reader;

		try {
			this.mapIndex = index;
			this.name = stream.readUTF();
			this.tilesetNames = new String[stream.readInt()];

			int i;
			for (i = 0; i < this.tilesetNames.length; ++i) {
				this.tilesetNames[i] = stream.readUTF();
			}

			// Count as a short, then 5 shorts per entry. The same layout repeats for the second
			// and third layers.
			this.animTiles1 = new short[stream.readShort()][7];

			int j;
			for (i = 0; i < this.animTiles1.length; ++i) {
				for (j = 0; j < 5; ++j) {
					this.animTiles1[i][j] = stream.readShort();
				}
			}

			this.animTiles2 = new short[stream.readShort()][7];

			for (i = 0; i < this.animTiles2.length; ++i) {
				for (j = 0; j < 5; ++j) {
					this.animTiles2[i][j] = stream.readShort();
				}
			}

			this.animTiles3 = new short[stream.readShort()][7];

			for (i = 0; i < this.animTiles3.length; ++i) {
				for (j = 0; j < 5; ++j) {
					this.animTiles3[i][j] = stream.readShort();
				}
			}

			this.mode = stream.readByte();
			this.width = stream.readInt();
			this.height = stream.readInt();
			// Read and discarded so the fields that follow stay aligned.
			stream.readInt();
			int triggerCount;
			// Each trigger is stored as x, y, id ints. The start position comes after them and
			// exists only when the count is positive.
			if ((triggerCount = stream.readInt()) > 0) {
				i = 0;
				this.triggerX = new int[triggerCount];
				this.triggerY = new int[triggerCount];
				this.triggerIds = new int[triggerCount];

				while (i < triggerCount) {
					this.triggerX[i] = stream.readInt();
					this.triggerY[i] = stream.readInt();
					this.triggerIds[i] = stream.readInt();
					++i;
				}

				this.startX = stream.readInt();
				this.startY = stream.readInt();
			}

			this.bgmFile = stream.readUTF();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Order is fixed by the data: the cell data follows the header, and the opcode stream
		// follows the cell data.
		this.loadTileLayers(stream);
		this.readCommands(stream);

		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * A loop count of -1 makes the MMAPI Player repeat indefinitely.
	 */
	public final void playBgm() {
		playMusic("/sound/", this.bgmFile, -1);
	}

	/**
	 * When a player already exists, it is only restarted (if music is enabled) and the file
	 * argument is recorded but not opened.
	 */
	public static void playMusic(String folder, String file, int loopCount) {
		currentMusicPath = file;
		if (bgmPlayer != null) {
			try {
				if (Settings.musicEnabled) {
					bgmPlayer.start();
				}
			} catch (MediaException e) {
				e.printStackTrace();
			}

		} else if (file != null && !file.equals("")) {
			String contentType = null;
			String extension;
			// The extension is everything after the first dot. For example, "town.mid" gives "mid"
			// and so "audio/midi". "a.b.wav" gives "b.wav", which matches nothing, so contentType
			// stays null.
			if ((extension = file.substring(file.indexOf(".") + 1, file.length()))
					.toLowerCase().equals("mid")) {
				contentType = "audio/midi";
			} else if (extension.toLowerCase().equals("wav")) {
				contentType = "audio/x-wav";
			} else if (extension.toLowerCase().equals("mp3")) {
				contentType = "audio/mpeg";
			}

			// Recorded even when music is disabled and no player is created.
			currentBgm = file;

			try {
				// With music disabled, nothing is created and bgmPlayer stays null, so a later
				// call tries to open the file again.
				if (Settings.musicEnabled) {
					InputStream input = GameEngine.class.getResourceAsStream(
							folder + file);
					bgmPlayer = Manager.createPlayer(input, contentType);
					// setLoopCount must come before start, because a started MMAPI Player rejects
					// it.
					bgmPlayer.realize();
					bgmPlayer.setLoopCount(loopCount);
					bgmPlayer.prefetch();
					bgmPlayer.start();
					VolumeControl control;
					(control = (VolumeControl) ((Controllable) bgmPlayer)
							.getControl("VolumeControl"))
							.setLevel(Settings.getVolume());
				}
			} catch (IOException e) {
				System.out.println("取得音樂檔案資源有誤");
			} catch (MediaException e) {
				System.out.println("音樂播放有問題");
			} catch (Exception e) {
				System.out.println("音樂方法有問題");
			}

		}
	}

	/**
	 * Stops the player but keeps it, so the next playMusic resumes it with start() rather than
	 * reloading the file.
	 */
	public static void pauseMusic() {
		if (bgmPlayer != null) {
			try {
				bgmPlayer.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * When fade is true, steps must be nonzero because it divides the level. For example, level
	 * 100 with 3 steps gives stepSize 33, so the levels go 67, 34, 1 before the stop. The player
	 * is then closed and nulled, so the next playMusic opens a fresh file.
	 */
	public static void fadeOutMusic(boolean fade, int steps) {
		currentBgm = "";
		if (bgmPlayer != null) {
			try {
				if (fade) {
					VolumeControl control;
					int level = (control = (VolumeControl) ((Controllable) bgmPlayer)
							.getControl("VolumeControl")).getLevel();
					int stepSize = level / steps;

					// lower the volume one step per second
					for (int i = 0; i < steps; ++i) {
						control.setLevel(level -= stepSize);

						try {
							// Blocks the calling thread for one second per step, so a fade takes
							// steps seconds.
							Thread.sleep(1000L);
						} catch (Exception ignored) {
						}
					}
				}

				bgmPlayer.stop();
				bgmPlayer.close();
			} catch (MediaException e) {
				e.printStackTrace();
			}

			bgmPlayer = null;
		}
	}

	/**
	 * Needs both music and sound enabled. A call made while an earlier effect is still held is
	 * ignored until stopSound releases it. Files always come from "/sound/", with the same
	 * extension-to-type mapping as playMusic.
	 */
	public static void playSound(String file, int loopCount) {
		if (Settings.musicEnabled && Settings.soundEnabled && sfxPlayer == null) {
			if (!file.equals("")) {
				String contentType = null;
				String extension;
				if ((extension = file.substring(file.indexOf(".") + 1, file.length()))
						.toLowerCase().equals("mid")) {
					contentType = "audio/midi";
				} else if (extension.toLowerCase().equals("wav")) {
					contentType = "audio/x-wav";
				} else if (extension.toLowerCase().equals("mp3")) {
					contentType = "audio/mpeg";
				}

				try {
					InputStream input = GameEngine.class.getResourceAsStream(
							"/sound/" + file);
					sfxPlayer = Manager.createPlayer(input, contentType);
					sfxPlayer.realize();
					sfxPlayer.setLoopCount(loopCount);
					sfxPlayer.prefetch();
					sfxPlayer.start();
					VolumeControl control;
					(control = (VolumeControl) ((Controllable) sfxPlayer)
							.getControl("VolumeControl"))
							.setLevel(Settings.getVolume());
				} catch (IOException e) {
					System.out.println("取得音效檔案資源有誤");
				} catch (MediaException e) {
					System.out.println("音效播放有問題");
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("音效方法有問題");
				}
			}
		}
	}

	/**
	 * Calls Display2.sleep with value, then stops and closes the effect. Nulling the player lets
	 * the next playSound run.
	 */
	public static void stopSound(int value) {
		if (sfxPlayer != null) {
			try {
				Display2.sleep(value);
				sfxPlayer.stop();
				sfxPlayer.close();
			} catch (MediaException e) {
				e.printStackTrace();
			}

			sfxPlayer = null;
		}
	}

	/**
	 * Needs at least three tileset names: index 0 is ground, 1 is decor and 2 is overlay. For
	 * example, width 20 gives pixelWidth 480.
	 */
	private void loadTileLayers(DataInputStream stream) {
		try {
			this.groundImage = GameEngine.instance.loadImage("/images/" + this.tilesetNames[0]);
			this.decorImage = GameEngine.instance.loadImage("/images/" + this.tilesetNames[1]);
			this.overlayImage = GameEngine.instance.loadImage("/images/" + this.tilesetNames[2]);
			this.groundLayer = new TiledLayer(this.width, this.height, this.groundImage, 24, 24);
			this.decorLayer = new TiledLayer(this.width, this.height, this.decorImage, 24, 24);
			this.overlayLayer = new TiledLayer(this.width, this.height, this.overlayImage, 24, 24);
			this.pixelWidth = this.width * 24;
			this.pixelHeight = this.height * 24;
			this.blockFlags = new byte[this.height][this.width];
			this.tileFlags = new byte[this.height][this.width];

			// TiledLayer numbers animated tiles -1, -2, … in creation order, so entry k of each
			// table becomes index -(k+1). The cell data read below can refer to those negative
			// indices.
			int i;
			for (i = 0; i < this.animTiles1.length; ++i) {
				this.groundLayer.createAnimatedTile(this.animTiles1[i][0]);
			}

			for (i = 0; i < this.animTiles2.length; ++i) {
				this.decorLayer.createAnimatedTile(this.animTiles2[i][0]);
			}

			for (i = 0; i < this.animTiles3.length; ++i) {
				this.overlayLayer.createAnimatedTile(this.animTiles3[i][0]);
			}

			// Flags are read row by row, height rows of width bytes.
			for (i = 0; i < this.height; ++i) {
				for (int j = 0; j < this.width; ++j) {
					this.tileFlags[i][j] = stream.readByte();
				}
			}

			// The three layers follow the flags in this order, each as height times width shorts.
			fillLayer(this.width, this.height, stream, this.groundLayer);
			fillLayer(this.width, this.height, stream, this.decorLayer);
			fillLayer(this.width, this.height, stream, this.overlayLayer);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("地圖的圖有問題");
		}

	}

	/**
	 * setCell takes the column first, then the row. Exceptions are swallowed, so a short stream
	 * leaves the remaining cells at 0, which is empty.
	 */
	private static void fillLayer(int columns, int rows, DataInputStream stream,
			TiledLayer layer) {
		try {
			for (int row = 0; row < rows; ++row) {
				for (int column = 0; column < columns; ++column) {
					layer.setCell(column, row, stream.readShort());
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Characters with any other spawnIndex are not stored.
	 */
	final void addObject(MapCharacter character) {
		switch (character.spawnIndex) {
		case 1:
			this.typeOneObjects.addElement(character);
			break;
		case 2:
			this.typeTwoObjects.addElement(character);
			break;
		case 3:
			this.typeThreeObjects.addElement(character);
		}

	}

	/**
	 * Bubble sort by ascending getY that only swaps strictly smaller values, so equal Ys keep
	 * their order. It stops early after a pass with no swaps. For example, Ys [5,2,7] become
	 * [2,5,7] in pass 0, and pass 1 makes no swap and ends the sort. Every element must be a
	 * MapCharacter.
	 */
	static void sortByY(Vector list) {
		boolean swapped = true;

		for (int pass = 0; pass < list.size() - 1
				&& swapped; ++pass) {
			swapped = false;

			for (int i = 0; i < list.size() - pass - 1; ++i) {
				MapCharacter first = (MapCharacter) list
						.elementAt(i);
				MapCharacter second;
				if ((second = (MapCharacter) list
						.elementAt(i + 1)).getY() < first
						.getY()) {
					list.setElementAt(first, i + 1);
					list.setElementAt(second, i);
					swapped = true;
				}
			}
		}

	}

	// Reads the map's event blocks: each opcode byte builds or links events, pages and commands
	private void readCommands(DataInputStream stream) {
		// Parsing runs until available() reports 0. Any exception ends it, and whatever was
		// already built is kept. A typical event is -1, then -3, then pairs of -6 and -7, then -5,
		// then -2.
		try {
			while (stream.available() > 0) {
				switch (stream.readByte()) {
				// -29 to -24 append the current command to the list in slots9 to slots4 for the
				// given slot. That list must first be opened by -23 to -18.
				case -29:
					this.slots9[stream.readInt()]
							.addElement(this.currentCommand);
					break;
				case -28:
					this.slots8[stream.readInt()]
							.addElement(this.currentCommand);
					break;
				case -27:
					this.slots7[stream.readInt()]
							.addElement(this.currentCommand);
					break;
				case -26:
					this.slots6[stream.readInt()]
							.addElement(this.currentCommand);
					break;
				case -25:
					this.slots5[stream.readInt()]
							.addElement(this.currentCommand);
					break;
				case -24:
					this.slots4[stream.readInt()]
							.addElement(this.currentCommand);
					break;
				case -23:
					this.slots9[stream
							.readInt()] = new Vector();
					break;
				case -22:
					this.slots8[stream
							.readInt()] = new Vector();
					break;
				case -21:
					this.slots7[stream
							.readInt()] = new Vector();
					break;
				case -20:
					this.slots6[stream
							.readInt()] = new Vector();
					break;
				case -19:
					this.slots5[stream
							.readInt()] = new Vector();
					break;
				case -18:
					this.slots4[stream
							.readInt()] = new Vector();
					break;
				// -17 adds goods and -16 adds an item to the shop list, which must have been
				// opened by -9.
				case -17:
					this.items.addElement(
							RPGMIDlet.instance.bag
									.getGoods(stream.readInt()));
					break;
				case -16:
					this.items.addElement(
							RPGMIDlet.instance.bag
									.getItem(stream.readInt()));
					break;
				// -15 to -13 append the current command to slots3 to slots1. Their lists are
				// opened by -12 to -10.
				case -15:
					this.slots3[stream.readInt()]
							.addElement(this.currentCommand);
					break;
				case -14:
					this.slots2[stream.readInt()]
							.addElement(this.currentCommand);
					break;
				case -13:
					this.slots1[stream.readInt()]
							.addElement(this.currentCommand);
					break;
				case -12:
					this.slots3[stream
							.readInt()] = new Vector();
					break;
				case -11:
					this.slots2[stream
							.readInt()] = new Vector();
					break;
				case -10:
					this.slots1[stream
							.readInt()] = new Vector();
					break;
				case -9:
					this.items = new Vector();
					break;
				// Parses a Command from the stream into the events list opened by -4.
				case -8:
					this.eventsList
							.addElement(new Command(stream));
					break;
				// Appends the most recent command to the current page. The same object may also
				// have been added to slot lists.
				case -7:
					this.currentPage.actions
							.addElement(this.currentCommand);
					break;
				case -6: {
					byte actionType;
					// Types 0, 1 and 14 have their own classes. Every other type becomes an
					// ActionCommand that keeps the type byte.
					switch (actionType = stream.readByte()) {
					case 0:
						this.currentCommand = new SceneChange(stream);
						break;
					case 1:
						this.currentCommand = new RectPainter(stream);
						break;
					case 14:
						this.currentCommand = new InputCommand(stream);
						break;
					default:
						this.currentCommand = new ActionCommand(stream, actionType);
					}
					break;
				}
				case -5:
					this.currentBlock.pages
							.addElement(this.currentPage);
					break;
				case -4:
					this.eventsList = new Vector();
					break;
				// A page flag other than 0 or 1 leaves currentPage unchanged.
				case -3:
					switch (stream.readByte()) {
					case 0:
						this.currentPage = new EventPage(this.currentBlock, null);
						break;
					case 1:
						this.currentPage = new EventPage(this.currentBlock, this.eventsList);
					}
					break;
				case -2:
					this.entities.addElement(this.currentBlock);
					break;
				case -1:
					this.currentBlock = new MapEvent(this);
					break;
				// Battle: the id is wrapped in a one-element array. When branches exist, three
				// flags choose which of the slot's lists from slots1 to slots3 to pass. The slots1
				// and slots2 entries are then cleared so the slot number can be reused, while
				// slots3 keeps its entry.
				case 2: {
					int id = stream.readInt();
					Vector first;
					Vector second;
					if (stream.readBoolean()) {
						first = null;
						second = null;
						Vector third = null;
						int slot = stream.readInt();
						if (stream.readBoolean()) {
							first = this.slots1[slot];
						}

						if (stream.readBoolean()) {
							second = this.slots2[slot];
						}

						if (stream.readBoolean()) {
							third = this.slots3[slot];
						}

						this.currentCommand = new BattleCommand(new int[]{id}, first, second, third);
						this.slots1[slot] = null;
						this.slots2[slot] = null;
					} else {
						this.currentCommand = new BattleCommand(new int[]{id}, null, null, null);
					}
					break;
				}
				case 3: {
					String text1 = stream.readUTF();
					String text2 = stream.readUTF();
					String text3 = stream.readUTF();
					String text4 = stream.readUTF();
					String text5 = stream.readUTF();
					String text6 = stream.readUTF();
					int value1 = stream.readInt();
					int value2 = stream.readInt();
					// Passes the items list itself, so the shop holds the same Vector that later
					// -17/-16 opcodes would extend.
					this.currentCommand = new ShopCommand(this.items,
							text1, text2, text3, text4, text5, text6,
							value1, value2);
					break;
				}
				case 9:
					// Uses whatever events list was opened most recently by -4.
					this.currentCommand = new ScriptCall(this.eventsList, stream);
					break;
				case 11: {
					int value1 = stream.readInt();
					int value2 = stream.readInt();
					this.currentCommand = new ExecCommand(value1, value2);
					break;
				}
				// Choice menu layout: slot, value, label count n, n label/target pairs, then last.
				// For n = 3, the fallthrough inserts slots6, then slots5, then slots4 at index 0,
				// giving [slots4, slots5, slots6]. Counts outside 2 to 6 leave branches empty.
				case 20: {
					int slot = stream.readInt();
					int value = stream.readInt();
					String[] labels = new String[stream
							.readInt()];
					int[] targets = new int[labels.length];

					for (int i = 0; i < labels.length; ++i) {
						labels[i] = stream.readUTF();
						targets[i] = stream.readInt();
					}

					int last = stream.readInt();
					Vector branches = new Vector();
					// falls through: one branch list per choice, first choice at index 0
					switch (labels.length) {
					case 6:
						branches.insertElementAt(
								this.slots9[slot],
								0);
					case 5:
						branches.insertElementAt(
								this.slots8[slot],
								0);
					case 4:
						branches.insertElementAt(
								this.slots7[slot],
								0);
					case 3:
						branches.insertElementAt(
								this.slots6[slot],
								0);
					case 2:
						branches.insertElementAt(
								this.slots5[slot],
								0);
						branches.insertElementAt(
								this.slots4[slot],
								0);
					}

					this.currentCommand = new ChoiceMenu(value,
							branches, labels, targets, labels.length, last);
					// Clears all six choice lists for this slot so the slot number can be reused.
					this.slots4[slot] = null;
					this.slots5[slot] = null;
					this.slots6[slot] = null;
					this.slots7[slot] = null;
					this.slots8[slot] = null;
					this.slots9[slot] = null;
					break;
				}
				// Each condition is an int array tagged with its kind in element 0. Kinds 0, 1 and
				// 2 take two ints, kind 5 takes one and kind 8 takes three. Kind 7 reads a length
				// L that includes the tag, then L-1 ints, so L = 3 gives [7,a,b]. An unknown kind
				// adds null.
				case 38: {
					byte count = stream.readByte();
					Vector conditions = new Vector();

					for (int i = 0; i < count; ++i) {
						int[] condition = null;
						switch (stream.readByte()) {
						case 0:
							condition = new int[3];
							condition[0] = 0;
							condition[1] = stream
									.readInt();
							condition[2] = stream
									.readInt();
							break;
						case 1:
							condition = new int[3];
							condition[0] = 1;
							condition[1] = stream
									.readInt();
							condition[2] = stream
									.readInt();
							break;
						case 2:
							condition = new int[3];
							condition[0] = 2;
							condition[1] = stream
									.readInt();
							condition[2] = stream
									.readInt();
							break;
						case 5:
							condition = new int[2];
							condition[0] = 5;
							condition[1] = stream
									.readInt();
							break;
						case 7:
							condition = new int[stream
									.readInt()];
							condition[0] = 7;

							for (int j = 1; j < condition.length; ++j) {
								condition[j] = stream
										.readInt();
							}
							break;
						case 8:
							condition = new int[4];
							condition[0] = 8;
							condition[1] = stream
									.readInt();
							condition[2] = stream
									.readInt();
							condition[3] = stream
									.readInt();
						}

						conditions.addElement(condition);
					}

					// The slots1 and slots2 lists for the slot become the condition's two
					// branches. Unlike the battle and choice cases, they are not cleared.
					int slot = stream.readInt();
					this.currentCommand = new ConditionCheck(conditions,
							this.slots1[slot],
							this.slots2[slot]);
					break;
				}
				case 48: {
					int value1 = stream.readInt();
					int value2 = stream.readInt();
					this.currentCommand = new LoopCommand(value1, value2);
					break;
				}
				case 49:
					this.currentCommand = new ScrollCommand(stream);
					break;
				case 51:
					// Receives the whole slot arrays rather than one slot's lists.
					this.currentCommand = new StageData(stream, this.slots1, this.slots2);
					break;
				// Unknown opcodes are skipped without reading any operands.
				default:
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parses a standalone event from resource "/text/ce" plus index, using local parser state, so
	 * map fields are untouched. It supports the same opcodes except -1, -2, -3 and -5, so every -7
	 * appends to the single page. It returns null if any exception occurs.
	 */
	public static EventPage loadEvent(int index) {
		BaseScreen command = null;
		Vector events = null;
		Vector[] slots1 = new Vector[10];
		Vector[] slots2 = new Vector[10];
		Vector[] slots3 = new Vector[10];
		Vector[] slots4 = new Vector[10];
		Vector[] slots5 = new Vector[10];
		Vector[] slots6 = new Vector[10];
		Vector[] slots7 = new Vector[10];
		Vector[] slots8 = new Vector[10];
		Vector[] slots9 = new Vector[10];
		Vector items = null;
		// For example, index 12 opens "/text/ce12".
		DataInputStream stream = new DataInputStream(TileMap.class.getResourceAsStream(
				"/text/ce" + index));

		try {
			// The page header is a byte followed by a short, read before any opcode.
			EventPage page = new EventPage(stream.readByte(), stream.readShort());
			while (stream.available() > 0) {
				switch (stream.readByte()) {
				case -29:
					slots9[stream
							.readInt()]
							.addElement(command);
					break;
				case -28:
					slots8[stream
							.readInt()]
							.addElement(command);
					break;
				case -27:
					slots7[stream
							.readInt()]
							.addElement(command);
					break;
				case -26:
					slots6[stream
							.readInt()]
							.addElement(command);
					break;
				case -25:
					slots5[stream
							.readInt()]
							.addElement(command);
					break;
				case -24:
					slots4[stream
							.readInt()]
							.addElement(command);
					break;
				case -23:
					slots9[stream
							.readInt()] = new Vector();
					break;
				case -22:
					slots8[stream
							.readInt()] = new Vector();
					break;
				case -21:
					slots7[stream
							.readInt()] = new Vector();
					break;
				case -20:
					slots6[stream
							.readInt()] = new Vector();
					break;
				case -19:
					slots5[stream
							.readInt()] = new Vector();
					break;
				case -18:
					slots4[stream
							.readInt()] = new Vector();
					break;
				case -17:
					items.addElement(
							RPGMIDlet.instance.bag
									.getGoods(stream.readInt()));
					break;
				case -16:
					items.addElement(
							RPGMIDlet.instance.bag
									.getItem(stream.readInt()));
					break;
				case -15:
					slots3[stream
							.readInt()]
							.addElement(command);
					break;
				case -14:
					slots2[stream
							.readInt()]
							.addElement(command);
					break;
				case -13:
					slots1[stream
							.readInt()]
							.addElement(command);
					break;
				case -12:
					slots3[stream
							.readInt()] = new Vector();
					break;
				case -11:
					slots2[stream
							.readInt()] = new Vector();
					break;
				case -10:
					slots1[stream
							.readInt()] = new Vector();
					break;
				case -9:
					items = new Vector();
					break;
				// Requires an earlier -4, since events starts out null.
				case -8:
					events.addElement(new Command(stream));
					break;
				case -7:
					page.actions
							.addElement(command);
					break;
				case -6: {
					byte actionType;
					switch (actionType = stream.readByte()) {
					case 0:
						command = new SceneChange(stream);
						break;
					case 1:
						command = new RectPainter(stream);
						break;
					case 14:
						command = new InputCommand(stream);
						break;
					default:
						command = new ActionCommand(stream, actionType);
					}
					break;
				}
				case -4:
					events = new Vector();
					break;
				// Same battle layout as in readCommands, but the slot lists are not cleared
				// afterward.
				case 2: {
					int id = stream.readInt();
					Vector first;
					Vector second;
					if (stream.readBoolean()) {
						first = null;
						second = null;
						Vector third = null;
						int slot = stream.readInt();
						if (stream.readBoolean()) {
							first = slots1[slot];
						}

						if (stream.readBoolean()) {
							second = slots2[slot];
						}

						if (stream.readBoolean()) {
							third = slots3[slot];
						}

						command = new BattleCommand(new int[]{id}, first, second,
								third);
					} else {
						command = new BattleCommand(new int[]{id},
								null, null, null);
					}
					break;
				}
				case 3: {
					String text1 = stream.readUTF();
					String text2 = stream.readUTF();
					String text3 = stream.readUTF();
					String text4 = stream.readUTF();
					String text5 = stream.readUTF();
					String text6 = stream.readUTF();
					int value1 = stream.readInt();
					int value2 = stream.readInt();
					command = new ShopCommand(items, text1, text2, text3,
							text4, text5, text6, value1, value2);
					break;
				}
				case 9:
					command = new ScriptCall(events, stream);
					break;
				case 11: {
					int value1 = stream.readInt();
					int value2 = stream.readInt();
					command = new ExecCommand(value1, value2);
					break;
				}
				// Same choice layout and fallthrough as in readCommands. Here the six slot lists
				// are left in place after the menu is built.
				case 20: {
					int slot = stream.readInt();
					int value = stream.readInt();
					String[] labels = new String[stream
							.readInt()];
					int[] targets = new int[labels.length];

					for (int i = 0; i < labels.length; ++i) {
						labels[i] = stream.readUTF();
						targets[i] = stream.readInt();
					}

					int last = stream.readInt();
					Vector branches = new Vector();
					// falls through: one branch list per choice, first choice at index 0
					switch (labels.length) {
					case 6:
						branches.insertElementAt(
								slots9[slot],
								0);
					case 5:
						branches.insertElementAt(
								slots8[slot],
								0);
					case 4:
						branches.insertElementAt(
								slots7[slot],
								0);
					case 3:
						branches.insertElementAt(
								slots6[slot],
								0);
					case 2:
						branches.insertElementAt(
								slots5[slot],
								0);
						branches.insertElementAt(
								slots4[slot],
								0);
					}

					command = new ChoiceMenu(value, branches, labels,
							targets, labels.length, last);
					break;
				}
				case 38: {
					byte count = stream.readByte();
					Vector conditions = new Vector();

					for (int i = 0; i < count; ++i) {
						int[] condition = null;
						switch (stream.readByte()) {
						case 0:
							condition = new int[3];
							condition[0] = 0;
							condition[1] = stream
									.readInt();
							condition[2] = stream
									.readInt();
							break;
						case 1:
							condition = new int[3];
							condition[0] = 1;
							condition[1] = stream
									.readInt();
							condition[2] = stream
									.readInt();
							break;
						case 2:
							condition = new int[3];
							condition[0] = 2;
							condition[1] = stream
									.readInt();
							condition[2] = stream
									.readInt();
							break;
						case 5:
							condition = new int[2];
							condition[0] = 5;
							condition[1] = stream
									.readInt();
							break;
						case 7:
							condition = new int[stream
									.readInt()];
							condition[0] = 7;

							for (int j = 1; j < condition.length; ++j) {
								condition[j] = stream
										.readInt();
							}
							break;
						case 8:
							condition = new int[4];
							condition[0] = 8;
							condition[1] = stream
									.readInt();
							condition[2] = stream
									.readInt();
							condition[3] = stream
									.readInt();
						}

						conditions.addElement(condition);
					}

					int slot = stream.readInt();
					command = new ConditionCheck(conditions, slots1[slot],
							slots2[slot]);
					break;
				}
				case 48: {
					int value1 = stream.readInt();
					int value2 = stream.readInt();
					command = new LoopCommand(value1, value2);
					break;
				}
				case 49:
					command = new ScrollCommand(stream);
					break;
				case 51:
					command = new StageData(stream, slots1, slots2);
					break;
				default:
					break;
				}
			}

			stream.close();
			// Returned only after the whole stream has been consumed.
			return page;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
