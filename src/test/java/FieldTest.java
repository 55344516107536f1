import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The field and the battle as Game runs them: rooms and exits, the area map, fights, death, the quick bar, the deputy. */
@RunWith(MidpTestSupport.Runner.class)
public class FieldTest {
    /**
     * KEYn is 1 << n, so KEY9 is 0x200. The other masks are Game.onKey's direction, fire, soft key
     * and pound bits.
     */
    static final int DOWN = 0x8000, RIGHT = 0x2000, FIRE = 0x10000, LSOFT = 0x20000, RSOFT = 0x40000,
            KEY0 = 0x1, KEY1 = 0x2, KEY9 = 0x200, POUND = 0x800;

    private final Game game = MidpTestSupport.newGame();
    private final Hero hero = Game.hero;
    /**
     * The hero's live Box: its x and y are read again after each frame.
     */
    private final Box body = hero.getBody();

    /**
     * One frame per press, so each key is a separate press and release.
     */
    private void keys(int... presses) {
        for (int k : presses) MidpTestSupport.frame(game, k);
    }

    /** The screen that Game paints now, as RGB pixels (row by row). */
    private int[] screen() {
        // The 320x240 screen: the pixel at (x, y) is rgb[y * 320 + x].
        Image image = Image.createImage(320, 240);
        game.paint(image.getGraphics());
        int[] rgb = new int[320 * 240];
        image.getRGB(rgb, 0, 320, 0, 0, 320, 240);
        return rgb;
    }

    @Test
    public void walkingIntoTheExitLoadsTheNextRoomAndTheMapCentresOnIt() {
        // system menu, "view map"; back out of both
        keys(RSOFT, DOWN, DOWN, FIRE);
        assertTrue(Game.mapOpen);
        // The pan is taken in room 0, before the walk.
        int pan = game.currentScreen.mapPanX;
        keys(RSOFT, RSOFT);
        // down to the road, then east out of the town
        for (int i = 0; i < 120 && Game.roomIndex == 0; i++) keys(body.y < 160 ? DOWN : RIGHT);
        assertEquals(1, Game.roomIndex);
        assertSame(Game.roomMaps[1], Game.tiles);
        // The new room is entered at its west edge, x 8.
        assertEquals(8, body.x);
        assertEquals(4, Game.units.length);
        // the 0 key's map: one room (50 px) further east
        keys(KEY0);
        // mapPanX falls by 50 for each room to the east.
        assertEquals(pan - 50, game.currentScreen.mapPanX);
    }

    @Test
    public void enemyKilledByTheHeroGivesExpAndGoldAndCountsForTheTask() throws Exception {
        // the villager's task: defeat 3 of kind 1 (Deputy.typeToSpriteIndex of body kind 17)
        Game.startScript(1);
        // FIRE only on odd frames, with an empty frame between, so each press advances the script
        // once. Bounded at 40 frames.
        for (int i = 0; i < 40 && game.scriptContext.running; i++) keys(i % 2 == 1 ? FIRE : 0);
        Game.warp(1, 200, 100);
        Combatant enemy = Game.units[0];
        int full = enemy.curHp, exp = hero.expTotal, gold = hero.gold;
        for (int i = 0; i < 600 && !enemy.body.dying; i++) {
            // The hero is turned toward the enemy every frame because the enemy moves.
            hero.turn(Game.directionTo(enemy.body.x - body.x, enemy.body.y - body.y));
            keys(FIRE);
            // By frame 20 at least one blow must have landed.
            if (i == 20) assertTrue(enemy.curHp < full);
        }
        assertEquals(0, enemy.curHp);
        // the body fades for 3 seconds, then the rewards
        for (int i = 0; i < 100 && Arrays.asList(Game.units).contains(enemy); i++) MidpTestSupport.pacedFrame(game, 0);
        assertEquals(3, Game.units.length);
        assertTrue(hero.expTotal > exp);
        // The gold reward is at least 5 per enemy level.
        assertTrue(hero.gold >= gold + enemy.charLevel * 5);
        // One kill of the task's 3.
        assertEquals(1, hero.tasks[hero.findTask(1)].progress[0]);
    }

