/*
 * End-to-end tests of world 1's enemies, projectiles, messages, level end, death and timed waves,
 * driven through one GameHarness that all tests share. Each test starts a new game in @Before, and
 * most then wait in quiet() for the opening messages to finish. Keys go through the harness, while
 * direct changes to game state run on the event thread between frames via h.run. Results are read
 * from GameScreen, Player and TileMap's static arrays, and units() and nearest() scan the pooled
 * sprite slots from TileMap.fixedSlots on.
 */
package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs 11, 13, 17 and 18: enemies, dialogs and scene scripts, the level end, death; their rules. */
public class WorldTest {
	private static GameHarness h;
	private GameScreen s;
	private Player p;

	/** New game: world 1 in play. */
	@Before
	public void newGame() {
		// The harness lives in a static field, so it is started once and reused by every later
		// test; only the game is restarted each time.
		if (h == null) h = GameHarness.start();
		h.newGame();
		s = h.screen();
		p = s.player;
	}

	/** Waits until no message is shown or waited for. */
	private void quiet() {
		// The wait needs all three together: the stage at state 0, no state change pending and no
		// message text.
		h.waitUntil("the end of the messages", () -> s.stage.state == 0 && s.stage.nextState == 0 && TileMap.message == null);
	}

	/** Active units of the basic kinds 1 to 10 in the world's pooled slots. */
	private int units() {
		int n = 0;
		// Slots below fixedSlots are skipped, so only pooled actors count, and only active Unit
		// instances among them.
		for (int i = TileMap.fixedSlots; i < TileMap.sprites.length; i++)
			if (TileMap.sprites[i] instanceof Unit && TileMap.sprites[i].active) n++;
		return n;
	}

	/** The active unit in the world's pooled slots nearest to x, or null. */
	private Unit nearest(int x) {
		Unit near = null;
		for (int i = TileMap.fixedSlots; i < TileMap.sprites.length; i++)
			if (TileMap.sprites[i] instanceof Unit && TileMap.sprites[i].active && (near == null || Math.abs(TileMap.sprites[i].posX - x) < Math.abs(near.posX - x)))
				near = (Unit) TileMap.sprites[i];
		return near;
	}

	@Test
	public void unitsArriveFromTheEdgesFightDieAndFade() {
		quiet();
		h.keyDown(RIGHT);
		// addCounter(1, 0) adds nothing and returns counter 1, which is used here as the number of
		// living units in the wave.
		h.waitUntil("the wave", () -> s.stage.addCounter(1, 0) > 0);
		h.keyUp(RIGHT);
		Unit u = null;
		// Takes the first Unit in slot order from fixedSlots on, active or not; the loop ends only
		// when one is found.
		for (int i = TileMap.fixedSlots; u == null; i++)
			if (TileMap.sprites[i] instanceof Unit) u = (Unit) TileMap.sprites[i];
		int camera = GameScreen.cameraX;
		// Positions are in 1/1024 px, so 10 << 10 is 10 px inside either edge of the view.
		assertTrue("at an edge of the view", u.posX < camera + (10 << 10) || u.posX > camera + GameScreen.viewWidth - (10 << 10));
		assertEquals(3, s.stage.addCounter(1, 0));
		h.waitUntil("a blow on the hero", () -> p.health < 20);
		Unit first = nearest(p.posX);
		assertTrue("it came up to the hero", Math.abs(first.posX - p.posX) < 60 << 10);
		// Each pass refills the hero's health to 20, turns toward the nearest unit, steps up or
		// down while the depth gap exceeds 6 px and otherwise strikes with 7, until counter 1
		// reaches 0.
		while (s.stage.addCounter(1, 0) > 0) {
			p.health = 20;
			int x = p.posX;
			Unit near = nearest(x);
			if (near != null && (near.posX < x) != (p.facing != 0)) h.press(near.posX < x ? LEFT : RIGHT);
			if (near != null && Math.abs(near.groundY - p.groundY) > 6 << 10) h.press(near.groundY < p.groundY ? UP : DOWN);
			else h.press('7');
			// Only the first unit is checked: once it has fade ticks, its aiState must be 5.
			if (first.fadeTicks > 0) assertEquals("a fading unit lies down", 5, first.aiState);
		}
		h.waitUntil("the fade", () -> units() == 0);
		// With the wave gone, the stage's scroll target must equal the map width.
		assertTrue("wave cleared: the camera may go on", s.stage.scrollTarget == s.mapWidth);
	}

