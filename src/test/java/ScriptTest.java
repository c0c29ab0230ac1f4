/*
 * Plays new games through key presses and checks the elder's paged dialog and save, the fades his
 * later scripts start, the area trigger into scene 1 and the victory that leads back to the main
 * menu. Each test starts its own game and stop ends it; readDialog and goToSceneOne are the steps
 * later tests share.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Talking, flags and conditions, saving, fades, the scene change and victory. */
public class ScriptTest {

	private GameHost game;

	@After
	public void stop() throws Exception {
		game.stop();
	}

	/** Turns the dialog's pages with 5 until the script goes on; returns the page count. */
	private int readDialog() throws Exception {
		// Counting starts at 1 for the page already shown; a press that leaves state 9 ends the
		// dialog without counting a page.
		int pages = 1;
		while (game.getInt("state") == 9) {
			int end = game.getInt("textEndIndex");
			game.press(GameHost.FIRE);
			if (game.getInt("state") == 9) {
				assertEquals("the next page starts where this one stopped", end,
						game.getInt("textStart"));
				pages++;
			}
		}
		return pages;
	}

	@Test
	public void talkShowsPagedTextWithSignsThenSaves() throws Exception {
		game = GameHost.startNewGame();
		// Fire at the start opens the elder's first dialog.
		game.press(GameHost.FIRE);
		assertEquals(9, game.getInt("state"));
		String text = (String) game.get("dialogText");
		assertTrue(text.startsWith("老者"));
		game.pause();
		Image image = Image.createImage(128, 160);
		game.call("drawTextDialog", image.getGraphics());
		assertTrue("two lines a page", game.getInt("textEndIndex") < text.length());
		int[] rgb = new int[128 * 160];
		image.getRGB(rgb, 0, 128, 0, 0, 128, 160);
		// Colours 3 and 1 are the ones the text's /C3 and /C1 signs pick.
		int[] colors = (int[]) game.get("textColors");
		boolean name = false, evil = false;
		for (int c : rgb) {
			name |= near(c, colors[3]);
			evil |= near(c, colors[1]);
		}
		assertTrue("colour signs", name && evil);
		game.set("paused", Boolean.FALSE);
		assertTrue(readDialog() >= 2);
		game.waitFor("state", 4, 2000);
		assertEquals(1, game.flag(1));
		assertEquals(1, game.flag(2));
		// The script sets flag 15 to 1 to save; 2 marks that the save was written.
		assertEquals("saved", 2, game.flag(15));
		RecordStore store = RecordStore.openRecordStore("RMS_GAME", false);
		DataInputStream save = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		// Record 1 starts with an int the test skips, then scene, status, hit points and the
		// attribute count with its 13 values.
		save.readInt();
		assertEquals("scene", 0, save.readInt());
		assertEquals("status", 1, save.readShort());
		assertEquals("hit points", 3, save.readShort());
		assertEquals("attrs", 13, save.readShort());
		save.skipBytes(13 * 2);
		assertEquals(18, save.readShort());
		assertEquals(0, save.readShort());
		assertEquals("flag 1 as saved", 1, save.readShort());
	}

	/** Text is drawn smoothed, so its core pixels are near its colour, not always on it. */
	private static boolean near(int color, int target) {
		// Sums the blue, green and red differences: 0x3060e0 against 0x3262dc gives 4 + 2 + 2 = 8,
		// which is near.
		int distance = 0;
		for (int shift = 0; shift <= 16; shift += 8)
			distance += Math.abs((color >> shift & 0xFF) - (target >> shift & 0xFF));
		return distance < 60;
	}

	@Test
	public void conditionsPickTheNextScriptAndFadesDarkenAndClear() throws Exception {
		game = GameHost.startNewGame();
		game.press(GameHost.FIRE);
		readDialog();
		game.waitFor("state", 4, 2000);
		// Flag 1 is now 1, so the elder's second script is picked.
		game.press(GameHost.FIRE);
		assertEquals("kind 1", 1, game.getInt("dialogKind"));
		assertTrue(((String) game.get("dialogText")).startsWith("天色"));
		game.waitFor("state", 4, 10000);
		assertEquals("pages turned by themselves", 2, game.flag(2));
		// Screen flag 8 stays set while the screen darkens to alpha 255; flag 16 comes with the
		// third script and brings alpha back to 0.
		assertEquals(8, game.getInt("screenFlags") & 8);
		game.frames(2);
		int alpha = game.getInt("fadeAlpha");
		assertTrue("darkening", alpha > 0 && alpha < 255);
		game.waitFor("fadeAlpha", 255, 3000);
		game.press(GameHost.FIRE);
		assertTrue(((String) game.get("dialogText")).startsWith("天亮"));
		assertEquals(16, game.getInt("screenFlags") & 16);
		game.waitFor("fadeAlpha", 0, 3000);
		readDialog();
		assertEquals("cleared", 0, game.getInt("screenFlags") & 24);
		assertEquals(1, game.flag(1));
	}

	/** From the start, down into the area trigger, 5 and the dialog: the script goes to scene 1. */
	private void goToSceneOne() throws Exception {
		// Walks down into the area role, whose shared script shows shared text 0 and moves to
		// scene 1.
		game.hold('8', 14);
		game.press('5');
		// The expected text is the stored one with its /C and /N signs taken out.
		assertEquals("shared text", "前方便是西郊，一路小心。", game.get("dialogText"));
		readDialog();
		assertEquals("loading", 3, game.getInt("state"));
		game.waitFor("currentScene", 1, 100);
		game.waitFor("state", 4, 15000);
	}

	@Test
	public void areaTriggerChangesSceneAndItsScriptGoesOnThere() throws Exception {
		game = GameHost.startNewGame();
		goToSceneOne();
		short[] hero = game.heroAttrs();
		// The shared area script's command 2 carries 1, 2, 2 and 3, which the asserts read as
		// scene 1, tile 2 and facing 3.
		assertEquals("tile 2 centre", 40, hero[8]);
		assertEquals(40, hero[9]);
		assertEquals("faces right", 3, hero[10]);
		assertEquals("the fade after the scene change", 16, game.getInt("screenFlags") & 16);
		assertTrue(game.getInt("fadeAlpha") > 0);
		assertEquals("Npc", game.role(1).getClass().getName());
	}

	@Test
	public void victoryShowsThenTheMainMenu() throws Exception {
		game = GameHost.startNewGame();
		goToSceneOne();
		// Scene 1's villager script shows its text, then its command 14 with 6 sets state 6.
		game.press(GameHost.FIRE);
		assertTrue(((String) game.get("dialogText")).startsWith("少侠"));
		readDialog();
		assertEquals("胜利闯关", 6, game.getInt("state"));
		game.waitFor("state", 2, 10000);
		assertEquals(null, game.get("sceneRoles"));
	}
}
