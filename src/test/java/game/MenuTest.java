/*
 * Drives the title menu through GameHarness key presses and checks the screen state, the cursor,
 * painted pixels, saveData and the record store. The @Before method starts a new GameMIDlet for
 * each test and waits at the title menu. The record store and statics such as GameMIDlet.saveData
 * survive that restart, so each test sets the bytes it checks. record() reads the stored bytes
 * back so they can be compared with saveData after a save or an exit.
 */
package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

/** Jobs 1 to 9 and 19: the start, the title menu and its items, saved data; the readers they use. */
public class MenuTest {
	private GameHarness game;
	private GameScreen screen;

	@Before
	public void start() {
		game = GameHarness.start();
		screen = game.screen();
		game.waitUntil("the title menu", () -> screen.state == GameScreen.MODULE_MENU);
		// Two more painted frames, so that pixel reads see the menu as drawn.
		game.frames(2);
	}

	/** Moves the title menu's cursor from item 1 down to item k and confirms it. */
	private void choose(int k) {
		// Assumes the cursor is on item 1; one DOWN press moves it one item. For example, k 4
		// takes three presses, and the assertion catches any other start.
		for (int i = 1; i < k; i++)
			game.press(DOWN);
		assertEquals(k, screen.menuCursor);
		game.press(SELECT);
	}

	private static byte[] record() throws Exception {
		// false means the store is not created, so this throws if nothing has been saved yet.
		RecordStore rs = RecordStore.openRecordStore("TGSKASAYA", false);
		// The first id the enumeration gives is taken as the game's only record.
		byte[] r = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
		rs.closeRecordStore();
		return r;
	}

	@Test
	public void startShowsTitleMenuAfterLoadingBanksAndSounds() {
		for (int i = 0; i < 19; i++)
			assertNotNull("bank " + i, TileMap.banks[i]);
		assertNotNull(GameMIDlet.sounds[3]);
		assertEquals("title sound asked for", 0, GameMIDlet.playingIndex);
		assertEquals(1, screen.menuCursor);
		// header image at (3,4), title picture at (58,59), the first item highlighted
		assertEquals(0x802020, game.pixel(10, 10));
		assertEquals(0x203050, game.pixel(150, 150));
		int prompt = game.pixel(90, 174);
		game.frames(3);
		assertNotEquals("the prompt blinks", prompt, game.pixel(90, 174));
	}

	@Test
	public void upAndDownMoveTheCursorAndWrap() {
		game.press(UP);
		// UP from item 1 wraps to item 7. Two DOWNs go 7 to 1 to 2, and six more go 2 to 8, which
		// wraps to 1.
		assertEquals(7, screen.menuCursor);
		game.press(DOWN, DOWN);
		assertEquals(2, screen.menuCursor);
		for (int i = 0; i < 6; i++)
			game.press(DOWN);
		assertEquals(1, screen.menuCursor);
		// item k is drawn at y 72 + 15k: yellow when chosen, white otherwise
		assertTrue(yellowRow(87));
		assertFalse(yellowRow(102));
	}

	/**
	 * Scans a 60 by 13 pixel area from y for a yellow pixel, so the highlight is found wherever
	 * the label starts.
	 */
	private boolean yellowRow(int y) {
		for (int x = 0; x < 60; x++)
			for (int dy = 0; dy < 13; dy++)
				if (game.pixel(x, y + dy) == 0xffff00)
					return true;
		return false;
	}

	@Test
	public void newGameResetsProgressAndShowsWorldOne() {
		// Expected below: bytes 1 to 5 keep their values, 0 and 6 to 11 are rewritten, and 9
		// becomes 2.
		GameMIDlet.saveData = new byte[] {5, 1, 0, 7, 2, 3, 5, 5, 5, 5, 5, 5};
		choose(1);
		game.waitUntil("gameplay", () -> screen.state == GameScreen.MODULE_GAME);
		assertArrayEquals("progress reset, records and sound kept",
				new byte[] {0, 1, 0, 7, 2, 3, 0, 0, 0, 2, 0, 0}, GameMIDlet.saveData);
		assertEquals(0, TileMap.currentWorld);
		assertTrue(screen.player.active);
		assertEquals(20, screen.player.health);
		game.frames(2);
		assertEquals("HUD health bar", 0xff0000, game.pixel(36, 2));
		assertNotEquals("the map below the HUD", 0, game.pixel(88, 150));
	}

	@Test
	public void continueLoadsTheWorldSavedByTheLevelUpScreen() throws Exception {
		choose(1);
		game.waitUntil("gameplay", () -> screen.state == GameScreen.MODULE_GAME);
		// Forcing the level-up screen makes the game record world 1 in saveData[0]. The store read
		// below proves the save reached it.
		screen.state = GameScreen.MODULE_LEVEL_UP;
		game.waitUntil("the level-up save", () -> GameMIDlet.saveData[0] == 1);
		game.frames(2);
		assertEquals(1, record()[0]);
		// Cleared before the restart, so the world Continue loads can only come from the store.
		GameMIDlet.saveData = new byte[12];
		game.restart();
		screen = game.screen();
		game.waitUntil("the title menu", () -> screen.state == GameScreen.MODULE_MENU);
		choose(2);
		game.waitUntil("gameplay", () -> screen.state == GameScreen.MODULE_GAME);
		assertEquals(1, TileMap.currentWorld);
		assertEquals(1, screen.levelIndex);
	}

