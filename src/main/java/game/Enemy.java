/*
 * Drives three actor types through a shared lifecycle. load resets per-actor counters from data,
 * and spawn places an actor, applies the action kind and sets its velocities from the resulting
 * state, facing and mode. update advances it once per tick. onTouch reacts to contact by a player.
 * Type-16 containers release a type-16 drop through findSprite, and a landed type-17 actor in
 * state 1 hands off to a type-18 effect. Type-18 effects run timed or animation-bound states until
 * they deactivate. The counter, mode and cached player are shared by all three paths.
 */
package game;

/**
 * One class drives actor types 16, 17 and 18, branching on type in load, spawn, update and
 * onTouch.
 */
public final class Enemy extends Actor {
   /**
    * Row is type - 16 and column is state, read by getDamage; rows hold 5, 3 and 17 entries, so a
    * state past its row's end throws ArrayIndexOutOfBoundsException.
    */
   private static final byte[][] VALUES = new byte[][]{
           {0, 0, 5, 10, 20},
           {1, 3, 4},
           {0, 0, 0, 0, 0, 3, 1, 1, 1, 0, 0, 0, 0, 0, 0, 5, 0}
   };
   /**
    * Indexed by the state of a type-18 actor in spawn, with one entry for each of states 0 to 16;
    * only states 3, 5, 9, 14 and 16 are collidable.
    */
   private static final boolean[] COLLIDABLE = new boolean[]{false, false, false, true, false,
           true, false, false, false, true, false, false, false, false, true, false, true};
   /**
    * Its meaning depends on type and state: a countdown to deactivation, a ground wait for type
    * 17, or a delay before action 13.
    */
   public int counter;
   /**
    * Set by spawn and read by update to pick between motion or lifetime variants; load resets it
    * to 0 only for type 16.
    */
   private int mode;
   /**
    * Read from data[7] by load and passed as the action kind when onTouch spawns the drop.
    */
   private int dropType;
   /**
    * Is +1 when facing is 0 and -1 otherwise, and is multiplied into velX.
    */
   private int direction;
   /**
    * Lets an airborne type-17 actor react to the player at most once per spawn.
    */
   private boolean hasHit;
   private Player player;
   private GameScreen stage;

   public Enemy(int id, FrameSet frameSet, GameScreen stage) {
      super(id, frameSet);
      this.stage = stage;
   }

   /**
    * Returns false and changes nothing here when Actor.load rejects the data; otherwise it resets
    * counter and timer and caches stage.player. Only type 16 sets size, mode and dropType.
    */
   public final boolean load(byte[] data) {
      if (!super.load(data)) {
         return false;
      } else {
         this.counter = 0;
         this.timer = 0;
         this.player = this.stage.player;
         switch (this.type) {
            case 16:
               this.size = 6;
               this.mode = 0;
               this.dropType = data[7];
         }

         return true;
      }
   }

