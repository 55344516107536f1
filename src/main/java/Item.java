/**
 * 物品. 背包或装备栏里的一件物品, 以及物品数据表.
 * 物品编码 = type * 1000 + code. type: 0 道具/材料, 1 武器, 2 防具, 3 饰品, 4 宝石/强化石, 5 收藏品.
 */
public final class Item {

    /** 物品编码 */
    public static final short codes[] =
            {
                    /* 道具, 材料 */
                    0, 1, 2, 3, 4, 5, 6, 7, 8,
                    /* 武器 */
                    1000, 1001, 1002, 1009, 1010, 1014, 1015, 1016, 1017, 1018,
                    /* 防具 */
                    2000, 2001, 2002, 2009,
                    /* 饰品 */
                    3000, 3001, 3002, 3009,
                    /* 宝石 */
                    4000, 4001, 4002, 4003, 4004, 4005,
                    /* 强化石 */
                    4006, 4007, 4008, 4009,
                    /* 收藏品: 书籍, 秘宝, 名马, 玉石; 每组第5个为集齐奖励 */
                    5000, 5001, 5002, 5003, 5004, 5005, 5006, 5007, 5008, 5009,
                    5010, 5011, 5012, 5013, 5014, 5015, 5016, 5017, 5018, 5019
            };

    /** 名称, 说明 */
    public static String itemTexts[][] =
            {
                    {"金创药", "恢复200点生命"}, {"大还丹", "恢复50%生命"}, {"回气散", "恢复100点斗气"},
                    {"凝神丹", "恢复50%斗气"}, {"还魂丹", "复活阵亡的副将"}, {"精铁", "打造兵器的材料"},
                    {"玄铁", "打造兵器的材料"}, {"陨铁", "打造兵器的材料"}, {"3折卡", "商店内所有物品一律三折"},
                    {"铁剑", ""}, {"青铜剑", ""}, {"环首刀", ""}, {"青钢剑", ""}, {"倚天剑", ""},
                    {"青龙偃月刀", ""}, {"丈八蛇矛", ""}, {"龙胆亮银枪", ""}, {"雌雄双股剑", ""}, {"方天画戟", ""},
                    {"布衣", ""}, {"皮甲", ""}, {"锁子甲", ""}, {"至尊战甲", ""},
                    {"护身符", ""}, {"玉佩", ""}, {"银手镯", ""}, {"至尊玉佩", ""},
                    {"龙鳞", "增加闪避率15%"}, {"玄武", "增加命中率50%"}, {"朱雀", "增加吸血10%"},
                    {"白虎", "增加暴击率15%"}, {"青龙", "增加击晕率20%"}, {"金刚", "增加攻击力20%"},
                    {"小强化石", "强化装备,基础成功率50%"}, {"中强化石", "强化装备,基础成功率70%"},
                    {"大强化石", "强化装备,基础成功率90%"}, {"超级强化石", "强化装备,100%成功"},
                    {"孙子兵法", "书籍"}, {"孟德新书", "书籍"}, {"太平要术", "书籍"}, {"青囊书", "书籍"},
                    {"书籍", "集齐四本书籍可得奖励"},
                    {"传国玉玺", "秘宝"}, {"和氏璧", "秘宝"}, {"夜明珠", "秘宝"}, {"铜雀", "秘宝"},
                    {"秘宝", "集齐四件秘宝,攻击力提升"},
                    {"赤兔", "名马"}, {"的卢", "名马"}, {"绝影", "名马"}, {"爪黄飞电", "名马"},
                    {"名马", "集齐四匹名马,斗气提升"},
                    {"蓝田玉", "玉石"}, {"和田玉", "玉石"}, {"岫玉", "玉石"}, {"独山玉", "玉石"},
                    {"玉石", "集齐四块玉石,积分增加"}
            };

