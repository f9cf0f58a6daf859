/*
 * Holds the glide profile's numeric tuning as public static constants: hull and probe sizes,
 * timing windows, path-search budgets, gate and line drawing sizes and alphas, altitude call bands
 * and impact markers. PROBE_HALF is the only value computed from others. Nothing checks the
 * values, so any order between related constants holds only through the numbers chosen.
 */
package technologies.next.client;

/**
 * Tuning constants for the glide profile's 3D vision, path search and
 * callouts.
 */
public final class GlideStyle {
  /**
   * The private constructor means the class is never instantiated; it only holds static constants.
   */
  private GlideStyle() {
  }

  public static final double HULL_HALF = 0.3;
  public static final double HULL_CY = 0.3;
  public static final double EYE_Y = 0.4;
  public static final double PROBE_MARGIN = 0.5;
  /**
   * Derived from the two values above: 0.3 + 0.5 = 0.8, so changing HULL_HALF or PROBE_MARGIN also
   * moves this.
   */
  public static final double PROBE_HALF = HULL_HALF + PROBE_MARGIN;
  public static final double PROBE_STEP = 0.9;

  public static final double DISPLAY_S = 0.5;
  public static final double REACT_S = 0.4;
  public static final double LEAD_MARGIN_S = 0.35;

  public static final double CLEAR_LATERAL_M = 10.0;

  public static final double TURN_CMD_DEG = 30.0;

  public static final double LEAD_COMFORT = 2.2;

  /**
   * LEAD_MIN_S (3.0) sits below LEAD_MAX_S (8.0), and that order holds only while both are tuned
   * together.
   */
  public static final double LEAD_MIN_S = 3.0;

  public static final double LEAD_MAX_S = 8.0;
  public static final int OPEN_HOLD_TICKS = 10;

  public static final double DOWN_LENIENCY = 2.2;

  public static final int LOOKAHEAD_TICKS = 160;

  public static final double LOOK_RATE_DEG = 12.0;
  public static final double PITCH_RATE_DEG = 9.0;

  public static final double STALL_VH_MS = 15.0;

  public static final double TRIM_PITCH_DEG = 0.0;

  public static final double SAFE_REACH_M = 40.0;

  /**
   * The three radii are ordered DIFF_R_TIGHT 1.2 < DIFF_R_ARM 5.7 < DIFF_R_OPEN 8.0. The arm and
   * disarm holds below are lopsided: ARM_HOLD is 2 and DISARM_HOLD is 60.
   */
  public static final double DIFF_R_OPEN = 8.0;
  public static final double DIFF_R_TIGHT = 1.2;
  public static final double DIFF_R_ARM = 5.7;
  public static final double DIFF_HORIZON_S = 6.0;
  public static final double DIFF_PITCH_FULL_DEG = 25.0;
  public static final double DIFF_YAW_FULL_DEG = 45.0;
  public static final double RELEASE_MARGIN = 1.35;
  public static final int ARM_HOLD = 2;
  public static final int DISARM_HOLD = 60;

  public static final double WATCH_CHORD_M = 16.0;

  /**
   * Eight distances in ascending order, with gaps that widen as 10, 12, 15, 17, 20, 24 and 28. At
   * WATCH_STATIONS_PER_TICK = 2, all eight are covered in four ticks, which is a quarter of
   * WATCH_STATION_TTL (16).
   */
  public static final double[] WATCH_STATION_M = {8.0, 18.0, 30.0, 45.0, 62.0, 82.0, 106.0, 134.0};
  public static final int WATCH_STATIONS_PER_TICK = 2;
  public static final int WATCH_STATION_TTL = 16;

  public static final int WATCH_SPOKES = 12;
  public static final double WATCH_SPOKE_MAX_M = 16.0;
  public static final int VERIFY_PER_TICK = 48;
  public static final int RECHECK_PER_TICK = 8;

  public static final double SPLICE_AHEAD_S = 1.2;
  public static final double SPLICE_MAX_DEV_M = 12.0;
  public static final int EXTEND_WHEN_REMAINING = 8;

