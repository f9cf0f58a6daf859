/*
 * Client-side wiring for the HUD mod. On the mod bus it registers shaders, six key mappings and
 * setup hooks; on the Forge bus it drives every HUD module from game events. Each end-of-tick pass
 * drains key presses, ticks the modules in a fixed order, handles scope and night optics, then
 * checks the low-health warning. Render, overlay, FOV and world-stage events hand each frame to
 * the same modules. Client commands under /vectorhud flip HudConfig flags and save them, while /j
 * posts chat text to a local HTTP service and prints the reply asynchronously.
 */
package technologies.next.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import technologies.next.SuperiorHudMod;

public final class SuperiorHudClient {

    /**
     * Key fields stay null until onRegisterKeys runs, so the tick handler checks vectorhudKey
     * before reading any of them; all six are assigned together, so that one check covers the
     * rest.
     */
    static KeyMapping vectorhudKey;
    static KeyMapping scopeKey;
    static KeyMapping battleKey;
    static KeyMapping menuKey;
    static KeyMapping configKey;
    static KeyMapping opticsKey;

    /**
     * Health is compared with a strict less-than, so 6.0 itself does not trigger the warning but
     * 5.5 does.
     */
    private static final float LOW_HEALTH_THRESHOLD = 6.0f;
    /**
     * Minimum gap between vitals warnings: 600 client ticks, about 30 seconds at the normal 20
     * ticks per second.
     */
    private static final int VITALS_COOLDOWN_TICKS = 600;
    /**
     * Shared countdown that the tick handler decrements once per tick and resets to
     * VITALS_COOLDOWN_TICKS each time the warning fires.
     */
    private static int vitalsCooldown = 0;
    /**
     * Endpoint that askAssistant posts /j questions to; it is fixed at class load and no command
     * changes it.
     */
    private static final URI CHAT_URI = URI.create("http://127.0.0.1:8964/chat");
    /**
     * One shared client serves every /j request; its 3-second limit covers only connecting, while
     * each request sets its own longer response timeout.
     */
    private static final HttpClient HTTP =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();

    private SuperiorHudClient() {}

    @Mod.EventBusSubscriber(modid = "vectorhud",
            value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModBus {

        private ModBus() {}

        /**
         * Shader registration is handed straight to NightOptics, which needs its shaders loaded
         * before it can render its world effects.
         */
        @SubscribeEvent
        public static void onRegisterShaders(RegisterShadersEvent event) {
            technologies.next.client.NightOptics.registerShaders(event);
        }

        @SubscribeEvent
        public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
            // Each mapping takes a translation key, a keyboard default (J, C, B, H, K, N) and the
            // shared category, and players can rebind them in the controls screen.
            vectorhudKey = new KeyMapping(
                    "key.vectorhud.vectorhud",
                    InputConstants.Type.KEYSYM,
                    InputConstants.KEY_J,
                    "category.vectorhud");
            scopeKey = new KeyMapping(
                    "key.vectorhud.scope",
                    InputConstants.Type.KEYSYM,
                    InputConstants.KEY_C,
                    "category.vectorhud");
            battleKey = new KeyMapping(
                    "key.vectorhud.battle",
                    InputConstants.Type.KEYSYM,
                    InputConstants.KEY_B,
                    "category.vectorhud");
            menuKey = new KeyMapping(
                    "key.vectorhud.menu",
                    InputConstants.Type.KEYSYM,
                    InputConstants.KEY_H,
                    "category.vectorhud");
            configKey = new KeyMapping(
                    "key.vectorhud.config",
                    InputConstants.Type.KEYSYM,
                    InputConstants.KEY_K,
                    "category.vectorhud");
            opticsKey = new KeyMapping(
                    "key.vectorhud.optics",
                    InputConstants.Type.KEYSYM,
                    InputConstants.KEY_N,
                    "category.vectorhud");
            // Only mappings passed to event.register are polled by the game; a mapping built but
            // not registered would never report clicks.
            event.register(vectorhudKey);
            event.register(scopeKey);
            event.register(battleKey);
            event.register(menuKey);
            event.register(configKey);
            event.register(opticsKey);
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // enqueueWork defers this block to the main thread after parallel mod setup, so the
            // theme and HUD hooks are set before the first tick.
            event.enqueueWork(() -> {
                Theme.apply();
                // A method reference is passed rather than a value, so SuperiorHud asks SuitGate
                // whether it is open each time it needs the answer.
                SuperiorHud.setGate(technologies.next.client.SuitGate::open);
                // The supplier reads HudConfig on every call, so a changed bootSpeed takes effect
                // without a restart.
                SuperiorHud.setBootStep(
                        () -> HudConfig.get().bootSpeed);
                // Registering this factory adds a config button in the mod list that opens
                // ConfigScreen, returning to the parent screen it is given.
                ModLoadingContext.get().registerExtensionPoint(
                        ConfigScreenHandler.ConfigScreenFactory.class,
                        () -> new ConfigScreenHandler.ConfigScreenFactory(
                                (mc, parent) -> new technologies.next.client.ConfigScreen(parent)));
            });
        }
    }