    /** 图标, 品级, 需求等级, 价格, 套装(-1 无), 不可使用(1) */
    public static int itemFlags[][] =
            {
                    {0, 1, 1, 50, -1, 0}, {1, 3, 1, 200, -1, 0}, {2, 1, 1, 50, -1, 0},
                    {3, 3, 1, 200, -1, 0}, {4, 3, 1, 500, -1, 0}, {5, 1, 1, 100, -1, 1},
                    {6, 2, 1, 300, -1, 1}, {7, 3, 1, 600, -1, 1}, {8, 1, 1, 0, -1, 1},
                    /* 武器图标即主角手持的兵器: 0 剑, 1 刀, 2 枪, 3 戟, 4 双剑 */
                    {0, 1, 1, 200, -1, 0}, {0, 2, 5, 600, -1, 0}, {1, 3, 10, 1500, -1, 0},
                    {0, 5, 15, 8000, -1, 0}, {0, 6, 20, 12000, -1, 0},
                    {1, 8, 1, 30000, -1, 0}, {2, 8, 1, 30000, -1, 0}, {2, 8, 1, 30000, -1, 0},
                    {4, 9, 1, 40000, -1, 0}, {3, 10, 1, 50000, -1, 0},
                    {0, 1, 1, 200, -1, 0}, {1, 2, 5, 800, -1, 0}, {2, 4, 12, 2000, -1, 0}, {3, 9, 1, 30000, 0, 0},
                    {0, 1, 1, 300, -1, 0}, {1, 2, 5, 900, -1, 0}, {2, 4, 12, 2000, -1, 0}, {3, 9, 1, 30000, 0, 0},
                    {0, 3, 1, 2000, -1, 1}, {1, 3, 1, 2000, -1, 1}, {2, 3, 1, 2000, -1, 1},
                    {3, 3, 1, 2000, -1, 1}, {4, 3, 1, 2000, -1, 1}, {5, 3, 1, 2000, -1, 1},
                    {6, 1, 1, 200, -1, 1}, {7, 2, 1, 500, -1, 1}, {8, 3, 1, 1000, -1, 1}, {9, 4, 1, 5000, -1, 1},
                    {0, 1, 1, 0, -1, 1}, {1, 1, 1, 0, -1, 1}, {2, 1, 1, 0, -1, 1}, {3, 1, 1, 0, -1, 1},
                    {4, 1, 1, 0, -1, 1}, {5, 1, 1, 0, -1, 1}, {6, 1, 1, 0, -1, 1}, {7, 1, 1, 0, -1, 1},
                    {8, 1, 1, 0, -1, 1}, {9, 1, 1, 0, -1, 1}, {10, 1, 1, 0, -1, 1}, {11, 1, 1, 0, -1, 1},
                    {12, 1, 1, 0, -1, 1}, {13, 1, 1, 0, -1, 1}, {14, 1, 1, 0, -1, 1}, {15, 1, 1, 0, -1, 1},
                    {16, 1, 1, 0, -1, 1}, {17, 1, 1, 0, -1, 1}, {18, 1, 1, 0, -1, 1}, {19, 1, 1, 0, -1, 1}
            };

    /** 属性: 类型, 数值, 类型, 数值... (类型见 ForgeScreen.statName) */
    public static short itemStats[][] =
            {
                    {24, 200}, {26, 50}, {25, 100}, {27, 50}, {40, 1}, {}, {}, {}, {},
                    {1, 10}, {1, 20, 12, 5}, {1, 35, 8, 5}, {1, 60, 8, 10}, {1, 80, 12, 10},
                    {1, 120, 8, 15}, {1, 115, 12, 20}, {1, 110, 11, 15}, {1, 130, 9, 20}, {1, 150, 8, 20},
                    {2, 5, 6, 50}, {2, 12, 6, 100}, {2, 25, 6, 200}, {2, 60, 6, 600},
                    {6, 50}, {11, 5, 30, 5}, {6, 150, 8, 5}, {6, 300, 8, 10, 30, 10},
                    {11, 15}, {12, 50}, {10, 10}, {8, 15}, {21, 20}, {18, 20},
                    {}, {}, {}, {},
                    {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}
            };

    /** 套装: 说明与属性 */
    public static final String setTexts[] = {"至尊套装:生命+500 攻击+50"};
    /**
     * Each row is a run of (stat type, value) pairs, like itemStats, and is indexed by the set id
     * in column 4 of itemFlags; row 0 has two pairs, so setSize(0) returns 2.
     */
    public static final short setStats[][] = {{6, 500, 1, 50}};

