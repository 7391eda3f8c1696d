/*
 * Stand-in for the phone's JSR-184 (M3G) 3D renderer, which no package registry serves: only the
 * members the game calls, keeping their state; nothing is drawn in 3D.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D
{
	private static Graphics3D instance;
	private Graphics target;
	private int viewportX;
	private int viewportY;
	private int viewportWidth;
	private int viewportHeight;
	private Camera camera;
	private Transform cameraTransform;
	
	public static Graphics3D getInstance() {
		if (Graphics3D.instance == null) {
			Graphics3D.instance = new Graphics3D();
		}
		return Graphics3D.instance;
	}
	
	/**
	 * target is the javax.microedition.lcdui.Graphics to draw on; it stays bound until
	 * releaseTarget.
	 */
	public void bindTarget(final Object target) {
		if (this.target != null) {
			throw new IllegalStateException("a target is already bound");
		}
		this.target = (Graphics)target;
	}
	
	public void releaseTarget() {
		this.target = null;
	}
	
	public void setViewport(final int x, final int y, final int width, final int height) {
		this.viewportX = x;
		this.viewportY = y;
		this.viewportWidth = width;
		this.viewportHeight = height;
	}
	
	public void setCamera(final Camera camera, final Transform transform) {
		this.camera = camera;
		this.cameraTransform = transform;
	}
	
	/**
	 * Fills the viewport with the background colour when colour clearing is on.
	 */
	public void clear(final Background background) {
		if (this.target == null) {
			throw new IllegalStateException("no target bound");
		}
		if (background.colorClear) {
			this.target.setColor(background.color & 0xFFFFFF);
			this.target.fillRect(this.viewportX, this.viewportY, this.viewportWidth, this.viewportHeight);
		}
	}
	
	/**
	 * Draws no 3D; the node is checked to be there, as the renderer would.
	 */
	public void render(final Node node, final Transform transform) {
		if (this.target == null) {
			throw new IllegalStateException("no target bound");
		}
		if (node == null || this.camera == null) {
			throw new NullPointerException();
		}
	}
}
