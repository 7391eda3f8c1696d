/*
 * The game's MIDlet: it shows the canvas full screen, opens the menu and starts the loop. The
 * menu begins with the language menu until a language has been chosen, and with the splash after
 * that.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
	private GameCanvas canvas;
	
	protected final void startApp() {
		if (this.canvas == null) {
			this.canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(this.canvas);
			this.canvas.enterMenu((GameCanvas.getLanguage() == -1) ? 0 : -1);
			this.canvas.start();
		}
		else {
			this.canvas.resume();
		}
	}
	
	protected final void pauseApp() {
		this.canvas.pause();
	}
	
	protected final void destroyApp(final boolean unconditional) {
		this.canvas.stop();
	}
}
