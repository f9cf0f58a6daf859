/*
 * Holds the fixed set of HUD themes and turns the selected one into drawing settings. A static
 * block fills an ordered registry of palette records, and resolve/legacy turn user-supplied names,
 * including renamed keys and mk<N> numbers, into registry keys. current() picks the theme: a
 * runtime override first, else the config value, migrating and saving stale config names along the
 * way. apply() then pushes that theme's palette, hidden elements, stroke, panel, material, map
 * frame, line width and armor face into shared static fields of other HUD classes. cycle() moves
 * to the next registry key in insertion order, saves it and reapplies.
 */
package technologies.next.client;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import technologies.next.SuperiorHudMod;

/**
 * 테마 레지스트리 — 테마별 팔레트와 각 테마가 켜고 끄는 HUD 요소, 선/패널/재질 설정.
 */
public final class Theme {
    /**
     * All state is static and shared, so the class is never instantiated.
     */
    private Theme() {}

    /**
     * Holds one theme's fixed data; key must match its REGISTRY key, because apply() looks up
     * every side table by key(). The fourteen ints are ARGB colours in two parallel groups of
     * seven, the second group prefixed b. In every registered entry the second colour of each
     * group (iceG, bIceG) is built with translucent() and the rest with opaque(). apply() copies
     * fringe and fringeStrength to HudDraw; breathe, scanline and bootStyle are not read in this
     * class.
     */
    public record Def(String key, String label, String desc,
                      int ice, int iceG, int hot, int red,
                      int ink1, int ink2, int ink3,
                      int bIce, int bIceG, int bHot, int bRed,
                      int bInk1, int bInk2, int bInk3,
                      boolean fringe, float fringeStrength, float breathe,
                      boolean scanline, String bootStyle) {}

