/*
 * Runs the game's front end as one state machine. It covers the loading sequence, the logo and
 * title screens, the main menu, the options, language and help panels, and the hangar screens
 * where ships are listed, bought, upgraded and sent onto a map of planets and nodes. Each state
 * goes through phases: 0 while its panel animates in, 1 while it takes input, and 2 while it
 * animates out. update, paint and keyPressed all dispatch on the same state byte. changeState
 * records nextState and starts phase 2, and the state's own update method later calls
 * applyNextState, which runs the matching enter method and resets the timers. A popup layer sits
 * above the states, takes keys and ticks while open, and can itself start state changes.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

public final class MenuScreen extends Screen
{
		
	/**
	 * Item lists made by GameCanvas.createList. menuItems is the main menu, optionItems the
	 * options panel, hangarItems the hangar menu, listItems whichever ship list is on screen,
	 * and categoryItems the upgrade categories. Each stays null until its build method runs, and
	 * several are reused when the state is entered again.
	 */
	private short[] menuItems = null;
	private short[] optionItems = null;
	private short[] hangarItems = null;
	private short[] listItems = null;
	private short[] categoryItems = null;
	/**
	 * Map cursor plus the neighbour targets that findNeighbours stores for each arrow key. These
	 * fields are static, so the selection outlives a MenuScreen instance, although enterMap picks
	 * a fresh node on every entry.
	 */
	private static byte selectedPlanet;
	private static byte selectedNode;
	private static byte upPlanet;
	private static byte rightPlanet;
	private static byte downPlanet;
	private static byte leftPlanet;
	private static byte upNode;
	private static byte rightNode;
	private static byte downNode;
	private static byte leftNode;
	/**
	 * enterMap sets these from the state it was asked to enter (23 or 22). paintMap uses them to
	 * blink only the last nodes, or only the open regular nodes, of the selected planet.
	 */
	private static boolean blinkLastNodes;
	private static boolean blinkNewNodes;
	private Animation nodeCursor;
	/**
	 * phase is -1 before any state has been entered, then 0 while entering, 1 while active and 2
	 * while leaving. nextState holds the state that phase 2 will hand over to, and previousState
	 * is what the enter methods check to pick their animations.
	 */
	private byte phase;
	private byte state;
	private byte nextState;
	private byte previousState;
	/**
	 * Milliseconds since the current phase and state began, added to at the end of every update.
	 * phaseTime also drives the menu slide, the header slide, node blinking and the scrolling
	 * frame sprite.
	 */
	private int phaseTime;
	private int stateTime;
	/**
	 * popupType is the showPopup message on screen. popupPhase is -1 when closed, 0 while the box
	 * grows, 1 while shown and taking keys, and 2 while closing. The X, Y, width and height fields
	 * give the box target that showPopup computes.
	 */
	private byte popupType;
	private byte popupPhase;
	private int popupTime;
	private int popupTextWidth;
	private int popupX;
	private int popupY;
	private int popupWidth;
	private int popupHeight;
	/**
	 * Bookkeeping for updateLoading. loadIndex walks the resource table, loadedCount and
	 * loadTotal count flagged resources, loadStep counts scene-building steps out of loadSteps,
	 * and loadProgress is the 0 to 100 value passed to drawLoading.
	 */
	private int loadIndex;
	private int loadedCount;
	private int loadProgress;
	private int loadTotal;
	private int loadSteps;
	private int loadStep;
	private int loadDelay;
	/**
	 * The state asked for through setMode, entered once loading ends. -1 means start from the
	 * splash.
	 */
	private int mode;
	/**
	 * Screen layout in pixels, all set by computeLayout from the canvas size, font heights and
	 * sprite sizes. These fields are static, so every instance shares the values from the last
	 * layout computed.
	 */
	private static int panelLeft;
	private static int panelRight;
	private static int textLeft;
	private static int textRight;
	private static int headerDivider;
	private static int headerSlide;
	private static int headerTop;
	private static int headerBottom;
	private static int contentTop;
	private static int panelBottom;
	private static int submenuY;
	private static int upgradeBottomTop;
	private static int mapInfoDivider;
	private static int mapInfoBottom;
	private static int mapDetailsTop;
	private static int mapDetailsBottom;
	private static int mapInfoTop;
	private static int mapInfoBase;
	private static int upgradeTop;
	private static int upgradeBarTop;
	private static int upgradeInfoTop;
	private static int listTop;
	private static int listItemsTop;
	private static int listBottom;
	private static int listItemsBottom;
	private static int hintTop;
	private static int hintIndent;
	private static int mapLeft;
	private static int mapTop;
	private static int mapRight;
	private static int mapBottom;
	private static int menuHomeX;
	private static int menuHomeY;
	/**
	 * Current map scroll, which paintMap centres on, and the ends of the scroll animation.
	 * startMapScroll sets a new target and updateMapScroll eases toward it.
	 */
	private static int mapScrollX;
	private static int mapScrollY;
	private static int scrollFromX;
	private static int scrollFromY;
	private static int scrollToX;
	private static int scrollToY;
	private static int scrollDuration;
	private static int scrollTime;
	/**
	 * Menu position and the ends of its slide. updateMenuSlide interpolates from menuFrom to
	 * menuTo by phaseTime, and paint passes menuX and menuY to drawMenu.
	 */
	private static int menuX;
	private static int menuY;
	private static int menuFromX;
	private static int menuFromY;
	private static int menuToX;
	private static int menuToY;
	private static int menuSlideDuration;
	private static int menuSlideTime;
	/**
	 * Text buffers obtained in computeStatRanges and released in onHide. recordText holds the level
	 * record, and the others hold the map info rows, the ship price and the player's money.
	 */
	private TextBuffer recordText;
	private TextBuffer levelTargetText;
	private TextBuffer rewardText;
	private TextBuffer lengthText;
	private TextBuffer priceText;
	private TextBuffer moneyText;
	/**
	 * Length of the label prefix at the start of priceText, so updatePriceText can cut back to it
	 * before appending a new amount.
	 */
	private int priceLabelLength;
	private Animation hintCursor;
	/**
	 * Hint paging. hintPage is the page shown, hintLinesPerPage is how many text lines fit the
	 * hint panel, and hintPageCount is computed from the prepared line count by enterHangar and
	 * enterMap.
	 */
	private int hintPage;
	private int hintPageCount;
	private int hintLinesPerPage;
	private boolean shopEmpty;
	private short[] languageItems;
	private TextBuffer[] languageNames;
	/**
	 * Set by updateSoftkeys only. The map, shop and upgrade key handlers accept the confirm key
	 * only while it is true, so locked nodes, unselectable ships and maxed upgrades cannot be
	 * confirmed.
	 */
	private boolean canConfirm;
	/**
	 * sceneRefreshed and sceneRefreshPending give a one-time, two-update delay before updateCamera
	 * rebuilds the shown ship; see updateCamera.
	 */
	private boolean sceneRefreshed;
	private Camera camera;
	private Transform cameraTransform;
	private Background background;
	/**
	 * Node array of the ship on screen, taken from shipModels by loadNodes. Element 0 is what
	 * paintScene renders, element 1 carries attachedModel, and element 6 is shown or hidden by
	 * upgrade level.
	 */
	private Node[] nodeGroups;
	private Node attachedModel;
	private int orbitAngle;
	/**
	 * Six values each. The first three and the last three are the two points handed to
	 * GameCanvas.lookAt after a shift left by 3. cameraPose is the live pose, and cameraFrom and
	 * cameraTo are the ends of a blend.
	 */
	private int[] cameraPose;
	private int[] cameraFrom;
	private int[] cameraTo;
	private boolean cameraMoving;
	private int cameraPreset;
	/**
	 * The 3D viewport, set to the whole screen by initScene. aspectRatio is width over height, fed
	 * to setPerspective every paint.
	 */
	private static int viewportX;
	private static int viewportY;
	private static int viewportWidth;
	private static int viewportHeight;
	private static int aspectRatio;
	/**
	 * Frame indices into sprite 73, 14 rows by 14 columns. paintMap draws them at a 16-pixel pitch
	 * behind the planets, offset by the map scroll.
	 */
	private static final byte[][] mapTiles = {
		{ (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5 }, 
		{ (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)0, (byte)1, (byte)1, (byte)2, (byte)5, (byte)5, (byte)5, (byte)5 }, 
		{ (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)7, (byte)4, (byte)16, (byte)7, (byte)2, (byte)5, (byte)5, (byte)5 }, 
		{ (byte)5, (byte)5, (byte)1, (byte)1, (byte)11, (byte)1, (byte)3, (byte)3, (byte)10, (byte)7, (byte)7, (byte)2, (byte)5, (byte)5 }, 
		{ (byte)5, (byte)0, (byte)9, (byte)7, (byte)17, (byte)8, (byte)9, (byte)10, (byte)4, (byte)3, (byte)0, (byte)7, (byte)2, (byte)5 }, 
		{ (byte)0, (byte)7, (byte)11, (byte)7, (byte)7, (byte)2, (byte)7, (byte)9, (byte)14, (byte)3, (byte)4, (byte)17, (byte)8, (byte)5 }, 
		{ (byte)6, (byte)10, (byte)4, (byte)3, (byte)3, (byte)7, (byte)2, (byte)1, (byte)0, (byte)11, (byte)9, (byte)17, (byte)4, (byte)8 }, 
		{ (byte)12, (byte)15, (byte)16, (byte)17, (byte)17, (byte)13, (byte)16, (byte)17, (byte)3, (byte)17, (byte)3, (byte)11, (byte)4, (byte)8 }, 
		{ (byte)5, (byte)6, (byte)7, (byte)17, (byte)0, (byte)3, (byte)1, (byte)1, (byte)4, (byte)7, (byte)13, (byte)4, (byte)7, (byte)5 }, 
		{ (byte)5, (byte)12, (byte)13, (byte)1, (byte)9, (byte)10, (byte)11, (byte)17, (byte)2, (byte)1, (byte)1, (byte)9, (byte)8, (byte)5 }, 
		{ (byte)5, (byte)5, (byte)5, (byte)6, (byte)15, (byte)16, (byte)3, (byte)7, (byte)13, (byte)11, (byte)17, (byte)9, (byte)8, (byte)5 }, 
		{ (byte)5, (byte)5, (byte)5, (byte)12, (byte)13, (byte)14, (byte)6, (byte)9, (byte)1, (byte)17, (byte)3, (byte)7, (byte)14, (byte)5 }, 
		{ (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)12, (byte)13, (byte)13, (byte)3, (byte)13, (byte)14, (byte)5, (byte)5 }, 
		{ (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5 } };
	private boolean showTutorialPrompt;
	/**
	 * Highest ship index that can be selected at each unlock tier, read by canSelect with the tier
	 * from getUnlockTier.
	 */
	private static byte[] unlockLimits;
	/**
	 * Ranges that updateStatBars normalises raw stats into, set once per instance by
	 * computeStatRanges. upgradeScale is the divisor for the fourth bar.
	 */
	private static int speedMin;
	private static int speedMax;
	private static int accelerationMin;
	private static int accelerationMax;
	private static int armorMin;
	private static int armorMax;
	private static int upgradeScale;
	private byte hintType;
	/**
	 * Four rows of base, current and upgraded bar fills, written by updateStatBars and drawn by
	 * paintStatBars.
	 */
	private int[][] statBars;
	private static final int[][] cameraPresets;
	private Node stageNode;
	/**
	 * One node array per model built by createNodes, null for models without flag 1. shipGrayed
	 * records which arrays currently carry the grey texture from loadNodes, so it can be swapped
	 * back.
	 */
	private Node[][] shipModels;
	private boolean[] shipGrayed;
	private boolean sceneRefreshPending;
	private int cameraBlendTime;
	/**
	 * Shared two-element scratch for results from Sprites.getFramePosition and FixedMath.rotate.
	 * Every caller reads it before the next call writes it again, and it is static, so instances
	 * share it.
	 */
	private static final int[] tempPoint;
	
	
	public MenuScreen(final GameCanvas gameCanvas) {
		super(gameCanvas);
		this.phase = -1;
		this.state = -1;
		this.nextState = -1;
		this.previousState = -1;
		this.popupType = -1;
		this.popupPhase = -1;
		this.loadDelay = 0;
		this.recordText = null;
		this.levelTargetText = null;
		this.rewardText = null;
		this.lengthText = null;
		this.priceText = null;
		this.moneyText = null;
		this.shopEmpty = false;
		this.sceneRefreshed = false;
		this.hintType = -1;
		this.statBars = new int[4][3];
		this.sceneRefreshPending = false;
		// Popup text wraps inside 10 pixels at each screen edge. showPopup adds 12 pixels of
		// padding to this width to get the box width.
		this.popupTextWidth = gameCanvas.getWidth() - 20;
		// computeStatRanges has to run first because, besides the stat ranges, it obtains
		// priceText and the other buffers that resetPriceText writes into.
		this.computeStatRanges();
		this.resetPriceText();
		this.computeLayout();
		// Input stays off and the transition box covers the screen, one pixel past every edge,
		// until updateLoading finishes loading and turns input back on.
		GameCanvas.setInputEnabled(false);
		GameCanvas.startTransition(-1, -1, gameCanvas.getWidth() + 1, gameCanvas.getHeight() + 1, -1, -1, gameCanvas.getWidth() + 1, gameCanvas.getHeight() + 1, 200);
		this.nodeCursor = new Animation();
	}
	
	/**
	 * Mode 25 stands for the hangar state 7 with the first hint (hintType 0) shown. Setting state
	 * 99 sends update and paint into the loading sequence, which enters this mode when done.
	 */
	public final void setMode(int mode) {
		if (mode == 25) {
			mode = 7;
			this.hintType = 0;
		}
		// A cold start with no finished tutorial and no save asks updateTitle to show the tutorial
		// prompt instead of the main menu.
		if (mode == -1 && !GameCanvas.isTutorialDone() && !GameCanvas.hasSaveGame()) {
			this.showTutorialPrompt = true;
		}
		this.loadProgress = 0;
		this.mode = mode;
		this.hintCursor = Sprites.newAnimation();
		this.state = 99;
	}
	
	/**
	 * Loads the three sounds the menus use. unloadMenuSounds stops all playback and unloads the
	 * same three ids, so the two lists must stay in step.
	 */
	private final void loadMenuSounds() {
		final SoundPlayer sound = this.canvas.sound;
		sound.load(0);
		sound.load(6);
		sound.load(7);
	}
	
	private final void unloadMenuSounds() {
		final SoundPlayer sound = this.canvas.sound;
		sound.stopAll();
		sound.unload(0);
		sound.unload(6);
		sound.unload(7);
	}
	
	// Loads the flagged resources one at a time, then the ship models, then enters the first state.
	private void updateLoading(final int dt) {
		final GameCanvas canvas = this.canvas;
		final ResourceManager resources = canvas.resources;
		// The first pass only counts resources whose flag long, the second of each two-long entry
		// in resourceTable, has bit 0x2, and sizes the per-model arrays. loadSteps is the five
		// fixed scene steps plus one createNodes step per model.
		if (this.loadProgress <= 0) {
			this.loadedCount = 0;
			this.loadTotal = 0;
			this.loadIndex = 0;
			for (int i = 0; i < canvas.resourceCount; ++i) {
				if ((GameCanvas.resourceTable[(i << 1) + 1] & 0x2L) != 0x0L) {
					++this.loadTotal;
				}
			}
			final int modelCount = canvas.getModelCount();
			this.shipModels = new Node[modelCount][];
			this.shipGrayed = new boolean[modelCount];
			this.loadSteps = modelCount + 5;
			this.loadProgress = 10;
		}
		else if (this.loadProgress < 30) {
			if (this.loadDelay > 0) {
				this.loadDelay -= dt;
			}
			else {
				int loaded = 0;
				// At most one flagged resource loads per update, so the progress bar redraws
				// between loads. When Sprites.load returns false, loadIndex stays put and the same
				// entry is tried again on the next loop pass. Entries without the flag are skipped
				// without counting.
				while (loaded < 1 && this.loadIndex < canvas.resourceCount) {
					final int offset = this.loadIndex << 1;
					final int resourceId = (int)GameCanvas.resourceTable[offset];
					final long flags = GameCanvas.resourceTable[offset + 1];
					boolean pending = false;
					if ((flags & 0x2L) != 0x0L) {
						if (Sprites.load(resources, resourceId)) {
							++loaded;
							++this.loadedCount;
						}
						else {
							pending = true;
						}
					}
					if (!pending) {
						++this.loadIndex;
						this.loadDelay = 0;
					}
				}
				// Maps loaded resources onto 10 to 30. With loadTotal 4 and two loaded, 10 + 20 *
				// 2 / 4 gives 20. The value reaches 30, and loading moves to the next stage, only
				// once every flagged resource has loaded.
				this.loadProgress = 10 + 20 * this.loadedCount / this.loadTotal;
			}
		}
		else if (this.loadProgress < 97) {
			// Steps 0 to 4 build shared scene pieces, and every later step builds one ship with
			// createNodes(loadStep - 5). Step 3 reuses the image from step 0 and stores stageNode,
			// which createNodes hands to assembleModel, so this order must stay.
			switch (this.loadStep) {
			case 0: {
				resources.getImage(39);
				break;
			}
			case 1: {
				resources.getImage(44);
				break;
			}
			case 2: {
				resources.preloadGroup(3);
				break;
			}
			case 3: {
				final Image2D image = resources.getImage(39);
				final Node node = resources.getNode(1548);
				GameCanvas.setTexture(node, image);
				this.stageNode = node;
				break;
			}
			case 4: {
				final Image2D image = resources.loadImage(40);
				this.attachedModel = resources.loadNode(54);
				GameCanvas.setTexture(this.attachedModel, image);
				this.attachedModel.setScale(0.1f, 0.1f, 0.1f);
				break;
			}
			default: {
				this.createNodes(this.loadStep - 5);
				break;
			}
			}
			++this.loadStep;
			// The division happens before the multiply. With 7 models loadSteps is 12 and 67 / 12
			// is 5, so the bar climbs 5 per step up to 90 and then jumps to 97 on the last step.
			this.loadProgress = 30 + 67 / this.loadSteps * this.loadStep;
			if (this.loadStep == this.loadSteps) {
				this.loadProgress = 97;
			}
		}
		else if (this.loadProgress < 100) {
			// One more update between 97 and 100 loads the menu sounds before the screen becomes
			// usable.
			this.loadMenuSounds();
			this.loadProgress = 100;
		}
		// initScene has to come first because the entered state's enter method uses cameraPose
		// right away. Setting state to -1 makes changeState apply the new state at once instead of
		// starting a leave phase, so state leaves 99 and this block runs only once.
		if (this.loadProgress >= 100) {
			this.initScene();
			if (this.mode == -1) {
				this.state = (byte)this.mode;
				this.changeState((byte)1);
			}
			else {
				this.state = -1;
				// Direct entry skips the title and main menu, where sprite 24 is normally loaded,
				// so it is loaded here for the upgrade icons and hint cursor.
				Sprites.load(canvas.resources, 24);
				this.changeState((byte)this.mode);
			}
			GameCanvas.setInputEnabled(true);
			GameCanvas.setBackgroundColor(394758);
			GameCanvas.resetKeys();
			this.canvas.setLoadState(0);
		}
	}
	
	public final void pause() {
	}
	
	public final void resume() {
	}
	
	/**
	 * Releases everything this screen holds: three resource groups, flag bit 2, the menu sounds,
	 * the 3D scene flag and the six text buffers taken in computeStatRanges.
	 */
	public final void onHide() {
		final GameCanvas canvas = this.canvas;
		canvas.resources.unloadGroup(2);
		canvas.resources.unloadGroup(1);
		canvas.resources.unloadGroup(5);
		GameCanvas.clearFlags(2L);
		this.unloadMenuSounds();
		canvas.setSceneActive(false);
		GameCanvas.releaseText(this.priceText);
		GameCanvas.releaseText(this.moneyText);
		GameCanvas.releaseText(this.recordText);
		GameCanvas.releaseText(this.levelTargetText);
		GameCanvas.releaseText(this.rewardText);
		GameCanvas.releaseText(this.lengthText);
	}
	
	private void updatePopup() {
		// Opening ends once the box animation started by showPopup is ready, and closing clears
		// the popup the same way. Phase 1 just waits for handlePopupKey to react to a key.
		if (this.popupPhase == 0) {
			if (GameCanvas.isBoxReady()) {
				this.popupPhase = 1;
			}
		}
		else if (this.popupPhase == 1) {}
		else if (this.popupPhase == 2 && GameCanvas.isBoxReady()) {
			this.clearPopup();
		}
	}
	
	/**
	 * Shared by the first-run language menu (0) and the one reached from options (9). The leave
	 * phase hands over at once without waiting for the box.
	 */
	private void updateLanguageMenu() {
		if (this.phase == 0) {
			if (GameCanvas.isBoxReady()) {
				this.beginActivePhase();
			}
		}
		else if (this.phase == 1) {}
		else if (this.phase == 2) {
			this.applyNextState();
		}
	}
	
	private void updateSplash() {
		final GameCanvas canvas = this.canvas;
		// After the fade, the sound question popup (type 0) opens. update skips state handlers
		// while a popup is open, so phase 1 first runs after that popup is answered: it shrinks
		// the box to the centre and queues the first logo.
		if (this.phase == 0) {
			if (GameCanvas.isFadeDone()) {
				this.beginActivePhase();
				this.showPopup((byte)(0));
			}
		}
		else if (this.phase == 1) {
			canvas.moveBox(canvas.getCenterX(), canvas.getCenterY(), canvas.getCenterX(), canvas.getCenterY(), 200);
			this.changeState((byte)(2));
		}
		else if (this.phase == 2) {
			if (GameCanvas.isBoxReady()) {
				this.applyNextState();
			}
		}
	}
	
	/**
	 * Each logo stays for 3000 ms after its box settles, then queues the next screen. Its sprite
	 * is unloaded only when the box is idle again in the leave phase, so the logo does not vanish
	 * mid-animation.
	 */
	private void updateFirstLogo() {
		if (this.phase == 0) {
			if (GameCanvas.isBoxIdle()) {
				this.beginActivePhase();
			}
		}
		else if (this.phase == 1) {
			if (this.phaseTime >= 3000) {
				this.changeState((byte)(3));
				GameCanvas.playMenuSound();
			}
		}
		else if (this.phase == 2) {
			if (GameCanvas.isBoxIdle()) {
				Sprites.unload(49);
				this.applyNextState();
			}
		}
	}
	
	private void updateSecondLogo() {
		if (this.phase == 0) {
			if (GameCanvas.isBoxIdle()) {
				this.beginActivePhase();
			}
		}
		else if (this.phase == 1) {
			if (this.phaseTime >= 3000) {
				this.changeState((byte)(4));
				GameCanvas.playMenuSound();
			}
		}
		else if (this.phase == 2) {
			if (GameCanvas.isBoxIdle()) {
				Sprites.unload(18);
				this.applyNextState();
			}
		}
	}
	
	private void updateTitle() {
		final GameCanvas canvas = this.canvas;
		if (this.phase == 0) {
			if (GameCanvas.isBoxIdle()) {
				this.beginActivePhase();
			}
		}
		else if (this.phase == 1) {
			// Sprite 24 is requested during the title so it is available for the menus and hangar
			// that follow.
			Sprites.load(canvas.resources, 24);
			if (this.phaseTime >= 3000) {
				// The prompt shows when there is no finished tutorial and no save, or when setMode
				// already asked for it. The flag is cleared so it appears only once.
				if (!GameCanvas.isTutorialDone() && !GameCanvas.hasSaveGame()) {
					this.showTutorialPrompt = true;
				}
				if (this.showTutorialPrompt) {
					this.showTutorialPrompt = false;
					this.changeState((byte)(5));
				}
				else {
					this.changeState((byte)(6));
				}
				GameCanvas.playMenuSound();
			}
		}
		else if (this.phase == 2 && GameCanvas.isBoxIdle()) {
			this.applyNextState();
		}
	}
	
	private void updateTutorialPrompt() {
		final GameCanvas canvas = this.canvas;
		// The tutorial popup (type 6) opens on entry. If it is accepted, startLevel has already
		// queued state 26 and set phase 2, so the phase 1 branch never runs. If declined, phase 1
		// runs after the popup closes and goes on to the main menu.
		if (this.phase == 0) {
			if (GameCanvas.isBoxIdle()) {
				this.showPopup((byte)(6));
				this.beginActivePhase();
			}
		}
		else if (this.phase == 1) {
			canvas.moveBox(canvas.getCenterX(), canvas.getCenterY(), canvas.getCenterX(), canvas.getCenterY(), 200);
			this.changeState((byte)(6));
		}
		else if (this.phase == 2) {
			if (GameCanvas.isBoxReady()) {
				this.applyNextState();
			}
		}
	}
	
	private void updateMainMenu() {
		if (this.phase == 0) {
			// Phase 0 waits for the slide set up by enterMainMenu before putting the highlight box
			// on the selected item.
			if (isMenuSlideDone()) {
				this.focusMenuItem(this.menuItems);
				this.beginActivePhase();
			}
			else {
				this.updateMenuSlide();
			}
		}
		else if (this.phase == 1) {}
		else if (this.phase == 2 && ((this.nextState != 14 && this.nextState != 7) || GameCanvas.isBoxIdle())) {
			this.applyNextState();
		}
	}
	
	private void updateHangar(final int dt) {
		final GameCanvas canvas = this.canvas;
		if (this.phase == 0) {
			// 800 ms covers the menu slide-in and the header animation in paintHeader. After that,
			// either the box opens over the hint panel or it moves to the selected menu item.
			if (this.phaseTime > 800) {
				if (this.hintType != -1) {
					canvas.moveBox(MenuScreen.panelLeft - 1, MenuScreen.hintTop - 1, MenuScreen.panelRight + 1, MenuScreen.panelBottom + 1, 400);
				}
				else {
					this.focusMenuItem(this.hangarItems);
				}
				this.beginActivePhase();
			}
			else {
				this.updateMenuSlide();
			}
		}
		else if (this.phase == 1) {
			// Animation 37 plays once as a hint opens, then the cursor loops 33. handleHintKey
			// switches to 36 after the last hint page, and when 36 ends the hint is dropped, the
			// menu gets the box and the softkeys are rebuilt.
			this.hintCursor.update(dt);
			if (this.hintCursor.animation == 37 && !this.hintCursor.playing) {
				this.hintCursor.play(33, true, true);
			}
			else if (this.hintCursor.animation == 36 && !this.hintCursor.playing && this.hintType != -1) {
				this.hintType = -1;
				this.focusMenuItem(this.hangarItems);
				this.updateSoftkeys();
			}
		}
		else if (this.phase == 2) {
			// Going back to the main menu waits for both the box and the fade. Any other target
			// waits 400 ms, the length of the header slide-out in paintHeader.
			if ((GameCanvas.isBoxIdle() && this.nextState == 6 && GameCanvas.isFadeDone()) || (this.phaseTime > 400 && this.nextState != 6)) {
				this.applyNextState();
			}
			else {
				this.updateMenuSlide();
			}
		}
		// The camera updates only after loadNodes has given the scene a ship.
		if (this.nodeGroups != null) {
			this.updateCamera(dt);
		}
	}
	
	private void updateOptions() {
		if (this.phase == 0) {
			if (GameCanvas.isBoxReady()) {
				this.beginActivePhase();
			}
		}
		else if (this.phase == 1) {}
		else if (this.phase == 2) {
			this.applyNextState();
		}
	}
	
	private void updateHelp() {
		if (this.phase == 0) {
			if (GameCanvas.isBoxReady()) {
				this.beginActivePhase();
			}
		}
		else if (this.phase == 1) {}
		else if (this.phase == 2) {
			this.applyNextState();
		}
	}
	
	/**
	 * Drives the ship-list states 14 and 19. After 800 ms the box opens over the list area.
	 * Leaving waits 400 ms, or for an idle box when heading back to the main menu.
	 */
	private void updateShipList(final int dt) {
		final GameCanvas canvas = this.canvas;
		if (this.phase == 0) {
			if (this.phaseTime > 800) {
				canvas.moveBox(MenuScreen.panelLeft - 1, MenuScreen.listTop - 1, MenuScreen.panelRight + 1, MenuScreen.listBottom + 1, 200);
				this.beginActivePhase();
			}
		}
		else if (this.phase == 2 && ((GameCanvas.isBoxIdle() && this.nextState == 6) || (this.phaseTime > 400 && this.nextState != 6))) {
			this.applyNextState();
		}
		if (this.nodeGroups != null) {
			this.updateCamera(dt);
		}
	}
	
	/**
	 * Drives the map states 15 and 21 the same way, but with the box over the whole content panel.
	 * It also animates the node cursor and the hint cursor and eases the map scroll every update.
	 */
	private void updateMap(final int dt) {
		final GameCanvas canvas = this.canvas;
		if (this.phase == 0) {
			if (this.phaseTime > 800) {
				canvas.moveBox(MenuScreen.panelLeft - 1, MenuScreen.contentTop - 1, MenuScreen.panelRight + 1, MenuScreen.panelBottom + 1, 200);
				this.beginActivePhase();
			}
		}
		else if (this.phase == 1) {
			this.nodeCursor.update(dt);
			this.hintCursor.update(dt);
			if (this.hintCursor.animation == 37 && !this.hintCursor.playing) {
				this.hintCursor.play(33, true, true);
			}
			else if (this.hintCursor.animation == 36 && !this.hintCursor.playing && this.hintType != -1) {
				this.hintType = -1;
				this.updateSoftkeys();
			}
		}
		else if (this.phase == 2 && this.phaseTime > 400 && GameCanvas.isBoxIdle()) {
			this.applyNextState();
		}
		if (this.nodeGroups != null) {
			this.updateCamera(dt);
		}
		updateMapScroll(dt);
	}
	
	/**
	 * Drives the shop state 17. The box opens over the list area and the state leaves after 400
	 * ms.
	 */
	private void updateShop(final int dt) {
		final GameCanvas canvas = this.canvas;
		if (this.phase == 0) {
			if (this.phaseTime > 800) {
				canvas.moveBox(MenuScreen.panelLeft - 1, MenuScreen.listTop - 1, MenuScreen.panelRight + 1, MenuScreen.listBottom + 1, 200);
				this.beginActivePhase();
			}
		}
		else if (this.phase == 2 && this.phaseTime > 400) {
			this.applyNextState();
		}
		if (this.nodeGroups != null) {
			this.updateCamera(dt);
		}
	}
	
	/**
	 * Drives the upgrade state 20. Node 6 follows upgrade category 4 every update, so the part
	 * appears as soon as that upgrade is bought.
	 */
	private void updateUpgrades(final int dt) {
		final GameCanvas canvas = this.canvas;
		if (GameCanvas.getUpgradeLevel(canvas.currentShip, 4) != 0) {
			this.nodeGroups[6].setRenderingEnable(true);
		}
		else {
			this.nodeGroups[6].setRenderingEnable(false);
		}
		if (this.phase == 0) {
			if (this.phaseTime > 800) {
				canvas.moveBox(MenuScreen.panelLeft - 1, MenuScreen.upgradeTop - 1, MenuScreen.panelRight + 1, MenuScreen.panelBottom + 1, 200);
				this.beginActivePhase();
			}
		}
		else if (this.phase == 2 && this.phaseTime > 400) {
			this.applyNextState();
		}
		if (this.nodeGroups != null) {
			this.updateCamera(dt);
		}
	}
	
	public final void update(final int dt) {
		final GameCanvas canvas = this.canvas;
		// Cheats are applied before anything else on every update while either cheat flag is set.
		if (canvas.hasCheat(1) || canvas.hasCheat(0)) {
			this.applyCheats();
		}
		// While a popup is open only the popup advances and the state handler is skipped. The
		// timers below still run, so phaseTime keeps growing under a popup.
		if (this.isPopupOpen()) {
			this.updatePopup();
		}
		else {
			switch (this.state) {
			case 0:
			case 9: {
				this.updateLanguageMenu();
				break;
			}
			case 1: {
				this.updateSplash();
				break;
			}
			case 2: {
				this.updateFirstLogo();
				break;
			}
			case 3: {
				this.updateSecondLogo();
				break;
			}
			case 4: {
				this.updateTitle();
				break;
			}
			case 5: {
				this.updateTutorialPrompt();
				break;
			}
			case 6: {
				this.updateMainMenu();
				break;
			}
			case 7: {
				this.updateHangar(dt);
				break;
			}
			case 8: {
				this.updateOptions();
				break;
			}
			case 10:
			case 11: {
				this.updateHelp();
				break;
			}
			case 12: {
				this.updateExtraService();
				break;
			}
			case 13: {
				// State 13 waits until the canvas is no longer busy before quitting.
				if (!canvas.isBusy()) {
					canvas.quit();
				}
				break;
			}
			case 14:
			case 19: {
				this.updateShipList(dt);
				break;
			}
			case 15:
			case 21: {
				this.updateMap(dt);
				break;
			}
			case 17: {
				this.updateShop(dt);
				break;
			}
			case 20: {
				this.updateUpgrades(dt);
				break;
			}
			case 26: {
				// State 26 is queued by startLevel. Once the canvas is idle, the menu sprite is
				// dropped and the prepared level is launched.
				if (!canvas.isBusy()) {
					Sprites.unload(24);
					canvas.launchLevel(1);
				}
				break;
			}
			case 99: {
				this.updateLoading(dt);
				break;
			}
			}
		}
		GameCanvas.tick(dt);
		this.phaseTime += dt;
		this.stateTime += dt;
		this.popupTime += dt;
	}
	
	private void paintBackground(final Graphics graphics) {
		final Displayable canvas = this.canvas;
		Sprites.setColor(graphics, 0);
		graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
	}
	
	private void computeLayout() {
		final Displayable canvas = this.canvas;
		final int width = canvas.getWidth();
		final int height = canvas.getHeight();
		// Layout is built from fixed 8-pixel margins. headerBottom leaves room for two lines of
		// font 3 plus 4 pixels, and the content starts 8 pixels below it.
		MenuScreen.panelLeft = 8;
		MenuScreen.panelRight = width - 8;
		MenuScreen.headerTop = 8;
		MenuScreen.headerBottom = MenuScreen.headerTop + GameCanvas.getFontHeight(3) * 2 + 4;
		MenuScreen.contentTop = MenuScreen.headerBottom + 8;
		// Subtraction binds tighter than the shift, so this is (width - 8) / 2. A 176-pixel screen
		// gives 84, and headerSlide 92 is how far the money and stats slide off in paintHeader.
		MenuScreen.headerDivider = width - 8 >> 1;
		MenuScreen.headerSlide = MenuScreen.headerDivider + 8;
		MenuScreen.textLeft = MenuScreen.panelLeft + 6;
		MenuScreen.textRight = MenuScreen.panelRight - 6;
		// The lower areas are laid out upward from panelBottom, 18 pixels above the screen bottom.
		// On a 208-pixel screen panelBottom is 190, the submenu and list items start at 188 - 44 =
		// 144, and the map details strip spans 155 to 188.
		MenuScreen.panelBottom = height - 14 - 4;
		MenuScreen.upgradeBottomTop = MenuScreen.panelBottom - 2;
		MenuScreen.submenuY = MenuScreen.upgradeBottomTop - 44;
		MenuScreen.upgradeInfoTop = MenuScreen.upgradeBottomTop - 22;
		// The upgrade panel stacks upward: info strip, then icon bar sized from sprite 28, then a
		// title line of font 3.
		MenuScreen.upgradeBarTop = MenuScreen.upgradeInfoTop - Sprites.getHeight(28, 0) - 2 - 8;
		MenuScreen.upgradeTop = MenuScreen.upgradeBarTop - GameCanvas.getFontHeight(3) - 4;
		MenuScreen.mapInfoBottom = MenuScreen.panelBottom;
		MenuScreen.mapDetailsBottom = MenuScreen.mapInfoBottom - 2;
		MenuScreen.mapDetailsTop = MenuScreen.mapDetailsBottom - 33;
		MenuScreen.mapInfoDivider = MenuScreen.mapDetailsTop - 2;
		MenuScreen.mapInfoBase = MenuScreen.mapInfoDivider;
		// The map info block sits above the details strip, one sprite-68 row high, and the map
		// view fills what is left down to 8 pixels above it.
		MenuScreen.mapInfoTop = MenuScreen.mapInfoBase - Sprites.getHeight(68, 0) - 2 - 2;
		MenuScreen.mapLeft = MenuScreen.textLeft;
		MenuScreen.mapRight = MenuScreen.textRight;
		MenuScreen.mapTop = MenuScreen.contentTop + 8;
		MenuScreen.mapBottom = MenuScreen.mapInfoTop - 8;
		MenuScreen.listBottom = MenuScreen.panelBottom;
		MenuScreen.listItemsBottom = MenuScreen.panelBottom - 2;
		MenuScreen.listItemsTop = MenuScreen.listItemsBottom - 44;
		MenuScreen.listTop = MenuScreen.listItemsTop - 2;
		// The hint panel sits at the bottom, tall enough for the sprite-33 cursor. hintIndent is
		// the text start, just right of that cursor.
		MenuScreen.hintTop = MenuScreen.panelBottom - 4 - Sprites.getHeight(33, 0);
		MenuScreen.hintIndent = 6 + Sprites.getWidth(33, 0) + 6;
		final int[] point = MenuScreen.tempPoint;
		// The main menu's rest position is the position of frame 0 of sprite 13.
		Sprites.getFramePosition(point, 13, 0, 0);
		MenuScreen.menuHomeX = point[0];
		MenuScreen.menuHomeY = point[1];
	}
	
	private void computeStatRanges() {
		final GameCanvas canvas = this.canvas;
		final int width = canvas.getWidth();
		// The menu starts a quarter of the screen width from the left until a slide or placeMenu
		// moves it.
		MenuScreen.menuX = width >> 2;
		for (int i = 0; i < canvas.getShipCount(); ++i) {
			canvas.getTextWidth(canvas.getShipItemId(i), 1);
		}
		this.priceText = GameCanvas.obtainText();
		this.moneyText = GameCanvas.obtainText();
		this.recordText = GameCanvas.obtainText();
		this.levelTargetText = GameCanvas.obtainText();
		this.rewardText = GameCanvas.obtainText();
		this.lengthText = GameCanvas.obtainText();
		final int shipCount = canvas.getShipCount();
		final short[][] upgradeNames = GameCanvas.getUpgradeNames();
		final int length = upgradeNames.length;
		int maxSpeed = 0;
		int maxAcceleration = 0;
		int maxArmor = 0;
		int minSpeed = Integer.MAX_VALUE;
		int minAcceleration = Integer.MAX_VALUE;
		int minArmor = Integer.MAX_VALUE;
		// Finds the weakest and strongest value of each stat over all ships. Speed is taken in the
		// top gear, acceleration in gear 0, and armour as is. Categories after the third are not
		// measured.
		for (int ship = 0; ship < shipCount; ++ship) {
			for (int stat = 0; stat < length; ++stat) {
				switch (stat) {
				case 0: {
					final int speed = canvas.getSpeed(ship, canvas.getGearCount(ship) - 1);
					if (minSpeed > speed) {
						minSpeed = speed;
					}
					if (maxSpeed < speed) {
						maxSpeed = speed;
					}
					break;
				}
				case 1: {
					final int acceleration = canvas.getAcceleration(ship, 0);
					if (minAcceleration > acceleration) {
						minAcceleration = acceleration;
					}
					if (maxAcceleration < acceleration) {
						maxAcceleration = acceleration;
					}
					break;
				}
				case 2: {
					final int armor = canvas.getArmor(ship);
					if (minArmor > armor) {
						minArmor = armor;
					}
					if (maxArmor < armor) {
						maxArmor = armor;
					}
					break;
				}
				default: {
					break;
				}
				}
			}
		}
		// Lower ends sit a quarter below the weakest ship, so its base bar is never empty: a
		// minimum speed of 400 gives speedMin 300. Upper ends are the strongest ship scaled by the
		// bonus for the last upgrade level, so a fully upgraded ship still fits inside its bar.
		final int speedBonus = GameCanvas.getUpgradeBonus(0, upgradeNames[0].length);
		MenuScreen.speedMin = minSpeed - (minSpeed >> 2);
		MenuScreen.speedMax = FixedMath.mul(maxSpeed, speedBonus);
		final int accelerationBonus = GameCanvas.getUpgradeBonus(1, upgradeNames[1].length);
		MenuScreen.accelerationMin = minAcceleration - (minAcceleration >> 2);
		MenuScreen.accelerationMax = FixedMath.mul(maxAcceleration, accelerationBonus);
		final int armorBonus = GameCanvas.getUpgradeBonus(2, upgradeNames[2].length);
		MenuScreen.armorMin = minArmor - (minArmor >> 2);
		MenuScreen.armorMax = FixedMath.mul(maxArmor, armorBonus);
	}
	
	private void resetPriceText() {
		final GameCanvas canvas = this.canvas;
		// Rebuilds the price label prefix from two text ids and a space. handleLanguageKey calls
		// this again after a language change so the prefix matches the new language.
		this.priceText.setLength(0);
		canvas.appendText(this.priceText, 99);
		canvas.appendText(this.priceText, 80);
		GameCanvas.appendString(this.priceText, " ");
		this.priceLabelLength = this.priceText.length;
	}
	
	private void paintFrame(final Graphics graphics) {
		final Displayable canvas = this.canvas;
		final int frameWidth = Sprites.getWidth(14, 0);
		final int frameHeight = Sprites.getHeight(14, 0);
		final int width = canvas.getWidth();
		final int height = canvas.getHeight();
		Sprites.draw(graphics, 14, 0, 0, 0);
		// The extra sprite 12 is drawn only under the main menu, options and help panels.
		if (this.state == 6 || this.state == 8 || this.state == 10 || this.state == 11) {
			Sprites.draw(graphics, 12, 0, 0, 0);
		}
		// Sprite 69 moves right one pixel per 10 ms and wraps every four screen widths, starting
		// one width off the left edge. At width 176 and phaseTime 3000, x is 300 % 704 - 176 =
		// 124.
		Sprites.draw(graphics, 69, 0, this.phaseTime / 10 % (width << 2) - width, 0);
		// Blacks out everything right of and below the frame sprite, so a screen larger than the
		// sprite shows nothing stale.
		Sprites.setColor(graphics, 0);
		graphics.fillRect(frameWidth, 0, width - frameWidth, height);
		graphics.fillRect(0, frameHeight, width, height - frameHeight);
	}
	
	public final void paint(final Graphics graphics) {
		final GameCanvas canvas = this.canvas;
		// While loading, only the background and the progress bar are drawn.
		if (this.state == 99) {
			this.paintBackground(graphics);
			canvas.drawLoading(graphics, this.loadProgress);
			return;
		}
		switch (this.state) {
		case 0: {
			this.paintLanguageMenu(graphics);
			break;
		}
		case 1: {
			this.paintSplash(graphics);
			break;
		}
		case 2: {
			this.paintFirstLogo(graphics);
			break;
		}
		case 3: {
			this.paintSecondLogo(graphics);
			break;
		}
		case 4: {
			this.paintTitle(graphics);
			break;
		}
		case 5: {
			this.paintBackground(graphics);
			break;
		}
		case 6: {
			this.paintMainMenu(graphics);
			break;
		}
		case 7: {
			this.paintScene(graphics);
			this.paintHangar(graphics);
			break;
		}
		case 8: {
			this.paintOptions(graphics);
			break;
		}
		case 9: {
			this.paintFrame(graphics);
			this.paintLanguageMenu(graphics);
			break;
		}
		case 10:
		case 11: {
			this.paintHelp(graphics);
			break;
		}
		case 14:
		case 19: {
			this.paintScene(graphics);
			this.paintShipList(graphics);
			break;
		}
		case 15:
		case 21: {
			this.paintScene(graphics);
			this.paintMap(graphics);
			break;
		}
		case 17: {
			this.paintScene(graphics);
			this.paintShipList(graphics);
			break;
		}
		case 20: {
			this.paintScene(graphics);
			this.paintUpgrades(graphics);
			break;
		}
		default:
			break;
		}
		// The popup body is drawn only once fully open. While it grows or shrinks, only the box
		// animation shows.
		if (this.isPopupOpen() && this.popupPhase == 1) {
			this.paintPopup(graphics);
		}
		// Softkeys are hidden while a panel or popup is animating, which is also when keyPressed
		// ignores or cannot use input.
		if (!this.isPhaseTransitioning() && !this.isPopupTransitioning()) {
			canvas.drawSoftkeys(graphics);
		}
	}
	
	private void paintSplash(final Graphics graphics) {
		this.paintBackground(graphics);
	}
	
	private void paintFirstLogo(final Graphics graphics) {
		final GameCanvas canvas = this.canvas;
		this.paintBackground(graphics);
		Sprites.draw(graphics, 0, 0, canvas.getCenterX(), canvas.getCenterY());
	}
	
	private void paintSecondLogo(final Graphics graphics) {
		this.paintBackground(graphics);
		Sprites.draw(graphics, 23, 0, 0, 0);
	}
	
	private void paintTitle(final Graphics graphics) {
		final GameCanvas canvas = this.canvas;
		final int textWidth = canvas.getWidth() - 20;
		this.paintBackground(graphics);
		// Wraps text 142 to the screen width less 20 pixels, then centres the block vertically: a
		// 40-pixel block on a 208-pixel screen starts at 84.
		canvas.prepareText(142, 1, textWidth);
		final int textHeight = GameCanvas.getLineCount() * GameCanvas.getFontHeight(1);
		final int textY = canvas.getHeight() - textHeight >> 1;
		GameCanvas.drawTextBlock(1, canvas.getCenterX(), textY, 17);
	}
	
	private void paintMainMenu(final Graphics graphics) {
		final GameCanvas canvas = this.canvas;
		this.paintFrame(graphics);
		// The selection highlight shows only when the box has arrived, the menu is active and no
		// popup covers it.
		canvas.drawMenu(graphics, MenuScreen.menuX, MenuScreen.menuY, this.menuItems, GameCanvas.isBoxReady() && this.phase == 1 && !this.isPopupOpen());
	}
	
	private void paintHangar(final Graphics graphics) {
		final GameCanvas canvas = this.canvas;
		this.paintHeader(graphics, false, false, true);
		canvas.drawMenu(graphics, MenuScreen.menuX, MenuScreen.menuY, this.hangarItems, GameCanvas.isBoxReady() && this.phase == 1);
		this.paintHint(graphics);
	}
	
	private void paintHint(final Graphics graphics) {
		final GameCanvas canvas = this.canvas;
		final int left = MenuScreen.panelLeft;
		// In the hangar the hint panel sits over the hint area; elsewhere it starts at the map
		// info top. Its height always comes from hintTop, so in the map it extends past the panel
		// bottom.
		final int top = (this.state == 7) ? MenuScreen.hintTop : MenuScreen.mapInfoTop;
		final int width = MenuScreen.panelRight - MenuScreen.panelLeft;
		final int height = MenuScreen.panelBottom - MenuScreen.hintTop;
		final int textOffset = 2 + Sprites.getWidth(33, 0) + 2;
		if (this.hintType != -1 && this.phase == 1 && GameCanvas.isBoxReady()) {
			canvas.drawPanel(graphics, -1, left, top, width, height);
			Sprites.drawAnimation(graphics, this.hintCursor, left + 2, top + 2);
			GameCanvas.drawTextSlotLines(1, left + textOffset, top + 2, 20, this.hintPage * this.hintLinesPerPage, this.hintLinesPerPage);
		}
	}
	
	private void paintOptions(final Graphics graphics) {
		final GameCanvas canvas = this.canvas;
		this.paintFrame(graphics);
		canvas.drawMenu(graphics, MenuScreen.menuX, MenuScreen.menuY, this.menuItems, false);
		canvas.drawOverlay(graphics, true);
		if (this.phase == 1) {
			// Same panel size as enterOptions uses for the box: widest item plus 12, and one
			// font-3 row per item plus padding and header.
			final int width = GameCanvas.getMaxItemWidth(3, this.optionItems) + 12;
			final int height = GameCanvas.getItemCount(this.optionItems) * GameCanvas.getFontHeight(3) + 12 + canvas.getPanelHeaderHeight();
			final int left = canvas.getWidth() - width >> 1;
			canvas.drawPanel(graphics, 22, left, MenuScreen.menuY - canvas.getPanelHeaderHeight() - 6, width, height);
			canvas.drawMenu(graphics, left + 6, MenuScreen.menuY, this.optionItems, true);
		}
	}
	
	private void paintHelp(final Graphics graphics) {
		final GameCanvas canvas = this.canvas;
		this.paintFrame(graphics);
		canvas.drawMenu(graphics, MenuScreen.menuX, MenuScreen.menuY, this.menuItems, false);
		canvas.drawOverlay(graphics, true);
		if (this.phase == 1) {
			canvas.drawScrollText(graphics);
		}
	}
	
	/**
	 * A ship past the unlock limit of the current tier cannot be selected unless cheat 0 is
	 * active. With limits {2, 4, 5, 6, 7}, tier 1 allows ships 0 to 4, so ship 5 is refused. Items
	 * that are not ships (-1) and a null list always pass.
	 */
	private boolean canSelect(final short[] array) {
		final GameCanvas canvas = this.canvas;
		if (array != null) {
			final byte ship = canvas.getShipForItem(GameCanvas.getSelectedItem(array));
			final int tier = canvas.getUnlockTier();
			if (ship != -1 && ship > MenuScreen.unlockLimits[tier] && !canvas.hasCheat(0)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Items that are not ships and a null list count as affordable. Otherwise the player's money
	 * must reach the ship's price.
	 */
	private boolean canAfford(final short[] array) {
		final GameCanvas canvas = this.canvas;
		if (array != null) {
			final int money = GameCanvas.getMoney();
			final byte ship = canvas.getShipForItem(GameCanvas.getSelectedItem(array));
			if (ship != -1 && money < canvas.getShipPrice(ship)) {
				return false;
			}
		}
		return true;
	}
	
	private void paintStats(final Graphics graphics, final int x, final int y) {
		this.paintStatBars(graphics, x, y);
	}
	
	private void paintStatBars(final Graphics graphics, final int x, final int y) {
		// Draws one row fewer than there are upgrade categories, and one fewer again in the shop:
		// with 5 categories that is 4 rows normally and 3 in state 17. Rows index statBars, which
		// has four rows.
		int count = GameCanvas.getUpgradeCategories().length - 1;
		--count;
		if (this.state != 17) {
			++count;
		}
		for (int i = 0; i < count; ++i) {
			final int rowY = y + GameCanvas.getFontHeight(1) * i;
			int label = 0;
			switch (i) {
			case 0: {
				label = 222;
				break;
			}
			case 1: {
				label = 223;
				break;
			}
			case 2: {
				label = 225;
				break;
			}
			case 3: {
				label = 224;
				break;
			}
			}
			this.paintStatBar(graphics, x, rowY, 4, 35, label, this.statBars[i][0], this.statBars[i][1], this.statBars[i][2]);
		}
	}
	
	private void paintStatBar(final Graphics graphics, final int x, final int y, final int height, final int width, final int label, final int baseValue, final int currentValue, final int upgradedValue) {
		final GameCanvas canvas = this.canvas;
		// Bars start after the width of label 223 plus 4 pixels, so every row lines up whichever
		// label it shows.
		final int barX = x + canvas.getTextWidth(223, 1) + 4;
		final int fixedWidth = width << 16;
		canvas.drawString(graphics, label, 1, x, y, 20);
		final int barY = y + 1;
		Sprites.setColor(graphics, 110);
		graphics.fillRect(barX, barY, width, height);
		Sprites.setColor(graphics, 102);
		// Fills are 16.16 fractions of the bar width. With width 35 and currentValue 32768 (one
		// half), the fill is 35 * 32768 >> 16 = 17 pixels.
		final int currentWidth = FixedMath.mul(currentValue, fixedWidth) >> 16;
		int upgradedWidth = FixedMath.mul(upgradedValue, fixedWidth) >> 16;
		// A pending upgrade always adds at least one visible pixel, even when the rounded widths
		// would match.
		if (upgradedValue > currentValue && upgradedWidth - currentWidth < 1) {
			upgradedWidth = currentWidth + 1;
		}
		// Layers go widest first: upgraded fill, then current, then base on top, so each shows
		// only where it goes beyond the next. A frame and a border finish the bar.
		graphics.fillRect(barX, barY, upgradedWidth, height);
		Sprites.setColor(graphics, 84);
		graphics.fillRect(barX, barY, currentWidth, height);
		Sprites.setColor(graphics, 89);
		graphics.fillRect(barX, barY, FixedMath.mul(baseValue, fixedWidth) >> 16, height);
		Sprites.setColor(graphics, 0);
		graphics.drawRect(barX - 1, barY - 1, width + 1, height + 1);
		Sprites.setColor(graphics, 112);
		graphics.fillRect(barX - 1, barY - 2, width + 2, 1);
		graphics.fillRect(barX - 2, barY - 1, 1, height + 2);
		graphics.fillRect(barX + width + 1, barY - 1, 1, height + 2);
		graphics.fillRect(barX - 1, barY + height + 1, width + 2, 1);
	}
	
	private void paintShipList(final Graphics graphics) {
		final GameCanvas canvas = this.canvas;
		final int width = canvas.getWidth();
		// The all-ships list (14) shows stats without money. The owned list shows both.
		if (this.state == 14) {
			this.paintHeader(graphics, true, false, false);
		}
		else {
			this.paintHeader(graphics, true, false, true);
		}
		// The list is drawn once the box has arrived, or while a popup is open, so it stays
		// visible behind shop and purchase popups.
		if ((GameCanvas.isBoxReady() && this.phase == 1) || this.popupPhase != -1) {
			// In the shop, an 11-pixel price row at the top pushes the list down. fitList
			// subtracts the same 11 pixels.
			final int headerOffset = (this.state == 17) ? 11 : 0;
			final int arrowWidth = Sprites.getWidth(79, 0);
			Sprites.setColor(graphics, 115);
			graphics.fillRect(MenuScreen.panelLeft, MenuScreen.listTop, MenuScreen.panelRight - MenuScreen.panelLeft, MenuScreen.listBottom - MenuScreen.listTop);
			GameCanvas.drawBar(graphics, MenuScreen.panelLeft, MenuScreen.listItemsTop, MenuScreen.panelRight - MenuScreen.panelLeft, 11, 4, 115, 117);
			Sprites.setColor(graphics, 114);
			graphics.fillRect(MenuScreen.panelLeft, MenuScreen.listTop, MenuScreen.panelRight - MenuScreen.panelLeft, 1);
			graphics.fillRect(MenuScreen.panelLeft, MenuScreen.listBottom - 1, MenuScreen.panelRight - MenuScreen.panelLeft, 1);
			// Scroll arrows appear only when the list holds more items than fit.
			if (GameCanvas.getItemCount(this.listItems) > GameCanvas.getVisibleCount(this.listItems)) {
				final int arrowX = width - 8 - arrowWidth;
				Sprites.draw(graphics, 79, 0, arrowX, MenuScreen.listItemsTop + headerOffset);
				Sprites.draw(graphics, 76, 0, arrowX, MenuScreen.listItemsBottom);
			}
			canvas.drawList(graphics, MenuScreen.textLeft, MenuScreen.listItemsTop + headerOffset, MenuScreen.listBottom - MenuScreen.listTop - headerOffset, this.listItems, width - MenuScreen.textLeft - 8 - arrowWidth);
			if (this.state == 17) {
				GameCanvas.drawText(this.priceText, 1, MenuScreen.textRight, MenuScreen.listItemsTop, 24);
				Sprites.setColor(graphics, 114);
				graphics.fillRect(MenuScreen.panelLeft, MenuScreen.listTop + headerOffset, MenuScreen.panelRight - MenuScreen.panelLeft, 1);
			}
		}
		// An unselectable ship gets the lock sprite over the scene in every list state except 14.
		if (!this.canSelect(this.listItems) && this.state != 14) {
			Sprites.draw(graphics, 8, 0, canvas.getCenterX(), canvas.getCenterY());
		}
	}
	
	// Finds the nearest map node in each of the four directions from the selected one.
	private void findNeighbours() {
		final GameCanvas canvas = this.canvas;
		final byte planetCount = canvas.getPlanetCount();
		final int[] point = MenuScreen.tempPoint;
		Sprites.getFramePosition(point, 70, MenuScreen.selectedPlanet, MenuScreen.selectedNode);
		final int originX = point[0];
		final int originY = point[1];
		// Each direction defaults to the current node, so a key with no node in its direction
		// leaves the selection unchanged.
		MenuScreen.upPlanet = MenuScreen.selectedPlanet;
		MenuScreen.rightPlanet = MenuScreen.selectedPlanet;
		MenuScreen.downPlanet = MenuScreen.selectedPlanet;
		MenuScreen.leftPlanet = MenuScreen.selectedPlanet;
		MenuScreen.upNode = MenuScreen.selectedNode;
		MenuScreen.rightNode = MenuScreen.selectedNode;
		MenuScreen.downNode = MenuScreen.selectedNode;
		MenuScreen.leftNode = MenuScreen.selectedNode;
		int downDistance = Integer.MAX_VALUE;
		int rightDistance = Integer.MAX_VALUE;
		int leftDistance = Integer.MAX_VALUE;
		int upDistance = Integer.MAX_VALUE;
		for (byte planet = 0; planet < planetCount; ++planet) {
			final byte nodeCount = canvas.getNodeCount(planet);
			for (byte node = 0; node < nodeCount; ++node) {
				Sprites.getFramePosition(point, 70, planet, node);
				// Each sum pair tests a 45-degree cone around one axis, with screen y growing
				// downward. Down needs dy > |dx|, right dx > |dy|, left -dx > |dy| and up -dy >
				// |dx|. For dx 3 and dy 10 both down sums are positive (13 and 7), so the node
				// competes for down at squared distance 109.
				final int dx = point[0] - originX;
				final int dy = point[1] - originY;
				final int distance = dx * dx + dy * dy;
				final int downA = dx + dy;
				final int downB = dy - dx;
				final int rightA = dx - dy;
				final int rightB = dx + dy;
				final int leftA = -dx - dy;
				final int leftB = dy - dx;
				final int upA = dx - dy;
				final int upB = -dx - dy;
				// distance > 0 excludes the selected node itself and any node drawn at the same
				// spot. The closest qualifying node wins each direction.
				if (downA > 0 && downB > 0 && distance < downDistance && distance > 0) {
					downDistance = distance;
					MenuScreen.downPlanet = planet;
					MenuScreen.downNode = node;
				}
				if (rightA > 0 && rightB > 0 && distance < rightDistance && distance > 0) {
					rightDistance = distance;
					MenuScreen.rightPlanet = planet;
					MenuScreen.rightNode = node;
				}
				if (leftA > 0 && leftB > 0 && distance < leftDistance && distance > 0) {
					leftDistance = distance;
					MenuScreen.leftPlanet = planet;
					MenuScreen.leftNode = node;
				}
				if (upA > 0 && upB > 0 && distance < upDistance && distance > 0) {
					upDistance = distance;
					MenuScreen.upPlanet = planet;
					MenuScreen.upNode = node;
				}
			}
		}
	}
	
	/**
	 * Planet 0 never counts as behind an unfinished planet. Any later planet does until the last
	 * node of the planet before it is completed.
	 */
	private boolean isPreviousPlanetUnfinished(final byte planet) {
		final GameCanvas canvas = this.canvas;
		final int previous = planet - 1;
		if (previous < 0) {
			return false;
		}
		if (!GameCanvas.isNodeCompleted((byte)(previous), (byte)(canvas.getNodeCount((byte)(previous)) - 1))) {
			return true;
		}
		return false;
	}
	
	private boolean isNodeLocked(final byte planet, final byte node) {
		final GameCanvas canvas = this.canvas;
		boolean locked = false;
		// In state 15 only completed nodes and the very first node are open. Elsewhere a node is
		// locked when its planet is locked, or when it is type 7 and its planet is not cleared.
		// Cheat 0 overrides both.
		if (this.state == 15) {
			if (planet == 0 && node == 0) {
				locked = false;
			}
			else {
				locked = !GameCanvas.isNodeCompleted(planet, node);
			}
		}
		else if (canvas.isPlanetLocked(planet) || (canvas.getNodeType(planet, node) == 7 && !canvas.isPlanetCleared(planet))) {
			locked = true;
		}
		if (canvas.hasCheat(0)) {
			locked = false;
		}
		return locked;
	}
	
	private void paintMap(final Graphics graphics) {
		final GameCanvas canvas = this.canvas;
		final byte planet = MenuScreen.selectedPlanet;
		final byte node = MenuScreen.selectedNode;
		final int mapWidth = MenuScreen.mapRight - MenuScreen.mapLeft;
		this.paintHeader(graphics, false, false, this.state != 15);
		if (GameCanvas.isBoxReady() && this.phase == 1) {
			Sprites.setColor(graphics, 115);
			graphics.fillRect(MenuScreen.panelLeft, MenuScreen.contentTop, MenuScreen.panelRight - MenuScreen.panelLeft, MenuScreen.panelBottom - MenuScreen.contentTop);
			Sprites.setColor(graphics, 114);
			graphics.fillRect(MenuScreen.panelLeft, MenuScreen.contentTop, MenuScreen.panelRight - MenuScreen.panelLeft, 1);
			graphics.fillRect(MenuScreen.panelLeft, MenuScreen.panelBottom - 1, MenuScreen.panelRight - MenuScreen.panelLeft, 1);
			graphics.setColor(-16312286);
			graphics.fillRect(MenuScreen.mapLeft, MenuScreen.mapTop, mapWidth, MenuScreen.mapBottom - MenuScreen.mapTop);
			final int clipX = graphics.getClipX();
			final int clipY = graphics.getClipY();
			final int clipWidth = graphics.getClipWidth();
			final int clipHeight = graphics.getClipHeight();
			// The map is clipped to its frame, and the caller's clip is restored after drawing.
			graphics.setClip(MenuScreen.mapLeft, MenuScreen.mapTop, mapWidth, MenuScreen.mapBottom - MenuScreen.mapTop);
			final int[] point = MenuScreen.tempPoint;
			// Puts the scroll point at the map centre. With mapLeft 14, width 148 and mapScrollX
			// 100, originX is 14 - 100 + 74 = -12, and every tile and node is offset from there.
			final int originX = MenuScreen.mapLeft - MenuScreen.mapScrollX + (mapWidth >> 1);
			final int originY = MenuScreen.mapTop - MenuScreen.mapScrollY + (MenuScreen.mapBottom - MenuScreen.mapTop >> 1);
			for (int i = 0; i < MenuScreen.mapTiles.length; ++i) {
				for (int j = 0; j < MenuScreen.mapTiles[0].length; ++j) {
					Sprites.draw(graphics, 73, MenuScreen.mapTiles[i][j], originX + j * 16, originY + i * 16);
				}
			}
			// Planets behind an unfinished planet use the second set of frames (index +
			// planetCount) and are drawn first. Open planets are drawn next, and the selected
			// planet is drawn last so it lands on top.
			for (byte i = 0; i < canvas.getPlanetCount(); ++i) {
				if (this.isPreviousPlanetUnfinished(i) && i != MenuScreen.selectedPlanet) {
					Sprites.draw(graphics, 70, i + canvas.getPlanetCount(), originX, originY);
				}
			}
			for (byte i = 0; i < canvas.getPlanetCount(); ++i) {
				if (!this.isPreviousPlanetUnfinished(i) && i != MenuScreen.selectedPlanet) {
					Sprites.draw(graphics, 70, i, originX, originY);
				}
			}
			final byte frameOffset = this.isPreviousPlanetUnfinished(MenuScreen.selectedPlanet) ? canvas.getPlanetCount() : 0;
			Sprites.draw(graphics, 70, MenuScreen.selectedPlanet + frameOffset, originX, originY);
			// The selected planet gets an outline from four copies shifted one pixel. It is steady
			// normally and blinks on a 400 ms cycle while a hint shows.
			if (this.hintType == -1 || this.phaseTime % 400 > 200) {
				Sprites.draw(graphics, 70, MenuScreen.selectedPlanet + frameOffset, originX + 1, originY);
				Sprites.draw(graphics, 70, MenuScreen.selectedPlanet + frameOffset, originX - 1, originY);
				Sprites.draw(graphics, 70, MenuScreen.selectedPlanet + frameOffset, originX, originY + 1);
				Sprites.draw(graphics, 70, MenuScreen.selectedPlanet + frameOffset, originX, originY - 1);
			}
			for (byte i = 0; i < canvas.getPlanetCount(); ++i) {
				for (int j = 0; j < canvas.getNodeCount(i); ++j) {
					// Node frames: 1 for a regular node, 3 for a planet's last node, plus one when
					// completed, and 0 when locked. A completed last node therefore uses frame 4.
					int frame = 1;
					Sprites.getFramePosition(point, 70, i, j);
					if (j == canvas.getNodeCount(i) - 1) {
						frame = 3;
					}
					if (GameCanvas.isNodeCompleted(i, j)) {
						++frame;
					}
					if (this.isNodeLocked(i, (byte)(j))) {
						frame = 0;
					}
					// A node is hidden only in the off half of each 400 ms cycle. That needs a
					// hint or blinkLastNodes, a node that is unlocked, on the selected planet,
					// frame 3 when blinking last nodes and frame 1 when blinking new nodes.
					// Everything else is always drawn.
					if (((this.hintType == -1 && !MenuScreen.blinkLastNodes) || frame == 0 || i != MenuScreen.selectedPlanet || (MenuScreen.blinkLastNodes && frame != 3) || (MenuScreen.blinkNewNodes && frame != 1)) || this.phaseTime % 400 > 200) {
						Sprites.draw(graphics, 72, frame, originX + point[0], originY + point[1]);
					}
				}
			}
			Sprites.getFramePosition(point, 70, planet, node);
			// The node cursor is hidden while a hint has the player's attention.
			if (this.hintType == -1) {
				this.nodeCursor.draw(graphics, originX + point[0], originY + point[1]);
			}
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			Sprites.setColor(graphics, 112);
			graphics.fillRect(MenuScreen.mapLeft, MenuScreen.mapTop - 1, mapWidth, 1);
			graphics.fillRect(MenuScreen.mapLeft, MenuScreen.mapBottom, mapWidth, 1);
			graphics.fillRect(MenuScreen.mapLeft - 1, MenuScreen.mapTop, 1, MenuScreen.mapBottom - MenuScreen.mapTop);
			graphics.fillRect(MenuScreen.mapLeft + mapWidth, MenuScreen.mapTop, 1, MenuScreen.mapBottom - MenuScreen.mapTop);
			// Info rows are 11 pixels apart and appear by node type. Types 0, 1, 2 and 7 show a
			// length row, types 3, 4 and 5 a target row, types 0 and 2 a multiplier row, and every
			// type a reward row whose label depends on the type.
			int rowY = MenuScreen.mapDetailsTop + 2;
			Sprites.setColor(graphics, 114);
			graphics.fillRect(MenuScreen.panelLeft, MenuScreen.mapInfoDivider, MenuScreen.panelRight - MenuScreen.panelLeft, 1);
			GameCanvas.drawBar(graphics, MenuScreen.panelLeft, MenuScreen.mapDetailsTop, MenuScreen.panelRight - MenuScreen.panelLeft, 11, 3, 117, 115);
			final byte nodeType = canvas.getNodeType(planet, node);
			final short typeName = GameCanvas.getNodeTypeName(nodeType);
			final int left = MenuScreen.textLeft;
			final int right = MenuScreen.textRight;
			final int unitWidth = canvas.getTextWidth(18, 1);
			final int iconX = left;
			final int iconWidth = Sprites.getWidth(68, 1);
			// Sprite 68 frame 1 is the icon base, with a per-type frame (2 + type) drawn over it.
			Sprites.draw(graphics, 68, 1, iconX, MenuScreen.mapInfoTop);
			Sprites.draw(graphics, 68, 2 + nodeType, iconX, MenuScreen.mapInfoTop);
			canvas.drawString(graphics, canvas.getPlanetName(planet), 3, iconX + iconWidth + 2, MenuScreen.mapInfoTop, 20);
			canvas.drawString(graphics, typeName, 1, iconX + iconWidth + 2, MenuScreen.mapInfoTop + GameCanvas.getFontHeight(3), 20);
			if (this.isNodeLocked(MenuScreen.selectedPlanet, MenuScreen.selectedNode)) {
				Sprites.draw(graphics, 74, 0, right - Sprites.getWidth(74, 0), MenuScreen.mapInfoTop + 11);
			}
			if (nodeType == 0 || nodeType == 2 || nodeType == 1 || nodeType == 7) {
				canvas.drawString(graphics, 17, 1, left, rowY, 20);
				GameCanvas.drawText(this.lengthText, 1, right - unitWidth, rowY, 24);
				canvas.drawString(graphics, 18, 1, right, rowY, 24);
				rowY += 11;
			}
			if (nodeType == 4) {
				canvas.drawString(graphics, 241, 1, left, rowY, 20);
				GameCanvas.drawText(this.levelTargetText, 1, right, rowY, 24);
				rowY += 11;
			}
			if (nodeType == 5) {
				canvas.drawString(graphics, 242, 1, left, rowY, 20);
				GameCanvas.drawText(this.levelTargetText, 1, right, rowY, 24);
				rowY += 11;
			}
			if (nodeType == 3) {
				canvas.drawString(graphics, 243, 1, left, rowY, 20);
				GameCanvas.drawText(this.levelTargetText, 1, right, rowY, 24);
				rowY += 11;
			}
			if (nodeType == 0 || nodeType == 2) {
				canvas.drawString(graphics, 33, 1, left, rowY, 20);
				GameCanvas.drawText(this.levelTargetText, 1, right, rowY, 24);
				rowY += 11;
			}
			if (nodeType == 5) {
				canvas.drawString(graphics, 75, 1, left, rowY, 20);
				GameCanvas.drawText(this.rewardText, 1, right, rowY, 24);
			}
			else if (nodeType == 4) {
				canvas.drawString(graphics, 76, 1, left, rowY, 20);
				GameCanvas.drawText(this.rewardText, 1, right, rowY, 24);
			}
			else {
				canvas.drawString(graphics, 77, 1, left, rowY, 20);
				GameCanvas.drawText(this.rewardText, 1, right, rowY, 24);
			}
			GameCanvas.drawText(this.recordText, 1, right, MenuScreen.mapInfoTop, 24);
		}
		this.paintHint(graphics);
	}
	
	private void applyCheats() {
		final GameCanvas canvas = this.canvas;
		// Cheat 1 is one-shot: it adds money once, refreshes the money text and the shown shop
		// model, then clears itself.
		if (canvas.hasCheat(1)) {
			GameCanvas.addMoney(1000000);
			this.updateMoneyText();
			if (this.state == 17 && this.canAfford(this.listItems)) {
				this.loadNodesAt(canvas.getShipForItem(GameCanvas.getSelectedItem(this.listItems)));
			}
			canvas.clearCheat(1);
		}
		// Softkeys are rebuilt on every update while any cheat flag is set, because cheat 0 is
		// never cleared here.
		this.updateSoftkeys();
	}
	
	private void updateMoneyText() {
		final GameCanvas canvas = this.canvas;
		canvas.formatAmount(GameCanvas.getMoney(), this.moneyText);
	}
	
	private void paintHeader(final Graphics graphics, final boolean showStats, final boolean showShipName, final boolean showMoney) {
		final GameCanvas canvas = this.canvas;
		final int width = canvas.getWidth();
		final int headerHeight = MenuScreen.headerBottom - MenuScreen.headerTop;
		final int centerY = MenuScreen.headerTop + (headerHeight >> 1);
		int progress = 65536;
		int barHeight = headerHeight;
		int dividerX = MenuScreen.headerDivider;
		int moneyRight = MenuScreen.panelRight;
		// progress is a 16.16 fraction. While entering it rises between 400 and 800 ms, and while
		// leaving it falls over the first 400 ms. At other times it stays at 65536, a fully shown
		// header.
		if (this.phase == 0) {
			progress = FixedMath.progress(400, 800, this.phaseTime);
		}
		else if (this.phase == 2) {
			progress = 65536 - FixedMath.progress(0, 400, this.phaseTime);
		}
		// The header bar shrinks to nothing only when moving to or from the main menu. Between
		// hangar screens it stays in place, and only the title, money and stats slide.
		if ((this.nextState == 6 && this.phase == 2) || (this.phase == 0 && this.previousState == 6)) {
			barHeight = FixedMath.mul(headerHeight, progress);
			dividerX = FixedMath.mul(MenuScreen.headerDivider, progress);
			moneyRight = MenuScreen.panelRight + (MenuScreen.headerSlide - FixedMath.mul(MenuScreen.headerSlide, progress));
		}
		// Stats and money slide in from headerSlide pixels past the right edge. The title slides
		// from -headerDivider to panelLeft: at progress 32768 with headerDivider 84 it is at -84 +
		// 46 = -38.
		final int statsRight = MenuScreen.panelRight + (MenuScreen.headerSlide - FixedMath.mul(MenuScreen.headerSlide, progress));
		final int titleX = -MenuScreen.headerDivider + FixedMath.mul(MenuScreen.panelLeft + MenuScreen.headerDivider, progress);
		if (barHeight > 0) {
			final int halfHeight = barHeight >> 1;
			Sprites.setColor(graphics, 110);
			graphics.fillRect(0, centerY - halfHeight, width, barHeight);
			Sprites.setColor(graphics, 100);
			graphics.fillRect(dividerX, centerY - halfHeight, 2, barHeight);
			Sprites.setColor(graphics, 112);
			graphics.fillRect(0, centerY - halfHeight, width, 1);
			graphics.fillRect(0, centerY + halfHeight, width, 1);
		}
		GameCanvas.drawTextSlot(0, 3, titleX, MenuScreen.headerTop + 2, 20);
		if (showMoney) {
			// The money label is built in a temporary buffer each paint and returned straight
			// after drawing.
			final TextBuffer label = GameCanvas.obtainText();
			canvas.appendText(label, 93);
			canvas.appendText(label, 80);
			GameCanvas.appendString(label, " ");
			GameCanvas.drawText(label, 1, moneyRight - 20, MenuScreen.headerTop + 2 + 1, 24);
			GameCanvas.drawText(this.moneyText, 1, moneyRight - 20, MenuScreen.headerTop + 2 + 10, 24);
			GameCanvas.releaseText(label);
		}
		if (showStats) {
			this.paintStats(graphics, statsRight - 60, MenuScreen.contentTop);
		}
		if (showShipName) {
			final short description = canvas.getShipDescription(GameCanvas.getSelectedShip());
			final short name = canvas.getShipItemId(GameCanvas.getSelectedShip());
			canvas.drawString(graphics, description, 1, titleX, MenuScreen.contentTop, 20);
			canvas.drawString(graphics, name, 1, titleX, MenuScreen.contentTop + GameCanvas.getFontHeight(1), 20);
		}
	}
	
	private void paintScene(final Graphics graphics) {
		final int x = MenuScreen.viewportX;
		final int y = MenuScreen.viewportY;
		final int width = MenuScreen.viewportWidth;
		final int height = MenuScreen.viewportHeight;
		final GameCanvas canvas = this.canvas;
		final Graphics3D g3d = canvas.g3d;
		// Renders nodeGroups[0] through the camera, so loadNodes must already have set nodeGroups.
		// The finally block releases the Graphics3D target even if rendering throws, because an
		// M3G target stays bound until releaseTarget.
		try {
			g3d.bindTarget(graphics);
			g3d.setViewport(x, y, width, height);
			// The projection is re-applied every paint with 50 and 75 shifted into 16.16 and a
			// near value of 6553, about 0.1, matching the values initScene sets.
			GameCanvas.setPerspective(this.camera, 50 << 16, MenuScreen.aspectRatio, 6553, 75 << 16);
			g3d.setCamera(this.camera, this.cameraTransform);
			this.background.setColorClearEnable(true);
			this.background.setDepthClearEnable(true);
			g3d.clear(this.background);
			g3d.render(this.nodeGroups[0], null);
		}
		finally {
			g3d.releaseTarget();
		}
	}
	
	/**
	 * True while a hint panel is up in the hangar (7) or the map (21). keyPressed then sends keys
	 * to hint paging, and updateSoftkeys offers only the page key.
	 */
	private boolean isHintVisible() {
		if ((this.hintType != -1 && this.state == 7) || (this.hintType != -1 && this.state == 21)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Each page key press turns a page. When the page would pass the end, it stays on the last
	 * page, the cursor plays closing animation 36, and hintType becomes 4 so further presses do
	 * nothing. With 3 pages, the third press triggers the close.
	 */
	private void handleHintKey(final int keyCode, final int action) {
		if (this.isKey(keyCode, action, 4128, 8)) {
			if (++this.hintPage >= this.hintPageCount && this.hintType != 4) {
				this.hintPage = this.hintPageCount - 1;
				this.hintCursor.play(36, true, false);
				this.hintType = 4;
			}
		}
	}
	
	private void paintUpgrades(final Graphics graphics) {
		final GameCanvas canvas = this.canvas;
		// The selected category picks both the highlighted icon and the upgrade name and cost
		// shown below.
		final short category = GameCanvas.getSelectedIndex(this.categoryItems);
		final int iconWidth = Sprites.getWidth(24, 0);
		final int iconHeight = Sprites.getHeight(24, 0);
		final byte ship = GameCanvas.getSelectedShip();
		this.paintHeader(graphics, true, false, true);
		if ((GameCanvas.isBoxReady() && this.phase == 1) || this.popupPhase != -1) {
			Sprites.setColor(graphics, 115);
			graphics.fillRect(MenuScreen.panelLeft, MenuScreen.upgradeTop, MenuScreen.panelRight - MenuScreen.panelLeft, MenuScreen.upgradeBarTop - MenuScreen.upgradeTop);
			graphics.fillRect(MenuScreen.panelLeft, MenuScreen.upgradeBottomTop, MenuScreen.panelRight - MenuScreen.panelLeft, MenuScreen.panelBottom - MenuScreen.upgradeBottomTop);
			Sprites.setColor(graphics, 114);
			graphics.fillRect(MenuScreen.panelLeft, MenuScreen.upgradeTop, MenuScreen.panelRight - MenuScreen.panelLeft, 1);
			graphics.fillRect(MenuScreen.panelLeft, MenuScreen.panelBottom - 1, MenuScreen.panelRight - MenuScreen.panelLeft, 1);
			Sprites.setColor(graphics, 110);
			graphics.fillRect(MenuScreen.panelLeft, MenuScreen.upgradeBarTop, MenuScreen.panelRight - MenuScreen.panelLeft, MenuScreen.upgradeInfoTop - MenuScreen.upgradeBarTop);
			GameCanvas.drawBar(graphics, MenuScreen.panelLeft, MenuScreen.upgradeInfoTop, MenuScreen.panelRight - MenuScreen.panelLeft, 11, 2, 117, 115);
			canvas.drawString(graphics, GameCanvas.getSelectedItem(this.categoryItems), 3, MenuScreen.textLeft, MenuScreen.upgradeTop + 2, 20);
			Sprites.draw(graphics, 77, 0, MenuScreen.panelLeft, MenuScreen.upgradeBarTop + (iconHeight >> 1));
			Sprites.draw(graphics, 78, 0, MenuScreen.textLeft + 1 + (iconWidth + 1) * 5, MenuScreen.upgradeBarTop + (iconHeight >> 1));
			// Five category icons sit side by side. Each has a row of 3-pixel pips, one per
			// upgrade level, filled up to the ship's current level.
			for (int i = 0; i < 5; ++i) {
				final int iconX = MenuScreen.textLeft + i * (iconWidth + 1);
				Sprites.draw(graphics, 24, (i == category) ? 1 : 0, iconX, MenuScreen.upgradeBarTop + 2);
				Sprites.draw(graphics, 24, i + 2, iconX, MenuScreen.upgradeBarTop + 2);
				final int length = GameCanvas.getUpgradeNames()[i].length;
				final byte level = GameCanvas.getUpgradeLevel(GameCanvas.getSelectedShip(), i);
				for (int j = 0; j < length; ++j) {
					if (j <= level - 1) {
						Sprites.setColor(graphics, 100);
					}
					else {
						Sprites.setColor(graphics, 112);
					}
					graphics.fillRect(2 + iconX + j * 5, MenuScreen.upgradeBarTop + 2 + iconHeight + 1, 3, 3);
				}
			}
			// Cost and name are read only while upgrades remain, because at the top level the
			// level index would point past the end of the cost and name tables. A finished
			// category shows text 245 instead.
			if (this.getRemainingUpgrades() > 0) {
				final int[][] costs = GameCanvas.getUpgradeCosts();
				final byte level = GameCanvas.getUpgradeLevel(ship, category);
				final int costFactor = canvas.getCostFactor(ship);
				// The price is the table cost for the next level scaled by the ship's cost factor,
				// the same sum confirmSelection checks against money.
				final int cost = FixedMath.mul(costs[category][level], costFactor);
				canvas.drawString(graphics, 244, 1, MenuScreen.textLeft, MenuScreen.upgradeInfoTop + 1, 20);
				canvas.drawString(graphics, GameCanvas.getUpgradeNames()[category][level], 1, MenuScreen.textLeft, MenuScreen.upgradeInfoTop + 11 + 1, 20);
				final TextBuffer costText = GameCanvas.obtainText();
				canvas.formatAmount(cost, costText);
				GameCanvas.drawText(costText, 1, MenuScreen.textRight, MenuScreen.upgradeInfoTop + 11 + 1, 12);
				GameCanvas.releaseText(costText);
			}
			else {
				canvas.drawString(graphics, 245, 1, MenuScreen.textLeft, MenuScreen.upgradeInfoTop + 1, 20);
			}
		}
	}
	
	private void paintPopup(final Graphics graphics) {
		final GameCanvas canvas = this.canvas;
		final int width = canvas.getWidth();
		final int leading = GameCanvas.getFontLeading(0);
		final int lineHeight = GameCanvas.getFontHeight(0);
		final int height = GameCanvas.getSlotLineCount(1) * lineHeight - leading + 12;
		final int top = canvas.getHeight() - height >> 1;
		canvas.drawOverlay(graphics, true);
		// The panel follows the animated GameCanvas box, inset by one pixel, with a one-pixel
		// border in colour 112, so it grows and shrinks with the box.
		final int boxX = GameCanvas.getBoxX() + 1;
		final int boxY = GameCanvas.getBoxY() + 1;
		final int boxWidth = GameCanvas.getBoxWidth() - 2;
		final int boxHeight = GameCanvas.getBoxHeight() - 2;
		Sprites.setColor(graphics, 112);
		graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
		Sprites.setColor(graphics, 110);
		graphics.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
		if (this.popupPhase == 1) {
			GameCanvas.drawTextSlot(1, 0, width >> 1, top + 6, 17);
		}
	}
	
	public final void keyPressed(final int keyCode, final int action) {
		final GameCanvas canvas = this.canvas;
		// Keys are routed in priority order: an open popup first, then nothing while a panel
		// animates, then hint paging, and only then the state's own handling.
		if (this.isPopupOpen()) {
			this.handlePopupKey(keyCode, action);
			return;
		}
		if (this.isPhaseTransitioning()) {
			return;
		}
		if (this.isHintVisible()) {
			this.handleHintKey(keyCode, action);
			return;
		}
		switch (this.state) {
		case 0:
		case 9: {
			this.handleLanguageKey(keyCode, action);
			return;
		}
		case 6:
		case 7:
		case 8: {
			short[] array = this.menuItems;
			if (this.state == 6) {
				array = this.menuItems;
			}
			else if (this.state == 7) {
				array = this.hangarItems;
			}
			else if (this.state == 8) {
				array = this.optionItems;
			}
			// Up and down move the selection. In the main menu and hangar the box follows the
			// item, while the options panel has no moving box.
			if (this.isKey(keyCode, action, 8196, 0)) {
				GameCanvas.selectPrevious(array);
				if (this.state != 8) {
					this.focusMenuItem(array);
					return;
				}
				break;
			}
			if (this.isKey(keyCode, action, 16640, 0)) {
				GameCanvas.selectNext(array);
				if (this.state != 8) {
					this.focusMenuItem(array);
					return;
				}
				break;
			}
			if (this.isKey(keyCode, action, 4128, 16)) {
				this.confirmSelection();
				return;
			}
			// goBack only queues the new state, so state is still 7 here and the hangar box can be
			// sent toward the submenu as the menu leaves.
			if (this.isKey(keyCode, action, 0, 68)) {
				this.goBack();
				if (this.state == 7) {
					this.focusSubmenuItem(array, MenuScreen.panelLeft, MenuScreen.submenuY);
					return;
				}
			}
			break;
		}
		case 10:
		case 11: {
			// Help and about pages pass every key to the scroller, and the back key returns to the
			// main menu.
			canvas.scrollText(keyCode);
			if (this.isKey(keyCode, action, 0, 4)) {
				this.changeState((byte)(6));
			}
			break;
		}
		case 14:
		case 19: {
			this.handleShipListKey(keyCode, action);
			return;
		}
		case 15:
		case 21: {
			this.handleMapKey(keyCode, action);
			return;
		}
		case 17: {
			this.handleShopKey(keyCode, action);
			return;
		}
		case 20: {
			this.handleUpgradeKey(keyCode, action);
			return;
		}
		default:
			break;
		}
	}
	
	private final void playBackSound() {
		canvas.sound.play(7);
	}
	
	private void confirmSelection() {
		final GameCanvas canvas = this.canvas;
		switch (this.state) {
		case 6: {
			// Main menu items are text ids. 14 asks to quit, 19 opens the all-ships list, 20 the
			// hangar, 21 starts a new game (asking first if a save exists), 22 the options, 24 and
			// 25 the two scrolling pages, and 26 the extra service.
			switch (GameCanvas.getSelectedItem(this.menuItems)) {
			case 14: {
				this.showPopup((byte)(8));
				break;
			}
			case 19: {
				this.resetCamera();
				canvas.startFade(200);
				GameCanvas.playMenuSound();
				this.changeState((byte)(14));
				return;
			}
			case 20: {
				this.resetCamera();
				canvas.startFade(200);
				GameCanvas.playMenuSound();
				canvas.currentShip = GameCanvas.getSelectedShip();
				this.changeState((byte)(7));
				return;
			}
			case 21: {
				this.resetCamera();
				if (GameCanvas.hasSaveGame()) {
					this.showPopup((byte)(1));
					return;
				}
				this.startNewGame();
				return;
			}
			case 22: {
				this.changeState((byte)(8));
				return;
			}
			case 24: {
				this.changeState((byte)(11));
				return;
			}
			case 25: {
				this.changeState((byte)(10));
				return;
			}
			case 26: {
				this.changeState((byte)(12));
				return;
			}
			default: {
				break;
			}
			}
			return;
		}
		case 7: {
			// Hangar items are text ids mapped onto the ship list (19), upgrades (20), map (21)
			// and shop (17). Whichever is chosen, the menu slides off to the left over 400 ms.
			switch (GameCanvas.getSelectedItem(this.hangarItems)) {
			case 27: {
				this.changeState((byte)(19));
				break;
			}
			case 28: {
				this.changeState((byte)(20));
				break;
			}
			case 29: {
				this.changeState((byte)(21));
				break;
			}
			case 101: {
				this.changeState((byte)(17));
				break;
			}
			}
			slideMenuTo(MenuScreen.textLeft - canvas.getWidth(), MenuScreen.submenuY, 400);
			this.focusSubmenuItem(this.hangarItems, MenuScreen.textLeft, MenuScreen.submenuY);
			return;
		}
		case 8: {
			// Option toggles flip the stored setting and then copy the real result back into the
			// check mark. Vibration gives a 400 ms buzz as feedback, and settings are saved after
			// every choice here.
			final short item = GameCanvas.getSelectedItem(this.optionItems);
			final short index = GameCanvas.getSelectedIndex(this.optionItems);
			switch (item) {
			case 1: {
				this.changeState((byte)(9));
				break;
			}
			case 60: {
				final SoundPlayer sound = canvas.sound;
				sound.setEnabled(!GameCanvas.isItemChecked(this.optionItems, index));
				GameCanvas.setItemChecked(this.optionItems, index, sound.enabled);
				break;
			}
			case 61: {
				GameCanvas.setVibrationEnabled(!GameCanvas.isItemChecked(this.optionItems, index));
				canvas.vibrate(400);
				GameCanvas.setItemChecked(this.optionItems, index, GameCanvas.isVibrationEnabled());
				break;
			}
			case 62: {
				GameCanvas.setExtraOption(!GameCanvas.isItemChecked(this.optionItems, index));
				GameCanvas.setItemChecked(this.optionItems, index, GameCanvas.isExtraOption());
				break;
			}
			case 63: {
				this.showPopup((byte)(5));
				break;
			}
			case 143: {
				this.showPopup((byte)(2));
				break;
			}
			}
			canvas.saveSettings();
			return;
		}
		case 14: {
			// The all-ships list starts a level with the highlighted ship, even one the player
			// does not own.
			canvas.currentShip = canvas.getShipForItem(GameCanvas.getSelectedItem(this.listItems));
			this.startLevel(2, false);
			return;
		}
		case 15: {
			this.startLevel(2, false);
			return;
		}
		case 17: {
			// Buying asks for confirmation (popup 9) when affordable. Otherwise popup 7 reports
			// the shortage.
			if (this.canAfford(this.listItems)) {
				this.showPopup((byte)(9));
				return;
			}
			this.showPopup((byte)(7));
			return;
		}
		case 19: {
			// Picking from the owned list makes that ship current and selected and saves at once.
			final byte ship = canvas.getShipForItem(GameCanvas.getSelectedItem(this.listItems));
			canvas.currentShip = ship;
			GameCanvas.setSelectedShip(ship);
			canvas.save();
			this.changeState((byte)(7));
			return;
		}
		case 20: {
			// The next upgrade's cost is compared with money to choose between the purchase
			// question (4) and the shortage notice (7).
			final short category = GameCanvas.getSelectedIndex(this.categoryItems);
			final byte ship = GameCanvas.getSelectedShip();
			final byte level = GameCanvas.getUpgradeLevel(ship, category);
			final int cost = FixedMath.mul(GameCanvas.getUpgradeCosts()[category][level], canvas.getCostFactor(ship));
			if (GameCanvas.getMoney() < cost) {
				this.showPopup((byte)(7));
				return;
			}
			this.showPopup((byte)(4));
			return;
		}
		case 21: {
			this.startLevel(3, false);
			break;
		}
		}
	}
	
	private void goBack() {
		final Displayable canvas = this.canvas;
		// The back sound plays for every state, including the main menu, where back opens the quit
		// question.
		this.playBackSound();
		switch (this.state) {
		case 6: {
			this.showPopup((byte)(8));
			return;
		}
		// Leaving the hangar or the all-ships list slides the menu off to the left as the main
		// menu is queued.
		case 7:
		case 14: {
			GameCanvas.playMenuSound();
			slideMenuTo(MenuScreen.textLeft - canvas.getWidth(), MenuScreen.submenuY, 400);
			this.changeState((byte)(6));
			return;
		}
		case 8: {
			this.changeState((byte)(6));
			return;
		}
		case 15: {
			this.changeState((byte)(14));
			return;
		}
		case 17:
		case 19: {
			this.changeState((byte)(7));
			return;
		}
		case 20: {
			this.changeState((byte)(7));
			return;
		}
		case 21: {
			this.changeState((byte)(7));
			break;
		}
		default: {
			break;
		}
		}
	}
	
	private void handlePopupKey(final int keyCode, final int action) {
		final GameCanvas canvas = this.canvas;
		boolean handled = false;
		boolean accepted = false;
		// Popup keys count only once the popup is fully open. Confirm means yes and the back key
		// means no, and any other key is ignored.
		if (this.popupPhase != 1) {
			return;
		}
		if (this.isKey(keyCode, action, 4128, 128)) {
			accepted = true;
			handled = true;
		}
		else if (this.isKey(keyCode, action, 0, 260)) {
			accepted = false;
			handled = true;
		}
		if (handled) {
			switch (this.popupType) {
			// Popup 0 is the first-run question whose answer turns sound on or off.
			case 0: {
				canvas.sound.setEnabled(accepted);
				break;
			}
			case 1: {
				if (accepted) {
					this.startNewGame();
				}
				break;
			}
			case 2: {
				if (accepted) {
					canvas.resetProgress();
					canvas.save();
				}
				this.enterOptions();
				break;
			}
			// Popup 3 resumes the last level, on the map or through the ship route, or on refusal
			// returns to the screen it came from.
			case 3: {
				if (accepted) {
					if (canvas.wasOnMap()) {
						this.startLevel(3, true);
					}
					else {
						this.startLevel(2, true);
					}
				}
				else if (canvas.wasOnMap()) {
					this.changeState((byte)(7));
				}
				else {
					this.changeState((byte)(6));
				}
				break;
			}
			// Popup 4 buys one level of the selected upgrade, saves, and refreshes the stat bars
			// and money. Either answer sends the box back over the upgrade panel.
			case 4: {
				if (accepted) {
					final byte ship = GameCanvas.getSelectedShip();
					final short category = GameCanvas.getSelectedIndex(this.categoryItems);
					canvas.setUpgradeLevel(ship, category, GameCanvas.getUpgradeLevel(ship, category) + 1);
					canvas.save();
					this.updateStatBars(GameCanvas.getSelectedShip());
					this.updateMoneyText();
				}
				canvas.moveBox(MenuScreen.panelLeft - 1, MenuScreen.upgradeTop - 1, MenuScreen.panelRight + 1, MenuScreen.panelBottom + 1, 200);
				break;
			}
			// Popups 5 and 6 start the tutorial level (mode 0) on yes, with the box filling the
			// screen. Popup 5 returns to options on no.
			case 5: {
				if (accepted) {
					canvas.moveBox(-1, -1, canvas.getWidth() + 1, canvas.getHeight() + 1, 200);
					this.startLevel(0, false);
				}
				else {
					this.enterOptions();
				}
				break;
			}
			case 6: {
				if (accepted) {
					canvas.moveBox(-1, -1, canvas.getWidth() + 1, canvas.getHeight() + 1, 200);
					this.startLevel(0, false);
				}
				break;
			}
			// The shortage notice only reopens the panel it covered.
			case 7: {
				switch (this.state) {
				case 17: {
					canvas.moveBox(MenuScreen.panelLeft - 1, MenuScreen.listTop - 1, MenuScreen.panelRight + 1, MenuScreen.listBottom + 1, 200);
					break;
				}
				case 20: {
					canvas.moveBox(MenuScreen.panelLeft - 1, MenuScreen.upgradeTop - 1, MenuScreen.panelRight + 1, MenuScreen.panelBottom + 1, 200);
					break;
				}
				}
				break;
			}
			case 8: {
				if (accepted) {
					this.focusMenuItem(this.menuItems);
					GameCanvas.playMenuSound();
					this.changeState((byte)(13));
					canvas.moveBox(0, 0, canvas.getWidth(), canvas.getHeight(), 200);
				}
				break;
			}
			// After a purchase the shop list is rebuilt without the bought ship, and the same
			// index is kept or clamped to the new last item: buying the fourth of four leaves
			// index 2.
			case 9: {
				if (accepted) {
					final byte ship = canvas.getShipForItem(GameCanvas.getSelectedItem(this.listItems));
					canvas.buyShip(ship);
					GameCanvas.setSelectedShip(ship);
					canvas.currentShip = ship;
					canvas.save();
					final short index = GameCanvas.getSelectedIndex(this.listItems);
					this.updateMoneyText();
					this.buildShopList();
					if (GameCanvas.getItemCount(this.listItems) - 1 >= index) {
						GameCanvas.setSelectedIndex(this.listItems, index);
					}
					else {
						GameCanvas.setSelectedIndex(this.listItems, GameCanvas.getItemCount(this.listItems) - 1);
					}
					this.fitList(this.listItems);
					this.loadNodesAt(canvas.getShipForItem(GameCanvas.getSelectedItem(this.listItems)));
				}
				// Once every ship is owned the shop has nothing left, so the hangar is queued.
				if (GameCanvas.getOwnedCount() >= canvas.getShipCount()) {
					this.changeState((byte)(7));
				}
				else {
					canvas.moveBox(MenuScreen.panelLeft - 1, MenuScreen.upgradeTop - 1, MenuScreen.panelRight + 1, MenuScreen.panelBottom + 1, 200);
				}
				canvas.moveBox(MenuScreen.panelLeft - 1, MenuScreen.listTop - 1, MenuScreen.panelRight + 1, MenuScreen.listBottom + 1, 200);
				break;
			}
			default: {
				break;
			}
			}
			// Every handled answer starts the closing phase; updatePopup clears the popup once the
			// box is ready.
			this.popupTime = 0;
			this.popupPhase = 2;
			// A "no" returns the box to the main menu item, except for popups whose own branch
			// already placed the box.
			if (!accepted && this.popupType != 2 && this.popupType != 5 && this.popupType != 4 && this.popupType != 9) {
				this.focusMenuItem(this.menuItems);
			}
		}
	}
	
	private void handleMapKey(final int keyCode, final int action) {
		final GameCanvas canvas = this.canvas;
		boolean moved = false;
		// Arrow keys jump to the neighbour that findNeighbours stored for that direction. A
		// direction with no node keeps the current node but still counts as a move.
		if (this.isKey(keyCode, action, 8196, 0)) {
			MenuScreen.selectedPlanet = MenuScreen.upPlanet;
			MenuScreen.selectedNode = MenuScreen.upNode;
			moved = true;
		}
		else if (this.isKey(keyCode, action, 16640, 0)) {
			MenuScreen.selectedPlanet = MenuScreen.downPlanet;
			MenuScreen.selectedNode = MenuScreen.downNode;
			moved = true;
		}
		else if (this.isKey(keyCode, action, 32784, 0)) {
			MenuScreen.selectedPlanet = MenuScreen.leftPlanet;
			MenuScreen.selectedNode = MenuScreen.leftNode;
			moved = true;
		}
		else if (this.isKey(keyCode, action, 65600, 0)) {
			MenuScreen.selectedPlanet = MenuScreen.rightPlanet;
			MenuScreen.selectedNode = MenuScreen.rightNode;
			moved = true;
		}
		else if (this.isKey(keyCode, action, 4128, 16) && this.canConfirm) {
			this.confirmSelection();
			canvas.moveBox(canvas.getCenterX(), MenuScreen.panelBottom + MenuScreen.contentTop >> 1, canvas.getCenterX(), MenuScreen.panelBottom + MenuScreen.contentTop >> 1, 200);
		}
		else if (this.isKey(keyCode, action, 0, 68)) {
			this.goBack();
			canvas.moveBox(canvas.getCenterX(), MenuScreen.panelBottom + MenuScreen.contentTop >> 1, canvas.getCenterX(), MenuScreen.panelBottom + MenuScreen.contentTop >> 1, 200);
		}
		// After a move the info rows, the neighbours and the scroll target are all recomputed for
		// the new node.
		if (moved) {
			this.updateLevelInfo(MenuScreen.selectedPlanet, MenuScreen.selectedNode);
			this.findNeighbours();
			startMapScroll();
			this.updateSoftkeys();
		}
	}
	
	private void updateStatBars(final int ship) {
		final GameCanvas canvas = this.canvas;
		final int[][] bars = this.statBars;
		final int length = bars.length;
		// The all-ships list (14) shows only base values. Other states also show the current,
		// upgraded-by-owner value.
		final boolean showCurrent = this.state != 14;
		boolean showUpgrade = false;
		int level = 0;
		// The selected category's level is clamped to its last index so a maxed category still
		// previews a valid bonus.
		if (this.categoryItems != null) {
			final short category = GameCanvas.getSelectedIndex(this.categoryItems);
			level = GameCanvas.getUpgradeLevel(ship, category);
			if (level > GameCanvas.getUpgradeNames()[category].length - 1) {
				level = GameCanvas.getUpgradeNames()[category].length - 1;
			}
		}
		for (int i = 0; i < length; ++i) {
			int baseValue = 0;
			int currentValue = 0;
			int upgradedValue = 0;
			final int factor = canvas.getStatFactor(i, ship);
			int bonus = 0;
			// Only in the upgrade state, and only for the selected category's row, the bonus of
			// the next level is shown as the upgrade fill.
			if (this.state == 20 && GameCanvas.getSelectedIndex(this.categoryItems) == i) {
				final int nextLevel = level + 1;
				showUpgrade = true;
				bonus = GameCanvas.getUpgradeBonus(i, nextLevel);
			}
			switch (i) {
			case 0: {
				final int speed = canvas.getSpeed(ship, canvas.getGearCount(ship) - 1);
				// Each value becomes a fraction of its range from computeStatRanges. The current
				// value is the raw stat scaled by the ship's own factor, and the upgrade value is
				// the raw stat scaled by the next level's bonus.
				baseValue = FixedMath.normalize(MenuScreen.speedMin, MenuScreen.speedMax, speed);
				if (showCurrent) {
					currentValue = FixedMath.normalize(MenuScreen.speedMin, MenuScreen.speedMax, FixedMath.mul(speed, factor));
				}
				if (showUpgrade) {
					final int upgraded = FixedMath.mul(speed, bonus);
					upgradedValue = FixedMath.normalize(MenuScreen.speedMin, MenuScreen.speedMax, upgraded);
				}
				break;
			}
			case 1: {
				final int acceleration = canvas.getAcceleration(ship, 0);
				baseValue = FixedMath.normalize(MenuScreen.accelerationMin, MenuScreen.accelerationMax, acceleration);
				if (showCurrent) {
					currentValue = FixedMath.normalize(MenuScreen.accelerationMin, MenuScreen.accelerationMax, FixedMath.mul(acceleration, factor));
				}
				if (showUpgrade) {
					final int upgraded = FixedMath.mul(acceleration, bonus);
					upgradedValue = FixedMath.normalize(MenuScreen.accelerationMin, MenuScreen.accelerationMax, upgraded);
				}
				break;
			}
			case 2: {
				final int armor = canvas.getArmor(ship);
				baseValue = FixedMath.normalize(MenuScreen.armorMin, MenuScreen.armorMax, armor);
				if (showCurrent) {
					currentValue = FixedMath.normalize(MenuScreen.armorMin, MenuScreen.armorMax, FixedMath.mul(armor, factor));
				}
				if (showUpgrade) {
					final int upgraded = FixedMath.mul(armor, bonus);
					upgradedValue = FixedMath.normalize(MenuScreen.armorMin, MenuScreen.armorMax, upgraded);
				}
				break;
			}
			case 3: {
				baseValue = 0;
				// The fourth bar is the level of category 3 over upgradeScale, which is 4.0 in
				// 16.16, so level 2 fills half the bar. The all-ships list shows a fixed quarter
				// bar.
				currentValue = FixedMath.div((this.state == 14) ? 65536 : GameCanvas.getUpgradeLevel(ship, 3) << 16, MenuScreen.upgradeScale);
				if (showUpgrade) {
					upgradedValue = FixedMath.div(level + 1 << 16, MenuScreen.upgradeScale);
				}
				break;
			}
			default:
				break;
			}
			if (showUpgrade) {
				showUpgrade = false;
			}
			bars[i][0] = baseValue;
			bars[i][1] = currentValue;
			bars[i][2] = upgradedValue;
		}
	}
	
	private void handleShopKey(final int keyCode, final int action) {
		final GameCanvas canvas = this.canvas;
		boolean moved = false;
		if (this.isKey(keyCode, action, 8196, 0)) {
			// Up and down do nothing in an empty shop, so no ship lookups run on an empty list.
			if (!this.shopEmpty) {
				GameCanvas.selectPrevious(this.listItems);
				moved = true;
			}
		}
		else if (this.isKey(keyCode, action, 16640, 0)) {
			if (!this.shopEmpty) {
				GameCanvas.selectNext(this.listItems);
				moved = true;
			}
		}
		else if (this.isKey(keyCode, action, 4128, 16) && this.canConfirm) {
			this.confirmSelection();
		}
		else if (this.isKey(keyCode, action, 0, 68)) {
			this.goBack();
			canvas.moveBox(canvas.getCenterX(), MenuScreen.listBottom + MenuScreen.listTop >> 1, canvas.getCenterX(), MenuScreen.listBottom + MenuScreen.listTop >> 1, 200);
		}
		// Moving to another ship refreshes softkeys, price, stats and the 3D model together.
		if (moved) {
			final byte ship = canvas.getShipForItem(GameCanvas.getSelectedItem(this.listItems));
			this.updateSoftkeys();
			this.updatePriceText(ship);
			this.updateStatBars(ship);
			this.loadNodesAt(ship);
		}
	}
	
	/**
	 * Moving the selection refreshes stats and the shown model. Confirm and back also collapse the
	 * box to the middle of the list area.
	 */
	private void handleShipListKey(final int keyCode, final int action) {
		final GameCanvas canvas = this.canvas;
		boolean moved = false;
		if (this.isKey(keyCode, action, 8196, 0)) {
			GameCanvas.selectPrevious(this.listItems);
			moved = true;
		}
		else if (this.isKey(keyCode, action, 16640, 0)) {
			GameCanvas.selectNext(this.listItems);
			moved = true;
		}
		else if (this.isKey(keyCode, action, 4128, 16)) {
			this.confirmSelection();
			canvas.moveBox(canvas.getCenterX(), MenuScreen.listBottom + MenuScreen.listTop >> 1, canvas.getCenterX(), MenuScreen.listBottom + MenuScreen.listTop >> 1, 200);
		}
		else if (this.isKey(keyCode, action, 0, 68)) {
			this.goBack();
			canvas.moveBox(canvas.getCenterX(), MenuScreen.listBottom + MenuScreen.listTop >> 1, canvas.getCenterX(), MenuScreen.listBottom + MenuScreen.listTop >> 1, 200);
		}
		if (moved) {
			this.updateSoftkeys();
			final byte ship = canvas.getShipForItem(GameCanvas.getSelectedItem(this.listItems));
			this.updateStatBars(ship);
			this.loadNodesAt(ship);
		}
	}
	
	private void applyUpgradeCamera() {
		// The selected category index is the camera preset number, so categories 0 to 4 each frame
		// their part of the ship.
		this.setCameraPreset(GameCanvas.getSelectedIndex(this.categoryItems), false);
	}
	
	private void resetCamera() {
		// Jumps to preset 5 with no blend, the pose the idle orbit is built around.
		this.cameraMoving = false;
		System.arraycopy(MenuScreen.cameraPresets[5], 0, this.cameraPose, 0, this.cameraPose.length);
	}
	
	private void setCameraPreset(final int preset, final boolean immediate) {
		// An immediate change copies the preset and stops any blend. Otherwise a blend starts from
		// the current pose, and only if the preset differs. cameraPreset is stored either way.
		if (immediate) {
			this.cameraMoving = false;
			System.arraycopy(MenuScreen.cameraPresets[preset], 0, this.cameraPose, 0, this.cameraPose.length);
			this.orbitAngle = 0;
		}
		else if (this.cameraPreset != preset) {
			this.cameraMoving = true;
			this.cameraBlendTime = 0;
			System.arraycopy(MenuScreen.cameraPresets[preset], 0, this.cameraTo, 0, this.cameraTo.length);
			System.arraycopy(this.cameraPose, 0, this.cameraFrom, 0, this.cameraFrom.length);
			this.orbitAngle = 0;
		}
		this.cameraPreset = preset;
	}
	
	private void handleUpgradeKey(final int keyCode, final int action) {
		boolean moved = false;
		boolean changedCategory = false;
		final GameCanvas canvas = this.canvas;
		// Left and right change category only when no camera blend is running, so each change
		// finishes its 400 ms move first.
		if (this.isKey(keyCode, action, 32784, 0)) {
			if (!this.cameraMoving) {
				moved = true;
				changedCategory = true;
				GameCanvas.selectPrevious(this.categoryItems);
			}
		}
		else if (this.isKey(keyCode, action, 65600, 0)) {
			if (!this.cameraMoving) {
				moved = true;
				changedCategory = true;
				GameCanvas.selectNext(this.categoryItems);
			}
		}
		else if (this.isKey(keyCode, action, 4128, 16) && this.canConfirm) {
			this.confirmSelection();
		}
		else if (this.isKey(keyCode, action, 0, 68)) {
			this.goBack();
			canvas.moveBox(canvas.getCenterX(), MenuScreen.upgradeTop + MenuScreen.panelBottom >> 1, canvas.getCenterX(), MenuScreen.upgradeTop + MenuScreen.panelBottom >> 1, 200);
		}
		if (moved) {
			this.updateStatBars(GameCanvas.getSelectedShip());
			this.updateSoftkeys();
			if (changedCategory) {
				this.applyUpgradeCamera();
			}
		}
	}
	
	private void buildMainMenu() {
		final GameCanvas canvas = this.canvas;
		final short[] array = GameCanvas.createList(8);
		// The list holds up to 8 items. Item 20 appears only with a save and at least one owned
		// ship, and item 26 only when the extra service is available.
		GameCanvas.addItem(array, 19);
		if (GameCanvas.hasSaveGame() && GameCanvas.getOwnedCount() > 0) {
			GameCanvas.addItem(array, 20);
		}
		GameCanvas.addItem(array, 21);
		GameCanvas.addItem(array, 22);
		GameCanvas.addItem(array, 25);
		GameCanvas.addItem(array, 24);
		if (canvas.extraService.isAvailable()) {
			GameCanvas.addItem(array, 26);
		}
		GameCanvas.addItem(array, 14);
		this.menuItems = array;
		this.selectReturnItem();
	}
	
	private void buildOptions() {
		final GameCanvas canvas = this.canvas;
		// The options list is built once. Later entries reuse it, and confirmSelection keeps its
		// check marks current.
		if (this.optionItems == null) {
			final short[] optionItems = GameCanvas.createList(6);
			GameCanvas.addToggleItem(optionItems, 60, true, canvas.sound.enabled);
			GameCanvas.addToggleItem(optionItems, 61, true, GameCanvas.isVibrationEnabled());
			GameCanvas.addToggleItem(optionItems, 62, true, GameCanvas.isExtraOption());
			GameCanvas.addItem(optionItems, 63);
			GameCanvas.addItem(optionItems, 1);
			GameCanvas.addItem(optionItems, 143);
			this.optionItems = optionItems;
		}
	}
	
	private void setTitle(final int textId) {
		final GameCanvas canvas = this.canvas;
		int width = canvas.getTextWidth(textId, 3);
		// The title is limited to the header's left half, and titles with an icon get one pixel
		// less.
		if (width > MenuScreen.headerDivider - MenuScreen.panelLeft) {
			width = MenuScreen.headerDivider - MenuScreen.panelLeft;
		}
		if (canvas.hasTitleIcon(textId)) {
			--width;
		}
		canvas.setTextSlot(0, textId, 3, width);
	}
	
	private void buildLanguageMenu() {
		// The language list and names are built once. The selection is synced to the saved
		// language each time, with no saved language (-1) picking the first.
		if (this.languageItems == null) {
			final int count = GameCanvas.getLanguageCount();
			final short[] languageItems = GameCanvas.createList(count);
			final TextBuffer[] languageNames = new TextBuffer[count];
			for (int i = 0; i < count; ++i) {
				GameCanvas.addItem(languageItems, i);
				languageNames[i] = Localization.getString(i, 0, null);
			}
			this.languageItems = languageItems;
			this.languageNames = languageNames;
		}
		short selected = (short)GameCanvas.getLanguage();
		if (selected == -1) {
			selected = 0;
		}
		GameCanvas.setSelectedIndex(this.languageItems, selected);
	}
	
	private void buildOwnedList() {
		final GameCanvas canvas = this.canvas;
		short selected = 0;
		final byte ownedCount = GameCanvas.getOwnedCount();
		short[] array;
		// Lists the owned ships and selects the current one. With nothing owned, the list holds
		// ship 0 alone so the screen still has a model to show.
		if (ownedCount > 0) {
			array = GameCanvas.createList(ownedCount);
			for (byte i = 0; i != ownedCount; ++i) {
				final byte ship = GameCanvas.getOwnedShip(i);
				GameCanvas.addItem(array, canvas.getShipItemId(ship));
				if (ship == canvas.currentShip) {
					selected = i;
				}
			}
		}
		else {
			array = GameCanvas.createList(1);
			GameCanvas.addItem(array, canvas.getShipItemId(0));
		}
		GameCanvas.setSelectedIndex(array, selected);
		this.fitList(array);
		final byte ship = canvas.getShipForItem(GameCanvas.getSelectedItem(array));
		this.listItems = array;
		this.updateStatBars(ship);
		this.loadNodesAt(ship);
	}
	
	private void buildAllShipsList() {
		final GameCanvas canvas = this.canvas;
		final int shipCount = canvas.getShipCount();
		// Lists every ship in index order and shows the first one's price, model and stats.
		final short[] listItems = GameCanvas.createList(shipCount);
		for (byte i = 0; i != shipCount; ++i) {
			GameCanvas.addItem(listItems, canvas.getShipItemId(i));
		}
		this.listItems = listItems;
		this.fitList(this.listItems);
		final byte ship = canvas.getShipForItem(GameCanvas.getSelectedItem(listItems));
		this.updatePriceText(ship);
		this.loadNodesAt(ship);
		this.updateStatBars(ship);
	}
	
	private void focusMenuItem(final short[] array) {
		final GameCanvas canvas = this.canvas;
		this.stateTime = 0;
		if (array != null) {
			final int width = GameCanvas.getMaxItemWidth(3, array);
			// Rows are 11 pixels apart. With menuY 100 and index 2, the box spans y 120 to 132 and
			// reaches 6 pixels beyond the widest item on each side.
			final int y = MenuScreen.menuY + GameCanvas.getSelectedIndex(array) * 11;
			canvas.moveBox(MenuScreen.menuX - 6 + 1, y - 2, MenuScreen.menuX + width + 6, y + 10, 200);
			return;
		}
		canvas.moveBox(canvas.getCenterX(), canvas.getCenterY(), canvas.getCenterX(), canvas.getCenterY(), 200);
	}
	
	private void focusSubmenuItem(final short[] array, final int x, final int y) {
		final GameCanvas canvas = this.canvas;
		this.stateTime = 0;
		if (array != null) {
			final int width = GameCanvas.getMaxItemWidth(3, array);
			final int itemY = y + GameCanvas.getSelectedIndex(array) * 11;
			// Collapses the box to a single point at the middle of the selected submenu item over
			// 400 ms.
			canvas.moveBox(x + (width >> 1), itemY + 5, x + (width >> 1), itemY + 5, 400);
			return;
		}
		canvas.moveBox(canvas.getCenterX(), canvas.getCenterY(), canvas.getCenterX(), canvas.getCenterY(), 400);
	}
	
	private static void startMapScroll() {
		final int[] point = MenuScreen.tempPoint;
		// Targets the selected node's position from its current scroll, over 400 ms.
		Sprites.getFramePosition(point, 70, MenuScreen.selectedPlanet, MenuScreen.selectedNode);
		MenuScreen.scrollFromX = MenuScreen.mapScrollX;
		MenuScreen.scrollFromY = MenuScreen.mapScrollY;
		MenuScreen.scrollToX = point[0];
		MenuScreen.scrollToY = point[1];
		MenuScreen.scrollDuration = 400;
		MenuScreen.scrollTime = 0;
	}
	
	/**
	 * Eases the map scroll toward the target by elapsed time. scrollTime is held at the duration
	 * so it stops growing once the scroll ends.
	 */
	private static void updateMapScroll(final int dt) {
		MenuScreen.scrollTime += dt;
		final int progress = FixedMath.progress(0, MenuScreen.scrollDuration, MenuScreen.scrollTime);
		MenuScreen.mapScrollX = MenuScreen.scrollFromX + FixedMath.mul(progress, MenuScreen.scrollToX - MenuScreen.scrollFromX);
		MenuScreen.mapScrollY = MenuScreen.scrollFromY + FixedMath.mul(progress, MenuScreen.scrollToY - MenuScreen.scrollFromY);
		if (MenuScreen.scrollTime > MenuScreen.scrollDuration) {
			MenuScreen.scrollTime = MenuScreen.scrollDuration;
		}
	}
	
	/**
	 * Starts a slide from an explicit point, putting the menu there at once.
	 */
	private static void startMenuSlide(final int fromX, final int fromY, final int toX, final int toY, final int duration) {
		MenuScreen.menuFromX = fromX;
		MenuScreen.menuFromY = fromY;
		MenuScreen.menuX = MenuScreen.menuFromX;
		MenuScreen.menuY = MenuScreen.menuFromY;
		MenuScreen.menuToX = toX;
		MenuScreen.menuToY = toY;
		MenuScreen.menuSlideDuration = duration;
		MenuScreen.menuSlideTime = 0;
	}
	
	/**
	 * Starts a slide from wherever the menu is now.
	 */
	private static void slideMenuTo(final int toX, final int toY, final int duration) {
		MenuScreen.menuFromX = MenuScreen.menuX;
		MenuScreen.menuFromY = MenuScreen.menuY;
		MenuScreen.menuToX = toX;
		MenuScreen.menuToY = toY;
		MenuScreen.menuSlideDuration = duration;
		MenuScreen.menuSlideTime = 0;
	}
	
	private void updateMenuSlide() {
		// Progress comes from phaseTime, so a slide runs from the start of the current phase.
		// menuSlideTime just mirrors it for isMenuSlideDone.
		final int progress = FixedMath.progress(0, MenuScreen.menuSlideDuration, this.phaseTime);
		MenuScreen.menuX = MenuScreen.menuFromX + FixedMath.mul(progress, MenuScreen.menuToX - MenuScreen.menuFromX);
		MenuScreen.menuY = MenuScreen.menuFromY + FixedMath.mul(progress, MenuScreen.menuToY - MenuScreen.menuFromY);
		MenuScreen.menuSlideTime = this.phaseTime;
	}
	
	private static boolean isMenuSlideDone() {
		if (MenuScreen.menuSlideTime > MenuScreen.menuSlideDuration) {
			return true;
		}
		return false;
	}
	
	/**
	 * Places the menu with no animation. The slide timer is left as it was.
	 */
	private static void placeMenu(final int x, final int y) {
		MenuScreen.menuFromX = x;
		MenuScreen.menuFromY = y;
		MenuScreen.menuToX = x;
		MenuScreen.menuToY = y;
		MenuScreen.menuX = x;
		MenuScreen.menuY = y;
	}
	
	private void buildShopList() {
		final GameCanvas canvas = this.canvas;
		final int shipCount = canvas.getShipCount();
		final short[] listItems = GameCanvas.createList(shipCount);
		for (byte i = 0; i != shipCount; ++i) {
			if (!GameCanvas.isOwned(i)) {
				GameCanvas.addItem(listItems, canvas.getShipItemId(i));
			}
		}
		this.listItems = listItems;
		this.fitList(this.listItems);
		// An empty shop sets shopEmpty, which blocks list moves and confirm. Only startNewGame
		// sets it back to false.
		if (GameCanvas.getItemCount(listItems) == 0) {
			this.shopEmpty = true;
		}
		else {
			final byte ship = canvas.getShipForItem(GameCanvas.getSelectedItem(listItems));
			this.updatePriceText(ship);
			this.loadNodesAt(ship);
			this.updateStatBars(ship);
		}
		this.updateSoftkeys();
	}
	
	private void updatePriceText(final byte ship) {
		final TextBuffer amount = GameCanvas.obtainText();
		this.canvas.formatAmount(this.canvas.getShipPrice(ship), amount);
		// Cuts priceText back to its label and appends the formatted price.
		this.priceText.setLength(this.priceLabelLength);
		this.priceText.append(amount);
		GameCanvas.releaseText(amount);
	}
	
	private void updateLevelInfo(final byte planet, final byte node) {
		final GameCanvas canvas = this.canvas;
		final byte levelId = canvas.getLevelId(planet, node);
		canvas.formatAmount(canvas.getLevelRecord(planet, node), this.recordText);
		final byte nodeType = canvas.getNodeType(planet, node);
		// The length row is the level length times 296 in 16.16, times the node's multiplier when
		// positive. The whole part and one digit are written with text 81 between them.
		if (nodeType == 0 || nodeType == 2 || nodeType == 1 || nodeType == 7) {
			int distance = FixedMath.mul(canvas.getLevelLength(levelId), 296);
			final byte multiplier = canvas.getLevelMultiplier(planet, node);
			if (multiplier > 0) {
				distance *= multiplier;
			}
			canvas.formatInteger(distance >> 16, false, this.lengthText);
			canvas.appendText(this.lengthText, 81);
			canvas.appendDigit(this.lengthText, (distance & 0xFFFF) / 6554);
			GameCanvas.appendString(this.lengthText, " ");
		}
		if (nodeType == 4) {
			canvas.formatAmount(canvas.getLevelTarget(planet, node), this.levelTargetText);
		}
		if (nodeType == 5) {
			canvas.formatInteger(canvas.getLevelTarget(planet, node), false, this.levelTargetText);
		}
		if (nodeType == 3) {
			canvas.formatDecimal(canvas.getLevelTarget(planet, node) * 1000, 1, this.levelTargetText);
		}
		if (nodeType == 0 || nodeType == 2) {
			final byte multiplier = canvas.getLevelMultiplier(planet, node);
			if (multiplier > 0) {
				canvas.formatInteger(multiplier, false, this.levelTargetText);
			}
			else {
				this.levelTargetText.setLength(0);
				canvas.appendText(this.levelTargetText, 78);
			}
		}
		final int reward = GameCanvas.getLevelReward(levelId);
		// A reward of zero or less shows text 78. Otherwise the format depends on the node type:
		// integer for 5, amount for 4, decimal for the rest.
		if (reward <= 0) {
			canvas.setText(this.rewardText, 78);
			return;
		}
		if (nodeType == 5) {
			canvas.formatInteger(reward, false, this.rewardText);
			return;
		}
		if (nodeType == 4) {
			canvas.formatAmount(GameCanvas.getLevelReward(levelId), this.rewardText);
			return;
		}
		canvas.formatDecimal(reward, 1, this.rewardText);
	}
	
	private void enterUpgrades() {
		final GameCanvas canvas = this.canvas;
		// The category list is built on first entry only.
		if (this.categoryItems == null) {
			final short[] categories = GameCanvas.getUpgradeCategories();
			final int length = categories.length;
			final short[] categoryItems = GameCanvas.createList(length);
			for (int i = 0; i != length; ++i) {
				GameCanvas.addItem(categoryItems, categories[i]);
			}
			this.categoryItems = categoryItems;
		}
		this.updateStatBars(canvas.currentShip);
		this.updateSoftkeys();
		this.applyUpgradeCamera();
		this.setTitle(94);
		canvas.moveBox(canvas.getCenterX(), MenuScreen.upgradeTop + MenuScreen.panelBottom >> 1, canvas.getCenterX(), MenuScreen.upgradeTop + MenuScreen.panelBottom >> 1, 200);
	}
	
	private void fitList(final short[] array) {
		final int lineHeight = GameCanvas.getFontHeight(1);
		// Fits as many rows of font 1 as the list area holds, less the 11-pixel price row in the
		// shop: 44 pixels with 11-pixel rows gives 4, or 3 in the shop. A selection beyond view is
		// made the last visible row: index 5 with 4 visible gives scroll offset 2.
		GameCanvas.setVisibleCount(array, (MenuScreen.listItemsBottom - MenuScreen.listItemsTop - ((this.state == 17) ? 11 : 0)) / lineHeight);
		if (GameCanvas.getSelectedIndex(array) >= GameCanvas.getVisibleCount(array)) {
			GameCanvas.setScrollOffset(array, GameCanvas.getSelectedIndex(array) - (GameCanvas.getVisibleCount(array) - 1));
		}
	}
	
	private void previewLanguage() {
		// Switches language live as the selection moves, so the menu redraws in the highlighted
		// language.
		Localization.setLanguage(GameCanvas.getSelectedIndex(this.languageItems));
	}
	
	private void handleLanguageKey(final int keyCode, final int action) {
		final GameCanvas canvas = this.canvas;
		final short index = GameCanvas.getSelectedIndex(this.languageItems);
		if (this.isKey(keyCode, action, 8196, 0)) {
			GameCanvas.selectPrevious(this.languageItems);
			this.previewLanguage();
			return;
		}
		if (this.isKey(keyCode, action, 16640, 0)) {
			GameCanvas.selectNext(this.languageItems);
			this.previewLanguage();
			return;
		}
		// Confirm saves the language and rebuilds the price label in it. The first-run menu (0)
		// continues to the splash, and the options copy returns to options.
		if (this.isKey(keyCode, action, 4128, 16)) {
			GameCanvas.saveLanguage(index);
			canvas.saveSettings();
			this.resetPriceText();
			if (this.state == 0) {
				this.changeState((byte)(1));
				return;
			}
			this.changeState((byte)(8));
			return;
		}
		// Back restores the saved language, undoing the live preview.
		if (this.isKey(keyCode, action, 0, 4)) {
			Localization.setLanguage(GameCanvas.getLanguage());
			this.changeState((byte)(8));
		}
	}
	
	// Preselects the main menu entry that leads back to the state just left.
	private void selectReturnItem() {
		final GameCanvas canvas = this.canvas;
		short item = 0;
		// Skipped while in a ship list or the shop. The previous state maps to the main menu or
		// hangar item that leads there, so returning from the hangar highlights its entry again.
		if (this.state != 14 && this.state != 17 && this.state != 19 && this.state != 18) {
			switch (this.previousState) {
			case 7: {
				if (GameCanvas.getOwnedCount() < 1) {
					item = 19;
					break;
				}
				if (GameCanvas.getOwnedCount() > 0) {
					item = 20;
				}
				break;
			}
			case 8: {
				item = 22;
				break;
			}
			case 9: {
				item = 1;
				break;
			}
			case 10: {
				item = 25;
				break;
			}
			case 11: {
				item = 24;
				break;
			}
			case 12: {
				item = 26;
				break;
			}
			case 14: {
				item = 19;
				break;
			}
			case 17: {
				item = 101;
				break;
			}
			case 19: {
				item = 27;
				break;
			}
			case 20: {
				item = 28;
				break;
			}
			case 21: {
				item = 29;
				break;
			}
			default:
				break;
			}
			// When the map is next, the selection is set from a planet name instead.
			if (this.nextState == 15 || this.nextState == 21) {
				item = canvas.getPlanetName(GameCanvas.getSelectedIndex(this.menuItems));
			}
			GameCanvas.selectItem(this.menuItems, item);
			return;
		}
	}
	
	private void buildHangarMenu() {
		final GameCanvas canvas = this.canvas;
		short[] array;
		if (this.hangarItems == null) {
			array = GameCanvas.createList(4);
		}
		else {
			// The array is reused when it exists. The shop entry appears only while some ship is
			// unowned.
			array = this.hangarItems;
			GameCanvas.resetList(array, -1);
		}
		GameCanvas.addItem(array, 29);
		GameCanvas.addItem(array, 27);
		if (GameCanvas.getOwnedCount() != canvas.getShipCount()) {
			GameCanvas.addItem(array, 101);
		}
		GameCanvas.addItem(array, 28);
		this.hangarItems = array;
	}
	
	private void requestState(final byte next) {
		// Unlike changeState, this keeps phaseTime running and stops the menu music while the
		// current screen leaves.
		if (this.state == next) {
			return;
		}
		this.nextState = next;
		if (this.state != -1) {
			GameCanvas.stopMenuMusic();
			this.phase = 2;
			return;
		}
		this.applyNextState();
	}
	
	private void changeState(final byte next) {
		if (this.state == next) {
			return;
		}
		// A leave phase starts unless nothing has been entered yet (-1) or the current state is
		// the extra service (12), which has no leave phase and hands over at once.
		this.phaseTime = 0;
		this.nextState = next;
		if (this.state != -1 && this.state != 12) {
			this.phase = 2;
			return;
		}
		this.applyNextState();
	}
	
	private boolean isPhaseTransitioning() {
		// Phases 0 and 2 are the animating ones. -1 and 1 count as settled.
		if (this.phase != 0 && this.phase != 2) {
			return false;
		}
		return true;
	}
	
	private boolean isPopupTransitioning() {
		if (this.popupPhase != 0 && this.popupPhase != 2) {
			return false;
		}
		return true;
	}
	
	private void enterSplash() {
		final GameCanvas canvas = this.canvas;
		// Opens with the whole screen collapsing toward the centre over 400 ms.
		GameCanvas.startTransition(0, 0, canvas.getWidth(), canvas.getHeight(), canvas.getCenterX(), canvas.getCenterY(), canvas.getCenterX(), canvas.getCenterY(), 400);
	}
	
	private void enterFirstLogo() {
		final GameCanvas canvas = this.canvas;
		GameCanvas.resetKeys();
		Sprites.load(canvas.resources, 49);
		canvas.moveBox(0, 0, canvas.getWidth(), canvas.getHeight(), 400);
	}
	
	private void enterSecondLogo() {
		Sprites.load(this.canvas.resources, 18);
		GameCanvas.resetKeys();
	}
	
	private void enterTitle() {
		GameCanvas.resetKeys();
	}
	
	private void enterMainMenu() {
		final GameCanvas canvas = this.canvas;
		final int homeX = MenuScreen.menuHomeX;
		final int homeY = MenuScreen.menuHomeY;
		this.buildMainMenu();
		// Coming from the logos, title, all-ships list or hangar, the menu slides up from below
		// the screen over 1000 ms. From anywhere else it just appears at its home spot.
		if (this.previousState != 4 && this.previousState != 2 && this.previousState != 3 && this.previousState != 14 && this.previousState != 7) {
			placeMenu(homeX, homeY);
		}
		else {
			GameCanvas.resetKeys();
			startMenuSlide(homeX, canvas.getHeight(), homeX, homeY, 1000);
		}
		this.focusSubmenuItem(this.menuItems, homeX, homeY);
		Sprites.load(canvas.resources, 24);
	}
	
	private void enterHangar() {
		final GameCanvas canvas = this.canvas;
		canvas.currentShip = GameCanvas.getSelectedShip();
		this.buildHangarMenu();
		final byte ship = (byte)(canvas.currentShip);
		this.updateMoneyText();
		this.loadNodesAt(ship);
		// Coming back from upgrades or the map, the camera blends home. Coming from the main menu
		// it snaps there.
		if (this.previousState != 20 && this.previousState != 21) {
			if (this.previousState == 6) {
				this.setCameraPreset(5, true);
			}
		}
		else {
			this.setCameraPreset(5, false);
		}
		// The hint cursor starts with animation 37 and the submenu slides in from one screen width
		// to the left.
		this.hintCursor.play(37, true, false);
		startMenuSlide(MenuScreen.textLeft - canvas.getWidth(), MenuScreen.submenuY, MenuScreen.textLeft, MenuScreen.submenuY, 400);
		if (this.previousState == 6) {
			GameCanvas.resetKeys();
		}
		this.focusSubmenuItem(this.hangarItems, MenuScreen.textLeft, MenuScreen.submenuY);
		this.setTitle(95);
		final int hintWidth = MenuScreen.textRight - MenuScreen.hintIndent;
		// Hint 0 is the only one prepared here. Other hint types are prepared by enterMap.
		switch (this.hintType) {
		case 0: {
			canvas.prepareText(228, 1, hintWidth - 10);
			break;
		}
		default:
			break;
		}
		this.hintPage = 0;
		// Lines per page come from the hint panel height. With 3 lines per page and 7 lines,
		// hintPageCount is (7 - 1) / 3 + 1 = 3.
		this.hintLinesPerPage = (MenuScreen.panelBottom - MenuScreen.hintTop - 2) / GameCanvas.getFontHeight(1);
		this.hintPageCount = (GameCanvas.getLineCount() - 1) / this.hintLinesPerPage + 1;
	}
	
	private void enterOptions() {
		final GameCanvas canvas = this.canvas;
		this.buildOptions();
		// The box is sized like the options panel in paintOptions, plus a pixel of margin on each
		// side.
		final int width = GameCanvas.getMaxItemWidth(3, this.optionItems) + 12;
		final int height = GameCanvas.getItemCount(this.optionItems) * GameCanvas.getFontHeight(3) + 12 + canvas.getPanelHeaderHeight();
		final int left = canvas.getWidth() - width >> 1;
		final int top = MenuScreen.menuY - canvas.getPanelHeaderHeight() - 6;
		canvas.moveBox(left - 1, top - 1, left + width + 1, top + height + 1, 200);
	}
	
	private void enterLanguageMenu() {
		final GameCanvas canvas = this.canvas;
		this.buildLanguageMenu();
		final int height = GameCanvas.getItemCount(this.languageItems) * GameCanvas.getFontHeight(3) + 12 + canvas.getPanelHeaderHeight();
		// The language panel is a fixed 80 pixels wide, centred both ways.
		final int left = canvas.getWidth() - 80 >> 1;
		final int top = canvas.getHeight() - height >> 1;
		canvas.moveBox(left - 1, top - 1, left + 80 + 1, top + height + 1, 400);
	}
	
	private void enterHelp() {
		final GameCanvas canvas = this.canvas;
		canvas.setupScrollText(25, 31, 5, 5, canvas.getWidth() - 10, canvas.getHeight() - 14 - 10);
		canvas.moveBox(4, 4, canvas.getWidth() - 5 + 1, canvas.getHeight() - 14 - 5 + 1, 400);
	}
	
	private void enterAbout() {
		final GameCanvas canvas = this.canvas;
		canvas.setupScrollText(24, 30, 5, 5, canvas.getWidth() - 10, canvas.getHeight() - 14 - 10);
		canvas.moveBox(4, 4, canvas.getWidth() - 5 + 1, canvas.getHeight() - 14 - 5 + 1, 400);
	}
	
	private void enterShipList() {
		final GameCanvas canvas = this.canvas;
		if (this.state == 14) {
			this.buildAllShipsList();
		}
		else {
			this.buildOwnedList();
		}
		// From the main menu the camera snaps to preset 5 and key state resets. From inside the
		// hangar it blends there.
		if (this.previousState == 6) {
			this.setCameraPreset(5, true);
			GameCanvas.resetKeys();
		}
		else {
			this.setCameraPreset(5, false);
		}
		canvas.moveBox(canvas.getCenterX(), MenuScreen.listTop + MenuScreen.listBottom >> 1, canvas.getCenterX(), MenuScreen.listTop + MenuScreen.listBottom >> 1, 400);
		this.setTitle(98);
	}
	
	private void enterMap() {
		final GameCanvas canvas = this.canvas;
		// The map camera preset snaps only when entering straight from loading, and blends
		// otherwise.
		this.setCameraPreset(6, this.previousState == -1);
		this.buildOwnedList();
		final byte ship = (byte)(canvas.currentShip);
		this.updateStatBars(ship);
		this.updateMoneyText();
		this.loadNodesAt(ship);
		canvas.moveBox(canvas.getCenterX(), MenuScreen.contentTop + MenuScreen.panelBottom >> 1, canvas.getCenterX(), MenuScreen.contentTop + MenuScreen.panelBottom >> 1, 400);
		final byte planetCount = canvas.getPlanetCount();
		// break leaves only the inner loop, so the search ends on the first open, uncompleted node
		// of the last planet that has one. With planet 0 node 2 and planet 1 node 0 both open,
		// planet 1 node 0 is chosen.
		for (byte planet = 0; planet < planetCount; ++planet) {
			final byte nodeCount = canvas.getNodeCount(planet);
			for (byte node = 0; node < nodeCount; ++node) {
				if (!this.isNodeLocked(planet, node) && !GameCanvas.isNodeCompleted(planet, node)) {
					MenuScreen.selectedPlanet = planet;
					MenuScreen.selectedNode = node;
					break;
				}
			}
		}
		// State 15 always starts at the first node.
		if (this.state == 15) {
			MenuScreen.selectedPlanet = 0;
			MenuScreen.selectedNode = 0;
		}
		this.updateLevelInfo(MenuScreen.selectedPlanet, MenuScreen.selectedNode);
		this.findNeighbours();
		startMapScroll();
		this.setTitle(96);
		this.nodeCursor.play(71, true, true);
		MenuScreen.blinkLastNodes = false;
		MenuScreen.blinkNewNodes = false;
		// States 23 and 22 are map variants that become state 21. 23 blinks the last nodes, and 22
		// blinks the new nodes and opens a hint chosen by the selected planet.
		if (this.state == 23) {
			this.state = 21;
			MenuScreen.blinkLastNodes = true;
		}
		if (this.state == 22) {
			MenuScreen.blinkNewNodes = true;
			this.hintCursor.play(37, true, false);
			this.state = 21;
			final int hintWidth = MenuScreen.textRight - MenuScreen.hintIndent;
			switch (MenuScreen.selectedPlanet) {
			case 1: {
				this.hintType = 1;
				canvas.prepareText(219, 1, hintWidth);
				break;
			}
			case 2: {
				this.hintType = 2;
				canvas.prepareText(220, 1, hintWidth);
				break;
			}
			case 3: {
				// On planet 3 the hint text and type depend on whether unlock 3 has been reached.
				if (canvas.hasUnlocked(3)) {
					this.hintType = 1;
					canvas.prepareText(218, 1, hintWidth);
					break;
				}
				this.hintType = 3;
				canvas.prepareText(221, 1, hintWidth);
				break;
			}
			default:
				break;
			}
			this.hintPage = 0;
			this.hintLinesPerPage = (MenuScreen.panelBottom - MenuScreen.hintTop - 2) / GameCanvas.getFontHeight(1);
			this.hintPageCount = (GameCanvas.getLineCount() - 1) / this.hintLinesPerPage + 1;
		}
	}
	
	private void enterShop() {
		final GameCanvas canvas = this.canvas;
		this.buildShopList();
		canvas.moveBox(canvas.getCenterX(), MenuScreen.listTop + MenuScreen.listBottom >> 1, canvas.getCenterX(), MenuScreen.listTop + MenuScreen.listBottom >> 1, 400);
		this.setTitle(100);
	}
	
	private void applyNextState() {
		final GameCanvas canvas = this.canvas;
		// previousState is set before the enter method runs because several enter methods choose
		// animations from it.
		this.previousState = this.state;
		this.state = this.nextState;
		this.phase = 0;
		this.phaseTime = 0;
		this.stateTime = 0;
		switch (this.state) {
		case 0:
		case 9: {
			this.enterLanguageMenu();
			break;
		}
		case 1: {
			this.enterSplash();
			break;
		}
		case 2: {
			this.enterFirstLogo();
			break;
		}
		case 3: {
			this.enterSecondLogo();
			break;
		}
		case 4: {
			this.enterTitle();
			break;
		}
		case 5: {
			GameCanvas.resetKeys();
			break;
		}
		case 6: {
			this.enterMainMenu();
			break;
		}
		case 7: {
			this.enterHangar();
			break;
		}
		case 8: {
			this.enterOptions();
			break;
		}
		case 10: {
			this.enterHelp();
			break;
		}
		case 11: {
			this.enterAbout();
			break;
		}
		case 12: {
			// The extra service starts at once and becomes active without an entering animation.
			// updateExtraService returns to the main menu when it stops.
			canvas.prepareExtraService();
			canvas.extraService.start();
			canvas.extraActive = true;
			this.beginActivePhase();
			break;
		}
		case 14:
		case 19: {
			this.enterShipList();
			break;
		}
		// Map variants 22 and 23 share enterMap, which rewrites state to 21.
		case 15:
		case 21:
		case 22:
		case 23: {
			this.enterMap();
			break;
		}
		case 17: {
			this.enterShop();
			break;
		}
		case 20: {
			this.enterUpgrades();
			break;
		}
		default:
			break;
		}
		this.updateSoftkeys();
	}
	
	private void beginActivePhase() {
		// Marks the state as taking input and restarts both timers.
		this.phase = 1;
		this.phaseTime = 0;
		this.stateTime = 0;
	}
	
	private boolean isPopupOpen() {
		if (this.popupPhase != -1) {
			return true;
		}
		return false;
	}
	
	private void showPopup(final byte type) {
		final GameCanvas canvas = this.canvas;
		final int textWidth = this.popupTextWidth;
		int textId = 0;
		// Types 4 and 9 share text 178. The popup type, not the text, decides what
		// handlePopupKey does.
		switch (type) {
		case 0: {
			textId = 35;
			break;
		}
		case 1: {
			textId = 37;
			break;
		}
		case 2: {
			textId = 144;
			break;
		}
		case 3: {
			textId = 85;
			break;
		}
		case 4: {
			textId = 178;
			break;
		}
		case 5: {
			textId = 64;
			break;
		}
		case 6: {
			textId = 248;
			break;
		}
		case 7: {
			textId = 249;
			break;
		}
		case 8: {
			textId = 36;
			break;
		}
		case 9: {
			textId = 178;
			break;
		}
		default:
			break;
		}
		canvas.setTextSlot(1, textId, 0, textWidth);
		this.popupType = type;
		final int width = canvas.getWidth();
		final int leading = GameCanvas.getFontLeading(0);
		final int lineHeight = GameCanvas.getFontHeight(0);
		this.popupWidth = this.popupTextWidth + 12;
		this.popupX = width - this.popupWidth >> 1;
		// Height is the wrapped line count times the line height, minus one leading, plus 12 of
		// padding: 3 lines of 12 with leading 2 give 46. The box is centred and grows into place
		// over 200 ms.
		this.popupHeight = GameCanvas.getSlotLineCount(1) * lineHeight - leading + 12;
		this.popupY = canvas.getHeight() - this.popupHeight >> 1;
		canvas.moveBox(this.popupX, this.popupY, this.popupX + this.popupWidth, this.popupY + this.popupHeight, 200);
		this.popupTime = 0;
		this.popupPhase = 0;
		this.updateSoftkeys();
	}
	
	private void clearPopup() {
		this.popupPhase = -1;
		this.updateSoftkeys();
	}
	
	private void updateSoftkeys() {
		int confirmKey = 0;
		int backKey = 0;
		this.canConfirm = false;
		// While a popup is open it offers yes and no. The shortage notice (type 7) drops the no
		// key, leaving one key to close it.
		if (this.isPopupOpen()) {
			confirmKey = 128;
			backKey = 256;
			if (this.popupType == 7) {
				backKey = 0;
			}
		}
		else if (this.isHintVisible()) {
			confirmKey = 8;
		}
		else {
			switch (this.state) {
			case 0: {
				confirmKey = 16;
				backKey = 0;
				break;
			}
			case 6: {
				confirmKey = 16;
				backKey = 64;
				break;
			}
			case 7:
			case 8:
			case 9:
			case 12:
			case 14:
			case 19: {
				confirmKey = 16;
				backKey = 4;
				this.canConfirm = true;
				break;
			}
			case 10:
			case 11: {
				backKey = 4;
				break;
			}
			// On the map, confirm is withdrawn for a locked node. canConfirm follows so the key
			// handler agrees with the softkey.
			case 15:
			case 21: {
				confirmKey = 16;
				backKey = 4;
				this.canConfirm = true;
				if (this.isNodeLocked(MenuScreen.selectedPlanet, MenuScreen.selectedNode)) {
					confirmKey = 0;
					this.canConfirm = false;
				}
				break;
			}
			// The shop offers confirm only for a selectable ship while anything is left to buy.
			case 17: {
				backKey = 4;
				if (this.canSelect(this.listItems) && !this.shopEmpty) {
					confirmKey = 16;
					this.canConfirm = true;
				}
				break;
			}
			// Confirm is offered only while the selected category still has levels to buy.
			case 20: {
				if (this.getRemainingUpgrades() > 0) {
					confirmKey = 16;
					backKey = 4;
					this.canConfirm = true;
					break;
				}
				backKey = 4;
				this.canConfirm = false;
				break;
			}
			default:
				break;
			}
		}
		GameCanvas.setSoftkeys(backKey, confirmKey);
	}
	
	private final void createNodes(final int model) {
		final GameCanvas canvas = this.canvas;
		final ResourceManager resources = canvas.resources;
		Node[] nodes = null;
		// Models without flag 1 keep a null slot. Otherwise body, part and detail nodes get the
		// model's texture and are assembled onto stageNode.
		if (canvas.hasModel(model, 1)) {
			final Image2D texture = resources.getImage(canvas.getModelTexture(model));
			final Node body = resources.getNode(canvas.getBodyModel(model));
			final Node part = resources.getNode(canvas.getPartModel(model));
			final Node detail = resources.getNode(canvas.getDetailModel(model));
			GameCanvas.setTexture(body, texture);
			GameCanvas.setTexture(part, texture);
			GameCanvas.setTexture(detail, texture);
			nodes = canvas.assembleModel(model, body, part, detail, null, null, null, null, this.stageNode, false);
		}
		this.shipModels[model] = nodes;
		this.shipGrayed[model] = false;
	}
	
	private void initScene() {
		final Displayable canvas = this.canvas;
		final int height = canvas.getHeight();
		MenuScreen.viewportX = 0;
		MenuScreen.viewportY = 0;
		MenuScreen.viewportWidth = canvas.getWidth();
		MenuScreen.viewportHeight = height;
		// Width over height as a 16.16 fraction: 176 by 208 gives about 0.85.
		MenuScreen.aspectRatio = FixedMath.div(MenuScreen.viewportWidth << 16, MenuScreen.viewportHeight << 16);
		this.camera = new Camera();
		GameCanvas.setPerspective(this.camera, 3276800, MenuScreen.aspectRatio, 6553, 4915200);
		this.orbitAngle = 0;
		this.cameraTransform = new Transform();
		// cameraPose must exist before resetCamera copies into it.
		this.cameraPose = new int[6];
		this.resetCamera();
		this.cameraFrom = new int[6];
		this.cameraTo = new int[6];
		this.cameraBlendTime = 0;
	}
	
	private void rebuildNodes() {
		this.loadNodes(-1);
	}
	
	private void loadNodes(final int model) {
		final GameCanvas canvas = this.canvas;
		final ResourceManager resources = canvas.resources;
		int index = 0;
		// -1 means find the model whose item id matches the list selection, falling back to model
		// 0.
		if (model == -1) {
			for (int i = 0; i < canvas.getModelCount(); ++i) {
				if (canvas.getShipItemId(i) == GameCanvas.getSelectedItem(this.listItems)) {
					index = i;
					break;
				}
			}
		}
		else {
			index = model;
		}
		// attachedModel is moved from the old ship's group 1 to the new one. An M3G node can have
		// only one parent, so it must be removed before being added again.
		if (this.nodeGroups != null) {
			((Group)this.nodeGroups[1]).removeChild(this.attachedModel);
		}
		final Node[] nodes = this.shipModels[index];
		// A ship that cannot be selected is shown with texture 41 on five of its parts, except in
		// the lists 14 and 19 and the hangar. A ship greyed earlier gets its own texture back when
		// shown normally.
		if (!this.canSelect(this.listItems) && this.state != 14 && this.state != 19 && this.state != 7) {
			final Image2D texture = resources.getImage(41);
			GameCanvas.setTexture(nodes[5], texture);
			GameCanvas.setTexture(nodes[11], texture);
			GameCanvas.setTexture(nodes[8], texture);
			GameCanvas.setTexture(nodes[10], texture);
			GameCanvas.setTexture(nodes[9], texture);
			this.shipGrayed[index] = true;
		}
		else if (this.shipGrayed[index]) {
			final Image2D texture = resources.getImage(canvas.getModelTexture(index));
			GameCanvas.setTexture(nodes[5], texture);
			GameCanvas.setTexture(nodes[11], texture);
			GameCanvas.setTexture(nodes[8], texture);
			GameCanvas.setTexture(nodes[10], texture);
			GameCanvas.setTexture(nodes[9], texture);
			this.shipGrayed[index] = false;
		}
		((Group)nodes[1]).addChild(this.attachedModel);
		this.nodeGroups = nodes;
		((Transformable)nodes[1]).setScale(1.0f, 1.0f, 1.0f);
		// A fresh Background is made each time. paintScene turns on its colour and depth clearing.
		this.background = new Background();
		// Node 6 starts hidden when upgrade 4 is not bought, and always in the all-ships list or
		// state 15. updateUpgrades switches it on again in the upgrade screen.
		if (GameCanvas.getUpgradeLevel(index, 4) == 0 || this.state == 14 || this.state == 15) {
			this.nodeGroups[6].setRenderingEnable(false);
		}
	}
	
	private void updateCamera(final int dt) {
		// A blend runs linearly from cameraFrom to cameraTo over 400 ms and then stops.
		if (this.cameraMoving) {
			this.cameraBlendTime += dt;
			final int progress = FixedMath.progress(0, 400, this.cameraBlendTime);
			final int remaining = 65536 - progress;
			for (int length = this.cameraPose.length, i = 0; i < length; ++i) {
				this.cameraPose[i] = FixedMath.mul(this.cameraTo[i], progress) + FixedMath.mul(this.cameraFrom[i], remaining);
			}
			if (this.cameraBlendTime >= 400) {
				this.cameraMoving = false;
			}
		}
		else if (this.state != 20 && this.state != 21 && this.state != 15) {
			this.orbitAngle = FixedMath.wrapAngle(this.orbitAngle + FixedMath.mul(19660, dt << 6));
			final int[] preset = MenuScreen.cameraPresets[5];
			final int[] point = MenuScreen.tempPoint;
			FixedMath.rotate(preset[0], preset[2], point, this.orbitAngle);
			this.cameraPose[0] = point[0];
			this.cameraPose[1] = preset[1];
			this.cameraPose[2] = point[1];
			FixedMath.rotate(preset[3], preset[5], point, this.orbitAngle);
			this.cameraPose[3] = point[0];
			this.cameraPose[4] = preset[4];
			this.cameraPose[5] = point[1];
		}
		GameCanvas.lookAt(this.cameraTransform, this.cameraPose[0] << 3, this.cameraPose[1] << 3, this.cameraPose[2] << 3, this.cameraPose[3] << 3, this.cameraPose[4] << 3, this.cameraPose[5] << 3);
		// The first camera update of this screen only marks a refresh as pending. The next one
		// rebuilds the shown ship from the list selection, except in the hangar, and sets
		// sceneRefreshed so it never happens again.
		if (this.sceneRefreshPending) {
			if (this.state != 7) {
				this.rebuildNodes();
			}
			this.sceneRefreshed = true;
			this.sceneRefreshPending = false;
			return;
		}
		if (!this.sceneRefreshed) {
			this.sceneRefreshPending = true;
		}
	}
	
	private void updateExtraService() {
		final GameCanvas canvas = this.canvas;
		final ExtraService service = canvas.extraService;
		// Polls the service until it stops, then returns to the main menu. State 12 hands over
		// without a leave phase.
		if (service.running) {
			service.update();
		}
		else {
			canvas.extraActive = false;
			this.changeState((byte)(6));
		}
	}
	
	private void loadNodesAt(final int model) {
		this.loadNodes(model);
	}
	
	private void startLevel(final int startMode, final boolean resume) {
		final GameCanvas canvas = this.canvas;
		int planet = 0;
		int node = 0;
		byte levelId = -1;
		// Resuming uses the last planet and node. Otherwise mode 0 is the first node of the last
		// planet with ship 0, mode 2 is the current node of the ship's planet, and mode 3 is the
		// node picked on the map.
		if (resume) {
			planet = canvas.lastPlanet;
			node = canvas.lastNode;
			levelId = canvas.getLevelId(planet, node);
		}
		else {
			switch (startMode) {
			case 0: {
				planet = canvas.planetCount - 1;
				node = 0;
				levelId = canvas.getLevelId(planet, 0);
				canvas.currentShip = 0;
				break;
			}
			case 2: {
				planet = canvas.getPlanetForShip(canvas.currentShip);
				node = canvas.getCurrentNode(planet);
				levelId = canvas.getLevelId(planet, node);
				break;
			}
			case 3: {
				planet = MenuScreen.selectedPlanet;
				node = MenuScreen.selectedNode;
				levelId = canvas.getLevelId(planet, node);
				break;
			}
			default:
				break;
			}
		}
		// The node's multiplier is read before prepareLevel and applied after it. The level id is
		// stored for launchLevel, and state 26 waits for the canvas to go idle.
		final byte multiplier = canvas.getLevelMultiplier(planet, node);
		canvas.prepareLevel(startMode, planet, node);
		canvas.setLevelMultiplier(multiplier);
		canvas.pendingLevel = levelId;
		this.requestState((byte)(26));
	}
	
	private void startNewGame() {
		final GameCanvas canvas = this.canvas;
		canvas.resetProgress();
		GameCanvas.setSaveExists(true);
		canvas.buyShip(0);
		GameCanvas.setSelectedShip((byte)(0));
		canvas.currentShip = 0;
		canvas.save();
		this.shopEmpty = false;
		GameCanvas.playMenuSound();
		this.changeState((byte)(7));
		this.hintType = 0;
	}
	
	private int getRemainingUpgrades() {
		final byte ship = GameCanvas.getSelectedShip();
		final short category = GameCanvas.getSelectedIndex(this.categoryItems);
		final byte level = GameCanvas.getUpgradeLevel(ship, category);
		// Levels left to buy in the selected category: a table of 4 names at level 1 leaves 3, and
		// 0 means maxed.
		return GameCanvas.getUpgradeNames()[category].length - level;
	}
	
	private void paintLanguageMenu(final Graphics graphics) {
		final GameCanvas canvas = this.canvas;
		canvas.drawOverlay(graphics, true);
		if (this.phase == 1) {
			// The panel height grows with the number of languages, and the list is drawn below the
			// panel header.
			final int height = this.languageNames.length * GameCanvas.getFontHeight(3) + 12 + canvas.getPanelHeaderHeight();
			final int left = canvas.getWidth() - 80 >> 1;
			final int top = canvas.getHeight() - height >> 1;
			canvas.drawPanel(graphics, 1, left, top, 80, height);
			canvas.drawTextList(graphics, left + 6, top + canvas.getPanelHeaderHeight() + 6, this.languageItems, this.languageNames);
		}
	}
	
	static {
		// unlockLimits gives one entry per unlock tier. upgradeScale is 4.0 in 16.16, the divisor
		// for the fourth stat bar.
		MenuScreen.unlockLimits = new byte[] { 2, 4, 5, 6, 7 };
		MenuScreen.upgradeScale = 262144;
		// Seven camera presets of six values each. Rows 0 to 4 are used by upgrade categories, row
		// 5 is the home and orbit pose, and row 6 is the map view.
		cameraPresets = new int[][] { { -10092, 16384, 50462, 0, 0, 0 }, { -62259, 6553, 0, 0, 4587, 0 }, { -30015, 7864, 22937, 16384, -3932, 6553 }, { -23592, 7864, -32768, -6553, 4587, -24248 }, { -32768, 7864, -39321, 6553, 0, 0 }, { -29491, 9830, 45875, 0, 6553, 0 }, { 32768, 16384, 0, 65536, 16384, 0 } };
		tempPoint = new int[2];
	}
}
