package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Plays world 1 as a person does: New game in the title menu, then the keys, checking the game's
 * own state and the painted frames. One MIDlet serves all tests (the sprite pools are static and
 * keep the GameScreen that made them); each test begins with New game. The world's scripts and
 * placed actors are then switched off, so that no message, wave or container comes in between;
 * the units and containers a test needs are loaded next to the hero between two frames.
 */
public class PlayTest {
	private static final int RED = 0xFF0000, GREEN = 0x00FF00, YELLOW = 0xFFFF00, WHITE = 0xFFFFFF;
	private static GameHarness h;
	private GameScreen s;
	private Player p;

	/** New game, then the world's scripts and placed actors are switched off. */
	@Before
	public void newGame() {
		if (h == null) h = GameHarness.start();
		h.newGame();
		s = h.screen();
		h.waitUntil("world 1 in play", () -> s.stage.state == 0 && s.stage.nextState == 0);
		p = s.player;
		h.run(() -> {
			for (int i = 0; i < TileMap.cellScripts.length; i++) TileMap.cellScripts[i] = TileMap.cellLinks[i] = new byte[0];
			for (int i = 1; i < TileMap.fixedSlots; i++) if (TileMap.sprites[i] != null) TileMap.sprites[i].deactivate();
		});
	}

	// ---- Job 10: move and fight

	@Test
	public void heroWalksJumpsKicksThrowsAndChainsBlowsAndTheCameraFollows() {
		int x = p.posX, y = p.posY;
		h.hold(DOWN, 3);
		assertTrue("Down walks down", p.posY > y);
		h.hold(UP, 2);
		assertTrue("Up walks up", p.posY < y + (6 << 10));
		h.hold(LEFT, 4);
		assertTrue("Left turns and walks left", p.facing != 0 && p.posX < x);
		h.hold(RIGHT, 25);
		assertTrue("Right walks right", p.posX >= x + (80 << 10));
		assertEquals("the camera keeps the hero in the middle", p.posX - GameScreen.viewWidth / 2, GameScreen.cameraX);
		p.experience = 60; // the jump kick (5+5) needs 20, the chain 7+7 10, the throw 挑摔 60
		h.keyDown('5');
		h.waitUntil("a jump", () -> p.posY < p.groundY - (20 << 10));
		h.keyUp('5');
		h.waitUntil("the time for air attacks", () -> p.moveMode == 2);
		h.keyDown('5');
		h.waitUntil("the jump kick", () -> p.state == 13);
		h.keyUp('5');
		h.waitUntil("the landing", () -> p.grounded && p.state == 0);
		assertEquals(p.groundY, p.posY);
		s.frameTime = 300; // time to let the key go in the frame the hold begins, as a player does
		// A unit comes facing the hero, who walks into it from the same frame; the seed makes the
		// unit's random attack roll let it walk up without striking.
		Unit[] held = new Unit[1];
		h.run(() -> {
			GameMIDlet.random.setSeed(2);
			held[0] = (Unit) load(1, 40, 0, 0, 9);
			held[0].setAction(Integer.MIN_VALUE);
			s.keyPressed(RIGHT);
		});
		Unit a = held[0];
		h.waitUntil("walking into it takes hold of it", () -> p.state == 16);
		h.keyUp(RIGHT);
		s.frameTime = 20;
		h.press('7'); // throws it over
		h.waitUntil("the end of the throw", () -> p.state == 0 && a.health < 9);
		assertEquals("7 throws the unit held", 9 - 3, a.health);
		h.run(a::deactivate);
		h.frames(4); // a blow that lands opens a chain for 3 frames
		Unit u = unit(20, 0, 9);
		strike('7');
		h.keyDown('8');
		h.waitUntil("the chained blow 7+7", () -> p.state == 10);
		h.keyUp('8');
		h.waitUntil("the end of the chain", () -> p.state == 0);
		assertEquals("the chained blow of 7+7 lands", 9 - 2, u.health);
	}

	// ---- Job 12: items and weapons

	@Test
	public void aWeaponIsThrownWithItsEffectAndTakenBackFromAContainer() {
		h.frames(1);
		int ix = TileMap.weaponIconX[0] + 5, icon = h.pixel(ix, 14); // weapon 0 on the HUD
		Unit u = unit(-20, 0, 9);
		h.press('6');
		h.waitUntil("the ring of weapon 0", () -> p.effectActive);
		h.waitUntil("the end of the throw", () -> p.state == 0 && s.stage.state == 0);
		assertEquals("the ring of weapon 0 struck the unit behind for 3", 6, u.health);
		assertEquals("weapon 0 is spent", 0, Player.weaponAvailable[0]);
		assertEquals("the next weapon is chosen", 1, p.weaponIndex);
		h.frames(1);
		assertNotEquals("weapon 0 has left the HUD", icon, h.pixel(ix, 14));
		h.press('2');
		assertEquals("2 chooses the next weapon", 2, p.weaponIndex);
		crate(10, 5);
		strike('7');
		assertNotNull("the container dropped weapon 0", item());
		h.press('7');
		h.waitUntil("weapon 0 taken", () -> Player.weaponAvailable[0] == 1 && item() == null);
		h.frames(1);
		assertEquals("weapon 0 is back on the HUD", icon, h.pixel(ix, 14));
	}

