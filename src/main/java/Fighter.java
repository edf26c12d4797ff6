/**
 * Fighter built on Actor. walk turns key input into setState, which records the direction and
 * calls enterState, and enterState picks the action, animation and movement speeds. applyDamage
 * and strikeEnemies carry out combat against the screen's enemy list. knockback starts action 97,
 * which Actor.moveToTarget then carries to the target point.
 */
public final class Fighter extends Actor {

	/**
	 * One-shot animation drawn over the fighter and dropped once it ends.
	 */
	Actor	overlay;
	int		hitDelay;
	boolean hurt;
	int		comboIndex;
	private int hitCount;

	int	 lastAction;
	boolean landed;
	boolean flashing;

	public Fighter(int fightertype, int type) {
		super(fightertype, 0);
		hp = 150;
		maxHp = 150;
		// Type 4 gets wider bounds and a wider hitbox but shorter bounds than the other types.
		boundsW = (this.type == 4) ? 28 : 26;
		boundsH = (this.type == 4) ? 12 : 16;
		hitboxW = (this.type == 4) ? 38 : 30;
		hitboxH = 12;
	}

	public final void walk(int direction) {
		setStun(0);

		// A new direction only turns; the second press of the same direction is what can
		// start the follow-up action.
		if (state != direction) {
			setState(direction, 0);
			return;
		}

		// A quick second press, with the key released after at most 2 ticks of hold while walking
		// or running, gives action 2. It gives action 1 instead when the level target is type 30
		// to 33 and its matching screen flag is unset.
		if (UiHelper.screen.isLastKeyReleased() && UiHelper.screen.getHoldTime() <= 2 &&
				(prevAction == 1 || prevAction == 2)) {
			boolean isSpecial = false;

			if (UiHelper.screen.levelTarget != null) {
				switch (UiHelper.screen.levelTarget.type) {
					case 30: isSpecial = !UiHelper.screen.flags[2]; break;
					case 31: isSpecial = !UiHelper.screen.flags[4]; break;
					case 32: isSpecial = !UiHelper.screen.flags[5]; break;
					case 33: isSpecial = !UiHelper.screen.flags[7]; break;
				}
			}

			lastAction = -1;

			if (isSpecial) {
				setState(direction, 1);
			} else {
				setState(direction, 2);
			}
		} else {
			setState(direction, 1);
		}
	}

	public final void setState(int direction, int newAction) {
		state = direction;
		switch (state) {
			case 0:
			case 2:
				lastVertical = state;
				break;
			default:
				lastHorizontal = state;
				facing = state;
		}

		enterState(newAction);
	}

	/**
	 * Re-entering the current action is ignored. Actions 13 to 15 share animation 13 and reset the
	 * combo, 16 uses animation 1, and 17 turns to face the level target.
	 */
	public final void enterState(int newAction) {
		if (newAction == action) {
			return;
		}

		if ((attachment != null) && (newAction != 9) && (newAction != 10)) {
			attachment = null;
		}

		int animId;

		switch (newAction) {
			case 13:
			case 14:
			case 15:
				hitCount = 0;
				comboIndex = 0;
				animId = 13;
				phase = 0;
				waitTimer = 2;
				dir = 4 - facing;
				break;
			case 16:
				animId = 1;
				break;
			case 17:
				// Requires levelTarget to be non-null; facing is set opposite to the target's
				// facing, since directions pair as 1/3 and 0/2 around 4.
				lastHorizontal = 4 - UiHelper.screen.levelTarget.facing;
				facing = lastHorizontal;
				groundY = posY;
				animId = 13;
				break;
			default:
				animId = newAction;
		}

		if (newAction == 1) {
			speed = 6;
			moveSpeedX = 6;
			moveSpeedY = 3;
		} else if (newAction == 2) {
			speed = 10;
			moveSpeedX = 10;
			moveSpeedY = 5;
		} else if (newAction == 7) {
			moveSpeedX = 2;
			if (this.type == 5) {
				moveSpeedX = 0;
			}
		} else if (newAction == 8) {
			hitDelay = 6;
			moveSpeedX = 12;
			moveSpeedY = 6;
		} else {
			// hitCount counts entries into 9 and 10 since the last reset by actions 3 to 8 or 13
			// to 15. The fourth entry switches to 15, and the return skips the rest because that
			// call has already set the action.
			if (newAction == 9 || newAction == 10) {
				hitCount++;
				if (hitCount >= 4) {
					enterState(15);
					return;
				}

				comboIndex = 0;
				if (attachment != null) {
					if (attachment.animId != 2) {
						attachment = null;
						System.gc();
					} else {
						attachment.animPos = 0;
					}
				}
				if (attachment == null) {
					// Hit effect from sprite 34, animation 2, drawn 52 pixels above the feet.
					attachment = new Actor(34, 2);
				}
				anchorX = posX;
				anchorY = posY - 52;
			}
			moveSpeedY = 0;
			moveSpeedX = 0;
			if (newAction == 16) {
				moveSpeedX = 6;
				moveSpeedY = 3;
			}
			if (newAction >= 3 && newAction <= 8) {
				hitCount = 0;
				landed = false;
				groundY = posY;
			}
			if (newAction == 11) {
				tick = 24;
			}
		}

		prevAction = action;
		action = newAction;
		actionTimer = -1;
		// Action 99 keeps whatever animation is already playing.
		if (newAction != 99) {
			setAnim(animId);
		}
	}

