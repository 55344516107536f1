/**
 * Holds a fixed table of deputy companions. Static tables per slot (templates, status and level,
 * display data) sit beside a static array of Deputy records, and each record keeps one companion's
 * level, experience, hit points and rolled skills. restoreSlots and recruit build records from
 * slotTemplates and slotState. setupSlot runs applyStats on a throwaway Combatant and keeps only
 * its hit points. In the field, spawnDeputyUnit appends a Combatant to Game.units and makes it
 * Game.players[1]; applyActive and initUnit then configure it from the active record, while
 * addExp, handleSlotAction and setSlotState change records and statuses through the shared
 * activeSlot and fightSlot indices.
 */
public final class Deputy
{
    /** 所有武将的总slot数 */
    public static byte slotCount = 9;
    /** 复活标记*/
    public static boolean reviveFlag = false;
    
    /**
     * Percentage added to 100 in scaledBaseStat: 0 leaves base attack unchanged, and 20 multiplies
     * it by 120/100 before integer division.
     */
    public static int bonusPercent = 0;
    
    
    /**
     * Flipped between 0 and 1 by toggleAttackMode; it starts at the int default 0, and the code
     * treats 0 as attack mode.
     */
    public static int attackMode;
    
    /**
     * Raised by addHonor (10 or 1) and lowered by 100 in reduceHonor; no bound is checked in this
     * class, so it can drop below zero.
     */
    public static int honor = 200;
    
    /**
     * Row 0 is the pool initSkills draws from in most rolls, and row 1 is the rare pool. The ids
     * in both rows are the skill ids matched in the switches of initSkills and applySkill.
     */
    public static byte skillPool[][] = {
    	{18, 19, 6, 12, 11, 9, 8},
    	{16},
    };
    
    /**
     * Raised by levelUpSkill and held at 7 by the early returns in addSkillExp and levelUpSkill;
     * applySkills uses it to decide how many rolled skills take effect.
     */
    public int skillLevel;
    
    
    /** 当前随从槽索引 */
    public static byte activeSlot = -1;
    /** 参战中的随从槽索引 */
    public static int fightSlot = -1;
    /** 随从信息存储slot */
    public static Deputy slots[];
    
    /**
     * Indexed by petType in recruit and by slot index in restoreSlots and setSlotState, so it
     * needs a row for every index below slotCount. Column 0 becomes typeCode (fed to
     * typeToSpriteIndex), column 1 becomes typeId (the animation index) and column 2 becomes
     * variant. For example, row 0 gives type code 6, which maps to sprite index 14.
     */
    public static byte slotTemplates[][] = {
    	//类型				//动画	变体
        {6, 6, 0},    
        {7, 7, 0},    
        {8, 8, 0},
        {13,13, 0},
        {11, 11, 0},
        {9, 9, 0},
        {12, 12, 0},
        {10, 10, 0},
        {14, 14, 0},
    };
    
    /** 名字 */
    public static String slotNames[] = {
    	"", "", "", "", "",
    	"", "", "", "", "",
    	"", "", "", "", "",
    	"", "", "", "", "",
    };
    
    
    
    /**
     * Animation index: activateSlot loads it and selects Animation.sheets with it, and unloadType
     * releases it.
     */
    public int typeId;
    /**
     * Passed through typeToSpriteIndex to choose the applyStats case; activateSlot also copies it
     * into the player's body kind.
     */
    public int typeCode;
    /**
     * Capped at 99 by levelUpByExp, addExp and handleSlotAction case 3.
     */
    public int level;
    /**
     * Written only by copyStats, from the Combatant whose stats were just computed.
     */
    public int curHp;
    public int maxHp;
    /**
     * Cumulative experience compared with expForLevel thresholds; setupSlot starts it exactly at
     * the threshold of the starting level.
     */
    public int exp;
    /**
     * Cumulative skill experience, raised by one for every addExp call.
     */
    public int skillExp;
    /**
     * Built by initSkills as four rows of {skill id, value}: rows 0 to 2 are rolled, and row 3 is
     * fixed.
     */
    public int[][] skills;
    public int variant;
    
    /** 各槽的状态与等级: [0] 状态, [1] 当前等级 */
    public static byte slotState[][] = {
    	//slot status   level
    	{0,   1, 0,0},
    	{0,   1, 0,0},
    	{0,   1, 0,0},
    	{0,   1, 0,0},
    	{0,   1, 0,0},
    	{0,   1, 0,0},
    	{0,   1, 0,0},
    	{0,   1, 0,0},
    	{0,   1, 0,0},
    	
    };

    /** 武将名字 */
    public static String generalNames[] = {
    	"关羽",
        "张飞",
        "赵云",
        "吕布",
        "诸葛亮",
        "马超",
        "孙尚香",
        "黄忠",
        "貂蝉",
    };

    /**
     * Four values per general, in the same row order as generalNames; this class does not read
     * them.
     */
    public static short[][] stats = {
        {97, 97, 84, 88},  //关羽  
        {99, 98, 20, 35},  //张飞
        {98, 97, 86, 94},  //赵云
        {99, 99, 17, 10},  //吕布
        {71, 62, 99, 95},  //诸葛亮
        {97, 97, 52, 75},  //马超
        {89, 85, 86, 90},  //孙尚香
        {90, 96, 64, 75},  //黄忠
        {79, 75, 93, 99},  //貂蝉
    };
    
    /**
     * One text per general, in generalNames order. The backtick-delimited sequences are inline
     * markup for the text renderer, so they must stay paired when the wording is edited.
     */
    public static final String introductions[] = {
        "简介：字`cef491d云长`d  三国时期`cef491d蜀国大将`d，与刘备、张飞桃园结义。精通兵法，勇武超群，一生忠义，位列`cef491d五虎上将`d之首。",
        "简介：字`cef491d翼德`d  三国时期`cef491d蜀国大将`d，与刘备关羽桃园结义。性如烈火，勇力绝伦。位列`cef491d五虎上将`d之一。",
        "简介：字`cef491d子龙`d  三国时期`cef491d蜀国大将`d，一生对阵，未尝败绩，人称`cef491d“常胜将军”`d，位列`cef491d五虎上将`d之一。",
        "简介：字`cef491d奉先`d  三国时期`cef491d第一猛将`d，所谓`cef491d“人中吕布，马中赤兔”`d。官拜“温侯”，有“飞将”之称。",
        "简介：字`cef491d孔明`d  三国时期`cef491d蜀国军师`d，受刘备“三顾茅庐”的礼遇而出山，智谋高超，用兵如神，人称`cef491d“卧龙”`d。",
        "简介：字`cef491d孟起`d  三国时期`cef491d蜀国大将`d，勇猛过人，威名远扬，文武双全，位列`cef491d五虎上将`d之一。",
        "简介：三国时期`cef491d孙权之妹`d，刘备几经周折才将其娶为妻子。通晓武艺，善使弓箭，`cef491d巾帼不让须眉`d。",
        "简介：字`cef491d汉升`d  三国时期`cef491d蜀国大将`d，身经百战，所向披靡，神箭在手，百发百中，位列`cef491d五虎上将`d之一。",
        "简介：三国时期`cef491d第一美女`d，她曾利用美色挑拨董卓、吕布二人，并诱使吕布杀掉董卓，为天下除害。",
    };