    /** 打造: 兵器谱 [组][序号] 为成品编码 */
    public static final short recipes[][] = {{1009, 1010}};
    /** 可打造次数, -1 为材料不足 */
    public static byte craftCounts[][] = {{-1, -1}};
    /** 成品编码, 然后每种材料的编码和数量 */
    public static final short recipeMaterials[][] = {{1009, 5, 5, 6, 2}, {1010, 6, 3, 7, 2}};

    /** 强化石 (4006 至 4009) 的基础成功率, 单位 10%; 100 为必定成功 */
    public static final byte stoneRates[] = {5, 7, 9, 100};

    /** 宝箱里的物品编码, -1 为已取走 */
    public static short boxItems[] = {4006, 4000, 1009, 1010, 1014};

    /** 商店货物: 0 杂货铺, 1 兵器铺, 2 宝石铺 */
    public static final short shopItems[][] =
            {
                    {0, 1, 2, 3, 4, 5, 6, 7, 4006, 4007, 4008, 1000, 2000, 3000, 4000},
                    {1000, 1001, 1002, 2000, 2001, 2002, 3000, 3001, 3002},
                    {4000, 4001, 4002, 4003, 4004, 4005}
            };
    /**
     * This equals the code of the item at index 8 of codes, which is type 0, code 8.
     */
    public static final short discountCard = 8;

