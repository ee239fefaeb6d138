/*
 * Runs the gameplay as a state machine: update advances one frame of loading or play, paint2 draws
 * whatever the current state shows, and handleInput turns the canvas's last key code into state
 * changes. Loading spreads image creation over successive frames through GameCanvas.progress,
 * prepares the first stage midway and then waits in state 6 for the start key. In play the hero
 * moves right in 8-bit fixed point, two rows of targets are recycled ahead of the camera, and an
 * attack that overlaps a target applies that target kind's score, damage, speed boost or extra
 * time. When the timer or health runs out the results screen appears; a cleared stage advances,
 * while game over merges the player's total into a ranking handed to the canvas. From the ranking
 * screen a key sets exitPending, and exitIfPending then drops every image and swaps the canvas to
 * screen 2.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Gameplay screen: loads its images step by step, then runs the timed stages
 * and finally fills in the ranking.
 */
public final class GameScreen implements Screen {

	public GameScreen(GameCanvas gameCanvas) {
		// Both tables are indexed by item kind 0..7: kinds 0-2 add points, kinds 3-5 take points
		// and health, and kinds 6 and 7 score nothing but trigger the speed boost and the extra
		// time handled in update.
		itemScores = new int[] { 10, 20, 30, -20, -40, -60, 0, 0 };
		itemDamage = new int[] { 0, 0, 0, 2, 3, 4, 0, 0 };
		// One row per stage with a percentage for each kind; every row sums to 100, so
		// rollOutcome's roll of 0..99 always lands on a kind with these values.
		itemOdds = new int[][] { { 50, 30, 0, 10, 0, 0, 5, 5 }, { 30, 20, 10, 10, 10, 0, 10, 10 }, { 10, 20, 20, 10, 10, 10, 10, 10 } };
		// Speed is in whole pixels per frame and is shifted left by 8 before it is compared with
		// motion[2]; time loses one unit every 17 frames; the target score decides between
		// clearing the stage and game over.
		stageParams = new int[][] { { 6, 50, 300 }, { 6, 60, 400 }, { 6, 70, 500 } };
		// Rows are {id, score}; row playerRank receives the player's total, and every other row's
		// score is replaced on the first save, so these starting scores are never the ones shown
		// after a game.
		ranking = new int[][] { { 0, 5500 }, { 1, 0 }, { 2, 3000 } };
		hero = null;
		canvas = null;
		random = new Random();
		frameCount = 0;
		phase = 0;
		state = 0;
		savedState = 0;
		motion = new int[4];
		boost = new int[2];
		attacking = new int[2];
		canAttack = true;
		enemiesA = new int[4][5];
		enemiesB = new int[4][5];
		scorePopups = new int[8][4];
		spawnX = new int[2];
		stageValues = new int[3];
		timeBonus = new int[2];
		stage = 0;
		// The power gauge draws 10 px per health point, so 10 fills its 100 px bar.
		health = 10;
		stageScore = 0;
		totalScore = 0;
		rankingSaved = false;
		playerRank = 1;
		cameraX = 0;
		bannerPos = new int[12];
		statusStep = 0;
		cloudLayer = new int[3];
		rockX = new int[2];
		treeX = new int[2];
		houseX = new int[2];
		poleX = new int[2];
		groundX = new int[3];
		menuImage = null;
		heroImage = null;
		tileImage = null;
		lifeImages = new Image[3];
		sceneryImages = new Image[18];
		hudImages = new Image[5];
		itemImages = new Image[2];
		bannerImages = new Image[6];
		targetImages = new Image[6];
		effectImages = new Image[2];
		// The canvas reference and the screen size are only fixed here; the size is copied once
		// from GameCanvas's static fields and is not reread later.
		canvas = gameCanvas;
		screenWidth = GameCanvas.screenWidth;
		screenHeight = GameCanvas.screenHeight;
	}

	/**
	 * Releases every image this screen holds so they can be collected, then hands control back to
	 * screen 2; it does nothing unless the canvas flag is set.
	 */
	public final void exitIfPending() {
		// Only runs after the ranking screen has set exitPending, so images are not dropped while a
		// frame may still draw them.
		if (canvas.exitPending) {
			if (menuImage != null)
				menuImage = null;
			if (heroImage != null)
				heroImage = null;
			if (tileImage != null)
				tileImage = null;
			for (int i = 17; i >= 0; i--)
				if (sceneryImages[i] != null)
					sceneryImages[i] = null;
			for (int i = 4; i >= 0; i--)
				if (hudImages[i] != null)
					hudImages[i] = null;
			for (int i = 5; i >= 0; i--) {
				if (targetImages[i] != null)
					targetImages[i] = null;
				if (bannerImages[i] != null)
					bannerImages[i] = null;
			}
			for (int i = 1; i >= 0; i--) {
				if (itemImages[i] != null)
					itemImages[i] = null;
				if (effectImages[i] != null)
					effectImages[i] = null;
			}
			for (int i = 2; i >= 0; i--) {
				if (lifeImages[i] != null)
					lifeImages[i] = null;
			}
			// Releases the canvas resources, then clears exitPending so this block runs once, then swaps
			// screen 3 for screen 2; the flag has to be cleared before the swap or the next
			// exitIfPending call would repeat it.
			canvas.releaseHiscoreImages();
			canvas.exitPending = false;
			canvas.releaseScreen(3);
			canvas.createScreen(2);
			canvas.screenId = 2;
		}
	}

	/**
	 * Putting progress back to 0 makes the first update load nothing, because step 0 has no case.
	 * Images that are already loaded survive a second show, since every loading step skips slots
	 * that are not null.
	 */
	public final void show() {
		frameCount = 0;
		phase = 0;
		state = 0;
		GameCanvas.progress = 0;
	}

	public final void update() {
		// frameCount drives the timer countdown, the blinking effects and the results animation;
		// the banner methods reset it to 0.
		frameCount++;
		switch (state) {
		case 0:
			// one loading step per frame
			try {
				// Steps 1 to 7 each create one group of images; steps 8 to 17 have no case and
				// only advance the counter, which keeps the progress bar moving.
				switch (GameCanvas.progress) {
				case 1:
					if (menuImage == null)
						menuImage = Image.createImage("/grid.png");
					if (heroImage == null)
						heroImage = Image.createImage("/guanyu/0.png");
					if (tileImage == null)
						tileImage = Image.createImage("/hiscorebg.png");
					break;
				case 2:
					for (int i = 17; i >= 0; i--)
						if (sceneryImages[i] == null)
							sceneryImages[i] = Image.createImage(
									"/guanyu/" + (i + 1) + ".png");
					break;
				case 3:
					for (int i = 4; i >= 0; i--)
						if (hudImages[i] == null)
							hudImages[i] = Image.createImage(
									"/guanyu/" + (i + 19) + ".png");
					break;
				case 4:
					for (int i = 5; i >= 0; i--)
						if (targetImages[i] == null)
							targetImages[i] = Image.createImage(
									"/guanyu/" + (i + 24) + ".png");
					break;
				case 5:
					for (int i = 1; i >= 0; i--) {
						if (itemImages[i] == null)
							itemImages[i] = Image.createImage(
									"/guanyu/" + (i + 30) + ".png");
						if (effectImages[i] == null)
							effectImages[i] = Image.createImage(
									"/guanyu/" + (i + 38) + ".png");
					}
					break;
				case 6:
					for (int i = 5; i >= 0; i--)
						if (bannerImages[i] == null)
							bannerImages[i] = Image.createImage(
									"/guanyu/" + (i + 32) + ".png");
					break;
				case 7:
					for (int i = 2; i >= 0; i--)
						if (lifeImages[i] == null)
							lifeImages[i] = Image.createImage(
									"/guanyu/" + (i + 40) + ".png");
					try {
						// Built at step 7 because it needs heroImage, which step 1 loads.
						hero = new Animation(heroImage, "guanyu/guan", (byte) -1);
						hero.setSequence(0, 0);
					} catch (Exception exception) {
						System.out.println("create_player error() " + exception);
					}
					break;
				}
			} catch (Exception exception) {
				System.out.println("load_img() " + exception);
			}
			// The counter first exceeds 17 when it reaches 18, after 18 update frames; then the
			// first sound plays and state 6 waits for the start key.
			if (++GameCanvas.progress > 17) {
				canvas.soundIndex = 0;
				canvas.soundArg = -1;
				canvas.playSound();
				state = 6;
			} else if (GameCanvas.progress == 10) {
				stage = 0;
				stageScore = 0;
				totalScore = 0;
				resetStage();
				canvas.loadHiscoreImages();
				canvas.tick = 0;
			}
			break;
		case 1:
			updateHero();
			// boost[0] counts down the 170 frames of a speed boost; when it ends, the speed cap
			// returns to the stage's base and boost[1] starts the slowdown.
			if (boost[0] > 0) {
				boost[0]--;
				if (boost[0] <= 0) {
					boost[0] = 0;
					boost[1] = 1;
					stageValues[0] = stageParams[stage][0];
				}
			}
			// While slowing down, speed drops by 40 per frame until it is below the cap; otherwise
			// it rises by 80 per frame while under the cap. Example: a cap of 6 is 1536; from the
			// reset speed 768, nine steps reach 1488 and the tenth gives 1568, where climbing
			// stops.
			if (boost[1] == 1) {
				if (motion[2] >= stageValues[0] << 8)
					motion[2] -= 40;
				else
					boost[1] = 0;
			} else if (motion[2] < stageValues[0] << 8)
				motion[2] += 80;
			// Position and speed share the 8-bit fixed-point scale, so 1568 advances the hero
			// about 6.1 px per frame.
			motion[0] += motion[2];
			// The timer is reduced on every frame number divisible by 17; reaching 0 ends the
			// stage.
			if (stageValues[1] > 0) {
				if (frameCount % 17 == 0)
					stageValues[1]--;
				if (stageValues[1] <= 0) {
					// Stages 0 and 1 are cleared (state 4) only when the stage score reached the
					// stage's target; the last stage always goes to state 5, which leads to the
					// ranking.
					if (stage < 2) {
						if (stageScore >= stageParams[stage][2])
							state = 4;
						else
							state = 5;
					} else
						state = 5;
				}
			}
			// The extra-time notice lasts until timeBonus[1] reaches 21, and paint2 draws it for
			// the first 19 of those frames.
			if (timeBonus[0] == 1) {
				timeBonus[1]++;
				if (timeBonus[1] >= 21)
					timeBonus[0] = 0;
			}
			// Running out of health uses the same decision, so a stage can still be cleared with
			// health 0 if the target score was met.
			if (health <= 0) {
				if (stage < 2) {
					if (stageScore >= stageParams[stage][2])
						state = 4;
					else
						state = 5;
				} else
					state = 5;
			}
			// Targets are recycled before hits are checked, so checkHits sees this frame's
			// positions and kinds.
			updateEnemiesB();
			updateEnemiesA();
			int hit;
			if ((hit = checkHits()) != -1) {
				// Both scores move by the kind's value and are then clamped at 0. Example:
				// stageScore 30 hit by kind 5 (-60) gives -30, which becomes 0; health is clamped
				// the same way after damage.
				stageScore += itemScores[hit];
				totalScore += itemScores[hit];
				if (itemDamage[hit] > 0)
					health -= itemDamage[hit];
				if (health <= 0)
					health = 0;
				if (stageScore < 0)
					stageScore = 0;
				if (totalScore < 0)
					totalScore = 0;
				// Kind 6 raises the cap by half (6 becomes 9) only when no boost is running, so
				// further pickups during a boost restart the 170-frame countdown without stacking.
				// Kind 7 adds 5 time units and starts the notice.
				switch (hit) {
				case 6:
					if (boost[0] <= 0)
						stageValues[0] = stageValues[0] + (stageValues[0] >> 1);
					boost[0] = 170;
					boost[1] = 0;
					break;
				case 7:
					stageValues[1] += 5;
					timeBonus[0] = 1;
					timeBonus[1] = 0;
					break;
				}
			}
			break;
		case 6:
			updateHero();
			break;
		case 7:
			canvas.tick++;
			break;
		default:
			break;
		}
	}

