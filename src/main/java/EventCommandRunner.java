/**
 * Executes script commands, reading their arguments from and writing their
 * results to the shared ScriptContext.
 */
public final class EventCommandRunner {

    /** Opcode of the current command; -1 when idle */
    public int opcode = -1;
    public boolean busy;
    public int waitFrames;
    /** Shared context holding command arguments and results */
    public ScriptContext context;
    /** Back-reference to the owning Game instance */
    public Game screen;
    public String message;

    /** Hint keys */
    public static final String[] hintKeys = {
        "h01", "h02", "h03", "h04", "h05", "h06", "h07", "h08", "h09", "h10",
        "h11", "h12", "h13", "h14", "h15", "h16", "h17", "h18", "h19", "h20",
        "h21", "h22", "h23", "h24", "h25", "h26", "h27", "h28", "h29", "h30",
        "h31", "h32", "h33", "h34", "h35", "h36", "h37", "h38", "h39", "h40",
        "h41", "h42", "h43", "h44", "h45", "h46"
    };

    public static boolean allowSkip = true;
    /** Box chosen by setEquipped */
    private Box currentBox;

    /** Creates a runner wired to the given Game and shared ScriptContext. */
    public EventCommandRunner(Game game, ScriptContext context) {
        this.screen  = game;
        this.context = context;
    }

    /**
     * Dispatches to the handler matching the current opcode.
     */
    public final void execute(int argOff) {
        // Each opcode is given one handler; 32 and unknown opcodes are no-ops and do not advance
        // the argument pointer.
        switch (opcode) {
            case 0:
                pushTaskState(argOff);
                return;
            case 1:
                pushDialogState(argOff);
                return;
            case 2:
                showMessage(argOff);
                return;
            case 3:
                setSkipFlag(argOff);
                return;
            case 4:
                pushEntryIndex(argOff);
                return;
            case 5:
                setTaskState(argOff);
                return;
            case 6:
                addQuest(argOff);
                return;
            case 7:
                updateQuest(argOff);
                return;
            case 8:
                claimTask(argOff);
                return;
            case 9:
                commitTask(argOff);
                return;
            case 10:
                setEquipped(argOff);
                return;
            case 11:
                useItem(argOff);
                return;
            case 12:
                showShop(argOff);
                return;
            case 13:
                restoreScene(argOff);
                return;
            case 14:
                setTaskText(argOff);
                return;
            case 15:
                setTaskGoals(argOff);
                return;
            case 16:
                queryTaskReady(argOff);
                return;
            case 17:
                grantRewards(argOff);
                return;
            case 18:
                setGlobalCounter(argOff);
                return;
            case 19:
                setActive(argOff);
                return;
            case 20:
                moveActor(argOff);
                return;
            case 21:
                waitTicks(argOff);
                return;
            case 22:
                placeActor(argOff);
                return;
            case 23:
                setFollowMode(argOff);
                return;
            case 24:
                showPanel(argOff);
                return;
            case 25:
                setBackground(argOff);
                return;
            case 26:
                changeMap(argOff);
                return;
            case 27:
                setScreenIndex(argOff);
                return;
            case 28:
                markTaskDone(argOff);
                return;
            case 29:
                clearTarget(argOff);
                return;
            case 30:
                progressTask(argOff);
                return;
            case 31:
                panCamera(argOff);
                return;
            case 32:
                return;
            case 33:
                skipArgs(argOff);
                return;
            case 34:
                showText(argOff);
                return;
            case 35:
                focusCamera(argOff);
                return;
            case 36:
                pushLevel(argOff);
                return;
            case 37:
                queryTaskDone(argOff);
                return;
            case 38:
                loadImage(argOff);
                return;
            case 39:
                flushScreen(argOff);
                return;
            case 40:
                resetBattle(argOff);
                return;
            case 41:
                addAndEquipItem(argOff);
                return;
            case 42:
                playEffect(argOff);
                return;
            case 43:
                queryKeyState(argOff);
                return;
            case 44:
                setDeputySlot(argOff);
                return;
            case 45:
                endScript(argOff);
                return;
            default:
                return;
        }
    }

