/*
 * Drives one shared new game, paused in scene 0, through the script engine by calling its methods
 * by name and reading its fields and flags. Several tests put back the state, flags or ids they
 * change, because every test runs in this same game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the scripts rest on, in one paused game of scene 0. */
public class ScriptRulesTest {

	private static GameHost game;

	@BeforeClass
	public static void start() throws Exception {
		game = GameHost.startNewGame();
		// Pausing keeps the game loop from changing anything between the direct calls; StartTest
		// shows that nothing runs while paused.
		game.pause();
	}

	@AfterClass
	public static void stop() throws Exception {
		game.stop();
	}

	@Test
	public void conditionsCompareAndStopAtTheFirstFalse() throws Exception {
		// Each case is left, operator, right, expected: op 2 holds for 1 and 1 but not for 1 and
		// 2, op 4 holds for 0 against 1, and op 6 is false even for equal values.
		int[][] cases = { { 2, 0, 1, 1 }, { 1, 0, 1, 0 }, { 1, 1, 1, 1 }, { 1, 2, 1, 1 },
				{ 1, 2, 2, 0 }, { 1, 3, 1, 1 }, { 2, 3, 1, 0 }, { 0, 4, 1, 1 }, { 1, 4, 1, 0 },
				{ 1, 5, 2, 1 }, { 1, 5, 1, 0 }, { 1, 6, 1, 0 } };
		for (int[] c : cases)
			assertEquals(c[0] + " op " + c[1] + " " + c[2], c[3] == 1,
					game.call("compareValues", c[0], c[1], c[2]));
		Object elder = game.role(1);
		// Trigger 0, a count of 2, then two six-byte conditions comparing flag 1 by op 2 with 5
		// and with 0; the first fails, so reading stops at index 8, where the second begins.
		byte[] twoConditions = { 0, 2, 8, 0, 1, 2, 0, 5, 8, 0, 1, 2, 0, 0 };
		setCondition(elder, twoConditions);
		assertEquals(Boolean.FALSE, game.call("evalScriptCondition", elder));
		assertEquals("stopped after the first", 8, GameHost.field(elder, "readPos"));
		setCondition(elder, new byte[] { 0, 0 });
		assertEquals("no condition passes", Boolean.TRUE, game.call("evalScriptCondition", elder));
	}

	private static void setCondition(Object role, byte[] condition) throws Exception {
		role.getClass().getSuperclass().getField("currentCondition").set(role, condition);
		// Starting at 1 skips the trigger byte, so reading begins at the condition count; a count
		// of 0 passes.
		role.getClass().getSuperclass().getField("readPos").setInt(role, 1);
	}

	@Test
	public void argumentsAreSigned() throws Exception {
		// Values are read big-endian at the given offset and width and sign-extended, so 0xFFFE
		// gives -2 while 0x7FFF stays 32767.
		assertEquals(-128, game.call("Utils.readValue", new byte[] { (byte) 0x80 }, 0, 1));
		assertEquals(-2, game.call("Utils.readValue", new byte[] { 9, -1, -2 }, 1, 2));
		assertEquals(32767, game.call("Utils.readValue", new byte[] { 0x7F, -1 }, 0, 2));
		short[] before = game.flags().clone();
		// Two commands 16: the first has index 0xFFFF (-1), mode 1 and value 5; the second adds
		// 0xFFFE (-2) to flag 4 in mode 0.
		byte[] script = { 2, 16, -1, -1, 1, 0, 5, 16, 0, 4, 0, -1, -2 };
		game.call("runScriptForActor", game.role(1), script);
		assertEquals(Boolean.TRUE, game.call("runScriptCommands"));
		game.call("setState", (byte) 4);
		short[] after = game.flags();
		assertEquals("a negative index sets nothing, -2 is added", before[4] - 2, after[4]);
		after[4] = before[4];
		assertEquals(java.util.Arrays.toString(before), java.util.Arrays.toString(after));
	}

