/*
 * The game's texts in every language. Each language is one plain UTF-8 resource, /lang<n>.txt,
 * with one text a line: the text id, a tab, then the text, where \n stands for a line break.
 * Text 0 of each language is that language's own name.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public final class Localization
{
	/**
	 * Number of language resources shipped.
	 */
	static final int languageCount = 2;
	private static final int textCount = 256;
	private static String[] texts;
	
	/**
	 * Makes the language current, so every text drawn from now on is read in it.
	 */
	public static void setLanguage(final int language) {
		Localization.texts = load(language);
	}
	
	/**
	 * Appends text textId of the given language to buffer and returns it, or a new buffer when
	 * buffer is null.
	 */
	public static TextBuffer getString(final int language, final int textId, TextBuffer buffer) {
		if (buffer == null) {
			buffer = new TextBuffer();
		}
		GameCanvas.appendString(buffer, load(language)[textId]);
		return buffer;
	}
	
	/**
	 * Text textId in the current language; an id without a text reads as an empty string.
	 */
	static String text(final int textId) {
		final String text = Localization.texts[textId];
		return (text == null) ? "" : text;
	}
	
	private static String[] load(final int language) {
		final String[] loaded = new String[textCount];
		final StringBuffer line = new StringBuffer();
		try {
			final Reader reader = new InputStreamReader(Localization.class.getResourceAsStream("/lang" + language + ".txt"), "UTF-8");
			int c;
			do {
				c = reader.read();
				if (c == '\n' || c == -1) {
					final String entry = line.toString();
					final int tab = entry.indexOf('\t');
					if (tab > 0) {
						loaded[Integer.parseInt(entry.substring(0, tab))] = unescape(entry.substring(tab + 1));
					}
					line.setLength(0);
				}
				else if (c != '\r') {
					line.append((char)c);
				}
			} while (c != -1);
			reader.close();
		}
		catch (final IOException e) {
			throw new RuntimeException("texts of language " + language + ": " + e);
		}
		return loaded;
	}
	
	// Turns each \n written in the resource into a line break.
	private static String unescape(final String text) {
		final StringBuffer result = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); ++i) {
			final char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
				result.append('\n');
				++i;
			}
			else {
				result.append(c);
			}
		}
		return result.toString();
	}
}
