/*
 * Runs one mini-game stage as a tick-driven state machine on a MIDP canvas: state 0 shows a
 * progress bar and loads images, state 1 is play, state 2 flashes after a passed arrow sequence,
 * states 3 and 6 show the menu and info pages, state 4 ranks the scores once, and state 5 shows
 * the hiscore. update() moves the world: projectile, car waves, particles, camera, and fail or
 * drop restarts. handleInput() reads core.lastKey and drives the arrow board and the player's
 * motion. paint2() draws the current state back to front. Positions and speeds are 8.8 fixed point
 * (256 per pixel), and house is the camera offset subtracted from every world x. show() must run
 * first, because state stays -1 until then and every branch returns at once.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * All links to the canvas go through core: sounds, keys, random numbers, stored scores, menus and
 * hiscore drawing.
 */
public final class GameStage implements Screen
{
  //
  // members
  //

  // controller
  private GameCanvas core = null;

  // variables
  private final int WIDTH = GameCanvas.screenWidth;
  private final int HEIGHT = GameCanvas.screenHeight;
  /**
   * Stays null until state 0 reaches progress 10 and playerImage has loaded; resetRound(),
   * paint2() and handleInput() all reach into it after that.
   */
  private Animation player = null;

  //
  // contexts
  //

  private int altitude = 50;

  // contexts - screen offset
  private final int floorHeight = HEIGHT - 30;
  /**
   * Camera offset in pixels, recomputed each play tick as the player's pixel x minus altitude and
   * clamped at 0; every world-space draw subtracts it.
   */
  private int house;

  // contexts - player
  private int x, y;
  /**
   * Speeds are in 8.8 fixed point and are added to x and y once per player tick; gravity is added
   * to ySpeed in the launch and jump sequences.
   */
  private int xSpeed, ySpeed, gravity = -256;
  /**
   * 6, 7 and 8 pixels per tick in 8.8; running speed after a shot, launch or jump is taken from
   * speedSteps[0].
   */
  private final int[] speedSteps = {6<<8, 7<<8, 8<<8};
 
  // contexts - shooter
  private int shooterX, shooterY;
  /**
   * Vertical speed of the flying gun in 8.8: it starts at -3 px, grows by 3 px each tick, and is
   * zeroed when the gun reaches the floor.
   */
  private int xDepth;

  // contexts - projectile
  private int hX, hY;
  /**
   * The projectile's position, speed and vertical acceleration in 8.8; while isFlying, hAcc is
   * added to hYSpeed after each move.
   */
  private int hXSpeed, hYSpeed, hAcc;
  
  // contexts - thing
  private int carType = -1;

  /**
   * Twenty particle slots of seven ints each (x, y, dx, dy, frame counter, per-tick dy increment,
   * image frame), with positions in 8.8; a slot is free when both x and y are -1.
   */
  private int[][] star = new int[20][7];
  /**
   * The current wave, one row per car: [0] zero, [1] world x and [2] y in 8.8, [3] width, [4]
   * height, [5] vertical speed and [6] its per-tick change; it is null when no wave exists.
   */
  private int[][] car;

  /**
   * Width and height per carType 0..2; the collision test reads only the width ([3]) and uses half
   * of it on both axes.
   */
  private final int[][] sizes = {
    {28, 10},
    {40, 20},
    {33, 30},
  };
  
  /**
   * Pixel x,y pairs of seven arrow slots relative to the board's top-left; n arrows are centred by
   * starting at slot (7 - n) / 2, so 3 arrows use slots 2..4 and 7 arrows use slots 0..6.
   */
  private final int[] dirPos = {
    7, 41,
    23, 35,
    40, 32,
    58, 31,
    76, 32,
    93, 35,
    110, 41,
  };
  
  /**
   * Four x,y pairs, one per direction 0..3, for the large 18-px icons on the board; dir0 holds the
   * plain icons in frames 0..3 and the highlighted ones in frames 4..7.
   */
  private final byte[] dirIcon = {53, 51, 53, 79, 31, 64, 75, 64};
  
  /**
   * One row per arrow: [0] direction 0..3, [1] 1 once entered correctly, [2] fade counter; while
   * non-null, car and gate spawning and jumping are blocked.
   */
  private int[][] dirArrows;
  
  /**
   * Per-car animation frame; for balls, frame 0 is the bouncing phase and frames 1..4 are a rest
   * before bouncing resumes.
   */
  private int[] carFrame;
  /**
   * -1 means no effect; once set to 0 it cycles 0..7 in update(), and drawHit() picks one of four
   * 38-px frames of boom1 from it.
   */
  private int boomFrame = -1;
  /**
   * -1 means no dust; it rises by one each knock-down tick spent on the floor, and drawPlayer()
   * shows dust only for values 0..5.
   */
  private int smokeFrame = -1;
  /**
   * -1 outside the flash; state 2 counts it 0..8 and then returns to play.
   */
  private int boomIndex = -1;
  
  /**
   * Row boundaries in hiNum indexed by ptIndex: the image for index p spans rows dirHiIndex[p] to
   * dirHiIndex[p + 1], e.g. p = 1 gives a height of 45 - 24 = 21 px.
   */
  private final short[] dirHiIndex = {0, 24, 45, 62, 75};
  private final int[] scoreBarIndex = {0, 2, 29, -20, 77, -24, 97};
  private final int[] hitScoreIndex = {0, 44, 106, 176};
  /**
   * Gauge level 0..32, moved by arrowStep on each aiming tick and reversed at either end.
   */
  private int arrowY;
  private int arrowStep = 5;
  /**
   * Number of failures so far; it also selects the round number drawn under roundImg and chooses
   * failImg or gameOverImg for the fail banner.
   */
  private int ptIndex;
  /**
   * Board centre x; the board's left edge is drawn 65 px left of it.
   */
  private int dirBoardX;
  /**
   * Board slide position: 0 hides the board above the screen, and it rests at dirBoardBg's height
   * plus 60.
   */
  private int dirBoardY;
  /**
   * Index of the next arrow the player must enter.
   */
  private int dirBoardStep;
  /**
   * Set by the first fire key in the aiming sequence and cleared by resetRound(); gates and cars
   * spawn only after it is set, and shoot counts down from it.
   */
  private boolean fired; // fired
  /**
   * Set at fire time from the gauge level; it decides the shot's arc, whether the player runs on,
   * and whether an off-screen projectile stops flying.
   */
  private boolean isCritical = true;
  /**
   * True after a whole sequence is entered, false after a wrong key or a timeout; resetRound()
   * leaves it as it is.
   */
  private boolean dirPassed;
  private boolean isFlying;
  /**
   * Latches the first car hit within a round; resetRound() clears it.
   */
  private boolean isHit;
  /**
   * While false, update() widens altitude by 2 px per tick up to just over 120, so the camera lags
   * and the knocked-down player drifts right on screen.
   */
  private boolean cameraFollow;
  private boolean isFailed;
  /**
   * Set by a weak shot; update() then counts dirResultFrame to 50 and restarts the round without
   * counting a failure.
   */
  private boolean drop;
  /**
   * Latched by computeRanking(), so the rivals' scores are drawn and saved only once per game.
   */
  private boolean isWin;
  /**
   * Distance score: initScore plus the pixels run past the start x of 50.
   */
  private int targetScore;
  /**
   * Score carried into a restarted round after a failure.
   */
  private int initScore;
  private int playerIndex = 1;
  /**
   * [id, score] rows; computeRanking() sorts them by score, highest first, and id playerIndex
   * marks the player's row.
   */
  private int[][] infoScore = {
    {0, 80000},
    {1, 0},
    {2, 40000},
  };

  /**
   * Board slide speed per tick: +20 slides it down, -20 or -30 slides it up, and 0 means it rests
   * while the timer runs.
   */
  private int dirDelay;
  private int dirResultFrame;
  private int failFrame;
   
