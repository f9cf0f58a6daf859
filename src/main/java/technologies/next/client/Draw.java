/*
 * Hands out BufferBuilders for immediate-mode drawing and uploads what they build. begin takes the
 * first of eight lazily created pooled builders for which m_85732_ is false, or makes a fresh
 * unpooled one when none is free, then starts it with the given mode and format. flush ends that
 * builder and uploads a non-null result.
 */
package technologies.next.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexFormat;

public final class Draw {
    private Draw() {}

    private static final BufferBuilder[] POOL = new BufferBuilder[8];

    public static BufferBuilder begin(VertexFormat.Mode mode, VertexFormat fmt) {
        BufferBuilder buf = null;
        // reuse the first pooled builder that is not currently building
        for (int i = 0; i < POOL.length; i++) {
            if (POOL[i] == null) POOL[i] = new BufferBuilder(256);
            if (!POOL[i].m_85732_()) {
                buf = POOL[i];
                break;
            }
        }
        if (buf == null) buf = new BufferBuilder(256);
        buf.m_166779_(mode, fmt);
        return buf;
    }

    public static void flush(BufferBuilder buf) {
        if (buf == null) return;
        BufferBuilder.RenderedBuffer built = buf.m_231168_();
        if (built != null) BufferUploader.m_231202_(built);
    }
}
