/*
 * Entry point. The first startApp builds the game canvas, the Settings screen and
 * ResultScreenData, each given this MIDlet and the canvas, and shows Settings. Later startApp
 * calls create nothing; pauseApp forwards to the canvas's hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {	
	private GameCanvas gameCanvas = null;
	private Display display = null;

	ResultScreenData resultData;
	
	private Settings settings = null;

	
	public GameMIDlet()
	{
		display = Display.getDisplay(this);
	}
		
	protected void startApp(){
		if (settings == null && gameCanvas == null) 
		{
			gameCanvas = new GameCanvas(this);
			settings = new Settings(this,gameCanvas);
			resultData = new ResultScreenData(this,gameCanvas);
			display.setCurrent(settings);
		}
	}

	protected void pauseApp() {
		if (gameCanvas != null)
		{
			gameCanvas.hideNotify();
		}
	}

	protected void destroyApp(boolean unconditional){
		notifyDestroyed();
	}

	public final void quit()
	{
		gameCanvas = null;
		System.gc();
		destroyApp(true);
	}

}
