/*
 * Runs the in-game menu screens: the status, bag, skill, deputy, talent and shop pages, the system
 * side menu, the area map, and the dialogs that follow opening a box. tick() handles input and
 * paint() draws, and each picks one branch from the Game flags menuOpen, mapOpen, systemMenuOpen
 * and deputyMenuOpen; shop input is instead handled from drawShopPage, during paint. The cursor
 * fields, the static mode, and the static optionTable filled by setOptions are shared: input
 * handlers change them and the draw routines read them, while some draw routines write
 * hoverItemIndex and slotOriginX/Y for later input to use. Enhancing, embedding, crafting and
 * auto-buying open DialogManager.showChoice dialogs whose numeric id comes back through
 * onMenuChoice, which reads costItemCode, costQty, costAmount, actionKind and equipIndex as they
 * were stored before the dialog opened. init() must run before the first tick or paint, because it
 * fetches the renderer, the hero and the dialog painter.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * All menu state lives in fields because tick and paint are separate per-frame calls. Input writes
 * the state and drawing reads it, and a few values go the other way, from the draw code back to
 * input.
 */
public final class ForgeScreen implements ConstantTable
{
    /**
     * The renderer, hero and dialog painter references stay null until init() copies them from
     * Game, so no other method may run before init().
     */
    public Game gameRenderer;
    public Hero playerData;
    public DialogManager painter;
    /**
     * Starts true and is set to false by init(). The enhance and embed confirmation texts add
     * their effect header, the gem description and the material cost line only while it is true.
     */
    public boolean isFirstEntry = true;
    /**
     * Scroll bars for the bag grid, the skill list and the recipe list. setupScroller configures
     * them again on each page entry, and draw() receives the cursor's row, which is cursorIndex /
     * 6 on grid pages.
     */
    private Scroller mainScroller = new Scroller();
    private Scroller subScroller = new Scroller();
    /**
     * First list row shown on screen. scrollRowsTo pushes it down when the cursor passes the last
     * visible row, and clampRow pulls it up when the cursor rises above it.
     */
    public int scrollOffset = 0;
    /**
     * Set whenever the cursor or the state changes. The tooltip builders rebuild the DialogManager
     * tip only while it is true and then clear it, so the string building runs once per change
     * rather than on every frame.
     */
    public boolean needRedraw = false;
    /**
     * Marks which button of a two-button prompt is highlighted: true draws option 0 and false
     * draws option 1. doEnhance also stores its roll result here before it shows the result
     * dialog.
     */
    private boolean yesSelected = false;
    /**
     * While this is true, the bag and skill pages draw the quick-slot bar instead of the item
     * cursor. Mode 7 opens the bar, and each exit from mode 7 in handleListInput closes it.
     */
    private boolean quickBarOpen = false;
    /**
     * Current page, as numbered by drawPanelScene. The system side menu reuses it as its
     * highlighted row, and the shop uses 0 for the goods and 1 for the hero's bag.
     */
    public int tabIndex = 0;
    /**
     * Cursor inside the page content. -1 means focus is on the header or the equipment row above
     * the content, which the handlers treat as a separate level.
     */
    public int cursorIndex = -1;
    /**
     * Which part of the bag page has focus: -2 is the equipment row, -1 is the 6-column bag grid,
     * and 0 or more is a list section whose rows are 26 pixels apart. On the talent page it holds
     * the row of the side column instead.
     */
    private int sectionIndex = -1;
    /**
     * Highlighted row of the option popup, or -1 when no popup is open. In mode 7 it is the quick
     * slot instead, and on the boss view it is the yes/no choice of the cost box.
     */
    private int subCursor = -1;
    /**
     * On the bag page this is the equipment cell, 0 to 2. On the deputy page it is the yes/no
     * choice of the cost box, and -1 while that box is closed.
     */
    private int altCursor = -1;
    /**
     * Index into Hero's item array for whatever the cursor covers. The cursor draw routines write
     * it on every frame, so startEnhance, startEmbed and the tooltip code see the value from the
     * latest paint.
     */
    private int hoverItemIndex;
    /**
     * True once focus has moved from the page tabs into the page content. It is static, so it
     * keeps its value across screens, and several exits reset it on their own.
     */
    public static boolean panelOpen = false;
    /**
     * Set while a popup from showSilverShort or showDiscountPopup is shown. The skill, talent and
     * shop handlers ignore keys until clearMessage or closeToMenu clears it.
     */
    public boolean messageActive = false;
    /**
     * Set when an item's option popup opens. While it is false, drawBagPage sets modes 26 to 29
     * back to 0 once their dialog tip has been drawn.
     */
    public boolean detailShown = false;
    /**
     * Blocks handleListInput and handleGeneralInput while the equipment chooser dialog is open, so
     * keys meant for the dialog do not also move the grid. closeToMenu and enterBattleMenu clear
     * it.
     */
    public boolean busy = false;
    /**
     * Sub-state shared by every page. Most values come from column 1 of an optionTable row, so
     * choosing a popup row switches straight to the mode stored there. 0 is idle and 1 means an
     * item is being carried to merge.
     */
    public static int mode = 0;
    /**
     * When true, moving up from the first grid row jumps to the last row instead of leaving the
     * grid. The paths that end a popup mode reset it to false.
     */
    public boolean wrapAround = false;
    /**
     * True while the talent cursor sits in the side column of row sectionIndex instead of the 4 by
     * 4 grid.
     */
    public boolean inSubGrid = false;
    /**
     * Bag slot confirmed when a popup or a carry began. Mode 1 merges it into the cursor slot, and
     * closeToMenu moves the cursor back to it.
     */
    public int selectedSlot = -1;
    /**
     * Bag slot that the popup actions (equip, use, sell, salvage, removal) apply to. It is set
     * together with selectedSlot when a grid slot is confirmed.
     */
    public int targetSlot = -1;
    /**
     * Stone labels, in the same index order as enhanceStoneCodes. startEnhance copies them and
     * appends each stone's success rate in brackets.
     */
    public static final String enhanceNames[] = {
        "\u8d85\u7ea7\u5f3a\u5316\u77f3", "\u5927\u5f3a\u5316\u77f3", "\u4e2d\u5f3a\u5316\u77f3", "\u5c0f\u5f3a\u5316\u77f3"
    };
    /**
     * Gem labels, in the same index order as gemCodes. onMenuChoice uses the dialog's choice
     * directly as the gemCodes index.
     */
    public static final String embedOptions[] = {
        "\u9f99\u9cde:\u589e\u52a0\u95ea\u907f\u738715%", "\u7384\u6b66:\u589e\u52a0\u547d\u4e2d\u738750%", "\u6731\u96c0:\u589e\u52a0\u5438\u884010%",
        "\u767d\u864e:\u589e\u52a0\u66b4\u51fb\u738715%", "\u9752\u9f99:\u589e\u52a0\u51fb\u6655\u738720%", "\u91d1\u521a\uff1a\u52a0\u653b\u51fb\u529b20%"
    };
    public static int slotMap[][] = {
        {-1, 0, 1, 3, 2, -1, 5, 4, 6, -1, 8, 7}, {-1, 8, -1, 10, 9, -1, -1, -1, 11, 14, 12, 13}
    };
    public static byte slotDelta[][] = {
        {-1, 0, 1, 0, 0, -1, 0, 0, 1, -1, 0, 1}, {-1, 1, -1, 0, 1, -1, -1, -1, 1, 0, 1, 1}
    };
    /**
     * Counter that steps 0, 1, 2 and back to 0 on every third frame while the skill header or the
     * shop header has focus.
     */
    public int blinkFrame = 0;
    /**
     * Top-left corner of the bag grid, one pixel up and left, written by drawBagSlots on every
     * frame. drawBagCursor and drawShopCursor place the carried-item mark from it.
     */
    public int slotOriginX;
    public int slotOriginY;
    /**
     * Drawn cursor position, which moveCursorTowards slides toward the target cell in steps of 5
     * pixels.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Input sets this false for a one-cell step and true for a wrap-around jump. drawCursorBox
     * draws the focus style when it is true and the selection style when it is false, and each
     * cursor draw routine sets it back to true after drawing.
     */
    private boolean snapCursor = true;
    /**
     * Number of live rows in optionTable. 0 means no popup: drawOptionPopup then draws nothing and
     * the bag cursor box stays visible.
     */
    public static int optionCount;
    /**
     * Holds up to 10 popup rows of 3 bytes each, written by setOptions. Rows at or past
     * optionCount keep whatever an earlier call left in them.
     */
    public static byte optionTable[][];
    /**
     * When true, the next frame of drawPending or drawBagPage calls resumePending, which clears
     * it.
     */
    public boolean pendingTip = false;
    /**
     * Tells resumePending what to reopen after an auto-buy succeeds: 1 is the enhance
     * confirmation, 2 the embed confirmation, 8 another craft attempt, and 17 the equip prompt for
     * an item bought from a box preview.
     */
    public int actionKind;
    /**
     * Price in silver of the pending auto-buy. The purchase branch of onMenuChoice compares it
     * with the hero's gold before adding any items.
     */
    public int costAmount;
    /**
     * Packed item code, type * 1000 + subtype. Depending on the flow it is the material to buy,
     * the stone or gem consumed by enhance or embed, or the item that was crafted or taken from a
     * box.
     */
    public int costItemCode;
    /**
     * Number of units the auto-buy adds. It is 1 for stones, gems and box items, and the shortfall
     * for a craft material.
     */
    public int costQty;
    /**
     * Enhance success chance in percent, clamped to the range 0 to 100 wherever it is computed.
     */
    public int successRate;
    /**
     * Index kept across dialogs: the recipe index for crafting, the skill index for learning, or
     * the deputy cell after a deputy action.
     */
    public int slotIndex;
    /**
     * Index in Hero's item array of the item being enhanced or embedded. Values 0 to 2 are the
     * equipment slots, because bag cells sit 3 places further on.
     */
    public int equipIndex;
    /**
     * True while the flow was started by opening a box. Result dialogs then use id 16 instead of
     * 15, and cancel() closes the box dialog instead of returning to the bag page.
     */
    public boolean fromBox = false;
    /**
     * Success rate for each stone in enhanceNames order, computed by startEnhance and read back
     * when a stone is chosen.
     */
    public int enhanceChances[];
    /**
     * Maps a row of the equipment chooser back to its equipment slot, because empty slots are left
     * out of the list. With only slots 0 and 2 filled, row 1 maps to slot 2.
     */
    public byte equipOrder[];
    public static final String yesNoLabels[];
    public static final String craftLabels[];
    /**
     * Packed item codes of the four stones, in enhanceNames order.
     */
    public static final int enhanceStoneCodes[];
    /**
     * Packed codes of the six gems, in embedOptions order. They are subtypes 0 to 5 of type 4,
     * which chooseItemOptions sends to the embedding chooser.
     */
    public static final int gemCodes[];
    /**
     * Frame counter for the blinking frame around the quick-slot bar; drawSlotBar explains its
     * cycle.
     */
    public byte blinkTimer = 0;
    public String tipText;
    /**
     * Text ids of the six system menu rows. The array length bounds the system row cursor and sets
     * the height of the side menu.
     */
    public static final short menuLabels[];
    /**
     * Scroll offset of the area map in pixels. handleMapInput only moves it while it lies between
     * mapViewW - mapPixelW + panMargin and panMargin, and the same holds for y using the heights.
     */
    public int mapPanX;
    public int mapPanY;
    /**
     * Full map size in pixels, with panMargin added on both sides.
     */
    public int mapPixelW;
    public int mapPixelH;
    /**
     * Visible map window in pixels; layoutMap sets it to 126 by 95.
     */
    public int mapViewW;
    public int mapViewH;
    /**
     * True when the map is larger than the window on that axis. Only then do the pan keys and the
     * edge arrows work.
     */
    public boolean canPanX;
    public boolean canPanY;
    public int panMargin;
    /**
     * Number of entries in itemList. The shop and talent cursor checks treat indexes at or past it
     * as empty.
     */
    private static short listLength;
    /**
     * Shop goods as packed item codes, rebuilt by loadShopItems.
     */
    public static short itemList[];
    /**
     * Quantities for the buy box and the sell box. Both go back to 1 after each trade.
     */
    public static int buyQty;
    public static int sellQty;
    /**
     * Price of one unit in the quantity box, which shows unitPrice times the quantity as its
     * total.
     */
    public static int unitPrice;
    /**
     * True while a shop opened by openShop is on screen; paint then draws the shop stage.
     */
    public static boolean shopMode;
    /**
     * True in shop context. Tooltips then add a unit-price line, confirming a bag item offers
     * selling, and drawShopPage handles shop input.
     */
    public static boolean priceShown;
    public static boolean fusionMode;
    /**
     * Position of the main menu's current tab in ConstantTable.stepOrder, cycling from 0 to 5.
     */
    private static int menuTab;
    /**
     * Icon frame for each deputy cell. The last entry is the frame drawn for cells whose deputy is
     * not owned.
     */
    public static int spriteOrderA[];
    public static int spriteOrderB[];
    public static short codeTable[];
    /**
     * True while the deputy menu shows the single active deputy with the option list from
     * setOptions(50) instead of the 3 by 3 grid.
     */
    public static boolean bossMode;

    static
    {
        byte slotLinks[][][] = {
            {new byte[0], {-1, 4, -1, 2}, {-1, 8, 1, -1}, {-1, 6, -1, 4}, {1, 7, 3, -1}, new byte[0],
                {3, -1, -1, 7}, {4, 10, 6, 8}, {2, 11, 7, -1}, new byte[0], {7, -1, -1, 11}, {8, -1, 10, -1}},
            {new byte[0], {-1, 4, -1, -1}, new byte[0], {-1, 9, -1, 4}, {1, 10, 3, -1}, new byte[0], new byte[0],
                new byte[0], {-1, 11, -1, -1}, {3, -1, -1, 10}, {4, -1, 9, 11}, {8, -1, 10, -1}}
        };
        optionCount = 0;
        // Ten rows is more than any setOptions case writes; the cases touch rows 0 to 5 only.
        optionTable = new byte[10][3];
        // Each label array holds two entries, so an answer comes back as choice 0 for the first
        // label and 1 for the second.
        yesNoLabels = new String[] {"\u662f", "\u5426"};
        craftLabels = new String[] {"\u6253\u9020", "\u53d6\u6d88"};
        enhanceStoneCodes = new int[] {4009, 4008, 4007, 4006};
        gemCodes = new int[] {4000, 4001, 4002, 4003, 4004, 4005};
        menuLabels = new short[] {23, 24, 25, 26, 93, 27};
        listLength = 10;
        buyQty = 1;
        sellQty = 1;
        shopMode = false;
        priceShown = false;
        fusionMode = false;
        menuTab = 0;
        // Ten frames: one for each cell of the 3 by 3 deputy grid, plus the trailing frame used
        // for unowned cells.
        spriteOrderA = new int[] {2, 1, 0, 6, 7, 8, 4, 5, 3, 9};
        spriteOrderB = new int[] {6, 4, 3, 11, 10, 5, 7, 8, 9};
        codeTable = new short[] {0, 1, 2, 4000, 4001, 4002, 4003, 4004, 4005, 4006, 4007, 4008, 2000, 2001, 2002, 3000, 3001,
            3002};
        bossMode = false;
        int summaryRows[][] = {{0, 16, 0}, {0, 9, 0}, {0, -1, 0}, {0, -1, 0}, {0, -1, 0}};
        String summaryLabels[] = {"\u5b9d\u7269", "\u526f\u5c06", "\u8fde\u65a9", "\u653b\u51fb", "\u7b49\u7ea7"};
    }

    public ForgeScreen()
    {
        byte cornerCells[] = {1, 3, 7, 9};
        canPanX = false;
        canPanY = false;
        // The map may be panned this many pixels past each edge; layoutMap adds twice this value
        // to the map size.
        panMargin = 10;
    }

    public final void init()
    {
        gameRenderer = Game.getInstance();
        playerData = Game.hero;
        painter = Game.dialogManager;
        // From here on, the enhance and embed confirmations use their short text.
        isFirstEntry = false;
    }

    public final void tick()
    {
        // Hints are cleared first and then marked again once for each unit below, after that
        // unit's animation has advanced.
        playerData.clearHints();
        for(int i = 0; i < Game.units.length; i++)
        {
            Combatant actor = Game.units[i];
            // Applies the body's current animation id again, with false passed so it is not
            // restarted, then steps it one frame.
            actor.setAnimation(actor.getBody(), actor.getBody().animId, false);
            actor.advanceFrame();
            playerData.markActiveHints();
        }

        // Only one input handler runs per tick, in this order of priority. The deputy menu is
        // handled only when none of the other three screens is open.
        if(Game.menuOpen)
        {
            handleMainMenuInput();
            return;
        }
        if(Game.mapOpen)
        {
            handleMapInput();
            return;
        }
        if(Game.systemMenuOpen)
        {
            handleSystemMenuInput();
            return;
        }
        if(Game.deputyMenuOpen)
            enterBattleMenu();
    }

    public final void paint(Graphics graphics)
    {
        // Draws the same screens that tick handles, plus two more: the shop stage and the box
        // dialog, which have no branch in tick.
        if(Game.menuOpen)
        {
            drawPanelScene(graphics);
            return;
        }
        if(Game.mapOpen)
        {
            drawMapView(graphics);
            return;
        }
        if(Game.systemMenuOpen)
        {
            drawSideBar(graphics);
            return;
        }
        if(shopMode)
        {
            drawShopStage(graphics);
            return;
        }
        if(Game.boxDialogOpen)
        {
            drawPending(graphics);
            return;
        }
        if(Game.deputyMenuOpen)
            drawBattlePage(graphics);
    }

    public static String statName(int stat)
    {
        String name;
        // Maps a stat id from the item tables to its display label. Several ids share a label,
        // such as 1 and 18, or 24, 26 and 28. Ids without a case return null, which
        // StringBuffer.append prints as the text null.
        switch(stat)
        {
        case 1:
        case 18:
            name = "\u653b\u51fb";
            break;

        case 2:
        case 19:
            name = "\u9632\u5fa1";
            break;

        case 3:
            name = "\u4f53\u529b";
            break;

        case 4:
            name = "\u529b\u91cf";
            break;

        case 5:
            name = "\u654f\u6377";
            break;

        case 6:
        case 14:
        case 17:
            name = "\u751f\u547d";
            break;

        case 8:
            name = "\u66b4\u51fb\u7387";
            break;

        case 9:
            name = "\u66b4\u51fb\u529b";
            break;

        case 10:
            name = "\u5438\u8840";
            break;

        case 11:
            name = "\u95ea\u907f";
            break;

        case 12:
            name = "\u547d\u4e2d";
            break;

        case 13:
            name = "\u94f6\u4e24";
            break;

        case 15:
            name = "\u7cbe\u529b\u56de\u590d";
            break;

        case 16:
            name = "\u7ecf\u9a8c";
            break;

        case 20:
            name = "\u4e2d\u6bd2";
            break;

        case 21:
            name = "\u51fb\u6655";
            break;

        case 22:
            name = "\u4f24\u5bb3\u51cf\u514d";
            break;

        case 23:
            name = "\u6301\u7eed\u4f24\u5bb3";
            break;

        case 24:
        case 26:
        case 28:
            name = "\u6062\u590d\u751f\u547d";
            break;

        case 25:
        case 27:
        case 29:
            name = "\u6062\u590d\u6597\u6c14";
            break;

        case 30:
            name = "\u5e78\u8fd0";
            break;

        case 41:
            name = "\u8bf1\u6355";
            break;

        default:
            name = null;
            break;
        }
        return name;
    }

    private static String formatStat(int stat, int value)
    {
        // Adds a percent sign for the percentage stat ids listed here and prints the bare number
        // for all others. Example: stat 8 with value 15 gives 15%, and stat 1 with value 15 gives
        // 15.
        switch(stat)
        {
        case 8:
        case 11:
        case 12:
        case 16:
        case 17:
        case 18:
        case 19:
        case 21:
        case 22:
        case 23:
        case 26:
        case 27:
        case 28:
        case 29:
            return (new StringBuffer()).append(value).append("%").toString();
        }
        return (new StringBuffer()).append("").append(value).toString();
    }

    private void drawItemIcon(Graphics graphics, int x, int y, int slot)
    {
        // Draws the icon of the given equipment slot, or nothing when that slot is empty. After
        // init(), playerData and Game.hero are the same object.
        if(playerData.getEquipItem(slot) != null)
            gameRenderer.drawItemIcon(graphics, Game.hero.getEquipItem(slot).graphicId, x, y, Game.hero.getEquipItem(slot).type);
    }

    private void drawDiscountBadge(Graphics graphics)
    {
        // The badge is skipped when Game.discountState is 1. The image is loaded on first use and
        // cached on the renderer, and anchor 20 is Graphics.TOP | Graphics.LEFT.
        if(Game.discountState == 1)
            return;
        if(gameRenderer.discountImage == null)
            gameRenderer.discountImage = Game.loadImage("/zhe.png");
        Animation.resetClip(graphics);
        graphics.drawImage(gameRenderer.discountImage, 105, 126, 20);
    }

    private void moveCursorTowards(int targetX, int targetY)
    {
        // Moves the drawn cursor toward a target. With snapCursor set it jumps straight there;
        // otherwise each axis moves 5 pixels per call and snaps once within 5. Example: cursorX
        // 100 with target 119 becomes 105, and at 117 it snaps to 119.
        if(snapCursor)
        {
            cursorX = targetX;
        } else
        {
            if(cursorX < targetX - 5)
                cursorX += 5;
            else
            if(cursorX > targetX + 5)
                cursorX -= 5;
            else
                cursorX = targetX;
            // Each return here skips the final snap, so y keeps sliding on later calls until it is
            // within 5 pixels.
            if(cursorY < targetY - 5)
            {
                cursorY += 5;
                return;
            }
            if(cursorY > targetY + 5)
            {
                cursorY -= 5;
                return;
            }
        }
        cursorY = targetY;
    }