	public final void paint2(Graphics graphics) {
		switch (state) {
		case 0:
			GameCanvas.drawProgressBar(graphics);
			break;
		case 1:
			// Play eases the camera toward the hero, while state 6 snaps it; states 4 and 5 leave
			// it still, which freezes the scene behind the results.
			moveCamera(false);
			drawBackground(graphics);
			drawTimerHud(graphics);
			drawCoinHud(graphics);
			drawScoreHud(graphics);
			drawEnemiesB(graphics);
			drawHero(graphics);
			drawEnemiesA(graphics);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// Popups rise 5 px per painted frame and switch off once y reaches 0 or less. Positive
			// values are drawn in white and negative ones in red, 30 px higher. Values of 0 (kinds
			// 6 and 7) are never drawn.
			for (int i = 7; i >= 0; i--) {
				if (scorePopups[i][3] == 1 && scorePopups[i][2] != 0) {
					if (scorePopups[i][1] > 0) {
						scorePopups[i][1] -= 5;
						if (scorePopups[i][1] <= 0)
							scorePopups[i][3] = 0;
					}
					String string = Integer.toString(scorePopups[i][2]);
					if (scorePopups[i][2] > 0)
						DrawTools.drawOutlinedString(graphics,
								Font.getFont(32, 1, 0), string, -1, 0x0,
								scorePopups[i][0] - cameraX, scorePopups[i][1], 20);
					else if (scorePopups[i][2] < 0)
						DrawTools.drawOutlinedString(graphics,
								Font.getFont(32, 1, 0), string, 16711680, 0x0,
								scorePopups[i][0] - cameraX, scorePopups[i][1] - 30, 20);
				}
			}
			// boost[0] already reads 169 on the first frame painted after a pickup: frames 169 and
			// 151 show the flash, and frames 152-168 show the blinking warning with arrow 0.
			if (boost[0] > 0) {
				if (boost[0] == 169 || boost[0] == 151)
					drawHitFlash(graphics, 30, 70);
				else if (boost[0] < 169 && boost[0] > 151) {
					drawWarning(graphics, 30, 70);
					drawArrowIcon(graphics, 30 + 21, 70 + 15, 0);
				}
			}
			// The same sequence for extra time: the flash at frames 0 and 18, and the warning with
			// arrow 2 for frames 1-17.
			if (timeBonus[0] == 1) {
				if (timeBonus[1] == 0 || timeBonus[1] == 18)
					drawHitFlash(graphics, 130, 70);
				else if (timeBonus[1] > 0 && timeBonus[1] < 18) {
					drawWarning(graphics, 130, 70);
					drawArrowIcon(graphics, 130 + 21, 70 + 15, 2);
				}
			}
			drawPowerGauge(graphics);
			// Visible for 6 frames, hidden for 6.
			if (frameCount / 6 % 2 == 0)
				canvas.drawBackButton(graphics);
			break;
		case 2:
			canvas.drawMenu(graphics, menuImage);
			break;
		case 3:
			canvas.drawInfo(graphics);
			break;
		case 4:
			drawBackground(graphics);
			drawTimerHud(graphics);
			drawCoinHud(graphics);
			drawScoreHud(graphics);
			drawEnemiesB(graphics);
			drawHero(graphics);
			drawEnemiesA(graphics);
			drawPowerGauge(graphics);
			// Tiles tileImage over the whole screen, on top of the frozen play scene, before the
			// results are drawn.
			drawGround(graphics);
			// Health above 0 slides in bannerImages[2]; running out of health uses the wider
			// lifeImages[2] banner instead.
			if (health > 0)
				drawSlideBanner(graphics);
			else
				drawWideBanner(graphics);
			drawStatusBars(graphics);
			break;
		case 5:
			drawBackground(graphics);
			drawTimerHud(graphics);
			drawCoinHud(graphics);
			drawScoreHud(graphics);
			drawEnemiesB(graphics);
			drawHero(graphics);
			drawEnemiesA(graphics);
			drawPowerGauge(graphics);
			drawGround(graphics);
			if (health > 0)
				drawSlideBanner(graphics);
			else
				drawWideBanner(graphics);
			drawStatusBars(graphics);
			break;
		case 6:
			moveCamera(true);
			drawBackground(graphics);
			drawTimerHud(graphics);
			drawCoinHud(graphics);
			drawScoreHud(graphics);
			drawHero(graphics);
			drawPowerGauge(graphics);
			break;
		case 7:
			canvas.drawHiscore(graphics);
			break;
		}
	}

