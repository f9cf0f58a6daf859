// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.MultiBufferSource: only the members VECTOR HUD calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    /** immediate */
    static BufferSource m_109898_(BufferBuilder builder) { return new BufferSource(builder); }

    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    /** One shared builder; asking for another layer ends the one being built (like the game's immediate source). */
    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder builder;
        private RenderType current;

        protected BufferSource(BufferBuilder builder) { this.builder = builder; }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            if (current != type) {
                m_109911_();
                builder.m_166779_(type.m_173186_(), type.m_110508_());
                current = type;
            }
            return builder;
        }

        /** endBatch */
        public void m_109911_() {
            if (current != null && builder.m_85732_()) builder.m_231175_();
            current = null;
        }
    }
}
