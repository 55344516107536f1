/*
 * Tests for DialogManager's glyph table, the pop-up dialogue and a dialog-state offer, each driven
 * frame by frame through MidpTestSupport on a new game. The text tests convert strings to glyph
 * indices and check the font bytes behind them. The other tests press the key masks below and then
 * read Game's static flags, Hero and Deputy to see what each dialogue led to.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** DialogManager: the bitmap font, a dialogue paged and closed with the keys, a choice reaching its handler. */
@RunWith(MidpTestSupport.Runner.class)
public class DialogTest {
    static final int DOWN = 0x8000, FIRE = 0x10000, LSOFT = 0x20000, RSOFT = 0x40000;

    private final Game game = MidpTestSupport.newGame();

    @Test
    public void textBecomesGlyphIndicesAndIsMeasured() {
        short[] c = Game.dialogManager.toCharIndices("Hi 中国\n");
        // The space maps to index 0 and the newline to 97, after the 98 slots of the ASCII range;
        // each CJK character gets its own index of 98 or more.
        assertArrayEquals(new short[] {'H' - 32, 'i' - 32, 0, c[3], c[4], 97}, c);
        assertTrue(c[3] >= 98 && c[4] >= 98 && c[3] != c[4]);
        // The four indices below 98 (H, i, space and the newline) measure 6 each and the two CJK
        // glyphs 12 each: 24 + 24 = 48.
        assertEquals(4 * 6 + 2 * 12, DrawUtil.measureChars(c));
        int ink = 0;
        // Each glyph takes 24 bytes in fontData, so this ORs together every byte of the first CJK
        // glyph.
        for (int i = 0; i < 24; i++) ink |= Game.dialogManager.fontData[c[3] * 24 + i];
        assertTrue(ink != 0);
    }

    @Test
    public void everyCharacterOfTheGamesTextHasAGlyph() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < Game.labels.length; i++) text.append(Game.labels[i]);
        for (int i = 0; i < Game.messages.length; i++) text.append(Game.messages[i]);
        for (int i = 0; i < Hero.dialogueTable.length; i++) text.append(Hero.dialogueTable[i][0]).append(Hero.dialogueTable[i][1]);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Index 0 is the space's glyph, so any other character landing there has no glyph of
            // its own.
            if (ch != ' ') assertTrue("no glyph for " + ch, Game.dialogManager.toCharIndices(String.valueOf(ch))[0] > 0);
        }
    }

    @Test
    public void personsTalkPagesThenClosesAndResumesTheScript() {
        Hero.entryIndex = 33;
        Game.hero.configureEntries();
        Game.pendingAction = true;
        Game.actionDone = false;
        // With the action pending, the talk opens on the next confirm and closes on the one after;
        // actionDone shows that the script went on.
        MidpTestSupport.frame(game, 0);
        MidpTestSupport.frame(game, FIRE);
        assertTrue(Game.dialogOpen);
        MidpTestSupport.frame(game, FIRE);
        assertFalse(Game.dialogOpen || Game.inPopup);
        assertTrue(Game.actionDone);
    }

    @Test
    public void merchantsTalkOpensTheShopOnceItCloses() {
        Hero.entryIndex = 11;
        Game.hero.configureEntries();
        MidpTestSupport.frame(game, 0);
        assertFalse(ForgeScreen.shopMode);
        MidpTestSupport.frame(game, FIRE);
        MidpTestSupport.frame(game, 0);
        assertTrue(ForgeScreen.shopMode);
    }

    @Test
    public void offerListRowReachesTheShopDialog() {
        // system menu, "item mall": the offers list; row 2 is the war soul
        MidpTestSupport.frame(game, 0);
        MidpTestSupport.frame(game, RSOFT);
        MidpTestSupport.frame(game, FIRE);
        // The idle frames after the presses let the offer's dialog finish before honor is read.
        int[] keys = {0, DOWN, DOWN, FIRE, 0, LSOFT, 0, 0, 0, 0};
        for (int i = 0; i < keys.length; i++) MidpTestSupport.frame(game, keys[i]);
        // The new game's 200 honor plus the 1000 that the offer grants.
        assertEquals(200 + 1000, Deputy.honor);
    }
}
