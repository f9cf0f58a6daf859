// Stand-in for Minecraft 1.20.1's client entry point (net.minecraft.client.main.Main): the stand-in game. Forge's part
// loads the mod (net.minecraftforge.fml.ModLoader); the game's part plays the world and the user from lines read from
// standard input or a file named as argument, '#' starting a comment. No physics, no lighting engine, no drawing:
// things move only when a line says so, and a frame counts vertices and keeps the strings drawn.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Runs a world from script lines instead of the game's loop. main reads --gameDir, makes the
 * config folder, joins a singleplayer world and then loads the mod. After that it hands each line
 * to run and prints the open screen whenever it changes. run edits the shared Minecraft instance
 * and level directly, or posts Forge events on the shared bus. tick and frame post the client
 * tick, FOV, level-stage and overlay events in a fixed order, with pick refreshing the crosshair
 * hit before each.
 */
public final class Main {
    private static final IEventBus BUS = MinecraftForge.EVENT_BUS;
    private static final Map<String, Team> TEAMS = new HashMap<>();
    private static final Map<String, Integer> SCREEN_KEYS =
            Map.of("right", 262, "left", 263, "down", 264, "up", 265, "escape", 256, "enter", 257, "backspace", 259);

    private final Minecraft mc = Minecraft.getInstance();
    private final CommandSourceStack source = new CommandSourceStack(c -> FrameLog.print("chat", c.getString()));
    private Screen shownScreen;
    private String shownText;