    @Mod.EventBusSubscriber(modid = "vectorhud",
            value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ForgeBus {

        private ForgeBus() {}

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            // The tick event fires at both START and END; acting only at END keeps the key
            // handling and module ticks to once per tick.
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            Minecraft client = Minecraft.getInstance();
            if (vectorhudKey == null) {
                return;
            }
            // SuitGate updates before the HUD key is read, so open() reflects this tick's state
            // when a press is handled.
            technologies.next.client.SuitGate.tick(client);

            // consumeClick returns true once for each queued press, so the while loops handle
            // every press made since the last tick and not just the first.
            while (vectorhudKey.consumeClick()) {
                // A press while the gate is closed is still used up and only triggers the blocked
                // notice; the HUD state is left unchanged.
                if (!technologies.next.client.SuitGate.open()) {
                    technologies.next.client.SuitGate.notifyBlocked(client);
                    continue;
                }
                SuperiorHud.toggle(client);
                // isOnline is read after toggle, so turning on plays SUPERIOR_ACTIVATE and turning
                // off plays SUPERIOR_SUIT_ACTIVE.
                play(client, SuperiorHud.isOnline()
                        ? SuperiorHudMod.SUPERIOR_ACTIVATE
                        : SuperiorHudMod.SUPERIOR_SUIT_ACTIVE);
                if (SuperiorHud.isOnline()) {
                    Targeting.scanPulse(client);
                    Tts.say("VECTOR HUD online. All systems nominal.");
                }
            }
            while (menuKey.consumeClick()) {
                client.setScreen(new ThemeScreen(null));
            }
            while (configKey.consumeClick()) {
                client.setScreen(new ConfigScreen(null));
            }
            // Battle presses are used up even while the HUD is offline, so presses made then do
            // not fire later once it comes online.
            while (battleKey.consumeClick()) {
                if (SuperiorHud.isOnline()) {
                    SuperiorHud.toggleBattle(client);
                }
            }
            // SuperiorHud ticks first so the modules after it see this tick's online state; the
            // ticks that follow run in a fixed order.
            SuperiorHud.tick(client);
            Tactician.tick(client);
            Targeting.tick(client);
            Awareness.tick(client);
            Ballistics.tick(client);
            Impact.tick(client);
            Hazard.tick(client);
            Glide.tick(client);
            Radalt.tick(client);
            Alerts.tick(client);
            HudVoice.tick(client);
            HoloMap.tick(client);
            DamageArc.tick(client);
            OreScan.tick(client);
            StructScan.tick(client);
            Route.arriveCheck(client);
            // Scope presses are handled after the module ticks. Forcing the scope off every tick
            // while the HUD is offline means a shutdown also drops the zoom before Scope.tick
            // runs.
            while (scopeKey.consumeClick()) {
                if (SuperiorHud.isOnline()) {
                    Scope.cycle(client);
                }
            }
            if (!SuperiorHud.isOnline()) {
                Scope.off(client);
            }
            Scope.tick(client);
            // Optics presses, like scope presses, are used up but ignored while the HUD is
            // offline.
            while (opticsKey.consumeClick()) {
                if (SuperiorHud.isOnline()) {
                    NightOptics.cycle(client);
                }
            }
            NightOptics.tick(client);
            // The cooldown counts down every tick even when the warning cannot fire, so time spent
            // offline or at full health also counts toward the next warning.
            if (vitalsCooldown > 0) vitalsCooldown--;
            // Example: a living player at 5.0 health with the HUD online, alertSound enabled and
            // the cooldown at 0 gets the sound and the spoken warning. The cooldown then goes to
            // 600, which blocks any repeat for the next 600 ticks.
            if (SuperiorHud.isOnline() && HudConfig.get().alertSound
                    && client.player != null && client.player.isAlive()
                    && client.player.getHealth() < LOW_HEALTH_THRESHOLD
                    && vitalsCooldown == 0) {
                play(client, technologies.next.SuperiorHudMod.SUPERIOR_VITALS_LOW);
                Tts.say("Warning. Vitals critical.");
                vitalsCooldown = VITALS_COOLDOWN_TICKS;
            }
        }

        @SubscribeEvent
        public static void onRenderGui(RenderGuiEvent.Post event) {
            // Runs after vanilla GUI drawing, so the HUD and targeting overlay draw on top.
            // GritField.close is called last, after both have drawn.
            SuperiorHud.render(event.getGuiGraphics());
            Targeting.renderHud(event.getGuiGraphics());
            technologies.next.client.GritField.close();
        }

        @SubscribeEvent
        public static void onOverlayPre(RenderGuiOverlayEvent.Pre event) {
            // While the HUD is offline, or while SuperiorHud reports the debug screen as up, every
            // vanilla overlay is left to draw normally.
            if (!SuperiorHud.isOnline()) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            if (SuperiorHud.debugScreenUp(mc)) {
                return;
            }
            NamedGuiOverlay id = event.getOverlay();

            // The crosshair is handled before the replaceVanillaHud check, so scope use or
            // hideVanillaCrosshair hides it even when the vanilla HUD is kept.
            if (id == VanillaGuiOverlay.CROSSHAIR.type()) {
                if (technologies.next.client.Scope.active() || HudConfig.get().hideVanillaCrosshair) {
                    event.setCanceled(true);
                }
                return;
            }

            if (!HudConfig.get().replaceVanillaHud) {
                return;
            }
            if (id == VanillaGuiOverlay.HOTBAR.type()) {
                // Spectators keep the vanilla hotbar. Otherwise SuperiorHud is told it owns the
                // hotbar and the vanilla one is cancelled.
                if (mc.gameMode != null && mc.gameMode.getPlayerMode() != GameType.SPECTATOR) {
                    SuperiorHud.claimHotbar();
                    event.setCanceled(true);
                }
                return;
            }
            // With replaceVanillaHud on, these vanilla bars are always cancelled; any overlay not
            // listed here keeps drawing.
            if (id == VanillaGuiOverlay.PLAYER_HEALTH.type()
                    || id == VanillaGuiOverlay.ARMOR_LEVEL.type()
                    || id == VanillaGuiOverlay.FOOD_LEVEL.type()
                    || id == VanillaGuiOverlay.AIR_LEVEL.type()
                    || id == VanillaGuiOverlay.MOUNT_HEALTH.type()
                    || id == VanillaGuiOverlay.EXPERIENCE_BAR.type()) {
                event.setCanceled(true);
            }
        }

        /**
         * Flag so the first ComputeFov call writes one log line confirming the hook is reached,
         * instead of logging on every frame.
         */
        private static boolean scopeFovLogged = false;

        @SubscribeEvent
        public static void onComputeFov(ViewportEvent.ComputeFov event) {
            if (!scopeFovLogged) {
                scopeFovLogged = true;
                technologies.next.SuperiorHudMod.LOGGER.info(
                        "[SCOPE] ComputeFov hook live — FOV zoom path hooked (ViewportEvent.ComputeFov)");
            }
            // The zoom applies only when the FOV comes from the player's setting. Example: a 70
            // FOV with a divisor of 4 becomes 17.5.
            if (event.usedConfiguredFov() && technologies.next.client.Scope.active()) {
                event.setFOV(event.getFOV()
                        / technologies.next.client.Scope.fovDivisor((float) event.getPartialTick()));
            }
            // Attitude receives the FOV after any scope zoom, so its projection matches what is
            // actually on screen.
            if (event.usedConfiguredFov()) {
                technologies.next.client.Attitude.setFovDeg((float) event.getFOV());
            }
        }

        @SubscribeEvent
        public static void onRenderLevel(RenderLevelStageEvent event) {
            // The shader-pack optics pass runs at the last stage, over the finished world; it draws
            // only while a shader pack is in use, the one case renderWorld skips.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
                technologies.next.client.NightOptics.renderAfterWorld();
            }
            // The event fires once per render stage; drawing only after entities keeps these
            // overlays from running several times per frame.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            // One context per frame is built from the event's pose stack, camera, projection and
            // frustum plus the shared buffer source, and the same context is passed to every world
            // renderer below.
            WorldRenderContext ctx = new WorldRenderContext(
                    event.getPoseStack(),
                    event.getCamera(),
                    event.getPartialTick(),
                    mc.renderBuffers().bufferSource(),
                    event.getProjectionMatrix(),
                    event.getFrustum());
            technologies.next.client.NightOptics.renderWorld(ctx);
            Targeting.renderWorld(ctx);
            technologies.next.client.Ballistics.renderWorld(ctx);
            technologies.next.client.Impact.renderWorld(ctx);
            technologies.next.client.Hazard.renderWorld(ctx);
            technologies.next.client.Glide.renderWorld(ctx);
            technologies.next.client.Route.renderWorld(ctx);
            technologies.next.client.OreScan.renderWorld(ctx);
        }