    private void drawBagCursor(Graphics graphics, int x, int y)
    {
        // Draws the focus box for whichever bag-page element has focus and records hoverItemIndex
        // for the tooltip and the enhance and embed steps. Grid cells are 19 pixels apart, and
        // past the fourth row the grid scrolls, so the cursor is drawn within the four visible
        // rows.
        if(cursorIndex > -1 && sectionIndex == -1)
        {
            // hoverItemIndex is the cursor plus 3. Hero's bag array keeps the equipped items at
            // indexes 0 to 2 ahead of the bag slots, so bag cell 0 maps to item 3.
            hoverItemIndex = cursorIndex + 3;
            int cell = cursorIndex;
            // Cursor cells 24 and above are drawn on the last visible row. Example: cursorIndex 27
            // becomes 18 + 27 % 6 = 21, which is row 3, column 3. This matches the page
            // drawBagGrid draws, which starts at slot 6.
            if(cell >= 24)
                cell = 18 + cell % 6;
            int cellX = x + (cell % 6) * 19 + 1;
            int cellY = y + (cell / 6) * 19 + 1;
            moveCursorTowards(cellX, cellY);
            // No cursor box while a popup has rows or while a mode above 1 is active. In modes
            // above 1 the box is drawn at the cell without sliding.
            if(optionCount < 1 && mode <= 1)
                drawCursorBox(graphics, cursorX, cursorY, 20, 20);
            // In mode 1 the sliding cursor shows where the item will go, and a second mark stays
            // on the carried item's own slot.
            if(mode == 1)
            {
                // position of the picked-up slot relative to the visible page
                int relative = selectedSlot - ((cursorIndex >= 24 ? cursorIndex / 6 : 3) - 3) * 6;
                int row = relative / 6;
                // The mark is drawn only when row is between 0 and 3, the four grid rows on
                // screen.
                if(row > -1 && row < 4)
                {
                    int slotX = slotOriginX + (relative % 6) * 19;
                    int slotY = slotOriginY + (relative / 6) * 19;
                    painter.drawSelection(graphics, slotX, slotY, 20, 20);
                }
            } else
            if(mode > 1)
                drawCursorBox(graphics, cellX, cellY, 20, 20);
        } else
        if(cursorIndex > -1 && sectionIndex > -1)
        {
            // List sections draw a 132 by 24 box on rows 26 pixels apart, counted from
            // scrollOffset. Here the item index is the cursor itself, without the +3.
            hoverItemIndex = cursorIndex;
            drawCursorBox(graphics, x, y + (cursorIndex - scrollOffset) * 26, 132, 24);
        } else
        {
            hoverItemIndex = -1;
            if(panelOpen)
            {
                // Header focus: a sectionIndex of -1 or more boxes the header strip, while -2
                // boxes equipment cell altCursor, 38 pixels apart. Equipment cells are items 0 to
                // 2, so hoverItemIndex equals altCursor.
                if(sectionIndex > -2)
                {
                    drawCursorBox(graphics, x + 40, y - 19, 63, 18);
                } else
                if(altCursor > -1)
                {
                    hoverItemIndex = altCursor;
                    drawCursorBox(graphics, x + 12 + (altCursor % 5) * 38, y - 46, 20, 20);
                }
            }
        }
        snapCursor = true;
    }

    private void drawShopCursor(Graphics graphics, int x, int y)
    {
        // Shop-screen version of drawBagCursor, used for both the goods grid and the hero's bag.
        // With the panel closed it boxes the header only while prices are shown.
        if(!panelOpen)
        {
            if(!priceShown)
                return;
            // With the panel closed, the cursor box sits on the header strip. The 11-pixel shift
            // compensates for this frame's x origin, which differs from drawBagCursor.
            drawCursorBox(graphics, x + 40 - 11, y - 19, 63, 18);
            hoverItemIndex = -1;
        } else
        {
            // Set on both shop tabs; drawSubPage reads it only on the bag tab.
            hoverItemIndex = cursorIndex + 3;
            int cell = cursorIndex;
            if(cell >= 24)
                cell = 18 + cell % 6;
            // Unlike drawBagCursor, there is no +1 offset here: the shop grid is drawn one pixel
            // further out by the caller.
            int cellX = x + (cell % 6) * 19;
            int cellY = y + (cell / 6) * 19;
            moveCursorTowards(cellX, cellY);
            if(optionCount < 1 && mode <= 1)
                drawCursorBox(graphics, cursorX, cursorY, 20, 20);
            if(mode == 1)
            {
                int relative = selectedSlot - ((cursorIndex >= 24 ? cursorIndex / 6 : 3) - 3) * 6;
                int row = relative / 6;
                if(row > -1 && row < 4)
                {
                    int slotX = slotOriginX + (relative % 6) * 19;
                    int slotY = slotOriginY + (relative / 6) * 19;
                    painter.drawSelection(graphics, slotX, slotY, 20, 20);
                }
            } else
            if(mode > 1)
                drawCursorBox(graphics, cellX, cellY, 20, 20);
        }
        snapCursor = true;
    }

    // fills the popup option table: column 0 is the label text id, column 1 the mode it leads to
    private static void setOptions(int kind)
    {
        // Each case writes the label and target mode of its rows and sets optionCount. In most
        // cases the last row is label 16 with mode 0, which the handlers treat as closing the
        // popup. Cases 9 and 10 only set optionCount and leave the rows from an earlier call;
        // unknown kinds change nothing.
        switch(kind)
        {
        // Kind 1, from pickForgeOption: mode 11 uses the item, 7 opens the quick bar, 3 asks to
        // remove it, and the last row closes the popup.
        case 1:
            optionTable[0][0] = 12;
            optionTable[0][1] = 11;
            optionTable[1][0] = 11;
            optionTable[1][1] = 7;
            optionTable[2][0] = 13;
            optionTable[2][1] = 3;
            optionTable[3][0] = 16;
            optionTable[3][1] = 0;
            optionCount = 4;
            return;

        // Kind 2, for special items: mode 5 equips, 26 enhances, 29 embeds, 3 asks to remove, and
        // the last row closes. Kind 15 is the same list with mode 19, salvageItem, added before
        // the close row.
        case 2:
            optionTable[0][0] = 8;
            optionTable[0][1] = 5;
            optionTable[1][0] = 19;
            optionTable[1][1] = 26;
            optionTable[2][0] = 20;
            optionTable[2][1] = 29;
            optionTable[3][0] = 13;
            optionTable[3][1] = 3;
            optionTable[4][0] = 16;
            optionTable[4][1] = 0;
            optionCount = 5;
            return;

        // Kinds 3 and 4 write identical rows: row 0 leads to mode 16, then the close row.
        case 3:
            optionTable[0][0] = 14;
            optionTable[0][1] = 16;
            optionTable[1][0] = 16;
            optionTable[1][1] = 0;
            optionCount = 2;
            return;

        case 4:
            optionTable[0][0] = 14;
            optionTable[0][1] = 16;
            optionTable[1][0] = 16;
            optionTable[1][1] = 0;
            optionCount = 2;
            return;

        // Kind 5, for a skill that already has a level: mode 7 opens the quick bar, mode 20 the
        // learning prompt, then close.
        case 5:
            optionTable[0][0] = 11;
            optionTable[0][1] = 7;
            optionTable[1][0] = 55;
            optionTable[1][1] = 20;
            optionTable[2][0] = 16;
            optionTable[2][1] = 0;
            optionCount = 3;
            return;

        case 6:
            optionTable[0][0] = 16;
            optionTable[0][1] = 0;
            optionCount = 1;
            return;

        // Kind 7 is the sell choice used while priceShown is set; its row leads to mode 9, the
        // sell quantity box.
        case 7:
            optionTable[0][0] = 18;
            optionTable[0][1] = 9;
            optionTable[1][0] = 16;
            optionTable[1][1] = 0;
            optionCount = 2;
            return;

        // Kind 8 leads to mode 10, the buy quantity box.
        case 8:
            optionTable[0][0] = 17;
            optionTable[0][1] = 10;
            optionTable[1][0] = 16;
            optionTable[1][1] = 0;
            optionCount = 2;
            return;

        case 9:
            optionCount = 3;
            return;

        case 10:
            optionCount = 2;
            return;

        // Kind 11, for items that Item.isUnusable reports: only the removal prompt and the close
        // row.
        case 11:
            optionTable[0][0] = 13;
            optionTable[0][1] = 3;
            optionTable[1][0] = 16;
            optionTable[1][1] = 0;
            optionCount = 2;
            return;

        // Kinds 12 and 14 are for type 4 items. Kind 12 leads to mode 27, choosing equipment to
        // enhance; kind 14 leads to mode 28, choosing equipment to embed into. Both add removal
        // and close rows.
        case 12:
            optionTable[0][0] = 19;
            optionTable[0][1] = 27;
            optionTable[1][0] = 13;
            optionTable[1][1] = 3;
            optionTable[2][0] = 16;
            optionTable[2][1] = 0;
            optionCount = 3;
            return;

        // Kind 13 is kind 1 without the quick-bar row.
        case 13:
            optionTable[0][0] = 12;
            optionTable[0][1] = 11;
            optionTable[1][0] = 13;
            optionTable[1][1] = 3;
            optionTable[2][0] = 16;
            optionTable[2][1] = 0;
            optionCount = 3;
            return;

        case 14:
            optionTable[0][0] = 20;
            optionTable[0][1] = 28;
            optionTable[1][0] = 13;
            optionTable[1][1] = 3;
            optionTable[2][0] = 16;
            optionTable[2][1] = 0;
            optionCount = 3;
            return;

        case 15:
            optionTable[0][0] = 8;
            optionTable[0][1] = 5;
            optionTable[1][0] = 19;
            optionTable[1][1] = 26;
            optionTable[2][0] = 20;
            optionTable[2][1] = 29;
            optionTable[3][0] = 10;
            optionTable[3][1] = 19;
            optionTable[4][0] = 16;
            optionTable[4][1] = 0;
            optionCount = 5;
            return;

        // Kind 16, for an occupied equipment cell: mode 26 enhances it, 29 embeds into it, then
        // close.
        case 16:
            optionTable[0][0] = 19;
            optionTable[0][1] = 26;
            optionTable[1][0] = 20;
            optionTable[1][1] = 29;
            optionTable[2][0] = 16;
            optionTable[2][1] = 0;
            optionCount = 3;
            return;

        // Kinds 17, 18, 51 and 52 serve the deputy page. Kind 17 leads to mode 32; 18 to mode 33
        // or 36; 51 to mode 35 or 36; and 52 to mode 34 or 36. Each ends with the close row.
        case 17:
            optionTable[0][0] = 96;
            optionTable[0][1] = 32;
            optionTable[0][2] = 1;
            optionTable[1][0] = 16;
            optionTable[1][1] = 0;
            optionTable[1][2] = 1;
            optionCount = 2;
            return;

        case 18:
            optionTable[0][0] = 52;
            optionTable[0][1] = 33;
            optionTable[1][0] = 55;
            optionTable[1][1] = 36;
            optionTable[2][0] = 16;
            optionTable[2][1] = 0;
            optionTable[5][2] = 1;
            optionCount = 3;
            break;

        // Kind 50 is the boss-view list: modes 34, 36 and 38, then close.
        case 50:
            optionTable[0][0] = 53;
            optionTable[0][1] = 34;
            optionTable[1][0] = 55;
            optionTable[1][1] = 36;
            optionTable[2][0] = 92;
            optionTable[2][1] = 38;
            optionTable[3][0] = 16;
            optionTable[3][1] = 0;
            optionCount = 4;
            return;

        case 51:
            optionTable[0][0] = 54;
            optionTable[0][1] = 35;
            optionTable[1][0] = 55;
            optionTable[1][1] = 36;
            optionTable[2][0] = 16;
            optionTable[2][1] = 0;
            optionTable[5][2] = 1;
            optionCount = 3;
            return;

        case 52:
            optionTable[0][0] = 53;
            optionTable[0][1] = 34;
            optionTable[1][0] = 55;
            optionTable[1][1] = 36;
            optionTable[2][0] = 16;
            optionTable[2][1] = 0;
            optionTable[5][2] = 1;
            optionCount = 3;
            return;

        default:
            break;
        }
    }

    private void drawOptionPopup(Graphics graphics)
    {
        // Nothing is drawn without rows or while subCursor is negative, even if rows were filled.
        if(optionCount < 1 || subCursor < 0)
            return;
        // Example: three rows give a height of 16 * 3 + 20 = 68, and top = (240 - 68) >> 1 = 86
        // centres the popup on the 240-pixel-tall screen. The >> operator binds looser than -, so
        // the subtraction happens first.
        int height = 16 * optionCount + 20;
        int top = 240 - height >> 1;
        painter.drawFrame(graphics, 5, 132, top, 55, height, 14404781);
        Animation.resetClip(graphics);
        for(int i = 0; i < optionCount; i++)
        {
            int style;
            // The highlighted row gets a filled bar and text style 2; the other rows use style 3.
            if(i == subCursor)
            {
                graphics.setColor(5451583);
                graphics.fillRect(138, top + 10 + i * 16, 43, 16);
                style = 2;
            } else
            {
                style = 3;
            }
            painter.drawAlignedChars(graphics, Game.getTextChars(optionTable[i][0]), style, 138, top + 10 + i * 16, 43, 16, 3, true);
        }
    }

    private void chooseItemOptions(Item item)
    {
        // Picks the popup rows for a bag item. Special items get kind 15 once Hero.specialUnlocked
        // is set and kind 2 before. Type 0 goes through pickForgeOption. Type 4 codes below 6, the
        // gems, get kind 14, and higher codes, the stones, get kind 12. Other types set nothing,
        // so the caller's optionCount of 0 leaves the popup empty.
        if(Hero.isSpecialItem(item))
        {
            if(Hero.specialUnlocked)
            {
                setOptions(15);
                return;
            }
            setOptions(2);
            return;
        }
        if(item.type == 0)
        {
            pickForgeOption(item);
            return;
        }
        if(item.type == 4)
        {
            if(item.code < 6)
            {
                setOptions(14);
                return;
            }
            setOptions(12);
        }
    }

    private void pickForgeOption(Item item)
    {
        // Type 0 items that Item.isUnusable rejects get kind 11, which has no use row.
        if(Item.isUnusable(item.type, item.code))
        {
            setOptions(11);
            return;
        }
        setOptions(1);
    }

    private void drawBagGrid(Graphics graphics, int x, int y)
    {
        // Draws the icons and counts of the 24 visible bag slots. Once the cursor passes the
        // fourth row, the page starts at (row - 3) * 6, so the cursor's row becomes the bottom
        // visible row. Example: cursorIndex 31 is in row 5, so slots 12 to 35 are shown.
        int start = 0;
        int row = cursorIndex / 6;
        if(row > 3)
        {
            row -= 3;
            start = row * 6;
        }
        int slot = start;
        for(int cell = 0; cell < 24; cell++)
        {
            if(Game.hero.getEquipAt(slot) != null)
            {
                short icon = Game.hero.getEquipAt(slot).graphicId;
                int cellX = x + (cell % 6) * 19;
                int cellY = y + (cell / 6) * 19;
                gameRenderer.drawItemIcon(graphics, icon, cellX, cellY, Game.hero.getEquipAt(slot).type);
                // Counts below 10 get a 0 drawn 4 pixels to the left of the count, so each count
                // fills the same two-digit width.
                if(Game.hero.getEquipAt(slot).count < 10)
                    painter.drawNumber(graphics, 0, (cellX + 19) - 5 + 1, cellY + 11, 0, 1);
                painter.drawNumber(graphics, Game.hero.getEquipAt(slot).count, cellX + 19, cellY + 11, 0, 1);
            }
            slot++;
        }
    }

    private void drawSelectedTip(Graphics graphics, int x, int y, int width, int height)
    {
        // The tip text is rebuilt only when needRedraw is set; the panel and the last built tip
        // are drawn on every frame. An empty or missing hovered item draws nothing.
        if(hoverItemIndex == -1 || Game.hero.getBagItem(hoverItemIndex) == null)
            return;
        int tipX = x + 5;
        int tipY = y + 5;
        if(needRedraw)
        {
            needRedraw = false;
            drawItemTooltip(Game.hero.getBagItem(hoverItemIndex), tipX, tipY, width - 10, height - 10);
        }
        painter.drawPanel(graphics, x, y, width, height, 0);
        painter.drawTip(graphics);
    }

    private void drawItemTooltip(Item item, int x, int y, int width, int height)
    {
        // Builds the tooltip for an owned item and passes it to DialogManager.setTip; the
        // back-quote sequences are markup that DialogManager reads. Types 0 and 4 show a grade or
        // info line and their set text. Every other type gets one line per stat, with the upgrade
        // bonus in brackets when plus is above 0, then the socket line.
        String head;
        if(item.plus > 0)
            head = (new StringBuffer()).append("`sH").append(Item.plusPrefix(item.plus)).append(item.name).append(" (+").append(item.plus).append(")").append("`d").toString();
        else
            head = (new StringBuffer()).append("`sH").append(item.name).append("`d").toString();
        String text;
        if(item.type == 0)
        {
            if(item.setId > -1)
            {
                String withGrade;
                // Only codes above 4 get a grade line before the set text.
                if(item.code > 4)
                    withGrade = (new StringBuffer()).append(head).append("\n").append(item.grade).append("\u7ea7").toString();
                else
                    withGrade = (new StringBuffer()).append(head).append("\n").toString();
                text = (new StringBuffer()).append(withGrade).append(Item.setText(item.setId)).toString();
            } else
            {
                text = (new StringBuffer()).append(head).append("\n").append(item.info).toString();
            }
        } else
        if(item.type == 4)
        {
            if(item.setId > -1)
            {
                String withInfo = (new StringBuffer()).append(head).append("\n").append(item.info).toString();
                text = (new StringBuffer()).append(withInfo).append("\n`cff0000").append(Item.setText(item.setId)).toString();
            } else
            {
                text = (new StringBuffer()).append(head).append("\n").append(item.info).toString();
            }
        } else
        {
            // In shop context, a unit-price line from Hero.getSaleValue comes before the stats.
            if(priceShown)
                head = (new StringBuffer()).append(head).append("\n\u5355\u4ef7:").append(Hero.getSaleValue(item)).append("`d").toString();
            int stats = item.statCount();
            for(int i = 0; i < stats; i++)
            {
                // head keeps growing: each pass adds one stat line to everything built so far.
                String line = (new StringBuffer()).append(head).append("\n").append(statName(item.statType(i))).toString();
                line = (new StringBuffer()).append(line).append("`sR+").append(formatStat(item.statType(i), item.statValue(i))).toString();
                if(item.plus > 0)
                    line = (new StringBuffer()).append(line).append("(+").append(Item.plusBonus(item.statType(i), item.type, item.grade, item.plus)).append(")").toString();
                head = (new StringBuffer()).append(line).append("`d").toString();
            }

            String socket = (new StringBuffer()).append(head).append("\n\u51f9\u69fd\uff1a").toString();
            short gem = item.gem;
            // -1 marks an empty socket. Otherwise the gem's packed code is split into type and
            // subtype to fetch its description.
            if(gem == -1)
            {
                text = (new StringBuffer()).append(socket).append("\u7a7a").toString();
            } else
            {
                String gemLine = (new StringBuffer()).append(socket).append("`c9922de").append(Item.nameOf(gem)).toString();
                int gemType = gem / 1000;
                int gemSub = gem % 1000;
                text = (new StringBuffer()).append(gemLine).append("\n").append(Item.infoOf(gemType, gemSub)).toString();
            }
        }
        DialogManager.setTip(null, text, x + 5, y + 5, width - 10, height - 10, 0, false);
    }

    private void drawItemTooltipById(int type, int subType, int plus, int x, int y, int width, int height)
    {
        // Tooltip for an item known only by type and subtype, such as shop goods. It follows
        // drawItemTooltip but reads every field from Item's tables, prices with Hero.getSellPrice
        // and shows an empty socket. updateShopTip passes a plus of 0, so no bonus brackets appear
        // there.
        String head;
        if(plus > 0)
            head = (new StringBuffer()).append("`sH").append(Item.plusPrefix(plus)).append(Item.getName(type, subType)).append(" (+").append(plus).append(")").append("`d").toString();
        else
            head = (new StringBuffer()).append("`sH").append(Item.getName(type, subType)).append("`d").toString();
        String text;
        if(type == 0)
        {
            String body = (new StringBuffer()).append(head).append("\n").toString();
            if(Item.setIdOf(type, subType) > -1)
            {
                if(subType > 4)
                    body = (new StringBuffer()).append(body).append(Item.gradeOf(type, subType)).append("\u7ea7").toString();
                text = (new StringBuffer()).append(body).append(Item.setText(Item.setIdOf(type, subType))).toString();
            } else
            {
                text = (new StringBuffer()).append(body).append(Item.infoOf(type, subType)).toString();
            }
        } else
        if(type == 4)
        {
            if(Item.setIdOf(type, subType) > -1)
            {
                String body = (new StringBuffer()).append(head).append("\n").append(Item.infoOf(type, subType)).toString();
                text = (new StringBuffer()).append(body).append("\n`cff0000").append(Item.setText(Item.setIdOf(type, subType))).toString();
            } else
            {
                text = (new StringBuffer()).append(head).append("\n").append(Item.infoOf(type, subType)).toString();
            }
        } else
        {
            if(priceShown)
                head = (new StringBuffer()).append(head).append("\n\u5355\u4ef7:").append(Hero.getSellPrice(type, subType)).append("`d").toString();
            short stats = Item.statCountOf(type, subType);
            for(int i = 0; i < stats; i++)
            {
                String line = (new StringBuffer()).append(head).append("\n").append(statName(Item.statTypeOf(type, subType, i))).toString();
                line = (new StringBuffer()).append(line).append("`sR+").append(formatStat(Item.statTypeOf(type, subType, i), Item.statValueOf(type, subType, i))).toString();
                if(plus > 0)
                    line = (new StringBuffer()).append(line).append("(+").append(Item.plusBonus(Item.statTypeOf(type, subType, i), type, Item.gradeOf(type, subType), plus)).append(")").toString();
                head = (new StringBuffer()).append(line).append("`d").toString();
            }

            text = (new StringBuffer()).append(head).append("\n\u51f9\u69fd\uff1a\u7a7a").toString();
        }
        DialogManager.setTip(null, text, x + 5, y + 5, width - 10, height - 10, 0, false);
    }

    private void showCraftDialog(int index)
    {
        // item codes are packed as type * 1000 + subtype
        int type = Item.recipes[0][index] / 1000;
        int subType = Item.recipes[0][index] % 1000;
        short materials = Item.materialCount(type, subType);
        String text;
        // A craftCounts value below 1 means refreshCraftCounts found a material short, so the
        // counts must be fresh before this runs.
        if(Item.craftCounts[0][index] < 1)
            text = "`sH\u6750\u6599\u4e0d\u8db3`d";
        else
            text = "`sH\u9700\u8981\u6d88\u8017\u6750\u6599`d";
        // Each material line shows how many the hero has against how many are needed.
        for(int i = 0; i < materials; i++)
        {
            int code = Item.materialCode(type, subType, i);
            short need = Item.materialAmount(type, subType, i);
            int have = Game.hero.countItem(code / 1000, code % 1000);
            text = (new StringBuffer()).append(text).append("\n\u9700\u8981:").append(Item.nameOf(code)).toString();
            text = (new StringBuffer()).append(text).append("\t`c15b62c").append(have).append("/").append(need).append("`d").toString();
            // Only the last short material's values survive the loop, so the auto-buy cost covers a
            // single material kind. Worked example: need 5, have 2, unit price 30 gives costQty 3
            // and costAmount 90.
            if(have < need)
            {
                costItemCode = code;
                costQty = need - have;
                costAmount = Hero.getSellPriceByType(costItemCode) * costQty;
            }
        }

        // actionKind 8 makes resumePending call tryCraft again once the auto-buy succeeds; dialog
        // 4 asks about the auto-buy, while dialog 8 asks to craft.
        if(Item.craftCounts[0][index] < 1)
        {
            String prompt = (new StringBuffer()).append(text).append("\n`sH\u662f\u5426\u81ea\u52a8\u8d2d\u4e70`d\n`sH\u7ee7\u7eed\u6253\u9020?").toString();
            actionKind = 8;
            DialogManager.showChoice(prompt, craftLabels, 156, 4, false);
            return;
        }
        DialogManager.showChoice(text, craftLabels, 156, 8, false);
    }

