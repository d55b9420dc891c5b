/*
 * Gives typed access to per-instrument settings stored in the SessionStore session selected for a
 * key. The constructor opens the session name recorded as selected for that key, or "Default" when
 * none is recorded. Getters read the stored string and parse it with the private helpers, falling
 * back to each setting's default when it is missing or unparsable. Setters hand values to
 * SessionStore, which re-saves its whole cache on each write. Some keys append a taal key, raag
 * name or string index, so each variant is stored on its own.
 */
package app.ui;

import android.content.Context;

public class InstrumentSettings {

    /**
     * Holds the application context rather than the caller's context.
     */
    private final Context appContext;
    private final String key;
    private final SessionStore store;

    public InstrumentSettings(Context context, String key) {
        this.appContext = context.getApplicationContext();
        this.key = key;
        // The session is fixed here: if another session is selected later, this instance keeps
        // reading and writing the old one, so a new instance is needed to follow the change.
        this.store = SessionStore.openSelected(appContext, key);
    }

    public String getSessionName() { return store.getName(); }

    // ===== Tabla =====
    public boolean isTablaMasterPlay() { return getBoolean("TablaMasterPlay", true); }
    /**
     * setValue turns the value into text with String.valueOf, so true is saved as "true" and read
     * back by getBoolean.
     */
    public void setTablaMasterPlay(boolean v) { store.setValue("TablaMasterPlay", v); }

    public int getTablaVolume() { return getInt("TablaVolume", 60); }
    public void setTablaVolume(int v) { store.setValue("TablaVolume", v); }

    public int getTablaPitchShiftCents() { return getInt("TablaPitchShiftCents", 0); }
    public void setTablaPitchShiftCents(int v) { store.setValue("TablaPitchShiftCents", v); }

    public int getTablaBayanScalePosition() { return getInt("TablaBayanScalePosition", 6); }
    public void setTablaBayanScalePosition(int v) { store.setValue("TablaBayanScalePosition", v); }

    public int getTablaVariation(String taalKey) {
        // Each taal gets its own key, for example taal key k is stored as "TablaVariation-k",
        // defaulting to 0 until first set.
        return getInt("TablaVariation-" + taalKey, 0);
    }
    public void setTablaVariation(String taalKey, int v) { store.setValue("TablaVariation-" + taalKey, v); }

    public int getTablaTempo(String taalKey, int defBpm) {
        // The default comes from the caller, so each taal can start at its own tempo until a tempo
        // is saved for it.
        return getInt("TablaTempo-" + taalKey, defBpm);
    }
    public void setTablaTempo(String taalKey, int v) { store.setValue("TablaTempo-" + taalKey, v); }

    // ===== Manjeera =====
    public boolean isManjeeraMasterPlay() { return getBoolean("ManjeeraMasterPlay", false); }
    public void setManjeeraMasterPlay(boolean v) { store.setValue("ManjeeraMasterPlay", v); }

    public int getManjeeraVolume() { return getInt("ManjeeraVolume", 15); }
    public void setManjeeraVolume(int v) { store.setValue("ManjeeraVolume", v); }

    public int getManjeeraVariation(String taalKey) {
        return getInt("ManjeeraVariation-" + taalKey, 0);
    }
    public void setManjeeraVariation(String taalKey, int v) { store.setValue("ManjeeraVariation-" + taalKey, v); }

    // ===== Swar Mandal =====
    public boolean isSwarMandalMasterPlay() { return getBoolean("SwarMandalMasterPlay", false); }
    public void setSwarMandalMasterPlay(boolean v) { store.setValue("SwarMandalMasterPlay", v); }

    public int getSwarMandalTypeIndex() { return getInt("SwarMandalTypeIndex", 0); }
    public void setSwarMandalTypeIndex(int v) { store.setValue("SwarMandalTypeIndex", v); }

    public int getSwarMandalVolume() { return getInt("SwarMandalVolume", 50); }
    public void setSwarMandalVolume(int v) { store.setValue("SwarMandalVolume", v); }

    public int getSwarMandalRepeatingInterval() { return getInt("SwarMandalRepeatingInterval", 5); }
    public void setSwarMandalRepeatingInterval(int v) { store.setValue("SwarMandalRepeatingInterval", v); }

