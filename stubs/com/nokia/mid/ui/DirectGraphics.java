// Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics (Nokia UI API, not served by any registry):
// reads and draws 4444 ARGB pixels through MIDP's getRGB and drawRGB. Only the members the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
	private static final int FLIP_HORIZONTAL = 0x2000;
	private static final int FLIP_VERTICAL = 0x4000;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Reads the Graphics' image into 4444 ARGB shorts. In MicroEmulator an image's Graphics is an
	 * org.microemu.device.DisplayGraphics whose getImage() is that image; it is called by name, since a
	 * MIDlet's class loader may hold its own copy of that interface.
	 */
	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
		Image image;
		try {
			image = (Image) graphics.getClass().getMethod("getImage").invoke(graphics);
		} catch (Exception e) {
			throw new IllegalArgumentException("not an image's Graphics: " + e);
		}
		int[] argb = new int[width * height];
		image.getRGB(argb, 0, width, x, y, width, height);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int c = argb[row * width + col];
				pixels[offset + row * scanlength + col] = (short) (((c >>> 28) << 12) | (((c >> 20) & 15) << 8)
						| (((c >> 12) & 15) << 4) | ((c >> 4) & 15));
			}
		}
	}

	/** Draws 4444 ARGB shorts, mirrored as the manipulation asks. */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
			int height, int manipulation, int format) {
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				int c = ((p >> 12) & 15) << 24 | ((p >> 8) & 15) << 16 | ((p >> 4) & 15) << 8 | (p & 15);
				c |= c << 4;
				int toRow = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
				int toCol = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
				argb[toRow * width + toCol] = transparency ? c : c | 0xFF000000;
			}
		}
		// MIDP clips, while MicroEmulator's drawRGB refuses what lies off its image: draw the clipped part
		int left = Math.max(x, graphics.getClipX());
		int top = Math.max(y, graphics.getClipY());
		int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
		int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
		if (left < right && top < bottom) {
			graphics.drawRGB(argb, (top - y) * width + left - x, width, left, top, right - left, bottom - top, transparency);
		}
	}
}