    private void tryCraft(int index)
    {
        // Crafts recipe index from group 0 when every material is owned and the bag has room. On
        // success the materials are taken, the counts refreshed, the product added and dialog 17
        // asks whether to equip it. A full bag only shows a message.
        boolean enough = true;
        short product = Item.recipes[0][index];
        int type = product / 1000;
        int subType = product % 1000;
        short materials = Item.materialCount(type, subType);
        for(int i = 0; i < materials; i++)
        {
            int code = Item.materialCode(type, subType, i);
            short need = Item.materialAmount(type, subType, i);
            if(playerData.countItem(code / 1000, code % 1000) < need)
                enough = false;
        }

        if(enough)
        {
            // compactBag's result is treated as a free-slot count, as in onBoxOpen, so 0 means no
            // room.
            if(playerData.compactBag() > 0)
            {
                consumeMaterials(type, subType);
                refreshCraftCounts();
                // From here costItemCode and costQty describe the crafted item, for the menu 17
                // branch of onMenuChoice.
                costItemCode = product;
                costQty = 1;
                int grade = 0;
                // Products with subtype 9 to 16 are created at grade 5 and all others at grade 0;
                // for example, subtype 12 gives grade 5.
                if(costItemCode % 1000 >= 9 && costItemCode % 1000 <= 16)
                    grade = 5;
                playerData.addItemWithExtras(costItemCode / 1000, costItemCode % 1000, 1, grade, -1);
                DialogManager.showChoice("`sH\u6b66\u5668\u6253\u9020\u6210\u529f\n`sH\u73b0\u5728\u88c5\u5907?", yesNoLabels, 156, 17, false);
                return;
            }
            // Game.messages[11] is the text this class shows whenever compactBag finds no room.
            Game.toast(Game.messages[11], 1, 0);
            return;
        }
        Game.toast("\u6750\u6599\u4e0d\u8db3", 1, 0);
        // The auto-buy covers one short material at a time; the dialog comes back for the next.
        refreshCraftCounts();
        showCraftDialog(index);
    }

    private void consumeMaterials(int type, int subType)
    {
        // Removes the needed count of each material, using the same packed codes as the checks
        // before it.
        short materials = Item.materialCount(type, subType);
        for(int i = 0; i < materials; i++)
        {
            int code = Item.materialCode(type, subType, i);
            short need = Item.materialAmount(type, subType, i);
            playerData.consumeItem(code / 1000, code % 1000, need);
        }
    }

    // stores how many times each recipe can be crafted, or -1 when materials are missing
    private static void refreshCraftCounts()
    {
        for(int group = 0; group < Item.recipes.length; group++)
        {
            for(int index = 0; index < Item.recipes[group].length; index++)
            {
                // Recipes whose cellFlags entry is -1 are skipped and keep their old count.
                if(Hero.cellFlags[group][index] != -1)
                {
                    int type = Item.recipes[group][index] / 1000;
                    int subType = Item.recipes[group][index] % 1000;
                    short materials = Item.materialCount(type, subType);
                    boolean enough = true;
                    // times starts at the cap of 99 and drops to the smallest have / need.
                    // Example: needs of 2 and 5 with 7 and 12 owned give 3 and 2, so the count is
                    // 2. Any material with have below need makes the count -1.
                    byte times = 99;
                    for(int i = 0; i < materials; i++)
                    {
                        int code = Item.materialCode(type, subType, i);
                        short need = Item.materialAmount(type, subType, i);
                        int have = Game.hero.countItem(code / 1000, code % 1000);
                        int possible = have / need;
                        if(possible < 1)
                            enough = false;
                        else
                        if(possible < times)
                            times = (byte)possible;
                    }

                    if(enough)
                        Item.craftCounts[group][index] = times;
                    else
                        Item.craftCounts[group][index] = -1;
                }
            }
        }
    }

    private void startEnhance()
    {
        // Opens the stone picker for the hovered item. A +10 item is refused with a notice and
        // sent back to the bag page.
        equipIndex = hoverItemIndex;
        short plus = Game.hero.getBagItem(equipIndex).plus;
        if(plus > 9)
        {
            Game.toast("\u88c5\u5907\u5df2\u8fbe\u5230\u9876\u7ea7", 1, 0);
            closeToMenu();
            return;
        }
        String labels[] = new String[enhanceNames.length];
        System.arraycopy(enhanceNames, 0, labels, 0, labels.length);
        enhanceChances = new int[labels.length];
        for(int i = 0; i < labels.length; i++)
        {
            // Rate is baseRate * 10 minus 10 for each existing plus, 100 for a stone whose
            // baseRate is 100, and never below 0. Example: baseRate 8 on a +3 item gives 80 - 30 =
            // 50 percent.
            enhanceChances[i] = Item.baseRate(enhanceStoneCodes[i]) * 10 - plus * 10;
            if(Item.baseRate(enhanceStoneCodes[i]) == 100)
                enhanceChances[i] = 100;
            if(enhanceChances[i] < 0)
                enhanceChances[i] = 0;
            labels[i] = (new StringBuffer()).append(labels[i]).append("(\u6210\u529f\u7387").append(enhanceChances[i]).append("%)").toString();
        }

        // Dialog 1 returns through onMenuChoice with the stone's index. clearKeys stops the key
        // that opened this dialog from also picking a stone.
        DialogManager.showChoice("`sH\u8bf7\u9009\u62e9\u5f3a\u5316\u77f3`d", labels, 156, 1, false);
        Game.clearKeys();
    }

    private void startEmbed()
    {
        // Opens the gem list, dialog 2, when Game.gemSocketState is above 0; otherwise dialog 11
        // offers to unlock sockets.
        equipIndex = hoverItemIndex;
        if(Game.gemSocketState > 0)
            DialogManager.showChoice("`sH\u8bf7\u9009\u62e9\u9576\u5d4c\u77f3`d", embedOptions, 156, 2, false);
        else
            DialogManager.showChoice("`sH\u672a\u5f00\u542f\u9576\u5d4c\u529f\u80fd\n`sH\u662f\u5426\u73b0\u5728\u5f00\u542f?", yesNoLabels, 156, 11, false);
        Game.clearKeys();
    }

    private void showEquipChooser()
    {
        // Used when a stone or gem is confirmed from the bag. It lists the non-empty equipment
        // slots and asks which to enhance (dialog 14, mode 27) or embed into (dialog 13, mode 28).
        // busy stays set until closeToMenu, so the grid ignores keys meanwhile.
        busy = true;
        Vector vector = new Vector();
        equipOrder = new byte[3];
        int count = 0;
        Item item = playerData.getEquipItem(0);
        if(item != null)
        {
            vector.addElement(item.name);
            equipOrder[count++] = 0;
        }
        Item item1 = playerData.getEquipItem(1);
        if(item1 != null)
        {
            vector.addElement(item1.name);
            equipOrder[count++] = 1;
        }
        Item item2 = playerData.getEquipItem(2);
        if(item2 != null)
        {
            vector.addElement(item2.name);
            equipOrder[count] = 2;
        }
        String labels[] = new String[vector.size()];
        for(int i = 0; i < vector.size(); i++)
            labels[i] = (String)vector.elementAt(i);

        vector.removeAllElements();
        // The chosen bag item is itself the material. In modes 27 and 28, doEnhance and doEmbed
        // remove bag slot selectedSlot instead of consuming by code.
        costItemCode = Game.hero.getEquipAt(selectedSlot).type * 1000 + Game.hero.getEquipAt(selectedSlot).code;
        if(mode == 28)
        {
            if(Game.gemSocketState > 0)
                DialogManager.showChoice("`sH\u8bf7\u9009\u62e9\u8981\u9576\u5d4c\u7684\u88c5\u5907`d", labels, 156, 13, false);
            else
                DialogManager.showChoice("`sH\u672a\u5f00\u542f\u9576\u5d4c\u529f\u80fd\n`sH\u662f\u5426\u73b0\u5728\u5f00\u542f?", yesNoLabels, 156, 11, false);
        } else
        if(mode == 27)
        {
            DialogManager.showChoice("`sH\u8bf7\u9009\u62e9\u8981\u5f3a\u5316\u7684\u88c5\u5907`d", labels, 156, 14, false);
        }
        Game.clearKeys();
    }

    public final void onMenuChoice(int menu, int choice)
    {
        // Receives the answer to each showChoice dialog opened here, keyed by its id. Ids: 1 stone
        // picked, 2 gem picked, 3 final confirmation, 4 auto-buy, 5 to 7 box follow-ups, 8 craft,
        // 9, 10 and 12 open ShopDialog pages, 11 socket unlock, 13 and 14 equipment chosen, 15 and
        // 16 result closed, 17 equip the new item, and 18 is passed on to Game.onBuyChoice.
        if(menu == 18)
        {
            Game.onBuyChoice(choice);
            return;
        }
        if(menu == 1)
        {
            actionKind = 1;
            switch(choice)
            {
            // Stone 0 takes a separate path: it records no price or quantity, and a shortage opens
            // dialog 9 rather than the auto-buy dialog 4.
            case 0:
            {
                int code = enhanceStoneCodes[choice];
                int have = Game.hero.countItem(code / 1000, code % 1000);
                costItemCode = code;
                successRate = enhanceChances[choice];
                if(have < 1)
                {
                    DialogManager.showChoice("`sH\u60a8\u7684\u6750\u6599\u4e0d\u8db3`d\n`sH\u662f\u5426\u81ea\u52a8\u8d2d\u4e70?", yesNoLabels, 156, 9, false);
                    return;
                }
                showEnhanceConfirm();
                return;
            }

            case 1:
            case 2:
            case 3:
            {
                // Stones 1 to 3 prepare a one-unit auto-buy at the stone's price. With none owned,
                // dialog 4 offers the purchase; otherwise the confirmation opens.
                int code = enhanceStoneCodes[choice];
                int have = Game.hero.countItem(code / 1000, code % 1000);
                costAmount = Hero.getSellPriceByType(code);
                costItemCode = code;
                costQty = 1;
                successRate = enhanceChances[choice];
                if(have < 1)
                {
                    DialogManager.showChoice("`sH\u60a8\u7684\u6750\u6599\u4e0d\u8db3`d\n`sH\u662f\u5426\u81ea\u52a8\u8d2d\u4e70?", yesNoLabels, 156, 4, false);
                    return;
                }
                showEnhanceConfirm();
                break;
            }

            default:
                break;
            }
            return;
        }
        if(menu == 2)
        {
            actionKind = 2;
            // choice indexes gemCodes in embedOptions order. As with stones, a missing gem leads
            // to a one-unit auto-buy offer.
            int code = gemCodes[choice];
            int have = Game.hero.countItem(code / 1000, code % 1000);
            costAmount = Hero.getSellPriceByType(code);
            costItemCode = code;
            costQty = 1;
            if(have < 1)
            {
                DialogManager.showChoice("`sH\u60a8\u7684\u6750\u6599\u4e0d\u8db3`d\n`sH\u662f\u5426\u81ea\u52a8\u8d2d\u4e70?", yesNoLabels, 156, 4, false);
                return;
            }
            showEmbedConfirm();
            return;
        }
        if(menu == 11)
        {
            // Yes opens ShopDialog.openGemSocket; no cancels the whole flow.
            if(choice == 0)
            {
                ShopDialog.openGemSocket();
                return;
            }
            cancel();
            return;
        }
        if(menu == 7)
        {
            // Yes on the box's craft prompt refreshes the counts and shows the recipe that
            // onBoxOpen stored in slotIndex.
            if(choice == 0)
            {
                refreshCraftCounts();
                showCraftDialog(slotIndex);
                return;
            }
            closeDialog();
            return;
        }
        if(menu == 17)
        {
            if(choice == 0)
            {
                Item item = playerData.getEquipItem(0);
                // After the craft or buy, the new item is taken to sit at bagCursor - 3, which
                // lines up with the +3 offset between bag and item indexes. It is swapped with
                // equipment slot 0.
                playerData.setBagItemAt(playerData.bagCursor - 3, 0);
                playerData.setEquipAt(item, playerData.bagCursor - 3);
                Game.toast("\u6210\u529f\u88c5\u5907", 1, 0);
            }
            cancel();
            return;
        }
        if(menu == 8)
        {
            if(choice == 0)
            {
                actionKind = 8;
                tryCraft(slotIndex);
                return;
            }
            cancel();
            return;
        }
        if(menu == 5)
        {
            // Box stone prompt: yes falls through to showEnhanceConfirm at the end, using the rate
            // onBoxOpen computed.
            if(choice != 0)
            {
                closeDialog();
                return;
            }
            actionKind = 1;
        } else
        {
            if(menu == 6)
            {
                // Box gem prompt: the embed target is equipment slot 0, which onBoxOpen placed in
                // equipIndex.
                if(choice == 0)
                {
                    actionKind = 2;
                    showEmbedConfirm();
                    return;
                }
                closeDialog();
                return;
            }
            if(menu == 12)
            {
                ShopDialog.openDiscount();
                return;
            }
            if(menu == 10)
            {
                ShopDialog.openInstant();
                return;
            }
            if(menu == 9)
            {
                // Yes opens ShopDialog.openDoubleExp; no returns to the bag page.
                if(choice == 0)
                {
                    ShopDialog.openDoubleExp();
                    return;
                }
                closeToMenu();
                return;
            }
            if(menu == 4)
            {
                // On success, resumePending reopens the step that lacked the material. A full bag
                // shows a message dialog instead, and no silver is spent.
                if(choice == 0)
                {
                    // Silver is checked before adding items, and spendGold runs only after addItemSimple
                    // succeeds. A full bag therefore costs nothing.
                    if(playerData.gold < costAmount)
                    {
                        showSilverShort();
                        return;
                    }
                    if(playerData.addItemSimple(costItemCode / 1000, costItemCode % 1000, costQty))
                    {
                        playerData.spendGold(costAmount);
                        resumePending();
                        return;
                    }
                    // A null option list makes a plain message dialog; id 15 or 16 sends its
                    // dismissal to closeToMenu or closeDialog.
                    DialogManager.showChoice("`sH\u80cc\u5305\u5df2\u6ee1!\n`sH\u8bf7\u9884\u7559\u81f3\u5c111\u683c\u7684\u7a7a\u95f4!", null, 156, fromBox ? 16 : 15, false);
                    return;
                }
                cancel();
                return;
            }
            if(menu == 3)
            {
                // Yes performs the stored actionKind. No shows a message dialog that closes the
                // same way a result does.
                if(choice == 0)
                {
                    confirmAction();
                    return;
                }
                DialogManager.showChoice("\u60a8\u9519\u8fc7\u4e86\uff0c\u4f7f\u88c5\u5907\u53d8\u5f3a\u5927\u7684\u673a\u4f1a\uff0c\u592a\u53ef\u60dc\u4e86!", null, 156, fromBox ? 16 : 15, false);
                return;
            }
            if(menu == 15)
            {
                closeToMenu();
                return;
            }
            if(menu == 16)
            {
                closeDialog();
                return;
            }
            if(menu == 13)
            {
                actionKind = 2;
                // Chooser rows map through equipOrder to equipment slots 0 to 2, which getBagItem
                // reads as items 0 to 2.
                equipIndex = equipOrder[choice];
                showEmbedConfirm();
                return;
            }
            if(menu != 14)
                return;
            actionKind = 1;
            equipIndex = equipOrder[choice];
            short plus = Game.hero.getBagItem(equipIndex).plus;
            // Enhance from the chooser: the rate uses the stone in costItemCode and the chosen
            // item's plus, by the same formula as startEnhance, and a +10 item is refused before
            // the confirmation.
            successRate = Item.baseRate(costItemCode) * 10 - plus * 10;
            if(Item.baseRate(costItemCode) == 100)
                successRate = 100;
            if(successRate < 0)
                successRate = 0;
            if(plus > 9)
            {
                Game.toast("\u88c5\u5907\u5df2\u8fbe\u5230\u9876\u7ea7", 1, 0);
                closeToMenu();
                return;
            }
        }
        showEnhanceConfirm();
    }

    private void resumePending()
    {
        // Continues after a successful auto-buy: it shows the enhance or embed confirmation again,
        // retries the craft, or for a boxed item asks whether to equip it.
        pendingTip = false;
        if(actionKind == 1)
        {
            showEnhanceConfirm();
            return;
        }
        if(actionKind == 2)
        {
            showEmbedConfirm();
            return;
        }
        if(actionKind == 8)
        {
            tryCraft(slotIndex);
            return;
        }
        if(actionKind == 17)
            DialogManager.showChoice("`sH\u8d2d\u4e70\u6210\u529f\n`sH\u73b0\u5728\u88c5\u5907?", yesNoLabels, 156, 17, false);
    }

    private void showEmbedConfirm()
    {
        // Builds the embed confirmation: the item name, each stat at its current value including
        // the upgrade bonus, the socket line, and dialog 3 to confirm.
        Item item = Game.hero.getBagItem(equipIndex);
        String s = new String();
        if(item.plus > 0)
            s = (new StringBuffer()).append(s).append("`sH").append(Item.plusPrefix(item.plus)).append(item.name).append(" (+").append(item.plus).append(")").append("`d").toString();
        else
            s = (new StringBuffer()).append(s).append("`sH").append(item.name).append("`d").toString();
        if(isFirstEntry)
            s = (new StringBuffer()).append(s).append("\n`sH<\u9576\u5d4c\u540e\u7684\u6548\u679c>`d").toString();
        String black = "`c000000";
        int stats = item.statCount();
        for(int i = 0; i < stats; i++)
        {
            int value = item.statValue(i);
            int bonus = Item.plusBonus(item.statType(i), item.type, item.grade, item.plus);
            s = (new StringBuffer()).append(s).append("\n").append(black).append(statName(item.statType(i))).append(":").toString();
            s = (new StringBuffer()).append(s).append(formatStat(item.statType(i), value + bonus)).toString();
            s = (new StringBuffer()).append(s).append("`d").append(black).toString();
        }

        s = (new StringBuffer()).append(s).append("\n\u51f9\u69fd:").toString();
        // The socket line shows the gem about to be set, costItemCode, rather than the item's
        // current gem.
        int gem = costItemCode;
        if(gem == -1)
        {
            s = (new StringBuffer()).append(s).append("\u7a7a").toString();
        } else
        {
            s = (new StringBuffer()).append(s).append("`cff0000(").append(Item.nameOf(gem)).append(")").toString();
            int gemType = gem / 1000;
            int gemSub = gem % 1000;
            if(isFirstEntry)
                s = (new StringBuffer()).append(s).append(Item.infoOf(gemType, gemSub)).append("`d").toString();
        }
        if(isFirstEntry)
            s = (new StringBuffer()).append(s).append("\n\u6d88\u8017:`c9400f2").append(Item.nameOf(costItemCode)).append("x 1`d").toString();
        s = (new StringBuffer()).append(s).append("\n`sH\u662f\u5426\u9576\u5d4c?").toString();
        DialogManager.showChoice(s, yesNoLabels, 176, 3, false);
    }

    private void showEnhanceConfirm()
    {
        // Shows each stat as current -> next, where next uses the bonus at plus + 1, and stats
        // whose bonus would change get the second colour. Example: a value of 20 with bonuses 4
        // and 6 shows 24 -> 26.
        Item item = Game.hero.getBagItem(equipIndex);
        String s = new String();
        if(item.plus > 0)
            s = (new StringBuffer()).append(s).append("`sH").append(Item.plusPrefix(item.plus)).append(item.name).append(" (+").append(item.plus).append(")").append("`d").toString();
        else
            s = (new StringBuffer()).append(s).append("`sH").append(item.name).append("`d").toString();
        if(isFirstEntry)
            s = (new StringBuffer()).append(s).append("\n`sH<\u5f3a\u5316\u540e\u7684\u6548\u679c>`d").toString();
        String black = "`c000000";
        int stats = item.statCount();
        for(int i = 0; i < stats; i++)
        {
            int value = item.statValue(i);
            int bonus = Item.plusBonus(item.statType(i), item.type, item.grade, item.plus);
            int nextBonus = Item.plusBonus(item.statType(i), item.type, item.grade, item.plus + 1);
            String color;
            if(bonus == nextBonus)
                color = black;
            else
                color = "`cff0000";
            s = (new StringBuffer()).append(s).append("\n").append(black).append(statName(item.statType(i))).append(":").toString();
            s = (new StringBuffer()).append(s).append(formatStat(item.statType(i), value + bonus)).toString();
            s = (new StringBuffer()).append(s).append(" -> ").toString();
            s = (new StringBuffer()).append(s).append(color).append("`sR").append(formatStat(item.statType(i), value + nextBonus)).toString();
            s = (new StringBuffer()).append(s).append("`d").append(black).toString();
        }

        s = (new StringBuffer()).append(s).append("\n\u51f9\u69fd:").toString();
        // Unlike the embed confirmation, this socket line shows the item's current gem.
        short gem = item.gem;
        if(gem == -1)
        {
            s = (new StringBuffer()).append(s).append("\u7a7a").toString();
        } else
        {
            s = (new StringBuffer()).append(s).append("`cff0000(").append(Item.nameOf(gem)).append(")").toString();
            int gemType = gem / 1000;
            int gemSub = gem % 1000;
            if(isFirstEntry)
                s = (new StringBuffer()).append(s).append(Item.infoOf(gemType, gemSub)).append("`d").toString();
        }
        if(isFirstEntry)
            s = (new StringBuffer()).append(s).append("\n\u6d88\u8017:`c9400f2").append(Item.nameOf(costItemCode)).append("x1`d").toString();
        // successRate was set beforehand by the stone choice, the chooser or onBoxOpen.
        s = (new StringBuffer()).append(s).append("\n\u6210\u529f\u7387:`cff0000").append(successRate).append("%`d").toString();
        s = (new StringBuffer()).append(s).append("\n`sH\u662f\u5426\u7ee7\u7eed\u5f3a\u5316?").toString();
        DialogManager.showChoice(s, yesNoLabels, 176, 3, false);
    }

    private void confirmAction()
    {
        // Runs the stored actionKind when dialog 3 is accepted; any other kind does nothing.
        if(actionKind == 1)
        {
            doEnhance();
            return;
        }
        if(actionKind == 2)
            doEmbed();
    }

    private void doEnhance()
    {
        // Rolls against successRate, upgrades or downgrades the item, consumes the material and
        // shows the result dialog.
        Item item = Game.hero.getBagItem(equipIndex);
        // The roll runs from 0 to 100 inclusive and is compared with <=, so a rate of 0 still
        // succeeds when the roll is exactly 0.
        if(Game.randomInt(0, 100) <= successRate)
        {
            item.upgrade();
            yesSelected = true;
        } else
        {
            item.downgrade();
            yesSelected = false;
        }
        // From the chooser (mode 27), bag slot selectedSlot holding the stone is passed to
        // removeEquipAt; otherwise one unit of costItemCode is consumed.
        if(mode == 27)
            Game.hero.removeEquipAt(selectedSlot);
        else
            Game.hero.consumeItem(costItemCode / 1000, costItemCode % 1000, 1);
        // Game.enhanceEvent is sent whether the roll succeeded or not.
        Game.sendEvent(Game.enhanceEvent);
        DialogManager.showChoice(yesSelected ? "`sH\u606d\u559c\u60a8!\n`sH\u5f3a\u5316\u6210\u529f!"
                : "`sH\u592a\u9057\u61be\u4e86!\n`sH\u5f3a\u5316\u5931\u8d25!", null, 156, fromBox ? 16 : 15, false);
    }

