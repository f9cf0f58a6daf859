/*
 * Holds the HUD's shared state and draws one HUD frame. The J switch and the suit gate together
 * decide isOnline; toggle, toggleBattle, replayBoot and tick move the online switch, the battle
 * mode, the boot progress, the speech timer and the hostile summary once per client tick. Theme
 * sets the palette, and the theme getters answer the normal colour group or, for a battle-tinted
 * theme in battle, the b-prefixed group. render runs the per-frame hooks, then hands the frame to
 * the modules in a fixed order and draws the few elements no module owns (vitals, radar, readout
 * block, kill feed, nearby players, centre readouts, battle ink and enemy ladder). What it drew is
 * published for the modules that keep clear of it; the text helpers are shared by every module.
 */
package technologies.next.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;

/**
 * The HUD host: online and battle state, the theme palette, the text primitives and the frame
 * that draws the modules.
 */
public final class SuperiorHud {

    /**
     * Static-only holder; never instantiated.
     */
    private SuperiorHud() {}

    // ==================== lifecycle ====================

    /**
     * The suit gate, asked on every isOnline call. Open until client setup installs SuitGate::open.
     */
    private static BooleanSupplier gate = () -> true;
    /**
     * Boot ticks added per client tick; read on every tick, so a changed bootSpeed applies at once.
     */
    private static IntSupplier bootStep = () -> 1;
    /** The J switch. The HUD starts offline. */
    private static boolean online = false;
    /** The B switch; cleared whenever the HUD is switched off. */
    private static boolean battle = false;
    /**
     * Eased 0..1 battle blend, moved by BattleStyle.RATE per tick and snapped within
     * BattleStyle.SNAP.
     */
    private static float battleK = 0f;
    /** Boot length in ticks at bootSpeed 1: 2 s. */
    private static final int BOOT_TICKS = 40;
    /** Boot progress in ticks, 0..BOOT_TICKS; it starts complete until the first switch-on. */
    private static int boot = BOOT_TICKS;
    /** Ticks the speech indicator stays up; counted down in tick. */
    private static int speakTicks = 0;
    /** Hostile marks and the distance to the nearest, refreshed in tick. */
    private static int hostileCount = 0;
    private static float nearest = Float.MAX_VALUE;
    /** Set by claimHotbar during the vanilla overlays, consumed by the next render. */
    private static boolean hotbarClaimed = false;

    /** Installs the suit gate; nothing else. */
    public static void setGate(BooleanSupplier g) { gate = g; }

    /** Installs the boot-speed supplier (0 boots at once, 1..4 multiplies the boot speed). */
    public static void setBootStep(IntSupplier s) { bootStep = s; }

    /** The J switch and the suit gate together: while the gate is closed the HUD stands by. */
    public static boolean isOnline() { return online && gate.getAsBoolean(); }

    /** True once the boot has completed while online. */
    public static boolean bootDone() { return isOnline() && boot >= BOOT_TICKS; }

    /** Runs the boot sequence again without touching the switch (the gate's wake edge). */
    public static void replayBoot() { boot = 0; }

    /**
     * Flips the J switch. On the way on the boot restarts; on the way off battle mode ends. The
     * state changes before the cue, so hud_boot passes HudVoice's online check and hud_off its
     * offline one.
     */
    public static void toggle(Minecraft mc) {
        online = !online;
        if (online) {
            boot = 0;
            HudVoice.cue("hud_boot");
        } else {
            battle = false;
            HudVoice.cue("hud_off");
        }
    }

    /** Flips battle mode (the caller only calls it while online). */
    public static void toggleBattle(Minecraft mc) {
        battle = !battle;
        HudVoice.cue(battle ? "combat_on" : "combat_off");
    }

    /** Battle mode while online. */
    public static boolean isBattle() { return isOnline() && battle; }

    /** Shows the speech indicator for {@code ticks} ticks; a longer running one is kept. */
    public static void speak(int ticks) { speakTicks = Math.max(speakTicks, ticks); }

    /**
     * The first module tick: advances the boot, counts the speech down, refreshes the hostile
     * summary from Targeting's marks (this tick's Alerts reads it) and eases the battle blend.
     */
    public static void tick(Minecraft mc) {
        if (speakTicks > 0) speakTicks--;
        boolean on = isOnline();
        if (on && boot < BOOT_TICKS) {
            int step = bootStep.getAsInt();
            // A step of 0 or less boots at once; 2 halves the boot time.
            boot = step <= 0 ? BOOT_TICKS : Math.min(BOOT_TICKS, boot + step);
        }
        hostileCount = 0;
        nearest = Float.MAX_VALUE;
        LocalPlayer pl = mc.f_91074_;
        if (on && pl != null && mc.f_91073_ != null) {
            // Marks are the hostiles Targeting keeps plus a locked entity of any kind; only
            // monsters count here.
            for (LivingEntity e : Targeting.marksView()) {
                if (!(e instanceof Monster)) continue;
                hostileCount++;
                nearest = Math.min(nearest, e.m_20270_(pl));
            }
        }
        float want = isBattle() ? 1f : 0f;
        battleK += (want - battleK) * BattleStyle.RATE;
        if (Math.abs(want - battleK) < BattleStyle.SNAP) battleK = want;
    }

    /** The HUD owns the hotbar this frame; repeated calls in one frame are harmless. */
    public static void claimHotbar() { hotbarClaimed = true; }

    /** Whether the F3 debug screen is showing. */
    public static boolean debugScreenUp(Minecraft mc) { return mc.f_91066_.f_92063_; }

    /** Hostile marks at the last tick. */
    public static int hostiles() { return hostileCount; }

    /** Blocks to the nearest hostile mark at the last tick; MAX_VALUE with none. */
    public static float nearestHostile() { return nearest; }

    /** Tactician's smoothed threat score, 0 for an entity it did not score this tick. */
    public static float scoreOfSafe(LivingEntity e) {
        return e == null ? 0f : Math.max(0f, Tactician.scoreOf(e.m_19879_()));
    }

    /** The display name, upper-cased, for HUD text. */
    public static String entityName(Entity e) {
        return e == null ? "UNKNOWN" : e.m_7755_().getString().toUpperCase(Locale.ROOT);
    }

    // ==================== palette ====================

    /** The applied theme; apex until Theme.apply has run. */
    private static Theme.Def pal;
    /** Whether the theme swaps to its b-group while battle mode is on. */
    private static boolean battleTinted = false;

    /** Keeps the theme's colours. */
    public static void setPalette(Theme.Def d) { pal = d; }

    /** Marks the theme whose colours swap to the battle group in battle. */
    public static void setBattleTinted(boolean tinted) { battleTinted = tinted; }

    private static Theme.Def pal() { return pal != null ? pal : Theme.REGISTRY.get("apex"); }

    /** The b-group answers only for a battle-tinted theme in battle. */
    private static boolean bGroup() { return battleTinted && isBattle(); }

