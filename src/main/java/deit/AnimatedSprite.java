/*
 * Plays a frame animation from a FrameSet resource. setSequence picks a sequence and restarts it,
 * execute is called once per tick to count down each frame's delay and then step or wrap the frame
 * index, and paint draws every tile part of the current frame at the sprite's position. Frame data
 * is read only once the frame set reports that it is loaded.
 */
package deit;

import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends BaseDrawable
implements Action
{

private FrameSet frames = null;
private int sequenceIndex = 0;
private int frameIndex = 0;
private int frameDelay = 0;
private boolean animationFinished = false;
private Callback2 frameSet = null;
private int obj = 0;

public boolean looping = true;

private int[] pixelCache = null;
private int x0y0 = 0;
private static int packedPart;
private static int tile;
private static int dx;
private static int dy;
private static int part;

//========================================================================
//
//========================================================================

public AnimatedSprite ()
{
}


public AnimatedSprite (byte entryId)
{
	frames = (FrameSet) ResourceLoader.entries[entryId];
}

//========================================================================
//
//========================================================================

public final void setSequence (int sequenceIndex)
{
	pixelCache = null;
	// always restarts the requested sequence
	this.sequenceIndex = sequenceIndex;
	frameIndex = 0;

	if (frames.isLoaded()) {
		// A sequence with one frame or none has nothing to step through, so it is marked finished
		// and execute leaves it alone.
		if (frames.sequences[this.sequenceIndex].length <= 1)
			finishAnimation();
		else {
			if (frames.isLoaded())
				frameDelay = (frames.sequences[this.sequenceIndex][frameIndex][0] >> 16) & 0xFF;
			else
				frameDelay = 1;

			animationFinished = false;
		}
	}
}


private void finishAnimation ()
{
	pixelCache = null;
	frameIndex = 0;
	animationFinished = true;
}


//========================================================================
//
//========================================================================

public final void execute ()
{
	if (animationFinished)
		return;
	// A delay of 3 shows a frame for three calls: it drops to 2 and then 1, returning each time,
	// and the third call advances. A delay of 0 advances on the first call.
	if (--frameDelay > 0)
		return;

	if (frames.isLoaded()) {
		if (++frameIndex >= frames.sequences[sequenceIndex].length) {
			if (!looping) {
				finishAnimation();
				return;
			}
			frameIndex = 0;
		}
		frameDelay = (frames.sequences[sequenceIndex][frameIndex][0] >> 16) & 0xFF;
	}
}


public final void paint (Graphics g)
{
	if (frames.isLoaded() == false)
		return;

	// draw
	for (part = 0; part < frames.sequences[sequenceIndex][frameIndex].length-1; part++) {
		// Element 0 of a frame holds its delay in bits 16 to 23. Each later element packs a tile
		// index in the high 16 bits and the x and y offsets in the two low bytes.
		packedPart = frames.sequences[sequenceIndex][frameIndex][part + 1];
		tile = (packedPart >> 16) & 0xFFFF;
		dx = (packedPart >> 8) & 0xFF;
		dy = (packedPart & 0xFF);
		// Offsets are signed bytes: a dx byte of 240 becomes 240 - 256 = -16.
		dx += ((dx >= 128) ? -256 : 0);
		dy += ((dy >= 128) ? -256 : 0);
		DrawUtil.drawTile(g, tile, x + dx, y + dy);
	}
}

}
