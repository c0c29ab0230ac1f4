/*
 * Runs scene 0 of the headless game through GameHost by reading and writing the game's static
 * fields and calling its methods directly. It checks where the hero starts, how walls, map edges
 * and the camera stop it, and which actors TileMap.draw paints over others. It also checks how the
 * in-game menu resumes or drops the scene, and which animations a scene change keeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** New game, walking, drawing and the in-game menu, and the rules under them. */
public class SceneTest {

	/**
	 * Expected colours of single pixels that pixel reads back, each the colour of whatever should
	 * cover that point.
	 */
	private static final int HERO = 0x3060e0, ELDER = 0xc0a060, LAMP = 0xf0d020,
			GRASS = 0x58a038, WALL = 0x707070;

	private GameHost game;

	@After
	public void stop() throws Exception {
		game.stop();
	}

	@Test
	public void newGameLoadsSceneZero() throws Exception {
		game = GameHost.startToMenu();
		game.press(GameHost.FIRE);
		assertEquals("loading screen", 3, game.getInt("state"));
		assertNotNull("icon", game.get("iconImage"));
		game.waitFor("waitCounter", 100, 15000);
		game.waitFor("state", 4, 2000);
		short[] hero = game.heroAttrs();
		// The hero starts at 56, 56, and the camera starts at 0, 0.
		assertEquals(56, hero[8]);
		assertEquals(56, hero[9]);
		assertSame(game.get("hero"), game.get("focusRole"));
		assertEquals(0, game.getInt("cameraX"));
		assertEquals(0, game.getInt("cameraY"));
		Object[] animations = (Object[]) game.get("Actor.animations");
		for (int i = 0; i < 4; i++)
			assertNotNull("animation " + i, animations[i]);
		// Slot 4 is loaded only for scene 1, as the scene-change test shows.
		assertNull("scene 1 only", animations[4]);
		String[] kinds = { "Npc", "Enemy", "Trigger", "Npc" };
		for (int i = 1; i <= 4; i++)
			assertEquals(kinds[i - 1], game.role(i).getClass().getName());
	}

	@Test
	public void walkingStopsAtWallsAndEdgesAndTheCameraFollows() throws Exception {
		game = GameHost.startNewGame();
		game.keyDown(GameHost.RIGHT);
		game.frames(4);
		short[] hero = game.heroAttrs();
		assertTrue("moves right", hero[8] > 56);
		assertEquals("faces right", 3, hero[10]);
		assertEquals("walks", 1, hero[3]);
		game.keyUp(GameHost.RIGHT);
		game.frames(4);
		assertEquals("stands", 0, hero[3]);
		// '8' maps to the down bit, so this moves the hero down before it walks right.
		game.hold('8', 14);
		game.hold(GameHost.RIGHT, 35);
		// A step from 124 would reach 128, which is in column 8. That column's layer 1 cell is 0
		// or more, so Hero.move keeps 124.
		assertEquals("the wall at column 8 stops it", 124, hero[8]);
		game.hold(GameHost.UP, 40);
		// A step from 16 reaches 12, which is in row 0, a wall cell.
		assertEquals("row 0 is a wall", 16, hero[9]);
		game.hold('4', 50);
		assertEquals("the left edge", 0, hero[8]);
		assertEquals(0, game.getInt("cameraX"));
		game.hold('6', 130);
		game.hold(GameHost.DOWN, 90);
		// The map is 320 by 256 pixels. x + 4 = 320 and y + 4 = 256 fail the strict less-than
		// checks, so the hero stops at 316 and 252.
		assertEquals("the right edge", 316, hero[8]);
		assertEquals("the bottom edge", 252, hero[9]);
		// The camera stops at the map size minus the 128 by 160 screen.
		assertEquals("clamped right", 320 - 128, game.getInt("cameraX"));
		assertEquals("clamped down", 256 - 160, game.getInt("cameraY"));
		int screenX = hero[8] - game.getInt("cameraX"), screenY = hero[9] - game.getInt("cameraY");
		// Frames are anchored at their bottom, so a foot point on y 160 still shows.
		assertTrue(screenX >= 0 && screenX < 128 && screenY >= 0 && screenY <= 160);
	}

