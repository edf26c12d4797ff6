/*
 * Runs the game on one 240x320 off-screen image: a loop thread calls nextFrame about every 100 ms,
 * which updates and draws one scene into the buffer and then repaints, so paint only copies the
 * image to the screen. Scene 1 hands each frame to SplashScreen. Scene 2 pages through help text
 * until the last page is passed, then builds the player and runs the game. In the game,
 * ScriptEngine.state decides whether a script or the player's keys drive the actors. Key events
 * set bits in the static keyState, which the frame code reads and clears as it uses each press,
 * and scripts act through the script calls further down.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas: owns the off-screen image, the loop thread, the keys, scene 1 (the splash)
 * and scene 2 (help pages, story scripts and the fight).
 */
public final class MainGameCanvas extends Canvas implements Runnable {

	/**
	 * Graphics of the off-screen image; every scene draws through it.
	 */
	static Graphics bufferGraphics;
	static int volumeLevel;

	// One bit per key: up, down, left, right and fire, then the two soft keys.
	private static int keyState;
	// Key bits by direction: 0 up, 1 left, 2 down, 3 right.
	private static final int[] directionKeys = {1, 4, 2, 8};

	/**
	 * Colour and frames left of the world flash: setPaletteMode arms it for 4 drawn frames and
	 * drawGame counts it down. While it is above zero, a script paused in state 2 is not resumed.
	 */
	private static int paletteColor;
	private static int paletteTimer;

	/**
	 * The 240x240 world view; only originX moves, and update keeps it between 0 and the stage's
	 * right edge minus the view width.
	 */
	Bounds camera;
	/**
	 * Right edge of each stage in world x, used as maxX for the player and for placed fighters and
	 * as the camera limit; its length is the stage count, and the script numbered by that length
	 * is the ending.
	 */
	int[] levelScrollOffsets = {480, 240};
	/**
	 * For shakeTimer frames, drawGame shifts the world area by 4 px on the axes set here, flipping
	 * the sign each frame.
	 */
	boolean shakeX;
	boolean shakeY;
	int shakeTimer;
	/**
	 * The fighter last placed with a type from 25 to 33; enemyStrike turns its hits into grabs.
	 */
	Fighter levelTarget;
	/**
	 * Written by setValue; startGame replaces the array, so a new game starts with all eight
	 * false.
	 */
	boolean[] flags = new boolean[8];
	int selectedItem = 1;
	/**
	 * Slot n - 1 holds script actor id n; empty slots and fighters in action 99 are skipped by
	 * update, drawing and stageCleared.
	 */
	Fighter[] enemies = new Fighter[6];
	long score;
	int playerDirection;

	private Image buffer;
	private long startMs = System.currentTimeMillis();
	/**
	 * 1 for the splash, 2 for the help pages and the game.
	 */
	private int scene;
	private SplashScreen splash;
	private Fighter player;
	/**
	 * Set when the last stage is cleared and its ending script starts; once no script runs,
	 * updateGame returns to the help.
	 */
	private boolean ending;
	private int frameCount;
	private boolean lastKeyReleased = true;
	/**
	 * holdTime is the number of frames from this press to the next release: a press at frame 10
	 * released at 13 gives 3.
	 */
	private int pressFrame;
	private int holdTime;

	private int textSpeaker;
	private boolean textTyped;
	/**
	 * Actor that a script pause waits on until it leaves the scripted walk (action 97); a later
	 * waited move replaces it.
	 */
	private Actor moveWaiter;
	/**
	 * Index into UiHelper.images drawn centred on the world area, or -1 for none.
	 */
	private int shownImage = -1;

	/**
	 * Sets up the buffer, the font and UiHelper.metrics before the thread starts: 4 and 5 hold the
	 * screen size, 6 the width of one sample character, 7 the line height and 8 the value 120.
	 */
	public MainGameCanvas() {
		UiHelper.screen = this;
		setFullScreenMode(true);
		buffer = Image.createImage(240, 320);
		bufferGraphics = buffer.getGraphics();
		UiHelper.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		UiHelper.metrics[4] = 240;
		UiHelper.metrics[5] = 320;
		UiHelper.metrics[6] = UiHelper.font.stringWidth("\u805a");
		UiHelper.metrics[7] = UiHelper.font.getHeight();
		UiHelper.metrics[8] = 120;
		camera = new Bounds(0, 0, 240, 240);
		Display.getDisplay(GMIDlet.instance).setCurrent(this);
		// The splash exists before the loop thread starts, so the first nextFrame in scene 1 never
		// finds it null.
		setScene(1);
		new Thread(this).start();
	}

