/*
 * Runs the whole game on one canvas. A background thread started in the constructor calls repaint
 * about every frameTime milliseconds, and paint both draws and advances whichever module state
 * selects, so screens change by assigning state and usually resetting subState. Key presses only
 * record an action in keyAction, or switch state directly for soft keys in play, and each module
 * reads and clears it on a later paint. Loading is spread across paints: the splash module loads
 * one range of banks per frame and the init module does one loading step per frame while drawing a
 * progress bar. During play the TileMap stage does the per-frame update and render, and the camera
 * methods keep cameraX and cameraY in coordinates shifted left by 10 bits.
 */
package game;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布类
 * 按状态分支处理开机画面、菜单、关卡加载、游戏过程等界面的绘制与按键。
 */
public final class GameScreen extends FullCanvas implements Runnable  
{
	/**
	 * Defaults for a 176x208 display. The constructor overwrites them with the canvas size, but
	 * paint still clips and fills fixed 176x208 rectangles.
	 */
	public static int screenWidth = 176, screenHeight = 208;

	/**
	 * Set in the constructor so other classes can reach the canvas; constructing another one would
	 * replace it.
	 */
	public static GameScreen instance;
	
	// 定义该模块的状态常量，如开机闪屏、标题菜单、游戏过程控制等
	final static int MODULE_SPLASH = 1;
	final static int MODULE_INIT = 2;
	final static int MODULE_MENU = 4;
	final static int MODULE_HELP = 6;
	final static int MODULE_RECORDS = 7;
	/**
	 * Play module. It is entered from init once subState reaches 5, from respawn, from the skills
	 * list on the right soft key, and from the menu's item 0.
	 */
	final static int MODULE_GAME = 10;
	final static int MODULE_LEVEL_UP = 11;
	/**
	 * Counts subState past 10 before calling player.load(null), or goes straight to game over when
	 * lives are zero or less.
	 */
	final static int MODULE_RESPAWN = 17;
	final static int MODULE_GAME_OVER = 18;
	final static int MODULE_SKILLS = 19;
	final static int MODULE_ABOUT = 20;
	final static int MODULE_GAME_COMPLETE = 21;

	// 定义游戏当前的状态
	public int state;
	// 当前按键转换后的动作值
	public int keyAction;
	// 场景对象
	public TileMap stage;
	// 场景渲染对象
	public Renderer tileMap;
	// 摄像机的偏移量
	static public int cameraX, cameraY;
	// 游戏视口宽度和高度
	static public int viewWidth, viewHeight;
	// 每帧摄像机的位移量
	public int cameraDelta;
	// 表示整个地图数据的宽度和高度
	public int mapWidth, mapHeight;
	// 摄像机是否位于场景左边界之外
	public boolean cameraFollowing;
	// 摄像机直接对齐目标位置的最大距离（定点数）
	static public int snapDistance = 10 << 10;

	// 定义每帧的处理时间
	protected long frameTime = 80;
	// 用于控制线程的线程对象
	protected Thread gameThread;
	// GameMIDlet对象
	protected GameMIDlet midlet;
	// 用于表示模块线程是否处于运行状态的标记
	protected volatile boolean running;
	// 正在绘制时为true，此时线程不请求重绘
	protected volatile boolean busy;
	// 定义玩家的游戏对象
	public Player player;

	// 当前状态下的处理阶段
	public int subState;
	// 资源是否已经加载完成
	public boolean loaded;

	// 当前关卡编号
	public int levelIndex;

	// 记录程序一共绘制了多少帧，用于程序状态的判断
	public int frameCount;
	// 状态界面动画的计时器
	private int faceTimer;

	// 表示动画序列编号
	private int faceAnimation;
	// 表示动画帧编号
	private int faceStep;

	// 帮助界面中文本的纵坐标，状态界面中用作动画组编号
	private int panelY;
	// 帮助界面中文本区域的高度，状态界面中用作动画组内的位置
	private int panelHeight;
	// 状态界面第一项数值的当前绘制值，帮助界面中用作行高
	private int shownExperience;
	// 状态界面第二项数值的当前绘制值
	private int shownLives;
	// 状态界面第三项数值的当前绘制值
	private int shownCombo;

	// 标题菜单左上角的图像
	private Image headerImage;
	// 标题菜单底部的图像
	private Image footerImage;
	// 标题菜单中间的图像
	private Image titleImage;

	// 游戏主菜单中，当前选中的菜单项
	public int menuCursor;
	// 标题菜单的最小值
	public int menuMin;
	// 标题菜单的最大值
	public int menuMax;

	/**
	 * 构造方法
	 * 
	 * @param parent
	 *            GameMIDlet类的实例
	 */
	public GameScreen(GameMIDlet parent) {
		// Published before the thread starts, so code run from the first paint can already reach
		// this canvas.
		instance = this;
		// 进行类成员变量的初始化
		midlet = parent;
		// Replaces the defaults with the real canvas size, which centerCamera and drawDialog use
		// for the view and for dialog clamping.
		screenWidth = getWidth();
		screenHeight = getHeight();
		// 设置初始模块
		this.state = MODULE_SPLASH;
		// 创建线程对象，并启动线程
		gameThread = new Thread(this);
		// The thread starts before running is set true. Until then run keeps looping without
		// requesting a repaint, because its check on running fails.
		gameThread.start();
		// 线程处于运行状态
		running = true;
		busy = false;
	}

	/**
	 * Maps an actor type number to its class: 0 builds the Player, 1 to 15 a Unit, 16 to 18 an
	 * Enemy, and any other number a plain Actor. Player, Unit and Enemy also receive this canvas.
	 */
	public final Actor createActor(int type, FrameSet bank) {
		switch (type) { // 判断类型，创建具体的Actor对象
		default:
			return new Actor(type, bank);

		case 0: // 主角类型
			return new Player(type, bank, this);

		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			return new Unit(type, bank, this);

		case 16:
		case 17:
		case 18:
			return new Enemy(type, bank, this);
		}
	}

