/*
 * Runs a modal dialog that sells game goods for paid text messages. Each open method sets
 * actionType and a menuState, then hands control to Game.enterDialog. Each frame, tickDialog
 * builds the popup for the current state once per needsRedraw, fires a pending send after a short
 * wait, and passes keys to handleInput. A confirmed send is counted in sendCounts, and the reward
 * is granted once the count reaches the action's entry in sendLimits. All state is static, so a
 * second open call overwrites the first one's action and state.
 */
import javax.microedition.lcdui.Graphics;

public final class ShopDialog {

    // 状态
    private static int menuState;
    /**
     * Selects the offer, and -1 means none. It indexes sendLimits and sendCounts, and values 19 to
     * 22 are notice screens that only checkUnlock sets.
     */
    private static int actionType = -1;
    /**
     * Every open method sets this except selectItem, and every exit helper clears it.
     */
    public static boolean active = false;
    private static String messageText;
    /**
     * Set by some open methods so that the back key closes the dialog instead of returning to the
     * item list; only cancelDialog and finishWithRefresh clear it.
     */
    public static boolean requireConfirm = false;

    // 发送状态
    public static int sendStatus;
    /**
     * Ticks since beginSending reset it to 0. tickDialog sends once this exceeds 1: the counts go
     * 0 and 1 on the first two ticks, and the third tick sees 2 and sends.
     */
    public static int waitTicks = 0;
    /**
     * sendSms clears it and confirmSend sets it to 1.
     */
    public static int sendConfirmed = 0;
    public static boolean enabled = false;

    /**
     * A popup is rebuilt only while this is true; tickDialog clears it right after building, so
     * each state change must set it again to refresh the text.
     */
    public static boolean needsRedraw = true;

    // 图标id
    public static final int[] labelIds = {30, 31, 32, 16, 33, 34, 35, 36, 37};

    /**
     * The entries shown in the state 1 option list.
     */
    public static final String[] itemNames = {"2万银两", "至尊套装", "1千战魂", "双倍经验", "超级强化石大礼包"};

    /**
     * Encoded as major * 1000 + minor, so 1014 splits into 1 and 14. buildHeroInfo sets it and
     * placeHero reads it.
     */
    public static int itemId;
    /**
     * -1 means an empty socket. buildHeroInfo always sets -1 before it reads this.
     */
    public static int extraItemId;
    /**
     * The box from openHeroItem, which placeHero marks as claimed and clears.
     */
    public static Box selectedHero;

    // 每种商品需发送的短信条数及已发送条数
    public static final byte[] sendLimits = {1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 2, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1};
    /**
     * Messages already sent per action. incrementSendCount caps each entry at its limit, and
     * onButtonPress sets it back to 0 when it grants the reward.
     */
    public static byte[] sendCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Stage arguments for action 9: restoreSlotA loads slotA after the reward, restoreSlotB loads
     * slotB on the back key.
     */
    public static int slotA, slotB;
    /**
     * Set by initConfig and passed by tickDialog to sendSms.
     */
    public static String smsCommand;
    public static String serviceNumber;

    // ======================== 入口 ========================

    public static void openWelcome() {
        // Opens the item list in state 1 rather than a single offer.
        needsRedraw = true;
        active = true;
        actionType = 0;
        setState(1);
        Game.enterDialog();
    }

    /**
     * Action 8: after the reward, handleBack calls resetToMain to respawn the player; the back key
     * calls showHint instead.
     */
    public static void openRevive() {
        needsRedraw = true;
        active = true;
        actionType = 8;
        setState(3);
        Game.enterDialog();
    }

    public static void openSlotPicker(int slotA, int slotB) {
        // Stored before opening action 9, whose limit of 2 means two messages before the reward.
        ShopDialog.slotA = slotA;
        ShopDialog.slotB = slotB;
        needsRedraw = true;
        active = true;
        actionType = 9;
        setState(3);
        Game.enterDialog();
    }

    // 3 为吕布, 其余为诸葛亮
    public static void openDeputyOffer(int deputy) {
        needsRedraw = true;
        active = true;
        // Both deputy offers share one reward branch in onButtonPress and the same cancelPurchase
        // exit.
        if (deputy == 3) {
            actionType = 5;
        } else {
            actionType = 16;
        }
        setState(3);
        Game.enterDialog();
    }