    @Test
    public void deathOffersReviveAndRefusedRestartsTheRoom() throws Exception {
        Game.warp(1, 200, 100);
        // 1 hp, so the first hit that lands kills.
        hero.curHp = 1;
        // the enemy beside him attacks every 2 seconds (Combatant.attackCooldown), and may miss
        for (int i = 0; i < 200 && !hero.dead; i++) MidpTestSupport.pacedFrame(game, 0);
        assertTrue(hero.dead);
        // Idle frames until the revive offer is up.
        for (int i = 0; i < 25; i++) keys(0);
        assertEquals(Game.SHOP_STATE, Game.gameState);
        keys(RSOFT);
        assertEquals(4, Game.gameState);
        // the offer's panel is gone: the field shows again
        assertEquals(-1, DialogManager.mode);
        assertFalse(hero.dead);
        // A refused revive restarts the room: full hp at the room's start point.
        assertEquals(hero.getHpMax(), hero.curHp);
        assertEquals(Game.roomStarts[1][0], body.x);
        assertEquals(Game.roomStarts[1][1], body.y);
    }

    @Test
    public void quickBarSkillCostsMpAndWaitsOutItsCooldownAndAnItemIsUsed() throws Exception {
        Game.warp(1, -1, -1);
        // skill 0 (slot 0, key 1) learnt on the pause menu's skill tab; menu closed
        keys(LSOFT, RIGHT, RIGHT, DOWN, FIRE, FIRE, RSOFT, RSOFT);
        int mp = hero.mp;
        keys(KEY1);
        assertEquals(mp - SkillData.skillCosts[0], hero.mp);
        // Within the cooldown a second press costs no mp.
        keys(KEY1);
        assertEquals(mp - SkillData.skillCosts[0], hero.mp);
        // The sleep waits out the cooldown, plus 100 ms to spare.
        Thread.sleep(SkillData.skillCooldowns[0] + 100);
        keys(KEY1);
        assertEquals(mp - 2 * SkillData.skillCosts[0], hero.mp);
        // a potion (restores 200) in bag cell 0 set on slot 3 (key 9): bag tab, cell 0, "quick bar", slot 3
        hero.addItemSimple(0, 0, 2);
        keys(LSOFT, RIGHT, DOWN, DOWN, FIRE, DOWN, FIRE, RIGHT, RIGHT, RIGHT, FIRE, RSOFT, RSOFT);
        hero.curHp -= 300;
        keys(KEY9, KEY9);
        // 300 lost and 200 restored leaves the hero 100 short of max. Only one of the two potions
        // is used.
        assertEquals(hero.getHpMax() - 100, hero.curHp);
        assertEquals(1, hero.countItem(0, 0));
    }

    @Test
    public void quickBarItemKeepsItsSlotWhereverTheBagMovesIt() throws Exception {
        // a sword in bag cell 0, potions in cell 1 set on slot 3 (key 9) from the bag popup
        hero.addItemSimple(1, 0, 1);
        hero.addItemSimple(0, 0, 3);
        keys(LSOFT, RIGHT, DOWN, DOWN, RIGHT, FIRE, DOWN, FIRE, RIGHT, RIGHT, RIGHT, FIRE, RSOFT, RSOFT);
        // the sword is dropped; a new one is bought: the bag closes the gap, the potions move to cell 0
        hero.removeEquipAt(0);
        hero.addItemSimple(1, 0, 1);
        hero.curHp -= 300;
        keys(KEY9);
        assertEquals(hero.getHpMax() - 100, hero.curHp);
        // The potion on slot 3 was used, not the newly bought sword.
        assertEquals(1, hero.countItem(1, 0));
        // moved in the bag tab onto another stack of potions in cell 2 (a merge), then onto the sword (a swap)
        hero.setEquipAt(Item.create(0, 0), 2);
        hero.mergeItems(0, 2);
        hero.mergeItems(2, 1);
        // Wait, bounded at 40 paced frames, until Item.ready allows the next use.
        for (int i = 0; i < 40 && !Item.ready; i++) MidpTestSupport.pacedFrame(game, 0);
        keys(KEY9);
        // Max - 100 plus 200 is capped at max.
        assertEquals(hero.getHpMax(), hero.curHp);
        assertEquals(2, hero.countItem(0, 0));
    }

    @Test
    public void aPauseOfOverThreeSecondsBetweenHitsStartsTheStreakAgain() throws Exception {
        // nine hits land (Game's attack calls onTick), 2 mp each
        hero.mp = 0;
        for (int i = 0; i < 9; i++) hero.onTick(false);
        // 3100 ms is just over the 3 s that keeps a streak going.
        Thread.sleep(3100);
        keys(0);
        // the next hit starts a new streak: not the tenth, so no bonus of 10
        hero.onTick(false);
        // Ten hits at 2 mp each is 20. The tenth-hit bonus of 10 would make 30.
        assertEquals(20, hero.mp);
    }

