/*
 * Checks that the sound question is the first display, and that answering yes sets soundOn and
 * starts the intro on screen id 1, run by a FaceSelectScreen.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartTest {
	private final Phone phone = new Phone();

	@AfterEach
	void close() {
		phone.close();
	}

	@Test
	void theSoundQuestionComesFirstAndItsAnswerStartsTheIntro() {
		assertTrue(phone.current() instanceof Settings);
		GameCanvas canvas = phone.answerSound(true);
		Phone.waitFor("the intro", () -> canvas.screenId == 1);
		assertTrue(canvas.soundOn);
		assertTrue(phone.screen() instanceof FaceSelectScreen);
	}
}
