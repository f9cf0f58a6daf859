/*
 * Decides each client tick whether the HUD may run, based on worn armour, scoreboard team and
 * carried items read from HudConfig. tick re-reads the config, resolves the armour spec (typed or
 * auto-detected from a namespace list), runs the armour, team and item checks in that order, and
 * stores the result in static state that open(), armed() and requirement() expose. On a
 * closed-to-open edge it replays the HUD boot, and on an open-to-closed edge it posts a standby
 * message. It also maps the matched armour id to a theme override and pushes it only when it
 * changes.
 */
package technologies.next.client;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.Team;

/**
 * Requires the player to be wearing specific armour before the HUD reacts to
 * them at all. While the requirement isn't met the screen stays on standby, the
 * boot sequence replays once it is met, and any armour theme override is cleared.
 *
 * Match is on registry id, with {@code *} as a namespace and/or path wildcard —
 * {@code namespace:*} means anything from that mod. {@code any} as the slot
 * matches a piece in any armour slot.
 *
 * Togglable: clear the armour, team and item requirements and the HUD renders
 * as if no gate exists; the config is re-read every tick.
 */
public final class SuitGate {

    /** Sentinel for {@code requiredArmor} that makes the gate work itself out. */
    public static final String AUTO = "auto";

    private SuitGate() {
    }

    /**
     * Order sets findArmour's priority: with slot "any", a matching helmet wins over a matching
     * chestplate, and so on down to the boots.
     */
    private static final EquipmentSlot[] ARMOUR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /**
     * Starts true so the HUD runs before the first tick. Because of this, the first armed tick
     * with an unmet requirement counts as a closing edge and sends the standby message.
     */
    private static boolean open = true;
    private static boolean armed = false;
    private static boolean auto = false;

    // Resolved spec — either typed by the user or found by auto-detect.
    private static String armourSpec = "";
    private static String teamSpec = "";
    private static String slotKey = "any";
    private static String matched = "";   // the piece that cleared the gate, for themes
    // Auto-detect: remember what we searched for, so the registry is only
    // re-scanned when the namespace list or registry size changes.
    private static String autoSeed = null;
    /**
     * -1 never equals a real registry size, so the first detect call always scans.
     */
    private static int autoSize = -1;
    private static String autoSpec = "";

    // Theme override currently applied, or "" if none. Only re-applied when
    // this changes.
    private static String appliedTheme = "";

    /**
     * Set once when the auto-mode message is sent and never reset in this class, so the message
     * appears once while the class is loaded.
     */
    private static boolean noticed = false;
    /**
     * Stored lowercased by tick, so hasItem compares it against lowercase ids as-is.
     */
    private static String itemSpec = "";

    /** True if any inventory slot carries a required item (id or {@code ns:*} pattern). */
    private static boolean hasItem(LocalPlayer pl, String spec) {
        // Every slot index is scanned; empty stacks are skipped, and each item id is checked
        // against every comma entry.
        for (int i = 0; i < pl.m_150109_().m_6643_(); i++) {
            ItemStack st = pl.m_150109_().m_8020_(i);
            if (st.m_41619_()) continue;
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(st.m_41720_());
            String key = id.m_135827_() + ":" + id.m_135815_();
            for (String want : spec.split(",")) {
                String wnt = want.trim();
                if (wnt.isEmpty()) continue;
                // A trailing star makes the entry a prefix. For example, "mymod:*" becomes the
                // prefix "mymod:" and matches "mymod:gem". Without a star the match is exact, and
                // a lone "*" is compared exactly rather than as a wildcard.
                boolean starred = wnt.length() > 1 && wnt.charAt(wnt.length() - 1) == '*';
                if (starred ? key.startsWith(wnt.substring(0, wnt.length() - 1))
                            : key.equals(wnt)) return true;
            }
        }
        return false;
    }

    /** True when the HUD should run normally (or no gate is configured). */
    public static boolean open() {
        return open;
    }

    /** True when the gate is switched on at all. */
    public static boolean armed() {
        return armed;
    }

    /**
     * Summary of the active armour and team requirement — {@code helmet
     * [any] + team Blue} — or {@code ""} when none is set. In auto mode
     * it shows the resolved gate, so the player can see what was picked up.
     */
    public static String requirement() {
        // With armour "mymod:*", slot "head" and team "Blue", this returns "mymod:* [head] + team
        // Blue".
        StringBuilder sb = new StringBuilder();
        if (!armourSpec.isEmpty()) {
            sb.append(armourSpec).append(" [").append(slotKey).append(']');
        }
        if (!teamSpec.isEmpty()) {
            if (sb.length() > 0) sb.append(" + ");
            sb.append("team ").append(teamSpec);
        }
        return sb.toString();
    }

