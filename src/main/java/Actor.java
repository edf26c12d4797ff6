/**
 * Animated game object. setSprite and setAnim bind it to a sprite sheet shared by sprite id and
 * pick an animation, and animate draws the current frame's pieces and steps through frames on a
 * per-frame tick delay. Each frame change reloads that frame's hit, attack and body boxes.
 * Movement helpers keep posX inside minX and maxX. updateAttack and updateDrop are phase machines
 * that move along parabolic arcs driven by phaseTimer. A stun timer pauses frame advance until it
 * runs out.
 */
public class Actor {

	private int spriteId;
	/**
	 * Stays null until setSprite gets non-negative ids, and setAnim with a non-negative id reads
	 * it, so that call must come first.
	 */
	SpriteData sheet = null;
	/**
	 * Group index into the sheet for the frame being shown; -1 means nothing is drawn and animate
	 * returns at once.
	 */
	private int frame;

	int animId;

	/**
	 * Index within the current animation; -1 once the animation is cleared.
	 */
	int animPos;

	private int animLength;

	/**
	 * Number of animate calls each frame stays up, taken from the sheet's per-frame flag;
	 * frameTimer counts up toward it.
	 */
	private byte frameDelay;
	private byte frameTimer;

	/**
	 * World coordinates; drawing subtracts the camera origin to get screen coordinates.
	 */
	int posX;
	int posY;

	int targetX;
	int targetY;

	int moveSpeedX;
	int moveSpeedY;

	int speed = 10;

	int hp;
	int maxHp;

	int state;
	int lastVertical;
	int lastHorizontal;
	int facing;

	boolean animEnded = false;
	boolean paused = false;

	private boolean looping = true;

	boolean flipped = false;
	boolean animating = true;

	private short hitPartCount;
	private short attackPartCount;
	private short bodyPartCount;
	private short[] hitParts;
	int hitW;
	int hitH;
	private short[] attackParts;
	private int attackW;
	private short[] bodyParts;
	private int bodyW;

	int type;
	int action;
	int prevAction;
	int actionTimer;
	/**
	 * -1 means no knockback runs; stepKnockback walks it through knockSteps and stops once it
	 * passes the last entry.
	 */
	int knockIndex = -1;
	int bodyHeight = 40;
	int bodyOffset = 20;
	int spawnX;
	int spawnY;
	/**
	 * Secondary actor drawn at anchorX/anchorY by update, mirrored or not depending on type.
	 */
	Actor attachment;
	boolean alive;
	/**
	 * Baseline the jump arcs in updateAttack and updateDrop rise from and land back on.
	 */
	int groundY;
	int waitTimer;
	int phase;
	int phaseTimer;
	int dir;
	int tick;
	int anchorX;
	int anchorY;
	int boundsW;
	int boundsH;
	int shapeW;
	int shapeH;
	int hitboxW;
	int hitboxH;
	int minX;
	int maxX;
	int groundOffset;

	/**
	 * A negative value turns off the countdown in tickStun, so the pause it set stays until
	 * something else changes it.
	 */
	private int stunTimer;

	// horizontal offsets applied per knockback step
	private int[] knockSteps = { 3, -1, -1, -1, 2 };

	public Actor() {
	}

	public Actor(int spriteId, int animId) {
		this();
		setSprite(spriteId, animId);
	}

	/**
	 * type is recorded even when an id is negative, while the sheet and animation are then left as
	 * they were.
	 */
	final void setSprite(int spriteId, int animId) {
		// Sheets are loaded lazily and shared through UiHelper.sheets by sprite id.
		if ((spriteId >= 0) && (UiHelper.sheets[spriteId] == null)) {
			UiHelper.loadSheet(spriteId);
		}

		type = spriteId;
		if ((spriteId < 0) || (animId < 0)) {
			return;
		}

		this.spriteId = spriteId;
		sheet = UiHelper.sheets[this.spriteId];
		setAnim(animId);
	}

