/*
 * Stand-in for the phone's JSR-184 (M3G) 3D renderer, which no package registry serves: only the
 * members the game calls, keeping their state; nothing is drawn in 3D.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D
{
	public static final int RGBA = 100;
	private final int format;
	private final Object image;
	
	/**
	 * image is the javax.microedition.lcdui.Image that the texture is made from.
	 */
	public Image2D(final int format, final Object image) {
		if (image == null) {
			throw new NullPointerException();
		}
		this.format = format;
		this.image = image;
	}
}
