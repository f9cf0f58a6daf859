/*
 * Builds a paged, tabbed settings screen for the HUD configuration, where every setting is
 * declared once as a Row and each Row makes its own widget. The static block fills one shared list
 * of rows, and m_7856_ picks the rows of the current tab, splits them into pages with paginate,
 * and places each widget on a two-column grid. Toggles, choices and sliders write to HudConfig and
 * save right away. Text fields write on each keystroke and queue a save in commits, which flush
 * runs before any tab change, page change, screen switch or close. The Credits tab shows text
 * lines instead of rows.
 */
package technologies.next.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Keeps the current tab and page across rebuilds; m_7856_ clears and recreates every widget, so
 * all screen state lives in these fields and in HudConfig, never in the widgets.
 */
public class ConfigScreen extends Screen {
    private final Screen parent;
    /**
     * Static, so a new ConfigScreen opened later in the same run starts on whichever tab was
     * picked last.
     */
    private static int lastTab = 0;
    /**
     * An index into Cat.values(), so the order of the enum constants is also the tab order.
     */
    private int tab = lastTab;
    private int page = 0;
    /**
     * Save actions queued by the text fields on the current page; they are cleared whenever the
     * page is rebuilt and run by flush.
     */
    private final List<Runnable> commits = new ArrayList<>();

    public ConfigScreen(Screen parent) {
        super(Component.m_237113_("VECTOR HUD"));
        this.parent = parent;
    }

    /**
     * Tab categories in display order; label is the text on the tab button.
     */
    private enum Cat {
        DISPLAY("Display"),
        FLIGHT("Flight"),
        ALERTS("Alerts"),
        FAIRPLAY("Fair play"),
        STYLE("Style"),
        CREDITS("Credits");
        final String label;

        Cat(String label) {
            this.label = label;
        }
    }

    // Every setting is a Row with a span: 1 = half-width (two per line), 2 = full width.
    private abstract static class Row {
        final Cat cat;
        final int span;

        Row(Cat cat, int span) {
            this.cat = cat;
            this.span = span;
        }

        /**
         * Called on every layout pass with the cell's position and width, so each rebuild gets a
         * fresh widget that reads the current config value.
         */
        abstract AbstractWidget build(ConfigScreen screen, int x, int y, int w);
    }

    /**
     * Getter and setter pairs that let each row read and write one HudConfig field without this
     * screen naming the field itself.
     */
    private interface BGet {
        boolean get(HudConfig c);
    }

    private interface BSet {
        void set(HudConfig c, boolean v);
    }

    private interface SGet {
        String get(HudConfig c);
    }

    private interface SSet {
        void set(HudConfig c, String v);
    }

    private interface SLabel {
        String of(String key);
    }

    private interface FGet {
        float get(HudConfig c);
    }

    private interface FSet {
        void set(HudConfig c, float v);
    }

    /**
     * Filled once by the static block and shared by all instances; the order in which rows are
     * added is their order inside each tab.
     */
    private static final List<Row> ROWS = new ArrayList<>();

    /**
     * Half-width toggle that flips the stored boolean, saves, and relabels only its own button,
     * with no page rebuild.
     */
    private static void bool(Cat cat, Component label, BGet g, BSet s) {
        ROWS.add(new Row(cat, 1) {
            @Override
            AbstractWidget build(ConfigScreen screen, int x, int y, int w) {
                return Button.m_253074_(state(label, g), b -> {
                    HudConfig c = HudConfig.get();
                    // Reads the current value again at click time rather than relying on the
                    // label, so the toggle stays correct even if the config changed elsewhere.
                    s.set(c, !g.get(c));
                    c.save();
                    b.m_93666_(state(label, g));
                }).m_252987_(x, y, w, 20).m_253136_();
            }
        });
    }

    /**
     * Convenience overload that wraps a plain string label as a literal component.
     */
    private static void bool(Cat cat, String label, BGet g, BSet s) {
        bool(cat, Component.m_237113_(label), g, s);
    }

