/*
 * Holds the one active modal dialog and draws it, along with the game's bitmap-font text,
 * image-strip numbers, frames, cooldown pies and small HUD sprites; most positions assume a 320 by
 * 240 screen. Each static show method sets mode, widgets, options and a mode-specific layout
 * array. The game then calls drawTip each frame, which runs update for input and timing and then
 * paint; both switch on mode, and reset clears the state. loadFont fills the glyph tables.
 * toCharIndices turns a string into glyph indices, and drawChars and drawGlyph plot those glyphs
 * pixel by pixel with a 12-entry row palette.
 */
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Dialog state is static, so the show methods work without an instance; drawing uses instance
 * fields such as the font tables, the palettes and the game reference.
 */
public final class DialogManager
{
    /**
     * Game used to resume a waiting script when a text panel closes, to pass list choices to the
     * current screen and to draw item icons.
     */
    public Game game;
    /**
     * Strings of the active dialog: the item list for modes 4 and 5, or a one-element array
     * holding the header or speaker name for modes 1 and 2.
     */
    public static String[] options = null;

    /**
     * Glyph indices for each entry of options, built by toCharIndices when a list opens; paint and
     * the width measurements read these instead of the strings.
     */
    public static short[][] optionChars;

    /**
     * The single Widget that renders the dialog's text; every show method replaces it with a
     * one-element array.
     */
    public static Widget[] widgets = null;

    /**
     * Mode-specific positions and counters. What each slot means depends on which show method
     * built it, so update and paint read it only under the matching mode.
     */
    public static short[] layout = null;

    /**
     * Active dialog kind, -1 for none: 0 timed message, 1 tip, 2 text panel with speaker, 3 text
     * box, 4 option list, 5 scrolling choice list, 6 centered popup. paint also accepts 7 and
     * draws it like 4.
     */
    public static byte mode = -1;

    /**
     * Identifier passed back with the selected row to currentScreen.onMenuChoice when a mode 5
     * choice is confirmed; mode 4 sets it too.
     */
    public static byte menuId = 0;

    /**
     * Horizontal scroll, in pixels, of the selected mode 5 row when its text is wider than the
     * row; it is reset to 0 whenever the selection moves.
     */
    public static int marqueeOffset;
    /**
     * Pixel offset of the selected row within the full mode 5 list, at 28 pixels per row; only the
     * scroll bar reads it, to place the thumb.
     */
    public static int pos;
    /**
     * Colors for drawScrollBar: outlines, thumb and end marks, and track fill.
     */
    public int scrollBorderColor = -16777168;
    public int scrollThumbColor = -16429991;
    public int scrollTrackColor = 12559993;
    // x/y direction pairs for the eight cooldown pie segments
    private static byte[] pieDirections = {
        1, -1, 1, 0, 1, 1, 0, 1, -1, 1,
        -1, 0, -1, -1, 0, -1
    };

    /**
     * Glyph palettes hold one color per pixel row of a 12-row glyph, from top to bottom; drawChars
     * picks one by palette number, and the bitmap methods reuse goldColors, whiteColors and
     * orangeColors.
     */
    public int[] goldColors = {
        15327782, 15327782, 15327782, 15258371, 15258371, 250459935, 250459935, 15768605, 15895065, 15895065,
        15895065, 15895065
    };

