/*
 * Checks the particle effects without a game: a BurstEmitter's children spawn, age over painted
 * frames and are removed and stopped when finished. A Shooter holds its particle still for a delay
 * and then moves it along its heading. Only MidpTestSupport.init is needed, since these classes
 * paint on a plain off-screen Graphics.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class EffectsTest {
    @BeforeClass
    public static void device() throws Exception {
        MidpTestSupport.init();
    }

    @Test
    public void burstChildrenSpawnMoveAndExpire() {
        BurstEmitter burst = new BurstEmitter();
        burst.setPosition(100, 100, 0);
        burst.particle.setRangeAndLife(0, 40);
        burst.start();
        // start() spawns two children at the emitter's position.
        assertEquals(2, burst.children.size());
        Particle child = (Particle) burst.children.elementAt(0);
        assertEquals(100, child.getX());
        for (int frame = 0; frame < 3; frame++) burst.paint(MidpTestSupport.graphics(), 0, 0);
        // Each paint ages the children, so three frames take the life below 10.
        assertTrue(child.getLife() < 10);
        for (int frame = 0; frame < 10; frame++) burst.paint(MidpTestSupport.graphics(), 0, 0);
        assertTrue(child.isFinished());
        // A finished child is dropped from the list while the emitter itself stays alive.
        assertFalse(burst.children.contains(child));
        // stopped as it left, so its pool slot is free again
        assertFalse(child.running);
        assertTrue(burst.isAlive());
    }

    @Test
    public void shotWaitsItsDelayThenFliesAlongItsHeading() {
        Shooter shot = new Shooter();
        shot.setPosition(50, 80, 0);
        shot.reset();
        // heading 0: to the right; life 25 falls to the range 15 before the shot moves
        for (int frame = 0; frame < 10; frame++) {
            shot.tickAndPaint(MidpTestSupport.graphics(), 0, 0);
            // During the delay the particle keeps its start x.
            assertEquals(50, shot.particle.getX());
        }
        for (int frame = 0; frame < 5; frame++) shot.tickAndPaint(MidpTestSupport.graphics(), 0, 0);
        assertTrue(shot.particle.getX() > 60);
        assertEquals(80, shot.particle.getY());
        // Once it is moving the shot has spawned children.
        assertFalse(shot.children.isEmpty());
    }
}
