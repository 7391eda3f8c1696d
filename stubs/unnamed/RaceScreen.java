/*
 * Stand-in for the race, which is not part of this code base: it shows the level that the menu
 * launched (level id, planet, node, ship and multiplier) and, on its back softkey, returns to a
 * new menu: the map when the level was started from the map, the main menu otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RaceScreen extends Screen
{
	public RaceScreen(final GameCanvas canvas) {
		super(canvas);
		GameCanvas.setSoftkeys(4, 0);
	}
	
	public final void update(final int dt) {
		this.canvas.setLoadState(0);
	}
	
	public final void paint(final Graphics graphics) {
		final GameCanvas canvas = this.canvas;
		graphics.setColor(0xFFFFFF);
		graphics.drawString("Race stand-in", 4, 4, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("Level " + canvas.pendingLevel, 4, 24, Graphics.TOP | Graphics.LEFT);
		canvas.drawString(graphics, canvas.getPlanetName(canvas.lastPlanet), 1, 4, 40, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("Node " + canvas.lastNode, 4, 56, Graphics.TOP | Graphics.LEFT);
		canvas.drawString(graphics, canvas.getShipItemId(canvas.currentShip), 1, 4, 72, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("Multiplier " + canvas.levelMultiplier, 4, 88, Graphics.TOP | Graphics.LEFT);
		canvas.drawSoftkeys(graphics);
	}
	
	public final void keyPressed(final int keyCode, final int action) {
		if (this.isKey(keyCode, action, 0, 4)) {
			this.canvas.enterMenu(this.canvas.wasOnMap() ? 21 : 6);
		}
	}
	
	public final void pause() {
	}
	
	public final void resume() {
	}
	
	public final void onHide() {
	}
}