	public void run() {
		UiHelper.lastMs = startMs;
		// Frames are spaced about 100 ms from start to start: a frame begun 30 ms ago leaves a 70
		// ms sleep, and one that took 95 ms still sleeps the 10 ms floor.
		while (UiHelper.running) {
			try {
				// Sleeping first lets GMIDlet become the current MIDlet before the splash loads its images.
				Thread.sleep(Math.max(10, 100 - (System.currentTimeMillis() - UiHelper.lastMs)));
			} catch (InterruptedException e) {
			}
			// running is checked again because it may have turned false during the sleep.
			if (UiHelper.running) {
				nextFrame();
			}
		}
	}

	private void nextFrame() {
		// lastMs marks the start of the frame, which run's sleep measures from.
		UiHelper.lastMs = System.currentTimeMillis();
		UiHelper.updateClock(true);
		UiHelper.elapsedMs = UiHelper.lastMs - startMs;
		frameCount++;
		// Each scene starts from the full-screen clip, whatever the previous frame left.
		bufferGraphics.setClip(0, 0, 240, 320);
		if (scene == 1) {
			splash.update();
			splash.paint(bufferGraphics);
		} else if (player == null) {
			// No player means scene 2 before a game starts or after one has ended, so the help
			// pages run.
			showHelp();
		} else {
			updateGame();
		}
		// After quit() the MIDlet's event thread is gone, and serviceRepaints would wait for ever.
		if (GMIDlet.instance != null) {
			repaint();
			serviceRepaints();
		}
	}

	private void updateGame() {
		// State 0 means no script and the fight has the keys; 1 runs the script; 2 waits on the
		// text box, a waited move or the flash; 3 switches to nextScript.
		switch (ScriptEngine.state) {
			case 1:
				ScriptEngine.run();
				break;
			case 2:
				if (UiHelper.pageBreaks[0] != null) {
					// Left soft or fire turns the page. Clearing the bits makes one press turn one
					// page, not one page per frame while the key is held, and passing the last
					// page closes the box.
					if (isKeyPressed(65536 | 16)) {
						keyState &= ~(65536 | 16);
						if (!UiHelper.nextPage(0)) {
							UiHelper.clearBox(0);
						}
					}
				} else if ((moveWaiter == null || moveWaiter.action != 97) && paletteTimer == 0) {
					// The wait ends once the box is closed, the waited actor has left action 97
					// and the flash is over; moveWaiter is dropped so the next pause starts clean.
					moveWaiter = null;
					ScriptEngine.resume();
					ScriptEngine.run();
				}
				break;
			case 3:
				ScriptEngine.start(ScriptEngine.nextScript);
				ScriptEngine.run();
				break;
		}
		// The world moves during scripts too, with fighting off, so scripted walks and states
		// still play.
		update();
		if (ScriptEngine.state == 0) {
			// Action 99 is death, which getUp sets at 0 hp. Death, or the end of the ending
			// script, goes back to the help, and the return skips drawing the game.
			if (player.action == 99 || ending) {
				setScene(2);
				return;
			}
			if (stageCleared()) {
				// With two stage widths, clearing stage 0 moves to stage 1, sets maxX to 240, puts
				// the player back at (0, 160) and runs script 1. Clearing stage 1 runs script 2,
				// the ending.
				if (UiHelper.stage < levelScrollOffsets.length - 1) {
					UiHelper.stage++;
					player.maxX = levelScrollOffsets[UiHelper.stage];
					player.setPosition(0, 160);
					camera.originX = 0;
					ScriptEngine.start(UiHelper.stage);
					ScriptEngine.run();
					player.knockback(60, 0, 0);
				} else {
					ending = true;
					ScriptEngine.start(levelScrollOffsets.length);
					ScriptEngine.run();
				}
			}
		}
		drawGame();
	}

