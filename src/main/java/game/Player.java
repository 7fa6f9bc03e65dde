/*
 * Drives the player character: it loads or respawns the player, reads keys into moves, applies
 * hits and scoring, and draws a ring effect around the player. Each frame, update calls
 * updateState while alive. updateState branches on the stage state, and in normal play it calls
 * handleIdle to advance timed actions and then handleInput to start new ones. update then steps
 * position from velocity, handles floor and ceiling collisions, clamps the player to the camera
 * and keeps the overlay sprite under the player. Moves are gated by canUseAttack against
 * experience thresholds, and hits that land come back through onHit, which grants experience and
 * score through addScore. load must run first, because it finds the overlay sprite that update and
 * the level-complete sequence move.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Player extends Actor {
    /**
     * Indexed by action number in canUseAttack, where experience must be at least the entry: the
     * fast run (action 8) needs 50, the air attack (action 5) needs 20, and the thrown-weapon
     * action 12 needs 0.
     */
    public final static byte[] energyThresholds = {0, 10, 30, 70, 0, 20, 40, 80, 50, 90, 60, 60, 0};

    /**
     * Damage dealt by getDamage, indexed by currentAttack outside the weapon-throw state; for
     * example the turn move (10) deals 3.
     */
    private final static byte[] attackPower = {1, 1, 2, 2, 0, 1, 1, 1, 1, 2, 3, 0, 0};
    /**
     * Damage for each of the six weapons, returned by getDamage while the throw state 0x0012
     * plays.
     */
    public final static byte[] weaponCosts = {3, 3, 4, 5, 1, 1};
    /**
     * Static and shared by every Player: a nonzero entry means the weapon can be thrown, a throw
     * sets it to 0, load sets all six back to 1, and weapon cycling skips zero entries.
     */
    public static byte[] weaponAvailable = new byte[]{1, 1, 1, 1, 1, 1};
    /**
     * Pairs of colours passed to applyEffect when the weapon of the same index is thrown.
     */
    private final static int[][] weaponColors = new int[][]{
            {0xFF0000, 0xFFFFFF},
            {0xFFFF00, 0xFFFFFF},
            {0x0000FF, 0xFFFFFF},
            {0x000000, 0xFFFFFF},
            {0x0000FF, 0xFFFFFF},
            {0x00FF00, 0xFFFFFF},
    };
    /**
     * Sixteen floating-score slots holding {age, screen x px, screen y px, score}; addScore treats
     * a slot whose age is 6 or more as free.
     */
    public static int[][] scoreRecords = new int[16][4];

    private int idleTimer;      // frames spent idle after a move
    private int stateCounter;   // counter used by the timed actions
    private int frameCounter;   // frames spent in the level-complete sequence

    private int attackType;     // how the last hit taken is played out (0, 1 or 2)
    private int pressFrames;    // frames since the last key was handled
    private int lastInput;      // previous button pressed
    /**
     * Frame count at the last experience gain, which lets addScore grant experience at most once
     * per frame.
     */
    private int lastTick;

    /**
     * Outer and inner radii in pixels of the ring drawn by paint; weapon 0 sets them to 15 and 9,
     * and paint grows both on each painted frame.
     */
    public int effectRadiusEnd;
    public int effectRadiusStart;
    /**
     * Ring centre in world pixels, taken from posX and groundY shifted right by 10 bits.
     */
    public int effectX;
    public int effectY;

    public int health;          // hit points
    /**
     * Read from byte 7 of the load data; variant 0 plays walk animations, while variant 1 moves
     * twice as fast without them and gets overlay kind 3.
     */
    public int variant; // player type
    /**
     * Air-move phase: jumping sets 0, the rising pose sets 2 (which allows the air attack), a
     * landed air hit sets 4 (hover), handleIdle turns 4 into 5 and then leaps, leaving 1.
     */
    public int moveMode;
    /**
     * Index into energyThresholds and attackPower, set by canUseAttack; -1 means no move.
     */
    public int currentAttack; // last move attempted by the user
    public int weaponIndex; // selected weapon

    public int experience;
    public int nextLifeExperience;
    public int lives;

    /**
     * Sprite found with findSprite(18, -1) in load; update keeps it at the player's x and near
     * groundY.
     */
    public Enemy overlay;

    private GameScreen stage;

    private boolean hitFlag;    // true after a hit landed, allows a follow-up move
    private boolean landedFlag; // true once landed at the end of a level
    private boolean grabbed;
    /**
     * Set only on the copy made by weapon 1: update stops after integrate, handleInput ignores
     * keys, and the copy deactivates when its attack animation ends.
     */
    private boolean dying;
    /**
     * Set during the respawn drop and the weapon throw; it blocks canAct and tryAttack.
     */
    private boolean invulnerable;
    public boolean effectActive;
    private Actor grabTarget;   // who is handling the grab?

    public final static int[] ringColors = new int[]{
            0x33FF, 0x33FF, 0x77FF, 0x77FF, 0x77FF,
            0xCCFF, 0xCCFF, 0xEEFF, 0xFFFFFF, 0xFFFFFF,
    };

    /**
     * Team 6 marks this sprite as the player's side.
     */
    public Player(int kind, FrameSet frames, GameScreen stage) {
        super(kind, frames);

        this.stage = stage;
        team = 6;
    }

    // =====================================================================

    public final boolean load(byte[] data) {
        // A non-null array restores the player from save data and the level data; null is a
        // respawn that costs a life and drops the player in from the top of the camera.
        if (data != null) {
            super.load(data);

            // Experience is two big-endian bytes at 6 and 7, e.g. 0x01, 0x90 gives 400.
            // nextLifeExperience uses bytes 10 and 11 the same way, and lives is byte 9.
            experience = GameMIDlet.saveData[6] & 255;
            experience <<= 8;
            experience |= GameMIDlet.saveData[7] & 255;
            experience &= 0xFFFF;
            nextLifeExperience = GameMIDlet.saveData[10] & 255;
            nextLifeExperience <<= 8;
            nextLifeExperience |= GameMIDlet.saveData[11] & 255;
            nextLifeExperience &= 0xFFFF;
            lives = GameMIDlet.saveData[9] & 255;

            // variant picks both the movement style and the overlay kind spawned below.
            variant = GameMIDlet.bytesToInt(data, 7, 1);

            grounded = true;
            invulnerable = false;
        } else {
            // Respawn: 10 << 10 is a fall of 10 px per frame, and the drop stays invulnerable
            // until update sees the landing.
            lives--;
            posY = GameScreen.cameraY;
            velX = 0;
            velY = (8 << 10) + (2 << 10);
            accelY = (8 << 10) + (2 << 10);
            alive = true;
            grounded = false;
            invulnerable = true;
            interruptible = true;
            setAction(0x0005 | facing);
        }

        // Both paths reset the counters, 20 hit points and a reach of 10.
        idleTimer = 0;
        stateCounter = 0;
        frameCounter = 0;
        currentAttack = 0;
        health = 20;
        reach = 10;

        gravity = (8 << 10) + (2 << 10);
        hitFlag = false;
        landedFlag = false;
        grabbed = false;
        dying = false;
        grabTarget = null;
        // Variant 0 spawns overlay kind 0 at the player's position; other variants spawn kind 3, 5
        // px lower.
        overlay = (Enemy) stage.stage.findSprite(18, -1);
        if (variant == 0) {
            overlay.spawn(0, posX, posY, groundY, 0);
        } else {
            overlay.spawn(3, posX, posY + (5 << 10), groundY + (5 << 10), 0);
        }

        // Age 10 is at least 6, so every score slot starts free.
        for (int i = 0; i < scoreRecords.length; i++) {
            scoreRecords[i][0] = 10;
        }
        weaponAvailable[0] = 1;
        weaponAvailable[1] = 1;
        weaponAvailable[2] = 1;
        weaponAvailable[3] = 1;
        weaponAvailable[4] = 1;
        weaponAvailable[5] = 1;
        return true;
    }

    // =====================================================================

    public final void update() {
        // updateState runs only while alive, but integrate runs every frame; the dying copy stops
        // right after integrate, so it gets no velocity step or collision here.
        if (alive) {
            updateState();
        }
        integrate();

        if (dying) {
            return;
        }

        // step the movement of this player

        stepX = velX;
        stepY = velY;

        // Velocity is clamped only on the side the acceleration pushes toward: velX 4 px, accelX 2
        // px and maxVelX 5 px give 5 px.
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

        // collision detection along x and y axes

        if (grounded) {        // if standing on solid ground
            // On the ground, the floor is checked when moving down and the ceiling when moving up,
            // except in stage state 3, where the player rises off the level.
            if (stage.stage.state != 3) {            // general case
                if (stepY > 0) {
                    collideFloor(stage.tileMap);
                } else if (stepY < 0) {
                    collideCeiling(stage.tileMap);
                }
            }
        } else if (hasLanded()) {   // if in freefall
            // A landing that can act returns to standing; a landing from the respawn drop (outside
            // stage state 1) also ends invulnerability and sets timer to 20, and tryAttack refuses
            // hits while timer is above zero.
            if (canAct()) {
                accelX = 0;
                velX = 0;
                setAction(0x0000 | facing);
            } else if (invulnerable && (stage.stage.state != 1)) {
                accelX = 0;
                velX = 0;
                timer = 20;
                invulnerable = false;
                setAction(0x0000 | facing);
            }
            currentAttack = -1;
        } else if (moveMode == 4) {
            accelY = 0;
            stepY = 0;
            velY = 0;
            if ((groundY - posY) < (15 << 10)) {
                posY -= (5 << 10);
            } else if ((groundY - posY) > (25 << 10)) {
                posY += (5 << 10);
            }
        }

        // enforce boundaries and re-position screen sprite

        posX += stepX;
        posY += stepY;

        // Keeps x within 8 px of either camera edge, in the same fixed-point units as posX.
        if (posX < (GameScreen.cameraX + (8 << 10))) {
            posX = GameScreen.cameraX + (8 << 10);
        } else if (posX > (GameScreen.cameraX + GameScreen.viewWidth - (8 << 10))) {
            posX = GameScreen.cameraX + GameScreen.viewWidth - (8 << 10);
        }

        // Only a grounded player moves groundY, so in the air it keeps the last floor height,
        // which hover and the overlay follow.
        if (grounded) {
            groundY = posY;
        }

        if (overlay != null) {
            overlay.posX = posX;
            // Overlay state 0 sits at groundY; any other state sits 8 px lower.
            if (overlay.state == 0) {
                overlay.posY = groundY;
                overlay.groundY = groundY - (2 << 10);
            } else {
                overlay.posY = groundY + (8 << 10);
                overlay.groundY = groundY + (2 << 10);
            }
        }
    }

    // =====================================================================

    public final void updateState() {
        // act on the current stage state

        switch (stage.stage.state) {

            // handleInput returns unless the stage state is 0, so in states 4 and 5 only
            // handleIdle has effect.
            case 0:
            case 4:
            case 5:
                handleIdle();
                handleInput();
                break;

            case 1:

                // landedFlag stops handleIdle after landing, but the block below still runs on
                // every frame the player is grounded and able to act, so waitTicks grows by one
                // per such frame.
                if (!landedFlag) {
                    handleIdle();
                }

                if (grounded && canAct()) {
                    landedFlag = true;
                    velY = 0;
                    velX = 0;
                    accelY = 0;
                    accelX = 0;
                    frameCounter = 0;
                    stage.stage.waitTicks++;
                    if (state != 0x0000) {
                        setAction(0x0000 | facing);
                    }
                }
                break;

            case 2:

                // While stateTimer runs, a key pressed when the timer is between 3 and 35 cuts the
                // wait to 1; once it reaches 0, the listed actionResult codes are shown as
                // messages 60 px above the player.
                if (stage.stage.stateTimer > 0) {

                    // any key shortens the wait

                    if ((stage.stage.stateTimer < 36) && (stage.stage.stateTimer > 2) && (stage.keyAction != 0x0000)) {
                        stage.stage.stateTimer = 1;
                    }
                } else if ((stage.stage.actionResult == 9) || (stage.stage.actionResult == 13) ||
                        (stage.stage.actionResult == 17) || (stage.stage.actionResult == 23) ||
                        (stage.stage.actionResult == 27) || (stage.stage.actionResult == 33)) {
                    stage.stage.showMessage(stage.stage.actionResult, posX, posY - (60 << 10));
                }
                break;

            case 3:

                // frameCounter is cleared by load and by landing in stage state 1, so it counts
                // frames into the level-complete sequence.
                frameCounter++;

                switch (stage.stage.mode) {
                    case 0:
                        // Frame 1 launches the player up at 8 px per frame with overlay action 3;
                        // once the overlay is above -40 px the mode becomes -2; otherwise, after
                        // frame 4, the player also drifts right at 6 px per frame.
                        if (frameCounter == 1) {
                            velY = -(8 << 10);
                            overlay.setAction(0x0003);
                        } else if (overlay.posY < -(40 << 10))
                            stage.stage.setMode(-2);
                        else if (frameCounter > 4) {
                            velX = 6 << 10;
                        }
                        break;

                    // Same launch as mode 0 but without the drift.
                    case 61:
                        if (frameCounter == 1) {
                            velY = -(8 << 10);
                            overlay.setAction(0x0003);
                        } else if (overlay.posY < -(40 << 10))
                            stage.stage.setMode(-2);
                        break;

                    case 2:
                        // showMessage is called on every frame while the mode stays the same.
                        stage.stage.showMessage(11, posX, posY - (60 << 10));
                        break;
                    case 3:
                        stage.stage.showMessage(14, posX, posY - (60 << 10));
                        break;
                    case 4:
                        stage.stage.showMessage(19, posX, posY - (60 << 10));
                        break;
                    case 21:

                        // Same launch, but started on frame 4.
                        if (frameCounter == 4) {
                            velY = -(8 << 10);
                            overlay.setAction(0x0003);
                        } else if (overlay.posY < -(40 << 10))
                            stage.stage.setMode(-2);
                        break;
                    case 81:
                        stage.stage.showMessage(30, posX, posY - (60 << 10));
                        break;
                }
                break;
        }

        // Leaving state 1 rearms the landing handling for the next time that state is entered.
        if (stage.stage.state != 1) {
            landedFlag = false;
        }
    }

    // =====================================================================

    private void handleIdle() {
        // state logic separated from directional input

        if ((state == 0x0008) ||
                (state == 0x0009) ||
                (state == 0x000B) ||
                (state == 0x000C) ||
                (state == 0x000D) ||
                (state == 0x000E) ||
                (state == 0x000F) ||
                (state == 0x0011) ||
                (state == 0x0012)) {
            // These action states call endAction on every frame before their own case below runs.
            endAction();
        }

        // State 0x0011 clears interruptible each frame while the turn plays; every other state sets
        // it.
        if (state != 0x0011) {
            interruptible = true;
        }
        switch (state) {
            // The jump sets action 5 with upward velocity, so it switches to the rising pose 6 on
            // the next frame.
            case 0x0005:
                if (velY < 0) {
                    setAction(0x0006 | facing);
                }
                break;
            case 0x0006:
                // After a plain jump stateCounter is 0, so the first frame drops it to -1 and
                // allows the air attack at once; the leap from hover sets it to 2, which adds one
                // frame of wait.
                stateCounter--;
                if (stateCounter <= 0) {
                    if ((moveMode == 0) || (moveMode == 1)) {
                        moveMode = 2;
                    }
                }
                if (velY > gravity) {
                    setAction(0x0005 | facing);
                }
                break;
            case 0x0007:
                if (isAnimDone()) {
                    setAction(0x0000 | facing);
                }
                break;
            case 0x0000:
            case 0x0001:
                // Post-increment means the follow-up window closes on the fourth idle frame after
                // onHit clears idleTimer; hitFlag and the current move are dropped then.
                if (idleTimer++ > 2) {
                    hitFlag = false;
                    currentAttack = -1;
                    endAction();
                }
                break;
            case 0x0002:
                // Light stagger from tryAttack: once grounded, stateCounter (cleared by tryAttack)
                // lets it stand again on the fourth frame.
                if (grounded && stateCounter++ > 2) {
                    setAction(0x0000 | facing);
                }
                break;
            case 0x0003:
                if (grounded) {
                    // A knockdown settles three frames after landing: with no health left it
                    // starts the death action 4 with timer 20 and a screen effect, otherwise it
                    // stands.
                    if (attackType == 0) {
                        accelX = 0;
                        velX = 0;
                        if (stateCounter++ > 2) {
                            if (health <= 0) {
                                if (variant == 0) {
                                    explode();
                                }
                                timer = 20;
                                setAction(0x0004 | facing);
                                stage.stage.applyEffect(0x111111, 0x111111, 0, 0);
                            } else {
                                setAction(0x0000 | facing);
                            }
                        }
                    } else if ((attackType == 1) || (attackType == 2)) {
                        // Types 1 and 2 bounce once: velX 8 px becomes 4 px, the player rises at
                        // 10 px per frame, and attackType 0 makes the next landing settle.
                        velX >>= 1;
                        velY = -(10 << 10);
                        accelY = gravity;
                        grounded = false;
                        attackType = 0;
                    }
                }
                break;

            case 0x0004:
                // When the death timer drops below 2, the player is removed and the screen turns to
                // the respawn.
                if (timer < 2) {
                    explode();

                    alive = false;
                    stage.state = GameScreen.MODULE_RESPAWN;
                }
                break;
            case 0x0009:
                // The lunge velocity set by handleInput therefore moves the player for one frame
                // only, 14 px, before action 0x0A plays out.
                velX = 0;
                setAction(0x000A | facing);
                break;
            case 0x0008:
            case 0x000A:
            case 0x000B:
            case 0x000C:
                // Attack animations return to standing, except that the dying copy removes itself.
                if (isAnimDone()) {
                    if (dying) {
                        deactivate();
                    } else {
                        setAction(0x0000 | facing);
                    }
                }
                break;
            case 0x000D:
                // Action 0x000D waits until onHit puts the player into hover (moveMode 4).
                if (moveMode == 4) {
                    setAction(0x000E | facing);
                }
                break;
            case 0x000E:
                // Mode 5 lasts one call: handleInput sees it in the same frame and can chain
                // another hover, otherwise the next call leaps away.
                if (moveMode == 4) {
                    moveMode = 5;
                } else if (moveMode == 5) {
                    if (facing == 0) {
                        // With facing 0 the leap moves 8 px toward smaller x at 4 px per frame,
                        // rising at 15 px per frame.
                        posX -= (8 << 10);
                        velX = -(4 << 10);
                    } else {
                        posX += (8 << 10);
                        velX = (4 << 10);
                    }
                    stateCounter = 2;
                    velY = -(15 << 10);
                    accelY = gravity;
                    moveMode = 1;
                    setAction(0x0006 | facing);
                }
                break;
            case 0x000F:
                // Fast run: the run covers three frames at 14 px (42 px) before velX is zeroed,
                // and the player stands on the seventh frame; handleInput ignores keys while
                // stateCounter is below 3.
                stateCounter++;
                if (stateCounter > 6) {
                    setAction(0x0000 | facing);
                } else if (stateCounter > 2) {
                    velX = 0;
                }
                break;
            case 0x0010:
                // Set by onHit for move 11: holds still for eleven frames, during which an attack
                // press with currentAttack 11 starts the turn.
                if (stateCounter++ > 10) {
                    setAction(0x0000 | facing);
                }
                break;
            case 0x0011:

                // turn around once the animation has played long enough

                interruptible = false;
                if (isAnimDone() && stateCounter++ > 5) {
                    // handleInput already flipped facing when it started 0x0011, so this second
                    // flip leaves the original facing.
                    facing = facing == 0 ? Integer.MIN_VALUE : 0;
                    setAction(0x0000 | facing);
                }
                break;
            case 0x0012:
                // The throw sets stateCounter to 6; at 2 the weapon takes effect with reach 208,
                // and at 0 the throw ends.
                stateCounter--;
                if (stateCounter == 2) {
                    reach = 208;
                    // Weapon 0 starts the ring effect at the player's feet unless one is already
                    // running.
                    if ((weaponIndex == 0) && (!effectActive)) {
                        effectRadiusEnd = 15;
                        effectRadiusStart = 9;
                        effectX = posX >> 10;
                        effectY = groundY >> 10;
                        effectActive = true;
                    } else if (weaponIndex == 1) {
                        // find the visible unit nearest to the top of the screen
                        int bestScreenY = 208;
                        Unit closestUnit = null;
                        for (int i = 0; i < TileMap.visibles.length; i++) {
                            if (TileMap.visibles[i] == null || TileMap.visibles[i] == this) {
                                continue;
                            }
                            // Only units within screenWidth horizontally, not in state 3 and in
                            // range are considered; the one with the smallest distY below 208
                            // wins.
                            if (Unit.isSpecialType(TileMap.visibles[i].type)
                                    || Unit.isBasicType(TileMap.visibles[i].type)) {
                                Unit unit = (Unit) TileMap.visibles[i];
                                int distX = unit.distX;
                                int distY = unit.distY;
                                distX = distX >> 10;
                                distY = distY >> 10;
                                if (distX < GameScreen.screenWidth && unit.state != 3 && isInRange(unit)
                                        && distY < bestScreenY) {
                                    bestScreenY = distY;
                                    closestUnit = unit;
                                }
                            }
                        }
                        if (closestUnit != null) {
                            // findSprite(0, -1) supplies a Player copy, which is set up as a
                            // one-shot attacker with move 9 at the chosen unit.
                            Player flyingPlayer = (Player) stage.stage.findSprite(0, -1);
                            if (flyingPlayer != null) {
                                flyingPlayer.posY = closestUnit.posY;
                                flyingPlayer.groundY = closestUnit.groundY;
                                flyingPlayer.posX = closestUnit.posX;
                                // The copy is placed 30 px behind the unit, on the side opposite
                                // its facing. With dying set, it calls deactivate() once the 0x000C
                                // animation is done.
                                flyingPlayer.posX = closestUnit.posX + (closestUnit.facing == 0 ? -(30 << 10) : (30 << 10));
                                flyingPlayer.currentAttack = 9;
                                flyingPlayer.reach = 10;
                                flyingPlayer.dying = true;
                                flyingPlayer.invulnerable = true;
                                flyingPlayer.grounded = true;
                                flyingPlayer.setAction(0x000C | closestUnit.facing);
                            }
                        }
                    }
                } else if (stateCounter <= 0) {
                    // Throw ends: reach and invulnerability reset and the next available weapon is
                    // selected.
                    reach = 10;
                    invulnerable = false;
                    setAction(0x0000 | facing);
                    int nextWeapon = weaponIndex;
                    // Tries the next six indices with wrap-around: from index 2, with 3 and 4
                    // spent and 5 available, it picks 5; if none is available, weaponIndex stays
                    // the same.
                    for (int i = 0; i < 6; i++) {
                        nextWeapon++;
                        nextWeapon %= 6;
                        if (weaponAvailable[nextWeapon] > 0) {
                            weaponIndex = nextWeapon;
                            break;
                        }
                    }
                }
        }
    }

    // =====================================================================

    private void handleInput() {

        // Keys are read only in normal play, not while hurt, dying or locked in the actions below.
        if (stage.stage.state != 0) {
            return;
        }
        if (!canAct() || dying) {
            return;
        }

        if ((state == 0x0007) || (state == 0x0008) || (state == 0x0009) || (state == 0x000A) ||
                (state == 0x000B) || (state == 0x0012)) {
            return;
        }

        // A fast run cannot be interrupted during its first three frames.
        if ((state == 0x000F) && (stateCounter < 3)) {
            return;
        }

        // Left key: facing 0 only turns the player; otherwise it walks 5 px per frame. pressFrames
        // counts keyless frames, so a double tap needs a gap of one or two frames. Direction keys
        // are not consumed, so holding the key keeps walking.
        if (stage.keyAction == 1) {
            if (grounded) {
                if (facing == 0) {
                    velY = 0;
                    velX = 0;
                    setAction(Integer.MIN_VALUE);
                } else {
                    velY = 0;
                    if ((state == 0x0000) || (state == 0x0010)) {
                        // second press in quick succession starts a fast run
                        if (pressFrames > 0 && pressFrames < 3 && lastInput == 1 && canUseAttack(8)) {
                            stateCounter = 0;
                            velX = -(14 << 10);
                            stage.keyAction = 0;
                            setAction(0x8000000F);
                        } else {
                            velX = -(5 << 10);                 // basic walking speed left
                            if (variant == 0) {
                                setAction(0x80000001);
                            } else {
                                velX <<= 1;
                            }
                        }
                    }
                }
            }
            lastInput = 1;
            pressFrames = 0;
            return;
        } else if (stage.keyAction == 2) {
            // Right key mirrors the left key: a facing other than 0 turns to facing 0, otherwise
            // the player walks toward larger x.
            if (grounded) {
                if (facing != 0) {
                    velY = 0;
                    velX = 0;
                    setAction(0x00000000);
                } else {
                    velY = 0;
                    if ((state == 0x0000) || (state == 0x0010)) {
                        // second press in quick succession starts a fast run
                        if (pressFrames > 0 && pressFrames < 3 && lastInput == 2 && canUseAttack(8)) {
                            stateCounter = 0;
                            velX = (14 << 10);
                            stage.keyAction = 0;
                            setAction(0x0000000F);
                        } else {
                            velX = (5 << 10);                  // basic walking speed right
                            if (variant == 0) {
                                setAction(0x00000001);
                            } else {
                                velX <<= 1;
                            }
                        }
                    }
                }
            }
            lastInput = 2;
            pressFrames = 0;
            return;
        } else if (stage.keyAction == 4) {
            // Up and down keys move the grounded player along the y axis at 2 px per frame (4 px
            // for variant 1), and groundY follows in update.
            if (grounded) {
                velX = 0;
                velY = -(2 << 10);
                if (state != 0x0001 && variant == 0) {
                    setAction(0x00000001 | facing);
                } else if (variant == 1) {
                    velY <<= 1;
                }
            }
            lastInput = 4;
            pressFrames = 0;
            return;
        } else if (stage.keyAction == 8) {
            if (grounded) {
                velX = 0;
                velY = (2 << 10);
                if (state != 0x0001 && variant == 0) {
                    setAction(0x00000001 | facing);
                } else if (variant == 1) {
                    velY <<= 1;
                }
            }
            lastInput = 8;
            pressFrames = 0;
            return;
        } else if (stage.keyAction == 256) {
            // Jump key: grounded, it jumps 8 px per frame toward the facing side and 25 px per
            // frame up; in mode 2 it starts the air attack, falling at 12800 (12.5 px per frame);
            // in mode 5 or 6 it chains a hover after move 5 or 6.
            int dir = facing == 0 ? 1 : -1;
            if (grounded) {
                stateCounter = 0;
                velX = dir * (8 << 10);
                velY = -(25 << 10);
                accelY = gravity;
                grounded = false;
                moveMode = 0;
                currentAttack = -1;
                setAction(0x0005 | facing);
            } else if (moveMode == 2 && canUseAttack(5)) {
                velX = dir * (8 << 10);
                velY = 12800;
                moveMode = 3;
                setAction(0x000D | facing);
            } else if ((moveMode == 5 || moveMode == 6)) {
                if ((currentAttack == 5) && canUseAttack(6)) {
                    velY = 0;
                    velX = dir * (3 << 10);
                    moveMode = 4;
                    setAction(0x000D | facing);
                } else if ((currentAttack == 6) && canUseAttack(7)) {
                    velY = 0;
                    velX = dir * (3 << 10);
                    moveMode = 4;
                    setAction(0x000D | facing);
                }
            }
            // Unlike the direction keys, this key is consumed, so a new press is needed for the
            // next jump.
            lastInput = stage.keyAction;
            pressFrames = 0;
            stage.keyAction = 0;
            return;
        } else if (stage.keyAction == 16) {
            // Attack key: a grabbed player plays action 7; after a landed hit, the move follows
            // the chain 0→1 (lunge), 1→2, 2→3, 8→9 or 11→10 (turn); otherwise it throws the basic
            // move 0. canUseAttack clears hitFlag, so the chain goes on only if the next move
            // lands too.
            if (grounded) {
                velY = 0;
                velX = 0;
                if (grabbed) {
                    setAction(0x0007 | facing);
                } else if (hitFlag) {
                    switch (currentAttack) {
                        case 0:
                            if (canUseAttack(1)) {
                                velX = facing == 0 ? (14 << 10) : -(14 << 10);
                                setAction(0x0009 | facing);
                            }
                            break;
                        case 1:
                            if (canUseAttack(2)) {
                                setAction(0x000B | facing);
                            }
                            break;
                        case 2:
                            if (canUseAttack(3)) {
                                setAction(0x000C | facing);
                            }
                            break;
                        case 8:
                            if (canUseAttack(9)) {
                                setAction(0x000C | facing);
                            }
                            break;
                        case 11:
                            if (state == 0x0010 && canUseAttack(10)) {
                                stateCounter = 0;
                                facing = facing == 0 ? Integer.MIN_VALUE : 0;
                                setAction(0x0011 | facing);
                            }
                            break;
                    }
                } else {
                    if (canUseAttack(0)) {
                        setAction(0x0008 | facing);
                    }
                }
            }

            lastInput = 0x0010;
            pressFrames = 0;
            stage.keyAction = 0;
            return;
        } else if (stage.keyAction == 64) {
            // Throw key: needs a grounded player, an unspent current weapon and both spare sprites
            // 16 and 18.
            if (grounded && weaponAvailable[weaponIndex] > 0) {
                velX = 0;
                velY = 0;
                Enemy slot = (Enemy) stage.stage.findSprite(16, -1);
                Enemy slot2 = (Enemy) stage.stage.findSprite(18, -1);
                if (slot != null && slot2 != null) {
                    int nextDirection = facing == 0 ? -(8 << 10) : (8 << 10);
                    int projectileY = posY - (40 << 10);
                    int projectileX = posX + nextDirection;
                    // The projectile kind is weaponIndex + 5, spawned 40 px up and 8 px to the
                    // side; the second sprite is placed 4 px below it.
                    slot.spawn(weaponIndex + 5, projectileX, projectileY, groundY, 1);
                    slot2.spawn(16, projectileX, projectileY + 4096, groundY, 0);
                    // Threshold 0 makes this succeed and sets currentAttack to 12, for which onHit
                    // grants no score.
                    canUseAttack(12);
                    stateCounter = 6;
                    reach = 0;
                    weaponAvailable[weaponIndex] = 0;
                    setAction(0x0012 | facing);
                    effectActive = false;
                    invulnerable = true;
                    stage.stage.applyEffect(weaponColors[weaponIndex][0], weaponColors[weaponIndex][1], 6, 4);
                }
            }
            lastInput = 0x0040;
            pressFrames = 0;
            stage.keyAction = 0;
            return;
        } else if (stage.keyAction == 128) {
            // Weapon cycling works only when standing and after at least one keyless frame since
            // the last key.
            if (grounded && state == 0x0000 && pressFrames > 0) {
                int nextWeapon = weaponIndex;
                for (int j = 0; j < 6; j++) {
                    nextWeapon++;
                    nextWeapon %= 6;
                    if (weaponAvailable[nextWeapon] > 0) {
                        weaponIndex = nextWeapon;
                        break;
                    }
                }
            }
            lastInput = 0x0080;
            pressFrames = 0;
            stage.keyAction = 0;
            return;

        } else {

            // no key: stop walking

            pressFrames++;

            if (grounded) {
                if (state == 0x0001) {
                    velX = 0;
                    velY = 0;
                    setAction(0x0000 | facing);
                    return;
                } else if (state == 0x0000 && variant == 1) {
                    velX = 0;
                    velY = 0;
                }
            }
        }
    }

    // =====================================================================

    public final boolean tryAttack(Actor foe, int attackType) {
        // Returns false without effect when the player is dead, timed, invulnerable, dying, not
        // hittable, outside normal play, or out of the foe's strike range; true means the hit was
        // applied.
        if (health <= 0 || timer > 0 || invulnerable || state == 0x0004 ||
                !canBeHit() || stage.stage.state != 0 || !foe.inStrikeRange(this)) {
            return false;
        }

        stateCounter = 0;
        gravity = (8 << 10) + (2 << 10);
        moveMode = 0;

        // Damage comes from the foe's getDamage, so a Player copy deals attackPower or weaponCosts
        // values.
        health -= foe.getDamage();
        // A lethal hit flashes red and white, and a stagger is upgraded to a knockback so the
        // death plays after the bounce.
        if (health <= 0) {
            stage.stage.applyEffect(0xFF0000, 0xFFFFFF, 1000, 5);
            if (attackType == 0) {
                attackType = 1;
            }
        }

        if (!grounded && attackType == 0) {
            attackType = 1; // provide a generic flight action when hit in the air
        }

        // The parameter shadows the field, so the adjusted value is copied here for handleIdle's
        // knockdown case.
        this.attackType = attackType;
        if (this.attackType == 0) {
            velY = 0;
            velX = 0;
            setAction(0x0002 | facing);

        } else if (this.attackType == 1) {
            // Knockback lifts the player 10 px and pushes it 8 px per frame along the foe's
            // facing: a foe with facing 0 sends it toward larger x.
            posY -= (10 << 10);
            velY = -(10 << 10);
            accelY = gravity;
            grounded = false;
            velX = foe.facing == 0 ? (8 << 10) : -(8 << 10);
            setAction(0x0003 | facing);

        } else if (this.attackType == 2) {
            // Type 2 lifts the player 20 px straight up with no horizontal push.
            posY -= (20 << 10);
            velX = 0;
            velY = -(10 << 10);
            accelY = gravity;
            grounded = false;
            setAction(0x0003 | facing);
        }

        return true;
    }

    // =====================================================================

    protected final boolean onTouch(Actor foe) {
        // Only type-18 sprites with flag 1 hurt on touch: state 5 knocks back and removes the
        // sprite, states 6 to 8 stagger, and 0x000F knocks back. The result is false in every
        // case.
        if (foe.hasFlag(1) && foe.type == 18) {
            if (foe.state == 0x0005) {
                tryAttack(foe, 1);
                foe.deactivate();
            } else if (foe.state == 0x0006 || foe.state == 0x0007 || foe.state == 0x0008) {
                tryAttack(foe, 0);
            } else if (foe.state == 0x000F) {
                tryAttack(foe, 1);
            }
            return false;
        }

        return false;
    }

    // =====================================================================

    protected final void onHit(int bonusScore) {
        // Landed air moves 5 to 7 switch to hover, drifting 3 px per frame (toward larger x with
        // facing 0). Move 11 freezes the player in action 0x0010 and clears the stored key. Other
        // moves credit stage.player, so the copy made by weapon 1 (move 9) credits that player
        // rather than itself.
        switch (currentAttack) {
            case 5:
            case 6:
            case 7:
                accelY = 0;
                velY = 0;
                velX = facing == 0 ? (3 << 10) : -(3 << 10);
                moveMode = 4;
                addScore(1, bonusScore);
                break;
            case 11:
                velX = 0;
                stateCounter = 0;
                lastInput = 0;
                stage.keyAction = 0;
                setAction(0x0010 | facing);
                break;
            case 12:
                break;
            default:
                stage.player.addScore(1, bonusScore);
                break;
        }

        // Every landed hit stops vertical motion, restarts the idle count and opens the follow-up
        // window that handleIdle closes.
        accelY = 0;
        velY = 0;
        idleTimer = 0;
        stepY = 0;
        hitFlag = true;
    }

    // =====================================================================

    public final boolean canUseAttack(int action) {
        // hitFlag is cleared on every call, which is why a combo step needs a fresh hit. With
        // experience 25, action 5 (20) passes and action 6 (40) fails; a failure on the ground
        // clears currentAttack, while in the air it keeps the old move.
        hitFlag = false;
        if (experience >= energyThresholds[action]) {
            currentAttack = action;
            return true;
        } else if (grounded) { // not enough experience? ignore attack
            currentAttack = -1;
        }
        return false;
    }

    // =====================================================================

    public final void setGrab(Actor foe, boolean amGrabbed) {
        // A grab replaces any earlier holder, but only the current holder can release it.
        if (amGrabbed) {
            grabbed = amGrabbed;
            grabTarget = foe; // allowed to grab only one sprite at a time
        } else if (grabTarget == foe) {
            grabbed = amGrabbed; // ignore if another sprite asks grab control
            grabTarget = null;
        }
    }

    // =====================================================================

    public final int getDamage() {

        // a thrown weapon deals its own damage, otherwise the current move's

        if (state == 0x0012) {
            // While a weapon is out its cost is the damage; otherwise the damage comes from
            // currentAttack.
            return weaponCosts[weaponIndex];
        } else {
            return attackPower[currentAttack];
        }
    }

    // =====================================================================

    public final boolean canAct() {
        // Dead, invulnerable, dying (4) and hit (2, 3) players cannot start moves or settle on
        // landing.
        if (health <= 0 || invulnerable || state == 0x0004 || state == 0x0002
                || state == 0x0003)
        {
            return false;
        } else {
            return true;
        }
    }

    // =====================================================================

    public final void addScore(int bonusExperience, int bonusScore) {

        // experience is gained at most once per frame

        if (lastTick != stage.frameCount) {
            // The first call in a frame always adds experience and sets the score; later calls in
            // the same frame set the score only when bonusScore is higher.
            experience += bonusExperience;
            lastTick = stage.frameCount;
            // One life per call, up to 9 lives: with nextLifeExperience 400, experience 800
            // gives a life more and the threshold moves to 800.
            if (lives < 9 && (experience - nextLifeExperience) >= 400) {
                lives++;
                nextLifeExperience += 400;
                stage.stage.flashLives = true;
                TileMap.flashFrame = 0;
            }
        } else if (score >= bonusScore) {
            return;
        }

        score = bonusScore;

        // The best score is kept in byte 8 of the save data.
        if (score > GameMIDlet.saveData[8]) {
            GameMIDlet.saveData[8] = (byte) score;
        }
        stage.stage.score = score;
        stage.stage.flashScore = true;
        TileMap.animFrame = 0;

        // The score is shown in the first free slot, 30 px above the player in screen pixels; with
        // all sixteen slots busy it is not shown.
        for (int i = 0; i < scoreRecords.length; i++) {
            if (scoreRecords[i][0] >= 6) {
                scoreRecords[i][0] = 0;
                scoreRecords[i][1] = posX - GameScreen.cameraX;
                scoreRecords[i][1] >>= 10;
                scoreRecords[i][2] = posY - GameScreen.cameraY - (30 << 10);
                scoreRecords[i][2] >>= 10;
                scoreRecords[i][3] = score;
                return;
            }
        }
    }

    public final void paint(Graphics g, int originX, int originY) {
        // Each ring is two ellipses 2r wide and 2r/3 tall, offset by 1 px, drawn in screen pixels
        // within the full 176 by 208 clip; the ring index picks the colour.
        if (effectActive) {
            int idx = 0;
            int groundX = effectX - (GameScreen.cameraX >> 10);
            int groundY = effectY - (GameScreen.cameraY >> 10);
            g.setClip(0, 0, 176, 208);
            for (int i = effectRadiusStart; i < effectRadiusEnd; i++) {
                int w = i << 1;
                int h = w / 3;
                g.setColor(ringColors[idx]);
                g.drawRoundRect(groundX - i, groundY - i / 3, w, h, w, h);
                g.drawRoundRect(groundX - i - 1, groundY - i / 3, w, h, w, h);
                idx++;
            }

            // Drawing n rings grows the outer radius by n + 2 and the inner radius by n + 1: 9..15
            // (6 rings) becomes 16..23, then 24..32, 33..42 and 43..53, then 54, which ends the
            // effect; the widest frame draws 10 rings, the length of ringColors.
            effectRadiusEnd += (8 + idx) - 6;
            effectRadiusStart += (7 + idx) - 6;

            if (effectRadiusStart > 43) {
                effectActive = false;
            }
        }
        // The actor's own sprite is drawn over the ring.
        super.paint(g, originX, originY);
    }
}