    /**
     * 按等级和变体初始化副将单位.
     *
     * @param unit 要初始化的单位.
     * @param level 单位等级.
     * @param variant 单位变体
     */
    public static void initUnit(Combatant unit, int level, int variant)
    {
        // The variant is stored on the body before any stats are set.
        unit.body.variant = (byte)variant;
        // The sprite index comes from the body's current kind, not from a Deputy record, so the
        // body kind must already be right; activateSlot sets it before calling applyActive.
        int gfxId = typeToSpriteIndex(unit.body.kind);
        unit.spriteIndex = gfxId;
        // These ranges, timeout and burst are defaults written before applyStats, so they survive
        // only for type cases that do not set their own values.
        unit.setRangeNear(112);
        unit.setRangeFar(112);
        unit.setTimeout(300);
        unit.setBurst(30);
        unit.range = 96;
        applyStats(unit, level, gfxId);
        // Base steps and the base timer are set after applyStats, so no type case can override
        // them.
        unit.setBaseSteps(4);
        unit.resetBaseTimer();
    }
    
    /**
     * Base attack before the per-type multiplier: (30 + 15 * level), scaled by (100 +
     * bonusPercent) percent with integer division. For level 5 and bonus 0 this gives 105; the
     * usual 150/100 factor then makes it 157.
     */
    private static int scaledBaseStat(int level)
    {
        return (30 + level * 15) * (100 + bonusPercent) / 100;
    }
    
    /**
     * Flat defense growth of 15 per level above 1: level 1 gives 0 and level 7 gives 90. Level 0
     * would give a negative value.
     */
    private static int growthBonus(int level)
    {
        return 15 * (level - 1);
    }