    private void doEmbed()
    {
        // Applies gem costItemCode to the item through Hero.applyItemAmount, consumes the gem the
        // same way doEnhance consumes the stone, and reports success.
        Hero.applyItemAmount(costItemCode, Game.hero.getBagItem(equipIndex));
        if(mode == 28)
            Game.hero.removeEquipAt(selectedSlot);
        else
            Game.hero.consumeItem(costItemCode / 1000, costItemCode % 1000, 1);
        yesSelected = true;
        DialogManager.showChoice("`sH\u606d\u559c\u60a8!\n\u9576\u5d4c\u6210\u529f!", null, 156, fromBox ? 16 : 15, false);
    }

    public final void clearMessage()
    {
        // Public entry that dismisses a popup such as the one from showSilverShort, resets the
        // dialog and makes the tooltip rebuild.
        messageActive = false;
        DialogManager.reset();
        needRedraw = true;
    }

    private void closeToMenu()
    {
        // Returns from a dialog to the bag page: it clears the flags, puts the cursor back on
        // selectedSlot and recalculates the hero's stats, since equipment may have changed. The
        // equipment-chooser modes 27 and 28 also end here.
        messageActive = false;
        detailShown = false;
        wrapAround = false;
        busy = false;
        cursorIndex = selectedSlot;
        DialogManager.reset();
        needRedraw = true;
        playerData.recalcStats();
        if(mode == 27 || mode == 28)
        {
            wrapAround = false;
            selectedSlot = -1;
            mode = 0;
        }
    }

    private void closeDialog()
    {
        // Ends a box flow: it clears fromBox, unpauses the game, closes the box dialog and
        // recalculates stats.
        fromBox = false;
        Game.paused = false;
        Game.boxDialogOpen = false;
        DialogManager.reset();
        needRedraw = true;
        playerData.recalcStats();
    }

    public final void cancel()
    {
        // Drops any pending resume and auto-buy, then closes the box dialog or returns to the bag
        // page, depending on fromBox.
        pendingTip = false;
        Game.buyPending = false;
        if(fromBox)
        {
            closeDialog();
            return;
        }
        closeToMenu();
    }

    private void showSilverShort()
    {
        // Dialog 10 is answered in onMenuChoice by opening ShopDialog.openInstant.
        messageActive = true;
        Game.clearKeys();
        DialogManager.showChoice("`sH\u60a8\u7684\u94f6\u4e24\u4e0d\u8db3!\n`sH\u5c31\u5dee\u4e00\u70b9\u4e86", null, 156, 10, false);
    }

    private void showDiscountPopup()
    {
        // Dialog 12 is answered in onMenuChoice by opening ShopDialog.openDiscount.
        messageActive = true;
        Game.clearKeys();
        DialogManager.showChoice("`sH3\u6298\u5361\n`sH\u5b9e\u60e0\u591a\u591a!", null, 156, 12, false);
    }

    /**
     * Handles opening a box. preview only records the contents for a later purchase. A full open
     * clears the box and offers the next step by item type: type 4 with subType 6 or more goes to
     * enhance, other type 4 to embed, and remaining types except 0 to craft.
     */
    public final void onBoxOpen(Box box, int index, boolean preview)
    {
        // Nothing happens without at least one free bag slot; the box dialog then closes after a
        // toast.
        int free = Game.hero.compactBag();
        if(free < 1)
        {
            Game.toast(Game.messages[11], 1, 0);
            closeDialog();
            return;
        }
        // A preview only stores the item as a pending one-unit purchase with actionKind 17, so
        // resumePending can later ask whether to equip it.
        if(preview)
        {
            fromBox = true;
            actionKind = 17;
            costItemCode = Item.boxItems[index];
            costQty = 1;
            return;
        }
        short code = Item.boxItems[index];
        // The box and its entry in Item.boxItems are emptied before the item is delivered, so the
        // same box cannot pay out twice.
        box.claimed = true;
        box.slots[0] = -1;
        Item.boxItems[index] = -1;
        costItemCode = code;
        // hoverItemIndex, and through it equipIndex, becomes 0, so equipment slot 0 is the item a
        // stone or gem from the box is used on.
        hoverItemIndex = 0;
        fromBox = true;
        int type = code / 1000;
        int subType = code % 1000;
        String title = (new StringBuffer()).append("`sH\u83b7\u5f97").append(Item.getName(type, subType)).append("`d").toString();
        if(type == 0)
            return;
        if(type == 4)
        {
            equipIndex = hoverItemIndex;
            if(subType > 5)
            {
                // The stone's rate uses the same formula as startEnhance against slot 0's plus. A
                // +10 item gets only the notice, with no enhance offer.
                short plus = Game.hero.getBagItem(hoverItemIndex).plus;
                successRate = Item.baseRate(costItemCode) * 10 - plus * 10;
                if(Item.baseRate(costItemCode) == 100)
                    successRate = 100;
                if(successRate < 0)
                    successRate = 0;
                if(plus > 9)
                    DialogManager.showChoice(title, null, 156, fromBox ? 16 : 15, false);
                else
                    DialogManager.showChoice((new StringBuffer()).append(title).append("\n\n`sH\u662f\u5426\u5f3a\u5316\u5f53\u524d\u6b66\u5668?").toString(), yesNoLabels, 156, 5, false);
                // The item is added after its dialog opens, so it is in the bag by the time the
                // player answers.
                playerData.addItemSimple(type, subType, 1);
                return;
            }
            DialogManager.showChoice((new StringBuffer()).append(title).append("\n\n`sH\u662f\u5426\u9576\u5d4c\u5f53\u524d\u6b66\u5668?").toString(), yesNoLabels, 156, 6, false);
            playerData.addItemSimple(type, subType, 1);
            return;
        }
        DialogManager.showChoice((new StringBuffer()).append(title).append("\n\n`sH\u662f\u5426\u6253\u9020\u795e\u5668?").toString(), yesNoLabels, 156, 7, false);
        // Hero.markOwned's result becomes the recipe index that the menu 7 answer shows through
        // showCraftDialog.
        slotIndex = Hero.markOwned(code);
    }

    private void drawPending(Graphics graphics)
    {
        // Paints the box dialog, first resuming any pending step flagged by pendingTip.
        if(pendingTip)
            resumePending();
        painter.drawTip(graphics);
    }

    private void drawSlotBar(Graphics graphics, int x, int y)
    {
        // blinkTimer counts from 1 to 11 and wraps. The red frame is drawn at 1 to 5, and at 0 on
        // the very first frame, and hidden at 6 to 11.
        if(blinkTimer > 5)
        {
            if(blinkTimer > 10)
                blinkTimer = 0;
        } else
        {
            Animation.resetClip(graphics);
            graphics.setColor(16711680);
            graphics.drawRect(x - 1, y - 21, 106, 21);
        }
        blinkTimer++;
        // The bar shows page subCursor / 4 and boxes slot subCursor % 4, with slots 24 pixels
        // apart.
        painter.drawQuickBar(graphics, x, y, subCursor / 4);
        drawCursorBox(graphics, x + 9 + (subCursor % 4) * 24, y - 21, 24, 24);
    }

    /**
     * Binds the current quick slot. kind 1 stores the skill of the skill tab's row (Item.skillLists);
     * kind 2 stores a bag index and moves that item's quick-slot mark here.
     */
    private void applyEquipSetting(int kind)
    {
        int quickSlot = subCursor;
        int target = cursorIndex;
        if(kind == 1)
            target = Item.skillLists[sectionIndex][cursorIndex];
        // The slot's previous binding is released first; the slot row then stores kind in column 0
        // and target in column 1.
        Game.hero.unlinkEquip(quickSlot);
        Hero.equipSlots[quickSlot][0] = kind;
        Hero.equipSlots[quickSlot][1] = target;
        if(kind == 2 && Game.hero.getEquipAt(target) != null)
        {
            Hero.unequipTable(Game.hero.getEquipAt(target));
            Game.hero.getEquipAt(target).slotLink = quickSlot;
        }
        Game.toast("\u8bbe\u7f6e\u6210\u529f", 1, 0);
    }

    private int visibleRows()
    {
        // Rows a list page shows at once: 4 on tab 7, 3 on tab 1, 5 on tab 2 and 7 elsewhere.
        // Scrolling and drawSkillList both use it.
        if(tabIndex == 7)
            return 4;
        if(tabIndex == 1)
            return 3;
        if(tabIndex == 2)
            return 5;
        return 7;
    }

    private void scrollRowsTo(int row)
    {
        // Scrolls down just enough to keep row on the last visible line. Example: with 5 visible
        // rows and offset 0, row 6 gives offset 2, showing rows 2 to 6.
        if(row - scrollOffset > visibleRows() - 1)
            scrollOffset = row - (visibleRows() - 1);
    }

    private void clampRow(int row)
    {
        // Scrolls up so row becomes the first visible line once it has moved above the view. Row
        // -1 is left alone, so leaving the list does not scroll.
        if(row >= 0 && row < scrollOffset)
        {
            scrollOffset = row;
            if(scrollOffset < 0)
                scrollOffset = 0;
        }
    }

    private void drawSideMenu(Graphics graphics)
    {
        Animation.resetClip(graphics);
        int lineHeight = DrawUtil.fontHeight;
        // The height holds six rows at fontHeight + 3 each, minus the last gap, plus 30 pixels of
        // padding. Example with fontHeight 12: 15 * 6 - 3 + 30 = 117.
        int height = (lineHeight + 3) * menuLabels.length - 3 + 30;
        int top = 240 - height >> 1;
        // Modes 8, 13 and 14 draw the volume box or a yes/no box in place of the menu rows.
        if(mode == 8)
        {
            int width = Game.charWidth * 8 + 20;
            // The volume box is centred on the 320-pixel screen width; anchor 33 is
            // Graphics.BOTTOM | Graphics.HCENTER.
            int left = 320 - width >> 1;
            painter.drawFrame(graphics, 5, left, 79, width, 82, 4553113);
            Animation.resetClip(graphics);
            graphics.setColor(0);
            graphics.setFont(DrawUtil.font);
            graphics.drawString(Game.messages[6], 160, 106, 33);
            painter.drawVolumeBar(graphics, 160, 122, 1);
            return;
        }
        if(mode == 13)
        {
            drawConfirmBox(graphics, Game.messages[36], new int[] {23, 22}, yesSelected ? 0 : 1, -1);
            return;
        }
        if(mode == 14)
        {
            drawConfirmBox(graphics, Game.messages[17], new int[] {23, 22}, yesSelected ? 0 : 1, -1);
            return;
        }
        painter.drawFrame(graphics, 5, 118, top, 84, height, 4553113);
        for(int i = 0; i < menuLabels.length; i++)
        {
            int rowY = top + (lineHeight + 3) * i + 15;
            Animation.resetClip(graphics);
            int style;
            // The current row gets a filled bar and style 6, and row 0 uses style 6 as well.
            if(tabIndex == i)
            {
                style = 6;
                graphics.setColor(5451583);
                graphics.fillRect(123, rowY - 2, 74, lineHeight + 4);
            } else
            {
                style = 3;
            }
            if(i == 0)
                style = 6;
            painter.drawAlignedChars(graphics, Game.getTextChars(menuLabels[i]), style, 118, rowY, 84, lineHeight, 3, true);
            Animation.clip(graphics, 192, top + (lineHeight + 3) * tabIndex + 15, 20, 20);
        }
    }

    public final void layoutMap()
    {
        // Prepares the area map. The area size is packed as columns * 100 + rows, and the map is
        // sized in 52-pixel cells with the pan margin on both sides. Example: 4 columns give 4 *
        // 52 - 2 + 20 = 226 pixels, wider than the 126-pixel window, so x panning is enabled.
        int area = Game.areaId;
        mapViewW = 126;
        mapViewH = 95;
        int columns = Game.areaSizes[area] / 100;
        int rows = Game.areaSizes[area] % 100;
        mapPixelW = columns * 52 - 2 + panMargin * 2;
        mapPixelH = rows * 52 - 2 + panMargin * 2;
        // The start offset is taken from the current room, whose position is packed the same way.
        // Example: a room in column 2 gives 10 + 90 - 100 - 63 = -63.
        mapPanX = panMargin + (90 - Integer.parseInt(Game.rooms[Game.roomIndex][3]) / 100 * 50 - (mapViewW >> 1));
        mapPanY = panMargin + (70 - Integer.parseInt(Game.rooms[Game.roomIndex][3]) % 100 * 50 - (mapViewH >> 1));
        if(mapViewW < mapPixelW)
            canPanX = true;
        else
            canPanX = false;
        if(mapViewH < mapPixelH)
        {
            canPanY = true;
            return;
        }
        canPanY = false;
    }

    private void drawMapView(Graphics graphics)
    {
        // Draws each room of the current area as a 50-pixel cell offset by the pan position, with
        // its door cell, fill colour, name and exit bars. It then draws the player and boss
        // markers, the pan arrows and the legend.
        drawWideFrame(graphics, 72, 18, 176, 204);
        int viewW = mapViewW;
        int viewH = mapViewH;
        Animation.clip(graphics, 72, 18, 176, 204);
        graphics.setColor(12237464);
        graphics.fillRect(94, 53, viewW, viewH);
        drawAreaName(graphics, 95, 35, 156, DrawUtil.fontHeight);
        Animation.clip(graphics, 94, 53, viewW, viewH);
        int area = Game.areaId;
        int originX = 20 + mapPanX;
        int originY = 30 + mapPanY;
        // room columns: 0 name, 2 area, 3 position (col * 100 + row), 4 kind, 5 door side, 6 exit flags
        for(int i = 0; i < Game.rooms.length; i++)
        {
            if(Game.rooms[i][3] != "-1")
            {
                if(Integer.parseInt(Game.rooms[i][2]) == area)
                {
                    int roomX = originX + 74 + Integer.parseInt(Game.rooms[i][3]) / 100 * 50;
                    int roomY = originY + 23 + Integer.parseInt(Game.rooms[i][3]) % 100 * 50;
                    int doorX = roomX;
                    int doorY = roomY;
                    // Door side 0 puts the door cell above the room, 1 to its left, 2 below and 3
                    // to its right; a negative side draws no door.
                    if(Integer.parseInt(Game.rooms[i][5]) == 0)
                        doorY -= 50;
                    else
                    if(Integer.parseInt(Game.rooms[i][5]) == 1)
                        doorX -= 50;
                    else
                    if(Integer.parseInt(Game.rooms[i][5]) == 2)
                        doorY += 50;
                    else
                    if(Integer.parseInt(Game.rooms[i][5]) == 3)
                        doorX += 50;
                    if(Integer.parseInt(Game.rooms[i][5]) > -1)
                        fillFramedRect(graphics, doorX, doorY, 50, 50, 16777215);
                    int color;
                    // Kind "n" and kind "b" each get their own fill colour, and all other kinds
                    // share a third.
                    if(Game.rooms[i][4].equals("n"))
                        color = 13731630;
                    else
                    if(Game.rooms[i][4].equals("b"))
                        color = 10764651;
                    else
                        color = 10184504;
                    fillFramedRect(graphics, roomX, roomY, 50, 50, color);
                    graphics.setColor(0);
                    DialogManager.drawCenteredText(graphics, Game.rooms[i][0], 3, roomX + 25, roomY + 25);
                    // Exit flags are four decimal digits, one per edge: thousands for the top,
                    // hundreds for the left, tens for the bottom and ones for the right. Example:
                    // 1010 draws bars on the top and bottom edges.
                    if(Integer.parseInt(Game.rooms[i][6]) / 1000 == 1)
                        fillFramedRect(graphics, roomX + 25 - 10, roomY - 3, 20, 6, 16777215);
                    if(Integer.parseInt(Game.rooms[i][6]) / 100 % 10 == 1)
                        fillFramedRect(graphics, roomX - 3, roomY + 25 - 10, 6, 20, 16777215);
                    if(Integer.parseInt(Game.rooms[i][6]) / 10 % 10 == 1)
                        fillFramedRect(graphics, roomX + 25 - 10, roomY + 50 - 3, 20, 6, 16777215);
                    if(Integer.parseInt(Game.rooms[i][6]) % 10 == 1)
                        fillFramedRect(graphics, roomX + 50 - 3, roomY + 25 - 10, 6, 20, 16777215);
                    if(Game.rooms[i][4].equals("b"))
                    {
                        int bossX = originX + 74 + Integer.parseInt(Game.rooms[i][3]) / 100 * 50;
                        int bossY = originY + 23 + Integer.parseInt(Game.rooms[i][3]) % 100 * 50;
                        gameRenderer.drawMarker(graphics, 2, bossX + 25, bossY + 12 - 4);
                    }
                }
                // The player marker is placed from Game.roomIndex, so each pass draws it at the
                // same spot.
                int playerX = originX + 74 + Integer.parseInt(Game.rooms[Game.roomIndex][3]) / 100 * 50;
                int playerY = originY + 23 + Integer.parseInt(Game.rooms[Game.roomIndex][3]) % 100 * 50;
                gameRenderer.drawMarker(graphics, 1, playerX + 25, playerY + 12 - 4);
            }
        }

        // An arrow appears on each side where panning can still move, using the same bounds that
        // handleMapInput checks.
        if(canPanY && mapPanY < panMargin)
            painter.drawArrow(graphics, 157, 42, true, false, true);
        if(canPanY && mapPanY > mapViewH - mapPixelH + panMargin)
            painter.drawArrow(graphics, 157, 53 + viewH + 11, true, true, true);
        if(canPanX && mapPanX < panMargin)
            painter.drawArrow(graphics, 92, 53 + (viewH >> 1) - 5, false, true, true);
        if(canPanX && mapPanX > mapViewW - mapPixelW + panMargin)
            painter.drawArrow(graphics, 94 + viewW + 2, 53 + (viewH >> 1) - 5, false, false, true);
        Animation.resetClip(graphics);
        gameRenderer.drawMarker(graphics, 0, 109, 164);
        DrawUtil.drawString(graphics, "\u57ce\u9547", 0, 16777215, 119, 156, 50, 20, 0, 3);
        gameRenderer.drawMarker(graphics, 1, 165, 164);
        DrawUtil.drawString(graphics, "\u5218\u5907", 0, 16777215, 172, 156, 50, 20, 0, 3);
        gameRenderer.drawMarker(graphics, 2, 109, 188);
        DrawUtil.drawString(graphics, "BOSS", 0, 16777215, 119, 180, 50, 20, 0, 3);
    }

    private static void fillFramedRect(Graphics graphics, int x, int y, int width, int height, int color)
    {
        // Fills a rectangle with a 2-pixel black border around the given colour.
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(color);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
    }

    private void drawAreaName(Graphics graphics, int x, int y, int width, int height)
    {
        if(Game.areaName == null)
            return;
        DrawUtil.drawString(graphics, Game.areaName, 0, 0, x, y, width, height, 0, 6);
    }

    private void drawHelpBox(Graphics graphics, int width, int height)
    {
        // Centres a frame of the given size on the 320 by 240 screen and prints text 29 inside it.
        int left = 320 - width >> 1;
        int top = 240 - height >> 1;
        painter.drawFrame(graphics, 2, left, top, width, height, 0);
        Animation.resetClip(graphics);
        painter.drawAlignedChars(graphics, Game.getTextChars(29), 2, left + 5, top + 8, width - 10, height - 16, 17, true);
    }

    private void drawConfirmBox(Graphics graphics, String title, int options[], int selected, int color)
    {
        // Draws a centred title and option list, sized from the title length and the option count.
        // Example with fontHeight 12 and two options: height = -5 + 17 * 3 + 20 = 66. A colour of
        // -1 means the title is drawn in colour 0.
        int length = title.length();
        int lineHeight = DrawUtil.fontHeight;
        int width = Game.charWidth * length + 40;
        int height = -5 + (lineHeight + 5) * (options.length + 1) + 20;
        int left = 320 - width >> 1;
        int top = 240 - height >> 1;
        painter.drawFrame(graphics, 5, left, top, width, height, 4553113);
        // The clip is reset to the full 320 by 240 screen before the text is drawn.
        graphics.setClip(0, 0, 320, 240);
        DrawUtil.drawString(graphics, title, color == -1 ? 0 : color, 0, left + 5, top + 10, width - 10, lineHeight, 0, 3);
        for(int i = 0; i < options.length; i++)
        {
            int rowY = top + 10 + (lineHeight + 5) * (i + 1);
            if(selected == i)
                DialogManager.fillBox(graphics, left + 10, rowY - 2, width - 20, lineHeight + 4, 0, 16777215);
            Animation.resetClip(graphics);
            DrawUtil.drawString(graphics, Game.messages[options[i]], 0, 0, left + 5, rowY, width - 10, lineHeight, 0, 3);
        }
    }

    public final void openShop()
    {
        // Opens shop trading with the goods tab selected, prices shown, focus on the header, and
        // itemList loaded for Game.currentShop.
        shopMode = true;
        priceShown = true;
        needRedraw = true;
        panelOpen = false;
        sectionIndex = -1;
        tabIndex = 0;
        loadShopItems(Game.currentShop);
    }

    private void drawShopStage(Graphics graphics)
    {
        // Draws the shop frame and page while prices are shown; drawShopPage also handles the
        // shop's input.
        if(priceShown)
        {
            drawFrame(graphics, 72, 18, 176, 204);
            drawShopPage(graphics);
        }
    }

    public final void loadShopItems(int shop)
    {
        // Out-of-range shop indexes fall back to the last shop.
        if(shop >= Item.shopItems.length)
            shop = Item.shopItems.length - 1;
        clearShopItems();
        // While Game.discountState is 0, the discount card is placed in front of the goods, so
        // each goods index moves up by one. Otherwise the table's own array is used without
        // copying.
        if(Game.discountState == 0)
        {
            // the discount card is offered in front of the regular goods
            itemList = new short[Item.shopItems[shop].length + 1];
            DrawUtil.fill(itemList, 0, 1);
            itemList[0] = Item.discountCard;
            System.arraycopy(Item.shopItems[shop], 0, itemList, 1, Item.shopItems[shop].length);
        } else
        {
            itemList = Item.shopItems[shop];
        }
        listLength = (short)itemList.length;
    }

    private static void clearShopItems()
    {
        itemList = null;
    }

    private void updateShopTip(int x, int y, int width, int height)
    {
        // Rebuilds the goods tooltip for the cursor's entry once per change; cursors outside
        // itemList leave the tip as it was.
        if(cursorIndex != -1 && cursorIndex < listLength)
        {
            int tipX = x + 2;
            int tipY = y + 2;
            if(needRedraw)
            {
                needRedraw = false;
                drawItemTooltipById(itemList[cursorIndex] / 1000, itemList[cursorIndex] % 1000, 0, tipX, tipY, width, height);
            }
        }
    }

