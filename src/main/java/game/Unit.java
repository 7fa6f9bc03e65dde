/*
 * Runs one non-player actor on team 1 for each game tick. load reads its setup from a byte record.
 * update chooses work by the stage's state. move applies velocity, resolves tile collisions and
 * keeps a paired shadow sprite under the unit. Types 11 to 15 run scripted phases and stage modes.
 * Other types share the static slots table, where each active unit records a planned move so
 * chooseAction can spread units around the target. aiState steps through waiting (0), cooldown
 * (1), choosing (2), attacking (3), reacting to a hit (4) and dying (5). load must run before
 * update or move, because it sets target, slotIndex and the fixed-point ranges.
 */
package game;

public final class Unit extends Actor {

	/**
	 * Indexed by type. In the attack phase of ordinary types, the entry is ORed with facing to
	 * give the missile spawn kind.
	 */
	private static final byte[] kindGroup = new byte[]{0, 0, 0, 0, 2, 1, 2, 0, 0, 1, 0};
	/**
	 * Indexed by type. Value 0 gives ranges of 30 and 60 px at load, and value 1 gives 50 and 70
	 * px. chooseAction also branches on it, and load copies it into column 2 of the unit's slot.
	 */
	private static final byte[] moveMode = new byte[]{0, 0, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 0, 0, 0, 0};
	/**
	 * Indexed by type, it selects the speedTable row. Row 0 moves 3072 horizontally and 2048
	 * vertically per tick; row 1 moves 2560 and 1536.
	 */
	private static final byte[] dirGroup = new byte[]{0, 0, 0, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 0, 0, 1};
	/**
	 * Paired with spawnOffsetY. Only the first five pairs are read, as lane offsets for the type
	 * 15 bolt volley. 20480 is 20 px and 81920 is 80 px.
	 */
	private static final int[] spawnOffsetX = new int[]{-20480, -81920, -20480, 20480, 81920, 20480};
	private static final int[] spawnOffsetY = new int[]{-20480, 0, 20480, 20480, 0, -20480};
	/**
	 * Indexed by type - 11, so only special types read it.
	 */
	public static final byte[] healthTable = new byte[]{20, 20, 30, 40, 50};
	/**
	 * Indexed [dirGroup[type]][axis]: axis 0 is horizontal speed and axis 1 is vertical speed,
	 * both in fixed point.
	 */
	private static final int[][] speedTable = new int[][]{{3072, 2048}, {2560, 1536}};
	/**
	 * Indexed by variant. -1 means this variant never calls reinforcements; otherwise the value is
	 * the row of reinforcementKinds to pick from.
	 */
	private static final byte[] reinforcementGroup = new byte[]{-1, 0, 0, -1, 1, 1, 1, -1, 1, 1};
	private static final byte[][] reinforcementKinds = new byte[][]{{1, 2, 3, 4}, {5, 6, 7, 8, 9, 10}};
	/**
	 * Indexed [type][subState] by getDamage, so the damage a unit deals depends on which attack
	 * form it started.
	 */
	private static final byte[][] abilityTable = new byte[][]{new byte[0], {2, 3, 0}, {0, 0, 1}, {2, 3, 0}, {0, 0, 3}, {0, 0, 4}, {0, 0, 3}, {2, 3, 0}, {0, 0, 1}, {0, 0, 4}, {0, 0, 1}, {2}, {3}, {3}, {3}, {3, 4, 5}};
	/**
	 * Indexed [weaponIndex - 2][column][field], where column is type - 11 for special types and 5
	 * for all others. The fields are effect kind, x offset (mirrored by facing), y offset, ground
	 * offset, the action played on a hit, and the ticks to hold.
	 */
	private static final int[][][] attackTable = new int[][][]{{{12, -10240, -2048, 5, 1, 5}, {12, 8192, -2048, 5, 1, 5}, {12, 8192, -2048, 5, 1, 5}, {12, 8192, -2048, 5, 1, 5}, {12, 8192, -2048, 5, 1, 5}, {12, 10240, -2048, 5, 1, 5}}, {{11, -15360, 10240, 0, 0, 0}, {11, 0, 0, 0, 0, 0}, {11, 0, 0, 0, 0, 0}, {11, 0, 0, 0, 0, 0}, {11, 0, 0, 0, 0, 0}, {11, 0, 0, 0, 0, 0}}, {{9, -5120, -126976, 5, 1, 20}, {9, 8192, -138240, 5, 1, 20}, {9, 8192, -138240, 5, 1, 20}, {9, 8192, -138240, 5, 1, 20}, {9, 8192, -146432, 5, 1, 20}, {9, 15360, -131072, 5, 1, 20}}, {{14, -5120, -12288, 2, 1, 20}, {14, 10240, -28672, 2, 1, 20}, {14, 10240, -28672, 2, 1, 20}, {14, 10240, -28672, 2, 1, 20}, {14, 10240, -32768, 2, 1, 20}, {14, 15360, -18432, 2, 1, 20}}};
	/**
	 * General tick counter for the current phase or hit reaction. Some paths seed it negative to
	 * lengthen the wait before it passes its limit.
	 */
	private int timer;
	/**
	 * Ticks the unit must spend grounded in aiState 1 before moving to aiState 2.
	 */
	private int cooldown;
	/**
	 * Counts updateCombat ticks for special types; the scripted modes act on the tick where it
	 * equals 1.
	 */
	private int scriptTick;
	/**
	 * The range fields below are set in pixels and then shifted left by 10 at the end of load, so
	 * after load they are in fixed point.
	 */
	private int nearRangeX;
	private int rangeY;
	/**
	 * tryBeginAttack only proceeds when the roll below this bound is 0, so a larger value makes
	 * attacks rarer.
	 */
	private int attackChance;
	private int farRangeX;
	private int chaseRangeY;
	/**
	 * Row of the shared slots table owned by this unit.
	 */
	private int slotIndex;
	/**
	 * Half of the starting health, set for type 15. Some variants retreat once health falls to
	 * this value.
	 */
	private int retreatHealth;
	/**
	 * Chosen attack form. It selects the branch in updatePhase and the abilityTable column used
	 * for damage.
	 */
	private int subState;
	/**
	 * Kind of the current hit reaction, as passed to engage or startAttack. It is -1 once the unit
	 * has recovered, and 9 while a weapon effect holds it.
	 */
	private int actionState;
	private int idleTicks;
	/**
	 * The player's weaponIndex when a kind 9 hit landed. In the reaction, 4 makes the unit shake
	 * and 5 makes it float.
	 */
	private int hitWeapon;
	/**
	 * Set once the unit has been counted into waitTicks during stage state 1.
	 */
	private boolean settled;
	/**
	 * One-shot flag. It is armed when an attack starts and cleared when the strike or shot fires,
	 * so each attack lands once. In aiState 5 it instead guards the death trigger.
	 */
	private boolean triggerPending;
	private Player target;
	public Enemy shadow;
	private GameScreen stage;
	public int variant;
	public int health;
	/**
	 * Both distances are recomputed at the end of every move. distY compares ground lines rather
	 * than positions, so a unit in the air still measures against its floor.
	 */
	public int distX;
	public int distY;
	public int aiState;
	/**
	 * Shared by all units. A special unit's load sets it and that unit's defeat clears it, and
	 * tryBeginAttack refuses to start any attack while it is false.
	 */
	private static boolean battleOn = false;
	// Shared slots of normal enemies: in use, id, move mode, planned action, ticks on action, wait counter.
	public static int[][] slots = new int[12][6];
	/**
	 * Scratch tally of how many active slots plan each action 0 to 12, which is why it has 13
	 * entries. chooseAction rebuilds it on each call.
	 */
	public static int[] slotCounts = new int[13];
	/**
	 * For planned actions 4 to 7, entry [0] is the direction that ends the move and entry [1] is
	 * the action to keep applying. For example, planned 4 keeps moving right until pickDirection
	 * returns 0.
	 */
	public static final int[][] sideOffsets = new int[][]{{0, 4}, {1, 5}, {2, 6}, {3, 7}};
	/**
	 * For planned corner actions 8 to 11, entries [0] and [1] are directions that end the move
	 * after 10 ticks, and entry [2] is the action to apply.
	 */
	public static final int[][] cornerActions = new int[][]{{1, 3, 8}, {0, 2, 9}, {1, 3, 10}, {0, 2, 11}};
	/**
	 * Indexed by direction 0 or 1. Entry [0] is the action offered to move mode 1 units while no
	 * slot holds it; entries [1] and [2] are alternatives balanced by their slot counts.
	 */
	public static final int[][] attackPairs = new int[][]{{6, 8, 10}, {7, 9, 11}};