    /**
     * 按等级和单位编号设置单位属性.
     *
     * @param unit 要更新的单位对象.
     * @param level 等级.
     * @param gfxId 单位编号
     */
    public static void applyStats(Combatant unit, int level, final int gfxId)
    {
        // critChance and critDamage are reset before every recalculation. Skills 8 and 9 add to
        // them afterwards, so they do not pile up across repeated calls.
        unit.critChance = 10;
        unit.critDamage = 150;
        // The switch keys on the sprite index from typeToSpriteIndex, not on the raw type code. An
        // index with no case, including the 0 returned for unknown types, leaves only critChance
        // and critDamage set.
        switch (gfxId)
        {
            // The stats use level + 2. For level 3, tempLevel is 5, so maxHp = 1250 + 4 * 250 =
            // 2250, attack = 105 * 150 / 100 = 157 and defense = 60 * 80 / 100 = 48.
            case 16:
            {
                int tempLevel = level + 2;
                unit.charLevel = tempLevel;
                unit.maxHp = unit.curHp = 1250 + ((tempLevel - 1) * 250);  //MAXHP
                unit.power  = 3 * tempLevel;
                unit.attack = scaledBaseStat(tempLevel) * 150 / 100;                     // ATTACK
                unit.defense = growthBonus(tempLevel) * 80 / 100;   // DEFENSE   
                
                unit.setTimeout(-1); 
                unit.setBurst(-1);
                
                unit.accuracy = 100;      // ACCURACY
                unit.dodge = 0;
                unit.baseSpeed  = 0;
                unit.shift = 1;
                
                unit.setAttackEffect(113); 
                unit.setHitBox(72, 63);
                unit.setRangeNear(80);
                unit.setRangeFar(70);
                unit.setMoveMode(0);
                unit.setBounds(-22, -43, 30, 1);
                return;
            }
            // Branches on unit.state == 4. For level 2, state 4 gives 50 + 1 * 100 * 60 * 3 =
            // 18050 hp and power 6, while any other state gives (1250 + 250) * 80 / 100 = 1200 hp
            // and power 4.
            case 2:
            {
                unit.charLevel = level;
                if(unit.state == 4)
                {
                	unit.maxHp = unit.curHp = 50 + ((level - 1) * 100 * 60 * 3);  //MAXHP
                	unit.power  = 3 * level;
                	unit.attack = scaledBaseStat(level) * 150 / 100;                     // ATTACK
                	unit.defense = growthBonus(level);   // DEFENSE   
                	
                	unit.setTimeout(-1); 
                	unit.setBurst(-1);
                	// Here Game.hero.guard is set only in the state-4 branch; other cases set it
                	// always or never, so the last applyStats call that reaches such a line
                	// decides the guard.
                	Game.hero.guard = unit;
                	
                }else{
                	unit.maxHp = unit.curHp = (1250 + ((level - 1) * 250)) * 80 / 100;  //MAXHP
                	unit.power  = 2 * level;
                	unit.attack = scaledBaseStat(level) * 150 / 100;                     // ATTACK
                	unit.defense = growthBonus(level);   // DEFENSE         	
                }
                
                unit.accuracy = 80;      // ACCURACY
                unit.dodge  = 0;
                unit.baseSpeed = 5;
                unit.shift = 2;
                
                // In this draw setAttackEffect is called only when randomInt returns a value below
                // 50; otherwise the unit keeps whatever effect it already had.
                if (Game.randomInt(0, 100) < 50)
                {
                	unit.setAttackEffect(109); 
                }
                unit.setHitBox(80, 72);
                unit.setRangeNear(96);
                unit.setRangeFar(112);
                unit.setMoveMode(1);
                unit.setBounds(-11, -36, 10, 0);
                
                return;
            }
            // The stats use level + 2, and non-state-4 hp grows by 240 per level. No range setters
            // run here, so units set up through initUnit keep its 112 defaults.
            case 5:
            {
            	int tempLevel = level + 2;
            	unit.charLevel = tempLevel;
            	if(unit.state == 4)
            	{
            		unit.maxHp = unit.curHp = 50 + ((tempLevel - 1) * 100 * 70);  //MAXHP
                	unit.power  = 3 * tempLevel;
                	unit.attack = scaledBaseStat(tempLevel) * 150 / 100;                     // ATTACK
                	unit.defense = growthBonus(tempLevel);   // DEFENSE          	 
                	unit.setTimeout(-1);           
                	unit.setBurst(-1);
                }else{
                	unit.maxHp = unit.curHp = 1250 + ((tempLevel - 1) * 240);  //MAXHP
                	unit.power  = 2 * tempLevel;
                	unit.attack = scaledBaseStat(tempLevel) * 150 / 100;                     // ATTACK
                	unit.defense = growthBonus(tempLevel);   // DEFENSE  	
                }
                    
                unit.accuracy = 80;      // ACCURACY
                unit.dodge  = 0;
                unit.baseSpeed  = 0;
                unit.shift = 1;
                
                unit.setHitBox(80, 72);
                unit.setMoveMode(2);
                unit.setBounds(-20, -53, 21, 0);
                return;
            }
            // Hit points are tripled: level 1 gives 3750. intervalMs is assigned twice, and 2500,
            // the later value, is the one that remains. Combatant.kind is set, not body.kind.
            case 12:
            {
            	unit.charLevel = level;
            	unit.maxHp = unit.curHp = (1250 + ((level - 1) * 250)) * 3;  //MAXHP
            	unit.power  = 2 * level;
            	unit.attack = scaledBaseStat(level) * 150 / 100;                     // ATTACK
            	unit.defense = growthBonus(level);   // DEFENSE   
            	 
                
                unit.accuracy = 100;      // ACCURACY
                unit.dodge  = 0;
                unit.baseSpeed  = 1;
                unit.shift = 1;
                
                unit.intervalMs  = 1500;
                unit.setBounds(-22, -74, 22, 7);
                unit.kind = 15;
                
                unit.intervalMs  = 2500;
                unit.setTimeout(-1);
                return;
            }
            // Hit points are doubled: level 2 gives 3000. The attack interval is a random whole
            // number of seconds.
            case 13:
            {
            	unit.charLevel = level;
            	unit.maxHp = unit.curHp = (1250 + ((level - 1) * 250)) * 2;  //MAXHP
            	unit.power  = 2 * level;
            	unit.attack = scaledBaseStat(level) * 150 / 100;                     // ATTACK
            	unit.defense = growthBonus(level);   // DEFENSE   
            	            	                
                unit.accuracy = 100;      // ACCURACY
                unit.dodge  = 0;
                unit.baseSpeed  = 1;
                unit.shift = 1;
                
                unit.setBounds(-30, -55, 30, 20);
                unit.kind = 16;
                // The interval is a random whole number of seconds drawn from Game.randomInt(3, 6).
                unit.intervalMs = Game.randomInt(3, 6) * 1000;
                unit.setTimeout(-1);
                return;
            }
            // For level 3, state 4 gives 50 + 2 * 5000 = 10050 hp, and any other state gives 1250
            // + 2 * 200 = 1650.
            case 1:
            {
                unit.charLevel = level;
                if(unit.state == 4)
                {
                	unit.maxHp = unit.curHp = 50 + ((level - 1) * 100 * 50);  //MAXHP
                	unit.power  = 3 * level;
                	unit.attack = scaledBaseStat(level) * 150 / 100;                     // ATTACK
                	unit.defense = growthBonus(level);   // DEFENSE   
                	
                	unit.setTimeout(-1);
                	unit.setBurst(-1);
                	
                }else{
                	unit.maxHp = unit.curHp = 1250 + ((level - 1) * 200);  //MAXHP
                	unit.power  = 2 * level;
                	unit.attack = scaledBaseStat(level) * 150 / 100;                     // ATTACK
                	unit.defense = growthBonus(level);   // DEFENSE         	
                }
                
                unit.accuracy = 80;      // ACCURACY
                unit.dodge = 0;
                unit.baseSpeed = 4;
                unit.shift = 1;
                
                unit.setHitBox(45, 45);
                unit.setMoveMode(0);
                unit.setBounds(-11, -36, 10, 0);
                return;
            }
            // charLevel is first set to level and then overwritten with level + 2. This case has
            // no state branch, and it sets Game.hero.guard on every call.
            case 6:
            {
            	unit.charLevel = level;
            	int tempLevel = level + 2;
            	unit.charLevel = tempLevel;
            	unit.maxHp = unit.curHp = 50 + ((tempLevel - 1) * 100 * 90);  //MAXHP
            	unit.power  = 3 * tempLevel;
            	unit.attack = scaledBaseStat(tempLevel) * 150 / 100;                     // ATTACK
            	unit.defense = growthBonus(tempLevel);   // DEFENSE                   
            
                
                unit.accuracy = 100;      // ACCURACY
                unit.dodge  = 0;
                
                unit.setTimeout(-1);
                unit.baseSpeed  = 5;
                unit.shift = 1;
                unit.setAttackEffect(105);
                unit.setHitBox(130, 130);
                
                unit.setMoveMode(1);

                unit.setBounds(-22, -49, 22, 3);
                unit.setRangeNear(112);
                unit.setRangeFar(128);
                unit.range = 96;
                unit.setBurst(-1);
                Game.hero.guard  = unit;
                return;
            }
            // For level 1, tempLevel is 3 and hp is 50 + 2 * 8000 = 16050. The near and far ranges
            // are both 480, and the guard is assigned on every call.
            case 3:
            {
                unit.charLevel = level;
                int tempLevel = level + 2;
                unit.charLevel = tempLevel;
                unit.maxHp = unit.curHp = 50 + ((tempLevel - 1) * 100 * 80);  //MAXHP
                
                unit.power  = 3 * tempLevel;
                unit.attack = scaledBaseStat(tempLevel) * 150 / 100;                     // ATTACK
                unit.defense = growthBonus(tempLevel);   // DEFENSE                   
                                
                unit.setTimeout(-1);
                unit.setBurst(-1);
                
                unit.accuracy = 100;      // ACCURACY
                unit.dodge  = 0;
                unit.baseSpeed  = 2;
                unit.shift = 1;
                
                unit.setAttackEffect(107);
                unit.setHitBox(64, 64);
                unit.setRangeNear(480);
                unit.setRangeFar(480);
                unit.setMoveMode(0);
                unit.setBounds(-21, -49, 25, 0);
                Game.hero.guard  = unit;
                return;
            }
            // Outside state 4, attack has no 150/100 factor: for level 1 (tempLevel 3) it is 75,
            // while state 4 gives 75 * 150 / 100 = 112.
            case 18:
            {
            	int tempLevel = level + 2;
            	unit.charLevel = tempLevel;
                if(unit.state == 4)
                {
                	unit.maxHp = unit.curHp = 50 + ((tempLevel - 1) * 100 * 80);  //MAXHP
                	unit.power  = 3 * tempLevel;
                	unit.attack = scaledBaseStat(tempLevel) * 150 / 100;                     // ATTACK
                	unit.defense = growthBonus(tempLevel);   // DEFENSE         	 
                	unit.setTimeout(-1);           
                	unit.setBurst(-1);
                	
                	Game.hero.guard  = unit;
                }else{
                	
                	unit.maxHp = unit.curHp = 1250 + ((tempLevel - 1) * 250);  //MAXHP
                	unit.power  = 2 * tempLevel;
                	unit.attack = scaledBaseStat(tempLevel);                     // ATTACK
                	unit.defense = growthBonus(tempLevel);   // DEFENSE   	
                }
                    
                unit.accuracy = 80;      // ACCURACY
                unit.dodge  = 0;
                unit.baseSpeed  = 0;
                unit.shift = 1;
                
                unit.setAttackEffect(113);
                unit.setHitBox(64, 56);
                unit.setRangeNear(80);
                unit.setRangeFar(70);
                unit.setMoveMode(0);
                unit.setBounds(-22, -43, 30, 1);
                return;
            }
            // Same layout as case 18, but with accuracy 100 and a hp factor of 70 in state 4.
            case 7:
            {
            	int tempLevel = level + 2;
            	unit.charLevel = tempLevel;
                if(unit.state == 4)
                {
                	unit.maxHp = unit.curHp = 50 + ((tempLevel - 1) * 100 * 70);  //MAXHP
                	unit.power  = 3 * tempLevel;
                	unit.attack = scaledBaseStat(tempLevel) * 150 / 100;                     // ATTACK
                	unit.defense = growthBonus(tempLevel);   // DEFENSE       
                	 
                	unit.setTimeout(-1);  
                	unit.setBurst(-1);
                	Game.hero.guard  = unit;
                }else{
                	
                	unit.maxHp = unit.curHp = 1250 + ((tempLevel - 1) * 250);  //MAXHP
                	unit.power  = 2 * tempLevel;
                	unit.attack = scaledBaseStat(tempLevel);                     // ATTACK
                	unit.defense = growthBonus(tempLevel);   // DEFENSE   	
                }
                    
                unit.accuracy = 100;      // ACCURACY
                unit.dodge   = 0;
                unit.baseSpeed  = 0;
                unit.shift = 1;
                
                unit.setAttackEffect(113);
                unit.setHitBox(64, 56);
                unit.setRangeNear(80);
                unit.setRangeFar(70);
                unit.setMoveMode(0);
                unit.setBounds(-22, -43, 30, 1);
                return;
            }
            // In state 4, attack uses a 120/100 factor instead of 150/100; outside it, no factor
            // is applied.
            case 15:
            {
            	int tempLevel = level + 2;
            	unit.charLevel = tempLevel;
                if(unit.state == 4)
                {
                	unit.maxHp = unit.curHp = 50 + ((tempLevel - 1) * 100 * 50);  //MAXHP
                	unit.power  = 3 * tempLevel;
                	unit.attack = scaledBaseStat(tempLevel) * 120 / 100;                     // ATTACK
                	unit.defense = growthBonus(tempLevel);   // DEFENSE        
                	
                	unit.setTimeout(-1);
                	unit.setBurst(-1);
                	
                }else{
                	
                	unit.maxHp = unit.curHp = 1250 + ((tempLevel - 1) * 250);  //MAXHP
                	unit.power  = 2 * tempLevel;
                	unit.attack = scaledBaseStat(tempLevel);                     // ATTACK
                	unit.defense = growthBonus(tempLevel);   // DEFENSE   	
                }
                    
                unit.accuracy = 80;      // ACCURACY
                unit.dodge   = 0;
                unit.baseSpeed  = 0;
                unit.shift = 1;
                
                unit.setAttackEffect(106);
                unit.setHitBox(64, 65);
                unit.setRangeNear(480);
                unit.setRangeFar(150);
                unit.setMoveMode(0);
                unit.setBounds(-22, -43, 30, 1);
                return;
            }
            
            // Same formulas as case 2, except state-4 hp uses a factor of 50 * 3; the hit box is
            // 45 and the move mode is 0.
            case 9:
            {
                unit.charLevel = level;
                if(unit.state == 4)
                {
                	unit.maxHp = unit.curHp = 50 + ((level - 1) * 100 * 50 * 3);
                	unit.power  = 3 * level;
                	unit.attack = scaledBaseStat(level) * 150 / 100;                     // ATTACK
                	unit.defense = growthBonus(level);   // DEFENSE                   
                	                
                	unit.setTimeout(-1);
                	unit.setBurst(-1);
                	Game.hero.guard  = unit;
                }else{
                	
                	unit.maxHp = unit.curHp = (1250 + ((level - 1) * 250) ) * 80 / 100;
                	unit.power  = 2 * level;
                	unit.attack = scaledBaseStat(level) * 150 / 100;                     // ATTACK
                	unit.defense = growthBonus(level);   // DEFENSE         	
                	
                }
                unit.accuracy = 80;      // ACCURACY
                unit.dodge  = 0;
                unit.baseSpeed  = 5;
                unit.shift = 2;
                
                if (Game.randomInt(0, 100) < 50)
                {
                    unit.setAttackEffect(109);
                }
                unit.setHitBox(45, 45);
                unit.setRangeNear(96);
                unit.setRangeFar(112);
                unit.setMoveMode(0);
                unit.setBounds(-11, -36, 10, 0);
                return;
            }
            // Only the state-4 branch uses level + 2. The near and far ranges it sets (96 and 112)
            // are replaced a few lines below by 80 and 96 for both branches, so unit.range = 80
            // and effect 107 are what remain from that branch.
            case 10:
            {
            	unit.charLevel = level;
                if(unit.state == 4)
                {
                	int tempLevel = level + 2;
                	unit.charLevel = tempLevel;
                	unit.maxHp = unit.curHp = 50 + ((tempLevel - 1) * 100 * 50 * 3);
                	unit.power  = 3 * tempLevel;
                	unit.attack = scaledBaseStat(tempLevel) * 150 / 100;                     // ATTACK
                	unit.defense = growthBonus(tempLevel);   // DEFENSE  
                	                
                    unit.setAttackEffect(107);
                	
                	unit.setTimeout(-1);
                	unit.setRangeNear(96);
                	unit.setRangeFar(112);
                	unit.range = 80;
                	unit.setBurst(-1);
                	
                	Game.hero.guard  = unit;
                }else{
                	
                	unit.maxHp = unit.curHp = 1250 + ((level - 1) * 250);
                	unit.power  = 2 * level;
                	unit.attack = scaledBaseStat(level) * 150 / 100;                     // ATTACK
                	unit.defense = growthBonus(level);   // DEFENSE         	
                }
                unit.accuracy = 90;      
                unit.dodge  = 0;
                unit.baseSpeed  = 4;
                unit.shift = 1;
                
                unit.setHitBox(72, 76);
                unit.setRangeNear(80);
                unit.setRangeFar(96);
                unit.setMoveMode(0);
                unit.setBounds(-30, -55, 30, 7);
                return;
            }
            // Uses level + 2 with no state branch, and the guard is assigned on every call.
            case 11:
            {
            	unit.charLevel = level;
            	int tempLevel = level + 2;
            	unit.charLevel = tempLevel;
                unit.maxHp = unit.curHp = 50 + ((tempLevel - 1) * 100 * 50);  //MAXHP
                unit.power  = 3 * tempLevel;
                unit.attack = scaledBaseStat(tempLevel) * 150 / 100;                     // ATTACK
                unit.defense = growthBonus(tempLevel);   // DEFENSE            	         	 
                unit.setTimeout(-1);  
                unit.setBurst(-1);
                    
                unit.accuracy = 80;      // ACCURACY
                unit.dodge   = 0;
                unit.baseSpeed  = 1;
                unit.shift = 1;
                
                if (Game.randomInt(0, 100) < 50)
                {
                    unit.setAttackEffect(109);
                }
                unit.setHitBox(80, 72);
                unit.setRangeNear(96);
                unit.setRangeFar(112);
                unit.setMoveMode(1);
                unit.setBounds(-11, -36, 10, 0);
                Game.hero.guard  = unit;
                return;
            }
            // Uses level + 2 and the standard 1250 + 250 per level hp; power uses factor 3 even
            // without state 4.
            case 14:
            {
            	unit.charLevel = level;
            	int tempLevel = level + 2;
            	unit.charLevel = tempLevel;
                unit.maxHp = unit.curHp = 1250 + ((tempLevel - 1) * 250);  //MAXHP
                unit.power  = 3 * tempLevel;
                unit.attack = scaledBaseStat(tempLevel) * 150 / 100;                     // ATTACK
                unit.defense = growthBonus(tempLevel);   // DEFENSE          	
                unit.setTimeout(-1);  
                unit.setBurst(-1);
                    
                unit.accuracy = 80;      // ACCURACY
                unit.dodge  = 0;
                unit.baseSpeed  = 0;
                unit.shift = 1;
                
                unit.setAttackEffect(113);
                unit.setHitBox(70, 64);
                unit.setRangeNear(80);
                unit.setRangeFar(70);
                unit.setMoveMode(0);
                unit.setBounds(-22, -43, 30, 1);
                return;
            }
            // Like case 14, but no attack effect is set, so the unit keeps whatever effect it had.
            case 17:
            {
            	unit.charLevel = level;
            	int tempLevel = level + 2;
            	unit.charLevel = tempLevel;
                unit.maxHp = unit.curHp = 1250 + ((tempLevel - 1) * 250);  //MAXHP
                unit.power  = 3 * tempLevel;
                unit.attack = scaledBaseStat(tempLevel) * 150 / 100;                     // ATTACK
                unit.defense = growthBonus(tempLevel);   // DEFENSE
                unit.setTimeout(-1);
                unit.setBurst(-1);

                unit.accuracy = 80;      // ACCURACY
                unit.dodge  = 0;
                unit.baseSpeed  = 0;
                unit.shift = 1;

                unit.setHitBox(64, 65);
                unit.setMoveMode(1);
                unit.setBounds(-20, -53, 21, 0);
                return;
            }
            
            // Same formulas as case 18, with a larger hit box and move mode 1.
            case 19:
            {
            	int tempLevel = level + 2;
            	unit.charLevel = tempLevel;
                if(unit.state == 4)
                {
                	unit.maxHp = unit.curHp = 50 + ((tempLevel - 1) * 100 * 80);  //MAXHP
                	unit.power  = 3 * tempLevel;
                	unit.attack = scaledBaseStat(tempLevel) * 150 / 100;                     // ATTACK
                	unit.defense = growthBonus(tempLevel);   // DEFENSE        
                	
                	unit.setTimeout(-1);
                	unit.setBurst(-1);
                	
                	Game.hero.guard  = unit;
                }else{
                	
                	unit.maxHp = unit.curHp = 1250 + ((tempLevel - 1) * 250);  //MAXHP
                	unit.power  = 2 * tempLevel;
                	unit.attack = scaledBaseStat(tempLevel);                     // ATTACK
                	unit.defense = growthBonus(tempLevel);   // DEFENSE  	
                }

                unit.accuracy = 80;      // ACCURACY
                unit.dodge   = 0;
                unit.baseSpeed  = 0;
                unit.shift = 1;
                
                unit.setAttackEffect(106);
                unit.setHitBox(80, 86);
                unit.setRangeNear(80);
                unit.setRangeFar(70);
                unit.setMoveMode(1);
                unit.setBounds(-22, -43, 30, 1);
                return;
            }
            // Outside state 4, hp grows by 240 per level instead of 250, and accuracy is 90.
            case 20:
            {
            	int tempLevel = level + 2;
            	unit.charLevel = tempLevel;
                if(unit.state == 4)
                {
                	unit.maxHp = unit.curHp = 50 + ((tempLevel - 1) * 100 * 80);  //MAXHP
                	unit.power  = 3 * tempLevel;
                	unit.attack = scaledBaseStat(tempLevel) * 150 / 100;                     // ATTACK
                	unit.defense = growthBonus(tempLevel);   // DEFENSE       
                	
                	unit.setTimeout(-1);
                	unit.setBurst(-1);
                	
                	Game.hero.guard  = unit;
                }else{
                	unit.maxHp = unit.curHp = 1250 + ((tempLevel - 1) * 240);  //MAXHP
                	unit.power  = 2 * tempLevel;
                	unit.attack = scaledBaseStat(tempLevel);                     // ATTACK
                	unit.defense = growthBonus(tempLevel);   // DEFENSE     	
                }

                unit.accuracy = 90;      // ACCURACY
                unit.dodge   = 0;
                unit.baseSpeed  = 0;
                unit.shift = 1;
                
                unit.setAttackEffect(106);
                unit.setHitBox(80, 76);
                unit.setRangeNear(80);
                unit.setRangeFar(70);
                unit.setMoveMode(1);
                unit.setBounds(-22, -43, 30, 1);
                return;
            }
            // For level 1, tempLevel is 3 and hp is 50 + 2 * 4200 = 8450; the guard is assigned on
            // every call.
            case 22:
            {
            	unit.charLevel = level;
            	int tempLevel = level + 2;
            	unit.charLevel = tempLevel;
                unit.maxHp = unit.curHp = 50 + ((tempLevel - 1) * 70 * 60);  //MAXHP
                unit.power  = 3 * tempLevel;
                unit.attack = scaledBaseStat(tempLevel) * 150 / 100;                     // ATTACK
                unit.defense = growthBonus(tempLevel);   // DEFENSE
                
                unit.setTimeout(-1); 
                unit.setBurst(-1);
                
                unit.accuracy = 90;      // ACCURACY
                unit.dodge   = 0;
                unit.baseSpeed  = 2;
                unit.shift = 1;
                
                unit.setAttackEffect(107);
                unit.setHitBox(64, 65);
                unit.setRangeNear(480);
                unit.setRangeFar(480);
                unit.setMoveMode(0);

                unit.setBounds(-21, -49, 25, 0);
                Game.hero.guard  = unit;
                return;
            }
            // For level 1 (tempLevel 3), hp is 50 + 2 * 9600 = 19250.
            case 23:
            {
            	unit.charLevel = level;
            	int tempLevel = level + 2;
            	unit.charLevel = tempLevel;
                unit.maxHp = unit.curHp = 50 + ((tempLevel - 1) * 120 * 40 * 2);  //MAXHP
                unit.power  = 3 * tempLevel;
                unit.attack = scaledBaseStat(tempLevel) * 150 / 100;                     // ATTACK
                unit.defense = growthBonus(tempLevel);   // DEFENSE                   
                                
                unit.setTimeout(-1);
                unit.setBurst(-1);
                
                unit.accuracy = 100;      // ACCURACY
                unit.dodge   = 0;
                unit.baseSpeed  = 2;
                unit.shift = 1;
                
                unit.setAttackEffect(113);
                unit.setHitBox(88, 89);      
                unit.setRangeNear(480);
                unit.setRangeFar(480);
                unit.setMoveMode(0);

                unit.setBounds(-21, -49, 25, 0);
                // state becomes 4 only after the stats are computed; addHonor and later applyStats
                // calls on this unit read that value.
                unit.state = 4;
                Game.hero.guard  = unit;
                break;
            }
           
        }
    }

