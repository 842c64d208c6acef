import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

/**
 * Four-slot high score list shown as a menu. Entries rank by score minus strokes, and the list is
 * kept in a record store as a version int followed by score, strokes and date for each slot.
 */
public final class HighScores extends BaseScreen {
    private static String storeName = "Scores";

    /**
     * Load ignores a stored record whose first int differs from this, so every slot stays empty.
     * Change it whenever the record layout changes.
     */
    private static int formatVersion = 2;

    // STATE
    public int[] scores = new int[4];

    public int[] strokes = new int[4];

    public String[] labels = new String[4];

    public long[] dates = new long[4];

    public String[] dateTexts = new String[4];

    public HighScores(Listener listener) {
        super(listener);

        // Initialize high scores
        for (int i = 0; i < 4; i ++) {
            scores[i] = 0;
            strokes[i] = 0;
            labels[i] = null;
            dates[i] = 0;
            dateTexts[i] = null;
        }
        
        // Try to load high scores from record store
        try {
            InputStream in;
            // A null instance or canvas throws inside the try, so the list simply starts empty.
            GameCanvas canvas = LawnDarts.instance.mainCanvas;
            // The do/while(false) lets each break jump straight to the close that follows the
            // loop.
            do
            {
                in = canvas.openRecordInput(HighScores.storeName);
                if(in == null)
                    break;
                DataInputStream din = new DataInputStream(in);

                // On a version mismatch every slot keeps its zero defaults.
                int formatVer = din.readInt();
                if(formatVer != HighScores.formatVersion)
                    break;
                
                // Go through each score and save it into relevant locations in memory
                // so they can be seen by the player
                int index1 = 0;
                int index2 = 0;
                long time = 0;
                // A valid record holds 4 + 4 * 16 = 68 bytes. A shorter one throws EOFException,
                // which is ignored, and the slots read before it stay filled.
                for(int i = 0; i < HighScores.this.scores.length; ++i)
                {
                   index1 = din.readInt();
                   index2 = din.readInt();
                   time = din.readLong();
    
                   HighScores.this.scores[i] = index1;
                   HighScores.this.strokes[i] = index2;
                   // A label is set even for an empty slot ("0-0"). The date text is what marks a
                   // real entry when drawing.
                   HighScores.this.labels[i] = HighScores.formatScore(
                      HighScores.this.scores[i], HighScores.this.strokes[i]);
    
                   // Same acceptance rule as addScore. Slots that fail it keep date 0 and a null
                   // date text, so they draw as "Empty".
                   if(HighScores.this.scores[i] > 0 && HighScores.this.scores[i] > HighScores.this.strokes[i])
                   {
                      HighScores.this.dates[i] = time;
                      HighScores.this.dateTexts[i] = HighScores.formatDate(HighScores.this.dates[i]);
                   }
                }
            }while(false); if(in != null) {canvas.closeRecordInput(in); in = null;}
        } catch(Exception e) {
            // Ignored; the list keeps the entries it has so far
        }

        // Define the entries for the menu
        setCapacity(6);
        addItem("High Scores", false);
        for (int i = 0; i < 4; i ++) {
            // Row i of the menu is slot i - 1: row 0 is the title and row 5 is Back.
            addItem("Empty", false);
        }
        addItem("Back", true);
        setCyclic(true);
    }

    /**
     * Must write exactly the layout the constructor reads. Any failure is ignored.
     */
    public final void save()
    {        
        try
        {
            OutputStream out = null;
            do
            {
                GameCanvas canvas = LawnDarts.instance.mainCanvas;
                // Save high scores to record store
                out = canvas.openRecordOutput(HighScores.storeName);
                if(out == null)
                    break;
                DataOutputStream dout = new DataOutputStream(out);
    
                // Write the format version to the RMS for future use
                // in case the format changes
                int formatVer = HighScores.formatVersion;
                dout.writeInt(formatVer);
                
                // Go through each score and get the date and save it to the RMS
                int index1 = 0;
                int index2 = 0;
                long time = 0;
                // Empty slots are written too, so a load always finds all four.
                for(int i = 0; i < HighScores.this.scores.length; ++i)
                {
                   index1 = HighScores.this.scores[i];
                   index2 = HighScores.this.strokes[i];
                   time = HighScores.this.dates[i];
                   // Write this score, number of strokes, and date into the RMS
                   dout.writeInt(index1);
                   dout.writeInt(index2);
                   dout.writeLong(time);
                }
                
                canvas.closeRecordOutput(out);
            }while(false); out = null;
        } catch(Exception e) {        
            // Ignored; the scores are simply not saved
        }
    }
    
