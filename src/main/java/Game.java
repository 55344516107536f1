/*
 * Runs the game as one object driven by a frame loop on its own thread. About every 60 ms tick
 * latches the keys, then updates screens and menus, then the field: scripts, walking, entity
 * animation, battle, camera. The canvas then repaints the field, the menus and the toast. Most
 * state is static and shared across these steps: key bits, gameState (0 start screen, 4 play, 9
 * script, 12 shop dialog), the current room and camera, the battle lists, and the menu flags that
 * pause the field. Saves and purchases go to record stores as DataOutputStream records whose field
 * order the matching readers must follow exactly.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏主体. 唯一实例, 帧循环, 按键状态和游戏时钟.
 */
public final class Game implements Runnable {
    /** 每帧毫秒数 */
    public static final int FRAME_MS = 60;

    private static Game instance;
    /**
     * Besides random numbers, this object serves as the lock for the key bits, which the canvas
     * key callbacks change from another thread.
     */
    private static final Random rand = new Random();

    /** 当前时间 (毫秒), 每帧更新 */
    public static long now;
    public static int frameCount;
    public static int gameState;

    /** 按住的键, 本帧新按下的键, 以及上一帧之后按下的键 */
    private static int keysHeld, keysNew, keysLatched;

    public final Canvas canvas = new View();
    /**
     * volatile because stop may be called from a thread other than the loop.
     */
    private volatile boolean running;

    public static Game getInstance() {
        if (instance == null) instance = new Game();
        return instance;
    }