    /** 类型编号对应的单位编号, 未知类型为 0 */
    public static final int typeToSpriteIndex(int typeCode) {
        // Every nonzero index returned here has a matching case in applyStats. For example, type
        // code 6 gives 14, and an unknown code returns 0 at once.
        int spriteIndex = 0;
        
        switch (typeCode) {
            case 18: spriteIndex = 2; break;
            case 17: spriteIndex = 1;  break;
            case 21: spriteIndex = 11;  break;
            case 22: spriteIndex = 3;  break;
            case 20: spriteIndex = 9;  break;
            case 19: spriteIndex = 10; break;
            case 13: spriteIndex = 7;  break;
            case 24: spriteIndex = 23;  break;
            case 25: spriteIndex = 22;  break;
            case 23: spriteIndex = 6; break;
            case 11: spriteIndex = 17; break;
            case 12: spriteIndex = 20; break;
            case 9: spriteIndex = 18; break;
            case 10: spriteIndex = 19; break;
            case 7: spriteIndex = 15;  break;
            case 6: spriteIndex = 14;  break;
            case 8: spriteIndex = 16; break;
            case 32: spriteIndex = 12; break;
            case 33: spriteIndex = 13;  break;
            case 14: spriteIndex = 5;  break;
            default: return 0;
        }
        
        return spriteIndex;
    }
    