    public static void openDoubleExp() {
        needsRedraw = true;
        active = true;
        // Uses action 4, which buildPurchaseText describes as three strengthening stones and
        // onButtonPress grants through grantEnhanceStones.
        requireConfirm = true;
        actionType = 4;
        setState(3);
        Game.enterDialog();
    }

    public static void openGemSocket() {
        needsRedraw = true;
        active = true;
        requireConfirm = true;
        actionType = 17;
        setState(3);
        Game.enterDialog();
    }

    public static void openInstant() {
        needsRedraw = true;
        active = true;
        // Action 0 with requireConfirm, so the back key closes the whole dialog instead of showing
        // the list.
        requireConfirm = true;
        actionType = 0;
        setState(3);
        Game.enterDialog();
    }

    public static void openDiscount() {
        needsRedraw = true;
        active = true;
        requireConfirm = true;
        actionType = 18;
        setState(3);
        Game.enterDialog();
    }

    public static void openChestSkill() {
        needsRedraw = true;
        active = true;
        actionType = 23;
        setState(3);
        Game.enterDialog();
    }

    public static void openSoulShop() {
        needsRedraw = true;
        active = true;
        actionType = 2;
        setState(3);
        Game.enterDialog();
    }

    public static void openHeroItem(Box box, int index) {
        // Indexes 0 to 5 map to actions 10 to 15; any other index leaves actionType as it was.
        if (index == 0) {
            actionType = 10;
        } else if (index == 1) {
            actionType = 11;
        } else if (index == 2) {
            actionType = 12;
        } else if (index == 3) {
            actionType = 13;
        } else if (index == 4) {
            actionType = 14;
        } else if (index == 5) {
            actionType = 15;
        }
        selectedHero = box;
        needsRedraw = true;
        active = true;
        requireConfirm = true;
        setState(3);
        Game.enterDialog();
    }

    public static void selectItem(int type) {
        needsRedraw = true;
        // Moves to the purchase popup (state 2); checkUnlock may then replace the action with a
        // notice (19 to 22) in state 5.
        actionType = type;
        setState(2);
        checkUnlock();
    }

    // ======================== 渲染 ========================

    public static void paintScene(Graphics g) {
        // 背景
        Animation.paintBackground(g);
        // Draws the frame across the full 320 by 240 area before the key labels.
        Game.dialogManager.drawFrame(g, 2, 0, 0, 320, 240, 2653542);
        Game.dialogManager.drawTip(g);
        paintItems(g);
    }

    public static void tickDialog() {
        // States 2, 3 and 5 show the purchase text, states 4 and 8 the send result, and state 9
        // the prompt for the next message.
        if (menuState == 1) {
            if (needsRedraw) {
                needsRedraw = false;
                DialogManager.showOptionList("<道具商店>", itemNames, actionType, 0);
            }
        } else if (menuState == 2 || menuState == 5) {
            if (needsRedraw) {
                needsRedraw = false;
                DialogManager.showCenteredPopup(buildPurchaseText(), 300, 220, 0, true);
            }
        } else if (menuState == 3) {
            if (needsRedraw) {
                needsRedraw = false;
                DialogManager.showCenteredPopup(buildPurchaseText(), 300, 220, 0, true);
            }
        } else if (menuState == 4 || menuState == 8) {
            if (needsRedraw) {
                needsRedraw = false;
                DialogManager.showCenteredPopup(buildSendingText(), 300, 220, 0, false);
            }
        } else if (menuState == 9) {
            if (needsRedraw) {
                needsRedraw = false;
                DialogManager.showCenteredPopup(buildSendProgressText(), 300, 220, 0, false);
            }
        }

        // A pending send runs here, so the message goes out on a frame after the sending popup has
        // been shown.
        if (sendStatus == -1) {
            if (waitTicks > 1) {
                sendSms(smsCommand);
            }
            waitTicks++;
        }
        // Input runs after rendering, so a state change made here shows on the next tick.
        handleInput();
    }

