/**
 * Moves an enemy's projectile each tick in one of eight directions, measuring distance in 16-pixel
 * tiles; once it has covered maxTiles tiles it starts a FireSpread on its tile and leaves the
 * owner's bullets list.
 */
public class Bullet {
	public int x;
	public int y;
	private int dir;
	private int bulletSpeed;
	private int maxTiles;
	private int age;
	private Enemy owner;
	private int limit;
		
	public Bullet(Enemy owner, int x, int y, int speed, int dir, int tiles, int limit) {
		this.age = 0;
		this.owner = owner;
		this.x = x;
		this.y = y;
		this.dir = dir;
		this.maxTiles = tiles;
		this.limit = limit;
		this.bulletSpeed = speed;
		owner.bullets.addElement(this);
	}
	
	public void tick() {
		
		// Even directions move along one axis, odd ones diagonally by the speed on both axes.
		switch (this.dir) {
		case 0:
			this.y += this.bulletSpeed;
			break;
		case 2:
			this.x -= this.bulletSpeed;
			break;
		case 4:
			this.y -= this.bulletSpeed;
			break;
		case 6:
			this.x += this.bulletSpeed;
			break;
		case 1:
			this.y += this.bulletSpeed;
			this.x -= this.bulletSpeed;
			break;
		case 3:
			this.y -= this.bulletSpeed;
			this.x -= this.bulletSpeed;
			break;
		case 5:
			this.y -= this.bulletSpeed;
			this.x += this.bulletSpeed;
			break;
		case 7:
			this.y += this.bulletSpeed;
			this.x += this.bulletSpeed;
		}
		
		// age counts pixels travelled, so speed 4 with 3 tiles reaches 48 on the 12th tick.
		this.age += this.bulletSpeed;
		// after travelling its full distance the bullet bursts on its tile
		if (this.age >= this.maxTiles * 16) {
			
			new FireSpread(x / 16, y / 16, this.limit);
			
			this.owner.bullets.removeElement(this);
		}
	}
	
}
