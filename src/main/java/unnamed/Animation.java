/*
 * Plays one of the animations that Sprites defines: a run of frames of one sprite, each shown for
 * the same time. A looping animation starts over at its end; a one-shot one stops on its last
 * frame and clears playing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Animation
{
	/**
	 * Id of the animation playing, or -1 before the first play.
	 */
	public int animation = -1;
	public boolean playing;
	private boolean loop;
	private int time;
	
	/**
	 * Starts the animation over when restart is set or another one was playing; otherwise the
	 * one playing goes on.
	 */
	public final void play(final int id, final boolean restart, final boolean loop) {
		if (restart || this.animation != id) {
			this.time = 0;
		}
		this.animation = id;
		this.loop = loop;
		this.playing = true;
	}
	
	public final void update(final int dt) {
		if (!this.playing) {
			return;
		}
		this.time += dt;
		final int length = Sprites.getAnimationLength(this.animation);
		if (this.time >= length) {
			if (this.loop) {
				this.time %= length;
			}
			else {
				this.time = length - 1;
				this.playing = false;
			}
		}
	}
	
	public final void draw(final Graphics graphics, final int x, final int y) {
		if (this.animation != -1) {
			Sprites.drawAnimationFrame(graphics, this.animation, this.time, x, y);
		}
	}
}
