/*
 * Reads /texts.txt line by line into a key-to-text table, turning a backslash followed by n in
 * each value into a real line break. getString looks a key up in the last instance built, creating
 * one first if none exists, and falls back to the key itself.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The game's texts, read from the key=value resource /texts.txt (UTF-8, "\n" for a line break).
 */
public final class TextResources {

	private static TextResources loaded;

	private final Hashtable texts = new Hashtable();

	public TextResources() {
		try {
			InputStream in = TextResources.class.getResourceAsStream("/texts.txt");
			InputStreamReader r = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = r.read();
				// End of stream also flushes the last line, which need not end in '\n'.
				if (c == '\n' || c < 0) {
					add(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			} while (c >= 0);
			r.close();
		} catch (Exception e) {
			System.out.println("texts not loaded: " + e);
		}
		// Set even when reading failed, so getString then returns its keys.
		loaded = this;
	}

	private void add(String line) {
		int eq = line.indexOf('=');
		// An '=' at index 0 means an empty key, so that line is skipped; a repeated key keeps its
		// later value.
		if (line.startsWith("#") || eq <= 0) {
			return;
		}
		String value = line.substring(eq + 1);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if (ch == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'n') {
				b.append('\n');
				i++;
			} else {
				b.append(ch);
			}
		}
		texts.put(line.substring(0, eq), b.toString());
	}

	/** The text for key, or the key itself when there is none. */
	public static String getString(String key) {
		if (loaded == null) {
			new TextResources();
		}
		String s = (String) loaded.texts.get(key);
		return s != null ? s : key;
	}
}
