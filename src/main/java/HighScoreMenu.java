/*
 * Drives a script-based popup menu and a five-entry high score table with three-letter name entry,
 * all kept in static state. The menu script is a flat array of byte pairs (opcode, argument); an
 * entry's number is its byte offset shifted right by one, and that number also indexes the labels
 * array. setScript must run before any menu call; openMenu or navigate then rebuild the visible
 * items through refreshMenu and buildItems, and drawPopupMenu paints them. High scores are read
 * and written as a stream that also holds the last entered name, inserted via insertHighScore, and
 * edited with the letter and column methods before drawNameEntry and drawHighScoreTable show them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HighScoreMenu {

    /**
     * Byte offset into script of the current menu's header pair; even, so menuPos >> 1 is its
     * entry number.
     */
    private static int menuPos;
    private static int itemCount;
    private static int cursor;
    private static String title;
    /**
     * Entry numbers of the visible items, in script order; its length of six caps how many
     * children a menu can list.
     */
    private static byte[] items;
    private static byte[] script;
    private static String[] labels;
    /**
     * Nesting level: navigate raises it on entering a sub-menu, and it drops to zero when the root
     * is opened or an action fires.
     */
    public static int menuDepth;
    /**
     * Used as inner padding between the frame and the text in drawPopupMenu, on top of the 3-pixel
     * border.
     */
    public static int menuBottom;
    /**
     * Y offset of the high score table title.
     */
    public static int titleOffset;
    /**
     * Y offset of the first high score line.
     */
    public static int listTopOffset;
    /**
     * X offset of score columns from menu edges.
     */
    public static int columnMargin;
    /**
     * This Y offset and the two after it place the name-entry header, rank line and letters,
     * measured from the top of the vertically centred menu tab.
     */
    public static int headerOffset;
    public static int rankOffset;
    public static int scoreOffset;
    /**
     * Kept in descending score order, index 0 being first place; names and scores always move
     * together.
     */
    private static String[] names = new String[]{"POS", "PHW", "JEZ", "JUS", "RJH"};
    private static int[] scores = new int[]{5000000, 4000000, 3000000, 2000000, 1000000};
    /**
     * Each value is an index into the 38-character name alphabet, so 0 stands for 'A' and 37 for
     * the space.
     */
    private static int[] nameChars = new int[3];
    private static int nameColumn;
    /**
     * Alphabet index of the letter in the selected column, kept in step with
     * nameChars[nameColumn].
     */
    private static int currentChar;

    static {
        // Starts the name as "AAA" with the first column selected.
        for (int n = 0; n < nameChars.length; n++) {
            nameChars[n] = 0;
        }
        nameColumn = 0;
        currentChar = 0;
    }

    /**
     * Sizes the box from the widest of the title and item labels, then clamps it between the menu
     * tab size and the screen size; the screen clamp comes last, so it wins.
     */
    public static void drawPopupMenu(Graphics gx, int width, int height, int menuTabWidth, int menuTabHeight, int alignHor, int alignVert, int alignText, int lineHeight, BitmapFont font, Image cursorImage) {
        int textWidth = 0;
        if (title != null) {
            textWidth = font.measure(title);
        }
        for (int n = itemCount; --n >= 0;) {
            int lWidth = font.measure(labels[items[n]]);
            if (lWidth > textWidth) {
                textWidth = lWidth;
            }
        }
        int rows = itemCount;
        if (title != null) {
            rows++;
        }
        // Example: a title, three items, lineHeight 10 and menuBottom 4 give 4 rows, so 40 + 4 + 6
        // = 50 pixels; the 6 covers the 3-pixel border top and bottom.
        int boxHeight = rows * lineHeight + menuBottom + 6;
        int boxWidth = textWidth + 6 + (menuBottom << 1);
        int x = 0;
        int y = 0;
        if (boxWidth < menuTabWidth) {
            boxWidth = menuTabWidth;
        }
        if (boxHeight < menuTabHeight) {
            boxHeight = menuTabHeight;
        }
        if (boxHeight > height) {
            boxHeight = height;
        }
        if (boxWidth > width) {
            boxWidth = width;
        }
        // Subtraction binds tighter than the shift, so the centred case is (width - boxWidth) / 2;
        // alignments not listed leave the box at 0.
        switch (alignHor) {
            case Graphics.HCENTER:
                x = width - boxWidth >> 1;
                break;
            case Graphics.LEFT:
                x = 0;
                break;
            case Graphics.RIGHT:
                x = width - boxWidth;
                break;
        }
        switch (alignVert) {
            case Graphics.VCENTER:
                y = height - boxHeight >> 1;
                break;
            case Graphics.TOP:
                y = 0;
                break;
            case Graphics.BOTTOM:
                y = height - boxHeight;
                break;
        }
        // Draw framed box:
        gx.setColor(0);
        // Drop shadow 2 pixels down and right, then the light frame over it, then a black interior
        // inset 3 pixels on every side.
        gx.fillRect(x + 2, y + 2, boxWidth, boxHeight);
        gx.setColor(0xEECE9D);
        gx.fillRect(x, y, boxWidth, boxHeight);
        gx.setColor(0);
        gx.fillRect(x + 3, y + 3, boxWidth - 6, boxHeight - 6);
        int ty = y + 3 + menuBottom;
        int textX = x + 3 + menuBottom;
        // Only HCENTER moves the text anchor, to the box centre; any other value keeps the padded
        // left edge.
        switch (alignText) {
            case Graphics.HCENTER:
                textX = x + (boxWidth >> 1);
                break;
        }
        if (title != null) {
            gx.setColor(0);
            gx.fillRect(x + 3, ty, boxWidth - 6, lineHeight + 2);
            font.drawString(gx, title, textX, ty, alignText);
            ty += lineHeight;
        }
        for (int py = 0; py < itemCount; py++, ty += lineHeight) {
            if (py == cursor) {
                if (cursorImage == null) {
                    gx.setColor(0);
                    gx.fillRect(x + 3, ty - 2, boxWidth - 6, lineHeight + 2);
                } else {
                    // The clip windows show only the left half of the cursor image at the box's
                    // left edge and its right half ending at x + menuTabWidth, framing the
                    // selected row.
                    gx.setClip(x, ty, cursorImage.getWidth() >> 1, cursorImage.getHeight());
                    gx.drawImage(cursorImage, x, ty, Graphics.TOP | Graphics.LEFT);
                    gx.setClip(x + menuTabWidth - (cursorImage.getWidth() >> 1), ty, cursorImage.getWidth() >> 1, cursorImage.getHeight());
                    gx.drawImage(cursorImage, x + menuTabWidth - cursorImage.getWidth(), ty, Graphics.TOP | Graphics.LEFT);
                }
            }
            // The clip is restored before each label so that a cursor clip set above cannot cut
            // the text.
            gx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            font.drawString(gx, labels[items[py]], textX, ty, alignText);
        }
    }

    /**
     * pos is an entry number converted to a byte offset; opening entry 0, the root, also clears
     * the nesting depth.
     */
    public static void openMenu(int pos) {
        if (pos == 0) {
            menuDepth = 0;
        }
        pos <<= 1;
        menuPos = pos;
        refreshMenu();
    }

    /**
     * 0 moves up and 1 down, both wrapping around the item list; 2 selects; any other value is
     * ignored.
     */
    public static void navigate(int dir) {
        switch (dir) {
            case 0:
                cursor--;
                if (cursor < 0) {
                    cursor = itemCount - 1;
                }
                break;
            case 1:
                cursor++;
                if (cursor == itemCount) {
                    cursor = 0;
                }
                break;
            case 2:
                // Item entries are looked up in the script to get the opcode and its argument; for
                // an action the argument is the step handed to the canvas.
                int ch = items[cursor];
                int pos = ch << 1;
                byte opcode = script[pos];
                byte step = script[pos + 1];
                switch (opcode) {
                    case 3:
                        // Action selected:
                        openMenu(0);
                        menuDepth = 0;
                        GameCanvas.performMenuAction(step);
                        break;
                    default:
                        // Sub-menu selected:
                        menuDepth++;
                        menuPos = pos;
                        refreshMenu();
                        break;
                }
                break;
        }
    }

    /**
     * Reads the header at menuPos, whose second byte is the child count, then walks the children;
     * with countOnly set it only advances menuPos past a sub-menu so the caller can resume after
     * it.
     */
    private static void buildItems(boolean countOnly) {
        int n = script[menuPos + 1];
        if (!countOnly) {
            // Opcode 0 shows no title, 1 uses the menu's own label, and 2 takes the label of the
            // next pair, which is then skipped.
            switch (script[menuPos]) {
                case 0:
                    title = null;
                    break;
                case 1:
                    title = labels[menuPos >> 1];
                    break;
                case 2:
                    menuPos += 2;
                    title = labels[menuPos >> 1];
                    break;
            }
        }
        menuPos += 2;
        while (menuPos < script.length && n > 0) {
            switch (script[menuPos]) {
                case 0:
                case 1:
                case 2:
                    // Sub-menu item, skipped by the nested call:
                    if (!countOnly) {
                        items[itemCount++] = (byte) (menuPos >> 1);
                    }
                    n--;
                    // The nested call leaves menuPos just past the sub-menu's last child, so
                    // continue skips the usual 2-byte step.
                    buildItems(true);
                    continue;
                case 3:
                    // Action item:
                    if (!countOnly) {
                        items[itemCount++] = (byte) (menuPos >> 1);
                    }
                    n--;
                    break;
            }
            menuPos += 2;
        }
    }

    /**
     * Rebuilds the list for the menu at menuPos with the cursor on the first item, or the second
     * for entries 2 and 16 when the canvas option is off.
     */
    public static void refreshMenu() {
        itemCount = 0;
        cursor = 0;
        // Menus 2 and 16 start on the second item unless the canvas option is set:
        if (menuPos >> 1 == 2 || menuPos >> 1 == 16) {
            if (GameCanvas.optionEnabled) {
                cursor = 0;
            } else {
                cursor = 1;
            }
        }
        buildItems(false);
    }

    /**
     * Installs the labels and script and builds the menu at the current menuPos, which is 0 (the
     * root) until a menu is opened.
     */
    public static void setScript(String[] labels, byte[] script) {
        HighScoreMenu.labels = labels;
        HighScoreMenu.script = script;
        items = new byte[6];
        buildItems(false);
    }

    /**
     * The name cursor is reset against the freshly zeroed array before the stream is read, so it
     * starts on 'A' in the first column.
     */
    public static void loadHighScores(DataInputStream in) {
        nameChars = new int[3];
        resetNameCursor();
        readHighScores(in);
    }

    /**
     * A score must strictly beat fifth place; a tie with it does not qualify.
     */
    public static boolean qualifiesForHighScore(int score) {
        if (score > scores[4]) {
            return true;
        }
        return false;
    }

    /**
     * High score names consists of 3 chars, 26 English letters + 9 digits + ('_','-') + space
     */
    public static void insertHighScore(int score) {
        // Entries below the new rank shift down first, dropping fifth place; the rank is then
        // looked up again and the name is spelled from the three selected letters.
        if (qualifiesForHighScore(score)) {
            shiftScoresDown(score);
            int rank = findScoreRank(score);
            StringBuffer name = new StringBuffer();
            for (int j = 0; j < 3; j++) {
                name.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ123456789_- ".substring(nameChars[j], nameChars[j] + 1));
            }
            names[rank] = name.toString();
            scores[rank] = score;
        }
    }

    /**
     * Scanning from fifth place up, the last index whose score is lower wins, so the new score
     * goes above all lower ones. On a tie at indices 0 to 2 the rank becomes the slot just below
     * the tied entry; for example a score equal to scores[2] yields 3.
     */
    private static int findScoreRank(int score) {
        int rank = -1;
        for (int i = 4; i >= 0; i--) {
            if (score > scores[i]) {
                rank = i;
            } else {
                if (score == scores[i] && i < 3) {
                    rank = i + 1;
                }
            }
        }
        return rank;
    }

    /**
     * Moves entries from index 3 down to the new score's rank one place lower, overwriting index
     * 4.
     */
    private static void shiftScoresDown(int score) {
        int rank = findScoreRank(score);
        for (int i = 3; i >= rank; i--) {
            names[i + 1] = names[i];
            scores[i + 1] = scores[i];
        }

    }

    /**
     * The arrows image is a strip of square frames arrowSz wide; drawing it shifted left by k
     * frames under a one-frame clip shows frame k: frame 0 above and frame 2 below the selected
     * letter, frame 3 left and frame 1 right of the name.
     */
    public static void drawNameEntry(Graphics gx, BitmapFont normalFont, BitmapFont scoreFont, Image arrows, int menuTabWidth, int menuTabHeight) {
        int ty1 = (GameCanvas.screenHeight - menuTabHeight >> 1) + headerOffset;
        int ty2 = (GameCanvas.screenHeight - menuTabHeight >> 1) + rankOffset;
        int ty3 = (GameCanvas.screenHeight - menuTabHeight >> 1) + scoreOffset;
        int arrowSz = arrows.getHeight();
        // Letters sit lineHeight apart from the centre minus 1.5 lineHeight; with a 128-pixel
        // screen and lineHeight 8 they land at x 52, 60 and 68.
        int ch1X = (GameCanvas.screenWidth >> 1) - (3 * normalFont.lineHeight >> 1) - 2 * arrowSz;
        int ch2X = ch1X + 3 * normalFont.lineHeight + 2 * arrowSz;
        int chY = ty3 + (normalFont.lineHeight >> 1) - 2;
        int arrX = (GameCanvas.screenWidth >> 1) - (3 * normalFont.lineHeight >> 1) + nameColumn * (normalFont.lineHeight);
        int arrUp = ty3 - arrowSz - 2;
        int arrDwn = arrUp + arrowSz + 4 + normalFont.lineHeight;
        normalFont.drawString(gx, GameCanvas.texts[4], GameCanvas.screenWidth >> 1, ty1, Graphics.HCENTER | Graphics.TOP);
        // The shown score is scoreUnits * 10000, and its 0-based rank plus 1 gives the place
        // number.
        String rankStr = findScoreRank(GameCanvas.scoreUnits * 10000) + 1 + ". " + GameCanvas.scoreUnits * 10000;
        scoreFont.drawString(gx, rankStr, GameCanvas.screenWidth >> 1, ty2, Graphics.HCENTER | Graphics.TOP);
        for (int n = 0; n < 3; n++) {
            String charS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ123456789_- ".substring(nameChars[n], nameChars[n] + 1);
            int chX = (GameCanvas.screenWidth >> 1) - (3 * normalFont.lineHeight >> 1) + n * (normalFont.lineHeight);
            normalFont.drawString(gx, charS, chX, ty3, Graphics.LEFT);
        }
        gx.setClip(arrX, arrUp, arrowSz, arrowSz);
        gx.drawImage(arrows, arrX, arrUp, Graphics.TOP | Graphics.LEFT);
        gx.setClip(arrX, arrDwn, arrowSz, arrowSz);
        gx.drawImage(arrows, arrX - 2 * arrowSz, arrDwn, Graphics.TOP | Graphics.LEFT);
        // The left and right arrows appear only when the column can still move that way.
        if (nameColumn != 0) {
            gx.setClip(ch1X, chY, arrowSz, arrowSz);
            gx.drawImage(arrows, ch1X - 3 * arrowSz, chY, Graphics.TOP | Graphics.LEFT);
        }
        if (nameColumn != 2) {
            gx.setClip(ch2X, chY, arrowSz, arrowSz);
            gx.drawImage(arrows, ch2X - 1 * arrowSz, chY, Graphics.TOP | Graphics.LEFT);
        }
        gx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Lists all five entries in rows lineHeight + 1 apart, with place and name on the left margin
     * and the score right-aligned at the right margin of the centred menu tab.
     */
    public static void drawHighScoreTable(Graphics gx, BitmapFont normalFont, int menuTabWidth, int menuTabHeight) {
        int y = (GameCanvas.screenHeight - menuTabHeight >> 1) + titleOffset;
        int ty1 = (GameCanvas.screenHeight - menuTabHeight >> 1) + listTopOffset;
        int sx1 = (GameCanvas.screenWidth - menuTabWidth >> 1) + columnMargin;
        int sx2 = (GameCanvas.screenWidth - menuTabWidth >> 1) + menuTabWidth - columnMargin;
        normalFont.drawString(gx, GameCanvas.texts[5], GameCanvas.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
        for (int n = 0; n < 5; n++) {
            normalFont.drawString(gx, n + 1 + ".", sx1, ty1 + n * (normalFont.lineHeight + 1), Graphics.LEFT);
            normalFont.drawString(gx, names[n], sx1 + normalFont.lineHeight + 1, ty1 + n * (normalFont.lineHeight + 1), Graphics.LEFT);
            normalFont.drawString(gx, String.valueOf(scores[n]), sx2, ty1 + n * (normalFont.lineHeight + 1), Graphics.RIGHT);
        }
    }

    /**
     * Writes fifth place first, up to first, then the three name letters; readHighScores reads in
     * the same order, so the two must change together. Errors are swallowed.
     */
    public static void saveHighScores(DataOutputStream os) {
        try {
            for (int d = 4; d >= 0; d--) {
                os.writeUTF(names[d]);
                os.writeInt(scores[d]);
            }
            for (int n = 0; n < nameChars.length; n++) {
                os.writeInt(nameChars[n]);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * An error part way leaves the entries not yet read at their previous values.
     */
    public static void readHighScores(DataInputStream in) {
        try {
            for (int d = 4; d >= 0; d--) {
                names[d] = in.readUTF();
                scores[d] = in.readInt();
            }
            for (int n = 0; n < nameChars.length; n++) {
                nameChars[n] = in.readInt();
            }
        } catch (Exception ex) {
        }
    }

    public static void resetNameCursor() {
        nameColumn = 0;
        currentChar = nameChars[0];
    }

    /**
     * Steps through the 38-character alphabet, wrapping from index 37 back to 0, and stores the
     * letter in the current column.
     */
    public static void nextLetter() {
        if (currentChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ123456789_- ".length() - 1) {
            currentChar = 0;
        } else {
            currentChar += 1;
        }
        nameChars[nameColumn] = currentChar;
    }

    /**
     * Mirrors nextLetter, wrapping from index 0 to 37.
     */
    public static void previousLetter() {
        if (currentChar == 0) {
            currentChar = "ABCDEFGHIJKLMNOPQRSTUVWXYZ123456789_- ".length() - 1;
        } else {
            currentChar -= 1;
        }
        nameChars[nameColumn] = currentChar;
    }

    /**
     * Column stays within 0 to 2; the current letter is reloaded from the newly selected column so
     * letter stepping continues from it.
     */
    public static void previousColumn() {
        if (nameColumn > 0) {
            nameColumn--;
        }
        currentChar = nameChars[nameColumn];
    }

    public static void nextColumn() {
        if (nameColumn < 2) {
            nameColumn++;
        }
        currentChar = nameChars[nameColumn];
    }
}
