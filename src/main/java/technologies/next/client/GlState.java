/*
 * Keeps a per-frame cache of the depth test, culling, blending and depth-write toggles and the
 * four blend factors. Every getter calls snapshot, which compares snapFrame with frame and queries
 * GL again only when they differ, so the whole set is read together once for each frame value.
 * Nothing here advances frame; until it changes from outside, the getters keep returning the
 * values first read.
 */
package technologies.next.client;

import org.lwjgl.opengl.GL11;

/**
 * Caches the GL capability toggles and blend factors the indicator reads.
 *
 * <p>The GL state is read at most once per frame; every getter answers from
 * the cache and only triggers a fresh read when {@link #frame} has moved on
 * since the last snapshot.
 */
final class GlState {
  private GlState() {
  }

  /** Frame counter; equal values mean "same frame". */
  static int frame = 0;
  /**
   * Frame for which the cache was last filled. Begins at -1 so the first
   * getter of the first frame always performs the reads.
   */
  private static int snapFrame = -1;

  /** Depth test on. */
  static boolean depth;
  /** Back-face culling on. */
  static boolean cull;
  /** Blending on. */
  static boolean blend;
  /** Depth writes allowed. */
  static boolean mask;

  /** Current blend function factors, raw GL enum ints: RGB source factor. */
  static int srcRgb;
  /** RGB destination factor. */
  static int dstRgb;
  /** Alpha source factor. */
  static int srcAlpha;
  /** Alpha destination factor. */
  static int dstAlpha;

  /**
   * Read all the GL state once for this frame. Idempotent within a frame, so
   * it is cheap to call from every getter.
   */
  static void snapshot() {
    // Changes made to GL later in the same frame are not seen until frame takes a new value.
    if (snapFrame == frame) {
      return;
    }
    // snapFrame is marked before the queries, so if a query throws, this frame's cache stays
    // partly old and no getter retries until frame changes.
    snapFrame = frame;
    depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
    cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
    blend = GL11.glIsEnabled(GL11.GL_BLEND);
    mask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    srcRgb = GL11.glGetInteger(0x80C9);
    dstRgb = GL11.glGetInteger(0x80C8);
    srcAlpha = GL11.glGetInteger(0x80CB);
    dstAlpha = GL11.glGetInteger(0x80CA);
  }

  /** Each getter re-reads only if a frame has passed. */
  static boolean depth() {
    snapshot();
    return depth;
  }

  static boolean cull() {
    snapshot();
    return cull;
  }

  static boolean blend() {
    snapshot();
    return blend;
  }

  /** {@code glGetBoolean(GL_DEPTH_WRITEMASK)}: true = writes allowed. */
  static boolean mask() {
    snapshot();
    return mask;
  }

  static int srcRgb() {
    snapshot();
    return srcRgb;
  }

  static int dstRgb() {
    snapshot();
    return dstRgb;
  }

  static int srcAlpha() {
    snapshot();
    return srcAlpha;
  }

  static int dstAlpha() {
    snapshot();
    return dstAlpha;
  }
}
