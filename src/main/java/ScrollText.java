/*
 * A typewriter-style text scene drawn inside a watch-shaped frame. start loads the frame images,
 * hides the map and starts a sound. Each update types one character with word wrapping, scrolls
 * the text area pixel by pixel once it is full, and blinks a block cursor. FIRE closes the scene
 * at any point, and close restores the map and clears the pending action.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollText extends Scene {
  
  public String text;
  public StringBuffer[] lines;
  /**
   * y is the pixel offset into the top line during a scroll. scrollY is the cursor line's top
   * relative to the text area. lineWidth is the pixel width of the line being typed.
   */
  public int y;
  public int lineWidth;
  public int scrollY;
  public int textIndex;
  public int lineHeight;
  public boolean toggle;
  public boolean drawn;
  public long timeToToggle;
  public int maxWidth;
  public int maxHeight;
  public int marginX;
  public int marginY;
  public Image topImage;
  public Image bottomImage;
  
  public ScrollText(String text) {
    // The text area is 120 by 113 pixels, with its top-left corner at (4,10).
    this.maxWidth = 120;
    this.maxHeight = 113;
    this.marginX = 4;
    this.marginY = 10;
    this.textIndex = 0;
    this.lines = new StringBuffer[1];
    this.y = 0;
    this.drawn = false;
    // A backslash in the source text marks a line break.
    this.text = text.replace('\\', '\n');
    this.lineWidth = 0;
    this.scrollY = 0;
    this.lineHeight = game.font.getHeight() + 2;
  }
  
  public void start() {
    // The first line buffer must exist before update appends to it. If an exception occurs while
    // loading the images, it is ignored.
    this.lines[0] = new StringBuffer();
    try {
      GameCanvas.openResource("/res2.pak");
      byte[] data = GameCanvas.readResource("watch_bottom.png");
      
      this.bottomImage = Image.createImage(data, 0, data.length);
      data = GameCanvas.readResource("watch_top.png");
      this.topImage = Image.createImage(data, 0, data.length);
      GameCanvas.closeResource();
    } catch (Exception ex) {
    }
    
    this.game.drawMap = false;
    this.timeToToggle = GameCanvas.timeMillis;
    GameCanvas.playSound(1, 1);
  }
  
  public void update() {
    // once the text area is full, scroll up one pixel per frame and drop the top line
    if (this.scrollY >= this.maxHeight - this.lineHeight) {
      this.y++;
      if (this.y >= this.lineHeight) {
        this.y = 0;
        StringBuffer[] lineBuffer = new StringBuffer[this.lines.length - 1];
        System.arraycopy(this.lines, 1, lineBuffer, 0, lineBuffer.length);
        this.lines = lineBuffer;
      }
      
      this.scrollY--;
    }
    if (GameCanvas.timeMillis - this.timeToToggle >= 100L) {
      this.toggle = !this.toggle;
      this.timeToToggle = GameCanvas.timeMillis;
    }
    // type one character per frame, wrapping before a word that would not fit
    if (this.textIndex < this.text.length()) {
      int spaceIndex;
      if (this.text.charAt(this.textIndex) == '\n') {
        this.newLine();
      } else {
        // The end of the current word is the nearest space or newline, or the end of the text.
        // When the line width plus the width of the rest of the word reaches maxWidth, the line
        // wraps before this character; for example, 100 plus 25 gives 125, which is at least 120,
        // so it wraps.
        spaceIndex = this.text.indexOf(' ', this.textIndex);
        int newlineIndex = this.text.indexOf('\n', this.textIndex);
        if (newlineIndex != -1 && (spaceIndex == -1 || newlineIndex < spaceIndex)) {
          spaceIndex = newlineIndex;
        }
        
        if (spaceIndex == -1) {
          spaceIndex = this.text.length();
        }
        
        if (this.lineWidth + this.game.font.stringWidth(this.text.substring(this.textIndex, spaceIndex)) >= this.maxWidth) {
          this.newLine();
        }
        
        this.lines[this.lines.length - 1].append(this.text.charAt(this.textIndex));
        this.lineWidth += this.game.font.charWidth(this.text.charAt(this.textIndex));
      }
      
      this.textIndex++;
    } else {
      // Once all the text is typed, the sound is stopped again on every later frame.
      GameCanvas.stopSound(1);
    }
    if (this.game.gameAction == GameCanvas.FIRE) {
      this.close();
    }
  }
  
  /**
   * Clearing gameAction keeps the FIRE that closed this scene from reaching whatever runs next.
   */
  public void close() {
    super.close();
    this.topImage = null;
    this.bottomImage = null;
    GameCanvas.stopSound(1);
    this.game.drawMap = true;
    this.game.gameAction = -1;
    System.gc();
  }
  
  /**
   * Grows the line array by one empty buffer and moves the cursor to the start of the new line.
   */
  private void newLine() {
    StringBuffer[] newLines = new StringBuffer[this.lines.length + 1];
    
    for (int i = 0; i < this.lines.length; i++) {
      newLines[i] = this.lines[i];
    }
    
    newLines[this.lines.length] = new StringBuffer();
    this.lines = newLines;
    this.lineWidth = 0;
    this.scrollY += this.lineHeight;
  }
  
  public void paint(Graphics g) {
    if (!this.drawn) {
      this.drawn = true;
    }
    
    // The frame images are drawn first. The clip is then narrowed to the text area, so lines
    // scrolling past its top are cut off.
    g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
    g.setColor(178, 219, 30);
    g.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
    g.drawImage(this.topImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.drawImage(this.bottomImage, 0, this.game.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    g.setClip(this.marginX, this.marginY, this.maxWidth, this.maxHeight);
    g.setFont(this.game.font);
    // The int form of setColor uses only the low 24 bits, so this is black.
    g.setColor(0xFF000000);
    int lineY = -this.y + this.marginY;
    
    for (int i = 0; i < this.lines.length; i++) {
      g.drawString(this.lines[i].toString(), this.marginX, lineY, Graphics.TOP | Graphics.LEFT);
      lineY += this.lineHeight;
    }
    
    if (this.toggle) {
      // The cursor is a 5-pixel-wide block placed just after the last typed character, and it is
      // shown on alternate 100 ms phases.
      g.fillRect(this.lineWidth + this.marginX, this.scrollY + this.marginY, 5, this.lineHeight - 3);
    }
  }
}
