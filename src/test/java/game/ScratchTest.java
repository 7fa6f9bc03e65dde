package game;

import org.junit.Test;
import static game.GameHarness.*;

public class ScratchTest {
	GameHarness h;
	void log(String what) {
		GameScreen s = h.screen(); Player p = s.player;
		System.out.println(what + " f=" + GameScreen.instance.frameCount + " scr=" + s.state + " st=" + s.stage.state + " p=" + (p.posX >> 10) + "," + (p.posY >> 10) + " g=" + (p.groundY>>10) + " pst=" + p.state + " fac=" + p.facing + " vx=" + p.velX + " cam=" + (GameScreen.cameraX >> 10) + " grounded=" + p.grounded + " exp=" + p.experience + " hp=" + p.health + " w=" + p.weaponIndex + " ca=" + p.currentAttack);
	}
	void ulog(Unit u) { System.out.println("   unit st=" + u.state + " at " + (u.posX>>10) + "," + (u.posY>>10) + " g=" + (u.groundY>>10) + " hp=" + u.health + " combo=" + u.comboCount + " act=" + u.active); }
	Unit place(int kind, int dx, int dy, int hp) {
		Player p = h.screen().player;
		Unit u = (Unit) h.screen().stage.findSprite(kind, -1);
		int x = (p.posX >> 10) + dx, y = (p.posY >> 10) + dy;
		byte[] r = new byte[17];
		r[0] = (byte) kind; r[1] = (byte) x; r[2] = (byte) (x >> 8); r[3] = (byte) y; r[4] = (byte) (y >> 8); r[7] = (byte) y; r[8] = (byte) (y >> 8); r[15] = (byte) hp;
		u.load(r);
		return u;
	}
	void dump() { for (int i = TileMap.fixedSlots; i < TileMap.sprites.length; i++) { Actor a = TileMap.sprites[i]; if (a != null && a.active) System.out.println("    slot " + i + " type " + a.type + " st " + a.state + " at " + (a.posX >> 10) + "," + (a.posY >> 10) + " g " + (a.groundY>>10)); } }
	@Test
	public void explore() throws Exception {
		h = GameHarness.start();
		h.waitUntil("menu", () -> h.screen().state == 4);
		h.screen().frameTime = 30;
		h.press(SELECT);
		h.waitUntil("play", () -> h.screen().state == 10 && h.screen().stage.state == 0 && h.screen().stage.nextState == 0);
		TileMap.cellSprites = new byte[TileMap.cellSprites.length][];
		log("start");
		h.hold(RIGHT, 30); log("after right 30");
		h.hold(RIGHT, 30); log("after right 30");
		Player p = h.screen().player;
		Enemy c = (Enemy) h.screen().stage.findSprite(16, -1);
		int x = (p.posX >> 10) + 20, y = p.posY >> 10;
		c.load(new byte[] {16, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8), 0, 0, 5});
		h.save("/tmp/shots/c0.png");
		h.press(SELECT);
		for (int i = 0; i < 4; i++) { log("att"); dump(); h.frames(1); }
		h.save("/tmp/shots/c1.png");
		h.hold(RIGHT, 2); log("walked"); dump();
		for (int i = 0; i < 4; i++) { log("touch"); dump(); h.frames(1); }
		h.press(SELECT);
		for (int i = 0; i < 4; i++) { log("pick"); dump(); h.frames(1); }
		System.out.println(java.util.Arrays.toString(Player.weaponAvailable));
		h.press('6');
		for (int i = 0; i < 8; i++) { log("throw"); dump(); System.out.println(java.util.Arrays.toString(Player.weaponAvailable) + " ring=" + p.effectActive); if (i==3) h.save("/tmp/shots/throw.png"); h.frames(1); }
		h.press('1'); log("cycle");
		h.press('1'); log("cycle");
		h.press('1'); log("cycle");
		h.save("/tmp/shots/b.png");
	}
}