	/**
	 * A negative id clears the frame and every box list, so nothing is drawn or hit-tested until a
	 * real animation is set.
	 */
	final void setAnim(int animId) {
		animEnded = false;
		if (animId < 0) {
			this.animId = -1;
			animLength = 0;
			animPos = -1;
			frame = -1;
			clearParts();
			// Delay and timer both become 1, so a later animation starts advancing on the very
			// next animate call.
			frameDelay = (frameTimer = 1);
			return;
		}

		this.animId = animId;
		animLength = sheet.animFrames[animId].length;
		animPos = 0;
		frame = sheet.getFrame(this.animId, animPos);
		frameDelay = (byte)sheet.getFlag(this.animId, animPos);
		loadParts(frame, 0);
	}

	final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	final void setPaused(int pause) {
		paused = (pause != 0);
	}

	private void clearParts() {
		hitParts = null;
		attackParts = null;
		bodyParts = null;
		bodyPartCount = 0;
		attackPartCount = 0;
		hitPartCount = 0;
	}

	/**
	 * Each box is four shorts with width at index 2 and height at index 3. Only the first box of
	 * each kind sets hitW/hitH, attackW and bodyW. An empty list in the sheet is a one-element
	 * array, so length / 4 gives a count of 0 and the widths stay 0.
	 */
	private void loadParts(int id, int unused) {
		if (id < 0) {
			clearParts();
			return;
		}

		hitParts = sheet.hitBoxes[id];
		hitPartCount = (short)(hitParts.length / 4);
		attackParts = sheet.attackBoxes[id];
		attackPartCount = (short)(attackParts.length / 4);
		bodyParts = sheet.bodyBoxes[id];
		bodyPartCount = (short)(bodyParts.length / 4);

		hitH = 0;hitW = 0;
		if (hitPartCount > 0) {
			hitW = hitParts[2];
			hitH = hitParts[3];
		}

		attackW = 0;
		if (attackPartCount > 0) {
			attackW = attackParts[2];
		}

		bodyW = 0;
		if (bodyPartCount <= 0) {
			return;
		}
		bodyW = bodyParts[2];
	}