  /**
   * Play tick counter behind the cloud drift, blinking and car wheel frames.
   */
  private int frame;
  /**
   * Countdown in play ticks before spawnCars() builds the next wave.
   */
  private int thingDelay;
  /**
   * Countdown in play ticks before spawnGates() opens the next arrow board; it counts only while
   * no wave exists.
   */
  private int gateDelay;
  /**
   * Intro countdown, decremented every play tick: world and player logic run only once it is
   * negative, and drawRoundBanner() shows the round image above 18 and the start image from 18
   * down to 1.
   */
  private int scroll = 36;
  /**
   * Set to 10 by resetRound() and decremented each play tick after firing; the gauge is hidden
   * once it reaches 0.
   */
  private int shoot;
  /**
   * Board timer ticks: -1 before the first count, then 0..74 while counting; the fail triggers at
   * 75.
   */
  private int timerValue;
  /**
   * Ticks left to hover at the top of a jump.
   */
  private int hangDelay;
  /**
   * -1 until show(); values 0..6 select the branch in update(), paint2() and handleInput().
   */
  private byte state = -1;

  // resource
  private Image bgSky0;
  /**
   * Each image is loaded in update() state 0 only while its field is null, so a later show() skips
   * reloading.
   */
  private Image bgSky1;
  private Image house0;
  private Image house1;
  private Image tree0;
  private Image tree1;
  private Image home;
  private Image user;
  private Image num;
  private Image flag0;
  private Image flag1;
  private Image flagline;
  private Image hill;
  private Image bush0;
  private Image bush1;
  private Image wall;
  private Image cloud0;
  private Image cloud1;
  private Image ball;
  private Image timeBg;
  private Image timeDigits;
  private Image boom0;
  private Image boom1;
  private Image dir0;
  private Image dir1;
  private Image dirEffect;
  private Image smoke;
  private Image dirBoardBg;
  private Image dirDing;
  private Image gaugeImg;
  private Image carImg0;
  private Image carImg1;
  private Image block;
  private Image gaugeArrow;
  private Image hitEffect;
  private Image starImg;
  private Image shooterImg;
  private Image gridImg;
  private Image roundImg;
  private Image startImg;
  private Image failImg;
  private Image huangzhongImage25;
  private Image fail;
  private Image gameOverImg;
  private Image hiNum;
  private Image playerImage;

  //
  // methods
  //

  public GameStage(GameCanvas core)
  {
	// Only stores the controller; nothing is loaded until show() and the state-0 ticks of
	// update().
	this.core = core;
  }

  /**
   * Acts on the flag set by handleInput() in state 5: it releases the hiscore images, clears the
   * flag, and asks core to release screen 5 and create screen 2, recording 2 as screenId.
   */
  public final void exitIfPending()
  {
    if (core.exitPending)
    {
      core.releaseHiscoreImages();
      core.exitPending = false;
      core.releaseScreen(5);
      core.createScreen(2);
      core.screenId = 2;
    }
  }
  
  public final void show()
  {
    // Restarts the progress bar count that state 0 uses to time the image load.
    GameCanvas.progress = 0;
    state = 0;
  }
  
  /**
   * Puts the player, projectile, board, camera, timers and particles back to a round start. It
   * leaves targetScore, initScore, ptIndex, dirPassed, isCritical, isFlying, isWin and scroll
   * untouched; callers set scroll themselves. player must already exist, since the last step sets
   * its sequence.
   */
  private void resetRound()
  {
    altitude = 50;
    // Starts at 50 px, the same 50 that the score formula subtracts, so a new round adds nothing
    // to initScore until the player moves.
    x = 50 << 8;
    y = floorHeight << 8;
    xSpeed = ySpeed = gravity = 0;
    shooterX = shooterY = 0;
    xDepth = 0;
    
    hX = 95 << 8;
    hY = floorHeight << 8;
    hXSpeed = hYSpeed = hAcc = 0;
    
    boomFrame = -1;
    smokeFrame = -1;
    
    dirBoardX = WIDTH >> 1;
    dirBoardY = 0;
    dirDelay = 0;
    dirBoardStep = 0;
    
    house = 0;
    // The difficulty counter restarts with each round, so wave and arrow counts shrink again after
    // a failure.
    scoreRank = 0;
    arrowY = 0;
    frame = 0;
    failFrame = 0;
    dirResultFrame = 0;
    // Both spawn counters restart at the same values every round, so the first board opens after
    // 45 play ticks if no wave blocks it.
    thingDelay = 40;
    gateDelay = 45;
    shoot = 10;
    timerValue = 0;
    hangDelay = 0;
    core.tick = 0;
    
    isHit = false;
    fired = false;
    isFailed = drop = false;
    cameraFollow = true;
    
    car = null;
    carFrame = null;
    dirArrows = null;
    // Every star slot starts free: -1 in both coordinates.
    for (int i = 0; i < star.length; i++)
      star[i][0] = star[i][1] = -1;
    
    player.setSequence(0, 0);
  }

  // difficulty counter, grows with every wave of cars
  private int scoreRank;