	@Test
	public void projectilesFlyLeaveTheViewOrLandAndGoOff() {
		quiet();
		Enemy knife = (Enemy) s.stage.findSprite(17, -1);
		Enemy bomb = (Enemy) s.stage.findSprite(17, -1);
		int depth = p.groundY + (30 << 10); // out of the hero's way
		h.run(() -> {
			knife.spawn(0, p.posX + (40 << 10), p.posY - (20 << 10), depth, 0);
			// The bomb (spawn kind 1) starts 30 px above its ground, so it must fall before it
			// lands; the knife (kind 0) flies at the hero's height.
			bomb.spawn(1, p.posX + (40 << 10), depth - (30 << 10), depth, 0);
		});
		h.waitUntil("the knife flies off", () -> !knife.active);
		assertTrue(knife.posX > GameScreen.cameraX + GameScreen.viewWidth);
		h.waitUntil("the bomb lands", () -> bomb.grounded);
		assertEquals(depth, bomb.posY);
		int x = bomb.posX;
		h.waitUntil("the bomb goes off", () -> !bomb.active);
		boolean blast = false;
		// Scans all slots for a type 18 actor in state 15 at the exact x where the bomb came to
		// rest.
		for (int i = 0; i < TileMap.sprites.length; i++)
			blast |= TileMap.sprites[i] instanceof Enemy && TileMap.sprites[i].type == 18 && TileMap.sprites[i].state == 15
					&& TileMap.sprites[i].posX == x;
		assertTrue("an explosion where it lay", blast);
	}

	@Test
	public void aMessageShowsInABubbleThenResumes() {
		// world 1 starts with message 0 over the hero; messageResults[0] is -1, resume
		h.waitUntil("the bubble", () -> s.stage.nextState == 2 && TileMap.message != null);
		assertTrue(TileMap.message.startsWith("00 "));
		h.frames(1);
		int[] rgb = h.rgb();
		boolean frame = false;
		// Rows 26 to 159 are checked at columns 30 and 88 for the border colour 0xf8a000; the loop
		// stops at the first match.
		for (int y = 26; y < 160 && !frame; y++)
			frame = rgb[y * W + 88] == 0xf8a000 || rgb[y * W + 30] == 0xf8a000;
		assertTrue("the bubble's border", frame);
		h.waitUntil("resume", () -> s.stage.state == 0);
		assertNull(TileMap.message);
		assertEquals(1, s.stage.messageIndex);
		// Showing a message clears its entry in TileMap.messages.
		assertNull("each message is used once", TileMap.messages[0]);
	}

	@Test
	public void scriptResultsLeadOnAsTheTableSays() {
		quiet();
		TileMap m = s.stage;
		// the hero's 11 is followed by 12, which the boss (a special unit) says, then by the hero's
		// 13, which resumes
		h.run(() -> m.showMessage(11, p.posX, p.posY));
		h.waitUntil("the unit's answer", () -> m.messageId == 12);
		h.waitUntil("the hero's answer", () -> m.messageId == 13);
		h.waitUntil("resume", () -> m.state == 0 && m.nextState == 0);
		// 15 is followed by the unit's 16 and the hero's 17, which ends the level; each chain
		// takes three of the world's four texts
		h.run(() -> { m.messageIndex = 1; m.showMessage(15, p.posX, p.posY); });
		h.waitUntil("the unit's answer", () -> m.messageId == 16);
		h.waitUntil("the hero's answer", () -> m.messageId == 17);
		h.waitUntil("the level-up screen", () -> s.state == GameScreen.MODULE_LEVEL_UP);
	}

	@Test
	public void levelUpAfterRecordsAndHelpCountsUpSavesAndAKeyLoadsTheNextWorld() {
		quiet();
		// as a player goes: the in-game menu's records, then help (both pages), back to the game
		h.press(SOFT_LEFT, DOWN, DOWN, DOWN, DOWN, SELECT);
		assertEquals(GameScreen.MODULE_RECORDS, s.state);
		h.frames(15);
		h.press('1', DOWN, SELECT, SOFT_LEFT, SOFT_RIGHT, UP, UP, UP, UP, UP, SELECT);
		assertEquals(GameScreen.MODULE_GAME, s.state);
		p.experience = 300;
		GameMIDlet.saveData[2] = GameMIDlet.saveData[3] = 0;
		h.run(() -> s.stage.setMode(-2));
		h.waitUntil("the level-up screen", () -> s.state == GameScreen.MODULE_LEVEL_UP);
		h.frames(2);
		// Two frames in, the count-up still shows 0 at that digit.
		assertEquals("experience counts up from 0 in tenths", 0, h.digit(125, 125));
		assertEquals("next world saved", 1, GameMIDlet.saveData[0]);
		assertEquals("new best experience", 300, (GameMIDlet.saveData[2] & 0xff) << 8 | GameMIDlet.saveData[3] & 0xff);
		h.press('5');
		assertEquals("a key in the first five frames is not taken", GameScreen.MODULE_LEVEL_UP, s.state);
		h.frames(10);
		assertEquals("up to 300", 3, h.digit(111, 125));
		assertEquals("lives", p.lives, h.digit(125, 165));
		h.press('5');
		h.waitUntil("world 2", () -> s.state == GameScreen.MODULE_GAME && TileMap.currentWorld == 1);
		assertEquals(300, s.player.experience);
	}