    /** Shows a dialog line; entry 1000 shows it without a speaker. */
    private void showMessage(int argOff) {
        // Dialog type -102 is also set by showText, so both commands open the same dialog kind.
        Game.dialogType = -102;
        int entryIndex = readInt(argOff, 0);
        String text = readString(argOff, 1);
        Game.dialogOpen = true;
        Game.inPopup = true;
        // 1000 is a reserved entry index meaning no speaker: the panel gets a null name and level
        // -1, and Hero.entryIndex is left unchanged.
        if (entryIndex == 1000) {
            DialogManager.showTextPanel(null, text, -1);
        }
        else {
            Hero.entryIndex = entryIndex;
            DialogManager.showTextPanel(Hero.currentName(), text, Hero.getIconId());
        }
        context.advance(argOff, 2);
    }

    /** Pushes 0 while a dialog is open, 1 otherwise. */
    private void pushDialogState(int argOff) {
        // The result is inverted: 1 means no dialog is open, so a script can poll this until it
        // reads 1.
        context.setResult(argOff, 0, Game.dialogOpen ? 0 : 1);
    }

    /** Pushes the stage of the pending task, or 0 if it is negative. */
    private void pushTaskState(int argOff) {
        // A negative stage is reported as 0.
        int stage = Game.hero.selectTask(Hero.pendingId);
        context.setResult(argOff, 0, stage < 0 ? 0 : stage);
    }

    /** Stores the skip flag (0=off, otherwise on). */
    private void setSkipFlag(int argOff) {
        Game.inPopup = readInt(argOff, 0) != 0;
        context.advance(argOff, 1);
    }

    /** Pushes the current entry index. */
    private void pushEntryIndex(int argOff) {
        context.setResult(argOff, 0, Hero.entryIndex);
    }

    /** Sets the stage of the pending task. */
    private void setTaskState(int argOff) {
        int value = readInt(argOff, 0);
        Game.hero.setTaskState(Hero.pendingId, value);
        context.advance(argOff, 1);
    }

    /** Adds a quest entry and immediately shows the "quest added" notice. */
    private void addQuest(int argOff) {
        String questName = readString(argOff, 0);
        Game.hero.startTask(Hero.pendingId, questName, readString(argOff, 1), readInt(argOff, 2) != 0);
        Game.showNotice("\u4efb\u52a1|" + questName + "", 3);
        // suspend comes before advance; the script pauses so the notice can be seen, and the
        // command takes 3 arguments.
        context.suspend(argOff);
        context.advance(argOff, 3);
    }

    /** Updates an existing quest entry; an empty title leaves the title unchanged. */
    private void updateQuest(int argOff) {
        String title = readString(argOff, 0).trim();
        String display = readString(argOff, 1);
        int counter = readInt(argOff, 2);
        // The title is trimmed first, so an all-whitespace title also becomes null and leaves the
        // stored title as it is.
        if (title.equals("")) {
            title = null;
        }
        Game.hero.updateTask(Hero.pendingId, title, display, counter != 0);
        context.advance(argOff, 3);
    }

    /** Accepts the current task and refreshes the status. */
    private void claimTask(int argOff) {
        Game.hero.claimTask();
        Game.refreshStatus();
        context.advance(argOff, 0);
    }

    /** Commits the current task with the given giver id and refreshes the status. */
    private void commitTask(int argOff) {
        Game.hero.commitTask(readInt(argOff, 0));
        Game.refreshStatus();
        context.advance(argOff, 1);
    }

