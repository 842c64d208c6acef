import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu or dialog: a column of rows, some of them selectable, drawn in a box around the point
 * the caller has translated to. Up and down move the focus over the selectable rows, fire selects
 * one and tells the listener its number among the selectable rows. A list taller than the screen
 * shows visibleCount rows from firstIndex and a scroll bar.
 */
public class BaseScreen {
    // The style shared by every menu, set once by setStyle.
    public static Font font;
    public static int topPadding;
    public static int width;
    public static int lineHeight;
    public static int cornerRadius;
    public static int scrollbarWidth;
    public static int rowGap;
    // Two button states stacked vertically: normal on the top half, focused on the bottom half.
    public static Image buttonImage;

    public Listener listener;

    // Row texts; count rows are in use.
    public String[] entries;
    public int count;
    // Rows drawn on the button image.
    public boolean[] isButton;
    public Image[] icons;
    public String[] editTexts;
    public int cursorMode;
    public int cursorPos;

    // selectableRows[n] is the row of the n-th selectable row; selectableCount of them are in use.
    public int[] selectableRows;
    public int selectableCount;
    // The focused selectable row, -1 when there is none.
    public int focusIndex;
    public boolean cyclic;

    // Row 0 is a title, drawn in color.
    public boolean hasTitle;
    public int color = 0xFFFFFF;

    public int firstIndex;
    public int visibleCount;
    public boolean hasScrollbar;

    // 0 hidden, 1 opening, 2 open, 3 closing. openTime runs from 0 (hidden) to 200 (open).
    public int mode;
    public int openTime;
    public int blinkTime;
    // The focused button is lit while the menu is open, and stays lit while it closes.
    public boolean cursorVisible;
    public boolean holdCursor;

    public BaseScreen(Listener listener) {
        this.listener = listener;
    }

    /**
     * Sets the style of all menus. Rows are lineHeight tall, or half the button image for button
     * rows, with gap pixels between them and three gaps above the middle of the first row.
     */
    public static void setStyle(Font f, int gap, int menuWidth, int height, int radius, int barWidth, Image image) {
        font = f;
        topPadding = gap;
        rowGap = gap;
        width = menuWidth;
        lineHeight = height;
        cornerRadius = radius;
        scrollbarWidth = barWidth;
        buttonImage = image;
    }

    /**
     * Makes room for n rows and empties the menu.
     */
    public final void setCapacity(int n) {
        entries = new String[n];
        isButton = new boolean[n];
        icons = new Image[n];
        editTexts = new String[n];
        selectableRows = new int[n];
        clearItems();
    }

    public final void clearItems() {
        count = 0;
        selectableCount = 0;
        focusIndex = -1;
        hasTitle = false;
        firstIndex = 0;
        visibleCount = 0;
        hasScrollbar = false;
    }

    public final void addItem(String text, boolean selectable) {
        addItem(text, selectable, selectable);
    }

    /**
     * A button row is drawn on the button image. The two-argument form makes every selectable
     * row a button.
     */
    public final void addItem(String text, boolean selectable, boolean button) {
        if (count == 0) {
            hasTitle = !selectable;
        }
        entries[count] = text;
        isButton[count] = button;
        if (selectable) {
            selectableRows[selectableCount] = count;
            if (focusIndex == -1) {
                focusIndex = 0;
            }
            selectableCount++;
        }
        count++;
        // As many rows as fit on the 320 pixel screen.
        visibleCount = Math.min(count, (320 - topPadding * 6) / (lineHeight + rowGap));
        hasScrollbar = count > visibleCount;
    }

    /**
     * Whether the focus wraps from the last selectable row to the first and back.
     */
    public final void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public final void setItemText(int index, String text) {
        entries[index] = text;
    }

    /**
     * Opens the menu with a short transition.
     */
    public final void show() {
        mode = 1;
        openTime = 0;
        cursorVisible = false;
        holdCursor = false;
        onEnter();
    }

    /**
     * Shows the menu at once.
     */
    public final void resume() {
        mode = 2;
        openTime = 200;
        cursorVisible = true;
        holdCursor = false;
        onEnter();
    }

    /**
     * Starts closing; isFinished turns true once it is closed.
     */
    public final void dismiss() {
        mode = 3;
        cursorVisible = false;
        holdCursor = true;
    }

    /**
     * Hides the menu at once.
     */
    public void close() {
        mode = 0;
        openTime = 0;
        onExit();
    }

    public final boolean isFinished() {
        return mode == 0;
    }

    public void update(int ms) {
        blinkTime += ms;
        if (mode == 1) {
            openTime += ms;
            if (openTime >= 200) {
                openTime = 200;
                mode = 2;
                cursorVisible = true;
            }
        } else if (mode == 3) {
            openTime -= ms;
            if (openTime <= 0) {
                openTime = 0;
                mode = 0;
                onExit();
            }
        }
    }

