/*
 * Moves audio effect settings between three places: the live Equalizer, Virtualizer and BassBoost
 * objects (through read and apply), the package-private fields of this object, and numbered slots
 * in SharedPreferences (through load and save). The fields are the shared state of all four
 * methods, so a setting is typically read from the effects and saved, or loaded and applied. Each
 * slot's values sit under keys with its own "slotN." prefix, and its band levels are kept as one
 * comma-joined string.
 */
package jp.co.melvovo.android.localplayer.mediaplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;

import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * The settings of the audio effects (equalizer, virtualizer, bass boost) kept in numbered slots:
 * slot 0 is saved after every change and applied when the player starts, slots 1 to 5 are the
 * user's presets.
 */
public class AudioEffectSetting {
    private static final String TAG = AudioEffectSetting.class.getSimpleName();
    private static final String PREFS_NAME = "audio_effect";

    /**
     * A private preferences file named "audio_effect"; every instance and every slot shares it.
     */
    private final SharedPreferences prefs;

    boolean equalizerEnabled;
    boolean virtualizerEnabled;
    boolean bassBoostEnabled;
    /** The equalizer preset, or -1 for the custom band levels. */
    short preset = -1;
    /**
     * Starts empty, so getBandCount is 0 before any load or read.
     */
    short[] bandLevels = new short[0];
    short virtualizerStrength;
    short bassBoostStrength;

    public AudioEffectSetting(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the slot into the setting. A slot never saved leaves every effect off with no band
     * levels.
     */
    public static void load(AudioEffectSetting setting, int slot) {
        SharedPreferences prefs = setting.prefs;
        // The key prefix for the slot: slot 2 gives "slot2.", hence keys such as "slot2.bands".
        String key = "slot" + slot + ".";
        setting.equalizerEnabled = prefs.getBoolean(key + "equalizer", false);
        setting.virtualizerEnabled = prefs.getBoolean(key + "virtualizer", false);
        setting.bassBoostEnabled = prefs.getBoolean(key + "bassboost", false);
        // Stored as ints and cast back to short; values that were saved from shorts come back
        // unchanged.
        setting.preset = (short) prefs.getInt(key + "preset", -1);
        setting.virtualizerStrength = (short) prefs.getInt(key + "virtualizer.strength", 0);
        setting.bassBoostStrength = (short) prefs.getInt(key + "bassboost.strength", 0);
        String levels = prefs.getString(key + "bands", "");
        // An empty string gives no bands, because splitting "" yields one empty element that
        // Short.parseShort would reject. "-300,0,150" gives the three levels -300, 0 and 150.
        String[] values = levels.length() > 0 ? levels.split(",") : new String[0];
        setting.bandLevels = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            setting.bandLevels[i] = Short.parseShort(values[i]);
        }
    }

    public static void save(AudioEffectSetting setting, int slot) {
        String key = "slot" + slot + ".";
        StringBuilder levels = new StringBuilder();
        // Joins the levels with a comma between each pair and no trailing comma, so {-300, 0, 150}
        // becomes "-300,0,150", the form load splits.
        for (int i = 0; i < setting.bandLevels.length; i++) {
            if (i > 0) {
                levels.append(',');
            }
            levels.append(setting.bandLevels[i]);
        }
        // commit writes at once rather than in the background, so the slot is stored when save
        // returns.
        setting.prefs.edit()
                .putBoolean(key + "equalizer", setting.equalizerEnabled)
                .putBoolean(key + "virtualizer", setting.virtualizerEnabled)
                .putBoolean(key + "bassboost", setting.bassBoostEnabled)
                .putInt(key + "preset", setting.preset)
                .putInt(key + "virtualizer.strength", setting.virtualizerStrength)
                .putInt(key + "bassboost.strength", setting.bassBoostStrength)
                .putString(key + "bands", levels.toString())
                .commit();
    }

    /**
     * Takes the current state of the effects; a null effect keeps its values.
     */
    public void read(Equalizer equalizer, Virtualizer virtualizer, BassBoost bassBoost) {
        // Failures of the effect objects are logged and swallowed, so a failure part way through
        // leaves the fields read so far updated and the rest as they were.
        try {
            if (equalizer != null) {
                equalizerEnabled = equalizer.getEnabled();
                preset = equalizer.getCurrentPreset();
                // The array is resized to the equalizer's band count, replacing any levels loaded
                // from a slot.
                bandLevels = new short[equalizer.getNumberOfBands()];
                for (short i = 0; i < bandLevels.length; i++) {
                    bandLevels[i] = equalizer.getBandLevel(i);
                }
            }
            if (virtualizer != null) {
                virtualizerEnabled = virtualizer.getEnabled();
                virtualizerStrength = virtualizer.getRoundedStrength();
            }
            if (bassBoost != null) {
                bassBoostEnabled = bassBoost.getEnabled();
                bassBoostStrength = bassBoost.getRoundedStrength();
            }
        } catch (RuntimeException e) {
            LogUtil.error(TAG, "read", e);
        }
    }

    /**
     * Sets the effects to this setting: the preset, or the custom band levels when there is none.
     */
    public void apply(Equalizer equalizer, Virtualizer virtualizer, BassBoost bassBoost) {
        try {
            if (equalizer != null) {
                equalizer.setEnabled(equalizerEnabled);
                // A preset outside 0 to one below the number of presets, such as the default -1,
                // falls back to the stored band levels.
                if (preset >= 0 && preset < equalizer.getNumberOfPresets()) {
                    equalizer.usePreset(preset);
                } else {
                    // Sets only bands that are both stored and present: 3 stored levels on a
                    // 5-band equalizer set bands 0 to 2 and leave bands 3 and 4 alone.
                    for (short i = 0; i < bandLevels.length && i < equalizer.getNumberOfBands(); i++) {
                        equalizer.setBandLevel(i, bandLevels[i]);
                    }
                }
            }
            if (virtualizer != null) {
                virtualizer.setEnabled(virtualizerEnabled);
                virtualizer.setStrength(virtualizerStrength);
            }
            if (bassBoost != null) {
                bassBoost.setEnabled(bassBoostEnabled);
                bassBoost.setStrength(bassBoostStrength);
            }
        } catch (RuntimeException e) {
            LogUtil.error(TAG, "apply", e);
        }
    }

    public short getPreset() {
        return preset;
    }

    public int getBandCount() {
        return bandLevels.length;
    }

    /**
     * There is no bounds check; band must be below getBandCount, or the array access throws.
     */
    public short getBandLevel(int band) {
        return bandLevels[band];
    }

    public short getVirtualizerStrength() {
        return virtualizerStrength;
    }

    public short getBassBoostStrength() {
        return bassBoostStrength;
    }
}