  public static final int MIN_SHOW_TICKS = 60;
  public static final int MISS_HOLD_TICKS = 3;
  public static final int RESOLVE_MIN_GAP_TICKS = 30;
  public static final int STALE_KEEP_TICKS = 60;
  public static final int FLIGHT_GRACE_TICKS = 12;
  public static final int NOPATH_RETRY_TICKS = 20;
  public static final int EXTEND_RETRY_TICKS = 10;

  public static final int BAR_CELLS = 12;

  public static final int GENERATED_TICKS = 8;
  public static final double GATE_SPACING = 14.0;
  /**
   * GATE_VISIBLE (16) is exactly half of GATE_CAP (32).
   */
  public static final int GATE_VISIBLE = 16;
  public static final int GATE_CAP = 32;

  public static final double GATE_MISS_FACTOR = 3.0;
  public static final double GATE_MISS_MIN_M = 12.0;

  public static final double DEVIATE_M = 45.0;
  public static final int GATE_SEGS = 36;

  /**
   * The radii are ordered GATE_R_FLOOR 0.3 < GATE_R_MIN 1.1 < GATE_R_MAX 3.0.
   */
  public static final float GATE_R_MIN = 1.1F;
  public static final float GATE_R_MAX = 3.0F;
  public static final float GATE_R_FLOOR = 0.3F;
  public static final int GATE_SPOKES = 8;
  public static final int GATE_BUILD_PER_TICK = 3;

  public static final float GATE_PX_CUR = 3.2F;
  public static final float GATE_PX_FAR = 1.8F;
  /**
   * The near clip value 2.0 lies below the near fade value 4.0, leaving a band of 2.0 between
   * them. The ring angles below likewise leave a 16-degree band between 26 and 42.
   */
  public static final double GATE_NEAR_CLIP_M = 2.0;
  public static final double GATE_NEAR_FADE_M = 4.0;
  public static final double RING_ANG_FULL_DEG = 26.0;
  public static final double RING_ANG_GONE_DEG = 42.0;

  public static final int TICK_EVERY = 3;
  public static final int TICK_MAJOR_EVERY = 3;
  public static final float TICK_MINOR = 0.22F;
  public static final float TICK_MAJOR = 0.58F;
  public static final float GATE_A_NEAR = 0.72F;
  public static final float GATE_A_FAR = 0.52F;
  public static final float GATE_FADE_POW = 1.0F;

  public static final float GATE_HALO_PX_MUL = 2.4F;
  public static final float GATE_HALO_A_MUL = 0.45F;
  public static final float GATE_BACK_PX_MUL = 3.1F;
  public static final int GATE_BACK_COUNT = 4;
  public static final int GATE_POP_TICKS = 6;
  public static final float STALE_A_MUL = 0.78F;

