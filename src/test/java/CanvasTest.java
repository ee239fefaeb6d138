/*
 * Drives a headless phone through jobs the GameCanvas does for every screen: the exit question and
 * the leave screen, the menu item that quits at once, the pause menu inside minigames, an
 * interruption from the platform, and records that outlive the canvas. Each test starts from the
 * main menu through toMenu and steers only with key presses. It reads private state fields by
 * reflection to tell when a screen has moved on.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** The GameCanvas jobs every screen shares: leaving, the pause menu, interruptions, records. */
class CanvasTest {
	/**
	 * A new Phone per test resets the shared static counters and starts a fresh MIDlet; close
	 * stops its game thread after each test.
	 */
	private final Phone phone = new Phone();

	@AfterEach
	void close() {
		phone.close();
	}

	/**
	 * The end counts only when the MIDlet's destroyed flag is set and the canvas loop's running
	 * flag has cleared, so a half-done shutdown does not pass.
	 */
	private boolean ended() {
		return (Boolean) Phone.get(phone.midlet, "destroyed") && !(Boolean) Phone.get(phone.canvas, "running");
	}

	@Test
	void exitAsksFirstThenTheLeaveScreenEndsTheMidlet() {
		StoryScreen story = phone.toMenu();
		// Menu item 7 opens the exit question (state 15); soft right declines and returns to the
		// menu (state 1), soft left accepts and opens the leave screen (state 16).
		phone.menuTo(story, 7);
		phone.press(Phone.FIRE);
		Phone.waitFor("the exit question", () -> Phone.state(story) == 15);
		phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the menu", () -> Phone.state(story) == 1);
		assertFalse(ended());

		phone.press(Phone.FIRE);
		Phone.waitFor("the exit question", () -> Phone.state(story) == 15);
		phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the leave screen", () -> Phone.state(story) == 16);
		// The closing logo is loaded on first use, so waiting for it makes sure the leave screen
		// has drawn before soft left ends the MIDlet.
		Phone.waitFor("the closing logo", () -> phone.midlet.resultData.logo != null);
		phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the MIDlet to end", this::ended);
	}

	@Test
	void menuItemEightEndsTheMidlet() {
		StoryScreen story = phone.toMenu();
		// Item 8 ends the MIDlet directly, with no exit question in between.
		phone.menuTo(story, 8);
		phone.press(Phone.FIRE);
		Phone.waitFor("the MIDlet to end", this::ended);
	}

	/**
	 * The pause menu rows used below are 0 resume, 1 help, 2 sound, 3 hero selection and 4 main
	 * menu; DOWN steps the highlight one row per press.
	 */
	private void choose(int row) {
		while ((Integer) Phone.get(phone.canvas, "menuIndex") != row)
			phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
	}

	@Test
	void pauseMenuResumesHelpsSwitchesSoundAndLeaves() {
		StoryScreen story = phone.toMenu();
		// Screen id 6 is the Zhang Fei minigame, state 6 its wait for fire; soft right opens the
		// pause menu in state 2.
		Screen zhang = phone.openHero(story, 6);
		Phone.waitFor("the start", () -> Phone.state(zhang) == 6);

		phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the pause menu", () -> Phone.state(zhang) == 2);
		choose(0);
		Phone.waitFor("the game again", () -> Phone.state(zhang) == 6);

		phone.press(Phone.SOFT_RIGHT);
		choose(1);
		Phone.waitFor("the help page", () -> Phone.state(zhang) == 3);
		// DrawTools keeps the paged text in its static lines table, so the first line of the first
		// page must begin the help text.
		String[][] lines = (String[][]) Phone.get(DrawTools.class, "lines");
		assertTrue(LocaleText.getString("ZHANG_HELP").startsWith(lines[0][0]));
		phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the game after help", () -> Phone.state(zhang) == 6);

		phone.press(Phone.SOFT_RIGHT);
		// Sound was declined at the start, so row 2 turns it on and a second fire on the same row
		// turns it off.
		assertFalse(phone.canvas.soundOn);
		choose(2);
		Phone.waitFor("sound on", () -> phone.canvas.soundOn);
		phone.press(Phone.FIRE);
		Phone.waitFor("sound off", () -> !phone.canvas.soundOn);

		// Row 3 leads to hero selection, which is the story screen (id 2) in state 3.
		choose(3);
		Phone.waitFor("hero selection", () -> phone.canvas.screenId == 2 && Phone.state(phone.screen()) == 3);

		// A second minigame (id 3) checks that the pause menu works the same there, ending with
		// row 4 back to the main menu.
		Screen guan = phone.pickHero((StoryScreen) phone.screen(), 3);
		Phone.waitFor("the start", () -> Phone.state(guan) == 6);
		phone.press(Phone.SOFT_RIGHT);
		choose(0);
		Phone.waitFor("the game again", () -> Phone.state(guan) == 6);
		phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the pause menu", () -> Phone.state(guan) == 2);
		choose(4);
		Phone.waitFor("the main menu", () -> phone.canvas.screenId == 2 && Phone.state(phone.screen()) == 1);
	}