    /** Re-check the requirement against the current equipment. Call on the client tick. */
    public static void tick(Minecraft mc) {
        HudConfig cfg = HudConfig.get();
        String want = cfg.requiredArmor == null ? "" : cfg.requiredArmor.trim();

        // The comparison ignores case, so "AUTO" or "Auto" also selects auto-detection.
        auto = want.equalsIgnoreCase(AUTO);
        armourSpec = auto ? detect(cfg) : want.toLowerCase(Locale.ROOT);
        teamSpec = cfg.requiredTeam == null ? "" : cfg.requiredTeam.trim();
        // Unknown or missing slot names fall back to "any".
        slotKey = normalizeSlot(cfg.requiredArmorSlot);
        itemSpec = cfg.requiredItem == null ? "" : cfg.requiredItem.trim().toLowerCase(Locale.ROOT);

        // Armed when armour, a team, or an item (id or {@code ns:*} pattern) is set.
        armed = !armourSpec.isEmpty() || !teamSpec.isEmpty() || !itemSpec.isEmpty();
        if (!armed) {
            open = true;
            matched = "";
            theme(cfg);     // clear any stale override on the way out
            return;
        }

        LocalPlayer pl = mc.f_91074_;
        if (pl == null) return;     // hold state while not in a world

        String hit = armourSpec.isEmpty() ? "" : findArmour(pl, armourSpec);
        // The checks chain. A missing armour spec counts as passed, and the team and item checks
        // run only while every earlier check has passed.
        boolean ok = armourSpec.isEmpty() || !hit.isEmpty();

        if (ok && !teamSpec.isEmpty()) ok = teamMatches(pl, teamSpec);
        if (ok && !itemSpec.isEmpty()) ok = hasItem(pl, itemSpec);

        // Keeps the previous state so that only edges, not every tick, trigger the boot replay or
        // the standby message.
        boolean was = open;
        open = ok;
        matched = ok ? hit : "";
        // Runs after open and matched are updated, so the theme follows this tick's result. It
        // also clears the override when the gate closes.
        theme(cfg);

        // Wake -> run the boot sequence. Sleep -> go to standby.
        if (open && !was) {
            SuperiorHud.replayBoot();
        } else if (!open && was) {
            // Sent only on the open-to-closed edge, with the requirement summary filled into the
            // translated text.
            pl.m_5661_(Component
                    .m_237110_("vectorhud.gate.standby", requirement())
                    .m_130940_(ChatFormatting.GRAY), true);
        }

        // One-time nudge while auto mode is active.
        if (auto && !noticed) {
            // Set before sending so the messages go out only once.
            noticed = true;
            pl.m_5661_(Component
                    .m_237110_("vectorhud.gate.auto", requirement())
                    .m_130940_(ChatFormatting.GRAY), false);
            pl.m_5661_(Component.m_237115_("vectorhud.gate.hint")
                    .m_130940_(ChatFormatting.DARK_GRAY), false);
        }
    }

    /** Tell the player something was blocked by the gate, and what it requires. */
    public static void notifyBlocked(Minecraft mc) {
        // With no player there is nobody to tell, so no sound or message is produced.
        if (mc.f_91074_ == null) return;
        HudVoice.cue("suit_blocked");
        mc.f_91074_.m_5661_(Component
                .m_237110_("vectorhud.gate.blocked", requirement())
                .m_130940_(ChatFormatting.AQUA), false);
        mc.f_91074_.m_5661_(Component.m_237115_("vectorhud.gate.hint")
                .m_130940_(ChatFormatting.DARK_GRAY), false);
    }

    /** First worn piece that matches, formatted {@code ns:path}, or {@code ""}. */
    private static String findArmour(LocalPlayer pl, String spec) {
        for (EquipmentSlot s : ARMOUR) {
            if (!slotWanted(s)) continue;
            ItemStack st = pl.m_6844_(s);
            // Null and empty stacks are skipped, so an empty slot can never match.
            if (st == null || st.m_41619_()) continue;
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(st.m_41720_());
            if (id != null && matches(spec, id.m_135827_(), id.m_135815_())) {
                return id.m_135827_() + ":" + id.m_135815_();
            }
        }
        return "";
    }

    private static boolean slotWanted(EquipmentSlot s) {
        if ("any".equals(slotKey)) return true;
        // Compares the normalised key with the slot's name string. Only the four armour slots ever
        // reach this method.
        return slotKey.equals(s.m_20751_()); // "head" | "chest" | "legs" | "feet"
    }

    private static String normalizeSlot(String raw) {
        String k = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        switch (k) {
            case "head": case "chest": case "legs": case "feet": case "any": return k;
            default: return "any";
        }
    }