   public final void spawn(int kind, int x, int y, int floorY, int mode) {
      this.posX = x;
      this.posY = y;
      this.groundY = floorY;
      this.stepX = this.stepY = 0;
      this.velX = this.velY = this.accelX = 0;
      this.accelY = 0;
      // These physics limits and the gravity are the same for all three types; velocities are then
      // set per type and state.
      this.maxVelX = 15872;
      this.maxVelY = 10240;
      this.gravity = 2048;
      this.mode = mode;
      this.timer = 0;
      this.counter = 0;
      this.player = this.stage.player;
      // direction is derived from facing after setAction, and the velocities below depend on it.
      this.setAction(kind);
      this.direction = this.facing == 0 ? 1 : -1;
      switch (this.type) {
         case 16:
            // Mode 1 gives update a five-tick life: counter goes 4, 3, 2, 1, 0, then -1
            // deactivates. Any other nonzero mode leaves counter at 0, so it ends on the first
            // update.
            if (mode == 1) {
               this.counter = 4;
            }

            this.size = 6;
            this.grounded = true;
            this.collidable = true;
            break;
         case 17:
            this.size = 8;
            this.hasHit = false;
            this.collidable = true;
            // State 0 slides horizontally on the ground. State 1 arcs up and forward in mode 0 and
            // falls straight down otherwise. State 2 always arcs; accelY = gravity pulls both arcs
            // back down.
            switch (this.state) {
               case 0:
                  this.velX = 10240 * this.direction;
                  this.grounded = true;
                  return;
               case 1:
                  if (mode == 0) {
                     this.velX = 10240 * this.direction;
                     this.velY = -8192;
                  } else {
                     this.velY = 8192;
                  }

                  this.accelY = this.gravity;
                  this.grounded = false;
                  break;
               case 2:
                  this.velX = 10240 * this.direction;
                  this.velY = -8192;
                  this.accelY = this.gravity;
                  this.grounded = false;
            }
            break;
         case 18:
            this.size = 12;
            this.grounded = true;
            // A state above 16 throws here before any velocity is set.
            this.collidable = COLLIDABLE[this.state];
            switch (this.state) {
               case 5:
                  // Mode 0 launches diagonally downward and airborne, mode 1 slides along the
                  // ground, and other modes leave it still.
                  if (mode == 0) {
                     this.velX = 8192 * this.direction;
                     this.velY = 6144;
                     this.grounded = false;
                  } else if (mode == 1) {
                     this.velX = 10240 * this.direction;
                  }
                  break;
               case 9:
                  this.counter = 20;
                  this.setVariant(GameMIDlet.randomBelow(3));
                  break;
               case 12:
                  this.counter = 5;
                  break;
               case 14:
                  this.counter = 20;
                  this.velY = -3072;
                  this.setVariant(GameMIDlet.randomBelow(4));
                  break;
               case 16:
                  this.counter = 4;
            }
      }
   }

