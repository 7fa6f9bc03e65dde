package game;

import javax.microedition.lcdui.Graphics;

/**
 * Base of everything that lives in a world: the hero, the units and the effects. Positions and
 * speeds are fixed point with 1024 units a pixel; posY is the actor's feet. The FrameSet of the
 * actor's bank gives its animations and, per animation, its body and attack boxes in pixels
 * around the feet for an actor facing right.
 */
public class Actor {
    public int type;
    public int slot;                // Index in TileMap.sprites
    public boolean active;
    public FrameSet frameSet;
    public int posX, posY, groundY;
    public int velX, velY, accelX, accelY;
    public int stepX, stepY;        // Movement of this tick
    public int maxVelX, maxVelY;    // Caps applied while accelerating
    public int gravity;
    public boolean grounded;
    public int landed;              // 1 from the tick the actor lands until its next physics step
    public int state;               // Animation index of the current action
    public int facing;              // 0 faces right, Integer.MIN_VALUE faces left
    public int timer;               // Counts down to 0 by itself
    public int fadeTicks;           // Counts down; the actor blinks meanwhile
    public int comboCount;
    public boolean interruptible;
    public int reach;               // Depth in pixels within which blows land
    public int team;                // Flags read by hasFlag
    public boolean alive;
    public int depth;               // Drawing order, lower first
    public int size;                // Depth in pixels that a touch covers
    public boolean collidable;      // Touches the other actors each tick
    public int angle;
    public int score;
    private int variant = -1;       // Colour variant passed to the sprite sheet
    private int step;               // Step of the current animation
    private boolean fresh;          // The action was just set and its first step is not shown yet
    private boolean struck;         // The blow of the current action has landed
    private boolean moved;          // The physics step of this tick has run

    public Actor(int type, FrameSet frameSet) {
        this.type = type;
        this.frameSet = frameSet;
        alive = true;
        maxVelX = maxVelY = 16 << 10;
    }

    /**
     * Record: byte 0 bank, bytes 1-2 x and 3-4 y in pixels; subclasses read theirs from byte 7.
     * A fixed record already used since its cell was loaded does not come back.
     */
    public boolean load(byte[] data) {
        if (slot < TileMap.fixedSlots) {
            if (TileMap.spriteDirty[slot]) {
                return false;
            }
            TileMap.spriteDirty[slot] = true;
        }
        posX = GameMIDlet.bytesToInt(data, 1, 2) << 10;
        posY = GameMIDlet.bytesToInt(data, 3, 2) << 10;
        groundY = depth = posY;
        velX = velY = accelX = accelY = stepX = stepY = 0;
        timer = fadeTicks = comboCount = landed = 0;
        grounded = alive = interruptible = true;
        setAction(0);
        return true;
    }

    public void update() {
    }

    /**
     * Runs after every actor's update: the physics step for actors whose update took none, the
     * animation step, the timers and the touches.
     */
    public void lateUpdate() {
        if (!moved) {
            move();
        }
        moved = false;
        if (fresh) {
            fresh = false;
        } else if (++step >= length()) {
            step = 0;
        }
        if (timer > 0) {
            timer--;
        }
        if (fadeTicks > 0) {
            fadeTicks--;
        }
        depth = groundY;
        if (collidable) {
            exchange(false);
        }
    }

    public void paint(Graphics g, int worldX, int worldY) {
        if (fadeTicks % 2 == 1 || state >= frameSet.animationCount) {
            return;
        }
        // A spinning actor turns in quarters: flipped, mirrored, then both.
        int turn = ((angle / 90) & 1) << 30 | ((angle / 180) & 1) << 31;
        frameSet.draw(g, (posX >> 10) - worldX, (posY >> 10) - worldY, (state | facing) ^ turn, step, variant, 0);
    }

    public void release() {
        deactivate();
    }

    public void deactivate() {
        active = false;
        // A pooled slot is freed for findSprite; fixed slots are cleared by TileMap.
        if (TileMap.sprites != null && slot >= TileMap.fixedSlots && slot < TileMap.sprites.length
                && TileMap.sprites[slot] == this) {
            TileMap.sprites[slot] = null;
        }
    }

    public void setAction(int action) {
        facing = action & Integer.MIN_VALUE;
        state = action & 0xFFFFFF;
        step = 0;
        fresh = true;
        struck = false;
    }

    public boolean isAnimDone() {
        return step >= length() - 1;
    }

    private int length() {
        return state < frameSet.animationCount ? frameSet.getAnimationLength(state) : 1;
    }

    public void move() {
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
        posX += stepX;
        posY += stepY;
    }

    // Start of a physics step.
    public void integrate() {
        moved = true;
        landed = 0;
    }