	private void showHelp() {
		// Left soft pages forward and starts the game after the last page; up pages back.
		if (isKeyPressed(65536)) {
			keyState &= ~65536;
			if (!UiHelper.nextPage(1)) {
				UiHelper.clearBox(1);
				startGame();
				return;
			}
		} else if (isKeyPressed(1)) {
			keyState &= ~1;
			UiHelper.previousPage(1);
		}
		bufferGraphics.setColor(0x303030);
		bufferGraphics.fillRect(0, 0, 240, 320);
		bufferGraphics.setColor(0xF0E8D0);
		bufferGraphics.fillRect(4, 4, 232, 288);
		UiHelper.showBox(1, 0, false);
		UiHelper.drawText(bufferGraphics, new String(UiHelper.prompt), 120, 316, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF);
	}

	private void startGame() {
		// Score, stage, camera, enemies and flags are reset before script 0 runs, so the script's
		// setArea calls fill an empty pool.
		player = new Fighter(4, 0);
		player.setPosition(0, 160);
		player.maxX = levelScrollOffsets[0];
		player.groundOffset = 90;
		player.shapeW = 24;
		player.shapeH = 48;
		UiHelper.digits = new Actor(35, 0);
		score = 0;
		UiHelper.stage = 0;
		camera.originX = 0;
		clear();
		flags = new boolean[8];
		ScriptEngine.start(0);
		ScriptEngine.run();
	}