	public final void handleInput() {
		// The key code -7 opens the pause menu only from states 1, 4 and 6; the current state is
		// saved so menuSelected or the info page can return to it.
		if (canvas.lastKey == -7 && state != 7 && state != 5 && state != 0 && state != 2 && state != 3) {
			savedState = state;
			state = 2;
			canvas.lastKey = 0;
		}
		switch (state) {
		case 1:
			// An attack can start only after the previous one has finished. Key -1 or 50
			// (KEY_NUM2) plays sequence 2, which updateHero links to the row at y 192, and key -2
			// or 56 (KEY_NUM8) plays sequence 3, which targets the row at y 240.
			if (canAttack) {
				if (canvas.lastKey == -1 || canvas.lastKey == 50) {
					canAttack = false;
					attacking[0] = 0;
					attacking[1] = 0;
					hero.setSequence(2, 0);
				}
				// canAttack is checked again so the two keys cannot both start an attack in the
				// same frame.
				if (canAttack) {
					if (canvas.lastKey == -2 || canvas.lastKey == 56) {
						canAttack = false;
						attacking[0] = 0;
						attacking[1] = 0;
						hero.setSequence(3, 0);
					}
				}
			}
			break;
		case 2:
			canvas.handleMenuKey();
			canvas.lastKey = 0;
			break;
		case 3:
			// Key -7 on the info page goes straight back to the saved state, not to the menu.
			if (canvas.lastKey == -7)
				state = savedState;
			else if (canvas.lastKey == -1 || canvas.lastKey == 50)
				DrawTools.scrollPage(-1);
			else if (canvas.lastKey == -2 || canvas.lastKey == 56)
				DrawTools.scrollPage(1);
			canvas.lastKey = 0;
			break;
		case 4:
			// Keys are ignored until statusStep passes 14, that is until the results animation has
			// shown the final banner.
			if (statusStep > 14)
				if (canvas.lastKey == -5 || canvas.lastKey == 53) {
					boolean bool = false;
					// State 4 is entered only while stage is below 2, so this branch always runs:
					// the next stage keeps totalScore, resetStage refills health, and state 6
					// waits for the start key.
					if (stage < 2) {
						stage++;
						for (int i = 2; i >= 0; i--) {
							stageValues[i] = stageParams[stage][i];
						}
						resetStage();
						hero.setSequence(0, 0);
						stageScore = 0;
						bool = true;
					}
					if (bool) {
						state = 6;
						break;
					}
				}
			break;
		case 5:
			if (statusStep > 14)
				if (canvas.lastKey == -5 || canvas.lastKey == 53) {
					canvas.soundIndex = 2;
					canvas.soundArg = 1;
					canvas.playSound();
					// rankingSaved makes the ranking be built and saved only once per screen
					// instance, even if this state is reached again.
					if (!rankingSaved) {
						rankingSaved = true;
						// the other entries get a random share of the stage record
						for (int i = 0; i < ranking.length; i++) {
							// Each other entry gets 60 to 100 percent of this mode's stored
							// record, since the absolute value of nextInt() % 41 is 0..40.
							// Example: a record of 5000 gives 3000 to 5000, with integer division.
							if (i != playerRank)
								ranking[i][1] = canvas.scores[canvas.screenId
										- 3]
										* (60 + Math.abs(canvas.random
												.nextInt() % 41)) / 100;
						}
						ranking[playerRank][1] = totalScore;
						// Sorts the rows by score, highest first, swapping ids along with scores;
						// after sorting, the player's row is found by its id, not by playerRank.
						for (int i = 0; i < ranking.length - 1; i++) {
							for (int j = i + 1; j < ranking.length; j++) {
								if (ranking[j][1] > ranking[i][1]) {
									int swap = ranking[i][1];
									ranking[i][1] = ranking[j][1];
									ranking[j][1] = swap;
									swap = ranking[i][0];
									ranking[i][0] = ranking[j][0];
									ranking[j][0] = swap;
								}
							}
						}
						// Copies as many entries as rankedScores has; this needs ranking to be at
						// least that long.
						for (int i = 0; i < canvas.rankedScores.length; i++) {
							canvas.rankedScores[i] = ranking[i][1];
							canvas.rankedIds[i] = ranking[i][0];
							canvas.recordRank(i);
						}
						canvas.saveScore();
					}
					canvas.ready = false;
					state = 7;
				}
			break;
		case 6:
			// Starting play switches the hero to sequence 1, the sequence attacks also return to.
			if (canvas.lastKey == -5 || canvas.lastKey == 53) {
				state = 1;
				hero.setSequence(1, 0);
			}
			break;
		case 7:
			if (canvas.lastKey == -5 || canvas.lastKey == 53
					|| canvas.lastKey == -7) {
				canvas.exitPending = true;
				// The flag set here is acted on later by exitIfPending; nextState chooses what the
				// canvas goes to after that.
				if (canvas.storyMode)
					canvas.nextState = 11;
				else
					canvas.nextState = 3;
			}
			break;
		}
	}

	/**
	 * Option 0 resumes the saved state and option 1 opens the info page; any other option leaves
	 * state unchanged.
	 */
	public final void menuSelected(int option) {
		if (option == 0)
			state = savedState;
		else if (option == 1)
			state = 3;
	}

	/**
	 * The camera aims to keep the hero 40 px left of the screen's center. With snap it jumps
	 * there; otherwise it moves by a limited step that includes the hero's speed. cameraX never
	 * goes below 0.
	 */
	private void moveCamera(boolean snap) {
		// Example: screen width 240, hero at x 20 and camera 0 give delta = 20 - 120 + 40 = -60;
		// snapping gives -60, which is clamped to 0.
		int delta = (motion[0] >> 8) - (screenWidth >> 1) + (40 - cameraX);
		if (snap)
			cameraX += delta;
		else {
			int speed = motion[2] >> 8;
			int step = delta;
			// Any gap no larger than one frame's speed is closed at once.
			if (Math.abs(delta) > Math.abs(speed)) {
				if (speed != 0) {
					// When the gap and the speed have the same sign, the speed is taken out before
					// the gap is bucketed and added back after. Example: delta 50 at speed 6 gives
					// 44, bucket 9, step 15.
					int ratio = step / speed;
					if (ratio > 0)
						step -= speed;
				}
				if (step > 0) {
					if (step < 4)
						step = 1;
					else if (step < 16)
						step = 2;
					else if (step < 32)
						step = 4;
					else
						step = 9;
					if (speed > 0)
						step += speed;
				} else {
					if (step > -4)
						step = -1;
					else if (step > -16)
						step = -2;
					else if (step > -32)
						step = -4;
					else
						step = -9;
					if (speed < 0)
						step += speed;
				}
			}
			cameraX += step;
		}
		if (cameraX < 0)
			cameraX = 0;
	}

	// digits are taken from a strip image holding "digitCount" glyphs side by side
	private void drawNumber(Graphics graphics, Image image, int digitCount, int value, int x, int y, int width) {
		if (image != null) {
			int number = value;
			// Numbers are zero-padded to width digits; longer numbers keep all their digits,
			// because a negative padding skips the loop.
			int padding = width - String.valueOf(number).length();
			String string = "";
			for (int i = padding - 1; i >= 0; i--)
				string = string + "0";
			string = string + number;
			int length = string.length();
			int digitWidth = image.getWidth() / digitCount;
			int digitHeight = image.getHeight();
			for (int i = length - 1; i >= 0; i--) {
				int digit = string.charAt(i) - '0';
				// Each digit is clipped to its cell while the strip is shifted left by digit
				// cells. Example: a 100 px strip of 10 glyphs gives 10 px cells, so digit 7 at
				// position i draws the strip at x + 10i - 70.
				graphics.setClip(x + i * digitWidth, y, digitWidth,
						digitHeight);
				graphics.drawImage(image, x + i * digitWidth
						- digit * digitWidth, y, 20);
			}
		}
	}

	private void drawCoinHud(Graphics graphics) {
		graphics.setClip(10, 2, 33, 15);
		graphics.drawImage(hudImages[0], 10, 2, 20);
		drawNumber(graphics, hudImages[2], 10, totalScore, 47, 5, 4);
	}

	private void drawScoreHud(Graphics graphics) {
		graphics.setClip(145, 2, 33, 15);
		graphics.drawImage(hudImages[1], 145, 2, 20);
		// Shows this mode's stored record, indexed by screenId - 3, the same value the ranking
		// scales.
		drawNumber(graphics, hudImages[2], 10, canvas.scores[canvas.screenId - 3], 182, 5, 4);
	}

	private void drawTimerHud(Graphics graphics) {
		graphics.setClip(186, 302, 10, 10);
		graphics.drawImage(hudImages[3], 186, 302, 20);
		// The timer's strip has 12 glyphs, unlike the 10 used by the other numbers.
		drawNumber(graphics, hudImages[4], 12, stageValues[1], 206, 300, 3);
		// The clip is 8 px wide and the strip is drawn 88 px to its left, so it shows the 12th
		// 8-px cell of the strip.
		graphics.setClip(232, 300, 8, 11);
		graphics.drawImage(hudImages[4], 144, 300, 20);
	}

	private void drawSlideBanner(Graphics graphics) {
		// Slides in 18 px per frame from the right edge. frameCount is reset on every step that
		// ends at or right of the stop, so the results countdown starts from the last step.
		// Example: width 240, stop 82: …96 resets, then 78 ends the slide 4 px past the stop.
		if (bannerPos[0] > (screenWidth >> 1) - 38) {
			bannerPos[0] -= 18;
			if (bannerPos[0] >= (screenWidth >> 1) - 38)
				frameCount = 0;
		}
		graphics.setClip(bannerPos[0], bannerPos[1], 82, 25);
		graphics.drawImage(bannerImages[2], bannerPos[0], bannerPos[1], 20);
	}

	private void drawWideBanner(Graphics graphics) {
		// The same slide with a stop 56 px left of center and the wider image.
		if (bannerPos[0] > (screenWidth >> 1) - 56) {
			bannerPos[0] -= 18;
			if (bannerPos[0] >= (screenWidth >> 1) - 56)
				frameCount = 0;
		}
		graphics.setClip(bannerPos[0], bannerPos[1], 105, 25);
		graphics.drawImage(lifeImages[2], bannerPos[0], bannerPos[1], 20);
	}

	private void drawGround(Graphics graphics) {
		// One extra row and column cover the remainder when the screen is not a multiple of the
		// 46x17 tile.
		int columns = screenWidth / 46 + 1;
		int rows = screenHeight / 17 + 1;
		for (int col = columns - 1; col >= 0; col--) {
			for (int row = rows - 1; row >= 0; row--) {
				graphics.setClip(col * 46, row * 17, 46, 17);
				graphics.drawImage(tileImage, col * 46, row * 17, 20);
			}
		}
	}