    /**
     * Lands an actor that is off the ground once this step would take its feet to groundY, and
     * says whether it has landed during this step.
     */
    public boolean hasLanded() {
        if (!grounded && velY >= 0 && posY + stepY >= groundY) {
            posY = groundY;
            velY = accelY = stepY = 0;
            grounded = true;
            landed = 1;
        }
        return landed == 1;
    }

    // Keeps the feet above the bottom of the renderer's band; true when they would leave it.
    public boolean collideFloor(Renderer r) {
        if (posY + stepY > r.bottom << 10) {
            stepY = (r.bottom << 10) - posY;
            velY = 0;
            return true;
        }
        return false;
    }

    // Keeps the feet below the top of the renderer's band; true when they would leave it.
    public boolean collideCeiling(Renderer r) {
        if (posY + stepY < r.top << 10) {
            stepY = (r.top << 10) - posY;
            velY = 0;
            return true;
        }
        return false;
    }

    // Left, top, right and bottom in pixels of the body box, or of the attack box.
    private int[] box(boolean attack) {
        int s = state < frameSet.animationCount ? state : 0;
        int x1 = attack ? frameSet.attackX1[s] : frameSet.bodyX1[s];
        int x2 = attack ? frameSet.attackX2[s] : frameSet.bodyX2[s];
        if (facing != 0) {
            int t = x1;
            x1 = -x2;
            x2 = -t;
        }
        int x = posX >> 10;
        int y = posY >> 10;
        return new int[]{x + x1, y + (attack ? frameSet.attackY1[s] : frameSet.bodyY1[s]),
                x + x2, y + (attack ? frameSet.attackY2[s] : frameSet.bodyY2[s])};
    }

    // True when the body box overlaps the rectangle, in pixels.
    public boolean overlaps(int x1, int y1, int x2, int y2) {
        int[] b = box(false);
        return b[0] <= x2 && b[2] >= x1 && b[1] <= y2 && b[3] >= y1;
    }

    // True when the two bodies touch, their feet within both sizes in depth.
    public boolean collides(Actor a) {
        int[] b = a.box(false);
        return overlaps(b[0], b[1], b[2], b[3]) && Math.abs(groundY - a.groundY) <= (size + a.size) << 10;
    }

    // True when the feet are within the larger reach of the two in depth.
    public boolean isInRange(Actor a) {
        return Math.abs(groundY - a.groundY) <= Math.max(reach, a.reach) << 10;
    }

    // True when the attack box of the current action covers a's body within reach.
    public boolean inStrikeRange(Actor a) {
        int[] b = box(true);
        return b[0] != b[2] && a.overlaps(b[0], b[1], b[2], b[3]) && isInRange(a);
    }

    public boolean isInView() {
        int x = (posX - GameScreen.cameraX) >> 10;
        int w = Math.max(-frameSet.boundsX1, frameSet.boundsX2);
        return x >= -w && x <= GameScreen.screenWidth + w;
    }

    // True when a stands on the side the actor faces.
    public boolean canTarget(Actor a) {
        return facing == 0 ? a.posX >= posX : a.posX <= posX;
    }

    public boolean isGrounded() {
        return grounded;
    }

    public int getDamage() {
        return 0;
    }

    public boolean hasFlag(int mask) {
        return (team & mask) != 0;
    }

    public void setVariant(int variant) {
        this.variant = variant;
    }

    // Halts the movement along the ground; a rise or fall set just before goes on.
    public void stop() {
        velX = accelX = 0;
    }

    public void updateFacing() {
        if (velX > 0) {
            facing = 0;
        } else if (velX < 0) {
            facing = Integer.MIN_VALUE;
        }
    }

    // Called every tick of an attack: its blow lands once on everything its attack box covers.
    public void endAction() {
        if (!struck) {
            exchange(true);
        }
    }

    public boolean canBeHit() {
        return interruptible;
    }

    // A puff of smoke where the actor stands.
    public void explode() {
        Enemy puff = (Enemy) GameScreen.instance.stage.findSprite(18, -1);
        if (puff != null) {
            puff.spawn(4, posX, posY, groundY + 1024, 0);
        }
    }

    // Tells each actor of this tick that this one strikes or touches it; true answers land.
    private void exchange(boolean strike) {
        for (int i = 0; i < TileMap.visibleCount; i++) {
            Actor a = TileMap.visibles[i];
            if (a != this && a.active && (strike ? inStrikeRange(a) : collides(a)) && a.onTouch(this)) {
                struck = true;
                onHit(a.comboCount);
            }
        }
    }

    // The blow of this actor landed on one whose combo count is given.
    protected void onHit(int comboCount) {
    }

    // This actor is struck or touched by a; true when the blow counts.
    protected boolean onTouch(Actor a) {
        return false;
    }
}
