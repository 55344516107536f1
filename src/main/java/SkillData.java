/**
 * Describes skills in two layers. Static parallel tables indexed by skill position hold names,
 * category labels, cooldown lengths, descriptions, type codes and costs. Each instance tracks one
 * cooldown through ready and timestamps. updateCooldown records the time while the skill is ready;
 * once ready is cleared, it measures the elapsed time from that record until it exceeds
 * cooldownDuration. skillEffectValue maps a skill id and level to a value that grows linearly with
 * the level.
 */
public final class SkillData {

    /**
     * Entry k-1 describes skill k in every parallel table here, so all twelve-entry tables must
     * keep the same length and order.
     */
    public static final String skillNames[] =
            {
                    /* 1 */
                    "火柱", "冲锋", "护盾",
                    /* 4 */
                    "能量之剑", "灼热之剑", "霜冻之剑", "闪电之剑", "眩晕之剑", "回复之剑", "剑雨", "无双",
                    /* 12 */
                    "霸王"
            };

    public static final String skillCategories[] =
            {
                    /* 1 */
                    "自身技能", "自身技能", "自身技能",
                    /* 4 */
                    "张飞给予", "关羽给予", "赵云给予", "黄忠给予", "马超给予", "孙尚香给予",
                    /* 10 */
                    "诸葛亮给予",
                    /* 11 */
                    "吕布给予",
                    /* 12 */
                    "貂蝉给予"
            };

    /**
     * Cooldown lengths per position: the three self skills are shortest, then come six longer
     * given skills, two medium ones, and the longest last.
     */
    public static final int skillCooldowns[] = {
            2000, 2000, 2000, 5000, 5000, 5000, 5000, 5000, 5000, 3000, 3000, 10000
    };

    public static final String skillDescriptions[] =
            {
                    /* 1 */
                    "推进的火柱攻击:\n以推进的火柱攻击敌人，造成线状伤害",
                    "冲锋进攻:\n冲向敌人，造成连续性的伤害",
                    "增加护盾，吸收伤害:\n释放铁壁护盾，吸收伤害",
                    /* 4 */
                    "最基础的插剑技能:\n以能量之剑向外辐射，对敌造成伤害",
                    "带火焰效果的插剑技能:\n地面生出旋转的火焰，给敌人造成持续伤害",
                    "带迟缓效果的插剑技能:\n地面生出锋利的冰锥，使敌人迟缓",
                    "带闪电效果的插剑技能:\n天空中落下华丽的闪电，使敌人不能攻击",
                    "带眩晕效果的插剑技能:\n天空中落下巨大的石块，使敌人眩晕",
                    "在剑光范围内，可以回复生命值:\n宝剑发出温暖的光芒，剑光范围内可以回复生命",
                    /* 10 */
                    "大规模杀伤性:\n剑雨从天而降，给敌人造成巨大伤害",
                    /* 11 */
                    "连续的攻击:\n快速发出连续技能，给敌人致命打击",
                    /* 12 */
                    "一段时间内增加主角能力:\n一段时间内增加主角的攻防属性"
            };

    /**
     * Type codes do not follow the position order. Position 5 has type 6 and position 12 has type
     * 9, so look types up by position.
     */
    public static final byte skillTypes[] =
            {
                    /* 1 */
                    0, 1, 2,
                    /* 4 */
                    4, 6, 3, 8, 5, 7,
                    /* 10 */
                    10,
                    /* 11 */
                    11,
                    /* 12 */
                    9
            };

    /**
     * Costs per position. The sixth entry is 26, while its neighbours are 25.
     */
    public static final byte skillCosts[] =
            {
                    /* 1 */
                    5, 10, 15,
                    /* 4 */
                    20, 25, 26, 25, 25, 30,
                    /* 10 */
                    35,
                    /* 11 */
                    35,
                    /* 12 */
                    40
            };

    static {
        short[] shortData = {1000, 1000, 1500, 2000, 2000, 2500, 1500, 2500, 2500, 1, 7, 7, 15, 24, 24, 24};
        byte[] byteData = {-1, -1, 0, 2, 2, 4, 1, 6, 4, 8, 9, -1, 9, 11, 12};
    }

    public int skillCost;

    public int skillType;

    /**
     * The skill starts ready, so the first updateCooldown call only records the time.
     */
    public boolean ready = true;

    public long cooldownDuration;
    public long elapsedTime;
    private long time;

    /**
     * 游戏技能时间更新.
     *
     * @param currentTime 当前系统的时间
     */
    public final void updateCooldown(long currentTime) {
        // Elapsed time is measured from the time stored on the last ready call, and ready returns
        // only once it strictly exceeds the duration. With a stored time of 1000 and a duration of
        // 2000, the skill is still not ready at 3000 and is ready at 3001.
        if (!ready) {
            elapsedTime = currentTime - time;
            if (elapsedTime > cooldownDuration) {
                ready = true;
            }
        } else {
            // Every call while ready refreshes the start time, so clearing ready just after a call
            // starts the cooldown from that moment.
            time = currentTime;
        }
    }

    public static final int skillEffectValue(int skillId, int skillLv) {
        // Levels are 1-based, so level 1 gives the base value. Id 3 at level 3 gives 500 + 2*250 =
        // 1000. Ids not listed, such as 7 to 12 and 22 to 24, return 0.
        int i = skillLv - 1;
        // 一个等级一个范围
        switch (skillId) {
            case 1:
                return 155 + i * 5;
            case 2:
                return 100 + i * 5;
            case 3:
                return 500 + i * 250;
            case 4:
                return 155 + i * 5;
            case 5:
                return 200 + i * 5;
            case 6:
                return 5 + i * 5;
            case 13:
                return 40 + i * 5;
            case 14:
                return 10 + i * 5;
            case 15:
                return 10 + i * 5;
            case 16:
                return 10 + i * 5;
            case 17:
                return 10 + i * 5;
            case 18:
                return 10 + i * 5;
            case 19:
                return 10 + i * 5;
            case 20:
                return 1 + i * 1;
            case 21:
                return 60 + i * 5;
            case 25:
                return 16 + i * 4;
            default:
                return 0;
        }
    }

}