	public final void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}

	/**
	 * Drawing and frame advance happen only on even tick values. The attachment is drawn after
	 * this actor, so it appears on top.
	 */
	public void update() {
		try {
			if (tick % 2 == 0)
				animate(posX - UiHelper.screen.camera.originX, posY - UiHelper.screen.camera.originY);
			if (attachment != null) {
				// Types below 25 face the same way as their attachment; the rest draw it mirrored.
				if (type < 25) {
					attachment.flipped = flipped;
				} else {
					attachment.flipped = (!flipped);
				}
				attachment.animate(anchorX -
						UiHelper.screen.camera.originX, anchorY - UiHelper.screen.camera.originY);
				// In this case the attachment is drawn a second time, mirrored the other way, so
				// it shows on both sides.
				if ((type == 30) && (action == 12) && (phase > 2)) {
					attachment.flipped = (!attachment.flipped);
					attachment.animate(
							anchorX - UiHelper.screen.camera.originX,
							anchorY - UiHelper.screen.camera.originY);
				}
			}

			// Types 36 to 45, except 41 and 43, get a blinking red marker above the head while at
			// full hp. elapsedMs % 10 must be 6 to 9, so it shows four tenths of the time.
			if (type >= 36 && type <= 45 && type != 41 && type != 43 && hp == maxHp && UiHelper.elapsedMs % 10L > 5L) {
				int x = posX - UiHelper.screen.camera.originX;
				int y = posY - UiHelper.screen.camera.originY - bodyOffset - 20;
				// The clip is reset to the full 240 by 240 buffer so the marker is not cut off by
				// an earlier clip.
				MainGameCanvas.bufferGraphics.setClip(0, 0, 240, 240);
				MainGameCanvas.bufferGraphics.setColor(0xFF0000);
				MainGameCanvas.bufferGraphics.fillRect(x - 5, y, 10, 10);
				MainGameCanvas.bufferGraphics.fillTriangle(x, y + 20, x - 10, y + 10, x + 10, y + 10);
				MainGameCanvas.bufferGraphics.setColor(0xFFFFFF);
				MainGameCanvas.bufferGraphics.drawLine(x - 5, y, x - 5, y + 10);
				MainGameCanvas.bufferGraphics.drawLine(x + 5, y, x + 5, y + 10);
				MainGameCanvas.bufferGraphics.drawLine(x, y + 20, x - 10, y + 10);
				MainGameCanvas.bufferGraphics.drawLine(x, y + 20, x + 10, y + 10);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * groupRects[frame] holds four shorts per piece: box index, x offset, y offset and transform.
	 * Each box is five shorts: the image index, then four values passed on to drawSprite. Masking
	 * with 0xFFFF reads them as unsigned.
	 */
	public final void animate(int x, int y) {
		try {
			if (frame < 0) {
				return;
			}

			if (animating) {
				SpriteData sprite = sheet;
				for (int i = 0; i < sprite.groupRects[frame].length;) {
					int box = sprite.groupRects[frame][i] & 0xFFFF;
					short offsetX = sprite.groupRects[frame][(i + 1)];
					short offsetY = sprite.groupRects[frame][(i + 2)];
					short transform = sprite.groupRects[frame][(i + 3)];
					int image = sprite.boxes[(box * 5)] & 0xFFFF;
					UiHelper.drawSprite(x, y, offsetX, offsetY, sprite.boxes[(box * 5 + 1)] & 0xFFFF, sprite.boxes[(box * 5 + 2)] & 0xFFFF, sprite.boxes[(box * 5 + 3)] & 0xFFFF, sprite.boxes[(box * 5 + 4)] & 0xFFFF, transform, image, flipped);
					i += 4;
				}

			}

			if (!paused) {
				if ((animPos >= 0) && (frame >= 0)) {
					// With delay 3 and timer 1, the calls go timer 2, timer 3, then advance with
					// timer back to 1, so each frame lasts three calls.
					if (frameTimer >= frameDelay) {
						animPos += 1;
						frameTimer = 1;
					} else {
						frameTimer = (byte)(frameTimer + 1);
					}

					// Past the end, the animation holds its last frame and flags animEnded;
					// loopAnim is what restarts it.
					if (animPos >= animLength) {
						animPos -= 1;
						animEnded = true;
					}

					frame = sheet.getFrame(animId, animPos);
					frameDelay = (byte)sheet.getFlag(animId, animPos);
					loadParts(frame, 0);

				} else {
					animLength = 0;
					animPos = -1;
					frame = -1;
					animEnded = true;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Action 97 means heading for targetX/targetY; arriving switches to 98 and returns true once,
	 * and every other case returns false.
	 */
	public final boolean moveToTarget() {
		if (action != 97) {
			return false;
		}

		if ((posX == targetX) && (posY == targetY)) {
			action = 98;
			return true;
		}

		// step is computed in 16.16 fixed point
		UiHelper.computeMove(posX, posY, targetX, targetY, speed);
		// + binds tighter than >>, so this is ((posX << 16) + stepX) >> 16. With posX 10 and stepX
		// 0x18000, meaning 1.5, the result is 11, and the fraction is dropped on each call.
		posX = ((posX << 16) + UiHelper.stepX >> 16);
		posY = ((posY << 16) + UiHelper.stepY >> 16);
		return false;
	}

	/**
	 * A negative index picks a random frame. An index past the end clamps to the last frame, so
	 * with 4 frames setFrame(6) shows frame 3 and sets animEnded. Returns the sheet group now
	 * shown.
	 */
	final int setFrame(int frameIndex) {
		if (frameIndex < 0) {
			frameIndex = UiHelper.randomInt(animLength);
		}
		animPos = frameIndex;
		if (animPos >= animLength) {
			animPos = (animLength - 1);
			animEnded = true;
		}
		frame = sheet.getFrame(animId, animPos);
		frameDelay = (byte)sheet.getFlag(animId, animPos);
		loadParts(frame, 0);
		return frame;
	}

	/**
	 * Does nothing unless the animation has ended and looping is on; then it jumps back to frame
	 * 0.
	 */
	public final void loopAnim() {
		if ((animEnded) && (looping)) {
			animPos = 0;
			frame = sheet.getFrame(animId, animPos);
			animEnded = false;
		}
	}

	final void nudgeX(int direction, int magnitude) {
		// Direction 1 shifts 6 pixels left and any other value 6 right, kept within minX..maxX.
		posX = Math.max(minX, Math.min(maxX, posX + (direction == 1 ? -6 : 6)));
	}

	/**
	 * Directions: 1 is left, 3 right, 0 up, 2 down; when equal the last direction taken that way is returned.
	 */
	final int horizontalDir(int x) {
		if (posX > x)
			return 1;
		if (posX < x) {
			return 3;
		}

		return lastHorizontal;
	}

	final int verticalDir(int y) {
		if (posY > y)
			return 0;
		if (posY < y) {
			return 2;
		}

		return lastVertical;
	}

	/**
	 * outward adds the step offsets and otherwise subtracts them. The five steps sum to a net 2
	 * pixels, with posX kept 5 pixels inside each limit.
	 */
	final void stepKnockback(boolean outward) {
		if ((knockIndex < 0) || (knockIndex > knockSteps.length - 1)) {
			return;
		}

		posX += (outward ? knockSteps[knockIndex] : -knockSteps[knockIndex]);
		posX = Math.max(posX, minX + 5);
		posX = Math.min(posX, maxX - 5);
		knockIndex += 1;
	}

	/**
	 * Types 30 to 33 swap in limits for this one call: a span two camera widths wide ending at the
	 * stage's scroll offset. useOverride replaces the limit on the side being moved toward with
	 * ox. The saved limits are restored at the end.
	 */
	public final void moveDir(int dir, int dx, int dy, boolean useOverride, int ox) {
		int savedMinX = minX;
		int savedMaxX = maxX;
		if ((type >= 30) && (type <= 33)) {
			minX = (UiHelper.screen.levelScrollOffsets[UiHelper.stage] - 2 * UiHelper.screen.camera.width);
			maxX = UiHelper.screen.levelScrollOffsets[UiHelper.stage];
		}

		switch (dir) {
			case 1:
				posX = Math.max(useOverride ? ox : minX, Math.min(maxX, posX - dx));
				break;
			case 3:
				posX = Math.max(minX, Math.min(useOverride ? ox : maxX, posX + dx));
				break;
			case 0:
				// The upward floor is 240 - groundOffset + bodyOffset / 2; for example,
				// groundOffset 100 and bodyOffset 20 give 150.
				posY = Math.max(useOverride ? ox : 240 - groundOffset + bodyOffset / 2, posY - dy);
				if (posY > 240) {
					posY = 240;
				}
				break;
			case 2:
				posY = Math.min(useOverride ? ox : 240, posY + dy);
		}

		minX = savedMinX;
		maxX = savedMaxX;
	}

	/**
	 * Charge for action 13: wait, dash 40 pixels per call toward dir until a wall, settle, hop
	 * back the opposite way (4 - dir swaps 1 and 3), then hold frame 2.
	 */
	public final void updateAttack() {
		if (action != 13) {
			return;
		}

		if (waitTimer != 0) {
			waitTimer = Math.max(0, waitTimer - 1);
		}

		switch (phase) {
			case 0:
				setFrame(0);
				if (waitTimer == 0) {
					setFrame(3);
					groundY = spawnY;
					if (prevAction < 11) {
						posY -= 10;
						if (type == 5) {
							posY -= 20;
						}
					}
					phaseTimer = 0;
					phase += 1;
				}
				break;
			case 1:
				setFrame(3);
				moveDir(dir, 40, 0, false, -1);
				// Walls sit 35 pixels inside minX and maxX; touching one shakes the screen and
				// moves to the fall phase.
				posX = Math.max(minX + 35, Math.min(maxX - 35, posX));
				if ((posX == minX + 35) || (posX == maxX - 35)) {
					UiHelper.screen.shakeX = true;
					UiHelper.screen.shakeY = false;
					UiHelper.screen.shakeTimer = 2;
					setFrame(1);
					phase += 1;
					phaseTimer = 0;
				}
				break;
			case 2:
				if (posY != groundY) {
					posY = Math.min(groundY - (40 * phaseTimer - phaseTimer * phaseTimer * 6 / 2), groundY);
					moveDir(4 - dir, 2, 0, false, -1);
				} else {
					waitTimer = 2;
					phaseTimer = 0;
					phase += 1;
				}
				break;
			case 3:
				setFrame(1);
				moveDir(4 - dir, 4, 0, false, -1);
				// Height is 20t - 3t². At t = 1 the actor is 17 up, at t = 6 it is 12 up, and at t
				// = 7 the result is -7, so it lands and waits 8 plus a random extra.
				posY = Math.min(groundY - (20 * phaseTimer - phaseTimer * phaseTimer * 6 / 2), groundY);
				if ((phaseTimer > 0) && (posY == groundY)) {
					waitTimer = (8 + UiHelper.randomBetween(0, 5));
					phaseTimer = 0;
					phase += 1;
				}
				phaseTimer += 1;
				break;
			case 4:
				setFrame(2);
		}
	}

	/**
	 * Bounce for any caller: a first hop of height riseSpeed·t - gravity·t²/2, a short wait, then
	 * a second hop using the bounce speeds. Hitting either wall reverses dir, and the end is a
	 * random wait holding frame 2.
	 */
	final void updateDrop(int speedX, int riseSpeed, int gravity, int bounceSpeedX, int bounceRiseSpeed) {
		if (waitTimer != 0) {
			waitTimer = Math.max(0, waitTimer - 1);
		}

		switch (phase) {
			case 0:
				setFrame(0);
				if (waitTimer == 0) {
					// groundY is taken from the current height only after these earlier actions,
					// or after 14 when no ground has been set yet (0).
					if ((prevAction < 13) || (prevAction == 16)) {
						groundY = posY;
					} else if ((prevAction == 14) && (groundY == 0)) {
						groundY = posY;
					}

					phaseTimer = 0;
					phase += 1;
				}
				break;
			case 1:
				if (phaseTimer > 1) {
					setFrame(1);
				} else {
					setFrame(0);
				}
				posX = Math.max(minX + 35,
						Math.min(maxX - 35, posX + (dir == 1 ? -speedX : speedX)));
				if ((posX == minX + 35) || (posX == maxX - 35)) {
					dir = (4 - dir);
				}
				posY = Math.min(groundY - (
						riseSpeed * phaseTimer - phaseTimer * phaseTimer * gravity / 2), groundY);
				if ((phaseTimer > 0) && (posY == groundY)) {
					waitTimer = 2;
					phaseTimer = 0;
					phase += 1;
				}
				phaseTimer += 1;
				break;
			case 2:
				setFrame(2);
				if (waitTimer == 0) {
					groundY = posY;
					phaseTimer = 0;
					phase += 1;
				}
				break;
			case 3:
				setFrame(1);
				posX = Math.max(minX + 35,
						Math.min(maxX - 35, posX + (dir == 1 ? -bounceSpeedX : bounceSpeedX)));
				if ((posX == minX + 35) || (posX == maxX - 35)) {
					dir = (4 - dir);
				}
				posY = Math.min(groundY - (
						bounceRiseSpeed * phaseTimer - phaseTimer * phaseTimer * gravity / 2), groundY);
				if ((phaseTimer > 0) && (posY == groundY)) {
					waitTimer = (8 + UiHelper.randomBetween(0, 5));
					phaseTimer = 0;
					phase += 1;
				}
				phaseTimer += 1;
				break;
			case 4:
				setFrame(2);
		}
	}

	final int getStunTimer() {
		return stunTimer;
	}

	/**
	 * Counts down by one per call and unpauses on reaching 0.
	 */
	final void tickStun() {
		if (stunTimer < 0) {
			return;
		}
		stunTimer = Math.max(0, stunTimer - 1);
		if (stunTimer == 0)
			setPaused(0);
	}

	/**
	 * A running stun cannot be replaced. A duration of 0 or less pauses nothing.
	 */
	final void setStun(int duration) {
		if (stunTimer > 0) {
			return;
		}
		stunTimer = duration;
		if (stunTimer > 0) {
			setPaused(1);
		}
	}

	/**
	 * Returns false outright for targets whose type and action make them immune. Otherwise it
	 * tests rectangle overlap: the target's shape or centered bounds against this actor's hitbox.
	 */
	final boolean canHit(Actor actor, boolean againstShape) {
		// Types 4 and 5 can only be hit in actions up to 8, or in action 17.
		if ((actor.type == 4) || (actor.type == 5)) {
			if ((actor.action > 8) && (actor.action != 17)) {
				return false;
			}
		}
		else if ((actor.type >= 25) && (actor.type <= 33) && (actor.type != 27)) {
			if ((actor.action >= 3) && (actor.action <= 8)) {
				return false;
			}
		} else if (actor.type == 42) {
			return false;
		}

		// This variant tests a box three hitbox heights above the feet against the target's shape;
		// the other tests centered bounds, with facing 1 reaching left.
		if (againstShape)
			switch (facing) {
				case 1:
					switch (actor.facing) {
						// A target facing 1 has its shape extending right from its posX; any other
						// facing extends it left.
						case 1:
							return UiHelper.rectsOverlap(
									posX - hitboxW, posY - hitboxH * 3, hitboxW, hitboxH,
									actor.posX, actor.posY - actor.shapeH, actor.shapeW, actor.shapeH);
						default:
							return UiHelper.rectsOverlap(
									posX - hitboxW, posY - hitboxH * 3, hitboxW, hitboxH,
									actor.posX - actor.shapeW, actor.posY - actor.shapeH, actor.shapeW, actor.shapeH);
					}
				default:
					switch (actor.facing) {
						case 1:
							return UiHelper.rectsOverlap(
									posX, posY - hitboxH * 3, hitboxW, hitboxH,
									actor.posX, actor.posY - actor.shapeH, actor.shapeW, actor.shapeH);
						default:
							return UiHelper.rectsOverlap(
									posX, posY - hitboxH * 3, hitboxW, hitboxH,
									actor.posX - actor.shapeW, actor.posY - actor.shapeH, actor.shapeW, actor.shapeH);
					}
			}
		switch (facing) {
			case 1:
				return
						UiHelper.rectsOverlap(
								actor.posX - actor.boundsW / 2, actor.posY - actor.boundsH / 2, actor.boundsW, actor.boundsH,
								posX - hitboxW, posY - hitboxH / 2, hitboxW, hitboxH);
			default:
				return
						UiHelper.rectsOverlap(
								actor.posX - actor.boundsW / 2, actor.posY - actor.boundsH / 2, actor.boundsW, actor.boundsH,
								posX, posY - hitboxH / 2, hitboxW, hitboxH);
		}
	}

	/**
	 * Closes the vertical gap by one pixel per call.
	 */
	final void approachY(Actor target) {
		if (posY > target.posY) {
			posY -= 1;
		} else if (posY < target.posY)
			posY += 1;
	}
}