    /**
     * Toggle whose tooltip is always shown; with held true it is forced to read OFF and cannot be
     * clicked while FairPlay.active() is true, whatever the stored value is.
     */
    private static void bool(Cat cat, String label, BGet g, BSet s, String tip, boolean held) {
        ROWS.add(new Row(cat, 1) {
            @Override
            AbstractWidget build(ConfigScreen screen, int x, int y, int w) {
                Component n = Component.m_237113_(label);
                boolean hold = held && FairPlay.active();
                // When held, the tooltip gets an extra sentence so the player can see why the
                // toggle does nothing.
                String why = hold ? tip + " Held off: Server Fair Play is active." : tip;
                Button b = Button.m_253074_(hold ? n.m_6881_().m_7220_(Component.m_237113_(": OFF")) : state(n, g), bb -> {
                    HudConfig c = HudConfig.get();
                    s.set(c, !g.get(c));
                    c.save();
                    // Rebuilds the whole page instead of relabelling, because flipping a setting
                    // such as Server Fair Play can change whether other held rows on the same page
                    // are locked.
                    screen.rebuildPage();
                }).m_252987_(x, y, w, 20).m_257505_(Tooltip.m_257550_(Component.m_237113_(why))).m_253136_();
                // f_93623_ is cleared only while the row is held, and set again on every rebuild
                // after Fair Play stops being active.
                b.f_93623_ = !hold;
                return b;
            }
        });
    }

    /**
     * Builds "label: ON" or "label: OFF" from the value stored now, for example "Radar: ON".
     */
    private static Component state(Component label, BGet g) {
        return label.m_6881_().m_7220_(Component.m_237113_(": " + (g.get(HudConfig.get()) ? "ON" : "OFF")));
    }

    // Cycles through `keys`, applies the change, then `after` so dependent HUD state switches in the
    // same click. `show` maps each stored key to its on-screen name.
    private static void choice(Cat cat, String label, String[] keys, SGet g, SSet s, Runnable after) {
        choice(cat, label, keys, g, s, after, k -> k);
    }

    /**
     * Full-width button that cycles through keys. The show mapping only changes the text on
     * screen; the raw key is what gets stored.
     */
    private static void choice(Cat cat, String label, String[] keys, SGet g, SSet s, Runnable after, SLabel show) {
        ROWS.add(new Row(cat, 2) {
            @Override
            AbstractWidget build(ConfigScreen screen, int x, int y, int w) {
                return Button.m_253074_(Component.m_237113_(label + ": " + show.of(g.get(HudConfig.get()))), b -> {
                    HudConfig c = HudConfig.get();
                    String cur = g.get(c);
                    // Matching ignores case. A stored value that matches no key, including null,
                    // leaves i at 0, so the next click picks keys[1]. For example, with voice keys
                    // male and female, a stored "FEMALE" gives i = 1 and next = keys[0] = "male",
                    // while a null value gives "female".
                    int i = 0;
                    for (int k = 0; k < keys.length; k++) if (keys[k].equalsIgnoreCase(cur)) {
                        i = k;
                        break;
                    }
                    String next = keys[(i + 1) % keys.length];
                    s.set(c, next);
                    c.save();
                    // Runs after the save so hooks such as Theme::apply see the new value; null
                    // means there is nothing to run.
                    if (after != null) after.run();
                    b.m_93666_(Component.m_237113_(label + ": " + show.of(next)));
                }).m_252987_(x, y, w, 20).m_253136_();
            }
        });
    }

    /**
     * Full-width slider from min to max in steps of step, with fmt formatting the shown value;
     * after runs once the value has been stored.
     */
    private static void slider(Cat cat, Component label, float min, float max, float step, String fmt, FGet g, FSet s, Runnable after) {
        ROWS.add(new Row(cat, 2) {
            @Override
            AbstractWidget build(ConfigScreen screen, int x, int y, int w) {
                return new Knob(x, y, w, label, min, max, step, fmt, g, s, after);
            }
        });
    }

    // Opens another screen (the layout editor).
    private static void screen(Cat cat, Component label, Function<ConfigScreen, Screen> open) {
        ROWS.add(new Row(cat, 2) {
            @Override
            AbstractWidget build(ConfigScreen screen, int x, int y, int w) {
                return Button.m_253074_(label, b -> {
                    // Saves any typed text first, because the pending saves in commits would be
                    // lost once the other screen replaces this one.
                    screen.flush();
                    screen.f_96541_.m_91152_(open.apply(screen));
                }).m_252987_(x, y, w, 20).m_253136_();
            }
        });
    }