	private void drawStatusBars(Graphics graphics) {
		// statusStep rises every third frame; frameCount 0 is skipped so nothing advances while a
		// banner is still sliding.
		if (frameCount != 0 && frameCount % 3 == 0)
			statusStep++;
		// The first bar is uncovered 17 px per step and is full at step 4. The target number
		// appears after step 4 and its icon after step 5, the second bar grows from step 7 to step
		// 11, then the stage score and its icon follow, and the final banner starts after step 13.
		int width = Math.min(68, statusStep * 17);
		graphics.setClip(bannerPos[4], bannerPos[5], width, 19);
		graphics.drawImage(bannerImages[3], bannerPos[4], bannerPos[5], 20);
		if (statusStep > 4)
			drawNumber(graphics, hudImages[2], 10, stageParams[stage][2], bannerPos[6], bannerPos[7],
					4);
		if (statusStep > 5) {
			graphics.setClip(40 + bannerPos[6], -3 + bannerPos[7], 19, 18);
			graphics.drawImage(bannerImages[5], 40 + bannerPos[6], -3 + bannerPos[7], 20);
		}
		if (statusStep > 6) {
			width = Math.min(68, (statusStep - 7) * 17);
			graphics.setClip(bannerPos[8], bannerPos[9], width, 19);
			graphics.drawImage(bannerImages[4], bannerPos[8], bannerPos[9], 20);
		}
		if (statusStep > 11)
			drawNumber(graphics, hudImages[2], 10, stageScore, bannerPos[10], bannerPos[11], 4);
		if (statusStep > 12) {
			graphics.setClip(40 + bannerPos[10], -3 + bannerPos[11], 19, 18);
			graphics.drawImage(bannerImages[5], 40 + bannerPos[10], -3 + bannerPos[11], 20);
		}
		if (statusStep > 13) {
			// State 4 shows bannerImages[0] and state 5 bannerImages[1], both sliding 18 px per
			// frame toward 56 px left of center.
			if (state == 4) {
				if (bannerPos[2] > (screenWidth >> 1) - 56)
					bannerPos[2] -= 18;
				graphics.setClip(bannerPos[2], bannerPos[3], 121, 26);
				graphics.drawImage(bannerImages[0], bannerPos[2], bannerPos[3], 20);
			} else if (state == 5) {
				if (bannerPos[2] > (screenWidth >> 1) - 56)
					bannerPos[2] -= 18;
				graphics.setClip(bannerPos[2], bannerPos[3], 106, 26);
				graphics.drawImage(bannerImages[1], bannerPos[2], bannerPos[3], 20);
			}
		}
	}

	private void drawWarning(Graphics graphics, int x, int y) {
		int blink;
		// Alternates every 4 frames between two cells of effectImages[1], chosen by drawing the
		// strip 49 or 116 px to the left under the clip.
		if ((blink = frameCount % 8) >= 0 && blink <= 3) {
			graphics.setClip(x, 70, 69, 48);
			graphics.drawImage(effectImages[1], x - 49, 70, 20);
		} else {
			graphics.setClip(x, 70, 65, 48);
			graphics.drawImage(effectImages[1], x - 116, 70, 20);
		}
	}

	private void drawHitFlash(Graphics graphics, int x, int y) {
		// Shows the strip's first 49 px cell, 10 px right of x.
		graphics.setClip(x + 10, 70, 49, 48);
		graphics.drawImage(effectImages[1], x + 10, 70, 20);
	}

	private void drawArrowIcon(Graphics graphics, int x, int y, int type) {
		// The type picks a 17 px row of effectImages[0]: drawing the strip at y 85, 68 or 51 under
		// a clip at 85 shows rows 0, 17 or 34.
		if (type == 0) {
			graphics.setClip(x, 85, 34, 17);
			graphics.drawImage(effectImages[0], x, 85, 20);
		} else if (type == 1) {
			graphics.setClip(x, 85, 34, 17);
			graphics.drawImage(effectImages[0], x, 68, 20);
		} else if (type == 2) {
			graphics.setClip(x, 85, 34, 16);
			graphics.drawImage(effectImages[0], x, 51, 20);
		}
	}

	private void drawPowerGauge(Graphics graphics) {
		graphics.setClip(45, 35, 30, 16);
		graphics.drawImage(lifeImages[0], 45, 35, 20);
		graphics.setClip(85, 37, 106, 11);
		graphics.drawImage(lifeImages[1], 85, 37, 20);
		graphics.setColor(16711680);
		// The red fill is 10 px per health point, so the bar empties in steps as damage lands.
		graphics.fillRect(88, 40, 10 * health, 5);
	}

	// parallax layers; objects that scroll off the left edge wrap to the right
	private void drawBackground(Graphics graphics) {
		graphics.setColor(3262970);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The sky fills the top 120 px, and each later layer paints over the earlier ones, so the
		// drawing order sets the depth.
		graphics.fillRect(0, 0, screenWidth, 120);
		int farY = screenHeight - 72 - 111;
		// Repeating layers start at or left of 0 using the scrolled offset modulo the tile width.
		// Example: cameraX 100 gives the far layer an offset of -(50 % 72) = -50.
		for (int x = 0 - (cameraX >> 1) % 72; x < screenWidth; x += 72) {
			graphics.setClip(x, farY, 72, 111);
			graphics.drawImage(sceneryImages[0], x, farY, 20);
		}
		int nearY = screenHeight - 99;
		for (int x = 0 - cameraX % 72; x < screenWidth; x += 72) {
			graphics.setClip(x, nearY, 72, 99);
			graphics.drawImage(sceneryImages[1], x, nearY, 20);
		}
		// Clouds scroll at 3/20 of the camera plus 1 px every 4 frames.
		int shift = cameraX * 3 / 20 + (frameCount >> 2);
		int x = cloudLayer[0] - shift;
		// Once a cloud has moved completely past the left edge, its base moves right by one and a
		// half screen widths (360 for width 240), so the same few objects keep coming back.
		cloudLayer[0] = (x >= -52 ? cloudLayer[0]
				: cloudLayer[0] + (screenWidth + (screenWidth >> 1)));
		if (x >= -52 && x <= screenWidth) {
			graphics.setClip(x, 25, 52, 26);
			graphics.drawImage(sceneryImages[2], x, 25, 20);
		}
		x = cloudLayer[1] - shift;
		cloudLayer[1] = (x >= -39 ? cloudLayer[1]
				: cloudLayer[1] + (screenWidth + (screenWidth >> 1)));
		if (x >= -39 && x <= screenWidth) {
			graphics.setClip(x, 45, 39, 20);
			graphics.drawImage(sceneryImages[3], x, 45, 20);
		}
		x = cloudLayer[2] - shift;
		cloudLayer[2] = (x >= -52 ? cloudLayer[2]
				: cloudLayer[2] + (screenWidth + (screenWidth >> 1)));
		if (x >= -52 && x <= screenWidth) {
			graphics.setClip(x, 25, 52, 26);
			graphics.drawImage(sceneryImages[2], x, 25, 20);
		}
		for (int tx = 0 - (cameraX >> 2) % 176; tx >= -176 && tx <= screenWidth; tx += 176) {
			graphics.setClip(tx, 62, 176, 72);
			graphics.drawImage(sceneryImages[4], tx, 62, 20);
		}
		// Trees scroll at a third of the camera speed; poles, rocks and houses below use two
		// fifths, so nearer objects move faster.
		shift = cameraX / 3;
		x = treeX[0] - shift;
		treeX[0] = (x >= -30 ? treeX[0]
				: treeX[0] + (screenWidth + (screenWidth >> 1)));
		if (x >= -30 && x <= screenWidth) {
			graphics.setClip(x, 88, 30, 45);
			graphics.drawImage(sceneryImages[5], x, 88, 20);
		}
		x = treeX[1] - shift;
		treeX[1] = (x >= -31 ? treeX[1]
				: treeX[1] + (screenWidth + (screenWidth >> 1)));
		if (x >= -31 && x <= screenWidth) {
			graphics.setClip(x, 76, 31, 60);
			graphics.drawImage(sceneryImages[6], x, 76, 20);
		}
		for (int tx = 0 - cameraX / 3 % 48; tx >= -48 && tx <= screenWidth; tx += 48) {
			graphics.setClip(tx, 118, 48, 19);
			graphics.drawImage(sceneryImages[7], tx, 118, 20);
		}
		shift = (cameraX << 1) / 5;
		x = poleX[0] - shift;
		poleX[0] = (x >= -21 ? poleX[0] : poleX[0] + screenWidth
				+ (screenWidth >> 1));
		if (x >= -21 && x <= screenWidth) {
			// Each pole is drawn as a 7 px shaft with a separate 21 px top drawn on it.
			graphics.setClip(x + 6, 100, 7, 35);
			graphics.drawImage(sceneryImages[13], x + 6, 100, 20);
			graphics.setClip(x, 80, 21, 25);
			graphics.drawImage(sceneryImages[12], x, 80, 20);
		}
		x = poleX[1] - shift;
		poleX[1] = (x >= -21 ? poleX[1] : poleX[1] + screenWidth
				+ (screenWidth >> 1));
		if (x >= -21 && x <= screenWidth) {
			graphics.setClip(x + 6, 100, 7, 35);
			graphics.drawImage(sceneryImages[13], x + 6, 100, 20);
			graphics.setClip(x, 80, 21, 25);
			graphics.drawImage(sceneryImages[11], x, 80, 20);
		}
		x = rockX[1] - shift;
		rockX[1] = (x >= -27 ? rockX[1] : rockX[1] + (screenWidth + (screenWidth >> 1)));
		if (x >= -27 && x <= screenWidth) {
			graphics.setClip(x, 118, 27, 23);
			graphics.drawImage(sceneryImages[8], x, 118, 20);
		}
		x = houseX[0] - shift;
		houseX[0] = (x >= -57 ? houseX[0]
				: houseX[0] + (screenWidth + (screenWidth >> 1)));
		if (x >= -57 && x <= screenWidth) {
			graphics.setClip(x, 96, 57, 48);
			graphics.drawImage(sceneryImages[9], x, 96, 20);
		}
		x = houseX[1] - shift;
		houseX[1] = (x >= -57 ? houseX[1]
				: houseX[1] + (screenWidth + (screenWidth >> 1)));
		if (x >= -57 && x <= screenWidth) {
			graphics.setClip(x, 96, 57, 48);
			graphics.drawImage(sceneryImages[10], x, 96, 20);
		}
		x = rockX[0] - shift;
		rockX[0] = (x >= -27 ? rockX[0]
				: rockX[0] + (screenWidth + (screenWidth >> 1)));
		if (x >= -27 && x <= screenWidth) {
			graphics.setClip(x, 124, 27, 23);
			graphics.drawImage(sceneryImages[8], x, 124, 20);
		}
		for (int tx = 0 - (cameraX >> 1) % 56; tx >= -56 && tx <= screenWidth; tx += 56) {
			graphics.setClip(tx, 143, 56, 17);
			graphics.drawImage(sceneryImages[14], tx, 143, 20);
		}
		// The lanes at y 211 and y 260 scroll at the camera's full speed, along with the target
		// rows.
		for (int tx = 0 - cameraX % 76; tx >= -76 && tx <= screenWidth; tx += 76) {
			graphics.setClip(tx, 230, 76, 14);
			graphics.drawImage(sceneryImages[17], tx, 230, 20);
		}
		for (int tx = 0 - cameraX % 118; tx >= -118 && tx <= screenWidth; tx += 118) {
			graphics.setClip(tx, 211, 118, 33);
			graphics.drawImage(sceneryImages[16], tx, 211, 20);
		}
		for (int tx = 0 - cameraX % 76; tx >= -76 && tx <= screenWidth; tx += 76) {
			graphics.setClip(tx, 279, 76, 14);
			graphics.drawImage(sceneryImages[17], tx, 279, 20);
		}
		for (int tx = 0 - cameraX % 118; tx >= -118 && tx <= screenWidth; tx += 118) {
			graphics.setClip(tx, 260, 118, 33);
			graphics.drawImage(sceneryImages[16], tx, 260, 20);
		}
		int groundY = screenHeight - 20;
		x = groundX[0] - cameraX;
		// Ground pieces move at the camera's speed and wrap by two screen widths; the middle piece
		// shows image columns 92-137 by drawing the strip 92 px to its left.
		groundX[0] = (x >= -92 ? groundX[0] : groundX[0] + (screenWidth << 1));
		if (x >= -92 && x <= screenWidth) {
			graphics.setClip(x, groundY, 92, 29);
			graphics.drawImage(sceneryImages[15], x, groundY, 20);
		}
		x = groundX[1] - cameraX;
		groundX[1] = (x >= -46 ? groundX[1] : groundX[1]
				+ (screenWidth << 1));
		if (x >= -46 && x <= screenWidth) {
			graphics.setClip(x, groundY, 46, 29);
			graphics.drawImage(sceneryImages[15],
					x - 92, groundY, 20);
		}
		x = groundX[2] - cameraX;
		groundX[2] = (x >= -92 ? groundX[2]
				: groundX[2] + (screenWidth << 1));
		if (x >= -92 && x <= screenWidth) {
			graphics.setClip(x, groundY, 92, 29);
			graphics.drawImage(sceneryImages[15], x, groundY, 20);
		}
	}