	/**
	 * 绘制方法，
	 * 
	 * @param g
	 *            进行绘制需要的Graphics对象
	 */
	public final void paint(Graphics g) {
		// 递增帧数
		frameCount++;
		// Stays true while drawing so run does not request another repaint. It is cleared at the
		// end of paint and before each early return.
		busy = true;
		// Every paint starts from the small plain font; the splash and menu branches switch to
		// bold afterwards.
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// 按游戏模块（或状态）绘制游戏界面信息
		switch (state) {
		// 开机画面
		case MODULE_SPLASH:
			// 统计绘图过程中的子状态
			subState++;
			g.setClip(0, 0, 176, 208);
			// 设置字体信息
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			// Each splash step runs on its own paint. subState 1 to 4 calls TileMap.loadBanks with
			// the ranges (0,3), (3,11), (11,15) and (15,19) in order while a logo screen stays up.
			if (subState == 1) {
				TileMap.loadBanks(this, 0, 3);
				headerImage = GameMIDlet.loadImage("/res/logo.bin", 1);
				g.drawImage(headerImage, 38, 60, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xee1921);
				g.drawString("移动互连 无限可能", screenWidth >> 1, 122, Graphics.HCENTER | Graphics.TOP);
				// The reference is dropped after drawing; the images the menu needs are loaded
				// separately at step 4.
				headerImage = null;

			} else if (subState == 2) {
				TileMap.loadBanks(this, 3, 11);
				g.setColor(0xffffff);
				g.fillRect(0, 0, 176, 208);
				headerImage = GameMIDlet.loadImage("/res/logo.bin", 2);
				g.drawImage(headerImage, 15, 15, Graphics.TOP | Graphics.LEFT);
				headerImage = GameMIDlet.loadImage("/res/logo.bin", 3);
				g.drawImage(headerImage, 36, 103, Graphics.TOP | Graphics.LEFT);
				g.setColor(0x9ba6ad);
				g.drawString("蓝海互动代理发行", 60, 139, Graphics.TOP | Graphics.LEFT);
				headerImage = null;

			} else if (subState == 3) {
				TileMap.loadBanks(this, 11, 15);
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				headerImage = GameMIDlet.loadImage("/res/logo.bin", 4);
				g.drawImage(headerImage, 57, 80, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xffff00);
				g.drawString("www.studio.example", 88, 120, Graphics.HCENTER | Graphics.TOP);

			} else if (subState == 4) {
				// 读取存档和声音，切换到标题菜单
				TileMap.loadBanks(this, 15, 19);
				// syncSaveData is called with mode 0 here and on game over, with mode 2 for a new
				// game, and with mode 1 after a level and on exit.
				GameMIDlet.syncSaveData(0);
				GameMIDlet.loadSounds();
				// 初始化标题菜单所需图像资源
				headerImage = GameMIDlet.loadImage("/res/logo.bin", 0);
				footerImage = GameMIDlet.loadImage("/res/logo.bin", 5);
				titleImage = GameMIDlet.loadImage("/res/logo.bin", 6);
				// 重置子状态，标记资源还未加载
				levelIndex = subState = 0;
				loaded = false;
				// menuMin 1 hides item 0 (return to game) on the title menu. keyPressed sets
				// menuMin to 0 only when the menu is opened from play.
				menuCursor = menuMin = 1;
				menuMax = 7;
				// Clears any key pressed during the splash so the first menu frame does not act on
				// it.
				keyAction = 0;
				// 切换到标题菜单模块
				state = MODULE_MENU;
				// 标题主菜单的背景音乐
				GameMIDlet.playSound(0, 1, 220);
			}
			break;

		case MODULE_INIT:
			// One loading step per paint. subState 2 has no work, so only the bar advances on that
			// frame.
			switch (subState) {
			case 0:
				// 1/5 释放上一关卡的资源
				if (loaded) {
					// The flags given to Renderer depend on how the world being left compares with
					// the level about to load: a lower world uses its own row of
					// TileMap.actorFlags, an equal one row 1, a higher one row 0. loaded is false
					// on the first load after the splash, so nothing is released then.
					if (TileMap.currentWorld < levelIndex)
						Renderer.setFlags(TileMap.actorFlags[TileMap.currentWorld][0], TileMap.actorFlags
								[TileMap.currentWorld][1]);

					else if (TileMap.currentWorld == levelIndex)
						Renderer.setFlags(TileMap.actorFlags[1][0], TileMap.actorFlags[1][1]);

					else
						Renderer.setFlags(TileMap.actorFlags[0][0], TileMap.actorFlags[0][1]);

					// 释放地图资源
					TileMap.unload();
				}
				break;

			case 1:
				// 2/5 加载地图
				stage = TileMap.load(this, levelIndex);
				break;

			// Runs on a later frame than the TileMap.load in step 1, so the renderer it exposes
			// comes from the level just loaded.
			case 3:
				// 4/5 取得地图的渲染器对象
				tileMap = TileMap.renderer;
				break;

			// centerCamera reads stage and tileMap, so it has to stay after steps 1 and 3.
			case 4:
				// 5/5 初始化摄像机
				centerCamera();
				break;

			default:
				break;
			}

			// Incremented after the step runs, so subState is 1 to 5 while the bar is drawn. At 16
			// pixels per step the filled part grows from 16 to 80 pixels inside the 82-pixel
			// track.
			subState++;
			g.setClip(0, 0, 176, 208);

			// 绘制进度条
			g.setColor(0xf8a000);
			g.drawRect(46, 190, 83, 6);
			g.setColor(0x32170d);
			g.fillRect(47, 191, 82, 5);
			// 绘制当前进度
			g.setColor(0x000000ff);
			g.fillRect(48, 192, subState * 16, 2);
			g.setColor(0x00000088);
			g.drawLine(48, 194, 47 + subState * 16, 194);

			// After the fifth step play begins, and loaded stays set so the next init releases
			// this level first.
			if (subState == 5) {
				loaded = true;
				subState = 0;
				// 切换至游戏过程
				state = MODULE_GAME;
			}
			break;

		case MODULE_MENU:
			// 游戏主菜单，绘制游戏内容以及处理输入信息
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.setClip(0, 0, 176, 208);
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			// 绘制用于显示的一些图像
			g.drawImage(headerImage, 3, 4, Graphics.TOP | Graphics.LEFT);
			g.drawImage(titleImage, 58, 59, Graphics.TOP | Graphics.LEFT);
			g.drawImage(footerImage, 64, 171, Graphics.TOP | Graphics.LEFT);
			// 闪烁的提示图
			TileMap.chatFont.drawFrame(g, 85, 171, 0, (frameCount %
					6 > 2 ? 0 : 1), 0);
			g.setClip(0, 0, 176, 208);

			// 获得按键信息
			if (keyAction == 4) {
				// 选择前一个菜单项
				menuCursor--;
				// With the title range 1 to 7, pressing up on item 1 wraps to 7. When the menu is
				// opened from play the range starts at 0, so item 0 can be reached.
				if (menuCursor < menuMin) {
					// 最小值回滚以后为最大值
					menuCursor = menuMax;
				}
			} else if (keyAction == 8) {
				// 选择后一个菜单项
				menuCursor++;
				if (menuCursor > menuMax) {
					// 最大值回滚以后为最小值
					menuCursor = menuMin;
				}
			} else if (keyAction == 16) {
				// Confirm acts on the highlighted item. Cases 1 and 2 return at once with busy
				// cleared, so the keyAction reset and the item list below are skipped on that
				// frame.
				switch (menuCursor) {
				case 0:
					// 返回游戏
					state = MODULE_GAME;
					break;

				// New game starts level 0 after syncSaveData mode 2. loaded keeps its value, so a
				// level already in memory is released by init first.
				case 1:
					// 重新开始游戏
					levelIndex = subState = 0;
					keyAction = 0;
					GameMIDlet.syncSaveData(2);
					busy = false;
					// 切换至初始化模块
					state = MODULE_INIT;
					return;

				// Continues from the level stored in saveData[0], which the level-up screen writes
				// as the next level, capped at 9.
				case 2:
					// 从存档记录的关卡继续游戏
					subState = 0;
					levelIndex = GameMIDlet.saveData[0];
					busy = false;
					// 切换至初始化模块
					state = MODULE_INIT;
					return;

				// Flips bit 0 of saveData[1]. The item list shows menu text 8 in place of text 3
				// while that byte is 0.
				case 3:
					// 切换存档中的开关项
					GameMIDlet.saveData[1] ^= 1;
					break;

				// The records screen counts its numbers up from these zeros.
				case 4:
					// 重置状态界面的绘制数值
					shownExperience = shownLives = shownCombo = faceTimer = 0;
					state = MODULE_RECORDS;
					break;

				case 5:
					// 游戏帮助
					state = MODULE_HELP;
					break;

				case 6:
					state = MODULE_ABOUT;
					break;

				// Saves with mode 1, the same call made after a level is completed, before ending
				// the MIDlet.
				case 7:
					// 关闭游戏
					GameMIDlet.syncSaveData(1);
					midlet.notifyDestroyed();
					break;
				}
			}

			// Cleared every frame, so a single press acts only once even while the key stays down.
			keyAction = 0;

			// 绘制当前的菜单项
			for (int i = 0, k = menuMin; k <= menuMax; k++) {
				// Items are drawn at y 72 + 15*k, so item 1 sits at 87 and item 7 at 177; the
				// highlighted one is yellow.
				g.setColor((menuCursor == k ? 0xffff00 : 0xffffff));
				// 第3项根据开关状态显示不同的文字
				i = (k == 3 && GameMIDlet.saveData[1] == 0 ? 8 : k);
				g.drawString(GameMIDlet.menuItems[i], 30, 72 + (k * 15), Graphics.HCENTER | Graphics.TOP);
			}
			break;

		case MODULE_HELP:
			// 游戏帮助界面，分两页显示
			if (subState == 0) {
				// 第一页的位置、区域高度和行高
				panelY = 20;
				panelHeight = 170;
				shownExperience = 20;
				// Setup runs once per visit; leaving the help screen sets subState back to 0.
				subState = 1;
				// 读取文本信息
				GameMIDlet.loadTexts(1, 0, 0);
				// 重置按键按下信息
				keyAction = 0;
			}

			drawFrame(g, 0, 0, 176, 208, 0xf8a000, 0x32170d);
			// 绘制翻页和返回文字
			g.setColor(0xffffff);
			g.drawString("翻页", 10, 192, Graphics.LEFT | Graphics.TOP);
			g.drawString("返回", 166, 192, Graphics.RIGHT | Graphics.TOP);
			g.setColor(0xffff00);

			// 绘制当前的帮助文本信息
			g.setClip(5, 5, 166, panelHeight);
			// Both pages come from the same text. Page two starts it at y -130 with 15-pixel lines
			// under a taller clip, so later lines come into view while earlier ones fall above the
			// clip.
			drawWrappedText(g, TileMap.messages[4], 10, panelY, shownExperience);

			// keyPressed sets this value only for the left soft key while help is shown; the right
			// soft key gives the return value checked below.
			if (keyAction == 262144) {
				// 翻页
				if (panelY == 20) {
					panelY = -130;
					panelHeight = 200;
					shownExperience = 15;
				} else {
					panelY = 20;
					panelHeight = 170;
					shownExperience = 20;
				}

				keyAction = 0;

			} else if (keyAction == 524288) {
				// 返回标题菜单
				state = MODULE_MENU;
				keyAction = 0;
				subState = 0;
				// Drops the loaded help text and asks for collection; the next visit reloads it
				// through loadTexts.
				TileMap.messages[4] = null;
				System.gc();
			}
			break;
		case MODULE_RECORDS:
			// Clears any pending key on the first frame. After that, any key action returns to the
			// menu.
			if (subState == 0) {
				// 重置按键按下信息
				keyAction = 0;
				subState = 1;
			}

			// Message 4 makes drawStatsScreen show the saved record values rather than the current
			// player's.
			drawStatsScreen(g, 4);

			if (keyAction != 0) {
				keyAction = 0;
				subState = 0;
				state = MODULE_MENU;
			}
			break;

		case MODULE_GAME:
			// update runs before render on each frame, so all game logic during play runs from
			// inside paint.
			stage.update();
			stage.render(g);

			break;

		case MODULE_LEVEL_UP:
			// The save is written once, on the first frame of this screen; later frames only
			// animate the panel.
			if (subState == 0) {
				GameMIDlet.playSound(1, 1, 220);
				// 重置按键信息
				keyAction = 0;
				// 重置状态界面的绘制数值
				shownExperience = shownLives = shownCombo = faceTimer = 0;
				// 记录即将进入的关卡编号，最大不能超过9
				int next = Math.min(9, levelIndex + 1);
				GameMIDlet.saveData[0] = (byte)next;
				// Experience and nextLifeExperience are each stored big-endian in two bytes,
				// keeping only their low 16 bits. For example, 1234 is stored as 4 and 210.
				GameMIDlet.saveData[6] = (byte)((player.experience >> 8) & 0xff);
				GameMIDlet.saveData[7] = (byte)(player.experience & 0xff);
				GameMIDlet.saveData[10] = (byte)((player.nextLifeExperience >> 8) & 0xff);
				GameMIDlet.saveData[11] = (byte)(player.nextLifeExperience & 0xff);
				GameMIDlet.saveData[9] = (byte)player.lives;

				// 经验值超过存档中的记录时，更新记录
				if ((((GameMIDlet.saveData[2] & 0xff) << 8) | (GameMIDlet.saveData[3] & 0xff)) < player.experience) {
					// Runs when the stored 16-bit record in bytes 2 and 3 is lower than the
					// player's experience. The record in bytes 2 to 5 is then copied from the
					// current values in bytes 6, 7, 9 and 8.
					GameMIDlet.saveData[2] = GameMIDlet.saveData[6];
					GameMIDlet.saveData[3] = GameMIDlet.saveData[7];
					GameMIDlet.saveData[5] = GameMIDlet.saveData[9];
					GameMIDlet.saveData[4] = GameMIDlet.saveData[8];
				}

				// 保存存档
				GameMIDlet.syncSaveData(1);
			}

			subState++;
			// Message 5 makes drawStatsScreen show the player's current experience with the saved
			// lives and combo bytes.
			drawStatsScreen(g, 5);

			// 绘制关卡编号
			g.drawString(GameMIDlet.chineseNumerals[levelIndex], 76, 20, Graphics.HCENTER | Graphics.TOP);

			// Keys are ignored until the sixth frame of this screen, so a press carried over from
			// play does not skip it.
			if (subState > 5 && keyAction != 0) {
				// levelIndex 9 is the last level, matching the cap applied to saveData[0] above.
				if (levelIndex == 9) {
					// 全部通关
					shownExperience = 170;
					state = MODULE_GAME_COMPLETE;
				} else {
					levelIndex++;
					// 清除底部的提示区域
					g.setClip(20, 180, 136, 24);
					g.setColor(0x32170d);
					g.fillRect(20, 180, 136, 24);
					// 切换至初始化模块
					state = MODULE_INIT;
				}

				subState = 0;
			}
			break;

		case MODULE_ABOUT:
			if (subState == 0) {
				// The text drawn from TileMap.messages[4] below is loaded once here and dropped
				// again on exit.
				GameMIDlet.loadTexts(2, 0, 0);
				subState = 1;
				keyAction = 0;
			}

			drawFrame(g, 0, 0, 176, 208, 0xf8a000, 0x32170d);
			g.setColor(0xffff00);
			drawWrappedText(g, TileMap.messages[4], 20, 10, 14);

			// frameCount modulo 6 above 2 shows the prompt on three frames out of six, so it
			// blinks.
			if (frameCount % 6 > 2) {
				g.drawString(GameMIDlet.messages[0], 88, 189, Graphics.HCENTER | Graphics.TOP);
			}

			if (keyAction != 0) {
				// 回到主界面
				state = MODULE_MENU;
				keyAction = 0;
				subState = 0;
				TileMap.messages[4] = null;
				System.gc();
			}
			break;

		case MODULE_SKILLS:
			// 背景边框
			drawFrame(g, 0, 0, 176, 208, 0xf8a000, 0x32170d);
			// 标题下方的分隔线
			g.setColor(0xf8a000);
			g.drawLine(1, 20, 175, 20);
			// 绘制标题和表头
			g.setColor(0xffff00);
			g.drawString(GameMIDlet.messages[6], 88, 6, Graphics.HCENTER | Graphics.TOP);

			g.drawString(GameMIDlet.messages[7], 10, 26, Graphics.LEFT | Graphics.TOP);
			g.drawString(GameMIDlet.messages[8], 60, 26, Graphics.LEFT | Graphics.TOP);
			g.drawString(GameMIDlet.messages[9], 105, 26, Graphics.LEFT | Graphics.TOP);
			g.drawString(GameMIDlet.messages[10], 140, 26, Graphics.LEFT | Graphics.TOP);

			// 攻击动作列表
			for (int i = 0; i < 11; i++) {
				// 攻击动作信息
				g.setColor(0x00ff00);
				// Eleven rows drawn 14 pixels apart from y 45, so the last row starts at 185.
				g.drawString(GameMIDlet.attackNames[i], 10, 45 + i * 14, Graphics.LEFT | Graphics.TOP);
				// 按键信息
				g.drawString(GameMIDlet.comboKeys[i], 60, 45 + i * 14, Graphics.LEFT | Graphics.TOP);
				// 所需经验值
				g.drawString(String.valueOf(Player.energyThresholds[i]), 131, 45 + i * 14, Graphics.RIGHT | Graphics.TOP);
				// 是否解锁信息
				if (player.experience >= Player.energyThresholds[i]) {
					// A row is marked unlocked once the player's experience reaches that row's
					// threshold.
					g.drawString(GameMIDlet.messages[11], 142, 45 + i * 14, Graphics.LEFT | Graphics.TOP);
				}
			}

			if (frameCount % 6 > 2) {
				g.setColor(0xf8a000);
				g.drawRect(158, 191, 14, 14);
			}
			TileMap.font.drawFrame(g, 159, 192, 7, 0, 0);

			break;

		case MODULE_RESPAWN:
			// The world keeps updating during respawn, so play stays drawn behind it.
			if (player.lives <= 0) {
				// 主角死亡，进入游戏结束画面
				state = MODULE_GAME_OVER;
				// On the frame that switches to game over, one last play frame is still drawn.
				stage.update();
				stage.render(g);
				break;
			}

			// Post-increment means the check sees the old value, so play resumes on the twelfth
			// frame, when that value is 11.
			if (subState++ > 10) {
				// 重置主角状态后返回游戏过程
				player.load(null);
				state = MODULE_GAME;
				subState = 0;
			}

			stage.update();
			stage.render(g);
			break;

		case MODULE_GAME_OVER:
			drawFrame(g, 0, 0, 176, 208, 0xf8a000, 0x32170d);
			g.setColor(0x00ffff00);
			g.drawString(GameMIDlet.messages[17], 88, 100, Graphics.HCENTER | Graphics.TOP);

			// Same post-increment count: the message stays for 17 frames before the menu returns.
			if (subState++ > 15) {
				GameMIDlet.syncSaveData(0);
				// 标题菜单重置
				menuCursor = menuMin = 1;
				subState = 0;
				keyAction = 0;
				// 切换到标题菜单模块
				state = MODULE_MENU;
			}
			break;

		case MODULE_GAME_COMPLETE:
			// 全部通关画面
			drawFrame(g, 0, 0, 176, 208, 0xf8a000, 0x32170d);
			g.setColor(0x00ffff00);
			g.setClip(10, 0, 156, 208);
			subState++;
			// Below 40, messages 13 and 16 are shown; from 40 to 49, message 14; at 50 the title
			// menu returns.
			if (subState < 40) {
				g.drawString(GameMIDlet.messages[13], 88, 90, Graphics.HCENTER | Graphics.TOP);
				g.drawString(GameMIDlet.messages[16], 88, 115, Graphics.HCENTER | Graphics.TOP);

			} else if (subState < 50) {

				g.drawString(GameMIDlet.messages[14], 88, 100, Graphics.HCENTER | Graphics.TOP);
			} else {
				menuCursor = menuMin = 1;
				subState = 0;
				keyAction = 0;
				// 切换到标题菜单模块
				state = MODULE_MENU;
			}
		}

		// 标记忙状态为否
		busy = false;
	}