    /** Assigns an item id to the main box (1000), a given box (below 1000) or the current box. */
    private void setEquipped(int argOff) {
        int item = readInt(argOff, 0);
        int targetBox = readInt(argOff, 1);
        // Box selector: 1000 is the main box, values below 1000 index Box.pool and also become
        // the current box, and values above 1000 use the current box. A negative value under 1000
        // is an invalid array index.
        if (targetBox == 1000) {
            Game.hero.getBody().itemId = (short)item;
            Game.hero.getBody().play(item, true);
        }
        else if (targetBox < 1000) {
            Box box = Box.pool[targetBox];
            box.itemId = (short)item;
            box.play(item, true);
            currentBox = box;
        }
        else {
            currentBox.itemId = (short)item;
            currentBox.play(item, true);
        }
        // Clearing actionDone and setting waitState 0 before suspend lets the script resume only
        // after the game sets actionDone again.
        Game.actionDone = false;
        Game.waitState = 0;
        context.suspend(argOff);
        context.advance(argOff, 2);
    }

    /** Uses an item on the box at the given index. */
    private void useItem(int argOff) {
        int index = readInt(argOff, 0);
        int bagSlot = readInt(argOff, 1);
        Game.useItemOn(Box.pool[index], bagSlot);
        context.advance(argOff, 2);
    }

    /** Delays, hides member 1's box when auto use is on, and enters the shop. */
    private void showShop(int argOff) {
        // Delay 100 uses the same scale as waitTicks, where one unit is 100.
        context.delay(argOff, 100);
        if (Hero.inField && Game.players[1] != null) {
            Game.players[1].getBody().hidden = true;
        }
        Game.switchState(9);
        screen.enterShop();
        context.advance(argOff, 0);
    }

    /** Returns to the map view, optionally marking the pending task done first. */
    private void restoreScene(int argOff) {
        if (readInt(argOff, 0) == 1) {
            Game.hero.markTaskDone(Hero.toItemCode(Hero.pendingId));
            Game.refreshStatus();
        }
        Game.cameraFollow = true;
        Game.setMode(Game.hero.mode);
        Game.resetView();
        Game.switchState(4);
        // Member 1's box is shown again only when allowSkip is still set; otherwise allowSkip is
        // put back to true, which undoes a false left by queryKeyState.
        if (Hero.inField && Deputy.fightSlot > -1 && allowSkip) {
            Game.players[1].getBody().hidden = false;
        }
        else {
            allowSkip = true;
        }
        context.advance(argOff, 1);
    }

    /** Marks the task with the given id as done. */
    private void markTaskDone(int argOff) {
        int taskId = readInt(argOff, 0);
        Game.hero.markTaskDone(Hero.toItemCode(taskId));
        Game.refreshStatus();
        context.advance(argOff, 1);
    }

    /** Sets the current task's text. */
    private void setTaskText(int argOff) {
        Game.hero.curTaskText = readString(argOff, 0);
        context.advance(argOff, 1);
    }

    /** Sets task requirements for a new task (mode 0) or the pending task. */
    private void setTaskGoals(int argOff) {
        // Layout: mode, count, then count triplets of npc id, notify flag and required count. Count 2
        // uses offsets 2 to 7, so the advance is 2 + 2 * 3 = 8.
        int mode = context.getInt(argOff, 0);
        int count = context.getInt(argOff, 1);
        int[] npcIds  = new int[count];
        int[] notify  = new int[count];
        int[] required = new int[count];
        int[] progress = new int[count];
        for (int i = 0; i < count; i++) {
            npcIds[i]  = context.getInt(argOff, 2  + i * 3);
            notify[i]  = context.getInt(argOff, 3  + i * 3);
            required[i] = context.getInt(argOff, 4  + i * 3);
            // The progress entries start at 0; they are not read from the script.
            progress[i] = 0;
        }
        if (mode == 0) {
            Game.hero.setTaskGoals(npcIds, notify, required, progress);
        }
        else {
            Game.hero.updateTaskGoals(Hero.pendingId, npcIds, notify, required, progress);
        }
        context.advance(argOff, 2 + count * 3);
    }

    /** Pushes 1 if the pending task is done, 0 otherwise. */
    private void queryTaskReady(int argOff) {
        int recordIndex = Game.hero.findTask(Hero.pendingId);
        boolean ready = Game.hero.isTaskReady(recordIndex);
        context.setResult(argOff, 0, ready ? 1 : 0);
    }

