/*
 * Plays numbered MIDI resources one at a time through a single static Player. play closes any
 * current player, then starts "/fx.mid" at volume 90, looping times times. stop closes it. A
 * request for the sound marked current does nothing until stop clears the mark, even after that
 * sound has ended.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
	static Player player = null;
	
	private boolean enabled = false;
	private int currentSound = -1;

	public SoundPlayer()
	{
		player = null;
		enabled = true;
	}
	
	public final void playerUpdate(Player player, String event, Object eventData)
	{
	}

	public final void play(int fx,int times)
	{
		if (enabled && fx != -1)
		{	
			if(currentSound==fx)	{
				return;
			}
			
			if(player!=null) {
				closePlayer();
			}
			try
			{
				// Recorded before the player is created, so even a failed load blocks a retry of
				// the same number until stop.
				currentSound = fx;
				
				player= Manager.createPlayer(getClass().getResourceAsStream("/"+fx+".mid"), "audio/midi");
				player.addPlayerListener(this);
				player.prefetch();
				
				VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
				if (volume != null) {
					volume.setLevel(90);
				}
				

				
				// In the MMAPI, -1 loops forever and 0 is rejected; that rejection lands in the
				// catch below.
				player.setLoopCount(times);

				player.start();
			}
			catch (Exception ex)
			{
				System.out.println("play sound "+fx+" error: "+ex);
			}
		} 
	}
	
	public final void stop()
	{
		currentSound = -1;
		if(player!=null) {
			closePlayer();
		}
	}
	
	private static void closePlayer() {
		player.close();
		player = null;
	}
	
}