  /**
   * Advances the current state by one tick; in play it moves the projectile, cars, particles and
   * camera, while handleInput() moves the player and the board.
   */
  public final void update()
  {
    switch (state)
    {
      case 0:
      {
        // Progress runs from 1 up to 18: the images load on the tick it reaches 10, so the bar is
        // drawn for several frames first, and after 17 the stage plays sound 0 and enters play.
        if ((++GameCanvas.progress) > 17)
        {
          core.soundIndex = 0;
          core.soundArg = -1;
          core.playSound();
          state = 1;
        }
        else if (GameCanvas.progress == 10)
        {
          // One IOException ends the loading of every image after the failing one; those fields
          // stay null and are retried on the next pass through state 0.
          try
          {
            // 背景
            if (bgSky0 == null)
               bgSky0 = Image.createImage("/bg0.png");
            if (bgSky1 == null)
               bgSky1 = Image.createImage("/bg1.png");
            if (house0 == null)
              house0 = Image.createImage("/mchouse0.png");
            if (house1 == null)
              house1 = Image.createImage("/mchouse1.png");
            if (tree0 == null)
              tree0 = Image.createImage("/tree0.png");
            if (tree1 == null)
              tree1 = Image.createImage("/tree1.png");
            if (flag0 == null)
              flag0 = Image.createImage("/flag0.png");
            if (flag1 == null)
              flag1 = Image.createImage("/flag1.png");
            if (flagline == null)
              flagline = Image.createImage("/flagline.png");
            if (home == null)
              home = Image.createImage("/mcchar0.png");
            if (user == null)
              user = Image.createImage("/mcchar1.png");
            if (num == null)
              num = Image.createImage("/mcnum.png");
            if (bush0 == null)
              bush0 = Image.createImage("/bush0.png");
            if (bush1 == null)
              bush1 = Image.createImage("/bush1.png");
            if (hill == null)
              hill = Image.createImage("/mchill.png");
            if (wall == null)
              wall = Image.createImage("/wall.png");
            if (cloud0 == null)
              cloud0 = Image.createImage("/cloud0.png");
            if (cloud1 == null)
              cloud1 = Image.createImage("/cloud1.png");
            if (ball == null)
              ball = Image.createImage("/mcball.png");
            if (boom0 == null)
              boom0 = Image.createImage("/mcbing0.png");
            if (boom1 == null)
              boom1 = Image.createImage("/mcbing1.png");
            if (timeBg == null)
              timeBg = Image.createImage("/mctimebg.png");
            if (timeDigits == null)
              timeDigits = Image.createImage("/mctime.png");
            if (dir0 == null)
              dir0 = Image.createImage("/mcbigdir.png");
            if (dir1 == null)
              dir1 = Image.createImage("/mcsmalldir.png");
            if (dirEffect == null)
              dirEffect = Image.createImage("/mcdireffect.png");
            if (dirDing == null)
              dirDing = Image.createImage("/mcflash.png");
            if (dirBoardBg == null)
              dirBoardBg = Image.createImage("/mcdirbg.png");
            if (smoke == null)
              smoke = Image.createImage("/mcsmoke.png");
            if (gaugeArrow == null)
              gaugeArrow = Image.createImage("/mcarrow.png");
            if (block == null)
              block = Image.createImage("/mcblock.png");
            if (carImg0 == null)
              carImg0 = Image.createImage("/mccar0.png");
            if (carImg1 == null)
              carImg1 = Image.createImage("/mccar1.png");
            if (gaugeImg == null)
              gaugeImg = Image.createImage("/mcline.png");
            if (hitEffect == null)
              hitEffect = Image.createImage("/mchiteffect.png");
            if (starImg == null)
              starImg = Image.createImage("/mcsmallstar.png");
            if (shooterImg == null)
              shooterImg = Image.createImage("/mcgun.png");
            
            // grid
            if (gridImg == null)
              gridImg = Image.createImage("/grid.png");
            // result
            if (roundImg == null)
            	roundImg = Image.createImage("/zyround.png");
            if (startImg == null)
            	startImg = Image.createImage("/zystart.png");
            if (gameOverImg == null)
                gameOverImg = Image.createImage("/huangzhong/26.png");
            if (failImg == null) {
            	failImg = Image.createImage("/zyfail.png");
            }
            if (fail == null)
              fail = Image.createImage("/huangzhong/27.png");
            if (huangzhongImage25 == null)
              huangzhongImage25 = Image.createImage("/huangzhong/25.png");
            if (hiNum == null)
                hiNum = Image.createImage("/hisnumber.png");
            if (playerImage == null)
              playerImage = Image.createImage("/mcplayer.png");
          }
          catch (IOException e)
          {
            System.out.println("loadMachaoRes():" + e);
          }
          
          core.loadHiscoreImages();
          
          // load machao
          if (player == null && playerImage != null)
          {
            player = new Animation(playerImage, "mcplayer", (byte) -1);
          }

          // Runs only after the player animation has been created, because it sets the player's
          // sequence.
          resetRound();
        }
        break;
      }
      
      case 1:
      {
          // Counts from the first play tick, so banners and clouds animate during the intro too.
          frame++;
          
          // Once scroll drops below 0 it keeps falling each tick, so the intro banners stay hidden
          // and the world logic runs on every tick after that.
          if ((--scroll) < 0)
          {
              if (fired)
              {
                shoot--;
              }

              // Called before spawnCars(): a new board sets dirArrows and resets thingDelay, so no
              // wave can spawn on the same tick.
              spawnGates();

              // cars
              spawnCars();
  
              // The projectile keeps moving even after leaving the top or right edge, unless the
              // sequence passed or the shot was critical, in which case it stops.
              if (isFlying)
              {
                hX += hXSpeed;
                hY += hYSpeed;
                hYSpeed += hAcc;
                
                if ((hY >> 8) < 0 || (hX >> 8) > WIDTH)
                {
                  if (dirPassed || isCritical)
                  {
                    isFlying = false;
                  }
                }
              }

              // Keeps the projectile from falling below the floor line.
              hY = hY < (floorHeight << 8) ? hY : floorHeight << 8;

              // booming...
              if (boomFrame >= 0 && (++boomFrame) > 7)
              {
                boomFrame = 0;
              }

              // updata cars frames and states
              updateCars();
              
              // updata star
              updateParticles();
              
              // scroll update
              if (!cameraFollow && (altitude <= 120) && ((x >> 8) - altitude) != house)
              {
                altitude += 2;
              }
              // Example: a player at x = 300 px with altitude 50 gives house 250, so the player is
              // drawn at screen x 50.
              int nx = (x >> 8) - altitude;
              house = nx < 0 ? 0 : nx;

              if (isFailed)
              {
                // ptIndex counts failures once per failure, on the first fail frame; three
                // failures end the game in state 4, else the round restarts keeping the score.
                if ((failFrame++) == 0)
                {
                  ptIndex++;
                }

                // After 36 failure ticks the game ends in state 4 once three failures are counted;
                // otherwise the round restarts with the full intro.
                if (failFrame >= 36)
                {
                  if (ptIndex >= 3)
                  {
                    state = 4;
                  }
                  else
                  {
                    // The distance earned so far becomes the base of the next round's score.
                    initScore = targetScore;
                    scroll = 36;
                    resetRound();
                  }
                }
              }
              
              // A weak shot restarts the round 50 ticks later with scroll 18, so only the start
              // banner shows, and ptIndex is not increased.
              if (drop)
              {
                if ((++dirResultFrame) >= 50)
                {
                  scroll = 18;
                  resetRound();
                }
              }
          }
        break;
      }
      
      // The flash lasts 9 ticks (boomIndex 0..8), and play logic pauses during it.
      case 2:
        if ((++boomIndex) > 8)
        {
          boomIndex = -1;
          state = 1;
        }
        break;
        
      // computeRanking() sets isWin on its first call, so this branch plays sound 2 and moves to
      // state 5 on the same tick.
      case 4:
          computeRanking();
          if (isWin) {
              core.soundIndex = 2;
              core.soundArg = 1;
              core.playSound();
              core.ready = false;
              state = 5;
          }
        break;
        
      // State 5 only counts core.tick; leaving it is handled by handleInput().
      case 5:
          core.tick++;
          break;

      default:
        return;
    }
  }
  
  // update the carts
  private void updateCars()
  {
    // Moves each car by its type, tests it against the player, and drops the wave once every car
    // has fallen behind the camera.
    if (car == null)
    {
      return;
    }

    boolean isComplete = true;

    for (int k = 0; k < car.length; k++)
    {
      // Blocks (type 0) never move; cars (type 1) move left 3 px per tick; balls (type 2) bounce.
      switch (carType)
      {
        case 1:
          car[k][1] -= 3 << 8;
          break;

        case 2:
          // Example for car 0: [5] starts at 12 px and [6] at -2 px, so [5] steps 12, 10, ... 0,
          // then carFrame becomes 1. The ball rests through frames 1..4, after which [5] steps -2
          // down to -12, flips, and climbs back to 12.
          car[k][2] += car[k][5];

          if (carFrame[k] == 0)
          {
            car[k][1] -= 1 << 8;
            car[k][5] += car[k][6];

            // 弹跳转换
            if (car[k][5] <= -12 << 8)
            {
              car[k][6] = 2 << 8;
            }
            else if (car[k][5] >= 12 << 8)
            {
              car[k][6] = -2 << 8;
            }
            else if (car[k][5] == 0 && car[k][6] < 0)
            {
              // 切换
              carFrame[k]++;
            }
          }
          else
          {
            // 图片帧切换
            if ((++carFrame[k]) > 4)
            {
              carFrame[k] = 0;
            }
          }
          break;

        default:
          break;
      }

      // 人物与车碰撞
      int px = car[k][1];
      int py = car[k][2];
      int size = car[k][3];
      int y0 = py, x0 = px;

      // The player box is 16 px either side of x; vertically it is hit when the player's y - 10 is
      // below the car's top and the player's y - 60 is above the car's y.
      boolean isCollided = x + (16 << 8) > x0 - (size << 7)
          && x - (16 << 8) < x0 + (size << 7) && y - (10 << 8) > y0 - (size << 7)
          && y - (60 << 8) < y0;

      // isHit latches the first hit so later frames over the same car do not restart the
      // knock-down sequence.
      if (isCollided == true && isHit == false)
      {
        // The knock-down throws the player 10 px per tick right and 10 px per tick up, and plays
        // sequence 5 in a loop.
        isFailed = true;
        isHit = true;
        xSpeed = 10 << 8;
        ySpeed = -10 << 8;
        
        cameraFollow = false;
        player.setSequence(5, 0);
        player.loop = true;
      }

      // cars still on screen keep the wave alive
      if (((car[k][1] >> 8) - house) >= -WIDTH >> 1)
      {
        isComplete = false;
      }
    }

    // With the wave set to null, spawnCars() and spawnGates() can start counting down again.
    if (isComplete == true)
    {
      car = null;
    }
  }

  // 处理星的运动
  private void updateParticles()
  {
    // Speed is updated before position, so dy already includes this tick's gravity; a slot is
    // freed once its y passes below the screen.
    for (int i = 0; i < star.length; i++)
    {
      if (star[i][0] != -1 || star[i][1] != -1)
      {
        star[i][3] += star[i][5];
        star[i][0] += star[i][2];
        star[i][1] += star[i][3];

        (star[i][4])++;

        if (star[i][1] >> 8 > HEIGHT)
        {
          star[i][0] = -1;
          star[i][1] = -1;
        }
      }
    }
  }

