/*
 * Plays the story side through key presses: the intro's typed pages and portraits, the menu's
 * scrolling, sound switch, help and about pages, the hero carousel, and chapters up to the ending
 * and a fresh restart. Page progress is read from the static DrawTools state, so fires go by page:
 * one to finish typing, another to turn. One test rewrites a chapter text in LocaleText's static
 * table and puts it back in finally.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The intro, the main menu, hero selection and story mode. */
class StoryTest {
	private final Phone phone = new Phone();

	@AfterEach
	void close() {
		phone.close();
	}

	private static int page() {
		return (Integer) Phone.get(DrawTools.class, "pageIndex");
	}

	/** Fire shows the rest of a page being typed; fire on a shown page turns it. */
	private void readPage() {
		// isFinished stays false while the page is still being typed, so fire repeats until the
		// page is whole; the last fire then turns it or moves the screen on.
		while (!DrawTools.isFinished())
			phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
	}

	@Test
	void theIntroTellsItsPagesAndDialogueThenOpensTheMenu() {
		GameCanvas canvas = phone.answerSound(false);
		Phone.waitFor("the intro", () -> canvas.screenId == 1);
		FaceSelectScreen intro = (FaceSelectScreen) phone.screen();
		// State 1 is the narration; one fire completes the page without turning it, and a second
		// turns to page 1.
		Phone.waitFor("the narration", () -> Phone.state(intro) == 1);
		assertFalse(DrawTools.isFinished());
		phone.press(Phone.FIRE);
		assertTrue(DrawTools.isFinished());
		assertEquals(0, page());
		phone.press(Phone.FIRE);
		assertEquals(1, page());
		// Reading the last narration page moves to state 2, and the next one to state 3, the
		// dialogue.
		readPage();
		assertEquals(2, Phone.state(intro));
		readPage();
		assertEquals(3, Phone.state(intro));
		// The loop index is copied into a final local because the lambda can only capture
		// effectively final variables; each speaker's portrait must be up before its page is read.
		for (int speaker = 0; speaker < 3; speaker++) {
			final int face = speaker;
			Phone.waitFor("the portrait of speaker " + face, () -> (Integer) Phone.get(intro, "faceIndex") == face);
			readPage();
		}
		// After the third speaker, faceChosen is set and fire goes to the cover page (screen id 2,
		// state 10).
		assertTrue((Boolean) Phone.get(intro, "faceChosen"));
		phone.press(Phone.FIRE);
		Phone.waitFor("the cover page", () -> canvas.screenId == 2 && Phone.state(phone.screen()) == 10);
	}

	@Test
	void theMenuScrollsSwitchesSoundAndOpensPagedHelpAndAbout() {
		StoryScreen story = phone.toMenu();
		phone.menuTo(story, 1);
		// Left from item 1 returns to item 0, so the menu scrolls both ways.
		phone.press(Phone.LEFT);
		Phone.waitFor("the story item", () -> (Byte) Phone.get(story, "menuChoice") == 0);

		phone.menuTo(story, 2);
		assertFalse(phone.canvas.soundOn);
		// Fire on item 2 flips soundOn at once, within the frame that takes the key.
		phone.press(Phone.FIRE);
		assertTrue(phone.canvas.soundOn);
		phone.press(Phone.FIRE);
		assertFalse(phone.canvas.soundOn);

		phone.menuTo(story, 5);
		phone.press(Phone.FIRE);
		Phone.waitFor("the help pages", () -> Phone.state(story) == 6);
		// Down and up turn the help text one page at a time, and soft right closes it.
		phone.press(Phone.DOWN);
		assertEquals(1, page());
		phone.press(Phone.UP);
		assertEquals(0, page());
		phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the menu", () -> Phone.state(story) == 1);

		phone.menuTo(story, 6);
		phone.press(Phone.FIRE);
		Phone.waitFor("the about pages", () -> Phone.state(story) == 7);
		phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the menu", () -> Phone.state(story) == 1);
	}

	@Test
	void heroSelectionCyclesTheFiveHeroesAndOpensTheChosenOne() {
		StoryScreen story = phone.toMenu();
		phone.menuTo(story, 1);
		phone.press(Phone.FIRE);
		Phone.waitFor("hero selection", () -> Phone.state(story) == 3);
		// RIGHT visits screen ids 3, 4, 7, 5, 6 and wraps to 3; each hero's help text comes from
		// helpKeys[id - 3] and must start with the first shown line.
		byte[] order = { 3, 4, 7, 5, 6, 3 };
		for (int i = 0; i < order.length; i++) {
			assertEquals(order[i], Phone.get(story, "currentRole"));
			String help = LocaleText.getString(phone.canvas.helpKeys[order[i] - 3]);
			assertTrue(help.startsWith(((String[][]) Phone.get(DrawTools.class, "lines"))[0][0]));
			if (i < order.length - 1)
				phone.press(Phone.RIGHT);
		}
		// LEFT from id 3 wraps back to the last hero, id 6.
		phone.press(Phone.LEFT);
		assertEquals((byte) 6, Phone.get(story, "currentRole"));
		phone.press(Phone.FIRE);
		Phone.waitFor("Zhang Fei's minigame", () -> phone.canvas.screenId == 6);
	}