    private static void paintItems(Graphics g) {
        // Draws the key labels for each state. In state 4 with sendStatus -1 nothing is drawn,
        // which matches handleInput ignoring keys while a send is pending.
        switch (menuState) {
            case 1:
                drawLabel(g, labelIds[0], 36);
                drawLabel(g, labelIds[2], 40);
                break;
            case 2:
                drawLabel(g, labelIds[1], 36);
                drawLabel(g, labelIds[3], 40);
                break;
            case 3:
                drawLabel(g, labelIds[4], 36);
                drawLabel(g, labelIds[5], 40);
                break;
            case 4:
                if (sendStatus == -3) {
                    drawLabel(g, labelIds[6], 36);
                    drawLabel(g, labelIds[3], 40);
                    break;
                }
                if (sendStatus == -2) {
                    drawLabel(g, labelIds[2], 40);
                    break;
                }
                break;
            case 5:
                drawLabel(g, labelIds[2], 40);
                break;
            case 6:
                drawLabel(g, labelIds[7], 36);
                drawLabel(g, labelIds[2], 40);
                break;
            case 7:
                drawLabel(g, labelIds[7], 36);
                drawLabel(g, labelIds[8], 40);
                break;
            case 8:
                drawLabel(g, labelIds[2], 40);
                break;
            case 9:
                drawLabel(g, labelIds[1], 36);
                drawLabel(g, labelIds[3], 40);
                break;
        }
    }

    // ======================== 导航 ========================

    private static void setState(int newState) {
        // Every state change also asks Game to repaint.
        menuState = newState;
        Game.requestRepaint();
    }

    private static void drawLabel(Graphics g, int labelId, int anchor) {
        Game.dialogManager.drawAlignedChars(g, Game.getTextChars(labelId), 1, 5, 5, 310, 230, anchor, true);
    }

    // ======================== 输入处理 ========================

    private static void handleInput() {
        // In states 2, 3 and 9 the 131072 key starts sending and the 262144 key takes the back
        // path.
        switch (menuState) {
            case 1:
                return;
            case 2:
                if (Game.isKeyPressed(131072)) {
                    beginSending();
                    return;
                }
                if (!Game.isKeyPressed(262144)) {
                    return;
                }
                needsRedraw = true;
                setState(1);
                return;
            case 3:
            case 9:
                if (Game.isKeyPressed(131072)) {
                    beginSending();
                    return;
                }
                if (!Game.isKeyPressed(262144)) {
                    return;
                }
                // The order matters: the actionType checks come before requireConfirm, so action 2
                // always ends in finishWithRefresh, even when chosen from the list.
                if (actionType == 9) {
                    restoreSlotB();
                    return;
                }
                if (actionType == 8) {
                    showHint();
                    return;
                }
                if (actionType == 23) {
                    cancelDialog();
                    return;
                }
                if (actionType == 2) {
                    finishWithRefresh();
                    return;
                }
                if (actionType == 5 || actionType == 16) {
                    cancelPurchase();
                    return;
                }
                if (requireConfirm) {
                    cancelDialog();
                    return;
                }
                if (isHeroAction(actionType)) {
                    cancelDialog();
                    return;
                }
                needsRedraw = true;
                setState(1);
                return;
            case 4:
                // After a failed send, the same keys allow a retry or a back path matching state
                // 3.
                if (sendStatus == -3) {
                    if (Game.isKeyPressed(131072)) {
                        beginSending();
                        return;
                    }
                    if (!Game.isKeyPressed(262144)) {
                        return;
                    }
                    if (actionType == 9) {
                        restoreSlotB();
                        return;
                    }
                    if (actionType == 8) {
                        showHint();
                        return;
                    }
                    if (actionType == 23) {
                        cancelDialog();
                        return;
                    }
                    if (actionType == 2) {
                        finishWithRefresh();
                        return;
                    }
                    if (requireConfirm) {
                        cancelDialog();
                        return;
                    }
                    if (isHeroAction(actionType)) {
                        cancelDialog();
                        return;
                    }
                    needsRedraw = true;
                    setState(1);
                    return;
                }
                // Keys are ignored while the send is pending.
                if (sendStatus == -1) {
                    return;
                }
                // Reached when sendStatus is -2, where any key not consumed above moves on to the
                // next message or to the reward.
                onButtonPress();
                return;
            case 5:
                // Dismissing a notice returns to the item list with action 0.
                if (Game.isConfirmed()) {
                    needsRedraw = true;
                    actionType = 0;
                    setState(1);
                    return;
                }
                return;
            case 8:
                if (Game.isConfirmed()) {
                    // State 8 shows success after the reward, and confirming it leaves through the
                    // exit that handleBack picks.
                    handleBack();
                    return;
                }
                return;
            default:
                return;
        }
    }