    @Test
    public void deployedDeputyFollowsTheHero() {
        // Sets deputy 0's slot state to 1 so the deputy menu can deploy him.
        Deputy.slotState[0][0] = 1;
        // deputy menu, deputy 0's popup, "deploy", close; it takes the field in the next battle room
        keys(POUND, FIRE, FIRE, RSOFT);
        Game.warp(1, -1, -1);
        Box deputy = Game.players[1].getBody();
        for (int i = 0; i < 20; i++) keys(DOWN);
        // After 20 frames walking down, the hero is more than 60 px from the deputy.
        assertTrue(Game.distance(deputy.x - body.x, deputy.y - body.y) > 60);
        for (int i = 0; i < 40; i++) keys(0);
        // After 40 idle frames the deputy has closed to within 40 px.
        assertTrue(Game.distance(deputy.x - body.x, deputy.y - body.y) < 40);
        // the pause menu plays every unit's animation, the deputy's too
        keys(LSOFT, RSOFT);
    }

    @Test
    public void aDeputysLevelGainedInBattleStaysWhenHeIsWithdrawnAndDeployedAgain() {
        Deputy.slotState[0][0] = 1;
        keys(POUND, FIRE, FIRE, RSOFT);
        Game.warp(1, -1, -1);
        // 1000 exp gives at least one level.
        Deputy.getActiveSlot().addExp(1000);
        int level = Deputy.getSlot(0).level;
        assertTrue(level > 1);
        // deputy menu: withdraw, then deploy again
        keys(POUND, FIRE, FIRE, RSOFT, 0, POUND, FIRE, FIRE, RSOFT, 0);
        assertFalse(Game.players[1].getBody().hidden);
        assertEquals(level, Deputy.getSlot(0).level);
    }

    /** Deploys deputy 0 on the deputy menu and lets him fall in the battle room. */
    private Combatant fellDeputy(int room) {
        Deputy.slotState[0][0] = 1;
        keys(POUND, FIRE, FIRE, RSOFT);
        Game.warp(room, -1, -1);
        keys(0);
        Combatant deputy = (Combatant) Game.players[1];
        while (deputy.curHp > 0) Game.strike(Game.units[0], deputy, 1000);
        // One frame so the fall takes effect (his body is hidden).
        keys(0);
        return deputy;
    }

    @Test
    public void fallenDeputyIsRevivedOnTheDeputyPageForItsCost() {
        Combatant deputy = fellDeputy(1);
        assertTrue(deputy.getBody().hidden);
        // deputy menu, deputy 0's popup, "revive" (its cost box), yes; close
        keys(POUND, FIRE, FIRE, FIRE, RSOFT, 0);
        // 2000 starting gold minus the revive cost of 1000.
        assertEquals(1000, hero.gold);
        assertFalse(deputy.getBody().hidden);
        assertEquals(deputy.getHpMax(), deputy.curHp);
    }

    @Test
    public void fallenDeputyRevivedByTheItemIsDeployedAgain() {
        Combatant deputy = fellDeputy(1);
        hero.addItemSimple(0, 4, 1);
        // bag tab, cell 0, "use"; menu closed
        keys(LSOFT, RIGHT, DOWN, DOWN, FIRE, FIRE, RSOFT, RSOFT, 0);
        assertFalse(deputy.getBody().hidden);
        // the deputy menu offers him "withdraw", not "revive"
        keys(POUND, FIRE, FIRE, 0);
        assertTrue(deputy.getBody().hidden);
        // Reviving with the item costs no gold: still 2000.
        assertEquals(2000, hero.gold);
    }

    @Test
    public void fallenDeputyWithdrawnInTheBossFightIsNotDeployedAgainForFree() {
        fellDeputy(2);
        // the boss-fight deputy menu's "withdraw"; then the deputy menu, deputy 0's popup, its first row
        keys(POUND, FIRE, 0, POUND, FIRE, FIRE, RSOFT, RSOFT, 0);
        assertTrue(Game.players[1].getBody().hidden);
        // Withdrawing the fallen deputy costs no gold and does not deploy him.
        assertEquals(2000, hero.gold);
    }

