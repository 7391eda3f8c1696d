/*
 * Stand-in for the phone's JSR-184 (M3G) 3D renderer, which no package registry serves: only the
 * members the game calls, keeping their state; nothing is drawn in 3D.
 */
package javax.microedition.m3g;

public class Camera extends Node
{
	/**
	 * Field of view, aspect ratio, near and far plane of the perspective projection.
	 */
	private final float[] perspective = new float[4];
	
	public void setPerspective(final float fovy, final float aspectRatio, final float near, final float far) {
		this.perspective[0] = fovy;
		this.perspective[1] = aspectRatio;
		this.perspective[2] = near;
		this.perspective[3] = far;
	}
}
