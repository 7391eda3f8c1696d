/*
 * A link out of the game: the phone opens the address that the MIDlet's property
 * Extra-Service-URL names. It is offered only while that property is set. The service runs until
 * the phone has taken the request; when the phone answers that the game must close first, the game
 * quits.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

public final class ExtraService implements Runnable
{
	public boolean running;
	private final GameCanvas canvas;
	private final String url;
	private Thread request;
	private boolean mustExit;
	
	public ExtraService(final GameCanvas canvas) {
		this.canvas = canvas;
		this.url = canvas.midlet.getAppProperty("Extra-Service-URL");
	}
	
	public final boolean isAvailable() {
		return this.url != null;
	}
	
	public final void start() {
		this.running = true;
		this.mustExit = false;
		this.request = new Thread(this);
		this.request.start();
	}
	
	public final void run() {
		try {
			this.mustExit = this.canvas.midlet.platformRequest(this.url);
		}
		catch (final ConnectionNotFoundException e) {
		}
	}
	
	/**
	 * Ends the service once the phone has taken the request.
	 */
	public final void update() {
		if (!this.request.isAlive()) {
			this.running = false;
			if (this.mustExit) {
				this.canvas.quit();
			}
		}
	}
}