    /**
     * Insertion order matters: cycle() walks the keys in this order and wraps from the last back
     * to the first. The map is public and mutable, so adding or removing entries changes cycling
     * and lookups everywhere.
     */
    public static final Map<String, Def> REGISTRY = new LinkedHashMap<>();
    /**
     * Package-private edge colours written as signed ints; they are negative because the alpha
     * byte's top bit is set.
     */
    static final int EDGE_INK1 = -3882828;
    static final int EDGE_INK2 = -4869723;
    static final int EDGE_INK3 = -5658980;
    static {
        // Each key appears twice, as the map key and as Def.key, and the two must stay identical
        // or apply() would miss that theme's side tables. Entries are added in cycle order,
        // starting with apex, which is also the fallback in current().
        REGISTRY.put("apex", new Def("apex", "APEX", "Three modes — rotates into battle",
            opaque(3385842), translucent(8772095), opaque(16756284), opaque(16729650),
            opaque(14085621), opaque(9417922), opaque(6060680),
            opaque(16738876), translucent(16753535), opaque(16764570), opaque(16722462),
            opaque(16114386), opaque(12623496), opaque(9072218),
            true, 0.25f, 0.03f, false, "assemble"));
        REGISTRY.put("draft", new Def("draft", "DRAFT", "Diagnosis & analysis — cyan skeleton, amber readouts",
            opaque(8176872), translucent(11132159), opaque(15773792), opaque(16729650),
            opaque(15398138), opaque(10994642), opaque(7112596),
            opaque(12856115), translucent(9313831), opaque(15712074), opaque(16736834),
            opaque(15853280), opaque(12559516), opaque(8020572),
            true, 0.12f, 0.02f, false, "assemble"));
        REGISTRY.put("ghost", new Def("ghost", "GHOST", "Near-silent — green vocabulary",
            opaque(8373914), translucent(10934716), opaque(12572832), opaque(12077114),
            opaque(12505796), opaque(8163719), opaque(5135445),
            opaque(12091498), translucent(13408896), opaque(13406304), opaque(12600368),
            opaque(13158076), opaque(9604483), opaque(5920334),
            false, 0f, 0f, false, "sweep"));
        // Keys and labels can differ (monocle shows as TERMINAL, plain as KEYHOLE, clean as ORBIT,
        // mini as AEGIS); config and side tables always use the key, while labelOf() gives the
        // label.
        REGISTRY.put("monocle", new Def("monocle", "TERMINAL", "Green terminal — five-function dock",
            opaque(8120443), translucent(5222479), opaque(13631439), opaque(14703164),
            opaque(11987126), opaque(7776374), opaque(4877130),
            opaque(15249531), translucent(11565647), opaque(16767136), opaque(15220778),
            opaque(14731432), opaque(11047024), opaque(7035456),
            false, 0f, 0.02f, true, "terminal"));
        REGISTRY.put("scan", new Def("scan", "SCAN", "Scanning — brackets, vitals, range",
            opaque(5227511), translucent(2850736), opaque(14480127), opaque(16747068),
            opaque(15398911), opaque(10143968), opaque(5602966),
            opaque(16736848), translucent(11022886), opaque(16770780), opaque(16723476),
            opaque(16773610), opaque(14658718), opaque(9199444),
            true, 0.18f, 0.035f, true, "sweep"));
        REGISTRY.put("plain", new Def("plain", "KEYHOLE", "White-dominant — one integrated widget",
            opaque(15265006), translucent(13160144), opaque(14212318), opaque(14704720),
            opaque(15791092), opaque(11844285), opaque(8028291),
            opaque(15784148), translucent(13676716), opaque(15253688), opaque(15224896),
            opaque(16050406), opaque(12626084), opaque(8417384),
            false, 0f, 0f, false, "assemble"));
        REGISTRY.put("clean", new Def("clean", "ORBIT", "Curved field — twin radial dials",
            opaque(7317704), translucent(4881044), opaque(15249482), opaque(14178378),
            opaque(15594229), opaque(11056830), opaque(7240320),
            opaque(13138024), translucent(10115664), opaque(15243352), opaque(14698552),
            opaque(15787746), opaque(12100766), opaque(7891040),
            false, 0f, 0.02f, false, "assemble"));
        REGISTRY.put("mini", new Def("mini", "AEGIS", "Biomechanics — nested hex tunnel",
            opaque(12577527), translucent(8371668), opaque(15769660), opaque(15755866),
            opaque(16186365), opaque(11980246), opaque(7243150),
            opaque(15773860), translucent(12615800), opaque(15777952), opaque(15749184),
            opaque(16445162), opaque(13414054), opaque(8548458),
            true, 0.1f, 0.03f, false, "assemble"));
        REGISTRY.put("nano", new Def("nano", "NANO", "Generative — quiet until something matters",
            opaque(8703696), translucent(11066594), opaque(14217710), opaque(12589072),
            opaque(15398133), opaque(10602186), opaque(6523537),
            opaque(10609366), translucent(12381413), opaque(15727610), opaque(14686732),
            opaque(15989756), opaque(12048601), opaque(7773603),
            true, 0.26f, 0.04f, false, "assemble"));
        REGISTRY.put("raptor", new Def("raptor", "RAPTOR", "Weaponized military interface",
            opaque(6750003), translucent(10747765), opaque(15925228), opaque(16726826),
            opaque(15138780), opaque(11856028), opaque(10539136),
            opaque(9240340), translucent(9240381), opaque(16056288), opaque(16725016),
            opaque(15925224), opaque(13041550), opaque(11724926),
            false, 0f, 0.02f, false, "assemble"));
        REGISTRY.put("trace", new Def("trace", "TRACE", "Angular white — circuit traces",
            opaque(15397622), translucent(13032678), opaque(5879807), opaque(16726826),
            opaque(15923194), opaque(11188416), opaque(7240322),
            opaque(9427186), translucent(11592959), opaque(15398655), opaque(16722462),
            opaque(16055039), opaque(12110550), opaque(8030354),
            false, 0f, 0.02f, false, "assemble"));
        REGISTRY.put("strata", new Def("strata", "STRATA", "Stepped plates — black white red",
            opaque(15922679), translucent(14278884), opaque(16734798), opaque(16722462),
            opaque(16251129), opaque(12435651), opaque(8159364),
            opaque(16312807), translucent(15254720), opaque(16730686), opaque(16722462),
            opaque(16448250), opaque(13290444), opaque(9145744),
            false, 0f, 0.02f, false, "assemble"));
        REGISTRY.put("relay", new Def("relay", "RELAY", "Edge-hugging — badge column, rule and chip",
            opaque(7648468), translucent(10473704), opaque(15768124), opaque(15219242),
            opaque(15594744), opaque(11058374), opaque(7044229),
            opaque(15226426), translucent(16747106), opaque(16760954), opaque(16722462),
            opaque(16181474), opaque(13018780), opaque(8809572),
            true, 0.1f, 0.02f, false, "assemble"));
        // friendly repeats its three ink colours unchanged in the b-prefixed group.
        REGISTRY.put("friendly", new Def("friendly", "FRIENDLY NEIGHBORHOOD", "Homemade suit — orange calibration HUD",
            opaque(15904864), translucent(16765057), opaque(16765057), opaque(16726818),
            opaque(10131338), opaque(8354928), opaque(5593938),
            opaque(15243848), translucent(16301168), opaque(16765057), opaque(16726818),
            opaque(10131338), opaque(8354928), opaque(5593938),
            false, 0f, 0.02f, false, "assemble"));
    }

