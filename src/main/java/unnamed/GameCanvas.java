/*
 * The game's full-screen canvas. Its loop updates and paints the current Screen and hands it the
 * keys, and it animates and draws the box that frames the focused item or panel, and the fade.
 * Besides that it holds what every screen shares: the item lists, the texts and their layout, the
 * data of ships, planets, levels and upgrades, the player's progress and settings with their
 * saving, the resources and the 3D helpers, and the hand-over to a level. Most members are static
 * and work on the one canvas there is.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable
{
	static GameCanvas instance;
	final GameMIDlet midlet;
	private Screen screen;
	private boolean running;
	/**
	 * Non-zero while a screen is loading: the loop then runs its frames back to back.
	 */
	private int loadState;
	private static final int frameTime = 40;
	/**
	 * The Graphics being painted, which the static draw members use.
	 */
	private static Graphics graphics;
	private static int backgroundColor;
	public final SoundPlayer sound = new SoundPlayer();
	public final ResourceManager resources = new ResourceManager();
	public final ExtraService extraService;
	public boolean extraActive;
	/**
	 * The 3D renderer while a screen has the scene active, otherwise null.
	 */
	public Graphics3D g3d;
	public int currentShip;
	
	/**
	 * Key codes of the two softkeys. The left one carries the confirm label and the right one the
	 * back label.
	 */
	private static final int softkeyLeft = -6;
	private static final int softkeyRight = -7;
	/**
	 * Softkey labels. Label softkeyLabels[i] shows text 2 + i.
	 */
	private static final int[] softkeyLabels = { 4, 8, 16, 64, 128, 256 };
	private static int confirmSoftkey;
	private static int backSoftkey;
	private static boolean inputEnabled;
	/**
	 * Keys waiting for the loop, as pairs of key code and game action.
	 */
	private static final int[] keyQueue = new int[16];
	private static int queuedKeys;
	/**
	 * Cheat n switches on when cheatCodes[n] is typed on the number keys.
	 */
	private static final int[] cheatCodes = { 7979, 1313 };
	private static int cheatInput;
	private static int cheats;
	
	/**
	 * The box runs from boxFrom to boxTo, each left, top, right and bottom, over boxDuration.
	 */
	private static final int[] boxFrom = new int[4];
	private static final int[] boxTo = new int[4];
	private static int boxTime;
	private static int boxDuration;
	private static int fadeTime;
	private static int fadeDuration;
	
	/**
	 * Fonts 0 for popups, 1 for plain text and 3 for titles and menus; the menus use no font 2.
	 */
	private static final Font[] fonts = { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL) };
	/**
	 * Blank rows at the foot of each line, inside the font height.
	 */
	private static final int leading = 2;
	private static final int textColor = 0xFFFFFF;
	private static final int highlightColor = 0xF0A020;
	private static final int menuRow = 11;
	private static final int checkSize = 7;
	private static final Vector freeTexts = new Vector();
	/**
	 * Text slots: 0 the header title, 1 popups and prepared texts, 2 the scrolling page. Each keeps
	 * its text, font and wrapped lines as pairs of start and end.
	 */
	private static final String[] slotTexts = new String[3];
	private static final int[] slotFonts = new int[3];
	private static final int[] slotLineCounts = new int[3];
	private static final int[][] slotLines = new int[3][];
	private int scrollTitle;
	private int scrollX;
	private int scrollY;
	private int scrollWidth;
	private int scrollHeight;
	private int scrollLine;
	private int scrollRows;
	
	/**
	 * Item list header, then the items' text ids.
	 */
	private static final int listCount = 0;
	private static final int listSelected = 1;
	private static final int listVisible = 2;
	private static final int listScroll = 3;
	private static final int listToggles = 4;
	private static final int listChecked = 5;
	private static final int listItems = 6;
	
	/**
	 * Ships by index: price, cost factor of their upgrades (16.16), gears, speed in the top gear,
	 * acceleration in the first gear, armour and home planet. Ship n is named by text 150 + n and
	 * described by text 160 + n.
	 */
	private static final int[] shipPrices = { 0, 5000, 12000, 25000, 45000, 70000, 100000, 150000 };
	private static final int[] costFactors = { 65536, 78643, 91750, 104857, 117964, 131072, 150732, 170393 };
	private static final byte[] gearCounts = { 4, 4, 5, 5, 5, 6, 6, 6 };
	private static final short[] topSpeeds = { 400, 440, 480, 520, 560, 610, 660, 720 };
	private static final short[] accelerations = { 120, 135, 150, 160, 175, 190, 205, 225 };
	private static final short[] armor = { 100, 120, 110, 150, 170, 160, 200, 240 };
	private static final byte[] homePlanets = { 0, 0, 1, 1, 2, 2, 3, 3 };
	private static final int shipNames = 150;
	private static final int shipDescriptions = 160;
	/**
	 * Flags of the ship models: 1 marks a model with a version for the menu's ship view.
	 */
	private static final byte[] modelFlags = { 1, 1, 1, 1, 1, 1, 1, 1 };
	
	/**
	 * Node types by planet: 0 race, 1 sprint, 2 circuit, 3 time trial, 4 collection, 5 hunt and
	 * 7 boss, the last node of each planet of the map. The last planet is the tutorial's training
	 * ground and is not on the map. Planet n is named by text 170 + n, and type t by 180 + t.
	 */
	private static final byte[][] nodeTypes = { { 0, 1, 3, 4, 7 }, { 2, 0, 5, 1, 7 }, { 1, 4, 2, 3, 7 }, { 5, 0, 2, 4, 7 }, { 1 } };
	public final byte planetCount = (byte)GameCanvas.nodeTypes.length;
	/**
	 * Levels by id, numbered node after node through the planets: multiplier (0 for none), length
	 * in track segments, target (seconds for a time trial, money for a collection, kills for a hunt)
	 * and reward (money, or bonus points for a hunt).
	 */
	private static final byte[] levelMultipliers = { 2, 0, 0, 0, 0, 2, 3, 0, 0, 0, 0, 0, 3, 0, 0, 0, 4, 2, 0, 0, 0 };
	private static final short[] levelLengths = { 600, 1273, 800, 900, 1500, 700, 650, 1000, 498, 1800, 1400, 900, 800, 1100, 2000, 1000, 700, 1000, 1200, 2500, 400 };
	private static final short[] levelTargets = { 0, 0, 90, 3000, 0, 0, 0, 12, 0, 0, 0, 6000, 0, 75, 0, 20, 0, 0, 10000, 0, 0 };
	private static final short[] levelRewards = { 1500, 1000, 1200, 2000, 4000, 2500, 2500, 5, 2000, 6000, 3000, 4000, 3500, 3500, 8000, 8, 5000, 5000, 7000, 12000, 0 };
	
	/**
	 * Upgrade categories, the names of their levels, and each level's cost before the ship's cost
	 * factor. upgradeSteps is what each level bought adds to the category's stat (16.16).
	 */
	private static final short[] upgradeCategories = { 190, 191, 192, 193, 194 };
	private static final short[][] upgradeNames = { { 200, 201, 202, 203 }, { 204, 205, 206, 207 }, { 208, 209, 210, 211 }, { 212, 213, 214, 215 }, { 216 } };
	private static final int[][] upgradeCosts = { { 1000, 2500, 5000, 9000 }, { 800, 2000, 4500, 8000 }, { 1200, 3000, 6000, 10000 }, { 1500, 3500, 7000, 12000 }, { 15000 } };
	private static final int[] upgradeSteps = { 6554, 9830, 13107, 6554, 6554 };
	
	/**
	 * Progress, saved by save: what a new game starts with is set by resetProgress.
	 */
	private static final int startMoney = 6000;
	private static int money;
	private static int ownedShips;
	private static byte selectedShip;
	private static final byte[][] upgradeLevels = new byte[GameCanvas.shipPrices.length][GameCanvas.upgradeCategories.length];
	private static int completedLevels;
	private static final int[] records = new int[GameCanvas.levelLengths.length];
	private static boolean saveExists;
	private static boolean tutorialDone;
	/**
	 * Settings, saved by saveSettings. language is -1 until one has been chosen.
	 */
	private static int language = -1;
	private static boolean soundEnabled;
	private static boolean vibrationEnabled = true;
	private static boolean extraOption;
	
	/**
	 * Sprite resources: resource id, then flags. Flag 0x2 marks what the menu's loading sequence
	 * loads.
	 */
	public static final long[] resourceTable = { 10, 2, 11, 2, 12, 2, 18, 0, 24, 0, 49, 0 };
	public final int resourceCount = GameCanvas.resourceTable.length >> 1;
	
	/**
	 * The level handed over by launchLevel, as startLevel prepared it.
	 */
	public byte pendingLevel;
	public int lastPlanet;
	public int lastNode;
	byte levelMultiplier;
	private boolean fromMap;
	
	GameCanvas(final GameMIDlet midlet) {
		this.midlet = midlet;
		GameCanvas.instance = this;
		this.setFullScreenMode(true);
		load();
		Localization.setLanguage((GameCanvas.language == -1) ? 0 : GameCanvas.language);
		this.sound.setEnabled(GameCanvas.soundEnabled);
		this.extraService = new ExtraService(this);
	}
	
	/**
	 * Shows a new menu that enters the given mode once it has loaded (see MenuScreen.setMode).
	 */
	final synchronized void enterMenu(final int mode) {
		final MenuScreen menu = new MenuScreen(this);
		this.setScreen(menu);
		this.setSceneActive(true);
		this.setLoadState(1);
		menu.setMode(mode);
	}
	
	private void setScreen(final Screen screen) {
		if (this.screen != null) {
			this.screen.onHide();
		}
		this.screen = screen;
	}
	
	final void start() {
		this.running = true;
		new Thread(this).start();
	}
	
	/**
	 * The loop: hands over the keys that came in, updates the screen with the milliseconds since
	 * the last frame, then paints it.
	 */
	public final void run() {
		long last = System.currentTimeMillis();
		while (this.running) {
			final long now = System.currentTimeMillis();
			final int dt = (int)(now - last);
			last = now;
			synchronized (this) {
				while (true) {
					final int keyCode;
					final int action;
					synchronized (GameCanvas.keyQueue) {
						if (GameCanvas.queuedKeys == 0) {
							break;
						}
						keyCode = GameCanvas.keyQueue[0];
						action = GameCanvas.keyQueue[1];
						System.arraycopy(GameCanvas.keyQueue, 2, GameCanvas.keyQueue, 0, --GameCanvas.queuedKeys << 1);
					}
					this.screen.keyPressed(keyCode, action);
				}
				this.screen.update(dt);
			}
			this.repaint();
			this.serviceRepaints();
			final long rest = GameCanvas.frameTime - (System.currentTimeMillis() - now);
			try {
				if (this.loadState == 0 && rest > 0) {
					Thread.sleep(rest);
				}
				else {
					Thread.yield();
				}
			}
			catch (final InterruptedException e) {
			}
		}
	}
	
	protected final void paint(final Graphics g) {
		synchronized (this) {
			GameCanvas.graphics = g;
			g.setColor(GameCanvas.backgroundColor);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			if (this.screen != null) {
				this.screen.paint(g);
			}
			Sprites.setColor(g, 100);
			g.drawRect(getBoxX(), getBoxY(), getBoxWidth() - 1, getBoxHeight() - 1);
			if (!isFadeDone()) {
				this.shade(g, 4 * FixedMath.progress(0, GameCanvas.fadeDuration, GameCanvas.fadeTime) >> 16);
			}
		}
	}
	
	final void pause() {
		this.screen.pause();
	}
	
	final void resume() {
		this.screen.resume();
	}
	
	/**
	 * Ends the loop and the MIDlet.
	 */
	public final void quit() {
		this.midlet.destroyApp(true);
		this.midlet.notifyDestroyed();
	}
	
	final void stop() {
		this.running = false;
		this.sound.stopAll();
	}
	
	public final void setLoadState(final int loadState) {
		this.loadState = loadState;
	}
	
	public static void setBackgroundColor(final int color) {
		GameCanvas.backgroundColor = color;
	}
	
	public final int getCenterX() {
		return this.getWidth() >> 1;
	}
	
	public final int getCenterY() {
		return this.getHeight() >> 1;
	}
	
	public final void vibrate(final int duration) {
		if (GameCanvas.vibrationEnabled) {
			Display.getDisplay(this.midlet).vibrate(duration);
		}
	}
	
	protected final void keyPressed(final int keyCode) {
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			GameCanvas.cheatInput = (GameCanvas.cheatInput * 10 + keyCode - Canvas.KEY_NUM0) % 10000;
			for (int i = 0; i < GameCanvas.cheatCodes.length; ++i) {
				if (GameCanvas.cheatInput == GameCanvas.cheatCodes[i]) {
					GameCanvas.cheats |= 1 << i;
					GameCanvas.cheatInput = 0;
				}
			}
		}
		synchronized (GameCanvas.keyQueue) {
			if (GameCanvas.inputEnabled && GameCanvas.queuedKeys < GameCanvas.keyQueue.length >> 1) {
				GameCanvas.keyQueue[GameCanvas.queuedKeys << 1] = keyCode;
				GameCanvas.keyQueue[(GameCanvas.queuedKeys << 1) + 1] = this.actionOf(keyCode);
				++GameCanvas.queuedKeys;
			}
		}
	}
	
	// The game action of a key, or 0 for a key that has none.
	private int actionOf(final int keyCode) {
		try {
			return this.getGameAction(keyCode);
		}
		catch (final IllegalArgumentException e) {
			return 0;
		}
	}
	
	public static void setInputEnabled(final boolean enabled) {
		GameCanvas.inputEnabled = enabled;
		resetKeys();
	}
	
	/**
	 * Drops the keys that the loop has not handed over yet.
	 */
	public static void resetKeys() {
		synchronized (GameCanvas.keyQueue) {
			GameCanvas.queuedKeys = 0;
		}
	}
	
	/**
	 * Puts labels on the softkeys: 4 back, 8 next, 16 select, 64 exit, 128 yes, 256 no, or 0 for a
	 * blank softkey.
	 */
	public static void setSoftkeys(final int backKey, final int confirmKey) {
		GameCanvas.backSoftkey = backKey;
		GameCanvas.confirmSoftkey = confirmKey;
	}
	
	/**
	 * The label on the softkey with that key code, or 0.
	 */
	static int getSoftkeyLabel(final int keyCode) {
		if (keyCode == GameCanvas.softkeyLeft) {
			return GameCanvas.confirmSoftkey;
		}
		if (keyCode == GameCanvas.softkeyRight) {
			return GameCanvas.backSoftkey;
		}
		return 0;
	}
	
	public final void drawSoftkeys(final Graphics g) {
		final int y = this.getHeight() - getFontHeight(1) - 1;
		for (int i = 0; i < GameCanvas.softkeyLabels.length; ++i) {
			if (GameCanvas.softkeyLabels[i] == GameCanvas.confirmSoftkey) {
				this.drawString(g, 2 + i, 1, 2, y, Graphics.LEFT | Graphics.TOP);
			}
			if (GameCanvas.softkeyLabels[i] == GameCanvas.backSoftkey) {
				this.drawString(g, 2 + i, 1, this.getWidth() - 2, y, Graphics.RIGHT | Graphics.TOP);
			}
		}
	}
	
	public final boolean hasCheat(final int cheat) {
		return (GameCanvas.cheats & 1 << cheat) != 0;
	}
	
	public final void clearCheat(final int cheat) {
		GameCanvas.cheats &= ~(1 << cheat);
	}
	
	/**
	 * Moves the box from where it is now to the rectangle left, top, right, bottom.
	 */
	public final void moveBox(final int left, final int top, final int right, final int bottom, final int duration) {
		startTransition(getBoxX(), getBoxY(), getBoxX() + getBoxWidth(), getBoxY() + getBoxHeight(), left, top, right, bottom, duration);
	}
	
	public static void startTransition(final int fromLeft, final int fromTop, final int fromRight, final int fromBottom, final int left, final int top, final int right, final int bottom, final int duration) {
		GameCanvas.boxFrom[0] = fromLeft;
		GameCanvas.boxFrom[1] = fromTop;
		GameCanvas.boxFrom[2] = fromRight;
		GameCanvas.boxFrom[3] = fromBottom;
		GameCanvas.boxTo[0] = left;
		GameCanvas.boxTo[1] = top;
		GameCanvas.boxTo[2] = right;
		GameCanvas.boxTo[3] = bottom;
		GameCanvas.boxTime = 0;
		GameCanvas.boxDuration = duration;
	}
	
	public static void tick(final int dt) {
		GameCanvas.boxTime = Math.min(GameCanvas.boxTime + dt, GameCanvas.boxDuration);
		GameCanvas.fadeTime = Math.min(GameCanvas.fadeTime + dt, GameCanvas.fadeDuration);
	}
	
	private static int getBoxEdge(final int edge) {
		return GameCanvas.boxFrom[edge] + FixedMath.mul(FixedMath.progress(0, GameCanvas.boxDuration, GameCanvas.boxTime), GameCanvas.boxTo[edge] - GameCanvas.boxFrom[edge]);
	}
	
	public static int getBoxX() {
		return getBoxEdge(0);
	}
	
	public static int getBoxY() {
		return getBoxEdge(1);
	}
	
	public static int getBoxWidth() {
		return getBoxEdge(2) - getBoxEdge(0);
	}
	
	public static int getBoxHeight() {
		return getBoxEdge(3) - getBoxEdge(1);
	}
	
	/**
	 * True once the box has arrived.
	 */
	public static boolean isBoxReady() {
		return GameCanvas.boxTime >= GameCanvas.boxDuration;
	}
	
	/**
	 * True once the box has arrived and no fade is running.
	 */
	public static boolean isBoxIdle() {
		return isBoxReady() && isFadeDone();
	}
	
	/**
	 * Darkens the screen over the duration.
	 */
	public final void startFade(final int duration) {
		GameCanvas.fadeTime = 0;
		GameCanvas.fadeDuration = duration;
	}
	
	public static boolean isFadeDone() {
		return GameCanvas.fadeTime >= GameCanvas.fadeDuration;
	}
	
	/**
	 * True while the box or the fade still runs, or while the extra service is out. Saving is
	 * done at once, so no save is ever pending.
	 */
	public final boolean isBusy() {
		return !isBoxIdle() || this.extraActive;
	}
	
	/**
	 * A panel with a header showing text titleId, or without one for -1.
	 */
	public final void drawPanel(final Graphics g, final int titleId, final int x, final int y, final int width, final int height) {
		Sprites.setColor(g, 112);
		g.fillRect(x, y, width, height);
		Sprites.setColor(g, 110);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
		if (titleId != -1) {
			Sprites.setColor(g, 117);
			g.fillRect(x + 1, y + 1, width - 2, this.getPanelHeaderHeight() - 1);
			this.drawString(g, titleId, 3, x + (width >> 1), y + 2, Graphics.HCENTER | Graphics.TOP);
		}
	}
	
	public final int getPanelHeaderHeight() {
		return getFontHeight(3) + 4;
	}
	
	/**
	 * Darkens everything drawn so far, strongly when dark is set.
	 */
	public final void drawOverlay(final Graphics g, final boolean dark) {
		this.shade(g, dark ? 3 : 2);
	}
	
	// Blacks out level of every four rows of pixels, so 4 is black. Rows work on every phone,
	// where blending with alpha does not.
	private void shade(final Graphics g, final int level) {
		g.setColor(0);
		for (int y = 0; y < this.getHeight(); ++y) {
			if ((y & 3) < level) {
				g.fillRect(0, y, this.getWidth(), 1);
			}
		}
	}
	
	/**
	 * The items of a menu in font 3, menuRow pixels apart; the selected one is highlighted only
	 * when highlight is set. A toggle item has a check box after its text.
	 */
	public final void drawMenu(final Graphics g, final int x, final int y, final short[] list, final boolean highlight) {
		for (int i = 0; i < list[GameCanvas.listCount]; ++i) {
			final int rowY = y + i * GameCanvas.menuRow;
			final String text = Localization.text(list[GameCanvas.listItems + i]);
			final int color = (highlight && i == list[GameCanvas.listSelected]) ? GameCanvas.highlightColor : GameCanvas.textColor;
			drawText(g, text, 0, text.length(), 3, x, rowY, Graphics.LEFT, color);
			if ((list[GameCanvas.listToggles] >> i & 1) != 0) {
				final int boxX = x + GameCanvas.fonts[3].stringWidth(text) + 4;
				g.drawRect(boxX, rowY + 2, GameCanvas.checkSize - 1, GameCanvas.checkSize - 1);
				if (isItemChecked(list, i)) {
					g.fillRect(boxX + 2, rowY + 4, GameCanvas.checkSize - 4, GameCanvas.checkSize - 4);
				}
			}
		}
	}
	
	/**
	 * The visible rows of a list in font 1, clipped to width and height.
	 */
	public final void drawList(final Graphics g, final int x, final int y, final int height, final short[] list, final int width) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		g.clipRect(x, y, width, height);
		for (int i = 0; i < list[GameCanvas.listVisible] && list[GameCanvas.listScroll] + i < list[GameCanvas.listCount]; ++i) {
			final int index = list[GameCanvas.listScroll] + i;
			final String text = Localization.text(list[GameCanvas.listItems + index]);
			drawText(g, text, 0, text.length(), 1, x, y + i * getFontHeight(1), Graphics.LEFT, (index == list[GameCanvas.listSelected]) ? GameCanvas.highlightColor : GameCanvas.textColor);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * A list whose rows are the given texts rather than text ids, in font 3.
	 */
	public final void drawTextList(final Graphics g, final int x, final int y, final short[] list, final TextBuffer[] texts) {
		for (int i = 0; i < list[GameCanvas.listCount]; ++i) {
			final TextBuffer text = texts[list[GameCanvas.listItems + i]];
			drawText(g, new String(text.chars, 0, text.length), 0, text.length, 3, x, y + i * getFontHeight(3), Graphics.LEFT, (i == list[GameCanvas.listSelected]) ? GameCanvas.highlightColor : GameCanvas.textColor);
		}
	}
	
	/**
	 * rowCount rows of rowHeight pixels, striped in palette colours colorA and colorB.
	 */
	public static void drawBar(final Graphics g, final int x, final int y, final int width, final int rowHeight, final int rowCount, final int colorA, final int colorB) {
		for (int i = 0; i < rowCount; ++i) {
			Sprites.setColor(g, ((i & 1) == 0) ? colorA : colorB);
			g.fillRect(x, y + i * rowHeight, width, rowHeight);
		}
	}
	
	/**
	 * The loading bar, filled to progress out of 100.
	 */
	public final void drawLoading(final Graphics g, final int progress) {
		final int x = this.getCenterX() - 50;
		final int y = this.getCenterY() - 4;
		Sprites.setColor(g, 112);
		g.drawRect(x, y, 99, 7);
		Sprites.setColor(g, 100);
		g.fillRect(x + 2, y + 2, 96 * progress / 100, 4);
	}
	
	public static short[] createList(final int capacity) {
		final short[] list = new short[GameCanvas.listItems + capacity];
		list[GameCanvas.listVisible] = (short)capacity;
		return list;
	}
	
	public static void addItem(final short[] list, final int textId) {
		list[GameCanvas.listItems + list[GameCanvas.listCount]++] = (short)textId;
	}
	
	/**
	 * Adds an item that shows a check box when toggle is set.
	 */
	public static void addToggleItem(final short[] list, final int textId, final boolean toggle, final boolean checked) {
		final int index = list[GameCanvas.listCount];
		addItem(list, textId);
		if (toggle) {
			list[GameCanvas.listToggles] |= 1 << index;
		}
		setItemChecked(list, index, checked);
	}
	
	public static int getItemCount(final short[] list) {
		return list[GameCanvas.listCount];
	}
	
	public static short getSelectedIndex(final short[] list) {
		return list[GameCanvas.listSelected];
	}
	
	public static short getSelectedItem(final short[] list) {
		return list[GameCanvas.listItems + list[GameCanvas.listSelected]];
	}
	
	/**
	 * Selects an item and scrolls just enough to keep it in view.
	 */
	public static void setSelectedIndex(final short[] list, final int index) {
		list[GameCanvas.listSelected] = (short)index;
		if (index < list[GameCanvas.listScroll]) {
			list[GameCanvas.listScroll] = (short)index;
		}
		else if (index >= list[GameCanvas.listScroll] + list[GameCanvas.listVisible]) {
			list[GameCanvas.listScroll] = (short)(index - list[GameCanvas.listVisible] + 1);
		}
	}
	
	/**
	 * Selects the item with that text id, if the list has it.
	 */
	public static void selectItem(final short[] list, final int textId) {
		for (int i = 0; i < list[GameCanvas.listCount]; ++i) {
			if (list[GameCanvas.listItems + i] == textId) {
				setSelectedIndex(list, i);
			}
		}
	}
	
	/**
	 * Selects the next item, going round from the last to the first.
	 */
	public static void selectNext(final short[] list) {
		if (list[GameCanvas.listCount] > 0) {
			setSelectedIndex(list, (list[GameCanvas.listSelected] + 1) % list[GameCanvas.listCount]);
		}
	}
	
	public static void selectPrevious(final short[] list) {
		if (list[GameCanvas.listCount] > 0) {
			setSelectedIndex(list, (list[GameCanvas.listSelected] + list[GameCanvas.listCount] - 1) % list[GameCanvas.listCount]);
		}
	}
	
	public static int getVisibleCount(final short[] list) {
		return list[GameCanvas.listVisible];
	}
	
	public static void setVisibleCount(final short[] list, final int count) {
		list[GameCanvas.listVisible] = (short)count;
	}
	
	public static void setScrollOffset(final short[] list, final int offset) {
		list[GameCanvas.listScroll] = (short)offset;
	}
	
	public static boolean isItemChecked(final short[] list, final int index) {
		return (list[GameCanvas.listChecked] >> index & 1) != 0;
	}
	
	public static void setItemChecked(final short[] list, final int index, final boolean checked) {
		if (checked) {
			list[GameCanvas.listChecked] |= 1 << index;
		}
		else {
			list[GameCanvas.listChecked] &= ~(1 << index);
		}
	}
	
	/**
	 * Empties a list for reuse and selects index, or keeps the selection for -1.
	 */
	public static void resetList(final short[] list, final int selected) {
		list[GameCanvas.listCount] = 0;
		list[GameCanvas.listToggles] = 0;
		list[GameCanvas.listChecked] = 0;
		if (selected != -1) {
			list[GameCanvas.listSelected] = (short)selected;
		}
	}
	
	/**
	 * Width of the widest item in the font, check box included.
	 */
	public static int getMaxItemWidth(final int font, final short[] list) {
		int max = 0;
		for (int i = 0; i < list[GameCanvas.listCount]; ++i) {
			int width = GameCanvas.fonts[font].stringWidth(Localization.text(list[GameCanvas.listItems + i]));
			if ((list[GameCanvas.listToggles] >> i & 1) != 0) {
				width += 4 + GameCanvas.checkSize;
			}
			if (width > max) {
				max = width;
			}
		}
		return max;
	}
	
	public static int getLanguageCount() {
		return Localization.languageCount;
	}
	
	public static int getLanguage() {
		return GameCanvas.language;
	}
	
	/**
	 * Makes language the one saveSettings keeps.
	 */
	public static void saveLanguage(final int language) {
		GameCanvas.language = language;
	}
	
	public static TextBuffer obtainText() {
		if (GameCanvas.freeTexts.isEmpty()) {
			return new TextBuffer();
		}
		final TextBuffer text = (TextBuffer)GameCanvas.freeTexts.lastElement();
		GameCanvas.freeTexts.removeElementAt(GameCanvas.freeTexts.size() - 1);
		text.setLength(0);
		return text;
	}
	
	public static void releaseText(final TextBuffer text) {
		GameCanvas.freeTexts.addElement(text);
	}
	
	public static void appendString(final TextBuffer text, final String string) {
		for (int i = 0; i < string.length(); ++i) {
			text.append(string.charAt(i));
		}
	}
	
	public final void appendText(final TextBuffer text, final int textId) {
		appendString(text, Localization.text(textId));
	}
	
	public final void appendDigit(final TextBuffer text, final int digit) {
		text.append((char)('0' + digit));
	}
	
	public final void setText(final TextBuffer text, final int textId) {
		text.setLength(0);
		this.appendText(text, textId);
	}
	
	/**
	 * Writes an amount of money with its thousands apart: 1000000 becomes "1 000 000".
	 */
	public final void formatAmount(final int amount, final TextBuffer text) {
		final String digits = String.valueOf(amount);
		text.setLength(0);
		for (int i = 0; i < digits.length(); ++i) {
			if (i > 0 && (digits.length() - i) % 3 == 0) {
				text.append(' ');
			}
			text.append(digits.charAt(i));
		}
	}
	
	/**
	 * Writes value, after what text holds when append is set, or in its place.
	 */
	public final void formatInteger(final int value, final boolean append, final TextBuffer text) {
		if (!append) {
			text.setLength(0);
		}
		appendString(text, String.valueOf(value));
	}
	
	/**
	 * Writes a value given in thousandths with that many decimals, cut off, after the decimal
	 * sign of the language (text 81): 2750 with one decimal is "2.7".
	 */
	public final void formatDecimal(final int value, final int decimals, final TextBuffer text) {
		this.formatInteger(value / 1000, false, text);
		this.appendText(text, 81);
		int fraction = value % 1000;
		for (int i = 0; i < decimals; ++i) {
			fraction *= 10;
			this.appendDigit(text, fraction / 1000);
			fraction %= 1000;
		}
	}
	
	public final int getTextWidth(final int textId, final int font) {
		return GameCanvas.fonts[font].stringWidth(Localization.text(textId));
	}
	
	/**
	 * No title carries an icon: there is no icon art.
	 */
	public final boolean hasTitleIcon(final int textId) {
		return false;
	}
	
	public static int getFontHeight(final int font) {
		return GameCanvas.fonts[font].getHeight();
	}
	
	public static int getFontLeading(final int font) {
		return GameCanvas.leading;
	}
	
	public final void drawString(final Graphics g, final int textId, final int font, final int x, final int y, final int anchor) {
		final String text = Localization.text(textId);
		drawText(g, text, 0, text.length(), font, x, y, anchor, GameCanvas.textColor);
	}
	
	public static void drawText(final TextBuffer text, final int font, final int x, final int y, final int anchor) {
		drawText(GameCanvas.graphics, new String(text.chars, 0, text.length), 0, text.length, font, x, y, anchor, GameCanvas.textColor);
	}
	
	/**
	 * Draws part of a string with its top at y. Only the horizontal part of the anchor counts:
	 * RIGHT, else HCENTER, else left.
	 */
	private static void drawText(final Graphics g, final String text, final int start, final int length, final int font, final int x, final int y, final int anchor, final int color) {
		final Font f = GameCanvas.fonts[font];
		int left = x;
		if ((anchor & Graphics.RIGHT) != 0) {
			left -= f.substringWidth(text, start, length);
		}
		else if ((anchor & Graphics.HCENTER) != 0) {
			left -= f.substringWidth(text, start, length) >> 1;
		}
		g.setFont(f);
		g.setColor(color);
		g.drawSubstring(text, start, length, left, y, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Wraps text textId into lines no wider than width in the font and keeps them in the slot. A
	 * line breaks at a space or a line break, or inside a word too long for a line.
	 */
	public final void setTextSlot(final int slot, final int textId, final int font, final int width) {
		final String text = Localization.text(textId);
		final Font f = GameCanvas.fonts[font];
		final int length = text.length();
		int[] lines = (GameCanvas.slotLines[slot] == null) ? new int[32] : GameCanvas.slotLines[slot];
		int count = 0;
		int start = 0;
		while (start < length) {
			int end = start;
			int space = -1;
			while (end < length && text.charAt(end) != '\n' && f.substringWidth(text, start, end + 1 - start) <= width) {
				if (text.charAt(end) == ' ') {
					space = end;
				}
				++end;
			}
			if (end < length && text.charAt(end) != '\n') {
				if (space > start) {
					end = space;
				}
				else if (end == start) {
					++end;
				}
			}
			if (count << 1 == lines.length) {
				final int[] grown = new int[lines.length << 1];
				System.arraycopy(lines, 0, grown, 0, lines.length);
				lines = grown;
			}
			lines[count << 1] = start;
			lines[(count << 1) + 1] = end;
			++count;
			start = (end < length && (text.charAt(end) == ' ' || text.charAt(end) == '\n')) ? end + 1 : end;
		}
		GameCanvas.slotTexts[slot] = text;
		GameCanvas.slotFonts[slot] = font;
		GameCanvas.slotLines[slot] = lines;
		GameCanvas.slotLineCounts[slot] = count;
	}
	
	/**
	 * Wraps a text into slot 1.
	 */
	public final void prepareText(final int textId, final int font, final int width) {
		this.setTextSlot(1, textId, font, width);
	}
	
	public static int getLineCount() {
		return GameCanvas.slotLineCounts[1];
	}
	
	public static int getSlotLineCount(final int slot) {
		return GameCanvas.slotLineCounts[slot];
	}
	
	public static void drawTextSlot(final int slot, final int font, final int x, final int y, final int anchor) {
		drawSlotLines(slot, font, x, y, anchor, 0, GameCanvas.slotLineCounts[slot]);
	}
	
	public static void drawTextBlock(final int slot, final int x, final int y, final int anchor) {
		drawSlotLines(slot, GameCanvas.slotFonts[slot], x, y, anchor, 0, GameCanvas.slotLineCounts[slot]);
	}
	
	public static void drawTextSlotLines(final int slot, final int x, final int y, final int anchor, final int first, final int count) {
		drawSlotLines(slot, GameCanvas.slotFonts[slot], x, y, anchor, first, count);
	}
	
	private static void drawSlotLines(final int slot, final int font, final int x, final int y, final int anchor, final int first, final int count) {
		final int[] lines = GameCanvas.slotLines[slot];
		for (int i = first; i < first + count && i < GameCanvas.slotLineCounts[slot]; ++i) {
			drawText(GameCanvas.graphics, GameCanvas.slotTexts[slot], lines[i << 1], lines[(i << 1) + 1] - lines[i << 1], font, x, y + (i - first) * getFontHeight(font), anchor, GameCanvas.textColor);
		}
	}
	
	/**
	 * Sets up a scrolling page: a panel with title titleId at x, y holding text textId.
	 */
	public final void setupScrollText(final int titleId, final int textId, final int x, final int y, final int width, final int height) {
		this.scrollTitle = titleId;
		this.scrollX = x;
		this.scrollY = y;
		this.scrollWidth = width;
		this.scrollHeight = height;
		this.setTextSlot(2, textId, 1, width - 12);
		this.scrollLine = 0;
		this.scrollRows = (height - this.getPanelHeaderHeight() - 12) / getFontHeight(1);
	}
	
	/**
	 * Up, or 2, scrolls the page back one line, and down, or 8, on one line.
	 */
	public final void scrollText(final int keyCode) {
		final int action = this.actionOf(keyCode);
		if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
			--this.scrollLine;
		}
		else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
			++this.scrollLine;
		}
		this.scrollLine = Math.max(0, Math.min(this.scrollLine, GameCanvas.slotLineCounts[2] - this.scrollRows));
	}
	
	public final void drawScrollText(final Graphics g) {
		this.drawPanel(g, this.scrollTitle, this.scrollX, this.scrollY, this.scrollWidth, this.scrollHeight);
		drawSlotLines(2, 1, this.scrollX + 6, this.scrollY + this.getPanelHeaderHeight() + 6, Graphics.LEFT, this.scrollLine, this.scrollRows);
	}
	
	public final int getShipCount() {
		return GameCanvas.shipPrices.length;
	}
	
	public final short getShipItemId(final int ship) {
		return (short)(GameCanvas.shipNames + ship);
	}
	
	/**
	 * The ship that a list item names, or -1 for an item that is not a ship.
	 */
	public final byte getShipForItem(final int item) {
		if (item >= GameCanvas.shipNames && item < GameCanvas.shipNames + this.getShipCount()) {
			return (byte)(item - GameCanvas.shipNames);
		}
		return -1;
	}
	
	public final short getShipDescription(final int ship) {
		return (short)(GameCanvas.shipDescriptions + ship);
	}
	
	public final int getShipPrice(final int ship) {
		return GameCanvas.shipPrices[ship];
	}
	
	public final int getCostFactor(final int ship) {
		return GameCanvas.costFactors[ship];
	}
	
	/**
	 * What the ship's upgrades multiply stat i by (16.16).
	 */
	public final int getStatFactor(final int stat, final int ship) {
		return getUpgradeBonus(stat, getUpgradeLevel(ship, stat));
	}
	
	public final int getGearCount(final int ship) {
		return GameCanvas.gearCounts[ship];
	}
	
	public final int getSpeed(final int ship, final int gear) {
		return GameCanvas.topSpeeds[ship] * (gear + 1) / GameCanvas.gearCounts[ship];
	}
	
	public final int getAcceleration(final int ship, final int gear) {
		return GameCanvas.accelerations[ship] * (GameCanvas.gearCounts[ship] - gear) / GameCanvas.gearCounts[ship];
	}
	
	public final int getArmor(final int ship) {
		return GameCanvas.armor[ship];
	}
	
	public final int getPlanetForShip(final int ship) {
		return GameCanvas.homePlanets[ship];
	}
	
	/**
	 * Planets on the map: all but the training ground.
	 */
	public final byte getPlanetCount() {
		return (byte)(this.planetCount - 1);
	}
	
	public final short getPlanetName(final int planet) {
		return (short)(170 + planet);
	}
	
	public final byte getNodeCount(final int planet) {
		return (byte)GameCanvas.nodeTypes[planet].length;
	}
	
	public final byte getNodeType(final int planet, final int node) {
		return GameCanvas.nodeTypes[planet][node];
	}
	
	public static short getNodeTypeName(final int type) {
		return (short)(180 + type);
	}
	
	public static byte getLevelId(final int planet, final int node) {
		int id = node;
		for (int i = 0; i < planet; ++i) {
			id += GameCanvas.nodeTypes[i].length;
		}
		return (byte)id;
	}
	
	/**
	 * Length of a level in track segments (16.16); a segment is 296 / 65536 km.
	 */
	public final int getLevelLength(final int levelId) {
		return GameCanvas.levelLengths[levelId] << 16;
	}
	
	public final byte getLevelMultiplier(final int planet, final int node) {
		return GameCanvas.levelMultipliers[getLevelId(planet, node)];
	}
	
	public final int getLevelTarget(final int planet, final int node) {
		return GameCanvas.levelTargets[getLevelId(planet, node)];
	}
	
	public static int getLevelReward(final int levelId) {
		return GameCanvas.levelRewards[levelId];
	}
	
	/**
	 * The best result on the level, 0 until the level has been raced.
	 */
	public final int getLevelRecord(final int planet, final int node) {
		return GameCanvas.records[getLevelId(planet, node)];
	}
	
	/**
	 * The first node of the planet not yet completed, or its last node.
	 */
	public final int getCurrentNode(final int planet) {
		int node = 0;
		while (node < this.getNodeCount(planet) - 1 && isNodeCompleted(planet, node)) {
			++node;
		}
		return node;
	}
	
	public static boolean isNodeCompleted(final int planet, final int node) {
		return (GameCanvas.completedLevels >> getLevelId(planet, node) & 1) != 0;
	}
	
	/**
	 * A planet is locked until the last node of the planet before it is completed.
	 */
	public final boolean isPlanetLocked(final int planet) {
		return planet > 0 && !isNodeCompleted(planet - 1, this.getNodeCount(planet - 1) - 1);
	}
	
	/**
	 * A planet is cleared once every node but its boss is completed.
	 */
	public final boolean isPlanetCleared(final int planet) {
		for (int node = 0; node < this.getNodeCount(planet); ++node) {
			if (this.getNodeType(planet, node) != 7 && !isNodeCompleted(planet, node)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The number of planets of the map finished, which decides the ships that can be chosen.
	 */
	public final int getUnlockTier() {
		int tier = 0;
		for (int planet = 0; planet < this.getPlanetCount(); ++planet) {
			if (isNodeCompleted(planet, this.getNodeCount(planet) - 1)) {
				++tier;
			}
		}
		return tier;
	}
	
	public final boolean hasUnlocked(final int tier) {
		return this.getUnlockTier() >= tier;
	}
	
	public static short[] getUpgradeCategories() {
		return GameCanvas.upgradeCategories;
	}
	
	public static short[][] getUpgradeNames() {
		return GameCanvas.upgradeNames;
	}
	
	public static int[][] getUpgradeCosts() {
		return GameCanvas.upgradeCosts;
	}
	
	/**
	 * What the category's stat is multiplied by at that level (16.16).
	 */
	public static int getUpgradeBonus(final int category, final int level) {
		return 65536 + level * GameCanvas.upgradeSteps[category];
	}
	
	public static byte getUpgradeLevel(final int ship, final int category) {
		return GameCanvas.upgradeLevels[ship][category];
	}
	
	/**
	 * Raises the ship's level in the category, paying each level bought: its cost times the ship's
	 * cost factor.
	 */
	public final void setUpgradeLevel(final int ship, final int category, final int level) {
		for (int i = getUpgradeLevel(ship, category); i < level; ++i) {
			GameCanvas.money -= FixedMath.mul(GameCanvas.upgradeCosts[category][i], this.getCostFactor(ship));
		}
		GameCanvas.upgradeLevels[ship][category] = (byte)level;
	}
	
	public static int getMoney() {
		return GameCanvas.money;
	}
	
	public static void addMoney(final int amount) {
		GameCanvas.money += amount;
	}
	
	/**
	 * Pays the ship's price and adds it to the owned ships.
	 */
	public final void buyShip(final int ship) {
		GameCanvas.money -= this.getShipPrice(ship);
		GameCanvas.ownedShips |= 1 << ship;
	}
	
	public static boolean isOwned(final int ship) {
		return (GameCanvas.ownedShips >> ship & 1) != 0;
	}
	
	public static byte getOwnedCount() {
		byte count = 0;
		for (int ship = 0; ship < GameCanvas.shipPrices.length; ++ship) {
			if (isOwned(ship)) {
				++count;
			}
		}
		return count;
	}
	
	/**
	 * The index-th ship owned, counting in ship order.
	 */
	public static byte getOwnedShip(final int index) {
		int count = -1;
		byte ship = 0;
		while (count < index) {
			if (isOwned(ship++)) {
				++count;
			}
		}
		return (byte)(ship - 1);
	}
	
	public static byte getSelectedShip() {
		return GameCanvas.selectedShip;
	}
	
	public static void setSelectedShip(final byte ship) {
		GameCanvas.selectedShip = ship;
	}
	
	/**
	 * Starts the progress over: no ship, no upgrade, no level done, no save, startMoney.
	 */
	public final void resetProgress() {
		GameCanvas.money = GameCanvas.startMoney;
		GameCanvas.ownedShips = 0;
		GameCanvas.selectedShip = 0;
		for (int ship = 0; ship < GameCanvas.upgradeLevels.length; ++ship) {
			for (int category = 0; category < GameCanvas.upgradeLevels[ship].length; ++category) {
				GameCanvas.upgradeLevels[ship][category] = 0;
			}
		}
		GameCanvas.completedLevels = 0;
		for (int i = 0; i < GameCanvas.records.length; ++i) {
			GameCanvas.records[i] = 0;
		}
		GameCanvas.saveExists = false;
		GameCanvas.tutorialDone = false;
	}
	
	public static boolean hasSaveGame() {
		return GameCanvas.saveExists;
	}
	
	public static void setSaveExists(final boolean exists) {
		GameCanvas.saveExists = exists;
	}
	
	public static boolean isTutorialDone() {
		return GameCanvas.tutorialDone;
	}
	
	public static void setVibrationEnabled(final boolean enabled) {
		GameCanvas.vibrationEnabled = enabled;
	}
	
	public static boolean isVibrationEnabled() {
		return GameCanvas.vibrationEnabled;
	}
	
	/**
	 * The extra option of the options menu, kept with the settings.
	 */
	public static void setExtraOption(final boolean enabled) {
		GameCanvas.extraOption = enabled;
	}
	
	public static boolean isExtraOption() {
		return GameCanvas.extraOption;
	}
	
	/**
	 * Writes the progress to the record store "progress".
	 */
	public final void save() {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeBoolean(GameCanvas.saveExists);
			out.writeBoolean(GameCanvas.tutorialDone);
			out.writeInt(GameCanvas.money);
			out.writeInt(GameCanvas.ownedShips);
			out.writeByte(GameCanvas.selectedShip);
			for (int ship = 0; ship < GameCanvas.upgradeLevels.length; ++ship) {
				out.write(GameCanvas.upgradeLevels[ship]);
			}
			out.writeInt(GameCanvas.completedLevels);
			for (int i = 0; i < GameCanvas.records.length; ++i) {
				out.writeInt(GameCanvas.records[i]);
			}
		}
		catch (final IOException e) {
		}
		write("progress", bytes.toByteArray());
	}
	
	/**
	 * Writes the settings to the record store "settings".
	 */
	public final void saveSettings() {
		write("settings", new byte[] { (byte)GameCanvas.language, (byte)(this.sound.enabled ? 1 : 0), (byte)(GameCanvas.vibrationEnabled ? 1 : 0), (byte)(GameCanvas.extraOption ? 1 : 0) });
	}
	
	/**
	 * Reads the saved settings and progress back, as the game does when it starts.
	 */
	static void load() {
		instance.resetProgress();
		final byte[] settings = read("settings");
		if (settings != null) {
			GameCanvas.language = settings[0];
			GameCanvas.soundEnabled = settings[1] != 0;
			GameCanvas.vibrationEnabled = settings[2] != 0;
			GameCanvas.extraOption = settings[3] != 0;
		}
		final byte[] progress = read("progress");
		if (progress != null) {
			final DataInputStream in = new DataInputStream(new ByteArrayInputStream(progress));
			try {
				GameCanvas.saveExists = in.readBoolean();
				GameCanvas.tutorialDone = in.readBoolean();
				GameCanvas.money = in.readInt();
				GameCanvas.ownedShips = in.readInt();
				GameCanvas.selectedShip = in.readByte();
				for (int ship = 0; ship < GameCanvas.upgradeLevels.length; ++ship) {
					in.readFully(GameCanvas.upgradeLevels[ship]);
				}
				GameCanvas.completedLevels = in.readInt();
				for (int i = 0; i < GameCanvas.records.length; ++i) {
					GameCanvas.records[i] = in.readInt();
				}
			}
			catch (final IOException e) {
				instance.resetProgress();
			}
		}
	}
	
	private static void write(final String name, final byte[] data) {
		try {
			final RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			}
			else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (final RecordStoreException e) {
		}
	}
	
	// The one record of a record store, or null when there is none.
	private static byte[] read(final String name) {
		try {
			final RecordStore store = RecordStore.openRecordStore(name, true);
			final byte[] data = (store.getNumRecords() == 0) ? null : store.getRecord(1);
			store.closeRecordStore();
			return data;
		}
		catch (final RecordStoreException e) {
			return null;
		}
	}
	
	/**
	 * Plays the menu music, sound 0.
	 */
	public static void playMenuSound() {
		GameCanvas.instance.sound.play(0);
	}
	
	public static void stopMenuMusic() {
		GameCanvas.instance.sound.stopAll();
	}
	
	/**
	 * Unloads every sprite resource that has one of the flags.
	 */
	public static void clearFlags(final long flags) {
		for (int i = 0; i < GameCanvas.resourceTable.length; i += 2) {
			if ((GameCanvas.resourceTable[i + 1] & flags) != 0L) {
				Sprites.unload((int)GameCanvas.resourceTable[i]);
			}
		}
	}
	
	/**
	 * One model a ship: model n is ship n.
	 */
	public final int getModelCount() {
		return GameCanvas.modelFlags.length;
	}
	
	public final boolean hasModel(final int model, final int flag) {
		return (GameCanvas.modelFlags[model] & flag) != 0;
	}
	
	public final int getBodyModel(final int model) {
		return 1500 + model * 3;
	}
	
	public final int getPartModel(final int model) {
		return 1501 + model * 3;
	}
	
	public final int getDetailModel(final int model) {
		return 1502 + model * 3;
	}
	
	public final int getModelTexture(final int model) {
		return 60 + model;
	}
	
	/**
	 * Builds a ship's node tree and returns its parts: 0 the root, 1 the mount for attachments, 2
	 * the ship, 3 its copy of the stage (none for the race), 4 the engines with the four engine
	 * nodes given, 5 the body, 6 the shield of upgrade 4, 7 the trim, 8 the part, 9 the detail,
	 * 10 and 11 the two hull sides. An empty group stands in for each part not given.
	 */
	public final Node[] assembleModel(final int model, final Node body, final Node part, final Node detail, final Node engineA, final Node engineB, final Node engineC, final Node engineD, final Node stage, final boolean race) {
		final Node[] nodes = new Node[12];
		for (int i = 0; i < nodes.length; ++i) {
			nodes[i] = new Group();
		}
		nodes[5] = body;
		nodes[8] = part;
		nodes[9] = detail;
		if (!race) {
			nodes[3] = (Node)stage.duplicate();
		}
		((Group)nodes[0]).addChild(nodes[3]);
		((Group)nodes[0]).addChild(nodes[2]);
		((Group)nodes[2]).addChild(nodes[1]);
		for (int i = 4; i < nodes.length; ++i) {
			((Group)nodes[2]).addChild(nodes[i]);
		}
		final Node[] engines = { engineA, engineB, engineC, engineD };
		for (int i = 0; i < engines.length; ++i) {
			if (engines[i] != null) {
				((Group)nodes[4]).addChild(engines[i]);
			}
		}
		return nodes;
	}
	
	/**
	 * Gives the node the image as its texture, kept with the node for the renderer.
	 */
	public static void setTexture(final Node node, final Image2D image) {
		node.setUserObject(image);
	}
	
	public static void setPerspective(final Camera camera, final int fovy, final int aspectRatio, final int near, final int far) {
		camera.setPerspective(fovy / 65536.0f, aspectRatio / 65536.0f, near / 65536.0f, far / 65536.0f);
	}
	
	/**
	 * Places a camera at the eye looking at the target, up being +y; all values 16.16.
	 */
	public static void lookAt(final Transform transform, final int eyeX, final int eyeY, final int eyeZ, final int targetX, final int targetY, final int targetZ) {
		final float[] back = normalized(eyeX - targetX, eyeY - targetY, eyeZ - targetZ);
		final float[] right = normalized(back[2], 0, -back[0]);
		final float[] up = { back[1] * right[2], back[2] * right[0] - back[0] * right[2], -back[1] * right[0] };
		transform.set(new float[] { right[0], up[0], back[0], eyeX / 65536.0f, right[1], up[1], back[1], eyeY / 65536.0f, right[2], up[2], back[2], eyeZ / 65536.0f, 0, 0, 0, 1 });
	}
	
	private static float[] normalized(final float x, final float y, final float z) {
		final float length = (float)Math.sqrt(x * x + y * y + z * z);
		return new float[] { x / length, y / length, z / length };
	}
	
	/**
	 * The 3D renderer is there for the screens while the scene is active.
	 */
	public final void setSceneActive(final boolean active) {
		this.g3d = active ? Graphics3D.getInstance() : null;
	}
	
	/**
	 * Records the level about to start; startMode 3 is a start from the map.
	 */
	public final void prepareLevel(final int startMode, final int planet, final int node) {
		this.lastPlanet = planet;
		this.lastNode = node;
		this.fromMap = startMode == 3;
	}
	
	public final void setLevelMultiplier(final byte multiplier) {
		this.levelMultiplier = multiplier;
	}
	
	public final boolean wasOnMap() {
		return this.fromMap;
	}
	
	/**
	 * Leaves the menu for the race with the pending level.
	 */
	public final void launchLevel(final int loadState) {
		this.setLoadState(loadState);
		this.setScreen(new RaceScreen(this));
	}
	
	/**
	 * Gets the game ready for the phone to open the link: the music stops.
	 */
	public final void prepareExtraService() {
		this.sound.stopAll();
	}
}