    /**
     * The value moves between 0 and 1 only when it starts as one of them. Entering mode 0
     * re-enables the second player's actions when one exists; if none exists, msg keeps its
     * initial value for the tip.
     */
    public static void toggleAttackMode()
    {
    	attackMode = 1 - attackMode;
    	String msg = "";
    	if(attackMode == 0)
    	{
    		if(Game.players[1] != null)
    		{
    			Game.players[1].enableActions();
    			msg = "已切换副将为攻击模式！";
    		}
    	}else{
    		msg = "已切换副将为防御模式！";
    	}
        Game.showTip(msg, 1);
    }
    
    /**
     * Returns how many levels were gained. From level 1 with exp 100: the threshold for 2 is 35
     * and for 3 is 80, both met, while 4 needs 150, so the level becomes 3 and 2 is returned.
     */
    private int levelUpByExp()
    {
    	if(level >= 99)
    	{
    		return 0;
    	}
    	int startLevel = level;
    	// A single large gain can raise several levels in one call, up to 99.
    	while(level < 99 && exp >= expForLevel(level + 1))
    	{
    		level++;
    	}
    	if(startLevel < level)
    	{
    		return (level - startLevel);
    	}else{
    		return 0;
    	}
    }
    
    /**
     * Cumulative experience threshold for a level. The whole product is taken before the division
     * by 6: level 1 needs 10, level 2 needs 35, and level 99 needs 858000, which still fits in an
     * int.
     */
    private static int expFormula(int level)
    {
    	return 5 * level * (level + 1) * (level + 5) / 6;
    }
    
    private static int expForLevel(int level)
    {
    	return expFormula(level);
    }
    
    /**
     * A unit in state 4 adds 10 honor; any other state adds 1.
     */
    public static void addHonor(Combatant unit)
    {
    	if(unit.state == 4)
    	{
    		honor += 10;
    	}else{
    		honor++;
    	}
    	
    }
    
    public static void reduceHonor()
    {
    	honor -= 100;
    }