    public static int themeIce() { return bGroup() ? pal().bIce() : pal().ice(); }
    public static int themeIceG() { return bGroup() ? pal().bIceG() : pal().iceG(); }
    public static int themeHot() { return bGroup() ? pal().bHot() : pal().hot(); }
    public static int themeRed() { return bGroup() ? pal().bRed() : pal().red(); }
    public static int themeInk1() { return bGroup() ? pal().bInk1() : pal().ink1(); }
    public static int themeInk2() { return bGroup() ? pal().bInk2() : pal().ink2(); }
    public static int themeInk3() { return bGroup() ? pal().bInk3() : pal().ink3(); }

    /** The hot colour, opaque. */
    public static int hotColor() { return 0xFF000000 | themeHot(); }

    /** {r, g, b} in 0..1 of the ice, hot and ink3 colours; a new array on every call. */
    public static float[] iceF() { return rgbF(themeIce()); }
    public static float[] hotF() { return rgbF(themeHot()); }
    public static float[] ink3F() { return rgbF(themeInk3()); }

    /** The ice channels times the factors, each capped at 1. */
    public static float[] iceScaledF(float kr, float kg, float kb) {
        float[] f = iceF();
        f[0] = Math.min(1f, f[0] * kr);
        f[1] = Math.min(1f, f[1] * kg);
        f[2] = Math.min(1f, f[2] * kb);
        return f;
    }

    private static float[] rgbF(int argb) {
        return new float[] {((argb >> 16) & 255) / 255f, ((argb >> 8) & 255) / 255f, (argb & 255) / 255f};
    }

    // ==================== small helpers ====================

    /** Replaces the alpha byte: a is clamped to 0..1, e.g. 0.5 gives 0x80. */
    public static int withAlpha(int argb, float a) {
        int al = Math.round(Mth.m_14036_(a, 0f, 1f) * 255f);
        return (al << 24) | (argb & 0xFFFFFF);
    }

    /** 1 − (1 − t)³ with t clamped to 0..1. */
    public static float easeOutCubic(float t) {
        float x = 1f - Mth.m_14036_(t, 0f, 1f);
        return 1f - x * x * x;
    }

    /**
     * Scaled text with a drop shadow: translated to (x, y), scaled, shifted by the grit field,
     * shadow at (1,1) then the text. Alpha under 4 draws nothing.
     */
    public static void txt(GuiGraphics g, PoseStack ms, Font font, String s, float x, float y, int argb,
                           float scale) {
        if (s == null || s.isEmpty() || (argb >>> 24) < 4) return;
        ms.m_85836_();
        ms.m_252880_(x, y, 0f);
        ms.m_85841_(scale, scale, 1f);
        Grit.text(ms, 9f);
        // The 0x99 shadow fades with the text.
        HudTypography.draw(g, font, s, 1, 1, withAlpha(0, 0.6f * (argb >>> 24) / 255f), false);
        HudTypography.draw(g, font, s, 0, 0, argb, false);
        ms.m_85849_();
    }

    /** txt ending at xRight. */
    public static void rtxt(GuiGraphics g, PoseStack ms, Font font, String s, float xRight, float y, int argb,
                            float scale) {
        if (s == null) return;
        txt(g, ms, font, s, xRight - HudTypography.width(font, s) * scale, y, argb, scale);
    }

    /**
     * Letter-spaced label, one character at a time with a 2.2 advance; with centred set, x is the
     * label's centre.
     */
    public static void label(GuiGraphics g, PoseStack ms, Font font, String s, float x, float y, int argb,
                             float scale, boolean centred) {
        if (s == null || s.isEmpty() || (argb >>> 24) < 4) return;
        float w = 0f;
        for (int i = 0; i < s.length(); i++) w += HudTypography.widthPlain(font, String.valueOf(s.charAt(i))) + 2.2f;
        w = Math.max(0f, w - 2.2f);
        ms.m_85836_();
        ms.m_252880_(centred ? x - w * scale * 0.5f : x, y, 0f);
        ms.m_85841_(scale, scale, 1f);
        Grit.text(ms, 9f);
        float adv = 0f;
        for (int i = 0; i < s.length(); i++) {
            String c = String.valueOf(s.charAt(i));
            HudTypography.drawPlain(g, font, c, (int) adv, 0, argb, false);
            adv += HudTypography.widthPlain(font, c) + 2.2f;
        }
        ms.m_85849_();
    }

    // ==================== armour silhouette ====================

    /**
     * One armour-silhouette part per slot (0 HELM, 1 CHEST, 2 LEGS, 3 BOOTS), for
     * HoloPanelMesh.equipment. Each part is one or more closed polygons {x0,y0, x1,y1, …} in units
     * of the icon size, centred on the icon, y down, within −0.5..0.5.
     */
    static final float[][][] SIL_PARTS = {
        // Helm: a dome with the face opening cut up from the bottom edge.
        {{-0.36f, 0.30f, -0.40f, -0.05f, -0.30f, -0.30f, -0.12f, -0.42f, 0.12f, -0.42f, 0.30f, -0.30f,
          0.40f, -0.05f, 0.36f, 0.30f, 0.18f, 0.30f, 0.16f, 0.08f, -0.16f, 0.08f, -0.18f, 0.30f}},
        // Chestplate: shoulders, neck notch, short sleeves and the body.
        {{-0.42f, -0.38f, -0.16f, -0.42f, -0.08f, -0.30f, 0.08f, -0.30f, 0.16f, -0.42f, 0.42f, -0.38f,
          0.46f, 0.0f, 0.30f, 0.02f, 0.28f, 0.42f, -0.28f, 0.42f, -0.30f, 0.02f, -0.46f, 0.0f}},
        // Leggings: the waist band and two legs split from the crotch.
        {{-0.30f, -0.42f, 0.30f, -0.42f, 0.32f, 0.42f, 0.08f, 0.42f, 0.0f, -0.10f, -0.08f, 0.42f,
          -0.32f, 0.42f}},
        // Boots: a left and a right boot, toes outward.
        {{-0.42f, -0.30f, -0.16f, -0.30f, -0.16f, 0.12f, -0.06f, 0.20f, -0.06f, 0.36f, -0.42f, 0.36f},
         {0.16f, -0.30f, 0.42f, -0.30f, 0.42f, 0.36f, 0.06f, 0.36f, 0.06f, 0.20f, 0.16f, 0.12f}}
    };

    // ==================== values published by render ====================

    /** Horizontal slide of the side groups this frame: + moves the left group right. */
    private static float slide = 0f;
    /** Bottom and right edges of the readout block; bottom ≤ 0 when it was not drawn. */
    private static float teleBottom = -1f, teleRight = 0f;
    /** Battle ink and enemy ladder rectangles (x0, y0, x1, y1) and whether each was drawn. */
    private static final float[] BATTLE_RECT = new float[4], LADDER_RECT = new float[4];
    private static boolean battleDrawn = false, ladderDrawn = false;
    /** The magnifier's offset from its seat as drawn this frame: + right, + up; 0 when it was not drawn. */
    private static float magShift = 0f, magLift = 0f;

