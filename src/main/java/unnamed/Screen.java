/*
 * One screen of the game. GameCanvas shows one screen at a time: its loop calls update with the
 * milliseconds since the last call, then paints it, and hands it each key while input is on.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Screen
{
	protected final GameCanvas canvas;
	
	protected Screen(final GameCanvas canvas) {
		this.canvas = canvas;
	}
	
	public abstract void update(final int dt);
	
	public abstract void paint(final Graphics graphics);
	
	/**
	 * action is the game action of keyCode on this phone, or 0 when it has none.
	 */
	public abstract void keyPressed(final int keyCode, final int action);
	
	public abstract void pause();
	
	public abstract void resume();
	
	/**
	 * Called when the canvas leaves this screen for another one, so it can release what it holds.
	 */
	public abstract void onHide();
	
	/**
	 * True when the key is in keyMask or is a softkey whose label is in softkeyMask. keyMask bits
	 * 0 to 9 are the number keys 0 to 9, and bits 12 to 16 the game actions FIRE, UP, DOWN, LEFT
	 * and RIGHT, so 4128 is 5 or FIRE. softkeyMask holds softkey labels (see
	 * GameCanvas.setSoftkeys); a softkey with no label matches nothing.
	 */
	protected final boolean isKey(final int keyCode, final int action, final int keyMask, final int softkeyMask) {
		int bit = 0;
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			bit = 1 << keyCode - Canvas.KEY_NUM0;
		}
		else if (action == Canvas.FIRE) {
			bit = 1 << 12;
		}
		else if (action == Canvas.UP) {
			bit = 1 << 13;
		}
		else if (action == Canvas.DOWN) {
			bit = 1 << 14;
		}
		else if (action == Canvas.LEFT) {
			bit = 1 << 15;
		}
		else if (action == Canvas.RIGHT) {
			bit = 1 << 16;
		}
		return (keyMask & bit) != 0 || (GameCanvas.getSoftkeyLabel(keyCode) & softkeyMask) != 0;
	}
}