    /**
     * Only the upper bound is checked, so a negative index throws, and slots must already be
     * allocated.
     */
    public static Deputy getSlot(int idx)
    {
    	if(idx > slots.length - 1) return null;
        return slots[idx];
    }

    /**
     * Outside the field the record comes from activeSlot; in the field it comes from fightSlot. It
     * returns null for a negative index, an unallocated array or an empty slot.
     */
    public static Deputy getActiveSlot()
    {
        if(!Hero.inField) {
        	if(activeSlot > -1){
        		if (slots == null || slots[activeSlot] == null) {
        			return null;
        		}
        		
        		return slots[activeSlot];
        	}else{
        		return null;
        	}
        }else{
    		if (fightSlot <= -1) {
    			
        		return null;
        	}
    		if (slots == null || slots[fightSlot] == null) {
    			
        		return null;
        	}
    		
        	return slots[fightSlot];
        }
    }

    /**
     * Skill experience is added before the level cap is checked, so a level-99 deputy still
     * advances its skills.
     */
    public final void addExp(int amt)
    {
        addSkillExp(1);
        
        if(level >= 99) return;
        exp += amt;
        if(levelUpByExp() > 0)
        {
        	// The level reached is recorded in the fighting slot's state at once.
        	if(fightSlot > -1){
        		slotState[fightSlot][1] = (byte)level;
        	}
        	// Stats are refreshed only when a deputy is active and the second player exists;
        	// otherwise only the record and the slot level change.
        	if(activeSlot <= -1 || Game.players[1] == null)
        	{
        		return;
        	}
        	Combatant pl = (Combatant) Game.players[1];
        	pl.setMoveAnim(0, 11, true);
        	
        	Game.showTip("副将升级", 1);
        	      
        	// applyStats resets the base stats before applySkills adds to them, so this order
        	// keeps skill bonuses from stacking. The hp copy goes to the activeSlot record, which
        	// is this record when addExp is called on the active deputy.
        	int gfxId = typeToSpriteIndex(typeCode);
            Deputy.applyStats(pl, level, gfxId);
            applySkills(pl);
            
            copyStats(pl, activeSlot);
    		
        }
    }
    
    /**
     * Same refresh as addExp on a level change, but with no tip and no slotState update.
     */
    private void addSkillExp(int amt)
    {
    	if(skillLevel >= 7) return;
        skillExp += amt;
        if(levelUpSkill() > 0)
        {
        	if(activeSlot <= -1 || Game.players[1] == null)
        	{
        		return;
        	}
        	Combatant pl = (Combatant) Game.players[1];
        	pl.setMoveAnim(0, 11, true);
        	

        	int gfxId = typeToSpriteIndex(typeCode);
            Deputy.applyStats(pl, level, gfxId);
            applySkills(pl);
            
            copyStats(pl, activeSlot);
    		
        }
    }
    
    /**
     * Returns the number of skill levels gained. Because addSkillExp adds only 1 per call and
     * returns early once the level reaches 7, the loop stops at 7 when reached that way.
     */
    private int levelUpSkill()
    {
    	if(skillLevel >= 7)
    	{
    		return 0;
    	}
    	int startSkillLevel = skillLevel;
    	while(skillExp >= skillExpForLevel(skillLevel + 1))
    	{
    		skillLevel++;
    	}
    	if(startSkillLevel < skillLevel)
    	{
    		return (skillLevel - startSkillLevel);
    	}else{
    		return 0;
    	}
    }
    
    /**
     * The threshold is ten times one less than DialogManager.power(2, level).
     */
    private static int skillExpForLevel(int level)
    {
    	return ((DialogManager.power(2, level)) - 1) * 10;
    }
    
    /**
     * Returns the row itself, not a copy, so any change to it writes into skills.
     */
    private int[] getSkill(int chose)
    {
    	return skills[chose];
    }
    
    /**
     * Row 3 is fixed and never rolled. In rows 0 to 2, most values grow with the row: skill 6
     * rolled into row 2 gets 15 * 3 = 45.
     */
    private void initSkills()
    {
    	skills = new int[4][2];
    	skills[3][0] = 30;
    	skills[3][1] = 1;
    	
    	
    	for(int i = 0; i < 3; i++)
    	{
    		int pool;
    		// 少数情况下从稀有技能池中抽取
    		if(Game.randomInt(0,100) > 95)
    		{
    			// Rare pool 1 is used only when randomInt returns more than 95.
    			pool = 1;
    		}else{
    			pool = 0;
    		}
    		int pick = Game.randomInt(0, skillPool[pool].length - 1);
    		byte skill = skillPool[pool][pick];
    		
    		skills[i][0] = skill;
    		
    		switch(skill)
    		{
    			case 6:    // 生命
    				// Each multiplier is (i + 1), so the same skill is worth more in a later row.
    				skills[i][1] = 15 * (i + 1);
    				break;
    			case 8:
    				skills[i][1] = 5 * (i + 1);
    				break;
    			case 9:
    				skills[i][1] = 30 * (i + 1);
    				break;
    			case 11:
    				skills[i][1] = 5 * (i + 1);
    				break;
    			case 12:   // 命中
    				skills[i][1] = 10 * (i + 1);
    				break;
    			case 13:
    				skills[i][1] = 5;
    				break;
    			case 16:
    				skills[i][1] = 20;
    				break;
    			case 18:   // 攻击
    				skills[i][1] = 10 * (i + 1);
    				break;
    			case 19:
    				skills[i][1] = 10 * (i + 1);
    				break;
    		}
    	}
    }
    
    private void applySkills(Combatant pl)
    {
    	// Java integer division truncates toward zero: skill levels 0 and 1 give -1 and return,
    	// levels 2 to 4 give 0 (row 0), 5 and 6 give 1 (rows 0 to 1), and 7 gives 2 (rows 0 to 2).
    	// Row 3 is never reached.
    	int index = (skillLevel - 3) / 2;
    	if(index < 0) return;
    	else
    	{
    		for(int i = 0;i <= index;i++)
    		{
    			int[] skill = getSkill(i);
    			applySkill(pl, skill[0], skill[1]);
    		}
    	}
    	return;
    }
    
    /**
     * Skills 6, 18 and 19 scale a stat by (100 + value) percent, and skills 8, 9, 11 and 12 add
     * flat amounts. Any other id leaves the unit unchanged.
     */
    private static void applySkill(Combatant pl, int skill, int value)
    {
    	switch(skill)
    	{
    		case 6:
    			// Only curHp is scaled: 2000 with value 30 becomes 2600, while maxHp stays the
    			// same, so curHp can end above maxHp.
    			pl.curHp = pl.curHp * (100 + value) / 100;
    			return;
    		case 8:
    			pl.critChance += value;
    			return;
    		case 9:
    			pl.critDamage += value;
    			return;
    		case 11:
    			pl.dodge += value;
    			return;
    		case 12:
    			pl.accuracy += value;
    			break;
    		case 18:
    			pl.attack = pl.attack * (100 + value) / 100;
    			return;
    		case 19:
    			pl.defense = pl.defense * (100 + value) / 100;
    			return;
    	}
    }

    /**
     * Replaces the array with all-empty slots, dropping every record. The byte cast wraps sizes
     * above 127.
     */
    public static void initSlots(int size)
    {
        slots = new Deputy[size];
        slotCount = (byte) size;
    }

    /**
     * Returns the index of the first empty slot, which now holds a new record, or -1 when all
     * slots are taken.
     */
    public static int allocSlot()
    {
        return findFreeSlot();
    }

    /**
     * Overwrites whatever record the slot held.
     */
    private static void createSlot(int slotIdx)
    {
    		slots[slotIdx] = new Deputy();
    }