	private boolean stageCleared() {
		// True when every slot is empty, dead or holds an item (type 43); an empty pool counts as
		// cleared, so a stage with no placed fighter ends at once.
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null && enemies[i].action != 99 && enemies[i].type != 43) {
				return false;
			}
		}
		return true;
	}

	private Fighter actor(int id) {
		// Id 0 is the player and ids 1 to 6 are the enemy slots.
		return id == 0 ? player : enemies[id - 1];
	}

	void setScene(int scene) {
		// Scene 1 only makes a new splash. Any other scene drops the player so that nextFrame
		// shows the help, frees the images, reloads text and scripts, and lays the whole text out
		// in box 1; loadText must run before layoutBox, which reads UiHelper.text.
		this.scene = scene;
		if (scene == 1) {
			splash = new SplashScreen(this);
			return;
		}
		player = null;
		ending = false;
		shownImage = -1;
		UiHelper.releaseImages();
		UiHelper.loadText();
		ScriptEngine.load();
		UiHelper.layoutBox(1, UiHelper.text.toString(), 12, 12, 216, 276);
	}

	/**
	 * True if any of the given bits is set, so an OR of bits tests for either key.
	 */
	static boolean isKeyPressed(int key) {
		return (keyState & key) != 0;
	}

	static void clearKeyState() {
		keyState = 0;
	}

	boolean isLastKeyReleased() {
		return lastKeyReleased;
	}

	int getHoldTime() {
		return holdTime;
	}

	private int keyBit(int keyCode) {
		// The soft keys get bits 16 and 17, above the game bits 1, 2, 4, 8 and 16.
		if (keyCode == -6) {
			return 65536;
		}
		if (keyCode == -7) {
			return 131072;
		}
		// The number keys 2, 8, 4, 6 and 5 give the same bits as up, down, left, right and fire.
		int digit = "28465".indexOf(keyCode);
		// indexOf with an int looks for a char, and MIDP digit key codes equal the digits'
		// character codes: key 4 is at index 2 and gives bit 4 (left), and key 5 gives bit 16
		// (fire).
		if (digit >= 0) {
			return 1 << digit;
		}
		switch (getGameAction(keyCode)) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 4;
			case RIGHT:
				return 8;
			case FIRE:
				return 16;
		}
		// Keys with no game action give 0, which keyPressed ignores.
		return 0;
	}

	protected void keyPressed(int keyCode) {
		int key = keyBit(keyCode);
		if (key == 0) {
			return;
		}
		// walk reads the previous press's release and hold time, so it runs before this press is recorded.
		for (int dir = 0; dir < 4; dir++) {
			// A direction key turns or walks the player only while no script runs and the player's
			// action is 0 to 2; the right key's bit 8 matches direction 3.
			if (key == directionKeys[dir] && player != null && ScriptEngine.state == 0 && player.action <= 2) {
				player.walk(dir);
			}
		}
		// The bit stays set until the key is released or until the code acting on the press clears
		// it.
		keyState |= key;
		lastKeyReleased = false;
		pressFrame = frameCount;
	}

	protected void keyReleased(int keyCode) {
		keyState &= ~keyBit(keyCode);
		lastKeyReleased = true;
		holdTime = frameCount - pressFrame;
	}

	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// Script calls; actor ids are 0 for the player and n for enemies[n - 1].

	void showText(int who, String line, boolean typewriter) {
		// The box starts one line below 262, leaving that first line for the speaker name drawn at
		// 261, and always ends at 318: 262 + h + (56 - h).
		textSpeaker = who;
		textTyped = typewriter;
		UiHelper.layoutBox(0, line, 6, 262 + UiHelper.metrics[7], 228, 56 - UiHelper.metrics[7]);
	}

	void setVisible(int id, boolean on) {
		actor(id).animating = on;
	}

	void moveTo(short id, short x, short y, short speed, boolean wait) {
		// The actor faces its target, flipped when the target lies to the left, and walks in
		// action 97; with wait set, the script stays paused until the actor arrives.
		Fighter a = actor(id);
		a.targetX = x;
		a.targetY = y;
		a.speed = speed;
		a.setFlipped(x < a.posX);
		a.action = 97;
		a.setAnim(1);
		if (wait) {
			moveWaiter = a;
		}
	}

	void setValue(int index, short value) {
		// Any non-zero value sets the flag.
		flags[index] = value != 0;
	}

	void setArea(short id, short type, short lane, int y, short hp) {
		// The lane position counts from the left of the view, and the fighter is limited to the
		// current stage's width and replaces whatever held the slot.
		Fighter f = new Fighter(type, 0);
		f.setPosition(camera.originX + LayoutConstants.lanePositions[lane], y);
		f.hp = hp;
		f.maxHp = hp;
		f.minX = 0;
		f.maxX = levelScrollOffsets[UiHelper.stage];
		enemies[id - 1] = f;
		if (type >= 25 && type <= 33) {
			levelTarget = f;
		}
	}

	void clear() {
		// levelTarget is cleared too, so no grab outlives its fighter.
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = null;
		}
		levelTarget = null;
	}

	void fadeIn(int kind, int unused) {
		UiHelper.startTransition(kind, true, 0, 0);
	}

	void fadeOut(int kind, int unused) {
		UiHelper.startTransition(kind, false, 0, 0);
	}

	void setState(int id, short action) {
		actor(id).enterState(action);
	}

	void hideAll() {
		shownImage = -1;
	}

	void show(short id, boolean on) {
		// Turning a picture off clears whatever picture is shown, not only this id.
		shownImage = on ? id : -1;
	}

	static void setPaletteMode(boolean on) {
		// White or black covers the world area for the next 4 drawn frames.
		paletteColor = on ? 0xFFFFFF : 0;
		paletteTimer = 4;
	}

	static void stopPalette() {
		paletteTimer = 0;
	}

	static void resetPalette() {
		paletteTimer = 0;
	}

	/**
	 * The world update: every actor's action, the player's keys and the enemy AI while no script
	 * runs, the item, and the camera.
	 */
	void update() {
		// While a script runs, actions still play, but enemies do not seek the player, enemy
		// attacks land no hit and the player's keys are not read.
		boolean fight = ScriptEngine.state == 0;
		updateFighter(player, fight);
		for (int i = 0; i < enemies.length; i++) {
			Fighter e = enemies[i];
			if (e == null || e.action == 99) {
				continue;
			}
			updateFighter(e, fight);
			if (e.type == 43) {
				// An item is taken when the player's position lies inside its box, which is
				// centred on the item: it restores 50 hp through applyDamage's heal flag and is
				// removed.
				if (UiHelper.pointInRect(player.posX, player.posY, e.posX - e.boundsW / 2, e.posY - e.boundsH / 2, e.boundsW, e.boundsH)) {
					player.applyDamage(50, true);
					e.action = 99;
				}
			} else if (fight && e.action == 0) {
				// hitDelay holds an idle enemy still for that many frames.
				if (e.hitDelay > 0) {
					e.hitDelay--;
				} else {
					// Each idle frame the enemy turns to the player and steps toward the player's
					// y. More than 28 px away it walks 2 px; within 28 px it has a 1-in-12 chance
					// per frame to start attack 3. At (200, 170), with the player at (100, 160),
					// it moves to (198, 169).
					e.facing = e.horizontalDir(player.posX);
					e.setFlipped(e.facing == 1);
					e.approachY(player);
					if (Math.abs(e.posX - player.posX) > 28) {
						e.moveDir(e.facing, 2, 0, false, -1);
					} else if (UiHelper.randomInt(12) == 0) {
						e.enterState(3);
					}
				}
			}
		}
		if (fight && player.action != 99) {
			updatePlayer();
		}
		// The view centres on the player, held inside the stage: on stage 0 (right edge 480), a
		// player at x 400 gives 280, held to 240, and a player at x 50 gives 0.
		camera.originX = Math.max(0, Math.min(levelScrollOffsets[UiHelper.stage] - camera.width, player.posX - camera.width / 2));
	}

	private void updateFighter(Fighter a, boolean fight) {
		a.tickStun();
		switch (a.action) {
			// Action 97 is the scripted walk, which ends in action 0 on arrival.
			case 97:
				if (a.moveToTarget()) {
					a.enterState(0);
				}
				break;
			case 13:
				a.updateAttack();
				getUp(a);
				break;
			case 14:
			case 15:
				a.updateDrop(4, 12, 6, 2, 6);
				getUp(a);
				break;
			case 11:
				if (--a.tick <= 0) {
					a.tick = 0;
					a.enterState(0);
				}
				break;
			// Action 17 holds the grab until actionTimer passes 6, then the throw (13) plays.
			case 17:
				if (++a.actionTimer > 6) {
					a.enterState(13);
				}
				break;
			case 0:
			case 1:
			case 2:
				a.loopAnim();
				break;
			// Other actions play once. An enemy's attack 3 lands only when its animation ends,
			// unlike the player's, which strikes on its first tick.
			default:
				if (a.animEnded) {
					if (a != player && a.action == 3 && fight) {
						enemyStrike(a);
					}
					a.enterState(0);
				}
		}
	}

	private void getUp(Fighter a) {
		// When the drop reaches phase 4 and its wait is over, a fighter at 0 hp dies (99) and any
		// other gets up through action 11.
		if (a.phase == 4 && a.waitTimer == 0) {
			a.enterState(a.hp == 0 ? 99 : 11);
		}
	}

	private void enemyStrike(Fighter e) {
		// levelTarget grabs for 20 and throws; any other enemy hits for 10 and sends the player
		// into hit 9 or 10 at random, so 150 hp falls to 140. Nothing more follows a refused hit
		// or one that leaves 0 hp.
		boolean grab = e == levelTarget;
		if (e.canHit(player, grab) && player.applyDamage(grab ? 20 : 10, false) && player.hp > 0) {
			if (grab) {
				// The throw lands where the grab began.
				player.spawnY = player.posY;
				player.enterState(17);
			} else {
				player.enterState(9 + UiHelper.randomInt(2));
				player.knockIndex = 0;
			}
		}
	}

	private void updatePlayer() {
		// Returning at once keeps this frame from touching the player after the quit.
		if (isKeyPressed(131072)) {
			UiHelper.running = false;
			GMIDlet.quit();
			return;
		}
		if (player.action == 1 || player.action == 2) {
			// player.state holds the direction index, so walking or running goes on only while
			// that direction's key is held; a stun pauses the movement without ending it.
			if (!isKeyPressed(directionKeys[player.state])) {
				player.enterState(0);
			} else if (player.getStunTimer() == 0) {
				player.moveDir(player.state, player.moveSpeedX, player.moveSpeedY, false, -1);
			}
		}
		player.setFlipped(player.facing == 1);
		// Fire is used up per press. From actions 0 to 2 it starts attack 3, and during attacks 3
		// to 7 on the ground it chains to the next one, up to 8.
		if (isKeyPressed(16)) {
			keyState &= ~16;
			if (player.action <= 2) {
				player.enterState(3);
			} else if (player.action < 8 && player.landed) {
				player.enterState(player.action + 1);
			}
		}
		// Each attack strikes once, on its first tick (enterState sets actionTimer to -1).
		if (player.action >= 3 && player.action <= 8 && ++player.actionTimer == 0) {
			player.strikeEnemies();
			// Each enemy that strikeEnemies marked hurt is pushed along the player's facing and
			// unmarked; attacks 7 and 8 also knock a survivor down (14).
			for (int i = 0; i < enemies.length; i++) {
				Fighter e = enemies[i];
				if (e != null && e.hurt) {
					e.nudgeX(player.facing, 0);
					e.hurt = false;
					if ((player.action == 7 || player.action == 8) && e.hp > 0) {
						e.enterState(14);
					}
				}
			}
		}
		player.stepKnockback(player.facing == 1);
	}

	private void drawGame() {
		// Rows 0 to 150 and 150 to 240 get two fills, with lines every 60 px that scroll with the
		// camera: at originX 75 the first line sits at x -15, then 45, 105, 165 and 225.
		bufferGraphics.setColor(0x6080C0);
		bufferGraphics.fillRect(0, 0, 240, 150);
		bufferGraphics.setColor(0x806040);
		bufferGraphics.fillRect(0, 150, 240, 90);
		bufferGraphics.setColor(0x604830);
		for (int x = -(camera.originX % 60); x < 240; x += 60) {
			bufferGraphics.drawLine(x, 150, x, 239);
		}
		// Fighters draw themselves in update; the player goes first, so enemies overlap it.
		player.update();
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null && enemies[i].action != 99) {
				enemies[i].update();
			}
		}
		// The clip keeps the picture, the flash and the shake above the HUD; the picture is loaded
		// on first use.
		bufferGraphics.setClip(0, 0, 240, 240);
		if (shownImage >= 0) {
			if (UiHelper.images[shownImage] == null) {
				UiHelper.loadImage(shownImage);
			}
			bufferGraphics.drawImage(UiHelper.images[shownImage], 120, 120, Graphics.HCENTER | Graphics.VCENTER);
		}
		// Drawn after the picture, the flash covers it.
		if (paletteTimer > 0) {
			paletteTimer--;
			bufferGraphics.setColor(paletteColor);
			bufferGraphics.fillRect(0, 0, 240, 240);
		}
		if (shakeTimer > 0) {
			shakeTimer--;
			// copyArea shifts the drawn world by -4 on even counts of the timer and by +4 on odd
			// ones.
			int shake = shakeTimer % 2 == 0 ? -4 : 4;
			bufferGraphics.copyArea(0, 0, 240, 240, shakeX ? shake : 0, shakeY ? shake : 0, Graphics.TOP | Graphics.LEFT);
		}
		bufferGraphics.setClip(0, 0, 240, 320);
		// Below the world: a black bar, the score in 6 digits on the left and hp in 3 digits on
		// the right; the stage name goes on the world while no script runs.
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(0, 240, 240, 80);
		UiHelper.drawNumber(UiHelper.digits, score, 6, 4, 258, 0);
		UiHelper.drawNumber(UiHelper.digits, player.hp, 3, 200, 258, 0);
		if (ScriptEngine.state == 0) {
			UiHelper.drawOutlinedText(bufferGraphics, UiHelper.getAltText(UiHelper.stage), 120, 10, Graphics.TOP | Graphics.HCENTER, 0, 0xFFFFFF);
		}
		// The box background matches the layout from showText, the speaker name sits yellow on the
		// line above, and the text is typed out when showText asked for it.
		if (UiHelper.pageBreaks[0] != null) {
			bufferGraphics.setColor(0xF0E8D0);
			bufferGraphics.fillRect(2, 262 + UiHelper.metrics[7], 236, 56 - UiHelper.metrics[7]);
			UiHelper.drawText(bufferGraphics, UiHelper.getPrimaryText(textSpeaker), 4, 261, Graphics.TOP | Graphics.LEFT, 0xFFFF00);
			UiHelper.drawBoxText(0, 0, textTyped);
		}
		// Drawn last, the transition covers the world, the HUD and the box, and stops once done.
		if (UiHelper.transitionActive) {
			UiHelper.drawTransition();
			if (UiHelper.isTransitionDone()) {
				UiHelper.stopTransition();
			}
		}
	}
}
