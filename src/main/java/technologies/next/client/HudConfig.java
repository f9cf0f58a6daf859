/*
 * Holds the client HUD settings as public fields, which Gson writes and reads whole as
 * pretty-printed JSON in the Forge config directory. get loads the file on first use and keeps one
 * instance for the rest of the session. Callers change fields on that instance and call save to
 * write all of them back. Gson builds the object through the no-argument constructor, so keys
 * missing from the file keep the defaults set here.
 */
package technologies.next.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

import technologies.next.SuperiorHudMod;

/** Client toggles persisted to config/vectorhud.json. */
public final class HudConfig {
    public boolean infoPanel = true;
    public boolean vitalsPanel = true;
    public boolean systemPanel = true;
    public boolean perfPanel = false;
    public boolean targetPanel = true;
    public boolean worldHealthBars = true;
    public boolean damageNumbers = true;
    public boolean lockBracket = true;
    public boolean stateTint = true;
    public boolean lowHealthVignette = true;
    public boolean killFeed = true;
    public boolean projectileWarning = true;

    public boolean creeperWarning = true;

    public boolean alertText = true;

    public boolean compass = true;
    public boolean hideVanillaCrosshair = true;

    public boolean altLadder = true;

    public String crosshair = "theme";

    public boolean hostileAlert = false;

    public float hostileNear = 12.0F;
    public float hostileMid = 24.0F;
    public float hostileFar = 36.0F;

    public String requiredItem = "";

    public boolean alertSound = true;

    public boolean voice = true;

    public float voiceVolume = 0.8F;

    public String voiceType = "male";

    public boolean bowCharge = true;

    public boolean attackMeter = true;

    public boolean vitalsBars = true;

    public boolean radarNorthUp = false;

    public boolean nanoHealthArc = true;

    public boolean flatMapInFlight = true;

    public boolean vehicleFlight = true;

    public String theme = "apex";
    public String armorFace = "auto";
    public boolean minimal = false;
    public boolean holoMap = true;

    public float holoZoom = 1.0F;

    public String ttsUrl = "";

    public boolean terrainGrid = true;

    public boolean horizonAlways = false;

    public String requiredArmor = "auto";

    public String requiredArmorSlot = "any";

    public String requiredTeam = "";

    public String autoGateNamespaces = "";

    public String themeByArmor = "";

    public int bootSpeed = 1;

    public boolean serverFairPlay = true;

    public boolean radar = false;

    public boolean scanGlow = false;

    public boolean playerList = false;

    public boolean oreScan = false;

    public boolean structScan = false;

    public boolean craftPanel = true;

    public boolean heldStock = true;

    public boolean ballistics = false;

    public boolean replaceVanillaHud = true;

    public boolean glideTunnel = true;

    public boolean glideEndless = false;

    public boolean glideAgl = false;

    public boolean groundProximity = true;

    public float glideDifficulty = 0.34F;

    public int glideVerifyBudget = 48;

    public int glideGateVisible = 12;

    public float glideLeadScale = 1.0F;

    public boolean hazardPaint = true;

    public boolean glideImpactPaint = false;

    public float scale = 1.0F;

    public float lineScale = 1.0F;

    public float hudOpacity = 1.0F;
    public float textScale = 1.0F;

    public boolean textAutoFloor = true;

    public boolean layoutBySituation = true;
    /**
     * This is written as a JSON object whose values are number arrays; the LinkedHashMap keeps
     * insertion order when written.
     */
    public Map<String, float[]> placeOffsets = new LinkedHashMap<>();
    public boolean nightOptics = true;

    public String opticsMode = "AUTO";

    public boolean opticsFusion = true;

    private static final String CONFIG_FILE = "vectorhud.json";

    /**
     * Only get sets this and nothing here clears it, so changes to the file on disk are not seen
     * until a new session.
     */
    private static HudConfig instance;

    public static HudConfig get() {
        if (instance == null) instance = load();
        return instance;
    }

    /**
     * Every field is written and the file is replaced; a failure is only logged, and the in-memory
     * values stay as they are.
     */
    public void save() {
        Path p = FMLPaths.CONFIGDIR.get().resolve(CONFIG_FILE);
        try {
            Files.writeString(p, new GsonBuilder().setPrettyPrinting().create().toJson(this));
        } catch (Exception e) {
            SuperiorHudMod.LOGGER.warn("failed to save " + CONFIG_FILE, e);
        }
    }

    // Reads the config file, or writes a default one when it is missing or empty.
    private static HudConfig load() {
        Path p = FMLPaths.CONFIGDIR.get().resolve(CONFIG_FILE);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            if (Files.exists(p)) {
                // An empty file parses to null, which falls through to writing defaults.
                HudConfig c = gson.fromJson(Files.readString(p), HudConfig.class);
                if (c != null) return c;
            }
            HudConfig c = new HudConfig();
            // Writing the defaults creates the file for the next load; if this write throws, the
            // catch below still returns defaults.
            Files.writeString(p, gson.toJson(c));
            return c;
        } catch (Exception e) {
            SuperiorHudMod.LOGGER.warn("failed to load " + CONFIG_FILE + " \u2014 using defaults", e);
            return new HudConfig();
        }
    }
}
