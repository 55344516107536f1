import javax.microedition.lcdui.Graphics;

/**
 * 场景中的实体: 角色, 人物, 特效或宝箱的身体. 位置, 播放的动画, 归属与图层.
 */
public final class Box {
    /** 地图上的全部实体, 下标即 id; count 为已用个数 */
    public static Box[] pool = new Box[0];
    public static Box[] poolBuffer;
    public static int count;
    /** 按 y 排好的绘制次序 */
    public static Box[] drawList = new Box[0];

    public int id;
    /** 所属角色 */
    public Actor owner;
    /** 归属标记: 1 主角, 2 战斗单位 */
    public int layer;
    /** 单位类型编号 */
    public short kind;
    public byte variant;
    public int faction;
    public short index;
    public short itemId;
    public int x;
    public int y;
    /** 每步像素 */
    public byte steps;
    public short delay;
    public boolean hidden;
    public boolean active;
    public boolean dying;
    public boolean showBar;
    public boolean summoned;
    public int spawnCount;
    /** 生存时间 (毫秒), -1 已结束, -2 永久 */
    public long lifeTime = -2L;
    public long startTime;
    public int drawMode;
    public int[] params = new int[4];
    public short[] frameData;
    public short boundL;
    public short boundT;
    public short boundR;
    public short boundB;
    public int anchorX;
    public int anchorY;
    public boolean flipX;
    public boolean flipY;
    public int action;
    /** 播放的动画组, 动作, 当前帧序号, 帧内计时, 播完一遍 */
    public Animation sheet;
    public int animId = -1;
    public int frameIndex;
    private int tick;
    public boolean finished;
    /** 脚本行走: 目标 [x, y, 脚本, 等待], 行走中, 已摆放 */
    public int[] moveTarget;
    public boolean moving;
    public boolean placed;
    /** 宝箱: 已打开; 内容 ([0] 物品编码, -1 为已取走; [2] 宝箱表 Item.boxItems 的序号) */
    public boolean claimed;
    public short[] slots = new short[3];

    /** 加到实体表末尾, 取得 id */
    public static void add(Box b) {
        // The pool grows 5 slots at a time. A box's id is its index in pool, and add never moves
        // existing entries.
        if (count >= pool.length) {
            Box[] grown = new Box[count + 5];
            System.arraycopy(pool, 0, grown, 0, pool.length);
            pool = grown;
        }
        b.id = count;
        pool[count++] = b;
    }

    /** 重建绘制次序 (按 y 由小到大); 实体个数不变时就地重排 */
    public static void refreshList() {
        // Insertion sort by y, which is stable: boxes with equal y keep pool order. Null slots are
        // skipped and the list is then trimmed to the boxes found.
        Box[] list = drawList.length == count ? drawList : new Box[count];
        int n = 0;
        for (int i = 0; i < count; i++) {
            Box b = pool[i];
            if (b == null) continue;
            int j = n++;
            while (j > 0 && list[j - 1].y > b.y) {
                list[j] = list[j - 1];
                j--;
            }
            list[j] = b;
        }
        if (n == count) {
            drawList = list;
            return;
        }
        drawList = new Box[n];
        System.arraycopy(list, 0, drawList, 0, n);
    }

    /** 播放动作 anim; 动作不变且不强制时继续播放 */
    public void play(int anim, boolean force) {
        if (force || animId != anim) {
            animId = anim;
            frameIndex = 0;
            tick = 0;
            finished = false;
            currentFrame = getFrame(0);
        }
    }

    /** 转向 dir (0 上, 1 下, 2 左, 3 右): 播放该方向的动作 */
    public void setDirection(int dir, boolean force) {
        play(dir, force);
    }

    /** 前进一帧; 播到末尾时置 finished 并从头循环 (loop 为 false 时停在最后一帧) */
    public void advance() {
        if (sheet == null || animId < 0 || animId >= sheet.frames.length) return;
        // A frame lasts for its tick count, so with 2 ticks advance moves on every second call.
        if (++tick < sheet.getFrameDuration(animId, frameIndex)) return;
        tick = 0;
        if (++frameIndex >= sheet.getFrameTotal(animId)) {
            // finished is set every time the end is reached, whether looping or not; a non-looping
            // box keeps showing its last frame.
            frameIndex = loop ? 0 : frameIndex - 1;
            finished = true;
        }
        currentFrame = getFrame(frameIndex);
    }

    // ---- 界面动画 (Game.iconSprite 等) 的帧 ----
    /** 当前帧画面编号; loop 为 false 时只播放一遍 */
    public int currentFrame;
    public boolean loop = true;

    /** 当前动作第 index 帧的帧画面编号, 没有动画时为 -1 */
    public int getFrame(int index) {
        if (sheet == null || animId < 0 || animId >= sheet.frames.length) return -1;
        return sheet.getFrameImage(animId, index);
    }

    /** 在 (x, y) 左上角绘制帧画面 frameImage; 不受之前留下的剪裁区影响 */
    public void paint(Graphics g, int x, int y, boolean flipX, boolean flipY, int frameImage, int transform) {
        if (sheet == null) return;
        // The caller's clip is saved and restored afterwards, whatever the sheet draws.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        Animation.resetClip(g);
        sheet.draw(g, x, y, flipX, flipY, frameImage, transform, false);
        g.setClip(cx, cy, cw, ch);
    }

    /** 以 (camX, camY) 为镜头绘制, (x, y) 为脚下中点 */
    public void draw(Graphics g, int camX, int camY) {
        if (hidden || sheet == null || animId < 0 || animId >= sheet.frames.length) return;
        // anchorX and anchorY shift the drawn bottom centre away from the feet point.
        sheet.draw(g, x - camX + anchorX, y - camY + anchorY, flipX, flipY, sheet.getFrameImage(animId, frameIndex), 0, true);
    }

    /**
     * Copies look and place only; id, owner and animation progress stay unchanged.
     */
    public void copyFrom(Box b) {
        sheet = b.sheet;
        animId = b.animId;
        x = b.x;
        y = b.y;
        layer = b.layer;
        kind = b.kind;
        drawMode = b.drawMode;
        flipX = b.flipX;
        flipY = b.flipY;
        steps = b.steps;
        boundL = b.boundL;
        boundT = b.boundT;
        boundR = b.boundR;
        boundB = b.boundB;
    }

    /** 重新开始: 动画从头, 不在死亡中 */
    public void reset() {
        // animId and sheet stay as they are.
        frameIndex = 0;
        tick = 0;
        finished = false;
        dying = false;
        hidden = false;
    }
}
