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
    private static final Random rand = new Random();

    /** 当前时间 (毫秒), 每帧更新 */
    public static long now;
    public static int frameCount;
    public static int gameState;

    /** 按住的键, 本帧新按下的键, 以及上一帧之后按下的键 */
    private static int keysHeld, keysNew, keysLatched;

    public final Canvas canvas = new View();
    private volatile boolean running;

    public static Game getInstance() {
        if (instance == null) instance = new Game();
        return instance;
    }

    public void start() {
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
            canvas.repaint();
            canvas.serviceRepaints();
            long rest = FRAME_MS - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    /** 单步循环游戏一帧 */
    public void tick() {
        now = System.currentTimeMillis();
        frameCount++;
        updateRates();
        synchronized (rand) {
            keysNew = keysLatched;
            keysLatched = 0;
        }
        tickScreen();
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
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
        return ((keysHeld | keysNew) & mask) != 0;
    }

    public static void clearKeys() {
        keysNew = 0;
        keysHeld = 0;
    }

    /** 两端都包含的随机整数 */
    public static int randomInt(int lo, int hi) {
        if (hi <= lo) return lo;
        return lo + (rand.nextInt() >>> 1) % (hi - lo + 1);
    }

    /** 键码转换为按键位: 位 n 为数字键 n, 方向键和确定键在高位 */
    static int keyMask(Canvas c, int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) return 1 << (keyCode - Canvas.KEY_NUM0);
        if (keyCode == Canvas.KEY_POUND) return 0x800;
        if (keyCode == -6) return 0x20000;
        if (keyCode == -7) return 0x40000;
        int action = 0;
        try {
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

    // ==== members added for the other files (one block per part) ====
    // --- for the save (sendEvent, loadModule; the start: hasSave, restoreGame; restart) ---
    /** 付费记录: 买下的状态 (双倍经验/金钱, 宝石镶嵌, 三折卡, 宝箱技能, 短信已发条数) */
    public static final String payRecord = "SMS_HYTX_ZHAOYUN";
    /** 新游戏时的全局状态 (writeRecord(false)), 回到标题时恢复 */
    private static final byte[] newWorld = writeRecord(false);

    /** 有存档 (记录名 enhanceEvent) */
    public static boolean hasSave() {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (enhanceEvent.equals(names[i])) return true;
        }
        return false;
    }

    /**
     * 开始时调用: 读入付费记录; 有存档时把它恢复到新的主角 (hero, 为 null 时新建) 和副将上并返回 true.
     * 之后由开始的流程载入房间 areaId/roomIndex, 主角在 hero.posX, hero.posY.
     */
    public static boolean restoreGame() {
        byte[] data = readStore(payRecord);
        if (data != null) readPurchases(data);
        data = readStore(enhanceEvent);
        if (data == null) return false;
        if (hero == null) hero = new Hero();
        players[0] = hero;
        readRecord(data, hero);
        hero.loadSkills();
        Deputy.restoreSlots();
        hero.recalcStats();
        return true;
    }

    /** 回到标题 (restart(false)): 全局状态回到新游戏时的样子; 主角和副将由开始的流程重建 */
    static void newStart() {
        readRecord(newWorld, null);
        hero = null;
        players[0] = players[1] = null;
        units = new Combatant[0];
        getInstance().currentScreen.isFirstEntry = true;
    }

    /** 记录: 全局 (副将, 快捷栏, 配方, 收藏, 宝箱, 房间), game 时再加主角 (属性, 技能, 背包, 任务) */
    static byte[] writeRecord(boolean game) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        try {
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
            for (int i = 0; i < Hero.cellFlags.length; i++) out.write(Hero.cellFlags[i]);
            out.writeBoolean(Hero.specialUnlocked);
            for (int i = 0; i < Item.talents.length; i++) writeInts(out, Item.talents[i]);
            writeInts(out, Item.collectionCounts);
            for (int i = 0; i < Item.boxItems.length; i++) out.writeShort(Item.boxItems[i]);
            out.writeInt(areaId);
            out.writeInt(roomIndex);
            out.writeInt(returnPoint);
            if (!game) return bytes.toByteArray();
            Hero h = hero;
            int[] values = {h.charLevel, h.expTotal, h.gold, h.prestige, h.rank, h.agility, h.attackStat, h.strength,
                    h.baseAtk, h.baseDef, h.curHp, h.mp, h.stock, h.maxStock, h.posX, h.posY, h.unlocked};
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
            h.baseAtk = v[8];
            h.baseDef = v[9];
            h.curHp = v[10];
            h.mp = v[11];
            h.stock = (byte) v[12];
            h.maxStock = (byte) v[13];
            h.posX = v[14];
            h.posY = v[15];
            h.unlocked = v[16];
            h.expFloor = h.expForLevel(h.charLevel);
            h.expCeil = h.expForLevel(h.charLevel + 1);
            // 技能等级: loadSkills 把它交给主角
            int n = in.readInt();
            savedSkillLevels = new short[Math.max(n, 25)];
            for (int i = 0; i < n; i++) savedSkillLevels[i] = in.readShort();
            for (int i = 0; i < Hero.BAG_SIZE; i++) {
                h.bag[i] = null;
                if (!in.readBoolean()) continue;
                int[] f = readInts(in);
                Item item = Item.create(f[0], f[1]);
                item.count = f[2];
                item.plus = (short) f[3];
                item.gem = (short) f[4];
                item.slotLink = f[5];
                item.graphicId = (short) f[6];
                h.bag[i] = item;
            }
            h.taskCount = in.readInt();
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

    static byte[] writePurchases() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        try {
            out.writeInt(doubleExpState);
            out.writeInt(doubleMoneyState);
            out.writeInt(gemSocketState);
            out.writeInt(discountState);
            out.writeBoolean(chestSkillUnlocked);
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
            in.readFully(ShopDialog.sendCounts);
        } catch (java.io.IOException e) {
        }
        updateRates();
    }

    /** 写记录仓库 name 的记录 1 */
    static void writeStore(String name, byte[] data) {
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
            else rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** 记录仓库 name 的记录 1, 没有时 null */
    static byte[] readStore(String name) {
        try {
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
        out.writeBoolean(s != null);
        if (s != null) out.writeUTF(s);
    }

    static String readText(java.io.DataInputStream in) throws java.io.IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    // --- for Hero, Combatant, Deputy (actors) ---
    /** [0] 主角, [1] 出战的副将 (无则为 null) */
    public static Actor[] players = new Actor[2];
    /** 场上的战斗单位; 出战的副将在末尾 */
    public static Combatant[] units = new Combatant[0];
    /** 发射投射物和范围效果 */
    public static final Spawner spawner = new Spawner();
    public static int stageLevel = 1;
    public static int tileSize = 16;
    /** 技能等级 (载入存档时填入) */
    public static short[] savedSkillLevels = new short[25];
    /** 回城卷轴的目的地图 */
    public static int returnPoint;
    /** 主角当前的移动速度, 武器图标, 屏幕效果 */
    public static int heroSteps;
    public static int weaponIcon;
    public static int screenEffect, effectLevel;

    /** 短提示 */
    public static void showTip(String msg, int style) {
        DialogManager.showTimedMessage(msg, 40);
    }

    public static void showStock(int steps) {
        heroSteps = steps;
    }

    public static void setWeaponIcon(int graphicId) {
        weaponIcon = graphicId;
    }

    public static void setScreenEffect(int effect) {
        screenEffect = effect;
    }

    public static void setEffectLevel(int level) {
        effectLevel = level;
    }

    public static void redeemItem(int type, int code, int count, boolean notify) {
    }

    /** 朝 dir 走 steps 步的请求: 返回 dir << 12 | 允许的步数 */
    public int rollEffect(Box box, int dir, int steps) {
        return dir << 12 | steps;
    }

    /** 按 rollEffect 的结果移动角色 */
    public static void applyAction(Actor a, int packed) {
        int n = packed & 0xFFF;
        switch (packed >> 12) {
            case 0: a.moveY(-n); break;
            case 1: a.moveY(n); break;
            case 2: a.moveX(-n); break;
            case 3: a.moveX(n); break;
        }
    }

    /** 向量 (dx, dy) 的角度 (度, y 向下) */
    public static int angleOf(int dx, int dy) {
        int best = 0;
        int bestDot = Integer.MIN_VALUE;
        for (int a = 0; a < 360; a++) {
            int dot = dx * DrawUtil.cosPercent(a) + dy * DrawUtil.sinPercent(a);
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
        int d2 = dx * dx + dy * dy;
        int r = (int) Math.sqrt(d2);
        return r;
    }

    /** 单位死亡: 从场上移除它的身体 */
    public static void onEntityDeath(int boxId) {
        if (boxId >= 0 && boxId < Box.count && Box.pool[boxId] != null) {
            Box.pool[boxId].hidden = true;
        }
    }

    /** 弓箭的动画组 */
    public static Animation bulletKind() {
        if (Animation.sheets[63] == null) Animation.loadAnims(new int[] {63});
        return Animation.sheets[63];
    }

    /** 出战副将之外, 场上还有单位用着副将槽 slot 的动画 */
    public static boolean isInUse(int slot) {
        Deputy d = Deputy.getSlot(slot);
        if (d == null) return false;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i] != players[1] && units[i].body != null && units[i].body.sheet == Animation.sheets[d.typeId]) return true;
        }
        return false;
    }

    public static void refreshView() {
    }

    public static void refreshUi() {
    }

    /** 首领头上的标记 */
    public void drawOverlay(Graphics g, int icon, int x, int y) {
        g.setColor(0xFFFF00);
        g.fillTriangle(x - 4, y - 6, x + 4, y - 6, x, y);
    }

    /** 投射物和范围效果 (战斗部分) */
    public static final class Spawner {
        public void spawn(Actor owner, int x, int y, int angle, int speed, int dir, Animation sheet) {
        }
    }

    // --- for ForgeScreen ---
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
        drawFrame(g, iconSheets[type], icon, x + 1, y + 1, 16);
    }
    private static String toastText;
    private static int toastKind, toastY;
    private static long toastEnd;

    /** 短暂的提示, 约 1.5 秒; dy 为相对屏幕中央的下移 */
    public static void toast(String text, int kind, int dy) {
        toastText = text;
        toastKind = kind;
        toastY = dy;
        toastEnd = System.currentTimeMillis() + 1500;
    }

    /** 较长的提示 (任务提示) */
    public static void showHint(String text) {
        toast(text, 2, 0);
        toastEnd += 1500;
    }

    static void drawToast(Graphics g) {
        if (toastText == null) return;
        if (System.currentTimeMillis() > toastEnd) {
            toastText = null;
            return;
        }
        javax.microedition.lcdui.Font f = DrawUtil.font;
        int w = f.stringWidth(toastText) + 16;
        int h = f.getHeight() + 8;
        int y = (240 - h >> 1) + toastY;
        g.setClip(0, 0, 320, 240);
        g.setColor(0x202020);
        g.fillRoundRect(320 - w >> 1, y, w, h, 8, 8);
        g.setColor(0xffffff);
        g.drawRoundRect(320 - w >> 1, y, w - 1, h - 1, 8, 8);
        g.setColor(toastKind == 1 ? 0xffffff : 0xffe060);
        g.setFont(f);
        g.drawString(toastText, 160, y + 4, Graphics.HCENTER | Graphics.TOP);
    }

    /** 把音量用到正在播放的音乐上; 音量为 0 时关闭声音 */
    public static void setVolume(int id) {
        if (volume == 0) soundEnabled = false;
        if (music == null || id != musicId) return;
        try {
            javax.microedition.media.control.VolumeControl vc =
                    (javax.microedition.media.control.VolumeControl) music.getControl("VolumeControl");
            if (vc != null) vc.setLevel(soundEnabled ? volume * 100 / 8 : 0);
        } catch (Throwable e) {
        }
    }

    /** 短音效; 没有声音设备时不响 */
    public static void playEffect(int id) {
        if (!soundEnabled || volume == 0 || effectTimer > 0) return;
        effectTimer = 3;
        try {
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
        for (int i = 0; Deputy.slots != null && i < Deputy.slots.length; i++) {
            if (Deputy.slots[i] != null) Deputy.slotState[i][1] = (byte) Deputy.slots[i].level;
        }
    }

    /** 回到标题: 关闭所有菜单; resume 为 false 时回到状态 0 */
    public static void restart(boolean resume) {
        menuOpen = systemMenuOpen = deputyMenuOpen = mapOpen = boxDialogOpen = paused = false;
        ForgeScreen.shopMode = false;
        ForgeScreen.priceShown = false;
        if (!resume) {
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
        fs.onBoxOpen(box, index, preview);
        // 道具 (类型 0) 没有后续对话: 直接放进背包
        if (!preview && boxDialogOpen && fs.costItemCode / 1000 == 0) {
            hero.addItemSimple(0, fs.costItemCode % 1000, 1);
            toast("获得" + Item.getName(0, fs.costItemCode % 1000), 1, 0);
            fs.fromBox = false;
            boxDialogOpen = false;
            paused = false;
        }
    }

    /** 付费宝箱的选择框 (菜单 18): 0 购买 */
    public static void onBuyChoice(int choice) {
        if (choice == 0) {
            buyPending = true;
            ShopDialog.openHeroItem(buyBox, buyIndex);
            return;
        }
        getInstance().currentScreen.cancel();
    }

    public void closeMap() {
        mapOpen = false;
        paused = false;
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
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, cell, cell);
        if (strip == null) {
            g.setColor(0x405060 + frame * 0x0c0a08);
            g.fillRect(x + 1, y + 1, cell - 2, cell - 2);
        } else {
            int cols = strip.getWidth() / cell;
            g.drawImage(strip, x - frame % cols * cell, y - frame / cols * cell, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** 有菜单画面 (含商店和宝箱对话框) */
    static boolean screenUp() {
        return menuOpen || mapOpen || systemMenuOpen || deputyMenuOpen || boxDialogOpen || ForgeScreen.shopMode;
    }

    /** 每帧: 菜单输入; 游戏中 (状态 4) 左软键暂停菜单, 右软键系统菜单, 0 键地图, # 键副将菜单 */
    void tickScreen() {
        ForgeScreen fs = currentScreen;
        if (effectTimer > 0) effectTimer--;
        if (fs.isFirstEntry) {
            if (hero == null) return;
            fs.init();
        }
        if (gameState == SHOP_STATE) {
            ShopDialog.tickDialog();
            // the key that closed the dialog is not handed on to the screen behind it
            if (gameState != SHOP_STATE) clearKeys();
            return;
        }
        if (shopOpen && !dialogOpen) {
            shopOpen = false;
            paused = true;
            fs.openShop();
            return;
        }
        if (menuOpen || mapOpen || systemMenuOpen || deputyMenuOpen) {
            fs.tick();
            return;
        }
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
            ForgeScreen.bossMode = "b".equals(rooms[roomIndex][4]) && Deputy.fightSlot > -1;
        } else {
            return;
        }
        paused = true;
        clearKeys();
    }

    void paintScreen(Graphics g) {
        if (gameState == SHOP_STATE) ShopDialog.paintScene(g);
        else if (!currentScreen.isFirstEntry && screenUp()) currentScreen.paint(g);
        drawToast(g);
    }

    // --- for EventCommandRunner and Hero (notices, directions) ---
    /** 通知: "|" 分行 */
    public static void showNotice(String text, int kind) {
        DialogManager.showTimedMessage(text.replace('|', '\n'), 40);
    }

    /** 方向: 0 上, 1 下, 2 左, 3 右; dx 与 dy 都为 0 时 -1 */
    public static int directionTo(int dx, int dy) {
        if (dx == 0 && dy == 0) return -1;
        if (Math.abs(dx) > Math.abs(dy)) return dx > 0 ? 3 : 2;
        return dy > 0 ? 1 : 0;
    }

    // --- for DialogManager / Widget ---
    /** 对话框, 菜单, 提示框和位图字体 (创建游戏时载入字体) */
    public static DialogManager dialogManager;
    /** 有对话框打开; 脚本等待它关闭 */
    public static boolean dialogOpen;
    public static boolean inPopup;
    /** 对话的来源: -101 人物对话, -102 脚本文字, -300 */
    public static int dialogType;
    /** 选择框 (DialogManager.showChoice) 已打开过 */
    public static boolean choiceOpen;
    /** 音量 0..8 */
    public static int volume;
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
        dialogManager = new DialogManager(this);
        dialogManager.loadFont();
        charWidth = DrawUtil.font.charWidth('\u56fd');
        charHeight = DrawUtil.fontHeight;
        digitImages[0] = loadImage("/num_s.png");
        digitImages[1] = loadImage("/num_m.png");
        digitImages[4] = loadImage("/num_l.png");
    }

    /** 菜单文字 labels[id] 的字形序号 */
    public static short[] getTextChars(int id) {
        if (textChars == null) textChars = new short[labels.length][];
        if (textChars[id] == null) textChars[id] = dialogManager.toCharIndices(labels[id]);
        return textChars[id];
    }

    /** 载入图像, 失败时返回 null */
    public static javax.microedition.lcdui.Image loadImage(String path) {
        try {
            return javax.microedition.lcdui.Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static void drawPortraitImage(Graphics g, int x, int y, int transform, int anchor) {
        if (portraitImage == null) return;
        g.drawRegion(portraitImage, 0, 0, portraitImage.getWidth(), portraitImage.getHeight(), transform, x, y, anchor);
    }

    /** 字体文件的整数, 高字节在前 */
    public static int readInt(java.io.DataInputStream dis) throws java.io.IOException {
        return dis.readInt();
    }

    public static short readShort(java.io.DataInputStream dis) throws java.io.IOException {
        return dis.readShort();
    }

    // --- for EventCommandRunner / ScriptContext ---
    /** 脚本: startScript(id) 载入 /s/<id>.txt, 每帧 stepScript() 运行 */
    public final ScriptContext scriptContext = new ScriptContext();
    public final EventCommandRunner runner = new EventCommandRunner(this, scriptContext);
    /** 脚本等待的动作已完成; waitState: 0 box action, 1 camera, 2 walk, 4 place, 5 background, 6 menu */
    public static boolean actionDone = true;
    public static int waitState;
    /** 对话 (-101/-300) 关闭时调用 resumeScript() */
    public static boolean pendingAction;
    public static boolean scriptEnded;
    public static boolean cinematic;
    public static boolean cameraFollow = true;
    public static boolean fadeRequested;
    public static int globalCounter;
    public static boolean counterChanged;
    public static int activeActor;
    public static int screenIndex;
    public static boolean screenLocked;
    public static int chaseTarget = -1;
    public static int messageCount;
    public static int selectedKey = -1;
    public javax.microedition.lcdui.Image image;

    /** 开始脚本 id; Hero.pendingId (当前人物或任务) 也设为 id */
    public static void startScript(int id) {
        Hero.pendingId = id;
        scriptEnded = false;
        actionDone = true;
        getInstance().scriptContext.start(id);
    }

    public void stepScript() {
        // the field does not play box actions, camera, walks, placing or backgrounds yet: they end at once
        if (!actionDone && waitState < 6) {
            actionDone = true;
        }
        scriptContext.run(runner);
    }

    public void resumeScript() {
        actionDone = true;
    }

    public static void refreshStatus() {
    }

    public static void useItemOn(Box box, int value) {
    }

    public static void setMode(int mode) {
    }

    public static void resetView() {
    }

    public static void focusOn(Box box, boolean follow, boolean snap) {
    }

    public static void turn(Box box, int dir) {
    }

    public static void startMove(Box box) {
    }

    public static void setCinematic(boolean on) {
    }

    public static void beginCinematic() {
        actionDone = true;
    }

    public static void openMenu(int menu) {
    }

    public static void changeBackground(int bank) {
    }

    public static void changeMap(int map, int x, int y, int id, boolean keep, boolean fade) {
    }

    public static void panCamera(int x, int y, int speed, boolean snap) {
    }

    public static void flushScreen() {
        getInstance().canvas.repaint();
        getInstance().canvas.serviceRepaints();
    }

    public void showScreen(int index) {
    }

    /** 打开商人的商店 */
    public void enterShop() {
        currentScreen.openShop();
    }

    // --- for ShopDialog ---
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
    public static boolean stageLockActive;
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
        expRate = doubleExpState > 1 ? 2 : 1;
        goldRate = doubleMoneyState > 1 ? 2 : 1;
    }

    public static void respawnPlayer() {
    }

    public static void setPhase(int phase) {
    }

    public static void setRunning(boolean run) {
    }

    public static void loadStage(int area, int stage) {
    }

    /** 写记录仓库 name 的记录 1: 付费记录 (payRecord) 写买下的状态, 其他名字 (存档) 写整个游戏 */
    public static void sendEvent(String name) {
        if (name.equals(payRecord)) {
            writeStore(name, writePurchases());
            return;
        }
        loadModule(name);
        writeStore(name, writeRecord(true));
    }


    /** 游戏画布 */
    private final class View extends Canvas {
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