    /** Sets (timing 0) or grants the listed rewards and shows what was gained. */
    private void grantRewards(int argOff) {
        int timing = context.getInt(argOff, 0);
        int count = context.getInt(argOff, 1);
        int idx = 2;
        String rewardDisplay = "";
        for (int i = 0; i < count; i++) {
            // Each entry is a type and a value; type 2 also reads a third value as the count, so
            // entries do not all have the same width.
            int rewardType = context.getInt(argOff, idx++);
            int rewardVal  = context.getInt(argOff, idx++);
            switch (rewardType) {
                case 0:
                    // Timing 0 records the gold as a task reward; any other timing adds it at once
                    // and lists it in the notice.
                    int gold = rewardVal;
                    if (timing == 0) {
                        Game.hero.setTaskGold(gold);
                    }
                    else {
                        Game.hero.addGold(gold);
                        rewardDisplay = rewardDisplay + "\u91d1\u94b1  +" + gold + "|";
                    }
                    break;
                case 1:
                    int exp = rewardVal;
                    if (timing == 0) {
                        Game.hero.setTaskExp(exp);
                    }
                    else if (timing == 1) {
                        // The experience shown is what addExp returns, not the amount asked
                        // for. Timings other than 0 and 1 do nothing for this type.
                        int actualGained = Game.hero.addExp(exp);
                        rewardDisplay = rewardDisplay + "\u7ecf\u9a8c  +" + actualGained + "|";
                    }
                    break;
                case 2:
                    // The item value packs type and id as type * 1000 + id: 12005 is type 12, id
                    // 5.
                    int itemType = rewardVal / 1000;
                    int itemId = rewardVal % 1000;
                    int cap = context.getInt(argOff, idx++);
                    if (timing == 0) {
                        Game.hero.addTaskReward(itemType, itemId, cap);
                    }
                    else {
                        String itemName = Item.getName(itemType, itemId);
                        int remaining = Game.hero.compactBag();
                        // The item is queued for delivery and listed only when compactBag returns
                        // a value above 0; otherwise it is dropped without a message.
                        if (remaining > 0) {
                            if (cap == 1) {
                                rewardDisplay = rewardDisplay + itemName + "|";
                            }
                            else {
                                rewardDisplay = rewardDisplay + itemName + " x" + cap + "|";
                            }
                            Hero.pendingRewards.addElement(new int[]{itemType, itemId, cap});
                        }
                    }
                    break;
                case 3:
                    Hero.markOwned(rewardVal);
                    rewardDisplay = rewardDisplay + Item.nameOf(rewardVal) + "\u5175\u5668\u8c31" + " x 1|";
                    break;
                case 4:
                    Hero.addWeaponExp(rewardVal);
                    rewardDisplay = rewardDisplay + Item.nameOf(rewardVal) + " |";
                    break;
                default:
                    // An unknown type has read only its two values, so any extra values it has
                    // would be misread as the next entry.
                    continue;
            }
        }
        if (!rewardDisplay.equals("")) {
            Game.showNotice("\u83b7\u5f97|" + rewardDisplay, 2);
        }
        context.suspend(argOff);
        // The advance uses idx, the true number of values consumed, because type-2 entries are
        // three wide.
        context.advance(argOff, idx);
    }

    /** Sets the global counter for type 0 or 1. */
    private void setGlobalCounter(int argOff) {
        int type = readInt(argOff, 0);
        int id   = readInt(argOff, 1);
        // Both types store the id the same way; other types store nothing, but counterChanged is
        // still cleared.
        if (type == 0) {
            Game.globalCounter = id;
        }
        else if (type == 1) {
            Game.globalCounter = id;
        }
        Game.counterChanged = false;
        context.advance(argOff, 2);
    }

    /** Sets a box's hidden flag (hidden when state is 0). */
    private void setActive(int argOff) {
        int boxIdx = readInt(argOff, 0);
        int state  = readInt(argOff, 1);
        // Any state other than 0 makes the box visible.
        Box.pool[boxIdx].hidden = (state == 0);
        context.advance(argOff, 2);
    }

