/*
 * Loads resources by id. Images are the PNG resources /<id>.png; a 3D image wraps one of them.
 * No model file ships with the game, so a model is an empty placeholder node. What is read
 * through getImage and getNode stays cached until its group is unloaded.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;

public final class ResourceManager
{
	/**
	 * Resource groups: first id, last id, group, and 1 for models or 0 for 3D images. Group 1 holds
	 * the ship models, 2 the menu's 3D images, 3 the ship textures and 5 the stage and the part
	 * mounted on each ship.
	 */
	private static final short[] groups = { 39, 41, 2, 0, 44, 44, 2, 0, 54, 54, 5, 1, 60, 67, 3, 0, 1500, 1523, 1, 1, 1548, 1548, 5, 1 };
	private final Hashtable cache = new Hashtable();
	
	public final Image2D getImage(final int id) {
		Image2D image = (Image2D)this.cache.get(new Integer(id));
		if (image == null) {
			image = this.loadImage(id);
			this.cache.put(new Integer(id), image);
		}
		return image;
	}
	
	/**
	 * A new 3D image of resource id, kept by the caller alone.
	 */
	public final Image2D loadImage(final int id) {
		return new Image2D(Image2D.RGBA, this.readImage(id));
	}
	
	public final Node getNode(final int id) {
		Node node = (Node)this.cache.get(new Integer(id));
		if (node == null) {
			node = this.loadNode(id);
			this.cache.put(new Integer(id), node);
		}
		return node;
	}
	
	/**
	 * A new placeholder for model id, kept by the caller alone.
	 */
	public final Node loadNode(final int id) {
		return new Group();
	}
	
	public final void preloadGroup(final int group) {
		for (int i = 0; i < ResourceManager.groups.length; i += 4) {
			if (ResourceManager.groups[i + 2] == group) {
				for (int id = ResourceManager.groups[i]; id <= ResourceManager.groups[i + 1]; ++id) {
					if (ResourceManager.groups[i + 3] == 1) {
						this.getNode(id);
					}
					else {
						this.getImage(id);
					}
				}
			}
		}
	}
	
	public final void unloadGroup(final int group) {
		final Enumeration ids = this.cache.keys();
		while (ids.hasMoreElements()) {
			final Integer id = (Integer)ids.nextElement();
			for (int i = 0; i < ResourceManager.groups.length; i += 4) {
				if (ResourceManager.groups[i + 2] == group && id.intValue() >= ResourceManager.groups[i] && id.intValue() <= ResourceManager.groups[i + 1]) {
					this.cache.remove(id);
				}
			}
		}
	}
	
	final Image readImage(final int id) {
		try {
			return Image.createImage("/" + id + ".png");
		}
		catch (final IOException e) {
			throw new RuntimeException("image " + id + ": " + e);
		}
	}
}