        @SubscribeEvent
        public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
            // The interact event fires once per hand and on both logical sides, so filtering to
            // the client side and main hand gives one inspection per click.
            if (!event.getLevel().isClientSide()
                    || event.getHand() != InteractionHand.MAIN_HAND
                    || !SuperiorHud.isOnline()) {
                return;
            }
            // Example: a zombie at 14.6 of 20 health with 2 armor, 3.24 blocks away, yields "HP
            // 15/20 · ARMOR 2 · 3.2M", because %.0f rounds and %.1f keeps one decimal.
            if (event.getTarget() instanceof LivingEntity le) {
                technologies.next.client.Awareness.inspect(
                        SuperiorHud.entityName(le),
                        String.format("HP %.0f/%.0f · ARMOR %d · %.1fM",
                                le.getHealth(), le.getMaxHealth(), le.getArmorValue(),
                                event.getEntity().distanceTo(le)));
            }
        }

        @SubscribeEvent
        public static void onBlockInteract(PlayerInteractEvent.RightClickBlock event) {
            // Block inspection also needs sneaking, so a plain right-click on a block does not
            // trigger it.
            if (!event.getLevel().isClientSide()
                    || event.getHand() != InteractionHand.MAIN_HAND
                    || !SuperiorHud.isOnline() || !event.getEntity().isShiftKeyDown()) {
                return;
            }
            // The hardness shown is the block's default destroy time; for a block with a destroy
            // time of 1.5 it reads "HARDNESS 1.5".
            BlockState st = event.getLevel().getBlockState(event.getPos());
            technologies.next.client.Awareness.inspect(
                    st.getBlock().getName().getString().toUpperCase(),
                    "POS " + event.getPos().toShortString()
                            + String.format(" · HARDNESS %.1f", st.getBlock().defaultDestroyTime()));
        }

        @SubscribeEvent
        public static void onRegisterCommands(RegisterClientCommandsEvent event) {
            registerCommands(event);
        }
    }

    private static void registerCommands(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // Running /vectorhud with no arguments only prints a usage line and changes nothing.
        var root = Commands.literal("vectorhud").executes(c -> {
            feedback(c.getSource(),
                    "§b[VECTOR HUD]§7 切替: /vectorhud <radar|vitals|info|system|perf|target|bars|damage|glow|bracket|feed|players|proj|creeper|alert|bow>  / scale: /vectorhud scale <0.5-2.0> / /vectorhud cleardeath");
            return 1;
        });
        // Each toggle flips one config flag and returns its new value.
        java.util.Map<String, java.util.function.Function<HudConfig, Boolean>> toggles = new java.util.LinkedHashMap<>();
        toggles.put("radar", c -> (c.radar = !c.radar));
        toggles.put("vitals", c -> (c.vitalsPanel = !c.vitalsPanel));
        toggles.put("info", c -> (c.infoPanel = !c.infoPanel));
        toggles.put("system", c -> (c.systemPanel = !c.systemPanel));
        toggles.put("perf", c -> (c.perfPanel = !c.perfPanel));
        toggles.put("target", c -> (c.targetPanel = !c.targetPanel));
        toggles.put("bars", c -> (c.worldHealthBars = !c.worldHealthBars));
        toggles.put("damage", c -> (c.damageNumbers = !c.damageNumbers));
        toggles.put("glow", c -> (c.scanGlow = !c.scanGlow));
        toggles.put("bracket", c -> (c.lockBracket = !c.lockBracket));
        toggles.put("feed", c -> (c.killFeed = !c.killFeed));
        toggles.put("players", c -> (c.playerList = !c.playerList));
        toggles.put("proj", c -> (c.projectileWarning = !c.projectileWarning));
        toggles.put("creeper", c -> (c.creeperWarning = !c.creeperWarning));
        toggles.put("alert", c -> (c.alertSound = !c.alertSound));
        toggles.put("bow", c -> (c.bowCharge = !c.bowCharge));
        toggles.put("arc", c -> (c.ballistics = !c.ballistics));
        toggles.put("map", c -> (c.holoMap = !c.holoMap));
        toggles.put("orescan", c -> (c.oreScan = !c.oreScan));
        toggles.put("struct", c -> (c.structScan = !c.structScan));
        toggles.put("grid", c -> (c.terrainGrid = !c.terrainGrid));
        toggles.put("vanilla", c -> (c.replaceVanillaHud = !c.replaceVanillaHud));
        toggles.put("horizon", c -> (c.horizonAlways = !c.horizonAlways));
        // Each enhanced-for iteration gets a fresh en, so every lambda captures its own key and
        // toggle function and not the last one.
        for (var en : toggles.entrySet()) {
            root.then(Commands.literal(en.getKey()).executes(c -> {
                HudConfig cfg = HudConfig.get();
                boolean now = en.getValue().apply(cfg);
                // Saving right after the flip persists the change on every toggle; the feedback
                // shows the value the toggle returned.
                cfg.save();
                feedback(c.getSource(),
                        "§b[HUD]§f " + en.getKey() + " → " + (now ? "§aON" : "§cOFF"));
                return 1;
            }));
        }
        // floatArg(0.5f, 2.0f) makes Brigadier reject values outside that range before executes
        // runs, so scale never leaves those bounds through this command.
        root.then(Commands.literal("scale").then(Commands.argument("v", FloatArgumentType.floatArg(0.5f, 2.0f)).executes(c -> {
            HudConfig cfg = HudConfig.get();
            cfg.scale = FloatArgumentType.getFloat(c, "v");
            cfg.save();
            feedback(c.getSource(), "§b[HUD]§f scale → " + cfg.scale);
            return 1;
        })));
        root.then(Commands.literal("theme").then(Commands.argument("name", StringArgumentType.word()).executes(c -> {
            // Theme.resolve returns null for an unknown name; the command then lists the registry
            // keys, returns 0 and leaves the config untouched.
            String t = Theme.resolve(StringArgumentType.getString(c, "name"));
            if (t == null) {
                feedback(c.getSource(), "§b[HUD]§c テーマは " + String.join(" / ", Theme.REGISTRY.keySet()));
                return 0;
            }
            HudConfig cfg = HudConfig.get();
            cfg.theme = t;
            cfg.save();
            // The theme is applied straight after saving so the change shows without a restart.
            Theme.apply();
            feedback(c.getSource(), "§b[HUD]§f theme → §a" + t);
            return 1;
        })));
        // The literals clear and death sit beside the x z integer arguments, and neither word
        // parses as an integer.
        root.then(Commands.literal("route")
                .then(Commands.literal("clear").executes(c -> {
                    technologies.next.client.Route.clear();
                    feedback(c.getSource(), "§b[ROUTE]§f 誘導を解除");
                    return 1;
                }))
                .then(Commands.literal("death").executes(c -> {
                    Minecraft mc2 = Minecraft.getInstance();
                    net.minecraft.core.BlockPos dp =
                            technologies.next.client.Awareness.deathPos(mc2.level);
                    if (dp == null) {
                        feedback(c.getSource(), "§b[ROUTE]§c 死亡地点の記録なし");
                        return 0;
                    }
                    technologies.next.client.Route.set(dp, "DEATH");
                    feedback(c.getSource(), "§b[ROUTE]§f 死亡地点へ誘導開始");
                    return 1;
                }))
                .then(Commands.argument("x", com.mojang.brigadier.arguments.IntegerArgumentType.integer())
                        .then(Commands.argument("z",
                                com.mojang.brigadier.arguments.IntegerArgumentType.integer()).executes(c -> {
                                    int x = com.mojang.brigadier.arguments.IntegerArgumentType
                                            .getInteger(c, "x");
                                    int z = com.mojang.brigadier.arguments.IntegerArgumentType
                                            .getInteger(c, "z");
                                    Minecraft mc2 = Minecraft.getInstance();
                                    // Only x and z are typed. The height is the player's Y cut to
                                    // an int, or 64 with no player; for example, standing at y
                                    // 70.8 gives 70.
                                    int y = mc2.player == null ? 64 : (int) mc2.player.getY();
                                    technologies.next.client.Route.set(
                                            new net.minecraft.core.BlockPos(x, y, z), "WAYPOINT");
                                    feedback(c.getSource(),
                                            "§b[ROUTE]§f " + x + " / " + z + " へ誘導開始");
                                    return 1;
                                }))));
        root.then(Commands.literal("ore").then(Commands
                .argument("name", StringArgumentType.word()).executes(c -> {
                    // The target is picked by Route.scanOre, which also returns the message text
                    // shown to the player.
                    String res = technologies.next.client.Route.scanOre(
                            Minecraft.getInstance(), StringArgumentType.getString(c, "name"));
                    feedback(c.getSource(), "§b[ORE]§f " + res);
                    return 1;
                })));
        root.then(Commands.literal("cleardeath").executes(c -> {
            technologies.next.client.Awareness.clearDeath();
            feedback(c.getSource(), "§b[HUD]§f 死亡地点マーカーを消去");
            return 1;
        }));
        root.then(Commands.literal("tts")
                .then(Commands.argument("url", StringArgumentType.greedyString()).executes(c -> {
                    String v = StringArgumentType.getString(c, "url");
                    HudConfig cf = HudConfig.get();
                    // Typing off in any case stores an empty URL, and the feedback reports an
                    // empty URL as off.
                    cf.ttsUrl = v.equalsIgnoreCase("off") ? "" : v;
                    cf.save();
                    feedback(c.getSource(),
                            "§b[VECTOR HUD]§7 TTS bridge: "
                                    + (cf.ttsUrl.isEmpty() ? "off" : cf.ttsUrl));
                    return 1;
                })));
        d.register(root);
        // HoloMap's /vectorhud holo focus test joins the same tree: its vectorhud node merges into
        // root and keeps root's usage line.
        HoloMap.FocusCommand.register(d);

        // /jhelp only prints fixed help lines in the client chat and changes no state.
        d.register(Commands.literal("jhelp").executes(c -> {
            CommandSourceStack s = c.getSource();
            feedback(s, "§b━━ VECTOR コマンド一覧 ━━");
            feedback(s, "§f/j <話す内容>§7 — 本体AIと会話（音声つき）");
            feedback(s, "§f/vectorhud§7 — HUD各部の切替一覧を表示");
            feedback(s, "§f/vectorhud route <x> <z>§7 — 座標へ誘導 §8(death=死亡地点 / clear=解除)");
            feedback(s, "§f/vectorhud ore <名前>§7 — 32m内の鉱脈を探し最寄りへ誘導 §8(例: diamond)");
            feedback(s, "§f/vectorhud theme <cinematic|minimal>§7 — 表示テーマ");
            feedback(s, "§f/vectorhud scale <0.5-2.0>§7 — HUD倍率");
            feedback(s, "§7キー: §fJ§7=HUD起動/停止  §fC§7長押し=望遠×4  §f右クリ§7=mob検分  §fスニーク右クリ§7=ブロック検分");
            return 1;
        }));
        // /j echoes the question in gray first, then returns 1 at once; the reply arrives later
        // from askAssistant's callback.
        d.register(Commands.literal("j").then(Commands.argument("text", StringArgumentType.greedyString()).executes(c -> {
            String q = StringArgumentType.getString(c, "text");
            net.minecraft.network.chat.Component echo =
                    net.minecraft.network.chat.Component.literal("You: " + q)
                            .withStyle(net.minecraft.ChatFormatting.GRAY);
            c.getSource().sendSuccess(() -> echo, false);
            askAssistant(q);
            return 1;
        })));
    }

    /**
     * The message becomes a literal, untranslated component, so the § colour codes inside it are
     * drawn as formatting. Passing false to sendSuccess keeps it from being sent to operators.
     */
    private static void feedback(CommandSourceStack src, String msg) {
        net.minecraft.network.chat.Component t = net.minecraft.network.chat.Component.literal(msg);
        src.sendSuccess(() -> t, false);
    }

    /**
     * Sends the text as a JSON object with a single text field, using a 180-second response
     * timeout. The reply is handled by callback, so the game thread never blocks on the request.
     */
    private static void askAssistant(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("text", text);
        HttpRequest req = HttpRequest.newBuilder(CHAT_URI)
                .header("Content-Type", "application/json; charset=utf-8")
                .timeout(Duration.ofSeconds(180))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .whenComplete((res, err) -> {
                    Minecraft client = Minecraft.getInstance();
                    String line;
                    // A thrown error, a missing response or any status other than 200 all produce
                    // the same offline line.
                    if (err != null || res == null || res.statusCode() != 200) {
                        line = "VECTOR: (backend offline — is your local companion server running?)";
                    } else {
                        try {
                            JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
                            // A body without a reply field counts as an empty reply and shows the
                            // placeholder line instead of failing.
                            String reply = o.has("reply") ? o.get("reply").getAsString() : "";
                            line = reply.isEmpty() ? "VECTOR: ……"
                                    : "VECTOR: " + reply;
                        } catch (Exception e) {
                            line = "VECTOR: (failed to parse the response)";
                        }
                    }
                    final String out = line;
                    // whenComplete runs off the game thread, so showing the chat line and starting
                    // the speech are queued onto the client thread with execute.
                    client.execute(() -> {
                        // If the player has left the world by the time the reply arrives, the line
                        // is dropped.
                        if (client.player != null) {
                            client.player.displayClientMessage(
                                    net.minecraft.network.chat.Component.literal(out)
                                            .withStyle(net.minecraft.ChatFormatting.AQUA),
                                    false);
                            // The speech length comes from the displayed line, prefix included;
                            // "VECTOR: hi" has 10 characters, so speak gets 20.
                            SuperiorHud.speak(out.length() * 2);
                        }
                    });
                });
    }

    private static void play(Minecraft client, SoundEvent sound) {
        // forUI plays a non-positional sound at normal pitch and volume, so it sounds the same
        // wherever the player stands.
        client.getSoundManager().play(SimpleSoundInstance.forUI(sound, 1.0f, 1.0f));
    }
}
