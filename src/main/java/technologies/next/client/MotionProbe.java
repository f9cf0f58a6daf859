/*
 * Turns the vehicle the local player rides into a list of HUD rows. update is the only method that
 * advances state: it clears everything when the world object changes, counts elapsed world ticks
 * as steps and fades blend in or out. On each step it calls sample to dead-reckon speed, vertical
 * speed and course from position deltas, then build to refill ROWS. build adds rows read by
 * reflection through external and externalName, whose accessors taps resolves once per class and
 * caches in TAPS. All state is static and shared, and rows() hands out the same live ROWS list.
 */
package technologies.next.client;

import java.lang.ref.WeakReference;

/**
 * HUD readout for the vehicle the local player rides: motion dead-reckoned from position samples,
 * plus optional values read reflectively from the vehicle's own class.
 */
public final class MotionProbe {
  private MotionProbe() {}
  /** One row of the readout: label + value + a severity class. */
  public static final class Row { public final String key, val; public final int sev;
    /**
     * sev is 0 for CRAFT and SPD, 2 for alerts and low fuel, and 1 for every other row build and
     * external add.
     */
    Row(String k, String v, int s) { key = k; val = v; sev = s; } }

  private static net.minecraft.world.entity.Entity craft;
  /** The vehicle id the dead-reckoned state belongs to. Cleared on world change or dismount. */
  private static int craftId = Integer.MIN_VALUE;
  /** Game time of the last sampled step (logical ticks). */
  private static long lastTick = Long.MIN_VALUE;
  private static double px, py, pz;
  /**
   * Cleared whenever the mount or world changes, so the first sample after that only records a
   * position.
   */
  private static boolean primed;        // a previous position is held for this mount
  private static boolean measured;      // a valid displacement step has been taken
  private static WeakReference<Object> worldRef = new WeakReference<>(null);   // world the state belongs to
  private static float spdKmh, vsMs;
  private static float crsYaw;          // course made good: smoothed horizontal direction of travel
  private static boolean crsValid;
  /**
   * Runs from 0 to 1 in FADE steps per tick; 8 ticks take it from 0 to full, because 7 × 0.14 =
   * 0.98 and the eighth step clamps at 1.
   */
  private static float blend;
  private static final java.util.List<Row> ROWS = new java.util.ArrayList<>(8);
  private static final float EASE = 0.28f;   // smoothing factor of the followers
  private static final float FADE = 0.14f;

  /** Refreshes the probe; state only advances when the game time has moved. */
  public static void update(net.minecraft.client.Minecraft mc) {
    // Per-world clear.
    Object lvl = mc.f_91073_;
    if (lvl != worldRef.get()) {
      worldRef = new WeakReference<>(lvl);
      craft = null; craftId = Integer.MIN_VALUE; lastTick = Long.MIN_VALUE;
      primed = false; measured = false; spdKmh = 0; vsMs = 0; crsValid = false; blend = 0; ROWS.clear();
    }

    // The root of the mount stack the player sits in.
    net.minecraft.client.player.LocalPlayer pl = mc.f_91074_;
    net.minecraft.world.entity.Entity root =
        (pl != null && pl.m_20159_()) ? pl.m_20201_() : null;
    // A stack whose root is the player itself counts as not aboard.
    if (root == pl) root = null;

    // Gated on the world tick (a paused game produces no steps).
    long now = (mc.f_91073_ == null) ? lastTick : mc.f_91073_.m_46467_();
    int steps = 0;
    if (now != lastTick) {
      long n = now - lastTick;
      // Right after a clear, lastTick is Long.MIN_VALUE, so now - lastTick overflows to a negative
      // number and also lands on a single step; e.g. now = 1000 gives steps = 1.
      steps = (n >= 1 && n <= 4) ? (int) n : 1;   // a larger gap counts as a single step
      lastTick = now;
    }

    if (root == null) {
      craft = null; craftId = Integer.MIN_VALUE; primed = false;
      blend = Math.max(0f, blend - FADE * steps);
      // Rows are kept until blend reaches zero, so the readout fades out still showing its last
      // values.
      if (blend <= 0f) ROWS.clear();
      return;
    }

    // Mounting a different vehicle re-primes the motion state.
    if (root.m_19879_() != craftId) { craftId = root.m_19879_(); primed = false; measured = false;
      spdKmh = 0; vsMs = 0; crsValid = false; blend = 0f; }

    craft = root;
    blend = Math.min(1f, blend + FADE * steps);

    if (steps > 0) sample(root, steps);
    // The empty check lets a fresh mount show rows at once even while the game time is not moving.
    if (steps > 0 || ROWS.isEmpty()) build(root);
  }