    public static float leftGroupSlide() { return slide; }
    public static float telemetryBottom() { return teleBottom; }
    public static float telemetryRight() { return teleRight; }
    public static float magnifyShift() { return magShift; }
    public static float magnifyLift() { return magLift; }

    /** Copies the battle ink rectangle drawn this frame; false when none was drawn. */
    public static boolean battleInk(float[] out) {
        if (!battleDrawn) return false;
        System.arraycopy(BATTLE_RECT, 0, out, 0, 4);
        return true;
    }

    /** Copies the enemy ladder rectangle drawn this frame; false when none was drawn. */
    public static boolean ladderInk(float[] out) {
        if (!ladderDrawn) return false;
        System.arraycopy(LADDER_RECT, 0, out, 0, 4);
        return true;
    }

    // ==================== the frame ====================

    /** Radar range in blocks: the scope's 92-unit disc spans this far. */
    private static final float RADAR_RANGE = 32f;
    /** Nearby players are listed within this many blocks. */
    private static final float CONTACT_RANGE = 64f;

    /** Scratch rectangle for HudPlace.rect. */
    private static final float[] RECT = new float[4];
    /** Eased camera yaw/pitch; the view lag is the live angle minus these. NaN until the first frame. */
    private static float lagYaw = Float.NaN, lagPitch = Float.NaN;
    private static long lagNs = 0L;

    /** Radar meshes, rebuilt once per game tick or when the theme or its colours change. */
    private static HoloPanelMesh.Mesh radarBody, radarRose;
    private static long radarKey = Long.MIN_VALUE;

    /**
     * Draws one HUD frame. Returns while offline, without player or level, with F3 or F1 up. The
     * hooks run first, then the modules in the order their comments need: Warn.collect before
     * every reader of Warn, Radalt before Gauges before StatusTiles, the readout block before
     * StatusTiles and CraftPanel, the battle ink and ladder before Warn.render, and grit last. The
     * grit field opened here is closed by the caller after Targeting has drawn.
     */
    public static void render(GuiGraphics g) {
        // The claim belongs to this frame only, so it is taken before any return.
        boolean claimed = hotbarClaimed;
        hotbarClaimed = false;
        // Nothing drawn yet this frame.
        slide = 0f;
        teleBottom = -1f;
        teleRight = 0f;
        battleDrawn = false;
        ladderDrawn = false;
        magShift = magLift = 0f;
        if (!isOnline()) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer pl = mc.f_91074_;
        if (pl == null || mc.f_91073_ == null || debugScreenUp(mc) || mc.f_91066_.f_92062_) return;

        HudConfig cfg = HudConfig.get();
        int sw = g.m_280182_(), sh = g.m_280206_();
        float u = sh / 540f * Mth.m_14036_(cfg.scale, 0.5f, 2.0f);
        float cx = sw / 2f, cy = sh / 2f;
        PoseStack ms = g.m_280168_();
        Font font = mc.f_91062_;
        String key = Signature.key();
        boolean scoped = Scope.active();
        boolean minimal = cfg.minimal;
        boolean friendly = FriendlyHud.active();
        float boot01 = Mth.m_14036_((boot + (boot < BOOT_TICKS ? mc.m_91296_() * Math.max(0, bootStep.getAsInt()) : 0f))
                / BOOT_TICKS, 0f, 1f);
        // Every module fades in with the boot.
        float a = easeOutCubic(boot01);
        float maxHp = Math.max(1f, pl.m_21233_());
        float hp01 = Mth.m_14036_(pl.m_21223_() / maxHp, 0f, 1f);

        // View lag: the camera angle minus an eased copy of it (0.12 s), in degrees.
        long now = System.nanoTime();
        float yaw = pl.m_146908_(), pitch = pl.m_146909_();
        if (Float.isNaN(lagYaw) || now - lagNs > 500_000_000L) { lagYaw = yaw; lagPitch = pitch; }
        float lk = 1f - (float) Math.exp(-Math.min(0.1f, (now - lagNs) / 1e9f) / 0.12f);
        lagNs = now;
        lagYaw += Mth.m_14177_(yaw - lagYaw) * lk;
        lagPitch += (pitch - lagPitch) * lk;
        float yawLag = Mth.m_14036_(Mth.m_14177_(yaw - lagYaw), -12f, 12f);
        float pitchLag = Mth.m_14036_(pitch - lagPitch, -12f, 12f);
        float lagDx = -yawLag * u, lagDy = pitchLag * u;

        // ---- per-frame hooks ----
        StateTint.frame(hp01, pl.isOnFire(), themeRed(), cfg.stateTint);
        Signature.frame(sw, sh, u);
        // The boot ceremony runs through stages 0..16 with the boot, then stands complete.
        Signature.STAGE_T = boot >= BOOT_TICKS ? 1000f : boot01 * 16f;
        Grit.frameBegin(mc, sw, sh);
        NanoCluster.healthArc(g, mc, pl, cx, cy, u, boot01);
        NanoCluster.prepare(g, mc, pl);
        Warn.collect(mc, pl);

        // ---- the friendly theme draws a complete HUD of its own ----
        if (friendly) FriendlyHud.render(g, ms, font, mc, pl, sw, sh, u, boot01, scoped, minimal, battleK);

        // In battle the side groups stand off outward, eased.
        slide = -BattleStyle.STAND_SLIDE * u * BattleStyle.ease(battleK);

        // ---- left group: vitals, held equipment, holo-map, structure model ----
        float va = a * vis(NanoPolicy.VITALS, key);
        // HudPlace.rect already holds the slide, so vitals draw without the pose shift.
        if (va > 0.02f && HudPlace.rect(HudLayout.Part.VITALS, sw, sh, RECT)) vitals(g, ms, font, pl, key, u, va);
        if (cfg.vitalsPanel && !minimal && Theme.on("armor")) {
            armorFace(g, ms, font, pl, slide, u, a * vis(NanoPolicy.ARMOR_WIRE, key));
        }
        boolean mapAlive = cfg.holoMap && !minimal && Theme.on("holomap");
        float share = HeldEquipmentPanel.claim(pl, mapAlive);
        ms.m_85836_();
        ms.m_252880_(slide, 0f, 0f);
        HeldEquipmentPanel.render(g, mc, pl, u, a * share * vis(NanoPolicy.HELD_EQUIPMENT, key), lagDx, lagDy);
        // The map takes what the panel leaves of the shared seat.
        if (mapAlive) HoloMap.render(g, mc, mc.m_91296_(), HeldEquipmentPanel.mapShare());
        if (Theme.on("structscan")) StructScan.render(g, mc, u, a * vis(NanoPolicy.STRUCT_SCAN, key));
        ms.m_85849_();

        // ---- right group: systems cluster, radar, kill feed, nearby players ----
        if (cfg.systemPanel && (!friendly || FriendlyHud.keep(NanoPolicy.SYSTEMS) > 0f)) {
            SystemsCluster.render(g, mc, pl, u, a, Theme.on("armor") ? a : 0f, minimal, -slide, 0f,
                    yawLag, pitchLag);
        }
        boolean radarOn = cfg.radar && !minimal && HudPlace.rect(HudLayout.Part.RADAR, sw, sh, RECT);
        float ra = a * vis(NanoPolicy.RADAR, key);
        if (radarOn && ra > 0.02f) radar(g, mc, pl, key, cfg.radarNorthUp, RECT, ra);
        if (cfg.killFeed && !minimal && Theme.on("feed")) {
            // Right-aligned at the top-right corner, left of the radar while it shows.
            float xr = sw - 8f * u - (cfg.radar && Theme.on("radar")
                    ? (HudLayout.of(key).radarRight() + HudLayout.of(key).radarR() + 6f) * u : 0f);
            killFeed(g, ms, font, xr, 8f * u, u, a * vis(NanoPolicy.FEED, key));
        }
        if (FairPlay.allow(cfg.playerList) && !minimal && Theme.on("contacts")) {
            contacts(g, ms, font, mc, pl, sw - 8f * u, 132f * u, u, a * vis(NanoPolicy.CONTACTS, key));
        }

        // ---- readout block (top left): session and server performance ----
        if (cfg.perfPanel && !minimal) perf(g, ms, font, 8f * u, 8f * u, u, a * vis(NanoPolicy.TELEMETRY, key));

        // ---- centre ----
        LivingEntity tgt = Targeting.locked(mc);
        if (!friendly && !scoped && !"none".equals(cfg.crosshair)) {
            if ("dot".equals(cfg.crosshair)) {
                HudDraw.fillDot(g, (int) cx - 1, (int) cy - 1, (int) cx + 1, (int) cy + 1, withAlpha(themeIce(), a));
            } else {
                ThemedReticle.render(g, key, cx, cy, u, a, tgt != null, tgt != null && pl.m_20270_(tgt) <= 3f,
                        themeIce(), themeHot());
            }
        }
        DamageArc.render(g, cx, cy, u, a);
        ScanLayer.render(g, ms, font, mc, pl, tgt, cx, cy, sh, u, a);
        if (scoped) scope(g, ms, font, cx, cy, u, a);
        if (tgt != null && !scoped && !minimal)
            magnifier(g, ms, font, mc, tgt, key, cx, cy, u, lagDx, lagDy, a * vis(NanoPolicy.MAGNIFY, key));
        oreInset(g, ms, font, mc, key, cx, cy, u, a * vis(NanoPolicy.ORE_SCAN, key));
        if (cfg.heldStock && !scoped) heldStock(g, ms, font, pl, cx, cy, u, a * vis(NanoPolicy.HELD_STOCK, key));
        if (cfg.bowCharge && !scoped) bowCharge(g, ms, font, pl, cx, cy, u, a);
        if (cfg.attackMeter && !scoped) attackMeter(g, pl, cx, cy, u, a);
        if (!scoped && Awareness.inspectTitle() != null) {
            // The inspect readout, in the band Targeting keeps its plates out of.
            float ia = a * vis(NanoPolicy.INSPECT, key);
            label(g, ms, font, Awareness.inspectTitle(), cx - 152f * u, cy + 41f * u, withAlpha(themeIce(), ia),
                    0.6f * u, false);
            txt(g, ms, font, Awareness.inspectSub(), cx - 152f * u, cy + 53f * u, withAlpha(themeInk2(), ia),
                    0.55f * u);
        }
        CautionStage.render(g, ms, font, mc, pl, cx, cy, u);

        // ---- instruments: Radalt publishes GROUND_BOX for Gauges, Gauges its row for the tiles ----
        Radalt.render(g, ms, font, mc, cx, cy, u);
        Gauges.render(g, ms, font, mc, pl, cx, cy, u, scoped);
        StatusTiles.render(g, ms, font, pl, sw, sh, u, !scoped);
        CraftPanel.render(g, ms, font, mc, u, scoped);

        // ---- battle ink and enemy ladder, published for Warn ----
        if (battleK > 0.01f && (!friendly || FriendlyHud.keep(NanoPolicy.BATTLE_LAYER) > 0f)) {
            battleLayer(g, ms, font, pl, cx, cy, u, a * vis(NanoPolicy.BATTLE_LAYER, key));
        }
        if (speakTicks > 0) voice(g, cx, u, a);

        Warn.render(g, ms, font, cx, cy, sw, sh, u);
        if (claimed) HoloHotbar.render(g, mc, pl, sw, sh, u, lagDx, lagDy);
        if (cfg.lowHealthVignette) Grit.draw(g, mc, a);
    }