    /**
     * Up and down move the focus, or scroll when no selectable row is next in view; fire selects.
     * Keys are taken only while the menu is open.
     */
    public boolean handleKey(int key) {
        if (mode != 2) {
            return false;
        }
        if (key == Canvas.UP) {
            if (focusIndex > 0 && selectableRows[focusIndex - 1] >= firstIndex - 1) {
                focusIndex--;
                firstIndex = Math.min(firstIndex, selectableRows[focusIndex]);
            } else if (firstIndex > 0) {
                firstIndex--;
            } else if (cyclic && selectableCount > 0) {
                focusIndex = selectableCount - 1;
                firstIndex = count - visibleCount;
            }
        } else if (key == Canvas.DOWN) {
            if (focusIndex + 1 < selectableCount && selectableRows[focusIndex + 1] <= firstIndex + visibleCount) {
                focusIndex++;
                firstIndex = Math.max(firstIndex, selectableRows[focusIndex] - visibleCount + 1);
            } else if (firstIndex + visibleCount < count) {
                firstIndex++;
            } else if (cyclic && selectableCount > 0) {
                focusIndex = 0;
                firstIndex = 0;
            }
        } else if (key == Canvas.FIRE) {
            handleInput(focusIndex);
        } else {
            return false;
        }
        blinkTime = 0;
        return true;
    }

    /**
     * Called with the number of the selected row among the selectable rows, -1 when there are
     * none.
     */
    public void handleInput(int selected) {
        listener.handleEvent(this, selected);
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    /**
     * Draws the box centred on the current origin; while opening or closing only its middle part
     * shows.
     */
    public void draw(Graphics g) {
        int height = (topPadding * 3 - lineHeight / 2) * 2 - rowGap;
        for (int i = firstIndex; i < firstIndex + visibleCount; i++) {
            height += (isButton[i] ? buttonImage.getHeight() / 2 : lineHeight) + rowGap;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int shown = height * openTime / 200;
        g.clipRect(-width / 2, -shown / 2, width, shown);
        g.translate(-width / 2, -height / 2);
        g.setColor(0x000000);
        g.fillRoundRect(0, 0, width, height, cornerRadius, cornerRadius);
        g.setColor(0x9F9F9F);
        g.drawRoundRect(0, 0, width - 1, height - 1, cornerRadius, cornerRadius);
        g.setFont(font);
        drawEntries(g);
        if (hasScrollbar) {
            g.setColor(0x9F9F9F);
            g.fillRect(width - scrollbarWidth, height * firstIndex / count, scrollbarWidth - 2,
                height * visibleCount / count);
        }
        g.translate(width / 2, height / 2);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws the visible rows from the top left corner of the box. Title in color, other text grey,
     * the focused text row on a blinking highlight, button rows on the top half of the button
     * image, or the bottom half when focused.
     */
    public void drawEntries(Graphics g) {
        int x = (hasScrollbar ? width - scrollbarWidth : width) / 2;
        int y = topPadding * 3 - lineHeight / 2;
        for (int i = firstIndex; i < firstIndex + visibleCount; i++) {
            boolean focused = focusIndex != -1 && i == selectableRows[focusIndex];
            if (isButton[i]) {
                int half = buttonImage.getHeight() / 2;
                LawnDarts.drawClippedImage(g, buttonImage, x - buttonImage.getWidth() / 2, y,
                    0, focused && (cursorVisible || holdCursor) ? half : 0, buttonImage.getWidth(), half);
                g.setColor(0xFFFFFF);
                g.drawString(entries[i], x, y + half / 2 - lineHeight / 2 + 1, Graphics.HCENTER | Graphics.TOP);
                y += half + rowGap;
                continue;
            }
            if (focused) {
                g.setColor(0x9F9F9F);
                if (blinkTime / 250 % 2 == 0) {
                    g.fillRoundRect(cornerRadius / 2, y - 1, (hasScrollbar ? width - scrollbarWidth : width) - cornerRadius,
                        lineHeight + 2, cornerRadius, cornerRadius);
                    g.setColor(0x000000);
                }
            } else if (hasTitle && i == 0) {
                g.setColor(color);
            } else {
                g.setColor(0x9F9F9F);
            }
            int lineWidth = font.stringWidth(entries[i]);
            // Text wider than the box shows its left end, then its right end, 2000 ms each.
            if (lineWidth > (hasScrollbar ? width - scrollbarWidth : width)) {
                if (blinkTime / 2000 % 2 == 0) {
                    g.drawString(entries[i], 0, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(entries[i], (hasScrollbar ? width - scrollbarWidth : width) - lineWidth, y,
                        Graphics.TOP | Graphics.LEFT);
                }
            } else {
                g.drawString(entries[i], x, y, Graphics.HCENTER | Graphics.TOP);
            }
            y += lineHeight + rowGap;
        }
    }
}
