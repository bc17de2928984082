/*
 * A scene that pans the camera from its current position to the position that centres it on a
 * target, over a given number of updates. Camera values are kept in tenths of a pixel so small
 * per-step moves add up. FIRE skips the pan, and close always snaps to the centred position. The
 * scene draws nothing itself.
 */
import javax.microedition.lcdui.Graphics;

public class Tween extends Scene {
  
  private int curX;
  private int curY;
  private int targetX;
  private int targetY;
  private int endX;
  private int endY;
  private int stepX;
  private int stepY;
  private int steps;
  private boolean done = false;
  
  /**
   * steps must not be zero, because start divides by it.
   */
  public Tween(int x, int y, int steps) {
    this.steps = steps;
    this.targetX = x;
    this.targetY = y;
  }
  
  public void start() {
    // camera positions are tracked in tenths of a pixel
    int startPixelX = this.game.cameraX;
    int startPixelY = this.game.cameraY;
    this.curX = startPixelX * 10;
    this.curY = startPixelY * 10;
    // centerCamera is called only to learn the end position, and the camera is restored afterwards
    // so the pan starts from where it was. For example, moving from 0 to -200 over 20 steps gives
    // stepX -100, which is 10 pixels per update.
    this.game.centerCamera(this.targetX, this.targetY);
    this.endX = this.game.cameraX * 10;
    this.endY = this.game.cameraY * 10;
    this.stepX = (this.endX - this.curX) / this.steps;
    this.stepY = (this.endY - this.curY) / this.steps;
    this.game.cameraX = startPixelX;
    this.game.cameraY = startPixelY;
  }
  
  public void update() {
    if (this.done) {
      this.close();
    } else if (this.game.gameAction == GameCanvas.FIRE) {
      this.done = true;
      this.close();
      this.game.gameAction = -1;
    } else {
      this.curX += this.stepX;
      this.curY += this.stepY;
      this.game.cameraX = this.curX / 10;
      this.game.cameraY = this.curY / 10;
      // The pan ends when either axis reaches or passes its end, or when neither axis moves. Any
      // remainder lost in the division is corrected by the centring in close.
      if (this.stepX > 0 && this.curX >= this.endX || this.stepX < 0 && this.curX <= this.endX || this.stepY > 0 && this.curY >= this.endY || this.stepY < 0 && this.curY <= this.endY || this.stepX == 0 && this.stepY == 0) {
        this.done = true;
        this.close();
      }
    }
  }
  
  public void close() {
    this.game.centerCamera(this.targetX, this.targetY);
    super.close();
  }
  
  public void paint(Graphics g) {
  }
}
