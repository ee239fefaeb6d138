/*
 * Checks the rules under the screens directly, with calls in place of key presses: DrawTools
 * paging and number drawing, LocaleText lookups, Animation frame timing, and GameCanvas ranking
 * points and best-score saving. One Phone is started for the whole class and closed after all
 * tests; it provides the running MIDlet that the GameCanvas here is built on.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The rules the screens rest on: text paging, locale lookups, sprite timing, scores and tables. */
class RulesTest {
	// the phone stays at its sound question, so no screen shares DrawTools with these tests
	private static final Phone phone = new Phone();

	@AfterAll
	static void close() {
		phone.close();
	}

	@Test
	void textBreaksAtMarkersAndFullPagesAndPagesStayInRange() {
		// A line takes the font height plus 1 pixel, so the box holds exactly two lines and a
		// third must open a new page.
		int lineHeight = ((Font) Phone.get(DrawTools.class, "font")).getHeight() + 1;
		DrawTools.setBox(0, 0, 200, 2 * lineHeight, 255, 0, 0);
		// Two \n line breaks and one \p page marker split the text: the first two lines fill page
		// 0, the third is pushed to page 1, and the marker opens page 2, giving three pages.
		DrawTools.setTextWrapped("\u5218\u5907\uff1a\u7532\\n\u4e59\\n\u4e19\\p\uff1a\u4e01", false);
		String[][] lines = (String[][]) Phone.get(DrawTools.class, "lines");
		assertEquals(3, lines.length, "a full page of two lines breaks like a page marker");
		assertArrayEquals(new String[] { "\u5218\u5907\uff1a\u7532", "\u4e59" }, lines[0]);
		assertArrayEquals(new String[] { "\u4e19" }, lines[1]);
		// getSpeaker gives the name ahead of the colon on the current page's first line; the last
		// page starts with the colon, so it names none.
		assertEquals("\u5218\u5907", DrawTools.getSpeaker());
		assertFalse(DrawTools.isFinished());
		// skipToEnd shows the whole page at once instead of typing it out.
		DrawTools.skipToEnd();
		assertTrue(DrawTools.isFinished());

		// scrollPage clamps: +5 from page 0 stops on the last page, page 2, and -5 stops on page
		// 0.
		DrawTools.scrollPage(5);
		assertTrue(DrawTools.isLastPage());
		assertNull(DrawTools.getSpeaker(), "a colon at the start names no speaker");
		DrawTools.scrollPage(-5);
		assertEquals(0, Phone.get(DrawTools.class, "pageIndex"));
		assertFalse(DrawTools.isLastPage());
	}

	@Test
	void numbersWithSymbolsTakeOneCellPerTriple() {
		// The strip is solid red and a new mutable image starts white, so a red pixel in the line
		// shows that a cell was drawn there.
		Image strip = Image.createImage(120, 10);
		Graphics cells = strip.getGraphics();
		cells.setColor(0xff0000);
		cells.fillRect(0, 0, 120, 10);
		Image line = Image.createImage(100, 10);
		// the Zhao Yun clock: five digits and the symbols at positions 2 and 5 fill seven cells
		DrawTools.drawNumber(line.getGraphics(), strip, 12345, 12, 5, new byte[] { 2, 11, 0, 5, 10, 0 }, 0, 100, 0, 8 | 16);
		// Anchor 8|16 is Graphics.RIGHT|TOP at x 100, so cells run leftwards from there; the
		// checks put the left edge of the seventh cell between x 25 and x 35.
		int[] pixel = new int[1];
		line.getRGB(pixel, 0, 1, 35, 5, 1, 1);
		assertEquals(0xff0000, pixel[0] & 0xffffff, "the seventh cell is drawn");
		line.getRGB(pixel, 0, 1, 25, 5, 1, 1);
		assertEquals(0xffffff, pixel[0] & 0xffffff, "no eighth cell is drawn");
	}