    public void start() {
        // A second start while running starts no second loop.
        if (running) return;
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            tick();
            // serviceRepaints waits for paint to finish, so the next tick never runs while the
            // previous frame is drawn.
            canvas.repaint();
            canvas.serviceRepaints();
            // Example: tick and paint take 45 ms, so the loop sleeps 15; if they take 70, it
            // sleeps the minimum 5.
            long rest = FRAME_MS - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                // An interrupt ends the loop the same way stop does.
                running = false;
            }
        }
    }

    /** 单步循环游戏一帧 */
    public void tick() {
        now = System.currentTimeMillis();
        frameCount++;
        synchronized (rand) {
            // Snapshot and clear under the lock, so a press arriving during the swap lands in
            // either this frame or the next, never in neither.
            keysNew = keysLatched;
            keysLatched = 0;
        }
        // Screens go first, so a menu opened by this frame's key already pauses the field in
        // tickField.
        tickScreen();
        tickField();
        // a choice box (DialogManager.showChoice) sets menuOpen: it is the pause menu only while the field is paused without a box dialog or the merchant shop
        if (boxDialogOpen || ForgeScreen.shopMode || !paused) menuOpen = false;
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        paintField(g);
        paintScreen(g);
    }

    /** 本帧是否按下了 mask 中的键 */
    public static boolean keyPressed(int mask) {
        return (keysNew & mask) != 0;
    }

    public static boolean isKeyPressed(int mask) {
        return keyPressed(mask);
    }

    /** mask 中的键是否被按住 */
    public static boolean keyHeld(int mask) {
        // keysNew is included so a tap shorter than one frame still counts as held for that frame.
        return ((keysHeld | keysNew) & mask) != 0;
    }

    /**
     * keysLatched is left alone: a press that arrives after this frame's snapshot still shows up
     * next frame.
     */
    public static void clearKeys() {
        keysNew = 0;
        keysHeld = 0;
    }

    /** 两端都包含的随机整数 */
    public static int randomInt(int lo, int hi) {
        // hi <= lo returns lo. Shifting by >>> 1 makes the value non-negative before the modulo;
        // randomInt(90, 110) takes it modulo 21, giving 90..110.
        if (hi <= lo) return lo;
        return lo + (rand.nextInt() >>> 1) % (hi - lo + 1);
    }

    /** 键码转换为按键位: 位 n 为数字键 n, 方向键和确定键在高位 */
    static int keyMask(Canvas c, int keyCode) {
        // Digit keys map to bit n: KEY_NUM5 gives 0x20, which is why confirm is tested as 0x10020
        // (FIRE or 5).
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) return 1 << (keyCode - Canvas.KEY_NUM0);
        if (keyCode == Canvas.KEY_POUND) return 0x800;
        if (keyCode == Canvas.KEY_STAR) return 0x400;
        // Key codes -6 and -7 map to the bits tickScreen reads as the left and right soft keys.
        if (keyCode == -6) return 0x20000;
        if (keyCode == -7) return 0x40000;
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key,
            // and such a key yields no bits.
            action = c.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case Canvas.UP: return 0x4000;
            case Canvas.DOWN: return 0x8000;
            case Canvas.LEFT: return 0x1000;
            case Canvas.RIGHT: return 0x2000;
            case Canvas.FIRE: return 0x10000;
        }
        return 0;
    }

    /**
     * A release clears only the held bit; the latched bit stays until the next tick reads it, so
     * quick taps are not lost.
     */
    static void onKey(int mask, boolean down) {
        synchronized (rand) {
            if (down) {
                keysHeld |= mask;
                keysLatched |= mask;
            } else {
                keysHeld &= ~mask;
            }
        }
    }

    // ---- 战斗: 敌人, 主角的连击和技能, 快捷栏, 投射物, 场上的副将 ----
    /** 快捷栏四格的键: 1, 3, 7, 9; * 键切换副将的攻击/防御 */
    static final int[] quickKeys = {0x2, 0x8, 0x80, 0x200};
    /** 技能 (SkillData 的序) 的伤害百分比 (0 为不造成伤害) 和附带的状态 */
    static final short[] skillPercent = {160, 130, 0, 160, 200, 120, 120, 120, 0, 200, 300, 150};
    static final short[] skillStatus = {0, 106, 0, 0, 109, 113, 104, 105, 0, 0, 106, 0};
    /** 朝向 (上下左右) 的角度, 与 Particle 相同 (向上为 90) */
    static final int[] facingAngles = {90, 270, 180, 0};
    /** 飞行中的投射物 (Shooter) 和发射者; 技能特效 (BurstEmitter) */
    static final java.util.Vector shots = new java.util.Vector(), shotOwners = new java.util.Vector(), bursts = new java.util.Vector();
    /** 角色身上的状态: [0] 限制 (104/105/107) 结束, [1] 减速结束, [2] 中毒结束, [3] 中毒每秒伤害, [4] 下次中毒 */
    static final java.util.Hashtable statusTable = new java.util.Hashtable();
    /** 主角这一段攻击的剩余帧数, 攻击中又按了确定键, 死亡后的帧数 */
    static int attackTicks, deadTicks;
    static boolean attackQueued;

    /** 主角在攻击, 死亡或不能移动: 不走动 */
    static boolean heroBusy() {
        // canFlee false also stops walking, which is how movement restrictions reach the hero.
        return attackTicks > 0 || hero.dead || !hero.canFlee;
    }

    /** 射手类单位: 伤害由投射物造成 */
    static boolean isRanged(int kind) {
        // Ranged units deal damage only through shots; melee damage is dealt directly in tickUnit
        // and tickBattle.
        return kind == 18 || kind == 21 || kind == 12 || kind == 10 || kind == 23 || kind == 14 || kind == 11 || kind == 24;
    }

    /** 没有美术的特效动画组: 色块的大小和颜色 */
    static Animation effectSheet(int id, int w, int h, int color) {
        // The sheet object is shared, so resizing it here changes every box already using that id.
        Animation a = sheetFor(id);
        a.cellWidth = w;
        a.cellHeight = h;
        a.color = color;
        return a;
    }

    /** a 攻击 t: 命中 (命中 - 闪避), 伤害 (攻击 * pct% 对防御), 暴击 (暴击率, 暴击伤害), 护盾, 附带的效果; 返回伤害 */
    static int strike(Actor a, Actor t, int pct) {
        // Dead or withdrawn targets take nothing and 0 is returned, so callers count a result
        // above 0 as a hit.
        if (a == null || t == null || t.curHp <= 0 || t.withdrawn) return 0;
        // Hit if a roll of 0..99 is below hit rate minus guard: 95 against 15 hits 80 times in
        // 100.
        if (randomInt(0, 99) >= a.getHitRate() - t.getGuardRate()) return 0;
        // Integer steps left to right: damage 200, pct 100, defense 25 gives 200*100/125 = 160,
        // then 90..110 % of that.
        int dmg = a.getDamage() * pct / (100 + t.getDefense()) * randomInt(90, 110) / 100;
        // Crit damage is a percent multiplier: 160 with 150 becomes 240.
        if (randomInt(0, 99) < a.getCritChance()) dmg = dmg * a.getCritDamage() / 100;
        // A hit always does at least 1 before the shield.
        if (dmg < 1) dmg = 1;
        // Only the hero has a shield here; it takes damage first, and a fully absorbed hit still
        // shows as 0.
        if (t == hero && hero.shield > 0) {
            int absorbed = Math.min(dmg, hero.shield);
            hero.shield -= absorbed;
            dmg -= absorbed;
        }
        t.hurt(dmg);
        t.showFloatText(0, -t.getHeight());
        // Effects get the damage after the shield, so lifesteal heals from what actually landed.
        for (int i = 0; i < a.getHintCount(); i++) applyHint(a, t, a.getHintType(i), a.getHintValue(i), dmg);
        // The death check comes after effects; applyHint skips dead targets, so a killing blow
        // applies no status and no lifesteal.
        if (t.curHp <= 0) kill(t);
        return dmg;
    }

    /** 攻击附带的效果: 104 不能攻击, 105 眩晕, 107 不能移动, 106 受击硬直, 109 中毒, 110 吸血, 113 减速 */
    static void applyHint(Actor a, Actor t, int type, int value, int dmg) {
        if (t.curHp <= 0) return;
        long[] s = (long[]) statusTable.get(t);
        // Created on the first status hit; the table holds it until spawnUnits clears it.
        if (s == null) statusTable.put(t, s = new long[5]);
        // the status shows as an effect on the body
        if (type == 104 || type == 105 || type == 107 || type == 109 || type == 113) t.setMoveAnim(1, type - 100, true);
        switch (type) {
            case 104:
            case 105:
            case 107:
                // Restrictions end 2 s later, when tickBattle sees s[0] pass and calls
                // enableActions.
                t.restrictActions(type);
                s[0] = now + 2000;
                break;
            case 106:
                // Only a Combatant reacts, by forcing its body back to the animation from
                // getAttackFrame.
                if (t instanceof Combatant) {
                    Combatant c = (Combatant) t;
                    c.setAnimation(c.body, c.getAttackFrame(), true);
                }
                break;
            case 109:
                // Poison lasts 5 s and ticks once a second for value% of max health, at least 1:
                // max 300 with value 2 loses 6 per tick, about five ticks.
                s[2] = now + 5000;
                s[3] = Math.max(1, t.getHpMax() * Math.max(1, value) / 100);
                s[4] = now + 1000;
                break;
            case 110:
                // Heals the attacker by dmg * lifesteal / 100: 80 damage at 25 heals 20; the float
                // shows at mid-body.
                if (a.lifesteal > 0) {
                    a.hurt(-(dmg * a.lifesteal / 100));
                    a.showFloatText(-2, -(a.getHeight() >> 1));
                }
                break;
            case 113:
                // Slowed for 3 s; the tickBattle expiry check calls restoreSpeed.
                t.slowDown(2);
                s[1] = now + 3000;
                break;
        }
    }

    /** 生命为 0: 主角死亡; 副将倒下待复活; 敌人开始消失 (之后 onEntityDeath 给奖励) */
    static void kill(Actor t) {
        if (t == hero) {
            // Resets both counters so tickBattle starts the death countdown from 0 and no attack
            // is mid-way.
            hero.die();
            deadTicks = 0;
            attackTicks = 0;
            return;
        }
        Combatant c = (Combatant) t;
        c.withdrawn = true;
        // A fallen deputy stays in units, withdrawn and hidden; slot state 5 and reviveFlag mark
        // it for revival.
        if (c.side == 0) {
            Deputy.reviveFlag = true;
            Deputy.slotState[Deputy.fightSlot][0] = 5;
            c.mayAct = false;
            c.body.hidden = true;
            return;
        }
        // An enemy body is hidden but marked dying: paintBattle still calls paint on dying units,
        // and tickUnit calls drainLife each frame until onEntityDeath removes it.
        Box b = c.body;
        c.setAnimation(b, c.getDefendFrame(), true);
        b.hidden = true;
        b.dying = true;
        // lifeLeft and lastDrain are read by drainLife while the body is dying.
        c.lifeLeft = 3;
        c.lastDrain = now;
        c.frame = b;
        c.anim = b.sheet;
        c.effectSeq = (short) c.getDefendFrame();
        c.frameIdx = 0;
        c.animTick = 0;
        // The effect starts on the first cell of the defend sequence and will not loop.
        c.effectImage = (short) b.sheet.getFrameImage(c.effectSeq, 0);
        c.loopAnim = false;
        c.hidden = false;
        c.offX = c.offY = 0;
    }

    /** t 的身体在 b 朝 facing 前方 reach 像素, 两侧 half 像素之内 */
    static boolean inFront(Box b, int facing, Box t, int reach, int half) {
        // along is distance in the facing direction, side the offset across it.
        int dx = t.x - b.x, dy = t.y - b.y;
        int along = facing == 0 ? -dy : facing == 1 ? dy : facing == 2 ? -dx : dx;
        int side = facing < 2 ? dx : dy;
        // Up to 8 px behind still counts. Facing right with the target 30 px right and 10 px down:
        // along 30, side 10, inside reach 40 and half 24.
        return along >= -8 && along <= reach && Math.abs(side) <= half;
    }

    /** 打到主角面前的敌人, 每个附带 status 效果; 返回打到的个数 */
    static int hitInFront(int reach, int half, int pct, int status, int level) {
        int n = 0;
        Combatant[] list = units;
        for (int i = 0; i < list.length; i++) {
            Combatant c = list[i];
            // Skips the hero's own side, withdrawn units, hidden bodies and anything outside the
            // box in front.
            if (c == null || c.side == 0 || c.withdrawn || c.body.hidden || !inFront(hero.getBody(), hero.facing, c.body, reach, half)) continue;
            int dmg = strike(hero, c, pct);
            if (dmg > 0) {
                n++;
                // The status uses level as its value, so poison from a level 3 skill takes 3% of
                // max health per tick.
                if (status > 0) applyHint(hero, c, status, level, dmg);
            }
        }
        return n;
    }

    /** 确定键: 连击 (Hero.nextFrame); 一段播完后短时间内再按接着下一段 */
    void tickHeroAttack() {
        // While an attack runs, count down and buffer a confirm press. At zero, return to the
        // standing frame; the buffered press starts the next combo step on the following frame.
        Hero h = hero;
        Box b = h.getBody();
        if (attackTicks > 0) {
            if (keyPressed(0x10020)) attackQueued = true;
            if (--attackTicks == 0) {
                h.resumeAnim();
                // Animation ids run 9 per facing: facing*9 is standing and facing*9+1 walking
                // (walkHero).
                h.setAnimation(b, h.facing * 9, true);
            }
            return;
        }
        h.tickAnim();
        // Parsed as (no press and nothing queued) or cannot attack or a dialog is open.
        if (!keyPressed(0x10020) && !attackQueued || !h.canAttack || dialogOpen) return;
        attackQueued = false;
        int frame = h.nextFrame();
        h.setAnimation(b, frame, true);
        // The hero stays busy for exactly one play-through of the chosen sequence.
        attackTicks = b.sheet.frameDelay(frame);
        h.clearHints();
        h.markActiveHints();
        h.buildHints();
        // The last combo step hits for 150%, the others for 100%; onTick runs only when at least
        // one enemy was hit.
        if (hitInFront(40, 24, h.isLastFrame() ? 150 : 100, 0, 0) > 0) h.onTick(h.isLastFrame());
    }

    /** 快捷栏第 k 格: 技能 (法力, 冷却) 或道具 (共用冷却 Item.ready) */
    static void useQuickSlot(int k) {
        // slot[0] 2 means a bag item at index slot[1], and 1 means skill slot[1].
        int[] slot = Hero.equipSlots[k];
        Hero h = hero;
        if (slot[0] == 2) {
            // Item.ready is the cooldown shared by all items, and only a successful use clears it.
            if (Item.ready && h.canItem && h.getEquipAt(slot[1]) != null && h.useBagItem(slot[1], h)) Item.ready = false;
            return;
        }
        int s = slot[1];
        // Skills need a field room, the skill ready, a level of at least 1 and the hero allowed to
        // cast.
        if (slot[0] != 1 || s < 0 || s > 11 || !Hero.inField || !h.canSkill || !h.effects[s].ready || h.getAttr(s) < 1) return;
        int lv = h.getAttr(s);
        // The mana cost is getEffectValue(s); too little mana shows a toast and uses nothing.
        if (h.mp < h.getEffectValue(s)) {
            toast("法力不足", 1, 40);
            return;
        }
        h.mp -= h.getEffectValue(s);
        h.effects[s].ready = false;
        Box b = h.getBody();
        BurstEmitter e = new BurstEmitter();
        // A burst effect is drawn for every skill, each in a slightly different color.
        e.configure(effectSheet(16, 10, 10, 0xff9020 + s * 0x10), 0, true, true);
        e.setPosition(b.x, b.y - 12, facingAngles[h.facing]);
        e.reset();
        bursts.addElement(e);
        // Skill 2 replaces the shield amount rather than adding to it; strike uses it up.
        if (s == 2) h.shield = SkillData.skillEffectValue(3, lv);
        if (s == 8) {
            // Skill 8 heals (10 + 5 * level)% of max health: level 2 heals 20%.
            h.hurt(-(h.getHpMax() * (10 + 5 * lv) / 100));
            h.showFloatText(-2, -(h.getHeight() >> 1));
            h.setMoveAnim(0, 12, true);
        }
        // Skills 2 and 8 have 0 percent, so they deal no damage and stop here.
        if (skillPercent[s] == 0) return;
        h.clearHints();
        h.buildHints();
        // A wider area than the normal attack; percent grows 5 per level: skill 4 at level 3 hits
        // for 210%.
        if (hitInFront(110, 40, skillPercent[s] + 5 * (lv - 1), skillStatus[s], lv) > 0) h.onTick(true);
    }

    /** 一个战斗单位的一帧: 状态 (消失中), 计时, 追击/回家/闲逛, 攻击, 回复 */
    void tickUnit(Combatant c) {
        if (c == null || c.body == null) return;
        if (c.body.dying) {
            // A dying unit only runs its fade until onEntityDeath removes it.
            c.drainLife();
            return;
        }
        if (c.withdrawn) return;
        c.decrementTimer();
        // The timer gates the AI: nothing runs until it reaches zero, then restoreTimer restarts
        // it.
        if (c.timer > 0) return;
        int attacks = c.attackCount;
        // The deputy attacks any enemy or follows the hero. An enemy attacks a player; otherwise
        // it calls aimAt when more than 32 px from its getTargetX/Y point, else runs its script.
        if (c.side == 0) {
            if (c.attackAny(this, units, 0, false)) c.chase(this, c.target, false);
            else c.chase(this, hero, true);
        } else if (c.attackAny(this, players, 0, false)) {
            c.chase(this, c.target, false);
        } else if (distance(c.body.x - c.getTargetX(), c.body.y - c.getTargetY()) > 32) {
            c.aimAt(this);
        } else {
            c.updateScript(this);
        }
        c.restoreTimer();
        // the deputy's melee hits at once; enemies' hits come through hero.addTarget
        if (c.attackCount != attacks && c.side == 0 && !isRanged(c.body.kind)) strike(c, c.target, 100);
        // Regeneration is tried only on frames when the AI ran.
        c.tryRegen();
    }

    /** 每帧 (状态 4): 主角 (死亡, 升级, 连击, 快捷栏), 单位的 AI, 敌人的近战, 状态, 投射物 */
    public void tickBattle() {
        Hero h = hero;
        Combatant d = players[1] instanceof Combatant ? (Combatant) players[1] : null;
        // The deputy is kept off the field while a revive is pending or no slot is active.
        if (d != null && (Deputy.reviveFlag || Hero.getActiveIndex() < 0)) {
            d.body.hidden = true;
            d.withdrawn = true;
        } else if (d != null && d.withdrawn && Hero.inField && Deputy.fightSlot > -1) {
            // revived on the deputy page: back on the field
            Deputy.handleSlotAction(0, Deputy.fightSlot);
        }
        // revived by the item (Deputy.revive): with full hp
        if (d != null && !d.withdrawn && d.curHp <= 0) d.curHp = d.getHpMax();
        // The deputy checks above run in every state; the rest of battle only in state 4.
        if (gameState != 4) return;
        if (h.dead) {
            // 复活 (ShopDialog 的付费复活调用 respawnPlayer); 不复活时从房间入口重来
            if (++deadTicks == 25) {
                ShopDialog.openRevive();
            } else if (deadTicks > 25) {
                hintRequested = false;
                respawnPlayer();
                warp(roomIndex, -1, -1);
            }
            return;
        }
        h.updateEffects(now);
        h.updateTick(now);
        // A level-up applies gains, recalculates stats and shows the level effect and a toast
        // once.
        if (h.hasPendingExp()) {
            h.applyLevelGains();
            h.clearPendingExp();
            h.levelStats();
            h.setMoveAnim(0, 11, true);
            toast("升级! Lv" + h.charLevel, 1, -40);
        }
        if (keyPressed(0x400)) Deputy.toggleAttackMode();
        for (int k = 0; k < 4; k++) {
            if (keyPressed(quickKeys[k])) useQuickSlot(k);
        }
        // Town rooms (not inField) have no attacks.
        if (Hero.inField) tickHeroAttack();
        Combatant[] list = units;
        for (int i = 0; i < list.length; i++) tickUnit(list[i]);
        // dirty means attackers were added to the hero's target list; each non-ranged attacker
        // that is not dying strikes its own target, and then the list is cleared.
        if (h.dirty) {
            h.dirty = false;
            for (int i = 0; i < h.itemCount; i++) {
                int id = h.getTarget(i);
                // Ids are indexes into Box.pool and are checked against Box.count first.
                Box b = id >= 0 && id < Box.count ? Box.pool[id] : null;
                if (b != null && b.owner instanceof Combatant && !b.dying && !isRanged(b.kind)) strike(b.owner, b.owner.target, 100);
            }
            h.clearTargets();
        }
        for (java.util.Enumeration e = statusTable.keys(); e.hasMoreElements();) {
            Actor t = (Actor) e.nextElement();
            long[] s = (long[]) statusTable.get(t);
            // A time in the past ends the status; setting it to 0 makes the undo run only once.
            if (s[0] != 0 && now > s[0]) {
                s[0] = 0;
                t.enableActions();
            }
            if (s[1] != 0 && now > s[1]) {
                s[1] = 0;
                t.restoreSpeed();
            }
            // Poison ticks when its next-tick time is reached; the tick after the end time still
            // deals damage and then stops.
            if (s[2] != 0 && now >= s[4] && t.curHp > 0) {
                s[4] = now + 1000;
                if (now > s[2]) s[2] = 0;
                t.hurt((int) s[3]);
                t.showFloatText(0, -t.getHeight());
                if (t.curHp <= 0) kill(t);
            }
        }
        // Walking backward lets removeElementAt work without skipping the next shot.
        for (int i = shots.size() - 1; i >= 0; i--) {
            Shooter s = (Shooter) shots.elementAt(i);
            Actor o = (Actor) shotOwners.elementAt(i);
            if (!s.isAlive()) {
                shots.removeElementAt(i);
                shotOwners.removeElementAt(i);
                continue;
            }
            Particle p = s.particle;
            if (p.getLife() >= p.getMaxLife()) continue;
            // A shot from the hero's side hits units, and an enemy's shot hits players (hero and
            // deputy).
            Actor[] targets = o.side == 0 ? (Actor[]) units : players;
            for (int j = 0; j < targets.length; j++) {
                Actor t = targets[j];
                if (t == null || t.side == o.side || t.withdrawn || t.curHp <= 0) continue;
                Box b = t.getBody();
                // Hit box: within 14 px horizontally, and from 4 px above the head to 6 px below
                // the foot point. One target per shot.
                if (Math.abs(p.getX() - b.x) < 14 && p.getY() > b.y - t.getHeight() - 4 && p.getY() < b.y + 6) {
                    strike(o, t, 100);
                    s.deactivate();
                    break;
                }
            }
        }
    }

    /** 战斗的画面: 单位的血条, 飘字, 身上的特效和消失; 主角的飘字和特效; 投射物, 技能特效; 快捷栏 */
    public void paintBattle(Graphics g, int camX, int camY) {
        Combatant[] list = units;
        for (int i = 0; i < list.length; i++) {
            Combatant c = list[i];
            // Hidden bodies are skipped unless dying, since a dying body is hidden but still fades
            // through c.paint.
            if (c == null || c.body == null || c.body.hidden && !c.body.dying) continue;
            c.paint(g, camX, camY);
            if (c.frame != null && !c.hidden && !c.body.dying) {
                c.advanceFrame();
                // A finished effect animation is hidden at once.
                if (c.animDone) c.hideNow();
            }
        }
        hero.paint(g, camX, camY);
        for (int i = 0; i < shots.size(); i++) ((Shooter) shots.elementAt(i)).tickAndPaint(g, camX, camY);
        // Walking backward lets finished bursts be removed during the loop.
        for (int i = bursts.size() - 1; i >= 0; i--) {
            BurstEmitter e = (BurstEmitter) bursts.elementAt(i);
            e.tickAndPaint(g, camX, camY);
            if (!e.isAlive()) bursts.removeElementAt(i);
        }
        dialogManager.drawQuickBar(g, 210, 238, 0);
        Animation.resetClip(g);
    }

    /** 载入房间时 (warp): 特效用的实体 (Hero.spawnIdxA/B); 野外 (Hero.inField) 放下 roomSpawns 的敌人和出战的副将 */
    public static void spawnUnits() {
        // Town rooms (type "n") are not field rooms. All shots, bursts and statuses from the
        // previous room are dropped here.
        Hero.inField = !"n".equals(rooms[roomIndex][4]);
        statusTable.clear();
        shots.removeAllElements();
        shotOwners.removeAllElements();
        bursts.removeAllElements();
        attackTicks = 0;
        hero.enableActions();
        hero.restoreSpeed();
        Box a = new Box();
        a.sheet = effectSheet(50, 12, 12, 0xfff080);
        a.hidden = true;
        Box.add(a);
        // Two hidden effect boxes are added on every load; the hero finds them by these ids.
        Hero.spawnIdxA = a.id;
        a = new Box();
        a.sheet = effectSheet(51, 30, 6, 0x80ff80);
        a.hidden = true;
        Box.add(a);
        Hero.spawnIdxB = a.id;
        hero.initGuard();
        hero.initCaster();
        // Loads the arrow sheet (arrowSheet) with its size and color.
        effectSheet(63, 12, 4, 0xffffff);
        if (!Hero.inField) return;
        int[][] list = roomSpawns[roomIndex];
        // Replaces units; warp appends the carried-over deputy afterward.
        units = new Combatant[list.length];
        for (int i = 0; i < list.length; i++) {
            Box b = new Box();
            b.kind = (short) list[i][0];
            b.sheet = sheetFor(list[i][0]);
            b.showBar = true;
            b.active = true;
            Box.add(b);
            Combatant c = new Combatant(b);
            c.side = 1;
            Deputy.initUnit(c, stageLevel, 0);
            c.applyBounds();
            // Bounds are applied before placing, so the position uses the unit's box size.
            c.setPosition(list[i][1], list[i][2]);
            c.setPhase(1);
            c.setMoveAnim(0, 0, true);
            c.hideNow();
            b.play(c.getAttackIndex(1), true);
            units[i] = c;
        }
        // 出战的副将 (Deputy.fightSlot) 还没有单位或已撤下: 放到场上
        if (Deputy.fightSlot > -1 && !Deputy.reviveFlag && (players[1] == null || players[1].withdrawn)) {
            // With no deputy unit yet, the active index is reset before handleSlotAction places
            // one.
            if (players[1] == null) hero.setActiveIndex(-1);
            Deputy.handleSlotAction(0, Deputy.fightSlot);
        }
    }

    // ---- 场景: 启动, 房间, 走动, 交谈, 镜头, 状态栏 ----
    /** 房间地图 (rooms 的行序): 每字符一格 tileSize x tileSize; '.' 草地, ',' 路, '#' 墙, 'T' 树, '~' 水, 'H' 房屋.
     *  墙, 树, 水, 房屋不能通过. 边上能通过的格是出口 (rooms 的出口位): 走出去就到区域中相邻的房间 */
    public static final String[][] roomMaps = {
        {
            "TTTTTTTTTTTTTTTTTTTTTTTTTTTTTT",
            "T............................T",
            "T..HHHHH....HHHHH....~~~~~~..T",
            "T..HHHHH....HHHHH....~~~~~~..T",
            "T..HHHHH....HHHHH....~~~~~~T.T",
            "T..HHHHH....HHHHH....~~~~~~..T",
            "T.............,,.............T",
            "T........T....,,.............T",
            "T.............,,.............T",
            "T,,,,,,,,,,,,,,,,,,,,,,,,,,,,,",
            "T,,,,,,,,,,,,,,,,,,,,,,,,,,,,,",
            "T....,,......................T",
            "T....,,..........T...........T",
            "T..HHHHH............HHHHHH...T",
            "T..HHHHH............HHHHHH...T",
            "T..HHHHH...T........HHHHHH...T",
            "T..HHHHH............HHHHHH...T",
            "T............................T",
            "T............................T",
            "TTTTTTTTTTTTTTTTTTTTTTTTTTTTTT"
        },
        {
            "TTTTTTTTTTTTTTTTTTTTTTTTTTTTTT",
            "T............................T",
            "T............................T",
            "T...TT...................TT..T",
            "T...TT.......................T",
            "T.................TT.........T",
            "T.................TT.........T",
            "T............................T",
            "T............................T",
            ",,,,,,,,,,,,,,,,,,,,,,,,,,,,,,",
            ",,,,,,,,,,,,,,,,,,,,,,,,,,,,,,",
            "T............................T",
            "T............................T",
            "T............~~~~~...........T",
            "T.......TT...~~~~~...........T",
            "T.......TT...~~~~~....TT.....T",
            "T............~~~~~....TT.....T",
            "T............................T",
            "T............................T",
            "TTTTTTTTTTTTTTTTTTTTTTTTTTTTTT"
        },
        {
            "##############################",
            "#............................#",
            "#..HHHH................HHHH..#",
            "#..HHHH................HHHH..#",
            "#..HHHH................HHHH..#",
            "#............................#",
            "#.........,,,,,,,,,,.........#",
            "#.........,,,,,,,,,,.........#",
            "#.........,,,,,,,,,,.........#",
            ",,,,,,,,,,,,,,,,,,,,.........#",
            ",,,,,,,,,,,,,,,,,,,,.........#",
            "#.........,,,,,,,,,,.........#",
            "#.........,,,,,,,,,,.........#",
            "#.........,,,,,,,,,,.........#",
            "#.............,,.............#",
            "#..HHHH.......,,.......HHHH..#",
            "#..HHHH.......,,.......HHHH..#",
            "#..HHHH.......,,.......HHHH..#",
            "#.............,,.............#",
            "##############,,##############"
        },
        {
            "TTTTTTTTTTTTTT,,TTTTTTTTTTTTTT",
            "T.............,,.............T",
            "T.............,,.............T",
            "T........TT...,,.............T",
            "T........TT...,,......~~~~~~.T",
            "T.............,,......~~~~~~.T",
            "T.~~~~~.......,,......~~~~~~.T",
            "T.~~~~~.......,,......~~~~~~.T",
            "T.~~~~~.......,,......~~~~~~.T",
            "T.~~~~~.......,,......~~~~~~.T",
            "T.~~~~~.......,,.............T",
            "T.~~~~~.......,,.............T",
            "T.~~~~~.......,,.............T",
            "T..................TT........T",
            "T........TTT.......TT........T",
            "T........TTT.................T",
            "T........TTT.................T",
            "T............................T",
            "T............................T",
            "TTTTTTTTTTTTTTTTTTTTTTTTTTTTTT"
        }
    };
    /** 房间的入口点 (新游戏, 回城卷轴, changeMap 的 x 为 -1 时): 脚下的 x, y */
    public static final int[][] roomStarts = {{200, 136}, {40, 168}, {40, 168}, {240, 40}};
    /** 进入房间时运行的脚本 (-1 无): 山谷是付费关卡, 未开通 (stageLockActive) 时运行 2, 关卡购买 (op 42) */
    public static final int[] roomScripts = {-1, -1, -1, 2};
    /** 房间里的人物: {Hero.dialogueTable 的行, x, y, 脚本 (-1 无), 商店 (-1 无), 动画组} */
    public static final int[][][] roomPeople = {
        {{3, 88, 120, 1, -1, 57}, {11, 296, 112, -1, 0, 58}, {7, 200, 208, -1, -1, 59},
            {11, 360, 112, -1, 1, 58}, {11, 424, 112, -1, 2, 58}},
        {},
        {},
        {}
    };
    /** 房间的敌人 (spawnUnits 用): {类型 (Box.kind), x, y} */
    public static final int[][][] roomSpawns = {
        {},
        {{17, 200, 80}, {17, 336, 232}, {17, 360, 96}, {18, 420, 250}},
        {{22, 240, 176}, {17, 200, 96}, {17, 280, 96}},
        {{18, 120, 240}, {18, 360, 176}, {17, 280, 272}}
    };
    /** 房间的宝箱: {x, y, Item.boxItems 的序号, 种类 (0 普通, 1 要开箱术 chestSkillUnlocked, 2 付费: 英雄武器)} */
    public static final int[][][] roomChests = {
        {},
        {{72, 120, 2, 0}, {456, 280, 0, 0}},
        {{40, 88, 3, 1}, {440, 88, 1, 0}},
        {{440, 280, 4, 2}}
    };
    /** 区域名 (areaId 的序) */
    public static final String[] areaNames = {"涿郡"};
    /** 地图格的字符与颜色; 动画组 56 主角, 57 村民, 58 商人, 59 告示的颜色 */
    static final String tileChars = ".,#T~H";
    /**
     * Indexed by a tile character's position in tileChars.
     */
    static final int[] tileColors = {0x4a8c3a, 0xb89868, 0x6a5a4a, 0x1e5a1e, 0x3060b0, 0x8a3a2a};
    /**
     * Colors for sheets 56..59, set in sheetFor.
     */
    static final int[] bodyColors = {0x3070e0, 0x40c040, 0xe0b020, 0x806040};
    /** 房间的像素宽高; 镜头的左上角 */
    public static int roomWidth, roomHeight;
    public static int camX, camY;
    /** 镜头平移: 目标 (左上角), 每帧像素, 平移中; 镜头跟随的实体 (null 为主角) */
    static int panX, panY, panSpeed;
    static boolean panning;
    static Box camTarget;
    /** 当前房间的地图和人物 */
    static String[] tiles;
    /**
     * Persons first (as in roomPeople), then chests; talk relies on that order.
     */
    static Box[] people = new Box[0];
    /** 进入房间后显示房间名到此时刻; 淡入的剩余帧数; 换地图后要开始的脚本 */
    static long nameUntil;
    /**
     * Counted down once per field tick; paintField draws stripes while it is above zero.
     */
    static int fadeTimer;
    /**
     * Queued so a script starts on the next field tick, not inside warp.
     */
    static int nextScript = -1;
    /** 启动画面: 当前 logo 的图像和开始时刻 (0 为未开始) */
    static javax.microedition.lcdui.Image logoImage;
    static long logoStart;
    /** 区域名和房间名的字形 */
    static short[] nameChars, roomChars;

    /** 每帧: 状态 0 为启动画面和开始; 状态 4 (游戏) 与 9 (脚本演出) 为场景 */
    void tickField() {
        if (gameState == 0) {
            tickStart();
            return;
        }
        // Any menu, a pause or a missing map freezes the whole field for the frame.
        if (gameState != 4 && gameState != 9 || tiles == null || hero == null || paused || screenUp()) return;
        if (nextScript > -1) {
            startScript(nextScript);
            nextScript = -1;
        }
        stepScript();
        // A script state returns to play once the script has finished and no dialog is open.
        if (gameState == 9 && !scriptContext.running && !dialogOpen) gameState = 4;
        // The hero walks only in play state with no dialog, cutscene or attack in progress.
        if (gameState == 4 && !dialogOpen && !cinematic && !heroBusy()) walkHero();
        moveWalkers();
        // Every entity advances its animation by one tick, hidden ones too.
        for (int i = 0; i < Box.count; i++) {
            if (Box.pool[i] != null) Box.pool[i].advance();
        }
        tickBattle();
        updateCamera();
        // Rebuilt after movement so draw order follows the new y values.
        Box.refreshList();
        if (fadeTimer > 0) fadeTimer--;
    }

    /** 启动画面: logo 依次显示约 1.5 秒, 按键跳过; 之后开始游戏 */
    void tickStart() {
        // initConfig fills logoPaths and logoCount the first time.
        if (logoPaths == null) ShopDialog.initConfig();
        if (logoIndex < logoCount) {
            // The first frame of each logo loads it, stamps the time and drops old keys, so a
            // press made earlier cannot skip it.
            if (logoStart == 0) {
                logoImage = loadImage(logoPaths[logoIndex]);
                logoStart = now;
                clearKeys();
                return;
            }
            // Mask -1 has every bit set, so any key skips the logo.
            if (now - logoStart < 1500 && !keyPressed(-1)) return;
            logoStart = 0;
            logoIndex++;
            return;
        }
        logoImage = null;
        logoIndex = 0;
        beginPlay();
    }

    /** 开始: 有存档时恢复它, 否则新游戏 (第一个房间, 开场脚本) */
    void beginPlay() {
        restarting = false;
        Box body = new Box();
        body.sheet = sheetFor(56);
        hero = new Hero(body);
        players[0] = hero;
        players[1] = null;
        // With a save, the hero goes back to the saved room and position; otherwise to the first
        // room's entrance with script 0.
        if (restoreGame()) {
            hero.restoreSpeed();
            warp(roomIndex, hero.posX, hero.posY);
            gameState = 4;
        } else {
            hero.initNewGame();
            hero.loadSkills();
            hero.rebuildEquipTable();
            Deputy.restoreSlots();
            hero.recalcStats();
            hero.refillHpMp();
            hero.restoreSpeed();
            warp(0, -1, -1);
            gameState = 9;
            startScript(0);
        }
        // Every start faces the hero down.
        hero.turn(1);
        clearKeys();
    }

    /** 动画组 id (没有美术: 色块), 56 起为场景人物的颜色 */
    static Animation sheetFor(int id) {
        // Loads only when missing, but ids 56..59 are recolored on every call.
        Animation.loadAnims(new int[] {id});
        if (id >= 56 && id < 60) Animation.sheets[id].color = bodyColors[id - 56];
        return Animation.sheets[id];
    }

    /** 方向键走动 (朝向, 速度 speed, 碰撞); 走出房间边上的出口进入相邻的房间; 确定键交谈 */
    void walkHero() {
        if (keyPressed(0x10020) && talk()) return;
        // Arrow bit or digit: 0x4004 is up or 2, 0x8100 down or 8, 0x1010 left or 4, 0x2040 right
        // or 6; up wins over down, then left, then right.
        int dir = keyHeld(0x4004) ? 0 : keyHeld(0x8100) ? 1 : keyHeld(0x1010) ? 2 : keyHeld(0x2040) ? 3 : -1;
        Box b = hero.getBody();
        if (dir < 0) {
            // Id%9 == 1 is a walking sequence; on release the hero switches to standing.
            if (b.animId % 9 == 1) hero.setAnimation(b, hero.facing * 9, true);
            return;
        }
        // The walk animation restarts only when the direction or sequence changes, so holding a
        // key keeps it running.
        if (dir != hero.facing || b.animId != dir * 9 + 1) {
            hero.setStance(dir);
            hero.setAnimation(b, dir * 9 + 1, true);
        }
        int roll = walkSteps(b, dir, hero.speed);
        // Only a fully blocked step (0 pixels) checks for an exit, so the hero must press against
        // the edge.
        if ((roll & 0xFFF) == 0 && leaveRoom(dir)) return;
        applyWalk(hero, roll);
    }

    /** 主角在房间边上朝 dir 走不动: 该边有出口, 区域中那一边有房间时进入它 */
    boolean leaveRoom(int dir) {
        Box b = hero.getBody();
        // Up and left need the foot point within 6 px of the edge, right within 6 px of the width,
        // and down at the height itself.
        boolean edge = dir == 0 ? b.y <= 6 : dir == 1 ? b.y >= roomHeight : dir == 2 ? b.x <= 6 : b.x >= roomWidth - 6;
        int flags = Integer.parseInt(rooms[roomIndex][6]);
        // The digits are up, left, down, right: "0110" has exits left and down only.
        int exit = dir == 0 ? flags / 1000 : dir == 2 ? flags / 100 % 10 : dir == 1 ? flags / 10 % 10 : flags % 10;
        if (!edge || exit != 1) return false;
        int pos = Integer.parseInt(rooms[roomIndex][3]);
        // Position is column * 100 + row: from 200 going down gives 201 and going left gives 100.
        pos += dir == 0 ? -1 : dir == 1 ? 1 : dir == 2 ? -100 : 100;
        for (int i = 0; i < rooms.length; i++) {
            // The neighbor must be in the same area.
            if (rooms[i][2].equals(rooms[roomIndex][2]) && Integer.parseInt(rooms[i][3]) == pos) {
                int w = roomMaps[i][0].length() * tileSize, h = roomMaps[i].length * tileSize;
                // Leaving left lands 8 px from the new room's right side, leaving right 8 px from
                // its left; the other axis is kept.
                int x = dir == 2 ? w - 8 : dir == 3 ? 8 : b.x;
                // Leaving up lands 2 px above the new room's bottom, leaving down at y 8.
                int y = dir == 0 ? h - 2 : dir == 1 ? 8 : b.y;
                fadeRequested = true;
                warp(i, x, y);
                return true;
            }
        }
        return false;
    }

    /** 确定键: 与面前约 24 像素内的人物交谈 (有脚本时运行它, 商人的对话之后打开商店) */
    boolean talk() {
        Box hb = hero.getBody();
        for (int i = 0; i < people.length; i++) {
            Box p = people[i];
            int dx = p.x - hb.x, dy = p.y - hb.y;
            // Someone counts only within 24 px on both axes and in the direction the hero faces.
            if (p.hidden || Math.abs(dx) > 24 || Math.abs(dy) > 24 || directionTo(dx, dy) != hero.facing) continue;
            // Indexes past the persons are chests.
            if (i >= roomPeople[roomIndex].length) return openChest(p);
            int[] d = roomPeople[roomIndex][i];
            clearKeys();
            // facing ^ 1 turns the person back toward the hero: up and down swap, left and right
            // swap.
            p.setDirection(hero.facing ^ 1, true);
            hero.setAnimation(hb, hero.facing * 9, true);
            Hero.entryIndex = d[0];
            gameState = 9;
            if (d[3] > -1) {
                startScript(d[3]);
                return true;
            }
            // A shop id is recorded for the merchant; with no script, configureEntries starts the
            // conversation.
            if (d[4] > -1) currentShop = d[4];
            hero.configureEntries();
            return true;
        }
        return false;
    }

    /** 确定键对着宝箱: 打开过的不理; 种类 1 未学开箱术时卖开箱术; 种类 2 先问是否购买 (菜单 18); 结果交给 openBox */
    static boolean openChest(Box c) {
        // An opened chest is not handled, and talk goes on with a false result.
        if (c.claimed) return false;
        clearKeys();
        // Kind 1 needs the chest skill.
        if (c.slots[1] == 1 && !chestSkillUnlocked) {
            // 买下后 ShopDialog 让 ForgeScreen 接着上一步 (resumePending): 开箱术没有下一步
            getInstance().currentScreen.actionKind = 0;
            ShopDialog.openChestSkill();
        } else openBox(c, c.slots[2], c.slots[1] == 2);
        return true;
    }

    /** 脚本的行走 (moveActor): 先横后竖, 每帧 steps 像素 (0 时 3); 都走到时结束等待 2 */
    static void moveWalkers() {
        // Horizontal first, vertical only once x matches: from (10, 10) to (17, 20) at 3 px moves
        // x 3, 3, 1, then y 3, 3, 3, 1.
        boolean walking = false;
        for (int i = 0; i < Box.count; i++) {
            Box b = Box.pool[i];
            if (b == null || !b.moving || b.moveTarget == null) continue;
            int step = b.steps > 0 ? b.steps : 3;
            int dx = b.moveTarget[0] - b.x, dy = b.moveTarget[1] - b.y;
            int mx = dx > 0 ? Math.min(step, dx) : Math.max(-step, dx);
            int my = mx != 0 ? 0 : dy > 0 ? Math.min(step, dy) : Math.max(-step, dy);
            // A box with an owner moves through the actor, so its actor-level move logic applies.
            if (b.owner != null) {
                b.owner.moveX(mx);
                b.owner.moveY(my);
            } else {
                b.x += mx;
                b.y += my;
            }
            if (b.x == b.moveTarget[0] && b.y == b.moveTarget[1]) b.moving = false;
            else walking = true;
        }
        // Wait state 2 ends only when no walker is left moving.
        if (waitState == 2 && !walking) actionDone = true;
    }

    /** 载入房间 room (rooms 的行), 主角脚下在 (x, y) (x 为 -1 时在入口点); 人物, 敌人 (spawnUnits), 出战的副将 */
    public static void warp(int room, int x, int y) {
        // Taken before units is replaced, so the deputy can be carried over.
        Combatant deputy = players[1] instanceof Combatant ? (Combatant) players[1] : null;
        roomIndex = room;
        areaId = Integer.parseInt(rooms[room][2]);
        areaName = areaNames[areaId];
        tiles = roomMaps[room];
        roomWidth = tiles[0].length() * tileSize;
        roomHeight = tiles.length * tileSize;
        // Town rooms become the return point for the recall scroll.
        if ("n".equals(rooms[room][4])) returnPoint = room;
        // The entity pool starts empty, so ids are reassigned; the hero body is added first and
        // gets id 0.
        Box.pool = new Box[0];
        Box.count = 0;
        units = new Combatant[0];
        Box body = hero.getBody();
        body.reset();
        body.moving = false;
        Box.add(body);
        hero.resetActor();
        if (x < 0) {
            x = roomStarts[room][0];
            y = roomStarts[room][1];
        }
        hero.setPosition(x, y);
        int[][] list = roomPeople[room];
        // Sized for persons plus chests.
        people = new Box[list.length + roomChests[room].length];
        for (int i = 0; i < list.length; i++) {
            Box p = new Box();
            p.sheet = sheetFor(list[i][5]);
            p.x = list[i][1];
            p.y = list[i][2];
            p.setDirection(1, true);
            people[i] = p;
            Box.add(p);
        }
        // 宝箱跟在人物后面: slots = {物品 (-1 已取走), 种类, Item.boxItems 的序号}
        for (int i = 0; i < roomChests[room].length; i++) {
            int[] d = roomChests[room][i];
            Box c = new Box();
            c.sheet = effectSheet(60, 20, 14, 0x9a6a2a);
            c.x = d[0];
            c.y = d[1];
            c.slots = new short[] {Item.boxItems[d[2]], (short) d[3], (short) d[2]};
            // A negative contents code means the chest was already taken.
            c.claimed = c.slots[0] < 0;
            c.play(0, true);
            people[list.length + i] = c;
            Box.add(c);
        }
        spawnUnits();
        // The deputy is added only if spawnUnits left the same one as players[1]; it returns at
        // the hero's follow point.
        if (deputy != null && players[1] == deputy) {
            Combatant[] grown = new Combatant[units.length + 1];
            System.arraycopy(units, 0, grown, 0, units.length);
            grown[units.length] = deputy;
            units = grown;
            deputy.getBody().reset();
            deputy.setPosition(hero.getTargetX(), hero.getTargetY());
            Box.add(deputy.getBody());
        }
        Box.refreshList();
        // Locked rooms queue their script for the next tick.
        if (roomScripts[room] > -1 && stageLockActive) nextScript = roomScripts[room];
        nameChars = dialogManager.toCharIndices(areaName);
        roomChars = dialogManager.toCharIndices(rooms[room][0]);
        // The room name shows for 2 s (paintHud).
        nameUntil = System.currentTimeMillis() + 2000;
        // The fade runs for 6 frames, only when leaveRoom or changeMap asked for it.
        fadeTimer = fadeRequested ? 6 : 0;
        fadeRequested = false;
        resetView();
    }

    /** 镜头: 平移到目标后结束等待 1; 跟随时以实体 (默认主角) 为中心, 不出房间 */
    static void updateCamera() {
        if (panning) {
            // Each axis moves at most panSpeed toward the target: 20 px at speed 8 goes 8, 8, 4.
            camX += Math.max(-panSpeed, Math.min(panSpeed, panX - camX));
            camY += Math.max(-panSpeed, Math.min(panSpeed, panY - camY));
            if (camX == panX && camY == panY) panning = false;
        } else if (cameraFollow) {
            Box b = camTarget != null ? camTarget : hero.getBody();
            camX = clampCamX(b.x - 160);
            // The foot point sits at screen (160, 140), 20 px below center, so the body stays near
            // the middle.
            camY = clampCamY(b.y - 20 - 120);
        }
        // A camera wait ends on any frame without panning.
        if (!panning && waitState == 1) actionDone = true;
    }

    static int clampCamX(int x) {
        // A room narrower than the screen gets a negative offset that centers it: width 240 gives
        // -40. A 480 wide room clamps x to 0..160.
        return roomWidth <= 320 ? roomWidth - 320 >> 1 : Math.max(0, Math.min(roomWidth - 320, x));
    }

    static int clampCamY(int y) {
        return roomHeight <= 240 ? roomHeight - 240 >> 1 : Math.max(0, Math.min(roomHeight - 240, y));
    }

    /** (px, py) 在房间外或在不能通过的格上 */
    public static boolean solidAt(int px, int py) {
        // Outside the room counts as solid.
        if (px < 0 || py < 0 || px >= roomWidth || py >= roomHeight) return true;
        return "#T~H".indexOf(tiles[py / tileSize].charAt(px / tileSize)) >= 0;
    }

    /** 实体 box 的脚下 (宽 12 高 6) 放在 (x, y) 时碰到房间边界, 不能通过的格或人物 */
    static boolean blocked(Box box, int x, int y) {
        // Tests the four corners of the foot box, x-6..x+5 and y-6..y-1.
        if (solidAt(x - 6, y - 6) || solidAt(x + 5, y - 6) || solidAt(x - 6, y - 1) || solidAt(x + 5, y - 1)) return true;
        for (int i = 0; i < people.length; i++) {
            Box p = people[i];
            // People block within 20 px across and 8 px along y; a box never blocks itself.
            if (p != box && !p.hidden && Math.abs(p.x - x) < 20 && Math.abs(p.y - y) < 8) return true;
        }
        return false;
    }

    /** 画面: 状态 0 的 logo; 场景 (地图, 实体, 战斗, 状态栏, 对话框) */
    void paintField(Graphics g) {
        if (gameState == 0) {
            g.setColor(logoColors[logoIndex < logoCount ? logoIndex : 0]);
            g.fillRect(0, 0, 320, 240);
            if (logoImage != null) g.drawImage(logoImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        // The shop dialog paints its own whole screen.
        if (gameState == SHOP_STATE || tiles == null || hero == null) return;
        // shaking: the scene moves up and down by 2 * shakeLevel pixels, frame by frame
        int shake = shakeTicks > 0 ? ((shakeTicks-- & 1) * 4 - 2) * shakeLevel : 0;
        g.translate(0, shake);
        int ts = tileSize;
        // Only tiles inside the 320x240 view are drawn; rows and columns start at 0 when the
        // camera is negative.
        for (int r = Math.max(0, camY / ts); r < tiles.length && r * ts < camY + 240; r++) {
            for (int c = Math.max(0, camX / ts); c < tiles[r].length() && c * ts < camX + 320; c++) {
                int kind = tileChars.indexOf(tiles[r].charAt(c));
                int x = c * ts - camX, y = r * ts - camY;
                // Grass is checkered by (row + column) parity; a character not in tileChars is
                // drawn as grass.
                g.setColor(shade(kind == 0 && (r + c & 1) == 0 ? 0x458535 : tileColors[kind < 0 ? 0 : kind]));
                g.fillRect(x, y, ts, ts);
                if (kind == 3) {
                    g.setColor(shade(0x2e7a2e));
                    g.fillArc(x + 1, y + 1, ts - 2, ts - 2, 0, 360);
                } else if (kind == 5 || kind == 2) {
                    g.setColor(shade(kind == 5 ? 0x6a2a1a : 0x4a3a2a));
                    g.drawRect(x, y, ts - 1, ts - 1);
                }
            }
        }
        for (int i = 0; i < Box.drawList.length; i++) {
            Box b = Box.drawList[i];
            b.draw(g, camX, camY);
            // 宝箱: 关着的画锁扣, 打开的画箱内
            if (b.sheet == Animation.sheets[60]) {
                g.setColor(b.claimed ? 0x301808 : 0xe0b040);
                g.fillRect(b.x - camX - 8, b.y - camY - 12, 16, b.claimed ? 6 : 3);
                continue;
            }
            // 没有美术的身体 (色块): 加上轮廓和头
            if (b.hidden || b.sheet == null || b.sheet.image != null || b.animId < 0) continue;
            // The outline and head are drawn around the bottom-center foot point, as in Box.draw.
            int w = b.sheet.cellWidth, x = b.x - camX - (w >> 1), y = b.y - camY - b.sheet.cellHeight;
            g.setColor(0x202020);
            g.drawRect(x, y, w - 1, b.sheet.cellHeight - 1);
            g.setColor(0xf0c8a0);
            g.fillArc(x + (w >> 1) - 6, y + 2, 12, 12, 0, 360);
            g.setColor(0x202020);
            g.drawArc(x + (w >> 1) - 6, y + 2, 12, 12, 0, 360);
        }
        paintBattle(g, camX, camY);
        if (fadeTimer > 0) {
            g.setColor(0);
            // Stripes shrink as the timer falls: at 6 they are 4 px every 3 px (fully black), at 1
            // they are 1 px every 6 px.
            for (int y = fadeTimer & 1; y < 240; y += 6 - fadeTimer / 2) g.fillRect(0, y, 320, fadeTimer / 2 + 1);
        }
        // Shake is undone before the HUD, so the HUD stays still.
        g.translate(0, -shake);
        paintHud(g);
        if (cinematic) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 24);
            g.fillRect(0, 216, 320, 24);
        }
        if (!screenUp()) dialogManager.drawTip(g);
    }

    /** 状态栏: 体力和法力条, 武器图标, 区域名; 进入房间时房间名 */
    void paintHud(Graphics g) {
        Hero h = hero;
        // Max of 1 avoids division by zero; at 75/150 health the bar is 50 px.
        int max = Math.max(1, h.getHpMax()), mpMax = Math.max(1, h.getMpMax());
        Animation.drawBarBase(g, 4, 4, 102, 8);
        g.setColor(0xe03030);
        g.fillRect(5, 5, 100 * Math.min(h.curHp, max) / max, 6);
        Animation.drawBarBase(g, 4, 14, 102, 6);
        g.setColor(0x3080f0);
        g.fillRect(5, 15, 100 * Math.min(h.mp, mpMax) / mpMax, 4);
        g.setFont(javax.microedition.lcdui.Font.getFont(0, 0, javax.microedition.lcdui.Font.SIZE_SMALL));
        g.setColor(0xffffff);
        g.drawString(h.curHp + "/" + max, 110, 1, Graphics.TOP | Graphics.LEFT);
        g.drawString("Lv" + h.charLevel, 110, 12, Graphics.TOP | Graphics.LEFT);
        if (h.getEquipItem(0) != null) drawItemIcon(g, weaponIcon, 4, 22, 1);
        dialogManager.drawAlignedChars(g, nameChars, 2, 216, 4, 100, 12, 8 | 0x10, true);
        if (System.currentTimeMillis() < nameUntil) {
            DialogManager.fillBox(g, 100, 40, 120, 24, 0xffffff, 0x202020);
            dialogManager.drawAlignedChars(g, roomChars, 1, 100, 46, 120, 12, 0x10, true);
        }
    }

    // ---- 存档, 读档, 回到标题 ----
    /** 付费记录: 买下的状态 (双倍经验/金钱, 宝石镶嵌, 三折卡, 宝箱技能, 短信已发条数) */
    public static final String payRecord = "SMS_HYTX_ZHAOYUN";
    /** 新游戏时的全局状态 (writeRecord(false)), 回到标题时恢复 */
    private static final byte[] newWorld = writeRecord(false);

    /**
     * 开始时调用: 读入付费记录; 有存档时把它恢复到新的主角 (hero, 为 null 时新建) 和副将上并返回 true.
     * 之后由开始的流程载入房间 areaId/roomIndex, 主角在 hero.posX, hero.posY.
     */
    public static boolean restoreGame() {
        byte[] data = readStore(payRecord);
        // Purchases are read even when there is no save.
        if (data != null) readPurchases(data);
        data = readStore(enhanceEvent);
        if (data == null) return false;
        if (hero == null) hero = new Hero();
        players[0] = hero;
        // After the record, skills, deputy slots and stats are rebuilt from it.
        readRecord(data, hero);
        hero.loadSkills();
        Deputy.restoreSlots();
        hero.recalcStats();
        return true;
    }

    /** 回到标题 (restart(false)): 全局状态回到新游戏时的样子; 主角和副将由开始的流程重建 */
    static void newStart() {
        readRecord(newWorld, null);
        // Skill levels go back to zero; they are not part of the global record.
        savedSkillLevels = new short[25];
        hero = null;
        players[0] = players[1] = null;
        units = new Combatant[0];
        // The screen runs init again before its next use.
        getInstance().currentScreen.isFirstEntry = true;
    }

    /** 记录: 全局 (副将, 快捷栏, 配方, 收藏, 宝箱, 房间), game 时再加主角 (属性, 技能, 背包, 任务) */
    static byte[] writeRecord(boolean game) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        try {
            // Fields are written in a fixed order that readRecord reads back the same way; any
            // change here must be made there too.
            for (int i = 0; i < Deputy.slotState.length; i++) {
                out.writeByte(Deputy.slotState[i][0]);
                out.writeByte(Deputy.slotState[i][1]);
            }
            out.writeInt(Deputy.honor);
            out.writeInt(Deputy.attackMode);
            out.writeInt(Deputy.fightSlot);
            out.writeInt(Deputy.bonusPercent);
            out.writeBoolean(Deputy.reviveFlag);
            out.writeInt(Hero.getActiveIndex());
            for (int i = 0; i < Hero.equipSlots.length; i++) {
                out.writeInt(Hero.equipSlots[i][0]);
                out.writeInt(Hero.equipSlots[i][1]);
            }
            // Written raw; readRecord reads into the existing arrays, so each array must have the
            // same length when read.
            for (int i = 0; i < Hero.cellFlags.length; i++) out.write(Hero.cellFlags[i]);
            out.writeBoolean(Hero.specialUnlocked);
            for (int i = 0; i < Item.talents.length; i++) writeInts(out, Item.talents[i]);
            writeInts(out, Item.collectionCounts);
            for (int i = 0; i < Item.boxItems.length; i++) out.writeShort(Item.boxItems[i]);
            out.writeInt(areaId);
            out.writeInt(roomIndex);
            out.writeInt(returnPoint);
            // Without game, only the global part is written, as for newWorld.
            if (!game) return bytes.toByteArray();
            Hero h = hero;
            // Order is v[0]..v[16] in readRecord.
            int[] values = {h.charLevel, h.expTotal, h.gold, h.prestige, h.rank, h.agility, h.attackStat, h.strength,
                    h.baseCritChance, h.baseCritDamage, h.curHp, h.mp, h.speed, h.maxSpeed, h.posX, h.posY, h.unlocked};
            writeInts(out, values);
            out.writeInt(h.attrs.length);
            for (int i = 0; i < h.attrs.length; i++) out.writeShort(h.attrs[i]);
            for (int i = 0; i < Hero.BAG_SIZE; i++) {
                Item item = h.bag[i];
                out.writeBoolean(item != null);
                if (item == null) continue;
                int[] fields = {item.type, item.code, item.count, item.plus, item.gem, item.slotLink, item.graphicId};
                writeInts(out, fields);
            }
            out.writeInt(h.taskCount);
            for (int i = 0; i < h.taskCount; i++) {
                MapData t = h.tasks[i];
                out.writeInt(t.id);
                writeText(out, t.title);
                writeText(out, t.description);
                out.writeBoolean(t.ready);
                int[] fields = {t.goldReward, t.expReward, t.giverId, t.state, t.count, t.pointCount};
                writeInts(out, fields);
                writeInts(out, t.targets);
                writeInts(out, t.notify);
                writeInts(out, t.required);
                writeInts(out, t.progress);
                // Writes pointCount rows of points.
                for (int j = 0; j < t.pointCount; j++) writeInts(out, t.points[j]);
            }
            out.writeInt(h.activeTask);
            writeText(out, h.curTaskText);
            out.writeInt(h.doneCount);
            for (int i = 0; i < h.doneCount; i++) out.writeShort(h.doneTasks[i]);
        } catch (java.io.IOException e) {
        }
        return bytes.toByteArray();
    }

    /** 读 writeRecord 的记录; h 为 null 时只读全局 */
    static void readRecord(byte[] data, Hero h) {
        // Reads in writeRecord's order; a short record stops at the end with the rest unchanged.
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
        try {
            for (int i = 0; i < Deputy.slotState.length; i++) {
                Deputy.slotState[i][0] = in.readByte();
                Deputy.slotState[i][1] = in.readByte();
            }
            Deputy.honor = in.readInt();
            Deputy.attackMode = in.readInt();
            Deputy.fightSlot = in.readInt();
            Deputy.bonusPercent = in.readInt();
            Deputy.reviveFlag = in.readBoolean();
            int active = in.readInt();
            // Applied only when a hero exists; otherwise the value is read and dropped.
            if (hero != null) hero.setActiveIndex(active);
            for (int i = 0; i < Hero.equipSlots.length; i++) {
                Hero.equipSlots[i][0] = in.readInt();
                Hero.equipSlots[i][1] = in.readInt();
            }
            for (int i = 0; i < Hero.cellFlags.length; i++) in.readFully(Hero.cellFlags[i]);
            Hero.specialUnlocked = in.readBoolean();
            for (int i = 0; i < Item.talents.length; i++) Item.talents[i] = readInts(in);
            Item.collectionCounts = readInts(in);
            for (int i = 0; i < Item.boxItems.length; i++) Item.boxItems[i] = in.readShort();
            areaId = in.readInt();
            roomIndex = in.readInt();
            returnPoint = in.readInt();
            // A null hero reads only the global part, as for newWorld.
            if (h == null) return;
            int[] v = readInts(in);
            h.charLevel = v[0];
            h.expTotal = v[1];
            h.gold = v[2];
            h.prestige = v[3];
            h.rank = v[4];
            h.agility = v[5];
            h.attackStat = v[6];
            h.strength = v[7];
            h.baseCritChance = v[8];
            h.baseCritDamage = v[9];
            h.curHp = v[10];
            h.mp = v[11];
            h.speed = (byte) v[12];
            h.maxSpeed = (byte) v[13];
            h.posX = v[14];
            h.posY = v[15];
            h.unlocked = v[16];
            // Exp bounds are not saved; they are recomputed from the level.
            h.expFloor = h.expForLevel(h.charLevel);
            h.expCeil = h.expForLevel(h.charLevel + 1);
            // 技能等级: loadSkills 把它交给主角
            int n = in.readInt();
            // Sized to at least 25 so every skill index has an entry.
            savedSkillLevels = new short[Math.max(n, 25)];
            for (int i = 0; i < n; i++) savedSkillLevels[i] = in.readShort();
            for (int i = 0; i < Hero.BAG_SIZE; i++) {
                h.bag[i] = null;
                if (!in.readBoolean()) continue;
                int[] f = readInts(in);
                // The item is rebuilt from type and code, then the saved fields overwrite its
                // defaults.
                Item item = Item.create(f[0], f[1]);
                item.count = f[2];
                item.plus = (short) f[3];
                item.gem = (short) f[4];
                item.slotLink = f[5];
                item.graphicId = (short) f[6];
                h.bag[i] = item;
            }
            h.taskCount = in.readInt();
            // Five spare places beyond the saved count.
            h.tasks = new MapData[h.taskCount + 5];
            h.taskCap = h.tasks.length;
            for (int i = 0; i < h.taskCount; i++) {
                MapData t = new MapData();
                t.id = in.readInt();
                t.title = readText(in);
                t.description = readText(in);
                t.ready = in.readBoolean();
                int[] f = readInts(in);
                t.goldReward = f[0];
                t.expReward = f[1];
                t.giverId = f[2];
                t.state = f[3];
                t.count = f[4];
                t.targets = readInts(in);
                t.notify = readInts(in);
                t.required = readInts(in);
                t.progress = readInts(in);
                // f[5] is the saved row count; each row goes back through addReward.
                for (int j = 0; j < f[5]; j++) {
                    int[] p = readInts(in);
                    t.addReward(p[0], p[1], p[2]);
                }
                h.tasks[i] = t;
            }
            h.activeTask = in.readInt();
            h.curTaskText = readText(in);
            h.doneCount = in.readInt();
            h.doneTasks = new short[h.doneCount + 5];
            h.doneCap = h.doneTasks.length;
            for (int i = 0; i < h.doneCount; i++) h.doneTasks[i] = in.readShort();
        } catch (java.io.IOException e) {
        }
    }

    /**
     * Same order as readPurchases; sendCounts is written raw, so its length must not change.
     */
    static byte[] writePurchases() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        try {
            out.writeInt(doubleExpState);
            out.writeInt(doubleMoneyState);
            out.writeInt(gemSocketState);
            out.writeInt(discountState);
            out.writeBoolean(chestSkillUnlocked);
            out.writeBoolean(stageLockActive);
            out.write(ShopDialog.sendCounts);
        } catch (java.io.IOException e) {
        }
        return bytes.toByteArray();
    }

    static void readPurchases(byte[] data) {
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
        try {
            doubleExpState = in.readInt();
            doubleMoneyState = in.readInt();
            gemSocketState = in.readInt();
            discountState = in.readInt();
            chestSkillUnlocked = in.readBoolean();
            stageLockActive = in.readBoolean();
            in.readFully(ShopDialog.sendCounts);
        } catch (java.io.IOException e) {
        }
        // Rates follow the loaded states at once.
        updateRates();
    }

    /** 写记录仓库 name 的记录 1 */
    static void writeStore(String name, byte[] data) {
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(name, true);
            // The first save adds record 1, and later saves overwrite record 1.
            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
            else rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** 记录仓库 name 的记录 1, 没有时 null */
    static byte[] readStore(String name) {
        try {
            // Opening without create throws when the store does not exist, which returns null like
            // any other failure.
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(name, false);
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** 整数组: 长度 (null 为 -1) 和各项 */
    static void writeInts(java.io.DataOutputStream out, int[] a) throws java.io.IOException {
        // A null array is written as length -1, and readInts gives null back for it.
        out.writeInt(a == null ? -1 : a.length);
        for (int i = 0; a != null && i < a.length; i++) out.writeInt(a[i]);
    }

    static int[] readInts(java.io.DataInputStream in) throws java.io.IOException {
        int n = in.readInt();
        if (n < 0) return null;
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = in.readInt();
        return a;
    }

    static void writeText(java.io.DataOutputStream out, String s) throws java.io.IOException {
        // A flag comes first so null text survives the round trip.
        out.writeBoolean(s != null);
        if (s != null) out.writeUTF(s);
    }

    static String readText(java.io.DataInputStream in) throws java.io.IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    // ---- 角色: 队伍, 移动, 角度, 敌人消失的奖励, 投射物 ----
    /** [0] 主角, [1] 出战的副将 (无则为 null) */
    public static Actor[] players = new Actor[2];
    /** 场上的战斗单位; 出战的副将在末尾 */
    public static Combatant[] units = new Combatant[0];
    /** 发射投射物和范围效果 */
    public static final Spawner spawner = new Spawner();
    /**
     * The level every spawned enemy gets from Deputy.initUnit.
     */
    public static int stageLevel = 1;
    /**
     * Tile size in pixels for maps, collision and camera.
     */
    public static int tileSize = 16;
    /** 技能等级 (载入存档时填入) */
    public static short[] savedSkillLevels = new short[25];
    /** 回城卷轴的目的地图 */
    public static int returnPoint;

    /** 短提示 */
    public static void showTip(String msg, int style) {
        // style is ignored; every tip shows for 40.
        DialogManager.showTimedMessage(msg, 40);
    }

    public static void showSpeed(int steps) {
        // the hero's speed (speed, body.steps) is read at each step by walkHero
    }

    /** 状态栏的武器图标 (paintHud); 画面震动的剩余帧数和幅度 (paintField) */
    static int weaponIcon, shakeTicks, shakeLevel;

    public static void setWeaponIcon(int graphicId) {
        weaponIcon = graphicId;
    }

    public static void setScreenEffect(int effect) {
        shakeTicks = effect;
    }

    public static void setEffectLevel(int level) {
        shakeLevel = level;
    }

    /** 收集品 (兵器谱) 已由 Hero.markOwned 记下, 不进背包: 显示获得的通知 */
    public static void redeemItem(int type, int code, int count, boolean notify) {
        // Only the notice is shown here.
        if (notify) showNotice("获得|" + Item.getName(type, code) + "兵器谱 x " + count, 2);
    }

    /** 朝 dir 走 steps 步的请求: 返回 dir << 12 | 允许的步数 (不出房间, 不上不能通过的格和人物) */
    public int walkSteps(Box box, int dir, int steps) {
        // Each pixel is tested in turn, stopping at the first blocked one: 3 steps with a wall 2
        // px ahead allow 1.
        int dx = dir == 2 ? -1 : dir == 3 ? 1 : 0, dy = dir == 0 ? -1 : dir == 1 ? 1 : 0;
        int n = 0;
        while (n < steps && !blocked(box, box.x + dx * (n + 1), box.y + dy * (n + 1))) n++;
        // The count sits in the low 12 bits, so steps must stay below 4096.
        return dir << 12 | n;
    }

    /** 按 walkSteps 的结果移动角色 */
    public static void applyWalk(Actor a, int packed) {
        int n = packed & 0xFFF;
        // The shift gives back the direction, and n moves the actor that far.
        switch (packed >> 12) {
            case 0: a.moveY(-n); break;
            case 1: a.moveY(n); break;
            case 2: a.moveX(-n); break;
            case 3: a.moveX(n); break;
        }
    }

    /** 向量 (dx, dy) 的角度 (度; 屏幕 y 向下, 角度与 Particle 相同: 向上为 90) */
    public static int angleOf(int dx, int dy) {
        // Tries every degree and keeps the one whose direction (cos, -sin) best matches the
        // vector, since screen y points down: (0, -10) peaks at 90.
        int best = 0;
        int bestDot = Integer.MIN_VALUE;
        for (int a = 0; a < 360; a++) {
            int dot = dx * DrawUtil.cosPercent(a) - dy * DrawUtil.sinPercent(a);
            // Ties keep the smaller angle, so (0, 0) gives 0.
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    public static int aimAngle(Box from, Box to) {
        return angleOf(to.x - from.x, to.y - from.y);
    }

    public static int distance(int dx, int dy) {
        // The square root is cut to an int: (3, 4) gives 5 and (1, 1) gives 1.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /** 敌人消失: 从场上移除; 经验, 银两, 战魂, 任务计数 (单位编号), 掉落 */
    public static void onEntityDeath(int boxId) {
        for (int i = 0; i < units.length; i++) {
            Combatant c = units[i];
            // Only an enemy whose body has this id counts; a deputy is never removed here.
            if (c == null || c.body == null || c.body.id != boxId || c.side == 0) continue;
            c.body.hidden = true;
            c.body.dying = false;
            Combatant[] rest = new Combatant[units.length - 1];
            System.arraycopy(units, 0, rest, 0, i);
            System.arraycopy(units, i + 1, rest, i, rest.length - i);
            units = rest;
            // Exp is level * 10 + power, shown as the amount addExp reports.
            int exp = hero.addExp(c.charLevel * 10 + c.power);
            int gold = hero.gold;
            // Gold is level * 5 + 0..5; the toast shows the real change in hero.gold, so any rate
            // applied is included.
            hero.addGold(c.charLevel * 5 + randomInt(0, 5));
            Deputy.addHonor(c);
            hero.progressTask(c.spriteIndex, 1);
            // 30% chance of item (0, 0), named in the toast only if the bag took it.
            String drop = randomInt(0, 99) < 30 && hero.addItemSimple(0, 0, 1) ? " " + Item.getName(0, 0) : "";
            toast("经验+" + exp + " 银两+" + (hero.gold - gold) + drop, 1, 60);
            return;
        }
    }

    /** 弓箭的动画组 */
    public static Animation arrowSheet() {
        return sheetFor(63);
    }

    /** 出战副将之外, 场上还有单位用着副将槽 slot 的动画 */
    public static boolean isInUse(int slot) {
        // An empty slot is never in use.
        Deputy d = Deputy.getSlot(slot);
        if (d == null) return false;
        for (int i = 0; i < units.length; i++) {
            // A unit other than the active deputy counts if its body uses the slot type's sheet.
            if (units[i] != null && units[i] != players[1] && units[i].body != null && units[i].body.sheet == Animation.sheets[d.typeId]) return true;
        }
        return false;
    }

    public static void refreshView() {
        // the field and its units are drawn anew each frame (paintField, paintBattle)
    }

    public static void refreshUi() {
        // the HUD is drawn anew each frame (paintHud)
    }

    /** 首领头上的标记 */
    public void drawOverlay(Graphics g, int icon, int x, int y) {
        // The marker is a small yellow triangle pointing down to (x, y); icon is ignored.
        g.setColor(0xFFFF00);
        g.fillTriangle(x - 4, y - 6, x + 4, y - 6, x, y);
    }

    /** 投射物和范围效果 (战斗部分) */
    public static final class Spawner {
        /**
         * Each projectile goes to shots with its owner at the same index in shotOwners; tickBattle
         * tests its hits and paintBattle moves and draws it.
         */
        public void spawn(Actor owner, int x, int y, int angle, int speed, int dir, Animation sheet) {
            Shooter s = new Shooter();
            s.configure(sheet, 0, true, true);
            s.setPosition(x, y, angle);
            s.reset();
            // speed 0: the effect stays where it appears (at the target)
            if (speed == 0) {
                s.particle.setVelocityAngle(0, angle);
                s.particle.setAccelAngle(0, angle);
            }
            shots.addElement(s);
            shotOwners.addElement(owner);
        }
    }

    // ---- 菜单: 暂停菜单, 系统菜单, 地图, 宝箱, 商店, 提示, 声音 ----
    /** 主角 */
    public static Hero hero;
    /** 暂停菜单 (人物, 背包, 技能, 副将, 商店, 天赋) */
    public static boolean menuOpen;
    /** 系统菜单 */
    public static boolean systemMenuOpen;
    /** 野外的副将菜单; 首领房间中为首领战菜单 (ForgeScreen.bossMode) */
    public static boolean deputyMenuOpen;
    /** 区域地图 */
    public static boolean mapOpen;
    /** 宝箱对话框 */
    public static boolean boxDialogOpen;
    /** 与商人交谈后打开商店 */
    public static boolean shopOpen;
    /** 菜单打开时世界暂停 */
    public static boolean paused;
    /** 付费宝箱购买中 */
    public static boolean buyPending;
    /**
     * Set by closeMap.
     */
    public static boolean dirty;
    /** 正在返回标题画面 */
    public static boolean restarting;
    /** 画面上的覆盖图像, 关闭副将菜单时清除 */
    public static javax.microedition.lcdui.Image overlay;
    /** 菜单文字 (字形字体, getTextChars 取用): 选项, 标签, 页名; 100-111 为技能名 (Item.skillLabels) */
    public static final String[] labels = {
        "等级", "体力", "", "攻击", "防御", "体力", "力量", "敏捷", "装备", "背包",
        "分解", "快捷", "使用", "丢弃", "查看", "确定", "取消", "购买", "出售", "强化",
        "镶嵌", "", "", "道具商城", "保存游戏", "查看地图", "声音设置", "返回标题", "", "左右键选择快捷栏\n确定键设置",
        "选择", "购买", "返回", "确定", "取消", "重试", "确定", "确定", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "出征", "回营", "复活", "升级", "", "", "", "",
        "", "", "", "", "", "", "攻击", "防御", "生命", "技能",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "状态", "物品", "技能", "副将",
        "天赋", "商店", "副将列表", "任务提示", "魅力", "", "招募", "智力", "", "",
        "火柱", "冲锋", "护盾", "能量之剑", "灼热之剑", "霜冻之剑", "闪电之剑", "眩晕之剑", "回复之剑", "剑雨",
        "无双", "霸王"
    };
    /** 提示和确认框的句子 */
    public static final String[] messages = {
        "", "等级不足, 无法装备!", "", "确定要丢弃该物品吗?", "", "", "音量", "请选择购买数量", "请选择出售数量", "",
        "", "背包已满!", "", "", "", "", "保存成功!", "确定要返回标题画面吗?", "", "",
        "确定要分解该装备吗?", "", "否", "是", "", "", "", "", "", "",
        "", "", "", "", "", "", "是否保存游戏进度?", "副将升级消耗战魂", "", "",
        "副将复活消耗金币"
    };
    /** 存档记录名 */
    public static String enhanceEvent = "SanGuo_1_hytx";
    /** 当前区域; 各区域大小 (列数 * 100 + 行数); 当前房间 (rooms 的行); 区域名 */
    public static int areaId;
    /**
     * Columns * 100 + rows: 302 is 3 columns and 2 rows, which fits room positions 0, 100, 200 and
     * 201.
     */
    public static int[] areaSizes = {302};
    public static int roomIndex;
    public static String areaName = "涿郡";
    /** 房间: 名称, 编号, 区域, 位置 (列 * 100 + 行, "-1" 不显示), 类型 ("n" 城镇, "b" 首领),
     *  门的方向 (-1 无, 0 上, 1 左, 2 下, 3 右), 出口 (上左下右各一位) */
    public static String[][] rooms = {
        {"桃园村", "0", "0", "0", "n", "-1", "0001"},
        {"村外", "1", "0", "100", "m", "-1", "0101"},
        {"黄巾营", "2", "0", "200", "b", "-1", "0110"},
        {"山谷", "3", "0", "201", "m", "-1", "1000"}
    };
    /** 当前音乐编号和播放器 (没有声音设备时为 null) */
    public static int musicId = -1;
    public static javax.microedition.media.Player music;
    public static boolean soundEnabled = true;
    /** 音效间隔帧数, 为 0 时才播放 */
    public static int effectTimer;
    /** 付费宝箱: 打开时记下的宝箱和序号 */
    public static Box buyBox;
    public static int buyIndex;
    /** 菜单用的图: 天赋 17x17 格, 副将 28x28 格, 暂离的副将 28x28 格 (没有图时画色块) */
    public javax.microedition.lcdui.Image talentIcons, deputyIcons, deputyIconsAway;
    /** 商店的三折标记 /zhe.png, 用时载入 */
    public javax.microedition.lcdui.Image discountImage;
    /** 图标条 (16x16 格), 按类型: 0 道具, 1 武器, 2 防具, 3 饰品, 4 宝石, 5 技能; 没有图时画色块 */
    public javax.microedition.lcdui.Image[] iconSheets = new javax.microedition.lcdui.Image[8];

    /** 在 18x18 的格子 (x, y) 中画物品或技能图标 */
    public void drawItemIcon(Graphics g, int icon, int x, int y, int type) {
        // The icon sits 1 px inside the 18 px cell.
        drawFrame(g, iconSheets[type], icon, x + 1, y + 1, 16);
    }
    private static String toastText;
    private static int toastKind, toastY;
    private static long toastEnd;

    /** 短暂的提示, 约 1.5 秒; dy 为相对屏幕中央的下移 */
    public static void toast(String text, int kind, int dy) {
        // A new toast replaces the one on screen.
        toastText = text;
        toastKind = kind;
        toastY = dy;
        toastEnd = System.currentTimeMillis() + 1500;
    }

    /** 较长的提示 (任务提示) */
    public static void showHint(String text) {
        toast(text, 2, 0);
        // A hint stays up 3 s instead of 1.5.
        toastEnd += 1500;
    }

    static void drawToast(Graphics g) {
        if (toastText == null) return;
        // An expired toast is dropped here, on the first paint after its end.
        if (System.currentTimeMillis() > toastEnd) {
            toastText = null;
            return;
        }
        javax.microedition.lcdui.Font f = DrawUtil.font;
        int w = f.stringWidth(toastText) + 16;
        int h = f.getHeight() + 8;
        // Centered on screen, then moved down by toastY: (240 - h) >> 1 + dy.
        int y = (240 - h >> 1) + toastY;
        g.setClip(0, 0, 320, 240);
        g.setColor(0x202020);
        // Centered horizontally: (320 - w) >> 1.
        g.fillRoundRect(320 - w >> 1, y, w, h, 8, 8);
        g.setColor(0xffffff);
        g.drawRoundRect(320 - w >> 1, y, w - 1, h - 1, 8, 8);
        g.setColor(toastKind == 1 ? 0xffffff : 0xffe060);
        g.setFont(f);
        g.drawString(toastText, 160, y + 4, Graphics.HCENTER | Graphics.TOP);
    }

    /** 把音量用到正在播放的音乐上; 音量为 0 时关闭声音 */
    public static void setVolume(int id) {
        // Volume 0 turns sound off; a higher volume does not turn it back on here.
        if (volume == 0) soundEnabled = false;
        if (music == null || id != musicId) return;
        try {
            javax.microedition.media.control.VolumeControl vc =
                    (javax.microedition.media.control.VolumeControl) music.getControl("VolumeControl");
            // Volume 0..8 becomes a level of 0..100: 4 gives 50.
            if (vc != null) vc.setLevel(soundEnabled ? volume * 100 / 8 : 0);
        } catch (Throwable e) {
        }
    }

    /** 短音效; 没有声音设备时不响 */
    public static void playEffect(int id) {
        // After a tone, effects wait 3 frames; tickScreen counts effectTimer down.
        if (!soundEnabled || volume == 0 || effectTimer > 0) return;
        effectTimer = 3;
        try {
            // The note is 60 plus id modulo 24; any device failure is ignored.
            javax.microedition.media.Manager.playTone(60 + id % 24, 80, volume * 100 / 8);
        } catch (Throwable e) {
        }
    }

    public static void delay(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** 存档前: 副将的当前等级写回 Deputy.slotState (存档和 Deputy.restoreSlots 都读它) */
    public static void loadModule(String name) {
        // name is ignored; sendEvent calls this before writing a save.
        for (int i = 0; Deputy.slots != null && i < Deputy.slots.length; i++) {
            if (Deputy.slots[i] != null) Deputy.slotState[i][1] = (byte) Deputy.slots[i].level;
        }
    }

    /** 回到标题: 关闭所有菜单; resume 为 false 时回到状态 0 */
    public static void restart(boolean resume) {
        // Every menu and the pause are closed, so the field runs again.
        menuOpen = systemMenuOpen = deputyMenuOpen = mapOpen = boxDialogOpen = paused = false;
        ForgeScreen.shopMode = false;
        ForgeScreen.priceShown = false;
        if (!resume) {
            // Without resume, the game returns to the start screen with new-game global state.
            gameState = 0;
            newStart();
        }
        clearKeys();
    }

    /** 打开宝箱: 宝箱对话框交给 ForgeScreen; preview 时只记下付费宝箱 */
    public static void openBox(Box box, int index, boolean preview) {
        if (preview) {
            buyBox = box;
            buyIndex = index;
        }
        boxDialogOpen = true;
        paused = true;
        ForgeScreen fs = getInstance().currentScreen;
        // onBoxOpen may itself close the dialog, so the checks below test boxDialogOpen again.
        fs.onBoxOpen(box, index, preview);
        if (preview && boxDialogOpen) DialogManager.showChoice("`sH" + Item.nameOf(fs.costItemCode) + "(+8)`d\n\n`sH是否购买?", ForgeScreen.yesNoLabels, 156, 18, false);
        // 道具 (类型 0) 没有后续对话: 直接放进背包
        if (!preview && boxDialogOpen && fs.costItemCode / 1000 == 0) {
            // The code's thousands digit is the type and the rest the item code; type 0 goes
            // straight into the bag.
            hero.addItemSimple(0, fs.costItemCode % 1000, 1);
            toast("获得" + Item.getName(0, fs.costItemCode % 1000), 1, 0);
            fs.fromBox = false;
            boxDialogOpen = false;
            paused = false;
        }
    }

    /** 付费宝箱的选择框 (菜单 18): 0 购买 */
    public static void onBuyChoice(int choice) {
        // Any choice other than 0 cancels through the current screen.
        if (choice == 0) {
            buyPending = true;
            ShopDialog.openHeroItem(buyBox, Item.boxItems[buyIndex] - 1014);
            return;
        }
        getInstance().currentScreen.cancel();
    }

    public void closeMap() {
        mapOpen = false;
        paused = false;
        // dirty marks that the field should be drawn again after the map.
        dirty = true;
    }

    /** 地图标记: 0 城镇, 1 主角, 2 首领; 以 (x, y) 为中心 */
    public void drawMarker(Graphics g, int kind, int x, int y) {
        g.setColor(0);
        if (kind == 0) {
            g.fillRect(x - 5, y - 5, 10, 10);
            g.setColor(0x30a040);
            g.fillRect(x - 4, y - 4, 8, 8);
        } else if (kind == 1) {
            g.fillArc(x - 5, y - 5, 10, 10, 0, 360);
            g.setColor(0x2060e0);
            g.fillArc(x - 4, y - 4, 8, 8, 0, 360);
        } else {
            g.fillTriangle(x, y - 6, x - 6, y + 5, x + 6, y + 5);
            g.setColor(0xe02020);
            g.fillTriangle(x, y - 4, x - 4, y + 4, x + 4, y + 4);
        }
    }

    /** 画横排图条中的第 frame 格 (cell x cell); 没有图时画色块 */
    public static void drawFrame(Graphics g, javax.microedition.lcdui.Image strip, int frame, int x, int y, int cell) {
        // The clip is saved and restored, so drawing one cell does not change the caller's clip.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.setClip(x, y, cell, cell);
        if (strip == null) {
            g.setColor(0x405060 + frame * 0x0c0a08);
            g.fillRect(x + 1, y + 1, cell - 2, cell - 2);
        } else {
            int cols = strip.getWidth() / cell;
            // The strip is offset so the cell lines up with the clip: 16 px cells, 4 columns,
            // frame 6 draws the strip at (x - 32, y - 16).
            g.drawImage(strip, x - frame % cols * cell, y - frame / cols * cell, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** 有菜单画面 (含商店和宝箱对话框) */
    static boolean screenUp() {
        // The shop mode counts as a screen here but not in tickScreen's menu branch.
        return menuOpen || mapOpen || systemMenuOpen || deputyMenuOpen || boxDialogOpen || ForgeScreen.shopMode;
    }

    /** 每帧: 菜单输入; 游戏中 (状态 4) 左软键暂停菜单, 右软键系统菜单, 0 键地图, # 键副将菜单 */
    void tickScreen() {
        ForgeScreen fs = currentScreen;
        if (effectTimer > 0) effectTimer--;
        // The screen is set up on first use, and only once a hero exists.
        if (fs.isFirstEntry) {
            if (hero == null) return;
            fs.init();
        }
        if (gameState == SHOP_STATE) {
            ShopDialog.tickDialog();
            // the key that closed the dialog is not handed on to the screen behind it, and the
            // dialog's panel (DialogManager's) closes with the dialog, whichever way it ends
            if (gameState != SHOP_STATE) {
                clearKeys();
                DialogManager.reset();
            }
            return;
        }
        // The merchant's shop waits until the dialog closes, then pauses the field and opens.
        if (shopOpen && !dialogOpen) {
            shopOpen = false;
            paused = true;
            fs.openShop();
            return;
        }
        if (menuOpen || mapOpen || systemMenuOpen || deputyMenuOpen) {
            fs.tick();
            // the key that closed the screen is not handed on to the field
            if (!screenUp()) clearKeys();
            return;
        }
        // New menus open only in play state while nothing else is up.
        if (gameState != 4 || paused || screenUp()) return;
        if (keyPressed(0x20000)) {
            menuOpen = true;
            fs.tabIndex = 0;
            fs.cursorIndex = -1;
            ForgeScreen.panelOpen = false;
            ForgeScreen.mode = 0;
        } else if (keyPressed(0x40000)) {
            systemMenuOpen = true;
            fs.tabIndex = 0;
            ForgeScreen.mode = 0;
        } else if (keyPressed(1)) {
            mapOpen = true;
            fs.layoutMap();
        } else if (keyPressed(0x800)) {
            deputyMenuOpen = true;
            // In a boss room with a deputy in the field, the deputy menu works as the boss fight
            // menu.
            ForgeScreen.bossMode = "b".equals(rooms[roomIndex][4]) && Deputy.fightSlot > -1;
        } else {
            return;
        }
        // Every menu opened here pauses the field and drops this frame's keys.
        paused = true;
        clearKeys();
    }

    void paintScreen(Graphics g) {
        // Screens are drawn only after their first setup; the toast goes on top of everything.
        if (gameState == SHOP_STATE) ShopDialog.paintScene(g);
        else if (!currentScreen.isFirstEntry && screenUp()) currentScreen.paint(g);
        drawToast(g);
    }

    // ---- 通知, 方向 ----
    /** 通知: "|" 分行 */
    public static void showNotice(String text, int kind) {
        // Pipes become line breaks; kind is ignored.
        DialogManager.showTimedMessage(text.replace('|', '\n'), 40);
    }

    /** 方向: 0 上, 1 下, 2 左, 3 右; dx 与 dy 都为 0 时 -1 */
    public static int directionTo(int dx, int dy) {
        if (dx == 0 && dy == 0) return -1;
        // On a tie the vertical axis wins: (5, 5) gives 1 (down) and (-5, -5) gives 0 (up).
        if (Math.abs(dx) > Math.abs(dy)) return dx > 0 ? 3 : 2;
        return dy > 0 ? 1 : 0;
    }

    // ---- 对话框, 字体, 图像 ----
    /** 对话框, 菜单, 提示框和位图字体 (创建游戏时载入字体) */
    public static DialogManager dialogManager;
    /** 有对话框打开; 脚本等待它关闭 */
    public static boolean dialogOpen;
    public static boolean inPopup;
    /** 对话的来源: -101 人物对话, -102 脚本文字, -300 */
    public static int dialogType;
    /** 音量 0..8 */
    public static int volume = 4;
    /** 系统字体中一个汉字的宽和高 */
    public static int charWidth, charHeight;
    /** 对话人物的头像 /h/<n>.png */
    public static javax.microedition.lcdui.Image portraitImage;
    /** 数字条 (格子 0-9 数字, 10-13 符号): 0 /num_s.png 5x7, 1 /num_m.png 10x17, 2 /num_mid.png 6x8,
     *  3 /num_big.png 18x26, 4 /num_l.png 10x20; 2 和 3 由 DialogManager 用时再载入 */
    public javax.microedition.lcdui.Image[] digitImages = new javax.microedition.lcdui.Image[5];
    /** 装备栏, 商店等菜单界面; 选择框的回答交给它 */
    public ForgeScreen currentScreen = new ForgeScreen();
    /** 界面用的动画 */
    public static Box arrowSprite = new Box(), iconSprite = new Box(), cursorSprite = new Box(),
            effectSprite = new Box(), frameSprite = new Box(), cornerSprite = new Box();
    /** getTextChars 的缓存: labels[id] 的字形序号 */
    private static short[][] textChars;

    {
        // Runs once when the single Game is built, before any screen uses the font or digit
        // strips.
        dialogManager = new DialogManager(this);
        dialogManager.loadFont();
        // A sample wide character gives the width of one character in the system font.
        charWidth = DrawUtil.font.charWidth('\u56fd');
        charHeight = DrawUtil.fontHeight;
        digitImages[0] = loadImage("/num_s.png");
        digitImages[1] = loadImage("/num_m.png");
        digitImages[4] = loadImage("/num_l.png");
        // 没有界面美术: 光标的角 (cornerSprite) 和选中框, 标签, 图标 (iconSprite) 画成色块
        cornerSprite.sheet = blockSheet(0xffd800);
        iconSprite.sheet = blockSheet(0xffffff);
    }

    /** 界面动画的代替: 16 个动作各 16 帧, 每帧是 4x4 的色块 */
    static Animation blockSheet(int color) {
        // Frame numbers stay 0, so every frame draws the same 4x4 color block.
        short[][] frames = new short[16][16], ticks = new short[16][16];
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) ticks[i][j] = 2;
        }
        return new Animation(null, 4, 4, color, frames, ticks);
    }

    /** 菜单文字 labels[id] 的字形序号 */
    public static short[] getTextChars(int id) {
        // Filled lazily, one label at a time, and kept for the life of the game.
        if (textChars == null) textChars = new short[labels.length][];
        if (textChars[id] == null) textChars[id] = dialogManager.toCharIndices(labels[id]);
        return textChars[id];
    }

    /** 载入图像, 失败时返回 null */
    public static javax.microedition.lcdui.Image loadImage(String path) {
        try {
            // Any failure, such as a missing file, returns null and callers draw placeholders.
            return javax.microedition.lcdui.Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static void drawPortraitImage(Graphics g, int x, int y, int transform, int anchor) {
        Animation.drawImage(g, portraitImage, transform, x, y, anchor);
    }

    /** 字体文件的整数, 高字节在前 */
    public static int readInt(java.io.DataInputStream dis) throws java.io.IOException {
        return dis.readInt();
    }

    public static short readShort(java.io.DataInputStream dis) throws java.io.IOException {
        return dis.readShort();
    }

    // ---- 脚本: 运行, 等待, 镜头, 演出 ----
    /** 脚本: startScript(id) 载入 /s/<id>.txt, 每帧 stepScript() 运行 */
    public final ScriptContext scriptContext = new ScriptContext();
    /**
     * The runner carries out script commands against this game and shares the script context.
     */
    public final EventCommandRunner runner = new EventCommandRunner(this, scriptContext);
    /** 脚本等待的动作已完成; waitState: 0 box action, 1 camera, 2 walk, 4 place, 5 background, 6 menu */
    public static boolean actionDone = true;
    /**
     * Which kind of action the script is waiting on; stepScript and the field decide when
     * actionDone turns true.
     */
    public static int waitState;
    /** 对话 (-101/-300) 关闭时调用 resumeScript() */
    public static boolean pendingAction;
    public static boolean scriptEnded;
    public static boolean cinematic;
    public static boolean cameraFollow = true;
    public static boolean fadeRequested;
    /** op 18 记下的编号 (类型 0 和 1); 没有读它的地方 */
    public static int globalCounter;
    public static boolean counterChanged;
    /** op 22 摆放的实体; 摆放直接改在该实体上 (位置, hidden, placed) */
    public static int activeActor;
    /** op 27 的画面序号; 场景只有一个画面, 每帧由 paintField 画出 */
    public static int screenIndex;
    public static boolean screenLocked;
    /** op 29 清除的追击目标; 敌人每次行动时自己选目标 (tickUnit) */
    public static int chaseTarget = -1;
    /** op 34 的提示个数; 提示由 DialogManager 逐个显示 */
    public static int messageCount;
    /** 脚本等待 (动作或延时) 时按下的键, 没有为 -1; op 43 查询它 */
    public static int selectedKey = -1;
    public javax.microedition.lcdui.Image image;

    /** 开始脚本 id; Hero.pendingId (当前人物或任务) 也设为 id */
    public static void startScript(int id) {
        // Clears the key and wait state left by any earlier script.
        Hero.pendingId = id;
        scriptEnded = false;
        selectedKey = -1;
        actionDone = true;
        getInstance().scriptContext.start(id);
    }

    public void stepScript() {
        // box actions, placing and backgrounds end at once, the menu (6) once it is closed; camera pans and walks end in the field (updateCamera, moveWalkers)
        if (!actionDone && waitState != 1 && waitState != 2 && (waitState != 6 || !menuOpen)) {
            actionDone = true;
        }
        // A key pressed while the script waits on an action or a delay is kept for op 43.
        if (keysNew != 0 && (scriptContext.waiting || now < scriptContext.wakeAt)) selectedKey = keysNew;
        scriptContext.run(runner);
    }

    public void resumeScript() {
        actionDone = true;
    }

    public static void refreshStatus() {
        hero.recalcStats();
    }

    /** 把背包第 value 格的道具 (同快捷栏的 useBagItem) 用在 box 的角色身上; 没有角色的人物不受用 */
    public static void useItemOn(Box box, int value) {
        // The item comes from the hero's bag.
        if (box.owner != null) hero.useBagItem(value, box.owner);
    }

    public static void setMode(int mode) {
        // the camera's mode is set by the focusOn or resetView that follows each call
    }

    /** 镜头回到主角并跟随 */
    public static void resetView() {
        cameraFollow = true;
        camTarget = null;
        panning = false;
        updateCamera();
    }

    /** 镜头移到 box (snap 时立即); follow 时之后跟随它 */
    public static void focusOn(Box box, boolean follow, boolean snap) {
        // A null camTarget means follow the hero.
        camTarget = box == hero.getBody() ? null : box;
        // Same framing as updateCamera, so a pan ends where following would put the camera.
        panX = clampCamX(box.x - 160);
        panY = clampCamY(box.y - 20 - 120);
        panSpeed = 8;
        panning = true;
        if (snap) {
            camX = panX;
            camY = panY;
        }
        cameraFollow = follow;
    }

    /** 转向 dir (0 上, 1 下, 2 左, 3 右) */
    public static void turn(Box box, int dir) {
        // The hero turns through Hero.turn so its facing changes too; other boxes just play that
        // direction.
        if (box == hero.getBody()) hero.turn(dir);
        else box.setDirection(dir, true);
    }

    public static void startMove(Box box) {
        // the walk toward box.moveTarget is done each frame by moveWalkers
    }

    /** 演出模式: 画面上下的黑边 (paintField), 主角不能走动 */
    public static void setCinematic(boolean on) {
        cinematic = on;
    }

    /** 演出开始: 主角停下站立 */
    public static void beginCinematic() {
        // The hero is forced to stand facing as before, and any waiting action ends.
        hero.setAnimation(hero.getBody(), hero.facing * 9, true);
        actionDone = true;
    }

    /** 打开暂停菜单的第 menu 页 (tabIndex; 4 为商店, 它的货品在画出之前载入), 如左软键; 关闭后等待 6 的脚本继续 (stepScript) */
    public static void openMenu(int menu) {
        ForgeScreen fs = getInstance().currentScreen;
        menuOpen = true;
        fs.tabIndex = menu;
        // The shop's goods are loaded whatever tab is chosen.
        fs.loadShopItems(currentShop);
        fs.cursorIndex = -1;
        ForgeScreen.panelOpen = false;
        ForgeScreen.mode = 0;
        paused = true;
        clearKeys();
    }

    /** 背景的色组: 地图格的颜色每组暗一半 (shade); 切换是即时的, 等待 5 下一帧结束 */
    public static int backgroundBank;

    public static void changeBackground(int bank) {
        backgroundBank = bank;
    }

    static int shade(int color) {
        // Bank 0 leaves colors alone; bank 1 halves each channel: 0x4a8c3a becomes 0x25461d.
        // Shifting runs before the mask.
        return color >> backgroundBank & (0xff >> backgroundBank) * 0x10101;
    }

    /** 换到房间 map (rooms 的行), 主角在 (x, y) (-1 为入口点); id 为到达后开始的脚本 (-1 无) */
    public static void changeMap(int map, int x, int y, int id, boolean keep, boolean fade) {
        // Fades add up: a fade already requested is not lost.
        fadeRequested = fadeRequested || fade;
        warp(map, x, y);
        // This script overrides any script that warp queued for a locked room.
        if (id > -1) nextScript = id;
    }

    /** 镜头平移到左上角 (x, y), 每帧 speed 像素 (snap 时立即) */
    public static void panCamera(int x, int y, int speed, boolean snap) {
        panX = clampCamX(x);
        panY = clampCamY(y);
        // A speed of 0 or less pans at 4 px per frame.
        panSpeed = speed > 0 ? speed : 4;
        panning = !snap;
        if (snap) {
            camX = panX;
            camY = panY;
        }
    }

    public static void flushScreen() {
        // Draws a frame at once, outside the normal loop.
        getInstance().canvas.repaint();
        getInstance().canvas.serviceRepaints();
    }

    public void showScreen(int index) {
        // the field is drawn anew each frame (run, paint)
    }

    /** 打开商人的商店 */
    public void enterShop() {
        currentScreen.openShop();
    }

    // ---- 短信商店对话框, 复活, 关卡, 存档记录 ----
    /** 短信商店对话框的状态: 此状态下每帧调用 ShopDialog.tickDialog(), 绘制调用 ShopDialog.paintScene(g) */
    public static final int SHOP_STATE = 12;
    /** 关闭商店后返回的状态 */
    public static int returnState;
    public static boolean dialogClosed;
    public static boolean hintRequested;
    /** 双倍经验/金钱: 大于 1 为开启, 由 updateRates 换算成倍率 */
    public static int doubleExpState, doubleMoneyState;
    public static int expRate = 1, goldRate = 1;
    /** 1 = 已开启宝石镶嵌 */
    public static int gemSocketState;
    /** 1 = 已购买三折卡 */
    public static int discountState;
    public static boolean chestSkillUnlocked;
    /** 付费关卡未开通 (买下后为 false) */
    public static boolean stageLockActive = true;
    public static int stageLockTimer;
    /** 当前商人的商店id */
    public static int currentShop;
    public static int portalMode;
    public static String portalUrl;
    /** 启动画面的 logo: 路径, 模式, 背景色, 个数, 当前序号 */
    public static String[] logoPaths;
    public static int[] logoModes = new int[2];
    public static int[] logoColors = new int[2];
    public static int logoCount, logoIndex;

    /** 进入商店对话框, 记住返回的状态 */
    public static void enterDialog() {
        returnState = gameState;
        // Only the state left here comes back when the dialog closes.
        gameState = SHOP_STATE;
    }

    public static void switchState(int state) {
        gameState = state;
    }

    /** 确定键 (5/确定) 或左右软键 */
    public static boolean isConfirmed() {
        return keyPressed(0x10020 | 0x20000 | 0x40000);
    }

    public static void requestRepaint() {
        getInstance().canvas.repaint();
    }

    static void updateRates() {
        // Any state above 1 doubles the rate.
        expRate = doubleExpState > 1 ? 2 : 1;
        goldRate = doubleMoneyState > 1 ? 2 : 1;
    }

    /** 复活主角: 生命法力回满, 之后 5 秒不受攻击 (Hero.isRecent) */
    public static void respawnPlayer() {
        hero.dead = false;
        hero.refillHpMp();
        // The time recorded here is what Hero.isRecent measures from.
        hero.time = now;
        hero.setAnimation(hero.getBody(), hero.facing * 9, true);
    }

    public static void setPhase(int phase) {
        switchState(phase);
    }

    public static void setRunning(boolean run) {
        // the game loop (run) does not stop while the dialog is up
    }

    /** 载入区域 area 的第 stage 个房间 */
    public static void loadStage(int area, int stage) {
        for (int i = 0; i < rooms.length; i++) {
            // stage counts down over rooms of the area in table order: area 0, stage 2 gives room
            // 2.
            if (Integer.parseInt(rooms[i][2]) == area && stage-- == 0) {
                changeMap(i, -1, -1, -1, false, true);
                return;
            }
        }
    }

    /** 写记录仓库 name 的记录 1: 付费记录 (payRecord) 写买下的状态, 其他名字 (存档) 写整个游戏 */
    public static void sendEvent(String name) {
        // The purchase record holds purchases only; any other name saves the whole game.
        if (name.equals(payRecord)) {
            writeStore(name, writePurchases());
            return;
        }
        loadModule(name);
        writeStore(name, writeRecord(true));
    }


    /** 游戏画布 */
    private final class View extends Canvas {
        /**
         * Runs on the UI thread; key events go through onKey under the key lock.
         */
        protected void paint(Graphics g) {
            Game.this.paint(g);
        }

        protected void keyPressed(int keyCode) {
            onKey(keyMask(this, keyCode), true);
        }

        protected void keyReleased(int keyCode) {
            onKey(keyMask(this, keyCode), false);
        }
    }
}