    public int getSwarMandalTempo() { return getInt("SwarMandalTempo", 530); }
    public void setSwarMandalTempo(int v) { store.setValue("SwarMandalTempo", v); }

    public int getSwarMandalPitchShiftCents() { return getInt("SwarMandalPitchShiftCents", 0); }
    public void setSwarMandalPitchShiftCents(int v) { store.setValue("SwarMandalPitchShiftCents", v); }

    public int getSwarMandalRaagPosition() { return getInt("SwarMandalRaagPosition", 0); }
    public void setSwarMandalRaagPosition(int v) { store.setValue("SwarMandalRaagPosition", v); }

    // ===== Scale / Sam / Raag =====
    public int getScalePosition() { return getInt("ScalePosition", 6); }
    public void setScalePosition(int v) { store.setValue("ScalePosition", v); }

    public boolean isSamEnabled() { return getBoolean("SamEnabled", false); }
    public void setSamEnabled(boolean v) { store.setValue("SamEnabled", v); }

    public int getSamInstrument() { return getInt("SamInstrument", 0); }
    public void setSamInstrument(int v) { store.setValue("SamInstrument", v); }

    public int getSamVolume() { return getInt("SamVolume", 30); }
    public void setSamVolume(int v) { store.setValue("SamVolume", v); }

    public String getRaagAroha(String raagName) {
        // Returns null when no notes were saved for this raag, since getString passes the null
        // default through; callers must handle that.
        return getString("RaagAroha-" + raagName, null);
    }
    /**
     * Strings are stored as given, without the String.valueOf conversion setValue applies.
     */
    public void setRaagAroha(String raagName, String notes) { store.setString("RaagAroha-" + raagName, notes); }

    public String getRaagAvaroha(String raagName) {
        return getString("RaagAvaroha-" + raagName, null);
    }
    public void setRaagAvaroha(String raagName, String notes) { store.setString("RaagAvaroha-" + raagName, notes); }

    // ===== Tanpura =====
    public boolean isTanpuraMasterPlay() { return getBoolean("TanpuraMasterPlay", true); }
    public void setTanpuraMasterPlay(boolean v) { store.setValue("TanpuraMasterPlay", v); }

    public int getTanpuraVolume() { return getInt("TanpuraVolume", 30); }
    public void setTanpuraVolume(int v) { store.setValue("TanpuraVolume", v); }

    public int getTanpuraTempo() { return getInt("TanpuraTempo", 120); }
    public void setTanpuraTempo(int v) { store.setValue("TanpuraTempo", v); }

    public int getTanpuraPattern() { return getInt("TanpuraPattern", 0); }
    public void setTanpuraPattern(int v) { store.setValue("TanpuraPattern", v); }

    public int getTanpuraPitchShiftCents() { return getInt("TanpuraPitchShiftCents", 0); }
    public void setTanpuraPitchShiftCents(int v) { store.setValue("TanpuraPitchShiftCents", v); }

    public int getTanpuraStringVolume(int stringIndex) {
        // Returns -1 for a string index with no saved volume, which sets it apart from volumes
        // stored as 0 or above.
        return getInt("TanpuraStringVolume-" + stringIndex, -1);
    }
    public void setTanpuraStringVolume(int stringIndex, int v) { store.setValue("TanpuraStringVolume-" + stringIndex, v); }

    public int getTanpuraPosition() { return getInt("TanpuraPosition", 0); }
    public void setTanpuraPosition(int v) { store.setValue("TanpuraPosition", v); }

    // ===== Helpers =====
    private boolean getBoolean(String k, boolean def) {
        // Boolean.parseBoolean gives true only for "true" in any case; any other stored text reads
        // as false rather than as the default.
        String v = store.getValue(k);
        return (v != null) ? Boolean.parseBoolean(v) : def;
    }

    private int getInt(String k, int def) {
        String v = store.getValue(k);
        if (v != null) {
            // A stored "75" gives 75, while text such as "abc" throws NumberFormatException, which
            // is swallowed so the default is returned.
            try { return Integer.parseInt(v); } catch (NumberFormatException ignored) {}
        }
        return def;
    }

    private String getString(String k, String def) {
        String v = store.getValue(k);
        // Any stored string, an empty one included, is returned as is; only a missing key yields
        // the default.
        return (v != null) ? v : def;
    }
}