    private static boolean isHeroAction(int type) {
        // Covers 10 to 14 but not 15, although handleBack treats 15 like the others.
        return type == 10 || type == 11 || type == 12 || type == 13 || type == 14;
    }

    // ======================== 商品描述 ========================

    private static String buildHeroInfo(int type) {
        // Defaults apply when type is not 10 to 14: item 1014, split as major 1 and minor 14.
        itemId = 1014;
        extraItemId = -1;
        String desc = "";
        int mid = 1;
        int sid = 14;
        String color = "`cffb128";

        if (type == 10) {
            itemId = 1014;
            // Splits the code into major and minor ids, e.g. 1015 into 1 and 15.
            mid = itemId / 1000;
            sid = itemId % 1000;
            desc = color + "`sH" + Item.getName(mid, sid) + "(+8)" + "`d";
        } else if (type == 11) {
            itemId = 1015;
            mid = itemId / 1000;
            sid = itemId % 1000;
            desc = color + "`sH" + Item.getName(mid, sid) + "(+8)" + "`d";
        } else if (type == 12) {
            itemId = 1016;
            mid = itemId / 1000;
            sid = itemId % 1000;
            desc = color + "`sH" + Item.getName(mid, sid) + "(+8)" + "`d";
        } else if (type == 13) {
            itemId = 1017;
            mid = itemId / 1000;
            sid = itemId % 1000;

            desc = color + "`sH" + Item.getName(mid, sid) + "(+8)" + "`d";
            // Type 13 adds a second description line under the name.
            desc += color + "\n`sH<天地间无敌的华丽双刃>";
        } else if (type == 14) {
            itemId = 1018;
            mid = itemId / 1000;
            sid = itemId % 1000;
            desc = color + "`sH" + Item.getName(mid, sid) + "(+8)" + "`d";
        }

        color = "`cff00c6";
        // Each stat shows its base value plus plusBonus at level 8, the same level placeHero
        // grants.
        short attrCount = Item.statCountOf(mid, sid);
        for (int i = 0; i < attrCount; i++) {
            short attrValue = Item.statValueOf(mid, sid, i);
            int lvAdd = Item.plusBonus(Item.statTypeOf(mid, sid, i), mid, Item.gradeOf(mid, sid), 8);
            desc += color + "\n`sH" + ForgeScreen.statName(Item.statTypeOf(mid, sid, i)) + ":" + (attrValue + lvAdd) + "`d";
        }
        desc += "\n`sH凹槽:";
        // extraItemId is set to -1 at the top of this method, so only the empty branch runs.
        if (extraItemId == -1) {
            desc += "空`d";
        } else {
            desc += "(" + Item.nameOf(extraItemId) + ")";
            int emid = extraItemId / 1000;
            int esid = extraItemId % 1000;
            desc += Item.infoOf(emid, esid) + "`d";
        }

        return desc;
    }

