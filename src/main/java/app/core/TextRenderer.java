/*
 * Draws text on a MIDP Graphics one char at a time, using the small plain system font, an optional
 * one-pixel shadow and anchor-based alignment. The string and char drawing methods move y down by
 * baseline, shift x and y by computeOffsets for the anchor, then call drawChar for each char. Each
 * call advances x by the returned width, which getCharWidth gives as the font width plus
 * charSpacing.
 */
package app.core;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer {

    String text;
    int baseline, leading, charSpacing, color, outlineColor;
    Font font;
    public static final int     ANCHOR_NONE = 0;
    
    public static final int FLAGS_NONE = 0;
    public static final int FLAGS_ZERO = 0;
    
    
	/**
	 * These values equal the MIDP Graphics constants RIGHT, HCENTER, VCENTER, BOTTOM, TOP and
	 * BASELINE, so Graphics anchors can be passed straight in.
	 */
	public static final int     ANCHOR_RIGHT     = 8;
	/** Horizontal centering flag. */
	public static final int     ANCHOR_HCENTER   = 1;
	
	/** Vertical centering flag. */
	public static final int     ANCHOR_VCENTER   = 2;
	public static final int     ANCHOR_BOTTOM    = 32; 
	public static final int     ANCHOR_TOP       = 16;
    String colorCode;
    public static final int STYLE_NONE = 0, STYLE_BASELINE = 64;
    public TextRenderer() {
        colorCode = "";
        this.text = "";
        this.charSpacing = 1;
        leading = 1;
        color = 0x29559C;
        // 0xffffffff is -1 as an int, so by default drawChar draws no shadow.
        outlineColor = 0xffffffff;
        updateMetrics();
        if(font == null) loadFont();
    }

    /** Computes the offsets for rendering the string aligned to the given anchor point. */
    private final int[] computeOffsets(String s, int anchor, int start, int len) {
        // Each flag is tested on its own, and LEFT, TOP and BASELINE add nothing. Example: a
        // 30-pixel string with font height 12 and anchor HCENTER|BOTTOM gives offsets (-15, -12),
        // since lineHeight equals the font height.
        int[] offsets = new int[2];
        int lineHeight = this.baseline + this.leading;
        int width = measureStringRange(s, start, len);
        // Vertical:
        if ((anchor & ANCHOR_BOTTOM) > 0) offsets[1] -= lineHeight;
        if ((anchor & ANCHOR_VCENTER) > 0) offsets[1] -= lineHeight >> 1;
        // Horizontal:
        if ((anchor & ANCHOR_RIGHT) > 0) offsets[0] -= width;
        if ((anchor & ANCHOR_HCENTER) > 0) offsets[0] -= width >> 1;
        return offsets;
    }

    /** Returns the pixel width of a char. */
    public int getCharWidth(char c) {
        // CR and LF add no width, so they do not advance x, though drawChar is still called for
        // them.
        if (c == '\r') return 0;
        if (c == '\n') return 0;
        return this.font.charWidth(c) + this.charSpacing;
    }
    
    /** Returns the pixel width of a range of chars. */
    public int measureChars(char[] chars, int offset, int length) {
        int width = 0;
        for (int i=0;i<length;i++)width += this.getCharWidth(chars[i+offset]);
        return width;
    }
    
    /** Computes the pixel distance between the top of the line and the baseline. */
    private final void updateMetrics() {
        if( this.font == null ) loadFont();
        // baseline plus leading equals the font height, which serves as the line height in
        // getLineHeight and computeOffsets.
        this.baseline = this.font.getHeight() - this.leading;
    }

    private final void loadFont() {
    	this.font = Font.getFont( Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    	// A colorCode starting with '2' forces white text, overriding any color set before the
    	// font is loaded.
    	if(colorCode.length()>0&&colorCode.charAt(0)=='2')color=0xffffff;
    }

    /**
     * y is taken as the bottom of the glyph cell: the font height is subtracted and the char is
     * drawn from its top-left. The shadow goes one pixel right and down, and only when
     * outlineColor is not negative; afterwards the previous Graphics color is restored. Drawing
     * errors are ignored, but the width is still returned so callers keep advancing.
     */
    public final int drawChar(Graphics graphics, char c, int x, int y) {
        try{
            graphics.setFont(this.font);
            int oldcolor = graphics.getColor();
            y -= this.font.getHeight();
            if (outlineColor>=0) {
                graphics.setColor(outlineColor);
                
                graphics.drawChar(c, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
            }

            graphics.setColor(color);
            graphics.drawChar(c, x, y, Graphics.LEFT | Graphics.TOP);
            
            graphics.setColor(oldcolor);
        }catch(Exception ex){
        }
        return getCharWidth(c);
    }
    /** Draws a char using this label's renderer and anchor points. Returns the amount of width drawn. */

    public final int drawCharAligned(Graphics graphics, char c, int x, int y, int anchor) {
        x += 0;
        y += this.baseline;
        String s = ""+c;
        if (anchor!=ANCHOR_NONE && anchor != (Graphics.LEFT | Graphics.TOP)) {
            int[] offsets = computeOffsets(s, anchor, 0, 1);
            x += offsets[0];
            y += offsets[1];
        }
        return drawChar(graphics, c, x, y);
    }
    
    
    public final void drawChars(Graphics graphics, char[] chars, int offset, int len, int x, int y, int anchor) {
        x += 0;
        y += this.baseline;
        String s = new String(chars, offset, len);
        if (anchor!=ANCHOR_NONE && anchor != (Graphics.LEFT | Graphics.TOP)) {
            // Offsets are measured on the copied substring, so start 0 here lines up with
            // chars[offset].
            int[] offsets = computeOffsets(s, anchor, 0, len);
            x += offsets[0];
            y += offsets[1];
        }
        for (int i=offset;i<offset+len;i++)x += this.drawChar(graphics, chars[i],  x, y);
    }
    

    public final void drawString(Graphics graphics, String s, int x, int y, int anchor) {
        drawStringRange(graphics,  s, 0, s.length(), x, y, anchor);
    }
    
    public int getExtraSpacing(){
        return 0;
    }

    public final void drawStringRange(Graphics graphics, String s, int start, int length, int x, int y, int anchor) {
        x += 0;
        // Adding baseline here and removing the font height in drawChar leaves the glyph top at y
        // minus leading. With height 12 and leading 1, y 20 becomes 31 and the char is drawn from
        // 19.
        y += this.baseline;
        // ANCHOR_NONE and Graphics.LEFT | TOP both skip offset computation, since neither would
        // shift anything.
        if (anchor!=ANCHOR_NONE && anchor != (Graphics.LEFT | Graphics.TOP)) {
            int[] offsets = computeOffsets(s, anchor, start, length);
            x += offsets[0];
            y += offsets[1];
        }
        for (int i=start;i<start+length;i++) x += this.drawChar(graphics, s.charAt(i), x, y);
    }

    public static TextRenderer create() {
        return new TextRenderer();
    }
    public static TextRenderer createDefault( int padding, int baseline, int lineHeight ) {
        return new TextRenderer();
    }
    /** Creates a new renderer with the given color code and text. */
    public static TextRenderer createWithCaption( int color, int outlineColor, int width, String text, String caption ) {
        // text becomes colorCode and caption becomes the stored text. loadFont runs after color is
        // set, so a colorCode starting with '2' still turns the text white.
        TextRenderer label = new TextRenderer();
        label.colorCode = text;
        label.text = caption;
        label.color = color;
        label.outlineColor = outlineColor;
        label.updateMetrics();
        label.font = null; // Trigger reload.
        label.loadFont();
        return label;
    }

    /** Creates a new renderer with the given color code. */
    public static TextRenderer createWithColorCode( int color, int outlineColor, int width, String colorCode ) {
        TextRenderer label = new TextRenderer();
        label.colorCode = colorCode;
        label.color = color;
        label.outlineColor = outlineColor;
        label.font = null; // Trigger reload.
        label.loadFont();
        return label;
    }

    public int getLineHeight() {
        return this.leading + this.baseline;
    }
    
    public void reset(TextRenderer txt){
        
    }
	public int measureString(String str) {
		int width = 0;
		int length = str.length();
		for (int i=0;i<length;i++)width += this.getCharWidth(str.charAt(i));
		return width;
	}
	
	public int measureStringRange(String str, int start, int length) {
		int width = 0;
		for (int i=0;i<length;i++)width += this.getCharWidth(str.charAt(i+start));
		return width;
	}
}