  /**
   * Play draws back to front: sky, scenery, grass, cars, projectile, gauge, player, board,
   * particles, HUD, banners, and finally the fail banner and the back button.
   */
  public final void paint2(Graphics g)
  {
    switch (state)
    {
      case 0:
        GameCanvas.drawProgressBar(g);
        return;
        
      case 1:
      {
        // 横向滚屏效果
        drawSky(g);

        drawScenery(g);

        drawBushes(g);

        // car
        if (car != null)
        {
          for (int k = 0; k < car.length; k++)
          {
            if (carType == 0)
            {
              // Cars are drawn at their world x minus house.
              int cx = (car[k][1] >> 8) - house;
              int cy = car[k][2] >> 8;
              drawBlock(g, cx, cy);
            }
            else if (carType == 1)
            {
              int cx = (car[k][1] >> 8) - house;
              int cy = car[k][2] >> 8;
              drawCar(g, cx, cy);
            }
            else if (carType == 2)
            {
              int cx = (car[k][1] >> 8) - house;
              int cy = car[k][2] >> 8;
              drawBall(g, k, cx, cy);
            }
          }
        }
        
        int hx = hX >> 8;
        int hy = hY >> 8;
        drawHit(g, hx, hy);
        
        drawPowerGauge(g);
        
        drawPlayer(g);
        
        drawDirBoard(g);

        drawStars(g);
        
        drawPlayerHud(g);
       
        drawRoundBanner(g);
        
        // The fail banner falls 20 px per tick after a 5-tick delay and hides from fail frame 35.
        if (isFailed && failFrame < 35)
        { 
          g.setClip(0, 0, WIDTH, HEIGHT);
          // Example: failFrame 5 gives t = 0 (centred on the top edge), failFrame 10 gives 100;
          // before frame 5, t is negative and the banner is above the screen.
          int t = failFrame - 5;
          t = t * 20;
          if (t >= HEIGHT >> 1)
          {
            t = HEIGHT >> 1;
          }
          if (ptIndex < 3)
          {
            g.drawImage(failImg, WIDTH >> 1, t, Graphics.HCENTER | Graphics.VCENTER);
          }
          else
          {
            g.drawImage(gameOverImg, WIDTH >> 1, t, Graphics.HCENTER | Graphics.VCENTER);
          }
        }
        
        // The back button shows for 6 frames and hides for 6.
        if (frame / 6 % 2 == 0)
        {
          core.drawBackButton(g);
          return;
        }
        break;
      }
      
      case 2:
      {
        // 闪啊闪， 闪闪闪
        int sy = HEIGHT - 125;
        
        if (boomIndex >= 0 && boomIndex <= 8)
        {
          // Each step lasts 3 ticks; step % 2 - 1 is -1 or 0, and setColor ignores the high byte,
          // so the screen fill goes white, black, then white.
          int step = boomIndex / 3;
          g.setClip(0, 0, WIDTH, HEIGHT);
          g.setColor(step % 2 - 1);
          g.fillRect(0, 0, WIDTH, HEIGHT);
          
          int width = dirDing.getWidth(), height = dirDing.getHeight();
          // Even ticks draw the flash and its mirror 85 px above sy, 7 px either side of centre;
          // odd ticks draw rotated copies 45 px above sy.
          if ((boomIndex % 2) == 0)
          {
            int fy = sy - 85;
            g.drawImage(dirDing, (WIDTH >> 1) + 7, fy, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(dirDing, 0, 0, width, height,
                    Sprite.TRANS_MIRROR, (WIDTH >> 1) - 7, fy, Graphics.TOP | Graphics.RIGHT);
          }
          else
          {
            int fy = sy - 45;
            g.drawRegion(dirDing, 0, 0, width, height,
                              Sprite.TRANS_MIRROR_ROT180, (WIDTH >> 1) + 7, fy, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(dirDing, 0, 0, width, height,
                              Sprite.TRANS_ROT180, (WIDTH >> 1) - 7, fy, Graphics.TOP | Graphics.RIGHT);
          }
          
          // hitScoreIndex gives the left edges of three frames in hitEffect, one per 3 ticks of the
          // flash.
          int sw = hitScoreIndex[step + 1] - hitScoreIndex[step];
          int sh2 = hitEffect.getHeight();
          int sx2 = (WIDTH >> 1) - (sw >> 1);
          int sy2 = sy - (sh2 >> 1);
          g.setClip(sx2, sy2, sw, sh2);
          g.drawImage(hitEffect, sx2 - hitScoreIndex[step], sy2, Graphics.TOP | Graphics.LEFT);
        }
        
        // The HUD and foreground grass are drawn over the flash.
        drawPlayerHud(g);
        
        drawBushes(g);
        return;
      }
        
      case 3:
        core.drawMenu(g, gridImg);
        return;
        
      // The hiscore screen reuses the scenery with the player and the flying gun, and draws no
      // cars or board.
      case 5:
    	  drawSky(g);

          drawScenery(g);

          // 人物
          player.paint(g, (x >> 8) - house, y >> 8, false, false);
          
          drawShooter(g, shooterX >> 8, shooterY >> 8);
          
          drawBushes(g);
      
          core.drawHiscore(g);
    		return;
    		
      case 6:
        core.drawInfo(g);
        break;

      default:
        return;
    } // end switch
  }

  /**
   * In play, besides reading core.lastKey, this advances the board fade, slide and timer and the
   * player's motion, so those move only as often as this method runs.
   */
  public final void handleInput()
  {
    switch (state)
    {
      case 1:
      {
        // Key code -7 opens the menu (state 3) before anything else in the tick is handled.
        if (core.lastKey == -7)
        {
          state = 3;
          return;
        }
        
        if (dirArrows != null)
        {
          for (int i = 0; i < dirArrows.length; i++)
          {
            // 选中的高亮状态
            if (dirArrows[i][1] == 1)
            {
              // 随着时间逐渐变淡，处理
              dirArrows[i][2]++;
            }
          }

          if (dirDelay != 0)
          {
            dirBoardY += dirDelay; // 调整位置
            
            // The board slides down to dirBoardBg height plus 60 px, then stops and the timer starts
            // counting.
            if (dirBoardY >= dirBoardBg.getHeight() + 60)
            {
              dirBoardY = dirBoardBg.getHeight() + 60;
              dirDelay = 0;
            }
            else if (dirBoardY <= 0)
            {
              dirBoardY = 0;
              dirDelay = 0;
              ySpeed = -10 << 8;
              gravity = 1 << 8;
              isFlying = true;
              
              // Example: spawnGates() zeroed hX, so a player at screen x 50 gives (90 << 8) / 5,
              // which is 18 px per tick toward that point.
              hXSpeed = ((((x >> 8) - house + 40) << 8) - hX) / 5;
              hYSpeed = (y - (40 << 8) - hY) / 5;
              
              player.setSequence(2, 0);
              player.loop = true;
              
              dirArrows = null;
            }
          }
          else
          {
            // The timer only counts while the board rests, not while it slides.
            timer();
          
            if (core.lastKey != 0)
            {
              // 50, 56, 52 and 54 are the number keys 2, 8, 4 and 6. Any other key leaves key at
              // -1, which matches no direction and counts as a wrong entry.
              int key = -1;

              if (core.lastKey == -1 || core.lastKey == 50)
              {
                key = 0;
              }
              else if (core.lastKey == -2 || core.lastKey == 56)
              {
                key = 1;
              }
              else if (core.lastKey == -3 || core.lastKey == 52)
              {
                key = 2;
              }
              else if (core.lastKey == -4 || core.lastKey == 54)
              {
                key = 3;
              }

              // 判断正确性
              if (dirArrows[dirBoardStep][0] == key)
              {
                // 成功
                dirArrows[dirBoardStep][1] = 1;
                dirBoardStep++;
              
                // The full sequence slides the board up at 20 px per tick and marks the pass.
                if (dirBoardStep >= dirArrows.length)
                {
                  dirBoardStep = 0;
                  dirDelay = -20; // 消除动画长度
                  dirPassed = true;
                }
              
                // dirBoardStep is already advanced here, so with 3 arrows the first hit bursts at
                // slot 3 (the second arrow's slot), and completion, which resets the step to 0,
                // bursts at slot 2.
                int step = (7 - dirArrows.length) / 2 + dirBoardStep;
                int sx = ((WIDTH >> 1) - 65) + dirPos[step * 2];
                int sy = 20 + dirPos[step * 2 + 1];
                // count is decremented before the check, so exactly 10 free slots are filled when
                // at least 10 are free, and fewer otherwise.
                int count = Math.min(10, star.length);
              
                for (int i = 0; i < star.length; i++)
                {
                  if (star[i][0] == -1 && star[i][1] == -1)
                  {
                    count--;
                    if (count < 0) break;
                  
                    star[i][0] = sx << 8; //x
                    star[i][1] = sy << 8; //y
                    // A remainder of 3074 gives speeds between -3073 and 3073, about 12 px per
                    // tick either way.
                    star[i][2] = core.random.nextInt() % 3074; //dx
                    star[i][3] = core.random.nextInt() % 3074; //dy
                    star[i][4] = Math.abs(core.random.nextInt() % 5); //currentFrame
                    star[i][5] = 1 << 8; //dy += g
                    star[i][6] = Math.abs(core.random.nextInt() % 3); //image choice
                  }
                }
              }
              else
              {
                // A wrong key fails the round and slides the board up.
                dirDelay = -20;
                dirPassed = false;
                isFailed = true;
              }
            } // 按键处理
          }
        }
      
        // 人物状态
        if (scroll < 0 && player != null)
        {
          player.nextFrame();
          switch (player.sequence)
          {
            // Example: arrowY steps 0, 5, ... 30, then 35 is clamped to 32 and the direction flips
            // to 27, 22, and so on.
            case 0: // aiming
            {
              // 控制标志的移动
              arrowY += arrowStep;
              if (arrowY >= 32 || arrowY <= 0)
              {
                arrowY = arrowY <= 32 ? arrowY : 32;
                arrowY = arrowY >= 0 ? arrowY : 0;

                arrowStep = -arrowStep;
              }

              // -5 or 53 (number key 5) fires once per round; fired blocks repeats.
              if ((core.lastKey == -5 || core.lastKey == 53) && !fired)
              {
                fired = true;
                player.setSequence(3, 0);
              
                // 21 is the green mark drawn by drawPowerGauge(); at or above it the shot is critical,
                // below it the round drops.
                if (arrowY >= 21)
                {
                  isCritical = true;
                }
                else
                {
                  isCritical = false;
                  drop = true;
                }
              }
              break;
            }

            // The same fire key, key 2 (50) or -1 jumps while running, but only when no board is
            // up.
            case 1: // running
            {
              x += xSpeed;

              if ((core.lastKey == -5 || core.lastKey == 53 || 
                  core.lastKey == 50 || core.lastKey == -1) && 
                  dirArrows == null)
              {
                player.setSequence(7, 0);
                ySpeed = -18 << 8;
                gravity = 3 << 8;
              }
              break;
            }

            // Launch after the board slides away: when the animation ends on the floor, a passed
            // sequence resumes running and a failed one stands in sequence 4.
            case 2:
            {
              x += xSpeed;
              y += ySpeed;
              ySpeed += gravity;

              if (player.finished)
              {
                if (y >= (floorHeight << 8))
                {
                  y = floorHeight << 8;

                  if (dirPassed)
                  {
                    player.setSequence(1, 0);
                    xSpeed = speedSteps[0];
                  }
                  else
                  {
                    player.setSequence(4, 0);
                    player.loop = true;
                    xSpeed = 0;
                  }
                }
              }
              else
              {
                // At animation frame 2 the projectile is launched; a passed sequence also starts
                // the state 2 flash.
                if (player.frame == 2)
                {
                  if (dirPassed)
                  {
                    hXSpeed = speedSteps[0];
                    hYSpeed = -15 << 8;
                    hAcc = 128;
                    boomFrame = 0;
                    isFlying = true;
                    state = 2;
                  }
                  else
                  {
                    hXSpeed = 2 << 8;
                    hYSpeed = -15 << 8;
                    hAcc = 5 << 8;
                    boomFrame = 0;
                    isFlying = true;
                  }
                }
              }
              break;
            }

            case 3: 
            {
              // After the shot animation, a critical shot runs on and a weak one stands still.
              if (player.finished)
              {
                if (isCritical)
                {
                  player.setSequence(1, 0);
                  xSpeed = speedSteps[0];
                }
                else
                {
                  player.setSequence(4, 0);
                  player.loop = true;
                  xSpeed = 0;
                }
              }
              else
              {
                // A critical shot flies 8 px right and 20 px up with 1 px per tick of gravity; a
                // weak one moves 2 px right and 15 px up with 5 px per tick of gravity, so it
                // drops fast.
                if (player.frame == 2)
                {
                  if (isCritical)
                  {
                    hXSpeed = 8 << 8;
                    hYSpeed = -20 << 8;
                    hAcc = 256;
                    boomFrame = 0;
                    isFlying = true;
                  }
                  else
                  {
                    hXSpeed = 2 << 8;
                    hYSpeed = -15 << 8;
                    hAcc = 5 << 8;
                    boomFrame = 0;
                    isFlying = true;
                  }
                }
              }
              break;
            }

            case 5: // knocked down by a car
            {
              x += xSpeed;
              // The drift slows by 0.5 px per tick, so the initial 10 px per tick stops after 20
              // ticks.
              xSpeed -= 128;
              xSpeed = xSpeed > 0 ? xSpeed : 0;

              y += ySpeed;
              ySpeed += 5 << 8;
            
              y = y < (floorHeight << 8) ? y : floorHeight << 8;
              if (y >= floorHeight << 8)
              {
                smokeFrame++;
                y = floorHeight << 8; // 避免穿透地上
              }
            
              // shooterX doubles as a flag: 0 means no flying gun yet, and drawShooter() skips drawing
              // at 0.
              if (shooterX == 0)
              {
                if (player.frame == 1)
                {
                  // The gun appears 44 px right of and 90 px above the player on animation frame
                  // 1, then flies right 20 px per tick.
                  shooterX = x + 44 * 256;
                  shooterY = y - 90 * 256;
                  xDepth = -3 << 8;
                }
              }
              else
              {
                shooterX += 20 * 256;
                shooterY += xDepth;

                xDepth += 3 * 256; // Y轴

                if (shooterY >= floorHeight << 8)
                {
                  shooterY = floorHeight << 8;
                  xDepth = 0;
                }
              }
            
              break;
            }
          
            case 7: // jumping
            {
              x += xSpeed;
              y += ySpeed;
            
              // hang a couple of frames at the top of the jump
              if (hangDelay == 0)
              {
                // With the jump's -18 px speed and 3 px gravity, ySpeed reaches exactly 0 after 6
                // ticks; the player then hovers for 2 ticks before falling.
                ySpeed += gravity;
                if (ySpeed == 0) hangDelay = 2;
              }
              else
              {
                hangDelay--;
              }
            
              // Landing clamps y to the floor and returns to running at speedSteps[0].
              if (y >= (floorHeight << 8))
              {
                y = floorHeight << 8;
                xSpeed = speedSteps[0];

                player.setSequence(1, 0);

                ySpeed = 0;
                gravity = 0;
              }
              break;
            }

            default:
              break;
          }
        
          // Example: initScore 120 and x at 300 px give a score of 370.
          targetScore = initScore + (x >> 8) - 50;
        }
        // Play returns here, before the core.lastKey reset at the end, so in play the key code is
        // left as it is.
        return;
      }
      
      case 3:
        core.handleMenuKey();
        break;
        
      case 5:
          // Only -5, 53 or -7 leave the hiscore screen; exitIfPending() then acts on the flag, and
          // storyMode chooses nextState 11 or 3.
          if (core.lastKey != -5 && core.lastKey != 53 && core.lastKey != -7)
          {
            return;
          }
          core.exitPending = true;
          if (core.storyMode) {
              core.nextState = 11;
          } else {
              core.nextState = 3;
          }
    	  return;
    	  
      case 6:
        // -7 returns to play; key 2 or -1 and key 8 or -2 scroll the info pages.
        if (core.lastKey == -7)
        {
          state = 1;
        }
        // 按方向键前向效果
        else if (core.lastKey == -1 || core.lastKey == 50)
        {
          DrawTools.scrollPage(-1);
        }
        else if (core.lastKey == -2 || core.lastKey == 56)
        {
          DrawTools.scrollPage(1);
        }
        break;
        
      default:
        return;
    }

    // Reached only from the menu and info branches.
    core.lastKey = 0;
  }

  public final void menuSelected(int option)
  {
    // Option 0 resumes play, option 1 opens the info page; anything else keeps the menu.
    if (option == 0)
    {
      state = 1;
      return;
    }
    if (option == 1)
    {
      state = 6;
    }
  }
  
  // 发车激励
  private void spawnCars()
  {
    // Waves start only after the shot, with no wave, no board and no failure pending, and only
    // after thingDelay runs out.
    if (fired && car == null && dirArrows == null && !isFailed)
    {
      if ((--thingDelay) > 0) return;
      
      thingDelay = 10;
      
      int num;
      
      // The post-increment compares the old rank first: old ranks 0..5 give 1 car, old ranks 6..11
      // give 2 cars, and later ranks give 3.
      if (scoreRank++ <= 5)
      {
        num = 1;
      }
      else if (scoreRank <= 12)
      {
        num = 2;
      }
      else
      {
        num = 3;
      }

      car = new int[num][7];
      carFrame = new int[num];
      
      // tmpCar is 0..99. Example at rank 5 after the increment: 90..99 gives a ball, 45..89 a car,
      // and 0..44 a block; higher ranks widen the ball and car bands.
      int tmpCar = Math.abs(core.random.nextInt() % 100) ;
      int carOffset = 0;
      if (tmpCar >= 100 - (scoreRank << 1))
      {
        carType = 2;
        // 对其起始位置
        carOffset = 36;
      }
      else if (tmpCar >= 50 - scoreRank)
      {
        carType = 1;
      }
      else
      {
        carType = 0;
      }

      for (int i = 0; i < car.length; i++)
      {
        car[i][0] = 0;
        // Cars start 245 px ahead of the player and 112 px apart; cars of type 1 get an extra half
        // screen width per index.
        car[i][1] = (x + 245 * 256) + (i << 4) * 7 * 256 + i * (carType % 2) * (WIDTH << 7); 

        // 正常都为一排的车
        car[i][2] = ((floorHeight - carOffset)) << 8;
        car[i][3] = sizes[carType][0]; // w
        car[i][4] = sizes[carType][1]; // h
        // Even and odd indices get opposite signs, so neighbouring balls bounce out of phase.
        car[i][5] = 12 * 256 * (1 - ((i % 2) << 1));
        car[i][6] = -2 * 256 * (1 - ((i % 2) << 1));

        carFrame[i] = 0;
      }
    }
  }
  
  /**
   * Opens an arrow board every 45 ticks, but only between waves; it also holds the next wave back
   * by 20 ticks once the board closes.
   */
  private void spawnGates()
  {
    if (fired && car == null && dirArrows == null && !isFailed)
    {
      if ((--gateDelay) > 0)
        return;

      gateDelay = 45;
      
      thingDelay = 20;
      
      int num = 0;
      // The arrow count grows from 3 up to 7 with scoreRank; 7 is the number of slots in dirPos.
      if (scoreRank <= 5)
      {
        num = 3;
      }
      else if (scoreRank <= 12)
      {
        num = 4;
      }
      else if (scoreRank <= 20)
      {
        num = 5;
      }
      else if (scoreRank <= 29)
      {
        num =  6;
      }
      else
      {
        num = 7;
      }
     
      dirArrows = new int[num][3];

      for (int i = 0; i < dirArrows.length; i++)
      {
        // abs of a value in 0..99 divided by 25 gives direction 0..3, matching the key codes
        // mapped in handleInput().
        dirArrows[i][0] = Math.abs(core.random.nextInt() % 100) / 25; // 4方向
        dirArrows[i][1] = 0; // 0未选中
        dirArrows[i][2] = 0;
      }
      
      dirBoardStep = 0;
      // A positive dirDelay slides the board down, and timerValue -1 keeps the timer hidden until
      // counting starts.
      dirDelay = 20;
      timerValue = -1;

      // The projectile goes to the origin; the launch in handleInput() aims it from there.
      hX = hY = 0;
      
      // Clears every particle field, not just the free markers.
      for (int i = 0; i < star.length; i++)
      {
        for (int j = 0; j < star[0].length; j++)
        {
          star[i][j] = -1;
        }
      }
    }
  }
  
  // 排名
  private void computeRanking()
  {
	 // Rivals get the stored score core.scores[screenId - 3] times a random 60..100 percent (a
	 // score of 1000 gives 600..1000), the player's row gets targetScore, and the rows are sorted
	 // highest first, swapping both columns.
	 if (isWin) return;
	 isWin = true;
	 
  	 for (int i = 0; i < infoScore.length; i++) {
		 if (i == playerIndex) continue;
		 infoScore[i][1] = core.scores[core.screenId - 3] * (Math.abs(core.random.nextInt() % 41) + 60) / 100;
	 }
  	 infoScore[playerIndex][1] = targetScore;
  	 
  	 // sort.
	 for (int i = 0; i < infoScore.length - 1; i++) {
		for (int j = i + 1; j < infoScore.length; j++) {
			// Only a strictly higher score swaps, so rows with tied scores keep their order.
			if (infoScore[j][1] > infoScore[i][1]) {
				int score = infoScore[i][1];
				infoScore[i][1] = infoScore[j][1];
				infoScore[j][1] = score;
				
				int id = infoScore[i][0];
				infoScore[i][0] = infoScore[j][0];
				infoScore[j][0] = id;
			}
		}
	}
	 
	// Copies only as many ranks as rankedScores holds; infoScore has 3 rows.
	for (int i = 0; i < core.rankedScores.length; i++) {
		core.rankedScores[i] = infoScore[i][1];
		core.rankedIds[i] = infoScore[i][0];
		core.recordRank(i);
	}
	
	// Scores are saved once, right after ranking.
	core.saveScore();
  }

  /**
   * True when the span x..x + w overlaps the screen horizontally; e.g. x = -10 with w = 20 is
   * visible.
   */
  private boolean isVisible(int x, int w)
  {
    if (x + w < 0 || x > WIDTH) return false;
    return true;
  }
  
  private void drawSky(Graphics g)
  {
    g.setClip(0, 0, WIDTH, HEIGHT);
    g.setColor(0x30c8f8);
    // A flat colour fills everything above the sky strip, which is drawn bottom-aligned.
    g.fillRect(0, 0, WIDTH, HEIGHT - bgSky0.getHeight());
    
    int w = bgSky0.getWidth();
    // One extra tile covers the partial tile at the left; e.g. with w = 64 and house = 100 the
    // first tile starts at x = -36.
    int count = (WIDTH + w - 1) / w;
    
    for (int i = 0; i < count + 1; i++)
    {
      int offset = w * i - house % w;
      
      if (isVisible(offset, w))
        g.drawImage(bgSky0, offset, HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
    }
  }
  
  private void drawScenery(Graphics g)
  {
    g.setClip(0, 0, WIDTH, HEIGHT);

    // 云彩飘动效果
    int width = WIDTH + cloud1.getWidth();
    // Clouds drift with frame and ignore house: once offset reaches WIDTH, subtracting width
    // brings the cloud back in from the left.
    int offset = 77 + frame / 5 % width;
    offset = offset < WIDTH ? offset : offset - width;
    g.drawImage(cloud1, offset, 30, Graphics.TOP | Graphics.LEFT);
    
    width = WIDTH + cloud1.getWidth();
    offset = 208 + frame / 3 % width;
    offset = offset < WIDTH ? offset : offset - width;
    g.drawImage(cloud1, offset, 85, Graphics.TOP | Graphics.LEFT);

    width = WIDTH + cloud0.getWidth();
    // cloud0 drifts left and wraps by width once it is fully off the left edge.
    offset = 34 - frame / 6 % width;
    offset = offset + cloud0.getWidth() >= 0 ? offset : offset + width;
    g.drawImage(cloud0, offset, 5, Graphics.TOP | Graphics.LEFT);

    width = WIDTH + cloud0.getWidth();
    offset = 134 - frame / 4 % width;
    offset = offset + cloud0.getWidth() >= 0 ? offset : offset + width;
    g.drawImage(cloud0, offset, 50, Graphics.TOP | Graphics.LEFT);
    
    // 绘制山丘
    int winX = hill.getWidth();
    int count = (WIDTH + winX - 1) / winX + 1;
    for (int i = 0; i < count; i++)
    {
      int winAnchorX = winX * i - house % winX;
      g.drawImage(hill, winAnchorX, 77, Graphics.TOP | Graphics.LEFT);
    }
    
    // 绘制树木 0
    offset = WIDTH + 20;
    int tX = 56 - house % offset;
    tX = tX + tree0.getWidth() > 0 ? tX : tX + offset;
    if (isVisible(tX, tree0.getWidth()))
    {
      g.drawImage(tree0, tX, 151, Graphics.BOTTOM | Graphics.LEFT);
    }

    // 绘制树木 1
    tX = 124 - house % offset;
    tX = tX + tree1.getWidth() > 0 ? tX : tX + offset;
    if (isVisible(tX, tree1.getWidth()))
    {
      g.drawImage(tree1, tX, 151, Graphics.BOTTOM | Graphics.LEFT);
    }
    
    // bush row
    winX = bush1.getWidth();
    count = (WIDTH + winX - 1) / winX + 1;
    for (int i = 0; i < count; i++)
    {
      int winAnchorX = winX * i - house % winX;
      g.drawImage(bush1, winAnchorX, 155, Graphics.BOTTOM | Graphics.LEFT);
    }
    
    // flag
    offset = WIDTH * 2;
    tX = 37 - house % offset;
    tX = tX + flag0.getWidth() > 0 ? tX : tX + offset;
    if (isVisible(tX, flag0.getWidth()))
    {
      drawFlag(g, tX, 121, 1);
    }
    
    // bg1
    tX = 58 - house % offset;
    tX = tX + bgSky1.getWidth() > 0 ? tX : tX + offset;
    if (isVisible(tX, bgSky1.getWidth()))
    {
      g.drawImage(bgSky1, tX, 157, Graphics.TOP | Graphics.LEFT);
    }
    
    // house0
    tX = 5 - house % offset;
    tX = tX + house0.getWidth() > 0 ? tX : tX + offset;
    if (isVisible(tX, house0.getWidth()))
    {
      g.drawImage(house0, tX, 137, Graphics.TOP | Graphics.LEFT);
    }
    
    // house1
    tX = 70 - house % offset;
    tX = tX + house1.getWidth() > 0 ? tX : tX + offset;
    if (isVisible(tX, house1.getWidth()))
    {
      g.drawImage(house1, tX, 137, Graphics.TOP | Graphics.LEFT);
    }
    
    // flag
    tX = 117 - house % offset;
    tX = tX + flag1.getWidth() > 0 ? tX : tX + offset;
    if (isVisible(tX, flag1.getWidth()))
    {
      drawFlag(g, tX, 127, 0);
    }
    
    // bg1
    tX = 0 - house % offset;
    tX = tX + bgSky1.getWidth() > 0 ? tX : tX + offset;
    if (isVisible(tX, bgSky1.getWidth()))
    {
      g.drawImage(bgSky1, tX, 165, Graphics.TOP | Graphics.LEFT);
    }
    
    // wall
    width = WIDTH;

    // Four wall copies in two rows 10 px apart, at offsets 0, WIDTH, WIDTH / 2 and 3 * WIDTH / 2,
    // repeating every 2 * WIDTH.
    for (int j = 0; j < 2; j++)
    {
      for (int k = 0; k < 2; k++)
      {
        offset = j * (WIDTH >> 1) + width * k;
        int x = offset - house % (width << 1);
        x = x + wall.getWidth() > 0 ? x : x + (width << 1);
     
        if (isVisible(x, wall.getWidth()))
        {
          g.drawImage(wall, x, 187 - j * 10, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }
  
  /**
   * Foreground grass from bush0: row j = 0 shows a 92-px piece and j = 1 a 46-px piece taken 92 px
   * into the image, each clipped to the bottom 29 px and repeated every 2 * WIDTH.
   */
  private void drawBushes(Graphics g)
  {
    // 背景草地
    int width = WIDTH;
    int h = HEIGHT;
      
    for (int j = 0; j < 2; j++)
    {
      for (int k = 0; k < 2; k++)
      {
        int offset = j * 71 * 2 + k * width;
        int x = offset - house % (width << 1);
        x = x + 92 - j * 46 > 0 ? x : x + (width << 1);
         
        if (isVisible(x, 92 - j * 46))
        {
          g.setClip(x, h - 29, 92 - j * 46, HEIGHT);
          g.drawImage(bush0, x - j * 92, h, Graphics.BOTTOM | Graphics.LEFT);
        }
      }
    }
  }
  
  private void drawFlag(Graphics g, int x, int y, int flag)
  {
    g.setClip(0, 0, WIDTH, HEIGHT);
    
    // flag 0 selects flag0 and any other value selects flag1; the line image is drawn 8 px right
    // and 25 px down from the flag.
    if (flag == 0)
    {
      g.drawImage(flag0, x, y, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      g.drawImage(flag1, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    g.drawImage(flagline, x + 8, y + 25, Graphics.TOP | Graphics.LEFT);
  }
  
  private void drawPlayerHud(Graphics g)
  {
    g.setClip(0, 0, WIDTH, HEIGHT);
    
    // The left half shows home with targetScore after it; the right half shows user with the
    // stored core.scores entry for screenId - 3.
    g.drawImage(home, 0, 0 + home.getHeight(),
                Graphics.BOTTOM | Graphics.LEFT);
    
    DrawTools.drawNumber(g, num, targetScore, 10, 5, null, 0, 0 + home.getWidth() + 2,
                         0 + home.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
    
    g.drawImage(user, 0 + (WIDTH >> 1), 0 + home.getHeight(),
                Graphics.BOTTOM | Graphics.LEFT);
    
    DrawTools.drawNumber(g, num, core.scores[core.screenId - 3], 10, 5, null, 0,
                         0 + (WIDTH >> 1) + user.getWidth() + 2, 0 + user.getHeight(),
                         Graphics.BOTTOM | Graphics.LEFT);
  }
  
  private void drawPlayer(Graphics g)
  {
    if (player != null)
    {
      // The player is drawn at world x minus house, and the gun with it.
      player.paint(g, (x >> 8) - house, y >> 8, false, false);

      drawShooter(g, shooterX >> 8, shooterY >> 8);

      // landing dust
      if (smokeFrame >= 0 && smokeFrame <= 5)
      {
        // Dust has 3 frames of 2 ticks; scoreBarIndex holds the left edge of each frame in smoke at
        // even indices and the draw offset at odd ones.
        int state = smokeFrame / 2;

        int posX = (x >> 8) - house + scoreBarIndex[1 + state * 2];
        int posY = y >> 8;

        g.setClip(posX, posY - 18, scoreBarIndex[(state + 1) * 2] - scoreBarIndex[state * 2],
                  18);
        g.drawImage(smoke, posX - scoreBarIndex[state * 2], posY, Graphics.BOTTOM
                                                        | Graphics.LEFT);
      }
    }
  }
  
  /**
   * The board's top-left sits 65 px left of dirBoardX and 102 px above dirBoardY, so at dirBoardY
   * 0 it is still above the screen. The method draws the four icons, the arrows, a blinking
   * highlight for the expected direction, and the timer.
   */
  private void drawDirBoard(Graphics g)
  {
    int x = dirBoardX;
    int y = dirBoardY;
    
    if (y < 0) return;

    x -= 65; // locate pos
    y -= 102;

    g.setClip(0, 0, WIDTH, HEIGHT);
    g.drawImage(dirBoardBg, x, y, Graphics.TOP | Graphics.LEFT);
   
    for (int i = 0; i < dirIcon.length >> 1; i++)
    {
      int tmpX = x + dirIcon[i * 2];
      int tmpY = y + dirIcon[i * 2 + 1];
      
      g.setClip(tmpX, tmpY, 18, 18);
      // Icon i is clipped from frame i of dir0.
      g.drawImage(dir0, tmpX - i * 18, tmpY, Graphics.TOP | Graphics.LEFT);
    }
    
    if (dirArrows != null)
    {
      // Nothing is drawn past the last arrow; dirBoardStep reaches dirArrows.length only in the frame
      // before it is reset.
      if (dirBoardStep >= dirArrows.length) return;

      for (int i = 0; i < dirArrows.length; i++)
      {
        int step = (7 - dirArrows.length) / 2 + i;
        int tmpX = x + dirPos[step * 2];
        int tmpY = y + dirPos[step * 2 + 1];
        
        if (dirArrows[i][1] == 1)
        {
          // clip image
          int index = dirArrows[i][2] / 2;
     
          g.setClip(tmpX - 3, tmpY - 4, 16, 17);
          g.drawImage(dirEffect, tmpX - 3 - (index << 4), tmpY - 4, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
          g.setClip(tmpX, tmpY, 10, 10);
          // Unentered arrows show their direction's 10-px frame from dir1.
          g.drawImage(dir1, tmpX - dirArrows[i][0] * 10, tmpY, Graphics.TOP | Graphics.LEFT);
        }
      }
      
      // The highlight blinks 2 frames on and 2 off, and only while the board rests.
      if ((frame % 4 / 2) == 0 && dirDelay == 0)
      {
        int tmpX = x + dirIcon[dirArrows[dirBoardStep][0] * 2];
        int tmpY = y + dirIcon[dirArrows[dirBoardStep][0] * 2 + 1];
        
        g.setClip(tmpX, tmpY, 18, 18);
        g.drawImage(dir0, tmpX - (4 + dirArrows[dirBoardStep][0]) * 18, tmpY,
                     Graphics.TOP | Graphics.LEFT);
      }
    }
    // The timer sits 45 px right of the board centre and 90 px above dirBoardY.
    drawTimer(g, dirBoardY - 90, dirBoardX + 45);
  }
  
  private void drawRoundBanner(Graphics g)
  {
    // Example: scroll 35 puts roundImg's centre at y 0 and scroll 34 at y 20; it stops at HEIGHT /
    // 2. The round number from hiNum sits 32 px left of centre, bottom-aligned with the banner.
    if (scroll > 18)
    {
      int cx = WIDTH >> 1;
      int cy = (35 - scroll) * 20;
      if (cy >= HEIGHT >> 1)
      {
        cy = HEIGHT >> 1;
      }
      g.setClip(0, 0, WIDTH, HEIGHT);
      g.drawImage(roundImg, cx, cy, Graphics.HCENTER | Graphics.VCENTER);

      // round number
      cx -= 32;
      int bottom = cy + (roundImg.getHeight() >> 1);
      int h = dirHiIndex[ptIndex + 1] - dirHiIndex[ptIndex];
      g.setClip(cx, bottom - h, hiNum.getWidth(), h);
      g.drawImage(hiNum, cx, bottom - h - dirHiIndex[ptIndex], Graphics.TOP | Graphics.LEFT);
    }
    else if (scroll > 0)
    {
      int cx = WIDTH >> 1;
      // The start image stays above the screen until scroll drops below 12.
      int cy = (12 - scroll) * 20;
      if (cy >= HEIGHT >> 1)
      {
        cy = HEIGHT >> 1;
      }
      g.setClip(0, 0, WIDTH, HEIGHT);
      g.drawImage(startImg, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  private void drawBall(Graphics g, int ch, int x, int y)
  {
    // The bouncing phase shows frame 0, and every rest frame (1..4) shows frame 1 of the 33-px
    // strip.
    int index = carFrame[ch] > 1 ? 1 : carFrame[ch];
    int bx = x - 17;
    int by = y - 33;
    g.setClip(bx, by, 33, 33);
    g.drawImage(ball, bx - index * 33, by, Graphics.TOP | Graphics.LEFT);
  }

  // img, x, y
  private void drawHit(Graphics g, int x, int y)
  {
    // Nothing is drawn while the projectile is above the screen top.
    if (y < 0) return;
    
    if (boomFrame >= 0 && boomFrame <= 7)
    {
      // Two ticks per 38-px frame give four frames of boom1; outside that range the still boom0
      // image is drawn.
      int index = boomFrame / 2;
      int top = y - 38;
      g.setClip(x, top, 38, 38);

      g.drawImage(boom1, x - index * 38, top, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      g.setClip(0, 0, WIDTH, HEIGHT);
      
      g.drawImage(boom0, x, y - 42, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  private void drawCar(Graphics g, int x, int y)
  {
    // The body bobs 1 px and the wheel strip switches between its two 21-px frames every 2 frames.
    int index = frame % 4 / 2;

    g.setClip(0, 0, WIDTH, HEIGHT);
    g.drawImage(carImg0, x - 25, y - 34 + index, Graphics.TOP | Graphics.LEFT);
    
    int wx = x - 13;
    int wy = y - 21;
    g.setClip(wx, wy, 21, 21);
    g.drawImage(carImg1, wx - index * 21, wy, Graphics.TOP | Graphics.LEFT);
  }
  
  private void drawBlock(Graphics g, int x, int y)
  {
    y -= 34;
    x -= 18;

    g.setClip(0, 0, WIDTH, HEIGHT);
    g.drawImage(block, x, y, Graphics.TOP | Graphics.LEFT);
  }
  
  private void drawPowerGauge(Graphics g)
  {
    // Hidden once shoot reaches 0, 10 play ticks after the shot.
    if (shoot <= 0) return;

    int sx = WIDTH - 56;
    int sy = HEIGHT - 100;

    g.setClip(0, 0, WIDTH, HEIGHT);
    g.drawImage(gaugeImg, sx, sy, Graphics.TOP | Graphics.LEFT);

    // update
    g.setColor(0xffffff);
    // The white bar covers the top 32 - arrowY px of the gauge; the green 2-px mark sits 21 px
    // above the gauge bottom, matching the critical threshold.
    g.fillRect(sx + 4, sy + 4, 4, 32 - arrowY);
    g.setColor(0x90d810);
    g.fillRect(sx + 4, sy + 36 - 21, 4, 2);
    
    g.drawImage(gaugeArrow, sx + 13, sy + 32 - arrowY, Graphics.TOP | Graphics.LEFT);
  }
  
  private void drawShooter(Graphics g, int x, int y)
  {
    // x == 0 means no gun yet; a nonzero x is a world x, shifted by house here.
    if (x == 0) return;

    x -= house;
    g.setClip(0, 0, WIDTH, HEIGHT);
    g.drawImage(shooterImg, x, y, Graphics.HCENTER | Graphics.VCENTER);
  }

  private void timer()
  {
    // 75 ticks without finishing the sequence fail the round and slide the board up at 30 px per
    // tick.
    if ((++timerValue) >= 75)
    {
      dirDelay = -30;
      dirPassed = false;
      isFailed = true;
    }
  }

  private void drawTimer(Graphics g, int y, int x)
  {
    if (timerValue < 0 || timerValue >= 75)
    {
      return;
    }

    int w = 37;
    int h = 36;

    // 计算时间倒计时
    int lv = timerValue / 15;
    int phase = timerValue % 15 / 3;

    int bx = x - 18;
    int by = y - 18;
    g.setClip(bx, by, w, h);
    g.drawImage(timeBg, bx - phase * w, by, Graphics.TOP | Graphics.LEFT);

    int nx = x - 9;
    int ny = y - 10;
    g.setClip(nx, ny, 18, 21);
    // timeDigits rows hold 3 digit frames of 18 px per level, 54 px per level.
    g.drawImage(timeDigits, nx - lv * 54 - phase * 18, ny, Graphics.TOP | Graphics.LEFT);
  }

  private void drawStars(Graphics g)
  {
    // 星星
    try
    {
      Image img = starImg;
      // starImg holds 3 frames side by side; the random choice in field 6 picks one of them.
      int width = img.getWidth() / 3, height = img.getHeight();
      for (int i = 0; i < star.length; i++)
      {
        if (star[i][0] != -1 || star[i][1] != -1)
        {
          int sx = (star[i][0] >> 8) - (width >> 1);
          int sy = (star[i][1] >> 8) - (height >> 1);
          g.setClip(sx, sy, width, height);
          g.drawImage(starImg, sx - star[i][6] * width, sy, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    catch (RuntimeException e)
    {
      System.out.println("draw Star ERROR");
      e.printStackTrace();
    }
  }
  
}