    private void drawQuantityBox(Graphics graphics, int kind, int quantity, int options[], int selected)
    {
        // Draws the buy box (kind 10) or the sell box (kind 9): the title, the total of unitPrice
        // times the quantity, the quantity with arrows, and the yes/no rows. Example: unitPrice 25
        // and quantity 4 show a total of 100, drawn in a second colour when the hero's gold is
        // lower.
        String title;
        if(kind == 9)
            title = Game.messages[8];
        else
            title = Game.messages[7];
        int length = title.length() + 2;
        int lineHeight = DrawUtil.fontHeight;
        int width = Game.charWidth * length + 40;
        int height = -3 + (lineHeight + 3) * (options.length + 3) + 20;
        int left = 320 - width >> 1;
        int top = 240 - height >> 1;
        int total = unitPrice * quantity;
        painter.drawFrame(graphics, 5, left, top, width, height, -1);
        graphics.setClip(0, 0, 320, 240);
        DrawUtil.drawString(graphics, title, 0, 0, left + 5, top + 10, width - 10, lineHeight, 0, 3);
        int totalY = top + 10 + (lineHeight + 3) * 1;
        Animation.resetClip(graphics);
        DrawUtil.drawString(graphics, (new StringBuffer()).append("\u603b\u4ef7\uff1a").append(total).toString(),
                Game.hero.gold >= total ? 0 : 16711680, 0, left + 10, totalY, width - 40, lineHeight, 0, 6);
        int quantityY = top + 10 + (lineHeight + 3) * 2;
        DrawUtil.drawString(graphics, "\u6570\u91cf\uff1a", 0, 0, left + 10, quantityY, width - 20, lineHeight, 0, 6);
        DrawUtil.drawString(graphics, (new StringBuffer()).append("").append(quantity).toString(), 0, 0, left + 46, quantityY, width - 46 - 10, lineHeight, 0, 3);
        boolean canDecrease = true;
        boolean canIncrease = true;
        // Every sixth frame the arrows shift one pixel outward, which makes them pulse.
        boolean bounce = Game.frameCount % 6 == 0;
        if(kind == 10)
        {
            // Buying: equipment and unique types are fixed at one, while other goods range from 1
            // to 99, matching handleShopNavigation.
            if(!Item.isEquipType(itemList[selectedSlot] / 1000) && !Item.isUniqueType(itemList[selectedSlot] / 1000))
            {
                if(quantity >= 99)
                    canIncrease = false;
                if(quantity < 2)
                    canDecrease = false;
            } else
            {
                canDecrease = false;
                canIncrease = false;
            }
        } else
        {
            // Selling: the quantity ranges from one up to the stack count at targetSlot.
            if(quantity >= Game.hero.getEquipAt(targetSlot).count)
                canIncrease = false;
            if(quantity < 2)
                canDecrease = false;
        }
        if(canDecrease)
            painter.drawArrow(graphics, (bounce ? -1 : 0) + left + 46 + (width - 46 - 10 >> 1) - 15, quantityY + 3, false, true, true);
        if(canIncrease)
            painter.drawArrow(graphics, (bounce ? 1 : 0) + left + 46 + (width - 46 - 10 >> 1) + 15, quantityY + 3, false, false, true);
        Animation.resetClip(graphics);
        for(int i = 0; i < options.length; i++)
        {
            int rowY = top + 10 + (lineHeight + 3) * (i + 3);
            if(selected == i)
            {
                graphics.setColor(16777215);
                graphics.fillRect(left + 10, rowY - 2, width - 20, lineHeight + 4);
                graphics.setColor(0);
                graphics.drawRect(left + 10, rowY - 2, width - 21, lineHeight + 3);
                graphics.setColor(16777215);
                graphics.drawRect(left + 11, rowY - 1, width - 23, lineHeight + 1);
            }
            DrawUtil.drawString(graphics, Game.messages[options[i]], 0, 0, left + 5, rowY, width - 10, lineHeight, 0, 3);
        }
    }

    private void drawCostBox(Graphics graphics, int kind, int quantity, int options[], int selected)
    {
        // Like drawQuantityBox, but kind 36 shows Deputy.honor against a fixed cost of 100 and
        // kind 35 shows the gold against 1000, the same thresholds the deputy handlers check.
        // Other kinds show price times quantity.
        String title;
        if(kind == 9)
            title = Game.messages[8];
        else
        if(kind == 10)
            title = Game.messages[7];
        else
        if(kind == 36)
            title = Game.messages[37];
        else
            title = Game.messages[40];
        int length = title.length() + 2;
        int lineHeight = DrawUtil.fontHeight;
        int width = Game.charWidth * length + 40;
        int height = -3 + (lineHeight + 3) * (options.length + 3) + 20;
        int left = 320 - width >> 1;
        int top = 240 - height >> 1;
        int total = unitPrice * quantity;
        // The kind 36 box is moved 5 pixels left of centre.
        if(kind == 36)
        {
            width = Game.charWidth * length + 40;
            left = (320 - width >> 1) - 5;
        }
        painter.drawFrame(graphics, 5, left, top, width, height, -1);
        graphics.setClip(0, 0, 320, 240);
        DrawUtil.drawString(graphics, title, 0, 0, left + 5, top + 10, width - 10, lineHeight, 0, 3);
        int firstY = top + 10 + (lineHeight + 3) * 1;
        Animation.resetClip(graphics);
        if(kind == 36)
        {
            DrawUtil.drawString(graphics, "\u603b\u6218\u9b42\uff1a", Deputy.honor >= 100 ? 0 : 16711680, 0, left + 10, firstY, width - 40, lineHeight, 0, 6);
            DrawUtil.drawString(graphics, (new StringBuffer()).append("").append(Deputy.honor).toString(), Deputy.honor >= 100 ? 0 : 16711680, 0, left + 36,
                    firstY, width - 40, lineHeight, 0, 3);
            int secondY = top + 10 + (lineHeight + 3) * 2;
            DrawUtil.drawString(graphics, "\u6d88\u8017\u6218\u9b42\uff1a", 0, 0, left + 10, secondY, width - 20, lineHeight, 0, 6);
            DrawUtil.drawString(graphics, "100", 0, 0, left + 72, secondY, width - 46 - 10, lineHeight, 0, 3);
        } else
        if(kind == 35)
        {
            DrawUtil.drawString(graphics, "\u603b\u91d1\u5e01", playerData.gold >= 1000 ? 0 : 16711680, 0, left + 10, firstY, width - 40, lineHeight, 0, 6);
            DrawUtil.drawString(graphics, (new StringBuffer()).append("").append(playerData.gold).toString(), playerData.gold >= 1000 ? 0 : 16711680, 0,
                    left + 36, firstY, width - 40, lineHeight, 0, 3);
            int secondY = top + 10 + (lineHeight + 3) * 2;
            DrawUtil.drawString(graphics, "\u6d88\u8017\u91d1\u5e01\uff1a", 0, 0, left + 10, secondY, width - 20, lineHeight, 0, 6);
            DrawUtil.drawString(graphics, "1000", 0, 0, left + 72, secondY, width - 46 - 10, lineHeight, 0, 3);
        } else
        {
            DrawUtil.drawString(graphics, (new StringBuffer()).append("\u603b\u4ef7\uff1a").append(total).toString(),
                    Game.hero.gold >= total ? 0 : 16711680, 0, left + 10, firstY, width - 40, lineHeight, 0, 6);
            int secondY = top + 10 + (lineHeight + 3) * 2;
            DrawUtil.drawString(graphics, "\u6570\u91cf\uff1a", 0, 0, left + 10, secondY, width - 20, lineHeight, 0, 6);
            DrawUtil.drawString(graphics, (new StringBuffer()).append("").append(quantity).toString(), 0, 0, left + 46, secondY, width - 46 - 10, lineHeight, 0,
                    3);
        }
        Animation.resetClip(graphics);
        for(int i = 0; i < options.length; i++)
        {
            int rowY = top + 10 + (lineHeight + 3) * (i + 3);
            if(selected == i)
            {
                graphics.setColor(16777215);
                graphics.fillRect(left + 10, rowY - 2, width - 20, lineHeight + 4);
                graphics.setColor(0);
                graphics.drawRect(left + 10, rowY - 2, width - 21, lineHeight + 3);
                graphics.setColor(16777215);
                graphics.drawRect(left + 11, rowY - 1, width - 23, lineHeight + 1);
            }
            DrawUtil.drawString(graphics, Game.messages[options[i]], 0, 0, left + 5, rowY, width - 10, lineHeight, 0, 3);
        }
    }

    private void drawSalvageConfirm(Graphics graphics)
    {
        // Yes/no prompt for mode 19, answered in handleListInput by salvageItem.
        drawConfirmBox(graphics, Game.messages[20], new int[] {23, 22}, yesSelected ? 0 : 1, -1);
    }

    private void drawDropConfirm(Graphics graphics)
    {
        // Yes/no prompt for mode 3, whose yes removes the item at targetSlot.
        drawConfirmBox(graphics, Game.messages[3], new int[] {23, 22}, yesSelected ? 0 : 1, -1);
    }

    private void handleShopInput()
    {
        // Shop input, run from drawShopPage during paint. With focus on the header, key 33024
        // enters the grid, 4112 and 8256 switch between the goods (tab 0) and the hero's bag (tab
        // 1), and 262144 leaves the shop. Inside the grid, the goods use handleShopNavigation and
        // the bag uses the regular bag handler, which offers selling while priceShown is set.
        if(!panelOpen)
        {
            if(Game.keyPressed(33024))
            {
                panelOpen = true;
                needRedraw = true;
                cursorIndex = 0;
                sectionIndex = -1;
                // The scroller gets one step per bag row, baseBagSize / 6.
                setupScroller(mainScroller, 1, 76, 1, Hero.baseBagSize / 6);
                return;
            }
            if(Game.keyPressed(4112))
            {
                tabIndex = 1 - tabIndex;
                return;
            }
            if(Game.keyPressed(8256))
            {
                tabIndex = 1 - tabIndex;
                return;
            }
            if(Game.keyPressed(262144))
            {
                // Only a shop opened by openShop paused the game, so only then is it unpaused.
                if(shopMode)
                    Game.paused = false;
                DialogManager.reset();
                tabIndex = 0;
                subCursor = 0;
                priceShown = false;
                shopMode = false;
                return;
            }
        } else
        {
            if(tabIndex == 0)
            {
                handleShopNavigation();
                return;
            }
            handleListInput();
        }
    }

    private void handleShopNavigation()
    {
        if(messageActive)
            return;
        // Mode 10, the buy box: keys 4112 and 8256 change buyQty within 1 to 99, with equipment
        // and unique types held at 1. Accepting with yes buys, and accepting with no or pressing
        // 262144 closes the box.
        if(mode == 10)
        {
            if(Game.keyPressed(4112))
            {
                buyQty--;
                if(buyQty < 1)
                {
                    buyQty = 1;
                    return;
                }
            } else
            if(Game.keyPressed(8256))
            {
                if(Item.isEquipType(itemList[selectedSlot] / 1000) || Item.isUniqueType(itemList[selectedSlot] / 1000))
                {
                    buyQty = 1;
                    return;
                }
                buyQty++;
                if(buyQty > 99)
                {
                    buyQty = 99;
                    return;
                }
            } else
            {
                if(Game.keyPressed(131072) || Game.keyPressed(65568))
                {
                    if(yesSelected)
                    {
                        int total;
                        // Total price is checked before the bag, and spendGold only runs if addItemSimple
                        // succeeds, so a full bag takes no money.
                        if((total = Hero.getSellPriceByType(itemList[selectedSlot]) * buyQty) > Game.hero.gold)
                        {
                            showSilverShort();
                            return;
                        }
                        if(Game.hero.addItemSimple(itemList[selectedSlot] / 1000, itemList[selectedSlot] % 1000, buyQty))
                        {
                            // Free goods skip spendGold.
                            if(total > 0)
                                Game.hero.spendGold(total);
                            Game.toast("\u4ea4\u6613\u6210\u529f", 1, 0);
                        } else
                        {
                            Game.toast(Game.messages[11], 1, 0);
                        }
                        buyQty = 1;
                        selectedSlot = -1;
                        mode = 0;
                        DialogManager.reset();
                        needRedraw = true;
                        return;
                    }
                    mode = 0;
                    selectedSlot = -1;
                    buyQty = 1;
                    return;
                }
                if(Game.keyPressed(262144))
                {
                    mode = 0;
                    selectedSlot = -1;
                    buyQty = 1;
                    return;
                }
                if(Game.keyPressed(16388) || Game.keyPressed(33024))
                {
                    yesSelected = !yesSelected;
                    return;
                }
            }
        } else
        {
            // Grid moves wrap within a row, and moving down from the last row returns to the
            // first. Wrap jumps snap the cursor, while single steps let it slide. Example: cursor
            // 6 with key 4112 becomes 11.
            if(Game.keyPressed(4112))
            {
                if(cursorIndex % 6 == 0)
                {
                    cursorIndex += 5;
                    snapCursor = true;
                } else
                {
                    cursorIndex--;
                    snapCursor = false;
                }
                DialogManager.reset();
                needRedraw = true;
                return;
            }
            if(Game.keyPressed(8256))
            {
                if(cursorIndex % 6 == 5)
                {
                    cursorIndex -= 5;
                    snapCursor = true;
                } else
                {
                    cursorIndex++;
                    snapCursor = false;
                }
                DialogManager.reset();
                needRedraw = true;
                return;
            }
            if(Game.keyPressed(33024))
            {
                if(cursorIndex / 6 == Hero.baseBagSize / 6 - 1)
                {
                    // Example with a baseBagSize of 30: cursor 27 on the last row goes to 3.
                    cursorIndex -= Hero.baseBagSize - 6;
                    snapCursor = true;
                } else
                {
                    cursorIndex += 6;
                    snapCursor = false;
                }
                DialogManager.reset();
                needRedraw = true;
                return;
            }
            if(Game.keyPressed(16388))
            {
                // From the top row the cursor leaves the grid unless wrapAround is set.
                if(cursorIndex / 6 == 0)
                {
                    if(wrapAround)
                    {
                        cursorIndex += Hero.baseBagSize - 6;
                    } else
                    {
                        cursorIndex = -1;
                        panelOpen = false;
                    }
                    snapCursor = true;
                } else
                {
                    cursorIndex -= 6;
                    snapCursor = false;
                }
                DialogManager.reset();
                needRedraw = true;
                return;
            }
            if(!Game.keyPressed(131072) && !Game.keyPressed(65568))
            {
                if(Game.keyPressed(262144))
                {
                    panelOpen = false;
                    cursorIndex = -1;
                    DialogManager.reset();
                    needRedraw = true;
                }
            } else
            if(cursorIndex < listLength && cursorIndex > -1)
            {
                if(itemList[cursorIndex] == Item.discountCard)
                {
                    selectedSlot = cursorIndex;
                    showDiscountPopup();
                    return;
                }
                mode = 10;
                selectedSlot = cursorIndex;
                buyQty = 1;
                // unitPrice is fixed here, for the total the quantity box displays.
                unitPrice = Hero.getSellPriceByType(itemList[selectedSlot]);
                yesSelected = true;
                return;
            }
        }
    }

    private void drawPanelScene(Graphics graphics)
    {
        // Draws the menu frame and the tab strip, then the page for tabIndex; tab 7 draws only the
        // frame and the tabs.
        drawFrame(graphics, 72, 18, 176, 204);
        drawTabs(graphics, 72, 18);
        switch(tabIndex)
        {
        case 0:
            drawStatusPage(graphics);
            return;

        case 1:
            drawBagPage(graphics);
            return;

        case 2:
            drawSkillPage(graphics);
            return;

        case 3:
            drawDeputyPage(graphics);
            return;

        case 4:
            drawShopPage(graphics);
            return;

        case 5:
            drawSideMenu(graphics);
            break;

        case 7:
            return;

        case 8:
            drawTalentPage(graphics);
            return;

        default:
            break;
        }
    }

    private void drawCursorBox(Graphics graphics, int x, int y, int width, int height)
    {
        // Shifts the box one pixel up and left so it sits on the cell border, and picks the style
        // from snapCursor.
        x--;
        y--;
        if(snapCursor)
        {
            painter.drawFocus(graphics, x, y, width, height);
            return;
        }
        painter.drawSelection(graphics, x, y, width, height);
    }

    private void drawSideBar(Graphics graphics)
    {
        drawSideMenu(graphics);
    }

    private static void setupScroller(Scroller scroller, int first, int height, int step, int count)
    {
        scroller.setup(first, height, step, count);
    }

    private void handleMainMenuInput()
    {
        // Main menu input. With focus on the tabs, keys 4112 and 8256 cycle menuTab from 0 to 5
        // and map it through ConstantTable.stepOrder to a page, 33024 enters the page, and 262144
        // closes the menu. With a page open, input goes to that page's handler.
        if(!panelOpen)
        {
            if(Game.keyPressed(4112))
            {
                cursorIndex = -1;
                needRedraw = true;
                menuTab--;
                if(menuTab < 0)
                    menuTab = 5;
                tabIndex = ConstantTable.stepOrder[menuTab];
            } else
            if(Game.keyPressed(8256))
            {
                cursorIndex = -1;
                needRedraw = true;
                menuTab++;
                if(menuTab > 5)
                    menuTab = 0;
                tabIndex = ConstantTable.stepOrder[menuTab];
            } else
            if(Game.keyPressed(33024))
            {
                // Tab 0 has nothing to enter, and tab 7 opens only once Hero.unlocked is above 0.
                if(tabIndex != 0 && (tabIndex != 7 || Game.hero.unlocked > 0))
                {
                    panelOpen = true;
                    cursorIndex = 0;
                }
                if(tabIndex == 2)
                {
                    sectionIndex = 0;
                    cursorIndex = 0;
                    mode = 0;
                    needRedraw = true;
                } else
                if(tabIndex == 4)
                {
                    panelOpen = true;
                    cursorIndex = 0;
                    sectionIndex = -1;
                } else
                if(tabIndex == 8)
                {
                    needRedraw = true;
                    subCursor = 0;
                    cursorIndex = 0;
                    sectionIndex = 0;
                    inSubGrid = false;
                } else
                if(tabIndex == 3)
                {
                    mode = 0;
                    subCursor = -1;
                    altCursor = -1;
                    sectionIndex = -1;
                    cursorIndex = 0;
                    needRedraw = true;
                }
            } else
            if(Game.keyPressed(262144))
            {
                Game.menuOpen = false;
                Game.paused = false;
                menuTab = 0;
                tabIndex = 0;
                DialogManager.reset();
                // Closing the menu requests garbage collection and then calls Game.delay(100).
                System.gc();
                Game.delay(100);
            }
            // These blocks run after the key handling, in the same call and on each tick while the
            // tabs have focus. On tab 1 they move focus to the equipment row, even right after
            // 33024 set cursorIndex to 0.
            if(tabIndex == 1)
            {
                needRedraw = true;
                altCursor = 0;
                cursorIndex = -1;
                sectionIndex = -2;
                setupScroller(mainScroller, 1, 76, 1, Hero.baseBagSize / 6);
                setupScroller(subScroller, 1, 76, 1, 9);
                return;
            }
            if(tabIndex == 2)
            {
                needRedraw = true;
                sectionIndex = 0;
                setupScroller(mainScroller, 1, 81, 6, Item.skillLists[0].length);
                return;
            }
            if(tabIndex == 7)
            {
                needRedraw = true;
                setupScroller(mainScroller, 1, 72, 4, 10);
                return;
            }
            if(tabIndex == 9)
            {
                DialogManager.reset();
                needRedraw = true;
                sectionIndex = 0;
                refreshCraftCounts();
                setupScroller(mainScroller, 1, 140, 6, Item.recipes[0].length);
                return;
            }
            if(tabIndex == 4)
            {
                loadShopItems(Game.currentShop);
                setupScroller(mainScroller, 1, 76, 1, Hero.baseBagSize / 6);
                needRedraw = true;
                return;
            }
        } else
        {
            // Tabs 0, 6 and 7 take no page input.
            switch(tabIndex)
            {
            case 0:
                return;

            case 1:
                handleListInput();
                return;

            case 2:
                handleSkillPageInput();
                return;

            case 3:
                handleGeneralInput();
                return;

            case 4:
                handleShopNavigation();
                return;

            case 5:
                handleSystemMenuInput();
                break;

            case 6:
                return;

            case 7:
                return;

            case 8:
                handleTalentInput();
                return;

            default:
                break;
            }
        }
    }

