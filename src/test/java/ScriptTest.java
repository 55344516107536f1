import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Scripts from /s/<id>.txt, run by ScriptContext and EventCommandRunner as Game starts and steps them. */
@RunWith(MidpTestSupport.Runner.class)
public class ScriptTest {
    /**
     * Confirm key bit, the same value ShopDialogTest names FIRE.
     */
    static final int FIRE = 0x10000;

    private final Game game = MidpTestSupport.newGame();
    private final Hero hero = Game.hero;

    private void talk(int script) throws InterruptedException {
        Game.startScript(script);
        runToEnd();
    }

    /** Runs the script to its end, closing each dialogue with the confirm key; a timed wait (op 21) is waited out. */
    private void runToEnd() throws InterruptedException {
        // The 100-frame cap turns a script that never ends into a failed assert, not a hang;
        // confirm is pressed on odd frames only, with a released frame between presses.
        for (int frame = 0; frame < 100 && game.scriptContext.running; frame++) {
            MidpTestSupport.pacedFrame(game, frame % 2 == 1 ? FIRE : 0);
        }
        assertFalse(game.scriptContext.running);
    }

    @Test
    public void villagerGivesATaskAndTakesItBackWithTheRewards() throws Exception {
        Game.startScript(1);
        MidpTestSupport.frame(game, 0);
        MidpTestSupport.frame(game, 0);
        // the first line waits for its dialogue to close
        assertTrue(Game.dialogOpen);
        assertEquals(0, hero.taskCount);
        runToEnd();
        assertEquals(1, hero.taskCount);
        for (int kill = 0; kill < 3; kill++) hero.progressTask(1, 1);
        int gold = hero.gold, exp = hero.expTotal;
        talk(1);
        assertEquals(0, hero.taskCount);
        assertEquals(gold + 500, hero.gold);
        assertEquals(3, hero.countItem(0, 0));
        // then the 倚天剑 recipe and the four books: the set's reward adds half the EXP
        assertEquals(0, Hero.cellFlags[0][1]);
        assertEquals(4, Item.collectionCounts[0]);
        // With 1000 EXP before the hand-in: 1000 + 200, plus half of 1200, gives 1800.
        assertEquals(exp + 200 + (exp + 200) / 2, hero.expTotal);
        // op 37 (task flag set) sends the third talk to the thanks line: nothing more is paid
        talk(1);
        assertEquals(gold + 500, hero.gold);
        assertEquals(3, hero.countItem(0, 0));
    }

    @Test
    public void queryResultPicksTheBranchAndASuspendedCommandWaitsForItsAction() {
        Hero.entryIndex = 7;
        Game.startScript(90);
        // Stepped directly, without frames or keys; after three steps the script sits on the
        // suspended command.
        for (int frame = 0; frame < 3; frame++) game.stepScript();
        assertTrue(game.scriptContext.running);
        // still the opening script's hint: neither branch's text yet
        assertEquals("和城镇里的村民谈谈。", hero.curTaskText);
        // Stands for the suspended command's action finishing; one more step runs the rest.
        game.resumeScript();
        game.stepScript();
        assertEquals("resumed", hero.curTaskText);
        assertFalse(game.scriptContext.running);
    }

    @Test
    public void menuOpenedByAScriptHoldsItUntilClosedAndTheCinematicEnds() throws Exception {
        Game.startScript(91);
        for (int frame = 0; frame < 5; frame++) MidpTestSupport.frame(game, 0);
        // the pause menu is up on tab 4 (shop), the script waits for it in cinematic mode
        assertTrue(Game.menuOpen);
        assertEquals(4, game.currentScreen.tabIndex);
        assertTrue(Game.cinematic);
        assertEquals("和城镇里的村民谈谈。", hero.curTaskText);
        // 0x40000, named RSOFT in ShopDialogTest, closes the menu and lets the script go on.
        MidpTestSupport.frame(game, 0x40000);
        assertFalse(Game.menuOpen);
        assertEquals("menu closed", hero.curTaskText);
        runToEnd();
        assertEquals(1, Game.backgroundBank);
        assertFalse(Game.cinematic);
    }

    @Test
    public void handInEndsAtOp45WithTheRewardNoticeUp() throws Exception {
        talk(1);
        for (int kill = 0; kill < 3; kill++) hero.progressTask(1, 1);
        Game.startScript(1);
        // close the hand-in line until the task is claimed
        for (int frame = 0; frame < 20 && hero.taskCount > 0; frame++) MidpTestSupport.frame(game, frame % 2 == 1 ? FIRE : 0);
        // No keys here, so only timed waits move the script on and the last notice stays up.
        for (int frame = 0; frame < 60 && game.scriptContext.running; frame++) MidpTestSupport.pacedFrame(game, 0);
        assertFalse(game.scriptContext.running);
        // the last notice "获得|…" (a timed message), not the thanks line after the hand-in's op 45
        assertEquals(0, DialogManager.mode);
        assertFalse(Game.dialogOpen);
    }

    @Test
    public void keyPressedWhileTheScriptWaitsIsWhatOp43Finds() throws Exception {
        Game.startScript(92);
        MidpTestSupport.frame(game, 0);
        // Pressed while the script waits; the assert shows op 43 still finds it later.
        MidpTestSupport.frame(game, FIRE);
        for (int frame = 0; frame < 20 && game.scriptContext.running; frame++) MidpTestSupport.pacedFrame(game, 0);
        assertEquals("key", hero.curTaskText);
    }

    @Test
    public void cinematicStopsTheWalkingHero() {
        // 0x2000 (RIGHT in ShopDialogTest) held gives animId 28 while walking; once the cinematic
        // starts, releasing it gives 27.
        Game.onKey(0x2000, true);
        for (int frame = 0; frame < 3; frame++) MidpTestSupport.frame(game, 0);
        assertEquals(3 * 9 + 1, hero.getBody().animId);
        Game.startScript(91);
        MidpTestSupport.frame(game, 0);
        Game.onKey(0x2000, false);
        assertEquals(3 * 9, hero.getBody().animId);
    }
}