	// picks an item kind from the stage's percentage table, -1 if none
	private int rollOutcome() {
		// Kinds take back-to-back ranges of the roll. Example, stage 0: 0-49 gives 0, 50-79 gives
		// 1, 80-89 gives 3, 90-94 gives 6 and 95-99 gives 7; kinds 2, 4 and 5 get an empty range.
		int[] odds = itemOdds[stage];
		int roll;
		if ((roll = Math.abs(random.nextInt() % 100)) >= 0
				&& roll < odds[0])
			return 0;
		if (roll >= odds[0] && roll < odds[0] + odds[1])
			return 1;
		if (roll >= odds[0] + odds[1]
				&& roll < odds[0] + odds[1] + odds[2])
			return 2;
		if (roll >= odds[0] + odds[1] + odds[2]
				&& roll < odds[0] + odds[1] + odds[2] + odds[3])
			return 3;
		if (roll >= odds[0] + odds[1] + odds[2] + odds[3]
				&& roll < odds[0] + odds[1] + odds[2] + odds[3] + odds[4])
			return 4;
		if (roll >= odds[0] + odds[1] + odds[2] + odds[3] + odds[4]
				&& roll < odds[0] + odds[1] + odds[2] + odds[3] + odds[4] + odds[5])
			return 5;
		if (roll >= odds[0] + odds[1] + odds[2] + odds[3] + odds[4] + odds[5]
				&& roll < odds[0] + odds[1] + odds[2] + odds[3] + odds[4] + odds[5] + odds[6])
			return 6;
		if (roll >= odds[0] + odds[1] + odds[2] + odds[3] + odds[4] + odds[5] + odds[6]
				&& roll < odds[0] + odds[1] + odds[2] + odds[3] + odds[4] + odds[5] + odds[6] + odds[7])
			return 7;
		return -1;
	}

	/**
	 * Each of the four slots holds a target in the row at y 240. Kind -2 marks a slot waiting for
	 * its roll, which sets its kind and makes it idle again. A slot whose screen x is below -40 is
	 * moved to the advancing spawn cursor and marked -2, whatever its status.
	 */
	private void updateEnemiesA() {
		for (int i = 3; i >= 0; i--) {
			if (enemiesA[i][2] == -2) {
				int outcome;
				if ((outcome = rollOutcome()) != -1)
					enemiesA[i][2] = outcome;
				enemiesA[i][3] = 0;
			} else {
				if (enemiesA[i][0] - cameraX < -40) {
					// The cursor moves a third of the screen for a 0, a full screen for a 1, and
					// half a screen for 2-4, so half-screen gaps are the most common.
					int gap = Math.abs(random.nextInt() % 5);
					switch (gap) {
					case 0:
						spawnX[0] += screenWidth / 3;
						break;
					case 1:
						spawnX[0] += screenWidth;
						break;
					default:
						spawnX[0] += screenWidth >> 1;
						break;
					}
					enemiesA[i][0] = spawnX[0];
					enemiesA[i][2] = -2;
				}
				// A hit target counts its frame down from 12; below 0 it becomes done (status 2),
				// which draw and hit checks skip until the slot is recycled.
				if (enemiesA[i][3] == 1 && enemiesA[i][4] >= 0) {
					enemiesA[i][4]--;
					if (enemiesA[i][4] < 0) {
						enemiesA[i][4] = 0;
						enemiesA[i][3] = 2;
					}
				}
			}
		}
	}

	/**
	 * Follows the same lifecycle as updateEnemiesA for the row at y 192, with its own spawn cursor
	 * spawnX[1].
	 */
	private void updateEnemiesB() {
		for (int i = 3; i >= 0; i--) {
			if (enemiesB[i][2] == -2) {
				int outcome;
				if ((outcome = rollOutcome()) != -1)
					enemiesB[i][2] = outcome;
				enemiesB[i][3] = 0;
			} else {
				if (enemiesB[i][0] - cameraX < -40) {
					int gap = Math.abs(random.nextInt() % 5);
					switch (gap) {
					case 0:
						spawnX[1] += screenWidth / 3;
						break;
					case 1:
						spawnX[1] += screenWidth;
						break;
					default:
						spawnX[1] += screenWidth >> 1;
						break;
					}
					enemiesB[i][0] = spawnX[1];
					enemiesB[i][2] = -2;
				}
				if (enemiesB[i][3] == 1 && enemiesB[i][4] >= 0) {
					enemiesB[i][4]--;
					if (enemiesB[i][4] < 0) {
						enemiesB[i][4] = 0;
						enemiesB[i][3] = 2;
					}
				}
			}
		}
	}

	/**
	 * The strip's second 28 px cell is drawn at (x, y), then its first cell at (x - dx, y - dy) on
	 * top; the callers widen dx as the hit animation goes on.
	 */
	private void drawIconPairA(Graphics graphics, int x, int y, int dx, int dy) {
		graphics.setClip(x, y, 28, 30);
		graphics.drawImage(targetImages[0], x - 28, y, 20);
		graphics.setClip(x - dx, y - dy, 28, 30);
		graphics.drawImage(targetImages[0], x - dx, y - dy, 20);
	}