	@Test
	public void soundItemSwitchesLabelAndEffects() {
		// Either branch leaves the cursor on item 3 with sound on. From off, choose(3) turns it
		// on; from on, two DOWNs reach it.
		if (GameMIDlet.saveData[1] == 0)
			choose(3);
		else
			game.press(DOWN, DOWN);
		game.press(SELECT);
		assertEquals(0, GameMIDlet.saveData[1]);
		GameMIDlet.playingIndex = -1;
		// While sound is off, playSound leaves playingIndex untouched; once it is on, it records
		// index 2.
		GameMIDlet.playSound(2, 1, 200);
		assertEquals("no effect while off", -1, GameMIDlet.playingIndex);
		int[] off = game.rgb();
		game.press(SELECT);
		assertEquals(1, GameMIDlet.saveData[1]);
		assertNotEquals("the label switches", java.util.Arrays.hashCode(off), java.util.Arrays.hashCode(game.rgb()));
		GameMIDlet.playSound(2, 1, 200);
		assertEquals(2, GameMIDlet.playingIndex);
	}

	@Test
	public void recordsCountUpToTheSavedBestAndAnyKeyReturns() {
		// best experience 25, lives 3, combo 7
		GameMIDlet.saveData[2] = 0;
		GameMIDlet.saveData[3] = 25;
		GameMIDlet.saveData[5] = 3;
		GameMIDlet.saveData[4] = 7;
		choose(4);
		assertEquals(GameScreen.MODULE_RECORDS, screen.state);
		game.frames(1);
		int[] first = game.rgb();
		// Thirty frames let the count-up reach the saved values. Digit x 118 is the tens of 25,
		// one 7 px step left of 125.
		game.frames(30);
		assertEquals(game.digit(125, 125), 5);
		assertEquals(game.digit(118, 125), 2);
		assertEquals(game.digit(125, 165), 3);
		assertEquals(game.digit(125, 145), 7);
		assertNotEquals("the hero is animated", java.util.Arrays.hashCode(first), java.util.Arrays.hashCode(game.rgb()));
		game.press('1');
		assertEquals(GameScreen.MODULE_MENU, screen.state);
	}

	@Test
	public void helpShowsTextAndTurnsPages() {
		choose(5);
		assertEquals(GameScreen.MODULE_HELP, screen.state);
		game.frames(1);
		assertTrue(TileMap.messages[4].startsWith("方向键"));
		int[] page1 = game.rgb();
		game.press(SOFT_LEFT);
		// A second SOFT_LEFT brings back page 1 pixel for pixel.
		assertNotEquals(java.util.Arrays.hashCode(page1), java.util.Arrays.hashCode(game.rgb()));
		game.press(SOFT_LEFT);
		assertArrayEquals(page1, game.rgb());
		game.press(SOFT_RIGHT);
		assertEquals(GameScreen.MODULE_MENU, screen.state);
		// The help text is held in messages[4] only while the help screen is shown.
		assertNull(TileMap.messages[4]);
	}

	@Test
	public void aboutShowsTextAndAnyKeyReturns() {
		choose(6);
		game.frames(1);
		assertEquals(GameScreen.MODULE_ABOUT, screen.state);
		assertTrue(TileMap.messages[4].startsWith("取经路上"));
		game.press(RIGHT);
		assertEquals(GameScreen.MODULE_MENU, screen.state);
	}

	@Test
	public void exitWritesSaveDataAndEnds() throws Exception {
		GameMIDlet.saveData[8] = 9;
		choose(7);
		game.waitUntil("the end", () -> true);
		assertTrue(game.ended());
		// The stored record equals saveData, including byte 8 set to 9.
		assertArrayEquals(GameMIDlet.saveData, record());
	}

	@Test
	public void savedDataSurvivesRestart() throws Exception {
		GameMIDlet.saveData[3] = 42;
		// Toggles sound on item 3, then four DOWNs reach item 7, Exit, which ends the MIDlet and
		// writes the store.
		choose(3);
		for (int i = 3; i < 7; i++)
			game.press(DOWN);
		game.press(SELECT);
		assertTrue(game.ended());
		byte[] saved = GameMIDlet.saveData.clone();
		// Zeroed so that the values checked after the restart must have been read back from the
		// store.
		GameMIDlet.saveData = new byte[12];
		game.restart();
		game.waitUntil("the title menu", () -> game.screen().state == GameScreen.MODULE_MENU);
		assertArrayEquals(saved, GameMIDlet.saveData);
		assertEquals("sound off", 0, GameMIDlet.saveData[1]);
		assertEquals("best experience", 42, GameMIDlet.saveData[3]);
	}

	@Test
	public void textSectionZeroFillsEachWorldsMessagesInOrder() {
		for (int w = 0; w < 10; w++) {
			GameMIDlet.loadTexts(0, TileMap.worldTexts[w][0], TileMap.worldTexts[w][1]);
			for (int i = 0; i < TileMap.worldTexts[w][1]; i++)
				assertTrue(w + ":" + i, TileMap.messages[i].startsWith(String.format("%02d ", TileMap.worldTexts[w][0] + i)));
		}
	}
}
