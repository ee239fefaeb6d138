/*
 * Plays each of the five hero minigames from hero selection to its results, steering outcomes by
 * writing fields between key presses: placing a target, forcing a clock to its last tick, or
 * raising loss counters. open plants a stored best of 1 first. results can then check that the
 * score is ranked first, becomes the new best both in memory and in the record store, and that
 * fire returns to hero selection. Minigame screen ids 3 to 7 map to score slots 0 to 4.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The five hero minigames, each opened from hero selection and played to its results. */
class MinigameTest {
	private final Phone phone = new Phone();
	private StoryScreen story;

	@AfterEach
	void close() {
		phone.close();
	}

	/** Opens the minigame with a stored best of 1, so any points make a new best. */
	private Screen open(int screenId) {
		story = phone.toMenu();
		Screen game = phone.openHero(story, screenId);
		// The slot is the screen id minus 3, so for example Huang Zhong, id 4, keeps its best in
		// scores[1].
		phone.canvas.scores[screenId - 3] = 1;
		return game;
	}

	/**
	 * Record 2 of the store rmsName holds the bests as consecutive ints; slot 2, for example,
	 * skips two ints and returns the third. The store is opened without creating it, so it must
	 * already exist.
	 */
	private static int stored(int slot) throws Exception {
		RecordStore store = RecordStore.openRecordStore("rmsName", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
		store.closeRecordStore();
		for (int i = 0; i < slot; i++)
			in.readInt();
		return in.readInt();
	}

	/** The results rank the player's score first, save it as the new best, and fire goes back. */
	private void results(Screen game, int resultState, int score) throws Exception {
		Phone.waitFor("the results", () -> Phone.state(game) == resultState);
		int slot = phone.canvas.screenId - 3;
		// The player's entry is expected first in the ranking with id 1, and its score must
		// replace both the in-memory best and the stored one.
		assertEquals(score, phone.canvas.rankedScores[0]);
		assertEquals(1, phone.canvas.rankedIds[0]);
		assertEquals(score, phone.canvas.scores[slot]);
		assertEquals(score, stored(slot));
		phone.press(Phone.FIRE);
		Phone.waitFor("hero selection", () -> phone.canvas.screenId == 2 && Phone.state(phone.screen()) == 3);
	}

	/** Puts target 0 of a table at x as a kind-0 target not yet hit. */
	private static void place(Object game, String table, int x) {
		// Entry 1 of the target row is left as it is.
		int[] target = ((int[][]) Phone.get(game, table))[0];
		target[0] = x;
		target[2] = 0;
		target[3] = 0;
	}

	/** Waits for the minigame to ask for fire, and starts play. */
	private void start(Screen game) {
		Phone.waitFor("the start", () -> Phone.state(game) == 6);
		phone.press(Phone.FIRE);
		Phone.waitFor("play", () -> Phone.state(game) == 1);
	}

	@Test
	void guanYuStrikesTargetsUntilTheClockRunsOut() throws Exception {
		Screen guan = open(3);
		start(guan);
		int[] motion = (int[]) Phone.get(guan, "motion");
		// motion[0] holds the player's x scaled by 256, so shifting by 8 gives pixels; the target
		// goes 45 pixels ahead, where an up strike reaches it for 10 points.
		place(guan, "enemiesB", (motion[0] >> 8) + 45);
		phone.press(Phone.UP);
		Phone.waitFor("the upper target to be struck", () -> (Integer) Phone.get(guan, "totalScore") == 10);

		// The second key is sent only once canAttack is true again, so the down strike is not
		// swallowed by the first attack.
		Phone.waitFor("the attack to end", () -> (Boolean) Phone.get(guan, "canAttack"));
		place(guan, "enemiesA", (motion[0] >> 8) + 45);
		phone.press(Phone.DOWN);
		Phone.waitFor("the lower target to be struck", () -> (Integer) Phone.get(guan, "totalScore") == 20);

		// Guan Yu's clock is stageValues[1] and his summary reveal is statusStep; endOnClock sets
		// the clock to 1 and waits for state 5 with the reveal past 14.
		phone.endOnClock(guan, "stageValues", "statusStep");
		results(guan, 7, 20);
	}

	@Test
	void huangZhongShootsTargetsUntilTheClockRunsOut() throws Exception {
		Screen huang = open(4);
		start(huang);
		// playerPos[0] is also scaled by 256; fire shoots at the target 45 pixels from the player,
		// and levelScore rises by 10 for the hit.
		place(huang, "enemies", (((int[]) Phone.get(huang, "playerPos"))[0] >> 8) + 45);
		phone.press(Phone.FIRE);
		Phone.waitFor("the target to be hit", () -> (Integer) Phone.get(huang, "levelScore") == 10);

		phone.endOnClock(huang, "levelState", "hudStep");
		results(huang, 7, 10);
	}

	@Test
	void maChaoThrowsRunsJumpsAndFollowsTheDirectionBoards() throws Exception {
		Screen ma = open(5);
		Animation player = (Animation) Phone.get(ma, "player");
		// A negative scroll with player sequence 0 marks the aiming phase, the only time fire sets
		// the throw's power.
		Phone.waitFor("the aim", () -> (Integer) Phone.get(ma, "scroll") < 0 && player.sequence == 0);
		// hold the power marker in the critical band while fire is pressed
		Phone.set(ma, "arrowStep", 0);
		Phone.set(ma, "arrowY", 25);
		phone.press(Phone.FIRE);
		// press returns only after a frame has taken the key, so isCritical can be read at once.
		assertTrue((Boolean) Phone.get(ma, "isCritical"));
		Phone.waitFor("the run", () -> player.sequence == 1);
		// no car wave before the first direction board
		Phone.set(ma, "thingDelay", 1000);

		// Up starts a jump, seen at once as sequence 7; the run sequence 1 comes back on landing.
		phone.press(Phone.UP);
		assertEquals(7, player.sequence);
		Phone.waitFor("the landing", () -> player.sequence == 1);

		// A gateDelay of 1 hurries the direction board; it can be answered once it is on screen
		// (dirBoardY above 0) and dirDelay has reached 0.
		Phone.set(ma, "gateDelay", 1);
		Phone.waitFor("a direction board", () -> Phone.get(ma, "dirArrows") != null && (Integer) Phone.get(ma, "dirBoardY") > 0
				&& (Integer) Phone.get(ma, "dirDelay") == 0);
		int[][] board = (int[][]) Phone.get(ma, "dirArrows");
		// Entry 0 of each arrow indexes this key table in the order up, down, left, right, and the
		// arrows are answered in board order; dirPassed must be set after the last one.
		int[] keys = { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT };
		for (int[] arrow : board)
			phone.press(keys[arrow[0]]);
		assertTrue((Boolean) Phone.get(ma, "dirPassed"));
		// A passed board leads to the throw (state 2) and then back to running play.
		Phone.waitFor("the throw", () -> Phone.state(ma) == 2);
		Phone.waitFor("play again", () -> Phone.state(ma) == 1 && player.sequence == 1);

		// the third lost round ends the game: the car wave after the board knocks the player down
		Phone.set(ma, "ptIndex", 2);
		Phone.waitFor("a lost round", () -> (Boolean) Phone.get(ma, "isFailed"));
		Phone.waitFor("the results", () -> Phone.state(ma) == 5);
		results(ma, 5, (Integer) Phone.get(ma, "targetScore"));
	}

	@Test
	void zhangFeiCatchesLaunchesAgainAndFallsOnAMiss() throws Exception {
		Screen zhang = open(6);
		Phone.waitFor("the start", () -> Phone.state(zhang) == 6);
		// levelIndex is written while the start screen still waits for fire.
		Phone.set(zhang, "levelIndex", 2);
		phone.press(Phone.FIRE);
		Animation animation = (Animation) Phone.get(zhang, "animation");
		int[] jump = (int[]) Phone.get(zhang, "jumpState");
		int[] window = (int[]) Phone.get(zhang, "hitWindow");
		Phone.waitFor("the first jump", () -> jump[0] == 1);
		// Fire counts as a catch only while hitWindow[1] is 1; the catch returns jumpState[0] to 0
		// and plays sequence 2 for the next take-off.
		Phone.waitFor("the catch window", () -> window[1] == 1);
		phone.press(Phone.FIRE);
		Phone.waitFor("the next take-off", () -> jump[0] == 0 && animation.sequence == 2);
		Phone.waitFor("the second jump", () -> jump[0] == 1);

		// No fire is sent in the second jump, so the catch is missed: isFalling turns on and the
		// fall plays as sequence 4 with loop set, holding its last frame.
		Phone.waitFor("the fall", () -> (Boolean) Phone.get(zhang, "isFalling"));
		assertEquals(4, animation.sequence);
		assertTrue(animation.loop);
		Phone.waitFor("the results", () -> Phone.state(zhang) == 7);
		// The one catch must leave totalScore above 0 before results compares it with the stored
		// best.
		assertTrue((Integer) Phone.get(zhang, "totalScore") > 0);
		results(zhang, 7, (Integer) Phone.get(zhang, "totalScore"));
	}

	@Test
	void zhaoYunMovesShootsABallAndPlaysRoundsToTheEnd() throws Exception {
		Screen zhao = open(7);
		// Zhao Yun's round starts on its own, with no wait for fire; started marks it.
		Phone.waitFor("the round to start", () -> (Boolean) Phone.get(zhao, "started"));
		int x = (Integer) Phone.get(zhao, "playerX");
		// hold keeps the key down 300 ms so playerX moves over several frames: left lowers it,
		// right raises it.
		phone.hold(Phone.LEFT, 300);
		assertTrue((Integer) Phone.get(zhao, "playerX") < x);
		x = (Integer) Phone.get(zhao, "playerX");
		phone.hold(Phone.RIGHT, 300);
		assertTrue((Integer) Phone.get(zhao, "playerX") > x);

		// one small ball above the player, nothing else left in the round
		Phone.set(zhao, "flyersLeft", 0);
		java.util.Arrays.fill((int[]) Phone.get(zhao, "ballQueue"), 0);
		int[][] balls = (int[][]) Phone.get(zhao, "balls");
		for (int[] ball : balls)
			ball[0] = 0;
		int[] ball = balls[0];
		ball[1] = (Integer) Phone.get(zhao, "playerX");
		ball[2] = 180 << 8;
		ball[3] = ball[4] = ball[5] = ball[6] = 0;
		ball[0] = 1;
		phone.press(Phone.FIRE);
		Phone.waitFor("the ball to be hit", () -> (Integer) Phone.get(zhao, "score") == 10);
		// With the last ball hit, the round is won and round becomes 1.
		Phone.waitFor("the round to be won", () -> (Byte) Phone.get(zhao, "round") == 1);

		Phone.waitFor("the next round", () -> (Boolean) Phone.get(zhao, "started") && !(Boolean) Phone.get(zhao, "roundOver"));
		// A failCount of 2 and a timeLeft of 1 make the clock run out as the third loss, ending
		// the game at state 3 with the 10 points from the first round.
		Phone.set(zhao, "failCount", (byte) 2);
		Phone.set(zhao, "timeLeft", 1);
		Phone.waitFor("the round to be lost", () -> (Byte) Phone.get(zhao, "failCount") == 3);
		results(zhao, 3, 10);
	}
}
