import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font loaded from a resource: either one atlas image (layout 0) or one image per glyph (layout 1).
 */
public class BitmapFont {
	/*
	Lookup table: 16 bins keyed by the low 4 bits of the code point. Each bin holds
	<code point, glyph index> pairs.
	*/
	public final int lineHeight, spaceWidth;
	private int layout;	
	
	// layout 0 - single atlas
	private Image atlas;		
	private short[] glyphX, glyphY;
	private byte[] glyphWidths, glyphOffsets;
	
	// layout 1 - images per symbol
	private Image[] glyphImages;
	
	/**
	 * Sixteen bins keyed by the low 4 bits of the code point; each bin is a flat array of pairs,
	 * [code point, glyph index, code point, glyph index, ...].
	 */
	private int[][] glyphIndex = new int[16][];
	
	/** used in alignment lookups */
	static private int alignMask = Graphics.HCENTER | Graphics.RIGHT | Graphics.VCENTER | Graphics.BOTTOM;
	
	public BitmapFont(final String resourceName) {
		try {
			final DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourceName));
			// Stream order: layout byte, columns (layout 0 only), cell width, line height, UTF
			// glyph list, one width byte per glyph, one y-offset byte per glyph (layout 1 only),
			// then the image data.
			layout = in.read();
			
			byte columns = 0;

			if (layout == 0) {
				columns = in.readByte();
			}
			
			// read common sizes
			byte cellWidth = in.readByte();
			lineHeight = in.readByte();
			// A space is half a cell wide, so a cell of 9 gives 4.
			spaceWidth = cellWidth >> 1;

			// get list of chars
			final char[] keys = in.readUTF().toCharArray();
			
			final int entries = keys.length;
			
			if (layout == 0) {
				// store the x-y
				glyphX = new short[entries];
				glyphY = new short[entries];
			}
		
			// setup the hash maps
			final int[] lengths = new int[16];
			
			// from simple mod(16) on the code point
			for (int i = 0; i < entries; i++) {
				// This counting pass sizes each bin exactly, so the insert pass never has to grow
				// one. For example, 'A' (0x41) and 'Q' (0x51) both land in bin 1.
				lengths[keys[i] & 0x000f]++;
			}

			// construct each list
			int i = 16;
			while (--i >= 0) {
				// each entry has 2 ints (key and val)
				glyphIndex[i] = new int[lengths[i] << 1];
			}

			// to keep track of insertions after allocated
			final int[] inserters = new int[16];

			int hash;
			char codePoint;
			
			for (int n = 0; n < entries; n++) {
				codePoint = keys[n];

				// compute atlas coords
				if (layout == 0) {
					// Atlas cells are filled row by row. With columns 10, cellWidth 8 and
					// lineHeight 12, glyph 23 sits at x 24, y 24. A columns byte of 0 throws here
					// and is reported as IllegalArgumentException.
					glyphX[n] = (short) ((n % columns) * cellWidth);
					glyphY[n] = (short) ((n / columns) * lineHeight);
				}

				// add to lookup table
				hash = codePoint & 0x000f;
				final int[] cur = glyphIndex[hash];
				int start = inserters[hash];

				cur[start] = codePoint;
				cur[start + 1] = n;
				inserters[hash] += 2;
			}

			// read char-widths (all layouts)
			glyphWidths = new byte[entries];
			// Widths are signed bytes, so a stored value above 127 reads as negative.
			in.readFully(glyphWidths, 0, entries);

			// layout 1 - y offsets per glyph
			if (layout == 1) {
				glyphOffsets = new byte[entries];
				in.readFully(glyphOffsets, 0, entries);
			}

			// read image(s) depending on layout type
			switch (layout) {
			// a) one image for whole table
			case 0:
				final int len = in.readInt();
				byte[] data = new byte[len];
				in.readFully(data, 0, len);
				atlas = Image.createImage(data, 0, data.length);
				break;

			// b) one image per character
			case 1:
				glyphImages = new Image[entries];

				for (int n = 0; n < entries; n++) {
					data = new byte[in.readInt()];
					in.readFully(data, 0, data.length);
					glyphImages[n] = Image.createImage(data, 0, data.length);
					data = null;
				}
				break;
			}