    /** Starts moving an actor to a point, or to another box when the point is (0, 0). */
    private void moveActor(int argOff) {
        int actorIdx  = readInt(argOff, 0);
        int focus     = readInt(argOff, 1);
        int targetX   = readInt(argOff, 2);
        int targetY   = readInt(argOff, 3);
        int mode      = readInt(argOff, 4);
        int wait      = readInt(argOff, 5);
        int faceToPre = readInt(argOff, 6);
        int targetBox = readInt(argOff, 7);
        Box actor = Box.pool[actorIdx];
        int fromX = actor.x;
        int fromY = actor.y;
        if (focus == 1) {
            Game.setMode(mode);
            if (actorIdx == 0) {
                Game.focusOn(actor, true, true);
            }
            else {
                Game.focusOn(actor, false, true);
            }
        }
        actor.moveTarget = null;
        actor.moveTarget = new int[4];
        // A target of (0, 0) means move to box targetBox instead; that box's coordinates are copied
        // in before the direction is worked out.
        if (targetX == 0 && targetY == 0) {
            targetX = Box.pool[targetBox].x;
            targetY = Box.pool[targetBox].y;
            actor.moveTarget[0] = targetX;
            actor.moveTarget[1] = targetY;
        }
        else {
            actor.moveTarget[0] = targetX;
            actor.moveTarget[1] = targetY;
        }
        int dir;
        // A negative direction, which can occur when the actor is already at the target, falls
        // back to faceToPre.
        if ((dir = Game.directionTo(targetX - fromX, targetY - fromY)) < 0) {
            dir = faceToPre;
        }
        actor.moveTarget[2] = mode;
        actor.moveTarget[3] = wait;
        Game.turn(actor, dir);
        Game.startMove(actor);
        actor.moving = true;
        actor.hidden = false;
        Game.waitState = 2;
        // Wait 1 makes the script wait for the move to finish; otherwise the move continues
        // while the script goes on.
        if (wait == 1) {
            Game.actionDone = false;
            context.suspend(argOff);
        }
        context.advance(argOff, 8);
    }

    /** Places, hides or turns an actor depending on the mode. */
    private void placeActor(int argOff) {
        int actorIdx  = readInt(argOff, 0);
        int mode      = readInt(argOff, 1);
        int x         = readInt(argOff, 2);
        int y         = readInt(argOff, 3);
        int wait      = readInt(argOff, 4);
        Box actor = Box.pool[actorIdx];
        Game.activeActor = actorIdx;
        // Mode 4 moves the actor to the position of box y; mode 3 hides it; mode 2 moves it to (x,
        // y); any other mode turns it to direction x.
        if (mode == 4) {
            if (actor.owner != null) {
                actor.owner.setPosition(Box.pool[y].x, Box.pool[y].y);
            }
            else {
                actor.x = Box.pool[y].x;
                actor.y = Box.pool[y].y;
            }
            actor.placed = true;
        }
        else if (mode == 3) {
            actor.hidden = true;
            actor.placed = true;
        }
        else if (mode == 2) {
            if (actor.owner != null) {
                actor.owner.setPosition(x, y);
            }
            else {
                actor.x = x;
                actor.y = y;
            }
            actor.placed = true;
        }
        else {
            actor.setDirection(x, true);
        }
        actor.moving = false;
        Game.switchState(9);
        Game.waitState = 4;
        if (wait == 1) {
            Game.actionDone = false;
            context.suspend(argOff);
        }
        context.advance(argOff, 5);
    }

    /** Delays the script by the given count times 100. */
    private void waitTicks(int argOff) {
        int count = readInt(argOff, 0);
        // The script gives the wait in units of 100, so an argument of 3 delays by 300.
        context.delay(argOff, count * 100);
        context.advance(argOff, 1);
    }

    /** Turns cinematic mode on (and waits) or off (with a delay of 2000). */
    private void setFollowMode(int argOff) {
        // Turning cinematic mode on suspends until the game sets actionDone; turning it off uses a
        // fixed delay of 2000 instead.
        if (readInt(argOff, 0) == 1) {
            Game.cinematic = true;
            Game.actionDone = false;
            Game.setCinematic(true);
            Game.beginCinematic();
            context.suspend(argOff);
        }
        else {
            Game.cinematic = false;
            Game.setCinematic(false);
            context.delay(argOff, 2000);
        }
        context.advance(argOff, 1);
    }