  /** Displacement since the last sample, per tick. Steps of 8 blocks per tick or more are discarded. */
  private static void sample(net.minecraft.world.entity.Entity root, int steps) {
    double x = root.m_20185_(), y = root.m_20186_(), z = root.m_20189_();
    if (primed) {
      double dx = x - px, dy = y - py, dz = z - pz;
      // The displacement is divided by steps, so a two-tick gap still gives a per-tick rate.
      double flat = Math.sqrt(dx * dx + dz * dz) / steps;
      double rise = dy / steps;
      // 8 blocks per tick is 576 km/h; a step at or above it updates nothing, but the position is
      // still recorded at the end.
      if (flat < 8.0 && Math.abs(rise) < 8.0) {   // larger steps are teleports, not motion
        // Blocks per tick × 20 ticks per second × 3.6 gives km/h; e.g. 0.5 blocks per tick is 36
        // km/h, and from spdKmh = 0 one EASE step moves the follower to 10.08.
        float sp = (float) (flat * 72.0);         // blocks per tick -> km/h
        measured = true;
        spdKmh += (sp - spdKmh) * EASE;
        vsMs += (((float) (rise * 20.0)) - vsMs) * EASE;
        if (sp >= 1.5f) {
          // Course made good, averaged on the circle.
          float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
          crsYaw = crsValid ? net.minecraft.util.Mth.m_14177_(
              crsYaw + net.minecraft.util.Mth.m_14177_(yaw - crsYaw) * EASE) : yaw;
          crsValid = true;
        } else if (spdKmh < 0.75f) crsValid = false;     // nearly stopped: the course is stale
      }
    }
    // Runs even after a discarded jump, so the next step measures from the new place.
    px = x; py = y; pz = z; primed = true;
  }

  // Rebuilds ROWS from scratch.
  private static void build(net.minecraft.world.entity.Entity root) {
    ROWS.clear();
    // A name from the vehicle class wins over SuperiorHud.entityName.
    String name = externalName(root);
    if (name == null) name = SuperiorHud.entityName(root);

    ROWS.add(new Row("CRAFT", name, 0));
    if (measured) ROWS.add(new Row("SPD", String.format("%.1f KM/H", spdKmh), 0));
    external(root, ROWS);

    float yaw = net.minecraft.util.Mth.m_14177_(root.m_146908_());
    ROWS.add(new Row("HDG", bearing(yaw), 1));
    // For example, a vsMs of 1.23 shows as +1.2 M/S; values under 0.15 m/s in either direction add
    // no row.
    if (Math.abs(vsMs) >= 0.15f) ROWS.add(new Row("VS", String.format("%+.1f M/S", vsMs), 1));
    // CRS only when moving at 1.5 km/h or more and the course differs from the heading by more than 8°.
    if (crsValid && spdKmh >= 1.5f && Math.abs(net.minecraft.util.Mth.m_14177_(crsYaw - yaw)) > 8f)
      ROWS.add(new Row("CRS", bearing(crsYaw), 1));
    float pitch = net.minecraft.util.Mth.m_14177_(root.m_146909_());
    // A pitch of 5.4 shows as P+5; under 1° in either direction no row is added.
    if (Math.abs(pitch) >= 1f) ROWS.add(new Row("ATT", String.format("P%+.0f", pitch), 1));
    int crew = crew(root);
    // crew counts the player too, so CREW appears only when someone else rides along.
    if (crew > 1) ROWS.add(new Row("CREW", String.valueOf(crew), 1));
  }