    private static String buildPurchaseText() {
        // Offers are built as header, description and fee text. Notices 19 to 22 carry no fee
        // text, and an action with no branch yields an empty string.
        messageText = "";
        String color = "`c9de32e";

        if (actionType == 0) {
            messageText = buildHeader() + color + "`sH立即获得2万两\n`d";
            messageText += buildFeeText(actionType);
        } else if (actionType == 1) {
            messageText = buildHeader() + color + "`sH至尊套装,\n`sH独一无二的极品装备`d";
            messageText += buildFeeText(actionType);
        } else if (actionType == 2) {
            messageText = buildHeader() + color + "`sH立即获得1千战魂\n`sH副将轻松升10级`d";
            messageText += buildFeeText(actionType);
        } else if (actionType == 3) {
            messageText = buildHeader() + color + "`sH获得双倍经验附赠双倍金钱\n`sH快速升级，快速致富\n`sH(购买金钱也会变成双倍哟!)`d";
            messageText += buildFeeText(actionType);
        } else if (actionType == 4) {
            messageText = buildHeader() + color + "`sH获得3颗超级强化石\n`sH100%强化成功率装备的福音!`d";
            messageText += buildFeeText(actionType);
        } else if (actionType == 5) {
            messageText = buildHeader() + color + "`sH激活吕布为副将，天下第一猛将听从调遣!`d";
            messageText += buildFeeText(actionType);
        } else if (actionType == 6) {
            messageText = buildHeader() + color + "`sH苍龙觉醒,连升3级\n`复活并连升5级`d";
            messageText += buildFeeText(actionType);
        } else if (actionType == 7) {
            messageText = buildHeader() + color + "`sH重新配置属性技能点,体验别样游戏乐趣!`d";
            messageText += buildFeeText(actionType);
        } else if (actionType == 8) {
            messageText = buildHeader() + color + "`sH立即原地复活,并连升5级" + "`d";
            messageText += buildFeeText(actionType);
        } else if (actionType == 9) {
            messageText = buildHeader() + color + "`sH是否解救天下第一美女貂蝉,\n`sH从此踏上英雄之路?\n`sH(开启所有关卡)`d" + "`d";
            messageText += buildFeeText(actionType);
        } else if (actionType == 10 || actionType == 11 || actionType == 12 || actionType == 13 || actionType == 14) {
            messageText = buildHeader() + buildHeroInfo(actionType);
            messageText += buildFeeText(actionType);
        } else if (actionType == 16) {
            messageText = buildHeader() + color + "`sH激活诸葛亮为副将，天下第一谋士听从调遣!`d";
            messageText += buildFeeText(actionType);
        } else if (actionType == 17) {
            messageText = buildHeader() + color + "`sH开启功能后,强大宝石任你镶嵌！`d";
            messageText += buildFeeText(actionType);
        } else if (actionType == 18) {
            messageText = buildHeader() + color + "`sH商店内所有物品一律三折\n`sH三折卡实惠多多!`d";
            messageText += buildFeeText(actionType);
        } else if (actionType == 19) {
            messageText = "`cff0000" + "`sH背包空间不足`d";
            messageText += "\n";
            messageText += "\n`sH请空出2个以上足够的空间!`d";
            messageText += "\n";
        } else if (actionType == 20) {
            messageText = "`cff0000" + "`sH背包空间不足`d";
            messageText += "\n";
            messageText += "\n`sH请空出3个以上足够的空间!`d";
            messageText += "\n";
        } else if (actionType == 21) {
            messageText = "`cff0000" + "`sH已开启`d";
            messageText += "\n";
        } else if (actionType == 22) {
            messageText = "`cff0000" + "`sH您等级已达到上限`d";
            messageText += "\n";
        } else if (actionType == 23) {
            messageText = buildHeader() + color + "`sH学习开箱术，所有宝箱任你开`d";
            messageText += buildFeeText(actionType);
        } else if (actionType == 103) {
            messageText = buildHeader() + color + "`sH事半功倍,快速升级\n`sH游戏中开启双倍经验`d";
            messageText += buildFeeText(actionType);
        } else if (actionType == 104) {
            messageText = buildHeader() + color + "`sH获得双倍金钱\n`sH(购买金钱也会变成双倍哟!)`d";
            messageText += buildFeeText(actionType);
        }

        return messageText;
    }

    private static String buildSendingText() {
        // Maps sendStatus -1, -2 and -3 to pending, success and failure text.
        messageText = "";
        String color = "`c9de32e";
        if (sendStatus == -1) {
            messageText = color + "`sH发送中...`d";
            messageText += "\n";
            messageText += "\n`sH请稍候!`d";
            messageText += "\n";
        } else if (sendStatus == -2) {
            messageText = color + "`sH操作成功`d";
            messageText += "\n";
            messageText += "\n`cff0000`sH请注意存档!`d";
            messageText += "\n";
        } else if (sendStatus == -3) {
            messageText = color + "`sH操作失败`d";
            messageText += "\n";
        }
        return messageText;
    }

