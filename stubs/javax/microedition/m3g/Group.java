/*
 * Stand-in for the phone's JSR-184 (M3G) 3D renderer, which no package registry serves: only the
 * members the game calls, keeping their state; nothing is drawn in 3D.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node
{
	private Vector children = new Vector();
	
	/**
	 * As in M3G, a node has one parent at a time: it must leave its group before joining another.
	 */
	public void addChild(final Node child) {
		if (child.parent != null && child.parent != this) {
			throw new IllegalArgumentException("the node already has a parent");
		}
		if (child.parent == null) {
			this.children.addElement(child);
			child.parent = this;
		}
	}
	
	public void removeChild(final Node child) {
		if (child != null && child.parent == this) {
			this.children.removeElement(child);
			child.parent = null;
		}
	}
	
	public Object3D duplicate() {
		final Group copy = (Group)super.duplicate();
		copy.children = new Vector();
		for (int i = 0; i < this.children.size(); ++i) {
			copy.addChild((Node)((Node)this.children.elementAt(i)).duplicate());
		}
		return copy;
	}
}