  private static final String[] DIR8 = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};
  private static String bearing(float yaw) {
    // Adding 22.5 before dividing by 45 centres each sector on its point; yaw 90 gives 112.5 / 45
    // = 2.5, index 2, W, and yaw 0 gives index 0, S.
    String d = DIR8[(int) Math.floor((((yaw % 360f) + 360f) + 22.5) % 360 / 45) % 8];
    // Compass point plus degrees.
    return d + " " + (Math.floorMod((int) (yaw + 180f), 360)) + "°";
  }

  /** Passenger count, including passengers of passengers. */
  private static int crew(net.minecraft.world.entity.Entity e) {
    int n = 0;
    // Each passenger adds one plus its own passengers, so a vehicle carrying a rider who carries
    // another gives 2.
    for (net.minecraft.world.entity.Entity p : e.m_20197_()) n += 1 + crew(p);
    return n;
  }

  /**
   * Both are needed: blend can stay above zero with ROWS still empty until build has run.
   */
  public static boolean aboard() { return blend > 0.01f && !ROWS.isEmpty(); }
  public static float blend() { return blend; }
  /**
   * The live list that build clears and refills; callers see later changes.
   */
  public static java.util.List<Row> rows() { return ROWS; }
  public static float speedKmh() { return spdKmh; }
  public static float verticalMs() { return vsMs; }
  public static net.minecraft.world.entity.Entity craft() { return craft; }

  // Taps: label first, then the member names tried in order.
  private static final String[][] NUM_TAPS = {
      {"PWR", "getThrottle", "throttle"},
      {"LOAD", "getStress", "getNetworkStress", "stress"},
      {"CAP", "getCapacity", "getNetworkCapacity", "capacity"},
      {"FUEL", "getFuelTicks", "fuelTicks"}};
  private static final String[][] FLAG_TAPS = {
      {"OVERLOAD", "isOverStressed", "overStressed"}, {"DERAILED", "isDerailed", "derailed"}};
  private static final String[] STATE_TAP = {"STATE", "getStatus", "status"};
  private static final String[] NAME_TAP = {"getContraptionName", "getVehicleName", "getCraftName"};

  /**
   * Holds an entry for every class looked up, empty maps included, so a class without taps is
   * searched only once.
   */
  private static final java.util.Map<Class<?>, java.util.Map<String, java.lang.reflect.AccessibleObject>>
      TAPS = new java.util.HashMap<>();

  /** Rows read from the vehicle class's own accessors, if it has any. */
  private static void external(net.minecraft.world.entity.Entity root, java.util.List<Row> out) {
    java.util.Map<String, java.lang.reflect.AccessibleObject> t = taps(root.getClass());
    if (t.isEmpty()) return;

    Double load = num(t, "LOAD", root), cap = num(t, "CAP", root);
    if (load != null && cap != null)
      out.add(new Row("LOAD", fmt(load) + " / " + fmt(cap), 1));
    else if (load != null)
      out.add(new Row("LOAD", fmt(load), 1));
    Double pwr = num(t, "PWR", root);
    if (pwr != null)
      out.add(new Row("PWR", (pwr >= 0 && pwr <= 1) ? String.format("%.0f%%", pwr * 100) : fmt(pwr), 1));
    Double fuel = num(t, "FUEL", root);
    if (fuel != null && fuel >= 0) {
      // Fuel is given in ticks, 20 to the second; 1250 ticks are 62 s, shown as 1:02 with sev 1,
      // and anything under 30 s gets sev 2.
      int s = (int) (fuel / 20);
      out.add(new Row("FUEL", String.format("%d:%02d", s / 60, s % 60), s < 30 ? 2 : 1));
    }
    String st = text(t, "STATE", root);
    if (st != null) out.add(new Row("STATE", st, 1));
    for (String[] f : FLAG_TAPS) {
      Object v = read(t, f[0], root);
      // The row value is the flag's label, such as OVERLOAD, and only a true Boolean adds it.
      if (v instanceof Boolean && (Boolean) v) out.add(new Row("ALERT", f[0], 2));
    }
  }

  /** The name the vehicle class reports, unless it is empty or an untranslated key — else null. */
  private static String externalName(net.minecraft.world.entity.Entity root) {
    Object v = read(taps(root.getClass()), "NAME", root);
    String s = v instanceof net.minecraft.network.chat.Component
        ? ((net.minecraft.network.chat.Component) v).getString()
        : (v instanceof String) ? (String) v : null;
    if (s == null) return null;
    s = s.trim();
    // Strings starting with entity. or block. are treated as untranslated keys and fall back to
    // the entity name.
    if (s.isEmpty() || s.startsWith("entity.") || s.startsWith("block.")) return null;
    return s.toUpperCase();
  }

  private static Double num(java.util.Map<String, java.lang.reflect.AccessibleObject> t, String key, net.minecraft.world.entity.Entity root) {
    Object v = read(t, key, root);
    return (v instanceof Number) ? ((Number) v).doubleValue() : null;
  }

  private static String text(java.util.Map<String, java.lang.reflect.AccessibleObject> t, String key, net.minecraft.world.entity.Entity root) {
    Object v = read(t, key, root);
    String s = (v instanceof Enum<?>) ? ((Enum<?>) v).name()
        : (v instanceof net.minecraft.network.chat.Component) ? ((net.minecraft.network.chat.Component) v).getString()
        : (v instanceof String) ? (String) v : null;
    if (s == null) return null;
    // An enum constant such as LOW_POWER becomes LOW POWER.
    s = s.trim().replace('_', ' ').toUpperCase();
    return s.isEmpty() ? null : s;
  }

  private static Object read(java.util.Map<String, java.lang.reflect.AccessibleObject> t, String key, net.minecraft.world.entity.Entity root) {
    java.lang.reflect.AccessibleObject ao = t.get(key);
    if (ao == null) return null;
    try {
      return ao instanceof java.lang.reflect.Method ? ((java.lang.reflect.Method) ao).invoke(root)
          : ((java.lang.reflect.Field) ao).get(root);
    } catch (Throwable ignored) {
      return null;   // best effort — a failed read is an absent row, never a crash
    }
  }

  private static String fmt(double v) {
    // 99.94 formats as 99.9 and 150.4 as 150.
    return Math.abs(v) < 100 ? String.format("%.1f", v) : String.format("%.0f", v);
  }

  /** First usable accessor per tap (public no-arg method, else public field) on this class; cached per class. */
  private static java.util.Map<String, java.lang.reflect.AccessibleObject> taps(Class<?> c) {
    java.util.Map<String, java.lang.reflect.AccessibleObject> t = TAPS.get(c);
    if (t != null) return t;
    t = new java.util.HashMap<>();
    try {
      // from = 1 skips the label at index 0; NAME_TAP has no label, so it starts at 0 and is
      // stored under NAME.
      for (String[] tap : NUM_TAPS) put(t, c, tap[0], tap, 1);
      for (String[] tap : FLAG_TAPS) put(t, c, tap[0], tap, 1);
      put(t, c, STATE_TAP[0], STATE_TAP, 1);
      put(t, c, "NAME", NAME_TAP, 0);
    } catch (Throwable ignored) { /* partial results are kept */ }
    TAPS.put(c, t);
    return t;
  }

  private static void put(java.util.Map<String, java.lang.reflect.AccessibleObject> t, Class<?> c, String key, String[] names, int from) {
    for (int i = from; i < names.length; i++) {
      String n = names[i];
      try {
        // getMethod finds only public methods, inherited ones included, so the declaring class is
        // checked rather than c.
        java.lang.reflect.Method m = c.getMethod(n);
        if (m.getParameterCount() == 0 && usable(m.getDeclaringClass())) { t.put(key, m); return; }
      } catch (Throwable ignored) { }
      // The field with the same name is tried when the method is missing, takes arguments or is
      // declared in an excluded class.
      try {
        java.lang.reflect.Field f = c.getField(n);
        // An unusable field moves on to the next candidate name; the first usable method or field
        // wins.
        if (!usable(f.getDeclaringClass())) continue;
        t.put(key, f);
        return;
      } catch (Throwable ignored) { }
    }
  }

  /** Only members declared by public classes outside Minecraft, the JDK, the loader and this mod count. */
  private static boolean usable(Class<?> c) {
    // A member counts only if the class declaring it is public and foreign.
    return foreign(c) && java.lang.reflect.Modifier.isPublic(c.getModifiers());
  }

  private static boolean foreign(Class<?> c) {
    String n = c.getName();
    return !n.startsWith("net.minecraft.") && !n.startsWith("java.") && !n.startsWith("com.mojang.")
        && !n.startsWith("net.fabricmc.") && !n.startsWith(SELF);
  }

  // Derived from this class's package (technologies.next.client → technologies.next.).
  private static final String SELF = selfPrefix();
  private static String selfPrefix() {
    String p = MotionProbe.class.getPackageName();
    int i = p.lastIndexOf('.');
    // A package with no dot is used whole, followed by a dot.
    return (i > 0 ? p.substring(0, i) : p) + ".";
  }
}
