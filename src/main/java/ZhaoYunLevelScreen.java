/*
 * Runs one level in which balls of three sizes bounce on the ground and split when the player's
 * rising rope or side bullets hit them, after which flyers cross the sky dropping missiles, while
 * falling awards give points or a timed weapon. update() is the per-tick step: state 0 fills a
 * loading bar and calls loadResources() and startLevel(), state 1 plays one tick of the round, and
 * state 3 follows rankScores() with the high-score table. paint2() draws from the same fields and
 * handleInput() turns keys into movePlayer() calls or state changes. Player, ball and flyer
 * positions are 8-bit fixed point (pixels << 8), while missiles, awards and bullets use plain
 * pixels. score, round and failCount carry across rounds, startLevel() resets only per-round
 * fields, and the level ends after three won rounds or three failed ones.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ZhaoYunLevelScreen
  implements Screen
{
  /**
   * Owning canvas; it supplies the random source, key state, score tables and sound fields this
   * screen reads and writes.
   */
  private GameCanvas canvas;
  private final int screenWidth = GameCanvas.screenWidth;
  private final int screenHeight = GameCanvas.screenHeight;
  /**
   * Screen state: 0 loading, 1 playing, 2 menu, 3 high-score table, 4 info page; at -1, before
   * show(), update(), paint2() and handleInput() do nothing.
   */
  private byte state = -1;
  /**
   * Counts ticks of state 1 only; it drives cloud drift, the blink of the back button and of the
   * award light, and the shake of a hit flyer.
   */
  private int frame = 0;
  private int score = 0;
  /**
   * Score held when the current round began; a failed round with fewer than three fails puts score
   * back to it.
   */
  private int roundStartScore = 0;
  // ranking rows: id, score
  private int[][] ranking = { { 0, 3000 }, { 1, 0 }, { 2, 1000 } };
  /**
   * Set the first time rankScores() runs and never cleared, so ranking and saving happen once per
   * instance of this screen.
   */
  private boolean ranked = false;
  /**
   * Ticks left of the opening banners: above 18 the round banner shows, from 18 down to 1 the
   * start banner, and play begins (started) once it reaches 0. A loss or the first load sets 36, a
   * win sets 18 so only the start banner shows.
   */
  private int introTimer = 0;
  /**
   * Counts ticks after roundOver: at 0 the result is booked, at 36 the next round or the game end
   * begins, and paint2() slides the result banner while it is below 35.
   */
  private int endTimer = 0;
  private int clearDelay = 0;
  /**
   * Round time in units of 60 ms, as set in startLevel() (seconds * 1000 / 60) and read back in
   * paint2() (units * 6 = hundredths); reaching 0 ends the round as timeUp.
   */
  private int timeLeft = 1;
  private boolean timeUp = false;
  private boolean started = false;
  private boolean roundOver = false;
  private boolean ballsCleared = false;
  private boolean flyersDone = false;
  private boolean roundWon = false;
  /**
   * Index of the current round, 0 to 2, into roundBalls; it rises only on a win, and reaching 3
   * ends the level.
   */
  private byte round = 0;
  /**
   * Current weapon 0, 1 or 2: it indexes shotSpeeds, shotBoxes and gunOffsets and picks sprite
   * sequences; award types 2 and 3 set it for weaponTimer ticks, after which it returns to 0.
   */
  private byte weapon = 0;
  private int weaponTimer = 0;
  /**
   * Weapon captured when the rope was fired, so the rope keeps its geometry even if weapon runs
   * out mid-shot.
   */
  private byte shotWeapon = 0;
  /**
   * Failed rounds over the whole level; startLevel() never resets it, and three of them end the
   * level.
   */
  private byte failCount = 0;
  /**
   * Each ball or missile hit takes 20, so five hits from 100 end the round; paint2() draws it as a
   * bar of the same number of pixels.
   */
  private byte health = 100;
  /**
   * Countdown of the hurt pose (sprite sequence 15), decremented only while that sequence runs;
   * missiles cannot hurt while it is positive.
   */
  private byte hurtTimer = 2;
  // player position and speed, 8-bit fixed point
  private int playerX = 0;
  private int playerY = 0;
  /**
   * Horizontal speed in fixed point; movePlayer() changes it in steps of 512 (2 px) and its
   * magnitude peaks at 2560 (10 px per tick).
   */
  private int playerSpeed = 0;
  /**
   * 0 after moving left, 1 after moving right; added to sprite sequence numbers and to gunOffsets
   * indexes.
   */
  private int facing = 0;
  /**
   * Ground line in pixels: balls bounce at it, and awards and missiles stop there.
   */
  private final int groundY = this.screenHeight - 40;

  /**
   * Flyer position in fixed point; the flyer crosses between x 0 and screenWidth at flyerSpeed.
   */
  private int flyerX = 0;
  private int flyerY = 0;
  private int flyerSpeed = 0;
  /**
   * Holds the flyer's speed while it hovers over the player before a drop; 0 means it is not
   * hovering.
   */
  private int savedFlyerSpeed = 0;
  private int flyerHealth = 0;
  private int flyersLeft = 0;
  /**
   * Stagger countdown after a hit on the flyer: the flyer moves and can be hit only while it is
   * below 0, and the tick it reaches exactly 0 either drops two small balls or, with no health
   * left, starts the explosion.
   */
  private int flyerHitTimer = 0;
  /**
   * Ticks before the flyer may begin another drop; set to 50 at spawn and on each launch.
   */
  private int missileCooldown = 0;
  private int flyerBlastX = 0;
  private int flyerBlastY = 0;
  private int flyerBlastTimer = 0;
  /**
   * Drop countdown: starts at 3, falls by one per tick while the flyer is over the player,
   * launches a missile at 0, and climbs back to 3 otherwise.
   */
  private int dropDelay = 0;
  /**
   * Gap before the next flyer, counted only while no flyer is active; reset to 20 at each spawn.
   */
  private int flyerSpawnTimer = 0;
  private boolean flyerExploding = false;
  private boolean flyerActive = false;
  // missile slots: active, x, y, unused, fall speed
  private int[][] missiles = new int[5][5];
  private int missileBlastX = 0;
  private int missileBlastY = 0;
  private int missileBlastTimer = 0;
  private boolean missileExploding = false;
  /**
   * Ticks since the round began, compared with awardTimes to release awards.
   */
  private int awardTick = 0;
  // award slots: active, x, y, unused, fall speed, type, life on ground
  private int[][] awards = new int[4][7];
  /**
   * Next release tick per award type, advanced by awardIntervals after each release.
   */
  private int[] awardTimes = new int[4];
  private final int[] awardStartTimes = { 83, 116, 166, 250 };
  private final int[] awardIntervals = { 150, 166, 333, 333 };
  /**
   * Column edges in the award image: type t spans awardFrames[t] to awardFrames[t + 1], and
   * columns 4 to 5 hold the ground light.
   */
  private final int[] awardFrames = { 0, 32, 53, 70, 85, 104 };
  // ball slots: size, x, y, speed x, speed y, can hurt, spawn delay
  private int[][] balls = new int[10][7];
  /**
   * Balls per size still to release this round, copied from roundBalls; the index is the ball
   * size.
   */
  private int[] ballQueue = new int[4];
  /**
   * Per round, ball counts for sizes 0 to 3; round 0 holds two size 2 balls and one size 3 ball.
   */
  private final int[][] roundBalls = { { 0, 0, 2, 1 }, { 0, 0, 3, 2 }, { 0, 0, 4, 3 } };
  /**
   * Sum of sizes of live balls, kept under the budget 4 + round when queued balls are released; a
   * pop subtracts the popped size and a split adds twice the smaller size.
   */
  private int ballLoad = 0;
  private int hitX = 0;
  private int hitY = 0;
  private int hitTimer = 0;
  private boolean hitShowing = false;
  /**
   * Cap on vertical speed per size in fixed point, e.g. 4096 = 16 px per tick for size 1; it sets
   * how high each size bounces.
   */
  private final int[] maxFallSpeed = { 0, 4096, 4352, 4608 };
  /**
   * Entries 1 to 3 are each size's radius in pixels; entries 5 to 7 (size + 4) are used halved as
   * the height of the ball's centre above its y.
   */
  private final int[] ballSizes = { 0, 5, 7, 10, 0, 15, 24, 30 };
  /**
   * Column edges of the three ball frames in the ball image, largest ball first.
   */
  private final int[] ballFrames = { 0, 30, 54, 69 };
  /**
   * Pixel distance of each half from the parent when a ball splits, indexed by the new size.
   */
  private final int[] splitOffsets = { 0, 10, 20 };
  private int gunEffectTimer = 0;
  private int gunEffectKind = 0;
  private int gunEffectX = 0;
  private int gunEffectY = 0;
  /**
   * Rope length in pixels; a negative value means no rope, and a hit on the player sets -1 to
   * cancel the shot.
   */
  private int shotLength = -1;
  private int shotSpeed = 0;
  // bullet slots: state, x, y, previous x, previous y, speed x, speed y
  private int[][] bullets = null;
  /**
   * Rope growth per tick in pixels per weapon; weapon 1 also derives its bullet speed from it.
   */
  private final int[] shotSpeeds = { 25, 30, 35 };
  private final int[] headFrames = { 0, -3, 12, -8, 36, -9, 63 };
  private final int[] ropeFrames = { 63, 69, 76, 85 };
  private final int[] gunOffsets = { -9, 3, -9, 2, -10, 1 };
  /**
   * Per weapon, the rope head's hit box as x offset, y offset, width and height from the gun tip.
   */
  private final int[][] shotBoxes = { { -3, -35, 12, 17 }, { -2, -35, 11, 25 }, { -2, -35, 13, 35 } };
  private final byte[] timeFormat = { 2, 11, 0, 5, 10, 0 };
  private final short[] roundFrames = { 0, 24, 45, 62, 75 };

  private Image awardImg = null;
  private Image ballImg = null;
  private Image gunHeadImg = null;
  private Image bulletImg = null;
  private Image hitEffectImg = null;
  private Image balloonImg = null;
  private Image lightImg = null;
  private Image flyerImg = null;
  private Image missileImg = null;
  private Image gunEffectImg = null;
  private Image scoreLabelImg = null;
  private Image bestLabelImg = null;
  private Image numberImg = null;
  private Image timeNumberImg = null;
  private Image explosionImg0 = null;
  private Image explosionImg1 = null;
  private Image roundImg = null;
  private Image startImg = null;
  private Image failImg = null;
  private Image clearImg = null;
  private Image timeUpImg = null;
  private Image finishImg = null;
  private Image roundNumberImg = null;
  private Image badBallImg = null;
  private Image nameImg = null;
  private Image healthBarImg = null;
  private Image tree0Img = null;
  private Image tree1Img = null;
  private Image bush0Img = null;
  private Image bush1Img = null;
  private Image groundImg = null;
  private Image bg0Img = null;
  private Image bg1Img = null;
  private Image cloud0Img = null;
  private Image cloud1Img = null;
  private Image flagLineImg = null;
  private Image flagImg = null;
  private Image wallImg = null;
  private Image gridImg = null;
  private Image playerImg = null;
  /**
   * Created once, on the first load; its sequence number also steers logic: 0 to 8 let the player
   * move, 9 to 14 are firing poses and 15 the hurt pose.
   */
  private Animation playerSprite = null;

  public ZhaoYunLevelScreen(GameCanvas canvas)
  {
    this.canvas = canvas;
  }

  /**
   * Leaves this screen once a key in the high-score state has set exitPending: it frees the
   * high-score images, clears the flag and hands control to screen 2 through the canvas.
   */
  public final void exitIfPending()
  {
    if (this.canvas.exitPending)
    {
      this.canvas.releaseHiscoreImages();
      this.canvas.exitPending = false;
      this.canvas.releaseScreen(7);
      this.canvas.createScreen(2);
      this.canvas.screenId = 2;
    }
  }

  /**
   * Restarts the loading phase; round, failCount and score are kept, so the level resumes at its
   * current round after the reload.
   */
  public final void show()
  {
    GameCanvas.progress = 0;
    this.state = 0;
  }

  /**
   * Resets every per-round field and releases the first queued balls; it needs playerSprite built
   * and round between 0 and 2, as it indexes roundBalls[round]. Time: round 0 gets (0 * 30 + 60) *
   * 1000 / 60 = 1000 units of 60 ms, i.e. 60 seconds, and round 2 gets 2000.
   */
  private void startLevel()
  {
    this.playerSprite.setSequence(1, 0);

    // Centre of the screen in fixed point: screenWidth << 7 is half the width shifted by 8.
    this.playerX = (this.screenWidth << 7);
    this.playerY = (this.groundY << 8);
    this.playerSpeed = 0;

    this.health = 100;

    this.hurtTimer = 0;

    this.hitTimer = 2;
    this.hitShowing = false;
    this.shotLength = -1;
    this.ballLoad = 0;
    this.flyersLeft = 1 + this.round;

    this.weapon = 0;
    this.awardTick = 0;
    this.flyerSpawnTimer = 0;

    this.timeLeft = ((this.round * 30 + 60) * 1000 / 60);

    this.ballsCleared = false;
    this.flyersDone = false;
    this.flyerActive = false;
    this.started = false;
    this.roundOver = false;
    this.timeUp = false;
    this.roundWon = false;

    for (int i = 0; i < this.ballQueue.length; i++)
      this.ballQueue[i] = this.roundBalls[this.round][i];
    for (int i = 0; i < this.awardTimes.length; i++)
      this.awardTimes[i] = this.awardStartTimes[i];

    // Releases queued balls while the budget allows; size-- after a release makes the for loop
    // retry the same size. For round 0 (budget 4) size 2 is released twice (load 2, then 4), and
    // the size 3 ball would make 7, so it waits.
    if (this.ballLoad < 4 + this.round)
    {
      for (int size = 0; size < this.ballQueue.length; size++)
      {
        if (this.ballQueue[size] <= 0)
          continue;
        // A ball that would push the load past the budget stops all spawning. The rest of the
        // queue waits for the same loop in update().
        if (this.ballLoad + size > 4 + this.round)
          return;
        // Random x from 3 to screenWidth - 4 px; Math.abs covers negative remainders of nextInt().
        // The y 20480 is 80 px in fixed point.
        int x = Math.abs(this.canvas.random.nextInt() % (this.screenWidth - 6)) + 3;
        spawnBall(size, x << 8, 20480, 1);
        this.ballQueue[size]--; size--;
      }
      return;
    }
  }

  /**
   * Builds the three-row table shown in state 3: the two rival rows get a random 60 to 100 percent
   * of the stored best for this screen, the player row gets score, and rows are sorted highest
   * first with their ids. Example: best 2000, factors 75 and 90, score 1600 gives 1800 (id 2),
   * 1600 (id 1), 1500 (id 0).
   */
  private void rankScores()
  {
    if (this.ranked)
      return;
    this.ranked = true;

    for (int i = 0; i < this.ranking.length; i++)
    {
      if (i == 1) continue;
      // abs(nextInt() % 41) is 0 to 40, so the factor runs from 60 to 100 percent.
      this.ranking[i][1] = (this.canvas.scores[this.canvas.screenId - 3] * (Math.abs(this.canvas.random.nextInt() % 41) + 60) / 100);
    }

    this.ranking[1][1] = this.score;

    // Exchange sort: after pass i, row i holds the highest remaining score; only a strictly higher
    // score swaps, so ties keep their order.
    for (int i = 0; i < this.ranking.length - 1; i++)
      for (int j = i + 1; j < this.ranking.length; j++)
        if (this.ranking[j][1] > this.ranking[i][1])
        {
          int points = this.ranking[i][1];
          this.ranking[i][1] = this.ranking[j][1];
          this.ranking[j][1] = points;

          int id = this.ranking[i][0];
          this.ranking[i][0] = this.ranking[j][0];
          this.ranking[j][0] = id;
        }
    // Only the first rankedScores.length rows are copied, so the canvas arrays must be no longer
    // than ranking.
    for (int i = 0; i < this.canvas.rankedScores.length; i++)
    {
      this.canvas.rankedScores[i] = this.ranking[i][1];
      this.canvas.rankedIds[i] = this.ranking[i][0];
      this.canvas.recordRank(i);
    }
    // The score store is saved once, after every row has been recorded.
    this.canvas.saveScore();
  }

  /**
   * Called every tick of a running round. With the cooldown spent and the flyer within 3072 (12
   * px) of the player, dropDelay counts 3 to 2 to 1 with the flyer halted and at 0 a missile
   * starts from the flyer. Away from the player or during cooldown, dropDelay climbs back one per
   * tick, and once it is 3 again the saved speed is restored.
   */
  private void launchMissile()
  {
    if (this.flyerActive == false)
      return;
    this.missileCooldown -= 1;

    if ((this.missileCooldown <= 0) && (this.flyerX <= this.playerX + 3072) && (this.flyerX >= this.playerX - 3072))
    {
      this.dropDelay -= 1;

      if (this.dropDelay > 0)
      {
        // hover above the player before dropping
        if (this.flyerSpeed != 0)
        {
          this.savedFlyerSpeed = this.flyerSpeed;
          this.flyerSpeed = 0;
        }

        return;
      }

      // The first free slot is used; with all five busy nothing launches and the cooldown stays
      // spent, so the drop is tried again next tick.
      for (int i = 0; i < this.missiles.length; i++)
        if (this.missiles[i][0] == 0)
        {
          this.missileCooldown = 50;
          this.missiles[i][0] = 1;
          // Missiles take the flyer's position in pixels and fall 5 px per tick.
          this.missiles[i][1] = (this.flyerX >> 8);
          this.missiles[i][2] = (this.flyerY >> 8);
          this.missiles[i][3] = 0;
          this.missiles[i][4] = 5;
          // The blast timer is armed at launch; updateMissiles() sets missileExploding on impact
          // and update() counts the timer down from there.
          this.missileBlastTimer = 2;
          this.missileExploding = false;
          return;
        }
      return;
    }
    if (this.dropDelay < 3)
    {
      this.dropDelay += 1;
      return;
    }
    if (this.savedFlyerSpeed != 0)
    {
      this.flyerSpeed = this.savedFlyerSpeed;
      this.savedFlyerSpeed = 0;
    }
  }

  /**
   * Releases awards on a per-type schedule; type 0 appears at ticks 83, 233, 383 and so on. If
   * every slot is busy at the scheduled tick the schedule does not move, and as awardTick has
   * passed it, that type does not appear again this round.
   */
  private void spawnBalloons()
  {
    this.awardTick += 1;

    for (int type = 0; type < this.awardTimes.length; type++)
      if (this.awardTick == this.awardTimes[type])
      {
        for (int i = 0; i < this.awards.length; i++)
        {
          if (this.awards[i][0] != 0)
            continue;
          this.awards[i][0] = 1;
          // Random x from 0 to screenWidth - 1; the award is centred on it.
          this.awards[i][1] = Math.abs(this.canvas.random.nextInt() % this.screenWidth);
          this.awards[i][2] = 0;
          this.awards[i][3] = 0;
          this.awards[i][4] = 5;
          this.awards[i][5] = type;
          // Falls 5 px per tick and lives 50 ticks once on the ground.
          this.awards[i][6] = 50;

          this.awardTimes[type] += this.awardIntervals[type];
          break;
        }
      }
  }

  private void clearBalloons()
  {
    if (this.awards == null) return;
    for (int i = 0; i < this.awards.length; i++)
      this.awards[i][0] = 0;
  }

  /**
   * Puts count balls (1 for a release, 2 for a split) of the given size into slots whose size is 0
   * or less; ballLoad rises by size * count before the slots are searched. Each ball starts with
   * no y speed, may hurt the player, and cannot be shot for 3 ticks.
   */
  private void spawnBall(int size, int x, int y, int count)
  {
    try
    {
      int remaining = count;
      int startX = x;
      int startY = y;

      int side = 1;
      this.ballLoad += size * count;

      for (int i = 0; i < this.balls.length; i++)
      {
        if (this.balls[i][0] > 0)
          continue;
        remaining--;
        if (remaining < 0)
          return;
        int ballX;
        int speedX;
        if (count == 2)
        {
          // split: the two halves fly apart
          side = -side;
          // Split halves: side goes -1 then +1, so the first half is placed left of the parent and
          // moves left, the second right.
          ballX = x + side * (this.splitOffsets[size] << 8);

          // Smaller balls move faster: 384 + (3 - size) * 64 gives 512 (2 px per tick) for size 1,
          // 448 for size 2 and 384 (1.5 px) for size 3.
          speedX = side * (384 + (3 - size << 6));

          // A half that would start inside a wall is set to the wall edge on its side and sent the
          // other way.
          if ((ballX >> 8 <= this.ballSizes[size]) || (ballX >> 8 >= this.screenWidth - this.ballSizes[size]))
          {
            if (ballX >> 8 < this.screenWidth >> 1)
              ballX = (this.ballSizes[size] << 8);
            else
              ballX = (this.screenWidth - this.ballSizes[size] << 8);
            speedX = -speedX;
          }
        }
        else
        {
          ballX = x;
          // A single ball moves toward the nearer wall: one starting in the right half moves
          // right, one in the left half moves left.
          if (startX >> 8 >= this.screenWidth >> 1)
          {
            speedX = 384 + (3 - size << 6);
          }
          else
          {
            speedX = -384 - (3 - size << 6);
          }
        }
        this.balls[i][0] = size;
        this.balls[i][1] = ballX;
        this.balls[i][2] = startY;
        this.balls[i][3] = speedX;
        this.balls[i][4] = 0;
        this.balls[i][5] = 1;
        // Spawn delay: hitsBall() refuses hits until updateBalls() has counted this from 3 down to
        // 0.
        this.balls[i][6] = 3;
      }
    }
    catch (Exception e)
    {
      System.out.println("createBall()" + e);
    }
  }

  private void clearBalls()
  {
    if (this.balls == null)
      return;
    for (int i = 0; i < this.balls.length; i++)
      this.balls[i][0] = 0;
  }

  /**
   * Per-tick step. State 0 advances the loading bar, loads at step 10 and enters play after step
   * 17; state 1 runs the round in a fixed order (intro, win check, player, effects, spawns,
   * missiles, balls, time, round end); state 3 only advances canvas.tick.
   */
  public final void update()
  {
    switch (this.state)
    {
    case 0:
      GameCanvas.progress += 1;

      // Past step 17 the bar is full; the step-10 load has always run by then.
      if (GameCanvas.progress > 17)
      {
        this.canvas.soundIndex = 0;
        this.canvas.soundArg = -1;
        this.canvas.playSound();
        this.state = 1;
        return;
      }
      if (GameCanvas.progress == 10)
      {
        // Only still-missing images are created here, and the sprite is built once, so a later
        // show() reloads cheaply.
        loadResources();
        this.canvas.loadHiscoreImages();
        if (this.playerSprite == null)
          this.playerSprite = new Animation(this.playerImg, "zyplayer", (byte)-1);
        this.introTimer = 36; this.canvas.tick = 0;
        startLevel();
        return;
      }
      break;
    case 1:
    {
      if (!this.started)
      {
        this.introTimer -= 1;
        if (this.introTimer <= 0)
          this.started = true;
      }
      // The round is won when no ball is left (ballsCleared from the previous updateBalls()) and
      // every flyer is gone; the win pose is the standing sequence 3 * weapon.
      if ((this.flyersDone) && (this.ballsCleared))
      {
        this.clearDelay -= 1;
        if (this.clearDelay <= 0)
        {
          this.roundOver = true;
          this.roundWon = true;
          this.playerSprite.setSequence(3 * this.weapon, 0);
        }
      }

      this.frame += 1;

      if (this.playerSprite != null)
      {
        this.playerSprite.nextFrame();
        if ((this.started) && (!this.roundOver))
        {
          // A timed weapon falls back to 0 on the tick its timer runs out.
          if ((this.weaponTimer > 0) && (--this.weaponTimer <= 0))
            this.weapon = 0;
          // Sequences 9 to 14 are the firing poses set by movePlayer(), so the rope grows only
          // while one shows; 15 is the hurt pose, held until hurtTimer runs out, after which the
          // walk pose for the weapon and facing returns.
          switch (this.playerSprite.sequence)
          {
          case 9:
          case 10:
          case 11:
          case 12:
          case 13:
          case 14:
            fireGun();
            break;
          case 15:
            if (--this.hurtTimer <= 0)
              this.playerSprite.setSequence(3 * this.weapon + 1 + this.facing, 0);
            break;
          default:
            break;
          }
          updateGunBullets();
        }
      }

      // Each effect shows while its timer counts down and stops on the tick the timer drops below
      // 0.
      if (this.missileExploding)
      {
        this.missileBlastTimer -= 1;
        if (this.missileBlastTimer < 0) this.missileExploding = false;
      }
      if (this.flyerExploding)
      {
        this.flyerBlastTimer -= 1;
        if (this.flyerBlastTimer < 0) this.flyerExploding = false;
      }
      if (this.hitShowing)
      {
        this.hitTimer -= 1;
        if (this.hitTimer < 0) this.hitShowing = false;
      }

      if (!this.roundOver)
      {
        spawnBalloons();
        // Flyers come only once the balls are gone: the first at once since flyerSpawnTimer starts
        // at 0, later ones 20 inactive ticks after. A hit flyer drops small balls, which holds
        // back new flyers until those are cleared too.
        if ((this.ballsCleared) && (this.flyersLeft > 0))
        {
          if (this.flyerActive == false)
            this.flyerSpawnTimer -= 1;
          if (this.flyerSpawnTimer <= 0)
          {
            this.flyerSpawnTimer = 20;
            this.flyersLeft -= 1;
            // The flyer enters at mid screen, 80 px down (20480), moving right at 5 px per tick.
            this.flyerX = (this.screenWidth << 7);
            this.flyerY = 20480;
            this.flyerSpeed = 1280;
            this.flyerHealth = 3;
            this.flyerHitTimer = 0;
            this.missileCooldown = 50;
            this.flyerBlastTimer = 2;
            this.dropDelay = 3;
            this.flyerActive = true;
          }
        }

        launchMissile();
        // Same release loop as in startLevel(); it runs before updateBalls(), so a ball released
        // now already counts against ballsCleared this tick.
        if (this.ballLoad <= 4 + this.round)
          for (int size = 0; size < this.ballQueue.length; size++)
          {
            if (this.ballQueue[size] <= 0)
              continue;
            if (this.ballLoad + size > 4 + this.round) {
              break;
            }
            int x = Math.abs(this.canvas.random.nextInt() % (this.screenWidth - 6)) + 3;
            spawnBall(size, x << 8, 20480, 1);
            this.ballQueue[size]--; size--;
          }
      }
      if (this.started)
      {
        updateBalloons();
        updateMissiles();
        // flyersDone turns true only after the last flyer has spawned and gone; paint2() is what
        // clears flyerActive when a killed flyer's stagger ends.
        if (this.flyerActive == false)
        {
          if (this.flyersLeft <= 0)
            this.flyersDone = true;
        }
        else
        {
          this.flyerHitTimer -= 1;
          if (this.flyerHitTimer <= 0)
          {
            // flyerHitTimer is exactly 0 on one tick per hit; below 0 the flyer moves and reverses
            // at the screen edges.
            if (this.flyerHitTimer == 0)
            {
              if (this.flyerHealth > 0)
              {
                // A hit the flyer survives splits off two size 1 balls at its position.
                spawnBall(1, this.flyerX, this.flyerY, 2);
              }
              else
              {
                if (this.flyerHealth == 0)
                {
                  this.flyerBlastX = (this.flyerX >> 8);
                  this.flyerBlastY = (this.flyerY >> 8);
                  this.flyerExploding = true;
                }
              }
            }
            else
            {
              this.flyerX += this.flyerSpeed;
              if (this.flyerX >> 8 > this.screenWidth)
              {
                this.flyerX = (this.screenWidth << 8);
                this.flyerSpeed = (-this.flyerSpeed);
              }
              else if (this.flyerX >> 8 < 0)
              {
                this.flyerX = 0;
                this.flyerSpeed = (-this.flyerSpeed);
              }
            }
          }
        }
        updateBalls();
        if (!this.roundOver)
        {
          // Time runs only after the intro and while the round is on; running out ends the round
          // as a loss in the hurt pose.
          this.timeLeft -= 1;
          if (this.timeLeft <= 0)
          {
            this.timeUp = true;
            this.roundOver = true;
            this.playerSprite.setSequence(15, 0);
            return;
          }
        }
      }
      if (this.roundOver)
      {
        // The first tick after roundOver books the result once: a win moves to the next round and
        // takes the score as its base; a loss adds a fail and, below three fails, returns the
        // score to the round's base. Bullets are dropped either way.
        if (this.endTimer++ == 0)
        {
          if (this.roundWon)
          {
            this.introTimer = 18;
            this.round++; this.roundStartScore = this.score;
          }
          else
          {
            this.introTimer = 36;
            this.failCount++; if (this.failCount < 3)
              this.score = this.roundStartScore;
          }
          this.bullets = null;
        }
        // After 36 ticks the field is cleared; play continues while round and failCount are both
        // below 3, otherwise the end sound plays, scores are ranked and saved, and the high-score
        // state begins.
        if (this.endTimer >= 36)
        {
          clearBalls();
          clearBalloons();
          this.endTimer = 0;

          if ((this.round < 3) && (this.failCount < 3))
          {
            startLevel();
            return;
          }
          this.canvas.soundIndex = 2;
          this.canvas.soundArg = 1;
          this.canvas.playSound();
          rankScores();

          this.canvas.ready = false;
          this.state = 3;
          return;
        }
      }
      break;
    }
    case 3:
      this.canvas.tick += 1;
      break;
    default:
      return;
    }
  }

  /**
   * Advances the rope one tick and tests its hit box against balls and the flyer. With weapon 0
   * (speed 25) the length runs 25, 50, ... 125, then 150 clamped to 140, then back down 115, 90,
   * ... 15, -10, where the walk pose returns and the shot ends.
   */
  private void fireGun()
  {
    // the shot turns back at full length and ends once it is retracted
    if (this.shotLength >= 140)
    {
      this.shotSpeed = (-this.shotSpeed);
    }
    this.shotLength += this.shotSpeed;
    if (this.shotLength > 140)
      this.shotLength = 140;
    else if (this.shotLength < 0)
    {
      int sequence = 3 * this.weapon + this.facing + 1;
      this.playerSprite.setSequence(sequence, 0);
      return;
    }
    int x = this.playerX >> 8;
    int y = this.playerY >> 8;

    // The box is the rope head above the gun tip, 56 px plus the rope length over the feet, moved
    // by the weapon's box. shotWeapon / 2 is 1 only for weapon 2, so only that weapon's box also
    // covers the whole rope.
    int boxX = x + (this.shotBoxes[this.shotWeapon][0] + this.gunOffsets[(2 * this.shotWeapon + this.facing)]);
    int boxY = y + (this.shotBoxes[this.shotWeapon][1] - 56 - this.shotLength);
    int boxWidth = 0 + this.shotBoxes[this.shotWeapon][2];
    int boxHeight = 0 + (this.shotBoxes[this.shotWeapon][3] + this.shotLength * (this.shotWeapon / 2));
    // At most one ball is hit per tick. Its slot is cleared only after spawnBall(), so the halves
    // never reuse it and need two other free slots; a size 1 ball just drops to size 0 and frees
    // its slot.
    for (int i = 0; i < this.balls.length; i++)
    {
      if (this.balls[i][0] == 0) continue; if (!hitsBall(boxX, boxY, boxWidth, boxHeight, i))
        continue;
      this.gunEffectTimer = 2;
      this.gunEffectX = (this.balls[i][1] >> 8);
      this.gunEffectY = (this.balls[i][2] >> 8);
      // A kind above 1 makes paint2() draw the spreading split flash; kind 1 draws the single
      // image instead.
      this.gunEffectKind = this.balls[i][0];

      // Popping a size 3 ball raises the load by 1 (-3 + 2 * 2), a size 2 ball leaves it unchanged
      // (-2 + 2 * 1), a size 1 ball lowers it by 1.
      this.ballLoad -= this.balls[i][0];
      this.score += 10;
      this.balls[i][0] -= 1;
      if (this.balls[i][0] > 0)
      {
        spawnBall(this.balls[i][0], this.balls[i][1], this.balls[i][2], 2);
        this.balls[i][0] = 0;
      }
      break;
    }

    // The flyer takes one hit per stagger: the test needs flyerHitTimer below 0, and a hit sets it
    // to 10.
    if ((this.flyerHitTimer < 0) && (hitsFlyer(boxX, boxY, boxWidth, boxHeight)))
    {
      this.gunEffectTimer = 2;
      this.gunEffectX = (this.flyerX >> 8);
      this.gunEffectY = (this.flyerY >> 8);
      this.gunEffectKind = 2;
      this.flyerHitTimer = 10;

      this.flyerHealth -= 1;
    }
  }

  /**
   * Moves the side bullets of weapon 1 (state 0 is live) and tests them against balls and the
   * flyer; once none is on screen, bullets becomes null. A bullet keeps flying after popping a
   * ball, so it may pop more on later ticks.
   */
  private void updateGunBullets()
  {
    if (this.bullets == null)
      return;
    try
    {
      int alive = 0;
      int bulletWidth = this.bulletImg.getWidth();
      int bulletHeight = this.bulletImg.getHeight();
      for (int i = 0; i < this.bullets.length; i++)
      {
        if (this.bullets[i][0] != 0)
          continue;
        this.bullets[i][3] = this.bullets[i][1];
        this.bullets[i][4] = this.bullets[i][2];
        this.bullets[i][1] += this.bullets[i][5];
        this.bullets[i][2] += this.bullets[i][6];
        // A bullet past the left, right or top edge is not tested; if no bullet is inside, alive
        // stays 0.
        if ((this.bullets[i][1] <= 0) || (this.bullets[i][1] >= this.screenWidth) || (this.bullets[i][2] <= 0))
          continue;
        alive = 1;
        int x;
        int y;
        // The box is the bullet image placed left of and above the point for a left-moving bullet,
        // right of and above it otherwise, matching the anchors in paint2().
        if (this.bullets[i][5] < 0)
        {
          x = this.bullets[i][1] - bulletWidth;
          y = this.bullets[i][2] - bulletHeight;
        }
        else
        {
          x = this.bullets[i][1];
          y = this.bullets[i][2] - bulletHeight;
        }

        for (int j = 0; j < this.balls.length; j++)
        {
          if (this.balls[j][0] == 0) continue; if (!hitsBall(x, y, bulletWidth, bulletHeight, j))
            continue;
          this.ballLoad -= this.balls[j][0];
          this.score += 10;
          this.balls[j][0] -= 1;
          if (this.balls[j][0] > 0)
          {
            spawnBall(this.balls[j][0], this.balls[j][1], this.balls[j][2], 2);
            this.balls[j][0] = 0;
          }
          break;
        }

        if ((this.flyerHitTimer < 0) && (hitsFlyer(x, y, bulletWidth, bulletHeight)))
        {
          this.flyerHitTimer = 6;

          // A flyer hit staggers it for 6 ticks and ends the pass, so a later bullet is not moved
          // this tick.
          this.flyerHealth -= 1; break;
        }
      }
      if (alive == 0)
      {
        this.bullets = null;
        return;
      }
      return;
    }
    catch (Exception e)
    {
      System.out.println("gunEngine()" + e);
      return;
    }
  }

  /**
   * Moves every ball one tick, bounces it off walls and ground, and tests it against the player.
   * ballsCleared is set true first and made false by any live ball, so it reflects this tick's
   * balls.
   */
  private void updateBalls()
  {
    if (this.balls == null)
      return;
    try
    {
      this.ballsCleared = true;
      for (int i = 0; i < this.balls.length; i++)
      {
        int size = this.balls[i][0];

        if (size <= 0)
          continue;
        this.ballsCleared = false;
        this.balls[i][6] -= 1;

        this.balls[i][1] += this.balls[i][3];
        // Wall bounce: x is clamped so the radius stays on screen and the x speed is reversed.
        if ((this.balls[i][1] >> 8 <= this.ballSizes[size]) || (this.balls[i][1] >> 8 >= this.screenWidth - this.ballSizes[size]))
        {
          if (this.balls[i][1] >> 8 <= this.screenWidth >> 1)
            this.balls[i][1] = (0 + this.ballSizes[size] << 8);
          else
            this.balls[i][1] = (this.screenWidth - this.ballSizes[size] << 8);
          this.balls[i][3] = (-this.balls[i][3]);
        }

        int oldSpeed = this.balls[i][4];
        // Gravity adds 256 (1 px per tick) to the y speed each tick.
        this.balls[i][4] += 256;
        // the ball may hurt again once it passes the top of its bounce
        if (this.balls[i][4] * oldSpeed <= 0)
          this.balls[i][5] = 1;
        // The cap applies before the ground test, so a ball leaves the ground at its size's cap:
        // 16, 17 and 18 px per tick for sizes 1 to 3.
        if (this.balls[i][4] > this.maxFallSpeed[size])
          this.balls[i][4] = this.maxFallSpeed[size];
        // At or below the ground the speed is reversed before moving, then y is clamped to the
        // ground line.
        if (this.balls[i][2] >> 8 >= this.groundY)
          this.balls[i][4] = (-this.balls[i][4]);
        this.balls[i][2] += this.balls[i][4];
        if (this.balls[i][2] >> 8 >= this.groundY) {
          this.balls[i][2] = (this.groundY << 8);
        }
        // A ball hurts at most once per rise or fall: the flag cleared on a hit is set again only
        // when the y speed changes sign.
        if ((this.roundOver) || (this.balls[i][5] != 1))
          continue;
        // The ball's box is 2 * radius square, centred half of ballSizes[size + 4] above y; size 3
        // gives a 20 px box centred 15 px above y.
        int lift = this.ballSizes[(this.balls[i][0] + 4)] << 7;
        int radius = this.ballSizes[this.balls[i][0]] << 8;

        int left = this.balls[i][1] - radius >> 8;
        int top = this.balls[i][2] - lift - radius >> 8;
        int diameter = radius >> 7;
        if (hitsPlayer(left, top, diameter, diameter) == false)
          continue;
        // A hit cancels any rope in flight.
        this.shotLength = -1;
        this.hitShowing = true;
        // Hit effect at the midpoint of player and ball: >> 9 turns the fixed-point sum into
        // pixels and halves it, and the 12288 (48 px) term lifts the midpoint by 24 px.
        this.hitX = (this.playerX + this.balls[i][1] >> 9);
        this.hitY = (this.playerY + this.balls[i][2] - 12288 >> 9);

        this.health -= 20;

        this.balls[i][5] = 0;
        if (this.health <= 0)
          this.roundOver = true;
        this.hurtTimer = 2;
        this.playerSprite.setSequence(15, 0);
      }
      return;
    }
    catch (Exception e)
    {
      System.out.println("ballEngine():" + e);
      return;
    }
  }

  /**
   * Drops each award until the ground, keeps it there for its life count, and collects it when its
   * box, centred on x and 48 px tall above y, meets the player: type 0 gives 50 points, type 1 30,
   * type 2 weapon 2 and type 3 weapon 1, each weapon for 166 ticks.
   */
  private void updateBalloons()
  {
    for (int i = 0; i < this.awards.length; i++)
    {
      if (this.awards[i][0] == 0)
        continue;
      this.awards[i][2] += this.awards[i][4];
      // On the ground the fall stops and the life count drops each tick; at 0 the slot is freed
      // before any pickup test.
      if (this.awards[i][2] >= this.groundY)
      {
        this.awards[i][4] = 0;
        this.awards[i][2] = this.groundY;
        this.awards[i][6] -= 1;
        if (this.awards[i][6] <= 0)
        {
          this.awards[i][0] = 0;

          continue;
        }
      }
      int type = this.awards[i][5];
      int width = this.awardFrames[(type + 1)] - this.awardFrames[type];
      if (hitsPlayer(this.awards[i][1] - (width >> 1), this.awards[i][2] - 48, width, 48) == false) continue;
      this.awards[i][0] = 0;
      if (type == 0)
      {
        this.score += 50;
      }
      else if (type == 1)
      {
        this.score += 30;
      }
      else if (type == 2)
      {
        this.weapon = 2;
        this.weaponTimer = 166;
      }
      else if (type == 3)
      {
        this.weapon = 1;
        this.weaponTimer = 166;
      }
    }
  }

  /**
   * Drops each missile by its fall speed and hurts the player either by its 6 by 48 px body in
   * flight or, on reaching the ground, by a 40 px wide blast. Both need the round running and
   * hurtTimer at 0 or below, and both take 20 health and cancel the rope.
   */
  private void updateMissiles()
  {
    for (int i = 0; i < this.missiles.length; i++)
    {
      if (this.missiles[i][0] == 0)
        continue;
      this.missiles[i][2] += this.missiles[i][4];

      // left and top come from the moved y before the ground clamp, so the blast box uses that y
      // too.
      int left = this.missiles[i][1] - 3;
      int top = this.missiles[i][2] - 48;
      if (this.missiles[i][2] >= this.groundY) {
        this.missiles[i][0] = 0;
        this.missiles[i][4] = 0;
        this.missiles[i][2] = this.groundY;
        int blastLeft = this.missiles[i][1] - 20;
        this.missileExploding = true;

        this.missileBlastX = this.missiles[i][1];
        this.missileBlastY = this.missiles[i][2];

        if ((!this.roundOver) && (this.hurtTimer <= 0) && (hitsPlayer(blastLeft, top, 40, 48)))
        {
          this.shotLength = -1;

          this.health -= 20;
          if (this.health <= 0)
            this.roundOver = true;
          this.hurtTimer = 2;
          this.playerSprite.setSequence(15, 0);
        }
        // After a ground impact the method returns, so later slots wait until the next tick.
        return;
      }

      if ((this.roundOver) || (this.hurtTimer > 0) || (!hitsPlayer(left, top, 6, 48)))
        continue;
      this.shotLength = -1;

      this.missiles[i][0] = 0;

      this.missileExploding = true;

      this.missileBlastX = this.missiles[i][1];
      this.missileBlastY = this.missiles[i][2];

      this.health -= 20;
      if (this.health <= 0)
        this.roundOver = true;
      this.hurtTimer = 2;
      this.playerSprite.setSequence(15, 0);
    }
  }

  /**
   * Overlap of a rectangle with the ball's square box; strict comparisons mean boxes that only
   * touch do not hit, and a ball still in its spawn delay cannot be hit.
   */
  private boolean hitsBall(int x, int y, int width, int height, int index)
  {
    if (this.balls[index][6] > 0) return false;

    int lift = this.ballSizes[(this.balls[index][0] + 4)] << 7;
    int radius = this.ballSizes[this.balls[index][0]] << 8;

    int left = this.balls[index][1] - radius >> 8;
    int top = this.balls[index][2] - lift - radius >> 8;
    int right = this.balls[index][1] + radius >> 8;
    int bottom = this.balls[index][2] - lift + radius >> 8;

    return (x + width > left) && (x < right) && (y + height > top) && (y < bottom);
  }

  /**
   * The flyer's box is 16 by 26 px, from 8 px left of its x and 31 px above its y; an inactive
   * flyer is never hit.
   */
  private boolean hitsFlyer(int x, int y, int width, int height)
  {
    if (!this.flyerActive) return false;
    int left = (this.flyerX >> 8) - 8;
    int top = (this.flyerY >> 8) - 31;
    return (x + width > left) && (x < left + 16) && (y + height > top) && (y < top + 26);
  }

  /**
   * The player's box is 24 px square, centred on the player's x and spanning 48 to 24 px above the
   * feet.
   */
  private boolean hitsPlayer(int x, int y, int width, int height)
  {
    int left = (this.playerX >> 8) - 12;
    int top = (this.playerY >> 8) - 48;

    return (x + width > left) && (x < left + 24) && (y + height > top) && (y < top + 24);
  }

  /**
   * Draws the current state; in play it layers background, player, rope, bullets, missiles, flyer,
   * awards, balls, effects, HUD, banners, clock and health bar. It also changes state: it counts
   * gunEffectTimer down, clamps a negative timeLeft and removes a killed flyer, so flyersDone in
   * update() waits on paint2().
   */
  public final void paint2(Graphics g)
  {
    switch (this.state)
    {
    case 0:
      GameCanvas.drawProgressBar(g);
      return;
    case 1:
    {
      drawBackground(g);

      this.playerSprite.paint(g, this.playerX >> 8, this.playerY >> 8, false, false);

      if ((!this.roundOver) && (this.shotLength >= 0))
      {
        // The rope is drawn in pieces headHeight tall from the gun tip up, each clipped to the
        // part not yet drawn, and the image is shifted so the weapon's rope column lands in the
        // clip. Pieces round up: length 140 with an image 24 px tall needs (140 + 23) / 24 = 6.
        int headHeight = this.gunHeadImg.getHeight();

        int gunOffset = this.gunOffsets[(2 * this.shotWeapon + this.facing)];
        int x = (this.playerX >> 8) + gunOffset;
        int y = (this.playerY >> 8) - 56;

        int ropeWidth = this.ropeFrames[(this.shotWeapon + 1)] - this.ropeFrames[this.shotWeapon];

        int remaining = this.shotLength; for (int i = 0; i < (this.shotLength + headHeight - 1) / headHeight; i++)
        {
          g.setClip(x, y - remaining, ropeWidth, remaining);

          if (this.facing == 0)
          {
            g.drawImage(this.gunHeadImg, x - this.ropeFrames[this.shotWeapon], y, 36);
          }
          else
          {
            g.drawRegion(this.gunHeadImg, this.ropeFrames[this.shotWeapon], 0, ropeWidth, headHeight, 2, x, y, 36);
          }

          y -= headHeight; remaining -= headHeight;
        }

        // headFrames pairs give each weapon's frame start (even index) and x offset (odd index);
        // the head sits just above the rope top.
        int headX = (this.playerX >> 8) + gunOffset + this.headFrames[(2 * this.shotWeapon + 1)];
        int headY = (this.playerY >> 8) - 56 - this.shotLength - headHeight;

        int headWidth = this.headFrames[(2 * (this.shotWeapon + 1))] - this.headFrames[(2 * this.shotWeapon)];

        g.setClip(headX, headY, headWidth, headHeight);

        if (this.facing == 0)
        {
          g.drawImage(this.gunHeadImg, headX - this.headFrames[(2 * this.shotWeapon)], headY, 20);
        }
        else
        {
          if ((this.shotWeapon == 1) && (this.facing == 1)) {
            headX--; g.setClip(headX, headY, headWidth, headHeight);
          }
          g.drawRegion(this.gunHeadImg, this.headFrames[(2 * this.shotWeapon)], 0, headWidth, headHeight, 2, headX, headY, 20);
        }

      }

      // Bullets are drawn only in play after the intro: a left-moving one as is, anchored
      // bottom-right at its point, a right-moving one mirrored and anchored bottom-left.
      if ((!this.roundOver) && (this.started) && (this.bullets != null))
      {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        for (int i = 0; i < this.bullets.length; i++)
        {
          if (this.bullets[i][0] != 0)
            continue;
          if (this.bullets[i][5] < 0)
          {
            g.drawImage(this.bulletImg, this.bullets[i][1], this.bullets[i][2], 40);
          }
          else
          {
            g.drawRegion(this.bulletImg, 0, 0, this.bulletImg.getWidth(), this.bulletImg.getHeight(), 2, this.bullets[i][1], this.bullets[i][2], 36);
          }

        }
      }
      for (int i = 0; i < this.missiles.length; i++)
      {
        if (this.missiles[i][0] == 0)
          continue;
        // The clip starts 5 px above the flyer's y, hiding any part of a missile above that line.
        g.setClip(0, (this.flyerY >> 8) - 5, this.screenWidth, this.screenHeight);

        g.drawImage(this.missileImg, this.missiles[i][1], this.missiles[i][2], 33);
      }

      if (this.flyerActive) {
        int x = (this.flyerX >> 8) - 23;

        int y = (this.flyerY >> 8) - 31;

        int shakeX = 0;
        int shakeY = 0;

        // While staggered, a flyer with health left shakes 4 px sideways every other frame, and a
        // killed one shakes 2 px up and down.
        if (this.flyerHitTimer > 0)
        {
          if (this.flyerHealth > 0)
          {
            shakeX = this.frame % 2 << 2;
          }
          else if (this.flyerHealth == 0)
          {
            shakeY = this.frame % 2 << 1;
          }
        }
        else if ((this.flyerHitTimer == 0) && (this.flyerHealth == 0))
        {
          // On the tick a killed flyer's stagger ends, it is removed here.
          this.flyerActive = false;
        }

        if (this.flyerActive)
        {
          g.setClip(x + shakeX, y + shakeY, 46, 31);

          g.drawImage(this.flyerImg, x + shakeX, y + shakeY, 20);
          // While dropDelay is above 2, with no hover or drop under way, the bottom 5 px band of
          // the sprite box is drawn again from the image set 5 px higher.
          if (this.dropDelay > 2)
          {
            g.setClip(x + shakeX, y + shakeY + 26, 46, 5);

            g.drawImage(this.flyerImg, x + shakeX, y + shakeY - 5, 20);
          }
        }

      }

      if (!this.roundOver)
      {
        for (int i = 0; i < this.awards.length; i++)
        {
          if (this.awards[i][0] == 0)
            continue;
          int type = this.awards[i][5];
          int width = this.awardFrames[(type + 1)] - this.awardFrames[type];
          int x = this.awards[i][1] - (width >> 1);
          int y = this.awards[i][2];

          g.setClip(x, y - 24, width, 24);

          g.drawImage(this.awardImg, x - this.awardFrames[type], y, 36);

          // A grounded award shows a light above it on two frames out of every four.
          if ((y < this.groundY) || (this.frame % 4 / 2 != 0))
            continue;
          int lightWidth = this.awardFrames[5] - this.awardFrames[4];
          int lightX = this.awards[i][1] - (lightWidth >> 1);

          g.setClip(lightX, y - 48, lightWidth, 24);

          g.drawImage(this.awardImg, lightX - this.awardFrames[4], y - 24, 36);
        }

      }

      if (this.balls != null)
      {
        // Sizes 3, 2 and 1 are drawn in that order, so smaller balls end up on top; size s uses
        // frame 4 - s, so the largest ball takes the first frame.
        int size = this.ballSizes.length >> 1;
        while (--size > 0)
        {
          int frameIndex = 4 - size;
          int width = this.ballFrames[frameIndex] - this.ballFrames[(frameIndex - 1)];
          int height = this.ballImg.getHeight();
          for (int i = 0; i < this.balls.length; i++)
          {
            if (this.balls[i][0] != size)
              continue;
            int x = (this.balls[i][1] >> 8) - (width >> 1);
            int y = (this.balls[i][2] >> 8) - height;

            g.setClip(x, y, width, height);

            g.drawImage(this.ballImg, x - this.ballFrames[(3 - size)], y, 20);
          }

        }

      }

      if (this.missileExploding)
      {
        // The first explosion image shows while the blast timer is positive, the second at 0.
        if (this.missileBlastTimer > 0)
        {
          g.setClip(0, 0, this.screenWidth, this.screenHeight);

          g.drawImage(this.explosionImg0, this.missileBlastX, this.missileBlastY, 3);
        }
        else
        {
          g.setClip(0, 0, this.screenWidth, this.screenHeight);

          g.drawImage(this.explosionImg1, this.missileBlastX, this.missileBlastY, 3);
        }
      }
      if (this.flyerExploding)
      {
        if (this.flyerBlastTimer > 0)
        {
          g.setClip(0, 0, this.screenWidth, this.screenHeight);

          g.drawImage(this.explosionImg0, this.flyerBlastX, this.flyerBlastY - 15, 3);
        }
        else
        {
          g.setClip(0, 0, this.screenWidth, this.screenHeight);

          g.drawImage(this.explosionImg1, this.flyerBlastX, this.flyerBlastY - 15, 3);
        }
      }
      if (this.hitShowing)
      {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);

        g.drawImage(this.hitEffectImg, this.hitX, this.hitY, 3);
      }
      int effectX = this.gunEffectX;
      int effectY = this.gunEffectY;
      if (this.gunEffectTimer > 0)
      {
        this.gunEffectTimer -= 1;

        // The timer, set to 2 by a rope hit, is counted down just before, giving step 0 then 1; on
        // step 1 the two mirrored halves move 10 px further out and switch to the second 12 px
        // frame.
        int step = 1 - this.gunEffectTimer;
        if (this.gunEffectKind > 1)
        {
          g.setClip(effectX - 19 - step * 10, effectY - 31, 12, 63);

          g.drawImage(this.gunEffectImg, effectX - 19 - step * 10 - step * 12, effectY - 31, 20);

          g.setClip(effectX + 19 + step * 10, effectY - 31, 12, 63);

          g.drawRegion(this.gunEffectImg, 0 + step * 12, 0, this.gunEffectImg.getWidth() >> 1, this.gunEffectImg.getHeight(), 2, effectX + 19 + step * 10, effectY - 31, 20);
        }
        else
        {
          g.setClip(0, 0, this.screenWidth, this.screenHeight);

          g.drawImage(this.badBallImg, effectX, effectY, 33);
        }
      }

      drawHud(g);

      // The round banner slides down 20 px per tick from y -20 at introTimer 36 and stops at mid
      // screen; the number beside it is the slice of roundNumberImg that failCount picks from
      // roundFrames.
      if (this.introTimer > 18)
      {
        int x = this.screenWidth >> 1;

        int y = (35 - this.introTimer) * 20;
        if (y >= this.screenHeight >> 1) {
          y = this.screenHeight >> 1;
        }

        g.setClip(0, 0, this.screenWidth, this.screenHeight);

        g.drawImage(this.roundImg, x, y, 3);

        x -= 32;

        int numberY = y + (this.roundImg.getHeight() >> 1);

        byte fails = this.failCount;
        int numberHeight = this.roundFrames[(fails + 1)] - this.roundFrames[fails];

        g.setClip(x, numberY - numberHeight, this.roundNumberImg.getWidth(), numberHeight);

        g.drawImage(this.roundNumberImg, x, numberY - numberHeight - this.roundFrames[fails], 20);
      }
      else if (this.introTimer > 0)
      {
        int x = this.screenWidth >> 1;

        // The start banner comes in from y -120 at introTimer 18, reaches y 0 at 12, and stops at
        // mid screen.
        int y = (12 - this.introTimer) * 20;
        if (y >= this.screenHeight >> 1) {
          y = this.screenHeight >> 1;
        }

        g.setClip(0, 0, this.screenWidth, this.screenHeight);

        g.drawImage(this.startImg, x, y, 3);
      }

      // The result banner slides the same way from y -100 at endTimer 0. update() has already
      // raised round, so a win with round 3 shows the finish image, as does a loss at three fails.
      if ((this.roundOver) && (this.endTimer < 35))
      {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);

        int x = this.screenWidth >> 1;
        int y = (this.endTimer - 5) * 20; if (y >= this.screenHeight >> 1) y = this.screenHeight >> 1;

        if (this.roundWon)
        {
          if (this.round >= 3)
          {
            g.drawImage(this.finishImg, x, y, 3);
          }
          else
          {
            g.drawImage(this.clearImg, x, y, 3);
          }
        }
        else if (this.failCount < 3)
        {
          if (this.timeUp)
          {
            g.drawImage(this.timeUpImg, x, y, 3);
          }
          else
          {
            g.drawImage(this.failImg, x, y, 3);
          }
        }
        else
        {
          g.drawImage(this.finishImg, x, y, 3);
        }
      }

      if (this.timeLeft < 0) this.timeLeft = 0;

      // Units of 60 ms times 6 give hundredths, and the clock packs minutes * 10000 + seconds *
      // 100 + hundredths: 1000 units is 6000 hundredths, i.e. 1 minute 0 seconds, packed as 10000.
      int time = this.timeLeft * 60 / 10;

      int hundredths = 0 + time % 100;

      int seconds = time / 100;
      int clock = hundredths + seconds % 60 * 100 + seconds / 60 * 10000;

      DrawTools.drawNumber(g, this.timeNumberImg, clock, 12, 5, this.timeFormat, 0, this.screenWidth - 2, this.screenHeight - 2, 40);

      int top = 35;
      int left = 15;

      g.setClip(0, 0, this.screenWidth, this.screenHeight);

      g.drawImage(this.nameImg, left, top, 20);

      g.drawImage(this.healthBarImg, left + 35, top + 6, 20);

      g.setColor(16711680);

      // The bar's length in pixels equals health.
      g.fillRect(left + 38, top + 9, this.health, 5);
      // The back button blinks, shown for 6 frames and hidden for 6.
      if (this.frame / 6 % 2 == 0)
      {
        this.canvas.drawBackButton(g);
        return;
      }
      break;
    }
    case 2:
      this.canvas.drawMenu(g, this.gridImg);
      return;
    case 3:
      // The high-score state redraws the frozen field behind the table.
      drawBackground(g);

      this.playerSprite.paint(g, this.playerX >> 8, this.playerY >> 8, false, false);

      drawHud(g);

      this.canvas.drawHiscore(g);
      return;
    case 4:
      this.canvas.drawInfo(g);
      break;
    default:
      return;
    }
  }

  /**
   * Routes the last key by state; cases 1 and 3 return before the final line, so only cases 2 and
   * 4 clear lastKey here.
   */
  public final void handleInput()
  {
    switch (this.state)
    {
    case 1:
      // In play one key opens the menu; otherwise the player moves only after the intro, while the
      // round runs and while the sprite is in a pose from 0 to 8, so firing and hurt poses lock
      // movement.
      if (this.canvas.lastKey == -7)
      {
        this.state = 2;
      }
      else
        if ((this.started) && (!this.roundOver) && 
          (this.playerSprite.sequence <= 8))
          movePlayer();
      return;
    case 2:
      this.canvas.handleMenuKey();
      break;
    case 3:
      // Any of three keys leaves the high-score table; exitIfPending() then performs the switch,
      // and storyMode picks which nextState follows.
      if ((this.canvas.lastKey == -7) || (this.canvas.lastKey == -5) || (this.canvas.lastKey == 53))
      {
        this.canvas.exitPending = true;
        if (this.canvas.storyMode)
          this.canvas.nextState = 11;
        else
          this.canvas.nextState = 3;
      }
      return;
    case 4:
      // The key that opens the menu in play returns to play from the info page; two other key
      // pairs scroll a page back or forward.
      if (this.canvas.lastKey == -7)
        this.state = 1;
      else if ((this.canvas.lastKey == -1) || (this.canvas.lastKey == 50))
        DrawTools.scrollPage(-1);
      else if ((this.canvas.lastKey == -2) || (this.canvas.lastKey == 56))
      {
        DrawTools.scrollPage(1);
      }
      break;
    default:
      return;
    }
    this.canvas.lastKey = 0;
  }

  /**
   * Option 0 returns to play and option 1 opens the info page; any other option leaves the state
   * as it is.
   */
  public final void menuSelected(int option)
  {
    if (option == 0)
      this.state = 1;
    else if (option == 1)
      this.state = 4;
  }

  /**
   * Draws the scenery and four drifting clouds. Each cloud's x is frame divided by its own rate,
   * wrapped modulo screenWidth plus the cloud's width so it fully leaves one side before coming
   * back; the cloud0 copies move right from the left edge and the cloud1 copies move left from the
   * right edge.
   */
  private void drawBackground(Graphics g)
  {
    g.setClip(0, 0, this.screenWidth, this.screenHeight);

    int tileWidth = this.bg0Img.getWidth();

    int tileHeight = this.bg0Img.getHeight();
    // Enough bg0 tiles to cover the width, rounding up.
    for (int i = 0; i < (this.screenWidth + tileWidth - 1) / tileWidth; i++)
    {
      g.drawImage(this.bg0Img, i * tileWidth, this.screenHeight, 36);
    }

    // horizon lies 54 px below the top of the bg0 tiles; the sky colour fills down to 10 px above
    // it.
    int horizon = this.screenHeight - tileHeight + 54;

    g.setColor(3197176);

    g.fillRect(0, 0, this.screenWidth, horizon - 10);

    g.drawImage(this.cloud0Img, this.frame / 4 % (this.screenWidth + this.cloud0Img.getWidth()), 20, 24);

    g.drawImage(this.cloud1Img, this.screenWidth - this.frame / 2 % (this.screenWidth + this.cloud1Img.getWidth()), 12, 20);

    g.drawImage(this.cloud0Img, this.frame / 6 % (this.screenWidth + this.cloud0Img.getWidth()), 62, 24);

    g.drawImage(this.cloud1Img, this.screenWidth - this.frame / 3 % (this.screenWidth + this.cloud1Img.getWidth()), 45, 20);

    g.drawImage(this.tree1Img, 0, horizon - 31, 36);

    int flagBase = horizon - 15;

    int flagTop = flagBase - 60;

    g.setClip(0, 0, this.screenWidth, this.screenHeight);

    g.drawImage(this.flagImg, 22, flagTop, 20);

    g.drawImage(this.flagLineImg, 22 + 7, flagTop + 25, 20);

    g.drawImage(this.tree0Img, this.screenWidth - 4, horizon - 28, 40);

    g.drawImage(this.balloonImg, this.screenWidth - 6, horizon - 34, 40);

    g.drawImage(this.groundImg, 0, horizon, 36);

    // The ground image is drawn at the left edge and again mirrored at the right edge.
    g.drawRegion(this.groundImg, 0, 0, this.groundImg.getWidth(), this.groundImg.getHeight(), 2, this.screenWidth, horizon, 40);

    g.drawImage(this.bush1Img, -(this.bush1Img.getWidth() >> 1), horizon, 36);

    g.drawImage(this.bg1Img, 12, horizon + 12, 36);

    g.drawImage(this.bush1Img, this.screenWidth + 4, horizon, 40);

    g.drawImage(this.wallImg, this.screenWidth + 4, horizon + 14, 40);
  }

  /**
   * Draws score and the stored best for this screen at the top, then the foreground bushes along
   * the bottom as three clipped slices of bush0Img; the clip is left at the full screen.
   */
  private void drawHud(Graphics g)
  {
    int bottom = this.screenHeight;

    g.setClip(0, 0, this.screenWidth, this.screenHeight);

    g.drawImage(this.scoreLabelImg, 2, 2, 20);

    g.drawImage(this.bestLabelImg, (this.screenWidth >> 1) + 2, 2, 20);

    DrawTools.drawNumber(g, this.numberImg, this.score, 10, 5, null, 0, this.scoreLabelImg.getWidth() + 3, this.scoreLabelImg.getHeight(), 36);

    DrawTools.drawNumber(g, this.numberImg, this.canvas.scores[(this.canvas.screenId - 3)], 10, 5, null, 0, (this.screenWidth >> 1) + this.scoreLabelImg.getWidth() + 3, this.bestLabelImg.getHeight(), 36);

    g.setClip(-37, bottom - 29, 92, 29);

    g.drawImage(this.bush0Img, -37, bottom, 36);

    g.setClip(75, bottom - 29, 46, 29);

    g.drawImage(this.bush0Img, -17, bottom, 36);

    g.setClip(131, bottom - 29, 92, 29);

    g.drawImage(this.bush0Img, 131, bottom, 36);

    g.setClip(0, 0, this.screenWidth, this.screenHeight);
  }

  /**
   * Creates each image only while it is still null, so a repeat call fills only gaps. An exception
   * stops loading at that image and is only printed, leaving the later images null.
   */
  private void loadResources()
  {
    try
    {
      if (this.tree0Img == null)
        this.tree0Img = Image.createImage("/tree0.png");
      if (this.tree1Img == null)
        this.tree1Img = Image.createImage("/tree1.png");
      if (this.bush0Img == null)
        this.bush0Img = Image.createImage("/bush0.png");
      if (this.bush1Img == null)
        this.bush1Img = Image.createImage("/bush1.png");
      if (this.cloud0Img == null)
        this.cloud0Img = Image.createImage("/cloud0.png");
      if (this.cloud1Img == null)
        this.cloud1Img = Image.createImage("/cloud1.png");
      if (this.flagLineImg == null)
        this.flagLineImg = Image.createImage("/flagline.png");
      if (this.flagImg == null)
        this.flagImg = Image.createImage("/flag0.png");
      if (this.bg0Img == null)
        this.bg0Img = Image.createImage("/bg0.png");
      if (this.bg1Img == null)
        this.bg1Img = Image.createImage("/bg1.png");
      if (this.wallImg == null)
        this.wallImg = Image.createImage("/wall.png");
      if (this.gridImg == null)
        this.gridImg = Image.createImage("/grid.png");
      if (this.healthBarImg == null)
        this.healthBarImg = Image.createImage("/guanyu/41.png");
      if (this.nameImg == null)
        this.nameImg = Image.createImage("/zyblname.png");
      if (this.ballImg == null)
        this.ballImg = Image.createImage("/zyball.png");
      if (this.explosionImg0 == null)
        this.explosionImg0 = Image.createImage("/zyexplored0.png");
      if (this.explosionImg1 == null)
        this.explosionImg1 = Image.createImage("/zyexplored1.png");
      if (this.gunHeadImg == null)
        this.gunHeadImg = Image.createImage("/zygunhead.png");
      if (this.bulletImg == null)
        this.bulletImg = Image.createImage("/zygunhead0.png");
      if (this.hitEffectImg == null)
        this.hitEffectImg = Image.createImage("/zyhiteffect.png");
      if (this.gunEffectImg == null)
        this.gunEffectImg = Image.createImage("/zyguneffect.png");
      if (this.balloonImg == null)
        this.balloonImg = Image.createImage("/zyballoon.png");
      if (this.lightImg == null)
        this.lightImg = Image.createImage("/zylight.png");
      if (this.groundImg == null)
        this.groundImg = Image.createImage("/zybg.png");
      if (this.flyerImg == null)
        this.flyerImg = Image.createImage("/zyfly.png");
      if (this.missileImg == null)
        this.missileImg = Image.createImage("/zymissile.png");

      if (this.awardImg == null)
        this.awardImg = Image.createImage("/zyaward.png");
      if (this.hitEffectImg == null)
        this.hitEffectImg = Image.createImage("/zyhiteffect.png");
      if (this.scoreLabelImg == null)
        this.scoreLabelImg = Image.createImage("/huangzhong/21.png");
      if (this.bestLabelImg == null)
        this.bestLabelImg = Image.createImage("/huangzhong/20.png");
      if (this.numberImg == null)
        this.numberImg = Image.createImage("/mcnum.png");
      if (this.timeNumberImg == null)
        this.timeNumberImg = Image.createImage("/huangzhong/23.png");
      if (this.roundImg == null)
        this.roundImg = Image.createImage("/zyround.png");
      if (this.startImg == null)
        this.startImg = Image.createImage("/zystart.png");
      if (this.finishImg == null)
        this.finishImg = Image.createImage("/huangzhong/26.png");
      if (this.failImg == null)
        this.failImg = Image.createImage("/zyfail.png");
      if (this.timeUpImg == null)
        this.timeUpImg = Image.createImage("/huangzhong/27.png");
      if (this.clearImg == null)
        this.clearImg = Image.createImage("/huangzhong/25.png");
      if (this.badBallImg == null)
        this.badBallImg = Image.createImage("/zybadball.png");
      if (this.roundNumberImg == null)
        this.roundNumberImg = Image.createImage("/hisnumber.png");
      if (this.playerImg == null)
        this.playerImg = Image.createImage("/zyplayer.png");
    }
    catch (Exception e)
    {
      System.out.println("loadZhaoRes():" + e);
    }
  }

  /**
   * One tick of player control. Left or right first cancel speed in the other direction, and the
   * clamp before the step lets the speed reach 2560: 0, 512, ..., 2048, 2560, then clamped to 2048
   * and raised to 2560 again. With neither direction nor the fire key the speed falls by 512
   * toward 0; the fire key stops the player and starts a rope shot.
   */
  private void movePlayer()
  {
    try
    {
      if (this.canvas.keyLeft)
      {
        if (this.playerSpeed > 0) this.playerSpeed = 0;
        if (this.playerSpeed < -2048) this.playerSpeed = -2048;
        this.playerSpeed -= 512;
        this.facing = 0;
      }
      else if (this.canvas.keyRight)
      {
        if (this.playerSpeed < 0) this.playerSpeed = 0;
        if (this.playerSpeed > 2048) this.playerSpeed = 2048;
        this.playerSpeed += 512;
        this.facing = 1;
      }
      else if ((this.canvas.lastKey != -5) && (this.canvas.lastKey != 53))
      {
        if (this.playerSpeed > 0)
        {
          this.playerSpeed -= 512;
          if (this.playerSpeed < 0) this.playerSpeed = 0;
        }
        else if (this.playerSpeed < 0)
        {
          this.playerSpeed += 512;
          if (this.playerSpeed > 0) this.playerSpeed = 0;
        }
      }
      else
      {
        this.playerSpeed = 0;
        this.shotLength = 0;
        // Each new shot sets shotSpeed positive again; fireGun() leaves it negative after the
        // retract.
        this.shotSpeed = this.shotSpeeds[this.weapon];
        this.shotWeapon = this.weapon;

        // Firing poses are 9 and 10 for weapon 0, 11 and 12 for weapon 1, 13 and 14 for weapon 2,
        // the range update() hands to fireGun().
        int sequence = 2 * this.weapon + this.facing + 9;
        this.playerSprite.setSequence(sequence, 0);

        if (this.weapon == 1)
        {
          // the second weapon also fires two bullets sideways
          this.bullets = new int[2][7];

          // side goes -1 then +1, so the first bullet flies left and the second right.
          int side = 1;
          for (int i = 0; i < this.bullets.length; i++)
          {
            side = -side;

            // State 0 marks a live bullet for updateGunBullets() and paint2().
            this.bullets[i][0] = 0;
            // Bullets start 10 px each side of the gun tip (plus 3) and 46 px above the feet; x
            // speed is a quarter of the shot speed, 30 >> 2 = 7 right and -30 >> 2 = -8 left, and
            // both rise 30 px per tick.
            this.bullets[i][1] = (this.playerX >> 8) + this.gunOffsets[(2 * this.weapon + this.facing)] + 3 + side * 10;

            this.bullets[i][2] = ((this.playerY >> 8) - 56 + 10);

            this.bullets[i][5] = (side * this.shotSpeeds[this.weapon] >> 2);
            this.bullets[i][6] = (-this.shotSpeeds[this.weapon]);
          }
        }
      }
      int sequence;
      // The walk pose for the current weapon and facing is set only while moving, from a pose
      // between 0 and 8, and only when it differs from the current one.
      if (((sequence = this.playerSprite.sequence) <= 8) && (this.playerSpeed != 0) && 
        (sequence != 3 * this.weapon + this.facing + 1))
      {
        int walkSequence = 3 * this.weapon + this.facing + 1;
        this.playerSprite.setSequence(walkSequence, 0);
      }
      // Position is clamped to 0 through screenWidth in fixed point; the speed itself is kept at
      // the edge.
      this.playerX += this.playerSpeed;
      if (this.playerX > this.screenWidth << 8)
      {
        this.playerX = (this.screenWidth << 8);
        return;
      }
      if (this.playerX < 0)
      {
        this.playerX = 0;
        return;
      }
    }
    catch (Exception e)
    {
      System.out.println("moveEngine():" + e);
    }
  }
}
