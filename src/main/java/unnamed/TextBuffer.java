/*
 * A growable run of characters that the screens build their texts in. GameCanvas hands them out
 * from a pool (obtainText) and takes them back (releaseText), so building a label allocates
 * nothing once the pool is warm.
 */
package unnamed;

public final class TextBuffer
{
	char[] chars = new char[32];
	/**
	 * Number of characters in use at the start of chars.
	 */
	public int length;
	
	/**
	 * Cuts the text back to the given length, or empties it with 0.
	 */
	public final void setLength(final int length) {
		this.length = length;
	}
	
	public final void append(final TextBuffer text) {
		for (int i = 0; i < text.length; ++i) {
			this.append(text.chars[i]);
		}
	}
	
	final void append(final char c) {
		if (this.length == this.chars.length) {
			final char[] grown = new char[this.length << 1];
			System.arraycopy(this.chars, 0, grown, 0, this.length);
			this.chars = grown;
		}
		this.chars[this.length++] = c;
	}
}