    /**
     * How much of an element shows: the friendly theme keeps or hides it, the generative (nano)
     * theme eases it by NanoPolicy; 1 otherwise.
     */
    private static float vis(int element, String key) {
        float k = FriendlyHud.active() ? FriendlyHud.keep(element) : 1f;
        return NanoPolicy.generative(key) ? k * NanoPolicy.alpha(element) : k;
    }

    /**
     * Vitals in the rectangle HudPlace gives: three bars (health, armour, food) with the air strip
     * above them while under water, or VitalsMesh's rings with the value column beside them.
     */
    private static void vitals(GuiGraphics g, PoseStack ms, Font font, LocalPlayer pl, String key, float u, float a) {
        float hp = Mth.m_14036_(pl.m_21223_() / Math.max(1f, pl.m_21233_()), 0f, 1f);
        float ar = Mth.m_14036_(pl.m_21230_() / 20f, 0f, 1f);
        int food = pl.m_36324_().m_38702_();
        float fd = Mth.m_14036_(food / 20f, 0f, 1f);
        int maxAir = pl.m_6062_();
        float air = maxAir > 0 ? Mth.m_14036_(pl.m_20146_() / (float) maxAir, 0f, 1f) : 1f;
        float clock = pl.f_19797_ + Minecraft.m_91087_().m_91296_();
        int ice = themeIce(), muted = themeInk3(), rim = themeIceG(), warn = themeHot(), crit = themeRed();
        float pulse = VitalsMesh.pulse(hp < VitalStyle.HP_WARN || fd < VitalStyle.FOOD_WARN, clock);
        OmegaMesh.Style flat = new OmegaMesh.Style(0f, 0f, 0f, 1, 0, 0f, false, false, "");
        float x0 = RECT[0], y0 = RECT[1], x1 = RECT[2], y1 = RECT[3];
        String[] tags = {"HP", "ARMOUR", "FOOD"};
        String[] vals = {String.format(Locale.ROOT, "%.0f", pl.m_21223_()), String.valueOf(pl.m_21230_()),
                String.valueOf(food)};
        float[] fill = {hp, ar, fd};
        boolean[] low = {hp < VitalStyle.HP_WARN, false, fd < VitalStyle.FOOD_WARN};
        if (HudConfig.get().vitalsBars) {
            float pitch = (y1 - y0) / 3f;
            for (int i = 0; i < 3; i++) {
                float ry = y0 + pitch * i;
                float ka = low[i] ? a * pulse : a;
                label(g, ms, font, tags[i], x0, ry,
                        withAlpha(muted, a * VitalStyle.TAG_A), VitalStyle.labelScale(u) * 0.9f, false);
                rtxt(g, ms, font, vals[i], x1, ry, withAlpha(low[i] ? crit : ice, ka), 0.7f * u);
                int by = (int) (ry + pitch * 0.62f), bh = Math.max(1, Math.round(2.4f * u));
                HudDraw.fillLine(g, (int) x0, by, (int) x1, by + bh, withAlpha(muted, a * VitalStyle.TRACK_A * 0.6f));
                if (fill[i] > 0.001f)
                    HudDraw.fillLine(g, (int) x0, by, (int) (x0 + (x1 - x0) * fill[i]), by + bh,
                            withAlpha(low[i] ? crit : (i == 1 ? rim : ice), ka * VitalStyle.FILL_A));
            }
            if (VitalStyle.AIR_BAR && air < 1f) {
                float s = (x1 - x0) / VitalsMesh.airStripWidth();
                HoloPanelRenderer.draw(g, VitalsMesh.airStrip(key, air, VitalsMesh.pulse(air < VitalStyle.AIR_WARN, clock),
                        ice, muted, rim, warn, crit), a, new OmegaMesh.View(x0, y0 - VitalStyle.AIR_BAR_DY * u, s, flat, 0f, 0f));
            }
            return;
        }
        // Rings about the anchor, turned with the tilted band; the value column sits right of them.
        float rcx = (x0 + x1) * 0.5f, rcy = (y0 + y1) * 0.5f;
        HoloPanelRenderer.draw(g, VitalsMesh.build(key, hp, ar, fd, pulse, ice, muted, rim, warn, crit), a,
                new OmegaMesh.View(rcx, rcy, 0.5f * u, flat, 0.2f, 0f));
        float tx = rcx + VitalStyle.COL_X * 0.5f * u, ty = rcy - VitalStyle.COL_DY * 0.5f * u;
        float row = VitalStyle.rowPitch(u) * 0.7f;
        for (int i = 0; i < 3; i++) {
            label(g, ms, font, tags[i], tx, ty + row * i, withAlpha(muted, a * VitalStyle.TAG_A),
                    VitalStyle.labelScale(u) * 0.9f, false);
            txt(g, ms, font, vals[i], tx + VitalStyle.TAG_DX * u, ty + row * i,
                    withAlpha(low[i] ? crit : ice, low[i] ? a * pulse : a), 0.7f * u);
        }
        if (VitalStyle.AIR_BAR && air < 1f) {
            HoloPanelRenderer.draw(g, VitalsMesh.airStrip(key, air, VitalsMesh.pulse(air < VitalStyle.AIR_WARN, clock),
                    ice, muted, rim, warn, crit), a, new OmegaMesh.View(tx, ty + row * 3f, 0.5f * u, flat, 0f, 0f));
        }
    }