    private static String buildSendProgressText() {
        byte total = sendLimits[actionType];
        // The next message number: for action 9 (limit 2), after the first send the count is 1, so
        // this shows 2/2.
        int current = sendCounts[actionType] + 1;
        messageText = "";
        String color = "`c9de32e";
        messageText = color + "`sH操作成功`d";
        messageText += "\n";
        messageText += "\n`cff0000`sH继续发送第" + current + "/" + total + "条?";
        return messageText;
    }

    // ======================== 解锁检查 ========================

    private static void checkUnlock() {
        // Replaces the chosen action with a notice in state 5 when it cannot be used now. The suit
        // needs at least 2 free bag slots and the stones need 3, judged by the value compactBag
        // returns.
        if (actionType == 1) {
            int freeSlots = Game.hero.compactBag();
            if (freeSlots < 2) {
                actionType = 19;
                setState(5);
            }
        } else if (actionType == 3) {
            // A double state above 1 counts as already on, matching the value 2 set by
            // enableDoubleExp and enableDoubleGold.
            if (Game.doubleExpState > 1 || Game.doubleMoneyState > 1) {
                actionType = 21;
                setState(5);
            }
        } else if (actionType == 103) {
            if (Game.doubleExpState > 1) {
                actionType = 21;
                setState(5);
            }
        } else if (actionType == 104) {
            if (Game.doubleMoneyState > 1) {
                actionType = 21;
                setState(5);
            }
        } else if (actionType == 4) {
            int freeSlots = Game.hero.compactBag();
            if (freeSlots < 3) {
                actionType = 20;
                setState(5);
            }
        } else if (actionType == 6) {
            // Level 99 is the cap that addLevel also enforces.
            if (Game.hero.charLevel >= 99) {
                actionType = 22;
                setState(5);
            }
        }
    }

    // ======================== 确认/取消 ========================

    private static void onButtonPress() {
        // Runs after each successful send. Below the limit it asks about the next message in state
        // 9; at the limit it resets the count and grants the reward. With limit 1 the first send
        // gives count 1, so the reward comes at once. With limit 2 the first send leads to state
        // 9, and confirming there sends the second.
        if (sendCounts[actionType] < sendLimits[actionType]) {
            needsRedraw = true;
            setState(9);
        } else {
            sendCounts[actionType] = 0;
            needsRedraw = true;
            setState(8);
            switch (actionType) {
                case 0:
                    grantGold();
                    break;
                case 1:
                    grantTwoItems();
                    break;
                case 2:
                    addBonusPoints();
                    break;
                case 3:
                    enableDoubleGold();
                    enableDoubleExp();
                    break;
                case 4:
                    grantEnhanceStones();
                    break;
                case 5:
                case 16:
                    // Changes the active deputy slot only when its first entry is 2, setting it to
                    // 1; any other value is left alone.
                    if (Deputy.slotState[Deputy.activeSlot][0] == 2) {
                        Deputy.slotState[Deputy.activeSlot][0] = 1;
                    }
                    break;
                case 6:
                case 8:
                    addLevel();
                    break;
                case 7:
                    resetAttributes();
                    break;
                case 9:
                    Game.stageLockActive = false;
                    Game.stageLockTimer = 0;
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    placeHero();
                    break;
                case 17:
                    unlockGemSocket();
                    break;
                case 18:
                    unlockCollection();
                    break;
                case 23:
                    unlockChests();
                    break;
                case 103:
                    enableDoubleExp();
                    break;
                case 104:
                    enableDoubleGold();
                    break;
            }
        }
        // Reported after every successful send, whether or not the reward was granted.
        reportEvent();
    }

    private static void handleBack() {
        // Checked in order, and the first match picks the exit: actions 0 and 4 use different
        // exits depending on requireConfirm, and 9 loads slotA.
        if (actionType == 4 && requireConfirm) {
            finishWithRefresh();
            return;
        }
        if (actionType == 0 && requireConfirm) {
            cancelDialog();
            return;
        }
        if (actionType == 9) {
            restoreSlotA();
            return;
        }
        if (actionType == 23) {
            finishWithRefresh();
            return;
        }
        if (actionType == 5) {
            cancelPurchase();
            return;
        }
        if (actionType == 16) {
            cancelPurchase();
            return;
        }
        if (actionType == 8) {
            resetToMain();
            return;
        }
        if (actionType == 17) {
            cancelDialog();
            return;
        }
        if (actionType == 18) {
            cancelDialog();
            return;
        }
        if (actionType == 10 || actionType == 11 || actionType == 12 || actionType == 13 || actionType == 14 || actionType == 15) {
            finishWithRefresh();
        } else {
            needsRedraw = true;
            setState(1);
        }
    }