    // Free-text field; each keystroke goes into the config, which is saved on flush.
    private static void text(Cat cat, String label, int maxLen, SGet g, SSet s) {
        ROWS.add(new Row(cat, 2) {
            @Override
            AbstractWidget build(ConfigScreen screen, int x, int y, int w) {
                EditBox f = new EditBox(screen.f_96547_, x, y, w, 20, Component.m_237113_(label));
                f.m_94199_(maxLen);
                // A null stored string is shown as an empty field.
                f.m_94144_(g.get(HudConfig.get()) == null ? "" : g.get(HudConfig.get()));
                f.m_257771_(Component.m_237113_(label));
                // Every edit goes straight into the config object held in memory; only the save is
                // delayed.
                f.m_94151_(v -> s.set(HudConfig.get(), v));
                // Queues one save per field; it runs on the next flush, for example when the
                // player leaves the page or presses Done.
                screen.commits.add(() -> HudConfig.get().save());
                return f;
            }
        });
    }

    /**
     * Slider that maps its 0..1 position onto min..max, snapping to step, and writes to the config
     * whenever its value is applied.
     */
    private static class Knob extends AbstractSliderButton {
        private final Component label;
        private final float min, max, step;
        private final String fmt;
        private final FSet setter;
        private final Runnable after;

        Knob(int x, int y, int w, Component label, float min, float max, float step, String fmt, FGet g, FSet s, Runnable after) {
            // Starts at the stored value converted to a 0..1 position and clamped. For example, a
            // holo zoom of 1.0 on 0.5..1.6 gives (1.0 - 0.5) / 1.1 ≈ 0.455, and a stored value
            // outside the range pins the slider to an end.
            super(x, y, w, 20, Component.m_237119_(), Math.max(0.0, Math.min(1.0, (g.get(HudConfig.get()) - min) / (max - min))));
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.fmt = fmt;
            this.setter = s;
            this.after = after;
            // Called here so the label shows the value from the start, before the slider is first
            // moved.
            m_5695_();
        }

        // Value snapped to the slider's step, so what's shown is what gets stored.
        private float chosen() {
            // Rounds the position to the nearest whole step. On 0.5..1.6 with step 0.05 there are
            // 22 steps, so position 0.5 gives 11 steps and a value of 0.5 + 0.55 = 1.05.
            double steps = Math.round(f_93577_ * ((max - min) / step));
            // Caps at max in case float rounding of the step count pushes the last step just past
            // the top of the range.
            return (float) Math.min(max, min + steps * step);
        }

        @Override
        protected void m_5695_() {
            m_93666_(label.m_6881_().m_7220_(Component.m_237113_(": " + String.format(fmt, chosen()))));
        }

        @Override
        protected void m_5697_() {
            // Stores the same snapped value that the label shows. Setters that cast to int get
            // whole numbers, because those sliders use whole-number steps.
            HudConfig c = HudConfig.get();
            setter.set(c, chosen());
            c.save();
            if (after != null) after.run();
        }
    }

    // The settings of one tab, in declared order.
    private List<Row> rowsOf(Cat cat) {
        List<Row> out = new ArrayList<>();
        for (Row r : ROWS) if (r.cat == cat) out.add(r);
        return out;
    }

    /**
     * Splits a tab's rows into pages of at most cells half-width cells, using the same two-column
     * packing that m_7856_ uses to place widgets. For example, with cells = 4 and spans 1, 2, 1,
     * 1: the first row takes cell 0, the full-width row moves to cell 2 and fills it to 4, the
     * third row would need cell 5, so a new page starts and holds the last two rows.
     */
    private static List<List<Row>> paginate(List<Row> rows, int cells) {
        List<List<Row>> pages = new ArrayList<>();
        List<Row> cur = new ArrayList<>();
        int used = 0;
        for (Row r : rows) {
            // A full-width row starts on a fresh line.
            int start = r.span == 2 && used % 2 == 1 ? used + 1 : used;
            // A page is closed only if it already holds something, so a row that is too big for an
            // empty page still gets a page to itself instead of looping or being dropped.
            if (start + r.span > cells && !cur.isEmpty()) {
                pages.add(cur);
                cur = new ArrayList<>();
                used = 0;
                start = 0;
            }
            cur.add(r);
            used = start + r.span;
        }
        // The last page is always added, so even a tab with no rows yields one empty page and
        // pageCount is never 0.
        pages.add(cur);
        return pages;
    }