    /**
     * ORs the alpha byte 0xFF over a 24-bit RGB value, e.g. opaque(0x123456) = 0xFF123456; any
     * bits already in the top byte are ORed, not replaced.
     */
    private static int opaque(int rgb) { return 0xFF000000 | rgb; }
    /**
     * Same as opaque but with alpha byte 0x48 (72 of 255), so translucent(0x123456) = 0x48123456.
     */
    private static int translucent(int rgb) { return 0x48000000 | rgb; }

    /* ── 별칭 테이블 ──
       옛 테마 이름과 mk<N> 번호를 현재 키로 정규화합니다. */
    private static final Pattern LEGACY_FORM = Pattern.compile("^mk(\\d+)$");
    /**
     * Sparse table from mk number to current key. Several numbers may share a key (1 and 2 both
     * give monocle), and any unlisted number makes legacy() return null. Map.ofEntries rejects
     * duplicate numbers when the class loads.
     */
    private static final Map<Integer, String> LEGACY_BY_NUMBER = Map.ofEntries(
        Map.entry( 1, "monocle"),   Map.entry( 2, "monocle"),
        Map.entry( 3, "plain"),
        Map.entry( 6, "clean"),
        Map.entry( 7, "apex"),
        Map.entry(33, "strata"),
        Map.entry(40, "trace"),
        Map.entry(42, "draft"),
        Map.entry(43, "relay"),
        Map.entry(45, "scan"),
        Map.entry(46, "mini"),
        Map.entry(50, "nano"),
        Map.entry(85, "ghost")
    );
    /**
     * Maps an old name to its current key and is checked before the mk<N> form; lookups always
     * receive input that is already lower-cased.
     */
    private static final Map<String, String> RENAMED = Map.of("ginsu", "strata", "shotgun", "trace");

    /** 이름을 현재 레지스트리 키로 정규화(현재 키, 바뀐 이름, mk<N> 번호까지 처리). 알 수 없으면 null. */
    public static String resolve(String key) {
        // Null, empty and whitespace-only names all resolve to null, which callers treat as
        // unknown.
        if (key == null || key.isBlank()) return null;
        // Normalising here lets " Apex " match "apex"; Locale.ROOT keeps the lower-casing
        // independent of the user's locale.
        key = key.trim().toLowerCase(Locale.ROOT);
        if (REGISTRY.containsKey(key)) return key;
        // Only names outside the registry reach the legacy tables, so a current key is never
        // remapped.
        return legacy(key);
    }

    /**
     * Expects a trimmed, lower-case, non-null key, since Map.of lookups reject null; returns a
     * current key or null.
     */
    private static String legacy(String key) {
        String renamed = RENAMED.get(key);
        if (renamed != null) return renamed;
        // matches() must cover the whole string, so "mk7" is accepted but "mk7x" or "xmk7" is not.
        Matcher m = LEGACY_FORM.matcher(key);
        if (!m.matches()) return null;
        // Worked case: "mk07" captures "07", Integer.valueOf gives 7, which maps to apex; "mk4"
        // parses but is unlisted, so the result is null. A digit run too long for an int throws
        // NumberFormatException and also yields null.
        try { return LEGACY_BY_NUMBER.get(Integer.valueOf(m.group(1))); }
        catch (NumberFormatException e) { return null; }
    }

