/*
 * Runs the game's main loop and screen switching on a MIDP canvas, and also acts as the screen for
 * the opening logo. A background thread ticks about every 60 ms. On each tick the active Screen
 * (picked by screenId through getCurrentScreen) reads the key fields that keyPressed fills in on
 * the UI thread, then updates and may hand over to another screen. The same class draws the shared
 * pause menu, the help box, the progress bar and the animated high-score table. It keeps the
 * highest level, the five best scores and a 5x3 team-points table in a RecordStore, one record
 * each, keyed by IDs 1 to 3. A screen must be built with createScreen before screenId points at
 * it, because run calls methods on whatever getCurrentScreen returns.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Screen, Runnable {

	//用于游戏主循环
	static int screenWidth;
	static int screenHeight;
	GameMIDlet midlet;
	private long frameTime;
	private long frameStart;
	private long sleepTime;
	private SoundPlayer sound;
	/**
	 * soundIndex and soundArg are passed straight to SoundPlayer.play by playSound; both start at
	 * -1.
	 */
	byte soundIndex;
	byte soundArg;
	private Screen currentScreen;
	/**
	 * Value 1 is the face-select screen, 2 the story screen, 3 to 7 the five game screens, and any
	 * other value this canvas. For 3 to 7, screenId - 3 also indexes scores and helpKeys.
	 */
	byte screenId;
	/**
	 * Set by the logo phase and by the quit and main-menu options; this class's exitIfPending
	 * clears it and switches to screen 1.
	 */
	boolean exitPending;
	
	private FaceSelectScreen introScreen;
	private StoryScreen storyScreen;
	private GameScreen guanYuScreen;
	private LevelScreen huangZhongScreen;
	private GameStage maChaoScreen;
        private LevelScene zhangFeiScreen;
        private ZhaoYunLevelScreen zhaoYunScreen;

	/**
	 * Value 0 means running: run ticks screens and paint delegates to them. Value 2 means
	 * interrupted: it is set by hideNotify, paint draws the resume prompt, and '*' in keyPressed
	 * returns to 0.
	 */
	private byte displayMode;
	/**
	 * Phase 0 counts down the logo; phase 1 waits for the canvas to be shown, then asks to leave.
	 */
	private byte transitionPhase;
	/**
	 * Set to 10 when leaving the logo, 2 or 3 by quit depending on storyMode, and 1 by main menu.
	 */
	byte nextState;

	/**
	 * In MIDP constants, 32 is FACE_MONOSPACE, 0 is STYLE_PLAIN and 8 is SIZE_SMALL; the menu, the
	 * interrupt text and the menu width all use this font.
	 */
	static final Font font = Font.getFont(32, 0, 8);
	/**
	 * Holds the code of the one accepted press, truncated to a byte, until run clears it after
	 * handleInput. Digit codes are the key characters ('2'=50, '4'=52, '5'=53, '6'=54, '8'=56),
	 * checked together with negative codes for the direction keys.
	 */
	byte lastKey;
	/**
	 * keyLeft, keyRight and keyFire stay set across frames until keyReleased; unlike lastKey, run
	 * does not clear them.
	 */
	boolean keyLeft;
	boolean keyRight;
	boolean keyFire;
	/**
	 * keyPressed ignores everything while this is false. It becomes true at logo tick 15, and
	 * drawHiscore recomputes it each paint from whether the rows have settled.
	 */
	boolean ready;
	boolean soundOn;
	private boolean running;
	/**
	 * Counts presses since the last frame; keyPressed accepts a press only while it is 0.
	 */
	private byte keyRepeat;
	private Image logoImage;
	private Image hiscoreBg;
	private Image hiscoreChar;
	private Image topHiscore;
	private Image markImage;
	private Image nameImage;
	private Image bottomHiscore;
	private Image hisNumber;
	private Image numberImage;
	private Image dialogImage;
	private Image okImage;
	private Image backImage;
	private int transitionTicks;
	/**
	 * drawHiscore reads this for slide-in, blink and bounce timing; nothing in this class advances
	 * it.
	 */
	public int tick;
	/**
	 * Indexed by screenId - 3, so screens 3 to 7 map to these five entries in order.
	 */
	final String helpKeys[] = {
		"GUAN_HELP", "HUANG_HELP", "MA_HELP", "ZHANG_HELP", "ZHAO_HELP"
	};
	private String recordStoreName;
	/**
	 * Row index into teamPoints in recordRank, so it must stay within 0 to 4; it is stored as
	 * record 1.
	 */
	int highestLevel;
	boolean storyMode;
	
	private boolean initialized;
	Random random;
	/**
	 * drawProgressBar fills progress/17 of the bar, so 17 means full.
	 */
	public static int progress;
	private int menuIndex;
	/**
	 * Maps the menu row under menuIndex to the action number switched on in handleMenuKey;
	 * drawMenu also compares rows against it.
	 */
	private static byte menuOrder[] = {
		0, 1, 2, 3, 4
	};
	/**
	 * The first five labels are the menu rows. Entry 5 replaces row 2 while sound is off, and the
	 * width of entry 0 sets the menu width.
	 */
	private final String menuLabels[] = {
		"continue", "gamehelp", "soundon", "quitgame", "mainmenu", "soundoff"
	};

	private final int rowSpacing;
	private final short rankNumberOffsets[] = {
		0, 24, 45, 62, 75
	};
	/**
	 * When true, drawHiscore blinks the top score.
	 */
	private boolean newScore;
	/**
	 * Best score per game screen, indexed by screenId - 3. These defaults are written on first
	 * launch and replaced from record 2 after that.
	 */
	public int scores[] = {
		2000, 2500, 25000, 1500, 1800
	};
	/**
	 * rankedScores and rankedIds describe the three rows of the results table. Each rankedIds
	 * entry is a team index from 0 to 2, used as a teamPoints column and as a hiscoreChar frame.
	 */
	public int rankedScores[];
	public int rankedIds[];
	/**
	 * teamPoints[level][team]: five level rows by three team columns, stored row by row as record
	 * 3.
	 */
	public int teamPoints[][] = {
		new int[3], new int[3], new int[3], new int[3], new int[3]
	};
	public int teamTotals[] = new int[3];
	/**
	 * Stays -1 until some team total is positive.
	 */
	public int leadingTeam;

	public GameCanvas(GameMIDlet midlet) {
		frameTime = 0L;
		frameStart = 0L;
		sleepTime = 0L;
		sound = null;
		soundIndex = -1;
		soundArg = -1;
		currentScreen = null;
		screenId = 0;
		exitPending = false;
		introScreen = null;
		storyScreen = null;
		guanYuScreen = null;
		huangZhongScreen = null;
		maChaoScreen = null;
                zhangFeiScreen = null;
                zhaoYunScreen = null;
		displayMode = 0;
		transitionPhase = 0;
		nextState = 1;
		lastKey = 0;
		keyLeft = false;
		keyRight = false;
		keyFire = false;
		ready = false;
		soundOn = true;
		running = false;
		keyRepeat = 0;
		logoImage = null;
		hiscoreBg = null;
		hiscoreChar = null;
		topHiscore = null;
		markImage = null;
		nameImage = null;
		bottomHiscore = null;
		hisNumber = null;
		numberImage = null;
		dialogImage = null;
		okImage = null;
		backImage = null;
		transitionTicks = 0;
		tick = 0;
		recordStoreName = "rmsName";
		highestLevel = 0;
		storyMode = false;
		initialized = true;
		random = null;
		menuIndex = 0;
		// Evaluated before screenWidth is set below, so on the first construction this uses the
		// static default of 0 and rowSpacing becomes 20; moving this line after the assignment
		// changes how far apart the score rows slide in.
		rowSpacing = screenWidth + 20;
		newScore = false;
		rankedScores = new int[3];
		rankedIds = new int[3];
		leadingTeam = -1;
		// Assigned after rowSpacing, so rowSpacing above saw the earlier static value.
		screenWidth = 240;
		screenHeight = 320;
		this.midlet = midlet;
		setFullScreenMode(true);
		// Runs before any image loads, so scores, highestLevel and teamPoints hold their stored
		// values before the first frame.
		loadRecords();
		try
		{
			// All four images share one try, so a failure leaves every later image null;
			// drawBackButton and drawMenu use backImage and dialogImage.
			if(logoImage == null)
				logoImage = Image.createImage("/logo.png");
			if(dialogImage == null)
				dialogImage = Image.createImage("/dialog.png");
			if(okImage == null)
				okImage = Image.createImage("/ok.png");
			if(backImage == null)
				backImage = Image.createImage("/back.png");
		}
		catch(Exception exception)
		{
			System.out.println("loadLogoRes():" + exception);
		}
		DrawTools.loadResources();
		// The canvas starts as its own screen, so the first frames run the logo phase in update
		// and handleInput.
		currentScreen = this;
		// Must be true before the thread starts, or run's loop would exit at once.
		running = true;
		random = new Random();
		sound = new SoundPlayer();
		(new Thread(this)).start();
	}

	public final void run() {
		while (running)
		{
			frameStart = System.currentTimeMillis();
			if (currentScreen != null && displayMode == 0)
			{
				// The order matters: the active screen processes input (handleInput), input is cleared,
				// the screen ticks (update), then exitIfPending runs on the screen that is current at that
				// point. If exitIfPending changes screenId, the new screen gets show before the next
				// frame.
				// Clearing lastKey and keyRepeat after every frame limits each key press to one
				// action, because keyPressed ignores a press while keyRepeat is above 0. The lock
				// holds a press that comes in meanwhile until the key fields are cleared.
				synchronized (this) {
					currentScreen.handleInput();
					lastKey = 0;
					keyRepeat = 0;
				}
				currentScreen.update();
				currentScreen = getCurrentScreen();
				currentScreen.exitIfPending();
				Screen screen = getCurrentScreen();
				if (currentScreen != screen)
				{
					currentScreen = screen;
					currentScreen.show();
				}
			}
			// Repaints even while interrupted, so paint keeps drawing the resume prompt in mode 2.
			repaint();
			frameTime = System.currentTimeMillis() - frameStart;
			// Keeps a 60 ms frame: a 25 ms frame sleeps 35 ms, and a frame over 60 ms does not
			// sleep.
			sleepTime = Math.max(0L, 60L - frameTime);
			try
			{
				Thread.sleep(sleepTime);
			}
			catch(Exception exception) { }
		}
	}

	protected final void paint(Graphics graphics) {
		switch (displayMode)
		{
		case 0:
			currentScreen.paint2(graphics);
			break;

		case 2:
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			// Anchor 17 is HCENTER|TOP; the two lines sit at a quarter and half of the screen
			// height.
			DrawTools.drawOutlinedString(graphics, font, LocaleText.getString("interrupt"), 0, -1, screenWidth >> 1, screenHeight >> 2, 17);
			DrawTools.drawOutlinedString(graphics, font, LocaleText.getString("star"), 0, -1, screenWidth >> 1, screenHeight >> 1, 17);
			break;
		}
	}

	public final void exitIfPending() {
		if (exitPending)
		{
			exitPending = false;
			// The intro screen is built before screenId points at it, so getCurrentScreen in run
			// returns a real object; the logo is then dropped.
			createScreen(1);
			screenId = 1;
			nextState = 10;
			logoImage = null;
		}
	}

	public final void show() {
	}

	public final void update() {
		switch (transitionPhase)
		{
		case 0:
			// This is the logo phase. It lasts 30 frames, or about 1.8 s at 60 ms per frame, and
			// input is enabled from frame 15 onward. In handleInput, pressing fire or 5 sets the count
			// to 30 so the next tick ends the phase.
			if (transitionTicks++ >= 30)
			{
				transitionTicks = 0;
				transitionPhase = 1;
			} else
			if (transitionTicks == 15)
				ready = true;
			break;
		}
	}

	/**
	 * Returns the field as it stands, which is null for an id whose screen was never created or
	 * was released.
	 */
	private Screen getCurrentScreen() {
		if (screenId == 1)
			return introScreen;
		if (screenId == 2)
			return storyScreen;
		if (screenId == 3)
			return guanYuScreen;
		if (screenId == 4)
			return huangZhongScreen;
		if (screenId == 5)
			return maChaoScreen;
		if (screenId == 6)
			return zhangFeiScreen;
		if (screenId == 7)
			return zhaoYunScreen;
		else
			return this;
	}

	/**
	 * Anchor 3 centres the logo. Once exitIfPending drops logoImage, only the white fill is drawn.
	 */
	public final void paint2(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (logoImage != null)
			graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
	}

	public final void handleInput() {
		switch (transitionPhase)
		{
		case 0:
			// 53 is '5' and -5 is fire; setting 30 ends the logo on the next update.
			if (lastKey == 53 || lastKey == -5)
				transitionTicks = 30;
			break;

		case 1:
			// isShown stays false until the canvas is on the display, so the hand-off waits for
			// that; sound preference is copied from Settings just before.
			if (isShown())
			{
				soundOn = Settings.soundEnabled;
				exitPending = true;
			}
			break;
		}
	}

	public final void menuSelected(int option) {
	}

	/**
	 * Up and down move menuIndex with wraparound, for example up from 0 goes to 4. Fire runs the
	 * selected action, and -7 (the right soft key after keyPressed's remap) acts like continue.
	 * menuSelected goes to currentScreen, the screen running the menu.
	 */
	public final void handleMenuKey() {
		if (lastKey == 50 || lastKey == -1)
		{
			menuIndex--;
			if (menuIndex < 0)
			{
				menuIndex = menuOrder.length - 1;
				return;
			}
		} else
		if (lastKey == 56 || lastKey == -2)
		{
			menuIndex++;
			if (menuIndex >= menuOrder.length)
			{
				menuIndex = 0;
				return;
			}
		} else
		if (lastKey == 53 || lastKey == -5)
		{
			switch (menuOrder[menuIndex])
			{
			case 0:
				currentScreen.menuSelected(0);
				return;

			case 1:
				DrawTools.setBox(10, 20, screenWidth - 20, screenHeight - 30, 0xff, 1, 0);
				// Indexes helpKeys by screenId - 3, so help is only valid from screens 3 to 7.
				DrawTools.setTextWrapped(LocaleText.getString(helpKeys[screenId - 3]), true);
				currentScreen.menuSelected(1);
				return;

			case 2:
				// Turning sound on restarts the stored sound; turning it off stops it.
				soundOn = !soundOn;
				if (soundOn)
					playSound();
				else
					stopSound();
				return;

			case 3:
				// Which state quitting leads to depends on storyMode.
				if (storyMode)
					nextState = 2;
				else
					nextState = 3;
				exitPending = true;
				return;

			case 4:
				nextState = 1;
				exitPending = true;
				return;
			}
		} else
		if (lastKey == -7)
			currentScreen.menuSelected(0);
	}

	/**
	 * In story mode it credits the team in row rank for the current level and rebuilds that team's
	 * total; in every mode it picks a leader and writes record 3.
	 */
	public final void recordRank(int rank) {
		if (storyMode)
		{
			// The value stored is 3 minus the rank, so rank 0 scores 3 and rank 2 scores 1. The
			// team total is then rebuilt from row 0 through highestLevel.
			teamPoints[highestLevel][rankedIds[rank]] = 3 - rank;
			teamTotals[rankedIds[rank]] = 0;
			for (int level = 0; level <= highestLevel; level++)
				teamTotals[rankedIds[rank]] += teamPoints[level][rankedIds[rank]];

		}
		// best starts at 0, so a team only becomes leadingTeam with a positive sum. On ties the
		// lowest index wins, and if every sum is 0, leadingTeam keeps its previous value.
		int best = 0;
		for (int team = 0; team < teamTotals.length; team++)
			if (teamTotals[team] > best)
			{
				best = teamTotals[team];
				leadingTeam = team;
			}

		saveTables();
	}

	/**
	 * Only the first-place score is compared with the stored best for this screen. For example,
	 * screen 5 must beat its default of 25000. On a new best, all five scores are rewritten into
	 * record 2, which loadRecords created on first launch.
	 */
	public final void saveScore() {
		newScore = false;
		if (rankedScores[0] > scores[screenId - 3])
		{
			scores[screenId - 3] = rankedScores[0];
			newScore = true;
			try
			{
				RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				for (int slot = 0; slot < scores.length; slot++)
					out.writeInt(scores[slot]);

				out.flush();
				out.close();
				byte data[] = bytes.toByteArray();
				store.setRecord(2, data, 0, data.length);
				if (store != null)
					try
					{
						store.closeRecordStore();
					}
					catch(Exception exception) { }
			}
			catch(Exception exception) { }
		}
	}

	/**
	 * Replaces both tables with zeroed arrays and writes record 3; leadingTeam is left unchanged.
	 */
	public final void resetTables() {
		teamPoints = null;
		teamTotals = null;
		teamPoints = new int[5][3];
		teamTotals = new int[3];
		saveTables();
	}

	/**
	 * Builds the screen for an id only if none exists, so a screen keeps its state across visits
	 * until releaseScreen drops it.
	 */
	public final void createScreen(int i) {
		switch (i)
		{
		case 1:
			if (introScreen == null)
				introScreen = new FaceSelectScreen(this);
			break;

		case 2:
			if (storyScreen == null)
				storyScreen = new StoryScreen(this);
			break;

		case 3:
			if (guanYuScreen == null)
				guanYuScreen = new GameScreen(this);
			break;

		case 4:
			if (huangZhongScreen == null)
				huangZhongScreen = new LevelScreen(this);
			break;

		case 5:
			if (maChaoScreen == null)
				maChaoScreen = new GameStage(this);
			break;

		case 6:
			if (zhangFeiScreen == null)
				zhangFeiScreen = new LevelScene(this);
			break;

		case 7:
			if (zhaoYunScreen == null)
				zhaoYunScreen = new ZhaoYunLevelScreen(this);
			break;
		}
	}

	/**
	 * Drops the reference, so the next createScreen for that id builds a fresh instance.
	 */
	public final void releaseScreen(int i) {
		switch (i)
		{
		case 1:
			introScreen = null;
			break;

		case 2:
			storyScreen = null;
			break;

		case 3:
			guanYuScreen = null;
			break;

		case 4:
			huangZhongScreen = null;
			break;

		case 5:
			maChaoScreen = null;
			break;

		case 6:
                    zhangFeiScreen = null;
                    break;

                case 7:
                    zhaoYunScreen = null;
                    break;
		}
	}

	public final void playSound() {
		if (soundOn && sound != null)
			sound.play(soundIndex, soundArg);
	}

	public final void stopSound() {
		if (sound != null)
			sound.stop();
	}

	/**
	 * At 240x320 the bar is 160 wide at x=40 and y=305, with thickness 7-3=4. For example,
	 * progress 17 fills all 160 pixels and progress 0 draws only white. Subtraction binds before
	 * >>, so barX is (240-160)/2.
	 */
	public static void drawProgressBar(Graphics graphics) {
		int barWidth = (screenWidth << 1) / 3;
		int rowHeight = screenHeight / 42;
		int barY = screenHeight - screenHeight / 21;
		int barX = screenWidth - barWidth >> 1;
		int filled = (barWidth * progress) / 17;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int thickness;
		if ((thickness = rowHeight - 3) <= 0)
			thickness = 1;
		graphics.setColor(0xffffff);
		graphics.fillRect(barX, barY, barWidth, thickness);
		graphics.setColor(0xff3030);
		graphics.fillRect(barX, barY, filled, thickness);
	}

	/**
	 * The box is as wide as the first label plus 24 and holds five rows plus 12 pixels of padding,
	 * centred on screen. The image argument is only checked for null, and dialogImage is what gets
	 * framed.
	 */
	public final void drawMenu(Graphics graphics, Image image) {
		int lineHeight = font.getHeight() + 1;
		byte labelWidth = (byte)font.stringWidth(LocaleText.getString(menuLabels[0]));
		int menuX = screenWidth - labelWidth - 24 >> 1;
		int menuY = (screenHeight - lineHeight * 5 - 12) >> 1;
		graphics.setFont(font);
		if (image != null)
			DrawTools.drawFrame(graphics, dialogImage, menuX, menuY, labelWidth + 24, lineHeight * 5 + 12);
		graphics.setClip(menuX, menuY, labelWidth + 24, lineHeight * 5 + 12);
		for (int row = 0; row < menuOrder.length; row++)
		{
			if (row == menuOrder[menuIndex])
			{
				graphics.setColor(0xf8c0d0);
				// The highlight is inset 3 pixels on each side and drawn under the text, which
				// switches to white.
				graphics.fillRect(menuX + 3, menuY + 6 + row * lineHeight, (labelWidth + 24) - 6, lineHeight + 1);
				graphics.setColor(0xffffff);
			} else
			{
				graphics.setColor(0xe7a9bb);
			}
			if (row == 2 && !soundOn)
				graphics.drawString(LocaleText.getString(menuLabels[5]), menuX + 12 + (labelWidth >> 1), menuY + 7 + row * lineHeight, 17);
			else
				graphics.drawString(LocaleText.getString(menuLabels[row]), menuX + 12 + (labelWidth >> 1), menuY + 7 + row * lineHeight, 17);
		}

	}

	public final void drawInfo(Graphics graphics) {
		// Draws the full-screen frame, then the text box that handleMenuKey's help option filled
		// through DrawTools.setBox and setTextWrapped.
		DrawTools.drawFrame(graphics, dialogImage, 0, 0, screenWidth, screenHeight);
		graphics.setColor(0x682850);
		graphics.setFont(font);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		DrawTools.drawBox(graphics, false, true);
		drawBackButton(graphics);
	}

	public final void drawHiscore(Graphics graphics) {
		int tileWidth = hiscoreBg.getWidth();
		int tileHeight = hiscoreBg.getHeight();
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Tiles the background with rounding-up division; for example, a 50-pixel tile across 240
		// pixels gives 5 columns.
		for (int column = 0; column < (screenWidth + tileWidth - 1) / tileWidth; column++)
		{
			for (int row = 0; row < (screenHeight + tileHeight - 1) / tileHeight; row++)
				graphics.drawImage(hiscoreBg, column * tileWidth, row * tileHeight, 20);

		}

		graphics.drawImage(topHiscore, 32, 56, 20);
		graphics.drawImage(markImage, 58, 85, 3);
		graphics.setClip(0, 70, screenWidth, 21);
		graphics.drawImage(nameImage, 84, 70, 20);
		// tick % 6 / 4 is 0 for the first four ticks of each six, so a new best shows 4 ticks out
		// of 6.
		if (!newScore || tick % 6 / 4 == 0)
			DrawTools.drawNumber(graphics, numberImage, scores[screenId - 3], 10, -1, null, 0, 146, 104, 33);
		ready = true;
		for (int rank = 0; rank < 3; rank++)
		{
			// The rows slide in from the right at 30 pixels per tick and stop at x=33. Row rank
			// starts rowSpacing*rank further out, so the rows arrive one after another. ready
			// stays false until every row has reached 33.
			int rowX = Math.max(33, screenWidth + rowSpacing * rank - tick * 30);
			// Rows land at y = 144, 183 and 222.
			int rowY = 88 + rank * 39 + 56;
			if (rowX > 33)
				ready = false;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(bottomHiscore, rowX, rowY, 20);
			int numberX = rowX + 10;
			int numberBottom = rowY + 20;
			// rankNumberOffsets holds cumulative offsets into hisNumber. Row rank shows the band
			// between entries rank and rank+1; for example, row 1 spans 45 minus 24, which is 21 pixels.
			int numberHeight = rankNumberOffsets[rank + 1] - rankNumberOffsets[rank];
			graphics.setClip(numberX, numberBottom - numberHeight, hisNumber.getWidth(), numberHeight);
			// Shifting the image up by rankNumberOffsets[rank] puts that band's top at the top of
			// the clip.
			graphics.drawImage(hisNumber, numberX, numberBottom - numberHeight - rankNumberOffsets[rank], 20);
			int bounce = 0;
			if (rankedIds[rank] == 1)
				bounce = (tick % 4) / 2;
			graphics.setClip(rowX + 45, rowY - 1 - bounce, 26, 25);
			// hiscoreChar is a strip of 26-pixel frames. rankedIds picks the frame, and the
			// clip window above shows only that one frame.
			graphics.drawImage(hiscoreChar, (rowX + 45) - rankedIds[rank] * 26, rowY - 1 - bounce, 20);
			// Screens 3, 4 and 6 draw four digits and catch drawing errors; screens 5 and 7 draw
			// five digits.
			if (screenId == 3)
			{
				try
				{
					DrawTools.drawNumber(graphics, numberImage, rankedScores[rank], 10, 4, null, 0, rowX + 90, rowY + 6, 20);
				}
				catch(Exception exception)
				{
					System.out.println("draw num() error " + exception);
				}
			} else
			if (screenId == 4)
			{
				try
				{
					DrawTools.drawNumber(graphics, numberImage, rankedScores[rank], 10, 4, null, 0, rowX + 90, rowY + 6, 20);
				}
				catch(Exception exception)
				{
					System.out.println("draw num() error " + exception);
				}
			} else
			if (screenId == 5)
				DrawTools.drawNumber(graphics, numberImage, rankedScores[rank], 10, 5, null, 0, rowX + 90, rowY + 6, 20);
			else
			if (screenId == 6)
			{
				try {
                                    DrawTools.drawNumber(graphics, numberImage, rankedScores[rank], 10, 4, null, 0, rowX + 90, rowY + 6, 20);
                                } catch(Exception exception) {
                                    System.out.println("draw num() error " + exception);
                                }
			} else
                        if (screenId == 7)
                            DrawTools.drawNumber(graphics, numberImage, rankedScores[rank], 10, 5, null, 0, rowX + 90, rowY + 6, 20);
		}

	}

	public final void drawBackButton(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Anchor 40 is BOTTOM|RIGHT, pinning the button 2 pixels in from the lower-right corner.
		graphics.drawImage(backImage, screenWidth - 2, screenHeight - 2, 40);
	}

	/**
	 * If the store has records, it reads every ID below the next free one into the fields.
	 * Otherwise it writes the current defaults as three new records. Any exception abandons the
	 * rest and leaves the field values in place.
	 */
	private void loadRecords() {
		try
		{
			RecordStore store;
			// Records are keyed by ID: 1 holds highestLevel, 2 the five scores and 3 the 5x3 team
			// points row by row. The else branch creates them in that order on first launch, so the IDs
			// come out as 1, 2 and 3.
			if ((store = RecordStore.openRecordStore(recordStoreName, true)).getNumRecords() > 0)
			{
				// IDs above 3 are read but match no branch, so their contents are ignored.
				for (int id = 1; id < store.getNextRecordID(); id++)
				{
					byte data[] = store.getRecord(id);
					ByteArrayInputStream input = new ByteArrayInputStream(data, 0, data.length);
					DataInputStream in = new DataInputStream(input);
					if (id == 1)
						highestLevel = in.readInt();
					if (id == 2)
					{
						for (int slot = 0; slot < scores.length; slot++)
							scores[slot] = in.readInt();

					}
					if (id == 3)
					{
						for (int level = 0; level < teamPoints.length; level++)
						{
							for (int team = 0; team < teamPoints[level].length; team++)
								teamPoints[level][team] = in.readInt();

						}

					}
				}

			} else
			{
				for (int id = 1; id <= 3; id++)
				{
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(bytes);
					if (id == 1)
						out.writeInt(highestLevel);
					if (id == 2)
					{
						for (int slot = 0; slot < scores.length; slot++)
							out.writeInt(scores[slot]);

					}
					if (id == 3)
					{
						for (int level = 0; level < teamPoints.length; level++)
							for (int team = 0; team < teamPoints[level].length; team++)
								out.writeInt(teamPoints[level][team]);

					}
					out.flush();
					out.close();
					byte data[] = bytes.toByteArray();
					store.addRecord(data, 0, data.length);
				}

			}
			if (store != null)
				try
				{
					store.closeRecordStore();
				}
				catch(Exception exception) { }
		}
		catch(Exception exception1) { }
	}

	/**
	 * Rewrites record 1 with highestLevel alone; errors are swallowed.
	 */
	public final void saveRound() {
		try
		{
			RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(highestLevel);
			out.flush();
			out.close();
			byte data[] = bytes.toByteArray();
			store.setRecord(1, data, 0, data.length);
			if (store != null)
				try
				{
					store.closeRecordStore();
				}
				catch(Exception exception) { }
		}
		catch(Exception exception) { }
	}

	/**
	 * Writes the 15 team points row by row over record 3; loadRecords reads them back in the same
	 * order.
	 */
	private void saveTables() {
		try
		{
			RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int level = 0; level < teamPoints.length; level++)
			{
				for (int team = 0; team < teamPoints[level].length; team++)
					out.writeInt(teamPoints[level][team]);

			}

			out.flush();
			out.close();
			byte data[] = bytes.toByteArray();
			store.setRecord(3, data, 0, data.length);
			if (store != null)
				try
				{
					store.closeRecordStore();
				}
				catch(Exception exception) { }
		}
		catch(Exception exception) { }
	}

	/**
	 * The two per-screen images are dropped first, so each visit loads the pair for the current
	 * screenId. Shared images are loaded only if missing. Screen 7 reuses screen 5's mark with its
	 * own name image.
	 */
	public final void loadHiscoreImages() {
		if (markImage != null)
			markImage = null;
		if (nameImage != null)
			nameImage = null;
		try
		{
			if (hiscoreBg == null)
				hiscoreBg = Image.createImage("/hiscorebg.png");
			if (hiscoreChar == null)
				hiscoreChar = Image.createImage("/hiscorechar.png");
			if (topHiscore == null)
				topHiscore = Image.createImage("/tophiscore.png");
			if (bottomHiscore == null)
				bottomHiscore = Image.createImage("/bottomhiscore.png");
			if (hisNumber == null)
				hisNumber = Image.createImage("/hisnumber.png");
			if (numberImage == null)
				numberImage = Image.createImage("/mcnum.png");
			if (screenId == 3)
			{
				if (markImage == null)
					markImage = Image.createImage("/gypic.png");
				if (nameImage == null)
					nameImage = Image.createImage("/gyname.png");
			} else
			if (screenId == 4)
			{
				if (markImage == null)
					markImage = Image.createImage("/programmark.png");
				if (nameImage == null)
					nameImage = Image.createImage("/programname.png");
			} else
			if (screenId == 5)
			{
				if (markImage == null)
					markImage = Image.createImage("/mcprogrammark.png");
				if (nameImage == null)
					nameImage = Image.createImage("/mcprogramname.png");
			} else
			if (screenId == 6)
			{
				if (markImage == null)
					markImage = Image.createImage("/zfpic.png");
				if (nameImage == null)
					nameImage = Image.createImage("/zfname.png");
			} else if (screenId ==7) {
                            if (markImage == null) {
                                markImage = Image.createImage("/mcprogrammark.png");
                            }
                            if (nameImage == null) {
                                nameImage = Image.createImage("/zyname.png");
                            }
                        }
		}
		catch(Exception exception)
		{
			System.out.println("loadHiscoreRes():" + exception);
		}
	}

	/**
	 * hiscoreChar is not cleared here, so the next loadHiscoreImages reuses it.
	 */
	public final void releaseHiscoreImages() {
		hiscoreBg = null;
		topHiscore = null;
		markImage = null;
		nameImage = null;
		bottomHiscore = null;
		hisNumber = null;
		numberImage = null;
	}

	public final void stopGame() {
		// Ends run's loop after the current frame, then hands control to the MIDlet.
		running = false;
		midlet.quit();
	}

	/**
	 * MIDP calls this when the canvas leaves the screen. Mode 2 stops screen ticking until '*' is
	 * pressed.
	 */
	protected final void hideNotify() {
		if (soundOn)
			stopSound();
		displayMode = 2;
	}

	protected final synchronized void keyPressed(int keyCode) {
		switch (displayMode)
		{
		case 0:
			// keyRepeat++ > 0 lets one press per frame through and counts the rest.
			if (!ready || keyRepeat++ > 0)
				break;
			// -21 and -22 are folded into -6 and -7, so handlers only check one code per soft key.
			if (keyCode == -21)
				keyCode = -6;
			if (keyCode == -22)
				keyCode = -7;
			lastKey = (byte)keyCode;
			// Up and down are only recorded in lastKey for the menu; they do not set keyLeft or
			// keyRight flags.
			if (keyCode == -1 || keyCode == 50)
				return;
			// Down keys, like up, only set lastKey and leave the flags alone.
			if (keyCode != -2 && keyCode != 56)
			{
				if (keyCode == -3 || keyCode == 52)
					keyLeft = true;
				else
				if (keyCode == -4 || keyCode == 54)
					keyRight = true;
				else
				if (keyCode == -5 || keyCode == 53)
					keyFire = true;
				break;
			}
			break;

		case 2:
			// '*' resumes after an interruption
			if (keyCode == 42)
			{
				playSound();
				displayMode = 0;
			}
			break;
		}
	}

	/**
	 * Any release clears all three flags, even if another key is still held.
	 */
	protected final void keyReleased(int keyCode) {
		keyLeft = false;
		keyRight = false;
		keyFire = false;
	}

	protected final void pointerPressed(int x, int y) {
	}

	protected final void pointerReleased(int x, int y) {
	}

}