    private Main() {}

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            // Unlike the game's launch options, --gameDir is the only option read; every other
            // argument is kept, and only the first is used, as the script's path.
            if (args[i].equals("--gameDir") && i + 1 < args.length) {
                FMLPaths.loadAbsolutePaths(Path.of(args[++i]));
            } else {
                rest.add(args[i]);
            }
        }
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        Main game = new Main();
        game.joinWorld();
        // The level and player are set before the mod loads, so code run at load time already sees
        // them; the game loads mods before any world is joined.
        ModLoader.load();
        BufferedReader in = rest.isEmpty()
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : Files.newBufferedReader(Path.of(rest.get(0)), StandardCharsets.UTF_8);
        for (String raw; (raw = in.readLine()) != null; ) {
            int hash = raw.indexOf('#');
            String line = (hash < 0 ? raw : raw.substring(0, hash)).trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            try {
                game.run(line);
            } catch (RuntimeException e) {
                FrameLog.print("error", line + ": " + e);
            }
            game.showScreen();
        }
        System.out.flush();
        System.exit(0);
    }

    /** A singleplayer world with the player standing at 0 64 0. */
    private void joinWorld() {
        ClientLevel level = new ClientLevel();
        mc.setLevel(level);
        LocalPlayer p = new LocalPlayer(level);
        p.m_7678_(0.5, 64, 0.5, 0F, 0F);
        level.entities.add(p);
        mc.setPlayer(p);
        mc.setServer(false);
        EntityType.PLAYER.factory = (t, l) -> new RemotePlayer((ClientLevel) l);
    }

    private void run(String line) throws Exception {
        if (line.startsWith("/")) {
            try {
                ClientCommandHandler.getDispatcher().execute(line.substring(1), source);
            } catch (CommandSyntaxException e) {
                FrameLog.print("error", e.getMessage());
            }
            return;
        }
        String[] a = line.split("\\s+");
        LocalPlayer p = mc.player;
        ClientLevel level = mc.level;
        switch (a[0]) {
            case "player" -> {
                // as the game's move does, a drop taken off the ground adds to the fall distance; landing ends it
                float drop = (float) (p.m_20186_() - d(a[2]));
                if (!p.m_20096_() && drop > 0F) p.f_19789_ = p.fallDistance += drop;
                p.m_7678_(d(a[1]), d(a[2]), d(a[3]),
                        a.length > 4 ? f(a[4]) : p.m_146908_(), a.length > 5 ? f(a[5]) : p.m_146909_());
                p.standInGround();
            }
            case "health" -> p.m_21153_(f(a[1]));
            case "food" -> p.m_36324_().foodLevel = i(a[1]);
            case "air" -> p.airSupply = i(a[1]);
            case "motion" -> {
                // `motion VX VY VZ` moves the player; `motion ID VX VY VZ` any entity (an arrow in flight)
                Entity e = a.length > 4 ? level.m_6815_(i(a[1])) : p;
                int o = a.length > 4 ? 1 : 0;
                if (e != null) e.m_20256_(new Vec3(d(a[1 + o]), d(a[2 + o]), d(a[3 + o])));
            }
            case "elytra" -> p.fallFlying = on(a[1]);
            case "sneak" -> p.shiftKeyDown = on(a[1]);
            case "equip" -> {
                ItemStack st = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(a[2])),
                        a.length > 3 ? i(a[3]) : 1);
                if (a.length > 4) st.m_41721_(i(a[4]));
                p.m_8061_(EquipmentSlot.m_20747_(a[1]), st);
            }
            case "block" -> level.m_46597_(new BlockPos(i(a[1]), i(a[2]), i(a[3])), block(a[4]));
            case "fill" -> {
                BlockState st = block(a[7]);
                for (int x = Math.min(i(a[1]), i(a[4])); x <= Math.max(i(a[1]), i(a[4])); x++)
                    for (int y = Math.min(i(a[2]), i(a[5])); y <= Math.max(i(a[2]), i(a[5])); y++)
                        for (int z = Math.min(i(a[3]), i(a[6])); z <= Math.max(i(a[3]), i(a[6])); z++)
                            level.m_46597_(new BlockPos(x, y, z), st);
            }
            case "mob" -> {
                Entity e = EntityType.create(a[1], level);
                if (e == null) {
                    FrameLog.print("error", "unknown mob type " + a[1]);
                    return;
                }
                e.m_7678_(d(a[2]), d(a[3]), d(a[4]), 0F, 0F);
                if (a.length > 5 && e instanceof LivingEntity le) le.m_21153_(f(a[5]));
                level.m_7967_(e);
                FrameLog.print("entity", e.m_19879_() + " " + a[1]);
            }
            case "hurt" -> {
                if (a[1].equals("self")) {
                    p.m_6469_(new DamageSource("generic", null, null), f(a[2]));
                } else if (level.m_6815_(i(a[1])) instanceof LivingEntity le) {
                    blow(p, le, f(a[2]));
                }
            }
            case "attack" -> {
                // the game's attack: the hand's damage scaled by the attack strength, which then starts over
                if (level.m_6815_(i(a[1])) instanceof LivingEntity le) {
                    float s = p.m_36403_(0.5F);
                    // Only the held item's attackDamage is scaled here, whereas the game uses the
                    // player's attack-damage attribute and adds enchantment and critical-hit
                    // bonuses. With s = 0.5 the factor is 0.2 + 0.25 × 0.8 = 0.4, and at full
                    // strength it is 1.
                    blow(p, le, p.m_21205_().m_41720_().attackDamage * (0.2F + s * s * 0.8F));
                    p.attackStrengthTicker = 0;
                }
            }
            case "effect" -> {
                MobEffect fx = MobEffects.byId(a[2]);
                if (fx == null) {
                    FrameLog.print("error", "unknown effect " + a[2]);
                } else if ((a[1].equals("self") ? p : level.m_6815_(i(a[1]))) instanceof LivingEntity le) {
                    le.m_21221_().put(fx, new MobEffectInstance(fx, i(a[3]) * 20, a.length > 4 ? i(a[4]) : 0));
                }
            }
            case "ride" -> {
                // startRiding / stopRiding: the mount's passengers hold the player, seated as the game seats a
                // rider by default (at 0.75 of the mount's height, less the player's 0.35)
                if (p.vehicle != null) p.vehicle.m_20197_().remove(p);
                Entity v = p.vehicle = a[1].equals("off") ? null : level.m_6815_(i(a[1]));
                if (v != null) {
                    v.m_20197_().add(p);
                    p.m_7678_(v.m_20185_(), v.m_20186_() + v.m_20206_() * 0.75 - 0.35, v.m_20189_(),
                            p.m_146908_(), p.m_146909_());
                }
            }
            case "aggro" -> {
                // the mob targets the player, aggressive as its attack goal makes it
                if (level.m_6815_(i(a[1])) instanceof Mob m) {
                    m.target = p;
                    m.aggressive = true;
                }
            }
            case "mine" -> {
                // attack held on a block (startDestroyBlock), or let go
                mc.f_91072_.stopDestroyBlock();
                if (!a[1].equals("off")) mc.f_91072_.destroyPos = new BlockPos(i(a[1]), i(a[2]), i(a[3]));
            }
            case "team" -> p.team = TEAMS.computeIfAbsent(a[1], Team::new);
            case "time" -> level.dayTime = Long.parseLong(a[1]);
            case "weather" -> {
                level.rainLevel = a[1].equals("clear") ? 0F : 1F;
                level.thunderLevel = a[1].equals("thunder") ? 1F : 0F;
            }
            case "dimension" -> level.setDimension(switch (a[1]) {
                case "the_nether" -> Level.f_46429_;
                case "the_end" -> Level.f_46430_;
                default -> Level.f_46428_;
            });
            case "biome" -> {
                if (!level.setBiome(a[1])) FrameLog.print("error", "unknown biome " + a[1]);
            }
            case "server" -> {
                mc.setServer(on(a[1]));
                // the tab list: the world's players, with the latency given (0 unless said)
                for (Player pl : level.m_6907_())
                    mc.m_91403_().players.put(pl.m_20148_(), new PlayerInfo(pl.m_20148_(), a.length > 2 ? i(a[2]) : 0));
            }
            case "game" -> mc.f_91072_.setPlayerMode(GameType.valueOf(a[1].toUpperCase(Locale.ROOT)));
            case "fly" -> {
                Abilities ab = p.m_150110_();
                if (on(a[1]) && !ab.f_35936_) FrameLog.print("error", "may not fly in this game mode");
                else ab.f_35935_ = ab.flying = on(a[1]);
            }
            case "key" -> KeyMapping.click(a[1].toUpperCase(Locale.ROOT).charAt(0));
            case "use" -> {
                if (a.length > 2) {
                    BUS.post(new PlayerInteractEvent.RightClickBlock(p, level, InteractionHand.MAIN_HAND,
                            new BlockPos(i(a[1]), i(a[2]), i(a[3]))));
                } else if (level.m_6815_(i(a[1])) != null) {
                    BUS.post(new PlayerInteractEvent.EntityInteract(p, level, InteractionHand.MAIN_HAND,
                            level.m_6815_(i(a[1]))));
                }
                // then, as the game does, the held item is used: a bow draws while there is an arrow, a trident
                // is raised; the draw lasts until the held item changes
                ItemStack held = p.m_21205_();
                if (held.m_41780_() == UseAnim.SPEAR || held.m_41780_() == UseAnim.BOW && !p.m_6298_(held).m_41619_()) {
                    p.useItem = held;
                    p.useItemTicks = 0;
                }
            }
            case "fov" -> mc.f_91066_.m_231837_().m_231514_(i(a[1]));
            case "mods" -> ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class)
                    .ifPresent(f -> mc.setScreen(f.screenFunction().apply(mc, null)));
            case "click", "type", "drag", "rclick", "press" -> screenInput(a, line);
            case "tick" -> {
                for (int n = a.length > 1 ? i(a[1]) : 1; n > 0; n--) {
                    tick();
                    frame(false);
                }
            }
            case "frame" -> frame(true);
            case "wait" -> {
                long end = System.currentTimeMillis() + Long.parseLong(a[1]);
                do {
                    mc.runTasks();
                    Thread.sleep(10);
                } while (System.currentTimeMillis() < end);
                mc.runTasks();
            }
            default -> FrameLog.print("error", "unknown line: " + line);
        }
    }

    private void screenInput(String[] a, String line) {
        Screen s = mc.screen;
        if (s == null) {
            FrameLog.print("error", "no screen open");
            return;
        }
        switch (a[0]) {
            case "click" -> {
                String label = line.substring(6).trim();
                for (AbstractWidget w : s.widgets()) {
                    if (w.f_93624_ && w.m_6035_().getString().contains(label)) {
                        s.m_6375_(w.getX() + 1, w.getY() + 1, 0);
                        s.m_6348_(w.getX() + 1, w.getY() + 1, 0);
                        return;
                    }
                }
                FrameLog.print("error", "no widget labelled " + label);
            }
            case "type" -> line.substring(5).trim().chars().forEach(c -> s.m_5534_((char) c, 0));
            case "drag" -> {
                s.m_6375_(d(a[1]), d(a[2]), 0);
                s.m_7979_(d(a[3]), d(a[4]), 0, d(a[3]) - d(a[1]), d(a[4]) - d(a[2]));
                s.m_6348_(d(a[3]), d(a[4]), 0);
            }
            case "rclick" -> {
                s.m_6375_(d(a[1]), d(a[2]), 1);
                s.m_6348_(d(a[1]), d(a[2]), 1);
            }
            default -> s.m_7933_(SCREEN_KEYS.get(a[1]), 0, 0);
        }
    }

    /** One client tick: Forge's START and END tick events around the world's tick. */
    private void tick() {
        mc.getSoundManager().tick();
        mc.runTasks();
        BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        pick();
        mc.f_91072_.continueDestroyBlock(mc.player, mc.level);
        mc.level.standInTick();
        BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * One frame, in the game's order: the FOV (ComputeFov), the world pass (level stage AFTER_ENTITIES), each
     * vanilla overlay's Pre event, RenderGuiEvent.Post, then the open screen.
     */
    private void frame(boolean report) {
        FrameLog.reset();
        // The partial tick is fixed at 1, whereas the game passes the fraction of the tick that
        // has elapsed, so anything interpolated lands exactly on the current tick.
        float pt = 1.0F;
        mc.partialTick = pt;
        pick();
        LocalPlayer p = mc.player;
        ViewportEvent.ComputeFov fov = new ViewportEvent.ComputeFov(pt, mc.f_91066_.m_231837_().m_231551_(), true);
        BUS.post(fov);

        Camera cam = mc.f_91063_.m_109153_();
        cam.set(p, false, p.m_146892_(), p.m_146909_(), p.m_146908_());
        PoseStack ps = new PoseStack();
        ps.m_252781_(new Quaternionf().rotationX((float) Math.toRadians(p.m_146909_())));
        ps.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(p.m_146908_() + 180F)));
        float aspect = (float) mc.m_91268_().m_85441_() / mc.m_91268_().m_85442_();
        Matrix4f proj = new Matrix4f().setPerspective((float) Math.toRadians(fov.getFOV()), aspect, 0.05F, 1024F);
        Frustum frustum = new Frustum(ps.m_85850_().m_252922_(), proj);
        Vec3 eye = cam.m_90583_();
        frustum.m_113002_(eye.f_82479_, eye.f_82480_, eye.f_82481_);
        BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, ps, proj, pt, cam, frustum));

        GuiGraphics g = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        List<String> cancelled = new ArrayList<>();
        for (VanillaGuiOverlay o : VanillaGuiOverlay.values()) {
            // Only each overlay's Pre event is posted and nothing is drawn; Forge's overlay
            // rendering also draws each uncancelled overlay and posts its Post event.
            if (BUS.post(new RenderGuiOverlayEvent.Pre(g, pt, o.type()))) cancelled.add(o.id().getPath());
        }
        BUS.post(new RenderGuiEvent.Post(g, pt));
        // The screen is rendered with the mouse at 0, 0 rather than at the cursor's position as in
        // the game.
        if (mc.screen != null) mc.screen.m_88315_(g, 0, 0, pt);
        if (report) {
            FrameLog.print("frame", String.format(Locale.ROOT, "fov=%.1f cancelled=%s vertices=%d text=%s",
                    fov.getFOV(), cancelled, FrameLog.vertices, FrameLog.TEXT));
        }
    }

    /**
     * The game's crosshair pick: along the look from the eye within reach (4.5, creative 5), the nearest entity met
     * (not a projectile, nor the player's own mount), else the block the ray clip meets, else a miss.
     */
    private void pick() {
        LocalPlayer p = mc.player;
        Vec3 eye = p.m_146892_(), to = eye.m_82549_(p.m_20252_(1F).m_82490_(p.m_7500_() ? 5.0 : 4.5));
        HitResult hit = mc.level.m_45547_(
                new ClipContext(eye, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        double near = hit.m_6662_() == HitResult.Type.MISS ? Double.MAX_VALUE : eye.m_82557_(hit.m_82450_());
        // Any entity within the full reach counts here, while the game in survival discards an
        // entity hit farther than 3 blocks from the eye.
        for (Entity e : mc.level.m_6249_(p, new AABB(eye, to).m_82400_(1.0),
                e -> !e.m_5833_() && !(e instanceof Projectile) && e.m_20201_() != p.m_20201_())) {
            double f = e.m_20191_().clipFraction(eye, to);
            Vec3 at = eye.m_82549_(to.m_82546_(eye).m_82490_(f));
            if (f >= 0 && eye.m_82557_(at) < near) {
                near = eye.m_82557_(at);
                hit = new EntityHitResult(e, at);
            }
        }
        mc.f_91077_ = hit;
    }

    /** The player's blow: the arm swings, as in the game, and the entity is hurt with the player as attacker. */
    private static void blow(LocalPlayer p, LivingEntity le, float amount) {
        p.f_20911_ = p.swinging = true;
        p.swingTime = 0;
        le.m_6469_(new DamageSource("player", p, p), amount);
    }

    /** Prints the open screen when it opened or its widgets changed. */
    private void showScreen() {
        Screen s = mc.screen;
        String text = s == null ? null : s.describe();
        if (s != null && (s != shownScreen || !text.equals(shownText))) FrameLog.print("screen", text);
        shownScreen = s;
        shownText = text;
    }

    private static BlockState block(String id) {
        return BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(id)).m_49966_();
    }

    private static boolean on(String s) { return s.equals("on"); }
    private static int i(String s) { return Integer.parseInt(s); }
    private static float f(String s) { return Float.parseFloat(s); }
    private static double d(String s) { return Double.parseDouble(s); }
}
