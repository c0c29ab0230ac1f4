/*
 * Starts the MIDlet under MicroEmulator and checks the splash and logo before the menu, the menu's
 * four items, the exit question and pausing when the canvas is hidden, through timing, key presses
 * and the screen shown. shown reads the current Displayable through MIDletBridge; each test has
 * its own game, stopped in stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the main menu, exit and pause, and the splash as the gate. */
public class StartTest {

	private GameHost game;

	@After
	public void stop() throws Exception {
		game.stop();
	}

	private Displayable shown() {
		return MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess().getCurrent();
	}

	@Test
	public void splashThenLogoThenMenu() throws Exception {
		// Timing starts before start, so the splash, from launch until launchStage leaves 0, must
		// last about 2 to 5 seconds.
		long begin = System.currentTimeMillis();
		game = GameHost.start();
		while (shown() == null)
			Thread.sleep(5);
		assertNotNull("the decrypted splash image", GameHost.field(shown(), "splashImage"));
		while (game.getInt("launchStage") == 0)
			Thread.sleep(5);
		long splash = System.currentTimeMillis() - begin;
		assertTrue("splash lasted " + splash + " ms", splash >= 1900 && splash < 5000);
		game.waitFor("state", 0, 2000);
		assertNotNull("logo", game.get("bgImage"));
		game.waitFor("state", 2, 10000);
		assertNotNull("menu background", game.get("bgImage"));
		assertEquals(0, game.getInt("menuIndex"));
	}

	@Test
	public void theSplashIsTheGate() throws Exception {
		game = GameHost.start();
		// Before the splash ends the gate is shut: resources, the displayable and the clock read
		// as null or 0.
		assertNull(game.call("openResource", String.class, "/bin/config.bin"));
		assertNull(game.call("currentDisplayable"));
		assertEquals(0L, game.call("currentTimeIfRunning"));
		assertNull("no configuration before the splash ends", game.get("tableFlags"));
		game.waitFor("state", 2, 10000);
		assertNotNull(game.call("openResource", String.class, "/bin/config.bin"));
		// With the gate open the three key checks return false and the clock follows the system
		// time within a second.
		assertEquals(Boolean.FALSE, game.call("checkKeyA"));
		assertEquals(Boolean.FALSE, game.call("checkKeyB"));
		assertEquals(Boolean.FALSE, game.call("checkKeyC"));
		long now = ((Long) game.call("currentTimeIfRunning")).longValue();
		assertTrue(Math.abs(now - System.currentTimeMillis()) < 1000);
		assertSame(shown(), game.call("currentDisplayable"));
	}

	@Test
	public void menuCyclesAndShowsHelpAndAbout() throws Exception {
		game = GameHost.startToMenu();
		// Four items: 6 moves right and wraps from 3 to 0, and LEFT from 0 wraps to 3.
		int[] expected = { 1, 2, 3, 0 };
		for (int i = 0; i < 4; i++) {
			game.press('6');
			assertEquals(expected[i], game.getInt("menuIndex"));
		}
		game.press(GameHost.LEFT);
		assertEquals(3, game.getInt("menuIndex"));
		game.press(GameHost.RIGHT);
		// Two steps right from 3 reach item 1, which 5 opens as help.
		game.press(GameHost.RIGHT);
		game.press('5');
		assertTrue("help", ((Boolean) game.get("showMenu")).booleanValue());
		int first = game.getInt("stateTimer");
		game.frames(3);
		// A falling stateTimer means the help scrolls; a rise past its first value means it
		// started again.
		assertTrue("help scrolls up", game.getInt("stateTimer") < first);
		long end = System.currentTimeMillis() + 10000;
		while (game.getInt("stateTimer") <= first) {
			assertTrue("help starts again", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		game.press(GameHost.SOFT_RIGHT);
		assertFalse(((Boolean) game.get("showMenu")).booleanValue());
		// One step right from item 1 reaches item 2, opened with the left soft key.
		game.press(GameHost.RIGHT);
		game.press(GameHost.SOFT_LEFT);
		assertTrue("about", ((Boolean) game.get("showAbout")).booleanValue());
		game.press(GameHost.SOFT_RIGHT);
		assertFalse(((Boolean) game.get("showAbout")).booleanValue());
		assertEquals(2, game.getInt("state"));
	}

	@Test
	public void exitAsksThenQuits() throws Exception {
		game = GameHost.startToMenu();
		// LEFT from item 0 selects item 3, which fire turns into the exit question; the right soft
		// key says no.
		game.press(GameHost.LEFT);
		game.press(GameHost.FIRE);
		assertTrue(((Boolean) game.get("showExitConfirm")).booleanValue());
		game.press(GameHost.SOFT_RIGHT);
		assertFalse(((Boolean) game.get("showExitConfirm")).booleanValue());
		assertEquals(2, game.getInt("state"));
		assertSame(game.midlet, MIDletBridge.getCurrentMIDlet());
		game.press(GameHost.FIRE);
		// Holding the left soft key for three frames confirms, so the loop stops and the MIDlet is
		// no longer current.
		game.keyDown(GameHost.SOFT_LEFT);
		game.frames(3);
		assertFalse("the loop stops", ((Boolean) game.get("running")).booleanValue());
		assertTrue("the MIDlet is gone", game.midlet != MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void hidingPausesAndAnyKeyResumes() throws Exception {
		game = GameHost.startToMenu();
		game.press(GameHost.RIGHT);
		game.press(GameHost.FIRE);
		Displayable canvas = shown();
		Display display = Display.getDisplay(game.midlet);
		// Showing another screen hides the canvas, which pauses the game.
		display.setCurrent(new Form(""));
		game.frames(2);
		assertTrue(((Boolean) game.get("paused")).booleanValue());
		// Showing the canvas again does not resume it: the timer stays still over three frames
		// until a key is pressed.
		display.setCurrent(canvas);
		game.frames(3);
		int timer = game.getInt("stateTimer");
		game.frames(3);
		assertEquals("nothing runs while paused", timer, game.getInt("stateTimer"));
		game.press('1');
		assertFalse(((Boolean) game.get("paused")).booleanValue());
	}
}