	@Test
	void anInterruptionHoldsTheGameUntilStar() {
		StoryScreen story = phone.toMenu();
		// The platform's pauseApp is sent through the emulator bridge; the canvas goes to
		// displayMode 2 and the menu's frameCount stops over 300 ms.
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		assertEquals((byte) 2, Phone.get(phone.canvas, "displayMode"));
		int frame = (Integer) Phone.get(story, "frameCount");
		Phone.sleep(300);
		assertEquals(frame, Phone.get(story, "frameCount"));

		// Fire does not resume; only the star key (code 42) sets displayMode back to 0, after
		// which frames count again.
		phone.press(Phone.FIRE);
		assertEquals((byte) 2, Phone.get(phone.canvas, "displayMode"));
		phone.press(Phone.STAR);
		assertEquals((byte) 0, Phone.get(phone.canvas, "displayMode"));
		Phone.waitFor("the menu to run again", () -> (Integer) Phone.get(story, "frameCount") > frame);
	}

	@Test
	void recordsWrittenByOneRunAreReadByTheNextStart() {
		// Fire on the first menu item starts story mode, and further fires turn chapter pages
		// until the canvas hands over to screen id 3.
		StoryScreen story = phone.toMenu();
		phone.press(Phone.FIRE);
		Phone.waitFor("the first chapter", () -> Phone.state(story) == 2);
		while (phone.canvas.screenId != 3)
			phone.press(Phone.FIRE);
		Screen guan = phone.screen();
		Phone.waitFor("the stage to wait for fire", () -> Phone.state(guan) == 6);
		phone.press(Phone.FIRE);
		// Writing totalScore right after play starts gives a known 2500 that must become the slot
		// 0 best once the clock runs out.
		Phone.set(guan, "totalScore", 2500);
		phone.endOnClock(guan, "stageValues", "statusStep");
		phone.press(Phone.FIRE);
		Phone.waitFor("the story table", () -> phone.canvas.screenId == 2 && Phone.state(phone.screen()) == 11);
		phone.press(Phone.FIRE);
		// highestLevel reaching 1 shows that the chapter's result was recorded.
		Phone.waitFor("the next chapter", () -> phone.canvas.highestLevel == 1);

		// A second GameCanvas on the same MIDlet loads the records from the in-memory store;
		// clearing running halts its loop so only loaded fields are checked. The player, ranked
		// first with id 1, earned 3 points in column 1 of chapter row 0.
		GameCanvas next = new GameCanvas(phone.midlet);
		Phone.set(next, "running", false);
		assertEquals(2500, next.scores[0]);
		assertEquals(1, next.highestLevel);
		assertArrayEquals(phone.canvas.teamPoints[0], next.teamPoints[0]);
		assertEquals(3, next.teamPoints[0][1]);
	}
}
