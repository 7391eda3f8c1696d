/*
 * Stand-in for the phone's JSR-184 (M3G) 3D renderer, which no package registry serves: only the
 * members the game calls, keeping their state; nothing is drawn in 3D.
 */
package javax.microedition.m3g;

public class Background extends Object3D
{
	int color;
	boolean colorClear = true;
	private boolean depthClear = true;
	
	public void setColorClearEnable(final boolean enable) {
		this.colorClear = enable;
	}
	
	public void setDepthClearEnable(final boolean enable) {
		this.depthClear = enable;
	}
}
