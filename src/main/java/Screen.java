import javax.microedition.lcdui.Graphics;

public interface Screen 
{
	/**
	 * Methods a screen implements so the owner can drive its updates, paint and keys.
	 */
	public void update();
	public void show();
	public void hide();
	public void paint2(Graphics g);
	public void reset();
	public void handleKey(int key);
}
