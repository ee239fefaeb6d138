import javax.microedition.lcdui.Image;

/**
 * What the leave screen (StoryScreen state 16) draws: the screen size, the closing logo, loaded
 * there on first use, and its texts. quit() ends the program through the game canvas.
 */
public final class ResultScreenData {
	int width;
	int height;
	/**
	 * Stays null until the leave screen loads the logo on its first use.
	 */
	Image logo = null;
	String[] messages;

	private GameCanvas gameCanvas;

	public ResultScreenData(GameMIDlet midlet, GameCanvas gameCanvas) {
		this.gameCanvas = gameCanvas;
		// The size is copied once, here, so a later change to GameCanvas.screenWidth or
		// screenHeight is not seen by this object.
		width = GameCanvas.screenWidth;
		height = GameCanvas.screenHeight;
		// The three leave-screen texts come from the locale keys "leave0" to "leave2".
		messages = new String[3];
		for (int i = 0; i < messages.length; i++)
			messages[i] = LocaleText.getString("leave" + i);
	}

	public final void quit() {
		gameCanvas.stopGame();
	}
}
