import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

@RunWith(MidpTestSupport.Runner.class)
public class SaveTest {
    @Test
    public void savedGameIsRestoredIntoAFreshOne() throws Exception {
        // the emulator's launcher gives a file store; here the records stay in memory
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        if (emulator.getRecordStoreManager() == null) {
            MemoryRecordStoreManager store = new MemoryRecordStoreManager();
            store.init(emulator);
            emulator.setRecordStoreManager(store);
        }
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) RecordStore.deleteRecordStore(names[i]);

        MidpTestSupport.newGame();
        Hero hero = Game.hero;
        hero.loadSkills();
        Deputy.restoreSlots();
        assertFalse(Game.hasSave());
        hero.charLevel = 7;
        hero.gold = 12345;
        hero.addItemSimple(0, 0, 3);
        hero.addItemWithExtras(1, 9, 1, 2, 4001);
        hero.startTask(3, "task", "defeat them", true);
        hero.setTaskGoals(new int[] {1}, new int[] {1}, new int[] {5}, new int[] {2});
        hero.addTaskReward(0, 1, 2);
        hero.commitTask(9);
        hero.markTaskDone(Hero.toItemCode(4));
        Deputy.setSlotState(2, 1, 5);
        Deputy.honor = 777;
        Game.doubleExpState = 2;
        Game.gemSocketState = 1;
        Game.discountState = 1;
        Game.chestSkillUnlocked = true;
        Game.roomIndex = 2;

        // the system menu's save, then return to the title
        Game.loadModule("Loader_hytx");
        Game.sendEvent(Game.enhanceEvent);
        Game.sendEvent("SMS_HYTX_ZHAOYUN");
        assertTrue(Game.hasSave());
        Game.restart(false);
        assertNull(Game.hero);
        assertEquals(200, Deputy.honor);
        assertEquals(0, Game.roomIndex);
        Game.doubleExpState = Game.gemSocketState = Game.discountState = 0;
        Game.chestSkillUnlocked = false;

        Game.hero = new Hero();
        assertTrue(Game.restoreGame());
        Hero restored = Game.hero;
        assertEquals(7, restored.charLevel);
        assertEquals(12345, restored.gold);
        assertEquals(hero.expTotal, restored.expTotal);
        for (int i = 0; i < Hero.BAG_SIZE; i++) {
            Item a = hero.bag[i], b = restored.bag[i];
            assertEquals(a == null, b == null);
            if (a == null) continue;
            assertEquals(a.type * 1000 + a.code, b.type * 1000 + b.code);
            assertEquals(a.count, b.count);
            assertEquals(a.plus, b.plus);
            assertEquals(a.gem, b.gem);
        }
        assertEquals(1, restored.taskCount);
        assertEquals("defeat them", restored.tasks[0].description);
        assertEquals(2, restored.tasks[0].progress[0]);
        assertEquals(1, restored.tasks[0].pointCount);
        assertTrue(restored.findDoneTask(Hero.toItemCode(4)) > -1);
        assertEquals(5, Deputy.slotState[2][1]);
        assertEquals(5, Deputy.getSlot(2).level);
        assertEquals(777, Deputy.honor);
        assertEquals(2, Game.roomIndex);
        assertEquals(2, Game.doubleExpState);
        assertEquals(1, Game.gemSocketState);
        assertEquals(1, Game.discountState);
        assertTrue(Game.chestSkillUnlocked);
    }
}