    /** Opens menu 4, optionally waiting for completion. */
    private void showPanel(int argOff) {
        int wait = readInt(argOff, 0);
        Game.openMenu(4);
        if (wait == 1) {
            Game.waitState = 6;
            Game.actionDone = false;
            context.suspend(argOff);
        }
        context.advance(argOff, 1);
    }

    /** Changes the background, optionally waiting for completion. */
    private void setBackground(int argOff) {
        int bankIdx  = readInt(argOff, 0);
        int waitMode = readInt(argOff, 1);
        Game.changeBackground(bankIdx);
        if (waitMode == 1) {
            Game.waitState = 5;
            Game.actionDone = false;
            context.suspend(argOff);
        }
        context.advance(argOff, 2);
    }

    /** Changes the active map and places the player on the new map. */
    private void changeMap(int argOff) {
        int mapId      = readInt(argOff, 0);
        int destX      = readInt(argOff, 1);
        int destY      = readInt(argOff, 2);
        int playerOwns = readInt(argOff, 3);
        int facing     = readInt(argOff, 4);
        int fadeMode   = readInt(argOff, 5);
        int scriptId   = readInt(argOff, 6);
        // 1000 is passed on as -1.
        if (scriptId == 1000) {
            scriptId = -1;
        }
        // The facing is applied before the map changes, and the script always suspends until the
        // change has completed.
        Game.hero.setStance(facing);
        if (fadeMode == 1) {
            Game.fadeRequested = true;
        }
        Game.changeMap(mapId, destX, destY, scriptId, playerOwns != 0, fadeMode != 0);
        context.suspend(argOff);
        context.advance(argOff, 7);
    }

    /** Sets the screen index and shows screen 0. */
    private void setScreenIndex(int argOff) {
        Game.screenIndex = readInt(argOff, 0);
        screen.showScreen(0);
        Game.screenLocked = false;
        context.advance(argOff, 1);
    }

    /**
     * Reads two unused arguments and clears the chase target.
     */
    private void clearTarget(int argOff) {
        readInt(argOff, 0);
        readString(argOff, 1);
        Game.chaseTarget = -1;
        context.advance(argOff, 2);
    }

    /**
     * Adds progress to the task goals for the given target.
     */
    private void progressTask(int argOff) {
        int targetId = readInt(argOff, 0);
        int amount   = readInt(argOff, 1);
        Game.hero.progressTask(targetId, amount);
        context.advance(argOff, 2);
    }

    /**
     * Pans the camera to a point (target 1000) or to a box, and waits.
     */
    private void panCamera(int argOff) {
        int target = readInt(argOff, 0);
        int x      = readInt(argOff, 1);
        int y      = readInt(argOff, 2);
        int speed  = readInt(argOff, 3);
        if (target == 1000) {
            Game.cameraFollow = false;
            // 160 and 120 are taken off the target so that the point, not the view's corner, lands
            // at the view offset; the same offset is used for box targets.
            Game.panCamera(x - 160, y - 120, speed, false);
        }
        else {
            Game.cameraFollow = false;
            Box panTarget = Box.pool[target];
            Game.panCamera(panTarget.x - 160, panTarget.y - 120, speed, false);
        }
        Game.waitState = 1;
        Game.actionDone = false;
        context.suspend(argOff);
        context.advance(argOff, 4);
    }

    /** Focuses the camera on box 0 and waits. */
    private void focusCamera(int argOff) {
        readInt(argOff, 0);
        Game.cameraFollow = false;
        // The camera always focuses on box 0; the read argument only takes up a slot.
        Game.focusOn(Box.pool[0], true, false);
        Game.waitState = 1;
        Game.actionDone = false;
        context.suspend(argOff);
        context.advance(argOff, 1);
    }