	public Unit(int objectId, FrameSet frames, GameScreen screen) {
		super(objectId, frames);
		stage = screen;
		team = 1;
	}

	/**
	 * On success it returns true and resets the unit. Ordinary types read velX from bytes 9 and
	 * 10, velY from 11 and 12, accelY from 13 and 14, health from byte 15 and groundY in pixels
	 * from bytes 7 and 8. Special types read variant from byte 7 instead.
	 */
	public final boolean load(byte[] data) {
		if (super.load(data)) {
			shadow = null;
			reach = 10;
			if (!isSpecialType(type)) {
				attackChance = 15;
				velX = GameMIDlet.bytesToInt(data, 9, 2);
				velY = GameMIDlet.bytesToInt(data, 11, 2);
				accelY = GameMIDlet.bytesToInt(data, 13, 2);
				health = GameMIDlet.bytesToInt(data, 15, 1);
				groundY = GameMIDlet.bytesToInt(data, 7, 2);
				groundY <<= 10;
				if (moveMode[type] == 0) {
					nearRangeX = 30;
					farRangeX = 60;
				} else if (moveMode[type] == 1) {
					nearRangeX = 50;
					farRangeX = 70;
				}

				chaseRangeY = 30;
				aiState = 1;
				setVariant(-1);

				// Claims the first free row of slots. The planned action starts at 12, which means
				// approach the target, until chooseAction picks another.
				for (int i = 0; i < slots.length; ++i) {
					if (slots[i][0] == 0) {
						slots[i][0] = 1;
						slots[i][1] = slot;
						slots[i][2] = moveMode[type];
						slots[i][3] = 12;
						slots[i][4] = 0;
						slots[i][5] = 0;
						slotIndex = i;
						break;
					}
				}

				shadow = (Enemy) stage.stage.findSprite(18, -1);
				shadow.spawn(0, posX, posY, groundY, 0);
			} else {
				nearRangeX = 40;
				farRangeX = 80;
				chaseRangeY = 30;
				// Counter 2 counts live special units. Each exit path of the scripts subtracts 1
				// from it again.
				battleOn = true;
				aiState = 0;
				stage.stage.addCounter(2, 1);
				// Special units take their health from healthTable by type - 11, so type 13 starts
				// with 30.
				health = healthTable[type - 11];
				variant = GameMIDlet.bytesToInt(data, 7, 1);
				switch (type) {
					case 11:
						reach = 104;
						nearRangeX = 176;
						attackChance = 20;
						if (variant == 3) {
							groundY = posY;
						} else {
							groundY = posY + 20480;
							shadow = (Enemy) stage.stage.findSprite(18, -1);
							shadow.spawn(1, posX, posY, groundY, 0);
						}
						break;
					case 12:
						attackChance = 6;
						setVariant(0);
						break;
					case 13:
						attackChance = 5;
						setVariant(1);
						break;
					case 14:
						attackChance = 26;
						nearRangeX = 50;
						setVariant(2);
						break;
					case 15:
						nearRangeX = 100;
						attackChance = 7;
						// For example, a type 15 with 50 health retreats once it drops to 25.
						retreatHealth = health / 2;
						int shadowKind = variant == 7 ? 3 : 2;
						shadow = (Enemy) stage.stage.findSprite(18, -1);
						shadow.spawn(shadowKind, posX, posY, groundY, 0);
				}

				// Types 12 to 14 get the plain kind 0 shadow; types 11 and 15 have already spawned
				// theirs in the switch.
				if (type != 11 && type != 15) {
					shadow = (Enemy) stage.stage.findSprite(18, -1);
					shadow.spawn(0, posX, posY, groundY, 0);
				}

				setAction(Integer.MIN_VALUE);
			}

			// rangeY comes from reach, which is 104 px for type 11 and 10 px for the rest. The
			// shifts then turn every range into fixed point, so 30 px becomes 30720.
			rangeY = reach;
			farRangeX <<= 10;
			chaseRangeY <<= 10;
			nearRangeX <<= 10;
			rangeY <<= 10;
			settled = false;
			gravity = 10240;
			cooldown = timer = scriptTick = comboCount = fadeTicks = 0;
			target = stage.player;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Dispatches on the stage's state each tick. States 0, 4 and 5 run the AI, state 1 brings
	 * units to rest, state 2 shows special units' messages, and state 3 runs the scripts.
	 */
	public final void update() {
		switch (stage.stage.state) {
			case 0:
			case 4:
			case 5:
				updateState();
				break;
			case 1:
				if (!settled) {
					updateState();
				}

				// In state 1 each unit adds itself to waitTicks once a tick while it is grounded and
				// idle. settled is cleared again as soon as the state changes.
				if (grounded && (aiState < 3 || aiState == 5 && isSpecialType(type))) {
					settled = true;
					cooldown = 0;
					timer = 0;
					scriptTick = 0;
					velX = 0;
					velY = 0;
					accelX = 0;
					accelY = 0;
					stage.stage.waitTicks += 1;
					if (aiState == 2) {
						aiState = 1;
						setAction(0 | facing);
					}
				}
				break;
			case 2:
				if (isSpecialType(type) && stage.stage.stateTimer <= 0 && (stage.stage.actionResult == 12 || stage.stage.actionResult == 16)) {
					stage.stage.showMessage(stage.stage.actionResult, posX, posY - 61440);
				}
				break;
			case 3:
				updateCombat();
		}

		// Clearing settled outside state 1 lets the unit be counted again the next time the stage
		// enters state 1.
		if (stage.stage.state != 1) {
			settled = false;
		}

	}

	/**
	 * Only special types act here, by stage mode. Most modes either show a message or move the
	 * unit off screen, then deactivate it and lower counter 2.
	 */
	private void updateCombat() {
		if (isSpecialType(type)) {
			++scriptTick;
			switch (stage.stage.mode) {
				case 0:
					// On the first tick of mode 0, the unit stops and plays action 3 as a scripted
					// attack.
					if (scriptTick == 1) {
						velY = 0;
						velX = 0;
						aiState = 3;
						setAction(3 | facing);
						return;
					}

					if (scriptTick > 1) {
						updatePhase();
						if (aiState == 1) {
							// Setting -5 gives five ticks of think (at -4 to 0) before scriptTick
							// reaches 1 again and the scripted attack repeats.
							scriptTick = -5;
							timer = 0;
							cooldown = 0;
							return;
						}
					} else {
						think();
						// The unit may wander no more than 5 px past the right edge of the view.
						int edge = GameScreen.cameraX + GameScreen.viewWidth;
						if (posX > edge + 5120) {
							posX = edge + 5120;
							velX = 0;
							return;
						}
					}
					break;
				case 1:
					stage.stage.showMessage(8, posX, posY - 61440);
					return;
				case 5:
					stage.stage.showMessage(22, posX, posY - 71680);
					return;
				case 6:
					stage.stage.showMessage(26, posX, posY - 71680);
					return;
				case 12:
					// Walks right at 8192 per tick until it is 40 px past the view. It then leaves
					// and hands the stage mode -2.
					if (posX > GameScreen.cameraX + GameScreen.viewWidth + 40960) {
						deactivate();
						stage.stage.addCounter(2, -1);
						stage.stage.setMode(-2);
						return;
					}

					velX = 8192;
					if (state != 1) {
						setAction(1 | Integer.MIN_VALUE);
						return;
					}
					break;
				case 21:
					// The unit rises at 15360 per tick while pinned 20 px inside the right edge,
					// and it is removed once it is 20 px above the top.
					if (scriptTick == 1) {
						velY = -15360;
						stop();
						setAction(Integer.MIN_VALUE);
					} else if (posY < -20480) {
						deactivate();
						stage.stage.addCounter(2, -1);
					}

					velX = 0;
					posX = GameScreen.cameraX + GameScreen.viewWidth - 20480;
					return;
				case 41:
					// Only types 14 and 15 lift off in this mode. The last one to leave, found by
					// reading counter 2 with an added 0, switches the stage to mode 42.
					if (type != 15 && type != 14) {
						return;
					}

					if (scriptTick == 1) {
						velY = -10240;
						shadow.setAction(3);
						return;
					}

					if (shadow.posY < -40960) {
						deactivate();
						stage.stage.addCounter(2, -1);
						if (stage.stage.addCounter(2, 0) == 1) {
							stage.stage.setMode(42);
							return;
						}
					}
					break;
				case 42:
					stage.stage.showMessage(20, posX, posY - 61440);
					return;
				case 51:
					if (scriptTick == 1) {
						velY = -10240;
						shadow.setAction(3);
						return;
					}

					if (shadow.posY < -40960) {
						deactivate();
						stage.stage.addCounter(2, -1);
						stage.stage.setMode(-2);
					}
					break;
				case 61:
					if (scriptTick == 1) {
						velY = -10240;
						shadow.setAction(3);
						return;
					}
					break;
				case 71:
					if (scriptTick == 1) {
						velY = 10240;
					} else if (posY >> 10 > stage.tileMap.bottom + 40) {
						deactivate();
						stage.stage.addCounter(2, -1);
						stage.stage.setMode(-2);
					}
			}

		}
	}

	private void updateState() {
		// Type 11 variants 2 and 3 also strike the target on contact whenever it is in range and
		// idle, independent of the attack roll.
		if (type == 11 && aiState != 4 && health > 0 && (variant == 2 || variant == 3) && (target.state == 0 || target.state == 1) && inStrikeRange(target)) {
			target.tryAttack(this, 1);
		}

		switch (aiState) {
			case 0:
				if (stage.stage.onActorNear(this)) {
					aiState = 2;
				}
				break;
			case 1:
				comboCount = 0;
				// Cooldown is only counted while grounded. From 0 it reaches -1 on the first
				// grounded tick, so a freshly loaded unit moves straight to choosing.
				if (grounded) {
					--cooldown;
					if (cooldown < 0) {
						aiState = 2;
					}
				}
				break;
			case 2:
				comboCount = 0;
				if (!tryBeginAttack()) {
					think();
				}
				break;
			case 3:
				updatePhase();
				break;
			case 4:
				updateChase();
				break;
			case 5:
				// The death trigger waits while fadeTicks is above 1.
				if (fadeTicks > 1) {
					break;
				}

				if (isSpecialType(type)) {
					if (triggerPending) {
						return;
					}

					// Arming triggerPending here makes the type-specific death trigger run once.
					triggerPending = true;
					switch (type) {
						case 11:
							if (variant == 2) {
								stage.stage.setMode(21);
								break;
							}

							if (variant == 3) {
								stage.stage.showMessage(15, GameScreen.cameraX + GameScreen.viewWidth / 2, GameScreen.cameraY + 92160);
							}
							break;
						case 12:
							if (variant == 1) {
								// A dying type 12 of variant 1 hands over to the type 11 sprite.
								// That sprite is placed 15 px inside the right edge and 30 px
								// above the bottom of the view, and the stage moves to mode 12.
								Unit boss = (Unit) stage.stage.findSprite(11, -1);
								if (boss != null) {
									boss.grounded = true;
									boss.posX = GameScreen.cameraX + GameScreen.viewWidth - 15360;
									boss.setAction(1 | Integer.MIN_VALUE);
									boss.posY = GameScreen.cameraY + GameScreen.viewHeight - 30720;
									boss.velX = 0;
									boss.velY = 0;
									boss.target = target;
									boss.aiState = 0;
									boss.variant = 1;
									deactivate();
									stage.stage.setMode(12);
								}
							}
							break;
						case 13:
							deactivate();
							stage.stage.setMode(-2);
							stage.stage.addCounter(2, -1);
							break;
						case 14:
							deactivate();
							stage.stage.setMode(81);
							stage.stage.addCounter(2, -1);
							break;
						case 15:
							stage.stage.setMode(91);
					}
				} else {
					deactivate();
					// An ordinary unit leaves a drop of kind 2 to 10 only when the roll out of 40
					// comes up 19.
					if (GameMIDlet.randomBelow(40) == 19) {
						Enemy drop = (Enemy) stage.stage.findSprite(16, -1);
						if (drop != null) {
							drop.spawn(GameMIDlet.randomBelow(9) + 2, posX, posY + 2048, groundY + 2048, 0);
						}
					}
				}
		}

		// Grounded units that are not dying or held by a weapon effect can be hit by the target's
		// active effect area.
		if (target.effectActive && grounded && actionState != 9 && aiState != 5) {
			int left = target.effectX - target.effectRadiusEnd;
			int right = target.effectX + target.effectRadiusEnd;
			// The target's blow covers effectRadiusEnd horizontally and a third of it vertically
			// around its attack point. A reach of 30 px covers ±30 px by ±10 px.
			if (overlaps(left, target.effectY - target.effectRadiusEnd / 3, right, target.effectY + target.effectRadiusEnd / 3) && isInRange(target)) {
				if (type != 11) {
					actionState = 2;
					aiState = 4;
					health -= Player.weaponCosts[0];
					// Knockback goes away from the target. A unit left of the target moves 8 px
					// left and 10 px up and flies at -8192 per tick.
					int dir = posX < target.posX ? -1 : 1;
					setState(2, posX + 8192 * dir, posY - 10240, 8192 * dir, -10240, 10240, 10240, false, 0);
					++comboCount;
					target.addScore(1, comboCount);
				} else if (variant != 0) {
					actionState = 0;
					aiState = 4;
					health -= Player.weaponCosts[0];
					setState(1, posX, posY, 14436, 0, 0, 0, true, -5);
					++comboCount;
					target.addScore(1, comboCount);
				}
			}
		}

	}

	/**
	 * Runs hit reactions in aiState 4. Type 11 has its own sequence, and other types split into an
	 * airborne path and a grounded switch on actionState.
	 */
	private void updateChase() {
		if (type == 11) {
			if (actionState == 0 || actionState == 8) {
				// From timer 0 the test first passes on the sixth tick. A dead type 11 then starts
				// dying; a living one jumps to a random map row and cools down.
				if (timer++ > 4) {
					if (health <= 0) {
						GameMIDlet.playSound(2, 1, 200);
						velY = 0;
						accelX = 0;
						velX = 0;
						posX = GameScreen.cameraX + GameScreen.viewWidth - 20480;
						fadeTicks = 20;
						triggerPending = false;
						aiState = 5;
						stop();
						setAction(2 | Integer.MIN_VALUE);
						stage.stage.applyEffect(0x111111, 0x111111, 0, 0);
						return;
					}

					actionState = -1;
					cooldown = 0;
					int rows = stage.tileMap.bottom - stage.tileMap.top;
					int row = GameMIDlet.randomBelow(rows);
					// Addition binds tighter than the shift, so this is (top + row) << 10: a
					// random map row in fixed point, at 1024 units per pixel.
					posY = stage.tileMap.top + row << 10;
					aiState = 1;
					setAction(0 | facing);
					return;
				}

				// While the reaction counts down, a dead type 11 keeps flashing.
				if (health <= 0) {
					stage.stage.applyEffect(0xFF0000, 0xFFFFFF, 1000, 5);
					return;
				}
			} else if (actionState == 9) {
				// Kind 9 holds the unit for the ticks taken from attackTable, then ends with a
				// kind 0 reaction.
				if (timer-- < 0) {
					startAttack(target, 0);
					target.addScore(1, comboCount);
				} else if (hitWeapon == 4) {
					// Alternates each tick between +1.5 px x, +3 px y and the opposite, which
					// shakes the unit in place.
					int shake = timer % 2 == 0 ? 1 : -1;
					posX += 1536 * shake;
					posY += 3072 * shake;
				}

				// Weapons 4 and 5 add a combo point every fourth tick of the hold.
				if ((hitWeapon == 4 || hitWeapon == 5) && timer % 4 == 1) {
					target.addScore(1, ++comboCount);
				}
			}
		} else {
			// Airborne reactions only chain follow-ups here. Landing is handled in the grounded
			// switch below.
			if (!grounded) {
				if (actionState == 8 && target.state != 13 && target.state != 14) {
					startAttack(target, 6);
				} else if (actionState == 9 && hitWeapon == 5) {
					--timer;
					if (timer < 0) {
						startAttack(target, 5);
					} else if (timer % 4 == 1) {
						target.addScore(1, ++comboCount);
					}
				}

				// A dead special unit bounces off the view's left and right edges so it stays
				// visible while it falls.
				if (health <= 0 && isSpecialType(type)) {
					battleOn = false;
					if (velX < 0 && posX < GameScreen.cameraX) {
						velX = 10240;
					} else if (velX > 0 && posX > GameScreen.cameraX + GameScreen.viewWidth) {
						velX = -10240;
					}

					if (actionState != 9 || hitWeapon == 5 && velY > 0) {
						stage.stage.applyEffect(0xFF0000, 0xFFFFFF, 1000, 5);
					}
				}

				return;
			}

			switch (actionState) {
				case 0:
					accelX = 0;
					velX = 0;
					// Type 15 variants 5 and 7 break off at half health, but only when they are at
					// least 10 px inside both view edges.
					if (type == 15 && (variant == 5 || variant == 7) && health <= retreatHealth && posX > GameScreen.cameraX + 10240 && posX < GameScreen.cameraX + GameScreen.viewWidth - 10240) {
						aiState = 1;
						setAction(0 | facing);
						stage.stage.showMessage(variant == 7 ? 28 : 24, posX, posY - 71680);
						return;
					}

					// A dead ordinary unit frees its slot and lowers counter 1, while a dead
					// special unit clears battleOn. Both then fade for 20 ticks in aiState 5.
					if (health <= 0) {
						GameMIDlet.playSound(2, 1, 200);
						if (isSpecialType(type)) {
							triggerPending = false;
							battleOn = false;
							stage.stage.applyEffect(0x111111, 0x111111, 0, 0);
						} else {
							assignSlot(this, -1);
							stage.stage.addCounter(1, -1);
						}

						fadeTicks = 20;
						aiState = 5;
						setAction(3 | facing);
						stop();
						return;
					}

					// After the sixth tick, special units return to choosing at once, while
					// ordinary units cool down for 4 grounded ticks first.
					if (timer++ > 4) {
						if (isSpecialType(type)) {
							aiState = 2;
						} else {
							cooldown = 4;
							aiState = 1;
						}

						actionState = -1;
						setAction(0 | facing);
					}
					break;
				case 1:
					// Kind 1 holds the unit while the target's state is 16 or 17 and releases it
					// afterwards.
					if (target.state == 16 || target.state == 17) {
						return;
					}

					cooldown = 0;
					actionState = -1;
					aiState = 1;
					setAction(0 | facing);
					return;
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					// Landing from a knockback kind bounces the unit once: velX is halved, it
					// rises at 15360 per tick and becomes kind 0, so the next landing recovers.
					timer = 0;
					actionState = 0;
					velX >>= 1;
					velY = -15360;
					accelY = gravity;
					grounded = false;
					return;
				case 8:
					if (target.state != 13 && target.state != 14) {
						startAttack(target, 7);
						return;
					}

					return;
				case 9:
					// Weapon 5 lifts the unit slowly with gravity off. The airborne path then
					// counts timer down and ends the hold with kind 5.
					if (hitWeapon == 5) {
						velY = -3072;
						gravity = 0;
						accelY = 0;
						grounded = false;
					} else if (timer-- < 0) {
						startAttack(target, 2);
						target.addScore(1, comboCount);
					} else if (hitWeapon == 4) {
						int shake = timer % 2 == 0 ? 1 : -1;
						posX += 1536 * shake;
						posY += 3072 * shake;
					}

					if (timer % 4 == 1) {
						target.addScore(1, ++comboCount);
					}
			}
		}

	}

	/**
	 * Runs the attack started in aiState 3 for each type. Each branch sets aiState 1 when done,
	 * and the shared tail then applies a 2 tick cooldown and the idle action.
	 */
	private void updatePhase() {
		switch (type) {
			case 11:
				++timer;
				if (timer == 1) {
					Enemy shot = (Enemy) stage.stage.findSprite(18, -1);
					if (shot != null) {
						// Type 11 fires one shot, 10 px ahead and 12 px up, on its first attack
						// tick, and ends the phase at tick 4.
						shot.spawn(5 | Integer.MIN_VALUE, posX - 10240, posY - 12288, groundY, variant != 3 ? 0 : 1);
						shot.team = variant == 0 ? 0 : 1;
						if (variant == 3) {
							shot.reach = 50;
						}
					}
				} else if (timer == 4) {
					aiState = 1;
				}
				break;
			case 12:
			case 13:
				if (triggerPending && inStrikeRange(target)) {
					triggerPending = false;
					target.tryAttack(this, 1);
				}

				if (isAnimDone()) {
					aiState = 1;
				}
				break;
			case 14:
				++timer;
				// Type 14 flashes on tick 1. From tick 5, every tick where (timer - 2) is a
				// multiple of 3 fires a shot: ticks 5, 8 and 11. The phase ends at tick 11.
				if (triggerPending) {
					interruptible = false;
					triggerPending = false;
					stage.stage.applyEffect(0xFF0000, 0xFFFFFF, 6, 4);
					break;
				}

				if (timer > 4) {
					Enemy shot;
					if ((timer - 2) % 3 == 0) {
						shot = (Enemy) stage.stage.findSprite(18, -1);
						if (shot != null) {
							// Facing 0 fires the shot 25 px to the right; otherwise it is fired 25
							// px to the left.
							int dir = facing == 0 ? 1 : -1;
							shot.spawn(5 | facing, posX + 25600 * dir, posY - 24576, groundY, 1);
							shot.team = 1;
						}
					}

					if (timer >= 11) {
						aiState = 1;
					}
				}
				break;
			case 15:
				if (subState == 0) {
					if (triggerPending && inStrikeRange(target)) {
						triggerPending = false;
						target.tryAttack(this, 1);
					}

					if (timer++ > 6) {
						aiState = 1;
					}
				} else if (subState == 1) {
					if (triggerPending) {
						triggerPending = false;
						stage.stage.applyEffect(0x00FF00, 0xFFFFFF, 6, 4);
						break;
					}

					if (timer++ > 4) {
						// Fires up to five bolts. A lane is skipped when its row lies on or
						// outside the map's top or bottom row.
						for (int i = 0; i < 5; ++i) {
							int laneY = posY + spawnOffsetY[i];
							int row = laneY >> 10;
							if (row > stage.tileMap.top && row < stage.tileMap.bottom) {
								Enemy bolt = (Enemy) stage.stage.findSprite(17, -1);
								if (bolt != null) {
									bolt.spawn(1, posX + spawnOffsetX[i], groundY - 40960 + spawnOffsetY[i], groundY + spawnOffsetY[i], 1);
									bolt.team = 1;
								}
							}
						}

						aiState = 1;
					}
				} else if (subState == 2) {
					interruptible = false;
					// The ground-slam form shakes the stage on the tick it lands, and strikes only
					// a grounded target once the animation ends.
					if (landed == 1) {
						stage.stage.shakeTicks = 10;
					}

					if (isAnimDone()) {
						if (triggerPending && target.grounded) {
							triggerPending = false;
							target.tryAttack(this, 2);
						}

						if (timer++ > 2) {
							aiState = 1;
						}
					}
				}
				break;
			default:
				// Ordinary types fire one missile in form 2 or strike once in melee range, then
				// return to cooldown when the animation ends.
				if (triggerPending) {
					Enemy missile;
					if (subState == 2) {
						missile = (Enemy) stage.stage.findSprite(17, -1);
						if (missile != null) {
							triggerPending = false;
							// A shift of 9 instead of 10 gives half of the frame's top bound in
							// fixed point, so the missile leaves from mid-body.
							int shotY = posY + (frameSet.boundsY1 << 9);
							int shotX = posX;
							int offset = facing == 0 ? 20480 : -20480;
							missile.spawn(kindGroup[type] | facing, shotX + offset, shotY, groundY, 0);
							missile.team = 1;
						}
					} else if (subState != 2 && inStrikeRange(target)) {
						triggerPending = false;
						target.tryAttack(this, 0);
					}
				}

				if (isAnimDone()) {
					velX = 0;
					aiState = 1;
				}
		}

		if (aiState == 1) {
			cooldown = 2;
			interruptible = true;
			setAction(0 | facing);
		}

	}

	/**
	 * Returns true only when an attack began. A roll of 0, a ready target, the ground, battleOn
	 * and stage state 0 are all required.
	 */
	private boolean tryBeginAttack() {
		int roll = GameMIDlet.randomBelow(attackChance);
		if (roll == 0 && target.canAct() && isGrounded() && battleOn && stage.stage.state == 0) {
			boolean started = false;
			int range = 3;
			// The target must be within rangeY on the ground line and more than 10 px ahead in the
			// direction the unit faces, where facing 0 looks right.
			if (distY < rangeY && (facing == 0 && target.posX - posX > 10240 || facing != 0 && posX - target.posX > 10240)) {
				// Distance bands: with nearRangeX at 30 px, band 0 is under 30720, band 1 is under
				// 45156, band 2 is under 122880 and band 3 is beyond that.
				if (distX < nearRangeX) {
					range = 0;
				} else if (distX < nearRangeX + 14436) {
					range = 1;
				} else if (distX < nearRangeX * 4) {
					range = 2;
				}

				switch (type) {
					case 11:
						velX = 0;
						started = true;
						setAction(3 | facing);
						break;
					case 12:
					case 13:
						// Falls through into the type 14 case in band 0. Types 12 and 13 therefore
						// strike only at close range; in other bands they just call reinforcements.
						if (range != 0) {
							callReinforcements();
							break;
						}
					case 14:
						velX = 0;
						subState = 0;
						started = true;
						setAction(4 | facing);
						callReinforcements();
						break;
					case 15:
						// Type 15 picks 0 to 7. An even pick in band 0 melees, pick 1 fires the
						// volley for variants 7 and 9, and pick 3 slams for variant 9.
						int pick = GameMIDlet.randomBelow(8);
						if (pick % 2 == 0 && range == 0) {
							velX = 0;
							subState = 0;
							started = true;
							setAction(4 | facing);
						} else if (pick == 1 && (variant == 7 || variant == 9)) {
							velX = 0;
							subState = 1;
							started = true;
							setAction(6 | facing);
						} else if (pick == 3 && variant == 9) {
							subState = 2;
							velX = 0;
							started = true;
							setAction(7 | facing);
						}

						callReinforcements();
						break;
					default:
						if (roll == 0 && range != 3) {
							// Types with a ranged column fire in bands 1 and 2 on a coin flip but
							// never in band 0. Others stand and melee in band 0, or lunge at 14436
							// per tick in band 1.
							if (abilityTable[type][2] > 0) {
								if (range != 0 && GameMIDlet.randomBelow(2) == 0) {
									velX = 0;
									subState = 2;
									started = true;
									setAction(4 | facing);
								}
								break;
							}

							if (range != 2) {
								subState = range;
								started = true;
								if (range == 0) {
									velX = 0;
								} else {
									velX = facing == 0 ? 14436 : -14436;
								}

								setAction(4 | facing);
							}
						}
				}

				// A started attack arms triggerPending and resets timer so updatePhase counts it
				// from zero.
				if (started) {
					triggerPending = true;
					timer = 0;
					velY = 0;
					aiState = 3;
				}

				return started;
			}
		}

		return false;
	}

	/**
	 * Spawns two units of one kind from the variant's group, five rows below the map top. This
	 * only happens in stage state 0 while counter 1 is zero, and the side alternates with frame
	 * parity.
	 */
	private void callReinforcements() {
		if (reinforcementGroup[variant] >= 0 && stage.stage.state == 0 && stage.stage.addCounter(1, 0) == 0) {
			int row = stage.tileMap.top + 5;
			int side = stage.frameCount % 2 == 0 ? 0 : 1;
			int pick = GameMIDlet.randomBelow(reinforcementKinds[reinforcementGroup[variant]].length);
			byte kind = reinforcementKinds[reinforcementGroup[variant]][pick];
			stage.stage.spawnEnemies(kind, 2, side, row, 4);
		}

	}

	/**
	 * The step uses the velocity from before acceleration, so each tick moves by last tick's
	 * speed. The speed caps apply only in the direction the acceleration pushes.
	 */
	public final void move() {
		integrate();
		stepX = velX;
		stepY = velY;
		velX += accelX;
		if (accelX > 0 && velX > maxVelX) {
			velX = maxVelX;
		}

		if (accelX < 0 && velX < -maxVelX) {
			velX = -maxVelX;
		}

		velY += accelY;
		if (accelY > 0 && velY > maxVelY) {
			velY = maxVelY;
		}

		if (accelY < 0 && velY < -maxVelY) {
			velY = -maxVelY;
		}

		// Type 11 skips tile collision while dying and is kept near the right edge of the view.
		if (type == 11) {
			if (aiState != 5) {
				if (velY < 0) {
					collideCeiling(stage.tileMap);
				} else if (velY > 0) {
					collideFloor(stage.tileMap);
				}
			}

			int edge = GameScreen.cameraX + GameScreen.viewWidth;
			// While the view does not follow, type 11 stays between 20 px inside and 8 px past the
			// right edge. It may leave that band during a hit reaction or stage state 3.
			if (!stage.stage.scrollFollows) {
				if (posX < edge - 20480) {
					posX = edge - 20480;
					stepX = 0;
					velX = 0;
				} else if (posX > edge + 8192 && aiState != 4 && stage.stage.state != 3) {
					posX = edge + 8192;
					stepX = 0;
					velX = 0;
				}
			} else if (isGrounded() && posX < edge - 20480) {
				posX = edge - 20480;
				stepX = 0;
				velX = 0;
			}
		} else if (stage.stage.state != 3) {
			if (aiState != 4 && aiState != 5) {
				// Hitting the ceiling or floor during a corner move turns it into horizontal
				// motion in that move's direction. nextAction also counts a tick on the slot.
				if (collideCeiling(stage.tileMap)) {
					int next = nextAction();
					if (next == 8) {
						velX = speedTable[dirGroup[type]][0];
					} else if (next == 9) {
						velX = -speedTable[dirGroup[type]][0];
					}
				} else if (collideFloor(stage.tileMap)) {
					int next = nextAction();
					if (next == 10) {
						velX = speedTable[dirGroup[type]][0];
					} else if (next == 11) {
						velX = -speedTable[dirGroup[type]][0];
					}
				}
			}

			updateFacing();
		}

		posX += stepX;
		posY += stepY;
		hasLanded();
		// Type 11 derives its ground line from its height each tick. Others only take a new ground
		// line while standing, so jumps keep the old one.
		if (type == 11) {
			groundY = variant == 3 ? posY : posY + 20480;
		} else if (grounded) {
			groundY = posY;
		}

		// The shadow tracks the unit's x. In shadow state 3 it sits 8 px below the ground line;
		// otherwise it sits on it.
		if (shadow != null) {
			shadow.posX = posX;
			if (shadow.state == 3) {
				shadow.posY = groundY + 8192;
				shadow.groundY = groundY + 2048;
			} else {
				shadow.posY = groundY;
				shadow.groundY = groundY - 2048;
			}
		}

		distX = Math.abs(posX - target.posX);
		distY = Math.abs(groundY - target.groundY);
	}

	/**
	 * Type 11 drifts at 4096 on each axis, picking a random sign for any axis that has stopped.
	 * Other types turn to face the target and move according to their planned action.
	 */
	private void think() {
		int coin = GameMIDlet.randomBelow(2);
		if (type == 11) {
			if (velY == 0) {
				velY = coin == 0 ? 4096 : -4096;
			}

			if (velX == 0) {
				velX = coin == 0 ? 4096 : -4096;
			}
		} else {
			if (facing == 0 && posX - target.posX > 10240) {
				setAction(state | Integer.MIN_VALUE);
			} else if (facing != 0 && target.posX - posX > 10240) {
				setAction(state);
			}

			int direction = pickDirection();
			// Beyond farRangeX the unit closes horizontally and moves vertically on a coin flip.
			// Outside chaseRangeY it closes vertically instead.
			if (distX >= farRangeX) {
				velX = posX >= target.posX ? -speedTable[dirGroup[type]][0] : speedTable[dirGroup[type]][0];
				velY = coin == 0 ? speedTable[dirGroup[type]][1] : -speedTable[dirGroup[type]][1];
				assignSlot(this, direction);
			} else if (distY >= chaseRangeY) {
				velX = coin == 0 ? speedTable[dirGroup[type]][0] : -speedTable[dirGroup[type]][0];
				velY = posY >= target.posY ? -speedTable[dirGroup[type]][1] : speedTable[dirGroup[type]][1];
				assignSlot(this, direction);
			} else {
				int planned = nextAction();
				int ticks = slots[slotIndex][4];
				if (planned > 3) {
					idleTicks = 0;
				}

				switch (planned) {
					case 0:
					case 1:
					case 2:
					case 3:
						// Actions 0 to 3 hold the unit still. It picks anew once idleTicks passes
						// 4, on the sixth call, or as soon as another slot plans the same action.
						if (idleTicks++ > 4 || countActions(planned) > 1) {
							applyAction(chooseAction(this));
							break;
						}

						velY = 0;
						velX = 0;
						if (state != 0) {
							setAction(0 | facing);
						}
						break;
					case 4:
					case 5:
					case 6:
					case 7:
						// Keeps moving until pickDirection returns the ending direction, or until
						// the slot has run more than 30 ticks, then records a fresh plan.
						if (direction == sideOffsets[planned - 4][0] || slots[slotIndex][4] > 30) {
							assignSlot(this, direction);
							break;
						}

						applyAction(sideOffsets[planned - 4][1]);
						break;
					case 8:
					case 9:
					case 10:
					case 11:
						// The corner move is applied for 10 ticks regardless. Up to 30 ticks it
						// continues unless the direction has become one of the two listed. After
						// that a new plan is recorded.
						if (ticks <= 30 && (ticks <= 10 || direction != cornerActions[planned - 8][0] && direction != cornerActions[planned - 8][1])) {
							applyAction(cornerActions[planned - 8][2]);
						} else {
							assignSlot(this, direction);
						}
						break;
					case 12:
						if (distY >= rangeY) {
							velY = posY < target.posY ? speedTable[dirGroup[type]][1] : -speedTable[dirGroup[type]][1];
						} else if (distX >= farRangeX) {
							velX = posX < target.posX ? speedTable[dirGroup[type]][0] : -speedTable[dirGroup[type]][0];
						}

						assignSlot(this, direction);
				}
			}

			// Type 15 variant 7 only returns to idle when its animation ends. Other units show the
			// walk action whenever they move.
			if (type == 15 && variant == 7) {
				if (isAnimDone()) {
					setAction(0 | facing);
				}
			} else if (state != 5 && (velX != 0 || velY != 0)) {
				setAction(5 | facing);
			}

		}
	}

	/**
	 * Picks the unit's next planned action, preferring spots fewer other units hold. For example,
	 * for direction 0 with two slots at 8 and one at 10, it chooses 10. The pick is stored in the
	 * unit's slot with its tick count reset.
	 */
	private static int chooseAction(Unit unit) {
		for (int i = 0; i < slotCounts.length; ++i) {
			slotCounts[i] = 0;
		}

		assignSlot(unit, unit.pickDirection());

		for (int i = 0; i < slots.length; ++i) {
			if (slots[i][0] != 0) {
				slotCounts[slots[i][3]] += 1;
			}
		}

		int choice = 12;
		int direction = unit.pickDirection();
		boolean coin = GameMIDlet.randomBelow(2) == 0;
		switch (direction) {
			case 0:
			case 1:
				if (moveMode[unit.type] == 1 && unit.isGrounded() && slotCounts[attackPairs[direction][0]] == 0 && coin) {
					choice = attackPairs[direction][0];
				} else if (slotCounts[attackPairs[direction][1]] == slotCounts[attackPairs[direction][2]]) {
					choice = coin ? attackPairs[direction][1] : attackPairs[direction][2];
				} else {
					choice = slotCounts[attackPairs[direction][1]] < slotCounts[attackPairs[direction][2]] ? attackPairs[direction][1] : attackPairs[direction][2];
				}
				break;
			case 2:
				if (!unit.isGrounded()) {
					choice = slotCounts[8] < slotCounts[10] ? 8 : 10;
				} else if (moveMode[unit.type] == 0) {
					if (slotCounts[0] == 0) {
						choice = 4;
					} else if (slotCounts[2] > 1) {
						choice = slotCounts[8] < slotCounts[10] ? 8 : 10;
					}
				} else if (moveMode[unit.type] == 1) {
					if (slotCounts[2] > 2) {
						choice = slotCounts[8] < slotCounts[10] ? 8 : 10;
					} else if (slotCounts[2] > 1) {
						choice = 4;
					} else if (slots[unit.slotIndex][5]++ > 20) {
						slots[unit.slotIndex][5] = 0;
						choice = coin ? 8 : 10;
					}
				}
				break;
			case 3:
				if (!unit.isGrounded()) {
					choice = slotCounts[9] < slotCounts[11] ? 9 : 11;
				} else if (moveMode[unit.type] == 0) {
					if (slotCounts[1] == 0) {
						choice = 5;
					} else if (slotCounts[3] > 1) {
						choice = slotCounts[9] < slotCounts[11] ? 9 : 11;
					}
				} else if (moveMode[unit.type] == 1) {
					if (slotCounts[3] > 2) {
						choice = slotCounts[9] < slotCounts[11] ? 9 : 11;
					} else if (slotCounts[3] > 1) {
						choice = 5;
					} else if (slots[unit.slotIndex][5]++ > 20) {
						slots[unit.slotIndex][5] = 0;
						choice = coin ? 9 : 11;
					}
				}
		}

		slots[unit.slotIndex][4] = 0;
		slots[unit.slotIndex][3] = choice;
		return choice;
	}

	/**
	 * Each call counts one more tick on the current plan in column 4.
	 */
	private int nextAction() {
		slots[slotIndex][4]++;
		return slots[slotIndex][3];
	}

	/**
	 * Passing -1 frees the unit's row. Any other value records it as the new plan with its tick
	 * count reset, and only then does the method return true.
	 */
	private static boolean assignSlot(Unit unit, int planned) {
		if (unit.slotIndex >= 0 && unit.slotIndex < slots.length) {
			if (planned != -1) {
				slots[unit.slotIndex][0] = 1;
				slots[unit.slotIndex][3] = planned;
				slots[unit.slotIndex][4] = 0;
				return true;
			}

			slots[unit.slotIndex][0] = 0;
		}

		return false;
	}

	private static int countActions(int planned) {
		int count = 0;

		for (int i = 0; i < slots.length; ++i) {
			if (slots[i][0] != 0 && slots[i][3] == planned) {
				++count;
			}
		}

		return count;
	}

	/**
	 * Sets velocity for a planned action. Actions 4 and 7 move right and 5 and 6 move left. Corner
	 * actions move horizontally when the vertical gap is at least half the horizontal one, and
	 * otherwise vertically.
	 */
	private void applyAction(int planned) {
		switch (planned) {
			case 4:
			case 7:
				velX = speedTable[dirGroup[type]][0];
				break;
			case 5:
			case 6:
				velX = -speedTable[dirGroup[type]][0];
				break;
			case 8:
			case 10:
				// For example, distX of 40 px and distY of 10 px fails the first test, so action 8
				// moves vertically with its sign flipped.
				if (distY >= distX / 2) {
					velX = speedTable[dirGroup[type]][0];
				} else if (distX > distY) {
					int sign = planned == 8 ? -1 : 1;
					if (posX < target.posX) {
						velY = speedTable[dirGroup[type]][1];
					} else {
						velY = -speedTable[dirGroup[type]][1];
					}

					velY *= sign;
				}
				break;
			case 9:
			case 11:
				if (distY >= distX / 2) {
					velX = -speedTable[dirGroup[type]][0];
				} else if (distX > distY) {
					int sign = planned == 9 ? -1 : 1;
					if (posX > target.posX) {
						velY = speedTable[dirGroup[type]][1];
					} else {
						velY = -speedTable[dirGroup[type]][1];
					}

					velY *= sign;
				}
				break;
			case 12:
				if (distY >= rangeY) {
					velY = posY < target.posY ? speedTable[dirGroup[type]][1] : -speedTable[dirGroup[type]][1];
				} else if (distX >= farRangeX) {
					velX = posX < target.posX ? speedTable[dirGroup[type]][0] : -speedTable[dirGroup[type]][0];
				}
		}

	}

	/**
	 * Returns 0 or 1 inside the near range and 2 or 3 inside the far range; the odd value means
	 * the unit is right of the target. Both cases also require being within rangeY, and 12 means
	 * neither.
	 */
	private int pickDirection() {
		int direction = 12;
		if (distX < nearRangeX && distY < rangeY) {
			direction = posX > target.posX ? 1 : 0;
		} else if (distX < farRangeX && distY < rangeY) {
			direction = posX > target.posX ? 3 : 2;
		}

		return direction;
	}

	/**
	 * Reacts to touches while the unit is grounded, alive and not held by a weapon effect. It
	 * returns true only when a player's attack led to engage.
	 */
	protected final boolean onTouch(Actor other) {
		if (aiState != 5 && actionState != 9 && other.hasFlag(2) && isGrounded() && (stage.stage.state == 0 || stage.stage.state == 5 || stage.stage.state == 4) && isInRange(other)) {
			boolean hit = false;
			if (other.type == 0) {
				Player player = (Player) other;
				boolean isBoss = type == 11;
				switch (player.currentAttack) {
					case -1:
						// With no current attack, the player can catch the unit only when facing
						// the other way. The player must also be standing in state 1 and allowed
						// attack 11, and the unit must be idle, more than 5 px away and not type
						// 11.
						if (health <= 0 || !grounded || distX <= 5120 || player.facing == facing || player.velY != 0 || !canTarget(player) || player.state != 1 || aiState != 1 && aiState != 2 || isBoss || !player.canUseAttack(11)) {
							break;
						}

						hit = engage(other, 1);
						break;
					case 3:
					case 8:
						hit = engage(other, isBoss ? 0 : 2);
						break;
					case 5:
					case 6:
					case 7:
						if (player.facing == facing || player.state != 13) {
							break;
						}

						hit = engage(other, 8);
						break;
					case 9:
						hit = engage(other, isBoss ? 0 : 4);
						break;
					case 10:
						if (actionState != 1) {
							break;
						}

						hit = engage(other, 3);
						break;
					case 12:
						// Requires weaponIndex 2 to 5, which keeps startAttack's attackTable index
						// in bounds. Type 11 variant 0 is not affected.
						if (!grounded || player.weaponIndex < 2 || player.weaponIndex > 5 || isBoss && variant == 0) {
							break;
						}

						engage(other, 9);
						break;
					default:
						hit = engage(other, grounded && state != 2 ? 0 : 2);
				}
			} else if (other.type == 18 && (other.state == 5 || other.state == 15)) {
				engage(other, 2);
			}

			return hit;
		} else {
			return false;
		}
	}

	/**
	 * Takes the source's damage from health and counts a combo hit. startAttack then sets up the
	 * reaction, and since it always returns true, engage does too.
	 */
	public final boolean engage(Actor source, int kind) {
		actionState = kind;
		health -= source.getDamage();
		interruptible = true;
		++comboCount;
		return startAttack(source, kind);
	}

	/**
	 * Applies a reaction's animation, position, motion, timer and ground flag in one step. The
	 * animation is combined with the current facing.
	 */
	private void setState(int anim, int x, int y, int vx, int vy, int ay, int grav, boolean onGround, int time) {
		setAction(anim | facing);
		posX = x;
		posY = y;
		velX = vx;
		velY = vy;
		accelY = ay;
		timer = time;
		gravity = grav;
		grounded = onGround;
	}

	/**
	 * Also removes the paired shadow so it does not outlive the unit.
	 */
	public final void deactivate() {
		super.deactivate();
		if (shadow != null) {
			shadow.deactivate();
		}
	}

	/**
	 * Sets up hit reaction kind and enters aiState 4. dir follows the source's facing, so a source
	 * facing 0 pushes the unit right.
	 */
	private boolean startAttack(Actor source, int kind) {
		velX = 0;
		velY = 0;
		timer = 0;
		actionState = kind;
		aiState = 4;
		int dir = source.facing == 0 ? 1 : -1;
		switch (kind) {
			case 0:
				if (type == 11) {
					setAction(1 | facing);
					if (health > 0) {
						// A living type 11 slides right at 14436 per tick. With timer at -6,
						// updateChase's test first passes on the twelfth tick.
						timer = -6;
						velX = 14436;
						setAction(1 | facing);
					}
				} else if (health <= 0) {
					int knockX = posX + 8192 * dir;
					int knockY = posY - 10240;
					actionState = 2;
					setState(2, knockX, knockY, 8192 * dir, -10240, 10240, 10240, false, 0);
				} else {
					setAction(1 | facing);
				}
				break;
			case 1:
				// Kind 1 snaps the unit beside the target, 10 px in dir plus its frame bound on
				// that side, and holds it on the ground.
				int bound = (dir > 0 ? frameSet.boundsX2 : frameSet.boundsX1) << 10;
				setState(1, bound + (target.posX + 10240 * dir), posY, 0, 0, accelY, gravity, true, 0);
				break;
			case 2:
				setState(2, posX + 8192 * dir, posY - 10240, 8192 * dir, -10240, 10240, 10240, false, 0);
				break;
			case 3:
				setState(2, posX + 20480 * dir, posY - 51200, 10240 * dir, 15360, 15360, 10240, false, 0);
				break;
			case 4:
				setState(2, posX, posY - 20480, 4096 * dir, -25600, 10240, 10240, false, 0);
				break;
			case 5:
				setState(2, posX, posY, 0, 10240, 10240, 10240, false, 0);
				break;
			case 6:
				setState(2, posX + 8192 * dir, posY, 12288 * dir, 0, 0, 10240, false, 0);
				break;
			case 7:
				setState(2, posX + 12288 * dir, posY - 10240, 10240 * dir, -10240, 10240, 10240, false, 0);
				break;
			case 8:
				if (type == 11) {
					setState(1, target.posX + 40960, posY, 3072, 0, 0, 0, true, 1);
				} else {
					int offset = facing == 0 ? 6 : -6;
					int destX = target.posX + 5120 * dir - (offset << 10);
					setAction(1 | facing);
					setState(1, destX, posY, 3072 * dir, 0, 0, 0, grounded, 0);
				}
				break;
			case 9:
				Enemy effect = (Enemy) stage.stage.findSprite(18, -1);
				if (effect != null) {
					int column = isSpecialType(type) ? type - 11 : 5;
					// weaponIndex must be 2 to 5 here. onTouch checks this before engaging
					// with kind 9.
					int effectKind = attackTable[target.weaponIndex - 2][column][0];
					int effectX = posX + attackTable[target.weaponIndex - 2][column][1] * (facing == 0 ? -1 : 1);
					int effectY = posY + attackTable[target.weaponIndex - 2][column][2];
					int effectGround = groundY + attackTable[target.weaponIndex - 2][column][3];
					int hitAction = attackTable[target.weaponIndex - 2][column][4];
					int hold = attackTable[target.weaponIndex - 2][column][5];
					effect.spawn(effectKind, effectX, effectY, effectGround, 0);
					effect.team = 0;
					if (type == 11 && target.weaponIndex == 5) {
						effect.velY = 0;
					}

					timer = hold;
					// Effect kind 11, from weapon 3, launches the unit upward instead of playing
					// the hit action, and scores the combo at once.
					if (effectKind == 11) {
						if (type == 11) {
							actionState = 0;
							setState(1, posX, posY - 20480, 14436, 0, 0, 0, true, -6);
						} else {
							actionState = 7;
							setState(2, posX, posY - 20480, 0, -34133, 5120, 10240, false, 0);
						}

						target.addScore(1, comboCount);
					} else {
						setAction(hitAction | facing);
					}

					hitWeapon = target.weaponIndex;
				}
				break;
			default:
				break;
		}

		return true;
	}

	/**
	 * Types 11 to 15 take their health from healthTable, are counted in counter 2, and follow the
	 * scripts in updateCombat.
	 */
	public static final boolean isSpecialType(int kind) {
		return kind == 11 || kind == 12 || kind == 13 || kind == 14 || kind == 15;
	}

	/**
	 * True for the ordinary types 1 to 10.
	 */
	public static final boolean isBasicType(int kind) {
		return kind >= 1 && kind <= 10;
	}

	/**
	 * Uses this unit's current subState, so damage depends on the attack form last started.
	 */
	public final int getDamage() {
		return abilityTable[type][subState];
	}
}
