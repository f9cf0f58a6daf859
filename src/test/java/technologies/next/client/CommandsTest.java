/*
 * Drives the client commands as chat lines typed into StandInGame.play, then checks the chat
 * output and the saved config. The saved file is read from disk, so each check covers what was
 * persisted, not only the printed reply. Tests that pass a TempDir keep the game folder, so
 * settings carry into a later play of the same folder.
 */
package technologies.next.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import technologies.next.StandInGame;

/** The client commands, typed as chat lines in the stand-in game. */
class CommandsTest {
    /**
     * 23 toggle names; the first test expects each to flip a different config field.
     */
    private static final String[] TOGGLES = {"radar", "vitals", "info", "system", "perf", "target", "bars", "damage",
            "glow", "bracket", "feed", "players", "proj", "creeper", "alert", "bow", "arc", "map", "orescan", "struct",
            "grid", "vanilla", "horizon"};

    /**
     * Re-reads config/vectorhud.json as written by the game, so checks see only what reached disk.
     */
    private static JsonObject saved(Path dir) throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("config/vectorhud.json"))).getAsJsonObject();
    }

    @Test
    void usageLineAndEveryToggleFlipsAndSavesItsOwnSetting(@TempDir Path dir) throws Exception {
        // The bare command comes first so the usage line is printed before any toggle.
        List<String> lines = new ArrayList<>(List.of("/vectorhud"));
        for (String t : TOGGLES) lines.add("/vectorhud " + t);
        String out = StandInGame.play(dir, lines.toArray(new String[0]));
        assertTrue(out.contains("[chat] §b[VECTOR HUD]§7 切替: /vectorhud <radar|vitals|"), out);
        // Defaults are taken by serialising a fresh HudConfig with Gson, giving the same key
        // layout as the saved file for a key-by-key compare.
        JsonObject defaults = JsonParser.parseString(new Gson().toJson(new HudConfig())).getAsJsonObject();
        JsonObject now = saved(dir);
        int flipped = 0;
        for (Map.Entry<String, JsonElement> e : defaults.entrySet()) {
            // A key missing from the saved file yields null, which also counts as changed.
            if (!e.getValue().equals(now.get(e.getKey()))) flipped++;
        }
        // 23 toggles, 23 different settings flipped once each and saved.
        assertEquals(23, flipped, now.toString());
        for (String t : TOGGLES) assertTrue(out.contains("[chat] §b[HUD]§f " + t + " → "), t);
        // Radar and vitals start in opposite states, so their replies check both directions of a
        // flip.
        assertTrue(out.contains("radar → §aON") && out.contains("vitals → §cOFF"), out);
    }

    @Test
    void scaleAndThemeTakeOnlyWhatTheirArgumentsAllow(@TempDir Path dir) throws Exception {
        // Scale 3 and the unknown theme must both be refused. Key J and forty ticks boot the HUD
        // so the first frame shows the default theme.
        String out = StandInGame.play(dir, "/vectorhud scale 3", "/vectorhud theme nosuch", "key J", "tick 40",
                "frame", "/vectorhud scale 1.5", "/vectorhud theme mk42", "frame");
        // This is Brigadier's float-range error for an argument capped at 2.0.
        assertTrue(out.contains("[error] Float must not be more than 2.0, found 3.0 at position 16: "
                + "...hud scale <--[HERE]"), out);
        assertTrue(out.contains("§c テーマは apex / draft / ghost / monocle / scan / plain / clean / mini / nano / "
                + "raptor / trace / strata / relay / friendly"), out);
        assertTrue(out.contains("scale → 1.5") && out.contains("theme → §adraft"), out);
        // The theme is applied at once: the APEX systems header is gone from the next frame.
        String[] frames = out.split("\\[frame\\]");
        // Splitting on the frame tag leaves frames[0] as the output before any frame, so frames[1]
        // and frames[2] are the first and second frames onward.
        assertTrue(frames[1].contains("APEX / SYSTEMS") && !frames[2].contains("APEX / SYSTEMS"), out);
        assertEquals(1.5, saved(dir).get("scale").getAsDouble());
        assertEquals("draft", saved(dir).get("theme").getAsString());
    }

    @Test
    void routeDeathOreAndClearDeath(@TempDir Path dir) throws Exception {
        // Route death runs three times: before any death, after dying at 10,70,-5, and after
        // cleardeath. Only the middle run finds a logged position, so two runs report none.
        String out = StandInGame.play(dir, "/vectorhud route death", "player 10 70 -5", "health 0", "tick",
                "/vectorhud route death", "/vectorhud cleardeath", "/vectorhud route death",
                "health 20", "player 0 64 0", "/vectorhud route 10 20", "/vectorhud route clear",
                "block 5 60 3 minecraft:diamond_ore", "block 8 62 3 minecraft:diamond_ore",
                "block 6 60 2 minecraft:diamond_block", "/vectorhud ore diamond", "/vectorhud ore emerald");
        String none = "[chat] §b[ROUTE]§c 死亡地点の記録なし";
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one equals the
        // number of matches, even when the last one ends the output.
        assertEquals(2, out.split(java.util.regex.Pattern.quote(none), -1).length - 1, out);
        assertTrue(out.contains("[chat] §b[ROUTE]§f 死亡地点へ誘導開始"), out);
        assertTrue(out.contains("[chat] §b[HUD]§f 死亡地点マーカーを消去"), out);
        assertTrue(out.contains("[chat] §b[ROUTE]§f 10 / 20 へ誘導開始"), out);
        assertTrue(out.contains("[chat] §b[ROUTE]§f 誘導を解除"), out);
        // Only the two diamond_ore blocks count; the diamond_block does not. From the player at
        // 0,64,0 to the ore at 5,60,3 is √(25+16+9) = √50 ≈ 7.1, nearer than the one at 8,62,3
        // (√77 ≈ 8.8).
        assertTrue(out.contains("[chat] §b[ORE]§f DIAMOND x2 found — routing to nearest 7.1m (Y60)"), out);
        assertTrue(out.contains("[chat] §b[ORE]§f No 'emerald' found within 32m"), out);
    }

    @Test
    void ttsBridgeAndHelp(@TempDir Path dir) throws Exception {
        String out = StandInGame.play(dir, "/vectorhud tts http://127.0.0.1:8964/tts", "/jhelp");
        assertTrue(out.contains("[chat] §b[VECTOR HUD]§7 TTS bridge: http://127.0.0.1:8964/tts"), out);
        assertEquals("http://127.0.0.1:8964/tts", saved(dir).get("ttsUrl").getAsString());
        assertTrue(out.contains("[chat] §b━━ VECTOR コマンド一覧 ━━"), out);
        assertTrue(out.contains("[chat] §7キー: §fJ§7=HUD起動/停止"), out);
        // The second play reuses the same folder, so it starts from the saved URL. Uppercase OFF
        // still turns the bridge off and saves an empty string.
        out = StandInGame.play(dir, "/vectorhud tts OFF");
        assertTrue(out.contains("TTS bridge: off"), out);
        assertEquals("", saved(dir).get("ttsUrl").getAsString());
    }

    @Test
    void holoFocusTestRunsOnlyWhileTheMapIsOn() throws Exception {
        // The first focus test runs before the map is on, so it must print the off message. The
        // second, after /vectorhud map, runs the test.
        String out = StandInGame.play("key J", "tick 45", "/vectorhud holo focus test", "/vectorhud map",
                "/vectorhud holo focus test");
        assertTrue(out.contains("[chat] §b[HOLOMAP]§f focus test: the table centre moves 40 m ahead"), out);
        assertTrue(out.contains("[chat] §b[HOLOMAP]§f the HUD or the 3D map is off"), out);
    }
}
