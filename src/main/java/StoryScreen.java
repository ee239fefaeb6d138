/*
 * Drives a front-end screen whose behaviour is chosen by the byte state: a timed load step, a
 * side-scrolling menu, chapter story dialogue, role details, paged text pages, a cover page, a
 * team score table and two exit screens. The host calls update() once per tick to count frames and
 * run the load and countdown timers, paint2() to draw, and handleInput() to act on game.lastKey.
 * paint2() also changes state in the menu: it steps the scroll animation and rewrites the parallax
 * layer bases, so scroll speed follows the paint rate. Confirming a role sets game.exitPending,
 * and exitIfPending() then replaces this screen with the one whose id is the role id.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScreen implements Screen
{
  private GameCanvas game = null;
  private final int screenWidth = GameCanvas.screenWidth;
  private final int screenHeight = GameCanvas.screenHeight;
  /**
   * Copied from the screen size in the constructor; the menu and the text pages lay out against
   * these, while the story and role states use screenWidth and screenHeight.
   */
  private int viewWidth;
  private int viewHeight;
  /**
   * Counts update() calls and is reset when the menu is built. Shifted right by 2 it drives
   * four-frame sprite animation, and taken modulo 6 it drives the blinking of prompts and the page
   * arrow.
   */
  private int frameCount = 0;
  /**
   * Picks the branch in update(), paint2() and handleInput(): 0 loading, 1 scrolling menu, 2
   * chapter story, 3 role details, 5 to 7 text pages, 10 cover, 11 team scores, 15 exit question
   * and 16 closing screen; 9 has a branch only in handleInput().
   */
  private byte state = 0;
  /**
   * Menu code acted on by the select key in state 1. It is set from cycleOrder[cycleIndex] when a
   * scroll passes its half-way mark and when key -7 leaves states 2, 3, 5, 6 or 7.
   */
  private byte menuChoice = 0;
  private boolean selectionDone = false;
  /**
   * Set once the last story page of a chapter below 5 is confirmed and the role help text replaces
   * the story; the next confirm then asks for the screen switch.
   */
  private boolean dialogOpen = false;
  /**
   * Set after the last page of chapter 5 or 6, when the closing image slides in; cleared when
   * story mode is started again from the menu.
   */
  private boolean resultShown = false;
  /**
   * Slide-in timer: update() decrements it in state 2 while it is not negative. Set to 18, it
   * reaches -1 after 19 updates, and only then does a key leave the screen.
   */
  private int countdown = -1;
  /**
   * Menu codes in scroll order. Each code is also the row of its label in the images[3] strip,
   * whose rows are 18 pixels high.
   */
  private final byte[] cycleOrder = { 0, 1, 2, 5, 6, 7, 8 };
  private byte cycleIndex = 0;
  private final byte[] extraOptions = { 7, 8, 9 };
  private final byte[] altOptions = { 8, 9 };
  /**
   * Set to altOptions during loading; menu choices 0 and 1 read it, so it must be set before the
   * menu accepts input.
   */
  private byte[] menuOptions = null;
  private byte dialogSelect = 0;
  /**
   * Story chapter 0 to 6, read from game.highestLevel when loading ends. It picks the storyData
   * row and, only while it is at most 4, an entry of roleMapIndices.
   */
  private byte chapter = 0;
  /**
   * Speaker code 0 to 6 seen last in the story text; -1 until a known speaker appears.
   */
  private int lastAnswer = -1;
  /**
   * Index of the current (portrait, frame) pair in storyData[chapter]; -1 means no portrait has
   * been chosen yet.
   */
  private int answerStep = -1;
  /**
   * Bottom-left point where the story portrait is drawn, recomputed on each story paint.
   */
  private int textX = 0;
  private int textY = 0;
  private int selectionIndex = 0;
  /**
   * Y of the top picture in the story state; the message box starts 2 pixels below the picture and
   * ends topMargin above the screen bottom.
   */
  private int topMargin = 32;
  private int subIndex = 0;
  /**
   * Same role as topMargin, for the role details state.
   */
  private int bottomMargin = 16;
  private int fontHeight = GameCanvas.font.getHeight();
  /**
   * Role id from 3 to 7. The id minus 3 indexes roleCoords, titles and game.helpKeys, and the id
   * itself is passed to createScreen by exitIfPending().
   */
  private byte currentRole;
  /**
   * Position in roleIds of the role shown in state 3; the left and right keys move it with
   * wrap-around.
   */
  private byte roleIndex;
  /**
   * Order in which the left and right keys cycle through the role ids in state 3.
   */
  private byte[] roleIds =
  {
    3, 
    4, 
    7, 
    5, 
    6
  };
  /**
   * Role titles, indexed by role id minus 3.
   */
  private String[] titles =
  {
    "\u5feb\u5200\u65a9\u4e71\u9ebb", 
    "\u98de\u9a91\u5c04\u7389\u76cf", 
    "\u5355\u81c2\u6311\u98de\u5175", 
    "\u8d64\u818a\u629b\u91d1\u9f0e", 
    "\u767e\u9e1f\u671d\u51e4\u67aa"
  };
  /**
   * Role id tied to each of chapters 0 to 4; it places the chapter's animated marker and names the
   * role offered when the chapter's story ends.
   */
  private final byte[] roleMapIndices =
  {
    3, 
    6, 
    7, 
    5, 
    4
  };
  /**
   * Top-left corner of each role's 53 by 56 animation frame on the top picture, indexed by role id
   * minus 3.
   */
  private int[][] roleCoords =
  {
    {
      20, 
      85
    }, 
    {
      17, 
      0
    }, 
    {
      183, 
      75
    }, 
    {
      110, 
      32
    }, 
    {
      163, 
      3
    }
  };
  /**
   * Menu scroll position in pixels, with no bounds; each layer takes its own fraction of it to
   * produce parallax.
   */
  private int scrollPos = 0;
  /**
   * Not a speed: a running target for scrollPos that moves 24 pixels per frame while a scroll
   * runs, with scrollPos stepping toward it.
   */
  private int scrollVel = 0;
  /**
   * Base x of each repeating sprite. paint2() shifts a base by a whole wrap distance once its
   * sprite leaves the view, so a few sprites cover an endless scroll in either direction.
   */
  private int[] farLayerX = new int[3];
  private int[] midLayerX = new int[2];
  private int[] nearLayerX = new int[2];
  private int[] hillLayerX = new int[2];
  private int[] treeLayerX = new int[2];
  private int[] flagLayerX = new int[3];
  private int[] cartX = new int[2];
  /**
   * scrollPos at the start of the current scroll; the offset from it decides when the menu item
   * changes and when the scroll ends.
   */
  private int scrollTarget = 0;
  /**
   * Slot 0 is non-zero while a scroll runs, and menu keys are ignored then; slot 1 holds the
   * direction, 1 for the right key and 2 for the left key.
   */
  private int[] scrollState = new int[2];
  /**
   * cover0 to cover5 in slots 0 to 5: 0 the cover page, 1 the moving body carrying the menu label,
   * 2 two 21-pixel side pieces, 3 the label strip, 4 the picture at the top of the story and role
   * states, 5 the strip of 53-pixel role animation frames.
   */
  private Image[] images = new Image[6];
  private Image bgFar = null;
  private Image bgNear = null;
  private Image bushA = null;
  private Image bushB = null;
  private Image flagA = null;
  private Image flagB = null;
  private Image flagLine = null;
  private Image hillImage = null;
  private Image houseA = null;
  private Image houseB = null;
  private Image treeA = null;
  private Image treeB = null;
  private Image wallImage = null;
  private Image cloudA = null;
  private Image cloudB = null;
  /**
   * Static, so it is loaded once and shared by all instances; used as the frame of every message
   * box.
   */
  private static Image msgFrame = null;
  private static Image backImage = null;
  private Image arrowImage = null;
  private Image guanHead = null;
  private Image maHead = null;
  private Image huangHead = null;
  private Image zhangHead = null;
  private Image liuHead = null;
  private Image teamScoreA = null;
  private Image teamScoreB = null;
  private Image teamNumImg = null;
  private Image teamOverImg = null;
  private Font font = null;
  /**
   * RGB colour of headings and boxed text.
   */
  private int textColor = 6826064;

  // Per chapter: pairs of (portrait, frame), advanced each time the speaker changes
  private int[][] storyData =
  {
    { 0, 2, 1, 0 }, 
    { 0, 2, 2, 1 }, 
    { 0, 2, 3, 0, 0, 1 }, 
    { 0, 2, 3, 1, 0, 1 }, 
    { 0, 2, 4, 0 }, 
    { 0, 2, 1, 0, 2, 1, 3, 0, 3, 1, 4, 0, 0, 2 }, 
    { 0, 1, 1, 2, 2, 0, 3, 0, 3, 1, 4, 1, 0, 0 } };

  /**
   * Puts every parallax base back to its starting x and clears scrollTarget and both scroll flags;
   * the caller zeroes scrollPos and scrollVel just before, so the menu starts at rest.
   */
  private void resetLayers()
  {
    this.farLayerX[0] = -20;
    this.farLayerX[1] = 76;
    this.farLayerX[2] = 150;
    this.midLayerX[0] = 50;
    this.midLayerX[1] = 130;
    this.nearLayerX[0] = 6;
    this.nearLayerX[1] = 72;
    this.hillLayerX[0] = 38;
    this.hillLayerX[1] = 118;
    this.flagLayerX[0] = -40;
    this.flagLayerX[1] = 76;
    this.flagLayerX[2] = 140;
    this.treeLayerX[0] = 0;
    this.treeLayerX[1] = 60;
    this.cartX[0] = 51;
    this.cartX[1] = 291;
    this.scrollTarget = 0;

    for (int i = 1; i >= 0; i--)
      this.scrollState[i] = 0;
  }

  /**
   * Captures the screen size, a small plain system font and the first role id in roleIds; images
   * are loaded later, while the load state runs.
   */
  public StoryScreen(GameCanvas game) {
    this.game = game;
    this.viewWidth = GameCanvas.screenWidth;
    this.viewHeight = GameCanvas.screenHeight;
    this.font = Font.getFont(0, 0, 8);
    this.currentRole = this.roleIds[this.roleIndex];
  }

  /**
   * When a role has been confirmed (exitPending set in handleInput()), this screen's slot is released and the
   * game moves to the screen whose id is the role id.
   */
  public final void exitIfPending() {
    // The flag is cleared first so the switch happens once; slot 2 is released before the screen
    // for the role id is created and made current.
    if (this.game.exitPending) {
      this.game.exitPending = false;
      this.game.releaseScreen(2);
      this.game.createScreen(this.currentRole);
      this.game.screenId = this.currentRole;
    }
  }

  /**
   * Restarts the load sequence: update() counts progress up from 0 again, the layers are reset,
   * and loadImages() skips the images already held.
   */
  public final void show() {
    GameCanvas.progress = 0;
    this.state = 0;
  }

  /**
   * Runs once per tick; besides counting frames it only acts in state 0, the load timeline, and in
   * state 2, the slide-in countdown.
   */
  public final void update()
  {
    this.frameCount += 1;
    switch (this.state) {
    case 0:
      // progress counts updates from show(): on the 10th the menu is reset and images loaded, and
      // on the 18th, when it passes 17, loading ends.
      GameCanvas.progress += 1;
      if (GameCanvas.progress > 17) {
        this.game.soundIndex = 1;
        this.game.soundArg = -1;
        this.game.playSound();

        // The chapter and the next state come from the game. The box layout below reads images[4],
        // which is why images are loaded at progress 10, before this point.
        this.chapter = (byte)this.game.highestLevel;
        this.state = this.game.nextState;

        if (this.game.nextState == 2) {
          DrawTools.setBox(60, this.topMargin + this.images[4].getHeight() + 2 + 14, this.screenWidth - 14 - 60, this.screenHeight - 2 * this.topMargin - this.images[4].getHeight() - 2 - 28, 255, 0, 0);

          DrawTools.setTextWrapped(LocaleText.getString("MENU_DIALOG_" + this.chapter), false);
        }
        else if (this.game.nextState == 3) {
          DrawTools.setBox(14, this.bottomMargin + this.images[4].getHeight() + 8 + this.fontHeight, this.screenWidth - 28, this.screenHeight - 2 * this.bottomMargin - this.images[4].getHeight() - 5 - this.fontHeight - 14, 255, 0, this.textColor);

          // Help text for the current role, keyed by role id minus 3.
          String key = this.game.helpKeys[(this.currentRole - 3)];
          String text = LocaleText.getString(key);
          DrawTools.setText(text);
        }

      }
      else if (GameCanvas.progress == 10) {
        // Restarts the frame counter and puts the scroll at rest with scrollVel equal to
        // scrollPos, before the layer bases are reset.
        this.frameCount = (this.scrollPos = this.scrollVel = 0);

        resetLayers();
        loadImages();
        this.menuOptions = this.altOptions;
      }
      break;
    case 2:
      // Falls through into case 1 and returns.
      if (0 <= this.countdown) this.countdown -= 1;
    case 1:
      return;
    case 3:
      return;
    case 4:
    case 5:
      return;
    }
  }

  /**
   * Draws the current state. In state 1 it also steps the scroll and moves layer bases, so it must
   * run once per frame for the menu to animate.
   */
  public final void paint2(Graphics g)
  {
    switch (this.state) {
    case 0:
      GameCanvas.drawProgressBar(g);
      break;
    case 1:
      // Ease the menu scroll towards the next item and pick it up half way
      if (this.scrollState[0] != 0) {
        // The step is the gap from scrollPos to scrollVel. Starting at rest with both at 0, the
        // first frame moves nothing and scrollVel becomes 24; each later frame moves 24, so the
        // offset is 24, 48, 72 and then 96 on the fifth frame.
        int step = this.scrollVel - this.scrollPos;
        int oldScrollVel = this.scrollVel;
        // Only when the gap is larger in size than scrollVel is it replaced: by 24 in the gap's
        // direction, or by scrollVel plus 24 when scrollVel already points that way. The
        // subtraction before only decides that sign.
        if (Math.abs(step) > Math.abs(oldScrollVel)) {
          if ((oldScrollVel != 0) && (step / oldScrollVel > 0))
            step -= oldScrollVel;
          if (step > 0) {
            step = 24;
            if (oldScrollVel > 0) step = oldScrollVel + 24;
          }
          else {
            step = -24;
            if (oldScrollVel < 0) step = oldScrollVel - 24; 
          }
        }
        this.scrollPos += step;

        if (this.scrollState[1] == 1) {
          // scrollVel keeps moving ahead while the offset is below twice the view width; the block
          // further down ends the scroll at one view width, before that limit.
          if (this.scrollPos - this.scrollTarget <= this.viewWidth << 1) {
            if (this.scrollPos - this.scrollTarget < this.viewWidth << 1) {
              this.scrollVel += 24;
            }

            // The item changes once, when the offset equals exactly 96; this exact test relies on
            // the offset moving in 24-pixel steps. cycleIndex wraps from the last entry back to 0.
            if (this.scrollPos - this.scrollTarget == 96) {
              this.cycleIndex = (byte)(this.cycleIndex + 1); if (this.cycleIndex >= this.cycleOrder.length) this.cycleIndex = 0;
              this.menuChoice = this.cycleOrder[this.cycleIndex];
            }

            // After one full view width the new position becomes the base for the next scroll, and
            // both scroll flags are cleared so handleInput() will accept arrow keys again.
            if (this.scrollPos - this.scrollTarget >= this.viewWidth) {
              this.scrollPos = (this.scrollTarget = this.scrollPos);
              this.scrollState[0] = (this.scrollState[1] = 0);
            }
          }
        }
        else if (this.scrollState[1] == 2) {
          // Mirror of the right-hand case: scrollVel moves back 24 per frame, the item steps back
          // at -96 with wrap to the last entry, and the scroll ends at minus one view width.
          if (this.scrollPos - this.scrollTarget >= -(this.viewWidth << 1)) {
            if (this.scrollPos - this.scrollTarget > -(this.viewWidth << 1)) {
              this.scrollVel -= 24;
            }

            if (this.scrollPos - this.scrollTarget == -96) {
              this.cycleIndex = (byte)(this.cycleIndex - 1); if (this.cycleIndex < 0) this.cycleIndex = (byte)(this.cycleOrder.length - 1);
              this.menuChoice = this.cycleOrder[this.cycleIndex];
            }

            if (this.scrollPos - this.scrollTarget <= -this.viewWidth) {
              this.scrollPos = (this.scrollTarget = this.scrollPos);
              this.scrollState[0] = (this.scrollState[1] = 0);
            }
          }
        }
      }

      // Sky over the top 150 pixels, then the layers from back to front. Speeds as fractions of
      // scrollPos: clouds 1/4, hills 1/3, treeA and bushB 3/4, flags, houses and bgFar 2/3, and
      // bgNear, treeB, carts and bushA full speed.
      g.setColor(3197177);
      g.setClip(0, 0, this.viewWidth, this.viewHeight);
      g.fillRect(0, 0, this.viewWidth, 150);
      // Cloud x is its base minus a quarter of scrollPos. When not scrolling left and the cloud is
      // more than its 52-pixel width past the left edge, the base jumps ahead by 1.5 view widths;
      // when scrolling left and it is past the right edge, it jumps back by the same amount. Each
      // layer below follows this pattern.
      int x = this.farLayerX[0] - (this.scrollPos >> 2);
      if (this.scrollState[1] != 2)
        this.farLayerX[0] = (x >= -52 ? this.farLayerX[0] : this.farLayerX[0] + (this.viewWidth + (this.viewWidth >> 1)));
      else {
        this.farLayerX[0] = (x <= this.viewWidth + 52 ? this.farLayerX[0] : this.farLayerX[0] - (this.viewWidth + (this.viewWidth >> 1)));
      }
      if ((x >= -52) && (x <= this.viewWidth)) {
        g.setClip(x, 25, 52, 26);
        g.drawImage(this.cloudA, x, 25, 20);
      }

      x = this.farLayerX[1] - (this.scrollPos >> 2);
      if (this.scrollState[1] != 2)
        this.farLayerX[1] = (x >= -39 ? this.farLayerX[1] : this.farLayerX[1] + (this.viewWidth + (this.viewWidth >> 1)));
      else {
        this.farLayerX[1] = (x <= this.viewWidth + 39 ? this.farLayerX[1] : this.farLayerX[1] - (this.viewWidth + (this.viewWidth >> 1)));
      }
      if ((x >= -39) && (x <= this.viewWidth)) {
        g.setClip(x, 55, 39, 20);
        g.drawImage(this.cloudB, x, 55, 20);
      }

      x = this.farLayerX[2] - (this.scrollPos >> 2);
      if (this.scrollState[1] != 2)
        this.farLayerX[2] = (x >= -52 ? this.farLayerX[2] : this.farLayerX[2] + (this.viewWidth + (this.viewWidth >> 1)));
      else {
        this.farLayerX[2] = (x <= this.viewWidth + 52 ? this.farLayerX[2] : this.farLayerX[2] - (this.viewWidth + (this.viewWidth >> 1)));
      }
      if ((x >= -52) && (x <= this.viewWidth)) {
        g.setClip(x, 25, 52, 26);
        g.drawImage(this.cloudA, x, 25, 20);
      }

      // bgNear repeats every 72 pixels from x = -(scrollPos % 72). Java keeps the sign of
      // scrollPos in the remainder, so x can be positive: with scrollPos -30, x is 30, and the
      // extra tile drawn at x - 72 = -42 covers the gap at the left edge.
      x = 0 - this.scrollPos % 72;
      int y = this.viewHeight - 202;
      while ((x >= -72) && (x <= this.viewWidth)) {
        g.setClip(x, y, 72, 202);
        g.drawImage(this.bgNear, x, y, 20);
        g.setClip(x - 72, y, 72, 202);
        g.drawImage(this.bgNear, x - 72, y, 20);

        x += 72;
      }

      // Hills repeat every 176 pixels at a third of the scroll speed, with the same extra tile on
      // the left.
      x = 0 - this.scrollPos / 3 % 176;
      while ((x >= -176) && (x <= this.viewWidth)) {
        g.setClip(x, 78, 176, 72);
        g.drawImage(this.hillImage, x, 78, 20);
        g.setClip(x - 176, 78, 176, 72);
        g.drawImage(this.hillImage, x - 176, 78, 20);

        x += 176;
      }

      x = this.midLayerX[0] - (this.scrollPos * 3 >> 2);
      if (this.scrollState[1] != 2)
        this.midLayerX[0] = (x >= -30 ? this.midLayerX[0] : this.midLayerX[0] + (this.viewWidth + (this.viewWidth >> 1)));
      else {
        this.midLayerX[0] = (x <= this.viewWidth + 30 ? this.midLayerX[0] : this.midLayerX[0] - (this.viewWidth + (this.viewWidth >> 1)));
      }
      if ((x >= -30) && (x <= this.viewWidth)) {
        g.setClip(x, 104, 30, 45);
        g.drawImage(this.treeA, x, 104, 20);
      }

      x = this.midLayerX[1] - this.scrollPos;
      if (this.scrollState[1] != 2)
        this.midLayerX[1] = (x >= -31 ? this.midLayerX[1] : this.midLayerX[1] + (this.viewWidth + (this.viewWidth >> 1)));
      else {
        this.midLayerX[1] = (x <= this.viewWidth + 31 ? this.midLayerX[1] : this.midLayerX[1] - (this.viewWidth + (this.viewWidth >> 1)));
      }
      if ((x >= -31) && (x <= this.viewWidth)) {
        g.setClip(x, 92, 31, 60);
        g.drawImage(this.treeB, x, 92, 20);
      }

      // bushB repeats every 48 pixels at three quarters speed; each pass draws at x, x - 48 and x
      // - 96 to keep the left edge covered.
      x = 0 - (this.scrollPos * 3 >> 2) % 48;
      y = 134;
      while ((x >= -48) && (x <= this.viewWidth)) {
        g.setClip(x, y, 48, 19);
        g.drawImage(this.bushB, x, 134, 20);
        g.setClip(x - 48, y, 48, 19);
        g.drawImage(this.bushB, x - 48, 134, 20);
        g.setClip(x - 96, y, 48, 19);
        g.drawImage(this.bushB, x - 96, 134, 20);

        x += 48;
      }

      // Each flag is a 7-pixel pole from y 120, set 6 pixels in, with the 21 by 25 flag drawn
      // above it from y 100.
      x = this.hillLayerX[0] - (this.scrollPos << 1) / 3;
      if (this.scrollState[1] != 2)
        this.hillLayerX[0] = (x >= -21 ? this.hillLayerX[0] : this.hillLayerX[0] + this.viewWidth + (this.viewWidth >> 1));
      else {
        this.hillLayerX[0] = (x <= this.viewWidth + 21 ? this.hillLayerX[0] : this.hillLayerX[0] - (this.viewWidth + (this.viewWidth >> 1)));
      }
      if ((x >= -21) && (x <= this.viewWidth)) {
        g.setClip(x + 6, 120, 7, 35);
        g.drawImage(this.flagLine, x + 6, 120, 20);
        g.setClip(x, 100, 21, 25);
        g.drawImage(this.flagA, x, 100, 20);
      }

      x = this.hillLayerX[1] - (this.scrollPos << 1) / 3;
      if (this.scrollState[1] != 2)
        this.hillLayerX[1] = (x >= -21 ? this.hillLayerX[1] : this.hillLayerX[1] + this.viewWidth + (this.viewWidth >> 1));
      else {
        this.hillLayerX[1] = (x <= this.viewWidth + 21 ? this.hillLayerX[1] : this.hillLayerX[1] - (this.viewWidth + (this.viewWidth >> 1)));
      }
      if ((x >= -21) && (x <= this.viewWidth)) {
        g.setClip(x + 6, 120, 7, 35);
        g.drawImage(this.flagLine, x + 6, 120, 20);
        g.setClip(x, 100, 21, 25);
        g.drawImage(this.flagA, x, 100, 20);
      }

      x = this.treeLayerX[1] - (this.scrollPos << 1) / 3;
      if (this.scrollState[1] != 2)
        this.treeLayerX[1] = (x >= -27 ? this.treeLayerX[1] : this.treeLayerX[1] + (this.viewWidth + (this.viewWidth >> 1)));
      else {
        this.treeLayerX[1] = (x <= this.viewWidth + 27 ? this.treeLayerX[1] : this.treeLayerX[1] - (this.viewWidth + (this.viewWidth >> 1)));
      }
      if ((x >= -27) && (x <= this.viewWidth)) {
        g.setClip(x, 138, 27, 23);
        g.drawImage(this.bgFar, x, 138, 20);
      }

      x = this.nearLayerX[0] - (this.scrollPos << 1) / 3;
      if (this.scrollState[1] != 2)
        this.nearLayerX[0] = (x >= -57 ? this.nearLayerX[0] : this.nearLayerX[0] + (this.viewWidth + (this.viewWidth >> 1)));
      else {
        this.nearLayerX[0] = (x <= this.viewWidth + 57 ? this.nearLayerX[0] : this.nearLayerX[0] - (this.viewWidth + (this.viewWidth >> 1)));
      }
      if ((x >= -57) && (x <= this.viewWidth)) {
        g.setClip(x, 116, 57, 48);
        g.drawImage(this.houseA, x, 116, 20);
      }

      x = this.nearLayerX[1] - (this.scrollPos << 1) / 3;
      if (this.scrollState[1] != 2)
        this.nearLayerX[1] = (x >= -57 ? this.nearLayerX[1] : this.nearLayerX[1] + (this.viewWidth + (this.viewWidth >> 1)));
      else {
        this.nearLayerX[1] = (x <= this.viewWidth + 57 ? this.nearLayerX[1] : this.nearLayerX[1] - (this.viewWidth + (this.viewWidth >> 1)));
      }
      if ((x >= -57) && (x <= this.viewWidth)) {
        g.setClip(x, 116, 57, 48);
        g.drawImage(this.houseB, x, 116, 20);
      }

      x = this.treeLayerX[0] - (this.scrollPos << 1) / 3;
      if (this.scrollState[1] != 2)
        this.treeLayerX[0] = (x >= -27 ? this.treeLayerX[0] : this.treeLayerX[0] + (this.viewWidth + (this.viewWidth >> 1)));
      else {
        this.treeLayerX[0] = (x <= this.viewWidth + 27 ? this.treeLayerX[0] : this.treeLayerX[0] - (this.viewWidth + (this.viewWidth >> 1)));
      }
      if ((x >= -27) && (x <= this.viewWidth)) {
        g.setClip(x, 144, 27, 23);
        g.drawImage(this.bgFar, x, 144, 20);
      }

      // The two carts sit 240 pixels apart at the start and wrap by two view widths instead of
      // 1.5.
      x = this.cartX[0] - this.scrollPos;
      if (this.scrollState[1] != 2)
        this.cartX[0] = (x >= -138 ? this.cartX[0] : this.cartX[0] + (this.viewWidth << 1));
      else {
        this.cartX[0] = (x <= this.viewWidth ? this.cartX[0] : this.cartX[0] - (this.viewWidth << 1));
      }
      if ((x >= -138) && (x <= this.viewWidth)) {
        g.setClip(x, 190, 138, 84);
        g.drawImage(this.images[1], x, 190, 20);

        // While the menu is at rest the side pieces sway by (frameCount >> 2) % 4, so 0 to 3
        // pixels, changing every 4 updates. The left piece shows columns 0 to 20 of images[2]; the
        // right one, drawn 21 pixels left of its clip, shows columns 21 to 41.
        if (this.scrollState[0] == 0) {
          g.setClip(x - 17 + (this.frameCount >> 2) % 4, 227, 21, 11);
          g.drawImage(this.images[2], x - 17 + (this.frameCount >> 2) % 4, 227, 20);

          g.setClip(x + 134 - (this.frameCount >> 2) % 4, 227, 21, 11);
          g.drawImage(this.images[2], x + 134 - (this.frameCount >> 2) % 4 - 21, 227, 20);
        }

        // The label strip is placed at 223 minus the row times 18, so the 18-pixel clip shows row
        // cycleOrder[cycleIndex]. For the sound entry with sound off it is placed at 169, which is
        // 223 - 3 * 18, showing row 3 instead.
        if ((this.cycleIndex == 2) && (!this.game.soundOn)) {
          g.setClip(x + 39, 223, 62, 18);
          g.drawImage(this.images[3], x + 39, 169, 20);
        } else {
          g.setClip(x + 39, 223, 62, 18);
          g.drawImage(this.images[3], x + 39, 223 - this.cycleOrder[this.cycleIndex] * 18, 20);
        }
      }

      x = this.cartX[1] - this.scrollPos;
      if (this.scrollState[1] != 2)
        this.cartX[1] = (x >= -138 ? this.cartX[1] : this.cartX[1] + (this.viewWidth << 1));
      else {
        this.cartX[1] = (x <= this.viewWidth ? this.cartX[1] : this.cartX[1] - (this.viewWidth << 1));
      }
      if ((x >= -138) && (x <= this.viewWidth)) {
        g.setClip(x, 190, 138, 84);
        g.drawImage(this.images[1], x, 190, 20);

        if (this.scrollState[0] == 0) {
          g.setClip(x - 17 + (this.frameCount >> 2) % 4, 227, 21, 11);
          g.drawImage(this.images[2], x - 17 + (this.frameCount >> 2) % 4, 227, 20);

          g.setClip(x + 134 - (this.frameCount >> 2) % 4, 227, 21, 11);
          g.drawImage(this.images[2], x + 134 - (this.frameCount >> 2) % 4 - 21, 227, 20);
        }

        if ((this.cycleIndex == 2) && (!this.game.soundOn)) {
          g.setClip(x + 39, 223, 62, 18);
          g.drawImage(this.images[3], x + 39, 169, 20);
        } else {
          g.setClip(x + 39, 223, 62, 18);
          g.drawImage(this.images[3], x + 39, 223 - this.cycleOrder[this.cycleIndex] * 18, 20);
        }

      }

      // bushA runs along the bottom 28 pixels at full speed and wraps by two view widths.
      y = this.viewHeight - 28;
      x = this.flagLayerX[0] - this.scrollPos;
      if (this.scrollState[1] != 2)
        this.flagLayerX[0] = (x >= -92 ? this.flagLayerX[0] : this.flagLayerX[0] + (this.viewWidth << 1));
      else {
        this.flagLayerX[0] = (x <= this.viewWidth + 92 ? this.flagLayerX[0] : this.flagLayerX[0] - (this.viewWidth << 1));
      }
      if ((x >= -92) && (x <= this.viewWidth)) {
        g.setClip(x, y, 92, 29);
        g.drawImage(this.bushA, x, y, 20);
      }

      y = this.viewHeight - 28;
      x = this.flagLayerX[1] - this.scrollPos;
      if (this.scrollState[1] != 2)
        this.flagLayerX[1] = (x >= -46 ? this.flagLayerX[1] : this.flagLayerX[1] + (this.viewWidth << 1));
      else {
        this.flagLayerX[1] = (x <= this.viewWidth + 46 ? this.flagLayerX[1] : this.flagLayerX[1] - (this.viewWidth << 1));
      }
      if ((x >= -46) && (x <= this.viewWidth)) {
        g.setClip(x, y, 46, 29);
        // This middle piece shows columns 92 to 137 of bushA, the 46 pixels to the right of the
        // 92-pixel piece used by the other two.
        g.drawImage(this.bushA, x - 92, y, 20);
      }

      y = this.viewHeight - 28;
      x = this.flagLayerX[2] - this.scrollPos;
      if (this.scrollState[1] != 2)
        this.flagLayerX[2] = (x >= -92 ? this.flagLayerX[2] : this.flagLayerX[2] + (this.viewWidth << 1));
      else {
        this.flagLayerX[2] = (x <= this.viewWidth + 92 ? this.flagLayerX[2] : this.flagLayerX[2] - (this.viewWidth << 1));
      }
      if ((x >= -92) && (x <= this.viewWidth)) {
        g.setClip(x, y, 92, 29);
        g.drawImage(this.bushA, x, y, 20);
      }

      break;
    case 2:
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);

      g.drawImage(this.images[4], 0, this.topMargin, 20);

      // Animated marker of the chapter's role: roleMapIndices gives the role id, minus 3 its
      // coordinates, and the strip shifts 53 pixels per frame. Chapters 5 and 6 have none.
      // Example: chapter 1 maps to role 6, index 3, drawn at (110, topMargin + 32).
      if ((this.chapter <= 4) && (this.chapter >= 0)) {
        int indx = this.roleMapIndices[this.chapter] - 3;
        g.setClip(0 + this.roleCoords[indx][0], this.topMargin + this.roleCoords[indx][1], 53, 56);
        g.drawImage(this.images[5], 0 + this.roleCoords[indx][0] - (this.frameCount >> 2) % 4 * 53, this.topMargin + this.roleCoords[indx][1], 20);
      }

      int boxWidth = this.screenWidth;
      int boxHeight = this.screenHeight - 2 * this.topMargin - this.images[4].getHeight() - 2;
      x = 0;
      y = this.topMargin + this.images[4].getHeight() + 2;
      DrawTools.drawFrame(g, msgFrame, x, y, boxWidth, boxHeight);

      if (this.dialogOpen) {
        DrawTools.drawTextCentered(g, false, null);
      } else if (this.resultShown) {
        int margin = this.screenWidth >> 1;
        // Slide-in of the closing image: anchor 33 puts its bottom centre at (screen middle, h). h
        // grows by 20 per update as countdown falls from 18 (0, 20, 40, ...) and is capped at
        // topMargin plus half the sum of the heights of images[4] and teamOverImg.
        int h = (18 - this.countdown) * 20;
        h = h < this.topMargin + (this.images[4].getHeight() + this.teamOverImg.getHeight() >> 1) ? h : this.topMargin + (this.images[4].getHeight() + this.teamOverImg.getHeight() >> 1);

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.teamOverImg, 0 + margin, 0 + h, 33);
        // The prompt shows during frames 0 to 2 of every 6 and is centred between the box top and
        // the last text line above the screen bottom.
        if (this.frameCount % 6 / 3 == 0) {
          y = GameCanvas.font.getHeight() + 1;
          x = this.screenWidth >> 1;
          y = (this.images[4].getHeight() + 2 + this.screenHeight - y) >> 1;
          g.drawString(LocaleText.getString("anykey"), x, y, 17);
        }

      }
      else
      {
        DrawTools.drawText(g);
        // Once the page is fully typed, the arrow shows during frames 0 to 3 of every 6, anchored
        // bottom-left at 14 pixels from the right edge.
        if ((DrawTools.isFinished()) && (this.frameCount % 6 / 4 == 0)) {
          g.setClip(0, 0, this.screenWidth, this.screenHeight);
          g.drawImage(this.arrowImage, this.screenWidth - 14, this.screenHeight - this.topMargin - 22, 36);
        }

        // Maps the speaker name to a code 0 to 6; an unknown name or no speaker keeps the last
        // code. The code never picks a picture, it only reveals that the speaker changed.
        String speaker = DrawTools.getSpeaker();
        int tmpAnswer;
        if (speaker != null)
        {
          if (speaker.equals("\u5218\u5907"))
            tmpAnswer = 0;
          else if (speaker.equals("\u5173\u7fbd"))
            tmpAnswer = 1;
          else if (speaker.equals("\u5f20\u98de"))
            tmpAnswer = 2;
          else if (speaker.equals("\u8d75\u4e91"))
            tmpAnswer = 3;
          else if (speaker.equals("\u9a6c\u8d85"))
            tmpAnswer = 4;
          else if (speaker.equals("\u9ec4\u5fe0"))
            tmpAnswer = 5;
          else if (speaker.equals("(\u4f17\u4eba)"))
            tmpAnswer = 6;
          else {
            tmpAnswer = this.lastAnswer;
          }
        }
        else {
          tmpAnswer = this.lastAnswer;
        }

        // Each change of speaker moves to the next pair, stopping at the last. For chapter 0, row
        // {0, 2, 1, 0}: the first speaker gives pair 0 (portrait 0, frame 2), the next change pair
        // 1 (portrait 1, frame 0), and later changes stay on pair 1.
        if (this.lastAnswer != tmpAnswer) {
          this.lastAnswer = tmpAnswer;
          this.answerStep += 1;
          if (this.answerStep >= this.storyData[this.chapter].length >> 1)
            this.answerStep = (this.storyData[this.chapter].length >> 1) - 1;
        }

        // The portrait's bottom edge is 45 pixels below the top of the message box, held at most
        // 14 pixels above the screen bottom.
        this.textX = 2;
        this.textY = (this.topMargin + this.images[4].getHeight() + 2 + 45);
        if (this.textY >= this.screenHeight - 14)
          this.textY = (this.screenHeight - 14);
        // storyData rows are flat pairs: the even entry picks the portrait case below, the odd
        // entry picks the frame inside that portrait. Before the first speaker no portrait is drawn.
        int indx = this.answerStep < 0 ? -1 : this.storyData[this.chapter][(2 * this.answerStep)];
        int idma = this.answerStep < 0 ? 0 : this.storyData[this.chapter][(2 * this.answerStep + 1)];

        x = this.textX;
        y = this.textY;

        // Portraits are strips of equal frames drawn upward from textY: frame idma appears by
        // shifting the image idma frame widths left inside a one-frame clip. Case 3 instead has
        // frames of 49 and 59 pixels, the second starting at column 49.
        switch (indx) {
        case 0:
          boxWidth = this.liuHead.getWidth() / 3;
          boxHeight = this.liuHead.getHeight();
          g.setClip(x, y - boxHeight, boxWidth, boxHeight);
          g.drawImage(this.liuHead, x - idma * boxWidth, y - boxHeight, 20);

          break;
        case 1:
          boxWidth = this.guanHead.getWidth() / 3;
          boxHeight = this.guanHead.getHeight();
          g.setClip(x, y - boxHeight, boxWidth, boxHeight);
          g.drawImage(this.guanHead, x - idma * boxWidth, y - boxHeight, 20);

          break;
        case 2:
          boxWidth = this.zhangHead.getWidth() / 2;
          boxHeight = this.zhangHead.getHeight();
          g.setClip(x, y - boxHeight, boxWidth, boxHeight);
          g.drawImage(this.zhangHead, x - idma * boxWidth, y - boxHeight, 20);

          break;
        case 3:
          boxHeight = this.maHead.getHeight();
          if (idma == 0) {
            g.setClip(x, y - boxHeight, 49, boxHeight);
            g.drawImage(this.maHead, x, y - boxHeight, 20);
          }
          else {
            g.setClip(x, y - boxHeight, 59, boxHeight);
            g.drawImage(this.maHead, x - 49, y - boxHeight, 20);
          }
          break;
        case 4:
          boxWidth = this.huangHead.getWidth() / 2;
          boxHeight = this.huangHead.getHeight();
          g.setClip(x, y - boxHeight, boxWidth, boxHeight);
          g.drawImage(this.huangHead, x - idma * boxWidth, y - boxHeight, 20);

        }

      }

      drawBackButton(g);
      break;
    case 3:
      // Role details: the top picture, the role's animated marker, its title 4 pixels below the
      // box top, and its help text in the box.
      int h = this.images[4].getHeight();
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);

      g.drawImage(this.images[4], 0, this.bottomMargin, 20);

      g.setClip(this.roleCoords[(this.currentRole - 3)][0], this.roleCoords[(this.currentRole - 3)][1], 53, 56);
      g.drawImage(this.images[5], this.roleCoords[(this.currentRole - 3)][0] - (this.frameCount >> 2) % 4 * 53, this.roleCoords[(this.currentRole - 3)][1], 20);

      boxWidth = this.screenWidth;
      boxHeight = this.screenHeight - 2 * this.bottomMargin - 2 - h;
      x = 0;
      y = this.bottomMargin + h + 2;

      DrawTools.drawFrame(g, msgFrame, x, y, boxWidth, boxHeight);

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(this.textColor);
      g.setFont(this.font);
      g.drawString(this.titles[(this.currentRole - 3)], 0 + (this.screenWidth >> 1), 0 + this.bottomMargin + h + 2 + 4, 17);

      DrawTools.drawTextCentered(g, false, null);
      drawBackButton(g);

      break;
    case 5:
      // A full-view frame holding one fixed heading string.
      DrawTools.drawFrame(g, msgFrame, 0, 0, this.viewWidth, this.viewHeight);
      g.setColor(this.textColor);
      g.setFont(this.font);
      g.setClip(0, 0, this.viewWidth, this.viewHeight);
      g.drawString("\u6392\u884c\u699c", this.viewWidth >> 1, 20, 17);

      drawBackButton(g);
      break;
    case 6:
      // Paged text set up by menu choice 5; state 7 has the same drawing for choice 6.
      DrawTools.drawFrame(g, msgFrame, 0, 0, this.viewWidth, this.viewHeight);
      g.setColor(this.textColor);
      g.setFont(this.font);
      g.setClip(0, 0, this.viewWidth, this.viewHeight);
      DrawTools.drawBox(g, true, true);

      drawBackButton(g);
      break;
    case 7:
      DrawTools.drawFrame(g, msgFrame, 0, 0, this.viewWidth, this.viewHeight);
      g.setColor(this.textColor);
      g.setFont(this.font);
      g.setClip(0, 0, this.viewWidth, this.viewHeight);
      DrawTools.drawBox(g, true, true);

      drawBackButton(g);
      break;
    case 10:
      // Cover page with a prompt shown for 4 of every 12 updates, anchored bottom-centre 2 pixels
      // above the bottom.
      g.setClip(0, 0, this.viewWidth, this.viewHeight);
      g.drawImage(this.images[0], 0, 0, 20);
      if ((this.frameCount >> 2) % 3 == 0) {
        DrawTools.drawOutlinedString(g, Font.getFont(0, 0, 0), "\u6309\u4efb\u610f\u952e\u8fdb\u5165", -1, 0, this.viewWidth >> 1, this.viewHeight - 2, 33);
      }

      break;
    case 11:
      try {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.teamScoreA, 0, 0, 20);

        // teamNumImg holds ten equal digit glyphs side by side. The digit in row r, column c is
        // centred at (75 + 68c, 120 + 36r) and digit d appears by shifting the strip d glyph
        // widths left; rows 0 through the current chapter are drawn.
        boxWidth = this.teamNumImg.getWidth() / 10;
        boxHeight = this.teamNumImg.getHeight();
        for (int row = 0; row <= this.chapter; row++) {
          for (int col = 0; col < this.game.teamPoints[row].length; col++) {
            x = 75 + col * 68 - (boxWidth >> 1);
            y = 120 + row * 36 - (boxHeight >> 1);
            g.setClip(x, y, boxWidth, boxHeight);
            g.drawImage(this.teamNumImg, x - this.game.teamPoints[row][col] * boxWidth, y, 20);
          }

        }

        y = 300;
        for (int i = 0; i < this.game.teamTotals.length; i++) {
          // Team totals use the same 68-pixel column spacing, on the line at y 300.
          DrawTools.drawNumber(g, this.teamNumImg, this.game.teamTotals[i], 10, -1, null, 0, 75 + i * 68, y, 3);
        }

        // The best-column marker is shown only from chapter 4 onward, the chapter where handleInput()
        // branches on leadingTeam.
        if (this.chapter >= 4) {
          g.drawImage(this.teamScoreB, 75 + 68 * this.game.leadingTeam, this.screenHeight - 2, 33);
        }

      }
      catch (Exception ex)
      {
        // Any exception is printed and the rest of the table is skipped for this frame.
        ex.printStackTrace();
      }
      break;
    case 15:
      // Exit question sized to resultData; the two answers sit in the bottom-left (anchor 36) and
      // bottom-right (anchor 40) corners.
      ResultScreenData data = this.game.midlet.resultData;
      g.setClip(0, 0, data.width, data.height);
      g.setColor(0);
      g.fillRect(0, 0, data.width, data.height);
      g.setColor(16777215);
      g.drawString("\u786e\u5b9a\u9000\u51fa?", data.width >> 1, data.height >> 1, 17);

      g.drawString("\u662f", 0, data.height, 36);
      g.drawString("\u5426", data.width, data.height, 40);
      break;
    case 16:
      data = this.game.midlet.resultData;
      Font fon = this.font;
      Graphics gg = g;
      // The logo is loaded on first use and kept in resultData; a failed load is ignored and
      // leaves it null.
      if (data.logo == null)
      {
        try
        {
          data.logo = Image.createImage("/logo/last.png");
        } catch (Exception e) {
        }
        
      }
      gg.setColor(0);
      gg.fillRect(0, 0, data.width, data.height);
      gg.drawImage(data.logo, data.width >> 1, data.height >> 1, 3);
      int lineH = fon.getHeight();
      int wCutH = fon.charWidth('\u6797');
      // drawH centres a block of eight lines: with a height of 320 and a line height of 16 it is
      // (320 - 128) / 2 = 96.
      int drawH = data.height - (lineH << 3) >> 1;
      StringBuffer buf = new StringBuffer();
      int lineY = 0;
      String drawStr = data.messages[2];
      char[] cs = drawStr.toCharArray();
      gg.setColor(16777215);
      int wCutW = 0;
      int wLoc = 0;
      // The first two lines wrap after six characters, the rest is drawn on the last character
      for (int i = 0; i < cs.length; i++) {
        x = fon.charWidth(cs[i]);
        // wLoc counts characters already on the line, and lineY equal to 0 or lineH + 1 marks the
        // first two lines. A line is centred by subtracting the width of its buffered characters
        // plus the width of one fixed reference character, used for the character that closes the
        // line.
        if (((wLoc >= 5) && ((lineY == 0) || (lineY == lineH + 1))) || (i == cs.length - 1)) {
          wLoc = 0;
          lineY += lineH + 1;
          buf.append(cs[i]);
          gg.drawSubstring(buf.toString(), 0, buf.toString().length(), data.width - wCutH - wCutW >> 1, lineY + drawH, 20);
          buf = new StringBuffer();
          wCutW = 0;
        } else {
          wLoc++;
          buf.append(cs[i]);
          wCutW += x;
        }
      }
      gg.drawString("\u786e\u5b9a", 0, data.height, 36);
      gg.drawString("\u9000\u51fa", data.width, data.height, 40);
      break;
    }
  }

  /**
   * Acts on game.lastKey for the current state. Codes 50, 52, 53, 54 and 56 are the digit keys 2,
   * 4, 5, 6 and 8; the negative codes are device key codes.
   */
  public final void handleInput()
  {
    switch (this.state) {
    case 2:
      // After the ending, keys are ignored until the countdown has gone below zero, then any key
      // returns to the menu.
      if ((this.game.lastKey != 0) && (this.resultShown)) {
        if (this.countdown < 0)
          this.state = 1;
        break;
      }
      // Advance keys, in order of priority: confirm the role help, end the chapter on its last
      // finished page, turn a finished page, or finish typing the current one.
      if ((this.game.lastKey == 53) || (this.game.lastKey == -5) || (this.game.lastKey == -2) || (this.game.lastKey == 56)) {
        // exitIfPending() will create the screen for currentRole, which was set when the help text
        // was opened.
        if (this.dialogOpen) {
          this.game.exitPending = true;
        } else if ((DrawTools.isLastPage()) && (DrawTools.isFinished())) {
          // Chapters 0 to 4 offer their role's help text next; chapters 5 and 6 end with the
          // slide-in.
          if (this.chapter < 5) {
            this.dialogOpen = true;
            this.currentRole = this.roleMapIndices[this.chapter];
            DrawTools.setBox(14, this.topMargin + this.images[4].getHeight() + 2 + 14, this.screenWidth - 28, this.screenHeight - 2 * this.topMargin - this.images[4].getHeight() - 2 - 28 + 3, 255, 0, 0);

            String key = this.game.helpKeys[(this.currentRole - 3)];
            String text = LocaleText.getString(key);
            DrawTools.setText(text);
          } else {
            this.resultShown = true;
            this.countdown = 18;
          }
        } else if (DrawTools.isFinished()) {
          DrawTools.scrollPage(1);
        } else {
          DrawTools.skipToEnd();
        }
        break;
      }

      // Key -7 returns to the menu and restores menuChoice from the current menu position.
      if (this.game.lastKey == -7) {
        this.menuChoice = this.cycleOrder[this.cycleIndex];
        this.state = 1;
      }
      break;
    case 5:
      if (this.game.lastKey == -7) {
        this.menuChoice = this.cycleOrder[this.cycleIndex];
        this.state = 1;
      }
      break;
    case 6:
      if ((this.game.lastKey == -1) || (this.game.lastKey == 50)) {
        DrawTools.scrollPage(-1);
      } else if ((this.game.lastKey == -2) || (this.game.lastKey == 56)) {
        if (!DrawTools.isLastPage())
          DrawTools.scrollPage(1);
      } else if (this.game.lastKey == -7) {
        this.menuChoice = this.cycleOrder[this.cycleIndex];
        this.state = 1;
      }
      break;
    case 7:
      if ((this.game.lastKey == -1) || (this.game.lastKey == 50)) {
        DrawTools.scrollPage(-1);
      } else if ((this.game.lastKey == -2) || (this.game.lastKey == 56)) {
        if (!DrawTools.isLastPage())
          DrawTools.scrollPage(1);
      } else if (this.game.lastKey == -7) {
        this.menuChoice = this.cycleOrder[this.cycleIndex];
        this.state = 1;
      }
      break;
    case 9:
      // Returns to the story state with the first menu code selected.
      if (this.game.lastKey == -7) {
        this.dialogSelect = 0;
        this.menuChoice = this.cycleOrder[0];
        this.state = 2;
      }
      break;
    case 10:
      if (this.game.lastKey != 0)
        this.state = 1;
      break;
    case 11:
      // Only keys 53 and -5 leave the score table.
      if ((this.game.lastKey != 53) && (this.game.lastKey != -5)) break;
      // Chapter 4 splits the story: leadingTeam 1 leads to chapter 5, any other value to chapter 6.
      // Other chapters just go up by one.
      if (this.chapter == 4)
      {
        if (this.game.leadingTeam == 1)
          this.chapter = 5; else
          this.chapter = 6;
      }
      else {
        this.chapter = (byte)(this.chapter + 1);
      }
      // Progress is saved before the next chapter's dialogue is loaded and shown.
      this.game.highestLevel = this.chapter;
      this.game.saveRound();
      DrawTools.setBox(60, this.topMargin + this.images[4].getHeight() + 2 + 14, this.screenWidth - 14 - 60, this.screenHeight - 2 * this.topMargin - this.images[4].getHeight() - 2 - 28 + 3, 255, 0, 0);

      DrawTools.setTextWrapped(LocaleText.getString("MENU_DIALOG_" + this.chapter), false);
      this.state = 2;

      break;
    case 15:
      // Key -7 cancels back to the menu; key -6 goes on to the closing screen.
      if (this.game.lastKey == -7) {
        this.state = 1;
      } else if (this.game.lastKey == -6) {
        this.state = 16;
      }
      break;
    case 16:
      // On the closing screen key -6 quits through resultData and key -7 stops the game.
      if (this.game.lastKey == -6) {
        this.game.midlet.resultData.quit();
      } else if (this.game.lastKey == -7) {
        this.game.stopGame();
      }
      break;
    case 3:
      if ((this.game.lastKey == 52) || (this.game.lastKey == -3)) {
        // Left wraps from the first role to the last: from index 0 to 4, role 6. The help box is
        // rebuilt for the new role.
        this.roleIndex = (byte)(this.roleIndex - 1); if (this.roleIndex < 0) this.roleIndex = (byte)(this.roleIds.length - 1);

        this.currentRole = this.roleIds[this.roleIndex];
        DrawTools.setBox(14, this.bottomMargin + this.images[4].getHeight() + 8 + this.fontHeight, this.screenWidth - 28, this.screenHeight - 2 * this.bottomMargin - this.images[4].getHeight() - 5 - this.fontHeight - 14, 255, 0, this.textColor);

        String key = this.game.helpKeys[(this.currentRole - 3)];
        String text = LocaleText.getString(key);
        DrawTools.setText(text);
      } else if ((this.game.lastKey == 54) || (this.game.lastKey == -4)) {
        // Right wraps from the last role to the first: from index 4 to 0, role 3.
        this.roleIndex = (byte)(this.roleIndex + 1); if (this.roleIndex >= this.roleIds.length) this.roleIndex = 0;

        this.currentRole = this.roleIds[this.roleIndex];
        DrawTools.setBox(14, this.bottomMargin + this.images[4].getHeight() + 8 + this.fontHeight, this.screenWidth - 28, this.screenHeight - 2 * this.bottomMargin - this.images[4].getHeight() - 5 - this.fontHeight - 14, 255, 0, this.textColor);

        String key = this.game.helpKeys[(this.currentRole - 3)];
        String text = LocaleText.getString(key);
        DrawTools.setText(text);
      } else if ((this.game.lastKey == 53) || (this.game.lastKey == -5)) {
        // Confirming sets the flag that exitIfPending() acts on to open the role's screen.
        this.game.exitPending = true;
      } else if (this.game.lastKey == -7) {
        this.menuChoice = this.cycleOrder[this.cycleIndex];
        this.state = 1;
      }
      break;
    case 1:
      // Keys start a scroll only while none is running; the left key sets direction 2 and the
      // right key direction 1.
      if ((this.scrollState[0] == 0) && ((this.game.lastKey == 52) || (this.game.lastKey == -3)))
      {
        this.scrollState[0] = 1;
        this.scrollState[1] = 2;
      }
      else if ((this.scrollState[0] == 0) && ((this.game.lastKey == 54) || (this.game.lastKey == -4)))
      {
        this.scrollState[0] = 1;
        this.scrollState[1] = 1;
      } else if ((this.scrollState[0] == 0) && ((this.game.lastKey == 53) || (this.game.lastKey == -5))) {
        switch (this.menuChoice) {
        case 0:
          this.dialogOpen = false;
          this.resultShown = false;
          this.game.storyMode = true;
          // Chapters 5 and 6 are endings, so a new story run starts again at chapter 0, saving
          // that and resetting the game tables first.
          if (5 <= this.chapter) {
            this.chapter = 0;
            this.game.highestLevel = this.chapter;
            this.game.saveRound();
            this.game.resetTables();
          }
          this.dialogSelect = 0;
          this.lastAnswer = -1;
          this.answerStep = -1;

          // menuChoice is overwritten while the story runs; key -7 restores it from cycleIndex.
          this.menuChoice = this.menuOptions[0];
          DrawTools.setBox(60, this.topMargin + this.images[4].getHeight() + 2 + 14, this.screenWidth - 14 - 60, this.screenHeight - 2 * this.topMargin - this.images[4].getHeight() - 2 - 28 + 3, 255, 0, 0);

          DrawTools.setTextWrapped(LocaleText.getString("MENU_DIALOG_" + this.chapter), false);
          this.state = 2;

          break;
        case 1:
          this.game.storyMode = false;
          this.roleIndex = 0;
          // The role page always opens on the first entry of roleIds.
          this.currentRole = this.roleIds[0];

          this.menuChoice = this.menuOptions[this.roleIndex];

          this.state = 3;
          DrawTools.setBox(14, this.bottomMargin + this.images[4].getHeight() + 8 + this.fontHeight, this.screenWidth - 28, this.screenHeight - 2 * this.bottomMargin - this.images[4].getHeight() - 5 - this.fontHeight - 14, 255, 0, this.textColor);

          String key = this.game.helpKeys[(this.currentRole - 3)];
          String text = LocaleText.getString(key);
          DrawTools.setText(text);

          break;
        case 2:
          // Toggles sound; the menu label row switches with soundOn on the next paint.
          if (this.game.soundOn) {
            this.game.soundOn = false;
            this.game.stopSound();
          } else {
            this.game.soundOn = true;
            this.game.playSound();
          }
          break;
        case 4:
          this.state = 5;
          break;
        case 5:
          // The intro and about pages fill the view minus a 10-pixel margin at the sides and 5 at
          // top and bottom.
          DrawTools.setBox(10, 5, this.viewWidth - 20, this.viewHeight - 10, 255, 1, this.textColor);

          DrawTools.setTextWrapped(LocaleText.getString("GAME_INTRO"), true);
          this.state = 6;
          break;
        case 6:
          DrawTools.setBox(10, 5, this.viewWidth - 20, this.viewHeight - 10, 255, 1, this.textColor);

          DrawTools.setTextWrapped(LocaleText.getString("GAME_ABOUT"), true);
          this.state = 7;
          break;
        case 7:
          this.state = 15;
          break;
        case 8:
          // Quits at once, without the question shown by choice 7.
          this.game.midlet.resultData.quit();
          break;
        }
      }
      break;
    }
  }

  /**
   * Empty body, so a menu selection passed here has no effect.
   */
  public final void menuSelected(int option)
  {
  }

  private void drawBackButton(Graphics g) {
    // The back image sits with its top-left 15 pixels from the right and 12 from the bottom.
    g.setClip(0, 0, this.viewWidth, this.viewHeight);
    g.drawImage(backImage, this.viewWidth - 15, this.viewHeight - 12, 20);
  }

  /**
   * Loads each image only while its field is null, so repeated calls keep what is already held.
   * One try covers every load: a failure is printed and the images after it stay null until the
   * next call.
   */
  private void loadImages() {
    try {
      for (int i = 5; i >= 0; i--)
        if (this.images[i] == null)
          this.images[i] = Image.createImage("/cover" + i + ".png");
      if (this.bgFar == null)
        this.bgFar = Image.createImage("/bg1.png");
      if (this.bgNear == null)
        this.bgNear = Image.createImage("/bg0.png");
      if (this.bushA == null)
        this.bushA = Image.createImage("/bush0.png");
      if (this.bushB == null)
        this.bushB = Image.createImage("/bush1.png");
      if (this.flagA == null)
        this.flagA = Image.createImage("/flag0.png");
      if (this.flagB == null)
        this.flagB = Image.createImage("/flag1.png");
      if (this.flagLine == null)
        this.flagLine = Image.createImage("/flagline.png");
      if (this.hillImage == null)
        this.hillImage = Image.createImage("/mchill.png");
      if (this.houseA == null)
        this.houseA = Image.createImage("/mchouse0.png");
      if (this.houseB == null)
        this.houseB = Image.createImage("/mchouse1.png");
      if (this.treeA == null)
        this.treeA = Image.createImage("/tree0.png");
      if (this.treeB == null)
        this.treeB = Image.createImage("/tree1.png");
      if (this.wallImage == null)
        this.wallImage = Image.createImage("/wall.png");
      if (this.cloudA == null)
        this.cloudA = Image.createImage("/cloud0.png");
      if (this.cloudB == null) {
        this.cloudB = Image.createImage("/cloud1.png");
      }

      // The two static images are shared by all instances and so are loaded at most once while
      // they load without error.
      if (msgFrame == null)
        msgFrame = Image.createImage("/msgframe.png");
      if (backImage == null)
        backImage = Image.createImage("/back.png");
      if (this.arrowImage == null)
        this.arrowImage = Image.createImage("/arrow.png");
      if (this.liuHead == null)
        this.liuHead = Image.createImage("/liuhead.png");
      if (this.guanHead == null)
        this.guanHead = Image.createImage("/guanhead.png");
      if (this.zhangHead == null)
        this.zhangHead = Image.createImage("/zhanghead.png");
      if (this.maHead == null)
        this.maHead = Image.createImage("/mazhaohead.png");
      if (this.huangHead == null)
        this.huangHead = Image.createImage("/huanghead.png");
      if (this.teamScoreA == null)
        this.teamScoreA = Image.createImage("/teamscore0.png");
      if (this.teamScoreB == null)
        this.teamScoreB = Image.createImage("/teamscore4.png");
      if (this.teamNumImg == null)
        this.teamNumImg = Image.createImage("/teamnum.png");
      if (this.teamOverImg == null)
        this.teamOverImg = Image.createImage("/teamover.png");
    }
    catch (Exception e) {
      System.out.println("load_res error " + e);
    }
  }
}
