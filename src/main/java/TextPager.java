/*
 * A dialogue box shown beside a portrait. The constructor wraps the text into lines that fit the
 * box and groups them two to a page. update blinks a corner marker and alternates the portrait
 * pose for the first eight seconds of each page. After eight seconds it advances non-final pages
 * on its own, and FIRE advances a page or closes the scene on the last one. paint takes the
 * portrait cell from a sheet, using slot as the row and the pose as the column.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TextPager extends Scene {
  
  public int pageCount;
  public int pageIndex;
  public int slot;
  public String[] pages;
  public boolean blinkOn;
  public boolean holdActive;
  public boolean armed;
  public long startTime;
  public long holdStart;
  public long lastToggle;
  public long blinkTime;
  
  /**
   * armed flips every 200 ms during the first eight seconds of a page. When armed stays false for
   * three seconds, holdActive switches on for about 100 ms.
   */
  public TextPager(int slot, String text) {
    this.holdStart = 0L;
    this.lastToggle = 0L;
    this.blinkTime = 0L;
    this.blinkOn = true;
    this.pageIndex = 0;
    this.holdActive = false;
    this.armed = true;
    this.slot = slot;
    Vector pageText = new Vector();
    int width = this.game.viewWidth - 34;
    // Starting pos at -1 makes the first line begin at index 0; each later line begins one
    // character after the space or newline it broke at, skipping that character.
    int pos = -1;
    
    // split the text into lines that fit the box, breaking at spaces and newlines
    do {
      int lineStart = pos + 1;
      pos = text.indexOf('\n', lineStart);
      int wordEnd = lineStart;
      // The inner loop widens the line word by word until the line would be too wide, reaches the
      // text end, or meets the newline. For example, "ab cd\nef" produces "ab cd" and then "ef". A
      // single word wider than the box is kept whole on its own line.
      do {
        int prevWordEnd = wordEnd;
        wordEnd = text.indexOf(' ', wordEnd + 1);
        if (pos != -1 && (wordEnd == -1 || pos < wordEnd)) {
          wordEnd = pos;
        }
        
        if (wordEnd == -1) {
          wordEnd = text.length();
        }
        
        if (this.game.font.stringWidth(text.substring(lineStart, wordEnd)) > width) {
          if (prevWordEnd == lineStart) {
            pos = wordEnd;
          } else {
            pos = prevWordEnd;
          }
          break;
        }
        
        if (wordEnd == text.length()) {
          pos = wordEnd;
          break;
        }
      } while (pos == -1 || pos > wordEnd);
      
      pageText.addElement(text.substring(lineStart, pos));
    } while (pos != text.length());
    
    this.pages = new String[pageText.size()];
    // two lines are shown per page
    this.pageCount = pageText.size() / 2;
    if (pageText.size() % 2 != 0) {
      ++this.pageCount;
    }
    
    for (int i = 0; i < pageText.size(); ++i) {
      this.pages[i] = (String) pageText.elementAt(i);
    }
  }
  
  public void start() {
    this.startTime = GameCanvas.timeMillis;
    this.holdStart = this.startTime;
  }
  
  public void update() {
    if (GameCanvas.timeMillis - this.blinkTime >= 400L) {
      this.blinkOn = !this.blinkOn;
      this.blinkTime = GameCanvas.timeMillis;
    }
    
    if (this.holdActive) {
      if (this.armed || GameCanvas.timeMillis - this.holdStart >= 100L) {
        this.holdActive = false;
        this.holdStart = GameCanvas.timeMillis;
      }
    } else if (!this.armed && GameCanvas.timeMillis - this.holdStart >= 3000L) {
      this.holdActive = true;
      this.holdStart = GameCanvas.timeMillis;
    }
    
    // An automatic advance works by faking FIRE, so it uses the same page-turn path as a key
    // press. On the last page the portrait settles into its plain pose.
    if (GameCanvas.timeMillis - this.startTime <= 8000L) {
      if (GameCanvas.timeMillis - this.lastToggle >= 200L) {
        this.armed = !this.armed;
        this.lastToggle = GameCanvas.timeMillis;
      }
    } else if (this.pageIndex < this.pageCount - 1) {
      this.game.gameAction = GameCanvas.FIRE;
    } else {
      this.armed = false;
    }
    
    if (this.game.gameAction == GameCanvas.FIRE) {
      if (this.pageIndex >= this.pageCount - 1) {
        this.close();
      } else {
        ++this.pageIndex;
        // Restarting startTime gives each new page its own eight-second window.
        this.startTime = GameCanvas.timeMillis;
      }
      
      this.game.gameAction = -1;
    }
    
  }
  
  public void paint(Graphics g) {
    int barY = this.game.barY + this.game.barHeight - 32;
    // The 32 by 32 clip selects one cell of the portrait sheet. The column is 0, 1 or 2 for the
    // plain, armed or hold pose, and the row is the slot; for example, slot 2 shifts the sheet up
    // 64 pixels.
    g.setClip(this.game.viewX, barY, 32, 32);
    if (this.holdActive) {
      g.drawImage(this.game.portraitImage, this.game.viewX - 64, barY - this.slot * 32, Graphics.TOP | Graphics.LEFT);
    } else if (this.armed) {
      g.drawImage(this.game.portraitImage, this.game.viewX - 32, barY - this.slot * 32, Graphics.TOP | Graphics.LEFT);
    } else {
      g.drawImage(this.game.portraitImage, this.game.viewX, barY - this.slot * 32, Graphics.TOP | Graphics.LEFT);
    }
    
    g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
    int tx = this.game.viewX + 32;
    g.setColor(255, 255, 255);
    g.fillRect(tx, barY, this.game.viewWidth - 32, 32);
    g.setColor(0, 0, 0);
    g.setFont(this.game.font);
    
    for (byte i = 0; i < 2; ++i) {
      int previewIndex = this.pageIndex * 2 + i;
      if (previewIndex < this.pages.length) {
        g.drawString(this.pages[previewIndex], tx + 2, barY + 2 + this.game.font.getHeight() * i, Graphics.TOP | Graphics.LEFT);
      }
    }
    
    g.drawRect(tx, barY, this.game.viewWidth - 33, 31);
    g.drawLine(0, barY, 36, barY);
    if (this.blinkOn) {
      g.fillRect(this.game.screenWidth - 5, this.game.screenHeight - 5, 5, 5);
    }
    
  }
}
