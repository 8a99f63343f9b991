/*
 * Renders text from one glyph atlas image whose per-glyph metrics come from a resource of six
 * bytes per glyph. The constructor loads both, charToGlyph maps character codes to atlas columns,
 * and the width helpers sum per-glyph advances. The drawing methods turn an anchor bit mask into a
 * pen offset, using the run's width and the line height. They then draw each glyph by narrowing
 * the Graphics clip to the glyph's cell and blitting the whole atlas, offset so that the cell
 * lands at the pen. The caller's clip is restored afterwards, and the factory methods swap in
 * named metrics or image variants after construction.
 */
package app.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {

	/**
	 * Anchor values are bit flags combined with |. Only BOTTOM, VCENTER, RIGHT and HCENTER move
	 * the text, so the zero-valued ones, TOP and BASELINE all leave it at the top-left.
	 */
	public final static int ANCHOR_BOTTOM = 32;
	public final static int ANCHOR_BASELINE = 64;
	public final static int ANCHOR_DEFAULT = 0;
	public final static int ANCHOR_TOP = 16;
	public final static int ANCHOR_TOP_LEFT = 0;
	public final static int ANCHOR_RIGHT = 8;
	public final static int ANCHOR_HCENTER = 1;
	public final static int ANCHOR_VCENTER = 2;
	public final static int ANCHOR_LEFT = 0;
	public final static int ANCHOR_NONE = 0;
	
	public BitmapFont()
	{
		// metrics and glyphImage are instance fields, so every new instance starts with both null
		// and loads the default resources here.
		if (metrics == null) {
			loadMetrics();
		}
		if (glyphImage == null) {
			loadImage();
		}
		// Widens glyph 0, the cell that space (0x20 - 0x20) and every out-of-range code resolve
		// to, to one pixel more than the wider of the two reference glyphs; for example, widths 5
		// and 6 give 7.
		metrics[2][0] = (short)(Math.max(metrics[2][charToGlyph('o')],metrics[2][charToGlyph('о')])+1);
	}
	
	
	/**
	 * Returns {dx, dy}, each zero or negative, to add to the pen. For example, a 50-pixel run with
	 * line height 12 and HCENTER|VCENTER gives {-25, -6}. The flags add up, so BOTTOM with VCENTER
	 * lifts the text by one and a half lines.
	 */
	private final int[] computeAnchorOffset(String text,
	        int anchor, int startOffset, int length)
	{
        int[] offsets = new int[2];
        int lineHeight = getLineHeight();
        int width = stringWidthRange(text, startOffset, length);
        if ((anchor & ANCHOR_BOTTOM) > 0) {
            offsets[1] -= lineHeight;
        }
        if ((anchor & ANCHOR_VCENTER) > 0) {
            offsets[1] -= lineHeight >> 1;
        }
        if ((anchor & ANCHOR_RIGHT) > 0) {
            offsets[0] -= width;
        }
        if ((anchor & ANCHOR_HCENTER) > 0) {
            offsets[0] -= width >> 1;
        }
        return offsets;
	}

	/**
	 * The pen step is the glyph width plus spacing, and it is forced to 0 for CR and LF even
	 * though their spare metrics columns are read first.
	 */
	public int charAdvance(char character)
	{
        int advance = spacing
                + metrics[2][charToGlyph(character)];
        if ((character == '\n') || (character == '\r')) {
            advance = 0;
        }
        return advance;
	}
	
	/**
	 * Reads chars[offset] through chars[offset + length - 1], so the caller must keep that range
	 * inside the array.
	 */
	public int textAdvance(char[] chars, int offset, int length)
	{
        int total = 0;
        for (int i = 0; i < length; ++i) {
            total += charAdvance(chars[i + offset]);
        }
        return total;
	}
	
	/**
	 * Appended to "cf" to name the metrics resource; createNamed sets it before reloading.
	 */
	String fontVariant = "";
	
	/**
	 * Set by loadMetrics when the resource holds more than 135 glyphs. It switches charToGlyph to
	 * the separate blocks starting at accentBase and symbolBase.
	 */
	boolean extendedCharset = false;
	int symbolBase;
	int accentBase;
	/**
	 * Each glyph takes six consecutive bytes, one per metrics row, so a 762-byte resource gives
	 * 127 glyphs. Rows 0 and 1, the cell's atlas position, are made unsigned so that positions
	 * past 127 work. Rows 2 to 5 stay signed, and the two extra columns are left zero.
	 */
	private final void loadMetrics() {
        byte[] data = GameUtil.instance.readResource(
                "cf" + fontVariant, -1);
        glyphCount = data.length / 6;
        extendedCharset = glyphCount > 135;
        metrics = new int[6][glyphCount + 2];
        int index = 0;

        for (int i = 0; i < glyphCount; ++i) {
            for (int j = 0; j < 6; j++) {
            	metrics[j][i] = data[index];
            	index++;
            }
            if (metrics[0][i] < 0)
            	metrics[0][i] += 256;
            if (metrics[1][i] < 0)
            	metrics[1][i] += 256;
        }
        if(extendedCharset){
        	 // The shifts are chosen so that charToGlyph's final - 0x20 puts 'a' on accentBase and
        	 // code 0xE0 on symbolBase. For example, 200 glyphs give accentBase 127, symbolBase
        	 // 158, 'z' at 152 and 0xFF at 189.
        	 accentBase = glyphCount - 73;
             symbolBase = accentBase + 31;
             lowerShift = accentBase - 0x61 + 0x20;
             upperShift = symbolBase - 0xE0 + 0x20;
        }
        // A glyph 0 that is one pixel wide or less gets half the line height as its width; this
        // relies on the metrics above already being filled.
        if (metrics[2][0] <= 1) {
            metrics[2][0] = (short)(getLineHeight() >> 1);
        }
	}
	
    /**
     * Any exception is swallowed, which leaves glyphImage unchanged.
     */
    private final void loadImage()
    {
        try {
            glyphImage = GameUtil.loadImage("/fnt" + imageSuffix + ".png");
		} catch (Exception ex) {
		}
    }

    public final int drawChar(Graphics g, char c, int x, int y, int anchor)
    {
        int posX = x;
        // Turns the top y of the line into the pen's base line. For example, y 10, topPadding 1
        // and reference height 11 give a line height of 12 and posY 10 + 12 - 1 = 21.
        int posY = y + this.getLineHeight() - this.topPadding;
        int[] offset = computeAnchorOffset(
                "" + c, anchor, 0, 1);
        posX += offset[0];
        posY += offset[1];

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int glyph = charToGlyph(c);

        // The cell is shifted right by row 4, and its bottom edge sits row 5 pixels above the base
        // line, so its top is base - (lift + height).
        final int _glyphHeight = metrics[3][glyph];
        final int destX = posX + metrics[4][glyph];
        final int destY = posY - (metrics[5][glyph] + _glyphHeight);

        int tmpDestX = destX;
        int tmpDestY = destY;
        int tmpDestW = metrics[2][glyph];
        int tmpDestH = metrics[3][glyph];

        // Intersects the cell with the current clip one side at a time; a cell hanging 3 pixels
        // off the left loses 3 pixels of width.
        if (tmpDestX < clipX) {
            tmpDestW -= clipX - tmpDestX;
            tmpDestX = clipX;
        }

        if (tmpDestY < clipY) {
            tmpDestH -= clipY - tmpDestY;
            tmpDestY = clipY;
        }

        if (tmpDestX + tmpDestW > clipX + clipW) {
            tmpDestW = clipX + clipW - tmpDestX;
        }
        if (tmpDestY + tmpDestH > clipY + clipH) {
            tmpDestH = clipY + clipH - tmpDestY;
        }

        // Draws only when part of the cell survives the clip. The atlas is offset by the cell's
        // atlas position (rows 0 and 1), so only that cell shows through the narrowed clip.
        if ((tmpDestW > 0) && (tmpDestH > 0) && (destX >= -tmpDestW)) {
            g.setClip(tmpDestX, tmpDestY, tmpDestW, tmpDestH);
            g.drawImage(glyphImage, destX
                    - metrics[0][glyph], destY
                    - metrics[1][glyph], Graphics.TOP | Graphics.LEFT);
        }
        // Restoring the clip on both branches keeps later drawing from being confined to this
        // glyph's cell.
        g.setClip(clipX, clipY, clipW, clipH);

        return this.charAdvance(c);
    }

	/**
	 * Works like drawChar, but (x, y) is already the pen on the base line and no anchor is
	 * applied. drawChars and drawStringRange call it once per character after anchoring the whole
	 * run.
	 */
	public final int drawCharRaw(Graphics g, char c, int x, int y)
	{
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int glyph = charToGlyph(c);

        final int _glyphHeight = metrics[3][glyph];
        final int destX = x + metrics[4][glyph];
        final int destY = y - (metrics[5][glyph] + _glyphHeight);

        int tmpDestX = destX;
        int tmpDestY = destY;
        int tmpDestW = metrics[2][glyph];
        int tmpDestH = metrics[3][glyph];

        if (tmpDestX < clipX) {
            tmpDestW -= clipX - tmpDestX;
            tmpDestX = clipX;
        }

        if (tmpDestY < clipY) {
            tmpDestH -= clipY - tmpDestY;
            tmpDestY = clipY;
        }

        if (tmpDestX + tmpDestW > clipX + clipW) {
            tmpDestW = clipX + clipW - tmpDestX;
        }
        if (tmpDestY + tmpDestH > clipY + clipH) {
            tmpDestH = clipY + clipH - tmpDestY;
        }

        if ((tmpDestW > 0) && (tmpDestH > 0) && (destX >= -tmpDestW)) {
            g.setClip(tmpDestX, tmpDestY, tmpDestW, tmpDestH);
            g.drawImage(glyphImage, destX
                    - metrics[0][glyph], destY
                    - metrics[1][glyph], Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);

        return this.charAdvance(c);
	}

	/**
	 * Anchors once by the width of the whole slice, then draws from left to right, moving the pen
	 * by each glyph's advance.
	 */
	public final void drawChars(Graphics g, char[] characters, int offset, int length, int x, int y, int anchor)
	{
        int advance = 0;
        int posX = x;
        int posY = y + this.getLineHeight() - this.topPadding;
        int[] offtemp = computeAnchorOffset(
                new String(characters, offset, length), anchor, 0, length);
        posX += offtemp[0];
        posY += offtemp[1];

        for (int i = offset; i < offset + length; ++i) {
            advance = drawCharRaw(g, characters[i], posX, posY);
            posX += advance;
        }
	}
	
	public final void drawString(Graphics g, String str, int x, int y, int anchor)
	{
		drawStringRange(g, str, 0, str.length(), x, y, anchor);
	}
	
	/**
	 * The anchor width comes from stringWidthRange, which stops at the string's end, but the
	 * drawing loop does not, so the range must lie within str.
	 */
	public final void drawStringRange(Graphics g, String str, int startOffset, int length, int x, int y, int anchor)
	{
        int advance = 0;
        int posX = x;
        int posY = y + this.getLineHeight() - this.topPadding;

        int[] temp = computeAnchorOffset(
                str, anchor, startOffset, length);
        posX += temp[0];
        posY += temp[1];

        for (int i = startOffset; i < startOffset + length; ++i) {
            advance = drawCharRaw(g, str.charAt(i), posX, posY);
            posX += advance;
        }
	}

    /**
     * Treats each byte, read as 0..255, as a glyph index and bypasses charToGlyph, so every value
     * must be below glyphCount + 2. The anchor width counts spacing plus width for every byte, the
     * same as byteWidth.
     */
    final void drawBytes(Graphics g, byte[] bytes, int x, int y, int anchor) {
        int posX = x;
        int posY = y + this.getLineHeight() - this.topPadding;

        final int length = bytes.length;
        {
            int advance = 0;
            int offX = 0;
            int offY = 0;
            int height = this.getLineHeight();

            for (int i = 0; i < length; ++i) {
                advance += spacing
                        + metrics[2][bytes[i] < 0 ? (256 + bytes[i]) : (bytes[i])];
            }

            if ((anchor & ANCHOR_BOTTOM) > 0) {
                offY -= height;
            }
            if ((anchor & ANCHOR_VCENTER) > 0) {
                offY -= height >> 1;
            }
            if ((anchor & ANCHOR_RIGHT) > 0) {
                offX -= advance;
            }
            if ((anchor & ANCHOR_HCENTER) > 0) {
                offX -= advance >> 1;
            }

			posX += offX;
			posY += offY;
		}

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

		for (int i = 0; i < length; ++i) {
			int tmpX = posX;
			int tmpY = posY;
			
			
			int charID = bytes[i] < 0 ? (256 + bytes[i]) : (bytes[i]);
			
			// The pen moves only for glyphs with positive width, although the anchor width above
			// still counted their spacing.
			if (metrics[2][charID] > 0)
				posX += spacing + metrics[2][charID];
			/**
			 * DRAW CHARACTER
			 */
			{
		        int glyph = charID;

		        final int _glyphHeight = metrics[3][glyph];
		        // Spacing is added before the glyph here, unlike in drawCharRaw, so each cell sits
		        // one spacing to the right of the pen.
		        final int destX = tmpX + (spacing + metrics[4][glyph]);
		        final int destY = tmpY - (metrics[5][glyph] + _glyphHeight);
		        
		        int tmpDestX = destX;
		        int tmpDestY = destY;
		        int tmpDestW = metrics[2][glyph];
		        int tmpDestH = metrics[3][glyph];

		        if (tmpDestX < clipX) {
		            tmpDestW -= clipX - tmpDestX;
		            tmpDestX = clipX;
		        }

		        if (tmpDestY < clipY) {
		            tmpDestH -= clipY - tmpDestY;
		            tmpDestY = clipY;
		        }

		        if (tmpDestX + tmpDestW > clipX + clipW) {
		            tmpDestW = clipX + clipW - tmpDestX;
		        }
		        if (tmpDestY + tmpDestH > clipY + clipH) {
		            tmpDestH = clipY + clipH - tmpDestY;
		        }
		        // There is no left-edge test like drawCharRaw's, so the clip intersection alone
		        // decides whether the glyph is drawn.
		        if ((tmpDestW > 0) && (tmpDestH > 0)) {
		            g.setClip(tmpDestX, tmpDestY, tmpDestW, tmpDestH);
		            
		            g.drawImage(glyphImage, destX
                            - metrics[0][glyph], destY
                            - metrics[1][glyph], Graphics.TOP | Graphics.LEFT);
		        }
		    }
			
			
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	public int getExtraHeight(){
		return 0;
	}
	
	public static BitmapFont createDefault(){
		return new BitmapFont();
	}

	/**
	 * Builds the default font, then reloads both metrics and atlas under the given names. The
	 * constructor's widening of glyph 0 is not repeated after the reload.
	 */
	public static BitmapFont createNamed(int x, int y, int color, String imageSuffix, String fontVariant)
	{
		BitmapFont font = new BitmapFont();
		font.imageSuffix = imageSuffix;
		font.fontVariant = fontVariant;
		font.metrics = null;
		font.loadMetrics();
		
		font.glyphImage = null;
		font.loadImage();

        return font;
	}
	
	/**
	 * Swaps only the atlas image and keeps the default metrics, so the new image must use the
	 * default cell layout.
	 */
	public static BitmapFont createWithSuffix(int x, int y, int color, String imageSuffix)
	{
		BitmapFont font = new BitmapFont();
		font.imageSuffix = imageSuffix;
		font.glyphImage = null;
		font.loadImage();
		return font;
	}
	
	public static BitmapFont createEmpty(int x, int y, int color)
	{
		BitmapFont font = new BitmapFont();
		return font;
	}

	/**
	 * Recomputed on every call from topPadding and the height of one fixed reference glyph; the
	 * value cached by refreshLineHeight is not read here.
	 */
	public int getLineHeight() {
        return this.topPadding
                + this.metrics[3][this.charToGlyph(1062)];
	}
	
	public int refreshLineHeight(){
		this.cachedLineHeight = this.topPadding + this.metrics[3][this.charToGlyph(1062)];
		return this.cachedLineHeight;
	}
	
	/**
	 * Maps a character to a glyph index in 0..glyphCount-1. CR and LF return the two spare columns
	 * past the last glyph, before the range check.
	 */
	public int charToGlyph(int c)
	{
		if (c == '\r')
			return glyphCount;
		if (c == '\n')
			return glyphCount + 1;
		// Codes from 0xFF80 up drop by 0xFF00, so 0xFF80 becomes 0x80.
		if (c >= 0xFF80) {
			c -= 0xFF00;
		}
		// Unicode Cyrillic onto single-byte (cp1251) codes
		if (c > 0x350) {
			c -= 0x350;
		}
		if (c == 0xA8)
			c = 0xC5;
		if (c == 0xB8)
			c = 0xE5;
		
		// single-byte code before the range shifts, used for the special glyphs below
		int code = c;
		int shift = 0;
		// Without the extended set, lowercase folds onto uppercase: 'a' (0x61) - 32 - 0x20 gives
		// 33, the same glyph as 'A' (0x41 - 0x20). Codes 0xC0 and 0xE0 both land on 64.
		if (c >= 'a' && c <= 'z') {
			if(extendedCharset)
				c += lowerShift;
			else
				shift = -32;
		} else if (c >= 0xc0 && c <= 0xdf) {
			shift = -96;
		}else if (c >= 0xe0 && c <= 0xff) {
			if(extendedCharset)
				c += upperShift;
			else
				shift = -128;
		}
		else if (c >= 0x9A && c <= 0xBF) {
			// This range drops 0x3A in total, so 0x9A becomes 96.
			shift = -0x1a;
		}
		c += (shift - 0x20);
		
		// Codes 0x80 and 0x88 share glyph accentBase + 26.
		if (code == 0x80 || code == 0x88)
			c = accentBase - 1 + 27;
		
		// When both flags are set, the listed codes go to glyphs accentBase + 63 through
		// accentBase + 70. The test uses code, the value before the range shifts.
		if(useAltGlyphs && extendedCharset)
		switch(code)
		{
			case 167:
			case 223:
			case 226:
				c = accentBase - 1 + 69;
				break;
			case 192:
			case 196:
				c = accentBase - 1 + 64;
				break;
			case 194:
				c = accentBase - 1 + 65;
				break;
			case 206:
			case 214:
				c = accentBase - 1 + 66;
				break;
			case 211:
			case 220:
				c = accentBase - 1 + 67;
				break;
			case 224:
			case 228:
				c = accentBase - 1 + 68;
				break;
			case 238:
			case 246:
				c = accentBase - 1 + 70;
				break;
			case 243:
			case 252:
				c = accentBase - 1 + 71;
				break;
		}
		// Anything outside the table, such as a tab (9 - 0x20 = -23), falls back to glyph 0.
		if (c < 0 || c >= glyphCount)
			c = 0;
		return c;
		
	}
	boolean useAltGlyphs = false;

	/**
	 * Six rows indexed by glyph: atlas x, atlas y, width, height, x offset and lift above the base
	 * line. There are glyphCount + 2 columns, and the last two are for CR and LF.
	 */
	int[][] metrics;
	/**
	 * Replaced by loadMetrics with the resource length divided by 6.
	 */
	int glyphCount = 127;
	/**
	 * Pixels added to each glyph's width when the pen advances.
	 */
	int spacing = 1;
	int lowerShift;
	int upperShift;
	int topPadding = 1;
		int cachedLineHeight = 0;
	String imageSuffix = "";
	Image glyphImage;
	
	/**
	 * Sets glyph 0 to one more than the wider of two reference glyphs, minus twice the spacing;
	 * for example, widest 6 and spacing 1 give 7 - 2 = 5.
	 */
	void recalcSpacing(){
		metrics[2][0] = (short)(Math.max(metrics[2][charToGlyph(111)],metrics[2][charToGlyph(1086)])+1);
		metrics[2][0] -= spacing << 1;
	}
	
	public void attachTo(BitmapFont font)
	{
		
	}
	
	
	public int stringWidth(String str)
	{
		int width = 0;
		int len = str.length();
		for (int i = 0; i < len; ++i) {
			width += charAdvance(str.charAt(i));
		}
		return width;
	}
	
	/**
	 * Bytes are glyph indices (0..255), as in drawBytes; the locals only copy the field references
	 * for the loop.
	 */
	final int byteWidth(byte[] str)
	{
		int[][] mmetrics = metrics;
		int mspacing = spacing;
		int width = 0;
		int len = str.length;
		for (int i = 0; i < len; ++i) {
			byte strI = str[i];
			width += mspacing + mmetrics[2][strI < 0 ? (256 + strI) : (strI)];
		}
		return width;
	}
	
	/**
	 * Stops at the string's end, so a range that runs too far is cut short; for example, "abc"
	 * from 1 with length 10 sums only 'b' and 'c'.
	 */
	public int stringWidthRange(String str, int start, int len) {
		int width = 0;
		for (int i = start; ((i < start + len) && i < str.length()); ++i) {
			width += charAdvance(str.charAt(i));
		}
		return width;
	}
}
