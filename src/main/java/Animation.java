/*
 * Plays a frame sequence from a SpriteSheet. The constructor loads the sheet and selects sequence
 * 0. nextFrame is called once per tick to step through that sequence's frames by their per-frame
 * durations, and paint draws the current frame. If loading throws, frames stays null and paint
 * draws nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
	private SpriteSheet frames = null;
	
    boolean loop = false;
	
	public boolean finished = false;
	
	public int sequence = -1;
	
	
	int frame = -1;

	
	private int frameTick = -1;

	public int time = -1;

	private int frameIndex = -1;

	public Animation(Image image,String res,byte id)
	{
		try {
			frames = null;
			frames = new SpriteSheet();
			frames.load(image,res, (byte) -1);
			setSequence(0, 0);
			
		} catch(Exception e) {
			frames = null;
			System.out.println("create animation error "+e);
		}
	}
	
	public final void setSequence(int index,int j)
	{
		finished = false;
		if (index < 0) {
			sequence = -1;
			frame = -1;	
			frameTick = -1;
			return;
		}
		
		sequence = index;
		frame = 0;
		time = -1;
		frameTick = 0;
		// frameIndex is the sheet frame that paint draws; it is recomputed whenever frame changes.
		frameIndex = frames.getSequenceKey(sequence,frame);
		loop = false;
	}
	
	public final void nextFrame()
	{
		time++;
		
		if (frameTick >= 0) {
			
			frameTick++;
	
			// Each frame lasts getSequenceValue ticks. With a duration of 3, frameTick counts 1,
			// 2, 3, and the third call moves to the next frame.
			if (frameTick >= frames.getSequenceValue(sequence, frame)) {
				frame++;
				frameTick = 0;

				// Past the last frame, a looping animation holds its last frame and any other
				// animation rewinds to frame 0. finished is set in both cases.
				if (frame >= frames.pairCounts[sequence]) {
					time = -1;
					if (loop)
						frame--;
					else
					{
						frame = 0;
					}

					finished = true;
				}
					
				frameIndex = frames.getSequenceKey(sequence,frame);

			}
		}
	}
	
	public final void paint(Graphics graphics, int x, int y, boolean flipX, boolean flipY)
	{
		if (frames != null)
		{
			frames.drawFrame(graphics, x, y, frameIndex, flipX, flipY);
		}
	}
	
}