    /**
     * Scans up to slotCount, not slots.length, so slotCount must not exceed the array length.
     */
    private static int findFreeSlot()
    {
    	for (int i = 0; i < slotCount; i++)
        {
            if (slots[i] == null)
            { // found a slot that isn't occupied
            	createSlot(i);
                return i;
            }
        }

        return -1; // no slot found
    }

    public static void recruit(int slotIdx, int level, int petType)
    {
        // deputyActive is set to true on every call, including each pass of restoreSlots, which
        // sets the flag again after its loop.
        Hero.deputyActive = true;
        // Template column 0 is passed as the type code and column 1 as the type index, so both
        // columns must stay in step for a row.
        setupSlot(slotIdx, level, slotTemplates[petType][0], slotTemplates[petType][1], slotTemplates[petType][2]);
    }

    /**
     * slots[slotIdx] must already hold a record. Stats are computed on a throwaway unit so no live
     * unit changes, and only its hit points are kept.
     */
    private static void setupSlot(int slotIdx, int level, int typeCode, int typeIndex, int variant)
    {
        final Combatant tmp = new Combatant(null); // 临时单位, 用于计算属性

        final int spriteIdx = typeToSpriteIndex(typeCode);
        applyStats(tmp, level, spriteIdx);
        
        slots[slotIdx].level     = level;
        // Starting at the threshold of the given level means the next gain counts toward level +
        // 1: level 3 starts with exp 80.
        slots[slotIdx].exp   = expForLevel(level);
       
        slots[slotIdx].typeId   = typeIndex;
        slots[slotIdx].typeCode       = typeCode;
        slots[slotIdx].variant = variant;
        // Skills are rerolled each time a slot is set up, so calling setSlotState with a level
        // also replaces the slot's skills.
        slots[slotIdx].initSkills();
        
        // Only hp is copied. Skills are not applied to this throwaway unit, so the stored maxHp
        // excludes skill 6.
        copyStats(tmp, slotIdx);
    }
    
    

    private static void copyStats(Combatant unit, int slotIdx)
    {
        slots[slotIdx].maxHp = unit.maxHp;
        slots[slotIdx].curHp = unit.curHp;
    }

    private static void activateSlot(int slotIdx)
    {
        // activeSlot changes even when the slot is empty.
        activeSlot = (byte)slotIdx;
        if (slots[slotIdx] == null)
        {
            return;
        }
        Animation.loadAnims(new int[]{slots[slotIdx].typeId});
        if(Game.players[1] == null) 
        {
        	return; 
        }
        // The animations must be loaded first; the Animation.sheets lookup depends on them.
        Game.players[1].getBody().sheet = Animation.sheets[slots[slotIdx].typeId];
        // The body kind must be set before applyActive, because initUnit picks the sprite index
        // from it.
        Game.players[1].getBody().kind = (short)slots[slotIdx].typeCode;
        Game.players[1].getBody().play(5, true);
        applyActive((Combatant)Game.players[1]);   
        
    }

    /**
     * 生成副将战斗单位并加入单位列表.
     */
	private static void spawnDeputyUnit()
	{
		 // Game.units grows by one through two array copies, and the deputy becomes the last
		 // element; handleSlotAction's withdraw later removes the last element.
		 final Combatant tmp[] = new Combatant[Game.units.length + 1];
		 System.arraycopy(Game.units, 0, tmp, 0, Game.units.length);
		 Game.units = new Combatant[tmp.length];
		 System.arraycopy(tmp, 0, Game.units, 0, tmp.length);
         final Box mover = new Box();
         Game.units[Game.units.length - 1] = new Combatant(mover);
         // applyActive runs before the side, kind and body fields below are set.
         applyActive(Game.units[Game.units.length - 1]);
         Game.units[Game.units.length - 1].inRange = true;
         Game.units[Game.units.length - 1].applyBounds();
         Game.units[Game.units.length - 1].side = 0;
         Game.units[Game.units.length - 1].kind = 2;
         Game.units[Game.units.length - 1].body.faction = 0;
         Game.units[Game.units.length - 1].withdrawn = false;
         // The body index records the unit's position in Game.units.
         Game.units[Game.units.length - 1].body.index = (short)(Game.units.length - 1);
         Game.units[Game.units.length - 1].body.active = true;
         Game.units[Game.units.length - 1].body.summoned = true;
         Game.units[Game.units.length - 1].body.spawnCount += 1;
         Game.units[Game.units.length - 1].setMoveAnim(0, 0, true);
         Game.units[Game.units.length - 1].hideNow();
         Box.add(Game.units[Game.units.length - 1].body);
         Game.units[Game.units.length - 1].body.reset();
         // The new unit becomes both the second player and the hero's target.
         Game.players[1] = Game.units[Game.units.length - 1];
         Game.players[1].getBody().hidden = false;
         Game.players[1].withdrawn = false;
         Game.hero.target = Game.units[Game.units.length - 1];
         
         // The list, view and UI are refreshed only after the body has been added with Box.add.
         Box.refreshList();
         Game.refreshView();
         Game.refreshUi();
	}
	
	public static boolean revive()
	{
		// Which slot counts as active depends on Hero.inField, through getActiveSlot.
		if(Deputy.getActiveSlot() == null)
		{
			Game.showTip("提示：目前没有宠物", 1);
			return false;
		}
		// reviveFlag marks a fallen deputy. Clearing it and setting the fighting slot's status to
		// 4 brings the deputy back into the fight.
		if(Deputy.reviveFlag)
		{
			Deputy.reviveFlag = false;
			slotState[fightSlot][0] = 4;
			if(Hero.inField)
			{
		        // In the field the existing unit is unhidden, allowed to act again, sent home to
		        // the first player's target and given animation 17.
		        Game.players[1].getBody().hidden = false;
		        Game.players[1].withdrawn = false;
		        ((Combatant)Game.players[1]).mayAct = true;
		        ((Combatant)Game.players[1]).setHome(Game.players[0].getTargetX(), Game.players[0].getTargetY());
		        ((Combatant)Game.players[1]).resetToHome();
		        Game.players[1].setAnimation(Game.players[1].getBody(), 17, true);
			}
			Game.showTip("成功复活", 1);
			return true;
		}
		Game.showTip("提示：副将没有死亡", 1);
		return false;
	}

    /**
     * 卸载指定槽的动画资源.
     *
     * @param slotIdx
     */
    private static void unloadType(int slotIdx)
    {
        // Releases the animation of the type stored in the slot at that index, so the slot must
        // still hold a record.
        Animation.unloadAnim(slots[slotIdx].typeId);
    }

    /**
     * Does nothing without an active record. After initUnit, it sets timeout, burst and cooldown
     * to -1 and shift to 0, replacing the values chosen by applyStats.
     */
    public static void applyActive(final Combatant unit)
    {
    	if(Deputy.getActiveSlot() == null) return;
        initUnit(unit, Deputy.getActiveSlot().level, Deputy.getActiveSlot().variant);
        // The home point is the first player's current body position.
        unit.setHome(Game.players[0].getBody().x, Game.players[0].getBody().y);
        unit.setDelay(unit.body.delay);
        unit.setCooldown(-1);
        unit.setTimeout(-1);
        unit.setBurst(-1);
        unit.shift = 0;
    }

	public static void restoreSlots()
	{
		// activeSlot comes from the hero's saved index before the records are rebuilt.
		activeSlot = (byte) Hero.getActiveIndex();
		// The array is reallocated empty, so allocSlot hands out 0, 1, 2 and so on, and each slot
		// i is rebuilt from template i at the level stored in slotState[i][1].
		initSlots(slotCount);
		for (int i = 0; i < slotCount; i++) {
			       int tmpSlot;
		           if ((tmpSlot = Deputy.allocSlot()) > -1) {
		               recruit(tmpSlot, slotState[i][1], i);    
		               
		           }
		        }	
		// This replaces the true value that each recruit call wrote.
		if(Hero.getActiveIndex() == -1){
			Hero.deputyActive = false;
    	}else{
    		Hero.deputyActive = true;
    	}
	}
    