	@Test
	public void afterTheTenthWorldTheCompletionScreenLeadsToTheTitle() {
		quiet();
		// levelIndex 9 is the tenth world, counting from 0.
		s.levelIndex = 9;
		h.run(() -> s.stage.setMode(-2));
		h.waitUntil("the level-up screen", () -> s.state == GameScreen.MODULE_LEVEL_UP);
		h.frames(2);
		assertEquals("the last world stays saved", 9, GameMIDlet.saveData[0]);
		h.frames(6);
		h.press('5');
		assertEquals(GameScreen.MODULE_GAME_COMPLETE, s.state);
		h.waitUntil("the title menu", () -> s.state == GameScreen.MODULE_MENU);
		assertEquals(1, s.menuMin);
	}

	@Test
	public void theFallenHeroComesBackWithALifeLessThenTheGameEnds() {
		quiet();
		int lives = p.lives;
		assertTrue(lives > 0);
		p.health = 1;
		Unit u = (Unit) s.stage.findSprite(1, -1);
		h.run(() -> {
			// A kind 1 record with 5 at index 15, laid out as PlayTest.load builds it; the unit is
			// then set 12 px ahead on the hero's ground.
			u.load(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 1});
			u.posX = p.posX + (12 << 10);
			u.posY = u.groundY = p.groundY;
			u.setAction(4 | Integer.MIN_VALUE);
			// The hero has 1 health left, so this exchange brings him down to state 4.
			p.tryAttack(u, 0);
		});
		h.waitUntil("the fall", () -> p.state == 4);
		h.waitUntil("the return", () -> s.state == GameScreen.MODULE_RESPAWN);
		h.waitUntil("play again", () -> s.state == GameScreen.MODULE_GAME);
		assertEquals(lives - 1, p.lives);
		assertEquals(20, p.health);
		assertTrue("drops in from the top", p.posY < p.groundY);
		h.waitUntil("the landing", () -> p.grounded);
		quiet();
		p.lives = 0;
		p.health = 0;
		// With no lives and no health, a timer of 0 and action 4 lead to game over instead of a
		// respawn.
		h.run(() -> { p.timer = 0; p.setAction(4); });
		h.waitUntil("the game-over screen", () -> s.state == GameScreen.MODULE_GAME_OVER);
		h.waitUntil("the title menu", () -> s.state == GameScreen.MODULE_MENU);
	}

	@Test
	public void timedWavesComeInBatchesAndCountersTrackTheLiving() {
		quiet();
		TileMap m = s.stage;
		// The event parameters, timerActive and the timer are all set in one event-thread call, so
		// the wave starts from a known state between frames.
		h.run(() -> {
			int[] e = TileMap.eventParams;
			e[0] = e[1] = e[2] = 1;
			e[3] = TileMap.renderer.top + 5;
			e[4] = 5;
			e[5] = 21;
			e[6] = 5;
			m.timerActive = true;
			m.timer = 0;
		});
		h.waitUntil("the first batch", () -> m.addCounter(1, 0) > 0);
		assertEquals("two at a time", 2, m.addCounter(1, 0));
		h.frames(20);
		// 20 frames must not bring the next batch, because batches are at least 32 ticks apart.
		assertEquals("not before 32 ticks", 2, m.addCounter(1, 0));
		h.waitUntil("the last batch", () -> !m.timerActive);
		int edge = GameScreen.cameraX + GameScreen.viewWidth;
		assertTrue("a capped batch keeps its side", nearest(edge + (40 << 10)).posX > edge - (20 << 10));
		assertEquals("capped at the units left", 5, m.addCounter(1, 0));
		// Counter 1 goes from 5 to 5 - 7 = -2; the next read gives 0 and adding 1 gives 1, so a
		// negative count behaves as zero.
		m.addCounter(1, -7);
		assertEquals("a count below zero reads as zero", 0, m.addCounter(1, 0));
		assertEquals("and counts up from zero", 1, m.addCounter(1, 1));
	}
}
