/*
 * Drives the fight frame by frame through Phone. Each test starts a game with its script stopped
 * and places fighters through setArea. It presses keys and ticks, then reads fields by reflection
 * to check walking, running, attack chains, damage, enemy moves, items, stage changes, HUD pixels
 * and quitting.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FightTest {
	private Phone phone;
	private Object player;

	/**
	 * A fresh phone whose game has started with its script stopped and the player at x 100.
	 */
	private void fight() throws Exception {
		phone = new Phone();
		phone.startFight();
		player = phone.player();
	}

	/** An enemy far off that stands still, so that the stage is not cleared. */
	private Object bystander() throws Exception {
		// Slot 6 at x 400; a hitDelay of 100000 frames keeps its moves from ever starting.
		Object e = phone.place(6, 36, 400, 160, 60);
		phone.set(e, "hitDelay", 100000);
		return e;
	}

	private int action(Object fighter) throws Exception {
		return phone.getInt(fighter, "action");
	}

	private void tickUntil(Object fighter, String field, int value) throws Exception {
		// Ticks at most 400 frames; the assertion names the field if the value never came.
		for (int i = 0; i < 400 && phone.getInt(fighter, field) != value; i++) {
			phone.tick(1);
		}
		assertEquals(field, value, phone.getInt(fighter, field));
	}

	@Test
	public void directionTurnsWalksRunsAndStops() throws Exception {
		fight();
		bystander();
		phone.tap(Phone.RIGHT);
		assertEquals(3, phone.getInt(player, "state"));
		assertEquals(0, action(player));
		phone.press(Phone.RIGHT);
		phone.tick(3);
		assertEquals(1, action(player));
		assertEquals(118, phone.getInt(player, "posX"));
		phone.release(Phone.RIGHT);
		phone.tick(1);
		assertEquals(0, action(player));
		// walk reads the previous press, held three frames, so this press only walks; the next
		// press follows a one-frame hold and runs.
		phone.press(Phone.RIGHT);
		assertEquals("a long hold before is no double tap", 1, action(player));
		phone.tick(1);
		phone.release(Phone.RIGHT);
		phone.tick(1);
		phone.press(Phone.RIGHT);
		assertEquals("a double tap runs", 2, action(player));
		phone.release(Phone.RIGHT);
		phone.tick(1);

		phone.place(1, 30, 300, 160, 150);
		phone.tap(Phone.RIGHT);
		phone.tick(1);
		phone.press(Phone.RIGHT);
		assertEquals("no run against the boss while its flag is unset", 1, action(player));
		phone.release(Phone.RIGHT);
		((boolean[]) phone.get(phone.canvas, "flags"))[2] = true;
		phone.tick(1);
		phone.tap(Phone.RIGHT);
		phone.tick(1);
		phone.press(Phone.RIGHT);
		assertEquals(2, action(player));
	}

	@Test
	public void hitsTakeHpScoreAndChainToTheKnockDown() throws Exception {
		fight();
		Object enemy = phone.place(1, 36, 125, 160, 500);
		// Keeps the enemy from striking first on the first tick (one chance in 12).
		phone.set(enemy, "hitDelay", 1);
		phone.press(Phone.FIRE);
		phone.tick(1);
		phone.release(Phone.FIRE);
		assertEquals(3, action(player));
		// The first attack takes 20 hp, adds 5 to the score and pushes the enemy from 125 to 131.
		assertEquals(480, phone.getInt(enemy, "hp"));
		assertEquals(5L, phone.get(phone.canvas, "score"));
		assertEquals(131, phone.getInt(enemy, "posX"));
		assertEquals(34, phone.getInt(phone.get(enemy, "attachment"), "type"));
		// Each tap lands while the previous attack still plays, so the chain climbs one step per
		// tap.
		for (int attack = 4; attack <= 7; attack++) {
			phone.tap(Phone.FIRE);
			assertEquals(attack, action(player));
		}
		assertEquals("a heavy hit knocks down", 14, action(enemy));
		// Attacks 3 to 6 take 20 each and attack 7 takes 40: 500 - 80 - 40 = 380.
		assertEquals(500 - 20 * 4 - 40, phone.getInt(enemy, "hp"));

		phone.call(phone.canvas, "clear");
		// With 20 hp, one strike empties the enemy, so it drops in action 15 instead of getting
		// up, and getUp ends it in action 99.
		Object weak = phone.place(2, 36, 125, 160, 20);
		phone.set(weak, "hitDelay", 100000);
		tickUntil(player, "action", 0);
		phone.tap(Phone.FIRE);
		assertEquals(15, action(weak));
		tickUntil(weak, "action", 99);
	}

	@Test
	public void enemiesCloseInAndHitAndTheBossThrows() throws Exception {
		fight();
		// On the first frame, the enemy at (200, 170) turns toward the player at x 100, walks 2 px
		// and steps 1 px toward y 160; it then closes in and hits once for 10.
		Object enemy = phone.place(1, 36, 200, 170, 60);
		phone.tick(1);
		assertTrue(((Boolean) phone.get(enemy, "flipped")).booleanValue());
		assertEquals(198, phone.getInt(enemy, "posX"));
		assertEquals(169, phone.getInt(enemy, "posY"));
		tickUntil(player, "hp", 140);
		assertTrue(action(player) == 9 || action(player) == 10);
		assertTrue(Math.abs(phone.getInt(enemy, "posX") - 100) <= 28);

		phone.call(phone.canvas, "clear");
		phone.set(player, "posX", 120);
		// A type 30 fighter becomes levelTarget, so its attack is a grab: 20 hp off, a hold, then
		// a throw that shakes the screen.
		Object boss = phone.place(1, 30, 140, 160, 150);
		tickUntil(player, "action", 0);
		phone.tick(1);
		// Entering attack 3 directly avoids waiting on the 1-in-12 chance.
		phone.call(boss, "enterState", 3);
		tickUntil(player, "action", 17);
		assertEquals(120, phone.getInt(player, "hp"));
		tickUntil(player, "action", 13);
		tickUntil(player, "posX", 35);
		assertTrue(((Boolean) phone.get(phone.canvas, "shakeX")).booleanValue());
		assertTrue(phone.getInt(phone.canvas, "shakeTimer") > 0);
		tickUntil(player, "action", 11);
		assertEquals("the throw lands where the grab began", 160, phone.getInt(player, "posY"));
	}

	@Test
	public void damageRulesAndHealing() throws Exception {
		fight();
		Object enemy = bystander();
		phone.set(enemy, "hp", 100);
		phone.call(enemy, "applyDamage", 7, false);
		assertEquals(93, phone.getInt(enemy, "hp"));
		phone.set(phone.canvas, "selectedItem", 3);
		phone.call(enemy, "applyDamage", 7, false);
		assertEquals("a fifth of 7 rounds up to 2, twice more", 93 - 11, phone.getInt(enemy, "hp"));
		phone.call(enemy, "applyDamage", 3, false);
		assertEquals("at least 1, twice more", 82 - 5, phone.getInt(enemy, "hp"));

		// A heal through applyDamage stops at maxHp, 150, and in action 11 damage is refused.
		phone.set(player, "hp", 140);
		phone.call(player, "applyDamage", 50, true);
		assertEquals(150, phone.getInt(player, "hp"));
		phone.call(player, "enterState", 11);
		assertEquals(Boolean.FALSE, phone.call(player, "applyDamage", 10, false));
		assertEquals(150, phone.getInt(player, "hp"));

		phone.call(player, "enterState", 0);
		// Hits entered straight through enterState still count toward the knock-down.
		int[] hits = {9, 10, 9, 10};
		for (int i = 0; i < hits.length; i++) {
			phone.call(player, "enterState", hits[i]);
		}
		assertEquals("the fourth hit in a row knocks down", 15, action(player));
	}

	@Test
	public void strikesSkipWallsItemsAndBusyEnemies() throws Exception {
		fight();
		// With the player at x 100, all three stand in reach; the wall (type 42), the item and the
		// attacking enemy keep their hp until the last one is idle.
		Object wall = phone.place(1, 36, 120, 160, 100);
		phone.set(wall, "type", 42);
		Object item = phone.place(2, 43, 120, 160, 100);
		Object busy = phone.place(3, 36, 120, 160, 100);
		phone.set(busy, "action", 3);
		phone.call(player, "strikeEnemies");
		assertEquals(100, phone.getInt(wall, "hp"));
		assertEquals(100, phone.getInt(item, "hp"));
		assertEquals(100, phone.getInt(busy, "hp"));
		phone.set(busy, "action", 0);
		phone.call(player, "strikeEnemies");
		assertEquals(80, phone.getInt(busy, "hp"));
	}

	@Test
	public void itemHealsUpToMaxHpWhenTheFeetAreInside() throws Exception {
		fight();
		bystander();
		phone.set(player, "hp", 130);
		// The item at 113 is just outside reach and stays; the one at 105 heals 130 up to the 150
		// cap and is removed.
		Object edge = phone.place(1, 43, 113, 160, 1);
		phone.tick(1);
		assertEquals("the box edge is outside", 0, action(edge));
		Object item = phone.place(2, 43, 105, 160, 1);
		phone.tick(1);
		assertEquals(150, phone.getInt(player, "hp"));
		assertEquals(99, action(item));
	}

	@Test
	public void stagesLeadToTheEndingAndBackToTheHelp() throws Exception {
		fight();
		// The stage starts empty, so the first frame clears stage 0: stage 1 begins, its script
		// walks the player in, and the right edge becomes 240.
		phone.tick(1);
		assertEquals(1, ((Integer) phone.get("UiHelper", "stage")).intValue());
		assertEquals(97, action(player));
		assertEquals(240, phone.getInt(player, "maxX"));
		while (phone.scriptState() != 0) {
			phone.tap(Phone.FIRE);
		}
		Object boss = phone.get(phone.canvas, "levelTarget");
		assertEquals(30, phone.getInt(boss, "type"));
		// Killing the boss on the last stage starts the ending script, number 2, while the stage
		// number stays 1; when that script ends, the game returns to the help.
		phone.call(boss, "applyDamage", 1000, false);
		tickUntil(boss, "action", 99);
		phone.tick(1);
		assertEquals("the ending runs", 2, phone.scriptState());
		assertEquals(1, ((Integer) phone.get("UiHelper", "stage")).intValue());
		while (phone.scriptState() != 0) {
			phone.tap(Phone.FIRE);
		}
		phone.tick(1);
		assertNull(phone.player());

		phone.startFight();
		player = phone.player();
		bystander();
		// 10 damage at 5 hp knocks the player down; when the drop ends the player dies, and the
		// next frame goes to the help.
		phone.set(player, "hp", 5);
		phone.call(player, "applyDamage", 10, false);
		assertEquals(15, action(player));
		for (int i = 0; i < 100 && phone.player() != null; i++) {
			phone.tick(1);
		}
		assertNull("game over goes back to the help", phone.player());
	}

	@Test
	public void hudShowsScoreHpStageNameAndMarker() throws Exception {
		fight();
		Object enemy = bystander();
		phone.set(enemy, "posX", 200);
		phone.set(phone.canvas, "score", 5L);
		phone.tick(1);
		Image buffer = (Image) phone.get(phone.canvas, "buffer");
		Image digits = ((Image[]) phone.get("UiHelper", "images"))[5];
		// A score of 5 in six digits puts its last glyph at x 4 + 5 * 8 = 44; hp 150 fills the
		// cells at 200, 208 and 216.
		int[] glyphs = {5, 1, 5, 0};
		int[] cells = {44, 200, 208, 216};
		for (int i = 0; i < cells.length; i++) {
			for (int x = 0; x < 8; x++) {
				for (int y = 0; y < 12; y++) {
					assertEquals(Phone.pixel(digits, glyphs[i] * 8 + x, y), Phone.pixel(buffer, cells[i] + x, 246 + y));
				}
			}
		}
		boolean name = false;
		for (int x = 60; x < 180; x++) {
			name |= Phone.pixel(buffer, x, 16) != 0x6080C0;
		}
		assertTrue("the stage name is drawn at the top", name);
		// Fixing elapsedMs makes the enemy's red mark fall on a known pixel.
		phone.set("UiHelper", "elapsedMs", 9L);
		phone.call(enemy, "update");
		assertEquals(0xFF0000, Phone.pixel(buffer, 200, 160 - 20 - 20 + 5));
	}

	@Test
	public void aNegativeSpriteIdPlacesAFighterWithNoSheet() throws Exception {
		fight();
		Object none = phone.place(1, -1, 150, 160, 10);
		assertEquals(-1, phone.getInt(none, "type"));
		assertNull(phone.get(none, "sheet"));
	}

	@Test
	public void rightSoftKeyQuits() throws Exception {
		fight();
		bystander();
		// The right soft key ends the loop and clears the MIDlet instance within one frame.
		phone.press(Phone.RIGHT_SOFT);
		phone.tick(1);
		assertNull(phone.get("GMIDlet", "instance"));
		assertEquals(Boolean.FALSE, phone.get("UiHelper", "running"));
	}
}
