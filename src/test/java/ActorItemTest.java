import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The bag: a potion used on a unit, stacking. */
@RunWith(MidpTestSupport.Runner.class)
public class ActorItemTest {
    private final Game game = MidpTestSupport.newGame();
    private final Hero hero = Game.hero;

    @Test
    public void potionFromTheBagHealsAFallenUnit() {
        // deputy 0 (Guan Yu) as a field unit, struck down
        Combatant unit = new Combatant(new Box());
        unit.body.kind = Deputy.slotTemplates[0][0];
        Deputy.initUnit(unit, 5, 0);
        // Twice the maximum makes sure life reaches 0.
        unit.hurt(unit.getHpMax() * 2);
        assertEquals(0, unit.curHp);
        // a potion (restores 200) from the bag, used on the unit
        hero.addItemSimple(0, 0, 1);
        assertTrue(hero.useBagItem(0, unit));
        // The 200 is the potion's stat in the item table. The item must also act on a unit with 0
        // life.
        assertEquals(200, unit.curHp);
        assertEquals(0, hero.countItem(0, 0));
    }

    @Test
    public void potionsStackBelowAHundredAndEquipmentTakesACellEach() {
        // 60 + 39 fills one cell up to 99; the 100th potion opens cell 1.
        hero.addItemSimple(0, 0, 60);
        hero.addItemSimple(0, 0, 39);
        assertEquals(99, hero.getEquipAt(0).count);
        hero.addItemSimple(0, 0, 1);
        assertEquals(1, hero.getEquipAt(1).count);
        // Each sword takes its own cell, 2 and 3, so cell 3 is the second sword.
        hero.addItemSimple(1, 0, 1);
        hero.addItemSimple(1, 0, 1);
        assertEquals("铁剑", hero.getEquipAt(3).name);
        assertEquals(2, hero.countItem(1, 0));
        // Taking 99 empties the full cell and leaves the single potion in the other.
        hero.consumeItem(0, 0, 99);
        assertEquals(1, hero.countItem(0, 0));
    }
}
