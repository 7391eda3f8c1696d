/*
 * Plays the game's sounds through MMAPI. Sound id is the resource /<id>.wav, loaded into its own
 * player. A phone, or a machine, that cannot play a sound simply stays silent.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
	/**
	 * The sound setting: while false nothing plays. It is kept with the other settings.
	 */
	public boolean enabled;
	private final Player[] players = new Player[8];
	
	public final void load(final int id) {
		try {
			final Player player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
			player.realize();
			this.players[id] = player;
		}
		catch (final Exception e) {
			this.players[id] = null;
		}
	}
	
	public final void unload(final int id) {
		if (this.players[id] != null) {
			this.players[id].close();
			this.players[id] = null;
		}
	}
	
	public final void play(final int id) {
		if (this.enabled && this.players[id] != null) {
			try {
				this.players[id].start();
			}
			catch (final Exception e) {
			}
		}
	}
	
	public final void stopAll() {
		for (int i = 0; i < this.players.length; ++i) {
			if (this.players[i] != null) {
				try {
					this.players[i].stop();
				}
				catch (final Exception e) {
				}
			}
		}
	}
	
	public final void setEnabled(final boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			this.stopAll();
		}
	}
}
