import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Shared static helpers: the loop's shared fields, the save stores, the paks, ARGB drawing and
 * text. A pak is a UTF-8 text resource: a line "@N" (anything after the number is a note)
 * starts entry N, and the lines up to the next "@" line are its body. Text before the first
 * "@" line is ignored. An image entry's body is described at loadImage.
 */
public final class GameUtil {

	// --- Loop state shared by the parts ---
	public static MIDlet midlet;
	public static boolean exitRequested;
	public static boolean paused;
	public static int loadProgress;
	public static int frameDelay = 66;
	public static int frameCount;
	public static Font font = Font.getDefaultFont();
	/**
	 * The battle's text lines, filled by configureText.
	 */
	public static String[] textLines;

	private static final Random random = new Random();
	// The open pak: its bytes, and entry number (Integer) -> int[] { body start, body end }.
	private static byte[] pakData;
	private static Hashtable pakIndex;

	public static int clamp(int value, int min, int max) {
		// When min > max the result is min.
		return Math.max(min, Math.min(max, value));
	}
	/**
	 * Inclusive of both ends, in either order: randomInt(-24, -36) gives -36..-24.
	 */
	public static int randomInt(int from, int to) {
		// The +1 makes both ends reachable, and it keeps nextInt's bound at 1 or more even when
		// from == to.
		return Math.min(from, to) + random.nextInt(Math.abs(to - from) + 1);
	}
	public static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
		// Half-open: the pixel at x + w or y + h is outside.
		return px >= x && px < x + w && py >= y && py < y + h;
	}
	public static boolean testBit(int value, int mask) {
		return (value & mask) != 0;
	}

	//////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////// record stores
	//////////////////////////////////////////////////////////////////////

	/**
	 * Each store index has its own record store ("s" + index) holding one record. Returns null
	 * when there is none.
	 */
	public static byte[] readRecord(int index) {
		try {
			// false: a missing store throws rather than being created, and that exception becomes
			// the null return.
			RecordStore store = RecordStore.openRecordStore("s" + index, false);
			// Record ID 1 is the first record added to a fresh store. saveRecord only ever adds
			// that one.
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception ex) {
			return null;
		}
	}
	/**
	 * Writes the store's one record, or replaces it. Errors are ignored.
	 */
	public static void saveRecord(int index, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore("s" + index, true);
			// An empty store gets its record via addRecord, which gives it ID 1, the ID that
			// setRecord and readRecord use.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	//////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////// paks
	//////////////////////////////////////////////////////////////////////

	/**
	 * Reads a whole resource. Throws a RuntimeException when it is missing.
	 */
	public static byte[] readResource(String name) {
		InputStream in = GameUtil.class.getResourceAsStream(name);
		if (in == null)
			throw new RuntimeException(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try {
			int count;
			// read returns -1 at the end of the stream.
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
			in.close();
		} catch (IOException ex) {
			throw new RuntimeException(name);
		}
		return out.toByteArray();
	}
	public static String decodeText(byte[] bytes) {
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("UTF-8");
		}
	}
	/**
	 * Opens a pak for loadImage and loadText, building its entry index.
	 */
	public static void loadPak(String name) {
		pakData = readResource(name);
		pakIndex = new Hashtable();
		int[] body = null;
		int end;
		// end sits on the newline (or past the data), so end + 1 starts the next line.
		for (int start = 0; start < pakData.length; start = end + 1) {
			end = start;
			while (end < pakData.length && pakData[end] != '\n')
				++end;
			if (pakData[start] == '@') {
				int entry = 0;
				// Only the leading digits count: "@12 note" is entry 12, and a bare "@" is entry
				// 0. A repeated number replaces the earlier index entry.
				for (int i = start + 1; i < end && pakData[i] >= '0' && pakData[i] <= '9'; ++i)
					entry = entry * 10 + pakData[i] - '0';
				// The body starts empty on the line after the "@" line and grows as lines follow.
				body = new int[] { end + 1, end + 1 };
				pakIndex.put(new Integer(entry), body);
			} else if (body != null) {
				// Each following line moves the end to its newline, so the body excludes its final
				// newline.
				body[1] = end;
			}
		}
	}
	public static void closePak() {
		pakData = null;
		pakIndex = null;
	}
	private static byte[] entryBytes(int entry) {
		int[] body = (int[]) pakIndex.get(new Integer(entry));
		// A number with no entry makes body null and throws a NullPointerException. Max(0) covers
		// an entry with no lines.
		byte[] bytes = new byte[Math.max(0, body[1] - body[0])];
		System.arraycopy(pakData, body[0], bytes, 0, bytes.length);
		return bytes;
	}
	/**
	 * Reads one entry of the named pak. It opens and closes that pak, so call it with no pak
	 * open.
	 */
	public static byte[] readEntry(String pakName, int entry) {
		loadPak(pakName);
		byte[] bytes = entryBytes(entry);
		closePak();
		return bytes;
	}
	/**
	 * The text of an entry of the open pak.
	 */
	public static String loadText(int entry) {
		return decodeText(entryBytes(entry));
	}
	public static void configureText(String text, char separator) {
		textLines = split(text, separator, Integer.MAX_VALUE);
	}
	/**
	 * Splits text at separator into at most max pieces; the last piece keeps the rest.
	 */
	static String[] split(String text, char separator, int max) {
		Vector pieces = new Vector();
		int start = 0;
		int end;
		// Only max - 1 cuts are made, so the last piece keeps the rest: split("a,b,c", ',', 2)
		// gives "a" and "b,c". Empty text gives one empty piece.
		while (pieces.size() < max - 1 && (end = text.indexOf(separator, start)) >= 0) {
			pieces.addElement(text.substring(start, end));
			start = end + 1;
		}
		pieces.addElement(text.substring(start));
		String[] result = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}
	private static int colour(String hex) {
		// parseLong because "FF000000" is beyond int range. The cast keeps the low 32 bits as
		// ARGB.
		return (int) Long.parseLong(hex, 16);
	}
	/**
	 * Builds an image from an entry of the open pak. The first line is "width height ARGB [ink]"
	 * (hex colours; alpha 00 is transparent), then any of these lines:
	 * "rect x y w h ARGB" fills a rectangle; "text x y ARGB words" draws the words centred on x
	 * with their top at y, in the current font (this makes the image opaque); any other line is a
	 * row of pixels, top row first: '.' leaves a pixel, any other character paints it with ink.
	 */
	public static Image loadImage(int entry) {
		String[] lines = split(loadText(entry), '\n', Integer.MAX_VALUE);
		// At most 4 words, so the optional ink stays word 3.
		String[] head = split(lines[0], ' ', 4);
		int width = Integer.parseInt(head[0]);
		int height = Integer.parseInt(head[1]);
		int[] pixels = new int[width * height];
		// With no ink given, painted pixels are 0, fully transparent.
		int ink = (head.length > 3) ? colour(head[3]) : 0;
		int background = colour(head[2]);
		for (int i = pixels.length - 1; i >= 0; --i)
			pixels[i] = background;
		int row = 0;
		for (int i = 1; i < lines.length; ++i) {
			// Six words is exactly a rect line: "rect x y w h ARGB".
			String[] words = split(lines[i], ' ', 6);
			if (words[0].equals("rect")) {
				int x = Integer.parseInt(words[1]);
				int y = Integer.parseInt(words[2]);
				int argb = colour(words[5]);
				for (int py = y + Integer.parseInt(words[4]) - 1; py >= y; --py)
					for (int px = x + Integer.parseInt(words[3]) - 1; px >= x; --px)
						pixels[py * width + px] = argb;
			} else if (!words[0].equals("text")) {
				for (int px = lines[i].length() - 1; px >= 0; --px)
					if (lines[i].charAt(px) != '.')
						pixels[row * width + px] = ink;
				++row;
			}
		}
		// true keeps the alpha, so alpha 00 pixels stay transparent.
		Image image = Image.createRGBImage(pixels, width, height, true);
		Graphics g = null;
		for (int i = 1; i < lines.length; ++i) {
			// At most 5 words, so the text, spaces included, stays whole as word 4.
			String[] words = split(lines[i], ' ', 5);
			if (words[0].equals("text")) {
				if (g == null) {
					// Drawing text needs a mutable image, and mutable images have no transparency,
					// so the RGB image is copied onto one once. Later text lines draw on the same
					// canvas.
					Image canvas = Image.createImage(width, height);
					g = canvas.getGraphics();
					g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.setFont(font);
					image = canvas;
				}
				// setColor takes RGB only, so the alpha of a text colour is dropped.
				g.setColor(colour(words[3]) & 0xFFFFFF);
				g.drawString(words[4], Integer.parseInt(words[1]), Integer.parseInt(words[2]), Graphics.TOP | Graphics.HCENTER);
			}
		}
		return image;
	}

	//////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////// drawing
	//////////////////////////////////////////////////////////////////////

	/**
	 * Opaque colours fill directly. Other alphas blend: a one-row image of the colour is drawn
	 * over each row (drawRGB would replace the pixels on some hosts instead of blending).
	 */
	public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
		// The unsigned shift reads alpha 0..255; a signed shift would give -1 for 0xFF.
		if ((argb >>> 24) == 0xFF) {
			g.setColor(argb & 0xFFFFFF);
			g.fillRect(x, y, w, h);
		} else if (w > 0 && h > 0) {
			int[] pixels = new int[w];
			for (int i = w - 1; i >= 0; --i)
				pixels[i] = argb;
			// A single row image is reused for every row, so memory stays at w pixels.
			Image line = Image.createRGBImage(pixels, w, 1, true);
			for (int i = 0; i < h; ++i)
				g.drawImage(line, x, y + i, Graphics.TOP | Graphics.LEFT);
		}
	}
	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int argb) {
		g.setColor(argb & 0xFFFFFF);
		g.drawLine(x1, y1, x2, y2);
	}
	public static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc, int argb) {
		g.setColor(argb & 0xFFFFFF);
		g.fillArc(x, y, w, h, start, arc);
	}
	public static void drawArc(Graphics g, int x, int y, int w, int h, int start, int arc, int argb) {
		g.setColor(argb & 0xFFFFFF);
		g.drawArc(x, y, w, h, start, arc);
	}
	/**
	 * Top-left at x,y; transform as javax.microedition.lcdui.game.Sprite (2 = mirror).
	 */
	public static void drawImage(Graphics g, Image image, int x, int y, int transform) {
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
	/**
	 * The image repeated over the w x h box from its top-left corner.
	 */
	public static void drawImage(Graphics g, Image image, int x, int y, int w, int h, int transform) {
		// clipRect only narrows the clip, so the caller's clip is saved here and restored
		// afterwards.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, y, w, h);
		// Tiles start at the top-left; the clip cuts those that cross the right or bottom edge.
		for (int ty = y; ty < y + h; ty += image.getHeight())
			for (int tx = x; tx < x + w; tx += image.getWidth())
				drawImage(g, image, tx, ty, transform);
		g.setClip(clipX, clipY, clipW, clipH);
	}
	public static void drawImageRegion(Graphics g, Image image, int sx, int sy, int w, int h, int dx, int dy) {
		if (w > 0 && h > 0)
			g.drawRegion(image, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
	}
	/**
	 * A mutable image.
	 */
	public static Image createImage(int w, int h) {
		return Image.createImage(w, h);
	}
	/**
	 * Images are freed by the garbage collector once the caller drops them: nothing to do.
	 */
	public static void releaseImage(Image image) {
	}
	/**
	 * Drops the open pak.
	 */
	public static void releaseAssets() {
		closePak();
	}
	/**
	 * Only size 8 (Font.SIZE_SMALL) is used.
	 */
	public static void setFontSize(int size) {
		// The argument is ignored; the small system font is always chosen.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}
	/**
	 * Draws each character c as glyph frame c - firstChar, spacing pixels apart, the whole text
	 * anchored in the box x,y,w,h (anchor bits as Graphics: HCENTER or RIGHT, VCENTER or BOTTOM,
	 * otherwise left and top).
	 */
	public static void drawText(Graphics g, SpriteSheet glyphs, char firstChar, int spacing, String text, int x, int y, int w, int h, int anchor) {
		// Starting at -spacing, n glyphs add n - 1 gaps: widths 5 and 6 with spacing 1 give 12.
		int width = -spacing;
		int height = 0;
		for (int i = text.length() - 1; i >= 0; --i) {
			// Every character must map to a frame: char - firstChar has to be a valid frame index.
			width += glyphs.frameWidth(text.charAt(i) - firstChar) + spacing;
			height = Math.max(height, glyphs.frameHeight(text.charAt(i) - firstChar));
		}
		x = SpriteSheet.align(x, w, width, anchor, Graphics.HCENTER, Graphics.RIGHT);
		y = SpriteSheet.align(y, h, height, anchor, Graphics.VCENTER, Graphics.BOTTOM);
		for (int i = 0; i < text.length(); ++i) {
			glyphs.drawFrame(g, text.charAt(i) - firstChar, x, y);
			x += glyphs.frameWidth(text.charAt(i) - firstChar) + spacing;
		}
	}

	/**
	 * The paid-unlock request, answered by the billing service: 1 = paid, anything else not.
	 */
	public static int duel(String from, String to) {
		return Billing.request(from, to);
	}
}