	// ---- Job 14: HUD

	@Test
	public void hudShowsHealthWeaponsExperienceComboAndLivesAndBlinksOnNews() {
		h.frames(1);
		assertEquals("full health: 83 px from x 35", RED, h.pixel(117, 2));
		assertNotEquals(RED, h.pixel(118, 2));
		for (int i = 0; i < 6; i++)
			assertNotEquals("weapon icon " + i, h.pixel(30, 14), h.pixel(TileMap.weaponIconX[i] + 5, 14));
		assertEquals("weapon 0 is framed", GREEN, h.pixel(34, 14));
		p.health = 10;
		p.weaponIndex = 3;
		p.experience = 399; // one more point gives a life
		h.frames(2);
		assertEquals("half health: 41 px", RED, h.pixel(75, 2));
		assertNotEquals(RED, h.pixel(76, 2));
		assertEquals("weapon 3 is framed", GREEN, h.pixel(76, 14));
		assertNotEquals(GREEN, h.pixel(34, 14));
		int[] exp = area(130, 0, 46, 11), lives = area(0, 0, 20, 20);
		Unit u = unit(20, 0, 9);
		h.keyDown('7');
		h.waitUntil("the blow", () -> u.comboCount == 1);
		h.keyUp('7');
		assertEquals("a life more", 3, p.lives);
		int[] combo = area(118, 12, 40, 12), life = area(0, 0, 20, 20);
		int comboBlinks = 0, lifeBlinks = 0;
		for (int i = 0; i < 8; i++) {
			h.frames(1);
			comboBlinks += Arrays.equals(combo, combo = area(118, 12, 40, 12)) ? 0 : 1;
			lifeBlinks += Arrays.equals(life, life = area(0, 0, 20, 20)) ? 0 : 1;
		}
		assertTrue("the combo number blinks", comboBlinks >= 3);
		assertTrue("the lives icon blinks", lifeBlinks >= 3);
		h.frames(10);
		assertFalse("experience 400 is shown", Arrays.equals(exp, area(130, 0, 46, 11)));
		assertFalse("three lives are shown", Arrays.equals(lives, area(0, 0, 20, 20)));
		combo = area(118, 12, 40, 12);
		h.frames(4);
		assertArrayEquals("then the combo number stays", combo, area(118, 12, 40, 12));
	}

	// ---- Job 15: in-game menu