    static {
        // Declares every setting. Changing the order here moves rows within their tab and can
        // change where the page breaks fall.
        bool(Cat.DISPLAY, "Info panel", c -> c.infoPanel, (c, v) -> c.infoPanel = v);
        bool(Cat.DISPLAY, "Vitals panel", c -> c.vitalsPanel, (c, v) -> c.vitalsPanel = v);
        bool(Cat.DISPLAY, "System panel", c -> c.systemPanel, (c, v) -> c.systemPanel = v);
        bool(Cat.DISPLAY, "Target panel", c -> c.targetPanel, (c, v) -> c.targetPanel = v);
        bool(Cat.DISPLAY, "Target brackets", c -> c.lockBracket, (c, v) -> c.lockBracket = v);
        bool(Cat.DISPLAY, "Health bars", c -> c.worldHealthBars, (c, v) -> c.worldHealthBars = v);
        bool(Cat.DISPLAY, "Damage numbers", c -> c.damageNumbers, (c, v) -> c.damageNumbers = v);
        bool(Cat.DISPLAY, "Kill feed", c -> c.killFeed, (c, v) -> c.killFeed = v);
        bool(Cat.DISPLAY, "Holo-map", c -> c.holoMap, (c, v) -> c.holoMap = v);
        slider(Cat.DISPLAY, Component.m_237113_("Holo-map range"), 0.5F, 1.6F, 0.05F, "%.2fx", c -> c.holoZoom,
                (c, v) -> c.holoZoom = v, null);
        bool(Cat.DISPLAY, Component.m_237115_("vectorhud.config.layoutBySituation"), c -> c.layoutBySituation,
                (c, v) -> c.layoutBySituation = v);
        screen(Cat.DISPLAY, Component.m_237115_("vectorhud.config.editLayout"), s -> new PlaceScreen(s));
        bool(Cat.DISPLAY, "Dark-cave grid", c -> c.terrainGrid, (c, v) -> c.terrainGrid = v);
        bool(Cat.DISPLAY, Component.m_237115_("vectorhud.config.nightOptics"), c -> c.nightOptics,
                (c, v) -> c.nightOptics = v);
        bool(Cat.DISPLAY, Component.m_237115_("vectorhud.config.opticsFusion"), c -> c.opticsFusion,
                (c, v) -> c.opticsFusion = v);
        bool(Cat.DISPLAY, "Held item count", c -> c.heldStock, (c, v) -> c.heldStock = v);
        bool(Cat.DISPLAY, "Bow charge", c -> c.bowCharge, (c, v) -> c.bowCharge = v);
        bool(Cat.DISPLAY, "Attack timing meter", c -> c.attackMeter, (c, v) -> c.attackMeter = v);
        bool(Cat.DISPLAY, "Vitals as bars", c -> c.vitalsBars, (c, v) -> c.vitalsBars = v);
        bool(Cat.DISPLAY, "Radar north-up", c -> c.radarNorthUp, (c, v) -> c.radarNorthUp = v);
        bool(Cat.DISPLAY, "NANO health arc", c -> c.nanoHealthArc, (c, v) -> c.nanoHealthArc = v);
        bool(Cat.DISPLAY, "Replace vanilla HUD", c -> c.replaceVanillaHud, (c, v) -> c.replaceVanillaHud = v);
        bool(Cat.DISPLAY, Component.m_237115_("vectorhud.config.perfPanel"), c -> c.perfPanel,
                (c, v) -> c.perfPanel = v);
        text(Cat.DISPLAY, "Required armour (blank = always on)", 128, c -> c.requiredArmor,
                (c, v) -> c.requiredArmor = v);
        // The Armour slot row passes an empty after hook and shows each key in upper case.
        choice(Cat.DISPLAY, "Armour slot", new String[]{"any", "head", "chest", "legs", "feet"},
                c -> c.requiredArmorSlot, (c, v) -> c.requiredArmorSlot = v, () -> {},
                k -> k == null ? "" : k.toUpperCase(Locale.ROOT));
        text(Cat.DISPLAY, "Auto-gate namespaces (blank = never)", 128, c -> c.autoGateNamespaces,
                (c, v) -> c.autoGateNamespaces = v);
        text(Cat.DISPLAY, "Required scoreboard team (blank = off)", 64, c -> c.requiredTeam,
                (c, v) -> c.requiredTeam = v);
        bool(Cat.FLIGHT, "Glide tunnel", c -> c.glideTunnel, (c, v) -> c.glideTunnel = v);
        bool(Cat.FLIGHT, "Endless flight path", c -> c.glideEndless, (c, v) -> c.glideEndless = v);
        slider(Cat.FLIGHT, Component.m_237113_("Corridor threshold"), 0.1F, 0.9F, 0.02F, "%.2f", c -> c.glideDifficulty,
                (c, v) -> c.glideDifficulty = v, null);
        // Stored as an int; the slider's whole-number steps from 8 to 64 in fours make the cast
        // exact.
        slider(Cat.FLIGHT, Component.m_237113_("Verify samples/tick"), 8.0F, 64.0F, 4.0F, "%.0f",
                c -> c.glideVerifyBudget, (c, v) -> c.glideVerifyBudget = (int) v, null);
        bool(Cat.FLIGHT, "Corridor AGL callout", c -> c.glideAgl, (c, v) -> c.glideAgl = v);
        slider(Cat.FLIGHT, Component.m_237113_("Visible gates"), 4.0F, 16.0F, 1.0F, "%.0f", c -> c.glideGateVisible,
                (c, v) -> c.glideGateVisible = (int) v, null);
        slider(Cat.FLIGHT, Component.m_237113_("Lead time scale"), 0.5F, 2.5F, 0.1F, "%.1f", c -> c.glideLeadScale,
                (c, v) -> c.glideLeadScale = v, null);
        bool(Cat.FLIGHT, "Impact faces (HAZARD)", c -> c.hazardPaint, (c, v) -> c.hazardPaint = v);
        bool(Cat.FLIGHT, "Corridor impact faces", c -> c.glideImpactPaint, (c, v) -> c.glideImpactPaint = v);
        bool(Cat.FLIGHT, "Horizon on foot", c -> c.horizonAlways, (c, v) -> c.horizonAlways = v);
        bool(Cat.FLIGHT, "Vehicle instruments", c -> c.craftPanel, (c, v) -> c.craftPanel = v);
        bool(Cat.FLIGHT, "Flat holo-map in flight", c -> c.flatMapInFlight, (c, v) -> c.flatMapInFlight = v);
        bool(Cat.FLIGHT, "Aircraft count as flight", c -> c.vehicleFlight, (c, v) -> c.vehicleFlight = v);
        bool(Cat.ALERTS, "Alert sounds", c -> c.alertSound, (c, v) -> c.alertSound = v);
        bool(Cat.ALERTS, "Scene voice", c -> c.voice, (c, v) -> c.voice = v);
        slider(Cat.ALERTS, Component.m_237113_("Voice volume"), 0.0F, 1.0F, 0.05F, "%.2f", c -> c.voiceVolume,
                (c, v) -> c.voiceVolume = v, null);
        choice(Cat.ALERTS, "Voice", new String[]{"male", "female"}, c -> c.voiceType, (c, v) -> c.voiceType = v, null,
                k -> "female".equalsIgnoreCase(k) ? "Female" : "Male");
        bool(Cat.ALERTS, "Radar altimeter", c -> c.groundProximity, (c, v) -> c.groundProximity = v);
        bool(Cat.ALERTS, "State color shift", c -> c.stateTint, (c, v) -> c.stateTint = v);
        bool(Cat.ALERTS, "Low-health edge", c -> c.lowHealthVignette, (c, v) -> c.lowHealthVignette = v);
        bool(Cat.ALERTS, "Incoming projectiles", c -> c.projectileWarning, (c, v) -> c.projectileWarning = v);
        bool(Cat.ALERTS, "Creeper proximity", c -> c.creeperWarning, (c, v) -> c.creeperWarning = v);
        text(Cat.ALERTS, "Voice endpoint (blank = off)", 256, c -> c.ttsUrl, (c, v) -> c.ttsUrl = v);
        // held is false for the master switch itself so it can always be turned back on or off.
        bool(Cat.FAIRPLAY, "Server Fair Play", c -> c.serverFairPlay, (c, v) -> c.serverFairPlay = v,
                "On by default. Outside singleplayer (servers, LAN, Realms) the map, radar, health bars, target marks and alerts only use mobs and players in your line of sight, and the five see-through features below stay off. A creeper you can hear hissing still sets off its alert. Singleplayer is not affected. If you turn this off, following the server's rules is up to you.",
                false);
        bool(Cat.FAIRPLAY, "Radar", c -> c.radar, (c, v) -> c.radar = v,
                "Top-right contact scope. While Server Fair Play is active it shows only what is in your line of sight.",
                false);
        // These five rows pass held = true, so they are locked OFF while Fair Play is active.
        bool(Cat.FAIRPLAY, "See-through glow", c -> c.scanGlow, (c, v) -> c.scanGlow = v,
                "Outlines hostiles through walls.", true);
        bool(Cat.FAIRPLAY, "Nearby players", c -> c.playerList, (c, v) -> c.playerList = v,
                "Distance and bearing of players within 64 m, walls or not.", true);
        bool(Cat.FAIRPLAY, "Ore scan", c -> c.oreScan, (c, v) -> c.oreScan = v,
                "Outlines valuable ores through rock and points to the nearest one.", true);
        bool(Cat.FAIRPLAY, "Structure scan", c -> c.structScan, (c, v) -> c.structScan = v,
                "Inside villages, dungeons and other structures, shows a wire model with chests and spawners marked.",
                true);
        bool(Cat.FAIRPLAY, "Ballistics", c -> c.ballistics, (c, v) -> c.ballistics = v,
                "Draws the flight path and landing point of arrows, tridents and thrown items.", true);
        // The theme choices come from the registry's keys, and Theme::apply runs after each change
        // so the new look takes effect on the same click.
        choice(Cat.STYLE, "Theme", Theme.REGISTRY.keySet().toArray(new String[0]), c -> c.theme, (c, v) -> c.theme = v,
                Theme::apply, Theme::labelOf);
        choice(Cat.STYLE, "Armour readout", ArmorFace.KEYS, c -> c.armorFace, (c, v) -> c.armorFace = v, Theme::apply,
                k -> k == null ? "" : k.toUpperCase(Locale.ROOT));
        bool(Cat.STYLE, "Minimal density", c -> c.minimal, (c, v) -> c.minimal = v);
        slider(Cat.STYLE, Component.m_237113_("HUD size"), 0.5F, 2.0F, 0.05F, "%.2fx", c -> c.scale,
                (c, v) -> c.scale = v, null);
        slider(Cat.STYLE, Component.m_237115_("vectorhud.config.lineScale"), 1.0F, 2.0F, 0.1F, "%.1fx",
                c -> c.lineScale, (c, v) -> c.lineScale = v, Theme::apply);
        slider(Cat.STYLE, Component.m_237115_("vectorhud.config.hudOpacity"), 0.6F, 1.4F, 0.05F, "%.2fx",
                c -> c.hudOpacity, (c, v) -> c.hudOpacity = v, null);
        slider(Cat.STYLE, Component.m_237115_("vectorhud.config.textScale"), 0.8F, 1.6F, 0.05F, "%.2fx",
                c -> c.textScale, (c, v) -> c.textScale = v, null);
        bool(Cat.STYLE, Component.m_237115_("vectorhud.config.textAutoFloor"), c -> c.textAutoFloor,
                (c, v) -> c.textAutoFloor = v);
        slider(Cat.STYLE, Component.m_237115_("vectorhud.config.bootSpeed"), 0.0F, 4.0F, 1.0F, "%.0fx",
                c -> c.bootSpeed, (c, v) -> c.bootSpeed = (int) v, null);
        text(Cat.STYLE, "Theme by armour", 256, c -> c.themeByArmor, (c, v) -> c.themeByArmor = v);
    }

