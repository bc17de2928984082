/*
 * Copies one tile of a source image into 16-bit ARGB 4444 pixels and draws those pixels through
 * DirectGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSlice
{
	public short pixels[];
	private short width;
	private short height;
	// Passed to drawPixels as the manipulation argument
	private int frame = 0;

	public ImageSlice(Image source, int dx, int dy, int width, int height)
	{
		this.width = (short) width;
		this.height = (short) height;

		Graphics g = source.getGraphics();
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		pixels = new short[width * height];

		// dx and dy are tile indices, not pixels: with dx=2 and width=16 the copy starts at x=32.
		dg.getPixels(pixels, 0, width, dx * width, dy * height, width, height,
				DirectGraphics.TYPE_USHORT_4444_ARGB);		
	}

	public ImageSlice(ImageSlice source, int frame)
	{
		// Shares the pixel array, so the two slices differ only in the drawPixels manipulation
		// value.
		this.pixels = source.pixels;
		this.width = source.width;
		this.height = source.height;
		this.frame = frame;
	}

	public void draw(Graphics g, int dx, int dy)
	{
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.drawPixels(pixels, true, 0, width, dx, dy, width, height,
				frame, DirectGraphics.TYPE_USHORT_4444_ARGB);		
	}
	
}
