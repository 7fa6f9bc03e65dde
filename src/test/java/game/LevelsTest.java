package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Plays the ten worlds from the shipped resources, as a player would: walk right, line up with
 * the nearest unit, face it and strike, or step back from one that waits beyond the edge of the
 * view; each world must reach its level-up screen through its boss, and the tenth the completion
 * screen. The hero's health is kept up: death is WorldTest's.
 */
public class LevelsTest {
	private GameHarness h;
	private int held;

	/** Keeps key down (0: none), releasing the one held before. */
	private void hold(int key) {
		if (held == key) return;
		if (held != 0) {
			h.keyUp(held);
			h.frames(2);
		}
		held = key;
		if (key != 0) h.keyDown(key);
	}

	@Test
	public void everyWorldIsPlayedThroughItsBossToTheLevelUpScreen() {
		h = GameHarness.start();
		GameScreen s = h.screen();
		h.waitUntil("the title menu", () -> s.state == GameScreen.MODULE_MENU);
		GameMIDlet.saveData[0] = 0;
		h.press(DOWN, SELECT); // Continue
		java.util.Set<Integer> bosses = new java.util.TreeSet<>();
		for (int w = 0; w < 10; w++) {
			int world = w;
			h.waitUntil("world " + (w + 1), () -> s.state == GameScreen.MODULE_GAME && TileMap.currentWorld == world);
			s.frameTime = 5;
			h.run(() -> GameMIDlet.random.setSeed(world)); // the units' rolls alike in every run
			Unit boss = null;
			for (int tick = 0; s.state != GameScreen.MODULE_LEVEL_UP; tick++) {
				TileMap m = s.stage;
				Player p = s.player;
				assertTrue("world " + (w + 1) + " ends: scene " + m.state + "/" + m.mode + " hero at " + (p.posX >> 10)
						+ "," + (p.posY >> 10) + " st" + p.state + " units " + m.addCounter(3, 0) + " boss " + (boss == null ? "-" : (boss.posX >> 10) + "," + (boss.posY >> 10) + " ai" + boss.aiState + " hp" + boss.health + " " + boss.active), tick < 6000);
				p.health = 20;
				if (m.target != null) boss = m.target;
				if (s.state != GameScreen.MODULE_GAME || m.state != 0) {
					hold(0);
					h.frames(1);
					continue;
				}
				int[] keys = {RIGHT};
				h.run(() -> { // between two frames, so that the actors stay as they are read
					Unit foe = null;
					for (int i = 0; i < TileMap.visibleCount; i++)
						if (TileMap.visibles[i] instanceof Unit) {
							Unit u = (Unit) TileMap.visibles[i];
							if (u.active && u.aiState != 5 && u.health > 0 && !(u.aiState == 0 && m.canSpawn)
									&& (foe == null || Math.abs(u.posX - p.posX) < Math.abs(foe.posX - p.posX)))
								foe = u;
						}
					if (foe != null) {
						int dx = (foe.posX - p.posX) >> 10;
						int dy = ((foe.type == 11 ? foe.posY - p.posY : foe.groundY - p.groundY)) >> 10;
						if (foe.type < 11 && (foe.posX < GameScreen.cameraX || foe.posX > GameScreen.cameraX + GameScreen.viewWidth))
							keys[0] = dx >= 0 ? LEFT : RIGHT; // steps back, so a unit beyond the edge of the view follows into it
						else if (Math.abs(dy) > 5 && (foe.type != 11 || Math.abs(dx) <= 30)) // a kind 11 roams the band: near it first
							keys[0] = dy < 0 ? UP : DOWN;
						else if ((dx >= 0) != (p.facing == 0) || Math.abs(dx) > 30) keys[0] = dx >= 0 ? RIGHT : LEFT;
						else if (Math.abs(dx) < 12) keys[0] = dx > 0 ? LEFT : RIGHT;
						else keys[0] = SELECT;
					}
				});
				int key = keys[0];
				if (key == SELECT) {
					hold(0);
					h.keyDown(SELECT);
					h.frames(1);
					h.keyUp(SELECT);
					h.frames(1);
				} else {
					if (held == key && s.keyAction == 0) hold(0);
					hold(key);
					h.frames(1);
				}
			}
			hold(0);
			if (boss != null && (boss.health <= 0 || !boss.active || boss.aiState == 5))
				bosses.add(boss.type);
			h.frames(8);
			h.press(SELECT);
		}
		h.waitUntil("the completion screen", () -> s.state == GameScreen.MODULE_GAME_COMPLETE);
		h.waitUntil("the title menu", () -> s.state == GameScreen.MODULE_MENU);
		assertEquals("every boss kind joined with its health bar and was beaten", "[11, 12, 13, 14, 15]", bosses.toString());
	}
}
