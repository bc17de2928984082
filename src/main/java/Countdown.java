public class Countdown {
	public int id;
	public short posX;
	public short timer;
	public short duration;
	public boolean running = true;

	public Countdown(int id, int posX, int duration) {
		this.id = id;
		this.posX = (short) posX;
		this.duration = (short) duration;
		this.timer = this.duration;
	}

	public void tick() {
		if (running) {
			timer--;
			if (duration - timer >= 10) {
				running = false;
			}
		}
	}
}