    // ======================== 奖励方法 ========================

    private static void grantEnhanceStones() {
        // Rechecks bag space and grants nothing if fewer than three slots are free, even though
        // onButtonPress has already reset the count.
        int freeSlots = Game.hero.compactBag();
        if (freeSlots >= 3) {
            Game.hero.addItemSimple(4, 9, 1);
            Game.hero.addItemSimple(4, 9, 1);
            Game.hero.addItemSimple(4, 9, 1);
        }
    }

    private static void grantGold() {
        Game.hero.addGold(20000);
    }

    private static void grantTwoItems() {
        Game.hero.addItemSimple(2, 9, 1);
        Game.hero.addItemSimple(3, 9, 1);
    }

    private static void enableDoubleExp() {
        Game.doubleExpState = 2;
        Game.updateRates();
    }

    private static void enableDoubleGold() {
        Game.doubleMoneyState = 2;
        Game.updateRates();
    }

    private static void addLevel() {
        // Adds five levels and clamps at 99, so 97 gives 102 and then 99. Total experience is then
        // set to what expForLevel returns for the new level.
        Game.hero.charLevel = Game.hero.charLevel + 5;
        if (Game.hero.charLevel >= 99) {
            Game.hero.charLevel = 99;
        }
        Game.hero.levelStats();
        Game.hero.refillHpMp();
        Game.hero.expTotal = Game.hero.expForLevel(Game.hero.charLevel);
    }

    private static void resetAttributes() {
        Game.hero.resetStats();
    }

    private static void placeHero() {
        // Adds the item at level 8 with the socket content, marks the box as claimed and empties
        // its first slot.
        Game.hero.addItemWithExtras(itemId / 1000, itemId % 1000, 1, 8, extraItemId);
        selectedHero.claimed = true;
        selectedHero.slots[0] = -1;

        short mountId = selectedHero.slots[2];
        // A slot 2 value other than -1 is used as an index into Item.boxItems, which is then
        // cleared.
        if (mountId != -1) {
            Item.boxItems[mountId] = -1;
        }
    }

    private static void unlockGemSocket() {
        Game.gemSocketState = 1;
    }

    private static void unlockCollection() {
        Game.discountState = 1;
        // Reloads the current shop's items after setting discountState.
        Game.getInstance().currentScreen.loadShopItems(Game.currentShop);
    }

    private static void unlockChests() {
        Game.chestSkillUnlocked = true;
    }

    private static void addBonusPoints() {
        Deputy.honor = Deputy.honor + 1000;
    }

    private static void reportEvent() {
        Game.sendEvent("SMS_HYTX_ZHAOYUN");
    }

    // ======================== 工具方法 ========================

    public static void initConfig() {
        // Sets the portal and logo settings on Game and the command text that sendSms receives.
        Game.portalMode = 1;
        Game.portalUrl = "http://portal.example/wml/pdcs.jw?act=index&id=76";
        Game.logoCount = 2;
        Game.logoIndex = 0;
        Game.logoModes[0] = 2;
        Game.logoModes[1] = 2;
        Game.logoColors[0] = 16777215;
        Game.logoColors[1] = 16777215;
        Game.logoPaths = new String[Game.logoCount];
        Game.logoPaths[0] = "/logo/dangle.png";
        Game.logoPaths[1] = "/logo/hytx.png";
        serviceNumber = "10660000";
        smsCommand = "SMS_COMMAND_PLACEHOLDER";
    }

    private static void beginSending() {
        // Enters state 4 with a pending send and restarts the wait counter that tickDialog checks.
        setState(4);
        sendStatus = -1;
        needsRedraw = true;
        waitTicks = 0;
        Game.requestRepaint();
    }