    private void handleListInput()
    {
        // Bag page input, also used by the shop's bag tab and by the skill page's popup and quick
        // bar. Modes 0 and 1 navigate and pick up items; the other modes are the popup, the quick
        // bar, the sell box and the yes/no prompts, which return to mode 0 with selectedSlot -1.
        if(busy)
            return;
        if(mode != 0 && mode != 1)
        {
            // Mode 7: 4112 and 8256 move through the four slots of the bar with wrap. Accepting
            // binds the slot, to the skill row on tab 2 and to the bag item otherwise.
            if(mode == 7)
            {
                if(Game.keyPressed(4112))
                {
                    if(subCursor % 4 == 0)
                        subCursor += 3;
                    else
                        subCursor--;
                } else
                if(Game.keyPressed(8256))
                {
                    if(subCursor % 4 == 3)
                        subCursor -= 3;
                    else
                        subCursor++;
                }
                if(!Game.keyPressed(131072) && !Game.keyPressed(65568))
                {
                    if(Game.keyPressed(262144))
                    {
                        mode = 0;
                        quickBarOpen = false;
                        wrapAround = false;
                        selectedSlot = -1;
                    }
                } else
                {
                    applyEquipSetting(tabIndex == 2 ? 1 : 2);
                    mode = 0;
                    quickBarOpen = false;
                    wrapAround = false;
                    selectedSlot = -1;
                }
            } else
            if(mode == 15)
            {
                snapCursor = false;
                if(Game.keyPressed(33024))
                {
                    subCursor++;
                    if(subCursor > optionCount - 1)
                        subCursor = 0;
                } else
                if(Game.keyPressed(16388))
                {
                    subCursor--;
                    if(subCursor < 0)
                        subCursor = optionCount - 1;
                }
                if(!Game.keyPressed(131072) && !Game.keyPressed(65568))
                {
                    if(Game.keyPressed(262144))
                    {
                        mode = 0;
                        optionCount = 0;
                        wrapAround = false;
                        selectedSlot = -1;
                    }
                } else
                {
                    mode = optionTable[subCursor][1];
                    optionCount = 0;
                }
                if(mode == 5)
                {
                    // Equipping needs the hero's charLevel to be at least the item's
                    // requiredLevel. The item's type picks the equipment slot: type 1 goes to slot
                    // 0, 2 to 1, 3 to 2, 6 to 3 and 5 to 4, and the item that was equipped takes
                    // the bag slot.
                    if(Game.hero.charLevel >= Game.hero.getEquipAt(targetSlot).requiredLevel)
                    {
                        if(Game.hero.getEquipAt(targetSlot).type == 1)
                        {
                            Item item = Game.hero.getEquipItem(0);
                            Game.hero.setBagItemAt(targetSlot, 0);
                            Game.hero.setEquipAt(item, targetSlot);
                        } else
                        if(Game.hero.getEquipAt(targetSlot).type == 6)
                        {
                            Item item = Game.hero.getEquipItem(3);
                            Game.hero.setBagItemAt(targetSlot, 3);
                            Game.hero.setEquipAt(item, targetSlot);
                        } else
                        if(Game.hero.getEquipAt(targetSlot).type == 3)
                        {
                            Item item = Game.hero.getEquipItem(2);
                            Game.hero.setBagItemAt(targetSlot, 2);
                            Game.hero.setEquipAt(item, targetSlot);
                        } else
                        if(Game.hero.getEquipAt(targetSlot).type == 2)
                        {
                            Item item = Game.hero.getEquipItem(1);
                            Game.hero.setBagItemAt(targetSlot, 1);
                            Game.hero.setEquipAt(item, targetSlot);
                        } else
                        if(Game.hero.getEquipAt(targetSlot).type == 5)
                        {
                            Item item = Game.hero.getEquipItem(4);
                            Game.hero.setBagItemAt(targetSlot, 4);
                            Game.hero.setEquipAt(item, targetSlot);
                        }
                        // Game.effectTimer is reset before playEffect(24), as in mode 21.
                        Game.effectTimer = 0;
                        Game.playEffect(24);
                        DialogManager.reset();
                        needRedraw = true;
                        playerData.recalcStats();
                    } else
                    {
                        Game.toast(Game.messages[1], 1, 0);
                    }
                    wrapAround = false;
                    selectedSlot = -1;
                    mode = 0;
                } else
                if(mode == 21)
                {
                    // Mode 21 passes altCursor to Hero.swapBagSlot and shows Game.messages[11]
                    // when it fails.
                    if(Game.hero.swapBagSlot(altCursor))
                    {
                        Game.effectTimer = 0;
                        Game.playEffect(24);
                    } else
                    {
                        Game.toast(Game.messages[11], 1, 0);
                    }
                    wrapAround = false;
                    selectedSlot = -1;
                    mode = 0;
                } else
                if(mode != 3)
                {
                    if(mode == 11)
                    {
                        Game.hero.useBagItem(targetSlot, playerData);
                        wrapAround = false;
                        selectedSlot = -1;
                        mode = 0;
                    } else
                    if(mode == 7)
                    {
                        // Mode 7 opens the quick bar on slot 0 and stays set until the bar is
                        // closed.
                        quickBarOpen = true;
                        subCursor = 0;
                    } else
                    if(mode != 2)
                    {
                        if(mode == 9)
                        {
                            // Mode 9 fixes the unit price before the sell box is drawn.
                            unitPrice = Hero.getSaleValue(Game.hero.getEquipAt(targetSlot));
                        } else
                        if(mode == 0)
                        {
                            optionCount = 0;
                            wrapAround = false;
                            selectedSlot = -1;
                        } else
                        if(mode == 29)
                        {
                            startEmbed();
                        } else
                        if(mode == 26)
                        {
                            startEnhance();
                        } else
                        if(mode == 27)
                        {
                            showEquipChooser();
                        } else
                        if(mode == 28)
                        {
                            showEquipChooser();
                        }
                    }
                }
            } else
            if(mode == 9)
            {
                if(Game.keyPressed(4112))
                {
                    if(sellQty > 1)
                        sellQty--;
                } else
                if(Game.keyPressed(8256))
                {
                    if(sellQty < Game.hero.getEquipAt(targetSlot).count)
                        sellQty++;
                } else
                if(!Game.keyPressed(131072) && !Game.keyPressed(65568))
                {
                    if(Game.keyPressed(262144))
                    {
                        wrapAround = false;
                        selectedSlot = -1;
                        mode = 0;
                    } else
                    if(Game.keyPressed(33024) || Game.keyPressed(16388))
                    {
                        yesSelected = !yesSelected;
                    }
                } else
                {
                    if(yesSelected)
                    {
                        int price = Hero.getSaleValue(Game.hero.getEquipAt(targetSlot));
                        int remaining = Game.hero.getEquipAt(targetSlot).count - sellQty;
                        int unit = price <= 0 ? 1 : price;
                        int total = unit * sellQty;
                        Game.hero.addGold(total);
                        Game.hero.getEquipAt(targetSlot).setCount(remaining);
                        if(remaining < 1)
                            Game.hero.removeEquipAt(targetSlot);
                        Game.toast("\u4ea4\u6613\u6210\u529f", 1, 0);
                    }
                    wrapAround = false;
                    selectedSlot = -1;
                    mode = 0;
                    DialogManager.reset();
                    needRedraw = true;
                }
            } else
            if(mode == 2)
            {
                if(Game.keyPressed(262144))
                {
                    mode = 0;
                    wrapAround = false;
                    selectedSlot = -1;
                    DialogManager.reset();
                    needRedraw = true;
                }
            } else
            if(mode == 19)
            {
                if(!Game.keyPressed(131072) && !Game.keyPressed(65568))
                {
                    if(Game.keyPressed(262144))
                    {
                        wrapAround = false;
                        selectedSlot = -1;
                        mode = 0;
                    } else
                    if(Game.keyPressed(16388) || Game.keyPressed(33024))
                    {
                        yesSelected = !yesSelected;
                    }
                } else
                {
                    if(yesSelected)
                        salvageItem(targetSlot);
                    wrapAround = false;
                    selectedSlot = -1;
                    mode = 0;
                }
            } else
            if(mode == 3)
            {
                if(!Game.keyPressed(131072) && !Game.keyPressed(65568))
                {
                    if(Game.keyPressed(262144))
                    {
                        mode = 0;
                        wrapAround = false;
                        selectedSlot = -1;
                        DialogManager.reset();
                        needRedraw = true;
                    } else
                    if(Game.keyPressed(16388) || Game.keyPressed(33024))
                    {
                        yesSelected = !yesSelected;
                    }
                } else
                {
                    if(yesSelected)
                    {
                        Game.hero.removeEquipAt(targetSlot);
                        mode = 0;
                        Game.toast("\u64cd\u4f5c\u6210\u529f", 1, 0);
                    } else
                    {
                        mode = 0;
                    }
                    wrapAround = false;
                    selectedSlot = -1;
                    DialogManager.reset();
                    needRedraw = true;
                }
            }
        } else
        if(!Game.keyPressed(131072) && !Game.keyPressed(65568))
        {
            // Modes 0 and 1: pressing 262144 while carrying an item puts it back and returns the
            // cursor to it; otherwise it leaves the page.
            if(Game.keyPressed(262144))
            {
                if(mode != 1 && mode != 29)
                {
                    cursorIndex = -1;
                    panelOpen = false;
                    optionCount = 0;
                    scrollOffset = 0;
                    DialogManager.reset();
                    needRedraw = true;
                } else
                {
                    wrapAround = false;
                    cursorIndex = selectedSlot;
                    selectedSlot = -1;
                    scrollOffset = 0;
                    mode = 0;
                    DialogManager.reset();
                    needRedraw = true;
                }
                detailShown = false;
            } else
            if(Game.keyPressed(4112))
            {
                // With focus above the grid, 4112 cycles the equipment cell 0 to 2 on the
                // equipment row, or sectionIndex from -1 to 3 on the header. In the grid it moves
                // one column, with row wrap.
                if(cursorIndex == -1)
                {
                    if(sectionIndex == -2)
                    {
                        altCursor--;
                        if(altCursor < 0)
                            altCursor = 2;
                    } else
                    {
                        sectionIndex--;
                        if(sectionIndex < -1)
                            sectionIndex = 3;
                    }
                } else
                if(sectionIndex == -1)
                {
                    if(cursorIndex % 6 == 0)
                    {
                        cursorIndex += 5;
                        snapCursor = true;
                    } else
                    {
                        cursorIndex--;
                        snapCursor = false;
                    }
                }
                DialogManager.reset();
                needRedraw = true;
            } else
            if(Game.keyPressed(8256))
            {
                if(cursorIndex == -1)
                {
                    if(sectionIndex == -2)
                    {
                        altCursor++;
                        if(altCursor > 2)
                            altCursor = 0;
                    } else
                    {
                        sectionIndex++;
                        if(sectionIndex > 3)
                            sectionIndex = -1;
                    }
                } else
                if(sectionIndex == -1)
                {
                    if(cursorIndex % 6 == 5)
                    {
                        cursorIndex -= 5;
                        snapCursor = true;
                    } else
                    {
                        cursorIndex++;
                        snapCursor = false;
                    }
                }
                DialogManager.reset();
                needRedraw = true;
            } else
            if(Game.keyPressed(33024))
            {
                // 33024 above the grid selects equipment cell 0 when none is selected, and
                // otherwise enters the grid at slot 0. In a list section it moves down, capped at
                // row 8.
                if(cursorIndex == -1)
                {
                    if(altCursor == -1)
                    {
                        altCursor = 0;
                    } else
                    {
                        cursorIndex = 0;
                        sectionIndex = -1;
                    }
                } else
                if(sectionIndex == -1)
                {
                    if(cursorIndex / 6 == Hero.baseBagSize / 6 - 1)
                    {
                        cursorIndex -= Hero.baseBagSize - 6;
                        snapCursor = true;
                    } else
                    {
                        cursorIndex += 6;
                        snapCursor = false;
                    }
                } else
                {
                    cursorIndex++;
                    if(cursorIndex > 8)
                        cursorIndex = 8;
                    if(cursorIndex < -1)
                        cursorIndex = 0;
                    scrollRowsTo(cursorIndex);
                }
                DialogManager.reset();
                needRedraw = true;
            } else
            if(Game.keyPressed(16388))
            {
                // 16388 moves from the header to the equipment row and from there out of the page.
                // From the grid's top row it goes to the equipment row, and in shop or fusion
                // context it leaves the page as well.
                if(cursorIndex == -1)
                {
                    if(sectionIndex != -2)
                        sectionIndex = -2;
                    else
                        panelOpen = false;
                } else
                if(sectionIndex == -1)
                {
                    if(cursorIndex / 6 == 0)
                    {
                        if(wrapAround)
                        {
                            cursorIndex += Hero.baseBagSize - 6;
                        } else
                        {
                            cursorIndex = -1;
                            sectionIndex = -2;
                            if(priceShown || fusionMode)
                                panelOpen = false;
                        }
                        snapCursor = true;
                    } else
                    {
                        cursorIndex -= 6;
                        snapCursor = false;
                    }
                } else
                {
                    cursorIndex--;
                    clampRow(cursorIndex);
                }
                DialogManager.reset();
                needRedraw = true;
            }
        } else
        if(mode == 1)
        {
            // Accepting in mode 1 merges the carried slot into the cursor slot; dropping an item
            // on its own slot just ends the carry.
            if(selectedSlot != cursorIndex)
                Game.hero.mergeItems(selectedSlot, cursorIndex);
            wrapAround = false;
            selectedSlot = -1;
            mode = 0;
        } else
        if(mode != 1)
        {
            // Accepting on an occupied grid slot opens its popup: the sell options while
            // priceShown is set, and otherwise the options for the item's kind. An occupied
            // equipment cell opens kind 16.
            if(sectionIndex == -1 && cursorIndex > -1 && Game.hero.getEquipAt(cursorIndex) != null)
            {
                selectedSlot = cursorIndex;
                targetSlot = cursorIndex;
                subCursor = 0;
                optionCount = 0;
                if(priceShown)
                {
                    sellQty = 1;
                    setOptions(7);
                } else
                {
                    chooseItemOptions(Game.hero.getEquipAt(cursorIndex));
                }
                yesSelected = true;
                mode = 15;
                detailShown = true;
            } else
            if(sectionIndex == -2 && cursorIndex == -1 && Game.hero.getEquipItem(altCursor) != null)
            {
                // selectedSlot and targetSlot become -1 here, since cursorIndex is -1 on the
                // equipment row; the enhance and embed steps use hoverItemIndex instead.
                selectedSlot = cursorIndex;
                targetSlot = cursorIndex;
                subCursor = 0;
                optionCount = 0;
                setOptions(16);
                mode = 15;
                detailShown = true;
            }
        }
        // The cursor slides while any mode other than idle is active, and snaps otherwise.
        if(mode != 0 && (mode != 1 || subCursor != -1))
        {
            snapCursor = false;
            return;
        }
        snapCursor = true;
    }

    private void salvageItem(int slot)
    {
        // Takes one unit from the stack at the given slot, removing the slot when the count
        // reaches 0, and pays Hero.getSaleValue of the item in gold with a toast.
        Item item = Game.hero.getEquipAt(slot);
        int remaining = item.count - 1;
        item.setCount(remaining);
        if(remaining < 1)
            Game.hero.removeEquipAt(slot);
        int price = Hero.getSaleValue(item);
        Game.hero.addGold(price);
        String message = (new StringBuffer()).append("\u5206\u89e3\u83b7\u5f97:").append(price).append("\u4e24").toString();
        Game.toast(message, 1, 80);
    }

    private void handleSystemMenuInput()
    {
        // System side menu input. In mode 0, accepting runs the highlighted row: 0 opens
        // ShopDialog.openWelcome, 1 loads a module and opens confirmation mode 13, 2 opens the
        // map, 3 the volume box (mode 8), 4 leaves the menus and shows the current task as a hint,
        // and 5 the restart confirmation (mode 14).
        if(mode == 0)
        {
            if(Game.keyPressed(131072) || Game.keyPressed(65568))
            {
                if(tabIndex == 1)
                {
                    Game.loadModule("Loader_hytx");
                    subCursor = 0;
                    mode = 13;
                    yesSelected = true;
                } else
                if(tabIndex == 4)
                {
                    tabIndex = -1;
                    panelOpen = false;
                    Game.systemMenuOpen = false;
                    Game.paused = false;
                    // The hero's current, last and next action are all set to 1 before play
                    // resumes.
                    playerData.action = 1;
                    playerData.lastAction = playerData.action;
                    playerData.nextAction = playerData.action;
                    if(playerData.curTaskText != null)
                        Game.showHint((new StringBuffer()).append("\u63d0\u793a\uff1a").append(playerData.curTaskText).toString());
                    else
                        Game.showHint("\u63d0\u793a\uff1a\u4f60\u5f53\u524d\u6ca1\u6709\u63a5\u5230\u4efb\u4f55\u4efb\u52a1\uff01");
                } else
                if(tabIndex == 0)
                {
                    ShopDialog.openWelcome();
                } else
                if(tabIndex == 2)
                {
                    Game.mapOpen = true;
                    layoutMap();
                } else
                if(tabIndex == 3)
                {
                    mode = 8;
                    yesSelected = false;
                } else
                if(tabIndex == 5)
                {
                    mode = 14;
                    yesSelected = false;
                }
                Game.dirty = true;
                return;
            }
            if(Game.keyPressed(262144))
            {
                tabIndex = -1;
                panelOpen = false;
                Game.systemMenuOpen = false;
                Game.paused = false;
                return;
            }
            // 33024 and 16388 move through the menuLabels rows with wrap.
            if(Game.keyPressed(33024))
            {
                tabIndex++;
                if(tabIndex > menuLabels.length - 1)
                {
                    tabIndex = 0;
                    return;
                }
            } else
            if(Game.keyPressed(16388))
            {
                tabIndex--;
                if(tabIndex < 0)
                {
                    tabIndex = menuLabels.length - 1;
                    return;
                }
            }
        } else
        {
            // Mode 8 changes Game.volume within 0 to 8 and applies it to the current music;
            // raising the volume also turns sound on.
            if(mode == 8)
            {
                if(Game.keyPressed(4112))
                {
                    Game.volume--;
                    if(Game.volume < 0)
                        Game.volume = 0;
                    Game.setVolume(Game.musicId);
                } else
                if(Game.keyPressed(8256))
                {
                    Game.soundEnabled = true;
                    if(Game.volume < 8)
                    {
                        Game.volume++;
                        Game.setVolume(Game.musicId);
                    }
                }
            } else
            if(mode == 12)
            {
                // Mode 12 sends one of two events, chosen by subCursor, then returns to mode 0.
                if(Game.keyPressed(131072) || Game.keyPressed(65568))
                {
                    mode = 13;
                    if(subCursor == 0)
                        Game.sendEvent("SanGuo_1_hytx");
                    else
                        Game.sendEvent("SanGuo_2_hytx");
                    mode = 0;
                    subCursor = 0;
                    Game.toast(Game.messages[16], 1, 0);
                } else
                if(!Game.keyPressed(262144))
                {
                    if(Game.keyPressed(33024))
                        subCursor = 1 - subCursor;
                    else
                    if(Game.keyPressed(16388))
                        subCursor = 1 - subCursor;
                } else
                {
                    mode = 0;
                    subCursor = 0;
                    Game.dirty = true;
                }
            } else
            if(mode == 13)
            {
                // Mode 13 sends its two events only when yes is highlighted.
                if(Game.keyPressed(131072) || Game.keyPressed(65568))
                {
                    if(yesSelected)
                    {
                        Game.sendEvent(Game.enhanceEvent);
                        Game.sendEvent("SMS_HYTX_ZHAOYUN");
                        mode = 0;
                        subCursor = 0;
                        Game.toast(Game.messages[16], 1, 0);
                    }
                    mode = 0;
                    subCursor = 0;
                    Game.dirty = true;
                }
            } else
            if(mode == 14)
            {
                // Mode 14 with yes closes each menu flag and restarts the game through
                // Game.restart.
                if(Game.keyPressed(131072) || Game.keyPressed(65568))
                {
                    if(yesSelected)
                    {
                        tabIndex = -1;
                        Game.menuOpen = false;
                        Game.paused = false;
                        Game.systemMenuOpen = false;
                        tabIndex = 0;
                        Game.gameState = 0;
                        panelOpen = false;
                        Game.restarting = true;
                        Game.restart(false);
                    }
                    mode = 0;
                    subCursor = 0;
                }
                Game.dirty = true;
            }
            // Shared by each non-zero mode, after that mode's own handling: 16388 and 33024 toggle
            // yes/no, and 262144 returns to mode 0.
            if(Game.keyPressed(16388) || Game.keyPressed(33024))
            {
                yesSelected = !yesSelected;
                Game.dirty = true;
                return;
            }
            if(Game.keyPressed(262144))
            {
                mode = 0;
                subCursor = 0;
                Game.dirty = true;
            }
        }
    }

    private void handleMapInput()
    {
        // While a direction key is held, the map pans 5 pixels per tick within the margins.
        // Example: with mapViewW 126, mapPixelW 226 and a margin of 10, x panning stops once
        // mapPanX leaves the range -90 to 10.
        if(!Game.keyPressed(262144) && !Game.keyPressed(1))
        {
            if(Game.keyHeld(16388))
            {
                if(canPanY && mapPanY < panMargin)
                {
                    mapPanY += 5;
                    return;
                }
            } else
            if(Game.keyHeld(33024))
            {
                if(canPanY && mapPanY > mapViewH - mapPixelH + panMargin)
                {
                    mapPanY -= 5;
                    return;
                }
            } else
            if(Game.keyHeld(4112))
            {
                if(canPanX && mapPanX < panMargin)
                {
                    mapPanX += 5;
                    return;
                }
            } else
            if(Game.keyHeld(8256) && canPanX && mapPanX > mapViewW - mapPixelW + panMargin)
            {
                mapPanX -= 5;
            }
            return;
        }
        // On exit, the map returns to the system menu when that is open, and otherwise the
        // renderer closes it.
        if(Game.systemMenuOpen)
        {
            Game.dirty = true;
            Game.mapOpen = false;
            return;
        }
        gameRenderer.closeMap();
    }

    private void drawFrame(Graphics graphics, int x, int y, int width, int height)
    {
        // Clips to the frame and draws the two filled layers and the top and bottom ornaments; the
        // bottom ornament sits at y + 189 whatever the height.
        Animation.clip(graphics, x, y, width, height);
        DialogManager.fillBox(graphics, x + 8, y + 15, width - 14, height - 30, 0, 12559993);
        DialogManager.fillBox(graphics, x + 14, y + 19, width - 28, height - 38, 16379600, 16379600);
        painter.drawOrnament(graphics, x + 88, y + 1, 0);
        painter.drawOrnament(graphics, x + 88, y + 204 - 15, 0);
    }

    private void drawWideFrame(Graphics graphics, int x, int y, int width, int height)
    {
        // Same as drawFrame, with different insets and ornament style 1.
        Animation.clip(graphics, x, y, width, height);
        DialogManager.fillBox(graphics, x + 8, y + 3, width - 23, height - 10, 0, 12559993);
        DialogManager.fillBox(graphics, x + 12, y + 19, width - 30, height - 38, 16379600, 16379600);
        painter.drawOrnament(graphics, x + 84, y + 1, 1);
        painter.drawOrnament(graphics, x + 84, y + 204 - 15, 1);
    }

    private void drawTabs(Graphics graphics, int x, int y)
    {
        // Draws six tabs 26 pixels apart. The tab whose ConstantTable.stepOrder entry equals
        // tabIndex is drawn raised, with a marker that differs by panelOpen; the others are drawn
        // as labels.
        int icons[] = {0, 1, 2, 3, 4, 5};
        graphics.setColor(0);
        for(int i = 0; i < 6; i++)
        {
            Animation.clip(graphics, x + 8 + 26 * i, y, 26, 15);
            if(ConstantTable.stepOrder[i] == tabIndex)
            {
                painter.drawTab(graphics, x + 10 + 26 * i, y, icons[i]);
                if(panelOpen)
                    painter.drawFrameIcon(graphics, x + 18 + 26 * i, y + 15, 4, 1, false, false);
                else
                    painter.drawPointer(graphics, x + 18 + 26 * i, y + 15, 4, false, false);
            } else
            {
                painter.drawPaletteLabel(graphics, 86 + icons[i], 3, x + 15 + 26 * i, y + 2, 0, 0);
            }
        }
    }

    private void drawStatusPage(Graphics graphics)
    {
        // Fixed layout of boxes, labels and numbers: level, the HP and MP pairs, damage and
        // defence, three base values, Deputy.honor and gold. Each current and maximum pair is
        // drawn at one position, with the last argument 1 and then 2.
        DialogManager.fillBox(graphics, 93, 44, 48, 50, 0, 8422763);
        painter.drawFrameIcon(graphics, 93, 44, 3, 8, false, false);
        DialogManager.fillBox(graphics, 166, 43, 45, 16, 12237464, 12237464);
        DialogManager.fillBox(graphics, 152, 61, 73, 33, 12237464, 12237464);
        DialogManager.fillBox(graphics, 93, 98, 66, 70, 12237464, 12237464);
        DialogManager.fillBox(graphics, 161, 98, 66, 70, 12237464, 12237464);
        DialogManager.fillBox(graphics, 93, 171, 134, 30, 12237464, 12237464);
        Animation.resetClip(graphics);
        painter.drawFrameIcon(graphics, 144, 43, 3, 4, false, false);
        painter.drawFrameIcon(graphics, 144, 61, 3, 5, false, false);
        painter.drawFrameIcon(graphics, 233, 43, 3, 4, true, false);
        painter.drawFrameIcon(graphics, 233, 61, 3, 5, true, false);
        painter.drawLabel(graphics, 0, 167, 45, 0, 20);
        painter.drawLabel(graphics, 1, 153, 64, 0, 20);
        painter.drawLabel(graphics, 97, 153, 80, 0, 20);
        painter.drawNumber(graphics, Game.hero.charLevel, 201, 47, 2, 7);
        painter.drawNumber(graphics, Game.hero.curHp, 200, 65, 2, 1);
        painter.drawNumber(graphics, Game.hero.getHpMax(), 200, 65, 2, 2);
        painter.drawNumber(graphics, Game.hero.mp, 200, 81, 2, 1);
        painter.drawNumber(graphics, Game.hero.getMpMax(), 200, 81, 2, 2);
        painter.drawLabel(graphics, 3, 103, 113, 0, 20);
        painter.drawLabel(graphics, 4, 103, 143, 0, 20);
        painter.drawNumber(graphics, Game.hero.getDamage(), 153, 115, 2, 1);
        painter.drawNumber(graphics, Game.hero.getDefense(), 153, 145, 2, 1);
        painter.drawLabel(graphics, 5, 173, 148, 0, 20);
        painter.drawLabel(graphics, 6, 173, 128, 0, 20);
        painter.drawLabel(graphics, 7, 173, 108, 0, 20);
        painter.drawNumber(graphics, Game.hero.getBaseAtk(), 223, 110, 2, 1);
        painter.drawNumber(graphics, Game.hero.getBaseDef(), 223, 130, 2, 1);
        painter.drawNumber(graphics, Game.hero.getBaseSpeed(), 223, 150, 2, 1);
        painter.drawFrameIcon(graphics, 103, 188, 3, 1, false, false);
        painter.drawFrameIcon(graphics, 131, 188, 3, 3, false, false);
        DialogManager.fillBox(graphics, 150, 188, 70, 11, 0, 10788727);
        painter.drawFrameIcon(graphics, 103, 172, 3, 0, false, false);
        painter.drawFrameIcon(graphics, 131, 172, 3, 2, false, false);
        DialogManager.fillBox(graphics, 150, 173, 70, 11, 0, 10788727);
        painter.drawNumber(graphics, Deputy.honor, 210, 174, 2, 1);
        painter.drawNumber(graphics, Game.hero.gold, 210, 189, 2, 1);
    }

