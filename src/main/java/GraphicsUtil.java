import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers, the one font switch, image loading and a CRC-32.
 */
public final class GraphicsUtil {

	/** Font for titles and the framework's menus (switch on). */
	private static final Font BOLD_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/** Font for the rest of the game (switch off). */
	private static final Font PLAIN_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/** The font drawString, measureText and lineHeight use. */
	private static Font current = PLAIN_FONT;

	private static int[] crcTable;

	private GraphicsUtil() {
	}

	public static void setColor(Graphics g, int rgb) {
		g.setColor(rgb);
	}

	public static void setColorRgb(Graphics g, int r, int green, int b) {
		g.setColor(r, green, b);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	/** A filled band; nothing with a height of 0. */
	public static void drawBand(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	/** A filled bar (the hull bar). */
	public static void drawBar(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	/** Outline covering exactly w x h pixels. */
	public static void drawRect(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** Draws an image with its top-left corner at x, y; the last argument is always 1. */
	public static void drawImage(Graphics g, Image img, int x, int y, int mode) {
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Repeats the image to the right from x to the end of the clip, one row at y. */
	public static void drawTile(Graphics g, Image img, int x, int y, int mode) {
		int end = g.getClipX() + g.getClipWidth();
		int step = img.getWidth();
		for (int i = x; i < end; i += step) {
			g.drawImage(img, i, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws text in the current font. Mode bit 1 centres it on x, bit 2 centres it on y; bit 4 with
	 * the bold font on adds a dark shadow, so titles read in any colour; bit 128 draws plainly.
	 */
	public static void drawString(Graphics g, String s, int x, int y, int mode) {
		g.setFont(current);
		if ((mode & 1) != 0) {
			x -= current.stringWidth(s) / 2;
		}
		if ((mode & 2) != 0) {
			y -= current.getHeight() / 2;
		}
		if ((mode & 4) != 0 && current == BOLD_FONT) {
			int color = g.getColor();
			g.setColor(0x312102);
			g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(color);
		}
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** The font switch: on for titles and menus, off for the game. */
	public static void setBold(boolean on) {
		current = on ? BOLD_FONT : PLAIN_FONT;
	}

	/** Makes f the current font (tooltips). */
	public static void setFont(Graphics g, Font f) {
		current = f;
		g.setFont(f);
	}

	public static Font getFont(Graphics g) {
		return current;
	}

	/** Width of s in f, or in the current font when f is null. */
	public static int measureText(Font f, String s) {
		return (f != null ? f : current).stringWidth(s);
	}

	/** Height of f, or of the current font when f is null. */
	public static int lineHeight(Font f) {
		return (f != null ? f : current).getHeight();
	}

	/** Full-screen bounds for a text box (the help pages). */
	public static void layoutMenu(MenuPanel menu, int w, int h) {
		menu.setBounds(w / 12, h / 12, w - w / 12 - 7, h - h / 12, Font.SIZE_MEDIUM);
	}

	/** Loads an image, or returns null if it cannot be read. */
	public static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (IOException e) {
			System.out.println("missing image " + name);
			return null;
		}
	}

	/**
	 * Loads a palette PNG and replaces the first palette entries with rgb (r, g, b triples), then
	 * fixes the chunk CRC.
	 */
	public static Image loadPaletteImage(String name, short[] rgb) {
		try {
			byte[] png = readAll(name);
			// Chunks start after the 8-byte signature: length, type, data, CRC.
			int pos = 8;
			while (pos + 8 <= png.length) {
				int len = ((png[pos] & 0xFF) << 24) | ((png[pos + 1] & 0xFF) << 16)
						| ((png[pos + 2] & 0xFF) << 8) | (png[pos + 3] & 0xFF);
				if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
					for (int i = 0; i < rgb.length && i < len; i++) {
						png[pos + 8 + i] = (byte) rgb[i];
					}
					int crc = (int) checksum(png, pos + 4, len + 4);
					int c = pos + 8 + len;
					png[c] = (byte) (crc >>> 24);
					png[c + 1] = (byte) (crc >>> 16);
					png[c + 2] = (byte) (crc >>> 8);
					png[c + 3] = (byte) crc;
					break;
				}
				pos += 12 + len;
			}
			return Image.createImage(png, 0, png.length);
		} catch (Exception e) {
			System.out.println("bad palette image " + name);
			return null;
		}
	}

	private static byte[] readAll(String name) throws IOException {
		InputStream in = GraphicsUtil.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name);
		}
		byte[] buf = new byte[1024];
		int n = 0;
		int r;
		while ((r = in.read(buf, n, buf.length - n)) > 0) {
			n += r;
			if (n == buf.length) {
				byte[] more = new byte[buf.length * 2];
				System.arraycopy(buf, 0, more, 0, n);
				buf = more;
			}
		}
		in.close();
		byte[] out = new byte[n];
		System.arraycopy(buf, 0, out, 0, n);
		return out;
	}

	/** CRC-32 (the PNG and zip one) of len bytes from off, as an unsigned value. */
	public static long checksum(byte[] data, int off, int len) {
		if (crcTable == null) {
			int[] t = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
				}
				t[n] = c;
			}
			crcTable = t;
		}
		int crc = 0xFFFFFFFF;
		for (int i = off; i < off + len; i++) {
			crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
		}
		return (crc ^ 0xFFFFFFFFL) & 0xFFFFFFFFL;
	}
}
