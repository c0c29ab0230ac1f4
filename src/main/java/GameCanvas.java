/*
 * Runs a J2ME game on a Nokia full-screen canvas in two phases chosen by launchStage. In the
 * splash phase the canvas decrypts an embedded blob (RC4 keyed by a SHA-1 digest and checked by a
 * second SHA-1) into twenty number strings and a splash image, then draws about 2 seconds of
 * splash frames. In the second phase run repaints at a fixed interval and paint drives a byte
 * state machine through setState, which unloads the old state before loading the new one. Scene,
 * animation and script data come from resources under /bin/, which openResource serves only after
 * the splash. Most state is static and shared by the menu, loader, play, dialog and script paths.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that the same object is both the display and the body of its frame
 * thread.
 */
public class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * Target length in milliseconds of one main-loop frame; 70 gives about 14 repaints a second.
	 */
	public static long frameMillis = 70L;

	/**
	 * Overwritten by loadScene with a short read from each scene's header.
	 */
	public static long sceneLimit = 70L;

	/**
	 * Frames painted in the last window of just over one second, refreshed by paint.
	 */
	public static int fpsValue;

	public static int frameCount;

	public static long fpsTimestamp;

	/**
	 * Scene count from config.bin; it sizes sceneOffsets (count + 1) and flagWords (two per
	 * scene).
	 */
	public static byte sceneCount;

	/**
	 * Byte offsets into scenes.bin; loadScene skips to entry sceneId, and the extra entry closes
	 * the last scene.
	 */
	public static int[] sceneOffsets;

	public static byte animationCount;

	public static byte tableSize;

	/**
	 * Two 64-bit animation masks per scene: in word 2n, bit 63 - j marks animation j as used by
	 * scene n for j below 64, and word 2n + 1 covers animations 64 and up.
	 */
	public static long[] flagWords;

	public static byte[] tableFirst;

	/**
	 * Draw layer per role type, indexed by attrs[0]; updateTiles sorts actors sharing a cell so
	 * lower layers come first.
	 */
	public static byte[] tableLayers;

	/**
	 * Per-type flag bits, indexed by attrs[0]: 16 makes isActorNear test the role's bounds and
	 * keeps updateTiles from placing the role in a cell list, 2 allows revival when respawnEnabled
	 * is set.
	 */
	public static byte[] tableFlags;

	public static String[] mapNames;

	public static short sceneMapId;

	private static int sceneHeader;

	private static short sceneRoleCount;

	/**
	 * A single hero slot; every loop over heroes runs for index 0 only, and updateTiles refers to
	 * it by the id 30.
	 */
	public static Hero[] heroes = new Hero[1];

	/**
	 * Record 0 of the current scene, stored by loadScene and turned into a Hero by enterScene in
	 * mode 0.
	 */
	public static short[][] heroData = new short[1][];

	public static Hero hero;

	/**
	 * Role count as read from scenes.bin, before loadScene adds its 10 extra slots.
	 */
	public static short sceneRoleMax;

	/**
	 * Role slots indexed by role id. Slot 0 stays empty because the hero lives in heroes, and the
	 * last 10 slots are extras whose dead occupants are dropped rather than revived.
	 */
	public static Actor[] sceneRoles;

	public static short visibleCount;

	/**
	 * Role ids (attrs[1]) gathered by updateActorsVisibility each play tick; entries past 30 are
	 * dropped silently.
	 */
	public static short[] visibleIds = new short[30];

	public static short inRangeCount;

	/**
	 * The subset of visible roles that is also inside scrollRect, capped at 30 like visibleIds.
	 */
	public static short[] inRangeIds = new short[30];

	private static int pendingCount;

	/**
	 * Role ids that updatePending adds to the visible list each play tick if they are not already
	 * in it.
	 */
	private static short[] pendingIds = new short[30];

	/**
	 * Keeps the main loop in run alive; exitGame clears it.
	 */
	public static boolean running;

	public static byte prevState;

	public static byte state;

	public static byte nextState;

	/**
	 * Per-state counter that setState resets to 0 after the new state has loaded; the main menu
	 * also uses it as the scroll offset of its text overlays.
	 */
	public static int stateTimer;

	public static int previousScene;

	/**
	 * Scene ids; -1 means none, as set by loadMainMenu. changeScene moves the current id into
	 * previousScene before loading.
	 */
	public static int currentScene;

	/**
	 * Bit 8 fades to black, bit 16 fades back in, and bit 0x20 is set when the hero dies.
	 */
	public static int screenFlags;

	public static Image bgImage;

	/**
	 * Frame counter advanced by paint in the playing states; it is the first value written into a
	 * save.
	 */
	public static int stateTicks;

	public static Hashtable resourceTable = new Hashtable();

	public static boolean optionFlag = false;

	public boolean canvasReady;

	public boolean canvasBusy;

	/**
	 * Set by hideNotify once the game is running; paint then draws only the pause notice, and the
	 * next key press just clears it.
	 */
	public static boolean paused = false;

	/**
	 * Last mapped key code; keyReleased clears it only for the same key, and auto-paging dialogs
	 * write the confirm code 16384 into it.
	 */
	public static int heldKey;

	/**
	 * Target pixel position and facing for an entry in mode 2, read by enterScene.
	 */
	private static int transitionX;

	private static int transitionY;

	private static int transitionDirection;

	/**
	 * When true, entering the new scene resumes the interrupted script in state 8 instead of going
	 * to play.
	 */
	private static boolean transitionResumesScript;

	/**
	 * Main menu entries; tickMainMenu acts on index 0 to 3 as new game, help, about and exit.
	 */
	public static final String[] menuItems = { "新游戏", "帮助", "关于", "退出" };

	public static int menuIndex = 0;

	public static boolean showHelp = false;

	public static boolean showAbout = false;

	public static boolean showMenu = false;

	public static boolean showExitConfirm = false;

	/**
	 * Selects how enterScene builds the hero: 0 new game, 1 restore pendingHero, 2 keep and move
	 * the existing hero.
	 */
	public static byte entryMode;

	public static final String[] sceneTitles = { "苏州东郊", "苏州西郊", "吴村",
			"渔村民居", "渔村杂货店", "渔场", "苏州", "苏州民居", "苏州杂货店", "苏州客栈",
			"苏州民居2", "苏州府衙", "龙门镇", "戈壁", "戈壁2", "山洞", "山洞2", "秘牢",
			"秘牢2", "少林地道", "少林地道2", "少林禅房", "少林寺大门", "慕容山庄前院",
			"慕容山庄后院", "拜火教", "炼血堂", "荷花阵" };

	/**
	 * For each scene, the scenes whose animation masks are ORed together when loading; every row
	 * here holds only the scene itself.
	 */
	public static final byte[][] sceneIndexTable = { { 0 }, { 1 }, { 2 },
			{ 3 }, { 4 }, { 5 }, { 6 }, { 7 }, { 8 }, { 9 }, { 10 }, { 11 },
			{ 12 }, { 13 }, { 14 }, { 15 }, { 16 }, { 17 }, { 18 }, { 19 },
			{ 20 }, { 21 }, { 22 }, { 23 }, { 24 }, { 25 }, { 26 }, { 27 } };

	private static Image iconImage;

	private static byte loadType;

	/**
	 * Progress layout, filled only for loadType 1.
	 */
	private static int layoutLeft;

	private static int layoutTop;

	private static int layoutWidth;

	private static int layoutHeight;

	private static boolean gameOverShown;

	public static final String[] continueItems = { "继续游戏", "返回主菜单" };

	public static int menuSelection;

	/**
	 * Positions in continueItems that tickContinueMenu compares menuSelection against.
	 */
	public static int continueItem = 0;

	public static int mainMenuItem = 1;

	/**
	 * Palette for colour signs (type 1) in dialog text; a sign argument of -1 means white instead.
	 */
	private static final int[] textColors = { 16777215, 65331, 52479,
			13408512, 16763904, 16448770 };

	/**
	 * Fonts chosen by font signs (type 2); -1 falls back to the small font.
	 */
	private static final Font[] textFonts = { Input.smallFont,
			Input.mediumFont, Input.largeFont };

	private static final int[] fontIndexes = { 0, 1, 2 };

	private static final int[] colorIndexes = { 0, 1, 2 };

	private static final int[] styleIndexes = { 0, 1, 2 };

	private static final String[] signTags = { "/N", "/C", "/F", "/A", "/S",
			"/B", "/R" };

	/**
	 * The five dialog fields below are filled from the arguments of script command 10.
	 */
	private static short dialogKind;

	private static short dialogRoleId;

	private static short dialogFlag;

	private static short dialogExtra;

	private static short dialogIndex;

	public static Actor dialogRole;

	private static String dialogText;

	private static int dialogSignCount;

	/**
	 * Sign triples for the current text: character index, sign type, argument.
	 */
	private static short[] dialogSigns;

	private static int textColor;

	/**
	 * Colour in effect when drawTextBox finished, so the next page starts in the colour the last
	 * one ended with.
	 */
	private static int lastColor;

	/**
	 * textStart and textEndIndex bound the page being shown; drawTextBox lowers textEndIndex to
	 * the first character that no longer fits.
	 */
	private static int textStart;

	private static int textEndIndex;

	private static int[][] dialogTable;

	/**
	 * Ticks without a confirm press in a dialog of kind 1; after 19 the dialog pages on by itself.
	 */
	private static int pageTimer;

	private static int[] choiceTable;

	/**
	 * Panel rectangles where index 1 is x, 2 is y, 3 is width and 4 is height; this box spans y
	 * 107 to 157, near the bottom of the 160-pixel screen.
	 */
	private static final int[] dialogBoxM = { 0, 2, 107, 124, 50 };

	/**
	 * Same layout with y 55, placing kind 3 dialogs around the middle of the screen.
	 */
	private static final int[] dialogBoxE = { 0, 2, 55, 124, 50 };

	private static int panelTopColor = 2338;

	private static int panelBottomColor = 1589858;

	/**
	 * Current black overlay level from 0 to 255, shifted into the alpha byte when drawn.
	 */
	private static int fadeAlpha;

	/**
	 * Alpha change per frame, set by setFade as 17850 divided by the requested duration.
	 */
	private static int fadeStep;

	/**
	 * While positive, tickScriptRun counts it down by one per frame instead of running commands.
	 */
	private static int scriptDelay;

	/**
	 * Byte width of each argument per condition id; readConditionArg reads widths from here, for
	 * example {2, 1, 2} for condition 8.
	 */
	private static final byte[][] conditionArgSizes = { { 0 }, { 0 }, { 0 }, { 0 },
			{ 0 }, { 2, 1, 2 }, { 2, 1, 2 }, { 2, 1, 2 }, { 2, 1, 2 }, { 2 },
			{ 1, 1 } };

	/**
	 * Byte width of each argument per command id; command 10, for example, reads widths 1, 2, 1, 2
	 * and 2.
	 */
	private static final byte[][] commandArgSizes = { { 2, 1, 1 }, { 2, 2, 2, 1 },
			{ 1, 2, 2, 1 }, { 2, 2, 2, 1 }, { 2 }, { 2, 1 }, { 2, 2, 1 },
			{ 1, 2, 2 }, { 1, 2, 2 }, { 1, 2, 2 }, { 1, 2, 1, 2, 2 },
			{ 2, 2, 1, 2 }, { 2, 2, 1 }, { 2, 1 }, { 1 }, { 2, 1, 2 },
			{ 2, 1, 2 }, { 1 }, { 1 }, { 1 }, { 2, 2 }, { 2, 2, 2 }, { 1, 2 },
			{ 2, 2, 2 }, { 2 }, { 2, 2 }, { 2 } };

	/**
	 * Script variables tested by condition 8 and written by command 16. The first five are cleared
	 * on every scene entry, and index 15 receives 2 or 3 after a save attempt.
	 */
	public static short[] flags18 = new short[18];

	private static short sharedScriptCount;

	/**
	 * Condition and action tables from block 0 of script.bin, shared by every scene and selected
	 * by script ids below sharedScriptCount.
	 */
	private static byte[][][] sharedScripts;

	private static byte[][][] sharedActions;

	private static short sharedTextCount;

	private static String[] sharedTexts;

	private static short[][] sharedTextSigns;

	private static short localScriptCount;

	/**
	 * Tables for the current scene's own block, selected by script ids at or above
	 * sharedScriptCount.
	 */
	private static byte[][][] localScripts;

	private static byte[][][] localActions;

	private static short sceneTextCount;

	private static String[] sceneTexts;

	private static short[][] sceneTextSigns;

	/**
	 * State entered when the running script ends; runScriptForActor captures the caller's state
	 * and command 14 may replace it.
	 */
	private static byte returnState;

	/**
	 * Actor whose script is running; its attrs[5] also decides whether dialogs use shared or scene
	 * texts.
	 */
	private static Actor scriptRole;

	private static byte[] scriptBytes;

	/**
	 * Parallel to pendingSaves: each role is updated by tickScriptRun until it finishes, then
	 * receives the matching saved string parsed as a short.
	 */
	private static Vector pendingRoles = new Vector();

	private static Vector pendingSaves = new Vector();

	/**
	 * commandIndex counts commands done out of commandCount, and scriptReadPos is the byte
	 * position in scriptBytes; both survive across dialogs and scene changes.
	 */
	private static int commandIndex;

	private static int scriptReadPos;

	private static int commandCount;

	/**
	 * Loading progress from 0 to 100 for staged loads, or a short delay counter for one-step
	 * loads.
	 */
	private static int waitCounter;

	public static byte[][] currentScript;

	public static byte[][] currentActions;

	/**
	 * Top-left world coordinate of the screen, set by clampCamera.
	 */
	public static int cameraX;

	public static int cameraY;

	/**
	 * Screen area in world coordinates as left, top, right, bottom.
	 */
	public static short[] cameraRect = new short[4];

	/**
	 * Twice the screen size around the camera centre; roles inside it count as visible.
	 */
	public static short[] viewRect = new short[4];

	/**
	 * The screen area widened by two tiles on each side; visible roles inside it also enter
	 * inRangeIds.
	 */
	public static short[] scrollRect = new short[4];

	/**
	 * Role the camera follows in centerCamera; null leaves the camera where it is.
	 */
	public static Actor focusRole;

	public static boolean hasFocus = false;

	/**
	 * Saved camera position, written to saves and used by enterScene when a restored game has
	 * hasFocus set.
	 */
	public static short spawnX;

	public static short spawnY;

	/**
	 * Role to focus on scene entry; -1 or a missing or dead role makes the hero the focus.
	 */
	public static short startSceneRole;

	/**
	 * When true, dead roles of types with respawn flag 2 are revived by updateActorsVisibility.
	 */
	private static boolean respawnEnabled = false;

	/**
	 * Index into visibleIds where updateRoles resumes after a role started a script, or -1 to
	 * start from 0.
	 */
	private static int lastVisibleIndex = -1;

	/**
	 * Two 16-byte buffers receiving the first 16 bytes of the last save written to slot 1 or 2.
	 */
	public static byte[][] saveBuffers = new byte[2][16];

	public static boolean[] saveSlotFlags = new boolean[2];

	private static Hero pendingHero;

	public static final int[] transformIds = { 0, 6, 3, 5, 2, 1, 7, 4 };

	public static final int[] transformAngles = { 0, 90, 180, 270, 8192,
			16384, 8282, 8462 };

	/**
	 * Index of the next number string that paint decodes, one per splash frame.
	 */
	private int splashStep = 0;

	/**
	 * Length of a splash frame in milliseconds.
	 */
	private int frameLimit;

	/**
	 * Total splash time; with 64 ms frames this is 2048 / 64 = 32 frames.
	 */
	private long frameDuration;

	/**
	 * Splash time used so far; the splash loop ends with it at exactly 2048, and the key checks
	 * subtract it from their hashes.
	 */
	private static long startTime;

	private static MIDlet midlet = null;

	private Image splashImage;

	/** Leading byte expected in blob. */
	private byte rcSeed = 2;

	/** RC4 state. */
	private final byte[] rcState = new byte[256];

	/** RC4 state. */
	private int rcI, rcJ;

	/* SHA-1 */
	private int shaH0, shaH1, shaH2, shaH3, shaH4;

	/**
	 * Bits hashed so far in whole 64-byte blocks; processSha1Block adds 512 for each one.
	 */
	private long shaLength;

	/**
	 * Bytes waiting in shaBuffer, always fewer than 64 between calls.
	 */
	private int shaBufferLen;

	/**
	 * Partial-block buffer; finishSha1 sets it to null, so resetSha1 must run before the next
	 * hash.
	 */
	private byte[] shaBuffer;

	/**
	 * The 80-word message schedule reused by each block.
	 */
	private int[] shaWords;

	/** Strings decoded from the head of the blob. */
	private static String[] decodedStrings = new String[20];

	/** Encrypted blob holding the decoded strings and the splash image. */
	private static byte[] data = new byte[] {
			2, 40, -87, 123, -104, 51, -59, 14, -91, -70,
			-117, -118, 59, -22, -104, -124, 4, 51, -84, -82,
			103, -12, -16, 24, -7, 6, -9, -12, -24, 73,
			106, 100, 6, 26, 41, -70, 35, 108, -113, 61,
			-83, -101, 71, -113, 77, 80, -76, 100, 26, -3,
			-67, -78, 106, 42, 69, -107, 25, 116, 104, -118,
			-68, 85, -76, 127, -37, -41, -103, -60, 57, 95,
			126, -84, -106, 98, 2, 90, 6, -1, 91, 69,
			-9, -33, 19, -68, -115, -10, 65, 55, -62, -55,
			48, 90, -122, 22, 32, -101, -127, 50, -17, 109,
			-104, 7, -51, 63, -22, -109, -65, -43, 64, -101,
			-124, 21, -84, 3, -70, -58, -66, -41, -9, -28,
			86, 94, 61, 42, 126, 20, 58, -112, 13, -83,
			15, 125, -35, -101, -4, 93, -24, -51, -1, -111,
			-109, 70, -3, 77, 33, 125, -68, 28, 75, 103,
			104, 29, 46, -111, -127, -58, -30, 122, 117, 79,
			13, 87, -89, 30, 43, 30, 35, 27, 58, 95,
			30, -32, 26, 108, 46, -33, 0, 74, -46, -41,
			117, -87, -109, -128, -97, 105, -30, -8, 86, 68,
			-102, -3, 72, -68, 123, -95, -68, -64, -101, -64,
			-110, -40, 67, -21, 112, 61, 98, -75, 102, -24,
			-107, -18, -74, 6, 113, 113, 125, 88, 71, 86,
			94, 102, -103, -121, 82, 36, -60, -35, -125, 95,
			83, -49, -22, -89, 78, 24, -34, 101, 43, 60,
			71, 51, -52, 123, 22, 38, -115, 109, -98, -108,
			-41, -23, -74, 122, -122, 123, -25, -41, 30, -90,
			25, -29, -74, -41, -100, -3, -112, -127, 98, -35,
			-60, -3, -14, 34, 117, -88, 17, -42, 36, 78,
			-96, -52, 13, -50, -68, 2, 55, -117, -112, 94,
			20, 52, 28, -110, -45, 3, 22, -32, -93, 25,
			117, -44, -121, -10, -96, -27, -118, 20, -77, -115,
			-106, 86, -77, -27, -47, 5, -3, -105, 83, 90,
			-127, 127, -69, 14, 43, -108, 11, -17, 90, -100,
			113, 9, 122, 65, -22, 103, -109, 46, -115, 0,
			-72, 113, -17, 98, -52, 76, 109, 108, 81, -51,
			-72, -95, -116, 12, -21, 37, 56, -52, -78, 122,
			4, -120, -45, -118, -19, 24, -127, 82, 1, -119,
			-121, 7, 2, 3, -22, 94, 72, -11, -54, -87,
			83, -98, 9, 54, 61, 80, 97, -119, 52, -75,
			-44, 90, -7, -95, 55, 72, 68, -114, 64, 38,
			126, 114, 87, -83, -65, -104, -56, -118, 65, -37,
			-126, -113, -23, -13, -32, 124, -101, -12, -41, 43,
			-29, 0, -29, 60, -92, 113, 66, 45, -100, 115,
			82, 109, -111, 30, 62, -31, -102, -68, 4, -115,
			88, -100, 73, -109, -86, -33, -38, -70, 2, -80,
			22, -11, 0, -2, 69, -127, 29, -23, -44, 67,
			-16, -73, -117, -33, -41, -74, 100, -110, 75, -88,
			-102, -31, -42, 14, -87, -94, -107, -48, -30, -112,
			57, -3, 38, 51, 40, 84, -59, -115, 40, 32,
			-107, 42, 77, 60, -46, -100, -66, 60, 8, -31,
			-24, -102, 7, 31, -28, -125, -50, 110, -84, 84,
			-100, 12, 22, 54, -74, 122, -84, -66, 6, -103,
			119, -104, -14, 45, 67, 20, 46, -3, 98, -126,
			54, -70, 24, 8, 16, 61, -112, -77, -78, 59,
			114, 68, 4, -89, 59, 9, 116, -104, -57, -25,
			-85, 80, 123, -61, -62, -60, 119, -119, 56, 58,
			-80, 11, -2, -51, -79, -91, 23, -28, 29, 118,
			65, -76, 70, 76, -106, -61, 73, 101, 75, -112,
			25, 94, 127, -38, 118, -45, -31, 117, 79, -85,
			68, -90, 39, -123, -105, -89, -91, -21, 17, 114,
			-50, -60, 55, -108, -98, 125, 117, -123, -102, 74,
			-21, 54, -109, 100, 66, 87, -80, 60, -94, 8,
			60, 5, -60, -9, 105, -13, -53, 111, -15, -118,
			71, -2, 61, -31, -93, -26, -118, -85, 29, 124,
			-119, -90, 94, 126, -4, -29, -97, -32, 65, -29,
			-18, 55, 83, 32, 118, -92, -2, 17, 22, 65,
			-34, -12, -67, -49, -28, -34, 41, -85, -105, -83,
			-116, -68, -63, 19, 86, 60, 19, -52, -3, 26,
			-77, 71, 24, -57, -123, -20, -73, 51, 14, 96,
			-15, -48, 95, -6, 46, 21, 13, 77, -99, -12,
			-123, -108, 17, 42, 0, -53, 109, -67, 43, 25,
			-113, 77, -109, -93, -50, -69, 118, -107, -88, -108,
			114, -66, 33, 70, 104, 1, 0, 13, -107, 126,
			90, -52, 96, 91, -104, 31, -112, -12, 101, -112,
			106, -30, -94, 39, -73, 53, -67, 17, 100, -30,
			3, -14, -112, -123, 117, 60, -50, 10, -104, -20,
			53, 50, -27, 15, -89, 69, -37, -39, -73, 127,
			93, 7, -104, 20, -89, -95, 59, 28, 18, 8,
			9, 121, 60, -75, -128, 87, -69, 15, -73, -50,
			118, 108, -90, 29, 36, -54, 81, -90, -63, 6,
			-60, 54, 89, 20, -53, 91, -109, 62, 94, -70,
			116, 18, -127, 39, -54, -12, 67, -60, 84, 15,
			-37, -122, -22, 55, -48, -10, -10, 82, -113, 35,
			-113, 30, 17, 60, -11, -6, 74, 19, -28, 15,
			-7, -77, -113, -103, 19, -48, -71, 85, -67, -96,
			83, -5, 18, 32, 56, -86, -36, 107, 87, 50,
			36, 109, 7, -58, 105, -94, -57, -24, 121, -63,
			-49, 30, -44, -39, -97, -96, 118, 78, 11, -34,
			-56, -112, -99, -112, 103, 93, -3, 64, 122, -46,
			115, -61, 86, -50, 40, 58, 70, 67, -26, 67,
			4, -99, 55, 39, -43, 125, -90, -9, -123, -120,
			122, 77, 76, -105, 46, -4, -2, -16, 70, 9,
			-68, 18, -100, 85, -102, -34, -120, -47, 109, -36,
			76, -34, 18, -73, -86, 99, 45, 118, 109, -24,
			-40, -119, -11, 69, -42, 75, 106, -38, -98, 127,
			-26, 96, 119, -126, 32, -19, 56, -113, -46, -13,
			105, -100, -8, 61, 69, 36, -100, -14, 27, 118,
			72, -111, -50, 53, -28, 83, 74, -90, 52, 23,
			47, -125, -43, 57, 92, -96, -11, 7, 37, -17,
			52, -117, -95, -66, 36, -49, 76, -124, 101, -29,
			-54, -18, -50, -86, -19, 119, -120, -112, 93, -81,
			94, -68, 3, -70, -11, -64, 1, -95, 87, -47,
			-52, 101, -40, 127, 91, -126, 105, 78, 94, -104,
			37, -6, -76, 89, -70, -62, 65, -55, -55, 71,
			65, 50, -59, 96, 110, -101, 76, 50, 29, 56,
			-73, -10, -91, -97, -41, 52, -52, 12, -49, 69,
			91, 18, 52, 67, -30, 109, -70, -10, -61, -15,
			85, -111, 116, 48, 61, -127, -78, 81, -102, 4,
			4, -7, -85 };

	/** Launch stage: 0 while the splash runs, then 1, then 2. */
	private static int launchStage = 0;

	private static int hashCheck0 = -598366446;

	private static long hashCheck1 = -598366446;

	private static int hashCheck2 = -1867857405;

	private static long hashCheck3 = -624049017;

	private static int hashCheck4 = -1340881207;

	private static long hashCheck5 = 183730398;

	private static int hashCheck6 = 299178279;

	private static long hashCheck7 = 911820069;

	private static int hashCheck8 = 987902690;

	private static long hashCheck9 = -745015639;

	private static int hashCheck10 = 337966546;

	/**
	 * Compared by checkKeyC against the hash of decoded string 11.
	 */
	private static long keyHashL = -1477866064;

	private static int hashCheck12 = -1480140048;

	private static long hashCheck13 = 2080603819;

	private static int hashCheck14 = -1340881207;

	/**
	 * Compared by checkKeyA against the hash of decoded string 15.
	 */
	private static long keyHashP = 3172577;

	private static int hashCheck16 = -745015639;

	private static long hashCheck17 = -1814324598;

	/**
	 * Compared by checkKeyB against the hash of decoded string 18.
	 */
	private static int keyHashS = 911820069;

	private static long hashCheck19 = 299178279;

	/**
	 * Setting all three state fields to -1 makes the first setState unload nothing. The
	 * constructor then reads config.bin, enters the logo state and starts a frame thread whose
	 * loop depends on launchStage.
	 */
	public GameCanvas() {
		canvasReady = false;
		canvasBusy = false;
		running = true;
		nextState = -1;
		state = -1;
		prevState = -1;
		// openResource returns null before launchStage reaches 1, so config.bin can only be read
		// once the splash phase has ended.
		loadConfig();
		setState((byte) 0);
		new Thread(this).start();
	}

	/** Initialises the RC4 state with the given key. */
	private void initCipherKey(byte[] key) {
		// Standard RC4 key schedule: start from the identity permutation, then swap driven by the
		// repeated key bytes.
		for (int i = 0; i < 256; i++)
			rcState[i] = (byte) i;

		int j = 0;
		for (int i = 0; i < 256; i++) {
			// Bytes are signed, but masking the sum with 0xFF gives the same index modulo 256 as
			// unsigned arithmetic would.
			j = (j + rcState[i] + key[i % key.length]) & 0xFF;
			byte t = rcState[i];
			rcState[i] = rcState[j];
			rcState[j] = t;
		}
		// Resetting both indices makes the keystream start from the beginning for the new key.
		rcI = rcJ = 0;
	}

	/** Return simple hash value for a string. */
	private static final int hashString(String s) {
		byte[] sb = s.getBytes();
		// Starts at 147 and walks the bytes from last to first, multiplying by 147 and xoring each
		// byte; overflow wraps. A single byte 65 gives 21609 ^ 65 = 21544. Bytes above 127 are
		// negative, so they flip the high bits as well.
		int h = 147;
		try {
			int i = sb.length;
			while (i > 0) {
				i--;
				h = (h * 147) ^ sb[i];
			}
		} catch (Exception e) {
		}
		return h;
	}
	
	/* RC4 */
	private void cipherBytes(byte[] fromData, int fromStart, byte[] toData,
			int toStart, int count) {
		// Picks up the saved indices so that consecutive calls continue one keystream rather than
		// restarting it.
		int i = rcI, j = rcJ;
		for (int k = 0; k < count; k++) {
			i = (i + 1) & 0xFF;
			j = (j + rcState[i]) & 0xFF;
			byte t = rcState[i];
			rcState[i] = rcState[j];
			rcState[j] = t;
			// Each byte is xored with the keystream byte at position rcState[i] + rcState[j],
			// taken modulo 256.
			toData[toStart + k] = (byte) (fromData[fromStart + k] ^ rcState[(rcState[i] + rcState[j]) & 0xFF]);
		}
		rcI = i;
		rcJ = j;
	}

	/**
	 * Loads the standard SHA-1 starting words and allocates a fresh buffer and schedule; it must
	 * run before updateSha1 because finishing a hash drops both.
	 */
	private final void resetSha1() {
		shaH0 = 0x67452301;
		shaH1 = 0xefcdab89;
		shaH2 = 0x98badcfe;
		shaH3 = 0x10325476;
		shaH4 = 0xc3d2e1f0;
		shaLength = 0;
		shaBufferLen = 0;
		shaH4 = 0xc3d2e1f0;
		shaBuffer = new byte[64];
		shaWords = new int[80];
	}

	private static void writeBigEndianInt(byte[] d, int p, int v) {
		d[p] = (byte) (v >>> 24);
		d[p + 1] = (byte) (v >>> 16);
		d[p + 2] = (byte) (v >>> 8);
		d[p + 3] = (byte) v;
	}

	/**
	 * Compresses one 64-byte block at offset into the running hash words.
	 */
	private void processSha1Block(byte[] data, int offset) {
		int a, b, c, d, e;
		int[] w = shaWords;
		for (int j = 0; j < 16; j++) {
			// The first byte needs no mask because shifting it left by 24 pushes its sign
			// extension out of the word.
			w[j] = (data[offset] << 24) | ((data[offset + 1] & 0xFF) << 16)
					| ((data[offset + 2] & 0xFF) << 8)
					| (data[offset + 3] & 0xFF);
			offset += 4;
		}
		// Extends the 16 input words to 80, each a left rotation by one of the xor of four earlier
		// words.
		for (int j = 16; j < 80; j++) {
			int x = w[j - 3] ^ w[j - 8] ^ w[j - 14] ^ w[j - 16];
			w[j] = x << 1 | x >>> 31;
		}

		a = shaH0;
		b = shaH1;
		c = shaH2;
		d = shaH3;
		e = shaH4;

		int x = 0;
		// Rounds 0 to 19 use the choice function; every round rotates a by 5, adds the round word
		// and constant, and shifts the five registers along.
		while (x < 20) {
			int p = ((a << 5) | (a >>> (32 - 5))) + ((b & c) | ((~b) & d))
					+ e + w[x++] + 0x5a827999;
			e = d;
			d = c;
			c = (b << 30) | (b >>> (32 - 30));
			b = a;
			a = p;
		}

		while (x < 40) {
			int p = ((a << 5) | (a >>> (32 - 5))) + (b ^ c ^ d) + e + w[x++]
					+ 0x6ed9eba1;
			e = d;
			d = c;
			c = (b << 30) | (b >>> (32 - 30));
			b = a;
			a = p;
		}

		while (x < 60) {
			int p = ((a << 5) | (a >>> (32 - 5)))
					+ ((b & c) | (b & d) | (c & d)) + e + w[x++] - 0x70e44324;
			e = d;
			d = c;
			c = (b << 30) | (b >>> (32 - 30));
			b = a;
			a = p;
		}

		while (x < 80) {
			int p = ((a << 5) | (a >>> (32 - 5))) + (b ^ c ^ d) + e + w[x++]
					- 0x359d3e2a;
			e = d;
			d = c;
			c = (b << 30) | (b >>> (32 - 30));
			b = a;
			a = p;
		}

		shaH0 += a;
		shaH1 += b;
		shaH2 += c;
		shaH3 += d;
		shaH4 += e;

		// Counts bits, not bytes, to match the length field written by finishSha1.
		shaLength += 512;
	}

	private final void finishSha1(byte[] output, int offset) {
		byte[] data = shaBuffer;

		// A null buffer means the hash is already finished, so only the stored words are written
		// out again.
		if (data != null) {
			int pos = shaBufferLen;
			// Total message length in bits; 23 bytes with no full block gives 0 + 23 * 8 = 184.
			long size = shaLength + ((long) pos << 3);
			data[pos++] = (byte) 0x80;

			// The 0x80 marker may leave fewer than 8 bytes for the length; with 56 bytes buffered
			// pos becomes 57, so this block is padded and hashed and the length goes into an extra
			// one. With 55 bytes pos becomes 56 and everything fits.
			if (pos > 56) {
				while (pos < 64)
					data[pos++] = 0;
				processSha1Block(data, 0);
				pos = 0;
			}

			while (pos < 56)
				data[pos++] = 0;

			writeBigEndianInt(data, 56, (int) (size >> 32));
			writeBigEndianInt(data, 60, (int) size);

			processSha1Block(data, 0);
			shaBuffer = null;
			shaWords = null;
		}

		writeBigEndianInt(output, offset, shaH0);
		writeBigEndianInt(output, offset + 4, shaH1);
		writeBigEndianInt(output, offset + 8, shaH2);
		writeBigEndianInt(output, offset + 12, shaH3);
		writeBigEndianInt(output, offset + 16, shaH4);
	}

	private final byte[] digestSha1() {
		byte[] result = new byte[20];
		finishSha1(result, 0);
		return result;
	}

	private final void updateSha1(byte[] data, int offset, int count) {
		// First tops up a partly filled buffer; when count is smaller than the gap the loop below
		// is skipped and the bytes are simply appended.
		if (shaBufferLen > 0) {
			int amount = 64 - shaBufferLen;
			if (count >= amount) {
				System.arraycopy(data, offset, shaBuffer, shaBufferLen, amount);
				processSha1Block(shaBuffer, 0);
				shaBufferLen = 0;
				offset += amount;
				count -= amount;
			}
		}

		// Whole blocks are hashed straight from the caller's array without copying.
		while (count >= 64) {
			processSha1Block(data, offset);
			offset += 64;
			count -= 64;
		}

		System.arraycopy(data, offset, shaBuffer, shaBufferLen, count);
		shaBufferLen += count;
	}
	
	private static int readBigEndianInt(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 24)
				| ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

	/**
	 * Layout: byte 0 must equal rcSeed, bytes 1 to 7 enter the key digest, and the rest is RC4
	 * ciphertext. The plaintext holds a 4-byte length, a 4-byte option word that must be -1, the
	 * payload, and a 20-byte SHA-1 at the end. Any mismatch throws IllegalArgumentException.
	 */
	private byte[] decryptBlob(byte[] key, byte[] data) {
		int size = data.length;

		// 36 is the smallest size that fits: 8 header bytes, 8 plaintext header bytes and the
		// 20-byte digest.
		if (size < 36 || data[0] != rcSeed)
			throw new IllegalArgumentException();

		resetSha1();
		updateSha1(data, 1, 7);
		updateSha1(key, 0, key.length);
		// The RC4 key is the SHA-1 of header bytes 1 to 7 followed by the caller's key.
		initCipherKey(digestSha1());

		byte[] plain = new byte[size - 8];
		cipherBytes(data, 8, plain, 0, size - 8);

		resetSha1();
		updateSha1(data, 0, 8);
		// The check digest covers the 8 header bytes and every plaintext byte before the trailing
		// 20; for a 100-byte blob that is plain[0] to plain[71], compared with plain[72] to
		// plain[91].
		updateSha1(plain, 0, size - 28);
		byte[] mac = digestSha1();

		for (int i = 0; i < 20; i++) {
			if (mac[i] != plain[size - 28 + i])
				throw new IllegalArgumentException();
		}

		int plainLen = readBigEndianInt(plain, 0);
		int options = readBigEndianInt(plain, 4);
		byte[] result = new byte[plainLen];

		if (options == -1) {
			// The payload is size - 36 bytes starting at plain[8]; a declared length shorter than
			// that makes arraycopy throw, and a longer one leaves zeros at the end.
			System.arraycopy(plain, 8, result, 0, size - 36);
		} else {
			throw new IllegalArgumentException();
		}
		return result;
	}
	
	/**
	 * Builds the 16-byte key from the first 8 encoded bytes of two decoded strings and returns
	 * null if anything fails, which loadBlob turns into a shutdown.
	 */
	private byte[] decryptBlobKey() {
		byte[] key;
		try {
			key = new byte[16];
			System.arraycopy(decodeString("7ee<6hh3").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeString(":4bf1d1f").getBytes(), 0, key, 8, 8);
			return decryptBlob(key, data);
		} catch (Exception e) {	}
		return null;
	}

	/** Decrypts the blob into the numeric strings and the splash image. */
	private void loadBlob() {
		try {
			// The encrypted array is replaced by the plaintext; if decryption failed it is null
			// and the first read below throws into the catch.
			data = decryptBlobKey();
			int index = 0;
			// The first 80 bytes are 20 big-endian ints, each kept as decimal text; bytes 0, 0, 1,
			// 0 would give "256". paint later decodes these strings one per frame.
			for (int i = 0; i < decodedStrings.length; i++) {
				decodedStrings[i] = (new StringBuffer().append("").append(
						((data[index] & 0xFF) << 24)
								| ((data[index + 1] & 0xFF) << 16)
								| ((data[index + 2] & 0xFF) << 8)
								| (data[index + 3] & 0xFF))).toString();
				index += 4;
			}
			// Everything after those 80 bytes is image data.
			splashImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (splashImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Returns the current time, but only once the splash has finished.
	 */
	public static long currentTimeIfRunning() {
		return launchStage >= 1 ? System.currentTimeMillis() : 0L;
	}

	/**
	 * Starts another thread on run; once launchStage is at least 1 that thread enters the main
	 * repaint loop.
	 */
	public void startThread() {
		new Thread(this).start();
	}

	public GameCanvas(MIDlet midlet) {
		// 64 ms splash frames over 2048 ms of splash time give 32 frames.
		frameLimit = 64;
		frameDuration = 2048L;
		startTime = 0L;
		GameCanvas.midlet = midlet;
		// The blob is decrypted before the canvas is shown so the splash image exists for the
		// first paint; on failure the MIDlet has already been told to end.
		loadBlob();
		Display.getDisplay(midlet).setCurrent(this);
	}

	private void tickSplash() {
	}

	@Override
	public void run() {
		// Before launch the thread plays the splash and hands over to CMIDlet; afterwards it is
		// the game loop.
		if (launchStage < 1) {
			// Time accumulates only for frames painted while the canvas is shown, and a slow frame
			// still counts as 64 ms, so the splash lasts 32 shown frames whatever the real time.
			while (startTime < frameDuration) {
				if (isShown()) {
					long frameStart = System.currentTimeMillis();
					tickSplash();
					repaint();
					serviceRepaints();
					int elapsed = (int) (System.currentTimeMillis() - frameStart);
					if (elapsed < frameLimit) {
						try {
							Thread.sleep(frameLimit - elapsed);
						} catch (Exception e) {}
						startTime += frameLimit;
					} else {
						startTime += frameLimit;
					}
				}
			}
			// Moving to stage 1 unlocks resources and real time readings before the MIDlet sets up
			// the game; exceptions from startGame are dropped and the splash thread ends.
			incrementStarted();
			try {
				startGame();
			} catch (Exception e) {}
			return;
		} else {
			long lastFrame = 0;
			while (running) {
				// The deadline is fixed before painting, so the paint work counts toward the 70 ms
				// frame.
				lastFrame = System.currentTimeMillis() + frameMillis;
				repaint();
				serviceRepaints();
				// Waits out the rest of the frame by yielding and running the collector rather
				// than sleeping.
				while (lastFrame > System.currentTimeMillis()) {
					System.gc();
					Thread.yield();
				}
			}
		}
	}

	public void paint(Graphics g) {
		if (launchStage < 1) {
			// Decodes one number string per splash paint; serviceRepaints makes each of the 32
			// frames paint, so all 20 are decoded before the splash ends.
			if (splashStep < 20) {
				decodedStrings[splashStep] = decodeString(decodedStrings[splashStep]);
				splashStep++;
			}
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xffffff);
			if (splashImage != null) {
				g.drawImage(splashImage, getWidth() / 2, getHeight() / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			}
			return;
		}
		try {
			g.setFont(Input.smallFont);
			if (paused) {
				clearScreen(g, 0);
				g.setColor(0xffffff);
				g.drawString("暂停,任意键继续", 64, 80, 17);
				return;
			}
			// Counts frames only in the listed playing states, for the save data.
			if (state == 4 || state == 41 || state == 5 || state == 8
					|| state == 9)
				stateTicks++;
			// Each case ticks first; the tick may call setState, so drawing happens only if the
			// state is unchanged, and a new state's first tick runs before its first draw.
			switch (state) {
			case 0:
				tickLogo();
				if (0 == state)
					drawLogo(g);
				break;
			case 3:
				tickLoadScreen();
				if (3 == state)
					drawLoadScreen(g);
				break;
			case 4:
				tickPlay();
				if (4 == state)
					drawPlay(g);
				break;
			case 2:
				tickMainMenu();
				if (2 == state)
					drawMainMenu(g);
				break;
			case 5:
				tickGameOver();
				if (5 == state)
					drawGameOver(g);
				break;
			case 9:
				tickDialog();
				if (9 == state)
					drawTextDialog(g);
				break;
			case 6:
				tickVictory();
				if (6 == state)
					drawVictory(g);
				break;
			case 7:
				tickContinueMenu();
				if (7 == state)
					drawContinueMenu(g);
				break;
			case 8:
				tickScriptRun();
				if (8 == state)
					drawScriptRun(g);
				break;
			default:
				break;
			}
			frameCount++;
			if (System.currentTimeMillis() - fpsTimestamp > 1000L) {
				fpsValue = frameCount;
				frameCount = 0;
				fpsTimestamp = System.currentTimeMillis();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hideNotify() {
		// The first hide after the splash only advances launchStage to 2; every later hide pauses
		// the game.
		if (launchStage == 1) {
			launchStage++;
		} else {
			paused = true;
		}
	}

	public void showNotify() {}

	public void keyPressed(int keyCode) {
		// The key that ends a pause is consumed and does nothing else.
		if (paused) {
			paused = false;
			return;
		}
		// The exit prompt is answered here in the key callback: 4096 or 16384 quits, 8192 closes
		// the prompt.
		if (state == 2 && showExitConfirm) {
			int key = Input.mapKey(Math.abs(keyCode));
			if (key == 4096 || key == 16384) {
				showExitConfirm = false;
				exitGame();
			}
			if (key == 8192)
				showExitConfirm = false;
			return;
		} else {
			// Key codes are mapped by their absolute value.
			heldKey = Input.mapKey(Math.abs(keyCode));
			return;
		}
	}

	public void keyReleased(int keyCode) {
		// Releasing a key other than the last one pressed leaves heldKey alone.
		if (Input.mapKey(Math.abs(keyCode)) == heldKey)
			heldKey = 0;
	}

	public static void startNewGame(int sceneId) {
		// A new game clears all 18 script variables, while enterScene clears only the first five.
		for (int flagIndex = 0; flagIndex < 18; flagIndex++)
			flags18[flagIndex] = 0;
		entryMode = 0;
		changeScene(sceneId);
	}

	/**
	 * Records where to place the hero, then loads the scene in mode 2 so the current hero is kept
	 * and moved.
	 */
	public static void startTransition(int sceneId, int x, int y, int direction,
			boolean resumeScript) {
		transitionX = x;
		transitionY = y;
		transitionDirection = direction;
		transitionResumesScript = resumeScript;
		entryMode = 2;
		changeScene(sceneId);
	}

	public static boolean checkKeyA() {
		// Returns true when the stored value differs from the hash of decoded string 15 minus
		// startTime, which is 2048 once the splash has run its full length.
		return keyHashP != hashString(decodedStrings[15]) - startTime;
	}

	/**
	 * Mode 0 builds a fresh hero from the scene data, mode 1 restores pendingHero, and mode 2 only
	 * moves the existing hero. Only the first 5 of the 18 flags are cleared on every entry.
	 * startNewGame clears all of them for a new game.
	 */
	public static void enterScene() {
		switch (entryMode) {
		case 0:
			hero = null;
	
			// Runs once and builds the hero from record 0 of the scene as stored in heroData by
			// loadScene.
			for (int offset = 0; offset < 1; offset++) {
				heroes[offset] = new Hero();
				heroes[offset].load(heroData[offset]);
				hero = heroes[offset];
			}
			
			// Entering play clears pending keys; the camera is set up below after the state
			// change.
			setState((byte) 4);
			break;
		case 1:
			// Restores a hero prepared elsewhere and drops the reference so it is not reused.
			heroes[0] = pendingHero;
			hero = pendingHero;
			pendingHero = null;
			setState((byte) 4);
			break;
		case 2:
			// Mode 2 needs the hero carried over from the previous scene.
			hero.setPosition((short) transitionX, (short) transitionY);
			hero.setDirection((short) transitionDirection);
			// A scene change made by script command 2 comes back to state 8 so the script
			// continues after that command.
			if (transitionResumesScript)
				setState((byte) 8);
			else
				setState((byte) 4);
			break;
		}
		// Applies to all three modes: the hero starts standing with flag 4096 cleared.
		hero.setAction(Actor.STAND);
		hero.clearFlag(4096);
		for (int i = 0; i < 5; i++)
			flags18[i] = 0;
		screenFlags = 0;
		fadeAlpha = 0;
		// Resetting markCount stops updateTiles from restoring cells that belonged to the old map.
		TileMap.markCount = 0;
		Input.clearKeys();
		// A restored game with hasFocus places the camera at the saved spawn point and follows
		// nobody, because centerCamera does nothing without a focus role.
		if (entryMode == 1 && hasFocus) {
			clampCamera(spawnX, spawnY);
			setFocusRole(null);
		} else {
			short roleId = startSceneRole;
			// Flag 256 marks a dead role, which must not become the focus.
			if (roleId != -1 && sceneRoles[roleId] != null
					&& !sceneRoles[roleId].hasFlag(256))
				setFocusRole(sceneRoles[roleId]);
			else
				setFocusRole(hero);
			centerCamera();
		}
	}

	private static void changeScene(int sceneId) {
		// Only switches to the loading state; the actual loading happens in tickLoadScreen over
		// later frames.
		previousScene = currentScene;
		currentScene = sceneId;
		setState((byte) 3);
	}

	private static void clearScreen(Graphics g, int color) {
		g.setColor(color);
		// Resets the clip to the full 128 by 160 screen that all drawing here assumes.
		g.setClip(0, 0, 128, 160);
		g.fillRect(0, 0, 128, 160);
	}

	public static void drawWorld(Graphics g) {
		clearScreen(g, 0);
		TileMap.draw(g, cameraX, cameraY);
		if ((screenFlags & 8) != 0 || (screenFlags & 16) != 0) {
			if ((screenFlags & 8) != 0) {
				// Fading out raises the alpha by fadeStep each frame; on reaching 255 it draws the
				// full overlay and clamps.
				if (fadeAlpha < 255) {
					fadeAlpha += fadeStep;
					if (fadeAlpha >= 255) {
						Utils.fillAlphaRect(g, 0, 0, 128, 160, fadeAlpha << 24);
						fadeAlpha = 255;
					}
				}
			} else if (fadeAlpha > 0) {
				// Fading in lowers the alpha and clears bit 16 once it reaches 0.
				fadeAlpha -= fadeStep;
				if (fadeAlpha <= 0)
					screenFlags &= ~0x10;
			}
		}
		// The overlay is drawn over the map whenever any fade level remains.
		if (fadeAlpha > 0)
			Utils.fillAlphaRect(g, 0, 0, 128, 160, fadeAlpha << 24);
	}

	/**
	 * Drops the hero, focus, map, every loaded animation, every role and all script and text
	 * tables, then collects garbage; only the main menu loader calls it.
	 */
	private static void unloadScene() {
		if (heroes != null) {
			for (int index = 0; index < 1; index++)
				heroes[index] = null;
		}
		hero = null;
		focusRole = null;
		TileMap.setMap(-1);
		if (Actor.animations != null) {
			for (int i = Actor.animations.length - 1; i >= 0; i--) {
				if (Actor.animations[i] != null) {
					Actor.animations[i].release();
					Actor.animations[i] = null;
				}
			}
		}
		if (sceneRoles != null) {
			for (int i = sceneRoles.length - 1; i >= 0; i--)
				sceneRoles[i] = null;
			sceneRoles = null;
		}
		sharedScripts = null;
		sharedActions = null;
		localScripts = null;
		localActions = null;
		sharedTexts = null;
		sceneTexts = null;
		mapNames = null;
		System.gc();
	}

	public static void exitGame() {
		// Ends the main loop and shuts down through CMIDlet.instance rather than the midlet field.
		TileMap.dispose();
		running = false;
		CMIDlet.instance.notifyDestroyed();
	}

	public static void setState(byte newState) {
		// The old state unloads and the new one loads while state still holds the old value;
		// runScriptForActor depends on this to capture returnState. Setting the same state again
		// unloads and reloads it.
		prevState = state;
		switch (prevState) {
		case 0:
			unloadLogo();
			break;
		case 2:
			unloadMainMenu();
			break;
		case 3:
			unloadLoadScreen();
			break;
		case 4:
			unloadPlay();
			break;
		case 5:
			unloadGameOver();
			break;
		case 6:
			unloadVictory();
			break;
		case 7:
			unloadContinueMenu();
			break;
		case 8:
			unloadScriptRun();
			break;
		case 9:
			unloadDialog();
			break;
		}
		nextState = newState;
		switch (nextState) {
		case 0:
			loadLogo();
			break;
		case 2:
			loadMainMenu();
			break;
		case 3:
			loadLoadScreen();
			break;
		case 4:
			loadPlay();
			break;
		case 6:
			loadVictory();
			break;
		case 7:
			loadContinueMenu();
			break;
		case 9:
			loadDialog();
			break;
		case 5:
			loadGameOver();
			break;
		case 8:
			loadScriptRun();
			break;
		}
		// stateTimer is reset after the loaders run, so any value a loader sets there is replaced
		// by 0.
		state = nextState;
		stateTimer = 0;
	}

	private static void loadLogo() {
		bgImage = Utils.loadImage("logo");
	}

	private static void unloadLogo() {
		bgImage = null;
	}

	private static void tickLogo() {
		// Post-increment leaves the logo on the 12th tick, when the counter read is 11, about 840
		// ms at 70 ms frames.
		if (stateTimer++ > 10) {
			setState((byte) 2);
		}
	}

	private static void drawLogo(Graphics g) {
		clearScreen(g, 16777215);
		// Anchor 3 is HCENTER | VCENTER, centring the logo on the 128 by 160 screen.
		g.drawImage(bgImage, 64, 80, 3);
	}

	private static void loadMainMenu() {
		stateTicks = 0;
		// Resetting both scene ids makes the next load treat the game as fresh, with no old
		// animations to compare against.
		currentScene = -1;
		previousScene = -1;
		Input.clearKeys();
		unloadScene();
		bgImage = Utils.loadImage("menu");
		showHelp = false;
		showAbout = false;
		showMenu = false;
	}

	private static void unloadMainMenu() {
		bgImage = null;
	}

	private static void tickMainMenu() {
		// Open overlays take the keys first: about and help close on 8192 or 32768, and the exit
		// prompt quits or closes.
		if (showAbout) {
			if (Input.isPressed(8192) || Input.isPressed(32768)) {
				showAbout = false;
				Input.clearKeys();
			}
			return;
		} else {
			if (showMenu) {
				if (Input.isPressed(8192) || Input.isPressed(32768)) {
					showMenu = false;
					Input.clearKeys();
				}
				return;
			}
			if (showExitConfirm) {
				if (Input.isPressed(4096) || Input.isPressed(16384)) {
					showExitConfirm = false;
					exitGame();
				}
				if (Input.isPressed(8192)) {
					showExitConfirm = false;
					Input.clearKeys();
				}
				return;
			} else {
				if (Input.isPressed(16384) || Input.isPressed(4096)) {
					switch (menuIndex) {
					case 0:
						startNewGame(0);
						break;
					case 1:
						showMenu = true;
						// 165 is the starting scroll offset, which drawMainMenu lowers by 4 each
						// frame.
						stateTimer = 165;
						break;
					case 2:
						showAbout = true;
						stateTimer = 165;
						break;
					case 3:
						showExitConfirm = true;
						break;
					}
					Input.clearKeys();
				} else if (Input.isPressed(4)) {
					menuIndex--;
					if (menuIndex < 0)
						menuIndex = menuItems.length - 1;
					Input.clearKeys();
				} else if (Input.isPressed(8)) {
					menuIndex++;
					if (menuIndex >= menuItems.length)
						menuIndex = 0;
					Input.clearKeys();
				}
				return;
			}
		}
	}

	private static void drawMainMenu(Graphics g) {
		clearScreen(g, 0);
		g.setFont(Input.smallFont);
		g.drawImage(bgImage, 0, 0, 0);
		g.setFont(Input.largeFont);
		Utils.drawOutlinedString(g, "", 64, 30, 17, 15979397, 255);
		g.setFont(Input.smallFont);
		g.setColor(16777215);
		g.setFont(Input.smallFont);
		// Only the selected entry is drawn; anchor 33 is HCENTER | BOTTOM at the bottom edge.
		g.drawString(menuItems[menuIndex], 64, 158, 33);
		if (showAbout) {
			clearScreen(g, 0);
			g.setColor(16777215);
			int lineCount = Utils.drawScrollText(
					g,
					"示例发行集团&示例在线&北京客服：&000-00000000&service@publisher.example&内容提供：&(示例游戏工作室)",
					stateTimer, new int[] { 0, 5, 5, 118, 150 }, 17);
			// Scrolls the text up 4 pixels per frame and restarts at 165 once the offset falls
			// below minus the value returned by drawScrollText.
			stateTimer -= 4;
			if (stateTimer < -lineCount)
				stateTimer = 165;
		}
		if (showMenu) {
			clearScreen(g, 0);
			g.setColor(16777215);
			int lineCount = Utils.drawScrollText(
					g,
					"方向键：移动选项&左软键：确定&右软键：返回&游戏操作:&2,4,6,8键及方向键：四方向移动&5键：攻击和对话&左软键：游戏菜单",
					stateTimer, new int[] { 0, 5, 5, 118, 150 }, 17);
			stateTimer -= 4;
			if (stateTimer < -lineCount)
				stateTimer = 165;
		}
		if (showExitConfirm) {
			g.setColor(0);
			g.fillRect(0, 0, 128, 160);
			g.setColor(16777215);
			g.drawString("是否退出？", 64, 80 - g.getFont().getHeight() / 2, 17);
			// Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, placing yes and no over the two
			// soft keys.
			g.drawString("是", 0, 160, 36);
			g.drawString("否", 128, 160, 40);
		}
	}

	/**
	 * loadType 0 reloads everything in one step. With the identity sceneIndexTable this happens
	 * only when the previous and current scene are the same. Other changes use the staged loader
	 * and show the progress screen.
	 */
	private static void loadLoadScreen() {
		try {
			iconImage = Image.createImage("/bin/icon.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		waitCounter = 0;
		stateTimer = 0;
		loadType = 1;
		if (previousScene != -1) {
			// Finding the current scene in the previous scene's row selects the one-step load.
			for (int i = 0; i < sceneIndexTable[previousScene].length; i++) {
				if (sceneIndexTable[previousScene][i] != currentScene)
					continue;
				loadType = 0;
				break;
			}
		}
		switch (loadType) {
		case 1:
			layoutLeft = 0;
			layoutTop = 138;
			layoutWidth = 128 - 2 * layoutLeft;
			layoutHeight = 11;
			break;
		}
	}

	private static void unloadLoadScreen() {
		iconImage = null;
	}

	private static void tickLoadScreen() {
		switch (loadType) {
		// A one-step load waits four frames, then runs every stage at once. The previous and
		// current scenes are equal here, so their masks match and no animation is released or
		// loaded.
		case 0:
			waitCounter++;
			if (waitCounter > 3) {
				TileMap.prepare();
				changeSceneState(currentScene, previousScene);
				TileMap.initScene(currentScene);
				loadScript(currentScene);
				loadScene(currentScene);
				enterScene();
			}
			break;
		case 1:
			// A staged load takes one step per frame; at 100 the scene is complete and can be
			// entered.
			if (advanceLoading() >= 100) {
				TileMap.initScene(currentScene);
				enterScene();
			}
			break;
		}
	}

	private static void drawLoadScreen(Graphics g) {
		clearScreen(g, 0);
		if (loadType == 1) {
			g.setColor(16777215);
			g.drawRect(1, 1, 125, 157);
			g.setFont(Input.smallFont);
			g.drawImage(iconImage, 5, 5, Graphics.TOP | Graphics.LEFT);
			Utils.drawOutlinedString(g, "", 5 + iconImage.getWidth() + 2, 5 + iconImage.getHeight() + 2, Graphics.BOTTOM | Graphics.LEFT, 16777215, 6117721);
			g.setColor(4995864);
			g.fillRect(7, 78, 115, 5);
			g.setColor(16172902);
			g.drawRect(5, 76, 118, 8);
			// The bar grows with waitCounter; at 50 it is 50 * 115 / 100 = 57 pixels wide.
			g.fillRect(7, 78, waitCounter * 115 / 100, 5);
		}
	}

	private static void loadPlay() {
		Input.clearKeys();
	}

	private static void unloadPlay() {
		Input.clearKeys();
	}

	private static void tickPlay() {
		// Visibility is rebuilt first, then roles update from that list, the camera follows their
		// movement, and finally the cell draw lists are built from the final positions.
		stateTimer++;
		updateActorsVisibility();
		updatePending();
		updateRoles();
		centerCamera();
		updateTiles();
		// Code 4096 opens the continue menu, state 7.
		if (Input.isPressed(4096))
			setState((byte) 7);
	}

	private static void drawPlay(Graphics g) {
		drawWorld(g);
	}

	private static void loadGameOver() {
		gameOverShown = false;
		stateTimer = 0;
		// Fades to black over a duration of 1000, which is 17 alpha per frame and 15 frames to
		// reach 255.
		setFade(8, 1000);
	}

	private static void unloadGameOver() {}

	private static void tickGameOver() {
		// Waits for the fade to finish, then shows the message for 11 more ticks before the main
		// menu.
		if ((screenFlags & 8) == 8 && fadeAlpha == 255) {
			gameOverShown = true;
			stateTimer++;
			if (stateTimer > 10)
				setState((byte) 2);
		}
	}

	private static void drawGameOver(Graphics g) {
		drawWorld(g);
		if (gameOverShown) {
			g.setColor(16777215);
			g.drawString("游戏结束", 64, 80 - g.getFont().getHeight() / 2, 17);
		}
	}

	private static void loadVictory() {
		stateTimer = 0;
	}

	private static void tickVictory() {
		// Same post-increment timing as the logo: back to the menu on the 12th tick.
		if (stateTimer++ > 10) {
			setState((byte) 2);
		}
	}

	private static void unloadVictory() {}

	private static void drawVictory(Graphics g) {
		g.setColor(16777215);
		g.drawString("胜利闯关", 64, 80 - g.getFont().getHeight() / 2, 17);
	}

	private static void loadContinueMenu() {
		Input.clearKeys();
		menuSelection = 0;
	}

	private static void unloadContinueMenu() {}

	private static void tickContinueMenu() {
		if (!Input.hasInput())
			return;
		// Code 2 moves down and code 1 moves up the two entries, wrapping.
		if (Input.isPressed(2)) {
			menuSelection++;
			if (menuSelection >= continueItems.length) {
				menuSelection = 0;
			}
		} else if (Input.isPressed(1)) {
			menuSelection--;
			if (menuSelection < 0) {
				menuSelection = continueItems.length - 1;
			}
		} else if (Input.isPressed(16384) || Input.isPressed(4096)) {
			if (menuSelection == continueItem) {
				setState((byte) 4);
			} else if (menuSelection == mainMenuItem) {
				setState((byte) 2);
			}
		}
		// Keys are cleared after every frame with input so one press acts only once.
		Input.clearKeys();
	}

	private static void drawContinueMenu(Graphics g) {
		clearScreen(g, 0);
		int x = 64;
		// Starts the list so that three lines plus 30 pixels would be centred; with a 12-pixel
		// font y is (160 - 36 - 30) / 2 = 47 and the two entries sit at 47 and 69.
		int y = (160 - g.getFont().getHeight() * 3 - 30) / 2;
		for (int i = 0; i < continueItems.length; i++) {
			g.setColor(16777215);
			if (i == menuSelection)
				g.setColor(16711680);
			g.drawString(continueItems[i], x, y + i
					* (g.getFont().getHeight() + 10), Graphics.HCENTER
					| Graphics.TOP);
		}
	}

	private static void loadDialog() {
		// Role id 0 is the hero, other ids index sceneRoles, and a negative id gives null.
		dialogRole = getRoleByIndex(dialogRoleId);
		// Text ids use the same split as applyRoleScripts. The acting role's script id decides
		// whether the shared or the scene-local strings are used.
		if (scriptRole.attrs[5] < sharedScriptCount) {
			dialogText = sharedTexts[dialogIndex];
			dialogSigns = sharedTextSigns[dialogIndex];
		} else {
			dialogText = sceneTexts[dialogIndex];
			dialogSigns = sceneTextSigns[dialogIndex];
		}
		// Signs come in triples, so a 9-short array holds three signs.
		dialogSignCount = dialogSigns.length / 3;
		textStart = 0;
		textEndIndex = dialogText.length();
		textColor = 0xffffff;
		// Kind 3 dialogs start in a different colour; all other kinds start white.
		switch (dialogKind) {
		case 3:
			textColor = 7729884;
			break;
		}
	}

	private static void unloadDialog() {
		dialogRole = null;
		dialogText = null;
		dialogSignCount = 0;
		dialogSigns = null;
		dialogTable = null;
		choiceTable = null;
	}

	private static void tickDialog() {
		switch (dialogKind) {
		case 1:
			// Kind 1 pages by itself: each tick without confirm counts up, and after 19 ticks the
			// confirm code is written into heldKey.
			if (Input.isPressed(16384)) {
				pageTimer = 0;
			} else {
				pageTimer++;
				if (pageTimer > 18) {
					pageTimer = 0;
					heldKey = 16384;
				}
			}
			break;
		}
		if (Input.isPressed(16384)) {
			// On the last page confirm returns to state 8 and the script resumes; otherwise the
			// next page starts where this one stopped, in the colour it ended with.
			if (textEndIndex == dialogText.length())
				setState((byte) 8);
			else {
				textStart = textEndIndex;
				textEndIndex = dialogText.length();
				textColor = lastColor;
			}
			Input.clearKeys();
		}
	}

	private static void drawPanel(Graphics g, int[] dialogFiled) {
		Utils.fillPanel(g, dialogFiled, panelTopColor, panelBottomColor, true);
		g.setColor(15979397);
		// Two outlines, 2 and 1 pixels outside the panel, frame the gradient fill.
		g.drawRect(dialogFiled[1] - 2, dialogFiled[2] - 2,
				dialogFiled[3] + 4, dialogFiled[4] + 4);
		g.drawRect(dialogFiled[1] - 1, dialogFiled[2] - 1,
				dialogFiled[3] + 2, dialogFiled[4] + 2);
	}

	private static void drawTextDialog(Graphics g) {
		drawWorld(g);
		switch (dialogKind) {
		// Kinds 0 and 1 use the bottom box and kind 3 the middle one; any other kind draws only
		// the world behind.
		case 1:
		case 0:
			if (dialogFlag == 0) {
				drawPanel(g, dialogBoxM);
				drawTextBox(g, 2, -1, dialogBoxM);
			} else {
				drawPanel(g, dialogBoxM);
				drawTextBox(g, 2, -1, dialogBoxM);
			}
			break;
		case 3:
			drawPanel(g, dialogBoxE);
			drawTextBox(g, 2, -1, dialogBoxE);
			break;
		}
	}

	/**
	 * Draws the page from textStart and finds where it ends while drawing: rightMostX and
	 * bottomMost are the pen position, and lineEnd counts line breaks against maxLines.
	 */
	private static void drawTextBox(Graphics g, int maxLines, int option,
			int[] dialogFiled) {
		int rightMostX = dialogFiled[1];
		int bottomMost = dialogFiled[2];
		int lineEnd = 0;
		// A positive option highlights that line with a filled bar; the callers here pass -1.
		if (option > 0) {
			g.setColor(1920347);
			g.fillRect(rightMostX, bottomMost + option * Input.lineHeight,
					dialogFiled[3], Input.lineHeight);
		}
		g.setColor(textColor);
		// textEndIndex is read on every pass, so lowering it on overflow also ends the loop.
		for (int i = textStart; i < textEndIndex; i++) {
			boolean flag = false;
			int temp = 0;
			int k = 0;
			// signs are triples: character index, sign type, argument
			while (k < dialogSignCount) {
				if (i != dialogSigns[temp + 0]) {
					temp += 3;
					k++;
					continue;
				}
				switch (dialogSigns[temp + 1]) {
				case 0:
					// Sign type 0 forces a line break before this character.
					flag = true;
					break;
				case 1:
					short colorIndex = dialogSigns[temp + 2];
					if (colorIndex == -1)
						g.setColor(0xffffff);
					else
						g.setColor(textColors[colorIndex]);
					break;
				case 2:
					short fontIndex = dialogSigns[temp + 2];
					if (fontIndex == -1)
						g.setFont(Input.smallFont);
					else {
						int prevHeight = g.getFont().getHeight();
						g.setFont(textFonts[fontIndex]);
						// The shift applies to the difference, so the pen moves up by half the
						// height gain; a font 4 pixels taller raises it 2 pixels.
						bottomMost -= g.getFont().getHeight() - prevHeight >> 1;
					}
					break;
				case 4:
					short nameId = dialogSigns[temp + 2];
					if (nameId == -1)
						;
					break;
				case 5:
				case 6:
					break;
				default:
					System.out
							.println(new StringBuffer()
									.append("matchDialogSign():no match the dialog text sign = ")
									.append(dialogSigns[temp + 1])
									.toString());
					break;
				}
				break;
			}
			char c = dialogText.charAt(i);
			// Wraps on a forced break or when the character would pass the right edge of the box;
			// a break beyond maxLines makes this character the start of the next page.
			if (flag
					|| rightMostX + g.getFont().charWidth(c) > dialogFiled[1]
							+ dialogFiled[3]) {
				lineEnd++;
				rightMostX = dialogFiled[1];
				bottomMost += Input.lineHeight;
				if (lineEnd >= maxLines) {
					textEndIndex = i;
					continue;
				}
			}
			g.drawChar(c, rightMostX, bottomMost, Graphics.TOP
					| Graphics.LEFT);
			rightMostX += g.getFont().charWidth(c);
			// Drawing the last character marks the page as final, which tickDialog checks to end
			// the dialog.
			if (i == dialogText.length() - 1)
				textEndIndex = dialogText.length();
		}
		lastColor = g.getColor();
	}

	private static void setFade(int fadeType, int fadeValue) {
		// The duration must be nonzero. A value of 1000 gives 17 per frame and reaches 255 in 15
		// frames, while 500 gives 35 and takes 8 frames.
		fadeStep = 17850 / fadeValue;
		// Type 8 fades out from clear, type 16 fades in from black, and the opposite bit is
		// cleared so that only one fade runs.
		fadeAlpha = fadeType == 8 ? 0 : 255;
		screenFlags &= ~(fadeType == 8 ? 16 : 8);
		screenFlags |= fadeType;
	}

	private static void loadScriptRun() {}

	private static void unloadScriptRun() {}

	private static void tickScriptRun() {
		// Scripts pause while any actor holds a lock.
		if (Actor.lockCount > 0)
			return;
		if (pendingRoles.size() > 0) {
			// Iterates backwards so removing a finished role does not shift the ones still to
			// visit; commands run only once this list is empty.
			for (int i = pendingRoles.size(); --i >= 0;) {
				Actor role = (Actor) pendingRoles.elementAt(i);
				role.update();
				if (role.isFinished()) {
					role.applyState(Short.parseShort((String) pendingSaves
							.elementAt(i)));
					pendingRoles.removeElementAt(i);
					pendingSaves.removeElementAt(i);
				}
			}
		} else if (scriptDelay <= 0) {
			// A finished script frees its actor and returns to the state captured when it started,
			// or to the one command 14 chose.
			if (runScriptCommands()) {
				scriptRole.scriptRunning = false;
				scriptRole = null;
				scriptBytes = null;
				setState(returnState);
			}
		} else if (scriptDelay > 0) {
			scriptDelay--;
		}
	}

	private static void drawScriptRun(Graphics g) {
		drawWorld(g);
	}

	/**
	 * Script ids below sharedScriptCount index the shared block 0 tables, and higher ids index the
	 * scene's own tables after subtracting that count. For example, with 12 shared entries, id 15
	 * selects local entry 3. A negative id leaves the role without scripts.
	 */
	public static void applyRoleScripts(Actor role) {
		short scriptId = role.attrs[5];
		if (scriptId > -1) {
			if (scriptId < sharedScriptCount) {
				role.scripts = sharedScripts[scriptId];
				role.scriptActions = sharedActions[scriptId];
			} else {
				role.scripts = localScripts[scriptId - sharedScriptCount];
				role.scriptActions = localActions[scriptId - sharedScriptCount];
			}
			role.initScript();
		}
	}

	public static void updateRoleScript(Actor role) {
		// Scans the role's entries from scriptIndex; byte 0 of each entry is its trigger type.
		for (int i = role.scriptIndex; i < role.scripts.length; i++) {
			role.currentCondition = role.scripts[i];
			switch (role.currentCondition[0]) {
			case 0:
				// Type 0 fires only when the hero is near the role and acting.
				if (isActorNear(role) && hero.isActing())
					break;
				continue;
			case 2: {
				// Type 2 fires when flag 128 is set and the role's animation has reached its last
				// frame and that frame's last delay tick.
				if (!role.hasFlag(128))
					continue;
				Animation anim = Actor.animations[role.attrs[6]];
				short animId = role.attrs[7];
				byte frameTotal = anim.frameCounts[animId];
				// Frame entries are two shorts each; bits 10 to 14 of the first give the frame's
				// delay, 0 to 31 ticks.
				int frameDelay = anim.frameData[anim.frameOffsets[animId]
						+ (role.animState[0] << 1)] >> 10 & 0x1f;
				if (role.animState[0] + 1 >= frameTotal
						&& role.animState[1] + 1 >= frameDelay)
					break;
				continue;
			}
			default:
				break;
			}
			// Conditions start after the trigger type byte.
			role.readPos = 1;
			if (evalScriptCondition(role)) {
				// The next search starts after the entry that fired, wrapping around: with 3
				// entries, firing entry 2 makes the next search start at 0.
				role.scriptIndex = (short) ((i + 1) % role.scripts.length);
				role.scriptRunning = true;
				runScriptForActor(role, role.scriptActions[i]);
				return;
			}
		}
		// When nothing fires, the next call starts again from entry 0, so entries before
		// scriptIndex are checked only then.
		role.scriptIndex = 0;
	}

	/**
	 * Conditions are ANDed and evaluation stops at the first false one. A count of zero yields
	 * true. Only condition 8 is tested: flag, operator, value, read as {2, 1, 2} bytes via
	 * conditionArgSizes.
	 */
	private static boolean evalScriptCondition(Actor role) {
		boolean result = true;
		int index = 0;
		int argOffset = 0;
		// Byte 1 holds the number of conditions that follow.
		byte conditionCount = role.currentCondition[role.readPos++];
		while (result && index < conditionCount) {
			index++;
			byte conditionId = role.currentCondition[role.readPos++];
			switch (conditionId) {
			case 8: {
				int key = readConditionArg(role, conditionId, 0);
				int op = readConditionArg(role, conditionId, 1);
				int value = readConditionArg(role, conditionId, 2);
				result = compareValues(flags18[key], op, value);
				break;
			}
			default:
				break;
			}
		}
		return result;
	}

	private static int readConditionArg(Actor role, int cmd, int argIndex) {
		byte size = conditionArgSizes[cmd][argIndex];
		// Reads a value of size bytes at readPos through Utils.readValue, then moves readPos past
		// it.
		int v = Utils.readValue(role.currentCondition, role.readPos, size);
		role.readPos += size;
		return v;
	}

	static boolean isActorNear(Actor role) {
		// Roles of area-trigger types count as near when the hero's position lies inside their
		// bounds.
		if ((tableFlags[role.attrs[0]] & 16) == 16) {
			short[] bounds = role.getBounds();
			return Utils.inRect(hero.attrs[8], hero.attrs[9], bounds[0],
					bounds[1], bounds[2], bounds[3]);
		}
		// Other roles count as near within a Manhattan distance under three tile widths; with
		// 16-pixel tiles, offsets of 20 and 27 sum to 47 and qualify.
		return Math.abs(role.attrs[8] - hero.attrs[8])
				+ Math.abs(role.attrs[9] - hero.attrs[9]) < TileMap.tileWidth() * 3;
	}

	private static boolean compareValues(int left, int op, int right) {
		// Operator codes: 0 greater, 1 greater or equal, 2 equal, 3 less or equal, 4 less, 5 not
		// equal; any other code fails.
		switch (op) {
		case 0:
			return left > right;
		case 1:
			return left >= right;
		case 2:
			return left == right;
		case 3:
			return left <= right;
		case 4:
			return left < right;
		case 5:
			return left != right;
		}
		return false;
	}

	public static void runScriptForActor(Actor actor, byte[] script) {
		// Captures the state to return to before switching to state 8, and replaces any script
		// that was still set.
		returnState = state;
		scriptRole = actor;
		scriptBytes = script;
		commandIndex = 0;
		scriptReadPos = 0;
		// Byte 0 of an action script is its command count.
		commandCount = scriptBytes[scriptReadPos++];
		setState((byte) 8);
	}

	/**
	 * This runs commands until the count read in runScriptForActor is used up. It returns true
	 * when the script is finished or command 14 ends it, and false when it hands over to a dialog
	 * or scene change. commandIndex and scriptReadPos are kept, so when state 8 is entered again
	 * execution resumes at the next command. Argument widths come from commandArgSizes[command]. A
	 * command without a case reads no arguments.
	 */
	private static boolean runScriptCommands() {
		while (commandIndex < commandCount) {
			commandIndex++;
			byte command = scriptBytes[scriptReadPos++];
			switch (command) {
			case 2: {
				int sceneId = readCommandArg(command, 0);
				int x = readCommandArg(command, 1);
				int y = readCommandArg(command, 2);
				short direction = (short) readCommandArg(command, 3);
				// Converts tile coordinates to the tile centre in pixels; with 16-pixel tiles tile
				// 3 gives 3 * 16 + 8 = 56.
				short screenX = (short) (x * TileMap.tileWidth() + (TileMap
						.tileWidth() >> 1));
				short screenY = (short) (y * TileMap.tileHeight() + (TileMap
						.tileHeight() >> 1));
				// Within the same scene the hero jumps at once; another scene is loaded and the
				// script resumes there in state 8.
				if (sceneId == currentScene) {
					hero.setPosition(screenX, screenY);
					hero.setDirection(direction);
					centerCamera();
				} else {
					startTransition(sceneId, screenX, screenY,
							direction, true);
					return false;
				}
				break;
			}
			case 16: {
				int opType = readCommandArg(command, 0);
				int mode = readCommandArg(command, 1);
				int argValue = readCommandArg(command, 2);
				switch (opType) {
				// Variable 15 drives saving: argument 1 writes slot 1 and stores 2 on success or 3
				// on failure, and other arguments are stored as given.
				case 15:
					if (argValue == 1) {
						if (saveRecordStore("RMS_GAME", 1))
							flags18[15] = 2;
						else {
							flags18[15] = 3;
						}
					} else {
						flags18[15] = (short) argValue;
					}
					break;
				default:
					if (opType < 0)
						break;
					// Mode 1 assigns and mode 0 adds; negative variable numbers are skipped.
					if (mode == 1)
						flags18[opType] = (short) argValue;
					else if (mode == 0)
						flags18[opType] += (short) argValue;
					break;
				}
				break;
			}
			case 10: {
				dialogKind = (short) readCommandArg(command, 0);
				dialogRoleId = (short) readCommandArg(command, 1);
				dialogFlag = (short) readCommandArg(command, 2);
				dialogExtra = (short) readCommandArg(command, 3);
				dialogIndex = (short) readCommandArg(command, 4);
				// Leaves the command loop so the dialog runs; on return to state 8 the loop
				// resumes at the next command.
				setState((byte) 9);
				return false;
			}
			case 14:
				// Ends the script at once and chooses the state it returns to.
				returnState = (byte) readCommandArg(command, 0);
				return true;
			case 22: {
				int subType = readCommandArg(command, 0);
				int duration = readCommandArg(command, 1);
				System.out.println(new StringBuffer().append(
						">>屏幕控制：type=").append(subType).append(
						", value=").append(duration).toString());
				// Subtype 4 fades out and 5 fades in over the given duration; other subtypes only
				// log.
				switch (subType) {
				case 4:
					setFade(8, duration);
					break;
				case 5:
					setFade(16, duration);
					break;
				}
				break;
			}
			}
		}
		return true;
	}

	public static final Actor getRoleByIndex(int roleIndex) {
		if (roleIndex < 0)
			return null;
		Actor role = null;
		// Index 0 always refers to the hero, not to sceneRoles[0].
		if (roleIndex == 0)
			role = hero;
		else
			role = sceneRoles[roleIndex];
		return role;
	}

	private static int readCommandArg(int cmd, int argIndex) {
		byte size = commandArgSizes[cmd][argIndex];
		int v = Utils.readValue(scriptBytes, scriptReadPos, size);
		scriptReadPos += size;
		return v;
	}

	public static final DataInputStream openDataStream(String fileName)
			throws Exception {
		String filePath = new StringBuffer().append("/bin/").append(fileName)
				.toString();
		// The class of the file name is String, and the path starts with a slash, so the lookup
		// does not depend on a package; before launch the stream is null and the first read fails.
		return new DataInputStream(openResource(fileName.getClass(), filePath));
	}

	/**
	 * The config layout is: scene count byte, count + 1 scene offsets, animation count, two longs
	 * per scene, then per-type triples. tableLayers is a draw layer. In tableFlags, 16 means area
	 * trigger and 2 means respawnable. A failure leaves the tables null.
	 */
	private static void loadConfig() {
		try {
			DataInputStream dis = openDataStream("config.bin");
			sceneCount = dis.readByte();
			// With 28 scenes, for example, 29 offsets and 56 masks follow.
			TileMap.setSceneCount(sceneCount);
			sceneOffsets = new int[sceneCount + 1];
			for (int i = 0; i < sceneOffsets.length; i++)
				sceneOffsets[i] = dis.readInt();
			animationCount = dis.readByte();
			// Only the array is allocated here; loadSceneAnimations fills its slots per scene.
			Actor.animations = new Animation[animationCount];
			flagWords = new long[sceneCount * 2];
			for (int i = 0; i < flagWords.length; i++)
				flagWords[i] = dis.readLong();
			tableSize = dis.readByte();
			tableFirst = new byte[tableSize];
			tableLayers = new byte[tableSize];
			tableFlags = new byte[tableSize];
			for (int i = 0; i < tableSize; i++) {
				tableFirst[i] = dis.readByte();
				tableLayers[i] = dis.readByte();
				tableFlags[i] = dis.readByte();
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static int advanceLoading() {
		// One step per call spreads the heavy work over frames: calls 1 to 5 count up, call 6
		// releases old animations, call 11 loads tile data, call 16 loads new animations, and call
		// 100 reads scripts and roles, so a staged load takes exactly 100 frames.
		if (waitCounter < 5) {
			waitCounter++;
		} else if (waitCounter < 6) {
			changeSceneState(currentScene, previousScene);
			waitCounter = 6;
		} else if (waitCounter < 10) {
			waitCounter++;
		} else if (waitCounter < 11) {
			TileMap.loadData(currentScene);
			waitCounter = 11;
		} else if (waitCounter < 15) {
			waitCounter++;
		} else if (waitCounter < 16) {
			loadSceneAnimations(currentScene, previousScene);
			waitCounter = 16;
		} else if (waitCounter < 99) {
			waitCounter++;
		} else if (waitCounter < 100) {
			loadScript(currentScene);
			loadScene(currentScene);
			waitCounter = 100;
		}
		return waitCounter;
	}

	private static void loadScene(int sceneId) {
		short[][] sceneData = null;
		DataInputStream dis = null;
		try {
			dis = openDataStream("scenes.bin");
			// At the offset: map id, a header int, a limit short and the role count, then count +
			// 1 role offsets and the role records as shorts.
			dis.skip(sceneOffsets[sceneId]);
			sceneMapId = dis.readShort();
			sceneHeader = dis.readInt();
			sceneLimit = dis.readShort();
			sceneRoleCount = dis.readShort();
			int[] roleOffsets = new int[sceneRoleCount + 1];
			for (int i = 0; i < roleOffsets.length; i++)
				roleOffsets[i] = dis.readInt();
			sceneData = new short[sceneRoleCount][];
			for (int i = 0; i < sceneData.length; i++) {
				// A record's size in shorts is the gap between offsets halved; offsets 0 and 40
				// give 20 shorts.
				sceneData[i] = new short[(roleOffsets[i + 1] - roleOffsets[i]) >> 1];
				for (int j = 0; j < sceneData[i].length; j++)
					sceneData[i][j] = dis.readShort();
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (dis != null)
					dis.close();
			} catch (Exception ex) {
			}
		}
		sceneRoleMax = sceneRoleCount;
		// Ten extra slots follow the roles from the file for roles added while playing.
		sceneRoleCount += 10;
		sceneRoles = new Actor[sceneRoleCount];
		// Record 0 is the hero and is kept aside for enterScene.
		heroData[0] = sceneData[0];
		for (short i = 1; i < sceneRoleCount - 10; i++) {
			// Bit 2 of a record's third short decides whether the role is created now; its first
			// short picks the role class, and unknown classes leave the slot empty.
			if ((sceneData[i][2] & 2) == 2) {
				sceneRoles[i] = createRole(sceneData[i][0], i);
				if (sceneRoles[i] != null)
					sceneRoles[i].load(sceneData[i]);
			}
		}
	}

	private static void changeSceneState(int newScene, int prevScene) {
		TileMap.setMap(newScene);
		long newFlag1 = 0L;
		long newFlag2 = 0L;
		for (int i = 0; i < sceneIndexTable[newScene].length; i++) {
			byte nsi = sceneIndexTable[newScene][i];
			// Combines the masks of every scene listed for the new scene; the previous scene's
			// masks are read directly by its id.
			newFlag1 |= flagWords[nsi << 1];
			newFlag2 |= flagWords[(nsi << 1) + 1];
		}
		long oldFlag1 = prevScene == -1 ? 0L : flagWords[prevScene << 1];
		long oldFlag2 = prevScene == -1 ? 0L : flagWords[(prevScene << 1) + 1];
		long diff1 = oldFlag1 ^ newFlag1;
		long diff2 = oldFlag2 ^ newFlag2;
		// animations used by the previous scene only
		long release1 = diff1 & oldFlag1;
		long release2 = diff2 & oldFlag2;
		for (int j = 0; j < animationCount; j++) {
			long animMask = j < 64 ? release1 : release2;
			// Animation j maps to bit 63 - j of its word, so animation 0 is the top bit and
			// animation 70 is bit 57 of the second word.
			long testBit = animMask
					& (1L << 63 - (j < 64 ? j : j - 64));
			if (testBit == 0L)
				continue;
			Actor.animations[j].release();
			Actor.animations[j] = null;
		}
		// The shared tables are cleared as well, so the loadScript that follows rereads block 0
		// for every scene.
		sharedScripts = null;
		sharedActions = null;
		localScripts = null;
		localActions = null;
		sharedTexts = null;
		sceneTexts = null;
		lastVisibleIndex = -1;
		System.gc();
	}

	private static void loadSceneAnimations(int sceneId, int prevScene) {
		long newFlag1 = 0L;
		long newFlag2 = 0L;
		for (int i = 0; i < sceneIndexTable[sceneId].length; i++) {
			byte nsi = sceneIndexTable[sceneId][i];
			newFlag1 |= flagWords[nsi << 1];
			newFlag2 |= flagWords[(nsi << 1) + 1];
		}
		long oldFlag1 = prevScene == -1 ? 0L
				: flagWords[prevScene << 1];
		long oldFlag2 = prevScene == -1 ? 0L
				: flagWords[(prevScene << 1) + 1];
		long diff1 = newFlag1 ^ oldFlag1;
		long diff2 = newFlag2 ^ oldFlag2;
		// animations used by the new scene only
		long save1 = diff1 & newFlag1;
		long save2 = diff2 & newFlag2;
		if (save1 != 0L || save2 != 0L) {
			try {
				DataInputStream dis = openDataStream("animation.bin");
				// animation.bin begins with a count and count + 1 offsets; each record is either
				// loaded or skipped by its size, so Animation.load must consume exactly one
				// record.
				int[] animOffsets = new int[dis.readShort() + 1];
				for (int i = 0; i < animOffsets.length; i++)
					animOffsets[i] = dis.readInt();
				for (int i = 0; i < animationCount; i++) {
					long testMask = i < 64 ? save1 : save2;
					long testBit = testMask
							& (1L << 63 - (i < 64 ? i : i - 64));
					if (testBit != 0L)
						Actor.animations[i] = Animation.load(dis);
					else
						dis.skip(animOffsets[i + 1] - animOffsets[i]);
				}
				dis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void loadScript(int sceneIndex) {
		try {
			DataInputStream dis = openDataStream("script.bin");
			// Block 0 is shared, so scene n lives in block n + 1.
			sceneIndex++;
			readScriptBlock(dis, sceneIndex);
			readDialogBlock(dis, sceneIndex);
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This has the same layout and skip rules as readScriptBlock. Here sharedTexts stands in for
	 * "block 0 already loaded".
	 */
	private static void readDialogBlock(DataInputStream dis, int sceneIndex)
			throws Exception {
		boolean hasShared = sharedTexts != null;
		short blockCount = dis.readShort();
		int[] blockOffsets = new int[blockCount + 1];
		for (int i = 0; i < blockOffsets.length; i++)
			blockOffsets[i] = dis.readInt();
		short count;
		if (hasShared) {
			dis.skip(blockOffsets[sceneIndex]);
			count = dis.readShort();
			sceneTexts = new String[count];
			sceneTextSigns = new short[count][];
			for (int i = 0; i < count; i++) {
				short signCount = dis.readShort();
				sceneTextSigns[i] = new short[signCount];
				for (int j = 0; j < signCount; j++)
					sceneTextSigns[i][j] = dis.readShort();
				sceneTexts[i] = dis.readUTF();
			}
			sceneTextCount = count;
		} else {
			count = dis.readShort();
			sharedTexts = new String[count];
			sharedTextSigns = new short[count][];
			for (int i = 0; i < count; i++) {
				short signCount = dis.readShort();
				sharedTextSigns[i] = new short[signCount];
				for (int j = 0; j < signCount; j++)
					sharedTextSigns[i][j] = dis.readShort();
				sharedTexts[i] = dis.readUTF();
			}
			sharedTextCount = count;
			// After block 0 the stream sits at blockOffsets[1], so only the gap to the scene's
			// block is skipped.
			dis.skip(blockOffsets[sceneIndex] - blockOffsets[1]);
			count = dis.readShort();
			sceneTexts = new String[count];
			sceneTextSigns = new short[count][];
			for (int i = 0; i < count; i++) {
				short signCount = dis.readShort();
				sceneTextSigns[i] = new short[signCount];
				for (int j = 0; j < signCount; j++)
					sceneTextSigns[i][j] = dis.readShort();
				sceneTexts[i] = dis.readUTF();
			}
			sceneTextCount = count;
		}
		// Moves to the end of the dialog section.
		dis.skip(blockOffsets[blockCount] - blockOffsets[sceneIndex + 1]);
	}

	/**
	 * script.bin holds this section followed by the dialog section. Block 0 is shared by all
	 * scenes and block n + 1 belongs to scene n, which is why loadScript adds one first. Block 0
	 * is reread only while sharedScripts is null. After that read the stream sits at
	 * blockOffsets[1], hence the shorter skip. The final skip moves to the end of the section so
	 * readDialogBlock starts on its own header.
	 */
	private static void readScriptBlock(DataInputStream dis, int sceneIndex)
			throws Exception {
		boolean hasShared = sharedScripts != null;
		short blockCount = dis.readShort();
		int[] blockOffsets = new int[blockCount + 1];
		for (int i = 0; i < blockOffsets.length; i++)
			blockOffsets[i] = dis.readInt();
		if (hasShared) {
			dis.skip(blockOffsets[sceneIndex]);
			readSceneBlock(dis, sceneIndex, false);
		} else {
			readSceneBlock(dis, 0, true);
			dis.skip(blockOffsets[sceneIndex] - blockOffsets[1]);
			readSceneBlock(dis, sceneIndex, false);
		}
		dis.skip(blockOffsets[blockCount] - blockOffsets[sceneIndex + 1]);
	}

	private static void readSceneBlock(DataInputStream dis, int sceneIndex,
			boolean shared) throws Exception {
		// This count is the number of entries in the block; each entry is a condition table paired
		// with an action table.
		short blockCount = dis.readShort();
		byte[][][] scripts = new byte[blockCount][][];
		byte[][][] actions = new byte[blockCount][][];
		for (int i = 0; i < blockCount; i++) {
			readSceneDataTables(dis);
			scripts[i] = currentScript;
			actions[i] = currentActions;
			currentScript = null;
			currentActions = null;
		}
		if (shared) {
			sharedScripts = scripts;
			sharedActions = actions;
			sharedScriptCount = (short) scripts.length;
		} else {
			localScripts = scripts;
			localActions = actions;
			localScriptCount = (short) scripts.length;
		}
	}

	private static void readSceneDataTables(DataInputStream dis)
			throws Exception {
		// Reads count condition arrays, then count action arrays, in that order.
		short count = dis.readShort();
		currentScript = new byte[count][];
		currentActions = new byte[count][];
		for (int i = 0; i < count; i++)
			currentScript[i] = readByteArrayWithPad(dis);
		for (int i = 0; i < count; i++)
			currentActions[i] = readByteArray(dis);
	}

	private static byte[] readByteArray(DataInputStream dis) throws Exception {
		// The stored length is one less than the bytes read; a stored 5 reads 6 bytes.
		byte[] data = new byte[dis.readInt() + 1];
		dis.readFully(data);
		return data;
	}

	private static byte[] readByteArrayWithPad(DataInputStream dis)
			throws Exception {
		// Reads two bytes more than the stored length, so a stored 5 reads 7 bytes.
		byte[] data = new byte[dis.readInt() + 2];
		dis.readFully(data);
		return data;
	}

	private static void centerCamera() {
		if (focusRole != null)
			clampCamera(focusRole.attrs[8], focusRole.attrs[9]);
	}

	private static void setFocusRole(Actor role) {
		focusRole = role;
	}

	private static void clampCamera(int x, int y) {
		// Clamps the view centre so the 128 by 160 screen stays inside the map; on a
		// 300-pixel-wide map x = 280 becomes 236 and cameraX 172, putting the right edge at 300.
		if (y < 80)
			y = 80;
		else if (y > TileMap.mapHeight() - 80)
			y = TileMap.mapHeight() - 80;
		if (x < 64)
			x = 64;
		else if (x > TileMap.mapWidth() - 64)
			x = TileMap.mapWidth() - 64;
		// Maps no larger than 64 pixels in a direction are centred instead.
		if (TileMap.mapWidth() <= 64)
			x = TileMap.mapWidth() >> 1;
		if (TileMap.mapHeight() <= 64)
			y = TileMap.mapHeight() >> 1;
		cameraX = x - 64;
		cameraY = y - 80;
		cameraRect[0] = (short) (x - 64);
		cameraRect[1] = (short) (y - 80);
		cameraRect[2] = (short) (x + 64);
		cameraRect[3] = (short) (y + 80);
		// Twice the screen in each direction, used to decide which roles are updated.
		viewRect[0] = (short) (x - 128);
		viewRect[1] = (short) (y - 160);
		viewRect[2] = (short) (x + 128);
		viewRect[3] = (short) (y + 160);
		scrollRect[0] = (short) (cameraRect[0] - (TileMap.tileWidth() << 1));
		scrollRect[1] = (short) (cameraRect[1] - (TileMap.tileHeight() << 1));
		scrollRect[2] = (short) (cameraRect[2] + (TileMap.tileWidth() << 1));
		scrollRect[3] = (short) (cameraRect[3] + (TileMap.tileHeight() << 1));
	}

	private static void updateActorsVisibility() {
		visibleCount = 0;
		inRangeCount = 0;
		// Walks down to slot 1, skipping slot 0, so visibleIds lists roles in descending slot
		// order.
		for (int i = sceneRoles.length - 1; i >= 1; i--) {
			Actor role = sceneRoles[i];
			if (role == null)
				continue;
			if (role.hasFlag(256)) {
				// Dead roles in the extra slots are removed instead of revived.
				if (i >= sceneRoles.length - 10) {
					sceneRoles[i] = null;
					continue;
				}
				if (!respawnEnabled)
					continue;
				if ((tableFlags[role.attrs[0]] & 2) != 2)
					continue;
				// A revived role has its death flag cleared and flags 16 and 8 set, which let
				// updateTiles place it and updateRoles update it.
				role.revive();
				role.clearFlag(256);
				role.setFlag(16);
				role.setFlag(8);
			}
			// Flag 4 keeps a role active even outside viewRect.
			if (role.hasFlag(4)
					|| Utils.inRect(role.attrs[8], role.attrs[9],
							viewRect[0], viewRect[1],
							viewRect[2], viewRect[3]))
				addVisibleActor(role);
		}
	}

	private static void addVisibleActor(Actor actor) {
		// Stores attrs[1], which updateRoles uses to index sceneRoles, so it must equal the role's
		// slot.
		if (visibleCount < visibleIds.length)
			visibleIds[visibleCount++] = actor.attrs[1];
		if (Utils.inRect(actor.attrs[8], actor.attrs[9], scrollRect[0],
				scrollRect[1], scrollRect[2], scrollRect[3]))
			addInRangeActor(actor);
	}

	/**
	 * Add the actor to the list of in-range actors. Does nothing if the list is
	 * full.
	 * 
	 * @param actor
	 *            the actor.
	 */
	private static void addInRangeActor(Actor actor) {
		if (inRangeCount < inRangeIds.length)
			inRangeIds[inRangeCount++] = actor.attrs[1];
	}

	private static final void updatePending() {
		for (int i = pendingCount; --i >= 0;) {
			boolean found = false;
			int visibleIndex = visibleCount;
			// Searches the visible list for the pending id and adds the role only if it is absent.
			while (--visibleIndex >= 0) {
				if (pendingIds[i] == visibleIds[visibleIndex]) {
					found = true;
					break;
				}
			}
			if (!found)
				addVisibleActor(sceneRoles[pendingIds[i]]);
		}
	}

	private static void updateRoles() {
		// After a role started a script, the next play tick restarts at that same role instead of
		// the beginning.
		int offset = lastVisibleIndex >= 0 ? lastVisibleIndex : 0;
		for (int i = offset; i < visibleCount; i++) {
			Actor role = sceneRoles[visibleIds[i]];
			if (role == null)
				continue;
			// Roles update only with flag 8 set, and while the hero's attrs[2] has bit 2048 only
			// roles whose attrs[3] is 6 or 8 do.
			if (role.hasFlag(8)
					&& ((hero.attrs[2] & 2048) != 2048
							|| role.attrs[3] == 6 || role.attrs[3] == 8)) {
				role.update();
				role.move();
				// A role that started a script stops the pass, so the hero is not updated on that
				// tick.
				if (8 == state) {
					lastVisibleIndex = i;
					return;
				}
			}
		}
		lastVisibleIndex = -1;
		for (int i = 0; i < 1; i++) {
			if (heroes[i].hasFlag(8)) {
				heroes[i].update();
				heroes[i].move();
			}
		}
		// A dead hero sets bit 0x20 and leads to game over.
		if (hero.hasFlag(256)) {
			screenFlags |= 0x20;
			setState((byte) 5);
		}
	}

	private static void updateTiles() {
		// Clears all 31 cell lists: slots 0 to 29 for visible indexes and 30 for the hero.
		for (int i = 30; i >= 0; i--)
			TileMap.cellCounts[i] = 0;
		// Restores every cell marked on the previous tick before new marks are made.
		for (int i = TileMap.markCount - 1; i >= 0; i--)
			TileMap.restoreCell((byte) 1, TileMap.markedCells[i],
					(byte) -1);
		TileMap.markCount = 0;
		for (byte i = 0; i < visibleCount; i++) {
			Actor role = sceneRoles[visibleIds[i]];
			if (role != null && role.hasFlag(16)
					&& (tableFlags[role.attrs[0]] & 16) != 16) {
				short x = role.attrs[8];
				short y = role.attrs[9];
				if (x >= 0 && y >= 0 && x <= TileMap.mapWidth()
						&& y <= TileMap.mapHeight()) {
					byte tid = TileMap.getCell((byte) 1, x, y);
					if (tid <= -1) {
						int postId;
						// Values -2 to -32 mark a cell already claimed by slot -tid - 2; otherwise
						// this actor claims the cell with -(i + 2). Visible actor 4 marks -6, and
						// a second actor on that cell reads -6 and joins list 4.
						if (-33 < tid && tid <= -2)
							postId = -tid - 2;
						else {
							TileMap.markedCells[TileMap.markCount++] = TileMap
									.markCell((byte) 1, x, y,
											(byte) (-i - 2));
							postId = i;
						}
						// Each list holds at most five actors; extras are not drawn through the
						// list.
						if (TileMap.cellCounts[postId] < 5) {
							TileMap.cellActors[(postId * 5)
									+ TileMap.cellCounts[postId]] = (short) i;
							TileMap.cellCounts[postId]++;
						}
					}
				}
			}
		}
		if (heroes != null) {
			for (int i = 0; i < 1; i++) {
				if (heroes[i] != null && heroes[i].hasFlag(16)) {
					byte id = (byte) (30 + i);
					short x = heroes[i].attrs[8];
					short y = heroes[i].attrs[9];
					// The hero is placed without the in-map and negative-cell checks made for
					// roles.
					byte tid = TileMap.getCell((byte) 1, x, y);
					int postId;
					if (-33 < tid && tid <= -2)
						postId = -tid - 2;
					else {
						TileMap.markedCells[TileMap.markCount++] = TileMap
								.markCell((byte) 1, x, y,
										(byte) (-id - 2));
						postId = id;
					}
					if (TileMap.cellCounts[postId] < 5) {
						int cellIndex = (postId * 5)
								+ TileMap.cellCounts[postId];
						TileMap.cellActors[cellIndex] = (short) id;
						TileMap.cellCounts[postId]++;
					}
				}
			}
		}
		// order the actors of each cell by their draw layer
		for (int i = TileMap.cellCounts.length - 1; i >= 0; i--) {
			int start = i * 5;
			int end = start + TileMap.cellCounts[i];
			for (int j = start; j < end; j++) {
				int cell = j;
				// Insertion sort by draw layer; it stops at equal layers, so actors keep their
				// order within a layer.
				while (cell > start) {
					short id1 = TileMap.cellActors[cell - 1];
					Actor role1;
					if (id1 < 30)
						role1 = sceneRoles[visibleIds[id1]];
					else
						role1 = heroes[id1 - 30];
					short id2 = TileMap.cellActors[cell];
					Actor role2;
					if (id2 < 30)
						role2 = sceneRoles[visibleIds[id2]];
					else
						role2 = heroes[id2 - 30];
					if (tableLayers[role1.attrs[0]] <= tableLayers[role2.attrs[0]])
						break;
					Utils.swap(TileMap.cellActors, cell, cell - 1);
					cell--;
				}
			}
		}
	}

	private static byte[] buildSaveData(String dbName, int fileIndex,
			ByteArrayOutputStream os, DataOutputStream dos) throws Exception {
		byte[] data = null;
		if (dbName.equals("RMS_GAME")) {
			System.out.println("-------write DB_NAME_GAME--------");
			// Save layout: stateTicks, currentScene, hero status, hero attrs, the 18 variables, a
			// flag for no focus role, and the spawn point.
			dos.writeInt(stateTicks);
			dos.writeInt(currentScene);
			Utils.writeArray(hero.status, dos);
			Utils.writeArray(hero.attrs, dos);
			Utils.writeArray(flags18, dos);
			if (focusRole == null)
				dos.writeBoolean(true);
			else
				dos.writeBoolean(false);
			dos.writeShort(spawnX);
			dos.writeShort(spawnY);
			System.out.println("-------write end--------");
			data = os.toByteArray();
			// Keeps the first 16 bytes in saveBuffers[fileIndex - 1], so fileIndex must be 1 or 2.
			System.arraycopy(data, 0, saveBuffers[fileIndex - 1], 0,
					saveBuffers[fileIndex - 1].length);
		}
		return data;
	}

	public static boolean saveRecordStore(String dbName, int fileIndex) {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			byte[] data = buildSaveData(dbName, fileIndex, os, dos);
			// For any store other than RMS_GAME data is null, writing fails inside the try and the
			// result is false.
			boolean saved = writeRecordStore(dbName, fileIndex, data);
			os.close();
			return saved;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static boolean writeRecordStore(String dbName, int fileIndex,
			byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(dbName, true);
			if (rs == null)
				return false;
			// Record ids start at 1, so one-byte placeholder records are added until fileIndex
			// exists; a new store for slot 1 gains one record that is then overwritten.
			while (rs.getNumRecords() < fileIndex)
				rs.addRecord(new byte[] { 0 }, 0, 1);
			rs.setRecord(fileIndex, data, 0, data.length);
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		return false;
	}

	public static final Actor createRole(int scriptCategory, int index) {
		// Categories 2, 3, 4 and 13 are enemies, 1 and 5 to 12 are NPCs, 14 is a trigger; anything
		// else yields null.
		switch (scriptCategory) {
		case 2:
		case 3:
		case 4:
		case 13:
			return new Enemy();
		case 1:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			return new Npc();
		case 14:
			return new Trigger(0);
		}
		return null;
	}

	private static final void drawOutlinedText(Graphics g, String text, int x, int y) {
		g.setColor(0);
		// Four black copies offset by one pixel form the outline under the white text; anchor 20
		// is TOP | LEFT.
		g.drawString(text, x, y - 1, 20);
		g.drawString(text, x - 1, y, 20);
		g.drawString(text, x + 1, y, 20);
		g.drawString(text, x, y + 1, 20);
		g.setColor(16777215);
		g.drawString(text, x, y, 20);
	}

	public void startGame() throws Exception {
		((CMIDlet) midlet).initGame();
		((CMIDlet) midlet).showGame();
	}

	public static boolean checkKeyB() {
		// Same test as checkKeyA using decoded string 18 and keyHashS.
		return keyHashS != hashString(decodedStrings[18]) - startTime;
	}

	public static boolean checkKeyC() {
		// Same test using decoded string 11 and keyHashL.
		return keyHashL != hashString(decodedStrings[11]) - startTime;
	}

	public static Displayable currentDisplayable() {
		// Reports no current display while the splash is running.
		return Display.getDisplay(midlet).getCurrent() == null ? null
				: (launchStage < 1 ? null : Display
						.getDisplay(midlet).getCurrent());
	}

	/**
	 * Decodes a string by subtracting one from each character and xoring it
	 * with its position.
	 * 
	 * @param name
	 *            encoded input string
	 * @return decoded string
	 */
	private String decodeString(String name) {
		char[] encoded = new char[name.length()];
		name.getChars(0, name.length(), encoded, 0);
		// Each character's xor key is its index, so "bd" becomes "ab".
		for (int i = 0, key = 0; i < encoded.length; i++, key++)
			encoded[i] = (char) ((encoded[i] - 1) ^ key);
		return new String(encoded);
	}
	
	private void incrementStarted() {
		launchStage++;
	}

	public static InputStream openResource(Class type, String source) {
		InputStream is = null;
		// Nothing can be opened before the splash ends; a class resolves the path itself, and
		// without one a leading slash is added so the path is absolute.
		if (launchStage >= 1) {
			if (type != null)
				is = type.getResourceAsStream(source);
			else {
				if (!source.startsWith("/"))
					source = new StringBuffer().append("/").append(source)
							.toString();
				is = "".getClass().getResourceAsStream(source);
			}
		}
		return is;
	}
}
