import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The pause menu, forge, merchant shop and deputy menu, as Game drives ForgeScreen, with the keys. */
@RunWith(MidpTestSupport.Runner.class)
public class ForgeScreenTest {
    /**
     * Game.onKey's masks. KEY7 is 1 << 7.
     */
    static final int UP = 0x4000, LEFT = 0x1000, DOWN = 0x8000, RIGHT = 0x2000, FIRE = 0x10000, LSOFT = 0x20000, RSOFT = 0x40000,
            POUND = 0x800, KEY7 = 0x80;

    private final Game game = MidpTestSupport.newGame();
    private final Hero hero = Game.hero;

    private void keys(int... presses) {
        for (int k : presses) MidpTestSupport.frame(game, k);
    }

    @Test
    public void equipsAWeaponFromTheBagOnlyAtItsLevel() {
        hero.addItemSimple(1, 10, 1);
        hero.addItemSimple(1, 14, 1);
        int attack = hero.getDamage();
        // pause menu, bag tab, bag cell 0, its popup, "equip": the level 20 sword stays in the bag
        keys(0, LSOFT, RIGHT, DOWN, DOWN, FIRE, FIRE);
        assertEquals("铁剑", hero.getEquipItem(0).name);
        // bag cell 1: the opening's 铁剑 takes its place
        keys(RIGHT, FIRE, FIRE);
        assertEquals("青龙偃月刀", hero.getEquipItem(0).name);
        assertEquals("铁剑", hero.getEquipAt(1).name);
        // the stronger weapon counts at once
        assertTrue(hero.getDamage() > attack);
    }

    @Test
    public void enhancesTheWeaponWithAStone() {
        hero.addItemSimple(1, 0, 1);
        hero.setBagItemAt(0, 0);
        hero.setEquipAt(null, 0);
        hero.addItemSimple(4, 9, 1);
        // bag tab, weapon slot popup, "enhance", the sure stone (menu 1), confirm (menu 3)
        keys(0, LSOFT, RIGHT, DOWN, FIRE, FIRE, FIRE, FIRE);
        assertEquals(1, hero.getEquipItem(0).plus);
        // The stone is used up.
        assertEquals(0, hero.countItem(4, 9));
    }

    @Test
    public void craftsTheWeaponOfARecipeFromATreasureBox() {
        hero.addItemSimple(0, 5, 5);
        hero.addItemSimple(0, 6, 2);
        // Box recipe 2 is opened directly, without walking to a chest.
        Game.openBox(new Box(), 2, false);
        // "craft?" (menu 7), "craft" (menu 8), "equip now?" (menu 17)
        keys(0, FIRE, FIRE, FIRE);
        assertEquals("青钢剑", hero.getEquipItem(0).name);
        // All 5 and 2 of the materials are used.
        assertEquals(0, hero.countItem(0, 5) + hero.countItem(0, 6));
        assertFalse(Game.boxDialogOpen || Game.paused);
    }

    @Test
    public void craftingShortOfAnEarlyMaterialBuysThatShortfall() {
        hero.addItemSimple(0, 5, 3);
        hero.addItemSimple(0, 6, 2);
        Game.openBox(new Box(), 2, false);
        // "craft?", "materials short, buy them?" (menu 4), "equip now?"
        keys(0, FIRE, FIRE, FIRE);
        assertEquals("青钢剑", hero.getEquipItem(0).name);
        // 3 of the 5 material 5 were owned, so 2 were bought at its price out of the 2000.
        assertEquals(2000 - 2 * Item.priceOf(0, 5), hero.gold);
    }

    @Test
    public void aTalentRowIsUnlockedOnItsSideEntryAndTheBagStillAnswers() {
        hero.addItemSimple(1, 14, 1);
        // talent tab, the grid, row 0's side entry, its prompt, the first choice
        keys(0, LSOFT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, FIRE, FIRE, FIRE);
        // Row 0's side entry is now unlocked (talents[0][4] is 1).
        assertEquals(1, Item.talents[0][4]);
        // back to the tab row, the bag tab, bag cell 0, its popup, "equip"
        keys(RSOFT, LEFT, LEFT, LEFT, DOWN, DOWN, FIRE, FIRE);
        assertEquals("青龙偃月刀", hero.getEquipItem(0).name);
    }

    @Test
    public void buysInTheMerchantShop() {
        Game.shopOpen = true;
        // goods grid, cell 1 (cell 0 is the discount card), quantity 2, buy
        keys(0, DOWN, RIGHT, FIRE, RIGHT, FIRE);
        assertEquals(2, hero.countItem(0, 0));
        // Two at the unit price, out of the starting 2000.
        assertEquals(2000 - 2 * Item.priceOf(0, 0), hero.gold);
    }

    @Test
    public void sellsInTheMerchantShop() {
        hero.addItemSimple(4, 7, 2);
        Game.shopOpen = true;
        // sell tab, bag cell 0, its popup, "sell", yes
        keys(0, RIGHT, DOWN, FIRE, FIRE, FIRE);
        assertEquals(1, hero.countItem(4, 7));
        // One of the two sold at unitPrice. The next assertion shows the price is not 0.
        assertEquals(2000 + ForgeScreen.unitPrice, hero.gold);
        assertTrue(ForgeScreen.unitPrice > 0);
    }

    @Test
    public void learnsASkillOnTheSkillTabForASkillPoint() {
        // pause menu, skill tab, row 0, yes: the new game's one skill point buys level 1
        keys(0, LSOFT, RIGHT, RIGHT, DOWN, FIRE, FIRE);
        assertEquals(1, hero.attrs[0]);
        // The one skill point is spent.
        assertEquals(0, hero.rank);
        // with no point left the level stays: the learnt skill's popup, "upgrade", yes
        keys(FIRE, DOWN, FIRE, FIRE);
        assertEquals(1, hero.attrs[0]);
    }

    @Test
    public void aLearntSkillIsSetOnTheQuickBarFromTheSkillTab() {
        Game.warp(1, -1, -1);
        // skill tab, row 1, learn it; its popup, "quick bar", slot 2 (key 7); menu closed
        keys(0, LSOFT, RIGHT, RIGHT, DOWN, DOWN, FIRE, FIRE, FIRE, FIRE, RIGHT, RIGHT, FIRE, RSOFT, RSOFT);
        int mp = hero.mp;
        keys(KEY7);
        assertEquals(mp - SkillData.skillCosts[1], hero.mp);
    }

    @Test
    public void upgradesADeputyWithWarSoul() {
        Deputy.slotState[0][0] = 1;
        // deputy menu (#), deputy 0's popup, "upgrade", yes
        keys(0, POUND, FIRE, DOWN, FIRE, FIRE);
        // Deputy 0 goes from level 1 to 2 for 100 war soul (200 down to 100).
        assertEquals(2, Deputy.slotState[0][1]);
        assertEquals(100, Deputy.honor);
    }

    @Test
    public void upgradeWithoutEnoughWarSoulOpensTheSoulOffer() {
        Deputy.slotState[0][0] = 1;
        Deputy.honor = 50;
        keys(0, POUND, FIRE, DOWN, FIRE, FIRE);
        // With 50 war soul the level stays at 1, and the soul offer opens instead.
        assertEquals(1, Deputy.slotState[0][1]);
        assertEquals(Game.SHOP_STATE, Game.gameState);
    }
}
