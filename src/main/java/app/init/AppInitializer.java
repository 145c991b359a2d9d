/*
 * One instance holds the values in fields. Each setter writes its field and, once init has set the
 * context, saves it with an asynchronous apply. init reads back only the chip id and the RDS flag,
 * each falling back to its field's current value, so 0x10 and false apply when nothing is stored.
 * A value set before init stays in memory only and is not saved later, and a stored chip id
 * replaces it when init runs.
 */
package app.init;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the application context and the settings that outlive a session: the audio chip id, RDS,
 * the ready flag and the remote mode. Before init(Context) the values live only in memory, so
 * DspDataManager's static initialisation can read them at any time.
 */
public class AppInitializer {
    private static final String PREFS = "app_settings";
    private static final String KEY_CHIP_ID = "chip_id";
    private static final String KEY_RDS = "rds_enabled";
    private static final String KEY_READY = "ready";
    private static final String KEY_REMOTE = "remote_mode";

    private static final AppInitializer instance = new AppInitializer();
    private static Context context;

    private int chipId = 0x10;
    private boolean rdsEnabled;
    private boolean ready;
    private boolean remoteMode;

    private AppInitializer() {
    }

    public static void init(Context ctx) {
        // If getApplicationContext returns null, the given context itself is kept.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        SharedPreferences prefs = prefs();
        instance.chipId = prefs.getInt(KEY_CHIP_ID, instance.chipId);
        instance.rdsEnabled = prefs.getBoolean(KEY_RDS, instance.rdsEnabled);
    }

    public static AppInitializer getInstance() {
        return instance;
    }

    private static SharedPreferences prefs() {
        // This returns null before init, which is why every setter checks it.
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public int getChipId() {
        return chipId;
    }

    public void setChipId(int chipId) {
        this.chipId = chipId;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putInt(KEY_CHIP_ID, chipId).apply();
        }
    }

    public void setRdsEnabled(boolean rdsEnabled) {
        this.rdsEnabled = rdsEnabled;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putBoolean(KEY_RDS, rdsEnabled).apply();
        }
    }

    public void setReady(boolean ready) {
        this.ready = ready;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putBoolean(KEY_READY, ready).apply();
        }
    }

    public void setRemoteMode(boolean remoteMode) {
        this.remoteMode = remoteMode;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putBoolean(KEY_REMOTE, remoteMode).apply();
        }
    }
}
