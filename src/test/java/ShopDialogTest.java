import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The pay offers, opened from the merchant shop and driven by Game in its dialog state. */
@RunWith(MidpTestSupport.Runner.class)
public class ShopDialogTest {
    static final int DOWN = 0x8000, RIGHT = 0x2000, FIRE = 0x10000, LSOFT = 0x20000, RSOFT = 0x40000;

    private final Game game = MidpTestSupport.newGame();
    private final Hero hero = Game.hero;

    private void keys(int... presses) {
        for (int k : presses) MidpTestSupport.frame(game, k);
    }

    /** In the merchant shop, without the silver for a potion: "silver short" (menu 10) offers the instant gold. */
    private void openInstantGold() {
        // 10 gold is too little for the potion, so buying opens the silver-short offer.
        hero.gold = 10;
        Game.shopOpen = true;
        keys(0, DOWN, RIGHT, FIRE, FIRE, FIRE, 0);
        assertEquals(Game.SHOP_STATE, Game.gameState);
    }

    @Test
    public void cancelledOfferGrantsNothingAndReturns() {
        openInstantGold();
        keys(RSOFT);
        // Cancelling returns to state 4 with gold and goods untouched.
        assertEquals(4, Game.gameState);
        assertEquals(10, hero.gold);
        assertEquals(0, hero.countItem(0, 0));
    }

    @Test
    public void discountCardAsksForItsSecondMessage() {
        Game.shopOpen = true;
        // the card in goods cell 0 (menu 12), then send
        keys(0, DOWN, FIRE, FIRE, 0, LSOFT, 0, 0, 0, 0);
        assertEquals(Game.SHOP_STATE, Game.gameState);
        assertEquals(0, Game.discountState);
        // The second left soft key sends the second message and moves discountState from 0 to 1.
        keys(LSOFT, 0, 0, 0, 0);
        assertEquals(1, Game.discountState);
        keys(FIRE);
        assertEquals(4, Game.gameState);
    }
}
