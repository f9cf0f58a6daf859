/*
 * Sets up a client with a level, a player and the HUD online, then calls both mixin handlers by
 * reflection with hand-made callback objects. It checks that the scope scales the mouse deltas and
 * that the optics replace a dimmer shader night-vision value. Scope and optics are reached through
 * static calls, so order matters: the zoom is cycled and ticked before the second turn, and the
 * optics reach NIGHT before the Iris checks.
 */
package technologies.next.mixin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import technologies.next.client.NightOptics;
import technologies.next.client.Scope;
import technologies.next.client.SuperiorHud;

/**
 * The two mixins' handlers, followed through the code: no Mixin runtime applies them in the stand-in game, so the
 * handlers are called as the woven target would call them.
 */
class MixinHandlersTest {
    @Test
    void scopeSlowsTheMouseAndOpticsLiftIrisNightVision() throws Exception {
        FMLPaths.loadAbsolutePaths(Files.createTempDirectory("vectorhud"));
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel();
        mc.setLevel(level);
        mc.setPlayer(new LocalPlayer(level));
        // Toggled only when offline, since a toggle would otherwise switch the HUD off.
        if (!SuperiorHud.isOnline()) SuperiorHud.toggle(mc);

        // MouseMixin: the accumulated deltas shrink by the scope's factor while zoomed, and stay as they are without.
        MouseMixin mouse = new MouseMixin() { };
        turn(mouse, 8.0, 4.0);
        assertEquals(8.0, field(mouse, "f_91516_"));
        if (!Scope.active()) Scope.cycle(mc);
        for (int i = 0; i < 20; i++) Scope.tick(mc);
        double f = Scope.sensitivityFactor();
        // At the ×2 step the factor is 0.5, so deltas of 8 and 4 become 4 and 2.
        assertEquals(0.5, f, 1e-6);
        turn(mouse, 8.0, 4.0);
        assertEquals(8.0 * f, field(mouse, "f_91516_"), 1e-9);
        assertEquals(4.0 * f, field(mouse, "f_91517_"), 1e-9);

        // IrisNightVisionMixin: Iris's value stands until the optics are brighter, then theirs is used, capped at 1.
        assertEquals(0.4F, irisNightVision(0.4F));
        while (NightOptics.mode() != NightOptics.Mode.NIGHT) NightOptics.cycle(mc);
        for (int i = 0; i < 10; i++) NightOptics.tick(mc);
        float ours = NightOptics.shaderNightVision();
        // Iris's 0.1 is below the optics value, so the optics value is returned; 0.95 is above it
        // and stands.
        assertEquals(ours, irisNightVision(0.1F));
        assertEquals(0.95F, irisNightVision(0.95F));
    }

    /**
     * Sets both delta fields, then invokes the private handler with a CallbackInfo under the
     * target method's name, as the woven target would.
     */
    private static void turn(MouseMixin mouse, double dx, double dy) throws Exception {
        Field x = MouseMixin.class.getDeclaredField("f_91516_");
        Field y = MouseMixin.class.getDeclaredField("f_91517_");
        x.setAccessible(true);
        y.setAccessible(true);
        x.setDouble(mouse, dx);
        y.setDouble(mouse, dy);
        Method m = MouseMixin.class.getDeclaredMethod("vhud$scopeSensitivity", CallbackInfo.class);
        m.setAccessible(true);
        m.invoke(mouse, new CallbackInfo("m_91523_", false));
    }

    private static double field(MouseMixin mouse, String name) throws Exception {
        Field x = MouseMixin.class.getDeclaredField(name);
        x.setAccessible(true);
        return x.getDouble(mouse);
    }

    /**
     * Wraps Iris's value in a cancellable CallbackInfoReturnable, runs the static handler with a
     * null receiver, and reads back the return value it left.
     */
    private static float irisNightVision(float iris) throws Exception {
        CallbackInfoReturnable<Float> cir = new CallbackInfoReturnable<>("getNightVision", true, iris);
        Method m = IrisNightVisionMixin.class.getDeclaredMethod("vhud$opticsNightVision", CallbackInfoReturnable.class);
        m.setAccessible(true);
        m.invoke(null, cir);
        return cir.getReturnValueF();
    }
}
