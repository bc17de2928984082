/**
 * Holds a number and a point that rises one pixel per tick, stopping once it is ten pixels above
 * where it started.
 */
public class Countdown {
	public int value;
	public short posX;
	public short posY;
	public short startY;
	public boolean running = true;

	public Countdown(int value, int posX, int startY) {
		this.value = value;
		this.posX = (short) posX;
		this.startY = (short) startY;
		this.posY = this.startY;
	}

	public void tick() {
		if (running) {
			posY--;
			if (startY - posY >= 10) {
				running = false;
			}
		}
	}
}