  public static final int PATH_CAP = 384;
  public static final int PATH_DRAW_EVERY = 2;
  public static final float LINE_PX = 2.4F;
  /**
   * The provisional width 1.8 is three quarters of LINE_PX 2.4. The halo and backing multipliers
   * are above 1 and widen a stroke, while LINE_CORE_PX_MUL is below 1 and narrows it: for example,
   * 2.4 × 0.46 ≈ 1.10 for the core.
   */
  public static final float LINE_PX_PROV = 1.8F;
  public static final double STROKE_MIN_W = 0.004;
  public static final double STROKE_MAX_W = 0.6;
  public static final float LINE_A_NEAR = 0.34F;
  public static final float LINE_A_FAR = 0.88F;
  public static final float LINE_CORE_A_NEAR = 0.72F;
  public static final float LINE_CORE_A_FAR = 1.0F;
  public static final float LINE_CORE_PX_MUL = 0.46F;
  public static final float LINE_HALO_PX_MUL = 2.3F;
  public static final float LINE_HALO_A_MUL = 0.51F;
  public static final float LINE_BACK_PX_MUL = 2.92F;
  public static final float LINE_BACK_A = 0.5F;
  /**
   * BACK_R, BACK_G and BACK_B are colour components in 0..1 that together give a near-black with a
   * slight blue bias.
   */
  public static final float BACK_R = 0.02F;
  public static final float BACK_G = 0.031F;
  public static final float BACK_B = 0.055F;
  public static final double PARTIAL_FADE_M = 45.0;
  public static final float PARTIAL_END_A = 0.1F;
  public static final double LINE_FAR_M = 150.0;
  public static final float PROV_A_MUL = 0.8F;
  /**
   * NEAR_CLIP and NEAR_FADE_M have the same value, 14.0.
   */
  public static final double NEAR_CLIP = 14.0;
  public static final double NEAR_FADE_M = 14.0;
  public static final float AMB_MIN = 0.62F;
  public static final float AMB_GAIN = 1.6F;
  public static final double SPEED_TOL_MS = 3.0;
  public static final double PITCH_TOL_DEG = 3.0;
  public static final double YAW_TOL_DEG = 10.0;
  public static final double DIVERGE_EPS = 0.15;
  public static final int DIVERGE_HOLD = 12;

  /**
   * The altitude values nest: AGL_HOT_M 30 < AGL_CONTINUOUS_M 60 < AGL_BAND_M and AGL_FINE_M (both
   * 100) < AGL_MAX_M 512. AGL_RAY_M (64) is one eighth of AGL_MAX_M.
   */
  public static final double AGL_RAY_M = 64.0;
  public static final double AGL_MAX_M = 512.0;
  public static final double AGL_BAND_M = 100.0;
  public static final double AGL_FINE_M = 100.0;
  public static final double AGL_FINE_BAND_M = 25.0;
  public static final double AGL_CONTINUOUS_M = 60.0;
  public static final double AGL_HOT_M = 30.0;

  public static final int AGL_CALL_TICKS = 20;
  public static final double AGL_FALL_ARM_M = 6.0;

  public static final double AGL_SINK_SHOW_MS = 0.5;
  public static final float AGL_LABEL_SCALE = 0.022F;

  public static final double AGL_LABEL_DIST = 10.0;

  public static final double IMPACT_MARK_LEAD_S = 4.5;
  public static final int IMPACT_MARK_R = 2;
  public static final int IMPACT_MARK_CAP = 64;
  public static final int IMPACT_MARK_REFRESH = 6;
  public static final int IMPACT_MARK_HOLD = 10;
  public static final double IMPACT_INFLATE = 0.014;
  public static final float IMPACT_CORE_A = 0.5F;
  public static final float IMPACT_FACE_A = 0.2F;
  public static final float IMPACT_EDGE_A = 0.85F;
  public static final float IMPACT_EDGE_W = 0.085F;

  public static final double PATH_CELL = 2.0;
  public static final double PATH_EDGE_M = 12.0;
  public static final int PATH_HEAD_BUCKETS = 24;
  /**
   * Five offsets, symmetric around 0.
   */
  public static final int[] PATH_FAN = {-2, -1, 0, 1, 2};
  /**
   * Three ascending values; the smallest, 0.099, equals the first entry of PATH_PITCH_CAL_RATIO.
   */
  public static final double[] PATH_SINK = {0.099, 0.21, 0.43};
  public static final double PATH_TURN_SINK_GAIN = 0.45;
  public static final double PATH_SWEEP_M = 1.0;
  /**
   * The goal values nest: PATH_GOAL_TOL_M 12 < PATH_GOAL_SNAP_M 40 < PATH_GOAL_M 140.
   */
  public static final double PATH_GOAL_M = 140.0;
  public static final double PATH_GOAL_TOL_M = 12.0;
  public static final double PATH_GOAL_SNAP_M = 40.0;
  public static final double PATH_W_RISK = 1.3;
  public static final double PATH_W_TURN = 0.55;
  public static final double PATH_W_ALT = 0.45;
  public static final double PATH_W_UNLOADED = 0.06;
  public static final int PATH_UNLOADED_RISK = 1;
  public static final double PATH_H_WEIGHT = 1.25;
  public static final int PATH_NODE_CAP = 6000;
  public static final double PATH_BEST_RISK_M = 0.6;
  public static final int PATH_EXPAND_CAP = 2600;