    /**
     * Comma-separated registry patterns against an item id split into
     * namespace + path. Entry forms:
     *
     *   {@code *}            — everything
     *   {@code namespace:*}  — everything from a mod (e.g. {@code cobblemon:*})
     *   {@code *:pattern}    — a path, in any mod; a trailing {@code *} prefixes
     *   {@code ns:path}      — exact
     *   {@code ns:prefix*}   — namespace + path prefix
     *   {@code bareword}     — matches namespace OR path
     */
    private static boolean matches(String spec, String ns, String path) {
        // Example: entry "*:netherite*" against "minecraft:netherite_helmet" gives c=1, wantNs "*"
        // and wantPath "netherite*". The path starts with "netherite", so it matches. A bareword
        // such as "minecraft" matches on the namespace alone.
        for (String raw : spec.split(",")) {
            String e = raw.trim().toLowerCase(Locale.ROOT);
            if (e.isEmpty()) continue;
            if ("*".equals(e)) return true;

            int c = e.indexOf(':');
            if (c < 0) {
                if (e.equals(ns) || e.equals(path)) return true;
                continue;
            }

            String wantNs = e.substring(0, c);
            String wantPath = e.substring(c + 1);

            if ("*".equals(wantNs) || wantNs.equals(ns)) {
                // An entry like "mymod:" with an empty path is treated the same as "mymod:*".
                if ("*".equals(wantPath) || wantPath.isEmpty()) return true;
                if (wantPath.endsWith("*")) {
                    if (path.startsWith(wantPath.substring(0, wantPath.length() - 1))) return true;
                } else if (wantPath.equals(path)) return true;
            }
        }
        return false;
    }

    /** Exact (case-insensitive) match against the player's scoreboard team name. */
    private static boolean teamMatches(LocalPlayer pl, String spec) {
        Team t = pl.m_5647_();
        // A player with no team never passes a team requirement.
        if (t == null) return false;
        String name = t.m_5758_();
        for (String raw : spec.split(",")) {
            String e = raw.trim();
            // Any one listed name is enough. For example, "Red, Blue" passes for a player on team
            // "blue".
            if (!e.isEmpty() && e.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /**
     * Find the gated spec from the user's namespace list. The first namespace
     * with at least one registered item wins and becomes {@code ns:*}; later
     * entries are ignored. Cached on the registry size and the namespace list,
     * so the registry is only walked when either changes.
     */
    private static String detect(HudConfig cfg) {
        String seed = cfg.autoGateNamespaces == null ? "" : cfg.autoGateNamespaces.trim();
        // An empty namespace list yields "", which leaves the armour part of the gate unset.
        if (seed.isEmpty()) return "";

        int size = BuiltInRegistries.f_257033_.m_6566_().size();
        // On a cache hit the previous result is returned, including a previous "" miss.
        if (size == autoSize && seed.equals(autoSeed)) return autoSpec;
        autoSize = size;
        autoSeed = seed;
        // Cleared before scanning, so if no namespace has items, "" is what gets cached.
        autoSpec = "";

        for (String raw : seed.split(",")) {
            String ns = raw.trim().toLowerCase(Locale.ROOT);
            if (ns.isEmpty()) continue;

            // The whole registry is walked once per namespace until one matches, so list order
            // decides which namespace wins.
            for (ResourceLocation id : BuiltInRegistries.f_257033_.m_6566_()) {
                if (ns.equals(id.m_135827_())) {
                    autoSpec = ns + ":*";
                    return autoSpec;
                }
            }
        }
        return autoSpec;
    }

    /**
     * Apply {@code themeByArmor} (e.g. {@code cobblemon:*=aegis,*:netherite*}).
     * Only consulted while the gate is open — otherwise the theme reverts to
     * whatever the player picked. Pushes to Theme and repaints only on change.
     */
    private static void theme(HudConfig cfg) {
        String map = cfg.themeByArmor == null ? "" : cfg.themeByArmor.trim();
        String want = "";

        // A theme is looked up only while the gate is open and a specific armour piece caused the
        // match. The team and item checks alone never pick a theme.
        if (!map.isEmpty() && open && !matched.isEmpty()) {
            int c = matched.indexOf(':');
            // findArmour always returns "ns:path". The branch without a colon treats the whole
            // string as the path.
            String ns = c < 0 ? "" : matched.substring(0, c);
            String path = c < 0 ? matched : matched.substring(c + 1);

            for (String rule : map.split(",")) {
                int eq = rule.indexOf('=');
                // Rules with no '=' or an empty left side are skipped. For example, "*:netherite*"
                // on its own, with no '=', is ignored.
                if (eq <= 0) continue;
                String pat = rule.substring(0, eq).trim();
                String key = rule.substring(eq + 1).trim();
                if (pat.isEmpty() || key.isEmpty()) continue;
                // The first rule whose pattern matches wins, and later rules are not consulted.
                if (matches(pat, ns, path)) { want = key; break; }
            }
        }

        // Comparing with the last applied value avoids a reskin every tick. An empty want clears
        // the override.
        if (!want.equals(appliedTheme)) {
            appliedTheme = want;
            Theme.setOverride(want);
            Theme.apply();   // reskin live
        }
    }
}