    /** UI용 표기 이름 — 알 수 없는 키는 원본 문자열, null이면 빈 문자열. */
    public static String labelOf(String key) {
        // Goes through resolve, so "mk7" and "ginsu" show as APEX and STRATA.
        String k = resolve(key);
        Def d = k == null ? null : REGISTRY.get(k);
        // Unknown names echo the caller's original, untrimmed string, so "foo" stays "foo"; null
        // becomes the empty string.
        return d != null ? d.label() : (key == null ? "" : key);
    }

    /**
     * Empty means no override; otherwise it is always a registry key. It is set at runtime only
     * and never written to config.
     */
    private static String override = "";
    /**
     * An unknown or null name clears the override instead of keeping the previous one, so
     * current() falls back to the config theme.
     */
    public static void setOverride(String key) { String k = resolve(key); override = (k != null && REGISTRY.containsKey(k)) ? k : ""; }

    /**
     * Always returns a registered Def. When an override is active it returns at once, so the
     * config migration below does not run on that call.
     */
    public static Def current() {
        if (!override.isEmpty()) { Def o = REGISTRY.get(override); if (o != null) return o; }
        HudConfig cfg = HudConfig.get();
        // "minimal"/"cinematic"은 테마가 아니라 옵션이므로 옵션으로 옮기고 테마는 apex로 되돌립니다.
        if ("minimal".equalsIgnoreCase(cfg.theme) || "cinematic".equalsIgnoreCase(cfg.theme)) {
            // "minimal" sets the minimal flag true and "cinematic" sets it false; either way the
            // theme becomes apex and is saved, so this branch fires only once per stale config.
            cfg.minimal = "minimal".equalsIgnoreCase(cfg.theme);
            cfg.theme = "apex"; cfg.save();
        }
        // Only renamed names and mk<N> forms produce a value; a current key or an unknown name
        // gives null and nothing is saved. Example: "MK42" is trimmed and lowered to "mk42", then
        // rewritten and saved as "draft".
        String migrated = cfg.theme == null ? null : legacy(cfg.theme.trim().toLowerCase(Locale.ROOT));
        // 옛 이름/mk<N> 키는 현재 키로 바꿔 저장합니다.
        if (migrated != null) { cfg.theme = migrated; cfg.save(); }
        // The lookup uses cfg.theme as stored, without trimming or lower-casing, so an unknown,
        // mis-cased or null theme falls through to apex. That fallback is not written back to
        // config.
        Def d = REGISTRY.get(cfg.theme);
        return d != null ? d : REGISTRY.get("apex"); // default
    }

    /* ── 테마별로 숨기는 HUD 요소 ── */
    private static final Map<String, Set<String>> HIDE = Map.of(
        "apex",    Set.of(),
        "draft",   Set.of("dock"),
        "ghost",   Set.of("dock", "armor", "feed", "structscan", "contacts", "altladder"),
        "monocle", Set.of("structscan"),
        "scan",    Set.of("dock", "structscan"),
        "nano",    Set.of("dock"),
        "plain",   Set.of("dock", "structscan", "feed"),
        "clean",   Set.of("dock", "structscan", "feed"),
        "mini",    Set.of("dock", "structscan", "feed"),
        "friendly",Set.of("dock")
    );
    // 3중 글로우를 쓰지 않는 테마
    private static final Set<String> NO_GLOW = Set.of("plain", "clean", "ghost", "monocle");

    /**
     * Only nano gets a non-default stroke; apply() gives every other theme HudDraw.Stroke.LINE,
     * which also makes ADDITIVE false for them.
     */
    private static final Map<String, HudDraw.Stroke> STROKES = Map.of("nano", HudDraw.Stroke.NANO);
    /**
     * With these three tables empty, apply() always sets BACKING and TEXT_SHADE to 0 and FRAMELESS
     * to false.
     */
    private static final Map<String, Integer> BACKINGS = Map.of();
    private static final Set<String> FRAMELESS = Set.of();
    private static final Map<String, Integer> TEXT_SHADES = Map.of();

