/*
 * Stand-in for the phone's JSR-184 (M3G) 3D renderer, which no package registry serves: only the
 * members the game calls, keeping their state; nothing is drawn in 3D.
 */
package javax.microedition.m3g;

public class Transform
{
	private final float[] matrix = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	
	/**
	 * Sets the 4x4 matrix from 16 values, row by row.
	 */
	public void set(final float[] matrix) {
		System.arraycopy(matrix, 0, this.matrix, 0, 16);
	}
}
