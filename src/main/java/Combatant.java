/*
 * Drives one fighter on the map through a Box body: it keeps its own position copy (curX/curY), a
 * home point and a target point, and mirrors moves into the body. Each tick, chase or aimAt work
 * out the offset to a goal. tryAttack checks a reach rectangle and either starts an attack or lets
 * stepToward walk, and detours and forced axes carry over from one call to the next through
 * pendingSteps, pendingMode and forcedMode. updateScript and pickScriptStep drive scripted
 * wandering from a table of direction/length/next-row triples. paint draws the health bar, status
 * overlay and effect sprite, and also fires the delayed shots that tryAttack arms. The static
 * freezeCount, chargePending and chargeDone are shared by every instance, so one fighter's attack
 * can be consumed by another's paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Combatant extends Actor {
    /**
     * The Box being driven. attach marks this fighter as its owner and puts it on layer 2, and
     * setAnimation can swap in a different Box. Most methods dereference it, so it must be
     * non-null before they run.
     */
    public Box body;
    /**
     * Own position copy. setCurX/setCurY, moveX/moveY, syncTarget and resetToHome write it and
     * copy it into body.x/body.y.
     */
    private short curX;
    private short curY;
    /**
     * Home point, set only by setHome (and so by setPosition) and restored by resetToHome.
     */
    private short origX;
    private short origY;
    /**
     * Derived by applyBounds as boundB - boundT. It is used for the half-height centre, the
     * overlay offset above the head, and the reach ahead in mode-2 distance checks.
     */
    public int height;
    public int spriteIndex;
    public boolean spareFlag = false;
    public boolean timing = false;
    /**
     * Timestamp shared by startTimer/isTimedOut and by tryRegen's ten-second cooldown, so either
     * one restamps the other.
     */
    private long time;
    /**
     * Milliseconds. setTimeout overwrites it with ticks * 300, so 5 ticks gives 1500.
     */
    public long timeoutMs = 10000L;
    /**
     * Last time isIntervalDue returned true. It is updated only on a true result.
     */
    public long lastCheck;
    public long intervalMs = 1500L;
    public boolean spareToggle = false;
    /**
     * Kind 4 makes doAttackStep return 0 without posing and paints the health bar in the alert
     * colour.
     */
    public short kind = 2;
    /**
     * State 4 blocks canAct, enables the status overlay in paint and uses the alert bar colour.
     */
    public short state = -1;
    public short baseSpeed;
    public short baseTimer;
    /**
     * Counted down by decrementTimer and refilled from baseTimer by restoreTimer.
     */
    public short timer;
    /**
     * Set by tryAttack so the very next restoreTimer keeps the attack's gap instead of overwriting
     * it with baseTimer.
     */
    public boolean skipNext = false;
    /**
     * Left shift applied to the skill animation's frame delay when setting the post-attack timer.
     * Shift 1 doubles it.
     */
    public byte shift;
    /**
     * Attack reach. tryAttack reads width and height differently depending on moveMode and facing.
     */
    public short hitW;
    public short hitH;
    public short rangeNear;
    public short rangeFar;
    /**
     * 0, 1 or other values select the reach shape in tryAttack. Mode 1 also changes pickAxis, and
     * mode 2 lets getActiveBody return altBody.
     */
    public byte moveMode;
    public short delay;
    public byte phase = -1;
    public short cooldown;
    public short burst;
    /**
     * Cleared after each attack. While false, tryAttack stops all movement until the active body
     * is no longer active.
     */
    private boolean homeFlag = true;
    public boolean hitting = false;
    /**
     * Static, shared by all fighters. freeze, unfreeze and clearFreeze adjust it.
     */
    private static int freezeCount;
    public boolean mayAct = true;
    public boolean seenPlayer = false;
    public boolean spareMark = false;
    public boolean canAttack = true;
    public boolean canTurn = true;
    public boolean autoWalk = true;
    /**
     * Remaining steps of the current scripted leg in updateScript, or the span from a script
     * triple.
     */
    public int stepsLeft;
    public int stepMode;
    /**
     * Rows of triples: direction (0 up, 1 down, 2 left, 3 right), length, and index of the row to
     * read next. Trailing entries beyond a multiple of three are ignored.
     */
    public short[][] script;
    /**
     * Reach used only by mode-2 checks in hitTarget.
     */
    public int range;
    public short scriptIndex;
    /**
     * Goal point. setHome sets it, pickScriptStep moves it by a leg, and chase in key mode and
     * hitTarget's rangeFar test read it.
     */
    public short targetX;
    public short targetY;
    /**
     * Stored bounds. They reach the body and height only when applyBounds runs.
     */
    public short boundL;
    public short boundT;
    public short boundR;
    public short boundB;
    /**
     * Effect sprite source and sheet. setMoveAnim or setAttackAnim must set them before drawBody
     * or paintBurst can draw.
     */
    public Box frame;
    public Animation anim;
    /**
     * Current effect sequence. The set*Anim methods restart it only when this changes or force is
     * true.
     */
    public short effectSeq;
    public short effectImage;
    public short animTick;
    public short frameIdx;
    public boolean animDone;
    public boolean loopAnim = true;
    public boolean hidden;
    public short offX;
    public short offY;
    public int spareValue;
    public short steerX;
    public short steerY;
    public short dodge;
    public short critChance;
    public short critDamage;
    public static int nextId = 0;
    /**
     * Static flag armed by tryAttack for deferred-shot kinds and consumed by the first matching
     * paint call of any instance.
     */
    public static boolean chargePending = false;
    public long lastAttack = 0L;
    /**
     * True from the moment the cooldown is found elapsed until countAttack performs the attack.
     * While latched, the cooldown is not rechecked.
     */
    public boolean attackLatched;
    /**
     * Milliseconds between attacks, compared against Game.now - lastAttack.
     */
    public int attackCooldown = 2000;
    public int attackCount = 0;
    public static boolean chargeDone = false;
    /**
     * Detour state for stepToward. pendingSteps is how many more steps to walk in pendingMode.
     * forcedMode, unless -1, overrides the axis stepToward is asked for.
     */
    private int pendingSteps;
    private int pendingMode;
    private int forcedMode;
    /**
     * Second body returned by getActiveBody in mode 2 while not hidden. setHomeFlag(true) drops
     * it.
     */
    public Box altBody;
    public short spareX;
    public short spareY;
    public short spareZ;
    public boolean spareState;
    public short spareShort;
    public int spareCount;
    /**
     * Seconds of dying left. drainLife takes one per second, and paintBurst starts blinking once
     * it is 5 or less.
     */
    public int lifeLeft;
    public long lastDrain;
    /**
     * Blink period and countdown for paintBurst. The period shrinks by one per cycle down to 2.
     */
    public int shakeLen;
    public int shakeTick;

    public final int getHintCount() {
      return 1;
    }
    /**
     * The single hint's type is attackEffect, whatever index is asked.
     */
    public final int getHintType(int index) {
      return attackEffect;
    }
    public final int getHintValue(int index) {
      // For side 0, the hint value is the skill level of Deputy's active slot. Other sides always
      // get 1. tryRegen uses this as its level.
      return (side == 0) ? Deputy.getActiveSlot().skillLevel : 1;
    }

    /**
     * Lifts every restriction restrictActions can set and clears the pending charge.
     */
    public final void enableActions() {
        this.hitting = false;
        this.pending = false;
        this.canAttack = true;
        this.canTurn = true;
    }

    /**
     * Type 26 marks the fighter as hitting with a pending charge for flushCharge. Type 104 blocks
     * attacks, 105 blocks attacks and movement, and 107 blocks movement. Any other type changes
     * nothing. Blocked movement makes moveX/moveY ignore deltas. Blocked attacks make tryAttack
     * return true, which stops chase from walking that tick.
     */
    public final void restrictActions(int type) {
        if (type == 26) {
            this.hitting = true;
            if (type == 26) {
                this.pending = true;
            }
        }
		else {
            if (type == 104) {
                this.canAttack = false;
            }
			else if (type == 105) {
                this.canAttack = false;
                this.canTurn = false;
            }
			else {
                if (type == 107) {
                    this.canTurn = false;
                }
            }
        }
    }

    /**
     * Only acts on a charge set by restrictActions(26). It writes the burst value -100.
     */
    public final void flushCharge() {
        if (this.pending) {
            setBurst(-100);
        }
    }

    /**
     * State 4 always wins over mayAct. tryAttack clears mayAct for side 0 after an attack and sets
     * it again once home.
     */
    public final boolean canAct() {
        if (this.state == 4) {
            return false;
        }
        return this.mayAct;
    }

    /**
     * Called once per attack. It may take the shared count below zero.
     */
    private static void unfreeze() {
        freezeCount--;
    }

    /**
     * A negative count is reset to 0 without counting this call. For example, after two unfreeze
     * calls from 0 the count is -2, and freeze sets it to 0 rather than -1.
     */
    public static void freeze() {
        if (freezeCount < 0) {
            freezeCount = 0;
            return;
        }
        freezeCount++;
    }

    private static void clearFreeze() {
        freezeCount = 0;
    }

    public final void setDelay(int frames) {
        this.delay = (short) frames;
    }

    public final int getSteps() {
        return this.body.steps;
    }

    public final int getFacing() {
        return this.facing;
    }

    /**
     * Both values are bytes, so a step count above 127 wraps negative.
     */
    public final void setBaseSteps(int steps) {
        this.maxSpeed = (byte) steps;
        this.body.steps = (byte) steps;
    }

    public final void setSteps(int steps) {
        this.body.steps = (byte) steps;
    }

    public final void restoreSpeed() {
        this.body.steps = this.maxSpeed;
    }

    /**
     * A slowdown of maxSpeed or more leaves zero steps instead of wrapping the byte negative.
     */
    public final void slowDown(int steps) {
        // Example: maxSpeed 4 and slowDown(1) leave 3 steps. slowDown(4) leaves 0.
        if (steps < this.maxSpeed) {
            this.body.steps = (byte) (this.maxSpeed - steps);
        }
		else {
            this.body.steps = 0;
        }
    }

    /**
     * Returning home (true) discards altBody, so getActiveBody falls back to body.
     */
    public final void setHomeFlag(boolean homeFlag) {
        this.homeFlag = homeFlag;
        if (homeFlag) {
            clearAltBody();
        }
    }

    public final void setTimer(int ticks) {
        this.timer = (short) ticks;
    }

    /**
     * Consumes skipNext once. The first restore after an attack keeps the attack gap, and later
     * restores use baseTimer.
     */
    public final void restoreTimer() {
        if (this.skipNext) {
            this.skipNext = false;
            return;
        }
        this.timer = this.baseTimer;
    }

    public final void setBaseTimer(int ticks) {
        this.baseTimer = (short) ticks;
    }

    public final void resetBaseTimer() {
        this.baseTimer = this.baseSpeed;
    }

    /**
     * Counts down by one per call and clamps any negative value to 0.
     */
    public final void decrementTimer() {
        if (this.timer > 0) {
            this.timer -= 1;
            return;
        }
        this.timer = 0;
    }

    public final void setHitBox(int width, int height) {
        this.hitW = (short) width;
        this.hitH = (short) height;
    }

    public final void setRangeNear(int val) {
        this.rangeNear = (short) val;
    }

    public final void setRangeFar(int val) {
        this.rangeFar = (short) val;
    }

    public final void setMoveMode(int mode) {
        this.moveMode = (byte) mode;
    }

    public final int getMoveMode() {
        return this.moveMode;
    }

    public final void setPhase(int idx) {
        this.phase = (byte) idx;
    }

    public final void setCooldown(int val) {
        this.cooldown = (short) val;
    }

    public final void setBurst(int val) {
        this.burst = (short) val;
    }

    public final int getTargetX() {
        return this.targetX;
    }

    public final int getTargetY() {
        return this.targetY;
    }

    /**
     * Picks a random triple from the current row. It sets stepsLeft to its length, advances
     * scriptIndex to the row it names, and offsets targetX/targetY from the body by that length in
     * the triple's direction. Example: triple {3, 4, 1} with body.x 50 gives targetX 54, stepsLeft
     * 4 and next row 1. An empty row returns 0 and leaves everything unchanged. scriptIndex must
     * be a valid row.
     */
    private int pickScriptStep() {
        int tbl = this.scriptIndex;
        int count = this.script[tbl].length / 3;
        if (count > 0) {
            int pick = Game.randomInt(0, count - 1);
            this.stepsLeft = this.script[tbl][pick * 3 + 1];
            this.scriptIndex = this.script[tbl][pick * 3 + 2];
            switch (this.script[tbl][pick * 3]) {
                case 0: {
                    this.targetX = (short) this.body.x;
                    this.targetY = (short) (this.body.y - this.stepsLeft);
                    break;
                }
				case 1: {
                    this.targetX = (short) this.body.x;
                    this.targetY = (short) (this.body.y + this.stepsLeft);
                    break;
                }
				case 2: {
                    this.targetX = (short) (this.body.x - this.stepsLeft);
                    this.targetY = (short) this.body.y;
                    break;
                }
				case 3: {
                    this.targetX = (short) (this.body.x + this.stepsLeft);
                    this.targetY = (short) this.body.y;
                }
            }
            // Returns the direction so the caller can face and animate it.
            return this.script[tbl][pick * 3];
        }
        return 0;
    }

    private int centerX() {
        return this.body.x;
    }

    private int centerY() {
        // Half the height above body.y. With height 20 the shot origin is 10 pixels up.
        return this.body.y - (this.height >> 1);
    }

    /**
     * A null Box leaves body null, and any later call that reads body throws NullPointerException.
     */
    public Combatant(final Box b) {
        new Vector<>();
        if (b != null) {
			this.attach(b);
		}
        this.facing = 0;
    }
    /**
     * Takes ownership of the Box for this fighter.
     */
    private void attach(final Box b) {
        this.body = b;
        this.body.owner = this;
        this.body.layer = 2;
    }

    public final void setBounds(int lx, int ty, int rx, int by) {
        this.boundL = (short)lx;
        this.boundT = (short)ty;
        this.boundR = (short)rx;
        this.boundB = (short)by;
    }
    /**
     * Example: boundT -30 and boundB 0 give height 30.
     */
    public final void applyBounds() {
        this.body.boundL = this.boundL;
        this.body.boundT = this.boundT;
        this.body.boundR = this.boundR;
        this.body.boundB = this.boundB;
        this.height = this.boundB - this.boundT;
    }
    public final void setFacing(int dir) {
        this.facing = (byte) dir;
    }
    /**
     * Teleports body and the position copy onto the target point.
     */
    public final void syncTarget() {
        this.body.x = this.curX = this.targetX;
        this.body.y = this.curY = this.targetY;
    }
    /**
     * Sets home, position copy and target together but leaves the body where it is. setPosition
     * also moves the body.
     */
    public final void setHome(int x, int y) {
        this.origX = this.curX = this.targetX = (short)x;
        this.origY = this.curY = this.targetY = (short)y;
    }
    /**
     * Also stops the timeout timer and clears the static freeze count for every fighter, not just
     * this one.
     */
    public final void resetToHome() {
        this.timing = false;
        this.timer = 0;
        clearFreeze();
        this.body.x = this.curX = this.origX;
        this.body.y = this.curY = this.origY;
    }
    public final void setPosition(int x, int y) {
        this.setHome(x, y);
        this.body.x = x;
        this.body.y = y;
    }

    public final void startTimer(long now) {
        this.timing = true;
        this.time = now;
    }
    /**
     * Strictly greater: exactly timeoutMs elapsed still counts as not timed out.
     */
    public final boolean isTimedOut(long now) {
        return (now - this.time > this.timeoutMs) ? true : false;
    }
    public final void setTimeout(int ticks) {
        // The product is computed in int before widening to long.
        this.timeoutMs = ticks * 300;
    }
    public final boolean isIntervalDue(long now) {
        if (now - this.lastCheck > this.intervalMs) {
            this.lastCheck = now;
            return true;
        }
        return false;
    }

    public final Box getBody() {
        return this.body;
    }
    /**
     * Mode 2 prefers a visible altBody. Otherwise the main body.
     */
    public final Box getActiveBody() {
        if (this.moveMode == 2 && this.altBody != null && !this.altBody.hidden) {
            return this.altBody;
        }
        return this.body;
    }

    private void setCurX(int x) {
        this.curX = (short) x;
        this.body.x = this.curX;
    }
    private void setCurY(int y) {
        this.curY = (short) y;
        this.body.y = this.curY;
    }

    /**
     * Silently ignored while canTurn is false (restriction 105 or 107).
     */
    public final void moveX(int delta) {
        if (this.canTurn) {
            this.curX += delta;
            this.body.x = this.curX;
        }
    }
    public final void moveY(int delta) {
        if (this.canTurn) {
            this.curY += delta;
            this.body.y = this.curY;
        }
    }
    public final int getHeight() {
        return this.height;
    }

    /**
     * Second frameData entry, or -1 when the body has no frame data. paint uses it to pick a
     * status overlay.
     */
    private int bodyFrame() {
        return (this.body.frameData != null) ? this.body.frameData[1] : -1;
    }
    /**
     * When given a different Box, it hides the old one, shows and adopts the new one, and places
     * it at the stored position before playing. Without that copy the new body would keep its own
     * stale coordinates.
     */
    public final void setAnimation(Box b, int animIdx, boolean force) {
        if (this.body != b) {
            this.body.hidden = true;
            b.hidden = false;
            this.attach(b);
            this.body.x = this.curX;
            this.body.y = this.curY;
        }
        this.body.play(animIdx, force);
    }

    public final int getAttackFrame() {
        // Kinds 32 and 33 have fixed sequences. Other kinds use a block per action offset by
        // direction, with 0+dir walking, 4+dir for the attack-index pose, 8+id for skills,
        // 12+facing here and 16 for defence.
        return (this.body.kind == 33) ? 2 : ((this.body.kind == 32) ? 2 : (12 + this.facing));
    }
    public final int getAttackIndex(int dir) {
        return (this.body.kind == 33) ? 0 : ((this.body.kind == 32) ? 0 : (4 + dir));
    }
    private int getIndexFor(int dir) {
        return (this.body.kind == 33) ? 0 : ((this.body.kind == 32) ? 0 : (0 + dir));
    }
    public final int getSkillIndex(int id) {
        return (this.body.kind == 33) ? 1 : ((this.body.kind == 32) ? 1 : (8 + id));
    }
    public final int getDefendFrame() {
        return (this.body.kind == 33) ? 4 : ((this.body.kind == 32) ? 4 : 16);
    }
    public static int getDefaultFacing() {
        return 0;
    }

    /**
     * Type 1 uses the spawnIdxA effect, lifted half the height with a random horizontal jitter of
     * -2 to 2. Any other type uses spawnIdxB one pixel down. Unless forced, it restarts only when
     * the sequence changes, so calling it every tick does not freeze the effect on frame 0.
     */
    public final void setMoveAnim(int type, int anim, boolean force) {
        if (type == 1) {
            this.frame = Box.pool[Hero.spawnIdxA];
            this.anim = this.frame.sheet;
            this.offX = (short) Game.randomInt(-2, 2);
            this.offY = (short) -(this.height >> 1);
        }
		else {
            this.frame = Box.pool[Hero.spawnIdxB];
            this.anim = this.frame.sheet;
            this.offX = 0;
            this.offY = 1;
        }
        this.hidden = false;
        if (force || this.effectSeq != anim) {
            this.effectSeq = (short) anim;
            this.frameIdx = 0;
            this.effectImage = (short) this.anim.getFrameImage(this.effectSeq, 0);
            this.animTick = 0;
            this.animDone = false;
        }
    }
    public final void hideNow() {
        this.hidden = true;
    }

    /**
     * Decodes attackType as direction * 1000 + suffix. Direction 0 with suffix 0 or 1 gives
     * sequences 3 or 4, directions 1 to 3 give 5 to 7, direction 4 gives 0 for suffix below 6 and
     * 1 otherwise, and -1 or any other direction gives 2. Example: 4007 gives direction 4, suffix
     * 7, sequence 1.
     */
    public final void setAttackAnim(int attackType, boolean force) {
        this.anim = Animation.sheets[16];
        this.offX = 0;
        this.offY = 0;
        int dir = attackType / 1000;
        int suffix = attackType % 1000;
        if (attackType == -1) {
            dir = -1;
        }
        int s;
		if (dir == 0) {
            if (suffix == 0) {
                s = 3;
            }
			else {
                if (suffix != 1) {
                    // Direction 0 with another suffix returns here after the sheet and offsets
                    // above were already replaced, leaving the previous sequence running on the
                    // new sheet.
                    return;
                }
                s = 4;
            }
        }
		else if (dir == 1) {
            s = 5;
        }
		else if (dir == 2) {
            s = 6;
        }
		else if (dir == 3) {
            s = 7;
        }
		else if (dir == 4) {
            s = (suffix < 6) ? 0 : 1;
        }
		else {
            s = 2;
        }
        this.hidden = false;
        if (force || this.effectSeq != s) {
            this.effectSeq = (short) s;
            this.frameIdx = 0;
            this.effectImage = (short) this.anim.getFrameImage(this.effectSeq, 0);
            this.animTick = 0;
            this.animDone = false;
        }
    }

    private void drawBody(final Graphics g, int vx, int vy) {
        // Screen position is the stored position plus effect offset and frame anchor, minus the
        // view origin.
        this.anim.draw(g, this.curX + this.offX - vx + this.frame.anchorX, this.curY + this.offY - vy + this.frame.anchorY, false, false, this.effectImage, 0, true);
    }
    /**
     * Each call is one tick. When the tick count reaches the current frame's duration, it moves to
     * the next frame. Past the last frame it sets animDone and either loops to 0 or, when loopAnim
     * is false, stays on the last frame. Example: with three frames, non-looping, frameIdx 3 drops
     * back to 2.
     */
    public final void advanceFrame() {
        ++this.animTick;
        if (this.animTick < this.anim.getFrameDuration(this.effectSeq, this.frameIdx)) {
            return;
        }
        ++this.frameIdx;
        if (this.frameIdx >= this.anim.getFrameTotal(this.effectSeq)) {
            this.animDone = true;
            if (this.loopAnim) {
                this.frameIdx = 0;
            }
			else {
                --this.frameIdx;
            }
        }
        this.effectImage = (short) this.anim.getFrameImage(this.effectSeq, this.frameIdx);
        this.animTick = 0;
    }

    public final void paint(final Graphics g, int vx, int vy) {
        // A dying fighter in game state 4 only blinks via paintBurst. No bar, overlay or shots.
        if (this.body.dying && Game.gameState == 4) {
            this.paintBurst(g, vx, vy);
            return;
        }
        // Set on every normal paint. chase in key mode snaps straight to distant targets only
        // while this is still false.
        this.seenPlayer = true;
        if (!this.withdrawn) {
            this.drawBar(g, 0 - vx + 0, 0 - vy + 0);
            if (this.bodyFrame() >= 0 && this.state == 4 && !this.body.hidden) {
                // A frame value of 0 becomes -1, then 9, and draws nothing. A frame value of 10
                // becomes 9 and is drawn as overlay 5. Other values draw overlay value minus one.
                int overlay = this.bodyFrame() - 1;
                int ox = this.body.x - vx + 0;
                int oy = this.body.y - vy + 0 - this.height - 2;
                if (overlay == 9) {
					overlay = 5;
				}
                else if (overlay == -1){
					overlay = 9;
				}
                if (overlay != 9) {
					Game.getInstance().drawOverlay(g, overlay, ox, oy);
				}
            }
        }
        if (this.frame != null && !this.hidden) {
            this.drawBody(g, vx, vy);
        }

        // Deferred shots for the kinds tryAttack arms. The shot leaves once the body is past frame
        // 1 and a target is set. Clearing the flag first makes it fire once. Kind 18 uses the
        // arrow sheet, and the others use their own sheet.
        if (this.body.kind == 18) {
            if (Combatant.chargePending && this.body.frameIndex > 1 && this.target != null) {
                Combatant.chargePending = false;
                Game.spawner.spawn(this, this.centerX(), this.centerY(), Game.aimAngle(this.body, this.target.getBody()), 5, this.facing, Game.arrowSheet());
            }
        }
		else if (this.body.kind == 21) {
            if (Combatant.chargePending && this.body.frameIndex > 1 && this.target != null) {
                Combatant.chargePending = false;
                Game.spawner.spawn(this, this.centerX(), this.centerY(), Game.aimAngle(this.body, this.target.getBody()), 5, this.facing, this.body.sheet);
            }
        }
		else if (this.body.kind == 12) {
            if (Combatant.chargePending && this.body.frameIndex > 1 && this.target != null) {
                Combatant.chargePending = false;
                Game.spawner.spawn(this, this.centerX(), this.centerY(), Game.aimAngle(this.body, this.target.getBody()), 5, this.facing, this.body.sheet);
            }
        }
		else if (this.body.kind == 10) {
            if (Combatant.chargePending && this.body.frameIndex > 1 && this.target != null) {
                Combatant.chargePending = false;
                Game.spawner.spawn(this, this.centerX(), this.centerY(), Game.aimAngle(this.body, this.target.getBody()), 5, this.facing, this.body.sheet);
            }
        }
    }

    public static int randomSteps() {
        // Ranges from stageLevel - 2 to stageLevel, floored at 1. At stage level 2 a roll of 0
        // becomes 1.
        int steps = Game.randomInt(Game.stageLevel - 2, Game.stageLevel);
        if (steps < 1) {
            steps = 1;
        }
        return steps;
    }

    public final void setSteerX(int v) {
        this.steerX = (short) v;
    }
    public final void setSteerY(int v) {
        this.steerY = (short) v;
    }

    /**
     * Caps at maxHp. Negative amounts are not floored at zero.
     */
    public final void addHp(int amount) {
        this.curHp += amount;
        int max = this.getHpMax();
        if (this.curHp >= max) {
            this.curHp = max;
        }
    }
    public final int getHpMax() {
        return this.maxHp;
    }
    public final int getDamage() {
        return this.attack;
    }
    public final int getDefense() {
        return this.defense;
    }
    public final int getCritChance() {
        return this.critChance;
    }
    public final int getCritDamage() {
        return this.critDamage;
    }
    public final int getHitRate() {
        return this.accuracy;
    }
    public final int getGuardRate() {
        return this.dodge;
    }

    public final void release() {
        // Must run before body is nulled, because deactivate writes through body.
        this.deactivate();
        this.body = null;
        this.hurtHistory = null;
        this.offsetHistory = null;
        this.frame = null;
        this.anim = null;
        this.altBody = null;
    }

    private void drawBar(final Graphics g, int ox, int oy) {
        // Bars are drawn only in game state 4 and only for bodies with showBar set.
        if(Game.gameState != 4) return;
        // The 22-pixel bar is centred on body.x by starting 11 to the left.
        int bx = ox + this.body.x - 11;
        int by = oy + this.body.y;
        if (this.body.showBar) {
            Animation.drawBarBase(g, bx, by, 22, 4);
            g.setColor(0);
            g.drawRect(bx, by, 21, 3);
            if (!this.withdrawn) {
                if (this.side == 0) {
					g.setColor(5492991);
				}
				else if (this.kind == 4 || this.state == 4) {
					g.setColor(16711680);
				}
				else{
                    g.setColor(1832275);
				}
                // Fill width is curHp * 20 / maxHp, so 30 of 60 HP gives 10 pixels. maxHp must be
                // nonzero here.
                g.fillRect(bx + 1, by + 1, this.curHp * 20 / this.maxHp, 2);
                if (this.side == 1){
                    this.paintStatus(g, ox, oy);
				}
            }
        }
    }

    /**
     * Only fighters with attackEffect 111 regenerate. They heal once every ten seconds of the
     * shared time stamp while below 80% of max HP. The amount is lv * 4 + 6 percent of max, so max
     * 200 at level 2 gives threshold 160 and a heal of 14%, which is 28 HP. It then plays effect
     * 12 and attack pose 5, and holds the timer for twice that pose's frame delay.
     */
    public final boolean tryRegen() {
        if (this.attackEffect != 111) {
            return false;
        }
        int threshold = this.getHpMax() * 80 / 100;
        if (this.curHp < threshold) {
            if (Game.now - this.time > 10000L) {
                this.time = Game.now;
                int lv = this.getHintValue(0);
                int pct = lv * 4 + 6;
                // The heal is passed to hurt as a negative amount.
                this.hurt(-(this.getHpMax() * pct / 100));
                this.showFloatText(-2, -(this.height >> 1));
                this.setMoveAnim(0, 12, true);
                this.setAnimation(this.body, this.getAttackIndex(5), true);
                this.setTimer(this.body.sheet.frameDelay(5) << 1);
                return true;
            }
        }
        return false;
    }

    /**
     * Key mode heads for p's target point. Otherwise it heads for p's body and first tries to
     * attack. A true result from tryAttack ends the tick without walking.
     */
    public final void chase(final Game game, final Actor p, final boolean isKey) {
        int tx, ty;
        if (isKey) {
            tx = p.getTargetX();
            ty = p.getTargetY();
        }
		else {
            tx = p.getBody().x;
            ty = p.getBody().y;
        }
        int dx = tx - this.body.x;
        int dy = ty - this.body.y;
        int axisPref = this.pickAxis(isKey, Math.abs(dx), Math.abs(dy));
        if (!isKey) {
			if (this.tryAttack(game, p, dx, dy)) {
				return;
			}
        }
		if(isKey) {
            int dist = Game.distance(dx, dy);
            // Key mode snaps to the goal when within 5 pixels, or when beyond 64 pixels before
            // this fighter has ever been painted.
            if (dist < 5 || (dist > 64 && !this.seenPlayer)) {
                this.setCurX(tx);
                this.setCurY(ty);
                this.setAnimation(this.body, this.getAttackIndex(this.facing), false);
                return;
            }
        }
        this.stepToward(game, axisPref, dx, dy);
    }

    /**
     * Returns 1 to move horizontally or 2 vertically. Normally the longer offset wins and ties are
     * random.
     */
    private int pickAxis(boolean isKey, int adx, int ady) {
        // In mode 1 close to the target, the choice compares against maxSpeed so the fighter lines
        // up on the shorter side rather than the longer one.
        if (this.moveMode == 1 && !isKey && this.hitH > adx && this.hitH > ady) {
            // Example: adx 3 with maxSpeed 4 picks vertical even if adx exceeds ady.
            if ((adx > ady && ady > this.maxSpeed) || adx < this.maxSpeed) {
				return 2;
			}
           return 1;
        }
		else if (adx > ady) {
            return 1;
        }
		else if (adx >= ady) {
            return (Game.randomInt(0, 1) >= 1) ? 2 : 1;
        }
        return 2;
    }

    /**
     * Performing the attack releases the cooldown latch, so the next call rechecks the cooldown.
     */
    private void countAttack() {
        ++this.attackCount;
        this.attackLatched = false;
    }
    /**
     * Returns true when chase should not walk this tick. That happens when attacks are blocked,
     * while waiting to return home, and whenever the goal is inside reach. Returns false only when
     * the goal is out of reach.
     */
    private boolean tryAttack(final Game game, final Actor target, int dx, int dy) {
        boolean ready = true;
        // Once the cooldown has elapsed, it stamps the time and latches. A latched fighter stays
        // ready until it actually attacks.
        if (!this.attackLatched) {
            if (Game.now - this.lastAttack < this.attackCooldown) {
                ready = false;
            }
			else {
                this.lastAttack = Game.now;
                this.attackLatched = true;
            }
        }
        if (!this.canAttack) {
            return true;
        }
        // After an attack, the fighter holds still until its active body goes inactive, then
        // becomes able to act and returns home.
        if (!this.homeFlag) {
            if (!this.getActiveBody().active) {
                return true;
            }
            this.mayAct = true;
            this.setHomeFlag(true);
        }
        int rx = 0;
        int ry = 0;
        // Mode 0 halves the width across the facing line. Mode 1 swaps width and height for
        // sideways facings. Other modes use both as given. Example: mode 0, facing 0, hitW 20,
        // hitH 16 gives rx 10 and ry 16.
        if (this.moveMode == 0) {
            if (this.facing == 0 || this.facing == 1) {
                rx = this.hitW >> 1;
                ry = this.hitH;
            }
			else if (this.facing == 2 || this.facing == 3) {
                rx = this.hitW;
                ry = this.hitH >> 1;
            }
        }
		else if (this.moveMode == 1) {
            if (this.facing == 0 || this.facing == 1) {
                rx = this.hitW;
                ry = this.hitH;
            }
			else {
                rx = this.hitH;
                ry = this.hitW;
            }
        }
		else {
            rx = this.hitW;
            ry = this.hitH;
        }
        boolean inHit = false;
        // The crossing axis needs 5 pixels of extra margin. With rx 10, ry 16, dx 4 and dy -10,
        // the check is 16 > 10 and 5 > 4, so the target is in reach. A facing outside 0 to 3 never
        // hits.
        if (this.facing == 0 || this.facing == 1) {
            if (ry > Math.abs(dy)) {
				if (rx - 5 > Math.abs(dx)) {
					inHit = true;
				}
			}
        }
		else if (this.facing == 2 || this.facing == 3) {
            if (rx > Math.abs(dx) && ry - 5 > Math.abs(dy)) {
				inHit = true;
			}
        }
        if (!inHit) {
			return false;
		}
        // In reach but still cooling down: it stands in its attack-index pose instead of walking.
        if (!ready) {
            this.setAnimation(this.body, this.getAttackIndex(this.facing), false);
            return true;
        }
        this.countAttack();
        int d = Game.directionTo(dx, dy);
        if (d > -1) {
			this.setFacing(d);
		}
        if (this.side == 0) {
			this.mayAct = false;
		}
        int fd = this.getSkillIndex(this.facing);
        this.setAnimation(this.body, fd, false);
        // The timer is held for the skill's frame delay shifted by shift. skipNext stops the next
        // restoreTimer from cutting it short.
        int gap = this.body.sheet.frameDelay(fd) << this.shift;
        this.skipNext = true;
        this.setTimer(gap);
        unfreeze();
        this.setHomeFlag(false);
        // Attacks from the other side register this fighter with the hero.
        if (this.side != Game.hero.side) {
			Game.hero.dirty = true;
			Game.hero.addTarget(this);
		}

        // Kinds 18, 21, 12 and 10 defer their shot to paint through the static flag. Kinds 14, 11
        // and 24 spawn at the target's position at once. Kind 23 fires a three-way spread
        // immediately.
        if (this.body.kind == 18) {
            Combatant.chargePending = true;
            this.target = target;
        }
		else if (this.body.kind == 14) {
            Game.spawner.spawn(this, target.getBody().x, target.getBody().y, Game.angleOf(dx, dy), 0, 0, this.body.sheet);
        }
		else if (this.body.kind == 21) {
            Combatant.chargePending = true;
            this.target = target;
        }
		else if (this.body.kind == 11){
            Game.spawner.spawn(this, target.getBody().x, target.getBody().y, Game.angleOf(dx, dy), 0, 0, this.body.sheet);
        }
		else if (this.body.kind == 24){
            Game.spawner.spawn(this, target.getBody().x, target.getBody().y, Game.angleOf(dx, dy), 0, 0, this.body.sheet);
        }
		else if (this.body.kind == 12){
            Combatant.chargePending = true;
            this.target = target;
        }
		else if (this.body.kind == 10){
            Combatant.chargePending = true;
            this.target = target;
        }
		else if (this.body.kind == 23){
            Combatant.chargePending = true;
            this.target = target;
            Combatant.chargeDone = false;
			if (Combatant.chargePending){
				if (!Combatant.chargeDone && this.target != null){
					Game.spawner.spawn(this, this.centerX(), this.centerY(), Game.aimAngle(this.body, this.target.getBody()), 5, this.facing, this.body.sheet);
					int i = 1;
					// The loop body runs exactly once.
					while (i < 2){
						// two extra shots, 45 degrees to either side of the aim
						Game.spawner.spawn(this, this.centerX(), this.centerY(), Game.aimAngle(this.body, this.target.getBody()) + 45, 5, this.facing, this.body.sheet);
						Game.spawner.spawn(this, this.centerX(), this.centerY(), Game.aimAngle(this.body, this.target.getBody()) - 45, 5, this.facing, this.body.sheet);

						i = i + 1;
					}
				}
				// Clearing here leaves nothing for paint to fire for kind 23.
				Combatant.chargePending = false;
			}
        }
        return true;
    }

    /**
     * Returns a random direction from 0 to 3 other than exclude. With exclude 2, rolls 0, 1 and 2
     * give 0, 1 and 3. exclude must be within 0 to 3.
     */
    private static int randomOther(int exclude) {
        int r = Game.randomInt(0, 2);
        return (r >= exclude) ? (r + 1) : r;
    }
    /**
     * A detour schedules 3 to 5 steps and a normal move 1 or 2. The caller's runSteps consumes one
     * of them at once.
     */
    private void scheduleSteps(int mode, boolean shortRun) {
        if (shortRun) {
			this.pendingSteps = Game.randomInt(3, 5);
		}
        else {
			this.pendingSteps = Game.randomInt(1, 2);
		}
        this.pendingMode = mode;
    }
    private void stepAction(final Game game, int mode) {
        this.runSteps(game, mode, game.walkSteps(this.body, mode, this.body.steps));
    }
    /**
     * Faces and animates the given direction, applies the walk roll and uses up one scheduled
     * step.
     */
    private void runSteps(final Game game, int mode, int roll) {
        this.setFacing(mode);
        this.setAnimation(this.body, this.getIndexFor(mode), false);
        Game.applyWalk(this, roll);
        --this.pendingSteps;
    }
    /**
     * Scheduled steps always finish first, in their stored direction, whatever dx/dy now say.
     * Otherwise forcedMode, if set, replaces the requested axis. Axis 1 walks right or left by dx,
     * axis 2 down or up by dy, and 3 walks both.
     */
    private void stepToward(final Game game, int mode, int dx, int dy) {
        if (this.pendingSteps > 0) {
            this.stepAction(game, this.pendingMode);
            return;
        }
        int chosen = (this.forcedMode != -1) ? this.forcedMode : mode;
        switch (chosen) {
			case 1: {
                // the lower 12 bits of the roll carry the granted step length
                if (dx > 0) {
                    // Example: dx 10, maxSpeed 3, and a roll whose low bits are 1. That sets
                    // forcedMode 2 and schedules 3 to 5 detour steps in a direction other than
                    // right, with one taken now. When those run out, the next call moves on the
                    // vertical axis.
                    int roll = game.walkSteps(this.body, 3, this.body.steps);
                    // The roll is compared against maxSpeed, which setBaseSteps also writes into
                    // body.steps; a granted step shorter than that means the path was cut short,
                    // so the fighter switches to the other axis for a 3 to 5 step detour.
                    if ((roll & 0xFFF) < this.maxSpeed) {
                        // forcedMode pins the next stepToward call to the crossing axis until a
                        // full-length roll resets it to -1.
                        this.forcedMode = 2;
                        this.scheduleSteps(randomOther(3), true);
                        this.runSteps(game, this.pendingMode, roll);
                        return;
                    }
                    // A full-length roll clears any forced axis and schedules 1 or 2 more steps in
                    // the same direction.
                    this.forcedMode = -1;
                    this.scheduleSteps(3, false);
                    this.runSteps(game, this.pendingMode, roll);
                    return;
                }
				else {
                    int roll = game.walkSteps(this.body, 2, this.body.steps);
                    if ((roll & 0xFFF) < this.maxSpeed) {
                        this.forcedMode = 2;
                        this.scheduleSteps(randomOther(2), true);
                        this.runSteps(game, this.pendingMode, roll);
                        return;
                    }
                    this.forcedMode = -1;
                    this.scheduleSteps(2, false);
                    this.runSteps(game, this.pendingMode, roll);
                    return;
                }
            }
			case 2: {
                if (dy > 0) {
                    int roll = game.walkSteps(this.body, 1, this.body.steps);
                    if ((roll & 0xFFF) < this.maxSpeed) {
                        this.forcedMode = 1;
                        this.scheduleSteps(randomOther(1), true);
                        this.runSteps(game, this.pendingMode, roll);
                        return;
                    }
                    this.forcedMode = -1;
                    this.scheduleSteps(1, false);
                    this.runSteps(game, this.pendingMode, roll);
                    return;
                }
				else {
                    int roll = game.walkSteps(this.body, 0, this.body.steps);
                    if ((roll & 0xFFF) < this.maxSpeed) {
                        this.forcedMode = 1;
                        this.scheduleSteps(randomOther(0), true);
                        this.runSteps(game, this.pendingMode, roll);
                        return;
                    }
                    this.forcedMode = -1;
                    this.scheduleSteps(0, false);
                    this.runSteps(game, this.pendingMode, roll);
                    return;
                }
            }
			case 3: {
				// The diagonal move walks horizontally, then vertically, faces the vertical
				// direction, and leaves the detour state untouched.
				int roll;
                if (dx > 0) {
                    roll = game.walkSteps(this.body, 3, this.body.steps);
                }
				else {
                    roll = game.walkSteps(this.body, 2, this.body.steps);
                }
                Game.applyWalk(this, roll);
                int vert;
				int roll2;
                if (dy > 0) {
                    vert = 1;
                    roll2 = game.walkSteps(this.body, 1, this.body.steps);
                }
				else {
                    vert = 0;
                    roll2 = game.walkSteps(this.body, 0, this.body.steps);
                }
				this.setFacing(vert);
                this.setAnimation(this.body, this.getIndexFor(vert), false);
                Game.applyWalk(this, roll2);
                return;
            }
			default: {
                // Any other axis value only clears forcedMode. Nothing moves this call.
                this.forcedMode = -1;
            }
        }
    }

    /**
     * Walks toward its own target point, choosing the axis like pickAxis but without the mode-1
     * rule.
     */
    public final void aimAt(final Game game) {
        int dx = this.targetX - this.body.x;
        int dy = this.targetY - this.body.y;
        int axis;
        if (Math.abs(dx) > Math.abs(dy)) {
            axis = 1;
        }
        else if (Math.abs(dx) < Math.abs(dy)) {
            axis = 2;
        }
		else if (Game.randomInt(0, 1) >= 1) {
            axis = 2;
        }
		else {
            axis = 1;
        }
        this.stepToward(game, axis, dx, dy);
    }

    /**
     * Side 0 never attacks while Deputy.attackMode is 1. Otherwise it picks the nearest target
     * distanceTo accepts, keeping the earlier one on ties, and returns false when none qualifies
     * or the array is empty.
     */
    public final boolean attackAny(Game game, Actor[] targets, int mode, boolean onlyCheck) {
        if (this.side == 0 && Deputy.attackMode == 1) {
            return false;
        }
        int best = -1;
        int bestIdx = -1;
        for (int i = 0; i < targets.length; ++i) {
            int d = this.distanceTo(game, targets[i], mode);
            if (d != -1) {
                if (best == -1 || d < best) {
                    best = d;
                    bestIdx = i;
                }
            }
        }
        if (bestIdx == -1) {
            return false;
        }
        return this.hitTarget(game, targets[bestIdx], best, mode, onlyCheck);
    }

    public final boolean attackTarget(final Game game, final Actor target, int mode, boolean onlyCheck) {
        // The same checks as attackAny for one target. The distance is computed twice.
        return (this.side != 0 || Deputy.attackMode != 1) && this.distanceTo(game, target, mode) != -1 && this.hitTarget(game, target, this.distanceTo(game, target, mode), mode, onlyCheck);
    }

    /**
     * Mode 2 uses range; other modes use rangeNear and lose the sticky inRange once the
     * fighter is more than rangeFar from its target point.
     */
    private boolean hitTarget(final Game game, final Actor target, int dist, int mode, boolean onlyCheck) {
        if (mode == 2) {
            if (dist <= this.range || this.inRange) {
                if (!onlyCheck) {
                    // onlyCheck reports reach without marking the target or locking on.
                    target.pendingAction = 2;
                    this.lockOn(target);
                }
                return true;
            }
            return false;
        }
		else {
            // This distance is from the body to its own target point, not to the enemy. With
            // rangeFar 40 and a distance of 50, the sticky inRange is dropped.
            int d = Game.distance(this.body.x - this.targetX, this.body.y - this.targetY);
            if (d > this.rangeFar) {
				this.inRange = false;
			}
            if (dist <= this.rangeNear || this.inRange) {
                if (!onlyCheck) {
                    target.pendingAction = 2;
                    this.lockOn(target);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Returns -1 for a null, self, withdrawn or hidden target. Mode 2 measures from a point one
     * height ahead in the facing direction, so facing 3 with height 20 starts 20 pixels to the
     * right.
     */
    private int distanceTo(final Game game, final Actor target, int mode) {
        if (target == null || this.isBlocked(target)) {
            return -1;
        }
        if (mode == 2) {
            int ax = this.body.x;
            int ay = this.body.y;
            switch (this.facing) {
                case 0: {
                    ay -= this.height;
                    break;
                }
                case 1: {
                    ay += this.height;
                    break;
                }
                case 2: {
                    ax -= this.height;
                    break;
                }
                case 3: {
                    ax += this.height;
                    break;
                }
            }
            return Game.distance(ax - target.getBody().x, ay - target.getBody().y);
        }
        return Game.distance(this.body.x - target.getBody().x, this.body.y - target.getBody().y);
    }

    private boolean isBlocked(final Actor a) {
        return a.equals(this) || a.withdrawn || a.getBody().hidden;
    }

    /**
     * Phase 1 wanders freely. Phases 2, 5, 6, 7 and 9 fall through to the script table. Any other
     * phase does nothing. autoWalk true means a new leg is chosen this tick, and the following
     * ticks carry it out until stepsLeft runs out.
     */
    public final void updateScript(final Game game) {
        switch (this.phase) {
            case 1: {
                if (this.autoWalk) {
                    this.stepsLeft = this.initScript(Game.randomInt(0, 1));
                    this.autoWalk = false;
                    return;
                }
                if (this.stepsLeft <= 0) {
                    this.autoWalk = true;
                    return;
                }
                // Walk legs move body.steps in the facing direction each tick. Attack-pose legs
                // stand still while stepsLeft counts down.
                switch (this.stepMode) {
                    case 0: {
                        Game.applyWalk(this, game.walkSteps(this.body, this.facing, this.body.steps));
                        break;
                    }
                }
                --this.stepsLeft;
                return;
            }
            case 2: {}
			case 5: {}
			case 6: {}
			case 7: {}
			case 9: {
                if (this.script == null) {
                    return;
                }
                if (this.autoWalk) {
                    switch (Game.randomInt(0, 1)) {
                        case 0: {
                            // stepsLeft and the target come from pickScriptStep. doSteerStep only
                            // sets facing and animation here, and its own random span is
                            // discarded.
                            this.doSteerStep(this.pickScriptStep());
                            this.stepMode = 0;
                            break;
                        }
						case 1: {
                            this.stepsLeft = this.doAttackStep(Game.randomInt(0, 3));
                            this.stepMode = 1;
                            break;
                        }
                    }
                    this.autoWalk = false;
                    return;
                }
                if (this.stepsLeft <= 0) {
                    this.autoWalk = true;
                    return;
                }
                switch (this.stepMode) {
                    case 0: {
                        // A leg is walked in chunks of at most body.steps. With 3 steps and 5
                        // left, it moves 3, then 2.
                        int room = this.getSteps();
                        int span;
						if (room > this.stepsLeft) {
							span = this.stepsLeft;
						}
						else {
							span = room;
						}
                        this.stepsLeft -= span;
                        // direction in the upper bits, step length in the lower 12
                        Game.applyWalk(this, (this.facing << 12 | span));
                        return;
                    }
                    case 1: {
                        // In the script phases an attack-pose leg ends at once, so the next tick
                        // picks a new leg.
                        this.autoWalk = true;
                        this.stepsLeft = 0;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Choice 0 starts a random walk leg and 1 a random attack-pose leg. Any other choice returns
     * 0, which restarts selection next tick.
     */
    private int initScript(int choice) {
        int span = 0;
        switch (choice) {
            case 0: {
                span = this.doSteerStep(Game.randomInt(0, 3));
                this.stepMode = 0;
                break;
            }
            case 1: {
                span = this.doAttackStep(Game.randomInt(0, 3));
                this.stepMode = 1;
                break;
            }
        }
        return span;
    }
    /**
     * Returns a random span from 2 to 6. A mode outside 0 to 3 changes facing but leaves the
     * animation alone.
     */
    private int doSteerStep(int mode) {
        int span = Game.randomInt(2, 6);
        this.setFacing(mode);
        switch (mode) {
            case 0: {
                this.setAnimation(this.body, this.getIndexFor(0), false);
                break;
            }
			case 1: {
                this.setAnimation(this.body, this.getIndexFor(1), false);
                break;
            }
			case 2: {
                this.setAnimation(this.body, this.getIndexFor(2), false);
                break;
            }
			case 3: {
                this.setAnimation(this.body, this.getIndexFor(3), false);
                break;
            }
        }
        return span;
    }
    /**
     * Returns a random span from 1 to 5 after posing. Kind 4 returns 0 without turning, so the leg
     * ends immediately.
     */
    public final int doAttackStep(int mode) {
        if (this.kind == 4) {
            return 0;
        }
        int span = Game.randomInt(1, 5);
        this.setFacing(mode);
        switch (mode) {
            case 0: {
                this.setAnimation(this.body, this.getAttackIndex(0), false);
                break;
            }
			case 1: {
                this.setAnimation(this.body, this.getAttackIndex(1), false);
                break;
            }
			case 2: {
                this.setAnimation(this.body, this.getAttackIndex(2), false);
                break;
            }
			case 3: {
                this.setAnimation(this.body, this.getAttackIndex(3), false);
                break;
            }
        }
        return span;
    }

    private void clearAltBody() {
        this.altBody = null;
    }

    public final void paintBurst(final Graphics g, int vx, int vy) {
        // Drawn steadily while more than 5 seconds of life remain, then blinks ever faster.
        if (this.lifeLeft > 5) {
            this.drawBody(g, vx, vy);
        }
		else {
            if (this.shakeTick > 0) {
                --this.shakeTick;
            }
			else {
                // Each cycle the period shrinks by one, down to 2. With shakeLen 6 the period
                // drops to 5, and the body shows while the countdown is 5, 4 or 3 and hides at 2,
                // 1 and 0.
                this.shakeLen -= 1;
                if (this.shakeLen < 2) {
					this.shakeLen = 2;
				}
                this.shakeTick = this.shakeLen;
            }
            if (this.shakeTick > this.shakeLen / 2) {
				this.drawBody(g, vx, vy);
			}
        }
        // The effect animation advances whether or not it was drawn this tick.
        this.advanceFrame();
    }

    public final void drainLife() {
        if (this.body.dying) {
            long now = Game.now;
            // At most one life is taken per second of Game.now. At zero it reports the body's id
            // to Game.onEntityDeath.
            if (now - this.lastDrain > 1000L) {
                this.lastDrain = now;
                --this.lifeLeft;
                if (this.lifeLeft <= 0) {
					Game.onEntityDeath(this.body.id);
				}
            }
        }
    }
    public final void deactivate() {
        // Clears only the dying flag on the current body.
        this.body.dying = false;
    }
}
