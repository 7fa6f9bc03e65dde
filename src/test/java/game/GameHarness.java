package game;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.concurrent.FutureTask;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.j2se.*;

/**
 * Runs game.GameMIDlet headless in MicroEmulator inside the test JVM, as org.microemu.app.Headless
 * does: 176x208 device, in-memory record store, system class loader (tests share the game's
 * classes and statics). The emulator is global: one MIDlet at a time; the record store and the
 * game's statics outlive restart(). paint() runs on MicroEmulator's event thread; each painted
 * frame is copied. Keys are MIDP key codes, as MicroEmulator's window sends them.
 */
public final class GameHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7, STAR = 42, POUND = 35, W = 176, H = 208;
	public static long timeoutMs = 20000;
	private static Common emulator;
	private static final int[] rgb = new int[W * H];
	private static int frames;
	private GameMIDlet midlet;

	/** Starts a new GameMIDlet (ending the one running) and waits for its first frame. */
	public static GameHarness start() { GameHarness h = new GameHarness(); h.restart(); return h; }

	/**
	 * Ends the running MIDlet (destroyApp), starts a new GameMIDlet, waits for its first frame. The
	 * actor pools are dropped, as a new VM would: their actors hold the old GameScreen.
	 */
	public void restart() {
		TileMap.spriteGroups = new Actor[23][];
		try {
			Method m = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
			m.setAccessible(true);
			// The old game ends first, and so does its game loop, which outlives notifyDestroyed here
			// (no VM exit follows). MicroEmulator then starts its launcher, whose Display paints the
			// current MIDlet's screen: its queued events run before the new game starts, or two event
			// threads would paint the new screen at once.
			Thread loop = GameScreen.instance == null ? null : GameScreen.instance.gameThread;
			MIDlet current = MIDletBridge.getCurrentMIDlet();
			if (current instanceof GameMIDlet)
				MIDletBridge.getMIDletAccess(current).destroyApp(true);
			if (loop != null) {
				GameScreen.instance.gameThread = null;
				loop.join();
			}
			current = MIDletBridge.getCurrentMIDlet();
			MIDletContext c = current == null ? null : MIDletBridge.getMIDletContext(current);
			DisplayAccess d = c == null ? null : c.getMIDletAccess().getDisplayAccess();
			for (int i = 0; i < 2 && d != null; i++)
				serially(d.getDisplay(), () -> {});
			m.invoke(emulator(), GameMIDlet.class, c == null ? null : c.getMIDletAccess());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		frames(1);
	}

	private static synchronized Common emulator() {
		if (emulator != null) return emulator;
		System.setProperty("java.awt.headless", "true");
		NoUiDisplayComponent display = new NoUiDisplayComponent();
		display.addDisplayRepaintListener(image -> {
			synchronized (rgb) { image.getRGB(rgb, 0, W, 0, 0, W, H); frames++; rgb.notifyAll(); }
		});
		emulator = new Common(new EmulatorContext() {
			final InputMethod input = new J2SEInputMethod();
			final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			final FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return GameMIDlet.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		});
		emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "" + W, "" + H)), new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		return emulator;
	}

	/** The running GameMIDlet. */
	public GameMIDlet midlet() { return midlet; }

	/** The game's screen (GameScreen.instance). */
	public GameScreen screen() { return GameScreen.instance; }

	/** True once the MIDlet has ended (notifyDestroyed), e.g. after the title menu's Exit. */
	public boolean ended() { return MIDletBridge.getCurrentMIDlet() != midlet; }

	/**
	 * Sends keyPressed(key) to the current screen on the event thread, between two frames, as the
	 * host does when a key goes down.
	 */
	public void keyDown(int key) { send(key, true); }

	/** Sends keyReleased(key) the same way. */
	public void keyUp(int key) { send(key, false); }

	private void send(int key, boolean down) {
		DisplayAccess d = display();
		if (d != null && !ended()) run(() -> { if (down) d.keyPressed(key); else d.keyReleased(key); });
	}

	private DisplayAccess display() {
		MIDletContext c = MIDletBridge.getMIDletContext(midlet);
		return c == null ? null : c.getMIDletAccess().getDisplayAccess();
	}

	/** Presses each key in turn: down for 2 painted frames, then up and 1 more frame. */
	public void press(int... keys) { for (int k : keys) hold(k, 2); }

	/** Holds key down for n painted frames, then releases it and waits 1 frame. */
	public void hold(int key, int n) { keyDown(key); frames(n); keyUp(key); frames(1); }

	/**
	 * Chooses New game in the title menu, reached from where the game is (gameplay, the skill list,
	 * the level-up screen), at 20 ms a frame, and waits until world 1 is in play.
	 */
	public void newGame() {
		GameScreen s = screen();
		s.frameTime = 20;
		waitUntil("the title menu or gameplay", () -> {
			if (s.state == GameScreen.MODULE_LEVEL_UP) press('5');
			if (s.state == GameScreen.MODULE_SKILLS) press(SOFT_RIGHT);
			return s.state == GameScreen.MODULE_MENU || s.state == GameScreen.MODULE_GAME;
		});
		if (s.state == GameScreen.MODULE_GAME) press(SOFT_LEFT);
		while (s.menuCursor != 1) press(DOWN);
		TileMap old = s.stage;
		press(SELECT);
		waitUntil("world 1", () -> s.state == GameScreen.MODULE_GAME && s.stage != old);
	}

	/** Runs r on the game's thread between two frames (Display.callSerially) and waits for it. */
	public void run(Runnable r) { serially(Display.getDisplay(midlet), r); }

	private static void serially(Display d, Runnable r) {
		FutureTask<Void> t = new FutureTask<>(r, null);
		d.callSerially(t);
		try {
			t.get();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until n more frames have been painted or the MIDlet has ended; fails after timeoutMs. */
	public void frames(int n) {
		long until = System.currentTimeMillis() + timeoutMs;
		synchronized (rgb) {
			for (int end = frames + n; frames < end && !ended(); ) {
				if (System.currentTimeMillis() > until) throw new AssertionError("no frame painted for "
						+ timeoutMs + " ms (state " + screen().state + ", busy " + screen().busy
						+ ": an exception in paint? see the test's -output.txt)");
				try { rgb.wait(50); } catch (InterruptedException e) { throw new AssertionError(e); }
			}
		}
	}

	/** Waits frame by frame until cond holds; fails, naming what, on timeout or if the MIDlet ends. */
	public void waitUntil(String what, BooleanSupplier cond) {
		long until = System.currentTimeMillis() + timeoutMs;
		while (!cond.getAsBoolean()) {
			if (ended() || System.currentTimeMillis() > until)
				throw new AssertionError((ended() ? "MIDlet ended" : "timed out") + " waiting for " + what);
			frames(1);
		}
	}

	/** The last painted frame, 0xRRGGBB values row by row (W x H). */
	public int[] rgb() { synchronized (rgb) { return Arrays.stream(rgb).map(c -> c & 0xFFFFFF).toArray(); } }

	/** Colour 0xRRGGBB of the last painted frame at (x, y). */
	public int pixel(int x, int y) { synchronized (rgb) { return rgb[y * W + x] & 0xFFFFFF; } }

	/**
	 * The gold digit at (x, y) on the stats screens (records, level-up): digits are bars d+1 high
	 * standing on y+10, right-aligned at x 125 in 7 px steps; -1 where none is drawn.
	 */
	public int digit(int x, int y) {
		int h = 0;
		while (h < 11 && pixel(x + 2, y + 9 - h) != 0x32170d)
			h++;
		return h - 1;
	}
}
