/*
 * Runs one timed shooting level: update() advances a byte state machine once per frame, paint2()
 * draws whatever the current state shows, and handleInput() reads the canvas's lastKey to move
 * between states. State 0 loads images one step per frame, 6 waits for the fire key, 1 is play, 2
 * and 3 are a pause menu and an info page, 4 and 5 are end-of-level summaries, and 7 shows the
 * high score table. During play the hero moves right at a fixed-point speed and fires shots, which
 * are tested against six recycled enemy slots; a hit adds points or starts a power-up whose
 * countdown paint2 also reads. The camera is moved inside paint2, so background, enemies, shots
 * and floating score numbers are all drawn at world x minus cameraX. Timing rests on the frame
 * counter, which update() increments and drawTitleBanner() may reset to zero.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen implements Screen {
    /**
     * Shared canvas. This screen reads lastKey, scores, screenId and storyMode from it and writes
     * soundIndex, soundArg, nextState, exitPending and the ranked score arrays.
     */
    private GameCanvas game;
    private int viewWidth;
    private int viewHeight;
    private Random random;
    /**
     * Counts update() calls. It paces animation, the level clock (one tick per 17 frames) and the
     * summary reveal. show() and drawTitleBanner() set it back to zero.
     */
    private int frame;
    /**
     * World x of the spawn cursor. Enemies that scroll off the left edge are moved to it, so it
     * only grows during a level. resetLevel() restarts it at viewWidth.
     */
    private int scrollX;
    private byte level;
    /**
     * 0 loading, 1 playing, 2 pause menu, 3 info page, 4 level target reached, 5 final summary, 6
     * waiting for fire to start, 7 high score table.
     */
    private byte state;
    /**
     * State that the pause menu and the info page return to.
     */
    private byte previousState;
    private byte pendingFlag;
    /**
     * [0] x and [1] y in world pixels times 256, [2] horizontal speed per frame in the same fixed
     * point.
     */
    private int[] playerPos;
    /**
     * [0] is 1 while the bonus-time banner runs, and [1] counts frames since the pickup; at 21 the
     * banner ends.
     */
    private int[] bonusFlash;
    /**
     * [0] counts down the speed boost from 170. [1] is 1 while the speed is being brought back
     * down after the boost ends.
     */
    private int[] timers;
    /**
     * True when a new volley may be fired. It is cleared on firing and set again when the last
     * shot of the volley expires or hits, or when the triple-shot power-up ends.
     */
    private boolean fireReady;
    private Animation sprite;
    /**
     * Number of shot slots in use, 1 normally and 3 during the triple-shot power-up.
     */
    private int shotCount;
    /**
     * Per shot: [0] x, [1] y, [2] dx, [3] dy (all fixed point times 256), [4] frames of life left,
     * [5] 1 once it has hit.
     */
    private int[][] shots;
    /**
     * Frames left in the triple-shot power-up, counting down from 136.
     */
    private int timer;
    /**
     * Per enemy: [0] world x and [1] y in plain pixels, [2] type 0..11 or -2 while waiting for a
     * new type, [3] 0 alive, 1 hit, 2 spent, [4] hit animation countdown.
     */
    private int[][] enemies;
    /**
     * Floating score numbers: [0] world x, [1] screen y, [2] value shown, [3] 1 while active.
     * Slots 0..2 belong to types 0..2 and slots 3..5 to types 6..8.
     */
    private int[][] effects;
    /**
     * Slot of the enemy most recently hit, read right after checkHits() to place the floating
     * number.
     */
    private int enemyIndex;
    /**
     * Points in the current level only. It is compared with the level target and reset when the
     * next level starts.
     */
    private int score;
    /**
     * Points across all levels of a run. The HUD shows it and it is what goes into the high score
     * table.
     */
    private int levelScore;
    /**
     * Set once the high score table has been written. Nothing in this class clears it, so the
     * table is written at most once per instance.
     */
    private boolean hiscoreSaved;
    /**
     * Row of highScores that receives the player's levelScore; every other row gets a generated
     * score.
     */
    private int rankIndex;
    private int[] scoreValues;
    private int[][] enemyWeights;
    private int[][] speedTable;
    /**
     * World x of the left screen edge. updateCamera() clamps it at 0, which keeps the tiling
     * modulo in drawBackground non-negative.
     */
    private int cameraX;
    /**
     * Per level: [0] base speed in whole pixels per frame, [1] clock ticks at the start, [2] score
     * needed to pass.
     */
    private int[][] levelConfig;
    /**
     * Working copy of a levelConfig row. [0] is raised by the speed power-up and [1] is the
     * running clock.
     */
    private int[] levelState;
    /**
     * Base x of the three fastest cloud layers before parallax and drift are subtracted.
     */
    private int[] cloudX;
    /**
     * Base x of four slower decorations scrolled at a quarter of camera speed.
     */
    private int[] bgOffsets;
    /**
     * x,y pairs for the summary pieces: 0-1 top banner, 2-3 outcome banner, 4-7 target label and
     * number, 8-11 score label and number.
     */
    private int[] hudPos;
    /**
     * Reveal step of the summary screen, advanced every third frame by drawIntro().
     */
    private int hudStep;
    private Image heroImage;
    private Image shotImage;
    private Image groundTile;
    private Image gridImage;
    private Image[] enemyImages;
    private Image[] enemyShadowImages;
    private Image[] enemyAltImages;
    private Image[] bulletImages;
    private Image[] cloudImages;
    private Image[] skyImages;
    private Image[] hudIcons;
    private Image[] backgroundImages;
    private Image[] hudImages;
    private Image[] bannerImages;
    private Image hiscoreBackground;
    /**
     * Rows of [id, score] for the three-entry table, sorted by score when the table is saved.
     */
    private int[][] highScores;

    public LevelScreen(GameCanvas canvas) {
        // Points per enemy type, indexed by type 0..11. Types 3..5 and 9..11 give no points but
        // trigger power-ups in update().
        this.scoreValues = new int[] { 10, 12, 15, 0, 0, 0, 20, 25, 30, 0, 0, 0 };
        // Per level, the percentage chance of each enemy type 0..11. Each row sums to 100, so
        // randomEnemyType() always finds a type.
        this.enemyWeights = new int[][] {
            {20, 20, 15, 5, 5, 5, 15, 0, 0, 5, 5, 5},
            {10, 20, 15, 5, 5, 5, 15, 10, 0, 5, 5, 5},
            {10, 10, 15, 5, 5, 5, 10, 10, 15, 5, 5, 5}
        };
        // Per level, the shot's horizontal speed in pixels times 256: [0] normally and [1] during
        // the speed boost (1500 is about 5.9 px and 2304 is 9 px per frame).
        this.speedTable = new int[][] { {1500, 2304}, {1500, 2304}, {1500, 2304} };
        // Level 0 starts at 6 px per frame, 50 clock ticks and a target of 300; later levels only
        // raise the target.
        this.levelConfig = new int[][] { {6, 50, 300}, {6, 50, 400}, {6, 50, 500} };
        this.highScores = new int[][] { {0, 5500}, {1, 0}, {2, 3000} };
        this.sprite = null;
        this.game = null;
        this.random = new Random();
        this.frame = 0;
        this.pendingFlag = 0;
        this.state = 0;
        this.previousState = 0;
        // Filled by resetLevel(), which also runs at load step 10 before play can start.
        this.playerPos = new int[4];
        this.timers = new int[2];
        this.fireReady = false;
        // Six enemy slots with five fields each, recycled forever instead of allocated.
        this.enemies = new int[6][5];
        this.effects = new int[6][4];
        this.enemyIndex = 0;
        this.scrollX = 0;
        // Three shot slots with six fields each. Only the first shotCount slots are updated, drawn
        // or tested.
        this.shots = new int[3][6];
        this.shotCount = 1;
        this.timer = 0;
        this.bgOffsets = new int[4];
        this.cloudX = new int[3];
        this.levelState = new int[3];
        this.bonusFlash = new int[2];
        this.level = 0;
        this.score = 0;
        this.levelScore = 0;
        this.hiscoreSaved = false;
        this.rankIndex = 1;
        this.cameraX = 0;
        this.hudPos = new int[12];
        this.hudStep = 0;
        this.heroImage = null;
        this.shotImage = null;
        this.groundTile = null;
        this.gridImage = null;
        this.hiscoreBackground = null;
        this.enemyImages = new Image[2];
        this.enemyShadowImages = new Image[2];
        this.enemyAltImages = new Image[2];
        this.bulletImages = new Image[2];
        this.backgroundImages = new Image[3];
        this.cloudImages = new Image[5];
        this.skyImages = new Image[2];
        this.hudImages = new Image[5];
        this.bannerImages = new Image[6];
        this.hudIcons = new Image[2];
        this.game = canvas;
        // Copied once, so the view size is fixed for the life of this screen.
        this.viewWidth = GameCanvas.screenWidth;
        this.viewHeight = GameCanvas.screenHeight;
    }

    public final void exitIfPending() {
        // The exitPending flag is set when leaving the high score screen. Every image reference is
        // dropped so the memory can be reclaimed before screen 2 is created.
        if (this.game.exitPending) {
            // Images are released in the same groups that update() loads them in.
            if (this.groundTile != null) {
                this.groundTile = null;
            }
            if (this.heroImage != null) {
                this.heroImage = null;
            }
            if (this.shotImage != null) {
                this.shotImage = null;
            }
            if (this.hiscoreBackground != null) {
                this.hiscoreBackground = null;
            }
            for (int i = 4; i >= 0; i--) {
                if (this.cloudImages[i] != null) {
                    this.cloudImages[i] = null;
                }
                if (this.hudImages[i] != null) {
                    this.hudImages[i] = null;
                }
            }
            for (int i = 2; i >= 0; i--) {
                if (this.backgroundImages[i] != null) {
                    this.backgroundImages[i] = null;
                }
            }
            for (int i = 5; i >= 0; i--) {
                if (this.bannerImages[i] != null) {
                    this.bannerImages[i] = null;
                }
            }
            for (int i = 1; i >= 0; i--) {
                if (this.skyImages[i] != null) {
                    this.skyImages[i] = null;
                }
                if (this.hudIcons[i] != null) {
                    this.hudIcons[i] = null;
                }
                if (this.enemyImages[i] != null) {
                    this.enemyImages[i] = null;
                }
                if (this.enemyShadowImages[i] != null) {
                    this.enemyShadowImages[i] = null;
                }
                if (this.enemyAltImages[i] != null) {
                    this.enemyAltImages[i] = null;
                }
                if (this.bulletImages[i] != null) {
                    this.bulletImages[i] = null;
                }
            }
            // gridImage is dropped without the null check the others use; assigning null is
            // harmless either way.
            this.gridImage = null;
            this.game.releaseHiscoreImages();
            // The flag is cleared before the screen switch so this release runs only once per exit
            // request.
            this.game.exitPending = false;
            this.game.releaseScreen(4);
            this.game.createScreen(2);
            this.game.screenId = 2;
        }
    }

    public final void show() {
        // Restart loading from step 0. update() advances GameCanvas.progress once per frame.
        this.frame = 0;
        // GameCanvas.progress is shared and static; resetting it here also restarts the progress
        // bar drawn in paint2 state 0.
        GameCanvas.progress = 0;
        this.pendingFlag = 0;
        this.state = 0;
    }

    /**
     * This is the per-frame logic tick. The frame counter drives animation
     * timing, the clock and the intro reveal.
     */
    public final void update() {
        this.frame++;
        // States 2, 3, 4 and 5 do nothing per frame; their behaviour is all in paint2 and
        // handleInput.
        switch (this.state) {
            case 0:
                // resources are loaded one step per frame
                try {
                    // Steps 1 to 6 each load one group of images. Every other step up to 17 does
                    // nothing, so the progress bar still advances smoothly.
                    switch (GameCanvas.progress) {
                        case 1:
                            if (this.heroImage == null) {
                                this.heroImage = Image.createImage("/huangzhong/huang.png");
                            }
                            if (this.shotImage == null) {
                                this.shotImage = Image.createImage("/huangzhong/18.png");
                            }
                            if (this.groundTile == null) {
                                this.groundTile = Image.createImage("/huangzhong/19.png");
                            }
                            break;
                        case 2:
                            for (int i = 2; i >= 0; i--) {
                                if (this.backgroundImages[i] == null) {
                                    this.backgroundImages[i] = Image.createImage("/huangzhong/" + i + ".png");
                                }
                            }
                            for (int i = 5; i >= 0; i--) {
                                if (this.bannerImages[i] == null) {
                                    this.bannerImages[i] = Image.createImage("/huangzhong/" + (i + 25) + ".png");
                                }
                            }
                            break;
                        case 3:
                            for (int i = 4; i >= 0; i--) {
                                if (this.cloudImages[i] == null) {
                                    this.cloudImages[i] = Image.createImage("/huangzhong/" + (i + 3) + ".png");
                                }
                                if (this.hudImages[i] == null) {
                                    this.hudImages[i] = Image.createImage("/huangzhong/" + (i + 20) + ".png");
                                }
                            }
                            break;
                        case 4:
                            for (int i = 1; i >= 0; i--) {
                                if (this.enemyImages[i] == null) {
                                    this.enemyImages[i] = Image.createImage("/huangzhong/" + (i + 10) + ".png");
                                }
                                if (this.enemyShadowImages[i] == null) {
                                    this.enemyShadowImages[i] = Image.createImage("/huangzhong/" + (i + 14) + ".png");
                                }
                                if (this.enemyAltImages[i] == null) {
                                    this.enemyAltImages[i] = Image.createImage("/huangzhong/" + (i + 12) + ".png");
                                }
                                if (this.bulletImages[i] == null) {
                                    this.bulletImages[i] = Image.createImage("/huangzhong/" + (i + 16) + ".png");
                                }
                                if (this.skyImages[i] == null) {
                                    this.skyImages[i] = Image.createImage("/huangzhong/" + (i + 8) + ".png");
                                }
                                if (this.hudIcons[i] == null) {
                                    this.hudIcons[i] = Image.createImage("/huangzhong/" + (i + 31) + ".png");
                                }
                            }
                            break;
                        case 5:
                            if (this.gridImage == null) {
                                this.gridImage = Image.createImage("/grid.png");
                            }
                            if (this.hiscoreBackground == null) {
                                this.hiscoreBackground = Image.createImage("/hiscorebg.png");
                            }
                            break;
                        case 6:
                            try {
                                // The hero animation is built from heroImage, which step 1 loaded
                                // five frames earlier.
                                this.sprite = new Animation(this.heroImage, "huangzhong/huang", (byte) -1);
                                this.sprite.setSequence(0, 0);
                                break;
                            } catch (Exception exception) {
                                System.out.println("create_player error() " + exception);
                                break;
                            }
                        default:
                            break;
                    }
                } catch (Exception exception2) {
                    System.out.println("load_img() " + exception2);
                }
                // Progress advances even when a step throws, so one failed image never stalls the
                // loading loop.
                GameCanvas.progress++;
                // After step 17 the counter reaches 18, the level's sound starts and the screen
                // waits in state 6 for the fire key.
                if (GameCanvas.progress > 17) {
                    this.game.soundIndex = 0;
                    this.game.soundArg = -1;
                    this.game.playSound();
                    this.state = 6;
                    return;
                }
                // Step 10 places the hero, enemies and HUD for level 0 and zeroes both scores
                // before play can begin.
                if (GameCanvas.progress == 10) {
                    resetLevel();
                    this.level = 0;
                    this.score = 0;
                    this.levelScore = 0;
                    this.game.loadHiscoreImages();
                    this.game.tick = 0;
                    return;
                }
                return;
            case 1:
                updateHero();
                // When the speed boost runs out, base speed drops back to the level value and the
                // slowdown phase starts.
                if (this.timers[0] > 0) {
                    this.timers[0] = this.timers[0] - 1;
                    if (this.timers[0] <= 0) {
                        this.timers[0] = 0;
                        this.timers[1] = 1;
                        this.levelState[0] = this.levelConfig[this.level][0];
                    }
                }
                // Speed is fixed point: the base speed is shifted left 8 to compare with
                // playerPos[2]. Example for level 0: the target is 6 << 8 = 1536 and speed starts
                // at 768, so +80 per frame gives 1568 after 10 frames. Braking after a boost
                // removes 40 per frame until the speed drops below the target.
                if (this.timers[1] == 1) {
                    if (this.playerPos[2] >= this.levelState[0] << 8) {
                        this.playerPos[2] = this.playerPos[2] - 40;
                    } else {
                        this.timers[1] = 0;
                    }
                } else {
                    if (this.playerPos[2] < this.levelState[0] << 8) {
                        this.playerPos[2] = this.playerPos[2] + 80;
                    }
                }
                // Position advances by the current speed every frame, so the hero always moves
                // right.
                this.playerPos[0] = this.playerPos[0] + this.playerPos[2];
                // Example: 50 ticks at one tick per 17 frames gives about 850 frames of play; each
                // bonus-time pickup adds 5 ticks, about 85 frames.
                if (this.levelState[1] > 0) {
                    if (this.frame % 17 == 0) {
                        this.levelState[1] = this.levelState[1] - 1;
                    }
                    if (this.levelState[1] <= 0) {
                        // Only levels 0 and 1 can pass to state 4, and only if the per-level score
                        // reached the target. Level 2 always ends in the final summary, state 5.
                        if (this.level < 2) {
                            if (this.score >= this.levelConfig[this.level][2]) {
                                this.state = 4;
                            } else {
                                this.state = 5;
                            }
                        } else {
                            this.state = 5;
                        }
                    }
                }
                // When triple shot ends, firing returns to one slot and is re-enabled, even if a
                // triple volley was still in flight.
                if (this.timer > 0) {
                    this.timer = this.timer - 1;
                    if (this.timer <= 0) {
                        this.shotCount = 1;
                        this.fireReady = true;
                        this.timer = 0;
                    }
                }
                if (this.bonusFlash[0] == 1) {
                    this.bonusFlash[1] = this.bonusFlash[1] + 1;
                    if (this.bonusFlash[1] >= 21) {
                        this.bonusFlash[0] = 0;
                    }
                }
                // Order matters: enemies get their types and positions first, then shots move,
                // then the moved shots are tested. The shots were possibly just spawned by
                // updateHero() above.
                updateEnemies();
                updateShots();
                int i = checkHits();
                // checkHits() returns the hit enemy's type, which indexes scoreValues and picks
                // the power-up. At most one hit is scored per frame.
                if (i != -1) {
                    this.score += this.scoreValues[i];
                    this.levelScore += this.scoreValues[i];
                    switch (i) {
                        case 3:
                        case 9:
                            // Triple-shot power-up lasting 136 frames. Shots 1 and 2 left from a
                            // volley whose power-up ran out start empty.
                            if (this.shotCount == 1)
                                this.shots[1][4] = this.shots[2][4] = 0;
                            this.shotCount = 3;
                            this.timer = 136;
                            break;
                        case 4:
                        case 10:
                            // The boost is applied only when none is running, so a second pickup
                            // restarts the 170 frames without stacking. Example: 6 becomes 6 + 3 =
                            // 9 px per frame, and stays 9 on another pickup.
                            if (this.timers[0] <= 0) {
                                this.levelState[0] += this.levelState[0] >> 1;
                            }
                            this.timers[0] = 170;
                            this.timers[1] = 0;
                            break;
                        case 5:
                        case 11:
                            // Clock bonus: the bonus-time banner restarts from frame 0 each time.
                            this.levelState[1] += 5;
                            this.bonusFlash[0] = 1;
                            this.bonusFlash[1] = 0;
                            break;
                        default:
                            break;
                    }
                    try {
                        // Scoring types 0..2 and 6..8 each own one floating number slot, so a
                        // repeated hit on the same type restarts that slot's number.
                        if (i >= 0 && i <= 2) {
                            this.effects[i][0] = this.enemies[this.enemyIndex][0];
                            this.effects[i][1] = this.enemies[this.enemyIndex][1];
                            this.effects[i][2] = this.scoreValues[i];
                            this.effects[i][3] = 1;
                        } else if (i >= 6 && i <= 8) {
                            int i2 = i - 3;
                            this.effects[i2][0] = this.enemies[this.enemyIndex][0];
                            this.effects[i2][1] = this.enemies[this.enemyIndex][1];
                            this.effects[i2][2] = this.scoreValues[i];
                            this.effects[i2][3] = 1;
                        }
                    } catch (Exception exception3) {
                        System.out.println("engine num fly error " + exception3);
                    }
                }
                return;
            // Waiting to start: only the hero animation runs, so the world stays still until fire
            // is pressed.
            case 6:
                updateHero();
                return;
            case 7:
                // The high score display drawn by the canvas reads this tick.
                this.game.tick++;
                return;
            default:
                return;
        }
    }

    public final void paint2(Graphics graphics) {
        switch (this.state) {
            case 0:
                GameCanvas.drawProgressBar(graphics);
                // Snapping while loading means the first frame of play starts with the camera
                // already on the hero.
                updateCamera(true);
                return;
            case 1:
                // The camera eases here, once per paint, rather than in update(); layers are then
                // drawn back to front.
                updateCamera(false);
                drawBackground(graphics);
                drawEnemies(graphics);
                drawShots(graphics);
                drawHero(graphics);
                drawScoreHud(graphics);
                drawTimerHud(graphics);
                // The boost is set to 170 after this frame's countdown, so paint sees 170 first. A
                // closed flag shows at 169, the waving flag and icon 0 from 168 to 152, a closed
                // flag again at 151, then nothing.
                if (this.timers[0] > 0) {
                    if (this.timers[0] == 169 || this.timers[0] == 151) {
                        this.drawFlagDown(graphics, 160, 138);
                    } else if (this.timers[0] < 169 && this.timers[0] > 151) {
                        this.drawFlagUp(graphics, 160, 138);
                        this.drawStatusIcon(graphics, 181, 153, 0);
                    }
                }
                // Same pattern for triple shot starting from 136: closed at 135, waving with icon
                // 1 from 134 to 118, closed at 117.
                if (this.timer > 0) {
                    if (this.timer == 135 || this.timer == 117) {
                        this.drawFlagDown(graphics, 160, 190);
                    } else if (this.timer < 135 && this.timer > 117) {
                        this.drawFlagUp(graphics, 160, 190);
                        this.drawStatusIcon(graphics, 181, 205, 1);
                    }
                }
                // Bonus time counts up instead: closed at 0, waving with icon 2 from 1 to 17,
                // closed at 18, and hidden at 19 and 20 until update() ends it at 21.
                if (this.bonusFlash[0] == 1) {
                    if (this.bonusFlash[1] == 0 || this.bonusFlash[1] == 18) {
                        this.drawFlagDown(graphics, 160, 245);
                    } else if (this.bonusFlash[1] > 0 && this.bonusFlash[1] < 18) {
                        this.drawFlagUp(graphics, 160, 245);
                        this.drawStatusIcon(graphics, 181, 260, 2);
                    }
                }
                drawLivesHud(graphics);
                // The draw calls above leave narrow clip rectangles, so the full view is restored
                // before the floating numbers are drawn.
                graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
                // floating score numbers rise until they leave the top edge
                for (int i = 5; i >= 0; i--) {
                    if (this.effects[i][3] == 1) {
                        if (this.effects[i][1] > 0) {
                            this.effects[i][1] = this.effects[i][1] - 5;
                            if (this.effects[i][1] <= 0) {
                                this.effects[i][3] = 0;
                            }
                        }
                        String num = Integer.toString(this.effects[i][2]);
                        // Font.getFont(32, 1, 0) is monospace, bold, medium; anchor 20 is Graphics
                        // TOP | LEFT. The number moves up 5 pixels per paint and is still drawn on
                        // the paint that ends it.
                        DrawTools.drawOutlinedString(graphics, Font.getFont(32, 1, 0), num, -1, 0, this.effects[i][0] - this.cameraX, this.effects[i][1], 20);
                    }
                }
                // The back button blinks, shown for 6 frames and hidden for 6.
                if (frame / 6 % 2 == 0) {
                    this.game.drawBackButton(graphics);
                    return;
                }
                return;
            case 2:
                this.game.drawMenu(graphics, this.gridImage);
                return;
            case 3:
                this.game.drawInfo(graphics);
                return;
            // States 4 and 5 draw the frozen scene with the summary on top; drawIntro picks the
            // pass or final banner from the state.
            case 4:
                updateCamera(true);
                drawBackground(graphics);
                drawEnemies(graphics);
                drawShots(graphics);
                drawHero(graphics);
                drawScoreHud(graphics);
                drawTimerHud(graphics);
                drawLivesHud(graphics);
                this.drawGridBackground(graphics);
                this.drawTitleBanner(graphics);
                this.drawIntro(graphics);
                return;
            case 5:
                updateCamera(true);
                drawBackground(graphics);
                drawEnemies(graphics);
                drawShots(graphics);
                drawHero(graphics);
                drawScoreHud(graphics);
                drawTimerHud(graphics);
                drawLivesHud(graphics);
                this.drawGridBackground(graphics);
                this.drawTitleBanner(graphics);
                this.drawIntro(graphics);
                return;
            // Before play starts, enemies and shots are not drawn, only the scene and hero.
            case 6:
                updateCamera(true);
                drawBackground(graphics);
                drawHero(graphics);
                drawScoreHud(graphics);
                drawTimerHud(graphics);
                drawLivesHud(graphics);
                return;
            case 7:
                try {
                    this.game.drawHiscore(graphics);
                    return;
                } catch (Exception exception) {
                    System.out.println("draw hiscore error  " + exception);
                    return;
                }
            default:
                return;
        }
    }

    public final void handleInput() {
        // Key -7 opens the pause menu only from states 1, 4 and 6. The key is cleared so the menu
        // does not see it again.
        if (this.game.lastKey == -7 && this.state != 7 && this.state != 5 && this.state != 0 && this.state != 2 && this.state != 3) {
            this.previousState = this.state;
            this.state = 2;
            this.game.lastKey = 0;
        }
        switch (this.state) {
            case 1:
                // Firing needs the hero in sequence 1, a ready volley and key -5 or 53 (the Canvas
                // code for key 5). The shots themselves are spawned later by updateHero() at set
                // animation frames.
                if (this.sprite.sequence != 1 || !this.fireReady || (this.game.lastKey != -5 && this.game.lastKey != 53)) {
                    break;
                }
                // Sequence 2 fires one shot and sequence 3 fires three; the choice follows the
                // power-up active at the moment of the key press.
                if (this.shotCount == 1) {
                    this.sprite.setSequence(2, 0);
                } else if (this.shotCount == 3) {
                    this.sprite.setSequence(3, 0);
                }
                this.fireReady = false;
                return;
            case 2:
                this.game.handleMenuKey();
                this.game.lastKey = 0;
                return;
            // Info page: -7 returns to the state saved before the menu. -1 or 50 (key 2) and -2 or
            // 56 (key 8) scroll the text.
            case 3:
                if (this.game.lastKey == -7) {
                    this.state = this.previousState;
                } else if (this.game.lastKey == -1 || this.game.lastKey == 50) {
                    DrawTools.scrollPage(-1);
                } else if (this.game.lastKey == -2 || this.game.lastKey == 56) {
                    DrawTools.scrollPage(1);
                }
                this.game.lastKey = 0;
                return;
            case 4:
                // Input is accepted only after the summary has fully revealed (hudStep above 14).
                // State 4 is reached only with level below 2, so this always moves to the next
                // level.
                if (this.hudStep > 14 && (this.game.lastKey == -5 || this.game.lastKey == 53)) {
                    boolean restartLevel = false;
                    if (this.level < 2) {
                        this.level = (byte) (this.level + 1);
                        for (int i = 2; i >= 0; i--) {
                            this.levelState[i] = this.levelConfig[this.level][i];
                        }
                        this.resetLevel();
                        this.sprite.setSequence(0, 0);
                        // Only the per-level score restarts; levelScore keeps running across
                        // levels.
                        this.score = 0;
                        restartLevel = true;
                    }
                    if (restartLevel) {
                        this.state = 6;
                        return;
                    }
                    return;
                }
                return;
            case 5:
                // The final summary writes the high score table once, then shows it in state 7.
                if (this.hudStep > 14 && (this.game.lastKey == -5 || this.game.lastKey == 53)) {
                    int i2;
                    int swapScore;
                    int swapId;
                    this.game.soundIndex = 2;
                    this.game.soundArg = 1;
                    this.game.playSound();
                    if (!this.hiscoreSaved) {
                        this.hiscoreSaved = true;
                        // other entries get 60..100 percent of the stored score
                        for (i2 = 0; i2 < this.highScores.length; i2++) {
                            if (i2 != this.rankIndex) {
                                // Each generated entry is the stored score for this screen times
                                // 60..100 percent, since abs(nextInt() % 41) is 0..40. Example: a
                                // stored 1000 yields a value from 600 to 1000.
                                this.highScores[i2][1] = this.game.scores[this.game.screenId - 3] * (Math.abs(this.game.random.nextInt() % 41) + 60) / 100;
                            }
                        }
                        this.highScores[this.rankIndex][1] = this.levelScore;
                        // Selection sort in descending score; ids are swapped with their scores so
                        // each row stays paired. Example: scores 700, 800, 950 end as 950, 800,
                        // 700.
                        i2 = 0;
                        while (i2 < this.highScores.length - 1) {
                            for (int j = i2 + 1; j < this.highScores.length; j++) {
                                if (this.highScores[j][1] > this.highScores[i2][1]) {
                                    swapScore = this.highScores[i2][1];
                                    this.highScores[i2][1] = this.highScores[j][1];
                                    this.highScores[j][1] = swapScore;
                                    swapId = this.highScores[i2][0];
                                    this.highScores[i2][0] = this.highScores[j][0];
                                    this.highScores[j][0] = swapId;
                                }
                            }
                            i2++;
                        }
                        // Copies the first rankedScores.length entries. That length must not
                        // exceed highScores.length, which is 3.
                        for (int i3 = 0; i3 < this.game.rankedScores.length; i3++) {
                            this.game.rankedScores[i3] = this.highScores[i3][1];
                            this.game.rankedIds[i3] = this.highScores[i3][0];
                            this.game.recordRank(i3);
                        }
                        this.game.saveScore();
                    }
                    // The canvas's ready flag is cleared as the high score display starts.
                    this.game.ready = false;
                    this.state = 7;
                    return;
                }
                return;
            case 6:
                // Sequence 1 is the one handleInput requires for firing, so play begins with the
                // hero able to shoot.
                if (this.game.lastKey == -5 || this.game.lastKey == 53) {
                    this.state = 1;
                    this.sprite.setSequence(1, 0);
                    return;
                }
                return;
            case 7:
                // Leaving the table only sets exitPending and the next canvas state;
                // exitIfPending() then frees this screen's images.
                if (this.game.lastKey == -5 || this.game.lastKey == 53 || this.game.lastKey == -7) {
                    this.game.exitPending = true;
                    if (this.game.storyMode) {
                        this.game.nextState = 11;
                        return;
                    } else {
                        this.game.nextState = 3;
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    public final void menuSelected(int option) {
        // Option 0 resumes the state before the menu and option 1 opens the info page; other
        // values leave the state unchanged.
        if (option == 0) {
            this.state = this.previousState;
        }
        if (option == 1) {
            this.state = 3;
        }
    }

    private void updateCamera(boolean snap) {
        int top;
        // The target puts the hero 40 pixels left of screen centre.
        int targetCam = ((this.playerPos[0] >> 8) - (this.viewWidth >> 1)) + 40;
        int i = targetCam - this.cameraX;
        if (snap) {
            this.cameraX += i;
        } else {
            top = this.cameraX;
            // targetCam is reused here as the hero's speed in whole pixels per frame.
            targetCam = this.playerPos[2] >> 8;
            // ease towards the target, faster the further away it is
            if (Math.abs(i) > Math.abs(targetCam)) {
                // If the gap is larger than the hero's speed, the catch-up step is picked from
                // what remains after the speed, then the speed is added back when moving the same
                // way. Example: gap 20, speed 6: 14 left picks step 2, plus 6 gives a move of 8. A
                // gap no larger than the speed closes at once.
                if (!(targetCam == 0 || i / targetCam <= 0)) {
                    i -= targetCam;
                }
                if (i > 0) {
                    if (i < 4) {
                        i = 1;
                    } else if (i < 16) {
                        i = 2;
                    } else if (i < 32) {
                        i = 4;
                    } else {
                        i = 9;
                    }
                    if (targetCam > 0) {
                        i += targetCam;
                    }
                } else {
                    if (i > -4) {
                        i = -1;
                    } else if (i > -16) {
                        i = -2;
                    } else if (i > -32) {
                        i = -4;
                    } else {
                        i = -9;
                    }
                    if (targetCam < 0) {
                        i += targetCam;
                    }
                }
            }
            targetCam = i;
            this.cameraX = top + targetCam;
        }
        // The clamp keeps the view from showing world x below 0.
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
    }

    private void drawBackground(Graphics graphics) {
        int x;
        // Strip drawn at the bottom, 99 pixels tall, tiled every 72 pixels at full camera speed.
        // Example: cameraX 100 gives 100 % 72 = 28, so tiles start at -28, 44, 116 and so on.
        int y = this.viewHeight - 99;
        for (x = 0 - (this.cameraX % 72); x < this.viewWidth; x += 72) {
            graphics.setClip(x, y, 72, 99);
            graphics.drawImage(this.backgroundImages[0], x, y, 20);
        }
        // Flat sky colour over the top 110 pixels, drawn under every layer that follows.
        graphics.setColor(3262970);
        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        graphics.fillRect(0, 0, this.viewWidth, 110);
        // Clouds move at a fifth of camera speed plus a drift of one pixel per 4 frames. Once one
        // is fully past the left edge, its base jumps 1.5 view widths right and it reappears on a
        // later frame.
        x = this.cloudX[0] - (this.cameraX / 5) - (this.frame >> 2);
        this.cloudX[0] = x >= -52 ? this.cloudX[0] : this.cloudX[0] + (this.viewWidth + (this.viewWidth >> 1));
        if (x >= -52 && x <= this.viewWidth) {
            graphics.setClip(x, 20, 52, 26);
            graphics.drawImage(this.skyImages[0], x, 20, 20);
        }
        x = this.cloudX[1] - (this.cameraX / 5) - (this.frame >> 2);
        this.cloudX[1] = x >= -39 ? this.cloudX[1] : this.cloudX[1] + (this.viewWidth + (this.viewWidth >> 1));
        if (x >= -39 && x <= this.viewWidth) {
            graphics.setClip(x, 40, 39, 20);
            graphics.drawImage(this.skyImages[1], x, 40, 20);
        }
        x = this.cloudX[2] - (this.cameraX / 5) - (this.frame >> 2);
        this.cloudX[2] = x >= -39 ? this.cloudX[2] : this.cloudX[2] + (this.viewWidth + (this.viewWidth >> 1));
        if (x >= -39 && x <= this.viewWidth) {
            graphics.setClip(x, 55, 39, 20);
            graphics.drawImage(this.skyImages[1], x, 55, 20);
        }
        // These four move at a quarter of camera speed and wrap two view widths to the right.
        x = this.bgOffsets[0] - (this.cameraX >> 2);
        this.bgOffsets[0] = x >= -38 ? this.bgOffsets[0] : this.bgOffsets[0] + (this.viewWidth << 1);
        if (x >= -38 && x <= this.viewWidth) {
            graphics.setClip(x, 70, 38, 22);
            graphics.drawImage(this.cloudImages[0], x, 70, 20);
        }
        x = this.bgOffsets[2] - (this.cameraX >> 2);
        this.bgOffsets[2] = x >= -38 ? this.bgOffsets[2] : this.bgOffsets[2] + (this.viewWidth << 1);
        if (x >= -38 && x <= this.viewWidth) {
            graphics.setClip(x, 70, 38, 22);
            graphics.drawImage(this.cloudImages[1], x, 70, 20);
        }
        x = this.bgOffsets[1] - (this.cameraX >> 2);
        this.bgOffsets[1] = x >= -21 ? this.bgOffsets[1] : this.bgOffsets[1] + (this.viewWidth << 1);
        // Layers 1 and 3 draw two pieces: a 7-by-35 part at x+6 and y 80, then a 21-by-25 part
        // above it at y 60.
        if (x >= -21 && x <= this.viewWidth) {
            graphics.setClip(x + 6, 80, 7, 35);
            graphics.drawImage(this.cloudImages[4], x + 6, 80, 20);
            graphics.setClip(x, 60, 21, 25);
            graphics.drawImage(this.cloudImages[2], x, 60, 20);
        }
        x = this.bgOffsets[3] - (this.cameraX >> 2);
        this.bgOffsets[3] = x >= -21 ? this.bgOffsets[3] : this.bgOffsets[3] + (this.viewWidth << 1);
        if (x >= -21 && x <= this.viewWidth) {
            graphics.setClip(x + 6, 80, 7, 35);
            graphics.drawImage(this.cloudImages[4], x + 6, 80, 20);
            graphics.setClip(x, 60, 21, 25);
            graphics.drawImage(this.cloudImages[3], x, 60, 20);
        }
        // The remaining bands use their own parallax rates: a third of camera speed at y 90, three
        // quarters for groundTile just above the bottom strip, and full speed for the two bands at
        // y 200 and at the very bottom.
        for (x = 0 - ((this.cameraX / 3) % 140); x < this.viewWidth; x += 140) {
            graphics.setClip(x, 90, 140, 29);
            graphics.drawImage(this.backgroundImages[2], x, 90, 20);
        }
        y = (this.viewHeight - 111) - this.backgroundImages[0].getHeight();
        for (x = 0 - (((this.cameraX * 3) >> 2) % 72); x < this.viewWidth; x += 72) {
            graphics.setClip(x, y, 72, 111);
            graphics.drawImage(this.groundTile, x, y, 20);
        }
        for (x = 0 - (this.cameraX % 140); x < this.viewWidth; x += 140) {
            graphics.setClip(x, 200, 140, 28);
            graphics.drawImage(this.backgroundImages[1], x, 200, 20);
        }
        y = (this.viewHeight + 3) - 28;
        for (x = 0 - (this.cameraX % 140); x < this.viewWidth; x += 140) {
            graphics.setClip(x, y, 140, 28);
            graphics.drawImage(this.backgroundImages[1], x, y, 20);
        }
    }

    private void drawNumber(Graphics graphics, Image image, int cellsPerRow, int value, int x, int y, int digits) {
        if (image != null) {
            // pad with leading zeros to the given digits, then draw each digit from the strip image
            String str = "";
            // Leading zeros are added until the text has the given number of digits. A value with
            // more digits is drawn longer, since padding never goes negative. Example: 45 with 4
            // digits becomes "0045".
            int padding = digits - String.valueOf(value).length();
            while (true) {
                if (padding - 1 < 0) {
                    break;
                }
                str = str + "0";
                padding = padding - 1;
            }
            String text = str + value;
            int length = text.length();
            // The image is a horizontal strip of equal digit cells, cellsPerRow wide.
            int width = image.getWidth() / cellsPerRow;
            int height = image.getHeight();
            for (int i = length - 1; i >= 0; i--) {
                // Character minus 48 turns '0'..'9' into cell index 0..9.
                int digit = text.charAt(i) - 48;
                graphics.setClip(((i * width) + x), y, width, height);
                // The strip is shifted left by digit times cell width and clipped to one cell.
                // Example: digit 3 in 8-pixel cells at position 1 clips x+8..x+16 and draws the
                // strip from x+8-24.
                graphics.drawImage(image, ((x + (i * width)) - (width * digit)), y, 20);
            }
        }
    }

    private void drawFlagUp(Graphics graphics, int x, int y) {
        // The waving flag alternates between two strip frames every 4 frames. The x argument is
        // not used.
        if (this.frame % 8 >= 0 && this.frame % 8 <= 3) {
            // The two waving frames sit 49 and 116 pixels into the hudIcons[1] strip, clipped to
            // 69 and 65 pixels wide from x 160.
            graphics.setClip(160, y, 69, 48);
            graphics.drawImage(this.hudIcons[1], 111, y, 20);
        } else {
            graphics.setClip(160, y, 65, 48);
            graphics.drawImage(this.hudIcons[1], 44, y, 20);
        }
    }

    private void drawFlagDown(Graphics graphics, int x, int y) {
        // The closed flag is the first 49 pixels of the same strip as drawFlagUp.
        graphics.setClip(170, y, 49, 48);
        graphics.drawImage(this.hudIcons[1], 170, y, 20);
    }

    private void drawStatusIcon(Graphics graphics, int x, int y, int type) {
        // hudIcons[0] is a vertical strip of three icons 17 pixels apart, and type picks the row.
        // The x argument is not used; every icon is drawn at 181.
        if (type == 0) {
            graphics.setClip(181, y, 34, 17);
            graphics.drawImage(this.hudIcons[0], 181, y, 20);
        } else if (type == 1) {
            graphics.setClip(181, y, 34, 17);
            graphics.drawImage(this.hudIcons[0], 181, y - 17, 20);
        } else if (type == 2) {
            graphics.setClip(181, y, 34, 16);
            graphics.drawImage(this.hudIcons[0], 181, y - 34, 20);
        }
    }

    private void drawScoreHud(Graphics graphics) {
        graphics.setClip(10, 2, 33, 15);
        graphics.drawImage(this.hudImages[1], 10, 2, 20);
        // The running total across levels, 4 digits, from the 10-cell digit strip hudImages[2].
        drawNumber(graphics, this.hudImages[2], 10, this.levelScore, 47, 5, 4);
    }

    private void drawLivesHud(Graphics graphics) {
        graphics.setClip(145, 2, 33, 15);
        graphics.drawImage(this.hudImages[0], 145, 2, 20);
        // Shows the canvas's stored score for this screen. screenId - 3 must be a valid index into
        // game.scores.
        drawNumber(graphics, this.hudImages[2], 10, this.game.scores[this.game.screenId - 3], 182, 5, 4);
    }

    private void drawTimerHud(Graphics graphics) {
        graphics.setClip(186, 302, 10, 10);
        graphics.drawImage(this.hudImages[4], 186, 302, 20);
        // Clock ticks left, 3 digits, from a 12-cell strip.
        drawNumber(graphics, this.hudImages[3], 12, this.levelState[1], 206, 300, 3);
        // Also draws the slice of that strip 88 pixels from its left edge, 8 wide, just right of
        // the clock digits.
        graphics.setClip(232, 300, 8, 11);
        graphics.drawImage(this.hudImages[3], 144, 300, 20);
    }

    private void drawTitleBanner(Graphics graphics) {
        // Slides 18 pixels per paint from the right edge. While the slide is still at or above the
        // stop point it resets frame to 0, so drawIntro (called next) cannot advance yet. Example:
        // a 240-wide view stops near 82; the banner passes 96 with a reset, then lands at 78.
        if (this.hudPos[0] > (this.viewWidth >> 1) - 38) {
            int[] iArr = this.hudPos;
            iArr[0] = iArr[0] - 18;
            if (this.hudPos[0] >= (this.viewWidth >> 1) - 38) {
                this.frame = 0;
            }
        }
        graphics.setClip(this.hudPos[0], this.hudPos[1], 82, 25);
        graphics.drawImage(this.bannerImages[2], this.hudPos[0], this.hudPos[1], 20);
    }

    private void drawIntro(Graphics graphics) {
        // hudStep advances every third frame and reveals the summary piece by piece
        if (!(this.frame == 0 || this.frame % 3 != 0)) {
            this.hudStep++;
        }
        // Label pieces are revealed 17 pixels per step, so 68-pixel labels are complete after 4
        // steps.
        int width = Math.min(68, this.hudStep * 17);
        graphics.setClip(this.hudPos[4], this.hudPos[5], width, 19);
        graphics.drawImage(this.bannerImages[3], this.hudPos[4], this.hudPos[5], 20);
        if (this.hudStep > 4) {
            // Numbers and icons then appear one step apart: the target after step 4, the score
            // label from step 7 and complete by step 11, the score after step 11.
            drawNumber(graphics, this.hudImages[2], 10, this.levelConfig[this.level][2], this.hudPos[6], this.hudPos[7], 4);
        }
        if (this.hudStep > 5) {
            graphics.setClip(this.hudPos[6] + 40, this.hudPos[7] - 3, 19, 18);
            graphics.drawImage(this.bannerImages[5], this.hudPos[6] + 40, this.hudPos[7] - 3, 20);
        }
        if (this.hudStep > 6) {
            width = Math.min(68, (this.hudStep - 7) * 17);
            graphics.setClip(this.hudPos[8], this.hudPos[9], width, 19);
            graphics.drawImage(this.bannerImages[4], this.hudPos[8], this.hudPos[9], 20);
        }
        if (this.hudStep > 11) {
            drawNumber(graphics, this.hudImages[2], 10, this.score, this.hudPos[10], this.hudPos[11], 4);
        }
        if (this.hudStep > 12) {
            graphics.setClip(this.hudPos[10] + 40, this.hudPos[11] - 3, 19, 18);
            graphics.drawImage(this.bannerImages[5], this.hudPos[10] + 40, this.hudPos[11] - 3, 20);
        }
        // After step 13 the outcome banner slides in from the right, 18 pixels per paint, stopping
        // near centre. bannerImages[0] is used for a level pass and bannerImages[1] for the final
        // summary.
        if (this.hudStep > 13) {
            if (this.state == 4) {
                if (this.hudPos[2] > (this.viewWidth >> 1) - 56) {
                    this.hudPos[2] = this.hudPos[2] - 18;
                }
                graphics.setClip(this.hudPos[2], this.hudPos[3], 121, 26);
                graphics.drawImage(this.bannerImages[0], this.hudPos[2], this.hudPos[3], 20);
            } else if (this.state == 5) {
                if (this.hudPos[2] > (this.viewWidth >> 1) - 56) {
                    this.hudPos[2] = this.hudPos[2] - 18;
                }
                graphics.setClip(this.hudPos[2], this.hudPos[3], 106, 26);
                graphics.drawImage(this.bannerImages[1], this.hudPos[2], this.hudPos[3], 20);
            }
        }
    }

    private void drawGridBackground(Graphics graphics) {
        // One extra column and row make sure partial cells at the right and bottom edges are
        // covered.
        int cols = (this.viewWidth / 46) + 1;
        int rows = (this.viewHeight / 17) + 1;
        for (int col = cols - 1; col >= 0; col--) {
            for (int row = rows - 1; row >= 0; row--) {
                graphics.setClip(col * 46, row * 17, 46, 17);
                graphics.drawImage(this.hiscoreBackground, col * 46, row * 17, 20);
            }
        }
    }

    // picks a type by the level's percentage weights
    private int randomEnemyType() {
        // r is 0..99 and the running sum finds the first type whose cumulative weight exceeds it.
        // Example: level 0 with r 42 sums 20, 40, 55, so type 2 is chosen.
        int r = Math.abs(this.random.nextInt() % 100);
        int cumulative = 0;
        for (int type = 0; type < 12; type++) {
            cumulative += this.enemyWeights[this.level][type];
            if (r < cumulative) {
                return type;
            }
        }
        return -1;
    }

    private void updateEnemies() {
        for (int i = 5; i >= 0; i--) {
            // A slot waiting at -2 gets a new type and comes back alive at the x where it was
            // parked.
            if (this.enemies[i][2] == -2) {
                if (randomEnemyType() != -1) {
                    this.enemies[i][2] = randomEnemyType();
                }
                this.enemies[i][3] = 0;
            } else {
                // Living enemies of types 6..11 near the view move right 2 pixels per frame. The
                // spawn cursor gains 2 every other frame, so later respawns are pushed ahead too.
                if (this.enemies[i][3] == 0 && this.enemies[i][2] >= 6 && this.enemies[i][2] <= 11 && this.enemies[i][0] - this.cameraX < this.viewWidth + 10 && this.enemies[i][0] - this.cameraX > -30) {
                    this.enemies[i][0] = this.enemies[i][0] + 2;
                    if (this.frame % 2 == 0) {
                        this.scrollX += 2;
                    }
                }
                // Once 30 pixels past the left edge, a slot is parked further right. The gap is a
                // quarter view width with chance 1 in 5, two thirds with chance 1 in 5, and a
                // third otherwise.
                if (this.enemies[i][0] - this.cameraX < -30) {
                    switch (Math.abs(this.random.nextInt() % 5)) {
                        case 0:
                            this.scrollX += this.viewWidth >> 2;
                            break;
                        case 1:
                            this.scrollX += (this.viewWidth << 1) / 3;
                            break;
                        default:
                            this.scrollX += this.viewWidth / 3;
                            break;
                    }
                    this.enemies[i][0] = this.scrollX;
                    this.enemies[i][2] = -2;
                }
                // The hit countdown runs 3, 2, 1, 0, then below zero, so an enemy shows its hit
                // frames for four updates and then becomes spent (2). A spent enemy is neither
                // drawn nor hit again until it scrolls off and respawns.
                if (this.enemies[i][3] == 1 && this.enemies[i][4] >= 0) {
                    this.enemies[i][4] = this.enemies[i][4] - 1;
                    if (this.enemies[i][4] < 0) {
                        this.enemies[i][4] = 0;
                        this.enemies[i][3] = 2;
                    }
                }
            }
        }
    }

    private void drawEnemies(Graphics graphics) {
        // Both sprite sheets hold six cells side by side, one per type within each group of six.
        int enemyCharW = this.enemyImages[0].getWidth() / 6;
        int enemyCharH = this.enemyImages[0].getHeight();
        int enemyShadowW = this.enemyShadowImages[0].getWidth() / 6;
        int enemyShadowH = this.enemyShadowImages[0].getHeight();
        for (int i = 5; i >= 0; i--) {
            int drawX = this.enemies[i][0] - this.cameraX;
            int type = this.enemies[i][2];
            // First pass draws every type outside 0..5, so types 0..5 from the second pass land on
            // top.
            if (type < 0 || type > 5) {
                if (this.enemies[i][3] == 0) {
                    if (drawX > (-enemyShadowW) && drawX < this.viewWidth) {
                        int drawY = this.enemies[i][1] - 4;
                        graphics.setClip(drawX + 2, drawY + 15, 11, 17);
                        graphics.drawImage(this.enemyShadowImages[1], drawX + 2, drawY + 15, 20);
                        graphics.setClip(drawX, drawY, enemyShadowW, enemyShadowH);
                        // The cell is picked by type - 6, after a small second image is drawn
                        // lower down.
                        graphics.drawImage(this.enemyShadowImages[0], drawX - ((type - 6) * enemyShadowW), drawY, 20);
                    }
                } else if (this.enemies[i][3] == 1) {
                    // hit animation
                    int drawY = this.enemies[i][1];
                    // Countdown values 2 and 3 show the first hit image, and 1 and 0 the second.
                    if (this.enemies[i][4] / 2 == 1) {
                        graphics.setClip(drawX - 2, drawY - 6, 21, 34);
                        graphics.drawImage(this.bulletImages[0], drawX - 6, drawY, 20);
                    } else {
                        graphics.setClip(drawX, drawY, 23, 28);
                        graphics.drawImage(this.bulletImages[1], drawX, drawY, 20);
                    }
                }
            }
        }

        for (int i2 = 5; i2 >= 0; i2--) {
            int drawX = this.enemies[i2][0] - this.cameraX;
            int type2 = this.enemies[i2][2];
            if (type2 < 6 || type2 > 11) {
                if (this.enemies[i2][3] == 0) {
                    if (drawX > (-enemyCharW) && drawX < this.viewWidth) {
                        int i3 = this.enemies[i2][1];
                        graphics.setClip(drawX + 2, i3 + 23, 21, 29);
                        graphics.drawImage(this.enemyImages[1], drawX + 2, i3 + 23, 20);
                        graphics.setClip(drawX, i3, enemyCharW, enemyCharH);
                        // Types 0..5 index their cell directly.
                        graphics.drawImage(this.enemyImages[0], drawX - (type2 * enemyCharW), i3, 20);
                    }
                } else if (this.enemies[i2][3] == 1) {
                    int drawY = this.enemies[i2][1];
                    if (this.enemies[i2][4] / 2 == 1) {
                        graphics.setClip(drawX, drawY - 2, 32, 55);
                        graphics.drawImage(this.enemyAltImages[0], drawX, drawY - 2, 20);
                    } else {
                        graphics.setClip(drawX, drawY + 10, 33, 43);
                        graphics.drawImage(this.enemyAltImages[1], drawX, drawY + 10, 20);
                    }
                }
            }
        }
    }

    // positions and speeds are fixed point with 8 fractional bits
    private void initShot(int shotIndex) {
        // The shot starts 10 pixels right of and 60 pixels above the hero position.
        this.shots[shotIndex][0] = this.playerPos[0] + 2560;
        this.shots[shotIndex][1] = this.playerPos[1] - 15360;
        // The horizontal speed is chosen once at launch, so a boost that starts or ends later does
        // not change shots already flying.
        if (this.timers[0] <= 0) {
            this.shots[shotIndex][2] = this.speedTable[this.level][0];
        } else {
            this.shots[shotIndex][2] = this.speedTable[this.level][1];
        }
        // Every shot rises about 10.5 pixels per frame and lives 9 frames.
        this.shots[shotIndex][3] = 2700;
        this.shots[shotIndex][4] = 9;
        this.shots[shotIndex][5] = 0;
    }

    private void updateShots() {
        for (int i = 0; i < this.shotCount; i++) {
            // Shots that hit or ran out are skipped, but their slot data stays until initShot()
            // reuses it.
            if (this.shots[i][4] > 0 && this.shots[i][5] != 1) {
                if (this.shots[i][5] != 1 && this.shots[i][4] > 0) {
                    this.shots[i][0] = this.shots[i][0] + this.shots[i][2];
                    this.shots[i][1] = this.shots[i][1] - this.shots[i][3];
                }
                this.shots[i][4] = this.shots[i][4] - 1;
                if (this.shots[i][4] <= 0) {
                    this.shots[i][4] = 0;
                    // Only the last slot of the volley re-enables firing. With three shots, firing
                    // waits for the third.
                    if (i == this.shotCount - 1) {
                        this.fireReady = true;
                    }
                }
            }
        }
    }

    private void drawShots(Graphics graphics) {
        if (this.shotImage != null) {
            int frameIndex = 0;
            // The shot image is a strip of four frames.
            int frameW = this.shotImage.getWidth() >> 2;
            int frameH = this.shotImage.getHeight();
            for (int i = 0; i < this.shotCount; i++) {
                if (this.shots[i][4] > 0 && this.shots[i][5] != 1) {
                    int drawX = (this.shots[i][0] >> 8) - this.cameraX;
                    int drawY = this.shots[i][1] >> 8;
                    // The frame follows remaining life: 8 and 7 give frame 0 down to 2 and 1
                    // giving frame 3. A fresh shot is already at 8 when painted, because
                    // updateShots() runs after updateHero() in the same update.
                    if (this.shots[i][4] >= 7 && this.shots[i][4] <= 8) {
                        frameIndex = 0;
                    } else if (this.shots[i][4] >= 5 && this.shots[i][4] <= 6) {
                        frameIndex = 1;
                    } else if (this.shots[i][4] >= 3 && this.shots[i][4] <= 4) {
                        frameIndex = 2;
                    } else if (this.shots[i][4] > 0 && this.shots[i][4] <= 2) {
                        frameIndex = 3;
                    }
                    graphics.setClip(drawX, drawY, frameW, frameH);
                    graphics.drawImage(this.shotImage, drawX - (frameIndex * frameW), drawY, 20);
                }
            }
        }
    }

    private int checkHits() {
        int enemyW = 0;
        int enemyH = 0;
        int enemyY = 0;
        // Each living shot is tested against the alive enemies, slot 5 first; the first overlap
        // found ends the search.
        for (int i = 0; i < this.shotCount; i++) {
            if (this.shots[i][5] != 1 && this.shots[i][4] > 0) {
                for (int j = 5; j >= 0; j--) {
                    if (this.enemies[j][3] == 0) {
                        int type = this.enemies[j][2];
                        // Box size and top come from the same sheet cells that drawEnemies uses,
                        // including the 4-pixel lift for types 6..11.
                        if (type >= 0 && type <= 5) {
                            enemyW = this.enemyImages[0].getWidth() / 6;
                            enemyH = this.enemyImages[0].getHeight();
                            enemyY = this.enemies[j][1];
                        } else if (type >= 6 && type <= 11) {
                            enemyW = this.enemyShadowImages[0].getWidth() / 6;
                            enemyH = this.enemyShadowImages[0].getHeight();
                            enemyY = this.enemies[j][1] - 4;
                        }
                        int enemyCx = this.enemies[j][0] + (enemyW >> 1);
                        int enemyCy = enemyY + (enemyH >> 1);
                        int shotCx = 3 + (this.shots[i][0] >> 8);
                        int shotCy = 6 + (this.shots[i][1] >> 8);
                        // With even sizes this reduces to an overlap of the enemy box with a small
                        // box at the shot: enemy x + width at least shot x, enemy x below shot x +
                        // 6, enemy bottom below shot y, enemy top below shot y + 12.
                        boolean hit = enemyCx + (enemyW >> 1) > (shotCx + 3) - 7 && enemyCx + (enemyW >> 1) < (shotCx + 3) + enemyW && enemyCy + (enemyH >> 1) > (shotCy + 6) - 12 && enemyCy + (enemyH >> 1) < (shotCy + 6) + enemyH;
                        if (hit) {
                            this.enemies[j][3] = 1;
                            this.enemies[j][4] = 3;
                            this.shots[i][5] = 1;
                            // A hit on the volley's last shot frees firing at once, rather than
                            // waiting out its life.
                            if (i == this.shotCount - 1) {
                                this.fireReady = true;
                            }
                            this.enemyIndex = j;
                            return this.enemies[j][2];
                        }
                    }
                }
            }
        }
        return -1;
    }

    private void updateHero() {
        if (this.sprite != null) {
            // Shots are spawned from animation frames: sequence 2 fires on frame 0, and sequence 3
            // fires on frames 2, 6 and 10. Both return to sequence 1 when finished.
            switch (this.sprite.sequence) {
                case 2:
                    if (this.sprite.finished) {
                        this.sprite.setSequence(1, 0);
                        break;
                    } else if (this.sprite.frame == 0) {
                        initShot(0);
                    }
                    break;
                case 3:
                    if (this.sprite.finished) {
                        this.sprite.setSequence(1, 0);
                        break;
                    }
                    if (this.sprite.frame == 2) {
                        initShot(0);
                    }
                    if (this.sprite.frame == 6) {
                        initShot(1);
                    }
                    if (this.sprite.frame == 10) {
                        initShot(2);
                        break;
                    }
                    break;
            }
            this.sprite.nextFrame();
        }
    }

    private void drawHero(Graphics graphics) {
        // The hero bobs one pixel every 4 frames, held still on the summary screens.
        int cycle = (this.frame >> 2) % 2;
        if (this.state == 4 || this.state == 5) {
            cycle = 0;
        }
        if (this.sprite != null) {
            this.sprite.paint(graphics, (this.playerPos[0] >> 8) - this.cameraX, (this.playerPos[1] >> 8) + cycle, false, false);
        }
    }

    private void resetLevel() {
        // Both banners start at the right edge of the view and slide in; the other summary pieces
        // sit at fixed spots.
        this.hudPos[0] = this.viewWidth;
        this.hudPos[1] = 60;
        this.hudPos[2] = this.viewWidth;
        this.hudPos[3] = 220;
        this.hudPos[4] = 40;
        this.hudPos[5] = 115;
        this.hudPos[6] = 140;
        this.hudPos[7] = 120;
        this.hudPos[8] = 40;
        this.hudPos[9] = 160;
        this.hudPos[10] = 140;
        this.hudPos[11] = 165;
        this.cloudX[0] = 100;
        this.cloudX[1] = 0;
        this.cloudX[2] = 240;
        this.bgOffsets[0] = 0;
        this.bgOffsets[1] = 100;
        this.bgOffsets[2] = 170;
        this.bgOffsets[3] = 250;
        // Start at pixel x 30 and y 280, moving 3 pixels per frame (7680, 71680 and 768 divided by
        // 256).
        this.playerPos[0] = 7680;
        this.playerPos[1] = 71680;
        this.playerPos[2] = 768;
        this.playerPos[3] = 0;
        this.shotCount = 1;
        this.timer = 0;
        for (int i = 2; i >= 0; i--) {
            this.levelState[i] = this.levelConfig[this.level][i];
        }
        for (int i = 1; i >= 0; i--) {
            this.timers[i] = 0;
            this.bonusFlash[i] = 0;
        }
        this.fireReady = true;
        this.cameraX = 0;
        this.hudStep = 0;
        // Initial enemies are spaced from one view width onward, each half a view width plus up to
        // a quarter view width further on.
        this.scrollX = this.viewWidth;
        this.enemyIndex = 0;
        for (int i = 5; i >= 0; i--) {
            this.scrollX += (this.viewWidth >> 1) + Math.abs(this.random.nextInt() % (this.viewWidth >> 2));
            this.enemies[i][0] = this.scrollX;
            // All enemies share y 130 and start at -2, so updateEnemies() gives each a type on the
            // first play frame.
            this.enemies[i][1] = 130;
            this.enemies[i][2] = -2;
            this.enemies[i][3] = 0;
            this.enemies[i][4] = 0;
        }
        for (int i = 5; i >= 0; i--) {
            for (int j = 3; j >= 0; j--) {
                this.effects[i][j] = 0;
            }
        }
    }
}
