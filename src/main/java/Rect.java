/**
 * Stores position and size as shorts; contains matches only the exact top-left point, ignoring
 * width and height.
 */
public class Rect {

	public short posX;
	public short posY;
	public short width;
	public short height;

	public boolean contains(int x, int y) {
		if (this.posX == x && this.posY == y) {
			return true;
		}
		return false;
	}

	public Rect(int posX, int posY, int width, int height) {
		this.posX = (short) posX;
		this.posY = (short) posY;
		this.width = (short) width;
		this.height = (short) height;
	}
}
