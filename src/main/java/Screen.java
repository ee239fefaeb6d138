/*
 * Methods each game screen provides for showing, updating, painting, input and menu choices.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen 
{
	public void exitIfPending();
	public void show();
	public void update();
	public void paint2(Graphics g);
	public void handleInput();
	public void menuSelected(int option);
}
