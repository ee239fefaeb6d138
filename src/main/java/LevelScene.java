/*
 * Runs a three-round jumping contest scene: update advances a state machine (loading images, round
 * intro, waiting for the first press, jumping, crash pause, results) once per tick, paint2 draws
 * whatever that state shows, and handleInput turns key codes into state changes and timed presses.
 * In a round, updateTakeOff reads the take-off animation's frame index to turn press timing into a
 * force of 4 to 20, updateJump runs an 8.8 fixed-point arc from that force, and updateScroll
 * copies the height into pipeOffset, which every draw method adds to its y so the world slides
 * down as the player rises. A press while falling or during the short landing wait chains the next
 * jump; without one the player falls off screen, and five jumps in a row without a rise in force
 * end the round with a crash. Each round adds its highest point to totalScore, and after the third
 * round calculateResult ranks that total against two rivals and stores the table in GameCanvas.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 张飞关卡：三回合的跳跃比赛
public final class LevelScene implements Screen {
	/**
	 * Built from spriteImg in loading stage 6; its sequence number and frame index (time) drive
	 * every timing rule in updateTakeOff, so it must exist before state 1 or 6 runs.
	 */
	private Animation animation;
	private GameCanvas game;
	private int screenWidth;
	private int screenHeight;
	// 帧计数
	private int frame;
	private byte level;
	/**
	 * Read by update, paint2 and handleInput: 0 loading, 1 jumping, 2 pause menu, 3 info page, 5
	 * restarts through show() on a fire key, 6 waiting for the first press, 7 results, 8 round
	 * intro, 9 crash pause.
	 */
	private byte state;
	// 打开暂停菜单前的状态
	private byte prevState;
	// 跳跃中按下了确认键
	private boolean press;
	// 本轮的第一次起跳
	private boolean isFirstJump;
	/**
	 * Set once a press is seen inside the current take-off window, so later frames without a press
	 * stop resetting nextDistance to its default; cleared at launch and on landing.
	 */
	private boolean clickToContinue;
	// 从左侧起跳
	private boolean leftKey;
	// 从右侧起跳
	private boolean rightKey;
	// [0] 下落窗口已开启，[1] 允许按键
	private int[] hitWindow;
	/**
	 * Set by a timely press; tells updateJump to chain the next take-off through selectTakeOff
	 * instead of starting the fall.
	 */
	private boolean isReset;
	/**
	 * Force for the coming jump, kept in 4..20 by clamping; shifted left by 8 it becomes
	 * initialSpeed.
	 */
	private int nextDistance;
	/**
	 * Force of the last launched jump; selectTakeOff picks the next sequence from it and each
	 * timing table adds to or subtracts from it.
	 */
	private int currentDistance;
	// 落地后的等待倒计时
	private int nextTurn;
	/**
	 * Raised when the landing wait runs out; updateJump consumes it in the same tick.
	 */
	private boolean turnEnded;
	/**
	 * Set when the press comes while still in the air rather than during the landing wait; the
	 * landing branch of updateJump then chains at once instead of opening the wait.
	 */
	private boolean isPlayerFinished;
	// 障碍物：[i][0] 是否被撞，[i][1] 被撞后的帧数
	private int[][] obstacles;
	// 障碍物累计位移
	private int[] speedBoost;
	// 当前高度（8 位定点数）
	private int jumpHeight;
	// [0] 是否在跳跃，[1] 上升帧数，[2] 下落帧数
	private int[] jumpState;
	/**
	 * Launch speed in 8.8 fixed point (nextDistance << 8); gravity is 40 per tick squared in the
	 * same units, so the rise lasts initialSpeed / 40 ticks.
	 */
	private int initialSpeed;
	/**
	 * Descent term: 40 times the falling tick count until it first reaches 2048, then frozen.
	 */
	private int moveAccumulator;
	// 1 上升，2 下落
	private int jumpPhase;
	// 画面纵向滚动量
	private int pipeOffset;
	/**
	 * Base x of eight clouds; the drawn x is base minus a frame-based shift, and the base jumps
	 * right by 1.5 screen widths whenever the drawn x leaves the left edge.
	 */
	private int[] cloudX;
	private int[] flyerX;
	/**
	 * Base x of the three lower obstacles (slots 0 to 2 of obstacles); while one is hit this holds
	 * its flying x instead.
	 */
	private int[] enemyX;
	/**
	 * Base x of the four upper obstacles (slots 3 to 6 of obstacles).
	 */
	private int[] upperEnemyX;
	/**
	 * Consecutive jumps whose force did not rise above the previous one; reset to 0 by a rise,
	 * copied into gaugeLevel at each jump's peak.
	 */
	private int combo;
	// 连击槽显示的格数
	private int gaugeLevel;
	// 本次跳跃的最高高度
	private int maxDistance;
	/**
	 * Sum of each finished round's maxDistance in pixels; becomes the player's ranking score.
	 */
	private int totalScore;
	/**
	 * Guards calculateResult so the ranking and save happen once.
	 */
	private boolean resultsDone;
	/**
	 * Row of ranking that receives the player's total; the other rows are rivals.
	 */
	private int playerIndex;
	// 排行：{编号, 分数}
	private int[][] ranking;
	// 高度数字的弹出动画：[0] 是否开始，[1] 帧数
	private int[] popupState;
	/**
	 * Vertical offset of the frozen height number from its recorded y; positive moves it down.
	 */
	private int popupOffset;
	/**
	 * Upward speed of the height number once it flies off, growing by 4 per tick.
	 */
	private int popupSpeed;
	// [0] 弹出起点 y，[1] 显示的数值
	private int[] popupBase;
	/**
	 * Distance fallen so far, added to both x and y of the falling avatar at 9 per tick.
	 */
	private int fallOffset;
	private int fallCounter;
	/**
	 * Ticks since the fall sequence started; drawPlayer shows the impact flash while it is 0 to 3.
	 */
	private int sequenceTicks;
	/**
	 * True while drawFalling should animate the fall and end the round once the avatar leaves the
	 * screen.
	 */
	private boolean isFalling;
	// 连击槽闪烁：[0] 是否闪烁，[1] 帧数
	private int[] comboBlink;
	/**
	 * Current round, 0 to 2; also picks the digit drawn in the round intro.
	 */
	private int levelIndex;
	// 回合数字在 hisnumber.png 中的纵向位置
	private short[] roundDigitOffsets;
	/**
	 * Counts the round intro down from 36; paint2 uses it to slide the title and the start prompt.
	 */
	private int introTimer;
	/**
	 * Length of the crash pause, set to 20; drawAvatar also times the crash effects from it.
	 */
	private int crashTimer;

	// 图片引用
	private Image gridImg;
	private Image spriteImg;
	/**
	 * 23 slots filled from files numbered 1 to 23 in loading stage 2; slot 5 is not loaded.
	 */
	private Image[] imgAttack;
	private Image avatarImg;
	private Image[] imgEffect;
	/**
	 * [0] and [1] are the labels for the round score and best score, [2] a 10-cell digit strip.
	 */
	private Image[] scoreImgs;
	/**
	 * Used as a 12-cell digit strip for the height number above the avatar.
	 */
	private Image startImg;
	/**
	 * Strip whose first 21-pixel cell is an empty gauge slot and whose second is a filled one.
	 */
	private Image comboGaugeImg;
	/**
	 * [0] round title, [1] vertical strip of round digits, [2] start prompt.
	 */
	private Image[] roundIntroImgs;

	/**
	 * Only stores the canvas and screen size; images load stage by stage through update while
	 * state is 0.
	 */
	public LevelScene(GameCanvas game) {
		// Starting rows of {id, score}; calculateResult overwrites every score before sorting.
		this.ranking = new int[][]{
				{0, 5000},
				{1, 0},
				{2, 3000}
		};
		this.roundDigitOffsets = new short[]{0, 24, 45, 62, 75};
		this.animation = null;
		this.game = null;
		this.frame = 0;
		this.level = 0;
		this.state = 0;
		this.prevState = 0;
		this.press = false;
		this.isFirstJump = true;
		this.clickToContinue = false;
		this.leftKey = false;
		this.rightKey = false;
		this.hitWindow = new int[2];
		this.isReset = false;
		this.nextDistance = 0;
		this.currentDistance = 0;
		this.nextTurn = 0;
		this.turnEnded = false;
		this.isPlayerFinished = false;
		this.obstacles = new int[7][2];
		this.speedBoost = new int[7];
		this.jumpHeight = 0;
		this.jumpState = new int[3];
		this.initialSpeed = 0;
		this.moveAccumulator = 0;
		this.jumpPhase = 0;
		this.pipeOffset = 0;
		this.cloudX = new int[8];
		this.flyerX = new int[2];
		this.enemyX = new int[3];
		this.upperEnemyX = new int[4];
		this.combo = 0;
		this.gaugeLevel = 0;
		this.maxDistance = 0;
		this.totalScore = 0;
		this.resultsDone = false;
		this.playerIndex = 1;
		this.popupState = new int[2];
		this.popupOffset = 0;
		this.popupSpeed = 0;
		this.popupBase = new int[2];
		this.fallOffset = 0;
		this.fallCounter = 0;
		this.sequenceTicks = 0;
		this.isFalling = false;
		this.comboBlink = new int[2];
		this.levelIndex = 0;
		this.introTimer = 36;
		this.crashTimer = 0;
		this.gridImg = null;
		this.spriteImg = null;
		this.imgAttack = new Image[23];
		this.avatarImg = null;
		this.imgEffect = new Image[2];
		this.scoreImgs = new Image[3];
		this.startImg = null;
		this.comboGaugeImg = null;
		this.roundIntroImgs = new Image[3];
		this.game = game;
		this.screenWidth = GameCanvas.screenWidth;
		this.screenHeight = GameCanvas.screenHeight;
	}

	// 退出关卡时释放图片并回到菜单
	public final void exitIfPending() {
		// Does nothing unless game.exitPending is set, which handleInput does when leaving the
		// results.
		if (game.exitPending) {
			if (this.gridImg != null) {
				this.gridImg = null;
			}
			if (this.startImg != null) {
				this.startImg = null;
			}
			if (this.comboGaugeImg != null) {
				this.comboGaugeImg = null;
			}
			if (this.spriteImg != null) {
				this.spriteImg = null;
			}
			for (int i = 22; i >= 0; i--) {
				if (this.imgAttack[i] != null) {
					this.imgAttack[i] = null;
				}
			}
			if (this.avatarImg != null) {
				this.avatarImg = null;
			}
			for (int i = 1; i >= 0; i--) {
				this.imgEffect[i] = null;
			}
			for (int h = 2; h >= 0; h--) {
				this.scoreImgs[h] = null;
				this.roundIntroImgs[h] = null;
			}

			// Clears the scene's own image fields first, then asks the canvas to release the
			// high-score images loaded at progress 10.
			game.releaseHiscoreImages();

			game.exitPending = false;
			game.releaseScreen(6);
			game.createScreen(2);
			game.screenId = 2;
			return;
		}
	}

	/**
	 * Restarts at the loading state; images still referenced are kept, and the null checks in
	 * update skip reloading them.
	 */
	public final void show() {
		this.frame = 0;
		GameCanvas.progress = 0;
		this.level = 0;
		this.state = 0;// 显示读取进度条
	}

	public final void update() {
		// frame stops during the crash pause, so frame-driven motion in the draw methods freezes
		// while crashTimer counts down.
		if (this.state != 9) {
			this.frame++;
		}

		switch (this.state) {
			// 读取图片
			case 0:
				try {
					// Loading is spread over ticks: progress 0 loads nothing, 1 to 6 each load one
					// group, and later values only advance the bar.
					switch (GameCanvas.progress) {
						case 1:
							if (this.spriteImg == null) {
								this.spriteImg = Image.createImage("/zhangfei/0.png");
							}
							if (this.comboGaugeImg == null) {
								this.comboGaugeImg = Image.createImage("/zhangfei/30.png");
							}
							break;
						case 2:
							// Index h1 maps to file h1 + 1, so files 1 to 23 fill imgAttack except
							// slot 5.
							for (int h1 = 22; h1 >= 0; h1--) {
								if (h1 != 5 && this.imgAttack[h1] == null) {
									this.imgAttack[h1] = Image.createImage("/zhangfei/" + (h1 + 1) + ".png");
								}
							}
							break;
						case 3:
							if (this.avatarImg == null) {
								this.avatarImg = Image.createImage("/zhangfei/24.png");
							}
							if (this.startImg == null) {
								this.startImg = Image.createImage("/zhangfei/31.png");
							}
							break;
						case 4:
							for (int j = 1; j >= 0; j--) {
								if (this.imgEffect[j] == null) {
									this.imgEffect[j] = Image.createImage("/zhangfei/" + (j + 25) + ".png");
								}
							}
							break;
						case 5:
							if (this.gridImg == null) {
								this.gridImg = Image.createImage("/grid.png");
							}
							for (int k = 2; k >= 0; k--) {
								if (this.scoreImgs[k] == null) {
									this.scoreImgs[k] = Image.createImage("/zhangfei/" + (k + 27) + ".png");
								}
							}
							break;
						case 6:
							if (this.roundIntroImgs[0] == null) {
								this.roundIntroImgs[0] = Image.createImage("/zyround.png");
							}
							if (this.roundIntroImgs[1] == null) {
								this.roundIntroImgs[1] = Image.createImage("/hisnumber.png");
							}
							if (this.roundIntroImgs[2] == null) {
								this.roundIntroImgs[2] = Image.createImage("/zystart.png");
							}
							// The animation is built from spriteImg, so stage 1 must come before stage
							// 6.
							this.animation = new Animation(this.spriteImg, "zhangfei/zhangfei", (byte) -1);
							this.animation.setSequence(9, 0);
							break;
						default:
							break;
					}
				} catch (Exception ex) {
					// A failing image is logged and loading goes on; its field stays null.
					System.out.println("load_img() " + ex);
				}
				// progress advances after the stage runs, so the stage for value n runs on the
				// tick after progress became n; past 17 the music starts and the round intro
				// begins.
				if (++GameCanvas.progress > 17) {
					game.soundIndex = 0;
					game.soundArg = -1;
					game.playSound();
					this.state = 8;
					return;
				}
				// At 10 the animation already exists (stage 6), so the first round can be
				// prepared: round 0, score 0, a full intro timer and a reset of all round data.
				if (GameCanvas.progress == 10) {
					this.isFirstJump = true;
					this.levelIndex = 0;
					this.introTimer = 36;
					this.totalScore = 0;
					this.resetRound();
					game.loadHiscoreImages();
					game.tick = 0;
					return;
				}
				break;
			case 1:
				this.updateScroll(false);
				this.updateTakeOff();
				this.updateJump();
				return;
			case 6:
				// Waiting for the first press: no jump is active, so only the animation advances
				// (sequence 9 falls through updateTakeOff untouched) until handleInput moves to
				// state 1.
				this.updateScroll(true);
				this.updateTakeOff();
				this.updateJump();
				return;
			case 7:
				game.tick++;
				break;
			// 显示回合开始画面
			case 8:
				// Lasts 36 ticks: paint2 shows the round title while introTimer is above 18 and
				// the start prompt below that.
				if (--this.introTimer <= 0) {
					this.state = 6;
					return;
				}
				break;
			// 撞击后的停顿
			case 9:
				if (--this.crashTimer <= 0) {
					// The pause lasts 20 ticks; the round then ends as in drawFalling: its height
					// is added, then either the next intro or the results.
					this.totalScore += this.maxDistance;
					if (++this.levelIndex < 3) {
						this.resetRound();
						this.animation.setSequence(9, 0);
						this.introTimer = 36;
						this.state = 8;
						return;
					}
					game.soundIndex = 2;
					game.soundArg = 1;
					game.playSound();
					game.ready = false;
					this.calculateResult();
					this.state = 7;
					return;
				}
				break;
			default:
				return;
		}
	}

	public final void paint2(Graphics g) {
		// Within a play state the background goes first because it also draws obstacles and the
		// airborne avatar; the HUD is drawn last so it stays on top.
		switch (this.state) {
			case 0:// 画读取进度条
				GameCanvas.drawProgressBar(g);
				return;
			case 1:
				this.drawGameBackground(g);
				this.drawPlayer(g);
				this.drawScore(g);
				this.drawBestScore(g);
				this.drawFalling(g);
				this.drawComboGauge(g);
				// The back button blinks: shown for 6 frames, hidden for 6.
				if (this.frame / 6 % 2 == 0) {
					game.drawBackButton(g);
					return;
				}
				break;
			case 2:// 暂停菜单
				game.drawMenu(g, this.gridImg);
				return;
			case 3:
				game.drawInfo(g);
				return;
			case 6:
				this.drawGameBackground(g);
				this.drawPlayer(g);
				this.drawScore(g);
				this.drawBestScore(g);
				this.drawComboGauge(g);
				return;
			case 7:// 显示排行榜
				this.drawScore(g);
				this.drawBestScore(g);
				this.drawComboGauge(g);
				game.drawHiscore(g);
				break;
			case 8:// 显示回合开始画面
				this.drawGameBackground(g);
				this.drawPlayer(g);
				this.drawScore(g);
				this.drawBestScore(g);
				this.drawComboGauge(g);
				if (this.introTimer > 18) {
					// 回合标题与回合数字
					int x = this.screenWidth >> 1;
					int y;
					// The title slides down 20 pixels per tick, at y 0 when introTimer is 35, and
					// stops at mid-screen; anchor 3 centers the image on (x, y).
					if ((y = (35 - this.introTimer) * 20) >= this.screenHeight >> 1) {
						y = this.screenHeight >> 1;
					}
					g.setClip(0, 0, this.screenWidth, this.screenHeight);
					g.drawImage(this.roundIntroImgs[0], x, y, 3);
					// The round digit sits 32 pixels left of the title center, bottom-aligned with
					// the title's lower edge.
					x -= 32;
					int bottom = y + (this.roundIntroImgs[0].getHeight() >> 1);
					int round = this.levelIndex;
					// Digit heights come from successive offsets: round 0 uses rows 0 to 24 (24
					// high), round 2 rows 45 to 62 (17 high).
					int digitHeight = this.roundDigitOffsets[round + 1] - this.roundDigitOffsets[round];
					g.setClip(x, bottom - digitHeight, this.roundIntroImgs[1].getWidth(), digitHeight);
					// Shifting the strip up by the round's start offset puts that digit inside the
					// clip window.
					g.drawImage(this.roundIntroImgs[1], x, bottom - digitHeight - this.roundDigitOffsets[round], 20);
					break;
				}
				if (this.introTimer > 0) {
					// 开始提示
					int x = this.screenWidth >> 1;
					int y;
					// The prompt enters from above: y is -120 at introTimer 18, 0 at 12, then
					// clamped at mid-screen.
					if ((y = (12 - this.introTimer) * 20) >= this.screenHeight >> 1) {
						y = this.screenHeight >> 1;
					}
					g.setClip(0, 0, this.screenWidth, this.screenHeight);
					g.drawImage(this.roundIntroImgs[2], x, y, 3);
				}
				return;
			case 9:// 撞击停顿
				this.drawGameBackground(g);
				this.drawPlayer(g);
				this.drawScore(g);
				this.drawBestScore(g);
				this.drawFalling(g);
				this.drawComboGauge(g);
				return;
			default:
				return;
		}
	}

	// 按键处理
	public final void handleInput() {
		// -7 opens the pause menu from play states and remembers the state so menuSelected(0) or
		// -7 on the info page can return to it; lastKey is cleared so the menu does not act on the
		// same press.
		if (game.lastKey == -7 &&
				state != 7 &&
				state != 5 &&
				state != 0 &&
				state != 2 &&
				state != 3) {
			prevState = state;
			state = 2;
			game.lastKey = 0;
		}

		switch (state) {
			case 1:
				// A press counts only while the fall window is open (hitWindow[1] == 1) or during
				// the landing wait (nextTurn > 0), and only for -5 or 53, the 5 key.
				if (this.hitWindow[1] != 1 && this.nextTurn <= 0 || game.lastKey != -5 && game.lastKey != 53) {
					break;
				}
				if (this.nextTurn <= 0) {
					// In the air the press chains only while the scroll offset is between 1 and 49
					// pixels; either way isPlayerFinished makes the landing act on it. During the
					// landing wait the press always chains.
					if (this.pipeOffset > 0 && this.pipeOffset < 50) {
						this.isReset = true;
					}
					this.isPlayerFinished = true;
				} else {
					this.isReset = true;
				}
				this.press = true;
				// Closing the window makes further presses in the same fall count for nothing.
				this.hitWindow[1] = 0;
				return;
			case 2:
				game.handleMenuKey();
				game.lastKey = 0;
				return;
			case 3:
				if (game.lastKey == -7) {// 如果按了退出键回到之前的状态
					this.state = this.prevState;
				} else if (game.lastKey != -1 && game.lastKey != 50) {
					if (game.lastKey == -2 || game.lastKey == 56) {
						DrawTools.scrollPage(1);
					}
				} else {
					DrawTools.scrollPage(-1);
				}
				game.lastKey = 0;
				return;
			case 5:
				if (game.lastKey != -5 && game.lastKey != 53) {
					break;
				}
				this.show();
				return;
			case 6:
				if (game.lastKey != -5 && game.lastKey != 53) {
					break;
				}
				// The first jump of a round always uses force 4. Because isFirstJump is set,
				// updateTakeOff does not apply timing to it.
				this.nextDistance = 4;
				this.currentDistance = this.nextDistance;
				// Sequence 0 is the left-column take-off for forces 4 to 8; its launch frame
				// starts the round's first arc.
				this.animation.setSequence(0, 0);
				this.state = 1;
				return;
			case 7:
				if (game.lastKey != -5 && game.lastKey != 53 && game.lastKey != -7) {
					break;
				}
				// exitIfPending does the teardown; nextState picks 11 in story mode, 3 otherwise.
				game.exitPending = true;
				if (game.storyMode) {
					game.nextState = 11;
					return;
				}
				game.nextState = 3;
				break;
			default:
				return;
		}
	}

	// 暂停菜单的选择：0 继续，1 说明
	public final void menuSelected(int item) {
		if (item == 0) {
			state = prevState;
			return;
		}
		if (item == 1) {
			state = 3;
		}
	}

	// 跳跃的物理更新
	private void updateJump() {
		// The landing wait: nextTurn counts down 4 ticks after a landing without a mid-air press,
		// and reaching 0 raises turnEnded.
		if (!this.isPlayerFinished && this.nextTurn > 0 && --this.nextTurn <= 0) {
			this.turnEnded = true;
		}
		if (this.turnEnded) {
			// A chain flag with no press since the last launch is dropped here, so only a real
			// press can chain.
			if (!this.press) {
				this.isReset = false;
			}
			if (this.isReset) {
				// selectTakeOff starts the next take-off on the other side; updateTakeOff launches
				// it on that sequence's launch frame.
				this.selectTakeOff();
				this.isReset = false;
				this.isFalling = false;
			} else {
				// 没有接上，开始坠落
				this.sequenceTicks = 0;
				this.fallOffset = 0;
				this.fallCounter = 0;
				this.hitWindow[0] = 0;
				this.hitWindow[1] = 0;
				this.animation.setSequence(4, 0);
				this.animation.loop = true;
				this.isFalling = true;
			}
			this.turnEnded = false;
		}
		if (this.jumpState[0] == 0) {
			return;
		}
		this.jumpState[1]++;
		// The rise lasts v0 / 40 ticks: force 4 gives 1024 / 40 = 25.
		int peakTime = this.initialSpeed / 40;
		// The popup and gauge blink start once per jump, in the first few ticks after the peak,
		// and gaugeLevel only changes here.
		if (this.popupState[0] == 0 && this.jumpState[1] >= peakTime && this.jumpState[1] <= peakTime + 3) {
			this.popupState[0] = 1;
			this.comboBlink[0] = 1;
			this.comboBlink[1] = 0;
			this.gaugeLevel = this.combo;
		}
		if (this.jumpState[1] >= peakTime) {
			this.jumpPhase = 2;
			// The fall window opens once per jump, on the first falling tick where the scroll
			// offset is between 1 and 49 pixels, that is, near the ground.
			if (this.hitWindow[0] == 0 && this.pipeOffset < 50 && this.pipeOffset > 0) {
				this.hitWindow[0] = 1;
				this.hitWindow[1] = 1;
			}
			this.jumpState[2]++;
			// Descent subtracts 40*t*t: moveAccumulator is 40*t until it first reaches 2048 (2080
			// at t 52), then stays fixed and the drop grows by 2080 per tick.
			if (this.moveAccumulator < 2048) {
				this.moveAccumulator = 40 * this.jumpState[2];
			}
			// 最高点高度
			int peak;
			// The peak is recomputed each falling tick: force 4 gives 1024*25 - 12500 = 13100, 51
			// px; force 12 gives 117952, 460 px; force 20 gives 327680, 1280 px.
			if ((peak = this.initialSpeed * peakTime - (peakTime * 40 * peakTime >> 1)) >> 8 > this.maxDistance) {
				this.maxDistance = peak >> 8;
			}
			// For force 4 the descent ends at t 19, since 40*19*19 = 14440 exceeds 13100.
			this.jumpHeight = peak - this.moveAccumulator * this.jumpState[2];
		} else {
			// 距离 = v0 * t - a * t * t / 2
			this.jumpPhase = 1;
			this.jumpHeight = this.initialSpeed * this.jumpState[1] - (40 * this.jumpState[1] * this.jumpState[1] >> 1);
		}
		// 落地
		if (this.jumpHeight <= 0) {
			this.jumpHeight = 0;
			this.jumpState[0] = 0;
			this.jumpState[1] = 0;
			this.jumpState[2] = 0;
			this.moveAccumulator = 0;
			// A mid-air press chains on landing if it set isReset; otherwise nothing is scheduled
			// here.
			if (this.isPlayerFinished) {
				if (this.isReset) {
					this.selectTakeOff();
					this.isReset = false;
					this.isFalling = false;
				}
			} else {
				// No mid-air press: open the 4-tick landing wait in which a press can still chain.
				this.nextTurn = 4;
				this.turnEnded = false;
				this.clickToContinue = false;
			}
		}
		// 连击满 5 次后撞击
		if (this.gaugeLevel == 5) {
			// Runs only while a jump is active, so the crash starts in the tick the fifth straight
			// non-rising jump peaks.
			this.crashTimer = 20;
			this.state = 9;
		}
	}

	// 按当前高度更新滚动量
	private void updateScroll(boolean smooth) {
		// Either path leaves pipeOffset at the height in whole pixels (jumpHeight >> 8), e.g.
		// 13100 gives 51; it never goes below 0.
		int delta = (this.jumpHeight >> 8) - this.pipeOffset;
		if (smooth) {
			this.pipeOffset += delta;
		} else {
			this.pipeOffset = this.jumpHeight >> 8;
		}
		if (this.pipeOffset < 0) {
			this.pipeOffset = 0;
		}
	}

	// 障碍物与角色的碰撞检测
	private static boolean contacted(int x, int y, int w, int h, int targetX, int targetY, int targetW, int targetH) {
		// True when the box x..x+w, y..y+h overlaps the region from targetX to targetX + 40 across
		// and screen rows 190 to 230.
		if (x + w > targetX && x < targetX + 40 && y + h > 190 && y < 230) {
			return true;
		}
		return false;
	}

	// 画背景、装饰和障碍物
	private void drawGameBackground(Graphics g) {
		// Each layer sits at a fixed world y plus pipeOffset, so rising n pixels moves the scenery
		// n pixels down; each is drawn only when its box meets the screen. The ground tiles repeat
		// every 72 pixels.
		int y = this.screenHeight - 202 + this.pipeOffset;
		for (int tileX = 0; y >= -202 && y <= this.screenHeight && tileX < this.screenWidth; tileX += 72) {
			g.setClip(tileX, y, 72, 202);
			g.drawImage(this.imgAttack[0], tileX, y, 20);
		}
		// 画上方天空
		int skyHeight;
		// The sky fill grows with the offset and stops at 845 once the offset passes 700.
		if (this.pipeOffset > 700) {
			skyHeight = 845;
		} else {
			skyHeight = 145 + this.pipeOffset;
		}
		g.setColor(0x30C8F8);
		g.setClip(0, 0, this.screenWidth, skyHeight);
		g.fillRect(0, 0, this.screenWidth, skyHeight);
		y = -700 + this.pipeOffset;
		for (int tileX = 0; y >= -96 && y <= this.screenHeight && tileX < this.screenWidth; tileX += 95) {
			g.setClip(tileX, y, 95, 96);
			g.drawImage(this.imgAttack[18], tileX, y, 20);
		}
		int x = 0;
		y = -790 + this.pipeOffset;
		// Above 700 the top is tiled with 106 x 90 blocks from y -790 upward: offset 900 gives
		// (900 - 700) / 90 + 1 = 3 rows, and a 240-pixel screen 240 / 106 + 1 = 3 columns.
		if (this.pipeOffset >= 700) {
			for (int row = (this.pipeOffset - 700) / 90; row >= 0; row--) {
				for (int col = this.screenWidth / 106; col >= 0; col--) {
					g.setClip(x, y, 106, 90);
					g.drawImage(this.imgAttack[19], x, y, 20);
					x += 106;
				}
				x = 0;
				y -= 90;
			}
		}
		// 画云层
		int wrap = this.screenWidth + (this.screenWidth >> 1);
		// Three parallax speeds: frame / 2 for the two lowest cloud pairs, frame for the next
		// pair, 1.5 * frame for the highest pair.
		int shift = this.frame >> 1;
		y = 25 + this.pipeOffset;
		x = this.cloudX[0] - shift;
		// E.g. on a 240-pixel screen wrap is 360: cloud 0 starts at 142 and, once frame / 2
		// reaches 195, its base becomes 502 and it reappears from the right.
		this.cloudX[0] = x >= -52 ? this.cloudX[0] : this.cloudX[0] + wrap;
		if (y >= -26 && y <= this.screenHeight && x >= -52 && x <= this.screenWidth) {
			g.setClip(x, y, 52, 26);
			g.drawImage(this.imgAttack[11], x, y, 20);
		}
		y = 30 + this.pipeOffset;
		x = this.cloudX[1] - shift;
		this.cloudX[1] = x >= -39 ? this.cloudX[1] : this.cloudX[1] + wrap;
		if (y >= -20 && y <= this.screenHeight && x >= -39 && x <= this.screenWidth) {
			g.setClip(x, y, 39, 20);
			g.drawImage(this.imgAttack[12], x, y, 20);
		}
		y = -77 + this.pipeOffset;
		x = this.cloudX[2] - shift;
		this.cloudX[2] = x >= -52 ? this.cloudX[2] : this.cloudX[2] + wrap;
		if (y >= -26 && y <= this.screenHeight && x >= -52 && x <= this.screenWidth) {
			g.setClip(x, y, 52, 26);
			g.drawImage(this.imgAttack[11], x, y, 20);
		}
		y = -83 + this.pipeOffset;
		x = this.cloudX[3] - shift;
		this.cloudX[3] = x >= -39 ? this.cloudX[3] : this.cloudX[3] + wrap;
		if (y >= -20 && y <= this.screenHeight && x >= -39 && x <= this.screenWidth) {
			g.setClip(x, y, 39, 20);
			g.drawImage(this.imgAttack[12], x, y, 20);
		}
		shift = this.frame;
		y = -320 + this.pipeOffset;
		x = this.cloudX[4] - shift;
		this.cloudX[4] = x >= -52 ? this.cloudX[4] : this.cloudX[4] + wrap;
		if (y >= -26 && y <= this.screenHeight && x >= -52 && x <= this.screenWidth) {
			g.setClip(x, y, 52, 26);
			g.drawImage(this.imgAttack[11], x, y, 20);
		}
		y = -260 + this.pipeOffset;
		x = this.cloudX[5] - shift;
		this.cloudX[5] = x >= -39 ? this.cloudX[5] : this.cloudX[5] + wrap;
		if (y >= -20 && y <= this.screenHeight && x >= -39 && x <= this.screenWidth) {
			g.setClip(x, y, 39, 20);
			g.drawImage(this.imgAttack[12], x, y, 20);
		}
		shift = (this.frame >> 1) + this.frame;
		y = -410 + this.pipeOffset;
		x = this.cloudX[6] - shift;
		this.cloudX[6] = x >= -52 ? this.cloudX[6] : this.cloudX[6] + wrap;
		if (y >= -26 && y <= this.screenHeight && x >= -52 && x <= this.screenWidth) {
			g.setClip(x, y, 52, 26);
			g.drawImage(this.imgAttack[11], x, y, 20);
		}
		y = -530 + this.pipeOffset;
		x = this.cloudX[7] - shift;
		this.cloudX[7] = x >= -39 ? this.cloudX[7] : this.cloudX[7] + wrap;
		if (y >= -20 && y <= this.screenHeight && x >= -39 && x <= this.screenWidth) {
			g.setClip(x, y, 39, 20);
			g.drawImage(this.imgAttack[12], x, y, 20);
		}
		// The flyer bobs one pixel every 8 frames while drifting left at 3/4 pixel per frame.
		y = -70 + this.pipeOffset + (this.frame >> 3) % 2;
		x = this.flyerX[0] - (this.frame * 3 >> 2);
		this.flyerX[0] = x >= -37 ? this.flyerX[0] : this.flyerX[0] + wrap;
		if (y >= -85 && y <= this.screenHeight && x >= -37 && x <= this.screenWidth) {
			g.setClip(x, y, 37, 85);
			g.drawImage(this.imgAttack[13], x, y, 20);
		}
		y = 80 + this.pipeOffset;
		if (y >= -60 && y <= this.screenHeight) {
			g.setClip(0, y, 31, 60);
			g.drawImage(this.imgAttack[9], 0, y, 20);
		}
		y = 96 + this.pipeOffset;
		if (y >= -45 && y <= this.screenHeight) {
			g.setClip(200, y, 30, 45);
			g.drawImage(this.imgAttack[10], 200, y, 20);
		}
		y = 102 + this.pipeOffset;
		if (y >= -35 && y <= this.screenHeight) {
			g.setClip(26, y, 7, 35);
			g.drawImage(this.imgAttack[8], 26, y, 20);
		}
		y = 100 + this.pipeOffset;
		if (y >= -25 && y <= this.screenHeight) {
			g.setClip(20, y, 21, 25);
			g.drawImage(this.imgAttack[7], 20, y, 20);
		}
		y = 83 + this.pipeOffset;
		if (y >= -95 && y <= this.screenHeight) {
			g.setClip(0, y, 120, 95);
			g.drawImage(this.imgAttack[6], 0, y, 20);
			// 右半边镜像绘制
			g.setClip(120, y, 120, 95);
			g.drawRegion(this.imgAttack[6], 0, 0, 120, 95, 2, 120, y, 20);
		}
		y = 160 + this.pipeOffset;
		if (y >= -17 && y <= this.screenHeight) {
			g.setClip(-30, y, 67, 17);
			g.drawImage(this.imgAttack[3], -30, y, 20);
			g.setClip(178, y, 67, 17);
			g.drawImage(this.imgAttack[3], 178, y, 20);
		}
		y = 163 + this.pipeOffset;
		if (y >= -23 && y <= this.screenHeight) {
			g.setClip(5, y, 27, 23);
			g.drawImage(this.imgAttack[4], 5, y, 20);
		}
		y = 173 + this.pipeOffset;
		if (y >= -17 && y <= this.screenHeight) {
			g.setClip(187, y, 56, 17);
			g.drawImage(this.imgAttack[2], 187, y, 20);
		}
		// 画地面
		y = this.screenHeight - 28 + this.pipeOffset;
		if (y >= -29 && y <= this.screenHeight) {
			g.setClip(-40, y, 92, 29);
			g.drawImage(this.imgAttack[1], -40, y, 20);
			g.setClip(82, y, 46, 29);
			// The middle ground piece shows image columns 92 to 137 through a 46-pixel clip at x
			// 82.
			g.drawImage(this.imgAttack[1], -10, y, 20);
			g.setClip(139, y, 92, 29);
			g.drawImage(this.imgAttack[1], 139, y, 20);
		}
		y = -160 + this.pipeOffset + (this.frame >> 2) % 2;
		x = this.flyerX[1] - this.frame;
		this.flyerX[1] = x >= -34 ? this.flyerX[1] : this.flyerX[1] + wrap;
		if (y >= -54 && y <= this.screenHeight && x >= -34 && x <= this.screenWidth) {
			g.setClip(x, y, 34, 54);
			g.drawImage(this.imgAttack[15], x, y, 20);
		}
		y = -254 + this.pipeOffset;
		if (y >= -56 && y <= this.screenHeight) {
			g.setClip(72, y, 95, 56);
			g.drawImage(this.imgAttack[17], 72, y, 20);
		}
		y = -215 + this.pipeOffset;
		if (y >= -47 && y <= this.screenHeight) {
			g.setClip(23, y, 152, 47);
			g.drawImage(this.imgAttack[16], 23, y, 20);
		}
		y = -514 + this.pipeOffset;
		if (y >= -56 && y <= this.screenHeight) {
			g.setClip(10, y, 95, 56);
			g.drawImage(this.imgAttack[17], 10, y, 20);
		}
		y = -470 + this.pipeOffset;
		if (y >= -47 && y <= this.screenHeight) {
			g.setClip(-20, y, 152, 47);
			g.drawImage(this.imgAttack[16], -20, y, 20);
		}

		// 第一组障碍物，被撞后会被弹飞
		int width = 48;
		y = -80 + this.pipeOffset;
		// While hit the obstacle flies away from the player: y moves counter*20 from its base (up
		// during the rise, down during the fall) and x moves by counter*10 per tick, rightward
		// when the player is in the left column.
		if (obstacles[0][0] == 1) {
			if (this.leftKey) {
				if (jumpPhase == 1) {
					y -= obstacles[0][1] * 20;
				} else {
					y += obstacles[0][1] * 20;
				}
				enemyX[0] += obstacles[0][1] * 10;
			} else if (this.rightKey) {
				if (jumpPhase == 1) {
					y -= obstacles[0][1] * 20;
				} else {
					y += obstacles[0][1] * 20;
				}
				enemyX[0] -= obstacles[0][1] * 10;
			}
			x = enemyX[0];
			// Once off the edges it becomes a fresh obstacle again, parked at -48 with its travel
			// cleared.
			if (y > this.screenHeight || y < -48 || x < -48 || x > this.screenHeight) {
				obstacles[0][0] = 0;
				obstacles[0][1] = 0;
				enemyX[0] = -48;
				speedBoost[0] = 0;
			}
		} else {
			// speedBoost is total travel, 3 pixels per tick to the left; when the drawn x passes
			// -screenWidth the base jumps right by 2*screenWidth + 48, e.g. 528 for a 240-pixel
			// screen.
			speedBoost[0] += 3;
			x = enemyX[0] - speedBoost[0];
			enemyX[0] = x >= -this.screenWidth ? enemyX[0] : enemyX[0] + (this.screenWidth << 1) + 48;
		}
		if (y >= -48 && y <= this.screenHeight && x >= -48 && x <= this.screenWidth) {
			// The player's box is at x 75 in the left column, 122 otherwise; on a hit the current
			// drawn x becomes the base for the flight.
			if (obstacles[0][0] == 0 && contacted(x, y, 48, 48, !this.leftKey ? 122 : 75, 190, 40, 40)) {
				obstacles[0][0] = 1;
				obstacles[0][1] = 0;
				enemyX[0] = x;
			}
			if (obstacles[0][0] == 1) {
				width = 31;
				g.setClip(x, y, 31, 48);
				// The hit pose is the 31-pixel cell at x 96 of the strip; the impact flash shows
				// while the counter is 0 to 2.
				g.drawImage(this.imgAttack[14], x - 96, y, 20);
				if (obstacles[0][1] <= 2) {
					g.setClip(x - 5, y + 15, 42, 30);
					g.drawImage(imgEffect[1], x - 5, y + 15, 20);
				}
				obstacles[0][1]++;
			} else {
				width = 48;
				g.setClip(x, y, 48, 48);
				// Unhit obstacles alternate two 48-pixel cells every 2 frames.
				g.drawImage(this.imgAttack[14], x - (this.frame >> 1) % 2 * 48, y, 20);
			}
		}
		y = -180 + this.pipeOffset;
		if (obstacles[1][0] == 1) {
			if (this.leftKey) {
				if (jumpPhase == 1) {
					y -= obstacles[1][1] * 20;
				} else {
					y += obstacles[1][1] * 20;
				}
				enemyX[1] += obstacles[1][1] * 10;
			} else if (this.rightKey) {
				if (jumpPhase == 1) {
					y -= obstacles[1][1] * 20;
				} else {
					y += obstacles[1][1] * 20;
				}
				enemyX[1] -= obstacles[1][1] * 10;
			}
			x = enemyX[1];
			if (y >= this.screenHeight || y <= -48 || x <= -width || x >= this.screenHeight) {
				obstacles[1][0] = 0;
				obstacles[1][1] = 0;
				enemyX[1] = this.screenWidth;
				speedBoost[1] = 0;
			}
		} else {
			// Obstacle 1 travels right at 6 pixels per tick and is drawn mirrored, wrapping back
			// by 2*screenWidth plus its width.
			speedBoost[1] += 6;
			x = enemyX[1] + speedBoost[1];
			enemyX[1] = x <= this.screenWidth << 1 ? enemyX[1] : enemyX[1] - (this.screenWidth << 1) - width;
		}
		if (y >= -48 && y <= this.screenHeight && x >= -width && x <= this.screenWidth) {
			if (obstacles[1][0] == 0 && contacted(x, y, width, 48, !this.leftKey ? 122 : 75, 190, 40, 40)) {
				obstacles[1][0] = 1;
				obstacles[1][1] = 0;
				enemyX[1] = x;
			}
			if (obstacles[1][0] == 1) {
				width = 31;
				g.setClip(x, y, 31, 48);
				g.drawImage(this.imgAttack[14], x - 96, y, 20);
				if (obstacles[1][1] <= 2) {
					g.setClip(x - 5, y + 15, 42, 30);
					g.drawImage(imgEffect[1], x - 5, y + 15, 20);
				}
				obstacles[1][1]++;
			} else {
				width = 48;
				g.setClip(x, y, 48, 48);
				g.drawRegion(this.imgAttack[14], (this.frame >> 1) % 2 * 48, 0, 48, 48, 2, x, y, 20);
			}
		}
		y = -280 + this.pipeOffset;
		if (obstacles[2][0] == 1) {
			if (this.leftKey) {
				if (jumpPhase == 1) {
					y -= obstacles[2][1] * 20;
				} else {
					y += obstacles[2][1] * 20;
				}
				enemyX[2] += obstacles[2][1] * 10;
			} else if (this.rightKey) {
				if (jumpPhase == 1) {
					y -= obstacles[2][1] * 20;
				} else {
					y += obstacles[2][1] * 20;
				}
				enemyX[2] -= obstacles[2][1] * 10;
			}
			x = enemyX[2];
			if (y >= this.screenHeight || y <= -48 || x <= -width || x >= this.screenHeight) {
				obstacles[2][0] = 0;
				obstacles[2][1] = 0;
				enemyX[2] = -width;
				speedBoost[2] = 0;
			}
		} else {
			// Obstacle 2 travels left at 9 pixels per tick.
			speedBoost[2] += 9;
			x = enemyX[2] - speedBoost[2];
			enemyX[2] = x >= -this.screenWidth ? enemyX[2] : enemyX[2] + (this.screenWidth << 1) + width;
		}
		if (y >= -48 && y <= this.screenHeight && x >= -width && x <= this.screenWidth) {
			if (obstacles[2][0] == 0 && contacted(x, y, width, 48, !this.leftKey ? 122 : 75, 190, 40, 40)) {
				obstacles[2][0] = 1;
				obstacles[2][1] = 0;
				enemyX[2] = x;
			}
			if (obstacles[2][0] == 1) {
				g.setClip(x, y, 31, 48);
				g.drawImage(this.imgAttack[14], x - 96, y, 20);
				if (obstacles[2][1] <= 2) {
					g.setClip(x - 5, y + 15, 42, 30);
					g.drawImage(imgEffect[1], x - 5, y + 15, 20);
				}
				obstacles[2][1]++;
			} else {
				g.setClip(x, y, 48, 48);
				g.drawImage(this.imgAttack[14], x - (this.frame >> 1) % 2 * 48, y, 20);
			}
		}
		y = -800 + this.pipeOffset;
		if (y >= -35 && y <= this.screenHeight) {
			g.setClip(14, y, 35, 35);
			g.drawImage(this.imgAttack[20], 14, y, 20);
		}
		y = -880 + this.pipeOffset;
		if (y >= -35 && y <= this.screenHeight) {
			g.setClip(125, y, 27, 35);
			g.drawImage(this.imgAttack[20], 90, y, 20);
		}
		y = -900 + this.pipeOffset;
		if (y >= -35 && y <= this.screenHeight) {
			g.setClip(35, y, 27, 35);
			g.drawImage(this.imgAttack[20], 0, y, 20);
		}
		x = 80;
		y = -980 + this.pipeOffset;
		if (y >= -35 && y <= this.screenHeight) {
			g.setClip(80, y, 35, 35);
			g.drawImage(this.imgAttack[20], 80, y, 20);
		}
		// 高处的障碍物，被撞后爆炸
		y = -750 + this.pipeOffset;
		// Upper obstacles stop moving while hit; the explosion shows imgEffect[0] for counter 0
		// and 1, imgEffect[1] for 2 and 3, then nothing until 11, when the obstacle resets
		// off-screen with travel cleared.
		if (obstacles[3][0] != 1) {
			speedBoost[3] += 2;
			x = upperEnemyX[0] - speedBoost[3];
			upperEnemyX[0] = x >= -this.screenWidth ? upperEnemyX[0] : upperEnemyX[0] + (this.screenWidth << 1) + 46;
		}
		if (y >= -31 && y <= this.screenHeight && x >= -46 && x <= this.screenWidth) {
			if (obstacles[3][0] == 0 && contacted(x, y, 46, 31, !this.leftKey ? 122 : 75, 190, 40, 40)) {
				obstacles[3][0] = 1;
				obstacles[3][1] = 0;
			}
			if (obstacles[3][0] == 1) {
				if (obstacles[3][1] >= 0 && obstacles[3][1] <= 1) {
					g.setClip(x - 13, y - 10, 72, 51);
					g.drawImage(imgEffect[0], x - 13, y - 10, 20);
				} else if (obstacles[3][1] >= 2 && obstacles[3][1] <= 3) {
					g.setClip(x + 2, y, 42, 30);
					g.drawImage(imgEffect[1], x + 2, y, 20);
				}
				if (++obstacles[3][1] >= 11) {
					obstacles[3][0] = 0;
					obstacles[3][1] = 0;
					speedBoost[3] = 0;
					upperEnemyX[0] = -46;
				}
			} else {
				g.setClip(x, y, 46, 31);
				g.drawImage(this.imgAttack[21], x, y, 20);
			}
		}
		y = -840 + this.pipeOffset;
		if (obstacles[4][0] != 1) {
			// Obstacle 4 travels right at 5 per tick, obstacle 5 right at 9, obstacle 6 left at 4.
			speedBoost[4] += 5;
			x = upperEnemyX[1] + speedBoost[4];
			upperEnemyX[1] = x <= this.screenWidth << 1 ? upperEnemyX[1] : upperEnemyX[1] - (this.screenWidth << 1) - 52;
		}
		if (y >= -50 && y <= this.screenHeight && x >= -52 && x <= this.screenWidth) {
			if (obstacles[4][0] == 0 && contacted(x, y, 52, 50, !this.leftKey ? 122 : 75, 190, 40, 40)) {
				obstacles[4][0] = 1;
				obstacles[4][1] = 0;
			}
			if (obstacles[4][0] == 1) {
				if (obstacles[4][1] >= 0 && obstacles[4][1] <= 1) {
					g.setClip(x - 13, y - 10, 72, 51);
					g.drawImage(imgEffect[0], x - 13, y - 10, 20);
				} else if (obstacles[4][1] >= 2 && obstacles[4][1] <= 3) {
					g.setClip(x + 2, y, 42, 30);
					g.drawImage(imgEffect[1], x + 2, y, 20);
				}
				if (++obstacles[4][1] >= 11) {
					obstacles[4][0] = 0;
					obstacles[4][1] = 0;
					speedBoost[4] = 0;
					upperEnemyX[1] = this.screenWidth + 52;
				}
			} else {
				g.setClip(x, y, 52, 50);
				g.drawImage(this.imgAttack[22], x, y, 20);
			}
		}
		y = -900 + this.pipeOffset;
		if (obstacles[5][0] != 1) {
			speedBoost[5] += 9;
			x = upperEnemyX[2] + speedBoost[5];
			upperEnemyX[2] = x <= this.screenWidth << 1 ? upperEnemyX[2] : upperEnemyX[2] - (this.screenWidth << 1) - 46;
		}
		if (y >= -31 && y <= this.screenHeight && x >= -46 && x <= this.screenWidth) {
			if (obstacles[5][0] == 0 && contacted(x, y, 46, 31, !this.leftKey ? 122 : 75, 190, 40, 40)) {
				obstacles[5][0] = 1;
				obstacles[5][1] = 0;
			}
			if (obstacles[5][0] == 1) {
				if (obstacles[5][1] >= 0 && obstacles[5][1] <= 1) {
					g.setClip(x - 13, y - 10, 72, 51);
					g.drawImage(imgEffect[0], x - 13, y - 10, 20);
				} else if (obstacles[5][1] >= 2 && obstacles[5][1] <= 3) {
					g.setClip(x + 2, y, 42, 30);
					g.drawImage(imgEffect[1], x + 2, y, 20);
				}
				if (++obstacles[5][1] >= 11) {
					obstacles[5][0] = 0;
					obstacles[5][1] = 0;
					speedBoost[5] = 0;
					upperEnemyX[2] = this.screenWidth + 46;
				}
			} else {
				g.setClip(x, y, 46, 31);
				g.drawImage(this.imgAttack[21], x, y, 20);
			}
		}
		y = -980 + this.pipeOffset;
		if (obstacles[6][0] != 1) {
			speedBoost[6] += 4;
			x = upperEnemyX[3] - speedBoost[6];
			upperEnemyX[3] = x >= -this.screenWidth ? upperEnemyX[3] : upperEnemyX[3] + (this.screenWidth << 1) + 52;
		}
		if (y >= -50 && y <= this.screenHeight && x >= -52 && x <= this.screenWidth) {
			if (obstacles[6][0] == 0 && contacted(x, y, 52, 50, !this.leftKey ? 122 : 75, 190, 40, 40)) {
				obstacles[6][0] = 1;
				obstacles[6][1] = 0;
			}
			if (obstacles[6][0] == 1) {
				if (obstacles[6][1] >= 0 && obstacles[6][1] <= 1) {
					g.setClip(x - 13, y - 10, 72, 51);
					g.drawImage(imgEffect[0], x - 13, y - 10, 20);
				} else if (obstacles[6][1] >= 2 && obstacles[6][1] <= 3) {
					g.setClip(x + 2, y, 42, 30);
					g.drawImage(imgEffect[1], x + 2, y, 20);
				}
				if (++obstacles[6][1] >= 11) {
					obstacles[6][0] = 0;
					obstacles[6][1] = 0;
					speedBoost[6] = 0;
					upperEnemyX[3] = -52;
				}
			} else {
				g.setClip(x, y, 52, 50);
				g.drawImage(this.imgAttack[22], x, y, 20);
			}
		}
		// 画角色
		if (this.leftKey) {
			// In the air the avatar is at screen row 190 with the height number; during the
			// landing wait it sinks 7 pixels per elapsed tick (21 at nextTurn 1). Passing 190 -
			// pipeOffset cancels the offset drawAvatar adds.
			if (this.nextTurn <= 0) {
				this.drawAvatar(g, 75, 190 - this.pipeOffset, true);
				return;
			}
			if (!this.isPlayerFinished) {
				this.drawAvatar(g, 75, 190 + (4 - this.nextTurn) * 7 - this.pipeOffset, false);
				return;
			}
		} else if (this.rightKey) {
			if (this.nextTurn > 0) {
				if (!this.isPlayerFinished) {
					this.drawAvatar(g, 122, 190 + (4 - this.nextTurn) * 7 - this.pipeOffset, false);
					return;
				}
			} else {
				this.drawAvatar(g, 122, 190 - this.pipeOffset, true);
			}
		}
	}

	// 画屏幕底部的连击槽
	private void drawComboGauge(Graphics g) {
		int sy = screenHeight - 16;
		if (comboBlink[0] == 0) {
			// Cell i sits at x (4 - i) * 21, so cell 0 is rightmost at 84; cells below gaugeLevel
			// show the filled image (strip shifted left 21). With gaugeLevel 2, the cells at 84
			// and 63 are filled.
			for (int i = 4; i >= 0; i--) {
				if (i >= this.gaugeLevel) {
					g.setClip(0 + ((4 - i) * 21), sy, 21, 14);
					g.drawImage(this.comboGaugeImg, 0 + ((4 - i) * 21), sy, 0x14);
				} else {
					g.setClip(0 + ((4 - i) * 21), sy, 21, 14);
					g.drawImage(this.comboGaugeImg, 0 + ((4 - i) * 21) - 21, sy, 0x14);
				}
			}
			return;
		}
		// The blink lasts six paints after a jump's peak: comboBlink[1] advances here, in paint,
		// and its parity picks the cell image.
		if (++comboBlink[1] > 5) {
			comboBlink[0] = 0;
			comboBlink[1] = 0;
		}
		// With an empty gauge all five cells blink together.
		if (gaugeLevel == 0) {
			for (int i = 4; i >= 0; i--) {
				g.setClip(0 + ((4 - i) * 21), sy, 21, 14);
				g.drawImage(this.comboGaugeImg, 0 + ((4 - i) * 21) - (comboBlink[1] % 2) * 21, sy, 0x14);
			}
			return;
		}
		// Otherwise only the newest filled cell (gaugeLevel - 1) blinks; lower cells stay filled,
		// higher ones empty.
		for (int i = 4; i >= 0; i--) {
			if (i >= this.gaugeLevel) {
				g.setClip(0 + ((4 - i) * 21), sy, 21, 14);
				g.drawImage(this.comboGaugeImg, 0 + ((4 - i) * 21), sy, 0x14);
			}
			if (gaugeLevel > 0 && i == (this.gaugeLevel - 1)) {
				g.setClip(0 + ((4 - i) * 21), sy, 21, 14);
				g.drawImage(this.comboGaugeImg, 0 + ((4 - i) * 21) - (comboBlink[1] % 2) * 21, sy, 0x14);
			}
			if (gaugeLevel > 0 && i < (this.gaugeLevel - 1)) {
				g.setClip(0 + ((4 - i) * 21), sy, 21, 14);
				g.drawImage(this.comboGaugeImg, 0 + ((4 - i) * 21) - 21, sy, 0x14);
			}
		}
	}

	// 画坠落的角色，掉出屏幕后进入下一回合
	private void drawFalling(Graphics g) {
		if (!this.isFalling) {
			return;
		}
		// The fall runs diagonally away from the stage, 9 pixels per paint each way: from the left
		// column sx = 75 - 9k first goes negative at k 9.
		int sx = 0;
		int sy = 190 + this.fallOffset;
		if (this.leftKey) {
			sx = 75 - this.fallOffset;
		} else if (this.rightKey) {
			sx = 122 + this.fallOffset;
		}
		this.fallOffset += 9;
		this.fallCounter += 3;
		if (sx >= 0 && sx <= this.screenWidth && sy >= 0 && sy <= this.screenHeight) {
			this.drawAvatar(g, sx, sy, false);
			return;
		}
		// Falling off ends the round the same way as the crash pause in update.
		this.totalScore += this.maxDistance;
		if (++this.levelIndex < 3) {
			this.resetRound();
			this.animation.setSequence(9, 0);
			this.introTimer = 36;
			this.state = 8;
			return;
		}
		game.ready = false;
		this.calculateResult();
		this.state = 7;
	}

	// 画本回合得分
	private void drawScore(Graphics g) {
		g.setClip(10, 2, 31, 15);
		g.drawImage(this.scoreImgs[0], 10, 2, 0x14);
		// maxDistance is zero-padded to four digits from the 10-cell strip, e.g. 51 shows as 0051.
		this.drawNumber(g, this.scoreImgs[2], 10, this.maxDistance, 47, 5, 4);
	}

	// 画最高纪录
	private void drawBestScore(Graphics g) {
		g.setClip(145, 2, 33, 15);
		g.drawImage(this.scoreImgs[1], 145, 2, 0x14);
		// The best score is read from the slot screenId - 3, the same slot calculateResult scales
		// for the rivals.
		this.drawNumber(g, this.scoreImgs[2], 10,
				game.scores[game.screenId - 3], 182, 5, 4);
	}

	// 画数字：digits 为补零后的位数，-1 表示不补零
	private void drawNumber(Graphics g, Image image, int cellsPerRow, int num, int sx, int sy, int digits) {
		if (image == null) {
			return;
		}
		String str;
		if (digits != -1) {
			// digits is the count after zero padding. For example, num 7 with digits 4 gives
			// "0007". If the number already has more digits, it is drawn in full.
			int f = digits - String.valueOf(num).length();
			String temp = "";
			for (int i = f - 1; i >= 0; i--) {
				temp = temp + "0";
			}
			str = temp + num;
		} else {
			str = Integer.toString(num);
		}
		int len = str.length();
		// The digit image is a strip of cellsPerRow cells of equal width. Each digit is shown by
		// clipping one cell and shifting the strip left by digit times cell width.
		int cellWidth = image.getWidth() / cellsPerRow;
		int h = image.getHeight();
		for (int j = len - 1; j >= 0; j--) {
			// Each digit's cell is its character minus '0', and its x depends only on its index,
			// so drawing right to left changes nothing.
			int n = str.charAt(j) - '0';
			g.setClip(sx + (cellWidth * j), sy, cellWidth, h);
			g.drawImage(image, (sx + (cellWidth * j)) - cellWidth * n, sy, 0x14);
		}
	}

	// 画角色和高度数字
	private void drawAvatar(Graphics g, int sx, int sy, boolean isOnStage) {
		// On the stage the avatar is drawn only while airborne.
		if (isOnStage && this.jumpHeight <= 0) {
			return;
		}
		// Stage callers pass 190 - pipeOffset, so this sum is a fixed screen row; drawFalling's y
		// is shifted down by pipeOffset instead.
		sy = sy + this.pipeOffset;
		g.setClip(sx, sy, 40, 40);
		// 八帧动画，奇数帧为镜像
		switch (frame % 8) {
			// Even frames show cells 3, 0, 1, 2 of a 40-pixel strip (image shifted by 120, 0, 40,
			// 80); odd frames show cells 0 to 3 mirrored (transform 2).
			case 0:
				g.drawImage(this.avatarImg, sx - 120, sy, 20);
				break;
			case 1:
				g.drawRegion(this.avatarImg, 0, 0, 40, 40, 2, sx, sy, 20);
				break;
			case 2:
				g.drawImage(this.avatarImg, sx, sy, 20);
				break;
			case 3:
				g.drawRegion(this.avatarImg, 40, 0, 40, 40, 2, sx, sy, 20);
				break;
			case 4:
				g.drawImage(this.avatarImg, sx - 40, sy, 20);
				break;
			case 5:
				g.drawRegion(this.avatarImg, 80, 0, 40, 40, 2, sx, sy, 20);
				break;
			case 6:
				g.drawImage(this.avatarImg, sx - 80, sy, 20);
				break;
			case 7:
				g.drawRegion(this.avatarImg, 120, 0, 40, 40, 2, sx, sy, 20);
				break;
			default:
				break;
		}
		// 撞击时的特效
		if (state == 9) {
			// The crash shows imgEffect[0] while crashTimer is 20 to 17, then imgEffect[1] while
			// it is 16 to 13.
			if (crashTimer >= 17 && crashTimer <= 20) {
				g.setClip(sx - 16, sy - 5, this.imgEffect[0].getWidth(), this.imgEffect[0].getHeight());
				g.drawImage(this.imgEffect[0], sx - 16, sy - 5, 20);
			} else if (crashTimer >= 13 && crashTimer <= 16) {
				g.setClip(sx - 1, sy + 5, this.imgEffect[1].getWidth(), this.imgEffect[1].getHeight());
				g.drawImage(this.imgEffect[1], sx - 1, sy + 5, 20);
			}
		}
		if (!isOnStage) {
			return;
		}
		// 头顶的高度数字
		if (this.popupState[0] == 0) {
			// Until the popup starts, the live height is drawn 20 pixels above the avatar, and its
			// screen y and value are recorded each paint so the popup can freeze them.
			this.drawNumber(g, this.startImg, 12, this.pipeOffset, sx + 7, sy - 20, -1);
			this.popupBase[0] = sy - 20;
			this.popupBase[1] = this.pipeOffset;
			return;
		}
		if (this.popupState[0] == 1) {
			int baseY = this.popupBase[0];
			// The frozen number bobs: down 6 over counts 1 and 2, up 12 over 3 to 6, down 12 over
			// 7 to 10, then from 11 it rises 9, 13, 17 and so on per paint.
			this.popupState[1]++;
			if (this.popupState[1] > 0 && this.popupState[1] <= 2) {
				this.popupOffset += 3;
			} else if (this.popupState[1] >= 3 && this.popupState[1] <= 6) {
				this.popupOffset -= 3;
			} else if (this.popupState[1] >= 7 && this.popupState[1] <= 10) {
				this.popupOffset += 3;
			} else if (this.popupState[1] >= 11) {
				this.popupSpeed += 4;
				this.popupOffset -= this.popupSpeed + 5;
			}
			// Drawn only while near the screen, so the flying number stops drawing once it leaves
			// the top.
			if (sx + 7 >= -10 && sx + 7 <= this.screenWidth && baseY + this.popupOffset >= -20 && baseY + this.popupOffset <= this.screenHeight) {
				this.drawNumber(g, this.startImg, 12, this.popupBase[1], sx + 7, baseY + this.popupOffset, -1);
			}
		}
	}

	// 按当前力度选择下一次起跳的动画
	private void selectTakeOff() {
		// Force bands pick the sequence: 4-8 gives 0 or 2, 9-12 gives 1 or 3, 13-16 gives 6 or 7,
		// 17 and up gives 5 or 8. Left-column sequences (0, 1, 6, 5) launch with rightKey set and
		// the others with leftKey, so jumps alternate columns.
		if (this.currentDistance >= 4 && this.currentDistance <= 8) {
			if (this.leftKey) {
				this.animation.setSequence(0, 0);
				return;
			}
			if (this.rightKey) {
				this.animation.setSequence(2, 0);
				return;
			}
		} else if (this.currentDistance >= 9 && this.currentDistance <= 12) {
			if (this.leftKey) {
				this.animation.setSequence(1, 0);
				return;
			}
			if (this.rightKey) {
				this.animation.setSequence(3, 0);
				return;
			}
		} else if (this.currentDistance >= 13 && this.currentDistance <= 16) {
			if (this.leftKey) {
				this.animation.setSequence(6, 0);
				return;
			}
			if (this.rightKey) {
				this.animation.setSequence(7, 0);
				return;
			}
		} else if (this.currentDistance >= 17) {
			if (this.leftKey) {
				this.animation.setSequence(5, 0);
				return;
			}
			if (this.rightKey) {
				this.animation.setSequence(8, 0);
			}
		}
	}

	// 播放起跳动画，按下确认键的时机决定力度
	private void updateTakeOff() {
		if (this.animation == null) {
			return;
		}
		// animation.time is the frame index in the current sequence; each sequence has a press
		// window from frame 0, a launch frame at its end (8, 11, 9 or 15) and a table turning the
		// press frame into a change of force.
		this.animation.nextFrame();
		int key = this.animation.time;
		switch (this.animation.sequence) {
			case 0:
				// The round's first jump skips timing, so its force stays the 4 set in
				// handleInput.
				if (!this.isFirstJump) {
					// Frames 4 to 6 add 2, frames 2, 3 and 7 add 1, frames 0, 1 and 8 keep the
					// force; no press in the window falls back to 4. Each frame with keyFire set
					// rewrites nextDistance, so the last such frame decides.
					if (key >= 0 && key <= 8) {
						if (game.keyFire) {
							this.clickToContinue = true;
							switch (key) {
								case 0:
									this.nextDistance = this.currentDistance;
									break;
								case 1:
									this.nextDistance = this.currentDistance;
									break;
								case 2:
									this.nextDistance = this.currentDistance + 1;
									break;
								case 3:
									this.nextDistance = this.currentDistance + 1;
									break;
								case 4:
									this.nextDistance = this.currentDistance + 2;
									break;
								case 5:
									this.nextDistance = this.currentDistance + 2;
									break;
								case 6:
									this.nextDistance = this.currentDistance + 2;
									break;
								case 7:
									this.nextDistance = this.currentDistance + 1;
									break;
								case 8:
									this.nextDistance = this.currentDistance;
									break;
								case 9:
									this.nextDistance = this.currentDistance;
									break;
								default:
									break;
							}
						} else if (!this.clickToContinue) {
							this.nextDistance = 4;
						}
					}
					// 力度范围 4 到 20
					if (this.nextDistance < 4) {
						this.nextDistance = 4;
					} else if (this.nextDistance > 20) {
						this.nextDistance = 20;
					}
				}
				// 起跳
				if (key == 8) {
					// Launch: the arc restarts with initialSpeed = force << 8, the player moves to
					// the right column, and the per-jump flags, fall window and popup are cleared.
					this.jumpState[0] = 1;
					this.jumpState[1] = 0;
					this.jumpState[2] = 0;
					this.jumpPhase = 0;
					this.initialSpeed = this.nextDistance << 8;
					this.leftKey = false;
					this.rightKey = true;
					this.press = false;
					this.clickToContinue = false;
					this.isPlayerFinished = false;
					this.hitWindow[0] = 0;
					this.hitWindow[1] = 0;
					this.moveAccumulator = 0;
					this.popupState[0] = 0;
					this.popupState[1] = 0;
					this.popupOffset = 0;
					this.popupSpeed = 0;
					this.nextTurn = 0;
					if (!this.isFirstJump) {
						// A force not above the previous one extends the combo, a higher one
						// resets it: 10 then 10 adds one, 10 then 12 gives 0.
						if (this.currentDistance >= this.nextDistance) {
							this.combo++;
						} else {
							this.combo = 0;
						}
						this.currentDistance = this.nextDistance;
					}
					// Only sequence 0 clears isFirstJump, and every round's first take-off is
					// sequence 0.
					this.isFirstJump = false;
					return;
				}
				// Once the sequence reports finished, the animation switches to sequence 11;
				// left-side launches switch to 10 instead.
				if (this.animation.finished) {
					this.animation.setSequence(11, 0);
					return;
				}
				return;
			case 1:
				// Forces 9 to 12: frames 7 and 8 add 2, frames 4 to 6, 9 and 10 add 1, 3 and 11
				// keep it, 0 to 2 subtract 3, 2 and 1; no press subtracts 3. E.g. force 10 pressed
				// on frame 7 gives 12.
				if (key >= 0 && key <= 11) {
					if (game.keyFire) {
						this.clickToContinue = true;
						switch (key) {
							case 0:
								this.nextDistance = this.currentDistance - 3;
								break;
							case 1:
								this.nextDistance = this.currentDistance - 2;
								break;
							case 2:
								this.nextDistance = this.currentDistance - 1;
								break;
							case 3:
								this.nextDistance = this.currentDistance;
								break;
							case 4:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 5:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 6:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 7:
								this.nextDistance = this.currentDistance + 2;
								break;
							case 8:
								this.nextDistance = this.currentDistance + 2;
								break;
							case 9:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 10:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 11:
								this.nextDistance = this.currentDistance;
								break;
							case 12:
								this.nextDistance = this.currentDistance - 1;
								break;
							default:
								break;
						}
					} else if (!this.clickToContinue) {
						this.nextDistance = this.currentDistance - 3;
					}
				}
				// The clamp runs every frame: force 20 pressed on frame 7 would give 22 and is
				// held at 20.
				if (this.nextDistance < 4) {
					this.nextDistance = 4;
				} else if (this.nextDistance > 20) {
					this.nextDistance = 20;
				}
				if (key == 11) {
					this.jumpState[0] = 1;
					this.jumpState[1] = 0;
					this.jumpState[2] = 0;
					this.jumpPhase = 0;
					this.initialSpeed = this.nextDistance << 8;
					this.leftKey = false;
					this.rightKey = true;
					this.press = false;
					this.clickToContinue = false;
					this.isPlayerFinished = false;
					this.hitWindow[0] = 0;
					this.hitWindow[1] = 0;
					this.moveAccumulator = 0;
					this.popupState[0] = 0;
					this.popupState[1] = 0;
					this.popupOffset = 0;
					this.popupSpeed = 0;
					this.nextTurn = 0;
					if (!this.isFirstJump) {
						if (this.currentDistance >= this.nextDistance) {
							this.combo++;
						} else {
							this.combo = 0;
						}
						this.currentDistance = this.nextDistance;
					}
					return;
				}
				if (this.animation.finished) {
					this.animation.setSequence(11, 0);
					return;
				}
				return;
			case 2:
				// Same table as sequence 0 for a take-off from the right column; the launch moves
				// the player to the left column.
				if (key >= 0 && key <= 8) {
					if (game.keyFire) {
						this.clickToContinue = true;
						switch (key) {
							case 0:
								this.nextDistance = this.currentDistance;
								break;
							case 1:
								this.nextDistance = this.currentDistance;
								break;
							case 2:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 3:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 4:
								this.nextDistance = this.currentDistance + 2;
								break;
							case 5:
								this.nextDistance = this.currentDistance + 2;
								break;
							case 6:
								this.nextDistance = this.currentDistance + 2;
								break;
							case 7:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 8:
								this.nextDistance = this.currentDistance;
								break;
							case 9:
								this.nextDistance = this.currentDistance;
								break;
							default:
								break;
						}
					} else if (!this.clickToContinue) {
						this.nextDistance = 4;
					}
				}
				if (this.nextDistance < 4) {
					this.nextDistance = 4;
				} else if (this.nextDistance > 20) {
					this.nextDistance = 20;
				}
				if (key == 8) {
					this.jumpState[0] = 1;
					this.jumpState[1] = 0;
					this.jumpState[2] = 0;
					this.jumpPhase = 0;
					this.initialSpeed = this.nextDistance << 8;
					this.leftKey = true;
					this.rightKey = false;
					this.press = false;
					this.clickToContinue = false;
					this.isPlayerFinished = false;
					this.hitWindow[0] = 0;
					this.hitWindow[1] = 0;
					this.moveAccumulator = 0;
					this.popupState[0] = 0;
					this.popupState[1] = 0;
					this.popupOffset = 0;
					this.popupSpeed = 0;
					this.nextTurn = 0;
					if (!this.isFirstJump) {
						if (this.currentDistance >= this.nextDistance) {
							this.combo++;
						} else {
							this.combo = 0;
						}
						this.currentDistance = this.nextDistance;
					}
					return;
				}
				if (this.animation.finished) {
					this.animation.setSequence(10, 0);
					return;
				}
				return;
			case 3:
				// Same table as sequence 1, launching into the left column.
				if (key >= 0 && key <= 11) {
					if (game.keyFire) {
						this.clickToContinue = true;
						switch (key) {
							case 0:
								this.nextDistance = this.currentDistance - 3;
								break;
							case 1:
								this.nextDistance = this.currentDistance - 2;
								break;
							case 2:
								this.nextDistance = this.currentDistance - 1;
								break;
							case 3:
								this.nextDistance = this.currentDistance;
								break;
							case 4:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 5:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 6:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 7:
								this.nextDistance = this.currentDistance + 2;
								break;
							case 8:
								this.nextDistance = this.currentDistance + 2;
								break;
							case 9:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 10:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 11:
								this.nextDistance = this.currentDistance;
								break;
							case 12:
								this.nextDistance = this.currentDistance - 1;
								break;
							default:
								break;
						}
					} else if (!this.clickToContinue) {
						this.nextDistance = this.currentDistance - 3;
					}
				}
				if (this.nextDistance < 4) {
					this.nextDistance = 4;
				} else if (this.nextDistance > 20) {
					this.nextDistance = 20;
				}
				if (key == 11) {
					this.jumpState[0] = 1;
					this.jumpState[1] = 0;
					this.jumpState[2] = 0;
					this.jumpPhase = 0;
					this.initialSpeed = this.nextDistance << 8;
					this.leftKey = true;
					this.rightKey = false;
					this.press = false;
					this.clickToContinue = false;
					this.isPlayerFinished = false;
					this.hitWindow[0] = 0;
					this.hitWindow[1] = 0;
					this.moveAccumulator = 0;
					this.popupState[0] = 0;
					this.popupState[1] = 0;
					this.popupOffset = 0;
					this.popupSpeed = 0;
					this.nextTurn = 0;
					if (!this.isFirstJump) {
						if (this.currentDistance >= this.nextDistance) {
							this.combo++;
						} else {
							this.combo = 0;
						}
						this.currentDistance = this.nextDistance;
					}
					return;
				}
				if (this.animation.finished) {
					this.animation.setSequence(10, 0);
					return;
				}
				return;
			case 4:// 坠落
				// Sequence 4 is the fall: nothing to time, only sequenceTicks counts on for the
				// impact flash.
				break;
			case 5:
				// Forces 17 and up, 16-frame window: frames 10 and 11 add 2, 8, 9 and 12 add 1, 6,
				// 7 and 13 keep it, frames 0 to 5 subtract 6 down to 1, 14 and 15 subtract 1 and
				// 2; no press subtracts 3. E.g. force 18 pressed on frame 0 gives 12.
				if (key >= 0 && key <= 15) {
					if (game.keyFire) {
						this.clickToContinue = true;
						switch (key) {
							case 0:
								this.nextDistance = this.currentDistance - 6;
								break;
							case 1:
								this.nextDistance = this.currentDistance - 5;
								break;
							case 2:
								this.nextDistance = this.currentDistance - 4;
								break;
							case 3:
								this.nextDistance = this.currentDistance - 3;
								break;
							case 4:
								this.nextDistance = this.currentDistance - 2;
								break;
							case 5:
								this.nextDistance = this.currentDistance - 1;
								break;
							case 6:
								this.nextDistance = this.currentDistance;
								break;
							case 7:
								this.nextDistance = this.currentDistance;
								break;
							case 8:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 9:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 10:
								this.nextDistance = this.currentDistance + 2;
								break;
							case 11:
								this.nextDistance = this.currentDistance + 2;
								break;
							case 12:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 13:
								this.nextDistance = this.currentDistance;
								break;
							case 14:
								this.nextDistance = this.currentDistance - 1;
								break;
							case 15:
								this.nextDistance = this.currentDistance - 2;
								break;
							case 16:
								this.nextDistance = this.currentDistance - 3;
								break;
							default:
								break;
						}
					} else if (!this.clickToContinue) {
						this.nextDistance = this.currentDistance - 3;
					}
				}
				if (this.nextDistance < 4) {
					this.nextDistance = 4;
				} else if (this.nextDistance > 20) {
					this.nextDistance = 20;
				}
				if (key == 15) {
					this.jumpState[0] = 1;
					this.jumpState[1] = 0;
					this.jumpState[2] = 0;
					this.jumpPhase = 0;
					this.initialSpeed = this.nextDistance << 8;
					this.leftKey = false;
					this.rightKey = true;
					this.press = false;
					this.clickToContinue = false;
					this.isPlayerFinished = false;
					this.hitWindow[0] = 0;
					this.hitWindow[1] = 0;
					this.moveAccumulator = 0;
					this.popupState[0] = 0;
					this.popupState[1] = 0;
					this.popupOffset = 0;
					this.popupSpeed = 0;
					this.nextTurn = 0;
					if (!this.isFirstJump) {
						if (this.currentDistance >= this.nextDistance) {
							this.combo++;
						} else {
							this.combo = 0;
						}
						this.currentDistance = this.nextDistance;
					}
					return;
				}
				if (this.animation.finished) {
					this.animation.setSequence(11, 0);
					return;
				}
				return;
			case 6:
				// Forces 13 to 16: frame 6 adds 2, 4, 5 and 7 add 1, 3 and 8 keep it, 0 to 2 and 9
				// subtract 3, 2, 1 and 1; no press subtracts 3.
				if (key >= 0 && key <= 9) {
					if (game.keyFire) {
						this.clickToContinue = true;
						switch (key) {
							case 0:
								this.nextDistance = this.currentDistance - 3;
								break;
							case 1:
								this.nextDistance = this.currentDistance - 2;
								break;
							case 2:
								this.nextDistance = this.currentDistance - 1;
								break;
							case 3:
								this.nextDistance = this.currentDistance;
								break;
							case 4:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 5:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 6:
								this.nextDistance = this.currentDistance + 2;
								break;
							case 7:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 8:
								this.nextDistance = this.currentDistance;
								break;
							case 9:
								this.nextDistance = this.currentDistance - 1;
								break;
							case 10:
								this.nextDistance = this.currentDistance - 2;
								break;
							default:
								break;
						}
					} else if (!this.clickToContinue) {
						this.nextDistance = this.currentDistance - 3;
					}
				}
				if (this.nextDistance < 4) {
					this.nextDistance = 4;
				} else if (this.nextDistance > 20) {
					this.nextDistance = 20;
				}
				if (key == 9) {
					this.jumpState[0] = 1;
					this.jumpState[1] = 0;
					this.jumpState[2] = 0;
					this.jumpPhase = 0;
					this.initialSpeed = this.nextDistance << 8;
					this.leftKey = false;
					this.rightKey = true;
					this.press = false;
					this.clickToContinue = false;
					this.isPlayerFinished = false;
					this.hitWindow[0] = 0;
					this.hitWindow[1] = 0;
					this.moveAccumulator = 0;
					this.popupState[0] = 0;
					this.popupState[1] = 0;
					this.popupOffset = 0;
					this.popupSpeed = 0;
					this.nextTurn = 0;
					if (!this.isFirstJump) {
						if (this.currentDistance >= this.nextDistance) {
							this.combo++;
						} else {
							this.combo = 0;
						}
						this.currentDistance = this.nextDistance;
					}
					return;
				}
				if (this.animation.finished) {
					this.animation.setSequence(11, 0);
					return;
				}
				return;
			case 7:
				// Same table as sequence 6, launching into the left column.
				if (key >= 0 && key <= 9) {
					if (game.keyFire) {
						this.clickToContinue = true;
						switch (key) {
							case 0:
								this.nextDistance = this.currentDistance - 3;
								break;
							case 1:
								this.nextDistance = this.currentDistance - 2;
								break;
							case 2:
								this.nextDistance = this.currentDistance - 1;
								break;
							case 3:
								this.nextDistance = this.currentDistance;
								break;
							case 4:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 5:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 6:
								this.nextDistance = this.currentDistance + 2;
								break;
							case 7:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 8:
								this.nextDistance = this.currentDistance;
								break;
							case 9:
								this.nextDistance = this.currentDistance - 1;
								break;
							case 10:
								this.nextDistance = this.currentDistance - 2;
								break;
							default:
								break;
						}
					} else if (!this.clickToContinue) {
						this.nextDistance = this.currentDistance - 3;
					}
				}
				if (this.nextDistance < 4) {
					this.nextDistance = 4;
				} else if (this.nextDistance > 20) {
					this.nextDistance = 20;
				}
				if (key == 9) {
					this.jumpState[0] = 1;
					this.jumpState[1] = 0;
					this.jumpState[2] = 0;
					this.jumpPhase = 0;
					this.initialSpeed = this.nextDistance << 8;
					this.leftKey = true;
					this.rightKey = false;
					this.press = false;
					this.clickToContinue = false;
					this.isPlayerFinished = false;
					this.hitWindow[0] = 0;
					this.hitWindow[1] = 0;
					this.moveAccumulator = 0;
					this.popupState[0] = 0;
					this.popupState[1] = 0;
					this.popupOffset = 0;
					this.popupSpeed = 0;
					this.nextTurn = 0;
					if (!this.isFirstJump) {
						if (this.currentDistance >= this.nextDistance) {
							this.combo++;
						} else {
							this.combo = 0;
						}
						this.currentDistance = this.nextDistance;
					}
					return;
				}
				if (this.animation.finished) {
					this.animation.setSequence(10, 0);
					return;
				}
				return;
			case 8:
				// Same table as sequence 5, launching into the left column; this branch ends with
				// break, so sequenceTicks also counts during it.
				if (key >= 0 && key <= 15) {
					if (game.keyFire) {
						this.clickToContinue = true;
						switch (key) {
							case 0:
								this.nextDistance = this.currentDistance - 6;
								break;
							case 1:
								this.nextDistance = this.currentDistance - 5;
								break;
							case 2:
								this.nextDistance = this.currentDistance - 4;
								break;
							case 3:
								this.nextDistance = this.currentDistance - 3;
								break;
							case 4:
								this.nextDistance = this.currentDistance - 2;
								break;
							case 5:
								this.nextDistance = this.currentDistance - 1;
								break;
							case 6:
								this.nextDistance = this.currentDistance;
								break;
							case 7:
								this.nextDistance = this.currentDistance;
								break;
							case 8:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 9:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 10:
								this.nextDistance = this.currentDistance + 2;
								break;
							case 11:
								this.nextDistance = this.currentDistance + 2;
								break;
							case 12:
								this.nextDistance = this.currentDistance + 1;
								break;
							case 13:
								this.nextDistance = this.currentDistance;
								break;
							case 14:
								this.nextDistance = this.currentDistance - 1;
								break;
							case 15:
								this.nextDistance = this.currentDistance - 2;
								break;
							case 16:
								this.nextDistance = this.currentDistance - 3;
								break;
							default:
								break;
						}
					} else if (!this.clickToContinue) {
						this.nextDistance = this.currentDistance - 3;
					}
				}
				if (this.nextDistance < 4) {
					this.nextDistance = 4;
				} else if (this.nextDistance > 20) {
					this.nextDistance = 20;
				}
				if (key == 15) {
					this.jumpState[0] = 1;
					this.jumpState[1] = 0;
					this.jumpState[2] = 0;
					this.jumpPhase = 0;
					this.initialSpeed = this.nextDistance << 8;
					this.leftKey = true;
					this.rightKey = false;
					this.press = false;
					this.clickToContinue = false;
					this.isPlayerFinished = false;
					this.hitWindow[0] = 0;
					this.hitWindow[1] = 0;
					this.moveAccumulator = 0;
					this.popupState[0] = 0;
					this.popupState[1] = 0;
					this.popupOffset = 0;
					this.popupSpeed = 0;
					this.nextTurn = 0;
					if (!this.isFirstJump) {
						if (this.currentDistance >= this.nextDistance) {
							this.combo++;
						} else {
							this.combo = 0;
						}
						this.currentDistance = this.nextDistance;
					}
					break;
				}
				if (this.animation.finished) {
					this.animation.setSequence(10, 0);
				}
				break;
			default:
				return;
		}
		// Reached only from sequences 4 and 8.
		this.sequenceTicks++;
	}

	// 画角色动画和坠落时的特效
	private void drawPlayer(Graphics g) {
		// The animation is anchored at (120, 280) in world terms and drawn only while pipeOffset
		// is between -170 and screenHeight - 80.
		if (this.animation != null && this.pipeOffset >= -170 && this.pipeOffset <= this.screenHeight - 170 + 90) {
			this.animation.paint(g, 120, 280 + this.pipeOffset, false, false);
		}
		// For the first four ticks of a fall, an impact flash is drawn at row 200 beside the
		// column fallen from (84 left, 125 right).
		if (this.animation.sequence == 4 && this.sequenceTicks >= 0 && this.sequenceTicks <= 3) {
			byte sx = (byte) (!this.leftKey ? 125 : 84);
			g.setClip(sx, 200, 42, 30);
			g.drawImage(this.imgEffect[1], sx, 200, 20);
		}
	}

	// 计算排行并存档
	private void calculateResult() {
		if (this.resultsDone) {
			return;
		}
		this.resultsDone = true;
		for (int i = 0; i < this.ranking.length; i++) {
			if (i != this.playerIndex) {
				// Each rival gets 60 to 100 percent of the stored best, since abs(nextInt % 41) is
				// 0 to 40: best 5000 with a roll of 20 gives 5000 * 80 / 100 = 4000.
				this.ranking[i][1] = game.scores[game.screenId - 3] * (Math.abs(game.random.nextInt() % 41) + 60) / 100;
			}
		}
		this.ranking[this.playerIndex][1] = this.totalScore;
		// 按分数从高到低排序
		for (int i = 0; i < this.ranking.length - 1; i++) {
			for (int j = i + 1; j < this.ranking.length; j++) {
				if (this.ranking[j][1] > this.ranking[i][1]) {
					// Score and id move together so each row keeps its owner after sorting.
					int score = this.ranking[i][1];
					this.ranking[i][1] = this.ranking[j][1];
					this.ranking[j][1] = score;
					int id = this.ranking[i][0];
					this.ranking[i][0] = this.ranking[j][0];
					this.ranking[j][0] = id;
				}
			}
		}
		// Only as many entries as game.rankedScores holds are copied, and ranking has three entries.
		for (int i = 0; i < game.rankedScores.length; i++) {
			game.rankedScores[i] = this.ranking[i][1];
			game.rankedIds[i] = this.ranking[i][0];
			game.recordRank(i);
		}
		// Called once the ranked rows are copied, so the stored table matches what drawHiscore
		// shows.
		game.saveScore();
	}

	// 重置一个回合
	private void resetRound() {
		// Fixed starting x for scenery and obstacles, so every round opens with the same layout.
		this.cloudX[0] = 142;
		this.cloudX[1] = 32;
		this.cloudX[2] = 77;
		this.cloudX[3] = -10;
		this.cloudX[4] = -10;
		this.cloudX[5] = 76;
		this.cloudX[6] = 30;
		this.cloudX[7] = 120;
		this.flyerX[0] = 126;
		this.flyerX[1] = 18;
		this.enemyX[0] = 66;
		this.enemyX[1] = 0;
		this.enemyX[2] = 180;
		this.upperEnemyX[0] = 20;
		this.upperEnemyX[1] = 60;
		this.upperEnemyX[2] = 130;
		this.upperEnemyX[3] = -20;
		// Clearing hit flags and travel returns all seven obstacles to their base x.
		for (int i = 6; i >= 0; i--) {
			this.speedBoost[i] = 0;
			for (int j = 1; j >= 0; j--) {
				this.obstacles[i][j] = 0;
			}
		}
		this.pipeOffset = 0;
		this.jumpHeight = 0;
		this.initialSpeed = 0;
		this.jumpState[0] = 0;
		this.jumpState[1] = 0;
		this.jumpState[2] = 0;
		this.maxDistance = 0;
		this.jumpPhase = 0;
		this.combo = 0;
		this.gaugeLevel = 0;
		this.popupOffset = 0;
		this.popupSpeed = 0;
		this.popupState[0] = 0;
		this.popupState[1] = 0;
		this.crashTimer = 0;
		this.nextDistance = 0;
		// hitWindow[0] starts at 1, so no fall window opens until a launch clears it.
		this.hitWindow[0] = 1;
		this.hitWindow[1] = 0;
		this.comboBlink[0] = 0;
		this.comboBlink[1] = 0;
		this.nextTurn = 0;
		this.turnEnded = false;
		this.isPlayerFinished = false;
		this.sequenceTicks = 0;
		this.fallOffset = 0;
		this.fallCounter = 0;
		this.isFalling = false;
		// Makes the round's first take-off use force 4 without timing.
		this.isFirstJump = true;
		this.isReset = false;
		// With neither column flag set, drawGameBackground draws no avatar until the first launch.
		this.leftKey = false;
		this.rightKey = false;
		this.press = false;
		this.clickToContinue = false;
	}
}