    /**
     * Themes that switch on HudDraw.AVIONICS; only raptor is listed.
     */
    private static final Set<String> AVIONIC = Set.of("raptor");
    /**
     * Applied after the config line scale is clamped to 1–2, so raptor's width ranges from 1.3 to
     * 2.6.
     */
    private static final Map<String, Float> WIDTH_BOOST = Map.of("raptor", 1.3f); // 30% 두꺼운 선

    /* 테마별 기본 갑옷 면 — config.armorFace가 유효한 값이면 그것이 우선합니다. */
    private static final Map<String, ArmorFace.Face> ARMOR_FACES = Map.ofEntries(
        Map.entry("apex",     ArmorFace.Face.TILES),
        Map.entry("clean",    ArmorFace.Face.TILES),
        Map.entry("plain",    ArmorFace.Face.TILES),
        Map.entry("scan",     ArmorFace.Face.TILES),
        Map.entry("mini",     ArmorFace.Face.TILES),
        Map.entry("draft",    ArmorFace.Face.REACTOR),
        Map.entry("relay",    ArmorFace.Face.REACTOR),
        Map.entry("nano",     ArmorFace.Face.REACTOR),
        Map.entry("ghost",    ArmorFace.Face.REACTOR),
        Map.entry("monocle",  ArmorFace.Face.SILHOUETTE),
        Map.entry("strata",   ArmorFace.Face.SILHOUETTE),
        Map.entry("trace",    ArmorFace.Face.SILHOUETTE),
        Map.entry("raptor",   ArmorFace.Face.SILHOUETTE),
        Map.entry("friendly", ArmorFace.Face.SILHOUETTE)
    );

    /**
     * apply() calls SuperiorHud.setBattleTinted(true) for these themes and false for all others.
     */
    private static final Set<String> BATTLE_TINTED = Set.of("raptor");

    /**
     * Holds the elements hidden by the active theme and is replaced wholesale by apply(). Until
     * the first apply() it is empty, so on() reports every element as shown.
     */
    private static Set<String> hidden = Set.of();
    /**
     * Themes missing from HIDE (raptor, trace, strata, relay) get an empty set, so every element
     * is on for them.
     */
    public static boolean on(String element) { return !hidden.contains(element); }

