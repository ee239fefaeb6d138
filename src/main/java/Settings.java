import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The first screen shown: asks whether to play sound. The left soft key answers yes, the right
 * one no; either answer hands the display to the GameCanvas, which copies soundEnabled into
 * soundOn once it is shown.
 */
public final class Settings extends Canvas {
	static boolean soundEnabled = false;

	private GameMIDlet midlet;
	private GameCanvas gameCanvas;

	public Settings(GameMIDlet midlet, GameCanvas gameCanvas) {
		this.midlet = midlet;
		this.gameCanvas = gameCanvas;
		setFullScreenMode(true);
	}

	protected final void paint(Graphics graphics) {
		int width = GameCanvas.screenWidth;
		int height = GameCanvas.screenHeight;
		graphics.setClip(0, 0, width, height);
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(0xffffff);
		// Anchor 17 is HCENTER|TOP, 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the question sits
		// mid-screen and each answer sits in the bottom corner of its soft key.
		graphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3?", width >> 1, height >> 1, 17);
		graphics.drawString("\u662f", 0, height, 36);
		graphics.drawString("\u5426", width, height, 40);
	}

	protected final void keyPressed(int keyCode) {
		// Every other key is ignored, so the question stays up until a soft key is pressed.
		if (keyCode == -6 || keyCode == -7) {
			// Only the left soft key, -6, turns sound on.
			soundEnabled = keyCode == -6;
			Display.getDisplay(midlet).setCurrent(gameCanvas);
		}
	}
}