	/**
	 * Same layout with 23 px cells of targetImages[1], lowered 6 px.
	 */
	private void drawIconPairB(Graphics graphics, int x, int y, int dx, int dy) {
		y += 6;
		graphics.setClip(x, y, 23, 24);
		graphics.drawImage(targetImages[1], x - 23, y, 20);
		graphics.setClip(x - dx, y - dy, 23, 24);
		graphics.drawImage(targetImages[1], x - dx, y - dy, 20);
	}

	/**
	 * Same layout with 16 px cells of targetImages[2], lowered 13 px.
	 */
	private void drawIconPairC(Graphics graphics, int x, int y, int dx, int dy) {
		y += 13;
		graphics.setClip(x, y, 16, 17);
		graphics.drawImage(targetImages[2], x - 16, y, 20);
		graphics.setClip(x - dx, y - dy, 16, 17);
		graphics.drawImage(targetImages[2], x - dx, y - dy, 20);
	}

	private void drawTallIcon(Graphics graphics, int x, int y) {
		graphics.setClip(x, y - 5, 26, 36);
		graphics.drawImage(itemImages[0], x, y - 5, 20);
	}

	private void drawWideIcon(Graphics graphics, int x, int y) {
		graphics.setClip(x, y + 2, 29, 29);
		graphics.drawImage(itemImages[1], x, y + 2, 20);
	}

