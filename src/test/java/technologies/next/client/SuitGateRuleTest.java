/*
 * Writes a JSON config of suit requirements into a fresh game folder, then changes armour, team
 * and held item between frames. A frame with vertices=0 marks standby and one listing
 * cancelled=[hotbar marks the HUD online. The action-bar and chat lines show how the requirement
 * was read.
 */
package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import technologies.next.StandInGame;

/** SuitGate: the HUD stands by until the suit requirement is met, checked every tick. */
class SuitGateRuleTest {
    /**
     * Shared start of the standby action-bar line; the requirement as read follows the
     * parenthesis.
     */
    private static final String STANDBY = "[actionbar] Suit requirement not met (";

    /**
     * The config goes through withConfig first, so the game reads it from the returned folder.
     */
    static String play(String config, String... lines) throws Exception {
        Path dir = StandInGame.withConfig(config);
        return StandInGame.play(dir, lines);
    }

    @Test
    void theHudStandsByUntilTheSuitIsWornAndBlocksTheKeyMeanwhile() throws Exception {
        // Key J is pressed once before the helmet and once after it; the first press is refused
        // with the chat lines checked below.
        String out = play("{\"requiredArmor\": \"*:diamond*\"}",
                "tick 1", "key J", "tick 1", "frame",
                "equip head minecraft:diamond_helmet", "tick 1", "key J", "tick 45", "frame",
                "equip head minecraft:air", "tick 1", "frame");
        assertTrue(out.contains(STANDBY + "*:diamond* [any]): HUD on standby"), out);
        assertTrue(out.contains("[chat] HUD blocked: suit requirement not met (*:diamond* [any])\n"
                + "[chat] Change the requirement in the settings (K)"), out);
        List<String> f = StandInGame.frames(out);
        assertTrue(f.get(0).contains("vertices=0 "), f.get(0));
        assertTrue(f.get(1).contains("cancelled=[hotbar"), "worn: online: " + f.get(1));
        assertTrue(f.get(2).contains("vertices=0 "), "taken off: standby: " + f.get(2));
        // Exactly two standby lines appear across the run, even though the gate is checked every
        // tick.
        assertEquals(2, VoiceAlertsTest.count(out, STANDBY), out);
    }

    @Test
    void slotTeamAndItemRequirementsEachHoldTheGate() throws Exception {
        // Every requirement must hold at once: the head slot, team Red or Blue, and an item
        // matching minecraft:comp*. The team match ignores case, since both blue and RED pass.
        String out = play("{\"requiredArmor\": \"*:diamond*\", \"requiredArmorSlot\": \"head\","
                        + " \"requiredTeam\": \"Red, Blue\", \"requiredItem\": \"minecraft:comp*\"}",
                "equip head minecraft:diamond_helmet", "team blue", "equip mainhand minecraft:compass",
                "key J", "tick 45", "frame",
                "equip head minecraft:air", "equip chest minecraft:diamond_chestplate", "tick 1", "frame",
                "equip head minecraft:diamond_helmet", "team green", "tick 1", "frame",
                "team RED", "equip mainhand minecraft:air", "tick 1", "frame",
                "equip mainhand minecraft:compass", "tick 1", "frame");
        List<String> f = StandInGame.frames(out);
        assertTrue(f.get(0).contains("cancelled=[hotbar"), "all met: " + f.get(0));
        assertTrue(f.get(1).contains("vertices=0 "), "a chestplate is not the helmet slot: " + f.get(1));
        assertTrue(f.get(2).contains("vertices=0 "), "another team: " + f.get(2));
        assertTrue(f.get(3).contains("vertices=0 "), "no item: " + f.get(3));
        assertTrue(f.get(4).contains("cancelled=[hotbar"), "all met again: " + f.get(4));
        assertTrue(out.contains(STANDBY + "*:diamond* [head] + team Red, Blue): HUD on standby"), out);
    }

    @Test
    void autoDetectPicksTheFirstListedNamespaceThatHasItems() throws Exception {
        // nosuchmod yields no items, so the next listed namespace, minecraft, is chosen with any
        // slot.
        String out = play("{\"autoGateNamespaces\": \"nosuchmod, minecraft\"}", "tick 1");
        assertTrue(out.contains("[chat] HUD wakes when the suit requirement is met: minecraft:* [any]"), out);
    }
}