    /** 技能页: 每组列出的技能 (SkillData 序号) 与名称的文字编号 */
    public static final short skillLists[][] = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}};
    /**
     * Parallel to skillLists[0]: both have 12 entries, and entry i here labels entry i there.
     */
    public static final short skillLabels[] = {100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111};

    /** 收藏: 4 组 x 5, 得到后 +1000; 第5列为该组的领取标记 */
    public static int talents[][] = new int[4][5];
    /** 每组已集齐的件数 */
    public static int collectionCounts[] = new int[4];

    /** 道具共用的冷却 */
    public static boolean ready = true;
    /**
     * The time since the last stamp, in the same unit as the now passed to updateTimers; it is
     * only refreshed while ready is false.
     */
    public static long elapsed;
    /**
     * The cooldown length: ready returns once elapsed is strictly greater than this.
     */
    public static long total = 1000;
    /**
     * The stamp taken on every updateTimers call while ready is true, so the cooldown counts from
     * the last call before ready was cleared.
     */
    private static long time;

    /**
     * type and code together give the table key type * 1000 + code.
     */
    public int type;
    public int code;
    public int count = 1;
    /** 强化等级 +N */
    public short plus;
    /** 品级 */
    public int grade;
    /** 镶嵌的宝石编码, -1 为空 */
    public short gem = -1;
    public short graphicId;
    public int requiredLevel;
    public int setId = -1;
    /** 价格 (卖出得五分之一) */
    public int price;
    /** 所在的快捷栏, -1 为无 */
    public int slotLink = -1;
    public String name;
    public String info;
    /**
     * create assigns the itemStats row itself and not a copy, so writing into this array would
     * change the shared table for every item of the same kind.
     */
    private short stats[];

    /**
     * Does a linear search of codes for the combined value and returns its row in the parallel
     * tables, or -1 when absent. For example, (1, 9) gives 1009, which is found at row 12. Static
     * lookups below index a table with this result unchecked, so an unknown item throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int indexOf(int type, int code) {
        int value = type * 1000 + code;
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Precondition: (type, code) must be in codes, or reading itemTexts with row -1 throws. Count
     * starts at 1, plus at 0 and gem at -1; only the table columns are filled in here.
     */
    public static Item create(int type, int code) {
        int row = indexOf(type, code);
        Item item = new Item();
        item.type = type;
        item.code = code;
        item.name = itemTexts[row][0];
        item.info = itemTexts[row][1];
        item.graphicId = (short) itemFlags[row][0];
        item.grade = itemFlags[row][1];
        item.requiredLevel = itemFlags[row][2];
        item.price = itemFlags[row][3];
        item.setId = itemFlags[row][4];
        item.stats = itemStats[row];
        return item;
    }

    /**
     * Neither setCount nor addCount bounds or checks the count.
     */
    public final void setCount(int count) {
        this.count = count;
    }

    public final void addCount(int count) {
        this.count += count;
    }

    /** 设置强化等级 (addItemWithExtras 的第4个参数) */
    public final void setPlus(int plus) {
        this.plus = (short) plus;
    }

    /** 镶嵌宝石 */
    public final void setGem(int gem) {
        this.gem = (short) gem;
    }

    public final void upgrade() {
        plus++;
    }

    /**
     * Never lets the enhancement level drop below zero.
     */
    public final void downgrade() {
        if (plus > 0) {
            plus--;
        }
    }

    /** 属性条数; 镶嵌的宝石算作最后一条 */
    public final int statCount() {
        // Each stat takes two shorts. For example, the row {1, 20, 12, 5} gives 2, or 3 once a gem
        // is set.
        return stats.length / 2 + (gem == -1 ? 0 : 1);
    }

    /**
     * An index past the base pairs reads the first stat of the gem's own row, found by splitting
     * gem into type and code. For example, gem 4003 gives row 30 {8, 15}, so the type is 8.
     * Precondition: i < statCount(); with no gem the lookup finds no row and throws.
     */
    public final int statType(int i) {
        if (i < stats.length / 2) {
            return stats[i * 2];
        }
        return statTypeOf(gem / 1000, gem % 1000, 0);
    }

    /**
     * Same split as statType. For gem 4003 the value returned is 15.
     */
    public final int statValue(int i) {
        if (i < stats.length / 2) {
            return stats[i * 2 + 1];
        }
        return statValueOf(gem / 1000, gem % 1000, 0);
    }

    /**
     * After this call, statCount, statType and statValue throw NullPointerException, because stats
     * is null.
     */
    public final void release() {
        name = null;
        info = null;
        stats = null;
    }

    public static String getName(int type, int code) {
        return itemTexts[indexOf(type, code)][0];
    }

    /**
     * Splits a combined value: 5013 becomes type 5, code 13.
     */
    public static String nameOf(int value) {
        return getName(value / 1000, value % 1000);
    }

    public static String infoOf(int type, int code) {
        return itemTexts[indexOf(type, code)][1];
    }

    public static short graphicOf(int type, int code) {
        return (short) itemFlags[indexOf(type, code)][0];
    }

    /** 主角手持兵器的图形, 参数为武器 code + 1; -1 为无 */
    public static byte weaponGraphic(int index) {
        // The row is looked up before the range test. For index 0 the key is 999, which is in no
        // row, so -1 is returned either way. For example, index 15 gives code 14, then key 1014 at
        // row 14, whose icon column is 1.
        int row = indexOf(1, index - 1);
        if (index < 1 || row < 0) {
            return -1;
        }
        return (byte) itemFlags[row][0];
    }

    public static int gradeOf(int type, int code) {
        return itemFlags[indexOf(type, code)][1];
    }

    public static int priceOf(int type, int code) {
        return itemFlags[indexOf(type, code)][3];
    }

    /**
     * Takes a combined value, split the same way as in nameOf.
     */
    public static int priceOfType(int value) {
        return priceOf(value / 1000, value % 1000);
    }

    public static int setIdOf(int type, int code) {
        return itemFlags[indexOf(type, code)][4];
    }

    /** 为真时没有"使用"一项 */
    public static boolean isUnusable(int type, int code) {
        // Reads column 5 of itemFlags; any value other than 1 counts as usable.
        return itemFlags[indexOf(type, code)][5] == 1;
    }

    /**
     * Counts the table's own stat pairs only; unlike statCount, it never counts a gem.
     */
    public static short statCountOf(int type, int code) {
        return (short) (itemStats[indexOf(type, code)].length / 2);
    }

    public static int statTypeOf(int type, int code, int i) {
        return itemStats[indexOf(type, code)][i * 2];
    }

    public static short statValueOf(int type, int code, int i) {
        return itemStats[indexOf(type, code)][i * 2 + 1];
    }

    /** 武器, 防具, 饰品 */
    public static boolean isEquipType(int type) {
        return type >= 1 && type <= 3;
    }

    /** 宝石和强化石不叠放, 一次只买一件 */
    public static boolean isUniqueType(int type) {
        return type == 4;
    }

    /** 强化加成: 攻击, 防御, 生命随强化等级和品级增长 */
    public static int plusBonus(int stat, int type, int grade, int plus) {
        // Types 0, 4 and 5 always get 0, and so does plus 0. Example at grade 3 with plus 2: stat
        // 1 gives 2 * 5 = 10, stat 2 gives 2 * 4 = 8, and stat 6 gives 2 * 25 = 50.
        if (!isEquipType(type)) {
            return 0;
        }
        switch (stat) {
            case 1:
                return plus * (grade + 2);
            case 2:
                return plus * (grade + 1);
            case 6:
                return plus * (grade * 5 + 10);
            default:
                return 0;
        }
    }

    /** 强化后名称的颜色 */
    public static String plusPrefix(int plus) {
        // Picks one of four `c colour markup prefixes, as read by Widget.setText, by band: 10 and
        // up, 7 to 9, 4 to 6, and 0 to 3.
        if (plus > 9) {
            return "`cff8000";
        }
        if (plus > 6) {
            return "`c9922de";
        }
        if (plus > 3) {
            return "`c1e90ff";
        }
        return "`c15b62c";
    }

    /**
     * Precondition for this and the next three methods: setId >= 0. Most items carry -1, which
     * would index out of range.
     */
    public static String setText(int setId) {
        return setTexts[setId];
    }

    public static short setSize(int setId) {
        return (short) (setStats[setId].length / 2);
    }

    public static int setAttrType(int setId, int i) {
        return setStats[setId][i * 2];
    }

    public static int setAttrValue(int setId, int i) {
        return setStats[setId][i * 2 + 1];
    }

    /**
     * Matches the first column of recipeMaterials, which holds the product's combined value, and
     * returns -1 when there is no recipe.
     */
    private static int recipeRow(int type, int code) {
        int value = type * 1000 + code;
        for (int i = 0; i < recipeMaterials.length; i++) {
            if (recipeMaterials[i][0] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns 0 when there is no recipe. For 1009 the row {1009, 5, 5, 6, 2} gives (5 - 1) / 2 = 2
     * materials: value 5 times 5, and value 6 times 2.
     */
    public static short materialCount(int type, int code) {
        int row = recipeRow(type, code);
        if (row < 0) {
            return 0;
        }
        return (short) ((recipeMaterials[row].length - 1) / 2);
    }

    /**
     * The result is a combined material value, at offset 1 + 2i. There is no guard against a
     * missing recipe, so call this only for i < materialCount().
     */
    public static int materialCode(int type, int code, int i) {
        return recipeMaterials[recipeRow(type, code)][1 + i * 2];
    }

    /**
     * Reads the amount at offset 2 + 2i, right after the matching materialCode entry.
     */
    public static short materialAmount(int type, int code, int i) {
        return recipeMaterials[recipeRow(type, code)][2 + i * 2];
    }

    /**
     * Only stones 4006 to 4009 are valid: 4006 maps to index 0 and returns 5, while 4009 maps to
     * index 3 and returns 100. Any other code falls outside stoneRates and throws.
     */
    public static int baseRate(int stone) {
        return stoneRates[stone % 1000 - 6];
    }

    /**
     * 道具冷却时间更新.
     *
     * @param now 当前系统的时间
     */
    public static void updateTimers(long now) {
        // Once ready is cleared, each call measures from the stamp taken before that. For example,
        // with the stamp at 5000 and total at 1000, a call at 6000 gives an elapsed of 1000 and
        // the item stays cooling, while a call at 6001 sets ready again.
        if (!ready) {
            elapsed = now - time;
            if (elapsed > total) {
                ready = true;
            }
        } else {
            // Keeps moving the start stamp forward while ready is true, so a cooldown never counts
            // time from before it began.
            time = now;
        }
    }

}
