// Stand-in for Minecraft 1.20.1's net.minecraft.client.Minecraft: only the members VECTOR HUD calls.
// A singleton whose state the stand-in game sets: public fields, and setters that keep each SRG/Mojang field pair together.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    /** ON_OSX */
    public static final boolean f_91002_ = false;
    private static final Minecraft INSTANCE = new Minecraft();

    /** player */
    public LocalPlayer f_91074_;
    public LocalPlayer player;
    /** level */
    public ClientLevel f_91073_;
    public ClientLevel level;
    /** screen */
    public Screen f_91080_;
    public Screen screen;
    /** gameMode */
    public MultiPlayerGameMode f_91072_ = new MultiPlayerGameMode();
    public MultiPlayerGameMode gameMode = f_91072_;
    /** options */
    public final Options f_91066_ = new Options();
    /** font */
    public final Font f_91062_ = new Font();
    /** gameRenderer */
    public final GameRenderer f_91063_ = new GameRenderer();
    /** hitResult: what the crosshair is on */
    public HitResult f_91077_;

    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(f_91063_.m_109153_());
    private final RenderTarget mainRenderTarget = new TextureTarget(1280, 720, true, f_91002_);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** The server the client is on: null when none; an integrated (singleplayer) one when local. */
    private IntegratedServer singleplayerServer;
    private ClientPacketListener connection;
    /** Partial tick of the frame being drawn. */
    public float partialTick;
    public int fps = 60;

    /** getInstance */
    public static Minecraft m_91087_() { return INSTANCE; }

    public static Minecraft getInstance() { return m_91087_(); }

    public void setPlayer(LocalPlayer p) {
        f_91074_ = p;
        player = p;
    }

    public void setLevel(ClientLevel l) {
        f_91073_ = l;
        level = l;
    }

    /** Joins a singleplayer world (an integrated server) or a multiplayer server; either way a connection exists. */
    public void setServer(boolean multiplayer) {
        singleplayerServer = multiplayer ? null : new IntegratedServer();
        connection = new ClientPacketListener();
    }

    /** setScreen: initialises the new screen with the GUI size, as the game does. */
    public void m_91152_(Screen s) {
        f_91080_ = s;
        screen = s;
        if (s != null) s.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    public void setScreen(Screen s) { m_91152_(s); }

    /** getWindow */
    public Window m_91268_() { return window; }

    /** getSoundManager */
    public SoundManager m_91106_() { return soundManager; }

    public SoundManager getSoundManager() { return m_91106_(); }

    /** getFrameTime (partial tick) */
    public float m_91296_() { return partialTick; }

    /** getFps */
    public int m_260875_() { return fps; }

    /** isLocalServer */
    public boolean m_91090_() { return singleplayerServer != null; }

    /** getSingleplayerServer */
    public IntegratedServer m_91092_() { return singleplayerServer; }

    /** getConnection */
    public ClientPacketListener m_91403_() { return connection; }

    /** isPaused: a pausing screen open over an unpublished singleplayer world */
    public boolean m_91104_() {
        return singleplayerServer != null && f_91080_ != null && f_91080_.m_7043_() && !singleplayerServer.m_6992_();
    }

    /** getMainRenderTarget */
    public RenderTarget m_91385_() { return mainRenderTarget; }

    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }

    /** getResourceManager: reads the classpath */
    public ResourceManager m_91098_() { return ResourceManager.CLASSPATH; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    /** execute: queues the task for the client thread (the stand-in game runs them with runTasks). */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks. */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }
}
