// Stand-in for Minecraft 1.20.1's client entry point (net.minecraft.client.main.Main): the stand-in game. Forge's part
// loads the mod (net.minecraftforge.fml.ModLoader); the game's part reads the user's lines from standard input or a
// file named as argument, '#' starting a comment.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--gameDir") && i + 1 < args.length) {
                FMLPaths.loadAbsolutePaths(Path.of(args[++i]));
            } else {
                rest.add(args[i]);
            }
        }
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        ModLoader.load();
        BufferedReader in = rest.isEmpty()
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : Files.newBufferedReader(Path.of(rest.get(0)), StandardCharsets.UTF_8);
        for (String raw; (raw = in.readLine()) != null; ) {
            int hash = raw.indexOf('#');
            String line = (hash < 0 ? raw : raw.substring(0, hash)).trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            FrameLog.print("error", "unknown line: " + line);
        }
    }
}
