/*
 * Follows the help pages and the stage-one script through the canvas. Page state is read from
 * UiHelper.boxState and pageBreaks. The story is walked by ticking until text box 0 opens,
 * recording its line and closing it with fire, while the asserts check what each script step did
 * to the player, the pool, the flags and the script state.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class StoryTest {
	private static int page(Phone phone) throws Exception {
		// Entry 7 of box 1's state is the page shown, and entry 1 is the text offset where that
		// page starts.
		return ((int[][]) phone.get("UiHelper", "boxState"))[1][7];
	}

	@Test
	public void helpPagesGoForwardAndBackThenStartTheGame() throws Exception {
		Phone phone = new Phone();
		phone.call(phone.canvas, "setScene", 2);
		phone.tick(1);
		// The help fills two pages: up on the first page stays there, and left soft on the last
		// page starts the game with script 0 paused.
		assertEquals(2, ((int[][]) phone.get("UiHelper", "pageBreaks"))[1].length);
		phone.tap(Phone.UP);
		assertEquals(0, page(phone));
		phone.tap(Phone.LEFT_SOFT);
		assertEquals(1, page(phone));
		// The second page runs from its start offset to the end of the whole text.
		assertTrue(phone.get("UiHelper", "text").toString().substring(
				((int[][]) phone.get("UiHelper", "boxState"))[1][1]).endsWith("support@studio.example^"));
		phone.tap(Phone.UP);
		assertEquals(0, page(phone));
		phone.tap(Phone.LEFT_SOFT);
		assertNull(phone.player());
		phone.tap(Phone.LEFT_SOFT);
		assertNotNull("the last page goes on to the game", phone.player());
		assertEquals(2, phone.scriptState());
	}

	@Test
	public void pagesHoldWhatIsDrawnInBoxesOfAnySize() throws Exception {
		Phone phone = new Phone();
		int[] metrics = (int[]) phone.get("UiHelper", "metrics");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 40; i++) {
			text.append("ab\u805a ");
		}
		// Each width from 100 up to one character wider moves where lines break, in a box three
		// lines plus 5 px high; for every page, drawBoxText must return the offset that the layout
		// recorded.
		for (int w = 100; w < 100 + metrics[6]; w++) {
			phone.call("UiHelper", "layoutBox", 1, text.toString(), 0, 0, w, metrics[7] * 3 + 5);
			int[] pages = ((int[][]) phone.get("UiHelper", "pageBreaks"))[1];
			for (int page = 0; page < pages.length; page++) {
				assertEquals("width " + w + ", page " + page, pages[page], phone.call("UiHelper", "drawBoxText", 1, 0, false));
				phone.call("UiHelper", "nextPage", 1);
			}
		}
	}

	/** Ticks until the script pauses on a text box, closes it, and returns the line it showed. */
	private static String nextLine(Phone phone, Vector seen) throws Exception {
		// Waits at most 100 frames for box 0 to open.
		for (int i = 0; i < 100 && ((Object[]) phone.get("UiHelper", "pageBreaks"))[0] == null; i++) {
			phone.tick(1);
		}
		String line = phone.get("UiHelper", "firstText").toString();
		seen.addElement(line);
		while (((Object[]) phone.get("UiHelper", "pageBreaks"))[0] != null) {
			phone.tap(Phone.FIRE);
		}
		return line;
	}

	@Test
	public void stageOneScriptDrivesTheScreen() throws Exception {
		Phone phone = new Phone();
		phone.startGame();
		Object canvas = phone.canvas;
		Object player = phone.player();
		Vector seen = new Vector();
		assertTrue(((Boolean) phone.get("UiHelper", "transitionActive")).booleanValue());
		assertEquals(64, phone.getInt(canvas, "shownImage"));
		assertEquals(2, phone.getInt(canvas, "textSpeaker"));
		// Entry 2 of box 0's state counts typed characters and grows by one each frame.
		int typed = ((int[][]) phone.get("UiHelper", "boxState"))[0][2];
		phone.tick(1);
		assertEquals("the line is typed out", typed + 1, ((int[][]) phone.get("UiHelper", "boxState"))[0][2]);
		nextLine(phone, seen);

		// The walk in pauses the script until the player has arrived.
		phone.tick(1);
		assertEquals(-1, phone.getInt(canvas, "shownImage"));
		assertEquals(97, phone.getInt(player, "action"));
		while (phone.getInt(player, "action") == 97) {
			assertEquals(2, phone.scriptState());
			phone.tick(1);
		}
		// The script stayed in state 2 for the whole walk, which ended at (60, 200).
		assertEquals(60, phone.getInt(player, "posX"));
		assertEquals(200, phone.getInt(player, "posY"));
		nextLine(phone, seen);

		// The flash holds the script for a few ticks.
		phone.tick(1);
		assertEquals(2, phone.scriptState());
		assertTrue(((Integer) phone.get("MainGameCanvas", "paletteTimer")).intValue() > 0);
		String called = nextLine(phone, seen);
		assertEquals("\u8001\u5927\uff0c\u6709\u4eba\u6765\u6363\u4e71\uff01", called);
		assertTrue(((boolean[]) phone.get(canvas, "flags"))[1]);
		Object[] pool = (Object[]) phone.get(canvas, "enemies");
		assertFalse("hidden while the called script speaks", ((Boolean) phone.get(pool[0], "animating")).booleanValue());

		// Return, the skipped line, then the switch to script 4.
		phone.tick(1);
		assertEquals(3, phone.scriptState());
		assertEquals(4, ((Integer) phone.get("ScriptEngine", "nextScript")).intValue());
		// After the return, that enemy is shown again.
		assertTrue(((Boolean) phone.get(pool[0], "animating")).booleanValue());
		phone.tick(1);
		assertEquals(0, phone.scriptState());
		// Script 4 ran to its end in one frame, filling slot 2 with type 36 and slot 3 with an
		// item (type 43), so the fight takes over.
		assertEquals(36, phone.getInt(pool[1], "type"));
		assertEquals(43, phone.getInt(pool[2], "type"));
		assertEquals(3, phone.getInt(player, "action"));
		// Three lines were shown in all; the skipped line never opened a box.
		assertEquals(3, seen.size());
	}
}