	/**
	 * Game.players[1] must exist: activateSlot returns quietly when it is missing, but the lines
	 * after it read it directly.
	 */
	private static void activateCurrentSlot()
	{
		Deputy.activateSlot(Hero.getActiveIndex());
        Hero.deputyActive = true;       
        Game.players[1].getBody().hidden = false;
        Game.players[1].withdrawn = false;
        ((Combatant)Game.players[1]).mayAct = true;
        ((Combatant)Game.players[1]).setHome(Game.players[0].getTargetX(), Game.players[0].getTargetY());
        ((Combatant)Game.players[1]).resetToHome();
        Game.players[1].setAnimation(Game.players[1].getBody(), 17, false);

	}
	
    /**
     * 对指定槽执行操作: 0 出战, 1 撤下, 2 复位状态, 3 升一级.
     */
    public static void handleSlotAction(int selectIndex, int index)
    {
    	// The previously active index is captured before any change, so its animation can be
    	// released after the switch.
    	final byte activeHeroIdx = (byte) Hero.getActiveIndex();
    	switch(selectIndex)
        {
	        // Case 0 sends a slot to fight; one slot at most keeps status 4, because every other
	        // status-4 slot drops to 1.
	        case 0:
	    	{
	    		if(!Hero.inField)
	        	{
	        		Deputy.fightSlot = index;
	        		Deputy.activeSlot = (byte) index;
	    	    	Game.hero.setActiveIndex(index);
	    	    	Hero.deputyActive = true;
	    	    	Deputy.reviveFlag = false; 
	    	        Game.hero.refreshEquipTable();
	    	        for(int i = 0; i < slotCount; i++)
	    	        {
	    	        	if(slotState[i][0] == 4) slotState[i][0] = 1;
	    	        }
	    	        slotState[index][0] = 4;
	        	}else{
	        		
	        		
	        		// In the field the dialog state is reset before the swap.
	        		DialogManager.reset();
	        		Deputy.fightSlot = index;
	        		for(int i = 0; i < slotCount; i++)
	    	        {
	    	        	if(slotState[i][0] == 4) slotState[i][0] = 1;
	    	        }
	        		slotState[index][0] = 4;
	    	    	Hero.deputyActive = true;
	    	    	Deputy.reviveFlag = false; 
	    	    	
	    	    	// The previous type's animation is unloaded only when Game.isInUse reports it
	    	    	// unused.
	    	    	if(activeHeroIdx > -1)
	    	    	{
	    	    		if(!Game.isInUse(activeHeroIdx))
	    	    		{
	    	    			unloadType(activeHeroIdx);
	    					System.gc();
	    	    		}
	    	    	}
	    	        Game.hero.setActiveIndex(index);
	    	        Deputy.activeSlot = (byte) Hero.getActiveIndex();
	    	        Game.hero.refreshEquipTable();

	    	    	// Only when no deputy was active before is a fresh record recruited and a new
	    	    	// unit appended; otherwise activateCurrentSlot reconfigures the existing
	    	    	// second player.
	    	    	if(activeHeroIdx == -1)
	    	    	{
	    	    		createSlot(index);
	    	    		recruit(index, slotState[index][1], index);

	    	    		spawnDeputyUnit();
	    	    		activateCurrentSlot();
	    	    	}else{
	    	    		activateCurrentSlot();
	    	    	}
	        	}
	    		break;
	    	}
    		// Case 1 withdraws the deputy; both paths clear the hero's target and reset equipment
    		// row 3 to 0 and -1.
    		case 1:
    			if(!Hero.inField)
    			{
	    			Game.hero.setActiveIndex(-1);
	    			Deputy.activeSlot = (byte) Hero.getActiveIndex();
	    			Deputy.fightSlot = -1;
	    			slotState[index][0] = 1;
	    			Hero.deputyActive = false;
	                Game.hero.target = null;	
	                
	                Hero.equipSlots[3][0] = 0;
	                Hero.equipSlots[3][1] = -1;
	                
    				break;
    			}else{
	    			// In the field, nothing happens when no deputy is active.
	    			if(activeHeroIdx < 0)
	    			{
	    				break;
	    			}
	    			DialogManager.reset();
	    			Game.hero.setActiveIndex(-1);
		        	Deputy.activeSlot = (byte) Hero.getActiveIndex();
		        	Deputy.fightSlot = -1;
		        	if(activeHeroIdx > -1)
		        	{
		        		Hero.equipSlots[3][0] = 0;
		                Hero.equipSlots[3][1] = -1;
		        		if(!Game.isInUse(activeHeroIdx))
		    	    	{
		    	    		unloadType(activeHeroIdx);
		    				System.gc();
		    	    	}
		        	}		        	
		        	
		        	// The last entry of Game.units is removed, which relies on the deputy being
		        	// appended last by spawnDeputyUnit.
		        	if(Game.units.length > 0)
		    		{
			    		final Combatant[] tmp = new Combatant[Game.units.length - 1];
			    		System.arraycopy(Game.units, 0, tmp, 0, Game.units.length - 1);
			    		Game.units = new Combatant[Game.units.length - 1];
			    		System.arraycopy(tmp, 0, Game.units, 0, tmp.length);
		    		}

		    		// A fallen deputy keeps status 5, so only a revival brings him back.
		    		slotState[index][0] = (byte) (Deputy.reviveFlag ? 5 : 1);
		    		Hero.deputyActive = false;
		            Game.hero.target = null;
		            // The second player is hidden and stopped rather than discarded.
		            if(Game.players[1] != null && Hero.inField)
		            {
		            	Game.players[1].getBody().hidden = true;
		            	Game.players[1].withdrawn = true;
		            	((Combatant)Game.players[1]).mayAct = false;
		            }
	    		break;
    			}
    		// Case 2 puts the slot back to status 1 and clears the revive flag.
    		case 2:
    			slotState[index][0] = 1;
    			Deputy.reviveFlag = false;
    			break;
    		// Case 3 raises the stored level by one up to 99. It does not recompute stats or exp,
    		// and getSlot must return a record.
    		case 3:
        		if(Deputy.getSlot(index).level >= 99) return;
        		Deputy.getSlot(index).level++;
        		slotState[index][1] = (byte) Deputy.getSlot(index).level;
        		break;
        }
    }
    
    /**
     * With level above -1 the slot is rebuilt from its own template, which resets exp to that
     * level's threshold and rerolls the skills.
     */
    public static void setSlotState(int index, int state, int level)
    {
    	if(level > -1)
    	{
    		slotState[index][1] = (byte) level;
    		setupSlot(index, level, slotTemplates[index][0], slotTemplates[index][1], slotTemplates[index][2]);
    	}
    	// Status 3 on the slot that is fighting withdraws the deputy first, then forces status 3
    	// over the 1 or 5 that the withdraw wrote.
    	if(state == 3)
    	{
    		if(slotState[index][0] == 4 && Deputy.fightSlot == index)
    		{
    			handleSlotAction(1, index);
    			slotState[index][0] = 3;
    			Deputy.fightSlot = -1;
    			return;
    		}
    		// Otherwise status 3 is written only when the current status is neither 0 nor 2.
    		if(slotState[index][0] != 0 && slotState[index][0] != 2) slotState[index][0] = 3;
    	}else{
    		// Any state other than 3 is stored as given, without checks.
    		slotState[index][0] = (byte) state;
    	}
    }
    
}
