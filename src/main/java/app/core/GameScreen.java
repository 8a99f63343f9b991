/*
 * A full-screen canvas that reports a fixed 240 x 400 design size through getWidth and getHeight,
 * while getDeviceWidth and getDeviceHeight return the real screen size. It also supplies two
 * static helpers. One is a translucent rectangle fill built on drawRGB with a shared, cached pixel
 * buffer. The other is a sprite loader that falls back to a mirrored copy of a given image.
 */
package app.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameScreen extends Canvas {
	static final int KEY_DOWN = -2;
	static final int KEY_LEFT = -3;
	static final int KEY_RIGHT = -4;
	static final int KEY_GAME_A = -6;
	static final int KEY_GAME_B = -7;
	static final int KEY_FIRE = -5, KEY_UP = -1;
	static final String deviceModel = "Samsung_Wave_480x800_Touch";

	static final boolean fallbackFill = false;
	static final boolean useBuffer = true;



	public GameScreen() {
		setFullScreenMode(true);
	}

	public final static int DESIGN_HEIGHT = 400;
	public final static int DESIGN_WIDTH = 240;


	
	public int getHeight() {
		return DESIGN_HEIGHT;
	}


	public int getDeviceHeight(){
		return super.getHeight();
	}
	
	
	public int getWidth() {
		return DESIGN_WIDTH;
	}


	public int getDeviceWidth(){
		return super.getWidth();
	}
	static final int identity(int x){
		return x;
	}
	
	/**
	 * Expects color as 0xRRGGBB and alpha as 0..255, combined into ARGB; for example, black at
	 * alpha 128 gives 0x80000000. With two or fewer alpha levels, or if drawing throws, an opaque
	 * fillRect in color is used instead.
	 */
	static final void fillAlphaRect(Graphics g, int x, int y, int width,
			int height, int color, int alpha) {
		boolean fillComplete = false;


		int transX = g.getTranslateX();
		int transY = g.getTranslateY();

		// Removes the translation so that the clip, x and y are all absolute; the translation is
		// put back at the end.
		g.translate(-transX, -transY);
		x += transX;
		y += transY;

		// Four rows of DESIGN_WIDTH pixels. An existing larger buffer keeps its size, so the
		// buffer never shrinks.
		final int BUFFER_LEN = DESIGN_WIDTH << 2;		
		int arraySize = BUFFER_LEN;
		if (pixelBuffer != null && arraySize < pixelBuffer.length)
			arraySize = pixelBuffer.length;

		try {
			int col = color + (alpha << 24);
			if(Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2){

			// Refilled only when its size or stored color changes, so repeated fills in one color
			// reuse it.
			if (pixelBuffer == null || pixelBuffer.length != arraySize || pixelBuffer[0] != col) {
				if (pixelBuffer == null || pixelBuffer.length != arraySize) {
					if (pixelBuffer != null)
						pixelBuffer = null;
					pixelBuffer = new int[arraySize];
				}
				for (int i = 0; i < pixelBuffer.length; ++i)
					pixelBuffer[i] = col;
			}
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			int tmpDestX = x;
			int tmpDestY = y;
			int tmpDestW = width;
			int tmpDestH = height;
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
			try {
			if ((tmpDestW > 0) && (tmpDestH > 0)) {
				g.setClip(tmpDestX, tmpDestY, tmpDestW, tmpDestH);

				// Draws four-row strips from column 0 across DESIGN_WIDTH, and the narrowed clip
				// trims them to the rectangle, so only columns 0 to 239 can be filled.
				for (int i = tmpDestY; i < tmpDestY+ tmpDestH; i += 4)
				{
					g.drawRGB(pixelBuffer, 0, DESIGN_WIDTH, 0, i,
							DESIGN_WIDTH, 4, true);
				}
			}
			fillComplete = true;
			}catch(Exception e){}
			g.setClip(clipX, clipY, clipW, clipH);
			}
		} catch (Exception ite) {
		}
		if (!fillComplete) {
			try {
				int oldColor = g.getColor();
				g.setColor(color);
				g.fillRect(x, y, width, height);
				g.setColor(oldColor);
			} catch (Exception ite) {
			}
		}

		g.translate(transX, transY);
	}

	static int[] pixelBuffer;

	/**
	 * Falls back to a horizontally mirrored copy of sourceSprite when "/z" + idx + ".png" throws
	 * or returns null.
	 */
	static final Image loadSprite(Image sourceSprite, int idx) {
		
		try {
			Image sprite = GameUtil.loadImage("/z" + idx + ".png");
			if(sprite != null)
				return sprite;
		} catch (Exception ite) {
		}

		return Image.createImage(sourceSprite, 0, 0, sourceSprite.getWidth(), sourceSprite.getHeight(), Sprite.TRANS_MIRROR);
	}

	public void paint(Graphics g) {
	}
}