    /**
     * The armour face in ArmorFace.ACTIVE's form about ArmorFace's origin (x is the left group's
     * slide), from the four armour slots' durability: the title above, the form, and the reading
     * column right of it. The reactor and tile forms add the sweep; in draft, Signature's fault
     * panel for the worst slot sits as far below the origin as the title sits above it.
     */
    private static void armorFace(GuiGraphics g, PoseStack ms, Font font, LocalPlayer pl, float x, float u, float a) {
        if (a < 0.02f) return;
        ArmorFace.Face form = ArmorFace.ACTIVE;
        float ox = x + ArmorFace.ORIGIN_X * u, oy = ArmorFace.ORIGIN_Y * u;
        float clock = pl.f_19797_ + Minecraft.m_91087_().m_91296_();
        int ice = themeIce(), muted = themeInk3(), hot = themeHot(), red = themeRed();
        label(g, ms, font, "ARMOUR INTEGRITY", ox + ArmorFace.TITLE_DX * u, oy + ArmorFace.TITLE_DY * u,
                withAlpha(muted, a), ArmorFace.TITLE_SCALE * u, false);
        float[] pct = new float[4];
        for (int i = 0; i < 4; i++) {
            float f = pct[i] = SystemsCluster.durability(pl.m_6844_(SystemsCluster.ARMOUR_SLOTS[i]));
            int col = f < 0f ? muted : f < ArmorFace.CRIT ? red : f < ArmorFace.WARN ? hot : ice;
            float ka = a * (f < 0f ? ArmorFace.EMPTY_A : f < ArmorFace.WARN ? ArmorFace.WARN_A : ArmorFace.OK_A);
            float rx = ox + ArmorFace.READ_X * u, ry = oy + (ArmorFace.READ_Y0 + ArmorFace.READ_DY * i) * u;
            label(g, ms, font, SystemsCluster.armourName(i), rx, ry, withAlpha(ice, a * ArmorFace.READ_LEAD_A),
                    ArmorFace.READ_NAME_SCALE * u, false);
            txt(g, ms, font, f < 0f ? "\u2014" : Math.round(f * 100f) + "%", rx,
                    ry + 9f * ArmorFace.READ_NAME_SCALE * u, withAlpha(col, ka), ArmorFace.READ_VALUE_SCALE * u);
            if (form == ArmorFace.Face.SILHOUETTE) {
                // The parts stack into a figure centred on the origin, one row pitch each.
                DraftGlass.equipment(g, i, ox, oy + (i - 1.5f) * ArmorFace.READ_DY * u, ArmorFace.READ_DY * u, col, ka);
            } else if (form == ArmorFace.Face.TILES) {
                // The slot's quadrant runs between its two diagonal gaps: the track, the lit band and
                // one pip per quarter reached.
                float s0 = ArmorFace.TILE_GAP_DEG[ArmorFace.TILE_SLOT_SECTOR[i]] - 90f + ArmorFace.TILE_GAP_W * 0.5f;
                float sp = 90f - ArmorFace.TILE_GAP_W;
                HudDraw.arc(g, ox, oy, ArmorFace.TILE_TRACK_R0 * u, ArmorFace.TILE_TRACK_R1 * u, s0, s0 + sp,
                        withAlpha(muted, a * ArmorFace.TRACK_A * (f < 0f ? ArmorFace.EMPTY_A : 1f)));
                HudDraw.arc(g, ox, oy, ArmorFace.TILE_R0 * u, ArmorFace.TILE_R1 * u, s0, s0 + sp * f,
                        withAlpha(col, ka));
                for (int k = 0; k < Math.round(f * 4f); k++) {
                    float q0 = s0 + sp * (k + 0.25f) / 4f;
                    HudDraw.arc(g, ox, oy, ArmorFace.TILE_QTR_R0 * u, ArmorFace.TILE_QTR_R1 * u, q0, q0 + sp / 8f,
                            withAlpha(col, a * ArmorFace.TILE_QTR_A));
                }
            }
        }
        if (form == ArmorFace.Face.REACTOR) DraftGlass.reactor(g, ox, oy, u, pct, muted, ice, hot, red, a);
        if (form == ArmorFace.Face.TILES) {
            // The centre octagon with the armour points.
            float[] oct = new float[16];
            for (int k = 0; k < 8; k++) {
                oct[2 * k] = ox + Mth.m_14089_((float) Math.toRadians(45f * k + 22.5f)) * ArmorFace.TILE_OCT_R * u;
                oct[2 * k + 1] = oy + Mth.m_14031_((float) Math.toRadians(45f * k + 22.5f)) * ArmorFace.TILE_OCT_R * u;
            }
            HudDraw.polyOutline(g, oct, ArmorFace.TILE_OCT_W * u, withAlpha(ice, a * ArmorFace.OK_A));
            label(g, ms, font, "ARM", ox, oy + ArmorFace.TILE_OCT_LABEL_DY * u, withAlpha(muted, a),
                    ArmorFace.TILE_OCT_LABEL_SCALE * u, true);
            label(g, ms, font, String.valueOf(pl.m_21230_()), ox, oy + ArmorFace.TILE_OCT_VALUE_DY * u,
                    withAlpha(ice, a), ArmorFace.TILE_OCT_VALUE_SCALE * u, true);
        }
        if (form != ArmorFace.Face.SILHOUETTE) {
            boolean r = form == ArmorFace.Face.REACTOR;
            float sweep = 360f * (clock % ArmorFace.SWEEP_PERIOD) / ArmorFace.SWEEP_PERIOD;
            HudDraw.arc(g, ox, oy, (r ? ArmorFace.REACTOR_SWEEP_R0 : ArmorFace.TILE_SWEEP_R0) * u,
                    (r ? ArmorFace.REACTOR_SWEEP_R1 : ArmorFace.TILE_SWEEP_R1) * u, sweep,
                    sweep + ArmorFace.REACTOR_SWEEP_DEG, withAlpha(ice, a * ArmorFace.SWEEP_A));
        }
        int worst = Signature.worstFault(pct);
        if (worst >= 0) Signature.fault(g, ms, font, ox + ArmorFace.TITLE_DX * u, oy - ArmorFace.TITLE_DY * u, u, a,
                worst, pct[worst], VitalsMesh.pulse(true, clock));
    }

