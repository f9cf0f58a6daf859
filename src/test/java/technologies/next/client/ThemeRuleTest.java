/*
 * Calls Theme.resolve directly on current, renamed, numbered and bad names and checks the registry
 * key or null it returns.
 */
package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Theme.resolve: current keys, renamed themes and mk<N> numbers map to registry keys; anything else is unknown. */
class ThemeRuleTest {
    @Test
    void resolveNormalisesCurrentOldAndNumberedNames() {
        assertEquals("friendly", Theme.resolve(" Friendly "));
        assertEquals("strata", Theme.resolve("GINSU"));
        assertEquals("trace", Theme.resolve("shotgun"));
        assertEquals("monocle", Theme.resolve("mk2"));
        // Case is ignored and a leading zero in the number is accepted.
        assertEquals("apex", Theme.resolve("MK07"));
        assertEquals("ghost", Theme.resolve("mk85"));
    }

    @Test
    void unknownBlankAndMalformedNamesResolveToNull() {
        assertNull(Theme.resolve(null));
        assertNull(Theme.resolve("  "));
        assertNull(Theme.resolve("minimal"));
        assertNull(Theme.resolve("mk4"));
        assertNull(Theme.resolve("mk7x"));
        // An eleven-digit number still gives null rather than an exception.
        assertNull(Theme.resolve("mk99999999999"));
    }
}