	@Test
	public void leftSoftKeyOrAPauseOpensTheMenuOnReturnToGame() {
		h.hold(RIGHT, 4);
		int x = p.posX;
		h.press(SOFT_LEFT);
		assertEquals(GameScreen.MODULE_MENU, s.state);
		assertEquals(0, s.menuCursor);
		assertTrue("返回游戏 is highlighted", has(YELLOW, 0, 72, 58, 13));
		assertTrue("新游戏 below it is not", has(WHITE, 0, 87, 58, 13) && !has(YELLOW, 0, 87, 58, 13));
		h.press(SELECT);
		assertEquals("返回游戏 returns to the game", GameScreen.MODULE_GAME, s.state);
		assertEquals("where it was", x, p.posX);
		h.hold(RIGHT, 2);
		assertTrue("and it goes on", p.posX > x);
		MIDletBridge.getMIDletAccess(h.midlet()).pauseApp();
		assertEquals("a pause opens it too", GameScreen.MODULE_MENU, s.state);
		assertEquals(0, s.menuCursor);
		try {
			MIDletBridge.getMIDletAccess(h.midlet()).startApp();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		h.press(SELECT);
		assertEquals(GameScreen.MODULE_GAME, s.state);
	}

	// ---- Job 16: skill list

	@Test
	public void rightSoftKeyShowsTheSkillListAndReturns() {
		p.experience = 30;
		h.press(SOFT_RIGHT);
		assertEquals(GameScreen.MODULE_SKILLS, s.state);
		for (int i = 0; i < 11; i++) {
			int y = 45 + i * 14;
			assertTrue("attack " + i + ": name, keys and experience", has(GREEN, 10, y, 30, 12)
					&& has(GREEN, 60, y, 30, 12) && has(GREEN, 112, y, 20, 12));
			assertEquals("attack " + i + " mastered with 30", Player.energyThresholds[i] <= 30, has(GREEN, 140, y, 30, 12));
		}
		int x = p.posX;
		h.hold(RIGHT, 3);
		assertEquals("the game waits meanwhile", x, p.posX);
		h.press(SOFT_RIGHT);
		assertEquals(GameScreen.MODULE_GAME, s.state);
	}

	// ---- The hit exchange

	@Test
	public void aBlowLandsOncePerActionAndOnlyWithinReachInDepth() {
		Unit near = unit(20, 0, 9), deep = unit(20, 20, 9);
		strike('7');
		assertEquals("one blow of 1 per action", 8, near.health);
		assertEquals(1, near.comboCount);
		assertEquals("20 px deeper than the reach of 10: not hit", 9, deep.health);
	}

	@Test
	public void aStruckContainerDropsOneItemThatOnlyAnAttackTakes() {
		p.health = 10;
		crate(10, 2);
		strike('7');
		Enemy item = item();
		assertNotNull("the struck container dropped its item", item);
		h.frames(6);
		assertTrue("touched, not taken", item.active && p.health == 10);
		h.press('7');
		h.waitUntil("the item taken", () -> !item.active);
		assertEquals("health item 2 gives 5", 15, p.health);
		assertNull("the container dropped only one", item());
	}

	// ---- The floor band

	@Test
	public void theHeroWalksOnlyInsideTheFloorBand() {
		h.hold(UP, 40);
		assertEquals(s.tileMap.top << 10, p.posY);
		h.hold(DOWN, 60);
		assertEquals(s.tileMap.bottom << 10, p.posY);
	}

	// ---- Weapons and running

	@Test
	public void theWeaponKeysSkipThrownWeapons() {
		Player.weaponAvailable[1] = Player.weaponAvailable[2] = 0;
		h.press('1');
		assertEquals(3, p.weaponIndex);
		Player.weaponAvailable[4] = Player.weaponAvailable[5] = 0;
		h.press('4');
		assertEquals("round to weapon 0", 0, p.weaponIndex);
	}

	@Test
	public void runningNeedsTheSecondPressWithinThreeFrames() {
		p.experience = 50; // running needs 50
		h.press(RIGHT);
		h.frames(2);
		h.press(RIGHT);
		assertNotEquals("three frames between the presses: a walk", 15, p.state);
		h.frames(4);
		h.press(RIGHT);
		h.frames(1);
		h.press(RIGHT);
		assertEquals("two frames between them: a run", 15, p.state);
	}

	// ---- Helpers

	/** Runs r on the event thread between two frames (Display.callSerially). */
	/** Loads a unit of kind 1 with the given health dx, dy pixels from the hero's feet. */
	private Unit unit(int dx, int dy, int health) {
		Unit[] u = new Unit[1];
		h.run(() -> u[0] = (Unit) load(1, dx, dy, 0, health));
		return u[0];
	}

	/** Loads a container holding item (Enemy state: 2..4 health, 5..10 weapons 0..5) dx pixels ahead. */
	private void crate(int dx, int item) {
		h.run(() -> load(16, dx, 0, item, 0));
	}

	private Actor load(int kind, int dx, int dy, int b7, int health) {
		Actor a = s.stage.findSprite(kind, -1);
		int x = (p.posX >> 10) + dx, y = (p.posY >> 10) + dy;
		a.load(new byte[] {(byte) kind, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8), 0, 0,
				(byte) (kind == 16 ? b7 : y), (byte) (y >> 8), 0, 0, 0, 0, 0, 0, (byte) health, 1});
		return a;
	}

	/** The item lying in the world (an active kind 16 in state 2 or more), or null. */
	private static Enemy item() {
		for (Actor a : TileMap.sprites)
			if (a != null && a.active && a.type == 16 && a.state >= 2) return (Enemy) a;
		return null;
	}

	/** Presses an attack key until the hero strikes (state 8) and waits for the blow to end. */
	private void strike(int key) {
		h.keyDown(key);
		h.waitUntil("a blow", () -> p.state == 8);
		h.keyUp(key);
		h.waitUntil("the end of the blow", () -> p.state == 0);
	}

	/** The last painted frame's pixels in a rectangle. */
	private int[] area(int x, int y, int w, int ht) {
		int[] all = h.rgb(), out = new int[w * ht];
		for (int j = 0; j < ht; j++) System.arraycopy(all, (y + j) * W + x, out, j * w, w);
		return out;
	}

	/** True when colour rgb is in the rectangle of the last painted frame. */
	private boolean has(int rgb, int x, int y, int w, int ht) {
		return Arrays.stream(area(x, y, w, ht)).anyMatch(c -> Math.abs((c >> 16) - (rgb >> 16)) < 0x60
				&& Math.abs((c >> 8 & 255) - (rgb >> 8 & 255)) < 0x60 && Math.abs((c & 255) - (rgb & 255)) < 0x60);
	}
}