    private void drawBagPage(Graphics graphics)
    {
        int tipY;
        // The tooltip goes to y 35 when the cursor is past the first rows of the grid or list, and
        // to y 149 when it is near the top, so it stays clear of the cursor.
        if(sectionIndex > -1)
        {
            if(cursorIndex - scrollOffset > 0)
                tipY = 35;
            else
                tipY = 149;
        } else
        if(cursorIndex > 6)
            tipY = 35;
        else
            tipY = 149;
        DialogManager.fillBox(graphics, 108, 53, 104, 40, 655364, 14345392);
        DialogManager.fillBox(graphics, 110, 67, 100, 24, 655364, 10992295);
        painter.drawLabel(graphics, 8, 160, 54, 0, 17);
        drawEquipSlot(graphics, 113, 70, 0);
        drawEquipSlot(graphics, 151, 70, 1);
        drawEquipSlot(graphics, 189, 70, 2);
        DialogManager.fillBox(graphics, 131, 96, 61, 15, 655364, 14345392);
        painter.drawLabel(graphics, 9, 161, 97, 0, 17);
        DialogManager.fillBox(graphics, 99, 114, 119, 81, 655364, 10992295);
        drawBagSlots(graphics, 102, 117);
        // The scroll bar receives the cursor's row.
        mainScroller.draw(graphics, 226, 114, cursorIndex / 6);
        if(!quickBarOpen)
            drawBagCursor(graphics, 101, 116);
        if(quickBarOpen)
        {
            drawHelpBox(graphics, 118, 58);
            drawSlotBar(graphics, 107, 140);
        } else
        if(mode != 29 && mode != 26 && mode != 28 && mode != 27)
        {
            drawSelectedTip(graphics, 84, tipY, 154, 56);
        }
        if(!priceShown)
            drawOptionPopup(graphics);
        else
            drawQuantityBox(graphics, 9, sellQty, new int[] {23, 22}, yesSelected ? 0 : 1);
        if(mode == 9)
        {
            drawQuantityBox(graphics, 9, sellQty, new int[] {23, 22}, yesSelected ? 0 : 1);
            return;
        }
        if(mode == 19)
        {
            drawSalvageConfirm(graphics);
            return;
        }
        if(mode == 3)
        {
            drawDropConfirm(graphics);
            return;
        }
        // After an enhance or embed step, the dialog tip is drawn here, and once detailShown is
        // false the mode falls back to 0.
        if(mode == 26 || mode == 29 || mode == 28 || mode == 27)
        {
            if(pendingTip)
                resumePending();
            painter.drawTip(graphics);
            if(!detailShown)
                mode = 0;
        }
    }

    private void drawBagSlots(Graphics graphics, int x, int y)
    {
        // The highlight in drawBagCursor places itself from this origin, so the slots must be drawn
        // first.
        slotOriginX = x - 1;
        slotOriginY = y - 1;
        Animation.clip(graphics, x, y, 132, 75);
        // Four rows of six 18-pixel cells on a 19-pixel pitch.
        for(int row = 0; row < 4; row++)
        {
            for(int col = 0; col < 6; col++)
                DialogManager.fillBox(graphics, x + 19 * col, y + 19 * row, 18, 18, 0, 13682879);
        }

        drawBagGrid(graphics, x + 1, y + 1);
    }

    private void drawEquipSlot(Graphics graphics, int x, int y, int slot)
    {
        // One 18-pixel equipment cell, with the item icon inset by one pixel.
        Animation.resetClip(graphics);
        DialogManager.fillBox(graphics, x, y, 18, 18, 0, 13682879);
        if(Game.hero.getEquipItem(slot) == null)
            return;
        drawItemIcon(graphics, x + 1, y + 1, slot);
    }

    private void drawSkillPage(Graphics graphics)
    {
        // Rebuilds the skill tooltip once per cursor change: the name, the level out of 9, the
        // value and time from the hero, the category and the description. The list, the mode 20
        // learn prompt, the popup and the quick bar are then drawn over it.
        if(needRedraw && cursorIndex > -1)
        {
            needRedraw = false;
            int skill = cursorIndex;
            String title = new String();
            tipText = "";
            tipText = (new StringBuffer()).append(tipText).append(SkillData.skillNames[skill]).toString();
            tipText = (new StringBuffer()).append(tipText).append("`sR`c0aa90a").append(Game.hero.attrs[skill]).append("/").append(9).append("`d").toString();
            tipText = (new StringBuffer()).append(tipText).append("\n\u6d88\u8017`c0aa90a ").append(Game.hero.getEffectValue(skill)).append("`d").toString();
            tipText = (new StringBuffer()).append(tipText).append("\t\u51b7\u5374`c0aa90a ").append(Game.hero.getEffectTime(skill)).append("\u79d2").append("`d").toString();
            tipText = (new StringBuffer()).append(tipText).append("\n`cff0000").append(SkillData.skillCategories[skill]).append("`d").toString();
            tipText = (new StringBuffer()).append(tipText).append("\n").append(SkillData.skillDescriptions[skill]).toString();
            DialogManager.setTitledTip(null, tipText, title, 103, 153, 113, 37, 0, false);
        }
        DialogManager.fillBox(graphics, 98, 148, 123, 47, 0, 13682879);
        painter.drawTip(graphics);
        if(cursorIndex == -1 && panelOpen && Game.frameCount % 3 == 0)
        {
            if(blinkFrame > 1)
                blinkFrame = 0;
            else
                blinkFrame++;
        }
        mainScroller.draw(graphics, 226, 53, cursorIndex);
        if(sectionIndex == 1)
        {
            painter.drawNumber(graphics, cursorIndex < 0 ? 0 : cursorIndex + 1, 354, 194, 0, 1);
            painter.drawNumber(graphics, subScroller.total, 354, 194, 0, 2);
        } else
        {
            painter.drawNumber(graphics, cursorIndex < 0 ? 0 : cursorIndex + 1, 311, 208, 0, 1);
            painter.drawNumber(graphics, mainScroller.total, 311, 208, 0, 2);
        }
        drawSkillList(graphics, 99, 51, 122, 17);
        if(mode == 20)
            drawConfirmBox(graphics, "\u6d88\u80171\u6280\u80fd\u70b9\u5b66\u4e60\u8be5\u6280\u80fd?", new int[] {23, 22}, yesSelected ? 0 : 1, -1);
        drawOptionPopup(graphics);
        if(quickBarOpen)
        {
            drawHelpBox(graphics, 118, 58);
            drawSlotBar(graphics, 107, 140);
        }
    }

    private void drawSkillList(Graphics graphics, int x, int y, int width, int height)
    {
        int arrowX = x + 5;
        int rowHeight = height;
        Animation.resetClip(graphics);
        int gap = 25 - rowHeight;
        int pad = gap > 2 ? gap - 2 : 0;
        graphics.setFont(DrawUtil.font);
        // Draws visibleRows() rows starting at scrollOffset, each height pixels tall, with a label
        // and an icon.
        for(int row = scrollOffset; row < scrollOffset + visibleRows(); row++)
        {
            Animation.clip(graphics, x, y - pad, width, height + pad);
            int rowY;
            // The cursor row is drawn 2 pixels larger, in a different colour, and gets an arrow at
            // its right edge.
            if(row == cursorIndex)
            {
                rowY = y + (cursorIndex - scrollOffset) * rowHeight;
                DialogManager.fillBox(graphics, x - 2, rowY - 1, width + 4, height + 2, 0, 12443571);
            } else
            {
                rowY = y + (row - scrollOffset) * rowHeight;
                DialogManager.fillBox(graphics, x, rowY, width, height + 1, 0, 13682879);
            }
            painter.drawLabel(graphics, Item.skillLabels[row], x + (width >> 1), rowY + 3, 0, 17);
            gameRenderer.drawItemIcon(graphics, SkillData.skillTypes[row], x + 10, rowY + 1, 5);
        }

        if(cursorIndex > -1)
        {
            int rowY = y + (cursorIndex - scrollOffset) * rowHeight;
            painter.drawCursorArrow(graphics, arrowX + width - 20, rowY + 5, true);
        }
    }

    private void handleSkillPageInput()
    {
        // Skill page input. In mode 0, 33024 and 16388 move through the current section's skills,
        // scrolling as needed, and moving above row 0 leaves the page. Accepting on a skill that
        // Hero.canLearn allows opens the learn prompt, or the popup when the skill already has a
        // level.
        if(messageActive)
            return;
        // The option popup and the quick slot bar work as on the bag tab.
        if(mode == 15 || mode == 7)
        {
            handleListInput();
            return;
        }
        if(mode == 0)
        {
            if(!Game.keyPressed(131072) && !Game.keyPressed(65568))
            {
                if(Game.keyPressed(262144))
                {
                    scrollOffset = 0;
                    cursorIndex = -1;
                    panelOpen = false;
                    DialogManager.reset();
                } else
                if(Game.keyPressed(33024))
                {
                    cursorIndex++;
                    // The cursor stops at the last skill of the section, and the tooltip is
                    // rebuilt only when it actually moved.
                    if(cursorIndex > Item.skillLists[sectionIndex].length - 1)
                        cursorIndex = Item.skillLists[sectionIndex].length - 1;
                    else
                        needRedraw = true;
                    scrollRowsTo(cursorIndex);
                } else
                if(Game.keyPressed(16388) && cursorIndex > -1)
                {
                    cursorIndex--;
                    clampRow(cursorIndex);
                    needRedraw = true;
                    if(cursorIndex == -1)
                    {
                        sectionIndex = -1;
                        panelOpen = false;
                        DialogManager.reset();
                    }
                }
            } else
            if(cursorIndex > -1 && Game.hero.canLearn(cursorIndex))
            {
                slotIndex = cursorIndex;
                mode = 20;
                selectedSlot = cursorIndex;
                needRedraw = true;
                yesSelected = true;
                // A learned skill offers the quick bar and the upgrade.
                if(Game.hero.attrs[cursorIndex] > 0)
                {
                    setOptions(5);
                    subCursor = 0;
                    mode = 15;
                }
            }
            Game.clearKeys();
        }
        // Mode 20: learn or upgrade skill slotIndex for one skill point (Hero.rank: one a level,
        // given back by resetStats), up to the level 9 of the tip.
        if(mode == 20)
        {
            if(!Game.keyPressed(131072) && !Game.keyPressed(65568))
            {
                if(Game.keyPressed(262144))
                    mode = 0;
                else
                if(Game.keyPressed(16388) || Game.keyPressed(33024))
                    yesSelected = !yesSelected;
            } else
            {
                if(yesSelected)
                {
                    // Learning fails at level 9 or without a rank point; otherwise one point
                    // becomes one level. Example: rank 2 with level 3 becomes rank 1 with level 4.
                    if(Game.hero.attrs[slotIndex] >= 9)
                        Game.toast("\u6280\u80fd\u5df2\u6ee1\u7ea7!", 1, 0);
                    else
                    if(Game.hero.rank < 1)
                        Game.toast("\u6280\u80fd\u70b9\u4e0d\u8db3!", 1, 0);
                    else
                    {
                        Game.hero.rank--;
                        Game.hero.attrs[slotIndex]++;
                        Game.toast("\u5b66\u4e60\u6210\u529f", 1, 0);
                    }
                }
                mode = 0;
            }
            // Any exit from the prompt clears the selection and rebuilds the tooltip.
            if(mode == 0)
            {
                selectedSlot = -1;
                needRedraw = true;
            }
            Game.clearKeys();
        }
    }

    private void drawDeputyCursor(Graphics graphics, int x, int y, int cellW, int cellH)
    {
        // Cursor for the 3 by 3 deputy grid. Cells are cellW + 15 by cellH + 3 apart, which is 44
        // by 31 with the page's 29 by 28 cells, matching drawDeputyPage.
        if(panelOpen)
        {
            hoverItemIndex = cursorIndex + 3;
            int cell = cursorIndex;
            if(cell >= 9)
                cell = 6 + cell % 3;
            int cellX = x + (cell % 3) * (cellW + 15);
            int cellY = y + (cell / 3) * (cellH + 3);
            moveCursorTowards(cellX, cellY);
            if(mode <= 0)
                drawCursorBox(graphics, cellX, cellY, cellW + 3, cellH + 3);
        }
        snapCursor = true;
    }

    private void updateDeputyTip(int x, int y, int width, int height)
    {
        // Rebuilds the deputy tooltip once per change, for cells 0 to 8.
        if(cursorIndex != -1 && cursorIndex < 9)
        {
            int tipX = x + 2;
            int tipY = y + 2;
            if(needRedraw)
            {
                needRedraw = false;
                showDeputyTip(cursorIndex, tipX, tipY, width, height);
            }
        }
    }

    private void showDeputyTip(int deputy, int x, int y, int width, int height)
    {
        // Tooltip: the name, four values from columns 0 to 3 of Deputy.stats, and the
        // introduction.
        String s = (new StringBuffer()).append("`sH").append(Deputy.generalNames[deputy]).append("`d").toString();
        s = (new StringBuffer()).append(s).append("\n\u4f53\u529b\uff1a`cff0000").append(Deputy.stats[deputy][0]).toString();
        s = (new StringBuffer()).append(s).append("\t`c000000\u6b66\u529b\uff1a`cff0000").append(Deputy.stats[deputy][1]).append("`d").toString();
        s = (new StringBuffer()).append(s).append("\n\u667a\u529b\uff1a`cff0000").append(Deputy.stats[deputy][2]).toString();
        s = (new StringBuffer()).append(s).append("`c000000\t\u9b45\u529b\uff1a`cff0000").append(Deputy.stats[deputy][3]).append("`d").toString();
        DialogManager.setTip(null, (new StringBuffer()).append(s).append("\n").append(Deputy.introductions[deputy]).append("`d").toString(), x + 5, y + 5,
                width - 10, height - 10, 0, false);
    }

    private void drawTalentPage(Graphics graphics)
    {
        // Draws the talent tip, the 4 by 4 grid with a side box for each row, the cursor, and in
        // mode 39 the two-choice prompt.
        if(!panelOpen && !messageActive && needRedraw)
        {
            needRedraw = false;
            DialogManager.setTip(null, "", 101, 156, 119, 41, 0, false);
        }
        // The tip is rebuilt when the cursor is on a filled cell or in the side column.
        if(panelOpen && (Item.talents[cursorIndex / 4][cursorIndex % 4] / 1000 > 0 || inSubGrid))
            updateTalentTip(96, 151, 129, 49);
        DialogManager.fillBox(graphics, 96, 151, 129, 51, 3099467, 13682879);
        painter.drawTip(graphics);
        int frames[] = {0, 1, 2, 3, 6, 4, 5, 7, 8, 9, 10, 11, 13, 12, 15, 14, 16};
        int next = 0;
        Animation.resetClip(graphics);
        for(int row = 0; row < 4; row++)
        {
            DialogManager.fillBox(graphics, 96, 44 + 24 * row, 81, 22, 0, 10992295);
            DialogManager.fillBox(graphics, 185, 48 + 24 * row, 38, 15, 0, 13682879);
            for(int col = 0; col < 4; col++)
            {
                DialogManager.fillBox(graphics, 99 + 19 * col, 46 + 24 * row, 18, 18, 0, 13682879);
                // Cells whose talents[row][col] / 1000 is non-zero show frames in table order, and
                // empty cells the last frame. next advances once per cell either way, so cell n
                // reads frames[n].
                if(Item.talents[row][col] / 1000 != 0)
                {
                    Game.drawFrame(graphics, gameRenderer.talentIcons, frames[next++], 100 + 19 * col, 47 + 24 * row, 17);
                } else
                {
                    next++;
                    Game.drawFrame(graphics, gameRenderer.talentIcons, frames[frames.length - 1], 100 + 19 * col, 47 + 24 * row, 17);
                }
            }

            painter.drawLabel(graphics, 66 + row, 205, 50 + 24 * row, 0, 17);
        }

        Animation.resetClip(graphics);
        // reloadShop ignores its arguments and reloads itemList for Game.currentShop on every
        // frame; updateTalentTip bounds the cursor by the resulting listLength.
        reloadShop(99, 46, 19, 24);
        drawTalentCursor(graphics, 99, 46, 19, 24);
        if(mode == 39)
        {
            // The highlight follows subCursor: row 0 is drawn at y 124 and row 1 at y 144.
            DialogManager.fillBox(graphics, 129, 174 - (2 - subCursor) * 20 - 10, 62, 20, 0, 16777215);
            painter.drawLabel(graphics, 15, 160 - Game.charWidth, 129, 0, 20);
            painter.drawLabel(graphics, 16, 160 - Game.charWidth, 149, 0, 20);
        }
    }

    private void updateTalentTip(int x, int y, int width, int height)
    {
        // Maps the cursor to a talent id in rows of five: the grid cell at row r, column c gives
        // 5r + c, and the side column of row r gives 5r + 4. Example: cursorIndex 6 gives 6 / 4 +
        // 6 = 7, and side row 1 gives 2 * 5 - 1 = 9.
        if(cursorIndex != -1 && cursorIndex < listLength)
        {
            int tipX = x + 2;
            int tipY = y + 2;
            if(needRedraw)
            {
                needRedraw = false;
                int talent = cursorIndex;
                if(inSubGrid)
                {
                    showTalentTip((sectionIndex + 1) * 5 - 1, tipX, tipY, width, height);
                    return;
                }
                showTalentTip(talent / 4 + talent, tipX, tipY, width, height);
            }
        }
    }

    private void showTalentTip(int talent, int x, int y, int width, int height)
    {
        // Talent names and texts are item type 5 entries.
        String s = (new StringBuffer()).append("`sH").append(Item.getName(5, talent)).append(":`d").toString();
        DialogManager.setTip(null, (new StringBuffer()).append(s).append("\n").append(Item.infoOf(5, talent)).append("`d").toString(), x + 5, y + 5,
                width - 10, height - 10, 0, false);
    }

    private void drawTalentCursor(Graphics graphics, int x, int y, int cellW, int cellH)
    {
        // Talent cursor: the header strip in shop context, the side box of row sectionIndex while
        // in the side column, and otherwise a grid cell on a 19 by 24 pixel pitch.
        if(!panelOpen)
        {
            if(!priceShown)
                return;
            drawCursorBox(graphics, x, y, 63, 18);
            hoverItemIndex = -1;
        } else
        if(inSubGrid)
        {
            drawCursorBox(graphics, x + 4 * cellW + 10, y + sectionIndex * cellH, 40, 20);
        } else
        {
            hoverItemIndex = cursorIndex + 3;
            int cell = cursorIndex;
            if(cell >= 16)
                cell = 12 + cell % 4;
            int cellX = x + (cell % 4) * cellW;
            int cellY = y + (cell / 4) * cellH;
            moveCursorTowards(cellX, cellY);
            if(mode <= 0)
                drawCursorBox(graphics, cellX, cellY, 20, 20);
        }
        snapCursor = true;
    }

    private void reloadShop(int x, int y, int width, int height)
    {
        loadShopItems(Game.currentShop);
    }

    private void handleTalentInput()
    {
        // Talent page input. Stepping past column 0 with 4112, or past column 3 with 8256, enters
        // the side column of that row, and the same keys lead back to columns 3 and 0. 33024 and
        // 16388 move rows with wrap, and moving up from the top row leaves the page.
        if(messageActive)
            return;
        if(Game.keyPressed(4112))
        {
            if(inSubGrid)
            {
                inSubGrid = false;
                cursorIndex = sectionIndex * 4 + 3;
            } else
            {
                if(cursorIndex % 4 == 0)
                {
                    sectionIndex = cursorIndex / 4;
                    inSubGrid = true;
                } else
                if(cursorIndex % 4 == 0)
                {
                    cursorIndex += 3;
                    snapCursor = true;
                } else
                {
                    cursorIndex--;
                    snapCursor = false;
                }
                DialogManager.reset();
            }
            needRedraw = true;
            return;
        }
        if(Game.keyPressed(8256))
        {
            if(inSubGrid)
            {
                inSubGrid = false;
                cursorIndex = sectionIndex * 4;
            } else
            {
                if((cursorIndex + 1) % 4 == 0)
                {
                    sectionIndex = cursorIndex / 4;
                    inSubGrid = true;
                } else
                if(cursorIndex % 4 == 3)
                {
                    cursorIndex -= 3;
                    snapCursor = true;
                } else
                {
                    cursorIndex++;
                    snapCursor = false;
                }
                DialogManager.reset();
            }
            needRedraw = true;
            return;
        }
        if(Game.keyPressed(33024))
        {
            if(mode == 39)
            {
                subCursor++;
                subCursor = subCursor > 1 ? 0 : subCursor;
            } else
            if(inSubGrid)
            {
                sectionIndex++;
                sectionIndex = sectionIndex > 3 ? 0 : sectionIndex;
            } else
            {
                if(cursorIndex / 4 == 3)
                {
                    cursorIndex -= 12;
                    snapCursor = true;
                } else
                {
                    cursorIndex += 4;
                    snapCursor = false;
                }
                DialogManager.reset();
            }
            needRedraw = true;
            return;
        }
        if(Game.keyPressed(16388))
        {
            if(mode == 39)
            {
                subCursor--;
                subCursor = subCursor < 0 ? 1 : subCursor;
            } else
            if(inSubGrid)
            {
                sectionIndex--;
                sectionIndex = sectionIndex < 0 ? 3 : sectionIndex;
            } else
            {
                if(cursorIndex / 4 == 0)
                {
                    if(wrapAround)
                    {
                        cursorIndex += 12;
                    } else
                    {
                        cursorIndex = -1;
                        panelOpen = false;
                    }
                    snapCursor = true;
                } else
                {
                    cursorIndex -= 4;
                    snapCursor = false;
                }
                DialogManager.reset();
            }
            needRedraw = true;
            return;
        }
        // Accepting in the grid jumps to the side column of the cursor's row. Accepting in the
        // side column opens mode 39, where choice 0 sets talents[row][4] to 1.
        if(!Game.keyPressed(131072) && !Game.keyPressed(65568))
        {
            if(Game.keyPressed(262144))
            {
                if(mode == 39)
                {
                    mode = 0;
                    return;
                }
                panelOpen = false;
                cursorIndex = -1;
                DialogManager.reset();
                needRedraw = true;
            }
            return;
        }
        // optionCount is cleared on any accept.
        optionCount = 0;
        if(mode == 39)
        {
            if(subCursor == 0)
            {
                Item.talents[sectionIndex][4] = 1;
                mode = 0;
                return;
            }
            mode = 0;
            return;
        }
        if(!inSubGrid)
        {
            inSubGrid = true;
            sectionIndex = cursorIndex / 4;
            return;
        }
        // The side entry only opens its prompt while the flag is not yet set to 1.
        if(Item.talents[sectionIndex][4] == 1)
            return;
        mode = 39;
    }