			in.close();

		}		

		catch (Exception e) {
			e.printStackTrace();
			// Any read or decode failure, including a resource that cannot be found, ends up here
			// as an IllegalArgumentException.
			throw new IllegalArgumentException();
		}
		
	}

	/**
	 * Wraps the given string for printing into a set of strings, tokenised over words and spaces.
	 */
	public String[] wrapText(final String fullText, final int maxWidth) {
		final int UNKNOWN_SIZE = 10;

		String[] result = new String[UNKNOWN_SIZE];
		int lineCount = 0;
		int allocSize = UNKNOWN_SIZE;

		final char[] cols = fullText.toCharArray();

		int pos = 0;
		int start = 0;
		int made = 0;

		int lineWidth = 0, wordWidth = 0;
		boolean done = false, wrap = false, skip = false, waiting = false;

		while (!done) {
			if (pos == cols.length) {
				made = pos;
				wrap = true;
				done = true;

				// nothing left to cut
				if (start > pos) {
					continue;
				}
			}

			// for each character
			else {
				final char c = cols[pos];

				// Handles the character after a backslash. For 'n', start just moves past it. Any
				// other letter forces a cut whose line starts at the backslash: "\x" alone, or
				// "\g12" with the three characters from 'i' or 'g' onward.
				if (waiting) {
					if (c == 'n') {
						start = pos + 1;
					}
					else {
						wrap = true;
						skip = true;

						if (c == 'i' || c == 'g') {
							made = pos + 3;
							start = pos - 1;
						}
						else {
							made = pos + 1;
							start = pos - 1;
						}

						wordWidth = 0;
					}

					waiting = false;
				}

				// look for break or width > n
				else if (c == '\n') {
					wrap = true;
					made = pos;
					wordWidth = 0;
				}
				else if (c == '\\') {
					waiting = true;

					// if there is text so far, or an escaped newline follows, wrap now
					if (start < pos || cols[pos+1] == 'n') {
						wrap = true;
						made = pos;
						wordWidth = 0;
					}
				}
				else if (c == ' ') {
					// fixed measurement for white space
					lineWidth += spaceWidth;
					wordWidth = 0;
					made = pos;
				}
				else {
					// The +1 is the 1-pixel gap that drawGlyphs also adds after every glyph.
					final int m = charWidth(c) + 1;

					wordWidth += m;
					lineWidth += m;

					if (lineWidth > maxWidth) {
						wrap = true;
					}
				}
			}

			if (wrap) {

				// resize
				if (lineCount >= allocSize) {
					// The line array starts at 10 entries and grows by 5 whenever it is full.
					allocSize += 5;

					final String[] tmp = new String[allocSize];

					int j = result.length;
					while (--j >= 0) {
						tmp[j] = result[j];
					}
					result = tmp;
				}

				// cut here
				boolean useNull = made <= start;

				// use current position
				if (useNull) {
					made = pos;
				}
				result[lineCount] = new String(cols, start, made - start);

				if (useNull || skip) {
					start = made;
					lineWidth = 0;
				}
				else {
					// next word
					lineWidth = wordWidth;
					// This line was cut at a space: skip that space and carry the width of the
					// partly measured word into the next line.
					start = made + 1;
				}
				wrap = false;
				skip = false;
				lineCount++;
			}

			pos++;
		}

		// resize to what we used
		final String[] tmp = new String[lineCount];

		int i = lineCount;
		while (--i >= 0) {
			tmp[i] = result[i];
		}
		result = tmp;

		return result;
	}
	
	public int measure(final String str) {
		return measureChars(str.toCharArray(), 0, str.length());
	}

	public int measureChars(final char[] chars, final int from, final int len) {
		int basic = 0;

		// j counts the characters left, so exactly len characters are read starting at from.
		int j = len - 1;
		for (int i=from; j>=0; j--, i++) {
			final char c = chars[i];

			basic += charWidth(c);

			// bolt on a 1 pixel gap
			if (c != ' ' && j != 0) {
				basic++;
			}
		}

		return basic;
	}
	
	/** returns the width of the character, 0 if unknown */
	public int charWidth(final char m) {
		if (m == ' ') {
			return spaceWidth;
		}

		int j = findGlyph(m);
		if (j == -1) {
			return 0;
		}
		return glyphWidths[j];
	}

	/** returns the index of the glyph (or -1) */
	private int findGlyph(final int uni) {
		final int[] bin = glyphIndex[(uni) & 0x000f];
		// The bin is scanned from the end, so if a code point is listed twice, its later entry
		// wins.
		int j = bin.length-2;
		int m = -1;

		while (j >= 0) {
			if (bin[j] == uni) {
				m = bin[j + 1];
				break;
			}
			j-=2;
		}

		return m;
	}

	public void drawString(final Graphics g, final String line, final int x, final int y, final int anchor) {
		drawAligned(g, line.toCharArray(), x , y, anchor);
	}

	/** takes char view of string for drawing */
	public void drawAligned(final Graphics g, final char[] chars, int x, int y, final int anchor) {
		
		// Text is only measured when the anchor asks for centering or right/bottom alignment; LEFT
		// and TOP use x and y as given.
		if ((anchor & alignMask) > 0) {
			int width = measureChars(chars, 0, chars.length);
			
			// align horizontally
			if ((anchor & Graphics.RIGHT) > 0) {
				x = x - width;
			}
			
			// center
			else if ((anchor & Graphics.HCENTER) > 0) {
				x = x - width / 2;
			}

			// align vertically
			if ((anchor & Graphics.BOTTOM) > 0) {
				y = y - lineHeight;
			}
			else if ((anchor & Graphics.VCENTER) > 0) {
				y = y - lineHeight / 2;
			}
		}

		drawGlyphs(g, chars, x, y);
	}

	private void drawGlyphs(final Graphics g, final char[] chars, int x, final int y) {
		switch (layout) {

		// image-sheet layout
		case 0:

			// cache the clip
			final int clipX = g.getClipX();
			final int clipY = g.getClipY();
			final int clipW = g.getClipWidth();
			final int clipH = g.getClipHeight();

			g.setClip(clipX, clipY, clipW, clipH);

			for (int j = 0; j < chars.length; j++) {

				final char c = chars[j];

				if (c == ' ') {
					x += spaceWidth;
				}

				else {
					final int index = findGlyph(c);
					
					// unknown characters are skipped
					if (index != -1) {
						final byte cbw = glyphWidths[index];

						if (x > -cbw || x < GameCanvas.screenWidth) {
							// clipRect narrows the saved clip to this glyph's cell. The whole
							// atlas is then drawn shifted so that only the cell at glyphX/glyphY
							// shows, at x, y.
							g.clipRect(x, y, cbw, lineHeight);
							g.drawImage(atlas, x - glyphX[index], y - glyphY[index], Graphics.TOP | Graphics.LEFT);

							// reset the clip
							g.setClip(clipX, clipY, clipW, clipH);
						}

						// move to next character
						x += cbw + 1;
					}
				}
			}

			// undo the clipping
			g.setClip(clipX, clipY, clipW, clipH);
			
			break;
			
		// image-per-char glyph
		case 1:
			for (int j = 0; j < chars.length; j++) {
				final char c = chars[j];

				if (c == ' ') {
					x += spaceWidth;
				}
				else {
					final int index = findGlyph(c);

					if (index != -1) {
						final byte cbw = glyphWidths[index];

						if (x > -cbw || x < GameCanvas.screenWidth) {
							// In layout 1 each glyph image carries its own vertical offset from
							// the resource.
							g.drawImage(glyphImages[index], x, y + glyphOffsets[index], Graphics.TOP | Graphics.LEFT);
						}
						x += cbw + 1;

						// Layout 1 stops drawing once the pen passes the right screen edge; layout
						// 0 walks the whole string.
						if (x >= GameCanvas.screenWidth) {
							break;
						}
					}
				}
			}
			break;
		}

	}
}