    @Override
    protected void m_7856_() {
        // Old save actions point at widgets that are about to be thrown away; the new text fields
        // register fresh ones while they are built below.
        commits.clear();
        // Two equal columns on a common left/right so mixed-width rows line up.
        int total = Math.min(340, Math.max(180, f_96543_ - 40)), gap = 6;
        int colW = (total - gap) / 2;
        int xL = f_96543_ / 2 - total / 2, xR = xL + colW + gap;
        int topY = 50, bottomY = f_96544_ - 52;
        // Each line of settings takes 24 pixels. For a 270-high screen, (218 - 50) / 24 = 7 lines,
        // giving 14 cells; there is always at least one line.
        int rows = Math.max(1, (bottomY - topY) / 24);
        int cells = rows * 2; // rows of settings, two columns at a time

        // Category tabs across the top, the active one in brackets.
        Cat[] cats = Cat.values();
        // Six tabs share the width; with total 340 each is (340 - 15) / 6 = 54 pixels wide.
        int tGap = 3, tW = (total - tGap * (cats.length - 1)) / cats.length;
        for (int i = 0; i < cats.length; i++) {
            int idx = i;
            boolean on = idx == tab;
            m_142416_(Button.m_253074_(Component.m_237113_(on ? "[" + cats[i].label + "]" : cats[i].label), b -> {
                // Flushes before switching, then stores the new tab and resets to page 0 before
                // m_232761_ runs, because m_7856_ reads these fields to choose which rows to
                // build.
                flush();
                tab = idx;
                lastTab = idx;
                page = 0;
                m_232761_();
            }).m_252987_(xL + i * (tW + tGap), 26, tW, 18).m_253136_());
        }

        // The Credits tab is a paged list of lines rather than interactive rows.
        if (cats[tab] == Cat.CREDITS) {
            // Page count is a ceiling division of the credit lines by the lines per page. For
            // example, 50 lines at 15 per page gives (50 + 14) / 15 = 4 pages.
            pageCount = Math.max(1, (Credits.lines().size() + creditRows() - 1) / creditRows());
            // Clamps the page in case a resize has reduced the page count.
            page = Math.min(page, pageCount - 1);
            if (pageCount > 1) {
                m_142416_(Button.m_253074_(Component.m_237113_("\u25c0"), b -> {
                    // The arrows wrap around: going back from page 0 of 4 gives (0 - 1 + 4) % 4 =
                    // 3.
                    page = (page - 1 + pageCount) % pageCount;
                    m_232761_();
                }).m_252987_(f_96543_ / 2 - 104, f_96544_ - 28, 20, 20).m_253136_());
                m_142416_(Button.m_253074_(Component.m_237113_("\u25b6"), b -> {
                    page = (page + 1) % pageCount;
                    m_232761_();
                }).m_252987_(f_96543_ / 2 + 84, f_96544_ - 28, 20, 20).m_253136_());
            }
            m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> m_7379_())
                    .m_252987_(f_96543_ / 2 - 50, f_96544_ - 28, 100, 20).m_253136_());
            return;
        }

        // Recomputed on every layout pass, so resizing the window can change where the page breaks
        // fall.
        List<List<Row>> pages = paginate(rowsOf(cats[tab]), cells);
        pageCount = pages.size();
        // Keeps the page index valid when a resize leaves fewer pages; paginate always returns at
        // least one page, so this never goes below 0.
        if (page >= pageCount) page = pageCount - 1;

        int used = 0;
        for (Row r : pages.get(page)) {
            if (r.span == 2 && used % 2 == 1) used++; // full-width opens on a fresh line
            int col = used % 2, line = used / 2;
            int x = col == 0 ? xL : xR, y = topY + line * 24;
            // Full-width rows get the whole content width; half-width rows get one column.
            m_142416_(r.build(this, x, y, r.span == 2 ? total : colW));
            used += r.span;
        }

        int by = f_96544_ - 28;
        if (pageCount > 1) {
            m_142416_(Button.m_253074_(Component.m_237113_("\u25c0"), b -> {
                // Unlike the Credits arrows, these flush first so text typed on the page being
                // left is saved.
                flush();
                page = (page - 1 + pageCount) % pageCount;
                m_232761_();
            }).m_252987_(f_96543_ / 2 - 84, by, 20, 20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("\u25b6"), b -> {
                flush();
                page = (page + 1) % pageCount;
                m_232761_();
            }).m_252987_(f_96543_ / 2 + 64, by, 20, 20).m_253136_());
        }
        m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> m_7379_())
                .m_252987_(f_96543_ / 2 - 60, by, 120, 20).m_253136_());
    }

    // Rebuilds the page after saving, so rows that depend on a toggle match the new setting.
    void rebuildPage() {
        // Flushes first because the rebuild clears commits, which would otherwise drop saves still
        // waiting.
        flush();
        m_232761_();
    }

    // Runs the pending saves of this page's text fields.
    private void flush() {
        // Each queued save persists the whole config, so a single run is enough to keep every text
        // field's edit.
        for (Runnable r : commits) r.run();
        commits.clear();
    }

    /**
     * Set during m_7856_ and read by the page arrows and by rendering; its value is 1 until the
     * first layout pass runs.
     */
    private int pageCount = 1;

    @Override
    public void m_88315_(GuiGraphics ctx, int mouseX, int mouseY, float delta) {
        // Draws the widgets first, then the title and status text on top.
        super.m_88315_(ctx, mouseX, mouseY, delta);
        ctx.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 12, 0x7FD0F0);
        if (Cat.values()[tab] == Cat.CREDITS) {
            renderCredits(ctx);
            return;
        }
        // The status line reflects the config and Fair Play state at the moment it is drawn, so it
        // updates right after a toggle.
        if (Cat.values()[tab] == Cat.FAIRPLAY) {
            // A line about the current Fair Play state.
            String fp = !HudConfig.get().serverFairPlay
                    ? "Server Fair Play is off. Check the server's rules before using these."
                    : FairPlay.active()
                            ? "Server Fair Play is active: the HUD shows only what you can see."
                            : "Singleplayer: Server Fair Play has nothing to hold back here.";
            ctx.m_280653_(this.f_96547_, Component.m_237113_(fp), this.f_96543_ / 2, f_96544_ - 44, 0xC08A5A);
        } else if (Cat.values()[tab] == Cat.STYLE && HudTypography.raisedByFloor()) {
            // Shows the text scale actually in use when the floor has raised it.
            ctx.m_280653_(this.f_96547_, Component.m_237110_("vectorhud.config.textScaleNow",
                    String.format("%.2fx", HudTypography.textScale())), this.f_96543_ / 2, f_96544_ - 44, 0x7FD0F0);
        } else {
            ctx.m_280653_(this.f_96547_,
                    Component.m_237113_("K settings \u00b7 J toggle \u00b7 H theme \u00b7 C scope \u00b7 B battle"),
                    this.f_96543_ / 2, f_96544_ - 44, 0x6B8794);
        }
        // The page indicator appears only when there are several pages, drawn above the status
        // line.
        if (pageCount > 1) {
            ctx.m_280653_(this.f_96547_, Component.m_237113_((page + 1) + " / " + pageCount),
                    this.f_96543_ / 2, f_96544_ - 62, 0x6B8794);
        }
    }

    // Credit lines per page; a line is the font's 9-pixel height plus 3 of spacing.
    private int creditRows() {
        // Leaves 80 pixels for the header and footer, with at least one line. A 270-high screen
        // gives 190 / 12 = 15 lines per page.
        return Math.max(1, (f_96544_ - 80) / (9 + 3));
    }

    private void renderCredits(GuiGraphics ctx) {
        List<Credits.Line> lines = Credits.lines();
        int rows = creditRows(), step = 9 + 3;
        // Lines are taken in slices of creditRows starting at the current page, matching the
        // pageCount set in m_7856_.
        int from = page * rows;
        // Stops at the end of the list, so the last page may be short; an empty text still uses
        // its slot as a gap.
        for (int i = 0; i < rows && from + i < lines.size(); i++) {
            Credits.Line ln = lines.get(from + i);
            if (ln.text().isEmpty()) continue; // pure spacer
            ctx.m_280653_(this.f_96547_, Component.m_237113_(ln.text()), this.f_96543_ / 2, 40 + i * step,
                    ln.section() ? 0x7FD0F0 : 0xB8C4CC);
        }
        if (pageCount > 1) {
            ctx.m_280653_(this.f_96547_, Component.m_237113_((page + 1) + " / " + pageCount),
                    this.f_96543_ / 2, f_96544_ - 44, 0x6B8794);
        }
    }

    /**
     * Saves pending text edits before going back to the parent screen, so they are not lost on
     * close.
     */
    @Override
    public void m_7379_() {
        flush();
        this.f_96541_.m_91152_(parent);
    }
}
