/*
 * Keeps a six-entry high-score table of names and scores, stores it in one record-store record,
 * and draws it on a full-screen canvas. The constructor reads the record as six int-then-UTF
 * pairs. If the store does not hold exactly one record, the constructor rebuilds it with zero
 * scores and a default name. addScore inserts a score at its rank and shows a form for the
 * player's name; its OK command puts the name at editIndex, rewrites the whole record and shows
 * the table. Any key then returns to previousScreen, and the two images exist only while the
 * canvas is shown.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class HighScoreCanvas extends FullCanvas implements CommandListener
{

    /**
     * Shown only on the name form; commandAction tells it apart by identity.
     */
    private Command okCommand = new Command (TextResources.getText(51), Command.BACK, 1);
    public GameMidlet midlet;
    public Image topImage, bottomImage;
    public Displayable previousScreen = null;
	public TextField nameField;
    public String names [];
    public int    scores [];
    /**
     * Rank slot chosen by addScore and read later by commandAction to place the entered name.
     */
    public int    editIndex;
    
    public HighScoreCanvas (GameMidlet midlet)
    {
        this.midlet = midlet;
		this.names = new String [6];
		this.scores = new int [6];
        
        // Загрузить хранилище рекордов с диска (или создать, если оно отсутствует).
        RecordStore recordStore = null;
        final String recordStoreName = "Dexter HighScore";
        try {
            recordStore = RecordStore.openRecordStore (recordStoreName, true);
            int recNum = 1;
            // Record IDs start at 1, so on first run the count is zero and the store is rebuilt; a
            // store with several records is rebuilt too, leaving record 1 as the only record.
            if (recordStore.getNumRecords() != recNum) {
                // Not exactly one record: recreate the store.
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(recordStoreName);
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
                // Create a record with six default entries.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream (baos);
                String initString = TextResources.getText(58);
				
                // Each entry is written as an int score followed by a UTF name; the read loop
                // below and commandAction use the same order, and all three must agree.
                for (int i = 0; i < 6; i++) {
                	scores[i] = 0;
                	names [i] = initString;
                    dos.writeInt(0);
                    dos.writeUTF(initString);
                }
                byte record[] = baos.toByteArray();
                recordStore.addRecord(record, 0, record.length);
                recordStore.closeRecordStore();
            } else {					
				ByteArrayInputStream bais = new ByteArrayInputStream (recordStore.getRecord (recNum));
				DataInputStream dis = new DataInputStream (bais);
				for (int i = 0; i < 6; i++){
					scores[i] = dis.readInt();
					names [i] = dis.readUTF();
				}
                recordStore.closeRecordStore();
            }
        }
        catch (Exception e) 
	    	{
	    		System.out.println(e.toString());
	    		e.printStackTrace();
	    	}
    }
    
    public void showNotify() {
        try {
            // The pack must be opened before readResource and closed after both images are read.
            GameCanvas.openResource ("/res2.pak");
            byte [] temp = GameCanvas.readResource ("watch_bottom.png");
            bottomImage = Image.createImage(temp, 0, temp.length);
            temp = GameCanvas.readResource ("watch_top.png");
            topImage = Image.createImage(temp, 0, temp.length);
            GameCanvas.closeResource();
        }
        catch(Exception e) {e.printStackTrace();}
    }
    
    public void hideNotify() {
    	bottomImage = null;
    	topImage = null;
    	// Both images are released while hidden and reloaded by the next showNotify.
    	System.gc();
    }
    
    public void commandAction(Command c, Displayable d) {
    	if (c == okCommand){
    		try{
    			// Empty input is stored as a single space so the row still shows a name.
    			if (nameField.getString().length() > 0)
    				names [editIndex] = nameField.getString();
    			else
    				names [editIndex] = " ";
    			// The store is deleted and recreated so the rewritten record again gets ID 1,
    			// which the constructor reads.
    			RecordStore.deleteRecordStore("Dexter HighScore");

				RecordStore recordStore = RecordStore.openRecordStore("Dexter HighScore", true);
	            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                		DataOutputStream dos = new DataOutputStream (baos);
	                		
	                		for (byte i = 0; i < 6; i++) {
	                    dos.writeInt(scores [i]);
	                    dos.writeUTF(names [i]);
	                		}
	                byte record[] = baos.toByteArray();
	                recordStore.addRecord(record, 0, record.length);
	                recordStore.closeRecordStore();
	            } catch (Exception e)
	    	{
	    		System.out.println(e.toString());
	    		e.printStackTrace();
	    	}
	    	// The table is shown after the name form whether or not the save succeeded.
	    	Display.getDisplay(midlet).setCurrent(this);
    	}
    }
    
    public void paint (Graphics g) {      
        g.setColor (178, 219, 30);
        g.fillRect (0, 0, getWidth(), getHeight());
        
        
        g.drawImage (topImage, 0, 0, Graphics.LEFT|Graphics.TOP);
        g.drawImage (bottomImage, 0, getHeight(), Graphics.LEFT|Graphics.BOTTOM);
        
        g.setFont (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor (0, 0, 0);
        g.drawString(TextResources.getText(46), this.getWidth()/2, 10, Graphics.TOP | Graphics.HCENTER);
		
		g.setColor (0, 0, 0);
		g.setFont (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        
        int x = 2;
        int y = 30;
        
    	// Rows start at y=30 and step 16 px, so the sixth row sits at y=110; names are
    	// left-aligned at x=2 and scores right-aligned 2 px from the right edge.
    	for (byte i = 0; i < 6; i++){
        	g.drawString (((i + 1) + ". " + names[i]), x, y, Graphics.TOP|Graphics.LEFT);
        	g.drawString ((""  + scores [i]), getWidth() - x, y, Graphics.TOP|Graphics.RIGHT);
        	y +=16;
        }
    }
    
    /**
     * Попытка добавить новый результат. Возвращает true, если результат
     * попал в таблицу рекордов. После того как игрок введет свое имя,
     * высвечивается таблица рекордов, а по нажатию клавиши - предыдущий экран.
     * 
     * @param score
     *            Новый результат.
     * @param previous
     *            Текущий активный экран.
     * 
     * @return true, если результат попал в таблицу рекордов.
     */
    public boolean addScore (int score, Displayable previous) {
    	previousScreen = previous;
    	
    	// Scans from the best entry at index 0; the first slot with a strictly lower score takes
    	// the new one, so an equal score ranks below existing ones. With 50,40,30,0,0,0 and a new
    	// 35, i stops at 2.
    	for (byte i = 0; i < 6; i++){
    		if ( score > scores [i] ){
    		// shift
    			for (byte j = 5; j > i; j -- ){
					scores [j] = scores [j - 1];
					names [j] = names [j - 1];
    			}// shift

    			editIndex = i;

    			scores [i] = score;
    		
	    		
	    		Form nameForm = new Form(TextResources.getText(59));
				
				// Rank is 1-based; the two values replace the %U tokens of text 60 in order.
				String params [] = {"" + (i + 1), "" + score};
				nameField =
					new TextField(TextResources.formatText(60, params),
							"", 10, TextField.ANY);
				nameForm.append(nameField);
				nameForm.addCommand(okCommand);
				nameForm.setCommandListener(this);
				Display.getDisplay(midlet).setCurrent(nameForm);
				return true;
    		}
    	}
    	// No slot had a lower score, so the table and the display stay unchanged.
    	return false;
    }

    /**
     * Показать таблицу рекордов.
     * 
     * @param previous
     *            Предыдущий экран.
     */
    public void showScores (Displayable previous) {
        previousScreen = previous;
        Display.getDisplay(midlet).setCurrent (this);
    }
    
    /**
     * Every key returns to the screen passed to addScore or showScores.
     */
    public void keyPressed(int keyCode){
    	Display.getDisplay(midlet).setCurrent (previousScreen);
    }
}