    @Test
    public void theKeyThatClosesTheSystemMenuDoesNotTalk() {
        // facing the villager
        Game.warp(0, 88, 144);
        hero.turn(0);
        // system menu, "task hint"
        keys(RSOFT, DOWN, DOWN, DOWN, DOWN, FIRE);
        // The press that picked "task hint" closed the menu without starting a talk.
        assertFalse(Game.systemMenuOpen);
        assertEquals(4, Game.gameState);
        // the next press talks
        keys(FIRE);
        // State 9 is the talk.
        assertEquals(9, Game.gameState);
    }

    @Test
    public void fireBesideAChestOpensItAndItStaysOpen() {
        Game.warp(1, 72, 144);
        hero.turn(0);
        Box chest = Game.people[0];
        // the recipe of Item.boxItems[2]: "craft the weapon?" (menu 7), no
        keys(FIRE);
        assertTrue(chest.claimed && Game.boxDialogOpen);
        assertEquals(7, DialogManager.menuId);
        // The box's entry in Item.boxItems becomes -1 once it is claimed.
        assertEquals(-1, Item.boxItems[2]);
        keys(DOWN, FIRE);
        assertFalse(Game.boxDialogOpen || Game.paused);
        // the open chest gives nothing more
        keys(FIRE);
        assertFalse(Game.boxDialogOpen || Game.menuOpen);
        // the stone of Item.boxItems[0], further on: "enhance the weapon?" (menu 5), no
        Game.warp(1, 432, 280);
        hero.turn(3);
        keys(FIRE);
        assertEquals(5, DialogManager.menuId);
        assertEquals(1, hero.countItem(4, 6));
        keys(DOWN, FIRE);
        assertFalse(Game.boxDialogOpen || Game.paused);
        // the gem of Item.boxItems[1], in 黄巾营: "socket it in the weapon?" (menu 6)
        Game.warp(2, 440, 112);
        hero.turn(0);
        keys(FIRE);
        assertEquals(6, DialogManager.menuId);
        assertEquals(1, hero.countItem(4, 0));
    }

    @Test
    public void equippedWeaponShowsOnTheHud() {
        hero.bag[0] = Item.create(1, 2);
        hero.recalcStats();
        // the weapon's icon (a placeholder block: Game.drawFrame) under the hp and mp bars
        assertEquals(0x405060 + hero.bag[0].graphicId * 0x0c0a08, screen()[30 * 320 + 10] & 0xffffff);
    }

    @Test
    public void lastBlowOfTheComboInAction9ShakesTheScreen() {
        Game.warp(1, 200, 100);
        body.action = 9;
        // FIRE on every frame until the combo's last frame, bounded at 60.
        for (int i = 0; i < 60 && !hero.isLastFrame(); i++) keys(FIRE);
        assertTrue(hero.isLastFrame());
        keys(0);
        // the scene is drawn 2 pixels lower: a black row above the trees of the top edge
        assertEquals(0, screen()[0] & 0xffffff);
    }

    /** Walks through the locked stage's entry script (op 42) until its offer is up. */
    private void enterLockedStage() {
        Game.warp(3, -1, -1);
        // FIRE on odd frames through the script, bounded at 40, until the offer's shop state.
        for (int i = 0; i < 40 && Game.gameState != Game.SHOP_STATE; i++) keys(i % 2 == 1 ? FIRE : 0);
        assertEquals(Game.SHOP_STATE, Game.gameState);
    }

    @Test
    public void lockedStageOffersItselfOnEntryRefusedGoesBackBoughtOpens() {
        enterLockedStage();
        keys(RSOFT, 0, 0);
        // Refused, the hero is back in room 2.
        assertEquals(2, Game.roomIndex);
        assertTrue(Game.stageLockActive);
        enterLockedStage();
        // two messages, then back to play in the stage
        keys(LSOFT, 0, 0, 0, 0);
        assertTrue(Game.stageLockActive);
        keys(LSOFT, 0, 0, 0, 0);
        assertFalse(Game.stageLockActive);
        keys(FIRE, 0);
        assertEquals(3, Game.roomIndex);
        assertEquals(4, Game.gameState);
        // once bought, entering asks no more
        Game.warp(3, -1, -1);
        keys(0, 0, 0, FIRE, 0);
        assertEquals(4, Game.gameState);
    }
}