    /**
     * The contact scope in the radar rectangle: RadarMesh's body with the living entities within
     * RADAR_RANGE that FairPlay lets the player see, and its rose turned with the heading
     * (north-up keeps north at the top and turns the view cone instead).
     */
    private static void radar(GuiGraphics g, Minecraft mc, LocalPlayer pl, String key, boolean northUp, float[] r,
                              float a) {
        float yaw = pl.m_146908_();
        long k = mc.f_91073_.m_46467_();
        k = k * 31 + key.hashCode();
        k = k * 31 + themeIce();
        k = k * 31 + themeHot();
        k = k * 31 + (northUp ? 1 : 0);
        k = k * 31 + Math.round(yaw);
        if (radarBody == null || k != radarKey) {
            radarKey = k;
            java.util.List<LivingEntity> near = mc.f_91073_.m_6443_(LivingEntity.class,
                    pl.m_20191_().m_82400_(RADAR_RANGE), e -> e != pl && e.m_6084_() && FairPlay.seen(e));
            float[] contacts = new float[near.size() * 4];
            float yr = yaw * 0.017453292f;
            float s = 92f / RADAR_RANGE;
            int n = 0;
            for (LivingEntity e : near) {
                float dx = (float) (e.m_20185_() - pl.m_20185_()), dz = (float) (e.m_20189_() - pl.m_20189_());
                // North-up: east right, south down. Heading-up: the facing points up.
                float x = northUp ? dx : -dx * Mth.m_14089_(yr) - dz * Mth.m_14031_(yr);
                float y = northUp ? dz : dx * Mth.m_14031_(yr) - dz * Mth.m_14089_(yr);
                x *= s;
                y *= s;
                contacts[n++] = x;
                contacts[n++] = y;
                contacts[n++] = e instanceof Monster ? 1f : 0f;
                contacts[n++] = x * x + y * y > 92f * 92f ? 1f : 0f;
            }
            float halfCone = Attitude.fovDeg() * 0.5f;
            radarBody = RadarMesh.body(key, halfCone, northUp ? yaw + 180f : 0f, contacts, Tactician.threatLevel(),
                    themeIce(), themeInk3(), themeIceG(), themeHot(), themeRed());
            radarRose = RadarMesh.rose(key, northUp ? 0f : 180f - yaw, themeIce(), themeInk3(), themeHot());
        }
        float rcx = (r[0] + r[2]) * 0.5f, rcy = (r[1] + r[3]) * 0.5f;
        // The mesh reaches about 124 units; it is scaled so that reaches the rectangle's radius.
        float ru = (r[2] - r[0]) * 0.5f / 124f;
        OmegaMesh.View view = new OmegaMesh.View(rcx, rcy, ru,
                new OmegaMesh.Style(0f, 0f, 0f, 1, 0, 0f, false, false, ""), -0.2f, 0f);
        HoloPanelRenderer.draw(g, radarBody, a, view);
        HoloPanelRenderer.draw(g, radarRose, a, view);
    }

    /** The kill feed, newest on top, right-aligned at xr; each line fades over its last 40 ticks. */
    private static void killFeed(GuiGraphics g, PoseStack ms, Font font, float xr, float y, float u, float a) {
        if (a < 0.02f) return;
        int shown = 0;
        for (java.util.Iterator<Awareness.Feed> it = Awareness.feed().descendingIterator(); it.hasNext() && shown < 5;
                shown++) {
            Awareness.Feed f = it.next();
            float fa = a * Mth.m_14036_((Awareness.FEED_LIFE - f.age) / 40f, 0f, 1f);
            rtxt(g, ms, font, f.text, xr, y + shown * 9f * u, withAlpha(f.color, fa), 0.7f * u);
        }
    }

    /** Players within CONTACT_RANGE: name, distance and bearing relative to the facing. */
    private static void contacts(GuiGraphics g, PoseStack ms, Font font, Minecraft mc, LocalPlayer pl, float xr,
                                 float y, float u, float a) {
        if (a < 0.02f) return;
        int n = 0;
        for (AbstractClientPlayer o : mc.f_91073_.m_6907_()) {
            if (o == pl || n >= 6) continue;
            float d = o.m_20270_(pl);
            if (d > CONTACT_RANGE) continue;
            if (n == 0) label(g, ms, font, "CONTACTS", xr - 60f * u, y, withAlpha(themeInk3(), a), 0.55f * u, false);
            double bearing = Math.toDegrees(Math.atan2(-(o.m_20185_() - pl.m_20185_()), o.m_20189_() - pl.m_20189_()));
            float rel = Mth.m_14177_((float) bearing - pl.m_146908_());
            rtxt(g, ms, font, String.format(Locale.ROOT, "%s  %.0fM  %+.0f\u00b0", entityName(o), d, rel),
                    xr, y + (n + 1) * 9f * u, withAlpha(themeIce(), a), 0.65f * u);
            n++;
        }
    }