    /**
     * apply() falls back to CUT for unlisted themes, though all fourteen registry keys are listed
     * here.
     */
    private static final Map<String, HudDraw.Panel> PANELS = Map.ofEntries(
        Map.entry("mini",   HudDraw.Panel.HEX),
        Map.entry("nano",   HudDraw.Panel.TRAPEZOID),
        Map.entry("raptor", HudDraw.Panel.MILITARY),
        Map.entry("trace",  HudDraw.Panel.PCB),
        Map.entry("strata", HudDraw.Panel.STEPPED),
        Map.entry("relay",  HudDraw.Panel.STEPPED),
        Map.entry("draft",  HudDraw.Panel.STEPPED),
        Map.entry("scan",   HudDraw.Panel.PCB),
        Map.entry("friendly", HudDraw.Panel.PCB),
        Map.entry("apex",   HudDraw.Panel.CUT),
        Map.entry("plain",  HudDraw.Panel.CUT),
        Map.entry("clean",  HudDraw.Panel.CUT),
        Map.entry("ghost",  HudDraw.Panel.CUT),
        Map.entry("monocle",HudDraw.Panel.CUT)
    );
    /**
     * Per-theme material passed to Signature.setMaterial; an unlisted key would get
     * Signature.PLAIN_MAT. The constructor and glow arguments are positional and defined by
     * Signature.Mat.
     */
    private static final Map<String, Signature.Mat> MATERIALS = Map.ofEntries(
        Map.entry("monocle",  new Signature.Mat(0.00f, false, false, 0f, -1, 1.00f, Signature.Shape.KEYSTONE, 0.06f, Signature.Close.CLOSED, 0f).glow(0.50f, 0f)),
        Map.entry("plain",    new Signature.Mat(0.12f, true,  false, 0f, -1, 1.00f, Signature.Shape.COFFIN, 0.45f, Signature.Close.CLOSED, 1.4f).glow(0.60f, 0f)),
        Map.entry("clean",    new Signature.Mat(0.00f, false, false, 0f,  0, 2.4f, Signature.Shape.TRAPEZOID, 0.08f, Signature.Close.CLOSED, 1.6f).glow(0.80f, 0f)),
        Map.entry("apex",     new Signature.Mat(0.00f, false, false, 0f, -1, 1.00f, Signature.Shape.OCT45, 0.28f, Signature.Close.CLOSED, 1.4f).glow(1.00f, 0.07f)),
        Map.entry("strata",   new Signature.Mat(0.00f, false, true,  1.2f, 0, 2.00f, Signature.Shape.STEP, 0.18f, Signature.Close.CLOSED, 1.8f).glow(0.70f, 0.03f)),
        Map.entry("trace",    new Signature.Mat(0.10f, false, false, 0f,  0, 2.00f, Signature.Shape.STEP, 0.30f, Signature.Close.CLOSED, 1.6f).glow(0.50f, 0f)),
        Map.entry("draft",    new Signature.Mat(0.12f, true,  true,  1.6f, 0, 2.50f, Signature.Shape.CHAMFER1, 0.42f, Signature.Close.CLOSED, 2.4f).glow(0.80f, 0f)),
        Map.entry("relay",    new Signature.Mat(0.10f, true,  false, 0f,  0, 3.00f, Signature.Shape.CHAMFER1, 0.40f, Signature.Close.RAIL, 1.6f).glow(0.90f, 0.04f)),
        Map.entry("scan",     new Signature.Mat(0.00f, false, false, 0f, -1, 1.00f, Signature.Shape.SQUARE, 0.00f, Signature.Close.REGISTER, 0f).glow(0.40f, 0f)),
        Map.entry("mini",     new Signature.Mat(0.00f, false, true,  2.2f, -1, 1.00f, Signature.Shape.HEXFLAT, 0.00f, Signature.Close.CLOSED, 2f).glow(0.70f, 0.05f)),
        Map.entry("nano",     new Signature.Mat(0.00f, false, false, 0f, -1, 1.00f, Signature.Shape.TRAPEZOID, 0.12f, Signature.Close.CLOSED, 1.2f).glow(0.80f, 0.05f)),
        Map.entry("ghost",    new Signature.Mat(0.06f, true,  false, 0f,  0, 3.00f, Signature.Shape.SQUARE, 0.00f, Signature.Close.BRACKETS, 0f).glow(0.40f, 0f)),
        Map.entry("raptor",   new Signature.Mat(0.00f, false, true,  1.4f, 0, 1.80f, Signature.Shape.OCT45, 0.18f, Signature.Close.CLOSED, 2f).glow(0.60f, 0f)),
        Map.entry("friendly", new Signature.Mat(0.00f, false, false, 0f, -1, 1.00f, Signature.Shape.SQUARE, 0.00f, Signature.Close.CLOSED, 0f).glow(0.30f, 0f))
    );

