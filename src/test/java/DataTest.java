/*
 * Loads the shipped text, sprite sheets and digit image through UiHelper in the emulated phone and
 * checks known entries. It then draws one digit glyph turned and mirrored into the canvas buffer
 * and compares it pixel by pixel with the source.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DataTest {
	@Test
	public void textsTablesSheetsAndImagesLoadFromTheShippedFiles() throws Exception {
		Phone phone = new Phone();
		phone.call("UiHelper", "loadText");
		String text = phone.get("UiHelper", "text").toString();
		// Text entries end with ^; only the first and last entries are checked here.
		assertTrue(text.startsWith("\u64cd\u4f5c\u8bf4\u660e^"));
		assertTrue(text.endsWith("\u8054\u7cfb\u6211\u4eec^\u793a\u4f8b\u5de5\u4f5c\u5ba4^\u5ba2\u670d\u7535\u8bdd\uff1a^000-00000000^\u5ba2\u670dEMAIL:^support@studio.example^"));
		assertEquals("\u9b54\u5934", phone.call("UiHelper", "getPrimaryText", 2));
		assertEquals("\u7b2c\u4e8c\u5173\uff1a\u9b54\u7a9f", phone.call("UiHelper", "getAltText", 1));

		phone.call("UiHelper", "loadSheet", 4);
		Object sheet = ((Object[]) phone.get("UiHelper", "sheets"))[4];
		assertEquals(2, phone.call(sheet, "getFrame", 3, 1));
		assertEquals(2, phone.call(sheet, "getFlag", 3, 0));
		assertEquals(-1, phone.call(sheet, "getFrame", 14, 0));
		assertEquals(-1, phone.call(sheet, "getFlag", 3, 3));
		phone.call("UiHelper", "loadSheet", 35);
		assertEquals(1, phone.call(((Object[]) phone.get("UiHelper", "sheets"))[35], "getFlag", 7, 0));

		phone.call("UiHelper", "loadImage", 5);
		Image digits = ((Image[]) phone.get("UiHelper", "images"))[5];
		// The digit image holds ten 8x12 glyphs side by side, glyph n starting at x 8n.
		assertEquals(80, digits.getWidth());
		assertEquals(12, digits.getHeight());
		assertEquals(0xFFFFFF, Phone.pixel(digits, 8 + 3, 1));
		assertEquals(0, Phone.pixel(digits, 8 + 1, 1));
	}

	@Test
	public void drawSpriteRotatesAndMirrorsThroughTheNokiaStandIn() throws Exception {
		Phone phone = new Phone();
		phone.call("UiHelper", "loadImage", 5);
		Image digits = ((Image[]) phone.get("UiHelper", "images"))[5];
		Image buffer = (Image) phone.get(phone.canvas, "buffer");
		// The glyph 7 (8x12 at 56,0) turned by flag 0x4, then drawn mirrored.
		phone.call("UiHelper", "drawSprite", 100, 100, 0, 0, 56, 0, 8, 12, 0x4, 5, false);
		phone.call("UiHelper", "drawSprite", 20, 20, 0, 0, 56, 0, 8, 12, 0, 5, true);
		// Flag 0x4 sends source (x, y) to (111 - y, 100 + x), so (0, 0) lands at (111, 100). The
		// mirrored copy ends at its anchor, with column 0 at x 19 and column 7 at x 12.
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 12; y++) {
				assertEquals(Phone.pixel(digits, 56 + x, y), Phone.pixel(buffer, 100 + 11 - y, 100 + x));
				assertEquals(Phone.pixel(digits, 56 + x, y), Phone.pixel(buffer, 20 - 8 + 7 - x, 20 + y));
			}
		}
	}
}