	/**
	 * 绘制游戏状态面板界面（包括升级界面和状态界面）
	 */
	private void drawStatsScreen(Graphics g, int messageIndex) {
		// Counts calls to this method. Callers zero it on entering a stats screen, so the default
		// animation plays first.
		faceTimer++;

		drawFrame(g, 0, 0, 176, 208, 0xf8a000, 0x32170d);
		g.setColor(0x00ffff00);
		g.drawString(GameMIDlet.messages[messageIndex], 88, 20, Graphics.HCENTER | Graphics.TOP);

		// 前10帧播放默认动画，之后随机选取一组动画依次播放
		int[][] face = { { 8, 0, 8 }, { 9, 10 }, { 11 }, { 12 }, { 5, 13, 14, 13, 14 }, { 15, 12 } };

		// For the first nine frames animation 1 plays with its frame kept within 0 to 3; on frame
		// 10 a random group from face is chosen, panelY holding the group and panelHeight the
		// position in it. Each entry runs to its frame count, and after the last entry faceTimer
		// resets so the cycle repeats.
		if (faceTimer < 10) {
			panelY = 0;
			faceStep = faceStep % 4;
			faceAnimation = 1;

		} else if (faceTimer == 10) {
			panelHeight = 0;
			faceStep = 0;
			panelY = GameMIDlet.randomBelow(face.length);
			faceAnimation = face[panelY][panelHeight];

		} else if (faceStep >= TileMap.banks[0].getAnimationLength(faceAnimation)) {
			faceStep = 0;

			if (++panelHeight < face[panelY].length) {
				faceAnimation = face[panelY][panelHeight];

			} else {
				panelY = 0;
				faceTimer = 0;
				faceAnimation = 1;
			}
		}

		// Group 4 is drawn 20 pixels higher than the others. faceStep is incremented after
		// drawing, so the end check above compares against the frames already shown.
		TileMap.banks[0].draw(g, 88, (panelY == 4 ? 90 : 110), faceAnimation, faceStep++, 0, 0);

		int lives = 0, experience = 0, combo = 0;

		// 状态界面显示存档中的记录，升级界面显示当前数值
		if (messageIndex == 4) {
			// The record is rebuilt from two saved bytes; for example, bytes 4 and 210 give 1234.
			experience = ((GameMIDlet.saveData[2] & 0xff) << 8)
					| (GameMIDlet.saveData[3] & 0xff);
			lives = GameMIDlet.saveData[5];
			combo = GameMIDlet.saveData[4];

		} else {
			experience = player.experience;
			lives = GameMIDlet.saveData[9];
			combo = GameMIDlet.saveData[8];
		}

		// Masking undoes sign extension of saved bytes, so a lives byte of -1 reads as 255, and
		// experience keeps only 16 bits.
		lives = lives & 0xff;
		experience = experience & 0xffff;
		combo = combo & 0xff;

		// 绘制数值名称
		g.setClip(0, 0, 176, 208);
		g.drawString(GameMIDlet.messages[2], 30, 125, Graphics.LEFT | Graphics.TOP);
		g.drawString(GameMIDlet.messages[3], 30, 165, Graphics.LEFT | Graphics.TOP);
		g.drawString(GameMIDlet.messages[15], 30, 145, Graphics.LEFT | Graphics.TOP);

		// 绘制数值，逐帧增加到目标值以实现动画效果
		shownExperience = Math.min(shownExperience, experience);
		shownLives = Math.min(shownLives, lives);
		shownCombo = Math.min(shownCombo, combo);

		TileMap.drawNumber(g, 125, 125, shownExperience, true);
		TileMap.drawNumber(g, 125, 165, shownLives, true);
		TileMap.drawNumber(g, 125, 145, shownCombo, true);

		// 每帧增加目标值的10%，至少为1
		shownExperience += Math.max(1, experience / 10);
		shownLives += Math.max(1, lives / 10);
		shownCombo += Math.max(1, combo / 10);

		// The blinking prompt is message 1 on the level-up screen and message 0 on the records
		// screen.
		if (frameCount % 6 > 2)
			g.drawString(GameMIDlet.messages[messageIndex == 5 ? 1 : 0], 88, 189, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * 绘制对话框信息
	 * 
	 * @param g
	 *            进行本次绘制使用的对象
	 * @param center
	 *            对话框指向的横坐标
	 * @param top
	 *            对话框的下边界
	 * @param dialogText
	 *            绘制在对话框中的文本
	 * @param unitType
	 *            该对话对应的对话对象类型
	 */
	public final void drawDialog(Graphics g, int center, int top, String dialogText, int unitType) {
		// Line widths are measured with whatever font is currently set on g.
		Font font = g.getFont();

		int textIndex;
		int length = dialogText.length();
		int width = 0;
		int nextIndex;
		// 默认为1行
		int row = 1;

		// 根据文字长度计算行数，每行最多10个字
		if (length < 10) {
			width = length;

		} else {
			width = 10;
			// For example, 23 characters give width 10 and 3 rows, which makes a box of 138 by 53
			// pixels.
			row = length / 10 + (length % 10 == 0 ? 0 : 1);
		}

		textIndex = nextIndex = 0;
		// 12为字体宽，13为行高
		int dialogWidth = width * 12 + 18;
		int dialogHeight = row * 13 + 14;

		// 确定对话框的显示位置
		int dialogX = center - (dialogWidth >> 1);
		int dialogY = top - dialogHeight;

		// The box is kept 2 pixels from each side and starts no higher than y 26. The right clamp
		// is applied last, so it decides when the box is wider than the screen.
		dialogX = Math.max(2, dialogX);
		// 判断是否在屏幕内
		dialogX = Math.min(screenWidth - dialogWidth - 2, dialogX);
		dialogY = Math.max(26, dialogY);

		// 绘制背景、边框
		drawFrame(g, dialogX, dialogY, dialogWidth, dialogHeight, 0xf8a000, 0x32170d);

		// 绘制指向说话者的箭头
		if (unitType == 15 || unitType == 32) {
			// Types 15 and 32 get a marker at the speaker's x on the top edge, types 1, 2 and 3
			// get no pointer, and any other type gets a tail on the bottom edge.
			TileMap.font.drawFrame(g, center, dialogY + 1, 0x40000028, 0, 0);

		} else if (unitType != 1 && unitType != 2 && unitType != 3) {
			int par = 0;
			int posX = 0;
			// 说话者在对话框右半边时使用镜像
			if (center > dialogX + (dialogWidth >> 1)) {
				// Sets only the top bit of the frame argument, which is combined with 8 | 32
				// below; the tail's x is kept 11 pixels inside the right edge.
				par = Integer.MIN_VALUE;
				posX = Math.min(center, dialogX + dialogWidth - 11);
			} else {
				posX = Math.max(center, dialogX);
			}

			TileMap.font.drawFrame(g, posX, dialogY + dialogHeight - 1, 8 | 32
					| par, 0, 0);
		}

		// 重置剪切区
		g.setColor(0xffff00);
		// Text is clipped from y 24 downward, so it never covers the top 24 pixels.
		g.setClip(0, 24, 176, 208);

		int s = 0;
		// 进行对话的绘制
		int dialogTLineX = dialogX + 9;
		int dialogTLineY = dialogY + 6;

		// Each pass draws one line: characters are added while the measured width stays within
		// dialogWidth minus 40 from the text x, then the line is drawn and the next starts 13
		// pixels lower. The s++ before the inner loop guarantees at least one character per line,
		// so the loop always advances.
		while (s < dialogText.length()) {
			s++;
			for (nextIndex = dialogTLineX; nextIndex < dialogTLineX + dialogWidth - 40
					&& s < dialogText.length(); s++) {
				// 逐字增加，直到宽度超出一行的范围
				nextIndex = dialogTLineX
						+ font.substringWidth(dialogText, textIndex, s - textIndex);

			}

			g.drawSubstring(dialogText, textIndex, s - textIndex, dialogTLineX,
					dialogTLineY, Graphics.LEFT | Graphics.TOP);

			dialogTLineY += 13;
			textIndex = s;
		}
	}

	/**
	 * 绘制游戏背景框
	 * 
	 * @param g
	 *            进行绘制的画笔
	 * @param x
	 *            边框左上角点的横坐标
	 * @param y
	 *            边框左上角点的纵坐标
	 * @param width
	 *            边框的宽度
	 * @param height
	 *            边框的高度
	 * @param borderColor
	 *            边框颜色
	 * @param fillColor
	 *            填充的内部颜色
	 */
	public final void drawFrame(Graphics g, int x, int y, int width, int height, int borderColor,
			int fillColor) {
		// 定义剪切区
		g.setClip(x, y, width, height);
		// 绘制外部的边框
		g.setColor(borderColor);
		// drawRect covers width+1 by height+1 pixels, so the minus one keeps the border within the
		// given size, with the fill inside it.
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(fillColor);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
		// 绘制四个角
		TileMap.font.drawFrame(g, x + 1, y + 1, 4 | 32, 0, 0);

		TileMap.font.drawFrame(g, x + 1, y + height - 8, 5 | 32, 0, 0);

		TileMap.font.drawFrame(g, x + width - 10, y + height - 8, 6 | 32, 0, 0);

		TileMap.font.drawFrame(g, x + width - 10, y + 1, 7 | 32, 0, 0);

		// 重置剪切区
		g.setClip(x, y, width, height);
	}

	/**
	 * 绘制有换行的文字，以换行符为分割点进行分行显示
	 * 
	 * @param g
	 *            进行绘制使用的graphics变量
	 * @param text
	 *            进行绘制的文本
	 * @param x
	 *            绘制左侧起始X坐标
	 * @param y
	 *            绘制顶端起始Y坐标
	 * @param height
	 *            行高，用于间距的显示
	 */
	public final void drawWrappedText(Graphics g, String text, int x, int y, int height) {
		int lineIndex = 0;
		int line = 0;
		// 当前行的起始点
		int startIndex = 0;

		// Splits at '\r' and starts the next line two characters later, so lines are expected to
		// end in \r\n pairs; a lone '\r' also drops the character after it.
		do {
			// 遇到换行符则进行分行处理
			lineIndex = text.indexOf('\r', startIndex);

			if (lineIndex == -1) {
				// 找不到换行符时，绘制剩下的全部文字
				g.drawString(text.substring(startIndex), x, y, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawString(text.substring(startIndex, lineIndex), x, y, Graphics.LEFT | Graphics.TOP);
			}

			// 下一行的文字绘制位置，跳过"\r\n"两个字符
			y += height;
			// Once no '\r' remains, lineIndex is -1, the rest of the text is drawn and the loop
			// ends. Text without any '\r' is drawn as a single line.
			startIndex = lineIndex + 2;
		} while (lineIndex >= 0);
	}

	/**
	 * 将摄像机的位置设置到主角所在的窗口位置
	 */
	public final void centerCamera() {
		// 将视口尺寸转换为定点坐标（左移10位）
		viewWidth = screenWidth << 10;
		// On a 176-pixel-wide screen, viewWidth becomes 176 << 10 = 180224.
		viewHeight = screenHeight << 10;

		mapWidth = tileMap.getWidth();
		mapHeight = tileMap.getHeight();

		mapWidth <<= 10;
		mapHeight <<= 10;

		// 从精灵数据中读取主角的初始坐标
		int tmpX = GameMIDlet.bytesToInt(TileMap.spriteData[0], 1, 2);
		// Bytes 1-2 and 3-4 of the first sprite record give the player's start x and y in pixels.
		int tmpY = GameMIDlet.bytesToInt(TileMap.spriteData[0], 3, 2);
		// 同样转换为定点坐标
		player.posX = tmpX << 10;
		player.posY = tmpY << 10;

		// 设置摄像机的位置，使主角位于水平中心
		cameraX = player.posX - (viewWidth >> 1);
		// The view always starts at the top of the map vertically.
		cameraY = 0;

		// 限制在地图范围内
		if (cameraX > mapWidth - viewWidth) {
			// The right clamp runs before the left one, so on a map narrower than the view the
			// camera ends at 0.
			cameraX = mapWidth - viewWidth;
		}

		if (cameraX < 0) {
			cameraX = 0;
		}

		// 转换为像素坐标，提前载入地图数据
		int tmpCameraX = cameraX >> 10;
		int tmpCameraY = cameraY >> 10;

		// Stage cells are loaded at the camera's pixel position, then the renderer is reset and
		// scrolled to the same point.
		stage.loadCell(tmpCameraX, tmpCameraY);
		tileMap.reset();
		tileMap.scrollTo(tmpCameraX, tmpCameraY);
	}

	/**
	 * 根据主角的位置信息，进行摄像机的同步
	 */
	public final void updateCamera() {
		// Picks the target x. Left of stage.leftBound, the target is that bound; right of it, the
		// player-centred x; exactly at it, the player-centred x only while stage.nextState is 0.
		int position = stage.leftBound;

		// 判断摄像机与场景左边界的关系
		if (cameraX < stage.leftBound) {
			position = stage.leftBound;
			cameraFollowing = true;

		} else if (cameraX > stage.leftBound) {
			// 以主角为中心
			position = player.posX - (viewWidth >> 1);
			cameraFollowing = false;

		} else {
			position = stage.nextState == 0 ? player.posX
					- (viewWidth >> 1) : position;
			cameraFollowing = false;
		}

		// 目标位置不能小于场景的左边界
		if (position < stage.leftBound) {
			position = stage.leftBound;
		}

		cameraDelta = 0;

		// 距离较远时逐步移动，较近时直接对齐
		if (cameraX < position) {
			// A gap over snapDistance (10 pixels in fixed point) moves by the player's x velocity
			// plus or minus that distance this frame; a smaller gap snaps. For example, 30 pixels
			// behind with velX 2048 moves 12 pixels.
			if (position - cameraX > snapDistance) {
				cameraDelta = player.velX + snapDistance;
			} else {
				cameraX = position;
			}
		} else if (cameraX > position) {
			if (cameraX - position > snapDistance) {
				cameraDelta = player.velX - snapDistance;
			} else {
				cameraX = position;
			}
		}

		cameraX += cameraDelta;

		// 不能超出场景的右边界
		if (cameraX + viewWidth > stage.scrollTarget) {
			// stage.scrollTarget serves as the right edge of the view before the map clamps below.
			cameraX = stage.scrollTarget - viewWidth;
		}

		// 画面抖动
		if (stage.shakeTicks > 0) {
			if (frameCount % 2 == 0) {
				// Shake alternates 2 pixels in x and 4 in y each frame for shakeTicks frames; the
				// map clamps after it keep the view inside the map.
				cameraX += 0x800;
				cameraY += 0x1000;
			} else {
				cameraX -= 0x800;
				cameraY -= 0x1000;
			}

			stage.shakeTicks--;
		}

		// 限制在地图范围内
		if (cameraX > mapWidth - viewWidth) {
			// The final clamps keep the view inside the map after the shake offsets, checking
			// right and bottom before left and top.
			cameraX = mapWidth - viewWidth;
		}

		if (cameraX < 0) {
			cameraX = 0;
		}

		if (cameraY > mapHeight - viewHeight) {
			cameraY = mapHeight - viewHeight;
		}

		if (cameraY < 0) {
			cameraY = 0;
		}
	}

	/**
	 * 该模块的线程执行的run方法体
	 */
	public final void run() {
		// Any exception, including an interrupt during sleep, ends the loop without a message.
		try {
			long updateTime = System.currentTimeMillis();

			// Loops while gameThread is set. Each repaint request comes no sooner than frameTime
			// ms after the previous one, and while running is false or a paint is in progress the
			// loop checks again without sleeping.
			while (gameThread != null) {

				if (running && !busy) {

					// 帧数控制
					long elapsed = System.currentTimeMillis() - updateTime;
					if (elapsed < frameTime) {
						Thread.sleep(frameTime - elapsed);
					}

					// repaint only queues the paint, so busy is what keeps the next request from
					// overlapping it.
					repaint();
					updateTime = System.currentTimeMillis();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Actions are single bits: 1 and 2 horizontal, 4 up, 8 down, 16 confirm, 64, 128 and 256 for
	 * number keys; unmapped keys give 0. Negative codes are FullCanvas arrow and soft keys, and the
	 * codes of the game actions UP, LEFT, RIGHT and DOWN count as the arrows.
	 */
	private int keyToAction(int key) {
		// 把按键值转换为动作值
		int action = 0;

		// Codes -5, -6 and -7 and the star, pound, 0, 7, 8 and 9 keys all confirm; keys 1 to 4
		// share a single action.
		switch (key) {
		case -7:
		case -6:
		case -5:
		case Canvas.KEY_POUND:
		case Canvas.KEY_STAR:
		case Canvas.KEY_NUM0:
		case Canvas.KEY_NUM7:
		case Canvas.KEY_NUM8:
		case Canvas.KEY_NUM9:
			// 确认
			action = 16;
			break;

		case -4:
		case Canvas.RIGHT:
			action = 2;
			break;

		case -3:
		case Canvas.LEFT:
			action = 1;
			break;

		case -2:
		case Canvas.DOWN:
			action = 8;
			break;

		case -1:
		case Canvas.UP:
			action = 4;
			break;

		case Canvas.KEY_NUM1:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM3:
		case Canvas.KEY_NUM4:
			action = 128;
			break;

		case Canvas.KEY_NUM5:
			action = 256;
			break;

		case Canvas.KEY_NUM6:
			action = 64;
			break;
		}

		return action;
	}

	/**
	 * 按键处理方法
	 * 
	 * @param keyCode
	 *            按键值
	 */
	public final void keyPressed(int keyCode) {
		// 软键在部分模块中有特殊功能，其余情况统一转换为动作值
		if (keyCode == -6) {
			// -6 is the FullCanvas left soft key. In play it opens the menu with menuMin 0, so
			// item 0 (return to game) can be chosen.
			if (state == MODULE_GAME) {
				menuCursor = menuMin = 0;
				// 游戏过程中，直接切换至标题菜单
				state = MODULE_MENU;
				keyAction = 0;
				return;
			} else if (state == MODULE_HELP) {
				// 翻页
				keyAction = 262144;
				return;
			}

		} else if (keyCode == -7) {
			// -7 toggles the skills list from play and is ignored on the title menu; in other
			// modules it reaches keyToAction, which maps it to confirm.
			if (state == MODULE_GAME) {
				// 游戏过程中，显示攻击动作列表
				state = MODULE_SKILLS;
				keyAction = 0;

				return;

			} else if (state == MODULE_SKILLS) {
				// 关闭攻击动作列表
				state = MODULE_GAME;
				keyAction = 0;
				return;
			} else if (state == MODULE_HELP) {
				// 返回
				keyAction = 524288;
				return;
			}
			else if (state == MODULE_MENU) {
				// 标题菜单中不处理该按键
				return;
			}

		}

		// All other keys, and soft keys in other modules, become an action that the current module
		// reads on its next paint.
		keyAction = keyToAction(keyCode);
	}

	/**
	 * 释放按键处理方法
	 * 
	 * @param keyCode
	 *            未使用
	 */
	public final void keyReleased(int keyCode) {
		// 将按键信息置为0，表示没有按键按下
		keyAction = 0;
	}
}
