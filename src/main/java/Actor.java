/*
 * Keeps the combat state shared by the hero and by battle units: health, mana, stats, a locked
 * target and a short queue of floating numbers above the head. Subclasses supply the body box, the
 * stat getters, movement and status limits, and the shared methods build on those. hurt changes
 * health and remembers the raw change. showFloatText then queues that change as a number above the
 * body. paintStatus draws every queued number once per call, moving it upward and dropping it
 * after twelve draws, so hurt must come before showFloatText for the right number to appear.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 场景中的角色: 主角 Hero 与战斗单位 Combatant 的基类.
 */
public abstract class Actor {
    /** 阵营, 0 为主角一方 (主角与副将) */
    public int side;
    /** 朝向 0 上, 1 下, 2 左, 3 右 */
    public byte facing;
    /** 当前方向或动作 */
    public byte dir;
    /** 移动速度 (每步像素): 当前值与基础值 */
    public byte speed;
    /**
     * Base speed that restoreSpeed implementations return to after slowDown.
     */
    public byte maxSpeed;
    /** 生命, 生命上限 (Combatant), 法力 */
    public int curHp;
    public int maxHp;
    public int mp;
    public int baseMaxHp;
    public int baseMaxMp;
    public int baseDamage;
    public int baseDefense;
    /** 角色等级 */
    public int charLevel;
    /** 体力, 敏捷, 力量 */
    public int agility;
    public int attackStat;
    public int strength;
    /** 吸血 % */
    public int lifesteal;
    public int remainingTurns;
    /**
     * Three references of unspecified meaning, one per slot.
     */
    public int[] slotRefs = new int[3];
    public int shield;
    /** 攻击附带的效果编号 (105..113, 111 为回复) */
    public int attackEffect;
    /** 攻击, 防御, 命中, 威力 */
    public int attack;
    public int defense;
    public int accuracy;
    public int power;
    /** 状态 26 待生效 */
    public boolean pending;
    /** 撤下 (隐藏, 不能成为目标) */
    public boolean withdrawn;
    /** 被选为攻击目标时设为 2 */
    public int pendingAction;
    /** 锁定的目标, 锁定后保持在范围内 */
    public Actor target;
    /**
     * Set by lockOn; nothing in this class clears it.
     */
    public boolean inRange = false;
    /** 飘字: 数值, 类型, 高度偏移, 已显示帧数 */
    public int[] hurtHistory = new int[6];
    /**
     * hurtHistory, offsetHistory, floatKinds and floatAges are parallel arrays; entry i is live
     * only while i < floatCount, and at most six entries exist at once.
     */
    public int[] offsetHistory = new int[6];
    private int[] floatKinds = new int[6];
    private int[] floatAges = new int[6];
    private int floatCount;
    /**
     * Raw delta of the most recent hurt call; showFloatText reads it, not the health actually
     * lost.
     */
    private int lastDelta;

    public abstract Box getBody();

    /** 跟随点 (副将跟在主角的这个点) */
    public abstract int getTargetX();

    public abstract int getTargetY();

    /** 换到另一个 Box 并播放动作 */
    public abstract void setAnimation(Box box, int anim, boolean force);

    public abstract int getHpMax();

    public abstract int getHeight();

    public abstract void setPosition(int x, int y);

    public abstract void moveX(int dx);

    public abstract void moveY(int dy);

    /** 减速 steps 步, 恢复速度 */
    public abstract void slowDown(int steps);

    public abstract void restoreSpeed();

    /** 状态限制: 104 不能攻击, 105 不能攻击和移动, 107 不能移动 */
    public abstract void restrictActions(int type);

    public abstract void enableActions();

    /** 身上的特效动画: 1 在身体中部, 其他在脚下 */
    public abstract void setMoveAnim(int mode, int anim, boolean force);

    /** 攻击附带的效果: 个数, 类型, 数值 */
    public abstract int getHintCount();