	@Test
	@SuppressWarnings("unchecked")
	void aChapterMayOpenWithNarrationBeforeAnySpeaker() {
		StoryScreen story = phone.toMenu();
		// strings is LocaleText's live table; putting a narration line and a \p marker before the
		// chapter text gives it a first page with no speaker.
		Hashtable<String, String> texts = (Hashtable<String, String>) Phone.get(LocaleText.class, "strings");
		String key = "menu_dialog_" + Phone.get(story, "chapter");
		String chapter = texts.get(key);
		texts.put(key, "\u6843\u56ed\u4e4b\u4e2d\u3002\\p" + chapter);
		try {
			phone.press(Phone.FIRE);
			Phone.waitFor("the chapter", () -> Phone.state(story) == 2);
			// After one paint of the first page, answerStep is still -1; it turns 0 only when the
			// first speaker's page comes up.
			story.paint2(Image.createImage(240, 320).getGraphics());
			assertEquals(-1, Phone.get(story, "answerStep"), "no portrait before the first speaker");
			readPage();
			Phone.waitFor("the first speaker's portrait", () -> (Integer) Phone.get(story, "answerStep") == 0);
		} finally {
			// The original text goes back even when an assertion fails, because the static table
			// stays shared by later tests.
			texts.put(key, chapter);
		}
	}

	@Test
	void theLastChapterLeadsToTheEndingAndANewStoryStartsOver() {
		StoryScreen story = phone.toMenu();
		// progress saved at the last chapter, as loadRecords would bring it back
		phone.canvas.highestLevel = 4;
		Phone.set(story, "chapter", (byte) 4);
		phone.press(Phone.FIRE);
		Phone.waitFor("chapter 4", () -> Phone.state(story) == 2);
		Phone.waitFor("the first speaker's portrait", () -> (Integer) Phone.get(story, "answerStep") == 0);
		readPage();
		Phone.waitFor("the second speaker's portrait", () -> (Integer) Phone.get(story, "answerStep") == 1);
		// Pages are read until dialogOpen is set; fire then starts the minigame.
		while (!(Boolean) Phone.get(story, "dialogOpen"))
			readPage();
		phone.press(Phone.FIRE);
		Phone.waitFor("Huang Zhong's minigame", () -> phone.canvas.screenId == 4 && Phone.state(phone.screen()) == 6);

		Screen huang = phone.screen();
		// Fire starts play, endOnClock runs levelState[1] out, and one more fire leaves the
		// results for the story table in state 11.
		phone.press(Phone.FIRE);
		phone.endOnClock(huang, "levelState", "hudStep");
		phone.press(Phone.FIRE);
		Phone.waitFor("the story table", () -> phone.canvas.screenId == 2 && Phone.state(phone.screen()) == 11);

		StoryScreen table = (StoryScreen) phone.screen();
		assertEquals((byte) 4, Phone.get(table, "chapter"));
		// Leaving the table picks the ending chapter from the leader: 5 when leadingTeam is 1,
		// else 6, and highestLevel follows it.
		phone.press(Phone.FIRE);
		assertEquals((byte) (phone.canvas.leadingTeam == 1 ? 5 : 6), Phone.get(table, "chapter"));
		assertEquals(Phone.get(table, "chapter"), (byte) phone.canvas.highestLevel);
		// resultShown marks the ending as read; once countdown drops below 0 the banner has
		// settled and fire returns to the menu.
		while (!(Boolean) Phone.get(table, "resultShown"))
			readPage();
		Phone.waitFor("the banner to settle", () -> (Integer) Phone.get(table, "countdown") < 0);
		phone.press(Phone.FIRE);
		Phone.waitFor("the menu", () -> Phone.state(table) == 1);

		// Fire on the menu starts a new story: chapter, highestLevel and every teamPoints row go
		// back to zero.
		phone.press(Phone.FIRE);
		Phone.waitFor("a new story", () -> Phone.state(table) == 2);
		assertEquals((byte) 0, Phone.get(table, "chapter"));
		assertEquals(0, phone.canvas.highestLevel);
		for (int[] row : phone.canvas.teamPoints)
			assertArrayEquals(new int[3], row);
	}
}