	public final void update() {
		super.update();

		if (overlay != null) {
			overlay.animate(posX - UiHelper.screen.camera.originX, posY - UiHelper.screen.camera.originY);
			if (overlay.animEnded) {
				overlay = null;
			}
		}
	}

	/**
	 * byItem heals, capped at maxHp. Otherwise damage is ignored during action 11.
	 */
	public final boolean applyDamage(int power,boolean byItem) {

		if(byItem){
			hp = Math.min(maxHp, hp+power);
			return true;
		}

		if (action == 11) {
			return false;
		}

		// one fifth of the power, rounded up, at least 1
		int defense = (power << 1) / 10;
		if (defense > 0) {
			if ((power << 1) % 10 != 0) {
				defense++;
			}
		} else {
			defense = 1;
		}

		// For example, power 20 gives defense 4, and with selectedItem 3 the attack is 20 + 2·4 =
		// 28. With selectedItem 1 the attack equals the power.
		int attack = power + (UiHelper.screen.selectedItem - 1) * defense;

		hp = Math.max(0, hp - attack);
		if (hp == 0) {
			// If levelTarget is another fighter already at 0 hp this one is kept at 1 hp, which then makes the
			// next check return early.
			if ((UiHelper.screen.levelTarget != null) && (UiHelper.screen.levelTarget != this) && (UiHelper.screen.levelTarget.hp == 0)) {
				hp = 1;
			}
			if ((prevAction == 14) || (prevAction == 13) || (action == 14) || (action == 13) || (hp != 0)) {
				return true;
			}
			enterState(15);
		} else {
			hitDelay = 10;
			hurt = true;
		}

		return true;
	}

	/**
	 * Starts a move to (x, 160) at speed 6 that moveToTarget consumes. It is skipped if already
	 * moving or already there.
	 */
	final void knockback(int x, int vx, int vy) {
		if ((action == 97) || ((posX == x) && (posY == 160))) {
			return;
		}

		targetX = x;
		flashing = true;
		targetY = 160;
		action = 97;
		speed = 6;
		setAnim(1);
	}

	/**
	 * Scans enemies within 64 pixels of the camera span. Action 99 ones are removed; only those in
	 * action 0 that canHit reaches take damage: 40 or 35 during actions 7 and 8, else 20 or 15,
	 * depending on playerDirection. Each hit adds 5 points and stuns this fighter for 3 ticks.
	 */
	final void strikeEnemies() {
		for (int i = 0; i < UiHelper.screen.enemies.length; i++) {
			if ((UiHelper.screen.enemies[i] != null) &&
					(UiHelper.screen.enemies[i].posX >= UiHelper.screen.camera.originX - 64) &&
					(UiHelper.screen.enemies[i].posX <= UiHelper.screen.camera.originX + UiHelper.screen.camera.width + 64) &&
					(UiHelper.screen.enemies[i].type != 42)) {
				if (UiHelper.screen.enemies[i].action == 99) {
					UiHelper.screen.enemies[i] = null;
				} else {
					if ((UiHelper.screen.enemies[i].action != 0) || (UiHelper.screen.enemies[i].type == 43) || !canHit(UiHelper.screen.enemies[i], false)) {
						continue;
					}
					moveSpeedY = 0;
					moveSpeedX = 0;
					UiHelper.screen.score += 5L;
					landed = true;
					int attack;
					if ((action == 7) || (action == 8)) {
						attack = (UiHelper.screen.playerDirection == 0) ? 40 : 35;
					} else {
						attack = (UiHelper.screen.playerDirection == 0) ? 20 : 15;
					}
					UiHelper.screen.enemies[i].applyDamage(attack,false);
					setStun(3);
					if (UiHelper.screen.enemies[i].type != 42) {
						if ((UiHelper.screen.enemies[i].attachment != null) &&
								(UiHelper.screen.enemies[i].attachment.animId != 2)) {
							UiHelper.screen.enemies[i].attachment = null;
							System.gc();
						}
						if (UiHelper.screen.enemies[i].attachment == null) {
							UiHelper.screen.enemies[i].attachment = new Actor(34, 2);
						}
						UiHelper.screen.enemies[i].anchorX = UiHelper.screen.enemies[i].posX;
						UiHelper.screen.enemies[i].anchorY = UiHelper.screen.enemies[i].posY - 25;
					}
				}
			}
		}
	}
}