    /** The readout block: server TPS and the session tally. Published as the telemetry block. */
    private static void perf(GuiGraphics g, PoseStack ms, Font font, float x, float y, float u, float a) {
        if (a < 0.02f) return;
        String[] rows = {
            String.format(Locale.ROOT, "TPS %.1f", Awareness.tps()),
            "K/D " + Awareness.kills + "/" + Awareness.deaths,
            String.format(Locale.ROOT, "DMG +%.1f / -%.1f", Awareness.dmgDealt, Awareness.dmgTaken)
        };
        label(g, ms, font, "PERF", x, y, withAlpha(themeInk3(), a), 0.55f * u, false);
        float right = x;
        for (int i = 0; i < rows.length; i++) {
            txt(g, ms, font, rows[i], x, y + (i + 1) * 9f * u, withAlpha(i == 0 && Awareness.tps() < 15f
                    ? themeHot() : themeInk1(), a), 0.7f * u);
            right = Math.max(right, x + HudTypography.width(font, rows[i]) * 0.7f * u);
        }
        teleBottom = y + (rows.length + 1) * 9f * u;
        teleRight = right;
    }

    /** The held stack's count, or its durability for gear, right of and below the crosshair. */
    private static void heldStock(GuiGraphics g, PoseStack ms, Font font, LocalPlayer pl, float cx, float cy,
                                  float u, float a) {
        ItemStack st = pl.m_21205_();
        if (st.m_41619_() || a < 0.02f) return;
        String amount = st.m_41763_()
                ? Math.round(100f * (1f - (float) st.m_41773_() / st.m_41776_())) + "%"
                : "\u00d7" + st.m_41613_();
        txt(g, ms, font, amount, cx + 14f * u, cy + 20f * u, withAlpha(themeIce(), a), 0.8f * u);
        txt(g, ms, font, st.m_41786_().getString(), cx + 14f * u, cy + 29f * u, withAlpha(themeInk3(), a), 0.5f * u);
    }

    /**
     * While a bow is drawn: the draw bar and percentage, then Ballistics' range, drop and flight
     * time (and the entity in the path) when its arc is on.
     */
    private static void bowCharge(GuiGraphics g, PoseStack ms, Font font, LocalPlayer pl, float cx, float cy,
                                  float u, float a) {
        ItemStack use = pl.m_21211_();
        if (!pl.m_6117_() || use.m_41619_() || use.m_41780_() != UseAnim.BOW) return;
        float pull = BowItem.m_40661_(pl.m_21252_());
        float x0 = cx - 96f * u, x1 = cx - 14f * u, y = cy + 20f * u;
        int col = pull >= 1f ? themeHot() : themeIce();
        txt(g, ms, font, "DRAW " + Math.round(pull * 100f) + "%", x0, y, withAlpha(col, a), 0.6f * u);
        int by = (int) (y + 7f * u), bh = Math.max(1, Math.round(1.6f * u));
        HudDraw.fillLine(g, (int) x0, by, (int) x1, by + bh, withAlpha(themeInk3(), a * 0.5f));
        HudDraw.fillLine(g, (int) x0, by, (int) (x0 + (x1 - x0) * Mth.m_14036_(pull, 0f, 1f)), by + bh, withAlpha(col, a));
        if (Ballistics.isActive()) {
            String line = String.format(Locale.ROOT, "%.0fM  DROP %.1f  %.1fS", Ballistics.range(), Ballistics.drop(),
                    Ballistics.flightSec());
            txt(g, ms, font, line, x0, y + 11f * u, withAlpha(themeInk2(), a), 0.5f * u);
            if (Ballistics.hitEntity() != null)
                txt(g, ms, font, entityName(Ballistics.hitEntity()), x0, y + 18f * u, withAlpha(themeHot(), a), 0.5f * u);
        }
    }

    /** The attack cooldown under the crosshair while it recharges. */
    private static void attackMeter(GuiGraphics g, LocalPlayer pl, float cx, float cy, float u, float a) {
        float k = pl.m_36403_(0f);
        if (k >= 1f) return;
        int y = (int) (cy + 11f * u), h = Math.max(1, Math.round(1.4f * u));
        int x0 = (int) (cx - 10f * u), x1 = (int) (cx + 10f * u);
        HudDraw.fillLine(g, x0, y, x1, y + h, withAlpha(themeInk3(), a * 0.45f));
        HudDraw.fillLine(g, x0, y, (int) (x0 + (x1 - x0) * k), y + h, withAlpha(themeIce(), a * 0.9f));
    }

    /**
     * While scoped: the lens chrome, faded in with Scope.openness, and the readouts right of and
     * below the centre, each only while its reading is set (magnification, sighted block, sighted
     * target).
     */
    private static void scope(GuiGraphics g, PoseStack ms, Font font, float cx, float cy, float u, float a) {
        float r = 120f * u, ca = a * Scope.openness(), x = cx + 30f * u, y = cy + 30f * u, s = 0.6f * u;
        HudDraw.arcGlow(g, cx, cy, r, 0f, 360f, withAlpha(themeIceG(), ca * 0.3f), withAlpha(themeIce(), ca * 0.8f));
        HudDraw.ticksRing(g, cx, cy, r - 7f * u, r - 2f * u, 72, withAlpha(themeInk3(), ca));
        HudDraw.ticksRing(g, cx, cy, 6f * u, 18f * u, 4, withAlpha(themeIce(), ca));
        if (Scope.levelIndex() > 0) {
            txt(g, ms, font, String.format(Locale.ROOT, "\u00d7%.0f", Scope.magnification()), x, y,
                    withAlpha(themeIce(), a), s);
            y += 10f * u;
        }
        if (Scope.rangeDist() >= 0) {
            txt(g, ms, font, Scope.rangeName().toUpperCase(Locale.ROOT), x, y, withAlpha(themeInk1(), a), s);
            txt(g, ms, font, String.format(Locale.ROOT, "%.1fM  %d %d %d", Scope.rangeDist(), Scope.blockX(),
                    Scope.blockY(), Scope.blockZ()), x, y + 8f * u, withAlpha(themeInk2(), a), s);
            y += 18f * u;
        }
        if (Scope.tgtKind() != 0) {
            txt(g, ms, font, Scope.tgtName(), x, y, withAlpha(Scope.tgtKind() == 2 ? themeHot() : themeIce(), a), s);
            txt(g, ms, font, String.format(Locale.ROOT, "%.1fM  HP %.0f/%.0f", Scope.tgtDist(), Scope.tgtHp(),
                    Scope.tgtHpMax()), x, y + 8f * u, withAlpha(themeInk2(), a), s);
        }
    }

