import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A word-wrapping, scrolling text box. It draws in the Graphics' current colour.
 */
public final class MenuPanel {

	/** Index of the first line shown. */
	public int firstLine;
	public int lineHeight;
	public int lineCount;
	/** Lines shown at once: those that fit, at most lineCount. */
	public int visibleLines;
	/** Pixel shift of the text inside the box. */
	public int offsetX;
	public int offsetY;

	private String text = "";
	private final Vector lines = new Vector();
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private int left;
	private int top;
	private int right;
	private int bottom;

	public void clear() {
		text = "";
		lines.removeAllElements();
		firstLine = 0;
		lineCount = 0;
		visibleLines = 0;
		offsetX = 0;
		offsetY = 0;
	}

	/** Sets the text; '\n' breaks a line. The markup "%b" is dropped. */
	public void setText(String s) {
		StringBuffer b = new StringBuffer();
		int i = 0;
		int j;
		while ((j = s.indexOf("%b", i)) >= 0) {
			b.append(s.substring(i, j));
			i = j + 2;
		}
		b.append(s.substring(i));
		text = b.toString();
		if (right > left) {
			wrap();
		}
	}

	/** Sets the box in screen coordinates and the font size (a Font.SIZE_ value), then wraps. */
	public void setBounds(int left, int top, int right, int bottom, int fontSize) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
		wrap();
	}

	/**
	 * Draws the visible lines. clip limits the drawing to the box; arrows shows in the 7 px right
	 * of the box whether there is more text above or below.
	 */
	public void paint(Graphics g, boolean clip, boolean arrows) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		if (clip) {
			g.setClip(left, top, right - left, bottom - top);
		}
		g.setFont(font);
		// A line more while the text is shifted up, so the next one slides in.
		int n = visibleLines + (offsetY < 0 ? 1 : 0);
		for (int i = 0; i < n && firstLine + i < lineCount; i++) {
			g.drawString((String) lines.elementAt(firstLine + i), left + offsetX, top + offsetY + i * lineHeight,
					Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(cx, cy, cw, ch);
		if (arrows) {
			int x = right + 3;
			if (firstLine > 0) {
				g.fillTriangle(x, top, x - 3, top + 4, x + 3, top + 4);
			}
			if (firstLine + visibleLines < lineCount) {
				g.fillTriangle(x, bottom - 1, x - 3, bottom - 5, x + 3, bottom - 5);
			}
		}
	}

	/** Moves the text by d lines, within the text. */
	public void scroll(int d) {
		firstLine += d;
		if (firstLine > lineCount - visibleLines) {
			firstLine = lineCount - visibleLines;
		}
		if (firstLine < 0) {
			firstLine = 0;
		}
	}

	public void pageUp() {
		scroll(-visibleLines);
	}

	public void pageDown() {
		scroll(visibleLines);
	}

	public void resetScroll() {
		firstLine = 0;
	}

	/** Called when the help screen is left; a text box has nothing to select. */
	public void select() {
	}

	/** Breaks the text into lines that fit the box width. */
	private void wrap() {
		lines.removeAllElements();
		int width = right - left;
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			wrapParagraph(text.substring(start, end), width);
			start = end + 1;
		}
		lineHeight = font.getHeight();
		lineCount = lines.size();
		visibleLines = lineHeight > 0 ? (bottom - top) / lineHeight : 0;
		if (visibleLines > lineCount) {
			visibleLines = lineCount;
		}
		if (visibleLines < 0) {
			visibleLines = 0;
		}
		scroll(0);
	}

	private void wrapParagraph(String p, int width) {
		String line = "";
		int i = 0;
		while (i < p.length()) {
			int sp = p.indexOf(' ', i);
			String word = sp < 0 ? p.substring(i) : p.substring(i, sp);
			i = sp < 0 ? p.length() : sp + 1;
			String joined = line.length() == 0 ? word : line + " " + word;
			if (font.stringWidth(joined) <= width) {
				line = joined;
				continue;
			}
			if (line.length() > 0) {
				lines.addElement(line);
			}
			// A word wider than the box is cut into pieces that fit.
			while (word.length() > 1 && font.stringWidth(word) > width) {
				int k = word.length() - 1;
				while (k > 1 && font.stringWidth(word.substring(0, k)) > width) {
					k--;
				}
				lines.addElement(word.substring(0, k));
				word = word.substring(k);
			}
			line = word;
		}
		lines.addElement(line);
	}
}