	@Test
	public void animationEndFiresOnTheLastTickOfTheLastFrameWithFlag128() throws Exception {
		Object lamp = game.role(4);
		int[] anim = (int[]) GameHost.field(lamp, "animState");
		// Frame 1 tick 3 is the end for the lamp, so tick 3 of frame 0 and tick 2 of frame 1 must
		// not fire.
		int[][] ticks = { { 0, 3 }, { 1, 2 } };
		// Flag 3 at 0 lets the lamp's script condition (flag 3 by op 2 against 0) pass, so only
		// the animation rule decides.
		game.flags()[3] = 0;
		for (int[] t : ticks) {
			anim[0] = t[0];
			anim[1] = t[1];
			game.call("updateRoleScript", lamp);
			assertEquals("frame " + t[0] + " tick " + t[1], 4, game.getInt("state"));
		}
		anim[1] = 3;
		GameHost.attrs(lamp)[2] &= ~128;
		game.call("updateRoleScript", lamp);
		assertEquals("not without flag 128", 4, game.getInt("state"));
		GameHost.attrs(lamp)[2] |= 128;
		game.call("updateRoleScript", lamp);
		assertEquals(8, game.getInt("state"));
		assertSame(lamp, game.get("scriptRole"));
		game.call("setState", (byte) 4);
	}

	@Test
	public void scriptIdsBelowTheSharedCountAreShared() throws Exception {
		Object elder = game.role(1);
		short[] attrs = GameHost.attrs(elder);
		short id = attrs[5];
		// Id 0 is below the shared count, so scripts and dialog both come from the shared tables;
		// id 2 maps to local 1 and scene text 0.
		attrs[5] = 0;
		game.call("applyRoleScripts", elder);
		assertSame(((Object[]) game.get("sharedScripts"))[0], GameHost.field(elder, "scripts"));
		game.set("scriptRole", elder);
		game.call("loadDialog");
		assertSame(((String[]) game.get("sharedTexts"))[0], game.get("dialogText"));
		attrs[5] = 2;
		game.call("applyRoleScripts", elder);
		assertSame("local 1", ((Object[]) game.get("localScripts"))[1],
				GameHost.field(elder, "scripts"));
		game.call("loadDialog");
		assertSame(((String[]) game.get("sceneTexts"))[0], game.get("dialogText"));
		attrs[5] = id;
	}

	@Test
	public void aSaveThatCannotBeWrittenRecordsFailure() throws Exception {
		RecordStore store = RecordStore.openRecordStore("RMS_GAME", true);
		// Adding two records and deleting record 1 leaves the store with no record 1, so a save
		// into slot 1 cannot be set.
		store.addRecord(new byte[1], 0, 1);
		store.addRecord(new byte[1], 0, 1);
		store.deleteRecord(1);
		store.closeRecordStore();
		// One command 16 setting flag 15 to 1, which asks for a save; ScriptTest sees 2 after a
		// save that works.
		game.call("runScriptForActor", game.role(1), new byte[] { 1, 16, 0, 15, 1, 0, 1 });
		game.call("runScriptCommands");
		game.call("setState", (byte) 4);
		assertEquals("slot 1 was deleted, so it cannot be set", 3, game.flag(15));
	}

	@Test
	public void scriptsAreReadWholeWhenTheStreamGivesFewerBytes() throws Exception {
		byte[] file = Files.readAllBytes(Paths.get("target/classes/bin/script.bin"));
		Object[] loaded = (Object[]) game.get("localScripts");
		// The filter hands out one byte per read, so the block equals the loaded one only if the
		// loader keeps reading until its byte count is filled.
		game.call("readScriptBlock", new DataInputStream(new FilterInputStream(
				new ByteArrayInputStream(file)) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, 1);
			}
		}), 1);
		assertTrue(Arrays.deepEquals(loaded, (Object[]) game.get("localScripts")));
	}
}
