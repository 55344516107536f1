/*
 * Unit tests for SkillData's cooldown clock and its level-based effect table. They need no device
 * or game and call the methods directly.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SkillDataTest {
    @Test
    public void cooldownRunsFromTheLastReadyTimeAndEndsAfterItsDuration() {
        SkillData skill = new SkillData();
        skill.cooldownDuration = 1000;
        // The first update, while ready, stamps 5000 as the start time.
        skill.updateCooldown(5000);
        skill.ready = false;
        // 5600 - 5000 = 600 ms elapsed, under the 1000 ms duration.
        skill.updateCooldown(5600);
        assertFalse(skill.ready);
        assertEquals(600, skill.elapsedTime);
        // 1001 ms elapsed is past the duration, so the skill is ready again.
        skill.updateCooldown(6001);
        assertTrue(skill.ready);
    }

    @Test
    public void effectValueGrowsWithSkillLevel() {
        assertEquals(155, SkillData.skillEffectValue(1, 1));
        assertEquals(1000, SkillData.skillEffectValue(3, 3));
        assertEquals(0, SkillData.skillEffectValue(7, 5));
    }
}
