/*
 * Drives the splash scene. A left soft key held from the start sets volume 3 only on the 22nd
 * frame, and the logo timeline then plays for over 90 frames before scene 2. The right soft key,
 * pressed after 21 frames, moves the splash to state 4 with the volume left at 0 and no player
 * made.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SplashTest {
	@Test
	public void keysWaitTwentyTicksThenMusicChoiceLeadsToSceneTwo() throws Exception {
		Phone phone = new Phone();
		phone.press(Phone.LEFT_SOFT);
		phone.tick(21);
		assertEquals(0, phone.get("MainGameCanvas", "volumeLevel"));
		phone.tick(1);
		assertEquals(3, phone.get("MainGameCanvas", "volumeLevel"));
		phone.release(Phone.LEFT_SOFT);
		int ticks = 0;
		while (phone.getInt(phone.canvas, "scene") == 1 && ticks < 300) {
			phone.tick(1);
			ticks++;
		}
		assertEquals(2, phone.getInt(phone.canvas, "scene"));
		assertTrue("the logo timeline plays first", ticks > 90);
	}

	@Test
	public void rightSoftKeyLeavesMusicOff() throws Exception {
		Phone phone = new Phone();
		phone.tick(21);
		phone.press(Phone.RIGHT_SOFT);
		phone.tick(1);
		Object splash = phone.get(phone.canvas, "splash");
		assertEquals(4, phone.getInt(splash, "state"));
		assertEquals(0, phone.get("MainGameCanvas", "volumeLevel"));
		assertNull(phone.get(splash, "player"));
	}
}
