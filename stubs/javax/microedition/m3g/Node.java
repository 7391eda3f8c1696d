/*
 * Stand-in for the phone's JSR-184 (M3G) 3D renderer, which no package registry serves: only the
 * members the game calls, keeping their state; nothing is drawn in 3D.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable
{
	Node parent;
	private boolean renderingEnabled = true;
	
	public void setRenderingEnable(final boolean enable) {
		this.renderingEnabled = enable;
	}
	
	public Object3D duplicate() {
		final Node copy = (Node)super.duplicate();
		copy.parent = null;
		return copy;
	}
}
