/*
 * Runs a startup sequence as a tick-driven state machine: update() moves the state and counter
 * forward once per call, and paint(Graphics) draws whatever the current state shows. Setup loads
 * the logo and one sprite. A prompt screen then loads the sp0–sp8 images and, after 20 ticks,
 * waits for one of two keys that sets the shared music flags and may start a MIDI player. A
 * timeline of sprite frames plays next. After that, the images, timeline and player are released,
 * and a loading screen hands control to the host's scene 2.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SplashScreen {

	private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * The same font is re-set on the Graphics before every string is drawn so these cached
	 * metrics stay valid.
	 */
	private static int glyphWidth = font.stringWidth("\u805a");
	private static int lineHeight = font.getHeight();

	/**
	 * Static, so the choice outlives this instance; each time it is set, the same value goes to
	 * UiHelper.musicOn and MainGameCanvas.volumeLevel (3 when on, 0 when off).
	 */
	private static boolean musicOn;
	private static String loadingText = "\u8f7d\u5165\u4e2d\uff0c\u8bf7\u7a0d\u5019\u2026\u2026";
	private static String titleText = "\u624b\u673a\u6e38\u620f";
	private static String promptText = "\u662f\u5426\u6253\u5f00\u97f3\u4e50\uff1f";
	private static String leftLabel = "\u662f";
	private static String rightLabel = "\u5426";

	private MainGameCanvas host;

	/**
	 * Selects the branch in both update() and paint(); the transitions in update() run 0 → 2 → 4 →
	 * 7.
	 */
	private int state;

	/**
	 * Counts update calls spent in the current state or timeline row, and is reset to 0 on every
	 * transition.
	 */
	private int counter;

	/**
	 * The fixed 240x320 size is the basis for all centring and edge placement below.
	 */
	private int screenWidth = 240;

	private int screenHeight = 320;

	private Image logoImage;

	private Image[] sprites;

	/**
	 * Four values per region, read at index << 2 in state 6: the first two are subtracted from the
	 * draw position, and the fourth sets the clip size.
	 */
	private int[] spriteRegions;

	/**
	 * Pairs of offsets from a point 10 pixels above the screen centre, read at index << 1 in state
	 * 6.
	 */
	private int[] spriteOffsets;

	/**
	 * Horizontal centres of the three timeline columns; with a width of 240 the base is 32, giving
	 * 67, 120 and 172.
	 */
	private int[] columnX;

	// Each row: sprite index and vertical offset for the three columns, then the row's duration in ticks.
	private int[][] timeline;

	/**
	 * Row of timeline currently shown; paint reads the row at this index, so it must stay below
	 * timeline.length while state is 4.
	 */
	private int step;

	/**
	 * Gates the exit from state 2; it stays false until one of the two keys is seen.
	 */
	private boolean soundChosen;

	private Player player;

	public SplashScreen(MainGameCanvas host) {
		this.host = host;
		this.state = 0;
	}

	public final void update() {
		switch (this.state) {
		case 0:
			this.spriteRegions = new int[]{0, 0, 177, 63, 177, 14, 7, 10, 177, 26, 5, 8, 177, 26, 5, 8};
			this.spriteOffsets = new int[]{-91, -63, -33, -59, -37, -58, -41, -58};
			this.sprites = new Image[9];
			this.logoImage = loadImage("gameLogo");
			// Sprite 3 is drawn under the logo in state 2, so it is loaded before that state
			// starts.
			this.loadSprite(3);
			this.columnX = new int[]{(this.screenWidth - 176) / 2 + 35, (this.screenWidth - 176) / 2 + 88, (this.screenWidth - 176) / 2 + 140};
			this.timeline = new int[][]{{3, 0, 1, 0, 2, 0, 12}, {3, 2, 1, 2, 2, 2, 1}, {3, 8, 1, 8, 2, 8, 1}, {3, 14, 1, 14, 2, 14, 1},

			{-1, -1, -1, -1, -1, -1, 1}, {-1, -1, 6, 0, -1, -1, 1}, {-1, -1, 7, 0, -1, -1, 1}, {-1, -1, 8, -1, -1, -1, 1},
			                      {-1, -1, -1, -1, -1, -1, 1}, {-1, -1, 6, 0, -1, -1, 1}, {-1, -1, 7, 0, 6, 0, 1}, {-1, -1, 8, -1, 7, 0, 1},

			{6, 0, -1, -1, 8, -1, 1}, {7, 0, 6, 0, -1, -1, 1}, {8, -1, 7, 0, 6, 0, 1}, {-1, -1, 8, -1, 7, 0, 1},
			                      {6, 0, -1, -1, 8, -1, 1}, {7, 0, 6, 0, -1, -1, 1}, {8, -1, 3, 14, 6, 0, 1}, {-1, -1, 3, 12, 7, 0, 1},
			                      {6, 0, 3, 2, 8, -1, 1}, {7, 0, 3, -1, -1, -1, 1}, {8, -1, 3, -5, 6, 0, 1}, {-1, -1, 3, -4, 7, 0, 1},

			{4, 14, 3, 0, 8, -1, 1}, {4, 12, 3, 0, -1, -1, 1}, {4, 2, 3, 0, 6, 0, 1}, {4, -1, 3, 0, 7, 0, 1},
			                      {4, -5, 3, 0, 8, -1, 1}, {4, -4, 3, 0, -1, -1, 1}, {4, 14, 3, 0, 5, 0, 1}, {4, 12, 3, 0, 5, 0, 1},
			                      {4, 4, 3, 0, 5, 0, 1}, {4, 0, 3, 0, 5, 0, 24}};
			this.step = 0;
			this.counter = 0;
			this.state = 2;
			return;
		case 1:
			return;
		case 2:
			// On the first tick, all nine sprites are loaded; loadSprite skips those already
			// present, such as sprite 3.
			if (this.counter == 0) {
				for (int spriteIndex = 0; spriteIndex <= 8; ++spriteIndex) {
					this.loadSprite(spriteIndex);
				}
			}

			// Keys are ignored for the first 20 ticks, the same threshold paint uses before it
			// shows the prompt.
			if (this.counter >= 20) {
				if (MainGameCanvas.isKeyPressed(65536)) {
					musicOn = true;
					this.soundChosen = true;
					UiHelper.musicOn = true;
					MainGameCanvas.volumeLevel = 3;
				} else if (MainGameCanvas.isKeyPressed(131072)) {
					musicOn = false;
					this.soundChosen = true;
					UiHelper.musicOn = false;
					MainGameCanvas.volumeLevel = 0;
				}
			}

			// Without a choice the counter keeps rising, so the prompt stays up until a key
			// arrives.
			if (!this.soundChosen) {
				++this.counter;
				return;
			}

			// A failure while creating or starting the player is only printed, and the sequence
			// moves on without music.
			if (musicOn) {
				try {
					this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/gplus/sp_sound.mid"),
							"audio/midi");
					this.player.realize();
					this.player.prefetch();
					this.player.start();
					((VolumeControl) this.player.getControl("VolumeControl")).setLevel(60);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			this.counter = 0;
			this.state = 4;
			return;
		case 3:
			// States 3, 5 and 6 each hold for 25 calls (counter 0..24) before moving on.
			if (this.counter == 24) {
				this.counter = 0;
				this.state = 4;
				return;
			}

			++this.counter;
			return;
		case 4:
			// A row stays up for its duration plus one call: the first row has duration 12, so the
			// counter runs 0..12 over 13 calls before step advances.
			if (this.counter == this.timeline[this.step][6]) {
				this.counter = 0;
				++this.step;
				if (this.step < this.timeline.length) {
					return;
				}

				// After the last row, images and tables are dropped, and the state changes in the
				// same call, so paint never reads the nulled timeline.
				this.columnX = null;
				this.timeline = null;
				this.logoImage = null;

				for (int spriteIndex = 0; spriteIndex < this.sprites.length; ++spriteIndex) {
					this.sprites[spriteIndex] = null;
				}

				// The reference is cleared only after stop, deallocate and close all succeed.
				if (this.player != null) {
					try {
						this.player.stop();
						this.player.deallocate();
						this.player.close();
						this.player = null;
					} catch (MediaException e) {
						e.printStackTrace();
					}
				}

				this.state = 7;
				return;
			}

			++this.counter;
			return;
		case 5:
			if (this.counter == 24) {
				// Sprites 3 and 4 are freed and sprite 5 is loaded, since state 6 draws only
				// sprite 5.
				this.sprites[3] = null;
				this.sprites[4] = null;
				this.loadSprite(5);
				this.counter = 0;
				this.state = 6;
				return;
			}

			++this.counter;
			return;
		case 6:
			if (this.counter == 24) {
				this.sprites[5] = null;
				this.counter = 0;
				this.state = 7;
				return;
			}

			++this.counter;
			return;
		case 7:
			// The scene switch waits one extra call, which leaves the loading text in place for
			// that interval.
			if (this.counter > 0) {
				this.host.setScene(2);
			}

			++this.counter;
			break;
		default:
			break;
		}

	}

	public final void paint(Graphics graphics) {
		int index;
		switch (this.state) {
		case 0:
			return;
		case 1:
			return;
		case 2:
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			// The logo sits half its height above centre, and sprite 3 sits the same distance
			// below.
			graphics.drawImage(this.logoImage, this.screenWidth / 2,
					this.screenHeight / 2 - this.logoImage.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawImage(this.sprites[3], this.screenWidth / 2,
					this.screenHeight / 2 + this.logoImage.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			if (this.counter >= 20) {
				graphics.setColor(16777215);
				graphics.setFont(font);
				graphics.drawString(promptText, (this.screenWidth - font.stringWidth(promptText)) / 2,
						this.screenHeight - lineHeight * 3, 0);
				// The two labels sit at opposite bottom corners; the right label is inset by the
				// cached single-glyph width plus 2.
				graphics.drawString(leftLabel, 2, this.screenHeight - (lineHeight + lineHeight / 2), 0);
				graphics.drawString(rightLabel, this.screenWidth - (glyphWidth + 2),
						this.screenHeight - (lineHeight + lineHeight / 2), 0);
				return;
			}
			break;
		case 3:
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.sprites[0], this.screenWidth / 2, this.screenHeight / 3, Graphics.HCENTER | Graphics.VCENTER);
			graphics.setColor(16777215);
			graphics.setFont(font);
			graphics.drawString(titleText, (this.screenWidth - font.stringWidth(titleText)) / 2,
					this.screenHeight / 10 * 7, 0);
			return;
		case 4:
			// Dark grey background (0x1B1B1B).
			graphics.setColor(1776411);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.sprites[0], this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

			for (index = 0; index < 3; ++index) {
				// Column i reads its sprite at 2i and its vertical offset at 2i+1; -1 leaves the
				// column empty. Sprites 7 and 8 in columns 1 and 2 are nudged one pixel left.
				if (this.timeline[this.step][index << 1] > -1) {
					graphics.drawImage(this.sprites[this.timeline[this.step][index << 1]],
							this.columnX[index] + (index > 0 && (this.timeline[this.step][index << 1] == 7
									|| this.timeline[this.step][index << 1] == 8) ? -1 : 0),
							this.screenHeight / 2 + this.timeline[this.step][(index << 1) + 1],
							Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			return;
		case 5:
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.sprites[4], this.screenWidth / 2, this.screenHeight / 2 + 10, Graphics.TOP | Graphics.HCENTER);
			graphics.drawImage(this.sprites[3], this.screenWidth / 2, this.screenHeight / 2 - 60, Graphics.TOP | Graphics.HCENTER);

			for (index = 0; index < 11; ++index) {
				// Eleven strips 8 pixels apart, whose height follows the counter: at 0 it is 8,
				// from 8 to 16 it is 0, and at 20 it is 4.
				graphics.fillRect(0, this.screenHeight / 2 - 60 + index * 8, this.screenWidth,
						24 - this.counter > 16 ? 24 - this.counter - 16
								: 24 - this.counter > 8 ? 0 : 8 - (24 - this.counter));
			}

			return;
		case 6:
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.setClip(this.screenWidth / 2 + this.spriteOffsets[0],
					this.screenHeight / 2 - 10 + this.spriteOffsets[1], this.spriteRegions[2], this.spriteRegions[3]);
			graphics.drawImage(this.sprites[5], this.screenWidth / 2 + this.spriteOffsets[0],
					this.screenHeight / 2 - 10 + this.spriteOffsets[1], Graphics.TOP | Graphics.LEFT);

			// Cycles from 1 to 4 every two ticks; counter 5 gives (2 & 3) + 1 = 3, so regions 1
			// and 2 are drawn over the base image.
			int regionCount = (this.counter / 2 & 3) + 1;
			for (index = 1; index < regionCount; ++index) {
				graphics.setClip(this.screenWidth / 2 + this.spriteOffsets[index << 1],
						this.screenHeight / 2 - 10 + this.spriteOffsets[(index << 1) + 1],
						this.spriteRegions[(index << 2) + 3], this.spriteRegions[(index << 2) + 3]);
				graphics.drawImage(this.sprites[5], this.screenWidth / 2 + this.spriteOffsets[index << 1]
						- this.spriteRegions[index << 2],
						this.screenHeight / 2 - 10 + this.spriteOffsets[(index << 1) + 1]
								- this.spriteRegions[(index << 2) + 1],
						0);
			}

			return;
		case 7:
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(16777215);
			graphics.setFont(font);
			// Centred, two line heights above the bottom edge.
			graphics.drawString(loadingText, (this.screenWidth - font.stringWidth(loadingText)) / 2,
					this.screenHeight - (lineHeight << 1), 0);
		default:
		}
	}

	/**
	 * Loads "sp" + index only when the slot is empty, so repeated calls reuse the image.
	 */
	private final void loadSprite(int index) {
		if (this.sprites[index] == null) {
			this.sprites[index] = loadImage("sp" + index);
		}
	}

	/**
	 * Reads from /gplus/<name>.png; on IOException it prints the trace and returns null.
	 */
	private static Image loadImage(String name) {
		try {
			return Image.createImage("/gplus/" + name + ".png");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
