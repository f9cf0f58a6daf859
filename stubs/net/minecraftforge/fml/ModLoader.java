// Stand-in for Forge 47's mod loading (net.minecraftforge.fml.ModLoader): finds the @Mod class and the
// @Mod.EventBusSubscriber classes on the mod's classpath root without initialising them, constructs the mod,
// registers the subscribers on the mod and Forge buses, fills each registry from the DeferredRegisters, posts the
// shader and key registration events and client setup (running its enqueued work), then registers client commands.
package net.minecraftforge.fml;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.main.FrameLog;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

public final class ModLoader {
    private ModLoader() {}

    /** Loads every mod found beside a META-INF/mods.toml and answers the mod id. */
    public static String load() throws Exception {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        List<Class<?>> mods = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        for (String name : modClassNames(cl)) {
            Class<?> c = Class.forName(name, false, cl);
            if (c.isAnnotationPresent(Mod.class)) mods.add(c);
            if (c.isAnnotationPresent(Mod.EventBusSubscriber.class)) subscribers.add(c);
        }
        if (mods.isEmpty()) throw new IllegalStateException("no @Mod class found");
        String modid = mods.get(0).getAnnotation(Mod.class).value();
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        for (Class<?> c : mods) c.getDeclaredConstructor().newInstance();
        for (Class<?> c : subscribers) {
            Mod.EventBusSubscriber s = c.getAnnotation(Mod.EventBusSubscriber.class);
            (s.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
        }
        for (IForgeRegistry<?> r : List.of(ForgeRegistries.SOUND_EVENTS)) {
            modBus.post(new RegisterEvent(r));
            long n = r.getKeys().stream().filter(k -> k.getNamespace().equals(modid)).count();
            FrameLog.print("load", modid + ": " + r.name() + " +" + n);
        }
        modBus.post(new RegisterShadersEvent(ResourceProvider.CLASSPATH));
        modBus.post(new RegisterKeyMappingsEvent(k -> { }));
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        modBus.post(setup);
        setup.work().forEach(Runnable::run);
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(ClientCommandHandler.getDispatcher()));
        return modid;
    }

    /** Class names under each classpath root that holds META-INF/mods.toml. */
    private static List<String> modClassNames(ClassLoader cl) throws IOException, URISyntaxException {
        List<String> names = new ArrayList<>();
        Enumeration<URL> tomls = cl.getResources("META-INF/mods.toml");
        while (tomls.hasMoreElements()) {
            URL u = tomls.nextElement();
            if (!"file".equals(u.getProtocol())) continue;
            Path root = Path.of(u.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.map(p -> root.relativize(p).toString().replace('\\', '/'))
                        .filter(s -> s.endsWith(".class") && !s.startsWith("net/") && !s.startsWith("com/")
                                && !s.startsWith("org/"))
                        .forEach(s -> names.add(s.substring(0, s.length() - 6).replace('/', '.')));
            }
        }
        return names;
    }
}