    private void drawShopPage(Graphics graphics)
    {
        // Draws the shop page and, while prices are shown, runs the shop's input from here, during
        // paint.
        drawSubPage(graphics);
        if(priceShown)
            handleShopInput();
    }

    private void drawShopGrid(Graphics graphics, int x, int y)
    {
        // Draws goods icons for the 24 visible cells, with the same paging as drawBagGrid; indexes
        // outside itemList leave their cell empty.
        int start = 0;
        int row = cursorIndex / 6;
        if(row > 3)
        {
            row -= 3;
            start = row * 6;
        }
        int index = start;
        for(int cell = 0; cell < 24; cell++)
        {
            if(index < itemList.length && index > -1)
            {
                short code = itemList[index];
                int cellX = x + (cell % 6) * 19;
                int cellY = y + (cell / 6) * 19;
                gameRenderer.drawItemIcon(graphics, Item.graphicOf(code / 1000, code % 1000), cellX, cellY, code / 1000);
            }
            index++;
        }
    }

    private void drawSubPage(Graphics graphics)
    {
        // Shop page body. In shop context it has a header and a smaller tip area. Tab 1 shows the
        // hero's bag with sale tooltips and other tabs show the goods grid; then come the gold
        // line, the discount badge, the popup and the mode 9 or mode 10 quantity box.
        DialogManager.fillBox(graphics, 98, 107, 119, 81, 10992295, 10992295);
        int tipY;
        int tipHeight;
        if(priceShown)
        {
            DialogManager.fillBox(graphics, 130, 91, 61, 15, 655364, 14345392);
            if(!panelOpen && Game.frameCount % 3 == 0)
            {
                if(blinkFrame > 1)
                    blinkFrame = 0;
                else
                    blinkFrame++;
            }
            tipY = 39;
            tipHeight = 48;
        } else
        {
            tipY = 47;
            tipHeight = 56;
        }
        DialogManager.fillBox(graphics, 98, tipY, 127, tipHeight, 0, 13682879);
        Animation.resetClip(graphics);
        if(tabIndex == 1)
        {
            if(priceShown)
                painter.drawLabel(graphics, 18, 160, 93, 0, 17);
            drawBagSlots(graphics, 101, 110);
            mainScroller.draw(graphics, 224, 109, cursorIndex / 6);
            drawShopCursor(graphics, 101, 110);
            // The bag tooltip is built once per change, and only for an occupied hovered slot.
            if(panelOpen && hoverItemIndex != -1 && Game.hero.getBagItem(hoverItemIndex) != null && needRedraw)
            {
                needRedraw = false;
                drawItemTooltip(Game.hero.getBagItem(hoverItemIndex), 103, tipY + 5, 117, tipHeight - 10);
            }
        } else
        {
            if(priceShown)
                painter.drawLabel(graphics, 17, 160, 93, 0, 17);
            for(int row = 0; row < 4; row++)
            {
                for(int col = 0; col < 6; col++)
                    DialogManager.fillBox(graphics, 101 + 19 * col, 110 + 19 * row, 18, 18, 0, 13682879);
            }

            drawShopGrid(graphics, 102, 111);
            mainScroller.draw(graphics, 224, 109, cursorIndex / 6);
            drawShopCursor(graphics, 101, 110);
            if(panelOpen)
                updateShopTip(103, tipY + 5, 117, tipHeight - 10);
        }
        if(priceShown)
        {
            // The page counter shows 2 on the bag tab and 1 on the goods tab, beside a fixed 2.
            painter.drawNumber(graphics, tabIndex == 1 ? 2 : 1, 102, 95, 0, 1);
            painter.drawNumber(graphics, 2, 102, 95, 0, 2);
        }
        // With focus on the header, an empty tip replaces the last tooltip.
        if(!panelOpen && !messageActive && needRedraw)
        {
            needRedraw = false;
            String s = new String();
            if(priceShown)
                s = "";
            else
            if(tabIndex == 4)
                s = "";
            DialogManager.setTip(null, s, 103, tipY + 5, 117, tipHeight - 10, 0, false);
        }
        painter.drawTip(graphics);
        DialogManager.fillBox(graphics, 147, 189, 67, 9, 13682879, 10788727);
        painter.drawNumber(graphics, Game.hero.gold, 211, 190, 2, 1);
        painter.drawCoin(graphics, 132, 188);
        if(messageActive)
            return;
        // The discount badge shows while the cursor is on the first goods cell or on the header.
        if(cursorIndex < 1 && !messageActive && tabIndex != 1)
            drawDiscountBadge(graphics);
        drawOptionPopup(graphics);
        if(mode == 9)
        {
            drawQuantityBox(graphics, 9, sellQty, new int[] {23, 22}, yesSelected ? 0 : 1);
            return;
        }
        if(mode == 10)
            drawQuantityBox(graphics, 10, buyQty, new int[] {23, 22}, yesSelected ? 0 : 1);
    }

    private void enterBattleMenu()
    {
        // Called on each tick while Game.deputyMenuOpen is set. The first call puts focus on
        // deputy cell 0 and clears the sub-cursors; each call then passes input to the boss view
        // or to the grid.
        if(!panelOpen)
        {
            panelOpen = true;
            mode = 0;
            subCursor = -1;
            needRedraw = true;
            sectionIndex = -1;
            cursorIndex = 0;
            busy = false;
            altCursor = -1;
        }
        if(bossMode)
        {
            handleBossInput();
            return;
        }
        handleGeneralInput();
    }

    private void handleBossInput()
    {
        // Boss-view input; the list comes from setOptions(50) on each frame. 16388 and 33024 move
        // through the rows with wrap, or toggle yes/no while the cost box is open.
        if(!Game.keyPressed(131072) && !Game.keyPressed(65568))
        {
            if(Game.keyPressed(262144))
            {
                if(subCursor > -1)
                    subCursor = -1;
                if(mode >= 1)
                {
                    subCursor = -1;
                    optionCount = 0;
                    mode = 0;
                } else
                {
                    Game.menuOpen = false;
                    Game.paused = false;
                    menuTab = 0;
                    tabIndex = 0;
                    Game.deputyMenuOpen = false;
                    Game.overlay = null;
                    needRedraw = false;
                    optionCount = 0;
                    bossMode = false;
                    panelOpen = false;
                    cursorIndex = -1;
                    DialogManager.reset();
                }
            } else
            if(Game.keyPressed(16388))
            {
                if(subCursor == -1)
                    cursorIndex = --cursorIndex < 0 ? optionCount - 1 : cursorIndex;
                else
                    subCursor = subCursor == 1 ? 0 : 1;
            } else
            if(Game.keyPressed(33024))
            {
                if(subCursor == -1)
                    cursorIndex = ++cursorIndex > optionCount - 1 ? 0 : cursorIndex;
                else
                    subCursor = subCursor == 1 ? 0 : 1;
            }
        } else
        if(mode == 0 && cursorIndex != 1)
        {
            if(cursorIndex < 0)
                return;
            mode = optionTable[cursorIndex][1];
            if(mode == 34)
            {
                if(Hero.getActiveIndex() > -1)
                    Deputy.handleSlotAction(1, Hero.getActiveIndex());
                Game.menuOpen = false;
                Game.paused = false;
                menuTab = 0;
                subCursor = -1;
                tabIndex = 0;
                Game.deputyMenuOpen = false;
                needRedraw = false;
                bossMode = false;
                Game.overlay = null;
                panelOpen = false;
                cursorIndex = -1;
                optionCount = 0;
                mode = 0;
                DialogManager.reset();
            } else
            if(mode == 0)
            {
                Game.menuOpen = false;
                Game.paused = false;
                menuTab = 0;
                subCursor = -1;
                tabIndex = 0;
                Game.deputyMenuOpen = false;
                needRedraw = false;
                bossMode = false;
                Game.overlay = null;
                panelOpen = false;
                cursorIndex = -1;
                optionCount = 0;
                mode = 0;
                DialogManager.reset();
            } else
            if(mode == 38)
            {
                bossMode = false;
                subCursor = -1;
                optionCount = 0;
                cursorIndex = 0;
                mode = 0;
            }
        } else
        if(mode != 0)
        {
            if(subCursor == 0)
            {
                if(Deputy.honor >= 100)
                {
                    Game.toast("\u526f\u5c06\u5df2\u5347\u7ea7\uff01", 1, 0);
                    Deputy.handleSlotAction(3, Deputy.fightSlot);
                    Deputy.reduceHonor();
                } else
                {
                    Game.toast("\u6218\u9b42\u4e0d\u591f\uff01", 1, 0);
                    ShopDialog.openSoulShop();
                }
            }
            optionCount = 0;
            subCursor = -1;
            mode = 0;
        } else
        {
            mode = optionTable[cursorIndex][1];
            if(mode == 0)
            {
                Game.menuOpen = false;
                Game.paused = false;
                menuTab = 0;
                subCursor = -1;
                Game.deputyMenuOpen = false;
                needRedraw = false;
                bossMode = false;
                Game.overlay = null;
                panelOpen = false;
                cursorIndex = -1;
                optionCount = 0;
                mode = 0;
                DialogManager.reset();
            } else
            {
                subCursor++;
            }
        }
        // yesSelected follows subCursor 0, so the cost box highlights yes.
        yesSelected = subCursor == 0;
    }

    private void drawBattlePage(Graphics graphics)
    {
        // Boss view: the option list, the active deputy's portrait when one exists, the values of
        // Deputy.fightSlot, and the cost box in mode 36. Otherwise the 3 by 3 deputy page is drawn
        // in the wide frame.
        if(bossMode)
        {
            setOptions(50);
            drawWideFrame(graphics, 72, 18, 176, 204);
            DialogManager.fillBox(graphics, 92, 146, 130, 55, 10992295, 10992295);
            int badgeOrder[] = {1, 2, 9, 7, 11, 13, 15, 12, 8};
            if(Hero.getActiveIndex() > -1)
            {
                DialogManager.fillBox(graphics, 88, 38, 80, 100, 0, 10992295);
                Animation.clip(graphics, 89, 39, 78, 98);
                Game.drawPortraitImage(graphics, 72, 38, 0, 20);
            }
            if(cursorIndex > -1)
                painter.drawFrameIcon(graphics, 182, 40 + 24 * cursorIndex, 1, 0, false, false);
            for(int i = 0; i < optionCount; i++)
                painter.drawLabel(graphics, optionTable[i][0], 190, 46 + i * 24, 0, 20);

            painter.drawLabel(graphics, 0, 102, 155, 0, 20);
            painter.drawNumber(graphics, Deputy.slotState[Deputy.fightSlot][1], 147, 157, 0, 1);
            painter.drawLabel(graphics, 1, 102, 180, 0, 20);
            painter.drawNumber(graphics, Deputy.stats[Deputy.fightSlot][0], 147, 182, 0, 1);
            painter.drawLabel(graphics, 3, 172, 150, 0, 20);
            painter.drawNumber(graphics, Deputy.stats[Deputy.fightSlot][1], 217, 152, 0, 1);
            painter.drawLabel(graphics, 97, 172, 168, 0, 20);
            painter.drawNumber(graphics, Deputy.stats[Deputy.fightSlot][2], 217, 170, 0, 1);
            painter.drawLabel(graphics, 94, 172, 186, 0, 20);
            painter.drawNumber(graphics, Deputy.stats[Deputy.fightSlot][3], 217, 188, 0, 1);
            if(subCursor > -1 && mode == 36)
                drawCostBox(graphics, 36, sellQty, new int[] {23, 22}, yesSelected ? 0 : 1);
        } else
        {
            drawWideFrame(graphics, 72, 18, 176, 204);
            drawDeputyPage(graphics);
        }
    }

    private void drawDeputyPage(Graphics graphics)
    {
        // Draws the deputy tooltip, the 3 by 3 grid with a badge for each state, the cursor with
        // its state's popup, and the mode 35 or mode 36 cost box.
        if(!panelOpen && !messageActive && needRedraw)
        {
            needRedraw = false;
            String s = new String();
            if(priceShown)
                s = "";
            DialogManager.setTip(null, s, 98, 147, 114, 49, 0, false);
        }
        if(panelOpen && Deputy.slotState[cursorIndex][0] != 0)
            updateDeputyTip(93, 142, 124, 59);
        else
            DialogManager.reset();
        DialogManager.fillBox(graphics, 93, 142, 124, 59, 0, 13682879);
        painter.drawTip(graphics);
        int next = 0;
        Animation.resetClip(graphics);
        // deputy state: 0 not owned, 1 idle, 2 away, 3 resting, 4 and 5 marked with a badge
        for(int row = 0; row < 3; row++)
        {
            for(int col = 0; col < 3; col++)
            {
                DialogManager.fillBox(graphics, 97 + col * 44, 47 + row * 31, 29, 28, 0, 4917517);
                graphics.setColor(16711680);
                // next advances once per cell in every handled state, so cell n always reads
                // Deputy.slotState[n].
                if(Deputy.slotState[next][0] == 0)
                {
                    next++;
                    Game.drawFrame(graphics, gameRenderer.deputyIcons, spriteOrderA[spriteOrderA.length - 1], 97 + col * 44 + 1, 47 + row * 31 + 1, 28);
                } else
                if(Deputy.slotState[next][0] == 3)
                {
                    Game.drawFrame(graphics, gameRenderer.deputyIcons, spriteOrderA[next++], 97 + col * 44 + 1, 47 + row * 31 + 1, 28);
                    painter.drawFrameIcon(graphics, 97 + col * 44 + 17, 47 + row * 31 + 3, 3, 10, false, false);
                } else
                if(Deputy.slotState[next][0] == 2)
                {
                    int awayFrames[] = new int[9];
                    awayFrames[7] = 0;
                    awayFrames[6] = 1;
                    awayFrames[3] = 2;
                    Game.drawFrame(graphics, gameRenderer.deputyIconsAway, awayFrames[spriteOrderA[next++]], 97 + col * 44 + 1, 47 + row * 31 + 1, 28);
                } else
                if(Deputy.slotState[next][0] == 1)
                {
                    Game.drawFrame(graphics, gameRenderer.deputyIcons, spriteOrderA[next++], 97 + col * 44 + 1, 47 + row * 31 + 1, 28);
                } else
                if(Deputy.slotState[next][0] == 4)
                {
                    Game.drawFrame(graphics, gameRenderer.deputyIcons, spriteOrderA[next++], 97 + col * 44 + 1, 47 + row * 31 + 1, 28);
                    painter.drawFrameIcon(graphics, 97 + col * 44 + 17, 47 + row * 31 + 3, 3, 11, false, false);
                } else
                if(Deputy.slotState[next][0] == 5)
                {
                    Game.drawFrame(graphics, gameRenderer.deputyIcons, spriteOrderA[next++], 97 + col * 44 + 1, 47 + row * 31 + 1, 28);
                    painter.drawFrameIcon(graphics, 97 + col * 44 + 17, 47 + row * 31 + 3, 3, 9, false, false);
                }
            }
        }

        if(cursorIndex > -1)
        {
            drawDeputyCursor(graphics, 97, 47, 29, 28);
            if(subCursor > -1)
            {
                // The popup rows follow the cell's state: state 1 gives kind 18, 2 gives kind 17,
                // 5 gives kind 51 and 4 gives kind 52. Other states keep the previous rows.
                if(Deputy.slotState[cursorIndex][0] == 1)
                    setOptions(18);
                else
                if(Deputy.slotState[cursorIndex][0] == 2)
                    setOptions(17);
                else
                if(Deputy.slotState[cursorIndex][0] == 5)
                    setOptions(51);
                else
                if(Deputy.slotState[cursorIndex][0] == 4)
                    setOptions(52);
                drawOptionPopup(graphics);
            }
        }
        if(altCursor > -1 && mode == 36)
        {
            drawCostBox(graphics, 36, sellQty, new int[] {23, 22}, yesSelected ? 0 : 1);
            return;
        }
        if(subCursor > -1 && mode == 35)
            drawCostBox(graphics, 35, sellQty, new int[] {23, 22}, yesSelected ? 0 : 1);
    }

    private void handleGeneralInput()
    {
        // Deputy grid input. 4112 and 8256 move within a row of three, with wrap. 16388 and 33024
        // move between rows. Accepting opens the popup for an available deputy and then runs the
        // chosen row's mode.
        if(busy)
            return;
        if(!Game.keyPressed(131072) && !Game.keyPressed(65568))
        {
            if(Game.keyPressed(262144))
            {
                if(mode == 0)
                {
                    Game.menuOpen = false;
                    Game.paused = false;
                    menuTab = 0;
                    tabIndex = 0;
                    optionCount = 0;
                    Game.deputyMenuOpen = false;
                    needRedraw = false;
                    bossMode = false;
                    subCursor = -1;
                    altCursor = -1;
                    DialogManager.reset();
                    System.gc();
                    Game.delay(100);
                    panelOpen = false;
                    cursorIndex = -1;
                    mode = 0;
                } else
                {
                    mode = 0;
                    subCursor = -1;
                    altCursor = -1;
                }
            } else
            if(Game.keyPressed(4112))
            {
                needRedraw = true;
                if(mode == 0)
                {
                    // Example: cell 3, in column 0, goes to 5, and cell 4 goes to 3.
                    if(cursorIndex % 3 > 0)
                        cursorIndex--;
                    else
                        cursorIndex += 2;
                }
            } else
            if(Game.keyPressed(8256))
            {
                needRedraw = true;
                if(mode == 0)
                {
                    if((cursorIndex + 1) % 3 != 0)
                        cursorIndex++;
                    else
                        cursorIndex -= 2;
                }
            } else
            if(Game.keyPressed(16388))
            {
                // In mode 1 these keys move the popup row, with wrap.
                if(mode == 1)
                {
                    subCursor = --subCursor < 0 ? optionCount - 1 : subCursor;
                } else
                if(mode != 36 && mode != 35)
                {
                    if(mode == 0)
                    {
                        needRedraw = true;
                        if(cursorIndex > -1)
                            cursorIndex -= 3;
                        // Inside the main menu, moving up from the top row leaves the page;
                        // elsewhere it wraps to the bottom row. Example: cell 1 becomes -2 and
                        // then 7, the same column in the bottom row.
                        if(Game.menuOpen)
                        {
                            needRedraw = true;
                            if(cursorIndex <= -1)
                            {
                                panelOpen = false;
                                cursorIndex = -1;
                            }
                        } else
                        if(cursorIndex <= -1)
                        {
                            cursorIndex += 9;
                        }
                    }
                } else
                if(altCursor > -1)
                {
                    altCursor = altCursor == 0 ? 1 : 0;
                }
            } else
            if(Game.keyPressed(33024))
            {
                if(mode == 1)
                {
                    subCursor = ++subCursor > optionCount - 1 ? 0 : subCursor;
                } else
                if(mode != 36 && mode != 35)
                {
                    if(mode == 0)
                    {
                        needRedraw = true;
                        // Moving down from the bottom row keeps the column: cell 7 becomes 1.
                        if(cursorIndex == -1)
                            cursorIndex = 0;
                        else
                        if(cursorIndex / 3 < 2)
                            cursorIndex += 3;
                        else
                        if(cursorIndex / 3 > 1)
                            cursorIndex %= 3;
                    }
                } else
                if(altCursor > -1)
                {
                    altCursor = altCursor == 0 ? 1 : 0;
                }
            }
        } else
        {
            if(mode == 0)
            {
                // Cells in state 0 or state 3 cannot be opened and only show a message.
                if(Deputy.slotState[cursorIndex][0] == 0)
                {
                    Game.toast("\u672a\u83b7\u5f97\u8be5\u526f\u5c06\uff01", 1, 0);
                } else
                if(Deputy.slotState[cursorIndex][0] == 3)
                {
                    Game.toast("\u8be5\u526f\u5c06\u6682\u79bb\uff01", 1, 0);
                } else
                {
                    subCursor++;
                    mode = 1;
                }
            } else
            {
                mode = optionTable[subCursor][1];
                if(mode == 0)
                {
                    optionCount = 0;
                    subCursor = -1;
                } else
                if(mode == 33)
                {
                    Game.toast("\u526f\u5c06\u5df2\u51fa\u5f81\uff01", 1, 0);
                    Deputy.handleSlotAction(0, cursorIndex);
                    mode = 0;
                    optionCount = 0;
                    subCursor = -1;
                } else
                if(mode == 36)
                {
                    // Modes 36 and 35 take two accepts: the first opens the cost box with yes
                    // highlighted, and the second acts on yes or closes on no. The upgrade
                    // requires at least 100 honor and calls Deputy.reduceHonor; revival spends
                    // 1000 gold. Short funds open a ShopDialog page instead.
                    if(altCursor == 0)
                    {
                        if(Deputy.honor >= 100)
                        {
                            Game.toast("\u526f\u5c06\u5df2\u5347\u7ea7\uff01", 1, 0);
                            Deputy.handleSlotAction(3, cursorIndex);
                            Deputy.reduceHonor();
                        } else
                        {
                            Game.toast("\u6218\u9b42\u4e0d\u591f\uff01", 1, 0);
                            ShopDialog.openSoulShop();
                        }
                        mode = 0;
                        optionCount = 0;
                        altCursor = -1;
                        subCursor = -1;
                        snapCursor = true;
                    } else
                    if(altCursor < 0)
                    {
                        altCursor = 0;
                    } else
                    {
                        mode = 0;
                        optionCount = 0;
                        subCursor = -1;
                        altCursor = -1;
                        snapCursor = true;
                    }
                } else
                if(mode == 34)
                {
                    Game.toast("\u526f\u5c06\u5df2\u56de\u8425\uff01", 1, 0);
                    Deputy.handleSlotAction(1, cursorIndex);
                    mode = 0;
                    optionCount = 0;
                    subCursor = -1;
                } else
                if(mode == 35)
                {
                    if(altCursor == 0)
                    {
                        if(playerData.gold >= 1000)
                        {
                            Game.toast("\u526f\u5c06\u5df2\u590d\u6d3b\uff01", 1, 0);
                            Deputy.handleSlotAction(2, cursorIndex);
                            playerData.spendGold(1000);
                        } else
                        {
                            Game.toast("\u91d1\u5e01\u4e0d\u591f\uff01", 1, 0);
                            ShopDialog.openInstant();
                        }
                        mode = 0;
                        optionCount = 0;
                        altCursor = -1;
                        subCursor = -1;
                        snapCursor = true;
                    } else
                    if(altCursor < 0)
                    {
                        altCursor = 0;
                    } else
                    {
                        mode = 0;
                        optionCount = 0;
                        subCursor = -1;
                        altCursor = -1;
                        snapCursor = true;
                    }
                } else
                {
                    if(mode == 32)
                    {
                        // Mode 32 records the cell as Deputy.activeSlot before opening its offer.
                        Deputy.activeSlot = (byte)cursorIndex;
                        ShopDialog.openDeputyOffer(cursorIndex);
                    }
                    mode = 0;
                    subCursor = -1;
                }
            }
            // The cell that was acted on is remembered in slotIndex and selectedSlot, and the
            // tooltip is rebuilt.
            if(cursorIndex > -1)
            {
                slotIndex = cursorIndex;
                selectedSlot = cursorIndex;
                needRedraw = true;
            }
        }
        // yesSelected follows the cost box choice, altCursor 0.
        yesSelected = altCursor == 0;
    }
}