   public final void update() {
      // Recomputed every tick because facing can change between ticks.
      this.direction = this.facing == 0 ? 1 : -1;
      switch (this.type) {
         case 16:
            if (this.state <= 1) {
               // onTouch sets timer to 20 when it enters action 1; the container is removed once
               // timer reads 1.
               if (this.state == 1 && this.timer == 1) {
                  this.deactivate();
               }
               break;
            }

            // Mode 0 is a pickup: grab is offered while the player overlaps and cleared otherwise.
            // It is removed once it falls more than 20480 left of the camera.
            if (this.mode == 0) {
               if (this.player.alive && this.collides(this.player)) {
                  // Only in player state 7 is the item taken. States 2 to 4 heal; states from 5
                  // upward index Player.weaponAvailable by state - 5.
                  if (this.player.state == 7) {
                     if (this.state != 2 && this.state != 3 && this.state != 4) {
                        // An item already owned gives a bonus instead
                        if (Player.weaponAvailable[this.state - 5] > 0) {
                           this.player.score += 3;
                        } else {
                           Player.weaponAvailable[this.state - 5] = 1;
                        }
                     } else {
                        // Health is capped at 20
                        this.player.health += this.getDamage();
                        if (this.player.health > 20) {
                           this.player.health = 20;
                        }
                     }

                     this.player.setGrab(this, false);
                     this.deactivate();
                  } else {
                     this.player.setGrab(this, true);
                  }
               } else {
                  this.player.setGrab(this, false);
               }

               if (this.posX < GameScreen.cameraX - 20480) {
                  this.deactivate();
               }
            } else if (--this.counter < 0) {
               this.deactivate();
            }
            break;
         case 17:
            switch (this.state) {
               case 0:
                  // Leaving view or hitting the player ends a state-0 actor, and a hit first calls
                  // tryAttack.
                  if (!this.isInView()) {
                     this.deactivate();
                  } else if (this.collides(this.player)) {
                     this.player.tryAttack(this, 0);
                     this.deactivate();
                  }
                  break;
               case 1:
                  if (this.grounded) {
                     Enemy effect;
                     // Outside mode 1 it waits on the ground until counter passes 5, i.e. until
                     // the 7th update. findSprite is only called after that wait. With no free
                     // actor, it retries on the next update.
                     if (this.mode != 1 && this.counter++ <= 5 || (effect = (Enemy)this.stage.stage.findSprite(18, -1)) == null) {
                        break;
                     }

                     GameMIDlet.playSound(3, 1, 220);
                     this.deactivate();
                     // The effect reuses this actor's position and floor and copies its depth so
                     // it draws in the same layer.
                     effect.spawn(15, this.posX, this.posY, this.groundY, 0);
                     effect.depth = this.depth;
                  } else if (this.hasLanded()) {
                     this.timer = 6;
                     this.velX = 0;
                     this.angle = 0;
                  } else if (!this.hasHit && this.collides(this.player)) {
                     this.velY = 10240;
                     this.velX = 0;
                     this.angle = 0;
                     this.hasHit = true;
                  } else if (this.velX != 0) {
                     // While moving horizontally the angle cycles 0, 90, 180, 270.
                     this.angle += 90;
                     this.angle %= 360;
                  }
                  break;
               case 2:
                  if (this.grounded) {
                     // Landing set timer to 5, and the actor is removed when timer reads 1.
                     if (this.timer != 1) {
                        break;
                     }

                     this.deactivate();
                  } else if (this.hasLanded()) {
                     this.timer = 5;
                     this.velX = 0;
                     this.angle = 0;
                  } else if (!this.hasHit && this.collides(this.player)) {
                     this.velX = 0;
                     this.velY = 10240;
                     this.angle = 90;
                     this.hasHit = true;
                     this.player.tryAttack(this, 0);
                  } else if (this.velX != 0) {
                     this.angle += 90;
                     this.angle %= 360;
                  }
                  break;
               default:
                  break;
            }

            return;
         case 18:
            switch (this.state) {
               case 5:
                  this.move();
                  if (this.mode == 0 && this.hasLanded()) {
                     this.velX = 0;
                     // On landing in mode 0 it stops and switches to action 6 combined with
                     // facing; other modes only end by leaving view.
                     this.setAction(6 | this.facing);
                  } else if (!this.isInView()) {
                     this.deactivate();
                  }
                  break;
               case 6:
               case 7:
                  this.move();
                  if (this.isAnimDone()) {
                     // Chains 6 to 7 to 8, keeping facing. + binds tighter than |, so this is
                     // (state + 1) | facing.
                     this.setAction(this.state + 1 | this.facing);
                  }
                  break;
               case 8:
               case 15:
                  this.move();
               // 8 and 15 fall through after moving, so they also end when their animation
               // finishes.
               case 4:
               case 10:
               case 11:
               case 13:
                  if (this.isAnimDone()) {
                     this.deactivate();
                  }
                  break;
               case 9:
               case 14:
               case 16:
                  // Example: state 9 starts at 20, reaches 0 after 20 updates and is removed on
                  // the 21st.
                  if (--this.counter < 0) {
                     this.deactivate();
                  }
                  break;
               case 12:
                  // Post-decrement tests the old value: from 5 the values tested are 5, 4, 3, 2,
                  // 1, 0, -1, so action 13 is set on the 7th update.
                  if (this.counter-- < 0) {
                     this.setAction(13);
                  }
                  break;
               default:
                  break;
            }
      }

   }

   /**
    * Only a player (kind 4) with timer 0 touching an untouched type-16 actor spawns its drop
    * 2048 lower. With no free actor, nothing changes until the next touch. Always returns false.
    */
   protected final boolean onTouch(Actor actor) {
      if (actor.hasFlag(4) && this.type == 16 && this.state == 0) {
         Player player = (Player)actor;
         if (player.timer == 0) {
            Enemy drop;
            if ((drop = (Enemy)this.stage.stage.findSprite(16, -1)) != null) {
               // Requiring state 0 above makes this one-shot: after action 1 the touch no longer
               // matches, and update later removes the container by its timer.
               this.timer = 20;
               this.setAction(1);
               // The drop's position and floor are both 2048 below this actor, and mode 0 makes it
               // a pickup.
               drop.spawn(this.dropType, this.posX, this.posY + 2048, this.posY + 2048, 0);
            }
         }
      }

      return false;
   }

   public final int getDamage() {
      // Example: type 18 in state 5 reads VALUES[2][5] = 3; for type 16 the value is also the
      // health a pickup adds.
      return VALUES[this.type - 16][this.state];
   }
}
