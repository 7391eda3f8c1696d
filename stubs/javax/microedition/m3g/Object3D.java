/*
 * Stand-in for the phone's JSR-184 (M3G) 3D renderer, which no package registry serves: only the
 * members the game calls, keeping their state; nothing is drawn in 3D.
 */
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable
{
	private Object userObject;
	
	public void setUserObject(final Object userObject) {
		this.userObject = userObject;
	}
	
	/**
	 * A copy of this object; a group copies its children too.
	 */
	public Object3D duplicate() {
		try {
			return (Object3D)this.clone();
		}
		catch (final CloneNotSupportedException e) {
			throw new RuntimeException(e.toString());
		}
	}
}