	@Test
	public void drawsTilesThenBucketedActorsByLayerAndNothingOffScreen() throws Exception {
		game = GameHost.startNewGame();
		// Pausing stops the ticks, so the direct calls and draws below are not undone by the game.
		game.pause();
		short[] lamp = GameHost.attrs(game.role(4)), elder = GameHost.attrs(game.role(1));
		lamp[8] = 56;
		lamp[9] = 56;
		elder[8] = 56;
		elder[9] = 168;
		game.call("updateTiles");
		assertEquals(WALL, pixel(0, 0, 8, 8));
		// The point sits above the shared foot point at 56, 56, inside the sprites, where the
		// later actor in the bucket wins.
		assertEquals("the hero's layer is above the lamp's", HERO, pixel(0, 0, 56, 45));
		((byte[]) game.get("tableLayers"))[5] = 2;
		// Raising entry 5 of tableLayers to 2 reorders the rebuilt bucket, so the lamp is drawn
		// last.
		game.call("updateTiles");
		assertEquals(LAMP, pixel(0, 0, 56, 45));
		// The elder at y 168 is in row 10. With top 0, the last row drawn is 159 / 16 = 9, so the
		// elder is skipped even though its sprite would reach up into the screen.
		assertEquals("the elder's cell is below the screen", GRASS, pixel(0, 0, 56, 150));
		// With top 16, the last row is 175 / 16 = 10, and the elder's foot lands at screen y 152.
		assertEquals(ELDER, pixel(0, 16, 56, 140));
	}