  /**
   * At 400 per tick, PATH_EXPAND_CAP 2600 is reached partway through the seventh tick (6 × 400 =
   * 2400), far inside the 24 ticks of PATH_MAX_TICKS, which would allow 9600. PATH_NODE_CAP 6000
   * lies between those two figures.
   */
  public static final int PATH_EXPAND_PER_TICK = 400;
  public static final int PATH_MAX_TICKS = 24;
  public static final int PATH_PROBES_PER_TICK = 900;
  public static final double PATH_SMOOTH_M = 3.0;
  public static final int PATH_OUT_CAP = 128;
  public static final double PATH_PULL_SINK_SLACK = 0.92;

  public static final double PATH_PURSUIT_M = 18.0;
  public static final double PATH_MAX_DEV_M = 7.0;
  public static final double PATH_PITCH_MIN_DEG = -3.0;
  public static final double PATH_PITCH_MAX_DEG = 55.0;

  public static final int PATH_LAVA_RISK = 4;
  public static final int PATH_ROCKET_TICKS = 20;
  public static final double PATH_CLIMB_RATE = 0.5;
  public static final int PATH_CLIMB_TICKS_PER_EDGE = 10;
  public static final double PATH_ROCKET_COST_M = 4.0;
  public static final double PATH_ROCKET_USE_FRAC = 0.5;
  public static final int PATH_ROCKET_MAX = 6;
  /**
   * This minimum of -32 reaches far below PATH_PITCH_MIN_DEG (-3), and PATH_FW_CUE_DEG (-6) lies
   * between the two.
   */
  public static final double PATH_FW_PITCH_MIN_DEG = -32.0;
  public static final double PATH_FW_CUE_DEG = -6.0;
  public static final int PATH_CACHE_TTL_TICKS = 300;

  public static final double PATH_FINE_HALF = 0.65;
  public static final double PATH_FINE_BELOW = 0.35;
  public static final double PATH_FINE_ABOVE = 0.35;
  public static final double PATH_HULL_H = 1.8;
  /**
   * Four descending values from 1.6 to 0.65, all of them below PATH_HULL_H 1.8.
   */
  public static final double[] PATH_CLEAR_LADDER = {1.6, 1.2, 0.9, 0.65};
  public static final double PATH_NUDGE_R = 4.0;
  public static final double PATH_NUDGE_VR = 2.5;
  public static final double PATH_NUDGE_STEP = 0.25;
  public static final int PATH_NUDGE_WIN = 5;
  public static final double PATH_NUDGE_RATE = 0.6;
  public static final double PATH_NUDGE_VRATE = 0.4;
  public static final double PATH_NUDGE_SAMPLE = 0.5;
  /**
   * Three descending tensions, from 1.0 down to 0.3.
   */
  public static final double[] PATH_SMOOTH_TENSION = {1.0, 0.6, 0.3};
  public static final int PATH_ROOF_PROBE_CELLS = 3;
  /**
   * Same length (four) as PATH_PITCH_CAL_DEG and, like it, ascending; taken entry for entry they
   * line up as 0.099/0, 0.114/20, 0.209/45 and 0.429/60, so an edit to one array needs a matching
   * edit to the other.
   */
  public static final double[] PATH_PITCH_CAL_RATIO = {0.099, 0.114, 0.209, 0.429};
  public static final double[] PATH_PITCH_CAL_DEG = {0.0, 20.0, 45.0, 60.0};
  public static final int PATH_TAIL_TICKS = 40;
  public static final double GAP_CALL_M = 80.0;
  public static final double GAP_CALL_R_M = 2.2;
}