    private static void sendSms(String command) {
        // Success counts the message and may finish action 9's lock timer; failure leaves the
        // count as it was for a retry.
        needsRedraw = true;
        sendConfirmed = 0;
        if (confirmSend(command)) {
            incrementSendCount();
            sendStatus = -2;
            checkSendLimit();
        } else {
            sendStatus = -3;
        }
    }

    private static synchronized boolean confirmSend(String command) {
        // With this body it always reports success, so sendSms always takes its success branch.
        sendConfirmed = 1;
        return true;
    }

    private static void incrementSendCount() {
        // Capped at the limit, so an extra send cannot push the count past sendLimits.
        sendCounts[actionType] = (byte) (sendCounts[actionType] + 1);
        if (sendCounts[actionType] >= sendLimits[actionType]) {
            sendCounts[actionType] = (byte) sendLimits[actionType];
        }
    }

    private static void checkSendLimit() {
        // Only action 9 acts here: the stage lock timer is cleared once both messages are counted,
        // and an event is reported after each message.
        if (actionType == 9) {
            if (sendCounts[actionType] >= sendLimits[actionType]) {
                Game.stageLockTimer = 0;
            }
            reportEvent();
        }
    }

    private static void cancelPurchase() {
        // Also resets actionType to -1 and tells the current screen to cancel before returning to
        // Game.returnState.
        needsRedraw = false;
        active = false;
        Game.dialogClosed = true;
        Game.getInstance().currentScreen.cancel();
        needsRedraw = false;
        active = false;
        actionType = -1;
        Game.switchState(Game.returnState);
    }

    private static void cancelDialog() {
        // Clears requireConfirm so the next open starts without it, marks the dialog closed and
        // cancels the current screen.
        requireConfirm = false;
        needsRedraw = false;
        active = false;
        Game.dialogClosed = true;
        Game.getInstance().currentScreen.cancel();
        Game.switchState(Game.returnState);
    }

    public static void dismiss() {
        // Public route to cancelDialog for callers outside the dialog.
        cancelDialog();
    }

    private static void resetToMain() {
        // Respawns the player and sets the game running again in phase 4 before returning to the
        // previous state.
        needsRedraw = false;
        active = false;
        Game.respawnPlayer();
        Game.setPhase(4);
        Game.setRunning(true);
        Game.switchState(Game.returnState);
    }

    private static void showHint() {
        // Asks Game to show a hint instead of closing the dialog.
        needsRedraw = false;
        active = false;
        Game.hintRequested = true;
        Game.requestRepaint();
        Game.switchState(Game.returnState);
    }

    private static void finishWithRefresh() {
        // Unlike cancelDialog, it leaves the screen running with a pending tip and a cleared
        // message.
        requireConfirm = false;
        needsRedraw = false;
        active = false;
        Game.dialogClosed = true;
        Game.getInstance().currentScreen.pendingTip = true;
        Game.getInstance().currentScreen.clearMessage();
        Game.switchState(Game.returnState);
    }

    private static void restoreSlotA() {
        // Clears the stage lock before loading slotA, then resets the dialog manager.
        Game.stageLockActive = false;
        Game.stageLockTimer = 0;
        active = false;
        Game.loadStage(0, slotA);
        Game.switchState(Game.returnState);
        DialogManager.reset();
    }

    private static void restoreSlotB() {
        // Loads slotB without touching the stage lock.
        active = false;
        Game.loadStage(0, slotB);
        Game.switchState(Game.returnState);
        DialogManager.reset();
        Game.requestRepaint();
    }

    private static String buildFeeText(int type) {
        // The fee is 2 per message: limit 2 shows a total of 4 and asks for message 1/2, while
        // limit 1 shows a plain yes-or-no prompt.
        int limit = sendLimits[type];
        int current = sendCounts[type] + 1;
        String text = "\n`sH信息费2元/条\n`sH(共" + limit + "条,合计" + (limit * 2) + "元),不含通信费";

        if (sendLimits[type] > 1) {
            text += "\n`sH发送第" + current + "/" + limit + "条?";
        } else {
            text += "\n`sH是否发送?";
        }
        text += "\n`sH客服电话：\n`sH010-55500000-100";

        return text;
    }

    private static String buildHeader() {
        // The same header opens every offer that has a fee.
        return "`sH短信点播看游戏秘技\n";
    }
}
