// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.ShaderInstance: only the members VECTOR HUD calls.
// Reads the program's JSON (shaders/core/<name>.json) from the resource provider and keeps its uniforms.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    /**
     * Unlike the game's ShaderInstance, nothing is compiled or linked here, and each uniform keeps
     * only its name, not the type, count or default values the JSON gives.
     */
    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this.name = location.toString();
        this.vertexFormat = format;
        ResourceLocation json = new ResourceLocation(location.getNamespace(), "shaders/core/" + location.getPath() + ".json");
        Resource res = provider.m_213713_(json).orElseThrow(() -> new IOException("Could not find " + json));
        try (InputStream in = res.m_215507_()) {
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (o.has("uniforms"))
                for (JsonElement u : o.getAsJsonArray("uniforms")) {
                    String n = u.getAsJsonObject().get("name").getAsString();
                    uniforms.put(n, new Uniform(n));
                }
        } catch (RuntimeException e) {
            throw new IOException("Invalid shader " + json + ": " + e.getMessage(), e);
        }
    }

    /** A built-in program of the game (no resource to read). */
    ShaderInstance(String name, VertexFormat format) {
        this.name = name;
        this.vertexFormat = format;
    }

    public String getName() { return name; }

    /** getUniform */
    public Uniform m_173348_(String name) { return uniforms.get(name); }
}