    /** Reads and ignores four integer arguments. */
    private void skipArgs(int argOff) {
        readInt(argOff, 0);
        readInt(argOff, 1);
        readInt(argOff, 2);
        readInt(argOff, 3);
        context.advance(argOff, 4);
    }

    /** Shows a timed message. */
    private void showText(int argOff) {
        Game.dialogType = -102;
        String text = readString(argOff, 0);
        Game.dialogOpen = true;
        Game.inPopup = true;
        Game.messageCount++;
        DialogManager.showTimedMessage(text, 100);
        context.advance(argOff, 1);
    }

    /** Pushes the player's level. */
    private void pushLevel(int argOff) {
        context.setResult(argOff, 0, Game.hero.charLevel);
    }

    /** Pushes 1 if the task with the given id is done, 0 otherwise. */
    private void queryTaskDone(int argOff) {
        int taskId = readInt(argOff, 0);
        int index = Game.hero.findDoneTask(Hero.toItemCode(taskId));
        // The result is written at slot 1, unlike the other query commands, which write at slot 0.
        context.setResult(argOff, 1, index > -1 ? 1 : 0);
    }

    /** Loads the chibi image into the screen; the id argument is unused. */
    private void loadImage(int argOff) {
        int id = readInt(argOff, 0);
        screen.image = Game.loadImage("/chibi.png");
        context.advance(argOff, 1);
    }

    /** Flushes the screen. */
    private void flushScreen(int argOff) {
        Game.flushScreen();
        context.advance(argOff, 0);
    }

    /** Resets the player's phase to 0 and refreshes. */
    private void resetBattle(int argOff) {
        Game.hero.setStance(0);
        Game.hero.recalcStats();
        context.advance(argOff, 0);
    }

    /** Adds an item, then moves the first item to slot bagCursor - 3. */
    private void addAndEquipItem(int argOff) {
        int itemCode  = readInt(argOff, 0);
        int badgeValue  = readInt(argOff, 1);
        // Same packing as reward items: value / 1000 gives the type and value % 1000 gives the id.
        Game.hero.addItemWithExtras(itemCode / 1000, itemCode % 1000, 1, badgeValue, -1);
        // The item taken from slot 0 is held here and then placed at bagCursor - 3 after setBagItemAt,
        // which reorders the bag.
        Item item = Game.hero.getBagItem(0);
        Game.hero.setBagItemAt(Game.hero.bagCursor - 3, 0);
        Game.hero.setEquipAt(item, Game.hero.bagCursor - 3);
        Game.hero.recalcStats();
        context.advance(argOff, 2);
    }

    /** Opens the slot picker with the two given values. */
    private void playEffect(int argOff) {
        int n  = readInt(argOff, 0);
        int sb = readInt(argOff, 1);
        ShopDialog.openSlotPicker(n, sb);
        context.advance(argOff, 2);
    }

    /** Pushes 1 if a key is selected, 0 otherwise; no selection also disables allowSkip. */
    private void queryKeyState(int argOff) {
        // A missing selection also clears allowSkip, so the next restoreScene keeps member 1
        // hidden.
        if (Game.selectedKey <= -1) {
            allowSkip = false;
        }
        context.setResult(argOff, 0, Game.selectedKey > -1 ? 1 : 0);
    }

    /** Sets a deputy slot state when the slot is not negative. */
    private void setDeputySlot(int argOff) {
        int slot = readInt(argOff, 0);
        int state = readInt(argOff, 1);
        int level = readInt(argOff, 2);
        if (slot > -1) {
            Deputy.setSlotState(slot, state, level);
        }
        context.advance(argOff, 3);
    }

    /** Marks the script as ended and leaves cinematic mode. */
    private void endScript(int argOff) {
        Game.scriptEnded = true;
        Game.setCinematic(false);
        context.advance(argOff, 0);
    }

    /**
     * Offsets are argument positions as counted by ScriptContext, and every handler's advance
     * count has to match the number it reads.
     */
    private int readInt(int argOff, int index) {
        return context.getInt(argOff, index);
    }

    private String readString(int argOff, int index) {
        return context.getString(argOff, index);
    }
}