    public final void drawEntries(Graphics g) {
        // Calculate the center point of the screen
        int x = (hasScrollbar ? width - scrollbarWidth : width) / 2;
        int y;

        // Set the initial parameters for placing the menu texts
        y = topPadding * 2 + topPadding - lineHeight / 2;
        
        // Go through each visible menu line
        for (int i = firstIndex; i < firstIndex + visibleCount; i ++) {
            // A button row is half the button image tall, because the image holds two states
            // stacked vertically.
            int rowHeight = icons[i] != null ? icons[i].getHeight() :
                this.isButton[i] && buttonImage != null ? buttonImage.getHeight() / 2 : lineHeight;

            // Entry drawn on the button image
            if (this.isButton[i] && buttonImage != null) {
                // Just set the color as white
                g.setColor(0xFFFFFFFF);
            } else if (focusIndex != -1 && i == selectableRows[focusIndex]) {
                if (editTexts[i] != null) {
                    g.setColor(0x9F9F9F);

                    // The cursor shows for 250 units of blinkTime and hides for the next 250.
                    if (blinkTime / 250 % 2 == 0) {
                        int x2, y2;
                        boolean drawLine;

                        x2 = font.stringWidth(editTexts[i]);
                        y2 = y;

                        // Draw a line cursor (normal cursor)
                        if (cursorMode == 0)
                        {
                            drawLine = true;
                            // Left edge of the centered text plus the width of the text before the
                            // cursor.
                            x2 = x - x2 / 2 + font.stringWidth(editTexts[i].substring(0, cursorPos));
                        }
                        else //else block cursor
                        {
                            drawLine = false;
                            x2 = x - x2 / 2 + font.stringWidth(editTexts[i].substring(0, cursorPos));
                            // Block mode needs cursorPos below the text length, otherwise charAt
                            // throws.
                            char c = editTexts[i].charAt(cursorPos);
                            int charWidth = font.charWidth(c);
                            g.drawRect(x2, y, charWidth, lineHeight);
                        }


                        if (drawLine)
                        {
                            g.drawLine(x2, y2, x2, y2 + lineHeight);
                            // A second line one pixel to the right makes the caret two pixels
                            // wide.
                            x2 ++;
                            g.drawLine(x2, y2, x2, y2 + lineHeight);
                        }
                    }
                } else {
                    g.setColor(0x9F9F9F);

                    if (blinkTime / 250 % 2 == 0) {
                        // The highlight is inset by half the corner radius and reaches one pixel
                        // above and below the line.
                        g.fillRoundRect(cornerRadius / 2, y - 1, (hasScrollbar ? width - scrollbarWidth : width) - cornerRadius,
                            lineHeight + 2, cornerRadius, cornerRadius);

                        g.setColor(0x000000);
                    }
                }
            }
            else if (hasTitle && i == 0)
            {
                g.setColor(color);
            }
            else
            {
                g.setColor(0x9F9F9F);
            }
            
            // Score entry that has both a label and a date
            if (i-1 >= 0 && i-1 < 4 && labels[i-1] != null && dateTexts[i-1] != null)
            {
                // Place the label on the left side and the date on the right
                g.drawString(labels[i-1], x/3, y, Graphics.HCENTER | Graphics.TOP);
                g.drawString(dateTexts[i-1], (x + x / 2), y, Graphics.HCENTER | Graphics.TOP);
            }
            else
            {
                // If this texts represent an entry to be edited
                if (editTexts[i] != null) {
                    // Just draw a rect
                    g.drawRect(scrollbarWidth, y, (hasScrollbar ? width - scrollbarWidth : width) - scrollbarWidth * 2, lineHeight);

                    // Draw the text
                    g.drawString(editTexts[i], x, y, Graphics.HCENTER | Graphics.TOP);
                } else if (icons[i] != null) {
                    // If there is an icon, draw the icon
                    g.drawImage(icons[i], x, y, Graphics.HCENTER | Graphics.TOP);
                } else {
                    // Text entry, drawn on the button image if it has one
                    if (this.isButton[i] && buttonImage != null) {
                        if (focusIndex != -1 && i == selectableRows[focusIndex] && (cursorVisible || holdCursor)) {
                            // Bottom half of the image while focused and the cursor is visible,
                            // top half otherwise.
                            LawnDarts.drawClippedImage(g, buttonImage, x - buttonImage.getWidth() / 2, y,
                                0, buttonImage.getHeight() / 2, buttonImage.getWidth(), buttonImage.getHeight() / 2);
                        } else {
                            LawnDarts.drawClippedImage(g, buttonImage, x - buttonImage.getWidth() / 2, y,
                                0, 0, buttonImage.getWidth(), buttonImage.getHeight() / 2);
                        }

                        // Set the text's y position
                        int textY = y + buttonImage.getHeight()/4 - lineHeight / 2 + 1;

                        g.drawString(entries[i], x, textY, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        // If this text doesn't fit into the screen
                        int lineWidth = font.stringWidth(entries[i]);
                        // Too-wide text alternates between left and right alignment every 2000
                        // units of blinkTime, so both ends get seen.
                        if (lineWidth > (hasScrollbar ? width - scrollbarWidth : width)) {
                            // Draw a scrolling text, first on the left side,
                            // then on the right side of the screen
                            if (blinkTime / 2000 % 2 == 0) {
                                g.drawString(entries[i], 0, y, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawString(entries[i], (hasScrollbar ? width - scrollbarWidth : width) - lineWidth, y,
                                    Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            // Just draw the text
                            g.drawString(entries[i], x, y, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                }
            }
            
            // Move to the next line
            y += rowHeight + rowGap;
        }
    }

    // METHODS

    /*
     * Adds the given result to the high score list if its margin (score minus stroke)
     * beats the margin of an entry in the list. Returns true if it was added,
     * otherwise false.
     * 
     * score: score to be compared with the contents of the list
     * stroke: value subtracted from the score to get the margin
     */
    public final boolean addScore(int score, int stroke)
    {
        // Process if a score was given
        if(score > 0 && score > stroke)
        {
            // Margin used to rank the entries
            int margin = score - stroke;
            // The first slot with a smaller margin takes the result, so ties rank below older
            // entries. Empty slots have margin 0, so any accepted result fills them. For example,
            // 10 and 4 give margin 6, which beats a slot of 9-4.
            for(int i = 0; i < this.scores.length; ++i)
                if(this.scores[i] - this.strokes[i] < margin)
                {
                    // Bump the rest of the scores down by one to make room for the new high score
                    System.arraycopy(this.scores, i, this.scores, i + 1, this.scores.length - i - 1);
                    System.arraycopy(this.strokes, i, this.strokes, i + 1, this.strokes.length - i - 1);
                    System.arraycopy(this.labels, i, this.labels, i + 1, this.labels.length - i - 1);
                    System.arraycopy(this.dates, i, this.dates, i + 1, this.dates.length - i - 1);
                    System.arraycopy(this.dateTexts, i, this.dateTexts, i + 1, this.dateTexts.length - i - 1);
                    
                    // Nothing is written here; save() persists the list.
                    this.scores[i] = score;
                    this.strokes[i] = stroke;
                    this.labels[i] = HighScores.formatScore(this.scores[i], this.strokes[i]);
                    this.dates[i] = HighScores.now();
                    this.dateTexts[i] = HighScores.formatDate(this.dates[i]);

                    return true;
                }
        }

        return false;
    }

    /*
     * Returns current time as a long representation.
     */
    private static long now()
    {
       // Milliseconds since the epoch, the same unit stored in dates.
       return new Date().getTime();
    }

    private static String formatScore(int score, int strokes)
    {
       // For example, 10 and 4 give "10-4".
       return (new StringBuffer()).append(score).append("-").append(strokes).toString();
    }

    private static String formatDate(long time)
    {
       Calendar c = Calendar.getInstance();
       c.setTime(new Date(time));
       // MONTH is zero-based, hence + 1. The text is month/day/year with no padding, in the
       // default time zone.
       return (new StringBuffer()).append(c.get(Calendar.MONTH) + 1).append("/").
          append(c.get(Calendar.DAY_OF_MONTH)).append("/").append(c.get(Calendar.YEAR)).toString();
    }
}
