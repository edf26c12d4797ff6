/*
 * Collects the game's static drawing and resource helpers: random numbers, hit tests, a
 * fixed-point step toward a target, outlined and digit-sprite text, and loaders for packed images,
 * sprite sheets and a string table read from the jar. Two text boxes share one layout path:
 * layoutBox stores a string, its bounds and a per-page character count, drawBoxText reveals it
 * character by character into the canvas back buffer, and nextPage/previousPage move between
 * pages, all coordinated through boxState and the shared wrapped flag. A bar transition is driven
 * by startTransition, then one drawTransition per frame until isTransitionDone, then
 * stopTransition. Drawing goes to MainGameCanvas.bufferGraphics, with the screen size taken from
 * metrics[4] and metrics[5], and images load lazily the first time drawSprite needs them.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiHelper {
    static MainGameCanvas screen;

    /**
     * Shared layout numbers set outside this class. Here index 4 and 5 serve as the full-screen
     * clip width and height, 6 as the advance for '_' and the cell width used to centre box text,
     * 7 as the line height, and 8 as the split point for the two-sided transition.
     */
    static int[] metrics = new int[14];

    static boolean ready;
    static boolean musicOn;
    static boolean loaded;

    static Font font;

    /**
     * Seeded from the clock, so sequences differ between runs.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * One stream slot reused by the loaders, each of which opens, reads and closes it within one
     * call, so loads must not overlap.
     */
    static DataInputStream input;
    static ByteArrayInputStream byteInput;

    static DataOutputStream output;
    static ByteArrayOutputStream byteOutput;

    static int stepX;
    static int stepY;
    static int stage;
    static Actor digits;

    public static long elapsedMs;
    public static long lastMs;
    private static int seconds;
    private static int frames;

    private static int ticks;
    public static boolean running = true;
    public static int state;

    public static char[] prompt = {'请', '按', '左', '软', '键', '继', '续'};

    private static StringBuffer firstText = new StringBuffer();
    private static StringBuffer secondText = new StringBuffer();
    public static StringBuffer text = new StringBuffer();
    private static StringBuffer scratch = new StringBuffer();

    private static char[] altChars;
    /**
     * Primary string table with all entries packed end to end in chars; entry i spans offsets[i]
     * up to offsets[i+1], and the alt arrays use the same layout.
     */
    private static char[] chars;
    private static short[] altOffsets;
    private static short[] offsets;

    private static int charCount;
    private static int altCharCount;
    private static int boxCount = 2;
    private static int fieldCount = 9;

    /**
     * Per-box state by field: 0 text length, 1 first character of the current page, 2 characters
     * shown on that page, 3 and 4 the left and top origin, 5 and 6 the pen position, 7 the page
     * index, 8 the width of the last character measured.
     */
    public static int[][] boxState = new int[boxCount][fieldCount];
    /**
     * Characters per page for each box, built by layoutBox and walked by nextPage and
     * previousPage.
     */
    public static int[][] pageBreaks = new int[boxCount][];
    /**
     * Set once the current page has been fully revealed; one flag serves both boxes.
     */
    private static boolean wrapped;

    /**
     * x, y, width and height of each box, four entries per box starting at box times 4.
     */
    public static int[] boxBounds = new int[boxCount << 2];

    public static boolean transitionActive;
    private static int barProgress;
    private static int transitionStep;
    /**
     * Width of each transition bar, kept between 0 and barMax.
     */
    private static byte[] bars;
    private static int barStartX;
    /**
     * Start of the second, mirrored sweep, or -1 when only one sweep is drawn; drawTransition
     * tests it for a positive value.
     */
    private static int barStartX2;
    /**
     * Per-frame change in bar width: -2 shrinks bars that start full, +2 grows bars that start
     * empty.
     */
    private static int barFade;
    private static int barStep;
    private static int barMax = 8;
    private static int barColor;

    public static int mode;

    private static int imageCount = 93;
    /**
     * Image cache indexed by image number; drawSprite loads a missing entry on first use.
     */
    static Image[] images = new Image[imageCount];

    // PNG signature plus IHDR chunk start, and the IEND chunk; both are stripped from the packed image files
    private static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};
    private static byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    private static int sheetCount = 46;
    /**
     * Sprite sheets filled by loadSheet from numbered data files.
     */
    static SpriteData[] sheets = new SpriteData[sheetCount];

    private static DataInputStream openResource(String path) {
        // Uses Class.getResourceAsStream on String's class; the leading slash makes each path
        // absolute within the application's resources.
        return new DataInputStream("a".getClass().getResourceAsStream(path));
    }

    static int randomInt(int bound) {
        // Shifting left then unsigned right clears the sign bit, so for a positive bound the
        // remainder lies in 0 to bound-1.
        return (random.nextInt() << 1 >>> 1) % bound;
    }

    static int randomBetween(int low, int high) {
        // An empty or inverted range yields low; otherwise the result runs from low to high-1,
        // e.g. (3, 7) gives 3 to 6.
        if (low >= high) {
            return low;
        }
        return low + randomInt(high - low);
    }

    static boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh) {
        // Only points strictly inside count, so a point on any edge is outside, and a rectangle
        // with no width or height contains nothing.
        if (rw <= 0 || rh <= 0) {
            return false;
        }
        if (px > rx && px < rx + rw && py > ry && py < ry + rh) {
            return true;
        }
        return false;
    }

    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are inclusive: rectangles that only touch, such as (0,0,10,10) and (10,0,5,5),
        // still count as overlapping.
        if (x1 + w1 >= x2 && x2 + w2 >= x1 && y1 + h1 >= y2 && y2 + h2 >= y1) {
            return true;
        }
        return false;
    }

    private static int abs(int value) {
        return value < 0 ? -value : value;
    }

    // Approximates the distance without a square root and stores a 16.16 fixed-point step toward the target
    static int computeMove(int x1, int y1, int x2, int y2, int speed) {
        // Steps are cleared first so a zero distance leaves the caller with no motion.
        stepX = 0;
        stepY = 0;
        int dx = x2 - x1;
        int dy = y2 - y1;
        int adx = abs(dx);
        int ady = abs(dy);
        int min = adx > ady ? ady : adx;
        // The estimate is roughly max plus 5/16 of min: for dx 30 and dy 40, min is 30 and dist is
        // 70-15-7+1 = 49 against a true 50.
        int dist = adx + ady - (min >> 1) - (min >> 2) + (min >> 4);
        if (dist != 0) {
            // When the target is closer than one step the whole offset is taken, so the mover
            // lands on the target instead of overshooting.
            if (dist < speed) {
                stepX = dx << 16;
                stepY = dy << 16;
            } else {
                // Scales the offset to speed units: with speed 5 and the example above, stepX is
                // 30*327680/49 = 200620 (about 3.06 pixels) and stepY is 267493 (about 4.08).
                stepX = dx * (speed << 16) / dist;
                stepY = dy * (speed << 16) / dist;
            }
        }
        return dist;
    }

    static void fillRect(int x, int y, int w, int h, int color) {
        // The clip stays narrowed to this rectangle afterwards; the other drawing helpers reset it
        // to the full screen before use.
        MainGameCanvas.bufferGraphics.setClip(x, y, w, h);
        MainGameCanvas.bufferGraphics.setColor(color);
        MainGameCanvas.bufferGraphics.fillRect(x, y, w, h);
    }

    static void drawText(Graphics graphics, String str, int x, int y, int anchor, int color) {
        graphics.setColor(color);
        graphics.setFont(font);
        graphics.drawString(str, x, y, anchor);
    }

    static void drawOutlinedText(Graphics graphics, String str, int x, int y, int anchor, int extra, int color) {
        graphics.setColor(color);
        graphics.setFont(font);
        // Eight copies offset by one pixel in each direction draw the outline in the given colour,
        // then the text itself goes on top in black.
        graphics.drawString(str, x - 1, y - 1, anchor);
        graphics.drawString(str, x, y - 1, anchor);
        graphics.drawString(str, x + 1, y - 1, anchor);
        graphics.drawString(str, x - 1, y, anchor);
        graphics.drawString(str, x + 1, y, anchor);
        graphics.drawString(str, x - 1, y + 1, anchor);
        graphics.drawString(str, x, y + 1, anchor);
        graphics.drawString(str, x + 1, y + 1, anchor);
        graphics.setColor(0);
        graphics.drawString(str, x, y, anchor);
    }

    static void updateClock(boolean flag) {
        // Frames count up to 60 and then roll over into one more second, so seconds assumes 60
        // calls per second; ticks counts every call.
        frames = Math.min(60, frames + 1);
        if (frames == 60) {
            frames = 0;
            seconds += 1;
        }
        ticks += 1;
    }

    static int drawNumber(Actor actor, long value, int width, int x, int y, int extra) {
        int cursorX = x;
        // Animation 0 supplies the height that turns y into a top edge, so y acts as the baseline
        // for every digit.
        actor.setAnim(0);
        int top = y - actor.hitH;
        int length;
        int[] values;
        // A negative width uses exactly as many digits as the value has; a fixed width pads with
        // leading zeros, so 7 in width 3 draws 0, 0, 7.
        if (width < 0) {
            length = String.valueOf(value).length();
            values = new int[length];
        } else {
            length = width;
            values = new int[width];
        }
        // Digits are collected least significant first, e.g. 305 gives 5, 0, 3, then drawn from
        // the end so they read 3, 0, 5 left to right, each advancing by its hitW; the return value
        // is the x just past the last digit.
        for (int i = 0; i < length; i++) {
            values[i] = (int) value % 10;
            value /= 10L;
        }
        for (int i = length - 1; i >= 0; i--) {
            actor.setAnim(values[i]);
            actor.animate(cursorX, top);
            cursorX += actor.hitW;
        }
        return cursorX;
    }

    public static void loadText() {
        try {
            // The file holds the long text as a short length plus characters, then two tables,
            // each an int entry count, an int total character count and, per entry, an unsigned
            // short length followed by its characters.
            UiHelper.input = openResource("/res/date/t.dat");
            short length = UiHelper.input.readShort();
            text.delete(0, text.length());
            for (int i = 0; i < length; i++) {
                text.append(UiHelper.input.readChar());
            }
            charCount = UiHelper.input.readInt();
            int charTotal = UiHelper.input.readInt();
            // One extra offset slot holds the end of the last entry, so entry i reads offsets[i]
            // to offsets[i+1].
            offsets = new short[charCount + 1];
            offsets[0] = 0;
            chars = new char[charTotal];
            for (int i = 0; i < charCount; i++) {
                int len = UiHelper.input.readShort() & 0xffff;
                for (int j = 0; j < len; j++) {
                    chars[offsets[i] + j] = UiHelper.input.readChar();
                }
                offsets[i + 1] = (short) (offsets[i] + len);
            }
            altCharCount = UiHelper.input.readInt();
            int altCharTotal = UiHelper.input.readInt();
            altOffsets = new short[altCharCount + 1];
            altOffsets[0] = 0;
            altChars = new char[altCharTotal];
            for (int i = 0; i < altCharCount; i++) {
                int len = UiHelper.input.readShort() & 0xffff;
                for (int j = 0; j < len; j++) {
                    altChars[altOffsets[i] + j] = UiHelper.input.readChar();
                }
                altOffsets[i + 1] = (short) (altOffsets[i] + len);
            }
            UiHelper.input.close();
            UiHelper.input = null;
            // Replace the last 119 characters of the text with the contact block
            String str = text.toString();
            text.delete(0, text.length());
            // Text shorter than 119 characters makes substring throw after the buffer was already
            // emptied, so the catch leaves text blank.
            text.append(str.substring(0, str.length() - 119));
            text.append("示例工作室^客服电话：^000-00000000^客服EMAIL:^support@studio.example^");
        } catch (Exception e) {
            System.out.println("Error! == LoadText");
        }
    }

    public static String getPrimaryText(int index) {
        // Both getters reuse one scratch buffer and return a new String from it; a negative index
        // returns an empty string, and the index must be below the entry count.
        scratch.delete(0, scratch.length());
        if (index < 0) {
            return scratch.toString();
        }
        for (int i = offsets[index]; i < offsets[index + 1]; i++) {
            scratch.append(chars[i]);
        }
        return scratch.toString();
    }

    public static String getAltText(int index) {
        scratch.delete(0, scratch.length());
        if (index < 0) {
            return scratch.toString();
        }
        for (int i = altOffsets[index]; i < altOffsets[index + 1]; i++) {
            scratch.append(altChars[i]);
        }
        return scratch.toString();
    }

    private static void setText(StringBuffer buffer, String s) {
        buffer.delete(0, buffer.length());
        buffer.append(s);
    }

    public static boolean nextPage(int box) {
        // The first call only marks the page as fully shown so drawBoxText draws all of it; a
        // second call moves the start past this page and restarts the reveal, and false means the
        // last page is already showing.
        if (!wrapped) {
            wrapped = true;
            return true;
        }
        if (boxState[box][7] < pageBreaks[box].length - 1) {
            boxState[box][1] += pageBreaks[box][boxState[box][7]];
            boxState[box][7] += 1;
            boxState[box][2] = 0;
            boxState[box][5] = boxState[box][3];
            boxState[box][6] = boxState[box][4];
            wrapped = false;
            return true;
        }
        return false;
    }

    public static boolean previousPage(int box) {
        // Same two-step pattern backwards: the page index drops before its length is subtracted,
        // and the start is clamped at 0.
        if (!wrapped) {
            wrapped = true;
            return true;
        }
        if (boxState[box][7] > 0) {
            boxState[box][7] -= 1;
            boxState[box][1] -= pageBreaks[box][boxState[box][7]];
            boxState[box][1] = Math.max(boxState[box][1], 0);
            boxState[box][2] = 0;
            boxState[box][5] = boxState[box][3];
            boxState[box][6] = boxState[box][4];
            wrapped = false;
            return true;
        }
        return false;
    }

    public static void clearBox(int box) {
        // Box 1 uses the second buffer and any other number the first; a text length of 0 and a
        // null page table mark the box as empty.
        if (box == 1) {
            secondText.delete(0, secondText.length());
        } else {
            firstText.delete(0, firstText.length());
        }
        pageBreaks[box] = null;
        boxState[box][0] = 0;
        MainGameCanvas.clearKeyState();
    }

    public static void layoutBox(int box, String text, int x, int y, int w, int h) {
        if (box == 0) {
            setText(firstText, text);
        } else {
            setText(secondText, text);
        }
        boxBounds[box << 2] = x;
        boxBounds[(box << 2) + 1] = y;
        boxBounds[(box << 2) + 2] = w;
        boxBounds[(box << 2) + 3] = h;
        boxState[box][0] = text.length();
        boxState[box][1] = 0;
        boxState[box][2] = 0;
        // The origin adds half the space left over by whole cells: width 100 with cell width 12
        // leaves 4, so text starts 2 pixels in.
        boxState[box][3] = x + (w % metrics[6] >> 1);
        boxState[box][4] = y + (h % metrics[7] >> 1);
        boxState[box][5] = boxState[box][3];
        boxState[box][6] = boxState[box][4];
        boxState[box][7] = 0;
        // Simulate the layout to record how many characters fit on each page
        int count = boxState[box][0];
        int curX = boxState[box][3];
        int curY = boxState[box][4];
        int maxX = x + w;
        int maxY = y + h;
        int lineLen = 0;
        Stack stack = new Stack();
        for (int i = 0; i < count; i++) {
            char ch = text.charAt(i);
            lineLen += 1;
            int cw = font.charWidth(ch);
            // A character that would cross the right margin, or a '^', ends the line; closing
            // punctuation instead hangs past the margin so it never starts a line.
            if (curX >= maxX - cw || isBreakMark(ch)) {
                if (isPunctuation(ch)) {
                    curX += cw;
                } else if (curY + (metrics[7] << 1) >= maxY) {
                    if (!isBreakMark(ch)) {
                        i--;
                        lineLen--;
                    }
                    stack.push(new Integer(lineLen));
                    curX = boxState[box][3];
                    curY = boxState[box][4];
                    lineLen = 0;
                } else {
                    // Otherwise wrap to a new line; '_' adds a fixed gap and '^' takes no width.
                    curY += metrics[7];
                    curX = boxState[box][3];
                    if (isSpaceMark(ch)) {
                        curX += metrics[6];
                    } else if (!isBreakMark(ch)) {
                        curX += cw;
                    }
                }
            } else if (isSpaceMark(ch)) {
                curX += metrics[6];
            } else if (curX != boxState[box][3] || !isPunctuation(ch)) {
                curX += cw;
            }
        }
        // The final, possibly partial page is pushed after the loop; popping from the last slot
        // down leaves pageBreaks in reading order.
        stack.push(new Integer(lineLen));
        pageBreaks[box] = new int[stack.size()];
        for (int i = pageBreaks[box].length - 1; i >= 0; i--) {
            pageBreaks[box][i] = ((Integer) stack.pop()).intValue();
        }
        // Cleared so the first page of the new text starts unrevealed.
        wrapped = false;
    }

    private static boolean isPunctuation(char ch) {
        if (ch != '、' && ch != ',' && ch != '。' && ch != '!' && ch != '！' && ch != '，' && ch != '?' && ch != '？') {
            return false;
        }
        return true;
    }

    private static boolean isBreakMark(char ch) {
        if (ch == '^') {
            return true;
        }
        return false;
    }

    private static boolean isSpaceMark(char ch) {
        if (ch == '_') {
            return true;
        }
        return false;
    }

    public static void showBox(int box, int color, boolean flag) {
        // The clip is reset to the whole screen before and after, because the text drawing relies
        // on it and fillRect or drawSprite may have narrowed it.
        MainGameCanvas.bufferGraphics.setClip(0, 0, metrics[4], metrics[5]);
        drawBoxText(box, color, flag);
        MainGameCanvas.bufferGraphics.setClip(0, 0, metrics[4], metrics[5]);
    }

    public static int drawBoxText(int box, int color, boolean flag) {
        int boundX = boxBounds[box << 2];
        int boundY = boxBounds[(box << 2) + 1];
        int boundW = boxBounds[(box << 2) + 2];
        int boundH = boxBounds[(box << 2) + 3];
        StringBuffer buffer = box == 0 ? firstText : secondText;
        MainGameCanvas.bufferGraphics.setFont(font);
        MainGameCanvas.bufferGraphics.setColor(color);
        // Once the page is marked revealed, the call draws the whole page at once.
        if (wrapped) {
            flag = false;
        }
        boxState[box][5] = boxState[box][3];
        boxState[box][6] = boxState[box][4];
        int end;
        // Without the reveal flag every remaining character is tried and the loop stops at the
        // page end; with it, one more character than last time is drawn, so repeated calls type
        // the page out.
        if (!flag) {
            end = boxState[box][0];
        } else if (wrapped) {
            end = boxState[box][1] + boxState[box][2];
        } else {
            end = Math.min(boxState[box][1] + boxState[box][2] + 1, boxState[box][0]);
        }
        boxState[box][2] = 0;
        // Layout is recomputed from the page start on every call, with field 2 recounting how many
        // characters were placed.
        for (int i = boxState[box][1]; i < end; i++) {
            char ch = buffer.charAt(i);
            boxState[box][2] += 1;
            boxState[box][8] = font.charWidth(ch);
            // Placement follows the same rules as layoutBox, so page lengths agree with
            // pageBreaks.
            if (boxState[box][5] < boundX + boundW - boxState[box][8] && !isBreakMark(ch)) {
                if (isSpaceMark(ch)) {
                    boxState[box][5] += metrics[6];
                } else if (boxState[box][5] != boxState[box][3] || !isPunctuation(ch)) {
                    // Characters wholly off-screen are skipped but still advance the pen.
                    if (rectsOverlap(boxState[box][5], boxState[box][6], boxState[box][8], metrics[7], 0, 0, metrics[4], metrics[5])) {
                        MainGameCanvas.bufferGraphics.drawChar(ch, boxState[box][5], boxState[box][6], Graphics.TOP | Graphics.LEFT);
                    }
                    boxState[box][5] += boxState[box][8];
                }
            } else if (isPunctuation(ch)) {
                boxState[box][5] += boxState[box][8];
            } else {
                // When another line would not fit the page is complete; an ordinary character is
                // not counted, so it begins the next page.
                if (boxState[box][6] + (metrics[7] << 1) >= boundY + boundH) {
                    wrapped = true;
                    if (!isBreakMark(ch)) {
                        boxState[box][2] -= 1;
                    }
                    break;
                }
                boxState[box][5] = boxState[box][3];
                boxState[box][6] += metrics[7];
                if (isSpaceMark(ch)) {
                    boxState[box][5] += metrics[6];
                } else if (!isBreakMark(ch)) {
                    if (rectsOverlap(boxState[box][5], boxState[box][6], boxState[box][8], metrics[7], 0, 0, metrics[4], metrics[5])) {
                        MainGameCanvas.bufferGraphics.drawChar(ch, boxState[box][5], boxState[box][6], Graphics.TOP | Graphics.LEFT);
                    }
                    boxState[box][5] += boxState[box][8];
                }
            }
            // Reaching the last character of the text also marks the page as revealed.
            if (i == boxState[box][0] - 1) {
                wrapped = true;
            }
        }
        // Returns how many characters were placed on this page.
        return boxState[box][2];
    }

    public static final void startTransition(int kind, boolean fadeIn, int startX, int startY) {
        transitionActive = true;
        barProgress = 0;
        transitionStep = 2;
        barColor = 0;
        // Kind 0 sweeps 30 bars from the left edge rightward 8 pixels apart, kind 1 from the right
        // edge leftward, kind 2 runs 15 bars in from both edges, and kind 3 runs 15 bars outward
        // both ways from metrics[8].
        switch (kind) {
            case 0:
                bars = new byte[30];
                barStartX = 4;
                barStartX2 = -1;
                barStep = barMax;
                break;
            case 1:
                bars = new byte[30];
                barStartX = metrics[4] - 4;
                barStartX2 = -1;
                barStep = -barMax;
                break;
            case 2:
                bars = new byte[15];
                barStartX = 4;
                barStartX2 = metrics[4] - 4;
                barStep = -barMax;
                break;
            case 3:
                bars = new byte[15];
                barStartX = metrics[8] - 4;
                barStartX2 = metrics[8] + 4;
                barStep = barMax;
                break;
        }
        // With fadeIn the bars start full width and shrink to reveal the screen; otherwise they
        // start at zero and grow to cover it.
        if (fadeIn) {
            for (int i = 0; i < bars.length; i++) {
                bars[i] = (byte) barMax;
            }
            barFade = -2;
        } else {
            for (int i = 0; i < bars.length; i++) {
                bars[i] = 0;
            }
            barFade = 2;
        }
    }

    public static final void drawTransition() {
        if (!transitionActive) {
            return;
        }
        if (!isTransitionDone()) {
            MainGameCanvas.bufferGraphics.setClip(0, 0, metrics[4], metrics[5]);
            // Bars up to barProgress change width this frame, and barProgress grows by 2 per
            // frame, so the effect ripples along the row.
            for (int i = barProgress; i >= 0; i--) {
                if (i <= bars.length - 1) {
                    bars[i] = (byte) Math.max(0, Math.min(barMax, bars[i] + barFade));
                }
            }
            for (int i = 0; i < bars.length; i++) {
                if (barStartX2 > 0) {
                    // Each bar is centred on its slot by subtracting half its width; the paired
                    // branch mirrors the row from the second start.
                    fillRect(barStartX - barStep * i - (bars[i] >> 1), 0, bars[i], metrics[5], barColor);
                    fillRect(barStartX2 + barStep * i - (bars[i] >> 1), 0, bars[i], metrics[5], barColor);
                } else {
                    fillRect(barStartX + barStep * i - (bars[i] >> 1), 0, bars[i], metrics[5], barColor);
                }
            }
            barProgress += transitionStep;
        }
    }

    public static final boolean isTransitionDone() {
        if (!transitionActive) {
            return true;
        }
        // Only the last bar is checked since it starts changing last: bar 29 begins once
        // barProgress reaches 30 on the 16th frame and hits its limit after four steps of 2, so a
        // 30-bar transition ends after 19 frames and a 15-bar one after 11.
        if ((barFade < 0 && bars[bars.length - 1] <= 0) || (barFade > 0 && bars[bars.length - 1] >= barMax)) {
            return true;
        }
        return false;
    }

    public static final void stopTransition() {
        // While inactive, isTransitionDone reports true and drawTransition draws nothing.
        transitionActive = false;
        bars = null;
    }

    public static void loadImage(int index) {
        // Load failures are ignored and leave the slot null.
        try {
            // Image 64 is read as an ordinary PNG file; every other number comes from a packed
            // body file.
            if (index == 64) {
                images[index] = Image.createImage("/res/date/64.png");
            } else {
                input = openResource("/res/date/p" + index + ".dat");
                // Rebuild a complete PNG from the stored body
                byte[] bs = new byte[input.readInt()];
                System.arraycopy(pngHeader, 0, bs, 0, pngHeader.length);
                // Reads the stored body straight after the 16 header bytes and stops short of the
                // 12-byte trailer slot; the length read first is the whole rebuilt PNG size, so a
                // count of 100 copies 72 body bytes.
                input.readFully(bs, 16, bs.length - 16 - pngTrailer.length);
                input.close();
                // The trailer goes in last so it lands at the very end of the buffer.
                System.arraycopy(pngTrailer, 0, bs, bs.length - pngTrailer.length, pngTrailer.length);
                images[index] = Image.createImage(bs, 0, bs.length);
            }
        } catch (Exception e) {
        }
    }

    static void releaseImages() {
        // Clears every cached image so memory can be reclaimed; drawSprite reloads each one on
        // demand.
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
            System.gc();
        }
    }

    public static void loadSheet(int index) {
        try {
            // Sheet files are named by number alone, and SpriteData reads its own format from the
            // stream.
            input = openResource("/res/date/" + index + ".dat");
            sheets[index] = new SpriteData();
            sheets[index].load(input);
            input.close();
            input = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isOdd(int value) {
        if ((value & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws one w by h region of a cached image at baseX+offX, baseY+offY, optionally rotated or
     * mirrored, by clipping to the destination and drawing the whole image shifted so the region
     * lands there.
     */
    static void drawSprite(int baseX, int baseY, int offX, int offY, int srcX, int srcY, int w, int h, int flags, int imageIndex, boolean flipX) {
        if (images[imageIndex] == null) {
            loadImage(imageIndex);
        }
        int transform = 0;
        boolean odd = isOdd(flags);
        int rotation;
        // Bit 0 marks a mirrored frame; bits 2, 3 and 4 pick a quarter, half or three-quarter
        // turn, and the mirror bit swaps the 90 and 270 choices.
        if ((flags & 0x4) != 0) {
            rotation = odd ? 90 : 270;
        } else if ((flags & 0x8) != 0) {
            rotation = 180;
        } else if ((flags & 0x10) != 0) {
            rotation = odd ? 270 : 90;
        } else {
            rotation = 0;
        }
        boolean flipped = isOdd(flags);
        int tx = srcX;
        int ty = srcY;
        int tw = w;
        int th = h;
        int width = images[imageIndex].getWidth();
        int height = images[imageIndex].getHeight();
        // flipX mirrors the whole sprite around baseX, so it toggles the frame's own mirroring.
        if (flipX) {
            flipped = !flipped;
        }
        // Map the source rectangle into the rotated image's coordinates
        switch (rotation) {
            case 0:
                break;
            case 90:
                // Example: in a 100 by 50 image the region at (10,5) of size 20 by 8 becomes
                // (5,70) of size 8 by 20 in an image now 50 wide.
                ty = width - (srcX + w);
                tx = srcY;
                tw = h;
                th = w;
                width = height;
                transform = 90;
                break;
            case 180:
                tx = width - (srcX + w);
                ty = height - (srcY + h);
                transform = 180;
                break;
            case 270:
                tx = height - (srcY + h);
                ty = srcX;
                tw = h;
                th = w;
                width = height;
                transform = 270;
                break;
        }
        srcX = tx;
        srcY = ty;
        w = tw;
        h = th;
        if (flipped) {
            // 0x2000 is the DirectGraphics horizontal flip bit, combined with any rotation; the
            // region is reflected within the current width, so the example moves to x 50-(5+8) =
            // 37.
            transform |= 0x2000;
            srcX = width - (srcX + w);
        }
        int destX;
        if (flipX) {
           // Mirrored sprites extend left of baseX, so the offset is measured from the region's
           // far edge.
           destX = baseX - (offX + w);
        } else {
            destX = baseX + offX;
        }
        int destY = baseY + offY;
        MainGameCanvas.bufferGraphics.setClip(0, 0, metrics[4], metrics[5]);
        // Nothing is drawn when the destination lies wholly off-screen.
        if (!rectsOverlap(0, 0, metrics[4], metrics[5], destX, destY, w, h)) {
            return;
        }
        MainGameCanvas.bufferGraphics.clipRect(destX, destY, w, h);
        // Untransformed frames use plain Graphics; anything rotated or flipped goes through the
        // DirectGraphics extension with the combined transform.
        if (transform == 0) {
            MainGameCanvas.bufferGraphics.drawImage(images[imageIndex], destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
        } else {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(MainGameCanvas.bufferGraphics);
            directGraphics.drawImage(images[imageIndex], destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT, transform);
        }
        // The clip is restored to the whole screen for the next caller.
        MainGameCanvas.bufferGraphics.setClip(0, 0, metrics[4], metrics[5]);
    }
}
