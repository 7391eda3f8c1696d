/*
 * Stand-in for the phone's JSR-184 (M3G) 3D renderer, which no package registry serves: only the
 * members the game calls, keeping their state; nothing is drawn in 3D.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D
{
	private float scaleX = 1.0f;
	private float scaleY = 1.0f;
	private float scaleZ = 1.0f;
	
	public void setScale(final float x, final float y, final float z) {
		this.scaleX = x;
		this.scaleY = y;
		this.scaleZ = z;
	}
}