    public int[] whiteColors =
    {
        16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215
    };
    public int[] orangeColors =
    {
        16772581, 16770265, 16767433, 16763830, 16759969, 16755850, 16751219, 16742724, 16746843, 16742724, 16738863, 16732172
    };
    public int[] redColors =
    {
        16711680, 16711680, 16711680, 16711680, 16711680, 16711680, 16711680, 16711680, 16711680, 16711680, 16711680, 16711680
    };
    public int[] gradientColors =
    {
        14090227, 14090227, 14090227, 12386294, 10158078, 7600127, 4845311, 2090735, 56830, 51174, 51174, 51174
    };
    public int[] blackColors =
    {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Masks for pixel columns 0 to 7 of a font byte, most significant bit first.
     */
    public byte[] bitMasks =
    {
        (byte)0x80, 64, 32, 16, 8, 4, 2, 1
    };
    /**
     * Scratch buffer used only to count the digits of a number; drawDigitImage empties it right
     * after measuring.
     */
    public static StringBuffer digitBuffer;
    /**
     * Glyph bitmaps, 24 bytes per glyph (12 rows of two bytes), indexed by the values
     * toCharIndices produces.
     */
    public byte[] fontData;
    /**
     * Per-row lists of glyph numbers for double-byte characters; entry [row][k] belongs to the
     * k-th code in that row's span of charCodes. Rows read with length zero stay null.
     */
    public short[][] charTable;
    /**
     * Second-byte codes, minus 161, of the font's double-byte characters, stored as consecutive
     * spans, one span per row.
     */
    public short[] charCodes;
    /**
     * Start of each row's span in charCodes; a span ends at the next row's start, or at the end of
     * the array for the last row.
     */
    public short[] rowStarts;
    /**
     * Raw byte blocks read by loadResourceData, one array per block in file order; null after
     * releaseResourceData.
     */
    public byte[][] resourceData;

    public DialogManager(Game game)
    {
        this.game = game;
    }

    /**
     * Opens mode 0: a single-line message centered horizontally at y 140 that closes after the
     * given number of updates or on a key press.
     */
    public static void showTimedMessage(String message, int duration)
    {
        mode = 0;
        widgets = new Widget[1];
        widgets[0] = new Widget(1, 310, 200, -16777216, -16777216, -3874, 3);
        widgets[0].setText(message, false);
        // Slots are text x, text y and remaining update count. Shift binds looser than minus, so x
        // is (320 - textWidth) / 2; a 100-pixel message starts at x 110.
        layout = new short[]
        {
            (short)(320 - widgets[0].textWidth >> 1), 140, (short)duration
        };
    }

    /**
     * Opens mode 6: a box of the given size centered on screen with its text also centered. With
     * autoClose false the widget is told not to close itself.
     */
    public static void showCenteredPopup(String message, int width, int height, int color, boolean autoClose)
    {
        mode = 6;
        widgets = new Widget[1];
        widgets[0] = new Widget(0, width, height, color | 0xff000000, color | 0xff000000, 1654360, 2, 0);
        widgets[0].setText(message, true);
        if(!autoClose)
            widgets[0].autoClose = false;
        // Slots 0-1 place the text and slots 2-5 the frame box. For a 200 by 100 box the frame
        // sits at 60, 70, and paint grows it by 10 pixels on every side.
        layout = new short[]
        {
            (short)(320 - widgets[0].textWidth >> 1), (short)(240 - widgets[0].textHeight >> 1), (short)(320 - width >> 1), (short)(240 - height >> 1), (short)width, (short)height
        };
    }

    /**
     * Opens mode 3: a text box drawn at x, y with no frame of its own; width and height only size
     * the widget.
     */
    public static void showTextBox(String header, String message, int x, int y, int width, int height, int color, boolean autoClose)
    {
        mode = 3;
        widgets = new Widget[1];
        widgets[0] = new Widget(0, width, height, color | 0xff000000, color | 0xff000000, 16444329, 2);
        // With a header, the widget gets one string: the header wrapped in the widget's inline
        // style codes, a newline, then the message.
        if(header != null)
            widgets[0].setText(new StringBuffer().append("`cfffc00`sH").append(header).append("`d\n").append(message).toString(), false);
        else
            widgets[0].setText(message, false);
        if(!autoClose)
            widgets[0].autoClose = false;
        layout = new short[]
        {
            (short)x, (short)y
        };
    }

    /**
     * Opens mode 1, a tip at x, y. The header goes into options[0], but paint for mode 1 draws
     * only the widget.
     */
    public static void setTip(String header, String message, int x, int y, int width, int height, int color, boolean autoClose)
    {
        mode = 1;
        options = new String[]
        {
            header
        };
        widgets = new Widget[1];
        widgets[0] = new Widget(2, width, height, color | 0xff000000, color | 0xff000000, 16444329, 0);
        widgets[0].setText(message, false);
        if(!autoClose)
            widgets[0].autoClose = false;
        layout = new short[]
        {
            (short)x, (short)y
        };
    }

    /**
     * Same as setTip, but gives the widget a footer before its text is set.
     */
    public static void setTitledTip(String header, String message, String footer, int x, int y, int width, int height, int color, boolean autoClose)
    {
        mode = 1;
        options = new String[]
        {
            header
        };
        widgets = new Widget[1];
        widgets[0] = new Widget(2, width, height, color | 0xff000000, color | 0xff000000, 16444329, 0);
        widgets[0].setFooter(footer, false);
        widgets[0].setText(message, false);
        if(!autoClose)
            widgets[0].autoClose = false;
        layout = new short[]
        {
            (short)x, (short)y
        };
    }

    /**
     * Opens mode 2: a full-width dialogue panel on the bottom edge of the screen with a speaker
     * tab and an optional portrait. The widget's update decides when it closes.
     */
    public static void showTextPanel(String title, String bodyText, int iconId)
    {
        mode = 2;
        options = new String[]
        {
            title
        };
        widgets = new Widget[1];
        // The tab height is one text line plus 4; the body holds two lines plus 4, and the panel
        // adds 16. With a 12-pixel font the body is 28, the panel 44, and its top at y 196.
        int frameHeight = DrawUtil.fontHeight + 4;
        int textHeight;
        int totalHeight = (textHeight = DrawUtil.fontHeight * 2 + 4) + 16;
        int y = 240 - totalHeight;
        widgets[0] = new Widget(1, 300, textHeight, 0, -16777216, -332887, 2, 4);
        widgets[0].setText(bodyText, false);
        widgets[0].setMode(1);
        // Slots: text x 10, text y at panel top + 8, panel x 0, panel y, width 320, panel height,
        // portrait id, tab height.
        layout = new short[]
        {
            10, (short)(y + 8), 0, (short)y, 320, (short)totalHeight, (short)iconId, (short)frameHeight
        };
        // A non-negative id loads the image /h/<id>.png into Game.portraitImage.
        if(layout[6] > -1)
            Game.portraitImage = Game.loadImage(new StringBuffer().append("/h/").append(layout[6]).append(".png").toString());
    }

    /**
     * Opens mode 4: a centered list with 20-pixel rows. update passes the confirmed row to
     * ShopDialog.selectItem or calls ShopDialog.dismiss, then closes the list.
     */
    public static void showOptionList(String dialogTitle, String items[], int selectedIndex, int id)
    {
        mode = 4;
        menuId = (byte)id;
        layout = new short[6];
        layout[3] = 0;
        options = items;
        int count;
        // Every item is converted once, so optionChars[i] lines up with options[i].
        optionChars = new short[count = options == null ? 0 : options.length][];
        for(int i = 0; i < count; i++)
            optionChars[i] = Game.dialogManager.toCharIndices(items[i]);

        // Slot 3 ends up as the widest item plus 4 pixels, the shared width of all rows.
        for(int i = 0; i < count; i++)
        {
            int itemWidth = DrawUtil.measureChars(optionChars[i]);
            if(layout[3] < itemWidth + 4)
                layout[3] = (short)(itemWidth + 4);
        }

        widgets = new Widget[1];
        widgets[0] = new Widget(0, 256, 0, 16259353, -16777216, -12224103, 5);
        if(widgets[0] != null)
        {
            if(dialogTitle != null)
                widgets[0].setText(dialogTitle, true);
            else
                widgets[0].setText("", true);
            // Slots: selection, title x, title y, row width, row x, first row y.
            layout[0] = (short)selectedIndex;
            layout[1] = (short)(0 + (320 - widgets[0].textWidth >> 1));
            // The title plus 20 pixels per item is centered vertically. With a 20-pixel title and
            // 5 items, (240 - 120) >> 1 puts the title at y 60 and the first row at 80.
            layout[2] = (short)(0 + (240 - ((dialogTitle != null ? widgets[0].textHeight : 0) + options.length * 20) >> 1));
            layout[4] = (short)(0 + (320 - layout[3] >> 1));
            layout[5] = (short)(layout[2] + (dialogTitle != null ? widgets[0].textHeight : 0));
        }
    }

    /**
     * Opens mode 5: a framed choice list of 28-pixel rows showing at most four at once, with a
     * scroll bar when there are more; it also sets Game.menuOpen. Confirming calls
     * currentScreen.onMenuChoice(id, row) and cancelling calls currentScreen.cancel; neither
     * closes the list here.
     */
    public static void showChoice(String dialogTitle, String items[], int width, int id, boolean flag)
    {
        Game.menuOpen = true;
        mode = 5;
        menuId = (byte)id;
        layout = new short[17];
        layout[3] = 0;
        options = items;
        int count;
        optionChars = new short[count = options == null ? 0 : options.length][];
        for(int i = 0; i < count; i++)
            optionChars[i] = Game.dialogManager.toCharIndices(items[i]);

        // Four rows are visible when there are more than four items; otherwise all of them are.
        int visibleRows = 4;
        boolean needScroll = false;
        if(count > 4)
            needScroll = true;
        else
            visibleRows = count;
        // Padding grows by 6 when a scroll bar is needed, leaving room for it inside the frame.
        // Width 200 with scrolling gives padding 14 and rows at most 172 wide.
        int sidePadding = 8 + (needScroll ? 6 : 0);
        int listWidth = width - sidePadding * 2;
        widgets = new Widget[1];
        widgets[0] = new Widget(0, listWidth, 0, -16777216, -16777216, -4396560, 4 | (flag ? 1 : 0));
        if(dialogTitle != null)
            widgets[0].setText(dialogTitle, true);
        else
            widgets[0].setText("", true);
        widgets[0].showBorder = false;

        for(int i = 0; i < count; i++)
        {
            int itemWidth = DrawUtil.measureChars(optionChars[i]);
            if(layout[3] < itemWidth + 4)
                layout[3] = (short)(itemWidth + 4);
        }

        // Row width is the larger of the widest item plus 4 and the title width, capped at
        // listWidth; longer items are scrolled by paint.
        int titleWidth = widgets[0].textWidth;
        if(layout[3] < titleWidth)
            layout[3] = (short)titleWidth;
        if(layout[3] > listWidth)
            layout[3] = (short)listWidth;
        short boxWidth = layout[3];
        // Height counts only the visible rows plus the title widget's height.
        int boxHeight = 28 * (count > visibleRows ? visibleRows : count) + widgets[0].textHeight;
        int x = 320 - layout[3] >> 1;
        int y = 240 - boxHeight >> 1;
        // Slots: 0 selection, 1 title x, 2 box top, 3 row width, 4 row x, 5 first row y, 6-9 frame
        // x, y, width, height (the box grown by the padding and by 8 pixels vertically), 10 scroll
        // flag, 11 bar height, 12 list height, 13 scroll step, 14 visible rows, 15 first visible
        // row, 16 row height.
        layout[0] = 0;
        layout[1] = (short)(320 - widgets[0].textWidth >> 1);
        layout[2] = (short)y;
        layout[16] = 28;
        layout[4] = (short)(320 - layout[3] >> 1);
        layout[5] = (short)(layout[2] + 1 + (dialogTitle != null ? widgets[0].textHeight : 0));
        layout[6] = (short)(x - sidePadding);
        layout[7] = (short)(y - 8);
        layout[8] = (short)(boxWidth + sidePadding * 2);
        layout[9] = (short)(boxHeight + 16);
        layout[10] = (short)(needScroll ? 1 : 0);
        layout[11] = (short)(-2 + 28 * visibleRows);
        layout[12] = (short)(28 * count);
        layout[13] = 28;
        layout[14] = (short)visibleRows;
        layout[15] = 0;
        // The scroll bar thumb starts at the top, matching selection 0.
        pos = 0;
    }

    /**
     * Closes whatever dialog is active; update and paint then do nothing until a show method runs.
     * Game flags such as dialogOpen are left to the callers.
     */
    public static void reset()
    {
        mode = -1;
        options = null;
        optionChars = null;
        widgets = null;
        layout = null;
    }

    /**
     * Input and timers are handled before drawing, so a dialog that update closes is not painted
     * in the same frame.
     */
    public final void drawTip(Graphics g)
    {
        update();
        paint(g);
    }

    /**
     * Advances the active dialog by one frame and handles its keys. Returns the selection as it
     * was before this frame's keys for modes 4 and 5, and -1 for every other mode.
     */
    public final short update()
    {
        short selectIndex = -1;
        switch(mode)
        {
        case 0: // '\0'
            // Counts down the ticks stored by showTimedMessage. With duration 3 the count goes 2,
            // 1, 0, -1, and the message closes on the fourth update unless a key matching 65568
            // comes first.
            layout[2]--;
            if(Game.isKeyPressed(65568) || layout[2] < 0)
            {
                Game.clearKeys();
                Game.dialogOpen = false;
                Game.inPopup = false;
                reset();
            }
            break;

        case 1: // '\001'
            widgets[0].update();
            break;

        case 2: // '\002'
            // Mode 2 closes when its widget's update returns true. reset runs first, but the Game
            // flags below are separate and are still checked.
            if(widgets[0].update())
            {
                Game.clearKeys();
                reset();
                // For these two dialog types the popup ends too and, if a script was waiting, it
                // resumes; other types only clear dialogOpen.
                if(Game.dialogType == -300 || Game.dialogType == -101)
                {
                    Game.dialogOpen = false;
                    Game.inPopup = false;
                    if(Game.pendingAction)
                    {
                        Game.pendingAction = false;
                        game.resumeScript();
                    }
                } else
                {
                    Game.dialogOpen = false;
                }
            }
            break;

        case 3: // '\003'
            widgets[0].update();
            break;

        case 4: // '\004'
            // Masks 16388 and 33024 move the selection back and forward with wrap-around: back
            // from row 0 goes to the last row, forward from the last row goes to 0.
            selectIndex = layout[0];
            if(Game.isKeyPressed(16388))
            {
                layout[0]--;
                if(layout[0] < 0)
                    layout[0] = (short)(options.length - 1);
            } else
            if(Game.isKeyPressed(33024))
            {
                layout[0]++;
                if(layout[0] >= options.length)
                    layout[0] = 0;
            } else
            if(Game.isKeyPressed(65568) || Game.isKeyPressed(131072))
            {
                // Mask 65568 or 131072 hands the row to ShopDialog and closes the list; mask
                // 262144 dismisses it instead.
                Game.clearKeys();
                ShopDialog.selectItem(layout[0]);
                reset();
            } else
            if(Game.isKeyPressed(262144))
            {
                ShopDialog.dismiss();
                reset();
            }
            break;

        case 5: // '\005'
            // The window of rows [layout[15], layout[15] + layout[14]) follows the selection so
            // the selected row stays visible, and pos tracks the selected row's pixel offset for
            // the scroll bar.
            selectIndex = layout[0];
            if(Game.isKeyPressed(16388))
            {
                if(options != null)
                {
                    // With 6 items and 4 visible, stepping back from row 0 selects row 5, sets the
                    // first visible row to 2, and sets pos to 168 - 28 = 140.
                    pos -= layout[13];
                    if(pos < 0)
                        pos = layout[12] - layout[13];
                    layout[0]--;
                    if(layout[0] < 0)
                    {
                        layout[0] = (short)(options.length - 1);
                        layout[15] = (short)(layout[0] - (layout[14] - 1));
                    }
                    if(layout[0] >= 0 && layout[0] < layout[15])
                    {
                        layout[15] = layout[0];
                        if(layout[15] < 0)
                            layout[15] = 0;
                    }
                    marqueeOffset = 0;
                }
            } else
            if(Game.isKeyPressed(33024))
            {
                if(options != null)
                {
                    // Stepping forward from row 5 makes pos 168; 168 + 28 exceeds 168, so pos and
                    // the selection both wrap to 0 and the window returns to the top.
                    pos += layout[13];
                    if(pos + layout[13] > layout[12])
                        pos = 0;
                    layout[0]++;
                    if(layout[0] >= options.length)
                    {
                        layout[0] = 0;
                        layout[15] = 0;
                    }
                    // When the selection passes the bottom of the window, the window slides so
                    // that row is the last one visible; moving from row 3 to 4 with 4 visible
                    // makes the first visible row 1.
                    if(layout[0] - layout[15] > layout[14] - 1)
                        layout[15] = (short)(layout[0] - (layout[14] - 1));
                    marqueeOffset = 0;
                }
            } else
            if(Game.isKeyPressed(65568) || Game.isKeyPressed(131072))
            {
                Game.clearKeys();
                // The choice goes to the current screen together with menuId; this method does not
                // reset the list.
                game.currentScreen.onMenuChoice(menuId, layout[0]);
            } else
            if(Game.isKeyPressed(262144))
            {
                Game.clearKeys();
                game.currentScreen.cancel();
            }
            break;

        case 6: // '\006'
            widgets[0].update();
            break;
        }
        return selectIndex;
    }

    /**
     * Draws the active dialog for the current mode; mode -1 and unknown values draw nothing.
     */
    public final void paint(Graphics g)
    {
        switch(mode)
        {
        default:
            break;

        case 0: // '\0'
            // The frame extends 10 pixels around the text on each side.
            drawFrame(g, 1, layout[0] - 10, layout[1] - 10, widgets[0].textWidth + 20, widgets[0].textHeight + 20, -1);
            Animation.resetClip(g);
            widgets[0].paint(g, layout[0], layout[1]);
            break;

        case 3: // '\003'
            widgets[0].paint(g, layout[0], layout[1]);
            break;

        case 6: // '\006'
            drawFrame(g, 2, layout[2] - 10, layout[3] - 10, layout[4] + 20, layout[5] + 20, 2653542);
            Animation.resetClip(g);
            widgets[0].paint(g, layout[0], layout[1]);
            break;

        case 1: // '\001'
            widgets[0].paint(g, layout[0], layout[1]);
            break;

        case 2: // '\002'
            paintDialogue(g);
            break;

        case 4: // '\004'
        case 7: // '\007'
            Animation.resetClip(g);
            widgets[0].paint(g, layout[1], layout[2]);
            // Each item gets a 20-pixel row. Only the selected row is boxed, 10 pixels wider on
            // each side, and drawn in palette 5; the others use palette 2. Align 3 centers the
            // glyphs both ways in the row.
            for(int index1 = 0; index1 < options.length; index1++)
            {
                int boxX = layout[4];
                int boxY = layout[5] + 20 * index1;
                if(index1 == layout[0])
                    drawItemBox(g, boxX - 10, boxY + 1, layout[3] + 20, 18, true);
                drawAlignedChars(g, optionChars[index1], index1 == layout[0] ? 5 : 2, boxX, boxY + 1, layout[3], 18, 3, true);
            }

            break;

        case 5: // '\005'
            // Frame style 5 ignores the color argument.
            drawFrame(g, 5, layout[6], layout[7], layout[8], layout[9], 12380656);
            widgets[0].paint(g, layout[1], layout[2]);
            int nitemheight = layout[16];
            // Only the visible window is drawn, from the first visible row for layout[14] rows.
            for(int index1 = layout[15]; index1 < layout[15] + layout[14]; index1++)
            {
                int boxX = layout[4];
                int boxY = layout[5] + nitemheight * (index1 - layout[15]);
                g.setClip(boxX, boxY, layout[3], nitemheight);
                int scrollX = 0;
                int tooWide = 0;
                boolean selected = false;
                // A row counts as too wide when its glyphs exceed the row width minus a 4-pixel
                // margin on each side.
                if(layout[3] - 8 < DrawUtil.measureChars(optionChars[index1]))
                    tooWide = 1;
                if(index1 == layout[0])
                {
                    selected = true;
                    // scroll text that does not fit the row
                    if(tooWide != 0)
                    {
                        // The offset grows by 2 pixels per paint. After the text has scrolled out,
                        // the offset jumps to minus the row width, and the text holds still until
                        // the offset climbs past 6, which gives a pause before each pass.
                        marqueeOffset += 2;
                        if(marqueeOffset > DrawUtil.measureChars(optionChars[index1]))
                            marqueeOffset = -layout[3];
                        scrollX = marqueeOffset > 6 ? marqueeOffset : 0;
                    }
                    // With fewer than three visible rows only the selected row is boxed; with
                    // three or more, every visible row gets a box, lit when selected.
                    if(layout[14] < 3)
                        drawItemBox(g, boxX, boxY + 1, layout[3], nitemheight - 2, true);
                }
                if(layout[14] > 2)
                    drawItemBox(g, boxX, boxY + 1, layout[3], nitemheight - 2, selected);
                // The text clip sits 4 pixels inside the row. Too-wide text is left-aligned (align
                // 6), so subtracting scrollX moves it across the row.
                g.setClip(boxX + 4, boxY, layout[3] - 8, nitemheight);
                drawAlignedChars(g, optionChars[index1], index1 == layout[0] ? 5 : 3, boxX + 4 - scrollX, boxY + 1, layout[3] - 8, nitemheight - 2, tooWide != 0 ? 6 : 3, true);
            }

            // The bar's x is 6 pixels left of the frame's x; with the frame's width added, the bar
            // lands 9 pixels inside the frame's right edge.
            if(layout[10] == 1)
                drawScrollBar(g, layout[6] - 6, layout[5], layout[8], layout[11], layout[12], layout[13]);
            break;
        }
    }

    /**
     * Draws a 3-pixel-wide vertical scroll bar at the right edge of the given area: bordered end
     * caps, a track, and a thumb whose size and place come from itemHeight, contentHeight and pos.
     * Only mode 5 with more than four items calls it, so contentHeight exceeds itemHeight and
     * neither divisor is zero.
     */
    private void drawScrollBar(Graphics g, int x, int y, int width, int height, int contentHeight, int itemHeight)
    {
        g.setClip(x, y, width, height);
        int barX = x + width - 3;
        int trackY = y + 3 - 1;
        int trackHeight = height - 4;
        // Two 3 by 3 caps go at the top and bottom, then the track between them; the track
        // interior is a one-pixel line.
        DrawUtil.drawBorder(g, barX, y, 3, 3, 1, scrollBorderColor);
        DrawUtil.drawBorder(g, barX, y + height - 3, 3, 3, 1, scrollBorderColor);
        DrawUtil.drawBorder(g, barX, trackY, 3, trackHeight, 1, scrollBorderColor);
        DrawUtil.fillRect(g, barX + 1, trackY + 1, 1, trackHeight - 2, scrollTrackColor);
        // Thumb length is the track interior scaled by one row's share of the list, at least 1.
        // With 6 items and 4 visible: bar height 110, track 106, thumb 104 * 28 / 168 = 17; pos
        // 140 puts the thumb at (104 - 17) * 140 / 140 + 1 = 88, the bottom.
        int thumbHeight;
        if((thumbHeight = (trackHeight - 2) * itemHeight / contentHeight) < 1)
            thumbHeight = 1;
        int thumbY = (trackHeight - 2 - thumbHeight) * pos / (contentHeight - itemHeight) + 1;
        // Six single pixels in the thumb color mark the top and bottom caps.
        DrawUtil.fillRect(g, barX + 1, y + 0, 1, 1, scrollThumbColor);
        DrawUtil.fillRect(g, barX + 0, y + 1, 1, 1, scrollThumbColor);
        DrawUtil.fillRect(g, barX + 2, y + 1, 1, 1, scrollThumbColor);
        DrawUtil.fillRect(g, barX + 1, y + height - 1, 1, 1, scrollThumbColor);
        DrawUtil.fillRect(g, barX + 0, y + height - 2, 1, 1, scrollThumbColor);
        DrawUtil.fillRect(g, barX + 2, y + height - 2, 1, 1, scrollThumbColor);
        DrawUtil.fillRect(g, barX + 1, trackY + thumbY, 1, thumbHeight, scrollThumbColor);
    }

    /**
     * Paints mode 2: the speaker tab and portrait only when a speaker name is set, then the panel
     * frame and body text.
     */
    private void paintDialogue(Graphics g)
    {
        if(options[0] != null)
        {
            Animation.resetClip(g);
            int nameWidth = DrawUtil.stringWidth(options[0]);
            // The tab is right-aligned with the panel's right edge and sits directly above it, as
            // tall as one line plus 6 pixels.
            int nameX = layout[2] + layout[4] - nameWidth - 20;
            int nameY = layout[3] - layout[7] - 6;
            drawFrame(g, 2, nameX, nameY, nameWidth + 20, layout[7] + 6, -1);
            g.setClip(nameX, nameY, nameWidth + 20, layout[7] + 6);
            DrawUtil.drawString(g, options[0], 0, 0, nameX, nameY, nameWidth + 20, layout[7] + 6, 0, 3);
            // The portrait is drawn at the panel's left edge, 4 pixels below its top, before the
            // panel frame and text, which paint over it where they overlap.
            drawPortrait(g, layout[6], 0, layout[3]);
        }
        drawFrame(g, 2, layout[2], layout[3], layout[4], layout[5], -1);
        widgets[0].paint(g, layout[0], layout[1]);
    }

    /**
     * Draws nothing when the portrait id is -1 or lower.
     */
    private static void drawPortrait(Graphics g, int portraitId, int x, int y)
    {
        if(portraitId > -1)
        {
            Animation.resetClip(g);
            Game.drawPortraitImage(g, x, y + 4, 0, 36);
        }
    }

    /**
     * Draws a framed box in one of seven styles, 0 to 6, after setting a clip to the box. Styles 0
     * to 3 fill with bgColor, or a per-style default when it is -1, and then draw nested one-pixel
     * outlines; 5 layers fillBox panels; 6 draws two bars with sprite ends. Other style numbers
     * draw nothing after the clip.
     */
    public final void drawFrame(Graphics g, int frameType, int x, int y, int frameWidth, int frameHeight, int bgColor)
    {
        Animation.clip(g, x, y, frameWidth, frameHeight);
        if(frameType == 0)
        {
            if(bgColor == -1)
                bgColor = 16444329;
            // OR-ing 0xff000000 sets the alpha byte to fully opaque before DrawUtil.fillRect
            // receives the color.
            DrawUtil.fillRect(g, x + 1, y + 1, frameWidth - 2, frameHeight - 2, bgColor | 0xff000000);
            g.setColor(276534);
            g.drawRect(x, y, frameWidth - 1, frameHeight - 1);
            g.drawRect(x + 2, y + 2, frameWidth - 5, frameHeight - 5);
            g.setColor(9756396);
            g.drawRect(x + 1, y + 1, frameWidth - 3, frameHeight - 3);
        } else
        if(frameType == 1)
        {
            if(bgColor == -1)
                bgColor = 16773342;
            DrawUtil.fillRect(g, x + 1, y + 1, frameWidth - 2, frameHeight - 2, bgColor | 0xff000000);
            g.setColor(1315860);
            g.drawRect(x, y, frameWidth - 1, frameHeight - 1);
            g.setColor(13731859);
            g.drawRect(x + 1, y + 1, frameWidth - 3, frameHeight - 3);
            g.setColor(9124109);
            g.drawRect(x + 2, y + 2, frameWidth - 5, frameHeight - 5);
            g.drawRect(x + 4, y + 4, frameWidth - 9, frameHeight - 9);
            g.setColor(15524917);
            g.drawRect(x + 3, y + 3, frameWidth - 7, frameHeight - 7);
        } else
        if(frameType == 2)
        {
            if(bgColor == -1)
                bgColor = 16444329;
            DrawUtil.fillRect(g, x + 1, y + 1, frameWidth - 2, frameHeight - 2, bgColor | 0xff000000);
            g.setColor(657930);
            g.drawRect(x, y, frameWidth - 1, frameHeight - 1);
            g.setColor(13855750);
            g.drawRect(x + 1, y + 1, frameWidth - 3, frameHeight - 3);
            g.setColor(8795392);
            g.drawRect(x + 2, y + 2, frameWidth - 5, frameHeight - 5);
        } else
        if(frameType == 3)
        {
            if(bgColor == -1)
                bgColor = 16444329;
            DrawUtil.fillRect(g, x + 2, y + 2, frameWidth - 4, frameHeight - 4, bgColor | 0xff000000);
            g.setColor(4784128);
            g.drawRect(x, y, frameWidth - 1, frameHeight - 1);
            g.drawRect(x + 2, y + 2, frameWidth - 5, frameHeight - 5);
            g.setColor(10849900);
            g.drawRect(x + 1, y + 1, frameWidth - 3, frameHeight - 3);
        } else
        if(frameType == 4)
        {
            DrawUtil.fillRect(g, x + 2, y + 2, frameWidth - 4, frameHeight - 4, bgColor | 0xff000000);
            fillBox(g, x, y, frameWidth, frameHeight, 0, 16777215);
            fillBox(g, x + 2, y + 2, frameWidth - 4, frameHeight - 4, 0, 5309955);
        } else
        if(frameType == 5)
        {
            // Style 5 is three nested fillBox layers, each 2 pixels smaller per side, with corner
            // sprites from frame set 1, frame 2; bgColor is not used.
            fillBox(g, x, y, frameWidth, frameHeight, 0, 12478016);
            fillBox(g, x + 2, y + 2, frameWidth - 4, frameHeight - 4, 8664064, 11901539);
            fillBox(g, x + 4, y + 4, frameWidth - 8, frameHeight - 8, 14602157, 14602157);
            drawCorners(g, x, y, frameWidth, frameHeight, 1, 2);
        } else
        if(frameType == 6)
        {
            fillBox(g, x, y - 1, frameWidth + 4, frameHeight + 2, 16768651, 0);
            fillBox(g, x, y, frameWidth + 4, frameHeight, 0, 0);
            drawPairedIcons(g, x, y, frameWidth + 2, 1, 2);
            // Two 66 by 20 bars sit at fixed x 129, each centered in one half of the frame's
            // height. For height 100, (50 - 20) >> 1 = 15, so the bars start at y + 16 and y + 66.
            fillBox(g, 129, y + ((frameHeight >> 1) - 20 >> 1) + 1, 66, 20, 16768651, 0);
            fillBox(g, 129, y + (frameHeight >> 1) + ((frameHeight >> 1) - 20 >> 1) + 1, 66, 20, 16768651, 0);
            drawPairedIcons(g, 126, y + ((frameHeight >> 1) - 20 >> 1), 70, 1, 3);
            drawPairedIcons(g, 126, y + (frameHeight >> 1) + ((frameHeight >> 1) - 20 >> 1), 70, 1, 3);
        }
    }

    /**
     * Paints a one-pixel rim in borderColor with its four corner pixels left out, then fills the
     * inside with fillColor; the clip is set to the box first.
     */
    public static void fillBox(Graphics gr, int x, int y, int width, int height, int borderColor, int fillColor)
    {
        Animation.clip(gr, x, y, width, height);
        gr.setColor(borderColor);
        gr.fillRect(x, y + 1, width, height - 2);
        gr.fillRect(x + 1, y, width - 2, height);
        gr.setColor(fillColor);
        gr.fillRect(x + 1, y + 1, width - 2, height - 2);
    }

    /**
     * Row box: a fill inset 2 pixels, then an inner and an outer one-pixel outline; selected
     * changes only the fill color.
     */
    private static void drawItemBox(Graphics g, int x, int y, int width, int height, boolean selected)
    {
        if(selected)
            g.setColor(16777215);
        else
            g.setColor(12559993);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(16777215);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.setColor(0);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Draws eight stepped bars centered on x, lit up to Game.volume. Style 0 uses 10-pixel bars
     * with arrow sprites on both sides; other styles use 3-pixel bars.
     */
    public final void drawVolumeBar(Graphics g, int x, int y, int style)
    {
        int barWidth;
        if(style == 0)
            barWidth = 10;
        else
            barWidth = 3;
        // For style 0 the step is 12 and the total width 8 * 12 - 2 = 94, so the bars start at x -
        // 47. All bars share their bottom edge at baseY + 2.
        int barStep = barWidth + 2;
        int totalWidth = 8 * barStep - 2;
        int offsetX = x - (totalWidth >> 1);
        int baseY = y + 2 + 14;
        for(int i = 0; i < 8; i++)
        {
            if(i < Game.volume)
                g.setColor(13578260);
            else
                g.setColor(5066057);
            // Bar i rises 2 pixels higher than the previous one; only bars below Game.volume are lit.
            g.fillRect(offsetX + barStep * i, baseY - 2 * i, barWidth, 2 + 2 * i);
        }

        if(style == 0)
        {
            // The right arrow is the same frame mirrored horizontally, 2 pixels past the last bar.
            Game.arrowSprite.play(3, false);
            Game.arrowSprite.paint(g, offsetX - 2, baseY - 5, false, false, Game.arrowSprite.currentFrame, 0);
            Game.arrowSprite.paint(g, offsetX + totalWidth + 2, baseY - 5, true, false, Game.arrowSprite.currentFrame, 0);
        }
    }

    /**
     * Draws one page of four quick slots from Hero.equipSlots, 24 pixels apart starting at x + 12.
     * Each slot is {type, index}: type 2 is an equipped item, type 1 a skill, and any other type
     * draws nothing.
     */
    public final void drawQuickBar(Graphics g, int x, int y, int page)
    {
        Animation.resetClip(g);
        for(int i = 0; i < 4; i++)
        {
            int slot[];
            int equipType = (slot = Hero.equipSlots[i + page * 4])[0];
            int equipIndex = slot[1];
            if(equipType == 2)
            {
                if(Game.hero.getEquipAt(equipIndex) != null)
                {
                    game.drawItemIcon(g, Game.hero.getEquipAt(equipIndex).graphicId, x + 12 + 24 * i, y - 18, Game.hero.getEquipAt(equipIndex).type);
                    // Item slots share one cooldown state in Item. While it runs a pie is shown;
                    // otherwise the item's count is drawn.
                    if(!Item.ready)
                        drawCooldown(g, x + 12 + 24 * i, y - 6, Item.elapsed, Item.total);
                    else
                        drawNumber(g, Game.hero.getEquipAt(equipIndex).count, x + 12 + 24 * i, y - 18, 0, 0);
                } else
                {
                    // An item slot whose equipment is gone is emptied in place, which changes
                    // Hero.equipSlots itself.
                    slot[0] = 0;
                }
            } else
            if(equipType == 1)
            {
                // Skill icons come from SkillData.skillTypes with icon type 5; each skill's
                // cooldown comes from the hero's effect at the same index.
                game.drawItemIcon(g, SkillData.skillTypes[equipIndex], x + 12 + 24 * i, y - 18, 5);
                if(!Game.hero.effects[equipIndex].ready)
                    drawCooldown(g, x + 12 + 24 * i, y - 6, Game.hero.effects[equipIndex].elapsedTime, Game.hero.effects[equipIndex].cooldownDuration);
            }
        }

    }

    /**
     * Draws a 16 by 16 cooldown pie whose top is 12 pixels above y; a negative max draws nothing.
     * The long values are cast to int.
     */
    public final void drawCooldown(Graphics g, int x, int y, long current, long max)
    {
        if(max < 0L)
            return;
        drawCooldownPie(g, x, y - 12, 16, 16, (int)current, (int)max);
    }

    /**
     * Shades the part of the box that has not yet elapsed, as a clockwise sweep from the top
     * center. The box border is split into eight half-edges, and each remaining one becomes a
     * triangle from the center to a corner and a point on that half-edge. Once current reaches
     * max, no triangle is drawn.
     */
    private static void drawCooldownPie(Graphics g, int x, int y, int width, int height, int current, int max)
    {
        int centerX = x + (width >> 1);
        int centerY = y + (height >> 1);
        int edgeX = x;
        int edgeY = y;
        int halfW = width >> 1;
        // secIndex is the number of whole eighths elapsed, and offset is how far, in pixels along
        // a half-edge, the current eighth is used up. For current 5 of 16 with width 16: secIndex
        // = 40 / 16 = 2, offset = 64 * 5 / 16 - 16 = 4.
        int secIndex = (8 * current) / max;
        int offset;
        if((offset = halfW * 8 * current / max - halfW * secIndex) < 0)
            offset = 0;
        else
        if(offset > halfW)
            offset = halfW;
        g.setClip(x + 1, y + 1, width - 2, height - 2);
        g.setColor(14069949);
        for(int i = secIndex; i < 8; i++)
        {
            int cornerX = centerX + (width >> 1) * pieDirections[i * 2];
            int cornerY = centerY + (height >> 1) * pieDirections[i * 2 + 1];
            int c;
            if(i == secIndex)
                c = offset;
            else
                c = 0;
            // Each case sets where the remaining shade starts on half-edge i, moved c pixels along
            // the sweep; in the example, half-edge 2 starts at centerY + 4 and its triangle
            // reaches the bottom-right corner.
            switch(i)
            {
            case 0: // '\0'
                edgeX = centerX + c;
                edgeY = y;
                break;

            case 1: // '\001'
                edgeX = x + width;
                edgeY = y + c;
                break;

            case 2: // '\002'
                edgeX = x + width;
                edgeY = centerY + c;
                break;

            case 3: // '\003'
                edgeX = (x + width) - c;
                edgeY = y + height;
                break;

            case 4: // '\004'
                edgeX = centerX - c;
                edgeY = y + height;
                break;

            case 5: // '\005'
                edgeX = x;
                edgeY = (y + height) - c;
                break;

            case 6: // '\006'
                edgeX = x;
                edgeY = centerY - c;
                break;

            case 7: // '\007'
                edgeX = x + c;
                edgeY = y;
                break;

            default:
                break;
            }
            g.fillTriangle(centerX, centerY, cornerX, cornerY, edgeX, edgeY);
        }

    }

    public final void drawTab(Graphics g, int x, int y, int index)
    {
        Game.iconSprite.play(2, false);
        Game.iconSprite.paint(g, x, y, false, false, Game.iconSprite.getFrame(index), 0);
    }

    public final void drawCoin(Graphics g, int x, int y)
    {
        Game.iconSprite.play(3, false);
        Game.iconSprite.paint(g, x, y, false, false, Game.iconSprite.getFrame(3), 0);
    }

    /**
     * Plays cursor action once without looping and advances one frame per call, so it animates
     * only when called every frame.
     */
    public final void drawCursor(Graphics g, int x, int y, int action)
    {
        Game.cursorSprite.play(action, false);
        Game.cursorSprite.paint(g, x, y, false, false, Game.cursorSprite.currentFrame, 0);
        Game.cursorSprite.loop = false;
        Game.cursorSprite.advance();
    }

    /**
     * Looping effect animation 4; each call advances one frame.
     */
    public final void drawEffect(Graphics g, int x, int y)
    {
        Game.effectSprite.play(4, false);
        Game.effectSprite.paint(g, x, y, false, false, Game.effectSprite.currentFrame, 0);
        Game.effectSprite.loop = true;
        Game.effectSprite.advance();
    }

    public final void drawOrnament(Graphics g, int x, int y, int index)
    {
        Game.iconSprite.play(0, false);
        Game.iconSprite.paint(g, x, y, false, false, Game.iconSprite.getFrame(index), 0);
    }

    public final void drawFrameIcon(Graphics g, int x, int y, int frameSet, int frameIndex, boolean flipH, boolean flipV)
    {
        Game.iconSprite.play(frameSet, false);
        Game.iconSprite.paint(g, x, y, flipH, flipV, Game.iconSprite.getFrame(frameIndex), 0);
    }

    public final void drawFrameSprite(Graphics g, int x, int y, int frameSet, int frameIndex, boolean flipH, boolean flipV)
    {
        Game.frameSprite.play(frameSet, false);
        Game.frameSprite.paint(g, x, y, flipH, flipV, Game.frameSprite.getFrame(frameIndex), 0);
    }

    /**
     * Draws a frame and its horizontal mirror width + 2 pixels to the right.
     */
    public final void drawPairedIcons(Graphics gr, int x, int y, int width, int frameSet, int frameIndex)
    {
        Game.frameSprite.play(frameSet, false);
        Game.frameSprite.paint(gr, x, y, false, false, Game.frameSprite.getFrame(frameIndex), 0);
        Game.frameSprite.paint(gr, x + width + 2, y, true, false, Game.frameSprite.getFrame(frameIndex), 0);
    }

    /**
     * Draws the current frame of a corner-sprite action and advances it by one frame.
     */
    public final void drawPointer(Graphics g, int x, int y, int action, boolean flipH, boolean flipV)
    {
        Game.cornerSprite.play(action, false);
        Game.cornerSprite.paint(g, x, y, flipH, flipV, Game.cornerSprite.currentFrame, 0);
        Game.cornerSprite.advance();
    }

    /**
     * Left arrows use frame set 8 and flip vertically for isUp; right arrows use set 9 and flip
     * horizontally for isUp. Frame 0 is drawn when on and frame 1 when off.
     */
    public final void drawArrow(Graphics g, int x, int y, boolean isLeft, boolean isUp, boolean isOn)
    {
        if(isLeft)
        {
            Game.iconSprite.play(8, false);
            Game.iconSprite.paint(g, x, y, false, isUp, Game.iconSprite.getFrame(isOn ? 0 : 1), 0);
        } else
        {
            Game.iconSprite.play(9, false);
            Game.iconSprite.paint(g, x, y, isUp, false, Game.iconSprite.getFrame(isOn ? 0 : 1), 0);
        }
    }

    /**
     * Style 0 is two fillBox layers with corner frame 3; style 1 matches drawFrame style 5 except
     * for its innermost color. Other styles draw nothing.
     */
    public final void drawPanel(Graphics g, int x, int y, int w, int h, int style)
    {
        if(style == 0)
        {
            fillBox(g, x, y, w, h, 4849664, 12478016);
            fillBox(g, x + 2, y + 2, w - 4, h - 4, 4849664, 16772013);
            drawCorners(g, x, y, w, h, 1, 3);
        } else
        if(style == 1)
        {
            fillBox(g, x, y, w, h, 0, 12478016);
            fillBox(g, x + 2, y + 2, w - 4, h - 4, 8664064, 11901539);
            fillBox(g, x + 4, y + 4, w - 8, h - 8, 14404781, 14404781);
            drawCorners(g, x, y, w, h, 1, 2);
        }
    }

    /**
     * Draws the same icon frame at the four corners of a w by h area, mirrored horizontally on the
     * right and vertically on the bottom; this one does not advance the animation.
     */
    public final void drawSelection(Graphics g, int x, int y, int w, int h)
    {
        Game.iconSprite.play(5, false);
        Game.iconSprite.paint(g, x, y, false, false, Game.iconSprite.currentFrame, 0);
        Game.iconSprite.paint(g, x + w, y, true, false, Game.iconSprite.currentFrame, 0);
        Game.iconSprite.paint(g, x, y + h, false, true, Game.iconSprite.currentFrame, 0);
        Game.iconSprite.paint(g, x + w, y + h, true, true, Game.iconSprite.currentFrame, 0);
    }

    /**
     * Like drawSelection, but with the corner sprite's action 5, advanced one frame per call.
     */
    public final void drawFocus(Graphics g, int x, int y, int w, int h)
    {
        Game.cornerSprite.play(5, false);
        Game.cornerSprite.paint(g, x, y, false, false, Game.cornerSprite.currentFrame, 0);
        Game.cornerSprite.paint(g, x + w, y, true, false, Game.cornerSprite.currentFrame, 0);
        Game.cornerSprite.paint(g, x, y + h, false, true, Game.cornerSprite.currentFrame, 0);
        Game.cornerSprite.paint(g, x + w, y + h, true, true, Game.cornerSprite.currentFrame, 0);
        Game.cornerSprite.advance();
    }

    public final void drawCursorArrow(Graphics g, int x, int y, boolean flipH)
    {
        Game.cornerSprite.play(6, false);
        Game.cornerSprite.paint(g, x, y, flipH, false, Game.cornerSprite.currentFrame, 0);
        Game.cornerSprite.advance();
    }

    /**
     * Places one frame set's frame at each corner of the box, mirrored the same way as
     * drawSelection.
     */
    private void drawCorners(Graphics g, int x, int y, int w, int h, int frameSet, int frameIndex)
    {
        drawFrameIcon(g, x, y, frameSet, frameIndex, false, false);
        drawFrameIcon(g, x + w, y, frameSet, frameIndex, true, false);
        drawFrameIcon(g, x, y + h, frameSet, frameIndex, false, true);
        drawFrameIcon(g, x + w, y + h, frameSet, frameIndex, true, true);
    }

    /**
     * Splits text into lines of blockLen characters and draws each line centered on x using
     * Game.charWidth. The last line sits at y and earlier lines above it; anchor 20 is top-left.
     */
    public static void drawCenteredText(Graphics g, String text, int blockLen, int x, int y)
    {
        if(blockLen > text.length())
            blockLen = text.length();
        for(int i = 0; i < text.length() / blockLen + 1; i++)
        {
            int startIdx = i * blockLen;
            int len = blockLen;
            if(i == text.length() / blockLen)
                len = text.length() - i * blockLen;
            // Line i sits (number of later lines) * (charHeight + 6) / 2 above y. Ten characters
            // with blockLen 4 give lines of 4, 4 and 2 characters, at y - (charHeight + 6), y -
            // (charHeight + 6) / 2, and y.
            g.drawSubstring(text, startIdx, len, x - ((len * Game.charWidth) >> 1), y - (((text.length() / blockLen - i) * (Game.charHeight + 6)) >> 1), 20);
        }

    }

    /**
     * Maps an RGB color, ignoring alpha, to the palette numbers drawChars takes; 0 and any color
     * not listed map to 3.
     */
    public static int colorToPalette(int color)
    {
        color = color & 0xffffff;
        if(color == 0)
            return 3;
        if(color == 16777159 || color == 15896064 || color == 10347310 || color == 16757032)
            return 1;
        if(color == 16777215)
            return 2;
        if(color == 16259353 || color == 16711680 || color == 16711878)
            return 5;
        if(color == 10104319 || color == 9699570)
            return 4;
        else
            return 3;
    }

    /**
     * Draws text entry index from Game's text table in palette 3, placed by anchor value; negative
     * indices draw nothing, and unlisted anchors draw at x, y.
     */
    public final void drawLabel(Graphics g, int index, int x, int y, int rangeLength, int align)
    {
        if(index < 0)
            return;
        short msg[] = Game.getTextChars(index);
        int len = Game.getTextChars(index).length;
        int drawX = x;
        int drawY = y;
        // Width is estimated as 12 pixels per glyph plus rangeLength between glyphs: for 4 glyphs
        // and rangeLength 2 that is 48 + 6 = 54. Anchor 20 draws from x, 17 centers at x - 27, 24
        // ends at x, and 3 centers and also raises y by 6, half a glyph.
        if(align == 20)
            drawX = x;
        else
        if(align == 17)
            drawX = x - (12 * len + rangeLength * (len - 1) >> 1);
        else
        if(align == 24)
            drawX = x - (12 * len + rangeLength * (len - 1));
        else
        if(align == 3)
        {
            drawX = x - (12 * len + rangeLength * (len - 1) >> 1);
            drawY = y - 6;
        }
        Animation.resetClip(g);
        drawChars(g, msg, drawX, drawY, 3, true);
    }

    /**
     * Same as drawLabel, with a caller-chosen palette.
     */
    public final void drawPaletteLabel(Graphics g, int index, int palette, int x, int y, int rangeLength, int align)
    {
        if(index < 0)
            return;
        short msg[] = Game.getTextChars(index);
        int len = Game.getTextChars(index).length;
        int drawX = x;
        int drawY = y;
        if(align == 20)
            drawX = x;
        else
        if(align == 17)
            drawX = x - (12 * len + rangeLength * (len - 1) >> 1);
        else
        if(align == 24)
            drawX = x - (12 * len + rangeLength * (len - 1));
        else
        if(align == 3)
        {
            drawX = x - (12 * len + rangeLength * (len - 1) >> 1);
            drawY = y - 6;
        }
        Animation.resetClip(g);
        drawChars(g, msg, drawX, drawY, palette, true);
    }

    /**
     * Draws 1-bit bitmaps stored as consecutive blocks: a two-block header of 9 rows each, then
     * blocks of rangeLength rows, laid out left to right when align is 0 or top to bottom when
     * align is 1. Palette 0 uses whiteColors, 1 orangeColors, and any other value goldColors.
     */
    public final void drawBitmapWithHeader(byte bitData[], Graphics g, int rangeLength, int x, int y, int palette, int align)
    {
        int colorSet[];
        if(palette == 0)
            colorSet = whiteColors;
        else
        if(palette == 1)
            colorSet = orangeColors;
        else
            colorSet = goldColors;
        int stepX = 0;
        int stepY = 0;
        // The header blocks start at bytes 0 and 18 (9 rows of 2 bytes) and sit 8 pixels apart; in
        // horizontal layout they are lowered 4 pixels.
        for(int i = 0; i < 2; i++)
            drawBitmapBlock(bitData, g, 9, x + i * 8, y + (align == 0 ? 4 : 0), i * 18, colorSet);

        if(align == 0)
        {
            stepX = rangeLength;
            x += 18;
        }
        if(align == 1)
        {
            stepY = rangeLength;
            y += 9;
        }
        // Blocks after the 36 header bytes are taken as rangeLength * 2 bytes each, which matches
        // drawBitmapBlock's reading for rangeLength 9 to 16. 100 bytes with rangeLength 16 give
        // (100 - 36) / 32 = 2 blocks; trailing bytes that do not fill a block are skipped. With
        // any align other than 0 or 1, all blocks land on the same spot.
        int maxRange = (bitData.length - 36) / (rangeLength * 2);
        for(int i = 2; i - 2 < maxRange; i++)
            drawBitmapBlock(bitData, g, rangeLength, x + (i - 2) * stepX, y + (i - 2) * stepY, 36 + (i - 2) * (rangeLength * 2), colorSet);

    }

    /**
     * Same as drawBitmapWithHeader without the header: every block is rangeLength * 2 bytes,
     * counted from the start of bitData.
     */
    public final void drawBitmapStrip(byte bitData[], Graphics g, int rangeLength, int x, int y, int palette, int align)
    {
        int colorSet[];
        if(palette == 0)
            colorSet = whiteColors;
        else
        if(palette == 1)
            colorSet = orangeColors;
        else
            colorSet = goldColors;
        int stepX = 0;
        int stepY = 0;
        if(align == 0)
            stepX = rangeLength;
        if(align == 1)
            stepY = rangeLength;
        int maxRange = bitData.length / (rangeLength * 2);
        for(int i = 0; i < maxRange; i++)
            drawBitmapBlock(bitData, g, rangeLength, x + i * stepX, y + i * stepY, i * (rangeLength * 2), colorSet);

    }

    /**
     * Plots maxRangeExclusive rows of (rows - 1) / 8 + 1 bytes each, most significant bit
     * leftmost. Every bit of each byte is drawn, so 9 rows give 2 bytes per row and 16 columns.
     */
    private static void drawBitmapBlock(byte bitData[], Graphics g, int maxRangeExclusive, int x, int y, int dataOffset, int canverRGBColors[])
    {
        int bytesPerRow = ((maxRangeExclusive - 1) / 8) + 1;
        for(int row = 0; row < maxRangeExclusive; row++)
        {
            for(int rowByte = 0; rowByte < bytesPerRow; rowByte++)
            {
                for(int bit = 0; bit < 8; bit++)
                    if((bitData[dataOffset + row * bytesPerRow + rowByte] & (128 >> bit)) != 0)
                    {
                        // Row r takes palette entry r; rows past the end of the palette reuse its
                        // last entry.
                        g.setColor(row < canverRGBColors.length ? canverRGBColors[row] : canverRGBColors[canverRGBColors.length - 1]);
                        g.fillRect((x + rowByte * 8) + bit, y + row, 1, 1);
                    }

            }

        }

    }

    /**
     * Measures the glyphs, places them inside the width by height cell using the MIDP anchor bits
     * in align, then draws them.
     */
    public final void drawAlignedChars(Graphics gr, short texts[], int palette, int offsetX, int offsetY, int width, int height, int align, boolean perRowColors)
    {
        int textWidth = DrawUtil.measureChars(texts);
        // LEFT or RIGHT, otherwise centered horizontally; TOP or BOTTOM, otherwise centered
        // against the 12-pixel glyph height.
        drawChars(gr, texts, (align & Graphics.LEFT) != 0 ? offsetX : (align & Graphics.RIGHT) != 0 ? (offsetX + width) - textWidth : offsetX + ((width - textWidth) >> 1), (align & Graphics.TOP) != 0 ? offsetY : (align & Graphics.BOTTOM) != 0 ? (offsetY + height) - 12 : offsetY + ((height - 12) >> 1), palette, perRowColors);
    }

    /**
     * Draws glyph indices left to right from offsetX. Palettes: 1 goldColors, 2 whiteColors, 3
     * blackColors, 4 gradientColors, 5 orangeColors, 6 redColors, and any other value whiteColors.
     * Null input draws nothing.
     */
    private void drawChars(Graphics g, short indexArr[], int offsetX, int offsetY, int palette, boolean perRowColors)
    {
        if(indexArr == null)
            return;
        int colors[];
        if(palette == 1)
            colors = goldColors;
        else
        if(palette == 4)
            colors = gradientColors;
        else
        if(palette == 2)
            colors = whiteColors;
        else
        if(palette == 3)
            colors = blackColors;
        else
        if(palette == 5)
            colors = orangeColors;
        else
        if(palette == 6)
            colors = redColors;
        else
            colors = whiteColors;
        // Indices above 97 are double-byte characters and advance 12 pixels; indices 0 to 97 are
        // single-byte characters and advance 6.
        for(int i = 0; i < indexArr.length; i++)
            if(indexArr[i] > 97)
            {
                drawGlyph(g, offsetX, offsetY, indexArr[i], colors, perRowColors);
                offsetX += 12;
            } else
            {
                drawGlyph(g, offsetX, offsetY, indexArr[i], colors, perRowColors);
                offsetX += 6;
            }

    }

    /**
     * Reads the glyph's 24 bytes from fontData and sets one pixel per set bit; a negative index
     * returns at once.
     */
    private void drawGlyph(Graphics gr, int x, int y, int charIndex, int canverRGBColors[], boolean perRowColors)
    {
        int indexOffset = charIndex * 24;
        if(indexOffset < 0)
            return;
        // each glyph row is 12 pixels wide: 8 bits in the first byte, 4 in the second
        for(int row = 0; row < 12; row++)
        {
            byte bits = fontData[indexOffset++];
            for(int col = 0; col < 8; col++)
            {
                if(((bits & bitMasks[col]) != bitMasks[col]))
                    continue;
                // With perRowColors set, each of the 12 rows takes its own color from the palette,
                // which is why every palette array holds 12 entries; otherwise all rows use entry 11.
                gr.setColor(perRowColors ? canverRGBColors[row] : canverRGBColors[11]);
                gr.fillRect(x + col, y + row, 1, 1);
            }

            // Only the top four bits of the second byte are used, for columns 8 to 11.
            bits = fontData[indexOffset++];
            for(int col = 0; col < 4; col++)
            {
                if(((bits & bitMasks[col]) != bitMasks[col]))
                    continue;
                gr.setColor(perRowColors ? canverRGBColors[row] : canverRGBColors[11]);
                gr.fillRect(x + col + 8, y + row, 1, 1);
            }

        }

    }

    /**
     * Converts a string to glyph indices for drawChars. It takes the bytes from
     * DrawUtil.toGb2312Bytes; each byte under 128 is one character, and each higher byte starts a
     * two-byte character. A three-byte input of 'A' plus one two-byte character gives [33, table
     * value + 98].
     */
    public final short[] toCharIndices(String text)
    {
        byte bytes[] = DrawUtil.toGb2312Bytes(text);
        int i = 0;
        int k = 0;
        // Sized for the worst case of one character per byte.
        short ret[] = new short[bytes.length];
        for(; i < bytes.length; k++)
        {
            ret[k] = (short)getGb2312CharIndex(bytes, i);
            int firstByte = bytes[i] & 0xff;
            if(firstByte < 128)
                i++;
            else
                i += 2;
        }

        // Trims the result to the k characters actually found.
        short returnIdArr[] = new short[k];
        System.arraycopy(ret, 0, returnIdArr, 0, k);
        return returnIdArr;
    }

    /**
     * Finds the glyph index of the character starting at startIndex. Single bytes map to 0 to 97;
     * double-byte characters are looked up in the tables from loadCharTable and shifted past those
     * 98 slots. Anything not found maps to 0.
     */
    private int getGb2312CharIndex(byte bytes[], int startIndex)
    {
        int firstByte = bytes[startIndex] & 0xff;
        if(firstByte < 128)
        {
            // Printable ASCII is shifted down by 32, so space is 0 and 'A' is 33; newline is 97,
            // tab is 96, and other control bytes are 0.
            int charIndex = firstByte - 32;
            if(firstByte == 10)
                charIndex = 97;
            else
            if(firstByte == 9)
                charIndex = 96;
            if(charIndex < 0)
                return 0;
            return charIndex;
        }
        int secondByte = bytes[startIndex + 1] & 0xff;
        // First byte minus 161 picks a row; second byte minus 161 is the code looked up inside
        // that row's span of charCodes.
        int row = firstByte - 161;
        int code = secondByte - 161;
        if(row < 0)
            return 0;
        // The row's span in charCodes runs from rowStarts[row] to the next row's start, or to the
        // end of charCodes for the last row.
        int rowCount = rowStarts.length;
        int codeCount = charCodes.length;
        int start = rowStarts[row];
        int end = codeCount;
        if(row < rowCount - 1)
            end = rowStarts[row + 1];
        int idx = indexOfShort(code, charCodes, start, end);
        if(idx < 0)
            return 0;
        try
        {
            // A null row, or a position beyond the row's list, throws and is turned into 0 below.
            return charTable[row][idx] + 98;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Turns glyph indices of single-byte characters back into text by adding 32, then parses the
     * text as hexadecimal. Indices 17 and 38 become "1F", giving 31. Non-hex text makes
     * Integer.valueOf throw NumberFormatException.
     */
    public static int parseHexChars(short chars[], int offset, int length)
        throws UnsupportedEncodingException
    {
        byte hex[] = new byte[length];
        for(int i = 0; i < length; i++)
            hex[i] = (byte)(chars[offset + i] + 32);

        return Integer.valueOf(new String(hex, "gb2312"), 16).intValue();
    }

    /**
     * Linear search of range[s, e); returns the match's position relative to s, or -1.
     */
    private static int indexOfShort(int key, short range[], int s, int e)
    {
        for(int i = s; i < e; i++)
            if(key == range[i])
                return i - s;

        return -1;
    }

    /**
     * Loads glyph bitmaps from /fd.hy and then the lookup tables, and must run before any text is
     * drawn. Any exception is swallowed, leaving unreached fields null; the tables are read only
     * after the bitmaps load without error.
     */
    public final void loadFont()
    {
        try
        {
            DataInputStream dis = new DataInputStream("/fd.hy".getClass().getResourceAsStream("/fd.hy"));
            // The file starts with a glyph count, and each glyph takes 24 bytes.
            fontData = new byte[Game.readInt(dis) * 24];
            dis.readFully(fontData);
            dis.close();
            loadCharTable();
        }
        catch(Exception _ex) { }
    }

    /**
     * Reads /fst.hy: a row count, then each row as a length followed by that many shorts, then
     * charCodes and rowStarts, each as a count followed by its values.
     */
    private void loadCharTable()
        throws Exception
    {
        DataInputStream dis = new DataInputStream("/fst.hy".getClass().getResourceAsStream("/fst.hy"));
        int length = Game.readShort(dis);
        charTable = new short[length][];
        for(int i = 0; i < length; i++)
        {
            short l = Game.readShort(dis);
            if(l > 0)
            {
                charTable[i] = new short[l];
                for(int j = 0; j < l; j++)
                    charTable[i][j] = Game.readShort(dis);

            }
        }

        length = Game.readShort(dis);
        charCodes = new short[length];
        for(int i = 0; i < length; i++)
            charCodes[i] = Game.readShort(dis);

        length = Game.readShort(dis);
        rowStarts = new short[length];
        for(int i = 0; i < length; i++)
            rowStarts[i] = Game.readShort(dis);

        dis.close();
    }

    /**
     * Reads /mf.hy: a block count, the length of every block, then the blocks' bytes in the same
     * order. Errors are swallowed.
     */
    public final void loadResourceData()
    {
        try
        {
            DataInputStream dis = new DataInputStream("/mf.hy".getClass().getResourceAsStream("/mf.hy"));
            short dataCount = dis.readShort();
            int dataLengthArr[] = new int[dataCount];
            resourceData = new byte[dataCount][];
            int i;
            for(i = 0; i < dataCount; i++)
                dataLengthArr[i] = dis.readShort();

            for(i = 0; i < dataCount; i++)
            {
                resourceData[i] = new byte[dataLengthArr[i]];
                dis.readFully(resourceData[i]);
            }

            dis.close();
        }
        catch(Exception _ex) { }
    }

    /**
     * Drops the loaded blocks; loadResourceData reads them again if called.
     */
    public final void releaseResourceData()
    {
        resourceData = null;
    }

    /**
     * Draws num with one of five digit strips chosen by index, which also sets the cell width,
     * cell height and spacing between digits. Strips 2 and 3 load on first use and are cached in
     * Game's digitImages; the others must already be there, and a null strip or unknown index
     * draws nothing.
     */
    public final void drawNumber(Graphics g, int num, int x, int y, int index, int align)
    {
        Image digitImage = null;
        int cropWidth = 0;
        int cropHeight = 0;
        int interval = 0;
        switch(index)
        {
        case 0: // '\0'
            digitImage = Game.getInstance().digitImages[index];
            cropWidth = 5;
            cropHeight = 7;
            interval = 5;
            break;

        case 1: // '\001'
            digitImage = Game.getInstance().digitImages[index];
            cropWidth = 10;
            cropHeight = 17;
            interval = 10;
            break;

        case 2: // '\002'
            if(Game.getInstance().digitImages[index] == null)
                digitImage = Game.getInstance().digitImages[index] = Game.loadImage("/num_mid.png");
            else
                digitImage = Game.getInstance().digitImages[index];
            cropWidth = 6;
            cropHeight = 8;
            interval = 5;
            break;

        case 3: // '\003'
            if(Game.getInstance().digitImages[index] == null)
                digitImage = Game.getInstance().digitImages[index] = Game.loadImage("/num_big.png");
            else
                digitImage = Game.getInstance().digitImages[index];
            cropWidth = 18;
            cropHeight = 26;
            interval = 16;
            break;

        case 4: // '\004'
            digitImage = Game.getInstance().digitImages[index];
            cropWidth = 10;
            cropHeight = 20;
            interval = 8;
            break;
        }
        drawDigitImage(g, digitImage, num, x, y, cropWidth, cropHeight, align, interval);
    }

    /**
     * Each strip holds digits 0 to 9 in consecutive w-wide cells, followed by extra cells 10 to
     * 13. A cell is drawn by clipping to a w by h box and drawing the whole strip shifted left by
     * cell * w. Align 0, 2, 5, 7 and 8 lay digits left to right from x, align 6 draws one extra
     * cell, and any other align ends the digits at x.
     */
    private static void drawDigitImage(Graphics g, Image digitImage, int num, int x, int y, int w, int h, int align, int interval)
    {
        if(digitImage == null)
            return;
        // topIndex is the digit count minus one, measured through the shared buffer, which is
        // emptied at once.
        digitBuffer.append(num);
        int topIndex = digitBuffer.length() - 1;
        digitBuffer.setLength(0);
        if(align == 8 || align == 0 || align == 2 || align == 5 || align == 7)
        {
            // Align 2 and 8 put extra cell 10 or 11 before the digits, align 5 puts cell 11 after
            // them, and align 7 moves x left by half of digits * w to center them.
            if(align == 2)
            {
                g.setClip(x, y, w, h);
                Animation.drawImage(g, digitImage, 0, x - 10 * w, y, 20);
                x += interval;
            } else
            if(align == 5)
            {
                g.setClip((x - 1) + interval * (topIndex + 1), y, w, h);
                Animation.drawImage(g, digitImage, 0, (x - 1) + interval * (topIndex + 1) - 11 * w, y, 20);
            } else
            if(align == 7)
            {
                x -= ((topIndex + 1) * w) / 2;
            } else
            if(align == 8)
            {
                g.setClip(x, y, w, h);
                Animation.drawImage(g, digitImage, 0, x - 11 * w, y, 20);
                x += interval;
            }
            // The most significant digit is drawn first, at x. For 305: 3 at x, 0 at x + interval,
            // 5 at x + 2 * interval.
            for(int k = topIndex; k > -1; k--)
            {
                g.setClip(x + interval * (topIndex - k), y, w, h);
                Animation.drawImage(g, digitImage, 0, (x + interval * (topIndex - k)) - (num % power(10, k + 1)) / power(10, k) * w, y, 20);
            }

        } else
        if(align == 6)
        {
            // Align 6 shows one extra cell chosen by num: 11 draws cell 12, 10 draws cell 13, and
            // 12 draws cell 11; any other num draws nothing.
            g.setClip(x, y, w, h);
            if(num == 11)
                Animation.drawImage(g, digitImage, 0, x - 12 * w, y, 20);
            else
            if(num == 10)
                Animation.drawImage(g, digitImage, 0, x - 13 * w, y, 20);
            else
            if(num == 12)
                Animation.drawImage(g, digitImage, 0, x - 11 * w, y, 20);
        } else
        {
            // Right-aligned digits; align 3 first places cell 10 in the last interval before x and
            // shifts the digits left of it.
            if(align == 3)
            {
                x -= interval;
                g.setClip(x, y, w, h);
                Animation.drawImage(g, digitImage, 0, x - 10 * w, y, 20);
            }
            // Digits fill the intervals just before x, units digit last. For 42 at x 100 with
            // interval 5: 4 at 90, 2 at 95.
            int smallX = x - (topIndex + 1) * interval;
            for(int k = 0; k < topIndex + 1; k++)
            {
                g.setClip(smallX + interval * (topIndex - k), y, w, h);
                Animation.drawImage(g, digitImage, 0, (smallX + interval * (topIndex - k)) - (num % power(10, k + 1)) / power(10, k) * w, y, 20);
            }

            // Align 4 adds cell 11 one cell width left of the first digit.
            if(align == 4)
            {
                int smallX2 = smallX - w;
                g.setClip(smallX2, y, w, h);
                Animation.drawImage(g, digitImage, 0, smallX2 - 11 * w, y, 20);
            }
        }
    }

    /**
     * Raises x to the power n by repeated multiplication, with n 0 giving 1; drawDigitImage uses
     * powers of 10 to pick out each digit.
     */
    public static int power(int x, int n)
    {
        int val = x;
        if(n == 0)
            return 1;
        if(n == 1)
            return x;
        for(int i = 2; i <= n; i++)
            val *= x;

        return val;
    }

    static 
    {
        // digitBuffer must exist before the first drawNumber call, which appends to it directly.
        marqueeOffset = 0;
        pos = 0;
        digitBuffer = new StringBuffer();
    }
}