    /**
     * The locked target's magnifier at the seat Targeting keeps clear (TargetCalloutMesh.keepOut:
     * the 62u face about cx−80u, cy−95u, the line box from cx−104u below it), the entity six tenths
     * of the face high, moved with the view lag; the offset is published as magnifyShift/magnifyLift.
     */
    private static void magnifier(GuiGraphics g, PoseStack ms, Font font, Minecraft mc, LivingEntity tgt, String key,
                                  float cx, float cy, float u, float dx, float dy, float a) {
        if (a < 0.02f) return;
        magShift = dx;
        magLift = -dy;
        boolean hostile = tgt instanceof Monster;
        bezel(g, mc, key, ScanBezelMesh.KIND_LOCK, hostile ? 1 : 0, cx - 80f * u + dx, cy - 95f * u + dy, 31f * u, a);
        EntityHologram.render(g, tgt, cx - 80f * u + dx, cy - 95f * u + dy, 62f * u * 0.6f, themeIce(), a, 0f);
        txt(g, ms, font, Targeting.magLine(mc, tgt), cx - 104f * u + dx, cy - 54f * u + dy,
                withAlpha(hostile ? themeHot() : themeIce(), a), 0.66f * u);
    }

    /**
     * The nearest ore's inset at the seat Targeting keeps clear (the 52u face about cx+92u, cy−92u,
     * the line box from cx+58u below it) while Targeting.oreLine shows, the item six tenths of the face
     * wide; rank 4 and up lights the bezel.
     */
    private static void oreInset(GuiGraphics g, PoseStack ms, Font font, Minecraft mc, String key, float cx, float cy,
                                 float u, float a) {
        String line = Targeting.oreLine(mc);
        int[] o = OreScan.nearest();
        if (line == null || o == null || a < 0.02f) return;
        bezel(g, mc, key, ScanBezelMesh.KIND_ORE, o[4] >= 4 ? 1 : 0, cx + 92f * u, cy - 92f * u, 26f * u, a);
        ItemHologram.render(g, new ItemStack(mc.f_91073_.m_8055_(new BlockPos(o[0], o[1], o[2])).m_60734_().m_5456_()),
                cx + 92f * u, cy - 92f * u, 52f * u * 0.6f, o[3], a);
        txt(g, ms, font, line, cx + 58f * u, cy - 54f * u, withAlpha(themeIce(), a), 0.68f * u);
    }

    /**
     * A flat ScanBezelMesh about (x, y) whose outer reach (about 110 units, ×0.9 at the view's
     * depth) meets the face's half-width; the sweep turns once every 2 s.
     */
    private static void bezel(GuiGraphics g, Minecraft mc, String key, int kind, int severity, float x, float y,
                              float half, float a) {
        float sweep = (mc.f_91074_.f_19797_ + mc.m_91296_()) / 40f;
        HoloPanelRenderer.draw(g, ScanBezelMesh.build(key, kind, sweep, severity, themeIce(), themeInk3(), themeIceG(),
                themeHot(), themeRed()), a, new OmegaMesh.View(x, y, half / 100f,
                new OmegaMesh.Style(0f, 0f, 0f, 1, 0, 0f, false, false, ""), 0f, 0f));
    }

    /**
     * The battle layer: the COMBAT ink slid in from the right under the top strip, and the enemy
     * ladder (the hostile marks, nearest first) slid in from the left of centre. Both rectangles
     * are published for Warn.
     */
    private static void battleLayer(GuiGraphics g, PoseStack ms, Font font, LocalPlayer pl, float cx, float cy,
                                    float u, float a) {
        if (a < 0.02f) return;
        float e = BattleStyle.ease(battleK);
        float ba = a * e;
        int hot = themeHot(), red = themeRed();
        // Battle ink.
        float bx = cx + BattleStyle.ENTER_RIGHT * u * (1f - e);
        float by = 30f * u;
        String sub = "HOSTILES " + hostileCount + " \u00b7 THREAT " + Tactician.threatLevel();
        float w = Math.max(70f * u, HudTypography.width(font, sub) * 0.6f * u + 12f * u);
        HudDraw.fillLine(g, (int) (bx - w * 0.5f), (int) by, (int) (bx + w * 0.5f), (int) by + Math.max(1, (int) u),
                withAlpha(red, ba * 0.8f));
        label(g, ms, font, "COMBAT", bx, by + 3f * u, withAlpha(red, ba), 0.75f * u, true);
        txt(g, ms, font, sub, bx - HudTypography.width(font, sub) * 0.3f * u, by + 12f * u, withAlpha(hot, ba), 0.6f * u);
        BATTLE_RECT[0] = bx - w * 0.5f;
        BATTLE_RECT[1] = by;
        BATTLE_RECT[2] = bx + w * 0.5f;
        BATTLE_RECT[3] = by + 19f * u;
        battleDrawn = true;
        // Enemy ladder.
        float lx = cx + 60f * u - BattleStyle.ENTER_LEFT * u * (1f - e);
        float ly = cy - 40f * u;
        int n = 0;
        float right = lx;
        for (LivingEntity m : Targeting.marksView()) {
            if (!(m instanceof Monster) || n >= 5) continue;
            String row = String.format(Locale.ROOT, "%s %.0fM", entityName(m), m.m_20270_(pl));
            float ry = ly + n * 8f * u;
            HudDraw.fillLine(g, (int) lx, (int) ry, (int) lx + Math.max(1, (int) u), (int) (ry + 6f * u),
                    withAlpha(scoreOfSafe(m) >= 45f ? red : hot, ba));
            txt(g, ms, font, row, lx + 4f * u, ry, withAlpha(themeInk1(), ba), 0.55f * u);
            right = Math.max(right, lx + 4f * u + HudTypography.width(font, row) * 0.55f * u);
            n++;
        }
        if (n > 0) {
            LADDER_RECT[0] = lx;
            LADDER_RECT[1] = ly;
            LADDER_RECT[2] = right;
            LADDER_RECT[3] = ly + n * 8f * u;
            ladderDrawn = true;
        }
    }

    /** The speech indicator: five bars at the top centre, under the battle ink, while a reply is spoken. */
    private static void voice(GuiGraphics g, float cx, float u, float a) {
        float t = (System.nanoTime() % 6_283_000_000L) / 1e9f;
        int ice = themeIce();
        for (int i = 0; i < 5; i++) {
            float h = (2f + 5f * Math.abs(Mth.m_14031_(t * 9f + i * 1.3f))) * u;
            int x = (int) (cx + (i - 2) * 4f * u);
            HudDraw.fillLine(g, x, (int) (62f * u - h), x + Math.max(1, (int) (1.6f * u)), (int) (62f * u),
                    withAlpha(ice, a * 0.85f));
        }
    }
}
