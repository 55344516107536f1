/*
 * Covers the start and the save round trip. The first test ticks Game from its initial state
 * through the logos into a new game with its opening script. The second edits a new game's hero,
 * tasks, Deputy and Game flags, saves from the system menu and returns to the title. It then
 * starts again and checks that each edited value came back from the record store. Each test runs
 * in the runner's fresh class loader with no records, so the first start has no save to load.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The start (logos, then a new game or the saved one), the system menu's save and its return to the title. */
@RunWith(MidpTestSupport.Runner.class)
public class SaveTest {
    static final int UP = 0x4000, DOWN = 0x8000, FIRE = 0x10000, RSOFT = 0x40000;

    @Test
    public void startShowsTheLogosInTurnThenANewGameWithItsOpeningScript() {
        Game game = Game.getInstance();
        MidpTestSupport.frame(game, 0);
        Image first = Game.logoImage;
        assertNotNull(first);
        // each logo stays for its time or until a key
        MidpTestSupport.frame(game, 0);
        assertSame(first, Game.logoImage);
        // A key skips the logo, so the next frame shows a different one.
        MidpTestSupport.frame(game, FIRE);
        MidpTestSupport.frame(game, 0);
        assertNotNull(Game.logoImage);
        assertNotSame(first, Game.logoImage);
        MidpTestSupport.frame(game, FIRE);
        MidpTestSupport.frame(game, 0);
        MidpTestSupport.frame(game, 0);
        assertNull(Game.logoImage);
        assertEquals(0, Game.roomIndex);
        // A new game starts with 2000 gold in room 0.
        assertEquals(2000, Game.hero.gold);
        assertTrue(game.scriptContext.running && Game.dialogOpen);
    }

    @Test
    public void savedGameIsRestoredIntoAFreshOne() throws Exception {
        Game game = MidpTestSupport.newGame();
        Hero hero = Game.hero;
        hero.charLevel = 7;
        hero.gold = 12345;
        hero.addItemSimple(0, 0, 3);
        // plus and gem are compared after the restore, so the extras set here must survive it.
        hero.addItemWithExtras(1, 9, 1, 2, 4001);
        hero.startTask(3, "task", "defeat them", true);
        hero.setTaskGoals(new int[] {1}, new int[] {1}, new int[] {5}, new int[] {2});
        hero.addTaskReward(0, 1, 2);
        hero.commitTask(9);
        // Marks a task as done by its item code; findDoneTask must find it after the restore.
        hero.markTaskDone(Hero.toItemCode(4));
        Deputy.setSlotState(2, 1, 5);
        Deputy.honor = 777;
        Game.doubleExpState = 2;
        Game.gemSocketState = 1;
        Game.discountState = 1;
        Game.chestSkillUnlocked = true;
        Game.roomIndex = 2;

        // the system menu: save (tab 1), yes; then return to the title (tab 5), yes
        int[] keys = {RSOFT, DOWN, FIRE, FIRE, UP, UP, FIRE, DOWN, FIRE};
        // RSOFT opens the system menu, DOWN and FIRE pick save, FIRE confirms; UP UP back up, then
        // FIRE, DOWN, FIRE pick the return to the title and confirm it.
        for (int i = 0; i < keys.length; i++) MidpTestSupport.frame(game, keys[i]);
        // Returning to the title clears the running game: state 0, no hero, honor back to 200 and
        // room 0.
        assertEquals(0, Game.gameState);
        assertNull(Game.hero);
        assertEquals(200, Deputy.honor);
        assertEquals(0, Game.roomIndex);
        // These flags are zeroed here so that the checks below can only pass if the restore sets
        // them again.
        Game.doubleExpState = Game.gemSocketState = Game.discountState = 0;
        Game.chestSkillUnlocked = false;

        // the start restores the save: no opening script
        MidpTestSupport.start();
        // With a save present the start goes straight to play (state 4) without the opening
        // script.
        assertEquals(4, Game.gameState);
        // The restored room's map is the one in use, not a copy.
        assertSame(Game.roomMaps[2], Game.tiles);
        Hero restored = Game.hero;
        assertEquals(7, restored.charLevel);
        assertEquals(12345, restored.gold);
        // The old hero object still holds the values it had when saved, so it serves as the
        // expected record.
        assertEquals(hero.expTotal, restored.expTotal);
        for (int i = 0; i < Hero.BAG_SIZE; i++) {
            Item a = hero.bag[i], b = restored.bag[i];
            assertEquals(a == null, b == null);
            if (a == null) continue;
            // Type and code are folded into one number (type * 1000 + code) so that one assert
            // checks both.
            assertEquals(a.type * 1000 + a.code, b.type * 1000 + b.code);
            assertEquals(a.count, b.count);
            assertEquals(a.plus, b.plus);
            assertEquals(a.gem, b.gem);
        }
        assertEquals(1, restored.taskCount);
        assertEquals("defeat them", restored.tasks[0].description);
        assertEquals(2, restored.tasks[0].progress[0]);
        assertEquals(1, restored.tasks[0].pointCount);
        // findDoneTask returns -1 for a task it does not hold.
        assertTrue(restored.findDoneTask(Hero.toItemCode(4)) > -1);
        assertEquals(5, Deputy.slotState[2][1]);
        // The level is read back through getSlot as well as from the raw slotState table.
        assertEquals(5, Deputy.getSlot(2).level);
        assertEquals(777, Deputy.honor);
        assertEquals(2, Game.roomIndex);
        assertEquals(2, Game.doubleExpState);
        assertEquals(1, Game.gemSocketState);
        assertEquals(1, Game.discountState);
        assertTrue(Game.chestSkillUnlocked);
    }
}