	@Test
	void localeKeysIgnoreCaseCommentsAreSkippedAndUnknownKeysComeBack() throws Exception {
		// Keys match without regard to case, and a known key returns its text rather than the key
		// itself.
		assertEquals(LocaleText.getString("continue"), LocaleText.getString("CONTINUE"));
		assertNotEquals("continue", LocaleText.getString("continue"));
		// A line starting with # is skipped as a comment, so its text is no key and comes back
		// unchanged.
		assertEquals("# Texts of the game, key", LocaleText.getString("# Texts of the game, key"));
		assertEquals("no_such_key", LocaleText.getString("no_such_key"));

		// a package without locale.txt leaves the table empty, so every key comes back
		byte[] code = Files.readAllBytes(Paths.get(RulesTest.class.getResource("/LocaleText.class").toURI()));
		ClassLoader bare = new ClassLoader(null) {
			@Override
			protected Class<?> findClass(String name) {
				return defineClass(name, code, 0, code.length);
			}
		};
		Class<?> alone = Class.forName("LocaleText", true, bare);
		assertEquals("continue", alone.getMethod("getString", String.class).invoke(null, "continue"));
	}

	@Test
	void animationFramesHoldTheirDurationThenWrapOrHold() {
		// For mcplayer, sequence 2 shows each frame for one nextFrame call: two calls reach frame
		// 2, and a third wraps to frame 0 and sets finished.
		Animation player = new Animation(Image.createImage(32, 60), "mcplayer", (byte) -1);
		player.setSequence(2, 0);
		player.nextFrame();
		player.nextFrame();
		assertEquals(2, player.frame);
		assertFalse(player.finished);
		player.nextFrame();
		assertEquals(0, player.frame, "without loop the sequence wraps");
		assertTrue(player.finished);

		// With loop set, four calls stop on frame 2 instead of wrapping.
		player.setSequence(2, 0);
		player.loop = true;
		for (int i = 0; i < 4; i++)
			player.nextFrame();
		assertEquals(2, player.frame, "with loop the last frame is held");

		// For zhangfei sequence 0, nine calls leave time at 8 while finished is still false.
		Animation zhang = new Animation(Image.createImage(96, 96), "zhangfei/zhangfei", (byte) -1);
		zhang.setSequence(0, 0);
		for (int i = 0; i < 9; i++)
			zhang.nextFrame();
		assertEquals(8, zhang.time, "the take-off time is reached before the sequence ends");
		assertFalse(zhang.finished);
	}

	@Test
	void storyPointsGoToTheRankedColumnsAndOnlyAHigherScoreIsSaved() {
		// The canvas only holds the ranking fields: clearing running halts its loop, and the pause
		// gives the thread time to stop.
		GameCanvas canvas = new GameCanvas(phone.midlet);
		Phone.set(canvas, "running", false);
		Phone.sleep(150);

		// rankedIds lists team ids from first place down; while storyMode is false, recordRank
		// leaves teamPoints untouched.
		canvas.rankedIds = new int[] { 2, 1, 0 };
		canvas.recordRank(0);
		assertArrayEquals(new int[3], canvas.teamPoints[0], "outside story mode the table is left alone");

		// In story mode, rank i gives 3 - i points to team rankedIds[i] in the row for
		// highestLevel: team 2 gets 3, team 1 gets 2, team 0 gets 1, teamTotals gets the same
		// sums, and leadingTeam becomes 2.
		canvas.storyMode = true;
		canvas.highestLevel = 1;
		for (int i = 0; i < 3; i++)
			canvas.recordRank(i);
		assertArrayEquals(new int[] { 1, 2, 3 }, canvas.teamPoints[1]);
		assertArrayEquals(new int[] { 1, 2, 3 }, canvas.teamTotals);
		assertEquals(2, canvas.leadingTeam);

		// Screen id 4 maps to slot 1; saveScore keeps the old best when the top ranked score is
		// lower, and replaces it and sets newScore when it is higher.
		canvas.screenId = 4;
		canvas.rankedScores[0] = canvas.scores[1] - 1;
		int best = canvas.scores[1];
		canvas.saveScore();
		assertEquals(best, canvas.scores[1]);
		assertFalse((Boolean) Phone.get(canvas, "newScore"));
		canvas.rankedScores[0] = best + 1;
		canvas.saveScore();
		assertEquals(best + 1, canvas.scores[1]);
		assertTrue((Boolean) Phone.get(canvas, "newScore"));
	}
}
