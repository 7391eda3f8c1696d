/*
 * The 2D art: sprites cut from the images of a few resources, the animations that play their
 * frames, and the palette. Sprite sizes and frame positions are tables here, so layout can use
 * them before any image has loaded; a sprite whose resource is not loaded draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprites
{
	/**
	 * Every sprite: sprite id, resource id, frame width, frame height, frame count. The frames of
	 * a sprite lie side by side in one row of its resource's image, and the rows of one resource
	 * lie one under another in the order listed here.
	 */
	private static final short[] sprites = {
		0, 49, 96, 64, 1, // first logo
		23, 18, 176, 208, 1, // second logo
		14, 10, 176, 208, 1, // menu frame
		12, 10, 176, 208, 1, // backdrop of the main menu, options and help
		69, 10, 176, 16, 1, // strip that scrolls across the frame
		8, 11, 24, 24, 1, // lock over a ship that cannot be chosen
		13, 11, 1, 1, 1, // marks the main menu's home position
		76, 11, 7, 4, 1, // list arrow down
		79, 11, 7, 4, 1, // list arrow up
		24, 24, 20, 20, 7, // upgrade icons: 0 plain, 1 selected, 2 to 6 the categories
		28, 24, 20, 20, 1, // slot of the upgrade bar
		33, 24, 24, 32, 6, // hint cursor
		77, 24, 6, 20, 1, // left end of the upgrade bar
		78, 24, 6, 20, 1, // right end of the upgrade bar
		68, 12, 22, 22, 10, // map info: 1 the icon base, 2 + node type its sign
		70, 12, 224, 224, 8, // the map's planets, then the same planets locked
		71, 12, 16, 16, 4, // node cursor
		72, 12, 10, 10, 5, // nodes: 0 locked, 1 open, 2 done, 3 last, 4 last done
		73, 12, 16, 16, 18, // map tiles
		74, 12, 12, 12, 1 }; // lock on the map
	/**
	 * Named positions of a sprite frame: sprite, frame, then x and y of each position. Sprite 13
	 * gives the main menu's home. Sprite 70 gives, for each planet, the map position of each of its
	 * nodes, laid out in rows so that the arrow keys lead from node to node across the whole map.
	 */
	private static final short[][] positions = {
		{ 13, 0, 44, 92 },
		{ 70, 0, 30, 36, 70, 32, 110, 38, 150, 33, 190, 37 },
		{ 70, 1, 192, 86, 151, 90, 108, 84, 69, 89, 28, 85 },
		{ 70, 2, 31, 136, 72, 132, 109, 139, 148, 134, 191, 137 },
		{ 70, 3, 189, 186, 150, 190, 111, 184, 70, 188, 32, 185 } };
	/**
	 * Animations: id, sprite, milliseconds per frame, then the frames in playing order.
	 */
	private static final short[][] animations = {
		{ 33, 33, 150, 3, 4 }, // hint cursor waiting for the page key
		{ 36, 33, 100, 2, 1, 0 }, // hint cursor closing
		{ 37, 33, 100, 0, 1, 2 }, // hint cursor opening
		{ 71, 71, 120, 0, 1, 2, 3 } }; // node cursor
	/**
	 * Palette entries: index, then RGB.
	 */
	private static final int[] palette = { 0, 0x060606, 84, 0x38B050, 89, 0x1E6E32, 100, 0xF0A020, 102, 0xE8E040, 110, 0x1A2A4A, 112, 0x8CA0C8, 114, 0x48C8E8, 115, 0x0C1830, 117, 0x16264C };
	private static final Image[] images = new Image[64];
	/**
	 * Offset of each sprite's row in its resource image, by sprite.
	 */
	private static final short[] rowY = new short[80];
	/**
	 * Index of each sprite in sprites, by sprite.
	 */
	private static final byte[] spriteIndex = new byte[80];
	
	public static boolean load(final ResourceManager resources, final int resourceId) {
		if (Sprites.images[resourceId] == null) {
			Sprites.images[resourceId] = resources.readImage(resourceId);
		}
		return true;
	}
	
	public static void unload(final int resourceId) {
		Sprites.images[resourceId] = null;
	}
	
	public static void draw(final Graphics graphics, final int sprite, final int frame, final int x, final int y) {
		final int i = Sprites.spriteIndex[sprite] * 5;
		final Image image = Sprites.images[Sprites.sprites[i + 1]];
		if (image != null) {
			final int width = Sprites.sprites[i + 2];
			graphics.drawRegion(image, frame * width, Sprites.rowY[sprite], width, Sprites.sprites[i + 3], 0, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public static void drawAnimation(final Graphics graphics, final Animation animation, final int x, final int y) {
		animation.draw(graphics, x, y);
	}
	
	public static int getWidth(final int sprite, final int frame) {
		return Sprites.sprites[Sprites.spriteIndex[sprite] * 5 + 2];
	}
	
	public static int getHeight(final int sprite, final int frame) {
		return Sprites.sprites[Sprites.spriteIndex[sprite] * 5 + 3];
	}
	
	/**
	 * Writes position index of the frame into out: x to out[0], y to out[1].
	 */
	public static void getFramePosition(final int[] out, final int sprite, final int frame, final int index) {
		for (int i = 0; i < Sprites.positions.length; ++i) {
			final short[] position = Sprites.positions[i];
			if (position[0] == sprite && position[1] == frame) {
				out[0] = position[2 + (index << 1)];
				out[1] = position[3 + (index << 1)];
				return;
			}
		}
	}
	
	public static void setColor(final Graphics graphics, final int index) {
		for (int i = 0; i < Sprites.palette.length; i += 2) {
			if (Sprites.palette[i] == index) {
				graphics.setColor(Sprites.palette[i + 1]);
				return;
			}
		}
	}
	
	public static Animation newAnimation() {
		return new Animation();
	}
	
	static int getAnimationLength(final int id) {
		final short[] animation = findAnimation(id);
		return animation[2] * (animation.length - 3);
	}
	
	static void drawAnimationFrame(final Graphics graphics, final int id, final int time, final int x, final int y) {
		final short[] animation = findAnimation(id);
		draw(graphics, animation[1], animation[3 + time / animation[2]], x, y);
	}
	
	private static short[] findAnimation(final int id) {
		int i = 0;
		while (Sprites.animations[i][0] != id) {
			++i;
		}
		return Sprites.animations[i];
	}
	
	static {
		// Stacks the rows of each resource in table order.
		final short[] resourceHeight = new short[64];
		for (int i = 0; i < Sprites.sprites.length; i += 5) {
			final short sprite = Sprites.sprites[i];
			final short resource = Sprites.sprites[i + 1];
			Sprites.spriteIndex[sprite] = (byte)(i / 5);
			Sprites.rowY[sprite] = resourceHeight[resource];
			resourceHeight[resource] += Sprites.sprites[i + 3];
		}
	}
}