    /**
     * Must run after the config theme or the override changes, or drawing keeps the old look. Each
     * step below overwrites shared static fields in HudDraw, MapStyle, Signature, ArmorFace and
     * SuperiorHud, keyed on the theme's key.
     */
    public static void apply() {
        // current() may migrate and save the config theme as a side effect here.
        Def d = current();
        SuperiorHud.setPalette(d);
        hidden = HIDE.getOrDefault(d.key(), Set.of());
        HudDraw.STROKE  = STROKES.getOrDefault(d.key(), HudDraw.Stroke.LINE);
        HudDraw.GLOW3   = !NO_GLOW.contains(d.key());
        // Must follow the STROKE assignment because additive blending is derived from it: nano
        // draws additively and every other theme does not.
        HudDraw.ADDITIVE = (HudDraw.STROKE != HudDraw.Stroke.LINE);
        HudDraw.FRINGE     = d.fringe();
        HudDraw.FRINGE_A   = d.fringeStrength();
        HudDraw.BACKING    = BACKINGS.getOrDefault(d.key(), 0);
        HudDraw.FRAMELESS  = FRAMELESS.contains(d.key());
        HudDraw.PANEL_STYLE = PANELS.getOrDefault(d.key(), HudDraw.Panel.CUT);
        // Maps each theme to a frame number; apex, plain, clean, monocle and friendly take the
        // default 0.
        MapStyle.MAP_FRAME  = switch (d.key()) { case "nano", "raptor", "ghost" -> MapStyle.FRAME_SPHERE;
                                               case "trace", "strata", "mini" -> MapStyle.FRAME_DISC;
                                               case "scan" -> MapStyle.FRAME_SLAB;
                                               case "draft", "relay" -> MapStyle.FRAME_BOWL;
                                               default -> MapStyle.FRAME_STACK; };
        Signature.set(d.key());
        Signature.setMaterial(MATERIALS.getOrDefault(d.key(), Signature.PLAIN_MAT));
        // 지도 톤다운
        MapStyle.TONE    = 0.88f;
        HudDraw.TEXT_SHADE = TEXT_SHADES.getOrDefault(d.key(), 0);
        HudDraw.AVIONICS = AVIONIC.contains(d.key());
        SuperiorHud.setBattleTinted(BATTLE_TINTED.contains(d.key()));
        // 설정의 선 굵기(1~2배로 제한)에 테마별 배율을 곱합니다.
        HudDraw.WIDTH = Math.max(1.0f, Math.min(2.0f, technologies.next.client.HudConfig.get().lineScale))
            * WIDTH_BOOST.getOrDefault(d.key(), 1.0f);
        // 갑옷 면: "auto"/빈 값이면 테마 기본값, 알 수 없는 값은 경고 후 auto로 처리합니다.
        String want = technologies.next.client.HudConfig.get().armorFace;
        // A non-blank value other than "auto" (any case) is looked up through ArmorFace.of; null,
        // blank or auto leave fromCfg null so the theme default applies.
        ArmorFace.Face fromCfg = (want != null && !want.isBlank() && !"auto".equalsIgnoreCase(want))
            ? ArmorFace.of(want) : null;
        // Repeats the condition above, so a specific value whose lookup came back null is the
        // unknown case. The warning is logged on every apply() call, and the face then continues
        // as auto.
        if (fromCfg == null && want != null && !want.isBlank() && !"auto".equalsIgnoreCase(want))
            technologies.next.SuperiorHudMod.LOGGER.warn(
                "vectorhud.json: armorFace \"{}\" is not a known face - continuing as auto (valid: {})",
                want, String.join(" / ", ArmorFace.KEYS));
        // The config choice wins over the theme; otherwise ARMOR_FACES supplies the default, e.g.
        // ghost gets REACTOR and raptor SILHOUETTE.
        ArmorFace.ACTIVE = (fromCfg != null) ? fromCfg : ARMOR_FACES.getOrDefault(d.key(), ArmorFace.Face.SILHOUETTE);
    }

    /**
     * Steps to the next theme, saves it to config and reapplies, returning the new key. It starts
     * from current().key(), which is the override key while an override is set.
     */
    public static String cycle() {
        // Snapshot of the keys in insertion order.
        String[] keys = REGISTRY.keySet().toArray(new String[0]);
        String cur = current().key();
        for (int i = 0; i < keys.length; i++) if (keys[i].equals(cur)) {
            // The modulo wraps the end back to the start: with fourteen themes, friendly at index
            // 13 gives (13 + 1) % 14 = 0, which is apex.
            String next = keys[(i + 1) % keys.length];
            // Written into config and the override cleared before apply(), which reads it back
            // through current().
            technologies.next.client.HudConfig.get().theme = next;
            technologies.next.client.HudConfig.get().save();
            override = "";
            apply();
            technologies.next.client.HudVoice.cue("theme_changed");
            return next;
        }
        // Reached only if the current key is missing from the snapshot; current() always returns a
        // registry key, so in practice the loop returns first.
        return cur;
    }
}
