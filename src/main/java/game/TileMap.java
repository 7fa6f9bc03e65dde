package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
    private int cellWidth;         // Width of a map cell in pixels
    private int cellHeight;       // Height of a map cell in pixels
    private int cellCount;        // Number of map cells
    public static int fixedSlots; // Number of fixed entity slots; pooled spawns use the slots after them
    public static Renderer renderer;     // Active tile/terrain renderer
    public static Actor[] sprites;       // Active entities by slot
    public static Actor[] visibles = new Actor[40];      // Entities updated and drawn this frame, sorted by depth when drawn
    public static int visibleCount;      // Number of entities in visibles
    public static Actor[][] spriteGroups = new Actor[23][];    // Pooled instances already created per sprite bank
    public static boolean[] spriteDirty;                       // Per-entity flags, cleared when a cell is loaded
    public static FrameSet[] banks = new FrameSet[23];         // Loaded sprite banks, indexed by bank id
    public static boolean[] bankLoaded = new boolean[23];      // True once banks[i] has been loaded
    private static byte[] pendingIds = new byte[40];    // Entity ids to activate after a cell change

    public static int[][] bankIndex = new int[23][2];  // [i][0]=bankId, [i][1]=pool size from header

    public static byte[][] scriptData;    // Trigger script records
    public static byte[][] spriteData;    // Entity init records per fixed slot
    public static byte[][] cellScripts;   // Trigger script ids per cell
    public static byte[][] cellLinks;     // Entity ids per cell, in ascending order
    public static byte[] globalSprites;   // Entity ids present in every cell
    private int linkDataLength;           // Length of globalSprites

    public int timer;            // Generic tick counter for script-driven spawn intervals
    public int waveClearedTimer;       // Frames left to show the HUD icon after a wave is cleared (-10 while one is running)
    private int scrollX,         // Scroll position used while scrollFollows is set
                scrollY;

    public static String message;           // Dialog text currently shown
    private int effectTimer;                // Frames left of the color flash
    private int messageX, messageY;          // Dialog bubble position in screen space
    public int scrollTarget;                // Right camera bound in world units
    public int leftBound;                   // Left camera bound in world units
    public boolean canSpawn;                // Cleared when a script sets a scene mode
    public boolean timerActive;             // True while a timed spawn batch is in progress
    public int messageIndex;               // Current position in messages[], advances after each shown message
    public static String[] messages = new String[5]; // Sequence of dialog entries shown in order as the scene progresses
    public int mode;                        // Scene mode set by a script
    public int nextMode;                    // State entered when the wait in state 1 ends
    public int nextState;                   // State handled by the next update
    public boolean flashScore,              // Blink the score on the HUD
                flashLives;                 // Blink the lives icon on the HUD
    public int state;       // State handled by the current update (0..5)
    public static int currentWorld = -1;    // Active world id
    public int currentCell; // Grid index of the cell the player is currently in
    public int score;                       // Number drawn next to the HUD icon at the top right
    public static int[] eventParams = new int[7];          // Shared spawn params forwarded to spawnEnemies()
    public static byte[] eventBuffer = new byte[17];       // Init bytes written just before each spawned unit is loaded
    private int accumA;                     // Counter A, see addCounter()
    private int accumB;                     // Counter B, see addCounter()
    public int waitTicks;                  // Wait counter checked in state 1
    public int shakeTicks;
    public int actionResult;               // messageResults entry for the shown message
    public int stateTimer;                 // Countdown timer for transitions and state-specific delays
    public int colorDark;  // Flash color for the first half of each blink cycle
    public int colorLight; // Flash color for the second half of each blink cycle
    public int messageId;                   // Index into messageResults for the shown message
    public boolean needsRedraw;             // True when simulation advanced this tick and the scene must be repainted
    public boolean scrollFollows;           // Set for worlds 3 and 7; the player is kept inside the view
    public Unit target;                     // Unit whose health bar is shown at the bottom
    public static Font2 chatFont;
    public static Font2 font;
    GameScreen game;                        // Owning engine instance (camera, player, sprites, rendering)

    public static int animFrame;           // Phase counter for the score blink on HUD
    public static int flashFrame;          // Phase counter for the lives icon blink on HUD
    private static boolean[] scriptDone;

    // Text range per world: { first, count }
    public static final int[][] worldTexts = new int[][]{

        {0, 4}, {7, 3}, {10, 4}, {14, 4}, {18, 3}, {21, 4}, {25, 3}, {28, 1}, {29, 2}, {31, 3}

    };

    public static final int[] messageResults = new int[]{
       -1, -1, -1, -1, -1, -1, -1, -1, 9,
       -1, -1, 12, 13, -1, -1, 16, 17,
       -2, -1, -4, -1, -1, 23, -1, -5,
       -1, 27, -6, -7, -1, -2, -1, 33, -2
    };  // -1 = resume, -2 = game state 11, -4..-7 = setMode(41..71)

    private static final byte[][] targetKinds = new byte[][]{
        { 0x0B, 0x00 }, { 0x0C, 0x01 }, { 0x0B, 0x00 }, { 0x0B, 0x00 }, { 0x0D, 0x1C }, { 0x0F, 0x00 },
        { 0x0F, 0x00 }, { 0x0F, 0x00 }, { 0x0E, 0x02 }, { 0x0F, 0x00 }
    }; // [currentWorld][0] = unit kind that becomes the target

    public static final byte[][] actorFlags = new byte[][]{
        { 0, 0 }, { 1, 1 }, { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 0 },
        { 0, 0 }, { 1, 0 }, { 0, 0 }, { 0, 0 }
    };

    public static final byte[] weaponIconX = new byte[]{36, 52, 66, 78, 93, 105};  // X positions of the weapon icons on the HUD

    private TileMap() {
    }

    public final void update() {
        this.needsRedraw = true;
        this.state = this.nextState;
        switch (this.state) {
            case 0:
                int spawnCount;
                // Timed wave. Pacing values 20 and above spawn 2 units every 32 ticks, because
                // timer must pass 30 before it resets. Values 10..19 spawn 3 at once, but only
                // while counter A is zero. The batch is capped at the units left in
                // eventParams[4].
                if (!this.timerActive || this.eventParams[4] <= 0) {
                    spawnCount = 0;
                } else {
                    spawnCount = 0;
                    if (this.eventParams[5] > 19) {
                        if (this.timer++ > 30) {
                            spawnCount = 2;
                            this.timer = 0;
                        }
                    } else if (this.eventParams[5] > 9 && this.eventParams[5] < 20 && this.addCounter(1, 0) == 0) {
                        spawnCount = 3;
                    }
                    if (this.eventParams[4] < spawnCount) {
                        spawnCount = this.eventParams[4];
                    }
                    for (int i = 0; i < spawnCount; i++) {
                        // Kind is picked at random from eventParams[0..2]. The side value has the
                        // pacing band removed, giving 0..9.
                        this.spawnEnemies(this.eventParams[GameMIDlet.randomBelow(3)], 1, this.eventParams[5] - (this.eventParams[5] > 19 ? 20 : 10), this.eventParams[3], this.eventParams[6]);
                    }
                    this.eventParams[4] -= spawnCount;
                    if (this.eventParams[4] <= 0) {
                        this.timerActive = false;
                    }
                }

                // waveClearedTimer stays -10 while a wave is active or counter A is non-zero. On the
                // first tick after the wave is cleared, the HUD icon gets 8 draws and the right
                // camera bound is released to the map width.
                if (this.timerActive || !this.canSpawn || this.addCounter(1, 0) != 0) {
                    this.waveClearedTimer = -10;
                    break;
                } else if (this.waveClearedTimer == -10) {
                    this.waveClearedTimer = 8;
                    scrollTarget = this.game.mapWidth;
                    break;
                } else {
                    this.scrollTarget = this.game.mapWidth;
                    break;
                }

            case 1:
                // Leaves the wait once waitTicks reaches counters A+B plus 1 and the camera is not
                // following. waitTicks is cleared on every tick, so it must reach that count
                // within a single tick.
                if (this.waitTicks >= this.addCounter(3, 0) + 1 && !this.game.cameraFollowing) {
                    this.nextState = this.nextMode;
                    this.state = this.nextMode;
                }
                this.waitTicks = 0;
                break;

            case 2:
                // stateTimer is set to 40 by showMessage. When it runs out, the messageResults
                // entry for messageId decides what follows, and the message is dropped.
                if (--this.stateTimer > 0) {
                    break;
                } else {
                    this.actionResult = messageResults[this.messageId];
                    switch (this.actionResult) {  // Check what the trigger action was
                        case -7:
                            this.setMode(71);
                            break;
                        case -6:
                            this.setMode(61);
                            break;
                        case -5:
                            this.setMode(51);
                            break;
                        case -4:
                            this.setMode(41);
                            break;
                        case -2:
                            this.game.state = GameScreen.MODULE_LEVEL_UP;
                            break;
                        case -1:
                            this.nextState = 0;
                            break;
                        default:
                            break;
                    }
                }
                message = null;
                System.gc();
                break;

            case 3:
                // Modes 7, 8 and 9 resume the scene. Mode 91 shows message 32 at the view
                // center, 90 px below the camera top. Other modes remain in state 3.
                if (this.mode == 7 || this.mode == 8 || this.mode == 9) {
                    this.nextState = 0;
                    break;
                } else if (this.mode == 91) {
                    this.showMessage(32, GameScreen.cameraX + GameScreen.viewWidth / 2, GameScreen.cameraY + 92160);
                }
                break;

            case 4:
                if (--this.effectTimer < 0) {
                    this.nextState = 0;
                }
                break;

            case 5:
                // Flash state: entities advance only on frames where frameCount % 4 is 0 or 1. The
                // early return also skips the camera update on the other frames.
                if (this.game.frameCount % 4 > 1) {
                    this.needsRedraw = false;
                    return;
                }
                break;

            default:
                break;
        }

        if (this.needsRedraw) {
            // visibles holds 40 entries. Active global, cell and pooled entities together must
            // stay within 40.
            this.visibleCount = 0;

            if (cellScripts[currentCell] != null) {
                for (int i = 0; i < cellScripts[currentCell].length; i++) {
                    triggerScript(cellScripts[currentCell][i]);
                }
            }

            for (int i = 0; i < globalSprites.length; i++) {
                int id = globalSprites[i];
                if (sprites[id] != null && sprites[id].active) {
                    this.visibles[this.visibleCount++] = sprites[id];
                }
            }

            for (int i = 0; cellLinks[currentCell] != null && i < cellLinks[currentCell].length; i++) {
                int id = cellLinks[currentCell][i];
                if (sprites[id] != null && sprites[id].active) {
                    this.visibles[this.visibleCount++] = sprites[id];
                }
            }

            for (int i = fixedSlots; i < sprites.length; i++) {
                if (sprites[i] != null && sprites[i].active) {
                    this.visibles[this.visibleCount++] = sprites[i];
                }
            }

            // Every entity runs update before any runs lateUpdate, so lateUpdate sees this tick's
            // results from all of them.
            for (int i = 0; i < this.visibleCount; i++) {
                this.visibles[i].update();
            }

            for (int i = 0; i < this.visibleCount; i++) {
                this.visibles[i].lateUpdate();
            }

            int sx, sy;
            // Follow mode keeps the player 10 px (10240 units) inside each view edge and scrolls
            // 10 px per tick. The camera is not updated and moveToCell is not called, so the cell
            // never changes in this mode.
            if (this.scrollFollows) {
                if (this.game.player.posX < GameScreen.cameraX + 10240) {
                    this.game.player.posX = GameScreen.cameraX + 10240;
                } else if (this.game.player.posX > GameScreen.cameraX + GameScreen.viewWidth - 10240) {
                    this.game.player.posX = GameScreen.cameraX + GameScreen.viewWidth - 10240;
                }
                sx = this.scrollX;
                sy = this.scrollY;
                this.scrollX += 10;
            } else {
                this.game.updateCamera();
                // World coordinates are fixed point with 1024 units per pixel; >> 10 gives pixels.
                sx = GameScreen.cameraX >> 10;
                sy = GameScreen.cameraY >> 10;
                moveToCell(sx, sy);
            }

            renderer.scrollTo(sx, sy);
        }
    }

    public final void render(Graphics g) {
        Actor a;
        int worldX = GameScreen.cameraX >> 10;
        int worldY = GameScreen.cameraY >> 10;
        if (this.nextState == 5 || this.nextState == 4) {
            boolean flickColor = this.game.frameCount % 6 > 2;
            g.setColor(flickColor ? this.colorLight : this.colorDark);
            g.setClip(0, 0, 176, 208);
            g.fillRect(0, 0, 176, 208);
        } else {
            renderer.render(g);
        }

        // Selection sort by ascending depth, so lower depth is painted first and ends up behind.
        for (int i = 0; i < this.visibleCount - 1; i++) {
            int min = i;
            for (int j = i + 1; j < this.visibleCount; j++) {
                if (this.visibles[j].depth < this.visibles[min].depth) {
                    min = j;
                }
            }
            if (i != min) {
                a = this.visibles[i];
                this.visibles[i] = this.visibles[min];
                this.visibles[min] = a;
            }
        }

        for (int i = 0; i < this.visibleCount; i++) {
            // During a flash, only kinds below 20 are painted over the fill.
            if (this.visibles[i].type < 20 || (this.nextState != 5 && this.nextState != 4)) {
                this.visibles[i].paint(g, worldX, worldY);
            }
        }

        if (this.nextState == 2 && message != null) {
            this.game.drawDialog(g, this.messageX, this.messageY, message, this.messageId);
        }
        drawHud(g);
    }

    public final void applyEffect(int color0, int color1, int duration, int targetState) {
        // This color value is a stop request. It ends a running flash (state 4 or 5) and never
        // starts one.
        if (color0 == 0x111111) {
            if (this.nextState == 4 || this.nextState == 5) {
                this.nextState = 0;
                return;
            }
            return;
        }
        this.colorDark = color0;
        this.colorLight = color1;
        this.effectTimer = duration;
        this.nextState = targetState;
    }

    public final void showMessage(int id, int sx, int sy) {
        // Negative ids are ignored. Each call uses up the next messages[] entry, and the message
        // is shown after the state 1 wait.
        if (id >= 0) {
            message = messages[messageIndex];  // Show current dialog text
            messages[messageIndex] = null;     // Clear this slot
            messageIndex++;                    // Move to next dialog
            messageId = id;
            stateTimer = 40;                   // Show message for 40 ticks
            // Subtraction binds tighter than >>, so this gives (sx - cameraX) in pixels.
            messageX = sx - GameScreen.cameraX >> 10;  // Convert X to screen coordinates
            messageY = sy - GameScreen.cameraY >> 10;  // Convert Y to screen coordinates
            waitTicks = 0;
            nextMode = 2;                      // Show the text once the wait ends
            nextState = 1;                     // Wait first
            this.game.keyAction = 0;
        }
    }

    public final void setMode(int mode) {
        this.mode = mode;
        // -1 and -2 mean the same as in messageResults. Any other mode waits in state 1 and is
        // then handled by state 3.
        if (this.mode == -1) {  // -1 = continue scene
            this.nextState = 0;  // Resume normal scene
            return;
        } else if (this.mode == -2) {
            this.game.state = GameScreen.MODULE_LEVEL_UP;
            return;
        }
        this.waitTicks = 0;  // Start waiting fresh
        this.nextState = 1;  // Enter the wait state
        this.nextMode = 3;  // After the wait, handle the mode in state 3
    }

    private void drawHud(Graphics g) {
        for (int i = 0; i < Player.scoreRecords.length; i++) {
            // Per record: [0] is the number of frames shown, drawn while below 6. [1] and [2] are
            // the position, [3] is the value. The record moves up 20 px each frame.
            if (Player.scoreRecords[i][0] < 6) {
                font.drawFrame(g, Player.scoreRecords[i][1], Player.scoreRecords[i][2], 21, 0, 0);
                Player.scoreRecords[i][0]++;
                drawNumber(g, Player.scoreRecords[i][1] - 12, Player.scoreRecords[i][2], Player.scoreRecords[i][3], true);
                Player.scoreRecords[i][2] -= 20;
            }
        }

        font.drawFrame(g, 0, 0, 0, 0, 0);
        g.setColor(0xFF0000);
        g.setClip(0, 0, 176, 24);

        int health = Math.max(0, this.game.player.health);
        // 20 health fills 83 px; for example, health 10 gives 41 px.
        int healthBarWidth = (health * 83) / 20;
        if (healthBarWidth > 0) {
            g.fillRect(35, 2, healthBarWidth, 2);
            g.setColor(0x880000);
            g.drawLine(35, 4, 34 + healthBarWidth, 4);
        }

        for (int i = 0; i < 6; i++) {
            if (Player.weaponAvailable[i] > 0) {
                font.drawFrame(g, weaponIconX[i], 9, 1 + i, 0, 0);
            }
        }

        g.setColor(0x00FF00);
        g.setClip(0, 0, 176, 24);
        // The weapon highlight box moves 14 px per weaponIndex.
        g.drawRect(34 + this.game.player.weaponIndex * 14, 8, 13, 12);

        drawNumber(g, 159, 1, this.game.player.experience, true);

        animFrame++;
        int lives = Math.max(0, this.game.player.lives);

        if (this.flashScore && animFrame % 4 < 2) {
            font.drawFrame(g, 141, 12, 32, 0, 0);
            drawNumber(g, 125, 12, this.score, false);

            if (animFrame >= 9) {
                this.flashScore = false;
            }
        } else {
            font.drawFrame(g, 147, 12, 21, 0, 0);
            drawNumber(g, 137, 12, this.score, true);
        }

        flashFrame++;
        if (this.flashLives && flashFrame % 4 < 2) {
            font.drawFrame(g, 4, 4, 22 + lives, 0, 0);

            if (flashFrame >= 9) {
                this.flashLives = false;
            }
        } else {
            font.drawFrame(g, 4, 4, 11 + lives, 0, 0);
        }

        if (this.game.frameCount % 6 > 2) {
            g.setColor(0xF8A000);
            g.setClip(0, 0, 176, 208);
            g.drawRect(161, 192, 14, 14);
            g.drawRect(0, 192, 14, 14);

            // waveClearedTimer only counts down on frames where the icon is drawn (frameCount % 6
            // > 2), so its 8 draws span more than 8 frames.
            if (this.waveClearedTimer > 0) {
                this.waveClearedTimer--;
                font.drawFrame(g, 137, 33, 35, 0, 0);
            }
        }

        font.drawFrame(g, 162, 193, 7, 0, 0);
        font.drawFrame(g, 1, 193, 9, 0, 0);

        if (this.target != null) {
            g.setClip(0, 0, 176, 208);
            g.setColor(0xF8A000);
            // Frame width comes from healthTable, indexed by target kind minus 11, so the target
            // kind must be at least 11. Health is drawn at 2 px per point.
            g.drawRect(38, 195, (Unit.healthTable[this.target.type - 11] << 1) + 3, 6);
            g.setColor(0x32170D);
            g.fillRect(39, 196, (Unit.healthTable[this.target.type - 11] << 1) + 2, 5);
            g.setColor(0xFF0000);
            health = Math.max(0, this.target.health);
            if (health > 0) {
                g.fillRect(40, 197, health << 1, 2);
                g.setColor(0x880000);
                g.drawLine(40, 199, 39 + (health << 1), 199);
            }
        }
    }

    // Draws value right-aligned at anchorX, from the units digit leftwards, at most 5 digits
    public static final int drawNumber(Graphics g, int anchorX, int anchorY, int value, boolean gold) {
        int x = anchorX;
        int base = gold ? 11 : 22;
        int step = gold ? 7 : 11;

        // Zero and negative values draw a single zero digit. Only the lowest 5 digits are drawn.
        // Example: 123 gold at anchor 159 puts digits at 159, 152 and 145 and returns 145.
        if (value > 0) {
            for (int i = 0; i < 5; i++) {
                int digit = value % 10;
                font.drawFrame(g, x, anchorY, base + digit, 0, 0);
                value /= 10;
                if (value == 0) break;
                x -= step;
            }
        } else {
            font.drawFrame(g, x, anchorY, base, 0, 0);
        }

        // The clip is reset to the full screen for later drawing.
        g.setClip(0, 0, 176, 208);
        return x;
    }

    public final void loadCell(int worldX, int worldY) {
        this.accumB = 0;
        this.accumA = 0;
        this.messageIndex = 0;
        message = null;
        this.target = null;

        // Example: renderer width 704 with cellWidth 176 gives 4 columns. worldX 400 and worldY 250
        // with cellHeight 208 give row 1, column 2, so index 6.
        int cols = renderer.getWidth() / cellWidth;
        int rows = worldY / cellHeight;
        int col = worldX / cellWidth;
        int gridIndex = rows * cols + col;            // Convert X,Y coordinates to 1D grid index

        // Every pooled instance of every bank is deactivated before the global and cell entities
        // are activated again.
        for (int i = 0; i < spriteGroups.length; i++) {
            if (spriteGroups[i] != null) {
                for (int j = 0; j < spriteGroups[i].length; j++) {
                    spriteGroups[i][j].active = false;      // Deactivate all sprites from every bank
                }
            }
        }

        for (int i = 0; i < spriteDirty.length; i++) {
            spriteDirty[i] = false;
        }

        for (int i = 0; i < globalSprites.length; i++) {
            findSprite(-1, globalSprites[i]);  // Activate all global sprites (always present)
        }

        if (cellLinks[gridIndex] != null) {
            for (int i = 0; i < cellLinks[gridIndex].length; i++) {
                findSprite(-1, cellLinks[gridIndex][i]);      // Activate all sprites in this cell
            }
        }

        this.scrollX = 0;
        this.scrollY = 0;
        this.waveClearedTimer = 0;
        this.leftBound = 0;
        this.stateTimer = 0;
        this.effectTimer = 0;
        this.shakeTicks = 0;

        this.flashScore = false;
        this.flashLives = false;
        this.timerActive = false;
        this.canSpawn = true;

        this.game.cameraFollowing = false;
        // Scripts run last, so modes and camera bounds set by a script are not overwritten by the
        // resets above.
        this.scrollFollows = (currentWorld == 3 || currentWorld == 7);  // Enable follow mode for worlds 3 and 7

        this.currentCell = gridIndex;           // Track which cell we're in
        this.scrollTarget = this.game.mapWidth;        // Default scroll target
        this.nextState = 0;            // Start in normal scene state

        if (cellScripts[gridIndex] != null) {
            for (int i = 0; i < cellScripts[gridIndex].length; i++) {
                triggerScript(cellScripts[gridIndex][i]);  // Run scene scripts for this cell
            }
        }
    }

    public final void moveToCell(int worldX, int worldY) {
        int cols = renderer.getWidth() / cellWidth;
        int rows = worldY / cellHeight;
        int col = worldX / cellWidth;
        int next = rows * cols + col;                // Calculate target cell index

        if (next == this.currentCell) return;      // Already in that cell, nothing to do

        int oldIdx = 0, newIdx = 0, pendingCount = 0;

        // Both lists are sorted ascending, so this walks them together like a merge. An id only in
        // the old cell is released and its slot cleared. An id only in the new cell is queued. An
        // id in both keeps its instance, unless that instance has gone inactive; then its slot is
        // cleared.
        while (cellLinks[this.currentCell] != null && cellLinks[next] != null
                && oldIdx < cellLinks[this.currentCell].length && newIdx < cellLinks[next].length) {
            int oldSprite = cellLinks[this.currentCell][oldIdx];
            int newSprite = cellLinks[next][newIdx];

            if (oldSprite < newSprite) {
                if (sprites[oldSprite] != null) {
                    sprites[oldSprite].release();
                    sprites[oldSprite] = null;
                }
                oldIdx++;
            } else if (oldSprite > newSprite) {
                pendingIds[pendingCount++] = cellLinks[next][newIdx++];
            } else {
                oldIdx++;
                newIdx++;
                if (sprites[oldSprite] != null && !sprites[oldSprite].active) {
                    sprites[oldSprite] = null;
                }
            }
        }

        // When the new cell has no list, the merge loop above never runs, so every entity of the
        // old cell is released here.
        while (cellLinks[this.currentCell] != null && oldIdx < cellLinks[this.currentCell].length) {
            if (sprites[cellLinks[this.currentCell][oldIdx]] != null) {
                sprites[cellLinks[this.currentCell][oldIdx]].release();
                sprites[cellLinks[this.currentCell][oldIdx]] = null;
            }
            oldIdx++;
        }

        // Remaining new ids are queued, skipping id 0 in this tail only.
        while (cellLinks[next] != null && newIdx < cellLinks[next].length) {
            if (cellLinks[next][newIdx] != 0) {
                pendingIds[pendingCount++] = cellLinks[next][newIdx];
            }
            newIdx++;
        }

        // Activation waits until every release is done, so pooled instances freed by the old cell
        // can be reused for the new one. At most 40 ids can be queued.
        for (int i = 0; i < pendingCount; i++) {
            findSprite(-1, pendingIds[i]);
        }

        // Updated last because the loops above read the old cell's list through currentCell.
        this.currentCell = next;
    }

    public final void triggerScript(byte scriptId) {
        // scriptDone is allocated per world load, so each script fires at most once per world.
        if (scriptDone[scriptId]) return;

        // Record bytes 2..9 hold the trigger rectangle as four 2-byte values.
        int cellX1 = GameMIDlet.bytesToInt(scriptData[scriptId], 2, 2);
        int cellY1 = GameMIDlet.bytesToInt(scriptData[scriptId], 4, 2);
        int cellX2 = GameMIDlet.bytesToInt(scriptData[scriptId], 6, 2);
        int cellY2 = GameMIDlet.bytesToInt(scriptData[scriptId], 8, 2);

        if (this.game.player.overlaps(cellX1, cellY1, cellX2, cellY2)) {
            runScript(scriptId);
        }
    }

    /**
     * Takes the first inactive instance of bank kind; spriteGroups[kind] must already exist. A
     * negative kind means the bank is read from byte 0 of the entity's init record.
     */
    public final Actor findSprite(int kind, int actorId) {
        if (kind < 0) {
            kind = spriteData[actorId][0];
        }

        for (int i = 0; i < spriteGroups[kind].length; i++) {
            Actor live = spriteGroups[kind][i];
            if (live.active) continue;

            // Fixed slot: the instance is loaded from its init record. If load fails, null is
            // returned and the instance stays inactive.
            if (actorId >= 0) {
                live.slot = actorId;
                if (!live.load(spriteData[actorId])) return null;
                live.slot = actorId;
                live.active = true;
                sprites[actorId] = live;
                return live;
            }

            // Pooled spawn: takes the first empty slot at or after fixedSlots and returns the
            // instance without loading it, so the caller must load it. If no slot is empty, every
            // remaining instance fails the same way and null is returned.
            for (int slot = fixedSlots; slot < sprites.length; slot++) {
                if (sprites[slot] == null) {
                    live.slot = slot;
                    live.active = true;
                    sprites[slot] = live;
                    return live;
                }
            }
        }
        return null;
    }

    public final void runScript(int scriptId) {
        // The script is marked done before it runs.
        scriptDone[scriptId] = true;
        switch (GameMIDlet.bytesToInt(scriptData[scriptId], 0, 1)) {
            case 0:
                // Wave record: bytes 18..20 are up to three unit kinds, 21 is the unit count, 22
                // is the side or pacing, and 23 is the initial state.
                this.eventParams[0] = GameMIDlet.bytesToInt(scriptData[scriptId], 18, 1);
                this.eventParams[1] = GameMIDlet.bytesToInt(scriptData[scriptId], 19, 1);
                this.eventParams[2] = GameMIDlet.bytesToInt(scriptData[scriptId], 20, 1);
                this.eventParams[3] = renderer.top + 5;
                this.eventParams[4] = GameMIDlet.bytesToInt(scriptData[scriptId], 21, 1);
                this.eventParams[5] = GameMIDlet.bytesToInt(scriptData[scriptId], 22, 1);
                this.eventParams[6] = GameMIDlet.bytesToInt(scriptData[scriptId], 23, 1);
                // Pacing values below 10 spawn the whole wave now, count units of each non-zero
                // kind. Larger values hand the wave to the timed path in update().
                if (this.eventParams[5] < 10) {
                    for (int i = 0; i < 3; i++) {
                        if (this.eventParams[i] != 0) {
                            spawnEnemies(this.eventParams[i], this.eventParams[4], this.eventParams[5], this.eventParams[3], this.eventParams[6]);
                        }
                    }
                } else {
                    this.timerActive = true;
                    this.timer = 0;
                }
                this.leftBound = GameMIDlet.bytesToInt(scriptData[scriptId], 24, 1);
                this.scrollTarget = GameMIDlet.bytesToInt(scriptData[scriptId], 25, 1);
                // Bounds are in 16 px steps (<< 14). Example: byte 2 sets the bound 32 px (32768
                // units) beyond the view edge.
                this.leftBound = GameScreen.cameraX - (this.leftBound << 14);
                this.scrollTarget = GameScreen.cameraX + GameScreen.viewWidth + (this.scrollTarget << 14);
                return;
            case 1:
                this.canSpawn = false;
                this.mode = GameMIDlet.bytesToInt(scriptData[scriptId], 18, 1);
                // Bytes 6..7 are the rectangle's right edge in pixels. The left bound is one view
                // width before it, so the camera is held on that view.
                this.scrollTarget = GameMIDlet.bytesToInt(scriptData[scriptId], 6, 2);
                this.scrollTarget <<= 10;
                this.leftBound = this.scrollTarget - GameScreen.viewWidth;
                setMode(this.mode);
                return;
            case 2:
                int targetX = 0;
                int targetY = 0;
                int id = GameMIDlet.bytesToInt(scriptData[scriptId], 18, 1);
                // These message ids are anchored at the view center, 90 px below the camera top.
                // Others appear 60 px above the player.
                if (id == 1 || id == 2 || id == 3 || id == 15 || id == 32) {
                    targetX = GameScreen.cameraX + GameScreen.viewWidth / 2;
                    targetY = GameScreen.cameraY + 92160;
                } else {
                    targetX = this.game.player.posX;
                    targetY = this.game.player.posY - 61440;
                }
                showMessage(id, targetX, targetY);
                return;
            default:
                return;
        }
    }

    public final void spawnEnemies(int kind, int count, int side, int top, int state) {
        int spawnX = 0;
        Unit enemy = null;
        for (int i = 0; i < count; i++) {
            enemy = (Unit) findSprite(kind, -1);
            if (enemy != null) {
                int pixelX = 0;
                int pixelY = 0;
                // rowJitter is a random row inside the renderer's vertical band, and offset places
                // the unit up to 40 px outside the chosen view edge.
                int rowJitter = GameMIDlet.randomBelow(renderer.bottom - renderer.top - 10) << 10;
                int offset = GameMIDlet.randomBelow(40) << 10;
                int baseY = rowJitter + (top << 10);
                // side selects the side: 0 is left of the view, 1 is right, 2 uses the parity
                // of the row in rowJitter, and 3 is inside the view with an extra unit from bank 18.
                switch (side) {
                    case 0:
                        spawnX = GameScreen.cameraX - offset;
                        break;
                    case 1:
                        spawnX = GameScreen.cameraX + GameScreen.viewWidth + offset;
                        break;
                    case 2:
                        if ((rowJitter >> 10) % 2 == 0) {
                            spawnX = GameScreen.cameraX - offset;
                            break;
                        } else {
                            spawnX = GameScreen.cameraX + GameScreen.viewWidth + offset;
                            break;
                        }
                    case 3:
                        int sideOffset = (GameMIDlet.randomBelow(150) + 10) << 10;
                        spawnX = GameScreen.cameraX + sideOffset;
                        Enemy boss = (Enemy) findSprite(18, -1);
                        if (boss != null) {
                            boss.spawn(4, spawnX, baseY, baseY + 1024, 0);
                            break;
                        }
                        break;
                }

                pixelX = spawnX >>= 10;
                pixelY = baseY >> 10;
                int groundRow = baseY >> 10;

                // Init record for the spawned unit; positions are stored little-endian in pixels
                byte[] ib = eventBuffer;
                ib[0] = (byte) kind;
                ib[1] = (byte) pixelX;
                ib[2] = (byte) (pixelX >> 8);
                ib[3] = (byte) pixelY;
                ib[4] = (byte) (pixelY >> 8);
                ib[7] = (byte) groundRow;
                ib[8] = (byte) (groundRow >> 8);
                ib[5] = 0;
                ib[6] = 0;
                ib[9] = 0;
                ib[10] = 0;
                ib[11] = 0;
                ib[12] = 0;
                ib[13] = 0;
                ib[14] = 0;
                ib[15] = (byte) state;
                ib[16] = 1;
                enemy.load(ib);
                // Each spawned unit adds 1 to counter A, which update() waits on.
                addCounter(1, 1);
            }
        }
    }

    /**
     * Bit 1 selects counter A and bit 2 selects counter B. Negative counters are clamped to 0
     * before adding. A value of 0 only reads them, and kind 3 returns their sum.
     */
    public final int addCounter(int kind, int value) {
        int total = 0;
        if ((kind & 1) != 0) {
            if (this.accumA < 0) this.accumA = 0;
            this.accumA += value;
            total = this.accumA;
        }
        if ((kind & 2) != 0) {
            if (this.accumB < 0) this.accumB = 0;
            this.accumB += value;
            total += this.accumB;
        }
        return total;
    }

    public final boolean onActorNear(Unit actor) {
        // Only acts while a scene mode is active. In state 0 the left bound moves 176 px (180224
        // units) further left.
        if (this.canSpawn) {
            return false;
        }
        if (actor.type == targetKinds[currentWorld][0]) {
            this.target = actor;
        }
        if (this.nextState == 0) {
            this.leftBound -= 180224;
            return true;
        }
        return false;
    }

    /**
     * Banks and sprite pools are kept, so later worlds reuse them.
     */
    public static final void unload() {
        renderer.release();
        renderer = null;

        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        sprites = null;

        for (int i = 0; i < cellLinks.length; i++) {
            cellLinks[i] = null;
        }
        cellLinks = null;

        for (int i = 0; i < spriteData.length; i++) {
            spriteData[i] = null;
        }
        spriteData = null;

        for (int i = 0; i < scriptData.length; i++) {
            scriptData[i] = null;
        }
        scriptData = null;
        scriptDone = null;
        globalSprites = null;
        messages[0] = null;
        messages[1] = null;
        messages[2] = null;
        messages[3] = null;
        messages[4] = null;
        message = null;
        System.gc();
    }

    public static final void loadSpriteGroup(GameScreen game, int i, int count) {
        // An existing pool is kept even if a later call asks for a different size.
        if (spriteGroups[i] != null) {
            return;
        }
        spriteGroups[i] = new Actor[count];
        for (int n = 0; n < count; n++) {
            spriteGroups[i][n] = game.createActor(i, banks[i]);
        }
    }

    public static final void loadBank(int i) {
        if (banks[i] == null) {
            banks[i] = FrameSet.load(i);
        }
        bankLoaded[i] = true;
        // The flags are set even when the bank was already loaded.
        FrameSet.loaded[FrameSet.spriteIds[i]] = true;
    }

    public static final void loadBanks(GameScreen game,  int start, int end) {
        if (start == 0) {
            font = Font2.load(9);
            chatFont = Font2.load(13);
        }
        // Each pair is {bank, pool size}; start and end index this table (0..19). Start 0 also
        // loads both fonts.
        int[][] pairs = {{1, 6}, {2, 6}, {3, 6}, {4, 6}, {5, 6}, {6, 6}, {7, 6}, {8, 6}, {9, 6}, {10, 6}, {17, 10}, {18, 30}, {16, 15}, {0, 2}, {15, 1}, {11, 1}, {13, 1}, {14, 1}, {12, 1}};
        for (int i = start; i < end; i++) {
            loadBank(pairs[i][0]);
            loadSpriteGroup(game, pairs[i][0], pairs[i][1]);
        }
    }

    public static final TileMap load(GameScreen game, int idx) {
        TileMap map = new TileMap();
        game.stage = map;
        map.game = game;
        currentWorld = idx;
        byte backdrop = 0;
        try {
            InputStream in = GameMIDlet.openResource("/res/s.bin", idx);
            // The read order below must match the resource layout exactly.
            map.cellWidth = GameMIDlet.readShort(in);
            map.cellHeight = GameMIDlet.readShort(in);
            int layerCount = in.read();
            // A layer count of 2 carries two extra bytes, the second being the backdrop number. A
            // sky world forces backdrop number 1.
            if (layerCount == 2) {
                GameMIDlet.readByte(in);
                backdrop = GameMIDlet.readByte(in);
            }
            GameMIDlet.readByte(in);
            byte skyWorld = GameMIDlet.readByte(in);
            renderer = new Renderer(GameScreen.screenWidth, GameScreen.screenHeight);
            if (skyWorld == 1) backdrop = 1;
            renderer.init(skyWorld, backdrop, layerCount);

            int bankCount = in.read();

            // Three bytes per bank: the id, an ignored byte, then the pool size. Up to 23 banks.
            for (int i = 0; i < bankCount; i++) {
                bankIndex[i][0] = GameMIDlet.readByte(in);
                GameMIDlet.readByte(in);
                bankIndex[i][1] = GameMIDlet.readByte(in);
            }

            int scriptCount = GameMIDlet.readByte(in);
            scriptData = new byte[scriptCount][];
            scriptDone = new boolean[scriptCount];
            for (int i = 0; i < scriptCount; i++) {
                int len = GameMIDlet.readByte(in);
                // The stored length excludes the 18-byte header that every script record has.
                len += 18;
                scriptData[i] = new byte[len];
                in.read(scriptData[i]);
            }

            fixedSlots = in.read();
            // 30 pooled slots follow the fixed ones.
            sprites = new Actor[fixedSlots + 30];
            spriteData = new byte[fixedSlots][];
            spriteDirty = new boolean[fixedSlots];

            for (int i = 0; i < fixedSlots; i++) {
                int len = GameMIDlet.readByte(in);
                // Init records carry 7 bytes beyond the stored length.
                len += 7;
                spriteData[i] = new byte[len];
                in.read(spriteData[i]);
            }

            // One entry per map cell; a length of 0 leaves the entry null.
            map.cellCount = (renderer.getHeight() / map.cellHeight) * (renderer.getWidth() / map.cellWidth);
            TileMap.cellScripts = new byte[map.cellCount][];
            for (int i = 0; i < map.cellCount; i++) {
                int len;
                if ((len = GameMIDlet.readByte(in)) > 0) {
                    TileMap.cellScripts[i] = new byte[len];
                    in.read(TileMap.cellScripts[i]);
                }
            }

            map.linkDataLength = GameMIDlet.readByte(in);
            globalSprites = new byte[map.linkDataLength];
            in.read(globalSprites);

            cellLinks = new byte[map.cellCount][];
            for (int i = 0; i < map.cellCount; i++) {
                int len;
                if ((len = in.read()) > 0) {
                    cellLinks[i] = new byte[len];
                    in.read(cellLinks[i]);
                }
            }

            in.close();

            // Banks load after the stream is closed. Bank 0 must be listed, because the player is
            // its first instance.
            for (int i = 0; i < bankCount; i++) {
                loadBank(bankIndex[i][0]);
                loadSpriteGroup(game, bankIndex[i][0], bankIndex[i][1]);
            }

            game.player = (Player) spriteGroups[0][0];
            GameMIDlet.loadTexts(0, worldTexts[idx][0], worldTexts[idx][1]);

        } catch (Exception e) {

        }
        return map;
    }

}