	/**
	 * Idle targets are drawn only within the visible range; kinds 3-5 add the 15 px cell 0, 1 or 2
	 * of targetImages[3] as a marker. Targets that are done are not drawn.
	 */
	private void drawEnemiesA(Graphics graphics) {
		for (int i = 3; i >= 0; i--) {
			int x = enemiesA[i][0] - cameraX;
			int y = enemiesA[i][1];
			int kind = enemiesA[i][2];
			if (enemiesA[i][3] == 0) {
				if (x > -35 && x < screenWidth) {
					switch (kind) {
					case 0:
					case 3:
						drawIconPairA(graphics, x, y, 6, 3);
						break;
					case 1:
					case 4:
						drawIconPairB(graphics, x, y, 4, 3);
						break;
					case 2:
					case 5:
						drawIconPairC(graphics, x, y, 1, 2);
						break;
					case 6:
						drawTallIcon(graphics, x, y);
						break;
					case 7:
						drawWideIcon(graphics, x, y);
						break;
					}
					if (kind == 3) {
						x += 4;
						y += 9;
						graphics.setClip(x, y, 15, 12);
						graphics.drawImage(targetImages[3], x, y, 20);
					} else if (kind == 4) {
						x += 3;
						y += 13;
						graphics.setClip(x, y, 15, 12);
						graphics.drawImage(targetImages[3],
								x - 15, y, 20);
					} else if (kind == 5) {
						x += 3;
						y += 16;
						graphics.setClip(x, y, 9, 12);
						graphics.drawImage(targetImages[3],
								x - 30, y, 20);
					}
				}
			} else if (enemiesA[i][3] == 1) {
				// Frames 12 and 11 draw the pair with the 60x63 burst centred on it, then the
				// targetImages[5] overlay for kinds 3-5.
				if (enemiesA[i][4] == 12 || enemiesA[i][4] == 11) {
					switch (kind) {
					case 0:
					case 3:
						drawIconPairA(graphics, x, y, 6, 3);
						x -= 20;
						y -= 24;
						graphics.setClip(x, y, 60, 63);
						graphics.drawImage(targetImages[4], x, y, 20);
						break;
					case 1:
					case 4:
						drawIconPairB(graphics, x, y, 4, 3);
						x -= 20;
						y -= 22;
						graphics.setClip(x, y, 60, 63);
						graphics.drawImage(targetImages[4], x, y, 20);
						break;
					case 2:
					case 5:
						drawIconPairC(graphics, x, y, 1, 2);
						x -= 10;
						y -= 16;
						graphics.setClip(x, y, 60, 63);
						graphics.drawImage(targetImages[4], x, y, 20);
						break;
					case 6:
						graphics.setClip(x, y - 5, 34, 36);
						graphics.drawImage(itemImages[0],
								x - 30, y - 5, 20);
						x -= 15;
						y -= 16;
						graphics.setClip(x, y, 60, 63);
						graphics.drawImage(targetImages[4], x, y, 20);
						break;
					case 7:
						graphics.setClip(x, y + 2, 29, 29);
						graphics.drawImage(itemImages[1],
								x - 29, y + 2, 20);
						x -= 15;
						y -= 16;
						graphics.setClip(x, y, 60, 63);
						graphics.drawImage(targetImages[4], x, y, 20);
						break;
					}
					switch (kind) {
					case 3:
						x += 20;
						y += 24;
						graphics.setClip(x - 6, y - 30, 28,
								37);
						graphics.drawImage(targetImages[5],
								x - 6, y - 30, 20);
						break;
					case 4:
						x += 20;
						y += 22;
						graphics.setClip(x - 5, y - 20, 28,
								37);
						graphics.drawImage(targetImages[5],
								x - 5, y - 20, 20);
						break;
					case 5:
						x += 10;
						y += 16;
						graphics.setClip(x - 4, y - 15, 28,
								37);
						graphics.drawImage(targetImages[5],
								x - 4, y - 15, 20);
						break;
					}
				} else if (enemiesA[i][4] == 10) {
					switch (kind) {
					case 0:
					case 3:
						drawIconPairA(graphics, x + 3, y, 9, 2);
						break;
					case 1:
					case 4:
						drawIconPairB(graphics, x + 3, y, 5, 1);
						break;
					case 2:
					case 5:
						drawIconPairC(graphics, x + 3, y, 4, 1);
						break;
					case 6:
						graphics.setClip(x, y - 5, 34, 36);
						graphics.drawImage(itemImages[0],
								x - 30, y - 5, 20);
						break;
					case 7:
						graphics.setClip(x, y + 2, 29, 29);
						graphics.drawImage(itemImages[1],
								x - 29, y + 2, 20);
						break;
					}
					switch (kind) {
					case 3:
						graphics.setClip(x - 6, y - 30,
								28, 37);
						graphics.drawImage(targetImages[5],
								x - 6, y - 30, 20);
						break;
					case 4:
						graphics.setClip(x - 5, y - 20,
								28, 37);
						graphics.drawImage(targetImages[5],
								x - 5, y - 20, 20);
						break;
					case 5:
						graphics.setClip(x - 4, y - 15,
								28, 37);
						graphics.drawImage(targetImages[5],
								x - 4, y - 15, 20);
						break;
					}
				} else if (enemiesA[i][4] == 9 || enemiesA[i][4] == 8 || enemiesA[i][4] == 7 || enemiesA[i][4] == 6
						|| enemiesA[i][4] == 5 || enemiesA[i][4] == 4 || enemiesA[i][4] == 2 || enemiesA[i][4] == 0) {
					switch (kind) {
					case 0:
					case 3:
						drawIconPairA(graphics, x + 6, y, 12, -1);
						break;
					case 1:
					case 4:
						drawIconPairB(graphics, x + 6, y, 10, -1);
						break;
					case 2:
					case 5:
						drawIconPairC(graphics, x + 6, y, 8, -1);
						break;
					case 6:
						if (enemiesA[i][4] == 9 || enemiesA[i][4] == 8) {
							graphics.setClip(x, y, 63, 36);
							graphics.drawImage(itemImages[0],
									x - 78, y, 20);
						}
						// Kind 6 ends its animation early: setting the frame to 0 makes
						// updateEnemiesA mark it done on the next update; kind 7 does the same at
						// frame 5.
						if (enemiesA[i][4] == 8)
							enemiesA[i][4] = 0;
						break;
					case 7:
						if (enemiesA[i][4] == 9 || enemiesA[i][4] == 8) {
							graphics.setClip(x, y + 2, 29, 29);
							graphics.drawImage(itemImages[1],
									x - 58, y + 2, 20);
						} else if (enemiesA[i][4] == 7 || enemiesA[i][4] == 6 || enemiesA[i][4] == 5) {
							graphics.setClip(x, y + 2, 45, 29);
							graphics.drawImage(itemImages[1],
									x - 95, y + 2, 20);
						}
						if (enemiesA[i][4] == 5)
							enemiesA[i][4] = 0;
						break;
					}
					// For frames 9 down to 4 the overlay rises 4 px per frame: rise = (5 - (f -
					// 4)) * 4, from 0 at frame 9 to 20 at frame 4.
					if (enemiesA[i][4] <= 9 && enemiesA[i][4] >= 4) {
						int rise = (5 - (enemiesA[i][4] - 4)) << 2;
						switch (kind) {
						case 3:
							graphics.setClip(x - 6,
									y - 35 - rise, 28, 37);
							graphics.drawImage(targetImages[5],
									x - 6, y - 35 - rise, 20);
							break;
						case 4:
							graphics.setClip(x - 5,
									y - 25 - rise, 28, 37);
							graphics.drawImage(targetImages[5],
									x - 5, y - 25 - rise, 20);
							break;
						case 5:
							graphics.setClip(x - 4,
									y - 20 - rise, 28, 37);
							graphics.drawImage(targetImages[5],
									x - 4, y - 20 - rise, 20);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Same drawing as drawEnemiesA for the row at y 192, reading enemiesB.
	 */
	private void drawEnemiesB(Graphics graphics) {
		for (int i = 3; i >= 0; i--) {
			int x = enemiesB[i][0] - cameraX;
			int y = enemiesB[i][1];
			int kind = enemiesB[i][2];
			if (enemiesB[i][3] == 0) {
				if (x > -35 && x < screenWidth) {
					switch (kind) {
					case 0:
					case 3:
						drawIconPairA(graphics, x, y, 6, 3);
						break;
					case 1:
					case 4:
						drawIconPairB(graphics, x, y, 4, 3);
						break;
					case 2:
					case 5:
						drawIconPairC(graphics, x, y, 1, 2);
						break;
					case 6:
						drawTallIcon(graphics, x, y);
						break;
					case 7:
						drawWideIcon(graphics, x, y);
						break;
					}
					if (kind == 3) {
						x += 4;
						y += 9;
						graphics.setClip(x, y, 15, 12);
						graphics.drawImage(targetImages[3],
								x, y, 20);
					} else if (kind == 4) {
						x += 3;
						y += 13;
						graphics.setClip(x, y, 15, 12);
						graphics.drawImage(targetImages[3],
								x - 15, y, 20);
					} else if (kind == 5) {
						x += 3;
						y += 16;
						graphics.setClip(x, y, 9, 12);
						graphics.drawImage(targetImages[3],
								x - 30, y, 20);
					}
				}
			} else if (enemiesB[i][3] == 1) {
				if (enemiesB[i][4] == 12 || enemiesB[i][4] == 11) {
					switch (kind) {
					case 0:
					case 3:
						drawIconPairA(graphics, x, y, 6, 3);
						x -= 20;
						y -= 24;
						graphics.setClip(x, y, 60, 63);
						graphics.drawImage(targetImages[4], x, y, 20);
						break;
					case 1:
					case 4:
						drawIconPairB(graphics, x, y, 4, 3);
						x -= 20;
						y -= 22;
						graphics.setClip(x, y, 60, 63);
						graphics.drawImage(targetImages[4], x, y, 20);
						break;
					case 2:
					case 5:
						drawIconPairC(graphics, x, y, 1, 2);
						x -= 10;
						y -= 16;
						graphics.setClip(x, y, 60, 63);
						graphics.drawImage(targetImages[4], x, y, 20);
						break;
					case 6:
						graphics.setClip(x, y - 5, 34, 36);
						graphics.drawImage(itemImages[0],
								x - 30, y - 5, 20);
						x -= 15;
						y -= 16;
						graphics.setClip(x, y, 60, 63);
						graphics.drawImage(targetImages[4], x, y, 20);
						break;
					case 7:
						graphics.setClip(x, y + 2, 29, 29);
						graphics.drawImage(itemImages[1],
								x - 29, y + 2, 20);
						x -= 15;
						y -= 16;
						graphics.setClip(x, y, 60, 63);
						graphics.drawImage(targetImages[4], x, y, 20);
						break;
					}
					switch (kind) {
					case 3:
						x += 20;
						y += 24;
						graphics.setClip(x - 6,
								y - 30, 28, 37);
						graphics.drawImage(targetImages[5],
								x - 6, y - 30, 20);
						break;
					case 4:
						x += 20;
						y += 22;
						graphics.setClip(x - 5,
								y - 20, 28, 37);
						graphics.drawImage(targetImages[5],
								x - 5, y - 20, 20);
						break;
					case 5:
						x += 10;
						y += 16;
						graphics.setClip(x - 4,
								y - 15, 28, 37);
						graphics.drawImage(targetImages[5],
								x - 4, y - 15, 20);
						break;
					}
				} else if (enemiesB[i][4] == 10) {
					switch (kind) {
					case 0:
					case 3:
						drawIconPairA(graphics, x + 3, y, 9, 2);
						break;
					case 1:
					case 4:
						drawIconPairB(graphics, x + 3, y, 5, 1);
						break;
					case 2:
					case 5:
						drawIconPairC(graphics, x + 3, y, 4, 1);
						break;
					case 6:
						graphics.setClip(x, y - 5, 34, 36);
						graphics.drawImage(itemImages[0],
								x - 30, y - 5, 20);
						break;
					case 7:
						graphics.setClip(x, y + 2, 29, 29);
						graphics.drawImage(itemImages[1],
								x - 29, y + 2, 20);
						break;
					}
					switch (kind) {
					case 3:
						graphics.setClip(x - 6, y - 30,
								28, 37);
						graphics.drawImage(targetImages[5],
								x - 6, y - 30, 20);
						break;
					case 4:
						graphics.setClip(x - 5, y - 20,
								28, 37);
						graphics.drawImage(targetImages[5],
								x - 5, y - 20, 20);
						break;
					case 5:
						graphics.setClip(x - 4, y - 15,
								28, 37);
						graphics.drawImage(targetImages[5],
								x - 4, y - 15, 20);
						break;
					}
				} else if (enemiesB[i][4] == 9 || enemiesB[i][4] == 8 || enemiesB[i][4] == 7 || enemiesB[i][4] == 6
						|| enemiesB[i][4] == 5 || enemiesB[i][4] == 4 || enemiesB[i][4] == 2 || enemiesB[i][4] == 0) {
					switch (kind) {
					case 0:
					case 3:
						drawIconPairA(graphics, x + 6, y, 12, -1);
						break;
					case 1:
					case 4:
						drawIconPairB(graphics, x + 6, y, 10, -1);
						break;
					case 2:
					case 5:
						drawIconPairC(graphics, x + 6, y, 8, -1);
						break;
					case 6:
						if (enemiesB[i][4] == 9 || enemiesB[i][4] == 8) {
							graphics.setClip(x, y, 63, 36);
							graphics.drawImage(itemImages[0],
									x - 78, y, 20);
						}
						if (enemiesB[i][4] == 8)
							enemiesB[i][4] = 0;
						break;
					case 7:
						if (enemiesB[i][4] == 9 || enemiesB[i][4] == 8) {
							graphics.setClip(x, y + 2,
									29, 29);
							graphics.drawImage(itemImages[1],
									x - 58, y + 2, 20);
						} else if (enemiesB[i][4] == 7 || enemiesB[i][4] == 6
								|| enemiesB[i][4] == 5) {
							graphics.setClip(x, y + 2,
									45, 29);
							graphics.drawImage(itemImages[1],
									x - 95, y + 2, 20);
						}
						if (enemiesB[i][4] == 5)
							enemiesB[i][4] = 0;
						break;
					}
					if (enemiesB[i][4] <= 9 && enemiesB[i][4] >= 4) {
						int rise = (5 - (enemiesB[i][4] - 4)) << 2;
						switch (kind) {
						case 3:
							graphics.setClip(x - 6,
									y - 35 - rise, 28, 37);
							graphics.drawImage(targetImages[5],
									x - 6,
									y - 35 - rise, 20);
							break;
						case 4:
							graphics.setClip(x - 5,
									y - 25 - rise, 28, 37);
							graphics.drawImage(targetImages[5],
									x - 5,
									y - 25 - rise, 20);
							break;
						case 5:
							graphics.setClip(x - 4,
									y - 20 - rise, 28, 37);
							graphics.drawImage(targetImages[5],
									x - 4,
									y - 20 - rise, 20);
							break;
						}
					}
				}
			}
		}
	}

	private static boolean intersects(int x1, int y1, int width1, int height1, int x2, int y2, int width2,
			int height2) {
		// The boxes must properly overlap; boxes that only share an edge, such as (0,0,10,10) and
		// (10,0,10,10), do not count.
		if (x1 + width1 <= x2 || x1 >= x2 + width2
				|| y1 + height1 <= y2
				|| y1 >= y2 + height2)
			return false;
		return true;
	}

	// returns the kind of the first target struck by the current attack, or -1
	private int checkHits() {
		int width = 0;
		int height = 0;
		int top = 0;
		// Only one row is checked per call: when the row-240 flag is set, row 192 is not looked at
		// even if nothing was hit. At most one target is struck per frame, but an attack can
		// strike again on later frames.
		if (attacking[0] == 1) {
			for (int i = 3; i >= 0; i--) {
				if (enemiesA[i][3] == 0) {
					int kind;
					// The box depends on the kind; kinds 0 and 3, and any kind outside 1-7, use a
					// 30x30 box starting 3 px above the target.
					if ((kind = enemiesA[i][2]) != 0 && kind != 3) {
						if (kind == 1 || kind == 4) {
							width = 24;
							height = 24;
							top = enemiesA[i][1] + 3;
						} else if (kind == 2 || kind == 5) {
							width = 14;
							height = 14;
							top = enemiesA[i][1] + 11;
						} else if (kind == 6) {
							width = 26;
							height = 36;
							top = enemiesA[i][1] - 5;
						} else if (kind == 7) {
							width = 29;
							height = 29;
							top = enemiesA[i][1] + 2;
						}
					} else {
						width = 30;
						height = 30;
						top = enemiesA[i][1] - 3;
					}
					// World coordinates on both sides. Example: hero y 260 (66560 >> 8) gives a
					// box covering y 260-272, which overlaps a kind 0 target at y 240, whose box
					// covers 237-266.
					if (intersects(enemiesA[i][0], top, width, height,
							(motion[0] >> 8) + 42, motion[1] >> 8, 12, 13)) {
						enemiesA[i][3] = 1;
						enemiesA[i][4] = 12;
						try {
							// The popup reuses row i, so both rows share popups slot by slot, and
							// this method writes only rows 0-3.
							scorePopups[i][0] = enemiesA[i][0];
							scorePopups[i][1] = enemiesA[i][1];
							scorePopups[i][2] = itemScores[enemiesA[i][2]];
							scorePopups[i][3] = 1;
						} catch (Exception exception) {
							System.out.println("engine num fly error " + exception);
						}
						return enemiesA[i][2];
					}
				}
			}
			return -1;
		}
		if (attacking[1] == 1) {
			for (int i = 3; i >= 0; i--) {
				if (enemiesB[i][3] == 0) {
					int kind;
					if ((kind = enemiesB[i][2]) != 0 && kind != 3) {
						if (kind == 1 || kind == 4) {
							width = 24;
							height = 24;
							top = enemiesB[i][1] + 3;
						} else if (kind == 2 || kind == 5) {
							width = 14;
							height = 14;
							top = enemiesB[i][1] + 11;
						} else if (kind == 6) {
							width = 26;
							height = 36;
							top = enemiesB[i][1] - 5;
						} else if (kind == 7) {
							width = 29;
							height = 29;
							top = enemiesB[i][1] + 2;
						}
					} else {
						width = 30;
						height = 30;
						top = enemiesB[i][1] - 3;
					}
					if (intersects(enemiesB[i][0], top, width, height,
							(motion[0] >> 8) + 48, (motion[1] >> 8) - 61, 10, 22)) {
						enemiesB[i][3] = 1;
						enemiesB[i][4] = 12;
						try {
							scorePopups[i][0] = enemiesB[i][0];
							scorePopups[i][1] = enemiesB[i][1];
							scorePopups[i][2] = itemScores[enemiesB[i][2]];
							scorePopups[i][3] = 1;
						} catch (Exception exception) {
							System.out.println("engine num fly error " + exception);
						}
						return enemiesB[i][2];
					}
				}
			}
			return -1;
		}
		return -1;
	}

	private void updateHero() {
		if (hero == null) {
			return;
		}
		// Sequence 2 enables row-192 hits and sequence 3 row-240 hits from frame 1 on. The flag
		// stays set until the sequence finishes; then attacks are allowed again and the hero
		// returns to sequence 1.
		switch (hero.sequence) {
		case 2:
			if (hero.frame == 1 || hero.frame == 2) {
				attacking[1] = 1;
			}
			if (hero.finished) {
				canAttack = true;
				attacking[1] = 0;
				hero.setSequence(1, 0);
			}
			break;
		case 3:
			if (hero.frame == 1 || hero.frame == 2) {
				attacking[0] = 1;
			}
			if (hero.finished) {
				canAttack = true;
				attacking[0] = 0;
				hero.setSequence(1, 0);
			}
			break;
		}
		// The frame advances after the checks, so finished and frame refer to the frame drawn
		// last.
		hero.nextFrame();
	}

	private void drawHero(Graphics graphics) {
		if (hero != null) {
			// Converts the fixed-point world position to screen pixels by shifting right by 8 and
			// subtracting cameraX.
			hero.paint(graphics, (motion[0] >> 8) - cameraX, motion[1] >> 8, false, false);
		}
	}

	/**
	 * Puts the stage back at its start: scenery bases, banner positions, hero motion, the stage's
	 * speed, time and target, the attack and bonus flags, health 10 and camera 0. It then lays out
	 * both target rows beyond the right edge.
	 */
	private void resetStage() {
		cloudLayer[0] = -20;
		cloudLayer[1] = 100;
		cloudLayer[2] = 200;
		treeX[0] = 50;
		treeX[1] = 130;
		poleX[0] = 38;
		poleX[1] = 118;
		rockX[0] = -24;
		rockX[1] = 60;
		houseX[0] = 6;
		houseX[1] = 72;
		groundX[0] = -40;
		groundX[1] = 76;
		groundX[2] = 140;
		// The pairs are the top banner (0,1), the final banner (2,3), then the two bars and two
		// numbers of the results screen (4-11); both banners start at the right edge and slide in.
		bannerPos[0] = screenWidth;
		bannerPos[1] = 60;
		bannerPos[2] = screenWidth;
		bannerPos[3] = 220;
		bannerPos[4] = 40;
		bannerPos[5] = 115;
		bannerPos[6] = 140;
		bannerPos[7] = 120;
		bannerPos[8] = 40;
		bannerPos[9] = 160;
		bannerPos[10] = 140;
		bannerPos[11] = 165;
		// 20 px, 260 px and 3 px per frame in 8-bit fixed point.
		motion[0] = 5120;
		motion[1] = 66560;
		motion[2] = 768;
		motion[3] = 0;
		for (int i = 2; i >= 0; i--) {
			stageValues[i] = stageParams[stage][i];
		}
		for (int i = 1; i >= 0; i--) {
			boost[i] = 0;
			attacking[i] = 0;
			timeBonus[i] = 0;
		}
		for (int i = 5; i >= 0; i--)
			for (int j = 3; j >= 0; j--)
				scorePopups[i][j] = 0;
		canAttack = true;
		statusStep = 0;
		cameraX = 0;
		health = 10;
		spawnX[1] = screenWidth;
		for (int i = 3; i >= 0; i--) {
			// Each target is placed half to three quarters of a screen after the previous one.
			// Example: width 240 gives gaps of 120 plus 0..59.
			spawnX[1] += (screenWidth >> 1)
					+ Math.abs(random.nextInt() % (screenWidth >> 2));
			enemiesB[i][0] = spawnX[1];
			enemiesB[i][1] = 192;
			enemiesB[i][2] = -2;
			enemiesB[i][3] = 0;
			enemiesB[i][4] = 0;
		}
		spawnX[0] = screenWidth;
		for (int i = 3; i >= 0; i--) {
			spawnX[0] += (screenWidth >> 1) + Math.abs(random.nextInt() % (screenWidth >> 2));
			enemiesA[i][0] = spawnX[0];
			enemiesA[i][1] = 240;
			enemiesA[i][2] = -2;
			enemiesA[i][3] = 0;
			enemiesA[i][4] = 0;
		}
	}

	private Animation hero;
	private GameCanvas canvas;
	private Random random;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Counts update calls; the banner slides reset it.
	 */
	private int frameCount;
	private byte phase;
	// 0 loading, 1 playing, 2 pause menu, 3 info page, 4 stage cleared,
	// 5 game over, 6 waiting for start, 7 ranking
	private byte state;
	/**
	 * The state to go back to when the pause menu or info page closes.
	 */
	private byte savedState;
	// x, y and speed in 8-bit fixed point
	private int[] motion;
	/**
	 * [0] frames left of the speed boost, from 170; [1] is 1 while the speed falls back to the
	 * base cap.
	 */
	private int[] boost;
	/**
	 * [0] enables hits on the row at y 240, [1] on the row at y 192; updateHero sets and clears
	 * them.
	 */
	private int[] attacking;
	/**
	 * False while an attack sequence is playing.
	 */
	private boolean canAttack;
	// per target: x, y, kind, status (0 idle, 1 hit, 2 done), hit animation frame
	private int[][] enemiesA;
	private int[][] enemiesB;
	/**
	 * Per popup: world x, y, value, and 1 while it is shown.
	 */
	private int[][] scorePopups;
	/**
	 * Next spawn x for the row at y 240 [0] and the row at y 192 [1]; each only ever grows.
	 */
	private int[] spawnX;
	private int[] itemScores;
	private int[] itemDamage;
	private int[][] itemOdds;
	// per stage: speed, time, target score
	private int[][] stageParams;
	/**
	 * Live copy of the stage's row: [0] is the speed cap (raised by a boost), [1] the time left,
	 * [2] the target score.
	 */
	private int[] stageValues;
	/**
	 * [0] is 1 while the extra-time notice runs, [1] counts its frames.
	 */
	private int[] timeBonus;
	private byte stage;
	private int health;
	private int stageScore;
	private int totalScore;
	private boolean rankingSaved;
	/**
	 * Index of the ranking row that receives totalScore before the sort.
	 */
	private int playerRank;
	private int[][] ranking;
	/**
	 * World x of the screen's left edge, kept at 0 or more by moveCamera.
	 */
	private int cameraX;
	private int[] bannerPos;
	/**
	 * Progress of the results animation; resetStage sets it back to 0.
	 */
	private int statusStep;
	/**
	 * Base x positions of scenery objects; the wrap logic in drawBackground moves them further
	 * right over time.
	 */
	private int[] cloudLayer;
	private int[] rockX;
	private int[] treeX;
	private int[] houseX;
	private int[] poleX;
	private int[] groundX;
	private Image menuImage;
	private Image heroImage;
	private Image tileImage;
	private Image[] lifeImages;
	private Image[] sceneryImages;
	private Image[] hudImages;
	private Image[] itemImages;
	private Image[] bannerImages;
	private Image[] targetImages;
	private Image[] effectImages;
}