    public abstract int getHintType(int index);

    public abstract int getHintValue(int index);

    /** 攻击, 防御, 暴击率, 暴击伤害, 命中, 闪避 */
    public abstract int getDamage();

    public abstract int getDefense();

    public abstract int getCritChance();

    public abstract int getCritDamage();

    public abstract int getHitRate();

    public abstract int getGuardRate();

    /** 生命减少 delta (负数为回复), 限制在 0 到上限之间 */
    public void hurt(int delta) {
        // A negative delta heals: curHp 95, max 100, delta -20 gives 115, which the next check
        // cuts to 100.
        curHp -= delta;
        int max = getHpMax();
        if (curHp > max) {
            curHp = max;
        }
        if (curHp < 0) {
            curHp = 0;
        }
        // Stores the requested delta, not the amount applied, so that heal of 20 capped to 5 still
        // shows as 20.
        lastDelta = delta;
    }

    /** 在头顶显示上一次 hurt 的数值; kind -2 为回复 */
    public void showFloatText(int kind, int dy) {
        // hurtHistory is public, so a caller can null it to turn floating numbers off for this
        // actor.
        if (hurtHistory == null) return;
        // Queue full: the oldest entry at index 0 is dropped by shifting all four arrays left by
        // one, then the new entry goes last.
        if (floatCount == hurtHistory.length) {
            floatCount--;
            System.arraycopy(hurtHistory, 1, hurtHistory, 0, floatCount);
            System.arraycopy(offsetHistory, 1, offsetHistory, 0, floatCount);
            System.arraycopy(floatKinds, 1, floatKinds, 0, floatCount);
            System.arraycopy(floatAges, 1, floatAges, 0, floatCount);
        }
        // Only the magnitude is stored; the sign shown comes from kind at paint time.
        hurtHistory[floatCount] = lastDelta < 0 ? -lastDelta : lastDelta;
        offsetHistory[floatCount] = dy;
        floatKinds[floatCount] = kind;
        floatAges[floatCount] = 0;
        floatCount++;
    }

    /** 绘制飘字; ox, oy 为负的镜头位置 */
    public void paintStatus(Graphics g, int ox, int oy) {
        Box body = getBody();
        if (hurtHistory == null || body == null) return;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        int n = 0;
        for (int i = 0; i < floatCount; i++) {
            // Kind -2 draws as a green "+n"; every other kind draws as a red "-n".
            String s = (floatKinds[i] == -2 ? "+" : "-") + hurtHistory[i];
            g.setColor(floatKinds[i] == -2 ? 0x00FF00 : 0xFF0000);
            // The text rises 2 px for each paint, starting at offset dy from the body's foot
            // point; after 11 paints it is 22 px higher.
            g.drawString(s, body.x + ox, body.y + oy + offsetHistory[i] - 2 * floatAges[i], Graphics.BOTTOM | Graphics.HCENTER);
            // Survivors are packed toward the front in place; n never passes i, so no unread entry
            // is overwritten, and an entry is painted 12 times before it drops.
            if (++floatAges[i] < 12) {
                hurtHistory[n] = hurtHistory[i];
                offsetHistory[n] = offsetHistory[i];
                floatKinds[n] = floatKinds[i];
                floatAges[n] = floatAges[i];
                n++;
            }
        }
        // Entries beyond n keep stale values but are never read again.
        floatCount = n;
    }

    /** 选定目标并保持锁定 */
    public void lockOn(Actor a) {
        // Both the target and the in-range flag are set together; a null argument still sets
        // inRange.
        target = a;
        inRange = true;
    }

    /** 攻击附带的效果 */
    public void setAttackEffect(int id) {
        attackEffect = id;
    }

    /** 换地图或重生时清除角色状态 */
    public void resetActor() {
        // Only the count, pending flag and pending action are reset; health, stats and target stay
        // as they are.
        floatCount = 0;
        pending = false;
        pendingAction = 0;
    }
}