	/**
	 * Draws onto a fresh 128 by 160 image and drops the alpha byte.
	 */
	private int pixel(int left, int top, int x, int y) throws Exception {
		Image image = Image.createImage(128, 160);
		game.call("TileMap.draw", image.getGraphics(), left, top);
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void inGameMenuContinuesOrReturnsToTheMainMenu() throws Exception {
		game = GameHost.startNewGame();
		game.hold(GameHost.RIGHT, 5);
		short x = game.heroAttrs()[8];
		game.press(GameHost.SOFT_LEFT);
		assertEquals(7, game.getInt("state"));
		int[] keys = { GameHost.DOWN, GameHost.DOWN, GameHost.UP, GameHost.UP };
		// With two entries, the selection wraps both ways: down from 1 gives 0, and up from 0
		// gives 1.
		int[] expected = { 1, 0, 1, 0 };
		for (int i = 0; i < keys.length; i++) {
			game.press(keys[i]);
			assertEquals(expected[i], game.getInt("menuSelection"));
		}
		game.press(GameHost.FIRE);
		assertEquals(4, game.getInt("state"));
		assertEquals(x, game.heroAttrs()[8]);
		game.press(GameHost.SOFT_LEFT);
		// This opens the menu, selects the second entry and confirms it, which returns to the main
		// menu and releases the scene's roles, hero and animations.
		game.press(GameHost.DOWN);
		game.press(GameHost.SOFT_LEFT);
		assertEquals(2, game.getInt("state"));
		assertNull(game.get("sceneRoles"));
		assertNull(game.get("hero"));
		for (Object animation : (Object[]) game.get("Actor.animations"))
			assertNull(animation);
		game.press(GameHost.FIRE);
		game.waitFor("state", 4, 15000);
		assertEquals(56, game.heroAttrs()[8]);
		assertNotNull(((Object[]) game.get("Actor.animations"))[0]);
	}

	@Test
	public void cameraClampsAtTheMapEdges() throws Exception {
		game = GameHost.startToMenu();
		game.call("TileMap.setMap", 0);
		game.call("TileMap.loadData", 0);
		// The camera centres the point on the screen: 100 − 64 = 36 and 100 − 80 = 20. Then it is
		// clamped, so 1000 gives 192 and 96.
		int[][] cases = { { 0, 0, 0, 0 }, { 100, 100, 36, 20 }, { 1000, 1000, 192, 96 } };
		for (int[] c : cases) {
			game.call("clampCamera", c[0], c[1]);
			assertEquals(c[2], game.getInt("cameraX"));
			assertEquals(c[3], game.getInt("cameraY"));
		}
		short[] view = (short[]) game.get("viewRect"), scroll = (short[]) game.get("scrollRect");
		// The rectangles follow the last camera, 192, 96. The scroll rectangle reaches 32 pixels
		// past the screen on each checked side.
		assertEquals(192 + 64 - 128, view[0]);
		assertEquals(192 - 32, scroll[0]);
		assertEquals(96 + 160 + 32, scroll[3]);
	}

	@Test
	public void cellsBucketTheirActorsInLayerOrder() throws Exception {
		game = GameHost.startNewGame();
		game.pause();
		byte[] layers = (byte[]) game.get("tableLayers");
		// Categories 5, 2 and 1 get layers 0, 2 and 1. The lamp, bandit and elder are then moved
		// onto the hero's cell.
		layers[5] = 0;
		layers[2] = 2;
		layers[1] = 1;
		for (int i : new int[] { 1, 2, 4 }) {
			GameHost.attrs(game.role(i))[8] = 56;
			GameHost.attrs(game.role(i))[9] = 56;
		}
		// The area shares the row but is never bucketed.
		GameHost.attrs(game.role(3))[9] = 56;
		game.call("updateActorsVisibility");
		game.call("updateTiles");
		// A marked cell holds −2 − bucket, so −2 means bucket 0.
		int bucket = -((Byte) game.call("TileMap.getCell", (byte) 1, 56, 56)).intValue() - 2;
		byte[] counts = (byte[]) game.get("TileMap.cellCounts");
		assertEquals("lamp, bandit, elder and hero; never the area", 4, counts[bucket]);
		short[] ids = (short[]) game.get("TileMap.cellActors");
		short[] visible = (short[]) game.get("visibleIds");
		int previous = -1;
		for (int i = 0; i < 4; i++) {
			// Ids below 30 index visibleIds, and 30 and above index heroes, the same way
			// TileMap.draw reads them.
			int id = ids[bucket * 5 + i];
			Object actor = id < 30 ? game.role(visible[id]) : game.get("hero");
			int layer = layers[GameHost.attrs(actor)[0]];
			assertTrue("layers rise through the bucket", layer >= previous);
			previous = layer;
		}
		short[] bandit = GameHost.attrs(game.role(2));
		bandit[8] = 136;
		bandit[9] = 104;
		for (int i : new int[] { 1, 4 })
			GameHost.attrs(game.role(i))[8] = 88;
		game.heroAttrs()[8] = 88;
		game.call("updateTiles");
		// Moving everyone away and rebuilding puts the old cell back to −1. The bandit now stands
		// on a wall cell, which keeps its 0.
		assertEquals("marks are undone", (byte) -1, game.call("TileMap.getCell", (byte) 1, 56, 56));
		assertEquals("a wall cell holds no actor", (byte) 0,
				game.call("TileMap.getCell", (byte) 1, 136, 104));
	}

	@Test
	public void sceneChangeReleasesAndLoadsOnlyTheDifference() throws Exception {
		game = GameHost.startToMenu();
		// Loads scene 0 from nothing, then scene 1 from scene 0.
		game.call("changeSceneState", 0, -1);
		game.call("loadSceneAnimations", 0, -1);
		Object[] animations = (Object[]) game.get("Actor.animations");
		Object hero = animations[0];
		game.call("changeSceneState", 1, 0);
		game.call("loadSceneAnimations", 1, 0);
		assertSame("shared stays loaded", hero, animations[0]);
		for (int i = 1; i < 4; i++)
			assertNull("released " + i, animations[i]);
		byte[] counts = (byte[]) GameHost.field(animations[4], "frameCounts");
		short[] frames = (short[]) GameHost.field(animations[4], "frameData");
		assertEquals(12, counts.length);
		// Delay 4 in column 0 opens the data, and column 3 with delay 2 starts the last frame.
		// Both match only if the entry was read from its start.
		assertEquals("read in step after skipping 1 to 3", 4 << 10, frames[0]);
		assertEquals(3 | 2 << 10, frames[frames.length - 2]);
	}
}
